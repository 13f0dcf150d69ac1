package com.pelvavex.xiangdu.keyboard

/** The one edit a typo correction undoes; the order breaks ties between equal penalties. */
enum class PinyinTypoOperation {
    INSERTION,
    DELETION,
    SUBSTITUTION,
    ADJACENT_KEY_SUBSTITUTION,
    TRANSPOSITION,
}
