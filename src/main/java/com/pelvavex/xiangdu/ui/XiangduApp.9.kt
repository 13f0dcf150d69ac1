package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.ui.theme.AppShellV2Tokens
import com.pelvavex.xiangdu.ui.theme.xiangduAction
import com.pelvavex.xiangdu.ui.theme.xiangduError

/**
 * The caller owns all five states, so their values survive recomposition and can be reset or read
 * from outside this sheet. This function only ever clears the two error flags; it never sets them.
 */
@Composable
internal fun ColumnScope.addSnippetSheetContent(
    focusManager: FocusManager,
    fieldColors: TextFieldColors,
    onSave: (String, String, Boolean) -> Unit,
    name: MutableState<String>,
    nameError: MutableState<Boolean>,
    body: MutableState<String>,
    bodyError: MutableState<Boolean>,
    keyboardAdd: MutableState<Boolean>
) {
    // Scroll is applied before padding, so the padding scrolls with the content and the sheet
    // stays reachable when the keyboard takes up space.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("添加片段", color = AppShellV2Tokens.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))

        Text("片段名称", color = AppShellV2Tokens.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // Each edit clears the name error at once, so the message goes away as soon as the user
        // starts typing.
        TextField(
            value = name.value,
            onValueChange = {
                name.value = it
                nameError.value = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("snippet-title")
                .semantics { contentDescription = "片段名称" },
            singleLine = true,
            isError = nameError.value,
            placeholder = { Text("例如：公司地址") },
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Down) })
        )
        // The spacer lives inside the branch, so the gap below the field stays 20dp when there is
        // no error.
        if (nameError.value) {
            Spacer(Modifier.height(8.dp))
            // A polite live region makes screen readers announce the message when it appears,
            // without cutting off current speech.
            Text(
                "请填写片段名称",
                modifier = Modifier.testTag("snippet-title-error").semantics { liveRegion = LiveRegionMode.Polite },
                color = xiangduError,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }

        Spacer(Modifier.height(20.dp))

        Text("片段内容", color = AppShellV2Tokens.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // This field sets no IME action and is not single-line, so Enter inserts a newline instead
        // of moving focus.
        TextField(
            value = body.value,
            onValueChange = {
                body.value = it
                bodyError.value = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("snippet-body")
                .semantics { contentDescription = "片段内容" },
            minLines = 3,
            isError = bodyError.value,
            placeholder = { Text("输入要保存的固定文本") },
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors
        )
        if (bodyError.value) {
            Spacer(Modifier.height(8.dp))
            Text(
                "请填写片段内容",
                modifier = Modifier.testTag("snippet-body-error").semantics { liveRegion = LiveRegionMode.Polite },
                color = xiangduError,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }

        Spacer(Modifier.height(20.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the label take the leftover width, which pushes the switch to the
            // row's end.
            Text(
                "允许在输入法使用",
                modifier = Modifier.weight(1f),
                color = AppShellV2Tokens.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Switch(
                checked = keyboardAdd.value,
                onCheckedChange = { keyboardAdd.value = it },
                modifier = Modifier.testTag("snippet-add-keyboard")
            )
        }

        Spacer(Modifier.height(24.dp))
        // All hoisted state goes to addSnippetSheetConfirm, so whatever the save path does sees
        // exactly what the fields show.
        Button(
            onClick = {
                addSnippetSheetConfirm(focusManager, onSave, name, nameError, body, bodyError, keyboardAdd)
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("snippet-add-confirm"),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = xiangduAction)
        ) {
            Text("保存", fontWeight = FontWeight.SemiBold)
        }
    }
}
