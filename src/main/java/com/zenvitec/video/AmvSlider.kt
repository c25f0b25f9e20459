package com.zenvitec.video

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import com.zenvitec.lib.utils.FuncyListener3

/**
 * Seek slider over a range of milliseconds. currentPositionChanged is called for the user's drags
 * only: BEGIN when the thumb is taken, MOVING while it moves, END when it is let go.
 */
class AmvSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.seekBarStyle)
    : SeekBar(context, attrs, defStyleAttr) {

    enum class SliderDragState {
        BEGIN,
        MOVING,
        END,
    }

    val currentPositionChanged = FuncyListener3<AmvSlider, Long, SliderDragState, Unit>()

    /**
     * Upper end of the range in milliseconds.
     */
    var valueRange: Long = 0
        private set

    val currentPosition: Long
        get() = progress.toLong()

    var isDragging: Boolean = false
        private set

    init {
        max = 0
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    currentPositionChanged(this@AmvSlider, progress.toLong(), SliderDragState.MOVING)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isDragging = true
                currentPositionChanged(this@AmvSlider, currentPosition, SliderDragState.BEGIN)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isDragging = false
                currentPositionChanged(this@AmvSlider, currentPosition, SliderDragState.END)
            }
        })
    }

    /**
     * Sets the range to [0, range]; the position goes back to 0 when resetCurrentPosition is true
     * and is clamped into the range otherwise.
     */
    fun resetWithValueRange(range: Long, resetCurrentPosition: Boolean) {
        valueRange = range.coerceIn(0, Int.MAX_VALUE.toLong())
        val pos = if (resetCurrentPosition) 0 else currentPosition.coerceAtMost(valueRange)
        max = valueRange.toInt()
        progress = pos.toInt()
    }

    fun setCurrentPosition(pos: Long) {
        progress = pos.coerceIn(0, valueRange).toInt()
    }
}
