/*
 * Encoding failure carrying a numeric code alongside its message and optional cause.
 */
package camera

class ImageEncodeException(@JvmField val code: Int, message: String, cause: Throwable?) : Exception(message, cause)
