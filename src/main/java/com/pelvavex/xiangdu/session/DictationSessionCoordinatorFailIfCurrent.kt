/*
 * Turns an error into a recoverable failure only if the given session is still active.
 */
package com.pelvavex.xiangdu.session

internal fun DictationSessionCoordinator.failIfCurrent(
    session: DictationSessionCoordinator.ActiveSession,
    error: Throwable
) {
    if (activeSession === session) fail(session.id, errorCode(error), recoverable = true)
}
