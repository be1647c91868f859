/*
 * Bridges an app to a BLE device service through static state and a local broadcast bus. init
 * authenticates on a background thread and stores the Application and LocalBroadcastManager;
 * writeToDevice, dispatchIntent, registerReceivers and unregisterReceivers read those fields, so
 * init must run first. Each registered activity gets two receivers: one passes raw device frames
 * to handleResponse, the other maps connection-state codes to BleCallback methods. handleResponse
 * decrypts frames when the connection length calls for it, picks a handler by a two-byte type and
 * updates ConnectionState or the static device fields. sendAuthCommand and sendLongData build
 * command packets and send them through writeToDevice.
 */
package app.ble.manager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import callback.BleCallback;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.bl.blelibrary.BLEService;

import app.printer.ConnectionState;
import app.kit.AuthManager;
import app.kit.CryptoUtils;
import app.kit.DebugLog;
import app.kit.HexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BleManager {
    /**
     * Chunk size for sendLongData; every frame it sends is this many data bytes plus a one-byte
     * checksum.
     */
    private static final int MAX_PAYLOAD_LENGTH = 200;
    /**
     * Hex text for one 0xff byte, appended once per missing byte when the last frame is padded.
     */
    private static final String FILL_HEX = "ff";

    public static Application application;
    public static String packageName = "";
    public static boolean enabled = true;
    /**
     * MACs with a long-data transfer started by sendLongData; a non-zero status in a 1600 response
     * clears the device and removes its MAC.
     */
    public static Set<String> pendingMacs = new HashSet<>();
    /**
     * Message receivers keyed by activity instance; unregisterReceivers looks them up with the
     * same instance.
     */
    public static Map<Activity, BroadcastReceiver> activityReceivers = new HashMap<>();
    public static LocalBroadcastManager broadcaster;

    /**
     * Returns true only if authentication reports success within six seconds; the wait runs while
     * the fields are set and fast mode is chosen.
     */
    public static boolean init(Application app) {
        packageName = app.getPackageName();
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] ok = {false};
        // The shared one-element array carries the result out of the thread, and the latch signals
        // that it has been written.
        new Thread(() -> runAuthentication(ok, app, latch)).start();
        application = app;
        broadcaster = LocalBroadcastManager.getInstance(app);

        // Fast mode is turned on only when the manufacturer or brand matches one name, ignoring
        // case; an exception while reading them leaves it off.
        boolean huaweiOnly = false;
        try {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String brand = Build.BRAND != null ? Build.BRAND : "";
            if ("HUAWEI".equalsIgnoreCase(manufacturer) || "HUAWEI".equalsIgnoreCase(brand)) {
                huaweiOnly = true;
            }
        } catch (Exception ignored) {
        }

        BLEService.setFastMode(huaweiOnly);
        try {
            // await returns after six seconds even if authentication is still running; ok[0] then
            // keeps whatever it holds, which is false unless the thread has already written it.
            latch.await(6, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            Log.e("SDK AUTH", "Authentication wait interrupted.");
            return false;
        }
        if (!ok[0]) {
            Log.e("SDK AUTH", "Authentication failed.");
            return false;
        }
        return true;
    }

    /**
     * Always counts down the latch once authenticate returns, which releases init's wait.
     */
    public static void runAuthentication(boolean[] result, Application app, CountDownLatch latch) {
        result[0] = AuthManager.authenticate(app);
        latch.countDown();
    }

    /**
     * Registers a data receiver and a state receiver on the local bus and stores both under the
     * activity; call unregisterReceivers with the same activity to remove them.
     */
    public static void registerReceivers(Activity activity, BleCallback callback) {
        BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                byte[] value = intent.getByteArrayExtra("com.nokelock.y.ble_data_byte");
                String mac = intent.getStringExtra("com.nokelock.y.ble_device_mac");
                BleManager.dispatchResponse(value, callback, mac);
            }
        };
        broadcaster.registerReceiver(messageReceiver, new IntentFilter("com.nokelock.y.ble_data"));
        activityReceivers.put(activity, messageReceiver);

        BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                int state = intent.getIntExtra("com.nokelock.y.ble_connect_state", 0);
                String mac = intent.getStringExtra("com.nokelock.y.ble_device_mac");
                // Code -2 reports a command timeout. Code 15 carries progress, and any other code
                // is passed to the switch. A missing state extra reads as 0, which no case
                // handles.
                if (state == -2) {
                    callback.wlsCmdTimeOut(mac);
                } else if (state != 15) {
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            callback.wlsBleConnecting(mac, state);
                            break;
                        case 7:
                            callback.wlsBleConnectionSucceeded(mac, state);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            callback.wlsBleConnectionFailed(mac, state);
                            break;
                    }
                } else {
                    int progress = intent.getIntExtra("com.nokelock.y.ble_device_progress", -1);
                    // A progress of -1 means the extra was missing, so no refresh is reported.
                    if (progress != -1) {
                        callback.wlsRefreshListener(mac, progress);
                    }
                }
            }
        };
        broadcaster.registerReceiver(stateReceiver, new IntentFilter("com.nokelock.y.ble_connect_state_change"));
        // stateReceivers is declared at the end of the class, but static fields are initialized
        // before any method runs, so it is ready here.
        stateReceivers.put(activity, stateReceiver);
    }

    public static void dispatchResponse(byte[] payload, BleCallback callback, String mac) {
        handleResponse(payload, callback, mac);
    }

    /**
     * Device details parsed from a successful 1100 response; they keep their values across
     * responses until the next one overwrites them.
     */
    public static String serialNumber;
    public static int deviceTypeCode;
    public static int deviceModelCode;
    public static int lockStateFlag;
    public static int lockModeFlag;
    public static int deviceFlags;

    public static void handleResponse(byte[] payload, BleCallback callback, String mac) {
        // Frames shorter than 16 bytes are ignored before any decoding.
        if (payload.length < 16) {
            return;
        }

        DebugLog.logInfo("BLEService", "===ResponseListener=== " + mac + "=>" + CryptoUtils.bytesToHexString(payload));

        byte[] data = payload;
        String type;
        String normalizedHex;

        // The connection length selects the framing. With 6 or 7, a frame may be AES-encrypted;
        // with 9, the frame is dropped; the type is the first two (decrypted) bytes in hex.
        if (ConnectionState.getInstance().getLength() == 7 || ConnectionState.getInstance().getLength() == 6) {
            // For example, a plain frame starting 0x06 0x02 gives the hex "0602", and its first
            // four characters select the 0602 case.
            normalizedHex = CryptoUtils.bytesToHexString(data);
            type = normalizedHex.substring(0, 2);
            // Encrypted frame: 16 bytes after the 0x7b marker.
            if (type.equalsIgnoreCase("7b")) {
                // Needs the marker byte plus a full 16-byte block; the key comes from
                // ConnectionState.getPayload().
                if (data.length < 17) {
                    return;
                }
                byte[] encrypted = new byte[16];
                System.arraycopy(data, 1, encrypted, 0, 16);
                data = CryptoUtils.decryptAes(encrypted, ConnectionState.getInstance().getPayload());
                // If decryption returns null, normalizedHex still holds the encrypted hex, but the
                // null check below ends handling before the switch.
                if (data != null) {
                    normalizedHex = CryptoUtils.bytesToHexString(data);
                    Log.e("dev", normalizedHex);
                }
            }
            // After decryption, the type is the first two bytes of the decrypted block rather than
            // the marker.
            type = normalizedHex.substring(0, 4);
        } else if (ConnectionState.getInstance().getLength() == 9) {
            normalizedHex = CryptoUtils.bytesToHexString(data);
            type = normalizedHex.substring(0, 2);
            return;
        } else {
            normalizedHex = CryptoUtils.bytesToHexString(data);
            type = normalizedHex.substring(0, 4);
        }

        // Only the encrypted path can reach here with null data.
        if (data == null) {
            return;
        }

        // The case labels contain only digits, so the upper or lower case of the hex text does not
        // matter.
        switch (type) {
            case "0402":
                // The status byte at index 3 is zero on success.
                callback.wlsReceiveAckData(mac, data[3] == 0, data);
                break;
            case "0602": {
                // Bytes 3 to 6 become the connection key, and bytes 8 and 9 form a name as signed
                // decimals; for example, 1 and 5 give "1.5".
                byte[] key = {data[3], data[4], data[5], data[6]};
                byte status = data[7];
                byte workMode = data[10];
                String name = data[8] + "." + data[9];
                byte magneticDetection = data[11];
                byte doorStatus = data[12];
                int electricity = Integer.parseInt(normalizedHex.substring(26, 30), 16);
                ConnectionState.getInstance().setKey(key);
                ConnectionState.getInstance().setName(name);
                break;
            }
            case "0202":
                ConnectionState.getInstance().setState(data[3]);
                break;
            case "1600":
                // A non-zero status for a MAC with a pending long-data transfer sends the
                // disconnect command and ends its pending state before the callback runs.
                if (data[3] != 0 && pendingMacs.contains(mac)) {
                    clearCommand(mac);
                    pendingMacs.remove(mac);
                }
                callback.wlsRefreshScreen(mac, data[3] == 0, data);
                break;
            case "1100": {
                // With exactly 18 bytes, copyOfRange for the flags reads past the end and fills
                // flagBytes with two zero bytes.
                if (data[3] == 0 && data.length >= 18) {
                    byte[] serialBytes = Arrays.copyOfRange(data, 4, 12);
                    byte[] typeBytes = Arrays.copyOfRange(data, 12, 14);
                    byte[] modelBytes = Arrays.copyOfRange(data, 14, 16);
                    byte stateFlag = data[16];
                    byte modeFlag = data[17];
                    byte[] flagBytes = Arrays.copyOfRange(data, 18, 20);

                    serialNumber = HexUtils.toAsciiString(serialBytes);
                    deviceTypeCode = HexUtils.bytesToShort(typeBytes);
                    deviceModelCode = HexUtils.bytesToShort(modelBytes);
                    lockStateFlag = stateFlag;
                    lockModeFlag = modeFlag;
                    deviceFlags = HexUtils.bytesToShort(flagBytes);
                }
                // The callback runs whether or not parsing succeeded, with success meaning status
                // byte 0.
                callback.wlsVerifyToken(mac, data[3] == 0, data);
                try {
                    // Devices whose serial (or name) suffix starts with a digit >= 2 take the fast path.
                    String sn = serialNumber != null ? serialNumber : "";
                    boolean fast = false;
                    if (sn.length() > 2 && sn.contains("-")) {
                        // Only the text between the first and second dash is checked; for example,
                        // "AB-3X" gives "3X", and digit 3 selects the high-priority path, while
                        // "AB-1X" leads to addBusy.
                        String last = sn.split("-").length > 1 ? sn.split("-")[1] : "";
                        if (!last.isEmpty()) {
                            char c = last.charAt(0);
                            if (Character.isDigit(c) && Character.getNumericValue(c) >= 2) {
                                fast = true;
                            }
                        }
                    } else {
                        // When the serial is too short or has no dash, the connection name is
                        // tested the same way.
                        String name = ConnectionState.getInstance().getName();
                        name = name != null ? name : "";
                        if (name.length() > 2 && name.contains("-")) {
                            String last = name.split("-").length > 1 ? name.split("-")[1] : "";
                            if (!last.isEmpty()) {
                                char c = last.charAt(0);
                                if (Character.isDigit(c) && Character.getNumericValue(c) >= 2) {
                                    fast = true;
                                }
                            }
                        }
                    }
                    if (fast) {
                        BLEService.requestHighPriority(mac);
                    } else {
                        BLEService.addBusy(mac);
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            default:
                // All other types go to the generic callback, with the four hex characters as the
                // type.
                callback.wlsReceiveData(mac, type, data);
                break;
        }
    }

    /**
     * Removes both receivers stored for this activity from the bus and from the maps.
     */
    public static void unregisterReceivers(Activity activity) {
        BroadcastReceiver msg = activityReceivers.get(activity);
        broadcaster.unregisterReceiver(msg);
        BroadcastReceiver state = stateReceivers.get(activity);
        broadcaster.unregisterReceiver(state);
        activityReceivers.remove(activity);
        stateReceivers.remove(activity);
    }

    /**
     * Sends through BLEService using the stored Application, so init must have run.
     */
    public static void writeToDevice(String hexCommand, String mac) {
        byte[] bytes = CryptoUtils.hexStringToBytes(hexCommand);
        BLEService.sendWriteCommand(application, bytes, mac);
    }

    public static void dispatchIntent(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    public static void sendDelayed(String mac, long delayMs) {
        // A null serial from AuthManager means authentication did not succeed, so nothing is
        // scheduled.
        if (AuthManager.getSerialNumber() == null) {
            String msg = "Authentication failed.";
            Log.e("SDK AUTH", msg);
            return;
        }

        // The no-argument Handler posts to the calling thread's Looper, so the caller needs a
        // thread that has one.
        new Handler().postDelayed(() -> sendAuthCommand(mac), delayMs);
    }

    // Command: fixed preamble + first 4 bytes of SHA-256(mac ^ 0x4D || 01 01 01 01) + two zero bytes.
    public static void sendAuthCommand(String mac) {
        byte[] preamble = {(byte) 0x81, 0x00, 0x04, 0x01, 0x01, 0x01, 0x01};
        // A six-byte MAC gives a 10-byte hash input (MAC XOR 0x4D, then four 0x01 bytes) and a
        // 13-byte command.
        String trimmed = mac.replace(":", "");
        byte[] macBytes = HexUtils.hexStringToBytes(trimmed);
        byte[] body = new byte[macBytes.length + 4];

        int i = 0;
        while (i < macBytes.length) {
            // XORs the MAC bytes in place; macBytes is a new array created from the string, so the
            // caller's MAC is not changed.
            macBytes[i] = (byte) (macBytes[i] ^ 0x4D);
            i++;
        }
        System.arraycopy(macBytes, 0, body, 0, macBytes.length);
        body[macBytes.length] = 1;
        body[macBytes.length + 1] = 1;
        body[macBytes.length + 2] = 1;
        body[macBytes.length + 3] = 1;

        try {
            byte[] digest = sha256(body);
            byte[] payload = new byte[13];
            System.arraycopy(preamble, 0, payload, 0, 7);
            payload[7] = digest[0];
            payload[8] = digest[1];
            payload[9] = digest[2];
            payload[10] = digest[3];
            payload[11] = 0;
            payload[12] = 0;
            writeToDevice(HexUtils.bytesToHexString(payload), mac);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the half-open range [start, end); if end is less than start, the array size is
     * negative and the allocation throws.
     */
    public static byte[] copyRange(byte[] src, int start, int end) {
        int length = end - start;
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = src[start + i];
        }
        return result;
    }

    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(data);
    }

    // Splits the data into 200-byte frames, each followed by a one-byte sum checksum;
    // a short last frame is padded with 0xff before its checksum.
    public static void sendLongData(String mac, byte[] command) {
        if (AuthManager.getSerialNumber() == null) {
            Log.e("SDK AUTH", "Authentication failed.");
            return;
        }
        if (mac == null || command == null) {
            Log.e("BLEService", "REFRESH_SCREEN 参数错误");
            return;
        }

        List<byte[]> frames = new ArrayList<>();
        frames.clear();
        // Frame count is rounded up; for example, 450 bytes give 2 full frames plus 1 for the
        // remaining 50 bytes.
        int count = command.length / MAX_PAYLOAD_LENGTH;
        if (command.length % MAX_PAYLOAD_LENGTH != 0) {
            count++;
        }

        for (int i = 0; i < count; i++) {
            byte[] chunk;
            // The last chunk runs to the end of the data, so it can be shorter than 200 bytes.
            if (i == count - 1) {
                chunk = copyRange(command, i * MAX_PAYLOAD_LENGTH, command.length);
            } else {
                chunk = copyRange(command, i * MAX_PAYLOAD_LENGTH, (i + 1) * MAX_PAYLOAD_LENGTH);
            }

            byte checksum = 0;
            for (byte b : chunk) {
                checksum = (byte) (checksum + b);
            }

            if (i == count - 1) {
                // A last chunk of exactly 200 bytes gets its checksum now, like the others. A
                // shorter one is stored without a checksum, because the block below pads it and
                // then computes the checksum.
                if (chunk.length == MAX_PAYLOAD_LENGTH) {
                    frames.add(HexUtils.hexStringToBytes(HexUtils.bytesToHexString(chunk) + HexUtils.bytesToHexString(new byte[]{checksum})));
                } else {
                    frames.add(chunk);
                }
            } else {
                frames.add(HexUtils.hexStringToBytes(HexUtils.bytesToHexString(chunk) + HexUtils.bytesToHexString(new byte[]{checksum})));
            }
        }

        // In the 450-byte example, the 50-byte tail gets 150 bytes of 0xff and a checksum over all
        // 200 bytes, so every frame is 201 bytes long.
        if (frames.get(count - 1).length < MAX_PAYLOAD_LENGTH) {
            int toFill = MAX_PAYLOAD_LENGTH - frames.get(count - 1).length;
            StringBuilder fill = new StringBuilder();
            for (int i = 0; i < toFill; i++) {
                fill.append(FILL_HEX);
            }
            byte[] tail = HexUtils.hexStringToBytes(HexUtils.bytesToHexString(frames.get(count - 1)) + fill.toString());
            byte checksum = 0;
            for (byte b : tail) {
                checksum = (byte) (checksum + b);
            }
            frames.set(count - 1, HexUtils.hexStringToBytes(HexUtils.bytesToHexString(tail) + HexUtils.bytesToHexString(new byte[]{checksum})));
        }

        // Passes the number of frames, not the number of bytes.
        BLEService.setTotalBytes(frames.size());
        // Clears any earlier command on the device, then marks the MAC as pending so a failed 1600
        // response can end the transfer.
        clearCommand(mac);
        pendingMacs.add(mac);

        // Each packet: 0x86 0x00, 1-based frame index, frame bytes.
        for (int i = 0; i < frames.size(); i++) {
            // Each 201-byte frame becomes a 205-byte packet; the two index bytes are taken from
            // shortToBytes.
            byte[] packet = new byte[frames.get(i).length + 4];
            packet[0] = (byte) 0x86;
            packet[1] = 0x00;
            packet[2] = HexUtils.shortToBytes(i + 1)[0];
            packet[3] = HexUtils.shortToBytes(i + 1)[1];
            System.arraycopy(frames.get(i), 0, packet, 4, frames.get(i).length);
            writeToDevice(HexUtils.bytesToHexString(packet), mac);
        }
    }

    /**
     * Logs, then sends BLEService's disconnect command for the MAC using the stored Application.
     */
    public static void clearCommand(String mac) {
        DebugLog.logInfo("BLEService", mac + "====清空指令=== " + mac);
        BLEService.sendDisconnectCommand(application, mac);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static Map<Activity, BroadcastReceiver> stateReceivers = new HashMap<>();
}
