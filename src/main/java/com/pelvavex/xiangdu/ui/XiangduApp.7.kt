package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelvavex.xiangdu.data.PlainSnippet
import com.pelvavex.xiangdu.data.PlainVocabulary
import com.pelvavex.xiangdu.ui.components.ListRow

/**
 * Every test tag embeds the vocabulary id, so ids must be unique for tag lookups to find one row.
 */
@Composable
internal fun VocabularyListRow(vocabulary: PlainVocabulary, onDelete: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ListRow(
        title = vocabulary.canonical,
        body = vocabulary.pronunciation ?: "未填写词典音标",
        status = when {
            // Order matters: a forbidden entry shows only "禁用", even if it also has a replacement
            // or category.
            vocabulary.forbidden -> "禁用"
            vocabulary.replacementCanonical != null -> "替换为 ${vocabulary.replacementCanonical}"
            // A blank or whitespace-only category falls through to "保持原样", not an empty label.
            vocabulary.category.isNotBlank() -> vocabulary.category
            else -> "保持原样"
        },
        modifier = Modifier.testTag("vocabulary-item-${vocabulary.id}"),
        trailing = {
            Box {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier.testTag("vocabulary-more-${vocabulary.id}")
                ) { Text("更多") }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Closes the menu before deleting, so the open state is cleared even though
                    // the row is about to leave the list.
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = {
                            expanded = false
                            onDelete(vocabulary.id)
                        },
                        modifier = Modifier.testTag("vocabulary-delete-${vocabulary.id}")
                    )
                }
            }
        }
    )
}

@Composable
internal fun SnippetListRow(
    item: PlainSnippet,
    onDelete: (String) -> Unit,
    onToggle: (String, Boolean) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    ListRow(
        title = item.title,
        body = item.body,
        status = if (item.keyboardEnabled) "输入法可用" else "未在输入法启用",
        modifier = Modifier.testTag("snippet-item-${item.id}"),
        trailing = {
            Box {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier.testTag("snippet-more-${item.id}")
                ) { Text("更多") }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Sends the inverse of the current flag. Label and test tag both follow the
                    // current state, so tests find "snippet-enable-<id>" only while the snippet is
                    // off.
                    DropdownMenuItem(
                        text = { Text(if (item.keyboardEnabled) "停用" else "启用") },
                        onClick = {
                            expanded = false
                            onToggle(item.id, !item.keyboardEnabled)
                        },
                        modifier = Modifier.testTag("snippet-${if (item.keyboardEnabled) "disable" else "enable"}-${item.id}")
                    )
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = {
                            expanded = false
                            onDelete(item.id)
                        },
                        modifier = Modifier.testTag("snippet-delete-${item.id}")
                    )
                }
            }
        }
    )
}
