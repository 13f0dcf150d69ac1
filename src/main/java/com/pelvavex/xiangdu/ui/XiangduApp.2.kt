package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.pelvavex.xiangdu.account.AccountMembershipActions
import com.pelvavex.xiangdu.data.LocalContentSnapshot
import com.pelvavex.xiangdu.data.LocalDataResetState
import com.pelvavex.xiangdu.session.DictationErrorMapper
import com.pelvavex.xiangdu.ui.screens.AboutScreen
import com.pelvavex.xiangdu.ui.screens.AccountScreen
import com.pelvavex.xiangdu.ui.screens.HomeScreen
import com.pelvavex.xiangdu.ui.screens.SubscriptionScreen
import com.pelvavex.xiangdu.update.UpdateState
import com.pelvavex.xiangdu.viewmodel.AppShellState
import com.pelvavex.xiangdu.viewmodel.HistoryState
import com.pelvavex.xiangdu.viewmodel.HomeState

@Composable
fun BottomBarContent(controller: NavHostController) {
  BottomNavigation(controller)
}

/**
 * Hosts every app destination. State and callbacks are passed straight through to the screens, and
 * this function keeps no state of its own.
 */
@Composable
fun ScaffoldContent(
    controller: NavHostController,
    state: AppShellState,
    homeState: HomeState,
    onHomeIntent: (HomeIntent) -> Unit,
    onCreateEntry: () -> Unit,
    onShowMyData: () -> Unit,
    onShowEntry: () -> Unit,
    onSelectEntryMode: (InputMode) -> Unit,
    onToggleQuickRecord: () -> Unit,
    onToggleHomeRecording: () -> Unit,
    onUpdateDraftTitle: () -> Unit,
    historyState: HistoryState,
    onToggleRecording: (Boolean) -> Unit,
    onShowHistoryDetail: (String) -> Unit,
    onToggleHistoryTag: (com.pelvavex.xiangdu.data.RecordKind) -> Unit,
    onFocusHistorySearch: (String) -> Unit,
    onShowAllHistoryTags: (String, String) -> Unit,
    contentSnapshot: LocalContentSnapshot,
    onEditRecordTitle: (String, String, String) -> Unit,
    onShowRecordDetail: (String) -> Unit,
    onEditRecordContent: (String, String, String) -> Unit,
    onUpdateRecordStatus: (String) -> Unit,
    onBindPersonTag: (String, String) -> Unit,
    onRemovePersonTag: (String) -> Unit,
    membershipActive: Boolean,
    onShowFeedback: () -> Unit,
    onShowPrivacy: () -> Unit,
    onShowServerSettings: () -> Unit,
    onShowServerDiagnostics: () -> Unit,
    localDataResetState: LocalDataResetState,
    updateState: UpdateState,
    onCheckForUpdates: () -> Unit,
    accountActions: AccountMembershipActions,
    p: PaddingValues,
) {
  // Only routes declared here are valid targets. The strings in the navigate calls below must
  // match them exactly. The Scaffold's inner padding is applied once here, so every destination
  // keeps clear of the bars.
  NavHost(
      navController = controller,
      startDestination = "home",
      modifier = Modifier.fillMaxSize().padding(p),
  ) {
    composable("home") {
      // Arguments are positional, so their order must follow HomeScreen's parameter list. Every
      // navigate call in this file sets launchSingleTop, so going to the screen already on top
      // reuses it instead of stacking a copy.
      HomeScreen(
          state, homeState, onHomeIntent, onCreateEntry, onShowMyData, onShowEntry, onSelectEntryMode,
          onToggleQuickRecord, onToggleHomeRecording, onUpdateDraftTitle,
          onOpenRecoveryAction = { action ->
            // Membership problems open the subscription page, everything else the account page.
            controller.navigate(
                if (action == DictationErrorMapper.RecoveryAction.OPEN_MEMBERSHIP) "subscription" else "account"
            ) { launchSingleTop = true }
          },
      )
    }
    composable("history") {
      // The history screen can only start recording, because the toggle is always called with
      // true.
      HistoryScreen(
          historyState, { onToggleRecording(true) }, onShowHistoryDetail, onToggleHistoryTag,
          onFocusHistorySearch, onShowAllHistoryTags,
      )
    }
    composable("personalization") {
      PersonalizationScreen(
          contentSnapshot, onEditRecordTitle, onShowRecordDetail, onEditRecordContent,
          onUpdateRecordStatus, onBindPersonTag, onRemovePersonTag,
      )
    }
    composable("mine") {
      // The three trailing lambdas open account, subscription and about, in that order. Swapping
      // them swaps the destinations.
      MineScreen(
          state, membershipActive, onToggleRecording, onShowFeedback, onToggleQuickRecord,
          onShowPrivacy, onShowServerSettings, onShowServerDiagnostics, localDataResetState,
          { controller.navigate("account") { launchSingleTop = true } },
          { controller.navigate("subscription") { launchSingleTop = true } },
          { controller.navigate("about") { launchSingleTop = true } },
      )
    }
    composable("about") {
      AboutScreen(
          updateState,
          onCheckForUpdates,
          { controller.popBackStack() },
          onShowServerSettings,
          onShowPrivacy,
      )
    }
    // Back pops to whichever screen navigated here: home, mine, or account.
    composable("account") {
      AccountScreen(
          state = state.account,
          actions = accountActions,
          onBack = { controller.popBackStack() },
          onOpenMembership = {
            controller.navigate("subscription") { launchSingleTop = true }
          },
      )
    }
    composable("subscription") {
      SubscriptionScreen(
          account = state.account,
          actions = accountActions,
          onBack = { controller.popBackStack() },
      )
    }
  }
}
