package com.pelvavex.xiangdu.ime

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.pelvavex.xiangdu.MainActivity
import com.pelvavex.xiangdu.XiangduApplication
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus
import com.pelvavex.xiangdu.keyboard.AndroidPinyinLearning
import com.pelvavex.xiangdu.keyboard.BundledPinyinCandidateEngine
import com.pelvavex.xiangdu.keyboard.KeyboardInputController
import com.pelvavex.xiangdu.keyboard.PersonalizedPinyinCandidateEngine
import com.pelvavex.xiangdu.keyboard.PinyinCandidateEngine
import com.pelvavex.xiangdu.keyboard.PinyinCandidateRuntime
import com.pelvavex.xiangdu.keyboard.PinyinCommitLearning
import com.pelvavex.xiangdu.keyboard.PinyinLearningPolicy
import com.pelvavex.xiangdu.keyboard.PinyinLearningStore
import com.pelvavex.xiangdu.session.DeliverySink
import com.pelvavex.xiangdu.session.DictationState
import com.pelvavex.xiangdu.session.ImeDeliverySink
import com.pelvavex.xiangdu.session.RecordingInteraction
import com.pelvavex.xiangdu.session.SessionMode
import com.pelvavex.xiangdu.session.VoiceLifecyclePolicy
import com.pelvavex.xiangdu.session.VoicePermissionResumeGate
import com.pelvavex.xiangdu.session.VoicePermissionToken
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The keyboard's entry point. It builds the pinyin engines, the candidate runtime and the keyboard
 * controller, hosts them in an ImeSurface, and runs the voice key through the app-wide dictation
 * coordinator, delivering results into the editor that asked for them.
 */
class XiangduInputMethodService : InputMethodService() {
    /** One press of the voice key, the assistant or a retry, tied to the editor it started in. */
    internal data class PendingVoiceRequest(
        val editorGeneration: Long,
        val connection: InputConnection?,
        val mode: SessionMode,
        val interaction: RecordingInteraction,
        val pressUptimeMs: Long? = null,
        val requestId: String = UUID.randomUUID().toString(),
    )

    private lateinit var app: XiangduApplication
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var store: PinyinLearningStore
    private lateinit var bundled: BundledPinyinCandidateEngine
    internal lateinit var candidateRuntime: PinyinCandidateRuntime
    internal var keyboardController: KeyboardInputController? = null
    internal var surface: ImeSurface? = null
    internal val editorIdentity = EditorIdentityTracker()
    internal var retryMode = SessionMode.DICTATION
    internal var pendingPermission: VoicePermissionToken? = null
    internal var voiceKeyRequest: PendingVoiceRequest? = null
    private var holdGestureActive = false
    private var windowShown = false
    private var sensitive = false
    private var audioFocus: AudioFocusRequest? = null
    private val serviceId = UUID.randomUUID().toString()
    private var inputViewId = 0L

    private val learningAllowed get() = store.ready && PinyinLearningPolicy.allows(currentInputEditorInfo)
    private val inputActive get() = editorIdentity.isBoundTo(currentInputConnection)

    /** The screen going off locks the device; the microphone answer comes from VoicePermissionActivity. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) interrupt("LOCKED", VoiceTraceStage.DEVICE_LOCKED)
            else onPermissionResult(
                intent.getStringExtra(VoicePermissionActivity.EXTRA_REQUEST_ID),
                intent.getBooleanExtra(VoicePermissionActivity.EXTRA_GRANTED, false),
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = application as XiangduApplication
        store = AndroidPinyinLearning.get(this)
        bundled = BundledPinyinCandidateEngine(assets)
        // The runtime decodes incrementally; the learned candidates are laid over that result.
        val personalized = PersonalizedPinyinCandidateEngine(
            base = object : PinyinCandidateEngine {
                override fun lookup(input: String) = bundled.lookupIncremental(input)
            },
            learning = store.learning,
            eligible = { store.ready },
        )
        candidateRuntime = PinyinCandidateRuntime(
            scope,
            decode = { raw, eligible -> if (eligible) personalized.lookup(raw) else bundled.lookupIncremental(raw) },
            clearComposition = { bundled.resetComposition() },
            decodeNineKey = { query, eligible, isCurrent ->
                bundled.lookupCurrentNineKey(query, store.learning.takeIf { eligible && store.ready }, isCurrent)
            },
        )
        scope.launch(Dispatchers.IO) {
            val loaded = runCatching { bundled.prepare() }.isSuccess
            DebugVoiceTrace.record(
                this@XiangduInputMethodService,
                if (loaded) VoiceTraceStage.LEXICON_READY else VoiceTraceStage.LEXICON_LOAD_FAILED,
                if (loaded) VoiceTraceStatus.OK else VoiceTraceStatus.OTHER,
            )
            if (loaded) withContext(Dispatchers.Main) { LexiconReadyRefresh(this@XiangduInputMethodService)() }
            store.learning.setBundledKeys(AndroidPinyinLearning.bundledKeys(this@XiangduInputMethodService))
        }
        scope.launch { ResetFlowCollector(app, this@XiangduInputMethodService)() }
        val previousKind = Ref.ObjectRef<String?>()
        scope.launch { app.dictation.state.collect { DictationStateObserver(previousKind, this@XiangduInputMethodService)(it) } }
        ContextCompat.registerReceiver(
            this, receiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(VoicePermissionActivity.ACTION_RESULT) },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onCreateInputView(): View {
        val controller = keyboardController ?: KeyboardInputController(
            inputConnection = { currentInputConnection },
            editorInfo = { currentInputEditorInfo },
            candidates = bundled,
            onLookupChanged = { surface?.showCandidates(it) },
            commitObserver = PinyinCommitLearning(store.learning, { learningAllowed }),
            candidateRuntime = candidateRuntime,
            personalization = store.learning,
            learningReady = { store.ready },
            nineKeyLookup = { bundled.lookupNineKey(it, store.learning) },
            onNineKeySelected = NineKeyPreparer(this),
        ).also { keyboardController = it }
        val view = ImeSurface(this)
        surface = view
        view.bindKeyboardController(controller)
        view.setDebugContext(serviceId, ++inputViewId, editorIdentity.generation)
        view.setOnVoiceDown { downTime ->
            holdGestureActive = false
            startVoice(newRequest(SessionMode.DICTATION, RecordingInteraction.PRESSING, downTime))
        }
        view.setOnVoiceTap { confirmPress(RecordingInteraction.TAP) }
        view.setOnVoiceHoldStart { holdGestureActive = true; confirmPress(RecordingInteraction.HOLD) }
        view.setOnVoiceHoldEnd { holdGestureActive = false; if (ownSession()) app.dictation.stop() }
        view.setOnVoiceHoldCancel { invalidatePendingHold(); pendingPermission = null; if (ownSession()) app.dictation.cancel() }
        view.setOnVoiceGestureCancelled { invalidatePendingHold(); interrupt("VOICE_GESTURE_INTERRUPTED", null) }
        view.setOnHoldCancelZoneChanged { surface?.setHoldCancelZone(it) }
        view.setOnAssistant { startVoice(newRequest(SessionMode.ASSISTANT, RecordingInteraction.TAP)) }
        view.setOnTapEnd { app.dictation.stop() }
        view.setOnCancel { app.dictation.cancel() }
        view.setOnRetry { startVoice(newRequest(retryMode, RecordingInteraction.TAP)) }
        view.setOnRecoveryAction { startActivity(MainActivity.recoveryIntent(this, it)) }
        view.setOnDismissError { surface?.clearError() }
        view.setOnCopyRecovery {
            scope.launch {
                val text = withContext(Dispatchers.IO) { app.content.recovery.latest()?.text } ?: return@launch
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("响牍结果", text))
            }
        }
        view.setOnSwitchKeyboard {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !switchToNextInputMethod(false)) {
                getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
            }
        }
        view.setOnHideKeyboard { keyboardController?.suspendForHide(); requestHideSelf(0) }
        view.setOnDebugDeliveryTest {
            val request = newRequest(SessionMode.DICTATION, RecordingInteraction.TAP)
            scope.launch { DebugDeliverFixedTextDelivery(this@XiangduInputMethodService, request)() }
        }
        view.render(app.dictation.state.value)
        return view
    }

    /** A new editor, rather than the same one restarting, ends this keyboard's voice session and drops the draft. */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        val before = editorIdentity.generation
        if (editorIdentity.bind(currentInputConnection, restarting) != before) {
            interrupt("EDITOR_CHANGED", VoiceTraceStage.EDITOR_CHANGED)
            keyboardController?.reset()
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        keyboardController?.let { if (!it.resumeAfterHide()) it.reset() }
        sensitive = info != null && SensitiveEditorPolicy.isSensitive(info.inputType, info.privateImeOptions)
        surface?.run {
            setEditorInfo(info)
            setSensitive(sensitive)
            setDebugContext(serviceId, inputViewId, editorIdentity.generation)
            ensureKeyboardRendered("start-input-view")
            render(app.dictation.state.value)
        }
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        keyboardController?.onUpdateSelection(newSelStart, newSelEnd, candidatesStart, candidatesEnd)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        surface?.cancelDeleteRepeat()
        keyboardController?.suspendForHide()
        super.onFinishInputView(finishingInput)
    }

    override fun onWindowShown() {
        super.onWindowShown()
        windowShown = true
    }

    override fun onWindowHidden() {
        windowShown = false
        interrupt("INPUT_HIDDEN", VoiceTraceStage.INPUT_HIDDEN)
        invalidatePendingHold()
        updateRecordingScreen(app.dictation.state.value)
        super.onWindowHidden()
    }

    override fun onFinishInput() {
        interrupt("INPUT_FINISHED", null)
        editorIdentity.finish()
        candidateRuntime.reset()
        voiceKeyRequest = null
        super.onFinishInput()
    }

    override fun onDestroy() {
        interrupt("IME_DESTROYED", null)
        abandonAudioFocus()
        unregisterReceiver(receiver)
        candidateRuntime.close()
        scope.cancel()
        keyboardController = null
        surface = null
        super.onDestroy()
    }

    internal fun prepareNineKey() {
        scope.launch(Dispatchers.IO) {
            // The engine records a failure itself, so the controller learns of it from the lookup.
            runCatching { bundled.prepareNineKey() }
            withContext(Dispatchers.Main) { NineKeyPreparedNotifier(this@XiangduInputMethodService)() }
        }
    }

    /** A hold still waiting on the gesture or the permission no longer counts as held. */
    internal fun invalidatePendingHold() {
        holdGestureActive = false
    }

    internal fun updateRecordingScreen(state: DictationState) {
        val window = window?.window ?: return
        if (VoiceLifecyclePolicy.keepScreenOn(state, inputActive, windowShown)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    internal fun logLifecycle(event: String, detail: String) {
        Log.d("XiangduIme", "$event $detail")
    }

    internal fun abandonAudioFocus() {
        val request = audioFocus ?: return
        audioFocus = null
        getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(request)
    }

    /** Refuses a result once its editor has changed or closed. */
    internal fun deliverySinkFor(request: PendingVoiceRequest): DeliverySink = ImeDeliverySink { text ->
        val connection = request.connection
        connection != null && editorIdentity.isCurrent(request.editorGeneration, connection) &&
            connection.commitText(text, 1).also { if (it) keyboardController?.onVoiceDelivered(connection) }
    }

    private fun newRequest(mode: SessionMode, interaction: RecordingInteraction, pressUptimeMs: Long? = null) =
        PendingVoiceRequest(editorIdentity.generation, currentInputConnection, mode, interaction, pressUptimeMs)

    private fun ownSession() = voiceKeyRequest?.requestId.let { it != null && it == app.dictation.currentSessionId }

    private fun confirmPress(interaction: RecordingInteraction) {
        val request = voiceKeyRequest ?: return
        voiceKeyRequest = request.copy(interaction = interaction)
        pendingPermission = pendingPermission?.takeIf { it.requestId == request.requestId }?.copy(interaction = interaction)
        app.dictation.confirmPress(request.requestId, interaction)
    }

    /** Ends this keyboard's session for a lifecycle reason that VoiceLifecyclePolicy names. */
    private fun interrupt(code: String, stage: VoiceTraceStage?) {
        if (!ownSession()) return
        stage?.let { DebugVoiceTrace.record(this, it, sessionId = app.dictation.currentSessionId, editorGeneration = editorIdentity.generation) }
        app.dictation.cancel(code)
    }

    /** Makes the request this keyboard's current one; asks for the microphone first when it is missing, and for exclusive audio focus. */
    private fun startVoice(request: PendingVoiceRequest) {
        voiceKeyRequest = request
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingPermission = VoicePermissionToken(request.requestId, request.mode, request.interaction, request.editorGeneration)
            startActivity(VoicePermissionActivity.intent(this, request.requestId))
            return
        }
        if (!requestAudioFocus()) {
            surface?.showError(DictationState.Failed(request.requestId, "AUDIO_FOCUS_UNAVAILABLE", true, request.mode, request.interaction))
            return
        }
        val started = app.dictation.start(
            deliverySinkFor(request), request.mode, request.interaction,
            request.editorGeneration, request.requestId, request.pressUptimeMs,
        )
        if (!started) abandonAudioFocus()
    }

    private fun requestAudioFocus(): Boolean {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).build())
            .setOnAudioFocusChangeListener { change ->
                if (change < 0) interrupt("AUDIO_INTERRUPTED", VoiceTraceStage.AUDIO_FOCUS_LOST)
            }
            .build()
        val granted = getSystemService(AudioManager::class.java)?.requestAudioFocus(request) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) audioFocus = request
        return granted
    }

    private fun onPermissionResult(requestId: String?, granted: Boolean) {
        val token = pendingPermission?.takeIf { it.requestId == requestId } ?: return
        pendingPermission = null
        if (!granted) {
            DebugVoiceTrace.record(this, VoiceTraceStage.MICROPHONE_PERMISSION_DENIED, requestId = requestId)
            surface?.showError(DictationState.Failed(token.requestId, "MICROPHONE_PERMISSION_REQUIRED", true, token.mode, token.interaction))
            return
        }
        val request = voiceKeyRequest?.takeIf { it.requestId == token.requestId } ?: return
        if (VoicePermissionResumeGate.allowsResume(token, requestId, editorIdentity.generation, inputActive, sensitive, holdGestureActive)) {
            startVoice(request.copy(interaction = token.interaction, pressUptimeMs = null))
        }
    }
}
