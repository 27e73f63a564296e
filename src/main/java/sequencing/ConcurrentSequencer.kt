/*
 * Class with no members or state.
 */
package sequencing

class ConcurrentSequencer
