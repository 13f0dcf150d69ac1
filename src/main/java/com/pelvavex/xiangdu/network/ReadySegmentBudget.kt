package com.pelvavex.xiangdu.network

/**
 * Suspending wrapper that returns whatever readySegmentBudget() yields, unchanged.
 */
suspend fun MobileAsrStream.awaitReadySegmentBudget(): AsrSegmentBudget = readySegmentBudget()
