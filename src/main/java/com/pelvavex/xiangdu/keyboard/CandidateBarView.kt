/*
 * Shows a horizontally scrolling row of pinyin candidates or English suggestions, next to a "more"
 * button that asks the host to expand the full list. show() applies a PinyinLookup. While the
 * lookup is pending or loading, the bar dims and disables the existing buttons instead of
 * rebuilding them. Once the lookup is ready, it reuses PinyinCandidateButton children by position
 * and unbinds the leftovers. A revision counter rises on every apply, so taps on an outdated
 * English list are ignored, and dispatchDraw reports a ready, non-empty lookup once through
 * onCandidatesDrawn. The top-level helpers split browsable candidates into pages of
 * MAX_VISIBLE_CANDIDATES, skipping any candidate that equals the normalized input.
 */
package com.pelvavex.xiangdu.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvavex.xiangdu.ui.theme.KeyboardTokens
import com.pelvavex.xiangdu.ui.theme.xdDp

@SuppressLint("ViewConstructor")
class CandidateBarView(context: Context) : LinearLayout(context) {
    private val row = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), 0, dp(8), 0)
    }
    private val scroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)))
    }
    /**
     * Taps are ignored while a lookup is pending, so the host never expands a list that is still
     * changing.
     */
    private val expand = candidateButton("更多", first = false) { if (!pending) onExpandCandidates?.invoke() }.apply {
        contentDescription = "展开全部候选"
        textSize = 14f
        setPadding(dp(4), 0, dp(4), 0)
        isSingleLine = true
    }
    private var onCandidate: ((Int, PinyinLookup) -> Unit)? = null
    private var onEnglishSuggestion: ((Int) -> Unit)? = null
    var onCandidateLongClick: ((Int, PinyinLookup, View) -> Unit)? = null
    var onExpandCandidates: (() -> Unit)? = null
    internal var onCandidatesDrawn: ((PinyinLookup) -> Unit)? = null
    /**
     * Incremented by both applyCandidates and showEnglishSuggestions; English buttons capture the
     * value current when they were built and act only while it is unchanged.
     */
    private var revision = 0L
    private var pending = false
    /**
     * The last non-pending lookup shown, used to decide whether the scroll position may be kept;
     * showEnglishSuggestions clears it, so the next pinyin list starts scrolled to the left.
     */
    private var lastReadyLookup: PinyinLookup? = null

    // Lookup to report through onCandidatesDrawn once the next draw pass has run
    private var awaitingDraw: PinyinLookup? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(KeyboardTokens.deck)
        addView(scroll, LinearLayout.LayoutParams(0, dp(46), 1f))
        addView(expand, LinearLayout.LayoutParams(dp(52), dp(46)))
        show(PinyinLookup("", ""))
    }

    fun setOnCandidateClickListener(listener: (Int, PinyinLookup) -> Unit) {
        onCandidate = listener
    }

    fun setOnEnglishSuggestionClickListener(listener: (Int) -> Unit) {
        onEnglishSuggestion = listener
    }

    fun show(
        lookup: PinyinLookup,
        preservePosition: Boolean = false,
    ) {
        PinyinRuntimeTrace.stage("candidate_view_apply") {
            applyCandidates(lookup, preservePosition)
        }
    }

    private fun applyCandidates(lookup: PinyinLookup, preservePosition: Boolean) {
        revision++
        pending = lookup.pending || lookup.loading
        expand.isEnabled = !pending
        // Fully opaque when ready, 0.65 while the same input is being refined with its position
        // kept, and 0.4 for any other pending update.
        row.alpha = when {
            !pending -> 1f
            preservePosition -> 0.65f
            else -> 0.4f
        }
        row.contentDescription = if (pending && !preservePosition) "候选更新中" else "候选词"
        if (pending) {
            // English suggestion TextViews are cleared rather than shown dimmed; an empty row also
            // yields null here, and clearing it changes nothing.
            if (row.getChildAt(0) !is PinyinCandidateButton) {
                row.removeAllViews()
            }
            for (index in 0 until row.childCount) {
                row.getChildAt(index).isEnabled = false
            }
            // Drops any earlier ready lookup that has not been drawn yet, so a superseded list is
            // never reported.
            awaitingDraw = null
            return
        }
        // The scroll is kept only when the caller asks and both input and nine-key spelling match
        // the last ready lookup; the same input with a different spelling scrolls back to the
        // start.
        val canRestorePosition = preservePosition &&
            lastReadyLookup?.sameNineKeyInput(lookup) == true
        if (!canRestorePosition) {
            scroll.scrollTo(0, 0)
        }
        lastReadyLookup = lookup
        if (row.childCount > 0 && row.getChildAt(0) !is PinyinCandidateButton) {
            row.removeAllViews()
        }
        // Each kept candidate keeps its index in visibleCandidates, so filtering out the entry
        // equal to the input does not shift the indices passed to listeners.
        val candidates = if (lookup.invalidInput) emptyList() else lookup.visibleCandidates
            .withIndex()
            .filterNot { (_, candidate) -> candidate.text.equals(lookup.normalizedInput, ignoreCase = true) }
        // The expand button appears only when at least two browsable candidates differ from the
        // normalized input; take(2) stops the scan early.
        expand.visibility = if (
            !lookup.invalidInput &&
            lookup.browsableCandidates
                .asSequence()
                .filterNot { it.text.equals(lookup.normalizedInput, ignoreCase = true) }
                .take(2)
                .count() == 2
        ) View.VISIBLE else View.GONE
        // Buttons are reused by position, and a new one is created and appended only when the row
        // is shorter than the list.
        candidates.forEachIndexed { index, (sourceIndex, candidate) ->
            val view = (row.getChildAt(index) as? PinyinCandidateButton) ?: PinyinCandidateButton(
                context,
                onSelect = { sourceIndex, clicked -> onCandidate?.invoke(sourceIndex, clicked) },
                onOptions = { sourceIndex, clicked, anchor ->
                    onCandidateLongClick?.invoke(sourceIndex, clicked, anchor)
                },
            ).apply {
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(KeyboardTokens.keyInk)
                setPadding(dp(12), 0, dp(12), 0)
                minWidth = dp(48)
                minHeight = dp(46)
                if (index == 0) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                row.addView(this)
            }
            view.bind(lookup, DisplayCandidate(sourceIndex, candidate))
        }
        // Surplus buttons stay in the row unbound, ready for reuse; the cast holds because any
        // non-candidate children were removed above.
        for (index in candidates.size until row.childCount) {
            (row.getChildAt(index) as PinyinCandidateButton).unbind()
        }
        // A draw is awaited only when someone listens and the input is non-empty; invalidate
        // guarantees that a dispatchDraw follows.
        awaitingDraw = lookup.takeIf { onCandidatesDrawn != null && it.input.isNotEmpty() }
        if (awaitingDraw != null) invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val ready = awaitingDraw
        if (ready != null) {
            // Cleared before invoking, so a redraw triggered by the callback cannot report the
            // same lookup twice.
            awaitingDraw = null
            onCandidatesDrawn?.invoke(ready)
        }
    }

    fun showEnglishSuggestions(suggestions: List<String>) {
        revision++
        val englishRevision = revision
        pending = false
        row.alpha = 1f
        row.contentDescription = "候选词"
        awaitingDraw = null
        lastReadyLookup = null
        expand.visibility = View.GONE
        scroll.scrollTo(0, 0)
        // Unlike pinyin candidates, English buttons are always rebuilt from scratch, each
        // capturing its own list index.
        row.removeAllViews()
        suggestions.forEachIndexed { index, suggestion ->
                row.addView(
                    candidateButton(suggestion, first = index == 0) {
                        if (revision == englishRevision) onEnglishSuggestion?.invoke(index)
                    },
                )
            }
    }

    private fun candidateButton(
        text: String,
        first: Boolean,
        onClick: () -> Unit,
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = 17f
        gravity = Gravity.CENTER
        setTextColor(KeyboardTokens.keyInk)
        if (first) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setPadding(dp(12), 0, dp(12), 0)
        minWidth = dp(48)
        minHeight = dp(46)
        setOnLongClickListener(null)
        contentDescription = "候选词 $text"
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int): Int = context.xdDp(value)
}

/**
 * Page size used by displayCandidatePage and hasNextCandidatePage.
 */
const val MAX_VISIBLE_CANDIDATES = 32

internal fun PinyinLookup.sameNineKeyInput(other: PinyinLookup): Boolean =
    input == other.input && nineKeySpelling == other.nineKeySpelling

internal fun displayCandidates(lookup: PinyinLookup): List<DisplayCandidate> =
    displayCandidatePage(lookup, page = 0)

/**
 * A negative page counts as page 0; page 1 skips the first 32 filtered candidates and takes up to
 * 32 more, each tagged with its index in browsableCandidates.
 */
internal fun displayCandidatePage(lookup: PinyinLookup, page: Int): List<DisplayCandidate> =
    lookup.browsableCandidates.withIndex()
        .asSequence()
        .filterNot { (_, candidate) -> candidate.text.equals(lookup.normalizedInput, ignoreCase = true) }
        .drop(page.coerceAtLeast(0) * MAX_VISIBLE_CANDIDATES)
        .take(MAX_VISIBLE_CANDIDATES)
        .map { (index, candidate) -> DisplayCandidate(index, candidate) }
        .toList()

/**
 * With 40 candidates left after filtering, page 0 gives 40 > 32, true, and page 1 gives 40 > 64,
 * false.
 */
internal fun hasNextCandidatePage(lookup: PinyinLookup, page: Int): Boolean =
    lookup.browsableCandidates.count {
        !it.text.equals(lookup.normalizedInput, ignoreCase = true)
    } > (page.coerceAtLeast(0) + 1) * MAX_VISIBLE_CANDIDATES
