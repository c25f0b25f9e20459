/*
 * Shows a rating-promotion dialog with only a close button, whose promotion button opens the
 * review address held in mUrl through an ACTION_VIEW intent, while done and cancel just defer to
 * UiDialog.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class CustomerRatingPromotionDialog extends UiDialog{
	
	// レビューを書き込むアプリのURL
	final static String mNoteLiteReviewUrl  = "http://app-review-a.example/?app=NF"; 
	final static String mNoteReviewUrl = "http://app-review-a.example/?app=NP";
	final static String mShareLiteReviewUrl = "http://app-review-b.example/?app=SF";
	final static String mShareReviewUrl = "http://app-review-b.example/?app=SP";
	
	/**
	 * Static and overwritten on every onCreateDialog with mNoteReviewUrl, so the click handler
	 * opens the address set there.
	 */
	static String mUrl;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mViewId = R.layout.dialog_customer_promotion;
		mTitleId = R.string.Promotion_Customer_Rating_Title;
		mDone  = false;
		mCancel = false;
		mClose = true;
		mBackgroundBlack = true;

		mUrl = mNoteReviewUrl;
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
        UiCurrentActivityManager.getInstance().getCurrentActivity().getResources();
		
		UiButton btn = (UiButton)dialog.findViewById(R.id.dlg_customer_promo_btn);
		// If the layout has no such button, the dialog still shows, just without the link action.
		if(null != btn) {
		    btn.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                Uri uri = Uri.parse(mUrl);
		                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                startActivity(intent);
		            }
		        });
		}
		
		restoreInstanceStateIfAvailable(dialog);

		return dialog;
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
