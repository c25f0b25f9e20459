/*
 * Shows a promotion web page in a dialog, with an optional download button, an optional more-info
 * button and a "no more" toggle stored in user defaults. The page URL, download URL and toggle key
 * come from setUrl, and the title from setTitle, so these must be set before the dialog is
 * created. The chrome client supports fullscreen custom views by overlaying a black holder on the
 * dialog's content, setting the fullscreen window flag and changing orientation. hideCustomView
 * and the back-key handler undo this, sharing flags so the web view's callback is told only once.
 * Links ending in .atdoc go to ImportActivity instead of loading in place. WebView state is saved
 * across recreation; closing blanks the page and notifies a listener, and dismissing finishes a
 * NotifyPreviewActivity host.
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
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.GoldservicePromotionItem;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.NotifyPreviewActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class AnotherProductPromotionDialog extends UiDialog {
	
	WebView mWebView = null;
	String mUrl = null;
	String mDownLoadUrl = null;
	String mNoMoreKey = null;
	String mMoreInfoTag = null;
	OnNotifyPreviewClosedListener mNotifyPreviewListener = null;
	/**
	 * Bundle key for the saved WebView state; mWebViewState is reused as the target bundle for
	 * each save.
	 */
	private static String Key_WebViewState = "app_webviewstate";
	Bundle mWebViewState = null;
	Dialog mDialog = null;
    /**
     * Shared layout params that make the fullscreen holder and the custom view fill their parent.
     */
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private ViewGroup mContentView;
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Requested orientation before a custom view was shown; hideCustomView restores it.
     */
    private int mOriginalOrientation;
	/**
	 * Set only by the two-argument onShowCustomView; when true, the back key also calls
	 * hideCustomView itself after notifying the callback.
	 */
	private boolean mSelfHideCustomView = false;
	/**
	 * Set by the back key after it has already called onCustomViewHidden, so hideCustomView skips
	 * a second call; hideCustomView clears it at the end.
	 */
	private boolean mBackPressedHideCustomView = false;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Button and layout settings must be assigned before super.onCreateDialog builds the
		// dialog.
		mViewId = R.layout.dialog_another_product_promotion;
		mDone = false;
		mCancel = false;
		mBack = false;
		mClose = true;
		
		// Captured once and used later by the .atdoc link and download handlers to start
		// activities.
		final FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
		mDialog = super.onCreateDialog(savedInstanceState);

		mWebView = (WebView)mDialog.findViewById(R.id.APPwebPreview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // With a wide viewport and overview mode, an initial scale of 1 lets the page start zoomed
        // out to fit.
        mWebView.setInitialScale(1);
        if (savedInstanceState != null) {
        	mWebViewState = savedInstanceState.getBundle(Key_WebViewState);
        }
        // A fresh load happens only when no saved state exists; otherwise the restored state keeps
        // the page the user had reached.
        if (mWebViewState == null) {
        	mWebView.loadUrl(mUrl);
        } else {
        	mWebView.restoreState(mWebViewState);
        }
        
        mWebView.setWebChromeClient(new WebChromeClient() { 
            
        	@Override
        	public void onShowCustomView(View view, CustomViewCallback callback) { 
        		mSelfHideCustomView = true;
                FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                int requestedOrientation = currentActivity.getRequestedOrientation();
                // The current requested orientation is passed on, so the orientation set when
                // showing the view matches the one already in use.
                showCustomView(view, requestedOrientation, callback);
                super.onShowCustomView(view, callback);
            }

        	@Override
    		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        	    showCustomView(view, requestedOrientation, callback);
                super.onShowCustomView(view, requestedOrientation, callback);
            }

        	@Override
            public void onHideCustomView() {
                // Ignores a hide request when no custom view is showing.
                if (mCustomView == null)
                    return;
                hideCustomView();
                super.onHideCustomView();
            }

        });        
        
		mWebView.setWebViewClient(new WebViewClient() {
			private String _requrl;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				if (url.startsWith("http") && url.endsWith(".atdoc")) {
					// 単一ドキュメント
					mWebView.stopLoading();

					// 読み込み
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(uri, "application/vnd.zenvitec.atdoc");
					intent.setClass(act, ImportActivity.class);
					act.startActivity(intent);
					return false;
				}

				view.loadUrl(url);
			    return true;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Remembers the last requested URL so the auth handler below can pass it on;
				// returning null lets the WebView load the resource normally.
				_requrl = url;
				
				return null;
			}
			
			// HTTP認証要求はプロキシ認証管理に処理させる
			@Override
	        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	        {
				NwProxyAuthManager.handleOnReceivedHttpAuthRequest(view, handler, host, realm, _requrl);
	        }
		});
        
		this.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// The page is stopped and replaced with a blank one before the listener is told
				// the dialog closed.
				mWebView.stopLoading();
				mWebView.loadUrl("about:blank");
				if (mNotifyPreviewListener != null) {
					mNotifyPreviewListener.onDialogClosed();
				}
			}
		});
		
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is taken over only while a custom view and its callback exist. Both
				// key-down and key-up are consumed, but only key-up acts, so one press hides the
				// view once. Returning false otherwise leaves back handling to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK &&
		                 mCustomView != null && mCustomViewCallback != null) {
					 if (event.getAction() == KeyEvent.ACTION_UP) {
						 mBackPressedHideCustomView = true;
						 mCustomViewCallback.onCustomViewHidden();
						 if (mSelfHideCustomView) {
							 hideCustomView();
						 }
					 }
					 return true;
				}
				return false;
			}
		});
		
		UiButton downloadBtn = (UiButton)mDialog.findViewById(R.id.APPdownload);
		// With no download URL the download button is hidden; the more-info button appears only
		// when a tag was set.
		if (mDownLoadUrl == null) {
			downloadBtn.setVisibility(View.GONE);
			if (mMoreInfoTag != null) {
				UiButton moreInfoBtn = (UiButton)mDialog.findViewById(R.id.APPMoreInfo);
				moreInfoBtn.setVisibility(View.VISIBLE);
				moreInfoBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 比較結果は使われていない
						mMoreInfoTag.equals(GoldservicePromotionItem.Tag_NotifyAddonStore);
					}
				});
			}
		} else {
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the download URL in whatever app handles ACTION_VIEW for it.
					Uri uri = Uri.parse(mDownLoadUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					act.startActivity(intent); 
				}
			});
		}
		final NtUserDefaults defaults = NtUserDefaults.getInstance();
		// Missing keys read as false; when the stored value is true the toggle starts selected.
		// Each click stores the button's selected state under mNoMoreKey.
		boolean isNoMore = defaults.getBoolValue(mNoMoreKey, false);
		final UiButton btn = (UiButton)mDialog.findViewById(R.id.APPnomorepromo);
		if (isNoMore) {
			btn.setSelected(isNoMore);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				defaults.setValue(mNoMoreKey, btn.isSelected());
			}
		});

		// 二重ダイアログの回復処理
		restoreInstanceStateIfAvailable(mDialog);
		
		return mDialog;
	}

	/**
	 * Adds or clears FLAG_FULLSCREEN on the dialog window. When clearing, it also resets system UI
	 * visibility on the custom view if one is still attached, else on the content view.
	 * hideCustomView calls this before clearing mCustomView, so the custom view receives the
	 * reset.
	 */
	private void setFullscreen(boolean enabled) {
		Dialog dialog = mDialog;
		if (dialog == null) {
			return;
		}
		Window win = dialog.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (enabled) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
			if (mCustomView != null) {
				mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			else {
				if (mContentView != null) {
					mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
		win.setAttributes(winParams);
	}

	private void showCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        
        // Store the current orientation
        mOriginalOrientation = currentActivity.getRequestedOrientation();
        mCustomViewCallback = callback;
        mCustomView = view;
        // The dialog window's content container, to which the fullscreen holder is added on top of
        // the existing views.
        mContentView = (ViewGroup) mDialog.getWindow().getDecorView().findViewById(android.R.id.content);

        mFullscreenContainer = new FullscreenHolder(currentActivity);
        mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        mContentView.addView(mFullscreenContainer);
        setFullscreen(true);
        // request the new orientation
        currentActivity.setRequestedOrientation(orientation);
	}

    public void hideCustomView() {
        if (mCustomView == null)
            return;
        
        FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();

        setFullscreen(false);
        // Order matters: views are detached and fields cleared before the callback and orientation
        // restore, and the back flag is reset last for the next custom view.
        mFullscreenContainer.removeView(mCustomView);
        mContentView.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        if (!mBackPressedHideCustomView) {
        	mCustomViewCallback.onCustomViewHidden();
        }
        
        // restore original orientation
        currentActivity.setRequestedOrientation(mOriginalOrientation);

        mBackPressedHideCustomView = false;
    }	

    /**
     * Black backdrop for the custom view; onTouchEvent returning true consumes touches its
     * children don't take, so they don't reach the dialog content beneath.
     */
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mWebView != null) {
			// The bundle is created on first save and then reused, so later saves write into the
			// same object.
			if (mWebViewState == null) {
				mWebViewState = new Bundle();
			}
			mWebView.saveState(mWebViewState);
			if (outState != null) {
				outState.putBundle(Key_WebViewState, mWebViewState);
			}
		}
	}

	@Override
	public void onDone(View view) {
		super.onDone(view);
	}

	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	/**
	 *  onDismiss
	 *	ダイアログを閉じた時の処理
	 *	
	 *	@param	dialog		ダイアログ
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// When the current activity is a NotifyPreviewActivity, it is finished along with the
		// dialog.
		FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (act instanceof NotifyPreviewActivity) {
			act.finish();
		}
	}

	/**
	 * Read by the base class when the dialog is built, so call this before showing.
	 */
	public void setTitle(int id) {
		mTitleId = id;
	}
	
	/**
	 * Must be called before the dialog is created, since onCreateDialog loads urlstr and chooses
	 * the buttons from downloadurl; nomorekey is the user-defaults key for the toggle.
	 */
	public void setUrl(String urlstr, String downloadurl, String nomorekey) {
		mUrl = urlstr;
		mDownLoadUrl = downloadurl;
		mNoMoreKey = nomorekey;
	}
	
	public void setMoreInfoTag(String tag) {
		mMoreInfoTag = tag;
	}
	
	public void setOnNotifyPreviewClosedListener(OnNotifyPreviewClosedListener listener) {
		mNotifyPreviewListener = listener;
	}
	
	public interface OnNotifyPreviewClosedListener {
		public void onDialogClosed();
	}
}
