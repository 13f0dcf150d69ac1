/*
 * A closed set of states for a local data reset: idle, clearing, succeeded or failed.
 */
package com.pelvavex.xiangdu.data

sealed interface LocalDataResetState {
    data object Idle : LocalDataResetState

    data object Clearing : LocalDataResetState

    data object Success : LocalDataResetState

    data object Failed : LocalDataResetState
}
