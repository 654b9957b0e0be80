package com.telradex.cleoandroid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.sin

/**
 * A sine wave across the view that moves between startAnimating() and stopAnimating().
 */
class SineWaveView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primaryViolet)
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val path = Path()
    private var phase = 0f
    private var isAnimating = false

    fun startAnimating() {
        isAnimating = true
        invalidate()
    }

    fun stopAnimating() {
        isAnimating = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        val amplitude = height / 3f
        path.reset()
        path.moveTo(0f, middle + amplitude * sin(phase))
        for (x in 1..width) {
            path.lineTo(x.toFloat(), middle + amplitude * sin(4 * PI.toFloat() * x / width + phase))
        }
        canvas.drawPath(path, paint)
        if (isAnimating) {
            phase += 0.15f
            postInvalidateOnAnimation()
        }
    }
}
