/*
 * Ordered tiers that PinyinCandidate assigns from its decode path.
 */
package com.pelvavex.xiangdu.keyboard

enum class PinyinCandidateQuality {
    STRONG_EXACT_LEXICAL,
    EXACT_PHRASE,
    EXACT_COMPOUND,
    MIXED_JIANPIN,
    COMPLETION,
    FUZZY,
    TYPO_LEXICAL,
    TYPO_COMPOUND
}
