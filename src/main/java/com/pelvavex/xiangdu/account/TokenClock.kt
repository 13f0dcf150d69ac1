/*
 * Provides wall-clock and monotonic time, so callers can substitute another clock.
 */
package com.pelvavex.xiangdu.account

import java.time.Instant

interface TokenClock {
    fun utcNow(): Instant
    fun monotonicMillis(): Long
}
