/*
 * Draws a fixed overlay from two paths that are built in onSizeChanged and drawn unchanged by
 * every onDraw. onSizeChanged works out the square frame from the view size, then builds the
 * dimming path and the corner path from that frame. onDraw only paints them, dimming first and
 * corners second, so nothing is allocated or computed per frame.
 */
package com.sydatro.app.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Drawn over the camera preview: dims everything except a centred square viewfinder, and marks
 * the viewfinder's four corners. It only draws; touches pass through to the views below.
 */
class QrScannerOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Pixels per dp, used to keep the corner stroke the same physical width on every screen.
     */
    private val density = resources.displayMetrics.density

    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Black at alpha 153 of 255, so the preview stays visible but darkened.
        color = Color.argb(153, 0, 0, 0)
        style = Paint.Style.FILL
    }

    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // A 4 dp stroke, for example 12 px at density 3.
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Reused across size changes so they are reset, not reallocated.
     */
    private val frame = RectF()
    private val dimPath = Path()
    private val cornerPath = Path()

    /**
     * The viewfinder's side is 70% of the shorter view side, centred.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For a 1080 x 1920 view: side is 756, left is 162 and top is 582.
        val side = minOf(w, h) * 0.7f
        val left = (w - side) / 2
        val top = (h - side) / 2
        frame.set(left, top, left + side, top + side)

        // The even-odd fill leaves the inner square clear.
        dimPath.reset()
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
        dimPath.addRect(frame, Path.Direction.CW)

        // Each corner mark runs 12% of the side along both edges, so 90.72 px for a side of 756.
        val arm = side * 0.12f
        cornerPath.reset()
        // Four open polylines, clockwise from the top-left; each moveTo lifts the pen so the
        // corners are not joined.
        cornerPath.moveTo(frame.left, frame.top + arm)
        cornerPath.lineTo(frame.left, frame.top)
        cornerPath.lineTo(frame.left + arm, frame.top)
        cornerPath.moveTo(frame.right - arm, frame.top)
        cornerPath.lineTo(frame.right, frame.top)
        cornerPath.lineTo(frame.right, frame.top + arm)
        cornerPath.moveTo(frame.right, frame.bottom - arm)
        cornerPath.lineTo(frame.right, frame.bottom)
        cornerPath.lineTo(frame.right - arm, frame.bottom)
        cornerPath.moveTo(frame.left + arm, frame.bottom)
        cornerPath.lineTo(frame.left, frame.bottom)
        cornerPath.lineTo(frame.left, frame.bottom - arm)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The dim layer goes first so the white corners are drawn over it.
        canvas.drawPath(dimPath, dimPaint)
        canvas.drawPath(cornerPath, cornerPaint)
    }
}
