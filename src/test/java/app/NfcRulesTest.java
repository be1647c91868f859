/*
 * Checks the helpers the phone-case work builds on, outside the app host: how LockWriter cuts
 * refresh data into packets, when AesCipher changes a frame, and the version and block helpers. It
 * runs under Robolectric directly, so refreshOf takes its Application from RuntimeEnvironment.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixlatix.locksdk.ControlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.core.LockWriter;
import sdk.ListenerHolder;
import util.AesCipher;
import util.HexUtil;
import util.LockInfoParser;
import util.ProtocolVersion;

/** The rules the phone-case jobs rest on: packets, frame encryption, versions and key blocks. */
@RunWith(RobolectricTestRunner.class)
public class NfcRulesTest {

	/**
	 * The holder's current command is set to type 1200 before the writer is built. dataPackets is
	 * read straight after construction.
	 */
	private static LockWriter refreshOf(byte[] data) {
		ListenerHolder.current().command(new ControlBuilder.Builder().type(1200).build());
		return new LockWriter(RuntimeEnvironment.getApplication(), data);
	}

	/**
	 * Adds bytes 0 to length - 1, wrapping to a byte, the same way the packets do.
	 */
	private static byte sum(byte[] bytes, int length) {
		byte sum = 0;
		for (int i = 0; i < length; i++) sum += bytes[i];
		return sum;
	}

	@Test
	public void refreshDataSplitsIntoPacketsWithASumAndAPaddedLastPacket() {
		// 400 bytes split 180, 180 and 40. In the last packet, index 39 is the final data byte, 40
		// is the first 0xFF pad, and 180 holds the sum.
		byte[] data = new byte[400];
		Arrays.fill(data, (byte) 7);
		LockWriter writer = refreshOf(data);
		assertEquals(3, writer.dataPackets.size());
		byte[] last = writer.dataPackets.get(2);
		// 180 data or pad bytes plus one sum byte make 181.
		assertEquals(181, last.length);
		assertEquals(7, last[39]);
		assertEquals((byte) 0xFF, last[40]);
		assertEquals(sum(last, 180), last[180]);

		// 360 bytes fill exactly two packets, with no padding, and each still carries its sum at
		// index 180.
		byte[] whole = new byte[360];
		Arrays.fill(whole, (byte) 3);
		for (byte[] packet : refreshOf(whole).dataPackets) {
			assertEquals(181, packet.length);
			assertEquals(sum(packet, 180), packet[180]);
		}
	}

	@Test
	public void framesAreAesOnlyWhenTheTagAsksForIt() {
		byte[] key = new byte[16];
		key[3] = 9;
		byte[] frame = new byte[32];
		frame[1] = 0x4A;
		// With the flag false, the frame comes back byte for byte. With true, it changes, and
		// decrypt with the same key and flag restores it.
		assertArrayEquals(frame, AesCipher.encrypt(frame, key, false));
		byte[] sealed = AesCipher.encrypt(frame, key, true);
		assertNotEquals(Arrays.toString(frame), Arrays.toString(sealed));
		assertArrayEquals(frame, AesCipher.decrypt(sealed, key, true));
	}

	@Test
	public void versionsAndBlocks() {
		assertEquals("EPD-PC-0105", LockInfoParser.parseVersion("4550442D50432D303130350000000000"));
		assertEquals(20000, ProtocolVersion.currentVersion());
		// 1 * 10000 + 2 * 100 + 3 = 10203. An empty string gives 0.
		assertEquals(10203, ProtocolVersion.parse("1.2.3"));
		assertEquals(0, ProtocolVersion.parse(""));
		// false left-pads {1, 2} with zeros to four bytes.
		assertArrayEquals(new byte[]{0, 0, 1, 2}, HexUtil.formatBlock(new byte[]{1, 2}, false, 4));
		// true reverses {1, 2, 3}, and the length keeps two bytes: {3, 2}.
		assertArrayEquals(new byte[]{3, 2}, HexUtil.formatBlock(new byte[]{1, 2, 3}, true, 2));
	}
}
