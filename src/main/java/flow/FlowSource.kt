package flow

typealias FlowSource = kotlinx.coroutines.flow.Flow<Any?>
