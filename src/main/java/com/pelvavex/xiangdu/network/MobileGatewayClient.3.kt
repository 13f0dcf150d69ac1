package com.pelvavex.xiangdu.network

import android.content.Context
import android.os.SystemClock
import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import com.pelvavex.xiangdu.diagnostics.AsrFailureClassifier
import com.pelvavex.xiangdu.diagnostics.AsrFailureStage
import com.pelvavex.xiangdu.diagnostics.AsrLogicalRoute
import com.pelvavex.xiangdu.session.SegmentAsrStream
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request

data class VocabularyView(val entries: List<VocabularyEntryView>, val size: Int, val used: Int, val subscriptionActive: Boolean)

data class VocabularyEntryView(val id: Long, val canonical: String, val aliases: List<String>)

data class VocabularyMutationView(val changed: Boolean, val size: Int, val used: Int)

class MobileGatewayClient(private val appContext: Context) {
    private val streamingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val streamingHttp = OkHttpClient()
    /**
     * The callback reads properties declared below, so it must not be invoked before construction
     * finishes.
     */
    internal val accountSessions = AccountSessionCoordinator(
        appContext,
        loggedOut = { email, _ ->
            qwenPrewarm.invalidate()
            streamingSession.close()
        },
    )
    internal val sessionLifecycle = GatewaySessionLifecycle(appContext)
    private val qwenPrewarm = SharedAsrQwenPrefillController(
        generationProvider = {
            sessionLifecycle.lifecycleGeneration(appContext)
        },
    )
    private val streamingSession = SharedAsrStreamingSession(::executeHttpRequest)
    suspend fun fetchVersion(): VersionResponse {
        val response = getJson("/api/v1/app/version")
        return VersionResponse(
            version = response.getString("version"),
            versionCode = response.int("versionCode"),
            downloadUrl = response.getString("downloadUrl"),
            notes = response.getString("notes"),
        )
    }
    fun beginStreaming(
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String? = null,
        editorGeneration: Long? = null,
        sessionPurpose: String,
        asrTaskId: String? = null,
        requireSegmentBudget: Boolean,
        onAdmissionFailure: (Throwable) -> Unit = { },
        onPartial: (String) -> Unit,
    ): MobileAsrStream {
        // A fresh random id is used when no trace id is given, so every request carries a session
        // id header.
        val requestSessionId = traceSessionId ?: java.util.UUID.randomUUID().toString()
        val stream = MobileAsrStream(
            onPartial = onPartial,
            traceSessionId = requestSessionId,
            deviceAppContext = appContext,
            editorGeneration = editorGeneration,
            sessionPurpose = sessionPurpose,
            asrTaskId = asrTaskId,
            requireSegmentBudget = requireSegmentBudget,
            onAdmissionFailure = onAdmissionFailure,
        )
        // Preparation runs in the client's supervisor scope, not the caller's. A failure here does
        // not cancel sibling streams and is reported only through stream.fail.
        val preparation = streamingScope.launch {
            var platformFailureStage = AsrFailureStage.WS_DEVICE_AUTH
            try {
                val accessToken = deviceAccessForSession(
                    sessionId = stream.sessionId,
                    requestId = stream.requestId,
                    editorGeneration = editorGeneration,
                )
                val accountToken = accountSessions.requestAccessToken()
                // Failures up to here are classified as device auth. From here on they count as
                // handshake failures, which lets fail() report where preparation broke.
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
                // Without an account token the stream is flagged as free audio, and the account
                // header is left out.
                stream.setFreeAudio(accountToken == null)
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
        val deadline = SystemClock.elapsedRealtime() + 5_000L
        while (true) {
            // Checked before each attempt so a cancelled caller stops the retry loop without
            // opening another stream.
            coroutineContext.ensureActive()
            val stream = beginStreaming(
                vocabulary = vocabulary,
                traceSessionId = traceSessionId,
                editorGeneration = editorGeneration,
                sessionPurpose = "long_live_segment",
                asrTaskId = java.util.UUID.randomUUID().toString(),
                requireSegmentBudget = true,
                onPartial = onPartial,
            )
            val error: Exception
            try {
                onRequestStarted(stream.requestId)
                // Each attempt gets up to 20 s to start. The 5 s deadline is only checked after a
                // failure, so one call can run longer than 5 s in total. A timeout is not a busy
                // error, so it is thrown rather than retried.
                withTimeout(20_000L) { awaitStreamStart(stream) }
                return MobileSegmentStream(stream)
            } catch (caught: Exception) {
                error = caught
            }
            // Cancellation exceptions from the caller are also caught above. The stream is
            // cancelled, and its close is awaited under NonCancellable, so no attempt outlives
            // this call before the retry or rethrow.
            stream.cancel()
            withContext(NonCancellable) { awaitStreamClosed(stream) }
            // Retry while the gateway is busy before the upgrade, until the deadline passes.
            if (error is GatewayException &&
                error.code == "ASR_BUSY_BEFORE_UPGRADE" &&
                SystemClock.elapsedRealtime() < deadline
            ) {
                // A 100 ms pause between busy retries allows roughly 50 attempts within the
                // deadline when each fails at once.
                delay(100)
                continue
            }
            throw error
        }
    }
}
