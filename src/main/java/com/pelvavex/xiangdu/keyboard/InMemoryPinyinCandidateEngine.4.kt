/*
 * Turns raw pinyin input into decode steps by walking a syllable trie from `root`, one start
 * offset at a time. For each start, `wordEdges` first runs an exact walk. It then expands deferred
 * fuzzy states and after them deferred typo states, each taken from a bounded priority queue.
 * `wordEdgesDefer` fills those queues and keeps the cheapest state per `StateKey`, while
 * `wordEdgesEmit` turns trie nodes into word and completion steps. An optional `PrefixReuse`
 * carries emitted steps and whole per-start batches between calls, so that longer input which
 * extends an earlier prefix reuses the earlier work and its counters.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.TreeSet
import kotlin.jvm.internal.Ref

/**
 * 本地内存候选引擎实现。
 *
 * 它使用 trie 保存拼音到词条的映射。用户继续输入时会复用前缀图层。
 */
class InMemoryPinyinCandidateEngine(
    private val config: PinyinDecodeConfig = PinyinDecodeConfig(),
) : PinyinCandidateEngine {

    /**
     * Shared trie root; every fresh walk in `wordEdges` begins here with empty mappings and zero
     * fuzzy and typo counts.
     */
    private val root = Node()

    /**
     * A phrase that can be reached from a node although only some of its syllables have been
     * typed; `remaining` lists the untyped syllables, and its size sets the completion penalty.
     */
    private class Completion(
        val word: Word,
        val remaining: List<String>,
    )

    /**
     * Per-query traversal state: a bounded frontier map plus one `Span` for each index of the raw
     * input.
     */
    private class QueryTraversal(raw: String, syllableCount: Int) {
        val frontiers = Bounded<Long, Frontier>(4096)
        val spans = Array(raw.length) { index -> Span(raw, index, syllableCount) }
    }

    /** 推迟展开的模糊或纠错状态。 */
    private class Pending(
        val node: Node,
        val end: Int,
        val mappings: List<PinyinSyllableMapping>,
        val fuzzyCount: Int,
        val typoCount: Int,
        val serial: Long,
    ) {
        /**
         * Either flag makes a state sort later in the deferred order (false sorts before true),
         * and both flags are part of its `StateKey`.
         */
        val abbreviated: Boolean = mappings.any { it.type == PinyinEdgeType.JIANPIN }
        val partial: Boolean = mappings.lastOrNull()?.type == PinyinEdgeType.PARTIAL
    }

    /**
     * Identity of a traversal state used for deduplication; the mappings and serial are left out,
     * so two paths that reach the same node, end, flags and counts compete as one state.
     */
    private data class StateKey(
        val node: Node,
        val end: Int,
        val abbreviated: Boolean,
        val partial: Boolean,
        val fuzzyCount: Int,
        val typoCount: Int,
    )

    private fun wordEdges(
        raw: String,
        start: Int,
        fuzzyCache: Array<MutableMap<String, List<PinyinSyllableMapping>>>,
        typoCache: Array<MutableMap<String, List<PinyinSyllableMapping>>>,
        work: Work,
        reuse: PrefixReuse?,
        traversal: QueryTraversal,
    ): List<PinyinDecodeStep> {
        /**
         * The cached batch is valid only if the same typo budget had been spent before it and the
         * current input strictly extends the prefix it consumed. For example, a batch saved with
         * prefix "ni" serves input "nih" but not "ni".
         */
        val cached = reuse?.batches?.get(start)
        if (reuse != null && cached != null &&
            cached.typoBefore == work.typo && raw.length > cached.prefix.length && raw.startsWith(cached.prefix)
        ) {
            // Replaying the stored counter deltas keeps the per-query budgets, such as `work.typo`
            // against `maxTypoTraversalStatesPerQuery`, the same as if the walk had been run
            // again.
            work.exact += cached.exact
            work.reusedExact += cached.exact
            work.fuzzy += cached.fuzzy
            work.reusedFuzzy += cached.fuzzy
            work.typo += cached.typo
            work.reusedTypo += cached.typo
            work.completions += cached.completions
            work.reusedCompletions += cached.completions
            work.exhausted = work.exhausted || cached.exhausted
            reuse.batchHits += 1
            return cached.edges
        }
        /**
         * Baselines; the differences from these values are saved with the batch so that a later
         * reuse can replay them.
         */
        val exact0 = work.exact
        val fuzzy0 = work.fuzzy
        val typo0 = work.typo
        val completion0 = work.completions
        /**
         * `end` starts at `start` and is handed to every walk call, which may move it; after all
         * walks it marks how much of the input the batch depends on.
         */
        val end = Ref.IntRef()
        end.element = start
        val edges = mutableListOf<PinyinDecodeStep>()
        val pops = Ref.IntRef()
        val statePushCount = Ref.LongRef()
        /**
         * Cheapest first: fewer typos, fewer fuzzy matches, non-partial, non-abbreviated, further
         * end, more syllables. The unique serial breaks ties, so the TreeSet never treats two
         * distinct states as equal.
         */
        val order = compareBy<Pending> { it.typoCount }
            .thenBy { it.fuzzyCount }
            .thenBy { it.partial }
            .thenBy { it.abbreviated }
            .thenByDescending { it.end }
            .thenByDescending { it.mappings.size }
            .thenBy { it.serial }
        val deferredFuzzy = TreeSet(order)
        val deferredTypo = TreeSet(order)
        /**
         * These maps and the visited set are shared by every walk for this start. Entries stay
         * after a state is polled, so an already expanded state is not queued again at the same or
         * a higher cost.
         */
        val bestDeferredCosts = linkedMapOf<StateKey, Double>()
        val pendingByKey = linkedMapOf<StateKey, Pending>()
        val visited = linkedSetOf<StateKey>()
        wordEdgesWalk(
            visited, pops, work, end, traversal, reuse, raw, fuzzyCache, typoCache, deferredTypo, deferredFuzzy,
            statePushCount, bestDeferredCosts, order, pendingByKey, start, edges, root, start, emptyList(), 0, 0,
        )
        var fuzzyPops = 0
        /**
         * The post-increment checks the count before raising it, so at most
         * `maxFuzzyTraversalStatesPerStart` fuzzy states are expanded.
         */
        while (deferredFuzzy.isNotEmpty() && fuzzyPops++ < config.maxFuzzyTraversalStatesPerStart) {
            val pending = deferredFuzzy.pollFirst()!!
            work.fuzzy += 1
            wordEdgesEmit(raw, start, reuse, edges, work, pending.node, pending.end, pending.mappings, pending.fuzzyCount)
            // A partial last syllable can only end a path, and no input remains once `end` reaches
            // `raw.length`, so only other states continue walking.
            if (pending.end < raw.length && pending.mappings.last().type != PinyinEdgeType.PARTIAL) {
                wordEdgesWalk(
                    visited, pops, work, end, traversal, reuse, raw, fuzzyCache, typoCache, deferredTypo,
                    deferredFuzzy, statePushCount, bestDeferredCosts, order, pendingByKey, start, edges,
                    pending.node, pending.end, pending.mappings, pending.fuzzyCount, 0,
                )
            }
        }
        var typoPops = 0
        /**
         * Typo expansion is capped per start and also by the typo count for the whole query, which
         * includes counts replayed from reused batches.
         */
        while (deferredTypo.isNotEmpty() && typoPops < config.maxTypoTraversalStatesPerStart && work.typo < config.maxTypoTraversalStatesPerQuery) {
            val pending = deferredTypo.pollFirst()!!
            typoPops += 1
            work.typo += 1
            wordEdgesEmit(raw, start, reuse, edges, work, pending.node, pending.end, pending.mappings, 0)
            if (pending.end < raw.length && pending.mappings.last().type != PinyinEdgeType.PARTIAL) {
                wordEdgesWalk(
                    visited, pops, work, end, traversal, reuse, raw, fuzzyCache, typoCache, deferredTypo,
                    deferredFuzzy, statePushCount, bestDeferredCosts, order, pendingByKey, start, edges,
                    pending.node, pending.end, pending.mappings, 0, pending.typoCount,
                )
            }
        }
        /**
         * States still queued were never explored, so the result is marked as possibly incomplete.
         */
        if (deferredTypo.isNotEmpty() || deferredFuzzy.isNotEmpty()) work.exhausted = true
        /**
         * Ranks exact phrase entries first, then other exact steps, then fuzzy steps by fuzzy
         * count (1 fuzzy gives 3, 2 give 4), and completions last at 5. `distinctBy` keeps the
         * best-ranked step for each end, text and pinyin.
         */
        val prioritized = edges.sortedWith(
            compareBy<PinyinDecodeStep> { edge ->
                when {
                    edge.completion != null -> 5
                    edge.fuzzyCount == 0 && edge.phraseEntry != null -> 1
                    edge.fuzzyCount == 0 -> 2
                    else -> 2 + edge.fuzzyCount
                }
            }.thenBy { it.typoCount }
                .thenBy { it.completion != null }
                .thenBy { it.type }
                .thenBy { it.lexicalScore }
                .thenBy { it.lexiconPinyin.length }
                .thenBy { it.rawEnd }
                .thenBy { it.rawEnd != raw.length }
                .thenByDescending { it.text.length }
                .thenByDescending { it.phraseEntry != null }
                .thenBy { it.text },
        ).distinctBy { edge -> Triple(edge.rawEnd, edge.text, edge.lexiconPinyin) }
        /**
         * Each bucket is filtered from the ranked list, so the order within a bucket follows the
         * ranking above.
         */
        val result = buildList<PinyinDecodeStep> {
            // 完整词、补全、模糊、纠错各自按配置限额取边。
            addAll(wordEdgesDiverse(prioritized.filter { step -> step.fuzzyCount == 0 && step.typoCount == 0 && step.completion == null }, config.maxEdgesPerStart))
            addAll(wordEdgesDiverse(prioritized.filter { step -> step.fuzzyCount == 0 && step.typoCount == 0 && step.completion != null }, config.maxCompletionEdgesPerStart))
            addAll(wordEdgesDiverse(prioritized.filter { stepx -> stepx.fuzzyCount > 0 }, config.maxFuzzyEdgesPerStart))
            addAll(wordEdgesDiverse(prioritized.filter { bs -> bs.typoCount > 0 && bs.completion == null }, config.maxTypoEdgesPerStart))
            addAll(wordEdgesDiverse(prioritized.filter { bs -> bs.typoCount > 0 && bs.completion != null }, config.maxCompletionEdgesPerStart))
        }
        /**
         * The batch is saved only when the walks stopped before the end of the input, so its
         * prefix is shorter than any input it later serves.
         */
        if (reuse != null && end.element < raw.length) {
            reuse.batches[start] = LexicalBatch(
                prefix = raw.take(end.element),
                typoBefore = typo0,
                edges = result,
                exact = work.exact - exact0,
                fuzzy = work.fuzzy - fuzzy0,
                typo = work.typo - typo0,
                completions = work.completions - completion0,
                exhausted = work.exhausted,
            )
        }
        return result
    }

    private fun wordEdgesDefer(
        deferredTypo: TreeSet<Pending>,
        deferredFuzzy: TreeSet<Pending>,
        serial: Ref.LongRef,
        bestCosts: MutableMap<StateKey, Double>,
        order: Comparator<Pending>,
        pendingByKey: MutableMap<StateKey, Pending>,
        work: Work,
        node: Node,
        end: Int,
        mappings: List<PinyinSyllableMapping>,
        fuzzyCount: Int,
        typoCount: Int,
    ) {
        // Any typo sends a state to the typo queue, even when the state also has fuzzy matches.
        val queue = if (typoCount > 0) deferredTypo else deferredFuzzy
        val limit = if (typoCount > 0) {
            config.maxTypoTraversalStatesPerStart
        } else {
            config.maxFuzzyTraversalStatesPerStart
        }
        val pending = Pending(node, end, mappings, fuzzyCount, typoCount, serial.element++)
        val key = StateKey(node, end, pending.abbreviated, pending.partial, fuzzyCount, typoCount)
        // Cost is the summed fuzzy and typo penalties of the path; for example, two fuzzy mappings
        // of 0.2 each give 0.4.
        val cost = mappings.sumOf { mapping ->
            (mapping.fuzzy?.scorePenalty ?: 0.0) + (mapping.typo?.scorePenalty ?: 0.0)
        }
        // 同一状态已有不更差的代价时不再入队。
        if ((bestCosts[key] ?: Double.POSITIVE_INFINITY) <= cost) return
        // A full queue rejects a state that orders no better than its current worst, and records
        // that the result may be incomplete.
        if (queue.size >= limit && order.compare(pending, queue.last()) >= 0) {
            work.exhausted = true
            return
        }
        // A cheaper path to the same key replaces the queued state instead of adding a second one.
        pendingByKey[key]?.let { previous -> queue.remove(previous) }
        bestCosts[key] = cost
        pendingByKey[key] = pending
        queue.add(pending)
        if (queue.size > limit) {
            // 超出容量时丢弃最差的状态。
            val dropped = queue.pollLast()!!
            val droppedKey = StateKey(
                dropped.node,
                dropped.end,
                dropped.abbreviated,
                dropped.partial,
                dropped.fuzzyCount,
                dropped.typoCount,
            )
            // The maps are cleared only if they still point to the dropped object; a replacement
            // stored under the same key must keep its cost.
            if (pendingByKey[droppedKey] === dropped) {
                pendingByKey.remove(droppedKey)
                bestCosts.remove(droppedKey)
            }
            work.exhausted = true
        }
    }

    private fun wordEdgesEmit(
        raw: String,
        start: Int,
        reuse: PrefixReuse?,
        edges: MutableList<PinyinDecodeStep>,
        work: Work,
        node: Node,
        end: Int,
        mappings: List<PinyinSyllableMapping>,
        fuzzyCount: Int,
    ) {
        // A node contributes only if it holds words, or if the input ends here and the node has
        // completions.
        if (node.words.isEmpty() && (end != raw.length || node.completions.isEmpty())) return
        val abbreviated = mappings.any { it.type == PinyinEdgeType.JIANPIN }
        // Abbreviation takes precedence over partial when a path mixes mapping types.
        val type = when {
            abbreviated -> PinyinEdgeType.JIANPIN
            mappings.any { it.type == PinyinEdgeType.PARTIAL } -> PinyinEdgeType.PARTIAL
            else -> PinyinEdgeType.FULL
        }
        // 无模糊、从头覆盖整段输入的全拼可展示更多候选。
        val limit = if (fuzzyCount == 0 && start == 0 && end == raw.length && type == PinyinEdgeType.FULL) {
            config.maxVisibleCandidates
        } else {
            config.maxCandidatesPerSpan
        }
        // `take` comes after the filter, so the limit counts only eligible words. An abbreviated
        // path needs at least two syllables and a word that allows abbreviation.
        node.words.asSequence()
            .filter { word -> !abbreviated || word.abbreviatedAllowed && mappings.size >= 2 }
            .take(limit)
            .forEach { word ->
                val key = if (reuse == null) null else EdgeKey(word, start, end, type, mappings, null)
                val cachedStep = if (reuse != null && key != null) reuse.emitted[key] else null
                if (cachedStep != null && reuse != null) reuse.edgeHits += 1
                edges += cachedStep ?: PinyinDecodeStep(
                    start,
                    end,
                    type,
                    word.candidate.pinyin,
                    word.candidate.text,
                    word.candidate.rank,
                    mappings,
                    word.lexicalScore,
                    phraseEntry = word.candidate.phraseEntry,
                    uncertainReading = word.candidate.uncertainReading,
                    strongExact = word.strongExact,
                    evidence = word.evidence,
                ).also { step ->
                    if (key != null && reuse != null) reuse.emitted[key] = step
                }
            }
        // Completions are offered only at the end of the input, never on abbreviated paths, and
        // only once at least `minCompletionRawChars` characters have been consumed from `start`.
        if (end == raw.length && !abbreviated && end - start >= config.minCompletionRawChars) {
            for (completion in node.completions) {
                val word = completion.word
                val key = if (reuse == null) {
                    null
                } else {
                    EdgeKey(word, start, end, PinyinEdgeType.PARTIAL, mappings, completion.remaining)
                }
                val cachedStep = if (reuse != null && key != null) reuse.emitted[key] else null
                if (cachedStep != null && reuse != null) reuse.edgeHits += 1
                // The penalty grows with the number of untyped syllables; with 2 remaining and a
                // penalty of 0.5, it is 1.0.
                edges += cachedStep ?: PinyinDecodeStep(
                    start,
                    end,
                    PinyinEdgeType.PARTIAL,
                    word.candidate.pinyin,
                    word.candidate.text,
                    word.candidate.rank,
                    mappings,
                    word.lexicalScore,
                    PinyinPhraseCompletion(
                        completion.remaining,
                        completion.remaining.size * config.completionPenalty,
                    ),
                    phraseEntry = word.candidate.phraseEntry,
                    uncertainReading = word.candidate.uncertainReading,
                    evidence = word.evidence,
                ).also { step ->
                    if (key != null && reuse != null) reuse.emitted[key] = step
                }
                // Counted for every completion emitted, whether the step was built fresh or taken
                // from the cache, so that `wordEdges` can store the delta.
                work.completions += 1
            }
        }
    }
}
