/*
 * Runs as the configuration activity for one home-screen widget instance. The result is preset to
 * RESULT_CANCELED, so leaving by Cancel, back or an invalid widget id leaves the widget
 * unconfirmed. It shows the shortcut items from ShortcutManager.getWidgetItems(true) in a grid
 * whose rows each have a delete button that removes the item from the adapter. Done calls
 * ShortcutManager.updateWidget and then returns the widget id with RESULT_OK.
 */
package com.zenvitec.noteanytime;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ShortcutManager.WidgetItem;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiImageButton;

import java.util.List;

public class AnytimeAppWidgetConfig extends FragmentActivity
{
	///////////////////////////////////////////////////////////////////////////////
	// variable
	///////////////////////////////////////////////////////////////////////////////
	private List<WidgetItem> _items;
	/**
	 * Stays 0 until onCreate reads the id from the launching intent.
	 */
	private int _appWidgetId = 0;

	///////////////////////////////////////////////////////////////////////////////
	// override
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setup UI
		setContentView(R.layout.appwidget_config);
		// Set before any finish() so every early exit reports cancellation.
		setResult(RESULT_CANCELED);
		
		// AppWidgetID の取得
		Intent intent = getIntent();
		_appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// A launch without a widget id finishes at once with the cancelled result.
		if (_appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		
		((TextView)findViewById(R.id.dlg_title)).setText("Note Anytime ウィジェットの設定");

		// キャンセルボタン
		UiButtonHeader btn = (UiButtonHeader)findViewById(R.id.dlg_left_button);
		btn.setTitle(R.string.Button_Cancel_J);
		btn.setImageResource(R.drawable.control_button_header_blue);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		
		// 完了ボタン
		btn = (UiButtonHeader)findViewById(R.id.dlg_right_button);
		btn.setTitle(R.string.Button_Done_J);
		btn.setImageResource(R.drawable.control_button_header_purple);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});

		// ショートカットの一覧
		_items = ShortcutManager.getWidgetItems(true);
		((GridView)findViewById(R.id.widget_shortcuts)).setAdapter(new ItemAdapter(this, _items));

	}

	///////////////////////////////////////////////////////////////////////////////
	// event
	///////////////////////////////////////////////////////////////////////////////
	private void onCancel() {
		// The result stays RESULT_CANCELED as set in onCreate.
		finish();
	}
	
	private void onDone() {
		// ウィジェットの更新
		ShortcutManager.updateWidget();
		
		// 結果として自身のウィジェットIDを返す
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
		// The returned intent carries the same widget id the activity was launched with.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	///////////////////////////////////////////////////////////////////////////////
	// inner class
	///////////////////////////////////////////////////////////////////////////////
	private static class ItemAdapter extends ArrayAdapter<WidgetItem>
	{
		public ItemAdapter(Context context, List<WidgetItem> items) {
			// Resource id 0 is never used because getView inflates its own row layout.
			super(context, 0, items);
		}
		
		/**
		 * Row icon edge in dp, converted to pixels when the bitmap is requested.
		 */
		private static final float ICON_WIDTH = 52;
		private static final float ICON_HEIGHT = 52;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			
			View ret = convertView;
			// Only new rows get a delete listener; it reads the row's tag at click time, so a
			// recycled row removes the item it currently shows.
			if (ret == null) {
				ret = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.appwidget_config_item, parent, false);
				final View view = ret;
				UiImageButton btn = (UiImageButton)ret.findViewById(R.id.widget_item_delete);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WidgetItem item = (WidgetItem)view.getTag();
						remove(item);
					}
				});
			}
			
			WidgetItem item = getItem(position);
			
			// Re-tagged on every bind so the delete listener always sees the current item.
			ret.setTag(item);
			
			TextView tv = (TextView)ret.findViewById(R.id.widget_item_title);
			tv.setText(item.getTitle());

			ImageView iv = (ImageView)ret.findViewById(R.id.widget_item_image);
			iv.setImageBitmap(item.getIcon((int)CmUtils.dipToPx(ICON_WIDTH), (int)CmUtils.dipToPx(ICON_HEIGHT)));
			
			return ret;
		}
	};
}
