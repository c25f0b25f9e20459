/*
 * Shows a promotion dialog with no built-in done, cancel or close controls and a black background,
 * taking its content from a layout. The register button finishes the dialog through onDone, and
 * the later button cancels it. Each button is wired only if the layout contains it.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class DigitalCabinetPromotionDialog extends UiDialog {

	
	/* ========================================================================== */
	/*                                                                            */
	/* Public Method                                                              */
	/*                                                                            */
	/* ========================================================================== */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_dc_promotion;
		
		// These inherited flags are cleared before super.onCreateDialog runs, leaving the layout's
		// own buttons as the way out.
		mDone = false;
		mCancel = false;
		mClose = false;
		mBackgroundBlack = true;	

		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		final UiCurrentActivityManager uiCurrentActivityManager = UiCurrentActivityManager.getInstance();
		Activity activity = uiCurrentActivityManager.getCurrentActivity();
		activity.getResources();
		
		//register button for digital cabinet
		final UiButton btnRegist = (UiButton)dlg.findViewById(R.id.dlg_promo_dc_regist_btn);
		if ( btnRegist != null ) {
			btnRegist.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DigitalCabinetPromotionDialog.this.onDone(v);
				}
			});
		}

		final UiButton btnLater = (UiButton)dlg.findViewById( R.id.dlg_promo_dc_later_btn );
		if ( btnLater != null ) {
			btnLater.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 // Cancels the dialog directly rather than going through onCancel(View).
					 dlg.cancel();
				}
			});
		}
		// Called after both listeners are attached, so the buttons are wired on a restored dialog
		// as well.
		restoreInstanceStateIfAvailable(dlg);

		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View v) {
		super.onDone(v);
	}

	@Override
	public void onCancel(View v) {		
		super.onCancel(v);
	}
}
