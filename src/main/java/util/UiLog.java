package util;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's trace of each frame sent and received, for the screen's log view; here it goes to
 * the system log.
 */
public final class UiLog {

	public static void logToScreen(String tag, String message, Context context) {
		Log.i(tag.isEmpty() ? "LockWriter" : tag, String.valueOf(message));
	}

	private UiLog() {
	}
}
