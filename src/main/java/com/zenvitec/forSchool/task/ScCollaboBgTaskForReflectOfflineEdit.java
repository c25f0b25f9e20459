/*
 * Applies a note's offline edits to a list of pages in the background, one page at a time, with a
 * progress bar in the wait view. For each page it restores the page's temporary data. Unless in
 * remove mode, it then receives pending directions for the page, common-layer and personal-layer
 * booths, blocking on each until logDataDoneAtBoothId or cancel releases it. Next it handles the
 * offline personal layer and turns the temporary data back in. The awaited booth ID and its
 * callback are shared between the worker thread and those callers under m_waitingLocker.
 * setTargetPageControllers must be called before the task runs, and getResult reports the outcome.
 */
package com.zenvitec.forSchool.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ScCollaboBgTaskForReflectOfflineEdit extends NsCollaboBgTaskBase {

	/**
	 * Set only while taskExec runs and cleared in its finally block, like m_directionManager.
	 */
	NtEditorWindowController		m_editorViewController;
	NsDirectionManager				m_directionManager;
	/**
	 * The pending release callback and the booth it waits for; both are set and cleared together
	 * under m_waitingLocker.
	 */
	CmTaskManager.IFinish			m_waitingModelProc;
	String							m_waitingBoothID;
	final Object					m_waitingLocker = new Object();
	/**
	 * Reset to Success at the start of taskExec; cancel writes Cancelled and
	 * connectionDisconnected then overwrites it with Disconnected.
	 */
	private int						m_result;
	/**
	 * When true, directions are not received and the offline layer is dropped rather than merged.
	 */
	private boolean					m_removeMode = false;
	List<NtPageController>			m_targetPageControllers;

	public ScCollaboBgTaskForReflectOfflineEdit (INsCollaboAction afterAction) {
		super(afterAction);
	}

	public int getResult() {
		return m_result;
	}

	public void setRemoveMode(boolean removeMode) {
		m_removeMode = removeMode;
	}
	
	/**
	 * taskExec reads this list without a null check, so it must be set before the task runs.
	 */
	public void setTargetPageControllers(List<NtPageController> pages) {
		m_targetPageControllers = pages;
	}
	
	@Override
	protected void taskExec() {
		// An early return for a missing editor or note leaves the result as Success with nothing
		// processed.
		m_result = Result.Success;
		
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		if (editorViewController == null)
			return;
		
		NtNoteController noteController = editorViewController.getMainSheet();
		if (noteController == null)
			return;
		
		CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.taskExec: start");
		NsCollaboWaitView waitView = getWaitView();
		if (m_removeMode)
			waitView.setMessage(R.string.MMJNT_LSTR_DELETING_OFFLINE_EDIT);
		else
			waitView.setMessage(R.string.MMJNT_LSTR_REFLECTING_OFFLINE_EDIT);
		waitView.cancelable(true);

		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		// Log-mode progress stays disabled for the whole run and is re-enabled in the finally
		// block.
		collaboManager.setLogModeProgressDisabled(true);

		NsDirectionManager directionManager = editorViewController.getDocument().getDirectionManager();
		// Registered for the duration of the run and unregistered in the finally block.
		directionManager.setBgTaskForReflectOfflineEdit(this);
		try {
			this.m_editorViewController = editorViewController;
			this.m_directionManager = directionManager;
			
			waitView.setProgress(0.0f);

			int totalCount = m_targetPageControllers.size();
			for (int nIndex=0; nIndex<totalCount; ++nIndex) {
				processOnePageReflectOfflineEdit(m_targetPageControllers.get(nIndex));
				// The network is checked after each page; connectionDisconnected cancels, so the
				// isCancelled test below ends the loop with Disconnected.
				if (!LbInAppPurchaseUtils.isNetworkAvailable())
					connectionDisconnected();
				
				if (this.isCancelled()) {
					CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.taskExec cancelled");
					return;
				}
				// Example: with 4 pages, after the second page (nIndex 1) progress is 2/4 = 0.5.
				waitView.setProgress((float)(nIndex + 1) / (float)totalCount);
			}
		} finally {
			// Offline edit mode is cleared only when no cancel happened, so a cancelled run leaves
			// the note in offline mode.
			if (!this.isCancelled())
				noteController.setIsOfflineEditMode(false);
			
			directionManager.setBgTaskForReflectOfflineEdit(null);
			this.m_editorViewController = null;
			this.m_directionManager = null;
			
			waitView.setProgress(1.0f);
			// On success the thread sleeps 500 ms after showing full progress; an interrupt just
			// ends the sleep early.
			if (!this.isCancelled()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
			}
			CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.taskExec: end");
			
			collaboManager.setLogModeProgressDisabled(false);
		}
	}

	/**
	 * Any throwable from the restore, direction or turn-in steps cancels the whole task instead of
	 * propagating.
	 */
	void processOnePageReflectOfflineEdit(final NtPageController						pageController) {
		CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.processOnePage: receive data of page %s", pageController.getPageId());
		CmTaskManager taskManager = CmTaskManager.getInstance();
		try {
			// Blocks until the restore returns; the context is null when the page has no model,
			// and layer building is posted to the UI thread.
			final ControllerContext context = taskManager.runModalOnBackground(new Callable<ControllerContext>() {
				@Override public ControllerContext call() {
					if (pageController.getModel() == null)
						return null;
					ControllerContext context = pageController.createControllerContext(pageController);
					context.mediaType = ControllerContext.MediaType.MEDIATYPE_NONE;
					pageController.restoreTemporary(context);
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override public void run() {
							pageController.makeLayersForSchool(true);
						}
					});
					return context;
				}
			});
			CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.processOnePage: restoreTemporary finished");
			
			// In remove mode directions are skipped; a page without a model goes straight to the
			// turn-in step, which then does nothing; otherwise turn-in happens only if receiving
			// returned true.
			if (m_removeMode || pageController.getModel() == null || processOneRestoredPageReceiveDirections(pageController)) {
				if (pageController.getModel() != null) {
					processOneRestoredPageReflectOfflineEdit(pageController);
				}
				
				taskManager.runModalOnBackground(new Callable<Void>() {
					@Override public Void call() {
						// Both the model and the context from the restore step are checked, since
						// either can be null here.
						if (pageController.getModel() != null && context != null) {
							pageController.turnInTemporary(context);
						}
						return null;
					}
				});
				CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.processOnePage: turnInTemporary finished");
			}
		} catch (Throwable throwable) {
			cancel();
		}
	}
	
	/**
	 * Receives directions for up to three booths in order: the page ID, its common-layer ID and
	 * the personal layer ID. It returns false only when a cancel is seen between steps, and
	 * returns true at once for a null page ID.
	 */
	private boolean processOneRestoredPageReceiveDirections (final NtPageController pageController)
	throws Throwable {
		String pageId = pageController.getPageId();
		if (pageId == null)
			return true;
		CmLog.debug("ScCollaboBgTaskForReflectOfflineEdit.processOneRestoredPageReceiveDirections %s", pageId);
		if (this.isCancelled()) return false;
		
		if (pageController.getModel() != null)
			processDispatchDirections (pageId);
		
		if (pageController.getModel() != null)
			processDispatchDirections (NtPageController.getCommonLayerId (pageId));
		if (this.isCancelled()) return false;

		if (pageController.getModel() != null) {
			List<Map<String, Object>> list = null;
			// The list holds at most this one personal-layer entry.
			Map<String, Object> personalMap = pageController.getPersonalLayerInfo();
			if (personalMap != null) {
				list = new ArrayList<Map<String, Object>>();
				list.add(personalMap);
			}
			if (list != null) {
				for (Map<String, Object> layerInfo : list) {
					String layerId = (String)NsCollaboUtils.GetValue(layerInfo, "layerId");
					if (layerId != null)  {
						processDispatchDirections (layerId);
					}
					if (this.isCancelled()) return false;
				}
			}
		}
		return true;
	}

		/**
		 * Blocks until the booth's pending data is delivered or the task is cancelled. An attached
		 * booth is detached first and then attached again; one that was not attached is detached
		 * afterwards, so its attachment state ends as it began.
		 */
		private void processDispatchDirections (final String boothId) throws Throwable {
			if (boothId == null)
				return;
			
			boolean attached = false;
			if (m_directionManager.isAttachedBooth(boothId)) {
				attached = true;

				final ResetableEvent sync = new ResetableEvent(false, true);
				CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
					@Override public void run() {
						m_directionManager.detachBooth(isCancelled(), boothId, new Runnable() {
							@Override public void run() {
								sync.set();
							}
						});
					}
				}, null, null);
				sync.waitOne();
			}

			final ResetableEvent sync = new ResetableEvent(false, true);
			// The waiter is registered before attachBooth, so a done notification that arrives
			// during attachBooth already finds the matching booth ID.
			synchronized (this.m_waitingLocker) {
				this.m_waitingBoothID = boothId;
				this.m_waitingModelProc = new CmTaskManager.IFinish() {
					@Override public void finish() {
						sync.set();
					}
				};
			}

			this.m_directionManager.attachBooth(boothId);

			// Released by logDataDoneAtBoothId for this booth ID or by cancel.
			sync.waitOne();

			if (!attached) {
				CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
					@Override public void run() {
						m_directionManager.detachBooth(isCancelled(), boothId, new Runnable() {
							@Override public void run() {
								sync.set();
							}
						});
					}
				}, null, null);
				sync.waitOne();
			}

			CmLog.debug("receiving finished. boothId = %s", boothId);
		}

	/**
	 * Merges the offline layer only on type 1 pages outside remove mode. On other page types, and
	 * in remove mode, result stays true and the offline layer is simply removed. In remove mode on
	 * a type 1 page the personal layer is still made current.
	 */
	private void processOneRestoredPageReflectOfflineEdit(final NtPageController pageController)
	throws Throwable {
		if (pageController.getModel() == null)
			return;
		CmLog.debug("processOneRestoredPageReflectOfflineEdit.processOneRestoredPage");

		if (this.isCancelled()) {
			CmLog.debug("processOneRestoredPageReflectOfflineEdit.processOneRestoredPage: cancelled");
			return;
		}
		
		NtLayerController offlineLayer = pageController.offlinePersonalLayer();
		if (offlineLayer == null)
			return;
		
		DrUnUnitController offlineUnitController = (DrUnUnitController)offlineLayer.getChild(0);
		if (offlineUnitController == null)
			return;

		boolean result = true;
		String currentLayerId = null;
		// page type 1: merge the offline layer into the personal layer
		if (pageController.getSchoolPageType() == 1) {
			Map<String, Object> personalLayerInfo = pageController.getPersonalLayerInfo();
			currentLayerId = (String)NsCollaboUtils.GetValue(personalLayerInfo, "layerId");
			if (!m_removeMode) {
				result = false;
				if (currentLayerId != null) {
					int layerIndex = pageController.layerIndexForType("system:personal", currentLayerId);
					if (layerIndex != -1) {
						NtLayerController layerController = pageController.getLayer(layerIndex);
						DrUnUnitController drawUnitController = (DrUnUnitController)layerController.getChild(0);
						// An empty offline unit counts as success; otherwise success is what the
						// transfer returns. Without a personal layer, result stays false and the
						// offline layer is kept.
						result = offlineUnitController.elementCount() <= 0
								|| offlineUnitController.transferAllElementsToUnitController(drawUnitController, null);
					}
				}
			}
		}
		if (result) {
			pageController.removeOfflinePersonalLayer();
			
			if (currentLayerId != null) {
				final String layerId = currentLayerId;
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override public void run() {
						pageController.makeCurrentLayerToPersonal(layerId);
					}
				});
			}
		}
		else
			CmLog.debug("processOneRestoredPageReflectOfflineEdit.processOneRestoredPage: failed");
		
		// The thumbnail update is requested whether or not the merge succeeded.
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override public void run() {
				if (pageController.getModel() != null) {
					pageController.updateThumbnail(false);
					CmLog.debug("processOneRestoredPageReflectOfflineEdit.processOneRestoredPage updating thumbnail finished");
				}
			}
		}, null, null);

		if (this.isCancelled()) {
			CmLog.debug("processOneRestoredPageReflectOfflineEdit.processOneRestoredPage: cancelled");
			return;
		}
	}
  
    @Override
	public boolean cancel () {
		CmLog.debug("processOneRestoredPageReflectOfflineEdit.cancel()");
		boolean ret = super.cancel();
		
		synchronized (this.m_waitingLocker) {
			if (this.m_waitingModelProc != null) {
				this.m_waitingBoothID = null;
				CmTaskManager.IFinish proc = this.m_waitingModelProc;
				this.m_waitingModelProc = null;
				proc.finish();
			}
		}
		
		m_result = Result.Cancelled;
		return ret;
	}

	/**
	 * Releases the waiter only when the ID matches the awaited booth; other IDs are ignored, and
	 * the callback runs outside the lock. boothId must not be null because equals is called on it.
	 */
	public void logDataDoneAtBoothId (String boothId) {
		CmLog.debug("processOneRestoredPageReflectOfflineEdit, logDataDoneAtBoothId %s", boothId);
		CmTaskManager.IFinish proc = null;
		synchronized (this.m_waitingLocker) {
			if (boothId.equals(this.m_waitingBoothID)) {
				proc = this.m_waitingModelProc;
				this.m_waitingBoothID = null;
				this.m_waitingModelProc = null;
			}
		}
		if (proc != null)
			proc.finish();
	}

    /**
     * cancel sets Cancelled first, so the Disconnected written afterwards is what getResult
     * reports.
     */
    public void connectionDisconnected () {
		cancel();
    	m_result = Result.Disconnected;
    }
	
    /**
     * Values returned by getResult.
     */
    public static class Result {
		public static final int		Success		= 0;
		public static final int		Cancelled	= 1;
		public static final int		Disconnected	= 2;
    }
}
