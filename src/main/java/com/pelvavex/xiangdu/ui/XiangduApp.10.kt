package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.data.LocalDataResetState
import com.pelvavex.xiangdu.ui.components.AppScreen
import com.pelvavex.xiangdu.ui.components.SettingsRow
import com.pelvavex.xiangdu.ui.components.SettingsSection
import com.pelvavex.xiangdu.ui.components.SettingsToggleRow
import com.pelvavex.xiangdu.ui.components.SettingsValueRow
import com.pelvavex.xiangdu.ui.screens.accountStatusText
import com.pelvavex.xiangdu.viewmodel.AppShellState

/**
 * Sheet for adding a text snippet. onSubmit receives the title, the body and the pinned flag, in
 * that order, and only after both text fields pass the blank check.
 */
@Composable
private fun AddSnippetSheet(
    state: AppShellState,
    onSubmit: (String, String, Boolean) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Plain remember keeps the draft across recompositions only. When the sheet leaves
    // composition, the title, body, errors and pinned flag start again from empty and false.
    var titleText by remember { mutableStateOf("") }
    var titleError by remember { mutableStateOf(false) }
    var bodyText by remember { mutableStateOf("") }
    var bodyError by remember { mutableStateOf(false) }
    var pinned by remember { mutableStateOf(false) }

    // Both fields must be filled in before the snippet is handed on.
    fun submit() {
        // Both flags are set before the early return, so two empty fields show both errors at
        // once. isBlank treats whitespace-only input as empty. Accepted text is passed on
        // untrimmed.
        titleError = titleText.isBlank()
        bodyError = bodyText.isBlank()
        if (titleError || bodyError) return
        // Focus leaves the text fields before the values are handed on, so they no longer hold
        // input focus.
        focusManager.clearFocus()
        onSubmit(titleText, bodyText, pinned)
    }

    // Save is disabled while state.snippetSubmitting is true, so a second submit cannot start from
    // this button during a save.
    XiangduSpaceTheme {
        RespondingBottomSheet(
            title = {
                Text(
                    text = if (state.account?.account == null) "登录后保存文字" else "保存文字",
                    style = ResponseTheme.type.heroTitle.copy(fontSize = 20.sp, lineHeight = 28.sp),
                    color = ResponseTheme.colors.textPrimary,
                )
            },
            subtitle = {
                Text(
                    text = if (state.account?.account == null) {
                        "文字保存到云端，输入时可按快捷标签调用。"
                    } else {
                        "填一条常说的话，输入时按短标签调用。"
                    },
                    style = ResponseTheme.type.body,
                    color = ResponseTheme.colors.textSecondary,
                )
            },
            footer = {
                ResponseButton(
                    text = if (state.snippetSubmitting) "保存中…" else "保存",
                    variant = ResponseButtonVariant.Primary,
                    enabled = !state.snippetSubmitting,
                    modifier = Modifier.testTag("xiangdu-snippet-save"),
                    contentDescription = "保存文字",
                    onClick = ::submit,
                )
                Spacer(modifier = Modifier.height(ResponseTheme.spacing.sm))
                ResponseButton(
                    text = "取消",
                    variant = ResponseButtonVariant.Quiet,
                    modifier = Modifier.testTag("xiangdu-snippet-cancel"),
                    contentDescription = "取消保存文字",
                    onClick = { state.closeAddDialog() },
                )
            },
            onDismissRequest = { state.closeAddDialog() },
        ) {
            // With no account, a login card replaces the fields. The title and subtitle above use
            // the same null check, so all three switch together.
            if (state.account?.account == null) {
                ResponseCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "登录后可把常用文字保存到云端。",
                        style = ResponseTheme.type.body,
                        color = ResponseTheme.colors.textPrimary,
                    )
                    Spacer(modifier = Modifier.height(ResponseTheme.spacing.sm))
                    ResponseButton(
                        text = "登录 / 注册",
                        variant = ResponseButtonVariant.Secondary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("xiangdu-snippet-login"),
                        contentDescription = "登录后保存文字",
                        onClick = {
                            state.closeAddDialog()
                            state.onLoginRequested()
                        },
                    )
                }
            } else {
                ResponseTextField(
                    value = titleText,
                    onValueChange = { titleText = it; titleError = false },
                    label = "短标签",
                    modifier = Modifier.fillMaxWidth().testTag("xiangdu-snippet-title"),
                    supportingText = if (titleError) "填一条短标签，方便输入时识别。" else null,
                    isError = titleError,
                    placeholder = "如：地址、姓名",
                    textFieldModifier = Modifier.semantics { contentDescription = "保存文字短标签" },
                )
                Spacer(modifier = Modifier.height(ResponseTheme.spacing.md))
                // Multi-line body: at least 104.dp tall and at most 5 visible lines.
                ResponseTextField(
                    value = bodyText,
                    onValueChange = { bodyText = it; bodyError = false },
                    label = "输入时写入的文字",
                    modifier = Modifier.fillMaxWidth().testTag("xiangdu-snippet-content"),
                    supportingText = if (bodyError) "写一条会输入的文字。" else null,
                    isError = bodyError,
                    minHeight = 104.dp,
                    textFieldModifier = Modifier.semantics { contentDescription = "保存文字内容" },
                    singleLine = false,
                    maxLines = 5,
                )
                Spacer(modifier = Modifier.height(ResponseTheme.spacing.md))
                ResponseSwitchRow(
                    title = "固定在候选末尾",
                    subtitle = "搜索时也能一直看见。",
                    checked = pinned,
                    onCheckedChange = { pinned = it },
                    modifier = Modifier.testTag("xiangdu-snippet-pinned")
                        .semantics { contentDescription = "固定快捷输入候选" },
                )
            }
        }
    }
}

/**
 * Settings screen. Every action is a callback, and the only state held here is whether the
 * clear-data confirmation is showing.
 */
@Composable
fun MineScreen(
    shell: AppShellState,
    historyEnabled: Boolean,
    onHistoryEnabled: (Boolean) -> Unit,
    onClearData: () -> Unit,
    onEnableIme: () -> Unit,
    onPrivacy: (() -> Unit)? = null,
    onTerms: (() -> Unit)? = null,
    onOpenDiagnostics: () -> Unit = {},
    clearDataState: LocalDataResetState = LocalDataResetState.Idle,
    onOpenAccount: () -> Unit = {},
    onOpenMembership: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
) {
    var showClearConfirm by remember { mutableStateOf(false) }
    AppScreen(true) {
        item {
            NavigationTitle(
                title = "我的",
                modifier = Modifier.fillMaxWidth(),
                trailing = {},
            )
        }

        item {
            MineProfileEntry()
        }

        item {
            SettingsSection("账户与用量", true) {
                SettingsRow(
                    title = "账号",
                    trailingText = accountStatusText(shell.account),
                    modifier = Modifier.testTag("mine-account-status"),
                    showDivider = true,
                    onClick = onOpenAccount,
                    compact = true,
                )
                SettingsRow(
                    title = "套餐和用量",
                    trailingText = shell.commercial.membership?.plan ?: "查看套餐",
                    modifier = Modifier.testTag("mine-plan-status"),
                    onClick = onOpenMembership,
                    compact = true,
                )
            }
        }

        item { SectionSeparator() }
        item {
            SettingsSection("输入法与语言", true) {
                SettingsRow(
                    title = "系统输入法设置",
                    subtitle = "启用、选择或切换输入法。",
                    modifier = Modifier.testTag("mine-ime-settings"),
                    showDivider = true,
                    onClick = onEnableIme,
                    compact = true,
                )
                SettingsValueRow(
                    title = "语言",
                    subtitle = "可在输入法中切换中英文。",
                    value = "中文（简体）",
                    compact = true,
                )
            }
        }

        item { SectionSeparator() }
        item {
            SettingsSection("隐私与本机数据", true) {
                SettingsRow(
                    title = "用户协议",
                    subtitle = "查看响牍正式用户协议。",
                    modifier = Modifier.testTag("mine-terms"),
                    showDivider = true,
                    onClick = onTerms,
                    compact = true,
                )
                SettingsRow(
                    title = "隐私政策",
                    subtitle = "了解语音和本机数据的处理方式。",
                    modifier = Modifier.testTag("mine-privacy"),
                    showDivider = true,
                    onClick = onPrivacy,
                    compact = true,
                )
                SettingsToggleRow(
                    title = "保存文字历史",
                    subtitle = "只保存成功交付的结果。",
                    checked = historyEnabled,
                    onCheckedChange = onHistoryEnabled,
                    showDivider = true,
                    testTag = "mine-history-switch",
                    compact = true,
                )
                SettingsRow(
                    title = "清空本机数据",
                    subtitle = when (clearDataState) {
                        // This when is used as a value and has no else branch, so every
                        // LocalDataResetState value needs its own subtitle here.
                        LocalDataResetState.Idle -> "删除文字内容、输入法学习、临时音频和诊断缓存。"
                        LocalDataResetState.Clearing -> "正在清空本机使用数据…"
                        LocalDataResetState.Success -> "已清空本机使用数据"
                        LocalDataResetState.Failed -> "部分数据未清除，请重试"
                    },
                    modifier = Modifier.testTag("mine-clear-data"),
                    onClick = { showClearConfirm = true }.takeIf {
                        clearDataState != LocalDataResetState.Clearing
                    },
                    compact = true,
                )
            }
        }

        item { SectionSeparator() }
        item {
            SettingsSection("帮助与诊断", true) {
                SettingsRow(
                    title = "诊断信息",
                    subtitle = "查看、复制或分享本机诊断；不包含语音、正文或输入框内容。",
                    modifier = Modifier.testTag("mine-diagnostics"),
                    showDivider = true,
                    onClick = onOpenDiagnostics,
                    compact = true,
                )
                SettingsRow(
                    title = "关于响牍",
                    modifier = Modifier.testTag("mine-about"),
                    onClick = onOpenAbout,
                    compact = true,
                )
            }
        }
    }
    // The dialog sits outside the AppScreen list and only appears after the row sets
    // showClearConfirm. Confirming hides it before onClearData runs, while back or outside-tap
    // only hides it.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearConfirm = false
                        onClearData()
                    },
                    modifier = Modifier
                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .testTag("mine-clear-confirm")
                        .semantics { contentDescription = "确认清空本机使用数据" },
                ) { Text("清空") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearConfirm = false },
                    modifier = Modifier
                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .semantics { contentDescription = "取消清空本机使用数据" },
                ) { Text("取消") }
            },
            title = { Text("清空本机使用数据？") },
            text = {
                Text(
                    "将删除保存文字、输入法学习、语音临时音频、诊断记录和离线缓存；不会删除云端账号与套餐记录。",
                    color = XiangduTextSecondary,
                )
            },
        )
    }
}
