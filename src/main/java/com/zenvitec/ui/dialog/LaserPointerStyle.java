/*
 * Lets the user pick the laser pointer colour and thickness in a dialog whose radio group swaps a
 * colour page and a thickness page inside one frame. Callers seed the values with set_color and
 * set_thickness before showing, and saved instance state replaces them when the dialog is
 * re-created. onStart pushes the working values and the selected tab into the pages. The pages
 * report edits back through their listener callbacks into _color and _thickness. onDone writes
 * both values to NtUserDefaults and issues the change command.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiRadioGroup;

public class LaserPointerStyle extends UiDialog
														 implements RadioGroup.OnCheckedChangeListener,
														 			LaserPointerColor.Listener,
														 			LaserPointerThickness.Listener
{
	private int _color;
	private float _thickness;
	private LaserPointerColor contentColor;
	private LaserPointerThickness contentThickness;
	private int titleId = R.string.Laser_Pointer_Settings_Dialog_Title;
	/**
	 * Selected tab, updated on every radio change so that onStart reselects the same page when the
	 * dialog starts again.
	 */
	private int checkedId = R.id.laserpointer_color;
	
	public LaserPointerStyle() {
		super();
		mDoneOnTouchOutsize = true;
	}

	public void set_color(int color) {
		this._color = color;
	}

	public void set_thickness(float thickness) {
		this._thickness = thickness;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // レイアウト設定
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState; restored values
			// override whatever the setters supplied.
			_color = savedInstanceState.getInt("color");
			_thickness = savedInstanceState.getFloat("thickness");
		}

		mViewId = R.layout.dialog_laserpointer;
		mTitleId = titleId;
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		UiRadioGroup radioGroup = dialog.findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		
		// Both pages are built fresh on each creation and show no value until onStart feeds them.
		contentColor = new LaserPointerColor(this.getActivity(), this.getFragmentManager());
		contentThickness = new LaserPointerThickness(this.getActivity());
		contentColor.setListener(this);
		contentThickness.setListener(this);

		return dialog;
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putInt("color", _color);
			outState.putFloat("thickness", _thickness);
		}
    }
 
	@Override
	public void onStart() {
		UiRadioGroup radioGroup = (UiRadioGroup)getDialog().findViewById(R.id.radiogroup);
		// Checking the stored id puts the matching page into the frame through onCheckedChanged
		// when the check changes the selection.
		radioGroup.check(checkedId);
		contentColor.setColor(_color);
		contentThickness.setThickness(_thickness);
		super.onStart();
	}
	
	@Override
	public void onDone(View view) {
		// The values are stored before the command is issued, so anything that reads
		// NtUserDefaults on that command sees the new ones; colour history is recorded here, on
		// Done.
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("LaserPointerColor", _color);
		ud.setValue("LaserPointerThickness", _thickness);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_LASER_POINTER_COLOR_CHANGED, null);
		contentColor.saveColorHstory();
		
		super.onDone(view);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		LinearLayout content = null;
		this.checkedId = checkedId;
		switch(checkedId){
		case R.id.laserpointer_color:
			content = contentColor;
			break;
		case R.id.laserpointer_thickness:
			content = contentThickness;
			break;
		default:
			content = null;
			break;
		}
		
		FrameLayout frame = getDialog().findViewById(com.zenvitec.video.R.id.container);
		// Clearing first leaves exactly one page in the frame after each tab change.
		frame.removeAllViews();
		frame.addView(content);
	}

	@Override
	public void ColorChanged(int color) {
		// Listener callbacks only update the working copies; nothing is persisted until onDone.
		_color = color;
	}

	@Override
	public void thicknessChanged(float thickness) {
		_thickness = thickness;
	}
}
