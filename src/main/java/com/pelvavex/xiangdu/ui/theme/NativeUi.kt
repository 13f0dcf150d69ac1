/*
 * Gives `Context` helpers for View-based UI. One turns dp into pixels using the display density.
 * The other builds a rounded fill, with an optional 1dp border, wrapped in a `RippleDrawable`.
 */
package com.pelvavex.xiangdu.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

/**
 * Adding 0.5 before truncating rounds non-negative values. For example, 14dp at density 2.75 gives
 * 38.5, which becomes 39px.
 */
fun Context.xdDp(value: Int): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

fun Context.xdSurface(
    fill: Int,
    radiusDp: Int = 14,
    border: Int? = null
): RippleDrawable =
    RippleDrawable(
        ColorStateList.valueOf(0x180C79D8),
        GradientDrawable().also {
            it.setColor(fill)
            it.cornerRadius = xdDp(radiusDp).toFloat()
            // A 1dp stroke is drawn only when a border colour is passed. With null there is no
            // outline.
            border?.let { color ->
                it.setStroke(xdDp(1), color)
            }
        },
        null
    )
