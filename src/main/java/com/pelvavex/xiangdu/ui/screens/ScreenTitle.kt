/*
 * Composable heading: a 30sp semibold title, then an optional smaller subtitle in the secondary
 * color.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.ui.theme.AppShellTokens

@Composable
fun XiangduScreenTitle(title: String, subtitle: String?) {
    Text(title, color = AppShellTokens.ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
    // A null subtitle skips both the spacer and the text, so no 5dp gap is left below the title.
    subtitle?.let {
        Spacer(Modifier.height(5.dp))
        Text(it, color = AppShellTokens.secondary, fontSize = 16.sp)
    }
}
