/*
 * Draws a 4-pixel green line that sweeps from top to bottom every two seconds, for as long as its
 * animator runs; each animation frame invalidates the view.
 */
package com.rs.dhb.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ScanWaveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.GREEN }
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2000
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { invalidate() }
    }

    fun startScanAnimation() = animator.start()

    fun stopScanAnimation() = animator.cancel()

    override fun onDraw(canvas: Canvas) {
        // At height 400 and animated value 0.25, the line spans y 100 to 104; once the animator is
        // cancelled, nothing is drawn.
        val y = animator.animatedValue as Float * height
        if (animator.isRunning) canvas.drawRect(0f, y, width.toFloat(), y + 4, paint)
    }
}
