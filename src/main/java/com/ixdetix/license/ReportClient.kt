package com.ixdetix.license

import com.ixdetix.desktop.ServerUrl

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Posts a [ProblemReport] to the report endpoint. Network failures are silent, so [send] only
 * reports success.
 */
object ReportClient {
    /** The report endpoint. */
    val URL = ServerUrl.or("https://app.example") + "/api/report"

    /**
     * Sends [report] to [url] (defaults to [URL]). Returns true on a clean `201`. Blocks, so do not
     * call on the UI thread.
     */
    fun send(report: ProblemReport, url: String = URL): Boolean = try {
        val body = buildJsonObject {
            put("kind", report.kind)
            put("platform", report.platform)
            put("appVersion", report.appVersion)
            put("device", report.device)
            // Empty optional fields are left out of the JSON entirely rather than sent as empty
            // strings.
            if (report.signature.isNotEmpty()) put("signature", report.signature)
            if (report.message.isNotEmpty()) put("message", report.message)
            if (report.replyEmail.isNotEmpty()) put("replyEmail", report.replyEmail)
            // JSON cannot carry raw bytes, so the screenshot goes as Base64 text. A null
            // screenshot omits the key.
            report.screenshot?.let { put("screenshot", Base64.getEncoder().encodeToString(it)) }
        }.toString()
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            // Both are in milliseconds: 15 s to connect, 30 s per read.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray() encodes as UTF-8, which matches the JSON content type.
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Only 201 Created counts as a clean submit.
            conn.responseCode == HttpURLConnection.HTTP_CREATED
        } finally {
            // This runs even when reading the response throws, so the connection is always
            // released.
            conn.disconnect()
        }
    } catch (_: IOException) {
        false
    }
}
