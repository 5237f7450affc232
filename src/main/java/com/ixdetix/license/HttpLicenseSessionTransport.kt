/*
 * Turns license-session calls into blocking HTTP POSTs run on the IO dispatcher, each on its own
 * connection that a finally block disconnects. send writes the JSON built by encodeBody. It then
 * either decodes a 2xx body through decodeSuccess, which relies on parseInstant for timestamps, or
 * maps the status to a failure result. signOut posts only the refresh token and discards the
 * outcome. Encoding and decoding share the single Json instance held in the companion object.
 */
package com.ixdetix.license

import com.ixdetix.desktop.ServerUrl

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * HTTP license-session transport backed by `POST /api/session` and
 * `POST /api/account/sign-out`.
 *
 * It sends the refresh token, the device fingerprint and the optional device
 * label, and decodes a 2xx response into a [LicenseSessionSuccessPayload].
 * Non-2xx statuses are mapped to [LicenseSessionAPIError]: 400 is a malformed
 * request, 401 is unauthorized, and everything else is a server error.
 */
class HttpLicenseSessionTransport(
    private val baseUrl: String = ServerUrl.or("https://license-server.example"),
) : LicenseSessionTransport {

    /** Wire shape of the `/api/session` request body. */
    @Serializable
    private data class SessionRequestDto(
        val refreshToken: String,
        val deviceFingerprint: String,
        val deviceLabel: String? = null,
    )

    /** Wire shape of the entitlement object inside a successful response. */
    @Serializable
    private data class EntitlementDto(
        val status: String,
        val hasAccess: Boolean,
        val everSubscribed: Boolean = false,
        val plan: String? = null,
        val currentPeriodEnd: String? = null,
    )

    /** Wire shape of a successful `/api/session` response. */
    @Serializable
    private data class SessionResponseDto(
        val expiresAt: String,
        val entitlement: EntitlementDto,
        val refreshToken: String? = null,
        val sessionToken: String? = null,
    )

    /**
     * Body of the sign-out call, which carries only the refresh token.
     */
    @Serializable
    private data class SignOutRequestDto(val refreshToken: String)

    /**
     * Connection and stream exceptions, and decoding errors from decodeSuccess, propagate out of
     * this call instead of becoming a Failure result. Only a received non-2xx status yields a
     * Failure.
     */
    override suspend fun send(request: LicenseSessionRequest): LicenseSessionResult =
        withContext(Dispatchers.IO) {
            /**
             * openConnection does not connect yet. The request goes out when the output stream is
             * first opened below.
             */
            val connection =
                URI("$baseUrl/api/session").toURL().openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "POST"
                    // doOutput must be set before the output stream is requested, otherwise
                    // getOutputStream throws.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Both timeouts are in milliseconds, so connecting and each read may block for
                    // up to 15 seconds before throwing.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }
                // Closing the stream through use completes the request body before responseCode is
                // read.
                connection.outputStream.use { output ->
                    val body = encodeBody(request)
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }

                // Any 2xx status is a success.
                when (val statusCode = connection.responseCode) {
                    in 200..299 -> {
                        // The whole body is read into memory and decoded as UTF-8, whatever
                        // charset the server declares.
                        val raw = connection.inputStream.use { input ->
                            input.readBytes().toString(StandardCharsets.UTF_8)
                        }
                        LicenseSessionResult.Success(decodeSuccess(raw))
                    }
                    else -> {
                        // Drain the error stream; its content is not used.
                        connection.errorStream?.use { it.readBytes() }
                        // For example, 403 or 404 reaches the inner else branch and is reported as
                        // ServerError, the same as 500.
                        LicenseSessionResult.Failure(
                            when (statusCode) {
                                400 -> LicenseSessionAPIError.MalformedRequest
                                401 -> LicenseSessionAPIError.Unauthorized
                                // Default for 5xx and any other status.
                                else -> LicenseSessionAPIError.ServerError
                            }
                        )
                    }
                }
            } finally {
                // This runs on success, failure and exception alike, so no connection outlives the
                // call.
                connection.disconnect()
            }
        }

    override suspend fun signOut(refreshToken: String) {
        // Unlike send, this returns nothing. A non-2xx status passes silently, while connection
        // errors still throw to the caller.
        withContext(Dispatchers.IO) {
            val connection =
                URI("$baseUrl/api/account/sign-out")
                    .toURL()
                    .openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }
                val body = json.encodeToString(
                    SignOutRequestDto.serializer(),
                    SignOutRequestDto(refreshToken = refreshToken),
                )
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                // The status is read to complete the request but otherwise ignored.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * A null deviceLabel is left out of the JSON entirely instead of being sent as null, because
     * the shared Json has explicitNulls and encodeDefaults turned off.
     */
    private fun encodeBody(request: LicenseSessionRequest): String {
        val dto = SessionRequestDto(
            refreshToken = request.refreshToken,
            deviceFingerprint = request.deviceFingerprint,
            deviceLabel = request.deviceLabel,
        )
        return json.encodeToString(SessionRequestDto.serializer(), dto)
    }

    private fun decodeSuccess(raw: String): LicenseSessionSuccessPayload {
        // Extra response fields are ignored, but a missing expiresAt or entitlement, or a field of
        // the wrong type, throws out of this call.
        val dto = json.decodeFromString(SessionResponseDto.serializer(), raw)
        // expiresAt is mandatory, so an empty or malformed value throws IOException. A bad
        // currentPeriodEnd below simply becomes null.
        val expiresAt = parseInstant(dto.expiresAt)
            ?: throw IOException("Unparsable expiresAt in the /api/session response")
        return LicenseSessionSuccessPayload(
            expiresAt = expiresAt,
            entitlement = LicenseSessionEntitlementPayload(
                status = dto.entitlement.status,
                hasAccess = dto.entitlement.hasAccess,
                plan = dto.entitlement.plan,
                currentPeriodEnd = parseInstant(dto.entitlement.currentPeriodEnd),
                everSubscribed = dto.entitlement.everSubscribed,
            ),
            refreshToken = dto.refreshToken,
            sessionToken = dto.sessionToken,
        )
    }

    /**
     * Instant.parse expects the ISO-8601 instant form. Null, empty or unparsable input yields null
     * instead of an exception, which leaves each caller to decide whether absence is an error.
     */
    private fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrEmpty()) return null
        return try {
            Instant.parse(raw)
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        val json = Json {
            // Ignore unknown response fields; omit nulls and defaults when encoding.
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = false
        }
    }
}
