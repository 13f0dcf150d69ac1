package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelvavex.xiangdu.data.LocalContentSnapshot
import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.ui.components.AppScreen

/**
 * Expansion state is hoisted, so each history row must hold its own MutableState.
 */
@Composable
private fun HistoryMoreMenu(
    history: PlainHistory,
    menuExpanded: MutableState<Boolean>,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onReprocess: () -> Unit,
    reprocessEnabled: Boolean,
    onDelete: () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // Test tags carry history.id so each row's button and items stay distinct when several
        // histories are listed.
        TextButton(
            onClick = { setHistoryMenuExpanded(menuExpanded, true) },
            modifier = Modifier.testTag("history-more-${history.id}")
        ) {
            moreButtonLabel()
        }
        DropdownMenu(expanded = isHistoryMenuExpanded(menuExpanded), onDismissRequest = { setHistoryMenuExpanded(menuExpanded, false) }) {
            // Every item collapses the menu before running its action, so the menu is closed
            // whatever the action does next.
            DropdownMenuItem(
                text = { copyItemLabel() },
                onClick = {
                    setHistoryMenuExpanded(menuExpanded, false)
                    onCopy()
                },
                modifier = Modifier.testTag("history-copy-${history.id}")
            )
            DropdownMenuItem(
                text = { shareItemLabel() },
                onClick = {
                    setHistoryMenuExpanded(menuExpanded, false)
                    onShare()
                },
                modifier = Modifier.testTag("history-share-${history.id}")
            )
            // With reprocessEnabled false the item stays visible but ignores clicks.
            DropdownMenuItem(
                text = { reprocessItemLabel() },
                onClick = {
                    setHistoryMenuExpanded(menuExpanded, false)
                    onReprocess()
                },
                modifier = Modifier.testTag("history-reprocess-${history.id}"),
                enabled = reprocessEnabled
            )
            DropdownMenuItem(
                text = { deleteItemLabel() },
                onClick = {
                    setHistoryMenuExpanded(menuExpanded, false)
                    onDelete()
                },
                modifier = Modifier.testTag("history-delete-${history.id}")
            )
        }
    }
}

@Composable
fun PersonalizationScreen(
    snapshot: LocalContentSnapshot,
    onAddVocabulary: suspend (String, String) -> Unit,
    onDeleteVocabulary: (String) -> Unit,
    onAddSnippet: (String, String, Boolean) -> Unit,
    onDeleteSnippet: (String) -> Unit,
    onSnippetKeyboardEnabled: (String, Boolean) -> Unit,
    onSelectStyle: (String) -> Unit,
    initialTab: Int = 0,
) {
    // initialTab is read only on first composition; because remember has no key, later changes to
    // initialTab do not move the selected tab.
    val tabState = remember { mutableIntStateOf(initialTab) }
    val vocabularySheet = remember { mutableStateOf(false) }
    val snippetSheet = remember { mutableStateOf(false) }
    AppScreen {
        buildPersonalizationContent(
            snapshot,
            tabState,
            vocabularySheet,
            onDeleteVocabulary,
            snippetSheet,
            onDeleteSnippet,
            onSnippetKeyboardEnabled,
            onSelectStyle,
            surface = it,
        )
    }
    if (isVocabularySheetVisible(vocabularySheet)) {
        // onAddVocabulary is passed through unchanged, and this sheet closes only through
        // onDismiss; adding a word does not hide it here.
        AddVocabularySheet(
            onDismiss = { setVocabularySheetVisible(vocabularySheet, false) },
            onAdd = onAddVocabulary,
        )
    }
    if (isSnippetSheetVisible(snippetSheet)) {
        // The sheet is hidden only after onAddSnippet returns, so title, body and enabled flag are
        // handed on before the sheet leaves composition.
        AddSnippetSheet(
            onDismiss = { setSnippetSheetVisible(snippetSheet, false) },
            onAdd = { title, body, enabled ->
                onAddSnippet(title, body, enabled)
                setSnippetSheetVisible(snippetSheet, false)
            },
        )
    }
}
