/*
 * Hands a diagnostics report string to MainActivity.shareDiagnostics and returns nothing.
 */
package com.pelvavex.xiangdu


internal class ShareDiagnosticsRef(
    private val receiver: MainActivity,
) : (String) -> Unit {
    override fun invoke(report: String) {
        receiver.shareDiagnostics(report)
    }

}
