/*
 * Converts an ImageData buffer into an Android Bitmap by choosing a converter from its numeric
 * format code. Each converter makes an ARGB_8888 bitmap, or RGBA_F16 for one code. It fills the
 * bitmap from either the caller's bytes or a repacked copy, except the YUV path, which runs a
 * RenderScript intrinsic. The one-bit and YUV paths take bitmap width from width; the packed paths
 * take it from stride divided by bytes per pixel. Only the YUV path needs an Application, found by
 * reflection, and it may replace imgData.bytes with a longer array.
 */
package com.talreren.dbr;

import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

class ImageUtil {
    /**
     * Returns null for null input or an unlisted code, and throws with code -10007 for codes 4, 5,
     * 8 and 11. Codes 6 and 12 share the 24-bit path and differ only in whether the first and
     * third byte of each pixel are swapped.
     */
    public static Bitmap ImgToBitmap(ImageData imgData) throws BarcodeReaderException {
        if (imgData == null) {
            return null;
        }
        switch (imgData.format) {
            case 0:
            case 1:
            {
                return binaryImgDataToBitmap(imgData);
            }
            case 2:
            case 3:
            {
                return yuvToBitmap(imgData);
            }
            case 4:
            case 5:
            case 8:
            case 11:
                throw new BarcodeReaderException(-10007, "This Format is not support yet");
            case 6:
                return rgb24ToBitmap(imgData, true);
            case 7:
            case 10:
                return  argb32ToBitmap(imgData);
            case 9:
                return  argb64ToBitmap(imgData);
            case 12:
                return rgb24ToBitmap(imgData, false);
        }

        return null;
    }

    // One bit per pixel
    private static Bitmap binaryImgDataToBitmap(ImageData imgData) {
        if (imgData == null || imgData.bytes == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(imgData.width, imgData.height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(binaryToArgb(imgData.bytes, imgData.width, imgData.height, imgData.stride)));
        return bmp;
    }

    /**
     * Expands each bit, most significant first, into one 4-byte pixel. A set bit gives 0xFFFFFFFF
     * and a clear bit gives 0x000000FF. The buffer holds exactly width*height pixels, so padding
     * bits must be dropped or putInt would overflow it.
     */
    private static byte[] binaryToArgb(byte[] src, int width, int height, int stride) {
        ByteBuffer newBuffer = ByteBuffer.allocate(width * height * 4);
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < 8; j++) {
                byte out = (byte) 255;
                if ((src[i] & (1 << (7-j))) == 0) out = (byte) 0;

                // skip the padding bits at the end of each row
                if (( i * 8 * 4 + j * 4 ) % (stride * 8 * 4) < (width * 4)) {
                    // Dividing out the factor of 4, the test keeps bit index (i*8+j) modulo
                    // stride*8 below width. With stride 2 and width 10, columns 0 to 9 of each
                    // 16-bit row are written and 10 to 15 are skipped.
                    newBuffer.putInt(out << 24 | out << 16 | out << 8 | 0xFF);
                }
            }
        }
        return newBuffer.array();
    }

    /**
     * Runs the YUV-to-RGB intrinsic into a width-by-height RGBA allocation, then copies that into
     * a new bitmap. The input allocation is sized to the whole byte array. All four RenderScript
     * objects created here are destroyed before returning.
     */
    private static Bitmap yuvToBitmap(ImageData imgData) {
        RenderScript rs = RenderScript.create(getApplication());
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        // If the buffer is shorter than stride*height*3/2 bytes, it is extended to that length
        // and the added tail is set to 127. For example, stride 640 and height 480 give 460800
        // bytes.
        if( imgData.bytes.length < imgData.stride*imgData.height*3/2 ){
            byte[] newByte = new byte[imgData.stride*imgData.height*3/2];
            byte[] tmp = new byte[imgData.stride*imgData.height*3/2 - imgData.bytes.length];
            Arrays.fill(tmp, (byte) 127); // pad the missing chroma data with a neutral value
            System.arraycopy(imgData.bytes, 0, newByte, 0, imgData.bytes.length);
            System.arraycopy(tmp, 0, newByte, imgData.bytes.length, tmp.length);
            // Replaces the caller's array, so the ImageData keeps the padded buffer after this
            // call.
            imgData.bytes = newByte;
        }
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(imgData.bytes.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(imgData.width).setY(imgData.height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(imgData.bytes);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        Bitmap bmp = Bitmap.createBitmap(imgData.width, imgData.height, Bitmap.Config.ARGB_8888);
        out.copyTo(bmp);
        in.destroy();
        out.destroy();
        yuvToRgbIntrinsic.destroy();
        rs.destroy();
        return bmp;
    }

    /**
     * Reads the mInitialApplication field of the current ActivityThread by reflection, since no
     * Context is passed into this class. Any reflection failure is printed and null is returned,
     * and RenderScript.create then receives that null.
     */
    private static Application getApplication() {

        Application application = null;

        try {

            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");

            Field mInitialApplication = activityThread.getDeclaredField("mInitialApplication");

            Method currentActivityThread = activityThread.getMethod("currentActivityThread");

            Object at = currentActivityThread.invoke(null);

            // The field is not public, so access must be enabled before get or
            // IllegalAccessException is raised and caught.
            mInitialApplication.setAccessible(true);

            application = (Application) mInitialApplication.get(at);

        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {

            e.printStackTrace();

        }

        return application;

    }

    /**
     * Width is stride/3, so row padding beyond width*3 bytes becomes extra columns; for example,
     * stride 1920 gives 640 columns.
     */
    private static Bitmap rgb24ToBitmap(ImageData imgData, boolean isBGR) {
        if (imgData == null || imgData.bytes == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(imgData.stride/3, imgData.height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgbToArgb(imgData.bytes, isBGR)));
        return bmp;
    }

    /**
     * Repacks each three-byte triple into four bytes ending in 0xFF. With isBGR the first and
     * third bytes trade places, so source bytes 10,20,30 become 30,20,10,255.
     */
    private static byte[] rgbToArgb(byte[] src, boolean isBGR) {
        byte[] argb = new byte[src.length * 4 * 3];
        for (int i = 0; i < src.length/3; i++) {
            if (isBGR) {
                argb[i * 4] = src[i * 3 + 2];
                argb[i * 4 + 1] = src[(i * 3) + 1];
                argb[i * 4 + 2] = src[i * 3];
            } else {
                argb[i * 4] = src[i * 3];
                argb[i * 4 + 1] = src[(i * 3) + 1];
                argb[i * 4 + 2] = src[i * 3 + 2];
            }
            argb[i * 4 + 3] = (byte)0xFF;
        }
        return argb;
    }


    /**
     * Copies the caller's bytes with no reordering, so they must already be in the bitmap's memory
     * byte order and hold at least (stride/4)*4*height bytes, or copyPixelsFromBuffer throws.
     */
    private static Bitmap argb32ToBitmap(ImageData imgData) {
        if (imgData == null || imgData.bytes == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(imgData.stride/4, imgData.height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(imgData.bytes));
        return bmp;
    }

    // 16 bits per channel; needs API 26 for RGBA_F16
    private static Bitmap argb64ToBitmap(ImageData imgData) {
        if (imgData == null || imgData.bytes == null) {
            return null;
        }
        Bitmap bmp = null;
        // Below API 26 no bitmap is made and null is returned, as for missing bytes; width is
        // stride/8 for eight bytes per pixel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bmp = Bitmap.createBitmap(imgData.stride/8, imgData.height, Bitmap.Config.RGBA_F16);
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(imgData.bytes));
        }
        return bmp;
    }

}
