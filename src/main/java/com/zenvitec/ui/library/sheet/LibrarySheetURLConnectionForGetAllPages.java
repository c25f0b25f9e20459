/*
 * Reuses the base class's all-pages request unchanged, overriding only the page type it reports
 * through getAllPagesType, which here is PAGE_TYPE_SHEET.
 */
package com.zenvitec.ui.library.sheet;

import com.zenvitec.ui.library.item.LibraryStorePageView;
import com.zenvitec.ui.library.item.LibraryURLConnectionForGetAllPages;

/**
 * Fetches the list of store pages of sheets (paper) rather than of notes.
 */
public class LibrarySheetURLConnectionForGetAllPages extends LibraryURLConnectionForGetAllPages {

	/** The store's page type of sheet pages (the note pages are type 1). */
	static final int PAGE_TYPE_SHEET = 2;

	public LibrarySheetURLConnectionForGetAllPages(LibraryStorePageView pageView) {
		super(pageView);
	}

	@Override
	protected int getAllPagesType() {
		return PAGE_TYPE_SHEET;
	}
}
