/*
 * Describes one decoded span of raw pinyin input mapped to a lexicon entry, and derives from its
 * syllable mappings the counts and penalties used to weigh it. All derived values are computed
 * once, at construction. completeLexicalConsumption holds only when the pronunciation check passes
 * and there is no completion and no abbreviated or partial syllable.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinDecodeStep(
    val rawStart: Int,
    val rawEnd: Int,
    val edgeType: PinyinEdgeType,
    val lexiconPinyin: String,
    val text: String,
    val lexicalRank: Int,
    val syllables: List<PinyinSyllableMapping>,
    val lexicalScore: Double,
    val completion: PinyinPhraseCompletion? = null,
    val phraseEntry: Boolean = false,
    val uncertainReading: Boolean = false,
    val strongExactLexical: Boolean = true,
    val lexicalEvidence: PinyinLexicalEvidence? = null,
) {
    val abbreviatedSyllables = syllables.count { it.type == PinyinEdgeType.JIANPIN }
    val partialSyllables = syllables.count { it.type == PinyinEdgeType.PARTIAL }
    val fullSyllables = syllables.count { it.type == PinyinEdgeType.FULL }
    /**
     * Syllables without a fuzzy or typo record add zero to these sums.
     */
    val fuzzyCount = syllables.sumOf { it.fuzzy?.fuzzyCount ?: 0 }
    val fuzzyPenalty = syllables.sumOf { it.fuzzy?.scorePenalty ?: 0.0 }
    val typoCount = syllables.sumOf { it.typo?.editDistance ?: 0 }
    val typoPenalty = syllables.sumOf { it.typo?.scorePenalty ?: 0.0 }
    /**
     * A FULL step of three syllables counts two joins; an empty list is clamped to zero rather
     * than minus one.
     */
    val fullWordJoins = if (edgeType == PinyinEdgeType.FULL) {
        (syllables.size - 1).coerceAtLeast(0)
    } else {
        0
    }
    /**
     * Without evidence, counts code points, so a character outside the BMP counts once rather than
     * as two chars.
     */
    internal val hanCharacters = lexicalEvidence?.hanCharacters ?: text.codePointCount(0, text.length)
    /**
     * Must stay declared after hanCharacters, which the check reads and which would still be zero
     * if initialized later.
     */
    internal val deterministicPronunciation = hasDeterministicPronunciation()
    internal val completeLexicalConsumption = deterministicPronunciation &&
        completion == null &&
        abbreviatedSyllables == 0 &&
        partialSyllables == 0

    // True when the syllables cover the raw span contiguously and, together with any
    // completion, account for every Han character of the entry.
    private fun hasDeterministicPronunciation(): Boolean {
        // With evidence, only span contiguity and the character count are checked; the legality
        // and prefix checks below are skipped.
        lexicalEvidence?.let { evidence ->
            if (!evidence.canonicalValid || syllables.isEmpty()) return false
            var cursor = rawStart
            syllables.forEach { mapping ->
                if (mapping.rawStart != cursor) return false
                cursor = mapping.rawEnd
            }
            return cursor == rawEnd &&
                syllables.size + (completion?.remainingSyllables.orEmpty()).size == hanCharacters
        }
        val completedSyllables = completion?.remainingSyllables.orEmpty()
        // Example: two syllables plus one completed syllable need exactly three Han characters.
        if (!isHanText(text) || uncertainReading || syllables.isEmpty() ||
            syllables.size + completedSyllables.size != hanCharacters
        ) return false
        var rawCursor = rawStart
        var lexiconCursor = 0
        // Each syllable must begin where the previous one ended and match lexiconPinyin at the
        // running offset, e.g. "zhong" then "guo" against "zhongguo".
        syllables.forEach { mapping ->
            if (!PinyinSyllableParser.isLegalSyllable(mapping.syllable) ||
                mapping.rawStart != rawCursor ||
                !lexiconPinyin.startsWith(mapping.syllable, startIndex = lexiconCursor)
            ) return false
            rawCursor = mapping.rawEnd
            lexiconCursor += mapping.syllable.length
        }
        if (rawCursor != rawEnd) return false
        completedSyllables.forEach { syllable ->
            if (!lexiconPinyin.startsWith(syllable, lexiconCursor)) return false
            lexiconCursor += syllable.length
        }
        // Completed syllables continue the match, and lexiconPinyin must be consumed with nothing
        // left over.
        return lexiconCursor == lexiconPinyin.length
    }
}
