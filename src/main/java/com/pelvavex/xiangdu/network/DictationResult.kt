/*
 * Dictation output with its raw transcript, the processing path taken and an optional fallback
 * reason.
 */
package com.pelvavex.xiangdu.network

data class DictationResult(
  val text: String,
  val rawTranscript: String,
  val processingPath: String,
  val fallbackReason: String?,
)
