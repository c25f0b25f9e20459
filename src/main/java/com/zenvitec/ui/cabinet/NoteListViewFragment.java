package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiProgressRing;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

@SuppressWarnings("deprecation")
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

	// メモリ不足時にイメージキャッシュを破棄するリスナ
	static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener {
		
		WeakHashMap<String, Bitmap> mCache = null;
		
		LowMemoryListener(WeakHashMap<String, Bitmap> cache) {
			mCache = cache;
		}

		@Override
		public void didReceiveMemoryWarning() {
			// Only the shared image cache map is emptied. Bitmaps still referenced elsewhere are
			// not freed by this call.
			mCache.clear();
		}
		
		void dispose() {
			// After dispose, a later memory warning would dereference null, so the listener should
			// be removed from the manager first.
			mCache = null;
		}
	}

	// ノートの表示種別
	enum MvDispNoteType {
		/**
		 * These ordinals are persisted under "MMJNtCabinetDispNoteType" and indexed through
		 * values(), so keep the order and only append new values.
		 */
		MvDispNoteType_Normal,
		MvDispNoteType_All,
		MvDispNoteType_ShareOnly
	}

	// ノート一覧の表示モード
	enum NoteListModeType {
		/**
		 * These ordinals are persisted under "CabinetViewMode2", so keep the order and only append
		 * new values.
		 */
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	}

//フィールド（変数）---------------------------------------------------------------------------
	
	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";
	
	//リソースのインスタンスを保持
	private Resources _res;
	
	private FragmentActivity _activity;
	
	// ユーザファイル管理インタフェース
	private NtUserDefaults _userDefaults;
	
	// コマンドマネージャ
	private NtCommandManager _commandManager;
	
	// このフラグメントのビュー
	private View _rootView;
	
	// ノード移動先のフォルダマネージャ
	private FolderPathManager _folderPathMgr;
	
	// 中身を表示しているフォルダ
	private CabinetTreeItem _currentDisplayedFolder;
	
	//ノート作成ボタン
	private ImageButton _newNoteBtn;
		
 	// フォルダとノートの項目リスト
 	private ArrayList<Item> _itemList;
 	
	private LinearLayout _itemLinearLayout;

	private static boolean static_startSyncFlg = false;
	
	//削除ボタン
	private UiButton _trashDeleteBtn;
	// 招待ボタン
	private UiButton _inviteBtn;
	// ドライブメンバーボタン
	private UiButton _driveMemberBtn;
	
	
	//表示モード切替ボタン
	private ImageButton _normalModeBtn;
	private ImageButton _detailModeBtn;
	private ImageButton _simpleModeBtn;
	
	//スクロールビュー
	private NoteListGridView _normalView;
	private ArrayAdapter<Item> _normalViewAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;
	private DetailGridView _detailView;
	private ArrayAdapter<Item> _detailViewAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener _detailViewOnGlobalLayoutListener;
	private SimpleGridView _simpleView;
	private ArrayAdapter<Item> _simpleViewAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener _simpleViewOnGlobalLayoutListener;
	
	// ノート発行ボタン用レイアウト
	private FrameLayout _normalLayout;
	private NoteListModeType _NoteListMode;

	//検索の注釈表示
	private View _searchLabelLeft;
	private View _searchLabelDmy;
	private TextView _searchLabel;
	private View _searchLabelRight;

	//ノート数表示用
	private TextView _noteCountLabel;
	
	// フォルダ変更イベントリスナー
	private FolderTreeChangeEventListener _folderChangeEventListener;
	// フォルダクリックリスナー
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	
	
	//編集ボタン
	private UiButton _multiSelectBtn;
	private UiButton _multiSelectCancelBtn;
	private UiButton _multiSelectRevertBtn;
	private Button _multiSelectDeleteBtn;
	private UiButton _multiSelectStarBtn;
	private UiButton _multiSelectSelectBtn;
	private UiButton _multiSelectEtcBtn;
	
	//マルチセレクト画面表示するレイアウト
	private FrameLayout _multiselectLayout;

	
	
	// マルチ選択選択中のアイテム
	private ArrayList<Item> _multiSelectItems;
	
	// サイドメニューShareのアイコン
	private ImageButton _shareBtn;
	
	//アイテムサイズのベース
	private int thisViewWidth;
	
	private boolean _squeezeShare = false;// サイドメニュＯＮ・ＯＦＦの情報
	
	private ImageButton _newDriveBtn;
	
	// マルチ選択中か否か
	private boolean _multiSelectMode = false;
	
	private boolean _isTrash = false;
	
	//ショートプレスタイマー
	private UiTimer _shortPressTimer = null;
	private UiTimer _longPressTimer = null;
	private boolean _shortPressFlg = false;
	private boolean _longPressFlg = false;
	
	//選択中のビュー
	private View _currentView = null;
	private Item _currentItem = null;
	
	// タッチ開始位置
	private Point _touchStartPoint;
	
	//すでにドラッグ中か
	private boolean _dragFlg = false;
	
	//今ドラッグ中か
	private boolean _startDragFlg = false;
	
	//サムネイルタスクのコンカレントハッシュマップ
	private ConcurrentHashMap<View,Future<?>> _thumbTaskMap 		= new ConcurrentHashMap<View,Future<?>>();
	/**
	 * Background task futures are keyed by item view, so a recycled view can be matched with the
	 * task still running for it.
	 */
	private ConcurrentHashMap<View,Future<?>> _nicknameTaskMap 	= new ConcurrentHashMap<View,Future<?>>();
	
	// 待機スクリーン
	private CmTaskManager.IWaitingScreen _waitingScreen = new UiProgressRing.UiWaitingScreen();
	
	// ダイアログ／待機スクリーンを多重表示しないようにカウントするダイアログ表示カウンタ
	private int _waitingCount = 0;

	//ユーザの同期が完了しているか
	private boolean _syncUser = false;
	
	// getLocationOnScreen の結果格納用
	private int[] _forLocOnSc = new int[2];
	
	// 編集モード（トラッシュでのみ使用する。）
	private boolean _isEditing;
	
//メソッド----------------------------------------------------------------------------------------
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);		
		
		// 親アクティビティをフォルダクリックリスナとして設定
		_folderClickListener = (FolderTreeViewFragment.OnFolderClickListener) context;
		
		// 親アクティビティをフォルダ変更イベントリスナとして設定
		_folderChangeEventListener = (FolderTreeChangeEventListener) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// RootView が生成済みであれば，それをそのまま返す．
		if ( _rootView != null ) {
			// With setRetainInstance(true) the fragment instance survives activity re-creation, so
			// the view already built is returned as is. Nothing below runs a second time:
			// listeners, help items and the low memory listener are each set up only once.
			return _rootView;
		}
		
		super.onCreate(savedInstanceState);
		
		_res = getResources();
		
		// マルチ選択アイテムを生成
		if ( savedInstanceState == null || _multiSelectItems == null ) {
			_multiSelectItems = new ArrayList<Item>();
		}
		
		// フラグメントの内容を維持する設定
		this.setRetainInstance(true);

		_userDefaults = NtUserDefaults.getInstance();
		// The view mode is stored as an enum ordinal and used directly as an index into values().
		// Reordering NoteListModeType changes the meaning of saved settings, and a stored value
		// outside the range throws.
		_NoteListMode = NoteListModeType.values()[_userDefaults.getIntValue("CabinetViewMode2", NoteListModeType.NoteListModeType_Normal.ordinal())];
		MainActivity.setNoteListSortKey(_userDefaults.getStringValue("CabinetSortKey", "update"));
		MainActivity.setNoteListAscending(_userDefaults.getBoolValue("CabinetAscending", false));
		
		// ノートコマンドマネージャを構築
		_commandManager = new NtCommandManager( this );
				
		// リソースからルートビューを生成
		_rootView = (ViewGroup)inflater.inflate(R.layout.fragment_note_list, container, false);
	    _activity = getActivity();
		//【フックポイント】----------------------------------------------------------
	    FxManager fxm = null;
	    if(_activity instanceof MainActivity)
	    { fxm = ((MainActivity)_activity).getFxManager(); }
		//----------------------------------------------------------------------------
	    if(fxm != null){
		    //【フックポイント：アイテムの生成】----------------------------------------
	    	{
	    		View fx_view = _rootView.findViewById(R.id.cabinet_search_button);
	    		if(fx_view != null){
	    			fxm.putHelpItem(FxManagerDef.FxId.FXUIID_CABINET_SEARCH_MENU, fx_view, new Rect(), FxManager.FxAnchorState.CENTER);
	    		}
	    	}
	    	{
	    		View fx_view = _rootView.findViewById(R.id.cabinet_multiselect_button);
	    		if(fx_view != null){
	    			fxm.putHelpItem(FxManagerDef.FxId.FXUIID_CABINET_EDIT_BTN, fx_view, new Rect(), FxManager.FxAnchorState.CENTER);
	    		}
	    	}
			//----------------------------------------------------------------------------
	    }    
	
		// リソースからパスビューを取得してパスマネージャを生成 パスビューの変更はパスマネージャが通知する
		HorizontalScrollView pathView = (HorizontalScrollView) _rootView.findViewById(R.id.cabinet_folder_path_view);
		_folderPathMgr = new FolderPathManager(pathView, _activity, _folderClickListener, _folderChangeEventListener);
		
		// ボタンの各種設定
		prepareNewButton();
		prepareModeChangeButton();
		prepareNoteCountLabel();
		prepareTrashAllDeleteButton();
		prepareInviteButton();
		prepareDriveMemberButton();
		prepareMultiSelectButton();
		prepareSearchLabel();
		prepareSortButton();
		prepareSearchButton();
		
		// スクロールビューの各種設定
		NoteListViewDragListener dragListener = new NoteListViewDragListener();
		_normalView = (NormalGridView)_rootView.findViewById(R.id.cabinet_normal_view);
		_normalView.setDragListener(dragListener);
		_normalView.setDragBackgroundResource(R.drawable.cabinet_new_select_drag);
		_normalView.getViewTreeObserver().addOnGlobalLayoutListener(
			_normalViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

	            @Override
	            public void onGlobalLayout() {
	            	setNormalViewNumColumns();
	            }
			}
		);
			
		_detailView = (DetailGridView)_rootView.findViewById(R.id.cabinet_detail_view);
		_detailView.setDragListener(dragListener);
		_detailView.setDragBackgroundResource(R.drawable.cabinet_drag_detail_select2);
		_detailView.getViewTreeObserver().addOnGlobalLayoutListener(
				_detailViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		            @Override
		            public void onGlobalLayout() {
		            	// thisViewWidth is shared by all three views, so it holds the width from
		            	// whichever view laid out last.
		            	thisViewWidth = (int)  _detailView.getWidth();
						_detailView.setNumColumns(_detailView._columns);
		            }
				}
			);
		
		_simpleView = (SimpleGridView)_rootView.findViewById(R.id.cabinet_simple_view);
		_simpleView.setDragListener(dragListener);
		_simpleView.setDragBackgroundResource(R.drawable.cabinet_drag_detail_select2);
		_simpleView.getViewTreeObserver().addOnGlobalLayoutListener(
				_simpleViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		            @Override
		            public void onGlobalLayout() {
		            	thisViewWidth = (int)  _simpleView.getWidth();
						_simpleView.setNumColumns(_simpleView._columns);
		            }
				}
			);
		
		// ノート＆フォルダ変更リスナ登録
		NoteListObserver.getInstance().onCreate(this);

		// Registered once per instance, so the listener is not added again even if the view is
		// rebuilt.
		if( _lowMemoryListener == null ) {
			_lowMemoryListener = new LowMemoryListener(_imageCache);
			CmUtils.getAppLowMemoryManager().addLowMemoryEventListener( _lowMemoryListener );
		}

		// ルートビューを返却
		return _rootView;
	}

	private void setNormalViewNumColumns() {
		thisViewWidth = (int)  _normalView.getWidth();
		// Integer division drops the remainder. For example, a width of 1000 with a selector width
		// of 200 gives 5 columns. Before the first layout the width is 0, which gives 0 columns.
		int columns = thisViewWidth / CabinetDef.NORMAL_SELECTOR_WIDTH;
		_normalView.setNumColumns(columns);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		NoteListObserver.getInstance().onResume();

		MainActivity.refreshSyncButton(_activity);

		if( MainActivity.isNeedRemake(this) == true ) {
			// The refresh is posted to the UI thread and may run after finishRemake below and
			// after _isEditing is reset.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					//userDefault再取得
					_userDefaults = NtUserDefaults.getInstance();
					
					// 左サイドシェアボタンの更新
					if(_shareBtn!=null){
						_squeezeShare = false;

						// ユーザデフォルトの表示ノート種別をチェック
						int dispNoteType = _userDefaults.getIntValue( "MMJNtCabinetDispNoteType", MvDispNoteType.MvDispNoteType_Normal.ordinal() );
						// If the stored value is outside the enum range, this index throws.
						if( MvDispNoteType.values()[dispNoteType] == MvDispNoteType.MvDispNoteType_ShareOnly )
						{ 		
							_squeezeShare = true;
						}

						changeShareBtnImage(getActivity(), _shareBtn, _squeezeShare);
					}

					//ユーザデフォルトViewモードをロードする
					NoteListModeType mode = NoteListModeType.values()[_userDefaults.getIntValue("CabinetViewMode2", NoteListModeType.NoteListModeType_Normal.ordinal())];
					_NoteListMode = mode;

					// The folder is refreshed before the mode buttons and views are switched, so
					// the list is built with the newly loaded mode.
					updateNoteListView(_currentDisplayedFolder);

					if( _NoteListMode == NoteListModeType.NoteListModeType_Normal ) {
						if(_normalModeBtn!=null)_normalModeBtn.setSelected(true);
						if(_detailModeBtn!=null)_detailModeBtn.setSelected(false);
						if(_simpleModeBtn!=null)_simpleModeBtn.setSelected(false);

						if (_normalView!= null)_normalView.setVisibility(View.VISIBLE);
						if(_detailView!=null)_detailView.setVisibility(View.INVISIBLE);
						if(_simpleView!=null)_simpleView.setVisibility(View.INVISIBLE);
					} else if( _NoteListMode == NoteListModeType.NoteListModeType_Detail ) {
						if(_normalModeBtn!=null)_normalModeBtn.setSelected(false);
						if(_detailModeBtn!=null)_detailModeBtn.setSelected(true);
						if(_simpleModeBtn!=null)_simpleModeBtn.setSelected(false);

						if (_normalView!= null)_normalView.setVisibility(View.INVISIBLE);
						if(_detailView!=null)_detailView.setVisibility(View.VISIBLE);
						if(_simpleView!=null)_simpleView.setVisibility(View.INVISIBLE);
					} else {
						if(_normalModeBtn!=null)_normalModeBtn.setSelected(false);
						if(_detailModeBtn!=null)_detailModeBtn.setSelected(false);
						if(_simpleModeBtn!=null)_simpleModeBtn.setSelected(true);

						if (_normalView!= null)_normalView.setVisibility(View.INVISIBLE);
						if(_detailView!=null)_detailView.setVisibility(View.INVISIBLE);
						if(_simpleView!=null)_simpleView.setVisibility(View.VISIBLE);
					}

					MainActivity.setNoteListSortKey(_userDefaults.getStringValue("CabinetSortKey", "update"));
					MainActivity.setNoteListAscending(_userDefaults.getBoolValue("CabinetAscending", false));
				}
			});

			MainActivity.finishRemake(this);
		}
		// Editing mode is cleared on every resume, whether or not a rebuild was needed.
		_isEditing = false;
	}
	

	// WeakHashMapを利用したイメージキャッシュ（参照がなくなると自動で開放される）
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();

	Handler m_handler = new Handler();

	Runnable m_receiver;

	LowMemoryListener _lowMemoryListener = null;

	private String _selectedDocId = null;

	
	// 新規ボタン押下でライブラリダイアログを表示
	private View.OnClickListener _normalNewButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLibraryViewDialog();
		}
	};
	
	// 新規ドライブボタン押下でドライブ作成ダイアログを表示
	private View.OnClickListener _normalNewDriveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNewDriveDialog();
		}
	};
	
	
	
	private View.OnTouchListener _normalNewButtonOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			_normalView.getLocationOnScreen(_forLocOnSc);
			// タッチされているアイテムの位置を取得
			int index = _normalView.pointToPosition(
					(int)(event.getRawX() - _forLocOnSc[0]),
					(int)(event.getRawY() - _forLocOnSc[1])
					);
			
			//リリースの場合にはもとのラインに戻す。
			if( (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) ) {
				// On release or cancel the highlight is cleared and the position set to -1, so the
				// next touch has nothing to deactivate.
				_normalView.setItemViewActivated(_normalView._selectedPosition, false);
				_normalView._selectedPosition = -1; //選択ポジションの無効化
				// Returning false leaves the event unconsumed, so the button's click listener
				// still fires.
				return false;
			}
			
			//セレクトしてあるものをもとのラインに戻す。
			_normalView.setItemViewActivated(_normalView._selectedPosition, false);
			//選択されているポイントをセレクトラインに反映させる。
			_normalView._selectedPosition = index;
			_normalView.setItemViewActivated(index, true);
			
			return false;
		}
	};
	
	
	// サムネイルのタッチ処理
	private boolean _longClickStarted = false;
	private boolean _normalPressing = false;
	private float _normalThumbOnTouch_x;
	private float _normalThumbOnTouch_y;
	private View.OnTouchListener _normalThumbOnTouchListner = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			int action = event.getAction();
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				_normalView.getLocationOnScreen(_forLocOnSc);
				// タッチされているアイテムの位置を取得
				int index = _normalView.pointToPosition(
						(int)(event.getRawX() - _forLocOnSc[0]),
						(int)(event.getRawY() - _forLocOnSc[1])
						);
				
				//セレクトしてあるものをもとのラインに戻す。
				_normalView.setItemViewActivated(_normalView._selectedPosition, false);
				//選択されているポイントをセレクトラインに反映させる。
				_normalView.setItemViewActivated(index, true);
				_normalView._selectedPosition = index;
				// Any document id chosen by an earlier touch is dropped when a new press starts.
				_selectedDocId = null;
				
				_normalPressing = true;
				Item item = (Item)view.getTag();

				_normalView._nowDriveId = item.getDriveId();

				// Tabletのサイズならドラッグ取れるようにします。
				if(CmUtils.isTabletSize(getActivity()) && !_isTrash && _currentDisplayedFolder.getType() != CabinetTreeItem.Type.TEMPLATE) {
					_longClickStarted = false;
					// ドキュメント
					if(1 == item._type) {
						// In multi-select mode a drag starts only from an item that is already
						// selected. The last argument marks a multi-item drag when more than one
						// item is selected.
						if (!_multiSelectMode || isMultiSelectItem(item)) {
							_normalView.startDrag(1, item._thumbnailPath, event, (_multiSelectItems.size() > 1));
						}
					}
					// ノード
					else if(2 == item._type) {
						CabinetTreeItem.Type type = ((CabinetTreeItem) item._content).getType();
						// Shared drives, owned shared drives and class boxes are never draggable,
						// and other folders only when the command manager allows moving them.
						if(type != CabinetTreeItem.Type.SHARED_DRIVE
								&& type != CabinetTreeItem.Type.SHARED_DRIVE_OWN
								&& type != CabinetTreeItem.Type.CRBOX_CLASS
								&& CabinetCommandManager.isEnableMoveFolder(type, item.getDriveId())) {
							_normalView.startDrag(0, null, event, (_multiSelectItems.size() > 1));
						}
					}
				}
				// _longClickStarted is always true after ACTION_DOWN. The reset above only matters
				// while the drag is being started.
				_longClickStarted = true;
				_normalThumbOnTouch_x = event.getX();
				_normalThumbOnTouch_y = event.getY();
				return false;
				
			case MotionEvent.ACTION_MOVE:
				float x = event.getX();
				float y = event.getY();
				// Moving more than ON_TOUCH_MARGIN from the down point on either axis cancels the
				// pending long press. Within the margin it still counts as a press.
				if(x < _normalThumbOnTouch_x - CabinetDef.ON_TOUCH_MARGIN || _normalThumbOnTouch_x + CabinetDef.ON_TOUCH_MARGIN < x || 
						y < _normalThumbOnTouch_y - CabinetDef.ON_TOUCH_MARGIN || _normalThumbOnTouch_y + CabinetDef.ON_TOUCH_MARGIN < y){
					_longClickStarted = false;
				}
				return false;
				
			case MotionEvent.ACTION_CANCEL:
				_longClickStarted = false;
				return false;
				
			case MotionEvent.ACTION_UP:
				_normalPressing = false;

				_normalView.stopDrag(event,false);

				// ポップアップ表示中はクリック処理を行わない
				CustomMenuView customMenuView = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
				if( customMenuView.isCurrentPopupVisible() ) {
					// While a popup is visible the release is consumed without being treated as a
					// click.
					break;
				}


				item = (Item)view.getTag();
				// Folder nodes are always opened on release. Documents are handled outside the
				// trash, and in the trash only while multi-selecting.
				if(2 == item._type) {
					onItemClickCore(item);
					return false;
				} else {
					if (!_isTrash) {
						onItemClickCore(item);
						if (_multiSelectMode) {
							// In multi-select mode the event is not consumed, so the view's own
							// handling continues.
							return false;
						}
					} else {
						if (_multiSelectMode) {
							onItemClickCore(item);
							return false;
						}
					}
				}

				break;

			default:
				_longClickStarted = false;
				break;
			}

			// Reaching here consumes the event, so no further click processing happens on the
			// view.
			return true;
		}
	};
	
	
	/**
	 * サムネイル長押し処理
	 */
	private View.OnLongClickListener _normalThumbOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// During multi-select a long press is consumed without opening a menu.
			if(_multiSelectMode) return true;
			// Tabletのサイズならドラッグ中でないとき、それ以外はlongクリックの入りはじめのとき
			if((CmUtils.isTabletSize(getActivity()) && !_normalView._dragging) ||
					(!CmUtils.isTabletSize(getActivity()) && _longClickStarted)	
			) {
				Item item = (Item)v.getTag();
				if(1 == item._type)
				{
					//ドキュメントのコンテキストメニュー
					if(_normalPressing) {
						showItemContextMenu(v, item);
					}
				}else if(2 == item._type)
				{
					//ノードのコンテキストメニュー
					showItemContextMenu(v, item);
				}
			}
			return true;
		}
	};
}
