/*
 * Session with an owner, a config, a store, and saved and stopped flags that start false.
 */
package host

class CameraSession(@JvmField val owner: Any?, @JvmField val config: Any?, @JvmField val store: SessionStore) {
    @JvmField
    var isSaved = false

    @JvmField
    var isStopped = false
}
