/*
 * Static helpers that show a timed text toast or an open-ended progress toast over the current
 * activity's content view. Both do nothing when the HideWaitIndicator user default is on, when no
 * activity is current, or when showing fails, which is only logged.
 */
package com.zenvitec.ns.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiToast;

/**
 * Progress view for collabo request
 */
@SuppressWarnings({"unused","unchecked"}) public class NsCollaboProgressView
{

	// Progress 非表示タイマーの時間
	static int HIDE_DELAY_TIME   = 4000; // 4sec
	/**
	 * update message string and display it
	 * @param messageId
	 */
	public static void toast(int messageId)
	{
		// Resolves the string resource first, then shares the setting check and activity lookup of
		// the String overload.
		toast(CmUtils.loadString(messageId));
	}

	/**
	 * update message string and display it
	 * @param message
	 */
	public static void toast(String message)
	{
		if(NtUserDefaults.getInstance().getBoolValue("HideWaitIndicator", false))
			return;

		try
		{
			FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();

			if(activity != null)
			{
				View customizedLayer = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				// Shown for HIDE_DELAY_TIME, 4000 ms.
				UiToast.showText(customizedLayer, HIDE_DELAY_TIME, message);
			}
		}
		catch(Throwable th)
		{
			CmLog.error("Collabo: cannot toast");
		}
	}

	/**
	 * display progress status
	 * @param messageId
	 */
	public static UiToast progress(final int messageId)
	{
		if(NtUserDefaults.getInstance().getBoolValue("HideWaitIndicator", false))
			return null;

		try
		{
			FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();

			if(activity != null)
			{
				View customizedLayer = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				// Passes -1 instead of a delay and returns the toast; the caller gets null in each
				// case where nothing was shown.
				return UiToast.showProgress(customizedLayer, -1, CmUtils.loadString(messageId));
			}
		}
		catch(Throwable th)
		{
			CmLog.error("Collabo: cannot display progress.");
		}
		return null;
	}

}
