/*
 * Runs one command session with a lock over NFC-A. For REFRESH_SCREEN, the constructor splits the
 * screen data into checksummed packets. onData connects and authenticates on a background thread,
 * then calls performWrite. performWrite builds the key from the control's auth code and negotiates
 * whether frames are encrypted. It keeps the four-byte tail of the lock's reply and appends it to
 * later frames, then runs any bulk transfer in which each lock reply names the next block index.
 * handleResponse turns the final reply into a result or an error through the listener callbacks.
 * performWrite must set the static key, the encrypted flag and the saved response before
 * buildPacket and handleResponse read them.
 */
package app.core;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import app.kit.ByteConverter;
import com.ixlatix.locksdk.ControlBuilder;
import com.jalnoria.eptc.R;
import model.ControlResult;
import util.AesCipher;
import util.ByteUtil;
import util.HexUtil;
import util.LockCipher;
import util.LockInfoParser;
import util.ProtocolVersion;
import util.UiLog;

/**
 * Uses the inherited listenerHolder control, mainHandler, context, connect, resolveNfcA,
 * closeConnections and notify callbacks; the control's controlType picks the branch taken in the
 * constructor, buildPacket, handleResponse and performWrite.
 */
public class LockWriter extends NfcReader {

    public byte[] sessionSalt = new byte[]{0, 0, 0, 0};
    public byte[] passwordBytes = new byte[]{};
    public byte[] versionPrefix = new byte[]{};
    public byte[] settingsPrefix = new byte[]{};
    public byte[] timeBytes = new byte[]{};
    public byte[] nameBytes = new byte[]{};
    public byte[] defaultCommand = new byte[]{};
    public byte[] authPrefix = new byte[]{};
    public byte[] unlockBytes = new byte[]{};
    public byte[] configBytes = new byte[]{};
    public byte[] statusBytes = new byte[]{};
    /**
     * Filled only by the constructor for REFRESH_SCREEN; during the refresh transfer, the lock's
     * 1-based block index selects entries from this list.
     */
    public List<byte[]> dataPackets = new ArrayList<>();
    /**
     * Chosen by byte 5 of the first reply in performWrite (0 gives false, 1 gives true, any other
     * value leaves it unchanged), and passed to every AesCipher call so both sides agree on the
     * framing.
     */
    public boolean encrypted = false;
    /**
     * Holds the lock's reply to the first session frame. Its last four bytes are the session tail
     * copied into every later command, and bytes 6 onward are parsed as version and lock info
     * after a refresh and for READ_LOCK_ID.
     */
    public byte[] response;

    /**
     * Records the flag passed to onData; it is not read again in this class.
     */
    public byte pendingType;

    /**
     * Static, so every instance shares it. performWrite sets it before any frame is encrypted, and
     * buildPacket and handleResponse read it afterwards.
     */
    public static byte[] key = {};

    /**
     * Cleared before the refresh branch and set to true only after the refresh transfer finishes.
     * It is read in the final send check.
     */
    public boolean otaInProgress = false;

    public int state = 0;

    // For REFRESH_SCREEN the data is split into 180-byte packets, each followed by a one-byte sum.
    public LockWriter(Context context, byte[] data) {
        // The super call must run first, because the constructor reads listenerHolder, which comes
        // from NfcReader.
        super(context);
        if (listenerHolder.control.controlType == ControlBuilder.REFRESH_SCREEN) {
            dataPackets.clear();
            // This is a ceiling division. For example, 400 bytes gives 400 / 180 = 2 with a
            // remainder of 40, so there are 3 packets. Empty data gives a count of 0, and the
            // later lookup at index -1 then throws.
            int packetCount = data.length / 180;
            if (data.length % 180 != 0) {
                packetCount++;
            }
            for (int index = 0; index < packetCount; index++) {
                int lastIndex = packetCount - 1;
                // The last chunk runs to the end of the data, so with 400 bytes it covers indices
                // 360 to 399, which is 40 bytes. Every earlier chunk is exactly 180 bytes.
                byte[] chunk = copyRange(data, index * 180, index == lastIndex ? data.length : (index + 1) * 180);
                // The sum is plain byte addition, so it wraps modulo 256. It is the low byte of
                // the total of the chunk's bytes.
                byte sum = 0;
                for (byte value : chunk) {
                    sum += value;
                }
                Log.e("sum", ByteUtil.toHex(new byte[]{sum}));
                Log.e("sum", ByteUtil.toHex(ByteUtil.fromHex(ByteUtil.toHex(chunk) + ByteUtil.toHex(new byte[]{sum}))));
                // A short final chunk is stored without a sum, because the block below pads it and
                // then computes its sum. A full 180-byte final chunk gets its sum here, so every
                // packet ends up 181 bytes long.
                if (index == lastIndex && chunk.length < 180) {
                    dataPackets.add(chunk);
                } else {
                    dataPackets.add(ByteUtil.fromHex(ByteUtil.toHex(chunk) + ByteUtil.toHex(new byte[]{sum})));
                }
            }
            int lastIndex = packetCount - 1;
            // Continuing the 400-byte example, the 40-byte last packet is padded with 140 bytes of
            // 0xff to reach 180. A sum over those 180 bytes is then appended, so this packet is
            // also 181 bytes.
            if (dataPackets.get(lastIndex).length < 180) {
                int padCount = 180 - dataPackets.get(lastIndex).length;
                String padHex = "";
                for (int i = 0; i < padCount; i++) {
                    padHex = padHex + "ff";
                }
                byte[] padded = ByteUtil.fromHex(ByteUtil.toHex(dataPackets.get(lastIndex)) + padHex);
                byte sum = 0;
                for (byte value : padded) {
                    sum += value;
                }
                dataPackets.set(lastIndex, ByteUtil.fromHex(ByteUtil.toHex(padded) + ByteUtil.toHex(new byte[]{sum})));
            }
        }
    }

    /**
     * Callers must pass 0 <= startInclusive <= endExclusive <= source.length. A reversed range
     * makes a negative size and throws when the array is created, and an end past the source
     * throws during the copy.
     */
    public static byte[] copyRange(byte[] source, int startInclusive, int endExclusive) {
        int size = endExclusive - startInclusive;
        byte[] output = new byte[size];
        for (int i = 0; i < size; i++) {
            output[i] = source[startInclusive + i];
        }
        return output;
    }

    /**
     * Byte 4 of a reply counts the field plus one byte, and the field itself starts at index 6.
     * For example, frame[4] = 5 yields the 4 bytes at indices 6 to 9. The byte is read as signed,
     * so a value of 0x80 or more gives a negative size, and that case returns null just like a
     * field that would run past the frame. The frame must still have at least five bytes.
     */
    private static byte[] lengthPrefixedField(byte[] frame) {
        int size = frame[4] - 1;
        if (size < 0 || 6 + size > frame.length) {
            return null;
        }
        byte[] field = new byte[size];
        System.arraycopy(frame, 6, field, 0, size);
        return field;
    }

    /**
     * Delegates to the instance method so the worker thread in onData can call it through a static
     * entry point.
     */
    public static boolean tryAuthenticate(LockWriter writer, NfcA nfcA) {
        return writer.authenticate(nfcA);
    }

    /**
     * A failed connect reports 2100 at once. On success, it waits 500 ms on the main handler and
     * then runs the blocking transceive calls on a new thread rather than on the handler's thread.
     * An exception during authentication reports code 1 with the connect-failed text, and a
     * rejected key reports code 1 with the verify-failed text.
     */
    @Override
    public void onData(byte flag) {
        boolean connected = this.connect();
        pendingType = flag;
        if (connected) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int controlType = listenerHolder.control.controlType;
                            boolean authenticated = false;
                            try {
                                authenticated = tryAuthenticate(LockWriter.this, LockWriter.this.resolveNfcA());
                            } catch (Exception e) {
                                LockWriter.this.notifyError(1, context.getString(R.string.connectFailed));
                                return;
                            }
                            if (!authenticated) {
                                LockWriter.this.notifyError(1, context.getString(R.string.verifyFailed));
                                return;
                            }
                            // AUTHORIZATION needs only the key check, so it completes with a null
                            // result. Every other type reports status 4300 and goes on to the full
                            // session in performWrite, still on this worker thread.
                            if (controlType == ControlBuilder.AUTHORIZATION) {
                                LockWriter.this.notifyResult(null);
                            } else {
                                LockWriter.this.notifyStatus(4300, "");
                                UiLog.logToScreen("", "切换通道成功", LockWriter.this.context);
                                LockWriter.this.performWrite();
                            }
                        }
                    }).start();

                }
            }, 500);

        } else {
            this.notifyError(2100, context.getString(R.string.connectFailed));
            return;
        }
    }


    /**
     * An empty string has no characters to reject, so it returns true; Integer.parseInt later
     * throws on it. Character.isDigit accepts any Unicode digit, not only ASCII ones.
     */
    public boolean isNumeric(String str) {
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true once authenticateWithKey accepts the key and the follow-up exchange of an empty
     * frame does not throw. Any exception, including one from the key exchange, becomes false, so
     * callers cannot tell a lost tag from a wrong key.
     */
    public final boolean authenticate(NfcA nfcA) {
        try {
            String testData = "00000000000000000000";
            if (authenticateWithKey(nfcA, testData)) {
                byte[] checkBytes = nfcA.transceive(new byte[]{});
                String checkStr = HexUtil.toHexString(checkBytes);
                if ("AAAA".equals(checkStr)) {
                    Log.e("", "");
                }
            } else {
                Log.e("", "");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "");
            return false;
        }

        return true;
    }

    /**
     * Sends the same payload up to maxAttempts times, sleeping 150 ms after each attempt that
     * returns without a verdict. With the 2000 attempts used by performWrite, that allows about
     * 300 seconds of waiting. A reply of four bytes or fewer reports status 1510 and tries again.
     * The first exception ends the loop, so the method returns false.
     */
    public final boolean sendWithRetry(NfcA nfcA, int maxAttempts, byte[] payload) {

        for (int i = 0; i < maxAttempts; i++) {
            try {

                System.out.println("检查是否可以发送=" + ByteUtil.toHex(payload));
                UiLog.logToScreen("", ByteUtil.toHex(payload), context);
                byte[] response = nfcA.transceive(payload);
                UiLog.logToScreen("", ByteUtil.toHex(response), context);
                if (response.length > 4) {
                    System.out.println("" + ByteUtil.toHex(response));
                    // Only a reply whose bytes 2 and 3 are 0x09 and 0x03 decides the result, and
                    // byte 5 equal to 0 means success. A matching five-byte reply makes index 5
                    // out of range, and the catch turns that into false.
                    if (response.length > 0 && response[2] == (byte) 0x09 && response[3] == 0x03) {
                        return response[5] == 0;
                    }
                } else {
                    notifyStatus(1510, "");
                }
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
                UiLog.logToScreen("", e.getMessage(), context);
                break;
            }
        }
        return false;
    }

    // Answers the tag's challenge with a block computed from the challenge and the given key.
    public final boolean authenticateWithKey(NfcA nfcA, String password) throws IOException {
        // The empty frame returns the tag's session bytes. The reversed copy must hold at least
        // four bytes, or the copy below throws.
        byte[] sessionResponse = nfcA.transceive(new byte[]{});
        byte[] sessionReversed = HexUtil.reverseBytes(sessionResponse);
        SecureRandom random = new SecureRandom();
        byte[] challengeBytes = new byte[6];
        random.nextBytes(challengeBytes);
        // The challenge is six bytes: four from the reversed session bytes, overwriting the first
        // four random bytes, and two random bytes at the end. Because it is six bytes, it parses
        // as a non-negative 48-bit long.
        System.arraycopy(sessionReversed, 0, challengeBytes, 0, 4);
        String challengeHex = HexUtil.toHexString(challengeBytes);
        // Long.parseLong throws NumberFormatException on malformed hex, and that exception reaches
        // authenticate's catch.
        long challenge = Long.parseLong(challengeHex, 16);
        byte[] passwordReversed = HexUtil.reverseBytes(HexUtil.fromHexString(password));
        byte[] part1 = HexUtil.sliceBytes(passwordReversed, 0, 6);
        byte[] part2 = HexUtil.sliceBytes(passwordReversed, 6, 4);

        String keyHighHex = HexUtil.toHexString(part1);
        long keyHigh = Long.parseLong(keyHighHex, 16);
        String keyLowHex = HexUtil.toHexString(part2);
        long keyLow = Long.parseLong(keyLowHex, 16);
        byte[] keyBlock = LockCipher.buildKeyBlock(challenge, keyHigh, keyLow);
        byte[] blockBytes = HexUtil.formatBlock(keyBlock, false, 6);
        // The command is 0xB1 followed by the first six bytes of the formatted key block, seven
        // bytes in total.
        byte[] command = new byte[7];
        System.arraycopy(blockBytes, 0, command, 1, 6);
        command[0] = (byte) 0xB1;
        byte[] finalCheckBytes = nfcA.transceive(command);
        String finalCheckStr = HexUtil.toHexString(finalCheckBytes);
        // Only a reply whose hex form exactly equals the expected string counts as a passed check;
        // any other reply, including an empty one, returns false.
        if ("AAAA".equals(finalCheckStr)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the command frame for the current control type. Each frame is a prefix field, then a
     * body, then payload, which performWrite always passes as the four-byte session tail. Read
     * commands use 23 zero bytes as the body. Set commands use a length byte, the control's hex
     * stringData and zero padding. The two key types use the 16-byte key and 7 zero bytes.
     */
    public final byte[] buildPacket(byte[] payload) {
        switch (listenerHolder.control.controlType) {
            case ControlBuilder.READ_LOCK_ID:
                return ByteUtil.fromHex(ByteUtil.toHex(versionPrefix) + ByteUtil.toHex((new byte[23])) + ByteUtil.toHex(payload));
            case ControlBuilder.SET_LOCK_ID:
                // stringData must be valid hex of at most 23 bytes, or creating the padding array
                // throws. For example, "0102" gives a length byte of 02, the bytes 01 02 and 21
                // zero bytes, so the body is 24 bytes.
                return ByteUtil.fromHex(ByteUtil.toHex(settingsPrefix) + ByteUtil.toHex((new byte[]{(byte) (ByteUtil.fromHex(listenerHolder.control.stringData).length & 0xFF)})) + listenerHolder.control.stringData + ByteUtil.toHex((new byte[23 - ByteUtil.fromHex(listenerHolder.control.stringData).length])) + ByteUtil.toHex(payload));
            case ControlBuilder.READ_LOCK_INFO:
                return ByteUtil.fromHex(ByteUtil.toHex(timeBytes) + ByteUtil.toHex((new byte[23])) + ByteUtil.toHex(payload));
            case ControlBuilder.SET_LOCK_INFO:
                return ByteUtil.fromHex(ByteUtil.toHex(nameBytes) + ByteUtil.toHex((new byte[]{(byte) (ByteUtil.fromHex(listenerHolder.control.stringData).length & 0xFF)})) + listenerHolder.control.stringData + ByteUtil.toHex((new byte[23 - ByteUtil.fromHex(listenerHolder.control.stringData).length])) + ByteUtil.toHex(payload));
            case ControlBuilder.READ_VERSION:
                return ByteUtil.fromHex(ByteUtil.toHex(defaultCommand) + ByteUtil.toHex((new byte[23])) + ByteUtil.toHex(payload));
            case ControlBuilder.SET_NEW_KEY:
            case ControlBuilder.SAVE_KEY:
                // Shared by SET_NEW_KEY and SAVE_KEY. It embeds the current static key, so
                // performWrite must set the key before calling this.
                return ByteUtil.fromHex(ByteUtil.toHex(authPrefix) + ByteUtil.toHex(key) + ByteUtil.toHex(new byte[7]) + ByteUtil.toHex(payload));
            case ControlBuilder.OTA:
                return ByteUtil.fromHex(ByteUtil.toHex((new byte[]{})) + ByteUtil.toHex((new byte[23])) + ByteUtil.toHex(payload));
            case ControlBuilder.REFRESH_SCREEN:
                return ByteUtil.fromHex(ByteUtil.toHex((new byte[]{})) + ByteUtil.toHex((new byte[22])) + ByteUtil.toHex(payload));
            case ControlBuilder.READ_SLEEP_TIME:
                return ByteUtil.fromHex(ByteUtil.toHex(configBytes) + ByteUtil.toHex((new byte[23])) + ByteUtil.toHex(payload));
            case ControlBuilder.WRITE_SLEEP_TIME:
                return ByteUtil.fromHex(ByteUtil.toHex(statusBytes) + ByteUtil.toHex(ByteUtil.intToBytes(120)) + ByteUtil.toHex((new byte[21]))  + ByteUtil.toHex(payload));
            // Unlisted types get the defaultCommand array itself rather than a new frame with the
            // session tail appended.
            default:
                return defaultCommand;
        }

    }


    /**
     * Uses the same layout throughout: byte 5 is the lock's status, 0 means success, and data
     * starts at byte 6. Any branch that does not return falls through to notifyError with code 0
     * and the hex of the reply. The nested switches act as one flat dispatch on controlType.
     */
    public final void handleResponse(byte[] response) {

        byte[] decrypted = AesCipher.decrypt(response, key, encrypted);
        // The OTA and screen-refresh blocks travel unencrypted, so their replies are used as
        // received.
        if (listenerHolder.control.controlType == ControlBuilder.OTA_DATA_COUNT || listenerHolder.control.controlType == ControlBuilder.OTA_DATA_DATA || listenerHolder.control.controlType == ControlBuilder.OTA || listenerHolder.control.controlType == ControlBuilder.REFRESH_SCREEN) {
            decrypted = response;
        }

        int status;
        int controlType = listenerHolder.control.controlType;
        switch (controlType) {
            case ControlBuilder.OPEN:
                Log.e("", ByteUtil.toHex(decrypted));
                // OPEN carries no data, so a zero status completes with a null result.
                if (decrypted[5] == 0) {
                    notifyResult(null);
                    return;
                }
                break;
            default:
                switch (controlType) {
                    case ControlBuilder.SAVE_KEY:
                        status = decrypted[5];
                        if (status == 0) {
                            notifyResult(null);
                            return;
                        }
                        break;
                    case ControlBuilder.READ_VERSION:
                        if (decrypted[5] == 0) {
                            // The version reply is a length-prefixed field. If the declared length
                            // does not fit the reply, this gives null and the method falls through
                            // to the error.
                            byte[] versionBytes = lengthPrefixedField(decrypted);
                            if (versionBytes != null) {
                                Log.e("version", ByteUtil.toHex(versionBytes));
                                notifyResult(LockInfoParser.parseVersion(ByteUtil.toHex(versionBytes)));
                                return;
                            }
                        }
                        break;
                    case ControlBuilder.READ_LOCK_ID:
                        status = decrypted[5];
                        byte[] lockIdBytes = status == 0 ? lengthPrefixedField(decrypted) : null;
                        if (lockIdBytes != null) {
                            // Decrypts the saved session reply in place and overwrites the field.
                            // It is safe here only because performWrite calls this method last,
                            // just before closing the connections.
                            this.response = AesCipher.decrypt(this.response, key, encrypted);
                            byte[] versionBytes = new byte[14];

                            if (this.response != null) {
                                Log.e("info", ByteUtil.toHex(this.response));
                                System.arraycopy(this.response, 6, versionBytes, 0, versionBytes.length);
                            }
                            Log.e("lockId", ByteUtil.toHex(lockIdBytes));
                            Log.e("version bytes", "version bytes" + ByteUtil.toHex(versionBytes));
                            Log.e("version", "version" + LockInfoParser.parseVersion(ByteUtil.toHex(versionBytes)));
                            // Builds a comma-joined string from the lock id hex and fields of the
                            // saved session reply, in this order: parsed version from bytes 6 to
                            // 19, byte 20 in hex, bytes 21 and 22 as an int, bytes 23 and 24 as an
                            // int, then bytes 26, 27, 25 and 28 in hex.
                            String result = ByteUtil.toHex(lockIdBytes) + "," + LockInfoParser.parseVersion(ByteUtil.toHex(versionBytes)) + "," + ByteUtil.toHex((new byte[]{this.response[20]})) + "," + (ByteUtil.bytesToInt((new byte[]{this.response[21], this.response[22]}))) + "," + (ByteUtil.bytesToInt((new byte[]{this.response[23], this.response[24]}))) + "," + ByteUtil.toHex((new byte[]{this.response[26]})) + "," + ByteUtil.toHex((new byte[]{this.response[27]})) + "," + ByteUtil.byteToHex(this.response[25]).replaceAll("", "").replaceAll(" ", "") + "," + ByteUtil.toHex((new byte[]{this.response[28]}));
                            notifyResult(result);
                            return;
                        }
                        break;
                    default:
                        switch (controlType) {
                            default:
                                switch (controlType) {
                                    case ControlBuilder.READ_LOCK_CONFIG:
                                        status = decrypted[5];
                                        if (status == 0) {
                                            // Reads the three config values as unsigned bytes, so
                                            // 0xFF becomes 255 instead of -1. They are passed with
                                            // a fourth value of 0.
                                            int first = ByteConverter.toUnsigned(decrypted[6]);
                                            int second = ByteConverter.toUnsigned(decrypted[7]);
                                            int third = ByteConverter.toUnsigned(decrypted[8]);

                                            notifyResult(new ControlResult(first, second, third, 0));
                                            return;
                                        }
                                        break;
                                    case ControlBuilder.REFRESH_SCREEN:
                                    case ControlBuilder.SET_LOCK_ID:
                                    case ControlBuilder.SET_LOCK_CONFIG:
                                    case ControlBuilder.LOCK_WORK_MODE:
                                    case ControlBuilder.OTA:
                                    case ControlBuilder.CLOSE:
                                    case ControlBuilder.RESET:
                                        Log.e("", ByteUtil.toHex(decrypted));
                                        status = decrypted[5];
                                        if (status == 0) {
                                            notifyResult(null);
                                            return;
                                        }
                                        break;

                                    // Covers every type not matched above, including SET_NEW_KEY.
                                    // On success, byte 6 equal to 1 reports 3100 and any other
                                    // value reports 3110.
                                    default:
                                        status = decrypted[5];
                                        if (status == 0) {
                                            byte modeVal = decrypted[6];
                                            if (modeVal == 1) {
                                                notifyResult(3100);
                                            } else {
                                                notifyResult(3110);
                                            }
                                            return;
                                        }
                                }
                        }
                }
        }

        notifyError(0, ByteUtil.toHex(decrypted));
    }

    /**
     * Runs the whole command session on the calling worker thread. The local phase records the
     * last step reached (2, 3, 4, 5 or 7), and the catch blocks report it as the error code. Each
     * branch that ends normally finishes through handleResponse and then closeConnections.
     */
    public void performWrite() {
        String newKey;
        // authCode must be 16 or 32 characters. newAuthCode may be null, or 16 or 32 characters;
        // any other length skips the session and reports 2105.
        if (listenerHolder.control.authCode.length() == 16 || listenerHolder.control.authCode.length() == 32) {
            if (listenerHolder.control.newAuthCode == null || listenerHolder.control.newAuthCode.length() == 16 || listenerHolder.control.newAuthCode.length() == 32) {
                // A 16-character code is doubled, so "0123456789abcdef" becomes 32 hex characters
                // and a 16-byte key. A 32-character code is used as it is.
                String keyHex = listenerHolder.control.authCode.length() == 16 ? listenerHolder.control.authCode + listenerHolder.control.authCode : listenerHolder.control.authCode;
                key = ByteUtil.fromHex(keyHex);

                NfcA nfcA = this.resolveNfcA();
                nfcA.setTimeout(3000);

                // This 32-byte frame carries 74 and 1 in bytes 1 and 2. It is sent through
                // AesCipher.encrypt only after the first reply has set the encrypted flag.
                byte[] dataPacket = new byte[]{0, (byte) 74, 1, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0};
                int phase = 2;
                try {
                    Thread.sleep(100);
                    UiLog.logToScreen("", ByteUtil.toHex(new byte[32]), context);
                    // This first frame, with byte 4 set to 1, is always sent in the clear. Byte 5
                    // of its reply selects the encrypted mode used by every following call.
                    byte[] initResponse = nfcA.transceive(new byte[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0});
                    UiLog.logToScreen("", ByteUtil.toHex(initResponse), context);
                    if (initResponse[5] == 0) {
                        this.encrypted = false;
                    }
                    if (initResponse[5] == 1) {
                        this.encrypted = true;
                    }
                    notifyStatus(0, this.encrypted ? "" : "AES");
                    Log.e("encryptType", this.encrypted ? "" : "AES");

                    notifyStatus(-1, (ByteUtil.toHex(dataPacket)));
                    UiLog.logToScreen("", ByteUtil.toHex(dataPacket), context);
                    // The reply is kept in the response field because its last four bytes become
                    // the session tail. The reply needs at least four bytes, or the slicing below
                    // throws.
                    response = nfcA.transceive(AesCipher.encrypt(dataPacket, key, encrypted));
                    UiLog.logToScreen("", ByteUtil.toHex(AesCipher.decrypt(response, key, encrypted)), context);
                    Log.e("dbg resultDecrypt", ByteUtil.toHex(AesCipher.decrypt(response, key, encrypted)));
                    notifyStatus(0, (ByteUtil.toHex(AesCipher.decrypt(response, key, encrypted))));
                    byte[] sessionSlice = new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]};

                    byte[] authPacket = this.buildPacket(sessionSlice);
                    int versionVal = ProtocolVersion.currentVersion();
                    int targetVal = ProtocolVersion.parse("");
                    // This check runs only when ProtocolVersion reports the current version at or
                    // above the target. It sends a version query with the session tail, and byte 1
                    // of the returned field must equal 17. A missing or shorter field also reports
                    // 2914 and ends the session.
                    if (versionVal >= targetVal) {
                        byte[] splitSlice = new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]};
                        String splitHex = ByteUtil.toHex(versionPrefix) + ByteUtil.toHex(new byte[23]) + ByteUtil.toHex(splitSlice);
                        byte[] splitBytes = ByteUtil.fromHex(splitHex);
                        byte[] splitResponse = nfcA.transceive(AesCipher.encrypt(splitBytes, key, encrypted));
                        byte[] splitDecrypt = AesCipher.decrypt(splitResponse, key, encrypted);
                        byte[] sliceList = lengthPrefixedField(splitDecrypt);
                        if (sliceList == null || sliceList.length < 2 || sliceList[1] != 17) {
                            this.notifyError(2914, "");
                            return;
                        }
                    }

                    UiLog.logToScreen("", ByteUtil.toHex(authPacket), context);
                    // From here on, a transport failure is reported with code 3.
                    phase = 3;
                    byte[] cmdResponse = nfcA.transceive(AesCipher.encrypt(authPacket, key, encrypted));
                    UiLog.logToScreen("", ByteUtil.toHex(AesCipher.decrypt(cmdResponse, key, encrypted)), context);
                    //----------------设置密码-------------------
                    if (listenerHolder.control.controlType == ControlBuilder.SAVE_KEY || listenerHolder.control.controlType == ControlBuilder.SET_NEW_KEY) {
                        // This path assumes a non-null newAuthCode. A null value throws, and the
                        // outer catch then reports the current phase with the generic send-failure
                        // text. The 16-character form is doubled here in the same way as the auth
                        // code.
                        newKey = listenerHolder.control.newAuthCode.length() == 16 ? listenerHolder.control.newAuthCode + listenerHolder.control.newAuthCode : listenerHolder.control.newAuthCode;
                        String prefixHex = ByteUtil.toHex(new byte[]{});
                        String midHex = ByteUtil.toHex(new byte[7]);
                        byte[] tailSlice = new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]};
                        String lastHex = ByteUtil.toHex(tailSlice);
                        byte[] payload = ByteUtil.fromHex(prefixHex + (newKey) + midHex + lastHex);

                        notifyStatus(-1, (ByteUtil.toHex(payload)));
                        cmdResponse = nfcA.transceive(AesCipher.encrypt(payload, key, encrypted));
                    }

                    nfcA.setTimeout(3000);
                    // The count frame tells the lock the number of firmware blocks. Bytes 6 and 7
                    // of the reply give the 1-based index of the first block the lock wants.
                    if (listenerHolder.control.controlType == ControlBuilder.OTA_DATA_COUNT || listenerHolder.control.controlType == ControlBuilder.OTA_DATA_DATA || listenerHolder.control.controlType == ControlBuilder.OTA) {
                        Log.e("", "");
                        String countHex = ByteUtil.toHex(new byte[]{});
                        String sizeHex = ByteUtil.toHex(ByteUtil.intToBytes(listenerHolder.control.otaDataCount));
                        String padHex = ByteUtil.toHex(new byte[21]);
                        byte[] countTail = new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]};
                        String countTailHex = ByteUtil.toHex(countTail);
                        byte[] countCommand = ByteUtil.fromHex(countHex + sizeHex + padHex + countTailHex);
                        Log.e("-1", ByteUtil.toHex(countCommand));
                        notifyStatus(-1, (ByteUtil.toHex(countCommand)));
                        UiLog.logToScreen("", ByteUtil.toHex(countCommand), context);
                        byte[] countResponse = nfcA.transceive(AesCipher.encrypt(countCommand, key, encrypted));
                        UiLog.logToScreen("", ByteUtil.toHex(AesCipher.decrypt(countResponse, key, encrypted)), context);
                        Log.e("dbg resultDecrypt", ByteUtil.toHex(AesCipher.decrypt(countResponse, key, encrypted)));

                        cmdResponse = AesCipher.decrypt(countResponse, key, encrypted);
                        byte[] sizeBuffer = new byte[]{cmdResponse[6], cmdResponse[7]};
                        int dataSize = ByteUtil.bytesToInt(sizeBuffer);
                        // Each reply names the next index. The loop ends once the lock asks for an
                        // index past otaDataCount, and it repeats the same block as long as the
                        // lock keeps returning that index.
                        while (dataSize <= listenerHolder.control.otaDataCount) {
                            Log.e("", ByteUtil.toHex(countCommand));
                            String dataHex = ByteUtil.toHex(new byte[]{});
                            String indexHex = ByteUtil.toHex(ByteUtil.intToBytes(dataSize));
                            // The index is 1-based, so block n comes from otaData entry n - 1.
                            // Each block is padded with zeros to 200 bytes, so a block longer than
                            // 200 bytes makes the padding size negative and throws.
                            String payloadHex = ByteUtil.toHex(listenerHolder.control.otaData.get(dataSize - 1));
                            String tailPadHex = ByteUtil.toHex(new byte[200 - listenerHolder.control.otaData.get(dataSize - 1).length]);
                            String checkHex = ByteUtil.toHex(new byte[]{0, 0});
                            countCommand = ByteUtil.fromHex(dataHex + indexHex + payloadHex + tailPadHex + checkHex);
                            // The value is capped at 100. For example, with 50 blocks and index
                            // 10, progress is (11 / 50) * 100 = 22.
                            double progress = ((dataSize + 1d) / listenerHolder.control.otaDataCount) * 100;
                            if (progress > 100d) {
                                progress = 100d;
                            }
                            notifyStatus(ControlBuilder.OTA_PROGRESS, progress + "");
                            Log.e("otaData current", dataSize + "");
                            UiLog.logToScreen("", ByteUtil.toHex(countCommand), context);
                            cmdResponse = nfcA.transceive(countCommand);
                            UiLog.logToScreen("", ByteUtil.toHex(cmdResponse), context);
                            dataSize = ByteUtil.bytesToInt(new byte[]{cmdResponse[6], cmdResponse[7]});
                            Log.e("otaData Result", ByteUtil.toHex(cmdResponse));
                        }
                        notifyStatus(0, listenerHolder.control.otaDataCount + "");
                    }

                    otaInProgress = false;
                    // Sends a start frame with the packet count, 21 zero bytes and the session
                    // tail. Bytes 6 and 7 of the reply give the first 1-based packet index. Like
                    // the OTA blocks, the packets are then sent unencrypted.
                    if (listenerHolder.control.controlType == ControlBuilder.REFRESH_SCREEN) {
                        byte[] packetCountBytes = ByteUtil.intToBytes(dataPackets.size());
                        String countHex = ByteUtil.toHex(new byte[]{});
                        String sizeHex = ByteUtil.toHex(new byte[]{packetCountBytes[0], packetCountBytes[1]});
                        String padHex = ByteUtil.toHex(new byte[21]);
                        byte[] tailSlice = new byte[]{response[response.length - 4], response[response.length - 3], response[response.length - 2], response[response.length - 1]};
                        String tailHex = ByteUtil.toHex(tailSlice);
                        byte[] startCommand = ByteUtil.fromHex(countHex + sizeHex + padHex + tailHex);
                        Log.e("-1", ByteUtil.toHex(startCommand));
                        notifyStatus(-1, (ByteUtil.toHex(startCommand)));
                        UiLog.logToScreen("", ByteUtil.toHex(startCommand), context);
                        phase = 4;
                        byte[] startResponse = nfcA.transceive(AesCipher.encrypt(startCommand, key, encrypted));
                        UiLog.logToScreen("", ByteUtil.toHex(AesCipher.decrypt(startResponse, key, encrypted)), context);
                        cmdResponse = AesCipher.decrypt(startResponse, key, encrypted);
                        byte[] sizeSlice = new byte[]{cmdResponse[6], cmdResponse[7]};
                        int currentPackage = ByteUtil.bytesToInt(sizeSlice);
                        Log.e("currentPackage", currentPackage + "");

                        // The lock's reply after each packet gives the next index. The transfer
                        // ends when that index passes the packet count. If the tag is no longer
                        // connected, the method returns without any callback.
                        while (currentPackage <= dataPackets.size()) {
                            if (!resolveNfcA().isConnected()) {
                                Log.e("connect status", "disconnect");
                                return;
                            } else {
                                try {
                                    String dataHex = ByteUtil.toHex(new byte[]{});
                                    String indexHex = ByteUtil.toHex(ByteUtil.intToBytes(currentPackage));
                                    String payloadHex = ByteUtil.toHex(dataPackets.get(currentPackage - 1));
                                    String checkHex = ByteUtil.toHex(new byte[1]);
                                    // Each block is the index bytes, then the 181-byte packet from
                                    // the constructor, then one zero byte.
                                    byte[] block = ByteUtil.fromHex(dataHex + indexHex + payloadHex + checkHex);


                                    notifyStatus(-1, (ByteUtil.toHex(dataPackets.get(currentPackage - 1))));


                                    UiLog.logToScreen("", ByteUtil.toHex(block), context);
                                    phase = 5;
                                    cmdResponse = nfcA.transceive(block);
                                    UiLog.logToScreen("", ByteUtil.toHex(cmdResponse), context);
                                    byte[] indexBytes = new byte[]{cmdResponse[6], cmdResponse[7]};
                                    // For example, with 3 packets and a reply index of 2, progress
                                    // is (3 / 3) * 100 = 100, which is then capped and reported as
                                    // status 4301.
                                    currentPackage = ByteUtil.bytesToInt(indexBytes);
                                    double progress = ((currentPackage + 1d) / dataPackets.size()) * 100;
                                    if (progress > 100d) {
                                        progress = 100d;
                                    }
                                    notifyStatus(4301, progress + "");
                                    Log.e("currentPackage", currentPackage + "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (e instanceof IllegalStateException) {
                                        this.notifyError(4302, "cancel refresh");
                                        return;
                                    } else if (e instanceof TagLostException) {
                                        this.notifyError(phase, (""));
                                        return;
                                    } else if (e instanceof IOException) {
                                        if (e.getMessage().contains("Transceive failed")) {
                                            this.notifyError(phase, (""));
                                            return;
                                        }
                                        this.notifyError(phase, ("发送指令失败"));
                                        return;
                                    } else {
                                        this.notifyError(phase, ("发送指令失败"));
                                        return;
                                    }
                                }
                            }
                        }
                        // Re-decrypts the saved session reply, which must hold at least 20 bytes,
                        // and parses the lock version from bytes 6 to 19.
                        byte[] decrypted = AesCipher.decrypt(response, key, encrypted);

                        byte[] unlockSlice = new byte[14];
                        if (decrypted != null) {
                            System.arraycopy(decrypted, 6, unlockSlice, 0, unlockSlice.length);
                            try {
                                String lockVersion = LockInfoParser.parseVersion(ByteUtil.toHex(unlockSlice));
                                lockVersion = lockVersion.replaceAll("", "").replaceAll(" ", "");
                                String versionValue = lockVersion.split("-")[lockVersion.split("-").length - 1];
                                // If the last dash-separated part of the version is not numeric,
                                // the version is parsed again from only 12 bytes.
                                if (!isNumeric(versionValue)) {
                                    unlockSlice = new byte[12];
                                    System.arraycopy(decrypted, 6, unlockSlice, 0, unlockSlice.length);
                                    lockVersion = LockInfoParser.parseVersion(ByteUtil.toHex(unlockSlice));
                                    lockVersion = lockVersion.replaceAll("", "").replaceAll(" ", "");
                                    versionValue = lockVersion.split("-")[lockVersion.split("-").length - 1];
                                }
                                int lockVersionNumber = Integer.parseInt(versionValue);
                                Log.e("versionNum", lockVersionNumber + "");
                                // The end block is sent only when the version number is above 500,
                                // or when byte 4 of the saved reply is 1 or 2. Any parse or
                                // transfer failure here is caught and printed, and the session
                                // continues.
                                if (lockVersionNumber > 500 || decrypted[4] == 1 || decrypted[4] == 2) {
                                    String dataHex = ByteUtil.toHex(new byte[]{});
                                    // The end block uses index count + 1, so after 3 packets it is
                                    // block 4. It carries 180 zero bytes followed by 2 zero bytes.
                                    String indexHex = ByteUtil.toHex(ByteUtil.intToBytes(dataPackets.size() + 1));
                                    String payloadHex = ByteUtil.toHex(new byte[180]);
                                    String checkHex = ByteUtil.toHex(new byte[2]);
                                    byte[] endBlock = ByteUtil.fromHex(dataHex + indexHex + payloadHex + checkHex);

                                    cmdResponse = nfcA.transceive(endBlock);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        notifyStatus(0, dataPackets.size() + "");
                        // Set only after a refresh that completes its loop. A disconnect returns
                        // earlier and leaves the flag false.
                        otaInProgress = true;
                    }

                    // The raw reply is reported for the unencrypted bulk types; the other types
                    // report the decrypted reply.
                    notifyStatus(0, listenerHolder.control.controlType == ControlBuilder.OTA_DATA_COUNT || listenerHolder.control.controlType == ControlBuilder.OTA_DATA_DATA
                            || listenerHolder.control.controlType == ControlBuilder.OTA || listenerHolder.control.controlType == ControlBuilder.REFRESH_SCREEN ? ByteUtil.toHex(cmdResponse) : ByteUtil.toHex(AesCipher.decrypt(cmdResponse, key, encrypted)));

                    Thread.sleep(100);
                    if (listenerHolder.control.controlType == ControlBuilder.REFRESH_SCREEN) {
                        byte[] setAES = new byte[]{0, 74, 5, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0,
                                this.response[this.response.length - 4], this.response[this.response.length - 3], this.response[this.response.length - 2], this.response[this.response.length - 1]};
                        phase = 7;
                        // Sends the closing refresh frame (74 and 5, plus the session tail) for up
                        // to 2000 attempts. Inside this branch the type is always REFRESH_SCREEN,
                        // so a failed send reports error 7 only while otaInProgress is false.
                        if (!sendWithRetry(nfcA, 2000, setAES)
                                && (listenerHolder.control.controlType != ControlBuilder.REFRESH_SCREEN || !otaInProgress)) {
                            this.notifyError(7, (""));
                        }
                    }

                    // Turns the last reply into the result. For bulk transfers, this is the reply
                    // to the last block or frame sent.
                    handleResponse(cmdResponse);
                    closeConnections();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Maps failures outside the refresh loop to the phase reached. A lost tag, or
                    // an IOException whose message mentions a failed transceive, gets empty text.
                    // Any other failure, including a NullPointerException or an index out of
                    // range, gets the send-failure text.
                    if (e instanceof TagLostException) {
                        this.notifyError(phase, (""));
                        return;
                    } else if (e instanceof IOException) {
                        if (e.getMessage().contains("Transceive failed")) {
                            this.notifyError(phase, (""));
                            return;
                        }
                        this.notifyError(phase, ("发送指令失败"));
                        return;
                    } else {
                        this.notifyError(phase, ("发送指令失败"));
                        return;
                    }
                }
            }
        }
        // Reached only when the auth code length checks fail, so no frame is ever sent.
        this.notifyError(2105, context.getString(R.string.verifyFailed));
    }


}
