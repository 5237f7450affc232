package com.ixdetix.sync

/** Whether sync credentials are available. */
sealed interface SyncCredentialsResult {
    /** A usable sync credential. */
    data class Available(val credentials: SyncCredentials) : SyncCredentialsResult

    /** This device holds no license, so it can't sync. */
    data object NoLicense : SyncCredentialsResult

    /** The credential couldn't be obtained now; a transient failure worth retrying. */
    data object Unavailable : SyncCredentialsResult
}
