/*
 * Reduces a bitmap to the colours of one fixed palette and returns a new bitmap of the requested
 * size. dither() fills static fields that ditherPixel() and nearestIndex() then read, so those two
 * depend on dither() having run first. With dithering off, each pixel takes its nearest palette
 * colour. With dithering on, Floyd–Steinberg-style error diffusion runs over two rolling row
 * buffers. The source is never resized here: pixels outside it become a checkerboard, and source
 * areas beyond the target are cropped.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public class BitmapDither {
	/**
	 * Each dither() call overwrites these shared fields, so they describe only the most recent
	 * call.
	 */
	public static Bitmap srcBitmap, dstBitmap;
	public static int    dstWidth, dstHeight, srcWidth, srcHeight;
	public static int[]  palette;

	/**
	 * The colorMode argument of dither() indexes this table directly, so an index outside 0..9
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static int[][] PALETTES = {
			// BW_INDICES
			{Color.BLACK, Color.WHITE},
			// BWR_INDICES
			{Color.BLACK, Color.WHITE, Color.RED},
			// BWRY_INDICES
			{Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW},
			// BWRYBG_INDICES
			{
					Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN,
					Color.BLUE},
			// BWG_INDICES
			{Color.BLACK, Color.WHITE, Color.GRAY},
			// BWGR_INDICES
			{Color.BLACK, Color.WHITE, Color.GRAY, Color.RED},
			// WB_INDICES
			{Color.BLACK, Color.WHITE},
			// WBY_INDICES
			{Color.BLACK, Color.WHITE, Color.YELLOW},
			new int[0],
			// ALL_INDICES
			{
					Color.BLACK, Color.WHITE,
					Color.GREEN, Color.BLUE,
					Color.RED, Color.YELLOW,
					0xFFFF8000
			}
	};

	/**
	 * Returns the squared RGB distance without a square root, which is enough for comparing
	 * distances. Example: (200,200,200) against white gives 3·55² = 9075.
	 */
	public static double colorDistance(double r, double g, double b, int color) {
		double dr = r - Color.red(color);
		double dg = g - Color.green(color);
		double db = b - Color.blue(color);
		return dr * dr + dg * dg + db * db;
	}

	/**
	 * Scans the static palette for the smallest distance. The strict < keeps the lower index on
	 * ties. Example: (200,200,200) is 9075 from white and 120000 from black, so white wins.
	 */
	public static int nearestIndex(double r, double g, double b) {
		int    bestIndex = 0;
		double best      = colorDistance(r, g, b, palette[0]);
		for (int i = 1; i < palette.length; ++i) {
			double distance = colorDistance(r, g, b, palette[i]);
			if (distance < best) {
				best = distance;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	public static int nearestColorIndex(int color) {
		return nearestIndex(Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Inside the source, reads the pixel with getPixel and maps it to its nearest colour. Outside,
	 * returns palette[1] where x+y is even and palette[0] where it is odd, so (0,0) gets
	 * palette[1].
	 */
	public static int ditherPixel(int x, int y) {
		if (x < srcWidth && y < srcHeight) {
			int color = srcBitmap.getPixel(x, y);
			return palette[nearestColorIndex(color)];
		}
		return palette[(x + y) % 2 == 0 ? 1 : 0];
	}
	/**
	 * Scales both axes independently with a filtered matrix. Example: a 400×300 bitmap with
	 * 200×150 gives a scale of 0.5 on each axis.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int    width  = bitmap.getWidth();
		int    height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) newWidth / width, (float) newHeight / height);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * The target takes the source's config. Its width and height come from newWidth and newHeight,
	 * not from scaling the source.
	 */
	public static Bitmap dither(
			Bitmap bitmap, boolean dither, int newWidth, int newHeight, int colorMode) {
		BitmapDither.srcBitmap = bitmap;
		BitmapDither.dstBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
		BitmapDither.palette = PALETTES[colorMode];
		BitmapDither.dstWidth = dstBitmap.getWidth();
		BitmapDither.dstHeight = dstBitmap.getHeight();
		BitmapDither.srcWidth = srcBitmap.getWidth();
		BitmapDither.srcHeight = srcBitmap.getHeight();
		int[] sourcePixels = new int[srcWidth * srcHeight];
		int[] targetPixels = new int[dstWidth * dstHeight];
		srcBitmap.getPixels(sourcePixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		// Without dithering, each target pixel goes through ditherPixel, which reads the source
		// with getPixel rather than using sourcePixels.
		if (!dither) {
			int pixelIndex = 0;
			for (int y = 0; y < dstHeight; ++y)
				for (int x = 0; x < dstWidth; ++x)
					targetPixels[pixelIndex++] = ditherPixel(x, y);
		} else {
			// buffer[currentRow] holds error already pushed into row y, and buffer[targetRow]
			// collects error for row y+1. Each buffer stores three doubles (R, G, B) per target
			// column.
			int currentRow = 0;
			int targetRow = 1;
			double[][] buffer = new double[2][];
			buffer[0] = new double[dstWidth * 3];
			buffer[1] = new double[dstWidth * 3];

			// First line
			for (int x = 0; x < dstWidth; ++x) {
				buffer[1][3 * x] = 0;
				buffer[1][3 * x + 1] = 0;
				buffer[1][3 * x + 2] = 0;
			}

			int pixelIndex = 0;
			for (int y = 0; y < dstHeight; ++y) {
				// Rows below the source get the checkerboard and skip the swap, so the pending
				// error buffers stay as they were.
				if (y >= srcHeight) {
					for (int x = 0; x < dstWidth; ++x)
						targetPixels[pixelIndex++] = palette[(x + y) % 2 == 0 ? 1 : 0];
					continue;
				}
				// The swap turns last row's "next" buffer into this row's input. The old input is
				// then cleared to collect error for the row below. On y=0 the input is buffer[1],
				// which was zeroed above.
				int tmpRow = targetRow;
				targetRow = currentRow;
				currentRow = tmpRow;
				for (int x = 0; x < dstWidth; ++x) {
					buffer[targetRow][3 * x] = 0;
					buffer[targetRow][3 * x + 1] = 0;
					buffer[targetRow][3 * x + 2] = 0;
				}
				for (int x = 0; x < dstWidth; ++x) {
					// Columns past the source width get the checkerboard and spread no error.
					if (x >= srcWidth) {
						targetPixels[pixelIndex++] = palette[(x + y) % 2 == 0 ? 1 : 0];
						continue;
					}
					int    sourcePixel   = sourcePixels[y * srcWidth + x];
					// Adding the diffused error can push channels outside 0..255. These values
					// stay as doubles and are not clamped before matching.
					double r             = Color.red(sourcePixel) + buffer[currentRow][3 * x];
					double g             = Color.green(sourcePixel) + buffer[currentRow][3 * x + 1];
					double b             = Color.blue(sourcePixel) + buffer[currentRow][3 * x + 2];
					int    targetPixel   = palette[nearestIndex(r, g, b)];
					targetPixels[pixelIndex++] = targetPixel;
					// The error is measured against the chosen palette colour and can be negative.
					double quantErrorR   = r - Color.red(targetPixel);
					double quantErrorG   = g - Color.green(targetPixel);
					double quantErrorB   = b - Color.blue(targetPixel);
					// Weights in each branch sum to 16, so the whole error is passed on: left
					// 7+2+7, right 7+9, interior 3+5+1+7.
					if (x == 0) {
						// left border
						addError(buffer[targetRow], x, quantErrorR, quantErrorG, quantErrorB, 7.0); // (x, y + 1)
						addError(buffer[targetRow], x + 1, quantErrorR, quantErrorG, quantErrorB, 2.0); // (x + 1, y + 1)
						addError(buffer[currentRow], x + 1, quantErrorR, quantErrorG, quantErrorB, 7.0); // (x + 1, y)
					} else if (x == dstWidth - 1) {
						// right border
						addError(buffer[targetRow], x - 1, quantErrorR, quantErrorG, quantErrorB, 7.0); // (x - 1, y + 1)
						addError(buffer[targetRow], x, quantErrorR, quantErrorG, quantErrorB, 9.0); // (x, y + 1)
					} else {
						// distribute error
						addError(buffer[targetRow], x - 1, quantErrorR, quantErrorG, quantErrorB, 3.0); // (x - 1, y + 1)
						addError(buffer[targetRow], x, quantErrorR, quantErrorG, quantErrorB, 5.0); // (x, y + 1)
						addError(buffer[targetRow], x + 1, quantErrorR, quantErrorG, quantErrorB, 1.0); // (x + 1, y + 1)
						addError(buffer[currentRow], x + 1, quantErrorR, quantErrorG, quantErrorB, 7.0); // (x + 1, y)
					}
				}
			}
		}
		dstBitmap.setPixels(targetPixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
		return dstBitmap;
	}

	// Adds weight/16 of the quantization error to the RGB entry of pixel x.
	public static void addError(double[] buffer, int x, double errorR, double errorG, double errorB, double weight) {
		int index = x * 3;
		// Example: an error of 32 with weight 7 adds 32·7/16 = 14 to the channel.
		buffer[index] += errorR * weight / 16.0;
		buffer[index + 1] += errorG * weight / 16.0;
		buffer[index + 2] += errorB * weight / 16.0;
	}
}
