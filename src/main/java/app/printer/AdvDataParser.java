/*
 * Walks a byte array of length-type-data segments and returns a copy of the data in the first
 * segment whose type byte equals the low byte of type, or null if there is none.
 */
package app.printer;

import android.util.Log;

public abstract class AdvDataParser {
    public static final byte[] findAdvData(short type, byte[] data) {
        int dataLen = data.length;
        int offset = 0;
        while (offset < dataLen) {
            int segmentLen;
            byte segmentType;
            try {
                segmentLen = data[offset] & 0xFF;
                segmentType = data[offset + 1];
            } catch (Exception e) {
                Log.d("ParseLeAdvData", "There is a exception here.");
                return null;
            }
            // A zero length, or a length that would run past the array end, ends the scan with
            // null.
            if (segmentLen <= 0 || segmentLen > dataLen - offset - 1) {
                return null;
            }
            if (segmentType == (byte) type) {
                segmentLen--;
                byte[] advData = new byte[segmentLen];
                for (int index = 0; index < segmentLen; index++) {
                    advData[index] = data[offset + 2 + index];
                }
                return advData;
            }
            // The length counts the type byte, so adding 1 for the length byte steps over the
            // whole segment: at offset 0 with length 2, the next segment starts at 3.
            segmentLen++;
            offset += segmentLen;
            if (offset >= data.length) {
                return null;
            }
        }
        return null;
    }
}
