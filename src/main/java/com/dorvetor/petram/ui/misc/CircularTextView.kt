/*
 * Draws a text view as a filled circle with an outer ring behind its text. onMeasure forces a
 * square on the larger side. draw first paints the stroke colour as a full disc, then the solid
 * colour as a smaller disc inset by strokeWidth, which leaves a ring of that width. The normal
 * text drawing then goes on top.
 */
package com.dorvetor.petram.ui.misc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

@Suppress("NAME_SHADOWING")
class CircularTextView : AppCompatTextView {

    /**
     * Both colours start at 0, which is fully transparent, until the string setters run. They are
     * read only in draw.
     */
    internal var solidColor = 0
    internal var strokeColor = 0
    private var strokeWidth = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = Math.max(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }

    override fun draw(canvas: Canvas) {
        val circleSolidPaint = Paint()
        circleSolidPaint.color = solidColor
        circleSolidPaint.flags = Paint.ANTI_ALIAS_FLAG

        val circleStrokePaint = Paint()
        circleStrokePaint.color = strokeColor
        circleStrokePaint.flags = Paint.ANTI_ALIAS_FLAG


        // The view is measured square on its larger side (onMeasure). For example, 80×60 px gives
        // w = 80 and a radius of 40.
        var h = this.height
        var w = this.width
        if (h > w)
            w = h
        else
            h = w
        h /= 2
        val outerCircleRadiusPx = h
        val innerCircleRadiusPx = h

        canvas.drawCircle(
            outerCircleRadiusPx.toFloat(),
            outerCircleRadiusPx.toFloat(),
            outerCircleRadiusPx.toFloat(),
            circleStrokePaint
        )
        canvas.drawCircle(
            innerCircleRadiusPx.toFloat(),
            innerCircleRadiusPx.toFloat(),
            innerCircleRadiusPx - strokeWidth,
            circleSolidPaint
        )
        super.draw(canvas)
    }

    fun setStrokeWidth(dp: Int) {
        val scale: Float = context.resources.displayMetrics.density
        // Converts dp to pixels; for example, 2 dp at density 3.0 gives 6 px. The new width shows
        // only when the view next draws.
        strokeWidth = dp * scale
    }

    fun setStrokeColor(color: String) {
        strokeColor = Color.parseColor(color)
    }

    fun setSolidColor(color: String) {
        solidColor = Color.parseColor(color)
    }

}
