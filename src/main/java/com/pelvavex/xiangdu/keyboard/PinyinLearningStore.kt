/*
 * Loads the saved learning state once on a background coroutine, then drains one unlimited queue
 * of snapshot writes in order, so every persistence read and write runs sequentially in that
 * coroutine. The callback handed to PinyinPersonalization queues each snapshot it receives without
 * waiting. awaitPersistence and resetLearning attach a completion so callers can suspend until
 * their own write finishes. Writes from another generation are dropped, and plain writes with a
 * lower revision than the current state are skipped. The ready flag becomes true after a
 * successful load or a successful reset write.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class PinyinLearningStore(
    private val persistence: PinyinLearningPersistence,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    clock: () -> Long = System::currentTimeMillis
) {
    private data class Write(
        val state: PinyinLearningSnapshot,
        val completion: CompletableDeferred<Boolean>? = null,
        val reset: Boolean = false
    )

    private val writes = Channel<Write>(Channel.UNLIMITED)

    @Volatile
    var ready = false
        private set

    val learning: PinyinPersonalization =
        PinyinPersonalization(clock) { snapshot ->
            writes.trySend(Write(snapshot))
        }

    private val loaded = CompletableDeferred<Boolean>()

    init {
        scope.launch {
            val loadedSuccessfully = try {
                persistence.read()?.let(learning::restore)
                true
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the scope can stop this loop, while any other
                // failure only marks the load as failed.
                throw exception
            } catch (exception: Exception) {
                false
            }
            ready = loadedSuccessfully
            loaded.complete(loadedSuccessfully)
            for (write in writes) {
                val current = learning.snapshot
                if (write.state.generation != current.generation) {
                    write.completion?.complete(false)
                    continue
                }
                if (!write.reset && write.completion == null &&
                    write.state.revision < current.revision) continue
                // Plain writes save their own snapshot, but awaited writes save the latest state,
                // so one await flushes everything learned before it.
                val state = if (write.reset || write.completion == null)
                    write.state else current
                val saved = try {
                    persistence.write(state)
                    true
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    false
                }
                if (write.reset && saved) ready = true
                write.completion?.complete(saved)
            }
        }
    }

    suspend fun awaitLoaded(): Boolean = loaded.await()

    suspend fun awaitPersistence(): Boolean {
        // After a failed load, persisting is refused until a reset write succeeds and sets ready.
        if (!loaded.await() && !ready) return false
        val completion = CompletableDeferred<Boolean>()
        writes.send(Write(learning.snapshot, completion))
        return completion.await()
    }

    suspend fun resetLearning(): Boolean {
        loaded.await()
        val completion = CompletableDeferred<Boolean>()
        learning.reset { state ->
            writes.trySend(Write(state, completion, reset = true))
        }
        return completion.await()
    }
}
