/*
 * Sends the emulator's usage broadcasts after boot and checks the record each writes to the day's
 * count log. It then checks that a record is dropped while another process holds the log's file
 * lock; main is that other process, started with the log's path.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorsabex.zkop.util.FileUtil;

import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageCountTest {
	/**
	 * Extras come as name and value pairs; an odd count fails on the missing value.
	 */
	static void send(String action, String... extras) {
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling runs the receivers, so each record is written before send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emulatorBroadcastsWriteTheDaysCounts() throws Exception {
		PackageChangeTest.LOG.delete();
		Device.installApp(Device.PACKAGE, "Game", Device.ACTIVITY, "1.0", 0);
		Device.boot();

		send("TianTian.Startinstall.Broadcast", "packageName", "com.example.new", "labelName", "New");
		send("TianTian.StartpackageName.Broadcast", "packageName", Device.PACKAGE);
		send("TianTian.StartpackageName.Broadcast", "packageName", "com.android.vending");
		send("TianTian.Startpackage.Broadcast", "packageName", Device.PACKAGE, "timestamp", "1000");
		send("TianTian.Startuninstall.Broadcast", "packageName", Device.PACKAGE);
		send("com.android.launcher.tools.receiver.StatisticsReceiver", "StatisicsInfo", "15,7,launcher");
		send("com.android.launcher.tools.receiver.StatisticsReceiver", "StatisicsInfo", "");

		String log = PackageChangeTest.read(PackageChangeTest.LOG);
		assertTrue(log, log.contains("=15,341,0,New,8,source.other|"));
		assertTrue(log, log.contains("=15,1000,0,Game,8,source.other|"));
		assertTrue(log, log.contains("=14,100|"));
		assertTrue(log, log.contains("=15,34,0,Game,8,source.other|"));
		assertTrue(log, log.contains("=15,35,0,Game,8,source.other|"));
		assertTrue(log, log.contains("=15,7,launcher|"));
		// Seven broadcasts give six records: the empty StatisicsInfo writes nothing, and the
		// launcher's info is written as it came.
		assertEquals(log, 6, log.split("\\|").length);
		// The start with timestamp 1000 also set CtrlMap's start: 4500 - 1000 = 3500.
		assertEquals("3500", FileUtil.CtrlMap("1005", Device.PACKAGE, "4500"));

		// While another process holds the log's lock, a record is left out and the log stays.
		Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), UsageCountTest.class.getName(),
				PackageChangeTest.LOG.getPath()).start();
		// Waiting for the L makes sure the lock is held before the next broadcast.
		assertEquals('L', other.getInputStream().read());
		send("com.android.launcher.tools.receiver.StatisticsReceiver", "StatisicsInfo", "15,8,launcher");
		other.destroy();
		assertEquals(log, PackageChangeTest.read(PackageChangeTest.LOG));
	}

	/** The other process: locks the file that it is given, says "L" and waits. */
	public static void main(String[] args) throws Exception {
		// The lock lasts until the process ends, as the channel is never closed.
		new RandomAccessFile(args[0], "rw").getChannel().lock();
		System.out.println("L");
		Thread.sleep(60000);
	}
}
