/*
 * Shows the user's shared rooms in a pull-to-refresh panel with two grid layouts, grouped by open
 * date, as undated rooms, or by month for rooms opened before today. A refresh sends
 * category-specific search and sort parameters to NsShareViewCommand. setShareList applies the
 * static title and owner filters to the result, and updateShareList and makeShareList turn the
 * filtered rooms into a parallel list of items and section headers for the adapter of the current
 * mode. Tapping a room fetches its document contents in the background and opens the editor;
 * long-pressing opens a context menu whose commands come back through onSelect and usually end in
 * a refetch. Thumbnails come from a weak bitmap cache, from icon files, or from background loader
 * tasks keyed by row view, so a recycled row cancels its stale load.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsShareViewCommandCompletionAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.task.INsGetShareViewListCompletionAction;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.mv.MvShareViewSearchDialog;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.shareview.SdShareViewDocumentProxy;
import com.zenvitec.sd.shareview.SdShareViewThumbnailLoader;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiOuterScrollView;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Acts as the grids' click, long-click and context-menu listener; the ICommandProcessor methods at
 * the end all return false, so this fragment handles none of those commands.
 */
public class ShareViewFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MenuEventListener, ICommandProcessor{

	private FragmentActivity _activity;
	private UiRadioGroup _categoryGrp;
	private ShareViewNormalGridView _normalView;
	private ShareViewSimpleGridView _simpleView;
	private PullToRefreshScrollView _pullToRefreshView;

	private ImageView _refreshIndicatorView;
	private Animation _refreshIndicatorAnimation;
	private ArrayList<Drawable> _refreshIndicatorImageList;
	private View _rootView;
	private ImageButton _normalModeBtn;
	private ImageButton _simpleModeBtn;
	private ImageButton _searchModeBtn;
	private Resources _res;
	private NtUserDefaults _userDefaults;


	/**
	 * _itemList and _headerList are filled together by makeShareList: each header's count is the
	 * number of consecutive entries in _itemList that its section covers, in the same order, and a
	 * HEADER_HEADER_TYPE header covers 0 items.
	 */
	private ArrayList<Item> _itemList;
	private ArrayList<Header> _headerList;
	private ShareViewAdapter _normalViewAdapter;
	private ShareViewAdapter _simpleViewAdapter;
	/**
	 * Row view last given the activated state by a touch-down; roomEdit reads its view-holder tag
	 * to patch a renamed title in place without rebuilding the grid.
	 */
	private View _currentView = null;
	/**
	 * Item last clicked or long-pressed; the long-press listeners assign it before checking the
	 * type, so it can hold null or a non-document entry.
	 */
	private Item _currentItem = null;
	/**
	 * Width last measured by a global-layout listener; setNormalViewNumColumns divides it to get
	 * the column count.
	 */
	private int thisViewWidth;
	private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;
	private ViewTreeObserver.OnGlobalLayoutListener _simpleViewOnGlobalLayoutListener;

	/**
	 * Maps a recycled row view to its pending thumbnail load, so the adapters can cancel the load
	 * when that view is reused for another row, and cancelThumbTaskAll can drop all loads before a
	 * rebuild or teardown.
	 */
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();

	private View _waitingView;
	private ShareViewCategory _ShareViewCategory;
	private ShareViewType _ShareViewType;

	/**
	 * Unfiltered room list from the most recent fetch; it is kept so that search-condition changes
	 * can filter again without a network round trip.
	 */
	private List<Object> _roomArray;
	/**
	 * Subset of _roomArray that passes the current search conditions; makeShareList builds rows
	 * only from this list and returns null while it is null.
	 */
	private List<Object> _searchedRoomArray;
	/**
	 * Lazily built owner-name/count list for the search dialog; it is reset to null after every
	 * fetch so it is rebuilt from fresh data.
	 */
	private List<Map<String, Object>> m_ownerNamePibotArray;
	/**
	 * The search conditions are static, so they outlive this fragment instance and are shared by
	 * every instance; clearSearchCondition resets both.
	 */
	private static String s_searchCondRoomTitle = null;
	private static List<String> s_searchCondOwnerNameArray = null;

	/**
	 * Set just before the editor is launched and reset in onResume; editNote ignores taps while it
	 * is true, so a double tap cannot open two editors.
	 */
	private static boolean _isEditing = false;
	/**
	 * Holds MainActivity's start-sync flag as it was when the editor was launched.
	 */
	private static boolean static_startSyncFlg;

	/**
	 * Opens only document rows; header or out-of-range positions give null or a non-document item
	 * and are ignored.
	 */
	private AdapterView.OnItemClickListener _normalViewOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Item item = ShareViewFragment.this.getItem(position);
			if ((item == null) || (item.getType()!= Item.DOCUMENT_TYPE)) {
				return;
			}
			_currentItem = item;
			if (_currentItem == null) {return;}
			onItemClickCore(_currentItem);
		}
	};

	private AdapterView.OnItemLongClickListener _normalViewOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			Item	item = ShareViewFragment.this.getItem(position);
			_currentItem = item;
			// Returns true even for non-document positions, which consumes the long press so no
			// click follows it.
			if( ( item != null ) && ( item._type == Item.DOCUMENT_TYPE ) ){
				showItemContextMenu(view, item);
			}
			return true;
		}
	};
	/**
	 * On ACTION_DOWN, moves the activated highlight from the previous row to the row under the
	 * finger before the click is resolved. Returning false leaves the grid free to handle clicks
	 * and scrolling.
	 */
	private View.OnTouchListener _normalViewOnTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, MotionEvent event) {


			if(event.getAction() == MotionEvent.ACTION_DOWN){
				int position = _normalView.pointToPosition((int)event.getX(), (int)event.getY());
                View target = _normalView.getItemView(position);
                // Only views that are LinearLayout instances get the highlight; a touch between
                // rows, where no view is found, leaves the current highlight as it is.
                if(!(target instanceof LinearLayout))
                	return false;

				if(_currentView!=null)
					_currentView.setActivated(false);
				if(target!=null)
					target.setActivated(true);
				_currentView = target;
			}

				return false;
        }
    };

	private AdapterView.OnItemClickListener _simpleViewOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Item item = ShareViewFragment.this.getItem(position);
			if ((item == null) || (item.getType()!= Item.DOCUMENT_TYPE)) {
				return;
			}
			_currentItem = item;

			if (_currentItem == null) {return;}
			onItemClickCore(_currentItem);
		}
	};

	private AdapterView.OnItemLongClickListener _simpleViewOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			Item	item = ShareViewFragment.this.getItem(position);
			_currentItem = item;
			if( ( item != null ) && ( item._type == Item.DOCUMENT_TYPE ) ){
				showItemContextMenu(view, item);
			}
			return true;
		}
	};

	private View.OnTouchListener _simpleViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The touched view is cast to find the position, but the row view is taken from
			// _simpleView, so this listener is only meant for that grid.
			ShareViewGridView gridView = (ShareViewGridView)v;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				int position = gridView.pointToPosition((int)event.getX(), (int)event.getY());
                View target = _simpleView.getItemView(position);
                if(!(target instanceof LinearLayout))
                	return false;

				if(_currentView!=null)
					_currentView.setActivated(false);
				if(target!=null)
					target.setActivated(true);
				_currentView = target;
			}

			return false;
        }
    };
	public ShareViewFragment() {
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// The fragment instance is retained, so a second onCreateView after a view recreation
		// reuses the same root. onDestroyView nulls _rootView, so after a real teardown the layout
		// is inflated again.
		if (_rootView != null) {
			return _rootView;
		}

		super.onCreate(savedInstanceState);

		_res = getResources();
		// Retain this fragment across configuration changes.
		setRetainInstance(true);

		_userDefaults = NtUserDefaults.getInstance();
		// Preferences store enum ordinals, which are mapped back through values(). Reordering the
		// enum constants changes the meaning of stored values, and a stored value outside the
		// enum's range would throw.
		int nType = _userDefaults.getIntValue("MMJNtCabinetShareViewMode", ShareViewCategory.ShareViewCategory_OpenDate.ordinal());
		_ShareViewCategory = ShareViewCategory.values()[nType];

		nType = _userDefaults.getIntValue("MMJNtCabinetShareViewType", ShareViewType.ShareViewType_Normal.ordinal());
		_ShareViewType = ShareViewType.values()[nType];

		_rootView = (ViewGroup)inflater.inflate(R.layout.fragment_share_view, container, false);

		_activity = getActivity();
		// Both prepare methods read _rootView, _ShareViewCategory and _ShareViewType, so they must
		// run after those have been set above.
		prepareCategoryChangeButton();

		prepareModeChangeButton();

		_normalView = (ShareViewNormalGridView)_rootView.findViewById(R.id.cabinet_normal_view);

	    // The column count depends on the measured width, so it is recomputed after every layout
	    // pass rather than once at creation.
	    _normalViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	      @Override
	      public void onGlobalLayout() {
	        ShareViewFragment.this.setNormalViewNumColumns();
	      }
	    };
	    _normalView.getViewTreeObserver().addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener);

		_normalView.setOnItemClickListener(_normalViewOnItemClickListener);
		_normalView.setOnItemLongClickListener(_normalViewOnItemLongClickListener);
		_normalView.setOnTouchListener(_normalViewOnTouchListner);
		// Pull-to-refresh is enabled only while the first grid row is visible. For example, if
		// firstVisibleItem is 5, the mode becomes DISABLED, so a downward drag scrolls the grid
		// instead of starting a refresh.
		_normalView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // _pullToRefreshView is assigned further down this method, so scroll callbacks
                // that arrive earlier do nothing.
                if (_pullToRefreshView != null
                    && _normalView.getVisibility() == View.VISIBLE) {
                    if (firstVisibleItem == 0) {
                      _pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                      _pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }
            }
        });
		_simpleView = (ShareViewSimpleGridView)_rootView.findViewById(R.id.cabinet_simple_view);

		// The simple grid keeps its own _columns value; this listener only reapplies it and
		// records the width.
		_simpleViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	      @Override
	      public void onGlobalLayout() {
	        thisViewWidth = _simpleView.getWidth();
	        _simpleView.setNumColumns(_simpleView._columns);
	      }
	    };
	    _simpleView.getViewTreeObserver().addOnGlobalLayoutListener(_simpleViewOnGlobalLayoutListener);
		_simpleView.setOnItemClickListener(_simpleViewOnItemClickListener);
		_simpleView.setOnItemLongClickListener(_simpleViewOnItemLongClickListener);
		_simpleView.setOnTouchListener(_simpleViewOnTouchListener);
		_simpleView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (_pullToRefreshView != null
                    && _simpleView.getVisibility() == View.VISIBLE) {
                    if (firstVisibleItem == 0) {
                      _pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                      _pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }
            }
        });

		// The grids are placed inside this scroll container; its refresh callback triggers a full
		// refetch through update(true).
		_pullToRefreshView = (PullToRefreshScrollView)_rootView.findViewById(R.id.pull_refresh_scrollview);
		// update(true) touches views, so it is posted to the UI thread; any exception thrown while
		// posting is only logged.
		_pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){
		    @Override
		    public void onRefresh(PullToRefreshBase refreshView) {
		        try {
		            // UIスレッドを実行する
		            CmTaskManager.getInstance().runOnUIThread(new Runnable()
		            {
		              @Override
		              public void run()
		              {
		                  // 共有部屋の更新処理
		                  update(true);
		              }
		            });
		        } catch (Exception e) {
		            CmLog.error(e);
		        }
		    }
		});
		// The five-argument callback picks an indicator frame from the pull distance; the
		// three-argument callback below hides the indicator once the state leaves pulling or
		// refreshing.
		_pullToRefreshView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<UiOuterScrollView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<UiOuterScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction, int scrollValue, int scrollRefreshValue) {
              // スクロールの値が0の場合は(スクロールしていない)、インジケータを非表示状態にする
              if (scrollValue == 0) {
                // A scroll value of 0 means nothing is pulled, and it also avoids a division by
                // zero when the frame index is computed.
                _refreshIndicatorView.setVisibility(View.GONE);
              }
              // スクロールの値が0以上の場合は、スクロールの値に応じたインジケータを表示する
              else {
                // スクロール量に応じて12枚の画像から選択する
                int imageIndex = (scrollRefreshValue * 12) / scrollValue;

                // インジケータ画像をスクロールの値に応じて変更する
                if (_refreshIndicatorImageList != null && imageIndex >= 0 && imageIndex < _refreshIndicatorImageList.size()) {
                  // The frame index is scrollRefreshValue * 12 / scrollValue using integer
                  // division: for example, 50 and 200 give 600 / 200 = 3. A result of 12 or more,
                  // which happens when scrollRefreshValue is at least scrollValue, fails the range
                  // check, so the previous frame stays shown.
                  _refreshIndicatorView.setImageDrawable(_refreshIndicatorImageList.get(imageIndex));
                  _refreshIndicatorView.setVisibility(View.VISIBLE);
                }
              }
            }
            // The first condition has an empty body on purpose: during PULL_TO_REFRESH,
            // RELEASE_TO_REFRESH and REFRESHING the indicator is left as it is, and every other
            // state hides it.
            @Override
          public void onPullEvent(PullToRefreshBase<UiOuterScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
              // スクロール中・更新中以外はインジケータを非表示状態にする
              if (state == PullToRefreshBase.State.PULL_TO_REFRESH || state == PullToRefreshBase.State.REFRESHING || state == PullToRefreshBase.State.RELEASE_TO_REFRESH) {
              }
              else {
                _refreshIndicatorView.setVisibility(View.GONE);
              }
            }
          });

		_waitingView = _rootView.findViewById(R.id.share_view_waiting);

        _refreshIndicatorView = (ImageView)_rootView.findViewById(R.id.share_view_refresh_image);
        _refreshIndicatorView.setVisibility(View.GONE);

        // Spins the indicator around its centre, one full turn per second, repeating forever at
        // constant speed; beginShareViewWaiting starts it and endShareViewWaiting clears it.
        _refreshIndicatorAnimation = new RotateAnimation(-360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        _refreshIndicatorAnimation.setInterpolator(linearInterpolator);
        _refreshIndicatorAnimation.setDuration(1000);
        _refreshIndicatorAnimation.setRepeatCount(Animation.INFINITE);

        // Pull To Refreshのインジケータ画像
        _refreshIndicatorImageList = new ArrayList<Drawable>(); // インジケータ画像リスト
        // The list order is significant, because the pull handler uses the computed index
        // directly: frame 0 is shown for the smallest ratio and frame 11 for the largest in range.
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_0));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_1));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_2));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_3));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_4));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_5));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_6));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_7));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_8));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_9));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_10));
        _refreshIndicatorImageList.add(_res.getDrawable(R.drawable.shareview_update_indicator_11));

		// Reports this fragment's lifecycle to ShareViewObserver; onResume and onPause forward the
		// matching events.
		ShareViewObserver.getInstance().onCreate(this);

		// The listener holds the same _imageCache instance, so a memory warning drops the cached
		// thumbnails. It is registered once per view creation and unregistered in onDestroyView.
		if (_lowMemoryListener == null) {
            // cache low memory processing.
			_lowMemoryListener = new LowMemoryListener(_imageCache);
            CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(_lowMemoryListener);
		}

		return _rootView;
	}

	/**
	 * Columns are width / NORMAL_SELECTOR_WIDTH with integer division. For example, a width of
	 * 1000 and a selector width of 240 give 4 columns. A width below the selector width, such as 0
	 * before the first layout, gives 0.
	 */
	private void setNormalViewNumColumns(){

		thisViewWidth = _normalView.getWidth();

		int colums = (thisViewWidth) / CabinetDef.NORMAL_SELECTOR_WIDTH;

		_normalView.setNumColumns(colums);
	}

	@Override
	public void onResume(){
		// Reattaches the layout listeners removed in onPause, then performs a deferred rebuild
		// only when MainActivity reports that one is pending for this fragment.
		super.onResume();

		ShareViewObserver.getInstance().onResume();

		addGlobalLayoutListeners();

		// シェアシンクボタン設定更新
		MainActivity.refreshSyncButton(_activity);

        // 再構築要求がペンディング状態の時のみ、再描画
        if(MainActivity.isNeedRemake(this)) {

 			// Re-reads the saved category and view type, so changes made while the fragment was
 			// away are reflected in the radio group, the mode buttons and the search button before
 			// the refetch.
 			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _userDefaults = NtUserDefaults.getInstance();
                    int nType = _userDefaults.getIntValue("MMJNtCabinetShareViewMode", ShareViewCategory.ShareViewCategory_OpenDate.ordinal());
                    ShareViewCategory  ShareViewCat = ShareViewCategory.values()[nType];
                    _ShareViewCategory = ShareViewCat;
                    _categoryGrp.setCurrentButtonIndex(_ShareViewCategory.ordinal());

                    nType = _userDefaults.getIntValue("MMJNtCabinetShareViewType", ShareViewType.ShareViewType_Normal.ordinal());
                    ShareViewType type = ShareViewType.values()[nType];
                    _ShareViewType = type;
                    if(_ShareViewType == ShareViewType.ShareViewType_Normal){
                        _normalModeBtn.setSelected(true);
                        _simpleModeBtn.setSelected(false);
                    }
                    else{
                        _normalModeBtn.setSelected(false);
                        _simpleModeBtn.setSelected(true);
                    }

                    updateSearchBtnStatus();

                    // 再表示
                    update(true);

                }
            });

		    // 再構築が終了..
		    MainActivity.finishRemake(this);
		}

    	// エディタ操作中フラグをリセットする
		_isEditing = false;
	}
	@Override
	public void onPause(){
		super.onPause();

		ShareViewObserver.getInstance().onPause();

		// Listeners are removed while paused so that layout passes in the background do not
		// recompute columns; addGlobalLayoutListeners puts them back on resume.
		_normalView.getViewTreeObserver().removeGlobalOnLayoutListener(_normalViewOnGlobalLayoutListener);
		_simpleView.getViewTreeObserver().removeGlobalOnLayoutListener(_simpleViewOnGlobalLayoutListener);
	}

	/**
	 * Each listener is removed before it is added, because onCreateView has already added them
	 * once and onResume calls this again; without the removal a listener could be registered twice
	 * and fire twice per layout.
	 */
	private void addGlobalLayoutListeners() {
		_normalView.getViewTreeObserver().removeGlobalOnLayoutListener(_normalViewOnGlobalLayoutListener);
		_normalView.getViewTreeObserver().addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener);
		_simpleView.getViewTreeObserver().removeGlobalOnLayoutListener(_simpleViewOnGlobalLayoutListener);
		_simpleView.getViewTreeObserver().addOnGlobalLayoutListener(_simpleViewOnGlobalLayoutListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pending thumbnail loads target row views that are about to be discarded, so they are
		// cancelled first.
		cancelThumbTaskAll();

        if (_lowMemoryListener != null) {
            CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(_lowMemoryListener);
            _lowMemoryListener.dispose();
            _lowMemoryListener = null;
        }
        // The cache is cleared after the low-memory listener is detached, and it stays usable for
        // the next onCreateView on this retained instance.
        _imageCache.clear();

        // Clearing the root forces onCreateView to inflate a new hierarchy instead of returning
        // views from the destroyed one.
        _rootView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can alter widths and locale date formats, so the list is
		// refetched and rebuilt.
		update(true);
	}

	/**
	 * Every path that reads the user info without an exception ends in refreshSyncButton; an
	 * exception while reading the settings is swallowed and leaves the button as it was.
	 */
	private void refreshSyncStatus() {
			try {
				CsDCUserInfo		userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

				if (userInfo == null) {
					MainActivity.refreshSyncButton(_activity);
					return;
				}
				if (userInfo.userType != 4) {
					MainActivity.refreshSyncButton(_activity);
					return;
				}
				MainActivity.refreshSyncButton(_activity);
			} catch (Exception e) {
			}
	}

	/**
	 * Returns null for positions outside 0..size-1, such as -1 for "no item", so callers only need
	 * a null check; _itemList itself must already have been built.
	 */
	private Item getItem(int position) {
		if( ( position < 0 ) || ( _itemList.size() <= position ) ){
			return null;
		}

		return _itemList.get(position);
	}

	private Header getHeader(int position) {
		if( ( position < 0 ) || ( _headerList.size() <= position ) ){
			return null;
		}

		return _headerList.get(position);
	}

	/**
	 * Returns null when no filtered list exists yet, which tells updateShareList to skip the
	 * rebuild. Headers are appended to _headerList, so the caller must clear that list first.
	 */
	private ArrayList<Item> makeShareList() {

		if (_searchedRoomArray == null)
			return null;

		ArrayList<Item> newShareList = new ArrayList<Item>();
		if(_ShareViewCategory == ShareViewCategory.ShareViewCategory_OpenDate){

			// Header
			if (_ShareViewType == ShareViewType.ShareViewType_Simple) {
				// In simple mode the first header is a column-heading row with count 0; the normal
				// adapter renders this header type as an empty view.
				_headerList.add(new Header(Header.HEADER_HEADER_TYPE, 0, null));
			}

			// today is the result of clearHoursDate with milliseconds cleared; tomorrow and the
			// later date are derived from it, so the equality tests in setTargetShareData compare
			// like with like.
			Calendar calendar = Calendar.getInstance();
			Date today = NsShareViewCommand.clearHoursDate(calendar.getTime());
			calendar.setTime(today);
			calendar.clear(Calendar.MILLISECOND);
			today = calendar.getTime();

			// Header dates use the device's short date format, while month headers in the
			// past-rooms branch use a fixed pattern.
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(CmUtils.getApplicationContext());

			// 今日
			int nCount = setTargetShareData(newShareList, _searchedRoomArray, DayTarget.Today, today);

			// Resource labels use %@ placeholders, so each one is rewritten to %s before
			// String.format; for example, a label "… %@" has the formatted date inserted at that
			// point.
			String preString = _res.getString(R.string.ShareView_Label_Today);
			String str = String.format(preString.replaceAll("%@", "%s"), dateFormat.format(today));
			_headerList.add(new Header(Header.HEADER_DATE_TYPE, nCount, str));

			// 明日
			calendar.add(Calendar.DAY_OF_MONTH, 1);		// 明日
			calendar.clear(Calendar.MILLISECOND);
			Date tomorrow = calendar.getTime();
			nCount = setTargetShareData(newShareList, _searchedRoomArray, DayTarget.Tomorrow, tomorrow);

			preString = _res.getString(R.string.ShareView_Label_Tomorrow);
			str = String.format(preString.replaceAll("%@", "%s"), dateFormat.format(tomorrow));
			_headerList.add(new Header(Header.HEADER_DATE_TYPE, nCount, str));

			// 明日以降
			calendar.add(Calendar.DAY_OF_MONTH, 1);		// 明後日
			calendar.clear(Calendar.MILLISECOND);

			Date laterDay = calendar.getTime();
			// The three buckets do not overlap: Today and Tomorrow need an exact day match, and
			// LaterDay takes every open date on or after the day after tomorrow, whose date also
			// titles its header. Rooms dated before today, or with no open date, appear in none of
			// the buckets.
			nCount = setTargetShareData(newShareList, _searchedRoomArray, DayTarget.LaterDay, laterDay);

			preString = _res.getString(R.string.ShareView_Label_Later);
			str = String.format(preString.replaceAll("%@", "%s"), dateFormat.format(laterDay));
			_headerList.add(new Header(Header.HEADER_DATE_TYPE, nCount, str));
		}
		else if (_ShareViewCategory == ShareViewCategory.ShareViewCategory_OldOpenDate) {
			// The branch works on a copy, because removeAll below must not change
			// _searchedRoomArray.
			List<Object> array = new ArrayList<Object>(_searchedRoomArray);
			if (_ShareViewType == ShareViewType.ShareViewType_Simple) {
				_headerList.add(new Header(Header.HEADER_HEADER_TYPE, 0, null));
			}
			// Scans the first three entries of the device's date-field order: an order d, M, y
			// meets 'M' first and gives "M/yyyy", while y, M, d meets 'y' first and keeps
			// "yyyy/MM". Only the field order follows the device; the pattern itself and Locale.US
			// are fixed.
			char[] format = android.text.format.DateFormat.getDateFormatOrder(CmUtils.getApplicationContext());
			int i = 0;
			String f = "yyyy/MM";
			for (i = 0; i < 3; i++) {
				if (format[i] == 'y') {
					break;
				}
				if (format[i] == 'M') {
					f = "M/yyyy";
					break;
				}
			}

			SimpleDateFormat _formatter = new SimpleDateFormat(f, Locale.US);

			List<Object> add_array = new ArrayList<Object>();
			int prefixcount = 0;
			// Takes the leading run of pinned rooms and stops at the first unpinned one, so it
			// only collects every pinned room when the fetch sorts pinned rooms first, which the
			// Pinned sort parameter requests.
			for (Object object : array) {
				if (NsShareViewCommand.getPinned(object) != true) {
					break;
				}

				newShareList.add(new Item(Item.DOCUMENT_TYPE, object));
				prefixcount++;
				add_array.add(object);
			}
			// The pinned rooms form a single section under a blank header, with no month title.
			if (prefixcount > 0) {
				_headerList.add(new Header(Header.HEADER_BLANK_TYPE, prefixcount, null));
				// removeAll drops every element equal to a collected pinned room, so the month
				// grouping below sees only the remaining rooms.
				array.removeAll(add_array);
				prefixcount = 0;
			}


			// backTime is the first day of the month of the group being collected, and prefixcount
			// is the size of that group; rooms with no open date are skipped and not shown.
			Calendar cal = Calendar.getInstance();
			Date backTime = null;
			Date openDate = null;
			for (Object object : array) {
				openDate = NsShareViewCommand.getOpenDate(object);
				if (openDate == null) {
					continue;
				}
				// A group closes only when its month start lies after the room's day-truncated
				// date. For example, with rooms on days 20 and 3 of one month and then day 27 of
				// the previous month, the first two share the group and the third closes it under
				// that month's header. A room from a later month does not close the group.
				if (backTime != null) {
	                if (backTime.after(NsShareViewCommand.clearHoursDate(openDate))) {
	                	Date time = backTime;
	                    String str = _formatter.format(time);
	                    _headerList.add(new Header(Header.HEADER_DATE_TYPE, prefixcount, str));
	                    prefixcount = 0;
	                    backTime = null;
	                }
				}
				// A new group starts at the first day of the room's month, with time and
				// milliseconds zeroed so that the after() comparison is made between month starts.
				if( backTime == null ){
					cal.setTime(openDate);
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
					cal.clear(Calendar.MILLISECOND);
					backTime = cal.getTime();
				}

				newShareList.add(new Item(Item.DOCUMENT_TYPE, object));
				prefixcount++;
			}
			// Emits the header for the last open group, which the loop never closes itself.
			if (backTime != null) {
            	Date time = backTime;
                String str = _formatter.format(time);
                _headerList.add(new Header(Header.HEADER_DATE_TYPE, prefixcount, str));
			}
		}
		else{
    		// Header
			int viewType;
			// Undated-room category: one section holds every filtered room, under a blank header
			// in normal mode or the column-heading row in simple mode.
			viewType = Header.HEADER_HEADER_TYPE;
			if(_ShareViewType == ShareViewType.ShareViewType_Normal){
				viewType = Header.HEADER_BLANK_TYPE;
			}
			_headerList.add(new Header(viewType, _searchedRoomArray.size(), null));

			for (Object object : _searchedRoomArray) {
				newShareList.add(new Item(Item.DOCUMENT_TYPE, object));
			}
		}

		return newShareList;
	}

	/**
	 * Appends the rooms that fall on targetDay to itemList and returns how many were added, which
	 * makes up that header's count. Rooms with a null open date never match.
	 */
	private int setTargetShareData(ArrayList<Item> itemList, List<Object> roomArray, DayTarget targetDay, Date updateDate) {

	    int count = 0;

		for (Object object : roomArray) {

			Date openDate = NsShareViewCommand.getOpenDate(object);
			if (openDate == null)
				continue;

			boolean isEqual = false;
			// LaterDay uses "not before" so that the one bucket covers every day from updateDate
			// onward; the other targets need the truncated open date to equal updateDate exactly.
			if (targetDay == DayTarget.LaterDay) {
				openDate = NsShareViewCommand.clearHoursDate(openDate);
				if (!updateDate.after(openDate))
					isEqual = true;
			}
			else {
				openDate = NsShareViewCommand.clearHoursDate(openDate);
				if (updateDate.equals(openDate))
					isEqual = true;
			}

			if (isEqual) {
				itemList.add(new Item(Item.DOCUMENT_TYPE, object));
				count++;
			}
		}

		return count;
	}

	//*************************************************************
	// 共有ボタン
	private void prepareCategoryChangeButton() {
		// A button index is used directly as a ShareViewCategory ordinal, so the button order in
		// the layout must follow the enum declaration order.
		_categoryGrp = (UiRadioGroup)_rootView.findViewById(R.id.group_category);
		_categoryGrp.setCurrentButtonIndex(_ShareViewCategory.ordinal());
		_categoryGrp.setOnClickListener(new UiRadioButton.OnClickedListener() {
			@Override
			public void onClick(int buttonId) {

				ShareViewCategory[] category = ShareViewCategory.values();
				int idx = _categoryGrp.getButtonIndex(buttonId);
				// A button id the group does not recognise falls back to the currently selected
				// index, so the category never becomes an out-of-range value.
				if (idx < 0) {
					idx = _categoryGrp.getCurrentButtonIndex();
				}
				_ShareViewCategory = category[idx]; 	// 保存
				_userDefaults.setValue("MMJNtCabinetShareViewMode", _ShareViewCategory.ordinal());

				update(true);
			}
		});
	}

	// normalModeとsimpleModeのボタンを設定
	private void prepareModeChangeButton(){
		// The mode buttons act on raw touches: ACTION_DOWN clears the other button's selection and
		// ACTION_UP switches the mode. Returning false on down lets the button show its pressed
		// state, and returning true on up consumes the release.
		_normalModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_normal_mode_button);
		_simpleModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_simple_mode_button);


		if(_ShareViewType == ShareViewType.ShareViewType_Normal)
			_normalModeBtn.setSelected(true);
		else
			_simpleModeBtn.setSelected(true);

    	// リスナー登録
		_normalModeBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Switching mode rebuilds the rows from the data already loaded, without a
				// refetch, then shows the chosen grid and hides the other.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					ShareViewType type;
					type = ShareViewType.ShareViewType_Normal;
					_ShareViewType = type;
			    	_userDefaults.setValue("MMJNtCabinetShareViewType",type.ordinal());

					updateShareList();

					_normalModeBtn.setSelected(true);
					_normalView.setVisibility(View.VISIBLE);
					_simpleView.setVisibility(View.INVISIBLE);
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_simpleModeBtn.setSelected(false);
				}
				return false;
			}
        });
		_simpleModeBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					ShareViewType type;
					type = ShareViewType.ShareViewType_Simple;
					_ShareViewType = type;
			    	_userDefaults.setValue("MMJNtCabinetShareViewType",type.ordinal());

					updateShareList();

			        _simpleModeBtn.setSelected(true);
					_simpleView.setVisibility(View.VISIBLE);
					_normalView.setVisibility(View.INVISIBLE);
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_normalModeBtn.setSelected(false);
				}
				return false;
			}
        });
		// The search button appears selected while any filter is active; a tap opens the filter
		// dialog with owner counts from the last fetch.
		_searchModeBtn = (ImageButton)_rootView.findViewById(R.id.shareview_search_mode_button);
		updateSearchBtnStatus();
		_searchModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Owner counts must exist before the dialog is created, because the dialog is
				// given m_ownerNamePibotArray.
				createOwnerNamePibotArray();

				FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
				if (currentActivity == null)
					return;

				final MvShareViewSearchDialog dialog = new MvShareViewSearchDialog();
				dialog.searchCondRoomTitle = s_searchCondRoomTitle;
				// The dialog gets a copy of the owner filter, so its edits do not change the
				// static list until OnDoneCallBack passes the result to updateSearchCondition.
				dialog.searchCondOwnerNameArray = (s_searchCondOwnerNameArray != null ? new ArrayList<String>(s_searchCondOwnerNameArray) : new ArrayList<String>());
				dialog.ownerNamePibotArray = m_ownerNamePibotArray;
				dialog.onDoneCallBack = new MvShareViewSearchDialog.IMvShareViewSearchDialogCallBack() {
					@Override
					public void OnDoneCallBack(String searchCondRoomTitle, List<String> searchCondOwnerNameArray)
					{
						updateSearchCondition(searchCondRoomTitle, searchCondOwnerNameArray);
					}

				};
				dialog.show(currentActivity.getSupportFragmentManager(), "MvShareViewSearchDialog");
			}
		});
	}

	// ViewModeがノーマルの場合の表示データ生成
	private void prepareNormalView() {

		// A local reference to the task map is captured for the anonymous adapter below.
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;

		_normalViewAdapter = new ShareViewAdapter(_activity, _headerList, _itemList)
		{
		        @Override
		        public View getHeaderView(final int position, View view, ViewGroup parent)
		        {
		        	// A non-null view is being recycled, so its pending thumbnail load is
		        	// cancelled; cancel(false) does not interrupt a load that is already running.
		        	if (view != null) {
		        		Future<?> task = thumbTaskMap.get(view);
		        		if (task != null) {
		        			task.cancel(false);
		        		}
		        	}

					// Both adapters share the same lists, so this adapter returns an empty
					// placeholder when the position is out of range or the grid is not in normal
					// mode.
					if ((position < 0) || (_headerList.size() <= position) || (_ShareViewType != ShareViewType.ShareViewType_Normal)) {
						return new View(_activity);
					}
					Header header = ShareViewFragment.this.getHeader(position);

					NormalViewHolder holder = null;
					if (view != null) {
						holder = (NormalViewHolder)view.getTag();
					}
					// A recycled view is reused only when its holder type matches the header type;
					// otherwise a layout for that type is inflated.
					if ((view == null) || ((holder != null) && (holder.getType() != header.getType()))) {
						switch (header.getType()) {
						case Header.HEADER_DATE_TYPE:
							view = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_date, parent, false);
							holder = new NormalDateViewHolder();
							((NormalDateViewHolder)holder)._dateLabel = (TextView)view.findViewById(R.id.dateLabel);
							break;
						case Header.HEADER_BLANK_TYPE:
							view = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_blank, parent, false);
							holder = new NormalBlankViewHolder();
							break;
						case Header.HEADER_HEADER_TYPE:
						// The column-heading header is simple-mode only and is drawn as an empty
						// view here.
						default:
							return new View(_activity);
						}

						view.setTag(holder);
					}

					String str = header.getTitle();
					if ((holder != null) && (holder.getType() == Header.HEADER_DATE_TYPE)) {
						NormalDateViewHolder dateViewHolder = (NormalDateViewHolder)holder;
						dateViewHolder._dateLabel.setText(str);
					}
		  	        return view;
		        }

		        @Override
		        public View getView(int position, View view, ViewGroup parent)
		        {
		        	if (view != null) {
		        		Future<?> task = thumbTaskMap.get(view);
		        		if (task != null) {
		        			task.cancel(false);
		        		}
					}

					if ((position < 0) || (_itemList.size() <= position) || (_ShareViewType != ShareViewType.ShareViewType_Normal)) {
						return new View(_activity);
					}

		        	Item item = getItem(position);
					NormalViewHolder holder = null;
					if (view != null) {
						holder = (NormalViewHolder)view.getTag();
					}
					// The same recycling rule as for headers: a view is inflated when none is
					// given or when the tagged holder's type differs from the item's type.
					if( (view == null) || ((holder != null) && (holder.getType() != item.getType())) )
					{
						switch (item.getType()) {
							case Item.DOCUMENT_TYPE:
								view = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_normal_doc, parent, false);

								holder = new NormalDocumentViewHolder();
								holder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
								((NormalDocumentViewHolder)holder)._pinnedIcon = (ImageView)view.findViewById(R.id.pinnedIcon);
								((NormalDocumentViewHolder)holder)._hasChangeIcon = (ImageView)view.findViewById(R.id.haschangeIcon);
								((NormalDocumentViewHolder)holder)._memberNum = (TextView)view.findViewById(R.id.memberNum);
								((NormalDocumentViewHolder)holder)._shareTitle = (TextView)view.findViewById(R.id.shareTitle);
								((NormalDocumentViewHolder)holder)._shareDate = (TextView)view.findViewById(R.id.shareDate);
								((NormalDocumentViewHolder)holder)._shareUser = (TextView)view.findViewById(R.id.shareUser);
								break;
							case Item.DATE_TYPE:
								return new View(_activity);
							case Item.BLANK_TYPE:
								return new View(_activity);
							case Item.HEADER_TYPE:
							default:
								return new View(_activity);
						}

						view.setTag(holder);
					}
					// The thumbnail view carries its Item as a tag, so the image view itself
					// identifies the row it is showing.
					if ((holder != null) && (holder._thumbnail != null)) {
						holder._thumbnail.setTag(item);
					}

		            // The activated state is recomputed from the grid's selected position on every
		            // bind, so a recycled view does not keep another row's highlight.
		            boolean isActivated = (position == _normalView._selectedPosition);

		  	        view.setActivated(isActivated);

		  	        String str = getTitleString(item);
					if (holder == null) {
					} else switch (holder.getType()) {
						case Item.DOCUMENT_TYPE:
							NormalDocumentViewHolder normalDocumentViewHolder = (NormalDocumentViewHolder)holder;
							setThumbnailImage(item, holder._thumbnail, view);

							normalDocumentViewHolder._shareTitle.setText(str);
							if( item.isReadOnly() == true ){
								normalDocumentViewHolder._shareTitle.setTextColor(_res.getColor(R.color.text_disabled));
							}else{
								normalDocumentViewHolder._shareTitle.setTextColor(_res.getColor(R.color.text_standard));
							}
							// The OpenDate category shows each room's open date and time; the
							// other categories show its last update date and time.
							normalDocumentViewHolder._shareDate.setText((_ShareViewCategory == ShareViewCategory.ShareViewCategory_OpenDate) ? getOpenDateString(item._metadata) : getUpdatedDateString(item._metadata));
							normalDocumentViewHolder._shareUser.setText(item.getOwnerName());
							normalDocumentViewHolder._pinnedIcon.setVisibility(item.isDisplayPriority() ? View.VISIBLE : View.INVISIBLE);
							normalDocumentViewHolder._hasChangeIcon.setVisibility(item.hasChange() ? View.VISIBLE : View.INVISIBLE);
							normalDocumentViewHolder._memberNum.setText(CmUtils.toString(item.getMemberNum()));
							break;
						case Item.DATE_TYPE:
						case Item.BLANK_TYPE:
						case Item.HEADER_TYPE:
						default:
							break;
					}

		  	        return view;
		        }
		};

		// Keeps the grid exactly as tall as the pull-to-refresh container. Inside the callback the
		// change is posted, which defers it until after the current layout pass.
		if (_pullToRefreshView != null){

	        _pullToRefreshView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

	            @Override
	            public void onLayoutChange(View v, int left, int top, int right,
	                    int bottom, int oldLeft, int oldTop, int oldRight,
	                    int oldBottom) {
	                // The params object is read now but changed in the posted runnable, after the
	                // container's new height is known.
	                final android.view.ViewGroup.LayoutParams params = _normalView.getLayoutParams();
	                CmTaskManager.getInstance().getHandler().post(new Runnable() {

	                    @Override
	                    public void run() {
	                        params.height = _pullToRefreshView.getHeight();
	                        _normalView.setLayoutParams(params);
	                    }
	                });
	            }
	        });
	        // The height is also applied once immediately, in case no further layout change
	        // happens.
	        android.view.ViewGroup.LayoutParams params = _normalView.getLayoutParams();
	        params.height = _pullToRefreshView.getHeight();
	        _normalView.setLayoutParams(params);
	        _pullToRefreshView.requestLayout();
		}

		// The adapter is attached before the scroll position is restored and the grid is made
		// visible, so the grid already has its rows when it appears.
		_normalView.setAdapter(_normalViewAdapter);
		_normalView.updateScrollPosition();

		setNormalViewVisibility();
		_normalViewAdapter.notifyDataSetChanged();
	}
	/**
	 * Document items return the room title; any other item type is expected to carry a String as
	 * its metadata.
	 */
	private static String getTitleString(Item item) {
		if (item._type == Item.DOCUMENT_TYPE) {
			return item.getTitle();
		}
		else {
			return (String)item._metadata;
		}
	}
	/**
	 * Returns "date time" in the device's formats, or "" when the metadata is not a Map or has no
	 * open date.
	 */
	private String getOpenDateString(Object metadata)
	{
		Context context = CmUtils.getApplicationContext();
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		if (metadata instanceof Map<?, ?>) {
			Map<?, ?> metadataMap = (Map<?, ?>)metadata;
			Date openDate = NsShareViewCommand.getOpenDate(metadataMap);
			if (openDate != null) {
				return dateFormat.format(openDate) + " " + timeFormat.format(openDate);
			}
		}
		return "";
	}
	/**
	 * Same format as getOpenDateString, but reads the room's update date.
	 */
	private String getUpdatedDateString(Object metadata) {
		Context context = CmUtils.getApplicationContext();
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		if( metadata instanceof java.util.Map<?, ?> ) {
			Map<?, ?> metadataMap = (Map<?, ?>)metadata;
			Date updateDate = NsShareViewCommand.getUpdate(metadataMap);
			if( updateDate != null ){
				return dateFormat.format(updateDate) + " " + timeFormat.format(updateDate);
			}
		}
		return "";
	}
	private String getDateString(Object metadata)
	{
		return getUpdatedDateString(metadata);
	}
	/**
	 * Reads the MIME type from either metadata class; any other object gives "".
	 */
	private static String getMimeType(Object metaData)
	{
		if (metaData instanceof DmDocumentMetaData)
		{
			return ((DmDocumentMetaData)metaData).getMimeType();
		}
		else if (metaData instanceof DvmDocumentMetaDataBean)
		{
			return ((DvmDocumentMetaDataBean)metaData).getContentsMimeType();
		}
		return "";
	}
	/**
	 * Prefixes the count to the localized note label, so 3 gives "3" followed by the label text.
	 */
	private String getNoteCountString(int drawingCount) {
		return drawingCount + _res.getString(R.string.Cabinet_Note);
	}

	/**
	 * INVISIBLE keeps the grid's layout space, so switching modes does not shift the surrounding
	 * views.
	 */
	private void setNormalViewVisibility(){
		if(_ShareViewType == ShareViewType.ShareViewType_Normal)
			_normalView.setVisibility(View.VISIBLE);
		else
			_normalView.setVisibility(View.INVISIBLE);
	}
	private void setSimpleViewVisibility(){
		if(_ShareViewType == ShareViewType.ShareViewType_Simple)
			_simpleView.setVisibility(View.VISIBLE);
		else
			_simpleView.setVisibility(View.INVISIBLE);

	}
	/**
	 * Both grids are hidden while a fetch runs; the matching prepare method shows one of them
	 * again after the rebuild.
	 */
	private void hideView(){
		if(_normalView!=null)
			_normalView.setVisibility(View.INVISIBLE);
		if(_simpleView!=null)
			_simpleView.setVisibility(View.INVISIBLE);
	}

	// ViewModeがシンプルの場合の表示データ生成
	private void prepareSimpleView() {

		// Mirrors prepareNormalView for the simple grid, with a column-heading header row and a
		// document layout nested inside a base row layout.
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;

		_simpleViewAdapter = new ShareViewAdapter(_activity, _headerList, _itemList)
		{

		        @Override
		        public View getHeaderView(final int position, View view, ViewGroup parent)
		        {
		        	if (view != null) {
		        		Future<?> task = thumbTaskMap.get(view);
		        		if (task != null) {
		        			task.cancel(false);
		        		}
		        	}

					// Returns a placeholder unless the grid is in simple mode and the position
					// lies within the header list.
					if ((position < 0) || (_headerList.size() <= position) || (_ShareViewType != ShareViewType.ShareViewType_Simple)) {
						return new View(_activity);
					}
					Header header = ShareViewFragment.this.getHeader(position);

					SimpleViewHolder holder = null;
					if (view != null) {
						holder = (SimpleViewHolder)view.getTag();
					}
					if( (view == null) || ((holder != null) && (holder.getType() != header.getType())) )
					{
						switch (header.getType()) {
							case Header.HEADER_HEADER_TYPE:
								view = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_simple_header, parent, false);

								holder = new SimpleHeaderViewHolder();
								((SimpleHeaderViewHolder)holder)._openDateLabel = (TextView)view.findViewById(R.id.openDateLabel);
								break;
							case Header.HEADER_DATE_TYPE:
								view = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_date, parent, false);

								holder = new SimpleDateViewHolder();
								((SimpleDateViewHolder)holder)._dateLabel = (TextView)view.findViewById(R.id.dateLabel);
								break;
							case Header.HEADER_BLANK_TYPE:
								view = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_blank, parent, false);

								holder = new SimpleBlankViewHolder();
								break;
							// Document-type headers are never created by makeShareList and render
							// as empty views.
							case Header.HEADER_DOCUMENT_TYPE:
							default:
								return new View(_activity);
						}
						view.setTag(holder);
					}

					if (holder != null) {
						// The holder records the position it was last bound to.
						holder._position = position;

						String openDate;
						switch (header.getType()) {
						case Header.HEADER_HEADER_TYPE:
							SimpleHeaderViewHolder headerViewHolder = (SimpleHeaderViewHolder)holder;
							// Undated rooms have no open date column, so the heading's open-date
							// label is hidden in that category.
							if (_ShareViewCategory == ShareViewCategory.ShareViewCategory_NotSet_OpenDate)
								headerViewHolder._openDateLabel.setVisibility(View.GONE);
							break;
						case Header.HEADER_DATE_TYPE:
							openDate = header.getTitle();
							SimpleDateViewHolder dateViewHolder = (SimpleDateViewHolder)holder;
							dateViewHolder._dateLabel.setText(openDate);
							break;
						}
					}

		  	        return view;
		        }

		        @Override
		        public View getView(int position, View view, ViewGroup parent)
		        {
		        	if (view != null) {
		        		Future<?> task = thumbTaskMap.get(view);
		        		if (task != null) {
		        			task.cancel(false);
		        		}
					}

					if ((position < 0) || (_itemList.size() <= position) || (_ShareViewType != ShareViewType.ShareViewType_Simple)) {
						return new View(_activity);
					}

		        	Item item = getItem(position);
					SimpleViewHolder viewHolder = null;
					if (view != null) {
						viewHolder = (SimpleViewHolder)view.getTag();
					}
					if( (view == null) || ((viewHolder != null) && (viewHolder.getType() != item.getType())) )
					{
						// Every simple row starts from the base layout; for documents the document
						// layout is inserted at index 0, and the holder's fields point into that
						// child.
						view = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.item_shareview_simple_base, parent, false);

						switch (item.getType()) {
							case Item.DOCUMENT_TYPE:
								ViewGroup baseView = ((ViewGroup)view);
								View docView = getActivity().getLayoutInflater().inflate(R.layout.item_shareview_simple_doc, baseView, false);
								viewHolder = new SimpleDocumentViewHolder();
								SimpleDocumentViewHolder documentViewHolder = (SimpleDocumentViewHolder)viewHolder;
								documentViewHolder._shareDate = (TextView)docView.findViewById(R.id.shareDate);
								documentViewHolder._shareTitle = (TextView)docView.findViewById(R.id.shareTitle);
								documentViewHolder._shareUser = (TextView)docView.findViewById(R.id.shareUser);
								documentViewHolder._updateDate = (TextView)docView.findViewById(R.id.updateDate);
								documentViewHolder._memberNum = (TextView)docView.findViewById(R.id.memberNum);
								documentViewHolder._pinnedIcon = (ImageView)docView.findViewById(R.id.pinnedIcon);
								documentViewHolder._hasChangeIcon = (ImageView)docView.findViewById(R.id.haschangeIcon);
								// Index 0 places the document content before any children that the
								// base layout already contains.
								baseView.addView(docView, 0);
								break;
							case Item.DATE_TYPE:
								return new View(_activity);
							case Item.BLANK_TYPE:
								return new View(_activity);
							case Item.HEADER_TYPE:
								return new View(_activity);
						}

						// Non-document types have already returned placeholders, so a null holder
						// here also ends in a placeholder instead of an untagged row.
						if (viewHolder == null)
							return new View(_activity);
						view.setTag(viewHolder);
					} else {
						viewHolder = (SimpleViewHolder)view.getTag();
					}

					if (viewHolder != null) {
						viewHolder._position = position;
						SimpleDocumentViewHolder documentViewHolder;

						switch (item.getType()) {
							case Item.DOCUMENT_TYPE:
								documentViewHolder = (SimpleDocumentViewHolder)viewHolder;

								documentViewHolder._pinnedIcon.setVisibility(item.isDisplayPriority() ? View.VISIBLE : View.INVISIBLE);

								// Undated rooms hide the open-date cell, consistent with the
								// hidden heading label.
								if (_ShareViewCategory == ShareViewCategory.ShareViewCategory_NotSet_OpenDate) {
									documentViewHolder._shareDate.setVisibility(View.GONE);
								} else {
									documentViewHolder._shareDate.setText(getOpenDateString(item._metadata));
								}

								String title = getTitleString(item);
								documentViewHolder._shareTitle.setText(title);
								if( item.isReadOnly() == true ){
									documentViewHolder._shareTitle.setTextColor(_res.getColor(R.color.text_disabled));
								}else{
									documentViewHolder._shareTitle.setTextColor(_res.getColor(R.color.text_standard));
								}
								documentViewHolder._shareUser.setText(item.getOwnerName());
								documentViewHolder._hasChangeIcon.setVisibility(item.hasChange() ? View.VISIBLE : View.INVISIBLE);
								// The update cell shows the last update time through
								// getDateString, separate from the open-date cell above it.
								documentViewHolder._updateDate.setText(getDateString(item._metadata));
								documentViewHolder._memberNum.setText(CmUtils.toString(item.getMemberNum()));
								break;
							case Item.DATE_TYPE:
							case Item.BLANK_TYPE:
							case Item.HEADER_TYPE:
							default:
								break;
						}
					}

		            // As in normal mode, the highlight follows the grid's selected position on
		            // every bind.
		            boolean isActivated = (position == _simpleView._selectedPosition);

		  	        view.setActivated(isActivated);
		  	        return view;
		        }
		};

		if (_pullToRefreshView != null){
	        _pullToRefreshView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

	            @Override
	            public void onLayoutChange(View v, int left, int top, int right,
	                    int bottom, int oldLeft, int oldTop, int oldRight,
	                    int oldBottom) {
	                final android.view.ViewGroup.LayoutParams params = _simpleView.getLayoutParams();
	                CmTaskManager.getInstance().getHandler().post(new Runnable() {

	                    @Override
	                    public void run() {
	                        params.height = _pullToRefreshView.getHeight();
	                        _simpleView.setLayoutParams(params);
	                    }
	                });
	            }
	        });

	        android.view.ViewGroup.LayoutParams params = _simpleView.getLayoutParams();
	        params.height = _pullToRefreshView.getHeight();
	        _simpleView.setLayoutParams(params);
	        _pullToRefreshView.requestLayout();
		}

		_simpleView.setAdapter(_simpleViewAdapter);
		_simpleView.updateScrollPosition();

		setSimpleViewVisibility();
		_simpleViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks a thumbnail from one of three sources: a local path with the bitmap cache, a shared
	 * room's icon files with a background download as fallback, or the placeholder. taskKey is the
	 * row view, used to register any background load for later cancellation.
	 */
	private void setThumbnailImage(Item currentItem, ImageView imageView, View taskKey) {
	    Size sz = getThumbnailSize(_ShareViewType);

	    // Items created by makeShareList use the two-argument constructor, so their path is null
	    // and they take the shared-room branch when their metadata is a Map.
	    if (currentItem._thumbnailPath != null) { // local document thumbnail path
            Bitmap bmp = null;
            String docId = null;
	        // try to read cached
            {
                // The cache is keyed by document id, so update(driveId, docId) can evict exactly
                // one document's bitmap.
                Map<String,Object> docInfo = currentItem.getDocInfo(false);
                docId = (String)NsCollaboUtils.GetValue(docInfo, "documentId");
                if (docId != null) {
                    bmp = _imageCache.get(docId);
                }
            }
            // read form file and cache
            if (bmp == null) {
                // Decoding at the thumbnail size keeps the cached bitmaps small; a failed decode
                // is not cached, so the next bind tries again.
                bmp = ImageUtils.createBitmapFromFile2(currentItem._thumbnailPath, sz.width, sz.height);
                if (docId != null && bmp != null) {
                    _imageCache.put(docId, bmp);
                }
            }
            // set cabinet view.
            if (bmp != null) {
    			Drawable drawable = new BitmapDrawable(getResources(), bmp);
                imageView.setImageDrawable(drawable);
                drawable.setCallback(null);
            } else {
                imageView.setImageResource(R.drawable.cabinet_thumbnail_hatena);
            }
	    } else if (currentItem._metadata instanceof Map<?, ?>) { // shared document
	        // Shared rooms are looked up by the driveId and documentId of the room's shared
	        // document entry.
	        Map<String, Object> metaDataMap = currentItem.getDocInfo(false);
	        String driveId = (String)NsCollaboUtils.GetValue(metaDataMap, "driveId");
            String docId = (String)NsCollaboUtils.GetValue(metaDataMap, "documentId");
            // Protected rooms show a lock image and load no thumbnail.
            if (NsShareViewCommand.isProtected(currentItem._metadata, docId)) {
                imageView.setImageResource(R.drawable.design1_lock_note);
            } else {
                Drawable drawable = null;
                // The drive manager's icon file is tried first, then the proxy's icon path. Only
                // when both fail is the placeholder shown while a background load is queued.
                DvmDocumentManager documentManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
                if (documentManager != null) {
    		        String filePath = documentManager.getDocumentIconImageFile(docId);
                    drawable = this.getThumbnailDrawable(filePath, sz);
                }
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                } else {
    		        String filePath = SdShareViewDocumentProxy.getInstance().getDocumentIconImagePath(driveId, docId);
                    drawable = this.getThumbnailDrawable(filePath, sz);
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    } else {
                        imageView.setImageResource(R.drawable.cabinet_thumbnail_hatena);
                        // The loader's future is recorded under the row view, so recycling that
                        // view or calling cancelThumbTaskAll cancels the download.
                        Future<?> thumbTask = SdShareViewThumbnailLoader.getInstance().addTask(driveId, docId, getActivity(), imageView, sz);
                        if (taskKey != null) {
                            _thumbTaskMap.put(taskKey, thumbTask);
                        }
                    }
                }
            }
        } else {
            imageView.setImageResource(R.drawable.cabinet_thumbnail_hatena);
        }
		// The drop-shadow background is set on every path, whichever image was chosen.
		imageView.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
	}

	/**
	 * Returns null for a null or empty path, a null size, a bitmap that cannot be decoded, or any
	 * exception, so callers only need a null check before trying their next source.
	 */
	private Drawable getThumbnailDrawable(String aFilePath, Size sz) {
	    try {
	        if ((aFilePath == null) || aFilePath.isEmpty() || sz == null)
	            return null;
            Bitmap bmp = ImageUtils.createBitmapFromFile2(aFilePath , sz.width, sz.height );
            if (bmp == null)
                return null;
            Drawable drawable = new BitmapDrawable(getResources(), bmp);
            drawable.setCallback(null);
            return drawable;
	    } catch (Exception e) {

	    }
        return null;

	}

	/**
	 * Both view types currently use the same thumbnail size.
	 */
	private Size getThumbnailSize(ShareViewType	viewType)
	{
		Size	ret = new Size();
		switch (viewType) {
		case ShareViewType_Simple:
		case ShareViewType_Normal:
		default:
		      	ret.width =CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
		        ret.height=CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW;
			break;
		}
		return	ret;
	}

	/**
	 * With _roomArray null, the next update, even update(false), takes the refetch path.
	 */
	public void clearShareView() {

		if (_roomArray != null) {
			_roomArray.clear();
			_roomArray = null;
		}
		if (_searchedRoomArray != null) {
			_searchedRoomArray.clear();
			_searchedRoomArray = null;
		}
        m_ownerNamePibotArray = null;
	}

	/**
	 * A visible waiting view is treated as a fetch in progress, so refresh requests that arrive
	 * during a fetch are dropped instead of queued.
	 */
	public void updateShareView() {

		// This check relies on beginShareViewWaiting having made the waiting view visible for the
		// fetch that is running.
		if ((_waitingView != null) && (_waitingView.getVisibility() == View.VISIBLE)) {
			return;
		}
		beginShareViewWaiting();
		hideView();

		// The query dates are measured from the start of today, so a room opened earlier today
		// still counts as today.
		Date todayDate = NsShareViewCommand.clearHoursDate(new Date());

		Map<String, Object> searchParams = new HashMap<String, Object>();
		List<String> sortParams = new ArrayList<String>();
		switch (_ShareViewCategory) {
			case ShareViewCategory_OldOpenDate:
            default:
            	// Past rooms end one unit before today's start, which excludes today. Any category
            	// not named below also lands here.
            	searchParams.put("endOpenDate", NsShareViewCommand.convertDateFromDate(todayDate) - 1L);
                sortParams.add(NsShareViewCommand.createSortParam("Pinned", true));
                sortParams.add(NsShareViewCommand.createSortParam("openDate", true));
            	break;
			case ShareViewCategory_OpenDate:
            	// Current rooms start at today's start and sort by open date with the opposite
            	// direction flag from the past-rooms query.
            	searchParams.put("startOpenDate", NsShareViewCommand.convertDateFromDate(todayDate));
                sortParams.add(NsShareViewCommand.createSortParam("Pinned", true));
                sortParams.add(NsShareViewCommand.createSortParam("openDate", false));
            	break;
			case ShareViewCategory_NotSet_OpenDate:
            	// Undated rooms are included and sorted by last modification, still with pinned
            	// rooms first.
            	searchParams.put("includeNotUseOpenDate", true);
                sortParams.add(NsShareViewCommand.createSortParam("Pinned", true));
                sortParams.add(NsShareViewCommand.createSortParam("lastModifyTime", true));
            	break;
		}

        // The completion is posted to the UI thread with safeRunOnUIThread, because it updates
        // views and fragment state.
        NsShareViewCommand.getShareViewList(searchParams, sortParams, new INsGetShareViewListCompletionAction() {
			@Override
			public void onCompleted(final boolean isSuccess, final List<Object> roomArray, final String errorMsg) {
	 			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
	            {
	              @Override
	              public void run()
	              {
			    	// On failure a non-empty error message is shown, and setShareList still runs
			    	// with the returned array: a null array empties the current list, so stale
			    	// rooms are not left on screen.
			    	if (isSuccess) {
			    		SdShareViewDocumentProxy.getInstance().updateContext();
			    	}
			    	else {
						if (errorMsg != null && errorMsg.length() > 0) {
							CabinetUtils.showMsgDialog(_activity, errorMsg);
						}
					}

			    	// The owner counts are reset so that the next dialog shows counts from this
			    	// fetch.
			    	m_ownerNamePibotArray = null;
					setShareList(roomArray);

					if (_pullToRefreshView != null) {
						// Ends the pull gesture's refreshing state, even when the fetch was not
						// started by a pull.
						_pullToRefreshView.onRefreshComplete();
					}

	    			endShareViewWaiting();
	              }
	            });
			}
		});
	}

	/**
	 * Resets both static filters; the search button is not refreshed here, and
	 * updateSearchBtnStatus does that on the next resume rebuild.
	 */
	public static void clearSearchCondition() {
		 s_searchCondRoomTitle = null;
		 s_searchCondOwnerNameArray = null;
	}
	/**
	 * Stores the dialog's list as the new static owner filter and filters the cached rooms again
	 * without a network request.
	 */
	private void updateSearchCondition(String searchCondRoomTitle, List<String> searchCondOwnerNameArray) {

		s_searchCondRoomTitle = searchCondRoomTitle;
		s_searchCondOwnerNameArray = searchCondOwnerNameArray;

		// A copy is passed because setShareList clears _roomArray before copying its argument;
		// passing _roomArray itself would empty it first and lose every room.
		List<Object> roomArray = (_roomArray != null ? new ArrayList<Object>(_roomArray) : null);
		setShareList(roomArray);

		updateSearchBtnStatus();
	}
	/**
	 * Highlights the search button when either the title text or the owner list is non-empty.
	 */
	private void updateSearchBtnStatus() {
		boolean selected = false;

		if (s_searchCondRoomTitle != null && s_searchCondRoomTitle.length() > 0) {
			selected = true;
		} else if (s_searchCondOwnerNameArray != null && s_searchCondOwnerNameArray.size() > 0) {
			selected = true;
		}
		_searchModeBtn.setSelected(selected);
	}
	/**
	 * Copies the new rooms, then keeps only rooms that pass both active filters: a
	 * case-insensitive title substring match and an exact match with any selected owner. A null
	 * argument leaves _roomArray emptied.
	 */
	private void setShareList(List<Object> roomArray) {

		if (_roomArray != null) {
			_roomArray.clear();
		}
		if (roomArray != null) {
			_roomArray = new ArrayList<Object>(roomArray);
		}

		_searchedRoomArray = new ArrayList<Object>();
		if (_roomArray != null) {
			for (Object room : _roomArray) {

				// For example, the filter "plan" matches the title "Team Planning", because both
				// sides are lower-cased before indexOf; a room with no title fails an active title
				// filter.
				if (s_searchCondRoomTitle != null && s_searchCondRoomTitle.length() > 0) {
					String title = NsShareViewCommand.getTitle(room);
					if (title == null || title.toLowerCase().indexOf(s_searchCondRoomTitle.toLowerCase()) < 0) {
						continue;
					}
				}

				// Owner names must match exactly and case-sensitively; a room without an owner
				// name fails an active owner filter.
				if (s_searchCondOwnerNameArray != null && s_searchCondOwnerNameArray.size() > 0) {
	                boolean matched = false;
	                String roomOwnerName = NsShareViewCommand.getOwnerName(room);
	                if (roomOwnerName != null) {
		                for (String ownerName : s_searchCondOwnerNameArray) {
		                	if (roomOwnerName.equals(ownerName)) {
		                		matched = true;
		                		break;
		                	}
		                }
	                }
	                if (matched == false)
	                	continue;
				}

	            _searchedRoomArray.add(room);
			}
		}

		// Rebuilds rows and adapters from the freshly filtered list.
		updateShareList();
	}
	/**
	 * Clears the old lists, which the current adapters still reference, then builds new ones.
	 * _headerList is cleared and reused because makeShareList appends to it.
	 */
	private void updateShareList() {
		if (_itemList != null) {
			_itemList.clear();
		}
		if (_headerList != null) {
			_headerList.clear();
		}
		else {
			_headerList = new ArrayList<Header>();
		}

		// A null result, when no filtered data exists yet, skips the sync refresh, the task
		// cancellation and the adapter rebuild.
		_itemList = makeShareList();
        if (_itemList != null) {

    		refreshSyncStatus();

			// サムネイル読み込みタスクの破棄
			cancelThumbTaskAll();

			try {
				// Only the adapter of the current mode is built; the other grid keeps its old
				// adapter until the user switches mode.
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						if(_ShareViewType == ShareViewType.ShareViewType_Normal){
				            prepareNormalView();
						}else{
				            prepareSimpleView();
						}
					}
				});
			} catch (Exception e) {
	              CmLog.error(e);
			}
		}
	}

	/**
	 * Shows the waiting view and the spinning indicator, and notifies the hosting activity when it
	 * is a ShareViewActivity; this runs on the UI thread and any exception while posting is only
	 * logged.
	 */
	private void beginShareViewWaiting() {
 		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (_waitingView != null) {
						_waitingView.setVisibility(View.VISIBLE);
					}
					if (_activity instanceof ShareViewActivity) {
						((ShareViewActivity)_activity).notifyShareViewWaiting(true);
					}

					if ((_refreshIndicatorView != null) && (_refreshIndicatorAnimation != null)) {
						_refreshIndicatorView.setImageResource(R.drawable.shareview_update_indicator);
						_refreshIndicatorView.startAnimation(_refreshIndicatorAnimation);
						_refreshIndicatorView.setVisibility(View.VISIBLE);
					}
				}
			});
		} catch (Exception e) {
              CmLog.error(e);
		}
	}
	/**
	 * Undoes beginShareViewWaiting: the waiting view is hidden, which allows the next
	 * updateShareView to run, and the indicator animation is cleared.
	 */
	private void endShareViewWaiting() {
 		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (_waitingView != null) {
						_waitingView.setVisibility(View.GONE);
					}
					if (_activity instanceof ShareViewActivity) {
						((ShareViewActivity)_activity).notifyShareViewWaiting(false);
					}

					if ((_refreshIndicatorView != null) && (_refreshIndicatorAnimation != null)) {
						_refreshIndicatorView.clearAnimation();
						_refreshIndicatorView.setVisibility(View.GONE);
					}

				}
			});
		} catch (Exception e) {
              CmLog.error(e);
		}
	}
	/**
	 * Reports whether a fetch is in progress, using the same visibility test as updateShareView.
	 */
	public boolean isShareViewWaiting() {
		if ((_waitingView != null) && (_waitingView.getVisibility() == View.VISIBLE)) {
			return true;
		}
		return false;
	}
	public void reloadAllView() {
	}

	public void update(boolean isAnimation) {

		this.update(null, null, isAnimation);

	}
	/**
	 * Evicts cached thumbnails, closes any open popup menu, and then either refetches or only
	 * rebuilds. For example, update("d", "x") evicts just "x" and, when rooms are already loaded,
	 * rebuilds from them without a request.
	 */
	public void update(String driveId, String docId, boolean isAnimation) {

		// A null docId means all documents may have changed, so the whole cache is cleared.
		if (docId == null) {
			_imageCache.clear();
		} else if (!_imageCache.isEmpty()) {
			_imageCache.remove(docId);
		}

		// An open context menu would refer to items that are about to be replaced, so it is closed
		// first.
		CustomMenuView menu = (CustomMenuView) _activity.findViewById(R.id.CustomMenuView);
		if (menu != null && menu.isCurrentPopupVisible() == true) {
			menu.CloseMenu();
		}
		updateButtons();

		// A refetch happens when one is requested or when no rooms have been loaded yet; otherwise
		// the current rooms are only rebuilt.
		if( isAnimation || ( _roomArray == null ) )
		{
			this.updateShareView();
		}else{
			updateShareList();
		}
	}
	public void update(String aDriveID, String aDocumentID) {

		this.update(aDriveID, aDocumentID, false);

	}
	/**
	 * Unlike the grid listeners, this path neither checks the item type nor sets _currentItem;
	 * onItemClickCore ignores non-document items itself.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		Item	currentItem = getItem(position);

		if (currentItem == null) {return;}

		onItemClickCore(currentItem);
	}

	/**
	 * Resolves the shared document ids, and the user's own copy when one applies, then hands them
	 * to editNote.
	 */
	private void onItemClickCore(final Item currentItem) {

        if (currentItem._type == Item.DOCUMENT_TYPE) {

			Map<String, Object> docInfo = currentItem.getDocInfo(false);
			String driveId = (String)NsCollaboUtils.GetValue(docInfo, "driveId");
			String docId = (String)NsCollaboUtils.GetValue(docInfo, "documentId");
			String roomId = currentItem.getRoomId();


			String myDriveId = null;
			String myDocId = null;
			boolean isMine = false;
			// The copied-share check is only made when the shared entry has no driveId, and that
			// null driveId is passed to DvmUtil.isCopiedShare as it is.
			if (driveId == null) {
				isMine = DvmUtil.isCopiedShare(driveId, docId);
			}

			if (isMine) {
				Map<String, Object> mine = currentItem.getDocInfo(true);
				myDriveId = (String)NsCollaboUtils.GetValue(mine, "driveId");
				myDocId = (String)NsCollaboUtils.GetValue(mine, "documentId");
	            // If either id of the own copy is missing, both are cleared, so editNote falls
	            // back to the shared ids rather than mixing the two.
	            if ((myDriveId == null) || (myDocId == null)) {
					myDriveId = myDocId = null;
	            }
			}

			// _activity is passed explicitly because editNote is static and also re-invokes itself
			// after a login.
			editNote(_activity, roomId, driveId, docId, myDriveId, myDocId);

		}
	}

	/**
	 * Skips the request while the task manager is busy or an editor is already being opened.
	 * Otherwise it shows the wait screen and fetches the room's document contents on a background
	 * thread; success opens the editor, and failure is handled by error code below.
	 */
	private static void editNote(final FragmentActivity activity,
							final String roomId, final String driveId, final String docId,
							final String myDriveId, final String myDocId) {

		// These two guards drop repeated taps that arrive while a previous open is still in
		// progress.
		if (CmTaskManager.getInstance().isBusy()) {
			return;
		}
		if (_isEditing == true) {
			return;
		}

	    final SdShareViewDocumentProxy shareViewProxy = SdShareViewDocumentProxy.getInstance();
        final CmTaskManager taskManager = CmTaskManager.getInstance();

        taskManager.invokeWaitScreenNow();
 		taskManager.runOnBackground((new Runnable()
        {
          @Override
          public void run()
          {
              // A new canceller is created for each request and not kept, so a request is not
              // cancelled from here.
              shareViewProxy.getDocumentContents(driveId, docId, roomId, new SdRequestCanceller(),
                    new SdSuccessBlock() {
                        @Override
                        public Void call() throws Exception {

        					@SuppressWarnings("unchecked")
        					Map<String, Object> propDic = getArgument();
                            // The id returned for the contents becomes copiedDocId, and the
                            // own-copy ids are preferred as the editor's document when both are
                            // present.
                            String copiedDocId = CmUtils.toString(propDic.get("documentId"));
                            if ((myDriveId != null) && (myDocId != null)) {
                            	startEditorActivity(activity, copiedDocId, myDocId, myDriveId, false);
                            }
                            else {
                                startEditorActivity(activity, copiedDocId, docId, driveId, false);
                            }
                            return null;
                        }
                    },
                    new SdFailureBlock() {
                        @Override
                        public Void call() throws Exception {
                            final SdError error = getArgument();

                            DvmErrCode	ret = error.getErrCode();
                            // When the user is not logged in, a login is run through
                            // NoteListViewFragment.tryUserLogin, and on success the whole editNote
                            // call is retried on the UI thread with the same ids.
                            if (ret == DvmErrCode.NotLoginError) {
                            	// 未ログインの場合はログイン後にエディタを再実行する
                                NoteListViewFragment.tryUserLogin(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {

                            					editNote(activity, roomId, driveId, docId, myDriveId, myDocId);
                                                return null;
                                            }
                                        });
                                    }
                                });
                            } else if (ret != DvmErrCode.RequestCancelError) {
                                // A cancelled request shows nothing. Deleted or access-denied
                                // drives are cleared through showMessageAndClearDrive with 1 and 0
                                // respectively, and any other error goes to sdErrorAnalize.
                                CmTaskManager.getInstance().safeRunOnUIThread(new java.util.concurrent.Callable<Void>()
                                {
                                  @Override
                                  public Void call() throws Exception {
                                      // The error code is read again inside the posted callable;
                                      // it is the same error object captured above.
                                      if (error.getErrCode() == DvmErrCode.DriveAlreadyDeletedError) {
                                          CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
                                      } else if (error.getErrCode() == DvmErrCode.DriveAccessDeniedError) {
                                          CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
                                      } else {
                                          CabinetUtils.sdErrorAnalize(activity, error);
                                      }
                                      return null;
                                    }
                                });
                            }

                            return null;
                        }
                    });
          }
        }));
	}

    /**
     * Dismisses the wait screen so the login user interface can appear, then refreshes the cached
     * user info; the callback runs only when a response arrives with errorCode 0, and nothing
     * happens otherwise.
     */
    protected static void tryUserLogin(final FragmentActivity activity,
										final Runnable callback) throws Exception {

        CmTaskManager.getInstance().revokeWaitScreenNow();
        // ユーザー情報の更新に成功したらコールバックを呼び出す
        CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
            @Override
            public void callBack(CsResponseBaseAbstract pResponse) {
            	// A null response or a non-zero errorCode drops the callback silently.
            	if ((pResponse != null) && (pResponse.errorCode == 0)) {
            		(callback).run();
            	}
            }
        }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, activity);
    }


	/**
	 * Sets the editing flag on the UI thread immediately before starting EditorActivity, so taps
	 * made until onResume resets the flag are ignored.
	 */
	protected static void startEditorActivity(final FragmentActivity activity,
			final String copiedDocId, final String docId, final String driveId,
			final boolean isReadonly) {

	    CmTaskManager.getInstance().safeRunOnUIThread(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
            	// エディタ操作中フラグを設定し、同期開始フラグを保存する
		    	_isEditing = true;
		        // The sync flag is captured at launch time, while the editor has not yet started.
		        static_startSyncFlg = MainActivity.getStartSyncFlg();

				// The editor receives the command name, the target document and drive, the
				// read-only flag, and the id returned by the contents request.
				Intent intent = new Intent(activity, EditorActivity.class);
				intent.putExtra("command", "editNote");
				intent.putExtra("docid", docId);
				intent.putExtra("driveid", driveId);
				intent.putExtra("IsReadOnly", isReadonly);
				intent.putExtra("copiedDocId", copiedDocId);
				activity.startActivity(intent);

				// 遷移アニメーション開始
		        activity.overridePendingTransition(R.anim.slide_in_editor,R.anim.slide_out_notelist_from_left);

                return null;
            }
        });
	}


	/**
	 * A WeakHashMap keyed by document id: an entry can disappear once its key string is no longer
	 * strongly referenced elsewhere, so a miss here is normal and setThumbnailImage then decodes
	 * the file again.
	 */
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
    LowMemoryListener _lowMemoryListener = null;
    /**
     * A static nested class, so the registered listener holds only the cache and not the fragment.
     * dispose drops that reference after onDestroyView has unregistered the listener.
     */
    static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener {
        WeakHashMap<String, Bitmap> mCache = null;
        LowMemoryListener(WeakHashMap<String, Bitmap> cache) {
            mCache = cache;
        }
        @Override
        public void didReceiveMemoryWarning() {
            mCache.clear();
        }
        void dispose() {
            mCache = null;
        }
    }

	/**
	 * Wraps one room object; the accessors read through NsShareViewCommand only for DOCUMENT_TYPE
	 * and return null, false or 0 for other types.
	 */
	class Item {
		public static final int UNKNOWN_TYPE = -1;
		public static final int DOCUMENT_TYPE = 0;
		public static final int HEADER_TYPE = 1;
		public static final int DATE_TYPE = 2;
		public static final int BLANK_TYPE = 3;
		public Item(int type, Object metadata, String thumbnailPath) {
			_type = type;
			_metadata = metadata;
			_thumbnailPath = thumbnailPath;
		}
		public Item(int type, Object metadata) {
			this(type, metadata, null);
		}

		public int getType() {
			return _type;
		}

		public List<Object> getDocumentList() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getDocumentList(_metadata);
			}
			return null;
		}
		/**
		 * isMine selects which entry of the room's document list is returned: the shared one for
		 * false, or the user's own copy for true.
		 */
		public Map<String, Object> getDocInfo(boolean isMine) {
			if (_type == DOCUMENT_TYPE) {
				List<Object> docList = NsShareViewCommand.getDocumentList(_metadata);
				return NsShareViewCommand.getDocInfo(docList, isMine);
			}
			return null;
		}
		public String getRoomId() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getRoomId(_metadata);
			}
			return null;
		}
		public String getTitle() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getTitle(_metadata);
			}
			return null;
		}
		/**
		 * Writes the new title into the room object itself without a type check, so the next
		 * getTitle or filter pass sees it.
		 */
		public void setTitleCache(String title) {
				NsShareViewCommand.setTitle(_metadata, title);
		}
		public Date getOpenDate() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getOpenDate(_metadata);
			}
			return null;
		}

		/**
		 * True when the shared document entry names a non-empty drive.
		 */
		public boolean isSharedDrive() {
			Map<String, Object> docInfo = getDocInfo(false);
			String driveId = (String)NsCollaboUtils.GetValue(docInfo, "driveId");
			if ((driveId != null) && (!driveId.isEmpty()))
				return true;
			return false;
		}
		public boolean isDisplayPriority() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getPinned(_metadata);
			}
			return false;
		}
		public boolean isOwner() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getIsOwner(_metadata);
			}
			return false;
		}
		public boolean isReadOnly() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getIsReadOnly(_metadata);
			}
			return false;
		}
		public boolean hasChange() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.hasChange(_metadata);
			}
			return false;
		}
		public int getMemberNum() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getEntry(_metadata);
			}
			return 0;
		}
		public String getOwnerName() {
			if (_type == DOCUMENT_TYPE) {
				return NsShareViewCommand.getOwnerName(_metadata);
			}
			return null;
		}
		public void SetMetaData(Object metaData){
			_metadata = metaData;
		}

		private int _type;
		private Object _metadata;
		private String _thumbnailPath;
	}
	/**
	 * The header type values match Item's: document 0, heading 1, date 2, blank 3. The adapters
	 * compare a holder's Item-based type with a header type, so these numbers must stay in step.
	 */
	class Header {
		public static final int HEADER_HEADER_TYPE = 1;
		public static final int HEADER_DOCUMENT_TYPE = 0;
		public static final int HEADER_DATE_TYPE = 2;
		public static final int HEADER_BLANK_TYPE = 3;
		public Header(int type, int count, String title) {
			_type = type;
			_count = count;
			_title = title;
		}

		public int getType() {
			return _type;
		}
		public int getCount() {
			return _count;
		}
		public String getTitle() {
			return _title;
		}

		private int _type;
		private int _count;
		private String _title;
	}

	/**
	 * Each holder is stored as a row view's tag; getType is compared with the item or header type
	 * to decide whether a recycled view can be reused.
	 */
	abstract static class ViewHolder {
		abstract int getType();
	}
	/**
	 * The base type -1 matches no item or header type, so a view whose holder does not override
	 * getType is inflated again instead of reused.
	 */
	abstract static class NormalViewHolder extends ViewHolder {
		@Override
		public int getType() { return -1; }

		public ImageView _thumbnail;
	}
	private static class NormalDocumentViewHolder extends NormalViewHolder {
		@Override
		public int getType() { return Item.DOCUMENT_TYPE; }

		public TextView _shareDate;
		public TextView _shareTitle;
		public TextView _shareUser;
		public ImageView _pinnedIcon;
		public ImageView _hasChangeIcon;
		public TextView _memberNum;

	}
	private static class NormalDateViewHolder extends NormalViewHolder {
		@Override
		public int getType() { return Item.DATE_TYPE; }

		public TextView _dateLabel;
	}
	private static class NormalBlankViewHolder extends NormalViewHolder {
		@Override
		public int getType() { return Item.BLANK_TYPE; }
	}
	/**
	 * The simple holders also record the position they were last bound to, in _position.
	 */
	abstract static class SimpleViewHolder extends ViewHolder {
		@Override
		public int getType() { return -1; }

		int _position;
	}
	private static class SimpleDocumentViewHolder extends SimpleViewHolder {
		@Override
		public int getType() { return Item.DOCUMENT_TYPE; }

		public TextView _shareDate;
		public TextView _shareTitle;
		public TextView _shareUser;
		public TextView _updateDate;
		public TextView _memberNum;
		public ImageView _pinnedIcon;
		public ImageView _hasChangeIcon;
	}
	private static class SimpleDateViewHolder extends SimpleViewHolder {
		@Override
		public int getType() { return Item.DATE_TYPE; }

		public TextView _dateLabel;
	}
	private static class SimpleBlankViewHolder extends SimpleViewHolder {
		@Override
		public int getType() { return Item.BLANK_TYPE; }
	}
	/**
	 * Returns Item.HEADER_TYPE, which equals Header.HEADER_HEADER_TYPE, so a heading view can be
	 * reused for the next heading header.
	 */
	private static class SimpleHeaderViewHolder extends SimpleViewHolder {
		@Override
		public int getType() { return Item.HEADER_TYPE; }

		public TextView _openDateLabel;
	}

	/**
	 * The three date buckets of the OpenDate category; LaterDay means on or after the given day.
	 */
	enum DayTarget{
		Today,
		Tomorrow,
		LaterDay,
	};

	/**
	 * Ordinals are saved in preferences under "MMJNtCabinetShareViewType", so inserting or
	 * reordering constants changes how saved values are read.
	 */
	enum ShareViewType{
		ShareViewType_Normal,
		ShareViewType_Simple,
	};
	/**
	 * Ordinals are saved in preferences and also used as radio-button indexes, so the declaration
	 * order must match the button order.
	 */
	enum ShareViewCategory{
		ShareViewCategory_OpenDate,
		ShareViewCategory_NotSet_OpenDate,
		ShareViewCategory_OldOpenDate,
	};

	public interface IDriveDocumentEditorOpener {
		void onCancel();

		void openDriveDocumentEditor(String p0, String p1, String p2, boolean p3);
	}

	/**
	 * Context-menu callback: options is the Item attached to each UiMenuItem, and anything else is
	 * ignored. Each command starts a server-side operation on that room.
	 */
	@Override
	public void onSelect(View view, Object index, final Object options) {
		if ((options instanceof Item) == false) {
			return;
		}
		Item currentItem = (Item)options;
		switch((PopupCommand)index){
		case SHAREVIEW_PRIVATEFLAG_OFF:
			setDisplayPriority(currentItem.getRoomId(), false);
			break;
		case SHAREVIEW_PRIVATEFLAG_ON:
			setDisplayPriority(currentItem.getRoomId(), true);
			break;
		case SHAREVIEW_ROOMINFO:
			roomEdit(currentItem.getRoomId(), currentItem.getTitle(), currentItem.getOpenDate());
			break;
		case SHAREVIEW_ENABLE_WRITEACCESS:
			setEnableWriteAccess(currentItem.getRoomId());
			break;
		case SHAREVIEW_DISABLE_WRITEACCESS:
			setDisableWriteAccess(currentItem.getRoomId());
			break;
		case SHAREVIEW_SHARENOTE_PATH:
			List<Object> docList = currentItem.getDocumentList();
			NsShareViewCommand.handleCollaboShareNotePath(docList);
			break;
		default:
			break;
		}
	}

    /**
     * Toggles the room's pinned state; on success a full refetch re-sorts the pinned section, and
     * a failure leaves the view unchanged without a message.
     */
    private void setDisplayPriority(String roomId, boolean isOn) {
    	NsShareViewCommand.handleCollaboSetPinned(roomId, isOn, new INsShareViewCommandCompletionAction() {
			@Override
			public void onCompleted(boolean isSuccess, Map<String, Object> updatePropDic) {
	 			if (!isSuccess) {
					return;
				}
	 			try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {
			                ShareViewFragment.this.update(true);
						}
					});
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		});
    }

    /**
     * After the room info is edited, a changed open date triggers a full refetch, because the room
     * may move to another bucket or month. A change of title alone is patched into the current
     * data instead.
     */
    private void roomEdit(String roomId, final String preTitle, final Date preDate) {
    	NsShareViewCommand.handleCollaboRoomEdit(roomId, preTitle, preDate, new INsShareViewCommandCompletionAction() {
			@Override
			public void onCompleted(boolean isSuccess, final Map<String, Object> updatePropDic) {
	 			if (!isSuccess) {
					return;
				}
	 			try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {

							// Treats a success without returned properties as "nothing changed".
							if (updatePropDic == null) {
								return;
							}

							String title = null;
							Object obj = updatePropDic.get("title");
							if (obj != null) {
								title = CmUtils.toString(obj);
							}
							Date newDate = NsShareViewCommand.getOpenDate(updatePropDic);
							// A date that was cleared, set for the first time (a null preDate
							// makes equals false) or moved causes a refetch; when the dates are
							// equal and only the title changed, for example from "A" to "B", the
							// title branch below runs.
							if (((newDate == null && preDate != null) || ((newDate != null) && (!newDate.equals(preDate))))) {
								ShareViewFragment.this.update(true);
							} else if (((preTitle != null) && (title != null) && (!preTitle.equals(title)))) {

								if (_currentItem != null) {
									_currentItem.setTitleCache(title);
								}

								// With a title filter active, the renamed room may now pass or
								// fail the filter, so the cached rooms are filtered again;
								// otherwise only the visible title text is replaced.
								if (s_searchCondRoomTitle != null && s_searchCondRoomTitle.length() > 0) {
									List<Object> roomArray = (_roomArray != null ? new ArrayList<Object>(_roomArray) : null);
									setShareList(roomArray);
								} else {
									// 対象のview取得
									if (_currentView != null) {
										// The last touched row is assumed to be the edited room,
										// and its holder tag decides which title view is updated.
										Object tag = _currentView.getTag();
										if (tag instanceof NormalDocumentViewHolder) {
											((NormalDocumentViewHolder)tag)._shareTitle.setText(title);
										} else if (tag instanceof SimpleDocumentViewHolder) {
											((SimpleDocumentViewHolder)tag)._shareTitle.setText(title);
										}
									}
								}
							}
						}
					});
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		});
    }

    /**
     * Grants write access to the room; on success a refetch redraws its title colour and the
     * owner's menu choice.
     */
    private void setEnableWriteAccess(String roomId) {
    	NsShareViewCommand.handleCollaboEnableWriteAccess(roomId, new INsShareViewCommandCompletionAction() {
			@Override
			public void onCompleted(boolean isSuccess, Map<String, Object> updatePropDic) {
	 			if (!isSuccess) {
					return;
				}
	 			try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {
			                ShareViewFragment.this.update(true);
						}
					});
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		});
    }
    /**
     * Counterpart of setEnableWriteAccess: on success the refetch shows the room as read-only,
     * with the disabled title colour.
     */
    private void setDisableWriteAccess(String roomId) {
    	NsShareViewCommand.handleCollaboDisableWriteAccess(roomId, new INsShareViewCommandCompletionAction() {
			@Override
			public void onCompleted(boolean isSuccess, Map<String, Object> updatePropDic) {
	 			if (!isSuccess) {
					return;
				}
	 			try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {
			                ShareViewFragment.this.update(true);
						}
					});
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		});
    }

	/**
	 * Returns false for headers and out-of-range positions, so the event is not consumed for them.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Item	item = getItem(position);
		if (item == null) {
			return false;
		}
		if (item.getType() == Item.DOCUMENT_TYPE) {
			showItemContextMenu(view, item);
		}
		else {
			return false;
		}
		return true;
	}

	// アイテムのコンテキストメニュー表示
	private void showItemContextMenu(View view, Item currentItem) {
		// Builds the menu: one pin toggle, room info, a write-access toggle only for owners, and
		// the share-note path.
		ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
		if (currentItem.getType() == Item.DOCUMENT_TYPE) {
			if (currentItem.isDisplayPriority()) {
				menuItems.add( new UiMenuItem( PopupCommand.SHAREVIEW_PRIVATEFLAG_OFF, currentItem, R.string.ShareView_Menu_PrivateFlag_Off ));
			} else {
				menuItems.add( new UiMenuItem( PopupCommand.SHAREVIEW_PRIVATEFLAG_ON, currentItem, R.string.ShareView_Menu_PrivateFlag_On ));
			}

			menuItems.add( new UiMenuItem( PopupCommand.SHAREVIEW_ROOMINFO, currentItem, R.string.ShareView_Menu_RoomInfo ));


			// Only room owners may change write access; the option offered is the opposite of the
			// current read-only state.
			if (currentItem.isOwner()) {
				if( currentItem.isReadOnly() == true ){
					menuItems.add( new UiMenuItem( PopupCommand.SHAREVIEW_ENABLE_WRITEACCESS, currentItem, R.string.ShareMenu_Enable_WriteAccess ));
				}else{
					menuItems.add( new UiMenuItem( PopupCommand.SHAREVIEW_DISABLE_WRITEACCESS, currentItem, R.string.ShareMenu_Disable_WriteAccess ));
				}
			}


			menuItems.add( new UiMenuItem( PopupCommand.SHAREVIEW_SHARENOTE_PATH, currentItem, R.string.ShareView_Menu_ShareNote_Path ));
		}

		// The menu is anchored to the row's visible rectangle in screen coordinates.
		Rect		 targetRect = new Rect(0, 0, 0, 0);
		view.getGlobalVisibleRect(targetRect);

		// The menu is shown only when the host activity implements CabinetActivityInterface;
		// otherwise the long press does nothing visible.
		if( _activity instanceof CabinetActivityInterface ){
			((CabinetActivityInterface)_activity).ShowContextMenu(menuItems, this, targetRect);
		}
	}

	/**
	 * This fragment processes no NtCommand, so each of these handlers reports false.
	 */
	@Override
	public boolean performCommand(NtCommand command, CmContext arguments) {
		return false;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int button) {
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean isEnable) {
		return false;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {
		return false;
	}


    /**
     * Dims the note_list_root view to 0.6 alpha while waiting, and endWaiting restores full
     * opacity; both do nothing if the view or that id is absent.
     */
    public void beginWaiting() {
        final View view = this.getView();
        if (view != null) {
                View rootLayout = view.findViewById(R.id.note_list_root);
                if (rootLayout != null) {
                    rootLayout.setAlpha(0.6f);
                }
        }
    }
    public void endWaiting() {
        final View view = this.getView();
        if (view != null) {
            View rootLayout = view.findViewById(R.id.note_list_root);
            if (rootLayout != null) {
                rootLayout.setAlpha(1f);
            }
        }
    }

	/**
	 * Cancels every tracked thumbnail load without interrupting loads already running, then
	 * empties the map, so no entry points at a discarded view.
	 */
	private void cancelThumbTaskAll() {
		for (Future<?> task : _thumbTaskMap.values()) {
			task.cancel(false);
    	}
		_thumbTaskMap.clear();
    }

	/**
	 * Builds the owner list for the search dialog only once per fetch, from the unfiltered rooms,
	 * so owners hidden by the current filter can still be selected.
	 */
	void createOwnerNamePibotArray()
	{
		if (m_ownerNamePibotArray != null) {
			return;
		}

        Map<String, Integer> map = new HashMap<String, Integer>();
        if (_roomArray != null) {
	        for (Object object : _roomArray) {
	            String roomOwnerName = NsShareViewCommand.getOwnerName(object);
	            if (roomOwnerName == null) {
	            	continue;
	            }
                // Counts rooms per owner: for example, three rooms owned by A and one by B give
                // A→3 and B→1.
                Integer count = map.get(roomOwnerName);
                count = (count != null ? count.intValue() : 0);
                count++;
                map.put(roomOwnerName, count);
	        }
        }

		m_ownerNamePibotArray = new ArrayList<Map<String, Object>>();
		Set<String> keys = map.keySet();
 		for (final String ownerName : keys) {
 			final Integer count = map.get(ownerName);
 			// Each entry is a small HashMap subclass carrying the owner name and that owner's room
 			// count.
 			Map<String, Object> dic = new HashMap<String, Object>()
 			{{
				put("ownerName", ownerName);
				put("count", count);
 			}};
 			m_ownerNamePibotArray.add(dic);
 		}

        // Sorts by descending count, so the most frequent owners come first; owners with equal
        // counts keep the HashMap key order.
        Collections.sort(m_ownerNamePibotArray, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> first, Map<String, Object> second) {
                Integer firstCount = (Integer)first.get("count");
                Integer secondCount = (Integer)second.get("count");
                return (secondCount.intValue() - firstCount.intValue());
            }
        });
	}
  private void updateButtons()
  {
  }
}
