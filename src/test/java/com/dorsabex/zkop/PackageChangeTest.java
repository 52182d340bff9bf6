/*
 * Calls AppChangeReceiver's onReceive directly with package added and removed intents. It checks
 * the results on disk: apps.json, the day's count log read as GBK, and the app's icon. setUp finds
 * the registered receiver, installs the app and sends the added event, so each test starts with
 * the app listed and its icon saved.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import com.dorsabex.zkop.global.Global;
import com.dorsabex.zkop.util.CountUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeTest {
	static final File ICON = new File(Global.ICON_DIR, Device.PACKAGE + ".png");
	/**
	 * One log per day, named from CountUtil.GetDate, in the Log folder.
	 */
	static final File LOG = new File(Global.TIANTIAN_DIR + "/Log/" + CountUtil.GetDate() + "FunctionNew.log");

	Application app = RuntimeEnvironment.getApplication();
	BroadcastReceiver receiver;

	@Before
	public void setUp() throws Exception {
		new File(Global.TIANTIAN_DIR).mkdirs();
		ICON.delete();
		LOG.delete();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			// If no AppChangeReceiver is registered, receiver stays null and the onReceive call
			// below fails.
			if (wrapper.getBroadcastReceiver() instanceof AppChangeReceiver) {
				receiver = wrapper.getBroadcastReceiver();
			}
		}
		Device.installApp(Device.PACKAGE, "Game", Device.ACTIVITY, "1.0", 0);
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Device.PACKAGE)));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "GBK");
	}

	@Test
	public void addedListsCountsAndSavesIconThenRemovedCountsAndDeletesIt() throws Exception {
		assertTrue(read(new File(Global.ICON_DIR, "apps.json")).contains("\"package\":\"" + Device.PACKAGE + "\""));
		// Adding is counted with code 33 and removing with 1002, each record ending in |.
		assertTrue(read(LOG).contains("=15,33,0,Game,8,source.other|"));
		assertTrue(ICON.exists());

		shadowOf(app.getPackageManager()).removePackage(Device.PACKAGE);
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + Device.PACKAGE)));
		assertTrue(read(LOG).contains("=15,1002,0,Game,8,source.other|"));
		assertFalse(ICON.exists());
	}

	@Test
	public void removalThatReplacesKeepsIcon() throws Exception {
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + Device.PACKAGE));
		// EXTRA_REPLACING marks a removal that is part of an update, so no removal record is
		// written and the icon stays.
		removed.putExtra(Intent.EXTRA_REPLACING, true);
		receiver.onReceive(app, removed);
		assertTrue(ICON.exists());
		assertFalse(read(LOG).contains(",1002,"));
	}
}
