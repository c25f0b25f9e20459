/*
 * Orders help items first by the ordinal of their anchor state. Within one state, TOP, BOTTOM and
 * CENTER anchors sort by horizontal center and the others by frame top, giving 0 when those
 * positions are equal.
 */
package com.zenvitec.ui.help;

import com.zenvitec.ui.flexible.FxManager;

import java.util.Comparator;

public class HelpItemSortComparator implements Comparator<HelpItem>{
	// objectを並び替えるためのcomparator
	@Override
	public int compare(HelpItem obj1, HelpItem obj2) {
		if( obj1.anchorState != obj2.anchorState )
		{
			// 違う位置にあるものから処理する
			if( obj1.anchorState.ordinal() < obj2.anchorState.ordinal() ) {
				return -1;
			}
			return 1;
		}

		if  ( obj1.anchorState == FxManager.FxAnchorState.TOP    ||
			  obj1.anchorState == FxManager.FxAnchorState.BOTTOM ||
			  obj1.anchorState == FxManager.FxAnchorState.CENTER )
		{
			// 中央寄せ系
			final float obj1Cx  = obj1.anchorRectReal().centerX();
		    final float obj2Cx  = obj2.anchorRectReal().centerX();
		
		    if ( obj1Cx > obj2Cx ) {
				return 1;
		    } else if ( obj1Cx < obj2Cx ) {
		    	return -1;
			}
		}
		else
		{
			// LEFT, RIGHT側時
			if ( obj1.frame().top > obj2.frame().top ) {
				return 1;
		    } else if (obj1.frame().top < obj2.frame().top) {
		    	return -1;
			} 
		}
    	return 0;
	}

}
