/*
 * Checks ImageCaptureProcessor's state handling. It covers the creation sequence over an
 * AtomicState and resetting saved sessions along with the cameras they hold. It also covers
 * removing listeners while sticky ones stay, and applying a pending control value.
 */
package app.imaging

import atomic.AtomicState
import camera.CameraControlImpl
import host.CameraHolder
import host.CameraSession
import host.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.ListenerRegistry
import sequencing.CameraState
import sequencing.ConcurrentSequencer
import sequencing.ListenerEntry

@RunWith(RobolectricTestRunner::class)
class StateTest {

    @Test
    fun creationMovesFromPendingThroughCreatingToCreated() {
        val sequencer = ImageCaptureProcessor(ConcurrentSequencer())
        // target exposes the AtomicState, which starts at PENDING.
        val state = sequencer.target as AtomicState
        runBlocking { sequencer.beginCreating() }
        assertEquals(CameraState.CREATING, state.state)
        // Each step succeeds only from its expected state; repeating it throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { runBlocking { sequencer.beginCreating() } }
        sequencer.markCreated()
        assertEquals(CameraState.CREATED, state.state)
        assertThrows(NullPointerException::class.java) { sequencer.markCreated() }
        // The failed repeat leaves the state at CREATED.
        assertEquals(CameraState.CREATED, state.state)
    }

    private fun session(owner: Any?, vararg held: CameraHolder?) =
        CameraSession(owner, "config", SessionStore(held.toList())).apply {
            isSaved = true
            isStopped = true
        }

    @Test
    fun clearSavedStateResetsTheSessionAndTheCamerasItHolds() {
        val held = session("owner")
        // top holds held through its store, plus a null entry that must be tolerated.
        val top = session("owner", CameraHolder(held), null)
        ImageCaptureProcessor(0, CameraHolder(top)).clearSavedState()
        // Both the session and the session it holds are reset.
        assertFalse(top.isSaved || top.isStopped || held.isSaved || held.isStopped)

        val ownerless = session(null)
        ImageCaptureProcessor(0, CameraHolder(ownerless)).clearSavedState()
        // A session without an owner is left untouched.
        assertTrue(ownerless.isSaved && ownerless.isStopped)
    }

    @Test
    fun removeListenerKeepsStickyEntries() {
        val registry = ListenerRegistry()
        val sticky = ListenerEntry(true)
        val plain = ListenerEntry(false)
        registry.listeners.addAll(listOf(sticky, plain))
        val processor = ImageCaptureProcessor(0, registry)
        processor.removeListener(plain)
        processor.removeListener(sticky)
        // Removing the plain entry works, while the sticky one stays.
        assertEquals(listOf(sticky), registry.listeners)
    }

    @Test
    fun pendingValueIsTakenAndAppliedOnlyWhenItDiffers() {
        val control = CameraControlImpl(5)
        val processor = ImageCaptureProcessor(0, control)
        // With nothing pending, nothing is applied.
        processor.applyPendingValue()
        control.pendingValue.set(5)
        // Pending 5 equals the value 5, so it is cleared without being applied.
        processor.applyPendingValue()
        assertNull(control.pendingValue.get())
        assertNull(control.appliedValue)
        control.pendingValue.set(7)
        processor.applyPendingValue()
        assertNull(control.pendingValue.get())
        // Pending 7 differs, so it is cleared and apply runs, recording the current value 5 rather
        // than 7.
        assertEquals(5, control.appliedValue)
    }
}
