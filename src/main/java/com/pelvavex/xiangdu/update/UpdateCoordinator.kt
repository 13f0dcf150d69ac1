/*
 * Runs update checks and installs through an UpdateProvider and exposes three flows: the lifecycle
 * state, a release to prompt about, and a one-off error notice. check and update share one mutex,
 * so a check never runs during a download or install. Automatic checks are throttled by the last
 * success time kept in UpdateCheckStore. update either stages a release as ReadyToInstall when
 * prepare reports it ready, or launches the provider's update with the Activity from the host
 * callback.
 */
package com.pelvavex.xiangdu.update

import android.app.Activity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class UpdateCoordinator(
    private val provider: UpdateProvider,
    private val store: UpdateCheckStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Serializes check and update so neither can overwrite the other's state mid-flight.
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    private val mutablePrompt = MutableStateFlow<UpdateRelease?>(null)
    val prompt: StateFlow<UpdateRelease?> = mutablePrompt.asStateFlow()
    private val mutableNotice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = mutableNotice.asStateFlow()

    suspend fun check(manual: Boolean) {
        mutex.withLock {
            val current = state.value
            // Once a download or pending install exists, checks are ignored so that state is not
            // replaced by Checking or a check result.
            if (current is UpdateState.Downloading || current is UpdateState.ReadyToInstall) return

            // Automatic checks are skipped while the last successful one is still within the interval.
            val timestamp = now()
            val last = store.lastSuccessMillis
            // If the clock moved behind last, timestamp >= last fails and the check runs; e.g.
            // last = 1,000 and timestamp = 86,400,999 gives a gap of 86,399,999, under the
            // interval, so it returns.
            if (!manual && last > 0L && timestamp >= last &&
                timestamp - last < CHECK_INTERVAL_MILLIS
            ) return

            // Kept so a cancelled check can restore the prior state instead of leaving Checking.
            val previous = state.value
            mutableState.value = UpdateState.Checking
            try {
                val release = provider.check()
                store.lastSuccessMillis = now()
                mutableState.value = release?.let { UpdateState.UpdateAvailable(it) } ?: UpdateState.UpToDate
                // Manual checks always prompt; automatic ones only for a version code not yet
                // recorded by promptShown.
                mutablePrompt.value = release?.takeIf {
                    manual || store.lastPromptedCode != it.versionCode
                }
            } catch (cancelled: CancellationException) {
                mutableState.value = previous
                // Rethrown so coroutine cancellation still propagates after the state is restored.
                throw cancelled
            } catch (error: Exception) {
                mutablePrompt.value = null
                mutableState.value = UpdateState.Error(error.safeMessage("暂时无法检查更新，请稍后重试"))
            }
        }
    }

    fun promptShown() {
        // Records the version only while a prompt is pending, which suppresses automatic prompts
        // for it later.
        mutablePrompt.value?.let { store.lastPromptedCode = it.versionCode }
    }

    fun dismissPrompt() { mutablePrompt.value = null }
    fun dismissNotice() { mutableNotice.value = null }

    // Re-raises the prompt from the current state, e.g. after dismissPrompt.
    fun showAvailable() {
        mutablePrompt.value = when (val current = state.value) {
            is UpdateState.UpdateAvailable -> current.release
            is UpdateState.ReadyToInstall -> current.release
            else -> null
        }
    }

    suspend fun update(host: () -> Activity?) {
        mutex.withLock {
            val current = state.value
            val release = when (current) {
                is UpdateState.UpdateAvailable -> current.release
                is UpdateState.ReadyToInstall -> current.release
                else -> return
            }
            dismissPrompt()

            try {
                if (current is UpdateState.ReadyToInstall) {
                    val activity = host() ?: throw UpdateFailure("请返回响牍后继续安装")
                    // A false launch result re-shows the prompt so the user can retry.
                    if (!provider.launchUpdate(activity, release)) mutablePrompt.value = release
                    return
                }

                // The callback publishes progress; total is null when unknown.
                val ready = provider.prepare(release) { downloaded, total ->
                    mutableState.value = UpdateState.Downloading(release, downloaded, total)
                }
                if (ready) {
                    mutableState.value = UpdateState.ReadyToInstall(release)
                    mutablePrompt.value = release
                    return
                }

                // When prepare returns false, the update is launched directly instead of being
                // staged as ReadyToInstall.
                val activity = host() ?: throw UpdateFailure("请返回响牍后继续更新")
                provider.launchUpdate(activity, release)
            } catch (cancelled: CancellationException) {
                // Partial Downloading progress is discarded so the release can be retried.
                mutableState.value = UpdateState.UpdateAvailable(release)
                throw cancelled
            } catch (error: Exception) {
                val message = error.safeMessage("更新未完成，请稍后重试")
                mutableState.value = UpdateState.Error(message)
                // The same message also goes to notice, which stays set until dismissNotice.
                mutableNotice.value = message
            }
        }
    }

    // Only UpdateFailure messages reach the user; every other exception shows the fallback.
    private fun Exception.safeMessage(fallback: String): String =
        (this as? UpdateFailure)?.message ?: fallback

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val CHECK_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L
    }
}
