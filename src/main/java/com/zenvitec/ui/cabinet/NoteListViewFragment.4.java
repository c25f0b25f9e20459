package com.zenvitec.ui.cabinet;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmTaskManager;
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
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor
{
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// アイコン画面項目定数
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	abstract static class NormalViewHolder extends ViewHolder
	{
		public ImageView _thumbnail;
		public TextView  _mainText;
	}

	//　通常表示サムネイルのホルダークラス
	private static class NormalDocumentViewHolder extends NormalViewHolder
	{
		public TextView  _subText;
		public TextView  _userText;
		public ImageView _localCache;
		public ImageView _starIcon;
		public ImageView[] _tagViews;
		public ImageView _tagOverflow;
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSyncWait;
		public ImageView _multiselectCheck;
		public ImageView _templateIcon;
		public ImageView _shareIcon;

		@Override
		public int getType() {return 1;}
	}

	private static class NormalFolderViewHolder extends NormalViewHolder
	{
		public TextView  _subText;

		@Override
		public int getType() {return 2;}
	}

	private static class NormalNewDriveViewHolder extends NormalViewHolder
	{
		@Override
		public int getType() {return 4;}
	}

	private static class NormalNewButtonViewHolder extends NormalViewHolder
	{
		@Override
		public int getType() {return 0;}
	}

	private static class SimpleDocumentViewHolder extends SimpleViewHolder
	{
		public ImageView _thumbnail;
		public ImageView _noteIcon;
		public TextView  _title;
		public TextView  _createDate;
		public TextView  _updateDate;
		public TextView  _userText;
		public ImageView _localCache;
		public ImageView _starIcon;
		public ImageView _templateIcon;
		public ImageView _cabinetSyncWait;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSync_Waiting;
		public ImageView _multiselectCheck;
		public ImageView _shareIcon;
		public ImageView _tempShareIcon;

		@Override
		public int getType() {return 1;}
	}

	/**
	 * Display modes of the note list. The adapter built in prepareNormalView only renders rows in
	 * NoteListModeType_Normal.
	 */
	enum NoteListModeType
	{
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 変数
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private NoteListModeType _NoteListMode;
	private ArrayList<Item> _itemList;
	private LinearLayout _itemLinearLayout;
	private FragmentActivity _activity;
	private TextView _searchLabel;
	private View _searchLabelLeft;
	private View _searchLabelRight;
	private View _searchLabelDmy;
	private TextView _noteCountLabel;
	private View _rootView;
	private Resources _res;
	private boolean _multiSelectMode = false;
	private NoteListGridView _normalView;
	private ArrayAdapter<Item> _normalViewAdapter;
	/**
	 * Pending thumbnail and nickname loads, keyed by the row view that will show the result.
	 * getView uses these maps to cancel work that belongs to a row's previous item.
	 */
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<>();
	private ConcurrentHashMap<View, Future<?>> _nicknameTaskMap = new ConcurrentHashMap<View, Future<?>>();

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 独自メソッド部
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void prepareSearchLabel() {
		_searchLabelLeft = _rootView.findViewById(R.id.cabinet_search_label_left);
		_searchLabelRight = _rootView.findViewById(R.id.cabinet_search_label_right);
		_searchLabel = (TextView) _rootView.findViewById(R.id.cabinet_search_label_center);
		_searchLabelDmy = _rootView.findViewById(R.id.cabinet_search_label_dmy);
		setSearchLabelVisibility(View.GONE);
	}

	private void prepareNoteCountLabel()
	{
		_noteCountLabel = (TextView) _rootView.findViewById(R.id.cabinet_notecount_label);
	}

	private void prepareNormalView() {
		// Captured in finals so the anonymous adapter below can read them.
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
		final ConcurrentHashMap<View, Future<?>> nicknameTaskMap = _nicknameTaskMap;

		_normalViewAdapter = new ArrayAdapter<Item>(_activity, 0, _itemList)
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				// A recycled row may still have loads running for the item it showed before.
				// Cancelling them keeps a late result from landing on the row's new item.
				// cancel(false) does not interrupt a task that is already running.
				if(convertView != null) {
					final Future<?> thumbTask = thumbTaskMap.get(convertView);
					if(thumbTask != null)
						thumbTask.cancel(false);

					final Future<?> nicknameTask = nicknameTaskMap.get(convertView);
					if(nicknameTask != null)
						nicknameTask.cancel(false);
				}

				// An out-of-range position, or any mode other than normal, gets an empty
				// placeholder view instead of a bound row.
				if (position < 0 || _itemList.size() <= position || _NoteListMode != NoteListModeType.NoteListModeType_Normal) {
					return new View(_activity);
				}

				Item item = getItem(position);

				NormalViewHolder holder=null;
				if(convertView != null) {
					holder = (NormalViewHolder) convertView.getTag();
				}

				// タグの無いビューは再利用し、タイプが異なるときだけ作り直す
				if(convertView == null || (holder != null && holder.getType() != item._type)) {
					switch (item._type)
					{
					case 0: // 新規ボタン
					{
						convertView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
						holder = new NormalNewButtonViewHolder();
						holder._thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
						holder._mainText = (TextView)convertView.findViewById(R.id.mainText);
						// The button rows clear the inflated background, so only the button image
						// shows.
						convertView.setBackgroundDrawable(null);

						holder._thumbnail.setImageResource(R.drawable.cabinet_new_note_button);
						holder._thumbnail.setOnClickListener(_normalNewButtonOnClickListener);
						holder._thumbnail.setOnTouchListener(_normalNewButtonOnTouchListener);
					}
					break;

					case 4: // 新規ドライブ
					{
						convertView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
						holder = new NormalNewDriveViewHolder();
						holder._thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
						holder._mainText = (TextView)convertView.findViewById(R.id.mainText);
						convertView.setBackgroundDrawable(null);

						holder._thumbnail.setImageResource(R.drawable.cabinet_new_drive_button);
						holder._thumbnail.setOnClickListener(_normalNewDriveOnClickListener);
						holder._thumbnail.setOnTouchListener(_normalNewButtonOnTouchListener);
					}
					break;

					case 1: // 文書
					{
						convertView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
						NormalDocumentViewHolder documentHolder = new NormalDocumentViewHolder();
						holder = documentHolder;
						holder._thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
						documentHolder._cabinetSync_Waiting 
						= (ImageView)convertView.findViewById(R.id.cabinetSync_Waiting);
						documentHolder._cabinetSync_Syncing 
						= (ImageView)convertView.findViewById(R.id.cabinetSync_Syncing);
						documentHolder._cabinetSyncWait = (ImageView)convertView.findViewById(R.id.cabinetSyncWait);
						documentHolder._multiselectCheck = (ImageView)convertView.findViewById(R.id.cabinetMultiSelectCheck);
						documentHolder._templateIcon = (ImageView)convertView.findViewById(R.id.cabinetnotetemplateicon);
						documentHolder._shareIcon = (ImageView)convertView.findViewById(R.id.cabinetshareicon);
						holder._mainText = (TextView)convertView.findViewById(R.id.mainText);
						documentHolder._subText = (TextView)convertView.findViewById(R.id.subText);
						if (NtFeatureManager.getInstance().isAvailable(NtFeature.Star)) {
							documentHolder._starIcon = (ImageView)convertView.findViewById(R.id.cabinetstaricon);
						}
						documentHolder._localCache = (ImageView)convertView.findViewById(R.id.cabinetLocalCache);
						documentHolder._userText = (TextView)convertView.findViewById(R.id.userText);
						
						// The holder array below is sized 5 to match these five tag view ids.
						int tagIds[] = {
							R.id.smallTag1,
							R.id.smallTag2,
							R.id.smallTag3,
							R.id.smallTag4,
							R.id.smallTag5,
						};
						documentHolder._tagViews = new ImageView[5];
						for(int i = 0; i < tagIds.length; i++) {
							documentHolder._tagViews[i] = (ImageView)convertView.findViewById(tagIds[i]);
						}
						documentHolder._tagOverflow = (ImageView)convertView.findViewById(R.id.detailSmallTagOverflow);
						
						{
							documentHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
							documentHolder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
							{
								documentHolder._thumbnail.setContextClickable(true);
								documentHolder._thumbnail.setOnContextClickListener(new View.OnContextClickListener() {
									@Override
									public boolean onContextClick(View v) {
										//コンテキストメニューはマルチモードの時は表示しない
										if(_multiSelectMode) {
											return true;
										}
										Item item = (Item) v.getTag();
										showItemContextMenu(v, item);
										return true;
									}
								});
							}
						}

						// Only looked up when a document row is first inflated, so a recycled row
						// keeps whatever background it had when it was created.
						_itemLinearLayout = (LinearLayout) convertView.findViewById(R.id.cabinetItemLinearLayout);
						if (_itemLinearLayout != null) {
							if (_multiSelectMode) {
								_itemLinearLayout.setBackgroundDrawable(null);
							}
						}

					}
					break;

					case 2: // フォルダー
					{
						convertView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
						NormalFolderViewHolder folderHolder = new NormalFolderViewHolder();
						holder = folderHolder;
						holder._thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
						holder._mainText = (TextView)convertView.findViewById(R.id.mainText);
						folderHolder._subText = (TextView)convertView.findViewById(R.id.subText);

						// Folder rows carry a CabinetTreeItem in _content, and its type picks the
						// icon.
						CabinetTreeItem treeItem = (CabinetTreeItem)item._content;

						CabinetTreeItem.Type type = treeItem.getType();
						switch (type) {
						// A class box gets its icon during binding further down, because the icon
						// depends on the drive's admin state.
						case CRBOX_CLASS:
							break;
						case CRBOX_YEAR:
							holder._thumbnail.setImageResource(R.drawable.design1_thumb_driveall);
							break;
						case SHARED_DRIVE:
							holder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
							break;
						case SHARED_DRIVE_INVITED:
							holder._thumbnail.setImageResource(R.drawable.design1_thumb_drive_invited);
							break;
						case SHARED_DRIVE_OWN:
							holder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);
							break;
						default:
							// その他はフォルダーアイコンを使用する.
							holder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
							break;
						}

						{
							holder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
							holder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								holder._thumbnail.setContextClickable(true);
								holder._thumbnail.setOnContextClickListener(new View.OnContextClickListener() {
									@Override
									public boolean onContextClick(View v) {
										//コンテキストメニューはマルチモードの時は表示しない
										if(_multiSelectMode) {
											return true;
										}
										if(CmUtils.isTabletSize(NoteListViewFragment.this.getActivity())) {
											if (!_normalView._dragging) {
												Item item = (Item) v.getTag();
												showItemContextMenu(v, item);
											}
										}
										return true;
									}
								});
							}
						}

					}
					break;

					default:
						convertView = null;
						break;
					}

					convertView.setTag(holder);
				}
				
				if(holder == null)
					return convertView;
				
				// The thumbnail's tag is the current item. The click, long-click and context-click
				// handlers read it back with v.getTag().
				holder._thumbnail.setTag(item);
				
				// Marks the row whose position matches the grid view's selected position.
				convertView.setActivated(position == _normalView._selectedPosition);

				String title = getTitleString(item);
				holder._mainText.setText(title);

				switch (holder.getType()) {
				case 1:{
					NormalDocumentViewHolder documentHolder = (NormalDocumentViewHolder) holder;

					setThumbnailImage(item, holder._thumbnail, convertView);

					documentHolder._subText.setText(getDateString(item._metadata));
					// Cleared first so a recycled row does not keep the previous item's name while
					// the nickname is resolved or loaded.
					documentHolder._userText.setText("");
					updateIconVisibilityForNormal(documentHolder, item, getActivity());

					// ユーザー名の設定(解決できない場合はSdNicknameLoaderで非同期に取得する)
					String driveId = item.getDriveId();
					String localDocId = item.getDocId();
					boolean bHasCache =  DvmUtil.hasCache(driveId, localDocId);
					if (driveId != null) {
						DvmDriveManager driveManager = DvmDriveManager.getInstance();
						DvmDocumentManager documentManager = driveManager.getDvmDocumentManager(driveId);
						if (documentManager != null) {
							Map<String, Object> createMemberMap = documentManager.normalizedMemberNameMapCache();
							Map<String, Object> updateMemberMap = documentManager.nonMemberNameMapCache();
							String createUserId = item._createUserId;
							String updateUserId = item._updateUserId;

							String sortKey = MainActivity.getNoteListSortKey();
							boolean bNeedSDloader = false;
							String createMemberName = "";
							String updateMemberName = "";
							// 1 shows the creator's name when sorting by creation; 0 shows the
							// updater's name.
							final int iSortKeyFlag;
							if (sortKey == "create") {
								iSortKeyFlag = 1;
							} else {
								iSortKeyFlag = 0;
							}
							// 作成者の解決
							if(CabinetUtils.canResolveNickNameFrom(createMemberMap, createUserId)) {
								createMemberName  = CabinetUtils.nickNameFrom(createMemberMap, createUserId);
							} else if(!CabinetUtils.canResolveNickNameFrom(updateMemberMap, createUserId)) {
								bNeedSDloader = true;
							} else {
								createMemberName = CabinetUtils.nickNameFrom(updateMemberMap, createUserId);
							}
							// 更新者の解決
							if(CabinetUtils.canResolveNickNameFrom(createMemberMap, updateUserId)) {
								updateMemberName  = CabinetUtils.nickNameFrom(createMemberMap, updateUserId);
							} else if(CabinetUtils.canResolveNickNameFrom(updateMemberMap, updateUserId)) {
								updateMemberName = CabinetUtils.nickNameFrom(updateMemberMap, updateUserId);
							} else {
								bNeedSDloader = true;
							}
							if (bNeedSDloader) {
								SdNicknameLoader loader = SdNicknameLoader.getInstance();
								Future<?> task ;
								
								// Only the text view for the name that matches the sort key is
								// passed. The other one is null, so the loader fills in only that
								// name.
								task = loader.addTask(driveId, createUserId, updateUserId
										, (iSortKeyFlag != 0) ? documentHolder._userText : null
										, (iSortKeyFlag == 0) ? documentHolder._userText : null);
								// Recorded so the next getView on this same view can cancel the
								// load if it has not finished.
								nicknameTaskMap.put(convertView, task);
							} else {
								documentHolder._userText.setText((iSortKeyFlag != 0) ? createMemberName : updateMemberName);
								if (false == bHasCache) {
									// Notes without a local cache are drawn in grey (RGB 0x50
									// each, 80 of 255) so they can be told apart from cached ones.
									documentHolder._userText.setTextColor(Color.argb(0xFF, 0x50, 0x50, 0x50));
								}
							}
						}
					}
					prepareTagView(documentHolder, item);
					setSyncImageVisibility(documentHolder._cabinetSync_Waiting, documentHolder._cabinetSync_Syncing
							, item.getDocId());
					setSyncWaitVisibility(documentHolder._cabinetSyncWait, item);
					setMultiselectCheckVisibility(documentHolder._multiselectCheck, item);
					setTemplateIconVisibility(documentHolder._templateIcon, isTemplate(item._metadata));
					setShareIconVisibility(documentHolder._shareIcon, (isShareNote(item._metadata)||isShareTemplate(item._metadata)));

					// Same grey as the user name, applied to the date text of notes without a
					// cache.
					if (false == bHasCache) {
						documentHolder._subText.setTextColor(Color.argb(0xFF, 0x50, 0x50, 0x50));
					}
				}
					break;

				case 2:{
					NormalFolderViewHolder folderHolder = (NormalFolderViewHolder) holder;

					CabinetTreeItem treeItem = (CabinetTreeItem)item._content;

					CabinetTreeItem.Type type = treeItem.getType();
					switch (type) {
					case CRBOX_YEAR:
						break;
						
					case CRBOX_CLASS:
						// 管理者のときはマイドライブアイコンを表示.
						boolean bOwnDrive = NtFeatureManager.getInstance().isAvailable(NtFeature.EditClassBoxMember)
								&& DvmDriveManager.getInstance().getDriveById(item.getDriveId()).isAdmin();
						final int resId = bOwnDrive ?  R.drawable.design1_thumb_mydrive : R.drawable.design1_thumb_drive;
						// The image is set through safeRunOnUIThread instead of directly.
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								folderHolder._thumbnail.setImageResource(resId);
							}});
						break;

					case SHARED_DRIVE_INVITED:
						folderHolder._subText.setText(_res.getString(R.string.Cabinet_SdStatusPendingPaiticipate));
						break;
					case SHARED_DRIVE_OWN:
					case SHARED_DRIVE:
					default:
						folderHolder._subText.setText(getNoteCountString(item._noteCount));
						break;
					}
				}
					break;

				// Button rows got their image and listeners when they were inflated, so they need
				// no binding per item.
				case 0: case 4:
				{
				}
				break;
				}

				return convertView;
			}
		};
		
		// The adapter is attached before the scroll position is restored and before the visibility
		// of the view is set. The final notify then forces the rows to bind against the current
		// item list.
		_normalView.setAdapter(_normalViewAdapter);
		_normalView.setOnTouchListener(this);
		_normalView.updateScrollPosition();

		setNormalViewVisibility();

		_normalViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses _docIdToSyncWay: true shows the syncing icon, false shows the waiting icon, and a
	 * document id not in the map hides both.
	 */
	private void setSyncImageVisibility(ImageView syncImage_Waiting, ImageView syncImage_Syncing, String docId) {
		if (MainActivity._docIdToSyncWay.containsKey(docId)) {
			if (MainActivity._docIdToSyncWay.get(docId)) {
				syncImage_Syncing.setVisibility(View.VISIBLE);
				syncImage_Waiting.setVisibility(View.GONE);
			} else {
				syncImage_Syncing.setVisibility(View.GONE);
				syncImage_Waiting.setVisibility(View.VISIBLE);
			}
		} else {
			syncImage_Syncing.setVisibility(View.GONE);
			syncImage_Waiting.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shown only when the item is waiting to sync and sync is in use. Otherwise the icon is GONE,
	 * so the normal row's layout closes up around it.
	 */
	private void setSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
		if (currentItem._isWaitingSync && CabinetUserUtils.isUseSync()) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same rule as setSyncWaitVisibility, but it uses INVISIBLE, so the simple row's column keeps
	 * its width.
	 */
	private void setSimpleSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
		if (currentItem._isWaitingSync && CabinetUserUtils.isUseSync()) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {
		if (templateFlg) {
			templateIcon.setVisibility(View.VISIBLE);
		} else {
			templateIcon.setVisibility(View.GONE);
		}
	}
	
	private void setShareIconVisibility(ImageView shareIcon, boolean shareFlg) {
		if (shareFlg) {
			shareIcon.setVisibility(View.VISIBLE);
		} else {
			shareIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Image levels select the check drawable: 2 is checked and 1 is unchecked. Outside
	 * multi-select the level is reset to 1, so a recycled row does not come back checked.
	 */
	private void setMultiselectCheckVisibility(ImageView checkImage, Item currentItem) {
		if(_multiSelectMode) {
			checkImage.setVisibility(View.VISIBLE);
			if(isMultiSelectItem(currentItem)) {
				checkImage.setImageLevel(2);
			}
			else {
				checkImage.setImageLevel(1);
			}
		}
		else {
			checkImage.setVisibility(View.INVISIBLE);
			checkImage.setImageLevel(1);
		}
	}

	/**
	 * Reserves padding for the icons that sit in front of the title and date. It toggles each icon
	 * together with the padding that makes room for it.
	 */
	public void updateIconVisibilityForNormal(NormalDocumentViewHolder documentHolder, Item currentItem, FragmentActivity activity) {
		TextView mainText = documentHolder._mainText;
		boolean hasCache = DvmUtil.hasCache(currentItem.getDriveId(), currentItem.getDocId());
		int localCacheWidth = activity.getResources().getDimensionPixelSize(R.dimen.cabinetLocalCacheIconWidth);
		// Without a cache the left padding equals the width of the cache icon, so the title does
		// not overlap it. With a cache the left padding is set equal to the right padding.
		mainText.setPadding(hasCache ? mainText.getPaddingRight(): localCacheWidth, mainText.getPaddingTop(), mainText.getPaddingRight(), mainText.getPaddingBottom());
		documentHolder._localCache.setVisibility(hasCache ? View.GONE : View.VISIBLE);
		
		
		boolean isDisplayPriority = isDisplayPriority(currentItem._metadata);
		TextView subText = documentHolder._subText;
		int starWidth = activity.getResources().getDimensionPixelSize(R.dimen.cabinetNormalStarWidth);
		// Same scheme for the date line: left padding equals the star width when a priority star
		// is shown, and equals the right padding otherwise.
		subText.setPadding(!isDisplayPriority ? subText.getPaddingRight(): starWidth, subText.getPaddingTop(), subText.getPaddingRight(), subText.getPaddingBottom());
		documentHolder._starIcon.setVisibility(isDisplayPriority ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Simple rows use INVISIBLE instead of GONE, so the star and cache columns keep their space
	 * and the rows stay aligned.
	 */
	public void updateIconVisibilityForSimple(SimpleDocumentViewHolder documentHolder, Item currentItem) {
		boolean isDisplayPriority = isDisplayPriority(currentItem._metadata);
		boolean hasCache = DvmUtil.hasCache(currentItem.getDriveId(), currentItem.getDocId());
		
		documentHolder._starIcon.setVisibility(isDisplayPriority ? View.VISIBLE : View.INVISIBLE);
		documentHolder._localCache.setVisibility(hasCache ? View.INVISIBLE : View.VISIBLE);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// イベント定義部
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private View.OnClickListener _normalNewButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLibraryViewDialog();
		}
	};
	/**
	 * Tapping the new drive button opens the new drive dialog.
	 */
	private View.OnClickListener _normalNewDriveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNewDriveDialog();
		}
	};
}
