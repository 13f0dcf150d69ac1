/*
 * Decodes typed pinyin into Chinese candidates from a syllable trie built once from the lexicon.
 * lookup always decodes from scratch. lookupIncremental keeps a PrefixReuse state across
 * keystrokes and replays results cached per normalized prefix; resetComposition drops that state.
 * Nine-key queries go to a lazily built decoder that walks the same trie. Whole-word and
 * single-character lists are built as one-step paths and memoized per key.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.PriorityQueue
import java.util.TreeSet
import kotlin.jvm.internal.Ref
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

internal class InMemoryPinyinCandidateEngine(
    lexicon: PinyinLexicon,
    private val segmenter: PinyinSegmenter = PinyinSegmenter(),
    private val config: PinyinDecodeConfig = PinyinDecodeConfig(),
) : PinyinCandidateEngine {
    private companion object {
        /**
         * Walks the trie depth first, reporting each node's words before descending into every
         * child of every branch, so the callback sees every word under node.
         */
        fun visit(
            add: (PinyinCandidate, List<String>, Double) -> Unit,
            node: Node,
        ) {
            node.words.forEach { word -> add(word.candidate, word.pronunciation, word.lexicalScore) }
            node.branches.values.forEach { destinations -> destinations.forEach { (_, child) -> visit(add, child) } }
        }
    }

    /**
     * Snapshot kept per normalized prefix: the lookup plus the minimum array current when it was
     * decoded, so a replay restores both.
     */
    private class PrefixResult(
        lookup: PinyinLookup,
        val minimum: IntArray,
    ) {
        // A restored lookup reports fresh decode statistics.
        val restoredLookup: PinyinLookup = lookup.copy(stats = PinyinDecodeStats())
    }

    /**
     * Null until lookupIncremental first runs and again after resetComposition.
     */
    private var prefixReuse: PrefixReuse? = null
    private val wholeWordInventory = mutableMapOf<String, MutableList<Word>>()
    /**
     * Number of distinct syllable ids assigned by buildSyllableTrie; declared before root so the
     * trie build's count is not reset afterwards.
     */
    private var syllableCount = 0
    private val dailyWords = lexicon.daily.byPinyin
        .mapValues { (_, entries) -> entries.mapTo(hashSetOf()) { it.text } }
    private val root: Node = PinyinRuntimeTrace.stage("trie_construction") {
        buildSyllableTrie(lexicon)
    }
    /**
     * Keeps only first-level words that are one Han character, canonically valid and spelled
     * exactly as their branch syllable: under the branch "ma", a word whose pinyin is "ma"
     * qualifies, and one with other pinyin does not.
     */
    private val singleCharacterInventory = root.branches.values.flatten().associate { (syllable, node) ->
        syllable to node.words.filter { word ->
            word.evidence.hanCharacters == 1 &&
                word.evidence.canonicalValid &&
                word.candidate.pinyin == syllable
        }
    }
    private val fuzzyRules = PinyinFuzzyRules
    /**
     * Built on first use; prepareNineKey forces construction before the first query.
     */
    private val nineKey by lazy {
        NineKeyPinyinDecoder(config) { add -> visit(add, root) }
    }

    internal fun prepareNineKey() {
        nineKey
    }

    private val singleCharacterPages = Bounded<String, List<PinyinCandidate>>(32)
    private val wholeWordPages = Bounded<String, List<PinyinCandidate>>(32)
    private val appendReuseCrossover: Int = 22

    /**
     * The isCurrent check is always true, and checkNotNull throws if the decoder still returns
     * null.
     */
    internal fun lookupNineKey(
        query: NineKeyQuery,
        learning: PinyinPersonalization?,
    ): PinyinLookup = checkNotNull(nineKey.lookup(query, learning) { true })

    /**
     * Returns whatever the decoder returns, including null, with the caller's isCurrent check
     * passed through.
     */
    internal fun lookupCurrentNineKey(
        query: NineKeyQuery,
        learning: PinyinPersonalization?,
        isCurrent: () -> Boolean,
    ): PinyinLookup? = nineKey.lookup(query, learning, isCurrent)

    private fun wholeWords(raw: String): List<PinyinCandidate> {
        // Returns empty before the memo is consulted when raw has no inventory entry.
        val words = wholeWordInventory[raw] ?: return emptyList()
        wholeWordPages[raw]?.let { return it }
        // Highest lexical score first, rank breaks ties, and distinctBy keeps only the best word
        // per text.
        return words
            .sortedWith(compareByDescending<Word> { it.lexicalScore }.thenBy { it.candidate.rank })
            .distinctBy { it.candidate.text }
            .map { word ->
                var offset = 0
                // Mappings run back to back from zero by syllable length: pronunciation [xi, an]
                // gives spans 0–2 and 2–4, while the single step spans all of raw.
                val mappings = word.pronunciation.map { syllable ->
                    PinyinSyllableMapping(offset, offset + syllable.length, syllable, PinyinEdgeType.FULL).also {
                        offset += syllable.length
                    }
                }
                candidate(
                    path = Path(
                        listOf(
                            PinyinDecodeStep(
                                0,
                                raw.length,
                                PinyinEdgeType.FULL,
                                raw,
                                word.candidate.text,
                                word.candidate.rank,
                                mappings,
                                word.lexicalScore,
                                phraseEntry = word.candidate.phraseEntry,
                                strongExactLexical = word.strongExactLexical,
                                lexicalEvidence = word.evidence,
                            ),
                        ),
                        minimumFullSyllables = mappings.size,
                    ),
                    end = raw.length,
                    raw = raw,
                )
            }
            .also { wholeWordPages[raw] = it }
    }

    private fun singleCharacters(syllable: String): List<PinyinCandidate> {
        val words = singleCharacterInventory[syllable] ?: return emptyList()
        // Each candidate is one FULL step whose single mapping covers the whole syllable.
        return singleCharacterPages.getOrPut(syllable) {
            words.map { word ->
                candidate(
                    Path(
                        listOf(
                            PinyinDecodeStep(
                                0,
                                syllable.length,
                                PinyinEdgeType.FULL,
                                syllable,
                                word.candidate.text,
                                word.candidate.rank,
                                listOf(
                                    PinyinSyllableMapping(
                                        0,
                                        syllable.length,
                                        syllable,
                                        PinyinEdgeType.FULL,
                                    ),
                                ),
                                word.lexicalScore,
                                strongExactLexical = word.strongExactLexical,
                                lexicalEvidence = word.evidence,
                            ),
                        ),
                        minimumFullSyllables = 1,
                    ),
                    syllable.length,
                    syllable,
                )
            }
        }
    }

    /**
     * Counters from the latest incremental lookup, or default stats when no composition is active.
     */
    val incrementalStats: PinyinIncrementalStats
        get() = prefixReuse?.let {
            PinyinIncrementalStats(
                restoredPrefix = it.restored,
                frontierHits = it.frontierHits,
                emittedEdgeHits = it.edgeHits,
                retainedPrefixes = it.results.size,
                retainedFrontiers = it.frontier.size,
                retainedEdges = it.emitted.size,
                lexicalBatchHits = it.batchHits,
                retainedBatches = it.batches.size,
            )
        } ?: PinyinIncrementalStats()

    fun resetComposition() {
        prefixReuse = null
    }

    fun lookupIncremental(input: String): PinyinLookup {
        val normalized = PinyinSyllableParser.normalize(input)
        // Empty, overlong or illegal input discards incremental state and takes a full lookup.
        if (normalized.isEmpty() || normalized.length > config.maxQueryChars ||
            !PinyinSyllableParser.isLegalInput(normalized)
        ) {
            resetComposition()
            return lookup(input)
        }

        var reuse = prefixReuse ?: PrefixReuse().also { prefixReuse = it }
        // State survives only if the new input extends or shortens the previous one: "nih" after
        // "ni", or backspacing to "ni", keeps it; "hao" replaces it.
        if (!normalized.startsWith(reuse.raw) && !reuse.raw.startsWith(normalized)) {
            reuse = PrefixReuse().also { prefixReuse = it }
        }
        // Per-call counters are cleared so incrementalStats describes only this lookup.
        reuse.frontierHits = 0
        reuse.edgeHits = 0
        reuse.batchHits = 0
        reuse.restored = false
        // A prefix seen before is replayed without decoding, with fresh stats and the caller's raw
        // input substituted when it differs.
        reuse.results[normalized]?.let { restored ->
            reuse.raw = normalized
            reuse.minimum = restored.minimum
            reuse.restored = true
            return if (restored.restoredLookup.input == input) {
                restored.restoredLookup
            } else {
                restored.restoredLookup.copy(input = input)
            }
        }
        // Traversal is retained only once the normalized input reaches appendReuseCrossover
        // characters.
        val result = PinyinRuntimeTrace.stage("decoder_total") {
            decode(
                input,
                reuse,
                retainTraversal = normalized.length >= appendReuseCrossover,
            )
        }
        reuse.results[normalized] = PrefixResult(result, reuse.minimum)
        return result
    }

    override fun lookup(input: String): PinyinLookup =
        PinyinRuntimeTrace.stage("decoder_total") {
            // Apostrophe input goes through separatedPinyinLookup with decode as its per-input
            // decoder; neither path uses prefix reuse.
            if (input.contains('\'')) {
                separatedPinyinLookup(input) { normalized ->
                    decode(normalized, reuse = null, retainTraversal = true)
                }
            } else {
                decode(input, reuse = null, retainTraversal = true)
            }
        }
    /**
     * Runs one full decode. It returns early for empty or illegal input, so every later step can
     * assume at least one legal character.
     */
    private fun decode(
        input: String,
        reuse: PrefixReuse?,
        retainTraversal: Boolean,
    ): PinyinLookup {
        val normalized = PinyinSyllableParser.normalize(input)
        // Empty normalized input yields a lookup with no candidates and no error hint.
        if (normalized.isEmpty()) return PinyinLookup(input = input, normalizedInput = normalized)
        // Illegal input is reported through errorHint rather than decoded.
        if (!PinyinSyllableParser.isLegalInput(normalized)) {
            return PinyinLookup(input = input, normalizedInput = normalized, invalidInput = true)
        }
        // Decoding covers at most maxQueryChars characters, while segments are later parsed from
        // the whole normalized string.
        val boundedRaw = normalized.take(config.maxQueryChars)
        // spanKeys is indexed by an end position and is read when an edge's confidence group is
        // computed.
        val spanKeys = PinyinRuntimeTrace.stage("syllable_parse") { minimumSyllables(boundedRaw.lowercase(Locale.ROOT), reuse) }
        val work = Work()
        val traversal = QueryTraversal(boundedRaw, syllableCount)
        // beams[i] holds the kept paths that consume exactly the first i characters, for i from 0
        // through the input length.
        val beams = Array<List<Path>>(boundedRaw.length + 1) { emptyList() }
        val shortSuffix = arrayOfNulls<Map<String, List<PinyinSyllableMapping>>>(boundedRaw.length)
        val fullSuffix = arrayOfNulls<Map<String, List<PinyinSyllableMapping>>>(boundedRaw.length)
        // The empty path at position 0 is the only seed, so every path starts at the beginning of
        // the input.
        beams[0] = listOf(Path(emptyList()))
        val allEdges = mutableListOf<PinyinDecodeStep>()
        for (start in 0 until boundedRaw.length) {
            val previous = beams[start]
            // A position that no kept path reaches produces no edges.
            if (previous.isEmpty()) continue
            val edges = PinyinRuntimeTrace.stage("lexical_traversal") { edgesFrom(
                raw = boundedRaw,
                start = start,
                fuzzyCache = shortSuffix,
                typoCache = fullSuffix,
                work = work,
                reuseEnabled = retainTraversal,
                reuse = reuse,
                traversal = traversal,
            ) }
            // Only edges leaving position 0 are kept for the first-segment candidates built at the
            // end.
            if (start == 0) allEdges.addAll(edges)
            val grouped = edges.groupBy { it.rawEnd }
            for ((end, stepsForEnd) in grouped) {
                // Paths already stored at this end, which came from earlier starts, compete with
                // the new ones before pruning.
                val endPaths = beams[end].toMutableList()
                val suffixPreparedByShape = LinkedHashMap<Shape, List<Suffix>>()
                val shapedPrevious = previous.map { path ->
                    val shape = Shape(
                        count = path.steps.size + 1,
                        joins = path.fullWordJoins,
                        abbreviated = path.abbreviated,
                        partial = path.partial,
                        fuzzy = path.fuzzyCount,
                        typo = path.typoCount,
                        completion = path.completionCount,
                        evidence = path.suffixScoringEvidence(),
                        fidelityFloor = path.fidelityConfidenceFloor,
                    )
                    // Paths with the same shape score their suffix edges identically, so the scoring is shared.
                    val prepared = suffixPreparedByShape.getOrPut(shape) {
                        PinyinRuntimeTrace.stage("suffix_scoring") {
                            val scored = stepsForEnd.mapNotNull { step ->
                                val fuzzy = shape.fuzzy + step.fuzzyCount
                                val typo = shape.typo + step.typoCount
                                // A path may exceed neither the fuzzy limit nor the typo limit,
                                // and it may never mix the two. For example, a fuzzy path that
                                // meets a typo edge is dropped even when both totals are within
                                // their limits.
                                if (
                                    fuzzy > config.maxFuzzyEdgesPerPath ||
                                    typo > config.maxTypoEditDistance ||
                                    (fuzzy > 0 && typo > 0)
                                ) return@mapNotNull null
                                val abbr = shape.abbreviated + step.abbreviatedSyllables
                                val partial = shape.partial + step.partialSyllables
                                val completionAfter = shape.completion + if (step.completion == null) 0 else 1
                                // The group can only worsen along a path because it never falls
                                // below the path's fidelity floor.
                                val group = maxOf(
                                    shape.evidence.confidenceGroupAfter(step, spanKeys[end]),
                                    shape.fidelityFloor,
                                )
                                // Only single-step paths get a bonus, highest for complete full syllables.
                                val keyboardPriorityBonus = if (shape.count != 1) 0.0
                                else if (completionAfter > 0) 0.5
                                else if (abbr > 0 || partial > 0) 1.5
                                else 3.0
                                // The lexical score is divided by the new step count, so later
                                // steps weigh less: a third step with lexicalScore 6 adds 2. The
                                // join bonus counts at most three joins.
                                val lexicalDelta = step.lexicalScore / shape.count +
                                    keyboardPriorityBonus -
                                    step.abbreviatedSyllables * config.abbreviationPenalty -
                                    step.partialSyllables * config.partialPenalty +
                                    minOf(3, shape.joins + step.fullWordJoins) * config.fullLexicalWordBonus -
                                    step.fuzzyPenalty -
                                    step.typoPenalty -
                                    (step.completion?.scorePenalty ?: 0.0) -
                                    if (step.uncertainReading) 1.25 else 0.0
                                // Counts every edge that is scored, for the stats snapshot.
                                work.edgeScores++
                                Suffix(step, group, lexicalDelta)
                            }
                            // Best exact, deterministic edge per syllable count and partial count; only for
                            // fully exact prefixes.
                            val suffixBoundaryByShape: Map<Pair<Int, Int>, Suffix> = if (
                                shape.evidence.fullComponents == shape.evidence.components &&
                                shape.fuzzy == 0 &&
                                shape.typo == 0 &&
                                shape.completion == 0
                            ) {
                                // The filter keeps only confident, deterministic, fully exact
                                // edges to serve as the reference for each syllable and partial
                                // count.
                                scored.filter {
                                    it.group <= 2 &&
                                        it.edge.deterministicPronunciation &&
                                        it.edge.completion == null &&
                                        it.edge.abbreviatedSyllables == 0 &&
                                        it.edge.typoCount == 0 &&
                                        it.edge.fuzzyCount == 0
                                }
                                    .groupBy { it.edge.syllables.size to it.edge.partialSyllables }
                                    .mapValues { (_, items) ->
                                        items.minWith(compareBy<Suffix> { it.group }.thenByDescending { it.delta })
                                    }
                            } else emptyMap()
                            // A fuzzy or typo edge may not outscore the matching exact edge by more than the
                            // word boundary penalty.
                            scored.map { suffix ->
                                val exact = if (
                                    shape.count <= 1 && suffix.edge.partialSyllables <= 0 ||
                                    suffix.group > 2 ||
                                    !suffix.edge.deterministicPronunciation ||
                                    suffix.edge.completion != null ||
                                    suffix.edge.abbreviatedSyllables != 0 ||
                                    suffix.edge.typoCount + suffix.edge.fuzzyCount <= 0
                                ) null else suffixBoundaryByShape[
                                    suffix.edge.syllables.size to suffix.edge.partialSyllables,
                                ]
                                // Worked case: a fuzzy suffix with delta 5 against an exact delta
                                // of 4 and a wordBoundaryPenalty of 0.5 is cut to 3.5, and its
                                // fidelityPenalty records 1.5.
                                var delta = suffix.delta
                                if (exact != null) {
                                    delta = minOf(delta, exact.delta - config.wordBoundaryPenalty)
                                }
                                // The cap and the boundary fields apply only when the suffix's
                                // group is no worse than the exact edge's; otherwise the suffix
                                // stays as scored.
                                if (exact != null && suffix.group <= exact.group) {
                                    suffix.copy(
                                        group = maxOf(suffix.group, exact.group),
                                        delta = delta,
                                        fidelityPenalty = suffix.delta - delta,
                                        fidelityFloor = exact.group,
                                    )
                                } else suffix
                            }.sortedWith(
                                compareBy<Suffix> { it.group }.thenByDescending { it.delta }.thenBy { it.edge.text },
                            )
                        }
                    }
                    path to prepared
                }
                // Lower group wins first, then higher score, then fewer steps, then lower index.
                val frontier = PriorityQueue(
                    compareBy<Extension> { it.suffix.group }
                        .thenByDescending { it.score }
                        .thenBy { it.path.steps.size }
                        .thenBy { it.index },
                )
                // Every previous path enters with its first prepared suffix only, so expansions
                // are merged lazily in best-first order.
                shapedPrevious.forEach { (path, suffixes) -> push(frontier, path, suffixes, 0) }
                // At the final position the branch limit is at least maxVisibleCandidates, so
                // enough complete paths remain to fill the visible list. Fuzzy and typo allowances
                // are added on top.
                val branchLimit = (if (end == boundedRaw.length) maxOf(config.maxVisibleCandidates, config.maxPathsPerPosition) else config.maxPathsPerPosition) +
                    config.maxFuzzyPathsPerPosition + config.maxTypoPathsPerPosition
                // The completion allowance is counted twice on top of the branch limit.
                val boundaryLimit = config.maxCompletionPathsPerPosition * 2 + branchLimit
                val selectedPaths = LinkedHashSet<String>()
                // The frontier, the selection set and this end's path list are handed over, and
                // the limit bounds how much of the frontier is taken.
                PinyinRuntimeTrace.stage("pre_expansion") { drainExtensions(
                    queue = frontier,
                    seen = selectedPaths,
                    limit = boundaryLimit,
                    work = work,
                    extended = endPaths,
                    minimum = spanKeys,
                    end = end,
                ) }
                // The ranking works on the merged path list for this end.
                val endBeams = PinyinRuntimeTrace.stage("beam_ranking") { calibrateFidelity(endPaths) }
                val endFrontier = PriorityQueue(
                    compareBy<BeamHead> { it.group }.thenByDescending { it.score }.thenBy { it.index },
                )
                // One stream per first word, so the beam keeps different leading words.
                endBeams.groupBy { it.steps.first().text }.values.forEach { stream ->
                    endFrontier.add(beamHead(stream, 0))
                }
                // The beam selection takes up to boundaryLimit paths from the per-first-word
                // streams.
                val endSelected = mutableListOf<Path>()
                PinyinRuntimeTrace.stage("beam_selection") { fillBeam(endSelected, boundaryLimit, endFrontier) }
                // The beam at this end is replaced, not appended to, so a later start that reaches
                // the same end re-ranks the old paths together with its own.
                beams[end] = endSelected.sortedWith(pathOrder)
            }
        }
        // Candidates are built from all beams once every position has been expanded.
        val decodedCandidates = PinyinRuntimeTrace.stage("candidate_construction") {
            finalCandidates(beams, boundedRaw, normalized)
        }
        // Candidates of the inner positions, deduplicated by text and end after sorting, so the best copy wins.
        val dedupedDecoded = (1 until boundedRaw.length)
            .flatMap { end -> beams[end].map { candidate(it, end, normalized) } }
            .sortedWith(
                compareBy<PinyinCandidate> { it.confidenceGroup }
                    .thenBy { it.decodeTier }
                    .thenBy { it.quality }
                    .thenByDescending { it.consumedRawEnd }
                    .thenByDescending { it.score }
                    .thenBy { it.text },
            )
            .distinctBy { it.text to it.consumedRawEnd }
        // Best score per first word among confident candidates.
        val visibleSeed = decodedCandidates
            .filter { it.confidenceGroup <= 2 }
            .groupBy { it.decodePath.first().text }
            .mapValues { (_, group) -> group.maxOf { it.score } }
        // True when any confident candidate is an exact compound; the visible ranking receives it.
        val hasUniqueAuthorityExact = decodedCandidates.any {
            it.quality == PinyinCandidateQuality.EXACT_COMPOUND && it.confidenceGroup <= 2
        }
        val visibleOrder = compareBy<PinyinCandidate> { it.confidenceGroup }
            .thenBy { it.decodeTier }
            .thenByDescending { it.consumedRawEnd }
            .thenByDescending { it.score }
            .thenBy { it.text }
        val rankedVisibleSeed = PinyinRuntimeTrace.stage("visible_ranking") { rankVisible(
            decodedCandidates,
            dedupedDecoded,
            compareBy(visibleOrder) { it.candidate },
            boundedRaw,
            hasUniqueAuthorityExact,
            visibleSeed,
        ) }
        // Each stream holds one first word's ranked candidates, and only each stream's current
        // head is queued, which keeps leading words varied.
        val visible = PriorityQueue(
            compareBy<VisibleHead> { it.candidate.confidenceGroup }
                .thenBy { it.candidate.decodeTier }
                .thenByDescending { it.candidate.score }
                .thenBy { it.index },
        )
        rankedVisibleSeed.groupBy { it.candidate.decodePath.first().text }.values.forEach { stream ->
            visible.add(visibleHead(stream, 0))
        }
        val finalCandidates = mutableListOf<PinyinCandidate>()
        // Taking a head queues the next entry of the same stream, and the loop stops at
        // maxVisibleCandidates or when every stream is used up.
        while (finalCandidates.size < config.maxVisibleCandidates && visible.isNotEmpty()) {
            val head = visible.poll()!!
            finalCandidates += head.candidate
            if (head.index + 1 < head.stream.size) {
                visible.add(visibleHead(head.stream, head.index + 1))
            }
        }
        // Segments come from the full normalized input, not from the truncated one.
        val segments = PinyinRuntimeTrace.stage("syllable_parse") { segmentRaw(normalized) }
        val wholeSeqCommon = wholeWords(boundedRaw)
        // Everyday words with exactly this reading go in front of the ranked candidates.
        val dailyHits = dailyWords[boundedRaw]?.let { words ->
            wholeSeqCommon.filter { it.text in words }
        }.orEmpty()
        var visibleCandidates: List<PinyinCandidate> = finalCandidates
        // Everyday hits are placed first, so deduplication keeps their copies, and the list is
        // then cut back to the visible limit.
        if (dailyHits.isNotEmpty()) {
            visibleCandidates = (dailyHits + visibleCandidates)
                .distinctBy { it.text to it.consumedRawEnd }
                .take(config.maxVisibleCandidates)
        }
        // Tier-zero candidates are reported separately from the visible list.
        val tierZero = decodedCandidates.filter { it.decodeTier == 0 }
        // Full edges from position 0 that end exactly where the first segment ends become one-step
        // candidates; without segments the list is empty.
        val firstSegmentCandidates = allEdges.filter { step ->
            val segment = segments.firstOrNull()
            step.edgeType == PinyinEdgeType.FULL && segment != null && step.rawEnd == segment.end
        }.map { step -> candidate(Path(listOf(step)), step.rawEnd, normalized) }
        // The stats snapshot reflects every edge scored during this call.
        return PinyinLookup(
            input,
            normalized,
            tierZero,
            segments,
            firstSegmentCandidates,
            visibleCandidates,
            stats = work.snapshot(),
            singleCharacterCandidates = singleCharacters(boundedRaw),
            wholeWordCandidates = wholeSeqCommon,
        )
    }
    // Fewest syllables needed to reach each prefix end of s; reuses the part shared with the previous query.
    private fun minimumSyllables(s: String, reuse: PrefixReuse?): IntArray {
        val minimum = IntArray(s.length + 1) { Int.MAX_VALUE }
        minimum[0] = 0
        // shared is the length of the common prefix with the previous raw string; for example,
        // "nihao" followed by "nihaom" gives 5.
        val shared = if (reuse != null) s.zip(reuse.raw).takeWhile { (left, right) -> left == right }.size else 0
        if (reuse != null) {
            // endIndex is exclusive, so entries 0 through shared are copied, clipped to the old
            // array's length.
            reuse.minimum.copyInto(minimum, endIndex = min(shared + 1, reuse.minimum.size))
        }
        // A syllable is at most six letters long, so ends up to the shared prefix stay valid.
        for (start in (shared - 5).coerceAtLeast(0) until s.length) {
            // Unreachable positions are skipped, which also keeps MAX_VALUE + 1 from overflowing
            // on the next line.
            if (minimum[start] == Int.MAX_VALUE) continue
            for (syllable in PinyinSyllableParser.syllablesStartingAt(s, start)) {
                val end = start + syllable.length
                // Every syllable ends after its start, so scanning starts upward finalises
                // minimum[start] before it is used.
                minimum[end] = min(minimum[end], minimum[start] + 1)
            }
        }
        if (reuse != null) {
            // The reuse object is updated in place, so the next call compares against this query.
            reuse.raw = s
            reuse.minimum = minimum
        }
        return minimum
    }

    /**
     * Prefix reuse is handed on only when reuseEnabled is true; otherwise wordEdges receives null.
     */
    private fun edgesFrom(
        raw: String,
        start: Int,
        fuzzyCache: Array<Map<String, List<PinyinSyllableMapping>>?>,
        typoCache: Array<Map<String, List<PinyinSyllableMapping>>?>,
        work: Work,
        reuseEnabled: Boolean,
        reuse: PrefixReuse?,
        traversal: QueryTraversal,
    ) = wordEdges(raw, start, fuzzyCache, typoCache, work, if (reuseEnabled) reuse else null, traversal)

    /**
     * Only one index per stream is queued at a time; drainExtensions queues the next index when it
     * polls this one. The base estimates the path after one more step, dividing lexicalTotal by
     * size + 1 and charging size boundaries. For example, size 2 with lexicalTotal 12 and penalty
     * 1 gives 12/3 - 2 = 2 before other costs.
     */
    private fun push(queue: PriorityQueue<Extension>, path: Path, stream: List<Suffix>, index: Int) {
        if (index >= stream.size) return
        val suffix = stream[index]
        val size = path.steps.size
        val base = path.lexicalTotal / (size + 1) - size * config.wordBoundaryPenalty -
            path.abbreviated * config.abbreviationPenalty -
            path.partial * config.partialPenalty - path.fuzzyCost - path.typoCost -
            path.completionCost - path.uncertainCount * 1.25 - path.fidelityPenalty
        queue.add(Extension(path, suffix, stream, index, suffix.delta + base))
    }

    private fun drainExtensions(
        queue: PriorityQueue<Extension>,
        seen: MutableSet<String>,
        limit: Int,
        work: Work,
        extended: MutableList<Path>,
        minimum: IntArray,
        end: Int,
    ) {
        // The loop stops once twice the limit distinct texts have been seen, or when every stream
        // is exhausted.
        while (queue.isNotEmpty() && seen.size < limit * 2) {
            val extension = queue.poll()!!
            // A duplicate text is dropped, but its stream still advances below.
            if (seen.add(extension.path.text + extension.suffix.edge.text)) {
                work.extensions++
                val path = extension.path.append(extension.suffix.edge, minimum[end])
                path.fidelityPenalty += extension.suffix.fidelityPenalty
                path.fidelityConfidenceFloor = max(path.fidelityConfidenceFloor, extension.suffix.fidelityFloor)
                extended += path
            }
            push(queue, extension.path, extension.stream, extension.index + 1)
        }
    }

    // Corrected paths may not outrank the best clean path of the same shape by more than one word boundary.
    private fun calibrateFidelity(paths: List<Path>): List<Path> {
        // Paths are compared only with references that have the same step count, word components
        // and syllable-like units.
        fun alignment(path: Path) = Triple(
            path.steps.size,
            path.evidence.wordComponents,
            path.evidence.fullSyllables + path.abbreviated + path.partial,
        )

        // A reference is a clean path in confidence group 2 or lower with no typos, fuzz or
        // completions, where every step is a word, competitive and reliable. Only the best-scoring
        // path is kept for each alignment.
        val references = paths.filter { path ->
            path.confidenceGroup <= 2 && path.typoCount == 0 && path.fuzzyCount == 0 &&
                path.evidence.wordComponents == path.steps.size &&
                path.evidence.competitiveComponents == path.steps.size &&
                path.evidence.reliableComponents == path.steps.size &&
                path.completionCount == 0
        }.groupBy(::alignment).mapValues { (_, group) -> group.maxBy(::score) }
        for (path in paths) {
            if (path.typoCount + path.fuzzyCount > 0 && path.confidenceGroup <= 2 &&
                path.evidence.fullComponents == path.steps.size && path.completionCount == 0
            ) {
                val reference = references[alignment(path)]
                if (reference == null || path.confidenceGroup > reference.confidenceGroup) continue
                // Example: a reference score of 10 and a penalty of 2 cap the path at 8; a path
                // scoring 9.5 gets 1.5 of extra fidelity penalty.
                val excess = score(path) - (score(reference) - config.wordBoundaryPenalty)
                if (excess > 0.0) {
                    path.fidelityPenalty += excess
                    // The cached score is cleared so the next score call includes the new penalty.
                    path.cachedScore = null
                }
                // The floor is raised to the reference's group even when no penalty was added.
                path.fidelityConfidenceFloor = max(path.fidelityConfidenceFloor, reference.confidenceGroup)
            }
        }
        // Sorting before distinctBy keeps the best-ordered path for each text.
        return paths.sortedWith(pathOrder).distinctBy { it.text }
    }

    /**
     * The decay is zero for a stream's first path and penalty × ln 2 for its second, so later
     * items in one stream lose priority.
     */
    private fun beamHead(stream: List<Path>, index: Int) =
        BeamHead(stream, index, score(stream[index]) - config.wordBoundaryPenalty * ln(index + 1.0))

    /**
     * This is a k-way merge: each polled head queues its successor from the same stream.
     * Duplicates are not removed here.
     */
    private fun fillBeam(beam: MutableList<Path>, limit: Int, queue: PriorityQueue<BeamHead>) {
        while (beam.size < limit) {
            if (queue.isEmpty()) break
            val head = queue.poll()!!
            beam += head.path
            if (head.index + 1 < head.stream.size) {
                queue.add(beamHead(head.stream, head.index + 1))
            }
        }
    }

    private fun finalCandidates(paths: Array<List<Path>>, query: String, raw: String): List<PinyinCandidate> =
        paths[query.length].sortedWith(pathOrder).map { candidate(it, query.length, raw) }

    private fun visibleGroup(raw: String, candidate: PinyinCandidate): Int {
        // Only fully consumed candidates keep their own group. Multi-character single words below
        // tier 6 become group 2, and everything else becomes group 4.
        if (candidate.consumedRawEnd == raw.length) return candidate.confidenceGroup
        if (candidate.decodePath.size == 1 && candidate.decodeTier < 6 &&
            candidate.text.codePointCount(0, candidate.text.length) >= 2
        ) {
            return 2
        }
        return 4
    }

    // Partial candidates lose a word boundary per unconsumed letter and never beat their single-word score.
    private fun visibleScore(raw: String, singleScores: Map<String, Double>, candidate: PinyinCandidate): Double {
        // Example: raw length 6, consumed 4 and penalty 1 take 2 off the score.
        val score = candidate.score - (raw.length - candidate.consumedRawEnd) * config.wordBoundaryPenalty
        val single = if (candidate.consumedRawEnd < raw.length && candidate.decodePath.size == 1) {
            singleScores[candidate.text]
        } else {
            null
        }
        if (single == null) return score
        return min(score, single - config.wordBoundaryPenalty)
    }

    private fun spellingPreference(preferSpelled: Boolean, candidate: PinyinCandidate): Int =
        if (preferSpelled && candidate.quality == PinyinCandidateQuality.MIXED_JIANPIN &&
            candidate.decodePath.size > 1 && candidate.decodePath.any { it.fullSyllables > 0 } &&
            candidate.confidenceGroup >= 2
        ) 1 else 0

    private fun rankVisible(
        primary: List<PinyinCandidate>,
        secondary: List<PinyinCandidate>,
        comparator: Comparator<VisibleRank>,
        raw: String,
        preferSpelled: Boolean,
        singleScores: Map<String, Double>,
    ): List<VisibleRank> =
        (primary + secondary).map { candidate ->
            VisibleRank(
                candidate,
                visibleGroup(raw, candidate),
                spellingPreference(preferSpelled, candidate),
                visibleScore(raw, singleScores, candidate),
            )
        }.sortedWith(comparator).distinctBy { it.candidate.text to it.candidate.consumedRawEnd }

    private fun visibleHead(ranks: List<VisibleRank>, index: Int) =
        VisibleHead(ranks, index, ranks[index].score - config.wordBoundaryPenalty * ln(index + 1.0))

    private fun segmentRaw(s: String) = segmenter.segment(s)

    private fun candidate(path: Path, end: Int, raw: String): PinyinCandidate {
        val text = path.text
        var rankTotal = 0
        // The candidate records the raw prefix it consumed, up to end.
        val consumed = raw.substring(0, end)
        for (step in path.steps) {
            rankTotal += step.lexicalRank
        }
        return PinyinCandidate(
            text,
            consumed,
            rankTotal / path.steps.size,
            0,
            end,
            score(path),
            path.tier,
            path.steps,
            confidenceGroup = path.confidenceGroup,
        )
    }

    /**
     * The result is cached on the path, except for empty paths, which return 0 directly. Example:
     * two steps with lexicalTotal 10 and penalty 1 give 5 - 1 = 4 before the other terms. The
     * full-word join bonus counts at most three joins.
     */
    internal fun score(path: Path): Double {
        path.cachedScore?.let { return it }
        if (path.steps.isEmpty()) return 0.0
        // Single-word paths get a bonus that shrinks for abbreviations and completions.
        val single = if (path.steps.size == 1) {
            if (path.completionCount > 0) 0.5
            else if (path.abbreviated <= 0 && path.partial <= 0) 3.0
            else 1.5
        } else {
            0.0
        }
        val total = path.lexicalTotal / path.steps.size + single -
            (path.steps.size - 1) * config.wordBoundaryPenalty -
            path.abbreviated * config.abbreviationPenalty -
            path.partial * config.partialPenalty +
            min(3, path.fullWordJoins) * config.fullLexicalWordBonus - path.fuzzyCost -
            path.typoCost - path.completionCost - path.uncertainCount * 1.25 -
            path.fidelityPenalty
        path.cachedScore = total
        return total
    }

    /**
     * The getter builds a new comparator on each access. It orders lower confidence groups first,
     * then higher scores, then text, so ties are ordered deterministically.
     */
    private val pathOrder: Comparator<Path>
        get() = compareBy<Path> { it.confidenceGroup }
            .thenByDescending { score(it) }
            .thenBy { it.text }

    private fun wordEdges(
        raw: String,
        start: Int,
        fuzzyCache: Array<Map<String, List<PinyinSyllableMapping>>?>,
        typoCache: Array<Map<String, List<PinyinSyllableMapping>>?>,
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
        val exactBefore = work.exact
        val fuzzyBefore = work.fuzzy
        val typoBefore = work.typo
        val completionsBefore = work.completions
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
            .thenBy { it.sequence }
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
            raw, start, root, start, emptyList(), 0, 0, visited, edges, work, end,
            deferredTypo, deferredFuzzy, pendingByKey, statePushCount, bestDeferredCosts, order, pops,
            traversal, fuzzyCache, typoCache, reuse,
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
                    raw, start, pending.node, pending.end, pending.mappings, pending.fuzzyCount, 0, visited, edges, work, end,
                    deferredTypo, deferredFuzzy, pendingByKey, statePushCount, bestDeferredCosts, order, pops,
                    traversal, fuzzyCache, typoCache, reuse,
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
                    raw, start, pending.node, pending.end, pending.mappings, 0, pending.typoCount, visited, edges, work, end,
                    deferredTypo, deferredFuzzy, pendingByKey, statePushCount, bestDeferredCosts, order, pops,
                    traversal, fuzzyCache, typoCache, reuse,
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
                    edge.fuzzyCount == 0 && edge.phraseEntry -> 1
                    edge.fuzzyCount == 0 -> 2
                    else -> 2 + edge.fuzzyCount
                }
            }.thenBy { it.typoCount }
                .thenBy { it.completion != null }
                .thenBy { it.edgeType }
                .thenByDescending { it.lexicalScore }
                .thenBy { it.lexiconPinyin.length }
                .thenBy { it.rawEnd }
                .thenBy { it.rawEnd != raw.length }
                .thenByDescending { it.text.length }
                .thenByDescending { it.phraseEntry }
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
                typoBefore = typoBefore,
                edges = result,
                exact = work.exact - exactBefore,
                fuzzy = work.fuzzy - fuzzyBefore,
                typo = work.typo - typoBefore,
                completions = work.completions - completionsBefore,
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
                    strongExactLexical = word.strongExactLexical,
                    lexicalEvidence = word.evidence,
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
                    lexicalEvidence = word.evidence,
                ).also { step ->
                    if (key != null && reuse != null) reuse.emitted[key] = step
                }
                // Counted for every completion emitted, whether the step was built fresh or taken
                // from the cache, so that `wordEdges` can store the delta.
                work.completions += 1
            }
        }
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
                                            correctionRawEnd = end,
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

    private data class EdgeKey(
        val word: Word,
        val start: Int,
        val end: Int,
        val type: PinyinEdgeType,
        val mappings: List<PinyinSyllableMapping>,
        val remaining: List<String>?
    )

    private data class Branch(
        val node: Node,
        val transitions: List<PinyinSyllableMapping>,
        val swaps: List<Swap>
    )

    private data class Fragment(
        val position: Int,
        val lookahead: String
    )


    private fun buildSyllableTrie(lexicon: PinyinLexicon): Node {
        // Dense id for each distinct syllable, in order of first appearance.
        val syllableIds = LinkedHashMap<String, Int>()
        // The root stands for no syllable, so its syllable id is -1, while child syllable ids
        // start at 0.
        val root = Node(0, -1)
        var nextId = 1
        for ((spelling, candidates) in lexicon.byPinyin) {
            // Scoped to one spelling, so candidates with the same character count share a single
            // parse computation.
            val parsesByLength = LinkedHashMap<Int, List<List<String>>>()
            for (candidate in candidates.distinctBy { it.text }) {
                val codePointCount = candidate.text.codePointCount(0, candidate.text.length)
                val hanText = isHanText(candidate.text)
                // Abbreviation starts as allowed only for Han text of two or more code points.
                val word = Word(candidate, hanText && codePointCount >= 2)
                // Prefer the lexicon's own syllables, then one syllable per Han character,
                // and finally whatever the segmenter can make of the whole spelling.
                val parses: List<List<String>> = (
                    if (candidate.lexicalSyllables.isNotEmpty()) {
                        listOf(candidate.lexicalSyllables)
                    } else if (hanText && codePointCount in 1..config.maxWordSyllables) {
                        // solve returns every split of the spelling into exactly codePointCount
                        // syllables, so a two-character word gets only two-syllable parses.
                        parsesByLength.getOrPut(codePointCount) { syllableParses(spelling, codePointCount) }
                    } else {
                        emptyList()
                    }
                ).ifEmpty {
                    // The segmenter's result is used only if it covers the whole spelling and
                    // stays within maxWordSyllables; otherwise the candidate is not inserted.
                    segmenter.segment(spelling)
                        .takeIf {
                            it.isNotEmpty() && it.last().end == spelling.length &&
                                it.size <= config.maxWordSyllables
                        }
                        ?.let { segments -> listOf(segments.map { it.syllable }) }
                        ?: emptyList()
                }
                for (syllables in parses) {
                    // The root's maximumRank ends up as the best effectiveRank of any inserted
                    // word.
                    root.maximumRank = maxOf(root.maximumRank, word.effectiveRank)
                    var node = root
                    for (syllable in syllables) {
                        node = node.children.getOrPut(syllable) {
                            // Node ids are unique per node, while syllable ids are shared by every
                            // node carrying the same syllable.
                            Node(nextId++, syllableIds.getOrPut(syllable) { syllableIds.size })
                        }
                        node.maximumRank = maxOf(node.maximumRank, word.effectiveRank)
                    }
                    // A Han word keeps abbreviation only when its parse has exactly one syllable
                    // per character.
                    node.words.add(
                        Word(
                            candidate,
                            word.abbreviatedAllowed && (!hanText || syllables.size == codePointCount),
                            syllables
                        )
                    )
                }
            }
        }
        freeze(root)
        this.syllableCount = syllableIds.size
        return root
    }

    /**
     * Children are frozen first because a parent's completions are built from each child's already
     * computed completions.
     */
    private fun freeze(node: Node) {
        for (child in node.children.values) {
            freeze(child)
        }
        node.words.sortWith(
            compareByDescending<Word> { it.effectiveRank }.thenBy { it.candidate.text }
        )
        val firstWord = node.words.firstOrNull()
        val rank = firstWord?.effectiveRank ?: 0
        for (word in node.words) {
            // Strong when the word has two or more code points, or its rank is at least one
            // twentieth of the node's top rank: with a top rank of 1000, a rank of 50 qualifies
            // and 49 does not.
            word.strongExactLexical =
                word.candidate.text.codePointCount(0, word.candidate.text.length) >= 2 ||
                        word.effectiveRank.toLong() * 20L >= rank.toLong()
        }
        for (word in node.words.filter {
            it.evidence.hanCharacters >= 2 && it.evidence.canonicalValid
        }) {
            // A word inserted under several parses is added once per node it reaches.
            wholeWordInventory.getOrPut(word.candidate.pinyin) { mutableListOf() }.add(word)
        }

        // Direct child words and the child's own completions, each prefixed with the child's
        // syllable, are sorted by rank then text. Duplicate texts keep their highest-ranked entry,
        // and at most maxCompletionsPerNode are kept for each remaining-syllable length.
        node.completions = node.children
            .flatMap { (syllable, child) ->
                val direct = child.words.filter { it.abbreviatedAllowed }.map {
                    Completion(it, listOf(syllable))
                }
                val continuations = child.completions.map {
                    Completion(it.word, listOf(syllable) + it.remaining)
                }
                direct + continuations
            }.sortedWith(
                compareByDescending<Completion> { it.word.effectiveRank }.thenBy { it.word.candidate.text }
            )
            .distinctBy { it.word.candidate.text }
            .groupBy { it.remaining.size }
            .flatMap { (_, groupedCompletions) ->
                groupedCompletions.take(
                    config.maxCompletionsPerNode
                )
            }

        // Groups children by the first letter of their syllable, with each group ordered by the
        // highest rank found beneath it.
        node.branches = node.children.entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Node>> { it.value.maximumRank }.thenBy { it.key }
            )
            .map { it.key to it.value }
            .groupBy { it.first[0] }

        // After this step, descendants are reachable only through branches.
        node.children.clear()
    }

    private fun syllableParses(spelling: String, count: Int): List<List<String>> =
        solve(spelling, mutableMapOf(), 0, count)

    private fun solve(
        spelling: String,
        memo: MutableMap<Pair<Int, Int>, List<List<String>>>,
        start: Int,
        remaining: Int
    ): List<List<String>> {
        // A parse succeeds only when the syllable budget and the spelling run out together; the
        // single empty list lets callers prepend syllables.
        if (remaining == 0) {
            return if (start == spelling.length) listOf(emptyList()) else emptyList()
        }
        if (start >= spelling.length) return emptyList()

        // Memo entries are keyed by start offset and remaining syllable count and are valid only
        // for one spelling.
        return memo.getOrPut(start to remaining) {
            PinyinSyllableParser.syllablesStartingAt(spelling, start).flatMap { syllable ->
                solve(spelling, memo, start + syllable.length, remaining - 1).map { listOf(syllable) + it }
            }
        }
    }

    /**
     * Insertion-ordered map that drops its oldest entry once size exceeds capacity.
     */
    private class Bounded<K, V>(
        private val capacity: Int
    ) : LinkedHashMap<K, V>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean =
            size > capacity
    }
    internal class Node(val id: Int, val syllableId: Int) {
        /**
         * LinkedHashMap keeps children in insertion order, so iteration repeats the order in which
         * syllables were added.
         */
        val children = LinkedHashMap<String, Node>()
        val words: MutableList<Word> = ArrayList()
        /**
         * Starts empty and is replaced as a whole map rather than mutated.
         */
        var branches: Map<Char, List<Pair<String, Node>>> = emptyMap()
        var maximumRank = 0
        var completions: List<Completion> = emptyList()
    }

    internal class Completion(val word: Word, val remaining: List<String>)

    private data class LexicalBatch(
        val prefix: String,
        val typoBefore: Int,
        val edges: List<PinyinDecodeStep>,
        val exact: Int,
        val fuzzy: Int,
        val typo: Int,
        val completions: Int,
        val exhausted: Boolean,
    )

    /**
     * When edge is given, previous must be non-null, because every running total dereferences it
     * with !!.
     */
    internal class Path(
        val steps: List<PinyinDecodeStep>,
        previous: Path? = null,
        edge: PinyinDecodeStep? = null,
        val minimumFullSyllables: Int = Int.MAX_VALUE,
    ) {
        val text: String =
            if (edge == null) steps.joinToString(separator = "") { it.text }
            else previous!!.text + edge.text
        val abbreviated: Int =
            if (edge == null) steps.sumOf { it.abbreviatedSyllables }
            else previous!!.abbreviated + edge.abbreviatedSyllables
        val partial: Int =
            if (edge == null) steps.sumOf { it.partialSyllables }
            else previous!!.partial + edge.partialSyllables
        val full: Int =
            if (edge == null) steps.sumOf { it.fullSyllables }
            else previous!!.full + edge.fullSyllables
        val lexicalTotal: Double =
            if (edge == null) steps.sumOf { it.lexicalScore }
            else previous!!.lexicalTotal + edge.lexicalScore
        val fuzzyCount: Int =
            if (edge == null) steps.sumOf { it.fuzzyCount }
            else previous!!.fuzzyCount + edge.fuzzyCount
        val fuzzyCost: Double =
            if (edge == null) steps.sumOf { it.fuzzyPenalty }
            else previous!!.fuzzyCost + edge.fuzzyPenalty
        val typoCount: Int =
            if (edge == null) steps.sumOf { it.typoCount }
            else previous!!.typoCount + edge.typoCount
        val typoCost: Double =
            if (edge == null) steps.sumOf { it.typoPenalty }
            else previous!!.typoCost + edge.typoPenalty
        val completionCount: Int =
            if (edge == null) steps.count { it.completion != null }
            else previous!!.completionCount + if (edge.completion == null) 0 else 1
        val completionCost: Double =
            if (edge == null) steps.sumOf { it.completion?.scorePenalty ?: 0.0 }
            else previous!!.completionCost + (edge.completion?.scorePenalty ?: 0.0)
        val fullWordJoins: Int =
            if (edge == null) steps.sumOf { it.fullWordJoins }
            else previous!!.fullWordJoins + edge.fullWordJoins
        /**
         * Inherited from previous, so an extended path starts from its parent's penalty and floor,
         * and a fresh path starts from zero.
         */
        var fidelityPenalty: Double = previous?.fidelityPenalty ?: 0.0
        var fidelityConfidenceFloor: Int = previous?.fidelityConfidenceFloor ?: 0
        private var cachedSuffixEvidence: PinyinPathEvidence? = null
        var cachedScore: Double? = null
        /**
         * Completion with no abbreviation is checked first. Otherwise one clean step gives 0 and
         * several clean steps give 1. An abbreviated path gives 5 with partials, 3 with full
         * syllables and else 4.
         */
        private val exactTier =
            when {
                completionCount > 0 && abbreviated == 0 -> 2
                abbreviated == 0 && partial == 0 -> if (steps.size == 1) 0 else 1
                abbreviated != 0 -> if (partial > 0) 5 else if (full > 0) 3 else 4
                else -> 2
            }
        /**
         * Since exactTier is 0 to 5, typo paths land in 12 to 17 and fuzzy-only paths in 6 to 11.
         * For example, exactTier 1 with fuzzy steps gives 7, and with any typo it gives 13 even if
         * fuzzy steps are present.
         */
        val tier: Int = exactTier + if (typoCount > 0) 12 else if (fuzzyCount > 0) 6 else 0
        val uncertainCount: Int =
            if (edge == null) steps.count { it.uncertainReading }
            else previous!!.uncertainCount + if (edge.uncertainReading) 1 else 0
        val evidence: PinyinPathEvidence =
            if (edge == null) steps.fold(PinyinPathEvidence()) { value, step -> value.append(step) }
            else previous!!.evidence.append(edge)

        /**
         * Copies the step list into a new Path and leaves this one unchanged, so several branches
         * can extend the same parent.
         */
        fun append(edge: PinyinDecodeStep, minimum: Int): Path =
            Path(steps + edge, previous = this, edge = edge, minimumFullSyllables = minimum)

        /**
         * Computed on first call and reused after that, with no locking around the cache.
         */
        fun suffixScoringEvidence(): PinyinPathEvidence =
            cachedSuffixEvidence ?: evidence.forSuffixScoring().also { cachedSuffixEvidence = it }

        /**
         * Recomputed on every read, and never lower than fidelityConfidenceFloor.
         */
        val confidenceGroup: Int
            get() = max(evidence.confidenceGroup(minimumFullSyllables), fidelityConfidenceFloor)
    }

    /**
     * Node is not a data class, so keys match only when they hold the same Node instance.
     */
    private data class FrontierKey(
        val node: Node,
        val fragment: Fragment,
        val typo: Boolean,
        val jianpin: Boolean,
    )

    private class Frontier(
        val span: Span,
        val canJianpin: Boolean,
        val next: List<Pair<String, Node>>,
        val fuzzy: Map<String, List<PinyinSyllableMapping>>,
        val typo: Map<String, List<PinyinSyllableMapping>>,
    ) {
        /**
         * One slot per entry of next, all null until that branch is computed.
         */
        val computed = arrayOfNulls<Branch>(next.size)
    }


    /**
     * Every cache is Bounded with a fixed capacity. raw starts empty and minimum starts as a
     * single zero, and the three hit counters count cache reuse.
     */
    private class PrefixReuse {
        var raw = ""
        var minimum = intArrayOf(0)
        val results = Bounded<String, PrefixResult>(65)
        val frontier = Bounded<FrontierKey, Frontier>(4096)
        val emitted = Bounded<EdgeKey, PinyinDecodeStep>(8192)
        val fuzzy = Bounded<Fragment, Map<String, List<PinyinSyllableMapping>>>(256)
        val typo = Bounded<Fragment, Map<String, List<PinyinSyllableMapping>>>(256)
        val batches = Bounded<Int, LexicalBatch>(128)
        var frontierHits = 0
        var edgeHits = 0
        var batchHits = 0
        var restored = false
    }

    private class QueryTraversal(
        raw: String,
        syllableCount: Int,
    ) {
        val frontiers = Bounded<Long, Frontier>(4096)
        /**
         * Spans are built eagerly, one per character index, so an empty raw gives an empty array.
         */
        val spans: Array<Span> = Array(raw.length) { Span(raw, it, syllableCount) }
    }

    internal class Word(
        val candidate: PinyinCandidate,
        val abbreviatedAllowed: Boolean,
        val pronunciation: List<String> = emptyList(),
    ) {
        /**
         * units counts code points rather than chars, so a supplementary character counts once. A
         * proof needs one legal syllable per code point whose concatenation equals
         * candidate.pinyin: two Han characters with ["zhong","guo"] and pinyin "zhongguo" pass.
         */
        val evidence = PinyinLexicalEvidence(
            hanCharacters = candidate.text.codePointCount(0, candidate.text.length),
            canonicalValid = isHanText(candidate.text) &&
                !candidate.uncertainReading &&
                pronunciation.isNotEmpty() &&
                pronunciation.size == candidate.text.codePointCount(0, candidate.text.length) &&
                pronunciation.joinToString("") == candidate.pinyin &&
                pronunciation.all { PinyinSyllableParser.isLegalSyllable(it) },
        )
        /**
         * Negative ranks are clamped to zero. Non-daily phrase entries with lexical syllables then
         * get integer division by 8: rank 100 becomes 12, and rank 7 becomes 0.
         */
        val effectiveRank = if (
            candidate.phraseEntry &&
            candidate.lexicalSyllables.isNotEmpty() &&
            !candidate.dailyEntry
        ) {
            candidate.rank.coerceAtLeast(0) / 8
        } else {
            candidate.rank.coerceAtLeast(0)
        }
        /**
         * An effective rank of 0 scores 0.0, and a rank of 12 scores ln 13 ≈ 2.565.
         */
        val lexicalScore = ln(1.0 + effectiveRank)
        var strongExactLexical = true
    }

    private class Span(
        val raw: String,
        val position: Int,
        syllableCount: Int,
    ) {
        /**
         * Slots are indexed by syllable id, so ids passed to match must lie in 0 until
         * syllableCount.
         */
        private val matches = arrayOfNulls<Match>(syllableCount)
        private val hasDigraph = PinyinInitials.hasDigraphAt(raw, position)

        /**
         * Each id is computed once for this position and then served from the array.
         */
        fun match(syllable: String, id: Int): Match = matches[id] ?: createMatch(syllable).also {
            matches[id] = it
        }

        private fun createMatch(syllable: String): Match {
            // A full match needs the whole syllable inside raw. With raw "zhongg", "zhong" at
            // position 0 gives the edge 0..5.
            val full = syllable.takeIf {
                position + it.length <= raw.length &&
                    raw.regionMatches(position, it, 0, it.length)
            }?.let {
                PinyinSyllableMapping(
                    rawStart = position,
                    rawEnd = position + it.length,
                    syllable = syllable,
                    type = PinyinEdgeType.FULL,
                )
            }
            // A partial match needs the rest of the input to be a strict prefix of the syllable.
            // At position 5 of "zhongg", "guo" gives 5..6. The length tests keep full and partial
            // exclusive.
            val partial = syllable.takeIf {
                raw.length - position < it.length &&
                    raw.regionMatches(
                        position,
                        it,
                        0,
                        raw.length - position,
                    )
            }?.let {
                PinyinSyllableMapping(
                    rawStart = position,
                    rawEnd = raw.length,
                    syllable = syllable,
                    type = PinyinEdgeType.PARTIAL,
                )
            }
            // A one-letter abbreviation applies only to syllables longer than one character. The
            // syllable must be non-empty, because it[0] is read.
            val jianpin = syllable.takeIf {
                it[0] == raw[position] && it.length > 1
            }?.let {
                PinyinSyllableMapping(
                    rawStart = position,
                    rawEnd = position + 1,
                    syllable = syllable,
                    type = PinyinEdgeType.JIANPIN,
                )
            }
            // Checked only where a digraph starts at this position. It spans two characters but is
            // still typed JIANPIN.
            val digraph = syllable.takeIf {
                hasDigraph &&
                    PinyinInitials.matchesDigraph(raw, position, it)
            }?.let {
                PinyinSyllableMapping(
                    rawStart = position,
                    rawEnd = position + 2,
                    syllable = syllable,
                    type = PinyinEdgeType.JIANPIN,
                )
            }
            // 0 means a full match and 1 a partial match. Anything else gets 2, including no match
            // at all.
            val order = when {
                full != null -> 0
                partial != null -> 1
                else -> 2
            }
            return Match(order, full, partial, jianpin, digraph)
        }

        class Match(
            val order: Int,
            val full: PinyinSyllableMapping?,
            val partial: PinyinSyllableMapping?,
            val jianpin: PinyinSyllableMapping?,
            val digraph: PinyinSyllableMapping?,
        )
    }

    private data class Swap(
        val node: Node,
        val mappings: List<PinyinSyllableMapping>,
    )

    internal class Work {
        var exact = 0
        var fuzzy = 0
        var typo = 0
        var extensions = 0
        var completions = 0
        var edgeScores = 0
        var reusedExact = 0
        var reusedFuzzy = 0
        var reusedTypo = 0
        var reusedCompletions = 0
        var exhausted = false

        /**
         * Reused counts are subtracted so the stats report only fresh work, and extensions and
         * edgeScores are reported unchanged.
         */
        fun snapshot() = PinyinDecodeStats(
            exactTraversalStates = exact - reusedExact,
            fuzzyTraversalStates = fuzzy - reusedFuzzy,
            typoTraversalStates = typo - reusedTypo,
            pathExtensions = extensions,
            completionEdges = completions - reusedCompletions,
            budgetExhausted = exhausted,
            edgeScoreEvaluations = edgeScores,
        )
    }
}
