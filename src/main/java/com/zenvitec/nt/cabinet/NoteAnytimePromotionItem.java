/*
 * Promotes another note product at 13 new documents and then every 10, unless the opt-out flag is
 * set; the dialog gets that same key. The display link comes from system info, and a fixed product
 * link is passed as the dialog's second link.
 */
package com.zenvitec.nt.cabinet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.AnotherProductPromotionDialog;

public class NoteAnytimePromotionItem extends PromotionItem {
	private static String URL_GET_NOTEANYTIME = "http://product-one.example/?app=NP";

	@Override public int newDocumentCount() {return 13;}
	@Override public int intervalDocumentCount() { return 10; }
	@Override public int shouldPerformPromotionOnCurrentCount(int count, int lastPromotionCount) {
		if( NtUserDefaults.getInstance().getBoolValue("NoMoreNoteAnytimeFreePromotion", false) ){
			return -1;
		}
		else {
			return super.shouldPerformPromotionOnCurrentCount(count, lastPromotionCount);
		}
	}

	@Override public boolean performPromotion(double aProgress, FragmentActivity aActivity) {
		// The base version only returns true, so its result is ignored.
		super.performPromotion(aProgress, aActivity);
		NtSysInfoManager.updateStateAsync();
		String url = NtSysInfoManager.GetStringData("promo_na");
		// A missing link reports failure, so the manager moves on to the next due item.
		if( url == null ) {
			return false;
		}
		
		FragmentManager fm = aActivity.getSupportFragmentManager();
		AnotherProductPromotionDialog dialog = new AnotherProductPromotionDialog();
		dialog.setUrl(url, URL_GET_NOTEANYTIME, "NoMoreNoteAnytimeFreePromotion");
		dialog.show(fm, "PromotionDialog");
		return true;
	}
}
