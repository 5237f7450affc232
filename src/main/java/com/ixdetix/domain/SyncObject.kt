package com.ixdetix.domain

import java.time.Instant

/**
 * One object in the remote store, as a listing reports it: its key and when it
 * was last written. Metadata only - the body is fetched separately.
 */
data class SyncObject(
    val key: String,
    val lastModified: Instant,
)
