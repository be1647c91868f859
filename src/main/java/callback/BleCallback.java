package callback;

/**
 * What BleManager reports of a label's connection and of the frames it answers with.
 */
public interface BleCallback {
	/** States 1 to 6: the link is being set up. */
	void wlsBleConnecting(String mac, int status);

	/** State 7: notifications are on and the link is ready. */
	void wlsBleConnectionSucceeded(String mac, int status);

	/** States 8 to 11: the service or a characteristic is missing, or the link dropped. */
	void wlsBleConnectionFailed(String mac, int status);

	void wlsRefreshListener(String deviceId, double progress);

	void wlsCmdTimeOut(String mac);

	/** Frame 1100, the answer to the 0x81 verify command. */
	void wlsVerifyToken(String mac, boolean result, byte[] data);

	/** Frame 1600, the answer to the long transfer. */
	void wlsRefreshScreen(String mac, boolean result, byte[] data);

	/** Frame 0402. */
	void wlsReceiveAckData(String mac, boolean command, byte[] result);

	/** Any other frame, with its type as hex. */
	void wlsReceiveData(String mac, String cmd, byte[] value);
}
