/*
 * Checks that BOOT_COMPLETED asks for the two services in a fixed order: the app change service
 * first and the top app change service second, each with its own action. The same broadcast also
 * sends the FTP server start.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	@Test
	public void bootCompletedAsksForBothServicesAndStartsFtp() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Receivers run on the main looper, so nothing is started or broadcast until it is idled.
		shadowOf(Looper.getMainLooper()).idle();

		Intent first = shadowOf(app).getNextStartedService();
		assertEquals("appChangeService", first.getAction());
		assertEquals(KOPAppChangeService.class.getName(), first.getComponent().getClassName());
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals("topAppChangeService", second.getAction());
		assertEquals(KOPTopAppChangeService.class.getName(), second.getComponent().getClassName());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> BootReceiver.ACTION_START_FTPSERVER.equals(i.getAction())));
	}
}
