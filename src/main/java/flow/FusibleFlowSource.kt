package flow

import channels.OverflowPolicy
import coroutines.ExecutionContext

interface FusibleFlowSource : FlowSource {
    fun fuse(context: ExecutionContext, capacity: Int, onBufferOverflow: OverflowPolicy): FlowSource
}
