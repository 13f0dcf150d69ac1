/*
 * Builds a plain-text diagnostic summary that combines version, system, device,
 * microphone-permission and input-method state with the latest reports from the production voice
 * trace, the crash recorder and the debug voice trace. latestReport gathers these live values, and
 * format only lays them out. clear wipes all three stores and throws if any of them failed, and
 * recordResetFailure logs that failure into the production trace.
 */
package com.pelvavex.xiangdu.diagnostics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import java.time.Instant

object DiagnosticReport {
    fun latestReport(context: Context): String {
        val voice = ProductionVoiceTrace.latestReport(context)
        val crash = DebugCrashRecorder.latestReport(context)
        val debugVoice = DebugVoiceTrace.latestReport(context)
        val microphoneGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // False when the service is unavailable or when no enabled input method belongs to this
        // app's package.
        val imeEnabled = context.getSystemService(InputMethodManager::class.java)
            ?.enabledInputMethodList
            ?.any { it.packageName == context.packageName }
            ?: false

        return format(
            version = "1.2.10 (10210)",
            channel = "DIRECT",
            system = "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}",
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            microphoneGranted = microphoneGranted,
            imeEnabled = imeEnabled,
            voice = voice,
            crash = crash,
            debug = debugVoice,
        )
    }

    internal fun format(
        version: String,
        channel: String,
        system: String,
        device: String,
        microphoneGranted: Boolean,
        imeEnabled: Boolean,
        voice: String?,
        crash: String?,
        debug: String? = null,
    ): String = buildString {
        appendLine("响牍本机诊断信息")
        appendLine("生成时间：${Instant.now()}")
        appendLine("版本：$version  渠道：$channel")
        appendLine("系统：$system")
        appendLine("设备：$device")
        appendLine("麦克风权限：$microphoneGranted  输入法已启用：$imeEnabled")
        // Header line stating that recordings, recognized text, input-field content and login
        // credentials are not included.
        appendLine("不包含录音、识别正文、输入框内容或登录凭据。")
        // The no-records line appears only when all three reports are null; otherwise each
        // non-null section follows in the order voice, crash, debug.
        if (voice == null && crash == null && debug == null) appendLine("\n暂无错误记录")
        voice?.let { append("\n最近语音阶段与错误：\n").appendLine(it) }
        crash?.let { append("\n最近 Java 崩溃：\n").appendLine(it) }
        debug?.let { append("\nDebug 阶段记录：\n").appendLine(it) }
    }

    fun clear(context: Context) {
        // Each clear runs inside runCatching, so a failure in one store does not stop the others
        // from being cleared.
        val results = listOf(
            runCatching { ProductionVoiceTrace.clear(context) },
            runCatching { DebugVoiceTrace.clear(context) },
            runCatching { DebugCrashRecorder.clear(context) },
        )
        // Only after all three attempts does any failure raise IllegalStateException, and the
        // original exceptions are not attached.
        if (results.any { it.isFailure }) check(false)
    }

    /**
     * Writes a SESSION_FAILED event with status OTHER and error code LOCAL_DATA_CLEAR_FAILED, with
     * no session or request identifier.
     */
    fun recordResetFailure(context: Context) {
        ProductionVoiceTrace.record(
            context = context,
            stage = VoiceTraceStage.SESSION_FAILED,
            sessionId = null,
            requestId = null,
            status = VoiceTraceStatus.OTHER,
            errorCode = "LOCAL_DATA_CLEAR_FAILED",
        )
    }
}
