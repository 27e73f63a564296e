/*
 * Function whose result arrives later through a FutureResult.
 */
package futures

import results.FutureResult

interface AsyncTransform {
    fun apply(input: Any?): FutureResult
}
