/*
 * Decodes pinyin typed with apostrophe separators. It strips the apostrophes and decodes the bare
 * letters. It then drops candidates whose syllables straddle a separator and maps every offset
 * back onto the apostrophe text through a bare-to-normalized offset table.
 */
package com.pelvavex.xiangdu.keyboard

fun separatedPinyinLookup(input: String, decode: (String) -> PinyinLookup): PinyinLookup {
    val normalized = PinyinSyllableParser.normalize(input)
    // Input that is not a composition gets a lookup from the input alone, and decode is never
    // called.
    if (!isPinyinComposition(normalized)) return PinyinLookup(input, normalized)
    val cleaned = normalized.replace("'", "")
    val separators = LinkedHashSet<Int>()
    // 去掉分隔符后的位置 -> 原输入中的位置
    val rawPositionByCleanPosition = IntArray(cleaned.length + 1)
    var cleanIndex = 0
    // For "xi'an" the loop gives cleaned "xian", separators {2} and table [0, 1, 3, 4, 5]. At a
    // separator, the offset is overwritten to point just past the apostrophe.
    normalized.forEachIndexed { rawIndex, char ->
        if (char == '\'') separators.add(cleanIndex) else cleanIndex++
        rawPositionByCleanPosition[cleanIndex] = rawIndex + 1
    }
    val lookup = decode(cleaned)
    val mapped = lookup.browsableCandidates
        .mapNotNull { it.mapRawPositions(cleaned, separators, normalized, rawPositionByCleanPosition) }
    val browsable = mapped.take(32)
    // A trailing apostrophe counts as consumed, because its offset maps past it.
    val complete = mapped.filter { it.consumedRawEnd == normalized.length }
    val single = lookup.singleCharacterCandidates
        .mapNotNull { it.mapRawPositions(cleaned, separators, normalized, rawPositionByCleanPosition) }
    val segments = lookup.segments.map {
        it.copy(
            start = rawPositionByCleanPosition[it.start],
            end = rawPositionByCleanPosition[it.end]
        )
    }
    return lookup.copy(
        input = input,
        normalizedInput = normalized,
        exactCandidates = emptyList(),
        segments = segments,
        decodedCandidates = browsable,
        singleCharacterCandidates = single,
        wholeWordCandidates = complete,
    )
}

/**
 * Rejects a candidate with no path, one ending beyond the bare letters, or one with a separator
 * strictly inside a syllable. With separator 2, a syllable at 0..4 is dropped, while 0..2 and 2..4
 * are kept.
 */
private fun PinyinCandidate.mapRawPositions(
    cleaned: String,
    separators: Set<Int>,
    normalized: String,
    rawPositionByCleanPosition: IntArray
) = if (
    decodePath.isEmpty() ||
    consumedRawEnd > cleaned.length ||
    decodePath.flatMap { it.syllables }.any { mapping -> separators.any { it > mapping.rawStart && it < mapping.rawEnd } }
) null else copy(
    pinyin = normalized,
    consumedRawStart = rawPositionByCleanPosition[consumedRawStart],
    consumedRawEnd = rawPositionByCleanPosition[consumedRawEnd],
    decodePath = decodePath.map { step ->
        step.copy(
            rawStart = rawPositionByCleanPosition[step.rawStart],
            rawEnd = rawPositionByCleanPosition[step.rawEnd],
            syllables = step.syllables.map { it.mapRawPositions(rawPositionByCleanPosition) }
        )
    }
)

private fun PinyinSyllableMapping.mapRawPositions(rawPositionByCleanPosition: IntArray) = copy(
    rawStart = rawPositionByCleanPosition[rawStart],
    rawEnd = rawPositionByCleanPosition[rawEnd],
    typo = typo?.let { match ->
        match.copy(correctionRawEnd = match.correctionRawEnd?.let { rawPositionByCleanPosition[it] })
    }
)

fun isPinyinComposition(raw: String) =
    raw.isNotEmpty() && raw.first() != '\'' && !raw.contains("''") &&
        raw.all { it in 'a'..'z' || it == '\'' }
