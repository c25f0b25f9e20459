/*
 * Owns the single video player shown in the editor and keeps a video unit's markers in step with
 * that player's marker editor. getPlayer hands out the current player or replaces it, and wires
 * the marker editor, the unit's marker presenter and a viewport listener to this manager;
 * releasePlayer undoes that wiring on the UI thread. Unit marker changes reach the editor through
 * the presenter methods, and editor edits come back through the listener methods, with times
 * scaled by 1000 in each direction.
 */
package com.zenvitec.un.video

import android.content.Context
import android.graphics.Rect
import android.view.View
import com.zenvitec.noteanytime.EditorActivity
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.INtEditor
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.ui.CustomMenuView
import com.zenvitec.ui.MenuCloseEventListener
import com.zenvitec.ui.MenuEventListener
import com.zenvitec.ui.UiCurrentActivityManager
import com.zenvitec.ui.UiMenuItem
import com.zenvitec.video.IAmvMarkerEditableController
import com.zenvitec.video.IAmvSource
import kotlin.math.roundToInt

class UnVideoPlayerManager : IUnVideoMarkerPresenter, IAmvMarkerEditableController.IMarkerListener {

    var currentPlayer: UnMoviePlayer? = null

    var direction: IWvvChairmansDirection? = null

    val activeUnit: UnVideoUnit?
        get() = currentPlayer?.activeUnit

    /**
     * Returns the existing player when the same unit object (compared by identity) asks again. Any
     * other unit causes the old player to be released first. Returns null when no editor activity
     * is available.
     */
    fun getPlayer(videoUnit: UnVideoUnit, source: IAmvSource, direction: IWvvChairmansDirection?): IUnMoviePlayer? {
        if (currentPlayer != null) {
            if (videoUnit === currentPlayer!!.activeUnit) {
                return currentPlayer
            }
            releasePlayer(currentPlayer!!)
        }
        val con = context ?: return null
        val newPlayer = UnMoviePlayer.createPlayer(videoUnit, source, con, direction)
        playerLayer?.putPlayer(newPlayer.videoPlayer)

        currentPlayer = newPlayer
        newPlayer.videoPlayer.videoController.markerEditor.setMarkerListener(this)
        videoUnit.markerManager.presenter = this
        videoUnit.noteController.interactiveEventManager.addViewportListener(videoUnit.manipulationListener)
        return newPlayer
    }

    /**
     * Always hides the player. Listeners are removed and the view is taken out only while the
     * player is still the current one, so releasing a stale player leaves the current wiring
     * alone.
     */
    fun releasePlayer(player: IUnMoviePlayer) {
        UnVideoUtils.runOnUiThread({
            player.hide()
            if (currentPlayer === player) {
                this.activeUnit?.let {
                    it.noteController.interactiveEventManager.removeViewportListener(it.manipulationListener)
                    it.markerManager.presenter = null
                }
                (player as UnMoviePlayer).videoPlayer.videoController.markerEditor.setMarkerListener(null)
                player.release()
                playerLayer?.removePlayer(player.videoPlayer)
                currentPlayer = null
            }
        })
    }

    fun dispose() {
        UnVideoUtils.runOnUiThread({
            currentPlayer?.let {
                releasePlayer(it)
            }
        })
    }

    /**
     * Does nothing unless there is both a player and its unit. Otherwise it puts the rebuilt
     * player view into the given layer, then lets the unit restore and reposition itself.
     */
    fun requestRefreshPlayer(context: Context, layer: UnVideoPlayerLayer) {
        val currentPlayer = this.currentPlayer
        val activeUnit = currentPlayer?.activeUnit
        if (currentPlayer == null || activeUnit == null) return

        layer.putPlayer(currentPlayer.refreshPlayer(context))
        activeUnit.onPlayerRestoredByAndroid()
        activeUnit.adjustPlayerPosition()
    }

    fun savePlayerState(isPlaying: Boolean, seekPosition: Long) {
        currentPlayer?.savePlayerState(isPlaying, seekPosition)
    }

    // IUnVideoMarkerPresenter
    override fun markerAdded(marker: IUnVideoMarker) {
        // Editor positions are the marker time times 1000, so a marker at 2.5 is added at 2500.
        // Null client data is passed here.
        currentPlayer?.videoPlayer?.videoController?.markerEditor?.addMarker(marker.time * 1000, null)
    }

    override fun markerRemoved(marker: IUnVideoMarker) {
        currentPlayer?.videoPlayer?.videoController?.markerEditor?.removeMarker(marker.time * 1000, null)
    }

    override fun markerMoved(marker: IUnVideoMarker) {
        throw NotImplementedError("moving marker is not supported.")
    }

    // IMarkerListener
    override fun onMarkerAdded(sender: IAmvMarkerEditableController.IMarkerEditor, marker: Double, clientData: Any?) {
        // Only editor events with non-null client data reach the marker manager, and the presenter
        // calls above send null. An editor value of 2500 maps back to 2.5.
        if (clientData != null) {
            this.activeUnit?.markerManager?.addMarker(marker / 1000f)
        }
    }

    override fun onMarkerRemoved(sender: IAmvMarkerEditableController.IMarkerEditor, marker: Double, clientData: Any?) {
        if (clientData != null) {
            this.activeUnit?.markerManager?.removeMarker(marker / 1000f)
        }
    }

    override fun onMarkerContextMenu(sender: IAmvMarkerEditableController.IMarkerEditor, marker: Double, x: Float, clientData: Any?) {
        val acti = UiCurrentActivityManager.getInstance().currentActivity as? EditorActivity ?: return
        this.showMarkerPopupMenu(acti, marker, sender.view, x.roundToInt())  // マーカー用ポップアップ表示
    }

    private fun showMarkerPopupMenu(activity: EditorActivity, marker: Double, anchorView: View, x: Int) {
        // マーカー位置をメニュー項目のオプションとして渡す
        val menu = ArrayList<UiMenuItem>()

        menu.add(UiMenuItem(MarkerCommand.REMOVE_MARKER, marker, activity.resources.getString(R.string.ContextMenu_Remove)))

        // marker clickした場所の位置を取得する
        val rect = Rect()
        // The rect becomes a zero-size point at the tap's x on the anchor's top edge, in screen
        // coordinates. With left 100, top 400 and x 30, left and right both become 130 and top and
        // bottom both become 400.
        anchorView.getGlobalVisibleRect(rect)
        rect.right = rect.left + x
        rect.left = rect.right
        rect.bottom = rect.top

        val listener = ContextMenuListener()
        (activity.findViewById(R.id.CustomMenuView) as CustomMenuView).ShowContextMenu(menu, listener, listener, rect)
    }

    enum class MarkerCommand {
        REMOVE_MARKER,
    }

    inner class ContextMenuListener : MenuEventListener, MenuCloseEventListener {
        /**
         * Expects the command as index and the marker position, in editor units, as options;
         * anything else is ignored.
         */
        override fun onSelect(view: View, index: Any?, options: Any?) {
            val marker = index as? MarkerCommand
            val markerTick = options as? Double
            if (marker == null || markerTick == null) {
                return
            }
            when (marker) {
                MarkerCommand.REMOVE_MARKER -> {
                    removeMarker(markerTick)
                }
            }
        }

        override fun onClose() {
            // メニューを閉じたらマーカーのハイライトを解除する
            currentPlayer?.videoPlayer?.videoController?.markerEditor?.setHighLightMarker(null)
        }

        /**
         * Removes the marker from the unit using the value divided by 1000, and from the editor
         * using the raw value. It passes null client data, so onMarkerRemoved does not forward the
         * removal again.
         */
        private fun removeMarker(marker: Double) {
            activeUnit?.markerManager?.removeMarker(marker / 1000.0)
            currentPlayer?.videoPlayer?.videoController?.markerEditor?.removeMarker(marker, null)
        }
    }

    /**
     * Each property is looked up again on every access, so all of them are null whenever no editor
     * delegate is present.
     */
    companion object {
        val context: Context?
            get() = editorDelegate?.activity

        val editorDelegate: INtEditor?
            get() = NtEditorWindowController.editorDelegate()

        val playerLayer: UnVideoPlayerLayer?
            get() = editorDelegate?.videoPlayerLayer
    }
}
