/*
 * Static conversions between bytes and uppercase hex text, big-endian two-byte values and ASCII
 * strings, plus a decoder that prints a byte's mode and model nibbles to standard output.
 */
package app.kit;

/**
 * 提供了字节与十六进制字符串之间的双向转换方法。
 */
public abstract class HexUtils {

    public static String toAsciiString(byte[] bytes) {
        try {
            return new String(bytes , "US-ASCII");
        } catch (Exception e) {
        }
        // Reached only if the US-ASCII decode throws; decodes with the platform default charset
        // instead.
        return new String(bytes);
    }

    public final static char[] HEX_DIGITS = new char[] { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'A' , 'B' , 'C' , 'D' , 'E' , 'F' };

    /**
     * Expects an even count of hex digits and no separators; unlike CryptoUtils.hexStringToBytes
     * it strips nothing and checks no length.
     */
    public static byte[] hexStringToBytes(String s) {
        int length = s.length();
        char[] chars = s.toUpperCase().toCharArray();
        byte [] buf = new byte[length >>> 1];
        for (int i = 0; i < length; i += 2) {
            buf[i >> 1] = (byte) (hexCharToInt(chars[i]) << 4 | hexCharToInt(chars[i + 1]));
        }
        return buf;
    }

    public static int hexCharToInt(char c) {
        if (c >= '0' && c <= '9') return (c - '0');
        if (c >= 'A' && c <= 'F') return (c - 'A' + 0x0A);
        throw new IllegalArgumentException();
    }

    public static String bytesToHexString(byte[] bytes) {
        char[] buf = new char[bytes.length << 1];
        final int n = bytes.length;
        for (int i = 0, j = 0; i < n; i++) {
            // Example: byte 0xFF gives 255, so digits F and F; {0x0A, 0xFF} becomes 0AFF.
            int unsignedByte = bytes[i] & 0xFF;
            buf[j++] = HEX_DIGITS[unsignedByte >>> 4];
            buf[j++] = HEX_DIGITS[unsignedByte & 0x0F];
        }
        return new String(buf);
    }

    /**
     * 2^16 = 0x10000 = 65536
     * @param i 总共两个字节
     * @return byte[0~1]
     */
    public static byte[] shortToBytes(int i) {
		// Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}, and 65536 gives
		// {0, 0}.
		byte[] targets = new byte[2];
		targets[0] = (byte) (i >>> 8 & 0xFF);   //highByte
		targets[1] = (byte) (i & 0xFF);         //lowByte
		return targets;
    }

    public static int bytesToShort(byte[] bytes) {
        // Reads the first two bytes as an unsigned big-endian value from 0 to 65535, the inverse
        // of shortToBytes.
        return ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
    }

    /** 高 4 位为取模方式，打印说明后返回它 */
    public static int logTransferMode(int data) {
        // For 0x31 the mode is 3 and the model 1; only the mode is returned.
        int mode = data & 0xF0;
        int model = data & 0x0F;
        mode >>= 4;
        String modeMessage = "" , modelMessage = "";
        switch (mode) {
            case 0 : modeMessage = "之前的取模方式";
                break;
            case 1 : modeMessage = "";
                break;
            case 3 : modeMessage = "";
                break;
            default: modeMessage = "未知取模方式";
            break;
        }
        switch (model) {
            case 0 : modelMessage = "";
                break;
            case 1 : modelMessage = "";
                break;
        }
        System.out.println("" + modeMessage);
        System.out.println("" + modelMessage);
        return mode;
    }

}
