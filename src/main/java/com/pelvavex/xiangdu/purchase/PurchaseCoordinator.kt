/*
 * Runs the checkout and paid-upgrade flow for an account and publishes the result as a
 * PurchaseView through a StateFlow. The public methods only queue Command values on an unbounded
 * channel. A single coroutine launched in init takes those commands one at a time. Between
 * commands, at most every 250 ms, it polls the tracked order while checkout is visible and
 * nextPoll has passed. Because every private method runs on that loop, the mutable fields
 * (orderId, quoteId, visible, nextPoll, failures) are only changed there. Server orders reach the
 * view through updateOrder and handleOrder, and error codes become states through commandError,
 * automaticError, fail and failKeepOrder.
 */
package com.pelvavex.xiangdu.purchase

import com.pelvavex.xiangdu.account.AccountApiError
import com.pelvavex.xiangdu.account.SystemTokenClock
import com.pelvavex.xiangdu.account.TokenClock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * The given scope owns the command loop, so cancelling the scope stops all processing. The clock
 * and encoder can be swapped; they default to the system clock and the local QR encoder.
 */
class PurchaseCoordinator internal constructor(
    private val account: PurchaseAccount,
    private val api: PurchaseApi,
    scope: CoroutineScope,
    private val clock: TokenClock = SystemTokenClock,
    private val encoder: PaymentQrEncoder = LocalPaymentQrEncoder,
) {
    /**
     * Written only through update, which replaces the whole value from the current one.
     */
    private val mutableView = MutableStateFlow(PurchaseView())
    val state: StateFlow<PurchaseView> = mutableView.asStateFlow()
    /**
     * The channel is unbounded, so trySend from the public methods never fails for lack of room,
     * and commands wait in arrival order.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)
    /**
     * The order being tracked. While it is non-null, new purchases and upgrades are refused, and
     * polling, continue and cancel act on it.
     */
    private var orderId: UUID? = null
    /**
     * Set by quoteNow and consumed by upgradeNow. startNow and Detach clear it.
     */
    private var quoteId: UUID? = null
    /**
     * True while the payment QR is meant to be shown. Automatic polling runs only when this is
     * true, and handleOrder uses it to choose WAITING_PAYMENT or PENDING_HIDDEN.
     */
    private var visible = false
    /**
     * Deadline for the next automatic poll, in clock.monotonicMillis() time.
     */
    private var nextPoll = 0L
    /**
     * Counts consecutive automatic-poll provider failures for backoff. A handled order and most
     * user actions reset it to 0.
     */
    private var failures = 0
    /**
     * Codes shown as PROVIDER_UNAVAILABLE. automaticError excludes PAYMENT_NOT_CONFIGURED when it
     * decides whether to retry with backoff.
     */
    private val providerErrors = setOf(
        "PAYMENT_NOT_CONFIGURED",
        "PAYMENT_PROVIDER_UNAVAILABLE",
        "PAYMENT_PROVIDER_TIMEOUT",
        "PURCHASE_NOT_AVAILABLE",
        "ACCOUNT_SERVICE_UNAVAILABLE",
    )

    init {
        scope.launch {
            // Handles queued commands one at a time and polls the open order in between.
            while (true) {
                // Each iteration has its own try, so a failing command is reported through
                // commandError and the loop keeps running.
                try {
                    // The 250 ms timeout lets the loop run an automatic poll even when no command
                    // arrives. A timeout yields null, and leaves every command in the channel.
                    when (val command = @OptIn(ExperimentalCoroutinesApi::class) select<Command?> {
                        commands.onReceive { it }
                        onTimeout(250) { null }
                    }) {
                        Command.Prices -> loadPricesNow()
                        is Command.Start -> startNow(command.code)
                        Command.Quote -> quoteNow()
                        Command.Upgrade -> upgradeNow()
                        Command.Recover -> recoverNow()
                        Command.Continue -> continueNow()
                        // Hides checkout but keeps the order. A pending-payment order drops to
                        // PENDING_HIDDEN, and any other state is left as it is.
                        Command.Close -> {
                            visible = false
                            failures = 0
                            update {
                                it.copy(
                                    state = if (orderId != null && it.orderStatus == "PENDING_PAYMENT") PurchaseState.PENDING_HIDDEN else it.state,
                                    qr = null,
                                )
                            }
                        }
                        Command.Cancel -> cancelNow()
                        Command.Refresh -> poll(force = true)
                        // Forgets the order and quote locally without calling the server. The
                        // rebuilt view keeps only the prices and the upgrade flag.
                        Command.Detach -> {
                            orderId = null
                            quoteId = null
                            visible = false
                            failures = 0
                            update {
                                PurchaseView(
                                    state = if (it.prices.isEmpty()) PurchaseState.IDLE else PurchaseState.READY,
                                    prices = it.prices,
                                    paidUpgradeEnabled = it.paidUpgradeEnabled,
                                )
                            }
                        }
                        null -> Unit
                    }
                    // Runs after every command and after every timeout. poll returns at once when
                    // no order is tracked, checkout is hidden, or nextPoll has not been reached.
                    poll(force = false)
                } catch (exception: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop instead of being reported as
                    // a purchase error.
                    throw exception
                } catch (exception: Exception) {
                    commandError(code(exception))
                }
            }
        }
    }

    /**
     * This and the other public methods only enqueue a command and return at once. The outcome
     * shows up later in state, and the result of trySend is ignored.
     */
    fun loadPrices() {
        commands.trySend(Command.Prices)
    }

    fun start(priceCode: String) {
        commands.trySend(Command.Start(priceCode))
    }

    fun prepareUpgrade() {
        commands.trySend(Command.Quote)
    }

    fun startUpgrade() {
        commands.trySend(Command.Upgrade)
    }

    fun recover() {
        commands.trySend(Command.Recover)
    }

    fun continuePayment() {
        commands.trySend(Command.Continue)
    }

    fun closeCheckout() {
        commands.trySend(Command.Close)
    }

    fun cancel() {
        commands.trySend(Command.Cancel)
    }

    fun refresh() {
        commands.trySend(Command.Refresh)
    }

    fun detachAccount() {
        commands.trySend(Command.Detach)
    }

    private suspend fun loadPricesNow() {
        // With an order open, loading prices must not replace the order's state. A failure then
        // sets only error, instead of calling fail, which would drop the order.
        val preserve = orderId != null
        if (!preserve) update { it.copy(state = PurchaseState.LOADING) }
        try {
            val catalog = api.prices()
            update {
                it.copy(
                    state = if (preserve) it.state else PurchaseState.READY,
                    prices = catalog.prices,
                    error = null,
                    paidUpgradeEnabled = catalog.paidUpgradeEnabled,
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (preserve) update { it.copy(error = code(exception)) } else fail(code(exception))
        }
    }

    private suspend fun startNow(priceCode: String) {
        // Ignored while an order is tracked or while the current state's blocksNewPurchase()
        // returns true.
        if (orderId != null || state.value.state.blocksNewPurchase()) return
        // A fresh view, so fields and errors from any earlier order are cleared before the new one
        // starts.
        update { PurchaseView(state = PurchaseState.CREATING_ORDER, prices = it.prices, paidUpgradeEnabled = it.paidUpgradeEnabled) }
        quoteId = null
        visible = true
        failures = 0
        // When there is no token, token() has already set FAILED with ACCOUNT_UNAUTHORIZED.
        val token = token() ?: return
        val order = try {
            api.createOrder(token, UUID.randomUUID(), priceCode)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // When the server already holds a pending order, recoverNow adopts it as hidden
            // instead of failing.
            if (code(exception) == "PENDING_ORDER_EXISTS") recoverNow() else fail(code(exception))
            return
        }
        orderId = order.id
        updateOrder(order)
        presentPayment(token = token, orderId = order.id)
    }

    private suspend fun quoteNow() {
        if (orderId != null || !state.value.paidUpgradeEnabled) {
            update { it.copy(error = "UPGRADE_NOT_ENABLED") }
            return
        }
        val token = token() ?: return
        update { it.copy(state = PurchaseState.LOADING) }
        try {
            val quote = api.upgradeQuote(token)
            quoteId = quote.id
            // A fresh view, as startNow's, so no earlier order's status keeps the upgrade dialog shut.
            update { PurchaseView(state = PurchaseState.READY, prices = it.prices, paidUpgradeEnabled = it.paidUpgradeEnabled, upgradeQuote = quote.view) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            fail(code(exception))
        }
    }

    private suspend fun upgradeNow() {
        if (orderId != null || !state.value.paidUpgradeEnabled) {
            update { it.copy(error = "UPGRADE_NOT_ENABLED") }
            return
        }
        // upgradeNow needs a quote from an earlier quoteNow. Without one, the attempt fails with
        // UPGRADE_QUOTE_NOT_FOUND.
        val preparedQuote = quoteId ?: run { fail("UPGRADE_QUOTE_NOT_FOUND"); return }
        val token = token() ?: return
        visible = true
        update { it.copy(state = PurchaseState.CREATING_ORDER) }
        val order = try {
            api.upgradeOrder(token, UUID.randomUUID(), preparedQuote)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (code(exception) == "PENDING_ORDER_EXISTS") recoverNow() else fail(code(exception))
            return
        }
        orderId = order.id
        updateOrder(order)
        // Set after updateOrder, which has just copied order.purchaseKind into the view.
        update { it.copy(purchaseKind = "UPGRADE") }
        presentPayment(token, order.id)
    }

    private suspend fun recoverNow() {
        // Does nothing while an order is tracked.
        if (orderId != null) return
        // Reads the token directly, so a signed-out account returns silently here instead of going
        // to FAILED.
        val token = account.accessToken() ?: return
        try {
            val order = api.pendingOrder(token) ?: return
            orderId = order.id
            visible = false
            failures = 0
            updateOrder(order)
            // Paid but membership not yet applied: the order stays tracked in RECONCILING, and
            // expiry is not checked.
            if (order.status == "PAID" && !order.membershipApplied) {
                update {
                    it.copy(
                        state = PurchaseState.RECONCILING,
                        qr = null,
                        error = "PAYMENT_MEMBERSHIP_RECONCILIATION_REQUIRED",
                    )
                }
                return
            }
            // An order whose expiresAt equals or precedes now counts as expired. It is dropped and
            // shown as EXPIRED.
            if (!order.expiresAt.isAfter(clock.utcNow())) {
                orderId = null
                update { it.copy(state = PurchaseState.EXPIRED, qr = null) }
                return
            }
            update { it.copy(state = PurchaseState.PENDING_HIDDEN, qr = null, error = null) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            fail(code(exception))
        }
    }

    private suspend fun continueNow() {
        val current = orderId ?: return
        val token = token() ?: return
        // An unexpired order reopens checkout with a fresh payment. An expired one is refreshed on
        // the server, and handleOrder decides the outcome.
        if (!expired()) {
            visible = true
            failures = 0
            presentPayment(token, current)
            return
        }
        visible = false
        update { it.copy(qr = null) }
        try {
            handleOrder(api.refreshOrder(token, current))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            commandError(code(exception))
        }
    }

    /**
     * Sets CREATING_PAYMENT, fetches the native payment and encodes its codeUrl as a QR. If
     * encoding fails, the order is kept through failKeepOrder. On success, the first automatic
     * poll is scheduled 2 s later.
     */
    private suspend fun presentPayment(token: String, orderId: UUID) {
        update { it.copy(state = PurchaseState.CREATING_PAYMENT) }
        try {
            val payment = api.nativePayment(token, orderId)
            val qr = try {
                encoder.encode(payment.codeUrl)
            } catch (encodingFailure: Exception) {
                failKeepOrder("PURCHASE_NOT_AVAILABLE")
                return
            }
            updateOrder(payment.order)
            update { it.copy(state = PurchaseState.WAITING_PAYMENT, qr = qr, error = null) }
            nextPoll = clock.monotonicMillis() + 2_000
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            commandError(code(exception))
        }
    }

    /**
     * Hides checkout and shows CANCELLING before the server call. handleOrder maps the returned
     * order to CLOSED, PAID or another state.
     */
    private suspend fun cancelNow() {
        val current = orderId ?: return
        val token = token() ?: return
        visible = false
        update { it.copy(state = PurchaseState.CANCELLING, qr = null, error = null) }
        try {
            handleOrder(api.cancelOrder(token, current))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // ORDER_ALREADY_PAID triggers a fetch of the order so the paid state can be shown. If
            // that lookup also fails, the original cancel error code is reported.
            if (code(exception) != "ORDER_ALREADY_PAID") {
                failKeepOrder(code(exception))
            } else {
                try {
                    handleOrder(api.order(token, current))
                } catch (failed: CancellationException) {
                    throw failed
                } catch (lookupFailure: Exception) {
                    failKeepOrder(code(exception))
                }
            }
        }
    }

    /**
     * Uses the view's expiresAt. If it is null, the order counts as not expired.
     */
    private fun expired(): Boolean = state.value.expiresAt?.let { !it.isAfter(clock.utcNow()) } ?: false

    /**
     * A forced poll (Refresh) always runs, shows CHECKING_PAYMENT, uses refreshOrder and reports
     * errors through commandError. An automatic poll needs visible and a passed nextPoll. It only
     * refreshes once the order has expired, and it hides the QR in that case.
     */
    private suspend fun poll(force: Boolean) {
        val current = orderId ?: return
        if (!force && (!visible || clock.monotonicMillis() < nextPoll)) return
        val token = token() ?: return
        val refresh = force || expired()
        if (force) update { it.copy(state = PurchaseState.CHECKING_PAYMENT) }
        if (!force && expired()) {
            visible = false
            update { it.copy(qr = null) }
        }
        // Pushed back 2 s before the request for plain order reads. automaticError may replace
        // this with a backoff delay, and handleOrder may reset it.
        if (!refresh) nextPoll = clock.monotonicMillis() + 2_000
        try {
            val order = if (refresh) api.refreshOrder(token, current) else api.order(token, current)
            handleOrder(order)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (refresh) commandError(code(exception)) else automaticError(code(exception))
        }
    }

    /**
     * Clears failures and copies the order, then checks in order: paid and applied, paid only,
     * closed or expired, otherwise still pending.
     */
    private fun handleOrder(order: ServerOrder) {
        failures = 0
        updateOrder(order)
        if (order.status == "PAID" && order.membershipApplied) {
            visible = false
            orderId = null
            update { it.copy(state = PurchaseState.PAID, qr = null, error = null) }
            // Only a fully applied payment drops the order and asks the account to refresh its
            // commercial state.
            account.refreshCommercialState()
            return
        }
        if (order.status == "PAID") {
            visible = false
            update { it.copy(state = PurchaseState.RECONCILING, qr = null, error = "PAYMENT_MEMBERSHIP_RECONCILIATION_REQUIRED") }
            return
        }
        // A CLOSED order with a future expiresAt shows CLOSED. Any order whose expiresAt has
        // passed shows EXPIRED, whatever its status.
        if (order.status == "CLOSED" || !order.expiresAt.isAfter(clock.utcNow())) {
            visible = false
            orderId = null
            update {
                it.copy(
                    state = if (order.expiresAt.isAfter(clock.utcNow())) PurchaseState.CLOSED else PurchaseState.EXPIRED,
                    qr = null,
                    error = null,
                )
            }
            return
        }
        // A still-pending order keeps its QR only while checkout is visible, and only then
        // schedules the next poll 2 s ahead.
        update { it.copy(state = if (visible) PurchaseState.WAITING_PAYMENT else PurchaseState.PENDING_HIDDEN, qr = if (visible) it.qr else null, error = null) }
        if (visible) nextPoll = clock.monotonicMillis() + 2_000
    }

    /**
     * While a pending order is hidden, provider and unknown-state errors keep it in PENDING_HIDDEN
     * with the code recorded.
     */
    private fun commandError(code: String) {
        if (!visible && orderId != null && state.value.orderStatus == "PENDING_PAYMENT" &&
            (code in providerErrors || code == "PAYMENT_PROVIDER_STATE_UNKNOWN")
        ) {
            update { it.copy(state = PurchaseState.PENDING_HIDDEN, qr = null, error = code) }
            return
        }
        // Unlisted codes go to failKeepOrder, which keeps the order and the QR.
        val next = when (code) {
            in providerErrors -> PurchaseState.PROVIDER_UNAVAILABLE
            "PAYMENT_PROVIDER_STATE_UNKNOWN" -> PurchaseState.STATE_UNKNOWN
            "PAYMENT_MEMBERSHIP_RECONCILIATION_REQUIRED" -> PurchaseState.RECONCILING
            "ORDER_CLOSED" -> PurchaseState.CLOSED
            else -> {
                failKeepOrder(code)
                return
            }
        }
        update {
            it.copy(
                state = next,
                qr = if (next in setOf(PurchaseState.RECONCILING, PurchaseState.CLOSED)) null else it.qr,
                error = code,
            )
        }
        // A closed order is dropped, so polling and cancel stop acting on it.
        if (next == PurchaseState.CLOSED) {
            visible = false
            orderId = null
        }
    }

    /**
     * Only retryable provider codes and PAYMENT_PROVIDER_STATE_UNKNOWN get backoff.
     * PAYMENT_NOT_CONFIGURED and other codes go to commandError.
     */
    private fun automaticError(code: String) {
        if (code !in providerErrors - "PAYMENT_NOT_CONFIGURED" && code != "PAYMENT_PROVIDER_STATE_UNKNOWN") {
            commandError(code)
            return
        }
        // Delays by consecutive failure: 1 gives 2 s, 2 gives 4 s, 3 gives 8 s and 4 gives 16 s.
        // On the fifth failure, checkout is hidden before any delay is set.
        failures += 1
        val next = if (code == "PAYMENT_PROVIDER_STATE_UNKNOWN") PurchaseState.STATE_UNKNOWN else PurchaseState.PROVIDER_UNAVAILABLE
        update { it.copy(state = next, error = code) }
        if (failures >= 5) {
            visible = false
            update { it.copy(state = PurchaseState.PENDING_HIDDEN, qr = null) }
            return
        }
        // Exponential backoff between automatic polls, capped at 30 seconds.
        nextPoll = clock.monotonicMillis() + minOf(30_000L, (1L shl minOf(failures - 1, 4)) * 2_000L)
    }

    /**
     * Copies only the order's own fields and leaves state, qr and error unchanged.
     */
    private fun updateOrder(order: ServerOrder) {
        update {
            it.copy(
                plan = order.plan,
                billingCycle = order.billingCycle,
                amountFen = order.amountFen,
                currency = order.currency,
                orderStatus = order.status,
                expiresAt = order.expiresAt,
                purchaseKind = order.purchaseKind,
            )
        }
    }

    /**
     * Drops the order and hides checkout. quoteId is left as it is.
     */
    private fun fail(code: String) {
        orderId = null
        visible = false
        update { it.copy(state = PurchaseState.FAILED, qr = null, error = code) }
    }

    /**
     * Keeps orderId and the QR. A visible checkout shows STATE_UNKNOWN, and a hidden one shows
     * PENDING_HIDDEN.
     */
    private fun failKeepOrder(code: String) {
        update { it.copy(state = if (visible) PurchaseState.STATE_UNKNOWN else PurchaseState.PENDING_HIDDEN, error = code) }
    }

    /**
     * Returns the access token. When there is none, it calls fail and returns null, so callers
     * just return.
     */
    private suspend fun token(): String? = account.accessToken()?.also { return it } ?: fail("ACCOUNT_UNAUTHORIZED").let { null }

    /**
     * Reading and writing are separate steps, which is sound here because only the loop coroutine
     * calls update.
     */
    private fun update(change: (PurchaseView) -> PurchaseView) {
        mutableView.value = change(mutableView.value)
    }

    /**
     * Any exception that is not an AccountApiError becomes PURCHASE_NOT_AVAILABLE, which
     * commandError maps to PROVIDER_UNAVAILABLE.
     */
    private fun code(exception: Exception): String = (exception as? AccountApiError)?.code ?: "PURCHASE_NOT_AVAILABLE"

    private sealed interface Command {
        data object Prices : Command
        /**
         * The only command that carries data: the price code passed to createOrder.
         */
        class Start(val code: String) : Command
        data object Quote : Command
        data object Upgrade : Command
        data object Recover : Command
        data object Continue : Command
        data object Close : Command
        data object Cancel : Command
        data object Refresh : Command
        data object Detach : Command
    }
}
