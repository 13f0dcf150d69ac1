/*
 * Builds the app's Compose shell: a Scaffold whose bottom slot holds a four-tab bar and whose body
 * is a NavHost routing among home, history, personalization, mine, about, account and
 * subscription. XiangduApp receives every piece of state and every callback from its caller and
 * passes them down through xiangduAppScaffoldBody, which gives each screen its slice. One
 * NavHostController, created in XiangduApp, is shared by the bar and the NavHost; the bar reads
 * its current route to pick the highlighted tab, and screens navigate through lambdas built over
 * it. The history, personalization and mine screens keep only small remembered UI state and report
 * every data change through callbacks.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import com.pelvavex.xiangdu.ui.components.addButtonLabel
import com.pelvavex.xiangdu.viewmodel.isReprocessedResult
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pelvavex.xiangdu.R
import com.pelvavex.xiangdu.account.AccountMembershipActions
import com.pelvavex.xiangdu.data.LocalContentSnapshot
import com.pelvavex.xiangdu.data.LocalDataResetState
import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.data.PlainSnippet
import com.pelvavex.xiangdu.data.PlainVocabulary
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.session.DictationErrorMapper
import com.pelvavex.xiangdu.ui.components.AppIcon
import com.pelvavex.xiangdu.ui.components.AppScreen
import com.pelvavex.xiangdu.ui.components.EmptyState
import com.pelvavex.xiangdu.ui.components.ListRow
import com.pelvavex.xiangdu.ui.components.ProductNavIcon
import com.pelvavex.xiangdu.ui.components.SettingsRow
import com.pelvavex.xiangdu.ui.components.SettingsSection
import com.pelvavex.xiangdu.ui.components.SettingsToggleRow
import com.pelvavex.xiangdu.ui.components.SettingsValueRow
import com.pelvavex.xiangdu.ui.components.XiangduIcons
import com.pelvavex.xiangdu.ui.screens.AboutScreen
import com.pelvavex.xiangdu.ui.screens.AccountScreen
import com.pelvavex.xiangdu.ui.screens.HomeScreen
import com.pelvavex.xiangdu.ui.screens.SubscriptionScreen
import com.pelvavex.xiangdu.ui.screens.accountStatusText
import com.pelvavex.xiangdu.ui.theme.AppDimens
import com.pelvavex.xiangdu.ui.theme.AppShellTokens
import com.pelvavex.xiangdu.ui.theme.HomeTokens
import com.pelvavex.xiangdu.ui.theme.xiangduAccent
import com.pelvavex.xiangdu.ui.theme.xiangduAction
import com.pelvavex.xiangdu.ui.theme.xiangduError
import com.pelvavex.xiangdu.ui.theme.xiangduPanel
import com.pelvavex.xiangdu.ui.theme.xiangduSuccess
import com.pelvavex.xiangdu.ui.theme.xiangduTextPrimary
import com.pelvavex.xiangdu.ui.theme.xiangduTextSecondary
import com.pelvavex.xiangdu.update.UpdateState
import com.pelvavex.xiangdu.viewmodel.AppShellState
import com.pelvavex.xiangdu.viewmodel.HistoryState
import com.pelvavex.xiangdu.viewmodel.HomeState
import java.text.DateFormat
import java.util.Date

/**
 * Top-level composable. It holds no app data itself: state objects and callbacks come in from the
 * caller and are forwarded unchanged, apart from the navigation the shell performs itself.
 * accountEntryRequest works as a trigger counter: the caller raises it to ask for the account
 * entry destination, and only a change of its value reruns the effect below.
 */
@Composable
fun XiangduApp(
    shell: AppShellState,
    actions: AccountMembershipActions = AccountMembershipActions(),
    accountEntryRequest: Int = 0,
    accountEntryDestination: String = "account",
    home: HomeState,
    history: HistoryState,
    personalization: LocalContentSnapshot,
    historyEnabled: Boolean,
    onEnableIme: () -> Unit,
    onPracticeTextChange: (String) -> Unit,
    onIndependentDictation: () -> Unit,
    onStopIndependentDictation: () -> Unit = {},
    onCloseIndependentDictation: () -> Unit = {},
    onCopyIndependentResult: (String) -> Unit = {},
    onIndependentAssistant: () -> Unit = {},
    onSelectIme: () -> Unit = {},
    onPrivacy: (() -> Unit)? = null,
    onTerms: (() -> Unit)? = null,
    onOpenDiagnostics: () -> Unit = {},
    clearDataState: LocalDataResetState = LocalDataResetState.Idle,
    updateState: UpdateState = UpdateState.Idle,
    onUpdate: () -> Unit = {},
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onDeleteHistory: (String) -> Unit,
    onReprocess: (PlainHistory, (DictationResult) -> Unit) -> Unit,
    onAddVocabulary: suspend (String, String) -> Unit,
    onDeleteVocabulary: (String) -> Unit,
    onAddSnippet: (String, String, Boolean) -> Unit,
    onDeleteSnippet: (String) -> Unit,
    onSnippetKeyboardEnabled: (String, Boolean) -> Unit,
    onSelectStyle: (String) -> Unit,
    onHistoryEnabled: (Boolean) -> Unit,
    onClearData: () -> Unit
) {
    // Remembered so the same controller and back stack survive recomposition; the bottom bar and
    // the NavHost must both be given this one instance, or the highlighted tab would not follow
    // navigation.
    val controller = rememberNavController()
    // Each new positive request opens the account entry destination.
    LaunchedEffect(accountEntryRequest) {
        // Zero, the default, and negative values never navigate. Example: the request goes 0, 1,
        // 1, 2; the effect runs on 0 and does nothing, runs on 1 and navigates, does not run again
        // for the repeated 1, then runs on 2 and navigates again.
        if (accountEntryRequest > 0) {
            // launchSingleTop keeps a second copy of the destination off the stack when it is
            // already on top. accountEntryDestination must name one of the routes registered in
            // xiangduAppScaffoldBody.
            controller.navigate(accountEntryDestination) { launchSingleTop = true }
        }
    }
    // The bottom navigation sits in the Scaffold's bottomBar slot; the padding the Scaffold
    // computes is forwarded so the NavHost content is not drawn under that bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = { xiangduAppTopBar(controller) },
        containerColor = AppShellTokens.canvas
    ) { padding ->
        xiangduAppScaffoldBody(
            controller, shell, home, onPracticeTextChange, onIndependentDictation, onStopIndependentDictation,
            onCloseIndependentDictation, onCopyIndependentResult, onEnableIme, onSelectIme, onIndependentAssistant, history,
            onHistoryEnabled, onCopy, onShare, onDeleteHistory, onReprocess,
            personalization, onAddVocabulary, onDeleteVocabulary, onAddSnippet, onDeleteSnippet,
            onSnippetKeyboardEnabled, onSelectStyle, historyEnabled, onClearData, onPrivacy, onTerms,
            onOpenDiagnostics, clearDataState, updateState, onUpdate, actions, padding
        )
    }
}

/**
 * Renders the bottom navigation bar for the shared controller; XiangduApp places it in the
 * Scaffold's bottomBar slot.
 */
@Composable
fun xiangduAppTopBar(controller: NavHostController) {
  BottomNavigation(controller)
}

/**
 * Registers every route and hands each screen its callbacks. XiangduApp passes all arguments
 * positionally and many share a type, such as the several () -> Unit and (String) -> Unit lambdas,
 * so reordering parameters here would still compile while silently swapping behaviour; change the
 * call site together with this list.
 */
@Composable
fun xiangduAppScaffoldBody(
    controller: NavHostController,
    shell: AppShellState,
    home: HomeState,
    onPracticeTextChange: (String) -> Unit,
    onIndependentDictation: () -> Unit,
    onStopIndependentDictation: () -> Unit,
    onCloseIndependentDictation: () -> Unit,
    onCopyIndependentResult: (String) -> Unit,
    onEnableIme: () -> Unit,
    onSelectIme: () -> Unit,
    onIndependentAssistant: () -> Unit,
    history: HistoryState,
    onHistoryEnabled: (Boolean) -> Unit,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onDeleteHistory: (String) -> Unit,
    onReprocess: (PlainHistory, (DictationResult) -> Unit) -> Unit,
    personalization: LocalContentSnapshot,
    onAddVocabulary: suspend (String, String) -> Unit,
    onDeleteVocabulary: (String) -> Unit,
    onAddSnippet: (String, String, Boolean) -> Unit,
    onDeleteSnippet: (String) -> Unit,
    onSnippetKeyboardEnabled: (String, Boolean) -> Unit,
    onSelectStyle: (String) -> Unit,
    historyEnabled: Boolean,
    onClearData: () -> Unit,
    onPrivacy: (() -> Unit)?,
    onTerms: (() -> Unit)?,
    onOpenDiagnostics: () -> Unit,
    clearDataState: LocalDataResetState,
    updateState: UpdateState,
    onUpdate: () -> Unit,
    actions: AccountMembershipActions,
    padding: PaddingValues,
) {
  // "home" is the start destination, matching the HOME_ROUTE fallback the bottom bar uses before
  // any back-stack entry exists.
  NavHost(
      navController = controller,
      startDestination = "home",
      modifier = Modifier.fillMaxSize().padding(padding),
  ) {
    // Home gets its state and dictation callbacks; its recovery actions are turned into navigation
    // here rather than passed up to the caller.
    composable("home") {
      HomeScreen(
          shell, home, onPracticeTextChange, onIndependentDictation, onStopIndependentDictation, onCloseIndependentDictation, onCopyIndependentResult,
          onEnableIme, onSelectIme, onIndependentAssistant,
          onRecoveryAction = { action ->
            // Membership problems open the subscription page, everything else the account page.
            controller.navigate(
                if (action == DictationErrorMapper.RecoveryAction.OPEN_MEMBERSHIP) "subscription" else "account"
            ) { launchSingleTop = true }
          },
      )
    }
    composable("history") {
      // The history screen only ever turns history on, so the toggle is always called with true.
      HistoryScreen(
          history, { onHistoryEnabled(true) }, onCopy, onShare,
          onDeleteHistory, onReprocess,
      )
    }
    // Personalization gets the current local content snapshot and the vocabulary, snippet and
    // style callbacks; its tab and sheet state live inside the screen.
    composable("personalization") {
      PersonalizationScreen(
          personalization, onAddVocabulary, onDeleteVocabulary, onAddSnippet,
          onDeleteSnippet, onSnippetKeyboardEnabled, onSelectStyle,
      )
    }
    // The last three lambdas fill MineScreen's onOpenAccount, onOpenMembership and onOpenAbout in
    // that order; each pushes its route with launchSingleTop so repeated taps do not stack copies.
    composable("mine") {
      MineScreen(
          shell, historyEnabled, onHistoryEnabled, onClearData, onEnableIme,
          onPrivacy, onTerms, onOpenDiagnostics, clearDataState,
          { controller.navigate("account") { launchSingleTop = true } },
          { controller.navigate("subscription") { launchSingleTop = true } },
          { controller.navigate("about") { launchSingleTop = true } },
      )
    }
    // About pops back to wherever it was opened from. Null privacy or terms handlers become no-op
    // lambdas here, so AboutScreen always receives callable handlers.
    composable("about") {
      AboutScreen(
          updateState,
          onUpdate,
          { controller.popBackStack() },
          onTerms ?: {},
          onPrivacy ?: {},
      )
    }
    // Account reads the account from the shell state. Choosing plans pushes subscription on top of
    // account, so going back from subscription returns to account.
    composable("account") {
      AccountScreen(
          account = shell.account,
          actions = actions,
          onBack = { controller.popBackStack() },
          onPlans = {
            controller.navigate("subscription") { launchSingleTop = true }
          },
      )
    }
    // Subscription reuses the login action from the same membership actions object for its login
    // entry.
    composable("subscription") {
      SubscriptionScreen(
          shell = shell,
          actions = actions,
          onBack = { controller.popBackStack() },
          onLogin = actions.login,
      )
    }
  }
}

/**
 * Route assumed when the back stack has no entry yet, so the home tab is highlighted on the first
 * frame.
 */
private const val HOME_ROUTE = "home"

/**
 * Tab that stays highlighted while the about page, opened from mine, is on top.
 */
private const val MINE_ROUTE = "mine"

@Composable
internal fun BottomNavigation(controller: NavHostController) {
    // Observed as state, so the bar recomposes whenever navigation changes the top entry.
    val backStackEntry by controller.currentBackStackEntryAsState()
    // Only "about" is folded into another tab. Other routes pass through unchanged: on "account"
    // or "subscription" the value matches no entry in destinations, so no tab is highlighted.
    // Example: top route "about" gives "mine", and the mine tab lights up.
    val currentRoute = when (val route = backStackEntry?.destination?.route ?: HOME_ROUTE) {
        "about" -> MINE_ROUTE
        else -> route
    }
    // Remembered per controller so the same lambda instance is handed down on each recomposition
    // instead of a new one.
    val onNavigate = remember(controller) {
        { route: String ->
            controller.navigate(route) {
                // Tapping the tab already on top does not push a duplicate. No popUpTo is set, so
                // moving to a different tab adds an entry and back walks through the tabs visited
                // before.
                launchSingleTop = true
                // Asks navigation to restore any state previously saved for the destination being
                // opened.
                restoreState = true
            }
        }
    }
    // The stateful part ends here; the bar below only compares routes and reports taps.
    XiangduBottomNavigation(currentRoute = currentRoute, onNavigate = onNavigate)
}

/** Stateless bottom navigation bar for the given current route. */
@Composable
fun XiangduBottomNavigation(
    currentRoute: String,
    onNavigate: (String) -> Unit,
) {
    // Full-width surface so the bar's background spans the screen under the divider and the tab
    // row.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = AppShellTokens.surface,
    ) {
        bottomNavigationContent(
            selectedRoute = currentRoute,
            onSelect = onNavigate,
        )
    }
}

/**
 * Order here is the left-to-right tab order. Each route must equal a route registered in the
 * NavHost for the tap to navigate and for the highlight comparison to match; it also picks the
 * tab's icon and forms its "main-nav-" test tag.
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
    // Insets the bar above the system navigation bar; the divider and the tabs both sit inside
    // this padding.
    Column(
        modifier = Modifier.navigationBarsPadding(),
    ) {
        HorizontalDivider(color = AppShellTokens.divider)
        // Fixed 64 dp row; each tab fills its full height, so the whole column is the touch
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
        ) {
            // A tab is selected by plain string equality with the route given from outside, so a
            // route missing from this list selects nothing.
            destinations.forEach { destination ->
                val selected = selectedRoute == destination.route
                // Equal weights split the row evenly, a quarter each for four destinations.
                // selectable with Role.Tab lets accessibility services announce each column as a
                // tab along with its selected state.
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
                    // A 52 by 28 dp pill behind the icon; its 14 dp corner radius is half the
                    // height, so the ends are fully round. Unselected tabs keep the box but fill
                    // it with a transparent colour, so icons do not shift when selection changes.
                    Box(
                        modifier = Modifier
                            .size(width = 52.dp, height = 28.dp)
                            .background(
                                color = if (selected) HomeTokens.navSelectedSurface else Color.Transparent,
                                shape = RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        ProductNavIcon(
                            route = destination.route,
                            color = if (selected) HomeTokens.brand else AppShellTokens.secondary,
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Selected labels use the brand colour and semibold weight, matching the icon;
                    // the others use the secondary colour and medium weight.
                    Text(
                        text = destination.label,
                        color = if (selected) HomeTokens.brand else AppShellTokens.secondary,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Shows one of three bodies, checked in this order: the enable prompt when history is off, an
 * empty message when it is on but has no items, or the list. The reprocess success banner is
 * screen-local; errors come only from the state passed in.
 */
@Composable
fun HistoryScreen(
    state: HistoryState,
    onEnableHistory: () -> Unit = {},
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onDelete: (String) -> Unit,
    onReprocess: (PlainHistory, (DictationResult) -> Unit) -> Unit,
) {
    // Held with remember, not rememberSaveable, so the success line is dropped whenever this
    // destination leaves composition, for example on a tab switch.
    var reprocessSuccess by remember { mutableStateOf<String?>(null) }
    // The block runs with a lazy-list receiver, so each item below becomes a separate lazy row.
    AppScreen {
        item { Text("历史记录", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = xiangduTextPrimary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) }
        item { Surface(color = xiangduPanel, shape = MaterialTheme.shapes.large) { Column(Modifier.padding(16.dp)) { Text("历史只保存在这台设备的私有内部存储，不会上传到项目服务器。导出或备份仍属于数据管理流程。", color = xiangduTextSecondary, style = MaterialTheme.typography.bodySmall) } } }
        item { Spacer(Modifier.height(8.dp)) }
        // Disabled is checked first: with history off the prompt shows even if the state still
        // holds items.
        if (!state.enabled) {
            item {
                EmptyState(
                    "历史记录已关闭",
                    "开启后，成功交付的结果会自动保存在本机。",
                    "开启历史",
                    onEnableHistory,
                    "history-enable"
                )
            }
        } else if (state.items.isEmpty()) {
            // No action button here, unlike the disabled case; entries appear only after dictation
            // delivers a result.
            item { EmptyState("暂无历史记录", "完成一次口述输入后，应用会把结果保存到这里。") }
        } else {
            if (reprocessSuccess != null) {
                // requireNotNull is needed because a delegated var cannot be smart-cast after the
                // null check; the value was just checked, so it holds here.
                item { Text(requireNotNull(reprocessSuccess), Modifier.padding(vertical = 8.dp), color = xiangduSuccess, fontSize = 13.sp) }
            }
            if (state.errorMessage != null) {
                // The error line sits below any success line and carries a test tag so tests can
                // find the reprocess error.
                item { Text(state.errorMessage, Modifier.padding(vertical = 8.dp).testTag("history-reprocess-error"), color = xiangduError, fontSize = 13.sp) }
            }
            // Keyed by id so each row's remembered expanded flag stays with its record when items
            // are added or removed; ids must be unique, as lazy lists reject duplicate keys.
            items(state.items, key = { it.id }) { item ->
                run {
                    // Arguments are positional: copy, share, the reprocess handler, whether
                    // reprocess is enabled, then delete. Reprocess is enabled only while the state
                    // is not busy.
                    HistoryListRow(item, { onCopy(item.text) }, { onShare(item.text) }, {
                        // A reprocess clears any earlier success text when it starts, so a stale
                        // success line never sits beside the error shown from state.errorMessage.
                        // The result callback, called on a reprocessed result, sets the banner.
                        reprocessSuccess = null
                        // Any result that fails isReprocessedResult sets the banner back to null,
                        // so text stays visible only after a successful reprocess.
                        onReprocess(item) { result ->
                            if (isReprocessedResult(result)) {
                                    reprocessSuccess = "已重新处理并保存为新历史记录。"
                            } else {
                                    reprocessSuccess = null
                            }
                        }
                    }, !state.busy, { onDelete(item.id) })
                }
            }
        }
    }
}

/**
 * One history row: the text, up to three lines, with its creation time, a copy button, and a
 * toggle that reveals share, reprocess and delete. The expanded flag is per row, and each revealed
 * action collapses the row after it fires.
 */
@Composable
internal fun HistoryListRow(item: PlainHistory, onCopy: () -> Unit, onShare: () -> Unit, onReprocess: () -> Unit, reprocessEnabled: Boolean, onDelete: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // The timestamp is formatted with the device's default locale and time zone;
    // createdAtEpochMillis is read as milliseconds since the epoch. Example: 0 becomes midnight at
    // the start of 1970 in UTC, shown shifted to local time.
    ListRow(
        label = item.text,
        value = DateFormat.getDateTimeInstance().format(Date(item.createdAtEpochMillis)),
        modifier = Modifier.testTag("history-item-${item.id}"),
        maxLines = 3,
    ) {
        Column {
            // 「复制」始终可见，其余操作通过展开按钮显示。
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Buttons are at least 64 dp high and 72 dp wide. The label is set both in the
                // button's semantics and on the icon.
                OutlinedButton(
                    onClick = onCopy,
                    modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp)
                        .semantics { contentDescription = "复制历史记录" }
                        .testTag("history-copy-${item.id}"),
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduAccent),
                ) { AppIcon(XiangduIcons.Copy, null, Modifier.size(AppDimens.iconSize), contentDescription = "复制历史记录") }
                // 分享 / 重新处理 / 删除 在展开后出现。
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 64.dp).semantics {
                        // The description follows the flag, so a screen reader hears whether the
                        // tap will open or close the extra actions.
                        contentDescription = if (expanded) "收起更多操作" else "更多操作"
                    },
                ) { AppIcon(if (expanded) XiangduIcons.ArrowUp else XiangduIcons.ArrowDown, null, Modifier.size(AppDimens.iconSize), tint = xiangduTextSecondary, contentDescription = if (expanded) "收起更多操作" else "更多操作") }
            }
            // The extra row exists only while expanded, so its buttons and test tags are absent
            // otherwise.
            if (expanded) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 4.dp)) {
                    // Share runs first and the row collapses afterwards.
                    OutlinedButton(onClick = { onShare(); expanded = false }, modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp).semantics { contentDescription = "分享历史记录" }.testTag("history-share-${item.id}"), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduAccent)) { AppIcon(XiangduIcons.Share, null, Modifier.size(AppDimens.iconSize), contentDescription = "分享历史记录") }
                    // Reprocess follows the enabled flag from the screen, so it is disabled while
                    // history is busy; the row still collapses after a tap.
                    OutlinedButton(onClick = { onReprocess(); expanded = false }, enabled = reprocessEnabled, modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp).semantics { contentDescription = "从同一份录音重新处理" }.testTag("history-reprocess-${item.id}"), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduAccent)) { AppIcon(XiangduIcons.Refresh, null, Modifier.size(AppDimens.iconSize), contentDescription = "从同一份录音重新处理") }
                    // Delete is tinted with the error colour to set it apart; after onDelete the
                    // record may leave the list, taking its expanded state with it.
                    OutlinedButton(onClick = { onDelete(); expanded = false }, modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 72.dp).semantics { contentDescription = "删除历史记录" }.testTag("history-delete-${item.id}"), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(contentColor = xiangduError)) { AppIcon(XiangduIcons.Delete, null, Modifier.size(AppDimens.iconSize), contentDescription = "删除历史记录") }
                }
            }
        }
    }
}

/**
 * Dropdown form of the history actions. The open state belongs to the caller through menuExpanded.
 * Each item closes the menu before running its action, and reprocess follows reprocessEnabled. Its
 * test tags use the same "history-…-id" names as the buttons in HistoryListRow.
 */
@Composable
private fun HistoryMoreMenu(
    history: PlainHistory,
    menuExpanded: MutableState<Boolean>,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onReprocess: () -> Unit,
    reprocessEnabled: Boolean,
    onDelete: () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { menuExpanded.setVisible(true) },
            modifier = Modifier.testTag("history-more-${history.id}")
        ) {
            // The trigger's content comes from XiangduAppSingletons and is drawn inside the
            // button's row scope.
            XiangduAppSingletons.historyMoreTrigger(this)
        }
        // Tapping outside closes the menu without running any action.
        DropdownMenu(expanded = menuExpanded.isVisible(), onDismissRequest = { menuExpanded.setVisible(false) }) {
            DropdownMenuItem(
                text = XiangduAppSingletons.historyCopyLabel,
                onClick = {
                    menuExpanded.setVisible(false)
                    onCopy()
                },
                modifier = Modifier.testTag("history-copy-${history.id}")
            )
            DropdownMenuItem(
                text = XiangduAppSingletons.historyShareLabel,
                onClick = {
                    menuExpanded.setVisible(false)
                    onShare()
                },
                modifier = Modifier.testTag("history-share-${history.id}")
            )
            DropdownMenuItem(
                text = XiangduAppSingletons.historyReprocessLabel,
                onClick = {
                    menuExpanded.setVisible(false)
                    onReprocess()
                },
                modifier = Modifier.testTag("history-reprocess-${history.id}"),
                enabled = reprocessEnabled
            )
            DropdownMenuItem(
                text = XiangduAppSingletons.historyDeleteLabel,
                onClick = {
                    menuExpanded.setVisible(false)
                    onDelete()
                },
                modifier = Modifier.testTag("history-delete-${history.id}")
            )
        }
    }
}

/**
 * Three tabs: index 0 vocabulary, 1 snippets, any other index styles. Both add sheets are drawn
 * after AppScreen, outside the list, so they overlay it. The vocabulary sheet gets onAddVocabulary
 * unchanged, and here only its onDismiss hides it; the snippet sheet is hidden here right after
 * onAddSnippet returns.
 */
@Composable
fun PersonalizationScreen(
    snapshot: LocalContentSnapshot,
    onAddVocabulary: suspend (String, String) -> Unit,
    onDeleteVocabulary: (String) -> Unit,
    onAddSnippet: (String, String, Boolean) -> Unit,
    onDeleteSnippet: (String) -> Unit,
    onSnippetKeyboardEnabled: (String, Boolean) -> Unit,
    onSelectStyle: (String) -> Unit,
    initialTab: Int = 0,
) {
    // remember reads initialTab once; a later change to initialTab does not move the selected tab.
    val tabState = remember { mutableIntStateOf(initialTab) }
    // Open flags for the two sheets; true keeps the matching sheet in composition.
    val vocabularySheet = remember { mutableStateOf(false) }
    val snippetSheet = remember { mutableStateOf(false) }
    AppScreen {
        buildPersonalizationContent(
            snapshot,
            tabState,
            vocabularySheet,
            onDeleteVocabulary,
            snippetSheet,
            onDeleteSnippet,
            onSnippetKeyboardEnabled,
            onSelectStyle,
        )
    }
    // The sheet leaves composition when hidden, so its inner state starts fresh on the next
    // opening.
    if (vocabularySheet.isVisible()) {
        AddVocabularySheet(
            onDismiss = { vocabularySheet.setVisible(false) },
            onAdd = onAddVocabulary,
        )
    }
    // Hiding follows the add call in order, so the sheet is still shown while onAddSnippet runs.
    if (snippetSheet.isVisible()) {
        AddSnippetSheet(
            onDismiss = { snippetSheet.setVisible(false) },
            onAdd = { title, body, enabled ->
                onAddSnippet(title, body, enabled)
                snippetSheet.setVisible(false)
            },
        )
    }
}

/**
 * Vocabulary row with a 更多 menu holding one delete item; the menu closes before onDelete receives
 * the entry's id.
 */
@Composable
internal fun VocabularyListRow(vocabulary: PlainVocabulary, onDelete: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ListRow(
        title = vocabularyListTitle(vocabulary),
        modifier = Modifier.testTag("vocabulary-item-${vocabulary.id}"),
        trailing = {
            Box {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier.testTag("vocabulary-more-${vocabulary.id}")
                ) { Text("更多") }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = {
                            expanded = false
                            onDelete(vocabulary.id)
                        },
                        modifier = Modifier.testTag("vocabulary-delete-${vocabulary.id}")
                    )
                }
            }
        }
    )
}

/**
 * Snippet row with its keyboard status and a two-item menu. The toggle item sends the opposite of
 * the current flag: for a snippet with keyboardEnabled true the item reads 停用, is tagged
 * "snippet-disable-" plus the id, and calls onToggle(id, false).
 */
@Composable
internal fun SnippetListRow(
    item: PlainSnippet,
    onDelete: (String) -> Unit,
    onToggle: (String, Boolean) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    ListRow(
        title = item.title,
        body = item.body,
        status = if (item.keyboardEnabled) "输入法可用" else "未在输入法启用",
        modifier = Modifier.testTag("snippet-item-${item.id}"),
        trailing = {
            Box {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier.testTag("snippet-more-${item.id}")
                ) { Text("更多") }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text(if (item.keyboardEnabled) "停用" else "启用") },
                        onClick = {
                            expanded = false
                            onToggle(item.id, !item.keyboardEnabled)
                        },
                        modifier = Modifier.testTag("snippet-${if (item.keyboardEnabled) "disable" else "enable"}-${item.id}")
                    )
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = {
                            expanded = false
                            onDelete(item.id)
                        },
                        modifier = Modifier.testTag("snippet-delete-${item.id}")
                    )
                }
            }
        }
    )
}

/**
 * Menu items for a snippet whose open state is owned by menuExpanded. Both click lambdas are
 * remembered with the callback and the snippet as keys, so a new snippet value rebuilds them;
 * without snippet among the keys the toggle would keep negating an outdated keyboardEnabled.
 */
@Composable
private fun ColumnScope.SnippetMenuContent(
    snippet: PlainSnippet,
    onKeyboardToggle: (String, Boolean) -> Unit,
    onDelete: (String) -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    val onKeyboardClick = remember(onKeyboardToggle, snippet) {
        {
            menuExpanded.value = false
            onKeyboardToggle(snippet.id, !snippet.keyboardEnabled)
        }
    }
    DropdownMenuItem(
        text = { Text(if (snippet.keyboardEnabled) "关闭输入法使用" else "允许在输入法使用") },
        onClick = onKeyboardClick,
        modifier = Modifier.testTag("snippet-keyboard-${snippet.id}"),
    )
    val onDeleteClick = remember(onDelete, snippet) {
        {
            menuExpanded.value = false
            onDelete(snippet.id)
        }
    }
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = onDeleteClick,
        modifier = Modifier.testTag("snippet-delete-${snippet.id}"),
    )
}

/**
 * Sheet for a new snippet. Its five state holders live only while the sheet is composed;
 * titleFocused and textFocused are passed on as the name and body error flags.
 * skipPartiallyExpanded makes the sheet open straight to full height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddSnippetSheet(
    onDismiss: () -> Unit,
    onAdd: (title: String, text: String, keyboardEnabled: Boolean) -> Unit,
) {
    // Fields start empty and the keyboard switch starts off on each opening.
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val keyboardEnabled = remember { mutableStateOf(false) }
    val titleFocused = remember { mutableStateOf(false) }
    val textFocused = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Every indicator colour is transparent, so the fields show only their rounded filled
    // container in every state, and a failed check is shown by the message under the field.
    val textFieldColors = TextFieldDefaults.colors(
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

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismissing by swipe or outside tap calls onDismiss and discards what was typed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppShellTokens.canvas,
        contentColor = AppShellTokens.ink,
        shape = VocabularySheetShape,
        modifier = Modifier.testTag("snippet-add-sheet"),
        tonalElevation = 0.dp,
    ) {
        addSnippetSheetContent(
            focusManager = focusManager,
            fieldColors = textFieldColors,
            onSave = onAdd,
            name = title,
            nameError = titleFocused,
            body = text,
            bodyError = textFocused,
            keyboardAdd = keyboardEnabled,
        )
    }
}

/**
 * Form body in order: name field, its error line, body field, its error line, keyboard switch,
 * save button. Typing in a field clears only that field's error; saving goes through
 * addSnippetSheetConfirm.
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
    // The column scrolls vertically, so the lower fields and the save button can be reached when
    // they do not fit on screen.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("添加片段", color = AppShellTokens.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))

        Text("片段名称", color = AppShellTokens.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // Single-line with the Next action; pressing it moves focus down, to the body field.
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
        // The error line is a polite live region, so screen readers announce it when it appears
        // without cutting off current speech.
        if (nameError.value) {
            Spacer(Modifier.height(8.dp))
            Text(
                "请填写片段名称",
                modifier = Modifier.testTag("snippet-title-error").semantics { liveRegion = LiveRegionMode.Polite },
                color = xiangduError,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }

        Spacer(Modifier.height(20.dp))

        Text("片段内容", color = AppShellTokens.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // Not single-line, at least three lines tall, and with no IME action set, unlike the name
        // field.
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
        // Same polite live-region error as the name field, with its own test tag.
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
            Text(
                "允许在输入法使用",
                modifier = Modifier.weight(1f),
                color = AppShellTokens.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // Only records the choice; it is read when saving.
            Switch(
                checked = keyboardAdd.value,
                onCheckedChange = { keyboardAdd.value = it },
                modifier = Modifier.testTag("snippet-add-keyboard")
            )
        }

        Spacer(Modifier.height(24.dp))
        // Validation and saving both happen in the confirm helper, so the button itself holds no
        // checks.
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

/**
 * A blank name or body raises its error flag and saves nothing; otherwise the keyboard closes and
 * the snippet is handed on as typed, with its keyboard flag.
 */
private fun addSnippetSheetConfirm(
    focusManager: FocusManager,
    onSave: (String, String, Boolean) -> Unit,
    name: MutableState<String>,
    nameError: MutableState<Boolean>,
    body: MutableState<String>,
    bodyError: MutableState<Boolean>,
    keyboardAdd: MutableState<Boolean>,
) {
    // Both flags are set before the early return so both errors can show at once. Example: name "
    // " and body "hi" give nameError true, since isBlank treats whitespace-only text as blank, and
    // bodyError false, so nothing is saved.
    nameError.value = name.value.isBlank()
    bodyError.value = body.value.isBlank()
    if (nameError.value || bodyError.value) return
    // Focus is cleared first so the soft keyboard closes before the caller reacts to the save.
    focusManager.clearFocus()
    // Values go out untrimmed; a name typed as " 地址 " is passed with its spaces.
    onSave(name.value, body.value, keyboardAdd.value)
}

/**
 * The personalization tabs: vocabulary, snippets and styles, each with its list or its empty
 * state; the add buttons open the sheets.
 */
private fun LazyListScope.buildPersonalizationContent(
    snapshot: LocalContentSnapshot,
    tabState: MutableIntState,
    vocabularySheet: MutableState<Boolean>,
    onDeleteVocabulary: (String) -> Unit,
    snippetSheet: MutableState<Boolean>,
    onDeleteSnippet: (String) -> Unit,
    onSnippetKeyboardEnabled: (String, Boolean) -> Unit,
    onSelectStyle: (String) -> Unit,
) {
    // Title, spacer, tab row and gap come first in every tab; their content lambdas come from
    // XiangduAppSingletons.
    item(content = XiangduAppSingletons.personalizationTitle)
    item(content = XiangduAppSingletons.personalizationTitleSpacer)
    item {
        // Label order defines the indices checked below: 词汇 is 0, 片段 is 1, 风格 is 2.
        TabRow(selectedTabIndex = tabState.intValue) {
            listOf("词汇", "片段", "风格").forEachIndexed { index, label ->
                Tab(
                    selected = tabState.intValue == index,
                    onClick = { tabState.setIndex(index) },
                    text = { Text(label) },
                    modifier = Modifier.testTag("personalization-tab-$index"),
                )
            }
        }
    }
    item(content = XiangduAppSingletons.personalizationTabsGap)
    // Only the items of the chosen tab are added to the list.
    when (tabState.intValue) {
        0 -> {
            item {
                TextButton(onClick = { vocabularySheet.setVisible(true) }, modifier = Modifier.testTag("vocabulary-add"), content = addButtonLabel)
            }
            // With an empty list the empty-state item is added and the items call below adds zero
            // rows; with entries, only the rows are added.
            if (snapshot.vocabulary.isEmpty()) item(content = XiangduAppSingletons.vocabularyEmptyState)
            // Row content is built once per pass and called per index; each row is keyed by the
            // entry's id, so ids must be unique.
            val vocabulary = VocabularyItemContent(snapshot.vocabulary, onDeleteVocabulary)
            items(snapshot.vocabulary.size, key = { snapshot.vocabulary[it].id }) { vocabulary(this, it) }
        }
        1 -> {
            item {
                TextButton(onClick = { snippetSheet.setVisible(true) }, modifier = Modifier.testTag("snippet-add"), content = addButtonLabel)
            }
            if (snapshot.snippets.isEmpty()) item(content = XiangduAppSingletons.snippetsEmptyState)
            // Same pattern for snippets, with the delete and keyboard-toggle callbacks.
            val snippets = SnippetItemContent(snapshot.snippets, onDeleteSnippet, onSnippetKeyboardEnabled)
            items(snapshot.snippets.size, key = { snapshot.snippets[it].id }) { snippets(this, it) }
        }
        else -> {
            // Styles have no add button; their fixed choices come from styleChoices.
            item(content = XiangduAppSingletons.stylesHeader)
            // The fixed choices, the snapshot and onSelectStyle go to each row, keyed by style id.
            val styles = StyleItemContent(styleChoices, snapshot, onSelectStyle)
            items(styleChoices.size, key = { styleChoices[it].id }) { styles(this, it) }
        }
    }
}

/**
 * Settings list in four sections separated by dividers: account and usage, input method and
 * language, privacy and local data, help and diagnostics. Navigation and data actions are
 * callbacks; the only local state is whether the clear-data confirmation is open.
 */
@Composable
fun MineScreen(
    shell: AppShellState,
    historyEnabled: Boolean,
    onHistoryEnabled: (Boolean) -> Unit,
    onClearData: () -> Unit,
    onEnableIme: () -> Unit,
    onPrivacy: (() -> Unit)? = null,
    onTerms: (() -> Unit)? = null,
    onOpenDiagnostics: () -> Unit = {},
    clearDataState: LocalDataResetState = LocalDataResetState.Idle,
    onOpenAccount: () -> Unit = {},
    onOpenMembership: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
) {
    var showClearConfirm by remember { mutableStateOf(false) }
    AppScreen(true) {
        item {
            NavigationTitle(
                title = "我的",
                modifier = Modifier.fillMaxWidth(),
                trailing = {},
            )
        }

        item {
            MineProfileEntry()
        }

        item {
            SettingsSection("账户与用量", true) {
                // The trailing text is derived from shell.account by accountStatusText.
                SettingsRow(
                    title = "账号",
                    trailingText = accountStatusText(shell.account),
                    modifier = Modifier.testTag("mine-account-status"),
                    showDivider = true,
                    onClick = onOpenAccount,
                    compact = true,
                )
                SettingsRow(
                    title = "套餐和用量",
                    trailingText = shell.commercial.membership?.plan ?: "查看套餐",
                    modifier = Modifier.testTag("mine-plan-status"),
                    onClick = onOpenMembership,
                    compact = true,
                )
            }
        }

        item { SectionSeparator() }
        item {
            SettingsSection("输入法与语言", true) {
                SettingsRow(
                    title = "系统输入法设置",
                    subtitle = "启用、选择或切换输入法。",
                    modifier = Modifier.testTag("mine-ime-settings"),
                    showDivider = true,
                    onClick = onEnableIme,
                    compact = true,
                )
                // Fixed text with no click handler.
                SettingsValueRow(
                    title = "语言",
                    subtitle = "可在输入法中切换中英文。",
                    value = "中文（简体）",
                    compact = true,
                )
            }
        }

        item { SectionSeparator() }
        item {
            SettingsSection("隐私与本机数据", true) {
                // onTerms may be null and is passed on as is; the privacy row below does the same
                // with onPrivacy.
                SettingsRow(
                    title = "用户协议",
                    subtitle = "查看响牍正式用户协议。",
                    modifier = Modifier.testTag("mine-terms"),
                    showDivider = true,
                    onClick = onTerms,
                    compact = true,
                )
                SettingsRow(
                    title = "隐私政策",
                    subtitle = "了解语音和本机数据的处理方式。",
                    modifier = Modifier.testTag("mine-privacy"),
                    showDivider = true,
                    onClick = onPrivacy,
                    compact = true,
                )
                // Bound to historyEnabled from the caller; the same onHistoryEnabled is what the
                // history screen's enable button calls with true.
                SettingsToggleRow(
                    title = "保存文字历史",
                    subtitle = "只保存成功交付的结果。",
                    checked = historyEnabled,
                    onCheckedChange = onHistoryEnabled,
                    showDivider = true,
                    testTag = "mine-history-switch",
                    compact = true,
                )
                SettingsRow(
                    title = "清空本机数据",
                    subtitle = when (clearDataState) {
                        LocalDataResetState.Idle -> "删除文字内容、输入法学习、临时音频和诊断缓存。"
                        LocalDataResetState.Clearing -> "正在清空本机使用数据…"
                        LocalDataResetState.Success -> "已清空本机使用数据"
                        LocalDataResetState.Failed -> "部分数据未清除，请重试"
                    },
                    modifier = Modifier.testTag("mine-clear-data"),
                    onClick = { showClearConfirm = true }.takeIf {
                        clearDataState != LocalDataResetState.Clearing
                    },
                    compact = true,
                )
            }
        }

        item { SectionSeparator() }
        item {
            SettingsSection("帮助与诊断", true) {
                SettingsRow(
                    title = "诊断信息",
                    subtitle = "查看、复制或分享本机诊断；不包含语音、正文或输入框内容。",
                    modifier = Modifier.testTag("mine-diagnostics"),
                    showDivider = true,
                    onClick = onOpenDiagnostics,
                    compact = true,
                )
                SettingsRow(
                    title = "关于响牍",
                    modifier = Modifier.testTag("mine-about"),
                    onClick = onOpenAbout,
                    compact = true,
                )
            }
        }
    }
    // Confirm hides the dialog first and then calls onClearData; cancel or a tap outside only
    // hides it. Progress then shows through clearDataState in the row's subtitle.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearConfirm = false
                        onClearData()
                    },
                    modifier = Modifier
                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .testTag("mine-clear-confirm")
                        .semantics { contentDescription = "确认清空本机使用数据" },
                ) { Text("清空") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearConfirm = false },
                    modifier = Modifier
                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .semantics { contentDescription = "取消清空本机使用数据" },
                ) { Text("取消") }
            },
            title = { Text("清空本机使用数据？") },
            text = {
                Text(
                    "将删除保存文字、输入法学习、语音临时音频、诊断记录和离线缓存；不会删除云端账号与套餐记录。",
                    color = xiangduTextSecondary,
                )
            },
        )
    }
}

/**
 * Title row; the title takes the remaining width so trailing content sits at the end.
 */
@Composable
private fun NavigationTitle(title: String, modifier: Modifier = Modifier, trailing: @Composable () -> Unit = {}) {
    Row(modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = xiangduTextPrimary, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** The app's mark and name at the top of the settings. */
@Composable
private fun MineProfileEntry() {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.xiangdu_wordmark), contentDescription = "响牍", modifier = Modifier.height(32.dp))
        Text("响牍", color = xiangduTextSecondary, modifier = Modifier.padding(start = 12.dp))
    }
}

/**
 * Divider with 8 dp above and below, placed between settings sections.
 */
@Composable
private fun SectionSeparator() {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
}

/**
 * Display order of the style tab. Each id keys its lazy row, so ids must stay unique.
 */
private val styleChoices = listOf(
    StyleChoice("natural", "自然", "自然、日常、不刻意加工"),
    StyleChoice("concise", "简洁", "更短、更直接"),
    StyleChoice("work-formal", "工作正式", "更正式、更完整"),
    StyleChoice("email-natural", "邮件自然", "适合邮件的自然表达"),
)

// Accessors for the screens' remembered state and the mine-screen buttons of the
// clear-local-data dialog.

private fun MutableState<Boolean>.isVisible(): Boolean {
    return value
}

private fun MutableState<Boolean>.setVisible(visible: Boolean) {
    value = visible
}

/**
 * Hides the dialog state before calling onClearLocalData; tagged "mine-confirm-clear", not the
 * dialog's "mine-clear-confirm".
 */
@Composable
private fun MineConfirmClearButton(
    state: MutableState<Boolean>,
    onClearLocalData: () -> Unit,
) {
    TextButton(
        onClick = {
            state.setVisible(false)
            onClearLocalData()
        },
        modifier = Modifier.testTag("mine-confirm-clear"),
    ) {
        Text("确认清空")
    }
}

/**
 * Only hides the dialog state; nothing is cleared.
 */
@Composable
private fun MineCancelClearButton(state: MutableState<Boolean>) {
    TextButton(onClick = { state.setVisible(false) }) {
        Text("取消")
    }
}

/**
 * Used by the personalization tabs to switch the selected index.
 */
private fun MutableIntState.setIndex(index: Int) {
    intValue = index
}

/**
 * Each of these three writes its argument straight into the state, with no trimming or checks.
 */
private fun MutableState<String>.setQuery(query: String) {
    value = query
}

private fun MutableState<String>.setSource(value: String) {
    this.value = value
}

private fun MutableState<String>.setTarget(value: String) {
    this.value = value
}
