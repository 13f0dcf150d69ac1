/*
 * Maps pinyin letters to phone keypad digits and checks raw input: only digits 1 to 9, no leading
 * '1' and no "11", since '1' separates syllables.
 */
package com.pelvavex.xiangdu.keyboard

internal object NineKeyPad {
    const val MAX_RAW_LENGTH = 128
    val labels =
        listOf("1 分隔", "2 ABC", "3 DEF", "4 GHI", "5 JKL", "6 MNO", "7 PQRS", "8 TUV", "9 WXYZ")

    private const val CODES = "22233344455566677778889999"

    /**
     * Example: "hao" encodes to "426".
     */
    fun encode(spelling: String): String =
        buildString(spelling.length) { spelling.forEach { append(CODES[it - 'a']) } }

    fun isValid(raw: String): Boolean = raw.isNotEmpty() &&
        raw.first() != '1' &&
        raw.none { it !in '1'..'9' } &&
        !raw.contains("11")
}
