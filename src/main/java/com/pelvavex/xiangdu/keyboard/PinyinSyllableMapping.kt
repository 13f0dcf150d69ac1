/*
 * Records which raw span one syllable covers, with its edge type and optional fuzzy or typo match.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinSyllableMapping(
    val rawStart: Int,
    val rawEnd: Int,
    val syllable: String,
    val type: PinyinEdgeType,
    val fuzzy: PinyinFuzzyMatch? = null,
    val typo: PinyinTypoMatch? = null,
)
