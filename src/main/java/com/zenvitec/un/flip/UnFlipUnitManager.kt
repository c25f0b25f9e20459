/*
 * Routes taps on flip units in view or laser mode either to the tapped unit or to a command that
 * flips every unit, and carries out those commands inside an edit transaction with one shared
 * animation. Units join through enlistFlipUnit, and tool-mode changes register or remove the tap
 * listener. A single tap is held back for the system double-tap timeout by DoubleTapTimeoutJob, so
 * a following double tap can cancel it. A double tap sends CMD_FLIP_UNIT_FLIP_OVER_ALL or
 * CMD_FLIP_UNIT_FLIP_BACK_ALL to the command manager, and performCommand turns each into
 * flipUnitFlipToFlipState. That method picks the units to change, prepares the animation, applies
 * the new state on the UI thread 100 ms later, then starts the animation, which animationEnded
 * clears.
 */
package com.zenvitec.un.flip

import android.graphics.PointF
import android.view.ViewConfiguration
import com.zenvitec.cm.CmContext
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.df.controller.EditContext
import com.zenvitec.df.sprite.TapListener
import com.zenvitec.df.sprite.TouchEvent
import com.zenvitec.forSchool.ScSchoolManager
import com.zenvitec.forSchool.ScSchoolUtils
import com.zenvitec.ns.NsCollaboUtils
import com.zenvitec.nt.ICommandProcessor
import com.zenvitec.nt.NtCommand
import com.zenvitec.nt.NtDocument
import com.zenvitec.nt.NtNoteController
import com.zenvitec.nt.NtPageController
import com.zenvitec.nt.NtToolModeChangedContext
import com.zenvitec.nt.NtUnitController
import com.zenvitec.un.flip.ui.IUnFlipUnitAnimationDelegate
import com.zenvitec.un.flip.ui.UnFlipUnitAnimation
import java.lang.ref.WeakReference

class UnFlipUnitManager : TapListener, ICommandProcessor, IUnFlipUnitAnimationDelegate {

    /**
     * Delayed runnable that reports a pending single tap once the double-tap window has passed;
     * cancel clears the manager reference, so a job already posted to the handler does nothing
     * when it runs, and run clears it too, so each job reports at most once.
     */
    class DoubleTapTimeoutJob(manager: UnFlipUnitManager, ev: TouchEvent?) : Runnable {

        private var mManager: UnFlipUnitManager? = null
        private var mEvent: TouchEvent? = null

        init {
            mManager = manager
            mEvent = ev
        }

        override fun run() {
            mManager?.let {
                it.onTapped(mEvent)
                // After reporting, this cancels and drops the manager's current job reference, so
                // a later double tap has nothing left to cancel.
                it.cancelDoubleTapTimeout()
                mManager = null
            }
        }

        fun cancel() {
            mManager = null
        }
    }

    /**
     * Held weakly so the manager does not keep the note controller alive; every access goes
     * through noteController and copes with null.
     */
    private val mNoteController: WeakReference<NtNoteController>

    private val noteController: NtNoteController? get() {
        return mNoteController.get()
    }

    /**
     * Registered flip units keyed by unit id; enlisting a second unit with the same id replaces
     * the first.
     */
    private val mUnitMap = HashMap<String, UnFlipUnit>()
    /**
     * Guards only the checks in handleToolModeChangeEvent and setCurrentPage; the other members
     * read and write mUnitMap without it.
     */
    private val mLocker = Object()
    private var mAnimation: UnFlipUnitAnimation? = null
    private var mCurrentPageId: String? = null
    private var mEventListenerRegistered = false
    private var mDoubleTapTimeoutJob: DoubleTapTimeoutJob? = null
    /**
     * True when the edit mode is VIEWMODE or LASERMODE; only in these modes does the manager
     * itself turn the tap listener on.
     */
    private var mIsViewMode = false
    private var mLatestEvent: NtToolModeChangedContext? = null
    private var mRecognizerEnabled: Boolean? = false

    /**
     * The setter does nothing when the value is unchanged; true registers the tap listener, while
     * false or null removes it, and removal returns early when nothing was registered.
     */
    var recognizerEnabled: Boolean?
        get() = mRecognizerEnabled
        set(recognizerEnabled) {
            if (recognizerEnabled == mRecognizerEnabled) {
                return
            }
            mRecognizerEnabled = recognizerEnabled
            if (recognizerEnabled == true) {
                registerListener()
            } else {
                unregisterListener()
            }
        }

    constructor(appFrame: NtNoteController) {
        mNoteController = WeakReference(appFrame)
    }

    fun enlistFlipUnit(unFlipUnit: UnFlipUnit) {
        // View mode is read from the controller only when the first unit arrives; later units
        // reuse that value until a tool-mode event changes it.
        if (mUnitMap.isEmpty()) {
            val manager = noteController
            mIsViewMode = (manager?.editMode == NtDocument.EditMode.VIEWMODE ||
                    manager?.editMode == NtDocument.EditMode.LASERMODE)
            if (mIsViewMode) {
                recognizerEnabled = true
            }
        }

        val unitId = unFlipUnit.getUnitId()
        mUnitMap[unitId] = unFlipUnit
    }

    fun delistFlipUnit(unFlipUnit: UnFlipUnit) {
        mUnitMap.remove(unFlipUnit.getUnitId())
        // The listener is switched off only when the last unit leaves while view mode is set.
        if (mUnitMap.isEmpty() && mIsViewMode) {
            recognizerEnabled = false
        }
    }

    fun handleToolModeChangeEvent(event: NtToolModeChangedContext) {
        // Compared with equals; mLatestEvent is stored even when no units are registered, so a
        // repeat of that event stays ignored after units are enlisted later.
        if (event == mLatestEvent) {
            return
        }

        mLatestEvent = event

        synchronized(mLocker) {
            // With no units, mIsViewMode is left as it was; enlistFlipUnit reads the mode again
            // when the first unit arrives.
            if (mUnitMap.isEmpty()) {
                return
            }

            val oldIsViewMode = mIsViewMode
            mIsViewMode = (event.editMode == NtDocument.EditMode.VIEWMODE ||
                    event.editMode == NtDocument.EditMode.LASERMODE)
            if (mIsViewMode == oldIsViewMode) {
                return
            }
            // Only a change between view or laser mode and any other mode toggles the listener;
            // going from VIEWMODE to LASERMODE keeps it registered.
            recognizerEnabled = mIsViewMode
        }
    }

    /**
     * Makes isSelected match the root unit controller's selection: selected controllers whose
     * model type is "$flipunit" become selected and every other registered unit is deselected,
     * with updateSprite called only when a flag actually changes; a copy of mUnitMap is used so
     * removing found ids leaves the registry intact.
     */
    fun checkSelection() {
        val unusedUnitMap = HashMap(mUnitMap)
        noteController?.currentRootUnitController?.let {
            it.getSelectedUnitControllers()?.let {
                for (unitController in it) {
                    if ("\$flipunit" == unitController.model.modelType) {
                        // Any controller with this model type is cast to UnFlipUnit, so a selected
                        // flip unit that was never enlisted is still marked selected.
                        val flipUnit = unitController as UnFlipUnit
                        unusedUnitMap.remove(flipUnit.getUnitId())
                        if (flipUnit.isSelected == false) {
                            flipUnit.isSelected = true
                            flipUnit.updateSprite()
                        }
                    }
                }
            }
        }

        for (flipUnit in unusedUnitMap.values) {
            if (flipUnit.isSelected) {
                flipUnit.isSelected = false
                flipUnit.updateSprite()
            }
        }
    }

    private fun registerListener() {
        // The flag keeps the same listener from being added twice or removed when it was never
        // added.
        if (mEventListenerRegistered) {
            return
        }

        mEventListenerRegistered = true

        noteController?.interactiveEventManager?.addTapListener(this)
    }

    private fun unregisterListener() {
        if (!mEventListenerRegistered) {
            return
        }

        mEventListenerRegistered = false

        noteController?.interactiveEventManager?.removeTapListener(this)
    }

    /**
     * Stores the page id, or null when page is null; the first block returns early when the id has
     * not changed.
     */
    fun setCurrentPage(page: NtPageController?) {
        synchronized(mLocker) {
            if (page != null && mCurrentPageId == page.pageId) {
                return
            }
        }

        synchronized(mLocker) {
            mCurrentPageId = if (page != null) page.pageId else null
        }
    }

    fun dispose() {
    }

    /**
     * Cancelling leaves the runnable posted on the handler, but it runs as a no-op.
     */
    fun cancelDoubleTapTimeout() {
        if (mDoubleTapTimeoutJob != null) {
            mDoubleTapTimeoutJob?.cancel()
            mDoubleTapTimeoutJob = null
        }
    }

    /**
     * Replaces any pending single tap with this event and reports it after
     * ViewConfiguration.getDoubleTapTimeout() milliseconds; without a handler the new tap is
     * dropped and any earlier job stays pending.
     */
    private fun startTappedTimer(ev: TouchEvent?) {
        val handler = CmTaskManager.getInstance().handler ?: return
        cancelDoubleTapTimeout()
        mDoubleTapTimeoutJob = DoubleTapTimeoutJob(this, ev)
        handler.postDelayed(mDoubleTapTimeoutJob, ViewConfiguration.getDoubleTapTimeout().toLong())
    }

    /**
     * Converts the tap from viewport to stage to sprite coordinates of the current layer's root
     * unit controller and hit-tests there; a flip unit hit ends the search whether or not it is
     * flippable. Otherwise the other visible layers are searched from the highest index down, and
     * only a flippable flip unit found there is acted on.
     */
    fun onTapped(ev: TouchEvent?) {
        if (ev == null) {
            return
        }

        val point = ev.getPoint()?: return
        val noteController = noteController?: return
        val currentPage = noteController.currentPage?: return
        val unitController = currentPage.currentRootUnitController?: return
        val ntStage = currentPage.stage
        val stageTap = ntStage.stageToSprite(unitController.viewport.viewportToStage(point))
        unitController.unitHitTest(stageTap)?.let {
            if (it is UnFlipUnit) {
                var flipUnit = it
                val doubleTapped = ev.doubleTapped()
                if (UnFlipUnitManager.isFlippableUnit(flipUnit, noteController, currentPage)) {
                    tappedUnit(flipUnit, stageTap, doubleTapped)
                }
                return
            }
        }

        // With three layers and current index 1, layers 2 and then 0 are tested.
        currentPage.getNumberOfLayers().let {
            val currentLayerNumber = currentPage.getCurrentLayerIndex()
            var layerNumber = it - 1
            while (layerNumber >= 0) {
                val layerIndex = layerNumber
                layerNumber--
                if (layerIndex == currentLayerNumber) {
                    continue
                }
                currentPage.getLayer(layerIndex)?.let {
                    if (it.getVisible() != true) {
                        return@let
                    }
                    // Only a layer's child 0 is tested, and only when it is an NtUnitController.
                    it.getChild(0).let {
                        val rootUnitController = (it as? NtUnitController)?: return@let
                        val testTap = ntStage.stageToSprite(rootUnitController.viewport.viewportToStage(point))
                        // A hit that is not a flip unit, or a flip unit that is not flippable,
                        // does not stop the search; lower layers are still tested.
                        rootUnitController.unitHitTest(testTap)?.let {
                            val flipUnit = it as? UnFlipUnit
                            if (flipUnit == null) {
                                return@let
                            }

                            val doubleTapped = ev.doubleTapped()
                            if (UnFlipUnitManager.isFlippableUnit(flipUnit, noteController, currentPage)) {
                                tappedUnit(flipUnit, testTap, doubleTapped)
                                return
                            } // if
                        } // let
                    } // let
                } // let
            } // while
        } // let
        return
    }

    /**
     * A single tap goes to the unit's own handleTap with the sprite-space position. A double tap
     * flips all units, choosing the direction from this unit's state: state 0 sends flip-over
     * (target 1), state 1 sends flip-back (target 0), and any other value keeps the flip-back
     * default.
     */
    private fun tappedUnit(flipUnit: UnFlipUnit, pos: PointF, isDoubleTapped: Boolean) {
        if (!isDoubleTapped) {
            CmLog.debug("★★★★★★★single tapped")
            flipUnit.handleTap(pos)
            return
        }

        CmLog.debug("★★★★★★★double tapped")
        val cmContext = CmContext()
        var command = NtCommand.CMD_FLIP_UNIT_FLIP_BACK_ALL
        // 0: 表, 1: 裏
        when (flipUnit.flipState) {
            0 ->
                command = NtCommand.CMD_FLIP_UNIT_FLIP_OVER_ALL
            1 ->
                command = NtCommand.CMD_FLIP_UNIT_FLIP_BACK_ALL
        }

        noteController?.commandManager?.execCommand(command, cmContext)
    }

    override fun processSelectCommand(
            command: NtCommand?,
            selected: Int): Boolean {
        // no-op.
        return false
    }

    override fun processInhibitCommand(command: NtCommand): Boolean {
        // no-op.
        return false
    }

    override fun processEnableCommand(
            command: NtCommand?,
            enabled: Boolean): Boolean {
        // no-op.
        return false
    }

    /**
     * Returns true only for the two flip commands and false for anything else, including null.
     */
    override fun performCommand(
            command: NtCommand?,
            context: CmContext?): Boolean {
        return when(command) {
            NtCommand.CMD_FLIP_UNIT_FLIP_OVER_ALL -> {
                handleFlipUnitFlipOverAll()
                true
            }
            NtCommand.CMD_FLIP_UNIT_FLIP_BACK_ALL -> {
                handleFlipUnitFlipBackAll()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Redraws only registered units whose layer is visible.
     */
    fun updateAllFlipUnit() {
        for (flipUnit in mUnitMap.values) {
            if (flipUnit.layerController().visible) {
                flipUnit.updateSprite()
            }
        }
    }

    fun handleFlipUnitFlipOverAll() {
        flipUnitFlipToFlipState(1)
    }

    fun handleFlipUnitFlipBackAll() {
        flipUnitFlipToFlipState(0)
    }

    /**
     * Skips units on hidden layers, units that are not flippable and units already in the target
     * state. If two of five visible, flippable units are already at 1, flipping over changes
     * three. The changes run on the UI thread after 100 ms inside one edit transaction, and
     * finally makes endEdit run even if setFlipState throws.
     */
    fun flipUnitFlipToFlipState(flipState: Int) {
        val noteController = noteController?: return
        val currentPage = noteController.currentPage?: return
        val unFlipUnitArray = ArrayList<UnFlipUnit>()
        val unFlipUnitArrayForAnimation = ArrayList<UnFlipUnit>()
        for (flipUnit in mUnitMap.values) {
            if (!flipUnit.layerController().visible) {
                continue
            }
            if (!UnFlipUnitManager.isFlippableUnit(flipUnit, noteController, currentPage)) {
                continue
            }
            if (flipUnit.flipState != flipState) {
                unFlipUnitArray.add(flipUnit)
                unFlipUnitArrayForAnimation.add(flipUnit)
            }
        }

        // Called even for an empty list; when an animation is already in progress it returns
        // false, and the states still change without a new animation.
        val prepared = prepareToAnimation(unFlipUnitArrayForAnimation)

        CmTaskManager.getInstance().safeRunOnUIThreadAsync({
            var editContext: EditContext? = null
            // The page is looked up again after the delay, so edits go to whatever page is current
            // then.
            val currentPage = this.noteController?.getCurrentPage()
            editContext = currentPage?.beginEdit(null)
            try {
                for (it in unFlipUnitArray) {
                    it.setFlipState(flipState, false, editContext, true)
                    // Sprites are redrawn here only when flipping to state 1; animationEnded also
                    // redraws the units it animated.
                    if (flipState == 1) {
                        it.updateSprite()
                    }
                }
            } finally {
                currentPage?.endEdit(editContext)
            }

            if (prepared) {
                startAnimation()
            }
        }, 100)
    }

    /**
     * Returns true once creation is scheduled, but the animation object is built on the UI thread;
     * the second null check inside the runnable keeps an animation created in the meantime rather
     * than replacing it.
     */
    fun prepareToAnimation(units: ArrayList<UnFlipUnit>): Boolean {
        if (mAnimation != null) {
            return false
        }

        CmTaskManager.getInstance().safeRunOnUIThread(object : Runnable {
            override fun run() {
                if (mAnimation == null) {
                    mAnimation = UnFlipUnitAnimation(units)
                    mAnimation?.setAnimationDelegate(this@UnFlipUnitManager)
                }

                mAnimation?.prepareToAnimation()
            }
        })

        return true
    }

    /**
     * Posted to the UI thread; does nothing when no animation exists.
     */
    fun startAnimation() {
        CmTaskManager.getInstance().safeRunOnUIThread(object : Runnable {
            override fun run() {
                mAnimation?.startAnimation()
            }
        })
    }

    /**
     * Detaches the delegate and clears mAnimation so the next flip can prepare a new animation,
     * then redraws the units the animation reports.
     */
    override fun animationEnded(units: List<UnFlipUnit>) {
        CmTaskManager.getInstance().safeRunOnUIThread(object : Runnable {
            override fun run() {
                mAnimation?.let {
                    it.setAnimationDelegate(null)
                    mAnimation = null
                }

                for (unit in units) {
                    unit.updateSprite()
                }
            }
        })
    }

    /**
     * A tap at time 0 posts a job; a double tap inside the timeout cancels that job, so only the
     * double-tap action runs. A single tap with no follow-up is reported when the job fires.
     */
    override fun tap(ev: TouchEvent?) {
        if (ev?.doubleTapped() == true) {
            cancelDoubleTapTimeout()
            onTapped(ev)
        } else {
            startTappedTimer(ev)
        }
    }

    companion object {

        /**
         * フリップユニットが操作可能かを返す.
         * @param flipUnit
         * @param noteController
         * @return 操作可能の場合は true. 操作不可能の場合は false.
         */
        @JvmStatic
        fun isFlippableUnit(flipUnit: UnFlipUnit, noteController: NtNoteController, pageController: NtPageController): Boolean {
            // For a teacher, a unit is flippable on the current layer, or, outside personal and
            // featured personal modes, on a layer of type "system:common" or "system:edit". For
            // anyone else, every unit is flippable outside collabo; in collabo, only units on the
            // current layer can be, depending on the school page type.
            val layerCtrl = flipUnit.layerController()
            val currentLayerCtrl = pageController.currentLayer

            val schooMgr = ScSchoolManager.sharedInstance()
            if (schooMgr.isTeacher()) {
                when {
                    (layerCtrl.layerId == currentLayerCtrl.layerId) -> {
                        // 表示ノートが操作対象レイヤー
                        return true
                    }
                    (schooMgr.isPersonalMode()) || (schooMgr.isFeaturedPersonalMode()) -> {
                        // もし個人モードだったら
                        // 何もしない
                    }
                    else -> {
                        // 生徒全員レイヤーと協同編集レイヤー
                        val layerType = layerCtrl.layerType
                        // A teacher in personal mode whose unit sits on another layer falls
                        // through to false.
                        if ("system:common" == layerType ||
                                "system:edit" == layerType) {
                            return true
                        }
                    }
                }
            } else {
                when {
                    (noteController.isCollabo() == false) -> {
                        // Collabo中じゃなければ操作可能
                        return true
                    }
                    (layerCtrl.layerId == currentLayerCtrl.layerId) -> {
                        // 現在のページで操作対象のレイヤーの時
                        when (pageController.schoolPageType) {
                            // Page type 1 allows offline edit mode, a personal layer whose parsed
                            // id equals the current user id, or any parsable layer id when
                            // personalModeType is 1.
                            1 -> {
                                // オフライン編集中は操作可能
                                if (noteController.isOfflineEditMode()) {
                                    return true
                                }
                                // その特定個人レイヤを編集できるのはそのユーザ本人のみ
                                val layerUserOrGroupId = NtPageController.getUserOrGroupIdFromPersonalLayerId(layerCtrl.layerId)
                                if (layerUserOrGroupId != null && layerUserOrGroupId == ScSchoolUtils.getUserId()) {
                                    return true
                                }
                                if (layerUserOrGroupId != null && noteController.personalModeType() == 1) {
                                    return true
                                }
                            }
                            // Page type 2 allows a layer whose parsed id equals the "group-id" of
                            // the user's group entry, or any parsable id when personalModeType is
                            // 1.
                            2 -> {
                                // 所属グループのレイヤーなら操作可能
                                val layerGroupId = NtPageController.getUserOrGroupIdFromPersonalLayerId(layerCtrl.layerId)
                                val userBelongGroup = noteController.getBelongGroupDic(ScSchoolUtils.getUserId())
                                if (layerGroupId != null && userBelongGroup != null) {
                                    val ownGroupId = NsCollaboUtils.GetValue(userBelongGroup, "group-id")
                                    if (layerGroupId == ownGroupId) {
                                        return true
                                    }
                                }
                                if (layerGroupId != null && noteController.personalModeType() == 1) {
                                    return true
                                }
                            }
                            // Page type 3 allows only layers of type "system:personal".
                            3 -> {
                                if (layerCtrl.layerType == "system:personal") {
                                    return true
                                }
                            }
                        }
                    }
                }
            }
            // Any other page type, or a collabo unit off the current layer, ends up here as not
            // flippable.
            return false
        }
    }
}
