/*
 * Static helpers over the default Bluetooth adapter and BLEService. Scanning starts and stops the
 * adapter's LE scan with the caller's callback. Connecting and disconnecting each send BLEService
 * a start intent for one label. The connected labels are the keys of BLEService's GATT map, so
 * disconnect reaches only the addresses listed there.
 */
package printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.bl.blelibrary.BLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for labels on the adapter's LE scan and connects to them through BLEService.
 */
@SuppressLint("MissingPermission")
public abstract class BleConnector {

	public static void startScan(Activity activity, BluetoothAdapter.LeScanCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter, nothing starts and no error is reported.
		if (adapter != null) adapter.startLeScan(callback);
	}

	public static void stopScan(BluetoothAdapter.LeScanCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) adapter.stopLeScan(callback);
	}

	public static void connect(Activity activity, BluetoothDevice device) {
		Intent intent = new Intent(activity, BLEService.class);
		// The service takes the label to connect from this extra of its start intent.
		intent.putExtra("CONNECT_DEVICE", device);
		activity.startService(intent);
	}

	/**
	 * Asks the service to drop each connected label.
	 */
	public static void disconnect(Activity activity) {
		if (activity == null) return;
		// Sends one intent per address; connectedDevices returns a fresh list, so the loop does
		// not walk the service's map itself.
		for (String address : connectedDevices()) {
			Intent intent = new Intent(activity, BLEService.class);
			intent.setAction("ACTION_DISCONNECT_DEVICE");
			intent.putExtra("DEVICE_ADDRESS", address);
			activity.startService(intent);
		}
	}

	public static List<String> connectedDevices() {
		List<String> addresses = new ArrayList<>();
		for (Object address : BLEService.getGattMap().keySet()) {
			addresses.add((String) address);
		}
		return addresses;
	}
}
