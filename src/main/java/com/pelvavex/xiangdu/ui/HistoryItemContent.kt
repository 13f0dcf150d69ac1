/*
 * Renders one history entry of a lazy list by index. It hands the entry to HistoryListRow, wiring
 * copy, share, reprocess and delete to the given callbacks. Actions stay enabled only while state
 * is not busy, and short notices go through the shared notice state.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.viewmodel.HistoryState

private class HistoryItemContent(
    private val items: List<PlainHistory>,
    private val onCopy: (String) -> Unit,
    private val onShare: (String) -> Unit,
    private val onReprocess: (PlainHistory, (DictationResult) -> Unit) -> Unit,
    private val state: HistoryState,
    private val onDelete: (String) -> Unit,
    private val notice: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val history = items[index]
        HistoryListRow(
            history,
            {
                onCopy(history.text)
                notice.value = "已复制"
            },
            { onShare(history.text) },
            {
                // The notice is set only when onReprocess calls the completion lambda, so a
                // reprocess that never completes leaves the notice unchanged.
                onReprocess(history) {
                    notice.value = "已重新整理"
                }
            },
            !state.busy,
            { onDelete(history.id) },
        )
    }
}
