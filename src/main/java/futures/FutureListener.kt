/*
 * Callback pair for a future: success with its value, or failure with a cause.
 */
package futures

interface FutureListener {
    fun onSuccess(result: Any?)

    fun onFailure(t: Throwable)
}
