/*
 * Logs the first PCM read of a session to the debug voice trace, along with its latency in
 * milliseconds.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage

internal fun DictationSessionCoordinator.recordFirstPcmRead(
    session: DictationSessionCoordinator.ActiveSession,
    latencyMs: Long
) {
    DebugVoiceTrace.record(
        traceContext,
        VoiceTraceStage.FIRST_PCM_READ,
        sessionId = session.id,
        latencyMs = latencyMs
    )
}
