package com.pelvavex.xiangdu.update

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Redirects are not followed, so a 3xx response comes back as is instead of being fetched from
 * another host. The call timeout caps the whole transfer at 10 minutes.
 */
internal fun directUpdateHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(10, TimeUnit.MINUTES)
    .build()

internal fun verifyDownloadedBytes(file: File, manifest: DirectManifest) {
    // The length is checked first, so a file of the wrong size fails without being hashed.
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
    // This gives lowercase hex, matching manifest.sha256, which parse lowercases.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (actual != manifest.sha256) throw UpdateFailure("安装包完整性校验失败，已停止更新")
}
