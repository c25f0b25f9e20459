/*
 * Store page for the note library: it fetches all store pages through the sheet connection class
 * and shows each product thumbnail as an asynchronously loaded image. Whether a product or entity
 * is already held is answered by LbLibrarySheetTemplateManager. Trial downloads are not offered on
 * this page.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiAsyncImageView;
import com.zenvitec.ui.library.item.LibraryStorePageView;
import com.zenvitec.ui.library.item.LibraryURLConnectionForGetAllPages;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetURLConnectionForGetAllPages;

/**
 * NoteストアDLGのページViewクラス
 */
public class LibraryNoteStorePageView extends LibraryStorePageView {

    /**
     * Constructor.
     */
    public LibraryNoteStorePageView(Context context) {
    	super(context);
    }
	
	
    ///////////////////////////////////
    // protected Method群
    ///////////////////////////////////
	@Override
	protected LibraryURLConnectionForGetAllPages getAllPagesClass() {
		return new LibrarySheetURLConnectionForGetAllPages(this);
	}


	@Override
	protected View createImageView(Context context, int iconSize, String imagePath) {
		// The image loads its URL at iconSize x iconSize on the shared thumbnail pool and is
		// centred inside a wrapping RelativeLayout; the image has a drop-shadow background, and
		// the caller receives the layout.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		UiAsyncImageView imageView = new UiAsyncImageView(context);
		imageView.loadImageURL(imagePath, new Size(iconSize, iconSize), LibraryViewDialog.getThumbnailThreadPoolExecutor());
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(imageView, rParams);

		
		return relativeLayout;
	}

	@Override
	protected boolean containProduct(String product) {
		if (product == null) {
			return false;
		}
		// A positive search result counts as contained, zero or a negative result does not, and a
		// null product is never contained.
		int result = LbLibrarySheetTemplateManager.getInstance().searchSheetTemplateByProductId(product);
		if (result > 0)
			return true;
		else
			return false;
	}


	@Override
	protected boolean isDownloadedContents(String entityId) {
		boolean result = LbLibrarySheetTemplateManager.getInstance().existsSheetTemplate(entityId);
		return result;
	}
	
	@Override
	protected boolean canTrial() {
		return false;
	}


}
