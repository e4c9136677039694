/*
 * Carries an image crop from request to outcome. CropInput names the source image, the output
 * file, its compression format and the picker options, and is Serializable so Bundles.bundleOf can
 * store it. CropOptions holds the crop screen's settings and keeps its output Uri as text for the
 * same reason, since android.net.Uri is Parcelable but not Serializable. After a crop,
 * CropTaskBlock copies selected EXIF attributes from the source image to the output file. The
 * outcome is one of CropCancelled, CropFailed or CropSucceeded.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.imagepicker.ImagePickerOptions
import expo.modules.imagepicker.MediaType
import java.io.File
import java.io.Serializable

// The Activity that launches the crop screen.
open class HostActivity : Activity()

/**
 * The source is kept as a String because Uri is not Serializable; CropTaskBlock.run parses it back
 * with Uri.parse.
 */
data class CropInput(
    val sourceUri: String,
    val outputFile: File,
    val compressFormat: Bitmap.CompressFormat,
    val options: ImagePickerOptions,
) : Serializable

object CropFiles {
    @JvmStatic
    fun toUri(file: File, context: Context): Uri = Uri.fromFile(file)
}

// The crop screen's options. The values that the constructor takes are the screen's other settings,
// which it keeps at their defaults; only the fields below are set from the picker's options.
class CropOptions(vararg values: Any?) : Serializable {
    var outputCompressFormat: Bitmap.CompressFormat? = null
    /**
     * The quality handed to Bitmap compression, on its 0 to 100 scale.
     */
    var outputCompressQuality = 90
    /**
     * Stored as text so the class stays Serializable; null means no custom output Uri.
     */
    private var outputUriText: String? = null
    /**
     * Each read parses the text again, so every get returns a new Uri instance.
     */
    var customOutputUri: Uri?
        get() = outputUriText?.let(Uri::parse)
        set(value) {
            outputUriText = value?.toString()
        }
    var aspectRatioX = 1
    var aspectRatioY = 1
    var fixAspectRatio = false
    var initialCropWindowPaddingRatio = 0.1f
    var cropShape = CropShapeKind.RECTANGLE
}

enum class CropShapeKind { RECTANGLE, OVAL }

object Unreachable {
    @JvmStatic
    fun noMatch(): Nothing = throw NoWhenBranchMatchedException()
}

object Bundles {
    @JvmStatic
    fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
        // The Bundle is presized to the number of pairs; a key given twice keeps the later value.
        val bundle = Bundle(pairs.size)
        for ((key, value) in pairs) {
            // Parcelable is tested first, so a value that is both goes in through putParcelable. A
            // String is Serializable and goes through putSerializable. A null value matches
            // neither branch and throws IllegalArgumentException.
            when (value) {
                is Parcelable -> bundle.putParcelable(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw IllegalArgumentException("Illegal value type for key \"$key\"")
            }
        }
        return bundle
    }
}

object Lists {
    @JvmStatic
    fun <T> of(item: T): List<T> = listOf(item)
}

class PickerModule(@JvmField val appContext: AppContext) {
    class AppContext(@JvmField val b: ReactContextHost)

    class ReactContextHost(private val reactContext: ReactApplicationContext?) {
        fun f(): ReactApplicationContext? = reactContext
    }
}

enum class CropCancelled { INSTANCE }

enum class CropFailed { INSTANCE }

data class CropSucceeded(val media: List<Pair<MediaType, Uri>>)

// Run before a crop is reported: the cropped file gets the source image's EXIF attributes.
class CropTaskBlock(
    private val cropInput: CropInput,
    private val context: Context,
    @JvmField val continuation: StepContinuation?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        // The source may be a content Uri, so it is opened through the content resolver. The !!
        // throws NullPointerException when the resolver returns no stream. use closes the stream
        // once ExifInterface has parsed it.
        val source = context.contentResolver.openInputStream(Uri.parse(cropInput.sourceUri))!!.use { ExifInterface(it) }
        // The output is opened by file path because saveAttributes can only write back to a file,
        // not to an instance built from a stream.
        val output = ExifInterface(cropInput.outputFile.absolutePath)
        for (tag in EXIF_TAGS) {
            // A tag the source lacks is skipped, so the output keeps its own value for it.
            source.getAttribute(tag)?.let { output.setAttribute(tag, it) }
        }
        // Rewrites the output file; without this call the attributes set above stay in memory
        // only.
        output.saveAttributes()
    }

    companion object {
        /**
         * Only orientation, date and time, camera make and model, and GPS position and time are
         * copied; every other output tag stays as the crop wrote it.
         */
        private val EXIF_TAGS = arrayOf(
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        )
    }
}

object BlockingCalls {
    @JvmStatic
    fun run(block: Runnable) = block.run()
}

object ContextErrors {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
