/*
 * Mutable list of listener entries, kept in insertion order.
 */
package registry

import sequencing.ListenerEntry

class ListenerRegistry {
    @JvmField
    val listeners = ArrayList<ListenerEntry>()
}
