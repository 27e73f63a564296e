/*
 * Thrown by JpegEncoder when Bitmap compression reports failure.
 */
package failures

class JpegEncodeFailure(message: String) : Exception(message)
