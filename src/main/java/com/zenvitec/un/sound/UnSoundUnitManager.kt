/*
 * Decides when tap handling for sound units is switched on, and routes taps to those units. Units
 * enlist and delist by unit ID. While any units are enlisted in view or laser mode, or while an
 * active unit is set, recognizerEnabled is true. While it is true, the manager is a tap listener
 * on the note controller's interactive event manager, and it removes itself when the flag turns
 * false. A tap goes to the active unit, else to a sound unit hit in the current layer, else to the
 * first sound unit hit in the other visible layers, checked from the highest index down.
 */
package com.zenvitec.un.sound

import android.graphics.PointF
import com.zenvitec.df.sprite.TapListener
import com.zenvitec.df.sprite.TouchEvent
import com.zenvitec.nt.NtDocument
import com.zenvitec.nt.NtNoteController
import com.zenvitec.nt.NtPageController
import com.zenvitec.nt.NtToolModeChangedContext
import com.zenvitec.nt.NtUnitController
import java.lang.ref.WeakReference

//音声認識に関する制御を行うマネージャ
class UnSoundUnitManager(appFrame: NtNoteController): TapListener {
    /**
     * Because the controller is held weakly, every use goes through noteController and does
     * nothing once the controller is gone.
     */
    private val mNoteController = WeakReference<NtNoteController>(appFrame) // weak ref
    private val noteController: NtNoteController? get() = mNoteController.get()
    /**
     * Holds unit IDs, so enlisting the same unit twice counts as one.
     */
    private val mUnitSet = HashSet<String>()
    private var mEventListenerRegistered: Boolean = false
    private var mLatestEvent: NtToolModeChangedContext? = null
    private var mIsViewMode: Boolean = false
    private var mRecognizerEnabled: Boolean? = false
    var activeUnit: UnSoundUnit? = null
        set(value) {
            // && binds tighter than ||, so the result is (units enlisted and in view mode) or a
            // non-null active unit.
            field = value
            //・ユニットがあり閲覧モードの場合、またはアクティブユニットがある場合は音声認識をON
            recognizerEnabled = mUnitSet.size > 0 && mIsViewMode || value != null
        }
    private var mCurrentPageId: String? = null // null if the page doesn't exist
    private val mLocker = Object() // thread safe

    public var recognizerEnabled:Boolean?
        get() {
            return mRecognizerEnabled
        }
        set(value) {
            // Assigning the current value again does nothing, so registering and unregistering run
            // only on real changes; only true registers, while false and null both unregister.
            if (value == mRecognizerEnabled) return
            mRecognizerEnabled = value
            if (value == true) {
                registerListener()
            } else {
                unregisterListener()
            }
        }

    fun enlistSoundUnit(unSoundUnit: UnSoundUnit) {
        // View mode is sampled only when the first unit enlists, and later mode changes arrive
        // through handleToolModeChangeEvent.
        if (mUnitSet.size == 0) {
            mIsViewMode = (noteController?.editMode == NtDocument.EditMode.VIEWMODE ||
                    noteController?.editMode  == NtDocument.EditMode.LASERMODE)
            if (mIsViewMode) {
                recognizerEnabled = true
            }
        }
        mUnitSet.add(unSoundUnit.unitId)
    }
    fun delistSoundUnit(unSoundUnit: UnSoundUnit) {
        mUnitSet.remove(unSoundUnit.unitId)
        // Outside view mode, removing the last unit leaves recognizerEnabled as it is.
        if (mUnitSet.size == 0 && mIsViewMode) {
            recognizerEnabled = false
        }
    }
    fun handleToolModeChangeEvent(event: NtToolModeChangedContext) {
        if (event == mLatestEvent) return  // same group ID
        mLatestEvent = event  // cache the latest event for easier comparison

        synchronized (mLocker) {
            if (mUnitSet.size == 0) return // nothing to do
            val currIsView = mIsViewMode
            mIsViewMode =
                (event.editMode  == NtDocument.EditMode.VIEWMODE || event.editMode  == NtDocument.EditMode.LASERMODE)
            if (mIsViewMode == currIsView) return  // same result as current
            // For example, with one unit enlisted and no active unit, a change from a non-view
            // mode to view mode sets this to true, and changing back sets it to false.
            recognizerEnabled = mIsViewMode || activeUnit != null
        }
    }
    private fun registerListener() {
        // The flag keeps the listener from being added twice, and it is set even when the
        // controller is already gone.
        if (!mEventListenerRegistered) {
            mEventListenerRegistered = true
            noteController?.let {
                it.interactiveEventManager?.addTapListener(this)
            }
        }
    }
    private fun unregisterListener() {
        if (mEventListenerRegistered) {
            mEventListenerRegistered = false
            noteController?.let {
                it.interactiveEventManager?.removeTapListener(this)
            }
        }
    }

    /**
     * Removes the tap listener if it is registered; enlisted units and the active unit stay as
     * they are.
     */
    fun dispose() {
        recognizerEnabled = false
    }

    fun setCurrentPage(page: NtPageController?) {
        synchronized (mLocker) {
            // Only a non-null page with an unchanged ID returns early, and a null page clears the
            // stored ID.
            if (page != null && mCurrentPageId == page.pageId) return // same page
        }
        synchronized (mLocker) {
            mCurrentPageId = page?.pageId
        }
    }

    //--------------------------------------------------------------------------------------------//
    // タップ時の処理                                                                             //
    //--------------------------------------------------------------------------------------------//

    override fun tap(ev: TouchEvent?) {
        ev?: return
        val posEv = ev.point ?: return
        val pageController = noteController?.currentPage ?: return
        val unitController = pageController.currentRootUnitController ?: return

        // Maps the tap from viewport coordinates to stage coordinates and then to sprite
        // coordinates, so hit tests and handleTap work in the root unit controller's space.
        val convPosEv = pageController.stage.stageToSprite(
            unitController.viewport.viewportToStage(
                posEv
            )
        )

        // prefer the active unit; otherwise hit-test at the tapped position
        var unit: UnSoundUnit? = null
        if (activeUnit != null) {
            unit = activeUnit
        } else {
            unit = unitController.unitHitTest(convPosEv) as? UnSoundUnit
        }
        if (unit != null) {
            unit!!.handleTap(convPosEv)
        } else {
            // The other layers get the unconverted point, because each one converts it through its
            // own viewport.
            tapPenetrateLayer(posEv)
        }
    }

    private fun tapPenetrateLayer(posEv: PointF) {
        val pageCnt = noteController?.currentPage ?: return

        //レイヤーを末尾から順に検索
        val numberOfLayer = pageCnt.getNumberOfLayers()
        val currentLayerIndex = pageCnt.getCurrentLayerIndex()
        // Walks indices from highest to lowest; for example, with 4 layers and current index 1, it
        // tries 3, 2 and then 0.
        for (i in numberOfLayer-1 downTo 0) {
            if (i == currentLayerIndex) continue  // exclude current layer
            val layerController = pageCnt.getLayer(i) ?: continue

            //エレメントの取得
            if (!layerController.visible) continue
            // Only layers whose first child is an NtUnitController are searched.
            val unitController = layerController.getChild(0) as? NtUnitController ?: continue

            val convPosEv = pageCnt.getStage().stageToSprite(
                unitController.getViewport().viewportToStage(
                    posEv
                )
            )

            val hitUnit = unitController.unitHitTest(convPosEv)
            //音声Unitの検索
            (hitUnit as? UnSoundUnit)?.let {
                it.handleTap(convPosEv)
                // The first sound unit hit handles the tap, and the search stops there.
                return
            }
        }
    }
}
