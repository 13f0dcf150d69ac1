/*
 * Keeps the home screen's state in one StateFlow that the UI observes. Each method replaces the
 * whole HomeState with a copy that changes only its own fields. Only refresh reads the system, so
 * the three permission and input-method flags stay stale until it is called again. resetLocalData
 * clears the text, the trial flag and the session but keeps those system-derived flags.
 */
package com.pelvavex.xiangdu.viewmodel

import android.provider.Settings
import android.content.Context
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel

import com.pelvavex.xiangdu.session.DictationState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeViewModel : ViewModel() {
    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state.asStateFlow()

    fun refresh(context: Context) {
        val packageName = context.packageName
        // Enabled only when the system list holds an input method from this app's package; a
        // missing service, a null list or a thrown error all yield false.
        val enabled = runCatching {
            context.getSystemService(InputMethodManager::class.java)
                ?.enabledInputMethodList
                ?.any { it.packageName == packageName }
        }.getOrNull() == true
        val selected = runCatching {
            // The default-IME setting holds an id beginning with the owning package, so a prefix
            // match means this app's keyboard is current.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.startsWith(packageName) == true
        }.getOrDefault(false)

        _state.value = _state.value.copy(
            microphoneGranted = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED,
            inputMethodEnabled = enabled,
            inputMethodSelected = selected
        )
    }

    fun setPracticeText(value: String) {
        _state.value = _state.value.copy(practiceText = value)
    }

    fun resetLocalData() {
        _state.value = _state.value.copy(
            practiceText = "",
            independentResult = "",
            trialPermissionPending = false,
            sessionState = DictationState.Idle
        )
    }

    fun setIndependentResult(value: String) {
        _state.value = _state.value.copy(independentResult = value)
    }

    fun setTrialPermissionPending(value: Boolean) {
        _state.value = _state.value.copy(trialPermissionPending = value)
    }

    fun setSessionState(value: DictationState) {
        _state.value = _state.value.copy(sessionState = value)
    }
}
