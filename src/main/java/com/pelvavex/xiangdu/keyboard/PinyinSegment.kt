/*
 * One segmented syllable with its start and exclusive end offsets.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinSegment(
    val syllable: String,
    val start: Int,
    val end: Int
)
