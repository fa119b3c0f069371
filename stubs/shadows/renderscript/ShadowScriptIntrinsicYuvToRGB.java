// Stand-in for RenderScript's YUV intrinsic under Robolectric, which has no RenderScript: it
// converts the NV21 input (Y plane, then interleaved V and U at half resolution) to RGBA, BT.601.
package shadows.renderscript;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Converts the input allocation's NV21 bytes to opaque packed ARGB ints, storing them in the
 * output's shadow pixels field rather than in the allocation itself; setInput must come first.
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation allocation) {
        input = allocation;
    }

    @Implementation
    protected void forEach(Allocation output) {
        byte[] yuv = Shadow.<ShadowAllocation>extract(input).bytes;
        Type type = output.getType();
        int width = type.getX();
        int height = type.getY();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int luma = 298 * ((yuv[y * width + x] & 0xFF) - 16);
                int v = (yuv[chroma] & 0xFF) - 128;
                int u = (yuv[chroma + 1] & 0xFF) - 128;
                pixels[y * width + x] = 0xFF000000
                        | clamp((luma + 409 * v + 128) >> 8) << 16
                        | clamp((luma - 100 * u - 208 * v + 128) >> 8) << 8
                        | clamp((luma + 516 * u + 128) >> 8);
            }
        }
        Shadow.<ShadowAllocation>extract(output).pixels = pixels;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
