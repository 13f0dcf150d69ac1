/*
 * Turns the raw digit string of a nine-key composition into the letters shown to the user, and
 * keeps offset maps between raw and display positions. fromLookup picks a reading: while the
 * lookup is pending or loading it reuses the previous display's reading if the spelling filter is
 * unchanged, and otherwise takes the first visible candidate's decode path. matchingPrefix then
 * trims that reading to the syllables whose key codes agree with the digits, and falls back to the
 * filter's spelling when nothing matches. render builds the text and both maps; digits past the
 * reading add no text and map to the end.
 */
package com.pelvavex.xiangdu.keyboard

internal class NineKeyCompositionDisplay private constructor(
    val text: String,
    private val rawToDisplay: IntArray,
    private val displayToRaw: IntArray,
    private val reading: List<Syllable>,
    private val filter: NineKeySpelling?,
) {
    /**
     * Offsets outside the map are clamped, so any caller offset is accepted.
     */
    fun displayOffset(rawOffset: Int): Int = rawToDisplay[rawOffset.coerceIn(rawToDisplay.indices)]

    fun rawOffset(displayOffset: Int): Int = displayToRaw[displayOffset.coerceIn(displayToRaw.indices)]

    companion object {
        fun fromLookup(
            lookup: PinyinLookup,
            previous: NineKeyCompositionDisplay? = null,
        ): NineKeyCompositionDisplay {
            val raw = lookup.input
            val filter = lookup.nineKeySpelling
            // With a different filter the old reading is dropped and the reading is empty.
            val reading = if (lookup.pending || lookup.loading) {
                previous?.takeIf { it.filter == filter }?.reading.orEmpty()
            } else {
                lookup.visibleCandidates.firstOrNull()
                    ?.decodePath
                    .orEmpty()
                    .flatMap { it.syllables }
                    .mapNotNull { mapping ->
                        if (mapping.rawStart !in raw.indices || mapping.rawEnd !in (mapping.rawStart + 1)..raw.length) {
                            return@mapNotNull null
                        }
                        // A trailing '1' is a separator key, not part of the syllable.
                        val separator = if (raw[mapping.rawEnd - 1] == '1') 1 else 0
                        Syllable(
                            rawStart = mapping.rawStart,
                            letters = mapping.syllable.take(mapping.rawEnd - separator - mapping.rawStart),
                        )
                    }
            }
            // The filter fallback is one syllable from offset 0, cut to rawEnd letters.
            val matchingReading = matchingPrefix(raw, reading)
                .ifEmpty {
                    filter?.let {
                        matchingPrefix(raw, listOf(Syllable(0, it.syllable.take(it.rawEnd))))
                    }.orEmpty()
                }
            return render(raw, matchingReading, filter)
        }

        // Keeps the leading syllables whose key codes match the raw digits; the last one may be cut short.
        private fun matchingPrefix(raw: String, reading: List<Syllable>): List<Syllable> {
            var cursor = 0
            val result = mutableListOf<Syllable>()
            for (syllable in reading) {
                // Each syllable must start where the previous one ended, and only a to z are
                // allowed because encode indexes its table by letter.
                if (syllable.rawStart != cursor || syllable.letters.any { it !in 'a'..'z' }) {
                    break
                }
                val encoded = NineKeyPad.encode(syllable.letters)
                // Counts leading letters whose key matches the next digit: for raw "42" and "hao"
                // (encoded "426"), matched is 2, so "ha" is kept and the loop stops.
                val matched = encoded.indices.takeWhile { index -> raw.getOrNull(cursor + index) == encoded[index] }.size
                if (matched == 0) {
                    break
                }
                result += Syllable(cursor, syllable.letters.take(matched))
                if (matched < encoded.length) {
                    break
                }
                cursor += matched
                // A separator digit after a full syllable is stepped over, so the next syllable
                // must start after it.
                if (raw.getOrNull(cursor) == '1') cursor += 1
            }
            return result
        }

        // Builds the display text (spaces between syllables, apostrophes for '1') and the offset maps both ways.
        private fun render(
            raw: String,
            reading: List<Syllable>,
            filter: NineKeySpelling?,
        ): NineKeyCompositionDisplay {
            val text = StringBuilder(raw.length + reading.size)
            // One entry per raw offset, including raw.length.
            val rawToDisplay = IntArray(raw.length + 1)
            // Starts with display offset 0 and gets one entry per appended character, so it has
            // text.length + 1 entries.
            val displayToRaw = mutableListOf(0)
            var rawCursor = 0
            var displayCursor = 0

            fun appendRaw(char: Char) {
                text.append(char)
                rawCursor += 1
                displayCursor = text.length
                rawToDisplay[rawCursor] = displayCursor
                displayToRaw += rawCursor
            }

            reading.forEach { syllable ->
                if (rawCursor > 0 && raw[rawCursor - 1] != '1') {
                    text.append(' ')
                    displayCursor = text.length
                    rawToDisplay[rawCursor] = displayCursor
                    displayToRaw += rawCursor
                }
                syllable.letters.forEach(::appendRaw)
                if (raw.getOrNull(rawCursor) == '1') appendRaw('\'')
            }
            // Raw offsets not covered by the reading all map to the end of the text.
            rawToDisplay.fill(displayCursor, fromIndex = rawCursor + 1)
            // The end of the text maps to raw.length so the digits left undisplayed count as
            // passed.
            if (rawCursor < raw.length) displayToRaw[displayToRaw.lastIndex] = raw.length
            return NineKeyCompositionDisplay(text.toString(), rawToDisplay, displayToRaw.toIntArray(), reading, filter)
        }
    }

    /**
     * A run of letters and the raw index where its digits begin.
     */
    private data class Syllable(
        val rawStart: Int,
        val letters: String,
    )
}
