/*
 * Finds the legal pinyin syllables reachable from each syllable by swapping the initials z/zh,
 * c/ch, s/sh and n/l, or the finals an/ang, en/eng and in/ing, and matches those spellings in
 * typed text. When the object initialises, aliases walks counterparts breadth-first from every
 * syllable. fullIndex and prefixIndex are then built from aliases. matchesAt reads both indexes
 * and maps each fuzzy spelling back to its canonical syllable, with a penalty for each swap.
 */
package com.pelvavex.xiangdu.keyboard

object PinyinFuzzyRules {
    /**
     * Each rule adds at most one counterpart, and only if the parser accepts it as legal. An
     * illegal input gives an empty list; for example, zhang can give zang (Z_ZH) and zhan
     * (AN_ANG).
     */
    internal fun counterparts(syllable: String): List<Pair<String, PinyinFuzzyRule>> {
        if (!PinyinSyllableParser.isLegalSyllable(syllable)) return emptyList()
        val result = mutableListOf<Pair<String, PinyinFuzzyRule>>()
        fun addCounterpart(
            plain: String,
            other: String,
            rule: PinyinFuzzyRule,
        ) {
            // The longer spelling is tested first because zh also starts with z. Testing z first
            // would turn zhang into zhhang instead of zang.
            val candidate = when {
                syllable.startsWith(other) -> plain + syllable.drop(other.length)
                syllable.startsWith(plain) -> other + syllable.drop(plain.length)
                else -> return
            }
            if (PinyinSyllableParser.isLegalSyllable(candidate)) result += candidate to rule
        }
        fun addFinalCounterpart(
            plain: String,
            nasal: String,
            rule: PinyinFuzzyRule,
        ) {
            val candidate = when {
                syllable.endsWith(nasal) -> syllable.dropLast(nasal.length) + plain
                syllable.endsWith(plain) -> syllable.dropLast(plain.length) + nasal
                else -> return
            }
            if (PinyinSyllableParser.isLegalSyllable(candidate)) result += candidate to rule
        }
        addCounterpart("z", "zh", PinyinFuzzyRule.Z_ZH)
        addCounterpart("c", "ch", PinyinFuzzyRule.C_CH)
        addCounterpart("s", "sh", PinyinFuzzyRule.S_SH)
        addCounterpart("n", "l", PinyinFuzzyRule.N_L)
        addFinalCounterpart("an", "ang", PinyinFuzzyRule.AN_ANG)
        addFinalCounterpart("en", "eng", PinyinFuzzyRule.EN_ENG)
        addFinalCounterpart("in", "ing", PinyinFuzzyRule.IN_ING)
        return result
    }

    fun matchesAt(
        raw: String,
        position: Int,
        penalty: Double,
    ): Map<String, List<PinyinSyllableMapping>> {
        val result = mutableListOf<PinyinSyllableMapping>()
        for (syllable in PinyinSyllableParser.syllablesStartingAt(raw, position)) {
            for (alias in fullIndex[syllable].orEmpty()) {
                result += mapping(raw, position, position + syllable.length, alias, PinyinEdgeType.FULL, penalty)
            }
        }
        // Unfinished input: fuzzy spellings that the remaining text is a strict prefix of
        val suffix = raw.substring(position)
        for (alias in prefixIndex[suffix].orEmpty()) {
            // An alias is skipped when its canonical already begins with the typed suffix, so a
            // PARTIAL fuzzy edge appears only when that text is not a prefix of the canonical.
            if (!alias.canonical.startsWith(suffix)) result += mapping(raw, position, raw.length, alias, PinyinEdgeType.PARTIAL, penalty)
        }
        // Typing za matches both zang and zan for zhang. distinctBy keeps the first one, which is
        // zang with one rule, because each canonical's aliases are listed in breadth-first order.
        return result.distinctBy { Triple(it.syllable, it.rawEnd, it.type) }.groupBy { it.syllable }
    }

    private data class Alias(val spelling: String, val canonical: String, val rules: List<PinyinFuzzyRule>)

    private fun mapping(raw: String, start: Int, end: Int, alias: Alias, type: PinyinEdgeType, basePenalty: Double): PinyinSyllableMapping =
        PinyinSyllableMapping(
            start,
            end,
            alias.canonical,
            type,
            PinyinFuzzyMatch(
                raw.substring(start, end),
                alias.spelling,
                alias.rules,
                alias.rules.size * basePenalty,
            ),
        )

    // Breadth-first closure of fuzzy counterparts for every legal syllable
    private val aliases: List<Alias> = buildList {
        /**
         * seen starts with the canonical, so it never becomes its own alias and each spelling is
         * kept at its shortest chain. The rules are stored reversed, so zan, reached through zang,
         * stores [AN_ANG, Z_ZH].
         */
        PinyinSyllableParser.allSyllables().forEach { canonical ->
            val queue = ArrayDeque<Pair<String, List<PinyinFuzzyRule>>>()
            val seen = linkedSetOf(canonical)
            queue.addLast(canonical to emptyList())
            while (queue.isNotEmpty()) {
                val (spelling, rules) = queue.removeFirst()
                counterparts(spelling).forEach { (next, rule) ->
                    if (seen.add(next)) {
                        val fullRules = rules + rule
                        add(Alias(next, canonical, fullRules.asReversed()))
                        queue.addLast(next to fullRules)
                    }
                }
            }
        }
    }

    private val fullIndex = aliases.groupBy { it.spelling }
    /**
     * Keys are strict prefixes only, so a complete spelling is never a key here and an empty
     * suffix finds nothing.
     */
    private val prefixIndex = aliases
        .flatMap { alias -> (1 until alias.spelling.length).map { length -> alias.spelling.take(length) to alias } }
        .groupBy({ it.first }, { it.second })
}
