package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.un.text.ITUInputConnectionClient;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.TUInputConnection;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener
{
	private static NtEditorWindowController _windowController;

	private NtRetainData _retainData = null;

	private INtEditor _editorPage;

	public CmEventListener<Void> UserDrawingStartEvent;
	public CmEventListener<Void> UserDrawingEndEvent;

	public enum EditOperation {
		New,
		Copy,
		Template,
		Edit,
		Reload,
		Import,
		PDF,
		Restore,
		Welcome,
		FirstNew,
		StartGuide,
		Collaborize,
		UncollaborizeForCollaborize,
		FromHistory,
		DeliverCollaborize,
		ImportAudioNew,
		TemplateForBlankPaper,
		CopyForBlankPaper,
	};

	public enum PageStyleTarget {
		All, Current, After
	};

	public enum DiscardOption {
		Auto, Yes, No
	};

	public void hideDetailWindow(boolean animated)
	{
		if(_editorPage != null) {
			_editorPage.closeDetailWindow();
		}
	}
	
	public void refreshDetailWindow()
	{
		if(_editorPage != null) {
			_editorPage.refreshDetailWindow();
		}
	}	

	public void hover_refresh()
	{
		if(_editorPage == null) {
			return;
		}

		_editorPage.updateButtonStatus();
	}

	public void hover_show()
	{
		// Unlike the player and playlist methods, the hover methods do not check _editorPage for
		// null.
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView != null) {
			hoverView.show();
		}
	}

	public void hover_hide()
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView != null) {
			hoverView.hide();
		}
	}

	public boolean hover_isShow()
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView == null) return false;
		return hoverView.isShow();
	}

	public boolean navibar_isOpen()
	{
		return _editorPage.isShowEditorBars();
	}


	public boolean getHoverPosition(Rect result)
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView == null) {
			return false;
		}
		hoverView.getHoverPosition(result);
		return true;
	}

	public void handleExportPoisonousMushroom(CmContext ctx)
	{
		// Built before the dialog opens, so the export uses the values read at the moment the
		// command was issued.
		final HashMap<String,String> mushroomDic = PmCentre.getGenom(ctx);

		try {
			final StringBuffer error = new StringBuffer();
			final String title = _document.getDocumentTitle();
			
			MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(".atdoc");
			
			UiFileSelectDialog.selectFileForWrite(fsa.getInitialDir(), 
					title, fsa.getExtensions(), ".atdoc", 0, 
					_editorPage.getActivity().getSupportFragmentManager(), 
					new UiFileSelectDialog.IFileSelectionResult() {
						@Override
						public void fileSelected(final File outFile, File baseDir) { 
							fsa.saveInitialDir(baseDir);

							// The export runs off the UI thread; the result message is always
							// shown back on the UI thread through the finally block.
							CmTaskManager.getInstance().runOnBackground(new Runnable() {
								@Override
								public void run() {
									String errorMsg = null;
									
									try {
										boolean r = _document.exportAsHayabusadoc(
												outFile, mushroomDic, error, null,
												true,
												true,
												VcRecordingsDef.VcConvOption.SHARED, null);
			
										// Message priority: success text, then any detail that the
										// export wrote into the error buffer, then the generic
										// export error.
										if (r) {
											errorMsg = CmUtils.loadString(R.string.Msg_ExportSuccess);
										}
										else if (error.length() > 0) {
											errorMsg = error.toString();
										}
										else {
											errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
										}
										
										// UIスレッドで
										if (errorMsg == null) 
											return;
									}
									catch (Throwable e) {
										// Any throwable, including errors, is logged and reported
										// as a generic export failure instead of leaving the
										// background task silently.
										CmLog.error(e, "NtEditowWindowController#handleExportPoisonousMushroom: caught an unexpected exception.");
									
										errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
									}
									finally {
										if (errorMsg != null) {
											final String msg = errorMsg;
											
											CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
												@Override
												public void run() {
													CmUtils.confirmDialog(getCurrentActivity(), 
															msg,
															CmUtils.loadString(com.zenvitec.video.R.string.app_name), 
															null);										}
											});
										}
									}
								}
							});
						}});

		}
		catch(Exception ex) {
			CmLog.error(ex, "NtEditorWindowController.handleExportPoisonousMushroom");
		}
	}

	public NtRetainData createRetainData()
	{
		// Created lazily and then reused, so every caller shares the same retained data object.
		if (_retainData == null)
			_retainData = new NtRetainData();

		return _retainData;
	}

	public NtRetainData getRetainData()
	{
		return _retainData;
	}

	/**
	 * Returns null when no controller is set or it has no retained data yet.
	 */
	public static NtRetainData retainData()
	{
		NtRetainData retainData = null;
		if (_windowController != null) {
			retainData = _windowController.getRetainData();
		}
			
		return retainData;
	}


	public void openCollaboModeBar()
	{
		if(_editorPage != null) {
			_editorPage.openCollaboModeBar();
		}
	}

	public void closeCollaboModeBar()
	{
		if(_editorPage != null) {
			_editorPage.closeCollaboModeBar();
		}
	}	

	public NsCollaboModeViewBase getCollaboModeBar()
	{
		if(_editorPage != null) {
			return _editorPage.getCollaboModeBar();
		}
		return null;
	}

	class UserDrawingResetTimerFired implements Runnable {
		@Override
		public void run() {
			// The flag is checked again because resetUserDrawing may already have cleared it and
			// fired the end event before this timer ran.
			if(m_userDrawingFlag == true) {
				m_userDrawingFlag = false;
				onUserDrawingEnd();
				UserDrawingEndEvent.fire(null);
			}
		}
	}

	private UiTimer m_userDrawingFlagResetTimer = null; 
	private int m_userDrawingCount = 0;
	private boolean m_userDrawingFlag = false;
	UserDrawingResetTimerFired mUserDrawingResetTimerFired;

	public void userDrawingStart()
	{
		// All drawing-state methods do nothing while the reset timer is null; the count and flag
		// are only touched on the UI thread, and calls from other threads are re-posted there.
		if(m_userDrawingFlagResetTimer != null) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						userDrawingStart();
					}});
				return;
			}
			
			// A new start cancels a pending reset timer, so a stroke that begins within 3 s of the
			// last end continues the same session without firing end and start events.
			if(m_userDrawingFlagResetTimer.isEnabled() == true) {
				m_userDrawingFlagResetTimer.cancel();
			}
			m_userDrawingCount++;
			// Start hooks and the start event fire only on the false-to-true change of the flag,
			// not once per nested start.
			if(m_userDrawingFlag == false) {
				m_userDrawingFlag = true;
				onUserDrawingStart();
				if(UserDrawingStartEvent != null) {
					UserDrawingStartEvent.fire(null);
				}
			}
		}
	}

	public void userDrawingEnd()
	{
		if(m_userDrawingFlagResetTimer != null) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						userDrawingEnd();
					}});
				return;
			}
					
			// Starts and ends are counted so that overlapping strokes keep one session; an end
			// with no start is clamped at zero rather than going negative.
			m_userDrawingCount--;
			if(m_userDrawingCount < 0) {
				m_userDrawingCount = 0;
			}
			if(m_userDrawingCount == 0) {
				// The timer is only armed if it is not already running, so repeated ends at count
				// zero do not push the 3 s deadline back.
				if(m_userDrawingFlagResetTimer.isEnabled() == false) {
					if(mUserDrawingResetTimerFired == null) {
						mUserDrawingResetTimerFired = new UserDrawingResetTimerFired();
					}
					// Ending a stroke does not clear the drawing flag at once: when the last
					// nested start is matched, a one-shot 3000 ms timer clears it, so strokes that
					// follow within 3 s keep the session open and direction dispatching stays
					// paused.
					m_userDrawingFlagResetTimer.schedule(mUserDrawingResetTimerFired, 3000L);
				}
			}
			
			NtNoteController ctrlr = getMainSheet();
			if (ctrlr != null) {
				ctrlr.getFlipUnitManager().checkSelection();
			}
		}
	}

	public void resetUserDrawing()
	{
		if(m_userDrawingFlagResetTimer != null) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						resetUserDrawing();
					}});
				return;
			}
			
			if(m_userDrawingFlagResetTimer.isEnabled() == true) {
				m_userDrawingFlagResetTimer.cancel();
			}
			// Forces the session closed at once whatever the nesting count, unlike userDrawingEnd
			// which waits for the timer.
			m_userDrawingCount = 0;
			if(m_userDrawingFlag == true) {
				m_userDrawingFlag = false;
				onUserDrawingEnd();
				UserDrawingEndEvent.fire(null);
			}
		}
	}

	public boolean isUserDrawing()
	{
		CmTaskManager taskManager = CmTaskManager.getInstance();
		if (!taskManager.isUIThread()) {
			// From a worker thread the flag is read on the UI thread, so the caller sees the same
			// value the drawing methods wrote there.
			return taskManager.safeRunOnUIThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return m_userDrawingFlag;
				}
				}).booleanValue();
		}
		
		return m_userDrawingFlag;
	}

	/**
	 * Pauses direction dispatching for the length of a drawing session; onUserDrawingEnd resumes
	 * it. Unlike the end hook, this one reads _document without a null check.
	 */
	void onUserDrawingStart()
	{
		CmLog.debug("onUserDrawingStart");
		NsDirectionManager directionManager = _document.getDirectionManager();
		if (directionManager != null) {
			directionManager.pauseDispatching();
		}
	}

	void onUserDrawingEnd()
	{
		CmLog.debug("onUserDrawingEnd");
		if (_document != null) {
			NsDirectionManager directionManager = _document.getDirectionManager();
			if (directionManager != null) {
				directionManager.resumeDispatching();
			}
		}
	}

	
	public CtDocTagManager getDocTagManager() {
		return getDocument().getDocTagManager();
	}

	public boolean isShowPlayerBar() {
		if (_editorPage == null) {
			return false;
		}
		return _editorPage.isShowPlayerBar();
	}

	public boolean isShowPlaylist() {
		if (_editorPage == null) {
			return false;
		}
		return _editorPage.isShowPlaylist();
	}

	public VcPlayerBar getPlayerBar() {
		if (_editorPage == null) {
			return null;
		}
		return _editorPage.getPlayerBar();
	}

	public VcPlaylist getPlaylist() {
		if (_editorPage == null) {
			return null;
		}
		return _editorPage.getPlaylist();
	}

	public void showPlayerBar(boolean showPlayerBar) {
		if (_editorPage == null) {
			return;
		}
		_editorPage.showPlayerBar(showPlayerBar);
	}

	public void showPlaylist() {
		if (_editorPage == null) {
			return;
		}
		_editorPage.showPlaylist();
	}

	public void hidePlayerBar() {
		if (_editorPage == null) {
			return;
		}
		_editorPage.hidePlayerBar();
	}

	public void hidePlaylist() {
		if (_editorPage == null) {
			return;
		}
		_editorPage.hidePlaylist();
	}

	public void handleVoiceNavigation(CmContext context) {
		((EditorActivity)getCurrentActivity()).getHover().getTinyPallet()
				.voicePalletShow((View)context.getExtData("AnchorView"));
	}

	public void handlePlayAndShowPlayerBar() {
		// While recording, the button adds an index; otherwise it opens the player bar, or toggles
		// play and pause if the bar is already open.
		if (VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus()) {
			//インデックスを追加
			getCommandManager().execCommand(NtCommand.CMD_VC_ADD_INDEX, null);
		} else if (!isShowPlayerBar()) {
			//録音中以外は、プレイヤーバーを閉じている場合は開く
			showPlayerBar(true);
		} else {
			//録音中以外は、プレイヤーバーを開いている場合は、再生・一時停止を実行する
			getPlayerBar().handlePlayButtonTouchUp();
		}
	}

	public NtJumpList<?> getJumpList() {
		return _editorPage.getJumpList();
	}

	/**
	 * srcInfo の "package","class","sendbackformat" がいずれも空文字列でないかチェック
	 * 
	 * @param srcInfo
	 * @return true: 空文字列なし, false: srcInfo が null または空文字列あり
	 */
	public static boolean isSendToSrcAppTarget(Map<String, Object> srcInfo) {
		if (srcInfo != null) {
			String srcPackage = (String) srcInfo.get("package");
			String srcClass = (String) srcInfo.get("class");
			String sendbackformat = (String) srcInfo.get("sendbackformat");
			// A key that is missing gives null, and "".equals(null) is false, so a missing entry
			// passes the check; only an explicit empty string fails it.
			if ((!"".equals(srcPackage)) && (!"".equals(srcClass))
					&& (!"".equals(sendbackformat))) {
				return true;
			}
		}
		return false;
	}
	
    public void changeToSelectModeIfNoteSelectMode() {
    	NtNoteController noteCtrl = getMainSheet();
		// Edit mode is requested before the note mode is read, and SELECT is set only when the
		// note is not already in that mode.
		noteCtrl.requestForEditMode();
      	if (noteCtrl.getNoteMode() != NtNoteController.NoteMode.SELECT) {
      		CmContext bag = new CmContext();
    		bag.setExtData("index", NtNoteController.NoteMode.SELECT);		
    		getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, bag);
      	}
	}
    
    public boolean allowToEditOthersWritings() {
    	return NsCollaboManager.getInstance().allowToEditOthersWritings();
    }
    
    public boolean isVisibleSearchTextBar() {
    	final class TextBarVisible{
    		public boolean visible = false;
    		public TextBarVisible(boolean visible) {
    			this.visible = visible;
    		}
    	}
    	final TextBarVisible visible = new TextBarVisible(false);
    	// The result is copied out through a holder object because the anonymous Runnable can only
    	// capture final locals. The value is read right after safeRunOnUIThread returns.
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
		    	NtSearchTextBar searchTextBar = _editorPage.getSearchTextBar();
		    	if(searchTextBar!=null && searchTextBar.getVisibility() == View.VISIBLE) {
		    		visible.visible = true;
		    	}//end if
			}});
    	return visible.visible;
    }

    void paperSettings() {}

    public class ViewForSoftInput extends View
	{
	    public TUInputConnection _ic;

	    public ViewForSoftInput(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
	    }

	    @Override
	    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
	        // When the mazec IME is in use no input connection is given, so the IME handles input
	        // itself; onCheckIsTextEditor returns false in the same case.
	        if (NtMazecImsManager.isUseMazec()) {
	            // mazec2: Mazecにお任せ
	            return null;
	        } else {
	            // mazec2: TUInputConnectionを使う
	            return createInputConnection(outAttrs);
	        }
	    }

	    /**
	     * Plain text input with no extract UI keeps the IME out of full-screen mode; the private
	     * option string tells the IME which API level it may use.
	     */
	    public InputConnection createInputConnection (EditorInfo outAttrs) {
	    	// disables full screen mode
	    	outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
			outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

	    	outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";

			// The client gives no text model, selection or composing span, so this connection only
			// receives input and holds no editable text.
			_ic = new TUInputConnection(this, new ITUInputConnectionClient() {
				@Override
				public void setDuringInsertComposingText(
						boolean isDuringInsertComposingText) {
				}

				@Override
				public TextModel getTextModel() {
					return null;
				}

				@Override
				public TextRange getSelectedTextRange() {
					return null;
				}

				@Override
				public void insertStrokes(List<IHandwriteStrokes> handwriteStrokesList, String charIdStr) {

				}

				@Override
				public void selectRangeAfterSendStrokes(int cnt) {
				}

				@Override
				public void setNeedsCheckCaretHideOrNot(TextPosition pos) {
				}

				@Override
				public void setQueueing(boolean queueing) {
				}

				@Override
				public boolean requestCursorUpdates(int cursorUpdates) {
					return false;
				}

				@Override
				public void setSupportReedit(boolean isSupport) {
				}

				@Override
				public void skipStrokeReedit() {
				}

				@Override
				public void endReconvertTaskIfNeeded() {
				}

				@Override
				public TextRange getComposingSpan() {
					return null;
				}

				@Override
				public void setComposingSpan(TextRange span) {
				}

				@Override
				public MazecAction getMazecAction() {
					return null;
				}

				@Override
				public void applyBackgroundColorToMazec() {
				}

				@Override
				public List<Object> getUndoDatasForComposingText() {
					return null;
				}
			});

			return _ic;
	    }

	    /* (非 Javadoc)
	     * @see android.view.View#onCheckIsTextEditor()
	     */
	    @Override
	    public boolean onCheckIsTextEditor() {
	        if (NtMazecImsManager.isUseMazec()) {
	            // disable
	            return false;
	        } else {
	            return true;
	        }
	    }

	    /**
	     * Key events are not consumed here, so they pass on to other handlers.
	     */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return false;
	    }

		/* (非 Javadoc)
		 * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
		 */
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return false;
		}
	}

	// -----------------------------------------------------------------------------------------------------------
	// 編集対象ドキュメントの決定と駆動
	// -----------------------------------------------------------------------------------------------------------

	public interface IPrepareDocumentEditor {
		public NtDocumentEditor createDocumentEditor();
	}

	public interface ILoadCompleted {
		public void onDocumentCompleted(boolean success, Throwable error);
	}

	private NtDocument _document;

	
	/**
	 * Completion handler shared by the task-manager callback and direct load callbacks; whichever
	 * arrives first wins and later calls are ignored.
	 */
	private static class GenericEditDocumentCompleted implements
			ILoadCompleted, CmTaskManager.IOnCompleted {
		boolean mOnce;
		ILoadCompleted mOnLoadCompleted;
		boolean mCloseEditorOnError;

		public GenericEditDocumentCompleted(ILoadCompleted onLoadCompleted, boolean closeEditorOnError) {
			mOnLoadCompleted = onLoadCompleted;
			mOnce = false;
			mCloseEditorOnError = closeEditorOnError;
		}

		@Override
		public void onCompleted(Throwable e) {
			// A null throwable means the background task succeeded.
			onDocumentCompleted(e == null, e);
		}

		@Override
		public void onDocumentCompleted(boolean success, Throwable error) {
			// Guards against reporting twice when both the task completion and the load callback
			// report the same load.
			if (mOnce) {
				return;
			}
			mOnce = true;

			if (mOnLoadCompleted != null) {
				mOnLoadCompleted.onDocumentCompleted(success, error);
			}
			// On failure the caller's callback runs first, then the editor is either closed or
			// told to show the load error, as chosen when the handler was built.
			if (!success) {
				INtEditor editor = editorDelegate();
				if (mCloseEditorOnError) {
					editor.closeDocument();
				} else {
					editor.errorInLoadingNote(error);
				}
			}
		}
	}
}
