/*
 * Holds a syllable spelling and the raw offset it ends at.
 */
package com.pelvavex.xiangdu.keyboard

data class NineKeySpelling(
    val syllable: String,
    val rawEnd: Int,
)
