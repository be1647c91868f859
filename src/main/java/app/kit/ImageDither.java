/*
 * Reduces a bitmap to a small palette chosen by colorFlag, writing a width-by-height result by
 * nearest-color mapping or, when isEnhance is set, by error diffusion. ditherBitmap first stores
 * the source, palette and sizes in static fields that paletteColorAt and closestPaletteIndex read,
 * so those helpers need it to have run and overlapping calls would mix state. Output pixels beyond
 * the source area get a checkerboard of palette entries 1 and 0. scaleBitmap and centerCrop resize
 * a source separately.
 */
package app.kit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public abstract class ImageDither {

	public static Bitmap ditherBitmap(Bitmap original, boolean isEnhance, int width, int height, int colorFlag) {
		sourceBitmap = original;
		outputBitmap = Bitmap.createBitmap(width, height, original.getConfig());
		// colorFlag must select a non-empty palette, index 0, 1, 4, 6 or 7; an empty entry makes
		// the palette[0] lookup throw.
		palette = palettes[colorFlag];
		outputWidth = outputBitmap.getWidth();
		outputHeight = outputBitmap.getHeight();
		imageWidth = sourceBitmap.getWidth();
		imageHeight = sourceBitmap.getHeight();

		int[] sourcePixels = new int[imageWidth * imageHeight];
		int[] destPixels = new int[outputWidth * outputHeight];

		sourceBitmap.getPixels(sourcePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		if (!isEnhance) {
			int index = 0;
			for (int y = 0; y < outputHeight; y++) {
				for (int x = 0; x < outputWidth; x++, index++) {
					destPixels[index] = paletteColorAt(x, y);
				}
			}
		} else {
			// 误差扩散抖动，两行误差缓冲交替使用
			double[][] rgbError = new double[2][0];
			// Each buffer holds three doubles (red, green, blue) per output column; one gathers
			// error for the row being drawn, the other for the row below.
			rgbError[0] = new double[outputWidth * 3];
			rgbError[1] = new double[outputWidth * 3];

			for (int i = 0; i < outputWidth; i++) {
				rgbError[1][i * 3 + 0] = 0;
				rgbError[1][i * 3 + 1] = 0;
				rgbError[1][i * 3 + 2] = 0;
			}

			int currentRow = 0;
			int nextRow = 1;
			int index = 0;
			for (int y = 0; y < outputHeight; y++) {
				if (y >= imageHeight) {
					for (int x = 0; x < outputWidth; x++, index++) {
						destPixels[index] = palette[(x + y) % 2 == 0 ? 1 : 0];
					}
				} else {
					// Swapping before the row means the first source row reads buffer 1, zeroed
					// above, and the other buffer is cleared to collect error for the next row.
					int t = currentRow;
					currentRow = nextRow;
					nextRow = t;

					for (int i = 0; i < outputWidth; i++) {
						rgbError[nextRow][i * 3 + 0] = 0;
						rgbError[nextRow][i * 3 + 1] = 0;
						rgbError[nextRow][i * 3 + 2] = 0;
					}
					for (int x = 0; x < outputWidth; x++) {
						if (x >= imageWidth) {
							destPixels[index++] = palette[(x + y) % 2 == 0 ? 1 : 0];
						} else {
							int c = sourcePixels[y * imageWidth + x];

							// Added error can push channels outside 0 to 255; the distance search
							// accepts that without clamping.
							double r = Color.red(c) + rgbError[currentRow][x * 3 + 0];
							double g = Color.green(c) + rgbError[currentRow][x * 3 + 1];
							double b = Color.blue(c) + rgbError[currentRow][x * 3 + 2];

							int paletteColor = palette[closestPaletteIndex(r, g, b)];
							destPixels[index++] = paletteColor;

							double dr = r - Color.red(paletteColor);
							double dg = g - Color.green(paletteColor);
							double db = b - Color.blue(paletteColor);

							// Weights are sixteenths: the first column sends 7 below, 2
							// below-right and 7 right, the last column 7 below-left and 9 below,
							// both totalling 16.
							if (x == 0) {
								distributeError(rgbError[nextRow], x, dr, dg, db, 7.0);
								distributeError(rgbError[nextRow], x + 1, dr, dg, db, 2.0);
								distributeError(rgbError[currentRow], x + 1, dr, dg, db, 7.0);
							} else if (x == outputWidth - 1) {
								distributeError(rgbError[nextRow], x - 1, dr, dg, db, 7.0);
								distributeError(rgbError[nextRow], x, dr, dg, db, 9.0);
							} else {
								// Interior weights total 8/16, so half the error spreads; for dr =
								// 32 the right neighbour gets 7, below 5, below-left 3 and
								// below-right 2.
								distributeError(rgbError[nextRow], x - 1, dr, dg, db, 1.5);
								distributeError(rgbError[nextRow], x, dr, dg, db, 2.5);
								distributeError(rgbError[nextRow], x + 1, dr, dg, db, 1.0);
								distributeError(rgbError[currentRow], x + 1, dr, dg, db, 3.5);
							}

						}
					}
				}
			}
		}
		outputBitmap.setPixels(destPixels, 0, outputWidth, 0, 0, outputWidth, outputHeight);
		return outputBitmap;
	}

	public static void distributeError(double[] transferRow, int x,
										double dr, double dg, double db, double ratio) {
		transferRow[x * 3 + 0] += dr * ratio / 16.0;
		transferRow[x * 3 + 1] += dg * ratio / 16.0;
		transferRow[x * 3 + 2] += db * ratio / 16.0;
	}

	public static Bitmap sourceBitmap, outputBitmap;
	public static int[] palette;
	public static int imageWidth, imageHeight, outputWidth, outputHeight;

	/**
	 * Ten slots indexed by colorFlag; entries 2, 3, 5, 8 and 9 are empty.
	 */
	public static int[][] palettes = { {
		Color.BLACK, Color.WHITE,
	}, {
		Color.BLACK, Color.WHITE,
		Color.RED,
	}, {
	}, {
	}, {
		Color.BLACK, Color.WHITE,
		Color.GRAY,
	}, {
	}, {
		Color.BLACK, Color.WHITE,
	}, {
		Color.BLACK, Color.WHITE,
		Color.YELLOW,
	}, {
	}, {
	}

	};

	/**
	 * 颜色距离的平方
	 * @param r red
	 * @param g green
	 * @param b blue
	 * @param c color
	 * @return double
	 */
	public static double colorDistanceSquared(double r, double g, double b, int c) {
		double dr = r - Color.red(c);
		double dg = g - Color.green(c);
		double db = b - Color.blue(c);
		return dr * dr + dg * dg + db * db;
	}

	public static int closestPaletteIndex(double r, double g, double b) {
		int result = 0;
		double mindist = colorDistanceSquared(r, g, b, palette[0]);
		for (int i = 1; i < palette.length; i++) {
			double dist = colorDistanceSquared(r, g, b, palette[i]);
			// Strict less-than keeps the lower index on ties. With black and white, grey 128 is
			// 49152 from black and 48387 from white, so white wins.
			if (dist < mindist) {
				mindist = dist;
				result = i;
			}
		}
		return result;
	}

	public static int closestPaletteIndexForColor(int c) {
		return closestPaletteIndex(Color.red(c), Color.green(c), Color.blue(c));
	}

	public static int paletteColorAt(int x, int y) {
		if (x < imageWidth && y < imageHeight) {
			int c = sourceBitmap.getPixel(x, y);
			int index = closestPaletteIndexForColor(c);

			return palette[index];
		} else {
			return palette[(x + y) % 2 == 0 ? 1 : 0]; // white or black
		}
	}

	public static Bitmap scaleBitmap(Bitmap source, int ww, int wh) {
		int w = source.getWidth();
		int h = source.getHeight();

		Matrix matrix = new Matrix();
		// Width and height scale independently, so the aspect ratio changes unless ww/wh matches
		// w/h.
		matrix.postScale((float) ww / (float) w, (float) wh / (float) h);

		return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
	}

	public static Bitmap centerCrop(Bitmap bitmap, int targetWidth, int targetHeight) {
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		float sourceRatio = (float) bmpWidth / bmpHeight;
		float targetRatio = (float) targetWidth / targetHeight;

		int cropWidth, cropHeight;
		// Example: 400×300 to 200×200 has ratio 1.33 above 1, so a 300×300 region at x offset 50
		// is cut and then scaled to 200×200.
		if (sourceRatio > targetRatio) {
			// Crop width if source is wider than target
			cropWidth = (int) (bmpHeight * targetRatio);
			cropHeight = bmpHeight;
		} else {
			// Crop height if source is taller than target
			cropWidth = bmpWidth;
			cropHeight = (int) (bmpWidth / targetRatio);
		}

		int xOffset = (bmpWidth - cropWidth) / 2;
		int yOffset = (bmpHeight - cropHeight) / 2;

		Bitmap cropped = Bitmap.createBitmap(bitmap, xOffset, yOffset, cropWidth, cropHeight);
		return Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true);
	}

}
