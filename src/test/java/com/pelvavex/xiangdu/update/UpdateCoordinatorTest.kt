/*
 * Checks UpdateCoordinator against the direct update channel served by GatewayStandIn. A newer
 * release is offered and its dismissed prompt stays hidden on an automatic check; the installed
 * version gives UpToDate; a truncated manifest or an APK URL on another host gives an error; and a
 * download with a wrong size, hash or signer is refused and removed from the cache.
 * validateApkIdentity's acceptance rule is also tested directly. The update origin property is set
 * before the coordinator is built.
 */
package com.pelvavex.xiangdu.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.gateway.GatewayStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCoordinatorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val gateway = GatewayStandIn()
    /**
     * The test APK bytes, signed by a key other than the pinned one.
     */
    private val apk = javaClass.getResourceAsStream("/update/other-signer.apk")!!.readBytes()
    private lateinit var coordinator: UpdateCoordinator

    @Before
    fun start() {
        System.setProperty("xiangdu.update.origin", gateway.start())
        coordinator = UpdateCoordinator(createUpdateProvider(context), PreferencesUpdateCheckStore(context))
    }

    @After
    fun stop() = gateway.stop()

    /**
     * Runs a check blocking. manual defaults to true.
     */
    private fun check(manual: Boolean = true) = runBlocking { coordinator.check(manual) }

    @Test
    fun newerReleaseIsOfferedOnceTheInstalledOneIsNotAndBadManifestsFail() {
        // GatewayStandIn starts at 10210 as the installed version, so 10211 is newer.
        gateway.publishUpdate(10211, apk)
        check()
        assertEquals(10211L, (coordinator.state.value as UpdateState.UpdateAvailable).release.versionCode)
        assertEquals(10211L, coordinator.prompt.value?.versionCode)
        coordinator.promptShown()
        coordinator.dismissPrompt()
        // After the prompt is shown and dismissed, an automatic check shows no prompt for the same
        // release.
        check(manual = false)
        assertNull(coordinator.prompt.value)

        // The same version as the one installed is not offered.
        gateway.publishUpdate(10210, apk)
        check()
        assertEquals(UpdateState.UpToDate, coordinator.state.value)
        assertNull(coordinator.prompt.value)

        gateway.publishManifest("{\"schemaVersion\":1,")
        check()
        assertEquals(UpdateState.Error("更新信息无效，已停止更新"), coordinator.state.value)

        gateway.publishManifest(
            """{"schemaVersion":1,"channel":"direct","versionCode":10212,"versionName":"1.2.12","apkSize":10,""" +
                """"sha256":"${"a".repeat(64)}","sourceCommit":"${"0".repeat(40)}","apkUrl":"https://elsewhere.example/voiceinput/x.apk",""" +
                """"mandatory":false,"releaseNotes":"","publishedAt":"2026-12-01T00:00:00Z"}""",
        )
        // The manifest is well formed, but its apkUrl points at a host other than the one serving
        // it.
        check()
        assertEquals(UpdateState.Error("更新地址不安全，已停止更新"), coordinator.state.value)
    }

    /**
     * Checks, requires an offered update, runs the update and returns the state it ends in.
     */
    private fun download(): UpdateState {
        check()
        assertTrue(coordinator.state.value is UpdateState.UpdateAvailable)
        runBlocking { coordinator.update { null } }
        return coordinator.state.value
    }

    /**
     * listFiles gives null when the directory doesn't exist, and orEmpty turns that into an empty
     * list.
     */
    private fun downloads() = File(context.cacheDir, "direct-updates").listFiles().orEmpty().toList()

    @Test
    fun downloadsThatDoNotMatchTheManifestOrThePinnedSignerAreRefusedAndDeleted() {
        // The declared size is one byte more than the APK served.
        gateway.publishUpdate(10211, apk, apkSize = apk.size + 1L)
        assertEquals(UpdateState.Error("安装包大小校验失败"), download())
        assertEquals(emptyList<File>(), downloads())

        // An all-zero hash can't match the APK.
        gateway.publishUpdate(10211, apk, sha256 = "0".repeat(64))
        assertEquals(UpdateState.Error("安装包完整性校验失败，已停止更新"), download())
        assertEquals(emptyList<File>(), downloads())

        // Size and hash match, but the APK is signed by another key: its signer can't be
        // confirmed as the pinned one, so it is refused before it could be installed.
        gateway.publishUpdate(10211, apk)
        // Any Error passes here: only the refusal and the empty cache matter.
        assertTrue(download() is UpdateState.Error)
        assertEquals(emptyList<File>(), downloads())
    }

    @Test
    fun onlyTheSamePackageNewerNotDebuggableAndSignedByThePinnedSignerIsAccepted() {
        val manifest = DirectManifest(UpdateRelease("1.2.11", 10211, ""), "", 1, "", "", java.time.Instant.EPOCH, false)
        val pinned = setOf(DirectReleasePolicy.SIGNER_SHA256)
        // The installed identity is the same package at 10210, not debuggable, signed only by the
        // pinned signer.
        val installed = ApkIdentity(DirectReleasePolicy.PACKAGE, 10210, false, pinned)
        val candidate = ApkIdentity(DirectReleasePolicy.PACKAGE, 10211, false, pinned)
        // An accepted identity returns without throwing.
        validateApkIdentity(candidate, installed, manifest)
        // Refused identities are a wrong signer, the pinned signer plus an extra one, a debuggable
        // build, another package, and version 10212 where the manifest names 10211.
        for (refused in listOf(
            candidate.copy(signerHashes = setOf("0".repeat(64))),
            candidate.copy(signerHashes = pinned + "0".repeat(64)),
            candidate.copy(debuggable = true),
            candidate.copy(packageName = "com.example.other"),
            candidate.copy(versionCode = 10212),
        )) {
            val failure = runCatching { validateApkIdentity(refused, installed, manifest) }.exceptionOrNull()
            // Each must fail with this exact message. If nothing is thrown, the message is null
            // and the assertion fails, naming the identity.
            assertEquals(refused.toString(), "安装包身份或签名校验失败，已停止更新", failure?.message)
        }
    }
}
