package com.ixdetix.sync

/**
 * What to do with the portrait on this device: leave it, set it, or clear it. A sealed
 * type makes "keep / set / clear" a single decision, so the two "absent" cases are
 * distinct objects rather than a `null`.
 */
sealed interface PhotoUpdate {
    data object Unchanged : PhotoUpdate
    data object Cleared : PhotoUpdate
    data class Replaced(val bytes: ByteArray) : PhotoUpdate {
        // Bytes compare by content, not by array identity.
        override fun equals(other: Any?): Boolean =
            other is Replaced && bytes contentEquals other.bytes

        /**
         * Hashes by content to match equals, so two equal byte arrays always give the same hash.
         */
        override fun hashCode(): Int = bytes.contentHashCode()
    }
}
