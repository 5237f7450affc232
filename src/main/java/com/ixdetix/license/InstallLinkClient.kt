/*
 * Sends an install-link request as a JSON POST and turns the reply into an InstallLinkResult. The
 * interface send reaches the fixed URL through the overload that takes an address. That overload
 * writes the JSON from body and reads the status through result, so every reply or IOException
 * becomes one of three results.
 */
package com.ixdetix.license

import com.ixdetix.desktop.ServerUrl

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * POST /api/install-link over a real HTTPS connection.
 *
 * The raw POST status is the whole answer (202 accepted, 400 invalid).
 */
object InstallLinkClient : InstallLinkSender {

    val URL = ServerUrl.or("https://account-service.example") + "/api/install-link"

    /**
     * These are source values a caller can pass; send puts whichever string it is given into the
     * body unchanged.
     */
    const val SOURCE_SETUP = "setup"
    const val SOURCE_SETTINGS = "settings"
    const val SOURCE_PURCHASE = "purchase"

    /**
     * The request body as JSON. Built with the serialization builder rather than string
     * concatenation, so an address that happens to contain a quote character cannot produce a
     * broken request.
     */
    fun body(email: String, source: String, platform: String, language: String): String =
        buildJsonObject {
            put("email", email)
            put("source", source)
            put("platform", platform)
            put("language", language)
        }.toString()

    /**
     * Only the exact statuses count, so a 200 or 201 still maps to FAILED.
     */
    fun result(status: Int): InstallLinkResult = when (status) {
        202 -> InstallLinkResult.SENT
        400 -> InstallLinkResult.INVALID_EMAIL
        else -> InstallLinkResult.FAILED
    }

    override fun send(email: String, source: String, platform: String, language: String): InstallLinkResult {
        return send(email, source, platform, language, URL)
    }

    // The URL is a parameter; the overload above sends to production.
    fun send(email: String, source: String, platform: String, language: String, url: String): InstallLinkResult {
        // The outer try turns connection and write errors into FAILED. The inner finally
        // disconnects even when the write or responseCode throws.
        return try {
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                // Both timeouts are in milliseconds: 15 seconds to connect and 30 to read the
                // answer.
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body(email, source, platform, language).toByteArray(Charsets.UTF_8)) }
                result(conn.responseCode)
            } finally {
                conn.disconnect()
            }
        } catch (_: IOException) {
            // Offline or refused is not one of the server's answers.
            InstallLinkResult.FAILED
        }
    }
}
