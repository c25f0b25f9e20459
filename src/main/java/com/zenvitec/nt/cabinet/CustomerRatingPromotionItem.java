/*
 * Shows a customer rating dialog once, when the new-document count first reaches 15, since no
 * repeat interval is set.
 */
package com.zenvitec.nt.cabinet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.ui.dialog.CustomerRatingPromotionDialog;

public class CustomerRatingPromotionItem extends PromotionItem {
	@Override public int newDocumentCount() {return 15;}

	@Override
	public boolean performPromotion(double aProgress, FragmentActivity aActivity) {
		FragmentManager fm = aActivity.getSupportFragmentManager();
		new CustomerRatingPromotionDialog().show(fm, "PromotionDialog");
		// Reporting success stops the manager from trying later candidates.
		return true;
	}
}
