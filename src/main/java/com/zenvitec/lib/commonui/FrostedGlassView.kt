/*
 * A panel that shows a blurred snapshot of the view behind it, tinted with overlay colours. update
 * snapshots the underlay (the set underlay view, else the parent) and blurs it on
 * Dispatchers.Default. It then swaps the result into mBitmap on the main thread and invalidates.
 * onDraw and onDrawForeground paint the fill, the blur and the overlay, or a guard colour while no
 * blur exists. setVisibility starts an update on showing and frees the bitmap on hiding.
 */
package com.zenvitec.lib.commonui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FrostedGlassView: View {

    /**
     * True from capture until the blurred bitmap is installed, and update calls made meanwhile
     * retry every 100 ms.
     */
    private var mBusy: Boolean = false
    private var mBitmap: Bitmap? = null
    private val mRect = Rect(0,0,0,0)

    private val mPaint = Paint().apply {
        style = Paint.Style.FILL
    }




    constructor(context: Context) : this(context, null, 0){

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0){

    }
    /**
     * Property initializers run before this body, so values set here are not reset by the
     * declarations below. Colour attributes apply only when present, leaving null fields to select
     * the draw fallbacks.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a: TypedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.FrostedGlassView, defStyleAttr, 0)
        try {
            if(a.hasValue(R.styleable.FrostedGlassView_underlayColor)) {
                underLayerColor = a.getColor(R.styleable.FrostedGlassView_underlayColor, 0xFFFFFF)
            }
            if(a.hasValue(R.styleable.FrostedGlassView_overlayColor)) {
                overLayerColor = a.getColor(R.styleable.FrostedGlassView_overlayColor, 0x40FFFFFF)
            }
            if(a.hasValue(R.styleable.FrostedGlassView_alternativeGuard)) {
                alternativeGuard = a.getColor(R.styleable.FrostedGlassView_alternativeGuard, 0xC0FFFFFF.toInt())
            }
            blockTap = a.getBoolean(R.styleable.FrostedGlassView_blockTap, true)
            noFrost = a.getBoolean(R.styleable.FrostedGlassView_noFrost, false)
            // Returning blockTap consumes every touch when true, so views underneath receive none.
            setOnTouchListener { v, event ->
                blockTap
            }
        } finally {
            a.recycle()
        }
    }

    private var underlayView: View? = null

    private fun getBgView(): View?{
        var bg = underlayView
        if(bg == null){
            if(parent is View) {
                bg = parent as View
            }
        }
        return bg
    }

    var underLayerColor: Int? = null
    var overLayerColor: Int? = null
    var alternativeGuard: Int? = null
    var blockTap = true
    var noFrost = false

    fun setUnderlayView(view: View?){
        underlayView = view

        if(visibility == View.VISIBLE) {
            update()
        }
    }

    fun getUnderlayView(): View? {
        return underlayView
    }

    fun update() {
        if (noFrost) { return }
        if(mBusy) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    update()
                }
                , 100)
            return
        }

        // With no underlay and no View parent there is nothing to frost.
        val bg = getBgView() ?: return

        if( bg.width <= 0 || bg.height <= 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                update()
            }
                , 100
            )
        }

        // A cached blur matching the underlay's size is kept, so only a size change or a cleared
        // cache triggers a new capture.
        val bitmap = mBitmap
        if(bitmap != null && bitmap.width == bg.width &&
            bitmap.height == bg.height){
            return
        }

        mBusy = true

        // The snapshot is taken before the coroutine starts, and only the blur runs on
        // Dispatchers.Default.
        val originalBitmap = BitmapUtil.bitmapFromView(bg)

        CoroutineScope(Dispatchers.Default).launch {

            // Radius 15 with repeat 1 runs two passes, and a failed blur yields null, which clears
            // mBitmap below.
            val newBitmap = BitmapUtil.blur(this@FrostedGlassView.context, originalBitmap, 15f, 1)

            withContext(Dispatchers.Main){
                // The old bitmap is recycled and replaced on the main thread, the same thread that
                // runs onDraw.
                mBitmap?.recycle()
                mBitmap = newBitmap
                mBusy = false
                invalidate()
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        // The frost is recomputed only when the view becomes visible. Hiding the view drops the
        // cached bitmap, while setting VISIBLE again keeps it.
        if(this.visibility != visibility && visibility == View.VISIBLE)
        {
            update()
        }  else if (visibility != View.VISIBLE) {
            mBitmap?.recycle()
            mBitmap = null
        }
        super.setVisibility(visibility)
    }

    override fun onDraw(canvas: Canvas) {

        // Nothing is drawn beneath the foreground until a blur exists.
        if (mBitmap == null){ return }

        // Falls back to the background's colour if it is a ColorDrawable, else white, e.g. a null
        // background gives white.
        mPaint.color = underLayerColor ?: this.background.let {
            if (it is ColorDrawable) {
                it.color
            } else {
                Color.WHITE
            }
        }

        mRect.left = 0
        mRect.top = 0
        mRect.right = width
        mRect.bottom = height
        canvas?.drawRect(mRect, mPaint)
    }

    override fun onDrawForeground(canvas: Canvas) {

        mRect.left = 0
        mRect.top = 0
        mRect.right = width
        mRect.bottom = height

        if (mBitmap != null) {
            canvas?.drawBitmap(mBitmap!!, null, mRect, null)
            // With no overlay colour the method returns after drawing the blur, leaving it
            // untinted.
            mPaint.color = overLayerColor ?: return
            canvas?.drawRect(mRect, mPaint)
        } else {
            // Without a blur the panel is covered by alternativeGuard, then overLayerColor, then a
            // fixed default colour.
            val color = alternativeGuard ?: overLayerColor ?: 0xC0FFFFFF.toInt()
            mPaint.color = color
            canvas?.drawRect(mRect, mPaint)
        }

    }


}
