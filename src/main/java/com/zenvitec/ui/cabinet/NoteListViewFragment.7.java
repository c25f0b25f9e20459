package com.zenvitec.ui.cabinet;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.sd.SdNicknameLoader;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * ノート一覧表示フラグメント.
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

    /**
     * Three display modes for the note list. The adapter built in prepareSimpleView only renders
     * rows while the mode is NoteListModeType_Simple.
     */
    enum NoteListModeType {
        NoteListModeType_Normal,    // 標準の一覧表示
        NoteListModeType_Detail,    // 詳細な一覧表示
        NoteListModeType_Simple        // シンプル表示
    }

    private boolean _isTrash = false;

    private SimpleGridView _simpleView;

    // シンプル表示用ビューHolder
    abstract static class SimpleViewHolder extends ViewHolder {
        int _position;
    }

    // シンプル表示・ヘッダ（新規ボタン）用
    private static class SimpleNewButtonViewHolder extends SimpleViewHolder {
        public TextView _title;
        public ImageView _thumbnail;

        @Override
        public int getType () {
            return 0;
        }
    }

    // シンプル表示・フォルダ用
    private static class SimpleFolderViewHolder extends SimpleViewHolder {
        public TextView _folderName;
        public TextView _subText;

        @Override
        public int getType () {
            return 2;
        }
    }

    // シンプル表示・ドキュメント用
    private static class SimpleDocumentViewHolder extends SimpleViewHolder {

        public TextView _title;
        public TextView _createDate;
        public TextView _updateDate;
        public TextView _userText;
        public ImageView _thumbnail;
        public ImageView _localCache;
        public ImageView _cabinetSyncWait;
        public ImageView _multiselectCheck;
        public ImageView _cabinetSync_Waiting;
        public ImageView _cabinetSync_Syncing;
        public ImageView _shareIcon;
        public ImageView _tempShareIcon;
        public ImageView _noteIcon;
        public ImageView _templateIcon;
        public ImageView _starIcon;

        @Override
        public int getType () {
            return 1;
        }
    }

    // シンプル表示・ヘッダ用
    private static class SimpleHeaderViewHolder extends SimpleViewHolder {

        public TextView _title;
        public TextView _updateDate;

        @Override
        public int getType () {
            return 3;
        }
    }

    // シンプル表示・ドライブ新規ボタン用
    private static class SimpleNewDriveViewHolder extends SimpleViewHolder {
        public TextView _title;

        @Override
        public int getType () {
            return 4;
        }
    }

    private NoteListModeType _NoteListMode;

    private LinearLayout _itemLinearLayout;

    private boolean _multiSelectMode = false;
    private ArrayList<Item> _multiSelectItems;

    private FragmentActivity _activity;

    private ArrayList<Item> _itemList;

    private ArrayAdapter<Item> _simpleViewAdapter;

    // ドラッグ＆ドロップ管理フラグ
    private boolean _shortPressFlg = false;
    private boolean _longPressFlg = false;
    private Point _touchStartPoint;
    private View _currentView = null;
    private Item _currentItem = null;
    private boolean _dragFlg = false;
    private boolean _startDragFlg = false;

    // サムネイル読み込み・ニックネーム読み込みTaskのMap
    private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
    private ConcurrentHashMap<View, Future<?>> _nicknameTaskMap = new ConcurrentHashMap<View, Future<?>>();
    private String _selectedDocId = null;

    /**
     * ノートリストを簡易表示リスト用意
     */
    private void prepareSimpleView() {
        // タスクを参照させるため、アダプタ生成時に参照用として持っておく
        final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
        final ConcurrentHashMap<View, Future<?>> nicknameTaskMap = _nicknameTaskMap;

        // The adapter is backed directly by _itemList, so the row count follows that list. The
        // layout id is 0 because getView inflates every row itself.
        _simpleViewAdapter = new ArrayAdapter<Item>(_activity, 0, _itemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = convertView;

                // キャンセルするタスクがあれば張り付け先のViewも指定してキャンセル
                if (convertView != null) {

                    // A recycled view may still have a thumbnail or nickname load pending for the
                    // item it showed before. Cancelling it stops that load from writing into the
                    // row once it shows another item. cancel(false) does not interrupt a load that
                    // is already running.
                    Future<?> thumbTask = thumbTaskMap.get(convertView);
                    if (thumbTask != null) {
                        thumbTask.cancel(false);
                    }

                    Future<?> nicknameTask = nicknameTaskMap.get(convertView);
                    if (nicknameTask != null) {
                        nicknameTask.cancel(false);
                    }
                }

                // An out-of-range position, or any mode other than simple, yields an empty
                // placeholder view instead of throwing.
                if (position < 0 || _itemList.size() <= position || _NoteListMode != NoteListModeType.NoteListModeType_Simple) {
                    //ありえない場合のためのview生成
                    return new View(_activity);
                }
                // 指定位置のアイテム取得
                Item item = getItem(position);

                // Holderオブジェクト
                SimpleViewHolder holder = null;

                if (convertView != null) {
                    holder = (SimpleViewHolder)convertView.getTag();
                }

                // A recycled view is only reused when its holder type matches this item's type.
                // Otherwise a new row is inflated, so a document holder is never cast onto a
                // folder layout.
                if (convertView == null || convertView.getTag() != null && ((SimpleViewHolder)convertView.getTag()).getType() != item._type) {
                    // 指定のレイアウトでView生成
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_base, parent, false);
                    // 各タイプ用Holderを保持するためのHolder
                    holder = null;
                    // Every row is built from a base container, and the type-specific content is
                    // added into it below. The tag ends up on that container.
                    ViewGroup baseView = (ViewGroup)view;
                    // Viewを初期化 (0:新規ボタン 1:ドキュメント 2:フォルダ 3:ヘッダ 4:ドライブ新規ボタン)
                    switch (item._type) {
                        case 0:
                            baseView = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header_base, parent, false);
                            view = baseView;
                            //Viewを生成する
                            View newButtonView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_new_button, parent, false);
                            //Holderを生成して保持
                            SimpleNewButtonViewHolder newButtonHolder = new SimpleNewButtonViewHolder();
                            holder = newButtonHolder;
                            //特有のViewをキャッシュしておく
                            newButtonHolder._title = (TextView)newButtonView.findViewById(androidx.media.R.id.title);
                            newButtonHolder._thumbnail = (ImageView)newButtonView.findViewById(R.id.thumbnailImage);
                            // 生成したViewを格納
                            view = newButtonView;
                            break;
                        case 4:
                            baseView = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header_base, parent, false);
                            view = baseView;
                            //Viewを生成する
                            View newDriveButtonView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_new_drive_button, parent, false);
                            //Holderを生成して保持
                            SimpleNewDriveViewHolder newDriveButtonHolder = new SimpleNewDriveViewHolder();
                            holder = newDriveButtonHolder;
                            //特有のViewをキャッシュしておく
                            newDriveButtonHolder._title = (TextView)newDriveButtonView.findViewById(androidx.media.R.id.title);
                            // 生成したViewを格納
                            view = newDriveButtonView;
                            break;
                        case 3:
                            view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header, parent, false);
                            holder = new SimpleHeaderViewHolder();
                            ((SimpleHeaderViewHolder) holder)._title = (TextView) view.findViewById(androidx.media.R.id.title);
                            ((SimpleHeaderViewHolder) holder)._updateDate = (TextView) view.findViewById(R.id.updateDate);
                            break;
                        case 2:
                            view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_folder, parent, false);
                            holder = new SimpleFolderViewHolder();
                            ((SimpleFolderViewHolder)holder)._folderName = (TextView)view.findViewById(R.id.folderName);
                            ImageView thumb = (ImageView)view.findViewById(R.id.cabinet_thumb_folder);
                            // Folder rows always carry a CabinetTreeItem in _content. The cast
                            // relies on that.
                            CabinetTreeItem folderItem = (CabinetTreeItem)item._content;
                            // 共有ドライブかどうかでアイコンを変える
                            CabinetTreeItem.Type treeItemType = folderItem.getType();
                            switch (treeItemType) {
                                case SHARED_DRIVE:
                                    thumb.setImageResource(R.drawable.design1_thumb_drive);
                                    break;
                                case SHARED_DRIVE_INVITED:
                                    thumb.setImageResource(R.drawable.design1_thumb_drive_invited);
                                    break;
                                case SHARED_DRIVE_OWN:
                                    thumb.setImageResource(R.drawable.design1_thumb_mydrive);
                                    break;
                                case CRBOX_CLASS:
                                    // A class box gets the owner's drive icon only when member
                                    // editing is available and the current user is an admin of
                                    // that drive. Otherwise it gets the shared-drive icon.
                                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.EditClassBoxMember) && DvmDriveManager.getInstance().getDriveById(item.getDriveId()).isAdmin()) {
                                        thumb.setImageResource(R.drawable.design1_thumb_mydrive);
                                    } else {
                                        thumb.setImageResource(R.drawable.design1_thumb_drive);
                                    }
                                    break;
                                case CRBOX_YEAR:
                                    thumb.setImageResource(R.drawable.design1_thumb_driveall);
                                default:
                            }
                            break;
                        case 1:
                            // The document layout is inflated against the base container for its
                            // layout params but not attached. It is added at index 0 further down.
                            view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_doc, baseView, false);
                            holder = new SimpleDocumentViewHolder();
                            ((SimpleDocumentViewHolder) holder)._cabinetSync_Waiting = (ImageView)view.findViewById(R.id.cabinetSync_Waiting);
                            ((SimpleDocumentViewHolder) holder)._cabinetSync_Syncing = (ImageView) view.findViewById(R.id.cabinetSync_Syncing);
                            ((SimpleDocumentViewHolder) holder)._cabinetSyncWait = (ImageView) view.findViewById(R.id.cabinetSyncWait);
                            ((SimpleDocumentViewHolder) holder)._multiselectCheck = (ImageView) view.findViewById(R.id.cabinetMultiSelectCheck);
                            ((SimpleDocumentViewHolder) holder)._templateIcon = (ImageView) view.findViewById(R.id.cabinetnotetemplateicon);
                            ((SimpleDocumentViewHolder) holder)._shareIcon = (ImageView) view.findViewById(R.id.cabinetshareicon);
                            ((SimpleDocumentViewHolder) holder)._noteIcon = (ImageView) view.findViewById(R.id.cabinetnoteicon);
                            ((SimpleDocumentViewHolder) holder)._tempShareIcon = (ImageView) view.findViewById(R.id.cabinettempshareicon);
                            ((SimpleDocumentViewHolder) holder)._title = (TextView) view.findViewById(androidx.media.R.id.title);
                            ((SimpleDocumentViewHolder) holder)._updateDate = (TextView) view.findViewById(R.id.updateDate);
                            ((SimpleDocumentViewHolder) holder)._userText = (TextView) view.findViewById(R.id.userText);
                            // Feature制御
                            if (NtFeatureManager.getInstance().isAvailable(NtFeature.Star)) {
                                ((SimpleDocumentViewHolder) holder)._starIcon = (ImageView) view.findViewById(R.id.cabinetstaricon);
                            }
                            ((SimpleDocumentViewHolder) holder)._localCache = (ImageView) view.findViewById(R.id.cabinetLocalCache);
                            // In multi-select mode the row background is removed, so the selection
                            // check is what shows state.
                            _itemLinearLayout = (LinearLayout)view.findViewById(R.id.cabinetItemLinearLayout);
                            if(_itemLinearLayout != null && _multiSelectMode)
                                _itemLinearLayout.setBackgroundDrawable(null);
                            break;
                    }
                    // The type-specific content goes first inside the base container. The
                    // container then becomes the returned row and carries the holder as its tag.
                    baseView.addView(view, 0);
                    view = baseView;
                    // Viewにタグ付け
                    view.setTag(holder);
                }
                // タグからHolder取得
                if(holder != null) {
                    // The holder is re-read from the tag so that a reused view and a newly built
                    // one are handled the same way from here on.
                    holder = (SimpleViewHolder) view.getTag();
                }
                // Holder設定
                if(holder != null) {
                    // The row's current adapter position is stored on the holder, so code holding
                    // only the view can tell which item it shows.
                    holder._position = position;
                }
                if(holder != null) {
                    switch (item._type) {
                        case 1:
                            // ドキュメント
                            boolean isNotCached = true;
                            //check cache
                            String driveId = item.getDriveId();
                            String docId = item.getDocId();
                            // Documents with no local cache get grey text for the user name and
                            // date.
                            isNotCached = !DvmUtil.hasCache(driveId, docId);
                            // Holder設定済みViewを得る
                            SimpleDocumentViewHolder documentHolder = (SimpleDocumentViewHolder) holder;
                            setMultiselectCheckVisibility(documentHolder._multiselectCheck, item);
                            setSimpleSyncWaitVisibility(documentHolder._cabinetSyncWait, item);
                            // スター
                            ImageView starView = (ImageView) documentHolder._starIcon;
                            updateIconVisibilityForSimple(documentHolder, item);

                            // A shared note shows only a share icon, either template-share or
                            // plain share. A non-shared note shows either the template icon or the
                            // note icon. Exactly one of the four icons is visible.
                            if(isShareNote(item._metadata)){
                                documentHolder._noteIcon.setVisibility(View.GONE);
                                documentHolder._templateIcon.setVisibility(View.GONE);

                                if (isShareTemplate(item._metadata)) {
                                    documentHolder._tempShareIcon.setVisibility(View.VISIBLE);
                                    documentHolder._shareIcon.setVisibility(View.GONE);
                                } else {
                                    documentHolder._tempShareIcon.setVisibility(View.GONE);
                                    documentHolder._shareIcon.setVisibility(View.VISIBLE);
                                }
                            }else{
                                documentHolder._shareIcon.setVisibility(View.GONE);
                                documentHolder._tempShareIcon.setVisibility(View.GONE);
                                if(isTemplate(item._metadata)) {
                                    documentHolder._templateIcon.setVisibility(View.VISIBLE);
                                    documentHolder._noteIcon.setVisibility(View.GONE);
                                } else{
                                    documentHolder._templateIcon.setVisibility(View.GONE);
                                    documentHolder._noteIcon.setVisibility(View.VISIBLE);
                                }
                            }
                            String title = getTitleString(item);
                            documentHolder._title.setText(title);
                            String dateString = getDateString(item._metadata);
                            documentHolder._updateDate.setText(dateString);
                            // Only the grey color is set here. The color is not reset when the
                            // item is cached.
                            if (isNotCached) {
                                documentHolder._userText.setTextColor(Color.argb(255, 80, 80, 80));
                                documentHolder._updateDate.setTextColor(Color.argb(255, 80, 80, 80));
                            }

                            FolderTreeViewFragment folderTreeView = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
                            if (folderTreeView != null) {
                                // When the folder tree pane exists, the title width is the list
                                // width minus 252dp. For example, a 1200px list at density 2 gives
                                // 1200 − 504 = 696px.
                                int width = parent.getWidth();
                                width = (int)(width - CmUtils.dipToPx(252.0F));
                                documentHolder._title.setWidth(width);
                            } else {
                                documentHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH);
                            }

                            // フレンドリーネームを読み込んで表示
                            if (driveId != null) {
                                // ドライブのマネージャから、フレンドリーネームキャッシュを取得
                                DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
                                if (dm != null) {
                                    Map<String, Object> normalizedMemberNameMap = dm.normalizedMemberNameMapCache();
                                    Map<String, Object> nonMemberNameMap = dm.nonMemberNameMapCache();
                                    // 作成者・更新者のFRIENDLY_NAMEが取得できない場合Taskを作成
                                    String createUserIdStr = "";
                                    String updateUserIdStr = "";
                                    createUserIdStr = item._createUserId;
                                    updateUserIdStr = item._updateUserId;
                                    boolean createNicknameTask = true;
                                    boolean updateNicknameTask = true;
                                    String createUserNickname = "";
                                    String updateUserNickname = "";
                                    // The sort key decides which name the user column shows: the
                                    // creator's when sorting by "create", otherwise the updater's.
                                    boolean sortByCreateNote = "create".equals(MainActivity.getNoteListSortKey());

                                    // Each nickname is looked up in the member cache first and
                                    // then in the non-member cache. A background load starts only
                                    // if either name is still unresolved.
                                    boolean hasCreateNickName = CabinetUtils.canResolveNickNameFrom(normalizedMemberNameMap, createUserIdStr);
                                    if (hasCreateNickName) {
                                        createUserNickname = CabinetUtils.nickNameFrom(normalizedMemberNameMap, createUserIdStr);
                                        createNicknameTask = false;
                                    } else {
                                        boolean hasCreateNicknameInNonMember = CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, createUserIdStr);
                                        if (hasCreateNicknameInNonMember) {
                                            createUserNickname = CabinetUtils.nickNameFrom(nonMemberNameMap, createUserIdStr);
                                            createNicknameTask = false;
                                        }
                                    }
                                    boolean hasUpdateNickName = CabinetUtils.canResolveNickNameFrom(normalizedMemberNameMap, updateUserIdStr);
                                    if (hasUpdateNickName) {
                                        updateUserNickname = CabinetUtils.nickNameFrom(normalizedMemberNameMap, updateUserIdStr);
                                        updateNicknameTask = false;
                                    } else {
                                        boolean hasUpdateNicknameInNonMember = CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, updateUserIdStr);
                                        if (hasUpdateNicknameInNonMember) {
                                            updateUserNickname = CabinetUtils.nickNameFrom(nonMemberNameMap, updateUserIdStr);
                                            updateNicknameTask = false;
                                        }
                                    }
                                    if (createNicknameTask || updateNicknameTask) {
                                        // nickNameを読み込むタスクを作成して実行
                                        TextView userNameView = null;
                                        // Only one of the two target views is non-null, matching
                                        // the sort key. The loader therefore fills only the column
                                        // that is actually shown.
                                        if (sortByCreateNote) {
                                            userNameView = documentHolder._userText;
                                        }
                                        TextView userNameView2 = null;
                                        if (!sortByCreateNote) {
                                            userNameView2 = documentHolder._userText;
                                        }
                                        Future<?> task = SdNicknameLoader.getInstance().addTask(driveId, createUserIdStr, updateUserIdStr, userNameView, userNameView2);
                                        // タスクをMapに保持
                                        nicknameTaskMap.put(view, task);
                                    } else {
                                        //取得できた場合、ユーザー名を表示
                                        // フレンドリーネームを表示
                                        if (sortByCreateNote) {
                                            documentHolder._userText.setText(createUserNickname);
                                        } else {
                                            documentHolder._userText.setText(updateUserNickname);
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            // フォルダ
                            // Holder設定済みViewを得る
                            SimpleFolderViewHolder folderHolder = (SimpleFolderViewHolder) holder;

                            String folderName = getTitleString(item);
                            folderHolder._folderName.setText(folderName);
                            break;
                        case 3:
                            // ヘッダ (カラムラべル)
                            // Holder設定済みViewを得る
                            SimpleHeaderViewHolder headerHolder = (SimpleHeaderViewHolder) holder;

                            FolderTreeViewFragment folderListView = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
                            if (folderListView != null) {
                                Configuration config = getResources().getConfiguration();
                                if (folderListView.isOpen) {
                                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        headerHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_PORTRAIT);
                                    } else {
                                        headerHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_LANDSCAPE);
                                    }
                                } else {
                                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        headerHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_FULL_PORTRAIT);
                                    } else {
                                        headerHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_FULL_LANDSCAPE);
                                    }
                                }
                            } else {
                                headerHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH);
                            }

                            if (MainActivity.getNoteListSortKey().equals("create")) {
                                headerHolder._updateDate.setText(R.string.Cabinet_CreateDate);
                            }
                            else {
                                headerHolder._updateDate.setText(R.string.Cabinet_RenewDate);
                            }
                            break;
                        case 4:
                            // ドライブ新規作成
                            // Holder設定済みViewを得る
                            SimpleNewDriveViewHolder driveNewButtonHolder = (SimpleNewDriveViewHolder) holder;

                            String titleOfDrive = getTitleString(item);
                            driveNewButtonHolder._title.setText(titleOfDrive);
                            break;
                        case 0:
                            // ノート新規作成ボタン
                            // Holder設定済みViewを得る
                            SimpleNewButtonViewHolder newButtonHolder = (SimpleNewButtonViewHolder) holder;

                            String titleOfNew = getTitleString(item);
                            newButtonHolder._title.setText(titleOfNew);
                            break;
                    }
                    // 選択状態であれば背景色を変える
                    view.setActivated(position == _simpleView._selectedPosition);
                }
                return view;
            }
        };

        _simpleView.setAdapter(_simpleViewAdapter);

        // タッチ処理（クリック、ロングクリック、ドラッグ＆ドロップ）
        _simpleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                NoteListGridView gv = (NoteListGridView)v;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On touch down, the highlight moves to the touched row and the drag and
                        // press state is reset before the press timers start.
                        int idx = gv.pointToPosition((int) event.getX(), (int) event.getY());
                        gv.setItemViewActivated(_simpleView._selectedPosition, false);
                        gv.setItemViewActivated(idx, true);
                        _simpleView._selectedPosition = idx;
                        _selectedDocId = null;
                        initTouchInfo();
                        startShortPressTimer();
                        startLongPressTimer();
                        _touchStartPoint = new Point((int) event.getX(), (int) event.getY());
                        _currentView = gv.getItemView(_simpleView._selectedPosition);
                        _currentItem = getItem(_simpleView._selectedPosition);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // タッチされた位置を取得
                        if (
                                (pxToDp(_touchStartPoint.x) + CabinetDef.JUDGE_DRAG_MOVE_POINT < pxToDp(event.getX())) ||
                                        (pxToDp(_touchStartPoint.x) - CabinetDef.JUDGE_DRAG_MOVE_POINT > pxToDp(event.getX())) ||
                                        (pxToDp(_touchStartPoint.y) + CabinetDef.JUDGE_DRAG_MOVE_POINT < pxToDp(event.getY())) ||
                                        (pxToDp(_touchStartPoint.y) - CabinetDef.JUDGE_DRAG_MOVE_POINT > pxToDp(event.getY()))) {
                            _dragFlg = true;
                            clearShortPressTimer();
                            clearLongPressTimer();
                        }
                        // Drag and drop is handled only on tablet-sized screens.
                        if (CmUtils.isTabletSize(getActivity())) {
                            if (_dragFlg) {
                                // ドラッグ＆ドロップ
                                if (_shortPressFlg && !_startDragFlg) {
                                    if (_currentItem != null) {
                                        boolean startDrag = true;
                                        // Shared drives, the user's own drive and the two new
                                        // buttons can never be dragged.
                                        if (2 == _currentItem._type) {
                                            CabinetTreeItem folderItem = (CabinetTreeItem) _currentItem._content;
                                            CabinetTreeItem.Type treeItemType = folderItem.getType();
                                            if (treeItemType == CabinetTreeItem.Type.SHARED_DRIVE ||
                                                    treeItemType == CabinetTreeItem.Type.SHARED_DRIVE_OWN)
                                                startDrag = false;
                                        } else if (0 == _currentItem._type ||
                                                4 == _currentItem._type) {
                                            // 新規ボタンはドラッグ&ドロップ禁止
                                            startDrag = false;
                                        }
                                        // start drag
                                        if (startDrag) {
                                            if (_multiSelectMode) {
                                                // In multi-select mode only a selected item can
                                                // start a drag. Returning false here skips the
                                                // fragment's onTouch for this event.
                                                if (!isMultiSelectItem(_currentItem)) return false;
                                            }
                                            _startDragFlg = true;
                                            clearLongPressTimer();
                                            // Folders are dragged with kind 0 and no thumbnail,
                                            // documents with kind 1 and their thumbnail. The last
                                            // argument tells the grid whether several selected
                                            // items move together.
                                            if(_currentItem._type == 2)
                                            {
                                                _simpleView.startDrag(0, null, event, _multiSelectItems.size() > 1);
                                            }
                                            else
                                            {
                                                _simpleView.startDrag(1, _currentItem._thumbnailPath, event, _multiSelectItems.size() > 1);
                                            }
                                        }
                                    }
                                }
                            }
                            // On a tablet, a move with neither press flag set returns false, so
                            // the event does not reach the fragment's onTouch.
                            if (!_shortPressFlg && !_longPressFlg) return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The new-note and new-drive buttons never stay selected after the finger
                        // lifts.
                        if (_currentItem != null && (_currentItem._type == 0 || 4 == _currentItem._type)) {
                            gv.setItemViewActivated(_simpleView._selectedPosition, false);
                            _simpleView._selectedPosition = -1;
                        }
                        // クリック処理
                        if (!_shortPressFlg && !_longPressFlg && !_dragFlg && (!_isTrash || _multiSelectMode)) {
                            if (_currentItem != null) {
                                // クリック処理
                                onItemClickCore(_currentItem);
                            }
                        }
                        // ドラッグ＆ドロップ処理
                        if (_startDragFlg) {
                            _simpleView.stopDrag(event, true);
                        }
                        // The touch state is reset after every release, whether the touch was a
                        // click or a drag.
                        initTouchInfo();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (_currentItem != null && (_currentItem._type == 0 || 4 == _currentItem._type)) {
                            gv.setItemViewActivated(_simpleView._selectedPosition, false);
                            _simpleView._selectedPosition = -1;
                        }
                        initTouchInfo();
                        break;
                }
                // Every event that does not return early is forwarded to the fragment's own
                // onTouch.
                return NoteListViewFragment.this.onTouch(v, event);
            }
        });

        // The scroll position is restored after the adapter is set, because it applies to the rows
        // the adapter supplies.
        _simpleView.updateScrollPosition();

        //表示切り替え
        setSimpleViewVisibility();
        //描画更新
        _simpleViewAdapter.notifyDataSetChanged();
    }
}
