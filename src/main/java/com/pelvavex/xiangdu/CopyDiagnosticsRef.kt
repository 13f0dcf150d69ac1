package com.pelvavex.xiangdu


internal class CopyDiagnosticsRef(
    private val receiver: Any,
) : (String) -> Boolean {
    override fun invoke(p0: String): Boolean {
        // copyDiagnostics returns a boolean, which is passed back to the caller.
        return (receiver as MainActivity).copyDiagnostics(p0)
    }

}
