/*
 * Runs the gpu_image channel's process method and checks what it produces: the leading bytes of
 * the written file, and the filter group given to the most recent shadowed GPUImage. process packs
 * a source path, a target path and an operation list into the call's argument map. rendered reads
 * back that group's filters in the order the operations asked for them. It only sees the last
 * GPUImage, so each check on filters has to follow the process call it concerns.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import host.DartSide;
import renderer.ShadowGPUImage;

/** Job 17: channel gpu_image. */
public class GpuImageTest extends AppTest {

	/**
	 * Every call goes to method process. The reply's result, errorCode and notImplemented fields
	 * carry the outcome.
	 */
	private DartSide.Reply process(String source, String target, List<Map<String, Object>> operations) {
		return call("gpu_image", "process", Map.of("path", source, "targetPath", target, "operations", operations));
	}

	/**
	 * The cast assumes the filter set on the last GPUImage is a GPUImageFilterGroup, even when
	 * only one operation was sent.
	 */
	private List<GPUImageFilter> rendered() {
		return ((GPUImageFilterGroup) ShadowGPUImage.last.getFilter()).getFilters();
	}

	@Test
	public void processWritesTheFilteredPictureByItsExtension() throws Exception {
		String source = pngFile(whiteOverRed(30, 20)).getPath();
		File png = File.createTempFile("filtered", ".png");
		// The upper-case extension still has to give JPEG bytes, so the test expects the format
		// check to ignore case.
		File jpg = File.createTempFile("filtered", ".JPG");
		List<Map<String, Object>> operations = List.of(Map.of("operation", "ColorInversion"), Map.of("operation", "Luminance"));

		assertNull((process(source, png.getPath(), operations)).result);
		// Two operations give a group of two filters. This is read straight after the PNG call,
		// before the JPEG call makes another GPUImage.
		assertEquals(2, rendered().size());
		// A PNG file begins 0x89 'P' 'N' 'G' and a JPEG file begins FF D8. The target's extension
		// alone decides which one is written.
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
		assertNull((process(source, jpg.getPath(), operations)).result);
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(jpg.toPath()), 2));

		// A missing source fails with error code "-1", not with an exception.
		assertEquals("-1", (process("/no/such/picture.png", png.getPath(), operations)).errorCode);
		// A method the channel does not know is answered as not implemented.
		assertTrue(call("gpu_image", "resize", null).notImplemented);
	}

	@Test
	public void operationsBuildTheirFiltersInOrderAndDropTheIncomplete() throws Exception {
		List<Map<String, Object>> operations = List.of(
				Map.of("operation", "RGBAdjustment", "red", 0.5, "blue", 2),
				Map.of("operation", "Sketch"),
				Map.of("operation", "ContrastAdjustment"),
				Map.of("operation", "Crosshatch", "lineWidth", 0.01),
				Map.of("operation", "LevelsAdjustment", "greenMin", 0.2),
				Map.of("operation", "MonochromeFilter", "color", List.of(1, 0.5, 0)),
				Map.of("operation", "SepiaToneFilter"));
		// Only the filters are checked here, so the reply is ignored.
		process(pngFile(whiteOverRed(8, 8)).getPath(), File.createTempFile("filtered", ".png").getPath(), operations);

		List<GPUImageFilter> filters = rendered();
		// Seven operations give five filters. Sketch and ContrastAdjustment, sent with no
		// parameters, produce none, while SepiaToneFilter, also sent with none, is kept.
		assertEquals(5, filters.size());
		GPUImageRGBFilter rgb = (GPUImageRGBFilter) filters.get(0);
		assertEquals(0.5f, (float) ReflectionHelpers.getField(rgb, "red"), 0f);
		// Green was not sent and reads 1.0. Blue was sent as the int 2 and reads 2.0f.
		assertEquals(1.0f, (float) ReflectionHelpers.getField(rgb, "green"), 0f);
		assertEquals(2.0f, (float) ReflectionHelpers.getField(rgb, "blue"), 0f);
		GPUImageCrosshatchFilter crosshatch = (GPUImageCrosshatchFilter) filters.get(1);
		assertEquals(0.01f, (float) ReflectionHelpers.getField(crosshatch, "lineWidth"), 0f);
		// Only lineWidth was sent, yet spacing reads 0.03.
		assertEquals(0.03f, (float) ReflectionHelpers.getField(crosshatch, "crossHatchSpacing"), 0f);
		GPUImageLevelsFilter levels = (GPUImageLevelsFilter) filters.get(2);
		// Only greenMin was sent, so the red and blue minimums stay 0.
		assertArrayEquals(new float[]{0f, 0.2f, 0f}, (float[]) ReflectionHelpers.getField(levels, "min"), 0f);
		// The list of ints and doubles [1, 0.5, 0] arrives as the float array {1, 0.5, 0}.
		assertArrayEquals(new float[]{1f, 0.5f, 0f}, (float[]) ReflectionHelpers.getField(filters.get(3), "color"), 0f);
		assertTrue(filters.get(3) instanceof GPUImageMonochromeFilter);
		assertTrue(filters.get(4) instanceof GPUImageSepiaToneFilter);
	}
}
