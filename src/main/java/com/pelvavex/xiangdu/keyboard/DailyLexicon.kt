/*
 * Holds pinyin candidate lists keyed by pinyin string, empty by default.
 */
package com.pelvavex.xiangdu.keyboard

data class DailyLexicon(
    val byPinyin: Map<String, List<PinyinCandidate>> = emptyMap(),
)
