/*
 * Adds to NfcListener's error and status reports the operation's data as a string.
 */
package listener;

public interface DataListener extends NfcListener {
	void onData(String data);
}
