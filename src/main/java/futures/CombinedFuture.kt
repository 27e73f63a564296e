/*
 * Future with a slot for its completer, empty until one is attached.
 */
package futures

import completers.FutureCompleter
import results.FutureResult

class CombinedFuture : FutureResult() {
    @JvmField
    var completer: FutureCompleter? = null
}
