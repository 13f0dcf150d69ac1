/*
 * Models each stage of a dictation session as an immutable value, from Idle through connecting,
 * listening, finalizing, processing and delivering to a delivered or failed end. Every non-idle
 * stage carries the session id, mode and recording interaction, so a move to the next stage builds
 * a new object that copies these forward. When omitted, these default to dictation mode and tap
 * interaction.
 */
package com.pelvavex.xiangdu.session

sealed interface DictationState {
    data object Idle : DictationState

    data class Connecting(
        val sessionId: String,
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
    ) : DictationState

    /**
     * Only this stage holds a live preview, progress and a start time in elapsed-realtime
     * milliseconds, which stays 0 unless the caller sets it.
     */
    data class Listening(
        val sessionId: String,
        val preview: String = "",
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
        val startedAtElapsedRealtimeMs: Long = 0,
        val progress: DictationProgress = DictationProgress(),
    ) : DictationState

    data class Finalizing(
        val sessionId: String,
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
    ) : DictationState

    data class Processing(
        val sessionId: String,
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
    ) : DictationState

    data class Delivering(
        val sessionId: String,
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
    ) : DictationState

    /**
     * A null noticeCode means no notice accompanies the delivered text.
     */
    data class Delivered(
        val sessionId: String,
        val text: String,
        val usedRawFallback: Boolean,
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
        val noticeCode: String? = null,
    ) : DictationState

    /**
     * When no userMessage is passed, it is derived from code through DictationErrorMapper;
     * hasRecovery defaults to false whatever recoverable is.
     */
    data class Failed(
        val sessionId: String,
        val code: String,
        val recoverable: Boolean,
        val mode: SessionMode = SessionMode.DICTATION,
        val interaction: RecordingInteraction = RecordingInteraction.TAP,
        val userMessage: String = DictationErrorMapper.messageFor(code),
        val hasRecovery: Boolean = false,
    ) : DictationState
}
