/*
 * Handles image edits requested over the Flutter method channel "image_mirror". Each call decodes
 * the sent image bytes into a Bitmap, applies one transform (mirror, rotation, EXIF orientation
 * fix, white background, dithering, adaptive threshold, crop, resize, or a combined
 * resize/rotate/mirror), and replies with JPEG bytes at the caller's quality. The static helpers
 * take and return Bitmaps, so onMethodCall can chain them, as in orientation fix followed by white
 * background. OpenCV is loaded when the plugin attaches, and the dither and adaptiveThreshold
 * helpers depend on it.
 */
package com.example.image_mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageMirrorPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "image_mirror");
        channel.setMethodCallHandler(this);
        // Loads the native OpenCV library that the Mat-based helpers need; the boolean it returns
        // is not checked.
        OpenCVLoader.initDebug();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Each branch reads its arguments by key into primitive locals, so the value is unboxed
        // and every key the branch reads must be sent.
        if (call.method.equals("mirror")) {
            byte[] imageData = call.argument("imageData");
            boolean vertical = call.argument("vertical");
            int quality = call.argument("quality");
            Bitmap imageMirror = mirror(imageBitmap(imageData), vertical);
            dealResult(imageMirror, quality, result);
        } else if (call.method.equals("fixOrientation")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            boolean removeTransparency = call.argument("removeTransparency");
            // The orientation fix runs first, so the white background is painted onto the already
            // rotated bitmap.
            if (removeTransparency) {
                dealResult(removeTransparency(fixOrientation(imageData)), quality, result);
            } else {
                dealResult(fixOrientation(imageData), quality, result);
            }
        } else if (call.method.equals("removeTransparency")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            dealResult(removeTransparency(imageBitmap(imageData)), quality, result);
        } else if (call.method.equals("dither")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            dealResult(dither(imageBitmap(imageData)), quality, result);
        } else if (call.method.equals("rotate")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            double angle = call.argument("angle");
            dealResult(rotate(imageBitmap(imageData), angle), quality, result);
        } else if (call.method.equals("rotate90")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            boolean clockwise = call.argument("clockwise");
            // A positive angle turns the image clockwise on screen, so clockwise maps to +90 and
            // the other direction to -90.
            dealResult(rotate(imageBitmap(imageData), clockwise ? 90.0 : -90.0), quality, result);
        } else if (call.method.equals("adaptiveThreshold")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            dealResult(adaptiveThreshold(imageBitmap(imageData)), quality, result);
        } else if (call.method.equals("crop")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            int x = call.argument("x");
            int y = call.argument("y");
            int width = call.argument("width");
            int height = call.argument("height");
            dealResult(crop(imageBitmap(imageData), x, y, width, height), quality, result);
        } else if (call.method.equals("resize")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            int width = call.argument("width");
            int height = call.argument("height");
            dealResult(resize(imageBitmap(imageData), width, height), quality, result);
        } else if (call.method.equals("operates")) {
            byte[] imageData = call.argument("imageData");
            int quality = call.argument("quality");
            boolean resize = call.argument("resize");
            int resizeWidth = call.argument("resizeWidth");
            int resizeHeight = call.argument("resizeHeight");
            boolean rotate90 = call.argument("rotate90");
            int rotate90Turn = call.argument("rotate90Turn");
            boolean rotate90Clockwise = call.argument("rotate90Clockwise");
            boolean mirror = call.argument("mirror");
            boolean mirrorVertical = call.argument("mirrorVertical");
            dealResult(operates(imageBitmap(imageData), resize, resizeWidth, resizeHeight, rotate90, rotate90Turn, rotate90Clockwise, mirror, mirrorVertical), quality, result);
        } else {
            // Any unrecognised method name is reported back as not implemented.
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops the channel from routing further calls to this instance.
        channel.setMethodCallHandler(null);
    }


    /**
     * Decodes any format BitmapFactory recognises; undecodable bytes yield null, which the
     * transform helpers then receive.
     */
    public static Bitmap imageBitmap(byte[] imageData) {
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }

    /**
     * JPEG has no alpha channel, and quality is passed straight to compress (0–100). A failed
     * encode replies with null instead of an error.
     */
    public void dealResult(Bitmap bitmap, int quality, @NonNull Result result) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        if (success) {
            result.success(byteArrayOutputStream.toByteArray());
        } else {
            result.success(null);
        }
    }

    /**
     * The EXIF orientation is read only on API 24 and above, where ExifInterface accepts an
     * InputStream; on older devices the decoded bitmap is returned unrotated.
     */
    public static Bitmap fixOrientation(byte[] imageData) {
        Bitmap originalBitmap = imageBitmap(imageData);
        // Get the image's orientation
        ExifInterface exif;
        int orientation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageData);
            try {
                exif = new ExifInterface(byteArrayInputStream);
            } catch (IOException e) {
                // Unreadable EXIF data aborts the call with an unchecked exception.
                throw new RuntimeException(e);
            }
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Create a new matrix to rotate the image
            Matrix matrix = new Matrix();
            // Only the three pure rotation values change the matrix; every other value, including
            // the flipped orientations, leaves it as identity, and the bitmap is still copied.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            // Rotate the image and create a new bitmap
            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        }
        return originalBitmap;
    }

    /*
     * Mirror the image
     * bitmap: original image
     * vertical: mirror the image vertically (up and down) or horizontally (left and right)
     */
    public static Bitmap mirror(Bitmap bitmap, boolean vertical) {
        // Scaling one axis by -1 flips the image. createBitmap places the mapped bounds back at
        // the origin, so the output has the same size, and filtering is off because pixels map one
        // to one.
        Matrix matrix = new Matrix();
        if (vertical) {
            matrix.postScale(1, -1);
        } else {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static Bitmap removeTransparency(Bitmap bitmap) {
        // The copy is mutable ARGB_8888 so a Canvas can draw on it. Filling it with opaque white
        // and then drawing the original over it turns transparent pixels white and blends
        // semi-transparent ones onto white.
        Bitmap outputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }

    /**
     * Floyd–Steinberg error diffusion to pure black and white. The image is converted to grey,
     * then to 32-bit signed values so accumulated error can go below 0 or above 255 without
     * clipping.
     */
    public static Bitmap dither(Bitmap bitmap) {
        Mat mat = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap, mat);

        // gray
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);

        // set 32 bit
        int w = mat.cols();
        int h = mat.rows();
        mat.convertTo(mat, CvType.CV_32S);

        int[] pixels = new int[w * h];

        // error diffusion dithering
        mat.get(0, 0, pixels);
        mat.release();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = pixels[x + y * w];

                int newPixel;
                int err;

                // Values above 128 become white, and 128 itself becomes black. Example: pixel 200
                // becomes 255 with err -55, and the right neighbour gets -55*7/16 = -24 after
                // integer truncation.
                if (pixel > 128) {
                    newPixel = 255;
                    err = pixel - newPixel;

                } else {
                    newPixel = 0;
                    err = pixel - newPixel;
                }

                // The array is both the grey input and the ARGB output. Overwriting in place works
                // because error is only pushed to pixels right of or below the current one, which
                // have not been read yet.
                pixels[x + y * w] = newPixel == 255 ? 0xffffffff : 0xff000000;

                // Each neighbour check drops any share of the error that would land outside the
                // image.
                if (x + 1 < w) {
                    pixels[(x + 1) + y * w] += err * 7 / 16;
                }
                if (x >= 1 && y + 1 < h) {
                    pixels[(x - 1) + (y + 1) * w] += err * 3 / 16;
                }
                if (y + 1 < h) {
                    pixels[x + (y + 1) * w] += err * 5 / 16;
                }
                if (x + 1 < w && y + 1 < h) {
                    pixels[(x + 1) + (y + 1) * w] += err * 1 / 16;
                }
            }
        }
        // setPixels reads each int as ARGB, which is why the loop stores full opaque colours
        // instead of 0 and 255.
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        resultBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return resultBitmap;
    }

    /**
     * Binarises against a Gaussian-weighted mean of each 21x21 neighbourhood minus 20: a pixel
     * becomes 255 if it is above that local threshold and 0 otherwise. Any exception returns the
     * input bitmap unchanged.
     */
    public static Bitmap adaptiveThreshold(Bitmap bitmap) {
        try {
            Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
            Utils.bitmapToMat(bitmap, mat);
            Mat grayMat = new Mat();
            Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY);
            Imgproc.adaptiveThreshold(grayMat, grayMat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                    Imgproc.THRESH_BINARY,
                    21,
                    20);
            Bitmap resultBitmap = Bitmap.createBitmap(grayMat.width(), grayMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(grayMat, resultBitmap);
            mat.release();
            grayMat.release();
            return resultBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * The output is sized to the bounding box of the rotated image. For example, 100x50 at 90
     * degrees gives 50x100, and angles that are not multiples of 90 give a larger box.
     */
    public static Bitmap rotate(Bitmap bitmap, double angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate((float) angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, false);
    }

    /*
     * Crop the image
     * bitmap: original image
     * x: left edge of the cropped image
     * y: top edge of the cropped image
     * width: width of the cropped image
     * height: height of the cropped image
     */
    public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        // The rectangle must lie within the source bitmap, otherwise createBitmap throws
        // IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, x, y, width, height, null, false);
    }

    /*
     * Resize the image
     * bitmap: original image
     * width: width of the resized image
     * height: height of the resized image
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        // both zero keeps the original size; one zero keeps the aspect ratio
        if (width == 0 && height == 0) {
            return bitmap;
        }
        if (width == 0) {
            // A zero width keeps the aspect ratio from the requested height. For example, 400x200
            // with height 100 gives width 400*(100/200) = 200, and any fraction is truncated.
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ((float) height / bitmap.getHeight())), height, true);
        }
        if (height == 0) {
            return Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() * ((float) width / bitmap.getWidth())), true);
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Applies the resize first, then a single combined rotation and mirror. The turn count is
     * multiplied into degrees, so 3 clockwise turns give 270 and 2 counter-clockwise turns give
     * -180. The bitmap is not copied when neither rotation nor mirror is requested.
     */
    public static Bitmap operates(Bitmap bitmap, boolean resize, int resizeWidth, int resizeHeight, boolean rotate90, int rotate90Turn, boolean rotate90Clockwise, boolean mirror, boolean mirrorVertical) {
        if (resize) {
            bitmap = resize(bitmap, resizeWidth, resizeHeight);
        }
        if ((rotate90 && rotate90Turn != 0) || mirror) {
            bitmap = rotateMirror(bitmap, rotate90, rotate90Turn * (rotate90Clockwise ? 90 : -90), mirror, mirrorVertical);
        }
        return bitmap;
    }

    /**
     * Rotation and flip are combined into one matrix so the image is resampled only once. Because
     * the scale is post-applied, the flip acts on the already rotated image, so a vertical mirror
     * flips the output's own vertical axis.
     */
    public static Bitmap rotateMirror(Bitmap bitmap, boolean rotate, double angle, boolean mirror, boolean mirrorVertical) {
        Matrix matrix = new Matrix();
        if (rotate && angle != 0) {
            matrix.postRotate((float) angle);
        }
        if (mirror) {
            if (mirrorVertical) {
                matrix.postScale(1, -1);
            } else {
                matrix.postScale(-1, 1);
            }
        }
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }
}
