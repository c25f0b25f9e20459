/*
 * Shows a web page for the URL given by setUrl inside a dialog, with a back or close header button
 * chosen by setHeaderButton; both setters must be called before onCreateDialog reads their fields.
 * A fresh dialog clears all cookies and loads the URL. A rebuilt one restores the WebView history
 * that onSaveInstanceState saved into mWebViewState, and falls back to a fresh load if that
 * restored page errors. The WebViewClient hands links ending in .atdoc or .btshare to
 * ImportActivity, and passes HTTP auth challenges, with the last requested URL, to
 * NwProxyAuthManager.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.network.NwProxyAuthManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.UiCurrentActivityManager;

public class PreviewView extends UiDialog {
    WebView         mWebView = null;
    String          mUrl = null;
    boolean         mIsBack = false;
    /**
     * Filled by onSaveInstanceState and reused across rebuilds of this instance; null means mUrl
     * is loaded from scratch.
     */
    Bundle          mWebViewState = null;
    FragmentManager.OnBackStackChangedListener m_listener = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mViewId = R.layout.dialog_previewview;
        mDone = false;
        mCancel = false;
        // Exactly one of the back and close buttons is enabled, decided by mIsBack; done and
        // cancel are always off.
        mBack = mIsBack;
        mClose = !mIsBack;
		Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Preview
        mWebView = (WebView)dialog.findViewById(R.id.webview_preview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.getSettings().setMinimumLogicalFontSize(20);
        // Together with the wide viewport and overview mode, the minimal initial scale lets the
        // page open fitted to the view width.
        mWebView.setInitialScale(1);

        final FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();

        if(mWebViewState == null) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are cleared only on a fresh load, so a restored session keeps them. The null
            // callback means the removal result is not waited for.
            cookieManager.removeAllCookies(null);
            CookieManager.getInstance().flush();
            // load url
            mWebView.loadUrl(mUrl);
        } else {
            mWebView.restoreState(mWebViewState);
        }

        mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient(){
            private String _requrl;

            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Only http or https URLs ending in .atdoc or .btshare are handed off. The page
				// stops loading, and the import screen is started from the current activity in a
				// new task with the document MIME type.
				if (url.startsWith("http") && (url.endsWith(".atdoc") || url.endsWith(".btshare"))) {
					mWebView.stopLoading();
					Uri data = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(data, "application/vnd.zenvitec.atdoc");
                    intent.setClass(act, ImportActivity.class);
                    act.startActivity(intent);

					return false;
				}
				// Any other URL is loaded in this same WebView, and returning true tells the
				// WebView not to load it a second time itself.
				view.loadUrl(url);

				return true;
			}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // If a restored page fails, the saved state is dropped and the original URL is
                // reloaded. Because mWebViewState is then null, a second failure goes to the
                // default handling instead of looping.
                if (mWebViewState != null) {
                    mWebViewState = null;
                    mWebView.loadUrl(mUrl);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // note: method onReceivedHttpAuthRequest doesn't have parameter 'url'.
                // so need to save current url.
                _requrl = url;
                // Returning null lets the WebView fetch the resource itself; only the URL is
                // recorded.
                return null;
            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                NwProxyAuthManager.handleOnReceivedHttpAuthRequest(view, handler, host, realm, _requrl);
            }
		});

        // A listener left from an earlier onCreateDialog on this instance is removed first, so
        // rebuilding the dialog does not stack listeners on the activity's fragment manager.
        if (m_listener != null){
            UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().removeOnBackStackChangedListener(m_listener);
            m_listener = null;
        }
        m_listener = new FragmentManager.OnBackStackChangedListener(){
            @Override
            public void onBackStackChanged() {
                FragmentManager m = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
                m.findFragmentByTag(getTag());
            }
        };
        UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().addOnBackStackChangedListener(m_listener);
		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save.
        super.onSaveInstanceState(outState);

        if (mWebView != null) {
            if(mWebViewState == null) {
                mWebViewState = new Bundle();
            }
            // saveState writes into the same Bundle object kept in the field, and the next
            // onCreateDialog restores from it.
            mWebView.saveState(mWebViewState);

            // When the WebView has no window focus at save time, its history steps back one page
            // after the state has been saved.
            if(!mWebView.hasWindowFocus()) {
                mWebView.goBack();
            }
        }
        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }
    @Override
    public void onDone(View v) {
        super.onDone(v);
    }
    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }

    public void setTitle(int titleId) {
        mTitleId = titleId;
    }
    public void setUrl(String urlstr) {
        mUrl = urlstr;
    }
    public void setHeaderButton(boolean isback){
        mIsBack = isback;
    }
}
