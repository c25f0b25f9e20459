/*
 * Scroll view that, on each touch event, first clears the pushed state of menu items before normal
 * ScrollView handling.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.zenvitec.ui.CustomMenuView;

public class UiMenuScrollView extends ScrollView
{
    public UiMenuScrollView(Context context)
    {
        super(context);
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    { 
    	// Only a UiContextSubMenuContainer held as the first child is searched, one level deep.
    	if(this.getChildCount() > 0)	{
	    	View vv = this.getChildAt(0);
	    	if(vv instanceof UiContextSubMenuContainer)	{
	    		UiContextSubMenuContainer cont = (UiContextSubMenuContainer)vv;
	    		int n = cont.getChildCount();
	    		int i;

	    		for(i=0;i<n;i++)	{
	    			vv = cont.getChildAt(i);

	    			if(vv instanceof CustomMenuView.MenuItemView)	{
	    				CustomMenuView.MenuItemView adapter = (CustomMenuView.MenuItemView)vv; 
						if(adapter.is_ispush() == true) {
							adapter.clearState();
						}
	    			}
	    		}
	    	}
    	}
    	// Scrolling always proceeds; clearing items never consumes the event.
    	return super.onTouchEvent(event);
    } 
}
