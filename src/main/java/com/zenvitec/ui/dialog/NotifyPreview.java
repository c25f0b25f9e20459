/*
 * Shows a web page in a dialog whose WebView loads the URL given by setUrl, or is restored from
 * saved WebView state. The WebChromeClient hands full-screen custom views to showCustomView and
 * hideCustomView. Those methods layer the view over the dialog content, toggle the window's
 * full-screen flag and swap the activity's requested orientation, and the back key handler
 * coordinates with them through two flags. The WebViewClient sends .atdoc links to ImportActivity
 * and keeps other links inside this WebView. Closing blanks the page and notifies the optional
 * listener, and dismissing also finishes a hosting NotifyPreviewActivity.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.network.NwProxyAuthManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.NotifyPreviewActivity;
import com.zenvitec.ui.UiCurrentActivityManager;

public class NotifyPreview extends UiDialog
{
	private static String Key_WebViewState = "webviewstate";
	WebView mWebView = null;
	String mUrl = null;
	OnNotifyPreviewClosedListener mNotifyPreviewListener = null;
	/**
	 * Kept in the field as well as the bundle, so a later creation on the same instance restores
	 * it even without savedInstanceState.
	 */
	Bundle mWebViewState = null;
	Dialog mDialog = null;


	public interface OnNotifyPreviewClosedListener {
		void onDialogClosed();
	}

	public NotifyPreview()
	{
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// レイアウト設定
		mViewId = R.layout.dialog_notify_preview;
		mDone = false;
		mCancel = false;
		mBack = false;
		mClose = true;
		
		// Captured once, so .atdoc links start ImportActivity from the activity that was current
		// when the dialog was built.
		final FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();

		mDialog = super.onCreateDialog(savedInstanceState);
		
		mWebView = mDialog.findViewById(R.id.webPreview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// With a wide viewport and overview mode, this minimal initial scale makes the page open
		// zoomed out to its overview.
		mWebView.setInitialScale(1);
		
		if (savedInstanceState != null) {
			mWebViewState = savedInstanceState.getBundle(Key_WebViewState);
		}
		// Restoring instead of reloading keeps the page's history and position; mUrl is loaded
		// only when no state exists.
		if (mWebViewState == null) {
			mWebView.loadUrl(mUrl);
		} else {
			mWebView.restoreState(mWebViewState);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only this two-argument path sets the flag that makes the back key call
				// hideCustomView directly; it keeps the activity's current orientation.
				mSelfHideCustomView = true;
				FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
				int ori = act.getRequestedOrientation();
				showCustomView(view, ori, callback);
				super.onShowCustomView(view, callback);
			}

			@Override
			public void onShowCustomView(View view, int orientation, CustomViewCallback callback) {
				showCustomView(view, orientation, callback);
				super.onShowCustomView(view, orientation, callback);
			}

			@Override
			public void onHideCustomView() {
				// Returns early if nothing is shown, for example when the back key has already
				// hidden the view.
				if (mCustomView == null) {
					return;
				}

				hideCustomView();

				super.onHideCustomView();
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient() {

			private String _requrl;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http") && url.endsWith(".atdoc"))
				{
					mWebView.stopLoading();
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(uri, "application/vnd.zenvitec.atdoc");
					intent.setClass(act, ImportActivity.class);
					act.startActivity(intent);
					return false;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Proxy認証のURL取得用
				_requrl = url;
				return null;
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				NwProxyAuthManager.handleOnReceivedHttpAuthRequest(view, handler, host, realm, _requrl);
			}

		});
		
		setOnClosedListener(new OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle data, boolean done) {
				// Stopping and blanking the page halts its scripts and media once the dialog
				// closes, before the listener is told.
				mWebView.stopLoading();
				mWebView.loadUrl("about:blank");
				if (mNotifyPreviewListener != null) {
					mNotifyPreviewListener.onDialogClosed();
				}
			}
		});
		
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back is consumed on both key down and key up while a custom view is shown, but
				// acts only on key up. The flag stops hideCustomView from notifying the callback a
				// second time.
				if (keyCode == KeyEvent.KEYCODE_BACK && mCustomView != null
						&& mCustomViewCallback != null) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
						mBackPressedHideCustomView = true;
						mCustomViewCallback.onCustomViewHidden();
						// Without the self-hide flag, hiding is left to onHideCustomView.
						if (mSelfHideCustomView) {
							hideCustomView();
						}
					}
					return true; // consumed.
				}

				return false;
			}
		});
		
		restoreInstanceStateIfAvailable(mDialog);

		return mDialog;
	}
	
	// 全画面モード切り替え
	private void setFullscreen(boolean enabled) {
		if (mDialog == null) {
			return;
		}
		Window win = mDialog.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (enabled) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if (mCustomView != null) {
				mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} else if (mContentView != null) {
				mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
		win.setAttributes(winParams);
	}
	
	/**
	 * A black backdrop that consumes every touch so nothing reaches the dialog content beneath it.
	 */
	static private class FullscreenHolder extends FrameLayout {
		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(android.R.color.black));

		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}

	private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	private View mCustomView;
	private ViewGroup mContentView;
	private FrameLayout mFullscreenContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * Requested orientation saved by showCustomView and put back by hideCustomView.
	 */
	private int mOriginalOrientation;
	private boolean mSelfHideCustomView = false;
	/**
	 * Set when the back key has already told the callback the view is hidden; hideCustomView then
	 * skips its own call and clears the flag.
	 */
	private boolean mBackPressedHideCustomView = false;
	
	/**
	 * A second request while a view is shown is refused by reporting it hidden at once. Otherwise
	 * the orientation is saved, and the view is wrapped in a holder on top of the dialog's
	 * android.R.id.content before full screen and the page's orientation are applied.
	 */
	private void showCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}

		FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		mOriginalOrientation = act.getRequestedOrientation();

		mCustomViewCallback = callback;
		mCustomView = view;

		mContentView = (ViewGroup) mDialog.getWindow().getDecorView()
				.findViewById(android.R.id.content);

		mFullscreenContainer = new FullscreenHolder(act);
		mFullscreenContainer.addView(mCustomView, COVER_SCREEN_PARAMS);
		mContentView.addView(mFullscreenContainer);

		setFullscreen(true);
		act.setRequestedOrientation(orientation);
	}

	/**
	 * Undoes showCustomView in reverse order; mContentView is kept for later setFullscreen calls.
	 */
	public void hideCustomView() {
		if (mCustomView == null) {
			return;
		}

		FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();

		setFullscreen(false);

		mFullscreenContainer.removeView(mCustomView);
		mContentView.removeView(mFullscreenContainer);

		mFullscreenContainer = null;
		mCustomView = null;

		if (!mBackPressedHideCustomView) {
			mCustomViewCallback.onCustomViewHidden();
		}

		act.setRequestedOrientation(mOriginalOrientation);

		mBackPressedHideCustomView = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mWebView != null) {
			if(mWebViewState == null) {
				// The bundle is reused across saves and filled by saveState, so the field and the
				// saved state hold the same object.
				mWebViewState = new Bundle();
			}
			mWebView.saveState(mWebViewState);
			if (outState != null) {
				outState.putBundle(Key_WebViewState, mWebViewState);
			}
		}
	}

	@Override
	public void onDone(View view)
	{
		super.onDone(view);
	}
	
	@Override
	public void onCancel(View view)
	{
		super.onCancel(view);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		// When the preview runs inside its own activity, that activity is finished too, so no
		// empty screen remains.
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (activity instanceof NotifyPreviewActivity) {
			// 通知プレビューアクティビティの場合は本体もつぶす
			activity.finish();
		}
	}
	
	public void setTitle(int titleId) {
		mTitleId = titleId;
	}

	/**
	 * Must be set before onCreateDialog, which reads mUrl only when there is no saved state.
	 */
	public void setUrl(String urlstr) {
		mUrl = urlstr;
	}
	
	public void setOnNotifyPreviewClosedListener(OnNotifyPreviewClosedListener listener) {
		mNotifyPreviewListener = listener;
	}
}
