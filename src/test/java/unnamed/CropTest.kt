/*
 * Checks the image-picker crop contract reached through ComponentHolder. createIntent turns a
 * CropInput into an Intent for ExpoCropImageActivity that carries the source Uri and a
 * serializable CropOptions. parseResult turns the activity's result code into CropSucceeded,
 * CropCancelled or CropFailed. Each test builds a fresh holder around a PickerModule whose React
 * context may be left null, so no state carries between calls. Inputs point at files in a per-test
 * temporary folder, and the success path is checked by reading EXIF tags back from the output
 * file.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.imagepicker.CropShape
import expo.modules.imagepicker.ExpoCropImageActivity
import expo.modules.imagepicker.ImagePickerOptions
import expo.modules.imagepicker.MediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Robolectric supplies working Uri, Intent, Bundle, Bitmap and ExifInterface classes on the JVM,
 * and every test here needs them.
 */
@RunWith(RobolectricTestRunner::class)
class CropTest {
    /**
     * The get: target puts the annotation on the getter, which is where JUnit looks for a rule
     * declared in Kotlin; the folder and its files are deleted after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * With withContext false, the ReactContextHost gets null, and parseResult is then expected to
     * reject a RESULT_OK code.
     */
    private fun holder(withContext: Boolean = true) = ComponentHolder(PickerModule(PickerModule.AppContext(
        PickerModule.ReactContextHost(if (withContext) ReactApplicationContext(RuntimeEnvironment.getApplication()) else null))))

    /**
     * Writes a real 4 by 4 RGB JPEG, because ExifInterface can only read and save tags in an
     * actual image file, not in the empty file that newFile creates.
     */
    private fun jpeg(name: String) = folder.newFile(name).also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }

    /**
     * Quality is always 0.8, which the intent test expects to appear as an outputCompressQuality
     * of 80, that is 0.8 times 100.
     */
    private fun input(source: String, output: File, aspect: Pair<Int, Int>?, shape: CropShape) =
        CropInput(source, output, Bitmap.CompressFormat.JPEG, ImagePickerOptions(0.8, aspect, shape))

    @Test
    fun createIntentOpensTheCropScreenWithItsOptions() {
        // The activity is never created or started; it serves only as the context passed to
        // createIntent.
        val activity = Robolectric.buildActivity(HostActivity::class.java).get()
        val output = folder.newFile("out.jpg")
        val intent = holder().createIntent(activity, input("file:///tmp/photo.jpg", output, 4 to 3, CropShape.OVAL))!!

        assertEquals(ExpoCropImageActivity::class.java.name, intent.component!!.className)
        // The source and the options travel inside one Bundle extra rather than as top-level
        // extras.
        val bundle = intent.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE")!!
        assertEquals(Uri.parse("file:///tmp/photo.jpg"), bundle.getParcelable<Uri>("CROP_IMAGE_EXTRA_SOURCE"))
        val options = bundle.getSerializable("CROP_IMAGE_EXTRA_OPTIONS") as CropOptions
        assertEquals(Bitmap.CompressFormat.JPEG, options.outputCompressFormat)
        assertEquals(80, options.outputCompressQuality)
        assertEquals(Uri.fromFile(output), options.customOutputUri)
        assertEquals(4 to 3, options.aspectRatioX to options.aspectRatioY)
        // A fixed 4:3 aspect must lock the crop window's ratio and leave no initial padding around
        // it.
        assertTrue(options.fixAspectRatio)
        assertEquals(0f, options.initialCropWindowPaddingRatio)
        assertEquals(CropShapeKind.OVAL, options.cropShape)

        // A null aspect must give a free crop window, and RECTANGLE must map to its CropShapeKind
        // counterpart.
        val free = holder().createIntent(activity, input("file:///tmp/photo.jpg", output, null, CropShape.RECTANGLE))!!
        val freeOptions = free.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE")!!.getSerializable("CROP_IMAGE_EXTRA_OPTIONS") as CropOptions
        assertFalse(freeOptions.fixAspectRatio)
        assertEquals(CropShapeKind.RECTANGLE, freeOptions.cropShape)
    }

    @Test
    fun aCropKeepsTheSourceExif() {
        val source = jpeg("photo.jpg")
        ExifInterface(source.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, "6")
            setAttribute(ExifInterface.TAG_DATETIME, "2026:01:02 03:04:05")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "10/1,20/1,30/1")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            saveAttributes()
        }
        // The cropped file is supplied beforehand, so parseResult takes its image from the output
        // path rather than from the null data Intent, and it must copy the source's EXIF tags onto
        // that file.
        val output = jpeg("cropped.jpg")

        val result = holder().parseResult(input(Uri.fromFile(source).toString(), output, null, CropShape.RECTANGLE), Activity.RESULT_OK, null)

        assertEquals(CropSucceeded(listOf(MediaType.IMAGE to Uri.fromFile(output))), result)
        val exif = ExifInterface(output.absolutePath)
        assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION))
        assertEquals("2026:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME))
        assertEquals("10/1,20/1,30/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
    }

    @Test
    fun otherResultCodes() {
        val input = input("file:///tmp/photo.jpg", folder.newFile("out.jpg"), null, CropShape.RECTANGLE)
        // 0 is Activity.RESULT_CANCELED; assertSame requires the shared singleton objects, not
        // fresh ones.
        assertSame(CropCancelled.INSTANCE, holder().parseResult(input, 0, null))
        // Codes other than RESULT_OK and RESULT_CANCELED, here 204 and 1, give the failure
        // singleton.
        assertSame(CropFailed.INSTANCE, holder().parseResult(input, 204, null))
        assertSame(CropFailed.INSTANCE, holder().parseResult(input, 1, null))
        // -1 is Activity.RESULT_OK; without a React context, the success path throws
        // IllegalStateException instead of returning a result.
        val error = assertThrows(IllegalStateException::class.java) { holder(false).parseResult(input, -1, null) }
        assertEquals("React Application Context is null", error.message)
    }
}
