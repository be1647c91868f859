package util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.kit.CryptoUtils;

/**
 * The tag's frames are AES/CBC with the key as IV when the tag asks for encryption, and plain
 * otherwise.
 */
public final class AesCipher {

	public static byte[] encrypt(byte[] data, byte[] key, boolean encrypted) {
		if (!encrypted) return data;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decrypt(byte[] data, byte[] key, boolean encrypted) {
		return encrypted ? CryptoUtils.decryptAes(data, key) : data;
	}

	private AesCipher() {
	}
}
