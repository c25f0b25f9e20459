/*
 * Variant of the note library page that splits its parts into category lists: category 0 holds
 * system notes and, only when hasDownload() is true, category 1 holds downloaded ones.
 * createPartViewArrayArray sizes m_partViewArrayArray to match, categoryNoFromPageType maps a
 * part's type onto a list index, and the title and comment lookups use the same numbering.
 * Deletion follows the same tag-guarded dialog flow as the single-list page, but removes the view
 * from its category list and ends arrangement mode only once every list is empty.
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
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryPartView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Note一覧のViewクラス
 */
public class LibraryNotePageViewEx extends LibraryPageViewEx {
	
	/**
	 * LibraryNotePartView computes its scale from LibraryNotePageView.THUMBNAIL_WIDTH rather than
	 * from this field, so both hold the same 130.
	 */
	public final static int THUMBNAIL_WIDTH = 130;
	public final static int THUMBNAIL_HEIGHT = 160;
	static final int THUMBNAIL_HORIZONTAL_MAX = 4;
	
	/**
	 * Constructor.
	 */
	public LibraryNotePageViewEx(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#getBasicThumbnailSize()
	 */
	@Override
	protected Size getBasicThumbnailSize() {
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#getHorizontalMaxCount()
	 */
	@Override
	protected int getHorizontalMaxCount() {
		// Tablet screens get 4 columns; other screens get 2 in portrait (4 / 2) and 4 in
		// landscape.
		if (CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity())) {
			return THUMBNAIL_HORIZONTAL_MAX;
		}
		return (THUMBNAIL_HORIZONTAL_MAX / (isPortrait() ? 2 : 1));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#createPartViewArrayArray()
	 */
	@Override
	protected List<List<LibraryPartView>> createPartViewArrayArray() {
		List<List<LibraryPartView>> ary = new ArrayList<List<LibraryPartView>>();
		// The number of lists must match categoryNoFromPageType: one list (index 0) without
		// download rights, two lists (0 and 1) with them.
		if (!hasDownload()) {
			ary.add(new ArrayList<LibraryPartView>());
		} else {
			ary.add(new ArrayList<LibraryPartView>());
			ary.add(new ArrayList<LibraryPartView>());
		}
		return ary;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#categoryTitleStringId()
	 */
	@Override
	protected int categoryTitleStringId(int categoryNo) {
		// Returning -1 without download rights means the single category has no heading; with
		// them, 0 maps to the system heading and 1 or any other number to the download heading.
		if (!hasDownload()) {		// ダウンロード有りの権利はない
			return -1;
		}
		switch (categoryNo) {
		case 1:
			return R.string.Library_Note_Title_Download;
		case 0:
			return R.string.Library_Note_Title_System;
		}
		return R.string.Library_Note_Title_Download;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#categoryCommentStringId()
	 */
	@Override
	protected int categoryCommentStringId(int categoryNo) {
		// Without download rights only the system comment applies; otherwise category 0 gets the
		// system comment and 1 or any other number gets the download comment.
		if (!hasDownload()) {		// ダウンロード有りの権利はない
			return R.string.Library_Note_Comment_System;
		}
		switch (categoryNo) {
		case 1:
			return R.string.Library_Note_Comment_Download;
		case 0:
			return R.string.Library_Note_Comment_System;
		}
		return R.string.Library_Note_Comment_Download;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#createPartView()
	 */
	@Override
	protected LibraryPartView createPartView(Context context, Map<String,Object> partDic) {

		// The part is constructed with the application context rather than the context argument,
		// then fills itself from partDic with this page as its owner.
		LibraryPartView partView = new LibraryNotePartView(CmUtils.getApplicationContext());
		
		// カンバスを作る
		partView.createContents(this, partDic);
		return partView;
	}



	/*
	 * (non-Javadoc)
	 * @see com.zenvitec.ui.library.item.LibraryPageViewEx#categoryNoFromPageType
	 */
	@Override
	protected int categoryNoFromPageType(LbPageType pageType) {
		// Without download rights only system notes have a category (0); with them, downloads map
		// to 1 and system to 0. Every other type, such as history or user, yields -1.
		if (!hasDownload()) {		// ダウンロード有りの権利はない
			switch (pageType) {
				case LbPageType_SYSTEM:
					return 0;
			}
			return -1;
		}
		switch (pageType) {
			case LbPageType_DOWNLOAD:
				return 1;
			case LbPageType_SYSTEM:
				return 0;
		}
		return -1;
	}

	/** 
	 * タイトルを更新する
	 * @param pageType ページタイプ
	 * @param index パーツインデックス
	 * @return なし
	 */
	@Override
	public void updatePartViewTitle(LbPageType pageType, int index) {
		// pageType picks the category list and index is a position inside that list, e.g. a
		// download part at index 2 updates the third view of list 1.
		int categoryNo  = categoryNoFromPageType(pageType);
		
		List<LibraryPartView> partViewArray = getPartViewArray(categoryNo);
		LibraryNotePartView partView  = (LibraryNotePartView) partViewArray.get(index);
		if (partView != null) {
			partView.updateTitle();
		}
	}

	/** 
	 * 指定されたpartViewを削除する
	 *
	 * @param partView 削除する部品（パーツ）
	 * @return なし
	 */
	@Override
	public void deletePart(LibraryPartView partView) {
		LbPageType pageType   = (LbPageType)partView.m_partDic.get("type");
		int        categoryNo = categoryNoFromPageType(pageType);
		// A part whose type has no category here (categoryNo -1) is not deletable from this page,
		// so no dialog is shown.
		if (categoryNo < 0) {
			return;
		}
		
		final LibraryPartView _partView = partView;
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		FragmentManager fmanager = activity.getSupportFragmentManager();
		// A fragment still registered under this tag means a dialog from an earlier tap is open,
		// so this tap is ignored.
		if (fmanager.findFragmentByTag("LibraryNotePageViewEx#deletePart") != null) {
			return;
		}

		final String  entityId = (String)partView.m_partDic.get("entityId");
    	Resources     res      = this.getResources();
		
    	// 既に開かれているユーザテンプレートを削除しようとしていないか？
    	NtEditorWindowController ntEditorWC = NtEditorWindowController.getInstance();
    	if (ntEditorWC != null) {
    		DmLibraryDocumentTemplateMetaDataManager dltemplateMananger = DmLibraryDocumentTemplateMetaDataManager.getInstance();
    		String    documentId    = dltemplateMananger.getDocumentIdFromUserTemplateEntityId(entityId);
    		NtDocument ntDocument   = ntEditorWC.getDocument();
    		// When the open editor's document id equals the document id resolved from this part's
    		// user-template entityId, only an error dialog with OK is shown and nothing is
    		// deleted.
    		if (documentId != null && ntDocument != null && documentId.equals(ntDocument.getDocumentID())) {
		    	AlertDialog.Builder adb = CmUtils.createAlertDialog(m_handler.getDlgActivity());
		        adb.setTitle(res.getString(R.string.Library_Note_Title));
		        adb.setMessage(res.getString(R.string.Library_Note_Msg_Delete_Error));
		        adb.setPositiveButton(res.getString(R.string.Msg_OK), null);
		        UiAlertDialog mfAlertDialog = new UiAlertDialog(adb);
		        mfAlertDialog.show(fmanager, "LibraryNotePageViewEx#deletePart");
		        return;
    		}
    	}

    	String  title = (String)partView.m_partDic.get("title");
    	if (title != null && title.equals(res.getString(R.string.Cabinet_NoTitle))) {    // 名無し
    		title = "";
    	}
    	// アラートを出して、本当に削除しますかと、聞く
    	String  dlogMsg1 =                 res.getString(R.string.Library_Note_DeleteAlert_Msg);
    	// The "%@" placeholder is rewritten to "%s" so String.format can insert the title.
    	String  dlogMsg2 = (title == null ? res.getString(             R.string.Library_DeleteAlert_Msg_With_Name).replace("%@", "%s")
    			                          : res.getString(             R.string.Library_DeleteAlert_Msg_With_Name).replace("%@", "%s"));
    	int     dlogTtl  =                 R.string.Library_Note_DeleteAlert_Title;
    	String  dlogMsg  =                 dlogMsg1;
    			// The named message is used only for a non-empty title; the no-title placeholder
    			// was blanked above, so such parts get the plain message.
    			if (title != null && title.length() != 0) {
    				dlogMsg = String.format(dlogMsg2, title);
    			};
    	int     dlogBtnr =                 R.string.Library_DeleteAlert_Delete;	// "削除"


    	AlertDialog.Builder adb = CmUtils.createAlertDialog(m_handler.getDlgActivity());
        adb.setTitle(res.getString(dlogTtl));
        adb.setMessage(dlogMsg);

        // "削除"
        adb.setPositiveButton(res.getString(dlogBtnr),
                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// The view is removed from its category list first, then m_handler deletes
		            	// the entity using the part's own type. The count afterwards sums all
		            	// category lists, so arrangement mode stops on every page only when the
		            	// last part of every category is gone.
		            	LibraryNotePageViewEx.this.removePartView(_partView, categoryNo);
				        m_handler.deletePart(pageType, entityId);

					        int cnt = 0;
					        for (List<LibraryPartView> a : m_partViewArrayArray) {
						        cnt += a.size();
					        }
					        if (cnt == 0) {
			        			// 最後の一つが消去された。ゆえに全pageViewの編集モードを解除する。
					        	LibraryNotePageViewEx.this.stopArrangementModeAllPages();
					        }
	                }
                }
        );
        adb.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);

        UiAlertDialog mfAlertDialog = new UiAlertDialog(adb);
        mfAlertDialog.show(fmanager, "LibraryNotePageViewEx#deletePart");
	}
}
