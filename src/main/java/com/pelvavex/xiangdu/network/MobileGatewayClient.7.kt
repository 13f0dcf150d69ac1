package com.pelvavex.xiangdu.network

import android.os.Build
import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class MobileGatewayClient(
    private val longTextHttp: LongTextHttp,
    private val deviceTokens: DeviceTokenLifecycle,
    private val accountSessions: AccountSessionCoordinator,
) {
        private suspend fun longTextRequest(path:String,body:JSONObject?,idempotencyKey:String,voiceInputSessionId:String?,timeoutSeconds:Int): JSONObject {
            // Both tokens are fetched by suspending calls, so cancellation is checked again before
            // the request is built and sent.
            val deviceToken=ensureDeviceAccessToken(); val accountToken=accountSessions.requestAccessToken(); coroutineContext.ensureActive()
            // trimEnd keeps the base from ending in '/', so a path such as "/v2/x" joins without a
            // double slash.
            val builder=Request.Builder().url("${"https://gateway.example".trimEnd('/')}$path").header("Authorization","Bearer $deviceToken").header("X-VoiceInput-Request-Id",idempotencyKey).header("X-Xiangdu-Platform","android").header("X-Xiangdu-Version","1.2.10").header("X-Xiangdu-Channel","DIRECT").header("X-Xiangdu-Api",Build.VERSION.SDK_INT.toString())
            // The account token header is optional; without it, the request goes out with only the
            // device token.
            if(voiceInputSessionId!=null)builder.header("X-VoiceInput-Session-Id",voiceInputSessionId); if(accountToken!=null)builder.header("X-VoiceInput-Account-Token",accountToken)
            // With a null body, OkHttp's builder keeps its default GET.
            if(body!=null)builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            return longTextHttp.json(builder.build(),timeoutSeconds)
        }

    private suspend fun processAssistant(
        commandText: String,
        idempotencyKey: String?,
        telemetrySessionId: String? = null,
    ): AssistantResult {
        val body = JSONObject()
            .put("protocolVersion", 1)
            .put("commandTranscript", commandText)
            .put("clientCoreVersion", "android-1.2.10")
        val response = requestJson(
            method = "POST",
            path = "/v2/assistant/process",
            body = body,
            idempotencyKey = idempotencyKey,
            timeoutMs = 8_000,
            voiceInputSessionId = telemetrySessionId,
        )
        // optString returns "" for a missing key, so a missing or blank finalText is rejected.
        // Empty model or policyVersion values are passed on.
        val finalText = response.optString("finalText").takeIf(String::isNotBlank)
            ?: throw GatewayException("ASSISTANT_INVALID_RESPONSE")
        return AssistantResult(finalText, response.optString("model"), response.optString("policyVersion"))
    }

    // Maps device-credential failures to gateway errors unless a request failure is attached.
    private suspend fun ensureDeviceAccessToken(): String {
        try { return deviceTokens.requestToken() } catch (failure: DeviceAuthError) {
            // An attached request failure is rethrown as is. Otherwise UNAVAILABLE surfaces as a
            // timeout, not a gateway error.
            throw failure.requestFailure ?: when(failure.kind){DeviceFailureKind.AUTHENTICATION->GatewayException("DEVICE_AUTH_INVALID"); DeviceFailureKind.RATE_LIMITED->GatewayException("HTTP_429",httpStatus=429); DeviceFailureKind.UNAVAILABLE->SocketTimeoutException("Device credential preparation timed out")}
        }
    }

    /**
     * CancellationException is also an Exception, so it must be caught first and rethrown, or
     * cancellation would turn into UNAVAILABLE. An HTTP error with no status maps through status
     * 0.
     */
    private suspend fun deviceAuthentication(path:String,body:JSONObject?): DeviceTokens = try{DeviceTokens.fromJson(requestJson("POST",path,body,false,timeoutMs=12_000))}catch(error:CancellationException){throw error}catch(error:DeviceAuthError){throw error}catch(error:GatewayException){throw DeviceAuthError.fromHttp(error.httpStatus?:0,error)}catch(error:Exception){throw DeviceAuthError(DeviceFailureKind.UNAVAILABLE,error)}
        /**
         * A POST with a null body still sends a zero-length body of fixed length.
         */
        private suspend fun accountMutation(method:String,path:String,body:JSONObject?=null) { val token=accountSessions.requestAccessToken()?:throw GatewayException("ACCOUNT_REQUIRED"); val raw=connection(path); raw.requestMethod=method; raw.setRequestProperty("Authorization","Bearer $token"); raw.setRequestProperty("Accept","application/json"); if(method=="POST"){raw.doOutput=true;raw.setRequestProperty("Content-Type","application/json; charset=utf-8")}; cancellableRequest(raw){if(method=="POST"){val data=body?.toString()?.toByteArray(Charsets.UTF_8)?:ByteArray(0);raw.setFixedLengthStreamingMode(data.size);raw.outputStream.use{it.write(data)}}; readJson(raw)} }
}
