/*
 * Reacts to package install, update and removal broadcasts by keeping a per-package icon PNG in a
 * shared Gadget folder in step with installed launchable apps. onReceive filters the three package
 * actions and routes each to a handler. An install refreshes data through Util, records a count
 * event, saves a missing icon and posts a sync message to KOPAppChangeService. A removal records
 * an uninstall, refreshes data and deletes the icon. The context from the first broadcast is kept
 * in mContext and used by every handler.
 */
package com.dorsabex.zkop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.dorsabex.zkop.global.Global;
import com.dorsabex.zkop.util.CountUtil;
import com.dorsabex.zkop.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppChangeReceiver extends BroadcastReceiver {
	String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	String PACKAGE_CHANGED = "android.intent.action.PACKAGE_CHANGED";
	
	Context mContext = null;
	String TAG = "ZKOPAppChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the first context is kept, and the handlers read mContext, so it must be set before
		// any of them runs.
		if(mContext == null) mContext = context;
		
		String action = intent.getAction();

		if (PACKAGE_CHANGED.equals(action)
				|| PACKAGE_REMOVED.equals(action) 
				|| PACKAGE_ADDED.equals(action)) {

			String packageName = intent.getData().getSchemeSpecificPart();
			// During an app update the platform sends both a removal and an addition flagged as
			// replacing. The removal is ignored and the addition is treated as a change, so the
			// icon is neither deleted nor saved again.
			boolean replacing = intent.getBooleanExtra(
					"android.intent.extra.REPLACING", false);

			if (packageName == null || packageName.length() == 0) {
				return;
			}
			if (PACKAGE_CHANGED.equals(action)) {
				PackageChanged(packageName);
			} else if (PACKAGE_REMOVED.equals(action)) {
				if (!replacing) {
					PackageRemoved(packageName);
				}
			} else if (PACKAGE_ADDED.equals(action)) {
				if (!replacing) {
					PackageAdded(packageName);
				} else {
					PackageChanged(packageName);
				}
			}
		}
	}

	private void PackageChanged(String pkg) {
		Log.e(TAG, "PackageChanged " + pkg);
	}

	private void PackageAdded(String pkg) {
		try {
			Log.w(TAG, "PackageAdded");
			Util.refreshJson(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CountUtil.Do("33", pkg, null, mContext);
		Log.e(TAG, "PackageAdded " + pkg);
		File iconFolder = new File("/mnt/shared/UserData/Gadget");
		if(iconFolder.exists() == false)
		{
			iconFolder.mkdirs();
		}
		File iconFile = new File("/mnt/shared/UserData/Gadget/" + pkg + ".png");
		if(iconFile.exists() == false)
		{
			// The if governs the whole try, so an icon is saved and a sync posted only when the
			// package has a launcher activity; a package with no launcher entry gets no icon.
			if( findActivitiesForPackage(mContext.getPackageManager(),pkg).isEmpty() == false)
			try {
				Util.saveIcon(pkg, mContext.getPackageManager());
				KOPAppChangeService.setChangeMsg(KOPAppChangeService.APP_SYNC_MSG);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private void PackageRemoved(String pkg) {
		CountUtil.Do(Global.FUN_ID_UNINSTALL, pkg, null, mContext);
		try {
			Log.w(TAG, "PackageRemoved");
			Util.refreshJson(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.e(TAG, "PackageRemoved " + pkg);
		File iconFile = new File("/mnt/shared/UserData/Gadget/" + pkg + ".png");
		// The removal message is posted before the icon check, and the sync message follows only
		// when an icon file existed and was deleted.
		KOPAppChangeService.setChangeMsg(PACKAGE_REMOVED);
		if(iconFile.exists() == true)
		{
			iconFile.delete();
			KOPAppChangeService.setChangeMsg(KOPAppChangeService.APP_SYNC_MSG);
		}
	}

	private List<ResolveInfo> findActivitiesForPackage(PackageManager packageManager, String packageName) {
	    final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    mainIntent.setPackage(packageName);

	    final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
	    // An empty list is returned instead of null, so callers can call isEmpty directly.
	    return apps != null ? apps : new ArrayList<ResolveInfo>();
	}
	
	/**
	 * Writes the bytes of name, in the platform default charset, to the file at path, replacing
	 * its contents. Errors are only printed, so the File is returned even when the write failed.
	 */
	public static File getFileFromBytes(String name, String path) {
		byte[] b = name.getBytes();
		File ret = null;
		BufferedOutputStream stream = null;
		try {
			ret = new File(path);
			FileOutputStream fstream = new FileOutputStream(ret);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return ret;
	}

}
