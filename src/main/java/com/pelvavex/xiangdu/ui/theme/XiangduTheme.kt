/*
 * Turns XiangduTokens' ARGB Int colors into Compose Colors and feeds them into a light Material 3
 * color scheme. Composables inside XiangduTheme then read the product palette through
 * MaterialTheme.colorScheme, and the top-level values can also be used directly.
 */
package com.pelvavex.xiangdu.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Color(Int) reads the token as packed ARGB bits, so a token with a zero alpha byte would come out
 * fully transparent.
 */
val xiangduAction = Color(XiangduTokens.Colors.brand)
val xiangduAccent = Color(XiangduTokens.Colors.voiceBlue)
val xiangduError = Color(XiangduTokens.Colors.error)
val xiangduSuccess = Color(XiangduTokens.Colors.success)
val xiangduPanel = Color(XiangduTokens.Colors.surfaceSoft)
val xiangduTextPrimary = Color(XiangduTokens.Colors.ink)
val xiangduTextSecondary = Color(XiangduTokens.Colors.secondary)

object AppDimens {
    val iconSize = 22.dp
}

/** The app's Material theme in the product's colours. */
@Composable
fun XiangduTheme(content: @Composable () -> Unit) {
    // Only the roles listed here are set; every other role keeps lightColorScheme's default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = xiangduAction,
            secondary = xiangduAccent,
            error = xiangduError,
            background = Color(XiangduTokens.Colors.page),
            surface = Color(XiangduTokens.Colors.surface),
            onBackground = xiangduTextPrimary,
            onSurface = xiangduTextPrimary,
            onSurfaceVariant = xiangduTextSecondary,
            outline = Color(XiangduTokens.Colors.border),
        ),
        content = content,
    )
}
