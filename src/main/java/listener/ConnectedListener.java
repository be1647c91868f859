/*
 * Adds to NfcListener's error and status reports a notice that the operation connected.
 */
package listener;

public interface ConnectedListener extends NfcListener {
	void onConnected();
}
