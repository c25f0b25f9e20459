/*
 * Detects whether the soft keyboard is showing from layout measurement and reports changes to a
 * listener. On each onMeasure, the height this layout is offered is subtracted from the display
 * height below the status bar, and a gap of at least 150dp counts as a visible keyboard. The state
 * is stored in the editor's retain data under "softInputVisible", so the listener fires only when
 * that stored value flips. Listener calls are posted to the main looper rather than made inside
 * the measure pass. The view's context must be a FragmentActivity.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtRetainData;

/**
 * ソフトキーボードの表示/非表示を検知可能なFrameLayout<br>
 * <pre>
 * 1) ソフトキーボードが表示された場合、onShowSoftInput()をメインスレッドで呼び出す。
 * 2) ソフトキーボードが非表示となった場合、onHideSoftInput()をメインスレッドで呼び出す。
 * 3) 呼び出しはメインスレッドへのpostで行われるため、実際の状況とリスナ発火のタイミングがずれる場合がある。
 * </pre>
 */
public class FrameLayoutDetectableSoftInput extends FrameLayout {
	
	public interface OnShowHideSoftInputListener {
		/**
		 * ソフトキーボードが表示された際に呼び出される
		 */
		public void onShowSoftInput();
		/**
		 * ソフトキーボードが非表示にされた際に呼び出される
		 */
		public void onHideSoftInput();
	}

	Handler _mainLooperHandler;
	OnShowHideSoftInputListener _onShowHideSoftInputListener;
	
	public FrameLayoutDetectableSoftInput(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameLayoutDetectableSoftInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutDetectableSoftInput(Context context) {
		super(context);
	}

	{
		// The instance initializer runs for all three constructors, so the handler always exists.
		_mainLooperHandler = new Handler(Looper.getMainLooper());
	}

	public void setOnShowHideSoftInputListener(OnShowHideSoftInputListener listener) {
		_onShowHideSoftInputListener = listener;
	}

	Runnable _onShowSoftInputRunnable = new Runnable() {
		@Override
		public void run() {
			if (_onShowHideSoftInputListener != null) {
				_onShowHideSoftInputListener.onShowSoftInput();
			}
		}
	};
	Runnable _onHideSoftInputRunnable = new Runnable() {
		@Override
		public void run() {
			if (_onShowHideSoftInputListener != null) {
				_onShowHideSoftInputListener.onHideSoftInput();
			}
		}
	};
	
	private Rect _tmpRect = new Rect();
	private Point _tmpPt = new Point();
	private boolean _detectable = true;
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!_detectable) {
			return;
		}

		// ソフトキーボードの高さを取得
		int softInputHeight;
		{
			int containerHeight = View.MeasureSpec.getSize(heightMeasureSpec);

			// The cast fails if the view is inflated with a context that is not a
			// FragmentActivity.
			FragmentActivity activity = (FragmentActivity)this.getContext();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(_tmpRect);
			int statusBarHeight = _tmpRect.top;
			
			activity.getWindowManager().getDefaultDisplay().getSize(_tmpPt);
			// Example: a display height of 2000px, a status bar top of 50px and a container height
			// of 1200px give 750px. At density 2.0 the threshold is 300px, so this counts as
			// shown.
			softInputHeight = (_tmpPt.y - statusBarHeight) - containerHeight;
		}
		
		// 高さが150dp以上ならソフトキーボードが表示されていると判定する
		float dpi = getResources().getDisplayMetrics().density;
		{
			NtRetainData editorRetainData = NtEditorWindowController.retainData();
			// Without editor retain data, nothing is detected or stored, and isSoftInputVisible
			// returns false.
			if (editorRetainData != null) {
				if (softInputHeight >= 150*dpi) {
					// 表示
					if (!CmUtils.toBool(editorRetainData.get("softInputVisible"))) {
						editorRetainData.set("softInputVisible", true);
						// The listener runs only after this measure pass returns, and possibly
						// after the state has changed again.
						_mainLooperHandler.post(_onShowSoftInputRunnable);
					}
				}
				else {
					// 非表示
					if (CmUtils.toBool(editorRetainData.get("softInputVisible"))) {
						editorRetainData.set("softInputVisible", false);
						_mainLooperHandler.post(_onHideSoftInputRunnable);
					}
				}
			}
		}
	}

	/**
	 * ソフトキーボードが表示されていれば真。
	 */
	public boolean isSoftInputVisible() {
		NtRetainData editorRetainData = NtEditorWindowController.retainData();
		if (editorRetainData != null) {
			return CmUtils.toBool(editorRetainData.get("softInputVisible"));
		}
		return false;
	}
	
	/**
	 * Turning detection off stops updates, and the last stored state stays as it was.
	 */
	public void setDetectable(boolean set) {
		_detectable = set;
	}
}
