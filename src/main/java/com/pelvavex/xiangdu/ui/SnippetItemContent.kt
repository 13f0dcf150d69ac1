/*
 * Draws the snippet at a given list index as a SnippetListRow. The delete callback and the
 * keyboard-toggle callback are passed to the row unchanged.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvavex.xiangdu.data.PlainSnippet

internal class SnippetItemContent(
    private val items: List<PlainSnippet>,
    private val onDeleteSnippet: (String) -> Unit,
    private val onSnippetKeyboardEnabled: (String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        SnippetListRow(
            item,
            onDeleteSnippet,
            onSnippetKeyboardEnabled
        )
    }
}
