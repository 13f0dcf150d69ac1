/*
 * Runs pinyin candidate lookups one at a time on a worker coroutine and publishes results on the
 * publish dispatcher. Callers push requests into a conflated channel, and each push bumps a
 * revision counter, so the worker drops any result whose revision is no longer current. A
 * generation counter marks input sessions: the worker clears composition state when it sees a new
 * generation, and the publish step rechecks generation so old-session results never reach a new
 * session.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PinyinCandidateRuntime(
    scope: CoroutineScope,
    private val decode: (raw: String, includeRecomposeInput: Boolean) -> PinyinLookup,
    private val clearComposition: () -> Unit,
    workerDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val publishDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val decodeNineKey: ((NineKeyQuery, includeRecomposeInput: Boolean, isCurrent: () -> Boolean) -> PinyinLookup?)? = null,
    private val onNineKeyTiming: ((NineKeyQuery, queueNanos: Long, decodeNanos: Long) -> Unit)? = null
) {
    private data class Request(
        val revision: Long,
        val generation: Long,
        val raw: String?,
        val eligible: Boolean,
        val publish: (PinyinLookup) -> Unit,
        val nineKey: NineKeyQuery? = null,
        val enqueuedNanos: Long = 0L
    )

    /**
     * Conflated: an unread request is replaced by the next one, so rapid typing decodes only the
     * newest text.
     */
    private val pending = Channel<Request>(Channel.CONFLATED)
    @Volatile private var revision = 0L
    private var generation: Long = 0L
    @Volatile private var closed = false

    private val worker = scope.launch(workerDispatcher) {
        // Generation starts at 0, so -1 never matches and the first request always clears
        // composition.
        var loadedGeneration = -1L
        try {
            for (request in pending) {
                if (request.generation != loadedGeneration) {
                    clearComposition()
                    loadedGeneration = request.generation
                }
                // Requests from reset and invalidate carry null raw; they only advance state and
                // skip decoding.
                val raw = request.raw ?: continue
                // Ineligible requests clear composition before and after decoding so they leave no
                // state behind.
                if (!request.eligible) clearComposition()
                val lookup = try {
                    val nineKey = request.nineKey
                    if (nineKey == null) decode(raw, request.eligible)
                    else when {
                        closed || request.revision != revision -> null
                        decodeNineKey == null -> PinyinLookup(raw, raw, loading = true)
                        else -> {
                            val startedAt = if (onNineKeyTiming == null) 0L else System.nanoTime()
                            // The isCurrent check lets the decoder stop early once a newer request
                            // or close has moved the revision.
                            val lookup = decodeNineKey(nineKey, request.eligible) {
                                !closed && request.revision == revision
                            }
                            // Timing is reported only for finished, still-current lookups;
                            // enqueued at 100, started at 400, done at 1000 gives queue 300 and
                            // decode 600.
                            if (lookup != null && !lookup.loading &&
                                !closed && request.revision == revision
                            ) onNineKeyTiming?.invoke(
                                nineKey,
                                startedAt - request.enqueuedNanos,
                                System.nanoTime() - startedAt
                            )
                            lookup
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the worker still stops on cancel.
                    throw error
                } catch (_: Exception) {
                    // Any other failure resets composition and yields a fallback lookup instead of
                    // ending the loop.
                    clearComposition()
                    request.nineKey?.let {
                        PinyinLookup(
                            raw,
                            raw,
                            nineKeySpelling = it.spelling,
                            loading = true
                        )
                    } ?: PinyinLookup(raw, PinyinSyllableParser.normalize(raw))
                } finally {
                    if (!request.eligible) clearComposition()
                }
                // Checked again on the publish dispatcher because revision, generation or closed
                // can change during the dispatcher switch.
                lookup?.takeIf { !closed && request.revision == revision }?.let {
                    withContext(publishDispatcher) {
                        // 旧会话的查询结果不得污染新输入会话的候选。
                        if (!closed && request.revision == revision &&
                            request.generation == generation) request.publish(it)
                    }
                }
            }
        } finally {
            // 正常结束、取消或异常退出时都释放组合状态。
            clearComposition()
        }
    }

    /**
     * Bumping revision here makes any in-flight lookup stale.
     */
    fun request(raw: String, eligible: Boolean, publish: (PinyinLookup) -> Unit) {
        if (closed) return
        pending.trySend(Request(++revision, generation, raw, eligible, publish))
    }

    fun requestNineKey(
        query: NineKeyQuery,
        eligible: Boolean,
        publish: (PinyinLookup) -> Unit,
    ) {
        if (closed) return
        pending.trySend(Request(
            ++revision,
            generation,
            query.raw,
            eligible,
            publish,
            query,
            if (onNineKeyTiming == null) 0L else System.nanoTime()
        ))
    }

    /**
     * Starts a new session; the empty request makes the worker clear composition on its next pass.
     */
    fun reset() {
        if (closed) return
        generation += 1L
        pending.trySend(Request(
            ++revision, generation, null, false, {}
        ))
    }

    /**
     * Discards in-flight results without starting a new session.
     */
    fun invalidate() {
        if (closed) return
        pending.trySend(Request(++revision, generation, null, false, {}))
    }

    /**
     * The revision bump fails every pending currency check, closing the channel ends the loop, and
     * the worker's finally block clears composition.
     */
    fun close() {
        closed = true
        revision += 1L
        pending.close()
        worker.cancel()
    }
}
