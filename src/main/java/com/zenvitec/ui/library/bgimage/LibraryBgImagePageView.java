/*
 * A library page of background-image thumbnails that plugs fixed sizes and its own part type into
 * LibraryPageView; title updates and part deletion do nothing.
 */
package com.zenvitec.ui.library.bgimage;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPartView;

import java.util.Map;

public class LibraryBgImagePageView extends LibraryPageView {
	static final int THUMBNAIL_HORIZONTAL_MAX = 4;
	public static final int	THUMBNAIL_WIDTH = 130;
	public static final int	THUMBNAIL_HEIGHT = 160;

	public LibraryBgImagePageView(Context context)
	{
		super(context);
	}

	@Override
	public void updatePartViewTitle( final LbConstants.LbPageType pageType, final int index )
	{
		// 使用しない
	}

	@Override
	protected Size getBasicThumbnailSize()
	{
		// Base thumbnail size; the part view scales its icon frame by the actual thumbnail width
		// over THUMBNAIL_WIDTH.
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}

	@Override
	protected int getHorizontalMaxCount()
	{
		if ( CmUtils.isTabletSize( UiCurrentActivityManager.getInstance().getCurrentActivity() ) ) {
			return THUMBNAIL_HORIZONTAL_MAX;
		}
		// Tablets always get 4 columns; other devices get 4 in landscape and 4 / 2 = 2 in
		// portrait.
		return THUMBNAIL_HORIZONTAL_MAX / (isPortrait() ? 2 : 1);
	}

	@Override
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic) {
		// The part is filled from its dictionary right after construction, with this page passed
		// in.
		LibraryPartView partView = new LibraryBgImagePartView(context);
		((LibraryBgImagePartView)partView).createContents(this, partDic);
		return partView;
	}

	@Override
	public void deletePart( final LibraryPartView partView ) {
		// 使用しない
	}

	@Override
	protected int guidanceStringId() {
		return 0;
	}
}
