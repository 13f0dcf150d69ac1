/*
 * Holds one observable commercial state (plan catalogue, membership, usage, loading flag and error
 * codes) and drives it from the account's auth state. After startOnce, each change to
 * AUTHENTICATED refreshes membership and usage and resumes purchases, and any other auth state
 * clears the account-private fields and detaches purchases. The embedded purchase coordinator
 * takes its tokens from the same account and can trigger refresh itself. Failures are stored as
 * string codes, never thrown to callers.
 */
package com.pelvavex.xiangdu.membership

import com.pelvavex.xiangdu.account.AccountApiError
import com.pelvavex.xiangdu.account.AccountAuthState
import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import com.pelvavex.xiangdu.account.SystemTokenClock
import com.pelvavex.xiangdu.account.TokenClock
import com.pelvavex.xiangdu.purchase.PurchaseAccount
import com.pelvavex.xiangdu.purchase.PurchaseApi
import com.pelvavex.xiangdu.purchase.PurchaseCoordinator
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Coordinates the plan catalogue and the account-private commercial reads. */
class CommercialCoordinator internal constructor(
    private val account: AccountSessionCoordinator,
    private val api: CommercialApi,
    purchaseApi: PurchaseApi,
    private val scope: CoroutineScope,
    clock: TokenClock = SystemTokenClock,
) {
    private val mutableState = MutableStateFlow(CommercialState())
    val state: StateFlow<CommercialState> = mutableState.asStateFlow()
    /**
     * Set by the first startOnce call, so the auth subscription is made only once.
     */
    private val started = AtomicBoolean()
    /**
     * Latest refresh; cancelling it stops an older, slower fetch from overwriting newer results or
     * refilling state after sign-out.
     */
    private var refreshJob: Job? = null
    /** Purchase lifecycle coordinator with the same token and recovery boundaries. */
    val purchases = PurchaseCoordinator(
        object : PurchaseAccount {
            override suspend fun accessToken(): String? = account.requestAccessToken()

            override fun refreshCommercialState() {
                refresh()
            }
        },
        purchaseApi,
        scope,
        clock,
    )

    fun startOnce() {
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // distinctUntilChanged ignores repeated emissions of the same auth state, so unrelated
            // account updates do not refetch.
            account.state.map { it.authState }.distinctUntilChanged().collect { authState ->
                refreshJob?.cancel()
                if (authState == AccountAuthState.AUTHENTICATED) {
                    refresh()
                    purchases.recover()
                } else {
                    mutableState.update {
                        it.copy(membership = null, usage = null, loading = false, membershipError = null, usageError = null)
                    }
                    purchases.detachAccount()
                }
            }
        }
    }

    fun loadCatalog() {
        purchases.loadPrices()
        scope.launch {
            try {
                val catalog = api.plans()
                mutableState.update { it.copy(plans = catalog, catalogError = null) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The plan list is emptied on failure, so an earlier catalogue is not shown beside
                // catalogError.
                mutableState.update { it.copy(plans = emptyList(), catalogError = exception.failure()) }
            }
        }
    }

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            // Without a token the job ends before setting loading, so state stays untouched.
            val token = account.requestAccessToken() ?: return@launch
            mutableState.update { it.copy(loading = true) }
            val membership = async { capture { api.membership(token) } }
            val usage = async { capture { api.usage(token) } }
            val membershipResult = membership.await()
            val usageResult = usage.await()
            // Auth may change while both requests run; results from a session that has since ended
            // are dropped here.
            if (account.state.value.authState != AccountAuthState.AUTHENTICATED) return@launch
            mutableState.update {
                it.copy(
                    membership = membershipResult.getOrNull(),
                    usage = usageResult.getOrNull(),
                    loading = false,
                    membershipError = membershipResult.exceptionOrNull()?.failure(),
                    usageError = usageResult.exceptionOrNull()?.failure(),
                )
            }
        }
    }

    /**
     * Cancellation is rethrown so a cancelled refresh stops instead of being recorded as a failed
     * result.
     */
    private suspend fun <T> capture(block: suspend () -> T): Result<T> = try { Result.success(block()) } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { Result.failure(exception) }
    /**
     * An AccountApiError keeps its own code; any other exception becomes the generic unavailable
     * code.
     */
    private fun Throwable.failure(): String = (this as? AccountApiError)?.code ?: "ACCOUNT_SERVICE_UNAVAILABLE"
}
