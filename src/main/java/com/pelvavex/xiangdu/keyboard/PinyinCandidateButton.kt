/*
 * Android candidate chip that records which binding was under the finger when a press began.
 * Clicks and long clicks then act only if that binding is still current. Because bind and unbind
 * can swap the binding during a gesture, a callback fires only while the touched choice and the
 * bound choice are the same object.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * A reusable candidate chip. A click selects the bound candidate and a long
 * press requests its options; both report the lookup the chip was bound to.
 */
class PinyinCandidateButton(
    context: Context,
    onSelect: (Int, PinyinLookup) -> Unit,
    onOptions: (Int, PinyinLookup, View) -> Unit
) : TextView(context) {
    /**
     * Replaced by each bind, so identity comparison tells one binding apart from another.
     */
    private var bound: Choice? = null
    /**
     * Set on touch down and cleared after release or cancel; null when there is no active touch.
     */
    private var pressedChoice: Choice? = null

    init {
        setOnClickListener {
            // A click with no touch snapshot falls back to the current binding.
            val choice = pressedChoice ?: bound
            // If the chip was rebound mid-press, the snapshot no longer matches and the click is
            // dropped.
            if (isEnabled && choice != null && choice === bound) onSelect(choice.index, choice.lookup)
        }
        setOnLongClickListener {
            val choice = pressedChoice ?: bound
            if (isEnabled && choice != null && choice === bound) {
                onOptions(choice.index, choice.lookup, this)
                true
            } else {
                false
            }
        }
    }

    fun bind(
        lookup: PinyinLookup,
        item: DisplayCandidate
    ) {
        val choice = Choice(lookup, item.sourceIndex)
        bound = choice
        val text = item.candidate.text
        // Text and description are only rewritten when the text changes.
        if (getText() != text) {
            setText(text)
            contentDescription = "\u5019\u9009\u8bcd $text"
        }
        isEnabled = true
        visibility = View.VISIBLE
    }

    fun unbind() {
        bound = null
        isEnabled = false
        visibility = View.GONE
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Taken before super handles the event, so the listeners see the binding from when the
        // press started.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) pressedChoice = bound
        val handled = super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val completed = pressedChoice
                // Cleared on a later message so a click delivered after release still sees the
                // snapshot; the identity check leaves a newer press's snapshot untouched.
                post { if (pressedChoice === completed) pressedChoice = null }
            }
            MotionEvent.ACTION_CANCEL -> pressedChoice = null
        }
        return handled
    }

    private class Choice(val lookup: PinyinLookup, val index: Int)
}
