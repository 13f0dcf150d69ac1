/*
 * For a positive reset version, it clears the pending permission and voice-key requests, the
 * pending hold, keyboard state, candidate runtime and surface error, then renders Idle. Zero or
 * negative versions do nothing.
 */
package com.pelvavex.xiangdu.ime

import com.pelvavex.xiangdu.session.DictationState

internal class ResetCollector(
    private val service: XiangduInputMethodService
) {
    suspend operator fun invoke(version: Long) {
        if (version > 0) {
            service.pendingPermission = null
            service.voiceKeyRequest = null
            service.invalidatePendingHold()
            service.keyboardController?.reset()
            service.candidateRuntime.invalidate()
            service.surface?.clearError()
            service.surface?.render(DictationState.Idle)
        }
    }
}
