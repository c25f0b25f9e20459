/*
 * Shows a fixed list of five bullet characters in a dialog and remembers which one the user taps.
 * onCreateDialog sets the layout and title ids, builds the base dialog, then wires its list to an
 * inner adapter and to this class as the click listener. The adapter and onItemClick share
 * _selIdx: the adapter marks the row at that index, and a click moves the mark and updates the
 * index, which getBulletedChar then reads.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import java.util.Arrays;

/**
 * 行頭文字選択ダイアログ
 */
public class SelectBulletedListChar extends UiDialog implements AdapterView.OnItemClickListener {
	// (Private)
	private static String[] _listItems = { "*", ">", "-", "+", "\u2022" };
	/**
	 * Index into _listItems of the current choice; it starts at 0, so getBulletedChar returns the
	 * first entry if no row is tapped.
	 */
	private int _selIdx = 0;

	//----------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		// The list looked up below comes from this layout, so the ids must be in place before
		// super.onCreateDialog builds the dialog.
		mViewId = R.layout.dialog_select_bulleted_list_char;
		mTitleId = R.string.CONTEXTMENU_TEXT_BULLETEDLIST;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		ListView listView = (ListView)dialog.findViewById(R.id.list);
		listView.setAdapter(new ListAdapter(getActivity()));
		listView.setOnItemClickListener(this);

		return dialog;
	}

	//----------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// ListView keeps child views only for visible rows, so the adapter position is shifted by
		// the first visible position to get a child index; e.g. _selIdx 3 with row 2 first on
		// screen gives child 1.
		int idx = (_selIdx - parent.getFirstVisiblePosition());
		// If the old row is off screen there is no child to clear; getView sets its state from
		// _selIdx when it scrolls back in.
		if (idx >= 0 && idx < parent.getChildCount()) {
			View selItem = parent.getChildAt(idx);
			selItem.findViewById(R.id.check_area).setActivated(false);
		}

		view.findViewById(R.id.check_area).setActivated(true);
		_selIdx = position;
	}

	//----------------------------------------------------------------------------------------
	public String getBulletedChar() {
		return _listItems[_selIdx];
	}

	//----------------------------------------------------------------------------------------
	// [Tips] 状態復元させるためonSaveInstanceState()でフラグを記録する。
	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	//----------------------------------------------------------------------------------------
	private class ListAdapter extends BaseAdapter {
		private Context context;

		public ListAdapter(Context context) {
			this.context = context;
		}

		@Override
	    public int getCount() {
			return _listItems.length;
	    }

		@Override
	    public Object getItem(int position) {
	        return _listItems[position];
	    }

		@Override
	    public long getItemId(int position) {
	        return position;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_select_bulleted_list, parent, false);

				// ソフトウェアレイヤーで描画する。
				convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			for (TextView prefixTV : Arrays.asList(
					(TextView)convertView.findViewById(R.id.prefix_tv1),
					(TextView)convertView.findViewById(R.id.prefix_tv2),
					(TextView)convertView.findViewById(R.id.prefix_tv3) )) {
				prefixTV.setText(_listItems[position]);
			}

			// Set both ways because a recycled row view keeps the activated state of whatever row
			// it showed before.
			convertView.findViewById(R.id.check_area).setActivated(position == _selIdx);
	        return convertView;
	    }
	}
}
