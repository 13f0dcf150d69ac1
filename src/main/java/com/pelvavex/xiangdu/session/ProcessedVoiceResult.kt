package com.pelvavex.xiangdu.session

/**
 * Private, so visible only within this file; fallbackReason defaults to null.
 */
private data class ProcessedVoiceResult(
    val text: String,
    val usedRawFallback: Boolean,
    val fallbackReason: String? = null
)
