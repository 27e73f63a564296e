/*
 * Builds futures that are already completed with a given value.
 */
package futures

import results.FutureResult

object FutureUtils {
    @JvmStatic
    fun immediateFuture(value: Any?): FutureResult = FutureResult().apply { complete(value) }
}
