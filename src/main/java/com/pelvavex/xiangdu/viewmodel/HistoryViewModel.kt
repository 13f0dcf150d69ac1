/*
 * Keeps the history screen's state in a StateFlow and changes it from coroutines, each run through
 * the repository's operation wrapper. Refresh copies the repository snapshot into the state.
 * Reprocessing sends a history entry's text to the gateway and writes an accepted result both to
 * storage and to the in-memory list.
 */
package com.pelvavex.xiangdu.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.session.DictationErrorMapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val content: LocalContentRepository,
    private val gateway: MobileGatewayClient,
) : ViewModel() {
    private val _state = MutableStateFlow(HistoryState())
    val state: StateFlow<HistoryState> = _state.asStateFlow()

    fun resetLocalData() {
        // Only the enabled flag survives, so the items list, busy flag and error notice are all
        // cleared until the refresh repopulates them.
        _state.value = HistoryState(enabled = _state.value.enabled)
        refresh()
    }

    fun refresh() {
        launchOperation {
            val snapshot = content.snapshot()
            _state.value = _state.value.copy(enabled = snapshot.historyEnabled, items = snapshot.history)
        }
    }

    /**
     * Every coroutine this class starts passes its work to content.operation inside
     * viewModelScope, so it ends when the view model is cleared.
     */
    private fun launchOperation(block: suspend () -> Unit): Job =
        viewModelScope.launch { content.operation(block) }

    fun delete(id: String) {
        launchOperation {
            content.deleteHistory(id)
            // The refresh is launched as its own operation, so the list is reloaded from storage
            // after the deletion finishes.
            refresh()
        }
    }

    fun reprocess(
        item: PlainHistory,
        onResult: (DictationResult) -> Unit,
    ) {
        // Busy is set synchronously before the launch, so a second call made before the first
        // finishes returns here without calling the gateway.
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, errorMessage = null)
        launchOperation {
            try {
                val style = content.selectedStyle()
                val result = gateway.reprocessText(
                    item.text,
                    content.vocabularyEvidence(),
                    style.category to style.variant,
                )
                if (isReprocessedResult(result)) {
                    // The entry is changed in storage and then in the state list, matched by id,
                    // so other entries keep their text.
                    content.updateHistory(item.id, result.text)
                    _state.value = _state.value.copy(
                        items = _state.value.items.map { if (it.id == item.id) it.copy(text = result.text) else it },
                    )
                    onResult(result)
                } else {
                    // The mapper's notice is reworded to say the original text was kept, and a
                    // fixed notice is used when the mapper returns null.
                    val notice = DictationErrorMapper.deliveredNoticeFor(result.fallbackReason)
                        ?.replace("已插入原文", "原文已保留")
                        ?: "本次未能重新整理，原文已保留。"
                    _state.value = _state.value.copy(errorMessage = notice)
                }
            } catch (error: CancellationException) {
                // Cancellation must propagate instead of showing an error notice.
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    errorMessage = "重新整理暂时未完成，请稍后重试。",
                )
            } finally {
                // Runs on success, on failure and on cancellation, so busy cannot stay set.
                _state.value = _state.value.copy(busy = false)
            }
        }
    }

}

/**
 * A result counts only when its path is not RAW_FALLBACK and its text is not blank; a path of
 * "RAW_FALLBACK" with text "ok" gives false.
 */
fun isReprocessedResult(result: DictationResult): Boolean =
    result.processingPath != "RAW_FALLBACK" && result.text.isNotBlank()
