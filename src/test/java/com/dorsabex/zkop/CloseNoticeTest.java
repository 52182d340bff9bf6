/*
 * Checks that a close-package broadcast reaches the client on port 22737 as the bare package name.
 * The socket is opened before the broadcast so the service has a connection to write to.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloseNoticeTest {
	@Test
	public void closeBroadcastSendsPackageNameToClient() throws Exception {
		Device.boot();
		try (Socket socket = PcSide.connect(22737)) {
			Intent close = new Intent("TianTian.Closepackage.Broadcast");
			close.putExtra("packageName", Device.PACKAGE);
			close.putExtra("timestamp", "2000");
			RuntimeEnvironment.getApplication().sendBroadcast(close);
			shadowOf(Looper.getMainLooper()).idle();

			// Exactly the name's length in bytes is read, so any prefix or extra byte before it
			// would fail the comparison; the name is ASCII, so chars and bytes match.
			byte[] name = new byte[Device.PACKAGE.length()];
			new DataInputStream(socket.getInputStream()).readFully(name);
			assertEquals(Device.PACKAGE, new String(name, "UTF-8"));
		}
	}
}
