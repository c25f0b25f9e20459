/*
 * Hosts the editor's video player view. On construction it asks the player manager, reached
 * through the editor window controller's main sheet, to refresh the player into this layer.
 */
package com.zenvitec.un.video

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.video.AmvPlayerUnitView
import com.zenvitec.video.IAmvVideoPlayer

class UnVideoPlayerLayer @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0) :
        FrameLayout(context, attrs, defStyleAttr) {

    init {
        getVideoPlayerManager()?.requestRefreshPlayer(context, this)
    }

    private fun getVideoPlayerManager(): UnVideoPlayerManager? = NtEditorWindowController.getInstance()?.mainSheet?.videoUnitManager?.playerManager

    fun putPlayer(player : AmvPlayerUnitView){

        // The fixed id lets onSaveInstanceState find the player again.
        player.id = R.id.editor_player_view
        player.isSaveEnabled = true
        addView(player)
    }
    fun removePlayer(player : AmvPlayerUnitView){

        removeView(player)
    }


    override fun onSaveInstanceState(): Parcelable? {
        findViewById<AmvPlayerUnitView>(R.id.editor_player_view)?.apply {
            // Records with the manager whether playback was running and the seek position, before
            // the layer's own state is saved.
            getVideoPlayerManager()?.savePlayerState(videoPlayer.playerState == IAmvVideoPlayer.PlayerState.Playing, videoPlayer.seekPosition)
        }
        return super.onSaveInstanceState()
    }
}
