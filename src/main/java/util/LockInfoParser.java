package util;

import app.kit.HexUtils;

public final class LockInfoParser {

	/**
	 * The version text the tag stores as ASCII bytes, without the zero bytes that pad its field.
	 */
	public static String parseVersion(String hex) {
		return HexUtils.toAsciiString(HexUtils.hexStringToBytes(hex)).replace("\u0000", "").trim();
	}

	private LockInfoParser() {
	}
}
