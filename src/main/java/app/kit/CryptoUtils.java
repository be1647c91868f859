/*
 * Static helpers for hex text parsing, hex formatting and AES-CBC decryption without padding;
 * formatting reuses the HexUtils digit table, so output is uppercase.
 */
package app.kit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 提供了加密和解密相关的基础工具方法，如 AES 解密和字节与十六进制字符串之间的转换。
 */
public abstract class CryptoUtils {

	public final static byte[] EMPTY_BYTES = { };
	public final static char[] EMPTY_CHARS = { };

	public static byte[] hexStringToBytes(String string) {
		// Commas and colons are stripped first, so 0a:ff becomes 0AFF after uppercasing and yields
		// {0x0A, 0xFF}; the even-length check runs on the stripped text.
		String hex = string.replaceAll("," , "");
		hex = hex.replace(":" , "");
		int length = hex.length();
		if (length % 2 != 0) {
			throw new IllegalArgumentException("长度不是偶数"+hex);
		}
		char[] strChars = hex.toUpperCase().toCharArray();
		byte[] bytes = new byte[length >>> 1];
		for (int i=0;i<length;i+=2) {
			bytes[i>>1] = (byte)((hexCharToInt(strChars[i]) << 4) | hexCharToInt(strChars[i+1]));
		}
		return bytes;
	}

	public static int hexCharToInt(char c) {
		if (c >= '0' && c <= '9') {
			return (c - '0');
		}
		if (c >= 'A' && c <= 'F') {
			return (c - 'A' + 10);
		}
		// Lowercase letters throw here; hexStringToBytes uppercases before calling.
		throw new IllegalArgumentException();
	}

	public static byte[] decryptAes(byte[] data , byte[] keybyte) {
		DebugLog.logInfo("#####" , "key length="+keybyte.length);
		try {
			SecretKeySpec keySpec = new SecretKeySpec(keybyte, "AES");
			// NoPadding means data must be a whole number of 16-byte blocks; any failure,
			// including a bad key length, is printed and returns null.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(keybyte);//使用CBC模式，需要一个向量iv，可增加加密算法的强度
			cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static char[] bytesToHexChars(byte[] bytes) {
		final int length = bytes.length;
		char[] result = new char[length << 1];
		int index = 0;
		for (int i = 0; i < length; i++) {
			// Masking with 0xF0 before the unsigned shift keeps the sign out, so byte -1 gives
			// index 15.
			result[index++] = HexUtils.HEX_DIGITS[(bytes[i] & 0xF0) >>> 4];
			result[index++] = HexUtils.HEX_DIGITS[bytes[i] & 0x0F];
		}
		return result;
	}

	public static String bytesToHexString(byte[] bytes) {
		return new String(bytesToHexChars(bytes));
	}

}
