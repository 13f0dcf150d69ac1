/*
 * Names the two ASR routes that a failure can be attributed to.
 */
package com.pelvavex.xiangdu.diagnostics

enum class AsrLogicalRoute {
    ASR_STREAM,
    ASR_TRANSCRIBE,
}
