/*
 * Connects a Flutter app to a Bluetooth LE display device. Dart calls arrive on the "kai_helper"
 * method channel, nearby devices are streamed on "kai_helper_scan_devices", and progress goes back
 * to Dart through invokeMethod on the method channel. A send finds the target by scanning for the
 * cached MAC, turns an image file into refresh bytes with ImageEncoder, and connects through
 * BleConnector. It then moves forward as BleCallback events arrive: connection success,
 * wlsVerifyToken, then wlsRefreshScreen. The method handler, the scan callback, two Timer threads
 * and the BLE callbacks all share mutable fields, and a stored Dart Result is cleared once it has
 * been answered.
 */
package priravex

import callback.BleCallback
import app.ble.manager.BleManager
import printer.BleConnector
import app.printer.ImageEncoder
import model.PrintParams
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask

/**
 * One instance acts as the plugin, method handler, activity listener, LE scan callback, event
 * stream handler and BleCallback. Every BleConnector and BleManager call passes this instance, so
 * all replies land in the same fields below.
 */
class PriraVexPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, BluetoothAdapter.LeScanCallback, EventChannel.StreamHandler, BleCallback {

    companion object {
        /**
         * Process-wide flag, so BleManager is set up and its receivers registered only once, even
         * when a new plugin instance attaches to another engine. Detaching from the activity
         * unregisters them and clears it, so the next activity registers them again.
         */
        var initialized = false
        private const val logTag = "PriraVexPlugin"
    }

    /**
     * Both channels are lateinit and assigned in onAttachedToEngine, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Null while detached from an activity. Every use goes through a safe call, so scans, connects
     * and UI posts are skipped rather than failing.
     */
    private var activity: Activity? = null

    /**
     * Target address that onLeScan compares against colon-free scan addresses. It is persisted
     * under "cachedMac" so it survives restarts.
     */
    private var cachedMac: String? = null
    private var prefs: SharedPreferences? = null
    /**
     * Set only in onLeScan when the target appears with a non-empty name. Its size drives
     * encoding, and its device is what sendImage connects to. Null makes sendImage scan first.
     */
    private var currentDevice: PrintParams? = null
    /**
     * Result of requireDeviceInfo. It is answered by onLeScan with device info, or with an error
     * by the scan timeout, cancelSend or resetBluetooth.
     */
    private var pendingResult: Result? = null
    private var scanTimer: Timer? = null
    private var connectTimer: Timer? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * True only while a Dart listener is on the event channel. While true, onLeScan streams
     * devices and never runs the target match, so a targeted scan started then ends in
     * SCAN_TIMEOUT.
     */
    private var scanning = false
    /**
     * Keyed by colon-free MAC, so each device is emitted at most once per listen session.
     */
    private val discoveredDevices = mutableMapOf<String, BluetoothDevice>()

    /**
     * Result of sendImage, held across the asynchronous connect, verify and refresh steps. Each
     * terminal callback answers it and sets it to null.
     */
    private var sendResult: Result? = null
    /**
     * Encoded image bytes, built before connecting and sent in wlsVerifyToken. If it is null at
     * that point, the send fails with REFRESH_DATA_NULL.
     */
    private var refreshData: ByteArray? = null
    /**
     * True only while a sendImage waits for the scan to find its device. It makes onLeScan
     * continue the send, and makes the scan timeout fail sendResult instead of pendingResult.
     */
    private var sendingImage = false
    /**
     * Image path kept by sendImage until the scan finds the device. A local of the same name in
     * sendImage shadows it, hence this.imagePath there.
     */
    private var imagePath: String? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel names must match the strings used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "kai_helper")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "kai_helper_scan_devices")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity

        // Initialize SharedPreferences
        prefs = this.activity?.getSharedPreferences(
            "PriraVexPrefs",
            Context.MODE_PRIVATE
        )
        // Reloaded on every activity attach, so a MAC saved by an earlier run becomes the scan
        // target without another call.
        cachedMac = prefs?.getString("cachedMac", null)

        // On a configuration change only the activity reference is swapped, so receivers stay
        // registered across rotations. A full detach clears the flag, and the next attach
        // registers them again.
        if (!initialized) {
            initialized = true
            BleManager.init(this.activity?.application)
            BleManager.setEnabled(true)
            BleManager.registerReceivers(this.activity, this)
        }
    }

    override fun onDetachedFromActivity() {
        BleManager.unregisterReceivers(this.activity)
        initialized = false
        this.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    /**
     * Every branch answers its Result, either right away or later through pendingResult or
     * sendResult. Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getImageWithEffect" -> {
                val path = call.argument<String>("path")
                val targetPath = call.argument<String>("targetPath")
                val type = call.argument<Int>("type")
                Log.w(logTag, "getImageWithEffect called, path: $path, targetPath: $targetPath, type: $type")

                // For example, a call with path and targetPath but no type is rejected here with
                // INVALID_PARAMS, and no thread is started.
                if (path.isNullOrEmpty() || targetPath.isNullOrEmpty() || type == null) {
                    result.error("INVALID_PARAMS", "Missing or invalid parameters", null)
                    return
                }

                // Decoding, transforming and writing the PNG run on a new thread, so the Result is
                // answered from that thread rather than the platform thread.
                Thread {
                    try {
                        val originBitmap = BitmapFactory.decodeFile(path)
                        if (originBitmap == null) {
                            result.error("INVALID_IMAGE", "Failed to decode image from path", null)
                            return@Thread
                        }

                        // Maps the Dart type to prepareBitmap arguments: 1 gives (2, false), 2
                        // gives (0, false), and 0 or any other value such as 7 gives (2, true).
                        // (2, true) is what generateRefreshData uses, so type 0 previews what is
                        // sent to a 480x800 device.
                        val (colorType, flip) = when (type) {
                            0 -> Pair(2, true)
                            1 -> Pair(2, false)
                            2 -> Pair(0, false)
                            else -> Pair(2, true)
                        }

                        // 480, 800 是 refreshBitmap的宽高
                        val resultBitmap = ImageEncoder.prepareBitmap(
                            originBitmap,
                            colorType,
                            flip,
                            480, 800
                        )

                        // Overwrites targetPath. PNG is lossless, so the quality value 100 has no
                        // effect. A write failure, such as a missing directory, is caught below
                        // and reported as ERROR.
                        val outputStream = FileOutputStream(File(targetPath))
                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                        outputStream.flush()
                        outputStream.close()

                        originBitmap.recycle()
                        resultBitmap.recycle()

                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(logTag, "Error in getImageWithEffect: ${e.message}", e)
                        result.error("ERROR", "Failed to process image: ${e.message}", null)
                    }
                }.start()
            }
            "requireDeviceInfo" -> {
                // Clearing sendingImage makes onLeScan answer pendingResult instead of continuing
                // a send. The MAC is stored as given, and onLeScan matches only if it equals the
                // colon-free scan address. Clearing currentDevice forces a fresh match.
                sendingImage = false
                val deviceMac = call.argument<String>("deviceMac")
                Log.w(logTag, "onMethodCall: (\"requireDeviceInfo called, deviceMac: $deviceMac\")")
                cachedMac = deviceMac
                prefs?.edit()?.putString("cachedMac", cachedMac)?.apply()
                pendingResult = result
                currentDevice = null
                startScan()
            }
            "updateTargetMac" -> {
                val mac = call.argument<String>("mac")
                Log.w(logTag, "updateTargetMac called, mac: $mac")

                if (mac.isNullOrEmpty()) {
                    result.error("INVALID_PARAMS", "Missing or invalid mac parameter", null)
                    return
                }

                // 更新缓存的 MAC 地址
                cachedMac = mac.replace(":", "")
                // Strips colons, so "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF", the form
                // onLeScan compares against. No scan starts here; clearing currentDevice makes the
                // next sendImage scan for this address.
                prefs?.edit()?.putString("cachedMac", cachedMac)?.apply()

                // 清空当前设备信息
                currentDevice = null

                result.success(null)
            }
            "checkDeviceStatus" -> {
                // Either flag is false when no activity is attached, because both helpers need the
                // activity to reach system services.
                val bluetoothEnabled = isBluetoothEnabled()
                val locationEnabled = isLocationEnabled()

                val statusMap
                        = mapOf(
                    "bluetoothEnabled" to bluetoothEnabled,
                    "locationEnabled" to locationEnabled
                )
                result.success(statusMap)
            }
            "sendImage" -> {
                val imagePath = call.argument<String>("path")
                Log.w(logTag, "sendImage called, path: $imagePath")

                // always set the result
                sendResult = result
                // Cleared first so a flag left over from an earlier send cannot steer onLeScan
                // before this call decides its own path.
                sendingImage = false

                if (imagePath.isNullOrEmpty()) {
                    result.error("INVALID_PATH", "Image path is null or empty", null)
                    sendResult = null
                    return
                }

                try {
                    sendResult = result
                    // 验证图片是否存在
                    val bitmap = BitmapFactory.decodeFile(imagePath)
                    // Decoded only to check that the file is readable; generateRefreshData decodes
                    // it again.
                    if (bitmap == null) {
                        result.error("INVALID_IMAGE", "Failed to decode image from path", null)
                        clearSendState()
                        return
                    }

                    // 如果 currentDevice?.device 为 null 则调用 scan();
                    if (currentDevice?.device == null) {
                        // Deferred path: once the target is seen, onLeScan encodes the image and
                        // connects. If the scan finds nothing within 10 s, the send fails with
                        // SCAN_TIMEOUT.
                        Log.w(logTag, "sendImage: currentDevice is null, saving path and calling scan()")
                        // Save the path and enable processing in onLeScan
                        this.imagePath = imagePath
                        sendingImage = true
                        startScan()
                        return
                    }

                    // 只有在 currentDevice 不为 null 时才执行后续流程
                    // Only proceed with the following steps when currentDevice is not null
                    Log.w(logTag, "sendImage: currentDevice is not null, processing directly")

                    // 生成刷新数据
                    refreshData = generateRefreshData(imagePath)
                    // generateRefreshData catches its own exceptions and returns null on a decode
                    // or encode failure, so this check covers both.
                    if (refreshData == null) {
                        result.error("ERROR", "Failed to generate refresh data", null)
                        clearSendState()
                        return
                    }

                    // 开始连接和发送流程
                    activity?.let { act ->
                        val connectedCount = BleConnector.connectedDevices().size
                        // The count is only logged; it does not affect the connect.
                        Log.w(logTag, "connectedCount: $connectedCount")

                        // State 0 is posted before connecting. The connect timeout starts before
                        // connect, so a connection that never reports back ends after 10 s with
                        // CONNECTION_TIMEOUT.
                        channel.invokeMethod("onSendImageStateUpdate", mapOf(
                            "state" to 0, // CONNECTING
                            "message" to "连接中",
                            "progress" to 0.0
                        ))

                        // Start 10 second timeout timer
                        startConnectTimeout()

                        // Start connection
                        BleConnector.connect(act, currentDevice?.device)
                        Log.w(logTag, "connectedCount === : $connectedCount")
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "Error in sendImage: ${e.message}", e)
                    result.error("ERROR", "Failed to process image: ${e.message}", null)
                    clearSendState()
                }
            }
            "cancelSend" -> {
                try {
                    Log.w(logTag, "cancelSend called")

                    // Stop all ongoing operations
                    BleConnector.stopScan(this)

                    activity?.let { act ->
                        BleConnector.disconnect(act)
                    }

                    // Clear timers
                    scanTimer?.cancel()
                    // Cancelled timers do not run their pending task, so a timeout cannot answer a
                    // Result a second time after cancellation.
                    scanTimer = null
                    connectTimer?.cancel()
                    connectTimer = null

                    // Clear send state, answering a pending send and device info request
                    sendResult?.error("CANCELLED", "Send cancelled", null)
                    clearSendState()
                    pendingResult?.error("CANCELLED", "Scan cancelled", null)
                    pendingResult = null

                    // Notify the plugin layer about cancellation
                    activity?.runOnUiThread {
                        // Posted on the UI thread, telling Dart the send ended in state 3 (failed)
                        // even when nothing was in progress.
                        channel.invokeMethod("onSendImageStateUpdate", mapOf(
                            "state" to 3, // FAILED
                            "message" to "用户取消",
                            "progress" to null
                        ))
                    }

                    result.success(null)
                } catch (e: Exception) {
                    Log.e(logTag, "Error in cancelSend: ${e.message}", e)
                    result.error("ERROR", "Failed to cancel: ${e.message}", null)
                }
            }
            "resetBluetooth" -> {
                // Follows the same teardown as cancelSend, but posts no state update to Dart.
                try {
                    // Stop all Bluetooth operations
                    BleConnector.stopScan(this)

                    // Disconnect
                    BleConnector.disconnect(activity)

                    // Clear timers
                    scanTimer?.cancel()
                    scanTimer = null
                    connectTimer?.cancel()
                    connectTimer = null

                    // Clear send state, answering a pending send and device info request
                    sendResult?.error("CANCELLED", "Bluetooth reset", null)
                    clearSendState()
                    pendingResult?.error("CANCELLED", "Bluetooth reset", null)
                    pendingResult = null

                    result.success(null)
                } catch (e: Exception) {
                    Log.e(logTag, "Error in resetBluetooth: ${e.message}", e)
                    result.error("ERROR", "Failed to reset Bluetooth: ${e.message}", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Decodes the file, resizes it to the device size (480x800 until currentDevice is known), then
     * encodes it with currentDevice and 180. Any exception yields null instead of propagating.
     */
    private fun generateRefreshData(imagePath: String): ByteArray? {
        try {
            val originBitmap = BitmapFactory.decodeFile(imagePath)
            if (originBitmap == null) {
                Log.e(logTag, "generateRefreshData: Failed to decode image from path")
                return null
            }
            Log.e(logTag, "Origin bitmap width: ${originBitmap.width}, height: ${originBitmap.height}")

            // 480, 800 是默认的 width and height
            val refreshBitmap = ImageEncoder.prepareBitmap(
                originBitmap,
                2, /*colorCount*/
                true, /*flip*/
                currentDevice?.width ?: 480,
                currentDevice?.height ?: 800
            )
            Log.e(logTag, "refreshBitmap width: ${refreshBitmap.width}, height: ${refreshBitmap.height}")

            return ImageEncoder.encodeBitmapWithParams(
                refreshBitmap,
                currentDevice,
                180
            )
        } catch (e: Exception) {
            Log.e(logTag, "Error in generateRefreshData: ${e.message}", e)
            return null
        }
    }

    // Helper functions
    private fun isBluetoothEnabled(): Boolean {
        // A missing activity, manager or adapter all give false, not an exception.
        val bluetoothManager = activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
        return bluetoothAdapter?.isEnabled ?: false
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            ?: return false
        // Location counts as on when either provider is enabled; for example, GPS off and network
        // on gives true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // Helper function to clear send state
    private fun clearSendState() {
        // Does not answer sendResult. Callers must call error or success before clearing, or the
        // Dart future never completes.
        sendResult = null
        imagePath = null
        refreshData = null
        sendingImage = false
    }

    // BLE scanning with a 10 second timeout
    private fun startScan() {
        // Stopping the previous scan and timer first means a repeated call restarts the full 10 s
        // window instead of stacking timers.
        BleConnector.stopScan(this)
        scanTimer?.cancel()
        scanTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer thread. The sendingImage value at the moment of timeout
                    // decides which pending Result gets SCAN_TIMEOUT.
                    Log.w(logTag, "scan timeout after 10s")
                    BleConnector.stopScan(this@PriraVexPlugin)

                    // Handle timeout based on the operation
                    if (sendingImage) {
                        // If we're in sendImage process, return an error
                        sendResult?.error("SCAN_TIMEOUT", "No device found within 10 seconds", null)
                        clearSendState()
                    } else {
                        // Otherwise use pendingResult
                        pendingResult?.error("SCAN_TIMEOUT", "No device found within 10 seconds", null)
                        pendingResult = null
                    }

                    scanTimer = null
                }
            }, 10000) // 10 seconds timeout
        }
        // With no activity, no scan starts but the timer is already armed, so the request still
        // ends with SCAN_TIMEOUT.
        activity?.let { act ->
            BleConnector.startScan(act, this@PriraVexPlugin)
        }
    }

    // Connection timeout
    private fun startConnectTimeout() {
        // Only one connect timer is live at a time; a second connect replaces the first timer.
        connectTimer?.cancel()

        Log.w(logTag, "Starting 10 second connection timeout timer")

        connectTimer = Timer().apply {
            schedule(object : TimerTask() {
                // Runs on the Timer thread. A pending sendResult is answered and the failed state is
                // posted to Dart.
                override fun run() {
                    Log.w(logTag, "Connection timeout after 10s")
                    // Nulled first so later cancels in the connection callbacks act on nothing.
                    connectTimer = null

                    // Stop connection
                    activity?.let { act ->
                        BleConnector.disconnect(act)
                    }

                    // Notify failure
                    if (sendResult != null) {
                        sendResult?.error("CONNECTION_TIMEOUT", "Bluetooth connection timeout after 10 seconds", null)
                        clearSendState()
                    }

                    // Notify plugin layer
                    activity?.runOnUiThread {
                        channel.invokeMethod("onSendImageStateUpdate", mapOf(
                            "state" to 3, // FAILED
                            "message" to "连接超时",
                            "progress" to null
                        ))
                    }
                }
            }, 10000) // 10 seconds timeout
        }
    }

    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        // Colons are removed before comparing, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        val mac = device?.address?.replace(":", "")

        // Stream mode takes priority. While a Dart listener is active, the target match below
        // never runs.
        if (scanning) {
            // EventChannel mode: listen to all devices and stream to UI
            Log.w(logTag, "onLeScan (scanning mode): mac=$mac, name=${device?.name}")

            // Only the first advertisement of each device is emitted; later ones with a new rssi
            // are dropped.
            if (mac != null && device != null && !discoveredDevices.containsKey(mac)) {
                discoveredDevices[mac] = device

                // Send device to stream
                val deviceInfo = mapOf(
                    "mac" to mac,
                    "name" to (device.name ?: ""),
                    "rssi" to rssi
                )
                eventSink?.success(deviceInfo)
                Log.w(logTag, "Sent device to stream: $deviceInfo")
            }
        } else {
            // MethodChannel mode: only connect to target device
            Log.w(logTag, "onLeScan device mac: " + mac)
            // Target mode: any non-matching advertisement returns early and the scan keeps
            // running.
            Log.w(logTag, "onLeScan device cachedMac: " + cachedMac)

            // 只处理目标设备
            if (mac != cachedMac) return

            // 保存设备信息
            Log.w(logTag, "onLeScan device deviceName: " + device?.name)
            // A matching device with no name skips caching but still reaches the stopScan below.
            // The scan timer keeps running and later ends the request with SCAN_TIMEOUT.
            if (!device?.name.isNullOrEmpty()) {
                // 缓存设备信息
                currentDevice = PrintParams(device!!, rssi, scanRecord)

                // if is in sendImage process ,generate the refreshData, in the wlsVerifyToken next action is sendLongData.
                if (sendingImage) {
                    // The bytes are built here because the device size is known only now. Whatever
                    // the outcome, the scan and its timer are stopped afterwards, so the scan
                    // timeout cannot also answer sendResult.
                    Log.w(logTag, "onLeScan: in sendImage process, generating refreshData and connecting")
                    // Get the saved image path from sendImage call
                    val path = imagePath
                    if (path != null) {
                        val data = generateRefreshData(path)
                        if (data != null) {
                            refreshData = data

                            activity?.let { act ->
                                channel.invokeMethod("onSendImageStateUpdate", mapOf(
                                    "state" to 0, // CONNECTING
                                    "message" to "连接中",
                                    "progress" to 0.0
                                ))

                                // Start 10 second timeout timer
                                startConnectTimeout()

                                BleConnector.connect(act, device)
                            }
                        } else {
                            sendResult?.error("ERROR", "Failed to generate refresh data", null)
                            clearSendState()
                        }
                    } else {
                        sendResult?.error("ERROR", "Image path is null", null)
                        clearSendState()
                    }
                    BleConnector.stopScan(this)
                    scanTimer?.cancel()
                    scanTimer = null
                    return
                }

                // 从设备信息中提取需要的字段，提供默认值避免 null
                // Extract needed fields from device info, provide default values to avoid null
                val deviceInfo = mapOf(
                    "sn" to (device.address ?: "unknown"),
                    "appId" to (device.address ?: "unknown"),
                    "transMode" to 0L,  // default transform mode
                    "colorCount" to 4L,  // default color count
                    "version" to 1L,  // default version
                    "width" to (currentDevice?.width ?: 0L),  // device width
                    "height" to (currentDevice?.height ?: 0L)  // device height
                )

                // sn and appId both carry the address with colons. transMode, colorCount and
                // version are fixed values, and width and height come from currentDevice.
                pendingResult?.success(deviceInfo)
                pendingResult = null
                scanTimer?.cancel()
                scanTimer = null
            }

            // Reached by any matching advertisement that is not in a send, whether or not it had a
            // name.
            Log.w(logTag, "onLeScan: device width: ${currentDevice?.width}, height: ${currentDevice?.height}")

            // 停止扫描
            BleConnector.stopScan(this)
        }
    }

    /**
     * Ends the connect timeout, then passes the next step to BleManager.sendDelayed with 1000. The
     * !! requires currentDevice, which both connect paths set before connecting.
     */
    override fun wlsBleConnectionSucceeded(mac: String, status: Int) {
        Log.w(logTag, "wlsBleConnectionSucceeded: mac=$mac, status=$status")

        // Cancel connection timeout timer
        connectTimer?.cancel()
        connectTimer = null

        BleManager.sendDelayed(currentDevice!!.device.address, 1000)
    }

    /**
     * A failure is posted to Dart only when a send is pending. It then clears sendResult and
     * refreshData.
     */
    override fun wlsBleConnectionFailed(mac: String, status: Int) {
        Log.e(logTag, "wlsBleConnectionFailed: mac=$mac, status=$status")

        // Cancel connection timeout timer
        connectTimer?.cancel()
        connectTimer = null

        // Notify plugin layer of connection failure
        if (sendResult != null) {
            activity?.runOnUiThread {
                channel.invokeMethod("onSendImageStateUpdate", mapOf(
                    "state" to 3, // FAILED
                    "message" to "连接失败",
                    "progress" to null
                ))
            }
        }

        sendResult?.error("CONNECT_FAILED", "Bluetooth connection failed", null)
        sendResult = null
        refreshData = null
    }

    override fun wlsBleConnecting(mac: String, status: Int) {
        Log.w(logTag, "wlsBleConnecting: mac=$mac, status=$status")
    }

    /**
     * Forwards the progress value to Dart on the UI thread, unchanged.
     */
    override fun wlsRefreshListener(deviceId: String, progress: Double) {
        Log.w(logTag, "wlsRefreshListener: mac=$deviceId, progress=$progress")

        activity?.runOnUiThread {
            channel.invokeMethod("onProgressUpdate", mapOf(
                "progress" to progress
            ))
        }
    }

    /**
     * On success the stored bytes go to BleManager.sendLongData for the reported mac, not
     * cachedMac. sendResult is left pending until wlsRefreshScreen.
     */
    override fun wlsVerifyToken(mac: String, result: Boolean, data: ByteArray?) {
        Log.w(logTag, "wlsVerifyToken: mac=$mac, success=$result, cachedMac=$cachedMac")

        if (result) {
            // 确保 refreshData 不为 null
            refreshData?.let { data ->
                activity?.runOnUiThread {
                    channel.invokeMethod("onSendImageStateUpdate", mapOf(
                        "state" to 1, // REFRESHING
                        "message" to "刷图中",
                        "progress" to 50.0
                    ))
                }
                BleManager.sendLongData(mac, data)
            } ?: run {
                Log.e(logTag, "wlsVerifyToken: refreshData is null")
                sendResult?.error("REFRESH_DATA_NULL", "Refresh data is null", null)
                sendResult = null
                refreshData = null
            }
        } else {
            Log.e(logTag, "wlsVerifyToken: verification failed")
            activity?.runOnUiThread {
                channel.invokeMethod("onSendImageStateUpdate", mapOf(
                    "state" to 3, // FAILED
                    "message" to "验证失败",
                    "progress" to null
                ))
            }
            sendResult?.error("VERIFICATION_FAILED", "Token verification failed", null)
            sendResult = null
            refreshData = null
        }
    }

    /**
     * Final step of a send: posts state 4 at 100.0 or state 3, answers sendResult, and clears it
     * either way.
     */
    override fun wlsRefreshScreen(mac: String, result: Boolean, data: ByteArray?) {
        Log.w(logTag, "wlsRefreshScreen: mac=$mac, success=$result")
        if (result) {
            activity?.runOnUiThread {
                channel.invokeMethod("onSendImageStateUpdate", mapOf(
                    "state" to 4, // COMPLETED
                    "message" to "刷图成功",
                    "progress" to 100.0
                ))
            }
            sendResult?.success(null)
        } else {
            activity?.runOnUiThread {
                channel.invokeMethod("onSendImageStateUpdate", mapOf(
                    "state" to 3, // FAILED
                    "message" to "刷图失败",
                    "progress" to null
                ))
            }
            sendResult?.error("REFRESH_FAILED", "Screen refresh failed", null)
        }
        sendResult = null
        refreshData = null
    }

    override fun wlsReceiveData(mac: String, cmd: String, value: ByteArray?) {
        // Not needed for this implementation
    }

    override fun wlsReceiveAckData(mac: String, command: Boolean, result: ByteArray?) {
        // Not needed for this implementation
    }

    /**
     * Fails the pending send without posting a state update to Dart.
     */
    override fun wlsCmdTimeOut(mac: String) {
        Log.e(logTag, "wlsCmdTimeOut: mac=$mac")
        sendResult?.error("CMD_TIMEOUT", "Command timed out", null)
        sendResult = null
        refreshData = null
    }

    // EventChannel for scanning devices
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The map is cleared so a new listener sees every nearby device again. scanning is set
        // before the scan starts so that the first callbacks go to the stream. No timer is set, so
        // the scan runs until onCancel.
        Log.w(logTag, "EventChannel onListen: start scanning")
        eventSink = events
        scanning = true
        discoveredDevices.clear()

        activity?.let { act ->
            BleConnector.startScan(act, this@PriraVexPlugin)
        }
    }

    /**
     * Clearing eventSink and scanning sends later advertisements back to target mode instead of
     * the stream.
     */
    override fun onCancel(arguments: Any?) {
        Log.w(logTag, "EventChannel onCancel: stop scanning")
        eventSink = null
        scanning = false
        discoveredDevices.clear()
        BleConnector.stopScan(this)
    }
}
