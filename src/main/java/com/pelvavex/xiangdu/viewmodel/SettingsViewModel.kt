/*
 * Mirrors the history-enabled flag, read through LocalContentRepository's static accessors, into a
 * StateFlow. The flow starts as true until refresh reads the stored value.
 */
package com.pelvavex.xiangdu.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.pelvavex.xiangdu.data.LocalContentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsViewModel(private val content: LocalContentRepository) : ViewModel() {
    private val _historyEnabled = MutableStateFlow(true)
    val historyEnabled = _historyEnabled.asStateFlow()

    fun refresh(context: Context) { _historyEnabled.value = LocalContentRepository.historyEnabled(context) }
    fun setHistoryEnabled(context: Context, enabled: Boolean) {
        LocalContentRepository.setHistoryEnabled(context, enabled)
        // Sets the flow from the argument rather than reading the value back, so the UI updates
        // without another lookup.
        _historyEnabled.value = enabled
    }
}
