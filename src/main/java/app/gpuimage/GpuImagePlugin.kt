/*
 * Receives "process" calls on the Flutter method channel "gpu_image". It turns each entry of an
 * operations list into a GPUImage filter, runs all of them as one filter group on the bitmap
 * decoded from a source path, and writes the result to a target path as PNG or JPEG.
 * onAttachedToEngine must run first, because it stores the application context and registers this
 * object as the channel handler; onDetachedFromEngine clears both. Control flows onMethodCall →
 * processImage → createFilter once per operation, and the outcome goes back through the channel's
 * Result as a success or a coded error.
 */
package app.gpuimage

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

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.FileOutputStream

/**
 * Plugin object that is both the engine attachment point and the handler for the channel it
 * creates.
 */
class GpuImagePlugin : FlutterPlugin, MethodCallHandler {
  /**
   * Assigned only in onAttachedToEngine, so it must be attached before onDetachedFromEngine reads
   * it.
   */
  private lateinit var channel: MethodChannel
  /**
   * Null until attached and again after detaching; processImage checks it and answers error "-7"
   * when it is missing.
   */
  private var context: Context? = null
  /**
   * Picks a filter by the "operation" string and sets it up from the other keys of the same map.
   * It returns null for unknown names or when required parameters are missing, and processImage
   * drops those entries. A missing or non-string "operation" throws instead of returning null.
   * Optional parameters that are absent are never set, so the filter keeps the library's own
   * default for them.
   */
  fun createFilter(operation: Map<*, *>): GPUImageFilter? {
    return when (operation["operation"] as String) {
      "Transform" -> {
        // The matrix is required, so a missing value or a non-list gives no filter. A list element
        // that is not a number throws ClassCastException, which processImage reports as "-2".
        val transform3D = (operation["transform3D"] as? List<*>)
          ?.map { (it as Number).toFloat() }
          ?.toFloatArray()
          ?: return null
        // With as? Boolean, a missing key or a wrong type becomes null and the matching setter is
        // skipped.
        val ignoreAspectRatio = operation["ignoreAspectRatio"] as? Boolean
        val anchorTopLeft = operation["anchorTopLeft"] as? Boolean
        GPUImageTransformFilter().apply {
          setTransform3D(transform3D)
          ignoreAspectRatio?.let { setIgnoreAspectRatio(it) }
          anchorTopLeft?.let { setAnchorTopLeft(it) }
        }
      }

      "HighlightsAndShadows" -> {
        val highlights = (operation["highlights"] as? Number)?.toFloat()
        val shadows = (operation["shadows"] as? Number)?.toFloat()
        // Same pattern as the cases below: the filter is built if at least one parameter is
        // present, and only the given ones are set. For example, {"highlights": 0.5} sets
        // highlights and leaves shadows at its default.
        if (highlights == null && shadows == null) return null
        GPUImageHighlightShadowFilter().apply {
          highlights?.let { setHighlights(it) }
          shadows?.let { setShadows(it) }
        }
      }

      "Halftone" -> {
        val fractionalWidthOfAPixel = (operation["fractionalWidthOfAPixel"] as? Number)?.toFloat()
        val aspectRatio = (operation["aspectRatio"] as? Number)?.toFloat()
        if (fractionalWidthOfAPixel == null && aspectRatio == null) return null
        GPUImageHalftoneFilter().apply {
          fractionalWidthOfAPixel?.let { setFractionalWidthOfAPixel(it) }
          aspectRatio?.let { setAspectRatio(it) }
        }
      }

      "Haze" -> {
        val distance = (operation["distance"] as? Number)?.toFloat()
        val slope = (operation["slope"] as? Number)?.toFloat()
        if (distance == null && slope == null) return null
        GPUImageHazeFilter().apply {
          distance?.let { setDistance(it) }
          slope?.let { setSlope(it) }
        }
      }

      "WhiteBalance" -> {
        val temperature = (operation["temperature"] as? Number)?.toFloat()
        val tint = (operation["tint"] as? Number)?.toFloat()
        if (temperature == null && tint == null) return null
        GPUImageWhiteBalanceFilter().apply {
          temperature?.let { setTemperature(it) }
          tint?.let { setTint(it) }
        }
      }

      "RGBAdjustment" -> {
        val red = (operation["red"] as? Number)?.toFloat()
        val green = (operation["green"] as? Number)?.toFloat()
        val blue = (operation["blue"] as? Number)?.toFloat()
        // All three channels missing drops the operation; any single channel is enough.
        if (red == null && green == null && blue == null) return null
        GPUImageRGBFilter().apply {
          red?.let { setRed(it) }
          green?.let { setGreen(it) }
          blue?.let { setBlue(it) }
        }
      }

      "LevelsAdjustment" -> {
        // This case never returns null, because every missing value falls back to min 0, mid 1,
        // max 1, minOut 0, maxOut 1. For example, {"redMid": 0.8} gives red (0, 0.8, 1, 0, 1),
        // while green and blue keep all defaults.
        val rMin = (operation["redMin"] as? Number)?.toFloat() ?: 0.0f
        val rMid = (operation["redMid"] as? Number)?.toFloat() ?: 1.0f
        val rMax = (operation["redMax"] as? Number)?.toFloat() ?: 1.0f
        val rMinOut = (operation["redMinOut"] as? Number)?.toFloat() ?: 0.0f
        val rMaxOut = (operation["redMaxOut"] as? Number)?.toFloat() ?: 1.0f

        val gMin = (operation["greenMin"] as? Number)?.toFloat() ?: 0.0f
        val gMid = (operation["greenMid"] as? Number)?.toFloat() ?: 1.0f
        val gMax = (operation["greenMax"] as? Number)?.toFloat() ?: 1.0f
        val gMinOut = (operation["greenMinOut"] as? Number)?.toFloat() ?: 0.0f
        val gMaxOut = (operation["greenMaxOut"] as? Number)?.toFloat() ?: 1.0f

        val bMin = (operation["blueMin"] as? Number)?.toFloat() ?: 0.0f
        val bMid = (operation["blueMid"] as? Number)?.toFloat() ?: 1.0f
        val bMax = (operation["blueMax"] as? Number)?.toFloat() ?: 1.0f
        val bMinOut = (operation["blueMinOut"] as? Number)?.toFloat() ?: 0.0f
        val bMaxOut = (operation["blueMaxOut"] as? Number)?.toFloat() ?: 1.0f

        // The explicit return leaves createFilter directly, which gives the same result as
        // yielding the value from the when.
        return GPUImageLevelsFilter().apply {
          setRedMin(rMin, rMid, rMax, rMinOut, rMaxOut)
          setGreenMin(gMin, gMid, gMax, gMinOut, gMaxOut)
          setBlueMin(bMin, bMid, bMax, bMinOut, bMaxOut)
        }
      }

      "ContrastAdjustment" -> {
        // A missing or non-number value drops the operation. Number accepts either an Int or a
        // Double from the channel, so 2 becomes 2.0f.
        val contrast = operation["contrast"] as? Number ?: return null
        GPUImageContrastFilter(contrast.toFloat())
      }

      "ColorInversion" -> GPUImageColorInvertFilter()

      "ColorMatrixFilter" -> {
        // The matrix is required and intensity is optional; list elements are converted as in
        // Transform.
        val matrix = (operation["matrix"] as? List<*>)
          ?.map { (it as Number).toFloat() }
          ?.toFloatArray()
          ?: return null
        val intensity = (operation["intensity"] as? Number)?.toFloat()
        GPUImageColorMatrixFilter().apply {
          setColorMatrix(matrix)
          intensity?.let { setIntensity(it) }
        }
      }

      "BrightnessAdjustment" -> {
        val brightness = operation["brightness"] as? Number ?: return null
        GPUImageBrightnessFilter(brightness.toFloat())
      }

      "SaturationAdjustment" -> {
        val saturation = operation["saturation"] as? Number ?: return null
        GPUImageSaturationFilter(saturation.toFloat())
      }

      "Pixellate" -> {
        // The width value is passed on through setPixel.
        val fractionalWidthOfAPixel = operation["fractionalWidthOfAPixel"] as? Number ?: return null
        GPUImagePixelationFilter().apply {
          setPixel(fractionalWidthOfAPixel.toFloat())
        }
      }

      "SepiaToneFilter" -> {
        // Never returns null: without an intensity the no-argument constructor and its default are
        // used.
        val intensity = (operation["intensity"] as? Number)?.toFloat()
        if (intensity != null) {
          GPUImageSepiaToneFilter(intensity)
        } else {
          GPUImageSepiaToneFilter()
        }
      }

      "OpacityAdjustment" -> {
        val opacity = operation["opacity"] as? Number ?: return null
        GPUImageOpacityFilter(opacity.toFloat())
      }

      "LuminanceThreshold" -> {
        val threshold = operation["threshold"] as? Number ?: return null
        GPUImageLuminanceThresholdFilter(threshold.toFloat())
      }

      "MonochromeFilter" -> {
        // Color is optional here, unlike Transform's matrix, but the operation is dropped if both
        // color and intensity are missing.
        val color = (operation["color"] as? List<*>)
          ?.map { (it as Number).toFloat() }
          ?.toFloatArray()
        val intensity = (operation["intensity"] as? Number)?.toFloat()
        if (color == null && intensity == null) return null
        GPUImageMonochromeFilter().apply {
          color?.let { setColor(it) }
          intensity?.let { setIntensity(it) }
        }
      }

      "HueAdjustment" -> {
        val hue = operation["hue"] as? Number ?: return null
        GPUImageHueFilter(hue.toFloat())
      }

      "Vibrance" -> {
        val vibrance = operation["vibrance"] as? Number ?: return null
        GPUImageVibranceFilter(vibrance.toFloat())
      }

      "Crosshatch" -> {
        val crossHatchSpacing = (operation["crossHatchSpacing"] as? Number)?.toFloat()
        val lineWidth = (operation["lineWidth"] as? Number)?.toFloat()
        if (crossHatchSpacing == null && lineWidth == null) return null
        GPUImageCrosshatchFilter().apply {
          crossHatchSpacing?.let { setCrossHatchSpacing(it) }
          lineWidth?.let { setLineWidth(it) }
        }
      }

      "Luminance" -> GPUImageLuminanceFilter()

      "GammaAdjustment" -> {
        val gamma = operation["gamma"] as? Number ?: return null
        GPUImageGammaFilter(gamma.toFloat())
      }

      "Solarize" -> {
        val threshold = operation["threshold"] as? Number ?: return null
        GPUImageSolarizeFilter(threshold.toFloat())
      }

      "Sharpen" -> {
        val sharpness = operation["sharpness"] as? Number ?: return null
        GPUImageSharpenFilter(sharpness.toFloat())
      }

      "FalseColor" -> {
        // Either colour list alone is enough to build the filter; each one that is present is
        // converted like the Transform matrix.
        val first = (operation["first"] as? List<*>)
          ?.map { (it as Number).toFloat() }
          ?.toFloatArray()
        val second = (operation["second"] as? List<*>)
          ?.map { (it as Number).toFloat() }
          ?.toFloatArray()
        if (first == null && second == null) return null
        GPUImageFalseColorFilter().apply {
          first?.let { setFirstColor(it) }
          second?.let { setSecondColor(it) }
        }
      }

      "ExposureAdjustment" -> {
        val exposure = operation["exposure"] as? Number ?: return null
        GPUImageExposureFilter(exposure.toFloat())
      }

      else -> null
    }
  }

  /**
   * Reads "path", "targetPath" and "operations", applies the filters, and writes the file. It
   * reports "-7" for a missing context, "-1" for a missing source file, and "-2" for any exception
   * while filtering or writing.
   */
  fun processImage(arguments: Map<*, *>, result: Result) {
    // result.error returns Unit, so this elvis both reports the error and leaves the method.
    val context = context ?: return result.error("-7", "context is null", "context is null")
    val path = arguments["path"] as String
    val targetPath = arguments["targetPath"] as String
    val operations = arguments["operations"] as List<*>
    val originFile = File(path)
    // The source path is sent back as the error details.
    if (!originFile.exists()) {
      result.error("-1", "\u6587\u4ef6\u4e0d\u5b58\u5728", path)
      return
    }
    val gpuImage: GPUImage
    try {
      val filters = ArrayList<GPUImageFilter>()
      // Operations for which createFilter returns null are skipped through continue. Malformed
      // entries throw instead and land in the catch below. An empty list gives an empty filter
      // group.
      for (operation in operations) {
        filters.add(createFilter(operation as Map<*, *>) ?: continue)
      }
      gpuImage = GPUImage(context)
      // Order matters here: decode the source, set the group, render it, then make the rendered
      // bitmap the current image before it is read again below.
      gpuImage.setImage(BitmapFactory.decodeFile(path))
      gpuImage.setFilter(GPUImageFilterGroup(filters))
      gpuImage.setImage(gpuImage.getBitmapWithFilterApplied())
    } catch (e: Exception) {
      result.error("-2", "\u56fe\u7247\u5904\u7406\u9519\u8bef", e.toString())
      return
    }
    // This is the bitmap that gets compressed to the target file.
    val bitmap: Bitmap = gpuImage.getBitmapWithFilterApplied()
    var out: FileOutputStream? = null
    try {
      out = FileOutputStream(File(targetPath))
      // The format is chosen by extension, ignoring case: "a.PNG" gives PNG, while "a.jpg" or any
      // other ending gives JPEG. Quality is 100.
      bitmap.compress(
        if (targetPath.lowercase().endsWith(".png")) {
          Bitmap.CompressFormat.PNG
        } else {
          Bitmap.CompressFormat.JPEG
        }, 100, out
      )
      out.flush()
      // Success carries no value; the caller reads the output from targetPath.
      result.success(null)
    } catch (e: Exception) {
      println(e.toString())
      result.error("-2", "\u56fe\u7247\u5904\u7406\u9519\u8bef", e.toString())
    } finally {
      try {
        out?.close()
      } catch (e: Exception) {
        println(e.toString())
      }
    }
  }

  /**
   * Keeps the application context for GPUImage and starts routing "gpu_image" calls to
   * onMethodCall.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gpu_image")
    channel.setMethodCallHandler(this)
  }

  /**
   * Clearing context makes later processImage calls answer "-7"; removing the handler stops
   * further calls from arriving.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = null
    channel.setMethodCallHandler(null)
  }

  /**
   * Only "process" is handled, and its arguments must be a map; every other method name gets
   * notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "process") {
      processImage(call.arguments as Map<*, *>, result)
    } else {
      result.notImplemented()
    }
  }
}
