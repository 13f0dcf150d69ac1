/*
 * Draws one style choice of a lazy list by index as a row showing its name and description.
 * Tapping the row reports the style id through onSelectStyle. A check mark appears only when the
 * id matches the snapshot's selected style.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

import com.pelvavex.xiangdu.data.LocalContentSnapshot
import com.pelvavex.xiangdu.ui.components.ListRow
import com.pelvavex.xiangdu.ui.theme.xiangduAction

internal class StyleItemContent(
    private val items: List<StyleChoice>,
    private val snapshot: LocalContentSnapshot,
    private val onSelectStyle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val selected = snapshot.selectedStyle.id == entry.id
        // The test tag includes the style id, so UI tests can find each row by that id.
        val modifier = Modifier.testTag("style-${entry.id}")
        ListRow(
            title = entry.name,
            body = entry.description,
            modifier = modifier,
            onClick = { onSelectStyle(entry.id) },
        ) {
            if (selected) {
                Text("✓", color = xiangduAction, fontSize = 19.sp)
            }
        }
    }
}
