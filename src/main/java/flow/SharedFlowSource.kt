package flow

typealias SharedFlowSource = kotlinx.coroutines.flow.SharedFlow<Any?>
