/*
 * Supplies the rows of the widget's shortcut grid through a RemoteViewsFactory. The factory
 * reloads items from ShortcutManager.getWidgetItems(false) in onDataSetChanged, which
 * AnytimeAppWidgetProvider.notifyUpdate triggers. Each row gets a title, an icon sized by whether
 * it has a shadow, and a fill-in intent carrying its position, which the widget merges into the
 * provider's template pending intent when the row is tapped. A missing icon is replaced by a stock
 * thumbnail with a shadow.
 */
package com.zenvitec.noteanytime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.ShortcutManager.WidgetItem;

import java.util.List;

public class AnytimeAppWidgetService extends RemoteViewsService
{
	private class Factory implements RemoteViewsFactory
	{
		///////////////////////////////////////////////////////////////////////////////
		// variable
		///////////////////////////////////////////////////////////////////////////////
		List<WidgetItem> _items;

		private static final float ICON_WIDTH = 70;
		private static final float ICON_HEIGHT = 70;
		/**
		 * Shadowed icons shrink by this margin to leave room for the drop-shadow background: 70 -
		 * 12 = 58 dp versus 70 dp without a shadow.
		 */
		private static final float SHADOW_MARGIN = 12;
		int _iconWidth;
		int _iconHeight;
		int _iconNoShadowWidth;
		int _iconNoShadowHeight;
		
		///////////////////////////////////////////////////////////////////////////////
		// override RemoteViewsService.RemoteViewsFactory
		///////////////////////////////////////////////////////////////////////////////
		@Override public void onCreate() {
			// Pixel sizes are computed once per factory, when it is created.
			_iconWidth = (int)CmUtils.dipToPx(ICON_WIDTH - SHADOW_MARGIN);
			_iconHeight = (int)CmUtils.dipToPx(ICON_HEIGHT - SHADOW_MARGIN);
			
			_iconNoShadowWidth = (int)CmUtils.dipToPx(ICON_WIDTH);
			_iconNoShadowHeight = (int)CmUtils.dipToPx(ICON_HEIGHT);
		}
		@Override public void onDataSetChanged() {
			// Replaces the whole list; getCount and getViewAt read from it.
			_items = ShortcutManager.getWidgetItems(false);
		}
		@Override public void onDestroy() {
		}
		@Override public int getCount() {
			return _items.size();
		}
		@Override
		public RemoteViews getViewAt(int position) {
			// With no items there is no row to build, so null is returned.
			if (_items.isEmpty()) {
				return null;
			}
			
			WidgetItem item = _items.get(position);
			
			boolean shadow = item.hasShadow();
			
			// Shadowed items get the smaller size so the icon fits inside its shadow background.
			int iconWidth = (shadow) ? _iconWidth : _iconNoShadowWidth;
			int iconHeight = (shadow) ? _iconHeight : _iconNoShadowHeight;
			
			Bitmap bmp = item.getIcon(iconWidth, iconHeight);
			
			// 影付きのアイコンと代替アイコンにはドロップシャドウの背景を付ける
			int bkgResId = (shadow) ? R.drawable.cabinet_thumbnail_dropshadow : 0;
			if (bmp == null) {
				// The fallback always uses the shadowed size and background, whatever hasShadow
				// returned.
				bmp = ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumbnail_any, _iconWidth, _iconHeight);
				bkgResId = R.drawable.cabinet_thumbnail_dropshadow;
			}
			
			RemoteViews items = new RemoteViews(getPackageName(), R.layout.appwidget_item);
			items.setTextViewText(R.id.widget_item_title, item.getTitle());
			items.setImageViewBitmap(R.id.widget_item_image, bmp);
			
			// 位置情報を intent に追加
			Intent fillInIntent = item.getFillInIntent();
			// The row's position is added under EXTRA_APPWIDGET_ITEM so the launched activity can
			// tell which row was tapped.
			fillInIntent.putExtra(ShortcutManager.EXTRA_APPWIDGET_ITEM, position);
			items.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
			// A resource id of 0 clears the background for icons drawn without a shadow.
			items.setInt(R.id.widget_item_image, "setBackgroundResource", bkgResId);
			
			return items;
		}
		@Override public RemoteViews getLoadingView() {
			return null;
		}
		@Override public int getViewTypeCount() {
			return 1;
		}
		@Override public long getItemId(int position) {
			// Positions serve as ids and are reported stable.
			return position;
		}
		@Override public boolean hasStableIds() {
			return true;
		}
	};
	
	///////////////////////////////////////////////////////////////////////////////
	// override RemoteViewsService
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each call gets a new factory with its own item list and sizes.
		return new Factory();
	}
}
