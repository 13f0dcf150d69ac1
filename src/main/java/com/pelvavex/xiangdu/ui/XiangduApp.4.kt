package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.ui.components.ProductNavIcon
import com.pelvavex.xiangdu.ui.theme.AppShellV2Tokens
import com.pelvavex.xiangdu.ui.theme.HomeV3Tokens

/**
 * List order is the left-to-right tab order. Each route is matched against selectedRoute, builds
 * the test tag and picks the icon; if selectedRoute matches none, no tab is highlighted.
 */
private val destinations = listOf(
    Destination("home", "首页"),
    Destination("history", "历史"),
    Destination("personalization", "个性化"),
    Destination("mine", "我的"),
)

@Composable
private fun bottomNavigationContent(
    selectedRoute: String,
    onSelect: (String) -> Unit,
) {
    // navigationBarsPadding sits on the outer column, so the divider and the 64dp row both stay
    // above the system navigation bar inset; the inset adds to the total height.
    Column(
        modifier = Modifier.navigationBarsPadding(),
    ) {
        HorizontalDivider(color = AppShellV2Tokens.divider)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
        ) {
            destinations.forEach { destination ->
                val selected = selectedRoute == destination.route
                // Tapping the current tab still calls onSelect with its route. Each tab takes an
                // equal share of the width through weight(1f).
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onSelect(destination.route) },
                        )
                        .testTag("main-nav-${destination.route}"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A 14dp radius is half the 28dp height, giving a pill. Unselected tabs keep
                    // the same box with a transparent fill, so selection never shifts the layout.
                    Box(
                        modifier = Modifier
                            .size(width = 52.dp, height = 28.dp)
                            .background(
                                color = if (selected) HomeV3Tokens.navSelectedSurface else Color.Transparent,
                                shape = RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        ProductNavIcon(
                            route = destination.route,
                            tint = if (selected) HomeV3Tokens.brand else AppShellV2Tokens.secondary,
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = destination.label,
                        color = if (selected) HomeV3Tokens.brand else AppShellV2Tokens.secondary,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
