/*
 * Promotes an add-on offer to users whose cabinet user type is 4. It is first due at 50 new
 * documents and then every 10, unless the stored opt-out flag is set. The dialog's link comes from
 * system info, and the dialog gets the same opt-out key that the schedule checks.
 */
package com.zenvitec.nt.cabinet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.AnotherProductPromotionDialog;

public class GoldservicePromotionItem extends PromotionItem {
	/**
	 * Public and non-final, and passed to the dialog as its more-info tag.
	 */
	public static String Tag_NotifyAddonStore = "NotifyAddonStore";
	
	@Override public int newDocumentCount() {return 50;}
	@Override public int intervalDocumentCount() { return 10;}
	
	@Override public int shouldPerformPromotionOnCurrentCount(int count, int lastPromotionCount) {
		if( NtUserDefaults.getInstance().getBoolValue("NoMoreGoldservicePromotion", false) ){
			return -1;
		}
		else {
			CsDCUserInfoSettings cabinetSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			if( cabinetSettings.getUserInfo().userType == 4 ){
				return super.shouldPerformPromotionOnCurrentCount(count, lastPromotionCount);
			}
			else {
				return -1;
			}
		}
	}
	
	@Override
	public boolean performPromotion(double aProgress, FragmentActivity aActivity) {
		NtSysInfoManager.updateStateAsync();
		String url = NtSysInfoManager.GetStringData("promo_shared_drive");
		// With no link, nothing is shown and false lets the manager try the next due item.
		if( url == null ) {
			return false;
		}
		
		FragmentManager fm = aActivity.getSupportFragmentManager();
		AnotherProductPromotionDialog dialog = new AnotherProductPromotionDialog();
		// No separate product link is given here, unlike the other product promotions.
		dialog.setUrl(url, null, "NoMoreGoldservicePromotion");
		dialog.setMoreInfoTag(Tag_NotifyAddonStore);
		dialog.show(fm, "PromotionDialog");
		return true;
	}
}
