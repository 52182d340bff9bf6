/*
 * Copies single files and whole directory trees on the device file system, reporting each outcome
 * as a result-code string from Global, and keeps an in-memory table that turns start and close
 * events for a package into elapsed time. copyDirectory walks the source tree, calling copyFile
 * for each regular file and itself for each subdirectory, and stops at the first failing child.
 * CtrlMap and CreateMap share the static map.
 */
package com.dorsabex.zkop.util;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorsabex.zkop.global.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class FileUtil {
	static String TAG = "ZKOPFileUtil";

	/**
	 * Returns RESULT_NOTEXIST or RESULT_NOTFILE for a bad source, RESULT_FAILED when parent
	 * creation or the copy fails, else RESULT_SUCCESS.
	 */
	public static String copyFile(String srcFileName, String destFileName,
			boolean overlay) {
		File srcFile = new File(srcFileName);

		// 判断源文件是否存在
		if (!srcFile.exists()) {
			Log.e(TAG, "源文件：" + srcFileName + "不存在！");
			return Global.RESULT_NOTEXIST;
		} else if (!srcFile.isFile()) {
			Log.e(TAG, "复制文件失败，源文件：" + srcFileName + "不是一个文件！");
			return Global.RESULT_NOTFILE;
		}

		// 判断目标文件是否存在
		File destFile = new File(destFileName);
		if (destFile.exists()) {
			if (overlay) {
				new File(destFileName).delete();
			}
		} else {
			// Parent directories are created only when the destination is missing, so the output
			// stream below can open the new file.
			if (!destFile.getParentFile().exists()) {
				if (!destFile.getParentFile().mkdirs()) {
					return Global.RESULT_FAILED;
				}
			}
		}

		FileChannel in = null;
		FileChannel out = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(srcFileName);
			in = fileInputStream.getChannel();
			FileOutputStream fileOutputStream = new FileOutputStream(destFileName);
			out = fileOutputStream.getChannel();
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			return Global.RESULT_FAILED;
		} finally {
			// Channels are closed even after a failed copy; a close error is only printed and
			// doesn't change the returned code.
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return Global.RESULT_SUCCESS;
	}

	public static String copyDirectory(String srcDirName, String destDirName,
			boolean overlay) {
		File srcDir = new File(srcDirName);

		// 判断源目录是否存在
		if (!srcDir.exists()) {
			Log.e(TAG, "复制目录失败：源目录" + srcDirName + "不存在！");
			return Global.RESULT_NOTEXIST;
		} else if (!srcDir.isDirectory()) {
			Log.e(TAG, "复制目录失败：" + srcDirName + "不是目录！");
			return Global.RESULT_NOTFILE;
		}

		// The trailing separator matters because child destinations are built below by plain
		// concatenation with each entry's name.
		if (!destDirName.endsWith(File.separator)) {
			destDirName = destDirName + File.separator;
		}
		File destDir = new File(destDirName);
		if (destDir.exists()) {
			if (overlay) {
				new File(destDirName).delete();
			} else {
				Log.e(TAG, "复制目录失败：目的目录" + destDirName + "已存在！");
				return Global.RESULT_FAILED;
			}
		} else {
			System.out.println("目的目录不存在，准备创建。。。");
			if (!destDir.mkdirs()) {// 创建目的目录
				System.out.println("复制目录失败：创建目的目录失败！");
				return Global.RESULT_FAILED;
			}
		}

		// Starting as success means an empty source directory yields RESULT_SUCCESS; a failure at
		// any depth comes back as RESULT_FAILED.
		String flag = Global.RESULT_SUCCESS;
		File[] files = srcDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = copyFile(files[i].getAbsolutePath(), destDirName
						+ files[i].getName(), overlay);
				if (!flag.equals(Global.RESULT_SUCCESS))
					break;
			} else if (files[i].isDirectory()) {
				flag = copyDirectory(files[i].getAbsolutePath(), destDirName
						+ files[i].getName(), overlay);
				if (!flag.equals(Global.RESULT_SUCCESS))
					break;
			}
		}
		if (!flag.equals(Global.RESULT_SUCCESS)) {
			Log.e(TAG, "复制目录" + srcDirName + "至" + destDirName + "失败！");
			return Global.RESULT_FAILED;
		}
		return Global.RESULT_SUCCESS;
	}
	
	static SQLiteDatabase db = null;
	/**
	 * Maps package name to its last start timestamp; calling CreateMap replaces it and drops
	 * stored starts.
	 */
	static Map<String,String> map = null;
	
	public static boolean CreateMap(){
		Log.i(TAG,"CreateMap()");    
		map = new HashMap<String,String>(); 
		if(null == map){
			Log.i(TAG,"CreateMap() failed");    
		} else {
			return true;
		}		
		return false;
	}
	
	public static String CtrlMap(String flag,String packageStr,String timestamp){
		if(packageStr.equals("")){
			return Global.RESULT_FAILED;
		}
		
		if(null==map){
			Log.i(TAG, "CtrlMap CreateMap()");
			CreateMap();	
		}		
						
		// A repeated start for the same package overwrites the earlier timestamp.
		if(flag.equals(Global.FUN_ID_START)){	//打开APK
			map.put(packageStr, timestamp);
			return Global.RESULT_SUCCESS;
		}else if(flag.equals(Global.FUN_ID_CLOSE)){ //关闭APK			
			String TimeLine = Global.RESULT_FAILED;
			if(map.get(packageStr)!=null){
				String LastRunTime = map.get(packageStr); //取得最近一次启动时间			
				// Both timestamps must parse as longs or parseLong throws; e.g. start "1000" and
				// close "1500" return "500".
				Long LongTimeLine = Long.parseLong(timestamp) - Long.parseLong(LastRunTime); //计算在前台时间
				map.remove(packageStr);
				TimeLine = LongTimeLine.toString();
			}				
			return TimeLine;
		}
	
		return Global.RESULT_FAILED;
	}

}
