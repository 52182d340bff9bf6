/*
 * Checks the ports ConfigReader gives with and without the TianTian.ini file that
 * ForegroundAppTest also uses. The file is deleted after each test so no test sees another's.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConfigReaderTest {
	@After
	public void removeIni() {
		ForegroundAppTest.INI.delete();
	}

	@Test
	public void readsPortsFromIniSkippingSectionAndComment() throws Exception {
		ForegroundAppTest.INI.getParentFile().mkdirs();
		Files.write(ForegroundAppTest.INI.toPath(),
				"[Ports]\nAppChangePort=9001\nTianTianAdbPort=9002\nInputMethodPort=9003\n#AppChangePort=1\n".getBytes());
		ConfigReader reader = new ConfigReader();
		assertEquals(9001, reader.getAppChangePort());
		assertEquals(9002, reader.getTianTianAdbPort());
		assertEquals(9003, reader.getInputMethodPort());
	}

	@Test
	public void defaultsWithoutIni() {
		ForegroundAppTest.INI.delete();
		ConfigReader reader = new ConfigReader();
		assertEquals(9873, reader.getAppChangePort());
		assertEquals(9874, reader.getTianTianAdbPort());
		assertEquals(6321, reader.getInputMethodPort());
	}
}
