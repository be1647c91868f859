package listener;

/**
 * Told of one NFC operation's errors and status codes; the sub-interfaces add how it ends.
 */
public interface NfcListener {
	void onError(int code, String message);

	void onStatus(int code, String message);
}
