/*
 * Names the two Chinese key layouts: QWERTY and nine-key.
 */
package com.pelvavex.xiangdu.keyboard

enum class ChineseKeyboardLayout {
    QWERTY,
    NINE_KEY,
}
