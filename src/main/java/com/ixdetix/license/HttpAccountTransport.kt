package com.ixdetix.license

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [AccountTransport] over HTTP; [path] is a full URL. Every status comes back with its body; only
 * a failure to reach the server throws, so callers can tell offline apart. A null or blank bearer
 * sends no Authorization header.
 */
class HttpAccountTransport : AccountTransport {
    override suspend fun post(path: String, body: Map<String, String>, bearer: String?): AccountResponse =
        call("POST", path, JsonObject(body.mapValues { JsonPrimitive(it.value) }).toString(), bearer)

    override suspend fun get(path: String, bearer: String): AccountResponse = call("GET", path, null, bearer)

    override suspend fun postJson(path: String, json: String, bearer: String?): AccountResponse =
        call("POST", path, json, bearer)

    private suspend fun call(method: String, url: String, body: String?, bearer: String?): AccountResponse =
        withContext(Dispatchers.IO) {
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                if (!bearer.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                AccountResponse(status, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
            } finally {
                conn.disconnect()
            }
        }
}
