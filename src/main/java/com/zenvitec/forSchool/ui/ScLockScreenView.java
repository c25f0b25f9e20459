/*
 * Locks the student's editor during a lesson by laying a dimmed, touch-absorbing overlay over the
 * current editor activity's content view. show builds the overlay once and keeps it in m_overlay,
 * which also serves as the showing flag; hide detaches it and clears the field. Both must run on
 * the UI thread, since the field is not synchronized.
 */
package com.zenvitec.forSchool.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;

/**
 * 授業の画面ロック．発表者（先生）が画面をロックしている間、生徒の編集画面全体を覆って操作させない。
 * UI スレッドで show / hide する。
 */
public class ScLockScreenView {
	private FrameLayout m_overlay = null;

	public ScLockScreenView() {
	}

	public boolean isShowing() {
		return m_overlay != null;
	}

	/**
	 * 編集画面の上に覆いをかぶせます．編集画面が無ければ何もしません。
	 */
	public void show() {
		// Calling show again while locked does nothing, so overlays never stack and hide needs
		// only one removal.
		if (m_overlay != null) {
			return;
		}
		Activity activity = NtEditorWindowController.getCurrentActivity();
		if (activity == null) {
			CmLog.warn("[ScLockScreenView] no editor activity to lock.");
			return;
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}

		FrameLayout overlay = new FrameLayout(activity);
		// Alpha 160 of 255 dims the editor to about 63% black while leaving it faintly visible
		// under the label.
		overlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
		overlay.setClickable(true);
		overlay.setFocusable(true);
		// 下の編集画面へタッチを渡さない
		overlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		TextView label = new TextView(activity);
		label.setText(R.string.TeacherMode_Lock);
		label.setTextColor(Color.WHITE);
		label.setTextSize(24);
		label.setGravity(Gravity.CENTER);
		overlay.addView(label, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Added last and matching the parent's size, the overlay covers every view already in the
		// content frame.
		content.addView(overlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.bringToFront();
		m_overlay = overlay;
	}

	/**
	 * 覆いを外します．
	 */
	public void hide() {
		FrameLayout overlay = m_overlay;
		// The field is cleared before removal, so a second hide returns early and isShowing turns
		// false even when the overlay has no parent anymore.
		m_overlay = null;
		if (overlay == null) {
			return;
		}
		ViewGroup parent = (ViewGroup) overlay.getParent();
		if (parent != null) {
			parent.removeView(overlay);
		}
	}
}
