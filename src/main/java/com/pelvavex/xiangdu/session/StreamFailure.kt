/*
 * Reports a stream error to the coordinator with the third fail argument set to false, skipping
 * sessions that are no longer active.
 */
package com.pelvavex.xiangdu.session

internal class StreamFailure(
    private val coordinator: DictationSessionCoordinator,
    private val session: DictationSessionCoordinator.ActiveSession,
    private val error: Throwable
) {
    fun execute() {
        if (coordinator.activeSession?.id == session.id) {
            coordinator.fail(session.id, coordinator.errorCode(error), false)
        }
    }
}
