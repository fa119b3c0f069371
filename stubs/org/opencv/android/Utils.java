// Stand-in for OpenCV's Android Utils: copies between a Bitmap and an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    /** The Mat is made anew as height rows of width RGBA pixels. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            rgba[i * 4] = (byte) (colors[i] >> 16);
            rgba[i * 4 + 1] = (byte) (colors[i] >> 8);
            rgba[i * 4 + 2] = (byte) colors[i];
            rgba[i * 4 + 3] = (byte) (colors[i] >> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** The Mat has the bitmap's size; a gray Mat is expanded to RGBA. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgbaMat = mat;
        if (mat.channels() == 1) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        }
        byte[] rgba = new byte[(int) rgbaMat.total() * 4];
        rgbaMat.get(0, 0, rgba);
        if (rgbaMat != mat) {
            rgbaMat.release();
        }
        int[] colors = new int[rgba.length / 4];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (rgba[i * 4 + 3] & 0xFF) << 24 | (rgba[i * 4] & 0xFF) << 16
                    | (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF);
        }
        bitmap.setPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
