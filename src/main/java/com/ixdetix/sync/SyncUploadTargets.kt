package com.ixdetix.sync

/**
 * The targets a sync upload writes to: the snapshot, and, when there is a photo to send, the photo.
 */
data class SyncUploadTargets(
    val snapshotUrl: String,
    val photoUrl: String?,
)
