/*
 * Stateless rules that decide whether the screen stays on and which DictationState follows a
 * cancellation.
 */
package com.pelvavex.xiangdu.session

object VoiceLifecyclePolicy {
    /**
     * The screen stays on only while the state is Listening, input is active and the window is
     * shown.
     */
    fun keepScreenOn(
        state: DictationState,
        inputActive: Boolean,
        windowShown: Boolean
    ): Boolean = inputActive && windowShown && state is DictationState.Listening

    /**
     * SESSION_REPLACED and CANCELLED give Idle; the listed interruption codes become
     * VOICE_SESSION_INTERRUPTED with the flag true; any other code is kept as given, with the flag
     * false.
     */
    fun cancelledState(
        sessionId: String,
        mode: SessionMode,
        interaction: RecordingInteraction,
        code: String
    ): DictationState = when (code) {
        "SESSION_REPLACED", "CANCELLED" -> DictationState.Idle
        "LOCKED", "EDITOR_CHANGED", "INPUT_FINISHED",
        "IME_DESTROYED", "INPUT_HIDDEN", "VOICE_GESTURE_INTERRUPTED" ->
            DictationState.Failed(sessionId, "VOICE_SESSION_INTERRUPTED", true, mode, interaction)
        else -> DictationState.Failed(sessionId, code, false, mode, interaction)
    }
}
