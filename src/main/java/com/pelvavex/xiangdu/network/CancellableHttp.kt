/*
 * Runs a blocking HttpURLConnection call on the IO dispatcher while the caller suspends, then
 * resumes with the block's result or its exception.
 */
package com.pelvavex.xiangdu.network

import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun <T> HttpURLConnection.cancellableRequest(block: () -> T): T =
  suspendCancellableCoroutine { continuation ->
    val worker = CoroutineScope(Dispatchers.IO).launch {
      try {
        continuation.resume(block())
      } catch (exception: Exception) {
        continuation.resumeWithException(exception)
      } finally {
        // The connection is disconnected after both success and failure.
        disconnect()
      }
    }
    // If the caller is cancelled, the connection is dropped and the worker job is cancelled as
    // well.
    continuation.invokeOnCancellation {
      disconnect()
      worker.cancel()
    }
  }
