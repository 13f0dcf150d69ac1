// Stand-in for the Xiangdu gateway server, which can't be had here: a small HTTP and WebSocket
// server on a loopback port (okhttp's MockWebServer) that serves the endpoints MobileGatewayClient
// calls, each doing its real work. Device registration and refresh issue random tokens; every other
// endpoint wants a current device access token. Speech recognition and the text models can't be
// had here either: the ASR stream and /v1/asr/transcribe "hear" the texts that a test or the start
// command gives them, /v2/dictation/process applies the request's vocabulary, /v1/text/process
// returns its raw transcript and /v2/assistant/process answers with the command. WeChat sign-in
// and billing are not rebuilt either: a WeChat code that the stand-in issued signs in its one
// account, and billing answers unpaid — an order stays PENDING_PAYMENT until it is cancelled.
// It also serves the direct update channel: its release manifest and APK file.
// Tests and the start command run it; the app never does.
package stubs.gateway

import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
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

    /** While set, every endpoint answers 503, as a gateway that can't be reached would. */
    @Volatile var unavailable = false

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

    /** The one account that WeChat sign-in reaches. */
    class Account(val id: String, var displayName: String, var plan: String = "BASIC", var active: Boolean = true)

    /** An order as the gateway keeps it. */
    class Order(
        val id: String,
        val accountId: String,
        val plan: String,
        val billingCycle: String,
        val amountFen: Long,
        val kind: String,
        var expiresAt: Instant,
        var status: String = "PENDING_PAYMENT",
        var membershipApplied: Boolean = false,
        var codeUrl: String? = null,
    )

    val account = Account("acct-" + UUID.randomUUID(), "响牍用户")
    val orders = ConcurrentHashMap<String, Order>()

    /** Lifetime, in seconds, of the account access tokens it issues. */
    @Volatile var accountTokenSeconds = 3_600L

    private val wechatCodes = ConcurrentHashMap.newKeySet<String>()
    private val accountAccess = ConcurrentHashMap<String, String>()
    private val accountRefresh = ConcurrentHashMap<String, String>()
    private val orderKeys = ConcurrentHashMap<String, String>()
    private val quotes = ConcurrentHashMap<String, String>()
    private val prices = listOf(
        Triple("PRO_MONTHLY", "PRO", "MONTHLY") to 1_800L,
        Triple("PRO_YEARLY", "PRO", "YEARLY") to 18_000L,
        Triple("MAX_MONTHLY", "MAX", "MONTHLY") to 3_800L,
        Triple("MAX_YEARLY", "MAX", "YEARLY") to 38_000L,
    )

    /** A code as WeChat hands it to the app after the user agreed; it signs in once. */
    fun issueWechatCode(): String = ("wx-" + UUID.randomUUID()).also { wechatCodes += it }

    /** The refresh token of a session signed in earlier, as a device that already logged in keeps it. */
    fun earlierSession(): String = JSONObject(issueAccount().getBody()!!.readUtf8()).getString("refreshToken")

    /** How many account sessions are signed in. */
    fun accountSessions(): Int = accountRefresh.size

    @Volatile private var updateManifest = ""
    @Volatile private var updateApk = ByteArray(0)

    /** Offers a release on the update channel: its manifest names this APK, with the size and SHA-256 given. */
    fun publishUpdate(
        versionCode: Long,
        apk: ByteArray,
        apkSize: Long = apk.size.toLong(),
        sha256: String = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
    ) {
        updateApk = apk
        updateManifest = JSONObject().put("schemaVersion", 1).put("channel", "direct").put("versionCode", versionCode)
            .put("versionName", "1.2.${versionCode % 100}").put("apkSize", apkSize).put("sha256", sha256)
            .put("sourceCommit", "0".repeat(40)).put("apkUrl", server.url("/voiceinput/xiangdu-$versionCode.apk").toString())
            .put("mandatory", false).put("releaseNotes", "修复问题").put("publishedAt", "2026-12-01T00:00:00Z").toString()
    }

    /** Serves this text as the update manifest, as it stands. */
    fun publishManifest(text: String) {
        updateManifest = text
    }

    private val deviceAccess = ConcurrentHashMap.newKeySet<String>()
    private val deviceRefresh = ConcurrentHashMap<String, String>()
    private val calls = ConcurrentHashMap<String, Int>()

    /** Starts on a loopback port and returns the base URL to give the app's gateway setting. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        // The installed version, so a run is offered nothing.
        publishUpdate(10210, "xiangdu-10210".toByteArray())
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
        if (unavailable) return error(503, "UPSTREAM_UNAVAILABLE")
        if (path == "/v1/asr/transcribe") return transcribe(request)
        if (path == "/voiceinput/android-direct-stable.json") return MockResponse().setBody(updateManifest)
        if (path.startsWith("/voiceinput/") && path.endsWith(".apk")) return MockResponse().setBody(okio.Buffer().write(updateApk))
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let(::JSONObject)
        return when (path) {
            "/v1/device/register" -> issueDevice(requireNotNull(body).getString("installation_id"))
            "/v1/device/refresh" -> {
                val installation = requireNotNull(body).getString("installation_id")
                if (deviceRefresh.remove(body.getString("refresh_token")) == installation) issueDevice(installation)
                else error(401, "DEVICE_AUTH_INVALID")
            }
            "/v1/plans" -> json(JSONObject().put("plans", org.json.JSONArray(listOf("BASIC", "PRO", "MAX").map { plan(it) })))
            "/v1/membership/prices" -> json(
                JSONObject().put("paidUpgradeEnabled", true).put("prices", org.json.JSONArray(prices.map { (price, fen) ->
                    JSONObject().put("code", price.first).put("plan", price.second).put("billingCycle", price.third)
                        .put("amountFen", fen).put("currency", "CNY").put("available", true)
                })),
            )
            "/v1/auth/logout", "/v1/auth/logout-all", "/v1/me", "/v1/me/membership", "/v1/me/usage", "/v1/me/pending-order",
            "/v1/membership/upgrade-quotes", "/v1/orders", "/v1/orders/upgrades" -> signedIn(request, path, body)
            else -> if (path.startsWith("/v1/orders/")) signedIn(request, path, body)
            else if (request.bearer() !in deviceAccess) error(401, "DEVICE_AUTH_INVALID") else when (path) {
                "/v1/auth/wechat/native" -> if (wechatCodes.remove(requireNotNull(body).getString("code")) && account.active) issueAccount()
                    else error(400, "WECHAT_CODE_INVALID")
                "/v1/auth/refresh" -> accountRefresh.remove(requireNotNull(body).getString("refreshToken"))?.let { accountAccess.remove(it) }
                    ?.takeIf { account.active }?.let { issueAccount() } ?: error(401, "ACCOUNT_REFRESH_INVALID")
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

    private fun issueAccount(): MockResponse {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accountAccess[access] = refresh
        accountRefresh[refresh] = access
        return json(
            JSONObject().put("accessToken", access).put("refreshToken", refresh)
                .put("accessExpiresAt", Instant.now().plusSeconds(accountTokenSeconds).toString())
                .put("user", JSONObject().put("displayName", account.displayName).put("avatarUrl", JSONObject.NULL)),
        )
    }

    /** The endpoints that want the account's access token. */
    private fun signedIn(request: RecordedRequest, path: String, body: JSONObject?): MockResponse {
        val token = request.bearer()
        val refresh = token?.let { accountAccess[it] } ?: return error(401, "ACCOUNT_UNAUTHORIZED")
        val method = request.method
        return when {
            path == "/v1/auth/logout" -> {
                accountAccess.remove(token)
                accountRefresh.remove(refresh)
                MockResponse().setResponseCode(204)
            }
            path == "/v1/auth/logout-all" -> {
                accountAccess.clear()
                accountRefresh.clear()
                MockResponse().setResponseCode(204)
            }
            path == "/v1/me" && method == "DELETE" -> {
                account.active = false
                accountAccess.clear()
                accountRefresh.clear()
                MockResponse().setResponseCode(204)
            }
            path == "/v1/me" -> json(
                JSONObject().put("id", account.id).put("status", if (account.active) "ACTIVE" else "DISABLED")
                    .put("displayName", account.displayName).put("avatarUrl", JSONObject.NULL),
            )
            path == "/v1/me/membership" -> json(
                plan(account.plan).put("plan", account.plan).put("status", "ACTIVE")
                    .put("periodStart", periodStart().toString()).put("periodEnd", periodStart().plus(30, ChronoUnit.DAYS).toString())
                    .put("paidThrough", JSONObject.NULL),
            )
            path == "/v1/me/usage" -> {
                val limit = monthlyAudio(account.plan)
                fun quantity(limit: Long?) = JSONObject().put("used", 0).put("limit", limit ?: JSONObject.NULL).put("remaining", limit ?: JSONObject.NULL)
                json(
                    JSONObject().put("periodStart", periodStart().toString()).put("periodEnd", periodStart().plus(30, ChronoUnit.DAYS).toString())
                        .put("usage", JSONObject().put("managedAudioMs", quantity(limit)).put("managedTextRequests", quantity(if (account.plan == "BASIC") 0 else null))),
                )
            }
            path == "/v1/me/pending-order" -> json(JSONObject().put("order", openOrder()?.let(::order) ?: JSONObject.NULL))
            path == "/v1/membership/upgrade-quotes" -> if (account.plan != "PRO") error(409, "UPGRADE_NOT_AVAILABLE") else {
                val id = UUID.randomUUID().toString()
                quotes[id] = account.id
                val full = prices.first { it.first.first == "MAX_MONTHLY" }.second
                val credit = prices.first { it.first.first == "PRO_MONTHLY" }.second / 2
                json(
                    JSONObject().put("quoteId", id).put("fromPlan", "PRO").put("toPlan", requireNotNull(body).getString("targetPlan"))
                        .put("billingCycle", "MONTHLY").put("targetFullPriceFen", full).put("unusedSourceCreditFen", credit)
                        .put("amountFen", full - credit).put("currency", "CNY").put("effectiveImmediately", true).put("newCycle", false)
                        .put("quoteExpiresAt", Instant.now().plusSeconds(600).toString()),
                )
            }
            path == "/v1/orders" || path == "/v1/orders/upgrades" -> {
                val key = request.getHeader("X-VoiceInput-Idempotency-Key") ?: return error(400, "IDEMPOTENCY_KEY_REQUIRED")
                orderKeys[key]?.let { return json(order(orders.getValue(it))) }
                if (openOrder() != null) return error(409, "PENDING_ORDER_EXISTS")
                val created = if (path == "/v1/orders") {
                    val (price, fen) = prices.firstOrNull { it.first.first == requireNotNull(body).getString("priceCode") }
                        ?: return error(404, "PRICE_NOT_FOUND")
                    Order(UUID.randomUUID().toString(), account.id, price.second, price.third, fen, "STANDARD", Instant.now().plusSeconds(900))
                } else {
                    if (quotes.remove(requireNotNull(body).getString("quoteId")) == null) return error(404, "UPGRADE_QUOTE_NOT_FOUND")
                    val fen = prices.first { it.first.first == "MAX_MONTHLY" }.second - prices.first { it.first.first == "PRO_MONTHLY" }.second / 2
                    Order(UUID.randomUUID().toString(), account.id, "MAX", "MONTHLY", fen, "UPGRADE", Instant.now().plusSeconds(900))
                }
                orders[created.id] = created
                orderKeys[key] = created.id
                json(order(created))
            }
            else -> {
                val parts = path.removePrefix("/v1/orders/").split("/")
                val found = orders[parts[0]]?.takeIf { it.accountId == account.id } ?: return error(404, "ORDER_NOT_FOUND")
                if (found.status == "PENDING_PAYMENT" && !found.expiresAt.isAfter(Instant.now())) found.status = "CLOSED"
                when (parts.getOrNull(1)) {
                    null, "refresh" -> json(order(found))
                    "wechat-native" -> if (found.status != "PENDING_PAYMENT") error(409, "ORDER_CLOSED") else {
                        found.codeUrl = "weixin://wxpay/bizpayurl?pr=" + UUID.randomUUID().toString().take(8)
                        json(order(found).put("codeUrl", found.codeUrl))
                    }
                    "cancel" -> when (found.status) {
                        "PAID" -> error(409, "ORDER_ALREADY_PAID")
                        else -> json(order(found.apply { status = "CLOSED" }))
                    }
                    else -> error(404, "NOT_FOUND")
                }
            }
        }
    }

    private fun openOrder() = orders.values.firstOrNull {
        it.accountId == account.id && it.status == "PENDING_PAYMENT" && it.expiresAt.isAfter(Instant.now())
    }

    private fun order(order: Order) = JSONObject().put("orderId", order.id).put("plan", order.plan).put("billingCycle", order.billingCycle)
        .put("amountFen", order.amountFen).put("currency", "CNY").put("status", order.status).put("expiresAt", order.expiresAt.toString())
        .put("membershipApplied", order.membershipApplied).put("purchaseKind", order.kind)

    private fun monthlyAudio(plan: String): Long? = when (plan) {
        "BASIC" -> 30L * 60_000
        "PRO" -> 600L * 60_000
        else -> null
    }

    private fun plan(code: String) = JSONObject().put("code", code).put("name", code.lowercase().replaceFirstChar { it.uppercase() }).put("version", 1)
        .put("entitlements", JSONObject().put("managedAudioMsMonthly", monthlyAudio(code) ?: JSONObject.NULL).put("managedTextAccess", code != "BASIC"))

    private fun periodStart(): Instant = Instant.now().truncatedTo(ChronoUnit.DAYS)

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
