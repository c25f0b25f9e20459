/*
 * Promotes another sharing product once at the first new document, then at 8 and every 10 after
 * that, unless the opt-out flag given to the dialog is set. The display link comes from system
 * info, and a fixed product link is passed with it.
 */
package com.zenvitec.nt.cabinet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.AnotherProductPromotionDialog;

public class ShareAnytimeFreePromotionItem extends PromotionItem {
	private static String URL_GET_SHAREANYTIME_FREE = "http://product-two.example/?app=SF";

	@Override public int newDocumentCount() {return 8;}
	@Override public int intervalDocumentCount() { return 10;}
	@Override public int shouldPerformPromotionOnCurrentCount(int count, int lastPromotionCount) {
		if( NtUserDefaults.getInstance().getBoolValue("NoMoreShareAnytimeFreePromotion", false) ){
			return -1;
		}
		else if( lastPromotionCount < 1 && 1 <= count ) {
			// 最初の新規ドキュメントで一度推薦する
			return 1;
		}
		// After the first promotion, last is 1, so the base schedule next fires at 8: floor(-0.7)
		// is -1 and floor(0) is 0.
		return super.shouldPerformPromotionOnCurrentCount(count, lastPromotionCount);
	}
	@Override public boolean performPromotion(double aProgress, FragmentActivity aActivity) {
		NtSysInfoManager.updateStateAsync();
		String url = NtSysInfoManager.GetStringData("promo_safree");
		if( url == null ) {
			return false;
		}
		
		FragmentManager fm = aActivity.getSupportFragmentManager();
		AnotherProductPromotionDialog dialog = new AnotherProductPromotionDialog();
		dialog.setUrl(url, URL_GET_SHAREANYTIME_FREE, "NoMoreShareAnytimeFreePromotion");
		dialog.show(fm, "PromotionDialog");
		return true;
	}
}
