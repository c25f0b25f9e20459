package com.zenvitec.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * Plays a video over the whole screen. The source is handed over in memory, so an activity
 * recreated without one just closes.
 */
class AmvFullscreenActivity : Activity() {

    private var player: AmvExoVideoPlayer? = null
    private var controller: AmvVideoController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = pending
        pending = null
        if (request == null) {
            finish()
            return
        }
        current = WeakReference(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        val p = AmvExoVideoPlayer(this)
        root.addView(p, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val c = AmvVideoController(this, p)
        c.fullscreenButtonClicked.set { finish() }
        root.addView(c, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM))
        setContentView(root)

        p.setSource(request.source, request.playing, request.position)
        request.source.release()
        player = p
        controller = c
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving while playing keeps the video in a small window when the app allows it.
        if (AmvSettings.allowPictureInPicture && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            && player?.playerState == IAmvVideoPlayer.PlayerState.Playing) {
            enterPictureInPictureMode(android.app.PictureInPictureParams.Builder().build())
        }
    }

    override fun onPause() {
        super.onPause()
        if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isInPictureInPictureMode)) {
            player?.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (current?.get() === this) {
            current = null
        }
        controller?.dispose()
        player?.dispose()
        player = null
        controller = null
    }

    private class Request(val source: IAmvSource, val position: Long, val playing: Boolean)

    companion object {
        private var pending: Request? = null
        private var current: WeakReference<AmvFullscreenActivity>? = null

        /**
         * Shows source full screen from position (milliseconds), playing when playing is true.
         */
        @JvmStatic
        fun open(context: Context, source: IAmvSource, position: Long, playing: Boolean) {
            source.addRef()
            pending?.source?.release()
            pending = Request(source, position, playing)
            val intent = Intent(context, AmvFullscreenActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Closes the full screen player if it is open.
         */
        fun close() {
            pending?.source?.release()
            pending = null
            current?.get()?.finish()
            current = null
        }
    }
}
