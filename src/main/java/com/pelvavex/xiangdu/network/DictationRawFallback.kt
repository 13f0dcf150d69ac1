/*
 * Runs a dictation processing step; if it fails for any reason other than cancellation, the raw
 * ASR text is returned as the result instead.
 */
package com.pelvavex.xiangdu.network

import java.util.concurrent.CancellationException

internal suspend fun processOrDeliverRaw(
  rawFinal: String,
  onProcessingFailure: (Exception) -> Unit = {},
  process: suspend () -> DictationResult,
): DictationResult {
  require(rawFinal.isNotBlank()) { "ASR final is required" }
  return try {
    process()
  } catch (error: CancellationException) {
    // Cancellation is rethrown so that it does not become a fallback result.
    throw error
  } catch (error: Exception) {
    onProcessingFailure(error)
    DictationResult(
      text = rawFinal,
      rawTranscript = rawFinal,
      processingPath = "RAW_FALLBACK",
      fallbackReason = (error as? GatewayException)?.code ?: "PROCESS_UNAVAILABLE",
    )
  }
}
