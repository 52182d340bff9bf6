package com.dorsabex.zkop;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.dorsabex.zkop.util.ThreadUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class KOPTopAppChangeService extends Service {

	ActivityManager mAm;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	String tag = "ZKOPTopAppChangeService";
	@Override
	public void onCreate() {
		startKOPTopAppChangeService();
		super.onCreate();
	}
	public  String getProgramNameByPackageName(String packageName){//package名

        PackageManager pm = getPackageManager();

        String name = null;

        try {

                name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();

        } catch (NameNotFoundException e) {

                e.printStackTrace();

        }

        return name;

}
	private String findActivitiesForPackage(String PackageName)
	{

		Intent              mainIntent   = new Intent(Intent.ACTION_MAIN, null);
		PackageManager manager = getPackageManager();
		
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(PackageName);
		

		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		if (apps.isEmpty()) {
		//main not found
		            return "null";
		        }
		
		        ResolveInfo ri = apps.get(0);
		        return ri.activityInfo.name;
		
	}

	private String getVersionForPackageName(String packageName) {
		PackageManager manager = getPackageManager();
		PackageInfo info;
		String appVersionNameString = null;
		try {
			
			info = manager.getPackageInfo(packageName, 0);
			appVersionNameString = info.versionName;
		} catch (Exception e) {
		}
		return appVersionNameString;
	}
	public String getRunningAppName() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> apps = am.getRunningAppProcesses();
		String topAppName = null;
		for (RunningAppProcessInfo app : apps) {
			if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				topAppName = app.processName;
				break;
			}
		}

		return topAppName;
	}
	private void startKOPTopAppChangeService() {
		mAm = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				Log.e(tag, "before Connect.");
				String lastPackageName = "";
				ServerSocket serverSocket = null;
				try {
					ConfigReader configReader = new ConfigReader();
					Log.e(tag, "------->getAppChangePort=="+configReader.getAppChangePort());
					serverSocket = new ServerSocket(configReader.getAppChangePort());
				} catch (IOException e1) {
					Log.e(tag, "------->connect ServerSocket fail!!!");
					e1.printStackTrace();
					return;
				}
				Socket socket;
				try {
					socket = serverSocket.accept();
					Log.e(tag, "before Connected!!");
				} catch (IOException e2) {
					e2.printStackTrace();
					return;
				}
				while (true) {
					try {
						Thread.sleep(500);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ComponentName cn = mAm.getRunningTasks(1).get(0).topActivity;
					String packageName = cn.getPackageName();
					if (!packageName.equals(lastPackageName)) {
						Log.e(tag, "App Changed!!");
						lastPackageName = packageName;
						String packageMsg = lastPackageName.trim()+"|"+getProgramNameByPackageName(lastPackageName.trim())+"|"+findActivitiesForPackage(lastPackageName.trim())+"|"+getVersionForPackageName(lastPackageName.trim())+"\n";
						try {
							Log.e(tag, packageMsg);
							socket.getOutputStream().write(packageMsg.getBytes("UTF-8"));
						} catch (SocketException e3) {
							e3.printStackTrace();
							Log.e(tag, "Connect retry!!  SocketException");
							try {
								socket.close();
								socket = serverSocket.accept();
								socket.getOutputStream().write(
										packageMsg.getBytes("UTF-8"));
							} catch (IOException e) {
								e.printStackTrace();
							}

						} catch (IOException e3) {
							e3.printStackTrace();
							Log.e(tag, "Connect retry!!  IOException");
							try {
								socket.close();
								socket = serverSocket.accept();
								socket.getOutputStream().write(
										packageMsg.getBytes("UTF-8"));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
	}
}
