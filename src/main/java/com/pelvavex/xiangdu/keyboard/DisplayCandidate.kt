/*
 * Pairs a pinyin candidate with its index in its source list.
 */
package com.pelvavex.xiangdu.keyboard

data class DisplayCandidate(
    val sourceIndex: Int,
    val candidate: PinyinCandidate,
)
