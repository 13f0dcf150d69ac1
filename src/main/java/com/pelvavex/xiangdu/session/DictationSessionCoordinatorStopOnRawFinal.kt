/*
 * Switches a still-active session to Processing when its gate allows processing to begin, and
 * returns true only in that case.
 */
package com.pelvavex.xiangdu.session

internal fun DictationSessionCoordinator.confirmRawFinal(
    session: DictationSessionCoordinator.ActiveSession,
    gate: DictationSessionGate
): Boolean {
    if (activeSession?.id != session.id || !gate.beginProcess()) return false
    _state.value = DictationState.Processing(session.id, session.mode, session.interaction)
    return true
}
