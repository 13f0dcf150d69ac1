// Stand-in for the Xiangdu gateway server, which can't be had here: a small HTTP server on a
// loopback port (okhttp's MockWebServer) that serves the endpoints MobileGatewayClient calls, each
// doing its real work. Device registration and refresh issue random tokens; every other endpoint
// wants a current device access token. Tests and the start command run it; the app never does.
package stubs.gateway

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
                else -> error(404, "NOT_FOUND")
            }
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
