/*
 * Store page for sheet templates. It supplies the sheet all-pages connection and answers ownership
 * and download checks through the sheet template manager singleton, and it always allows trials.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;

import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.ui.library.item.LibraryURLConnectionForGetAllPages;
import com.zenvitec.ui.library.note.LibraryNoteStorePageView;

public class LibrarySheetStorePageView extends LibraryNoteStorePageView {

	public LibrarySheetStorePageView(Context context) {
		super(context);
	}

	/* (Override) */
	@Override
	protected LibraryURLConnectionForGetAllPages getAllPagesClass()
	{
		return new LibrarySheetURLConnectionForGetAllPages(this);
	}

	/* (Override) */
	@Override
	protected boolean containProduct(String productId)
	{
		if (productId == null) {
			return false;
		}

		int num = LbLibrarySheetTemplateManager.getInstance().searchSheetTemplateByProductId(productId);
		// Any positive match count means the product is contained; 0 or a negative count means it
		// is not.
		return num > 0 ? true : false;
	}

	/* (Override) */
	@Override
	protected boolean isDownloadedContents(String entityId)
	{
		return LbLibrarySheetTemplateManager.getInstance().existsSheetTemplate(entityId);
	}

	/* (Override) */
	@Override
	protected boolean canTrial()
	{
		return true;
	}
}
