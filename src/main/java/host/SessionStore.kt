/*
 * Read-only view over the held cameras, whose entries may be null.
 */
package host

// The cameras that a session holds.
class SessionStore(private val items: List<CameraHolder?>) {
    fun items(): List<CameraHolder?> = items
}
