package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CopyDiagnosticsRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "copyDiagnostics",
    "copyDiagnostics(Ljava/lang/String;)Z",
    0,
),
    (String) -> Boolean {
    override fun invoke(p0: String): Boolean {
        // The descriptor ends in Z: copyDiagnostics returns a boolean, which is passed back to the
        // caller.
        return (receiver as MainActivity).copyDiagnostics(p0)
    }

}
