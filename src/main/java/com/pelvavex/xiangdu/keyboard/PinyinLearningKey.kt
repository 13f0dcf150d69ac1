package com.pelvavex.xiangdu.keyboard

import java.text.Normalizer

data class PinyinLearningKey(
    val text: String,
    val syllables: List<String>
) {
    val stableKey: String
        get() = "$text\u0000${syllables.joinToString(" ")}"

    val dictionaryKey: String
        get() = "$text\u0000${syllables.joinToString("")}"

    val fullPinyin: String
        get() = syllables.joinToString("")

    val initials: String
        get() = syllables.joinToString(separator = "") { it.take(1) }

    fun isValid(): Boolean {
        // Counting code points means a supplementary-plane character needs exactly one syllable.
        if (text.isEmpty() ||
            text != Normalizer.normalize(text, Normalizer.Form.NFC) ||
            !isHanText(text) ||
            syllables.size !in 1..8 ||
            syllables.size != text.codePointCount(0, text.length)
        ) {
            return false
        }
        return syllables.all {
            it == PinyinSyllableParser.normalize(it) && PinyinSyllableParser.isLegalSyllable(it)
        }
    }

    companion object {
        fun from(candidate: PinyinCandidate): PinyinLearningKey? {
            if (candidate.decodePath.isEmpty()) return null
            // Completion syllables follow each step's matched syllables, so a partly typed word
            // still gets one syllable per character.
            val spoken = candidate.decodePath.flatMap { step ->
                step.syllables.map { it.syllable } +
                    (step.completion?.remainingSyllables ?: emptyList())
            }
            return PinyinLearningKey(
                text = Normalizer.normalize(candidate.text, Normalizer.Form.NFC),
                syllables = spoken
            ).takeIf(PinyinLearningKey::isValid)
        }
    }
}
