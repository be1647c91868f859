// Stand-in for the phone case's e-paper NFC tag (a device that cannot be had here). It answers the
// frame sequence the app's LockWriter sends, without encryption, and keeps what it received.
package nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * One phone-case tag. Per connection it answers: the challenge (the first empty frame), AAAA to
 * the 0xB1 answer and to the check (the empty frame after it), the init frame (encryption off), the session frame (version
 * text at 6-19, screen type at 20, width at 21-22, height at 23-24, session token at 28-31), the
 * version check (a field whose second byte is 17), the command (the version text as its field),
 * each later short frame (a start: next index 1 at 6-7), each packet (the next index) and the
 * closing 0x4A 5 frame (09 03, status 0). Answers put the field length + 1 at 4, the status at 5
 * and the field from 6.
 */
public class PhoneCaseTag {
	private static volatile PhoneCaseTag present;

	public final byte[] id = {0x04, 0x5A, 0x13, 0x22, 0x61, 0x70, (byte) 0x80};
	public final String version = "EPD-PC-0105";
	public final int width = 240;
	public final int height = 416;
	/** Each frame received, in order. */
	public final List<byte[]> received = new ArrayList<>();
	/** Each picture or OTA packet received: its index (2 bytes) and payload, as sent. */
	public final List<byte[]> packets = new ArrayList<>();
	/** A packet is on the radio now. */
	public volatile boolean onAir;
	/** The longest frame the link carries; Android refuses a longer one with an IOException. */
	public volatile int maxFrameLength = 253;

	private final SecureRandom random = new SecureRandom();
	private final byte[] token = new byte[4];
	/** 0: the challenge is next, 1: its answer, 2: the check, 3: the session's frames. */
	private int stage;
	private int shortFrames;

	/** The tag held to the phone; null when none is. */
	public static PhoneCaseTag present() {
		return present;
	}

	public void holdToPhone() {
		present = this;
	}

	/** The intent Android delivers when this tag is discovered. */
	public Intent intent() {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x20);
		nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
		Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 0L);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, id);
	}

	/** The picture's packed bytes: the 180 data bytes of each refresh packet, in order. */
	public synchronized byte[] picture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] packet : packets) {
			if (packet.length == 2 + 181 + 1) out.write(packet, 2, 180);
		}
		return out.toByteArray();
	}

	synchronized void onConnect() {
		stage = 0;
		shortFrames = 0;
	}

	synchronized byte[] answer(byte[] frame) {
		received.add(frame.clone());
		if (stage == 0 && frame.length == 0) {
			stage = 1;
			random.nextBytes(token);
			return token.clone();
		}
		if (stage == 1 && frame.length == 7 && frame[0] == (byte) 0xB1
				|| stage == 2 && frame.length == 0) {
			stage++;
			return new byte[]{(byte) 0xAA, (byte) 0xAA};
		}
		if (frame.length == 32 && frame[4] == 1 && frame[1] == 0) return reply(0, new byte[0]);
		if (frame.length == 32 && frame[1] == 0x4A && frame[2] == 1) return session();
		if (frame.length == 32 && frame[1] == 0x4A && frame[2] == 5) {
			byte[] closing = reply(0, new byte[0]);
			closing[2] = 0x09;
			closing[3] = 0x03;
			return closing;
		}
		if (frame.length == 2 + 181 + 1 || frame.length == 2 + 200 + 2) {
			packets.add(frame.clone());
			int next = (((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF)) + 1;
			return reply(0, new byte[]{(byte) (next >> 8), (byte) next});
		}
		shortFrames++;
		if (shortFrames == 1) return reply(0, new byte[]{0x01, 17});
		if (shortFrames == 2) return reply(0, version.getBytes(StandardCharsets.US_ASCII));
		return reply(0, new byte[]{0x00, 0x01});
	}

	private byte[] session() {
		byte[] frame = new byte[32];
		frame[1] = 0x4A;
		frame[2] = 1;
		frame[4] = 27;
		byte[] text = version.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, frame, 6, Math.min(14, text.length));
		frame[20] = 0x04;
		frame[21] = (byte) (width >> 8);
		frame[22] = (byte) width;
		frame[23] = (byte) (height >> 8);
		frame[24] = (byte) height;
		frame[25] = 0x02;
		frame[26] = 0x01;
		random.nextBytes(token);
		System.arraycopy(token, 0, frame, 28, 4);
		return frame;
	}

	private static byte[] reply(int status, byte[] field) {
		byte[] frame = new byte[Math.max(32, 6 + field.length)];
		frame[1] = 0x4A;
		frame[4] = (byte) (field.length + 1);
		frame[5] = (byte) status;
		System.arraycopy(field, 0, frame, 6, field.length);
		return frame;
	}
}
