package com.pelvavex.xiangdu.update

import java.net.URI

internal object DirectReleasePolicy {
    const val PACKAGE = "com.pelvavex.xiangdu"
    const val SIGNER_SHA256 = "6444e66935351e3fab8a1a43416c7118e742c5a93080e56667d324ba64fc359e"
    const val STABLE_URL = "https://downloads.example/voiceinput/android-direct-stable.json"
    const val HOST = "downloads.example"

    fun requireAllowedUrl(value: String) {
        val uri = try { URI(value) } catch (e: Exception) { throw UpdateFailure("更新地址不安全，已停止更新") }
        // An opaque URI has no raw path, so it gets an empty path that fails the prefix check.
        val path = uri.rawPath ?: ""
        val valid = uri.scheme == "https"
            && uri.host == HOST
            && (uri.port == -1 || uri.port == 443)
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
