// Stand-in for RenderScript's Allocation under Robolectric, which has no RenderScript: it keeps
// the bytes copied in and the pixels a script writes, and copies those pixels to a Bitmap.
package shadows.renderscript;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject
    private Allocation realAllocation;
    byte[] bytes;
    int[] pixels;

    @Implementation
    protected void copyFrom(byte[] data) {
        bytes = data.clone();
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        Type type = realAllocation.getType();
        bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
