/*
 * Enumerates five editor keyboard kinds: text, number, phone, email and URL.
 */
package com.pelvavex.xiangdu.keyboard

enum class EditorKeyboardKind {
    TEXT,
    NUMBER,
    PHONE,
    EMAIL,
    URL,
}
