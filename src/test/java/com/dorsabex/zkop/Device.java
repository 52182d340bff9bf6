/*
 * Builds the emulated device that the other tests share. installApp registers a launchable app
 * with an icon in Robolectric's package manager, setTopTask sets the task ActivityManager reports
 * in front, and boot sends BOOT_COMPLETED and creates every service that was asked for.
 */
package com.dorsabex.zkop;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.dorsabex.zkop.global.Global;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The emulator's part of the start, with Robolectric standing in for Android: one user app in
 * front, BOOT_COMPLETED, the services that it asks for, then the device stays up for
 * -Dseconds=N (default 120). Left out of the plain test run: mvn -q test -Dtest=Device
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
	static final String PACKAGE = "com.example.game";
	static final String ACTIVITY = PACKAGE + ".MainActivity";

	@Test
	public void run() throws Exception {
		// Sends Android log output to the console so the running services can be watched.
		ShadowLog.stream = System.out;
		installApp(PACKAGE, "Game", ACTIVITY, "1.0", 0);
		setTopTask(PACKAGE, ACTIVITY);
		boot();
		// The seconds system property sets the length, 120 when unset; for example -Dseconds=30
		// keeps the loop going for 30000 ms.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 120);
		while (System.currentTimeMillis() < end) {
			// Idling every 100 ms lets broadcasts and posted work run while the loop waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** Installs an app with a launcher activity and a bitmap icon; flags as ApplicationInfo.flags. */
	static void installApp(String pkg, String label, String activity, String version, int flags) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.flags = flags;
		// Any id works as long as addDrawableResolution below uses the same one.
		ai.icon = 0x7f020000;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.versionCode = 1;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, activity));
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter makes the activity show up in launcher queries.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity), launcher);
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(app.getPackageManager()).addDrawableResolution(pkg, ai.icon,
				new BitmapDrawable(app.getResources(), icon));
	}

	static void setTopTask(String pkg, String activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, activity);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Sends BOOT_COMPLETED and creates each service that the app asked for, as Android does. */
	@SuppressWarnings("unchecked")
	static void boot() throws Exception {
		// Created first, because the ini file and the Log folder the tests read live under it.
		new File(Global.TIANTIAN_DIR).mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Robolectric only records started services, so each recorded intent is turned into a
		// created service here; the loop ends when no started intent is left.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService((Class<? extends Service>) Class.forName(
					service.getComponent().getClassName()), service).create();
		}
	}
}
