/*
 * Listener record whose sticky flag is fixed at construction.
 */
package sequencing

class ListenerEntry(@JvmField val sticky: Boolean)
