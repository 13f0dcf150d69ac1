/*
 * Draws a 23 dp outline icon for a navigation route on a Canvas. Shapes are given on a 24-unit
 * grid that the local helpers scale to pixels, with strokes 1.8 units wide. Any route other than
 * the four matched strings leaves the canvas empty.
 */
package com.pelvavex.xiangdu.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun ProductNavIcon(route: String, color: Color) {
    Canvas(
        modifier = Modifier.size(23.dp)
    ) {
        // Icons are laid out on a 24-unit grid scaled to the canvas width.
        val s = size.width / 24f
        // When the canvas is 46 px wide, s is about 1.92, so grid point 12 maps to about 23 px.
        fun p(x: Float, y: Float) = Offset(x * s, y * s)

        // Draws one straight stroke with round caps, matching the path strokes.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(
                color = color,
                start = p(x1, y1),
                end = p(x2, y2),
                strokeWidth = s * 1.8f,
                cap = StrokeCap.Round
            )
        }

        when (route) {
            "home" -> {
                // This path is open: the two roof slopes meet at the peak (12, 4) and are not
                // closed.
                val roof = Path().apply {
                    moveTo(3f * s, 11f * s)
                    lineTo(12f * s, 4f * s)
                    lineTo(21f * s, 11f * s)
                }
                drawPath(roof, color, style = Stroke(width = s * 1.8f, cap = StrokeCap.Round))
                // These draw the walls and the floor, then two uprights at x 10 and 14 that
                // outline the door.
                line(5f, 10f, 5f, 20f)
                line(19f, 10f, 19f, 20f)
                line(5f, 20f, 19f, 20f)
                line(10f, 20f, 10f, 14f)
                line(14f, 20f, 14f, 14f)
            }

            "personalization" -> {
                // Three vertical tracks, each with a knob circle at a different height.
                line(5f, 4f, 5f, 20f)
                line(12f, 4f, 12f, 20f)
                line(19f, 4f, 19f, 20f)
                drawCircle(color, radius = s * 2.2f, center = p(5f, 9f), style = Stroke(width = s * 1.8f))
                drawCircle(color, radius = s * 2.2f, center = p(12f, 16f), style = Stroke(width = s * 1.8f))
                drawCircle(color, radius = s * 2.2f, center = p(19f, 10f), style = Stroke(width = s * 1.8f))
            }

            "mine" -> {
                // A head circle sits above shoulders drawn as two mirrored cubic curves that meet
                // at (12, 14).
                drawCircle(color, radius = s * 3.4f, center = p(12f, 8f), style = Stroke(width = s * 1.8f))
                val body = Path().apply {
                    moveTo(4.5f * s, 20f * s)
                    cubicTo(5f * s, 15f * s, 8f * s, 14f * s, 12f * s, 14f * s)
                    cubicTo(16f * s, 14f * s, 19f * s, 15f * s, 19.5f * s, 20f * s)
                }
                drawPath(body, color, style = Stroke(width = s * 1.8f, cap = StrokeCap.Round))
            }

            "history" -> {
                // A clock face whose hands run from the center straight up and toward the lower
                // right.
                drawCircle(color, radius = s * 8.5f, center = p(12f, 12f), style = Stroke(width = s * 1.8f))
                line(12f, 7f, 12f, 12f)
                line(12f, 12f, 16f, 14f)
            }
        }
    }
}
