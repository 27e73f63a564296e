/*
 * Future that records the completer attached to it, null until then.
 */
package futures

import completers.FutureCompleter
import results.FutureResult

class ChainedFuture : FutureResult() {
    @JvmField
    var completer: FutureCompleter? = null
}
