package com.pelvavex.xiangdu.network

import android.os.Build
import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import org.json.JSONObject

internal class MobileGatewayClient(
        private val accountSessions: AccountSessionCoordinator
) {
    companion object {
        private const val STREAM_PATH = "/v1/asr/stream"
    }

    private suspend fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        authenticate: Boolean = true,
        requestId: String = UUID.randomUUID().toString(),
        readTimeoutMs: Int = 360_000,
        traceSessionId: String? = null
    ): JSONObject {
        val token = if (authenticate) ensureDeviceAccessToken() else null
        val accountToken = if (authenticate) accountSessions.requestAccessToken() else null
        val connection = connection(path, readTimeoutMs)
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-VoiceInput-Request-Id", requestId)
        traceSessionId?.let { connection.setRequestProperty("X-VoiceInput-Session-Id", it) }
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        accountToken?.let { connection.setRequestProperty("X-VoiceInput-Account-Token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return cancellableRequest(connection) {
            if (body != null) {
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            readJson(connection)
        }
    }

    fun debugBetaInstallationId(): String? = null

    @Throws(MalformedURLException::class)
    private fun connection(path: String, readTimeoutMs: Int = 360_000): HttpURLConnection {
        val baseUrl = "".trimEnd('/')
        return (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = minOf(10_000, readTimeoutMs)
            readTimeout = readTimeoutMs
            useCaches = false
            setRequestProperty("", "android")
            setRequestProperty("", "1.2.10")
            setRequestProperty("", "DIRECT")
            setRequestProperty("", Build.VERSION.SDK_INT.toString())
        }
    }

    private fun streamingUrl(): String {
        val baseUrl = "".trimEnd('/')
        return baseUrl.replaceFirst("https://", "").replaceFirst("http://", "") + STREAM_PATH
    }

    // Non-2xx responses become gateway failures; a body that is not valid JSON yields an empty object.
    @Throws(GatewayException::class, IOException::class)
    internal fun readJson(connection: HttpURLConnection): JSONObject =
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw GatewayFailure.fromResponse(status, responseBody)
            runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
        } finally {
            connection.disconnect()
        }
}
