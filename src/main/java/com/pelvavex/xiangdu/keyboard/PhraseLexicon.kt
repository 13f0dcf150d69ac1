/*
 * Immutable lexicon that maps pinyin keys to their candidate lists.
 */
package com.pelvavex.xiangdu.keyboard

data class PhraseLexicon(
    val byPinyin: Map<String, List<PinyinCandidate>> = emptyMap()
)
