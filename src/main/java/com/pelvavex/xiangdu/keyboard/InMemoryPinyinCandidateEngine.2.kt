/*
 * Turns a typed pinyin string into ranked candidate lists by left-to-right beam decoding over raw
 * character positions. After the input is normalized and checked, each reachable position asks for
 * lexical edges, and each edge is scored once for every distinct shape of the path it extends.
 * Each end position keeps a bounded beam, with one stream per leading word so that different first
 * words survive. The final beams become candidates, which are interleaved by first word, capped,
 * and preceded by everyday words whose reading matches exactly. One Work counter and one
 * QueryTraversal are shared by every stage of a single decode call.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.PriorityQueue

/**
 * The constructor is private, so instances come from a factory that supplies the PinyinV4Data the
 * decoder reads.
 */
class InMemoryPinyinCandidateEngine private constructor(
    internal val v4Data: PinyinV4Data,
) : PinyinCandidateEngine {
    /**
     * This value is handed to every QueryTraversal when its spans are built.
     */
    private var syllableCount: Int = 0
    private val config = PinyinDecodeConfig()

    /**
     * Maps a full pinyin reading to the texts of common words with more than one character; single
     * characters are dropped. The map is read only for exact whole-input matches.
     */
    private val dailyWords: Map<String, HashSet<String>> = v4Data.commonWords.asSequence()
        .filter { it.length > 1 }
        .groupBy { it.fullPinyin }
        .mapValues { entry -> entry.value.mapTo(HashSet()) { word -> word.word } }

    /**
     * State for one query, built fresh on each decode: a bounded frontier store with capacity 4096
     * and one Span per character of the bounded input.
     */
    private class QueryTraversal(raw: String, syllableCount: Int) {
        val frontiers = Bounded<Long, Frontier>(4096)
        val spans = Array(raw.length) { Span(raw, it, syllableCount) }
    }

    /**
     * Runs one full decode. It returns early for empty or illegal input, so every later step can
     * assume at least one legal character.
     */
    private fun decode(
        input: String,
        reuse: PrefixReuse,
        retainTraversal: Boolean,
    ): PinyinLookup {
        val normalized = PinyinSyllableParser.normalize(input)
        // Empty normalized input yields a lookup with no candidates and no error hint.
        if (normalized.isEmpty()) return PinyinLookup(rawInput = input, normalizedInput = normalized)
        // Illegal input is reported through errorHint rather than decoded.
        if (!PinyinSyllableParser.isLegalInput(normalized)) {
            return PinyinLookup(rawInput = input, normalizedInput = normalized, errorHint = true)
        }
        // Decoding covers at most maxQueryChars characters, while segments are later parsed from
        // the whole normalized string.
        val boundedRaw = normalized.take(config.maxQueryChars)
        // spanKeys is indexed by an end position and is read when an edge's confidence group is
        // computed.
        val spanKeys = PinyinRuntimeTrace.stage("syllable_parse") { reuse.spanKeysFor(boundedRaw.lowercase(Locale.ROOT)) }
        val work = Work()
        val traversal = QueryTraversal(boundedRaw, syllableCount)
        // beams[i] holds the kept paths that consume exactly the first i characters, for i from 0
        // through the input length.
        val beams = Array<List<Path>>(boundedRaw.length + 1) { emptyList() }
        val shortSuffix = arrayOfNulls<Map<Int, List<PinyinDecodeStep>>>(boundedRaw.length)
        val fullSuffix = arrayOfNulls<Map<Int, List<PinyinDecodeStep>>>(boundedRaw.length)
        // The empty path at position 0 is the only seed, so every path starts at the beginning of
        // the input.
        beams[0] = listOf(Path(emptyList()))
        val allEdges = mutableListOf<PinyinDecodeStep>()
        for (start in 0 until boundedRaw.length) {
            val previous = beams[start]
            // A position that no kept path reaches produces no edges.
            if (previous.isEmpty()) continue
            val edges = PinyinRuntimeTrace.stage("lexical_traversal") { decodeLexicalTraversal(
                rawLower = boundedRaw,
                start = start,
                shortSuffix = shortSuffix,
                fullSuffix = fullSuffix,
                work = work,
                retainTraversal = retainTraversal,
                prefixReuse = reuse,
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
                val suffixPreparedByShape = LinkedHashMap<DecodeShape, List<DecodeSuffix>>()
                val shapedPrevious = previous.map { path ->
                    val shape = DecodeShape(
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
                                DecodeSuffix(step, group, lexicalDelta)
                            }
                            // Best exact, deterministic edge per syllable count and partial count; only for
                            // fully exact prefixes.
                            val suffixBoundaryByShape: Map<Pair<Int, Int>, DecodeSuffix> = if (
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
                                        items.minWith(compareBy<DecodeSuffix> { it.group }.thenByDescending { it.delta })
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
                                // boundaryPenalty records 1.5.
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
                                        boundaryPenalty = suffix.delta - delta,
                                        boundaryGroup = exact.group,
                                    )
                                } else suffix
                            }.sortedWith(
                                compareBy<DecodeSuffix> { it.group }.thenByDescending { it.delta }.thenBy { it.edge.text },
                            )
                        }
                    }
                    path to prepared
                }
                // Lower group wins first, then higher score, then fewer steps, then lower index.
                val frontier = PriorityQueue(
                    compareBy<DecodeExpansion> { it.group }
                        .thenByDescending { it.score }
                        .thenBy { it.path.steps.size }
                        .thenBy { it.index },
                )
                // Every previous path enters with its first prepared suffix only, so expansions
                // are merged lazily in best-first order.
                shapedPrevious.forEach { (path, suffixes) -> decodePush(frontier, path, suffixes, 0) }
                // At the final position the branch limit is at least maxVisibleCandidates, so
                // enough complete paths remain to fill the visible list. Fuzzy and typo allowances
                // are added on top.
                val branchLimit = (if (end == boundedRaw.length) maxOf(config.maxVisibleCandidates, config.maxPathsPerPosition) else config.maxPathsPerPosition) +
                    config.maxFuzzyPathsPerPosition + config.maxTypoPathsPerPosition
                // The completion allowance is counted twice on top of the branch limit.
                val boundaryLimit = config.maxCompletionPathsPerPosition * 2 + branchLimit
                val selectedPaths = LinkedHashSet<Path>()
                // The frontier, the selection set and this end's path list are handed over, and
                // the limit bounds how much of the frontier is taken.
                PinyinRuntimeTrace.stage("pre_expansion") { decodePreExpansion(
                    frontier = frontier,
                    selected = selectedPaths,
                    limit = boundaryLimit,
                    work = work,
                    endPaths = endPaths,
                    spanKeys = spanKeys,
                    end = end,
                ) }
                // The ranking works on the merged path list for this end.
                val endBeams = PinyinRuntimeTrace.stage("beam_ranking") { decodeBeamRanking(endPaths) }
                val endFrontier = PriorityQueue(
                    compareBy<DecodeBeamHead> { it.group }.thenByDescending { it.score }.thenBy { it.index },
                )
                // One stream per first word, so the beam keeps different leading words.
                endBeams.groupBy { it.steps.first().text }.values.forEach { stream ->
                    endFrontier.add(decodeBeamHead(stream, 0))
                }
                // The beam selection takes up to boundaryLimit paths from the per-first-word
                // streams.
                val endSelected = mutableListOf<Path>()
                PinyinRuntimeTrace.stage("beam_selection") { decodeBeamSelection(endSelected, boundaryLimit, endFrontier) }
                // The beam at this end is replaced, not appended to, so a later start that reaches
                // the same end re-ranks the old paths together with its own.
                beams[end] = endSelected.sortedWith(pathOrder)
            }
        }
        // Candidates are built from all beams once every position has been expanded.
        val decodedCandidates = PinyinRuntimeTrace.stage("candidate_construction") {
            decodeCandidateConstruction(beams, boundedRaw, normalized)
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
        val rankedVisibleSeed = PinyinRuntimeTrace.stage("visible_ranking") { decodeVisibleRanking(
            decodedCandidates,
            dedupedDecoded,
            visibleOrder,
            boundedRaw,
            hasUniqueAuthorityExact,
            visibleSeed,
        ) }
        // Each stream holds one first word's ranked candidates, and only each stream's current
        // head is queued, which keeps leading words varied.
        val visible = PriorityQueue(
            compareBy<DecodeVisibleHead> { it.candidate.confidenceGroup }
                .thenBy { it.candidate.decodeTier }
                .thenByDescending { it.candidate.score }
                .thenBy { it.index },
        )
        rankedVisibleSeed.groupBy { it.candidate.decodePath.first().text }.values.forEach { stream ->
            visible.add(decodeVisibleHead(stream, 0))
        }
        val finalCandidates = mutableListOf<PinyinCandidate>()
        // Taking a head queues the next entry of the same stream, and the loop stops at
        // maxVisibleCandidates or when every stream is used up.
        while (finalCandidates.size < config.maxVisibleCandidates && visible.isNotEmpty()) {
            val head = visible.poll()!!
            finalCandidates += head.candidate
            if (head.index + 1 < head.stream.size) {
                visible.add(decodeVisibleHead(head.stream, head.index + 1))
            }
        }
        // Segments come from the full normalized input, not from the truncated one.
        val segments = PinyinRuntimeTrace.stage("syllable_parse") { decodeSegments(normalized) }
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
            singleCandidates = singleCharacters(boundedRaw),
            wholeWordCandidates = wholeSeqCommon,
        )
    }
}
