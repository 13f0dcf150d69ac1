/*
 * Shows the pinyin composition string with its own caret, drawn as a thin line in the text color,
 * because the built-in cursor and selection are switched off. showComposition sets the text and
 * clamps the caret offset. cursorViewportBounds and offsetAtViewportX translate between caret
 * offsets and view coordinates, taking padding and scroll into account, for both drawing and
 * touch.
 */
package com.pelvavex.xiangdu.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.TextView

@SuppressLint("ViewConstructor")
internal class CompositionTextView(context: Context) : TextView(context) {
    private val caretPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = resources.displayMetrics.density
    }
    private var cursor = 0

    init {
        isFocusable = false
        isFocusableInTouchMode = false
        isCursorVisible = false
        setTextIsSelectable(false)
    }

    fun showComposition(
        value: String,
        position: Int,
    ) {
        // 只在文本变化时才重设 text
        if (text.toString() != value) setText(value)
        // Clamps the caret so it always falls between 0 and the text length, whatever position the
        // caller passes.
        cursor = position.coerceIn(0, value.length)
        invalidate()
    }

    private fun layoutToViewportX(x: Float): Float = totalPaddingLeft + x - scrollX

    private fun viewportToLayoutX(x: Float): Float = x + scrollX - totalPaddingLeft

    private fun layoutToViewportY(y: Float): Float = totalPaddingTop + y - scrollY

    /**
     * Maps a touch x to a character offset on the first line; with no layout yet, it returns the
     * current caret.
     */
    fun offsetAtViewportX(x: Float): Int =
        (layout?.getOffsetForHorizontal(0, viewportToLayoutX(x)) ?: cursor)
            .coerceIn(0, text.length)

    fun cursorViewportBounds(): RectF? {
        val layout = layout ?: return null
        // Empty text yields null, so no caret is drawn for an empty composition.
        if (text.isEmpty()) return null
        val x = layoutToViewportX(
            layout.getPrimaryHorizontal(cursor.coerceAtMost(text.length)),
        )
        val baseline = layout.getLineBaseline(0).toFloat()
        val metrics = paint.fontMetrics
        return RectF(
            x - caretPaint.strokeWidth / 2f,
            layoutToViewportY(baseline + metrics.ascent),
            x + caretPaint.strokeWidth / 2f,
            layoutToViewportY(baseline + metrics.descent),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bounds = cursorViewportBounds() ?: return
        caretPaint.color = currentTextColor
        val save = canvas.save()
        // The bounds are in viewport coordinates, while onDraw's canvas is scrolled, so the scroll
        // is undone before drawing.
        canvas.translate(scrollX.toFloat(), scrollY.toFloat())
        canvas.drawLine(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, caretPaint)
        canvas.restoreToCount(save)
    }
}
