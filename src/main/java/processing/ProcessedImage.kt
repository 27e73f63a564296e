/*
 * Finished output image: encoded bytes with optional Exif, plus the format, size, crop, rotation,
 * transform and metadata that describe them.
 */
package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import metadata.ExifData

class ProcessedImage(
    @JvmField val data: ByteArray,
    @JvmField val exif: ExifData?,
    @JvmField val format: Int,
    @JvmField val size: Size,
    @JvmField val cropRect: Rect,
    @JvmField val rotationDegrees: Int,
    @JvmField val transform: Matrix,
    @JvmField val metadata: Any?,
)
