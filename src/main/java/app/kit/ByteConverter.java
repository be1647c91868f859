package app.kit;

/**
 * 实现了字节数组到 long 类型的高效转换。
 *
 * 处理符号扩展问题：在 Java 中，byte 类型是有符号的（-128 到 127）。当你将一个 byte 转换为 int 或 long 时，
 * 其符号位会被扩展，这可能导致错误的结果（例如，字节 0xFF 会被转换为 -1 而不是 255）。
 *
 * 此工具类通过 `& 0xFF` 完美地解决了这个问题，它将有符号的 byte 值转换为无符号的 int 值，
 * 从而确保字节的原始位模式不会被破坏。
 */
public class ByteConverter {

	/** 字节的无符号值 0~255 */
	public static int toUnsigned(byte value) {
		return value & 0xFF;
	}

	/** 将字节数组转换 为 long
	 *
	 * @param bytes 字节数组
	 * @return long 值
	 */
	public long bytesToLong(byte[] bytes) {
		long result = 0;
		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			int shift = (length - 1 - i) * 8;
			if (shift == 0) {
				result += (bytes[i] & 0x000000FF);
			}
			else {
				result += ((long) (bytes[i] & 0x000000FF)) << shift;
			}
		}
		return result;
	}
}
