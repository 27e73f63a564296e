/*
 * Closing drops the plane array, so planes() and format() then throw IllegalStateException, and
 * closing again changes nothing.
 */
package camera

import java.nio.ByteBuffer

/**
 * A camera image. Its format and planes can be read until it is closed.
 */
class ImageProxyHolder(private val format: Int, planes: Array<Plane>) {

    private var planes: Array<Plane>? = planes

    class Plane(private val buffer: ByteBuffer, @JvmField val rowStride: Int, @JvmField val pixelStride: Int) {
        fun buffer(): ByteBuffer = buffer
    }

    fun format(): Int {
        // Called only for its check, so a closed image cannot report its format.
        planes()
        return format
    }

    fun planes(): Array<Plane> = checkNotNull(planes) { "Image is already closed" }

    fun close() {
        planes = null
    }
}
