package flow

import channels.OverflowPolicy
import coroutines.ExecutionContext
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn

object FlowFusion {
    // The source is collected through a buffer of the given capacity and overflow policy, in the
    // given context.
    @JvmStatic
    fun fuse(source: FlowSource, context: ExecutionContext, capacity: Int, onBufferOverflow: OverflowPolicy): FlowSource =
        source.buffer(capacity, onBufferOverflow).flowOn(context)
}
