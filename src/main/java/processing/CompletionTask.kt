/*
 * Action with no arguments, run when some work completes.
 */
package processing

fun interface CompletionTask {
    fun run()
}
