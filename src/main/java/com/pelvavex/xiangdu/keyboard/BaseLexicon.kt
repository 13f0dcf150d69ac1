/*
 * Holds candidate lists keyed by pinyin string.
 */
package com.pelvavex.xiangdu.keyboard

data class BaseLexicon(val byPinyin: Map<String, List<PinyinCandidate>>)
