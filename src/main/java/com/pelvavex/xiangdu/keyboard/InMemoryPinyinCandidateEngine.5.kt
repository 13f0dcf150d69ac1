/*
 * Splits raw pinyin keystrokes into syllable paths by walking a syllable trie depth-first from a
 * start position. Exact paths go straight to wordEdgesEmit, while paths that carry a fuzzy or typo
 * cost go to wordEdgesDefer. For each (node, position) the walk builds a Frontier of candidate
 * branches, and Frontier.branch fills in each branch's mappings lazily. Frontiers are cached per
 * query in QueryTraversal and, when a PrefixReuse is given, across queries keyed by the upcoming
 * raw fragment. Fuzzy and typo match maps are cached per raw position in caller-owned arrays, and
 * wordEdgesDiverse picks a round-robin mix of the resulting steps.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.TreeSet
import kotlin.jvm.internal.Ref

class InMemoryPinyinCandidateEngine internal constructor(
    private val config: PinyinDecodeConfig,
    private val fuzzyRules: PinyinFuzzyRules,
) : PinyinCandidateEngine {

    /**
     * Holds the scratch state for one query: cached frontiers keyed by the packed Long from
     * wordEdgesWalk, and one Span per raw index so that match results are computed once per
     * position.
     */
    internal class QueryTraversal(raw: String, syllableCount: Int) {
        val frontiers = Bounded<Long, Frontier>(4096)
        val spans = Array(raw.length) { Span(raw, it, syllableCount) }
    }

    /**
     * Only exact paths (both costs zero) are deduplicated, counted against
     * maxTraversalStatesPerStart and extended by recursion. Transitions or swaps that add a cost
     * are handed to wordEdgesDefer with their summed costs. The Ref holders and the mutable
     * collections are shared across the whole recursion, so each call sees the updates made by the
     * others.
     */
    private fun wordEdgesWalk(
        raw: String,
        start: Int,
        node: Node,
        position: Int,
        prefix: List<PinyinSyllableMapping>,
        fuzzyCost: Int,
        typoCost: Int,
        visited: MutableSet<StateKey>,
        results: MutableList<PinyinDecodeStep>,
        work: Work,
        reach: Ref.IntRef,
        pending: TreeSet<Pending>,
        deferred: TreeSet<Pending>,
        pendingByKey: MutableMap<StateKey, Pending>,
        nextSequence: Ref.LongRef,
        bestCost: MutableMap<StateKey, Double>,
        comparator: Comparator<Pending>,
        expansionLimit: Ref.IntRef,
        traversal: QueryTraversal,
        fuzzyCache: Array<Map<String, List<PinyinSyllableMapping>>?>,
        typoCache: Array<Map<String, List<PinyinSyllableMapping>>?>,
        reuse: PrefixReuse?,
    ) {
        // Stops before any mapping could push the path past the word length limit.
        if (prefix.size >= config.maxWordSyllables) return
        if (fuzzyCost == 0 && typoCost == 0) {
            // Two prefixes that reach the same node and position with the same JIANPIN and PARTIAL
            // counts count as one state, so only the first one that arrives is expanded.
            val stateKey = StateKey(
                node,
                position,
                prefix.count { it.type == PinyinEdgeType.JIANPIN },
                prefix.count { it.type == PinyinEdgeType.PARTIAL },
                0,
                0,
            )
            if (!visited.add(stateKey)) return
            expansionLimit.element += 1
            // Once this start has used up its budget, work.exhausted is set and the walk unwinds.
            // The per-branch check further down also stops sibling branches.
            if (expansionLimit.element > config.maxTraversalStatesPerStart) {
                work.exhausted = true
                return
            }
            work.exact += 1
        }
        // Records the farthest raw index this start looked at, using the same 13-character width
        // as the fragment window below.
        reach.element = maxOf(reach.element, (position + 13))
        if (node.branches.isEmpty()) return
        // Typo matching is tried only on an exact path and only while the query-wide typo state
        // count is under its cap. This keeps typos from stacking on an already approximate path.
        val useTypo = config.maxTypoEditDistance > 0 && fuzzyCost == 0 && typoCost == 0 &&
            work.typo < config.maxTypoTraversalStatesPerQuery
        // Jianpin and digraph mappings are offered only while the prefix is shorter than
        // maxJianpinSyllables.
        val canJianpin = prefix.size < config.maxJianpinSyllables
        // Packs node id, position and both flags into one per-query cache key.
        val traversalKey = (node.id.toLong() shl 9) or (position.toLong() shl 2) or
            (if (useTypo) 2L else 0L) or (if (canJianpin) 1L else 0L)
        // Frontiers are cached per query; on a miss the shared prefix cache is tried.
        var frontier = traversal.frontiers[traversalKey]
        // The fragment holds the position plus up to 13 following characters, and it keys the
        // shared reuse maps. It is built only on a per-query miss when a PrefixReuse exists.
        val fragment = if (frontier == null && reuse != null) Fragment(
            position,
            raw.substring(position, minOf(raw.length, position + 13)),
        ) else null
        val frontierKey = fragment?.let { FrontierKey(node, it, useTypo, canJianpin) }
        if (frontier == null && frontierKey != null) frontier = reuse?.frontier?.get(frontierKey)
        // A hit from either cache is counted, because the per-query lookup above also lands here.
        if (frontier != null && reuse != null) reuse.frontierHits = reuse.frontierHits + 1
        if (frontier == null) frontier = run {
        // Fuzzy matches depend only on raw and position, not on the node, so one entry per
        // position serves every node in this query. It is filled from the reuse map first and from
        // fuzzyRules otherwise, and a newly generated result is also written back to reuse.
        val fuzzyStates = fuzzyCache[position] ?: run {
            val states = fragment?.let { reuse?.fuzzy?.get(it) }
                ?: fuzzyRules.matchesAt(raw, position, config.fuzzyPenalty)
                    .also { generated -> fragment?.let { reuse?.fuzzy?.set(it, generated) } }
            fuzzyCache[position] = states
            states
        }
        // When typo matching is off, the map is empty and nothing is cached for this position.
        val typoStates = if (!useTypo) emptyMap() else typoCache[position] ?: run {
            val generated = fragment?.let { reuse?.typo?.get(it) }
                ?: PinyinTypoRules.matchesAt(raw, position, config.typoPenalty, config.adjacentKeyTypoPenalty)
                    .also { computedTypo -> fragment?.let { reuse?.typo?.set(it, computedTypo) } }
            typoCache[position] = generated
            generated
        }
        val current = raw[position]
        val span = traversal.spans[position]
        // Exact branches are the children keyed by the typed character, ordered by the match order
        // that Span reports for them.
        val exact = node.branches[current].orEmpty().sortedBy { (text, next) ->
            span.match(text, next.syllableId).order
        }
        // Takes the first letters of the fuzzy and typo match texts, skipping the typed character,
        // whose branches are already in exact.
        val prefixTexts = buildList {
            addAll(fuzzyStates.keys.map { it.first() })
            addAll(typoStates.keys.map { it.first() })
        }.distinct().filter { it != current }
        // Only children whose full text appears as a fuzzy or typo key are kept, so every
        // approximate branch has a mapping to offer.
        val approximate = prefixTexts.flatMap { prefix -> node.branches[prefix].orEmpty().filter { it.first in fuzzyStates || it.first in typoStates } }
        Frontier(span, canJianpin, exact + approximate, fuzzyStates, typoStates)
            .also { frontierKey?.let { key -> reuse?.frontier?.set(key, it) } }
        }
        // A frontier taken from the shared cache is also stored per query, so later visits skip
        // the fragment lookup.
        traversal.frontiers[traversalKey] = frontier
        val size = frontier.next.size
        for (index in 0 until size) {
            val branch = frontier.branch(index)
            val next = branch.node
            // A swap adds two mappings at typo cost 1, so it is offered only on an exact path with
            // room for two more syllables.
            if (typoCost == 0 && fuzzyCost == 0 && config.maxTypoEditDistance > 0 &&
                prefix.size + 2 <= config.maxWordSyllables
            ) branch.swaps.forEach { swap ->
                wordEdgesDefer(
                    pending,
                    deferred,
                    nextSequence,
                    bestCost,
                    comparator,
                    pendingByKey,
                    work,
                    swap.node,
                    swap.mappings.last().rawEnd,
                    prefix + swap.mappings,
                    0,
                    1,
                )
            }
            branch.transitions.forEach { mapping ->
                val mappings = prefix + mapping
                val nextFuzzy = fuzzyCost + (mapping.fuzzy?.fuzzyCount ?: 0)
                val nextEdit = typoCost + (mapping.typo?.editDistance ?: 0)
                // A path may use fuzzy edits or typo edits but never both. For example, fuzzy 1
                // with edit 0 is deferred, while fuzzy 1 with edit 1 is dropped.
                if (nextFuzzy > config.maxFuzzyEdgesPerPath ||
                    nextEdit > config.maxTypoEditDistance ||
                    (nextFuzzy > 0 && nextEdit > 0)
                ) return@forEach
                if (nextFuzzy > 0 || nextEdit > 0) {
                    wordEdgesDefer(
                        pending,
                        deferred,
                        nextSequence,
                        bestCost,
                        comparator,
                        pendingByKey,
                        work,
                        next,
                        mapping.rawEnd,
                        mappings,
                        nextFuzzy,
                        nextEdit,
                    )
                    return@forEach
                }
                wordEdgesEmit(
                    raw,
                    start,
                    reuse,
                    results,
                    work,
                    next,
                    mapping.rawEnd,
                    mappings,
                    0,
                )
                // Recursion stops at the end of the input and after a PARTIAL mapping, so a
                // partial syllable can only end a path.
                if (mapping.rawEnd < raw.length && mapping.type != PinyinEdgeType.PARTIAL) {
                    wordEdgesWalk(
                        raw,
                        start,
                        next,
                        mapping.rawEnd,
                        mappings,
                        0,
                        0,
                        visited,
                        results,
                        work,
                        reach,
                        pending,
                        deferred,
                        pendingByKey,
                        nextSequence,
                        bestCost,
                        comparator,
                        expansionLimit,
                        traversal,
                        fuzzyCache,
                        typoCache,
                        reuse,
                    )
                }
            }
            // Unlike the check above, which fires once the count exceeds the limit, this stops the
            // remaining siblings as soon as the limit is reached.
            if (typoCost == 0 && fuzzyCost == 0 &&
                expansionLimit.element >= config.maxTraversalStatesPerStart
            ) return
        }
    }

    /**
     * Groups steps by raw end and remaining completion syllables, keeping first-seen order, then
     * takes one step from each group per round. For example, groups [a1, a2] and [b1] with a limit
     * of 3 give a1, b1, a2. A limit of zero or less gives an empty list.
     */
    private fun wordEdgesDiverse(
        steps: List<PinyinDecodeStep>,
        maxSegmentations: Int,
    ): List<PinyinDecodeStep> {
        val groups = steps.groupBy { it.rawEnd to (it.completion?.remainingSyllables?.size ?: 0) }
            .values.map { it.iterator() }.toMutableList()
        return buildList {
            while (size < maxSegmentations && groups.any { it.hasNext() }) groups.forEach {
                if (it.hasNext() && size < maxSegmentations) add(it.next())
            }
        }
    }

    /**
     * Builds each branch once and memoizes it in computed, so repeated visits to a cached frontier
     * reuse its mappings and swaps.
     */
    private fun Frontier.branch(index: Int): Branch = computed[index] ?: let {
        val raw = span.raw
        val position = span.position
        val (text, next) = next[index]
        val swaps = buildList {
            // Detects a transposition across a syllable boundary: raw holds text without its last
            // letter, then some letter c, then text's last letter. For example, text "ni" at 0 in
            // "nhiao" has c = 'h'. If next has "hao" under 'h', and raw from index 3 is "ao", the
            // result is "ni" (0 to 2) carrying a TRANSPOSITION typo over 0 to 5, followed by "hao"
            // (2 to 5).
            if (position + text.length < raw.length &&
                raw.regionMatches(position, text, 0, text.length - 1) &&
                raw[position + text.length] == text.last()
            ) {
                val currentIndex = position + text.length - 1
                val current = raw[currentIndex]
                val following = raw[currentIndex + 1]
                // Swapping two equal letters changes nothing, so no swap is produced.
                if (current == following) return@buildList
                next.branches[current].orEmpty().forEach { (swappedText, swappedNode) ->
                    val end = position + text.length + swappedText.length
                    if (end <= raw.length && raw.regionMatches(position + text.length + 1, swappedText, 1, swappedText.length - 1)) {
                        add(
                            Swap(
                                swappedNode,
                                listOf(
                                    PinyinSyllableMapping(
                                        position,
                                        position + text.length,
                                        text,
                                        PinyinEdgeType.FULL,
                                        typo = PinyinTypoMatch(
                                            raw.substring(position, end),
                                            PinyinTypoOperation.TRANSPOSITION,
                                            config.typoPenalty,
                                            typoEnd = end,
                                        ),
                                    ),
                                    PinyinSyllableMapping(
                                        position + text.length,
                                        end,
                                        swappedText,
                                        PinyinEdgeType.FULL,
                                    ),
                                ),
                            ),
                        )
                    }
                }
            }
        }
        // Mappings are gathered in a fixed order: exact full, exact partial, then digraph and
        // jianpin when allowed, then fuzzy and typo mappings for this branch text.
        val mappings = mutableListOf<PinyinSyllableMapping>()
        val exact = span.match(text, next.syllableId)
        exact.full?.also(mappings::add)
        exact.partial?.also(mappings::add)
        if (canJianpin) {
            exact.digraph?.also(mappings::add)
            exact.jianpin?.also(mappings::add)
        }
        mappings += fuzzy[text].orEmpty()
        mappings += typo[text].orEmpty()
        Branch(next, mappings, swaps).also { computed[index] = it }
    }
}
