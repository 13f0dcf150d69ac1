/*
 * Turns keypresses into text in a host editor. Typed letters build a PinyinComposition draft that
 * is shown as composing text, or, in the nine-key layout, digits are kept only in this class until
 * a commit. The draft gets candidate lookups, and choosing a candidate, committing raw input,
 * typing literals, deleting and editor actions are written through the current InputConnection.
 * Operations that need a settled lookup are queued as OrderedActions and drained when an
 * asynchronous result arrives, so they apply in typing order. Selection updates are compared with
 * a ring of selections this class itself caused, so only outside moves reset the draft. A draft is
 * tied to the connection it began on: hiding suspends that tie and resuming restores it.
 */
package com.pelvavex.xiangdu.keyboard

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

import com.pelvavex.xiangdu.ime.SensitiveEditorPolicy

/**
 * The inputConnection and editorInfo lambdas are read again on every use, so identity checks
 * against composingConnection notice when the host binds a new connection. The onLookupChanged
 * listener can be replaced later through bindLookupListener.
 */
internal class KeyboardInputController(
    private val inputConnection: () -> InputConnection?,
    private val editorInfo: () -> EditorInfo?,
    private val candidates: PinyinCandidateEngine,
    private var onLookupChanged: (PinyinLookup) -> Unit,
    internal val onModeChanged: (KeyboardMode) -> Unit = {},
    private val commitObserver: PinyinCommitObserver? = null,
    private val candidateRuntime: PinyinCandidateRuntime? = null,
    private val personalization: PinyinPersonalization? = null,
    private val learningReady: () -> Boolean = { true },
    private val nineKeyLookup: (NineKeyQuery) -> PinyinLookup = {
        PinyinLookup(input = it.raw, normalizedInput = it.raw)
    },
    private val onNineKeySelected: () -> Unit = {},
) {
    // The draft: raw holds the typed letters or nine-key digits, and cursor is an index into raw.
    val composition = PinyinComposition()
    var mode: KeyboardMode = KeyboardMode.PINYIN
        internal set
    // Callers pass this instance back as `expected`, and it is compared by identity so that
    // actions taken on a lookup that has since been replaced are refused.
    var lastLookup: PinyinLookup = PinyinLookup(input = "", normalizedInput = "")
        private set
    // Changes only while the draft is empty (setChineseLayout), or through
    // disableNineKeyForEditor, which discards the draft.
    var chineseLayout: ChineseKeyboardLayout = ChineseKeyboardLayout.QWERTY
        private set

    // FIFO of deferred actions. It is cleared by reset, by cursor moves, by spelling selection, by
    // hiding, and whenever the head's connection is no longer the current one.
    private val orderedActions = ArrayDeque<OrderedAction>()
    // Set when the head action failed outside nine-key mode; the queue then stalls until delete()
    // drops that head or commitRaw() clears the flag.
    private var boundaryFailed = false
    // Stops drainActions from re-entering itself: an action can call requestCandidates, and a
    // runtime callback can then call drainActions again.
    private var drainingActions = false
    // The connection the current draft belongs to. It is null with no draft, while suspended, or
    // after the host refused setComposingText in updateHostComposition.
    private var composingConnection: InputConnection? = null
    // Set only by suspendForHide. While it is set, most entry points return false and asynchronous
    // lookup results are ignored.
    private var suspendedConnection: InputConnection? = null
    // Host offset where the composing text starts, or -1 when unknown; several caret checks and
    // expected selections are skipped when it is -1.
    private var composingStart = -1
    // Spelling chosen for the nine-key digits; it is passed into every nine-key query until an
    // edit reaches inside its raw span.
    private var nineKeySpelling: NineKeySpelling? = null
    // Host selection where the nine-key text will be committed; after each commit it advances to
    // just past the inserted text.
    private var nineKeyAnchor: Pair<Int, Int>? = null
    // Last host selection known to this class, either reported by the host or predicted by
    // expectSelection.
    private var selectionStart = -1
    private var selectionEnd = -1
    // Ring buffer of selections this class expects the host to report: expectedCount entries
    // starting at expectedHead. When all 128 slots are used, the oldest entry is overwritten.
    private val expectedStarts = IntArray(128)
    private val expectedEnds = IntArray(128)
    private var expectedHead = 0
    private var expectedCount = 0

    internal val nineKeyActive: Boolean
        get() = mode == KeyboardMode.PINYIN && chineseLayout == ChineseKeyboardLayout.NINE_KEY

    // A pending lookup blocks every mode; a loading lookup blocks only when nine-key is active.
    private val awaitingCandidates: Boolean
        get() = lastLookup.pending || (nineKeyActive && lastLookup.loading)
    // The last candidate commit that covered the whole draft, kept so reselectLastCommit can turn
    // it back into composing text.
    private var recentCommit: RecentCommit? = null

    // True only when a recent commit exists on the current connection, no draft is open, and the
    // learning policy allows this editor.
    val canReselect: Boolean
        get() = recentCommit?.connection === inputConnection() &&
            recentCommit != null &&
            composition.raw.isEmpty() &&
            PinyinLearningPolicy.allows(editorInfo())

    // Returns true without work when the layout is already set. Returns false while a draft exists
    // or when nine-key is not allowed for the editor. After a switch it publishes an empty lookup
    // so the candidate view clears.
    fun setChineseLayout(layout: ChineseKeyboardLayout): Boolean {
        if (layout == chineseLayout) return true
        if (composition.raw.isNotEmpty()) return false
        if (layout == ChineseKeyboardLayout.NINE_KEY && !nineKeyAllowed()) return false
        chineseLayout = layout
        if (layout == ChineseKeyboardLayout.NINE_KEY) {
            onNineKeySelected()
        }
        publishEmptyLookup()
        return true
    }

    // Repeats the lookup for an existing nine-key draft once nine-key data is ready, but only if
    // the draft is still waiting or its lookup was marked unavailable.
    internal fun onNineKeyPrepared() {
        if (nineKeyActive && composition.raw.isNotEmpty() && (awaitingCandidates || lastLookup.nineKeyUnavailable)) {
            refreshCandidates("NINE_KEY_READY")
        }
    }

    // Requires EditorInfo; with no editor info this returns false. The editor must be a TEXT kind
    // and must not be sensitive by its input type and private options.
    private fun nineKeyAllowed(): Boolean {
        val info = editorInfo() ?: return false
        return KeyboardEditorProfile.from(info).kind == EditorKeyboardKind.TEXT &&
            !SensitiveEditorPolicy.isSensitive(info.inputType, info.privateImeOptions)
    }

    // Falls back to QWERTY and discards any draft through reset, which also clears the queue and
    // publishes an empty lookup.
    fun disableNineKeyForEditor() {
        if (chineseLayout != ChineseKeyboardLayout.NINE_KEY) return
        chineseLayout = ChineseKeyboardLayout.QWERTY
        reset()
    }

    // While actions are queued, the digit is appended to the queue and all checks run again when
    // it executes, so it lands after earlier input. A true result then only means the digit was
    // queued. With an empty queue, the same steps run at once.
    fun handleNineKey(digit: Char): Boolean {
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isNotEmpty()) {
            if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
            val previous = orderedActions.lastOrNull()
            orderedActions += OrderedAction(
                connection = connection,
                needsResult = false,
                confirmOnly = false,
                nineKeyConfirmation = false,
            ) {
                // These are checked again at run time because the layout, editor or draft may have
                // changed while waiting. A false result while nine-key is active does not stall
                // the queue; drainActions simply drops it.
                if (!nineKeyActive || !nineKeyAllowed() || digit !in '1'..'9' ||
                    composition.raw.length >= MAX_DIGITS
                ) return@OrderedAction false
                val current = inputConnection() ?: return@OrderedAction false
                if (composition.raw.isNotEmpty() && composingConnection !== current) reset()
                val cursor = composition.cursor
                // The digit is validated as if inserted at the cursor; for example raw "94",
                // cursor 1 and digit '2' give "924".
                val aggregate = composition.raw.substring(0, cursor) + digit +
                    composition.raw.substring(cursor)
                if (!NineKeyPad.isValid(aggregate)) return@OrderedAction false
                // For the first digit, the commit anchor comes from the cached selection, then the
                // EditorInfo initial selection, then a live host query.
                if (composition.raw.isEmpty()) {
                    composingConnection = current
                    nineKeyAnchor = if (selectionStart >= 0 && selectionEnd >= 0) {
                        selectionStart to selectionEnd
                    } else {
                        editorInfo()?.let { info ->
                            val start = info.initialSelStart
                            val end = info.initialSelEnd
                            if (start >= 0 && end >= 0) start to end else null
                        } ?: hostSelection()
                    }
                    commitObserver?.startComposition()
                }
                recentCommit = null
                // A chosen spelling is dropped when the new digit goes before its rawEnd; for
                // example with rawEnd 3 and cursor 2 it is cleared.
                if (nineKeySpelling?.let { cursor < it.rawEnd } == true) nineKeySpelling = null
                composition.append(digit.toString())
                requestCandidates("NINE_KEY")
                true
            }
            drainActions()
            return true
        }
        if (!nineKeyActive || !nineKeyAllowed() || digit !in '1'..'9' ||
            composition.raw.length >= MAX_DIGITS
        ) return false
        val current = inputConnection() ?: return false
        if (composition.raw.isNotEmpty() && composingConnection !== current) reset()
        val cursor = composition.cursor
        val aggregate = composition.raw.substring(0, cursor) + digit +
            composition.raw.substring(cursor)
        if (!NineKeyPad.isValid(aggregate)) return false
        if (composition.raw.isEmpty()) {
            composingConnection = current
            nineKeyAnchor = if (selectionStart >= 0 && selectionEnd >= 0) {
                selectionStart to selectionEnd
            } else {
                editorInfo()?.let { info ->
                    val start = info.initialSelStart
                    val end = info.initialSelEnd
                    if (start >= 0 && end >= 0) start to end else null
                } ?: hostSelection()
            }
            commitObserver?.startComposition()
        }
        recentCommit = null
        if (nineKeySpelling?.let { cursor < it.rawEnd } == true) nineKeySpelling = null
        composition.append(digit.toString())
        requestCandidates("NINE_KEY")
        return true
    }

    // Accepted only for the exact lookup currently shown, once it has settled, on the composing
    // connection. A non-null spelling must be one that lookup offered, and null clears the choice.
    // Queued actions are discarded before the new request.
    fun selectNineKeySpelling(
        spelling: NineKeySpelling?,
        expected: PinyinLookup,
    ): Boolean {
        if (!nineKeyActive || !nineKeyAllowed() || suspendedConnection != null ||
            composingConnection == null || inputConnection() !== composingConnection ||
            lastLookup !== expected || awaitingCandidates ||
            spelling != null && spelling !in expected.nineKeySpellings
        ) return false
        orderedActions.clear()
        boundaryFailed = false
        nineKeySpelling = spelling
        requestCandidates("NINE_KEY_SPELLING")
        return true
    }

    // Discards a nine-key draft when voice text is delivered to the same connection the draft
    // belongs to.
    fun onVoiceDelivered(connection: InputConnection) {
        if (!nineKeyActive || composingConnection !== connection || inputConnection() !== connection) return
        reset()
    }

    // Negative offsets are ignored. The cached selection is updated at once, as if the host had
    // already moved there.
    private fun expectSelection(start: Int, end: Int = start) {
        if (start < 0 || end < 0) return
        if (expectedCount == expectedStarts.size) {
            expectedHead = (expectedHead + 1) % expectedStarts.size
            expectedCount -= 1
        }
        val slot = (expectedHead + expectedCount) % expectedStarts.size
        expectedStarts[slot] = start
        expectedEnds[slot] = end
        expectedCount += 1
        selectionStart = start
        selectionEnd = end
    }

    // Asks for as little extracted text as possible; the selection offsets are relative to
    // startOffset, so startOffset 100 with selectionStart 3 gives 103.
    private fun hostSelection(): Pair<Int, Int>? {
        val connection = inputConnection() ?: return null
        val request = ExtractedTextRequest().apply {
            hintMaxChars = 1
            hintMaxLines = 1
        }
        val extracted = connection.getExtractedText(request, 0) ?: return null
        return if (extracted.selectionStart < 0 || extracted.selectionEnd < 0) {
            null
        } else {
            extracted.startOffset + extracted.selectionStart to
                extracted.startOffset + extracted.selectionEnd
        }
    }

    // An update matching an expected entry consumes that entry and all older ones; with expected
    // starts 5, 8, 9, an update at 8 leaves only 9. Updates that match nothing are treated as
    // moves made outside this class.
    fun onUpdateSelection(start: Int, end: Int, candidatesStart: Int, candidatesEnd: Int) {
        val expectedIndex = (0 until expectedCount)
            .firstOrNull { offset ->
                val slot = (expectedHead + offset) % expectedStarts.size
                expectedStarts[slot] == start && expectedEnds[slot] == end
            }
        if (expectedIndex != null) {
            expectedHead = (expectedHead + expectedIndex + 1) % expectedStarts.size
            expectedCount -= expectedIndex + 1
            // An expected echo can still tell us where the composing text starts, when the
            // candidates span is as long as the raw draft.
            if (!nineKeyActive && composingStart < 0 && candidatesStart >= 0 &&
                candidatesEnd - candidatesStart == composition.raw.length
            ) {
                composingStart = candidatesStart
            }
            return
        }
        selectionStart = start
        selectionEnd = end
        // With no draft, recentCommit survives only while the caret is collapsed just after the
        // committed text.
        if (composition.raw.isEmpty()) {
            recentCommit?.let {
                if (start != end || start != it.start + it.text.length) {
                    recentCommit = null
                    onLookupChanged(lastLookup)
                }
            }
            return
        }
        // A nine-key draft has no composing span on the host. It is reset when the connection
        // differs from its own (suspended or composing), or when the selection leaves the anchor.
        // With no anchor yet, the first reported selection becomes the anchor.
        if (nineKeyActive) {
            if (inputConnection() !== (suspendedConnection ?: composingConnection)) {
                reset()
            } else if ((nineKeyAnchor?.let { it != start to end } ?: false)) {
                reset()
            } else if (nineKeyAnchor == null) {
                nineKeyAnchor = start to end
            }
            return
        }
        // Any mismatch between the composing span and the draft, or a range selection, ends the
        // draft. The host composing text is finished only when this is still the same connection.
        if (start != end || candidatesStart < 0 ||
            candidatesEnd - candidatesStart != composition.raw.length ||
            start !in candidatesStart..candidatesEnd ||
            inputConnection() !== composingConnection
        ) {
            if (inputConnection() === composingConnection) {
                inputConnection()?.finishComposingText()
            }
            reset()
            return
        }
        // The caret moved inside the composing span: candidatesStart 10 and start 12 give cursor
        // 2. Queued actions are dropped and the lookup is repeated for the new cursor.
        composingStart = candidatesStart
        val cursor = start - candidatesStart
        if (composition.cursor != cursor) {
            orderedActions.clear()
            boundaryFailed = false
            commitObserver?.interruptComposition()
            composition.moveCursor(cursor)
            candidateRuntime?.invalidate()
            requestCandidates("CURSOR")
        }
    }

    // In nine-key mode only the internal cursor moves. Otherwise the host caret moves first, with
    // the position clamped: composingStart 10, raw length 4 and position 7 give target 4 and
    // selection 14. The expected echo is recorded so onUpdateSelection does not reset the draft.
    fun moveCompositionCursor(position: Int): Boolean {
        if (nineKeyActive) {
            if (composition.raw.isEmpty() || suspendedConnection != null ||
                composingConnection == null || inputConnection() !== composingConnection ||
                !nineKeyAllowed()
            ) return false
            orderedActions.clear()
            boundaryFailed = false
            commitObserver?.interruptComposition()
            composition.moveCursor(position)
            // Publishes the same lookup again so listeners see the new cursor.
            onLookupChanged(lastLookup)
            return true
        }
        if (composition.raw.isEmpty() || composingStart < 0 || inputConnection() !== composingConnection) {
            return false
        }
        val target = position.coerceIn(0, composition.raw.length)
        val connection = inputConnection() ?: return false
        if (!connection.setSelection(composingStart + target, composingStart + target)) return false
        expectSelection(composingStart + target)
        orderedActions.clear()
        boundaryFailed = false
        commitObserver?.interruptComposition()
        composition.moveCursor(target)
        onLookupChanged(lastLookup)
        return true
    }

    fun cursorCapsMode(requested: Int): Int {
        if (requested == 0) return 0
        return inputConnection()?.getCursorCapsMode(requested) ?: 0
    }

    // Nine-key uses digit '1' as its separator; the other layouts insert an apostrophe, but only
    // inside an open draft.
    fun insertSeparator(): Boolean {
        if (nineKeyActive) return handleNineKey('1')
        return composition.raw.isNotEmpty() && handleTextInput("'")
    }

    // Before editing, it checks that the caret sits right after the commit and that the text
    // before it equals the committed text. In one batch edit it then selects that text and
    // replaces it with the raw input as composing text. For example, start 20, "你好", raw "nihao":
    // select 20..22, compose "nihao", caret expected at 25.
    fun reselectLastCommit(): Boolean {
        val commit = recentCommit ?: return false
        val connection = inputConnection() ?: return false
        if (!canReselect || orderedActions.isNotEmpty() ||
            hostSelection() != commit.start + commit.text.length to commit.start + commit.text.length
        ) return false
        val surrounding = connection.getTextBeforeCursor(commit.text.length, 0)?.toString()
            ?: return false
        if (surrounding != commit.text) return false
        // Cleared before editing, so a failed attempt cannot be repeated on the same commit.
        recentCommit = null
        connection.beginBatchEdit()
        return try {
            if (!connection.setSelection(commit.start, commit.start + commit.text.length)) return false
            expectSelection(commit.start, commit.start + commit.text.length)
            if (!connection.setComposingText(commit.raw, 1)) {
                // The host refused the composing text, so the caret goes back to the end of the
                // still-committed text.
                connection.setSelection(
                    commit.start + commit.text.length,
                    commit.start + commit.text.length,
                )
                return false
            }
            composingStart = commit.start
            expectSelection(commit.start + commit.raw.length)
            composingConnection = connection
            composition.replace(commit.raw)
            commitObserver?.undoLastCommit()
            commitObserver?.startComposition()
            requestCandidates("RESELECT")
            true
        } finally {
            connection.endBatchEdit()
        }
    }

    // Runs the action now when the queue is empty and either no result is needed or no lookup is
    // pending. Otherwise it queues the action and drains. A nine-key confirmation right after an
    // identical one on the same connection is folded into it.
    private fun ordered(
        needsResult: Boolean = false,
        confirmOnly: Boolean = false,
        nineKeyConfirmation: Boolean = false,
        action: () -> Boolean,
    ): Boolean {
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isEmpty() &&
            (!needsResult || composition.raw.isEmpty() || !awaitingCandidates)
        ) return action()
        // While a draft exists, input from a different connection is refused rather than queued.
        if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
        val previous = orderedActions.lastOrNull()
        if (nineKeyConfirmation && previous?.nineKeyConfirmation == true &&
            previous.connection === connection
        ) return true
        orderedActions += OrderedAction(
            connection,
            needsResult,
            confirmOnly,
            nineKeyConfirmation,
            action,
        )
        drainActions()
        return true
    }

    // Runs queued actions from the head. It clears the queue if the connection changed or input is
    // suspended, and pauses when the head needs a settled lookup that is still pending; the async
    // lookup callback resumes it.
    private fun drainActions() {
        if (orderedActions.isEmpty() || drainingActions) return
        drainingActions = true
        try {
            while (orderedActions.isNotEmpty()) {
                val action = orderedActions.first()
                if (action.connection !== inputConnection() || suspendedConnection != null) {
                    orderedActions.clear()
                    return
                }
                if (action.needsResult && composition.raw.isNotEmpty() && awaitingCandidates) return
                val completed = action.run()
                // If the action changed the queue, for example cleared it through reset, the loop
                // reads the new head instead of removing anything.
                if (orderedActions.firstOrNull() !== action) continue
                // A failure outside nine-key mode stalls the queue with the failed action still at
                // its head.
                if (!completed && !nineKeyActive && !action.nineKeyConfirmation) {
                    boundaryFailed = true
                    return
                }
                boundaryFailed = false
                orderedActions.removeFirst()
            }
        } finally {
            drainingActions = false
        }
    }

    // Commits the raw draft as literal text. If the head action was waiting for a lookup, it is
    // removed: a confirmation (confirmOnly) is dropped because the raw commit already confirms,
    // and any other action runs at once. The rest of the queue then drains.
    fun commitRaw(): Boolean {
        if (composition.raw.isEmpty() || suspendedConnection != null) return false
        if (!commitRawThen("")) return false
        val confirmation = orderedActions.firstOrNull()
        if (confirmation != null && confirmation.needsResult) {
            val action = orderedActions.removeFirst()
            if (!action.confirmOnly) {
                action.run()
            }
        }
        boundaryFailed = false
        drainActions()
        return true
    }

    // Clears queued actions and the reselect record. Outside nine-key, a draft's composing text is
    // removed from the host while composition keeps the raw input; the caret is expected back at
    // composingStart. Returns false if the draft is on another connection or the host refuses.
    fun suspendForHide(): Boolean {
        orderedActions.clear()
        recentCommit = null
        if (composition.raw.isEmpty()) return true
        val connection = inputConnection() ?: return false
        if (connection !== composingConnection) return false
        expectSelection(composingStart)
        if (!nineKeyActive && !connection.setComposingText("", 1)) return false
        composingConnection = null
        suspendedConnection = connection
        candidateRuntime?.invalidate()
        return true
    }

    // Returns true when nothing is suspended. Nine-key needs the host selection to still match the
    // anchor. Other layouts rewrite the composing text and restore the caret; composingStart 10,
    // raw "zhong" and cursor 2 expect 15 and then 12.
    fun resumeAfterHide(): Boolean {
        val connection = suspendedConnection ?: return true
        if (inputConnection() !== connection || composition.raw.isEmpty()) return false
        if (nineKeyActive) {
            if (!nineKeyAllowed() || !matchesNineKeySelection()) return false
            composingConnection = connection
            suspendedConnection = null
            requestCandidates("NINE_KEY_RESUME")
            return true
        }
        expectSelection(if (composingStart >= 0) composingStart + composition.raw.length else -1)
        if (!connection.setComposingText(composition.raw, 1)) return false
        composingConnection = connection
        suspendedConnection = null
        if (composingStart >= 0 && composition.cursor != composition.raw.length) {
            expectSelection(composingStart + composition.cursor)
            connection.setSelection(
                composingStart + composition.cursor,
                composingStart + composition.cursor,
            )
        }
        PinyinRuntimeTrace.operation(
            allowed = PinyinLearningPolicy.allows(editorInfo()),
            scope = System.identityHashCode(this),
            input = composition.raw,
            reason = "RESUME",
        ) {
            requestCandidates("RESUME")
        }
        return true
    }

    // Re-publish the current lookup to the newly bound listener.
    fun bindLookupListener(listener: (PinyinLookup) -> Unit) {
        // Every later publication goes to this listener instead of the one given to the
        // constructor.
        onLookupChanged = listener
        PinyinRuntimeTrace.operation(
            allowed = PinyinLearningPolicy.allows(editorInfo()),
            scope = System.identityHashCode(this),
            input = composition.raw,
            reason = "VIEW_REBIND",
        ) {
            PinyinRuntimeTrace.publish(lastLookup)
            PinyinRuntimeTrace.stage("candidate_publish") {
                listener(lastLookup)
            }
        }
    }

    // The trace wrapper only records the operation; the result always comes from
    // handleOrderedInput.
    fun handleTextInput(value: String): Boolean {
        if (!PinyinRuntimeTrace.enabled) return handleOrderedInput(value)
        return PinyinRuntimeTrace.operation(
            allowed = PinyinLearningPolicy.allows(editorInfo()),
            scope = System.identityHashCode(this),
            input = composition.raw + PinyinSyllableParser.normalize(value),
            reason = "KEYPRESS",
        ) {
            PinyinRuntimeTrace.stage("composition_input") {
                handleOrderedInput(value)
            }
        }
    }

    // Input other than letters or an apostrophe ends the draft and needs a settled lookup: "a"
    // runs at once, while "," waits for a pending lookup.
    private fun handleOrderedInput(value: String): Boolean {
        val needsResult = value.any { it.lowercaseChar() !in 'a'..'z' && it != '\'' }
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isEmpty() &&
            (!needsResult || composition.raw.isEmpty() || !awaitingCandidates)
        ) return handleInput(value)
        if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
        val previous = orderedActions.lastOrNull()
        orderedActions += OrderedAction(connection, needsResult, false, false) { handleInput(value) }
        drainActions()
        return true
    }

    // A draft that belongs to another connection is discarded first. In nine-key mode any text is
    // a boundary: the draft must commit before the literal is written, and if that fails nothing
    // is written.
    private fun handleInput(value: String): Boolean {
        if (value.isEmpty() || suspendedConnection != null) return false
        if (composition.raw.isNotEmpty() && inputConnection() !== composingConnection) reset()
        recentCommit = null
        return when (mode) {
            KeyboardMode.PINYIN -> {
                if (nineKeyActive) return flushCompositionForBoundary() && commitLiteral(value)
                val syllable = PinyinSyllableParser.normalize(value)
                if (syllable.isNotEmpty() && syllable.all { it in 'a'..'z' || it == '\'' }) {
                    // An apostrophe is accepted only if the draft with the syllable inserted at
                    // the cursor still parses as pinyin.
                    if (syllable.contains('\'')) {
                        val aggregate = composition.raw.substring(0, composition.cursor) +
                            syllable + composition.raw.substring(composition.cursor)
                        if (!isPinyinComposition(aggregate)) return false
                    }
                    if (composition.raw.isEmpty()) commitObserver?.startComposition()
                    composition.append(syllable)
                    // Returns false if the host refused the composing text or the lookup marks the
                    // input invalid.
                    publishComposition()
                } else {
                    if (composition.raw.isNotEmpty() && !flushCompositionForBoundary()) return false
                    commitLiteral(value)
                }
            }
            KeyboardMode.LATIN, KeyboardMode.SYMBOLS -> commitLiteral(value)
        }
    }

    fun selectCandidate(index: Int): Boolean = commitCandidate(index, true)

    internal fun selectCandidate(index: Int, expected: PinyinLookup): Boolean =
        lastLookup === expected && selectCandidate(index)

    // Returns null without personalization, before learning is ready, when the editor disallows
    // learning, or while a lookup is pending.
    fun candidateLearningKey(index: Int): PinyinLearningKey? =
        if (personalization == null || !learningReady() ||
            !PinyinLearningPolicy.allows(editorInfo()) || awaitingCandidates
        ) null else lastLookup.browsableCandidates.getOrNull(index)?.let { PinyinLearningKey.from(it) }

    // Only a candidate that consumes the whole draft, has a confidence group of 2 or less, and
    // whose decode steps all read exactly can be pinned. Exact here means no uncertain reading,
    // completion, typo, fuzzy match or partial syllable.
    fun canPrefer(index: Int): Boolean {
        val candidate = lastLookup.browsableCandidates.getOrNull(index) ?: return false
        return candidate.consumedRawEnd == composition.raw.length &&
            candidate.confidenceGroup <= 2 &&
            candidate.decodePath.isNotEmpty() &&
            candidate.decodePath.all { step ->
                !step.uncertainReading && step.completion == null &&
                    step.typoCount == 0 && step.fuzzyCount == 0 &&
                    step.syllables.none { it.type == PinyinEdgeType.PARTIAL }
            }
    }

    // In nine-key mode preferences are stored under the candidate's full pinyin; otherwise under
    // the normalized typed input.
    private fun preferenceInput(key: PinyinLearningKey): String =
        if (nineKeyActive) key.fullPinyin else lastLookup.normalizedInput

    fun isPreferred(index: Int): Boolean {
        val key = candidateLearningKey(index) ?: return false
        return personalization?.snapshot?.preferred?.get(preferenceInput(key)) == key
    }

    // Clearing a preference (preferred false) skips the canPrefer test. Candidates are refreshed
    // so the new order is shown.
    fun updateCandidatePreference(
        index: Int,
        expected: PinyinLookup,
        preferred: Boolean,
    ): Boolean {
        if (lastLookup !== expected || (preferred && !canPrefer(index))) return false
        val key = candidateLearningKey(index) ?: return false
        val store = personalization ?: return false
        store.prefer(preferenceInput(key), if (preferred) key else null)
        refreshCandidates()
        return true
    }

    fun forgetCandidate(index: Int, expected: PinyinLookup): Boolean {
        if (lastLookup !== expected) return false
        val key = candidateLearningKey(index) ?: return false
        val store = personalization ?: return false
        store.forget(key)
        refreshCandidates()
        return true
    }

    // Needs the settled lookup for the current raw input, and a candidate that starts at raw
    // offset 0 and consumes at least one character. The unconsumed tail stays as the draft: raw
    // "nihaoma" with consumedRawEnd 5 leaves "ma".
    private fun commitCandidate(index: Int, explicit: Boolean, suffix: String = ""): Boolean {
        if (suspendedConnection != null) return false
        if (awaitingCandidates || lastLookup.normalizedInput != composition.raw) return false
        val candidate = lastLookup.browsableCandidates.getOrNull(index) ?: return false
        val connection = inputConnection() ?: return false
        val raw = composition.raw
        if (candidate.consumedRawStart != 0 || candidate.consumedRawEnd !in 1..raw.length ||
            composingConnection !== connection
        ) return false
        // Nine-key text goes to the anchor. When the whole draft is used it is finished; otherwise
        // candidates are requested for the remaining digits.
        if (nineKeyActive) {
            if (!commitNineKeyText(connection, candidate.text + suffix)) return false
            composition.replace(raw.substring(candidate.consumedRawEnd))
            nineKeySpelling = null
            candidateRuntime?.reset()
            commitObserver?.candidateCommitted(candidate, explicit, composition.raw.isEmpty())
            if (composition.raw.isEmpty()) {
                finishNineKeyDraft()
            } else {
                requestCandidates("NINE_KEY_COMMIT")
            }
            return true
        }
        // Refuses when the host caret is not at the draft cursor, or when the host has selected
        // text, so the commit does not land elsewhere.
        val selection = hostSelection()
        if (composingStart >= 0 && selection != null &&
            selection != composingStart + composition.cursor to composingStart + composition.cursor
        ) return false
        val selected = connection.getSelectedText(0)
        if (selected != null && selected.isNotEmpty()) return false
        val commitStart = composingStart
        // The composing text is replaced by the candidate, so the caret is expected right after
        // it: start 10 and "你好" give 12.
        val composingTextEnd = if (commitStart >= 0) commitStart + candidate.text.length else -1
        expectSelection(composingTextEnd)
        if (!connection.commitText(candidate.text, 1)) return false
        // Recorded for reselection only when the candidate used the whole draft, its start is
        // known, and learning is allowed.
        recentCommit = if (candidate.consumedRawEnd == raw.length && commitStart >= 0 &&
            PinyinLearningPolicy.allows(editorInfo())
        ) RecentCommit(connection, commitStart, candidate.text, raw) else null
        // With composingStart set to -1, publishComposition writes any remaining tail as new
        // composing text and reads its start from the host selection.
        composingStart = -1
        composingConnection = null
        composition.replace(raw.substring(candidate.consumedRawEnd))
        candidateRuntime?.reset()
        commitObserver?.candidateCommitted(candidate, explicit, composition.raw.isEmpty())
        if (composition.raw.isEmpty()) publishEmptyLookup() else publishComposition("CANDIDATE_COMMIT")
        return true
    }

    // If the queue stalled on a failed action, backspace drops that action and lets the rest run.
    // A delete typed while actions are queued is queued too.
    fun delete(): Boolean {
        if (boundaryFailed && orderedActions.isNotEmpty()) {
            orderedActions.removeFirst()
            boundaryFailed = false
            drainActions()
        }
        // While suspended, deleteNow can only discard the draft over a selection; otherwise it
        // returns false, so committed text is not touched.
        if (suspendedConnection != null) return deleteNow()
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isNotEmpty()) {
            if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
            val previous = orderedActions.lastOrNull()
            orderedActions += OrderedAction(connection, false, false, false) { deleteNow() }
            drainActions()
            return true
        }
        return deleteNow()
    }

    private fun deleteNow(): Boolean {
        // Listeners are told when recentCommit is cleared, because canReselect changes.
        val observedReplacement = recentCommit != null
        recentCommit = null
        if (observedReplacement) onLookupChanged(lastLookup)
        commitObserver?.interruptComposition()
        val connection = inputConnection() ?: return false
        // A nine-key backspace only edits the draft; with the cursor at 0 there is nothing before
        // it, so false is returned.
        if (nineKeyActive && composition.raw.isNotEmpty()) {
            if (connection !== composingConnection || suspendedConnection != null ||
                !nineKeyAllowed() || composition.cursor == 0
            ) return false
            deleteNineKey()
            return true
        }
        if (composition.raw.isNotEmpty() && connection !== composingConnection &&
            connection !== suspendedConnection
        ) {
            reset()
        }
        val selected = connection.getSelectedText(0)
        // When getSelectedText returns null, the selection is read from extracted text instead.
        val hasSelection = selected?.isNotEmpty() ?: run {
            val request = ExtractedTextRequest().apply {
                hintMaxChars = 1
                hintMaxLines = 1
            }
            val extracted = connection.getExtractedText(request, 0)
            extracted != null && extracted.selectionStart >= 0 && extracted.selectionEnd >= 0 &&
                extracted.selectionStart != extracted.selectionEnd
        }
        if (inputConnection() !== connection) return false
        // With a selection, the draft is discarded, and an empty commit replaces the selected
        // text.
        if (hasSelection) {
            composition.clear()
            composingStart = -1
            composingConnection = null
            suspendedConnection = null
            val finished = connection.finishComposingText() &&
                inputConnection() === connection && connection.commitText("", 1)
            publishEmptyLookup()
            return finished
        }
        // While hidden, never fall through to deleting committed surrounding text.
        if (suspendedConnection != null) return false
        // Removes a draft character. If the draft becomes empty and the host refuses to clear the
        // composing text, the previous raw input and cursor are restored.
        if (composition.raw.isNotEmpty()) {
            val previous = composition.raw
            val previousCursor = composition.cursor
            composition.deleteLast()
            if (composition.raw.isEmpty()) {
                if (connection === composingConnection) {
                    if (!connection.setComposingText("", 1)) {
                        composition.replace(previous)
                        composition.moveCursor(previousCursor)
                        return false
                    }
                    connection.finishComposingText()
                }
                composingStart = -1
                composingConnection = null
                publishEmptyLookup()
            } else {
                publishComposition("DELETE")
            }
            return true
        }
        // With no draft, one code point before the caret is deleted. If the host refuses, a DEL
        // key press is sent, and it succeeds if either event was accepted.
        if (connection.deleteSurroundingTextInCodePoints(1, 0)) return true
        val down = connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        val up = connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        return down || up
    }

    // The digit before the cursor is removed. A spelling whose span covered that position is
    // dropped. If the remaining digits are no longer valid, separators are normalized, and the
    // cursor becomes the normalized length of the prefix before it.
    private fun deleteNineKey() {
        val deleted = composition.cursor
        composition.deleteLast()
        if (nineKeySpelling?.let { deleted in 1..it.rawEnd } == true) {
            nineKeySpelling = null
        }
        val raw = composition.raw
        if (raw.isNotEmpty() && !NineKeyPad.isValid(raw)) {
            val beforeCursor = canonicalNineKeyDigits(raw.take(composition.cursor))
            composition.replace(canonicalNineKeyDigits(raw))
            composition.moveCursor(beforeCursor.length)
        }
        if (composition.raw.isEmpty()) finishNineKeyDraft() else requestCandidates("NINE_KEY_DELETE")
    }

    // Drops '1' separators that are leading or repeated: "1941164" becomes "94164".
    private fun canonicalNineKeyDigits(raw: String): String {
        val normalized = StringBuilder(raw.length)
        for (digit in raw) {
            if (digit == '1' && (normalized.isEmpty() || normalized.last() == '1')) continue
            normalized.append(digit)
        }
        return normalized.toString()
    }

    // An unknown anchor or an unreadable host selection counts as a match. The comparison ignores
    // the order of start and end.
    private fun matchesNineKeySelection(): Boolean {
        val expected = nineKeyAnchor ?: return true
        val actual = hostSelection() ?: return true
        return minOf(expected.first, expected.second) == minOf(actual.first, actual.second) &&
            maxOf(expected.first, expected.second) == maxOf(actual.first, actual.second)
    }

    // On rejection, the expectation ring is emptied, the cached selection goes back to the anchor,
    // and the lookup is flagged. On success, anchor (5,5) with "中" becomes (6,6).
    private fun commitNineKeyText(connection: InputConnection, text: String): Boolean {
        if (!nineKeyAllowed() || inputConnection() !== connection ||
            composingConnection !== connection
        ) return false
        if (!matchesNineKeySelection()) return rejectNineKeyCommit()
        val start = nineKeyAnchor?.let { minOf(it.first, it.second) }
        start?.let { expectSelection(it + text.length) }
        if (!connection.commitText(text, 1)) {
            expectedHead = 0
            expectedCount = 0
            selectionStart = nineKeyAnchor?.first ?: -1
            selectionEnd = nineKeyAnchor?.second ?: -1
            return rejectNineKeyCommit()
        }
        nineKeyAnchor = start?.let {
            it + text.length to it + text.length
        }
        return true
    }

    // The lookup is flagged and published only once, until the next nine-key request clears the
    // flag.
    private fun rejectNineKeyCommit(): Boolean {
        if (!lastLookup.nineKeyCommitRejected) {
            lastLookup = lastLookup.copy(
                nineKeyCommitRejected = true,
            )
            onLookupChanged(lastLookup)
        }
        return false
    }

    // A nine-key draft has no host composing text, so finishing it only clears state here.
    private fun finishNineKeyDraft() {
        composition.clear()
        composingConnection = null
        nineKeySpelling = null
        nineKeyAnchor = null
        publishEmptyLookup()
    }

    // An open nine-key draft is confirmed, not followed by a space. Otherwise a space waits for a
    // pending lookup, so it confirms the settled top candidate.
    fun space(): Boolean {
        if (nineKeyActive && composition.raw.isNotEmpty()) return confirmNineKeyDraft()
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isEmpty() && (composition.raw.isEmpty() || !awaitingCandidates)) return confirmOrSpace()
        if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
        val previous = orderedActions.lastOrNull()
        orderedActions += OrderedAction(connection, true, false, false) { confirmOrSpace() }
        drainActions()
        return true
    }

    // Confirms by committing the first candidate that covers the whole draft. A confirmation is
    // queued only once per connection. Because it is confirmOnly, a raw commit drops it instead of
    // running it.
    private fun confirmNineKeyDraft(): Boolean {
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isEmpty() && (composition.raw.isEmpty() || !awaitingCandidates)) {
            return !nineKeyActive || composition.raw.isEmpty() || flushCompositionForBoundary()
        }
        if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
        val previous = orderedActions.lastOrNull()
        if (previous?.nineKeyConfirmation == true && previous.connection === connection) return true
        orderedActions += OrderedAction(
            connection, true, true, true,
        ) { !nineKeyActive || composition.raw.isEmpty() || flushCompositionForBoundary() }
        drainActions()
        return true
    }

    // Empty draft: a space. Nine-key: a boundary flush. Otherwise the top candidate is committed
    // as a non-explicit choice.
    private fun confirmOrSpace(): Boolean {
        if (composition.raw.isEmpty()) return commitLiteral(" ")
        if (nineKeyActive) return flushCompositionForBoundary()
        return commitCandidate(0, false)
    }

    // PunctuationAction runs at once or is queued with needsResult, so a pending draft is settled
    // before the mark.
    fun punctuation(value: String): Boolean {
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isEmpty() && (composition.raw.isEmpty() || !awaitingCandidates)) {
            return PunctuationAction(value, this)()
        }
        if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
        val previous = orderedActions.lastOrNull()
        orderedActions += OrderedAction(connection, true, false, false, PunctuationAction(value, this))
        drainActions()
        return true
    }

    // Whether to commit raw input or perform the editor action is decided when the action runs,
    // because the draft may have changed while it waited in the queue.
    fun enter(): Boolean {
        if (nineKeyActive && composition.raw.isNotEmpty()) return confirmNineKeyDraft()
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isNotEmpty()) {
            if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
            val previous = orderedActions.lastOrNull()
            orderedActions += OrderedAction(connection, false, true, false) {
                if (composition.raw.isEmpty()) performEditorAction() else commitRawThen("")
            }
            drainActions()
            return true
        }
        if (composition.raw.isEmpty()) return performEditorAction()
        return commitRawThen("")
    }

    // Clears the reselect record and publishes it. A Newline result commits "\n", and
    // NewlineFallback sends Enter key events.
    private fun performEditorAction(): Boolean {
        recentCommit = null
        onLookupChanged(lastLookup)
        return when (val editorAction = resolveEnterAction(editorInfo())) {
            is ResolvedEditorAction.Standard ->
                inputConnection()?.performEditorAction(editorAction.action) == true
            is ResolvedEditorAction.Custom ->
                inputConnection()?.performEditorAction(editorAction.actionId) == true
            ResolvedEditorAction.Newline -> commitLiteral("\n")
            ResolvedEditorAction.NewlineFallback -> sendEnterKey()
        }
    }

    // SetModeAction runs now, or waits behind the queue and any pending lookup for the draft.
    fun setMode(next: KeyboardMode, changed: (() -> Unit)? = null): Boolean {
        val connection = inputConnection() ?: return false
        if (suspendedConnection != null) return false
        if (orderedActions.isEmpty() && (composition.raw.isEmpty() || !awaitingCandidates)) {
            return SetModeAction(next, this, changed)()
        }
        if (composition.raw.isNotEmpty() && connection !== composingConnection) return false
        val previous = orderedActions.lastOrNull()
        orderedActions += OrderedAction(connection, true, false, false, SetModeAction(next, this, changed))
        drainActions()
        return true
    }

    // Clears every piece of draft state, including the selection expectations, and interrupts the
    // observer before the empty lookup is published.
    fun reset() {
        orderedActions.clear()
        boundaryFailed = false
        recentCommit = null
        composingStart = -1
        selectionStart = -1
        selectionEnd = -1
        expectedHead = 0
        expectedCount = 0
        commitObserver?.interruptComposition()
        composition.clear()
        composingConnection = null
        suspendedConnection = null
        nineKeySpelling = null
        nineKeyAnchor = null
        publishEmptyLookup()
    }

    fun refreshCandidates(reason: String = "REFRESH") {
        if (suspendedConnection != null) return
        if (composition.raw.isEmpty()) publishEmptyLookup() else requestCandidates(reason)
    }

    private fun publishComposition(reason: String = "KEYPRESS"): Boolean {
        if (!PinyinRuntimeTrace.enabled) return publishCompositionNow(reason)
        return PinyinRuntimeTrace.operation(
            allowed = PinyinLearningPolicy.allows(editorInfo()),
            scope = System.identityHashCode(this),
            input = composition.raw,
            reason = reason,
        ) {
            publishCompositionNow(reason)
        }
    }

    // With an asynchronous runtime, lastLookup here is the pending copy of the previous lookup, so
    // its invalidInput flag comes from that lookup.
    private fun publishCompositionNow(reason: String): Boolean {
        val connection = if (PinyinRuntimeTrace.enabled) {
            PinyinRuntimeTrace.stage("composition_host") { updateHostComposition() }
        } else {
            updateHostComposition()
        }
        requestCandidates(reason)
        return connection != null && !lastLookup.invalidInput
    }

    private fun updateHostComposition(): InputConnection? {
        val connection = inputConnection()
        // Only an unknown start is looked up; an existing composingStart is kept for later edits.
        if (composingStart < 0) {
            // Prefer the live host selection; the cached selection and EditorInfo are fallbacks.
            composingStart = hostSelection()?.let { minOf(it.first, it.second) }
                ?: selectionStart.takeIf { it >= 0 }
                ?: editorInfo()?.initialSelStart
                ?: -1
        }
        // The caret is expected at the end of the composing text: start 10 and "ni" give 12, and
        // with cursor 1 a second expectation at 11 follows.
        expectSelection(if (composingStart >= 0) composingStart + composition.raw.length else -1)
        // A host that rejects the composing text leaves the draft without a composing connection.
        composingConnection = connection?.takeIf { it.setComposingText(composition.raw, 1) }
        if (composingConnection != null && composingStart >= 0 &&
            composition.cursor != composition.raw.length
        ) {
            expectSelection(composingStart + composition.cursor)
            connection?.setSelection(composingStart + composition.cursor, composingStart + composition.cursor)
        }
        return connection
    }

    // Without a runtime the lookup runs and is published synchronously. With one, a pending copy
    // is published first. The async result is dropped if the raw input, connection, suspension or
    // learning eligibility changed in the meantime; otherwise it is published and queued actions
    // resume.
    private fun requestCandidates(reason: String) {
        if (nineKeyActive) {
            requestNineKeyCandidates()
            return
        }
        val runtime = candidateRuntime
        if (runtime == null) {
            lastLookup = PinyinRuntimeTrace.query { candidates.lookup(composition.raw) }
            PinyinRuntimeTrace.publish(lastLookup)
            PinyinRuntimeTrace.stage("candidate_publish") {
                onLookupChanged(lastLookup)
            }
            return
        }
        val expectedInput = composition.raw
        val expectedConnection = composingConnection
        val expectedLearning = PinyinLearningPolicy.allows(editorInfo())
        lastLookup = lastLookup.copy(input = expectedInput, normalizedInput = expectedInput, pending = true)
        onLookupChanged(lastLookup)
        runtime.request(
            raw = expectedInput,
            eligible = expectedLearning,
        ) { lookup ->
            if (composition.raw != expectedInput ||
                expectedConnection !== inputConnection() ||
                expectedConnection !== composingConnection ||
                suspendedConnection != null ||
                expectedLearning != PinyinLearningPolicy.allows(editorInfo())
            ) return@request
            PinyinRuntimeTrace.operation(
                allowed = expectedLearning,
                scope = System.identityHashCode(this),
                input = expectedInput,
                reason = "ASYNC_$reason",
            ) {
                lastLookup = lookup
                PinyinRuntimeTrace.publish(lookup)
                PinyinRuntimeTrace.stage("candidate_publish") {
                    onLookupChanged(lookup)
                }
                drainActions()
            }
        }
    }

    // Without a composing connection no nine-key request is made. The pending copy clears the
    // boundary-blocked and commit-rejected flags left by the previous lookup.
    private fun requestNineKeyCandidates() {
        val query = NineKeyQuery(composition.raw, nineKeySpelling)
        val expectedConnection = composingConnection ?: return
        val runtime = candidateRuntime
        if (runtime == null) {
            lastLookup = nineKeyLookup(query)
            onLookupChanged(lastLookup)
            return
        }
        val expectedLearning = PinyinLearningPolicy.allows(editorInfo())
        lastLookup = lastLookup.copy(
            input = query.raw, normalizedInput = query.raw, pending = true,
            nineKeySpelling = query.spelling, nineKeyBoundaryBlocked = false,
            nineKeyCommitRejected = false,
        )
        onLookupChanged(lastLookup)
        runtime.requestNineKey(query, expectedLearning) { lookup ->
            if (!nineKeyActive || !nineKeyAllowed() || composition.raw != query.raw ||
                nineKeySpelling != query.spelling ||
                expectedConnection !== inputConnection() ||
                expectedConnection !== composingConnection || suspendedConnection != null ||
                expectedLearning != PinyinLearningPolicy.allows(editorInfo())
            ) return@requestNineKey
            lastLookup = lookup
            onLookupChanged(lookup)
            drainActions()
        }
    }

    // Resets the candidate runtime before publishing the empty lookup.
    internal fun publishEmptyLookup() {
        candidateRuntime?.reset()
        lastLookup = PinyinLookup(input = "", normalizedInput = "")
        onLookupChanged(lastLookup)
    }

    // Commits the first candidate that covers the whole draft, adding suffix after it. An empty
    // draft counts as success. If none fits in nine-key mode, the lookup is flagged once as
    // boundary-blocked so listeners can show it.
    internal fun flushCompositionForBoundary(suffix: String = ""): Boolean {
        if (composition.raw.isEmpty()) return true
        if (awaitingCandidates || lastLookup.normalizedInput != composition.raw) return false
        val index = lastLookup.browsableCandidates.indexOfFirst {
            if (nineKeyActive) {
                it.canConfirmNineKey(composition.raw)
            } else {
                it.consumedRawEnd == composition.raw.length
            }
        }
        if (index >= 0) return commitCandidate(index, false, suffix)
        if (nineKeyActive && !lastLookup.nineKeyBoundaryBlocked) {
            lastLookup = lastLookup.copy(nineKeyBoundaryBlocked = true)
            onLookupChanged(lastLookup)
        }
        return false
    }

    // Nine-key commits the digits with every '1' removed: "94164" becomes "9464". Other layouts
    // check that the caret is still at the draft cursor, then commit raw input plus suffix; start
    // 10, "nihao" and "," expect the caret at 16.
    private fun commitRawThen(suffix: String): Boolean {
        recentCommit = null
        commitObserver?.interruptComposition()
        val connection = inputConnection() ?: return false
        if (composingConnection !== connection) return false
        if (nineKeyActive) {
            val digits = buildString(composition.raw.length) {
                composition.raw.forEach { if (it != '1') append(it) }
            }
            if (!commitNineKeyText(connection, digits + suffix)) return false
            finishNineKeyDraft()
            return true
        }
        val selection = hostSelection()
        if (composingStart >= 0 && selection != null &&
            selection != composingStart + composition.cursor to composingStart + composition.cursor
        ) return false
        val composingTextEnd =
            if (composingStart >= 0) composingStart + composition.raw.length + suffix.length
            else -1
        expectSelection(composingTextEnd)
        if (!connection.commitText(composition.raw + suffix, 1)) return false
        composingStart = -1
        composition.clear()
        composingConnection = null
        publishEmptyLookup()
        return true
    }

    // The caret is expected after the literal, counted from the start of the selection: selection
    // 4..9 and "," give 5. A successful commit publishes lastLookup again.
    internal fun commitLiteral(value: String): Boolean {
        recentCommit = null
        val connection = inputConnection() ?: return false
        expectSelection(if (selectionStart >= 0) minOf(selectionStart, selectionEnd) + value.length else -1)
        val committed = connection.commitText(value, 1)
        if (committed) {
            onLookupChanged(lastLookup)
        }
        return committed
    }

    private fun sendEnterKey(): Boolean {
        val connection = inputConnection() ?: return false
        // The non-short-circuit `or` sends the key-up event even when key-down was rejected.
        return connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) or
            connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    // needsResult makes the action wait for a settled lookup. confirmOnly lets commitRaw drop it
    // without running it. nineKeyConfirmation folds repeated confirmations together and keeps a
    // failure from stalling the queue.
    private data class OrderedAction(
        val connection: InputConnection,
        val needsResult: Boolean,
        val confirmOnly: Boolean,
        val nineKeyConfirmation: Boolean,
        val run: () -> Boolean,
    )

    // start is the host offset of the committed text, and raw is the input that produced it,
    // restored as composing text on reselection.
    private data class RecentCommit(
        val connection: InputConnection,
        val start: Int,
        val text: String,
        val raw: String,
    )

    private companion object {
        /**
         * Upper limit on nine-key draft length; a digit beyond it is refused.
         */
        const val MAX_DIGITS = 128
    }
}
