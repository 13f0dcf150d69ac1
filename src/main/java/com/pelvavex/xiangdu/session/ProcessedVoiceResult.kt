package com.pelvavex.xiangdu.session

/**
 * fallbackReason defaults to null.
 */
internal data class ProcessedVoiceResult(
    val text: String,
    val usedRawFallback: Boolean,
    val fallbackReason: String? = null
)
