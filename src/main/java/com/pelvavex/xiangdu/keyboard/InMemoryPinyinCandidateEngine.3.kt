/*
 * Turns raw pinyin input into ranked candidate paths and display candidates. It first finds the
 * fewest syllables needed to reach each prefix end, reusing the previous query's array through
 * PrefixReuse. It then grows paths by lazily merging ordered suffix streams in priority queues.
 * Corrected paths are capped against clean reference paths. Final paths become PinyinCandidate
 * objects ranked for display. Path.cachedScore is shared state, so it must be cleared whenever a
 * penalty that score reads is changed.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.PriorityQueue
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * The config penalties (word boundary, abbreviation, partial, fidelity bonus) weight every score
 * and priority this class computes.
 */
class InMemoryPinyinCandidateEngine(
    private val segmenter: PinyinSegmenter,
    private val config: PinyinDecodeConfig,
) : PinyinCandidateEngine {

    /**
     * Per-query scratch state: a frontier table bounded at 4096 entries keyed by Long, and one
     * Span for each index of the raw string.
     */
    private class QueryTraversal(raw: String, syllableCount: Int) {
        val frontiers = Bounded<Long, Frontier>(4096)
        val spans: Array<Span> = Array(raw.length) { index -> Span(raw, index, syllableCount) }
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
        s: String,
        start: Int,
        maps: Array<Map<*, *>>,
        maps1: Array<Map<*, *>>,
        work: Work,
        reuseEnabled: Boolean,
        reuse: PrefixReuse?,
        traversal: QueryTraversal,
    ) = wordEdges(s, start, maps, maps1, work, if (reuseEnabled) reuse else null, traversal)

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
}
