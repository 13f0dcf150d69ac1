/*
 * Handles abbreviated pinyin, where an s, c or z initial may be typed with or without its h.
 * queryKeys expands typed text into every variant in which each sh, ch or zh is kept or shortened.
 * mappings aligns typed letters to a syllable list: each syllable takes one letter, or two for a
 * matching digraph.
 */
package com.pelvavex.xiangdu.keyboard

object PinyinInitials {
    fun hasDigraphAt(raw: String, position: Int): Boolean =
        position + 1 < raw.length &&
                raw[position + 1] == 'h' &&
                raw[position] in charArrayOf('s', 'c', 'z')

    fun matchesDigraph(raw: String, position: Int, syllable: String): Boolean =
        hasDigraphAt(raw, position) &&
                syllable.length > 2 &&
                syllable[0] == raw[position] &&
                syllable[1] == 'h'

    fun queryKeys(raw: String): Set<String> {
        // Text over 16 letters, or with no digraph, is its own only key. Otherwise any branch that
        // reaches eight letters before the end is dropped, so the set can be empty.
        if (raw.length > 16 || raw.indices.none { hasDigraphAt(raw, it) }) return setOf(raw)
        val result = linkedSetOf<String>()
        val initial = StringBuilder(8)

        // Each digraph may be kept whole or reduced to its first letter
        fun walk(index: Int) {
            if (index == raw.length) {
                result += initial.toString()
                return
            }
            if (initial.length == 8) return
            initial.append(raw[index])
            // The index + 2 branch drops the h before walk(index + 1) keeps it, so zhs yields zs,
            // then zhs.
            if (hasDigraphAt(raw, index)) walk(index + 2)
            walk(index + 1)
            initial.setLength(initial.length - 1)
        }

        walk(0)
        return result
    }

    fun mappings(raw: String, syllables: List<String>): List<PinyinSyllableMapping>? {
        if (syllables.size > raw.length || raw.length > syllables.size * 2) return null
        val result = mutableListOf<PinyinSyllableMapping>()
        fun walk(syllableIndex: Int, rawIndex: Int): Boolean {
            if (syllableIndex == syllables.size) return rawIndex == raw.length
            val syllable = syllables[syllableIndex]
            if (rawIndex >= raw.length || raw[rawIndex] != syllable[0]) return false
            val width = if (matchesDigraph(raw, rawIndex, syllable)) 2 else 1
            // The two-letter span is tried before one letter, and the code backtracks on failure.
            // For zh with [zhi, hao], zh as zhi fails, then z for zhi and h for hao succeeds.
            for (length in width downTo 1) {
                val end = rawIndex + length
                result += PinyinSyllableMapping(rawIndex, end, syllable, PinyinEdgeType.JIANPIN)
                if (walk(syllableIndex + 1, end)) return true
                result.removeAt(result.lastIndex)
            }
            return false
        }
        return result.takeIf { walk(0, 0) }
    }
}
