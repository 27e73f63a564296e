/*
 * Reply channel: success with a result, or error with a code, a message and details.
 */
package replies

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
