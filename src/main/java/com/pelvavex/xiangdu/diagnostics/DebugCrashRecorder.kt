package com.pelvavex.xiangdu.diagnostics

import android.content.Context
import java.io.File

object DebugCrashRecorder {
    private const val FILE_NAME = "last-java-crash.txt"
    private const val MAX_SHARE_CHARS = 32 * 1024
    private var installedHandler: Thread.UncaughtExceptionHandler? = null

    @Synchronized
    fun install(context: Context) {
        // A repeat install would chain this handler onto itself and write each crash twice.
        if (installedHandler != null) return
        // Nothing is installed without a previous handler to delegate to.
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
        // length() counts bytes, so files over 32,768 bytes are never read.
        if (!reportFile.isFile || reportFile.length() > MAX_SHARE_CHARS) return null
        return runCatching { reportFile.readText(Charsets.UTF_8) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    internal fun reportFile(context: Context): File =
        File(context.filesDir, "diagnostics/$FILE_NAME")

    fun clear(context: Context) {
        val reportFile = reportFile(context)
        // Throws IllegalStateException if an existing report cannot be deleted.
        check(!reportFile.exists() || reportFile.delete())
    }
}
