/*
 * Runs a one-at-a-time local data reset: clear() marks the state as Clearing, then launches a
 * coroutine that runs its clearing steps inside content.workGate.reset, with
 * dictation.resetLocalData() passed as the gate's first argument. After the steps, dependents are
 * notified, any failure is recorded, and the state ends as Failed or Success.
 */
package com.pelvavex.xiangdu.data

import android.content.Context
import com.pelvavex.xiangdu.diagnostics.DiagnosticReport
import com.pelvavex.xiangdu.keyboard.AndroidPinyinLearning
import com.pelvavex.xiangdu.session.DictationSessionCoordinator
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Clears all local data inside the content work gate, running each step even
 * when an earlier one failed, and publishes whether any step failed.
 */
class LocalDataResetCoordinator(
    context: Context,
    private val content: LocalContentRepository,
    private val dictation: DictationSessionCoordinator,
    private val resetLearning: suspend () -> Boolean = {
        AndroidPinyinLearning.get(context).resetLearning()
    },
) {
    private val context = context.applicationContext
    // SupervisorJob keeps one failed run from cancelling the scope for later runs. Main.immediate
    // starts the body at once when clear() is already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow<LocalDataResetState>(LocalDataResetState.Idle)
    val state: StateFlow<LocalDataResetState> = mutableState.asStateFlow()

    fun clear() {
        // A call while Clearing is ignored, but Idle, Failed or Success each allow a new run.
        if (mutableState.value == LocalDataResetState.Clearing) return
        mutableState.value = LocalDataResetState.Clearing
        scope.launch {
            var failed = false
            // Cancellation is rethrown so the coroutine still stops, while any other exception
            // only sets failed so that the later steps still run.
            suspend fun runStep(block: suspend () -> Unit) {
                try {
                    block()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (e: Exception) {
                    failed = true
                }
            }

            try {
                // Anything thrown out of the gate call itself, outside runStep, lands in the outer
                // catch and also counts as failure.
                content.workGate.reset(
                    { dictation.resetLocalData() },
                ) {
                    runStep { content.clearAll() }
                    runStep {
                        // check turns a false result into an IllegalStateException, which runStep
                        // records as failure.
                        check(resetLearning())
                    }
                    runStep {
                        withContext(Dispatchers.IO) {
                            val dir = File(context.cacheDir, "protected-audio")
                            // Only the contents are deleted and the directory is kept. A missing
                            // directory is skipped and an empty one passes, but a null listing or
                            // any false delete fails the step.
                            if (dir.exists()) check(dir.listFiles()?.map { it.deleteRecursively() }?.all { it } == true)
                        }
                    }
                    runStep {
                        withContext(Dispatchers.IO) {
                            // If recovery.clear() throws, deleting the directory is skipped for
                            // this run.
                            content.recovery.clear()
                            val dir = File(context.cacheDir, "dictation-recovery")
                            if (dir.exists()) check(dir.listFiles()?.map { it.deleteRecursively() }?.all { it } == true)
                        }
                    }
                    runStep {
                        withContext(Dispatchers.IO) {
                            DiagnosticReport.clear(context)
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                failed = true
            } finally {
                // Dependents are notified whether or not the reset succeeded.
                content.notifyReset()
            }

            // The failure is recorded after DiagnosticReport.clear, so the reset does not wipe it.
            if (failed) DiagnosticReport.recordResetFailure(context)
            mutableState.value = if (failed) LocalDataResetState.Failed
            else LocalDataResetState.Success
        }
    }
}
