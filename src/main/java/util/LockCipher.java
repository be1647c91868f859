package util;

/**
 * The answer to the tag's challenge: a 48-bit block mixed from the challenge and the two parts of
 * the key.
 */
public final class LockCipher {
	private static final long MASK_48 = 0xFFFFFFFFFFFFL;

	public static byte[] buildKeyBlock(long challenge, long keyHigh, long keyLow) {
		long block = (challenge ^ keyHigh) & MASK_48;
		for (int round = 0; round < 4; round++) {
			block = (block * 0x5DEECE66DL + keyLow + round) & MASK_48;
			block ^= block >>> 17;
		}
		byte[] bytes = new byte[6];
		for (int i = 5; i >= 0; i--) {
			bytes[i] = (byte) block;
			block >>>= 8;
		}
		return bytes;
	}

	private LockCipher() {
	}
}
