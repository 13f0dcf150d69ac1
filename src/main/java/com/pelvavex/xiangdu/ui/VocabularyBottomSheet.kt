/*
 * Shows a modal bottom sheet for adding a vocabulary correction: an optional original word and the
 * form it should be corrected to. AddVocabularySheet holds the draft text, the error message and a
 * saving flag. It passes them to VocabularySheetContent, which only draws fields and reports edits
 * and submits back through callbacks. A submit starts a coroutine that gives the draft and onAdd
 * to submitVocabularyDraft. The result becomes either an error line under the second field, or
 * hiding the sheet and then calling onDismiss. While saving is true, both fields and the button
 * are disabled and further submits do nothing.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.ui.theme.AppShellTokens
import com.pelvavex.xiangdu.ui.theme.xiangduAction
import com.pelvavex.xiangdu.ui.theme.xiangduError
import kotlinx.coroutines.launch

/**
 * Only the top corners are rounded, so the sheet sits flush against the bottom edge.
 */
val VocabularySheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

@Composable
fun AddVocabularySheet(
    onDismiss: () -> Unit,
    onAdd: suspend (String, String) -> Unit,
) {
    var source by rememberSaveable { mutableStateOf("") }
    var preferred by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Uses plain remember, unlike the saveable fields above, so after recreation it starts as
    // false again.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // With partial expansion skipped, the sheet opens fully expanded and hide() goes straight to
    // hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val focusManager = LocalFocusManager.current
    // Both the keyboard Done action and the confirm button call this one lambda.
    val submit = {
        // Ignore repeated submits while a save is still running.
        if (!saving) {
            // Set before launching, so a second tap that arrives before the coroutine runs already
            // sees true and is dropped.
            saving = true
            scope.launch {
                try {
                    // Takes the field values as they are when the coroutine starts, not as they
                    // were when submit was first pressed.
                    val draft = VocabularyDraft(source, preferred)
                    when (submitVocabularyDraft(draft, onAdd)) {
                        // This exact text is also compared in VocabularySheetContent to mark the
                        // corrected field as in error, so the two strings must stay identical.
                        VocabularySubmitResult.PreferredRequired -> error = "请填写纠正后的写法"
                        VocabularySubmitResult.SaveFailed -> error = "未能保存，请重试"
                        // Focus is cleared first; hide() then suspends until the sheet has
                        // animated away, and only afterwards does onDismiss tell the caller to
                        // drop it.
                        VocabularySubmitResult.Saved -> {
                            focusManager.clearFocus()
                            sheetState.hide()
                            onDismiss()
                        }
                    }
                } finally {
                    // Runs on every path, including an exception from the save, so the form never
                    // stays disabled after a failed attempt.
                    saving = false
                }
            }
        }
    }
    // A swipe or scrim tap calls onDismiss directly and skips the save path, so any typed text is
    // not submitted.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("vocabulary-add-sheet"),
        sheetState = sheetState,
        shape = VocabularySheetShape,
        containerColor = AppShellTokens.canvas,
        contentColor = AppShellTokens.ink,
        tonalElevation = 0.dp,
    ) {
        // A fresh draft is built from the two state values on each recomposition, so the content
        // always shows the latest text.
        VocabularySheetContent(
            draft = VocabularyDraft(source, preferred),
            onSourceChange = { source = it },
            onPreferredChange = {
                preferred = it
                error = null
            },
            onSubmit = submit,
            saving = saving,
            error = error,
        )
    }
}

/**
 * Holds no state of its own: text, saving and error all come in as parameters, and every change
 * goes out through the callbacks.
 */
@Composable
internal fun VocabularySheetContent(
    draft: VocabularyDraft,
    onSourceChange: (String) -> Unit,
    onPreferredChange: (String) -> Unit,
    onSubmit: () -> Unit,
    saving: Boolean = false,
    error: String? = null,
) {
    val focusManager = LocalFocusManager.current
    // The indicator is transparent in every state, so isError draws no underline; the error text
    // below the field carries the message instead.
    val fieldColors = TextFieldDefaults.colors(
        focusedTextColor = AppShellTokens.ink,
        unfocusedTextColor = AppShellTokens.ink,
        errorTextColor = AppShellTokens.ink,
        focusedContainerColor = AppShellTokens.surfaceSoft,
        unfocusedContainerColor = AppShellTokens.surfaceSoft,
        disabledContainerColor = AppShellTokens.surfaceSoft,
        errorContainerColor = AppShellTokens.surfaceSoft,
        cursorColor = xiangduAction,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
    )
    // The vertical scroll lets the column scroll when its content is taller than the space the
    // sheet gives it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "添加词汇",
            color = AppShellTokens.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "原来的词（可选）",
            color = AppShellTokens.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))
        // Disabled while saving; the Next action moves focus down to the corrected-form field.
        TextField(
            value = draft.source,
            onValueChange = onSourceChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("vocabulary-source")
                .semantics { contentDescription = "原来的词（可选）" },
            enabled = !saving,
            placeholder = { Text("飙车、代码Q、非职绒百变") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "没有需要纠正的写法时，可以留空",
            color = AppShellTokens.secondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = "纠正为",
            color = AppShellTokens.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))
        // isError is true only for the missing-correction message, so a save failure does not mark
        // this field; the Done action submits just as the button does.
        TextField(
            value = draft.preferred,
            onValueChange = onPreferredChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("vocabulary-preferred")
                .semantics { contentDescription = "纠正为" },
            enabled = !saving,
            placeholder = { Text("飙车、Claude Code、非常多变") },
            isError = error == "请填写纠正后的写法",
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        )
        // Appears for either message; the polite live region makes accessibility services announce
        // it when it appears or changes.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                modifier = Modifier
                    .testTag("vocabulary-validation-error")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = xiangduError,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Disabled while a save runs, and its label switches to the in-progress text so the wait
        // is visible.
        Button(
            onClick = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .testTag("vocabulary-add-confirm"),
            enabled = !saving,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = xiangduAction),
        ) {
            Text(text = if (saving) "添加中…" else "添加", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
