package com.ixdetix.sync

import com.ixdetix.domain.SyncObject

/**
 * The sync endpoint's wire interface. Calls that need it authenticate with a sync
 * session token.
 */
interface SyncTransport {
    /** The sync objects stored for this account. */
    suspend fun listObjects(sessionToken: String): List<SyncObject>

    /** Upload targets for a snapshot and, when there is one, a photo. */
    suspend fun requestUploadUrls(
        sessionToken: String,
        deviceId: String,
        snapshotBytes: Int,
        photoHash: String?,
        photoBytes: Int?,
    ): SyncUploadTargets?

    /** Download URLs for the given keys, by key. */
    suspend fun requestDownloadUrls(
        sessionToken: String,
        keys: List<String>,
    ): Map<String, String>

    /** Send the [bytes] to an upload [url]. */
    suspend fun upload(
        url: String,
        bytes: ByteArray,
    )

    /** Fetch the object's bytes from a download URL. */
    suspend fun download(url: String): ByteArray
}
