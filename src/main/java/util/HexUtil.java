package util;

import java.util.Arrays;

import app.kit.HexUtils;

/**
 * Hex text and byte-block helpers of the tag's authentication.
 */
public final class HexUtil {

	public static String toHexString(byte[] bytes) {
		return HexUtils.bytesToHexString(bytes);
	}

	public static byte[] fromHexString(String hex) {
		return HexUtils.hexStringToBytes(hex);
	}

	public static byte[] reverseBytes(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return reversed;
	}

	public static byte[] sliceBytes(byte[] bytes, int start, int length) {
		return Arrays.copyOfRange(bytes, start, start + length);
	}

	/**
	 * Fits a big-endian block to length bytes, keeping its low-order end (zeros fill the front),
	 * and reverses the result when asked.
	 */
	public static byte[] formatBlock(byte[] bytes, boolean reverse, int length) {
		byte[] block = new byte[length];
		int count = Math.min(length, bytes.length);
		System.arraycopy(bytes, bytes.length - count, block, length - count, count);
		return reverse ? reverseBytes(block) : block;
	}

	private HexUtil() {
	}
}
