// Stand-in for the BLE e-paper label (a device that cannot be had here), on Robolectric's Bluetooth
// shadows. It advertises to a running LE scan, accepts the GATT connection with its fee7 service,
// completes each write, answers the frames the app sends and keeps what it received.
package label;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A 296 x 128 label packed in rows. It advertises its panel in the manufacturer record (type
 * 0xFF: width, height, flip, scan direction, mirror, rotation). To the 0x81 verify command it
 * answers a 11 00 frame (status 0 when the token is the one for its address, its 8-byte serial,
 * type, model, flags); after the 0x86 frame that completes its panel it answers a 16 00 frame.
 */
public class EpaperLabel {
	public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String address;
	public final String name = "EPL-296";
	public final String serial = "EPL-1234";
	public final int width = 296;
	public final int height = 128;
	public final int rssi = -58;
	/** It takes connections; when false, a connection attempt gets no answer. */
	public volatile boolean connectable = true;
	/** It refuses the app's MTU request. */
	public volatile boolean refusesMtu;
	/** Every frame written to it, in order. */
	public final List<byte[]> received = new ArrayList<>();

	private final Handler main = new Handler(Looper.getMainLooper());

	public EpaperLabel(String address) {
		this.address = address;
	}

	public byte[] scanRecord() {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.writeBytes(new byte[]{2, 0x01, 0x06});
		byte[] text = name.getBytes(StandardCharsets.US_ASCII);
		record.write(text.length + 1);
		record.write(0x09);
		record.writeBytes(text);
		record.writeBytes(new byte[]{9, (byte) 0xFF, (byte) (width >> 8), (byte) width,
				(byte) (height >> 8), (byte) height, 0, 1, 0, 0});
		return record.toByteArray();
	}

	public BluetoothDevice device() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		return device;
	}

	/** One advertisement, reported to each LE scan that runs. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device(), rssi, scanRecord());
		}
	}

	/** How many 200-byte frames hold the whole panel, 2 bits a pixel. */
	public int framesPerPicture() {
		int bytes = ((width + 3) / 4) * height;
		return (bytes + 199) / 200;
	}

	private void accept(BluetoothGatt gatt) {
		if (!connectable) return;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.setGattCallback(new Link(shadow.getGattCallback(), notify));
		main.post(() -> shadow.notifyConnection(address));
	}

	private byte[] answer(byte[] frame) {
		if (frame.length >= 11 && frame[0] == (byte) 0x81) {
			byte[] reply = new byte[20];
			reply[0] = 0x11;
			reply[2] = 16;
			reply[3] = (byte) (tokenMatches(frame) ? 0 : 1);
			System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, reply, 4, 8);
			reply[13] = 0x01;
			reply[14] = 0x01;
			reply[15] = 0x28;
			reply[16] = 1;
			return reply;
		}
		if (frame.length > 4 && frame[0] == (byte) 0x86
				&& (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)) == framesPerPicture()) {
			byte[] reply = new byte[16];
			reply[0] = 0x16;
			reply[2] = 12;
			return reply;
		}
		return null;
	}

	/** The token is the first 4 bytes of SHA-256 over (address bytes ^ 0x4D) and 01 01 01 01. */
	private boolean tokenMatches(byte[] frame) {
		String hex = address.replace(":", "");
		byte[] body = new byte[hex.length() / 2 + 4];
		for (int i = 0; i < hex.length() / 2; i++) {
			body[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ 0x4D);
		}
		for (int i = hex.length() / 2; i < body.length; i++) body[i] = 1;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
			for (int i = 0; i < 4; i++) {
				if (digest[i] != frame[7 + i]) return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The label's end of the link: it sees each write, then the app's callback does. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private final BluetoothGattCharacteristic notify;

		Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			app.onMtuChanged(gatt, mtu, refusesMtu ? BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED : status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] frame = characteristic.getValue().clone();
			synchronized (received) {
				received.add(frame);
			}
			app.onCharacteristicWrite(gatt, characteristic, status);
			byte[] reply = answer(frame);
			if (reply != null) {
				main.post(() -> {
					notify.setValue(reply);
					app.onCharacteristicChanged(gatt, notify);
				});
			}
		}
	}
}
