package com.pelvavex.xiangdu.network

import android.content.Context
import com.pelvavex.xiangdu.account.AccountAuthState
import com.pelvavex.xiangdu.account.AccountCredentialStore
import com.pelvavex.xiangdu.account.AccountGatewayApi
import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import com.pelvavex.xiangdu.account.NativeWechatLogin
import com.pelvavex.xiangdu.account.SystemTokenClock
import com.pelvavex.xiangdu.account.WechatOpenSdk
import com.pelvavex.xiangdu.account.WechatPendingCredentialStore
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.membership.CommercialCoordinator
import com.pelvavex.xiangdu.membership.CommercialGatewayApi
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * HTTP gateway client.
 */
class MobileGatewayClient(context: Context) {
    private val appContext = context.applicationContext
    private val tokens = SecureTokenStore(appContext)
    private val longTextHttp = LongTextHttp()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this shared
     * scope.
     */
    private val streamingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Connection failures surface to the caller instead of being retried by OkHttp. The 20-second
     * ping keeps idle streams alive and detects dead ones.
     */
    private val streamingHttp = OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    // Registers or refreshes this installation's device tokens through the gateway.
    private val deviceTokens = DeviceTokenLifecycle(
        client = object : DeviceAuthApi {
            override suspend fun register(): DeviceTokens {
                return deviceAuthentication(
                    "/v1/device/register",
                    JSONObject()
                        .put("installation_id", tokens.installationId())
                        .put("device_secret", tokens.deviceSecret()),
                )
            }

            // Refresh sends the refresh token in place of the device secret used by register.
            override suspend fun refresh(refreshToken: String): DeviceTokens {
                return deviceAuthentication(
                    "/v1/device/refresh",
                    JSONObject()
                        .put("installation_id", tokens.installationId())
                        .put("refresh_token", refreshToken),
                )
            }
        },
        credentials = tokens,
        scope = streamingScope,
    )

    private val accountApi = AccountGatewayApi(
        baseUrl = "https://api.gateway.example",
    )
    internal val accountSessions = AccountSessionCoordinator(
        credentialStore = AccountCredentialStore(appContext),
        api = accountApi,
        deviceSession = deviceTokens,
        scope = streamingScope,
        wechatLauncher = WechatOpenSdk(appContext),
        nativeWechat = NativeWechatLogin(WechatPendingCredentialStore(appContext), SystemTokenClock),
    )
    private val commercialApi = CommercialGatewayApi(accountApi)
    internal val commercial = CommercialCoordinator(
        api = commercialApi,
        purchaseGateway = commercialApi,
        accountSessions = accountSessions,
        scope = streamingScope,
    )

    suspend fun restoreAccountSession(): Boolean = withContext(Dispatchers.IO) {
        accountSessions.startOnce()
        // Returns true only if the state is AUTHENTICATED right after startOnce; any other state
        // yields false.
        accountSessions.state.value.authState == AccountAuthState.AUTHENTICATED
    }

    suspend fun bindNativeWechat(code: String) = withContext(Dispatchers.IO) {
        accountMutation(
            method = "POST",
            path = "/v1/me/identities/wechat",
            body = JSONObject().put("platform", "ANDROID").put("code", code),
        )
    }

    suspend fun logoutAll() = withContext(Dispatchers.IO) {
        accountMutation("POST", "/v1/auth/logout-all")
        // Local credentials are cleared only after the gateway call returns. If it throws, they
        // are kept.
        accountSessions.clearCredentials()
    }

    suspend fun deleteAccount() = withContext(Dispatchers.IO) {
        accountMutation("DELETE", "/v1/me")
        // Credentials are cleared only if the delete call did not throw.
        accountSessions.clearCredentials()
    }

    /**
     * Fetches the mobile bootstrap flags from the gateway and records in the
     * voice trace whether cloud dictation is enabled. Failures other than
     * cancellation are traced as unavailable and rethrown.
     */
    suspend fun bootstrap(): MobileBootstrap = withContext(Dispatchers.IO) {
        // The query parameter is sent as "direct".
        val channel = "DIRECT".lowercase()
        try {
            val response = requestJson(
                method = "GET",
                path = "/v1/mobile/bootstrap?platform=android&channel=$channel",
                body = null,
                authenticated = true,
            )
            // A response without a "features" object falls back to an empty one, so cloudDictation
            // reads as false.
            val features = response.optJSONObject("features") ?: JSONObject()
            MobileBootstrap(
                enabled = response.optBoolean("enabled", false),
                protocolVersion = response.optInt("protocolVersion", 0),
                cloudDictation = features.optBoolean("cloudDictation", false),
            ).also {
                DebugVoiceTrace.record(
                    appContext,
                    if (it.enabled && it.cloudDictation) {
                        VoiceTraceStage.BOOTSTRAP_ENABLED
                    } else {
                        VoiceTraceStage.BOOTSTRAP_DISABLED
                    },
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: Exception) {
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.BOOTSTRAP_UNAVAILABLE,
                DebugVoiceTrace.statusFor(unavailable),
            )
            throw unavailable
        }
    }
}
