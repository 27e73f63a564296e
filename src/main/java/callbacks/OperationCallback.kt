/*
 * Receives an operation's outcome: a result, or error details with a message.
 */
package callbacks

interface OperationCallback {
    fun onResult(result: Any?)

    fun onError(details: Any?, message: String?)
}
