/*
 * Shows a library of items as side-by-side pages in a paging horizontal scroller, lets the user
 * insert an item into the editor, bookmark, delete, rearrange, view sheet info, and download store
 * products into the library. All pages are driven by m_libraryPageDataArray, a list of maps with
 * "type" and "partsArray", and the same list is changed in place by bookmark, history and download
 * actions. Page indices and data indices differ: data entries 2 to 4 belong to one extension page
 * at page index 2, so later pages are shifted by two. onCreateDialog builds the views.
 * LbHorizontalScrollView tiles the pages and restores the last page on its first focus change,
 * then snaps to whole pages after scrolling. Downloads run on an AsyncTask thread, update the page
 * data there, and post view changes to the UI thread.
 */
package com.zenvitec.ui.library.item;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSheetInfoView;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiImageButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.library.LibraryConstants;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;
import com.zenvitec.ui.library.notetemplate.LibraryNoteTemplatePageViewEx;
import com.zenvitec.ui.library.notetemplate.LibraryNoteTemplatePartView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dialog fragment that also acts as the callback handler for its page views, the store page views
 * and download progress, so those components call back into it for bookmarks, deletion, selection,
 * downloads and paging.
 */
public class LibraryViewDialog extends UiDialog  implements	LibraryPageView.ILibraryPageViewHandler,
															LibraryStorePageView.ILibraryStorePageViewHandler,
															LbDownloadUtil.ILbDownloadUtilProgress
{
	/**
     * Extension Page Index.
     */
    public static final int EXTENSION_PAGE_INDEX = 2;


	/**
	 * Overrides the value init took from LibraryConstants; onCreateDialog reads it to wire and
	 * show the store button, so it must be set before the dialog is created.
	 */
	public void setUseStore(final boolean store) {
		this.m_useStore = store;
	}

	public boolean useStore() {
		return m_useStore;
	}

	/**
	 * Download Item有無
	 */
	protected boolean hasDownload(){
		// Decides whether pageDataArrayArrayForPageViewEx bundles three data entries or two into
		// the extension page.
		return m_hasDownload;
	}
	/**
	 * Only changes the flag; an extension page that is already tiled keeps the entries it was
	 * built with.
	 */
	protected void setHasDownload(final boolean hasdownload){
		m_hasDownload = hasdownload;
	}

	/**
	 * init resets this to null, so it only takes effect when called after construction;
	 * onCreateDialog then uses it instead of dialogTitleId(true).
	 */
	public void setTitleId(Integer titleId) {
		m_titleId = titleId;
	}

	/**
	 * Text size for the footer notice label; TextView.setTextSize(float) reads it in scaled
	 * pixels.
	 */
	static	final	float	LABEL_FONT_SIZE		=	16.0f;

	/** CmContext. */
	protected CmContext m_context;
	/** PageDatas. */
	protected List<Map<String,Object>> m_libraryPageDataArray;		//	ライブラリ全ページ構成データ

	/**
	 * Takes its page data from the item manager's stored page layout.
	 */
	public LibraryViewDialog() {
		super();
		init(loadPageData());
	}

	/**
	 * Keeps the given list itself rather than a copy, so later bookmark, history and download
	 * edits change the caller's list too.
	 */
	public LibraryViewDialog(final List<Map<String,Object>> libraryPageDataArray) {
		super();
		init(libraryPageDataArray);
	}

	public void setDriveId(final String driveId) {
		m_driveId = driveId;
	}
	
	/**
	 * Static, so the queue and executor are shared by every instance of this dialog and its
	 * subclasses.
	 */
	private static BlockingQueue<Runnable> s_PoolWorkQueue;
	private static ThreadPoolExecutor s_thread_pool_executor;
	
	/**
	 * Builds the queue and executor lazily and rebuilds them after clearThumbnailThreadPool has
	 * nulled them. Because the LinkedBlockingQueue is unbounded, the executor never goes past
	 * CORE_POOL_SIZE threads; further tasks wait in the queue.
	 */
	public static Executor getThumbnailThreadPoolExecutor(){
		
		  if( s_PoolWorkQueue == null ){
		    s_PoolWorkQueue = new LinkedBlockingQueue<Runnable>();
		  }
		  if( s_thread_pool_executor == null ){
		    s_thread_pool_executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
		             TimeUnit.SECONDS, s_PoolWorkQueue);
		  }

		  return s_thread_pool_executor;
		}
	
	/**
	 * Drops queued thumbnail tasks and interrupts running ones with shutdownNow, then nulls both
	 * fields so the next getThumbnailThreadPoolExecutor call builds fresh ones. Exceptions from
	 * either step are swallowed so teardown always finishes.
	 */
	private static void clearThumbnailThreadPool(){
        if( s_PoolWorkQueue != null ){
            try {
				s_PoolWorkQueue.clear();
			} catch (Exception e) {
			}
            s_PoolWorkQueue = null;
        }
        if( s_thread_pool_executor != null ){
            try {
				s_thread_pool_executor.shutdownNow();
			} catch (Exception e) {
			}
        	s_thread_pool_executor = null;
        }
	}

	/**
     * このクラスに放り込むデータの定義です
     */
    protected void init(List<Map<String,Object>> libraryPageDataArray) {
		// Stored by reference; all later page-data edits go through this list.
		m_libraryPageDataArray = libraryPageDataArray;
		// Computed once from the data given here; it decides how many entries the extension page
		// combines.
		m_hasDownload = LibraryConstants.getInstance().hasDownload(m_libraryPageDataArray);
		m_useStore = LibraryConstants.getInstance().useStore();
		m_titleId = null;
	}

    /**
	 * 新規作成用
	 */
	protected List<Map<String,Object>> loadPageData(){
		// Hook that subclasses can override to supply another library's page layout.
		return LbLibraryItemManager.getInstance().loadPageDataArray();
	}

	/**
	 * CmContext設定
	 */
	public void setCmContext(CmContext context) {
		// A null argument is replaced by a new CmContext. selectPart stores the chosen file in
		// this context and passes it to the insert command, so this must be called before
		// selectPart.
		m_context = context == null ? new CmContext() : context;
	}

	/*************************************************
	 * Activity's definition
	 */
	/**
	 * カスタムメニュー
	 */
	@Override
	public CustomMenuView getCustomMenuView() {
		// Null until onCreateDialog has looked the view up.
		return m_customMenuView;
	}

	/**
	 * CCライセンス表記ボタンが押されたときの処理
	 */
	@Override
	public void showCCLicense() {
		// Delegates to the static form so other dialogs in this package can share it.
		showCCLicense(getFragmentManager(), getResources());
	}

    /**
     * Does nothing while a fragment with the same tag is attached; otherwise opens the license URL
     * from resources with an ACTION_VIEW intent in the current activity.
     */
    static void showCCLicense(FragmentManager fragmentManager, Resources resources) {
        // ダイアログがすでに表示中の場合は何もしない
        Fragment fragment = fragmentManager.findFragmentByTag("LibraryViewDialog#showCCLicense");
        if (fragment != null) {
            return;
        }

        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        Uri uri = Uri.parse(resources.getString(R.string.Library_CCLicense_Url));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /********************************************
	 * ToolBar and Tab
	 */
	/**
	 * ダイアログ生成
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Tablets and phones get different layouts, and every findViewById below depends on the
		// layout chosen here. The title comes from setTitleId when given, otherwise from the
		// dialogTitleId hook.
		mViewId = CmUtils.isTabletSize(getActivity()) ? R.layout.dialog_libraryview2 : R.layout.dialog_libraryview2_phone;
		if (m_titleId != null){
			mTitleId = m_titleId;
		} else {
			mTitleId = this.dialogTitleId(true);
		}

		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// When a dialog is rebuilt from saved state and the hook returns true (it does here), the
		// bare dialog is returned and none of the content below is built.
		if (savedInstanceState != null && needActivityDisposeByActivityRecover()) {
			return dialog;
		}

		m_customMenuView = (CustomMenuView)dialog.findViewById(R.id.libraryCustomMenuView);

		m_doneBtn = (UiButtonHeader) dialog.findViewById(R.id.dlg_right_button);
		// The done button shows only in arrangement mode; _editBtn below uses the opposite
		// visibility.
		m_doneBtn.setVisibility(m_isArrangementMode ? View.VISIBLE : View.INVISIBLE);

		m_downloadPanel = (LinearLayout) dialog.findViewById(R.id.downloadPanel);
		m_downloadProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);

        // Content view of the dialog window; showSheetInfoView adds its full-size overlay here.
        _rootView = (ViewGroup) dialog.getWindow().getDecorView().findViewById(android.R.id.content);

		// ダウンロードパネルの表示状態を回復。
		if (m_downloadPanelVisibility == View.VISIBLE) {
			// Restores the download panel from fields that setProgress,
			// setProgressBarIndeterminate and onSaveInstanceState keep up to date even while no
			// bar is attached.
			m_downloadPanel.setVisibility(m_downloadPanelVisibility);

			m_downloadProgressBar.setMax(m_downloadProgressBarMax);

			m_downloadProgressBar.setProgress(m_downloadProgressBarProgress);
			m_downloadProgressBar.setIndeterminate(m_downloadProgressBarIsIndeterminate);
		}

		// サムネイルスレッドプールを解放
		clearThumbnailThreadPool();

        final FragmentActivity activity = this.getActivity();

        // The edit button is built only when the hook allows arrangement mode.
        // startArrangementModeAllPages uses _editBtn without a null check, so it relies on this.
        if (useArrangementMode()) {
            _editBtn = new UiButtonHeader(activity);
            _editBtn.setTitle(R.string.Button_Edit);
            _editBtn.setImageResource(R.drawable.control_button_header_blue);
            _editBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    onEditBtnTapped();
                }
            });

            _editBtn.setVisibility(m_isArrangementMode ? View.INVISIBLE : View.VISIBLE);

            addRightButton(_editBtn);
        }

		// 表示中の LibraryPageView を格納
		m_visiblePages = new ArrayList<LibraryPageView>();

		m_dlgLayout = (RelativeLayout)dialog.findViewById(R.id.body);

		m_toStoreButton = (UiButton)dialog.findViewById(R.id.storeButton);
		// With the store off the button gets no listener and is set to GONE further down.
		if(useStore()){
			m_toStoreButton.setOnClickListener(new View.OnClickListener() {
	            @Override
                public void onClick(View v) {

	            	final FragmentManager fragmentManager = getFragmentManager();
	                final Fragment storeFragment = fragmentManager.findFragmentByTag("LibraryStoreViewDialog");
	                // Guards against a second store dialog from a repeated tap.
	                if (storeFragment != null) {
	                    // ダイアログがすでに表示中の場合は何もしない
	                    return;
	                }

	            	// Ends arrangement mode first, which also saves the page data.
	            	stopArrangementModeAllPages();

	            	// The store dialog receives only the last page-data entry, wrapped in a
	            	// one-element list.
	            	final List<Object> storeRecord = new ArrayList<Object>(){{add(m_libraryPageDataArray.get(m_libraryPageDataArray.size()-1));}};

	            	final LibraryStoreViewDialog fragment = createLibraryStoreViewDialog();
            		fragment.setStorePageViewHandler(LibraryViewDialog.this);
	            	fragment.setStorePageDataArray(storeRecord);

	            	fragment.show(fragmentManager, "LibraryStoreViewDialog");
	            }
	          });
		}

		final FrameLayout tabContainer = (FrameLayout)dialog.findViewById(R.id.tabContainer);

		// Scrolling starts disabled, and lockScroll keeps it disabled, so the scroll view never
		// steals touches; page changes come from setPage and the snap animation.
		m_scrollView = new LbHorizontalScrollView(activity, this);
		m_scrollView.enableScroll(false);
		m_scrollContent = new LinearLayout(activity);
		m_scrollContent.setOrientation(LinearLayout.HORIZONTAL);
		// Stays invisible until the first rewind animation in LbHorizontalScrollView finishes, so
		// the jump to the restored page is not seen.
		m_scrollContent.setVisibility(View.INVISIBLE);

		// The scroll view has not been laid out yet, so getWidth() is 0 and the requested content
		// width is 0 here; tiled pages are sized from the scroll view later.
		m_scrollView.addView(m_scrollContent, new ViewGroup.LayoutParams(contentSizeForPagingScrollView(), ViewGroup.LayoutParams.MATCH_PARENT));
		m_scrollView.setBackgroundResource(R.drawable.group_background_down);
		tabContainer.addView(m_scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final UiRadioGroup group = (UiRadioGroup)dialog.findViewById(R.id.noteTemplateTabGroup);
		// Note template tabs exist only when the hook returns true (false here); the template view
		// is created only then, and only then does the tab listener touch it.
		if (useNoteTemplate()) {
	        group.check(R.id.sheetButton);

	        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
	            @Override
	            public void onCheckedChanged(RadioGroup group, final int checkedId) {
	            	onNoteTemplateGroupCheckedChanged(checkedId);
	            }
	        });

		    _noteTemplatePageView = new LibraryNoteTemplatePageViewEx(this.getActivity());
		    _noteTemplatePageView.setVisibility(View.INVISIBLE);
		    _noteTemplatePageView.setBackgroundResource(R.drawable.group_background_down);
		    tabContainer.addView(_noteTemplatePageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		group.setVisibility(useNoteTemplate() ? View.VISIBLE : View.GONE);

        if (m_toStoreButton != null) {
            m_toStoreButton.setVisibility((useStore()) ? View.VISIBLE : View.GONE);
        }

		final View header = dialog.findViewById(com.zenvitec.lib.dialog.R.id.header);
		// The header is hidden when it would hold neither the template tabs nor the store button.
		header.setVisibility(!useNoteTemplate() && !useStore() ? View.GONE : View.VISIBLE);

        _footer = (RelativeLayout) dialog.findViewById(R.id.footer);

		// Footer content is built only when useFooter() allows it; otherwise the footer takes no
		// space.
		if (useFooter()) {
			this.setupFooter(activity);

			_footer.setVisibility(View.VISIBLE);
		}
		else {
			_footer.setVisibility(View.GONE);
		}

        // シートカバー表示中の場合は復帰する。
        if (_sheetInfoDocId != null) {
            // An open sheet info overlay, recorded by showSheetInfoView, is shown again. Posting
            // delays it until the dialog's views are attached, since it measures the visible
            // window frame.
            _rootView.post(new Runnable() {
                @Override
                public void run() {
                    showSheetInfoView(_sheetInfoDriveId, _sheetInfoDocId, _isSheetInfoDocIdNoteTemplate);
                }
            });
        }

		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Records the panel state in a field so the next onCreateDialog can restore it.
		if (m_downloadPanel != null) {
			m_downloadPanelVisibility = m_downloadPanel.getVisibility();
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);

		// Stops thumbnail work once the dialog is gone.
		clearThumbnailThreadPool();
	}

	/**
	 * Activityの再構築が行われようとしているとき、Dialogはrecoverされない。
	 * true を返す場合は、再構築時にダイアログの内容を生成しない。
	 */
	protected boolean needActivityDisposeByActivityRecover(){
		// Subclasses return false to rebuild the full content after the activity is recreated.
		return true;
	}


	/**
     * スクロールコンテンツの幅（ページ数 + 1 ページ分）を返す。
     */
	int contentSizeForPagingScrollView() {
		// Room for every page plus one more page width. Example: width 800 with 5 pages gives 800
		// * 6 = 4800.
		return m_scrollView.getWidth() * (getPageCount() + 1);
	}

	/*
	 * 編集モード解除ボタンが押されたときの処理
	 */
	@Override
	public void onDone(final View v) {

        // Tapping the done button ends arrangement mode on all pages, which also saves the page
        // data.
        stopArrangementModeAllPages();
	}

	/***********************************************************************
	 * Arrangement mode
	 */

	boolean m_isArrangementMode;			//	整理モードの有効/無効
	CustomMenuView m_customMenuView;		//	カスタムメニュー
	LinearLayout m_scrollContent;			//	表示コンテナ
	List<LibraryPageView> m_visiblePages;	//	表示中の LibraryPageView を格納
	UiImageButton m_nextBtn;				//	次ページ表示ボタン
	UiImageButton m_prevBtn;				//	前ページ表示ボタン
	UiButtonHeader m_doneBtn;				//	arrangement mode用の編集モード解除ボタン
	UiButtonHeader _editBtn;				//  ライブラリ編集ボタン

	/**
	 * A non-null _sheetInfoDocId means the sheet info overlay is showing; these three values let
	 * onCreateDialog show it again.
	 */
	private boolean _isSheetInfoDocIdNoteTemplate;
	private String _sheetInfoDocId;
	private String _sheetInfoDriveId;

    private boolean m_hasDownload;
	private boolean m_useStore;

	/**
	 * Null means onCreateDialog asks dialogTitleId(true) for the title.
	 */
	private Integer m_titleId;

    /**
     * 編集ボタンが押されたときの処理
     */
    private void onEditBtnTapped(){
		// Turns arrangement mode on for every tiled page and hides this button.
		startArrangementModeAllPages();
    }

	/*******************************************************************************************
	 *
	 * ページを横に並べて表示するスクロールビュー
	 *
	 */

	public static class LbHorizontalScrollView extends HorizontalScrollView {

		/**
		 * ワーカースレッドで、ページの位置をチェックするのに使う
		 */
		Timer mTimer;
		/**
		 * Guards the one-time page tiling and position restore in onWindowFocusChanged.
		 */
		boolean m_initialized = false;
		/**
		 * -1 until the first focus change sets it, so getCurrentIndex returns -1 before then.
		 */
		int mCurrentPage = -1;


		/**
		 * スクロール可否
		 */
		private boolean mEnableScroll = false;
		/**
		 * タッチ中かどうか
		 */
		boolean mTouching = false;

		/**
		 * スクロールの開始/終了の判定時の基準値
		 */
		long mScrollTick = 0;
		/**
		 * ページ位置の補正処理を一時的に無効にする
		 */
		boolean mDisableRewinder = false;

		/**
		 * Drives both the first jump to the restored page and the snap to the nearest page after
		 * scrolling.
		 */
		Scroller mRewindScroller;
		/**
		 * Moves one animation step per posted run of this Runnable.
		 */
		Runnable mRewindTask;

		/**
		 * Decides, together with HorizontalScrollView, whether a drag is horizontal enough to
		 * intercept.
		 */
		private GestureDetector mGestureDetector;

		//	reference of Dialog
		LibraryViewDialog m_dlg;

		/**
		 *
		 * @param context
		 * @param dlg
		 */
		public LbHorizontalScrollView(Context context, LibraryViewDialog dlg) {
			// The dialog reference gives the scroller page counts, saved preferences and change
			// notifications.
			super(context);

			m_dlg = dlg;

			// The overshoot interpolator makes each snap pass the target slightly and settle back.
			mRewindScroller = new Scroller(context, new OvershootInterpolator());

			// Sets mDisableRewinder while it moves the view, so its own setScrollX calls do not
			// start the snap timer in onScrollChanged. Each run advances the scroller and reposts
			// itself until the scroller finishes. It then re-enables snapping and reveals the page
			// content, which first happens after the initial jump.
			mRewindTask = new Runnable() {
				@Override
				public void run() {

					mDisableRewinder = true;

					mRewindScroller.computeScrollOffset();

					// scroll offset from scroller
					setScrollX(mRewindScroller.getCurrX());

					// 終了するまで繰り返す
					if (!mRewindScroller.isFinished()) {
						post(this);
					} else {
						// 終了したときに補正処理の抑止を解除
						mDisableRewinder = false;
						//表示に変更
						m_dlg.m_scrollContent.setVisibility(View.VISIBLE);
					}
				}
			};

			// onScroll reports true only when the step moves more sideways than up or down and the
			// vertical part is below VSCROLL_THRESHOLD converted by CmUtils.dipToPx. Example:
			// distanceX 20 and distanceY 3, with the threshold above 3, gives true; distanceY 25
			// gives false.
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				final float VSCROLL_THRESHOLD = 5.0f;

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					boolean vscroll = false;

					float absDistanceX = Math.abs(distanceX);
					float absDistanceY = Math.abs(distanceY);

					if( absDistanceY < absDistanceX && absDistanceY < CmUtils.dipToPx(VSCROLL_THRESHOLD) ) {
						vscroll = true;
					}

					return vscroll;
				}
			});

		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);

			// Setup waits for the first focus change rather than the constructor, because the page
			// offsets below use getWidth().
			if( !m_initialized ){

				final FragmentActivity activity = m_dlg.getActivity();

	            // Tiles pages 0 through pageCount minus DEFAULT_CURRENT_INDEX, floored at 0.
	            // Example: 5 pages gives last = 3, so pages 0 to 3 are built.
	            int last = Math.max(0, m_dlg.getPageCount() - DEFAULT_CURRENT_INDEX);
				m_dlg.tilePages(activity, 0, last);
				m_initialized = true;

				final NtUserDefaults pref = NtUserDefaults.getInstance();
				final int lastpage = pref.getIntValue(m_dlg.systemOptionKeyCurrentPage(), m_dlg.systemOptionKeyCurrentPageDefault());
				// The saved page is used only if it is below the page count and is not a store
				// page; otherwise the view starts at DEFAULT_CURRENT_INDEX.
				mCurrentPage = (lastpage < m_dlg.getPageCount() && m_dlg.pageTypeOfIndex(lastpage) != LbConstants.LbPageType.LbPageType_STORE) ? lastpage : DEFAULT_CURRENT_INDEX;

				String lastaccess = pref.getStringValue(m_dlg.systemOptionKeyLastAccessId());
				// If an item was opened last time, its page scrolls its content back to that item.
				if (lastaccess != null && lastaccess.length() > 0) {
					LibraryPageView view = m_dlg.pageViewOfIndex(mCurrentPage);
					if (view != null) {
						view.updateContentOffsetByEntityId(lastaccess);
					}
				}

				// Animates from 0 to the restored page's offset. Example: width 600 and page 2
				// give startScroll(0, 0, 1200, 0).
				final int offset = getWidth() * mCurrentPage;
				mRewindScroller.startScroll(0, 0, offset, 0);
				post(mRewindTask);

				// Notifies the dialog so the labels and page buttons match the restored page.
				m_dlg.onChangeCurrentIndex();
			}
		}

		/**
	     * 現在のページインデックスを返す
	     */
		public int getCurrentPage() {
			return mCurrentPage;
	    }

		/**
	     * ページを移動させるPublicメソッド。
	     * アニメーションなしで移動する。
	     * @param page
	     */
		public void setPage(int page) {

			// Same-page and out-of-range requests are ignored. The caller setCurrentIndex still
			// refreshes the labels afterwards.
			if (page == mCurrentPage) {
				return;
			}

			if (page < 0 || m_dlg.getPageCount() <= page ) {
				return;
			}

			mCurrentPage = page;

			final int w = this.getWidth();
			// setScrollX calls onScrollChanged synchronously, so the flag stops that call from
			// starting the snap timer; the jump itself has no animation.
			mDisableRewinder = true;
			this.setScrollX(w * page);
			mDisableRewinder = false;

			m_dlg.onChangeCurrentIndex();

		}

		/**
		 * スクロールが止まったらタイマーでページ位置を補正する
		 */
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Every scroll step refreshes mScrollTick. The first step that is not caused by the
			// rewinder starts a single timer: it checks every 100 ms after a 150 ms delay, and
			// once no finger is down and 150 ms have passed since the last step, it snaps on the
			// UI thread. It then cancels itself and clears mTimer so the next scroll can start a
			// new one.
			super.onScrollChanged(l, t, oldl, oldt);

			mScrollTick = System.currentTimeMillis();
			if (mTimer == null && !mDisableRewinder) {

				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if(!mTouching && !mDisableRewinder) {
							long timeInterval = System.currentTimeMillis() - mScrollTick;
							if(timeInterval > 150) {
								CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
									@Override
									public void run() {
							            fitPageAfterScrolled();
										if (mTimer != null) {
											// フリック後のタイマー処理を終了
											mTimer.cancel();
											mTimer = null;
										}
									}
								});
							}
						}
					}
				}, 150, 100);
			}
		}

		/**
		 * Rounds the scroll position to the nearest page and animates to it. Example with width
		 * 600: scrollX 1350 gives page 2 with a remainder of 150, and it snaps back to 1200;
		 * scrollX 1550 has a remainder of 350, over half, so it goes to page 3 at 1800.
		 */
		void fitPageAfterScrolled() {

            // スクロール終了
            int sx = this.getScrollX();
            int w = this.getWidth();
            int page = sx / w;
            int offset = sx % w;
            if (offset > w / 2) {
                    page += 1;
            }

            // 補正アニメーション
            int targetX = w * page;
            mRewindScroller.startScroll(sx, 0, targetX - sx, 0);
            post(mRewindTask);

            // ページが変わった場合は通知する
            if (page != mCurrentPage) {
				    mCurrentPage = page;

					m_dlg.onChangeCurrentIndex();
            }
		}

		/**
		 * The snap timer reads this flag, so a snap waits until the finger is lifted; every other
		 * action counts as touching.
		 */
		void touchChanged(MotionEvent	ev) {
			// タッチ中かどうか調べる
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_POINTER_UP) {
				mTouching = false;
			} else {
				mTouching = true;
			}
		}

		@Override
		public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
			touchChanged(ev);

			boolean ret = super.onInterceptTouchEvent(ev);

			// gesture detector で横スクロールかどうかを判定する
			boolean cap = mGestureDetector.onTouchEvent(ev);

			return mEnableScroll && ret && cap;
		}

		@Override
		public boolean onTouchEvent(android.view.MotionEvent ev) {
			// Keeps the touching flag current for touches the scroll view handles itself.
			touchChanged(ev);
			return super.onTouchEvent(ev);
		}

		/**
		 * The dialog sets this to false at creation and in lockScroll.
		 */
		public void enableScroll(final boolean enable){
			mEnableScroll = enable;
		}
	}


	/**
	 *  get current page index
	 */
	protected int getCurrentIndex() {
		// -1 until the scroll view's first focus change has restored a page.
		return m_scrollView.getCurrentPage();
	}


	/**
	 * pageTypeOfIndex by pageIndex:int
	 * @param pageIndex
	 * @return
	 */
	public LbConstants.LbPageType pageTypeOfIndex(int pageIndex) {

		// Out-of-range indices give UNKNOWN. Page 2 always reports EXTENSION whatever its stored
		// type; other pages read "type" after mapping. Example: page 3 reads data entry 5.
		if (pageIndex < 0 || getPageCount() <= pageIndex) {
			return LbConstants.LbPageType.LbPageType_UNKNOWN;
		}

		final int pageDataArrayIndex = pageDataArrayIndexFromPageIndex(pageIndex);

		if (pageDataArrayIndex == EXTENSION_PAGE_INDEX) {
			return LbConstants.LbPageType.LbPageType_EXTENSION;
		}

		return (LbConstants.LbPageType) m_libraryPageDataArray.get(pageDataArrayIndex).get("type");
	}


	/**
	 * Scans the parts of every bookmark page for the entity; entityId must be non-null because
	 * equals is called on it.
	 */
	boolean checkBookmarked(final String entityId) {

		for (Map<String, Object> pageDic : m_libraryPageDataArray) {
			if (LbConstants.LbPageType.LbPageType_BOOKMARK == (LbConstants.LbPageType) pageDic.get("type")) {
				for (Map<String, Object> partDic : (List<Map<String, Object>>)pageDic.get("partsArray")) {
					if (entityId.equals(partDic.get("entityId"))) {
						return true;
					}
				}
			}
		}

		return false;
	}


	/**
	 *
	 * check item exist / find page to append
	 *
	 * @param pageType
	 * @param entityId
	 * @return HashMap{isExist, existPageIndex, existPartsArray, existPartIndex} or {isExist, appendPageIndex, appendPartsArray}
	 */
	protected Map<String, Object> findAddPage(final LbConstants.LbPageType pageType, final String entityId) {

		// Maximum number of parts per page. The default is Integer.MAX_VALUE, so the first page of
		// the type always has room.
		final int MAX_DISPLAY_COUNT = maxDisplayCount();

		Map<String, Object> retMap = new HashMap<String, Object>();

		List<Map<String, Object>> partsArray = null;
		int pageOfPartExists = -1;

		// Walks the data in order, so both the append target and the match found are the earliest
		// ones.
		for (int pageDataArrayIndex = 0; pageDataArrayIndex < m_libraryPageDataArray.size(); pageDataArrayIndex++) {
			final Map<String, Object> pageDic = m_libraryPageDataArray.get(pageDataArrayIndex);

			if (pageType == (LbConstants.LbPageType) pageDic.get("type")) {

				final List<Map<String, Object>> partsArrayTmp = (List<Map<String, Object>>) pageDic.get("partsArray");

				// The first page of this type with room is remembered as the append target; later
				// matches do not replace it.
				if (pageOfPartExists < 0 && partsArrayTmp.size() < MAX_DISPLAY_COUNT) {
					pageOfPartExists = pageDataArrayIndex;
					partsArray = partsArrayTmp;
				}

				// With a null entityId no existence check is made, and only the append target is
				// reported.
				if (entityId != null) {

					int partIndex = 0;

					for (Map<String, Object> partDic : partsArrayTmp) {
						if (entityId.equals(partDic.get("entityId"))) {
							// find Entity id

							retMap.put("isExist", true);
							// Page index, parts list and position of the existing part, so callers
							// can replace it in place.
							retMap.put("existPageIndex", pageIndexFromPageDataArrayIndex(pageDataArrayIndex));
							retMap.put("existPartsArray", partsArrayTmp);
							retMap.put("existPartIndex", partIndex);

							return retMap;
						}
						partIndex++;
					}
				}
			}
		}

		retMap.put("isExist", false);
		// If no page of the type has room, the data index stays -1, which maps to page index -1,
		// and appendPartsArray is null.
		retMap.put("appendPageIndex", pageIndexFromPageDataArrayIndex(pageOfPartExists));
		retMap.put("appendPartsArray", partsArray);

		return retMap;
	}



	/**
	 * addBookmark
	 * @param partDic
	 */
	@Override
	public void addBookmark(final Map<String, Object> partDic) {
		// A part already on a bookmark page is left alone. Otherwise the same map object is
		// appended to the first bookmark page with room, its view is updated if that page is
		// tiled, and the manager flag and bookmark pages are saved.
		final String entityId = (String) partDic.get("entityId");

		final Map<String, Object> addInfoMap = findAddPage(LbConstants.LbPageType.LbPageType_BOOKMARK, entityId);
		final boolean isExist = (Boolean) addInfoMap.get("isExist");
		if (isExist) {
			// already bookmarked
			return;
		}

		final int pageIndex = (Integer)addInfoMap.get("appendPageIndex");
		final List<Map<String, Object>> partsArray = (List<Map<String, Object>>) addInfoMap.get("appendPartsArray");

		partsArray.add(partDic);

		LibraryPageView viewClass = pageViewOfIndex(pageIndex);
		if (viewClass != null) {
			viewClass.appendPartViewWithDic(getActivity(), partDic, true);
		}

		// itemManager側の情報をアップデート
		addBookmarkAfterExec(entityId, true, true);
	}


	/**
	 * Always updates the item's bookmark flag in the manager. Bookmark pages are saved only when
	 * isAutoSave is true: the info dialog and addBookmark pass true, deletePart passes false.
	 */
	protected void addBookmarkAfterExec(final String entityId, final boolean isBookmarked, final boolean isAutoSave){

		final LbLibraryItemManager itemManager = LbLibraryItemManager.getInstance();

		itemManager.updateItemBookmarked(entityId, isBookmarked);

		if (isAutoSave) {
			// 自動保存の場合のみページデータも保存
			itemManager.savePageDataArray(m_libraryPageDataArray, LbConstants.LbPageType.LbPageType_BOOKMARK);
		}
	}


	/**
	 * removeBookmark
	 * @param entityId
	 */
	void removeBookmark(final String entityId, Boolean isAutoSave) {
		// Removes the entity from the first bookmark page that holds it and then updates the
		// manager. The first match stops the search, so copies on later bookmark pages stay.
		int pageDataArrayIndex = -1;
		List<Map<String, Object>> partsArray = null;
		Map<String, Object> removePartDic = null;

		int firstBookmarkPageDataArrayIndex = -1;

		for (int pageIndex = 0; pageIndex < m_libraryPageDataArray.size(); pageIndex++) {
			final Map<String, Object> pageDic = m_libraryPageDataArray.get(pageIndex);
			final LbConstants.LbPageType pageType = (LbConstants.LbPageType) pageDic.get("type");

			if (LbConstants.LbPageType.LbPageType_BOOKMARK == pageType) {
				if (firstBookmarkPageDataArrayIndex == -1) {
					firstBookmarkPageDataArrayIndex = pageIndex;
				}

				if (pageDataArrayIndex == -1) {
					final List<Map<String, Object>> partsArrayTmp = (List<Map<String, Object>>) pageDic.get("partsArray");
					for (Map<String, Object> partDic : partsArrayTmp) {
						if (entityId.equals(partDic.get("entityId"))) {
							// find remove part
							pageDataArrayIndex = pageIndex;
							partsArray = partsArrayTmp;
							removePartDic = partDic;
							break;
						}
					}
				}
			}
		}

		// Nothing is removed from the data when the entity is on no bookmark page; the manager
		// flag is still cleared below.
		if (removePartDic != null) {
			partsArray.remove(removePartDic);
		}

		// When nothing was found the index is still -1, which matches no tiled page, so no view
		// changes.
		LibraryPageView libPageView = pageViewOfIndex(pageDataArrayIndex);
		if (libPageView != null) {
			libPageView.removePartViewWithEntityId(entityId);
		}

		// isAutoSave comes from the caller: the info dialog passes true, deletePart passes false.
		addBookmarkAfterExec(entityId, false, isAutoSave);

	}


	/**
	 * Removes the entity from the first history page that holds it, then stops; history is not
	 * saved here.
	 */
	void removeHistory(final String entityId) {

		List<Map<String, Object>> partsArray = null;
		Map<String, Object> removePartDic = null;
		int pageDataArrayIndex = -1;

		for (int pageIndex = 0; pageIndex < m_libraryPageDataArray.size(); pageIndex++) {
			final Map<String, Object> pageDic = m_libraryPageDataArray.get(pageIndex);
			final LbConstants.LbPageType pageType = (LbConstants.LbPageType) pageDic.get("type");

			if (LbConstants.LbPageType.LbPageType_HISTORY == pageType) {
				if (pageDataArrayIndex == -1) {
					final List<Map<String, Object>> partsArrayTmp = (List<Map<String, Object>>) pageDic.get("partsArray");
					for (Map<String, Object> partDic : partsArrayTmp) {
						if (entityId.equals(partDic.get("entityId"))) {
							pageDataArrayIndex = pageIndex;
							partsArray = partsArrayTmp;
							removePartDic = partDic;
							break;
						}
					}
				}

				// Breaks out of the page loop right after the first removal.
				if (pageDataArrayIndex > -1) {
					// find and remove
					partsArray.remove(removePartDic);
					break;
				}
			}
		}

		// A -1 index (not found) matches no tiled page, so no view changes.
		LibraryPageView libPageView = pageViewOfIndex(pageDataArrayIndex);
		if (libPageView != null) {
			libPageView.removePartViewWithEntityId(entityId);
		}
	}


	/**
	 * Null until appendStorePage is called; navigationStorePage reads it by index.
	 */
	List<Object> m_storePageDataArray;

	/**
	 * LibraryPageViewHandler : StorePageのデータを保持します
	 *
	 * @param storePageDataArray
	 */
	@Override
	public void appendStorePage(final List<Object> storePageDataArray) {

		// Copies the given list into a new one, so later changes to the caller's list do not reach
		// it.
		m_storePageDataArray = new ArrayList<Object>();
		m_storePageDataArray.addAll(storePageDataArray);
	}

	/**
	 * LibraryPageViewHandler : ページのデータを返します
	 *
	 * @return
	 */
	@Override
	public List<Object> getStorePageDataArray() {
		// Returns the field itself, null before appendStorePage.
		return m_storePageDataArray;
	}

	/**
	 * LibraryPageViewHandler : 指定したストアページをサブダイアログで開く
	 *
	 * @param index
	 */
	@Override
	public void navigationStorePage(int index) {

		// Nothing happens when no fragment manager is available.
		final FragmentManager fragmentManager = getFragmentManager();

		if (fragmentManager == null) {
			return;
		}

        // Uses its own tag, separate from the top-level store dialog, so the check in
        // onCreateDialog's store button does not see this one.
        final Fragment storeFragment = fragmentManager.findFragmentByTag("LibraryStoreViewDialog_Sub");
        if (storeFragment != null) {
            // ダイアログがすでに表示中の場合は何もしない
            return;
        }

		// index must be within the list stored by appendStorePage; a null entry is ignored.
		final Map<String,Object>storePageDic = (Map<String,Object>)m_storePageDataArray.get(index);
		if (storePageDic == null) {
			return;
		}
        final List<Object> storeRecord = new ArrayList<Object>() {{add(storePageDic);}};

        final LibraryStoreViewDialog fragment = createLibraryStoreViewDialog();
        fragment.setStorePageViewHandler(LibraryViewDialog.this);
        fragment.setStorePageDataArray(storeRecord);

        fragment.show(fragmentManager, "LibraryStoreViewDialog_Sub");
	}

	/**
	 * ダイアログ本体のレイアウトを返す
	 */
	@Override
	public ViewGroup getTopLayer() {
		// Page views place their overlays in the dialog body.
		return m_dlgLayout;
	}
	/**
	 * 動的にDownloadTaskを設定
	 * @param task : cancelできるようにcancelableTask をすり込ませておきます
	 */
	@Override
	public void setCancelableTask(final LbDownloadUtil.LbDownloadTask task) {
		// The task is kept so it can be cancelled and is cleared by hideDownloadView. The bar is
		// reset to a determinate 0 for the new download.
		m_downloadTask = task;

		// ダウンロードバーを初期化
		if (m_downloadProgressBar != null) {
			m_downloadProgressBar.setIndeterminate(false);
			m_downloadProgressBar.setProgress(0);
		}
	}
	/**
	 * ダウンロードの進捗を反映する
	 *
	 * @param inputTotal : 総ダウンロードデータサイズ
	 * @param input		 : 前回からのダウンロードサイズの差分
	 */
	@Override
	public void setProgress(final int inputTotal, final  int input) {
		// ダウンロードの進捗をバーとして表示する
		if (m_downloadProgressBarMax != inputTotal) {
			// The bar's maximum changes only when the reported total changes.
			m_downloadProgressBarMax = inputTotal;
			if (m_downloadProgressBar != null) {
				m_downloadProgressBar.setMax(m_downloadProgressBarMax);
			}
		}

		// Progress adds up the deltas into the field even without a bar, so onCreateDialog can
		// restore it. Example: total 1000 with deltas 300 then 200 gives 500 of 1000.
		m_downloadProgressBarProgress += input;

		if (m_downloadProgressBar != null) {
			m_downloadProgressBar.incrementProgressBy( input );
		}
	}

	@Override
	public void setProgressBarIndeterminate(final boolean isIndeterminate) {
		// Remembered so onCreateDialog can restore the mode on a rebuilt dialog.
		m_downloadProgressBarIsIndeterminate = isIndeterminate;

		if (m_downloadProgressBar != null) {
			m_downloadProgressBar.setIndeterminate(isIndeterminate);
		}
	}
	/**
	 * ダウンロードスレッドの作成
	 *
	 * @param productDic : package属性値
	 * @param dlMode		: ダウンロードモード
	 */
	protected void downloadProductExec(
			final Map<String, Object> productDic,
			final LbConstants.DownloadMode dlMode,
			final LibraryStorePageView storePageView,
			final String entityId) {

        // The download panel shows, and the dialog is made modal, before the background work
        // starts.
        displayDownloadView();

    	try {

	        // doDownload runs off the UI thread. Afterwards a UI runnable selects the requested
	        // part on success and always hides the panel.
	        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					final boolean isSuccess = doDownload(productDic, dlMode);

					// UI スレッド
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
		                public void run() {

							try {
			    				// Selecting goes through selectStorePart, which inserts the part
			    				// and closes the library.
			    				if (isSuccess && entityId != null) {
			    					selectStorePart(entityId);
			    				}
							}
							finally {
								// always close!
								hideDownloadView();
							}
						}
					});

			        return null;
				}

			};

			// THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks rather than on the default
			// serial executor.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
		catch (Exception e) {
    		// Only failures while creating or starting the task reach here; the panel is closed so
    		// the dialog does not stay modal.
    		hideDownloadView();
    	}
	}


	/**
	 * Download view display.
	 */

	void displayDownloadView() {
		// Makes the dialog modal and not cancelable and suppresses the shared wait screen for as
		// long as the panel shows.
		setModal(true);
		setCancelable(false);
		m_downloadPanel.setVisibility(View.VISIBLE);

		CmTaskManager.getInstance().suppressWaitScreen(true);
	}

	void hideDownloadView() {

		// Clears the task and progress counters so the next download starts from zero, then undoes
		// displayDownloadView's steps.
		m_downloadTask = null;
		m_downloadProgressBarMax = 0;
		m_downloadProgressBarProgress = 0;

		CmTaskManager.getInstance().suppressWaitScreen(false);

		m_downloadPanel.setVisibility(View.GONE);
		setCancelable(true);
		setModal(false);
	}

	/**
	 * ダウンロードパッケージ本処理
	 *
	 * @param productDic
	 * @param downloadMode
	 */
	protected boolean doDownload(
			final Map<String, Object> productDic,
			final LbConstants.DownloadMode downloadMode) {

		// Declared outside the try so the finally block can delete whatever temporary directory
		// was created.
		File tempDir = null;

		try{
			Map<String, Object> tempDic = null;
			boolean fail = false;
			final String productID = (String)productDic.get("p_id");
			final String productURL = (String)productDic.get("productURL") ;

			// The result map may hold "tempDir", "jsonDic" and "errorMessage"; this object is
			// passed in as the progress receiver.
			tempDic = this.downloadProductDic(productID, productURL);

			// The temporary directory is recorded before any failure check so it is still deleted
			// when the download fails.
			if (tempDic != null && tempDic.containsKey("tempDir")) {
				// tempDir info save
				tempDir = (File)tempDic.get("tempDir");
			}

			// No product info at all counts as failure, and the message then shows without extra
			// text.
			if (tempDic == null || !tempDic.containsKey("jsonDic")) {
				// can't get product info
				fail = true;
			}

			if (!fail && !tempDic.containsKey("errorMessage")) {

				// With a null entityId this only finds the first download page with room, which
				// the view scrolls to before any part is processed.
				final Map<String, Object> addInfoMap = this.findAddPage(LbConstants.LbPageType.LbPageType_DOWNLOAD, null);
				int appendPageIndex = (Integer)addInfoMap.get("appendPageIndex");
				List<Map<String, Object>> appendPartsArray = (List<Map<String, Object>>) addInfoMap.get("appendPartsArray");

				final int pageBase = appendPageIndex;
				int currentPageIndex = appendPageIndex;

				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
	                public void run() {
						// now add auto scroll
						setCurrentIndex(pageBase);
					}
				});

				final Map<String, Object> jsonDic = (Map<String, Object>) tempDic.get("jsonDic");
				// The client language is passed into each part's metadata.
				final String lang_code = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

                int successCount = 0;
				List<Map<String, Object>> partsArrayOfList = (List<Map<String, Object>>)jsonDic.get("p_parts");
				for (Map<String, Object> targetPartDic : partsArrayOfList) {

					// check next download
					try {
						// Waits delayMillSec() (200 ms by default) before each part; an interrupt
						// only shortens the wait.
						Thread.sleep(this.delayMillSec());
					} catch (InterruptedException e) {
						/* nothing */
					}

					final String targetEntityID = (String)targetPartDic.get("entityId");

					// Checks each part on its own, since earlier parts may have filled a page or
					// already exist.
					final Map<String, Object> checkAddInfo = this.findAddPage(LbConstants.LbPageType.LbPageType_DOWNLOAD, targetEntityID);
					final boolean isExist = (Boolean)checkAddInfo.get("isExist");

					Integer downloadPageIndex = null;
					int updatePartIndex = 0;

					if (isExist) {

						// An existing part is skipped unless the manager says it needs an update;
						// trial downloads pass true. Skipped parts are not counted.
						if (!isNeedUpdate(targetEntityID, targetPartDic, downloadMode == LbConstants.DownloadMode.Trial)) {

							// already exist
							CmLog.debug("[NtLibraryViewDialog] already exist item! entityId=" + targetEntityID);
							continue;
						}

						// An existing part is replaced at its own page and position rather than
						// appended.
						downloadPageIndex = (Integer)checkAddInfo.get("existPageIndex");
						appendPartsArray = (List<Map<String, Object>>)checkAddInfo.get("existPartsArray");
						updatePartIndex = (Integer)checkAddInfo.get("existPartIndex");

						CmLog.debug("[NtLibraryViewDialog] update exist item! entityId=" + targetEntityID);
					}
					else {
						downloadPageIndex = (Integer)checkAddInfo.get("appendPageIndex");
						appendPartsArray = (List<Map<String, Object>>)checkAddInfo.get("appendPartsArray");
					}

					// The view scrolls only when the target page differs from the last one shown.
					if (currentPageIndex != downloadPageIndex) {
						// Page change.
						final int dPageIndex = downloadPageIndex.intValue();
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
			                public void run() {
								// now add auto scroll
								setCurrentIndex(dPageIndex);
							}
						});

						currentPageIndex = dPageIndex;
					}

					// Final copies for the UI runnable below, which may run after these locals
					// change.
					final int page = downloadPageIndex.intValue();
					final int updatePart = updatePartIndex;

					// get target item info
					final Map<String, Object> registDic = this.registerDounloadContent(tempDir, targetPartDic, productDic, targetEntityID, isExist, downloadMode, lang_code);

					// A null result means registration failed; the part is neither added nor
					// counted.
					if (registDic != null) {

						if (isExist) {
							appendPartsArray.set(updatePartIndex, registDic);
						}
						else {
							appendPartsArray.add(registDic);
						}

						successCount++;

						// get Ok
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
			                public void run() {

								LibraryPageView libView = pageViewOfIndex(page);
								if (libView != null) {

									if (isExist) {
										// update
										libView.updatePartViewWithDic(updatePart, registDic);
									}
									else {
										libView.appendPartViewWithDic(getActivity(),  registDic, true);
									}
								}
							}
						});
					}

				}

				// Reports how many parts were added or updated.
				showCompletedMessage(downloadMode, successCount);
			}
			else {

				// When product info is missing the error text stays "", which still makes
				// showCompletedMessage show the failure message, without extra detail.
				String errorMessage = "";

				if (!fail) {
					// can't loading
					errorMessage = (String)tempDic.get("errorMessage");
				}

				showCompletedMessage(downloadMode, 0, errorMessage);
				return false;
			}
		}
		finally {

			// always delete
			CmUtils.deleteDirOrFile(tempDir);
		}

		// Any run that reached the part loop counts as success, even when no part was added.
		return true;
	}

	protected Map<String, Object> downloadProductDic(String productID, String productURL) {
		// Passes this dialog as the progress receiver, which is why it implements
		// ILbDownloadUtilProgress.
		return LbLibraryItemManager.getInstance().downloadProduct(productID, productURL, this);
	}

	protected boolean isNeedUpdate(final String entityId, final Map<String, Object> targetPartDic, final boolean isTrial) {
		// Overridable hook around the manager's update check.
		return LbLibraryItemManager.getInstance().needUpdate(entityId, targetPartDic, isTrial);
	}

	/**
	 * コンテント登録
	 *
	 * @param tempDir			: ダウンロードデータ格納フォルダ
	 * @param targetDictionary	: ダウンロードしたパーツのデータ(entityId等)
	 * @param parentDictionary	: 製品データ
	 * @param entityId			: 登録処理データのentityId
	 * @param isExist			: すでにライブラリに存在するかどうか
	 * @param downloadMode		: ダウンロードモード
	 * @param clientLang		: クライアントlang
	 * @return 登録したパーツのデータ。失敗時は null
	 */
	protected Map<String, Object> registerDounloadContent(
			final File tempDir,
			final Map<String, Object> targetDictionary,
			final Map<String, Object> parentDictionary,
			final String entityId,
			final boolean isExist,
			final LbConstants.DownloadMode downloadMode,
			final String clientLang) {

		final LbLibraryItemManager itemManager = LbLibraryItemManager.getInstance();

    	// The part's file is found by its "partFile" name inside the downloaded directory.
    	File partFile = new File(tempDir, (String)targetDictionary.get("partFile"));
    	DmLibraryItemMetaData addEntityInfo = itemManager.createLibraryDownloadItemMetaData(targetDictionary, parentDictionary, downloadMode == LbConstants.DownloadMode.Trial, clientLang);

    	// 登録
	    boolean ok = itemManager.registerLibraryItemFromFile(partFile, addEntityInfo, entityId, isExist);

	    // On success the item is marked for a sync update and its part dictionary is returned for
	    // the page data. On failure it is only logged and null is returned.
	    if (ok) {

	    	// 同期データを更新
			DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);

	    	// get drawer parts dictionary
	    	return itemManager.createPartDic(addEntityInfo);
	    }
	    else {
			// 登録失敗
			CmLog.debug("[NtLibraryViewDialog] item regist FAILED! entityId=" + entityId);
	    }

	    return null;
	}

	/**
	 * ダウンロード完了時のメッセージを表示する
	 */
	protected void showCompletedMessage(LbConstants.DownloadMode downloadMode, final int successCount) {
		// A null error means the success wording is used.
		showCompletedMessage(downloadMode, successCount, null);
	}
	protected void showCompletedMessage(LbConstants.DownloadMode downloadMode, final int successCount, final String errorMessage){

		// IS_OVER_PIGEON の場合は表示しない
		if (LibraryConstants.IS_OVER_PIGEON) {
			return;
		}

		final Resources resource = getResources();

		String alertMessage = null;
		String title = null;

		// Each mode picks its title. Without an error, a positive count uses the count format,
		// otherwise a fixed message. Example: Download with 3 parts formats the download-count
		// string with 3; Purchase uses the purchased-count string.
		switch (downloadMode) {
		case Download:
		case AlreadyPurchased:
			title = resource.getString(R.string.Library_Store_Download_Title);
			if (errorMessage == null) {
				alertMessage = successCount > 0
						? String.format(completedAlertMessageFormat(false), successCount)
						: resource.getString(R.string.Library_Store_Msg_Download);
			}
			break;
		case Purchase:
			title = resource.getString(R.string.InAppPurchase_Title_Purchase);
			if (errorMessage == null) {
				alertMessage = successCount > 0
						? String.format(completedAlertMessageFormat(true), successCount)
						: resource.getString(R.string.InAppPurchase_Msg_Purchased_Product);
			}
			break;
		case Trial:
			title = resource.getString(R.string.Library_Store_Trial_Title);
			if (errorMessage == null) {
				alertMessage = successCount > 0
						? String.format(completedAlertMessageFormat(false), successCount)
						: resource.getString(R.string.Library_Store_Msg_Download);
			}
			break;
		default:
			break;
		}

		// Any non-null error, even "", replaces the message with the failure text. A non-empty
		// error is added after a blank line, for example the failure text then "\n\ntimeout".
		if (errorMessage != null) {
			alertMessage = resource.getString(R.string.Library_Store_Msg_Download_Failed);
			if (errorMessage.length() > 0) {
				alertMessage += "\n\n" + errorMessage;
			}
		}

		final String fAlertMessage = alertMessage;
		final String fTitle = title;

		// Posted to the UI thread because doDownload calls this from its background thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CmUtils.confirmDialog(getActivity(), fAlertMessage, fTitle, null);
			}
		});

	}

	/**
	 * The returned string is used as a String.format pattern with the count as its one argument.
	 */
	protected String completedAlertMessageFormat(final boolean isPurchase){

		final Resources resource = getResources();
		return resource.getString(isPurchase ? R.string.Library_Store_Msg_Purchased_Item_Product : R.string.Library_Store_Msg_Download_Item_WithNum);
	}


	/*****************************************************
	 *
	 * LibraryPageViewEx の生成
	 * サブクラスでオーバーライドすることで生成するクラスを変えられる
	 *
	 */

	/**
	 * クラス指定をここを使ってやる
	 */
	protected LibraryPageViewEx createViewExClass(Context context, List<Map<String, Object>> pageDataArray) {
		LibraryPageViewEx	viewExClass = null;
		// Subclasses override this to supply another LibraryPageViewEx class. The view is sized to
		// the scroll view, which has been laid out by the time tilePages calls this.
		viewExClass = new LibraryPageViewEx(context);		//	直接指定

		viewExClass.createContents(context, this, pageDataArray, m_scrollView.getWidth(), m_scrollView.getHeight());
		return viewExClass;
	}

	/**
	 * LibraryPageViewEx で使うページパラメタ群
	 * @return
	 */
	protected List<Map<String, Object>> pageDataArrayArrayForPageViewEx() {

		// The extension page combines data entries 2 and 3, plus 4 when hasDownload() is true; the
		// data list must contain those entries.
		final List<Map<String, Object>> dataArray = this.hasDownload()
					? new ArrayList<Map<String, Object>>() {{add(m_libraryPageDataArray.get(EXTENSION_PAGE_INDEX)); add(m_libraryPageDataArray.get(EXTENSION_PAGE_INDEX+1)); add(m_libraryPageDataArray.get(EXTENSION_PAGE_INDEX+2));}}
					: new ArrayList<Map<String, Object>>() {{add(m_libraryPageDataArray.get(EXTENSION_PAGE_INDEX)); add(m_libraryPageDataArray.get(EXTENSION_PAGE_INDEX+1));}};
		return dataArray;
	}

	/**
	 * ページ数を返します
	 */
	protected int getPageCount() {
		// Two fewer pages than data entries, matching the offset of 2 in
		// pageDataArrayIndexFromPageIndex. Example: 7 entries give 5 pages.
		return m_libraryPageDataArray.size() - 2;
	}


	/*******
	 * main frame tab control.
	 */
	/**
	 * 指定したページが表示中かどうか
	 * @param targetIndex
	 */
	protected boolean isDisplayingPageForIndex(int targetIndex) {
		// False before onCreateDialog creates the list.
		if (m_visiblePages == null) {
			return false;
		}
		for (LibraryPageView v : m_visiblePages) {
			if (v.m_index == targetIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ページを生成して並べる
	 * @param context
	 */
	void tilePages(Context context, final int firstNeededPageIndex, final int lastNeededPageIndex) {
		// Builds each page in the range that is not yet tiled and appends it to the scroll
		// content. Pages sit left to right in build order, which matches page order because the
		// scroll view tiles from 0 upward in one call.
		LibraryPageView viewClass = null;

		for (int index = firstNeededPageIndex; index <= lastNeededPageIndex; ++index) {
			if (isDisplayingPageForIndex(index)) {
				continue;
			}

			// Page 2 becomes one combined view built from several data entries.
			if (index == EXTENSION_PAGE_INDEX) {
				// 一枚の中に連結して連れてくる
				viewClass = createViewExClass(context, pageDataArrayArrayForPageViewEx());
			}
			else {
				final int pageDataArrayIndex = pageDataArrayIndexFromPageIndex(index);
				Map<String, Object> pageMap = m_libraryPageDataArray.get(pageDataArrayIndex);
				// Store-type pages get the store page view, all others the plain page view.
				viewClass = createViewClass(context, pageMap.get("type") == LbConstants.LbPageType.LbPageType_STORE, pageMap);
			}

			// pageViewOfIndex and isDisplayingPageForIndex look pages up by this index.
			viewClass.m_index = index;
			m_scrollContent.addView(viewClass);
			m_visiblePages.add(viewClass);
		}

		// In arrangement mode only the view created last in this call is switched into it; if no
		// view was created nothing happens.
		if (true == m_isArrangementMode) {
			if (viewClass != null) {
				viewClass.startArrangementMode();
			}
		}
		return;
	}

	protected LibraryPageView createViewClass(Context context, boolean isStore, final Map<String,Object> pageDic) {
		final LibraryPageView viewClass;

		if (isStore) {
			viewClass = new LibraryStorePageView(context);
		}
		else {
			viewClass = new LibraryPageView(context);
		}

		// Each page is sized to the scroll view so one page fills one paging step.
		viewClass.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());

		return viewClass;
	}

	/**
	 * Factory hook so subclasses can open their own store dialog class.
	 */
	protected LibraryStoreViewDialog createLibraryStoreViewDialog(){
		return new LibraryStoreViewDialog();
	}

	/**
	 * pageType 別特殊操作
	 *
	 * @param entityId
	 */
	@Override
	public void deletePart(final  LbConstants.LbPageType pageType, final String entityId) {

		// For bookmarks only the manager flag is cleared, without saving. A download item is
		// deleted and then removed from the history and bookmark data and views. A user item is
		// deleted through the manager. Other page types do nothing.
		switch(pageType){
		case LbPageType_BOOKMARK:
			addBookmarkAfterExec(entityId, false, false);

			break;
		case LbPageType_DOWNLOAD:

			deleteItem(entityId);

			// 他のページにも反映させる
			removeHistory(entityId);
			removeBookmark(entityId, false);

			break;
		case LbPageType_USER:

			LbLibraryItemManager.getInstance().deleteMyItem(entityId);
			break;
		default:
			break;
		}

		return;
	}

	/**
	 * Overridable hook around the manager's delete.
	 */
	protected void deleteItem(final String entityId){
		LbLibraryItemManager.getInstance().deleteItem(entityId);
	}

	/**
	 * Fades both page buttons to transparent over 200 ms without changing their visibility.
	 */
	void hiddenPageBtn() {

		if (m_prevBtn != null) {
			m_prevBtn.animate().setDuration(200).alpha(0.0f);
		}

		if (m_nextBtn != null) {
			m_nextBtn.animate().setDuration(200).alpha(0.0f);
		}
	}

	/**
	 * Refreshes the title first, then fades in the previous button if this is not the first page
	 * and the next button if it is not the last. Example: with 5 pages on page 4, only the
	 * previous button appears.
	 */
	void displayPageBtn() {

		updateTextLabel();

		int pageIndex = getCurrentIndex();

		if (m_prevBtn != null && pageIndex > 0) {

			m_prevBtn.setVisibility(View.VISIBLE);
			m_prevBtn.animate().setDuration(200).alpha(1.0f);
		}

		if (m_nextBtn != null && pageIndex < getPageCount()-1) {
			m_nextBtn.setVisibility(View.VISIBLE);
			m_nextBtn.animate().setDuration(200).alpha(1.0f);
		}
	}

    /********************************************************************
     *
     * UI control part
     *
     */

	LbDownloadUtil.LbDownloadTask m_downloadTask = null;

	/**
	 * Updated in onSaveInstanceState and read in onCreateDialog to restore the panel.
	 */
	int m_downloadPanelVisibility = View.GONE;
	LinearLayout m_downloadPanel;					//	ダウンロード中に表示するパネル
	ProgressBar m_downloadProgressBar;				//	ダウンロードバーの実体です

	private ViewGroup _rootView;

	boolean m_downloadProgressBarIsIndeterminate;
	int m_downloadProgressBarMax = 0;				//	ダウンロードバーの最大値
	int m_downloadProgressBarProgress = 0;			//	ダウンロードバーの進捗値

	String m_driveId = null;

    RelativeLayout m_dlgLayout;						// ダイアログ本体のレイアウト

    private UiButton m_toStoreButton;


    public static final int PAGE_BUTTON_WIDTH	= 25;
    static final int PAGE_BUTTON_HEIGHT	= 30;

    static final int PAGER_MARGIN_TOP = 8;
    static final int PHONE_MARGIN_BOTTOM = 8;
    public static final int TABLET_MARGIN_BOTTOM = 16;
    static final int TAB_MARGIN_BOTTOM = 8;


    protected UiRadioGroup m_tabGroup;		//	タブ

    protected LbHorizontalScrollView m_scrollView;		//	ページ切り替え用スクロールビュー
    protected ImageView m_imgView;						//	LbPageType表示切り替えイメージ(画像タイプ)
    protected TextView m_titleLabel;					//  ページタイトル表示
    protected LibraryPagerButton m_pagerBtn;			//  現在ページの表示
    protected TextView m_detailMessage;
    protected RelativeLayout _footer;
    protected LibraryNoteTemplatePageViewEx _noteTemplatePageView;

	/**
	 * Start page when no usable page is saved; also subtracted from the page count when the scroll
	 * view picks the last page to tile.
	 */
	protected static final int DEFAULT_CURRENT_INDEX = 2;

    /**
     * Sizes for the thumbnail pool; KEEP_ALIVE is in seconds.
     */
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final long KEEP_ALIVE = (long)1;

	/**
	 * フッターの設定
	 * @param context
	 */

	protected void setupFooter(Context context) {

		// Adds a bold notice label across the footer; onCreateDialog calls this only when
		// useFooter() is true.
		final Resources rsrc = this.getResources();

		m_detailMessage = new TextView(context);
		m_detailMessage.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		m_detailMessage.setTextSize(LABEL_FONT_SIZE);
		m_detailMessage.setText(rsrc.getString(R.string.LIBRARY_LABEL_NOTICE_DETAIL));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);

		_footer.addView(m_detailMessage, lp);
	}

	private void onNoteTemplateGroupCheckedChanged(final int checkedId) {
		// The sheet tab shows the pager and restores the store and edit buttons. Any other tab
		// loads the template view each time it is chosen, hides the pager, leaves the store button
		// INVISIBLE so it keeps its layout space, ends arrangement mode (which saves), and hides
		// the edit button.
		if (R.id.sheetButton == checkedId) {
			m_scrollView.setVisibility(View.VISIBLE);
			_noteTemplatePageView.setVisibility(View.INVISIBLE);

			if (m_toStoreButton != null) {
				m_toStoreButton.setVisibility((useStore()) ? View.VISIBLE : View.GONE);
			}
			if (_editBtn != null) {
				_editBtn.setVisibility(View.VISIBLE);
			}
		}
		else {
			_noteTemplatePageView.setVisibility(View.VISIBLE);

			final FragmentActivity activity = this.getActivity();
			_noteTemplatePageView.loadData(activity, this);

			m_scrollView.setVisibility(View.INVISIBLE);

			if (m_toStoreButton != null) {
				m_toStoreButton.setVisibility((useStore()) ? View.INVISIBLE : View.GONE);
			}

            stopArrangementModeAllPages();

			if (_editBtn != null) {
				_editBtn.setVisibility(View.INVISIBLE);
			}
		}
	}


	/****************************************
	 * タブ毎チューナブル部
	 */

	/**
	 * Fragment のTitle ID の取得
	 */
	protected int dialogTitleId(boolean isLibraryItem){
		// true gives the library tab title used for the dialog, false the part-info title passed
		// to LibraryInfoDialog.
		return isLibraryItem ? R.string.Library_Tab_Item : R.string.Library_ContextMenu_PartInfo;
	}

	protected int getTabButtonStringId(){
		return R.string.Library_Tab_Item;
	}

	// 拡張ページのタイトルに使う string id
	protected int tabButtonStringId(){
		// Title that updateTextLabel shows for the extension page; subclasses override it.
		return R.string.Library_Tab_Item;
	}

	// pageIndexとpageDataArrayIndexの変換。オーバーライドできるようにします。

	// pageIndexからpageDataArrayIndexを求めるメソッド
	// 拡張ページ(pageIndex 2)より後のページは、拡張ページに統合されたデータ分ずらす
	protected int pageDataArrayIndexFromPageIndex(final int pageIndex) {

		// Pages up to 2 map to the same data index; later pages skip the two extra entries merged
		// into page 2. Example: 0 to 0, 2 to 2, 3 to 5, 4 to 6.
		return pageIndex + (pageIndex <= EXTENSION_PAGE_INDEX ? 0 : 2);
	}

	protected int pageIndexFromPageDataArrayIndex(final int pageDataArrayIndex) {

		// The inverse mapping: 0 and 1 stay the same, 2 to 4 all become page 2, and 5 or more drop
		// by two (5 to 3). A -1 stays -1.
		int pageIndex = pageDataArrayIndex;

		if (pageDataArrayIndex < 2) {
			pageIndex = pageDataArrayIndex;
		}
		else if (pageDataArrayIndex < 5) {
			// 拡張ページに統合されたデータ
			pageIndex = EXTENSION_PAGE_INDEX;
		}
		else {
			pageIndex = pageDataArrayIndex - 2;
		}

		return pageIndex;
	}

	/**
	 *  ダウンロード中の各パーツ処理前の待ち時間
	 */
	protected long delayMillSec() {
		// Pause before each downloaded part is processed; subclasses can change it.
		return 200;
	}



	// 1ページに表示するパーツの最大数
	protected int maxDisplayCount(){
		// Per-page part limit used by findAddPage; no limit by default.
		return Integer.MAX_VALUE;
	}


	/**
	 * シートの表示
	 */
	private void showSheetInfoView(final String driveId, final String docId, final boolean isNoteTemplate) {

        // 表示の大きさを求める。
        int maxSize = (int) CmUtils.dipToPx(505.0f);

        // Full-window frame behind the sheet view; a tap anywhere on it removes the overlay and
        // clears the recorded ids.
        final FrameLayout app = new FrameLayout(this.getActivity());
        app.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                _rootView.removeView(app);
                _sheetInfoDocId = null;
                _sheetInfoDriveId = null;
            }
        });

        FrameLayout.LayoutParams appParams;

        final NtSheetInfoView child = new NtSheetInfoView(this.getActivity(), driveId, docId, isNoteTemplate);
        // A confirmed single tap on the sheet view closes it the same way as a tap on the
        // backdrop.
        child.setGestureDetector(new GestureDetector(this.getActivity(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                _rootView.removeView(app);
                _sheetInfoDocId = null;
                _sheetInfoDriveId = null;
                return true;
            }
        }));

        Rect rect = new Rect();

        // App とそのcontentの幅設定
        this.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        // The overlay is square: the smaller of the cap and the shorter visible side minus a 20 dp
        // margin. Example: a 700 by 1000 frame with the margin converting to 40 gives min(cap,
        // 660).
        int contentSize = Math.min(maxSize, Math.min(rect.width(), rect.height()) - (int)CmUtils.dipToPx(20.0f));
        appParams = new FrameLayout.LayoutParams(contentSize, contentSize);
        appParams.gravity = Gravity.CENTER;
        app.addView(child, appParams);

        // App そのもののサイズ設定
        _rootView.addView(app, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    // Recorded so onCreateDialog can show the overlay again after the dialog is rebuilt.
	    _sheetInfoDocId = docId;
	    _sheetInfoDriveId = driveId;
	    _isSheetInfoDocIdNoteTemplate = isNoteTemplate;
    }


    /**
     * Hook; the template tab group and page view exist only when it returns true.
     */
    protected boolean useNoteTemplate(){
    	return false;
    }

    @Override
    public void onSelectedNoteTemplate(final String docId, final String driveId) {
    	// When the check passes, the library closes first and the selection is processed
    	// afterwards.
    	if (this.checkSelectedNoteTemplate(docId, driveId)) {
    		// 親を閉じる
        	this.dismiss();

        	this.processSelectedNoteTemplate(docId, driveId);
    	}
    }

    // このメソッドでノートの処理を行います
	protected void processSelectedNoteTemplate(final String docId, final String driveId){
		// pass
	}

    /**
     * Hook for subclasses to reject a template; true here.
     */
    protected boolean checkSelectedNoteTemplate(final String docId, final String driveId){
    	return true;
    }

    /**
     * Hook; the edit button is built only when true.
     */
    protected boolean useArrangementMode(){
		return true;
	}

    /**
     * Hook; the footer is set up and shown only when true.
     */
    protected boolean useFooter() {
    	return false;
    }


    /****************************************
     *
     * ItemParts Controller. setup Descriptions
     *
     */

    /**
     * show entityInfoInfoDialog.
     *
     * @param partDic Item data block.
     */
    @Override
    public void partInfo(final Map<String, Object> partDic) {

		// Without stored metadata for the entity no info dialog opens.
		String entityId = (String)partDic.get("entityId");
        DmLibraryItemMetaData itemMetaData = LbLibraryItemManager.getInstance().itemMetaData(entityId);
        if(itemMetaData == null){
        	return ;
        }
        partInfoInner(entityId, partDic, itemMetaData.getName());

        return;
    }

    protected void partInfoInner(String entityId, Map<String, Object> partDic, String name){

		// Opens at most one info dialog at a time, found by its tag.
		FragmentManager	fragmentManager = getFragmentManager();

		// すでに表示中のダイアログがあったら何もしない
		Fragment	fragment = fragmentManager.findFragmentByTag("LibraryViewDialog#partInfoInner");
		if( fragment != null ) {
			return ;
		}

		// The dialog stays modal until partInfoDlgDone resets it.
		setModal(true);

        String imagePath = (String)partDic.get("imagePath");

		// 情報ダイアログを開く
		LibraryInfoDialog dlg = new LibraryInfoDialog();
		// The info dialog starts from the bookmark state found in the page data.
		boolean isBookmarked = checkBookmarked(entityId);
		dlg.init(this, this.dialogTitleId(false), entityId, partDic, imagePath, name, isBookmarked);

		dlg.show(fragmentManager, "LibraryViewDialog#partInfoInner");

    	return ;
    }

    /**
     * close itemInfoInfoDialog.
     */
    public void partInfoDlgDone(boolean isNotify, LibraryInfoDialog partInfoDialog, boolean isBookmark, boolean isItemNameChange) {

    	// Without isNotify nothing changes. A bookmark change adds or removes the part according
    	// to the dialog's final state (removal saves the pages), and a name change goes to the
    	// manager. The modal mode is reset in every case.
    	if (isNotify) {

	    	if (isBookmark) {
	    		if (partInfoDialog.isBookmarked()) {
	    			addBookmark(partInfoDialog.getPartDic());
	    		}
	    		else { // !bookmarked
	    			removeBookmark(partInfoDialog.getEntityId(), true);
	    		}
	    	}

	    	if (isItemNameChange) {
		    	updateItemName(partInfoDialog.getEntityId(), partInfoDialog.getTitle());
			}
    	}

		// モードを戻す
		setModal(false);
    }

    protected void updateItemName(final String entityId, final String title){

		final LbLibraryItemManager itemManager = LbLibraryItemManager.getInstance();
		// Only the manager's record changes; page data and tiled views are not touched here.
		itemManager.updateItemName(entityId, title);
    }


	/**
	 * Looks a tiled page up by page index and returns null for untiled ones. m_visiblePages must
	 * already exist, that is onCreateDialog has run.
	 */
	protected LibraryPageView pageViewOfIndex(int pageIndex) {
		for (LibraryPageView page : m_visiblePages) {
			if (page.m_index == pageIndex) {
				return page;
			}
		}
		return null;
	}

	/**
     *
     * @param productDic ページの付帯情報(課金系)
     * @param dlMode ダウンロードモード
     * @param storePageView ストアパーツ表示のパーツView
     * @param entityId ダウンロード後に選択するパーツのentityId
     */
	@Override
	public void downloadProduct(
			final Map<String,Object> productDic,
			final LbConstants.DownloadMode dlMode,
			final LibraryStorePageView storePageView,
			final String entityId) {
			// The store page's download request goes straight to the background download path.
			downloadProductExec(productDic, dlMode, storePageView, entityId);
	}
	/**
	 * ストアからコンテントを選択したときの処理
	 * @param entityId
	 */
	@Override
	public void selectStorePart (final String entityId) {

		// 選択用のダミーの情報を作って選択処理を行う

		final HashMap<String, Object> dummyDic = new HashMap<String, Object>() {{
				put("entityId", entityId);
			put("type", LbConstants.LbPageType.LbPageType_BOOKMARK);
			put("NOT_REGIST", true);
		}};

		// The dummy part has the BOOKMARK type for the file lookup and NOT_REGIST so the last page
		// and last item are not saved for this pick.
		this.selectPart(dummyDic);
	}

	/**
	 * ItemParts Selecter : download mode.
	 * @param partDic parts data block.
	 */
	@Override
    public void selectPart(final Map<String, Object> partDic) {

		// The work runs on a background thread. selectPartInner is told not to close because the
		// library is dismissed at the end of this runnable.
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {

				// back ground

		        final String entityId = selectPartInner(partDic, false);

				// Parts without a type are looked up as SYSTEM items.
				LbConstants.LbPageType pageType = (LbConstants.LbPageType)partDic.get("type");
				if (pageType == null) {
					pageType = LbConstants.LbPageType.LbPageType_SYSTEM;
				}

		        final LbLibraryItemManager itemManager = LbLibraryItemManager.getInstance();

		        // For shared drive data the document contents are requested from the drive manager
		        // before the file lookup.
		        if (itemManager.isSharedDriveData(pageType)) {
		        	// shared dataの場合はダウンロードさせる。
		        	DvmDriveManager.getInstance().getDvmDocumentManager(null).getDocumentContents(entityId, null);
		        }

		        final File storageFile = itemManager.getLibraryItem(null, entityId, pageType);
				// With no file, the user sees an offline message when there is no network and a
				// not-found message otherwise, and the library stays open.
				if(storageFile == null){

					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							Resources r = getResources();
							String message = null;
							if(!LbInAppPurchaseUtils.isNetworkAvailable()){
								message = r.getString(R.string.AnytimeNotify_Dialog_Msg_Offline);
							}
							else {
								message = r.getString(R.string.MMJNT_LSTR_NOTFOUND_ITEM_ERROR);
							}
							CmUtils.confirmDialog(getActivity(), message, null, null);
						}
					});
					return;
				}

				// The found file goes into the dialog's shared context, which the insert command
				// receives below.
				m_context.setExtData("storageFile", storageFile);

				final NtEditorWindowController	windowController = NtEditorWindowController.getInstance();
		        // When an editor exists, the UI thread first switches to pen mode and then inserts
		        // the part. The library is dismissed from this thread either way.
		        if( windowController != null ) {

		        	CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
		    			@Override
		    			public void run() {

				        	CmContext	context = new CmContext();
				        	context.setExtData("index", NtNoteController.NoteMode.PEN);
				        	windowController.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);

				            windowController.getCommandManager().execCommand(NtCommand.CMD_INSERT_PARTS, m_context);
		    			}
		    		});
		        }

		        // ライブラリを閉じる
		        dismiss();

			}
		}, null, null);
    }

	protected String selectPartInner(final Map<String, Object> partDic, final boolean closeDialog){

		final String entityId = (String)partDic.get("entityId");

		CmLog.debug(entityId + " tapped!!");

		// Unless NOT_REGIST is true, the current page and the item are saved; the scroll view
		// reads both on the next open to restore position.
		final Boolean notRegist = (Boolean)partDic.get("NOT_REGIST");
		if (notRegist == null || notRegist == false) {
			// 通常の現在地の記憶処理
			final NtUserDefaults	userDefaults = NtUserDefaults.getInstance();
			userDefaults.setValue(this.systemOptionKeyCurrentPage(), this.getCurrentIndex());

			userDefaults.setValue(this.systemOptionKeyLastAccessId(), entityId);
		}

	    if(closeDialog){
			this.dismiss();
	    }

	    return entityId;
	}

	/**
	 * Subclasses override these keys so each library keeps its own saved position.
	 */
	protected String systemOptionKeyLastAccessId(){
		return "LibraryItemLastaccessId";
	}
	protected String systemOptionKeyCurrentPage(){
		return "LibraryItemCurrentPage";
	}
	protected int systemOptionKeyCurrentPageDefault(){
		// Default saved page when none has been stored.
		return DEFAULT_CURRENT_INDEX;
	}

	/*
	 * 有効なpage処理のみ回す
	 */
	public void setCurrentIndex(int page) {
		// When the page really changes, setPage already triggers onChangeCurrentIndex, so the
		// refresh runs twice; otherwise it runs once.
		m_scrollView.setPage(page);
		afterCurrentChanged();
	}

	public void onChangeCurrentIndex() {
		// Page buttons fade out, then afterCurrentChanged fades in the ones that apply to the new
		// page.
		hiddenPageBtn();
		afterCurrentChanged();
	}

	void afterCurrentChanged() {
		// Syncs the tab group and pager button when present, then the page buttons and title.
		final int pageIndex = getCurrentIndex();
		if (m_tabGroup != null) {
			m_tabGroup.setCurrentButtonIndex(pageIndex);
		}

		if (m_pagerBtn != null) {
			m_pagerBtn.setCurrentIndex(pageIndex);
		}

		displayPageBtn();

		// History and store pages end arrangement mode, which also saves the page data.
		switch (pageTypeOfIndex(pageIndex)) {
			case LbPageType_HISTORY:
			case LbPageType_STORE:
				stopArrangementModeAllPages();
				break;
			default:
				break;
		}
	}



    public boolean longPressPart(final Map<String, Object> partDic) {

    	// Only LibraryNoteViewDialog shows sheet info on a long press, with no drive id; true
    	// reports the press as handled, false lets the caller handle it.
    	if (this instanceof LibraryNoteViewDialog) {
			final String entityId = (String)partDic.get("entityId");

			if (entityId != null) {
				final String driveId = null;
				this.showSheetInfoView(driveId, entityId, false);
			}
			return true;
    	}
    	return false;
	}

    /**
     * Part長押しリスナ
     */
	@Override
	public boolean longPressPart(LibraryPartView libPage) {

    	// In LibraryNoteViewDialog, note template parts go through the password-checking path,
    	// while other parts open sheet info directly when they have an entity id.
    	if (this instanceof LibraryNoteViewDialog) {

			if (libPage instanceof LibraryNoteTemplatePartView) {
				final Map<String, Object> partDic = ((LibraryNoteTemplatePartView)libPage).m_partDic;
				final String driveId = (String)partDic.get("driveId");
    			this.onNoteTemplateItemLongClicked((String)partDic.get("entityId"), driveId);
			}
			else {
				final String entityId = (String)libPage.m_partDic.get("entityId");
				if (entityId != null) {
					final String driveId = null;
					this.showSheetInfoView(driveId, entityId, false);
				}
			}
			return true;
    	}
    	return false;
	}

	/**
	 * NoteTemplate長押しリスナ
	 * @param docId
	 * @param driveId
	 */
    private void onNoteTemplateItemLongClicked(final String docId, final String driveId) {

    	// On a background thread the document is opened for quick viewing just to read its
    	// password hash, then closed with Discard. A protected document needs a non-null result
    	// from the password check, and an exception counts as failure. Only then is the sheet info
    	// shown on the UI thread. A document that cannot be opened does nothing.
    	CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {

				final IDvmDocumentEditor dmEditor = DvmUtil.quickViewDocument(driveId, docId);

				if (dmEditor == null) {
					// ドキュメントを開けない場合は何もしない
					return;
				}

				final String password = NtDocument.getPasswordHash(dmEditor.getModelManager());
				dmEditor.closeInMode(DmDocumentManagerCloseMode.Discard);

				if (password != null) {
					PBE pbe = null;
					try {
						pbe = UiPasswordDialog.checkPassword(password);
					} catch (Exception e) {
						/* nothing */
					}
					if (pbe == null) {
						// pbe not correct.
						return;
					}
				}

				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						showSheetInfoView(driveId, docId, true);
					}
				});
			}
		}, null, null);
	}

	/**
	 * スクロールは常に無効にする
	 */
	@Override
    public void lockScroll(boolean lock) {
		// The lock argument is not read; scrolling stays disabled.
		m_scrollView.enableScroll(false);
	}

	protected void updateTextLabel() {

		// Both views must exist. Page types without a case here leave the title and icon as they
		// were.
		if (m_titleLabel == null || m_imgView == null) {
			return ;
		}

		int resImageId = -1;
		int titleTextId = -1;

		switch (pageTypeOfIndex(getCurrentIndex())) {

		case LbPageType_EXTENSION:
			resImageId = R.drawable.library_icon_system;
			titleTextId = this.tabButtonStringId();
			break;

		case LbPageType_BOOKMARK:
			resImageId = R.drawable.library_icon_bookmark;
			titleTextId = R.string.Library_Title_Bookmark;
			break;

		case LbPageType_HISTORY:
			resImageId = R.drawable.library_icon_history;
			titleTextId = R.string.Library_Title_History;
			break;

		case LbPageType_STORE:
			resImageId = R.drawable.library_icon_store;
			titleTextId = R.string.Library_Title_Store;
			break;

		default:
			break;
		}

		if (resImageId == -1) {
			return ;
		}

		Resources r = getResources();
		m_titleLabel.setText(r.getString(titleTextId));					//	ページ種別に合わせたテキストラベルの変更
		m_imgView.setImageResource(resImageId);				//	指定されたimageセットで切り替え
	}

	@Override
	public FragmentActivity getDlgActivity(){
		return this.getActivity();
	}

	@Override
	public boolean isPortrait(){
		// Compares the current resource orientation with portrait.
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT	;
	}

	/**
	 * LibraryPageViewHandler : 全ページの整理モードを開始する
	 */
	@Override
	public void startArrangementModeAllPages() {

		// The flag is set first so pages tiled later start in arrangement mode as well. It uses
		// _editBtn, which exists only when useArrangementMode() was true in onCreateDialog.
		m_isArrangementMode = true;

		for (LibraryPageView page : m_visiblePages) {
			page.startArrangementMode();
		}

		m_doneBtn.setVisibility(View.VISIBLE);
		_editBtn.setVisibility(View.INVISIBLE);

		setModal(true);
	}

	/**
	 * LibraryPageViewHandler : 全ページの整理モードを終了する
	 */
	@Override
	public void stopArrangementModeAllPages() {

		// 整理モードでなければ何もしない
		if (!m_isArrangementMode) {
			return ;
		}

		// Everything after this runs only when arrangement mode was on, so repeated calls from
		// paging or tab changes do no work.
		m_isArrangementMode = false;

		for (LibraryPageView page : m_visiblePages) {
			page.stopArrangementMode();
		}

		// Saves all page data so the order chosen in arrangement mode is kept.
		savePageDataArray();

		_editBtn.setVisibility(View.VISIBLE);
		m_doneBtn.setVisibility(View.INVISIBLE);

		setModal(false);
	}

	/**
	 * ページデータを保存する
	 */
	protected void savePageDataArray(){
		// Saves every page, unlike addBookmarkAfterExec, which saves only bookmark pages.
		final LbLibraryItemManager itemManager = LbLibraryItemManager.getInstance();

		itemManager.savePageDataArray(m_libraryPageDataArray);
	}
}
