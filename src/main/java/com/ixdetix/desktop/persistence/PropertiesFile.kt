package com.ixdetix.desktop.persistence

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

// One owner for the small flat key/value files the desktop keeps next to its saved state.
internal object PropertiesFile {
    /**
     * The default is returned when the file is missing, cannot be parsed, or lacks the key.
     */
    fun read(file: File, key: String, default: String? = null): String? =
        readAll(file)?.getProperty(key) ?: default

    fun readAll(file: File): Properties? {
        if (!file.exists()) return null
        return try {
            // Any load failure is treated the same as a missing file.
            Properties().also { props -> file.inputStream().use { props.load(it) } }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns false on any failure instead of throwing.
     */
    fun write(file: File, comment: String, values: Map<String, String>): Boolean {
        return try {
            file.parentFile?.mkdirs()
            // Creating the file owner-only first means its contents are never written with wider
            // permissions. A file that already exists keeps its mode until restrictToOwner runs.
            createOwnerOnly(file)
            val props = Properties()
            values.forEach { (key, value) -> props.setProperty(key, value) }
            file.outputStream().use { props.store(it, comment) }
            // These files can hold account and entitlement state; keep them owner-readable only.
            restrictToOwner(file)
            true
        } catch (_: Exception) {
            false
        }
    }

    // POSIX-only hardening, a no-op where the file system has no POSIX permissions.
    private fun restrictToOwner(file: File) {
        val path = file.toPath()
        val posix = path.fileSystem.supportedFileAttributeViews().contains("posix")
        if (!posix) return
        runCatching {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
        }
    }

    private fun createOwnerOnly(file: File) {
        if (file.exists()) return
        val path = file.toPath()
        if (!path.fileSystem.supportedFileAttributeViews().contains("posix")) return
        runCatching {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }
    }

    /**
     * A missing file or a failed delete is ignored.
     */
    fun delete(file: File) {
        try {
            file.delete()
        } catch (_: Exception) {
        }
    }
}
