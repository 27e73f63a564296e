/*
 * An image source whose only operation is releasing it through close.
 */
package camera

interface ClosableImageSource {
    fun close()
}
