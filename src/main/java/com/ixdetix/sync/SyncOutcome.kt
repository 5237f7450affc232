package com.ixdetix.sync

import java.time.Instant

/**
 * How a sync run finished.
 */
sealed interface SyncOutcome {
    /** Success: how many objects came down, whether a snapshot went up, and whether
     *  anything changed in the local library. */
    data class Completed(
        val downloaded: Int,
        val uploaded: Boolean,
        val changedLocally: Boolean,
        val at: Instant,
    ) : SyncOutcome

    /** No license is present, so the user has to sign in before this device can sync. */
    data object NoLicense : SyncOutcome

    /** The network could not be reached. */
    data object Offline : SyncOutcome

    /** This device has to be activated again before it can sync. */
    data object SignInAgain : SyncOutcome

    /** The subscription is not active. */
    data object NotSubscribed : SyncOutcome

    /** Other devices already sync, and this one needs the recovery code to join them. */
    data object NeedsRecoveryCode : SyncOutcome

    /** The recovery code that was entered did not open anything. */
    data object WrongRecoveryCode : SyncOutcome

    /** Anything else. The reason is shown to the user as it is. */
    data class Failed(val reason: String) : SyncOutcome
}
