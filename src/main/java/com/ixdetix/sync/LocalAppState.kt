package com.ixdetix.sync

import com.ixdetix.persistence.PersistedState

/** This device's full local state. */
data class LocalAppState(
    val state: PersistedState,
    val hasGraduated: Boolean,
    val photoBytes: ByteArray?,
) {
    // Photo bytes compare by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is LocalAppState && state == other.state && hasGraduated == other.hasGraduated &&
            photoBytes contentEquals other.photoBytes

    /**
     * Hashes photo bytes by content to match equals, so equal states hash alike; a null photo
     * contributes zero.
     */
    override fun hashCode(): Int =
        31 * (31 * state.hashCode() + hasGraduated.hashCode()) + photoBytes.contentHashCode()
}
