package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.pelvavex.xiangdu.ui.theme.AppShellV2Tokens

private const val HOME_ROUTE = "home"

private const val MINE_ROUTE = "mine"

@Composable
private fun BottomNavigation(controller: NavHostController) {
    val backStackEntry by controller.currentBackStackEntryAsState()
    // Before the graph has an entry, home is treated as current. The about screen has no tab of
    // its own, so it highlights the mine tab.
    val currentRoute = when (val route = backStackEntry?.destination?.route ?: HOME_ROUTE) {
        "about" -> MINE_ROUTE
        else -> route
    }
    // Keyed on the controller, the same lambda survives recompositions instead of being rebuilt on
    // every route change.
    val onNavigate = remember(controller) {
        { route: String ->
            controller.navigate(route) {
                // Re-tapping the current tab reuses the top entry rather than stacking a
                // duplicate.
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    XiangduBottomNavigation(currentRoute = currentRoute, onNavigate = onNavigate)
}

/** Stateless bottom navigation bar for the given current route. */
@Composable
fun XiangduBottomNavigation(
    currentRoute: String,
    onNavigate: (String) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = AppShellV2Tokens.surface,
    ) {
        XiangduBottomNavigationContent(
            currentRoute = currentRoute,
            onNavigate = onNavigate,
        )
    }
}
