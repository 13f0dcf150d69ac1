/*
 * Renders the About screen and the update dialogs from an UpdateState and callbacks supplied by
 * the caller, so no update logic lives here. updateStatusText turns each state into the label on
 * the About screen's update row. UpdateDialogs shows an update prompt whenever a release is passed
 * and a separate notice dialog whenever a message is passed, so both can be visible at once.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.pelvavex.xiangdu.ui.components.AppScreen
import com.pelvavex.xiangdu.ui.components.SettingsRow
import com.pelvavex.xiangdu.ui.components.SettingsSection
import com.pelvavex.xiangdu.ui.theme.AppShellTokens
import com.pelvavex.xiangdu.update.UpdateRelease
import com.pelvavex.xiangdu.update.UpdateState

/**
 * The when has no else branch, so a new UpdateState case will not compile until it gets a label
 * here. The Downloading percentage is bytes * 100 / total: 512 of 2048 gives 25%. A null total
 * shows 0%, and a total of zero or less is treated as 1 so it never divides by zero. The result is
 * clamped to 0..100, so bytes beyond the total still read 100%.
 */
internal fun updateStatusText(state: UpdateState): String = when (state) {
    UpdateState.Idle -> "检查更新"
    UpdateState.Checking -> "检查中…"
    UpdateState.UpToDate -> "已是最新版本"
    is UpdateState.UpdateAvailable -> "${state.release.versionName} 可更新"
    is UpdateState.Downloading -> "下载中 ${state.total?.let { (state.bytes * 100 / it.coerceAtLeast(1)).coerceIn(0, 100) } ?: 0}%"
    is UpdateState.ReadyToInstall -> "点击继续安装"
    is UpdateState.Error -> "检查失败，点击重试"
}

@Composable
fun AboutScreen(
    state: UpdateState,
    onUpdate: () -> Unit,
    onBack: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so the launcher icon is loaded and rasterized to a 192x192 bitmap once
    // rather than on every recomposition. It is then drawn at 64dp.
    val appIcon = remember(context) {
        context.applicationInfo
            .loadIcon(context.packageManager)
            .toBitmap(192, 192)
            .asImageBitmap()
    }
    AppScreen(true) {
        item {
            TextButton(onBack, Modifier.testTag("about-back")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("关于响牍", fontSize = 28.sp, color = AppShellTokens.ink, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
        }
        item {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    bitmap = appIcon,
                    contentDescription = "响牍 App 图标",
                    modifier = Modifier.size(64.dp),
                )
                Text("响牍", color = AppShellTokens.ink, fontSize = 22.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                // The version shown is a literal string that does not come from the installed
                // package's version info.
                Text("1.2.10", color = AppShellTokens.secondary, fontSize = 14.sp)
            }
        }
        item {
            SettingsSection("应用信息", true) {
                // While a check or download is in progress, the row gets a null click handler
                // instead of onUpdate. This keeps a tap from starting a second check or download.
                // Idle, UpToDate, UpdateAvailable, ReadyToInstall and Error all forward the tap to
                // onUpdate.
                SettingsRow("版本更新", value = updateStatusText(state), modifier = Modifier.testTag("about-update"), showDivider = true, onClick = if (state is UpdateState.Checking || state is UpdateState.Downloading) null else onUpdate, chevron = true)
                SettingsRow("用户协议", modifier = Modifier.testTag("about-terms"), showDivider = true, onClick = onTerms, chevron = true)
                SettingsRow("隐私政策", modifier = Modifier.testTag("about-privacy"), onClick = onPrivacy, chevron = true)
            }
            // The error text appears below the section, in addition to the row's retry label.
            if (state is UpdateState.Error) {
                Text(
                    state.message,
                    Modifier.padding(top = 8.dp).testTag("about-update-error"),
                    color = AppShellTokens.secondary,
                    fontSize = 13.sp,
                )
            }
        }
        item {
            Text("响牍不会替你发送、删除、核销、浏览网页，只帮你更快看清重要变化。", color = AppShellTokens.secondary, fontSize = 13.sp)
        }
    }
}

@Composable
fun UpdateDialogs(
    state: UpdateState,
    prompt: UpdateRelease?,
    notice: String?,
    onShown: () -> Unit,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
    onDismissNotice: () -> Unit,
) {
    // The prompt exists only while prompt is non-null. LaunchedEffect keyed on versionCode calls
    // onShown once when a release enters composition, not on recomposition. It calls onShown again
    // only when a release with a different versionCode replaces it.
    prompt?.let { release ->
        LaunchedEffect(release.versionCode) { onShown() }
        // Once the update is ready, the title, body and confirm label switch to the
        // continue-install wording, and the confirm button still calls onUpdate.
        val ready = state is UpdateState.ReadyToInstall
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onUpdate, Modifier.testTag("update-now")) { Text(if (ready) "继续安装" else "立即更新") }
            },
            dismissButton = { TextButton(onDismiss) { Text("稍后") } },
            title = { Text(if (ready) "更新已准备就绪" else "响牍 ${release.versionName} 可更新") },
            text = {
                Column(
                    Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        when {
                            ready -> "请通过 Android 系统确认安装更新。"
                            // Blank release notes fall back to a generic message instead of an
                            // empty body.
                            release.releaseNotes.isBlank() -> "有新版本可供更新。"
                            else -> release.releaseNotes
                        },
                    )
                }
            },
        )
    }
    // The notice is independent of the prompt, and it is closed only through onDismissNotice.
    notice?.let { message ->
        AlertDialog(
            onDismissRequest = onDismissNotice,
            confirmButton = { TextButton(onDismissNotice) { Text("知道了") } },
            title = { Text("检查更新") },
            text = { Text(message) },
        )
    }
}
