package com.pelvavex.xiangdu.keyboard

const val MAX_VISIBLE_CANDIDATES = 32

internal fun PinyinLookup.sameNineKeyInput(other: PinyinLookup): Boolean =
    input == other.input && nineKeySpelling == other.nineKeySpelling

internal fun displayCandidates(lookup: PinyinLookup): List<DisplayCandidate> =
    displayCandidatePage(lookup, page = 0)

/**
 * Pages of 32 over the filtered list, carrying indices into browsableCandidates. A negative page
 * counts as 0, and page 1 skips the first 32 kept candidates.
 */
internal fun displayCandidatePage(lookup: PinyinLookup, page: Int): List<DisplayCandidate> =
    lookup.browsableCandidates.withIndex()
        .asSequence()
        .filterNot { (_, candidate) -> candidate.text.equals(lookup.normalizedInput, ignoreCase = true) }
        .drop(page.coerceAtLeast(0) * MAX_VISIBLE_CANDIDATES)
        .take(MAX_VISIBLE_CANDIDATES)
        .map { (index, candidate) -> DisplayCandidate(index, candidate) }
        .toList()

/**
 * True when the kept candidates exceed the pages seen so far; for example, 33 kept on page 0 gives
 * true.
 */
internal fun hasNextCandidatePage(lookup: PinyinLookup, page: Int): Boolean =
    lookup.browsableCandidates.count {
        !it.text.equals(lookup.normalizedInput, ignoreCase = true)
    } > (page.coerceAtLeast(0) + 1) * MAX_VISIBLE_CANDIDATES
