/*
 * Checks processImageProxy. YUV input is encoded to a JPEG of the crop with an Exif orientation,
 * JPEG input passes through with its Exif, bad input throws, and every path closes the image. With
 * the incorrect-metadata quirk, a JPEG that is broken before a later start-of-image marker is cut
 * back to that later start.
 */
package app.imaging

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.ExifInterface
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.ImageProxyHolder
import encoding.JpegEncoder
import info.Quirks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProcessImageTest {

    private val withQuirk = ImageCaptureProcessor(Quirks(listOf(IncorrectJpegMetadataQuirk())))
    /**
     * A 16x8 grey gradient JPEG with rotation 0, reused below as valid input.
     */
    private val jpeg = JpegEncoder.encode(yuvImage(16, 8), Rect(0, 0, 16, 8), 90, 0)
    /**
     * Exif read from that JPEG, since JPEG inputs must carry one.
     */
    private val exif = exifOf(jpeg)

    private fun assertClosed(image: ImageProxyHolder) {
        // planes() throws only once the holder is closed.
        assertThrows(IllegalStateException::class.java) { image.planes() }
    }

    @Test
    fun yuvBecomesAJpegOfTheCrop() {
        val image = yuvImage(32, 16)
        // The crop starts at (8, 4), so output pixel (0, 0) reads image column 8.
        val result = withQuirk.processImageProxy(captureRequest(image, null, Rect(8, 4, 24, 12), 90))

        val bitmap = BitmapFactory.decodeByteArray(result.data, 0, result.data.size)
        assertEquals(16 to 8, bitmap.width to bitmap.height)
        // The gradient's grey at the crop's left and right edges: 8 * 8 and 23 * 8.
        assertEquals(64.0, Color.red(bitmap.getPixel(0, 0)).toDouble(), 12.0)
        // A tolerance of 12 absorbs the JPEG loss at quality 90.
        assertEquals(184.0, Color.green(bitmap.getPixel(15, 7)).toDouble(), 12.0)
        assertEquals(6, result.exif!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        assertEquals(ImageFormat.JPEG, result.format)
        // The output size, crop and transform describe the cropped image: the crop becomes the
        // full 16x8 frame.
        assertEquals("16x8", result.size.toString())
        assertEquals(Rect(0, 0, 16, 8), result.cropRect)
        assertEquals(90, result.rotationDegrees)
        val corner = floatArrayOf(8f, 4f)
        result.transform.mapPoints(corner)
        // The transform maps the old crop corner (8, 4) to the origin.
        assertArrayEquals(floatArrayOf(0f, 0f), corner, 0f)
        assertClosed(image)
    }

    @Test
    fun jpegPassesThroughWithItsExif() {
        val image = jpegImage(jpeg, ImageFormat.JPEG_R)
        val request = captureRequest(image, exif, Rect(1, 2, 3, 4), 180)
        // Built with no quirks, which shows the JPEG path needs none.
        val result = ImageCaptureProcessor(Quirks(listOf())).processImageProxy(request)

        // The bytes and every metadata object come through unchanged, JPEG_R format included.
        assertArrayEquals(jpeg, result.data)
        assertSame(exif, result.exif)
        assertEquals(ImageFormat.JPEG_R, result.format)
        assertSame(request.input.size, result.size)
        assertSame(request.input.cropRect, result.cropRect)
        assertEquals(180, result.rotationDegrees)
        assertSame(request.input.transform, result.transform)
        assertEquals("metadata", result.metadata)
        assertClosed(image)
    }

    @Test
    fun failuresCloseTheImage() {
        val other = jpegImage(jpeg, ImageFormat.NV21)
        // NV21 is rejected with IllegalArgumentException, and the image still gets closed.
        assertThrows(IllegalArgumentException::class.java) {
            withQuirk.processImageProxy(captureRequest(other, exif, Rect(0, 0, 16, 8)))
        }
        assertClosed(other)

        val noExif = jpegImage(jpeg)
        // A JPEG without Exif fails with NullPointerException and again closes the image.
        assertThrows(NullPointerException::class.java) {
            withQuirk.processImageProxy(captureRequest(noExif, null, Rect(0, 0, 16, 8)))
        }
        assertClosed(noExif)

        // Its format can no longer be read.
        val closed = jpegImage(jpeg).apply { close() }
        assertThrows(IllegalStateException::class.java) {
            withQuirk.processImageProxy(captureRequest(closed, exif, Rect(0, 0, 16, 8)))
        }
    }

    private fun process(processor: ImageCaptureProcessor, bytes: ByteArray) =
        processor.processImageProxy(captureRequest(jpegImage(bytes), exif, Rect(0, 0, 16, 8))).data

    @Test
    fun quirkTrimsABrokenJpegToItsLaterStart() {
        val broken = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0x12, 0x34) + jpeg
        // The quirk drops the four bytes before the real start-of-image marker; without the quirk
        // the input comes back as it was.
        assertArrayEquals(jpeg, process(withQuirk, broken))
        assertArrayEquals(broken, process(ImageCaptureProcessor(Quirks(listOf())), broken))
    }

    @Test
    fun quirkKeepsAnIntactJpegAndOneWithoutALaterStart() {
        // Intact up to start-of-scan, so a later start-of-image marker is not searched for.
        val intact = jpeg + byteArrayOf(0xFF.toByte(), 0xD8.toByte())
        assertArrayEquals(intact, process(withQuirk, intact))
        // Broken at once and ending in 0xFF: the search stops at the last byte.
        val endsInMarker = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0, 0xFF.toByte())
        assertArrayEquals(endsInMarker, process(withQuirk, endsInMarker))
    }
}
