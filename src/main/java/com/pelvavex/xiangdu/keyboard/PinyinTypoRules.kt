/*
 * Finds legal pinyin syllables that are one edit away from a slice of raw input starting at a
 * given position. Two indexes built once from the legal set turn the letter-added and
 * letter-replaced cases into map lookups. Letter-removed and swapped-neighbour cases are checked
 * against the set directly. matchesAt tries every segment length, and addMatch records each hit
 * with its penalty before the results are ranked, deduplicated and grouped by syllable.
 */
package com.pelvavex.xiangdu.keyboard

import kotlin.math.abs

internal object PinyinTypoRules {
    private val legal = PinyinSyllableParser.allSyllables().toSet()

    // Maps each syllable with one letter removed back to the syllables it came from,
    // so an input with an extra letter can be matched.
    private val insertionIndex = legal
        .flatMap { syllable -> syllable.indices.map { index -> syllable.removeRange(index, index + 1) to syllable } }
        .groupBy({ it.first }, { it.second })

    // Maps each syllable with one letter replaced by '*' back to the syllables it came from.
    private val substitutionIndex = legal
        .flatMap { syllable ->
            syllable.indices.map { index ->
                (syllable.take(index) + '*' + syllable.drop(index + 1)) to syllable
            }
        }
        .groupBy({ it.first }, { it.second })

    /**
     * Bounds segment lengths in matchesAt, with one extra allowed because the deletion case drops
     * a letter from the segment.
     */
    private val maxSyllableChars = legal.maxOf { it.length }

    // QWERTY key coordinates, each row shifted half a key to the right of the one above.
    private val keyPositions = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        .flatMapIndexed { row, keys -> keys.mapIndexed { column, key -> key to (column + row * 0.5 to row) } }
        .toMap()

    /**
     * Keys count as adjacent when their shifted columns and their rows each differ by at most one,
     * so q (0,0) and a (0.5,1) qualify but q and s (1.5,1) do not. Characters outside the three
     * letter rows return false, and so do identical characters.
     */
    internal fun areAdjacent(first: Char, second: Char): Boolean {
        val start = keyPositions[first] ?: return false
        val end = keyPositions[second] ?: return false
        return first != second && abs(start.first - end.first) <= 1.0 &&
            abs(start.second - end.second) <= 1
    }

    fun matchesAt(
        raw: String,
        position: Int,
        penalty: Double,
        adjacentPenalty: Double,
    ): Map<String, List<PinyinSyllableMapping>> {
        val matches = mutableListOf<PinyinSyllableMapping>()
        // Also caps the length at what remains of raw, so at position 3 of a five-character input
        // only lengths 1 and 2 are tried.
        val maxLength = minOf(maxSyllableChars + 1, raw.length - position)

        for (length in 1..maxLength) {
            val segment = raw.substring(position, position + length)
            insertionIndex[segment].orEmpty().forEach { addMatch(segment, adjacentPenalty, penalty, matches, position, length, it, PinyinTypoOperation.INSERTION) }

            segment.indices.forEach { remove ->
                val deleted = segment.removeRange(remove, remove + 1)
                if (deleted in legal) addMatch(segment, adjacentPenalty, penalty, matches, position, length, deleted, PinyinTypoOperation.DELETION)

                // A one-letter segment would become the bare wildcard, so it gets no substitution
                // candidates.
                val candidates = if (length <= 1) emptyList() else substitutionIndex[segment.take(remove) + '*' + segment.drop(remove + 1)].orEmpty()
                candidates.forEach { candidate ->
                    val operation = if (areAdjacent(segment[remove], candidate[remove])) PinyinTypoOperation.ADJACENT_KEY_SUBSTITUTION else PinyinTypoOperation.SUBSTITUTION
                    addMatch(segment, adjacentPenalty, penalty, matches, position, length, candidate, operation)
                }
            }

            for (left in 0 until segment.lastIndex) {
                // Swapping two equal letters gives the segment back, so those pairs are skipped.
                if (segment[left] == segment[left + 1]) continue
                val transposed = segment.take(left) + segment[left + 1] + segment[left] + segment.drop(left + 2)
                if (transposed in legal) addMatch(segment, adjacentPenalty, penalty, matches, position, length, transposed, PinyinTypoOperation.TRANSPOSITION)
            }
        }

        // Because of the sort, distinctBy keeps the cheapest entry for each syllable and end, and
        // each grouped list stays cheapest first.
        return matches
            .sortedWith(compareBy<PinyinSyllableMapping> { it.typo!!.scorePenalty }.thenBy { it.typo!!.operation.ordinal }.thenBy { it.syllable }.thenBy { it.rawEnd })
            .distinctBy { it.syllable to it.rawEnd }
            .groupBy { it.syllable }
    }

    private fun addMatch(
        segment: String,
        adjacentPenalty: Double,
        penalty: Double,
        matches: MutableList<PinyinSyllableMapping>,
        position: Int,
        length: Int,
        candidate: String,
        operation: PinyinTypoOperation,
    ) {
        // The substitution lookup also returns the segment itself when it is already legal, and
        // that exact match is not recorded as a typo.
        if (candidate == segment) return
        matches += PinyinSyllableMapping(
            rawStart = position,
            rawEnd = position + length,
            syllable = candidate,
            type = PinyinEdgeType.FULL,
            typo = PinyinTypoMatch(
                actualInput = segment,
                operation = operation,
                scorePenalty = if (operation == PinyinTypoOperation.ADJACENT_KEY_SUBSTITUTION) adjacentPenalty else penalty,
            ),
        )
    }
}
