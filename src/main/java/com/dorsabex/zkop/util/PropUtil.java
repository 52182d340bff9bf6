/*
 * Reads one Android system property by name through reflection, giving an empty string and a
 * logged error when the lookup fails in any way.
 */
package com.dorsabex.zkop.util;

import android.util.Log;

public class PropUtil {
	static String TAG = "ZKOPPropUtil";

	// android.os.SystemProperties is hidden from the SDK: reach it by reflection.
	public static String GetProp(String key) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			return (String) c.getMethod("get", String.class).invoke(null, key);
		} catch (Exception e) {
			Log.e(TAG, "GetProp " + key, e);
			return "";
		}
	}
}
