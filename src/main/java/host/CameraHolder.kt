/*
 * Wraps a single camera session so that stores can hold it.
 */
package host

class CameraHolder(@JvmField val session: CameraSession)
