/*
 * Personalizes a pinyin lookup by merging learned entries into the base engine's candidates.
 * lookup returns the base result unchanged when personalization is off, the base is loading or
 * invalid, the query is too long, or the learning snapshot is empty. Otherwise it builds synthetic
 * candidates from recalled learning keys via userCandidate and merges them with base candidates
 * the snapshot knows. The merged list is sorted by lookupConfidence and reranked by learned boost
 * inside each group. Strongly learned, promotable whole-input candidates then go to the front. The
 * snapshot is read once, so all scoring in one call uses the same learned state.
 */
package com.pelvavex.xiangdu.keyboard

/**
 * Decorates a base engine with learned candidates whenever [eligible] allows it.
 */
class PersonalizedPinyinCandidateEngine(
    private val base: PinyinCandidateEngine,
    private val learning: PinyinPersonalization,
    private val eligible: () -> Boolean,
    private val visibleCap: Int = PinyinDecodeConfig().maxVisibleCandidates,
) : PinyinCandidateEngine {
    /**
     * Grouping key: candidates share a group only when all four fields match, and reranking never
     * moves a candidate across groups.
     */
    private data class Group(
        val confidence: Int,
        val quality: PinyinCandidateQuality,
        val start: Int,
        val end: Int,
    )

    override fun lookup(input: String): PinyinLookup {
        val original = base.lookup(input)
        val snapshot = learning.snapshot
        if (!eligible() ||
            original.loading ||
            original.invalidInput ||
            (
                snapshot.usage.isEmpty() &&
                    snapshot.phrases.isEmpty() &&
                    snapshot.preferred.isEmpty()
                )
        ) return original
        /**
         * The return inside ifEmpty leaves lookup itself, handing back the base result for an
         * empty normalized input.
         */
        val rawInput = original.normalizedInput.ifEmpty { return original }
        if (rawInput.length > PinyinDecodeConfig().maxQueryChars) return original
        val visible = original.visibleCandidates
        val stripped = rawInput.replace("'", "")
        /**
         * Apostrophe-separated input is recalled in both forms, so "xi'an" also recalls keys
         * stored under "xian".
         */
        val keys = learning.recalledKeys(rawInput) +
            if (stripped != rawInput) learning.recalledKeys(stripped) else emptyList()
        val user = keys
            .distinctBy { it.stableKey }
            .mapNotNull { key ->
                if (stripped == rawInput) {
                    // Without separators the key is matched straight against the raw input;
                    // otherwise only the first visible candidate of separatedPinyinLookup's result
                    // is kept, and null drops the key.
                    userCandidate(key, rawInput)
                } else {
                    separatedPinyinLookup(rawInput) { separated ->
                        PinyinLookup(
                            separated,
                            separated,
                            decodedCandidates = listOfNotNull(userCandidate(key, separated)),
                        )
                    }.visibleCandidates.firstOrNull()
                }
            }
        // Recall keeps only candidates the base lookup already returned.
        val recalled = original.browsableCandidates.filter { candidate ->
            val key = PinyinLearningKey.from(candidate)
            // A candidate with no learning key can never be recalled.
            key != null && (
                snapshot.usage.containsKey(key.stableKey) ||
                    key == snapshot.preferred[rawInput]
                )
        }
        /**
         * Recalled entries come before synthetic ones, so on equal text and extent the base
         * engine's candidate survives; anything already visible is dropped as a duplicate.
         */
        val competitors = (recalled + user)
            .distinctBy { it.text to it.consumedRawEnd }
            .filterNot { candidate -> visible.any { it.text == candidate.text && it.consumedRawEnd == candidate.consumedRawEnd } }
        // The sort is stable, so on equal confidence the base engine's candidates stay ahead.
        val combined = (visible + competitors)
            .sortedBy { lookupConfidence(rawInput, it) }

        // Reranking stays within groups of equal confidence, quality and decoded extent.
        data class Ranked(val candidate: PinyinCandidate, val originalOrdinal: Int, val utility: Double)
        /**
         * Confidence is recomputed with the same function as the sort, so group membership matches
         * the sorted order.
         */
        val grouped = combined.groupBy {
            Group(lookupConfidence(rawInput, it), it.quality, it.consumedRawStart, it.consumedRawEnd)
        }
        /**
         * Utility is the negated position plus boost: for [A, B, C] with only C boosted by 2.5,
         * utilities are 0, -1 and 0.5, so C goes first.
         */
        val reordered = grouped.mapValues { (_, group) ->
            val remaining = group.mapIndexed { index, candidate ->
                Ranked(
                    candidate,
                    index,
                    -index.toDouble() + candidate.key()?.let { learning.boost(it, snapshot) }.orZero(),
                )
            }.toMutableList()
            val output = ArrayDeque<PinyinCandidate>()
            // After k picks, at least one of ordinals 0..k is still left, so the filtered list is
            // never empty and minWith cannot throw.
            while (remaining.isNotEmpty()) {
                // Only candidates at most three places behind the next slot may take it.
                val limit = output.size + 3
                remaining.filter { it.originalOrdinal <= limit }
                    .minWith(
                        compareByDescending<Ranked> { it.utility }
                            .thenBy { it.originalOrdinal },
                    )
                    .also { remaining.remove(it) }
                    .candidate
                    .also(output::add)
            }
            output
        }
        /**
         * Each group's queue holds exactly as many entries as that group occurs in combined, so
         * getValue and removeFirst always succeed.
         */
        val protectedBase = combined.map { candidate ->
            reordered
                .getValue(Group(lookupConfidence(rawInput, candidate), candidate.quality, candidate.consumedRawStart, candidate.consumedRawEnd))
                .removeFirst()
        }
        // Each slot was refilled from its own group's reranked queue, so groups keep their places.
        val side = protectedBase.take(visibleCap)
        /**
         * This starts again from the unreranked merged list. Every candidate passing the filter
         * has a non-null key, which the !! in the sort relies on.
         */
        val personalCompetitors = (visible + competitors)
            .distinctBy { it.text to it.consumedRawEnd }
            .filter { candidate ->
                // Only exact, complete whole-input paths may be promoted.
                val key = candidate.key() ?: return@filter false
                // lookupPromotable rejects every userCandidate, because those are marked
                // uncertainReading.
                lookupPromotable(rawInput, candidate) &&
                    // The preferred key always qualifies; other keys need at least two
                    // syllables, three accepts and a boost of at least 1.5.
                    (
                        key == snapshot.preferred[rawInput] ||
                            (
                                key.syllables.size >= 2 &&
                                    (snapshot.usage[key.stableKey]?.acceptCount ?: 0L) >= 3L &&
                                    learning.boost(key, snapshot) >= 1.5
                                )
                        )
            }
            .sortedWith(
                compareByDescending<PinyinCandidate> { it.key() == snapshot.preferred[rawInput] }
                    .thenByDescending { snapshot.usage[it.key()?.stableKey]?.lastUsedAt ?: 0L }
                    .thenByDescending { learning.boost(it.key()!!, snapshot) },
            )
        /**
         * Matching uses text and consumedRawEnd, the same identity as the earlier deduplication.
         */
        val personalKeys = personalCompetitors.map { it.text to it.consumedRawEnd }.toHashSet()
        /**
         * Promoted candidates are removed here so each appears once; the final take lets them push
         * trailing side entries past visibleCap.
         */
        val filteredSide = side.filter { it.text to it.consumedRawEnd !in personalKeys }
        /**
         * Only decodedCandidates changes; every other field of the base result is kept.
         */
        return original.copy(
            decodedCandidates = (personalCompetitors + filteredSide).take(visibleCap),
        )
    }

    private fun PinyinCandidate.key(): PinyinLearningKey? = PinyinLearningKey.from(this)

    private fun Double?.orZero(): Double = this ?: 0.0

    /**
     * Builds a one-step candidate spanning the whole raw input. Syllables are laid end to end on
     * an exact match, so ["ni", "hao"] maps to 0..2 and 2..5. Otherwise they come from
     * PinyinInitials, and null drops the key. Exact matches get confidence group 0 and abbreviated
     * ones group 4.
     */
    private fun userCandidate(
        key: PinyinLearningKey,
        raw: String,
    ): PinyinCandidate? {
        val exact = raw == key.fullPinyin
        val mappings = if (exact) {
            var cursor = 0
            key.syllables.map { syllable ->
                val end = cursor + syllable.length
                PinyinSyllableMapping(cursor, end, syllable, PinyinEdgeType.FULL).also {
                    cursor = end
                }
            }
        } else {
            PinyinInitials.mappings(raw, key.syllables) ?: return null
        }
        val step = PinyinDecodeStep(
            0,
            rawEnd = raw.length,
            edgeType = if (exact) PinyinEdgeType.FULL else PinyinEdgeType.JIANPIN,
            lexiconPinyin = key.fullPinyin,
            text = key.text,
            lexicalRank = 0,
            syllables = mappings,
            0.0,
            uncertainReading = true,
        )
        return PinyinCandidate(
            text = key.text,
            pinyin = key.fullPinyin,
            rank = 0,
            consumedRawEnd = raw.length,
            confidenceGroup = if (exact) 0 else 4,
            decodePath = listOf(step),
            lexicalSyllables = key.syllables,
            uncertainReading = true,
            decodeTier = 1,
        )
    }

    private companion object {
        /**
         * Whole-input candidates keep their own group. A partial candidate gets 2 when it has one
         * step, a tier below 6 and at least two code points of text, else 4. So a two-character
         * word covering a prefix scores 2, and one character scores 4.
         */
        fun lookupConfidence(
            input: String,
            candidate: PinyinCandidate,
        ): Int {
            if (candidate.consumedRawEnd == input.length) return candidate.confidenceGroup
            val shortTier = candidate.decodePath.size == 1 &&
                candidate.decodeTier < 6 &&
                candidate.text.codePointCount(0, candidate.text.length) >= 2
            return if (shortTier) 2 else 4
        }

        /**
         * A promotable candidate spans the whole input, has group 2 or better, and has every step
         * free of uncertainty, completion, typos, fuzzy matches and partial syllables.
         */
        fun lookupPromotable(
            input: String,
            candidate: PinyinCandidate,
        ): Boolean =
            candidate.consumedRawEnd == input.length &&
                candidate.confidenceGroup <= 2 &&
                candidate.decodePath.isNotEmpty() &&
                candidate.decodePath.all { step ->
                    !step.uncertainReading &&
                        step.completion == null &&
                        step.typoCount == 0 &&
                        step.fuzzyCount == 0 &&
                        step.syllables.none { it.type == PinyinEdgeType.PARTIAL }
                }
    }
}
