package listener;

/**
 * Receives the operation's result as text (a version, or the comma-separated tag info).
 */
public interface TextListener extends NfcListener {
	void onText(String text);
}
