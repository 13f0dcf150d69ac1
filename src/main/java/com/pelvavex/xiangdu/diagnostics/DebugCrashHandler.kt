package com.pelvavex.xiangdu.diagnostics

/**
 * Writes a record of an uncaught exception, ignoring any failure while doing so,
 * and then hands the exception on to the previous handler.
 */
class DebugCrashHandler(
    private val previous: Thread.UncaughtExceptionHandler,
    private val write: (String) -> Unit,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // runCatching ensures a failed write never stops the exception reaching the previous
        // handler.
        runCatching { write(formatCrashRecord(thread, error)) }
        previous.uncaughtException(thread, error)
    }
}
