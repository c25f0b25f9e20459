/*
 * Shows a store page inside a library dialog and rebuilds it on every step of a loading state
 * machine. The current step is kept in m_pageDic under "g_pageStatus", and configurePage clears
 * the view and builds the layout for that step. The requesting steps start asynchronous
 * connections or a background task. Their callbacks (getAllPagesResponce, getPageResponce,
 * loginResponce and the maintenance task) write a new status, and a new error message where there
 * is one, and then call configurePage again. A status code of 1 sends the flow through a login
 * connection that reissues the original request afterwards. Taps on the finished product page are
 * passed to the ILibraryStorePageViewHandler that owns the page list and downloads.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiAsyncImageView;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * m_pageDic is the single shared map for status, page metadata and fetched products, so layout
 * code, network callbacks and click handlers all read the same keys.
 */
public class LibraryStorePageView extends LibraryPageView {
	/**
	 * Passed to TextView.setTextSize with one float argument, so these are scaled sp values rather
	 * than pixels.
	 */
	static final float	FONT_SIZE_CART			= 14;
	static final float	FONT_SIZE_PAGETITLE		= 18;
	static final float	FONT_SIZE_TITLE			= 16;
	static final float	FONT_SIZE_COMMENT		= 14;

	/**
	 * Handed straight to setPadding as raw pixels, unlike the 8dp paddings converted through
	 * CmUtils.dipToPx. TITLE_MARGIN_TOP pads both above and below a product title, and
	 * THUMBNAIL_MARGIN_TOP pads below a product comment.
	 */
	static final int	PRODUCT_MARGIN			=15;
	static final int	TITLE_MARGIN_TOP		=10;
	static final int	THUMBNAIL_MARGIN_TOP	=15;
	static final int	COMMENT_MARGIN_TOP		=10;

	/**
	 * Returned by getBasicThumbnailSize as a square 100 by 100 base.
	 */
	public  static final int	THUMBNAIL_WIDTH 			= 100;
	public  static final int	THUMBNAIL_HEIGHT 			= 100;
	
	/**
	 * Grid column counts: 3 on tablets and in portrait, 5 in landscape on smaller screens.
	 */
	static final int	THUMBNAIL_HORIZONTAL_MAX 	 	= 5;
	static final int	THUMBNAIL_HORIZONTAL_MAX_PORTRAIT = 3;

	/**
	 * Drives the message shadow: blur radius TEXT_THICKNESS+1 = 6, offset 5 pixels right and down.
	 */
	static final int 	TEXT_THICKNESS 	=5;

	/**
	 * Recreated empty each time the product page is built; getProductPrice runs only when it holds
	 * at least one entry afterwards.
	 */
	HashMap<String,Map<String,Object>> m_priceCtrlDic;
	/**
	 * Each field holds the one in-flight request of its kind so onWindowVisibilityChanged can stop
	 * it. Every response callback sets its own field to null before acting.
	 */
	LibraryURLConnectionForGetAllPages	m_connGetAllPages;
	LibraryURLConnectionForGetPage	m_connGetPage;
	LibraryURLConnectionForLogin	m_connLogin;

	/**
	 * Only forwards the context; the content is built later in createContents.
	 */
	public LibraryStorePageView(Context context) {
		super(context);
	}

	@Override
	public void createContents(Context ctx, ILibraryPageViewHandler handler, Map<String, Object> pageData, int width, int height){
		
		// Width is fixed and height wraps its content, while setMinimumHeight keeps the page at
		// least as tall as the given height even when the content is short.
		setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
		setMinimumHeight(height);
		
		m_connLogin			= null;
		m_connGetAllPages	= null;
		m_connGetPage		= null;
		
		// The caller's map is kept by reference, not copied, so status and data written later are
		// visible to the caller. getAllPagesResponce refills this same object in place.
		m_pageDic = pageData;
		m_partViewArray	 = new ArrayList<LibraryPartView>();
		
		init(handler, width, height);
		
		setBackgroundColor(Color.argb(255, 245, 245, 245));
		
		// Builds whatever the incoming "g_pageStatus" asks for, which may at once start a request.
		configurePage(ctx);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		
		// Losing visibility destroys every pending connection, so a late response does not rebuild
		// a page that is no longer shown.
		if( visibility != View.VISIBLE ){
			if( m_connLogin != null ){
				m_connLogin.destory();
			}
			if( m_connGetAllPages != null ){
				m_connGetAllPages.destory();
			}
			if( m_connGetPage != null ){
				m_connGetPage.destory();
			}
		}
	}
	
	@Override
	protected int getHorizontalMaxCount() {
		
		// Tablets get the portrait count of 3 whatever the orientation; only non-tablets in
		// landscape get 5.
		if( CmUtils.isTabletSize( UiCurrentActivityManager.getInstance().getCurrentActivity() ) ){
			return THUMBNAIL_HORIZONTAL_MAX_PORTRAIT;
		}
		
		return isPortrait()?THUMBNAIL_HORIZONTAL_MAX_PORTRAIT:THUMBNAIL_HORIZONTAL_MAX;
	}

	@Override
	protected Size getBasicThumbnailSize() {
		return new Size( THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT );
	}
	
	@Override
	void configurePage(Context ctx) {
		// The context argument is unused; each entry point ends in configurePage(String) with a
		// null message.
		configurePage();
	}
	void configurePage() {
		configurePage( (String) null );
	}
	void configurePage( final String errMsg ) {
		// Removing all children first makes each status show exactly one page, and an old page's
		// views and listeners are dropped before the new one is added.
		removeAllViews();
		
		// Without the dialog activity no views can be created, so the page is left empty.
		if( m_handler.getDlgActivity() == null ){
			return;
		}

		LbConstants.StorePageStatus	pageStatus =(LbConstants.StorePageStatus) m_pageDic.get("g_pageStatus");
		
		// Steps that only show a spinner also start the next request; finished steps build static
		// layouts. The error message reaches only the failure page.
		switch( pageStatus ){
		case SERVER_MAINTENANCE_CHECKING:
			configureServerMaintenanceCheckingPage();	// サーバメンテナンスチェック中
			break;
		
		case INDEX_DATA_REQUESTING:
			configureIndexDataRequestingPage();	// インデックスデータ取得中
			break;
		
		case INDEX_DATA_COMPLETED:
			configureIndexDataCompletedPage();	// インデックスデータ取得済み
			break;
			
		case PAGE_DATA_REQUESTING:
			configurePageDataRequestingPage();	// 各ページのデータ取得中
			break;
			
		case PAGE_DATA_COMPLETED:	// 各ページの取得完了
			configurePageDataCompletedPage();
			break;
			
		case PAGE_DATA_NOTHING:		// データが空だった
			configurePageDataNothingPage();
			break;
			
		case SERVER_MAINTENANCE:			// サーバメンテ中
			// Maintenance uses the failure layout with maintenance=true, which shows the server's
			// message but no retry button.
			configureRequestFailedPage( errMsg, true );
			return ;
			
		case INDEX_REQUEST_FAILED:			// インデックスデータ取得失敗
		case PAGE_REQUEST_FAILED:	// 各ページのデータ取得失敗
		// Index and page failures, and any status not listed above, show the failure page with a
		// retry button.
		default:
			configureRequestFailedPage( errMsg, false );
			break;
		}
	}

	/**
	 * createBtn builds buttons for Download and Purchase and returns null for other values, while
	 * its click listener also routes Trial to onTrialBtnClick.
	 */
	static enum btnType{
		Download,
		Trial,
		Purchase,
	}

	/**
	 * Builds the shared waiting screen used by the maintenance check and both requesting steps: a
	 * progress spinner centred between two spacers, with the message resource below it.
	 */
	void createMessagePanel( final int msgResID ){
		final FragmentActivity dlgActivity = m_handler.getDlgActivity();
		Resources res = this.getResources();

		// 8dp converted to pixels and rounded, so the padding looks the same across screen
		// densities.
		int padding = Math.round(CmUtils.dipToPx(8)); // Define default padding value for each view, 8dp
		int paddingVertical = Math.round(CmUtils.dipToPx(8)); // Define default padding value for each view, 8dp
		LinearLayout window=new LinearLayout(dlgActivity);
		FrameLayout.LayoutParams lpWindow=new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		lpWindow.gravity=Gravity.CENTER;
		addView(window,lpWindow);

		LinearLayout panel=new LinearLayout(dlgActivity);
		panel.setOrientation( LinearLayout.VERTICAL );
		panel.setPadding(padding,paddingVertical,padding,paddingVertical);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		window.addView(panel,lp);

		LinearLayout topLine=new LinearLayout(dlgActivity);
		topLine.setOrientation( LinearLayout.HORIZONTAL );
		lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		panel.addView( topLine, lp );
		{
			// 左の空きスペース
			LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(0
					, 1, 1 );
			View view = new View(dlgActivity);
			topLine.addView(view,lParams);
		}
		{
			// Both spacers have width 0 and weight 1, so they split the leftover row width equally
			// and keep the spinner centred.
			ProgressBar progressBar = new ProgressBar(dlgActivity);
			lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			lp.topMargin = 5;
			topLine.addView( progressBar, lp );
		}
		{
			// 右の空きスペース
			LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(0
				, 1, 1 );
			View view = new View(dlgActivity);
			topLine.addView(view,lParams);
		}

		TextView title=new TextView(dlgActivity);
		title.setText( res.getString( msgResID ) );
		title.setTextColor( Color.GRAY );
		// Half-transparent grey shadow, blur 6 and offset 5 by 5 pixels.
		title.setShadowLayer( TEXT_THICKNESS+1, TEXT_THICKNESS, TEXT_THICKNESS, 0x80808080 );
		title.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
		title.setTextSize(FONT_SIZE_CART);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 5;
		panel.addView(title,lp);
	}

	// =========================================================================
	// サーバのメンテナンス状態を確認
	void configureServerMaintenanceCheckingPage() {
		// Starts the first step of the flow. The spinner appears at once, and a background task
		// asks the cloud service whether the server is in maintenance. It then moves the page
		// either to SERVER_MAINTENANCE or on to INDEX_DATA_REQUESTING.
		createMessagePanel(R.string.Library_Store_Connecting);
		
		// The global wait screen is held off while the page shows its own spinner. Each path below
		// turns it back on: the finally block on the UI thread, or the catch block when the task
		// cannot be launched.
		CmTaskManager.getInstance().suppressWaitScreen( true );
		
		final AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// Runs on a pool thread, so the blocking service call does not hold up the UI.
				final CsGetMaintenanceInfoResponse mcheckResult = CsCloudService.executeGetMaitenanceInfoWitParams( 
						new CsGetMaintenanceInfoParam( false )
						);
				
				// The outcome changes views, so it is posted back to the UI thread before the
				// status is written and the page rebuilt.
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable(){
					@Override
					public void run() {
						
						try{
							m_pageDic.remove("g_pageStatus");
							// A null response counts as not in maintenance, so the flow goes on to
							// the index request; only a response flagged isUnderMaintenance stops
							// it.
							if( mcheckResult != null && mcheckResult.isUnderMaintenance ){
								m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.SERVER_MAINTENANCE );
								configurePage( mcheckResult.maintMessage );
							}else{
								// Writing INDEX_DATA_REQUESTING and calling configurePage is what
								// starts the index request.
								m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.INDEX_DATA_REQUESTING );
								configurePage();
							}
						}finally{
							CmTaskManager.getInstance().suppressWaitScreen( false );
						}
					}
				});
				return null;
			}
		};
		try
		{
			// THREAD_POOL_EXECUTOR lets this check run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}catch( Exception e ){
			// If the task cannot start, the page shows the maintenance form with no message and no
			// retry button, and the wait screen is turned back on.
			m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.SERVER_MAINTENANCE );
			configurePage();
			CmTaskManager.getInstance().suppressWaitScreen( false );
		}
	}
	
	// =========================================================================
	// ページに関する基準となるURLからインデックスデータのリクエスト
	void configureIndexDataRequestingPage() {
		// Shows the index spinner and starts the request for the list of all store pages. The
		// result comes back through getAllPagesResponce.
		createMessagePanel(R.string.Library_Store_Index_Loading);
		
		// リクエスト用URLConnectionをNewしてリクエストを投げる
		LibraryURLConnectionForGetAllPages	conn = getAllPagesClass();
		conn.requestAsync();
		
		// Stored so the request can be destroyed when the window is hidden.
		m_connGetAllPages		= conn;
	}
	
	/**
	 * Protected factory used both here and after login, so a subclass overriding it changes both
	 * places where the index request is made.
	 */
	protected LibraryURLConnectionForGetAllPages getAllPagesClass() {
		return new LibraryURLConnectionForGetAllPages( this );
	}		

	/**
	 * Carried by the login connection and handed back to loginResponce so it knows which request
	 * to reissue once authentication ends.
	 */
	static public enum NextRequest{
		GetAllPages,
		GetPage,
	}
	
	// ログインの結果通知
	// 認証が成功すれば引き続き次のリクエストを発行、失敗したらエラーページを表示
	public void loginResponce( boolean result, NextRequest nextRequest, int httpStatusCode, String errMsg ){
		// The login has finished, so nothing is left for onWindowVisibilityChanged to destroy.
		m_connLogin = null;
   	   	// On success the status is not changed, so the spinner page already on screen stays while
   	   	// the reissued request runs.
   	   	if( result ){
   	   		switch( nextRequest ){
   	   		case GetAllPages:
   	   			// 基準URLからインデックスデータを取得
   	   			LibraryURLConnectionForGetAllPages	connGetAllPages = getAllPagesClass();
   	   			connGetAllPages.requestAsync();
		   		m_connGetAllPages = connGetAllPages;
		   		break;
		   	case GetPage:
		   		// 各ページのリクエスト
		   		LibraryURLConnectionForGetPage	connGetPage = new LibraryURLConnectionForGetPage( this );
		   		connGetPage.requestAsync();
		   		m_connGetPage = connGetPage;
		   		break;
   	   		}
   	   	}else{
   	   		switch( nextRequest ){
   	   		case GetAllPages:
   	   			// On failure each request kind moves to its own failed status, so the retry button
   	   			// later returns to the same step: an index failure retries the index, a page
   	   			// failure retries the page.
   	   			m_pageDic.remove("g_pageStatus");
   	   			m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.INDEX_REQUEST_FAILED );
   	   			configurePage( errMsg );
   	   			break;
   	   		case GetPage:
   	   			m_pageDic.remove("g_pageStatus");
   	   			m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.PAGE_REQUEST_FAILED );
   	   			configurePage( errMsg );
   	   			break;
   	   		default:
   	   		}
   	   	}
	}

	// 商品メニューページの一覧インデックスデータのダウンロード完了
	public void getAllPagesResponce( final List<Object> storePageDataArray, final int httpStatusCode, String errMsg ) {
   	   	// Status 1 asks for authentication. The login is started with GetAllPages as the
   	   	// follow-up, and this method returns without touching the page.
   	   	m_connGetAllPages = null;
   	   	if( httpStatusCode == 1 ){
   	   		// 認証要求
   	   		LibraryURLConnectionForLogin	connLogin = new LibraryURLConnectionForLogin( this, NextRequest.GetAllPages );
   	   		connLogin.requestAsync();
   	   		m_connLogin	= connLogin;
   	   		return ;
   	   	}
   	   	
   	    // No handler is left to read, so the response is dropped.
   	    if( m_handler == null ){
   	    	return;
   	    }
		
   	   	// Example with three pages: entry 0 fills this view's map, and the other two are removed
   	   	// from the list and passed to appendStorePage. With one page the list is empty after
   	   	// removal and nothing is appended.
   	   	if( storePageDataArray != null ){
   	   		// 先頭ページをm_pageDicとしてコピーし、１ページ目のデータをリクエスト
   	   		Map<String,Object> pageDic = (Map<String,Object>) storePageDataArray.get( 0 );
   	   		// The map is cleared first so no key from the loading state survives. configurePage
   	   		// then switches on whatever "g_pageStatus" the first entry carries.
   	   		m_pageDic.clear();
   	   		for( String key : pageDic.keySet() ){
   	   			m_pageDic.put( key, pageDic.get(key) );
   	   		}
   	   		// This removes from the caller's list object itself, so the handler receives the list
   	   		// without the first page.
   	   		storePageDataArray.remove( 0 );
   	   		if( storePageDataArray.size() > 0 ){
   	   			((ILibraryStorePageViewHandler) m_handler).appendStorePage( storePageDataArray );
   	   		}
   	   		configurePage();
   	   	}else{
   	   		// A null list is the failure signal, and errMsg is shown on the failure page.
   	   		m_pageDic.remove("g_pageStatus");
   	   		m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.INDEX_REQUEST_FAILED );
   	   		configurePage( errMsg );
   	   	}
	}

	// =========================================================================
	// アイテム一覧取得済み
	// セレクトメニューページを表示
	void configureIndexDataCompletedPage() {
		// Lists every store page as a full-width button. The button's tag is the page's index in
		// the handler's list, and tapping it asks the handler to navigate there.
		int padding = Math.round(CmUtils.dipToPx(8)); // Define default padding value for each view, 8dp
		int paddingVertical = Math.round(CmUtils.dipToPx(8)); // Define default padding value for each view, 8dp
		
		final FragmentActivity dlgActivity = m_handler.getDlgActivity();
		LinearLayout window=new LinearLayout(dlgActivity);
		window.setOrientation( LinearLayout.VERTICAL );
		window.setPadding(padding,paddingVertical,padding,paddingVertical);
		FrameLayout.LayoutParams lpWindow=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		addView(window,lpWindow);

		List<Object> storePageDataArray = ((ILibraryStorePageViewHandler) m_handler).getStorePageDataArray();
		int count = storePageDataArray.size();
		// ボタンのスタイル（先頭・中間・末尾で角丸の位置が変わる）
		int roundCorner = (count > 1)? 13 : 1;
		for( int index = 0; index < count; index++ ){
			final Map<String,Object>	pageData = (Map<String,Object>)storePageDataArray.get( index );
			final UiButton	pageBtn = new UiButton( roundCorner, dlgActivity );
			pageBtn.setOnClickListener( new View.OnClickListener(){
			
				@Override
				public void onClick(View v) {
					((ILibraryStorePageViewHandler) m_handler).navigationStorePage( (Integer)pageBtn.getTag() );
				}
			});
			pageBtn.setMainTitle( (String)pageData.get("g_pageTitle") );
			// The index is read back from the tag inside the click listener above, so the tag and
			// the list position must stay in step.
			pageBtn.setTag( index );
			window.addView( pageBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
			roundCorner = (index == count-2)? 15 : 14;
		}
	}

	// =========================================================================
	// ページに関するのデータのリクエスト
	void configurePageDataRequestingPage() {
		// Shows the page spinner and starts the request for this page's products. The result comes
		// back through getPageResponce.
		createMessagePanel(R.string.Library_Store_Page_Loading);
				
		// リクエスト用URLConnectionをNewしてリクエストを投げる
		LibraryURLConnectionForGetPage	conn = new LibraryURLConnectionForGetPage( this );
		conn.requestAsync();
		
		m_connGetPage			= conn;
	}

	// 商品メニューページのリクエスト完了通知
	// 成功したらアイテム一覧を作成、失敗したらエラーページを表示
	public void getPageResponce( List<Object> productsArray, int httpStatusCode, String errMsg ){
   	   	// Status 1 starts a login with GetPage as the follow-up and leaves the spinner up. There
   	   	// is no null-handler check here, unlike getAllPagesResponce.
   	   	m_connGetPage = null;
   	   	if( httpStatusCode == 1 ){
   	   		// 認証要求
   	   		LibraryURLConnectionForLogin	connLogin = new LibraryURLConnectionForLogin( this, NextRequest.GetPage );
   	   		connLogin.requestAsync();
   	   		m_connLogin	= connLogin;
   	   		return ;
   	   	}
   	    
		// Any non-null list, even an empty one, is stored and moves the page to
		// PAGE_DATA_COMPLETED; an empty list gives a page with only its title.
		if( productsArray != null ){
			// HashMapにデータを控え、レイアウトし直す
			m_pageDic.remove("g_productsArray");
			m_pageDic.put( "g_productsArray", productsArray );
			m_pageDic.remove("g_pageStatus");
			m_pageDic.put( "g_pageStatus", LbConstants.StorePageStatus.PAGE_DATA_COMPLETED );
			configurePage();
		}else{
			// データの取得に失敗
   	   		m_pageDic.remove("g_pageStatus");
   	   		m_pageDic.put("g_pageStatus", LbConstants.StorePageStatus.PAGE_REQUEST_FAILED );
			configurePage( errMsg );
		}
	}

	// =========================================================================
	// コンテンツエリアの作成
	void configurePageDataCompletedPage() {
		
		// Builds the product page in one vertical column. It adds the page title with a 2-pixel
		// rule if there is a title. For each product it adds a separator (from the second product
		// on), the title, a right-aligned Download button, the comment, and a grid of part
		// thumbnails with getHorizontalMaxCount columns.
		final FragmentActivity dlgActivity = m_handler.getDlgActivity();

		int padding = Math.round(CmUtils.dipToPx(8)); // Define default padding value for each view, 8dp
		int paddingVertical = Math.round(CmUtils.dipToPx(8)); // Define default padding value for each view, 8dp
		
		int horizontalMaxCount		= getHorizontalMaxCount();
		// With a thumbnail width of 100, the gap is 10 and each image is built 100 - 2*10 = 80
		// pixels square.
		final int thumbnailGap		= m_thumbnailSize.width / 10;
		
		LinearLayout window=new LinearLayout(dlgActivity);
		window.setOrientation( LinearLayout.VERTICAL );
		window.setPadding(padding,paddingVertical,padding,paddingVertical);
		FrameLayout.LayoutParams lpWindow=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		addView(window,lpWindow);

		// ページタイトル
		String pageTitle = (String) m_pageDic.get("g_pageTitle");
		// An empty or missing title leaves out both the heading and its rule.
		if( pageTitle != null && pageTitle.length() > 0 ){
			TextView title=new TextView(dlgActivity);
			title.setText( pageTitle );
			title.setTextColor( Color.argb(255, 50, 58, 69) );
			title.setTextSize(FONT_SIZE_PAGETITLE);
			title.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setPadding( 0, 0, 0, PRODUCT_MARGIN );
			window.addView(title,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// タイトル部下線
			View	zline	= new View( dlgActivity );
			zline.setBackgroundColor( Color.argb(255, 210, 210, 210) );
			zline.setPadding( 0, 0, 0, PRODUCT_MARGIN );
			window.addView(zline,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		}
		
		// プロダクトごとに追加
		m_priceCtrlDic = new HashMap<String,Map<String,Object>>();
		List<Map<String,Object>>	productsArray = (List<Map<String,Object>>) m_pageDic.get("g_productsArray");
		if( productsArray != null ){
			int productIndex = 0;
			for( final Map<String,Object> productData : productsArray ){
				// プロダクト間下線
				if( productIndex > 0 ){
					View	zline	= new View( dlgActivity );
					zline.setBackgroundColor( Color.argb(255, 210, 210, 210) );
					zline.setPadding( 0, PRODUCT_MARGIN, 0, PRODUCT_MARGIN );
					window.addView(zline,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2));
				}
				
				// プロダクトタイトル
				String productTitle = (String) productData.get("p_title");
				if( productTitle != null && productTitle.length() > 0 ){
					TextView title=new TextView(dlgActivity);
					title.setText( productTitle );
					title.setTextColor( Color.argb(255, 50, 58, 69) );
					title.setTextSize(FONT_SIZE_TITLE);
					title.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
					title.setGravity(Gravity.LEFT);
					title.setPadding( 0, TITLE_MARGIN_TOP, 0, TITLE_MARGIN_TOP );
					window.addView(title,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				
				// 購入ボタンの領域を作成
				HashMap<String,Object>	priceDic = new HashMap<String,Object>();
				LinearLayout buttonLayer = new LinearLayout(dlgActivity);
				buttonLayer.setOrientation( LinearLayout.HORIZONTAL );
				window.addView( buttonLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
				{
					// 左の空きスペース
					LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(0
							, 1, 1 );
					View view = new View(dlgActivity);
					buttonLayer.addView(view,lParams);
				}
				// ボタン
				buttonLayer.addView(createBtn( dlgActivity, btnType.Download, productIndex ) );
				
				// 説明文
				String comment = (String)productData.get("p_comment");
				if( comment != null && comment.length() > 0 ){
					TextView txt=new TextView(dlgActivity);
					txt.setText( comment );
					txt.setTextColor( Color.argb(0xcc, 0, 0, 0) );
					txt.setTextSize(FONT_SIZE_COMMENT);
					txt.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
					txt.setGravity(Gravity.LEFT);
					txt.setPadding( 0, 0, 0, THUMBNAIL_MARGIN_TOP );
					window.addView(txt,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				
				// アイテムを表示するエリア
				GridLayout layer=new GridLayout(dlgActivity);
				// Parts wrap onto a new row after horizontalMaxCount items, e.g. 7 parts in 3
				// columns make rows of 3, 3 and 1.
				layer.setColumnCount( horizontalMaxCount );
				layer.setPadding(0,paddingVertical,0,paddingVertical);
				window.addView(layer,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// 各アイテムの表示
				List<Map<String,Object>> partsArray = (List<Map<String, Object>>) productData.get("p_partsArray");
				int itemIndex = 0;
				for( Map<String,Object> item : partsArray ){
					
					int thumW = m_thumbnailSize.width;
					thumW -= thumbnailGap*2;

					// アイテムレイアウトを作成
					LinearLayout itemLay=new LinearLayout(dlgActivity);
					itemLay.setOrientation( LinearLayout.VERTICAL );
					GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
					lp.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					itemLay.setLayoutParams(lp);
					layer.addView(itemLay,lp);

					// アイテムの表示
					View imageView = createImageView( dlgActivity, thumW, (String)item.get("imagePath") );

					// タッチされたらダウンロード
					final LbConstants.DownloadMode downloadMode = LbConstants.DownloadMode.Download;
					final int productIndexFinal = productIndex;
					final int itemIndexFinal	= itemIndex;
					imageView.setOnClickListener( new OnClickListener(){

						@Override
						public void onClick(View v) {
							onThumbnailTap( v, productIndexFinal, itemIndexFinal, downloadMode );
						}
						
					});
					// Built at thumW, but width and height are then set to the full thumbnail
					// width. The container cell is 100 square while the image inside is 80,
					// leaving room for the drop-shadow background.
					LinearLayout.LayoutParams lpi=new LinearLayout.LayoutParams(thumW,thumW);
					lpi.width  = m_thumbnailSize.width;
					lpi.height = m_thumbnailSize.width;
					itemLay.addView(imageView,lpi);
					
					// アイテムタイトル
					String title = (String)item.get("title");
					if( title != null && title.length() > 0 ){
						TextView textView = new TextView(dlgActivity);
						textView.setText( title );
						textView.setTextColor( Color.DKGRAY );
						textView.setTextSize(FONT_SIZE_COMMENT);
						textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
						// The caption is limited to the image width thumW, so long titles wrap
						// under the image instead of widening the cell.
						LinearLayout.LayoutParams lpTitle=new LinearLayout.LayoutParams(thumW,FrameLayout.LayoutParams.WRAP_CONTENT);
						lpTitle.gravity = Gravity.CENTER_HORIZONTAL;
						itemLay.addView(textView,lpTitle);
					}
					
					itemIndex++;
				}
				
				productIndex++;
			}
		}
		
		if( m_priceCtrlDic.size() > 0 ){
			// Price lookup runs only once all products are laid out, and only if some product
			// registered a price entry.
			getProductPrice();
		}
	}

	/**
	 * Null is reported as not owned without asking the manager. Only a search result above 0
	 * counts as found, so a result of 0 or below returns false.
	 */
	protected boolean containProduct( String productId ){
		if( productId == null ){
			return false;
		}

		LbLibraryItemManager mng = LbLibraryItemManager.getInstance();
		if( mng.searchItemByProductId( productId ) > 0 ){
			return true;
		}

		return false;
	}

	/**
	 * Used by onThumbnailTap to choose between selecting a part already present and downloading
	 * it.
	 */
	protected boolean isDownloadedContents( String partId ){
		return LbLibraryItemManager.getInstance().existsItem( partId );
	}


	/**
	 * Protected so a subclass can return its own answer; here trials are always allowed.
	 */
	protected boolean canTrial(){
		return true;
	}

	View createBtn( Context context, final btnType type, final int productIndex ){
		return createBtn( context, type, productIndex, null );
	}
	
	/**
	 * Picks the UiButton style and label from the type, tags the button with productIndex, and
	 * routes a click to the handler for the type captured here. Only a Purchase button with a
	 * non-null ctrlDic is also recorded, under "purchaseBtn".
	 */
	View createBtn( Context context, final btnType type, final int productIndex, final Map<String,Object> ctrlDic ){
		int	style;
		int strId;
		switch( type ){
		case Download:
			style = 0;
			strId = R.string.Library_Store_DownloadBtn;
			break;
		case Purchase:
			style = 7;
			strId = R.string.Library_Store_PurchaseBtn;
			break;
		default:
			return null;
		}
		
		Resources res = getResources();
		UiButton button= new UiButton( style, context );
		button.setMainTitle( res.getString(strId) );
		button.setTag( productIndex );
		button.setOnClickListener( new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				switch( type ){
				case Download:
					onDownloadBtnClick( (UiButton)v );
					break;
				case Trial:
					onTrialBtnClick( (UiButton)v );
					break;
				case Purchase:
					onPurchaseBtnClick( (UiButton)v );
					break;
				}
			}
		});
		
		if( type == btnType.Purchase ){
			if( ctrlDic != null ){
				ctrlDic.put("purchaseBtn", button );
			}			
		}

		return button;
	}
	
	/**
	 * Returns an outer RelativeLayout holding a centred drop-shadow layer, which wraps an iconSize
	 * square image. Example with a thumbnail width of 100 and iconSize 80: margin is 2, the image
	 * is padded by 2, and the bitmap is requested at 76 by 76 on the shared thumbnail executor.
	 */
	protected View createImageView( Context context, final int iconSize, final String imgPath )
	{
		final int margin = m_thumbnailSize.width / 50;

		RelativeLayout container = new RelativeLayout( context );

		RelativeLayout	imgBack = new RelativeLayout( context );
		imgBack.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(imgBack, params);
		
		UiAsyncImageView imageView = new UiAsyncImageView( context );
		Size	imgSize = new Size( iconSize-margin*2, iconSize-margin*2 );
		imageView.loadImageURL(imgPath, imgSize, LibraryViewDialog.getThumbnailThreadPoolExecutor());
		imageView.setBackgroundColor(Color.WHITE);

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setPadding( margin, margin, margin, margin );
		imgBack.addView(imageView,new RelativeLayout.LayoutParams(iconSize, iconSize));

		// The container, not the inner image, is returned, so the caller's click listener covers
		// the whole thumbnail area.
		return container;
	}	
	
	// =========================================================================
	// データが空だった
	// エラーページを表示
	void configurePageDataNothingPage() {
		// Static empty-data page with a fixed message and no retry button.
		final FragmentActivity dlgActivity = m_handler.getDlgActivity();
		Resources res = this.getResources();
		
		LinearLayout window=new LinearLayout(dlgActivity);
		FrameLayout.LayoutParams lpWindow=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		lpWindow.gravity=Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		addView(window,lpWindow);
		
		LinearLayout panel=new LinearLayout(dlgActivity);
		panel.setOrientation( LinearLayout.VERTICAL );
		panel.setPadding( 5, 5, 5, 5 );
		window.addView(panel,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		{
			TextView descView = new TextView(dlgActivity);
			descView.setText( res.getString( R.string.Library_Store_Page_Nothing) );
			descView.setTextColor( Color.argb(255, 50, 58, 69) );
			descView.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
			descView.setTextSize( FONT_SIZE_TITLE );
			descView.setGravity(Gravity.CENTER_HORIZONTAL);
			panel.addView(descView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	// =========================================================================
	// エラーページを表示
	void configureRequestFailedPage( final String errMsg, final boolean maintenance ) {
		// Always shows the generic access-failed text. Any non-empty errMsg from the server
		// appears below it in grey. The retry button is added only when maintenance is false.
		final FragmentActivity dlgActivity = m_handler.getDlgActivity();
		Resources res = this.getResources();
		
		LinearLayout window=new LinearLayout(dlgActivity);
		FrameLayout.LayoutParams lpWindow=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		lpWindow.gravity=Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		addView(window,lpWindow);

		LinearLayout panel=new LinearLayout(dlgActivity);
		panel.setOrientation( LinearLayout.VERTICAL );
		panel.setPadding( 5, 5, 5, 5 );
		window.addView(panel,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		{
			TextView descView = new TextView(dlgActivity);
			descView.setText( res.getString( R.string.Library_Store_Access_Failed) );
			descView.setTextColor( Color.argb(255, 50, 58, 69) );
			descView.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
			descView.setTextSize( FONT_SIZE_TITLE );
			descView.setGravity(Gravity.CENTER_HORIZONTAL);
			panel.addView(descView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		if( errMsg != null && errMsg.length() > 0 ){
			TextView descView=new TextView(dlgActivity);
			descView.setText( errMsg );
			descView.setTextColor( Color.GRAY );
			descView.setTextSize( FONT_SIZE_COMMENT );
			descView.setGravity(Gravity.CENTER_HORIZONTAL);
		    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    lp.topMargin = 5;
		    panel.addView(descView,lp);
		}

		// The retry button is centred by weight-1 spacers on both sides, like the spinner row.
		if( maintenance == false ){
			LinearLayout buttonLayer = new LinearLayout(dlgActivity);
			buttonLayer.setOrientation( LinearLayout.HORIZONTAL );
			panel.addView( buttonLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			{
				// 左の空きスペース
				LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(0
						, 1, 1 );
				View view = new View(dlgActivity);
				buttonLayer.addView(view,lParams);
			}
			
			// ボタン
			Button btn=new Button(dlgActivity);
			btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					onRetryButtonClicked();
				}
			});
			btn.setText( res.getString( R.string.Library_Store_Access_RetryBtn) );
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 5;
			buttonLayer.addView(btn,lp);
			
			{
				// 右の空きスペース
				LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(0
						, 1, 1 );
				View view = new View(dlgActivity);
				buttonLayer.addView(view,lParams);
			}
		}
	}

	// =========================================================================
	// エラーページでリトライボタンが選択された
	// =========================================================================
	void onRetryButtonClicked( ){
		// INDEX_REQUEST_FAILED goes back to the index request; any other status, including
		// PAGE_REQUEST_FAILED, goes to the page request. Rebuilding with the new status is what
		// sends the request again.
		LbConstants.StorePageStatus pageStatus = (LbConstants.StorePageStatus)m_pageDic.get("g_pageStatus");

		if( pageStatus == LbConstants.StorePageStatus.INDEX_REQUEST_FAILED ){
			pageStatus = LbConstants.StorePageStatus.INDEX_DATA_REQUESTING;
			
		}
		else{
			pageStatus = LbConstants.StorePageStatus.PAGE_DATA_REQUESTING;
		}

		m_pageDic.remove( "g_pageStatus" );
		m_pageDic.put( "g_pageStatus", pageStatus );
		configurePage();
	}
	
	private void onDownloadBtnClick(UiButton	button) {
		// The tag set in createBtn gives the product's position in "g_productsArray".
		int	productIndex = (int)button.getTag();
		@SuppressWarnings("unchecked")
		Map<String,Object>	productData  = ((List<Map<String,Object>>)m_pageDic.get("g_productsArray")).get(productIndex);		
		// Only the exact string "0" means not free. Example: "0" sends AlreadyPurchased, while "1"
		// or any other value sends Download.
		boolean isFree = !productData.get("p_isFree").equals("0");
		
		final LbConstants.DownloadMode	mode;
		if( isFree ){
			mode = LbConstants.DownloadMode.Download;
		}else{
			mode = LbConstants.DownloadMode.AlreadyPurchased;
		}
		((ILibraryStorePageViewHandler) m_handler).downloadProduct( productData, mode, this, null );
	}
	
	private void onTrialBtnClick(UiButton	button) {
		int	productIndex = (int)button.getTag();
		@SuppressWarnings("unchecked")
		Map<String,Object>	productData  = ((List<Map<String,Object>>)m_pageDic.get("g_productsArray")).get(productIndex);		
		((ILibraryStorePageViewHandler) m_handler).downloadProduct( productData, LbConstants.DownloadMode.Trial, this, null );
	}
	
	private void onPurchaseBtnClick(UiButton	button) {
		// Read as Integer so a missing tag gives null, and the handler then receives a null
		// product with Purchase mode.
		Integer	productIndex = (Integer)button.getTag();
		Map<String,Object>	productData  = null;
		if( productIndex != null ){
			@SuppressWarnings("unchecked")
			List<Map<String,Object>>	productsArray = (List<Map<String,Object>>)m_pageDic.get("g_productsArray");
			productData  = productsArray.get(productIndex);
		}
		((ILibraryStorePageViewHandler) m_handler).downloadProduct( productData, LbConstants.DownloadMode.Purchase, this, null );
	}
	
	// サムネイルがタッチされた
	void onThumbnailTap( View v, final int productIndex, final int partsIndex, final LbConstants.DownloadMode downloadMode ){
		// The indices were captured at layout time and look up the current "g_productsArray", so
		// they hold only while that list matches the one the page was built from.
		@SuppressWarnings("unchecked")
		Map<String,Object>	productData  = ((List<Map<String,Object>>)m_pageDic.get("g_productsArray")).get(productIndex);
		Map<String,Object>	partsData = ((List<Map<String,Object>>)productData.get("p_partsArray")).get(partsIndex);
		String entityId = (String)partsData.get("entityId");
		// A part without an entityId cannot be selected or downloaded, so the tap does nothing.
		if( entityId == null ){
			return ;
		}
		CmLog.debug( "ThumbnailTap! entityId="+entityId );

		// ダウンロード済みならそのパーツを選択、未ダウンロードならダウンロード
		if( isDownloadedContents( entityId ) ){
			((ILibraryStorePageViewHandler) m_handler).selectStorePart( entityId );
		}else{
			CmLog.debug( "Download! productId="+ productData.get("p_id") );
			((ILibraryStorePageViewHandler) m_handler).downloadProduct( productData, downloadMode, this, entityId );
		}
	}
	
	/**
	 * Implemented by the object that owns the list of store pages. The page view calls it to
	 * download, to move to another page, to read or extend the page list, and to select a part
	 * that is already downloaded.
	 */
	public interface ILibraryStorePageViewHandler {

		void downloadProduct( final Map<String,Object> productData, final LbConstants.DownloadMode downloadMode, final LibraryStorePageView storePageView, final String dlPartId );
		void navigationStorePage( int index );

		List<Object> getStorePageDataArray();

		void selectStorePart( String entityId );

		void appendStorePage( List<Object> storePageDataArray );
	};
	
	void getProductPrice(){
	}
}
