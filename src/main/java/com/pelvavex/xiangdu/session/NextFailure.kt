/*
 * Reports an error to the coordinator with the third fail argument set to true, skipping sessions
 * that are no longer active.
 */
package com.pelvavex.xiangdu.session

internal class NextFailure(
    private val coordinator: DictationSessionCoordinator,
    private val session: DictationSessionCoordinator.ActiveSession,
    private val error: Throwable
) {
    fun execute() {
        if (coordinator.activeSession?.id == session.id) {
            coordinator.fail(session.id, coordinator.errorCode(error), true)
        }
    }
}
