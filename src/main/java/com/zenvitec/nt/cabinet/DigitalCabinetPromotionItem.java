/*
 * Promotes the digital cabinet to users whose cabinet user type is 1. It is first due at 10 new
 * documents and then every 10 after that, and from 50 on it is due on every new document since the
 * last promotion. If the dialog closes with the replay flag, a cabinet sync starts from the host
 * activity.
 */
package com.zenvitec.nt.cabinet;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.ui.dialog.DigitalCabinetPromotionDialog;
import com.zenvitec.ui.dialog.UiDialog;

public class DigitalCabinetPromotionItem extends PromotionItem {
	enum DigitalCabinetPromotionType {
		DigitalCabinetPromotionTypeFree,
		DigitalCabinetPromotionTypeBasic,
	}
	@Override public int newDocumentCount() {return 10;}
	@Override public int intervalDocumentCount() { return 10;}
	/**
	 * Priority 30 is below the base default of 100, so on a tie in due count, default-priority
	 * items sort ahead of this one.
	 */
	@Override public int promotionPriority() { return 30; }
	
	@Override public int shouldPerformPromotionOnCurrentCount(int count, int lastPromotionCount) {
		CsDCUserInfoSettings cabinetSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		if (cabinetSettings.getUserInfo().userType == 1) {
			if( count < 50 ){
				// 50 未満は通常の間隔判定
				return super.shouldPerformPromotionOnCurrentCount(count, lastPromotionCount);
			}
			else if( count > lastPromotionCount ){
				// 50 以上では前回の推薦以降に増えていれば毎回推薦する
				return count;
			}
		}
		// Any other user type, or a count of 50 or more that has not grown past the last
		// promotion, gives no promotion.
		return -1;
	}
	
	@Override public boolean performPromotion(double aProgress, final FragmentActivity aActivity) {
		DigitalCabinetPromotionDialog dialog = new DigitalCabinetPromotionDialog();
		dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String aTag, Bundle aDialogResult, boolean aReplay) {
				if( aReplay ){
					MainActivity.startDCSync(aActivity);
				}
			}
		});
		dialog.show(aActivity.getSupportFragmentManager(), "PromotionDialog");
		return true;
	}
}
