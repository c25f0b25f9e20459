/*
 * Receives the four stages of a touch sequence as TouchEvent values. Nil is a shared
 * implementation whose methods do nothing, so it can be passed where a listener is required but
 * nothing should react.
 */
package com.zenvitec.df.sprite;

//----------------------------------------------------------------------------------------------------------------------------------------------------
//TouchListener...
//----------------------------------------------------------------------------------------------------------------------------------------------------

public interface TouchListener
{
    void touchStart(TouchEvent e);
    void touchEnd(TouchEvent e);
    void touchMove(TouchEvent e);
    void touchCancel(TouchEvent e);


    static TouchListener Nil = new TouchListener() {

        @Override public void touchStart(TouchEvent e) { }
        @Override public void touchEnd(TouchEvent e) { }
        @Override public void touchMove(TouchEvent e) { }
        @Override public void touchCancel(TouchEvent e) { }
    };
}
