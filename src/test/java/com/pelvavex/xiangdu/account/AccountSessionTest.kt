/*
 * Drives the account session flow under Robolectric against AppTestSupport's gateway: a WeChat
 * login matched by its state, restoring a stored refresh token, a restore whose new token cannot
 * be stored, and logout and account deletion. The coordinator works on background coroutines, so
 * every test polls sessions.state through await, which idles the main looper while it waits. The
 * class setup points the app at AppTestSupport's endpoints before Robolectric builds the
 * application. forget() then resets the gateway flags and the app database after each test, so the
 * next test starts from a fresh store.
 */
package com.pelvavex.xiangdu.account

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.pelvavex.xiangdu.XiangduApplication
import com.pelvavex.xiangdu.app.AppTestSupport
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSessionTest {
    private val context get() = AppTestSupport.context
    private val gateway get() = AppTestSupport.gateway
    private val app get() = context as XiangduApplication
    /**
     * A new AccountCredentialStore on each read. The assertions rely on it seeing the same
     * persisted token that the sessions under test write or clear.
     */
    private val credentials get() = AccountCredentialStore(context)

    companion object {
        /** The certificate that the WeChat SDK expects of the WeChat app. */
        private const val WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"

        // Must run before Robolectric creates the first XiangduApplication, which reads the
        // gateway and update settings; that is why it is @BeforeClass and not @Before.
        @BeforeClass
        @JvmStatic
        fun standIns() = AppTestSupport.pointAtStandIns()
    }

    @After
    fun forget() {
        // Tests turn these gateway flags off. Resetting them here keeps a failed assertion from
        // carrying an unavailable gateway or an inactive account into the next test.
        gateway.unavailable = false
        gateway.account.active = true
        AppTestSupport.forgetDatabase()
    }

    /**
     * Checks condition every 50 ms for up to 15 s and idles the main looper before each check, so
     * work queued on the main thread runs first. The first non-null value is returned. A timeout
     * throws out of runBlocking and fails the test.
     */
    private fun <T> await(condition: () -> T?): T = runBlocking {
        withTimeout(15_000) {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                condition()?.let { return@withTimeout it }
                kotlinx.coroutines.delay(50)
            }
            // The loop only leaves through the labelled return, so this line never runs.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    /** WeChat, as the host has it: installed, answering a login as its SDK delivers it. */
    private fun installWechat() {
        // Registers a package with this name and certificate, so the SDK finds WeChat installed
        // and the login can launch.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            // The deprecated signatures field is set directly; the suppression only silences the
            // warning.
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(WECHAT_CERTIFICATE))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
    }

    private fun wechatAnswers(state: String?, errCode: Int, code: String? = null) {
        // Builds a real WXEntryActivity and hands it a SendAuth.Resp, the way the SDK delivers a
        // login answer. code matters only together with ERR_OK.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create().get()
        entry.onResp(SendAuth.Resp().apply {
            this.errCode = errCode
            this.state = state
            this.code = code
            transaction = state
        })
    }

    @Test
    fun wechatLoginKeepsItsStateSignsInWithTheMatchingAnswerAndIgnoresOthers() {
        // Consent is recorded first, as a user would already have given it during onboarding.
        AppTestSupport.consent()
        installWechat()
        val sessions = app.accountSessions
        sessions.startLogin()
        // Waits until the coordinator reports LAUNCHING_WECHAT; by then the pending store holds
        // this login's state, which the next line reads.
        val launched = await { sessions.state.value.takeIf { it.loginState == AccountLoginState.LAUNCHING_WECHAT } }
        // Only an answer that carries this exact state may sign the user in.
        val state = WechatPendingCredentialStore(context).read()!!.state
        assertNotNull(launched.loginExpiresAt)

        // A valid code under the wrong state must be ignored. Nothing changes that could be
        // awaited, so a fixed 500 ms gives a wrongful sign-in time to happen before the check.
        wechatAnswers("another-state", BaseResp.ErrCode.ERR_OK, gateway.issueWechatCode())
        Thread.sleep(500)
        assertEquals(AccountAuthState.ANONYMOUS, sessions.state.value.authState)

        // A cancel with the matching state returns the login to IDLE and does not sign in.
        wechatAnswers(state, BaseResp.ErrCode.ERR_USER_CANCEL)
        await { sessions.state.value.takeIf { it.loginState == AccountLoginState.IDLE } }
        assertEquals(AccountAuthState.ANONYMOUS, sessions.state.value.authState)

        sessions.startLogin()
        await { sessions.state.value.takeIf { it.loginState == AccountLoginState.LAUNCHING_WECHAT } }
        // The state is read again because the second attempt writes its own pending entry.
        wechatAnswers(WechatPendingCredentialStore(context).read()!!.state, BaseResp.ErrCode.ERR_OK, gateway.issueWechatCode())
        // Signing in takes the user's name from the gateway's account and stores a refresh token.
        val signedIn = await { sessions.state.value.takeIf { it.authState == AccountAuthState.AUTHENTICATED } }
        assertEquals(gateway.account.displayName, signedIn.user?.displayName)
        assertNotNull(credentials.readRefreshToken())
    }

    @Test
    fun aStoredSessionIsRestoredAndARefusedOneEndsSignedOutWithItsTokenCleared() {
        // earlierSession() yields a refresh token that the gateway accepts. A new
        // MobileGatewayClient restores from it when startOnce runs.
        credentials.replaceRefreshToken(gateway.earlierSession())
        val restored = MobileGatewayClient(context).accountSessions.apply { startOnce() }
        assertEquals(gateway.account.displayName, await { restored.state.value.user }.displayName)
        assertEquals(AccountAuthState.AUTHENTICATED, restored.state.value.authState)

        // A token the gateway refuses must end ANONYMOUS and remove the stored token, so it is not
        // retried on the next start.
        credentials.replaceRefreshToken("refused-token")
        val refused = MobileGatewayClient(context).accountSessions.apply { startOnce() }
        await { refused.state.value.takeIf { it.authState == AccountAuthState.ANONYMOUS } }
        assertNull(credentials.readRefreshToken())
    }

    @Test
    fun aRestoreWhoseNewTokenCannotBeStoredEndsSignedOutAndEndsTheServerSession() {
        credentials.replaceRefreshToken("stored-token")
        // Delegates every member to the real store except replaceRefreshToken, which throws. The
        // refresh then succeeds at the API, but the rotated token cannot be persisted.
        val failingStore = object : AccountCredentials by credentials {
            override fun replaceRefreshToken(token: String) = throw AccountCredentialException()
        }
        val loggedOut = mutableListOf<String>()
        // This api always grants new tokens and records each access token passed to logout, so the
        // test can see which session was ended.
        val api = object : AccountApi {
            override suspend fun refresh(deviceToken: String, refreshToken: String) =
                AccountTokens("new-access", "new-refresh", Instant.now().plusSeconds(3600), AccountUser("响牍用户", null))
            override suspend fun me(accessToken: String) = AccountUser("响牍用户", null)
            override suspend fun logout(accessToken: String) { loggedOut += accessToken }
        }
        val device = object : AccountDeviceCredentials {
            override fun preparedToken() = "device-token"
            override fun retry() = Unit
        }
        // The coordinator gets its own IO scope, which is cancelled once the end state is seen, so
        // its coroutines stop with the test.
        val scope = CoroutineScope(Dispatchers.IO)
        val sessions = AccountSessionCoordinator(failingStore, api, device, scope).apply { startOnce() }
        val ended = await { sessions.state.value.takeIf { it.authState == AccountAuthState.ANONYMOUS } }
        scope.cancel()
        // The failure must surface as ACCOUNT_SERVICE_UNAVAILABLE and end the new server session
        // by logging out its access token. It must also clear the old token through the delegated
        // store.
        assertEquals("ACCOUNT_SERVICE_UNAVAILABLE", ended.errorCode)
        assertEquals(listOf("new-access"), loggedOut)
        assertNull(credentials.readRefreshToken())
    }

    @Test
    fun logoutClearsTheLocalSessionOnlyOnceTheGatewayAnswered() {
        // Runs the same sequence twice: a logout of this device only (false), then a logout
        // everywhere (true).
        for (all in listOf(false, true)) {
            credentials.replaceRefreshToken(gateway.earlierSession())
            val sessions = MobileGatewayClient(context).accountSessions.apply { startOnce() }
            await { sessions.state.value.takeIf { it.authState == AccountAuthState.AUTHENTICATED } }
            // The server's session count before logout. A single-device logout should remove
            // exactly one.
            val sessionsBefore = gateway.accountSessions()

            // While the gateway is unavailable, logout only sets errorCode; the user stays
            // AUTHENTICATED and the token stays stored.
            gateway.unavailable = true
            sessions.logout(all)
            await { sessions.state.value.errorCode }
            assertEquals(AccountAuthState.AUTHENTICATED, sessions.state.value.authState)
            assertNotNull(credentials.readRefreshToken())

            gateway.unavailable = false
            sessions.logout(all)
            await { sessions.state.value.takeIf { it.authState == AccountAuthState.ANONYMOUS } }
            assertNull(credentials.readRefreshToken())
            // Logging out everywhere leaves zero sessions; logging out this device leaves one
            // fewer than before.
            assertEquals(if (all) 0 else sessionsBefore - 1, gateway.accountSessions())
        }
    }

    @Test
    fun theGatewayLogsOutEverywhereAndDeletesTheAccountBeforeClearingTheLocalSession() {
        credentials.replaceRefreshToken(gateway.earlierSession())
        // A second device signed in too.
        gateway.earlierSession()
        val client = MobileGatewayClient(context)
        client.accountSessions.startOnce()
        await { client.accountSessions.state.value.takeIf { it.authState == AccountAuthState.AUTHENTICATED } }
        // logoutAll must end every server session, the extra one included, and then clear the
        // local token.
        runBlocking { client.logoutAll() }
        assertEquals(0, gateway.accountSessions())
        assertNull(credentials.readRefreshToken())

        credentials.replaceRefreshToken(gateway.earlierSession())
        val deleting = MobileGatewayClient(context)
        deleting.accountSessions.startOnce()
        await { deleting.accountSessions.state.value.takeIf { it.authState == AccountAuthState.AUTHENTICATED } }
        // With the gateway down, deleteAccount throws and the local token is kept, so a deletion
        // that fails does not sign the user out.
        gateway.unavailable = true
        assertNotNull(runCatching { runBlocking { deleting.deleteAccount() } }.exceptionOrNull())
        assertNotNull(credentials.readRefreshToken())
        gateway.unavailable = false
        // Once the gateway answers, the account is inactive, the token is gone and the state is
        // ANONYMOUS.
        runBlocking { deleting.deleteAccount() }
        assertEquals(false, gateway.account.active)
        assertNull(credentials.readRefreshToken())
        assertEquals(AccountAuthState.ANONYMOUS, deleting.accountSessions.state.value.authState)
    }
}
