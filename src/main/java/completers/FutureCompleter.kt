/*
 * Completes its future once; each method returns false if the future was already complete.
 */
package completers

import results.FutureResult

class FutureCompleter(private val future: FutureResult) {

    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
}
