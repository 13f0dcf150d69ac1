/*
 * Shows a partial transcript as the Listening preview, but only when both the active session and
 * the state belong to this session.
 */
package com.pelvavex.xiangdu.session

internal suspend fun updatePartial(
    coordinator: DictationSessionCoordinator,
    session: DictationSessionCoordinator.ActiveSession,
    partial: String
) {
    val snapshot = coordinator._state.value
    if (snapshot is DictationState.Listening &&
        coordinator.activeSession?.id == session.id &&
        snapshot.sessionId == session.id &&
        coordinator.sessionGate?.acceptPartial() == true) {
        coordinator._state.value = snapshot.copy(preview = partial)
    }
}
