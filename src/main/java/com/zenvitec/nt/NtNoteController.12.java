package com.zenvitec.nt;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.direction.note.NtForSchoolPageTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {
	VcRecordingsController _recordingsController;

	/**
	 * モード
	 */
	public enum NoteMode {
		NONE,	// モードなし
		PEN, // ペンモード
		ERASER, // 消しゴムモード
		SELECT, // 選択モード
		TEXT, // テキストモード
		VIEW, // 閲覧モード
		LIVE, // ライブモード
		LASER, // レーザーモード
		JUMP_SETTING, // ジャンプ設定モード
		ARRANGE, // ページ順入れ替えモード
        UNKNOWN;

        /** int値からenum値に変換するためのマップ */
        private static final NoteMode[] MAP = NoteMode.values();

        /**
         * enum値からint値に変換した値を返します。
         * @return  enum値に対応したint値
         */
        public int intValue() {
            return ordinal();
        }

        /**
         * int値からenum値に変換したものを返します。
         * @param index  int値
         * @return  int値に対応したenum値
         */
        public static NoteMode valueOf(int index) {
            if (index >= 0 && index < MAP.length) {
                return MAP[index];
            } else {
                return UNKNOWN;
            }
        }
	}

	/**
	 * 戻す実行クラス
	 */
    private static class NoteUndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel model) {
            String modelType =  model.getModelType();
            int version = model.getVersion();
            // Each supported undo type accepts only version 1. Any other version, or an unknown
            // type, is rejected.
            if (modelType.equals("pageundo")) {
                if (1 != version) {
                    return false;
                }
            }else if (modelType.equals("addpagesundo")) {
                if (1 != version) {
                    return false;
                }
            }else if (modelType.equals("removepagesundo")) {
                if (1 != version) {
                    return false;
                }
            }else if (modelType.equals("movepageundo")) {
                if (1 != version) {
                    return false;
                }
            }else if (modelType.equals("applytemplateundo")) {
                if (1 != version) {
                    return false;
                }
            } else if ( modelType.equals("schoolpagetypeundo") ) { if ( 1 != version )return false; }
            else {
                CmLog.info("[" + modelType + "] unsupported version : " + version);
                return false;
            }
            return true;
        }
    }

	/**
	 * ダミーページ戻す実行クラス
	 */
    private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo {
	}

	void handleInsertPagesDirection(NsReceivedDirection recvDirection, INsDirectionObserver observer) {
		boolean bySendBack = recvDirection.receiveInfo().bySendBack;
		CmLog.debug("received InsertPagesDirection bySendBack=%b", bySendBack);

		NtInsertPagesDirectionData directionData =  new NtInsertPagesDirectionData(CmUtils.as(recvDirection.direction(), IModel.class));
		CmLog.debug("InsertPagesDirection: %s", directionData.toString());

        boolean needsUpdatePageThumbnail = false;

		if ( !directionData.resolvePageModelCompatibility() ) {
			observer.unknownDataFound(recvDirection);
			return;
		}

		// 自身からの送信の場合は、変化なし
		if ( !bySendBack ) {
			int insertSectionCount = directionData.insertionCount();
			String refPageId;
			int insertIndex;
			List<IModel> pageModels;
			for ( int i = 0; i < insertSectionCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = pageIndexFromPageId(refPageId);
					// If the reference page is not found, the insertion starts after the last
					// page, which appends the new pages.
					if ( -1 == insertIndex ) {
						insertIndex = getNumberOfPages() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageModels = directionData.pageModelsAtIndex(i);
				// Pages whose pageId already exists are skipped, but insertIndex still advances
				// for them. A duplicate therefore leaves a gap in the intended order rather than
				// shifting the later pages forward.
				for ( IModel model : pageModels ) {
					insertIndex++;
					if ( -1 == pageIndexFromPageId(model.getPropertyAsString("pageId")) ) {
						insertPageAt(insertIndex, model);
						needsUpdatePageThumbnail = true;
					}
				}
			}
		}

		// The canonical order is kept as a list of pageIds, separate from the loaded pages. It is
		// updated with the same reference-page rules, and pageIds already present are not added
		// again.
		List<Object> orgCanonicalPageList = getMutableCanonicalPageList();
		if ( orgCanonicalPageList != null ) {
			int insertSectionCount = directionData.insertionCount();
			String refPageId;
			String pageId;
			int insertIndex;
			List<IModel> pageModels;
			for ( int i = 0; i < insertSectionCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = orgCanonicalPageList.indexOf(refPageId);
					if ( insertIndex < 0 ) {
						insertIndex = orgCanonicalPageList.size() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageModels = directionData.pageModelsAtIndex(i);
				for ( IModel model : pageModels ) {
					insertIndex++;
					pageId = model.getPropertyAsString("pageId");
					if ( orgCanonicalPageList.indexOf(pageId) < 0 ) {
						orgCanonicalPageList.add(insertIndex, pageId);
					}
				}
			}
			_model.setProperty("canonicalPageList", orgCanonicalPageList);
			// reflectCanonicalPageList reports whether the live page order changed, and only such
			// a change marks the document as modified.
			if ( reflectCanonicalPageList() ) {
				needsUpdatePageThumbnail = true;
			}
		}

        NtNoteController mainSheet = getDocument().getMainSheet();
        Map<String, Long> boothIdDic = makeNotifyBoothIdDic(mainSheet, directionData);
        if ( boothIdDic.size() > 0 ) {
            NsCollaboManager.getInstance().addNotifyBoothUpdated(boothIdDic);
        }

		// 変更があった
		if ( needsUpdatePageThumbnail ) {
			observer.documentModified();
		}
		return;
	}

	void handleRemovePagesDirection(NsReceivedDirection recvDirection, INsDirectionObserver observer) {

		boolean updatePageThumbnails = false;
		boolean bySendBack = recvDirection.receiveInfo().bySendBack;
		CmLog.debug("received RemovePagesDirection bySendBack=%b", bySendBack);

		// The current page model is captured before anything is removed, so the check at the end
		// can tell whether removal moved the current page.
		NtPageController currentPage = this.getPage(getCurrentPageIndex());
		IModel currentPageModel = currentPage.getModel();

		// Direction情報から除去ページ一覧を取得
		@SuppressWarnings("unchecked")
		NtRemovePagesDirectionData directionData = new NtRemovePagesDirectionData(CmUtils.as(recvDirection.direction(), Map.class));
		CmLog.debug("RemovePagesDirection: %s", directionData.toString());
		List<String> removePageIds = directionData.removePageIDs();

		// ページ除去後に0ページになる場合はページ削除をキャンセル
		List canonicalPageList = _model.getPropertyAsList("canonicalPageList");
		List<String> newCanonicalPageList = null;
		if ( canonicalPageList != null ) {
			newCanonicalPageList = new ArrayList<String>(canonicalPageList);
		}
		else {
			int pages = this.getNumberOfPages();
			newCanonicalPageList = new ArrayList<String>(pages);
			for ( int i = 0; i < pages; ++i ) {
				newCanonicalPageList.add(this.getPage(i).getPageId());
			}
		}
		// The result is computed on a copy so the removal can be refused before anything changes.
		// A direction that would leave the note with no pages is ignored entirely, including its
		// canonical list and booth updates.
		newCanonicalPageList.removeAll(removePageIds);

		if ( newCanonicalPageList.size() <= 0 ) {
			CmLog.debug("ignore remove pages direction...");
			return;
		}

		// PageId指定のものをIndex指定に変換
		List<Integer> removePageIndices = new ArrayList<Integer>(removePageIds.size());
		int pageIndex;
		// Ids of pages that are not loaded map to -1 and are dropped. The canonical list is still
		// cleaned of them further down.
		for ( String pageId : removePageIds ) {
			pageIndex = pageIndexFromPageId(pageId);
			if ( pageIndex >= 0 ) {
				removePageIndices.add(pageIndex);
			}
		}

		// ページ除去
		if ( removePageIndices.size() > 0 ) {
			NtPageController page;

			// 通知
			CtObjectListener objListener;
			// Listeners are told before removePages runs, while the index-to-page mapping is still
			// valid.
			for ( Integer pageIdx : removePageIndices ) {
				page = getPage(pageIdx);
				if(page != null) {
					objListener = page.getObjectListener();
					if ( objListener != null ) {
						objListener.notifyObjectRemoving(page);
					}
				}
			}

			this.removePages(removePageIndices);

			updatePageThumbnails = true;
		}

		List<Object> orgCanonicalPageList = getMutableCanonicalPageList();
		if ( orgCanonicalPageList != null ) {
			orgCanonicalPageList.removeAll(removePageIds);
			_model.setProperty("canonicalPageList", orgCanonicalPageList);
			if ( reflectCanonicalPageList() ) {
				updatePageThumbnails = true;
			}
		}

		// booth情報を除去
		NsCollaboSettings schoolSettings = (NsCollaboSettings)getDocument().getDocumentSettingsForType("MMJNsShareSettings");
        boolean shouldIconUpdate = false;
		for ( String pageId : removePageIds ) {
			if (ScSchoolManager.sharedInstance().removeUpdatedBoothIdFromPageId(pageId, schoolSettings)) {
                shouldIconUpdate = true;
            }
		}
        if ( shouldIconUpdate ) {
            // The icon update touches UI, so it is posted to the UI thread. It runs only if at
            // least one booth entry was actually removed.
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NsCollaboCommand.updatePageInfoIcon();
                }
            });
        }

		// 変更があった
		if ( updatePageThumbnails ) {
			observer.documentModified();
		}

		// ページが変わっていたら、その旨を通知
		if ( !currentPageModel.equalsToModel(getCurrentPage().getModel()) ) {
			CmLog.debug("current page changed when handleing RemovePagesDirection");

			// 協調モードの場合にUndoデータをクリア
			NtDocument document = this.getDocument();
			if ( document.isCollabo() ) {
				document.clearUndo();
			}
			this.processAfterCurrentPageChanged(true);
		}
		return;
	}

	void handleMovePagesDirection(NsReceivedDirection recvDirection, INsDirectionObserver observer) {
		boolean needsUpdatePageThumbnail = false;
		boolean bySendBack = recvDirection.receiveInfo().bySendBack;
		CmLog.debug("received MovePagesDirection bySendBack=%b", bySendBack);

		// Direction情報から移動データを取得
		@SuppressWarnings("unchecked")
		NtMovePagesDirectionData directionData = new NtMovePagesDirectionData(CmUtils.as(recvDirection.direction(), Map.class));
		CmLog.debug("MovePagesDirection: %s", directionData.toString());

		int moveCount = directionData.moveCount();
		int insertIndex;
		List<String> pageIds;
		String refPageId;

		// When a canonical list exists, only that list is reordered, and reflectCanonicalPageList
		// applies the order to the pages. Otherwise the loaded pages are moved one by one with
		// movePage.
		List<Object> orgCanonicalPageList = getMutableCanonicalPageList();
		if ( orgCanonicalPageList != null ) {
			int currentIndex;
			for ( int i = 0; i < moveCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = orgCanonicalPageList.indexOf(refPageId);
					if ( insertIndex < 0 ) {
						insertIndex = orgCanonicalPageList.size() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageIds = directionData.pageIDsAtIndex(i);
				// Each listed page is placed right after the previous one, so the running index
				// advances before each placement. A null reference page starts at -1, giving slot
				// 0; an unknown reference starts at the last slot, so the pages go to the end.
				for ( String thisPageId : pageIds ) {
					insertIndex++;
					currentIndex = orgCanonicalPageList.indexOf(thisPageId);
					// A page that is absent from the list, or already at its slot, is skipped, so
					// repeating the same direction changes nothing.
					if ( currentIndex >= 0 && insertIndex != currentIndex ) {
						// Removing the page first shifts every later entry down by one. When the
						// page sat before the target, the target slot also moves down by one.
						// Example: [A,B,C,D], moving A to index 3 removes A to give [B,C,D],
						// lowers the index to 2, and yields [B,C,A,D].
						orgCanonicalPageList.remove(currentIndex);
						if (currentIndex < insertIndex)
							insertIndex--;
						orgCanonicalPageList.add(insertIndex, thisPageId);
					}
				}
			}
			_model.setProperty("canonicalPageList", orgCanonicalPageList);
			needsUpdatePageThumbnail = reflectCanonicalPageList();
		}
		else {
			int pageIndex;
			for ( int i = 0; i < moveCount; ++i ) {
				refPageId = directionData.refPageIDAtIndex(i);
				if ( refPageId != null ) {
					insertIndex = pageIndexFromPageId(refPageId);
					if ( -1 == insertIndex ) {
						insertIndex = getNumberOfPages() - 1;
					}
				}
				else {
					insertIndex = -1;
				}

				pageIds = directionData.pageIDsAtIndex(i);
				for ( String pageId : pageIds ) {
					insertIndex++;
					pageIndex = pageIndexFromPageId(pageId);
					// Unlike the canonical branch, insertIndex is not adjusted here after a page
					// is taken out ahead of it. This branch relies on movePage's own index rules.
					if ( -1 != pageIndex &&  insertIndex != pageIndex ) {
						movePage(pageIndex, insertIndex);
						needsUpdatePageThumbnail = true;
					}
				}
			}
		}

		// 変更があった
		if ( needsUpdatePageThumbnail ) {
			observer.documentModified();
		}

		return;
	}

    @Override
    protected void onPageStateChanged(PageEventContext ctx) {
		NtCommandManager cmdMgr = getCommandManager();
		if ( cmdMgr != null ) {
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_BACKW, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_FORW, NtCommandManager.Grayout.AUTO);
		}

		// ページ状況に応じて、録音メーターの状態を変更
		if ( ctx != null && ctx.getKind() == PageEventContext.Kind.CurrentPageChanged ) {
			if ( _recordingsController != null ) {
				_recordingsController.handlePagesStatusDidChange();

			}
		}

        // ScMonitorList is UI, and this callback may not arrive on the UI thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                ScMonitorList.updatePageJumpState();
            }
        });

		super.onPageStateChanged(ctx);
	}

    public VcRecordingsController getRecordingsController() {
		return _recordingsController;
	}

	public VcRecordingsManager getRecordingsManager() {
		return getDocument().getRecordingsManager();
	}

	void onViewModeLongPress(PointF screenPos) {
		// Jump frames are highlighted only in view and laser modes.
		if ( (getCurrentNoteMode() != NoteMode.VIEW) && (getCurrentNoteMode() != NoteMode.LASER))	return;//閲覧モード、レーザーモード以外は対象外

		NtPageController pc = getCurrentPage();
		String pageId = pc.getPageId();
		INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> jumps = editor.getJumpList().GetJumpItems(pageId);

		if (jumps.size() <= 0)	return;//無ければ何もしない

		final RelativeLayout layout = editor.GetJumpLocationView();
		if (layout == null)	return;//UIが無ければ非対応
		// Highlights left from an earlier long press are cleared before new ones are built.
		layout.removeAllViews();//一度消す

		PointF pageOffset = pc.getViewportOffset();
		Viewport vp = getViewport();
		SizeF pageSize = new SizeF(vp.getWidth(), vp.getHeight());
		float scale = vp.getZoomScale();
		// The page offset is in page units. Multiplying it by the zoom scale converts it to screen
		// pixels so the rectangles line up with the visible area.
		float offx = pageOffset.x * scale;
		float offy = pageOffset.y * scale;

		for (int i = 0; i < jumps.size(); i++) {
			NtJumpLocation jump = jumps.get(i);
			RectF rc = jump.calcTargetRect(scale, pageSize);
			rc.offset(-offx, -offy);
			final View view = new View(layout.getContext());
			view.setBackgroundColor(Color.argb(40, 13, 153, 191));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)rc.width(),(int)rc.height());
			params.leftMargin = (int)rc.left;
			params.topMargin = (int)rc.top;
			layout.addView(view, params);//追加
		}
		//レイアウトを見せて4秒後に消す
		layout.setVisibility(View.VISIBLE);
		// The highlight hides itself after 4000 ms. Any touch hides it sooner, and because the
		// listener returns false, the touch still reaches the views underneath.
		layout.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
            		layout.setVisibility(View.INVISIBLE);
            }
        }, 4000);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				layout.setVisibility(View.INVISIBLE);
				return false;
			}
		});

	}

	void onViewModeDoubleTap(PointF screenPos) {

		if ( (getCurrentNoteMode() != NoteMode.VIEW) && (getCurrentNoteMode() != NoteMode.LASER))	return;//閲覧モード、レーザーモード以外は対象外

		NtPageController pc = getCurrentPage();
		String pageId = pc.getPageId();
		INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> jumps = editor.getJumpList().GetJumpItems(pageId);

		if (jumps.size() <= 0)	return;//無ければ何もしない

		//座標の網羅
		PointF pageOffset = pc.getViewportOffset();
		float scale = getViewport().getZoomScale();
		// Converts the screen tap into page coordinates, the reverse of the long-press mapping.
		float x = pageOffset.x + (screenPos.x / scale);
		float y = pageOffset.y + (screenPos.y / scale);
		PointF touchPoint = new PointF(x,y);

		//一致JumpLocationを探索
		boolean isContain = false;
		int index = 0;
		int endIdx = 0;
		//現在の位置に一致しているものを探し、次探索するindexを算出
		for (NtJumpLocation location : jumps) {
			if (IsSameJump(location)){
				endIdx = index + 1;
				if(endIdx >= jumps.size()){//JumpListを一周
					endIdx = 0;
				}
				break;
			}
			index++;
		}
		//算出したindexから一周探索
		index = endIdx;
		// The do-while visits each jump exactly once, wrapping past the end and stopping back at
		// endIdx.
		do {
			NtJumpLocation location = jumps.get(index);
			isContain = IsContainFrame(location, touchPoint);
			if(isContain == true){
				break;
			}
			index++;
			if (index >= jumps.size()) {
				index = 0;
			}
		} while (index != endIdx);
		if (isContain) {//一致箇所を発見
			NtJumpLocation targetLocation = jumps.get(index);
			targetLocation.performJump(this,getCommandManager());
			editor.getJumpList().EnableJumpBackButton();
		} else {
			//範囲内に一致なければ行き戻り
			goJumpHis();
		}

	}

	private boolean IsSameJump(NtJumpLocation location) {
		NtPageController page = getCurrentPage();
		float exScale = getZoom();
		PointF exOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int targetPageNo = page.getPageIndex();
		float [] scale = new float [1];
		scale[0] = 1.0f;
		PointF offset = new PointF(0,0);
		location.calc(this, targetPageNo, scale, offset, true);//ページ送り無し

		// The view counts as matching when both offsets are within 2 units and the zoom differs by
		// less than 1 percent of the target scale.
		if ( Math.abs(offset.x - exOffset.x) <= 2.0f && Math.abs(offset.y - exOffset.y) <= 2.0f && Math.abs(scale[0] - exScale) < (scale[0]*0.01) ){
			return true;
		}
		return false;
	}

	private boolean IsContainFrame(NtJumpLocation location,PointF pos) {
		NtPageController page = getCurrentPage();
		float exScale = getZoom();
		PointF exOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int targetPageNo = page.getPageIndex();
		float [] scale = new float [1];
		scale[0] = 1.0f;
		PointF offset = new PointF(0,0);
		location.calc(this, targetPageNo, scale, offset, true);//ページ送り無し

		// A jump whose target is the view already shown is never chosen, so a tap cannot jump to
		// where it already is.
		if ( Math.abs(offset.x - exOffset.x) <= 2.0f && Math.abs(offset.y - exOffset.y) <= 2.0f && Math.abs(scale[0] - exScale) < (scale[0]*0.01) ){
			return false;
		}

		Viewport vp = getViewport();
		SizeF pageSize = new SizeF(vp.getWidth(), vp.getHeight());
		RectF frame = location.getTargetRect(pageSize);
		if (frame.contains(pos.x, pos.y)) {
			return true;
		}
		return false;
	}


	private int _jumpHisCount;
	private List<String> _jumpHis;

	/**行き戻り配列に追加 (最大5件)*/
	void setJmpHis(String jmpUrl){
		int hisCount = _jumpHisCount;
		if (hisCount < 5) {
			if (_jumpHis.size() > hisCount) {
				_jumpHis.set(hisCount, jmpUrl);
			} else {
				_jumpHis.add(jmpUrl);
			}
			_jumpHisCount++;
		} else {
			for (int i = 1; i < 5; i++) {
				String url = _jumpHis.get(i);
				_jumpHis.set(i - 1, url);
			}
			_jumpHis.set(4, jmpUrl);
		}
	}

	/**行き戻り処理*/
	void goJumpHis(){
		// Going back pops the newest entry by lowering the count. The slot stays in the list and
		// is overwritten by the next setJmpHis.
		int hisCount = _jumpHisCount;
		if (hisCount == 0)	return;
		String urlString =  _jumpHis.get(hisCount - 1);
		_jumpHisCount--;
		if (urlString != null) {
			NtJumpLocation location = NtJumpLocation.linkJumpWithURLString(urlString);
			if ( location != null ) {
				location.performJump(this, getCommandManager(), true);
			}
		}
	}

    /** 
     * 指定された現在のページに学校機能用のページタイプを設定します。
     * @param pageType 設定するページタイプ
     */
     public void setSchoolPageType(int pageType) {
        // Outside collaboration the change is applied locally and recorded for undo. Inside
        // collaboration nothing changes locally; a direction is only sent, and then only when
        // isDirectable is true.
        if ( !isCollabo() ) {
            EditContext editCtx = beginEdit(new NoNeedCurrentPageUndo());
            try {
                IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "schoolpagetypeundo");
                undoModel.setVersion(1);

                // Fromの情報を設定
                NtPageController curPage = getCurrentPage();
                Map dat = new HashMap();
                dat.put("pageId", curPage.getPageId());
                // The old page type is read before setSchoolPageType runs, so that undo can
                // restore it.
                dat.put("schoolPageType", curPage.getSchoolPageType());
                List fromList = new ArrayList();
                fromList.add(dat);
                undoModel.setProperty("fpil", fromList);

                // ToのPageTypeを設定
                undoModel.setProperty("tspt", pageType);
                editCtx.addUndo(undoModel, true);

                // ページタイプ変更
                curPage.setSchoolPageType(pageType);
            } finally {
                endEdit(editCtx);
            }
       } else {
            // 協調中の場合
            if ( isDirectable() ) {
                NtForSchoolPageTypeChangeDirectionData directionData = NtForSchoolPageTypeChangeDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setPageId(getCurrentPage().getPageId());
                directionData.setSchoolPageType(pageType);

                NsDirectionManager nsDirectionManager = getDirectionManager();
                if ( nsDirectionManager != null ) {
                    nsDirectionManager.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                    CmLog.debug("sent ForSchoolPageTypeChangeDirection %s", directionData);
                }
                directionData.destroy();
            }
        }
     }


    public void setSchoolPageType(int pageType, List<Integer> pageIndexArray) {
        // 個人モード
        if ( !isCollabo() ) {
            EditContext editCtx = beginEdit(new NoNeedCurrentPageUndo());
            try {
                NtPageController page;
                List fromList = new ArrayList();
                // Indices with no page are skipped. If none resolve, no undo entry is added,
                // although the edit is still opened and then ended.
                for ( Integer idx : pageIndexArray ) {
                    page = getPage(idx);
                    if ( page != null ) {
                        Map map = new HashMap();
                        map.put("pageId", page.getPageId());
                        map.put("schoolPageType", page.getSchoolPageType());
                        fromList.add(map);
                        page.setSchoolPageType(pageType);
                    }
                }
                if ( fromList.size() > 0 ) {
                    IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "schoolpagetypeundo");
                    undoModel.setVersion(1);

                    undoModel.setProperty("fpil", fromList);
                    undoModel.setProperty("tspt", pageType);

                    // 追加
                    editCtx.addUndo(undoModel, true);
                }
            } finally {
                endEdit(editCtx);
            }
        }
        // 協調モード
        else {
            // ディレクション処理
            if ( isDirectable() ) {
                List<Object> arrayData = new ArrayList<Object>();
                NtPageController page;
                for ( Integer pageIndex : pageIndexArray ) {
                    page = getPage(pageIndex);
                    if ( page != null ) {
                        arrayData.add(page.getPageId());
                    }
                }
                // The direction is sent only when at least one index resolved to a page.
                if ( arrayData.size() > 0 ) {
                    
                    // ディレクション送信
                    NtForSchoolPageTypeChangeDirectionData directionData = NtForSchoolPageTypeChangeDirectionData.newDirectionDataWithModelManager(getModelManager());
                    directionData.setPageIds(arrayData);
  
                    directionData.setSchoolPageType(pageType);

                    NsDirectionManager nsDirectionManager = getDirectionManager();
                    if ( nsDirectionManager != null ) {
                        nsDirectionManager.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                        CmLog.debug("sent ForSchoolPageTypeChangeDirection %s", directionData);
                    }
                    directionData.destroy();
                }
            }
        }
    }

}
