/*
 * Draws the vocabulary entry at a given list index as a VocabularyListRow, which gets the delete
 * callback.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvavex.xiangdu.data.PlainVocabulary

internal class VocabularyItemContent(
    private val items: List<PlainVocabulary>,
    private val onDeleteVocabulary: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        VocabularyListRow(item, onDeleteVocabulary)
    }
}
