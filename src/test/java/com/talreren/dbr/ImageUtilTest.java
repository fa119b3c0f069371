/*
 * Feeds ImageUtil.ImgToBitmap hand-made frames, one per format code, and checks exact pixels or
 * bytes. Formats 0, 2, 3, 6, 7, 9, 10 and 12 convert; 4, 5, 8 and 11 throw; 13 and a null frame
 * give null.
 */
package com.talreren.dbr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    /**
     * Bytes are given as ints so that values above 127 can be written; the cast keeps the low 8
     * bits, so 235 becomes -21.
     */
    private static ImageData frame(int format, int width, int height, int stride, int... bytes) {
        ImageData data = new ImageData();
        data.format = format;
        data.width = width;
        data.height = height;
        data.stride = stride;
        data.bytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data.bytes[i] = (byte) bytes[i];
        }
        return data;
    }

    /** The bitmap's pixel bytes, in the order copyPixelsFromBuffer takes them. */
    private static byte[] pixelBytes(Bitmap bitmap) {
        // getByteCount is 4 bytes per ARGB_8888 pixel, and the expectations below read them as R,
        // G, B, A.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    @Test
    public void binaryRowsSkipTheirPadding() throws Exception {
        // 10 pixels a row in 2 bytes: 1010000001 then 0101111110, 6 padding bits each.
        Bitmap bitmap = ImageUtil.ImgToBitmap(frame(0, 10, 2, 2, 0b10100000, 0b01111111, 0b01011111, 0b10111111));
        int[] row0 = new int[10];
        int[] row1 = new int[10];
        bitmap.getPixels(row0, 0, 10, 0, 0, 10, 1);
        bitmap.getPixels(row1, 0, 10, 0, 1, 10, 1);
        int w = Color.WHITE;
        int b = Color.BLACK;
        assertArrayEquals(new int[] {w, b, w, b, b, b, b, b, b, w}, row0);
        assertArrayEquals(new int[] {b, w, b, w, w, w, w, w, w, b}, row1);
    }

    @Test
    public void grayAndNv21GoThroughTheYuvIntrinsic() throws Exception {
        // A gray frame holds only the Y plane; its chroma is padded with 127.
        Bitmap gray = ImageUtil.ImgToBitmap(frame(2, 4, 2, 4, 16, 16, 235, 235, 235, 235, 16, 16));
        // Y 16 is black and 235 is white in BT.601. The first check allows each channel up to 3
        // with opaque alpha; the second wants each channel at least 252.
        assertTrue(Integer.toHexString(gray.getPixel(0, 0)), (gray.getPixel(0, 0) | 0x030303) == 0xFF030303);
        assertTrue(Integer.toHexString(gray.getPixel(2, 0)), (gray.getPixel(2, 0) & 0xFCFCFC) == 0xFCFCFC);
        // Y, then V and U: pure red and pure blue in BT.601.
        Bitmap nv21 = ImageUtil.ImgToBitmap(frame(3, 4, 2, 4, 81, 81, 41, 41, 81, 81, 41, 41, 240, 90, 110, 240));
        int red = nv21.getPixel(1, 1);
        int blue = nv21.getPixel(2, 0);
        assertTrue(Integer.toHexString(red), Color.red(red) > 245 && Color.green(red) < 10 && Color.blue(red) < 10);
        assertTrue(Integer.toHexString(blue), Color.blue(blue) > 245 && Color.red(blue) < 10 && Color.green(blue) < 10);
    }

    @Test
    public void rgbFramesTakeTheirByteOrder() throws Exception {
        // Three bytes a pixel with a 6-byte stride; each pixel gains opaque alpha, stored as -1.
        Bitmap rgb = ImageUtil.ImgToBitmap(frame(12, 2, 1, 6, 10, 20, 30, 40, 50, 60));
        assertArrayEquals(new byte[] {10, 20, 30, -1, 40, 50, 60, -1}, pixelBytes(rgb));
        // Format 6 reads its bytes as B, G, R.
        Bitmap bgr = ImageUtil.ImgToBitmap(frame(6, 2, 1, 6, 10, 20, 30, 40, 50, 60));
        assertArrayEquals(new byte[] {30, 20, 10, -1, 60, 50, 40, -1}, pixelBytes(bgr));
        for (int format : new int[] {7, 10}) {
            Bitmap argb = ImageUtil.ImgToBitmap(frame(format, 2, 1, 8, 1, 2, 3, 255, 4, 5, 6, 255));
            assertArrayEquals(new byte[] {1, 2, 3, -1, 4, 5, 6, -1}, pixelBytes(argb));
        }
        // Half floats 1.0, 0, 0, 1.0: red.
        Bitmap f16 = ImageUtil.ImgToBitmap(frame(9, 1, 1, 8, 0, 0x3C, 0, 0, 0, 0, 0, 0x3C));
        assertEquals(Bitmap.Config.RGBA_F16, f16.getConfig());
        assertEquals(Color.RED, f16.getPixel(0, 0));
    }

    @Test
    public void unsupportedFormatsThrowOrGiveNull() throws Exception {
        for (int format : new int[] {4, 5, 8, 11}) {
            BarcodeReaderException e = assertThrows(BarcodeReaderException.class,
                    () -> ImageUtil.ImgToBitmap(frame(format, 1, 1, 1, 0)));
            // Every unsupported format here carries the same code, -10007.
            assertEquals(-10007, e.getErrorCode());
        }
        // Format 13 and a null frame give null rather than an exception.
        assertNull(ImageUtil.ImgToBitmap(frame(13, 1, 1, 1, 0)));
        assertNull(ImageUtil.ImgToBitmap(null));
    }
}
