package com.pelvavex.xiangdu.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Accessors for the screens' remembered state and the mine-screen buttons of the
// clear-local-data dialog.

private fun MutableState<Boolean>.isVisible(): Boolean {
    return value
}

private fun MutableState<Boolean>.setVisible(visible: Boolean) {
    value = visible
}

@Composable
private fun MineConfirmClearButton(
    state: MutableState<Boolean>,
    onClearLocalData: () -> Unit,
) {
    // The dialog is hidden before the clear callback runs, so it closes even if the callback
    // throws.
    TextButton(
        onClick = {
            state.setVisible(false)
            onClearLocalData()
        },
        modifier = Modifier.testTag("mine-confirm-clear"),
    ) {
        // The "mine-confirm-clear" test tag lets UI tests find this button.
        Text("确认清空")
    }
}

@Composable
private fun MineCancelClearButton(state: MutableState<Boolean>) {
    // Cancel only hides the dialog and never clears local data.
    TextButton(onClick = { state.setVisible(false) }) {
        Text("取消")
    }
}

private fun MutableIntState.setIndex(index: Int) {
    intValue = index
}

private fun MutableState<String>.setQuery(query: String) {
    value = query
}

private fun MutableState<String>.setSource(value: String) {
    // The parameter shadows the property here, so `this.` is required.
    this.value = value
}

private fun MutableState<String>.setTarget(value: String) {
    this.value = value
}
