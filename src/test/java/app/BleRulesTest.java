/*
 * Checks under Robolectric the rules the label jobs rest on. BleManager.handleResponse is fed raw
 * frames, both plain and AES-sealed. Link states and data frames reach BleManager as the app's
 * broadcast intents through dispatchIntent. BLEService is driven with connect intents over shadow
 * GATT clients. BitmapDither is checked on a flat grey, and PrintParams on scan records with and
 * without the panel record. Each callback call is recorded as a short string, and the whole
 * sequence is compared at once.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bl.blelibrary.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.ble.manager.BleManager;
import app.core.BitmapDither;
import app.kit.HexUtils;
import app.printer.ConnectionState;
import callback.BleCallback;
import model.PrintParams;

/** The rules the label jobs rest on: how frames and link states reach the plugin, and the panel. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
	/**
	 * Each BleCallback method appends one line here, so an assertion checks both which calls
	 * happened and their order.
	 */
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
		// Pads with zeros and cuts to 40 hex digits, so every frame is 20 bytes; e.g. "16000C01"
		// becomes 16 00 0C 01 followed by 16 zero bytes.
		return HexUtils.hexStringToBytes((hex + "00000000000000000000000000000000").substring(0, 40));
	}

	@Test
	public void framesReachTheCallbackByType() {
		String serial = HexUtils.bytesToHexString("EPL-1234".getBytes());
		// The verify frame carries the serial's ASCII hex after 11001000, then 0001, 0128 and
		// 0100; the assertions expect serialNumber and deviceModelCode 0x0128 to be read from it.
		for (String hex : new String[]{"11001000" + serial + "000101280100", "16000C01", "04020000", "0A010000"}) {
			BleManager.handleResponse(frame(hex), callback, "C4:7A:11:20:0B:5E");
		}
		// A 15-byte frame must call nothing; the expected list has no entry for it.
		BleManager.handleResponse(new byte[15], callback, "C4:7A:11:20:0B:5E");
		// A fourth byte of 01 gives false for both 1600 and 0402, and 00 gives true (see 04020000
		// here and 04020001 below); 0A01 falls through to wlsReceiveData as hex.
		assertEquals(List.of("verify true", "refresh false", "ack true", "data 0A01"), calls);
		assertEquals("EPL-1234", BleManager.serialNumber);
		assertEquals(0x0128, BleManager.deviceModelCode);
	}

	@Test
	public void framesOfAnAesLinkReachTheCallbackByTypeToo() throws Exception {
		byte[] key = HexUtils.hexStringToBytes("000102030405060708090A0B0C0D0E0F");
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		// Sealed the same way AesCipher.encrypt does, with the key as IV and no padding, so the
		// 16-byte plain frame gives exactly 16 bytes.
		byte[] sealed = aes.doFinal(HexUtils.hexStringToBytes("16000C00000000000000000000000000"));
		byte[] encrypted = new byte[17];
		// The sealed block follows a leading 0x7B byte, making a 17-byte frame.
		encrypted[0] = 0x7B;
		System.arraycopy(sealed, 0, encrypted, 1, 16);
		ConnectionState.instance = new ConnectionState();
		// With this state set, the plain 20-byte frame is still read as refresh false, and the
		// sealed one decrypts to refresh true.
		ConnectionState.instance.length = 6;
		ConnectionState.instance.payload = key;
		try {
			BleManager.handleResponse(frame("16000C01"), callback, "C4:7A:11:20:0B:5E");
			BleManager.handleResponse(encrypted, callback, "C4:7A:11:20:0B:5E");
		} finally {
			// Reset even when a call throws, since ConnectionState.instance is static and later
			// tests in the same JVM read it.
			ConnectionState.instance = new ConnectionState();
		}
		assertEquals(List.of("refresh false", "refresh true"), calls);
	}

	@Test
	public void linkStatesReachTheCallbackThroughTheAppsBroadcasts() {
		BleManager.broadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		BleManager.registerReceivers(null, callback);
		// 3, 7 and 9 map to connecting, succeeded and failed; -2 reports a timeout; 0 calls
		// nothing; 15 reports progress from its extra, so 40 arrives as 40.0.
		for (int state : new int[]{3, 7, 9, -2, 0, 15}) {
			Intent intent = new Intent("com.nokelock.y.ble_connect_state_change")
					.putExtra("com.nokelock.y.ble_connect_state", state)
					.putExtra("com.nokelock.y.ble_device_mac", "C4:7A:11:20:0B:5E");
			if (state == 15) intent.putExtra("com.nokelock.y.ble_device_progress", 40);
			BleManager.dispatchIntent(intent);
		}
		BleManager.dispatchIntent(new Intent("com.nokelock.y.ble_data")
				.putExtra("com.nokelock.y.ble_data_byte", frame("04020001")));
		// Running the main looper lets any queued delivery finish before the receivers are removed
		// and the calls are checked.
		shadowOf(Looper.getMainLooper()).idle();
		BleManager.unregisterReceivers(null);
		assertEquals(List.of("connecting 3", "succeeded 7", "failed 9", "timeout", "progress 40.0", "ack false"), calls);
	}

	@Test
	public void theServiceRetriesTheLabelWhoseLinkFailedAndClosesItsClient() {
		BleManager.broadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		List<BluetoothGatt> links = new ArrayList<>();
		ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
		for (String mac : new String[]{"C4:7A:11:20:0B:5E", "C4:7A:11:20:0B:5F"}) {
			BluetoothDevice label = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
			// Each connectGatt attempt is captured in links in order, so links.size() counts the
			// attempts and the startId below runs 1, 2.
			shadowOf(label).setGattConnectionInterceptor(links::add);
			service.withIntent(new Intent().putExtra("CONNECT_DEVICE", label)).startCommand(0, links.size() + 1);
		}
		BluetoothGatt failed = links.get(0);
		// Status 133 with STATE_DISCONNECTED on the first label's client must close that client
		// and connect again to the same address, adding a third entry.
		shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(failed).isClosed());
		assertEquals(3, links.size());
		assertEquals("C4:7A:11:20:0B:5E", links.get(2).getDevice().getAddress());
	}

	@Test
	public void ditheringSpreadsTheWholeErrorSoAGreyKeepsItsShade() {
		Bitmap grey = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(64, 64, 64));
		Bitmap dithered = BitmapDither.dither(grey, true, 60, 60, 0);
		// 60 x 60 = 3600 pixels, and 3600 x 64 / 255 is about 904, hence 900 with a tolerance of
		// 60.
		int white = 0;
		for (int y = 0; y < 60; y++) {
			// Only exact white counts; every other colour the dither picks counts as not white.
			for (int x = 0; x < 60; x++) if (dithered.getPixel(x, y) == Color.WHITE) white++;
		}
		// A quarter of full white, as 64 is of 255.
		assertEquals(900, white, 60);
	}

	@Test
	public void thePanelComesFromTheManufacturerRecord() {
		// Length-prefixed advertising records: 2, 01, 06 is a flags record; 9, FF begins the panel
		// record with 0x0128 = 296 wide and 0x0080 = 128 high, then flip 1, scan 0, mirror 2 and
		// rotation 3.
		byte[] record = {2, 0x01, 0x06, 9, (byte) 0xFF, 0x01, 0x28, 0x00, (byte) 0x80, 1, 0, 2, 3};
		PrintParams params = new PrintParams(ShadowBluetoothDevice.newInstance("C4:7A:11:20:0B:5E"), -60, record);
		assertEquals(296, params.getPaperWidth());
		assertEquals(128, params.height);
		assertEquals(List.of(1, 0, 2, 3), List.of(params.getFlipFlag(), params.getScanDirection(),
				params.getMirrorMode(), params.getRotationSteps()));
		// Only the flags record is present, so the defaults apply: 480 x 800 with scan direction
		// 1.
		PrintParams plain = new PrintParams(ShadowBluetoothDevice.newInstance("C4:7A:11:20:0B:5E"), -60, new byte[]{2, 0x01, 0x06});
		assertEquals(List.of(480, 800, 1), List.of(plain.width, plain.height, plain.getScanDirection()));
	}
}
