/*
 * Holds the fixed package name, signer hash and default host, and decides which URLs the updater
 * may fetch. The origin is re-read from a system property on every access. requireAllowedUrl
 * matches scheme, host and port to it and restricts the path to a plain /voiceinput/ path.
 */
package com.pelvavex.xiangdu.update

import java.net.URI

internal object DirectReleasePolicy {
    const val PACKAGE = "com.pelvavex.xiangdu"
    const val SIGNER_SHA256 = "6444e66935351e3fab8a1a43416c7118e742c5a93080e56667d324ba64fc359e"
    const val HOST = "downloads.example"

    /** Where updates come from (scheme, host and port), read in this one place; runs and tests point it at this machine. */
    private val origin: URI get() = URI(System.getProperty("xiangdu.update.origin") ?: "https://$HOST")
    /**
     * trimEnd prevents a double slash when the origin ends in '/'.
     */
    val STABLE_URL: String get() = origin.toString().trimEnd('/') + "/voiceinput/android-direct-stable.json"

    fun requireAllowedUrl(value: String) {
        val uri = try { URI(value) } catch (e: Exception) { throw UpdateFailure("更新地址不安全，已停止更新") }
        val path = uri.rawPath ?: ""
        val allowed = origin
        val valid = uri.scheme == allowed.scheme
            && uri.host == allowed.host
            && (uri.port == allowed.port || allowed.port == -1 && uri.port == 443)
            && uri.rawUserInfo == null
            && uri.rawQuery == null
            && uri.rawFragment == null
            && path.startsWith("/voiceinput/")
            && !path.contains('%')
            && !path.contains('\\')
            && path.split('/').none { it == "." || it == ".." }
            && uri.normalize().rawPath == path
        if (!valid) throw UpdateFailure("更新地址不安全，已停止更新")
    }
}
