/*
 * Exercises the kai_helper method channel and the scan event channel against the simulated BLE
 * label, whose address, 296 x 128 panel and received frames back the assertions. A send needs a
 * target first, set through updateTargetMac or learnt through requireDeviceInfo. It only gets past
 * its first state once licensed has fed AuthManager a successful response. The send's progress is
 * read from the onSendImageStateUpdate calls the plugin makes back to Dart, which states collects
 * in order.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bl.blelibrary.BLEService;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.kit.AuthManager;
import host.DartSide;

/** Jobs 10 to 16: channel kai_helper and the label scan stream. */
public class LabelPluginTest extends AppTest {
	/**
	 * The channel that carries every method call in this test.
	 */
	private static final String KAI = "kai_helper";
	/**
	 * The label's address without colons, the form requireDeviceInfo and the scan events use.
	 * updateTargetMac takes the colon form.
	 */
	private static final String LABEL_MAC = "C47A11200B5E";

	/**
	 * The pairs alternate key, value, key, value. An odd count throws at pairs[i + 1]. Unlike
	 * Map.of, the HashMap accepts null values.
	 */
	private static Map<String, Object> args(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	/**
	 * A status of 2000 with a serial number is parsed as a granted licence. The assertion stops
	 * the test if AuthManager rejects it.
	 */
	private void licensed() throws Exception {
		assertTrue(AuthManager.parseAuthResponse(host.app, "{\"status\":\"2000\",\"result\":{\"serialNumber\":\"SN-7\"}}"));
	}

	/** Dart names the label, then sends the picture to it. */
	private DartSide.Reply sendImage() throws Exception {
		call(KAI, "updateTargetMac", args("mac", "C4:7A:11:20:0B:5E"));
		return sendPicture();
	}

	/**
	 * Goes through dart.call, not call, so it returns at once and the test can pump the host until
	 * the reply is done.
	 */
	private DartSide.Reply sendPicture() throws Exception {
		return dart.call(KAI, "sendImage", args("path", pngFile(whiteOverRed(30, 20)).getPath()));
	}

	/**
	 * Keeps only the state argument of each onSendImageStateUpdate, in the order sent. A full send
	 * reads [0, 1, 4], and a failed or cancelled one reads [0, 3].
	 */
	private List<Object> states() {
		List<Object> states = new ArrayList<>();
		for (DartSide.Message m : dart.messages(KAI, "invokeMethod")) {
			if (m.method.equals("onSendImageStateUpdate")) states.add(DartSide.arg(m, "state"));
		}
		return states;
	}

	@Test
	public void getImageWithEffectWritesAPng() throws Exception {
		File source = pngFile(whiteOverRed(30, 20));
		File target = File.createTempFile("effect", ".png");
		// Type 1 with a PNG target writes a PNG and replies a null result.
		assertNull(call(KAI, "getImageWithEffect", args("path", source.getPath(), "targetPath", target.getPath(), "type", 1)).result);
		byte[] png = Files.readAllBytes(target.toPath());
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
		// Without the licence the picture is written as it came.
		assertEquals(30, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		// A call without path fails with INVALID_PARAMS.
		assertEquals("INVALID_PARAMS", call(KAI, "getImageWithEffect", args("targetPath", target.getPath(), "type", 1)).errorCode);
		File text = File.createTempFile("not-a-picture", ".png");
		Files.writeString(text.toPath(), "text");
		// A file that does not decode as a picture fails with INVALID_IMAGE.
		assertEquals("INVALID_IMAGE", call(KAI, "getImageWithEffect", args("path", text.getPath(), "targetPath", target.getPath(), "type", 1)).errorCode);
	}

	@Test
	public void getImageWithEffectDithersBehindTheLicence() throws Exception {
		// With the licence, type 0 returns a 480 x 800 picture built from the 30 x 20 source.
		licensed();
		File target = File.createTempFile("effect", ".png");
		call(KAI, "getImageWithEffect", args("path", pngFile(whiteOverRed(30, 20)).getPath(), "targetPath", target.getPath(), "type", 0));
		Bitmap result = BitmapFactory.decodeFile(target.getPath());
		assertEquals(480, result.getWidth());
		assertEquals(800, result.getHeight());
		Set<Integer> palette = Set.of(Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW);
		// A 7-pixel step samples about 69 x 115 points. Each one must be black, white, red or
		// yellow.
		for (int y = 0; y < 800; y += 7) {
			for (int x = 0; x < 480; x += 7) assertTrue(palette.contains(result.getPixel(x, y)));
		}
	}

	@Test
	public void requireDeviceInfoRepliesTheLabelsPanel() {
		// The width and height match the label's advertised 296 x 128. sn comes back in colon
		// form, unlike the deviceMac sent.
		Map<?, ?> info = (Map<?, ?>) call(KAI, "requireDeviceInfo", args("deviceMac", LABEL_MAC)).result;
		assertEquals(296, info.get("width"));
		assertEquals(128, info.get("height"));
		assertEquals("C4:7A:11:20:0B:5E", info.get("sn"));
	}

	@Test
	public void requireDeviceInfoTimesOutWithoutTheLabel() {
		// No label has this address, so the scan ends in SCAN_TIMEOUT.
		assertEquals("SCAN_TIMEOUT", call(KAI, "requireDeviceInfo", args("deviceMac", "000000000000")).errorCode);
	}

	@Test
	public void updateTargetMacNeedsAMac() {
		DartSide.Reply set = call(KAI, "updateTargetMac", args("mac", "C4:7A:11:20:0B:5E"));
		// A non-empty address is answered done, with no error.
		assertTrue(set.done && !set.isError());
		// An empty address fails with INVALID_PARAMS.
		assertEquals("INVALID_PARAMS", call(KAI, "updateTargetMac", args("mac", "")).errorCode);
	}

	@Test
	public void checkDeviceStatusReportsBluetoothAndLocation() {
		// Both are true under the test's default shadows. Switching off the adapter turns only
		// bluetoothEnabled to false.
		assertEquals(Map.of("bluetoothEnabled", true, "locationEnabled", true), call(KAI, "checkDeviceStatus", null).result);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(false, ((Map<?, ?>) call(KAI, "checkDeviceStatus", null).result).get("bluetoothEnabled"));
	}

	@Test
	public void sendImageStopsAtTheLicence() throws Exception {
		DartSide.Reply reply = sendImage();
		// After 3 s the send has reported state 0 and nothing more. It never replies, and it
		// writes no frame to the label.
		host.pump(3000);
		assertEquals(List.of(0), states());
		assertFalse(reply.done);
		assertTrue(host.label.received.isEmpty());
	}

	@Test
	public void sendImageSendsThePictureBehindTheLicence() throws Exception {
		licensed();
		DartSide.Reply reply = sendImage();
		// Waits up to 20 s for the reply.
		host.settle(() -> reply.done, 20000);

		assertTrue(reply.done && !reply.isError());
		assertEquals(List.of(0, 1, 4), states());
		List<byte[]> frames = host.label.received;
		// The first frame starts with 0x81, the command the label answers with its verify reply.
		assertEquals((byte) 0x81, frames.get(0)[0]);
		// For the 296 x 128 label at 2 bits a pixel, a row is (296 + 3) / 4 = 74 bytes. That gives
		// 74 * 128 = 9472 bytes, so (9472 + 199) / 200 = 48 picture frames, 49 frames in all.
		assertEquals(1 + host.label.framesPerPicture(), frames.size());
		for (int i = 1; i < frames.size(); i++) {
			byte[] frame = frames.get(i);
			// Each picture frame is 205 bytes. Bytes 2 and 3 hold the frame's 1-based index,
			// big-endian. Bytes 4 to 203 hold 200 picture bytes, and byte 204 holds their sum,
			// wrapped to a byte.
			assertEquals(205, frame.length);
			assertEquals(i, ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
			byte sum = 0;
			for (int j = 4; j < 204; j++) sum += frame[j];
			assertEquals(sum, frame[204]);
		}
		List<DartSide.Message> progress = dart.messages(KAI, "invokeMethod");
		// Keeps only the progress calls. The last of them must report 100.0.
		progress.removeIf(m -> !m.method.equals("onProgressUpdate"));
		assertEquals(100.0, DartSide.arg(progress.get(progress.size() - 1), "progress"));
	}

	@Test
	public void sendImageGoesOnWhenTheLabelRefusesTheMtu() throws Exception {
		licensed();
		// The label answers the MTU request as not supported, yet the send still goes through all
		// three states.
		host.label.refusesMtu = true;
		DartSide.Reply reply = sendImage();
		host.settle(() -> reply.done, 20000);
		assertTrue(reply.done && !reply.isError());
		assertEquals(List.of(0, 1, 4), states());
	}

	@Test
	public void sendImageFailsWhenTheKnownLabelDoesNotConnect() throws Exception {
		// requireDeviceInfo makes the label known without updateTargetMac. The label is then set
		// to ignore connection attempts.
		call(KAI, "requireDeviceInfo", args("deviceMac", LABEL_MAC));
		host.label.connectable = false;
		DartSide.Reply reply = sendPicture();
		// Waits for both the reply and the failure state, since the reply alone may come first.
		host.settle(() -> reply.done && states().size() == 2, 15000);
		assertEquals("CONNECTION_TIMEOUT", reply.errorCode);
		assertEquals(List.of(0, 3), states());
	}

	@Test
	public void aRestartedAppKeepsItsTargetAndHearsTheLabel() throws Exception {
		licensed();
		call(KAI, "updateTargetMac", args("mac", "C4:7A:11:20:0B:5E"));
		// The restarted host has its own Dart side, so the field is repointed before the next
		// call. The target set before the restart must still be used.
		host.restart();
		dart = host.dart;
		DartSide.Reply reply = sendPicture();
		host.settle(() -> reply.done, 20000);
		assertTrue(reply.done && !reply.isError());
		assertEquals(List.of(0, 1, 4), states());
	}

	@Test
	public void cancelSendAndResetBluetoothStopTheSend() throws Exception {
		DartSide.Reply send = sendImage();
		// Waits until a GATT connection exists, so the cancel lands during a connection rather
		// than before one.
		host.settle(() -> !BLEService.getGattMap().isEmpty(), 5000);

		assertTrue(call(KAI, "cancelSend", null).done);
		assertEquals(List.of(0, 3), states());
		// The second invokeMethod message is the cancel's, and the test expects the message text
		// shown.
		assertEquals("用户取消", DartSide.arg(dart.messages(KAI, "invokeMethod").get(1), "message"));
		// The cancel must also close the GATT connection and empty the map.
		host.settle(() -> BLEService.getGattMap().isEmpty(), 5000);
		assertTrue(BLEService.getGattMap().isEmpty());
		assertEquals("CANCELLED", send.errorCode);

		// The label is known now: the send connects at once, and the reset answers it.
		DartSide.Reply again = sendPicture();
		// resetBluetooth is issued at once, while the new send has only reached state 0. It ends
		// that send as CANCELLED too.
		assertTrue(call(KAI, "resetBluetooth", null).done);
		assertEquals(List.of(0, 3, 0), states());
		assertEquals("CANCELLED", again.errorCode);

		// A requireDeviceInfo for an absent label is still scanning. cancelSend ends it with
		// CANCELLED rather than SCAN_TIMEOUT.
		DartSide.Reply info = dart.call(KAI, "requireDeviceInfo", args("deviceMac", "000000000000"));
		assertTrue(call(KAI, "cancelSend", null).done);
		assertEquals("CANCELLED", info.errorCode);
	}

	@Test
	public void listeningStreamsEachLabelOnce() {
		// Listening starts an LE scan. Within 1.5 s the channel must send exactly one event for
		// the label, with its address without colons, its name and its RSSI.
		dart.listen("kai_helper_scan_devices");
		host.pump(1500);
		List<DartSide.Message> seen = dart.messages("kai_helper_scan_devices", "event");
		assertEquals(1, seen.size());
		assertEquals(Map.of("mac", LABEL_MAC, "name", "EPL-296", "rssi", -58), seen.get(0).value);
	}
}
