/*
 * Keeps one tap listener registered on the note's interactive event manager while any video unit
 * is enlisted. Taps go to the active video unit, or to a video unit hit in the current layer or in
 * another visible layer. The active player is hidden when the current page changes. The note
 * controller is held weakly, so once it is gone, registration and tap handling do nothing.
 */
package com.zenvitec.un.video

import android.graphics.PointF
import com.zenvitec.df.sprite.TapListener
import com.zenvitec.df.sprite.TouchEvent
import com.zenvitec.nt.NtNoteController
import com.zenvitec.nt.NtPageController
import com.zenvitec.nt.NtUnitController
import java.lang.ref.WeakReference

class UnVideoUnitManager(appFrame: NtNoteController) : TapListener {
	private val mNoteController: WeakReference<NtNoteController>
	private val noteController: NtNoteController?
		get() = mNoteController.get()
	
	val playerManager = UnVideoPlayerManager()
	
	/**
	 * Unit ids are kept in a set, so enlisting the same unit twice and delisting it once leaves
	 * the set empty and unregisters the listener.
	 */
	private val mUnitSet = HashSet<String>()
	
	private var mEventListenerRegistered = false
	
	// 現在のページID
	private var mCurrentPageId: String? = null
	
	private val mLocker = Object()
	
	init {
		mNoteController = WeakReference(appFrame)
	}
	
	fun enlistVideoUnit(unVideoUnit: UnVideoUnit) {
		mUnitSet.add(unVideoUnit.unitId)
		if (mUnitSet.size > 0) {
			registerListener()
		}
	}
	
	fun delistVideoUnit(unVideoUnit: UnVideoUnit) {
		mUnitSet.remove(unVideoUnit.unitId)
		if (mUnitSet.size == 0) {
			unregisterListener()
		}
	}
	
	private fun registerListener() {
		if (!mEventListenerRegistered) {
			mEventListenerRegistered = true
			this.noteController?.interactiveEventManager?.addTapListener(this)
		}
	}
	
	private fun unregisterListener() {
		if (mEventListenerRegistered) {
			mEventListenerRegistered = false
			this.noteController?.interactiveEventManager?.removeTapListener(this)
		}
	}
	
	/**
	 * Returns early only for a non-null page whose id equals the current id; a null page always
	 * hides the player and clears the id. The lock guards only the id, and the player is hidden
	 * outside it.
	 */
	fun setCurrentPage(page: NtPageController?) {
		synchronized(mLocker) {
			if (page != null && mCurrentPageId == page.pageId) {
				return
			}
		}
		this.playerManager.activeUnit?.let { it.hidePlayer() }
		
		synchronized(mLocker) {
			mCurrentPageId = page?.pageId
		}
	}
	
	fun dispose() {
		this.playerManager.dispose()
	}
	
	override fun tap(ev: TouchEvent?) {
		val posEv = ev?.point ?: return
		val currentPage = this.noteController?.let {
			return@let it.currentPage
		} ?: return
		
		val rootUnitController = currentPage.currentRootUnitController
					?: return
		val pos = rootUnitController.let {
			return@let currentPage.stage.stageToSprite(it.viewport.viewportToStage(posEv))
		}
		// While a player is active, every tap goes to its unit wherever the tap lands. The hit
		// test runs only when no player is active.
		val unVideoUnit = (if (playerManager.activeUnit != null) playerManager.activeUnit else {
			rootUnitController.unitHitTest(pos) as? UnVideoUnit
		}) ?: return tapPenetrateLayer(posEv)
		
		unVideoUnit.handleTap(pos)
	}
	
	// 現在のレイヤー以外の表示中レイヤーを上から順に探してタップを渡す
	private fun tapPenetrateLayer(posEv: PointF) {
		val currentPage = this.noteController?.currentPage
					?: return
		val layerCount = currentPage.numberOfLayers
		val currentLayerIndex = currentPage.currentLayerIndex
		// Walks the layers from the highest index down, skipping the current layer and hidden
		// layers. Each layer's first unit converts the point, and the loop stops at the first
		// video unit hit.
		for (index in layerCount - 1 downTo 0) {
			if (index == currentLayerIndex) {
				continue
			}
			
			val layer = currentPage.getLayer(index)
			if (layer == null || !layer.visible) {
				continue
			}
			
			val firstUnit = layer.getChild(0) as? NtUnitController
					?: continue
			val pos = firstUnit.let {
				return@let currentPage.stage.stageToSprite(it.viewport.viewportToStage(posEv))
			}
			val unVideoUnit = (firstUnit.unitHitTest(pos) as? UnVideoUnit)
						?: continue
			unVideoUnit.handleTap(pos)
			return
		}
	}
}
