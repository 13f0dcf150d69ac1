/*
 * Hosts the app's main screen. It takes shared services from the application object, builds the
 * view models, and lets Compose choose between the consent screen, the input-method setup screen
 * and the main app, based on onboarding state. It also runs a standalone dictation session through
 * the shared coordinator. The session id is recorded so that stopping or cancelling only touches
 * that session, and microphone permission goes through the trial gate and the launcher callback.
 * Lifecycle callbacks flip a foreground flag that, together with the dictation state, controls
 * when the update and recovery dialogs may appear. Intents with destination extras bump a counter
 * the UI watches to open account pages.
 */
package com.pelvavex.xiangdu

import android.Manifest
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.diagnostics.DiagnosticReport
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.session.DictationErrorMapper
import com.pelvavex.xiangdu.session.DictationSessionCoordinator
import com.pelvavex.xiangdu.session.DictationState
import com.pelvavex.xiangdu.session.FailedDictationResult
import com.pelvavex.xiangdu.session.PreviewOnlySink
import com.pelvavex.xiangdu.session.SessionMode
import com.pelvavex.xiangdu.ui.AppVoiceTrialPermissionGate
import com.pelvavex.xiangdu.ui.DiagnosticsDialog
import com.pelvavex.xiangdu.ui.XiangduApp
import com.pelvavex.xiangdu.ui.screens.EnableImeScreen
import com.pelvavex.xiangdu.ui.screens.UpdateDialogs
import com.pelvavex.xiangdu.ui.screens.WelcomeConsentScreen
import com.pelvavex.xiangdu.ui.theme.XiangduTheme
import com.pelvavex.xiangdu.update.UpdateState
import com.pelvavex.xiangdu.update.UpdateViewModel
import com.pelvavex.xiangdu.viewmodel.AppShellViewModel
import com.pelvavex.xiangdu.viewmodel.HistoryViewModel
import com.pelvavex.xiangdu.viewmodel.HomeViewModel
import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import com.pelvavex.xiangdu.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The lateinit services and view models are assigned in onCreate, so the lifecycle callbacks below
 * check isInitialized before touching them.
 */
class MainActivity : ComponentActivity() {
    internal lateinit var content: LocalContentRepository
    private lateinit var coordinator: DictationSessionCoordinator
    private lateinit var gateway: MobileGatewayClient
    internal lateinit var homeViewModel: HomeViewModel
    internal lateinit var historyViewModel: HistoryViewModel
    /**
     * The id of the session this activity started. It is set only when coordinator.start succeeds
     * with a live session and cleared in endIndependentDictation, so stop and cancel ignore any
     * other session the coordinator holds.
     */
    internal var independentSessionId: String? = null
    internal lateinit var personalizationViewModel: PersonalizationViewModel
    private lateinit var settingsViewModel: SettingsViewModel
    internal lateinit var shellViewModel: AppShellViewModel
    private lateinit var updateViewModel: UpdateViewModel
    /**
     * SupervisorJob keeps one failing collector from cancelling the other. Main.immediate runs
     * state handling on the UI thread without re-dispatching when already there. The scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val trialPermissionGate = AppVoiceTrialPermissionGate()
    /**
     * A Compose-observed copy of the stored consent flag, so granting consent in the UI recomposes
     * straight into the next screen.
     */
    private var consentUiGranted by mutableStateOf(false)
    /**
     * True only between onResume and onPause; the update and recovery dialogs are drawn only while
     * it holds.
     */
    private var updateForeground by mutableStateOf(false)
    /**
     * A counter rather than a flag, so a repeat request for the same destination is still a new
     * value. For example, two "account" intents give 1 and then 2.
     */
    private var accountEntryRequest by mutableIntStateOf(0)
    /**
     * The last failed result offered for manual copy. It is loaded in onResume and set back to
     * null by either dialog button or by dismissal.
     */
    internal var recoveryToReview by mutableStateOf<FailedDictationResult?>(null)
    private var accountEntryDestination by mutableStateOf("account")
    /**
     * The launcher is registered at construction because the Activity Result API requires
     * registration before the activity starts. The pending mode is read before complete() and used
     * as the failure's mode. complete() receives the grant, the current consent and whether the
     * activity is at least STARTED, and a non-null result is the mode to start now.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = trialPermissionGate.pendingMode()
        val mode = trialPermissionGate.complete(
            granted,
            (application as XiangduApplication).onboarding.isConsentGranted(),
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
        )
        // Nothing but the refresh happens without a pending request. When permission is granted
        // but complete returns null, only the pending flag is cleared; no session starts and no
        // failure is shown.
        if (pending != null) {
            homeViewModel.setTrialPermissionPending(false)
            if (mode != null) startIndependentDictationNow(mode)
            else if (!granted) homeViewModel.setSessionState(
                DictationState.Failed(
                    "permission", "MICROPHONE_PERMISSION_REQUIRED", true, pending,
                ),
            )
        }
        // Runs on every result, so the home screen picks up the new permission state.
        homeViewModel.refresh(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Consumed before setContent, so the first composition already sees the requested
        // destination and counter.
        consumeAccountEntry(intent)
        val app = application as XiangduApplication
        gateway = app.gateway
        content = app.content
        coordinator = app.dictation
        shellViewModel = AppShellViewModel(gateway)
        homeViewModel = HomeViewModel()
        historyViewModel = HistoryViewModel(content, gateway)
        personalizationViewModel = PersonalizationViewModel(content)
        settingsViewModel = SettingsViewModel(content)
        // Only this view model goes through ViewModelProvider, so it is kept across configuration
        // changes while the others are rebuilt in each onCreate. The factory hands it the
        // application context rather than the activity.
        updateViewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = UpdateViewModel(applicationContext) as T
            },
        )[UpdateViewModel::class.java]
        consentUiGranted = app.onboarding.isConsentGranted()
        // collectLatest cancels unfinished handling of an older state when a newer one arrives.
        scope.launch { coordinator.state.collectLatest(OnCreateDictationStateCollector(this@MainActivity)::handle) }
        // As with the dictation collector, a newer reset event cancels unfinished handling of an
        // older one.
        scope.launch { content.resets.collectLatest(OnCreateLocalDataResetCollector(this@MainActivity)::handle) }
        setContent {
            val localDataReset by app.localDataReset.state.collectAsState()
            // Kept only for the life of the composition; it is not saved across activity
            // recreation.
            var diagnosticsOpen = remember { mutableStateOf(false) }
            val shell by shellViewModel.state.collectAsState(); val home by homeViewModel.state.collectAsState(); val history by historyViewModel.state.collectAsState()
            val personalization by personalizationViewModel.snapshot.collectAsState(); val historyEnabled by settingsViewModel.historyEnabled.collectAsState()
            val updateState by updateViewModel.coordinator.state.collectAsState(); val update by updateViewModel.coordinator.prompt.collectAsState(); val updateNotice by updateViewModel.coordinator.notice.collectAsState()
            XiangduTheme {
                // Shared by all four legal-link callbacks; a non-null message shows the error
                // dialog near the end of the content.
                val urlError = remember { mutableStateOf<String?>(null) }
                if (!consentUiGranted) {
                    WelcomeConsentScreen({
                        // Consent is stored first and then mirrored into consentUiGranted to leave
                        // this screen. The update view model is told the activity is in the
                        // foreground with consent, and refreshAll now also refreshes the shell,
                        // which it skips without consent.
                        app.onboarding.setConsentGranted(true)
                        consentUiGranted = true
                        updateViewModel.foreground(this, true)
                        refreshAll()
                    }, FinishRef(this),
                        {
                            // openLegalPage returns false when no activity can open the link or
                            // the launch is refused, and only then is the message set.
                            if (!openLegalPage("https://www.vendor.example/zh-cn/legal/privacy-policy")) {
                                urlError.value = "暂时无法打开隐私政策"
                            }
                        },
                        {
                            if (!openLegalPage("https://www.vendor.example/zh-cn/legal/terms-of-service")) {
                                urlError.value = "暂时无法打开用户协议"
                            }
                        })
                } else if (app.onboarding.snapshot(home.inputMethodEnabled, home.inputMethodSelected).isComplete) {
                    // Reached only when the onboarding snapshot, given whether the input method is
                    // enabled and selected, reports complete. The arguments are positional, so
                    // their order must match XiangduApp's parameters.
                    XiangduApp(shell, shellViewModel.accountActions, accountEntryRequest, accountEntryDestination, home, history, personalization, historyEnabled,
                        { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }, SetPracticeTextAction(homeViewModel), StartIndependentDictationAction(this), StopIndependentDictationAction(this), CloseIndependentDictationRef(this), CopyTextRef(this), { startIndependentVoice(SessionMode.ASSISTANT) },
                        { getSystemService(InputMethodManager::class.java)?.showInputMethodPicker() },
                        {
                            if (!openLegalPage("https://www.vendor.example/zh-cn/legal/privacy-policy")) {
                                urlError.value = "暂时无法打开隐私政策"
                            }
                        },
                        {
                            if (!openLegalPage("https://www.vendor.example/zh-cn/legal/terms-of-service")) {
                                urlError.value = "暂时无法打开用户协议"
                            }
                        },
                        { diagnosticsOpen.value = true },
                        localDataReset,
                        updateState,
                        {
                            // When an update is already known, the existing prompt is shown again
                            // instead of starting a new check.
                            if (updateState is UpdateState.UpdateAvailable || updateState is UpdateState.ReadyToInstall) {
                                updateViewModel.coordinator.showAvailable()
                            } else {
                                updateViewModel.checkNow()
                            }
                        },
                        CopyTextRef(this),
                        ShareTextRef(this), HistoryDeleteRef(historyViewModel), HistoryReprocessRef(historyViewModel),
                        AddVocabularyRef(personalizationViewModel), DeleteVocabularyRef(personalizationViewModel), AddSnippetRef(personalizationViewModel),
                        DeleteSnippetRef(personalizationViewModel), SetSnippetKeyboardEnabledRef(personalizationViewModel), SelectStyleRef(personalizationViewModel),
                        { enabled -> settingsViewModel.setHistoryEnabled(this, enabled); historyViewModel.refresh() },
                        ClearLocalDataRef(app.localDataReset),
                    )
                } else {
                    // Shown after consent until both input-method steps report done; the buttons
                    // open the system settings and the picker.
                    EnableImeScreen(home.inputMethodEnabled, home.inputMethodSelected, { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }, { getSystemService(InputMethodManager::class.java)?.showInputMethodPicker() })
                }
                // Update dialogs wait until the activity is in the foreground, no microphone
                // request is pending, consent is given, onboarding is complete and the home
                // session is idle, failed or delivered. This keeps them from covering an active
                // dictation.
                if (
                    updateForeground && !home.trialPermissionPending && consentUiGranted &&
                    app.onboarding.snapshot(home.inputMethodEnabled, home.inputMethodSelected).isComplete &&
                    (
                        home.sessionState is DictationState.Idle || home.sessionState is DictationState.Failed ||
                            home.sessionState is DictationState.Delivered
                        )
                ) {
                    UpdateDialogs(updateState, update, updateNotice, PromptShownRef(updateViewModel.coordinator), DismissPromptRef(updateViewModel.coordinator), { updateViewModel.update(this) }, DismissNoticeRef(updateViewModel.coordinator))
                }
                // This reads the coordinator's state directly rather than the home view model's
                // copy, so the recovery dialog follows the coordinator even when home shows
                // another state.
                val currentState = coordinator.state.collectAsState().value
                if (
                    consentUiGranted && updateForeground &&
                    (
                        currentState is DictationState.Idle || currentState is DictationState.Failed ||
                            currentState is DictationState.Delivered
                        )
                ) {
                    // Copy re-reads the latest stored recovery and copies only if its session id
                    // matches the one shown, so a newer or cleared record is never copied under
                    // this dialog. Clear asks the coordinator to drop the stored recovery.
                    recoveryToReview?.let { recovery ->
                    AlertDialog(
                        onDismissRequest = { recoveryToReview = null },
                        title = { Text("上次语音结果") },
                        text = { Text("仅供手动复制，不会自动插入或继续识别。" + (if (recovery.persisted) "24 小时后失效。" else "本机未能保存，请及时复制；退出后可能丢失。") + (if (recovery.settlementUncertain) "部分请求的计费状态尚未确认。" else "")) },
                        confirmButton = { TextButton(onClick = { content.recovery.latest()?.takeIf { it.sessionId == recovery.sessionId }?.let { copyText(it.text) }; recoveryToReview = null }) { Text("复制") } },
                        dismissButton = { TextButton(onClick = { coordinator.clearRecovery(); recoveryToReview = null }) { Text("清除") } },
                    )
                    }
                }
                // The report is built in a lambda, so it is assembled only when the dialog asks
                // for it. The installation line is appended only when the gateway returns an id.
                if (diagnosticsOpen.value) DiagnosticsDialog({ buildString { append(DiagnosticReport.latestReport(this@MainActivity)); gateway.debugBetaInstallationId()?.let { append("\nBeta installation ID（仅分享给内测团队）：$it").append('\n') } } }, CopyDiagnosticsRef(this), ShareDiagnosticsRef(this)) { diagnosticsOpen.value = false }
                // Both the button and dismissal clear the message, which removes the dialog.
                urlError.value?.let { message ->
                    AlertDialog(
                        onDismissRequest = { urlError.value = null },
                        confirmButton = { TextButton(onClick = { urlError.value = null }) { Text("知道了") } },
                        title = { Text("打开失败") },
                        text = { Text(message) },
                    )
                }
            }
        }
        // The first refresh runs after the UI is set, so the collected state flows already have
        // observers.
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        // Set before the checks below, so a recovery loaded here can appear at once.
        updateForeground = true
        if (::content.isInitialized) {
            val keyguardLocked = getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true
            // The stored result is offered only when the device is not locked, so its text is not
            // put on screen behind the lock.
            if (!keyguardLocked) recoveryToReview = content.recovery.latest()
        }
        if (::gateway.isInitialized) {
            gateway.accountSessions.observeActiveLogin()
        }
        if (::homeViewModel.isInitialized) refreshAll()
        if (::updateViewModel.isInitialized) {
            // Passes the current stored consent, not the UI copy.
            updateViewModel.foreground(this, (application as XiangduApplication).onboarding.isConsentGranted())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. With SINGLE_TOP and CLEAR_TOP
        // from recoveryIntent, an existing instance receives the request here instead of through
        // onCreate.
        setIntent(intent)
        consumeAccountEntry(intent)
    }

    private fun consumeAccountEntry(intent: Intent?) {
        // Only "account" or "subscription" are accepted from the destination extra; any other
        // value falls back to the boolean entry flag, which maps to "account". For example,
        // destination "settings" with the flag set gives "account", and neither extra gives no
        // change.
        val destination = intent?.getStringExtra(EXTRA_DESTINATION)?.takeIf {
            it == "account" || it == "subscription"
        } ?: intent?.takeIf { it.getBooleanExtra(EXTRA_WECHAT_ACCOUNT_ENTRY, false) }?.let { "account" }
        if (destination != null) {
            accountEntryDestination = destination
            accountEntryRequest += 1
            // Both extras are removed once used, so this intent object cannot trigger the same
            // navigation a second time.
            intent?.removeExtra(EXTRA_DESTINATION)
            intent?.removeExtra(EXTRA_WECHAT_ACCOUNT_ENTRY)
        }
    }

    override fun onPause() {
        // Cleared before super so dialogs stop qualifying as soon as the pause begins.
        updateForeground = false
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The input method picker is a dialog that takes focus without pausing the activity, so
        // regaining focus is when a new selection can be seen.
        if (hasFocus && ::homeViewModel.isInitialized) homeViewModel.refresh(this)
    }

    /**
     * Leaving the screen ends the standalone session with the code "INPUT_HIDDEN".
     */
    override fun onStop() { endIndependentDictation("INPUT_HIDDEN"); super.onStop() }

    private fun refreshAll() {
        // The shell is refreshed only after consent; the other view models always refresh.
        if ((application as XiangduApplication).onboarding.isConsentGranted()) shellViewModel.refresh()
        homeViewModel.refresh(this); historyViewModel.refresh(); personalizationViewModel.refresh(); settingsViewModel.refresh(this)
    }

    internal fun startIndependentDictation() = startIndependentVoice(SessionMode.DICTATION)

    /**
     * Checks run in order: consent, then microphone permission, then start. Without permission, a
     * false result from begin launches no request. Otherwise the home screen is marked pending and
     * the launcher's callback decides whether to start.
     */
    private fun startIndependentVoice(mode: SessionMode) {
        val confirmed = (application as XiangduApplication).onboarding.isConsentGranted()
        if (!confirmed) {
            homeViewModel.setSessionState(DictationState.Failed("consent", "CONSENT_REQUIRED", false, mode))
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!trialPermissionGate.begin(mode)) return
            homeViewModel.setTrialPermissionPending(true)
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        startIndependentDictationNow(mode)
    }

    private fun startIndependentDictationNow(mode: SessionMode) {
        // Clears the previous preview before the new session can deliver text.
        homeViewModel.setIndependentResult("")
        val started = coordinator.start(object : PreviewOnlySink {
            // Delivered text only goes to the on-screen preview and is always reported as
            // delivered.
            override suspend fun deliver(text: String) = true.also { homeViewModel.setIndependentResult(text) }
        }, mode)
        // The worker may already have moved the new session past Connecting.
        val connecting = coordinator.state.value.takeIf { it !is DictationState.Failed && it.sessionId() != null }
        // The session id is recorded only when the start succeeds and the coordinator holds the
        // new session. Otherwise the coordinator's own failure is shown, or "VOICE_BUSY" if it has
        // none.
        if (started && connecting != null) {
            // Recording the id here is what lets stop and cancel act on this session later.
            independentSessionId = connecting.sessionId()
            homeViewModel.setSessionState(connecting)
        } else {
            // The coordinator's own failure is preferred; "VOICE_BUSY" covers a refused start
            // where the coordinator is not in a failed state.
            val failure = coordinator.state.value as? DictationState.Failed
            homeViewModel.setSessionState(failure ?: DictationState.Failed("trial", "VOICE_BUSY", true, mode, userMessage = "请先结束当前语音输入"))
        }
    }

    internal fun stopIndependentDictation() {
        // Stops only a listening session that is ours; in any other state, or for another session,
        // the call does nothing.
        val listening = coordinator.state.value as? DictationState.Listening
        if (listening != null && listening.sessionId == independentSessionId) coordinator.stop()
    }

    internal fun closeIndependentDictation() = endIndependentDictation("CANCELLED")

    private fun endIndependentDictation(code: String) {
        // The pending permission request is dropped before the home state is reset, so a late
        // permission result finds no pending mode.
        trialPermissionGate.cancel()
        // Checked because onStop and onDestroy can call this; the home screen goes back to idle
        // with an empty preview.
        if (::homeViewModel.isInitialized) {
            homeViewModel.setTrialPermissionPending(false)
            homeViewModel.setSessionState(DictationState.Idle)
            homeViewModel.setIndependentResult("")
        }
        // The coordinator is cancelled only while its current session id equals ours. If it has
        // moved to another session, that one is left running, and our id is cleared either way.
        independentSessionId?.let { local ->
            if (coordinator.state.value.sessionId() == local) coordinator.cancel(code)
        }
        independentSessionId = null
    }

    /**
     * Both exceptions map to false so the callers can show their error message instead of
     * crashing.
     */
    private fun openLegalPage(url: String): Boolean = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    internal fun copyText(text: String) {
        // Blank text is ignored, and nothing happens if the clipboard service is unavailable.
        if (text.isBlank()) {
            return
        }
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("响牍结果", text))
    }

    internal fun shareText(text: String) {
        // Blank text never opens the share chooser.
        if (text.isBlank()) {
            return
        }
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }, "分享响牍结果"))
    }

    override fun onDestroy() {
        // The update view model is detached before the session ends and before the scope is
        // cancelled, which stops both state collectors.
        if (::updateViewModel.isInitialized) updateViewModel.detachHost()
        endIndependentDictation("IME_DESTROYED"); scope.cancel(); super.onDestroy()
    }

    /**
     * Returns false when there is no clipboard service or when setting the clip throws anything,
     * so the caller can report that copying failed.
     */
    internal fun copyDiagnostics(report: String): Boolean { return try {
        (getSystemService(ClipboardManager::class.java) ?: return false)
            .setPrimaryClip(ClipData.newPlainText("响牍诊断信息", report))
        true
    } catch (_: Throwable) { false } }
    /**
     * When no share target exists or the launch is refused, a short toast suggests copying
     * instead.
     */
    internal fun shareDiagnostics(report: String) = try {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, report) }, "分享响牍诊断信息"))
    } catch (_: ActivityNotFoundException) { Toast.makeText(this, "暂时无法分享，请复制诊断信息", Toast.LENGTH_SHORT).show() }
    catch (_: SecurityException) { Toast.makeText(this, "暂时无法分享，请复制诊断信息", Toast.LENGTH_SHORT).show() }

    companion object {
        /**
         * These keys are read by consumeAccountEntry; recoveryIntent writes the destination key.
         */
        const val EXTRA_DESTINATION = "xiangdu.destination"
        const val EXTRA_WECHAT_ACCOUNT_ENTRY = "xiangdu.wechat.account_entry"

        /**
         * NEW_TASK allows launching from a non-activity context. CLEAR_TOP and SINGLE_TOP bring an
         * existing instance forward through onNewIntent. OPEN_MEMBERSHIP maps to "subscription",
         * and every other action maps to "account".
         */
        fun recoveryIntent(
            context: Context,
            action: DictationErrorMapper.RecoveryAction,
        ): Intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(
                EXTRA_DESTINATION,
                if (action == DictationErrorMapper.RecoveryAction.OPEN_MEMBERSHIP) "subscription" else "account",
            )
        }
    }
}

/**
 * The when covers every state, with Idle as the only one without an id. This is what lets the
 * activity compare the coordinator's current session with its own recorded id.
 */
internal fun DictationState.sessionId(): String? =
    when (this) {
        DictationState.Idle -> null
        is DictationState.Connecting -> sessionId
        is DictationState.Listening -> sessionId
        is DictationState.Finalizing -> sessionId
        is DictationState.Processing -> sessionId
        is DictationState.Delivering -> sessionId
        is DictationState.Delivered -> sessionId
        is DictationState.Failed -> sessionId
    }
