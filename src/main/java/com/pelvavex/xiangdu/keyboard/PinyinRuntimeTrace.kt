/*
 * Traces pinyin lookup work when debug tracing is on, and otherwise runs every block untouched.
 * operation opens a per-thread Operation; stage, query and publish, called inside it on the same
 * thread, add nested timings, query counts and a fingerprint of the visible candidates. When the
 * outermost operation ends it becomes a Record, which is kept in a bounded buffer and handed to
 * the sink. Inputs and candidates are kept only as salted digests, so nothing is recorded until
 * configure(true) is called.
 */
package com.pelvavex.xiangdu.keyboard

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

internal object PinyinRuntimeTrace {
    @Volatile internal var enabled = false
        private set
    /**
     * Receives each finished record; it is cleared whenever tracing is disabled.
     */
    @Volatile private var sink: ((Record) -> Unit)? = null
    private val ids = AtomicLong()
    /**
     * Holds the outermost traced operation of the current thread, so stages on other threads are
     * not attributed to it.
     */
    private val active = ThreadLocal<Operation?>()
    // Random per-process salt for input and candidate digests.
    private val salt by lazy { ByteArray(32).also(SecureRandom()::nextBytes) }
    /**
     * Holds the last 256 records, and its monitor also guards published.
     */
    private val records = ArrayDeque<Record>()
    /**
     * Maps scope and input digest to the last published fingerprint, with at most 64 keys; the
     * earliest-inserted key is evicted first.
     */
    private val published = LinkedHashMap<Pair<Int, String>, String>()

    fun configure(debug: Boolean, consumer: ((Record) -> Unit)? = null) {
        enabled = debug
        sink = if (debug) consumer else null
        // Disabling drops stored records and fingerprints, but the salt is kept.
        if (!debug) synchronized(records) { records.clear(); published.clear() }
    }

    fun snapshot(): List<Record> = synchronized(records) { records.toList() }

    private fun digest(values: Sequence<String>): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        // The zero separator keeps ("ab","c") and ("a","bc") from hashing alike.
        values.forEach { md.update(it.toByteArray()); md.update(0) }
        // Keeps 12 of the 32 digest bytes, giving 24 hex characters.
        return md.digest().take(12).joinToString("") { "%02x".format(it) }
    }

    fun <T> operation(
        allowed: Boolean,
        scope: Int,
        input: String,
        reason: String,
        block: () -> T,
    ): T {
        if (!enabled) return block()
        val parent = active.get()
        // Untraced work runs outside any active operation, which is restored afterwards.
        if (!enabled || !allowed) {
            active.remove()
            try { return block() } finally { if (parent != null) active.set(parent) }
        }
        // A nested allowed operation joins the parent and creates no record of its own.
        if (parent != null) return block()
        val op = Operation(ids.incrementAndGet(), reason, scope, digest(sequenceOf(input)))
        active.set(op)
        try {
            return block()
        } finally {
            // Cleared before the record is built, so stages run by the sink are not traced.
            active.remove()
            val record = Record(
                operation = op.id,
                reason = op.reason,
                inputId = op.input,
                thread = Thread.currentThread().name,
                startedNanos = op.started,
                elapsedNanos = System.nanoTime() - op.started,
                queries = op.queries,
                publishes = op.publishes,
                candidateFingerprint = op.fingerprint,
                reorder = op.reorder,
                stages = op.timings.map { entry ->
                    Stage(
                        entry.key,
                        entry.value.calls,
                        entry.value.inclusive,
                        entry.value.exclusive,
                    )
                },
                sampledHeapBytes = Runtime.getRuntime().run { totalMemory() - freeMemory() },
            )
            synchronized(records) {
                records.addLast(record)
                while (records.size > 256) records.removeFirst()
            }
            // A failing sink is ignored, so the block's result or exception still propagates.
            runCatching { sink?.invoke(record) }
        }
    }

    /**
     * Exclusive time subtracts nested stages. For example, a 10 ms stage holding a 4 ms child
     * records 10 inclusive and 6 exclusive for itself, and 4 and 4 for the child.
     */
    fun <T> stage(name: String, block: () -> T): T {
        if (!enabled) return block()
        val operation = active.get() ?: return block()
        val frame = Frame(name, System.nanoTime())
        operation.frames.addLast(frame)
        try {
            return block()
        } finally {
            val elapsed = System.nanoTime() - frame.start
            operation.frames.removeLast()
            // Credits this stage's time to the enclosing frame so that frame's exclusive time
            // excludes it.
            operation.frames.lastOrNull()?.let { it.children += elapsed }
            val timing = operation.timings.getOrPut(name) { Timing() }
            timing.calls++
            timing.inclusive += elapsed
            timing.exclusive += (elapsed - frame.children).coerceAtLeast(0)
        }
    }

    fun <T> query(block: () -> T): T {
        if (!enabled) return block()
        // Each query is counted and also timed as the personalization_merge stage.
        active.get()?.let { it.queries++ }
        return stage("personalization_merge", block)
    }

    /**
     * Fingerprints text, consumed end and confidence group of every visible candidate, so any
     * reorder or change alters it.
     */
    fun publish(lookup: PinyinLookup) {
        if (!enabled) return
        val op = active.get() ?: return
        op.publishes++
        val fingerprint = digest(lookup.visibleCandidates.asSequence()
            .flatMap {
                sequenceOf(
                    it.text,
                    it.consumedRawEnd.toString(),
                    it.confidenceGroup.toString(),
                )
            })
        op.fingerprint = fingerprint
        synchronized(records) {
            val key = op.scope to op.input
            val before = published.put(key, fingerprint)
            while (published.size > 64) published.remove(published.keys.first())
            // A reorder is classified only when the same scope and input was published before with
            // a different fingerprint.
            if (before != null && before != fingerprint) {
                op.reorder = when (op.reason) {
                    "LEXICON_READY", "VIEW_REBIND", "RESUME" -> "LIFECYCLE"
                    "REFRESH", "SAME_STATE" -> "UNEXPECTED"
                    else -> "INPUT_OR_COMMIT"
                }
            }
        }
    }

    data class Stage(
        val name: String,
        val calls: Int,
        val inclusiveNanos: Long,
        val exclusiveNanos: Long,
    )

    data class Record(
        val operation: Long,
        val reason: String,
        val inputId: String,
        val thread: String,
        val startedNanos: Long,
        val elapsedNanos: Long,
        val queries: Int,
        val publishes: Int,
        val candidateFingerprint: String,
        val reorder: String,
        val stages: List<Stage>,
        val sampledHeapBytes: Long,
    )

    private class Timing(var calls: Int = 0, var inclusive: Long = 0, var exclusive: Long = 0)
    private class Frame(val name: String, val start: Long, var children: Long = 0)
    /**
     * Per-operation state touched only by its own thread, so it needs no locking.
     */
    private class Operation(val id: Long, val reason: String, val scope: Int, val input: String) {
        val started = System.nanoTime()
        val frames = ArrayDeque<Frame>()
        val timings = linkedMapOf<String, Timing>()
        var publishes = 0
        var queries = 0
        var fingerprint = ""
        var reorder = "NONE"
    }
}
