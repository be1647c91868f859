package sdk;

import com.jalnoria.eptc.R;

/**
 * The string resources the NFC SDK reports with.
 */
public final class StringIds {
	public static final int connecting    = R.string.connecting;
	public static final int connectFailed = R.string.connectFailed;
	public static final int verifyFailed  = R.string.verifyFailed;

	private StringIds() {
	}
}
