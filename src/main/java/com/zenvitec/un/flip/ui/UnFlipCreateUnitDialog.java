/*
 * Shows a list of colour swatches and returns the colour the user taps. onCreateDialog fills the
 * adapter with up to seven entries: the first four colours from
 * NtInkManager.backgroundColorArray(), that array's last colour when it has more than four, then
 * opaque white and opaque black. Tapping a row stores its colour in m_result and closes the dialog
 * through onDone, after which getResultColor reads it. Only the colour is returned; the type tag
 * on each entry is not read here.
 */
package com.zenvitec.un.flip.ui;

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
import com.zenvitec.ui.dialog.UiDialog;

//	Flipユニット作成ダイアログ
public class UnFlipCreateUnitDialog extends UiDialog {

	/**
	 * Ordinals run None = 0, Type1 to Type7 = 1 to 7, and TypeMax = 8. TypeMax only sizes the
	 * lookup array in onCreateDialog and is never given to an entry.
	 */
	public static	enum FlipUnitColorType {
		None,
		Type1,
		Type2,
		Type3,
		Type4,
		Type5,
		Type6,
		Type7,
		TypeMax,
	};

	ListView			m_listView;
	LabelListAdapter	m_listDataAdapter;
	
	/**
	 * Stays fully transparent (0) until a row is tapped, so a caller reading the result after
	 * closing without a tap gets 0.
	 */
	int m_result = Color.argb(0, 0, 0, 0);

	class LabelListItemData {
		public FlipUnitColorType labelType;
		public	int	labelColor;
	}

	class LabelListAdapter extends ArrayAdapter<LabelListItemData> {
		private LayoutInflater m_layoutInflater;

		public LabelListAdapter(Context context) {
			super(context, 0);
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LabelListItemData item = getItem(position);
			View view = convertView;
			// Reuses the recycled row when one is passed in and inflates a new row otherwise; each
			// row shows its entry's colour as the swatch background.
			if (convertView == null) {
				view = m_layoutInflater.inflate(R.layout.dialog_flip_unit_create_unit, null);
			}
			View	colorView;
			colorView	=	view.findViewById(R.id.colorView);
			colorView.setBackgroundColor(item.labelColor);
			return view;
		}
	}

	/**
	 * Leaves the adapter null; onCreateDialog creates it.
	 */
	public UnFlipCreateUnitDialog(){
	
	}
	
	public UnFlipCreateUnitDialog(FragmentActivity activity) {
		m_listDataAdapter	=	new LabelListAdapter(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//	ダイアログの設定を行う.
		mViewId = R.layout.dialog_flip_unit_add;
		mTitleId = R.string.MMJNT_LSTR_SCHOOL_FLIP_UNIT_ADD;
		mDone = false;
		if(CmUtils.isTabletSize(this.getActivity())) {
			mCancel = false;
		}else {
			mCancel = true;
		}
		mModal = false;
		// 親クラス処理
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		m_listView	=	(ListView)dialog.findViewById(R.id.listView);
		// Needed when the no-argument constructor was used, since then no adapter exists yet.
		if (m_listDataAdapter == null) {
			m_listDataAdapter	=	new LabelListAdapter(getActivity());
		}
		m_listView.setAdapter(m_listDataAdapter);

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				handleItemClicked(position);
			}
		});

		// 一旦　色毎にItemを用意してそれぞれに色を設定する.
		int colorTypeArry[] = new int[FlipUnitColorType.TypeMax.ordinal()];
		// Index 0 stays 0 (None), so entries take their type from indices 1 to 7, where each slot
		// holds the matching ordinal.
		colorTypeArry[1] = FlipUnitColorType.Type1.ordinal();
		colorTypeArry[2] = FlipUnitColorType.Type2.ordinal();
		colorTypeArry[3] = FlipUnitColorType.Type3.ordinal();
		colorTypeArry[4] = FlipUnitColorType.Type4.ordinal();
		colorTypeArry[5] = FlipUnitColorType.Type5.ordinal();
		colorTypeArry[6] = FlipUnitColorType.Type6.ordinal();
		colorTypeArry[7] = FlipUnitColorType.Type7.ordinal();

		// Itemが固定なので現在はべた書きのまま。
		int colorArry[] = NtInkManager.backgroundColorArray();
		// Only the first four colours become entries, tagged Type1 to Type4; a shorter array
		// yields fewer. With six colours, for example, indices 0 to 3 are used here and index 5
		// below, and index 4 is skipped.
		for (int i = 0; i < colorArry.length; i++) {
			if (i < 4) {
				LabelListItemData item = new LabelListItemData();
				item.labelType  = FlipUnitColorType.values()[colorTypeArry[1 + i]];
				item.labelColor = colorArry[i];
				m_listDataAdapter.add(item);
			}
		}

		// With more than four colours, the last one becomes the Type5 entry; with four or fewer,
		// nothing is added here.
		if (colorArry.length > 4) {
			LabelListItemData item = new LabelListItemData();
			item.labelType  = FlipUnitColorType.values()[colorTypeArry[5]];
			item.labelColor = colorArry[colorArry.length - 1];
			m_listDataAdapter.add(item);
		}
		{
			// White and black are appended last whatever the array holds, so the list has at least
			// two entries.
			LabelListItemData item = new LabelListItemData();
			item.labelType  = FlipUnitColorType.values()[colorTypeArry[6]];
			item.labelColor = Color.argb(255, 255, 255, 255);
			m_listDataAdapter.add(item);
		}
		{
			LabelListItemData item = new LabelListItemData();
			item.labelType  = FlipUnitColorType.values()[colorTypeArry[7]];
			item.labelColor = Color.argb(255, 0, 0, 0);
			m_listDataAdapter.add(item);
		}

		restoreInstanceStateIfAvailable(dialog);
		return dialog;
	}


	@Override
	public void	onDone(View v) {
		super.onDone(v);
	}

	@Override
	public void	onCancel(View v) {
		super.onCancel(v);
	}

	/**
	 * Maps the tapped row to its colour and closes the dialog at once; there is no separate
	 * confirm step.
	 */
	private void handleItemClicked(int position) {
		LabelListItemData item = m_listDataAdapter.getItem(position);

		m_result = item.labelColor;
		this.onDone(null);
	}

	public	int	getResultColor() {
		return	m_result;
	}

}
