/*
 * Captured image plus the Exif, size, crop, rotation, transform and metadata that travel with it
 * into processing; the format is read live from the image.
 */
package request

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import camera.ImageProxyHolder
import metadata.ExifData

class CaptureResult(
    @JvmField val image: ImageProxyHolder,
    @JvmField val exif: ExifData?,
    @JvmField val size: Size,
    @JvmField val cropRect: Rect,
    @JvmField val rotationDegrees: Int,
    @JvmField val transform: Matrix,
    @JvmField val metadata: Any?,
) {
    // Throws once the image is closed.
    val format: Int
        get() = image.format()
}
