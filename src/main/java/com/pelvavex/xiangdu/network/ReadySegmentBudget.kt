/*
 * Suspends until the stream reports its ready segment budget.
 */
package com.pelvavex.xiangdu.network

internal suspend fun MobileAsrStream.awaitReadySegmentBudget(): AsrSegmentBudget = readySegmentBudget()
