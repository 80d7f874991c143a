/*
 * Writes Android info logs only while the private enabled flag is true, and nothing in this class
 * changes it from false.
 */
package com.selbelix.lib.stat.log;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log封装类
 */
public class Logger {

	private static boolean enabled = false;

	/**
	 * 输出info级别的日志
	 */
	public static void logInfo(String tag, String msg) {

		if (enabled) {
			Log.i(tag, TextUtils.isEmpty(msg) ? " " : msg);
		}
	}

}
