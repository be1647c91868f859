package util;

/**
 * Protocol versions as "major.minor.patch" text; parse gives major * 10000 + minor * 100 + patch,
 * and missing or empty parts count as 0.
 */
public final class ProtocolVersion {
	public static final String CURRENT = "2.0.0";

	public static int currentVersion() {
		return parse(CURRENT);
	}

	public static int parse(String text) {
		String[] parts = text.trim().split("\\.");
		int version = 0;
		for (int i = 0; i < 3; i++) {
			String part = i < parts.length ? parts[i].trim() : "";
			version = version * 100 + (part.isEmpty() ? 0 : Integer.parseInt(part));
		}
		return version;
	}

	private ProtocolVersion() {
	}
}
