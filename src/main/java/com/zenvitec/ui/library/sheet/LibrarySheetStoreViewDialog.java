/*
 * Store dialog whose page is a sheet store page. The page is sized to m_mainContent's width and
 * height at the moment it is created.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;

import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.note.LibraryNoteStoreViewDialog;

import java.util.Map;

public class LibrarySheetStoreViewDialog extends LibraryNoteStoreViewDialog
{
	/* (Override) */
	@Override
	protected LibraryPageView createStoreViewClass(Context context, Map<String, Object> pageDic)
	{
		LibraryPageView storeView = new LibrarySheetStorePageView(context);

		storeView.createContents(context, this, pageDic, m_mainContent.getWidth(), m_mainContent.getHeight());

		return storeView;
	}
}
