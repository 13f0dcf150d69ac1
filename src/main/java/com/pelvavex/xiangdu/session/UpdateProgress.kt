/*
 * Stores progress on the active session and mirrors it into the Listening state when that state
 * belongs to the same session.
 */
package com.pelvavex.xiangdu.session

internal suspend fun updateProgress(
    coordinator: DictationSessionCoordinator,
    session: DictationSessionCoordinator.ActiveSession,
    progress: DictationProgress
) {
    if (coordinator.activeSession?.id != session.id) return
    // Progress is stored even when the state isn't Listening, so nextSegment reads current
    // submitted samples.
    session.progress = progress
    val snapshot = coordinator._state.value
    if (snapshot is DictationState.Listening &&
        coordinator.activeSession?.id == session.id &&
        snapshot.sessionId == session.id)
        coordinator._state.value = snapshot.copy(progress = progress)
}
