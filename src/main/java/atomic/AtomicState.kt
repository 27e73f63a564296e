/*
 * Holds a CameraState that threads change by compare-and-set through one shared field updater,
 * without locks.
 */
package atomic

import sequencing.CameraState
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicState(initial: CameraState) {

    /**
     * The updater needs a volatile, real JVM field, which is why both annotations are here.
     */
    @Volatile
    @JvmField
    var state: CameraState = initial

    fun compareAndSet(expect: CameraState, update: CameraState): Boolean = UPDATER.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicState, CameraState> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicState::class.java, CameraState::class.java, "state")
    }
}
