package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvavex.xiangdu.ui.theme.KeyboardTokens
import com.pelvavex.xiangdu.ui.theme.xdDp

/** Expanded Pinyin candidate palette with paging controls. */
internal class ExpandedCandidatesView(context: Context) : LinearLayout(context) {
    /**
     * Holds the candidate buttons, which are reused across pages. renderPage casts every child
     * past the current page's items to PinyinCandidateButton, so only those buttons belong in
     * here.
     */
    private val rows = CandidateFlowLayout(context)
    private val scroll = ScrollView(context).apply { addView(rows) }
    private val previous = navigationButton("上一页") {
        // Paging is ignored while the lookup is pending or loading. The page > 0 check keeps the
        // index from going below zero.
        if (!lookup.pending && !lookup.loading && page > 0) {
            page -= 1
            renderPage()
        }
    }
    private val next = navigationButton("下一页") {
        if (!lookup.pending && !lookup.loading && hasNextCandidatePage(lookup, page)) {
            page += 1
            renderPage()
        }
    }
    private val pageLabel = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(KeyboardTokens.secondaryInk)
    }
    /**
     * lookup and page are shared by every render path. show and clear reset page to 0, while
     * refresh keeps it where possible.
     */
    private var lookup = PinyinLookup("", "")
    private var page = 0

    var onCandidate: ((Int, PinyinLookup) -> Unit)? = null
    var onCandidateLongClick: ((Int, PinyinLookup, View) -> Unit)? = null
    var onCollapse: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(KeyboardTokens.deck)
        isClickable = true
        contentDescription = "全部候选"
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(navigationButton("返回键盘") { onCollapse?.invoke() }, LayoutParams(dp(92), dp(46)))
            addView(previous, LayoutParams(dp(72), dp(46)))
            addView(pageLabel, LayoutParams(0, dp(46), 1f))
            addView(next, LayoutParams(dp(72), dp(46)))
        }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(46)))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * A new lookup always starts on the first page with the scroll at the top.
     */
    fun show(value: PinyinLookup) {
        lookup = value
        page = 0
        renderPage()
    }

    fun refresh(value: PinyinLookup) {
        lookup = value
        // While results are still arriving, the current buttons stay visible but disabled, and the
        // page index is left unchanged.
        if (value.pending || value.loading) {
            repeat(rows.childCount) { rows.getChildAt(it).isEnabled = false }
            previous.isEnabled = false
            next.isEnabled = false
            return
        }
        val oldPage = page
        // Steps back over pages that now have no items. For example, if page 2 and page 1 are both
        // empty, page ends at 0 and the scroll resets because the page changed. If nothing moved,
        // the scroll position is kept.
        while (page > 0 && displayCandidatePage(value, page).isEmpty()) page -= 1
        renderPage(preservePosition = page == oldPage)
    }

    fun clear() {
        lookup = PinyinLookup("", "")
        page = 0
        // Removing the children means the next render builds fresh buttons. The navigation buttons
        // and label keep their old state.
        rows.removeAllViews()
    }

    private fun renderPage(preservePosition: Boolean = false) {
        val pageItems = displayCandidatePage(lookup, page)
        // Fills each slot by reusing the existing child at that index when it is a
        // PinyinCandidateButton. Otherwise a new button is built and appended.
        pageItems.forEachIndexed { index, candidate ->
            val button = rows.getChildAt(index) as? PinyinCandidateButton
                ?: PinyinCandidateButton(context, { i, value -> onCandidate?.invoke(i, value) }, { i, value, anchor -> onCandidateLongClick?.invoke(i, value, anchor) }).apply {
                    gravity = Gravity.CENTER
                    textSize = 17f
                    setTextColor(KeyboardTokens.keyInk)
                    minWidth = dp(72)
                    minHeight = dp(52)
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    isFocusable = true
                    rows.addView(this)
                }
            button.bind(lookup, candidate)
        }
        // Surplus buttons are unbound rather than removed, so a later, fuller page can reuse them.
        for (index in pageItems.size until rows.childCount) (rows.getChildAt(index) as PinyinCandidateButton).unbind()
        previous.isEnabled = page > 0
        next.isEnabled = hasNextCandidatePage(lookup, page)
        // Disabled navigation is dimmed to 40% opacity.
        previous.alpha = if (previous.isEnabled) 1f else 0.4f
        next.alpha = if (next.isEnabled) 1f else 0.4f
        // page is zero-based, so index 0 is shown as page 1.
        pageLabel.text = (page + 1).toString()
        pageLabel.contentDescription = "第 ${page + 1} 页"
        if (!preservePosition) scroll.scrollTo(0, 0)
    }

    private fun button(label: String, action: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 17f
        setTextColor(KeyboardTokens.keyInk)
        gravity = Gravity.CENTER
        setPadding(dp(6), 0, dp(6), 0)
        contentDescription = label
        isFocusable = true
        setOnClickListener { action() }
    }

    private fun navigationButton(label: String, action: () -> Unit) =
        button(label, action).apply {
            textSize = 14f
            setPadding(dp(4), 0, dp(4), 0)
            setSingleLine(true)
        }

    private fun dp(value: Int) = context.xdDp(value)
}
