/*
 * Routes each DictationState to MainActivity's recovery, history, shell and home state.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.session.DictationState

internal class OnCreateDictationStateCollector(
    private val activity: MainActivity,
) {
    suspend fun handle(state: DictationState) {
        // Only Failed, Delivered or Idle replace recoveryToReview with the latest recovery.
        if (state is DictationState.Failed || state is DictationState.Delivered || state is DictationState.Idle) activity.recoveryToReview = activity.content.recovery.latest()
        activity.historyViewModel.refresh()
        // The shell (plan usage) refreshes only on Delivered or Failed.
        if (state is DictationState.Delivered || state is DictationState.Failed) activity.shellViewModel.refresh()
        // With no independent session id, the home state is never updated.
        val independent = activity.independentSessionId ?: return
        // Idle passes regardless of session id, while other states must match the independent
        // session.
        if (state is DictationState.Idle || state.sessionId() == independent) activity.homeViewModel.setSessionState(state)
    }

}
