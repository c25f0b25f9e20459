package com.zenvitec.ui.cabinet;
import android.content.res.Resources;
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
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.sd.SdNicknameLoader;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/** ノート、ドキュメントキャビネットの一覧表示View。 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor
{
	/** リストのモード種別。 */
	enum NoteListModeType
	{
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple,
	}

	private NoteListModeType _NoteListMode;
	private FragmentActivity _activity;

	private LinearLayout _itemLinearLayout;

	private ArrayList<Item> _itemList;

	private boolean _multiSelectMode = false;
	private ArrayList<Item> _multiSelectItems;

	private boolean _isTrash = false;

	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
	private ConcurrentHashMap<View, Future<?>> _nicknameTaskMap = new ConcurrentHashMap<View, Future<?>>();

	private String _selectedDocId = null;

	/** Detailモード用ViewHolder(各タイプ) */
	private static class DetailDocumentViewHolder extends DetailViewHolder
	{
		public ImageView _thumbnail;
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSyncWait;
		public ImageView _multiselectCheck;
		public ImageView _templateIcon;
		public ImageView _shareIcon;

		public TextView _title;
		public TextView _createDate;
		public TextView _updateDate;
		public TextView _createUser;
		public TextView _updateUser;
		public TextView _createUserLebel;
		public TextView _updateUserLabel;

		public ImageView[] _smallTagViews;
		public ImageView _smallTagOverflow;
		public DetailNormalTagView[] _normalTagViews;
		public ImageView _normalTagOverflow;

		@Override
		public int getType()
		{
			return 1;
		}
	};

	/** DetailMode用ViewHolder(各タイプ) */
	private static class DetailFolderViewHolder extends DetailViewHolder
	{
		public TextView _folderName;
		public TextView _subText;
		public ImageView _imageView;

		@Override
		public int getType()
		{
			return 2;
		}
	};

	/** DetailMode用ViewHolder(各タイプ) */
	private static class DetailNewButtonViewHolder extends DetailViewHolder
	{
		public TextView _title;
		public ImageView _thumbnail;

		@Override
		public int getType()
		{
			return 0;
		}
	};

	/** DetailMode用ViewHolder(各タイプ) */
	private static class DetailNewDriveViewHolder extends DetailViewHolder
	{
		public TextView _title;

		@Override
		public int getType()
		{
			return 4;
		}
	};

	/** DetailMode UIコンポーネント */
	private DetailGridView _detailView;
	private ArrayAdapter<Item> _detailViewAdapter;
	private Resources _res;

	/** Detail のアイテム初期化 */
	private void prepareDetailView()
	{
		// Captured as final locals so the anonymous adapter below can reach the same task maps
		// that outlive each bound row.
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
		final ConcurrentHashMap<View, Future<?>> nicknameTaskMap = _nicknameTaskMap;

		// The resource id 0 is never inflated by ArrayAdapter, because getView is fully
		// overridden. The adapter is backed by _itemList itself, so changes to that list show
		// after notifyDataSetChanged.
		this._detailViewAdapter = new ArrayAdapter<Item>(_activity, 0, this._itemList) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				// 再利用するViewの読み込みタスクをキャンセル
				if (convertView != null) {
					// A recycled row may still have a thumbnail or nickname load pending from its
					// previous item. Cancelling it keeps that result from being written into views
					// now showing another item. cancel(false) does not interrupt a task that is
					// already running.
					Future<?> tf = thumbTaskMap.get(convertView);
					if (tf != null) {
						tf.cancel(false);
					}
					Future<?> nf = nicknameTaskMap.get(convertView);
					if (nf != null) {
						nf.cancel(false);
					}
				}

				// Outside detail mode, or for a position beyond _itemList, an empty untagged View
				// is returned instead of a row.
				if (position < 0 || NoteListViewFragment.this._itemList.size() <= position || _NoteListMode != NoteListModeType.NoteListModeType_Detail) {
					View view = new View(_activity);
					return view;
				}

				final Item currentItem = getItem(position);

				ViewGroup vg;
				DetailViewHolder holder = null;

				if (convertView != null) {
					holder = (DetailViewHolder) convertView.getTag();
				}

				View view = convertView;

				// A row is inflated again when there is nothing to recycle or when the recycled
				// holder was built for another item type. The getType values 0, 1, 2 and 4 must
				// stay equal to the Item._type codes, or rows get cast to the wrong holder below.
				if (convertView == null || ((holder != null) && (holder.getType() != currentItem._type))) {

					// Each row is this common base layout, with the type-specific layout inserted
					// at index 0 of it.
					vg = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_base, parent, false);
					view = vg;

					holder = null;

					View detailView = null;
					switch (currentItem._type) {
						case 0:
							// 新規作成ボタン
							detailView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_new_button, parent, false);
							DetailNewButtonViewHolder vh = new DetailNewButtonViewHolder();
							vh._title = (TextView) detailView.findViewById(R.id.title);
							vh._thumbnail = (ImageView) detailView.findViewById(R.id.thumbnailImage);
							holder = vh;
							break;
						case 1:
							// ドキュメント
							detailView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_doc, vg, false);
							DetailDocumentViewHolder docVh = new DetailDocumentViewHolder();
							docVh._thumbnail = (ImageView) detailView.findViewById(R.id.thumbnail);
							docVh._cabinetSync_Waiting = (ImageView) detailView.findViewById(R.id.cabinetSync_Waiting);
							docVh._cabinetSync_Syncing = (ImageView) detailView.findViewById(R.id.cabinetSync_Syncing);
							docVh._cabinetSyncWait = (ImageView) detailView.findViewById(R.id.cabinetSyncWait);
							docVh._multiselectCheck = (ImageView) detailView.findViewById(R.id.cabinetMultiSelectCheck);
							docVh._templateIcon = (ImageView) detailView.findViewById(R.id.cabinetnotetemplateicon);
							docVh._shareIcon = (ImageView) detailView.findViewById(R.id.cabinetshareicon);
							docVh._title = (TextView) detailView.findViewById(R.id.title);
							docVh._createDate = (TextView) detailView.findViewById(R.id.createDate);
							docVh._updateDate = (TextView) detailView.findViewById(R.id.updateDate);

							docVh._createUser = (TextView) detailView.findViewById(R.id.createUser);
							docVh._updateUser = (TextView) detailView.findViewById(R.id.updateUser);

							docVh._createUserLebel = (TextView) detailView.findViewById(R.id.createUserLabel);
							docVh._updateUserLabel = (TextView) detailView.findViewById(R.id.updateUserLabel);

							{
								// 小タグ
								detailView.findViewById(R.id.smallTagViews).setVisibility(View.VISIBLE);
								// The view array length, 12, must match the number of ids here, or
								// the loop below reads past the id array.
								int[] smallTagViewIds = { R.id.smallTag1, R.id.smallTag2, R.id.smallTag3, R.id.smallTag4, R.id.smallTag5, R.id.smallTag6, R.id.smallTag7, R.id.smallTag8, R.id.smallTag9, R.id.smallTag10, R.id.smallTag11, R.id.smallTag12, };
								docVh._smallTagViews = new ImageView[12];
								for (int i = 0; i < docVh._smallTagViews.length; i++) {
									docVh._smallTagViews[i] = (ImageView) detailView.findViewById(smallTagViewIds[i]);
								}
								docVh._smallTagOverflow = (ImageView) detailView.findViewById(R.id.detailSmallTagOverflow);
								// タグ全部
								detailView.findViewById(R.id.normalTagViews).setVisibility(View.VISIBLE);
								// The same pairing holds for the normal tags: 5 ids for 5 views.
								int[] normalTagViewIds = { R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5, };
								docVh._normalTagViews = new DetailNormalTagView[5];
								for (int i = 0; i < docVh._normalTagViews.length; i++) {
									docVh._normalTagViews[i] = (DetailNormalTagView) detailView.findViewById(normalTagViewIds[i]);
								}
								docVh._normalTagOverflow = (ImageView) detailView.findViewById(R.id.detailNormalTagOverflow);
							}
							_itemLinearLayout = (LinearLayout) detailView.findViewById(R.id.cabinetItemLinearLayout);


							// In multi-select mode the row background is removed. This happens
							// only when the row is inflated, so recycled rows keep whatever
							// background they were created with.
							if (_itemLinearLayout != null && _multiSelectMode) {
								_itemLinearLayout.setBackgroundDrawable(null);
							}

							holder = docVh;
							break;
						case 2:
							// フォルダ
							detailView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_folder, parent, false);
							DetailFolderViewHolder folderViewHolder = new DetailFolderViewHolder();
							folderViewHolder._folderName = (TextView) detailView.findViewById(R.id.folderName);
							folderViewHolder._subText = (TextView) detailView.findViewById(R.id.noteNum);
							ImageView fview = (ImageView) detailView.findViewById(R.id.cabinet_thumb_folder);
							OutlineCharacterOnActivatedTextView header  = (OutlineCharacterOnActivatedTextView) detailView.findViewById(R.id.folderNameHeader);

							// ドライブのタイプで、フォルダアイコンっぽいの出す
							switch (((CabinetTreeItem) currentItem._content).getType()) {
								case SHARED_DRIVE_OWN:
									fview.setImageResource(R.drawable.design1_thumb_mydrive);
									header.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
									break;
								case SHARED_DRIVE_INVITED:
									fview.setImageResource(R.drawable.design1_thumb_drive_invited);
									header.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
									break;
								case SHARED_DRIVE:
								case CRBOX_CLASS:
									fview.setImageResource(R.drawable.design1_thumb_drive);
									header.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
									break;
								default:
									break;
							}
							folderViewHolder._imageView = fview;
							holder = folderViewHolder;
							break;
						case 4:
							// 新規ドライブボタン
							detailView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_new_drive_button, parent, false);
							DetailNewDriveViewHolder newDriveViewHolder = new DetailNewDriveViewHolder();
							newDriveViewHolder._title = (TextView) detailView.findViewById(R.id.title);
							holder = newDriveViewHolder;
							break;
					}
					vg.addView(detailView, 0);
					view.setTag(holder);
				}

				if (holder != null) {
					holder._position = position;

					switch (currentItem._type) {
						case 0: {
							DetailNewButtonViewHolder vh = (DetailNewButtonViewHolder) holder;
							String title;

							// 新規作成
							title = getTitleString(currentItem);
							vh._title.setText(title);

							break;
						}
						case 1: {
							DetailDocumentViewHolder docVh = (DetailDocumentViewHolder) holder;

							setThumbnailImage(currentItem, docVh._thumbnail, view);
							docVh._thumbnail.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View view, MotionEvent event)
								{
									// Dragging a document starts only on tablet-sized screens and
									// outside the trash. In multi-select mode it starts only from
									// an item that is already selected. The last argument to
									// startDrag is true when more than one item is selected.
									if (CmUtils.isTabletSize(getActivity()) && !_isTrash && (_multiSelectMode && isMultiSelectItem(currentItem) || ((_multiSelectMode == false)))) {
										switch (event.getAction()) {
											case MotionEvent.ACTION_DOWN:
												_detailView.startDrag(1, currentItem._thumbnailPath, event,
														NoteListViewFragment.this._multiSelectItems.size() > 1);
												break;

											case MotionEvent.ACTION_UP:
												_detailView.stopDrag(event, false);
												break;
										}
									}

									return false;
								}
							});

							setSyncImageVisibility(docVh._cabinetSync_Waiting, docVh._cabinetSync_Syncing, currentItem.getDocId());
							setSyncWaitVisibility(docVh._cabinetSyncWait, currentItem);
							setMultiselectCheckVisibility(docVh._multiselectCheck, currentItem);
							setTemplateIconVisibility(docVh._templateIcon, isTemplate(currentItem._metadata));
							setShareIconVisibility(docVh._shareIcon, isShareNote(currentItem._metadata) || isShareTemplate(currentItem._metadata));

							String title = getTitleString(currentItem);
							docVh._title.setText(title);

							String cdate = getCreatedDateString(currentItem._metadata);
							docVh._createDate.setText(cdate);
							String udate = getUpdatedDateString(currentItem._metadata);
							docVh._updateDate.setText(udate);

							// Both names are cleared first, so a recycled row never shows the
							// previous document's users while the lookup is pending.
							docVh._createUser.setText("");
							docVh._updateUser.setText("");

							String driveId = currentItem.getDriveId();
							if (driveId != null) {
								docVh._createUserLebel.setVisibility(View.VISIBLE);
								docVh._createUser.setVisibility(View.VISIBLE);
								docVh._updateUserLabel.setVisibility(View.VISIBLE);
								docVh._updateUser.setVisibility(View.VISIBLE);
								DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

								// When there is no document manager for the drive, the labels stay
								// visible with empty names.
								if (manager != null) {
									Map<String, Object> normalizedNameMap = manager.normalizedMemberNameMapCache();
									Map<String, Object> nonMemberNameMap = manager.nonMemberNameMapCache();

									boolean registerTask = false;

									String createId = currentItem._createUserId;
									String createNickname = "";
									String updateId = currentItem._updateUserId;
									String updateNickname = "";
									MainActivity.getNoteListSortKey();
									// 作成者
									if (CabinetUtils.canResolveNickNameFrom(normalizedNameMap, createId)) {
										createNickname = CabinetUtils.nickNameFrom(normalizedNameMap, createId);
									} else if (CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, createId)) {
										createNickname = CabinetUtils.nickNameFrom(nonMemberNameMap, createId);
									} else {
										// 後で検索
										registerTask = true;
									}
									// 更新者
									if (CabinetUtils.canResolveNickNameFrom(normalizedNameMap, updateId)) {
										updateNickname = CabinetUtils.nickNameFrom(normalizedNameMap, updateId);
									} else if (CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, updateId)) {
										updateNickname = CabinetUtils.nickNameFrom(nonMemberNameMap, updateId);
									} else {
										// 後で検索
										registerTask = true;
									}

									// 作成、更新者のIDが元に見つからなかったので、検索タスクを発行する
									if (registerTask) {
										// The future is stored under the row view, so getView can
										// cancel it when that view is recycled.
										Future<?> nicknameTaskFuture = SdNicknameLoader.getInstance().addTask(driveId, createId, updateId, docVh._createUser, docVh._updateUser);
										// Viewに紐付けて登録
										nicknameTaskMap.put(view, nicknameTaskFuture);
									} else {
										// 見つかったのでそのまま設定
										docVh._createUser.setText(createNickname);
										docVh._updateUser.setText(updateNickname);
									}
								}

							}else{
								docVh._createUserLebel.setVisibility(View.GONE);
								docVh._createUser.setVisibility(View.GONE);
								docVh._updateUserLabel.setVisibility(View.GONE);
								docVh._updateUser.setVisibility(View.GONE);
							}

							prepareDetailTagView(docVh, currentItem);

							break;
						}
						case 2: {
							DetailFolderViewHolder vh = (DetailFolderViewHolder) holder;
							String title;

							// フォルダ名表示
							title = getTitleString(currentItem);
							vh._folderName.setText(title);

							CabinetTreeItem treeItem = (CabinetTreeItem) currentItem._content;
							// An invited drive shows its pending-participation status instead of a
							// note count.
							if (treeItem.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED) {
								// 招待状態文字列表示
								vh._subText.setText(_res.getString(R.string.Cabinet_SdStatusPendingPaiticipate));
							} else {
								// ノート数表示
								String noteCount = getNoteCountString(currentItem._noteCount);
								vh._subText.setText(noteCount);

							}

							vh._imageView.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View view, MotionEvent motion)
								{
									// Folders can be dragged only on tablets, outside the trash,
									// and never in multi-select mode.
									if (CmUtils.isTabletSize(getActivity()) && !_isTrash && !_multiSelectMode) {
										switch (motion.getAction()) {
											case MotionEvent.ACTION_DOWN:
												CabinetTreeItem treeItem = (CabinetTreeItem) currentItem._content;
												CabinetTreeItem.Type type = treeItem.getType();
												// ドライブ自体はドラッグ−＆−ドロップさせない。
												if (type != CabinetTreeItem.Type.SHARED_DRIVE && type != CabinetTreeItem.Type.SHARED_DRIVE_OWN) {
													_detailView.startDrag(0, null, motion,
															NoteListViewFragment.this._multiSelectItems.size() > 1);
												}
												break;

											case MotionEvent.ACTION_UP:
												_detailView.stopDrag(motion, false);
												break;
										}
									}

									return false;
								}
							});
							break;
						}
						case 4: {
							DetailNewDriveViewHolder vh = (DetailNewDriveViewHolder) holder;
							String title;

							// 新規作成
							title = getTitleString(currentItem);
							vh._title.setText(title);

							break;
						}
					}

					// The highlight follows the grid's selected position, so a recycled view does
					// not keep the activated state of its previous item.
					view.setActivated(position == _detailView._selectedPosition);
				}

				return view;
			}
		};
		_detailView.setAdapter(_detailViewAdapter);
		_detailView.setOnItemClickListener(this);
		_detailView.setOnItemLongClickListener(this);

		_detailView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// This listener assumes _detailView is a NoteListGridView.
				NoteListGridView listView = ((NoteListGridView) v);
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					// 押した位置を選択中にする
					int pointToPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
					listView.setItemViewActivated(_detailView._selectedPosition, false);
					listView.setItemViewActivated(pointToPosition, true);
					_detailView._selectedPosition = pointToPosition;
					_selectedDocId = null;
				} else {
					// The new-note and new-drive buttons (types 0 and 4) are highlighted only
					// while pressed, and lose the selection on ACTION_UP or ACTION_CANCEL.
					// Documents and folders stay selected after release.
					Item item = getItem(_detailView._selectedPosition);
					if (item != null && (item._type == 0 || 4 == item._type)) {
						if (1 == action || 3 == action) {// MotionEvent.ACTION_UP / ACTION_CANCEL
							// 選択中解除
							listView.setItemViewActivated(_detailView._selectedPosition, false);
							_detailView._selectedPosition = -1;
						}
					}
				}

				// After updating the selection, the event is still passed to the fragment's own
				// onTouch, and its result decides whether the event is consumed.
				return NoteListViewFragment.this.onTouch(v, event);
			}
		});

		// 画面更新
		_detailView.updateScrollPosition();
		setDetailViewVisibility();
		this._detailViewAdapter.notifyDataSetChanged();
	}

	/** DetailMode,EditMode,NewMode,FolderMode 共通ViewHolder */
	abstract static class DetailViewHolder extends ViewHolder
	{
		/**
		 * Updated on every bind, so it always names the item the row shows now, not the one it was
		 * inflated for.
		 */
		int _position;
	}

}
