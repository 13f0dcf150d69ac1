/*
 * Shared Compose building blocks for the app's screens: a scrolling screen frame, headers and
 * gaps, an empty-state block, list rows, settings cards with value and toggle rows, and a small
 * icon set. A screen builds its content inside AppScreen's LazyColumn and places rows in a
 * SettingsSection, which wraps them in a card-shaped surface. Rows become clickable only when an
 * onClick is passed. The compact flag only reduces padding. Nothing is remembered between
 * recompositions: every element is drawn from its parameters and the theme's xiangdu colours.
 */
package com.pelvavex.xiangdu.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvavex.xiangdu.ui.theme.xiangduError
import com.pelvavex.xiangdu.ui.theme.xiangduTextPrimary
import com.pelvavex.xiangdu.ui.theme.xiangduTextSecondary

/** A screen's scrolling list; compact screens sit closer to the edges. */
@Composable
fun AppScreen(compact: Boolean = false, content: LazyListScope.() -> Unit) {
    // contentPadding sits inside the scrolling area, so items scroll through the margin instead of
    // being clipped at it. Compact screens get 12 dp at the sides instead of 16 dp; the top and
    // bottom stay at 12 dp either way.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = if (compact) 12.dp else 16.dp, vertical = 12.dp),
        content = content,
    )
}

@Composable
fun AppSectionGap() {
    Spacer(Modifier.height(16.dp))
}

@Composable
fun SectionHeader(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = xiangduTextPrimary, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
fun EmptyState(title: String, detail: String, actionLabel: String? = null, onAction: (() -> Unit)? = null, actionTag: String? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = xiangduTextPrimary)
        Text(detail, style = MaterialTheme.typography.bodyMedium, color = xiangduTextSecondary, modifier = Modifier.padding(top = 6.dp))
        // The button appears only when both a label and a handler are given. Without an actionTag,
        // its test tag is the label itself, so a "Retry" button is found by the tag "Retry".
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction, modifier = Modifier.testTag(actionTag ?: actionLabel)) { Text(actionLabel) }
        }
    }
}

/** A row of a list: its title, an optional body and status, and what trails it. */
@Composable
fun ListRow(
    title: String,
    body: String? = null,
    status: String? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    trailing: @Composable () -> Unit = {},
) {
    // clickable comes before padding, so the 10 dp above and below the text is part of the tap
    // area. With no onClick, the row has no ripple and no click semantics.
    Row(
        modifier = modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width trailing leaves, so trailing content
        // keeps its natural size and a long title ellipsizes instead of pushing it off the row.
        Column(Modifier.weight(1f)) {
            // maxLines limits only the title; body and status wrap without a limit.
            Text(title, color = xiangduTextPrimary, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
            body?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = xiangduTextSecondary) }
            status?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = xiangduTextSecondary) }
        }
        trailing()
    }
}

/** A list row labelled by its text, with its value below and its actions beside it. */
@Composable
fun ListRow(label: String, value: String, modifier: Modifier = Modifier, maxLines: Int, content: @Composable () -> Unit) =
    ListRow(title = label, body = value, modifier = modifier, maxLines = maxLines, trailing = content)

@Composable
fun SettingsSection(title: String, compact: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = if (compact) 4.dp else 8.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = xiangduTextSecondary, modifier = Modifier.padding(bottom = 4.dp))
        // The card's horizontal 16 dp padding applies to every row inside, so rows themselves add
        // only vertical padding.
        Surface(shape = XiangduCardShape, color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(horizontal = 16.dp), content = content)
        }
    }
}

/** A settings row; tapping runs onClick when there is one. */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    detail: String? = null,
    value: String? = null,
    trailingText: String? = null,
    modifier: Modifier = Modifier,
    showDivider: Boolean = false,
    destructive: Boolean = false,
    onClick: (() -> Unit)? = null,
    compact: Boolean = false,
    chevron: Boolean = false,
) {
    // Clickability is on the outer Column, so the divider line is also part of the tap area.
    Column(modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        // Each pair of slots shows one text: when both subtitle and detail are given, only
        // subtitle appears, and value wins over trailingText in the same way.
        Row(Modifier.fillMaxWidth().padding(vertical = if (compact) 10.dp else 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = if (destructive) xiangduError else xiangduTextPrimary)
                (subtitle ?: detail)?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = xiangduTextSecondary) }
            }
            (value ?: trailingText)?.let { Text(it, color = xiangduTextSecondary, modifier = Modifier.padding(start = 8.dp)) }
            // The chevron is a text character after the value, drawn in the secondary colour, not
            // an icon.
            if (chevron) Text("›", color = xiangduTextSecondary, modifier = Modifier.padding(start = 8.dp))
        }
        if (showDivider) HorizontalDivider()
    }
}

/**
 * No onClick is passed, so a value row is never clickable and has no divider or chevron.
 */
@Composable
fun SettingsValueRow(title: String, value: String, subtitle: String? = null, modifier: Modifier = Modifier, compact: Boolean = false) =
    SettingsRow(title = title, subtitle = subtitle, value = value, modifier = modifier, compact = compact)

@Composable
fun SettingsToggleRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    showDivider: Boolean = false,
    testTag: String? = null,
    compact: Boolean = false,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = if (compact) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text(title, color = xiangduTextPrimary)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = xiangduTextSecondary) }
            }
            // Only the Switch toggles; the rest of the row has no click handler. The test tag goes
            // on the Switch, and only when one is given.
            Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = testTag?.let { Modifier.testTag(it) } ?: Modifier)
        }
        if (showDivider) HorizontalDivider()
    }
}

/** The app's icons, from the Material core set. */
object XiangduIcons {
    /**
     * Copy is drawn with the List glyph. Screens refer to icons through these names, so changing a
     * glyph here changes it on every screen that uses it.
     */
    val Copy: ImageVector = Icons.Filled.List
    val Share: ImageVector = Icons.Filled.Share
    val Refresh: ImageVector = Icons.Filled.Refresh
    val Delete: ImageVector = Icons.Filled.Delete
    val ArrowUp: ImageVector = Icons.Filled.KeyboardArrowUp
    val ArrowDown: ImageVector = Icons.Filled.KeyboardArrowDown
}

/** An icon with an optional label beside it. */
@Composable
fun AppIcon(icon: ImageVector, label: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current, contentDescription: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The modifier goes to the Icon, not the Row, so size or padding modifiers affect only the
        // icon. The label takes the same tint as the icon.
        Icon(icon, contentDescription = contentDescription, modifier = modifier, tint = tint)
        label?.let { Text(it, color = tint, modifier = Modifier.padding(start = 4.dp)) }
    }
}
