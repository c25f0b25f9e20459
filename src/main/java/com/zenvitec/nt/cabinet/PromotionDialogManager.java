/*
 * Shows at most one promotion dialog per call, based on a stored new-document counter and the
 * count at which the last promotion fired. Each registered item is asked whether it is due. Due
 * items are sorted by due count, then by priority, and tried in turn until one shows. The other
 * methods raise or reset the stored counters.
 */
package com.zenvitec.nt.cabinet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PromotionDialogManager {
	private static PromotionDialogManager _Instance = new PromotionDialogManager();
	public static PromotionDialogManager Instance() {
		if (_Instance == null) {
			_Instance = new PromotionDialogManager();
		}
		return _Instance;
	}

	private List<PromotionItem> m_promotionItems;
	class PromotionTarget {
		PromotionItem item;
		int count;
	};

	private PromotionDialogManager() {
		m_promotionItems = new ArrayList<PromotionItem>();
	};
	
	public void mayShowPromotionDialog(double aProgress, FragmentActivity aActivity) {
		FragmentManager fm = aActivity.getSupportFragmentManager();
		// The promotion items show their dialogs under this tag, so an open one blocks a second.
		if( fm.findFragmentByTag("PromotionDialog") != null ) {
			// すでに起動中
			return;
		}
		
		NtUserDefaults ud = NtUserDefaults.getInstance();
		int newDocumentCount = ud.getIntValue("NewDocumentCount", 0);
		int lastPromotionCount = ud.getIntValue("LastPromotionCount", 0);

		// アイテムのリスト(PromotionTarget) を作る
		List<PromotionTarget> targets = new ArrayList<PromotionTarget>();
		
		for( PromotionItem iPromotion : m_promotionItems ) {
			int testCount = iPromotion.shouldPerformPromotionOnCurrentCount(newDocumentCount, lastPromotionCount);
			// A negative result means not due; otherwise it is the count the item is due for.
			if( testCount >= 0 ) {
				PromotionTarget target = new PromotionTarget();
				target.item = iPromotion;
				target.count = testCount;
				targets.add(target);
			}
		}
		if( targets.size() > 0 ) {
			// Sorts by ascending due count, with higher priority first on ties. For example, items
			// due at 18 and 20 give 18 first; two items due at 20 with priorities 100 and 30 put
			// the 100 one first.
			Collections.sort(targets, new Comparator<PromotionTarget>() {
				public int compare(PromotionTarget lhs, PromotionTarget rhs) {
					if( lhs.count == rhs.count ) {
						return rhs.item.promotionPriority() - lhs.item.promotionPriority();
					}
					else {
						return lhs.count - rhs.count;
					}
				}
				});
			
			// 表示できたものが出た時点で終了する
			for( PromotionTarget target : targets ) {
				// Saved before each attempt, so a failing item still records its count, and a
				// later item overwrites it.
				ud.setValue("LastPromotionCount", target.count);
				if( target.item.performPromotion(0.0, aActivity) ) {
					break;
				}
			}
		}
	};

	public void countupNewDocumentCount() {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("NewDocumentCount", ud.getIntValue("NewDocumentCount", 0) + 1);
	};

	public void debugSetCounter(int iCount) {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// Zero clears both counters and the three opt-out flags.
		if (iCount == 0) {
			ud.removeValue("NewDocumentCount");
			ud.removeValue("LastPromotionCount");
			ud.removeValue("NoMoreShareAnytimeFreePromotion");
			ud.removeValue("NoMoreNoteAnytimeFreePromotion");
			ud.removeValue("NoMoreGoldservicePromotion");
		}
		else {
			// Setting the last count one below makes any schedule point equal to iCount due on the
			// next check.
			ud.setValue("LastPromotionCount", iCount - 1);
			ud.setValue("NewDocumentCount", iCount);
		}
	};

	// デバッグ用、カウンタを５つ上げる 
	public void debugSetCounterUP() {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("NewDocumentCount", ud.getIntValue("NewDocumentCount", 0) + 5);
	};
}
