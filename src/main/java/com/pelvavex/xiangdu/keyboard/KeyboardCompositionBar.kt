/*
 * Renders an input-method composition strip: a horizontally scrolling view of the pending pinyin
 * with a caret, a status label, and action buttons whose visibility depends on whether there is
 * text, whether the field is sensitive, and whether a nine-key lookup is present. The host calls
 * show() on each composition change. show() rebuilds the nine-key display when the lookup object
 * changes, updates the delayed "updating" feedback, shows the text and cursor, toggles the buttons
 * and posts revealCursor to scroll the caret into view. User actions go back to the host through
 * the nullable on* callbacks, and pending runnables and the spelling popup are cleared on detach.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.pelvavex.xiangdu.ui.theme.KeyboardTokens
import com.pelvavex.xiangdu.ui.theme.xdDp
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class KeyboardCompositionBar(context: Context) : LinearLayout(context) {
    private val text = CompositionTextView(context).apply {
        textSize = 17f
        gravity = Gravity.CENTER_VERTICAL
        setSingleLine(true)
        setPadding(dp(10), 0, dp(10), 0)
        setTextColor(KeyboardTokens.keyInk)
        // Only ACTION_UP reports a cursor tap, but every event returns true, so the TextView's own
        // touch handling never runs; performClick keeps click semantics for accessibility.
        setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                val displayOffset = offsetAtViewportX(event.x)
                // Nine-key compositions map the displayed offset back to the raw input offset.
                onCursor?.invoke(nineKeyDisplay?.rawOffset(displayOffset) ?: displayOffset)
                view.performClick()
            }
            true
        }
    }
    private val scroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        isFocusable = false
        addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, dp(HEIGHT_DP)))
    }

    // Scrolls just enough to keep the cursor inside the viewport, leaving a small margin at each edge.
    private val revealCursor = Runnable {
        // Bails out while the scroller is hidden or not yet measured, when its edges would be
        // meaningless.
        if (scroll.visibility != View.VISIBLE || scroll.width <= 0) return@Runnable
        val bounds = text.cursorViewportBounds() ?: return@Runnable
        // Cursor position in scroll-content coordinates: the text view's left inside the scroller
        // plus the caret centre within the text view.
        val cursorX = text.left + bounds.centerX()
        // Margin is 8dp but at most a quarter of the inner width, so a very narrow viewport still
        // has a usable middle.
        val viewportMargin = min(dp(8), (scroll.width - scroll.paddingLeft - scroll.paddingRight) / 4).coerceAtLeast(0)
        val leftEdge = scroll.scrollX + scroll.paddingLeft + viewportMargin
        val rightEdge = scroll.scrollX + scroll.width - scroll.paddingRight - viewportMargin
        // Example: scrollX 100, width 300, no padding, margin 24 gives edges 124 and 376; a caret
        // at 400 yields delta 24, which scrolls it exactly onto the right edge.
        val delta = when {
            cursorX < leftEdge -> floor((cursorX - leftEdge).toDouble()).toFloat().toInt()
            cursorX > rightEdge -> ceil((cursorX - rightEdge).toDouble()).toFloat().toInt()
            else -> 0
        }
        if (delta != 0) scroll.scrollBy(delta, 0)
    }
    private val status = TextView(context).apply {
        textSize = 12f
        maxLines = 2
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(KeyboardTokens.secondaryInk)
        visibility = View.GONE
    }
    /**
     * Rechecks the flag when it fires, so candidates that arrive before the delay suppress the
     * label.
     */
    private val showWaitingStatus = Runnable {
        if (waitingForCandidates) showStatus(NineKeyFeedback.UPDATING)
    }
    private val separator = button("'") { onSeparator?.invoke() }.apply {
        contentDescription = "分隔拼音音节"
    }
    private val spelling = button("拼音") { showSpellings() }
    private val original = button("原文") { onRaw?.invoke() }.apply {
        contentDescription = "提交拼音原文"
    }
    private val reselect = button("重新选词") { onReselect?.invoke() }
    private val shortcuts = LinearLayout(context)
    /**
     * Compared by identity in show() to detect a new lookup; nineKeyDisplay is derived from it and
     * the two change together.
     */
    private var nineKeyLookup: PinyinLookup? = null
    private var nineKeyDisplay: NineKeyCompositionDisplay? = null
    /**
     * Kept so the popup can be dismissed when the lookup changes or the view detaches.
     */
    private var spellingMenu: PopupMenu? = null
    private var waitingForCandidates = false

    var onCursor: ((Int) -> Unit)? = null
    var onSeparator: (() -> Unit)? = null
    var onRaw: (() -> Unit)? = null
    var onReselect: (() -> Unit)? = null
    var onShortcut: ((String) -> Unit)? = null
    var onSpelling: ((NineKeySpelling?, PinyinLookup) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(scroll, LayoutParams(0, dp(HEIGHT_DP), 1f))
        addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, dp(HEIGHT_DP)))
        addView(separator, LayoutParams(dp(48), dp(HEIGHT_DP)))
        addView(spelling, LayoutParams(dp(74), dp(HEIGHT_DP)))
        addView(original, LayoutParams(dp(56), dp(HEIGHT_DP)))
        addView(reselect, LayoutParams(dp(88), dp(HEIGHT_DP)))
        addView(shortcuts, LayoutParams(LayoutParams.MATCH_PARENT, dp(HEIGHT_DP)))
        // Text width and scroller size change after layout, so the caret is revealed again
        // whenever either is laid out.
        text.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            revealCursor.run()
        }
        scroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            revealCursor.run()
        }
        visibility = View.GONE
    }

    fun show(
        value: String,
        position: Int,
        canReselect: Boolean,
        symbols: List<String>,
        sensitive: Boolean,
        nineKey: PinyinLookup? = null
    ) {
        val hasText = value.isNotEmpty()
        // Nine-key display only applies with text and a non-sensitive field; otherwise null clears
        // the display below.
        val activeNineKey = nineKey?.takeIf { hasText && !sensitive }
        // A new lookup object rebuilds the display, passing the previous one to fromLookup, and
        // closes any open menu because its items capture the old lookup.
        if (nineKeyLookup !== activeNineKey) {
            spellingMenu?.dismiss()
            nineKeyDisplay = activeNineKey?.let { NineKeyCompositionDisplay.fromLookup(it, nineKeyDisplay) }
            nineKeyLookup = activeNineKey
        }
        updateFeedback(activeNineKey)
        val visibleText = when {
            sensitive -> ""
            else -> nineKeyDisplay?.text ?: value
        }
        // Without nine-key mapping the raw position is clamped, e.g. position 9 in "nihao" shows
        // the caret at 5.
        val visibleCursor = nineKeyDisplay?.displayOffset(position)
            ?: position.coerceIn(0, visibleText.length)
        text.showComposition(visibleText, visibleCursor)
        text.contentDescription =
            if (sensitive) "" else "拼音 $visibleText，光标位置 $visibleCursor"
        scroll.visibility = if (hasText && !sensitive) View.VISIBLE else View.GONE
        // These two buttons check the nineKey argument rather than activeNineKey, and never show
        // together.
        separator.visibility = if (hasText && !sensitive && nineKey == null) View.VISIBLE else View.GONE
        spelling.visibility = if (hasText && !sensitive && nineKey != null) View.VISIBLE else View.GONE
        // Filtering is offered only once the lookup is settled (neither pending nor loading) and
        // there is a spelling list or a current spelling.
        spelling.isEnabled = nineKey != null && !nineKey.pending && !nineKey.loading &&
            (nineKey.nineKeySpellings.isNotEmpty() || nineKey.nineKeySpelling != null)
        spelling.text = nineKey?.nineKeySpelling?.syllable ?: "拼音"
        spelling.contentDescription =
            nineKey?.nineKeySpelling?.let { "筛选拼音 ${it.syllable}" } ?: "筛选拼音"
        val originalText = if (nineKey == null) "原文" else "输入数字"
        // Only a label change touches layoutParams, so ordinary keystrokes do not request a new
        // layout.
        if (original.text != originalText) {
            original.text = originalText
            original.layoutParams = original.layoutParams.apply {
                width = dp(if (nineKey == null) 56 else 80)
            }
            original.contentDescription = if (nineKey == null) "提交拼音原文" else originalText
        }
        original.visibility = if (hasText) View.VISIBLE else View.GONE
        reselect.visibility = if (!hasText && canReselect && !sensitive) View.VISIBLE else View.GONE
        shortcuts.visibility = if (!hasText && !canReselect && symbols.isNotEmpty()) View.VISIBLE else View.GONE
        // The tag caches the last symbols list; lists compare by contents, so an equal list skips
        // rebuilding the buttons.
        if (shortcuts.tag != symbols) {
            shortcuts.removeAllViews()
            symbols.forEach { symbol ->
                shortcuts.addView(
                    button(symbol) { onShortcut?.invoke(symbol) },
                    LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                )
            }
            shortcuts.tag = symbols
        }
        // An empty nine-key composition keeps its space reserved instead of collapsing the bar.
        visibility = if (hasText || canReselect && !sensitive || symbols.isNotEmpty()) {
            View.VISIBLE
        } else if (nineKey != null && !sensitive) {
            View.INVISIBLE
        } else {
            View.GONE
        }
        // Any pending reveal is dropped before reposting, so one runs after the new text has been
        // laid out.
        scroll.removeCallbacks(revealCursor)
        if (hasText && !sensitive) scroll.post(revealCursor)
    }

    private fun updateFeedback(nineKey: PinyinLookup?) {
        val feedback = nineKeyFeedback(nineKey)
        if (feedback == NineKeyFeedback.UPDATING) {
            // The updating label is only shown if candidates take longer than a short delay.
            if (!waitingForCandidates) {
                waitingForCandidates = true
                showStatus(null)
                postDelayed(showWaitingStatus, 120)
            }
            return
        }
        // Any other feedback ends the wait and cancels a label that has not yet appeared.
        waitingForCandidates = false
        removeCallbacks(showWaitingStatus)
        // Hints are added only when the nine-key boundary is blocked, and only for prefix,
        // incomplete or no-match feedback.
        val hint = if (nineKey?.nineKeyBoundaryBlocked == true) {
            when (feedback) {
                NineKeyFeedback.PREFIX, NineKeyFeedback.INCOMPLETE -> "先选词再提交"
                NineKeyFeedback.NO_MATCH -> "退格后再试"
                else -> null
            }
        } else {
            null
        }
        showStatus(feedback, hint)
    }

    private fun showStatus(feedback: NineKeyFeedback?, hint: String? = null) {
        // Label and hint share up to two lines, matching maxLines = 2; a hint without feedback
        // still leaves the status hidden.
        val statusText = listOfNotNull(feedback?.label, hint).joinToString("\n")
        if (status.text != statusText) status.text = statusText
        status.visibility = if (feedback == null) View.GONE else View.VISIBLE
    }

    private fun showSpellings() {
        val nineKey = nineKeyLookup ?: return
        // Repeats the enabled check, since the click handler calls this regardless of state.
        if (!spelling.isEnabled) return
        val menu = PopupMenu(context, spelling)
        // The first item passes null to clear the spelling filter.
        menu.menu.add("全部拼音").setOnMenuItemClickListener {
            onSpelling?.invoke(null, nineKey)
            true
        }
        // Spellings sharing a syllable show the part covered by rawEnd with the full syllable in
        // brackets, e.g. rawEnd 2 on "zhang" gives "zh（zhang）"; single spellings show the syllable
        // alone.
        nineKey.nineKeySpellings.groupBy { it.syllable }.forEach { (_, group) ->
            group.forEach { nineKeySpelling ->
                val prefix = nineKeySpelling.syllable.take(nineKeySpelling.rawEnd)
                val title = if (group.size == 1 || prefix == nineKeySpelling.syllable) {
                    nineKeySpelling.syllable
                } else {
                    "$prefix（${nineKeySpelling.syllable}）"
                }
                menu.menu.add(title).apply {
                    isCheckable = true
                    isChecked = nineKeySpelling == nineKey.nineKeySpelling
                    setOnMenuItemClickListener {
                        onSpelling?.invoke(nineKeySpelling, nineKey)
                        true
                    }
                }
            }
        }
        // Clears the field only if this menu is still current, so a stale menu's dismissal cannot
        // drop a newer one.
        menu.setOnDismissListener { if (spellingMenu === menu) spellingMenu = null }
        menu.show()
        spellingMenu = menu
    }

    /**
     * Stops the popup and both posted runnables so none fires against a detached view.
     */
    override fun onDetachedFromWindow() {
        spellingMenu?.dismiss()
        waitingForCandidates = false
        removeCallbacks(showWaitingStatus)
        scroll.removeCallbacks(revealCursor)
        super.onDetachedFromWindow()
    }

    /**
     * Shared factory for the bar's text buttons; the label doubles as the default content
     * description.
     */
    private fun button(label: String, action: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 15f
        gravity = Gravity.CENTER
        setTextColor(KeyboardTokens.secondaryInk)
        contentDescription = label
        setOnClickListener { action() }
    }

    private fun dp(value: Int) = context.xdDp(value)

    companion object {
        // Height shared by the scroller, status and every button.
        const val HEIGHT_DP = 40
    }
}
