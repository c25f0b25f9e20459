/*
 * Store dialog for notes: each page is a LibraryNoteStorePageView sized to the dialog's main
 * content area when it is created, and the download alert uses the style download message.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;

import java.util.Map;

/**
  * nt用の共有UIライブラリのクラス。
  *
  */
public class LibraryNoteStoreViewDialog extends LibraryStoreViewDialog {

	//////////////////////////
	// protectedメソッド
	//////////////////////////
	@Override
	protected LibraryPageView createStoreViewClass(Context context, Map<String,Object> pageDic) {
		LibraryPageView view = new LibraryNoteStorePageView(context);
		
		// The page takes m_mainContent's current width and height, so the content area must
		// already be laid out when pages are created.
		view.createContents(context, this, pageDic, m_mainContent.getWidth(), m_mainContent.getHeight());

		return view;
	}

	@Override
	protected int downloadAlertMessageId() {
		return R.string.Library_Store_Download_Style_Msg;
	}
	
}
