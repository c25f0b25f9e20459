/*
 * Shows a list of five label colors taken from the ink manager's background colors, each with its
 * alpha reduced to 90%. Tapping a row stores that row's color and completes the dialog as done,
 * and the caller then reads it through getResultColor. If no row is tapped, the result stays fully
 * transparent zero.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;

public class TextUnitAddForLabel extends UiDialog
{
    public enum AddForLabelType{
    	None,
    	Type1,
    	Type2,
    	Type3,
    	Type4,
    	Type5,
    	TypeMax
    }
	
	ListView                        m_listView;
	LabelListAdapter                m_listDataAdapter;
	/**
	 * Zero until a row is tapped; handleItemClicked overwrites it.
	 */
	int                             m_result = Color.argb(0, 0, 0, 0);
	
	class LabelListItemData
	{
		public AddForLabelType labelType;
		public int labelColor;
	}
	
	public TextUnitAddForLabel()
	{
		super();
	}
	
	/**
	 * Creates the adapter up front; when the no-argument constructor is used, onCreateDialog
	 * creates it instead.
	 */
	public TextUnitAddForLabel(FragmentActivity ctx)
	{
		super();
		m_listDataAdapter = new LabelListAdapter(ctx);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mViewId = R.layout.dialog_text_unit_add_for_label;
		mTitleId = R.string.DialogTitle_Add_TextLabel;
		
		mDone = false;
		if(CmUtils.isTabletSize(getActivity())){
			mCancel = false;
		}else{
			mCancel = true;
		}
		mModal = false;
		
		Dialog ret = super.onCreateDialog(savedInstanceState);
		
		m_listView = (ListView) ret.findViewById(R.id.listView);
		if (m_listDataAdapter == null) {
			m_listDataAdapter = new LabelListAdapter(getActivity());
		}
		m_listView.setAdapter(m_listDataAdapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				handleItemClicked(position);
			}
		});
		
		
		// Only Type1 to Type5 are offered; None and TypeMax are never listed.
		AddForLabelType[] typeList = new AddForLabelType[5]; 
		typeList[0] = AddForLabelType.Type1;
		typeList[1] = AddForLabelType.Type2;
		typeList[2] = AddForLabelType.Type3;
		typeList[3] = AddForLabelType.Type4;
		typeList[4] = AddForLabelType.Type5;
		
		// the last label type always takes the last background color
		int[] colorList = NtInkManager.backgroundColorArray();
		// Adds at most five rows. Rows 0 to 3 take colors 0 to 3, and the fifth row takes the
		// array's last color; for example, with 8 colors Type5 gets color 7. With only 3 colors,
		// just Type1 to Type3 are added.
		for(int i=0; i<colorList.length; i++) {
			if( i < typeList.length ) {
				if( i + 1 == typeList.length ) {
					LabelListItemData listItem = new LabelListItemData();
					listItem.labelType = typeList[typeList.length-1];
					listItem.labelColor = getItemColor(colorList[colorList.length-1]);
					m_listDataAdapter.add( listItem );
				} else {
					LabelListItemData listItem = new LabelListItemData();
					listItem.labelType = typeList[i];
					listItem.labelColor = getItemColor(colorList[i]);
					m_listDataAdapter.add( listItem );
				}
			}
		}
			
		// recovery view status
		restoreInstanceStateIfAvailable(ret);
		
		return ret;
	}
	
	@Override public void onDone(View w)
	{
		super.onDone(w);
	}

	@Override public void onCancel(View w)
	{
		super.onCancel(w);
	}
	
	private void handleItemClicked(int position)
	{
		LabelListItemData item = m_listDataAdapter.getItem(position);
		// The row's color, already reduced to 90% alpha, becomes the result before the dialog
		// completes as done.
		m_result = item.labelColor;
		onDone(null);
	}
	
	// プロット色の透過率を設定
	public int getItemColor(int propColor) {
		// Scales only the alpha and truncates the result; for example, alpha 255 becomes
		// (int)229.5 = 229, and the RGB values are unchanged.
		float transparency = 0.9f;
		return Color.argb((int) (transparency * Color.alpha( propColor )), Color.red( propColor ), Color.green( propColor ), Color.blue( propColor ));
	}
	
	public int getResultColor() {
		return m_result;
	}

	class LabelListAdapter extends ArrayAdapter<LabelListItemData>
	{
		private LayoutInflater 			m_layoutInflater;
		
		public LabelListAdapter(Context context)
		{
			super(context, 0);

			m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LabelListItemData item = getItem(position);
			
			if (convertView == null){
				// A recycled row view is reused when given; only the color swatch background is
				// set for each row.
				convertView = m_layoutInflater.inflate(R.layout.dialog_text_unit_add_for_label_item, null);
			}
			
			((View)convertView.findViewById(R.id.colorView)).setBackgroundColor(item.labelColor);
			
			return convertView;
		}
	}
}
