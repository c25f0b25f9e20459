/*
 * Callback for a context click carrying the touch event, with Nil as a do-nothing default.
 */
package com.zenvitec.df.sprite;

public interface ContextClickListener2 {
	public static final ContextClickListener2 Nil = new ContextClickListener2(){
		public void contextClick(TouchEvent ev){
			// do nothing
		}
	};
	
	public void contextClick(TouchEvent ev);
}
