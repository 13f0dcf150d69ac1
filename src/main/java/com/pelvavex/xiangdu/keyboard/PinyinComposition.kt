/*
 * Edits a raw key string at a cursor that always stays within 0..raw.length. Insertion and
 * deletion happen at the cursor. For example, raw "nihao" with cursor 2 plus append("x") gives
 * "nixhao" with cursor 3. replace and clear put the cursor at the end and at zero.
 */
package com.pelvavex.xiangdu.keyboard

/**
 * Owns raw key history and its insertion cursor.
 */
class PinyinComposition {
    var raw: String = ""
        private set

    var cursor: Int = 0
        private set

    fun append(value: String): String {
        raw = if (cursor == raw.length) raw + value else raw.substring(0, cursor) + value +
            raw.substring(cursor)
        cursor += value.length
        return raw
    }

    fun deleteLast(): String {
        if (cursor > 0) {
            // Removes the character just before the cursor, not the final character, unless the
            // cursor is at the end.
            raw = if (cursor == raw.length) raw.dropLast(1) else raw.removeRange(cursor - 1, cursor)
            cursor -= 1
        }
        return raw
    }

    fun replace(value: String) {
        raw = value
        cursor = value.length
    }

    fun moveCursor(position: Int) {
        cursor = position.coerceIn(0, raw.length)
    }

    fun clear() {
        raw = ""
        cursor = 0
    }
}
