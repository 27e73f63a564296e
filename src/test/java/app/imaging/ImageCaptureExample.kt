/*
 * Runs the processing steps end to end and prints the results: YUV to JPEG with an orientation, a
 * broken JPEG trimmed because of the quirk, and feature-group resolution. Native graphics mode
 * makes Bitmap compression real.
 */
package app.imaging

import android.graphics.Rect
import android.media.ExifInterface
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.FeatureGroupRequest
import camera.PreviewUseCase
import camera.UseCaseConfig
import featuregroup.UseCaseType
import featuretype.FeatureType
import info.CameraInfoImpl
import info.Quirks
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the library as a camera app would: `mvn -B test -Dtest=ImageCaptureExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCaptureExample {

    @Test
    fun run() {
        val processor = ImageCaptureProcessor(Quirks(listOf(IncorrectJpegMetadataQuirk())))

        // Cropping Rect(8, 4, 24, 12) from the 32x16 image gives a 16x8 JPEG, and rotation 90
        // becomes Exif orientation 6.
        val yuv = processor.processImageProxy(captureRequest(yuvImage(32, 16), null, Rect(8, 4, 24, 12), 90))
        println("YUV_420_888 to JPEG: ${yuv.data.size} bytes, size ${yuv.size}, crop ${yuv.cropRect}, " +
            "Exif orientation ${yuv.exif!!.getAttribute(ExifInterface.TAG_ORIENTATION)}")

        // Prepending a start-of-image marker and two zero bytes gives a JPEG whose first segment
        // is broken.
        val broken = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0, 0) + yuv.data
        val trimmed = processor.processImageProxy(captureRequest(jpegImage(broken), yuv.exif, Rect(0, 0, 16, 8)))
        println("JPEG with a broken first segment: ${broken.size} bytes, trimmed to ${trimmed.data.size}")

        val useCases = listOf(PreviewUseCase(), UseCaseConfig(UseCaseType.VIDEO_CAPTURE))
        val request = FeatureGroupRequest(setOf(Feature(FeatureType.FRAME_RATE)), useCases)
        // IMAGE_FORMAT needs an IMAGE_CAPTURE use case, which this request lacks, while the
        // preview use case meets DYNAMIC_RANGE.
        val candidates = arrayListOf(Feature(FeatureType.IMAGE_FORMAT), Feature(FeatureType.DYNAMIC_RANGE))
        // The camera lists every feature, so only the use-case checks can exclude one.
        val camera = CameraInfoImpl(request.features + candidates)
        println("Feature group: " + ImageCaptureProcessor(0, camera).resolveFeatureGroup(request, candidates, 0, emptyList<Any>()))
    }
}
