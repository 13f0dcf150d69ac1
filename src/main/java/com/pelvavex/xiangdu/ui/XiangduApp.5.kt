package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.ui.components.AppIcon
import com.pelvavex.xiangdu.ui.components.AppScreen
import com.pelvavex.xiangdu.ui.components.EmptyState
import com.pelvavex.xiangdu.ui.components.ListRow
import com.pelvavex.xiangdu.ui.components.XiangduIcons
import com.pelvavex.xiangdu.ui.theme.AppDimens
import com.pelvavex.xiangdu.ui.theme.xiangduAccent
import com.pelvavex.xiangdu.ui.theme.xiangduError
import com.pelvavex.xiangdu.ui.theme.xiangduPanel
import com.pelvavex.xiangdu.ui.theme.xiangduSuccess
import com.pelvavex.xiangdu.ui.theme.xiangduTextPrimary
import com.pelvavex.xiangdu.ui.theme.xiangduTextSecondary
import com.pelvavex.xiangdu.viewmodel.HistoryState
import java.text.DateFormat
import java.util.Date

@Composable
fun HistoryScreen(
    state: HistoryState,
    onEnableHistory: () -> Unit = {},
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onDelete: (String) -> Unit,
    onReprocess: (PlainHistory, (DictationResult) -> Unit) -> Unit,
) {
    // Success banner text for the last reprocess. Null hides it. It survives recomposition but is
    // lost on configuration change, since it uses remember rather than rememberSaveable.
    var reprocessSuccess by remember { mutableStateOf<String?>(null) }
    AppScreen {
        item { Text("历史记录", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = xiangduTextPrimary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) }
        item { Surface(color = xiangduPanel, shape = MaterialTheme.shapes.large) { Column(Modifier.padding(16.dp)) { Text("历史只保存在这台设备的私有内部存储，不会上传到项目服务器。导出或备份仍属于数据管理流程。", color = xiangduTextSecondary, style = MaterialTheme.typography.bodySmall) } } }
        item { Spacer(Modifier.height(8.dp)) }
        // The disabled check comes first, so nothing from state.items is shown while history is
        // off.
        if (!state.enabled) {
            item {
                EmptyState(
                    "历史记录已关闭",
                    "开启后，成功交付的结果会自动保存在本机。",
                    "开启历史",
                    onEnableHistory,
                    "history-enable"
                )
            }
        } else if (state.items.isEmpty()) {
            item { EmptyState("暂无历史记录", "完成一次口述输入后，应用会把结果保存到这里。") }
        } else {
            if (reprocessSuccess != null) {
                // requireNotNull is needed because a delegated local var cannot be smart-cast. The
                // check just above guarantees it is non-null here.
                item { Text(requireNotNull(reprocessSuccess), Modifier.padding(vertical = 8.dp), color = xiangduSuccess, fontSize = 13.sp) }
            }
            if (state.errorMessage != null) {
                item { Text(state.errorMessage, Modifier.padding(vertical = 8.dp).testTag("history-reprocess-error"), color = xiangduError, fontSize = 13.sp) }
            }
            // Keying by id keeps each row's remembered expanded state attached to its entry when a
            // reprocess inserts a new record or a delete removes one. Ids must be unique within
            // the list.
            items(state.items, key = { it.id }) { item ->
                run {
                    HistoryListRow(item, { onCopy(item.id) }, { onShare(item.id) }, {
                        // The result callback updates the banner on Completed and clears it on
                        // Failed.
                        onReprocess(item) { result ->
                            when (result) {
                                is DictationResult.Completed -> {
                                    reprocessSuccess = "已重新处理并保存为新历史记录。"
                                }
                                is DictationResult.Failed -> {
                                    // A failed reprocess clears any earlier success text, so a
                                    // stale success line never sits beside the error shown from
                                    // state.errorMessage.
                                    reprocessSuccess = null
                                }
                            }
                        }
                    }, state.enabled, { onDelete(item.id) })
                }
            }
        }
    }
}

@Composable
private fun HistoryListRow(item: PlainHistory, onCopy: () -> Unit, onShare: () -> Unit, onReprocess: () -> Unit, reprocessEnabled: Boolean, onDelete: () -> Unit) {
    // The expanded flag is per row and starts collapsed. It resets whenever the row leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    ListRow(
        label = item.text,
        value = DateFormat.getDateTimeInstance().format(Date(item.createdAtEpochMillis)),
        modifier = Modifier.testTag("history-item-${item.id}"),
        maxLines = 3,
    ) {
        Column {
            // 「复制」始终可见，其余操作通过展开按钮显示。
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Minimum 64dp height keeps the touch target usable even when the icon is small.
                OutlinedButton(
                    onClick = onCopy,
                    modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp)
                        .semantics { contentDescription = "复制历史记录" }
                        .testTag("history-copy-${item.id}"),
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduAccent),
                ) { AppIcon(XiangduIcons.Copy, null, Modifier.size(AppDimens.iconSize), contentDescription = "复制历史记录") }
                // 分享 / 重新处理 / 删除 在展开后出现。
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 64.dp).semantics {
                        // The spoken label follows the toggle, so screen readers announce whether
                        // tapping expands or collapses.
                        contentDescription = if (expanded) "收起更多操作" else "更多操作"
                    },
                ) { AppIcon(if (expanded) XiangduIcons.ArrowUp else XiangduIcons.ArrowDown, null, Modifier.size(AppDimens.iconSize), tint = xiangduTextSecondary, contentDescription = if (expanded) "收起更多操作" else "更多操作") }
            }
            if (expanded) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 4.dp)) {
                    // Every expanded action collapses the row after firing, so the next render
                    // shows only Copy and the toggle.
                    OutlinedButton(onClick = { onShare(); expanded = false }, modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp).semantics { contentDescription = "分享历史记录" }.testTag("history-share-${item.id}"), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduAccent)) { AppIcon(XiangduIcons.Share, null, Modifier.size(AppDimens.iconSize), contentDescription = "分享历史记录") }
                    OutlinedButton(onClick = { onReprocess(); expanded = false }, enabled = reprocessEnabled, modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp).semantics { contentDescription = "从同一份录音重新处理" }.testTag("history-reprocess-${item.id}"), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduAccent)) { AppIcon(XiangduIcons.Refresh, null, Modifier.size(AppDimens.iconSize), contentDescription = "从同一份录音重新处理") }
                    OutlinedButton(onClick = { onDelete(); expanded = false }, modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp).semantics { contentDescription = "删除历史记录" }.testTag("history-delete-${item.id}"), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduError)) { AppIcon(XiangduIcons.Delete, null, Modifier.size(AppDimens.iconSize), contentDescription = "删除历史记录") }
                }
            }
        }
    }
}
