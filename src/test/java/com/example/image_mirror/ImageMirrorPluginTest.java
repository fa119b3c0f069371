/*
 * Calls each image_mirror method through TestHost with PNG or JPEG input built from Bitmaps, and
 * decodes the byte-array answer with BitmapFactory. Each test checks sizes and a few sampled
 * colours. Colours are compared with a tolerance, so compression shifts do not fail a check.
 */
package com.example.image_mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.example.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMirrorPluginTest {
    private final TestHost host = new TestHost();

    /** 40x20: the left half red, the right half blue. */
    private static Bitmap redBlueBitmap() {
        // 40 wide and 20 high: the whole bitmap is erased to blue, then columns 0 to 19 are
        // painted red.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    private static byte[] redBlue() {
        return png(redBlueBitmap());
    }

    /**
     * PNG is lossless, so the plug-in receives exactly these pixels.
     */
    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private Bitmap call(String method, Object... keysAndValues) {
        // A non-byte-array answer, such as NOT_IMPLEMENTED, throws ClassCastException here. Bytes
        // BitmapFactory cannot decode give null.
        byte[] jpeg = (byte[]) host.call("image_mirror", method, keysAndValues);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertColor(int expected, int actual) {
        // Each of red, green and blue must be within 39 of the expected value, and alpha is not
        // checked.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void mirrorFlipsEitherWay() {
        // A horizontal flip moves the red half to the right, so x=2 turns blue and x=37 turns red.
        // A vertical flip leaves red on the left.
        Bitmap horizontal = call("mirror", "imageData", redBlue(), "vertical", false, "quality", 100);
        assertColor(Color.BLUE, horizontal.getPixel(2, 10));
        assertColor(Color.RED, horizontal.getPixel(37, 10));
        Bitmap vertical = call("mirror", "imageData", redBlue(), "vertical", true, "quality", 100);
        assertColor(Color.RED, vertical.getPixel(2, 10));
    }

    @Test
    public void fixOrientationTurnsUpright() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            redBlueBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Orientation 6 asks for a quarter turn clockwise: the 40x20 photo becomes 20x40, with its
        // red left half on top.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] photo = Files.readAllBytes(file.toPath());
        // The expectations are the same either way, since a JPEG has no transparency to remove.
        for (boolean removeTransparency : new boolean[] {false, true}) {
            Bitmap upright = call("fixOrientation", "imageData", photo, "quality", 100, "removeTransparency", removeTransparency);
            assertSize(20, 40, upright);
            assertColor(Color.RED, upright.getPixel(10, 2));
            assertColor(Color.BLUE, upright.getPixel(10, 37));
        }
    }

    @Test
    public void removeTransparencyWhitens() {
        // A new ARGB_8888 bitmap is fully transparent, so every pixel except (15, 15) has to come
        // out white.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(15, 15, Color.BLACK);
        Bitmap white = call("removeTransparency", "imageData", png(bitmap), "quality", 100);
        assertColor(Color.WHITE, white.getPixel(2, 2));
        assertColor(Color.BLACK, white.getPixel(15, 15));
    }

    @Test
    public void ditherAndAdaptiveThresholdLeaveBlackAndWhite() {
        Bitmap gradient = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                // Gray levels climb 4 per column, from 0 at x=0 to 252 at x=63, and (40, 16) is a
                // black dot on gray 160.
                gradient.setPixel(x, y, Color.rgb(x * 4, x * 4, x * 4));
            }
        }
        gradient.setPixel(40, 16, Color.BLACK);
        for (String method : new String[] {"dither", "adaptiveThreshold"}) {
            Bitmap result = call(method, "imageData", png(gradient), "quality", 100);
            assertSize(64, 32, result);
            int black = 0;
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 32; y++) {
                    int level = Color.green(result.getPixel(x, y));
                    // No pixel may stay mid-gray: its green level must be under 70 or over 185.
                    assertTrue(method + " " + level, level < 70 || level > 185);
                    black += level < 70 ? 1 : 0;
                }
            }
            // Both colours must appear, so an all-black or all-white answer fails.
            assertTrue(method + " " + black, black > 0 && black < 64 * 32);
        }
        Bitmap strokes = call("adaptiveThreshold", "imageData", png(gradient), "quality", 100);
        // The lone dot stays black, while (50, 16), gray 200 in the same area, turns white.
        assertTrue(Color.green(strokes.getPixel(40, 16)) < 70);
        assertTrue(Color.green(strokes.getPixel(50, 16)) > 185);
    }

    @Test
    public void rotateTurnsByAnyAngle() {
        Bitmap half = call("rotate", "imageData", redBlue(), "quality", 100, "angle", 180.0);
        assertSize(40, 20, half);
        // A half turn moves red to the right, so x=2 is blue.
        assertColor(Color.BLUE, half.getPixel(2, 10));
        Bitmap slanted = call("rotate", "imageData", redBlue(), "quality", 100, "angle", 45.0);
        // At 45° the bounds are 40·cos45 + 20·sin45 ≈ 42.4 on both sides, giving 42x42.
        assertSize(42, 42, slanted);
    }

    @Test
    public void rotate90TurnsAQuarterEitherWay() {
        Bitmap clockwise = call("rotate90", "imageData", redBlue(), "quality", 100, "clockwise", true);
        assertSize(20, 40, clockwise);
        // Clockwise, the red left half moves to the top; counter-clockwise, the blue right half
        // does.
        assertColor(Color.RED, clockwise.getPixel(10, 2));
        Bitmap counter = call("rotate90", "imageData", redBlue(), "quality", 100, "clockwise", false);
        assertColor(Color.BLUE, counter.getPixel(10, 2));
    }

    @Test
    public void cropTakesTheRectangle() {
        // Columns 24 to 33 and rows 4 to 9 lie inside the blue half.
        Bitmap crop = call("crop", "imageData", redBlue(), "quality", 100, "x", 24, "y", 4, "width", 10, "height", 6);
        assertSize(10, 6, crop);
        assertColor(Color.BLUE, crop.getPixel(1, 1));
    }

    @Test
    public void resizeKeepsTheAspectForAZero() {
        // A zero side follows the 2:1 aspect: width 20 gives height 10, and height 40 gives width
        // 80. Both zero keeps 40x20, and both given ignores the aspect.
        assertSize(20, 10, call("resize", "imageData", redBlue(), "quality", 100, "width", 20, "height", 0));
        assertSize(80, 40, call("resize", "imageData", redBlue(), "quality", 100, "width", 0, "height", 40));
        assertSize(40, 20, call("resize", "imageData", redBlue(), "quality", 100, "width", 0, "height", 0));
        assertSize(30, 50, call("resize", "imageData", redBlue(), "quality", 100, "width", 30, "height", 50));
    }

    @Test
    public void operatesResizesThenTurnsThenMirrors() {
        // Resizing gives 80x40, the clockwise turn gives 40x80 with red on top, and the vertical
        // mirror puts red at the bottom. If the mirror ran before the turn, red would end on top.
        Bitmap result = call("operates", "imageData", redBlue(), "quality", 100,
                "resize", true, "resizeWidth", 80, "resizeHeight", 0,
                "rotate90", true, "rotate90Turn", 1, "rotate90Clockwise", true,
                "mirror", true, "mirrorVertical", true);
        assertSize(40, 80, result);
        assertColor(Color.BLUE, result.getPixel(20, 4));
        assertColor(Color.RED, result.getPixel(20, 75));
    }

    @Test
    public void badCallsAnswerErrors() {
        // Three bytes are no image, and the call ends in a NullPointerException.
        assertThrows(NullPointerException.class,
                () -> host.call("image_mirror", "rotate90", "imageData", new byte[] {1, 2, 3}, "quality", 100, "clockwise", true));
        // Leaving out quality makes the call throw NullPointerException.
        assertThrows(NullPointerException.class,
                () -> host.call("image_mirror", "mirror", "imageData", redBlue(), "vertical", true));
        // x 30 plus width 20 reaches 50, past the bitmap's width of 40.
        assertThrows(IllegalArgumentException.class,
                () -> host.call("image_mirror", "crop", "imageData", redBlue(), "quality", 100, "x", 30, "y", 0, "width", 20, "height", 10));
    }
}
