/*
 * Handles "process" calls on the "gpu_image" channel by running a set of GPU filters over an image
 * file and saving the result. Each call carries a source path, a target path and a list of
 * operation maps. processImage turns each map into a filter through buildFilter and chains the
 * filters in one group. It renders the decoded bitmap through that group and writes the output as
 * PNG or JPEG, chosen by the target extension. The context is set on attach and cleared on detach,
 * and processImage replies with error "-7" when it is missing.
 */
package gpu.image.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter

/**
 * One instance is both the plugin and the channel's handler, so onAttachedToEngine registers this
 * same object on the channel it creates.
 */
class GpuImagePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Holds the application context from attach to detach; GPUImage needs it, and processImage
     * checks it for null before any work.
     */
    private var context: Context? = null
    /**
     * Assigned only in onAttachedToEngine; onDetachedFromEngine reads it, so a detach with no
     * prior attach would throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // Calls reach onMethodCall only when the Dart side uses this exact channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gpu_image")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        // Only the handler is removed, so later calls on the channel no longer reach this
        // instance.
        channel.setMethodCallHandler(null)
    }

    /**
     * Dispatch is by exact method name: only "process" is served, and any other name is answered
     * with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "process" -> {
                // This cast is outside any try, so a null or non-map argument throws out of
                // onMethodCall instead of producing an error reply.
                processImage(call.arguments as Map<*, *>, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Each branch that returns sends exactly one reply. The steps are: check the context, check
     * that the source exists, build the filters in list order, render, then encode to targetPath.
     */
    private fun processImage(arguments: Map<*, *>, result: MethodChannel.Result) {
        if (context == null) {
            result.error("-7", "context is null", "context is null")
            return
        }
        // These casts are unchecked, so a missing key or a value of the wrong type throws here,
        // before any reply is sent.
        val imagePath = arguments["path"] as String
        val targetPath = arguments["targetPath"] as String
        val operations = arguments["operations"] as List<*>
        val imageFile = File(imagePath)
        // Only existence is checked here, not readability or image format.
        if (!imageFile.exists()) {
            result.error("-1", "文件不存在", imagePath)
            return
        }
        val imageGPU: GPUImage
        try {
            // The filters keep the order of the operations list, and any operation for which
            // buildFilter returns null is skipped with no reply. An empty list, or one where every
            // operation is skipped, still produces a group with no filters.
            var filterList = mutableListOf<GPUImageFilter>()
            operations.forEach { operation ->
                val filter = buildFilter(operation as Map<*, *>)
                if (filter != null)
                    filterList.add(filter)
            }
            // The filtered bitmap is set as the image again before it is read once more below,
            // so the saved bitmap comes from that second pass. decodeFile returns null for a file
            // it cannot decode, and that null is what reaches setImage.
            imageGPU = GPUImage(context)
            imageGPU.setImage(BitmapFactory.decodeFile(imagePath))
            // The group chains its members, so the output of each filter is the input of the next
            // one in list order.
            imageGPU.setFilter(GPUImageFilterGroup(filterList))
            imageGPU.setImage(imageGPU.getBitmapWithFilterApplied())
        } catch (e: Exception) {
            result.error("-2", "图片处理错误", e.toString())
            return
        }
        // This call sits outside both try blocks, so an exception thrown here does not become an
        // error reply.
        val bitmap = imageGPU.getBitmapWithFilterApplied()
        var out: FileOutputStream? = null
        try {
            // FileOutputStream creates or truncates the target file but not its parent
            // directories, so a missing directory fails here and is reported by the catch below.
            out = FileOutputStream(File(targetPath))
            // The extension check ignores case, so "a.PNG" gives PNG, while "a.jpg", "a.webp" or a
            // path with no extension gives JPEG. Quality 100 is the top of the 0–100 range, and
            // PNG ignores it because PNG is lossless.
            bitmap.compress(
                if (targetPath.lowercase().endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                100,
                out
            )
            out.flush()
            // Success carries no value; the output exists only as the file at targetPath.
            result.success(null)
        } catch (e: Exception) {
            println(e.toString())
            // Write failures get the same "-2" code as processing failures, so only the detail
            // text tells the two apart.
            result.error("-2", "图片处理错误", e.toString())
        } finally {
            // Closing runs on both success and failure. A close error is only printed, because the
            // reply has already been sent by then.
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
     * Maps one operation to a filter by its exact "operation" name. It returns null, which makes
     * the caller skip the operation, when the name is unknown or when none of the parameters that
     * case needs are present. Numbers may arrive as any Number type and are converted to Float. A
     * parameter of the wrong type counts as absent through as?, but a list element that is not a
     * Number makes the cast throw.
     */
    private fun buildFilter(operation: Map<*, *>): GPUImageFilter? {
        val name = operation["operation"] as String
        when (name) {
            "Transform" -> {
                val transform3D =
                    (operation["transform3D"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }?.toFloatArray()
                val ignoreAspectRatio = operation["ignoreAspectRatio"] as? Boolean
                val anchorTopLeft = operation["anchorTopLeft"] as? Boolean
                // Without a matrix the operation is dropped, even when the flags were sent.
                if (transform3D == null) {
                    return null
                }
                // The two flags are applied only when sent, otherwise the constructor's values stay.
                return GPUImageTransformFilter().apply {
                    setTransform3D(transform3D)
                    ignoreAspectRatio?.let { setIgnoreAspectRatio(it) }
                    anchorTopLeft?.let { setAnchorTopLeft(it) }
                }
            }
            "ContrastAdjustment" -> {
                // as? binds tighter than ?:, so a missing or non-numeric contrast ends the case
                // with null.
                var contrast = operation["contrast"] as? Number ?: return null
                return GPUImageContrastFilter(contrast.toFloat())
            }
            "FalseColor" -> {
                val first = (operation["first"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }
                    ?.toFloatArray()
                val second = (operation["second"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }
                    ?.toFloatArray()
                // The operation is dropped only when both colors are missing. With one color sent,
                // the other keeps the filter's default. Crosshatch, Haze, Halftone,
                // HighlightsAndShadows, WhiteBalance, MonochromeFilter and RGBAdjustment follow
                // the same rule for their parameters.
                if (first == null && second == null)
                    return null
                return GPUImageFalseColorFilter().apply {
                    first?.also { setFirstColor(it) }
                    second?.also { setSecondColor(it) }
                }
            }
            "LuminanceThreshold" -> {
                var threshold = operation["threshold"] as? Number
                // The if/else has the same effect as the ?: form in the other cases: no threshold
                // means no filter.
                if (threshold != null) {
                    return GPUImageLuminanceThresholdFilter(threshold.toFloat())
                } else {
                    return null
                }
            }
            "Pixellate" -> {
                var fractionalWidthOfAPixel = operation["fractionalWidthOfAPixel"] as? Number
                if (fractionalWidthOfAPixel != null) {
                    // The filter is built with its no-argument constructor, and the single value
                    // is then passed to setPixel.
                    return GPUImagePixelationFilter().apply {
                        setPixel(fractionalWidthOfAPixel.toFloat())
                    }
                } else {
                    return null
                }
            }
            "Crosshatch" -> {
                var crossHatchSpacing = (operation["crossHatchSpacing"] as? Number)?.toFloat()
                var lineWidth = (operation["lineWidth"] as? Number)?.toFloat()
                if (crossHatchSpacing == null && lineWidth == null) {
                    return null
                }
                return GPUImageCrosshatchFilter().apply {
                    crossHatchSpacing?.also { setCrossHatchSpacing(it) }
                    lineWidth?.also { setLineWidth(it) }
                }
            }
            "SepiaToneFilter" -> {
                var intensity = (operation["intensity"] as? Number)?.toFloat()
                // Never null: with no intensity the no-argument GPUImageSepiaToneFilter() is used.
                return intensity?.let { GPUImageSepiaToneFilter(it) } ?: GPUImageSepiaToneFilter()
            }


            "BrightnessAdjustment" -> {
                val brightness = operation["brightness"] as? Number ?: return null
                return GPUImageBrightnessFilter(brightness.toFloat())
            }

            "ColorInversion" -> {
                // This case takes no parameters, so it always yields a filter, and any keys other
                // than "operation" are ignored. Luminance behaves the same way.
                return GPUImageColorInvertFilter()
            }


            "ColorMatrixFilter" -> {
                // The matrix is required and the intensity is optional. When no intensity is sent,
                // setIntensity is not called and the filter keeps its default.
                var matrix = (operation["matrix"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }
                    ?.toFloatArray() ?: return null
                var intensity = (operation["intensity"] as? Number)?.toFloat()
                return GPUImageColorMatrixFilter().apply {
                    setColorMatrix(matrix)
                    intensity?.also { setIntensity(it) }
                }
            }

            "ExposureAdjustment" -> {
                val exposure = operation["exposure"] as? Number ?: return null
                return GPUImageExposureFilter(exposure.toFloat())
            }

            "GammaAdjustment" -> {
                val gamma = operation["gamma"] as? Number ?: return null
                return GPUImageGammaFilter(gamma.toFloat())
            }
            "Haze" -> {
                var distance = (operation["distance"] as? Number)?.toFloat()
                var slope = (operation["slope"] as? Number)?.toFloat()
                if (distance == null && slope == null)
                    return null
                return GPUImageHazeFilter().apply {
                    distance?.also { setDistance(it) }
                    slope?.also { setSlope(it) }
                }
            }

            "Halftone" -> {
                var fractionalWidthOfAPixel = (operation["fractionalWidthOfAPixel"] as? Number)?.toFloat()
                var aspectRatio = (operation["aspectRatio"] as? Number)?.toFloat()
                if (fractionalWidthOfAPixel == null && aspectRatio == null) {
                    return null
                }
                return GPUImageHalftoneFilter().apply {
                    fractionalWidthOfAPixel?.also { setFractionalWidthOfAPixel(it) }
                    aspectRatio?.also { setAspectRatio(it) }
                }
            }
            "HighlightsAndShadows" -> {
                var highlights = (operation["highlights"] as? Number)?.toFloat()
                var shadows = (operation["shadows"] as? Number)?.toFloat()
                if (highlights == null && shadows == null)
                    return null
                return GPUImageHighlightShadowFilter().apply {
                    highlights?.also { setHighlights(it) }
                    shadows?.also { setShadows(it) }
                }
            }

            "HueAdjustment" -> {
                val hue = operation["hue"] as? Number ?: return null
                return GPUImageHueFilter(hue.toFloat())
            }
            "LevelsAdjustment" -> {
                // Every value has a default, so this case never returns null. The defaults are min
                // 0, mid 1, max 1, minOut 0 and maxOut 1. For example, sending only redMin = 0.2
                // gives setRedMin(0.2, 1, 1, 0, 1), and green and blue each get (0, 1, 1, 0, 1).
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
                return GPUImageLevelsFilter().apply {
                    // Each setXMin call takes all five values of one channel, in the order min,
                    // mid, max, minOut, maxOut.
                    setRedMin(redMin, redMid, redMax, redMinOut, redMaxOut)
                    setGreenMin(greenMin, greenMid, greenMax, greenMinOut, greenMaxOut)
                    setBlueMin(blueMin, blueMid, blueMax, blueMinOut, blueMaxOut)
                }
            }
            "Luminance" -> {
                return GPUImageLuminanceFilter()
            }
            "WhiteBalance" -> {
                var temperature = (operation["temperature"] as? Number)?.toFloat()
                var tint = (operation["tint"] as? Number)?.toFloat()
                if (temperature == null && tint == null) {
                    return null
                }
                return GPUImageWhiteBalanceFilter().apply {
                    temperature?.also { setTemperature(it) }
                    tint?.also { setTint(it) }
                }
            }
            "MonochromeFilter" -> {
                // The color list is passed to setColor at whatever length was sent.
                var color =
                    (operation["color"] as? List<*>)?.map { it as Number }?.map { it.toFloat() }?.toFloatArray()
                var intensity = (operation["intensity"] as? Number)?.toFloat()
                if (color == null && intensity == null)
                    return null
                return GPUImageMonochromeFilter().apply {
                    color?.also { setColor(it) }
                    intensity?.also { setIntensity(it) }
                }
            }
            "OpacityAdjustment" -> {
                var opacity = operation["opacity"] as? Number ?: return null
                return GPUImageOpacityFilter(opacity.toFloat())
            }
            "RGBAdjustment" -> {
                val red = (operation["red"] as? Number)?.toFloat()
                val green = (operation["green"] as? Number)?.toFloat()
                val blue = (operation["blue"] as? Number)?.toFloat()
                // Sending only green = 1.2, for example, builds the filter, calls only setGreen
                // and leaves red and blue at their defaults.
                if (red == null && green == null && blue == null) {
                    return null
                }
                return GPUImageRGBFilter().apply {
                    red?.also { setRed(it) }
                    green?.also { setGreen(it) }
                    blue?.also { setBlue(it) }
                }
            }
            "Sharpen" -> {
                val sharpness = operation["sharpness"] as? Number
                if (sharpness != null) {
                    return GPUImageSharpenFilter(sharpness.toFloat())
                } else {
                    return null
                }
            }
            "SaturationAdjustment" -> {
                val saturation = operation["saturation"] as? Number ?: return null
                return GPUImageSaturationFilter(saturation.toFloat())
            }


            "Vibrance" -> {
                // A missing vibrance drops the operation, the same as Sharpen and Solarize.
                val vibrance = operation["vibrance"] as? Number
                if (vibrance != null) {
                    return GPUImageVibranceFilter(vibrance.toFloat())
                } else {
                    return null
                }
            }

            "Solarize" -> {
                val threshold = operation["threshold"] as? Number
                if (threshold != null) {
                    return GPUImageSolarizeFilter(threshold.toFloat())
                } else {
                    return null
                }
            }


        }
        // Reached for any name not matched above. Because matching is exact, a name that differs
        // only in case also ends here.
        return null
    }
}
