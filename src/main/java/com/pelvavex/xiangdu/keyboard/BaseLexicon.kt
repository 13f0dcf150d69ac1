package com.pelvavex.xiangdu.keyboard

/**
 * Candidate lists grouped under their pinyin string.
 */
internal data class BaseLexicon(val byPinyin: Map<String, List<PinyinCandidate>>)
