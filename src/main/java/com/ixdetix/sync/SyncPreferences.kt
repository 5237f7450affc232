package com.ixdetix.sync

/** Plain string key-value storage used by sync. */
interface SyncPreferences {
    /**
     * Nullable, so callers must handle a key that holds no value.
     */
    fun getString(key: String): String?

    fun putString(
        key: String,
        value: String?,
    )
}
