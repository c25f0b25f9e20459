/*
 * Serves as the action bar's root FrameLayout and does two jobs. On every ACTION_UP that passes
 * through it, if the main sheet's viewport lacks focus, it gives focus back to the last focused
 * text unit, showing the soft keyboard, or else to the viewport. When its height changes it fires
 * onHeightChangedListener, which ActionBar turns into a status-changed event.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.text.UnTextUnit;

public class ActionBarRootLayout extends FrameLayout
{
	public class HeightChangedEventArg {
		public int height;
		public HeightChangedEventArg(int height) {
			this.height = height;
		}
	};
	
	public CmEventListener<ActionBarRootLayout.HeightChangedEventArg> onHeightChangedListener = new CmEventListener<ActionBarRootLayout.HeightChangedEventArg>();
	
	public ActionBarRootLayout(Context context)
	{
		super(context);
	}
	public ActionBarRootLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public ActionBarRootLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Interception sees events bound for child buttons too, so a tap anywhere in the bar
		// triggers this, and super's result is returned, so nothing is consumed here.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// タップ終了時、キャンバスにフォーカスがなければフォーカスを戻す
			NtEditorWindowController wc = NtEditorWindowController.getInstance();
			// Any missing link in the controller, sheet and viewport chain leaves vp null and
			// skips the focus handling.
			NtNoteController noteCtrl = wc!=null ? wc.getMainSheet() : null;
			Viewport vp = noteCtrl != null ? noteCtrl.getViewport() : null;
			if (vp != null && !vp.isFocused()) {
				// そもそもキャンバスがフォーカスを持っていない
				
				UnTextUnit unTextUnit = UnTextUnit.getFocusedTextUnit();
				if (unTextUnit != null) {
					// 最後のフォーカスを得ていたテキストユニットがあるのでそれにフォーカスを与える
					unTextUnit.focusToViewForSoftInputAndShowSoftInput(true);
				} else {
					// 最後にフォーカスを得ていたテキストユニットがないのでキャンバスにフォーカスを与える
					vp.requestFocus();
				}
			}
		}
		
		// 一応、オーバーライドもとの処理も呼ぶ
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only height changes fire; going from 480x96 to 600x96 fires nothing.
		if (h != oldh) {
			onHeightChangedListener.fire(new HeightChangedEventArg(h));
		}
	}
};
