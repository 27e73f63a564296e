package channels

typealias OverflowPolicy = kotlinx.coroutines.channels.BufferOverflow
