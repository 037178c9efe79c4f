/*
 * Draws a filled circle centred in the view with two centred lines of bold white text. Between
 * attach and detach it redraws every 50 ms, so the radius follows a sine of uptime. The runnable
 * reposts itself only while the flag is set, and detaching clears the flag and drops any queued
 * post, so no redraw loop outlives the window.
 */
package com.melvaren.digitalsignage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.min
import kotlin.math.sin

// The logo on the left half of the QR link panel: one solid disc with the name, pulsing slowly while attached.
class AnimatedLogoView(context: Context) : View(context) {

    private val shape = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 150, 200) }
    private val name = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private var animating = false
    private val tick = object : Runnable {
        override fun run() {
            invalidate()
            if (animating) postDelayed(this, 50)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animating = true
        post(tick)
    }

    override fun onDetachedFromWindow() {
        animating = false
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Pulse swings between 0.8 and 1.0 with a period of about 3.8 s (2π × 600 ms); for a
        // 400×300 view the radius runs from 72 to 90 px and the text size from 18 to 22.5.
        val pulse = 0.9f + 0.1f * sin(SystemClock.uptimeMillis() / 600.0).toFloat()
        val radius = min(width, height) * 0.3f * pulse
        canvas.drawCircle(width / 2f, height / 2f, radius, shape)
        name.textSize = radius / 4f
        canvas.drawText("NOVA INFINITY", width / 2f, height / 2f, name)
        canvas.drawText("SCREENS", width / 2f, height / 2f + name.textSize * 1.2f, name)
    }
}
