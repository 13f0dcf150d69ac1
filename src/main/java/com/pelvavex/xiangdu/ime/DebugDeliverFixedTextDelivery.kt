/*
 * Pushes a fixed string literal through the delivery sink chosen for a pending voice request. It
 * records one trace entry before the attempt and one for the outcome, both keyed by the request id
 * and editor generation.
 */
package com.pelvavex.xiangdu.ime

import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus

internal class DebugDeliverFixedTextDelivery(
    private val service: XiangduInputMethodService,
    private val request: XiangduInputMethodService.PendingVoiceRequest
) {
    suspend operator fun invoke() {
        DebugVoiceTrace.record(
            context = service,
            stage = VoiceTraceStage.DELIVERY_ATTEMPT,
            sessionId = request.requestId,
            requestId = request.requestId,
            editorGeneration = request.editorGeneration
        )
        // An exception from choosing the sink or from delivering counts as a failed delivery, so
        // the outcome trace is still written.
        val delivered = runCatching {
            service.deliverySinkFor(request).deliver("\u54cd\u724d\u4ea4\u4ed8\u6d4b\u8bd5")
        }.getOrDefault(false)
        DebugVoiceTrace.record(
            context = service,
            stage = if (delivered) VoiceTraceStage.DELIVERY_SUCCESS else VoiceTraceStage.DELIVERY_FAIL,
            status = if (delivered) VoiceTraceStatus.OK else VoiceTraceStatus.DELIVERY_REJECTED,
            sessionId = request.requestId,
            requestId = request.requestId,
            editorGeneration = request.editorGeneration
        )
    }
}
