package com.ixdetix.sync

/** Where sync stands, for the screen that says it. */
sealed interface SyncStatus {
    /**
     * Nothing wrong: the status sentence shows when sync last ran.
     */
    data object Idle : SyncStatus

    data object Syncing : SyncStatus

    /** The last attempt did not work, and why. */
    data class Trouble(
        val outcome: SyncOutcome,
    ) : SyncStatus
}
