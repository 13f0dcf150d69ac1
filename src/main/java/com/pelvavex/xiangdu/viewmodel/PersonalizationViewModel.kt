/*
 * Keeps a LocalContentSnapshot in a StateFlow for the UI, and reloads it from
 * LocalContentRepository after each vocabulary, snippet or style change. Every change and every
 * reload runs its block inside content.operation on viewModelScope. Each change then ends by
 * calling refresh().
 */
package com.pelvavex.xiangdu.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.data.LocalContentSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PersonalizationViewModel(private val content: LocalContentRepository) : ViewModel() {
    private val _snapshot = MutableStateFlow(LocalContentSnapshot())
    val snapshot = _snapshot.asStateFlow()

    /**
     * Returns the launched Job without joining it, so callers carry on before the block has run.
     */
    private fun launchOperation(block: suspend () -> Unit) = viewModelScope.launch {
        content.operation(block)
    }

    fun refresh() {
        launchOperation {
            _snapshot.value = content.snapshot()
        }
    }

    /**
     * Unlike the other changes, this suspends until the operation holding the insert finishes. The
     * refresh it calls is launched as a separate coroutine and is not awaited.
     */
    suspend fun addVocabulary(source: String, preferred: String) {
        viewModelScope.async {
            content.operation {
                content.addVocabulary(source, preferred)
                refresh()
            }
        }.await()
    }

    fun deleteVocabulary(id: String) {
        launchOperation {
            content.deleteVocabulary(id)
            refresh()
        }
    }

    fun addSnippet(title: String, body: String, enabled: Boolean) {
        launchOperation {
            content.addSnippet(title, body, enabled)
            refresh()
        }
    }

    fun deleteSnippet(id: String) {
        launchOperation {
            content.deleteSnippet(id)
            refresh()
        }
    }

    fun setSnippetKeyboardEnabled(id: String, enabled: Boolean) {
        launchOperation {
            content.setSnippetKeyboardEnabled(id, enabled)
            refresh()
        }
    }

    fun selectStyle(id: String) {
        launchOperation {
            content.selectStyle(id)
            refresh()
        }
    }

    fun resetLocalData() {
        // Blanks the snapshot at once, so observers stop showing old entries while the reload is
        // still pending.
        _snapshot.value = LocalContentSnapshot()
        refresh()
    }
}
