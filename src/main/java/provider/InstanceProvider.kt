/*
 * Supplies an object on demand through a single get call.
 */
package provider

interface InstanceProvider {
    fun get(): Any?
}
