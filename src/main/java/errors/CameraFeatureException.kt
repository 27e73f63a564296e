/*
 * Checked exception for camera feature problems, carrying only a message.
 */
package errors

class CameraFeatureException(message: String) : Exception(message)
