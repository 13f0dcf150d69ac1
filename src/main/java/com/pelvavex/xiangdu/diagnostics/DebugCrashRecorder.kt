/*
 * Saves the most recent uncaught Java exception to one file under the app's files directory, and
 * lets that file be read back or deleted later. install wraps the existing default handler in a
 * DebugCrashHandler. Its write step formats the crash with formatCrashRecord and overwrites the
 * file synchronously. latestReport and clear work on the same path, which reportFile builds.
 */
package com.pelvavex.xiangdu.diagnostics

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.time.Instant

object DebugCrashRecorder {
    private const val FILE_NAME = "last-java-crash.txt"
    private const val MAX_SHARE_CHARS = 32 * 1024
    /**
     * Set by install, so that later calls leave the handler chain unchanged.
     */
    private var installedHandler: Thread.UncaughtExceptionHandler? = null

    @Synchronized
    fun install(context: Context) {
        if (installedHandler != null) return
        // If there is no existing default handler, nothing is installed and installedHandler stays
        // null.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        val reportFile = reportFile(context.applicationContext)
        val handler = DebugCrashHandler(
            previous = previous,
            write = { record -> writeCrashRecordSync(reportFile, record) },
        )
        Thread.setDefaultUncaughtExceptionHandler(handler)
        installedHandler = handler
    }

    fun latestReport(context: Context): String? {
        val reportFile = reportFile(context.applicationContext)
        // Returns null for a missing or non-regular file, a file over 32768 bytes, a read failure,
        // or blank text.
        if (!reportFile.isFile || reportFile.length() > MAX_SHARE_CHARS) return null
        return runCatching { reportFile.readText(Charsets.UTF_8) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    internal fun reportFile(context: Context): File =
        File(context.filesDir, "diagnostics/$FILE_NAME")

    fun clear(context: Context) {
        val reportFile = reportFile(context)
        // Throws IllegalStateException only when the file exists and cannot be deleted.
        check(!reportFile.exists() || reportFile.delete())
    }
}

internal fun writeCrashRecordSync(file: File, record: String) {
    val parent = file.parentFile ?: return
    if (!parent.isDirectory && !parent.mkdirs()) return
    // Append is false, so each crash replaces the earlier record.
    FileOutputStream(file, false).use { output ->
        output.write(record.toByteArray(Charsets.UTF_8))
        // Forces the bytes to storage before returning, so the record is on disk before the
        // previous handler runs.
        output.fd.sync()
    }
}

internal fun formatCrashRecord(thread: Thread, error: Throwable): String = buildString {
    appendLine("Xiangdu Java crash")
    appendLine("timeUtc=${Instant.now()}")
    appendLine("version=1.2.10 (10210)")
    appendLine("threadId=${thread.id}")
    var exception = error
    var depth = 0
    // Follows the cause chain for at most four exceptions and stops once the text reaches 28000
    // characters.
    while (depth < 4 && length < 28_000) {
        appendLine("exception[$depth]=${safeIdentifier(exception::class.java.name)}")
        exception.stackTrace.take(48).forEach { frame ->
            if (length >= 28_000) return@forEach
            append("  at ")
            append(safeIdentifier(frame.className))
            append('.')
            append(safeIdentifier(frame.methodName))
            append('(')
            append(safeIdentifier(frame.fileName ?: "Unknown"))
            append(':')
            append(frame.lineNumber)
            append(')')
            appendLine()
        }
        // Ends the loop at the innermost cause.
        exception = exception.cause ?: break
        depth += 1
    }
}

/**
 * Keeps the first 120 characters and turns anything other than letters, digits, underscore, dot,
 * dollar sign and hyphen into an underscore, so "a b" becomes "a_b".
 */
private fun safeIdentifier(value: String): String = value.take(120).map { character ->
    if (character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' ||
        character == '_' || character == '.' || character == '$' || character == '-'
    ) {
        character
    } else {
        '_'
    }
}.joinToString("")
