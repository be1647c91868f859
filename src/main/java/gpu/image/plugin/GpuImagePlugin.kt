package gpu.image.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import g8.a0_2
import g8.a_2
import g8.b0_2
import g8.b_2
import g8.c_2
import g8.d_2
import g8.e_2
import g8.f_2
import g8.g_2
import g8.h_2
import g8.i_2
import g8.j_2
import g8.k_2
import g8.l_2
import g8.m_2
import g8.n_2
import g8.o_2
import g8.p_2
import g8.q_2
import g8.r_2
import g8.s_2
import g8.t_2
import g8.u_2
import g8.v_2
import g8.w_2
import g8.x_2
import g8.y_2
import g8.z_2

class GpuImagePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gpu_image")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "process" -> {
                processImage(call.arguments as Map<*, *>, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun processImage(arguments: Map<*, *>, result: MethodChannel.Result) {
        // context is null only before attach or after detach. Error codes: "-7" for no context,
        // "-1" for a missing source file, "-2" for processing or write failures.
        if (context == null) {
            result.error("-7", "context is null", "context is null")
            return
        }
        // These casts sit outside any try, so a missing or mistyped path, targetPath or operations
        // key throws out of the handler instead of returning an error code.
        val imagePath = arguments["path"] as String
        val targetPath = arguments["targetPath"] as String
        val operations = arguments["operations"] as List<*>
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            result.error("-1", "文件不存在", imagePath)
            return
        }
        val imageGPU: f8.b_2
        // Bad values inside an operation map, such as a list element that is not a Number or a
        // missing "operation" key, throw from buildFilter here and are reported as "-2".
        try {
            var filterList = mutableListOf<h_2>()
            // Operations are applied in list order. An entry that yields null, from an unknown
            // name or missing required values, is dropped without any error, so the rest of the
            // chain still runs.
            operations.forEach { operation ->
                val filter = buildFilter(operation as Map<*, *>)
                if (filter != null)
                    filterList.add(filter)
            }
            // The result of b() is passed back through g before b() is read again at line 94, so
            // the saved bitmap comes from that second pass. decodeFile returns null for a file it
            // cannot decode, and that null is what reaches g.
            imageGPU = f8.b_2(context)
            imageGPU.g(BitmapFactory.decodeFile(imagePath))
            imageGPU.f(i_2(filterList))
            imageGPU.g(imageGPU.b())
        } catch (e: Exception) {
            result.error("-2", "图片处理错误", e.toString())
            return
        }
        val bitmap = imageGPU.b()
        var out: FileOutputStream? = null
        try {
            // This creates or truncates the target file and throws if its parent directory does
            // not exist.
            out = FileOutputStream(File(targetPath))
            // The output format follows the extension, ignoring case. Anything not ending in
            // ".png", including other image extensions, is written as JPEG. PNG ignores the
            // quality of 100.
            bitmap.compress(
                if (targetPath.lowercase().endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                100,
                out
            )
            out.flush()
            // Success is reported before the stream is closed in finally, so a failure in close is
            // only printed and never reaches the caller.
            result.success(null)
        } catch (e: Exception) {
            println(e.toString())
            result.error("-2", "图片处理错误", e.toString())
        } finally {
            if (out != null) {
                try {
                    out.close()
                } catch (e: Exception) {
                    println(e.toString())
                }
            }
        }
    }

    /**
     * Returns null for an unknown name or when a filter's required values are absent. Numbers from
     * the channel may arrive as Integer or Double, and both are narrowed to Float.
     */
    private fun buildFilter(operation: Map<*, *>): h_2? {
        val name = operation["operation"] as String
        when (name) {
            "Transform" -> {
                // A non-list value gives null and the filter is skipped. A list with a non-Number
                // element throws instead.
                val transform3D =
                    (operation["transform3D"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }?.toFloatArray()
                val ignoreAspectRatio = operation["ignoreAspectRatio"] as? Boolean
                val anchorTopLeft = operation["anchorTopLeft"] as? Boolean
                if (transform3D == null) {
                    return null
                }
                // The two flags are applied only when sent, otherwise the values set by z_2()
                // stay.
                return z_2().apply {
                    u(transform3D)
                    ignoreAspectRatio?.let { t(it) }
                    anchorTopLeft?.let { s(it) }
                }
            }
            "ContrastAdjustment" -> {
                var contrast = operation["contrast"] as? Number ?: return null
                return d_2(contrast.toFloat())
            }
            "FalseColor" -> {
                val fir = (operation["first"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }
                    ?.toFloatArray()
                val sec = (operation["second"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }
                    ?.toFloatArray()
                if (fir == null && sec == null)
                    return null
                return g_2().apply {
                    fir?.also { s(it) }
                    sec?.also { t(it) }
                }
            }
            "LuminanceThreshold" -> {
                var threshold = operation["threshold"] as? Number
                if (threshold != null) {
                    return q_2(threshold.toFloat())
                } else {
                    return null
                }
            }
            "Pixellate" -> {
                var fractionalWidthOfAPixel = operation["fractionalWidthOfAPixel"] as? Number
                if (fractionalWidthOfAPixel != null) {
                    return t_2().apply {
                        s(fractionalWidthOfAPixel.toFloat())
                    }
                } else {
                    return null
                }
            }
            "Crosshatch" -> {
                var crossHatchSpacing = (operation["crossHatchSpacing"] as? Number)?.toFloat()
                var lineWidth = (operation["lineWidth"] as? Number)?.toFloat()
                // For the two-value filters, null is returned only when both values are missing.
                // If just one is sent, only its setter runs and the other keeps the constructor's
                // value.
                if (crossHatchSpacing == null && lineWidth == null) {
                    return null
                }
                return e_2().apply {
                    crossHatchSpacing?.also { s(it) }
                    lineWidth?.also { t(it) }
                }
            }
            "SepiaToneFilter" -> {
                var intensity = (operation["intensity"] as? Number)?.toFloat()
                // Never null: with no intensity the no-argument w_2() is used.
                return intensity?.let { w_2(it) } ?: w_2()
            }


            "BrightnessAdjustment" -> {
                val brightness = operation["brightness"] as? Number ?: return null
                return a_2(brightness.toFloat())
            }

            "ColorInversion" -> {
                // Takes no values, so it is always built.
                return b_2()
            }


            "ColorMatrixFilter" -> {
                var matrix = (operation["matrix"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }
                    ?.toFloatArray() ?: return null
                var intensity = (operation["intensity"] as? Number)?.toFloat()
                return c_2().apply {
                    s(matrix)
                    intensity?.also { t(it) }
                }
            }

            "ExposureAdjustment" -> {
                val exposure = operation["exposure"] as? Number ?: return null
                return f_2(exposure.toFloat())
            }

            "GammaAdjustment" -> {
                val gamma = operation["gamma"] as? Number ?: return null
                return j_2(gamma.toFloat())
            }
            "Haze" -> {
                var distance = (operation["distance"] as? Number)?.toFloat()
                var slope = (operation["slope"] as? Number)?.toFloat()
                if (distance == null && slope == null)
                    return null
                return l_2().apply {
                    distance?.also { s(it) }
                    slope?.also { t(it) }
                }
            }

            "Halftone" -> {
                var fractionalWidthOfAPixel = (operation["fractionalWidthOfAPixel"] as? Number)?.toFloat()
                var aspectRatio = (operation["aspectRatio"] as? Number)?.toFloat()
                if (fractionalWidthOfAPixel == null && aspectRatio == null) {
                    return null
                }
                return k_2().apply {
                    // Unlike most filters here, t takes the first value (fractionalWidthOfAPixel)
                    // and s the second.
                    fractionalWidthOfAPixel?.also { t(it) }
                    aspectRatio?.also { s(it) }
                }
            }
            "HighlightsAndShadows" -> {
                var highlights = (operation["highlights"] as? Number)?.toFloat()
                var shadows = (operation["shadows"] as? Number)?.toFloat()
                if (highlights == null && shadows == null)
                    return null
                return m_2().apply {
                    highlights?.also { s(it) }
                    shadows?.also { t(it) }
                }
            }

            "HueAdjustment" -> {
                val hue = operation["hue"] as? Number ?: return null
                return n_2(hue.toFloat())
            }
            "LevelsAdjustment" -> {
                // Never null. Each missing value falls back to min 0, mid 1, max 1, minOut 0,
                // maxOut 1, so {} gives (0, 1, 1, 0, 1) for every channel.
                val redMin = (operation["redMin"] as? Number)?.toFloat() ?: 0f
                val redMid = (operation["redMid"] as? Number)?.toFloat() ?: 1f
                val redMax = (operation["redMax"] as? Number)?.toFloat() ?: 1f
                val redMinOut = (operation["redMinOut"] as? Number)?.toFloat() ?: 0f
                val redMaxOut = (operation["redMaxOut"] as? Number)?.toFloat() ?: 1f
                val greenMin = (operation["greenMin"] as? Number)?.toFloat() ?: 0f
                val greenMid = (operation["greenMid"] as? Number)?.toFloat() ?: 1f
                val greenMax = (operation["greenMax"] as? Number)?.toFloat() ?: 1f
                val greenMinOut = (operation["greenMinOut"] as? Number)?.toFloat() ?: 0f
                val greenMaxOut = (operation["greenMaxOut"] as? Number)?.toFloat() ?: 1f
                val blueMin = (operation["blueMin"] as? Number)?.toFloat() ?: 0f
                val blueMid = (operation["blueMid"] as? Number)?.toFloat() ?: 1f
                val blueMax = (operation["blueMax"] as? Number)?.toFloat() ?: 1f
                val blueMinOut = (operation["blueMinOut"] as? Number)?.toFloat() ?: 0f
                val blueMaxOut = (operation["blueMaxOut"] as? Number)?.toFloat() ?: 1f
                return o_2().apply {
                    // Setters map v to red, t to green and s to blue, so keep this pairing when
                    // reordering.
                    v(redMin, redMid, redMax, redMinOut, redMaxOut)
                    t(greenMin, greenMid, greenMax, greenMinOut, greenMaxOut)
                    s(blueMin, blueMid, blueMax, blueMinOut, blueMaxOut)
                }
            }
            "Luminance" -> {
                return p_2()
            }
            "WhiteBalance" -> {
                var temperature = (operation["temperature"] as? Number)?.toFloat()
                var tint = (operation["tint"] as? Number)?.toFloat()
                if (temperature == null && tint == null) {
                    return null
                }
                return b0_2().apply {
                    temperature?.also { s(it) }
                    tint?.also { t(it) }
                }
            }
            "MonochromeFilter" -> {
                var color =
                    (operation["color"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }?.toFloatArray()
                var intensity = (operation["intensity"] as? Number)?.toFloat()
                if (color == null && intensity == null)
                    return null
                return r_2().apply {
                    // Color goes to t and intensity to u, not s/t as in the other two-value
                    // filters.
                    color?.also { t(it) }
                    intensity?.also { u(it) }
                }
            }
            "OpacityAdjustment" -> {
                var opacity = operation["opacity"] as? Number ?: return null
                return s_2(opacity.toFloat())
            }
            "RGBAdjustment" -> {
                val red = (operation["red"] as? Number)?.toFloat()
                val green = (operation["green"] as? Number)?.toFloat()
                val blue = (operation["blue"] as? Number)?.toFloat()
                if (red == null && green == null && blue == null) {
                    return null
                }
                return u_2().apply {
                    // Setters map u to red, t to green and s to blue.
                    red?.also { u(it) }
                    green?.also { t(it) }
                    blue?.also { s(it) }
                }
            }
            "Sharpen" -> {
                val sharpness = operation["sharpness"] as? Number
                if (sharpness != null) {
                    return x_2(sharpness.toFloat())
                } else {
                    return null
                }
            }
            "SaturationAdjustment" -> {
                val saturation = operation["saturation"] as? Number ?: return null
                return v_2(saturation.toFloat())
            }


            "Vibrance" -> {
                val vibrance = operation["vibrance"] as? Number
                if (vibrance != null) {
                    return a0_2(vibrance.toFloat())
                } else {
                    return null
                }
            }

            "Solarize" -> {
                val threshold = operation["threshold"] as? Number
                if (threshold != null) {
                    return y_2(threshold.toFloat())
                } else {
                    return null
                }
            }


        }
        return null
    }
}
