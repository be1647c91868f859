package util;

import app.kit.HexUtils;

/**
 * The hex and 16-bit conversions of the NFC SDK, as HexUtils does them.
 */
public final class ByteUtil {

	public static String toHex(byte[] bytes) {
		return HexUtils.bytesToHexString(bytes);
	}

	public static byte[] fromHex(String hex) {
		return HexUtils.hexStringToBytes(hex);
	}

	/** The low 16 bits, high byte first. */
	public static byte[] intToBytes(int value) {
		return HexUtils.shortToBytes(value);
	}

	public static int bytesToInt(byte[] bytes) {
		return HexUtils.bytesToShort(bytes);
	}

	public static String byteToHex(byte value) {
		return toHex(new byte[]{value});
	}

	private ByteUtil() {
	}
}
