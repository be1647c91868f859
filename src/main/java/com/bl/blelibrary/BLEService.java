/*
 * Runs a started Android service that keeps GATT connections to several BLE devices keyed by MAC
 * address, feeds each one a queue of byte commands, and reports setup steps, notification data and
 * upload progress as intents handed to BleManager.dispatchIntent. Each connectGatt call gets its
 * own callback, which chains connect, MTU request, service discovery, characteristic lookup and
 * notification enable, filling the shared per-address maps as it goes. Commands reach enqueue
 * through a package-scoped broadcast. One send loop, guarded by the sending flag, picks devices
 * round-robin, writes the head of a queue and waits for onCharacteristicWrite before posting the
 * next round after computeDelay. A disconnect removes that address from every map, and the service
 * stops itself once no queue remains.
 */
package com.bl.blelibrary;

import app.ble.manager.BleManager;
import app.kit.ByteConverter;
import app.kit.DebugLog;
import app.printer.ConnectionState;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The annotation silences the lint permission check for the Bluetooth calls below, so callers must
 * hold the Bluetooth permissions before starting the service.
 */
@SuppressLint("MissingPermission")
public class BLEService extends Service {
    /**
     * Last state passed to broadcastState, shared across instances; it stays -1 until the first
     * broadcast, and -2 never overwrites it.
     */
    public static int connectionState = -1;
    /**
     * Static map from MAC address to the live BluetoothGatt. An entry exists only from
     * STATE_CONNECTED until the disconnect callback, and both the send loop and the command
     * receiver treat its presence as "device usable".
     */
    public static final ConcurrentHashMap gattMap = new ConcurrentHashMap<>();
    public static boolean serviceFlag = false;

    public static ConcurrentHashMap getGattMap() {
        return gattMap;
    }

    /**
     * Device from the last start intent's CONNECT_DEVICE extra; only its address is used.
     */
    public BluetoothDevice connectDevice;

    /**
     * When ConnectionState reports length 9, the custom service and characteristic UUIDs are used;
     * otherwise the fee7 service with its two characteristics is used.
     */
    public UUID customServiceUuid = UUID.fromString("50c1fff0-43e6-47b7-9cb0-5fc21d4ae340");
    public UUID customWriteCharUuid = UUID.fromString("50c1fff1-43e6-47b7-9cb0-5fc21d4ae340");
    public UUID customNotifyCharUuid = UUID.fromString("50c1fff2-43e6-47b7-9cb0-5fc21d4ae340");
    public UUID fee7ServiceUuid = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public UUID readCharUuid = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    public UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public UUID writeCharUuid = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that enableNotification writes to switch notifications on or off.
     */
    public UUID clientConfigDescUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Per-address maps filled in onServicesDiscovered and cleared on disconnect; a device is only
     * picked for sending once it has a write characteristic entry.
     */
    public ConcurrentHashMap serviceMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap readCharMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap writeCharMap = new ConcurrentHashMap<>();
    /**
     * Main-looper handler; GATT callbacks post their follow-up scheduling here, so scheduleNext
     * runs on the main thread, the same thread on which the command receiver calls enqueue.
     */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Total upload size set by setTotalBytes; writeNext divides a command's offset by it to get
     * the progress percentage.
     */
    public static int totalBytes = 0;
    public BroadcastReceiver commandReceiver;
    /**
     * Turns the two offset bytes of an 0x86 0x00 command into a number for progress reporting.
     */
    public final ByteConverter byteReader = new ByteConverter();
    /**
     * Per-address FIFO of pending commands, created empty on connect. The head is removed only
     * after a successful write callback, so a failed write resends the same bytes.
     */
    public ConcurrentHashMap commandQueues = new ConcurrentHashMap<>();
    /**
     * Counts writeCharacteristic refusals within one scheduling round. scheduleNext resets it to
     * 0, and once it exceeds 10, writeNext stops retrying the same device and posts a fresh round.
     */
    public static long failCount = 0;
    /**
     * When set, computeDelay returns a fixed 75 ms regardless of busy devices.
     */
    public static volatile boolean fastMode = false;
    /**
     * True while a send loop is running. enqueue starts a loop only when it flips this from false,
     * and scheduleNext clears it when no device has work.
     */
    public final java.util.concurrent.atomic.AtomicBoolean sending =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Addresses marked through addBusy; computeDelay adds a gap between writes only when one of
     * them has queued commands.
     */
    public static final java.util.Set busyAddresses =
            java.util.Collections.newSetFromMap(
                    new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Address whose write is in flight. It is set just before writeCharacteristic and cleared in
     * onCharacteristicWrite, on a refused write, or when that device disconnects.
     */
    public volatile String currentAddress = null;
    /**
     * Position in the address snapshot where pickNextAddress resumes, so that devices take turns.
     */
    public volatile int roundRobinIndex = 0;

    /**
     * Returns the next address, in round-robin order, that has queued commands, a GATT and a write
     * characteristic, or null after checking each address once. Example: with snapshot [A, B, C]
     * and index 1, B is checked and the index becomes 2. If B is empty, C is checked and the index
     * becomes 3, which wraps to 0 on the next read.
     */
    public final String pickNextAddress() {
        if (commandQueues.isEmpty()) return null;

        // 把队列设备的地址快照下来，轮询顺序稳定
        String[] addrs = (String[]) commandQueues.keySet()
                .toArray(new String[0]);

        for (int i = 0; i < addrs.length; i++) {
            // The index can run past the snapshot when devices were removed since the last call,
            // so it wraps here before each read.
            if (roundRobinIndex >= addrs.length) roundRobinIndex = 0;
            String addr = addrs[roundRobinIndex];
            ConcurrentLinkedQueue queue =
                    (ConcurrentLinkedQueue) commandQueues.get(addr);
            // Advanced before the check, so the next call starts just after the address returned
            // now.
            roundRobinIndex++;
            if (queue != null && !queue.isEmpty()
                    && gattMap.containsKey(addr)
                    && writeCharMap.containsKey(addr)) {
                return addr;
            }
        }
        return null;  // 所有设备队列都空了或断连了
    }
    /**
     * Gap in milliseconds between a write callback and the next round. It is 0 unless fastMode is
     * on or a busy address has queued commands. In the busy case it is ceil((38 - 8n) / n) for n
     * non-empty queues, floored at 0. Example: n = 2 gives ceil(22 / 2) = 11, n = 3 gives ceil(14
     * / 3) = 5, and n = 5 gives a negative value and so 0.
     */
    public final int computeDelay() {
        if (fastMode) return 75;
        if (busyAddresses.isEmpty()) return 0;
        boolean noBusyActive = true;
        int activeCount = 0;
        // Counts the non-empty queues and notes whether any of them belongs to a busy address.
        for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) commandQueues.entrySet()) {
            if (!((ConcurrentLinkedQueue) entry.getValue()).isEmpty()) {
                activeCount++;
                if (busyAddresses.contains(entry.getKey())) {
                    noBusyActive = false;
                }
            }
        }
        if (noBusyActive) return 0;
        if (activeCount == 0) return 0;
        double idealInterval = 38.0 - activeCount * 8;
        int delay = (int) Math.ceil(idealInterval / activeCount);
        return Math.max(delay, 0);
    }
    /**
     * Handler on the creating thread's looper; onCharacteristicChanged and onDestroy remove its
     * what = 0 messages.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:

                    break;
            }
        }
    };

    public BLEService() {
    }

    /**
     * Binding is not supported; the service is driven only through start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Receiver for the broadcasts built by sendWriteCommand and sendDisconnectCommand. Type 1
        // empties that device's queue without touching its connection. Any other type, including a
        // missing extra that defaults to 0, enqueues the bytes, but only for an address that
        // already has a GATT, since the queue is created on connect.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;

                int cmdType = intent.getIntExtra("com.nokelock.y.ble_cmd_type", 0);
                String address = intent.getStringExtra("com.nokelock.y.ble_cmd_mac");

                if (cmdType == 1) {
                    DebugLog.logInfo("BLEService", "=======清空队列=======");
                    ConcurrentLinkedQueue queue =
                            (ConcurrentLinkedQueue) commandQueues.get(address);
                    if (queue != null) queue.clear();
                } else {
                    byte[] cmd = intent.getByteArrayExtra("com.nokelock.y.ble_cmd_value");
                    if (cmd != null && BLEService.getGatts().get(address) != null) {
                        enqueueStatic(BLEService.this, cmd, address);
                    }
                }
            }
        };

        // From API 33 a runtime receiver must declare whether it is exported; here it is kept
        // private, and the senders target the app's own package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    commandReceiver,
                    new IntentFilter("com.nokelock.y.ble_cmd"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(
                    commandReceiver,
                    new IntentFilter("com.nokelock.y.ble_cmd"));
        }
    }

    /**
     * Tears down in order: it stops receiving commands, stops the loop, closes every GATT and
     * broadcasts state 11 for each, then clears every map and the busy set. gattMap and
     * busyAddresses are static and would otherwise outlive this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logInfo("BLEService", "BluetoothService onDestroy");

        // 1. 注销广播接收器（防止泄漏）
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }

        // 2. 终止发送循环
        sending.set(false);

        // 3. 断开所有 BLE 连接并释放 GATT
        for (Object key : gattMap.keySet()) {
            String address = (String) key;
            BluetoothGatt gatt = (BluetoothGatt) gattMap.get(address);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            // 通知状态监听者：设备已彻底断开
            broadcastState(11, address);
        }

        // 4. 清空所有数据结构
        gattMap.clear();
        if (commandQueues != null) {
            commandQueues.clear();
        }
        serviceMap.clear();
        readCharMap.clear();
        writeCharMap.clear();
        clearBusy();  // 静态，清运行重置

        // 5. 清除定时任务
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
        }

        // 6. 重置实例状态
        roundRobinIndex = 0;

        // 7. refresh
        refreshGattCache();
    }

    /**
     * ACTION_DISCONNECT_DEVICE disconnects one address. Any other start intent connects its
     * CONNECT_DEVICE extra unless that address already has a GATT. With START_STICKY the system
     * may restart the service with a null intent, which is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;
        DebugLog.logInfo("BLEService", "onStartCommand");

        // 断开指定设备
        if ("ACTION_DISCONNECT_DEVICE".equals(intent.getAction())) {
            String disconnectAddress = intent.getStringExtra("DEVICE_ADDRESS");
            if (disconnectAddress != null) {
                disconnect(disconnectAddress);
            }
            return START_STICKY;
        }

        connectDevice = intent.getParcelableExtra("CONNECT_DEVICE");
        if (connectDevice != null && gattMap.get(connectDevice.getAddress()) == null) {
            DebugLog.logInfo("BLEService", "mBluetoothGatt == null");
            connect(connectDevice.getAddress());
        }
        return START_STICKY;
    }

    /**
     * Opens a new GATT connection with its own callback and reports state 1. The GATT is not
     * stored until the connected callback arrives, so disconnect has no effect on an address that
     * is still connecting.
     */
    public void connect(String address) {

        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, false, createGattCallback());

        broadcastState(1, address);
    }

    /**
     * Only asks the link to drop; map cleanup and close() happen in the STATE_DISCONNECTED
     * callback.
     */
    public final void disconnect(String address) {
        BluetoothGatt gatt = (BluetoothGatt) gattMap.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Sends a connection-state intent through BleManager. In this service, 1 follows connectGatt,
     * 2 and 3 follow a connect, 4 to 7 mark setup steps, 8 to 10 mark a missing service or
     * characteristic, and 11 marks a disconnect.
     */
    public final void broadcastState(int newState, String device_mac) {
        DebugLog.logInfo("--------------------", device_mac + "当前状态" + newState);

        if (newState != -2) {
            connectionState = newState;
        }
        Intent intent = new Intent("com.nokelock.y.ble_connect_state_change");
        intent.putExtra("com.nokelock.y.ble_connect_state", newState);
        intent.putExtra("com.nokelock.y.ble_device_mac", device_mac);
        BleManager.dispatchIntent(intent);
    }

    /**
     * Forwards notification bytes together with the sender's address.
     */
    public final void broadcastData(byte[] data, String device_mac) {
        Intent intent = new Intent("com.nokelock.y.ble_data");
        intent.putExtra("com.nokelock.y.ble_data_byte", data);
        intent.putExtra("com.nokelock.y.ble_device_mac", device_mac);
        BleManager.dispatchIntent(intent);
    }

    /**
     * Progress uses the connection-state action with state 15 plus a progress extra, so listeners
     * must check the state before reading progress. It does not update connectionState.
     */
    public final void broadcastProgress(String device_mac, int progress) {
        Intent intent = new Intent("com.nokelock.y.ble_connect_state_change");
        intent.putExtra("com.nokelock.y.ble_connect_state", 15);
        intent.putExtra("com.nokelock.y.ble_device_mac", device_mac);
        intent.putExtra("com.nokelock.y.ble_device_progress", progress);
        BleManager.dispatchIntent(intent);
    }

    /**
     * Builds a fresh callback for each connectGatt call, so its mtuRetryCount belongs to one
     * connection attempt.
     */
    public final BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {

            // 连接状态发生改变时回调
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                // Status 133 closes this GATT and calls connect again for the same address.
                if (status == 133) {
                    gatt.disconnect();
                    gatt.close();
                    connect(gatt.getDevice().getAddress());
                }
                String deviceAddress = gatt.getDevice().getAddress();

                if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接成功
                    DebugLog.logInfo("BLEService", "GATT通信链接成功");
                    // Registers the GATT, and a new empty queue replaces any previous one for this
                    // address.
                    getGatts().put(deviceAddress, gatt);
                    commandQueues.put(deviceAddress, new ConcurrentLinkedQueue<byte[]>());
                    notifyStateStatic(BLEService.this, 2, deviceAddress);
                    mtuRetryCount = 0;
                    // Service discovery is started from onMtuChanged rather than here, so the MTU
                    // exchange comes first.
                    gatt.requestMtu(512);

                    notifyStateStatic(BLEService.this, 3, deviceAddress);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 连接失败或者连接断开
                    // 链接断开时回收重置此设备的gatt相关的所有信息
                    DebugLog.logInfo("BLEService", "连接失败或者连接断开");
                    notifyStateStatic(BLEService.this, 11, deviceAddress);

                    // Checked before cleanup because the send loop waits for this device's write
                    // callback; if this device was writing, the next round is posted below
                    // instead.
                    boolean isCurrentWriting = deviceAddress.equals(getCurrentAddress(BLEService.this));
                    if (isCurrentWriting) {
                        DebugLog.logInfo("BLEService", deviceAddress + " 是正在写入的设备，但已断开。手动触发下一轮调度。");
                        setCurrentAddress(BLEService.this, null);
                    }
                    // Removed from the map before close, so the send loop and the receiver no
                    // longer find a closed GATT.
                    BluetoothGatt disGatt = (BluetoothGatt) getGatts().remove(deviceAddress);
                    if (disGatt != null) {
                        disGatt.close();

                    }

                    getGatts().remove(deviceAddress);
                    serviceMap.remove(deviceAddress);
                    readCharMap.remove(deviceAddress);
                    writeCharMap.remove(deviceAddress);
                    // Dropping the queue also drops its unsent commands.
                    commandQueues.remove(deviceAddress);
                    removeBusy(deviceAddress);

                    // 断开的正是正在写入的设备时，触发下一轮调度
                    if (isCurrentWriting) {
                        DebugLog.logInfo("BLEService", "触发下一轮调度");
                        mainHandler.post(() -> scheduleNextStatic(BLEService.this));
                    }

                    // The service ends once no connected device has a queue.
                    if (commandQueues.isEmpty()) stopSelf();
                }
            }

            // Counts extra MTU requests in this connection; at most 3 follow the first one.
            public int mtuRetryCount = 0;
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                String deviceAddress = gatt.getDevice().getAddress();
                BluetoothGatt mBluetoothGatt = (BluetoothGatt) getGatts().get(deviceAddress);

                if (status == BluetoothGatt.GATT_SUCCESS && mBluetoothGatt != null) {
                    Log.e("MTU change success = ", mtu + ",");
                    // A result under 512 is requested again up to three times. Example: replies of
                    // 247 four times in a row trigger requests two to four, and the fourth reply
                    // resets the count and starts discovery at MTU 247.
                    if (mtu < 512 && mtuRetryCount < 3) {
                        mtuRetryCount++;
                        mBluetoothGatt.requestMtu(512);
                    } else {
                        mtuRetryCount = 0;
                        mBluetoothGatt.discoverServices();
                    }
                    ;
                } else {
                    Log.e("MTU change fail!", ",");
                    // A failed MTU exchange still moves on to discovery, so setup does not stall.
                    if (mBluetoothGatt != null) mBluetoothGatt.discoverServices();
                }

            }

            // 搜索到服务
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                String deviceAddress = gatt.getDevice().getAddress();
                BluetoothGatt mBluetoothGatt = (BluetoothGatt) getGatts().get(deviceAddress);

                DebugLog.logInfo("BLEService", "===搜到设备服务===");
                // Uses the registered GATT rather than the callback argument, so a device already
                // removed by a disconnect is skipped.
                if (status == BluetoothGatt.GATT_SUCCESS & mBluetoothGatt != null) {

                    DebugLog.logInfo("BLEService", "===找到设备服务，开始链接===");

                    // Length 9 from ConnectionState selects the custom service; any other length
                    // uses the fee7 service.
                    if (ConnectionState.getInstance().getLength() == 9) {
                        serviceMap.put(deviceAddress, mBluetoothGatt.getService(customServiceUuid));
                    } else {
                        serviceMap.put(deviceAddress, mBluetoothGatt.getService(fee7ServiceUuid));
                    }

                    if (serviceMap.get(deviceAddress) != null) {
                        DebugLog.logInfo("BLEService", "===设备链接成功===");
                        notifyStateStatic(BLEService.this, 4, deviceAddress);
                    } else {
                        DebugLog.logInfo("BLEService", "===设备链接失败，结束操作===");
                        notifyStateStatic(BLEService.this, 8, deviceAddress);
                        return;
                    }
                    DebugLog.logInfo("BLEService", "===获取命令响应和写入Character===");
                    notifyStateStatic(BLEService.this, 5, deviceAddress);
                    BluetoothGattService bluetoothGattService = (BluetoothGattService) serviceMap.get(deviceAddress);
                    UUID writeUuid;
                    // In length-9 mode the write map takes customNotifyCharUuid; otherwise it
                    // takes writeCharUuid.
                    if (ConnectionState.getInstance().getLength() == 9) {
                        writeUuid = customNotifyCharUuid;
                    } else {
                        writeUuid = writeCharUuid;
                    }
                    writeCharMap.put(deviceAddress, bluetoothGattService.getCharacteristic(writeUuid));
                    if (writeCharMap.get(deviceAddress) == null) {
                        DebugLog.logInfo("BLEService", "===获取写入Character失败，程序结束===");
                        notifyStateStatic(BLEService.this, 9, deviceAddress);
                        return;
                    } else {
                        DebugLog.logInfo("BLEService", "===获取写入Character成功===");
                        notifyStateStatic(BLEService.this, 6, deviceAddress);

                        UUID readUuid;
                        if (ConnectionState.getInstance().getLength() == 9) {
                            readUuid = customWriteCharUuid;
                        } else {
                            readUuid = readCharUuid;
                        }
                        readCharMap.put(deviceAddress, bluetoothGattService.getCharacteristic(readUuid));
                        if (readCharMap.get(deviceAddress) == null) {
                            notifyStateStatic(BLEService.this, 10, deviceAddress);
                            DebugLog.logInfo("BLEService", "===获取响应Character失败，程序结束===");
                            return;
                        } else {
                            DebugLog.logInfo("BLEService", "===获取响应Character成功===");
                            // Notifications are enabled on the read characteristic, and its
                            // changes arrive in onCharacteristicChanged.
                            enableNotification(true, mBluetoothGatt, (BluetoothGattCharacteristic) readCharMap.get(deviceAddress));
                        }


                    }
                } else {
                    DebugLog.logInfo("BLEService", "===未发现设备服务===");
                }
                super.onServicesDiscovered(gatt, status);
            }

            /**
             * 设置通知Characteristic变化通知
             */
            public final void enableNotification(boolean isEnable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Both the local setCharacteristicNotification call and the descriptor write are
                // needed, because the remote device only sends notifications after the descriptor
                // is written.
                if (gatt == null || characteristic == null) {
                    return;
                }
                String deviceAddress = gatt.getDevice().getAddress();
                BluetoothGatt mBluetoothGatt = (BluetoothGatt) getGatts().get(deviceAddress);
                gatt.setCharacteristicNotification(characteristic, isEnable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigDescUuid);
                if (descriptor != null && mBluetoothGatt != null) {
                    if (isEnable) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
                DebugLog.logInfo("BLEService", "=== enableNotification isWriting = true ===");
                // State 7 is sent whenever both arguments are non-null, whether or not a
                // descriptor write was issued.
                notifyStateStatic(BLEService.this, 7, deviceAddress);
            }

            // 收到硬件返回的数据时回调
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Any incoming reply cancels pending what = 0 messages on timeoutHandler.
                timeoutHandler.removeMessages(0);
                byte[] bytes = characteristic.getValue();//硬件命令返回数据

                // The bytes go out unchanged as a data intent tagged with the sender's address.
                dispatchData(BLEService.this, bytes, gatt.getDevice().getAddress());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                // The next round is posted for either outcome, which keeps at most one write in
                // flight across all devices.
                super.onCharacteristicWrite(gatt, characteristic, status);
                String writeAddress = gatt.getDevice().getAddress();

                // The in-flight marker is cleared first, for success and failure alike.
                setCurrentAddress(BLEService.this, null);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    DebugLog.logInfo("BLEService", gatt.getDevice().getAddress() + "写入成功");
                    ConcurrentLinkedQueue queue =
                            (ConcurrentLinkedQueue) commandQueues.get(writeAddress);
                    // Removes the head that writeNext only peeked, so each command leaves the
                    // queue once written.
                    if (queue != null) queue.poll();  // 成功才移除
                } else {
                    failCount++;
                    DebugLog.logInfo("BLEService", gatt.getDevice().getAddress() + "写入失败: " + status);
                    // 失败时不移除队列，等下一轮调度重试
                }

                // 按调度间隔延迟触发下一轮调度
                mainHandler.postDelayed(() -> scheduleNextStatic(BLEService.this),
                        BLEService.getInterval(BLEService.this));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor,
                                          int status) {
                // Descriptor write results are not acted on; setup has already reported state 7.
                super.onDescriptorWrite(gatt, descriptor, status);
            }
        };
    }

    /**
     * Appends to the device's queue if one exists, and starts the send loop only if none is
     * running; a running loop picks the command up in a later round. Commands for an address with
     * no queue are dropped.
     */
    public final void enqueue(byte[] cmd, String deviceAddress) {
        ConcurrentLinkedQueue  queue =
                (ConcurrentLinkedQueue) commandQueues.get(deviceAddress);
        if (queue != null) queue.add(cmd);

        if (sending.compareAndSet(false, true)) {
            scheduleNext();
        }
    }
    /**
     * One scheduling round: either pick a device and write its head, or end the loop. Each new
     * round resets failCount.
     */
    public final void scheduleNext() {
        String next = pickNextAddress();
        if (next != null) {
            failCount = 0;
            writeNext(next);
        } else {
            DebugLog.logInfo("BLEService", "all empty");
            sending.set(false);
        }
    }

    /**
     * Sends the head of one device's queue without removing it. A device without a queue,
     * characteristic or GATT falls back to a new round, and pickNextAddress only returns devices
     * that pass those checks.
     */
    public final void writeNext(String deviceAddress) {
        BluetoothGatt gatt = (BluetoothGatt) gattMap.get(deviceAddress);
        ConcurrentLinkedQueue queue =
                (ConcurrentLinkedQueue) commandQueues.get(deviceAddress);
        BluetoothGattCharacteristic characteristic =
                (BluetoothGattCharacteristic) writeCharMap.get(deviceAddress);

        if (queue == null || queue.isEmpty() || characteristic == null || gatt == null) {
            scheduleNext();  // 跳过失效设备
            return;
        }

        byte[] cmd = (byte[]) queue.peek();

        // 进度上报
        if (cmd != null && cmd.length > 2
                && cmd[0] == (byte) 0x86 && cmd[1] == 0x00) {
            // Commands starting 0x86 0x00 carry an offset in bytes 2 and 3, reported as a
            // percentage of totalBytes rounded by formatting with no decimals. Example: offset 512
            // with totalBytes 2048 gives 25.0, which is reported as 25.
            byte[] lenOffset = Arrays.copyOfRange(cmd, 2, 4);
            long offset = byteReader.bytesToLong(lenOffset);
            double percent = (double) (int) offset / totalBytes * 100.0;
            broadcastProgress(deviceAddress, (int) Double.parseDouble(
                    String.format(Locale.US, "%.0f", percent)));
        }

        // Write without response; onCharacteristicWrite still drives the next round.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(cmd);
        // Set before the call, so a disconnect during the write is seen as interrupting it.
        setCurrentAddress(BLEService.this, deviceAddress);
        boolean writeResult = gatt.writeCharacteristic(characteristic);

        // When the stack refuses the write, no write callback follows, so a delayed post continues
        // the loop from here. Up to 10 refusals retry the same device; beyond that a fresh round
        // is posted, which may pick another device and resets failCount.
        if (!writeResult) {
            setCurrentAddress(BLEService.this, null);
            // 写入失败，延迟后重试
            if (failCount > 10) {
                DebugLog.logInfo("BLEService", "触发下一轮调度");
                mainHandler.postDelayed(() -> scheduleNext(),BLEService.getInterval(BLEService.this));
                if (commandQueues.isEmpty()) stopSelf();
            } else {

                failCount++;
                DebugLog.logInfo("BLEService", "===发送失败===" + failCount);
                mainHandler.postDelayed(() -> retryWrite(deviceAddress), BLEService.getInterval(BLEService.this));
            }
        }
    }

    /**
     * Retries go straight to writeNext, so the round-robin index does not advance.
     */
    public final void retryWrite(String deviceAddress) {
        writeNext(deviceAddress);

    }

    // 供 callback 调用
    public static void scheduleNextStatic(BLEService service) {
        service.scheduleNext();
    }

    public static void dispatchData(BLEService service, byte[] data, String mac) {
        service.broadcastData(data, mac);
    }
    public static void notifyStateStatic(BLEService service, int state, String mac) {
        service.broadcastState(state, mac);
    }

    // 获取当前调度间隔，供 callback 中的 postDelayed 使用
    public static int getInterval(BLEService service) {
        return service.computeDelay();
    }

    public static void enqueueStatic(BLEService service, byte[] cmd, String mac) {
        service.enqueue(cmd, mac);
    }
    /**
     * Calls BluetoothGatt's hidden refresh method by reflection on every stored GATT and returns
     * true if any call reported true. Any exception, such as the method not existing, yields
     * false.
     */
    public boolean refreshGattCache() {

        if (gattMap != null) {
            try {

                boolean result = false;

                for (Object key : gattMap.keySet()) {
                    String disconnectAddress = (String) key;
                    BluetoothGatt gatt = (BluetoothGatt) gattMap.get(disconnectAddress);

                    if (gatt != null) {
                        Method refresh = gatt.getClass().getMethod("refresh");
                        if (refresh != null) {
                            boolean refreshed = (boolean) refresh.invoke(gatt);
                            result |= refreshed;
                        }
                    }
                }

                return result;

            } catch (Exception e) {
                DebugLog.logInfo("#############", "An exception occured while refreshing device");
            }
        }

        return false;
    }
    /**
     * Read by computeDelay on the next round; volatile so that the change is seen across threads.
     */
    public static void setFastMode(boolean fast) {
        fastMode = fast;
    }

    /**
     * Must be set before upload commands are queued, since writeNext divides by it for progress.
     */
    public static void setTotalBytes(int bytes) {
        totalBytes = bytes;
    }

    /**
     * The broadcast is limited to this app's package and reaches commandReceiver as type 0, which
     * queues cmd for the address.
     */
    public static void sendWriteCommand(Context context, byte[] cmd, String deviceAddress) {
        Intent intent = new Intent("com.nokelock.y.ble_cmd");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.nokelock.y.ble_cmd_type", 0);
        intent.putExtra("com.nokelock.y.ble_cmd_value", cmd);
        intent.putExtra("com.nokelock.y.ble_cmd_mac", deviceAddress);
        context.sendBroadcast(intent);
    }

    /**
     * Type 1 makes the receiver empty that device's queue; unlike ACTION_DISCONNECT_DEVICE, the
     * connection stays open.
     */
    public static void sendDisconnectCommand(Context context, String deviceAddress) {
        Intent intent = new Intent("com.nokelock.y.ble_cmd");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.nokelock.y.ble_cmd_type", 1);
        intent.putExtra("com.nokelock.y.ble_cmd_mac", deviceAddress);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the count before incrementing it.
     */
    public static long nextFailCount() {
        return failCount++;
    }

    /**
     * Asks for a high-priority connection interval on a connected device; nothing happens for an
     * unknown address.
     */
    public static void requestHighPriority(String mac) {
        BluetoothGatt gatt = (BluetoothGatt) gattMap.get(mac);
        if (gatt != null) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * Null addresses are ignored because the backing ConcurrentHashMap rejects null keys.
     */
    public static void removeBusy(String address) {
        if (address != null) busyAddresses.remove(address);
    }
    public static void addBusy(String address) {
        if (address != null) busyAddresses.add(address);
    }
    public static void clearBusy() {
        busyAddresses.clear();
    }

    public static String getCurrentAddress(BLEService service) {
        return service.currentAddress;
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    public static String setCurrentAddress(BLEService service, String address) {
        service.currentAddress = address;
        return address;
    }
    /**
     * Returns the same static map as getGattMap; the callbacks use it.
     */
    public static ConcurrentHashMap getGatts(){
        return gattMap;

    }
}
