/*
 * Shows a dialog that loads a diagnostic report once off the main thread, displays it as
 * selectable scrolling text, and lets the user copy or share it. Two remembered states drive it:
 * report stays null until loading succeeds, and notice holds either the load-failure message or
 * the latest copy result. Copy and share stay disabled while report is null, so their
 * requireNotNull calls run only after a successful load.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DiagnosticsDialog(
    loadReport: () -> String,
    onCopy: (String) -> Boolean,
    onShare: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val report = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            report.value = withContext(Dispatchers.IO) { loadReport() }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working when the dialog leaves composition;
            // without it the generic catch below would swallow it and set the failure notice.
            throw e
        } catch (e: Exception) {
            notice.value = "暂时无法读取诊断信息，请关闭后重试"
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("诊断信息") },
        text = {
            Column {
                SelectionContainer {
                    // Shows the report once loaded; otherwise the loading line while notice is
                    // null, and the failure line after a load error sets notice, which also
                    // appears below.
                    Text(
                        text = report.value ?: if (notice.value == null) "正在读取…" else "诊断信息读取失败",
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState())
                            .testTag("diagnostic-report"),
                    )
                }
                notice.value?.let { Text(it, modifier = Modifier.testTag("diagnostic-notice")) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val text = requireNotNull(report.value)
                    notice.value = if (onCopy(text)) "诊断信息已复制" else "复制失败，请重试"
                },
                enabled = report.value != null,
                modifier = Modifier.testTag("diagnostic-copy"),
            ) { Text("复制") }
        },
        dismissButton = {
            Column {
                TextButton(
                    onClick = { onShare(requireNotNull(report.value)) },
                    enabled = report.value != null,
                    modifier = Modifier.testTag("diagnostic-share"),
                ) { Text("分享") }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        },
    )
}
