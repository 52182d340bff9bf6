/*
 * Checks that each new app in front is sent on the port that the ini file names, 19873 here
 * instead of the default 9873. Each app goes as one line: package|label|activity|version.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

import com.dorsabex.zkop.global.Global;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundAppTest {
	/**
	 * Shared with ConfigReaderTest, and each class deletes it after every test.
	 */
	static final File INI = new File(Global.TIANTIAN_DIR, "TianTian.ini");

	@After
	public void removeIni() {
		INI.delete();
	}

	@Test
	public void sendsEachNewTopAppOnTheIniPort() throws Exception {
		INI.getParentFile().mkdirs();
		Files.write(INI.toPath(), "[Port]\nAppChangePort=19873\n".getBytes());
		Device.installApp(Device.PACKAGE, "Game", Device.ACTIVITY, "1.0", 0);
		Device.installApp("com.example.mail", "Mail", "com.example.mail.Inbox", "2.5", 0);
		Device.setTopTask(Device.PACKAGE, Device.ACTIVITY);
		Device.boot();

		try (Socket socket = PcSide.connect(19873)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// The app in front at boot is sent as soon as the PC side connects.
			assertEquals("com.example.game|Game|com.example.game.MainActivity|1.0", in.readLine());
			Device.setTopTask("com.example.mail", "com.example.mail.Inbox");
			assertEquals("com.example.mail|Mail|com.example.mail.Inbox|2.5", in.readLine());
		}
		// The PC side has gone: the next change fills the closed connection, the one after it
		// fails there and goes whole to the PC side's new connection.
		Device.setTopTask(Device.PACKAGE, Device.ACTIVITY);
		// The pause gives the write to the closed connection time to happen before the next
		// change.
		Thread.sleep(1500);
		Device.setTopTask("com.example.mail", "com.example.mail.Inbox");
		try (Socket socket = PcSide.connect(19873)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			assertEquals("com.example.mail|Mail|com.example.mail.Inbox|2.5", in.readLine());
		}
	}
}
