/*
 * Shows the note library's grid of parts for one page type and handles deleting a part. The page
 * type stored in m_pageDic picks the guidance text. Each part is built as a LibraryNotePartView
 * that fills itself from its partDic, and the column count depends on tablet size and orientation.
 * Deletion goes through one of two dialogs shown under a shared fragment tag: an error when the
 * part's user template is the document open in the editor, otherwise a confirmation whose OK
 * handler removes the view, tells m_handler and ends arrangement mode once no parts remain.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPartView;

import java.util.Map;

/**
 * Note一覧のViewクラス
 */
public class LibraryNotePageView extends LibraryPageView {
	
	/**
	 * Base thumbnail size in unscaled units; LibraryNotePartView divides the page's actual
	 * thumbnail width by THUMBNAIL_WIDTH to get the scale it applies to its own layout sizes.
	 */
	public final static int THUMBNAIL_WIDTH = 130;
	public final static int THUMBNAIL_HEIGHT = 160;
	static final int THUMBNAIL_HORIZONTAL_MAX = 4;
	
	/**
	 * Constructor.
	 */
	public LibraryNotePageView(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageView#getBasicThumbnailSize()
	 */
	@Override
	protected Size getBasicThumbnailSize() {
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageView#guidanceStringId()
	 */
	@Override
	protected int guidanceStringId() {
		// The page type is read from m_pageDic under "type" and must be an LbPageType; any type
		// not listed below yields 0 instead of a string resource id.
		switch ((LbPageType)m_pageDic.get("type")) {
			case LbPageType_HISTORY:
				return R.string.Library_Note_Comment_History;
			case LbPageType_BOOKMARK:
				return R.string.Library_Note_Comment_Bookmark;
			case LbPageType_USER:
				return R.string.Library_Note_Comment_User;
			case LbPageType_SYSTEM:
				return R.string.Library_Note_Comment_System;
			case LbPageType_DOWNLOAD:
				return R.string.Library_Note_Comment_Download;
			default:
				return 0;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageView#getHorizontalMaxCount()
	 */
	@Override
	protected int getHorizontalMaxCount() {
		// Tablet-sized screens always get 4 columns; on smaller screens portrait halves it, e.g. 4
		// / 2 = 2 columns in portrait and 4 in landscape.
		if (CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity())) {
			return THUMBNAIL_HORIZONTAL_MAX;
		}
		return (THUMBNAIL_HORIZONTAL_MAX / (isPortrait() ? 2 : 1));
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageView#createPartView()
	 */
	@Override
	protected LibraryPartView createPartView(Context context, Map<String,Object> partDic) {
		LibraryPartView partView = new LibraryNotePartView(context);
		
		// カンバスを作る
		partView.createContents(this, partDic);
		return partView;
	}

	/** 
	 * 指定されたpartViewを削除する
	 *
	 * @param partView 削除する部品（パーツ）
	 * @return なし
	 */
	@Override
	public void deletePart(LibraryPartView partView) {
		final LibraryPartView _partView = partView;
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		FragmentManager fmanager = activity.getSupportFragmentManager();
		// Only one delete dialog may exist at a time: while a fragment with this tag is still
		// registered, a further tap does nothing.
		if (fmanager.findFragmentByTag("LibraryNotePageView#deletePart") != null) {
			return;
		}

		final String  entityId = (String)partView.m_partDic.get("entityId");
    	Resources     res      = this.getResources();
		
    	// 既に開かれているユーザテンプレートを削除しようとしていないか？
    	NtEditorWindowController ntEditorWC = NtEditorWindowController.getInstance();
    	// The delete is refused when the part's entityId maps to a user template whose document id
    	// equals that of the document open in the editor; the user then only sees an OK dialog and
    	// nothing is removed.
    	if (ntEditorWC != null) {
    		DmLibraryDocumentTemplateMetaDataManager dltemplateMananger = DmLibraryDocumentTemplateMetaDataManager.getInstance();
    		String    documentId    = dltemplateMananger.getDocumentIdFromUserTemplateEntityId(entityId);
    		NtDocument ntDocument   = ntEditorWC.getDocument();
    		if (documentId != null && ntDocument != null && documentId.equals(ntDocument.getDocumentID())) {
		    	AlertDialog.Builder adb = CmUtils.createAlertDialog(m_handler.getDlgActivity());
		        adb.setTitle(res.getString(R.string.Library_Note_Title));
		        adb.setMessage(res.getString(R.string.Library_Note_Msg_Delete_Error));
		        adb.setPositiveButton(res.getString(R.string.Msg_OK), null);
		        UiAlertDialog mfAlertDialog = new UiAlertDialog(adb);
		        mfAlertDialog.show(fmanager, "LibraryNotePageView#deletePart");
		        return;
    		}
    	}

    	String  title = (String)partView.m_partDic.get("title");
    	// A title equal to the no-title placeholder counts as empty, so the confirmation falls
    	// back to the message without a name.
    	if (title != null && title.equals(res.getString(R.string.Cabinet_NoTitle))) {    // 名無し
    		title = "";
    	}
    	boolean pageTypeIsBookmark = (this.pageType() == LbPageType.LbPageType_BOOKMARK); 

    	// アラートを出して、本当に削除しますかと、聞く
    	String  dlogMsg1 =                 res.getString(pageTypeIsBookmark ? R.string.Library_Note_DeleteAlert_Msg_Bookmark           : R.string.Library_Note_DeleteAlert_Msg);
    	// The with-name string uses "%@" as its placeholder, which is rewritten to "%s" so
    	// String.format can insert the title.
    	String  dlogMsg2 =                 res.getString(pageTypeIsBookmark ? R.string.Library_Note_DeleteAlert_Msg_With_Name_Bookmark
    										                                 : R.string.Library_DeleteAlert_Msg_With_Name).replace("%@", "%s");
    	int     dlogTtl  =                 pageTypeIsBookmark ? R.string.Library_DeleteAlert_Title_Bookmark                : R.string.Library_Note_DeleteAlert_Title;
    	// Example: title "Diary" gives the formatted with-name message, while a null or empty
    	// title gives the plain message; bookmark pages swap in their own title, message and
    	// button strings.
    	String  dlogMsg  = (title == null || title.length() == 0 ? dlogMsg1 : String.format(dlogMsg2, title));
    	int     dlogBtnr =                 pageTypeIsBookmark ? R.string.Library_DeleteAlert_Delete_Bookmark               : R.string.Library_DeleteAlert_Delete;	// "削除"


    	AlertDialog.Builder adb = CmUtils.createAlertDialog(m_handler.getDlgActivity());
        adb.setTitle(res.getString(dlogTtl));
        adb.setMessage(dlogMsg);

        // "削除"
        adb.setPositiveButton(res.getString(dlogBtnr),
                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// The view is removed before m_handler.deletePart is called, so the size
		            	// check on m_partViewArray already reflects the removal; when it reaches
		            	// zero, arrangement mode is stopped on every page.
		            	LibraryNotePageView.this.removePartView(_partView);
				        m_handler.deletePart(pageType(), entityId);
				        if (m_partViewArray.size() == 0) {
		        			// 最後の一つが消去された。ゆえに全pageViewの編集モードを解除する。
		        			LibraryNotePageView.this.stopArrangementModeAllPages();
				        }
	                }
                }
        );
        adb.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);

        UiAlertDialog mfAlertDialog = new UiAlertDialog(adb);
        mfAlertDialog.show(fmanager, "LibraryNotePageView#deletePart");
	}
	
	/** 
	 * タイトルを更新する
	 * @param pageType ページタイプ
	 * @param index パーツインデックス
	 * @return なし
	 */
	@Override
	public void updatePartViewTitle(LbPageType pageType, int index) {
		// index is a position in m_partViewArray and must be in range; the part there rereads its
		// title from its partDic.
		LibraryNotePartView partView  = (LibraryNotePartView) m_partViewArray.get(index);
		if (partView != null) {
			partView.updateTitle();
		}
	}
	
}
