package com.pelvavex.xiangdu.session

internal suspend fun updateProgress(
    coordinator: DictationSessionCoordinator,
    session: DictationSessionCoordinator.ActiveSession,
    progress: DictationProgress
) {
    // An inactive session does not update progress. The state copy also needs Listening for this
    // same session.
    if (coordinator.activeSession?.id != session.id) return
    session.progress = progress
    val s = coordinator._state.value
    if (s is DictationState.Listening &&
        coordinator.activeSession?.id == session.id &&
        s.sessionId == session.id)
        coordinator._state.value = s.copy(progress = progress)
}
