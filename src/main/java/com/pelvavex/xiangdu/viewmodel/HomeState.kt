/*
 * Immutable snapshot of home-screen status: microphone permission, input-method enablement and
 * selection, practice and result text, pending trial permission and dictation session state.
 */
package com.pelvavex.xiangdu.viewmodel

import com.pelvavex.xiangdu.session.DictationState

data class HomeState(
    val microphoneGranted: Boolean = false,
    val inputMethodEnabled: Boolean = false,
    val inputMethodSelected: Boolean = false,
    val practiceText: String = "",
    val independentResult: String = "",
    val trialPermissionPending: Boolean = false,
    val sessionState: DictationState = DictationState.Idle
)
