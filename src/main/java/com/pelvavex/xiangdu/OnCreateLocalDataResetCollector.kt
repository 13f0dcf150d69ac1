/*
 * Clears MainActivity's session fields and resets the home, history and personalization view
 * models whenever a positive reset count arrives.
 */
package com.pelvavex.xiangdu

internal class OnCreateLocalDataResetCollector(
    private val activity: MainActivity,
) {
    suspend fun handle(resetCount: Long) {
        // Counts of zero or below trigger nothing.
        if (resetCount > 0L) {
                activity.recoveryToReview = null; activity.trialPermissionGate.cancel(); activity.independentSessionId = null
                activity.homeViewModel.resetLocalData(); activity.historyViewModel.resetLocalData(); activity.personalizationViewModel.resetLocalData()
            }
    }

}
