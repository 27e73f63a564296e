/*
 * Shared, always-empty collection: size is zero and iteration yields nothing; reach it through
 * INSTANCE, since the constructor is private.
 */
package collections

class EmptyCollection private constructor() : AbstractCollection<Any?>() {

    override val size: Int
        get() = 0

    override fun iterator(): Iterator<Any?> = emptyList<Any?>().iterator()

    companion object {
        @JvmField
        val INSTANCE = EmptyCollection()
    }
}
