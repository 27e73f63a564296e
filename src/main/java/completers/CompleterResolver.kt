/*
 * Attaches a future completer and returns a value chosen by the implementation.
 */
package completers

interface CompleterResolver {
    fun attachCompleter(completer: FutureCompleter): Any?
}
