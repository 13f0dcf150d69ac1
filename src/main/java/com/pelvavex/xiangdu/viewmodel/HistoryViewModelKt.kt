@file:JvmName("HistoryViewModelKt")

package com.pelvavex.xiangdu.viewmodel

import com.pelvavex.xiangdu.network.DictationResult

/**
 * A raw fallback or blank text counts as not reprocessed.
 */
fun isReprocessedResult(result: DictationResult): Boolean =
    result.processingPath != "RAW_FALLBACK" && result.text.isNotBlank()
