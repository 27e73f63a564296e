/*
 * Checks how ImageCaptureProcessor adapts to each callback and future interface it is built
 * around. The cases covered are a delegate that can be set once, a synchronous transform turned
 * into a future, a shared flow view, a method reply, completer attachment, and future listeners
 * whose action depends on the wrapped object. The tests run under Robolectric so that Android
 * classes load.
 */
package app.imaging

import camera.ClosableImageSource
import completers.FutureCompleter
import functions.Transform
import futures.ChainedFuture
import futures.CombinedFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processing.CompletionTask
import provider.InstanceProvider
import replies.MethodResult
import results.FutureResult
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {

    @Test
    fun delegateProviderIsSetOnce() {
        // Before a delegate is set, get throws IllegalStateException; a second setDelegate throws
        // as well.
        val provider = ImageCaptureProcessor(0, false)
        assertThrows(IllegalStateException::class.java) { provider.get() }
        val delegate = object : InstanceProvider {
            override fun get() = "instance"
        }
        ImageCaptureProcessor.setDelegate(provider, delegate)
        assertEquals("instance", provider.get())
        assertThrows(IllegalStateException::class.java) { ImageCaptureProcessor.setDelegate(provider, delegate) }
    }

    @Test
    fun asyncTransformCompletesAtOnceOrThrows() {
        // The transform runs inside apply, so the returned future is already complete: 2 + 1 = 3.
        assertEquals(3, ImageCaptureProcessor(0, Transform { (it as Int) + 1 }).apply(2).get())
        val failing = ImageCaptureProcessor(0, Transform { throw ArithmeticException() })
        // A throwing transform surfaces from apply itself, not as a failed future.
        assertThrows(ArithmeticException::class.java) { failing.apply(2) }
    }

    @Test
    fun sharedFlowViewRelaysWhatItEmits() = runBlocking {
        // replay = 2 keeps both emitted values for collectors that subscribe later.
        val shared = MutableSharedFlow<Any?>(replay = 2)
        shared.emit("a")
        shared.emit("b")
        val view = ImageCaptureProcessor(0, shared)
        // take(2) ends the collection, since a shared flow never completes by itself.
        assertEquals(listOf("a", "b"), view.take(2).toList())
        // The fused view relays the same replayed values through a buffer of 2.
        assertEquals(listOf("a", "b"), view.fuse(Dispatchers.Default, 2, BufferOverflow.SUSPEND).take(2).toList())
    }

    @Test
    fun methodReplyForwardsResultsAndErrors() {
        val calls = ArrayList<List<Any?>>()
        val reply = ImageCaptureProcessor(0, object : MethodResult {
            override fun success(result: Any?) {
                calls.add(listOf(result))
            }

            override fun error(code: String, message: String?, details: Any?) {
                calls.add(listOf(code, message, details))
            }
        })
        // onResult maps to success with the same value.
        reply.onResult(1)
        // onError takes the details first and the message second; it is forwarded as error with a
        // fixed code and the two arguments reordered.
        reply.onError("details", "failed")
        assertEquals(listOf(listOf(1), listOf("sqlite_error", "failed", "details")), calls)
    }

    @Test
    fun completerAttachesOnceAndCompletesTheFuture() {
        val chained = ChainedFuture()
        val completer = FutureCompleter(chained)
        val processor = ImageCaptureProcessor(24, chained)
        // With 24 and a ChainedFuture, attaching stores the completer on the future and returns a
        // tag built from the future.
        assertEquals("FutureChain[$chained]", processor.attachCompleter(completer))
        assertSame(completer, chained.completer)
        // A second attach fails with exactly this message.
        val again = assertThrows(IllegalStateException::class.java) { processor.attachCompleter(completer) }
        assertEquals("The result can only set once!", again.message)
        // The stored completer completes the same future, so get returns at once.
        completer.set("done")
        assertEquals("done", chained.get())

        val combined = CombinedFuture()
        val list = ImageCaptureProcessor(0, combined)
        // With 0 and a CombinedFuture, the tag is built from the processor itself, not from the
        // future.
        assertEquals("ListFuture[$list]", list.attachCompleter(FutureCompleter(combined)))
        assertThrows(IllegalStateException::class.java) { list.attachCompleter(FutureCompleter(combined)) }
    }

    @Test
    fun futureCallbacksActByKind() {
        val image = yuvImage(2, 2)
        // With 9 and an image, onSuccess leaves the image open, so planes() still works, while
        // onFailure closes it.
        ImageCaptureProcessor(9, image).onSuccess(null)
        image.planes()
        ImageCaptureProcessor(9, image).onFailure(Exception())
        assertThrows(IllegalStateException::class.java) { image.planes() }

        var closed = 0
        val source = object : ClosableImageSource {
            override fun close() {
                closed++
            }
        }
        ImageCaptureProcessor(10, source).onSuccess(null)
        ImageCaptureProcessor(10, source).onFailure(Exception())
        // With 10 and a closable source, exactly one of the two callbacks closes it.
        assertEquals(1, closed)

        var ran = 0
        ImageCaptureProcessor(12, CompletionTask { ran++ }).onSuccess(null)
        ImageCaptureProcessor(12, CompletionTask { ran++ }).onFailure(Exception())
        // With 12 and a task, exactly one of the two callbacks runs it.
        assertEquals(1, ran)

        val succeeded = FutureResult()
        // With 0 and a completer, onSuccess completes the future with the value.
        ImageCaptureProcessor(0, FutureCompleter(succeeded)).onSuccess("value")
        assertEquals("value", succeeded.get())
        val failed = FutureResult()
        val cause = Exception()
        ImageCaptureProcessor(0, FutureCompleter(failed)).onFailure(cause)
        // onFailure fails the future, and get wraps that same cause in ExecutionException.
        assertSame(cause, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
    }
}
