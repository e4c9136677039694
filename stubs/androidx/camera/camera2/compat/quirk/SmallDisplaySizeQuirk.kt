// Stand-in for CameraX's SmallDisplaySizeQuirk (a camera device quirk): it applies on a device
// whose display is small.
package androidx.camera.camera2.compat.quirk

import android.content.res.Resources

class SmallDisplaySizeQuirk {
    companion object {
        // Displays of fewer pixels than 320 x 240 count as small.
        @JvmStatic
        fun load(): Boolean {
            val metrics = Resources.getSystem().displayMetrics
            return metrics.widthPixels.toLong() * metrics.heightPixels < 320 * 240
        }
    }
}
