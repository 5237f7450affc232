package com.ixdetix.license

import com.ixdetix.desktop.ServerUrl
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Signs an email address up for news of The Long View's updates. */
object UpdatesClient {
    /** Something@something.tld, no spaces. */
    val EMAIL_PATTERN = Regex("""[^\s@]+@[^\s@]+\.[^\s@]+""")

    /** Posts the sign-up; true once the server accepted it. Blocks. */
    fun request(email: String, language: String, system: String): Boolean = try {
        val conn = URI(ServerUrl.or("https://app.example") + "/api/updates").toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            val body = buildJsonObject { put("email", email); put("language", language); put("system", system) }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    } catch (_: IOException) {
        false
    }
}
