/*
 * Adds to NfcListener's error and status reports a notice that the operation closed.
 */
package listener;

public interface ClosedListener extends NfcListener {
	void onClosed();
}
