/*
 * Loads the session's vocabulary, style and snippets from the coordinator's content on the IO
 * dispatcher, then waits for gesture confirmation.
 */
package com.pelvavex.xiangdu.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun awaitSessionStart(
    session: DictationSessionCoordinator.ActiveSession,
    coordinator: DictationSessionCoordinator
) {
    withContext(Dispatchers.IO) {
        // 初始化失败时由 withContext 抛出异常
        session.vocabulary = coordinator.content.vocabularyEvidence()
        coordinator.content.selectedStyle().also {
            session.style = it.category to it.variant
        }
        session.snippets = coordinator.content.dictationSnippets()
    }
    // This runs only after loading finishes, and a null confirmation means there is no wait.
    session.gestureConfirmation?.await()
}
