/*
 * Adds to NfcListener's error and status reports a notice that the operation timed out.
 */
package listener;

public interface TimeoutListener extends NfcListener {
	void onTimeout();
}
