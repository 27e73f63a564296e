/*
 * Re-buffers a flow with a chosen capacity and overflow policy and moves its upstream work into
 * another context.
 */
package flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object FlowFusion {
    // The source is collected through a buffer of the given capacity and overflow policy, in the
    // given context. It is wrapped first, because buffer on a fusible source would call its fuse
    // again.
    @JvmStatic
    fun fuse(source: Flow<Any?>, context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<Any?> =
        flow { emitAll(source) }.buffer(capacity, onBufferOverflow).flowOn(context)
}
