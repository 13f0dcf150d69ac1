/*
 * A shared label for a row that draws a plus sign in the action color at 24 sp.
 */
package com.pelvavex.xiangdu.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.ui.theme.xiangduAction

internal val addButtonLabel: @Composable RowScope.() -> Unit = {
    Text("＋", color = xiangduAction, fontSize = 24.sp)
}
