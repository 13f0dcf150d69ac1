/*
 * Implements AccountApi over HTTP with OkHttp. Each endpoint builds a request with request(),
 * awaits it through the suspending execute(), checks the status and parses the body in json(), and
 * maps the result with a fromJson factory. All endpoint calls run inside guarded, so callers see
 * only cancellation or AccountApiError. avatarDataUrl works differently: it reports any failure as
 * null. All calls share one client, and the avatar fetch derives a client with a shorter timeout.
 */
package com.pelvavex.xiangdu.account

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The default client turns off OkHttp's retry on connection failure, so a failed POST is not
 * silently resent. It also caps each call at 12 seconds overall.
 */
internal class AccountGatewayApi(
    baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(5, 90, TimeUnit.SECONDS))
        .retryOnConnectionFailure(false)
        .build()
) : AccountApi {
    private val base = baseUrl.trimEnd('/')

    override suspend fun nativeWechatExchange(deviceToken: String, code: String): AccountTokens = guarded {
        AccountTokens.fromJson(json(
            request(
                "POST",
                "/v1/auth/wechat/native",
                deviceToken,
                JSONObject().put("platform", "ANDROID").put("code", code)
            )
        ))
    }

    override suspend fun createLogin(deviceToken: String): WechatLoginSession = guarded {
        WechatLoginSession.fromJson(json(request("POST", "/v1/auth/wechat/login-sessions", deviceToken)))
    }

    override suspend fun pollLogin(deviceToken: String, id: String): WechatLoginStatus = guarded {
        WechatLoginStatus.fromJson(json(request("GET", "/v1/auth/wechat/login-sessions/$id", deviceToken)))
    }

    override suspend fun exchange(deviceToken: String, exchangeCode: String): AccountTokens = guarded {
        AccountTokens.fromJson(json(request("POST", "/v1/auth/exchange", deviceToken, JSONObject().put("exchangeCode", exchangeCode))))
    }

    override suspend fun refresh(deviceToken: String, refreshToken: String): AccountTokens = guarded {
        AccountTokens.fromJson(json(request("POST", "/v1/auth/refresh", deviceToken, JSONObject().put("refreshToken", refreshToken))))
    }

    override suspend fun me(accessToken: String): AccountUser = guarded {
        val node = json(request("GET", "/v1/me", accessToken))
        node.requiredString("id")
        // A status other than ACTIVE becomes an ACCOUNT_DISABLED error, which guarded passes
        // through unchanged.
        if (node.requiredString("status") != "ACTIVE") throw AccountApiError("ACCOUNT_DISABLED")
        AccountUser.fromJson(node)
    }

    /**
     * Only the status code matters here. A success body is closed by use without being read.
     */
    override suspend fun logout(accessToken: String) = guarded {
        execute(request("POST", "/v1/auth/logout", accessToken)).use { response ->
            if (!response.isSuccessful) throw AccountApiError.fromResponse(response.code, response.body?.string().orEmpty())
        }
    }

    override suspend fun logoutAll(accessToken: String) = guarded {
        execute(request("POST", "/v1/auth/logout-all", accessToken)).use { response ->
            if (!response.isSuccessful) throw AccountApiError.fromResponse(response.code, response.body?.string().orEmpty())
        }
    }

    internal suspend fun contractJson(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        idempotencyKey: String? = null
    ): JSONObject = guarded {
        // The request is rebuilt only to add the idempotency header, and only when a key is given.
        val request = request(method, path, token, body).newBuilder().apply {
            idempotencyKey?.let { header("X-VoiceInput-Idempotency-Key", it) }
        }.build()
        json(request)
    }

    override suspend fun avatarDataUrl(url: String?): String? {
        if (url == null) return null
        return try {
            // An unparsable URL makes url() throw, and the catch below turns that into null.
            val request = Request.Builder().url(url).build()
            // Non-HTTPS URLs return null before any network call is made.
            if (!request.url.isHttps) return null
            // The derived client keeps the shared settings but limits the call to 5 seconds.
            execute(request, client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()).use { response ->
                val body = response.body ?: return null
                // contentLength() is -1 when the length is unknown, so this check passes and the
                // read loop enforces the limit instead.
                if (!response.isSuccessful || body.contentLength() > AVATAR_MAX) return null
                val mime = response.header("Content-Type")?.substringBefore(';') ?: return null
                if (mime !in setOf("image/jpeg", "image/png", "image/webp")) return null
                val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); val input = body.byteStream()
                // Reads at most one byte past the limit so oversized images are detected.
                while (output.size() <= AVATAR_MAX) {
                    // Each read asks for at most the bytes left before limit+1. For example, at
                    // 524288 bytes buffered it requests min(8192, 1) = 1 byte, so the output can
                    // reach 524289 bytes and the check below rejects it.
                    val count = input.read(buffer, 0, minOf(buffer.size, AVATAR_MAX + 1 - output.size())); if (count < 0) break; output.write(buffer, 0, count)
                }
                val bytes = output.toByteArray(); if (bytes.isEmpty() || bytes.size > AVATAR_MAX) return null
                "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)
            }
        } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
    }

    private fun request(method: String, path: String, token: String?, body: JSONObject? = null): Request {
        val builder = Request.Builder().url(base + path).header("Accept", "application/json")
        if (token != null) builder.header("Authorization", "Bearer $token")
        // OkHttp rejects a POST without a body and a GET with one, so POST always sends JSON,
        // using an empty string when there is no body.
        val requestBody = if (method == "POST") {
            (body?.toString() ?: "").toRequestBody("application/json; charset=utf-8".toMediaType())
        } else {
            null
        }
        return builder.method(method, requestBody).build()
    }

    /**
     * use closes the response. A non-2xx status raises an error built from the body text. An empty
     * success body makes JSONObject throw, and guarded reports that as a generic AccountApiError.
     */
    private suspend fun json(request: Request): JSONObject = execute(request).use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw AccountApiError.fromResponse(response.code, text)
        JSONObject(text)
    }

    // Passes cancellation and API errors through; any other failure becomes a generic AccountApiError.
    private suspend fun <T> guarded(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: AccountApiError) {
        throw error
    } catch (_: Exception) {
        throw AccountApiError()
    }

    /**
     * Bridges OkHttp's callback to a coroutine, and cancelling the coroutine cancels the call. A
     * response that arrives after cancellation is closed here to release its connection. Otherwise
     * the caller owns the response and must close it.
     */
    private suspend fun execute(request: Request, http: OkHttpClient = client): Response = suspendCancellableCoroutine { continuation ->
        val call = http.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: java.io.IOException) { if (continuation.isActive) continuation.resumeWithException(error) }
            override fun onResponse(call: Call, response: Response) {
                if (continuation.isActive) continuation.resume(response) else response.close()
            }
        })
    }

    /**
     * 512 KiB, that is 524288 bytes.
     */
    private companion object { const val AVATAR_MAX = 512 * 1024 }
}
