/*
 * Turns a bitmap into the byte layouts sent to a printer. prepareBitmap crops or scales and then
 * dithers. encodeBitmap rotates and mirrors a copy, then packs each pixel as a 2-bit colour code
 * from classifyColor, four pixels per byte, either row by row or column by column. The 960-wide
 * path instead joins two 1-bit planes from encodeBlackWhitePlane and encodeRedPlane. rotateBitmap
 * recycles the bitmap it is given, so every encoder rotates a copy and the caller's bitmap stays
 * usable. For a 480×800 size with flip flag 1, the packed bytes pass through splitData before
 * being returned.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import java.math.BigInteger;

import app.core.BitmapDither;
import app.kit.AuthManager;
import app.kit.ImageDither;
import model.PrintParams;

public abstract class ImageEncoder {
    /**
     * The tests run in order, so a pixel that matches none of them gets code 1, and boundary
     * values land there too: r of exactly 128 with low g and b passes neither the black test nor
     * the red test. Alpha is ignored; 0xFFC81E1E (r 200, g 30, b 30) gives 3.
     */
    public static int classifyColor(int pixel) {
        int r = (pixel & 0x00FF0000) >> 16;
        int g = (pixel & 0x0000FF00) >> 8;
        int b = (pixel & 0x000000FF);

        if (r < 128 && g < 100 && b < 100) {
            return 0;//black
        } else if (r > 128 && g < 128 && b < 128) {
            return 3;//red
        } else if (r > 128 && g > 128 && b < 128) {
            return 2;//yellow
        }

        return 1;//white
    }

    //data splitting  
    public static byte[] splitData(byte[] imgBuf) {
        // Builds a 108000-byte buffer: the first half of the input at 0, the second half at 60000,
        // and the 12000 bytes around the midpoint copied into the gap at 48000. For a 96000-byte
        // input startIndex is 42000, so bytes 42000 to 53999 appear twice. Inputs longer than
        // 96000 or shorter than 12000 bytes make arraycopy throw, and an odd length drops its last
        // byte.
        byte[] tmpBuf = new byte[108000];
        int startIndex = (imgBuf.length / 2) - 6000;

        System.arraycopy(imgBuf, 0, tmpBuf, 0, imgBuf.length / 2);
        System.arraycopy(imgBuf, imgBuf.length / 2, tmpBuf, 60000, imgBuf.length / 2);
        System.arraycopy(imgBuf, startIndex, tmpBuf, 48000, 12000);

        return tmpBuf;
    }
    
    /**
     * Unpacks the print settings into encodeBitmap's arguments; rotationOffset is added in degrees
     * on top of the settings' quarter turns.
     */
    public static byte[] encodeBitmapWithParams(
            Bitmap bmp, PrintParams params, int rotationOffset) {
        return encodeBitmap(bmp,
                params.getPaperWidth(),
                params.getPaperHeight(),
                params.getFlipFlag(),
                params.getScanDirection(),
                params.getMirrorMode(),
                params.getRotationSteps(),
                rotationOffset);
    }

    //image encoding  
    public static byte[] encodeBitmap(Bitmap bmp, int width, int height, int flipFlag,
                                            int scanDirection, int mirrorMode,
                                            int rotationQuarters, int extraDegrees) {
        byte[] resultBytes;
        byte[] blackWhitePlane;
        byte[] redPlane;
        boolean needSplit = false;
        
        // The split depends on the width and height arguments and the flag, not on the bitmap's
        // own size, even though the bitmap size sets the packed length.
        if (width == 480 && height == 800 && flipFlag == 1) {
            needSplit = true;
        }
        
        // Quarter turns and extra degrees add up: 3 quarters plus 30 gives 300 degrees.
        int totalRotation = rotationQuarters * 90 + extraDegrees;
        boolean isHorizontal = scanDirection == 1;
        
        // The 960-wide path ignores rotation, mirroring and scan direction. Each plane rotates its
        // own copy by 90 degrees, and the result is the black/white plane followed by the red
        // plane.
        if (width == 960) {
            blackWhitePlane = encodeBlackWhitePlane(bmp, false, width, height);
            redPlane = encodeRedPlane(bmp, false, width, height);
            resultBytes = new byte[blackWhitePlane.length * 2];
            System.arraycopy(blackWhitePlane, 0, resultBytes, 0, blackWhitePlane.length);
            System.arraycopy(redPlane, 0, resultBytes, blackWhitePlane.length, redPlane.length);
            return resultBytes;
        }

        // Works on a mutable copy because rotateBitmap recycles the bitmap it receives; rotating
        // bmp directly would leave the caller's bitmap unusable.
        Bitmap mutableBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        mutableBmp = rotateBitmap(mutableBmp, totalRotation);

        // Mode 1 mirrors left to right, mode 2 top to bottom, and mode 3 does both; any other
        // value keeps the image as rotated.
        switch (mirrorMode) {
            case 1:
                mutableBmp = mirrorBitmap(true, mutableBmp);
                break;
            case 2:
                mutableBmp = mirrorBitmap(false, mutableBmp);
                break;
            case 3:
                mutableBmp = mirrorBitmap(true, mutableBmp);
                mutableBmp = mirrorBitmap(false, mutableBmp);
                break;
            default:
                break;
        }

        int bmpWidth = mutableBmp.getWidth();
        int bmpHeight = mutableBmp.getHeight();
        int[] pixelArray = new int[bmpWidth * bmpHeight];
        mutableBmp.getPixels(pixelArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        if (isHorizontal) {
            // In the row layout each row takes ceil(width/4) bytes. Because x runs from the right
            // edge, the rightmost pixel fills the top two bits of the row's first byte. With width
            // 480 each row is 120 bytes: x 479 goes to shift 6 of byte 0, x 476 to shift 0, and x
            // 475 starts byte 1.
            int rowBytes = ((bmpWidth + 3) / 4);
            resultBytes = new byte[rowBytes * bmpHeight];
            
            for (int y = 0; y < bmpHeight; y++) {
                for (int x = bmpWidth - 1; x >= 0; x--) {
                    int pos = y * rowBytes + (bmpWidth - 1 - x) / 4;
                    int half = ((bmpWidth - 1 - x) % 4) * 2;
                    int colorCode = classifyColor(pixelArray[y * bmpWidth + x]);
                    // OR is enough because the array starts zeroed and each pixel owns its own
                    // 2-bit slot; unfilled slots in a row's last byte stay 0, the black code.
                    resultBytes[pos] = (byte) (resultBytes[pos] | ((byte) (colorCode << (6 - half))));
                }
            }
        } else {
            // In the column layout each column takes ceil(height/4) bytes, filled top to bottom
            // from the high bits. With height 800 a column is 200 bytes, and pixel y 5 of column x
            // lands in byte x*200+1 at shift 4.
            int colBytes = ((bmpHeight + 3) / 4);
            resultBytes = new byte[colBytes * bmpWidth];
            
            for (int x = 0; x < bmpWidth; x++) {
                for (int y = 0; y < bmpHeight; y++) {
                    int pos = x * colBytes + y / 4;
                    int half = (y % 4) * 2;
                    int colorCode = classifyColor(pixelArray[y * bmpWidth + x]);
                    resultBytes[pos] = (byte) (resultBytes[pos] | ((byte) (colorCode << (6 - half))));
                }
            }
        }

        // Only the 2-bit packed paths reach this point, so the split happens after packing and
        // never applies to the 960-wide planes.
        if (needSplit) {
            return splitData(resultBytes);
        }

        return resultBytes;
    }

    //rotates by 90 degrees; dark pixels become 0 bits, all others 1 bits
    public static byte[] encodeBlackWhitePlane(Bitmap image, boolean needSplit, int screenWidth, int screenHeight) {
        // The copy is the bitmap that gets rotated and recycled. After the quarter turn, width and
        // height swap, so a 960×640 bitmap is read as 640 columns of 960 pixels.
        Bitmap rotatedImg = image.copy(Bitmap.Config.ARGB_8888, true);
        rotatedImg = rotateBitmap(rotatedImg, 90);
        
        int imgWidth = rotatedImg.getWidth();
        int imgHeight = rotatedImg.getHeight();
        
        int[] pixels = new int[imgWidth * imgHeight];
        rotatedImg.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        
        byte[] result;
        
        if (needSplit) {
            int packetSize = 4;
            int packetCount = imgWidth % packetSize == 0 ? imgWidth / packetSize : imgWidth / packetSize + 1;
            int dataLength = packetCount * imgHeight;
            result = new byte[dataLength];
            result[0] = 1;
            int byteIndex = 0;
            
            for (int y = 0; y < imgHeight; y++) {
                result[byteIndex] = 1;
                int bitCount = 0;
                
                for (int x = 0; x < imgWidth; x++) {
                    if (bitCount > 3) {
                        byteIndex++;
                        if (byteIndex < dataLength) {
                            result[byteIndex] = 1;
                        }
                        bitCount = 0;
                    }
                    
                    int colorValue = pixels[y * imgWidth + x];
                    int r = (colorValue & 0x00FF0000) >> 16;
                    int g = (colorValue & 0x0000FF00) >> 8;
                    int b = (colorValue & 0x000000FF);
                    
                    if (r < 128 && b < 100 && g < 100) {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                    } else if (r > 128 && b < 128 && g < 128) {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                        result[byteIndex] = (byte) (result[byteIndex] | 0x11);
                    } else if (r > 128 && g > 128 && b < 128) {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                        result[byteIndex] = (byte) (result[byteIndex] | 0x10);
                    } else {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                        result[byteIndex] = (byte) (result[byteIndex] | 0x01);
                    }
                    
                    bitCount++;
                }
            }
        } else {
            // The layout is column-major with 8 pixels per byte and the top pixel in the high bit.
            // Each column takes ceil(height/8) bytes, so 640 columns of 960 pixels give 640×120 =
            // 76800 bytes.
            int packetSize = 8;
            int packetCount = imgHeight % packetSize == 0 ? imgHeight / packetSize : 1 + imgHeight / packetSize;
            int dataLength = packetCount * imgWidth;
            result = new byte[dataLength];
            result[0] = 0;
            int byteIndex = 0;
            // The bits of the current byte collect as a binary string and are converted only when
            // the eighth bit arrives.
            String bitBuffer = "";
            
            for (int x = 0; x < imgWidth; x++) {
                result[byteIndex] = 0;
                bitBuffer = "";
                int bitCount = 0;
                
                for (int y = 0; y < imgHeight; y++) {
                    // After eight pixels the loop moves to the next byte. With a height of 16 a
                    // column's bytes are 0 and 1, and the increment after the column then starts
                    // the next column at 2.
                    if (bitCount > 7) {
                        byteIndex++;
                        if (byteIndex < dataLength) {
                            result[byteIndex] = 0;
                        }
                        bitCount = 0;
                    }
                    
                    int colorValue = pixels[y * imgWidth + x];
                    int r = (colorValue & 0x00FF0000) >> 16;
                    int g = (colorValue & 0x0000FF00) >> 8;
                    int b = (colorValue & 0x000000FF);

                    // A pixel counts as dark only when its brightest channel is under 128, so a
                    // mid red such as (200, 30, 30) counts as light and gives a 1 bit.
                    int maxVal = Math.max(r, Math.max(g, b));
                    
                    if (maxVal < 128) {
                        switch (bitCount) {
                            case 0:
                                bitBuffer = "0";
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                bitBuffer = bitBuffer + "0";
                                break;
                            case 7:
                                bitBuffer = bitBuffer + "0";
                                // byteValue keeps the low 8 bits, so "10000000" (128) is stored as
                                // -128, the byte 0x80. When the height is not a multiple of 8, the
                                // last group of a column never reaches this case and its byte
                                // stays 0.
                                BigInteger bi = new BigInteger(bitBuffer, 2);
                                result[byteIndex] = bi.byteValue();
                                break;
                        }
                    } else {
                        switch (bitCount) {
                            case 0:
                                bitBuffer = "1";
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                bitBuffer = bitBuffer + "1";
                                break;
                            case 7:
                                bitBuffer = bitBuffer + "1";
                                BigInteger bi = new BigInteger(bitBuffer, 2);
                                result[byteIndex] = bi.byteValue();
                                break;
                        }
                    }

                    bitCount++;
                }
                
                // Moves past the column's final byte, so every column starts on a fresh byte.
                byteIndex++;
            }
        }
        
        return result;
    }

    //rotates by 90 degrees; strongly red pixels become 1 bits, all others 0 bits
    public static byte[] encodeRedPlane(Bitmap srcImg, boolean needSplit, int screenWidth, int screenHeight) {
        // Rotates a copy for the same reason as the black/white plane: rotateBitmap recycles its
        // input.
        Bitmap rotatedImg = srcImg.copy(Bitmap.Config.ARGB_8888, true);
        rotatedImg = rotateBitmap(rotatedImg, 90);
        
        int imgWidth = rotatedImg.getWidth();
        int imgHeight = rotatedImg.getHeight();
        
        int[] pixels = new int[imgWidth * imgHeight];
        rotatedImg.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        
        byte[] result;
        
        if (needSplit) {
            int packetSize = 4;
            int packetCount = imgWidth % packetSize == 0 ? imgWidth / packetSize : imgWidth / packetSize + 1;
            int dataLength = packetCount * imgHeight;
            result = new byte[dataLength];
            result[0] = 1;
            int byteIndex = 0;
            
            for (int y = 0; y < imgHeight; y++) {
                result[byteIndex] = 1;
                int bitCount = 0;
                
                for (int x = 0; x < imgWidth; x++) {
                    if (bitCount > 3) {
                        byteIndex++;
                        if (byteIndex < dataLength) {
                            result[byteIndex] = 1;
                        }
                        bitCount = 0;
                    }
                    
                    int colorValue = pixels[y * imgWidth + x];
                    int r = (colorValue & 0x00FF0000) >> 16;
                    int g = (colorValue & 0x0000FF00) >> 8;
                    int b = (colorValue & 0x000000FF);
                    
                    if (r < 128 && b < 100 && g < 100) {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                    } else if (r > 128 && b < 128 && g < 128) {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                        result[byteIndex] = (byte) (result[byteIndex] | 0x11);
                    } else if (r > 128 && g > 128 && b < 128) {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                        result[byteIndex] = (byte) (result[byteIndex] | 0x10);
                    } else {
                        result[byteIndex] = (byte) (result[byteIndex] << 1);
                        result[byteIndex] = (byte) (result[byteIndex] | 0x01);
                    }
                    
                    bitCount++;
                }
            }
        } else {
            // Same column layout and sizes as encodeBlackWhitePlane, so the two planes line up
            // byte for byte; only the pixel test differs.
            int packetSize = 8;
            int packetCount = imgHeight % packetSize == 0 ? imgHeight / packetSize : 1 + imgHeight / packetSize;
            int dataLength = packetCount * imgWidth;
            result = new byte[dataLength];
            result[0] = 0;
            int byteIndex = 0;
            String bitBuffer = "";
            
            for (int x = 0; x < imgWidth; x++) {
                result[byteIndex] = 0;
                bitBuffer = "";
                int bitCount = 0;
                
                for (int y = 0; y < imgHeight; y++) {
                    if (bitCount > 7) {
                        byteIndex++;
                        if (byteIndex < dataLength) {
                            result[byteIndex] = 0;
                        }
                        bitCount = 0;
                    }
                    
                    int colorValue = pixels[y * imgWidth + x];
                    int r = (colorValue & 0x00FF0000) >> 16;
                    int g = (colorValue & 0x0000FF00) >> 8;
                    int b = (colorValue & 0x000000FF);

                    // This test is stricter than classifyColor's red because r must exceed 200, so
                    // (220, 40, 40) gives a 1 bit while (180, 40, 40) gives 0. The polarity is the
                    // reverse of the black/white plane, where dark pixels are 0.
                    if (r > 200 && g < 100 && b < 100) {
                        switch (bitCount) {
                            case 0:
                                bitBuffer = "1";
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                bitBuffer = bitBuffer + "1";
                                break;
                            case 7:
                                bitBuffer = bitBuffer + "1";
                                BigInteger bi = new BigInteger(bitBuffer, 2);
                                result[byteIndex] = bi.byteValue();
                                break;
                        }
                    } else {
                        switch (bitCount) {
                            case 0:
                                bitBuffer = "0";
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                bitBuffer = bitBuffer + "0";
                                break;
                            case 7:
                                bitBuffer = bitBuffer + "0";
                                BigInteger bi = new BigInteger(bitBuffer, 2);
                                result[byteIndex] = bi.byteValue();
                                break;
                        }
                    }

                    bitCount++;
                }
                
                byteIndex++;
            }
        }
        
        return result;
    }

    public static Bitmap prepareBitmap(Bitmap srcBmp, int colorMode, boolean invertColors, 
            int targetWidth, int targetHeight) {
        Bitmap resultBmp;
        
        // When AuthManager.getSerialNumber() returns null, the source bitmap comes back unscaled
        // and undithered, after an error log.
        if (AuthManager.getSerialNumber() == null) {
            Log.e("SDK AUTH", "Authentication failed.");
            resultBmp = srcBmp;
            return resultBmp;
        } else {
            Bitmap scaledBmp;
            
            // Only a 960 target width is centre-cropped; every other width is scaled with the
            // target dimensions.
            if (targetWidth == 960) {
                scaledBmp = ImageDither.centerCrop(srcBmp, targetWidth, targetHeight);
            } else {
                scaledBmp = ImageDither.scaleBitmap(srcBmp, targetWidth, targetHeight);
            }
            
            // Dithering uses the scaled bitmap's actual size and passes colorMode and invertColors
            // straight through.
            Bitmap ditheredBmp = BitmapDither.dither(scaledBmp, invertColors, 
                    scaledBmp.getWidth(), scaledBmp.getHeight(), colorMode);
            
            resultBmp = ditheredBmp;
            return resultBmp;
        }
    }

    //image mirror  
    public static Bitmap mirrorBitmap(boolean mirrorHorizontal, Bitmap src) {
        // A 180-degree Camera turn about the Y axis flips the image left to right, and about the X
        // axis top to bottom; save and restore leave the Camera unchanged once its matrix has been
        // read.
        Camera camera = new Camera();
        camera.save();
        Matrix matrix = new Matrix();
        
        if (mirrorHorizontal) {
            camera.rotateY(180.0F);
        } else {
            camera.rotateX(180.0F);
        }

        camera.getMatrix(matrix);
        camera.restore();
        
        int halfWidth = src.getWidth() >> 1;
        int halfHeight = src.getHeight() >> 1;
        
        // createBitmap moves the mapped bounds back to the origin, so these translations do not
        // shift the picture within the result.
        matrix.preTranslate(halfWidth, halfHeight);
        matrix.postTranslate(src.getWidth(), src.getHeight());

        Bitmap bmp = null;
        
        try {
            // On IllegalArgumentException the stack trace is printed and null is returned. Unlike
            // in rotateBitmap, src is not recycled here.
            bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return bmp;
    }

    //picture rotation  
    public static Bitmap rotateBitmap(Bitmap src, float angle) {
        if (src == null) {
            return null;
        }
        
        int width = src.getWidth();
        int height = src.getHeight();
        
        Matrix matrix = new Matrix();
        // createBitmap places the rotated bounds at the origin, so the pivot does not shift the
        // output; a 90-degree turn swaps width and height.
        matrix.setRotate(angle, 0, height / 2);
        
        Bitmap rotatedBmp = Bitmap.createBitmap(src, 0, 0, width, height, matrix, false);
        
        // createBitmap can return its input itself, and recycling it then would destroy the
        // result, so src is recycled only when a new bitmap was made. Callers must not use src
        // after this call unless it was returned.
        if (rotatedBmp.equals(src)) {
            return rotatedBmp;
        }

        src.recycle();
        
        return rotatedBmp;
    }
}
