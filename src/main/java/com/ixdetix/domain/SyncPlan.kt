package com.ixdetix.domain

/**
 * What a listing obliges a device to do.
 */
data class SyncPlan(
    /** Object keys whose bodies must be fetched, in a stable order. */
    val snapshotsToDownload: List<String>,
    /** Whether the OWN snapshot is missing remotely or older than what this device holds. */
    val shouldUploadSnapshot: Boolean,
)
