/*
 * main joins the arguments with newlines into a system property, and the JUnit test splits them
 * back, because JUnitCore creates the test instance itself. The test fills an ImageData from the
 * file and the numbers, converts it, and saves the Bitmap as a PNG. A null result or a
 * BarcodeReaderException's code is printed instead.
 */
package com.talreren.dbr;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Turns a raw frame file into a PNG through ImageUtil.ImgToBitmap, under Robolectric.
 * Arguments: frame file, format, width, height, stride, PNG file.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilExample {
    public static void main(String[] args) {
        // An argument that itself holds a newline would split into two here.
        System.setProperty("imageutil.args", String.join("\n", args));
        org.junit.runner.Result run = new JUnitCore().run(ImageUtilExample.class);
        run.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("imageutil.args").split("\n");
        ImageData frame = new ImageData();
        frame.bytes = Files.readAllBytes(Path.of(args[0]));
        // Any non-integer argument throws NumberFormatException outside the catch, which fails the
        // test.
        frame.format = Integer.parseInt(args[1]);
        frame.width = Integer.parseInt(args[2]);
        frame.height = Integer.parseInt(args[3]);
        frame.stride = Integer.parseInt(args[4]);
        try {
            Bitmap bitmap = ImageUtil.ImgToBitmap(frame);
            // ImgToBitmap answers null, rather than throwing, for some formats, such as 13 in
            // ImageUtilTest.
            if (bitmap == null) {
                System.out.println("no bitmap for format " + frame.format);
                return;
            }
            try (OutputStream out = new FileOutputStream(args[5])) {
                // PNG is lossless, so Android ignores the quality of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(args[5] + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } catch (BarcodeReaderException e) {
            System.out.println("error " + e.getErrorCode() + ": " + e.getMessage());
        }
    }
}
