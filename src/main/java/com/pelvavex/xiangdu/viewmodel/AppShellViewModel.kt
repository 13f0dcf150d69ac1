/*
 * Merges the gateway's account, commercial and purchase state flows into one AppShellState flow
 * for the UI, and loads bootstrap data on demand. Three collectors started at construction each
 * copy their source's latest value into its own field, so an update from one source keeps the
 * fields set by the others. refresh() starts the account and commercial services, replaces any
 * bootstrap job still running, and records either its result or its error message.
 */
package com.pelvavex.xiangdu.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavex.xiangdu.account.AccountAuthState
import com.pelvavex.xiangdu.account.AccountMembershipActions
import com.pelvavex.xiangdu.network.MobileGatewayClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppShellViewModel(
    private val gateway: MobileGatewayClient,
) : ViewModel() {
    private val _state = MutableStateFlow(AppShellState())
    val state: StateFlow<AppShellState> = _state.asStateFlow()
    /**
     * Exposes gateway operations as function references, so the UI can run account and purchase
     * actions without holding the gateway; the two logout entries call the same method and differ
     * only in the boolean passed.
     */
    val accountActions = AccountMembershipActions(
        login = gateway.accountSessions::startLogin,
        cancelLogin = gateway.accountSessions::cancelLogin,
        retryRestore = gateway.accountSessions::retryRestore,
        refresh = gateway.commercial::refresh,
        loadCatalog = gateway.commercial::loadCatalog,
        purchase = gateway.commercial.purchases::start,
        prepareUpgrade = gateway.commercial.purchases::prepareUpgrade,
        confirmUpgrade = gateway.commercial.purchases::startUpgrade,
        continuePayment = gateway.commercial.purchases::continuePayment,
        closeCheckout = gateway.commercial.purchases::closeCheckout,
        checkPayment = gateway.commercial.purchases::refresh,
        cancelOrder = gateway.commercial.purchases::cancel,
        logoutCurrent = { gateway.accountSessions.logout(false) },
        logoutAll = { gateway.accountSessions.logout(true) },
    )
    /**
     * Keeps the latest bootstrap job so that the next refresh can cancel it if it is still
     * running.
     */
    private var refreshJob: Job? = null

    init {
        viewModelScope.launch {
            gateway.accountSessions.state.collect { account ->
                _state.update {
                    // accountSignedIn is true only when authState is AUTHENTICATED; every other
                    // auth state counts as signed out.
                    it.copy(
                        accountSignedIn = account.authState == AccountAuthState.AUTHENTICATED,
                        account = account,
                    )
                }
            }
        }
        viewModelScope.launch {
            gateway.commercial.state.collect { commercial ->
                _state.update { it.copy(commercial = commercial) }
            }
        }
        viewModelScope.launch {
            gateway.commercial.purchases.state.collect { purchase ->
                _state.update { it.copy(purchase = purchase) }
            }
        }
    }

    fun refresh() {
        gateway.accountSessions.startOnce()
        gateway.commercial.startOnce()
        // Cancelling the earlier job stops an older bootstrap from finishing late and overwriting
        // this call's result.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            val result = try {
                Result.success(gateway.bootstrap())
            } catch (e: CancellationException) {
                // Cancellation must propagate instead of becoming an error state.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // On success, bootstrap is set and error is cleared; on failure, bootstrap becomes
            // null and error takes the exception's message, which can itself be null.
            _state.update {
                it.copy(
                    loading = false,
                    bootstrap = result.getOrNull(),
                    error = result.exceptionOrNull()?.message,
                )
            }
        }
    }
}
