/*
 * Resuming after a permission result needs a matching request id and editor generation, active
 * input and a field that is not sensitive; PRESSING never resumes, HOLD resumes only while its
 * gesture is still active, and TAP has no gesture check.
 */
package com.pelvavex.xiangdu.session

object VoicePermissionResumeGate {
    fun allowsResume(
        token: VoicePermissionToken,
        resultRequestId: String?,
        currentEditorGeneration: Long,
        inputActive: Boolean,
        sensitive: Boolean,
        holdGestureActive: Boolean
    ): Boolean =
        resultRequestId == token.requestId &&
            currentEditorGeneration == token.editorGeneration &&
            inputActive &&
            !sensitive &&
            token.interaction != RecordingInteraction.PRESSING &&
            (token.interaction != RecordingInteraction.HOLD || holdGestureActive)
}
