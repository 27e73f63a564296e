/*
 * Converts a cropped YUV_420_888 image into JPEG bytes that carry an Exif orientation. Each
 * cropped pixel is read from the Y plane and, at half resolution, from the U and V planes,
 * converted to ARGB, drawn into a Bitmap and compressed. The Exif segment is then spliced into the
 * compressed bytes. Because planes() is read first, a closed image throws IllegalStateException
 * before any work is done.
 */
package encoding

import android.graphics.Bitmap
import android.graphics.Rect
import camera.ImageProxyHolder
import failures.JpegEncodeFailure
import java.io.ByteArrayOutputStream

object JpegEncoder {

    /**
     * Encodes the YUV_420_888 pixels inside the crop to JPEG, with an Exif segment whose
     * Orientation entry tells the rotation.
     */
    @JvmStatic
    fun encode(image: ImageProxyHolder, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        // Destructuring takes the first three planes in Y, U, V order; an array with fewer than
        // three throws.
        val (yPlane, uPlane, vPlane) = image.planes()
        val width = cropRect.width()
        val height = cropRect.height()
        // One ARGB int per output pixel: Rect(8, 4, 24, 12) gives 16 by 8, so 128 entries.
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Output (0, 0) under a crop with left 8 and top 4 reads image pixel (8, 4).
                val x = cropRect.left + col
                val y = cropRect.top + row
                val luma = sample(yPlane, x, y)
                // Chroma is sampled at half resolution.
                val u = sample(uPlane, x / 2, y / 2) - 128
                val v = sample(vPlane, x / 2, y / 2) - 128
                // BT.601
                val r = (luma + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772 * u).toInt().coerceIn(0, 255)
                // Alpha is forced to 0xFF; a luma of 64 with both chroma values at 128, centered
                // to 0, gives r = g = b = 64.
                pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        // compress signals failure by returning false, which is turned here into
        // JpegEncodeFailure.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw JpegEncodeFailure("Bitmap.compress failed")
        }
        val jpeg = out.toByteArray()
        // The Exif APP1 segment goes right after the two-byte start-of-image marker.
        return jpeg.copyOfRange(0, 2) + exifSegment(rotationDegrees) + jpeg.copyOfRange(2, jpeg.size)
    }

    /**
     * An absolute get leaves the buffer position alone, and masking with 0xFF undoes sign
     * extension, so byte -72 reads back as 184; with rowStride 36 and pixelStride 1, point (8, 4)
     * reads index 152.
     */
    private fun sample(plane: ImageProxyHolder.Plane, x: Int, y: Int): Int =
        plane.buffer().get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF

    // APP1 holding a big-endian TIFF header and one IFD with the single entry Orientation (0x0112).
    private fun exifSegment(rotationDegrees: Int): ByteArray {
        // Only exactly 90, 180 and 270 get a rotated value; 0, negative and other angles all fall
        // to 1.
        val orientation = when (rotationDegrees) {
            90 -> 6
            180 -> 3
            270 -> 8
            else -> 1
        }
        return byteArrayOf(
            0xFF.toByte(), 0xE1.toByte(), 0, 34,
            'E'.code.toByte(), 'x'.code.toByte(), 'i'.code.toByte(), 'f'.code.toByte(), 0, 0,
            'M'.code.toByte(), 'M'.code.toByte(), 0, 42, 0, 0, 0, 8,
            0, 1,
            0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, orientation.toByte(), 0, 0,
            0, 0, 0, 0,
        )
    }
}
