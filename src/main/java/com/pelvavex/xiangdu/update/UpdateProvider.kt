/*
 * Contract for an update source: check returns an available release or null, prepare stages it
 * while reporting progress, and launchUpdate starts installation; attachHost and close default to
 * no-ops.
 */
package com.pelvavex.xiangdu.update

import android.app.Activity

internal interface UpdateProvider {
    val channel: UpdateChannel
    fun attachHost(host: Activity?) {}
    @Throws(UpdateFailure::class)
    suspend fun check(): UpdateRelease?
    @Throws(UpdateFailure::class)
    suspend fun prepare(release: UpdateRelease, progress: (Long, Long?) -> Unit): Boolean
    @Throws(UpdateFailure::class)
    suspend fun launchUpdate(host: Activity, release: UpdateRelease): Boolean
    fun close() {}
}
