package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelvavex.xiangdu.data.PlainSnippet
import com.pelvavex.xiangdu.ui.theme.AppShellV2Tokens
import com.pelvavex.xiangdu.ui.theme.xiangduAction

@Composable
private fun ColumnScope.SnippetMenuContent(
    snippet: PlainSnippet,
    onKeyboardToggle: (String, Boolean) -> Unit,
    onDelete: (String) -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // Keyed on snippet so the lambda reads the current keyboardEnabled; a stale capture would send
    // the old target value and the toggle would not flip.
    val onKeyboardClick = remember(onKeyboardToggle, snippet) {
        {
            // The menu is closed before the callback runs, so it does not stay open over the
            // changed row.
            menuExpanded.value = false
            // Sends the target state, the negation of the current flag, rather than a toggle
            // request.
            onKeyboardToggle(snippet.id, !snippet.keyboardEnabled)
        }
    }
    DropdownMenuItem(
        text = { Text(if (snippet.keyboardEnabled) "关闭输入法使用" else "允许在输入法使用") },
        onClick = onKeyboardClick,
        modifier = Modifier.testTag("snippet-keyboard-${snippet.id}"),
    )
    val onDeleteClick = remember(onDelete, snippet) {
        {
            menuExpanded.value = false
            onDelete(snippet.id)
        }
    }
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = onDeleteClick,
        modifier = Modifier.testTag("snippet-delete-${snippet.id}"),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddSnippetSheet(
    onDismiss: () -> Unit,
    onAdd: (title: String, text: String, keyboardEnabled: Boolean) -> Unit,
) {
    // The draft starts empty, with keyboard use off.
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val keyboardEnabled = remember { mutableStateOf(false) }
    val titleFocused = remember { mutableStateOf(false) }
    val textFocused = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Container and indicator colours are the same in every state, so focus and error do not
    // change the field's look.
    val textFieldColors = TextFieldDefaults.colors(
        focusedTextColor = AppShellV2Tokens.ink,
        unfocusedTextColor = AppShellV2Tokens.ink,
        errorTextColor = AppShellV2Tokens.ink,
        focusedContainerColor = AppShellV2Tokens.surfaceSoft,
        unfocusedContainerColor = AppShellV2Tokens.surfaceSoft,
        disabledContainerColor = AppShellV2Tokens.surfaceSoft,
        errorContainerColor = AppShellV2Tokens.surfaceSoft,
        cursorColor = xiangduAction,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
    )

    // Opens straight to full height with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppShellV2Tokens.canvas,
        contentColor = AppShellV2Tokens.ink,
        shape = vocabularySheetShape,
        modifier = Modifier.testTag("snippet-add-sheet"),
        tonalElevation = 0.dp,
    ) {
        addSnippetSheetContent(
            manager = focusManager,
            colors = textFieldColors,
            onAdd = onAdd,
            title = title,
            titleFocused = titleFocused,
            text = text,
            textFocused = textFocused,
            keyboardEnabled = keyboardEnabled,
        )
    }
}
