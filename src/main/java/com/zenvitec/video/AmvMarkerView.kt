package com.zenvitec.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Strip above the seek slider that draws the markers of the video. A tap on a marker seeks to
 * it; a long press asks for the marker's menu unless the strip is read-only.
 */
class AmvMarkerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), IAmvMarkerEditableController.IMarkerEditor {

    private val list = ArrayList<Double>()
    private var highlight: Double? = null
    private var listener: IAmvMarkerEditableController.IMarkerListener? = null

    /**
     * Length of the video in milliseconds; markers are placed relative to it.
     */
    var duration: Long = 0
        set(v) {
            field = v
            invalidate()
        }

    var isReadOnly = false

    /**
     * Called with the marker's position when a marker is tapped.
     */
    var onMarkerTapped: ((Double) -> Unit)? = null

    /**
     * Horizontal inset of the range, to line up with the slider's track.
     */
    var inset: Int = context.dp2px(16)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 140, 0) }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val markerHalfWidth = context.dp2px(4)

    override val view: View
        get() = this

    override val markers: Collection<Double>
        get() = ArrayList(list)

    override fun setMarkers(markers: Collection<Double>) {
        list.clear()
        list.addAll(markers.distinct().sorted())
        invalidate()
    }

    override fun addMarker(marker: Double, clientData: Any?) {
        if (list.contains(marker)) return
        list.add(marker)
        list.sort()
        invalidate()
        listener?.onMarkerAdded(this, marker, clientData)
    }

    override fun removeMarker(marker: Double, clientData: Any?) {
        if (!list.remove(marker)) return
        if (highlight == marker) highlight = null
        invalidate()
        listener?.onMarkerRemoved(this, marker, clientData)
    }

    override fun setHighLightMarker(marker: Double?) {
        highlight = marker
        invalidate()
    }

    override fun setMarkerListener(listener: IAmvMarkerEditableController.IMarkerListener?) {
        this.listener = listener
    }

    private fun xOf(marker: Double): Float {
        val w = width - inset * 2
        if (duration <= 0 || w <= 0) return inset.toFloat()
        return inset + (w * (marker / duration)).toFloat()
    }

    /**
     * The marker nearest to x within reach of a finger, or null.
     */
    fun hitTest(x: Float): Double? {
        val reach = markerHalfWidth * 3
        return list.minByOrNull { abs(xOf(it) - x) }?.takeIf { abs(xOf(it) - x) <= reach }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (m in list) {
            val x = xOf(m)
            canvas.drawRect(x - markerHalfWidth, 0f, x + markerHalfWidth, height.toFloat(), if (m == highlight) highlightPaint else paint)
        }
    }

    private val gesture = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val m = hitTest(e.x) ?: return false
            onMarkerTapped?.invoke(m)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            if (isReadOnly) return
            val m = hitTest(e.x) ?: return
            setHighLightMarker(m)
            listener?.onMarkerContextMenu(this@AmvMarkerView, m, e.x, this@AmvMarkerView)
        }
    })

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gesture.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
