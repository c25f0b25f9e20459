/*
 * Base schedule: a first due count and an optional repeat interval decide which count a promotion
 * is due at, from the current and last promoted counts.
 */
package com.zenvitec.nt.cabinet;

import androidx.fragment.app.FragmentActivity;

public abstract class PromotionItem {
	public int newDocumentCount() { return 0; }
	public int intervalDocumentCount() { return 0; }
	public int promotionPriority() { return 100; }
	public boolean performPromotion(double aProgress, FragmentActivity aActivity) { return true; }
	public int shouldPerformPromotionOnCurrentCount(int count, int lastPromotionCount) {
		int newDocumentCount = newDocumentCount();
		int intervalDocumentCount = intervalDocumentCount();
		if( intervalDocumentCount <= 0 ){
			// newDocumentCount が last より大きく、current 以下になったときだけ推薦する
			if( lastPromotionCount < newDocumentCount && newDocumentCount <= count ){
				return newDocumentCount;
			}
			return -1;
		}
		else {
			if(count >= newDocumentCount)
			{
				// With first 10 and interval 10, count 25 and last 12 give current 1 and last 0,
				// so 20 is returned. A last of 21 makes both 1, so the result is -1.
				int current = (int)Math.floor((count - newDocumentCount)/ (float)intervalDocumentCount);
				int last = (int)Math.floor((lastPromotionCount - newDocumentCount) / (float)intervalDocumentCount);
				if(last<current)
					return newDocumentCount + intervalDocumentCount * current;	
			}
			return -1;
		}
	}
};
