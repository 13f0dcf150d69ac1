package com.pelvavex.xiangdu.network

/**
 * Delegates to finishAndAwait(); its string is the transcript handed back.
 */
suspend fun MobileAsrStream.resolveFinalTranscript(): String = finishAndAwait()
