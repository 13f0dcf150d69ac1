/*
 * Sends the app's voice work to its gateway over plain HTTP connections, OkHttp requests and a
 * WebSocket stream. Dictation and assistant calls first settle a transcript through
 * resolveFinalTranscript. That method prefers the live stream's final text and may fall back to
 * uploading the recording once over HTTP; the text then goes to a processing endpoint.
 * Authenticated requests first obtain a device access token through ensureDeviceAccessToken, then
 * ask accountSessions for an optional account token that is sent only when present. streamingScope
 * is shared by the token lifecycle, the account and commercial coordinators and every stream
 * preparation job, and most steps also record diagnostic trace stages.
 */
package com.pelvavex.xiangdu.network

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.pelvavex.xiangdu.account.AccountAuthState
import com.pelvavex.xiangdu.account.AccountCredentialStore
import com.pelvavex.xiangdu.account.AccountGatewayApi
import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import com.pelvavex.xiangdu.account.NativeWechatLogin
import com.pelvavex.xiangdu.account.SystemTokenClock
import com.pelvavex.xiangdu.account.WechatOpenSdk
import com.pelvavex.xiangdu.account.WechatPendingCredentialStore
import com.pelvavex.xiangdu.audio.ProtectedWavRecording
import com.pelvavex.xiangdu.diagnostics.AsrFailureClassifier
import com.pelvavex.xiangdu.diagnostics.AsrFailureDetails
import com.pelvavex.xiangdu.diagnostics.AsrFailureStage
import com.pelvavex.xiangdu.diagnostics.AsrLogicalRoute
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.ProductionVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus
import com.pelvavex.xiangdu.membership.CommercialCoordinator
import com.pelvavex.xiangdu.membership.CommercialGatewayApi
import com.pelvavex.xiangdu.session.SegmentAsrStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.Pair
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot of a vocabulary list with its entries, its size and used counts, and whether a
 * subscription is active.
 */
data class VocabularyView(val entries: List<VocabularyEntryView>, val size: Int, val used: Int, val subscriptionActive: Boolean)

data class VocabularyEntryView(val id: Long, val canonical: String, val aliases: List<String>)

/**
 * Outcome of a vocabulary change: whether anything changed, plus the size and used counts after
 * it.
 */
data class VocabularyMutationView(val changed: Boolean, val size: Int, val used: Int)

/**
 * HTTP gateway client.
 */
class MobileGatewayClient(context: Context) {
    /**
     * The application context is kept rather than the given one, so this long-lived client does
     * not hold on to a shorter-lived context.
     */
    internal val appContext: Context = context.applicationContext
    /**
     * Supplies the installation id and device secret for registration, and also serves as the
     * credential store handed to deviceTokens.
     */
    private val tokens = SecureTokenStore(appContext)
    private val longTextHttp = LongTextHttp()
    /**
     * SupervisorJob keeps one failing child, such as a stream preparation, from cancelling its
     * siblings or the scope; all its work runs on the IO dispatcher.
     */
    private val streamingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With connection retries turned off, a failed stream connect is not silently retried by
     * OkHttp and reaches stream.fail instead. The 20 s ping keeps an open stream socket exercised.
     */
    private val streamingHttp = OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    // Registers or refreshes this installation's device tokens through the gateway.
    private val deviceTokens = DeviceTokenLifecycle(
        api = object : DeviceAuthApi {
            // Registration sends the installation id with the device secret. Both calls go through
            // deviceAuthentication, which skips authentication, so asking for device tokens never
            // loops back into ensureDeviceAccessToken.
            override suspend fun register(): DeviceTokens {
                return deviceAuthentication(
                    "/v1/device/register",
                    JSONObject()
                        .put("installation_id", tokens.installationId())
                        .put("device_secret", tokens.deviceSecret()),
                )
            }

            // Refresh sends the installation id with the refresh token in place of the device
            // secret.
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

    /**
     * Uses the same companion baseUrl as every other request in this client.
     */
    private val accountApi = AccountGatewayApi(
        baseUrl = baseUrl,
    )
    internal val accountSessions = AccountSessionCoordinator(
        credentials = AccountCredentialStore(appContext),
        api = accountApi,
        device = deviceTokens,
        scope = streamingScope,
        launcher = WechatOpenSdk(appContext),
        nativeLogin = NativeWechatLogin(WechatPendingCredentialStore(appContext), SystemTokenClock),
    )
    /**
     * One CommercialGatewayApi instance fills both the api and purchaseApi roles below.
     */
    private val commercialApi = CommercialGatewayApi(accountApi)
    internal val commercial = CommercialCoordinator(
        api = commercialApi,
        purchaseApi = commercialApi,
        account = accountSessions,
        scope = streamingScope,
    )

    /**
     * Returns true only when the account state reads AUTHENTICATED right after startOnce returns;
     * any other auth state gives false.
     */
    suspend fun restoreAccountSession(): Boolean = withContext(Dispatchers.IO) {
        accountSessions.startOnce()
        accountSessions.state.value.authState == AccountAuthState.AUTHENTICATED
    }

    /**
     * Posts the one-time code with platform ANDROID. It needs an account token, and any gateway
     * error is thrown to the caller.
     */
    suspend fun bindNativeWechat(code: String) = withContext(Dispatchers.IO) {
        accountMutation(
            method = "POST",
            path = "/v1/me/identities/wechat",
            body = JSONObject().put("platform", "ANDROID").put("code", code),
        )
    }

    /**
     * Local credentials are cleared only after the server call succeeds. If accountMutation
     * throws, the stored credentials stay in place.
     */
    suspend fun logoutAll() = withContext(Dispatchers.IO) {
        accountMutation("POST", "/v1/auth/logout-all")
        accountSessions.clearCredentials()
    }

    /**
     * Same order as logoutAll: the server deletion must succeed before local credentials are
     * cleared.
     */
    suspend fun deleteAccount() = withContext(Dispatchers.IO) {
        accountMutation("DELETE", "/v1/me")
        accountSessions.clearCredentials()
    }

    /**
     * Fetches the mobile bootstrap flags from the gateway and records in the
     * voice trace whether cloud dictation is enabled. Failures other than
     * cancellation are traced as unavailable and rethrown.
     */
    suspend fun bootstrap(): MobileBootstrap = withContext(Dispatchers.IO) {
        // Always the literal "direct" in lower case, sent as the channel query value.
        val channel = "DIRECT".lowercase()
        try {
            val response = requestJson(
                method = "GET",
                path = "/v1/mobile/bootstrap?platform=android&channel=$channel",
                body = null,
                authenticate = true,
            )
            // A missing features object is treated as empty, so cloudDictation then defaults to
            // false.
            val features = response.optJSONObject("features") ?: JSONObject()
            MobileBootstrap(
                enabled = response.optBoolean("enabled", false),
                protocolVersion = response.optInt("protocolVersion", 0),
                cloudDictation = features.optBoolean("cloudDictation", false),
            ).also {
                // Traced as enabled only when both the gateway flag and cloud dictation are true.
                // Any other combination is traced as disabled.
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

    /**
     * Entry for a full recording.
     * RAW is confirmed before processing; cancellation never leaks raw.
     */
    internal suspend fun dictate(
        wavFile: ProtectedWavRecording,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        stream: MobileAsrStream? = null,
        onRawFinal: suspend () -> Boolean = { true },
        requestId: String = java.util.UUID.randomUUID().toString(),
        traceSessionId: String? = null,
        editorGeneration: Long? = null,
        snippets: List<Pair<String, String>> = emptyList(),
        onAsrFinal: suspend (AsrFinalReceipt) -> Unit = {},
    ): DictationResult = withContext(Dispatchers.IO) {
        // Passes allowAutomaticFallback = false. A stream timeout therefore surfaces as
        // ASR_BILLING_UNCERTAIN, and other stream errors are rethrown instead of re-uploading the
        // recording over HTTP. With no stream, the single HTTP upload is used directly.
        val raw = resolveFinalTranscript(
            wavFile,
            vocabulary,
            stream,
            traceSessionId,
            editorGeneration,
            false,
        )
        // The receipt is delivered before the onRawFinal check, even if processing is abandoned
        // afterwards. requestId is null and settlementConfirmed is false when no stream was given.
        onAsrFinal(
            AsrFinalReceipt(
                text = raw,
                requestId = stream?.requestId,
                settlementConfirmed = stream?.settlementConfirmed == true,
            )
        )
        // A false answer aborts with a cancellation before any processing request is sent.
        if (!onRawFinal()) throw CancellationException("voice session invalidated")
        processTranscript(
            raw = raw,
            vocabulary = vocabulary,
            style = style,
            requestId = requestId,
            traceSessionId = traceSessionId,
            editorGeneration = editorGeneration,
            snippets = snippets,
        )
    }

    /** Processes an already-resolved transcript; the body protects snippets and takes the long-text path when needed. */
    internal suspend fun processTranscript(
        raw: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        requestId: String,
        traceSessionId: String?,
        editorGeneration: Long?,
        snippets: List<Pair<String, String>>,
        asrSegmentCount: Int = 1,
    ): DictationResult = withContext(Dispatchers.IO) {
        // Only moves the work onto the IO dispatcher; the arguments are passed through in a
        // different order.
        processTranscriptBody(raw, snippets, asrSegmentCount, traceSessionId, requestId, editorGeneration, vocabulary, style)
    }

    /** AI command mode through the /v2 assistant gateway. */
    internal suspend fun assistant(
        wavFile: ProtectedWavRecording,
        requestId: String,
        vocabulary: List<Pair<String, String>> = emptyList(),
        stream: MobileAsrStream? = null,
        onRawFinal: suspend () -> Boolean = { true },
        traceSessionId: String? = null,
        editorGeneration: Long? = null,
    ): AssistantResult = withContext(Dispatchers.IO) {
        // Unlike dictate, this keeps the default automatic fallback, so a stream timeout or a
        // non-admission stream error leads to a fresh HTTP upload of the recording.
        val commandTranscript = resolveFinalTranscript(
            wavFile,
            vocabulary,
            stream,
            traceSessionId,
            editorGeneration,
        )
        if (!onRawFinal()) throw CancellationException("voice session invalidated")
        try {
            val result = processAssistant(commandTranscript, requestId, traceSessionId)
            // Runs inside the try, so a rejection here is traced as ASSISTANT_FAILED and no
            // success trace is written.
            requireNoSnippetTransport(result.text)
            ProductionVoiceTrace.record(
                appContext,
                VoiceTraceStage.ASSISTANT_PROCESSED,
                sessionId = traceSessionId,
                requestId = requestId,
                endpoint = "/v2/assistant/process",
                httpStatus = 200,
                model = result.model,
                processingPath = "ASSISTANT_GENERATION",
            )
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.ASSISTANT_PROCESSED,
                sessionId = traceSessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
            )
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // HTTP status is recorded only for GatewayException failures, and delivery is marked
            // NOT_DELIVERED. Cancellation is rethrown above without any trace.
            ProductionVoiceTrace.record(
                appContext,
                VoiceTraceStage.ASSISTANT_FAILED,
                traceSessionId,
                requestId,
                DebugVoiceTrace.statusFor(error),
                "/v2/assistant/process",
                (error as? GatewayException)?.httpStatus,
                "NOT_DELIVERED",
            )
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.ASSISTANT_FAILED,
                DebugVoiceTrace.statusFor(error),
                sessionId = traceSessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
            )
            throw error
        }
    }

    /**
     * Never throws except on cancellation. On any other failure it returns the input as both text
     * and raw transcript, with path RAW_FALLBACK.
     */
    suspend fun reprocessText(
        protectedTranscript: String,
        vocabulary: List<Pair<String, String>> = emptyList(),
        style: Pair<String, String> = "other" to "natural",
    ): DictationResult = withContext(Dispatchers.IO) {
        try {
            process(protectedTranscript, vocabulary, style, UUID.randomUUID().toString())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A GatewayException whose code is null, and any other exception, both map to
            // PROCESS_UNAVAILABLE.
            val errorCode = when (error) {
                is GatewayException -> error.code ?: "PROCESS_UNAVAILABLE"
                else -> "PROCESS_UNAVAILABLE"
            }
            DictationResult(protectedTranscript, protectedTranscript, "RAW_FALLBACK", errorCode)
        }
    }

    /**
     * Returns the stream at once; device auth, the account token and the socket connect run later
     * on streamingScope. Any failure reaches the caller through stream.fail, not as an exception
     * from this call.
     */
    internal fun beginStreaming(
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String? = null,
        editorGeneration: Long? = null,
        sessionPurpose: String,
        asrTaskId: String? = null,
        requireSegmentBudget: Boolean,
        onAdmissionFailure: (Throwable) -> Unit = { },
        onPartial: (String) -> Unit,
    ): MobileAsrStream {
        // Without a trace session id, each stream gets its own random session id.
        val requestSessionId = traceSessionId ?: java.util.UUID.randomUUID().toString()
        val stream = MobileAsrStream(
            onPartial = onPartial,
            sessionId = requestSessionId,
            traceContext = appContext,
            editorGeneration = editorGeneration,
            sessionPurpose = sessionPurpose,
            asrTaskId = asrTaskId,
            requireSegmentBudget = requireSegmentBudget,
            onAdmissionFailure = onAdmissionFailure,
        )
        val preparation = streamingScope.launch {
            // The stage stays WS_DEVICE_AUTH until both the device and account tokens are in hand.
            // A failure while fetching the account token is therefore classified as device auth.
            var platformFailureStage = AsrFailureStage.WS_DEVICE_AUTH
            try {
                val accessToken = deviceAccessForSession(
                    sessionId = stream.sessionId,
                    requestId = stream.requestId,
                    editorGeneration = editorGeneration,
                )
                val accountToken = accountSessions.requestAccessToken()
                platformFailureStage = AsrFailureStage.WS_HANDSHAKE
                val canonicalTerms = mobileVocabularyCanonicalTerms(vocabulary)
                val request = Request.Builder()
                    .url(streamingUrl())
                    .header("Authorization", "Bearer $accessToken")
                    .header("X-VoiceInput-Request-Id", stream.requestId)
                    .header("X-VoiceInput-Session-Id", stream.sessionId)
                    .header("X-VoiceInput-Fallback-Capable", "1")
                    .header("X-Xiangdu-Platform", "android")
                    .header("X-Xiangdu-Version", "1.2.10")
                    .header("X-Xiangdu-Channel", "DIRECT")
                    .apply {
                        if (accountToken != null) header("X-VoiceInput-Account-Token", accountToken)
                    }
                    .build()
                // Marks the stream as free audio exactly when no account token could be obtained.
                stream.freeAudio = accountToken == null
                stream.connect(streamingHttp, request, canonicalTerms)
            } catch (error: Throwable) {
                stream.fail(
                    error,
                    AsrFailureClassifier.fromThrowable(
                        AsrLogicalRoute.ASR_STREAM,
                        platformFailureStage,
                        error,
                    ),
                )
            }
        }
        // The preparation job is handed to the stream, so awaitStreamClosed can later wait for it
        // through awaitStreamPreparation.
        stream.attachPreparation(preparation)
        return stream
    }

    internal suspend fun beginManagedSegment(
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String?,
        editorGeneration: Long?,
        onRequestStarted: suspend (String) -> Unit = { },
        onPartial: (String) -> Unit,
    ): SegmentAsrStream {
        // Measured once, before the first attempt. Retries on ASR_BUSY_BEFORE_UPGRADE stop once 5
        // s have passed since entry, for example a busy reply at 4.9 s is retried after 100 ms but
        // one at 5.1 s is thrown.
        val deadline = SystemClock.elapsedRealtime() + 5_000L
        while (true) {
            coroutineContext.ensureActive()
            // Each attempt opens a new stream with a fresh asrTaskId and request id, and requires
            // a segment budget.
            val stream = beginStreaming(
                vocabulary = vocabulary,
                traceSessionId = traceSessionId,
                editorGeneration = editorGeneration,
                sessionPurpose = "long_live_segment",
                asrTaskId = java.util.UUID.randomUUID().toString(),
                requireSegmentBudget = true,
                onPartial = onPartial,
            )
            // Assigned only in the catch, since a successful try returns. Code below this point
            // therefore always has an error to act on.
            val error: Exception
            try {
                onRequestStarted(stream.requestId)
                // Each attempt may wait up to 20 s for the segment budget. A timeout is caught
                // like any other error, and because it is not the busy code it ends the loop.
                withTimeout(20_000L) { awaitStreamStart(stream) }
                return MobileSegmentStream(stream)
            } catch (caught: Exception) {
                error = caught
            }
            stream.cancel()
            // NonCancellable makes sure the failed stream is fully waited on, even when the caller
            // has been cancelled, before retrying or throwing.
            withContext(NonCancellable) { awaitStreamClosed(stream) }
            // Retry while the gateway is busy before the upgrade, until the deadline passes.
            if (error is GatewayException &&
                error.code == "ASR_BUSY_BEFORE_UPGRADE" &&
                SystemClock.elapsedRealtime() < deadline
            ) {
                delay(100)
                continue
            }
            throw error
        }
    }

    /**
     * One-shot multipart upload of the whole recording. stage advances from device auth through
     * connect, upload, response and parse, so that onFailure can report where the request stopped.
     */
    private suspend fun transcribe(
        wavFile: ProtectedWavRecording,
        requestId: String,
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String,
        editorGeneration: Long?,
        onFailure: (AsrFailureDetails) -> Unit,
    ): String {
        var stage = AsrFailureStage.HTTP_DEVICE_AUTH
        return try {
            val token = deviceAccessForSession(traceSessionId, requestId, editorGeneration)
            val accessToken = accountSessions.requestAccessToken()
            stage = AsrFailureStage.HTTP_CONNECT
            // A fresh random boundary per request separates the multipart parts.
            val boundary = "Xiangdu-${UUID.randomUUID()}"
            val connection = connection("/v1/asr/transcribe").apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-VoiceInput-Request-Id", requestId)
                setRequestProperty("X-VoiceInput-Session-Id", traceSessionId)
                if (accessToken != null) setRequestProperty("X-VoiceInput-Account-Token", accessToken)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            connection.cancellableRequest {
                stage = AsrFailureStage.HTTP_UPLOAD
                // The three text fields go first, then the file part with the WAV bytes, then the
                // closing boundary with a trailing double dash.
                BufferedOutputStream(connection.outputStream).use { output ->
                    output.writeMultipartField(boundary, "model", "managed-default")
                    output.writeMultipartField(boundary, "language", "zh")
                    output.writeMultipartField(boundary, "canonical_terms", JSONArray(mobileVocabularyCanonicalTerms(vocabulary)).toString())
                    output.write("--$boundary\r\n".toByteArray())
                    output.write("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n".toByteArray())
                    output.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
                    wavFile.writeWavTo(output)
                    output.write("\r\n--$boundary--\r\n".toByteArray())
                }
                stage = AsrFailureStage.HTTP_RESPONSE
                val json = try {
                    readJson(connection)
                } catch (exception: GatewayException) {
                    // Gateway errors are rewrapped with a flag that is true when no account token
                    // was sent.
                    throw GatewayFailure.withAudioContext(exception, accessToken == null)
                }
                stage = AsrFailureStage.HTTP_PARSE
                // A missing or blank text field is treated as a failure with code ASR_EMPTY, not
                // returned as an empty transcript.
                json.optString("text").takeIf { it.isNotBlank() }
                    ?: throw GatewayException("ASR_EMPTY")
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The classification is reported before rethrowing; cancellation skips it through the
            // catch above.
            onFailure(AsrFailureClassifier.fromThrowable(AsrLogicalRoute.ASR_TRANSCRIBE, stage, cause))
            throw cause
        }
    }

    /**
     * Writes one form-data part: the boundary line, the name header, a blank line, then the value
     * as UTF-8 bytes followed by CRLF.
     */
    private fun BufferedOutputStream.writeMultipartField(boundary: String, name: String, value: String) {
        write("--$boundary\r\n".toByteArray())
        write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        write(value.toByteArray())
        write("\r\n".toByteArray())
    }

    private suspend fun resolveFinalTranscript(
        wavFile: ProtectedWavRecording,
        vocabulary: List<Pair<String, String>>,
        stream: MobileAsrStream?,
        traceSessionId: String?,
        editorGeneration: Long?,
        allowAutomaticFallback: Boolean = true,
    ): String {
        // With no stream, the recording is uploaded once with fallback = false, so no
        // fallback-final trace is written.
        if (stream == null) return transcribeOnceWithTrace(wavFile, vocabulary, traceSessionId, editorGeneration, false)
        val finalStartedAt = SystemClock.elapsedRealtime()
        return try {
            // The stream gets 12 s to produce its final text before falling back or failing.
            withTimeout(12_000L) { stream.resolveFinalTranscript() }.also {
                DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_STREAM_FINAL, sessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - finalStartedAt)
            }
        } catch (_: TimeoutCancellationException) {
            // The stream is failed first, so it stops before any HTTP upload of the same audio
            // starts.
            stream.fail(GatewayException("ASR_STREAM_TIMEOUT"))
            if (!allowAutomaticFallback) throw GatewayException("ASR_BILLING_UNCERTAIN")
            DebugVoiceTrace.record(appContext, VoiceTraceStage.STREAM_HTTP_FALLBACK, status = VoiceTraceStatus.TIMEOUT, sessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_HTTP_FALLBACK_START, status = VoiceTraceStatus.TIMEOUT, sessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            transcribeOnceWithTrace(wavFile, vocabulary, traceSessionId, editorGeneration, fallback = true)
        } catch (cause: CancellationException) {
            // A genuine cancellation also cancels the stream before rethrowing, and no fallback is
            // attempted.
            stream.cancel()
            throw cause
        } catch (error: Exception) {
            if (!allowAutomaticFallback) throw error
            // Admission failures are rethrown instead of retried over HTTP, even when fallback is
            // allowed.
            if (GatewayFailure.isAdmissionFailure(error)) throw error
            DebugVoiceTrace.record(appContext, VoiceTraceStage.STREAM_HTTP_FALLBACK, status = DebugVoiceTrace.statusFor(error), sessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_HTTP_FALLBACK_START, status = DebugVoiceTrace.statusFor(error), sessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            transcribeOnceWithTrace(wavFile, vocabulary, traceSessionId, editorGeneration, fallback = true)
        }
    }

    private suspend fun transcribeOnceWithTrace(
        wavFile: ProtectedWavRecording,
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String?,
        editorGeneration: Long?,
        fallback: Boolean,
    ): String {
        // Every attempt has its own request id, so a fallback upload never reuses the stream's
        // request id.
        val attemptRequestId = UUID.randomUUID().toString()
        val effectiveSessionId = traceSessionId ?: UUID.randomUUID().toString()
        val startedAt = SystemClock.elapsedRealtime()
        // Filled in by the transcriber when the request fails, for the failure trace.
        var details: AsrFailureDetails? = null
        return try {
            // The lambda captures the classifier's details so the failure trace below can include
            // them.
            transcribe(wavFile, attemptRequestId, vocabulary, effectiveSessionId, editorGeneration) { details = it }.also {
                DebugVoiceTrace.record(appContext, VoiceTraceStage.HTTP_ASR_FINAL, sessionId = effectiveSessionId, requestId = attemptRequestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - startedAt)
                if (fallback) DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_HTTP_FALLBACK_FINAL, sessionId = effectiveSessionId, requestId = attemptRequestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - startedAt)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            DebugVoiceTrace.record(appContext, VoiceTraceStage.HTTP_ASR_FAILED, status = DebugVoiceTrace.statusFor(error), sessionId = effectiveSessionId, requestId = attemptRequestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - startedAt, asrFailure = details, errorCode = GatewayFailure.codeFor(error))
            throw error
        }
    }

    /**
     * Wraps ensureDeviceAccessToken with start, success and failure trace stages that share one
     * start time for latency. Cancellation is rethrown without a failure trace.
     */
    private suspend fun deviceAccessForSession(
        sessionId: String?,
        requestId: String?,
        editorGeneration: Long?
    ): String {
        val startedAt = SystemClock.elapsedRealtime()
        DebugVoiceTrace.record(
            appContext,
            VoiceTraceStage.DEVICE_AUTH_START,
            sessionId = sessionId,
            requestId = requestId,
            editorGeneration = editorGeneration
        )
        return try {
            val access = ensureDeviceAccessToken()
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.DEVICE_AUTH_OK,
                sessionId = sessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
                latencyMs = SystemClock.elapsedRealtime() - startedAt
            )
            access
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.DEVICE_AUTH_FAIL,
                status = DebugVoiceTrace.statusFor(error),
                sessionId = sessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
                latencyMs = SystemClock.elapsedRealtime() - startedAt
            )
            throw error
        }
    }

    /**
     * Sends the transcript to the dictation processor with an 8 s timeout, using requestId as the
     * idempotency key. A blank finalProtectedText fails with PROCESS_EMPTY.
     */
    suspend fun process(
        protectedTranscript: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        requestId: String,
        snippetTokens: List<String> = emptyList(),
        traceSessionId: String? = null
    ): DictationResult {
        val payload = mobileDictationRequest(
            protectedTranscript = protectedTranscript,
            vocabulary = vocabulary,
            style = style,
            clientCoreVersion = "android-1.2.10",
            snippetTokens = snippetTokens
        )
        val response = longTextRequest(
            path = "/v2/dictation/process",
            body = payload,
            idempotencyKey = requestId,
            voiceInputSessionId = traceSessionId,
            timeoutSeconds = 8
        )
        val text = response.optString("finalProtectedText")
        if (text.isBlank()) {
            throw GatewayException("PROCESS_EMPTY")
        }
        ProductionVoiceTrace.record(
            appContext,
            VoiceTraceStage.DICTATION_PROCESS_SUCCESS,
            sessionId = traceSessionId,
            requestId = requestId,
            endpoint = "/v2/dictation/process",
            httpStatus = 200,
            processingPath = response.optString("processingPath"),
            model = response.optString("model"),
            fallbackReason = response.optString("fallbackReason"),
            fallbackOrigin = if (response.optString("processingPath") == "RAW_FALLBACK") "SERVER" else null,
            vocabularyCount = vocabulary.size,
            snippetCount = snippetTokens.size
        )
        return DictationResult(
            text = text,
            rawTranscript = protectedTranscript,
            processingPath = response.optString("processingPath", "RAW_FALLBACK"),
            fallbackReason = response.optString("fallbackReason").ifBlank { null }
        )
    }

    /**
     * Requires bootstrap to report both flags as on, otherwise it fails with MOBILE_V1_DISABLED.
     * It then reads the text capacity, plans the work from bundled prompt assets and vocabulary
     * evidence, and sends each planned operation to the text processor.
     */
    suspend fun processLongTranscript(
        transcript: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        requestId: String,
        snippetTokens: List<String>,
        traceSessionId: String?
    ): DictationResult {
        val bootstrap = bootstrap()
        if (!bootstrap.enabled || !bootstrap.cloudDictation) {
            throw GatewayException("MOBILE_V1_DISABLED")
        }
        // A null body makes longTextRequest send a GET. The capacity's timeout also sets the later
        // per-operation timeout.
        val capacity = LongTextCapacity.fromJson(
            longTextRequest(
                path = "/v1/text/capabilities",
                body = null,
                idempotencyKey = requestId,
                voiceInputSessionId = traceSessionId,
                timeoutSeconds = 15
            )
        )
        val semanticAssets = listOf(
            "semantic_state_v46_context_lexical_contract.txt",
            "semantic_state_v46_context_lexical_examples.txt"
        )
        // Bundled contract and examples, joined into one planner prompt.
        val semanticContract = semanticAssets.joinToString("\n\n") { name ->
            appContext.assets.open("dictation/$name")
                .bufferedReader()
                .use { it.readText().trimEnd() }
        }
        // Each evidence entry must carry string source and preferred fields; getString throws if
        // either is missing.
        val evidence = mobileVocabularyEvidence(vocabulary).let { array ->
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                entry.getString("source") to entry.getString("preferred")
            }
        }
        val plan = LongDictationPlanner(semanticContract).plan(
            source = transcript,
            vocabulary = evidence,
            style = style,
            tokens = snippetTokens,
            capacity = capacity
        )
        // The request ids passed in come from organizeLongDictation, so each operation is traced
        // and made idempotent under its own id. The model label is a fixed string, not read from
        // the response.
        val text = organizeLongDictation(plan, requestId) { requestBody, operationId ->
            ProductionVoiceTrace.record(
                appContext,
                VoiceTraceStage.DICTATION_PROCESS_START,
                sessionId = traceSessionId,
                requestId = operationId,
                endpoint = "/v1/text/process",
                model = "qwen3.8-flash"
            )
            val response = longTextRequest(
                path = "/v1/text/process",
                body = requestBody,
                idempotencyKey = operationId,
                voiceInputSessionId = traceSessionId,
                timeoutSeconds = capacity.timeoutSeconds + 10
            )
            ProductionVoiceTrace.record(
                appContext,
                VoiceTraceStage.DICTATION_PROCESS_SUCCESS,
                sessionId = traceSessionId,
                requestId = operationId,
                endpoint = "/v1/text/process",
                httpStatus = 200,
                model = "qwen3.8-flash"
            )
            response
        }
        // The path is reported as LLM, with no fallback reason.
        return DictationResult(text, transcript, "LLM", null)
    }

        /**
         * OkHttp counterpart of requestJson. It always sends the device token, and the account
         * token and session id only when present. A non-null body makes the request a JSON POST;
         * otherwise it is a GET.
         */
        private suspend fun longTextRequest(path:String,body:JSONObject?,idempotencyKey:String,voiceInputSessionId:String?,timeoutSeconds:Int): JSONObject {
            // The active check comes after both token fetches, so a caller cancelled during
            // authentication never sends the request.
            val deviceToken=ensureDeviceAccessToken(); val accountToken=accountSessions.requestAccessToken(); coroutineContext.ensureActive()
            val builder=Request.Builder().url("${baseUrl.trimEnd('/')}$path").header("Authorization","Bearer $deviceToken").header("X-VoiceInput-Request-Id",idempotencyKey).header("X-Xiangdu-Platform","android").header("X-Xiangdu-Version","1.2.10").header("X-Xiangdu-Channel","DIRECT").header("X-Xiangdu-Api",Build.VERSION.SDK_INT.toString())
            if(voiceInputSessionId!=null)builder.header("X-VoiceInput-Session-Id",voiceInputSessionId); if(accountToken!=null)builder.header("X-VoiceInput-Account-Token",accountToken)
            if(body!=null)builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            return longTextHttp.json(builder.build(),timeoutSeconds)
        }

    /**
     * Sends the command text with protocol version 1, an 8 s read timeout and an optional
     * idempotency key. A blank finalText fails with ASSISTANT_INVALID_RESPONSE.
     */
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
        val finalText = response.optString("finalText").takeIf(String::isNotBlank)
            ?: throw GatewayException("ASSISTANT_INVALID_RESPONSE")
        return AssistantResult(finalText, response.optString("model"), response.optString("policyVersion"))
    }

    // Maps device-credential failures to gateway errors unless a request failure is attached.
    private suspend fun ensureDeviceAccessToken(): String {
        // An attached request failure is rethrown as is. Otherwise AUTHENTICATION becomes
        // DEVICE_AUTH_INVALID, RATE_LIMITED becomes HTTP_429 with status 429, and UNAVAILABLE
        // becomes a socket timeout.
        try { return deviceTokens.requestToken() } catch (failure: DeviceAuthError) {
            throw failure.requestFailure ?: when(failure.kind){DeviceFailureKind.AUTHENTICATION->GatewayException("DEVICE_AUTH_INVALID"); DeviceFailureKind.RATE_LIMITED->GatewayException("HTTP_429",httpStatus=429); DeviceFailureKind.UNAVAILABLE->SocketTimeoutException("Device credential preparation timed out")}
        }
    }

    /**
     * Posts without authentication and a 12 s timeout. An existing DeviceAuthError passes through,
     * a GatewayException is mapped by its HTTP status (0 when it has none), and any other error
     * becomes UNAVAILABLE; cancellation is rethrown untouched.
     */
    private suspend fun deviceAuthentication(path:String,body:JSONObject?): DeviceTokens = try{DeviceTokens.fromJson(requestJson("POST",path,body,false,timeoutMs=12_000))}catch(error:CancellationException){throw error}catch(error:DeviceAuthError){throw error}catch(error:GatewayException){throw DeviceAuthError.fromHttp(error.httpStatus?:0,error)}catch(error:Exception){throw DeviceAuthError(DeviceFailureKind.UNAVAILABLE,error)}
        /**
         * Authenticates with the account token alone and fails with ACCOUNT_REQUIRED when there is
         * none. Only POST writes a body, with fixed-length streaming and an empty body when none
         * is given; the JSON response is read and discarded.
         */
        private suspend fun accountMutation(method:String,path:String,body:JSONObject?=null) { val token=accountSessions.requestAccessToken()?:throw GatewayException("ACCOUNT_REQUIRED"); val raw=connection(path); raw.requestMethod=method; raw.setRequestProperty("Authorization","Bearer $token"); raw.setRequestProperty("Accept","application/json"); if(method=="POST"){raw.doOutput=true;raw.setRequestProperty("Content-Type","application/json; charset=utf-8")}; raw.cancellableRequest{if(method=="POST"){val data=body?.toString()?.toByteArray(Charsets.UTF_8)?:ByteArray(0);raw.setFixedLengthStreamingMode(data.size);raw.outputStream.use{it.write(data)}}; readJson(raw)} }

    companion object {
        private const val STREAM_PATH = "/v1/asr/stream"

        /** The gateway's base URL, read in this one place; runs and tests point it at this machine. */
        internal val baseUrl: String get() = System.getProperty("xiangdu.gateway.url") ?: "https://gateway.example"
    }

    /** A segment has started once the stream's budget and the provider's language are ready; fails with the stream's error. */
    private suspend fun awaitStreamStart(stream: MobileAsrStream): AsrSegmentBudget = stream.awaitReadySegmentBudget()

    /** Waits for the stream's preparation to end and for its socket to close, at most 10 s (no socket may ever have opened). */
    private suspend fun awaitStreamClosed(stream: MobileAsrStream) {
        // Preparation is awaited first because the socket can only exist after it. Closing is then
        // bounded to 10 s, and a timeout is ignored rather than thrown.
        stream.awaitStreamPreparation()
        withTimeoutOrNull(10_000L) { stream.closeAndAwait() }
    }

    /**
     * Generic JSON request over HttpURLConnection with a 360 s default read timeout. When
     * authenticate is false, neither the device token nor the account token is fetched or sent.
     */
    private suspend fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        authenticate: Boolean = true,
        idempotencyKey: String? = null,
        timeoutMs: Int = 360_000,
        voiceInputSessionId: String? = null
    ): JSONObject {
        // Without an idempotency key, each call gets a random request id.
        val requestId = idempotencyKey ?: UUID.randomUUID().toString()
        val token = if (authenticate) ensureDeviceAccessToken() else null
        val accountToken = if (authenticate) accountSessions.requestAccessToken() else null
        val connection = connection(path, timeoutMs)
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-VoiceInput-Request-Id", requestId)
        voiceInputSessionId?.let { connection.setRequestProperty("X-VoiceInput-Session-Id", it) }
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        accountToken?.let { connection.setRequestProperty("X-VoiceInput-Account-Token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // The body is written inside cancellableRequest, together with reading the response.
        return connection.cancellableRequest {
            if (body != null) {
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            readJson(connection)
        }
    }

    /**
     * Always returns null.
     */
    fun debugBetaInstallationId(): String? = null

    /**
     * connectTimeout is capped at 10 s but never exceeds the read timeout. For example, 8000 ms
     * gives a connect timeout of 8000 ms, while the 360000 ms default gives 10000 ms.
     */
    @Throws(MalformedURLException::class)
    private fun connection(path: String, readTimeoutMs: Int = 360_000): HttpURLConnection {
        return (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = minOf(10_000, readTimeoutMs)
            readTimeout = readTimeoutMs
            useCaches = false
            setRequestProperty("X-Xiangdu-Platform", "android")
            setRequestProperty("X-Xiangdu-Version", "1.2.10")
            setRequestProperty("X-Xiangdu-Channel", "DIRECT")
            setRequestProperty("X-Xiangdu-Api", Build.VERSION.SDK_INT.toString())
        }
    }

    /**
     * Swaps the scheme for the WebSocket one, https to wss or http to ws, after trimming trailing
     * slashes, then appends the stream path.
     */
    private fun streamingUrl(): String {
        return baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + STREAM_PATH
    }

    // Non-2xx responses become gateway failures; a body that is not valid JSON yields an empty object.
    @Throws(GatewayException::class, IOException::class)
    internal fun readJson(connection: HttpURLConnection): JSONObject =
        try {
            val status = connection.responseCode
            // Error responses are read from errorStream, which may be null; a null stream yields
            // an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw GatewayFailure.fromResponse(status, responseBody)
            // An empty or non-JSON 2xx body, for example from a 204, becomes an empty object
            // rather than an error.
            runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
        } finally {
            // The connection is disconnected on every path, including failures.
            connection.disconnect()
        }

}
