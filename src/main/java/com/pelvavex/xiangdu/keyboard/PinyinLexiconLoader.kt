/*
 * Reads tab-separated lexicon assets into a PinyinLexicon. Every file goes through readEntries,
 * which normalizes the pinyin and drops blank, comment and malformed rows. It applies stricter
 * checks to phrase and daily files, then groups the remaining candidates by pinyin. loadProduction
 * opens the three assets in nested `use` blocks, so each reader that was opened is closed even if
 * a later open or parse throws.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.res.AssetManager

import java.io.Reader

class PinyinLexiconLoader {
    fun load(assetManager: AssetManager, assetPath: String): PinyinLexicon {
        // A single asset gives a lexicon with empty phrase and daily maps.
        return assetManager.open(assetPath).reader(Charsets.UTF_8).use(::readBase)
    }

    fun loadProduction(
        assetManager: AssetManager,
        basePath: String,
        phrasePath: String,
        dailyPath: String = "pinyin/daily_lexicon.tsv",
    ): PinyinLexicon {
        return assetManager.open(basePath).reader(Charsets.UTF_8).use { baseReader ->
            assetManager.open(phrasePath).reader(Charsets.UTF_8).use { phraseReader ->
                assetManager.open(dailyPath).reader(Charsets.UTF_8).use { dailyReader ->
                    load(baseReader, phraseReader, dailyReader)
                }
            }
        }
    }

    fun load(baseReader: Reader, phraseReader: Reader, dailyReader: Reader? = null): PinyinLexicon {
        // readBase wraps its map in a whole lexicon; only the base part is kept here.
        val base = readBase(baseReader).base
        val phrases = PhraseLexicon(readEntries(phraseReader, phraseOnly = true))
        // A null daily reader gives an empty daily map, so PinyinLexicon skips the daily merge.
        val daily = DailyLexicon(dailyReader?.let { readEntries(it, phraseOnly = true, daily = true) } ?: emptyMap())
        return PinyinLexicon(base, phrases, daily)
    }

    private fun readBase(reader: Reader): PinyinLexicon {
        return PinyinLexicon(readEntries(reader, phraseOnly = false))
    }

    private fun readEntries(
        reader: Reader,
        phraseOnly: Boolean,
        daily: Boolean = false,
    ): Map<String, List<PinyinCandidate>> = reader.useLines { entries ->
        entries.mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return@mapNotNull null
            val fields = trimmed.split('\t')
            // The columns are pinyin, text, frequency, optional apostrophe-separated syllables and
            // an optional "UNCERTAIN" flag. Rows with fewer than three columns, or a frequency
            // that is not an integer, are dropped.
            if (fields.size < 3) return@mapNotNull null
            val pinyin = PinyinSyllableParser.normalize(fields[0])
            val candidateText = fields[1]
            val frequency = fields[2].toIntOrNull() ?: return@mapNotNull null
            if (pinyin.isEmpty() || candidateText.isEmpty() || !PinyinSyllableParser.isLegalInput(pinyin)) return@mapNotNull null
            // Phrase and daily rows must be 2 to 8 code points long and all Han. A supplementary
            // character counts as one.
            if (phraseOnly && (candidateText.codePointCount(0, candidateText.length) !in 2..8 || !isHanText(candidateText))) {
                return@mapNotNull null
            }
            // The syllable column is read only for phrase and daily files, so base candidates
            // always have no syllables. "ni'hao" splits to ["ni", "hao"].
            val componentPinyin = fields.getOrNull(3)
                ?.takeIf { phraseOnly }
                ?.split('\'')
                .orEmpty()
            // Daily rows also need a positive frequency and a syllable column.
            if (daily && (frequency <= 0 || componentPinyin.isEmpty())) return@mapNotNull null
            if (componentPinyin.isNotEmpty()) {
                // For text "你好", syllables ["ni", "hao"] and pinyin "nihao", the joined syllables
                // equal the pinyin and 2 code points match 2 syllables, so the row is kept. An
                // empty fourth column splits into one empty syllable, and the row is dropped.
                val charbook = candidateText.codePointCount(0, candidateText.length) == componentPinyin.size
                if (componentPinyin.joinToString("") != pinyin ||
                    !charbook ||
                    componentPinyin.any { syllable -> !PinyinSyllableParser.isLegalSyllable(syllable) }
                ) {
                    return@mapNotNull null
                }
            }
            // Frequency becomes the rank. groupBy keeps the file order within each pinyin.
            PinyinCandidate(
                text = candidateText,
                pinyin = pinyin,
                rank = frequency,
                lexicalSyllables = componentPinyin,
                phraseEntry = phraseOnly,
                uncertainReading = fields.getOrNull(4) == "UNCERTAIN",
                dailyEntry = daily,
            )
        }.toList().groupBy { candidate -> candidate.pinyin }
    }
}

/**
 * Walks the text by code point so surrogate pairs are checked as one character. An empty string
 * returns true.
 */
fun isHanText(text: String): Boolean {
    var index = 0
    while (index < text.length) {
        val codePoint = text.codePointAt(index)
        if (Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.HAN) return false
        index += Character.charCount(codePoint)
    }
    return true
}
