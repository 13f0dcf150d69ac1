/*
 * Holds a Han character count together with a canonical-validity flag.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinLexicalEvidence(
    val hanCharacters: Int,
    val canonicalValid: Boolean
)
