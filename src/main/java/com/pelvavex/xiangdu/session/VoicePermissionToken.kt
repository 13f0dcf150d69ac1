/*
 * Values that VoicePermissionResumeGate checks against a permission result and the current editor
 * state.
 */
package com.pelvavex.xiangdu.session

data class VoicePermissionToken(
    val requestId: String,
    val mode: SessionMode,
    val interaction: RecordingInteraction,
    val editorGeneration: Long
)
