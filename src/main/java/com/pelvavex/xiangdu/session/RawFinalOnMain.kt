package com.pelvavex.xiangdu.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs confirmRawFinal on the main thread; immediate skips redispatch when already there.
 */
internal suspend fun rawFinalOnMain(coordinator: DictationSessionCoordinator,session: DictationSessionCoordinator.ActiveSession,gate: DictationSessionGate): Boolean = withContext(Dispatchers.Main.immediate) { coordinator.confirmRawFinal(session,gate) }
