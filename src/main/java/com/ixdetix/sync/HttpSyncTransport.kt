/*
 * Talks to a sync server over HTTP for JSON metadata, authenticating each call with the session as
 * a bearer token, and moves the bytes themselves with plain PUT and GET to whatever URLs the
 * server hands back, sending no Authorization header there. A caller lists remote objects, asks
 * the server for upload or download URLs, then passes each URL to upload or download. Every server
 * call goes through one private helper that maps 401 and 403 to SyncAuthorizationError and other
 * failures to IOException. All JSON goes through one shared Json instance. Each request opens and
 * disconnects its own connection.
 */
package com.ixdetix.sync

import com.ixdetix.desktop.ServerUrl
import com.ixdetix.domain.SyncObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Sync transport over HTTP: lists the objects on the server, requests upload and download URLs for them,
// and moves the bytes to and from those URLs. The blocking calls run on the IO dispatcher.
class HttpSyncTransport(private val baseUrl: String = ServerUrl.or("https://sync-service.example")) : SyncTransport {

    override suspend fun listObjects(sessionToken: String): List<SyncObject> = withContext(Dispatchers.IO) {
        val response = call("GET", "$baseUrl/api/sync", sessionToken, body = null)
        // A body with no objects field decodes to an empty listing, because ListingDto defaults it
        // to an empty list.
        val listing = json.decodeFromString<ListingDto>(response)
        listing.objects.mapNotNull { entry ->
            parseInstant(entry.lastModified)?.let { SyncObject(key = entry.key, lastModified = it) }
        }
    }

    override suspend fun requestUploadUrls(
        sessionToken: String,
        deviceId: String,
        snapshotBytes: Int,
        photoHash: String?,
        photoBytes: Int?,
    ): SyncUploadTargets = withContext(Dispatchers.IO) {
        // With explicitNulls off, a snapshot-only request with null photoHash and photoBytes
        // encodes just deviceId and snapshotBytes.
        val request = json.encodeToString(
            UploadRequestDto(deviceId, snapshotBytes, photoHash, photoBytes),
        )
        val response = call("POST", "$baseUrl/api/sync/upload-urls", sessionToken, body = request)
        val dto = json.decodeFromString<UploadResponseDto>(response)
        // Only the snapshot URL is required. The photo URL passes through as null if the server
        // leaves it out, even when photo details were sent.
        SyncUploadTargets(
            snapshotUrl = dto.snapshotUrl ?: throw IOException("No snapshot upload URL in the response."),
            photoUrl = dto.photoUrl,
        )
    }

    override suspend fun requestDownloadUrls(
        sessionToken: String,
        keys: List<String>,
    ): Map<String, String> = withContext(Dispatchers.IO) {
        val request = json.encodeToString(DownloadRequestDto(keys))
        val response = call("POST", "$baseUrl/api/sync/download-urls", sessionToken, body = request)
        // A response without urls yields an empty map, and any requested key the server does not
        // return is simply absent from the map.
        json.decodeFromString<DownloadResponseDto>(response).urls
    }

    override suspend fun upload(url: String, bytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // The length is known up front, so stream a fixed size rather than buffering the whole body in memory
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            // Reading responseCode completes the request and reads the status line, so it has to
            // come after the body is written.
            val status = connection.responseCode
            if (status !in 200..299) {
                // Any error body is read and dropped; only the status goes into the exception
                // message.
                connection.errorStream?.use { it.readBytes() }
                throw IOException("Storage refused the upload with status $status.")
            }
            // Read the response body and discard it
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // With no body to send, reading the status is what actually sends the GET.
            val status = connection.responseCode
            if (status !in 200..299) {
                connection.errorStream?.use { it.readBytes() }
                throw IOException("Storage refused the download with status $status.")
            }
            // The whole object is read into memory and returned as one byte array.
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    // A server call with the session as the bearer token: a 401 or 403 surfaces as SyncAuthorizationError,
    // any other non-2xx status as an IOException
    private fun call(method: String, url: String, sessionToken: String, body: String?): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // A GET passes a null body, so it opens no output stream and sets no Content-Type.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                connection.errorStream?.use { it.readBytes() }
                // For example, a 403 becomes SyncAuthorizationError carrying 403, while a 500
                // becomes a plain IOException.
                if (status == 401 || status == 403) {
                    throw SyncAuthorizationError(status, "Sync request refused with status $status.")
                }
                throw IOException("Sync request failed with status $status.")
            }
            // decodeToString decodes the bytes as UTF-8, matching how the request body is encoded.
            connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }

    // A missing or unparsable timestamp is treated as absent, which leaves the entry out of the listing
    private fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrEmpty()) return null
        return try {
            // Instant.parse accepts only an ISO-8601 instant with Z or an offset. A local
            // date-time without a zone throws and so yields null.
            Instant.parse(raw)
        } catch (e: Exception) {
            null
        }
    }

    @Serializable
    private data class ListingDto(val objects: List<ObjectDto> = emptyList())

    @Serializable
    private data class ObjectDto(val key: String, val lastModified: String? = null)

    /**
     * The property names are the JSON keys sent to the server, so renaming a property changes the
     * wire format.
     */
    @Serializable
    private data class UploadRequestDto(
        val deviceId: String,
        val snapshotBytes: Int,
        val photoHash: String? = null,
        val photoBytes: Int? = null,
    )

    @Serializable
    private data class UploadResponseDto(
        val snapshotUrl: String? = null,
        val photoUrl: String? = null,
    )

    @Serializable
    private data class DownloadRequestDto(val keys: List<String>)

    @Serializable
    private data class DownloadResponseDto(val urls: Map<String, String> = emptyMap())

    private companion object {
        /**
         * This value is applied to both the connect and the read timeout of every connection, so a
         * stalled transfer fails after 30 seconds without data.
         */
        private const val TIMEOUT_MILLIS = 30_000

        private val json = Json {
            // Tolerate fields the server adds, and leave absent optionals out of the encoded bodies
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = false
        }
    }
}
