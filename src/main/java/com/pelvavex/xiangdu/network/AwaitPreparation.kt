/*
 * Waits on the stream's preparation step; a suspending alias for awaitPreparation.
 */
package com.pelvavex.xiangdu.network

internal suspend fun MobileAsrStream.awaitStreamPreparation() {
    awaitPreparation()
}
