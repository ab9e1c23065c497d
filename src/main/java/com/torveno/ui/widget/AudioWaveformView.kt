/*
 * Draws BAR_COUNT rounded bars, centred vertically inside the padding. Bar heights are
 * pseudo-random values fixed by a seed, and when the view is active the bars up to the progress
 * use the accent paint. Each setter returns early when its value is unchanged, so repeated calls
 * from list binding or playback updates do not request a redraw.
 */
package com.torveno.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.torveno.R
import kotlin.random.Random

/**
 * Decorative waveform for audio messages: bar heights come from the message id, so a message
 * always shows the same shape; bars left of the progress are drawn in the accent colour.
 */
class AudioWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val idlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    /**
     * Every bar stays at half height until a seed is set.
     */
    private var heights = FloatArray(BAR_COUNT) { 0.5f }
    /**
     * Long.MIN_VALUE only marks "no seed yet"; any other first seed builds new heights. A seed
     * equal to it leaves the flat default.
     */
    private var seed = Long.MIN_VALUE
    private var active = false
    private var progress = 0f

    fun setMessageSeed(seed: Long) {
        if (seed == this.seed) return
        this.seed = seed
        val random = Random(seed)
        // Heights lie between 0.25 and 1.0 of the available height, and the same seed always
        // yields the same sequence from kotlin.random.Random.
        heights = FloatArray(BAR_COUNT) { 0.25f + random.nextFloat() * 0.75f }
        invalidate()
    }

    fun setActive(active: Boolean) {
        if (active == this.active) return
        this.active = active
        invalidate()
    }

    /** Fraction played, 0 to 1. */
    fun setProgress(progress: Float) {
        // Values outside the range are clamped first, e.g. 1.3 becomes 1 and -0.2 becomes 0,
        // before the change check.
        val clamped = progress.coerceIn(0f, 1f)
        if (clamped == this.progress) return
        this.progress = clamped
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (w <= 0f || h <= 0f) return
        // Example: a content width of 280 gives a step of 10, bars 6 wide with radius 3, and a gap
        // of 2 on each side of every bar.
        val step = w / BAR_COUNT
        val barWidth = step * 0.6f
        val radius = barWidth / 2f
        val centerY = paddingTop + h / 2f
        // toInt rounds down: progress 0.5 colours 14 bars, 0.99 colours 27, and all 28 only at
        // 1.0. An inactive view colours none.
        val playedBars = if (active) (progress * BAR_COUNT).toInt() else 0
        for (i in 0 until BAR_COUNT) {
            // A bar is never shorter than it is wide, so the smallest bar is drawn as a circle.
            val barHeight = (h * heights[i]).coerceAtLeast(barWidth)
            val left = paddingLeft + i * step + (step - barWidth) / 2f
            canvas.drawRoundRect(
                left,
                centerY - barHeight / 2f,
                left + barWidth,
                centerY + barHeight / 2f,
                radius,
                radius,
                if (i < playedBars) playedPaint else idlePaint
            )
        }
    }

    private companion object {
        const val BAR_COUNT = 28
    }
}
