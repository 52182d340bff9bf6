/*
 * Plays the PC side of the apps-list port. It installs one user app and one system app, boots, and
 * sends text commands over one socket. It checks each answer line and the files written under the
 * Gadget folder: LIST writes apps.json, an entry in ttappcenter.json overrides source and appid,
 * INITLIST also saves icons, and a heartbeat answers with a list once a sync message is set.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {
	static final String GADGET = "/mnt/shared/UserData/Gadget/";

	@Test
	public void listsUserAppsSavesIconsAndAnswersHeartbeats() throws Exception {
		// Removed first so an icon or override left by an earlier run cannot make the checks pass.
		new File(GADGET + Device.PACKAGE + ".png").delete();
		new File(GADGET + "ttappcenter.json").delete();
		Device.installApp(Device.PACKAGE, "Game", Device.ACTIVITY, "1.0", 0);
		Device.installApp("com.android.settings", "Settings", "com.android.settings.Settings", "15",
				ApplicationInfo.FLAG_SYSTEM);
		Device.boot();

		try (Socket socket = PcSide.connect(9876)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();

			out.write("LIST:\n".getBytes());
			assertTrue(in.readLine().startsWith("RETURNLIST"));
			JSONArray apps = new JSONArray(new String(Files.readAllBytes(new File(GADGET + "apps.json").toPath()), "UTF-8"));
			// Two apps are installed but only one is listed, so the app flagged FLAG_SYSTEM is
			// left out.
			assertEquals(1, apps.length());
			JSONObject app = apps.getJSONObject(0);
			assertEquals(Device.PACKAGE, app.getString("package"));
			assertEquals("Game", app.getString("label"));
			assertEquals(Device.ACTIVITY, app.getString("activity"));
			assertEquals("1.0", app.getString("version"));
			assertEquals("source.other", app.getString("source"));
			assertEquals("0", app.getString("appid"));

			Files.write(new File(GADGET + "ttappcenter.json").toPath(),
					("[{\"package\":\"" + Device.PACKAGE + "\",\"source\":\"source.center\",\"appid\":\"42\"}]").getBytes());
			out.write("LIST:\n".getBytes());
			// The answer line is read only to wait until apps.json has been rewritten.
			in.readLine();
			app = new JSONArray(new String(Files.readAllBytes(new File(GADGET + "apps.json").toPath()), "UTF-8")).getJSONObject(0);
			assertEquals("source.center", app.getString("source"));
			assertEquals("42", app.getString("appid"));

			out.write("INITLIST:\n".getBytes());
			String answer = in.readLine();
			assertTrue(answer, answer.startsWith("RETURNLIST") && answer.contains(":" + Device.PACKAGE + ".png"));
			assertTrue(new File(GADGET + Device.PACKAGE + ".png").length() > 0);

			out.write("HEARTBEAT:\n".getBytes());
			assertEquals("HEARTBEAT:Hello tommrow", in.readLine());
			// With a change message pending, the next heartbeat gets a list instead of the
			// greeting.
			KOPAppChangeService.setChangeMsg(KOPAppChangeService.APP_SYNC_MSG);
			out.write("HEARTBEAT:\n".getBytes());
			assertTrue(in.readLine().startsWith("RETURNLIST"));
		}
		new File(GADGET + "ttappcenter.json").delete();
	}
}
