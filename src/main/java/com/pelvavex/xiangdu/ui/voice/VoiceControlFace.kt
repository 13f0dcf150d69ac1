/*
 * Draws a round control button face on a canvas in one of two looks chosen at construction. The
 * finish face is a circle filled with a blue-to-violet diagonal gradient, with a white rounded
 * square inside. The cancel face is a flat-filled circle with a thin border and an ink-colored X.
 * The gradient is rebuilt on every size change and reused by each draw, and pressed state is taken
 * from the parent, so pressing the container dims the circle and triggers a redraw.
 */
package com.pelvavex.xiangdu.ui.voice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min

import com.pelvavex.xiangdu.ui.theme.VoiceSurfaceTokens

internal class VoiceControlFace(
    context: Context,
    private val finish: Boolean,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private var gradient: LinearGradient? = null

    init {
        // Pressed state is mirrored from the parent, so the face reacts to taps on its container
        // rather than on itself.
        isDuplicateParentStateEnabled = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Spans the whole view diagonally from top-left to bottom-right, and CLAMP keeps the end
        // colors past the corners.
        gradient = LinearGradient(
            0f,
            0f,
            w.toFloat(),
            h.toFloat(),
            VoiceSurfaceTokens.finishBlue,
            VoiceSurfaceTokens.finishViolet,
            Shader.TileMode.CLAMP,
        )
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        // The diameter is capped at 58dp and at the shorter side; for example, a 200x40 px view at
        // density 2 gives min(116, 40) / 2 = 20 px radius.
        val radius = min(58f * density, min(width.toFloat(), height.toFloat())) / 2f
        paint.style = Paint.Style.FILL
        // While a shader is set, the paint color contributes only its alpha, so white leaves the
        // gradient at full strength.
        paint.shader = if (finish) gradient else null
        paint.color = if (finish) Color.WHITE else VoiceSurfaceTokens.cancelFill
        // 215 of 255 gives about 84% opacity while pressed.
        paint.alpha = if (isPressed) 215 else 255
        canvas.drawCircle(cx, cy, radius, paint)
        // The same Paint draws the inner glyph next, so the shader and alpha are reset first.
        paint.shader = null
        paint.alpha = 255
        if (finish) {
            val side = 18f * density
            paint.color = Color.WHITE
            bounds.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f)
            canvas.drawRoundRect(bounds, 3f * density, 3f * density, paint)
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f * density
            paint.color = VoiceSurfaceTokens.cancelBorder
            // Inset by half the 1dp stroke so the border lies fully inside the filled circle.
            canvas.drawCircle(cx, cy, radius - density / 2f, paint)
            val half = 21f * density / 2f
            paint.color = VoiceSurfaceTokens.ink
            paint.strokeWidth = 2f * density
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, paint)
            canvas.drawLine(cx + half, cy - half, cx - half, cy + half, paint)
            // Restores the cap so later draws with this shared Paint do not inherit round caps.
            paint.strokeCap = Paint.Cap.BUTT
        }
    }
}
