/*
 * Drives MobileGatewayClient's commercial side against GatewayStandIn on a loopback port. It
 * covers plans, membership, usage and prices once signed in and their clearing on logout; an order
 * whose payment QR decodes to the gateway's code URL, stays waiting while unpaid and closes on
 * cancel; and a paid order that makes the client reread membership. Before each test an earlier
 * session's refresh token is stored, so the client starts with an account session. Account
 * sessions start before commercial, and then the catalog loads. Most waits go through awaiting on
 * StateFlows; fixed sleeps appear only where a test checks that nothing changed.
 */
package com.pelvavex.xiangdu.membership

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelvavex.xiangdu.account.AccountAuthState
import com.pelvavex.xiangdu.account.AccountCredentialStore
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.purchase.PaymentQr
import com.pelvavex.xiangdu.purchase.PurchaseState
import com.pelvavex.xiangdu.purchase.PurchaseView
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gateway.GatewayStandIn
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommercialCoordinatorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val gateway = GatewayStandIn()
    private lateinit var client: MobileGatewayClient

    @Before
    fun signIn() {
        // The keystore stub must be in place before AccountCredentialStore writes the refresh
        // token.
        MemoryAndroidKeyStore.install()
        // The gateway URL property is set before MobileGatewayClient is built below.
        System.setProperty("xiangdu.gateway.url", gateway.start())
        // earlierSession creates a fresh account session on GatewayStandIn and returns its refresh
        // token.
        AccountCredentialStore(context).replaceRefreshToken(gateway.earlierSession())
        client = MobileGatewayClient(context)
        client.accountSessions.startOnce()
        client.commercial.startOnce()
        client.commercial.loadCatalog()
    }

    @After
    fun stop() = gateway.stop()

    /**
     * Suspends until the first value matching the condition. A StateFlow replays its current
     * value, so an already true condition returns at once. Past 15 000 ms, withTimeout throws and
     * the test fails.
     */
    private fun <T> StateFlow<T>.awaiting(condition: (T) -> Boolean): T = runBlocking { withTimeout(15_000) { first(condition) } }

    /**
     * Draws the module grid four pixels per module, with a four-module white border on every side.
     * With size 25, side = (25 + 8) × 4 = 132. Pixel column 20 gives x = 20 / 4 − 4 = 1.
     */
    private fun PaymentQr.text(): String {
        val scale = 4
        val side = (size + 8) * scale
        val pixels = IntArray(side * side) { index ->
            val x = index % side / scale - 4
            val y = index / side / scale - 4
            // 0xFF000000 is opaque black. -1 is 0xFFFFFFFF, opaque white.
            if (x in 0 until size && y in 0 until size && isBlack(x, y)) 0xFF000000.toInt() else -1
        }
        // The image holds the code alone, so it is read as a pure barcode: the finder-pattern search misses some random codes.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun signedInShowsPlansPricesMembershipAndUsageAndSignedOutClearsThem() {
        // Plans, membership and usage load separately, so the test waits for all three together.
        val state = client.commercial.state.awaiting { it.plans.isNotEmpty() && it.membership != null && it.usage != null }
        assertEquals(listOf("BASIC", "PRO", "MAX"), state.plans.map { it.code })
        assertEquals("BASIC", state.membership!!.plan)
        // The BASIC audio limit is 30 minutes in milliseconds: 30 × 60 000 = 1 800 000.
        assertEquals(30L * 60_000, state.usage!!.managedAudioMs.limit)
        val prices = client.commercial.purchases.state.awaiting { it.prices.isNotEmpty() }
        assertEquals(listOf("PRO_MONTHLY", "PRO_YEARLY", "MAX_MONTHLY", "MAX_YEARLY"), prices.prices.map { it.code })
        assertTrue(prices.paidUpgradeEnabled)

        client.accountSessions.logout()
        // The account must reach ANONYMOUS before the commercial state is expected to clear.
        client.accountSessions.state.awaiting { it.authState == AccountAuthState.ANONYMOUS }
        val cleared = client.commercial.state.awaiting { it.membership == null }
        assertEquals(null, cleared.usage)
        // GatewayStandIn counts its live refresh tokens, so 0 shows the logout reached it and
        // ended the session.
        assertEquals(0, gateway.accountSessions())
    }

    /**
     * Waits for membership and prices before starting PRO_MONTHLY, then returns the view once the
     * order waits for payment.
     */
    private fun waitingOrder(): PurchaseView {
        val purchases = client.commercial.purchases
        client.commercial.state.awaiting { it.membership != null }
        purchases.state.awaiting { it.prices.isNotEmpty() }
        purchases.start("PRO_MONTHLY")
        return purchases.state.awaiting { it.state == PurchaseState.WAITING_PAYMENT }
    }

    @Test
    fun anOrderShowsItsPaymentQrStaysWaitingUnpaidAndCancelCloses() {
        val waiting = waitingOrder()
        // single() also fails if anything other than exactly one order was created.
        val order = gateway.orders.values.single()
        assertEquals(order.codeUrl, waiting.qr!!.text())
        assertEquals("PRO", waiting.plan)

        // Past the first automatic poll: the gateway still says unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // idleFor advances main-looper time past the scheduled poll. The real sleep lets that
        // poll's request reach GatewayStandIn.
        Thread.sleep(800)
        // Calls are counted by path without its query, so any read of the order counts.
        assertTrue(gateway.calls("/v1/orders/${order.id}") >= 1)
        assertEquals(PurchaseState.WAITING_PAYMENT, client.commercial.purchases.state.value.state)

        // Starting another price while an order waits must neither add an order nor leave the
        // waiting state. After 600 ms real time, both are checked.
        client.commercial.purchases.start("MAX_MONTHLY")
        Thread.sleep(600)
        assertEquals(1, gateway.orders.size)
        assertEquals(PurchaseState.WAITING_PAYMENT, client.commercial.purchases.state.value.state)

        // Cancel reaches the order's cancel endpoint, which marks it CLOSED on GatewayStandIn.
        client.commercial.purchases.cancel()
        client.commercial.purchases.state.awaiting { it.state == PurchaseState.CLOSED }
        assertEquals("CLOSED", order.status)

        // A quote after the cancelled order comes on a fresh view, as the upgrade dialog asks.
        gateway.account.plan = "PRO"
        // GatewayStandIn only quotes an upgrade when the account's plan is PRO, answering 409
        // otherwise, hence the plan change just above.
        client.commercial.purchases.prepareUpgrade()
        assertEquals(null, client.commercial.purchases.state.awaiting { it.upgradeQuote != null }.orderStatus)
    }

    @Test
    fun aPaidOrderRereadsTheMembership() {
        waitingOrder()
        // The test alone plays the payment provider: the order is paid and the plan applied.
        gateway.orders.values.single().apply {
            status = "PAID"
            membershipApplied = true
        }
        gateway.account.plan = "PRO"
        // Refresh reads the order at once instead of waiting for the automatic poll.
        client.commercial.purchases.refresh()
        client.commercial.purchases.state.awaiting { it.state == PurchaseState.PAID }
        // The membership turning PRO shows the paid order made the client reread it.
        assertEquals("PRO", client.commercial.state.awaiting { it.membership?.plan == "PRO" }.membership!!.plan)
    }
}
