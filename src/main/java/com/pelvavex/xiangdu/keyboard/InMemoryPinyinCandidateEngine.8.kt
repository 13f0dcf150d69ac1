/*
 * Supports pinyin decoding by matching syllables against each position of the raw input, scoring
 * dictionary words, holding bounded caches for reuse between queries that share a prefix, and
 * counting work. Span builds and caches every kind of syllable match at one input position, and
 * QueryTraversal holds one Span per character. Word derives a lexical score and pronunciation
 * evidence from a candidate. Work collects counters during a decode, and snapshot turns them into
 * PinyinDecodeStats.
 */
package com.pelvavex.xiangdu.keyboard

import kotlin.math.ln

// This file is an excerpt: the last part of InMemoryPinyinCandidateEngine. It holds the nested
// helper classes for prefix reuse, span matching, swaps, word scoring and work counters.
// Members of the other parts that this code uses:
//   private class Bounded<K, V> : LinkedHashMap<K, V>
//   private class EdgeKey
//   private class Fragment
//   private class Frontier
//   private class FrontierKey
//   private class LexicalBatch
//   internal class Node
class InMemoryPinyinCandidateEngine : PinyinCandidateEngine {
    private var syllableCount = 0

    private class PrefixResult(lookup: PinyinLookup, val minimum: IntArray) {
        // Restored lookups start with fresh decode statistics.
        val restoredLookup = lookup.copy(stats = PinyinDecodeStats())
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
            units = candidate.text.codePointCount(0, candidate.text.length),
            pronunciationProven = isHanText(candidate.text) &&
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
        var strongExact = true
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
                    start = position,
                    end = position + it.length,
                    syllable = syllable,
                    edgeType = PinyinEdgeType.FULL,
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
                    start = position,
                    end = raw.length,
                    syllable = syllable,
                    edgeType = PinyinEdgeType.PARTIAL,
                )
            }
            // A one-letter abbreviation applies only to syllables longer than one character. The
            // syllable must be non-empty, because it[0] is read.
            val jianpin = syllable.takeIf {
                it[0] == raw[position] && it.length > 1
            }?.let {
                PinyinSyllableMapping(
                    start = position,
                    end = position + 1,
                    syllable = syllable,
                    edgeType = PinyinEdgeType.JIANPIN,
                )
            }
            // Checked only where a digraph starts at this position. It spans two characters but is
            // still typed JIANPIN.
            val digraph = syllable.takeIf {
                hasDigraph &&
                    PinyinInitials.matchesDigraph(raw, position, it)
            }?.let {
                PinyinSyllableMapping(
                    start = position,
                    end = position + 2,
                    syllable = syllable,
                    edgeType = PinyinEdgeType.JIANPIN,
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
            exactStatesVisited = exact - reusedExact,
            fuzzyStatesVisited = fuzzy - reusedFuzzy,
            typoStatesVisited = typo - reusedTypo,
            trieSyllableExtensions = extensions,
            dictionaryLookups = completions - reusedCompletions,
            statesExhausted = exhausted,
            edgeScoreComputations = edgeScores,
        )
    }
}
