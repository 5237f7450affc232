/*
 * Keeps sync preferences as string pairs in sync.properties under the given base directory. Reads
 * fetch one key, while each write loads every entry, changes one and rewrites the whole file.
 */
package com.ixdetix.desktop.sync

import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.persistence.PropertiesFile
import com.ixdetix.sync.SyncPreferences
import java.io.File

/**
 * What this computer already knows about the sync, kept in its own file on
 * this computer rather than among the user's data.
 */
class DesktopSyncPreferences(
    baseDirectory: File = DesktopAppStateStore.defaultAppDataDirectory(),
) : SyncPreferences {

    private val file = File(baseDirectory, "sync.properties")

    /**
     * An empty stored value comes back as null, just like an absent key.
     */
    override fun getString(key: String): String? =
        PropertiesFile.read(file, key)?.takeIf { it.isNotEmpty() }

    override fun putString(key: String, value: String?) {
        // A null result from readAll starts from an empty map, so the write keeps only this entry.
        val values = PropertiesFile.readAll(file)
            ?.let { properties ->
                properties.stringPropertyNames()
                    .mapNotNull { key -> properties.getProperty(key)?.let { key to it } }
                    .toMap()
                    .toMutableMap()
            }
            ?: mutableMapOf()
        // A null value removes the key.
        if (value == null) {
            values.remove(key)
        } else {
            values[key] = value
        }
        PropertiesFile.write(
            file = file,
            comment = "The Long View, what this computer already knows about sync. Not user data.",
            values = values,
        )
    }
}
