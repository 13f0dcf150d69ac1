/*
 * The two symbol pages that switchSymbolPage toggles, each with a fixed label string.
 */
package com.pelvavex.xiangdu.keyboard

enum class SymbolPage(
    val switchLabel: String,
) {
    PRIMARY("更多"),
    SECONDARY("123"),
}
