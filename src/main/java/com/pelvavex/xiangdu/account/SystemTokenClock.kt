/*
 * Takes UTC time from Instant.now and monotonic milliseconds since boot from
 * SystemClock.elapsedRealtime.
 */
package com.pelvavex.xiangdu.account

import android.os.SystemClock

import java.time.Instant

object SystemTokenClock : TokenClock {
    override fun utcNow(): Instant = Instant.now()
    override fun monotonicMillis(): Long = SystemClock.elapsedRealtime()
}
