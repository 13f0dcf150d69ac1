package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike copyDiagnostics, shareDiagnostics returns void, so callers get no result.
 */
internal class ShareDiagnosticsRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "shareDiagnostics",
    "shareDiagnostics(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).shareDiagnostics(p0)
    }

}
