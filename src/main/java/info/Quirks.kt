/*
 * Looks up device quirk objects by class in a fixed list.
 */
package info

class Quirks(private val quirks: List<Any>) {
    // The first quirk of the given type, or null.
    fun <T> get(type: Class<T>): T? = quirks.filterIsInstance(type).firstOrNull()
}
