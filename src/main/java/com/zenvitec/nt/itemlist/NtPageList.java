/*
 * Shows a note's pages as a selectable thumbnail list and turns list gestures and context-menu
 * picks into page commands. initializeList registers handlers on the note, its document settings
 * and the document tag manager; each handler hands its view work to the UI thread through
 * CmTaskManager. destroy removes those same handler instances, so it relies on the fields set
 * during initialization. Selection flows both ways: a user pick queues a page-jump command in the
 * background, while note events reselect rows without notifying the note back. getContextMenus
 * builds the menu from command enablement, multi-select state and clipboard contents, and onSelect
 * dispatches the chosen item to a handler that runs the matching command.
 */
package com.zenvitec.nt.itemlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteDataProvider;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.ContentsTagView;
import com.zenvitec.ui.UiMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * T must be a FrameLayout that also implements NtItemListScrollView. Items are NtPageController,
 * and row positions are passed straight to commands as page indexes.
 */
public class NtPageList<T extends FrameLayout & NtItemListScrollView> extends NtItemList<T,NtPageController> {
	
	/**
	 * Set by initializeList and cleared by destroy; getCommandManager and getDocTagManager return
	 * null while it is null.
	 */
	private NtNoteController _note;
	/**
	 * Each handler field holds the exact instance registered in initializeList, so destroy can
	 * remove that same object from its event list.
	 */
	private ICmEventHandler<PageEventContext> m_onPageChangeEventListener;
	private ICmEventHandler<NtPageController> m_onThumbnailChangedEventListener;
	private ICmEventHandler<DfPageController> m_onPaperSizeChangedEventListener;
	/**
	 * Held weakly so this list does not keep the settings object alive; destroy unregisters
	 * through it only if the object has not been collected.
	 */
	private WeakReference<NtDocumentSettings> m_docSettings;
	private ICmEventHandler<String> m_onDocumentSettingsChangedListener;
	private ICmEventHandler<List<CtEventTagChanged>> tagSpriteUpdateListener;
	
	
	/**
	 * attachToRoot is false because the fragment framework attaches the returned view to the
	 * container itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nt_pagelist, container, false);
	}
	
	
	/**
	  * リストの初期化をします。初期位置を選択し、ノートと文書設定とタグの変更通知を登録します。
	  *
	  * @param note 対象のノート
	  * @param initPosition 初期選択位置 */	
	public void initializeList(final NtNoteController note, int initPosition) {
		// The base setup runs before _note is stored and before the first selection is made.
		super.initializeList(note);
		
		_note = note;
		// onlySelection true becomes needNotifyToNote false in selectPage, so the initial row
		// scrolls into view without sending a page-jump command back to the note.
		selectItem(initPosition, true, true);
		
		// pageChange
		m_onPageChangeEventListener = new ICmEventHandler<PageEventContext>() {
			@Override
			public void invoke(final PageEventContext arg) {
				// Note events may be raised off the UI thread, so the handler posts its view work
				// to the UI thread rather than touching rows directly.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

					@Override
					public void run() {
						onPageChanged(arg);
					}
				});		
			}
		};
		// Added to the note's event list here and removed in destroy through the stored field.
		note.onPageChangedEventListener.add(m_onPageChangeEventListener);
		
		// updateThumbnail
		m_onThumbnailChangedEventListener = new ICmEventHandler<NtPageController>() {
			
			@Override
			public void invoke(final NtPageController arg) {
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

					@Override
					public void run() {
						onThumbnailChanged(arg);
					}
				});		
			}
		};
		note.onThumbnailChangedEventListener.add(m_onThumbnailChangedEventListener);
		
		// PageSizeChanged
		m_onPaperSizeChangedEventListener = new ICmEventHandler<DfPageController>() {
			@Override
			public void invoke(final DfPageController arg) {
				// A paper size change ends multi-select mode and clears the check state of all
				// rows.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

					@Override
					public void run() {
						// 全ページの選択状態をクリアする
						setMultiselectMode(false, true);
					}
				});		
			}
		};
		note.onPaperSizeChangedEventListener.add(m_onPaperSizeChangedEventListener);
		
		// ページ空間の番号の振り方が変わったタイミングでラベル更新する
		m_onDocumentSettingsChangedListener = new ICmEventHandler<String>() {
			@Override
			public void invoke(final String arg) {
				// Only the HasFrontCover property changes page numbering; any other property name
				// returns without doing anything.
				if (arg.equals("HasFrontCover") == false)
					return;
				
				// Recomputes the label offset: getBaseIndex gives 0 with a front cover and 1
				// without, so the first page is labelled 0 or 1.
				_adapter.initBaseIndex(_adapter.getBaseIndex(note));
				// The editor delegate may be absent; its page label is refreshed only when one
				// exists.
				INtEditor i_editor = NtEditorWindowController.editorDelegate();
				if (null != i_editor)
					i_editor.updatePageLabel();
				
				// ラベルの更新
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						// Row labels are redrawn on the UI thread with the new base; this handler
						// uses safeRunOnUIThread rather than the Async variant used by the other
						// handlers.
						updateLabel(0, -1);
					}
				});
			}
		};
		{
			// Settings are looked up by type name and hooked only when they are an
			// NtDocumentSettings; otherwise m_docSettings stays null and destroy skips the unhook.
			ISettings _settings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
			if ((_settings != null) && (_settings instanceof NtDocumentSettings)) {
				NtDocumentSettings docSettings = (NtDocumentSettings) _settings;
				docSettings.onPropertyChangedEvent.add(m_onDocumentSettingsChangedListener);
				m_docSettings = new WeakReference<NtDocumentSettings>(docSettings); // リスナーの解除で使う
			}
		}
		tagSpriteUpdateListener = new ICmEventHandler<List<CtEventTagChanged>>() {

			@Override
			public void invoke(List<CtEventTagChanged> tagChangedEvents) {

				// Pageに対するイベントのみ取得
				final HashMap<String, CtEventTagChanged> pageIdToChangeTagEvent = new HashMap<String, CtEventTagChanged>();
				if (tagChangedEvents != null) {
					// Builds a page-id-to-event map on the calling thread; null entries and events
					// for non-page objects are dropped, and for a duplicate id the later event
					// wins because put overwrites.
					for (CtEventTagChanged event : tagChangedEvents) {
						if ((event != null) && (event.getObjectType() == CtObjectType.CT_OBJTYPE_PAGE)) {
							pageIdToChangeTagEvent.put(event.getObjectId(), event);
						}
					}
				}
				// Only the row update runs on the UI thread, using the map already filtered above.
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

					@Override
					public void run() {
						updateTagIcon(pageIdToChangeTagEvent);
					}
				});
			}
		};
		{
			// ページ空間に対するタグ変更の通知をハンドル
			CtDocTagManager tagManager = getDocTagManager();
			// Without a document or tag manager, tag changes are not tracked; destroy makes the
			// same null check before removing.
			if (tagManager != null) {
				tagManager.addTagChangedEventHandler(tagSpriteUpdateListener);
			}
		}
	}
	
	
	/**
	  * 登録したリスナーの解除などを行ってクラスとしての機能を停止させます。 */		
	@Override
	public void destroy() {
		// Base teardown runs first, then each handler is removed using the instance stored at
		// registration.
		super.destroy();
		{
			// タグ変更通知のハンドルを解除
			CtDocTagManager tagManager = getDocTagManager();
			// getDocTagManager reads _note, so the tag handler has to be removed before _note is
			// cleared below.
			if (tagManager != null) {
				tagManager.removeTagChangedEventHandler(tagSpriteUpdateListener);
			}
		}
		// Note-side handlers are removed only while _note is set; clearing _note afterwards makes
		// later calls such as getContextMenus and getCommandManager see null.
		if (_note != null) {
			_note.onPageChangedEventListener.remove(m_onPageChangeEventListener);
			_note.onThumbnailChangedEventListener.remove(m_onThumbnailChangedEventListener);
			_note.onPaperSizeChangedEventListener.remove(m_onPaperSizeChangedEventListener);
		}
		_note = null;
		
		if (m_docSettings != null) {
			NtDocumentSettings docSettings = m_docSettings.get();
			if (docSettings != null) {
				docSettings.onPropertyChangedEvent.remove(m_onDocumentSettingsChangedListener);
			}
			// The weak reference is cleared as well as the field, so nothing here still points at
			// the settings object.
			m_docSettings.clear();
		}
		m_docSettings = null;
	}
	
	
	@Override
	protected NtItemListAdapter<NtPageController> getAdapter(final NtNoteController note) {
		// Repeated calls return the existing adapter, keeping its rows and base index; only the
		// first call builds a PageListAdapter from the note.
		if (_adapter != null)
			return _adapter;
		return new PageListAdapter(getActivity(), note);
	}
	
	
	/**
	  * リストのラベルを更新します。*/
	@Override
	public void updateTabLabel(final NtNoteController note, final TextView label) {
		// Label is the current page over the page count, both in the note's UI numbering, e.g.
		// "3/10" for page 3 of 10.
		String s = Integer.toString(note.getCurrentPageIndexForUI()) + '/' +Integer.toString(note.getNumberOfPagesForUI());		
		label.setText(s);
	}
	

	
	/**
	  * リスト項目を選択した時の処理をします。
	  *
	  * @param position 位置を指定します。
	  * @param needScroll 可視範囲にないならスクロールする場合{@value true}です。
	  * @param onlySelection 選択表示のみ処理する場合{@value true}です。
	  **/
	@Override
	public void selectItem(final int position, final boolean needScroll, boolean onlySelection) {
		// onlySelection is inverted into needNotifyToNote: a user pick (false) also sends a
		// page-jump command, while a display-only update (true) just moves the highlight.
		selectPage(position, needScroll, !onlySelection);
	}
	
	/**
	 * Returns null once destroy has cleared _note; every caller checks for that.
	 */
	private NtCommandManager getCommandManager() {
		if (_note != null)
			return _note.getCommandManager();		
		return null;
	}
	
	
	private void selectPage(final int position, final boolean needScroll, final boolean needNotifyToNote) {
		// The base select receives the inverse of the notify flag as its onlySelection argument
		// before any command is queued.
		super.selectItem(position, needScroll, !needNotifyToNote);
		// This if has no braces and guards only the background request that follows.
		if (needNotifyToNote)
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
			
			@Override
			public void run() {
				// The manager is read when the task runs, so a list destroyed in the meantime
				// skips the command instead of using a stale note.
				NtCommandManager commandManager = getCommandManager();
				if (commandManager != null) {
					CmContext context = new CmContext();
					// The target page travels under the key pageIndex for CMD_PAGE_JUMP.
					context.setExtData("pageIndex", position);
					commandManager.execCommand(NtCommand.CMD_PAGE_JUMP, context);
				}
			}
		});
	}
	
	private void selectPageAsync(final int position, final boolean needScroll, final boolean needNotifyToNote) {
		// Goes through a background task and from there posts selectPage to the UI thread, so the
		// selection never runs inside the caller's own call stack.
		final CmTaskManager cm = CmTaskManager.getInstance();
		
		cm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				cm.safeRunOnUIThreadAsync(new Runnable() {
					public void run() {
						selectPage(position, needScroll, needNotifyToNote);																			
					}					
				});				
			}
		});		
	}	
	
	
	/**
	 * Applies note page events to the adapter; only CurrentPageChanged and Deleted touch
	 * selection, and none of these paths sends a command back to the note.
	 */
	void onPageChanged(final PageEventContext args) {
		switch (args.getKind()) {
		case Inserted:
			if ((_adapter != null) && (_note != null)) {
				//選択モード解除
				setMultiselectMode(false, true);
				// Multi-select ends and all checks are cleared before the row is inserted at the
				// index the event reports.
				final int position = args.getPageInserted();
				// getPage may return null; the row is still inserted, but the page-type icon is
				// refreshed only for a real page.
				final NtPageController item = _note.getPage(position);
				_adapter.insert(item, position, true);
				if (item != null) {
					updateSchoolPageTypeIcon(item.getPageId());
				}
			}
			break;
		case Deleted:
			final List<Integer> pages = args.getPagesDeleted();
			// Removes rows from the last listed index to the first, which keeps earlier indexes
			// valid when the list is ascending; e.g. [2, 5] removes row 5 and then row 2.
			final ListIterator<Integer> iterator = pages.listIterator(pages.size());
			while (iterator.hasPrevious()) {
				final int i = iterator.previous();
				// Indexes outside the adapter's current range are skipped.
				if ((_adapter != null) && (i >= 0) && (i < _adapter.getCount()))
					_adapter.remove(_adapter.getItem(i), true);
			}
			// Like the Inserted branch, the selection is not reapplied once destroy has cleared
			// _note.
			if (_note == null)
				break;
			// Reselects the note's current page without notifying it, and only when that index is
			// below the list view's child count.
			final int selIndex = _note.getCurrentPageIndex();
			if ((_listView != null) && (selIndex >= 0) && (selIndex < _listView.getChildCount()))
				selectPage(selIndex, false, false);
			break;
		case Moved:
			// Mirrors a page move in the adapter.
			if (_adapter != null)
				_adapter.move(args.getMoveFromIndex(), args.getMoveToIndex(), true);
			break;
		case CurrentPageChanged:
			{
				// Scrolls only when the new current page's row is not already on screen; no
				// notification is sent because the change came from the note.
				final boolean inScreen = isItemInScreen(args.getCurrentPageIndex());
				selectPage(args.getCurrentPageIndex(), !inScreen, false);
			}
			break;
		default:
			break;
		}
	}
	
	void onThumbnailChanged(final NtPageController page) {
		if (_adapter == null)
			return;
		
		// Finds the page's row; when getViewAt gives no view for that position, nothing is
		// redrawn.
		final int i = _adapter.getPosition(page);
		final NtItemListItemContainer v = getViewAt(i);
		if (v == null)
			return;
		
		_adapter.setThumbnail(v);
	}
	
	@Override
	protected void move(final int fromPosition, final int toPosition) {
		// The selected index is read before the move command runs, since the command reorders
		// pages.
		final int selPos = getSelectedIndex();
		final boolean movedSelection = (fromPosition == selPos);
		
		final NtEditorWindowController editor = NtEditorWindowController.getInstance();
		CmContext cmContexts = new CmContext();
		
		cmContexts.setExtData("fromPageIndex", fromPosition);
		cmContexts.setExtData("toPageIndex", toPosition);
		// CMD_PAGE_MOVE runs on the editor's command manager with the indexes under fromPageIndex
		// and toPageIndex.
		editor.getCommandManager().execCommand(NtCommand.CMD_PAGE_MOVE, cmContexts);
		
		// When the dragged row was the selected one, selection follows it; e.g. selected 2, moved
		// from 2 to 5, selects 5 without notifying the note.
		if (movedSelection)
			selectPage(toPosition, false, false);
	}
	
	/**
	 * One instance is shared by every item of a menu built in getContextMenus and comes back to
	 * onSelect as options; position is the tapped row index.
	 */
	private class ContextMenuOptions {
	    public int position;     // position of selected item
	    /**
	     * Starts at -1; handleNewButtonTapN loops n times, so with -1 it queues no commands.
	     */
	    public int n;
	    
	    public ContextMenuOptions(int position) {
	    	this.position = position;
	    	this.n = -1;
	    }
	}
	
	@Override
	public void onSelect(View tapedView, Object action, Object options) {
		// options must be the ContextMenuOptions built by getContextMenus, or the cast throws.
		ContextMenuOptions ctxOptions = (ContextMenuOptions) options;
		final NtEditorWindowController editor = NtEditorWindowController.getInstance();
		
		// Cut, paste and delete also leave multi-select mode with checks cleared afterwards, while
		// copy keeps the current selection.
		switch ((NtCommand) action) {
		case CMD_PAGE_CUT: {
			handleCutMenuTap(editor, ctxOptions);
			handleUnselectModeMenuTap(editor, ctxOptions, true);
			break;
		}
		case CMD_PAGE_COPY: {
			handleCopyMenuTap(editor, ctxOptions);
			break;
		}
		case CMD_PAGE_PASTE: {
			handlePasteMenuTap(editor, ctxOptions);
			handleUnselectModeMenuTap(editor, ctxOptions, true);
			break;
		}
		case CMD_PAGE_DELETE: {
			handleRemoveMenuTap(editor, ctxOptions);
			handleUnselectModeMenuTap(editor, ctxOptions, true);
			break;
		}
		
		case CMD_NEW_PAGE: {
			handleNewPageMenuTap(editor, ctxOptions);
			break;
		}
		case CMD_PAGE_MULTISELECT_START: {
			handleSelectModeMenuTap(editor, ctxOptions);
			break;
		}
		case CMD_PAGE_MULTISELECT_END: {
			handleUnselectModeMenuTap(editor, ctxOptions, true);
			break;
		}
		
		case CMD_VC_PLAY_FROM_VOICE_TAG:
			handlePlayLinkedVoiceMenuTap(editor, ctxOptions);
			break;
		case CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS:
			handleDetachLinkToVoiceMenuTap(editor, ctxOptions);
			break;
			
		case CMD_SCHOOL_PAGETYPE_NORMAL:
		case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
		case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
		case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:
			changeSchoolPageType((NtCommand)action, ctxOptions);
			break;

		case CMD_PAGELIST_SELECTALL:
			handleSelectAll(ctxOptions);
			break;
		case CMD_PAGELIST_DESELECTALL:
			handleDeselectAll(ctxOptions);
			break;
			
		/*** DEBUGGGG ***/
		case CMD_DEBUG_1:
			// Enters multi-select mode, then checks every row that currently has a view.
			handleSelectModeMenuTap(editor, ctxOptions);
			handleAllSelect(ctxOptions);
			break;
		case CMD_DEBUG_2:
		case CMD_DEBUG_3:
		case CMD_DEBUG_4:
			// Queues ctxOptions.n new-page commands and then leaves multi-select mode.
			handleNewButtonTapN(ctxOptions);
			handleUnselectModeMenuTap(editor, ctxOptions, true);
			break;
		case CMD_DEBUG_6:
			handleClipboardClear();
			break;
		case CMD_DEBUG_7:	
			logPurgeInfo();
			break;
			
		default:
			break;
		}
	}
	
	
	private void handlePasteMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		// Paste always targets the tapped row, even in multi-select mode; checked rows are not
		// used.
		Integer pagePosition = ctxOptions.position;
		CmContext cmContext = new CmContext(); 
		cmContext.setExtData("pageIndex", pagePosition);
		editor.getCommandManager().execCommand(NtCommand.CMD_PAGE_PASTE, cmContext);
	}
	
	private void handleRemoveMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		// Delete, cut and copy share one path and each passes its index list under the key pages.
		handleRemoveCutCopyMenuTap(editor, ctxOptions, NtCommand.CMD_PAGE_DELETE, "pages");
	}
	
	private void handleCutMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		
		handleRemoveCutCopyMenuTap(editor, ctxOptions, NtCommand.CMD_PAGE_CUT, "pages");
	}
	
	
	private void handleCopyMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		
		handleRemoveCutCopyMenuTap(editor, ctxOptions, NtCommand.CMD_PAGE_COPY, "pages");
	}
	
	private void handleRemoveCutCopyMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions,
			final NtCommand cmd, final String key) {
		
		ArrayList<Integer> indexes;
		// In multi-select mode the checked rows are used and the tapped row is ignored; otherwise
		// the list holds only the tapped row.
		if (isMultiSelectMode()) {
			indexes = getSelectedItemIndexes();
		} else {
			Integer pagePosition = ctxOptions.position;			
			indexes = new ArrayList<Integer>();
			indexes.add(pagePosition);
		}
		CmContext cmContext = new CmContext(); 
		cmContext.setExtData(key, indexes); 
		editor.getCommandManager().execCommand(cmd, cmContext);
	}
	
	private void handleNewPageMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		
		CmContext cmContext = new CmContext(); 
		// New page passes the tapped row under the key page, not pageIndex.
		cmContext.setExtData("page", ctxOptions.position); 
		editor.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, cmContext);
	}
	
	private void handleSelectModeMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		
		setMultiselectMode(true, true);
	}
	
	private void handleUnselectModeMenuTap(
			final NtEditorWindowController editor,
			final NtPageList<T>.ContextMenuOptions ctxOptions, final boolean clearSelection) {
		
		setMultiselectMode(false, clearSelection);
	}
	
	
	/*** DEBBBUGGG ***/
	private void handleAllSelect(
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		
		// Only rows that have a view get checked; positions where getViewAt returns null are left
		// as they are.
		int itemsCount = getCount();
		for(int position=0;position<itemsCount;position++) {
			NtItemListItemContainer v = getViewAt(position);
			if (v == null)
				continue;
			v.setChecked(true);
		}
	}
	
	private void handleNewButtonTapN(
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		final NtEditorWindowController editor = NtEditorWindowController.getInstance();
		
		final NtCommandManager cmdManager = editor.getCommandManager();
		
		CmTaskManager cm = CmTaskManager.getInstance();
		// Each iteration queues its own background task running CMD_NEW_PAGE with a null context.
		for (int i=0; i<ctxOptions.n; ++i) {
			cm.requestRunOnBackground(new Runnable() {
				@Override
				public void run() {
					cmdManager.execCommand(NtCommand.CMD_NEW_PAGE, null);
				}
			});
		}
	}
	
	private void handleClipboardClear() {
		// Replaces the primary clip with a plain-text clip; a plain-text item has no URI, so
		// getContextMenus no longer offers Paste.
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    	if (clipboard == null)
    		return;
    	
    	CharSequence label = "";
    	CharSequence text = "";
    	ClipData clipData = ClipData.newPlainText(label, text);
    	clipboard.setPrimaryClip(clipData);  
	}
	
	void handlePlayLinkedVoiceMenuTap(final NtEditorWindowController editor, final NtPageList<T>.ContextMenuOptions ctxOptions) {
		// Plays from the page's voice system tag; canPerformPlayLinkedVoice only offers this item
		// when that tag instance is non-null.
		CtTagInstance tagInstance = voiceTagInstanceToPlayLinkedVoice(ctxOptions.position);		
		VcUtil.playFromVoiceTagInstance(tagInstance);
	}
	
	void handleDetachLinkToVoiceMenuTap(final NtEditorWindowController editor, final NtPageList<T>.ContextMenuOptions ctxOptions) {
		
		// Detaches every voice tag of the tapped page, or of each checked page in multi-select
		// mode, then reselects the detach command on the editor's manager.
		for (CtTagInstance tagInstance : voiceTagInstancesToDetachLinkToVoice(ctxOptions.position)) {
			VcUtil.detachVoiceTag(tagInstance, _note, null);
		}

		editor.getCommandManager().selectCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, 0);
	}
	
	/* オーバーライド */
	@Override
	protected ArrayList<UiMenuItem> getContextMenus(View tapedView, int index) {
		// No menu is built once destroy has cleared _note; this check also keeps the later _note
		// reads from seeing null.
		NtCommandManager cmdManager = getCommandManager();
		if (cmdManager == null)
			return null;
		
		final ArrayList<UiMenuItem> actions = new ArrayList<UiMenuItem>();
		// Every item shares this options object, so onSelect always receives the tapped index.
		final ContextMenuOptions cmBuilderOptions = new ContextMenuOptions(index);
		
		// In trial mode neither cut nor copy is offered.
		if (NtTrialManager.getInstance().isTrialMode()) {
			;	// カット／コピーは何もしない
		} else {
			if (isMultiSelectMode()) {
				if (getSelectionCount() > 0) {
					// Cut needs at least one unchecked row so the note keeps a page; e.g. with 5
					// pages and all 5 checked, copy is offered but cut is not.
					if (getCount() > getSelectionCount() 
							&& cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_CUT)) {
						actions.add(new UiMenuItem(NtCommand.CMD_PAGE_CUT,
								cmBuilderOptions,
								R.string.ContextMenu_Cut));
					}
					
					if (cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_COPY)) {
						actions.add(new UiMenuItem(NtCommand.CMD_PAGE_COPY,
								cmBuilderOptions,
								R.string.ContextMenu_Copy));
					}
				}
			} else {
				// With a single tapped row, cut and copy need more than one page in the list.
				if (getCount() > 1 && cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_CUT)) {
					actions.add(new UiMenuItem(NtCommand.CMD_PAGE_CUT,
							cmBuilderOptions,
							R.string.ContextMenu_Cut));
				}
					
				if (getCount() > 1 && cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_COPY)) {
					actions.add(new UiMenuItem(NtCommand.CMD_PAGE_COPY,
							cmBuilderOptions,
							R.string.ContextMenu_Copy));
				}
			}
		}
		
		// The clipboard comes from the document's Android context; any failure to get it just
		// leaves Paste out.
		ClipboardManager clipboard = (ClipboardManager)_note.getDocument().getAndroidContext().getSystemService(Context.CLIPBOARD_SERVICE);
		final ClipData clip;
		if (clipboard != null) {
			clip = clipboard.getPrimaryClip();
		} else {
			clip = null;
		}
		final int items = (clip != null ? clip.getItemCount() : 0);
		// Adds one Paste item at the first clip item whose URI has clipboard type 1 while paste is
		// enabled; the break prevents duplicate items.
		for (int i = 0; i < items; ++i) {
			if (items > i) {
				ClipData.Item clipItem = clip.getItemAt(i);
				if (clipItem != null) {
					Uri uri = clipItem.getUri();
					if (cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_PASTE) &&
							uri != null && NtNoteDataProvider.getClipboardType(getActivity(), uri) == 1) {
						actions.add(new UiMenuItem(NtCommand.CMD_PAGE_PASTE,
								cmBuilderOptions,
								R.string.ContextMenu_Paste));
						break;
					}
				}
			}
		}
		
		if (isMultiSelectMode()) {
			// Delete in multi-select follows the same rule as cut: something checked and at least
			// one row left unchecked.
			if (getSelectionCount() > 0 && getCount() > getSelectionCount() && cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_DELETE)) {
				actions.add(new UiMenuItem(NtCommand.CMD_PAGE_DELETE,
						cmBuilderOptions,
						R.string.ContextMenu_Remove));
			}
			
			// Leaving multi-select mode is always offered while in it.
			actions.add(new UiMenuItem(NtCommand.CMD_PAGE_MULTISELECT_END,
					cmBuilderOptions,
					R.string.ContextMenu_Unselected_Mode));
			
			// Select all appears only while some row is unchecked, and deselect all only while at
			// least one is checked.
			if (getCount() > getSelectionCount() ) {
				actions.add(new UiMenuItem(NtCommand.CMD_PAGELIST_SELECTALL,
						cmBuilderOptions,
						R.string.Ctx_PageList_SelectAll));
			}
			
			if (getSelectionCount() > 0 ) {
				actions.add(new UiMenuItem(NtCommand.CMD_PAGELIST_DESELECTALL,
						cmBuilderOptions,
						R.string.Ctx_PageList_DeSelectAll));
			}
			
		} else {
			// Single-row delete needs more than one page.
			if (getCount() > 1 && cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_DELETE)) {
				actions.add(new UiMenuItem(NtCommand.CMD_PAGE_DELETE,
						cmBuilderOptions,
						R.string.ContextMenu_Remove));
			}
			// Multi-select entry is offered only with more than one page and when at least one
			// page command is enabled.
			if (getCount() > 1 && (cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_CUT)
					|| cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_COPY)
					|| cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_PASTE)
					|| cmdManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_DELETE)
					|| cmdManager.isCommandSurelyEnabled(NtCommand.CMD_NEW_PAGE)
					)) {
				actions.add(new UiMenuItem(NtCommand.CMD_PAGE_MULTISELECT_START,
						cmBuilderOptions,
						R.string.ContextMenu_Selected_Mode));
			}
		}
		
		if (cmdManager.isCommandSurelyEnabled(NtCommand.CMD_NEW_PAGE)) {
			actions.add(new UiMenuItem(NtCommand.CMD_NEW_PAGE,
					cmBuilderOptions,
					R.string.ContextMenu_NewPage));
		}
		
		
		/* Voice menu */
		ArrayList<UiMenuItem> voiceActions = new ArrayList<UiMenuItem>();
		// Voice items go into one submenu, which is added only when it has at least one entry.
		if (canPerformPlayLinkedVoice(index)) {
			voiceActions.add(new UiMenuItem(NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG, cmBuilderOptions, R.string.Voice_PlayTag));		
		}
		if (canPerformDetachLinkToVoice(index)) {
			voiceActions.add(new UiMenuItem(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, cmBuilderOptions, R.string.Voice_DetachLink));
		}
		if (!voiceActions.isEmpty()) {
			UiMenuItem voiceMenuItem = new UiMenuItem(voiceActions, R.string.Voice_Menu, 0, 0);
			actions.add(voiceMenuItem);
		}
		
		// The page-type submenu is appended last and only when some type change is allowed.
		addSchoolPageTypeMenu(actions, cmBuilderOptions);
		return actions;
	}
	
	
	/**
	 * Playing is offered only outside multi-select mode and for a page that has a voice tag
	 * instance.
	 */
	boolean canPerformPlayLinkedVoice(int pageIndex) {
		if (isMultiSelectMode()) {
			return false;
		}
		return (voiceTagInstanceToPlayLinkedVoice(pageIndex) != null);
	}
	
	CtTagInstance voiceTagInstanceToPlayLinkedVoice(int pageIndex) {
		// Looks up the voice system tag of the page at pageIndex through the document's tag
		// manager.
		CtDocTagManager tagManager = _note.getDocument().getDocTagManager();
		NtPageController pageController = _note.getPage(pageIndex);
		return tagManager.getSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, pageController);
	}
	
	boolean canPerformDetachLinkToVoice(int pageIndex) {
		
		List<CtTagInstance> list = voiceTagInstancesToDetachLinkToVoice(pageIndex);
		
		return (!list.isEmpty());
	}
	
	List<CtTagInstance> voiceTagInstancesToDetachLinkToVoice(int pageIndex) {
		
		// 選択されているすべてのページのボイスタグを取得する
		ArrayList<Integer> selectedPageIndexes;
		// Detach works on all checked pages in multi-select mode, otherwise on the tapped page
		// alone.
		if (isMultiSelectMode()) {
			selectedPageIndexes = getSelectedItemIndexes();
		} else {
			selectedPageIndexes = new ArrayList<Integer>();
			selectedPageIndexes.add(pageIndex);
		}
		
		List<CtTaggableObject> selectedPages = new ArrayList<CtTaggableObject>();
		for (Integer selectedPageIndex : selectedPageIndexes) {
			// Each index is resolved to its page and cast to CtTaggableObject for the tag query.
			selectedPages.add((CtTaggableObject)_note.getPage(selectedPageIndex));
		}
		
		return getDocTagManager().getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, selectedPages, false);
	}
	
	@Override
	protected NtItemList.SingleSelectAction getSingleSelectAction() {
		return new NtItemList.SingleSelectAction() {
			@Override
			public boolean isShowContextMenuOnSelectedItemShortTap(NtItemListItemContainer searchView, MotionEvent event) {
				// A short tap on the selected row opens the menu unless it lands on the voice tag
				// view, where performAdditionalAction plays the voices instead.
				return NtPageList.this.isShowContextMenuOnSelectedItemShortTap() && !isTappedVoiceTag(searchView, event);
			}
			
			@Override
			public void performAdditionalAction(NtItemListItemContainer searchView, MotionEvent event) {
				if (isTappedVoiceTag(searchView, event)) {
					List<CtTagInstance> tagInstances = searchView.getTagInstances();
					if (tagInstances != null) {
						VcUtil.playFromVoiceTagInstances(tagInstances);
					}
				}
			}
			
			boolean isTappedVoiceTag(NtItemListItemContainer searchView, MotionEvent event) {
				List<CtTagInstance> tagInstances = searchView.getTagInstances();
				// Only rows that carry tag instances are hit-tested against the tag view.
				if (tagInstances != null && tagInstances.size() > 0) {
					ContentsTagView contentsTagView = (ContentsTagView)searchView.findViewById(R.id.nt_itemlist_tag_view);
					if (contentsTagView == null) return false;
					
					// The event point is relative to the row's parent, so it is shifted into the
					// tag view's coordinates before isHit.
					Point eventPoint = new Point((int)event.getX(), (int)event.getY());
					convertPoint((View)searchView.getParent(), eventPoint, contentsTagView);
					return contentsTagView.isHit(eventPoint);
				}
				return false;
			}
			
			// fromHierarchy is an ancestor of toView
			void convertPoint(View fromHierarchy, Point eventPoint, View toView) {
				// Subtracts the offsets of toView and of each ancestor below fromHierarchy; e.g. a
				// tag view at (10,5) in a row at (0,200) maps a tap at (15,210) to (5,5).
				eventPoint.offset(-toView.getLeft(), -toView.getTop());
				View target = toView;
				
				while (target != null) {
					View parent = (View)target.getParent();
					if (parent == fromHierarchy) {
						break;
					}
					target = parent;
					eventPoint.offset(-target.getLeft(), -target.getTop());
				}
			}

		};
	}
	
	
	public void enableView(final boolean enabled) {
		// When called off the UI thread, the method re-invokes itself there and returns, so the
		// view setters always run on the UI thread.
		if (CmTaskManager.getInstance().isUIThread() == false) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					enableView(enabled);
				}
			});
			return;
		}
		// Clicks and long clicks are switched along with the enabled state.
		if (_listView != null) {
			_listView.setEnabled(enabled);  // TODO enabledじゃ足りない???
			_listView.setClickable(enabled);
			_listView.setLongClickable(enabled);
		}
	}
	
	@Override
	protected void setMultiselectMode(boolean enabled, boolean clearCheck) {
		// Every mode change also refreshes the info icons on the rows.
		super.setMultiselectMode(enabled, clearCheck);
		updateInfoIcon(null);
	}
	
	public void updateInfoIcon(String pageID) {
		boolean multiSelectMode = isMultiSelectMode();
		// In multi-select mode info icons are hidden: only the matching row when pageID is given,
		// otherwise every row.
		if (multiSelectMode) {
			if (pageID != null) {
				for (int i = 0; i < _adapter.getCount(); i++) {
					NtPageController item = _adapter.getItem(i);
					if(item != null && pageID.equals(item.getPageId())) {
						// The adapter index is used directly as the child index of _listView.
						NtItemListItemContainer v = (NtItemListItemContainer) _listView.getChildAt(i);
						if (v != null) {
							v.setInfoIconVisibility(View.INVISIBLE);
							break;
						}
					}
				}
			}
			else {
				for (int i = 0; i < _adapter.getCount(); i++) {
					NtItemListItemContainer v = (NtItemListItemContainer) _listView.getChildAt(i);
					if (v != null) {
						v.setInfoIconVisibility(View.INVISIBLE);
					}
				}
			}
			return;
		}
		
		// シェア文書以外はチェックしない
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		if (editor == null) return;
		NtDocument doc = editor.getDocument();
		if (doc == null) return;
		if (doc.isCollabo() == false) return;
		
		NsCollaboSettings shareSettings = (NsCollaboSettings)doc.getDocumentSettingsForType("MMJNsShareSettings");
		
		if (_adapter == null) return;
		
		for (int i = 0; i < _adapter.getCount(); i++) {
			NtPageController item = _adapter.getItem(i);
			if(item == null) continue;
			String itemPageID = item.getPageId();

            // A null pageID refreshes every row; otherwise only the row with that id. The icon is
            // shown when NsCollaboCommand.isUpdatedBoothId reports true for the page id.
            if(pageID == null || pageID.equals(itemPageID)) {                
                boolean needInfoIcon = NsCollaboCommand.isUpdatedBoothId(itemPageID);
                
    			int visibility = needInfoIcon ? View.VISIBLE : View.INVISIBLE;
    			final NtItemListItemContainer v = (NtItemListItemContainer) _listView.getChildAt(i);
    			if (v != null) {
    				v.setInfoIconVisibility(visibility);
    			}
            }
		}
	}
	
	
	/**
	 * Returns null when there is no note or document, which callers treat as having no tags to
	 * track.
	 */
	private CtDocTagManager getDocTagManager() {
		if (_note == null) {
			return null;
		}
		NtDocument doc = _note.getDocument();
		if (doc == null) {
			return null;
		}
		return doc.getDocTagManager();
	}

	
	public void updateTagIcon(Map<String,CtEventTagChanged> pageIds) {
		
		// Only rows whose page id is a key in the map are updated, each taking the event's after
		// collection.
		Set<String> changeIds = pageIds.keySet();
		int count = _adapter.getCount();
        for (int i = 0; i < count; i++) {
        	NtPageController item = _adapter.getItem(i);
        	if (item == null) {
        		continue;
        	}
        	String pageId = item.getPageId();
        	if (changeIds.contains(pageId)) {
	    		final NtItemListItemContainer v = (NtItemListItemContainer) _listView.getChildAt(i);
	    		if (v != null) {
	    			CtEventTagChanged event = pageIds.get(item.getPageId());
	    			// A new ArrayList is passed, so the row holds its own list rather than the
	    			// event's collection.
	    			v.setTagInstances(new ArrayList<CtTagInstance>(event.getAfter()));
	    		}
            }
		}

	}
	
	public void updateTagIcon(String pageID) {
		
		// Unlike the map overload, this recomputes voice system tags from the tag manager, for one
		// page or for all pages when pageID is null.
		CtDocTagManager tagManager = getDocTagManager();
		if (tagManager == null) {
			return;
		}
		for (int i = 0; i < _adapter.getCount(); i++) {
			NtPageController item = _adapter.getItem(i);
			if(item == null) continue;

            if(pageID == null || pageID.equals(item.getPageId())) {                
        		final NtItemListItemContainer v = (NtItemListItemContainer) _listView.getChildAt(i);
        		if (v != null) {
        			List<CtTagInstance> tagInstances = tagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, Collections.singletonList(item), false);
        			
        			v.setTagInstances(tagInstances);
        		}
            }
		}
	}
	
	public void updatePresenterViewingPageIcon(String pageId) {
		
	}
	
	/**
	 * Builds one row per page in note order, so a row's position equals its page index when the
	 * adapter is built, then sets the label base.
	 */
	static class PageListAdapter extends NtItemListAdapter<NtPageController> {
		public PageListAdapter(final Context context, final NtNoteController note) {
			super(context);
			final int n = note.getNumberOfPages();
			for (int i = 0; i < n; ++i)
				add(note.getPage(i), true);
			initBaseIndex(getBaseIndex(note));
		}
		
		@Override
		protected int getBaseIndex(final NtNoteController note) {
			// Defaults to 1 when the document has no NtDocumentSettings.
			int baseIndex = 1;
			ISettings _settings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
			if ((_settings != null) && (_settings instanceof NtDocumentSettings)) {
				NtDocumentSettings docSettings = (NtDocumentSettings) _settings;
				baseIndex = docSettings.hasFrontCover() ? 0 : 1;
			}
			return baseIndex;
		}
		
		@Override
		public void updateLabel(final NtItemListItemContainer view) {
			// Purged rows and rows missing a holder, label or item keep their current text.
			if (view.isPurged())
				return;
			final NtItemListItemContainer.Holder holder = view.getHolder();
			if (holder == null || holder.label == null || holder.item == null)
				return;
			// Label is page index plus base; e.g. index 0 shows 1 normally, or 0 when the document
			// has a front cover.
			holder.label.setText(Integer.toString(((NtPageController) holder.item).getPageIndex() + m_baseIndex));
			holder.label.invalidate();
		}
		
		@Override
		protected Blob getThumbnail(NtPageController t) {
			return (t != null) ? t.getThumbnail() : null;
		}
		
		@Override
		protected void _updateThumbnail(NtPageController t) {
			// Delegates thumbnail regeneration to the page itself.
			t.updateThumbnail(true);
		}
		
		@Override
		protected void _setThumbnail(final NtItemListItemContainer.Holder<NtPageController> holder, final Blob blob) {
			final ImageView imgView = holder.thumbnail;
			int maxSizeDip = 120;
			// The view box starts 120dp square; the longer paper side keeps that size and the
			// shorter side shrinks by the aspect ratio. E.g. with 240px and 600x800 paper, width
			// becomes round(240*0.75)=180 and height stays 240.
			int width = dpToPx(maxSizeDip);
			int height = dpToPx(maxSizeDip);
			float pgWidth = holder.item.getPaperWidth();
			float pgHeight = holder.item.getPaperHeight();

			// Equal sides take the else branch and the box stays square.
			if (pgWidth > pgHeight) {
				height = Math.round(width * (pgHeight / pgWidth));
			} else {
				width = Math.round(height * (pgWidth / pgHeight));
			}
			// Decode bounds use the paper's own size, shorter side first, not the view box
			// computed above.
			int minWidth = (int)Math.min(pgWidth, pgHeight);
			int maxWidth = (int)Math.max(pgWidth, pgHeight);
			
			ViewGroup.LayoutParams params = imgView.getLayoutParams();
			// Existing layout params are reused when present, and new ones are created otherwise.
			if(params != null) {
				params.width = width;
				params.height = height;
			}
			else {
				params = new ViewGroup.LayoutParams(width, height);
			}
			imgView.setLayoutParams(params);
			Bitmap bitmap = ImageUtils.createBitmapFromBlob(blob, minWidth, maxWidth, null);
			// A failed decode leaves whatever image the view already shows.
			if (bitmap != null)
				imgView.setImageBitmap(bitmap);
		}
	}
	
	
	private void addSchoolPageTypeMenu(List<UiMenuItem> actions, NtPageList<T>.ContextMenuOptions cmBuilderOptions) {
		ArrayList<UiMenuItem> structMenuItems = new ArrayList<UiMenuItem>();
		
		// Each page-type command is added only when canPerformChangeSchoolPageTypeCommand allows
		// it for the tapped row.
		if (canPerformChangeSchoolPageTypeCommand(NtCommand.CMD_SCHOOL_PAGETYPE_NORMAL, cmBuilderOptions.position)) {
			structMenuItems.add(new UiMenuItem(NtCommand.CMD_SCHOOL_PAGETYPE_NORMAL, cmBuilderOptions, R.string.SchoolMenu_PageType_Normal));
		}
		if (canPerformChangeSchoolPageTypeCommand(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_USER, cmBuilderOptions.position)) {
			structMenuItems.add(new UiMenuItem(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_USER, cmBuilderOptions, R.string.SchoolMenu_PageType_Personal_User));
		}
		if (canPerformChangeSchoolPageTypeCommand(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP, cmBuilderOptions.position)) {
			structMenuItems.add(new UiMenuItem(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP, cmBuilderOptions, R.string.SchoolMenu_PageType_Personal_Group));
		}
		if (canPerformChangeSchoolPageTypeCommand(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS, cmBuilderOptions.position)) {
			structMenuItems.add(new UiMenuItem(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS, cmBuilderOptions, R.string.SchoolMenu_PageType_Personal_Class));
		}
		
		// Nothing is added when no page-type change is allowed.
		if (structMenuItems.isEmpty()) return;
		
		UiMenuItem schoolActionSectionItem = new UiMenuItem(structMenuItems, R.string.SchoolMenu_PageType, 0, 0);
		actions.add(schoolActionSectionItem);
	}
	
	private boolean canPerformChangeSchoolPageTypeCommand(NtCommand command, int pageIndex) {
		
		// 変更権限チェック(先生権無し)
		if (!ScSchoolManager.sharedInstance().isTeacher()) return false;
		// In multi-select mode one checked row becomes the target, several give -1 which skips the
		// same-type check, and none disables the command.
		int targetPageIndex = pageIndex;
		if (isMultiSelectMode()) {
			ArrayList<Integer> selectedItemIndexes = getSelectedItemIndexes();
			if (selectedItemIndexes.size() < 1) {
				return false;
			}
			else if (selectedItemIndexes.size() == 1) {
				targetPageIndex = selectedItemIndexes.get(0);
			}
			else {
				targetPageIndex = -1;
			}
		}
		
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		// The target page is looked up on the editor's main sheet, not on _note.
		NtNoteController mainNote = editor.getMainSheet();
		if (editor == null || mainNote == null) {
			return false;
		}
		
		// 1ページ選択されている場合でそのページが既に指定のタイプであれば、そのメニューは無効化
		if (targetPageIndex >= 0) {
			int targetPageType;
			// Commands map to page types 0 to 3 in the order normal, user, group, class; the item
			// is hidden when the single target already has that type.
			switch (command) {
			case CMD_SCHOOL_PAGETYPE_NORMAL:
				targetPageType = 0;
				break;
			case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
				targetPageType = 1;
				break;
			case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
				targetPageType = 2;
				break;
			case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:
				targetPageType = 3;
				break;
			default:
				return false;
			}
			NtPageController targetPage = mainNote.getPage(targetPageIndex);
			if (targetPage == null || targetPage.getSchoolPageType() == targetPageType) {
				return false;
			}
		}

		NtDocument document = mainNote.getDocument();
		// A missing or read-only document disables every page-type command.
		if (document == null || document.isReadOnly()) return false;
		
		// For collaborative documents, private mode disables the command and the collaboration
		// manager then gets the final say.
		if (document != null && document.isCollabo()) {
			NsCollaboManager manager = NsCollaboManager.getInstance();
			//	 個人セッション
			if (manager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE) return false;
			//	その他、共同制約チェック
			if (!manager.enableCommand(
					false,
					false,
					true,
					true,
					false,
					false,
					false,
					false
					)) {
				return false;
			}
		}
		
		return true;
	}
	

	private void changeSchoolPageType(final NtCommand command, NtPageList<T>.ContextMenuOptions cmBuilderOptions) {
		int pageIndex = cmBuilderOptions.position;
		
		// Permission is checked before building the index list, again after choosing the type, and
		// once more in the dialog callback, since state can change while the dialog is open.
		if (!canPerformChangeSchoolPageTypeCommand(command, pageIndex)) return;
		
		List<Integer> pageIndexArray;
		if (isMultiSelectMode()) {
			pageIndexArray = getSelectedItemIndexes();
		} else {
			pageIndexArray = new ArrayList<Integer>();
			pageIndexArray.add(pageIndex);
		}
		
		// Nothing is changed when multi-select mode has no checked rows.
		if (pageIndexArray.size() < 1) return;
		

		final int targetPageType;
		final int messageResId;
		switch (command) {
		case CMD_SCHOOL_PAGETYPE_NORMAL:
			targetPageType = 0;
			messageResId = R.string.School_Msg_Change_PageType_Normal;
			break;
		case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
			targetPageType = 1;
			messageResId = R.string.School_Msg_Change_PageType_Personal_User;
			break;
		case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
			targetPageType = 2;
			messageResId = R.string.School_Msg_Change_PageType_Personal_Group;
			break;
		case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:
			targetPageType = 3;
			messageResId = R.string.School_Msg_Change_PageType_Personal_Class;
			break;
		default:
			return;
		}

		if (!canPerformChangeSchoolPageTypeCommand(command, pageIndex)) return;

		// Collaborative documents ask for confirmation with a yes/no dialog first; other documents
		// apply the change at once.
		if (NtEditorWindowController.getInstance().getDocument().isCollabo()) {
			CmUtils.yesNoDialog(
					NtEditorWindowController.getCurrentActivity(),
					messageResId,
					R.string.SchoolMenu_PageType,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!canPerformChangeSchoolPageTypeCommand(command, pageIndex)) return;
							// Runs on confirm with the index list captured before the dialog
							// opened.
							ScSchoolCommand.changeSchoolPageType(targetPageType, pageIndexArray);
						}
					},
					false);
		}
		else {
			ScSchoolCommand.changeSchoolPageType(targetPageType, pageIndexArray);
		}
	}
	

	
	private void handleSelectAll(
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		checkAllItem();
	}
	
	private void handleDeselectAll(
			final NtPageList<T>.ContextMenuOptions ctxOptions) {
		uncheckAllItem();
	}
	
	
	public void updateSchoolPageTypeIcon(String pageId) {
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		NtDocument document = editor.getDocument();
		
		int count = _adapter.getCount();
        for (int i = 0; i < count; i++) {
        	NtPageController item = _adapter.getItem(i);
            if(item == null) continue;

            if(pageId == null || pageId.equals(item.getPageId())) {
        		final NtItemListItemContainer v = (NtItemListItemContainer) _listView.getChildAt(i);
        		// Rows are left untouched when the document is not collaborative and the user is
        		// not a teacher.
        		if (v == null || (!document.isCollabo() && !ScSchoolManager.sharedInstance().isTeacher())) {
        			continue;
        		}
        		// Page types 0 to 3 get their icon; any other value leaves iconId at 0 and hides
        		// the icon.
        		int iconId = 0;
        		if (item != null) {
        			switch (item.getSchoolPageType()) {
        			case 0:
        				iconId = R.drawable.school_page_normal;
        				break;
        			case 1:
        				iconId = R.drawable.school_page_user;
        				break;
        			case 2:
        				iconId = R.drawable.school_page_group;
        				break;
        			case 3:
        				iconId = R.drawable.school_page_class;
        				break;
        			default:
        				break;
        			}
        		}
        		if (iconId != 0) {
        			v.setSchoolPageTypeIconVisibility(View.VISIBLE);
        			v.setSchoolPageTypeIcon(iconId);
        		}
        		else {
        			v.setSchoolPageTypeIconVisibility(View.INVISIBLE);
        		}
            }
		}
	}

	@Override
	protected boolean isShowContextMenuOnSelectedItemShortTap() {
		// Always true, so a short tap on the selected row may open the menu, subject to the
		// voice-tag check in getSingleSelectAction.
		return true;
	}
}
