/*
 * Combines three pinyin-to-candidate maps into one lookup in `byPinyin`. Base candidates come
 * first, then phrase candidates whose text is not already listed, then daily candidates whose text
 * is not in the combined result. When the phrase or daily map is empty, that merge is skipped and
 * the earlier map is reused as is.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinLexicon(
    val base: BaseLexicon,
    val phrases: PhraseLexicon = PhraseLexicon(),
    val daily: DailyLexicon = DailyLexicon(),
) {
    /**
     * With only a base map, the phrase and daily maps default to empty, so `byPinyin` is the base
     * map itself.
     */
    constructor(byPinyin: Map<String, List<PinyinCandidate>>) : this(BaseLexicon(byPinyin))

    private val original = if (phrases.byPinyin.isEmpty()) {
        base.byPinyin
    } else {
        (base.byPinyin.keys + phrases.byPinyin.keys).associateWith { pinyin ->
            val baseCandidates = base.byPinyin[pinyin].orEmpty()
            val phraseCandidates = phrases.byPinyin[pinyin].orEmpty()
            // Duplicates are matched by text only: base ["你好"] with phrase ["你好", "尼好"] gives
            // ["你好", "尼好"]. Repeats inside the phrase list itself stay.
            baseCandidates + phraseCandidates.filterNot { phraseCandidate ->
                baseCandidates.any { baseCandidate -> baseCandidate.text == phraseCandidate.text }
            }
        }
    }

    val byPinyin = if (daily.byPinyin.isEmpty()) {
        original
    } else {
        (original.keys + daily.byPinyin.keys).associateWith { pinyin ->
            val baseCandidates = original[pinyin].orEmpty()
            val dailyCandidates = daily.byPinyin[pinyin].orEmpty()
            // Daily entries are checked against the combined base and phrase list, so a phrase
            // keeps its place over a daily entry with the same text.
            baseCandidates + dailyCandidates.filterNot { dailyCandidate ->
                baseCandidates.any { baseCandidate -> baseCandidate.text == dailyCandidate.text }
            }
        }
    }
}
