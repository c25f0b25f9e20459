/*
 * Lets the user pick one of five numbered-list styles, each shown as a three-line preview such as
 * "1.", "2.", "3.". Each table entry pairs a NumberedListKind with its preview strings; the
 * adapter draws the strings and getNumberedListKind returns the kind. Setup follows the
 * bullet-character dialog: layout and title ids first, then the base dialog, then the list adapter
 * and click listener. _selIdx is shared between the adapter, which marks that row, and
 * onItemClick, which moves the mark.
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
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle.NumberedListKind;

import java.util.Arrays;
import java.util.List;

/**
 * 番号種類選択ダイアログ
 */
public class SelectBulletedListNumberedKind extends UiDialog implements AdapterView.OnItemClickListener {
	// (Private)
	private static NumberedListKindAndString[] _listItems = {
		new NumberedListKindAndString( NumberedListKind.ArabicNumeralsAndPeriod,
			new String[]{ "1.", "2.", "3." }),
		new NumberedListKindAndString( NumberedListKind.ArabicNumeralsWithRightParenthesis,
			new String[]{ "1)", "2)", "3)" }),
		new NumberedListKindAndString( NumberedListKind.ArabicNumeralsWithParenthesis,
			new String[]{ "(1)", "(2)", "(3)" } ),
		new NumberedListKindAndString( NumberedListKind.AlphabetCapital,
			new String[]{ "A.", "B.", "C." } ),
		new NumberedListKindAndString( NumberedListKind.Alphabet,
			new String[]{ "a.", "b.", "c." } )
	};
	/**
	 * Index into _listItems; 0 by default, so getNumberedListKind gives ArabicNumeralsAndPeriod
	 * until a row is tapped.
	 */
	private int _selIdx = 0;

	//----------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		mViewId = R.layout.dialog_select_bulleted_list_numbered_kind;
		mTitleId = R.string.CONTEXTMENU_TEXT_NUMBEREDLIST;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		ListView listView = (ListView)dialog.findViewById(R.id.list);
		listView.setAdapter(new ListAdapter(getActivity()));
		listView.setOnItemClickListener(this);

		return dialog;
	}

	//----------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Converts the adapter position to a child index, since only visible rows have child
		// views; e.g. _selIdx 4 with row 1 first visible gives child 3.
		int idx = (_selIdx - parent.getFirstVisiblePosition());
		// An old selection scrolled off screen has no child to clear; getView restores its state
		// from _selIdx when it is shown again.
		if (idx >= 0 && idx < parent.getChildCount()) {
			View selItem = parent.getChildAt(idx);
			selItem.findViewById(R.id.check_area).setActivated(false);
		}

		view.findViewById(R.id.check_area).setActivated(true);
		_selIdx = position;
	}

	//----------------------------------------------------------------------------------------
	public NumberedListKind getNumberedListKind() {
		// Returns only the kind; the preview strings are used for display alone.
		return _listItems[_selIdx]._numberedListKind;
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
				// Reuses the bullet-list row layout, which supplies the three prefix TextViews
				// looked up below.
				convertView = inflater.inflate(R.layout.item_select_bulleted_list, parent, false);

				// ソフトウェアレイヤーで描画する。
				convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			List<TextView> prefixTvLst = Arrays.asList(
					(TextView)convertView.findViewById(R.id.prefix_tv1),
					(TextView)convertView.findViewById(R.id.prefix_tv2),
					(TextView)convertView.findViewById(R.id.prefix_tv3) );

			// Fills the three preview TextViews in order, so each entry's _prefixStrings needs at
			// least three strings; position 2 shows "(1)", "(2)", "(3)".
			for (int idx  = 0; idx < prefixTvLst.size(); idx++) {
				prefixTvLst.get(idx).setText(_listItems[position]._prefixStrings[idx]);
			}

			// Cleared as well as set, since a recycled row may still be activated from another
			// position.
			convertView.findViewById(R.id.check_area).setActivated(position == _selIdx);
			return convertView;
		}
	}

	//-----------------------------------------------------------------------
	private static class NumberedListKindAndString {

		/**
		 * The value handed back by getNumberedListKind when this entry is selected.
		 */
		public NumberedListKind _numberedListKind;
		/**
		 * Preview labels, read by index 0 to 2 in getView, one per prefix TextView.
		 */
		public String[] _prefixStrings;

		public NumberedListKindAndString(NumberedListKind numberedListKind, String[] prefixStrings) {
			_numberedListKind = numberedListKind;
			_prefixStrings = prefixStrings;
		}
	}
}
