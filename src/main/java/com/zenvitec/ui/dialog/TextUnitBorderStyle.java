/*
 * Shows a list dialog for choosing one of eight unit border styles, each row previewed by a
 * TextUnitBorderStyleSampleView beside a check area. The chosen style lives in unitBorderStyle and
 * its row index in selIdx. onCreateDialog restores the style and attaches ListAdapter, onStart
 * turns the style into selIdx, and onItemClick updates both. The adapter reads selIdx when it
 * binds rows, so the check follows the choice as rows scroll and are reused. The style survives
 * recreation as a string built by DataUtil, and callers read the result through
 * getUnitBorderStyle.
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

import com.zenvitec.noteanytime.R;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitBorderStyle;

import java.util.Arrays;

/**
 * テキストユニット罫線のダイアログ
 */
public class TextUnitBorderStyle extends UiDialog implements AdapterView.OnItemClickListener {

	/**
	 * Current choice, set by the constructor, by restoreInstanceState or by a row click; it stays
	 * null when the no-argument constructor is used and nothing is restored.
	 */
	private UnitBorderStyle unitBorderStyle;
	/**
	 * Adapter position of the checked row; getView compares each bound position against it.
	 */
	private int selIdx;
	
	//コンストラクタ
	public TextUnitBorderStyle() {
		super();
	}
	//コンストラクタ
	public TextUnitBorderStyle(UnitBorderStyle unitBorderStyle) {
		super();
		this.unitBorderStyle = unitBorderStyle;
	}
	
	//ダイアログ生成
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restored before the list is built, so onStart looks up the saved style; recreation
			// goes through the no-argument constructor, which sets no style.
			restoreInstanceState(savedInstanceState);
		}
		
		// viewId と titleId を設定する
		mViewId = R.layout.dialog_textunit_unitborderstyle;
		mTitleId = R.string.TextUnitStyle_BorderLine;
					
		// 親クラスのダイアログ生成処理を呼び出す
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Looked up on the dialog that the parent returns, so this has to come after that call.
		ListView listview = (ListView)dialog.findViewById(R.id.list);
		{
			ListAdapter listAdapter = new ListAdapter(getActivity());
			listview.setAdapter(listAdapter);
		}
		listview.setOnItemClickListener(this);
		
		return dialog;
	}
	//情報保存
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored as a string under a fixed key; restoreInstanceState reads the same key back
		// through DataUtil's matching parser.
		outState.putString("TextUnitBorderStyleDialogParams", DataUtil.createTextUnitBorderStyleString(unitBorderStyle));
	}
	
	//復元
	private void restoreInstanceState(Bundle inState) {
		unitBorderStyle = DataUtil.createBorderStyleFromString(inState.getString("TextUnitBorderStyleDialogParams"));
	}

	//開始時に選択状態を復帰
	@Override
	public void onStart() {
		ListView listview = (ListView)getDialog().findViewById(R.id.list);
		ListAdapter listAdapter = (ListAdapter)listview.getAdapter();
		// Must be set before rows are bound so getView checks the right one; with ITEMS in enum
		// order, Style2 resolves to 2.
		selIdx = listAdapter.getPosition(unitBorderStyle);
		listview.setSelection(selIdx);
		
		super.onStart();
	}
	
	//選択したアイテム
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's item comes from ListAdapter.getItem, which returns an entry of ITEMS.
		unitBorderStyle = (UnitBorderStyle)parent.getItemAtPosition(position);
		
		//前回のチェックを外し
		int prevPosition = selIdx - parent.getFirstVisiblePosition();
		// The old adapter position is turned into a child index because ListView only holds views
		// for visible rows: selIdx 5 with first visible row 3 gives child 2. If the old row is off
		// screen, nothing is cleared here, and getView draws it unchecked later because selIdx is
		// replaced below.
		if ((prevPosition >= 0) && (prevPosition < parent.getChildCount())) {
			View check_area = parent.getChildAt(prevPosition).findViewById(R.id.check_area);
	        check_area.setActivated(false);
		}
		
		//現在選択チェック
        View check_area = view.findViewById(R.id.check_area);
        // The clicked row is checked directly, so the change shows without rebinding the list.
        check_area.setActivated(true);
        selIdx = position;
	}
	
	//選択したスタイル
	public UnitBorderStyle getUnitBorderStyle() {
		return unitBorderStyle;
	}
	
	//リストアダプター
	private class ListAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Row order of the list. getPosition uses binarySearch, which compares enum constants by
		 * declaration order, so this array has to keep that order for the result to be the row; a
		 * style not in the array gives a negative result.
		 */
		private UnitBorderStyle[] ITEMS = {
				UnitBorderStyle.None,
				UnitBorderStyle.Style1,
				UnitBorderStyle.Style2,
				UnitBorderStyle.Style3,
				UnitBorderStyle.Style4,
				UnitBorderStyle.Style5,
				UnitBorderStyle.Style6,
				UnitBorderStyle.Style7
		};
		public ListAdapter(Context context) {
	        this.context = context; 
	    }
		public int getCount() {
			return ITEMS.length;
		}
		public Object getItem(int position) {
			return ITEMS[position]; 
		}
		public long getItemId(int position) {
			return position;
		}
		public int getPosition(UnitBorderStyle item) {
			return Arrays.binarySearch(ITEMS, item);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        // A view is inflated only when no recycled row is offered; a reused row keeps its old
	        // state, so each widget below is set again for this position.
	        if (view == null){
	        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.item_textunit_unitborderstyle, parent, false); 
	        }
	        UnitBorderStyle unitBorderStyle = (UnitBorderStyle)getItem(position);
	        View textview_for_none = view.findViewById(R.id.textview_for_none);
	        // Only the None row shows its label; INVISIBLE keeps the label's space in the layout
	        // for the other rows.
	        textview_for_none.setVisibility( UnitBorderStyle.None == unitBorderStyle ? View.VISIBLE : View.INVISIBLE);
	        TextUnitBorderStyleSampleView sampleview = (TextUnitBorderStyleSampleView)view.findViewById(R.id.sampleview);
	        sampleview.setUnitBorderStyle( (UnitBorderStyle)getItem(position) );
	        boolean selected = false;
	        // Reads the dialog's selIdx, so a recycled row does not keep a stale check.
	        if (position == selIdx) {
	        	selected = true;
	        }
	        View check_area = view.findViewById(R.id.check_area);
	        check_area.setActivated(selected);
	        return view;
		}
	}
}
