/*
 * Contract that turns raw input into a PinyinLookup.
 */
package com.pelvavex.xiangdu.keyboard

interface PinyinCandidateEngine {
    fun lookup(input: String): PinyinLookup
}
