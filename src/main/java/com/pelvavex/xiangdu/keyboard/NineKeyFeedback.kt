/*
 * Picks the status message for nine-key input from a lookup. canConfirmNineKey accepts a candidate
 * only if it covers the whole raw input with no partial or completed syllables; nineKeyFeedback
 * returns null for empty input or when such a candidate exists.
 */
package com.pelvavex.xiangdu.keyboard

internal enum class NineKeyFeedback(val label: String) {
    UPDATING("候选更新中"),
    INCOMPLETE("拼音未输完"),
    PREFIX("仅匹配前半段"),
    NO_MATCH("没有匹配的拼音"),
    UNAVAILABLE("拼音暂不可用"),
    COMMIT_REJECTED("提交失败，请重试"),
}

internal fun PinyinCandidate.canConfirmNineKey(raw: String): Boolean = consumedRawStart == 0 &&
    consumedRawEnd == raw.length &&
    decodePath.none { it.partialSyllables > 0 || it.completion != null }

internal fun nineKeyFeedback(lookup: PinyinLookup?): NineKeyFeedback? {
    if (lookup == null || lookup.input.isEmpty()) return null
    if (lookup.pending || lookup.loading) return NineKeyFeedback.UPDATING
    // Order matters: unavailable and rejected commits win over candidate checks, then INCOMPLETE
    // when a candidate reaches the end but cannot be confirmed, then PREFIX.
    return when {
        lookup.nineKeyUnavailable -> NineKeyFeedback.UNAVAILABLE
        lookup.nineKeyCommitRejected -> NineKeyFeedback.COMMIT_REJECTED
        lookup.browsableCandidates.any { it.canConfirmNineKey(lookup.input) } -> null
        lookup.browsableCandidates.any { it.consumedRawEnd == lookup.input.length } -> NineKeyFeedback.INCOMPLETE
        lookup.browsableCandidates.isNotEmpty() -> NineKeyFeedback.PREFIX
        else -> NineKeyFeedback.NO_MATCH
    }
}
