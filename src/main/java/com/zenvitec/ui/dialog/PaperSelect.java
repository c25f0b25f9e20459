/*
 * Lists every paper kind as a single-choice checklist with a portrait or landscape switch, and
 * reports the chosen size to the editor. A custom ArrayAdapter draws each row from the index list
 * built in the constructor, ticking the row equal to _selected and taking its name from
 * UiPaperSize for the current orientation. The item click listener and the orientation group
 * update _selected and _portrait. Callers may preset the current size with set_paperSize before
 * showing the dialog. onDone turns the selection into paper and print sizes and passes this dialog
 * to the editor, which reads them back through the getters.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiPaperSize;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.ArrayList;

public class PaperSelect extends UiDialog {
	/**
	 * An index into the paper list, where -1 means nothing is chosen; onDone will not finish while
	 * it is negative.
	 */
	private int _selected = -1;
	private ListView _paperSizeListView;
    private UiRadioGroup _paperSizeOrientationButtons = null;
	boolean _portrait = true;
	ArrayAdapter<Integer> _adapter;
	private SizeF _paperSize = new SizeF();
	private SizeF _printSize = new SizeF();
	private UiPaperSize _paperlist = new UiPaperSize();
	/**
	 * Holds 0 to PAPER_KIND_MAX - 1; the list items are these indices, and the names are looked up
	 * in _paperlist when each row is drawn.
	 */
	private ArrayList<Integer> _paperSizes = new ArrayList<Integer>();
	
	public PaperSelect() {
		for(int idx = 0; idx < UiPaperSize.PAPER_KIND_MAX; ++idx) {
			_paperSizes.add(idx);
		}
	}

	private static class ViewHolder {
		public CheckBox _checkBox;
		public TextView _paperSizeName;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_paperselect;
		mTitleId = R.string.Menu_Paper_Size_Prop;

		// Restores the selection and orientation; a missing index key reads as 0, and a missing
		// orientation keeps the current value.
		if( savedInstanceState != null) {
			_selected = savedInstanceState.getInt("SelectedPaperSizeIndex");
			_portrait = savedInstanceState.getBoolean("SelectedPaperPortrait", _portrait);
		}
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Context context = getActivity();
		
		_paperSizeListView = (ListView)dialog.findViewById(R.id.papersize_view);
		_paperSizeListView.setDividerHeight(0); // burying the separator

		// Resource id 0 is passed because getView builds every row in code and never inflates one.
		_adapter = new ArrayAdapter<Integer>(getActivity(), 0, _paperSizes) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				
				
				// A row is built the first time it is needed and reused afterwards through its
				// ViewHolder tag.
				if (null == convertView) {
					LinearLayout linear = new LinearLayout(context);
					convertView = linear;
					linear.setOrientation(LinearLayout.HORIZONTAL);
					linear.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 
							CabinetDef.TAG_LIST_PADDING_SIZE, 0);
					
					CheckBox checkBox = new CheckBox(context);
					checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
					checkBox.setGravity(Gravity.TOP);
					// The check box takes neither clicks nor focus, so taps reach the list's item
					// click listener instead.
					checkBox.setClickable(false);
					checkBox.setFocusable(false);
					linear.addView(checkBox);

					TextView paperSizeName = new TextView(context);
					paperSizeName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					paperSizeName.setGravity(Gravity.CENTER_VERTICAL);
					linear.addView(paperSizeName);
					
					viewHolder = new ViewHolder();
					viewHolder._checkBox = checkBox;
					viewHolder._paperSizeName = paperSizeName;
					convertView.setTag(viewHolder);
				} else
					viewHolder = (ViewHolder) convertView.getTag();
				
				// Recycled rows are re-ticked from _selected every time, so only the selected
				// position shows a tick.
				viewHolder._checkBox.setChecked((_selected == position));

                // The label depends on _portrait, so the orientation listener only has to notify
                // the adapter.
                UiPaperSize.PaperSize ps = _paperlist.GetPaperSize( _paperSizes.get(position), _portrait );
				viewHolder._paperSizeName.setText(ps.dispname);

				return convertView;
			}
		};

		_paperSizeListView.setAdapter(_adapter);
		_paperSizeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( _selected >= 0 ){
					// Converts the adapter position to a child index: a previous selection of 12
					// with 8 as the first visible row gives child 4. Rows that are off screen are
					// corrected by getView when they scroll back in.
					int index = _selected - parent.getFirstVisiblePosition();
					// uncheck the previous row only while it is visible
					if( 0 <= index && index < parent.getChildCount() ){
						View uncheck = parent.getChildAt(index);
						ViewHolder vH = (ViewHolder) uncheck.getTag();
						vH._checkBox.setChecked(false);
					}
				}
				_selected = position;
				ViewHolder vH = (ViewHolder) view.getTag();
				vH._checkBox.setChecked(true);
			}
			
		});
		
		// Scrolls to a preset selection after a 100 ms delay; nothing moves when no size is
		// selected.
		_paperSizeListView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if( 0 <= _selected )
					_paperSizeListView.setSelection(_selected);
			}
		}, 100);
		
		// An empty StateListDrawable replaces the default highlight, leaving the tick as the only
		// mark of selection.
		_paperSizeListView.setSelector(new StateListDrawable());
		
        _paperSizeOrientationButtons = (UiRadioGroup)dialog.findViewById(R.id.group_papaersize_orientation);
        if(_paperSizeOrientationButtons != null){
            _paperSizeOrientationButtons.setCurrentButtonIndex(_portrait ? 0 : 1);
            _paperSizeOrientationButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group,
						int checkedId) {
    				// Index 0 means portrait; redrawing relabels every row for the new orientation
    				// and keeps _selected as it is.
    				_portrait = ( 0 == _paperSizeOrientationButtons.getCurrentButtonIndex() );
					_adapter.notifyDataSetChanged();
				}
            });
        }

		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 選択した内容を保存
		outState.putInt("SelectedPaperSizeIndex", _selected);
		outState.putBoolean("SelectedPaperPortrait", _portrait);
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	@Override
	public void onDone(View v) {
		NtEditorWindowController winController = NtEditorWindowController.getInstance();
		// The index and orientation pick a UiPaperSize entry, and its paper and print sizes are
		// copied into the SizeF fields. This dialog is then passed as PaperSizeSettings so the
		// editor can read those sizes through the getters.
		if( winController != null && 0 <= _selected ) {
			UiPaperSize.PaperSize ps = _paperlist.GetPaperSize(_selected, _portrait);
			_paperSize.width = ps.width;
			_paperSize.height = ps.height;
			_printSize.width = ps.printWidth;
			_printSize.height = ps.printHeight;
			super.onDone(v);
			CmContext cxt = new CmContext();
			cxt.setExtData("PaperSizeSettings", this);
			winController.performCommand(NtCommand.CMD_PAPER_SIZE_SETTING_DONE, cxt);
		} else {
			// With no selection or no controller, super.onDone is not called, and a modal message
			// asking for a paper is started through the task manager's background runner.
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					CmUtils.modalConfirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity()
		                    , R.string.MESSAGE_NEED_SELECT_PAPER, R.string.Menu_Paper_Size_Prop);
				}
			});
		}
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}
	
	/**
	 * Portrait only when the height exceeds the width, so a square size counts as landscape;
	 * GetIndex then finds the matching paper kind for the preselection.
	 */
	public void set_paperSize(float width, float height) {
		this._paperSize.width = width;
		this._paperSize.height = height;
		_portrait = height > width ? true : false;
		_selected = _paperlist.GetIndex(_paperSize, _portrait);
	}
	
	public void set_printSize(float width, float height) {
		this._printSize.width = width;
		this._printSize.height = height;
	}
	
	public SizeF get_paperSize() {
		return this._paperSize;
	}
	
	public SizeF get_printSize() {
		return this._printSize;
	}
}
