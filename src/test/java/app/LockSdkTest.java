/*
 * Sends lock SDK command groups through the ListenerHolder chain against the simulated tag and
 * records every callback in seen. run starts the chain with start. result builds the same chain
 * without starting it, then drives a LockWriter subclass with onData to catch the value passed to
 * notifyResult. Both hold the tag to the phone first, and both wait until seen holds done or an
 * error. seen, result and the tag's buffers outlive a single run, so tests that run several
 * commands clear them between runs.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixlatix.locksdk.ControlBuilder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.LockWriter;
import app.kit.HexUtils;
import listener.ConnectedListener;
import model.ControlResult;
import sdk.ListenerHolder;

/** Job 9: the NFC SDK's command groups, through the holder's chain as MainActivity builds it. */
public class LockSdkTest extends AppTest {
	/**
	 * Hex text of 16 bytes. The two-byte code in the last test fails with 2105 instead.
	 */
	private static final String AUTH_CODE = HexUtils.bytesToHexString(new byte[16]);

	/**
	 * Each callback in arrival order: "done", "error <code>", or "ota <message>".
	 */
	private final List<String> seen = new ArrayList<>();
	/**
	 * Holds the last value notifyResult received. The loop presets "unset", so a null read back
	 * shows a null was really delivered.
	 */
	private final Object[] result = new Object[1];

	private final ConnectedListener listener = new ConnectedListener() {
		@Override
		public void onConnected() {
			seen.add("done");
		}

		@Override
		public void onError(int code, String message) {
			seen.add("error " + code);
		}

		@Override
		public void onStatus(int code, String message) {
			// Only status 1540 is recorded, with its message as the OTA progress. Any other status
			// is dropped.
			if (code == 1540) seen.add("ota " + message);
		}
	};

	/**
	 * The wait condition for both helpers: the chain has finished, whether it succeeded or failed.
	 */
	private boolean ended() {
		return seen.contains("done") || seen.stream().anyMatch(s -> s.startsWith("error"));
	}

	private List<String> run(ControlBuilder control) {
		host.tag.holdToPhone();
		ListenerHolder.with(host.app).begin().operation("NFC_SCREEN").command(control)
				.tag(host.tag.intent()).callback(listener).start((byte) -62, 0, 0);
		host.settle(this::ended, 10000);
		return seen;
	}

	/** The same operation with a writer that also hands its result to the test. */
	private Object result(ControlBuilder control) {
		host.tag.holdToPhone();
		ListenerHolder.with(host.app).begin().command(control).tag(host.tag.intent()).callback(listener);
		// The writer gets empty data, since these commands carry their own. onData takes the same
		// byte that run passes to start.
		new LockWriter(host.app, new byte[0]) {
			@Override
			public void notifyResult(Object value) {
				result[0] = value;
				super.notifyResult(value);
			}
		}.onData((byte) -62);
		host.settle(this::ended, 10000);
		return result[0];
	}

	private static ControlBuilder.Builder command(int type) {
		return new ControlBuilder.Builder().type(type).authCode(AUTH_CODE);
	}

	@Test
	public void statusCommandsAnswerANullResult() {
		// Each type must deliver a null result and a single done.
		for (int type : new int[]{1100, 1110, 1111, 1300, 1310, 1380, 1160}) {
			seen.clear();
			// Cleared on every pass, so after the loop received holds only the frames of the last
			// type, 1160.
			host.tag.received.clear();
			result[0] = "unset";
			assertEquals("type " + type, null, result(command(type).stringData("0102").build()));
			assertEquals("type " + type, List.of("done"), seen);
			// The settings command carries its data's length in bytes, then the data.
			if (type == 1300) assertTrue(host.tag.received.stream().anyMatch(f -> f.length == 28 && f[0] == 2 && f[1] == 1 && f[2] == 2));
		}
		// 1160 ends once the tag is authenticated: the challenge, the answer and the check.
		assertEquals(3, host.tag.received.size());
	}

	@Test
	public void newKeyCommandsSendTheKey() {
		String newKey = "00112233445566778899AABBCCDDEEFF";
		assertEquals(List.of("done"), run(command(1170).newAuthCode(newKey).build()));
		// The filter's 00 11 are the new key's first two bytes. That picks the 27-byte frame that
		// carries the key.
		byte[] keyFrame = host.tag.received.stream().filter(f -> f.length == 27 && f[0] == 0x00 && f[1] == 0x11)
				.findFirst().orElseThrow();
		assertArrayEquals(HexUtils.hexStringToBytes(newKey), Arrays.copyOf(keyFrame, 16));
	}

	@Test
	public void readLockConfigAnswersAControlResultAndOtherTypesAModeCode() {
		// Type 1320 delivers a ControlResult.
		ControlResult config = (ControlResult) result(command(1320).build());
		// The tag's field starts with its version text "EPD".
		assertEquals('E', config.first);
		assertEquals('P', config.second);
		assertEquals('D', config.third);
		seen.clear();
		// Type 1530 delivers the Integer 3110 instead.
		assertEquals(3110, result(command(1530).build()));
	}

	@Test
	public void otaUploadsEachPacketWithProgress() {
		// Three packets of 200, 200 and 120 bytes, sent for each of the three OTA types.
		List<byte[]> packets = List.of(new byte[200], new byte[200], new byte[120]);
		for (int type : new int[]{1390, 1400, 1410}) {
			seen.clear();
			host.tag.packets.clear();
			run(command(type).otaData(packets).otaDataCount(3).build());
			// The statuses expected for three packets are 66.66666666666666, then 100.0 twice,
			// then done.
			assertEquals("type " + type, List.of("ota 66.66666666666666", "ota 100.0", "ota 100.0", "done"), seen);
			assertEquals(3, host.tag.packets.size());
			// The short third packet still reaches the tag as 204 bytes.
			assertEquals(204, host.tag.packets.get(2).length);
		}
	}

	@Test
	public void aBadAuthCodeOrAMissingTagFails() {
		// An auth code of two bytes fails with 2105 before any command is run.
		assertEquals(List.of("error 2105"), run(new ControlBuilder.Builder().type(1180).authCode("0011").build()));
		seen.clear();
		// An empty Intent carries no tag, and the chain fails with 2100.
		ListenerHolder.with(host.app).begin().command(command(1180).build()).tag(new Intent())
				.callback(listener).start((byte) -62, 0, 0);
		host.settle(this::ended, 5000);
		assertEquals(List.of("error 2100"), seen);
	}
}
