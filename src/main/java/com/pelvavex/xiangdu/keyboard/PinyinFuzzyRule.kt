/*
 * Confusable sound pairs a fuzzy match may cite; PinyinFuzzyMatch counts them.
 */
package com.pelvavex.xiangdu.keyboard

enum class PinyinFuzzyRule {
    Z_ZH, C_CH, S_SH, N_L, AN_ANG, EN_ENG, IN_ING,
}
