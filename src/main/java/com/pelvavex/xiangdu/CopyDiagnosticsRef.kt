package com.pelvavex.xiangdu


internal class CopyDiagnosticsRef(
    private val receiver: MainActivity,
) : (String) -> Boolean {
    override fun invoke(report: String): Boolean {
        // copyDiagnostics returns a boolean, which is passed back to the caller.
        return receiver.copyDiagnostics(report)
    }

}
