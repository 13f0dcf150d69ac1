/*
 * Streams 16 kHz mono PCM to a speech-recognition server over an OkHttp WebSocket and exposes the
 * recognized text as a deferred result. connect opens the socket and sends a JSON start message
 * once it is open. Audio that arrives before then is buffered in pending and flushed afterwards,
 * and finishAndAwait flushes and sends a finish message carrying the number of frames sent, then
 * waits for the server's final message. One lock guards the mutable state shared by caller threads
 * and listener callbacks. Failure and cancellation complete every pending deferred exceptionally,
 * so waiters never hang on them.
 */
package com.pelvavex.xiangdu.network

import android.content.Context
import android.os.SystemClock

import com.pelvavex.xiangdu.diagnostics.AsrFailureClassifier
import com.pelvavex.xiangdu.diagnostics.AsrFailureDetails
import com.pelvavex.xiangdu.diagnostics.AsrFailureStage
import com.pelvavex.xiangdu.diagnostics.AsrLogicalRoute
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONArray
import org.json.JSONObject

/**
 * asrTaskId, when given, replaces sessionId in the start message. requireSegmentBudget makes a
 * started message parse a segment budget and makes a final that arrives before finish is requested
 * an error.
 */
internal class MobileAsrStream(
    private val onPartial: (String) -> Unit,
    internal val sessionId: String,
    private val traceContext: Context,
    private val editorGeneration: Long?,
    private val sessionPurpose: String = "dictation",
    private val asrTaskId: String? = null,
    private val requireSegmentBudget: Boolean = false,
    private val onAdmissionFailure: (Throwable) -> Unit = {},
) {
    // A random id per stream, recorded with sessionId in every trace this class writes.
    internal val requestId = UUID.randomUUID().toString()
    // A monotonic baseline for the latencyMs of connect and failure traces, unaffected by
    // wall-clock changes.
    private val createdAtElapsedRealtimeMs = SystemClock.elapsedRealtime()
    private val lock = Any()
    // Holds copies of chunks sent before the socket opened, up to MAX_PENDING_CHUNKS.
    private val pending = ArrayDeque<ByteArray>()
    // Completes once, with text from a valid final or exceptionally on failure or cancel; most
    // guards check isCompleted so later events become no-ops.
    private val finalText = CompletableDeferred<String>()
    // Awaited together with providerReady by readySegmentBudget; both fail on failLocked or
    // cancel.
    private val segmentBudget = CompletableDeferred<AsrSegmentBudget>()
    private val providerReady = CompletableDeferred<Unit>()
    // Completed by onClosed or onFailure; closeAndAwait waits on it.
    private val closed = CompletableDeferred<Unit>()

    private var canceled = false
    private var finishRequested = false
    // Only a partial whose revision is strictly greater than this reaches onPartial.
    private var lastPartialRevision = 0L
    private var opened = false
    private var preparation: Job? = null
    // Counts binary frames the socket accepted and is sent as last_sequence; 3 buffered plus 2
    // direct chunks give last_sequence 5.
    private var sentChunks = 0L
    private var socket: WebSocket? = null

    // Read from listener threads when mapping server and transport errors.
    @Volatile
    internal var freeAudio = false

    internal val terminal: Deferred<String>
        get() = finalText

    // Written under the lock just before finalText completes, so a caller that has awaited
    // terminal sees the final value.
    @Volatile
    internal var settlementConfirmed = false
        private set

    // If the stream is already cancelled or finished, the job is cancelled at once; cancel later
    // cancels it too.
    internal fun attachPreparation(job: Job) {
        synchronized(lock) {
            preparation = job
            if (canceled || finalText.isCompleted) job.cancel()
        }
    }

    // Returns at once when no job was attached.
    internal suspend fun awaitPreparation() {
        preparation?.join()
    }

    // The start payload is built outside the lock. The assignment to socket lets cancel or
    // failLocked reach a connection still in its handshake.
    internal fun connect(client: OkHttpClient, request: Request, canonicalTerms: List<String>) {
        val start = JSONObject()
            .put("type", "start")
            .put("protocol_version", 2)
            .put("result_mode", "raw")
            .put("session_id", asrTaskId ?: sessionId)
            .put("model", "managed-default")
            .put("sample_rate", 16_000)
            .put("channels", 1)
            .put("language", "zh")
            .put("canonical_terms", JSONArray(canonicalTerms))
            .put("session_purpose", sessionPurpose)
            .toString()
        synchronized(lock) {
            if (canceled || finalText.isCompleted) return
            socket = client.newWebSocket(request, object : WebSocketListener() {
                // Rechecked here because cancel or a failure may have happened during the
                // handshake.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(lock) {
                        if (canceled || finalText.isCompleted) {
                            webSocket.cancel()
                            return
                        }
                        socket = webSocket
                        // send returns false when the socket is closing or its queue is full.
                        if (!webSocket.send(start)) {
                            val error = GatewayException("ASR_STREAM_START_FAILED")
                            failLocked(error, AsrFailureClassifier.fromThrowable(
                                AsrLogicalRoute.ASR_STREAM,
                                AsrFailureStage.WS_START,
                                error,
                            ))
                            return
                        }
                        // Set only after start is accepted, so audio frames never go out ahead of
                        // the start message.
                        opened = true
                        DebugVoiceTrace.record(
                            context = traceContext,
                            stage = VoiceTraceStage.ASR_STREAM_CONNECT,
                            sessionId = sessionId,
                            requestId = requestId,
                            editorGeneration = editorGeneration,
                            latencyMs = SystemClock.elapsedRealtime() - createdAtElapsedRealtimeMs,
                        )
                        // Send audio buffered before the socket opened.
                        flushLocked()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that is not JSON is dropped, as are unknown types.
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                    when (message.optString("type")) {
                        "started" -> {
                            // A budget that fromStarted cannot parse fails the whole stream.
                            if (requireSegmentBudget) {
                                try {
                                    segmentBudget.complete(AsrSegmentBudget.fromStarted(message))
                                } catch (error: Exception) {
                                    fail(error)
                                }
                            }
                        }
                        "languageStatus" -> {
                            // Comparing with true leaves providerReady pending when the flag is
                            // missing or not a boolean.
                            if (message.optJSONObject("language_status")?.opt("provider_accepted") == true) {
                                providerReady.complete(Unit)
                            }
                        }
                        "partial" -> {
                            // A missing revision reads as 0, which never passes the
                            // strictly-greater check. Revisions 1, 3, 2 deliver 1 and 3 and drop
                            // 2.
                            val revision = message.optLong("revision", 0L)
                            val partial = message.optString("text").trim()
                            // Drop blank and stale revisions; the callback runs outside the lock.
                            synchronized(lock) {
                                if (revision <= lastPartialRevision || partial.isBlank() || finalText.isCompleted) {
                                    return
                                }
                                lastPartialRevision = revision
                            }
                            onPartial(partial)
                        }
                        "final" -> {
                            val finalValue = message.optString("text").trim()
                            // In budget mode, a final that arrives before finishAndAwait fails as
                            // ASR_EARLY_TERMINAL. Otherwise a blank final fails as ASR_EMPTY.
                            if (!requireSegmentBudget || synchronized(lock) { finishRequested }) {
                                if (finalValue.isBlank()) {
                                    val error = GatewayException("ASR_EMPTY")
                                    fail(error, AsrFailureClassifier.fromThrowable(
                                        AsrLogicalRoute.ASR_STREAM,
                                        AsrFailureStage.WS_SERVER_ERROR,
                                        error,
                                    ))
                                    return
                                }
                            } else {
                                fail(GatewayException("ASR_EARLY_TERMINAL"))
                                return
                            }
                            // Rechecked under the lock because cancel or fail may have raced this
                            // message.
                            synchronized(lock) {
                                if (!canceled && !finalText.isCompleted) {
                                    settlementConfirmed = message.opt("settlement_confirmed") == true
                                    finalText.complete(finalValue)
                                }
                            }
                        }
                        "error" -> {
                            // Prefers the code inside a nested error object and falls back to a
                            // top-level code.
                            val wireCode = message.optJSONObject("error")?.optString("code")
                                ?: message.optString("code")
                            // UPSTREAM_FAILED is used when safeCode yields null.
                            val error = GatewayFailure.withAudioContext(
                                GatewayException(GatewayFailure.safeCode(wireCode) ?: "UPSTREAM_FAILED"),
                                freeAudio,
                            )
                            fail(error, AsrFailureClassifier.fromServerError(error.code))
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close handshake. A close before any final and without
                    // cancel counts as failure, classified by close code.
                    webSocket.close(code, reason)
                    if (!finalText.isCompleted && !canceled) {
                        fail(GatewayException("ASR_STREAM_CLOSED"), AsrFailureClassifier.fromWebSocketClose(code))
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    closed.complete(Unit)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // The stage depends on whether the start message was accepted.
                    val stage = synchronized(lock) { if (opened) AsrFailureStage.WS_TRANSPORT else AsrFailureStage.WS_HANDSHAKE }
                    // A 429 before the upgrade means another ASR session is still active.
                    val admissionRejected = !opened &&
                        response != null &&
                        response.code == 429 &&
                        runCatching {
                            // peekBody reads up to 4096 bytes without consuming the body. Any
                            // parse failure counts as not an admission rejection.
                            JSONObject(response.peekBody(4096L).string()).optString("error") ==
                                "one active ASR session is allowed"
                        }.getOrDefault(false)
                    // Completed here as well so that closeAndAwait returns after a transport
                    // failure, since OkHttp does not follow onFailure with onClosed.
                    closed.complete(Unit)
                    val error = if (admissionRejected) {
                        GatewayException("ASR_BUSY_BEFORE_UPGRADE", httpStatus = 429, cause = t)
                    } else {
                        GatewayFailure.fromWebSocketFailure(t, response, freeAudio)
                    }
                    fail(
                        error = error,
                        details = AsrFailureClassifier.fromThrowable(
                            AsrLogicalRoute.ASR_STREAM,
                            stage,
                            if (response != null) error else t,
                            response?.takeIf { stage == AsrFailureStage.WS_HANDSHAKE }?.code,
                        ),
                    )
                }
            })
        }
    }

    fun sendPcm(bytes: ByteArray) {
        // Empty chunks are ignored, and chunks after finish is requested are dropped without
        // error.
        if (bytes.isEmpty()) return
        synchronized(lock) {
            if (canceled || finalText.isCompleted || finishRequested) return
            if (opened) {
                if (socket?.send(bytes.toByteString()) == true) {
                    sentChunks++
                } else {
                    failLocked(GatewayException("ASR_STREAM_SEND_FAILED"))
                }
            } else if (pending.size < MAX_PENDING_CHUNKS) {
                // The chunk is copied so the caller can reuse its buffer. Once 100 are queued, the
                // next one fails the stream with backpressure.
                pending.addLast(bytes.copyOf())
            } else {
                failLocked(GatewayException("ASR_STREAM_BACKPRESSURE"))
            }
        }
    }

    // Throws the failure or CancellationException if either deferred completed exceptionally.
    internal suspend fun readySegmentBudget(): AsrSegmentBudget {
        val budget = segmentBudget.await()
        providerReady.await()
        return budget
    }

    // Unlike sendPcm this never buffers. It returns false before open and fails the stream once
    // OkHttp's outgoing queue exceeds 320,000 bytes.
    internal fun sendPcmChecked(bytes: ByteArray): Boolean {
        synchronized(lock) {
            if (canceled || finalText.isCompleted || finishRequested || !opened) return false
            if ((socket?.queueSize() ?: Long.MAX_VALUE) > 320_000L) {
                failLocked(GatewayException("ASR_STREAM_BACKPRESSURE"))
                return false
            }
            if (socket?.send(bytes.toByteString()) == true) {
                sentChunks++
                return true
            }
            failLocked(GatewayException("ASR_STREAM_SEND_FAILED"))
            return false
        }
    }

    // Reports 0 before any socket exists.
    internal fun queuedBytes(): Long = synchronized(lock) { socket?.queueSize() ?: 0L }

    internal suspend fun closeAndAwait() {
        // Requests a normal close with code 1000. The wait ends when onClosed or onFailure
        // completes closed.
        synchronized(lock) { socket?.close(1000, "segment complete") }
        closed.await()
    }

    // When the socket is not yet open, finishRequested makes onOpen's flush send finish after the
    // buffered audio. The call returns the final text or throws the stored failure.
    internal suspend fun finishAndAwait(): String {
        synchronized(lock) {
            if (!canceled && !finalText.isCompleted) {
                finishRequested = true
                if (opened) flushLocked()
            }
        }
        return finalText.await()
    }

    // Runs only once. It sends a cancel message before closing, completes the waiters with
    // CancellationException and cancels the preparation job.
    fun cancel() {
        synchronized(lock) {
            if (canceled) return
            canceled = true
            pending.clear()
            socket?.send(JSONObject().put("type", "cancel").toString())
            socket?.close(1000, "cancelled")
            val cancellation = CancellationException("cancelled")
            if (!finalText.isCompleted) finalText.completeExceptionally(cancellation)
            segmentBudget.completeExceptionally(cancellation)
            providerReady.completeExceptionally(cancellation)
            preparation?.cancel()
        }
    }

    // Public entry point that takes the lock.
    internal fun fail(error: Throwable, details: AsrFailureDetails? = null) {
        synchronized(lock) {
            failLocked(error, details)
        }
    }

    // Must be called while holding `lock`.
    private fun flushLocked() {
        // Sends buffered chunks in order and stops at the first rejected send.
        val activeSocket = socket ?: return
        while (pending.isNotEmpty()) {
            if (!activeSocket.send(pending.removeFirst().toByteString())) {
                failLocked(GatewayException("ASR_STREAM_SEND_FAILED"))
                return
            }
            sentChunks++
        }
        // Finish goes out only after every buffered chunk has been accepted, so last_sequence
        // covers them all.
        if (finishRequested && !finalText.isCompleted) {
            val finish = JSONObject().put("type", "finish").put("last_sequence", sentChunks).toString()
            if (!activeSocket.send(finish)) {
                failLocked(GatewayException("ASR_STREAM_FINISH_FAILED"))
            }
        }
    }

    // Must be called while holding `lock`.
    private fun failLocked(error: Throwable, details: AsrFailureDetails? = null) {
        pending.clear()
        // cancel drops the connection at once instead of doing a close handshake.
        socket?.cancel()
        segmentBudget.completeExceptionally(error)
        providerReady.completeExceptionally(error)
        // Once finalText is complete, no trace is written and no admission callback runs, so a
        // late error after success leaves no record.
        if (finalText.isCompleted) return
        // Without explicit details, the stage comes from whether the socket had opened.
        val traceDetails = details ?: AsrFailureClassifier.fromThrowable(
            route = AsrLogicalRoute.ASR_STREAM,
            stage = if (opened) AsrFailureStage.WS_TRANSPORT else AsrFailureStage.WS_HANDSHAKE,
            error = error,
        )
        DebugVoiceTrace.record(
            context = traceContext,
            stage = VoiceTraceStage.ASR_STREAM_FAIL,
            status = DebugVoiceTrace.statusFor(error),
            sessionId = sessionId,
            requestId = requestId,
            editorGeneration = editorGeneration,
            latencyMs = SystemClock.elapsedRealtime() - createdAtElapsedRealtimeMs,
            errorCode = GatewayFailure.codeFor(error),
            asrFailure = traceDetails,
        )
        finalText.completeExceptionally(error)
        if (GatewayFailure.isAdmissionFailure(error)) {
            // Invoked while still holding the lock.
            onAdmissionFailure(error)
        }
    }

    private companion object {
        /**
         * Caps audio buffered before the socket opens.
         */
        const val MAX_PENDING_CHUNKS = 100
    }
}
