package com.ixdetix.domain

import java.time.Instant

/**
 * Turns a remote listing into a plan, with no I/O of its own.
 *
 * Self-heal: if the listing has LOST this device (wiped store), its own snapshot
 * is re-put even though it did not change.
 */
object SyncPlanner {

    private const val DEVICE_PREFIX = "devices/"
    private const val DEVICE_SUFFIX = ".bin"

    /**
     * A device id parsed out of a devices/ object key, or null if `key` is not one.
     */
    internal fun deviceIdFromKey(key: String): String? {
        // For example, "devices/abc.bin" gives "abc", while "devices/.bin" gives null because the
        // id is empty.
        if (!key.startsWith(DEVICE_PREFIX) || !key.endsWith(DEVICE_SUFFIX)) return null

        val id = key.substring(DEVICE_PREFIX.length, key.length - DEVICE_SUFFIX.length)
        return id.ifEmpty { null }
    }

    fun plan(
        listing: List<SyncObject>,
        ownDeviceId: String,
        lastSeen: Map<String, Instant>,
        ownSnapshotChangedAt: Instant,
    ): SyncPlan {
        val toDownload = mutableListOf<String>()
        // Stays null when this device's key is absent from the listing, which forces the self-heal
        // upload.
        var uploadLastModified: Instant? = null

        for (item in listing) {
            // A key outside the devices/ shape is skipped.
            val observedDeviceId = deviceIdFromKey(item.key) ?: continue

            // This device's own object is never downloaded; its timestamp only decides the upload.
            // If it is listed twice, the last entry counts.
            if (observedDeviceId == ownDeviceId) {
                uploadLastModified = item.lastModified
                continue
            }

            val seen = lastSeen[item.key]
            // lastSeen is keyed by object key. An equal timestamp counts as already seen.
            if (seen == null || item.lastModified.isAfter(seen)) {
                toDownload.add(item.key)
            }
        }

        // Sorted for a stable work order, whatever order the listing came in.
        toDownload.sort()

        // Upload if absent or STRICTLY older. The same instant needs nothing.
        val shouldUpload = uploadLastModified?.isBefore(ownSnapshotChangedAt) ?: true

        return SyncPlan(snapshotsToDownload = toDownload, shouldUploadSnapshot = shouldUpload)
    }

    /**
     * The object key a content hash lives at, or null for "none".
     */
    fun photoKey(hash: String?): String? =
        if (hash.isNullOrEmpty()) null else "photos/$hash.bin"
}
