package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import com.pelvavex.xiangdu.account.AccountMembershipActions
import com.pelvavex.xiangdu.data.LocalContentSnapshot
import com.pelvavex.xiangdu.data.LocalDataResetState
import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.ui.theme.AppShellV2Tokens
import com.pelvavex.xiangdu.update.UpdateState
import com.pelvavex.xiangdu.viewmodel.AppShellState
import com.pelvavex.xiangdu.viewmodel.HistoryState
import com.pelvavex.xiangdu.viewmodel.HomeState

/**
 * State comes in as parameters and every user action goes out through a callback.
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
    // One remembered controller is shared by the bottom bar and the body, so both act on the same
    // back stack across recompositions.
    val controller = rememberNavController()
    // Each new positive request opens the account entry destination.
    LaunchedEffect(accountEntryRequest) {
        // The effect is keyed only on accountEntryRequest, so repeating the same value does
        // nothing, and changing accountEntryDestination alone never navigates. The default of 0
        // skips navigation on first composition.
        if (accountEntryRequest > 0) {
            // launchSingleTop stops a repeated request from stacking a second copy when the
            // destination is already on top.
            controller.navigate(accountEntryDestination) { launchSingleTop = true }
        }
    }
    // The Scaffold padding is handed to the body so its content is not drawn under the bottom bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = { xiangduAppTopBar(controller) },
        containerColor = AppShellV2Tokens.canvas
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
