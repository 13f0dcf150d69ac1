/*
 * Checks a remote release manifest, downloads the matching APK into a cache folder, verifies it
 * against the installed app and hands it to the system installer. check must run first, because
 * prepare and launchUpdate look up the manifest it stores. prepare sets readyFile, which
 * launchUpdate then uses. A download lands in a ".part" file that is renamed to ".apk" only after
 * verification. Any failure deletes the files and clears readyFile before rethrowing.
 */
package com.pelvavex.xiangdu.update

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DirectUpdateProvider(private val context: Context) : UpdateProvider {
    override val channel = UpdateChannel.DIRECT
    private val download = DirectDownload(directUpdateHttpClient())
    private val directory = File(context.cacheDir, "direct-updates").apply { mkdirs() }
    /**
     * Set by check; matching rejects any release that is not equal to this manifest's release.
     */
    private var manifest: DirectManifest? = null
    private var readyFile: File? = null

    init {
        // Drop unfinished downloads and APKs no newer than the installed build
        directory.listFiles()?.filter {
            // Example: "10300.apk" is kept, "10210.apk" is deleted and "beta.apk" is kept, because
            // a non-numeric name maps to Long.MAX_VALUE.
            it.name.endsWith(".part") || it.extension == "apk" && (it.nameWithoutExtension.toLongOrNull() ?: Long.MAX_VALUE) <= 10210L
        }?.forEach(File::delete)
    }

    /**
     * The manifest is stored even when no newer release is available, so a later prepare compares
     * against the latest fetch.
     */
    override suspend fun check(): UpdateRelease? =
        DirectManifest.parse(download.manifest(DirectReleasePolicy.STABLE_URL)).also { manifest = it }
            .availableFor(10210L)

    override suspend fun prepare(release: UpdateRelease, progress: (Long, Long?) -> Unit): Boolean {
        val metadata = matching(release)
        // Both names are keyed by version code, so a repeated prepare for the same release
        // overwrites its earlier files.
        val temp = File(directory, "${release.versionCode}.part")
        val ready = File(directory, "${release.versionCode}.apk")
        try {
            download.apk(metadata, temp, progress)
            withContext(Dispatchers.IO) {
                verifyIdentity(temp, metadata)
            }
            // The old file is removed first because File.renameTo may fail when the target exists;
            // a failed require throws and is cleaned up below.
            if (ready.exists()) require(ready.delete())
            require(temp.renameTo(ready))
            readyFile = ready
            return true
        } catch (exception: Exception) {
            temp.delete(); ready.delete(); readyFile = null
            throw exception
        }
    }

    override suspend fun launchUpdate(host: Activity, release: UpdateRelease): Boolean {
        val apk = readyFile ?: throw UpdateFailure("请重新下载更新")
        try {
            // Re-check the prepared file before handing it to the installer
            withContext(Dispatchers.IO) {
                // matching is called again here, so a check that replaced the manifest after
                // prepare makes this launch fail.
                verifyDownloadedBytes(apk, matching(release))
                verifyIdentity(apk, matching(release))
            }
        } catch (exception: Exception) {
            apk.delete(); readyFile = null
            throw exception
        }
        return try {
            // Without install permission, this opens the settings screen and returns false;
            // readyFile is kept so the caller can retry.
            if (!host.packageManager.canRequestPackageInstalls()) {
                host.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return false
            }
            // The authority must match a FileProvider registered for this package, otherwise
            // getUriForFile throws and the catch deletes the APK.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.directUpdates", apk)
            host.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .apply { clipData = ClipData.newRawUri("响牍更新", uri) }
            )
            true
        } catch (exception: Exception) {
            apk.delete(); readyFile = null
            throw exception
        }
    }

    private fun matching(release: UpdateRelease) =
        manifest?.takeIf { it.release == release } ?: throw UpdateFailure("更新信息已失效，请重新检查")

    /**
     * Builds comparable facts from a PackageInfo: package, long version code and debuggable flag.
     * A null signer list gives an empty hash set.
     */
    private fun identity(info: PackageInfo): ApkIdentity {
        // SHA-256 fingerprints of the signing certificates, as lowercase hex
        val certDigests = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.signingInfo?.apkContentsSigners
            else -> @Suppress("DEPRECATION") info.signatures
        }.orEmpty().map { cert ->
            MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
        return ApkIdentity(
            packageName = info.packageName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong(),
            signerHashes = certDigests,
            debuggable = ((info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }

    private fun verifyIdentity(file: File, metadata: DirectManifest) {
        // These flags must match what identity reads: signingInfo on Android P and later, the
        // older signatures array before that.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A null result means the archive could not be parsed, so the update stops.
        val candidate = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)?.let(::identity)
            ?: throw UpdateFailure("无法验证安装包，已停止更新")
        @Suppress("DEPRECATION")
        val installed = identity(context.packageManager.getPackageInfo(context.packageName, flags))
        validateApkIdentity(candidate, installed, metadata)
    }
}

// The update channel is fixed at build time
internal fun createUpdateProvider(context: Context): UpdateProvider = when ("DIRECT") {
    "DIRECT" -> DirectUpdateProvider(context)
    else -> StoreManagedUpdateProvider()
}
