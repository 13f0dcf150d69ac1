package com.pelvavex.xiangdu


/**
 * Unlike copyDiagnostics, shareDiagnostics returns void, so callers get no result.
 */
internal class ShareDiagnosticsRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).shareDiagnostics(p0)
    }

}
