package flow

typealias FlowSink = kotlinx.coroutines.flow.FlowCollector<Any?>
