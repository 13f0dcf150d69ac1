/*
 * Downloads the update manifest text and the APK through one shared fetch helper. The helper
 * checks each URL against DirectReleasePolicy, runs the blocking call on the IO dispatcher and
 * turns any non-2xx answer or missing body into an IOException. The manifest is capped in size.
 * The APK is streamed into a file with a cancellation check and an overrun check on every chunk,
 * and verifyDownloadedBytes then re-reads the file to compare its length and lowercase-hex SHA-256
 * with the manifest. directUpdateHttpClient turns redirects off, so a 3xx reaches the success
 * check and fails.
 */
package com.pelvavex.xiangdu.update

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Fetches the release manifest and the APK from allowed URLs only. Only a 2xx answer counts, so a
 * redirect fails instead of being followed.
 */
internal class DirectDownload(private val client: OkHttpClient) {
    /**
     * contentLength is -1 when the server sends no length, so the first check passes; the second
     * check, on the decoded string's character count, still bounds the result.
     */
    suspend fun manifest(url: String): String = fetch(url) { body ->
        if (body.contentLength() > MAX_MANIFEST_BYTES) throw UpdateFailure("更新信息无效，已停止更新")
        body.string().also { if (it.length > MAX_MANIFEST_BYTES) throw UpdateFailure("更新信息无效，已停止更新") }
    }

    /** Streams the APK into target, reporting progress against the manifest's size, then checks its size and SHA-256. */
    suspend fun apk(metadata: DirectManifest, target: File, progress: (Long, Long?) -> Unit) {
        fetch(metadata.apkUrl) { body ->
            var written = 0L
            target.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // A blocking read does not notice coroutine cancellation, so cancellation
                        // is checked here, between 64 KiB reads.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // A file longer than the manifest says stops at once.
                        if (written > metadata.apkSize) throw UpdateFailure("安装包大小校验失败")
                        output.write(buffer, 0, count)
                        // This runs on the IO dispatcher thread after each chunk; the total passed
                        // is always the manifest size.
                        progress(written, metadata.apkSize)
                    }
                }
            }
        }
        // This runs after both streams are closed. A short download (written < apkSize) leaves the
        // loop normally and is caught here by the length check.
        verifyDownloadedBytes(target, metadata)
    }

    private suspend fun <T> fetch(url: String, read: suspend (ResponseBody) -> T): T = withContext(Dispatchers.IO) {
        DirectReleasePolicy.requireAllowedUrl(url)
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
            // read runs inside use, so the response is closed whether it returns or throws.
            read(body)
        }
    }

    private companion object {
        const val MAX_MANIFEST_BYTES = 64 * 1024
    }
}

/**
 * callTimeout bounds the whole call, including the body read, to 10 minutes.
 */
internal fun directUpdateHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(10, TimeUnit.MINUTES)
    .build()

internal fun verifyDownloadedBytes(file: File, manifest: DirectManifest) {
    if (!file.isFile || file.length() != manifest.apkSize) throw UpdateFailure("安装包大小校验失败")
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val bytes = ByteArray(64 * 1024)
        while (true) {
            val count = input.read(bytes)
            if (count < 0) break
            digest.update(bytes, 0, count)
        }
    }
    // Each byte becomes two lowercase hex digits, matching the lowercased sha256 stored by
    // DirectManifest.parse.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (actual != manifest.sha256) throw UpdateFailure("安装包完整性校验失败，已停止更新")
}
