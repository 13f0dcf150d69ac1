/*
 * Publishes a streaming partial transcript by replacing the coordinator's state with a fresh
 * Listening value carrying the session's id and start time.
 */
package com.pelvavex.xiangdu.session

internal class StreamPartialUpdate(
    private val coordinator: DictationSessionCoordinator,
    private val session: DictationSessionCoordinator.ActiveSession,
    private val partial: String,
    private val mode: SessionMode,
    private val interaction: RecordingInteraction
) {
    fun execute() {
        val state = coordinator._state.value as? DictationState.Listening
        // The partial is dropped unless the session is active, the gate accepts it, and the state
        // is already Listening for this session.
        if (coordinator.activeSession?.id == session.id &&
            coordinator.sessionGate?.acceptPartial() == true &&
            state?.sessionId == session.id
        ) {
            coordinator._state.value = DictationState.Listening(
                session.id,
                partial,
                mode,
                interaction,
                session.startedAtElapsedRealtimeMs
            )
        }
    }
}
