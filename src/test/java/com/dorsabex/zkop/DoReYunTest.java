/*
 * Checks the JSON record that CountUtil.DoReYun builds for one app. The app's label comes from
 * apps.json in the icon folder and the device facts from system properties, which setUp overrides
 * before each test.
 */
package com.dorsabex.zkop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dorsabex.zkop.global.Global;
import com.dorsabex.zkop.util.CountUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DoReYunTest {
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		new File(Global.ICON_DIR).mkdirs();
		Files.write(new File(Global.ICON_DIR, "apps.json").toPath(),
				"[{\"package\":\"com.example.game\",\"label\":\"Game\",\"source\":\"source.other\",\"appid\":\"0\"}]".getBytes());
		// With these values the test expects the MAC split into pairs, 00:11:22:33:44:AA, the
		// graphics mode cut at the dash to 1280x720, and HOSTRYID as appid.
		ShadowSystemProperties.override(Global.HOSTMAC, "0011223344AA");
		ShadowSystemProperties.override(Global.HOSTGRAPHMODE, "1280x720-32");
		ShadowSystemProperties.override(Global.HOSTVERSION, "3.1");
		ShadowSystemProperties.override(Global.HOSTRYID, "ry7");
	}

	@Test
	public void startEventGivesMacAndResolution() throws Exception {
		JSONObject js = new JSONObject(CountUtil.DoReYun(Global.FUN_ID_START, "com.example.game", "", context));
		assertEquals("00:11:22:33:44:AA", js.getString("who"));
		assertEquals("ry7", js.getString("appid"));
		// A start event carries no what field, unlike the uninstall event below.
		assertFalse(js.has("what"));
		JSONObject app = js.getJSONObject("context");
		assertEquals("1280x720", app.getString("resolution"));
		assertEquals("3.1", app.getString("version"));
		assertEquals("Game", app.getString("appname"));
	}

	@Test
	public void uninstallEventNamesItAndUnknownAppGivesNothing() throws Exception {
		JSONObject js = new JSONObject(CountUtil.DoReYun(Global.FUN_ID_UNINSTALL, "com.example.game", "", context));
		assertEquals("uninstall_app", js.getString("what"));
		// A package missing from apps.json gives an empty string instead of JSON.
		assertEquals("", CountUtil.DoReYun(Global.FUN_ID_START, "com.example.none", "", context));
	}
}
