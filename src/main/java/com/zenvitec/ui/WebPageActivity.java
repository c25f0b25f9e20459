/*
 * Hosts a WebView used to pick a web page. It loads a URL taken from the launching intent or
 * restored state, and lets the user navigate, type an address, choose a bookmark or scan a QR
 * code. On Done in editable mode it captures the visible page into the static capturedBlob and
 * returns the final URL and unit id in the result intent. Read-only mode just closes with
 * RESULT_CANCELED. The WebViewClient keeps _url, the address field, the back/forward buttons and
 * the Done button in step with page loads, and Done stays disabled while a page is loading. The
 * activity registers itself with UiCurrentActivityManager on create and resume, and unregisters on
 * pause.
 */
package com.zenvitec.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.qrcode.ScQRCodeReaderDialog;
import com.zenvitec.network.NwProxyAuthManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiImageButton;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.web.BookmarkListDialog;

public class WebPageActivity extends AppCompatActivity
{
	// key
	public static final String 	KEY_URL = "url";
	/**
	 * The same keys name the launching intent's extras, the saved instance state entries and the
	 * result intent's extras.
	 */
	public static final String 	KEY_UNITID = "unitId";
	public static final String 	KEY_IS_REPLACE = "isReplace";
	public static final String 	KEY_READ_ONLY = "readOnly";

	// attributes
	private WebView 			_webView;
	/**
	 * Holds the current page address. It is updated by finished loads and by the address field,
	 * returned on Done and opened by Open in Browser.
	 */
	private String 				_url;
	private EditText 			_editText;
	private ImageButton			_back, _forward;

	/**
	 * Null when launched without a unit id. It picks the title and decides whether the result
	 * carries KEY_UNITID.
	 */
	private String 				_unitId = null;
	private boolean				_isReplace;

	/**
	 * Read-only mode hides Cancel, renames Done to Close and makes Done close without capturing.
	 */
	private boolean				_readOnly;

	// captured page image handed to the caller
	public static Blob 			capturedBlob;

	private void
	enableButton( ImageButton btn, boolean enable )
	{
		btn.setEnabled( enable );
		// A disabled button is drawn at 30% opacity.
		btn.setAlpha( enable ? 1.0f : 0.3f);
	}

	private void
	enableButton( UiButtonHeader btn, boolean enable )
	{
		btn.setEnabled( enable );
		btn.setAlpha( enable? 1.0f : 0.3f);
	}
	
	@Override
	public void
	onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		NtStartup.initialize( this );
		UiCurrentActivityManager.getInstance().registerActivity( this );

		// On first creation the launching intent must carry extras; without them extras is null.
		Bundle extras = getIntent().getExtras();
		
		// A first launch reads the intent extras. A recreation reads the values written by
		// onSaveInstanceState, which writes them only when _url was non-null; otherwise the
		// strings come back null and the booleans false.
		if ( savedInstanceState == null ){
			// URL
			_url = extras.getString( KEY_URL );
			
			// UnitID
			_unitId = extras.getString( KEY_UNITID, null );
			
			// is Replace ?
			_isReplace = extras.getBoolean( KEY_IS_REPLACE );

			// Read-only ?
			_readOnly = extras.getBoolean( KEY_READ_ONLY );
		}else{
			_url = savedInstanceState.getString( KEY_URL );
			_unitId = savedInstanceState.getString( KEY_UNITID );
			_isReplace = savedInstanceState.getBoolean( KEY_IS_REPLACE );
			_readOnly = savedInstanceState.getBoolean( KEY_READ_ONLY );
		}

		setContentView( R.layout.activity_web_page );

		UiTextView tv = (UiTextView)findViewById( R.id.webpage_edit_title );
		if ( _unitId != null ){
			tv.setText( R.string.MMJNT_LSTR_OPEN_IN_BROWSER );
		} else {					
			tv.setText( R.string.Library_AddWebPage );
		}
		
		// show or hide cancel button, change done button title
		UiButtonHeader cancelBtn = (UiButtonHeader)findViewById( R.id.cancel );
		cancelBtn.setTextColor( getResources().getColor( R.color.button_header_blue ) );
		UiButtonHeader doneBtn = (UiButtonHeader)findViewById( R.id.done );
		if ( _readOnly ){
			cancelBtn.setVisibility( View.GONE );
			doneBtn.setTitle( R.string.Msg_CLOSE );
		}else{
			cancelBtn.setVisibility( View.VISIBLE );
		}
		
		// WebView
		_webView = (WebView)findViewById( R.id.web_view );

		// Done - Button not enabled until page load finished.
		enableButton( (UiButtonHeader )findViewById( R.id.done ), false );
		
		// Setup WebView
		WebSettings webSettings = _webView.getSettings();
		webSettings.setBuiltInZoomControls( true );
		webSettings.setLoadWithOverviewMode( true );
		webSettings.setJavaScriptEnabled( true );
		webSettings.setUseWideViewPort( true );
		_webView.setWebViewClient( new WebViewClient() {
			// Holds the last URL requested by the page, for use in proxy authentication.
			private String _requrl; 
			
			// enable Done button and set URL
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );
                // Runs after each finished load, redirects included, so Done returns the address
                // actually shown rather than the one typed.
                _url = url;
            	_editText.setText( url );
                // History changes only through loads, so back/forward availability is refreshed
                // here.
                enableButton( _back, _webView.canGoBack() );
    			enableButton( _forward, _webView.canGoForward() );
    			// Enable "Done" Button
    			enableButton( (UiButtonHeader)findViewById( R.id.done ), true );
            }
            // disable Done button
            public void onPageStarted( WebView view, String url, Bitmap favicon ){
            	super.onPageStarted( view, url, favicon );
    			// Disable "Done" Button
    			enableButton( (UiButtonHeader)findViewById( R.id.done ), false );
            }
            // shouldInterceptRequest is called on a background thread. Returning null lets the
            // WebView load the resource normally.
            public WebResourceResponse shouldInterceptRequest( WebView view, String url ){
            	// save URL
            	_requrl = url;
            	return null;
            }
            public void onReceivedHttpAuthRequest( WebView view, HttpAuthHandler handler, String host, String realm ){
            	// HTTP authentication is handed to the proxy auth manager together with the last
            	// requested URL.
            	NwProxyAuthManager.handleOnReceivedHttpAuthRequest( view, handler, host, realm, _requrl );
            } 
        } );
		
		_editText = (EditText)findViewById( R.id.text_url );
		_editText.setText( _url );
		_editText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			public boolean
			onEditorAction( TextView pTextView, int actionId, KeyEvent event )
			{
				// Accepts a hardware Enter key on ACTION_DOWN only, so each press loads once, and
				// the soft keyboard Go action, which arrives with a null event.
				if ( ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN ) ||
					 ( event == null && actionId == EditorInfo.IME_ACTION_GO ) )
				{
					// The typed text is loaded as is, with no scheme added.
					_url = pTextView.getText().toString();
					_webView.loadUrl( _url );

					InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( pTextView.getWindowToken(), 0 );
					return true;
				}
				return false;
			}
		} );
		_back = (ImageButton)findViewById( R.id.back );
		_back.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( _webView.canGoBack() ) {
					_webView.goBack();
				}
			}
		} );
		_forward = (ImageButton)findViewById( R.id.forward );
		_forward.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( _webView.canGoForward() ) {
					_webView.goForward();
				}
			}
		} );

		// bookmark button
		final UiImageButton btnBookmark = (UiImageButton)findViewById( R.id.bookmark );
		btnBookmark.setOnClickListener( new View.OnClickListener(){
			public void onClick( View view ){
				final BookmarkListDialog dlg = new BookmarkListDialog();
				// Pre-fills the dialog with the current page title and URL so the page can be
				// added as a bookmark.
				dlg.setAddedBookmarkName( _webView.getTitle() );
				dlg.setAddedBookmarkUrl( _webView.getUrl() );
				dlg.setOnBookmarkSelectedListener( new BookmarkListDialog.OnBookmarkSelected(){
					public void onBookmarkSelected( String url ){
						// The chosen URL is loaded in the WebView of the activity hosting the
						// dialog, reached through dlg.getActivity().
						dlg.dismiss();
						((WebPageActivity)dlg.getActivity())._webView.loadUrl( url );
					}
				} );
				dlg.show( getSupportFragmentManager(), "BookmarkList" );
			}
		} );

		// QR Code Reader button
		final UiImageButton btnQrcode = (UiImageButton)findViewById( R.id.qrCodeReader );
		btnQrcode.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				final ScQRCodeReaderDialog dlg = new ScQRCodeReaderDialog();
				dlg.setFromBrowser( true );
				dlg.setOnClosedListener( new UiDialog.OnClosedListener()
				{
					@Override
					public void onDialogClosed( String tag, Bundle args, boolean doneCommand )
					{
						// Only a close with done loads anything. A null QR text is ignored, and
						// any other text is loaded as a URL.
						if ( doneCommand )
						{
							String text = dlg.getQrCodeText();
							if ( text == null ) return;

							((WebPageActivity)dlg.getActivity())._webView.loadUrl( text );
						}
					}
				} );
				dlg.safeShow( "ScQRCodeReaderDialog" );
			}
		} );
		// This visibility is set again by the feature check further down, which runs later and
		// decides the final state.
		if ( !_readOnly && ( CmUtils.hasPermission( this, Manifest.permission.CAMERA ) ) ){
			btnQrcode.setVisibility( View.VISIBLE );
		}else{
			btnQrcode.setVisibility( View.GONE );
		}

		// Open in Browser button
		final UiImageButton btnOpenInBrowser = (UiImageButton)findViewById( R.id.openInBrowser );
		btnOpenInBrowser.setOnClickListener( new View.OnClickListener(){
			public void onClick( View view ){
				// Opens the current _url externally, launched from the activity
				// UiCurrentActivityManager reports as current. Nothing happens when there is none.
				Uri uri = Uri.parse( _url );
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				FragmentActivity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				if ( curActivity != null ){
					curActivity.startActivity( intent );
				}
			}
		} );
		btnOpenInBrowser.setVisibility( View.VISIBLE );

		// Done button
		findViewById( R.id.done ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ){

				// Hide Software Keyboard
				View focusView = getCurrentFocus();
				// Hides the soft keyboard before the activity finishes.
				if( focusView != null ){
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
					if ( inputMethodManager != null ){
						inputMethodManager.hideSoftInputFromWindow( focusView.getWindowToken(), 0 );
					}
				}

				// Editable mode captures the page and returns RESULT_OK. Read-only mode closes
				// with RESULT_CANCELED.
				if ( !_readOnly ){
					// Capture and finish.
					captureAndFinish();
				}else{
					// Finish
					setResult( RESULT_CANCELED, null );
					finish();
				}
			}
		} );

		// Cancel button
		findViewById( R.id.cancel ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				setResult( RESULT_CANCELED, null );
				finish();
			}
		} );

		// URL editing and bookmarks are allowed when the AppEditWebUnitUrl feature is available or
		// the user is a teacher. In that case the QR button then depends only on
		// AppUseQRCodeReader.
		if ( ! NtFeatureManager.getInstance().isAvailable( NtFeature.AppEditWebUnitUrl ) && !ScSchoolManager.sharedInstance().isTeacher() ){
			_editText.setEnabled( false );
			findViewById(  R.id.bookmark ).setVisibility( View.GONE );
			findViewById(  R.id.qrCodeReader ).setVisibility( View.GONE );
		}else{
			_editText.setEnabled( true );
			findViewById(  R.id.bookmark ).setVisibility( View.VISIBLE );

			if( NtFeatureManager.getInstance().isAvailable( NtFeature.AppUseQRCodeReader ) ){
				findViewById(  R.id.qrCodeReader ).setVisibility( View.VISIBLE );
			} else {
				findViewById(  R.id.qrCodeReader ).setVisibility( View.GONE );
			}
		}

		// Set URL
		if ( savedInstanceState == null )
		{
			// A fresh load starts with no history, so back and forward begin disabled.
			enableButton( _back, false );
			enableButton( _forward, false );
			_webView.loadUrl( _url );
		}
		else
		{
			// Restores the back/forward list that saveState wrote into the bundle.
			_webView.restoreState( savedInstanceState );
		}
	}

	public void onWindowAttributesChanged (WindowManager.LayoutParams params)
	{
		super.onWindowAttributesChanged( params );
	}

	/**
	 * capture the page image and return the result
	 */
	private void
	captureAndFinish()
	{
		try
		{
			// Captures the WebView's visible area through its drawing cache. The bitmap is turned
			// into a blob before destroyDrawingCache releases the cache.
			_webView.buildDrawingCache();
			capturedBlob = ImageUtils.createBlobFromBitmap( Bitmap.createBitmap( _webView.getDrawingCache() ) );
			_webView.destroyDrawingCache();

			// return values
			Intent intent = new Intent();
			intent.putExtra( KEY_URL, _url );
			// KEY_UNITID is added only when a unit id was given.
			if ( _unitId != null ) intent.putExtra( KEY_UNITID, _unitId ); 
			setResult( RESULT_OK, intent );		
			finish();
		}
		catch( Throwable th )
		{
			// On any failure, such as a null drawing cache, the error is logged and the activity
			// stays open with no result set.
			CmLog.error( th, "WebPageActivity.captureAndFinish" );
			return;
		}
	}

	@Override
	protected void
	onDestroy()
	{
		super.onDestroy();
		
		if ( _webView != null ){
			// Stops loading and detaches both clients before blanking the page, so callbacks from
			// the WebView no longer reach this activity.
			_webView.stopLoading();
			_webView.setWebChromeClient( null );
			_webView.setWebViewClient( null );
			_webView.loadUrl( "about:blank" );
			_webView = null;
		}
		
	}
	
	@Override
	protected void
	onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );		
		// The WebView history is always saved. The four keys are written only when _url is
		// non-null.
		_webView.saveState( outState );
		if ( _url != null ){
			outState.putString( KEY_URL, _url );
			outState.putString( KEY_UNITID, _unitId );
			outState.putBoolean( KEY_IS_REPLACE, _isReplace );
			outState.putBoolean( KEY_READ_ONLY, _readOnly );
		}
	}

	@Override
	public void
	onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	@Override
	protected void
	onResume()
	{
		super.onResume();
		// Registers again on each resume because onPause unregisters.
		UiCurrentActivityManager.getInstance().registerActivity( this );
	}

	@Override
	protected void
	onPause()
	{
		super.onPause();
		// All UiDialog dialogs are dismissed only when the activity is finishing, not on a plain
		// pause.
		if ( isFinishing() )
		{
			UiDialog.dismissAllDialogs();
		}
		UiCurrentActivityManager.getInstance().unregisterActivity( this );
	}
}
