/*
 * Immutable history snapshot; it defaults to enabled, empty, idle and error-free.
 */
package com.pelvavex.xiangdu.viewmodel

import com.pelvavex.xiangdu.data.PlainHistory

data class HistoryState(
    val enabled: Boolean = true,
    val items: List<PlainHistory> = emptyList(),
    val busy: Boolean = false,
    val errorMessage: String? = null,
)
