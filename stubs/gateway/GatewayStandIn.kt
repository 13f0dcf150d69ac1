// Stand-in for the Xiangdu gateway server, which can't be had here: a small HTTP and WebSocket
// server on a loopback port (okhttp's MockWebServer) that serves the endpoints MobileGatewayClient
// calls, each doing its real work. Device registration and refresh issue random tokens; every other
// endpoint wants a current device access token. Speech recognition and the text models can't be
// had here either: the ASR stream and /v1/asr/transcribe "hear" the texts that a test or the start
// command gives them, /v2/dictation/process applies the request's vocabulary, /v1/text/process
// returns its raw transcript and /v2/assistant/process answers with the command. Tests and the
// start command run it; the app never does.
package stubs.gateway

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class GatewayStandIn : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Lifetime, in seconds, of the device access tokens it issues. */
    @Volatile var deviceTokenSeconds = 3_600L

    /** The bootstrap answer's body as sent; a test may make it malformed. */
    @Volatile var bootstrapBody = JSONObject()
        .put("enabled", true)
        .put("protocolVersion", 1)
        .put("features", JSONObject().put("cloudDictation", true))
        .toString()

    /** New audio bytes each ASR stream takes before the client must open the next segment. */
    @Volatile var segmentAudioBytes = 320_000L

    /** A code the ASR stream answers with once audio arrives, instead of recognising it. */
    @Volatile var asrError: String? = null

    /** A code /v2/dictation/process and /v1/text/process fail with, as an unavailable model would. */
    @Volatile var processError: String? = null

    @Volatile private var heard = listOf("")
    private val recognitions = AtomicInteger()
    private val activeStreams = AtomicInteger()

    /** What the next recognitions hear, one text each; the last one repeats. */
    fun hear(vararg texts: String) {
        heard = texts.toList()
        recognitions.set(0)
    }

    private fun nextHeard(): String = heard[minOf(recognitions.getAndIncrement(), heard.size - 1)]

    private val deviceAccess = ConcurrentHashMap.newKeySet<String>()
    private val deviceRefresh = ConcurrentHashMap<String, String>()
    private val calls = ConcurrentHashMap<String, Int>()

    /** Starts on a loopback port and returns the base URL to give the app's gateway setting. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    /** How many requests reached a path (without its query). */
    fun calls(path: String): Int = calls[path] ?: 0

    /** Forgets every device token it issued, as a gateway that lost its sessions would. */
    fun revokeDevices() {
        deviceAccess.clear()
        deviceRefresh.clear()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        calls.merge(path, 1, Int::plus)
        if (path == "/v1/asr/transcribe") return transcribe(request)
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let(::JSONObject)
        return when (path) {
            "/v1/device/register" -> issueDevice(requireNotNull(body).getString("installation_id"))
            "/v1/device/refresh" -> {
                val installation = requireNotNull(body).getString("installation_id")
                if (deviceRefresh.remove(body.getString("refresh_token")) == installation) issueDevice(installation)
                else error(401, "DEVICE_AUTH_INVALID")
            }
            else -> if (request.bearer() !in deviceAccess) error(401, "DEVICE_AUTH_INVALID") else when (path) {
                "/v1/mobile/bootstrap" -> MockResponse().setBody(bootstrapBody)
                "/v1/asr/stream" -> if (activeStreams.incrementAndGet() > 1) {
                    activeStreams.decrementAndGet()
                    json(JSONObject().put("error", "one active ASR session is allowed"), 429)
                } else {
                    MockResponse().withWebSocketUpgrade(AsrStream())
                }
                "/v2/dictation/process" -> processError?.let { error(503, it) } ?: dictation(requireNotNull(body))
                "/v1/text/capabilities" -> json(
                    JSONObject().put("long_text_version", 1).put("max_payload_bytes", 61_440)
                        .put("max_output_tokens", 8_192).put("max_timeout_seconds", 30),
                )
                "/v1/text/process" -> processError?.let { error(503, it) } ?: json(
                    JSONObject().put("long_text_version", 1).put("completion_status", "complete").put("finish_reason", "stop")
                        .put("text", requireNotNull(body).getString("text").substringAfter("<RAW_TRANSCRIPT>\n").substringBefore("\n</RAW_TRANSCRIPT>")),
                )
                "/v2/assistant/process" -> json(
                    JSONObject().put("finalText", requireNotNull(body).getString("commandTranscript")).put("model", "stand-in").put("policyVersion", "1"),
                )
                else -> error(404, "NOT_FOUND")
            }
        }
    }

    /** Applies each vocabulary entry (source → preferred) to the protected transcript; snippet tokens pass through. */
    private fun dictation(body: JSONObject): MockResponse {
        var text = body.getString("protectedTranscript")
        val vocabulary = body.optJSONArray("vocabulary")
        for (index in 0 until (vocabulary?.length() ?: 0)) {
            val entry = vocabulary!!.getJSONObject(index)
            val source = entry.getString("source")
            if (source.isNotBlank()) text = text.replace(source, entry.getString("preferred"))
        }
        return json(JSONObject().put("finalProtectedText", text).put("processingPath", "LLM").put("model", "stand-in"))
    }

    /** A multipart upload whose file part is a WAV recording; what it hears is the next text. */
    private fun transcribe(request: RecordedRequest): MockResponse {
        if (request.bearer() !in deviceAccess) return error(401, "DEVICE_AUTH_INVALID")
        val body = request.body.readByteArray()
        val wav = String(body, Charsets.ISO_8859_1).indexOf("RIFF")
        if (wav < 0 || String(body, wav + 8, 4, Charsets.ISO_8859_1) != "WAVE") return error(400, "ASR_AUDIO_INVALID")
        return json(JSONObject().put("text", nextHeard()))
    }

    /** One recognition over the stream protocol: started, language status, rising partials, a final after finish. */
    private inner class AsrStream : WebSocketListener() {
        private val released = java.util.concurrent.atomic.AtomicBoolean()
        private var text = ""
        private var segmented = false
        private var frames = 0L
        private var bytes = 0L
        private var revision = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.getString("type")) {
                "start" -> {
                    this.text = nextHeard()
                    segmented = message.optString("session_purpose") == "long_live_segment"
                    webSocket.send(
                        JSONObject().put("type", "started").put("resolved_model", "fun-asr-realtime")
                            .put("max_pcm_bytes", segmentAudioBytes + 160_000).put("long_live_segment_supported", true).toString(),
                    )
                    webSocket.send(JSONObject().put("type", "languageStatus").put("language_status", JSONObject().put("provider_accepted", true)).toString())
                }
                "finish" -> when {
                    bytes == 0L -> fail(webSocket, "ASR_EMPTY")
                    message.optLong("last_sequence", -1) != frames -> fail(webSocket, "ASR_SEQUENCE_MISMATCH")
                    else -> {
                        webSocket.send(JSONObject().put("type", "final").put("text", this.text).put("settlement_confirmed", true).toString())
                        if (!segmented) webSocket.close(1000, "final")
                    }
                }
                "cancel" -> webSocket.close(1000, "cancelled")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames++
            this.bytes += bytes.size
            asrError?.let { return fail(webSocket, it) }
            // A partial for every 0.2 s of audio, each revealing one more character.
            if (this.bytes / 6_400 > revision && revision < text.length) {
                revision++
                webSocket.send(JSONObject().put("type", "partial").put("revision", revision).put("text", text.take(revision.toInt())).toString())
            }
        }

        private fun fail(webSocket: WebSocket, code: String) {
            webSocket.send(JSONObject().put("type", "error").put("error", JSONObject().put("code", code)).toString())
            webSocket.close(1000, code)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            release()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = release()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = release()

        private fun release() {
            if (released.compareAndSet(false, true)) activeStreams.decrementAndGet()
        }
    }

    private fun issueDevice(installation: String): MockResponse {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        deviceAccess += access
        deviceRefresh[refresh] = installation
        return json(JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", deviceTokenSeconds))
    }

    private fun RecordedRequest.bearer(): String? = getHeader("Authorization")?.removePrefix("Bearer ")

    private fun json(body: JSONObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String) = json(JSONObject().put("error", JSONObject().put("code", code)), status)
}
