/*
 * Shows the available fonts in a list sorted by display name, with the system font at the end,
 * marking the chosen font with an activated check area and the default font with a suffix.
 * selectedFontName is saved and restored across recreation. onStart turns it into the position
 * selIdx and scrolls there, and each click updates both the name and the check. The caller reads
 * the result through getSelectedFontName.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.text.FontId;
import com.zenvitec.un.text.FontInfo;
import com.zenvitec.un.text.FontUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FontList extends UiDialog implements AdapterView.OnItemClickListener {

	private String selectedFontName;
	private String defaultFontName;

	/**
	 * Position of the checked row, or -1 when the name is not in the list; getView and onItemClick
	 * both use it.
	 */
	private int selIdx;

	public FontList() {
	}

	public FontList(String selectedFontName, String defaultFontName) {
		this.selectedFontName = selectedFontName;
		this.defaultFontName = defaultFontName;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			// Only the selected name is saved; defaultFontName is not restored here.
			restoreInstanceState(savedInstanceState);
		}
		mViewId = R.layout.dialog_fontlist;
		mTitleId = R.string.TextUnitStyle_Font;
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final ListView list = (ListView) dialog.findViewById(R.id.list);
		
		// setting methods
		ListAdapter adapter = new ListAdapter(this.getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("FontListDialogParams", selectedFontName);
	}
	
	private void restoreInstanceState(Bundle savedInstanceState) {
		selectedFontName = savedInstanceState.getString("FontListDialogParams");
	}

	@Override
	public void onStart() {
		final Dialog dialog = this.getDialog();
		final ListView list = (ListView) dialog.findViewById(R.id.list);
		final ListAdapter adapter = (ListAdapter) list.getAdapter();
		// onStart runs after onCreateDialog, so the adapter exists; selIdx is set here before the
		// rows are drawn with it.
		selIdx = adapter.getPosition(selectedFontName);
		list.setSelection(selIdx);
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final FontInfo selInfo = (FontInfo) parent.getItemAtPosition(position);
		this.selectedFontName = selInfo.familyName;

		// 前回選択位置のリストアイテムのチェックをクリアする
		final int listPos = selIdx - parent.getFirstVisiblePosition();
		if (listPos >= 0 && listPos < parent.getChildCount()) {
			final View oldSelView = parent.getChildAt(listPos);
			oldSelView.findViewById(R.id.check_area).setActivated(false);
		}

		// 選択位置のリストアイテムのチェックをオンにする
		view.findViewById(R.id.check_area).setActivated(true);
		selIdx = position;
	}

	public String getSelectedFontName() {
		return selectedFontName;
	}

	private class ListAdapter extends BaseAdapter {
		private Context context;
		private List<FontInfo> fontFamilyNames;

		public ListAdapter(Context context) {
			this.context = context;

			this.fontFamilyNames = new ArrayList<FontInfo>(FontUtils.getFontInfos());
			Collections.sort(fontFamilyNames, new Comparator<FontInfo>() {
				public int compare(FontInfo lhs, FontInfo rhs) {
					// The system font compares greater than any other font, so it sorts last; for
					// example, B, System, A becomes A, B, System.
					if(lhs.fontId == FontId.SystemFont) return 1;
					if(rhs.fontId == FontId.SystemFont) return -1;
					return lhs.dispName.compareTo(rhs.dispName);
				}
			});
		}

		public int getCount() {
			return this.fontFamilyNames.size();
		}

		public Object getItem(int position) {
			return this.fontFamilyNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Scans from the end, so with duplicate family names the last index wins; null returns -1.
		 */
		public int getPosition(String name){
			if(name == null){return -1;}
			for(int i = this.fontFamilyNames.size()-1; i >= 0; i--){
				if(name.equals(this.fontFamilyNames.get(i).familyName)){
					return i;
				}
			}
			return -1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_fontlist, parent, false);
			} else {
				view = convertView;
			}

			final FontInfo item = (FontInfo) getItem(position);

			final TextView itemLabel = (TextView) view
					.findViewById(R.id.dispFontName);
			String str = item.dispName;
			// The default font's label gets the prefix string in brackets, for example
			// "Name(prefix)".
			if (defaultFontName != null && item.familyName.equals(defaultFontName)) {
				str = String.format("%s(%s)", str,
						CmUtils.getApplicationContext().getResources().getString(R.string.ContextMenu_NormalPrefix));
			}
			itemLabel.setText(str);

			final FontListSampleView sampleText = (FontListSampleView) view
					.findViewById(R.id.sampleText);
			Typeface typeface = FontUtils.createTypeface(item.familyName, Typeface.NORMAL);
			// A null typeface leaves the sample view's current typeface unchanged.
			if(typeface != null) {
				sampleText.setTypeface(typeface);
			}

			final View checkArea = view.findViewById(R.id.check_area);
			// The check area is set on every bind, so reused rows do not keep an old check.
			if (position == selIdx)
				checkArea.setActivated(true);
			else
				checkArea.setActivated(false);
			return view;
		}

	}

}
