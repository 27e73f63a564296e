/*
 * Capture result paired with the JPEG quality wanted for encoding.
 */
package request

class ImageCaptureRequest(@JvmField val input: CaptureResult, @JvmField val jpegQuality: Int)
