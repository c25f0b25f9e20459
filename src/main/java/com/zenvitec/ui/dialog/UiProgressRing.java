/*
 * Shows a transparent, key-blocking progress ring dialog and lets background work drive it through
 * UiWaitingScreen. start and end post toShow and toHide to the UI thread, which set mActive and
 * show or dismiss the single UiProgressRing. The waiting screen listens for activity changes,
 * tracks the new activity in mOwner, and moves an active ring to it so the ring follows the
 * current activity.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

//
// 処理中のプログレスリング表示ダイアログ
//
public class UiProgressRing extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// build
		this.setRetainInstance(true);
		// Both key callbacks return true, so every key, Back included, is consumed and can't close
		// the ring.
		Dialog dlg = new Dialog(getActivity(),R.style.UiProgressRingTheme) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// キー入力無効化
				return true;
			}
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event)
			{
				// キー入力無効化
				return true;
			}
		};
		// An alpha of 0 makes the window background fully transparent, so only the ring layout is
		// drawn.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0,0,0,0)));
		dlg.setCancelable(false);
		dlg.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_ring, null));
		dlg.show();
		return dlg;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Dialog dlg = getDialog();
		if (dlg == null)
			return;

		// change animation
		dlg.getWindow().setWindowAnimations(R.style.UiDialogFade);

	}

	@Override
	public void onDestroyView() {
		if (this.getDialog() != null && this.getRetainInstance())
			this.getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * 待機スクリーンを開く.
	 * <pre>
	 * 別スレッドにより開始され, 別スレッドにより終了される.
	 * 多重呼び出しに対してセーフティ.
	 * </pre>
	 */
	public static class UiWaitingScreen implements CmTaskManager.IWaitingScreen,ICmEventHandler<UiCurrentActivityManager.ActivityInfo>
	{
		/**
		 * 待機スクリーンの生成.
		 * <pre>
		 * 現在アクティビティの変更を監視する.
		 * </pre>
		 */
		public UiWaitingScreen()
		{
			// 現在アクティビティの変更を監視.
			UiCurrentActivityManager.getInstance().addActivityChangeListener(this, this);
		}
		UiProgressRing mProgress = null;
		boolean mActive = false;
		FragmentActivity mOwner = null;


		/*
		 * 待機スクリーンの表示制御.
		 */
		Runnable toShow = new Runnable(){
			@Override
			public void run() {
				mActive = true;
				show();
			}
		};
		private void show()
		{
			// Creates at most one ring, because repeated starts find mProgress already set. With
			// no owner yet, nothing is shown until invoke supplies one.
			if(mProgress == null && mOwner != null) {
				mProgress = new UiProgressRing();
				mProgress.show(mOwner.getSupportFragmentManager(),"waitScreen");
			}
		}

		Runnable toHide = new Runnable(){
			@Override
			public void run() {
				// Clearing mActive means a later activity change won't show the ring again.
				mActive = false;
				hide();
			}
		};
		private void hide()
		{
			if(mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		public void start(boolean lockTouch_)
		{
			CmTaskManager tm = CmTaskManager.getInstance();
			tm.safeRunOnUIThreadAsync(toShow);
		}


		@Override
		public void end()
		{
			CmTaskManager tm = CmTaskManager.getInstance();
			tm.safeRunOnUIThreadAsync(toHide);
		}


		@Override
		public void invoke(UiCurrentActivityManager.ActivityInfo arg)
		{
			mOwner = arg.getNewActivity();
			// While active, the ring is dismissed from the old activity and recreated on the new
			// one. A null new activity leaves it hidden, with mActive still true.
			if(mActive) {
				// 一旦非表示にする.
				hide();

				if(mOwner != null) {
					show();
				}
			}
		}
	}
}
