package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import app.ble.manager.BleManager;
import app.kit.HexUtils;
import broadcast.BroadcastHelper;
import callback.BleCallback;
import model.PrintParams;

/** The rules the label jobs rest on: how frames and link states reach the plugin, and the panel. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
	private final List<String> calls = new ArrayList<>();

	private final BleCallback callback = new BleCallback() {
		public void wlsBleConnecting(String mac, int status) { calls.add("connecting " + status); }
		public void wlsBleConnectionSucceeded(String mac, int status) { calls.add("succeeded " + status); }
		public void wlsBleConnectionFailed(String mac, int status) { calls.add("failed " + status); }
		public void wlsRefreshListener(String deviceId, double progress) { calls.add("progress " + progress); }
		public void wlsCmdTimeOut(String mac) { calls.add("timeout"); }
		public void wlsVerifyToken(String mac, boolean result, byte[] data) { calls.add("verify " + result); }
		public void wlsRefreshScreen(String mac, boolean result, byte[] data) { calls.add("refresh " + result); }
		public void wlsReceiveAckData(String mac, boolean command, byte[] result) { calls.add("ack " + command); }
		public void wlsReceiveData(String mac, String cmd, byte[] value) { calls.add("data " + cmd); }
	};

	private static byte[] frame(String hex) {
		return HexUtils.hexStringToBytes((hex + "00000000000000000000000000000000").substring(0, 40));
	}

	@Test
	public void framesReachTheCallbackByType() {
		String serial = HexUtils.bytesToHexString("EPL-1234".getBytes());
		for (String hex : new String[]{"11001000" + serial + "000101280100", "16000C01", "04020000", "0A010000"}) {
			BleManager.handleResponse(frame(hex), callback, "C4:7A:11:20:0B:5E");
		}
		BleManager.handleResponse(new byte[15], callback, "C4:7A:11:20:0B:5E");
		assertEquals(List.of("verify true", "refresh false", "ack true", "data 0A01"), calls);
		assertEquals("EPL-1234", BleManager.serialNumber);
		assertEquals(0x0128, BleManager.deviceModelCode);
	}

	@Test
	public void linkStatesReachTheCallbackThroughTheAppsBroadcasts() {
		BleManager.broadcaster = BroadcastHelper.getInstance(RuntimeEnvironment.getApplication());
		BleManager.registerReceivers(null, callback);
		for (int state : new int[]{3, 7, 9, -2, 0, 15}) {
			Intent intent = new Intent("com.nokelock.y.ble_connect_state_change")
					.putExtra("com.nokelock.y.ble_connect_state", state)
					.putExtra("com.nokelock.y.ble_device_mac", "C4:7A:11:20:0B:5E");
			if (state == 15) intent.putExtra("com.nokelock.y.ble_device_progress", 40);
			BleManager.dispatchIntent(intent);
		}
		BleManager.dispatchIntent(new Intent("com.nokelock.y.ble_data")
				.putExtra("com.nokelock.y.ble_data_byte", frame("04020001")));
		shadowOf(Looper.getMainLooper()).idle();
		BleManager.unregisterReceivers(null);
		assertEquals(List.of("connecting 3", "succeeded 7", "failed 9", "timeout", "progress 40.0", "ack false"), calls);
	}

	@Test
	public void thePanelComesFromTheManufacturerRecord() {
		byte[] record = {2, 0x01, 0x06, 9, (byte) 0xFF, 0x01, 0x28, 0x00, (byte) 0x80, 1, 0, 2, 3};
		PrintParams params = new PrintParams(ShadowBluetoothDevice.newInstance("C4:7A:11:20:0B:5E"), -60, record);
		assertEquals(296, params.getPaperWidth());
		assertEquals(128, params.height);
		assertEquals(List.of(1, 0, 2, 3), List.of(params.getFlipFlag(), params.getScanDirection(),
				params.getMirrorMode(), params.getRotationSteps()));
		PrintParams plain = new PrintParams(ShadowBluetoothDevice.newInstance("C4:7A:11:20:0B:5E"), -60, new byte[]{2, 0x01, 0x06});
		assertEquals(List.of(480, 800, 1), List.of(plain.width, plain.height, plain.getScanDirection()));
	}
}
