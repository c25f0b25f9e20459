/*
 * Shows a list dialog for choosing one of eleven ruled line styles, each row previewed by a
 * TextUnitRuledLineStyleSampleView beside a check area. ruledLineStyle holds the choice and selIdx
 * its row. onCreateDialog restores the choice and attaches ListAdapter, onStart finds the row for
 * the choice, and onItemClick moves the check to the clicked row. Rows read selIdx when they are
 * bound, so the check stays correct as views are recycled. The choice is kept across recreation as
 * a DataUtil string, and getRuledLineStyle hands it to the caller.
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
import com.zenvitec.un.text.model.RuledLineStyle;

import java.util.Arrays;

/**
 * テキストユニット罫線のダイアログ
 *
 */
public class TextUnitRuledLineStyle extends UiDialog implements AdapterView.OnItemClickListener {

	/**
	 * Row of the checked item; written in onStart and onItemClick and read by getView.
	 */
	private int selIdx;
	//罫線スタイル
	private RuledLineStyle ruledLineStyle;
	
	//コンストラクタ
	public TextUnitRuledLineStyle() {
		super();
	}
	//コンストラクタ
	public TextUnitRuledLineStyle(RuledLineStyle ruledLineStyle) {
		super();
		this.ruledLineStyle = ruledLineStyle;
	}
	
	//ダイアログ生成
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Recreation goes through the no-argument constructor, so at that point the saved
			// string is the only source of the style.
			restoreInstanceState(savedInstanceState);
		}
		// viewId と titleId を設定する
		mViewId = R.layout.dialog_textunit_ruledlinestyle;
		mTitleId = R.string.TextUnitStyle_RuledLine;
		// 親クラスのダイアログ生成処理を呼び出す
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// リストの生成
		ListView listview = (ListView)dialog.findViewById(R.id.list);
		{
			ListAdapter listAdapter = new ListAdapter(getActivity());
			listview.setAdapter(listAdapter);
		}
		listview.setOnItemClickListener(this);
		
		return dialog;
	}

	//保存
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key must match the one read in restoreInstanceState, or the style comes back from a
		// missing entry.
		outState.putString("TextUnitRuledLineStyleDialogParams", DataUtil.createRuledLineStyleString(ruledLineStyle));
	}
	private void restoreInstanceState(Bundle inState) {
		ruledLineStyle = DataUtil.createRuledLineStyleFromString(inState.getString("TextUnitRuledLineStyleDialogParams"));
	}

	//スタート
	@Override
	public void onStart() {
		// リスト選択状態の復帰
		ListView listview = (ListView)getDialog().findViewById(R.id.list);
		ListAdapter listAdapter = (ListAdapter)listview.getAdapter();
		// Must be set before rows are bound so getView checks the right row; with ITEMS in enum
		// order, L12 (after None, L10 and L11) resolves to 3.
		selIdx = listAdapter.getPosition(ruledLineStyle);
		listview.setSelection(selIdx);
		
		super.onStart();
	}
	//アイテム選択
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ruledLineStyle = (RuledLineStyle)parent.getItemAtPosition(position);
		//前回の設定削除
		int prevPosition = selIdx - parent.getFirstVisiblePosition();
		// The previous adapter position becomes a child index among the visible rows: selIdx 8
		// with first visible row 4 gives child 4. If that row is off screen, there is no view to
		// clear, and getView later draws it unchecked because selIdx is replaced below.
		if ((prevPosition >= 0) && (prevPosition < parent.getChildCount())) {
			View check_area = parent.getChildAt(prevPosition).findViewById(R.id.check_area);
	        check_area.setActivated(false);
		}
		//次の設定
        View check_area = view.findViewById(R.id.check_area);
        // The clicked row's view is checked directly, so the change shows without rebinding the
        // list.
        check_area.setActivated(true);
        selIdx = position;
	}
	//スタイル
	public RuledLineStyle getRuledLineStyle() {
		return ruledLineStyle;
	}
	
	//リストアダプター
	private class ListAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Display order. getPosition's binarySearch compares enum constants by declaration order,
		 * so the array has to keep that order, and a style absent from it yields a negative index.
		 */
		private RuledLineStyle[] ITEMS = {
				RuledLineStyle.None,
				RuledLineStyle.L10,
				RuledLineStyle.L11,
				RuledLineStyle.L12,
				RuledLineStyle.L13,
				RuledLineStyle.L14,
				RuledLineStyle.L15,
				RuledLineStyle.L16,
				RuledLineStyle.L17,
				RuledLineStyle.L20,
				RuledLineStyle.L22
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
		public int getPosition(RuledLineStyle item) {
			return Arrays.binarySearch(ITEMS, item);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        // A new row is inflated only when no recycled view is offered; every widget is then
	        // set for this position, so reused rows carry no old state.
	        if (view == null){
	        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.item_textunit_ruledlinestyle, parent, false); 
	        }
	        
	        RuledLineStyle ruledLineStyle = (RuledLineStyle)getItem(position);
	        View textview_for_none = view.findViewById(R.id.textview_for_none);
	        // The label is shown only for None; INVISIBLE keeps its space in the layout for the
	        // other rows.
	        textview_for_none.setVisibility( RuledLineStyle.None == ruledLineStyle ? View.VISIBLE : View.INVISIBLE);
	        
	        TextUnitRuledLineStyleSampleView sampleview = (TextUnitRuledLineStyleSampleView)view.findViewById(R.id.sampleview);
	        sampleview.setRuledLineStyle((RuledLineStyle)getItem(position));
	        
	        boolean selected = false;
	        // Compares with the dialog's selIdx, so the check follows the choice after scrolling.
	        if (position == selIdx) {
	        	selected = true;
	        }
	        View check_area = view.findViewById(R.id.check_area);
	        check_area.setActivated(selected);
	        
	        return view;
		}
	}
}
