/*
 * Checks MobileGatewayClient's device auth and bootstrap against GatewayStandIn. A device
 * registers once, and later client instances refresh with the stored token, which is kept
 * encrypted in shared preferences. After the gateway forgets its device tokens, a new client
 * refreshes, is refused and registers again. Bootstrap is parsed from full, partial and malformed
 * bodies, fails with a GatewayException on an auth refusal, and records each outcome in a
 * diagnostic trace.
 */
package com.pelvavex.xiangdu.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvavex.xiangdu.security.SecureTextCodec
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.gateway.GatewayStandIn
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MobileGatewayClientTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val gateway = GatewayStandIn()

    @Before
    fun start() {
        MemoryAndroidKeyStore.install()
        System.setProperty("xiangdu.gateway.url", gateway.start())
    }

    @After
    fun stop() = gateway.stop()

    /**
     * The raw stored value from the device-auth preferences. !! fails the test if nothing was
     * stored.
     */
    private fun storedRefreshToken() =
        context.getSharedPreferences("xiangdu_device_auth", Context.MODE_PRIVATE).getString("refresh_token", null)!!

    @Test
    fun deviceRegistersOnceRefreshesAfterRestartAndRegistersAgainWhenRefused() = runBlocking {
        // Each new client instance acts as a fresh start of the app.
        MobileGatewayClient(context).bootstrap()
        assertEquals(1, gateway.calls("/v1/device/register"))
        val stored = storedRefreshToken()
        // A new codec decrypts the stored value. GatewayStandIn issues UUID tokens, and
        // UUID.fromString throws if the result isn't one.
        val token = SecureTextCodec().decrypt(stored)
        UUID.fromString(token)
        assertFalse(stored.contains(token))

        // The second instance refreshes with the stored token instead of registering.
        // GatewayStandIn rotates the refresh token, so the stored value changes.
        MobileGatewayClient(context).bootstrap()
        assertEquals(1, gateway.calls("/v1/device/register"))
        assertEquals(1, gateway.calls("/v1/device/refresh"))
        assertNotEquals(stored, storedRefreshToken())

        // The refresh is now refused with 401, and the new client registers again, so both counts
        // reach 2.
        gateway.revokeDevices()
        MobileGatewayClient(context).bootstrap()
        assertEquals(2, gateway.calls("/v1/device/refresh"))
        assertEquals(2, gateway.calls("/v1/device/register"))
    }

    @Test
    fun bootstrapReadsFlagsAndFollowsItsErrorPaths() = runBlocking {
        val client = MobileGatewayClient(context)
        assertEquals(MobileBootstrap(enabled = true, protocolVersion = 1, cloudDictation = true), client.bootstrap())

        // Without a features object, cloudDictation reads as false.
        gateway.bootstrapBody = """{"enabled":true,"protocolVersion":2}"""
        assertEquals(MobileBootstrap(enabled = true, protocolVersion = 2, cloudDictation = false), client.bootstrap())
        gateway.bootstrapBody = "not json"
        // An unparseable body yields disabled, protocol 0 and no cloud dictation, without an
        // exception.
        assertEquals(MobileBootstrap(enabled = false, protocolVersion = 0, cloudDictation = false), client.bootstrap())

        gateway.revokeDevices()
        // The same client's bootstrap now throws with the gateway's code and HTTP status.
        val refused = assertThrows(GatewayException::class.java) { runBlocking { client.bootstrap() } }
        assertEquals("DEVICE_AUTH_INVALID", refused.code)
        assertEquals(401, refused.httpStatus)
        // One line of the trace is expected for each of the three outcomes above.
        val trace = File(context.filesDir, "diagnostics/voice-metadata.jsonl").readText()
        assertTrue(trace.contains("BOOTSTRAP_ENABLED"))
        assertTrue(trace.contains("BOOTSTRAP_DISABLED"))
        assertTrue(trace.contains("BOOTSTRAP_UNAVAILABLE"))
    }
}
