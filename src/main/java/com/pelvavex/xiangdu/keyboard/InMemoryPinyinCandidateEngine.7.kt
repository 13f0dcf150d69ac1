/*
 * Holds an in-memory pinyin lexicon as a trie of syllable nodes, with words also indexed by
 * identity and kept in a list of initial order. Path is the running state of one decoding
 * hypothesis: built from a step list it sums every step, and extended by one edge it adds only
 * that edge's values to the previous totals. Tier ranks a path by how exact its match is and then
 * by whether typo or fuzzy mappings were used. Frontier, FrontierKey and PrefixResult carry search
 * state, and the loaded database and its revision are volatile so other threads read the latest
 * assignment.
 */
package com.pelvavex.xiangdu.keyboard

import kotlin.math.max

class InMemoryPinyinCandidateEngine : PinyinCandidateEngine {
    /**
     * Trie root that syllable children branch from, built with id 0 and syllableId -1.
     */
    private val root = Node(id = 0, syllableId = -1)
    /**
     * Keyed by the Word identity string, so a second put under the same id replaces the earlier
     * Word.
     */
    private val wordsById = HashMap<String, Word>()
    private val initialOrder = ArrayList<Word>()

    /**
     * The id defaults to wordIdentity(text, pinyin), computed once at construction, and a
     * sortOrder left at Int.MAX_VALUE falls after every explicit order in an ascending sort.
     */
    internal data class Word(
        val text: String,
        val pinyin: String,
        val syllables: List<String>,
        val nodes: List<Node> = emptyList(),
        val isFullPinyinWord: Boolean = true,
        val isPhrase: Boolean = false,
        val id: String = wordIdentity(text, pinyin),
        val sortOrder: Int = Int.MAX_VALUE,
    ) {
        // Both are fixed at construction, so syllableCount does not follow later changes and key
        // always equals id.
        val syllableCount: Int = syllables.size
        val key: String = id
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

    @Volatile private var loadedDatabase: AssetPinyinDatabase.PinyinDatabase? = null
    @Volatile private var loadedRevision = Int.MIN_VALUE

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

    private class PrefixResult(
        lookup: PinyinLookup,
        val minimum: IntArray,
    ) {
        /**
         * Copies the lookup with a fresh PinyinDecodeStats, so statistics from the original lookup
         * are not carried over.
         */
        val restoredLookup = lookup.copy(stats = PinyinDecodeStats())
    }

}
