/*
 * Class with no members or state.
 */
package sync

class SyncState
