/*
 * Open CompletableFuture of any value, the base for the chained and combined futures.
 */
package results

import java.util.concurrent.CompletableFuture

open class FutureResult : CompletableFuture<Any?>()
