/*
 * Helpers that query the package manager for launcher activities and maintain files in a shared
 * gadget directory under /mnt/shared/UserData/Gadget. refreshJson lists launcher apps via
 * getUserApp and drops system and updated-system apps. It adds version data and a source looked up
 * in ttappcenter.json, then writes the result as a JSON array to apps.json. PKGIsFound reads such
 * an array back to check for a package name. saveIcon writes a package's icon as <package>.png in
 * the same directory, the name refreshJson records under "img".
 */
package com.dorsabex.zkop.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Log tag used by refreshJson and saveIcon.
	 */
	static String TAG = "ZKOPUtil";
	public static String getBusybox(){
		String str  = "";
		return str;
	}
	/**
	 * Scans the activities that answer MAIN with the LAUNCHER category and returns the first whose
	 * package equals app, or null when none does. An app with several launcher activities yields
	 * only the first one listed.
	 */
	public static ResolveInfo getApps(Context ctx, String app) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pManager = ctx.getPackageManager();
		List<ResolveInfo> apps = pManager.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo ri : apps) {
			String packageName = ri.activityInfo.packageName;
			if (packageName.equals(app)) {
				return ri;
			}
		}
		return null;
	}
	/**
	 * Reads the versionCode of the calling app's own package; it stays 0 if the lookup throws.
	 */
	public static int getVersionCode(Context context)//获取版本号(内部识别号)
	{
		int versionCode = 0;
		try {
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;   
			} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}                    
		return versionCode;
	}
	/**
	 * Joins the lines of file with no separator and parses the text as a JSON array. Returns true
	 * on the first element whose "package" string equals name. An empty array returns false. So
	 * does a missing or unreadable file, malformed JSON, a non-object element or an element
	 * without a "package" key, since each throws and is caught.
	 */
	public static boolean PKGIsFound(String name,File file){
		String strr=null;  
        try {  
            BufferedReader br = new BufferedReader(new FileReader(file));  
            StringBuffer sb = new StringBuffer();  
            String data;  
            try {  
                while ((data = br.readLine()) != null) {  
                    sb.append(data);  
                }  
                br.close();
                strr = sb.toString();  
            } catch (IOException e) {  
                e.printStackTrace();  
                return false;  
            }  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
            return false;  
        }  
        try {  
            JSONArray jsonarray = new JSONArray(strr);  
            for(int i=0;i<jsonarray.length();i++){  
                JSONObject jsonobject =  jsonarray.getJSONObject(i);  
                String pkgname = jsonobject.getString("package");  
                if(pkgname.equals(name)){
                	return true;
                }
            }  
        } catch (JSONException e) {  
            e.printStackTrace();  
            return false;  
        }  
		return false;
	}
	/**
	 * Opening the FileOutputStream truncates any earlier content, so apps.json holds only the apps
	 * found on this call.
	 */
	static public void refreshJson(Context context) throws IOException, JSONException{
		// The mkdirs result is not checked. If the directory still cannot be made, createNewFile
		// below throws and the method returns without writing.
		File dirFile = new File("/mnt/shared/UserData/Gadget");
		if(!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		File file = new File("/mnt/shared/UserData/Gadget/apps.json");
		if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(new OutputStreamWriter(
            		new FileOutputStream(file), "UTF-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        PackageManager pm = context.getPackageManager();
        //获取到所有安装了的应用
        List<ResolveInfo> apps = getUserApp(context);
        String versionCode = "";
        String version_name = "";
		JSONArray jsonarray = new JSONArray();
        for (ResolveInfo ri : apps) {
	        //获取应用pkg名,和具体界面名
	        String pkg = ri.activityInfo.packageName;
	        // Skips apps flagged as system or updated system apps, so only user-installed launcher
	        // entries remain.
	        if((ri.activityInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0 ||
	        		(ri.activityInfo.applicationInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ){
	        	//过滤掉系统程序
	        	continue;
	        }
	        String activity = ri.activityInfo.name;
	        // Follows the same <package>.png pattern that saveIcon uses for the file it writes.
	        String img = pkg + ".png";
	        String label = ri.activityInfo.applicationInfo.loadLabel(pm).toString();
	        try {
	        	PackageInfo pi = pm.getPackageInfo(pkg, 0);
	        	versionCode = String.valueOf(pi.versionCode);
	        	version_name = pi.versionName;
	        } catch (NameNotFoundException e) {
	        	e.printStackTrace();
	        }
	        String FileName = "/mnt/shared/UserData/Gadget/ttappcenter.json";
	        String source_id = "0";
	        // A source equal to "source.pc" gets appid "0". A source of the form name|id is split,
	        // so "store|42" gives source "store" and appid "42". A value without a pipe is kept
	        // whole with appid "0".
	        String source = CountUtil.FindJson(FileName,pkg);
	        if(source.equals("source.pc")){
	        	source_id = "0";
	        }else{
	        	// The pipe is escaped because split takes a regular expression, where a bare |
	        	// would match the empty string.
	        	String[] APPinfo = source.split("\\|");
	        	if(APPinfo.length > 1){
	        		source = APPinfo[0];
	        		source_id = APPinfo[1];
	        	}
	        }
	        JSONObject jsonobject = new JSONObject(); 
	        jsonobject.put("img", img);
	        jsonobject.put("package", pkg);
	        jsonobject.put("label", label);
	        jsonobject.put("activity", activity);
	        jsonobject.put("version", version_name);
	        jsonobject.put("versioncode", versionCode);
	        jsonobject.put("source", source);
	        jsonobject.put("appid", source_id);
	        jsonarray.put(jsonobject);
        } 
        if (printWriter != null) {
            try {
                printWriter.write(jsonarray.toString());
                printWriter.flush();
                printWriter.close();
            } catch (Exception e) {
            	Log.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
	}
    /**
     * Returns every activity declared for MAIN with the LAUNCHER category, system apps included;
     * refreshJson does its own filtering.
     */
    public static List<ResolveInfo> getUserApp(Context ctx) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pManager = ctx.getPackageManager();
		return pManager.queryIntentActivities(mainIntent, 0);
	}
	/**
	 * Writes the icon only when <package>.png does not exist yet, so an icon that changes later is
	 * not rewritten.
	 */
	public static boolean saveIcon(String pkg, PackageManager pm)
			throws IOException {
		File dirFile = new File("/mnt/shared/UserData/Gadget");
		if(!dirFile.exists())
		{
			Log.e(TAG, "ICON_DIR is no exist");
			dirFile.mkdirs();
		}
		Log.e(TAG, "ICON_DIR is exist");
		String iconName = pkg + ".png";
		File file = new File("/mnt/shared/UserData/Gadget" + "/" + iconName);
		if (!file.exists()) {
			Log.e(TAG, "saveIcon " + pkg);
	        PackageInfo pi;
	        try {
	        	pi=pm.getPackageInfo(pkg, 0);
	        } catch (NameNotFoundException e) {
	        	e.printStackTrace();
	        	return false;
	        }
	        Drawable draw = pi.applicationInfo.loadIcon(pm);

			// Requires the icon to be a BitmapDrawable; any other drawable type throws
			// ClassCastException at this cast.
			BitmapDrawable bd = (BitmapDrawable) draw;
	        Bitmap b =  bd.getBitmap();

	        //先压缩图片
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // PNG is lossless, so the quality value of 100 has no effect on the output.
	        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        byte[] arrays = baos.toByteArray();
	        FileOutputStream fos = null;
	        BufferedOutputStream bos = null;
	        // Write errors are only printed. The finally block still closes the streams, and
	        // closing bos also flushes and closes fos.
	        try {
	        	fos = new FileOutputStream(file);
	        	bos = new BufferedOutputStream(fos);
	        	bos.write(arrays);
	        	bos.flush();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        } finally {
	        	if (bos != null) {
	        		bos.close();
	        	}
	        	if (fos != null) {
	        		fos.close();
	        	}
	        }
		}
		return false;
	}
}
