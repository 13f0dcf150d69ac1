/*
 * A plain in-memory view of local content; the default snapshot has history enabled, empty lists
 * and the first default style selected.
 */
package com.pelvavex.xiangdu.data

data class LocalContentSnapshot(
    val historyEnabled: Boolean = true,
    val history: List<PlainHistory> = emptyList(),
    val vocabulary: List<PlainVocabulary> = emptyList(),
    val snippets: List<PlainSnippet> = emptyList(),
    val selectedStyle: PlainStyle = LocalContentRepository.DEFAULT_STYLES.first(),
)
