/*
 * Builds an input-method keyboard view as a vertical stack of three parts: a composition bar, a
 * context strip, and a fixed-height deck host. The context strip holds either a toolbar or a
 * candidate bar, next to a hide button. The deck host holds the key area, with an
 * expanded-candidates panel layered over it. Every state change passes through render(), which
 * swaps in a new KeyboardRenderState, refreshes the bars and picks the context-strip mode. It then
 * calls ensureKeyboardRendered, which rebuilds the key area only when a signature of
 * layout-relevant state changes or the live hierarchy no longer matches the expected shape. Key
 * handlers read the current state at tap time and forward work to the bound
 * KeyboardInputController or to outward callbacks. The alphabet mode and the Chinese layout choice
 * are persisted in a private SharedPreferences file.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.pelvavex.xiangdu.R
import com.pelvavex.xiangdu.ui.theme.KeyboardTokens
import com.pelvavex.xiangdu.ui.theme.XiangduTokens
import com.pelvavex.xiangdu.ui.theme.xdDp
import com.pelvavex.xiangdu.ui.theme.xdSurface
import java.util.concurrent.atomic.AtomicLong

/**
 * Key handlers null-check the controller, so keys do nothing until bindController supplies one;
 * the host reacts to the nullable callbacks declared below.
 */
class NormalKeyboardSurface(context: Context) : LinearLayout(context) {
    /**
     * Holds the "alphabet" mode and the Chinese layout choice; setEditorInfo and syncChineseLayout
     * read them, setKeyboardMode and the layout menu write them.
     */
    private val preferences = context.getSharedPreferences("keyboard-layout", Context.MODE_PRIVATE)
    private val editingBar = KeyboardCompositionBar(context)
    private val toolbar = KeyboardToolbarView(context)
    private val candidates = CandidateBarView(context)
    private val contextStrip = FrameLayout(context)
    /**
     * Sits in the right 48dp of the context strip.
     */
    private val hideButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_keyboard_hide)
        imageTintList = ColorStateList.valueOf(KeyboardTokens.secondaryInk)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(10), dp(10), dp(10), dp(10))
        background = context.xdSurface(KeyboardTokens.deck, 9)
        minimumHeight = 0
        minimumWidth = 0
        contentDescription = "收起键盘"
        // Collapses the expanded panel before handing off to the host, so the panel is not left
        // open over the deck.
        setOnClickListener {
            collapseCandidates()
            onHideKeyboard?.invoke()
        }
    }
    /**
     * Fixed-height container whose first child is the key area and whose later child is the
     * expanded-candidates overlay, so the overlay draws on top.
     */
    private val keyHost = FrameLayout(context)
    /**
     * Replaced wholesale by ensureKeyboardRendered, so never keep a reference to an old instance;
     * it starts empty with PINYIN padding and gets its keys from the build at the end of init.
     */
    private var keyArea = newKeyArea()
    private val expandedCandidates = ExpandedCandidatesView(context).apply {
        isVisible = false
    }
    private var controller: KeyboardInputController? = null
    /**
     * Last state passed to render; key closures read it at tap time, not at build time, so they
     * see current shift, mode and lookup.
     */
    private var display = KeyboardRenderState()
    /**
     * Uptime in milliseconds of the previous shift tap; 0 means no tap yet, which blocks a double
     * tap on the first press.
     */
    private var lastShiftTap = 0L
    /**
     * Shared AtomicLong counter, so the first surface created in the process gets 1 and each later
     * one the next number.
     */
    val surfaceInstanceId = nextSurfaceId.incrementAndGet()
    private var serviceInstanceId = "unbound"
    private var inputViewInstanceId = 0L
    private var editorGeneration = 0L
    /**
     * Null until the first rebuild; comparing it with a fresh signature decides whether the deck
     * must be rebuilt.
     */
    private var renderedSignature: KeyRenderSignature? = null
    /**
     * At most one pending listener is registered at a time; scheduleLayoutRecovery and
     * clearPendingLayoutRecovery both rely on this field.
     */
    private var pendingLayoutRecovery: OnLayoutChangeListener? = null
    /**
     * Points at the backspace key most recently built by iconKey; a rebuild replaces it, so
     * cancelDeleteRepeat only reaches the key in the current deck.
     */
    private var activeDeleteKey: DeleteRepeatKey? = null
    /**
     * Kept so an open layout menu can be dismissed when choosing a layout stops being allowed, or
     * when the view detaches.
     */
    private var layoutMenu: PopupMenu? = null

    /**
     * Host-supplied hooks; each one left null is simply skipped when its event fires.
     */
    var onAssistant: (() -> Unit)? = null
    var onDebugDeliveryTest: (() -> Unit)? = null
    var onSwitchKeyboard: (() -> Unit)? = null
    var onVoiceTap: (() -> Unit)? = null
    var onVoiceDown: ((Long) -> Unit)? = null
    var onVoiceHoldStart: (() -> Unit)? = null
    var onVoiceHoldEnd: (() -> Unit)? = null
    var onVoiceHoldCancel: (() -> Unit)? = null
    var onVoiceGestureCancelled: (() -> Unit)? = null
    var onHoldCancelZoneChanged: ((Boolean) -> Unit)? = null
    var onHeightChanged: (() -> Unit)? = null
    var onHideKeyboard: (() -> Unit)? = null
    var onEnglishSuggestionSelected: ((Int) -> Unit)? = null

    /**
     * Passes straight through to the candidate bar, so the surface stores no separate copy.
     */
    internal var onCandidatesDrawn: ((PinyinLookup) -> Unit)?
        get() = candidates.onCandidatesDrawn
        set(value) {
            candidates.onCandidatesDrawn = value
        }

    /**
     * 281 is the 46dp context strip plus the 235dp deck; a visible composition bar adds 40, giving
     * 321.
     */
    val preferredHeightDp: Int
        get() = (if (editingBar.visibility != GONE) 40 else 0) + 281

    init {
        orientation = VERTICAL
        setBackgroundColor(KeyboardTokens.deck)
        // The toolbar and candidate bar overlap in the same area left of the hide button;
        // applyRender keeps exactly one of them visible.
        contextStrip.addView(toolbar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            rightMargin = dp(48)
        })
        contextStrip.addView(candidates, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            rightMargin = dp(48)
        })
        contextStrip.addView(hideButton, FrameLayout.LayoutParams(
            dp(48),
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.END
        ))
        // Starts with the toolbar showing until the first render picks a strip mode.
        candidates.isVisible = false
        addView(editingBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))
        addView(contextStrip, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)))
        addView(keyHost, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, deckHeight()))
        keyHost.addView(keyArea, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            deckHeight()
        ))
        // Same height as the deck; its width is set later to the signature width in
        // ensureKeyboardRendered, and the gravity centres it when that width is narrower than the
        // host.
        keyHost.addView(expandedCandidates, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            deckHeight(),
            Gravity.CENTER_HORIZONTAL
        ))

        // Sensitivity and assistant availability are checked again at tap time, because the
        // display state may have changed since the toolbar was wired.
        toolbar.onAssistant = { if (!display.sensitive && display.assistantEnabled) onAssistant?.invoke() }
        toolbar.onSwitchKeyboard = { onSwitchKeyboard?.invoke() }
        toolbar.onChooseLayout = ShowLayoutMenuAction(this)
        toolbar.onDebugDeliveryTest = { if (!display.sensitive) onDebugDeliveryTest?.invoke() }
        candidates.setOnEnglishSuggestionClickListener { onEnglishSuggestionSelected?.invoke(it) }
        // Opens only when the screen is not sensitive, the lookup has settled and the strip is
        // showing Chinese candidates; otherwise the tap is ignored.
        candidates.onExpandCandidates = {
            if (
                !display.sensitive &&
                !display.lookup.pending &&
                !display.lookup.loading &&
                ContextStripResolver.resolve(display) ==
                    ContextStripMode.CHINESE_CANDIDATES
            ) {
                // Stops any held backspace repeat before the overlay covers the deck, and hides
                // the deck's keys from accessibility while the panel is open.
                cancelDeleteRepeat()
                expandedCandidates.show(display.lookup)
                expandedCandidates.isVisible = true
                keyArea.importantForAccessibility =
                    IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }
        candidates.onCandidateLongClick = ShowCandidateMenuAction(this)
        expandedCandidates.onCandidateLongClick = ShowCandidateMenuAction(this)
        // Picks made in the panel go to the controller with their position; the controller
        // property is read at tap time, so rebinding takes effect at once.
        expandedCandidates.onCandidate = { position, value ->
            controller?.selectCandidate(position, value)
        }
        expandedCandidates.onCollapse = {
            collapseCandidates()
        }
        editingBar.onCursor = { controller?.moveCompositionCursor(it) }
        editingBar.onSeparator = { controller?.insertSeparator() }
        editingBar.onRaw = { controller?.commitRaw() }
        editingBar.onSpelling = { spelling, expected ->
            controller?.selectNineKeySpelling(spelling, expected)
        }
        editingBar.onReselect = { controller?.reselectLastCommit() }
        // Punctuation can change whether the next character should be capitalised, so the
        // automatic shift is worked out again after sending it.
        editingBar.onShortcut = {
            controller?.punctuation(it)
            updateAutomaticShift()
        }
        // Builds the first deck right away; before attach the width is 0, so the display width
        // stands in and no layout recovery is scheduled.
        ensureKeyboardRendered("created")
    }

    /**
     * Shows a menu only when a controller is bound, the screen is not sensitive, and the lookup is
     * the exact same instance the controller last produced; index must also have a learning key.
     */
    internal fun showCandidateMenu(index: Int, expected: PinyinLookup, anchor: View) {
        val currentController = controller ?: return
        // The identity check drops long presses that come from a lookup the controller has since
        // replaced.
        if (display.sensitive || currentController.lastLookup !== expected) return
        if (currentController.candidateLearningKey(index) == null) return
        val preferred = currentController.isPreferred(index)
        PopupMenu(context, anchor).apply {
            // The prefer or unprefer item appears only if the candidate can be preferred or
            // already is; clicking it flips the current flag, and its Boolean result becomes the
            // click-handled result.
            if (currentController.canPrefer(index) || preferred) {
                menu.add(if (preferred) "取消优先" else "优先显示").setOnMenuItemClickListener {
                    currentController.updateCandidatePreference(
                        index,
                        expected,
                        !preferred
                    )
                }
            }
            // The forget item is always offered once the earlier guards pass.
            menu.add("清除该词学习记录").setOnMenuItemClickListener {
                currentController.forgetCandidate(index, expected)
            }
            show()
        }
    }

    /**
     * Lists the two Chinese layouts and checks the one currently in display; it returns early
     * without a controller or when canChooseLayout is false.
     */
    internal fun showLayoutMenu(anchor: View) {
        val activeController = controller ?: return
        if (!canChooseLayout()) return
        val options = listOf(
            ChineseKeyboardLayout.QWERTY to "26 键拼音",
            ChineseKeyboardLayout.NINE_KEY to "九键拼音"
        )
        PopupMenu(context, anchor).apply {
            options.forEach { (layout, label) ->
                menu.add(label).apply {
                    isCheckable = true
                    isChecked = display.chineseLayout == layout
                    setOnMenuItemClickListener {
                        // The menu can outlive state changes, so the click checks again that the
                        // same controller is bound and that choosing is still allowed. It persists
                        // and renders only if the controller accepts the layout.
                        if (
                            controller === activeController &&
                            canChooseLayout() &&
                            activeController.setChineseLayout(layout)
                        ) {
                            // Stores the enum name; syncChineseLayout later compares the stored
                            // string against NINE_KEY.name.
                            preferences.edit().putString(CHINESE_LAYOUT_PREFERENCE, layout.name).apply()
                            render(display.copy(chineseLayout = layout))
                        }
                        // Always reports the click as handled, even when the change was refused.
                        true
                    }
                }
            }
            // Clears the field only if it still refers to this menu, so dismissing an older menu
            // cannot forget a newer one.
            setOnDismissListener {
                if (layoutMenu === this) layoutMenu = null
            }
            show()
            layoutMenu = this
        }
    }

    /**
     * Layout choice is offered only in PINYIN mode in a TEXT editor, when not sensitive, with a
     * controller bound and no composition input.
     */
    private fun canChooseLayout(): Boolean =
        controller != null && display.mode == KeyboardMode.PINYIN &&
            display.editorProfile.kind == EditorKeyboardKind.TEXT &&
            !display.sensitive && display.lookup.input.isEmpty()

    /**
     * Collapses the panel first, because its positions belong to the previous controller's lookup.
     * Null fields from a missing controller fall back to the current display values.
     */
    internal fun bindController(value: KeyboardInputController?) {
        collapseCandidates()
        controller = value
        // The listener reads the controller property at click time instead of capturing value.
        candidates.setOnCandidateClickListener { index, lookup ->
            controller?.selectCandidate(index, lookup)
        }
        render(
            display.copy(
                mode = value?.mode ?: display.mode,
                lookup = value?.lastLookup ?: display.lookup,
                chineseLayout = value?.chineseLayout ?: display.chineseLayout
            )
        )
    }

    /**
     * Turning sensitivity on asks the controller to drop nine-key. Turning it off restores the
     * stored layout for the current editor, and the render then takes whatever layout the
     * controller ended up with.
     */
    fun setSensitive(value: Boolean) {
        if (value) {
            controller?.disableNineKeyForEditor()
        } else {
            syncChineseLayout(display.editorProfile)
        }
        render(
            display.copy(
                sensitive = value,
                chineseLayout = controller?.chineseLayout ?: display.chineseLayout
            )
        )
    }

    /**
     * Picks NINE_KEY only when the editor kind is TEXT and the stored string equals NINE_KEY's
     * name. A missing or different value, or any other editor kind, gives QWERTY. For example, a
     * stored nine-key choice in a non-text editor yields QWERTY. The preference itself is not
     * rewritten, so a later text editor gets nine-key again.
     */
    private fun syncChineseLayout(profile: KeyboardEditorProfile) {
        val stored = preferences.getString(
            CHINESE_LAYOUT_PREFERENCE,
            ""
        ) == ChineseKeyboardLayout.NINE_KEY.name
        controller?.setChineseLayout(
            if (profile.kind == EditorKeyboardKind.TEXT && stored) {
                ChineseKeyboardLayout.NINE_KEY
            } else {
                ChineseKeyboardLayout.QWERTY
            }
        )
    }

    /**
     * Runs on each new editor. It collapses the panel, works out the editor profile, chooses the
     * mode and layout, and renders with a fresh shift, editor action and profile.
     */
    fun setEditorInfo(info: EditorInfo?) {
        collapseCandidates()
        val profile = KeyboardEditorProfile.from(info)
        // Only the exact string "LATIN" selects LATIN; a missing or other value means PINYIN.
        val requestedMode = if (preferences.getString("alphabet", "PINYIN") == "LATIN") {
            KeyboardMode.LATIN
        } else {
            KeyboardMode.PINYIN
        }
        // The mode changes only when no raw composition is pending; with no controller this is
        // true, but the safe call then does nothing.
        if (controller?.composition?.raw.isNullOrEmpty()) {
            controller?.setMode(profile.initialMode(requestedMode))
        }
        syncChineseLayout(profile)
        // Without a controller, the profile's own choice of mode is used for display.
        val effectiveMode = controller?.mode ?: profile.initialMode(requestedMode)
        // In LATIN mode a nonzero caps mode at the cursor starts the editor with one-shot shift;
        // any other case starts with shift off.
        val automaticShift =
            effectiveMode == KeyboardMode.LATIN &&
                (controller?.cursorCapsMode(profile.capsMode) ?: 0) != 0
        render(
            display.withKeyboardMode(effectiveMode).copy(
                englishShiftArmed = false,
                shift = if (automaticShift) KeyboardShift.ONCE else KeyboardShift.OFF,
                editorProfile = profile,
                editorAction = resolveEnterAction(info),
                chineseLayout = controller?.chineseLayout ?: display.chineseLayout
            )
        )
    }

    /**
     * Idempotent: it returns at once when the panel is hidden, so clearing and restoring deck
     * accessibility happen only on a real collapse.
     */
    fun collapseCandidates() {
        if (!expandedCandidates.isVisible) return
        expandedCandidates.isVisible = false
        expandedCandidates.clear()
        keyArea.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
    }

    /**
     * Keeps the mode and layout in line with the controller whenever a new lookup arrives.
     */
    fun showCandidates(lookup: PinyinLookup) {
        render(
            display.withKeyboardMode(controller?.mode ?: display.mode).copy(
                lookup = lookup,
                chineseLayout = controller?.chineseLayout ?: display.chineseLayout
            )
        )
    }

    /**
     * Wraps each render in a trace stage; the work itself happens in applyRender.
     */
    fun render(next: KeyboardRenderState) {
        PinyinRuntimeTrace.stage("ui_apply_render") { applyRender(next) }
    }

    /**
     * Order matters here: display is assigned first, because canChooseLayout and the key builders
     * read it. previousHeight is taken before editingBar.show, so a visibility change made by show
     * fires onHeightChanged.
     */
    private fun applyRender(next: KeyboardRenderState) {
        val previous = display
        display = next
        val previousHeight = preferredHeightDp
        editingBar.show(
            value = next.lookup.input,
            position = controller?.composition?.cursor ?: next.lookup.input.length,
            canReselect = controller?.canReselect == true,
            symbols = next.editorProfile.shortcuts,
            sensitive = next.sensitive,
            nineKey = if (next.nineKey) next.lookup else null
        )
        val canChooseLayout = canChooseLayout()
        // Closes an open layout menu as soon as the new state forbids choosing a layout.
        if (!canChooseLayout) layoutMenu?.dismiss()
        toolbar.showLayoutPicker(canChooseLayout)
        if (previousHeight != preferredHeightDp) onHeightChanged?.invoke()
        toolbar.setAssistantEnabled(!next.sensitive && next.assistantEnabled)
        val mode = ContextStripResolver.resolve(next)
        // Identity, not equality: an equal but newly created lookup still counts as changed and is
        // redrawn.
        val lookupChanged = next.lookup !== previous.lookup
        val previousMode = ContextStripResolver.resolve(previous)
        // Leaving candidate mode collapses the panel. If nine-key candidates were showing, the bar
        // is also reset with an empty lookup, so stale entries are not kept in it.
        if (mode != ContextStripMode.CHINESE_CANDIDATES) {
            collapseCandidates()
            if (
                previousMode == ContextStripMode.CHINESE_CANDIDATES &&
                previous.nineKey
            ) {
                candidates.show(PinyinLookup("", ""))
            }
        } else if (lookupChanged && expandedCandidates.isVisible) {
            if (
                next.nineKey &&
                previous.nineKey &&
                previous.lookup.sameNineKeyInput(next.lookup)
            ) {
                expandedCandidates.refresh(next.lookup)
            } else {
                collapseCandidates()
            }
        }
        // The candidate bar also shows English suggestions, so it stays visible in both
        // non-toolbar modes.
        toolbar.isVisible = mode == ContextStripMode.TOOLBAR
        candidates.isVisible = mode != ContextStripMode.TOOLBAR
        when (mode) {
            ContextStripMode.CHINESE_CANDIDATES -> {
                // Redraws only on a new lookup or on entering this mode, so unrelated state
                // changes do not redraw the bar.
                if (lookupChanged || previousMode != mode) {
                    candidates.show(next.lookup, next.nineKey)
                }
            }
            ContextStripMode.ENGLISH_SUGGESTIONS -> {
                // Suggestions are compared with equals, so a structurally equal list is not
                // redrawn.
                if (
                    next.englishSuggestions != previous.englishSuggestions ||
                    previousMode != mode
                ) candidates.showEnglishSuggestions(next.englishSuggestions)
            }
            ContextStripMode.TOOLBAR -> Unit
        }
        // The editor-action key is patched after any rebuild, so it always updates the deck that
        // is currently attached.
        ensureKeyboardRendered("state")
        updateEditorActionKey()
    }

    /**
     * A real width makes the pending recovery listener unneeded; the width change also feeds the
     * signature, which may trigger a rebuild.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (width > 0) clearPendingLayoutRecovery()
        ensureKeyboardRendered("size")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ensureKeyboardRendered("attached")
    }

    /**
     * Tears down menus, pending listeners, delete repeat and the panel before detaching, so none
     * of them outlive the window.
     */
    override fun onDetachedFromWindow() {
        layoutMenu?.dismiss()
        clearPendingLayoutRecovery()
        cancelDeleteRepeat()
        collapseCandidates()
        super.onDetachedFromWindow()
    }

    fun cancelDeleteRepeat() {
        activeDeleteKey?.cancelGesture()
    }

    fun setDebugContext(serviceId: String, inputViewId: Long, generation: Long) {
        serviceInstanceId = serviceId
        inputViewInstanceId = inputViewId
        editorGeneration = generation
    }

    // Rebuilds the key deck whenever its hierarchy no longer matches the current render state.
    fun ensureKeyboardRendered(reason: String = "lifecycle") {
        // Before layout the width is 0; a one-time recovery is scheduled, but the build still goes
        // ahead using the display-width fallback in contentWidthDp.
        if (width <= 0) scheduleLayoutRecovery()
        val signature = keyRenderSignature()
        // The current deck is valid only if it is still attached to keyHost, visible, at deck
        // height, and passes the structural check for the signature's mode.
        val childValid = keyArea.parent === keyHost &&
            keyArea.isVisible &&
            keyArea.layoutParams != null &&
            keyArea.layoutParams.height == deckHeight() &&
            hasExpectedStructure(keyArea, signature.mode)
        // The panel width is synced on every call, even when no rebuild follows.
        if (expandedCandidates.layoutParams.width != dp(signature.widthDp)) {
            expandedCandidates.updateLayoutParams {
                width = dp(signature.widthDp)
            }
        }
        // The common path: an unchanged signature and an intact deck mean no work is needed.
        if (renderedSignature == signature && childValid) return
        val kind = if (childValid) "signature" else "structure"
        if (!childValid && renderedSignature != null) {
            log("KEYBOARD_INVARIANT_BROKEN", "rows=${keyArea.childCount}")
        }
        log("KEYBOARD_REBUILD", "$reason/$kind rows=${keyArea.childCount}")
        // The replacement is fully built and checked before the old deck is removed; a structure
        // mismatch throws IllegalStateException from check and leaves the old deck in place.
        val replacement = newKeyArea(signature.mode)
        buildKeys(replacement, signature.widthDp)
        check(hasExpectedStructure(replacement, signature.mode)) { "Incomplete keyboard key hierarchy" }

        // Reinserting at the same index keeps the expanded panel above the deck; a deck missing
        // from keyHost throws instead.
        val index = keyHost.indexOfChild(keyArea)
        check(index >= 0) { "Keyboard deck is not attached to its surface" }
        keyHost.removeViewAt(index)
        keyHost.addView(
            replacement,
            index,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                deckHeight()
            )
        )
        keyArea = replacement
        // Carries the open panel's accessibility hiding over to the new deck.
        keyArea.importantForAccessibility = if (expandedCandidates.isVisible) {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
        renderedSignature = signature
        log("KEYBOARD_RENDER", "rows=${keyArea.childCount}")
    }

    // Re-renders once the attached view has been laid out with a real width.
    private fun scheduleLayoutRecovery() {
        // Does nothing when detached or when a listener is already pending.
        if (!isAttachedToWindow || pendingLayoutRecovery != null) return
        pendingLayoutRecovery = object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Ignores callbacks from a listener that has since been replaced, after detach, or
                // while the width is still 0; it runs once the width becomes real.
                if (
                    pendingLayoutRecovery !== this ||
                    !isAttachedToWindow ||
                    width <= 0
                ) return
                clearPendingLayoutRecovery()
                ensureKeyboardRendered("deferred-layout")
            }
        }.also { addOnLayoutChangeListener(it) }
    }

    private fun clearPendingLayoutRecovery() {
        pendingLayoutRecovery?.let(::removeOnLayoutChangeListener)
        pendingLayoutRecovery = null
    }

    /**
     * Gathers every input that changes which keys are built or how they look. Density is included
     * so a density change forces a rebuild at the same dp width. The symbol page is fixed to
     * PRIMARY outside SYMBOLS, so page changes there do not rebuild. The editor action is reduced
     * to a string so custom labels compare by value. The englishShiftArmed field is filled from
     * display.uppercase.
     */
    private fun keyRenderSignature(): KeyRenderSignature =
        KeyRenderSignature(
            widthDp = contentWidthDp(),
            densityDpi = resources.displayMetrics.densityDpi,
            mode = display.mode,
            symbolReturnMode = display.symbolReturnMode,
            symbolPage = if (display.mode == KeyboardMode.SYMBOLS) {
                display.symbolPage
            } else {
                SymbolPage.PRIMARY
            },
            englishShiftArmed =
                display.uppercase,
            shift = display.shift,
            editorProfile = display.editorProfile,
            sensitive = display.sensitive,
            voiceEnabled = display.voiceEnabled,
            editorAction = when (val action = display.editorAction) {
                is ResolvedEditorAction.Standard -> "standard:${action.action}"
                is ResolvedEditorAction.Custom -> "custom:${action.actionId}:${action.label}"
                ResolvedEditorAction.Newline -> "newline"
                ResolvedEditorAction.NewlineFallback -> "enter"
            },
            nineKey = display.nineKey
        )

    /**
     * Walks the deck and confirms it matches what buildKeys would produce for the current state.
     * Nine-key decks use their own check; the numeric layout checks only counts; letter and symbol
     * decks check tags, visibility, types, enabled state and listeners for each child.
     */
    private fun hasExpectedStructure(area: LinearLayout, mode: KeyboardMode): Boolean {
        if (display.nineKey) return hasExpectedNineKeyStructure(area)
        if (numericLayout()) {
            // Four rows plus three gaps make 7 children; rows sit at even indices and each must
            // hold 4 keys.
            if (area.childCount != 7) return false
            return (0..3).all {
                val row = area.getChildAt(it * 2) as? LinearLayout
                row?.childCount == 4
            }
        }
        // The letter and symbol deck has the same 7 children: first row, gap, second row, gap,
        // third row, gap, bottom row.
        if (area.childCount != 7) return false
        val rowTags = keyRows()
        // Built from the same keyRows data as the deck. The QWERTY second row has 9 keys, so it
        // expects spacer, 9 keys, spacer, which is 11 children. The third row expects shift or
        // page switch, 7 keys and backspace, which is 9.
        val expectedRows = listOf(
            expectedLetterRow(rowTags[0], characterTags(mode, rowTags[0])),
            expectedLetterRow(rowTags[1], characterTags(mode, rowTags[1])),
            listOf(
                if (mode == KeyboardMode.SYMBOLS) {
                    KeyboardNodeTag(KeyboardNodeRole.SYMBOL_PAGE, display.symbolPage.switchLabel)
                } else {
                    KeyboardNodeTag(KeyboardNodeRole.SHIFT)
                }
            ) + characterTags(mode, rowTags[2]) +
                KeyboardNodeTag(KeyboardNodeRole.BACKSPACE),
            listOf(
                KeyboardNodeRole.NUMBERS,
                KeyboardNodeRole.KEY_GAP,
                KeyboardNodeRole.LANGUAGE,
                KeyboardNodeRole.KEY_GAP,
                KeyboardNodeRole.PUNCTUATION_LEFT,
                KeyboardNodeRole.KEY_GAP,
                KeyboardNodeRole.SPACE,
                KeyboardNodeRole.KEY_GAP,
                KeyboardNodeRole.VOICE,
                KeyboardNodeRole.KEY_GAP,
                KeyboardNodeRole.PUNCTUATION_RIGHT,
                KeyboardNodeRole.KEY_GAP,
                KeyboardNodeRole.EDITOR_ACTION
            ).map(::KeyboardNodeTag)
        )
        val rowRoles = listOf(
            KeyboardNodeRole.FIRST_ROW,
            KeyboardNodeRole.SECOND_ROW,
            KeyboardNodeRole.THIRD_ROW,
            KeyboardNodeRole.BOTTOM_ROW
        )
        // Collects the role of each matched child, used by the count check at the end.
        val actualRoles = mutableListOf<KeyboardNodeRole>()
        repeat(4) { rowIndex ->
            val row = area.getChildAt(rowIndex * 2) as? LinearLayout ?: return false
            if (
                row.parent !== area ||
                row.tag != KeyboardNodeTag(rowRoles[rowIndex]) ||
                !row.isVisible ||
                row.childCount != expectedRows[rowIndex].size
            ) return false
            // The bottom row is 54dp; the other rows use letterRowHeightPx, which is 45dp for
            // letters and 49dp for symbols.
            val expectedHeight = if (rowIndex == 3) dp(54) else letterRowHeightPx()
            if (row.layoutParams?.height != expectedHeight) return false
            expectedRows[rowIndex].forEachIndexed { index, expected ->
                val child = row.getChildAt(index)
                val role = expected.role
                actualRoles += role
                // The voice key's enabled state must equal not-sensitive and voice-enabled, so a
                // stale enabled state makes the deck invalid and forces a rebuild.
                if (
                    child.tag != expected ||
                    !child.isVisible ||
                    child.parent !== row ||
                    (role == KeyboardNodeRole.VOICE &&
                        (child !is VoiceWaveKey ||
                            child.isEnabled !=
                            (!display.sensitive && display.voiceEnabled))) ||
                    (role == KeyboardNodeRole.SHIFT &&
                        (child !is ImageButton ||
                            !child.isEnabled ||
                            !child.hasOnClickListeners())) ||
                    (role == KeyboardNodeRole.BACKSPACE &&
                        (child !is DeleteRepeatKey ||
                            !child.isEnabled ||
                            !child.hasOnClickListeners())) ||
                    ((
                        role == KeyboardNodeRole.CHARACTER ||
                            role == KeyboardNodeRole.EDITOR_ACTION ||
                            role == KeyboardNodeRole.NUMBERS ||
                            role == KeyboardNodeRole.LANGUAGE ||
                            role == KeyboardNodeRole.PUNCTUATION_LEFT ||
                            role == KeyboardNodeRole.PUNCTUATION_RIGHT ||
                            role == KeyboardNodeRole.SPACE ||
                            role == KeyboardNodeRole.SYMBOL_PAGE
                    ) && (
                        child !is Button ||
                            !child.isEnabled ||
                            !child.hasOnClickListeners()
                    ))
                ) return false
            }
            // The gaps sit at odd indices 1, 3 and 5 and must have the height rowGapPx gives for
            // the row they follow.
            if (rowIndex < 3) {
                val gap = area.getChildAt(rowIndex * 2 + 1)
                if (
                    gap.tag != KeyboardNodeTag(KeyboardNodeRole.ROW_GAP) ||
                    gap.parent !== area ||
                    gap.layoutParams?.height != rowGapPx(rowIndex)
                ) return false
            }
        }
        // Voice, backspace and editor action must each appear exactly once among the matched
        // roles.
        return listOf(
            KeyboardNodeRole.VOICE,
            KeyboardNodeRole.BACKSPACE,
            KeyboardNodeRole.EDITOR_ACTION
        ).all { role -> actualRoles.count { it == role } == 1 }
    }

    /**
     * Mirrors addCharacterKey's labelling: outside SYMBOLS with uppercase active, "q" is expected
     * as "Q"; symbol labels are never changed.
     */
    private fun characterTags(mode: KeyboardMode, labels: List<String>): List<KeyboardNodeTag> =
        labels.map { label ->
            KeyboardNodeTag(
                KeyboardNodeRole.CHARACTER,
                if (mode == KeyboardMode.SYMBOLS || !display.uppercase) label else label.uppercase()
            )
        }

    /**
     * The nine-key deck is grid row, gap and bottom row. The grid row holds the digit grid and
     * backspace, and the grid holds 3 rows with 2 gaps between them. In the bottom row, child 8 is
     * the voice key and child 12 the editor action.
     */
    private fun hasExpectedNineKeyStructure(area: LinearLayout): Boolean {
        if (area.childCount != 3) return false
        val gridRow = area.getChildAt(0) as? LinearLayout ?: return false
        val grid = gridRow.getChildAt(0) as? LinearLayout ?: return false
        val delete = gridRow.getChildAt(1) as? DeleteRepeatKey ?: return false
        val bottom = area.getChildAt(2) as? LinearLayout ?: return false
        val voice = bottom.getChildAt(8) as? VoiceWaveKey ?: return false
        if (
            gridRow.tag != KeyboardNodeTag(KeyboardNodeRole.NINE_KEY_GRID) ||
            gridRow.childCount != 2 ||
            grid.childCount != 5 ||
            delete.tag != KeyboardNodeTag(KeyboardNodeRole.BACKSPACE) ||
            !delete.isEnabled ||
            !delete.hasOnClickListeners() ||
            bottom.childCount != 13 ||
            bottom.tag != KeyboardNodeTag(KeyboardNodeRole.BOTTOM_ROW) ||
            bottom.getChildAt(12).tag != KeyboardNodeTag(KeyboardNodeRole.EDITOR_ACTION) ||
            voice.isEnabled != display.voiceEnabled
        ) return false
        // Digit rows sit at even grid indices; row r, column c expects digit r*3+c+1, so row 1,
        // column 2 must be tagged "6".
        return nineKeyRows.indices.all { rowIndex ->
            val row = grid.getChildAt(rowIndex * 2) as? LinearLayout ?: return false
            if (
                row.tag != KeyboardNodeTag(nineKeyRows[rowIndex]) ||
                row.childCount != 3
            ) return false
            (0..2).all { columnIndex ->
                val digit = rowIndex * 3 + columnIndex + 1
                val key = row.getChildAt(columnIndex) as? Button ?: return false
                key.tag == KeyboardNodeTag(KeyboardNodeRole.NINE_KEY_DIGIT, digit.toString()) &&
                    key.isEnabled && key.hasOnClickListeners()
            }
        }
    }

    /**
     * Rows shorter than 10 keys get a spacer on each side; a 10-key row is returned unchanged.
     */
    private fun expectedLetterRow(
        labels: List<String>,
        actual: List<KeyboardNodeTag>
    ): List<KeyboardNodeTag> {
        val spacers = KeyboardNodeTag(KeyboardNodeRole.SPACER)
        return if (labels.size < 10) listOf(spacers) + actual + spacers else actual
    }

    /**
     * A no-op for the current mode. The persisting lambda is handed to the controller's setMode;
     * without a controller it runs at once and the switch counts as accepted.
     */
    private fun setKeyboardMode(next: KeyboardMode) {
        if (next == display.mode) return
        // Persists the alphabet only for non-symbol modes in TEXT editors, so a trip through
        // symbols or a numeric editor keeps the stored choice.
        val commitPreference = {
            if (
                next != KeyboardMode.SYMBOLS &&
                display.editorProfile.kind == EditorKeyboardKind.TEXT
            ) {
                preferences.edit().putString("alphabet", next.name).apply()
            }
        }
        val accepted = controller?.setMode(next, commitPreference) ?: run {
            commitPreference()
            true
        }
        // If the controller refuses the mode, display is left untouched.
        if (!accepted) return
        // Takes the controller's resulting mode and last lookup, or an empty lookup when none,
        // then works out the automatic shift for the new mode.
        render(
            display.withKeyboardMode(controller?.mode ?: next).copy(
                lookup = controller?.lastLookup ?: PinyinLookup("", "")
            )
        )
        updateAutomaticShift()
    }

    /**
     * The numeric layout takes precedence over nine-key here, then letter and symbol decks follow.
     */
    private fun buildKeys(target: LinearLayout, rowWidthDp: Int) {
        if (numericLayout()) {
            buildNumericKeys(target, rowWidthDp)
            return
        }
        if (display.nineKey) {
            buildNineKeyKeys(target, rowWidthDp)
            return
        }
        // Adds children in the order first row, gap, second row, gap, third row, gap, bottom row,
        // which is the 7-child shape hasExpectedStructure expects.
        val rows = keyRows()
        addLetterRow(target, rows[0], rowWidthDp, KeyboardNodeRole.FIRST_ROW)
        addVerticalGap(target, 0)
        addLetterRow(target, rows[1], rowWidthDp, KeyboardNodeRole.SECOND_ROW)
        addVerticalGap(target, 1)
        addThirdRow(target, rows[2], rowWidthDp)
        addVerticalGap(target, 2)
        addBottomRow(target, rowWidthDp)
    }

    private fun buildNineKeyKeys(target: LinearLayout, rowWidthDp: Int) {
        // Three rows plus the two gaps between them; in letter modes that is 45*3+11+11 = 157dp.
        val gridHeightPx = letterRowHeightPx() * 3 + rowGapPx(0) + rowGapPx(1)
        // Forced left-to-right so the backspace column stays on the right in right-to-left
        // locales.
        val actionRow = newRow(KeyboardNodeRole.NINE_KEY_GRID).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        nineKeyRows.forEachIndexed { rowIndex, role ->
            val row = newRow(role).apply {
                setPadding(0, 0, 0, 0)
            }
            repeat(3) { column ->
                val label = NineKeyPad.labels[rowIndex * 3 + column]
                val key = label.first()
                textKey(
                    label,
                    KeyboardNodeRole.NINE_KEY_DIGIT,
                    isLetter = true,
                    primary = false
                ) {
                    controller?.handleNineKey(key)
                }.also {
                    it.tag = KeyboardNodeTag(KeyboardNodeRole.NINE_KEY_DIGIT, key.toString())
                    it.textSize = 14f
                    // The "1" key gets its own description; the other keys describe their full
                    // label.
                    it.contentDescription = if (key == '1') {
                        "1，分隔拼音音节"
                    } else {
                        "拼音按键 $label"
                    }
                }.also { row.addView(it, weightedParams(1f)) }
            }
            grid.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                letterRowHeightPx()
            ))
            if (rowIndex != 2) addVerticalGap(grid, rowIndex)
        }
        val deleteWidthPx = dp(48)
        actionRow.addView(grid, LinearLayout.LayoutParams(
            0,
            gridHeightPx,
            1f
        ).apply {
            // The grid is pushed right by the side width from the tokens minus the 48dp backspace
            // width.
            leftMargin = dp(KeyboardTokens.nineKeySideWidthDp(rowWidthDp)) - deleteWidthPx
        })
        actionRow.addView(iconKey(
            R.drawable.ic_keyboard_backspace,
            "删除",
            KeyboardNodeRole.BACKSPACE
        ) { controller?.delete() }, LinearLayout.LayoutParams(
            deleteWidthPx,
            gridHeightPx
        ).apply {
            leftMargin = dp(3)
            rightMargin = dp(3)
        })
        // The grid row has a fixed row width and the combined grid height, followed by a gap and
        // the shared bottom row.
        target.addView(actionRow, LinearLayout.LayoutParams(dp(rowWidthDp), gridHeightPx))
        addVerticalGap(target, 2)
        addBottomRow(target, rowWidthDp)
    }

    /**
     * The numeric pad is used only for numeric editors while in SYMBOLS mode.
     */
    private fun numericLayout() = display.editorProfile.numeric && display.mode == KeyboardMode.SYMBOLS

    /**
     * A 4x4 pad whose fourth column depends on the editor. Phone editors get "+", "*" and "#".
     * Otherwise the first row gets "-" if signed and the second "." if decimal, and an unused slot
     * is blank. A signed decimal field gives "-", "." and a blank.
     */
    private fun buildNumericKeys(target: LinearLayout, rowWidthDp: Int) {
        val profile = display.editorProfile
        val phone = profile.kind == EditorKeyboardKind.PHONE
        val rows = listOf(
            listOf("1", "2", "3", if (phone) "+" else if (profile.signed) "-" else ""),
            listOf("4", "5", "6", if (phone) "*" else if (profile.decimal) "." else ""),
            listOf("7", "8", "9", if (phone) "#" else ""),
            listOf("ABC", "0", "删除", actionLabel(display.editorAction))
        )
        val rowTags = listOf(
            KeyboardNodeRole.FIRST_ROW,
            KeyboardNodeRole.SECOND_ROW,
            KeyboardNodeRole.THIRD_ROW,
            KeyboardNodeRole.BOTTOM_ROW
        )
        rows.forEachIndexed { rowIndex, labels ->
            val row = newRow(rowTags[rowIndex])
            val height = if (rowIndex == 3) dp(54) else letterRowHeightPx()
            labels.forEachIndexed { index, label ->
                val key = when {
                    // A blank label becomes a spacer, so every row keeps the 4 children the
                    // structure check requires.
                    label.isEmpty() -> spacer()
                    rowIndex == 3 && index == 0 -> textKey(
                        "ABC",
                        KeyboardNodeRole.LANGUAGE
                    ) {
                        setKeyboardMode(KeyboardMode.LATIN)
                    }
                    rowIndex == 3 && index == 2 -> iconKey(
                        R.drawable.ic_keyboard_backspace,
                        "删除",
                        KeyboardNodeRole.BACKSPACE
                    ) {
                        controller?.delete()
                    }
                    rowIndex == 3 && index == 3 -> textKey(
                        label,
                        KeyboardNodeRole.EDITOR_ACTION,
                        primary = true
                    ) {
                        controller?.enter()
                    }
                    else -> textKey(label, KeyboardNodeRole.CHARACTER, isLetter = true) {
                        controller?.handleTextInput(label)
                    }
                }
                row.addView(
                    key,
                    LinearLayout.LayoutParams(0, height, 1f).apply {
                        leftMargin = dp(3)
                        rightMargin = dp(3)
                    }
                )
            }
            target.addView(
                row,
                LinearLayout.LayoutParams(dp(rowWidthDp), height)
            )
            // A gap follows each of the first three rows, giving the same 7-child count as the
            // letter deck.
            if (rowIndex < 3) addVerticalGap(target, rowIndex)
        }
    }

    private fun addLetterRow(
        target: LinearLayout,
        keys: List<String>,
        rowWidthDp: Int,
        role: KeyboardNodeRole
    ) {
        val row = newRow(role)
        // The side weight centres short rows against a 10-key width: 9 keys give 0.5 on each side,
        // 7 give 1.5, and 10 give 0, so no spacer is added.
        val side = (10 - keys.size) / 2f
        if (side > 0f) row.addView(spacer(), weightedParams(side, margin = false))
        keys.forEach { addCharacterKey(row, it) }
        if (side > 0f) row.addView(spacer(), weightedParams(side, margin = false))
        target.addView(row, LinearLayout.LayoutParams(dp(rowWidthDp), letterRowHeightPx()))
    }

    /**
     * Letter modes start the row with shift; SYMBOLS starts it with the page switch. Backspace
     * ends it, and both edge keys are weighted 1.2.
     */
    private fun addThirdRow(target: LinearLayout, keys: List<String>, rowWidthDp: Int) {
        val row = newRow(KeyboardNodeRole.THIRD_ROW)
        if (display.mode != KeyboardMode.SYMBOLS) {
            val icon = if (display.uppercase) {
                R.drawable.ic_keyboard_shift
            } else {
                R.drawable.ic_keyboard_shift_outline
            }
            val shiftDescription =
                when (display.shift) {
                    KeyboardShift.LOCKED -> "大写锁定已开启"
                    KeyboardShift.ONCE -> "单次大写"
                    else -> "切换大写"
                }
            row.addView(iconKey(icon, shiftDescription, KeyboardNodeRole.SHIFT, display.uppercase) {
                // A second tap within the double-tap timeout while shift is ONCE locks it.
                // Otherwise a lowercase state goes to ONCE and an uppercase one to OFF. For
                // example, from OFF with a 300ms timeout: a tap at 0 gives ONCE, and a tap at 200
                // gives LOCKED.
                val now = SystemClock.uptimeMillis()
                val doubleTap = lastShiftTap > 0L &&
                    now - lastShiftTap <= ViewConfiguration.getDoubleTapTimeout() &&
                    display.shift == KeyboardShift.ONCE
                val nextShift = when {
                    doubleTap -> KeyboardShift.LOCKED
                    !display.uppercase -> KeyboardShift.ONCE
                    else -> KeyboardShift.OFF
                }
                // Recorded on every tap, so a third quick tap is measured from the second.
                lastShiftTap = now
                render(
                    display.copy(
                        englishShiftArmed = false,
                        shift = nextShift
                    )
                )
            }, weightedParams(1.2f))
        } else {
            row.addView(
                textKey(
                    display.symbolPage.switchLabel,
                    KeyboardNodeRole.SYMBOL_PAGE,
                    isLetter = false,
                    primary = false
                ) {
                    render(display.switchSymbolPage())
                },
                weightedParams(1.2f)
            )
        }
        keys.forEach { addCharacterKey(row, it) }
        row.addView(
            iconKey(
                R.drawable.ic_keyboard_backspace,
                "删除",
                KeyboardNodeRole.BACKSPACE
            ) { controller?.delete() },
            weightedParams(1.2f)
        )
        target.addView(row, LinearLayout.LayoutParams(dp(rowWidthDp), letterRowHeightPx()))
    }

    private fun addCharacterKey(row: LinearLayout, key: String) {
        // Uppercasing applies only outside SYMBOLS, and only while display reports uppercase.
        val label = if (display.mode == KeyboardMode.SYMBOLS || !display.uppercase) {
            key
        } else {
            key.uppercase()
        }
        row.addView(
            textKey(
                label,
                KeyboardNodeRole.CHARACTER,
                isLetter = label.length == 1
            ) {
                // In PINYIN with uppercase active, the letter goes through punctuation rather than
                // text input.
                if (display.mode == KeyboardMode.PINYIN && display.uppercase) {
                    controller?.punctuation(label)
                } else {
                    controller?.handleTextInput(label)
                }
                // One-shot shift is used up after a character; in LATIN it stays ONCE only if the
                // caps mode at the new cursor still requests capitals.
                if (display.shift == KeyboardShift.ONCE) {
                    val keepUpper = display.mode == KeyboardMode.LATIN &&
                        (controller?.cursorCapsMode(
                            display.editorProfile.capsMode
                        ) ?: 0) != 0
                    render(
                        display.copy(
                            shift = if (keepUpper) KeyboardShift.ONCE else KeyboardShift.OFF
                        )
                    )
                }
            },
            weightedParams(1f)
        )
    }

    /**
     * Runs only in LATIN, when shift is not locked and the editor asks for a caps mode. The result
     * is ONCE or OFF, depending on the caps mode reported at the cursor.
     */
    private fun updateAutomaticShift() {
        if (
            display.mode != KeyboardMode.LATIN ||
            display.shift == KeyboardShift.LOCKED ||
            display.editorProfile.capsMode == 0
        ) return
        val cursorUpper = (
            controller?.cursorCapsMode(display.editorProfile.capsMode) ?: 0
        ) != 0
        render(
            display.copy(
                englishShiftArmed = false,
                shift = if (cursorUpper) KeyboardShift.ONCE else KeyboardShift.OFF
            )
        )
    }

    /**
     * Both letter modes share the QWERTY rows of 10, 9 and 7 keys; symbol rows depend on the
     * keyboard language and the current page.
     */
    private fun keyRows(): List<List<String>> =
        when (display.mode) {
            KeyboardMode.PINYIN, KeyboardMode.LATIN -> listOf(
                "qwertyuiop".map { it.toString() },
                "asdfghjkl".map { it.toString() },
                "zxcvbnm".map { it.toString() }
            )
            KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.rows(
                display.keyboardLanguage,
                display.symbolPage
            )
        }

    /**
     * The fixed widths come from the tokens and space takes the remaining width by weight. Keys
     * and gaps alternate to 13 children, with the editor action last at index 12.
     */
    private fun addBottomRow(target: LinearLayout, rowWidthDp: Int) {
        val widths = KeyboardTokens.bottomWidths(rowWidthDp)
        val row = newRow(KeyboardNodeRole.BOTTOM_ROW)
        val navigationLanguage = display.keyboardLanguage == KeyboardLanguage.ENGLISH

        // In SYMBOLS this key returns to symbolReturnMode; elsewhere it opens SYMBOLS, with a
        // label that depends on the keyboard language.
        row.addView(
            textKey(
                if (display.mode == KeyboardMode.SYMBOLS) {
                    "ABC"
                } else if (navigationLanguage) {
                    "?123"
                } else {
                    "123"
                },
                KeyboardNodeRole.NUMBERS,
                isLetter = false,
                primary = false
            ) {
                setKeyboardMode(
                    if (display.mode == KeyboardMode.SYMBOLS) {
                        display.symbolReturnMode
                    } else {
                        KeyboardMode.SYMBOLS
                    }
                )
            },
            LinearLayout.LayoutParams(dp(widths.numbers), dp(54))
        )
        addBottomRowGap(row, widths)
        row.addView(
            textKey(
                if (navigationLanguage) "英/中" else "中/英",
                KeyboardNodeRole.LANGUAGE,
                isLetter = false,
                primary = false
            ) {
                // In SYMBOLS the language key changes only the symbol set through render;
                // elsewhere it switches between PINYIN and LATIN.
                if (display.mode == KeyboardMode.SYMBOLS) {
                    render(display.switchSymbolLanguage())
                } else {
                    setKeyboardMode(
                        if (navigationLanguage) {
                            KeyboardMode.PINYIN
                        } else {
                            KeyboardMode.LATIN
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(dp(widths.language), dp(54))
        )
        addBottomRowGap(row, widths)
        // The comma and period keys send full-width marks for Chinese and ASCII marks for English;
        // only the Chinese variants add a long-press alternative.
        val comma = if (navigationLanguage) "," else "，"
        row.addView(
            textKey(comma, KeyboardNodeRole.PUNCTUATION_LEFT, primary = false) {
                controller?.punctuation(comma)
                updateAutomaticShift()
            }.also { key ->
                if (!navigationLanguage) {
                    key.setOnLongClickListener { controller?.punctuation("！"); true }
                }
            },
            LinearLayout.LayoutParams(dp(widths.comma), dp(54))
        )
        addBottomRowGap(row, widths)
        row.addView(
            textKey("空格", KeyboardNodeRole.SPACE, isLetter = false, isSpace = true) {
                controller?.space()
                updateAutomaticShift()
            },
            LinearLayout.LayoutParams(0, dp(54), 1f)
        )
        addBottomRowGap(row, widths)
        row.addView(
            voiceKey(),
            LinearLayout.LayoutParams(dp(widths.voice), dp(54))
        )
        addBottomRowGap(row, widths)
        val period = if (navigationLanguage) "." else "。"
        row.addView(
            textKey(period, KeyboardNodeRole.PUNCTUATION_RIGHT, primary = false) {
                controller?.punctuation(period)
                updateAutomaticShift()
            }.also { key ->
                if (!navigationLanguage) {
                    key.setOnLongClickListener { controller?.punctuation("？"); true }
                }
            },
            LinearLayout.LayoutParams(dp(widths.period), dp(54))
        )
        addBottomRowGap(row, widths)
        val editorAction = display.editorAction
        // While input is being composed, the action key shows the confirm label in primary style,
        // whatever the editor action is.
        val composing = display.lookup.input.isNotEmpty()
        row.addView(
            textKey(
                if (composing) "确认" else actionLabel(editorAction),
                KeyboardNodeRole.EDITOR_ACTION,
                primary = composing || isPrimaryAction(editorAction)
            ) { controller?.enter() },
            LinearLayout.LayoutParams(dp(widths.enter), dp(54))
        )
        target.addView(row, LinearLayout.LayoutParams(dp(rowWidthDp), dp(54)))
    }

    private fun addBottomRowGap(row: LinearLayout, widths: KeyboardTokens.BottomWidths) {
        row.addView(
            View(context).apply { tag = KeyboardNodeTag(KeyboardNodeRole.KEY_GAP) },
            LinearLayout.LayoutParams(dp(widths.gap), dp(54))
        )
    }

    /**
     * Patches the action key in place instead of rebuilding the deck. It looks at child 12 of the
     * bottom row, which is index 2 in nine-key decks and 6 otherwise. In the numeric pad, row 6
     * has only 4 children, so nothing is found and the key is left alone.
     */
    private fun updateEditorActionKey() {
        val row = keyArea.getChildAt(
            if (display.nineKey) 2 else 6
        ) as? LinearLayout ?: return
        val enter = row.getChildAt(12) as? Button ?: return
        val composing = display.lookup.input.isNotEmpty()
        val label = if (composing) "确认" else actionLabel(display.editorAction)
        val primary = composing || isPrimaryAction(display.editorAction)
        // Returns early when the label and primary state already match, so repeated renders do not
        // reset the background.
        if (enter.text.toString() == label && enter.isActivated == primary) return
        enter.text = label
        enter.contentDescription = label
        enter.isActivated = primary
        enter.setTextColor(
            if (primary) XiangduTokens.Colors.surface else KeyboardTokens.secondaryInk
        )
        enter.background = context.xdSurface(
            if (primary) {
                XiangduTokens.Colors.brand
            } else {
                KeyboardTokens.functionSurface
            },
            9
        )
    }

    /**
     * Builds a styled button. Its tag keeps the label only for character and symbol-page keys;
     * other roles get an empty label, so tag checks ignore changing text such as the editor-action
     * label.
     */
    private fun textKey(
        label: String,
        role: KeyboardNodeRole,
        isLetter: Boolean = false,
        isSpace: Boolean = false,
        primary: Boolean = false,
        action: () -> Unit
    ) =
        Button(context).apply {
            tag = KeyboardNodeTag(
                role,
                if (
                    role == KeyboardNodeRole.CHARACTER ||
                    role == KeyboardNodeRole.SYMBOL_PAGE
                ) label else ""
            )
            isActivated = primary
            text = label
            textSize = if (isLetter) 22f else 14f
            isAllCaps = false
            gravity = Gravity.CENTER
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 0, 0, 0)
            // Primary styling wins, then letter and space styling, then function styling; the text
            // colour and surface follow the same order.
            setTextColor(
                when {
                    primary -> XiangduTokens.Colors.surface
                    isLetter || isSpace -> KeyboardTokens.keyInk
                    else -> KeyboardTokens.secondaryInk
                }
            )
            background = context.xdSurface(
                when {
                    primary -> XiangduTokens.Colors.brand
                    isLetter || isSpace -> KeyboardTokens.letterSurface
                    else -> KeyboardTokens.functionSurface
                },
                if (role == KeyboardNodeRole.CHARACTER && this@NormalKeyboardSurface.display.mode != KeyboardMode.SYMBOLS) 6 else 9
            )
            elevation = dp(1).toFloat()
            stateListAnimator = null
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            contentDescription = label
            setOnClickListener { action() }
        }

    /**
     * Backspace becomes a DeleteRepeatKey whose repeat reports whether the controller deleted,
     * which is false with no controller, and it is recorded as activeDeleteKey. Other icons are
     * plain ImageButtons.
     */
    private fun iconKey(
        icon: Int,
        description: String,
        role: KeyboardNodeRole,
        selected: Boolean = false,
        action: () -> Unit
    ) =
        (if (role == KeyboardNodeRole.BACKSPACE) {
            DeleteRepeatKey(context).also { deleteKey ->
                deleteKey.onRepeatDelete = {
                    controller?.delete() == true
                }
                activeDeleteKey = deleteKey
            }
        } else {
            ImageButton(context)
        }).apply {
            tag = KeyboardNodeTag(role)
            isSelected = selected
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(
                if (selected) XiangduTokens.Colors.surface else KeyboardTokens.secondaryInk
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(10), dp(10), dp(10), dp(10))
            // The corner value is the reverse of textKey's: 9 in SYMBOLS, 6 otherwise.
            background = context.xdSurface(
                if (selected) XiangduTokens.Colors.brand else KeyboardTokens.functionSurface,
                if (this@NormalKeyboardSurface.display.mode == KeyboardMode.SYMBOLS) 9 else 6
            )
            elevation = dp(1).toFloat()
            stateListAnimator = null
            minimumHeight = 0
            minimumWidth = 0
            contentDescription = description
            setOnClickListener { action() }
        }

    /**
     * Forwards each voice gesture to the surface's callbacks, read when the gesture fires; the key
     * looks enabled only when the screen is not sensitive and voice is enabled.
     */
    private fun voiceKey() =
        VoiceWaveKey(context).apply {
            tag = KeyboardNodeTag(KeyboardNodeRole.VOICE)
            minHeight = 0
            minWidth = 0
            setVisualEnabled(
                !this@NormalKeyboardSurface.display.sensitive &&
                    this@NormalKeyboardSurface.display.voiceEnabled
            )
            onVoiceDown = { this@NormalKeyboardSurface.onVoiceDown?.invoke(it) }
            onTapVoice = { onVoiceTap?.invoke() }
            onHoldVoiceStart = { onVoiceHoldStart?.invoke() }
            onHoldVoiceEnd = { onVoiceHoldEnd?.invoke() }
            onHoldVoiceCancel = { onVoiceHoldCancel?.invoke() }
            onGestureCancelled = { onVoiceGestureCancelled?.invoke() }
            onHoldCancelZoneChanged = { cancelling ->
                this@NormalKeyboardSurface.onHoldCancelZoneChanged?.invoke(cancelling)
            }
        }

    private fun newRow(role: KeyboardNodeRole): LinearLayout {
        return LinearLayout(context).apply {
            tag = KeyboardNodeTag(role)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
        }
    }

    /**
     * Key rows split 6dp of margin as 3 on each side when not in SYMBOLS and at least 320dp wide,
     * and use 2dp per side otherwise; spacers pass margin=false and get none.
     */
    private fun weightedParams(weight: Float, margin: Boolean = true) =
        LinearLayout.LayoutParams(0, letterRowHeightPx(), weight).apply {
            if (!margin) return@apply
            if (display.mode != KeyboardMode.SYMBOLS && contentWidthDp() >= 320) {
                val totalGapPx = dp(6)
                leftMargin = totalGapPx / 2
                rightMargin = totalGapPx - leftMargin
            } else {
                leftMargin = dp(2)
                rightMargin = dp(2)
            }
        }

    private fun letterRowHeightPx(): Int {
        // Symbol rows are 4dp taller than letter rows.
        val height = if (display.mode == KeyboardMode.SYMBOLS) 49 else 45
        return dp(height)
    }

    private fun rowGapPx(afterRow: Int): Int {
        // Letter modes put 11dp after the first two rows and 6dp before the bottom row; SYMBOLS
        // uses 6dp after every row.
        val gap = if (display.mode == KeyboardMode.SYMBOLS || afterRow >= 2) 6 else 11
        return dp(gap)
    }

    private fun addVerticalGap(target: LinearLayout, afterRow: Int) {
        target.addView(
            View(context).apply { tag = KeyboardNodeTag(KeyboardNodeRole.ROW_GAP) },
            LinearLayout.LayoutParams(1, rowGapPx(afterRow))
        )
    }

    private fun spacer() =
        View(context).apply { tag = KeyboardNodeTag(KeyboardNodeRole.SPACER) }

    // Letter layouts use shorter rows and wider gaps than the symbol layout; the padding and
    // background inset keep both decks aligned to the same height.
    private fun newKeyArea(
        mode: KeyboardMode = KeyboardMode.PINYIN
    ) = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val letterGapPx = if (mode != KeyboardMode.SYMBOLS) {
            (dp(11) - dp(6)) * 2
        } else {
            0
        }
        val letterRowShrinkPx = if (mode != KeyboardMode.SYMBOLS) {
            (dp(49) - dp(45)) * 3
        } else {
            0
        }
        val letterGridHeightPx = if (mode != KeyboardMode.SYMBOLS) {
            dp(49) * 3 + dp(6) * 3
        } else {
            0
        }
        if (mode != KeyboardMode.SYMBOLS) {
            background = InsetDrawable(
                ColorDrawable(KeyboardTokens.alphabetDeck),
                0,
                0,
                0,
                deckHeight() - (dp(8) + letterGridHeightPx)
            )
        }
        setPadding(
            0,
            dp(8) + letterRowShrinkPx - letterGapPx,
            0,
            dp(8)
        )
    }

    /**
     * Fixed deck height; the key host, the key area and the expanded panel all use it.
     */
    private fun deckHeight() = dp(235)

    /**
     * Uses the laid-out width, or the display width before layout, capped at 480dp; 1080px at
     * density 2.75 gives 392dp.
     */
    private fun contentWidthDp(): Int {
        val deviceWidthPx = if (width > 0) width else resources.displayMetrics.widthPixels
        return (deviceWidthPx / resources.displayMetrics.density).toInt().coerceAtMost(480)
    }

    private fun actionLabel(action: ResolvedEditorAction): String =
        action.keyLabel

    /**
     * Only the standard GO, SEARCH, SEND and DONE actions get primary styling; custom and newline
     * actions never do.
     */
    private fun isPrimaryAction(action: ResolvedEditorAction): Boolean =
        action is ResolvedEditorAction.Standard &&
            action.action in setOf(
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_DONE
            )

    private fun dp(value: Int) = context.xdDp(value)

    private fun log(event: String, detail: String) {}

    /**
     * Data-class equality of these fields decides whether ensureKeyboardRendered rebuilds the
     * deck.
     */
    private data class KeyRenderSignature(
        val widthDp: Int,
        val densityDpi: Int,
        val mode: KeyboardMode,
        val symbolReturnMode: KeyboardMode,
        val symbolPage: SymbolPage,
        val englishShiftArmed: Boolean,
        val shift: KeyboardShift,
        val editorProfile: KeyboardEditorProfile,
        val sensitive: Boolean,
        val voiceEnabled: Boolean,
        val editorAction: String,
        val nineKey: Boolean
    )

    companion object {
        private const val LOG_TAG = "XiangduIme"
        /**
         * Key under which the chosen Chinese layout's enum name is stored.
         */
        private const val CHINESE_LAYOUT_PREFERENCE = "pinyin_layout"
        /**
         * Shared by all surfaces in the process, so ids stay unique across instances.
         */
        private val nextSurfaceId = AtomicLong()
        /**
         * The three nine-key digit rows reuse the first three row roles for their tags.
         */
        private val nineKeyRows = listOf(
            KeyboardNodeRole.FIRST_ROW,
            KeyboardNodeRole.SECOND_ROW,
            KeyboardNodeRole.THIRD_ROW
        )
    }

}
