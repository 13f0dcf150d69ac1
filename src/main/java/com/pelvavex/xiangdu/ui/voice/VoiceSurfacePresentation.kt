/*
 * Turns a DictationState into what the voice surface shows: a title, a status line, a mascot state
 * and which parts are visible. The mode comes from the state, with Idle treated as dictation, and
 * it picks the title and part of the status wording. The timer appears only while listening. While
 * listening, the control dock appears for tap interaction and the hold hint for hold interaction,
 * and the header is hidden once delivery is done.
 */
package com.pelvavex.xiangdu.ui.voice

import com.pelvavex.xiangdu.session.DictationState
import com.pelvavex.xiangdu.session.RecordingInteraction
import com.pelvavex.xiangdu.session.SessionMode

data class VoiceSurfacePresentation(
    val title: String,
    val status: String,
    val mascot: VoiceMascotState,
    val timerVisible: Boolean = false,
    val controlsVisible: Boolean = false,
    val holdHintVisible: Boolean = false,
    val headerVisible: Boolean = true,
) {
    companion object {
        fun from(state: DictationState): VoiceSurfacePresentation {
            // This when has no else branch, so it has to cover every DictationState case by name.
            val mode = when (state) {
                DictationState.Idle -> SessionMode.DICTATION
                is DictationState.Connecting -> state.mode
                is DictationState.Listening -> state.mode
                is DictationState.Finalizing -> state.mode
                is DictationState.Processing -> state.mode
                is DictationState.Delivering -> state.mode
                is DictationState.Delivered -> state.mode
                is DictationState.Failed -> state.mode
            }
            val modeTitle = if (mode == SessionMode.ASSISTANT) "语音助手" else "语音输入"
            // For any state other than Listening this is null, and since null never equals TAP or
            // HOLD, both the dock and the hint stay hidden.
            val listening = state as? DictationState.Listening
            return VoiceSurfacePresentation(
                title = modeTitle,
                status = when (state) {
                    // An empty status here leads render to make the status line invisible, for
                    // both Idle and Delivered.
                    DictationState.Idle -> ""
                    is DictationState.Connecting -> "正在连接…"
                    is DictationState.Listening -> if (mode == SessionMode.ASSISTANT) "告诉我你想做什么" else "正在听…"
                    is DictationState.Finalizing -> "正在完成识别…"
                    is DictationState.Processing -> if (mode == SessionMode.ASSISTANT) "正在处理…" else "正在整理…"
                    is DictationState.Delivering -> "正在写入…"
                    is DictationState.Delivered -> ""
                    is DictationState.Failed -> state.userMessage
                },
                mascot = state.toVoiceMascotState(),
                timerVisible = listening != null,
                controlsVisible = listening?.interaction == RecordingInteraction.TAP,
                holdHintVisible = listening?.interaction == RecordingInteraction.HOLD,
                headerVisible = state !is DictationState.Delivered,
            )
        }
    }
}
