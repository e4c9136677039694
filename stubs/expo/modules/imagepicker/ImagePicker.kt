// Stand-in for Expo's image picker module (expo.modules.imagepicker), which is built only inside an
// Expo app: the option types that the crop contract reads, and an empty crop screen to open.
package expo.modules.imagepicker

import android.app.Activity
import java.io.Serializable

enum class CropShape { RECTANGLE, OVAL }

enum class MediaType { IMAGE, VIDEO }

data class ImagePickerOptions(val quality: Double, val aspect: Pair<Int, Int>?, val shape: CropShape) : Serializable

// The crop screen that the crop intent opens.
class ExpoCropImageActivity : Activity()
