package com.ixdetix.desktop.update

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/**
 * The production [UpdateTransport]: plain JDK [HttpURLConnection], no extra
 * dependency, with timeouts and bounded reads. Any failure, including a
 * non-200 response or an exception, yields null.
 */
class HttpUpdateTransport(
    private val connectTimeoutMillis: Int = 15_000,
    private val readTimeoutMillis: Int = 60_000,
) : UpdateTransport {

    override fun fetchFeed(url: String): String? = runCatching {
        val connection = open(url)
        try {
            // runCatching is inline, so this returns null from fetchFeed directly, and the finally
            // block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.bufferedReader().use { reader ->
                val chars = CharArray(MAX_FEED_CHARS)
                var read = 0
                while (read < chars.size) {
                    // A read may return fewer chars than requested, so this loops until the buffer
                    // is full or the stream ends.
                    val next = reader.read(chars, read, chars.size - read)
                    if (next < 0) break
                    read += next
                }
                // A feed that fills the buffer exactly is treated as oversized
                // and rejected rather than parsed from a truncated prefix.
                if (read == 0 || read == chars.size) null else String(chars, 0, read)
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    override fun download(url: String, destination: File): Long? = runCatching {
        val connection = open(url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            var written = 0L
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        written += read
                        // The limit is checked before writing, so the file never receives the
                        // chunk that crosses 400 MiB.
                        if (written > MAX_INSTALLER_BYTES) return null
                        output.write(buffer, 0, read)
                    }
                }
            }
            // The byte count becomes the result; zero is possible for an empty body.
            written
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    private fun open(url: String): HttpURLConnection {
        // A malformed URL throws, and a non-HTTP scheme fails the cast; runCatching turns both
        // into null.
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.instanceFollowRedirects = true
        // Only an Accept header is added to the request.
        connection.setRequestProperty("Accept", "application/json")
        return connection
    }

    private companion object {
        /**
         * The buffer holds 65,536 chars, so a 65,536-char feed counts as oversized.
         */
        const val MAX_FEED_CHARS = 64 * 1024

        // Safety ceiling against a runaway response, not an expected size.
        const val MAX_INSTALLER_BYTES = 400L * 1024 * 1024
    }
}
