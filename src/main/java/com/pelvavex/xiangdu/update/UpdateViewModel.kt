/*
 * Exposes update actions to the UI by pairing a provider, built from the application context, with
 * an UpdateCoordinator backed by a preferences check store. Every action goes through run, which
 * launches in viewModelScope only when no earlier job is active, so calls that overlap a running
 * operation are dropped.
 */
package com.pelvavex.xiangdu.update

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UpdateViewModel(context: Context) : ViewModel() {
    private val provider = createUpdateProvider(context.applicationContext)
    private var operation: Job? = null

    internal val coordinator = UpdateCoordinator(
        provider,
        PreferencesUpdateCheckStore(context.applicationContext),
    )

    fun foreground(host: Activity, consentGranted: Boolean) {
        provider.attachHost(host)
        if (consentGranted) run { coordinator.check(false) }
    }

    fun detachHost() {
        // Only a check in progress is cancelled; a job in any other state keeps running after the
        // host detaches.
        if (coordinator.state.value is UpdateState.Checking) operation?.cancel()
        provider.attachHost(null)
    }

    fun checkNow() = run { coordinator.check(true) }

    fun update(host: Activity) {
        // Only a weak reference reaches the coroutine, so the activity is not kept alive by it.
        val owner = WeakReference(host)
        run { coordinator.update { owner.get() } }
    }

    // Starts the block unless another operation is still active.
    private fun run(block: suspend () -> Unit) {
        // A finished or cancelled job reports isActive as false, so the next call starts a new
        // one.
        if (operation?.isActive == true) return
        operation = viewModelScope.launch { block() }
    }

    override fun onCleared() {
        provider.close()
    }
}
