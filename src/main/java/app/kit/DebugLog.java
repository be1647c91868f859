/*
 * Routes tagged messages to Logcat at a chosen priority, but only while BleManager.enabled is
 * true; otherwise both methods return without logging.
 */
package app.kit;

import android.util.Log;

import app.ble.manager.BleManager;

/**
 * 调试日志，开关打开时根据日志等级（i, e, w等）将日志输出到系统Logcat
 */
public abstract class DebugLog {
	public static void logInfo(String tag, String message) {
		if (! BleManager.enabled)
			return;
		log(tag, message, Log.INFO);
	}

	public static void log(String tag, String message, int priority) {
		if (! BleManager.enabled)
			return;
		switch (priority) {
			case Log.VERBOSE :
				Log.v(tag, message);
				break;
			case Log.DEBUG :
				Log.d(tag, message);
				break;
			case Log.INFO :
				Log.i(tag, message);
				break;
			case Log.WARN :
				Log.w(tag, message);
				break;
			case Log.ERROR :
				Log.e(tag, message);
				break;
			// Priorities outside the five handled levels are logged at info.
			default :
				Log.i(tag, message);
				break;
		}
	}
}
