/*
 * Connects a Flutter UI to NFC tags that drive an e-paper screen. Flutter method calls on the
 * phonecase channel prepare a bitmap, choose a tag operation, and switch NFC foreground dispatch
 * on or off, while the event channel streams screen-refresh progress. A mode call only records
 * refreshMode and keeps its result in tagResult. The chosen operation runs later, when a scanned
 * tag reaches onNewIntent, and its listener callback answers that stored result once. NFC setup
 * happens in onStart, dispatch is enabled in onResume or by openNfc, and it is disabled by
 * closeNfc or onDestroy.
 */
package com.jalnoria.eptc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.util.Log
import com.ixlatix.locksdk.ControlBuilder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import app.core.BitmapDither
import app.kit.HexUtils
import listener.ConnectedListener
import listener.TextListener
import sdk.ListenerHolder

class MainActivity : FlutterActivity() {
    private val logTag = MainActivity::class.java.simpleName
    /**
     * Result of the most recent method call of any kind; each call overwrites it before dispatch,
     * so replies sent through it go to the call now being handled.
     */
    private var methodResult : MethodChannel.Result? = null
    /** The pending readVersion, refreshScreen or readInfo call, answered once by a tag callback. */
    private var tagResult : MethodChannel.Result? = null
    /**
     * 刷屏的状态
     * 0:读取版本
     * 1:刷新屏幕 com.edcc.epd/eventChannel
     * 2:读取信息
     */
    private var refreshMode = -1
    /**
     * Set by createData or createPreview; refreshScreen reads it, so a refresh scan before either
     * has succeeded touches an uninitialized lateinit.
     */
    lateinit var bitmapData : Bitmap
    /**
     * Assigned when Flutter starts listening on the event channel; the refreshScreen callbacks
     * push progress, errors and end-of-stream through it.
     */
    private lateinit var eventSink: EventSink
    /**
     * Holds the chain of the latest refreshScreen scan so closeRefreshScreen can cancel it; stays
     * uninitialized until the first refresh starts.
     */
    lateinit var refreshOperation : ListenerHolder
    companion object {
        //AuthCode
        private val  authCodeBytes = byteArrayOf(
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00)
        /**
         *     通信通道名称 第一个用于 电子纸NFC操作
         */
        private const val phoneCaseChannelName = "com.edcc.epd/phonecase"
        private const val eventChannelName = "com.edcc.epd/eventChannel"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventSink?) {
                        // Asserts the sink is non-null, so a null sink fails here instead of being
                        // stored.
                        events!!
                        this@MainActivity.eventSink = events
                    }

                    override fun onCancel(arguments: Any?) { }
                }
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, phoneCaseChannelName)
            .setMethodCallHandler { call, result ->
                methodResult = result
                // The four mode calls only set refreshMode and reply nothing here; the answer to
                // readVersion, refreshScreen and readInfo comes from the tag callbacks run by
                // onNewIntent.
                when (call.method) {
                    "openNfc" -> {
                        // openNfc answers true even when enableNfcDispatch did nothing because the
                        // adapter is missing or NFC is switched off.
                        enableNfcDispatch()
                        methodResult?.success(true)
                    }
                    "closeNfc" -> {
                        disableNfcDispatch()
                        methodResult?.success(true)
                    }

                    "initNfcType" -> refreshMode = -1
                    "readVersion" -> { refreshMode = 0; tagResult = result }
                    "refreshScreen" -> { refreshMode = 1; tagResult = result }
                    "readInfo" -> { refreshMode = 2; tagResult = result }
                    "closeRefreshScreen" -> closeRefreshScreen()

                    "createData" -> {
                        val byteArray: ByteArray? = call.argument<ByteArray>("bitmap")
                        // Missing dimensions become 0 and are passed on to scaleBitmap unchanged.
                        val deviceWidth = call.argument<Int?>("deviceWidth") ?: 0
                        val deviceHeight = call.argument<Int?>("deviceHeight") ?: 0
                        // A missing bitmap argument is an error, while bytes that do not decode to
                        // an image give false instead.
                        if (byteArray != null) {
                            val inputStream: InputStream = ByteArrayInputStream(byteArray)
                            val bitmap = BitmapFactory.decodeStream(inputStream)
                            val bitmapScaled = bitmap?.let { scaleToDevice(it, deviceWidth, deviceHeight) }

                            if (bitmapScaled != null) {
                                // Only a decoded and scaled image replaces the stored bitmap, so a
                                // failed createData leaves the previous one in place.
                                bitmapData = bitmapScaled
                                methodResult?.success(bitmapScaled != null)
                            } else {
                                methodResult?.success(false)
                            }
                        }else{
                            methodResult?.error("INVALID_ARGUMENT", "Bitmap data is null", null);
                        }
                    }
                    "createPreview" -> {
                        val byteArray: ByteArray? = call.argument<ByteArray>("bitmap")
                        val deviceWidth = call.argument<Int?>("deviceWidth") ?: 0
                        val deviceHeight = call.argument<Int?>("deviceHeight") ?: 0
                        if (byteArray != null) {
                            val inputStream: InputStream = ByteArrayInputStream(byteArray)
                            // Unlike createData, undecodable bytes here end the call with an
                            // INVALID_ARGUMENT error through the elvis return.
                            val bitmap = BitmapFactory.decodeStream(inputStream)
                                ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "Bitmap data is not an image", null)
                            val bitmapScaled = scaleToDevice(bitmap, deviceWidth, deviceHeight)
                            bitmapData = bitmapScaled
                            // The preview is both stored for refreshScreen and written to the
                            // cache, and Flutter receives the file path.
                            val filePath = saveBitmapToCache(this, bitmapScaled)
                            if (filePath != null) {
                                methodResult?.success(filePath)
                            } else {
                                methodResult?.error("INVALID_ARGUMENT", "Bitmap data is null", null)
                            }
                        }else{
                            methodResult?.error("INVALID_ARGUMENT", "Bitmap data is null", null)
                        }
                    }

                    else ->  result.notImplemented()
                }
            }
    }

    /**
     * Cancels the refresh chain if one was ever started and answers the closeRefreshScreen call
     * with true; refreshMode is left as it is, so the next scanned tag still runs the last chosen
     * mode.
     */
    fun closeRefreshScreen() {
        if (::refreshOperation.isInitialized) refreshOperation.cancel()
        methodResult?.success(true)
    }

    /** The pending mode call's result, handed out once, since a Flutter result takes one reply. */
    private fun takeTagResult() = tagResult.also { tagResult = null }

    /**
     * Both bitmap calls go through this one helper, so they scale the same way.
     */
    private fun scaleToDevice(bitmap: Bitmap, deviceWidth: Int, deviceHeight: Int): Bitmap {
        return BitmapDither.scaleBitmap(bitmap, deviceWidth, deviceHeight)
    }

    /**
     * These four are built in initNfcAdapter and passed together to enableForegroundDispatch.
     */
    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var intentFilters: Array<IntentFilter>
    private lateinit var pendingIntent: PendingIntent
    private lateinit var techLists: Array<Array<String>>
    /**
     * Passed as the width and height arguments of the readVersion and refreshScreen start calls;
     * they begin at 0.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Runs on every onStart and rebuilds the adapter reference, filter, pending intent and tech
     * lists. A failure is only logged, and the isInitialized checks in the dispatch helpers then
     * skip work if the adapter itself was never set.
     */
    private fun initNfcAdapter(){
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            // ACTION_TECH_DISCOVERED with any MIME type matches tags whose technologies fit
            // techLists.
            intentFilters = arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED).apply {
                addDataType("*/*")
            })
            // SINGLE_TOP delivers a scanned tag to this running activity through onNewIntent
            // instead of starting a new copy. The intent is mutable so the system can add the tag
            // extras to it.
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(
                    this, this.javaClass
                ).apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) },
                PendingIntent.FLAG_MUTABLE
            )
            // Each inner array must match in full and any one array is enough, so a tag supporting
            // either NdefFormatable or NfcA is dispatched.
            techLists = arrayOf(
                arrayOf(NdefFormatable::class.java.name),
                arrayOf(NfcA::class.java.name)
            )

        }catch (e : Exception) {
            Log.e("nfc",e.message.toString())
        }
    }

    /**
     * Get information from NFC tag
     * @param intent used to get Tag in NFC tag
     */
    private fun readInfo(intent : Intent){
        // Sends READ_LOCK_ID to the scanned tag and answers the readInfo call with a map. Unlike
        // the other two operations, it passes its own fixed dimensions to start rather than
        // screenWidth and screenHeight.
        ListenerHolder
            .with(this)
            .begin()
            .operation("NFC_SCREEN")
            .command(
                ControlBuilder.Builder()
                    .type(ControlBuilder.READ_LOCK_ID)
                    .authCode(
                        HexUtils.bytesToHexString(authCodeBytes)
                    )
                    .build())
            .tag(intent)
            .callback(object : TextListener {

                override fun onText(operate: String) {
                    Log.e("info", "info:$operate")
                    // The text must carry at least five comma-separated fields, and index 2 is not
                    // read. For example, "S1,V2,x,240,416" gives serialNumber S1, version V2,
                    // screenWidth "240" and screenHeight "416", with the sizes kept as strings.
                    val split = operate.split(",")
                    val map = LinkedHashMap<String, Any>()
                    map["code"] = 2002
                    // The mac entry is the tag ID in hex and is left out when the intent carries
                    // no Tag extra.
                    intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?.let{ tag ->
                        val macAddress = HexUtils.bytesToHexString(tag.id)
                        map["mac"] = macAddress
                    }
                    map["serialNumber"] = split[0]
                    map["screenMode"] = "黑白红黄"
                    map["version"] = split[1]
                    map["screenWidth"] = split[3]
                    map["screenHeight"] = split[4]
                    // Answers and clears the pending result, so any later callback for the same
                    // scan sends nothing.
                    takeTagResult()?.success(map)

                }

                override fun onError(code: Int, failedMsg: String) {
                    takeTagResult()?.error(code.toString(),failedMsg,null)
                }

                override fun onStatus(code: Int, operateMsg: String) {

                }

            })
            .start((-62).toByte(), 240, 416)
    }

    fun readVersion(intent: Intent) {
        // Follows the same flow as readInfo with the READ_VERSION command; on success it replies
        // with a fixed prefix followed by the returned text.
        ListenerHolder
            .with(this)
            .begin()
            .operation("NFC_SCREEN")
            .command(ControlBuilder.Builder()
                .type(ControlBuilder.READ_VERSION)
                .authCode(HexUtils.bytesToHexString(authCodeBytes))
                .build())
            .tag(intent)
            .callback(object : TextListener {

                override fun onText(operate: String?) {
                    takeTagResult()?.success("读取成功 版本号:"+operate)
                }
                override fun onError(code: Int, failedMsg: String?) {
                    takeTagResult()?.error(code.toString(),failedMsg,null)
                }
                override fun onStatus(code: Int, operateMsg: String?) {
                }
            })
            .start((-62).toByte(),screenWidth,screenHeight)
    }
    /**
     * Refresh screen
     * @param intent used to get Tag in NFC tag
     */
    private fun refreshScreen(intent: Intent) {
        // A new chain is built for each scan and stored so that closeRefreshScreen can call
        // cancel() on it.
        refreshOperation = ListenerHolder.with(this).begin();
        // The picture step attaches the stored bitmap, so createData or createPreview must have
        // succeeded before a refresh scan.
        refreshOperation.operation("NFC_SCREEN")
        .picture(bitmapData,screenWidth,screenHeight)
            .command(ControlBuilder.Builder()
                .type(ControlBuilder.REFRESH_SCREEN)
                .authCode(HexUtils.bytesToHexString(authCodeBytes))
                .build())
            .tag(intent)
            .callback(object : ConnectedListener {
                override fun onConnected() {
                    // A finished refresh closes the progress stream and answers refreshScreen with
                    // 1.
                    eventSink.endOfStream()
                    takeTagResult()?.success(1)
                }
                override fun onError(code: Int, failedMsg: String) {
                    Log.d(logTag,"onFailed: $failedMsg $code")
                    // 4302 ends the stream without an error event; any other code sends error "2"
                    // first. Either way the refreshScreen call is answered with the code.
                    if (code == 4302){
                        eventSink.endOfStream()
                    }else{
                        eventSink.error("2",failedMsg,"")
                        eventSink.endOfStream()
                    }
                    takeTagResult()?.error(code.toString(),failedMsg,null)
                }

                override fun onStatus(type: Int, value: String) {
                    Log.i("onOperate",value)
                    if (type == 4301){
                        val progress = value.toDouble()
                        Log.i("progress",progress.toString())
                        eventSink.success(progress)
                    }
                }
            })
            .start((-62).toByte(),screenWidth,screenHeight)
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to one fixed file in the cache directory, so each
     * call replaces the previous preview and returns the same absolute path. Write errors are
     * printed and rethrown, so the caller gets an exception rather than null.
     */
    fun saveBitmapToCache(context: Context, bitmap: Bitmap): String? {
        // 获取缓存目录
        val cacheDir = context.cacheDir
        // 固定的临时文件名
        val file = File(cacheDir, "temp_image.jpg")

        // Any old file is deleted first so the new image starts from an empty file.
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()

        return try {
            // 使用 `use` 自动关闭流
            FileOutputStream(file).use { outputStream ->
                // 压缩Bitmap并写入文件
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }

            // 返回图片路径
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * The guard covers the case where initNfcAdapter failed before the adapter was set.
     */
    private fun disableNfcDispatch() {
        if (::nfcAdapter.isInitialized) nfcAdapter.disableForegroundDispatch(this)
    }
    private fun enableNfcDispatch() {
        // Dispatch is enabled only when the adapter exists and NFC is switched on; otherwise
        // nothing happens and no error is reported.
        if (::nfcAdapter.isInitialized) nfcAdapter.apply { if (isEnabled) this.enableForegroundDispatch(this@MainActivity, pendingIntent, intentFilters, techLists) }

    }

    override fun onDestroy() {
        super.onDestroy()
        disableNfcDispatch()
    }

    /**
     * Adapter setup runs here so that it is ready before onResume enables dispatch.
     */
    public override fun onStart() {
        super.onStart()
        initNfcAdapter()
    }
    public override fun onResume() {
        super.onResume()
        enableNfcDispatch()
    }


    /**
     * With refreshMode at -1, before any mode call or after initNfcType, a scanned tag is ignored.
     * Otherwise each scan starts the chosen operation again, but only the first reply reaches
     * Flutter because tagResult is cleared when used.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (refreshMode == 0) {
            readVersion(intent)
        }else if(refreshMode == 1){
            refreshScreen(intent)

        }else if(refreshMode == 2){
            readInfo(intent)
        }
    }
}
