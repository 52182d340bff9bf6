package com.dorsabex.zkop.util;

import android.content.Context;
import android.util.Log;

import com.dorsabex.zkop.global.Global;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountUtil {

	// 程序名

	static String TAG = "ZKOPCountUtil";
	// 主页ID
	static String ID = "15";
	// 应用ID
	static String APP_ID = "0";

	// 模拟器ID

	static String Emu_ID = "8";
	static String Source = "source.other";
	static String LogDir = "/mnt/shared/TianTian/Log/";
	static String PropagandaFile = "/mnt/shared/TianTian/propaganda.dat";

	// 从新联接口文件中获取某字段的属性

	public static String GetPropFromPropaganda(String key) {
		File dat = new File(PropagandaFile);
		String value= "";
		if (!dat.exists()) {
			return value;
		}

		// 获取文件编码格式
		String code = null;
		try {
			BufferedInputStream bin = new BufferedInputStream(
					new FileInputStream(PropagandaFile));
			int p = (bin.read() << 8) + bin.read();
			bin.close();
			switch (p) {
			case 0xefbb:
				code = "UTF-8";
				break;
			case 0xfffe:
				code = "Unicode";
				break;
			case 0xfeff:
				code = "UTF-16BE";
				break;
			default:
				code = "GBK";
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String str = "";

		try {
			InputStreamReader read = new InputStreamReader(
					new FileInputStream(PropagandaFile), code);

			BufferedReader in = new BufferedReader(read);
			str = in.readLine();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 空文件时readLine返回null
		if (str != null && !str.equals("")) {
			String t = String.valueOf(str.charAt(1));
			String s = str.replaceAll(t, "");
			int pos1 = s.indexOf(key);
			int pos2 = s.indexOf("|", pos1);
			if (pos1 > -1 && pos2 > pos1 + key.length()) {
				s = s.substring(pos1 + key.length() + 1, pos2);
				value = s;
			}
		}
		return value;

	}

	// 获取当前日期

	public static String GetDate() {
		Date dt = new Date();
		SimpleDateFormat matter = new SimpleDateFormat("yyyyMMdd");
		return matter.format(dt);

	}

	// 获取当前时间

	public static String GetUTime() {
		Date dt = new Date();
		SimpleDateFormat matter = new SimpleDateFormat("HHmmssSSSS");
		return matter.format(dt);

	}

	// 根据PackageName找到ApplicationName

	public static String getApplicationName(String PackageName) {
		File AppFile = new File("/mnt/shared/UserData/Gadget/apps.json");

		// 获取Json文件

		BufferedReader br;
		String jsonContent = "";
		try {
			br = new BufferedReader(new FileReader(AppFile));

			StringBuffer buffer = new StringBuffer();
			String line;
			try {
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
			jsonContent = buffer.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}

		try {
			JSONArray jsonArray = new JSONArray(jsonContent);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				if (jsonobject.getString("package").equals(PackageName)) {
					return jsonobject.getString("label");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	// 登陆统计数据

	public static void Do(String FUN_ID, String PackageName, String AppName, Context cont) {
		Log.e(TAG, "DO");

		// 根据PackageName获取Source值

		Source = FindJson("/mnt/shared/UserData/Gadget/apps.json", PackageName);// apps.json

		// 未安装的应用(安装开始)由调用者给出名称
		if (AppName == null) {
			AppName = getApplicationName(PackageName);
		}
		if (AppName.equals("") && !PackageName.equals("com.android.vending")
				&& !PackageName.equals("com.google.android.gsf.login")) {
			return;
		}
		String[] s = Source.split("\\|");
		APP_ID = "0";
		if (s.length > 1) {
			Source = s[0];
			APP_ID = s[1];

		}

		if (FUN_ID.equals(Global.FUN_ID_INSTALL) && !Source.equals("source.other")) {
			return;
		}
		Log.i(TAG, Source + ":" + APP_ID);
		if (PackageName.equals("com.android.vending")
				|| PackageName.equals("com.google.android.gsf.login")) {
			Write(GetUTime() + "=" + Global.ID_SYSTEM + "," + FUN_ID + "|");
		} else {
			Write(GetUTime() + "=" + Global.ID_APP + "," + FUN_ID + "," + APP_ID
					+ "," + AppName + "," + Emu_ID + "," + Source + "|");
		}
	}

	// 启动器统计数据

	public static void LauncherDo(String StatisicsInfo) {
		if (StatisicsInfo == null || StatisicsInfo.equals("")) {
			return;
		}
		Write(GetUTime() + "=" + StatisicsInfo + "|");
	}

	// 在当天的统计文件后追加一条记录

	private static void Write(String Record) {
		String FileContent = "";
		String FileName = LogDir + GetDate() + "FunctionNew.log";
		File CountDir = new File(LogDir);
		if (!CountDir.exists()) {
			Log.e(TAG, "mkdir");
			CountDir.mkdir();
		}
		try {
			FileInputStream fis = new FileInputStream(FileName);
			InputStreamReader isr = new InputStreamReader(fis, "GBK");

			BufferedReader br = new BufferedReader(isr);

			String line = null;

			while ((line = br.readLine()) != null) {
				FileContent += line;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			FileOutputStream fos = new FileOutputStream(FileName, true);

			FileLock fl = fos.getChannel().tryLock();
			OutputStreamWriter osw = new OutputStreamWriter(fos, "GBK");

			if (fl != null) {
				fos.getChannel().truncate(0);
				osw.write(FileContent + Record);

				fl.release();
			}
			osw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// MAC格式变化

	public static String DoMac(String s) {
		String str = "";
		if (s.equals("")) {
			return str;
		}
		String realMac = "";
		for (int i = 0; i < s.length(); i++) {
			if (i * 2 + 2 > s.length()) {
				realMac += s.substring(i * 2, s.length());
				break;
			}
			realMac += s.substring(i * 2, i * 2 + 2) + ":";
		}
		realMac = realMac.substring(0, realMac.length() - 1);
		return realMac;
	}

	// 在Json文件中查找该包名的source与appid

	public static String PKGIsFound(String PackageName, File F) {
		String jsonContent = "";

		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(F));

			StringBuffer buffer = new StringBuffer();
			String line;

			try {
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				return "source.other";
			}
			jsonContent = buffer.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "source.other";
		}
		try {
			JSONArray jsonArray = new JSONArray(jsonContent);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonobject = jsonArray.getJSONObject(i);

				if (jsonobject.getString("package").equals(PackageName)) {

					return jsonobject.getString("source") + "|"
							+ jsonobject.getString("appid");
				}
			}
			return "source.other";
		} catch (JSONException e) {
			e.printStackTrace();
			return "source.other";
		}
	}

	// 根据PackageName获取Source值

	public static String FindJson(String JsonPath, String packageName) {
		File file = new File(JsonPath);
		if (!file.exists()) {
			return "source.other";
		}
		return PKGIsFound(packageName, file);

	}

	// 热云注入获取Json值

	public static String DoReYun(String FUN_ID, String PackageName,
			String TimeLine, Context cont) {

		String AppName = getApplicationName(PackageName);

		if (AppName.equals("")) {
			return "";
		}
		String What = "";
		String describe = GetPropFromPropaganda("Describe");

		JSONObject JScontext = new JSONObject();

		try {
			JScontext.put("channalid", "16");
			JScontext.put("describe", describe);
			JScontext.put("deviceid", DoMac(PropUtil.GetProp(Global.HOSTMAC)));
			JScontext.put("version", PropUtil.GetProp(Global.HOSTVERSION));
			JScontext.put("appname", AppName);
			JScontext.put("packagename", PackageName);
			if (FUN_ID.equals(Global.FUN_ID_START)) {
				String ss = PropUtil.GetProp(Global.HOSTGRAPHMODE);
				int i = ss.indexOf("-");
				if (i > -1) {
					ss = ss.substring(0, i);
				}
				JScontext.put("resolution", ss);
			}
			if (FUN_ID.equals(Global.FUN_ID_CLOSE)) {
				JScontext.put("timeline", TimeLine);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject js = new JSONObject();

		try {
			js.put("context", JScontext);

			js.put("who", DoMac(PropUtil.GetProp(Global.HOSTMAC)));
			if (FUN_ID.equals(Global.FUN_ID_INSTALL)) {
				What = "install_app";
			}

			if (FUN_ID.equals(Global.FUN_ID_UNINSTALL)) {
				What = "uninstall_app";
			}

			if (!What.equals("")) {
				js.put("what", What);
			}

			js.put("appid", PropUtil.GetProp(Global.HOSTRYID));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
}
