/*
 * Handles each dictation state a session emits. When the state's class differs from the last one
 * seen, it writes trace entries for finalizing, delivered and failed states, then stores the class
 * name in the caller-owned reference. The caller must pass the same holder on every call, or
 * repeats will be traced again. Every state, repeated or not, updates the recording screen and
 * surface and is logged with its mode.
 */
package com.pelvavex.xiangdu.ime

import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus
import com.pelvavex.xiangdu.network.GatewayException
import com.pelvavex.xiangdu.session.DictationState
import kotlin.jvm.internal.Ref

internal class DictationStateObserver(
    private val previousStateKind: Ref.ObjectRef<String?>,
    private val service: XiangduInputMethodService
) {
    suspend operator fun invoke(state: DictationState) {
        // Only simple class names are compared, so two Failed states in a row with different codes
        // produce one trace entry.
        if (state::class.java.simpleName != previousStateKind.element) {
            when (state) {
                is DictationState.Connecting -> Unit
                is DictationState.Listening -> Unit
                is DictationState.Finalizing -> DebugVoiceTrace.record(
                    context = service,
                    stage = VoiceTraceStage.RECORDING_STOP_REQUESTED,
                    sessionId = state.sessionId,
                    editorGeneration = service.editorIdentity.generation
                )
                is DictationState.Processing -> Unit
                is DictationState.Delivering -> Unit
                is DictationState.Delivered -> DebugVoiceTrace.record(
                    context = service,
                    stage = VoiceTraceStage.DELIVERY_SUCCEEDED,
                    sessionId = state.sessionId,
                    editorGeneration = service.editorIdentity.generation
                )
                is DictationState.Failed -> DebugVoiceTrace.record(
                    context = service,
                    stage = if (state.code == "DELIVERY_FAILED") {
                        VoiceTraceStage.DELIVERY_FAILED
                    } else {
                        VoiceTraceStage.SESSION_FAILED
                    },
                    status = if (state.code == "DELIVERY_FAILED") {
                        VoiceTraceStatus.DELIVERY_REJECTED
                    } else {
                        // Any other failure code is wrapped in a GatewayException so
                        // DebugVoiceTrace.statusFor can map it to a trace status.
                        DebugVoiceTrace.statusFor(GatewayException(state.code))
                    },
                    sessionId = state.sessionId,
                    editorGeneration = service.editorIdentity.generation
                )
                is DictationState.Idle -> Unit
            }
            previousStateKind.element = state::class.java.simpleName
        }
        if (state is DictationState.Failed) {
            // This runs on every Failed emission, even one not traced above, so retryMode always
            // holds the mode of the latest failure.
            service.retryMode = state.mode
        }
        service.updateRecordingScreen(state)
        service.surface?.render(state)
        val wasIdle = state is DictationState.Idle
        // Idle has no mode and is logged as NONE; every other state reports its own mode name.
        val mode = when (state) {
            is DictationState.Idle -> "NONE"
            is DictationState.Connecting -> state.mode.name
            is DictationState.Listening -> state.mode.name
            is DictationState.Finalizing -> state.mode.name
            is DictationState.Processing -> state.mode.name
            is DictationState.Delivering -> state.mode.name
            is DictationState.Delivered -> state.mode.name
            is DictationState.Failed -> state.mode.name
        }
        service.logLifecycle(
            "VOICE_STATE",
            "state=${state::class.java.simpleName} mode=$mode"
        )
        // Audio focus is released only for Idle, Delivered and Failed; Connecting, Listening,
        // Finalizing, Processing and Delivering leave it untouched.
        if (wasIdle || state is DictationState.Delivered || state is DictationState.Failed) {
            service.abandonAudioFocus()
        }
    }
}
