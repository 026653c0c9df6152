/*
 * Supplies the shared colour palette, dp-to-pixel conversion, rounded, gradient and ripple
 * drawables, and a View that draws small line icons picked by a string key. The drawable helpers
 * build on each other: clickable puts the content under a ripple whose mask comes from rounded,
 * and every radius goes through dp. Icon draws in a 24-unit square that is scaled to the view's
 * smaller side and centred. Its path helper draws only while onDraw has stored the current canvas
 * in a field, and that field is cleared again before the canvas is restored.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

internal object OfflineTalkUi {
    val navy = Color.parseColor("#153D91")
    val blue = Color.parseColor("#1265DC")
    val ink = Color.parseColor("#173250")
    val muted = Color.parseColor("#667C93")
    val mist = Color.parseColor("#F2F6FC")
    val border = Color.parseColor("#DFE8F4")
    val green = Color.parseColor("#118B74")
    val red = Color.parseColor("#D14B5A")

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 20 dp at density
     * 2.625 gives 52.5 + 0.5, which becomes 53 px.
     */
    fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density + .5f).toInt()

    fun rounded(c: Context, color: Int, radius: Int = 20, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(c, radius).toFloat()
            // The stroke width is fixed at 1 dp and the stroke argument only sets its colour; a
            // null stroke leaves the shape without a border.
            if (stroke != null) setStroke(dp(c, 1), stroke)
        }

    fun gradient(c: Context, radius: Int = 20): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(navy, blue)).apply {
            cornerRadius = dp(c, radius).toFloat()
        }

    fun clickable(c: Context, content: Drawable, radius: Int = 18): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(Color.parseColor("#241265DC")), content, rounded(c, Color.WHITE, radius))

    /**
     * Any kind that matches no branch of onDraw draws nothing.
     */
    class Icon(c: Context, private val kind: String, private val tint: Int = blue) : View(c) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            strokeWidth = 1.8f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Holds the canvas only during onDraw, so path can draw without taking it as an argument;
        // when it is null, path builds the Path but draws nothing.
        private var canvas: Canvas? = null
        // Reads the values as x,y pairs: it moves to the first pair and draws lines through the
        // rest, so it needs an even count of at least two values, otherwise indexing goes out of
        // bounds.
        private fun path(vararg pts: Float) {
            val path = Path().apply {
                moveTo(pts[0], pts[1])
                var index = 2
                while (index < pts.size) {
                    lineTo(pts[index], pts[index + 1])
                    index += 2
                }
            }
            canvas?.drawPath(path, p)
        }
        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            val size = 24f
            // For example, a 48 by 72 view gives s = 2, and the translate below is (0, (72 - 48) /
            // 2 = 12), so the icon is centred vertically.
            val s = minOf(width, height) / size
            c.save()
            c.translate((width - size * s) / 2f, (height - size * s) / 2f)
            c.scale(s, s)
            canvas = c
            when (kind) {
                "back" -> path(14f, 5f, 7f, 12f, 14f, 19f)
                "search" -> {
                    c.drawCircle(10f, 10f, 6f, p)
                    path(15f, 15f, 21f, 21f)
                }
                "copy" -> {
                    c.drawRoundRect(RectF(8f, 7f, 20f, 21f), 2f, 2f, p)
                    path(15f, 4f, 4f, 4f, 4f, 16f)
                }
                "info" -> {
                    c.drawCircle(12f, 12f, 9f, p)
                    path(12f, 11f, 12f, 17f)
                    c.drawCircle(12f, 7f, .6f, p)
                }
                "plus" -> { path(12f, 5f, 12f, 19f); path(5f, 12f, 19f, 12f) }
                "wifi" -> {
                    c.drawArc(RectF(2f, 5f, 22f, 23f), 215f, 110f, false, p)
                    c.drawArc(RectF(6f, 10f, 18f, 22f), 215f, 110f, false, p)
                    c.drawCircle(12f, 20f, 1f, p)
                }
                "arrow" -> path(9f, 6f, 15f, 12f, 9f, 18f)
                "mic", "muted" -> {
                    c.drawRoundRect(RectF(9f, 3f, 15f, 14f), 3f, 3f, p)
                    c.drawArc(RectF(6f, 8f, 18f, 18f), 0f, 180f, false, p)
                    path(12f, 18f, 12f, 21f)
                    path(9f, 21f, 15f, 21f)
                    // Only the muted variant adds a diagonal slash across the microphone.
                    if (kind == "muted") path(3f, 3f, 21f, 21f)
                }
                "speaker" -> {
                    path(3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f, 3f, 9f)
                    c.drawArc(RectF(9f, 7f, 19f, 17f), -55f, 110f, false, p)
                    c.drawArc(RectF(10f, 3f, 25f, 21f), -50f, 100f, false, p)
                }
                "group" -> {
                    c.drawCircle(8f, 8f, 3f, p)
                    c.drawCircle(16f, 8f, 3f, p)
                    c.drawArc(RectF(2f, 13f, 13f, 25f), 180f, 180f, false, p)
                    c.drawArc(RectF(11f, 13f, 22f, 25f), 180f, 180f, false, p)
                    path(3f, 3f, 21f, 21f)
                }
                "groupCall" -> {
                    // This branch fills and recolours the shared paint, so the lines that follow
                    // at the end of the branch must restore stroke style, tint and width; without
                    // them, later draws and the next onDraw would keep these settings.
                    p.style = Paint.Style.FILL
                    p.color = Color.parseColor("#7450DF")
                    c.drawRoundRect(RectF(0f, 0f, 24f, 24f), 6f, 6f, p)
                    p.color = Color.WHITE
                    c.drawCircle(8f, 8f, 2.5f, p); c.drawRoundRect(RectF(3f, 12f, 12f, 19f), 3f, 3f, p)
                    p.color = Color.parseColor("#86F0D0")
                    c.drawCircle(16f, 8f, 2.5f, p); c.drawRoundRect(RectF(12f, 12f, 21f, 19f), 3f, 3f, p)
                    p.color = Color.parseColor("#FFD264")
                    c.drawRoundRect(RectF(10.5f, 11f, 13.5f, 17f), 1.5f, 1.5f, p)
                    p.style = Paint.Style.STROKE; p.color = Color.WHITE; p.strokeWidth = 1f
                    c.drawArc(RectF(9f, 13f, 15f, 20f), 0f, 180f, false, p)
                    path(12f, 20f, 12f, 22f)
                    p.color = tint; p.strokeWidth = 1.8f
                }
                "person" -> {
                    c.drawCircle(12f, 7f, 3f, p)
                    c.drawArc(RectF(5f, 12f, 19f, 24f), 180f, 180f, false, p)
                    path(5f, 18f, 5f, 21f, 19f, 21f, 19f, 18f)
                }
                "headset" -> {
                    c.drawArc(RectF(3f, 3f, 21f, 21f), 180f, 180f, false, p)
                    c.drawRoundRect(RectF(3f, 11f, 7f, 20f), 2f, 2f, p)
                    c.drawRoundRect(RectF(17f, 11f, 21f, 20f), 2f, 2f, p)
                }
                "phone" -> {
                    c.drawRoundRect(RectF(7f, 2f, 17f, 22f), 2f, 2f, p)
                    path(10f, 5f, 14f, 5f); c.drawCircle(12f, 19f, .6f, p)
                }
                "leave" -> {
                    path(10f, 3f, 4f, 3f, 4f, 21f, 10f, 21f)
                    path(9f, 12f, 21f, 12f); path(17f, 8f, 21f, 12f, 17f, 16f)
                }
                "settings" -> {
                    c.drawCircle(12f, 12f, 6f, p)
                    c.drawCircle(12f, 12f, 2f, p)
                    // Draws eight spokes 45 degrees apart from radius 8 to radius 10; for example,
                    // i = 2 gives a = π/2, which is a line from (12, 20) to (12, 22).
                    repeat(8) { i ->
                        val a = i * Math.PI / 4
                        val px = (12 + 8 * Math.cos(a)).toFloat(); val py = (12 + 8 * Math.sin(a)).toFloat()
                        val tx = (12 + 10 * Math.cos(a)).toFloat(); val ty = (12 + 10 * Math.sin(a)).toFloat()
                        path(px, py, tx, ty)
                    }
                }
            }
            // Clearing the field means path calls made outside this draw pass cannot reach a
            // canvas that is no longer valid.
            canvas = null
            c.restore()
        }
    }
}
