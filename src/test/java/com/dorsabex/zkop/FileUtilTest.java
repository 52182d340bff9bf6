/*
 * Checks FileUtil's copy helpers on a temporary folder and CtrlMap's timing of an app in front.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;

import com.dorsabex.zkop.global.Global;
import com.dorsabex.zkop.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ctrlMapGivesTimeInFrontOnceAndFailsWithoutStart() {
		// Code 34 stores start time 1000 for the package; code 1005 at 4500 then gives 4500 - 1000
		// = 3500, and a second 1005 fails, as no start is left.
		assertEquals(Global.RESULT_SUCCESS, FileUtil.CtrlMap("34", "com.example.game", "1000"));
		assertEquals("3500", FileUtil.CtrlMap("1005", "com.example.game", "4500"));
		assertEquals(Global.RESULT_FAILED, FileUtil.CtrlMap("1005", "com.example.game", "5000"));
	}

	@Test
	public void copyDirectoryCopiesNestedTree() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		Files.write(new File(src, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(src, "sub/b.txt").toPath(), "b".getBytes());
		File dest = new File(tmp.getRoot(), "dest");

		// dest does not exist beforehand, and sub/b.txt shows that subfolders are copied too.
		assertEquals(Global.RESULT_SUCCESS, FileUtil.copyDirectory(src.getPath(), dest.getPath(), false));
		assertEquals("a", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
		assertEquals("b", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath())));
	}

	@Test
	public void copyFileOfMissingSourceGivesNotExist() {
		assertEquals(Global.RESULT_NOTEXIST, FileUtil.copyFile(new File(tmp.getRoot(), "none").getPath(),
				new File(tmp.getRoot(), "copy").getPath(), true));
	}
}
