/*
 * Finishes the stream and suspends until the final transcript string arrives.
 */
package com.pelvavex.xiangdu.network

internal suspend fun MobileAsrStream.resolveFinalTranscript(): String = finishAndAwait()
