/*
 * Parses the JSON release manifest into DirectManifest, and checks a downloaded APK's identity
 * against the installed app. parse accepts only schemaVersion 1 on channel "direct" and requires a
 * strict type and format for each field. Any failure other than UpdateFailure becomes one generic
 * UpdateFailure.
 */
package com.pelvavex.xiangdu.update

import java.time.Instant
import org.json.JSONObject

internal data class DirectManifest(
    val release: UpdateRelease,
    val apkUrl: String,
    val apkSize: Long,
    val sha256: String,
    val sourceCommit: String,
    val publishedAt: Instant,
    val mandatory: Boolean,
) {
    /**
     * Example: with installed code 41, a manifest code of 42 yields the release, and 41 yields
     * null.
     */
    fun availableFor(installedCode: Long): UpdateRelease? =
        release.takeIf { it.versionCode > installedCode }

    companion object {
        fun parse(text: String): DirectManifest = try {
            val root = JSONObject(text)
            // A missing key makes root.get throw, which ends in the generic UpdateFailure.
            fun string(key: String) = root.get(key).let {
                require(it is String && it.isNotBlank())
                it
            }
            fun number(key: String) = root.get(key).let {
                // Only integral values are accepted; a fraction such as 1.5 is not Int or Long and
                // fails.
                require(it is Int || it is Long)
                (it as Number).toLong()
            }
            require(number("schemaVersion") == 1L && string("channel") == "direct")
            val versionCode = number("versionCode")
            // Example: 0 and 2147483648 are both rejected.
            require(versionCode in 1L..Int.MAX_VALUE)
            val apkSize = number("apkSize")
            require(apkSize > 0L)
            val sha256 = string("sha256")
            // Either case is accepted here and lowercased at construction, so it compares with
            // verifyDownloadedBytes output.
            require(sha256.matches(Regex("[0-9a-fA-F]{64}")))
            val sourceCommit = string("sourceCommit")
            require(sourceCommit.matches(Regex("[0-9a-f]{40}")))
            // The same URL check runs again in fetch before the download.
            val apkUrl = string("apkUrl").also(DirectReleasePolicy::requireAllowedUrl)
            val mandatory = root.get("mandatory")
            require(mandatory is Boolean)
            val notes = root.get("releaseNotes")
            // Unlike string(), a blank note is allowed.
            require(notes is String)
            DirectManifest(
                UpdateRelease(string("versionName"), versionCode, notes),
                apkUrl,
                apkSize,
                sha256.lowercase(),
                sourceCommit,
                Instant.parse(string("publishedAt")),
                mandatory,
            )
        } catch (failure: UpdateFailure) {
            // Rethrowing keeps specific messages, such as the unsafe-URL one, from being replaced.
            throw failure
        } catch (e: Exception) {
            throw UpdateFailure("更新信息无效，已停止更新")
        }
    }
}

/**
 * The signer sets must equal the single fixed hash exactly, so an extra signer also fails. The new
 * code must match the manifest and exceed the installed code.
 */
internal fun validateApkIdentity(identity: ApkIdentity, installed: ApkIdentity, manifest: DirectManifest) {
    val fixedSigner = setOf(DirectReleasePolicy.SIGNER_SHA256)
    val valid = identity.packageName == DirectReleasePolicy.PACKAGE
        && installed.packageName == DirectReleasePolicy.PACKAGE
        && identity.versionCode == manifest.release.versionCode
        && identity.versionCode > installed.versionCode
        && !identity.debuggable
        && !installed.debuggable
        && identity.signerHashes == fixedSigner
        && installed.signerHashes == fixedSigner
    if (!valid) throw UpdateFailure("安装包身份或签名校验失败，已停止更新")
}
