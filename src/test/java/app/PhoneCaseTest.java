/*
 * Drives the phonecase method channel and its event channel against the simulated NFC tag. Mode
 * methods such as readVersion, readInfo and refreshScreen reply only once a tag is presented.
 * withTag arranges this: it issues the call, presents the tag and waits up to 15 s for the reply.
 * picture supplies the arguments for createData and createPreview: a PNG plus the device's width
 * and height. The refresh tests call createData first to give refreshScreen its picture.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DartSide;

/** Jobs 1 to 8: channel com.edcc.epd/phonecase and its event channel. */
public class PhoneCaseTest extends AppTest {
	private static final String PHONECASE = "com.edcc.epd/phonecase";
	private static final String EVENTS = "com.edcc.epd/eventChannel";

	/**
	 * A HashMap, because the last createData case passes a null bitmap, which Map.of would reject.
	 */
	private Map<String, Object> picture(Bitmap bitmap, int width, int height) {
		Map<String, Object> arguments = new HashMap<>();
		arguments.put("bitmap", bitmap == null ? null : png(bitmap));
		arguments.put("deviceWidth", width);
		arguments.put("deviceHeight", height);
		return arguments;
	}

	/** A mode call, then the tag; returns the mode call's reply. */
	private DartSide.Reply withTag(String method) {
		// dart.call returns at once. The tag is presented only after the mode call is pending.
		DartSide.Reply reply = dart.call(PHONECASE, method, null);
		host.presentTag();
		host.settle(() -> reply.done, 15000);
		return reply;
	}

	@Test
	public void startRegistersEveryChannel() {
		// Starting the activity must register these five channels, listed in the order shown.
		assertEquals("[com.edcc.epd/eventChannel, com.edcc.epd/phonecase, gpu_image, kai_helper, kai_helper_scan_devices]",
				host.activity.get().getFlutterEngine().getDartExecutor().registeredChannels().toString());
	}

	@Test
	public void openNfcAndCloseNfcSwitchForegroundDispatch() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host.app);
		// openNfc makes the activity the adapter's enabled foreground activity, and closeNfc makes
		// it the disabled one. Both reply true.
		assertEquals(true, call(PHONECASE, "openNfc", null).result);
		assertSame(host.activity.get(), shadowOf(adapter).getEnabledActivity());
		assertEquals(true, call(PHONECASE, "closeNfc", null).result);
		assertSame(host.activity.get(), shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void createDataKeepsThePictureAtTheDeviceSize() {
		// A 30 x 20 picture is kept at the device's 60 x 50.
		assertEquals(true, call(PHONECASE, "createData", picture(whiteOverRed(30, 20), 60, 50)).result);
		assertEquals(60, host.activity.get().bitmapData.getWidth());
		assertEquals(50, host.activity.get().bitmapData.getHeight());
		// A null bitmap fails with INVALID_ARGUMENT.
		assertEquals("INVALID_ARGUMENT", call(PHONECASE, "createData", picture(null, 60, 50)).errorCode);
	}

	@Test
	public void createPreviewSavesAJpegOfTheDeviceSize() throws Exception {
		// The reply is a file path. The file must be a JPEG, starting FF D8, at the device's 64 x
		// 48.
		String path = (String) call(PHONECASE, "createPreview", picture(whiteOverRed(30, 20), 64, 48)).result;
		assertTrue(path.endsWith("temp_image.jpg"));
		byte[] jpeg = Files.readAllBytes(Paths.get(path));
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
	}

	@Test
	public void readVersionRepliesTheTagsVersion() {
		assertEquals("读取成功 版本号:EPD-PC-0105", withTag("readVersion").result);
	}

	@Test
	public void aTagAnswersItsModeCallOnceWhateverCameBetween() {
		// createData is answered at once while readVersion is still waiting for its tag, and
		// readVersion still gets its own reply afterwards.
		DartSide.Reply version = dart.call(PHONECASE, "readVersion", null);
		assertEquals(true, call(PHONECASE, "createData", picture(whiteOverRed(30, 20), 60, 50)).result);
		host.presentTag();
		host.settle(() -> version.done, 15000);
		assertEquals("读取成功 版本号:EPD-PC-0105", version.result);
		// A second tag in the same mode is read again, with no second reply.
		int frames = host.tag.received.size();
		host.presentTag();
		host.settle(() -> host.tag.received.size() >= 2 * frames, 10000);
		host.pump(1000);
		assertEquals(2 * frames, host.tag.received.size());
	}

	@Test
	public void readInfoRepliesTheTagsInfo() {
		Map<?, ?> info = (Map<?, ?>) withTag("readInfo").result;
		// The numeric values come back as strings, but code comes back as the int 2002.
		assertEquals(2002, info.get("code"));
		assertEquals("045A1322617080", info.get("mac"));
		assertEquals("EPD-PC-0105", info.get("version"));
		assertEquals("240", info.get("screenWidth"));
		assertEquals("416", info.get("screenHeight"));
	}

	@Test
	public void refreshScreenSendsThePackedPictureInPackets() {
		// 40 x 40 packs to 400 bytes: packets of 180, 180 and 40 bytes, the last padded with ff.
		call(PHONECASE, "createData", picture(whiteOverRed(40, 40), 40, 40));
		dart.listen(EVENTS);
		DartSide.Reply reply = withTag("refreshScreen");

		// The reply is the int 1. There is one progress event per packet, three here, ending at
		// 100.0, and the stream is closed once.
		assertEquals(1, reply.result);
		List<DartSide.Message> progress = dart.messages(EVENTS, "event");
		assertEquals(3, progress.size());
		assertEquals(100.0, progress.get(2).value);
		assertEquals(1, dart.messages(EVENTS, "end of stream").size());
		// The three 180-byte packets hold 540 bytes. The first 200 are 0x55, and the rest, padding
		// included, are 0xFF.
		byte[] expected = new byte[540];
		Arrays.fill(expected, 0, 200, (byte) 0x55);
		Arrays.fill(expected, 200, 540, (byte) 0xFF);
		assertArrayEquals(expected, host.tag.picture());
		for (byte[] packet : host.tag.packets) {
			byte sum = 0;
			// In each packet, bytes 2 to 181 are the 180 data bytes, and byte 182 holds their sum,
			// wrapped to a byte.
			for (int i = 2; i < 182; i++) sum += packet[i];
			assertEquals(sum, packet[182]);
		}
	}

	@Test
	public void closeRefreshScreenStopsTheRefresh() {
		// 240 x 416 packs at 4 pixels a byte to 24960 bytes, which is 139 packets of 180. Fewer
		// than 139 means the close cut the upload short.
		call(PHONECASE, "createData", picture(whiteOverRed(40, 40), 240, 416));
		dart.listen(EVENTS);
		DartSide.Reply refresh = dart.call(PHONECASE, "refreshScreen", null);
		host.presentTag();
		host.settle(() -> !dart.messages(EVENTS, "event").isEmpty(), 10000);
		// Waits until the tag is mid-exchange, so the close lands during the upload.
		host.settle(() -> host.tag.onAir, 1000);

		// The close ends the stream without an error event, and the pending refresh fails with
		// code 4302.
		assertEquals(true, call(PHONECASE, "closeRefreshScreen", null).result);
		host.settle(() -> !dart.messages(EVENTS, "end of stream").isEmpty(), 5000);
		assertEquals(1, dart.messages(EVENTS, "end of stream").size());
		assertTrue(dart.messages(EVENTS, "error event").isEmpty());
		assertTrue(host.tag.packets.size() < 139);
		assertEquals("4302", refresh.errorCode);
	}

	@Test
	public void aFrameTheLinkRefusesEndsTheCallWithAnError() {
		call(PHONECASE, "createData", picture(whiteOverRed(40, 40), 40, 40));
		dart.listen(EVENTS);
		// Picture packets are 184 bytes: the upload fails at its first packet (phase 5).
		host.tag.maxFrameLength = 100;
		// The failure is reported three ways: the phase number as the error code, one error event,
		// and one end of stream.
		assertEquals("5", withTag("refreshScreen").errorCode);
		assertEquals(1, dart.messages(EVENTS, "error event").size());
		assertEquals(1, dart.messages(EVENTS, "end of stream").size());
		// The session frames are 32 bytes: the read fails before its command (phase 2).
		host.tag.maxFrameLength = 16;
		assertEquals("2", withTag("readVersion").errorCode);
	}

	@Test
	public void initNfcTypeIgnoresTheTag() {
		// The tag is presented, but initNfcType does not read it: after a further second there is
		// still no reply and no frame.
		DartSide.Reply reply = withTag("initNfcType");
		host.pump(1000);
		assertFalse(reply.done);
		assertTrue(host.tag.received.isEmpty());
	}
}
