package coroutines

typealias ExecutionContext = kotlin.coroutines.CoroutineContext
