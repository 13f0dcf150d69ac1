/*
 * Models each stage of an update flow as a sealed set of states; Downloading carries the release,
 * bytes received so far and a total that may be null.
 */
package com.pelvavex.xiangdu.update

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class UpdateAvailable(val release: UpdateRelease) : UpdateState
    data class Downloading(
        val release: UpdateRelease,
        val bytes: Long,
        val total: Long?,
    ) : UpdateState

    data class ReadyToInstall(val release: UpdateRelease) : UpdateState
    data class Error(val message: String) : UpdateState
}
