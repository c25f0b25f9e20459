package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.sd.SdThumbnailLoader;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Cabinet pane that lists the notes and folders of the selected tree node, in one of three layouts
 * (NoteListModeType). It turns raw touches into short press, long press and drag, and starts
 * editor sessions for new or copied notes.
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements
													AdapterView.OnItemClickListener,
													AdapterView.OnItemLongClickListener,
													View.OnTouchListener,
													MenuEventListener,
													ICommandProcessor {
	/**
	 * Static, so it outlives this fragment instance. It records the sync state when an editor is
	 * launched from here, and isNeedUpdate clears it once MainActivity reports that sync is no
	 * longer running.
	 */
	private static boolean static_startSyncFlg = false;
	private NoteListModeType _NoteListMode;
	private FragmentActivity _activity;
	private CabinetTreeItem _currentDisplayedFolder;
	private UiButton _driveMemberBtn;
	private UiButton _inviteBtn;
	private ArrayList<Item> _itemList;
	private UiButton _multiSelectBtn;
	private ImageButton _newDriveBtn;
	private ImageButton _newNoteBtn;
	private TextView _noteCountLabel;
	private Resources _res;
	private TextView _searchLabel;
	private ImageButton _shareBtn;
	private UiButton _trashDeleteBtn;
	private boolean _multiSelectMode = false;
	private boolean _isTrash = false;
	private UiTimer _shortPressTimer = null;
	private UiTimer _longPressTimer = null;
	private boolean _shortPressFlg = false;
	private boolean _longPressFlg = false;
	private View _currentView = null;
	private Item _currentItem = null;
	private boolean _dragFlg = false;
	private boolean _startDragFlg = false;
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
	/**
	 * Keyed by docId. The keys are weak and String keys may be interned or shared, so entries can
	 * vanish at any time; a miss only means the bitmap is decoded again from its file.
	 */
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();

	// converts pixels to dp using the display density (160 dpi baseline)
	private int pxToDp(final float px) {
		// Example: 300 px on a 480 dpi screen gives 300 / 3.0 = 100 dp. The result is truncated
		// toward zero, not rounded.
		return (int)(px / (getResources().getDisplayMetrics().densityDpi / 160.0f));
	}

	/**
	 * Resets every gesture field, so call it before tracking a new touch. It also cancels both
	 * timers, so a stale timer cannot later set a flag or open a menu for the previous item.
	 */
	private void initTouchInfo() {
		clearShortPressTimer();
		clearLongPressTimer();
		_shortPressFlg = false;
		_longPressFlg = false;
		_currentView = null;
		_currentItem = null;
		_dragFlg = false;
		_startDragFlg = false;
	}

	/**
	 * After 200 ms the press stops counting as a quick tap. Any earlier timer is cancelled first,
	 * so only one is ever pending.
	 */
	private void startShortPressTimer() {
		clearShortPressTimer();
		_shortPressTimer = new UiTimer();
		_shortPressTimer.schedule(new Runnable() {
			@Override
			public void run() {
				_shortPressFlg = true;
			}
		}, 200L);
	}

	private void clearShortPressTimer() {
		if (_shortPressTimer != null) {
			_shortPressTimer.cancel();
			_shortPressTimer = null;
		}
	}

	/**
	 * After 600 ms the press counts as long. For notes and folders it opens the context menu at
	 * once, while the finger is still down, instead of waiting for the release.
	 */
	private void startLongPressTimer() {
		clearLongPressTimer();
		_longPressTimer = new UiTimer();
		_longPressTimer.schedule(new Runnable() {
			@Override
			public void run() {
				// show the context menu for notes (1) and folders (2)
				if (_currentItem != null && _currentView != null) {
					if (1 == _currentItem._type || 2 == _currentItem._type) {
						showItemContextMenu(_currentView, _currentItem);
					}
				}
				// Set even when no menu was shown, so the release is still treated as a long press
				// and not as a tap.
				_longPressFlg = true;
			}
		}, 600L);
	}

	private void clearLongPressTimer() {
		if (_longPressTimer != null) {
			_longPressTimer.cancel();
			_longPressTimer = null;
		}
	}

	/**
	 * Folders and drives get fixed icons with no shadow. Notes try, in order: the cached or
	 * decoded local thumbnail, then a drive document's icon file with an asynchronous reload, then
	 * a placeholder. taskKey may be null; the load is then not tracked and cannot be cancelled.
	 */
	private void setThumbnailImage(Item currentItem, ImageView thumbnail, View taskKey) {
		if (2 == currentItem._type) {
			switch (((CabinetTreeItem)currentItem._content).getType()) {
				case CRBOX_CLASS:
				case SHARED_DRIVE:
					thumbnail.setImageResource(R.drawable.design1_thumb_drive);
					break;
				case SHARED_DRIVE_OWN:
					thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);
					break;
				case SHARED_DRIVE_INVITED:
					thumbnail.setImageResource(R.drawable.design1_thumb_drive_invited);
					break;
				default:
					thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
					break;
			}
			// Clears the drop-shadow background that a recycled row view may still carry from a
			// note.
			thumbnail.setBackgroundResource(0);
			return;
		}

		Size thumbnailSize = getThumbnailSize(_NoteListMode);
		if (currentItem._thumbnailPath != null) {
			String docId = currentItem.getDocId();
			Bitmap bitmap = null;
			if (docId != null) {
				bitmap = _imageCache.get(docId);
			}
			// Only a successful decode is cached, so a missing or unreadable file is retried on
			// the next bind.
			if (bitmap == null) {
				bitmap = ImageUtils.createBitmapFromFile2(currentItem._thumbnailPath, thumbnailSize.width, thumbnailSize.height);
				if (docId != null && bitmap != null) {
					_imageCache.put(docId, bitmap);
				}
			}
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				thumbnail.setImageDrawable(drawable);
				// Detaches the drawable's callback right after it is set on the view.
				drawable.setCallback(null);
			} else {
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}
		} else if (currentItem._metadata instanceof DvmDocumentMetaDataBean) {
			String driveId = currentItem.getDriveId();
			String docId = currentItem.getDocId();
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
			// Protected documents only show the lock icon and never queue a thumbnail load.
			if (((DvmDocumentMetaDataBean)currentItem._metadata).isProtected()) {
				thumbnail.setImageResource(R.drawable.design1_lock_note);
			} else {
				String iconFile = driveManager.getDvmDocumentManager(driveId).getDocumentIconImageFile(docId);
				if (iconFile != null && !iconFile.isEmpty()) {
					thumbnail.setImageDrawable(getThumbnailDrawable(iconFile, thumbnailSize));
				} else {
					thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
				}
				// load the real thumbnail asynchronously; keep the task so it can be cancelled
				Future<?> future = SdThumbnailLoader.getInstance().addTask(driveId, docId, getActivity(), thumbnail, thumbnailSize);
				// The map is keyed by the row view, so rebinding a recycled view replaces its
				// older task entry.
				if (taskKey != null) {
					_thumbTaskMap.put(taskKey, future);
				}
			}
		} else {
			thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
		}
		thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
	}

	private Drawable getThumbnailDrawable(String thumbnailPath, Size size) {
		Bitmap bitmap = ImageUtils.createBitmapFromFile2(thumbnailPath, size.width, size.height);
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setCallback(null);
		return drawable;
	}

	/**
	 * Detail and Simple use the same detail size; every other mode uses the normal size.
	 */
	private Size getThumbnailSize(NoteListModeType mode) {
		Size size = new Size();
		switch (mode) {
			case NoteListModeType_Detail:
				size.width = CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
				size.height = CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW;
				break;
			case NoteListModeType_Simple:
				size.width = CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
				size.height = CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW;
				break;
			default:
				size.width = CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
				size.height = CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW;
				break;
		}
		return size;
	}

	/**
	 * Returns a bitmap instead of setting a view. A note with no thumbnail path gets the generic
	 * "any" asset here, not the placeholder used by setThumbnailImage.
	 */
	private Bitmap getThumbnailImage(Item item) {
		if (2 == item._type) {
			switch (((CabinetTreeItem)item._content).getType()) {
				case CRBOX_CLASS:
				case SHARED_DRIVE:
					return ImageUtils.loadAssetBitmap(R.drawable.design1_thumb_drive);
				case SHARED_DRIVE_OWN:
					return ImageUtils.loadAssetBitmap(R.drawable.design1_thumb_mydrive);
				case SHARED_DRIVE_INVITED:
					return ImageUtils.loadAssetBitmap(R.drawable.design1_thumb_drive_invited);
				default:
					return ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumb_folder);
			}
		}
		if (item._thumbnailPath == null) {
			return ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumbnail_any);
		}
		String docId = item.getDocId();
		Bitmap bitmap = null;
		if (docId != null) {
			bitmap = _imageCache.get(docId);
		}
		if (bitmap == null) {
			if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
				bitmap = ImageUtils.createBitmapFromFile2(item._thumbnailPath,
						CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
						CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
			} else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
				bitmap = ImageUtils.createBitmapFromFile2(item._thumbnailPath,
						CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
						CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW);
			} else {
				bitmap = ImageUtils.createBitmapFromFile2(item._thumbnailPath,
						CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
						CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW);
			}
			// A null bitmap from a failed decode is stored as well. A later lookup still finds
			// null and decodes again.
			if (docId != null) {
				_imageCache.put(docId, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Refreshes twice. It first redraws at once with an empty list, then after 300 ms reloads the
	 * items and redraws. Calling again within the 300 ms drops the pending reload, so quick folder
	 * switches reload only the last folder.
	 */
	public void updateNoteListView(final CabinetTreeItem item) {
		if (m_receiver != null) {
			m_handler.removeCallbacks(m_receiver);
	    }
		if (_itemList == null){
			_itemList = new ArrayList<Item>();
			
		}else{
			_itemList.clear();
		}
		updateNoteListViewSub(item);

		// reload the item list after a short delay and refresh again
		m_receiver = new Runnable() {
			public void run() {
				_itemList = getItemList(item);
				updateNoteListViewSub(item);
				m_receiver = null;
			}
		};
		m_handler.postDelayed(m_receiver, 300);
	}
	Handler m_handler = new Handler();
	Runnable m_receiver;

	public void updateNoteListViewSub(final CabinetTreeItem item) {
		// Cancels the pending thumbnail and nickname tasks before rebuilding, so late results
		// cannot land on reused views.
		cancelThumbTaskAll();
		cancelNickNameTaskAll();

		if(_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
			prepareNormalView();
		}
		else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
			prepareDetailView();
		}
		else{
			prepareSimpleView();
		}

		if(_multiSelectMode) {
			changeMultiselectButtonEnabled();
		}
	}

	/**
	 * Sets toolbar visibility for the node type. The drive-parent and class-container nodes hide
	 * the note actions (new note, share, multi-select, count, search, sort), and only the drive
	 * parent shows the new-drive button. In multi-select mode the trash delete button is hidden.
	 */
	private void updateButtons(CabinetTreeItem item) {

		CabinetTreeItem currentNode = item;
		if (currentNode.getType() == CabinetTreeItem.Type.RECYCLE_BIN) {
			if (_multiSelectMode == true) {
				_trashDeleteBtn.setVisibility(View.GONE);
			}
			else {
				_trashDeleteBtn.setVisibility(View.VISIBLE);
			}
			_isTrash = true;
		}
		else{
			_trashDeleteBtn.setVisibility(View.GONE);
			_isTrash = false;
		}

		if(_driveMemberBtn != null){
			if(currentNode.getType() == CabinetTreeItem.Type.SHARED_DRIVE ||
				currentNode.getType() == CabinetTreeItem.Type.SHARED_DRIVE_OWN ||
				currentNode.getType() == CabinetTreeItem.Type.CRBOX_CLASS){
			_driveMemberBtn.setVisibility(View.VISIBLE);
			}else{
				_driveMemberBtn.setVisibility(View.GONE);
			}
		}

		if (_inviteBtn != null) {
			// The check finishes asynchronously. The result is posted to the UI thread, so the
			// visibility may change after this method has returned.
			MainActivity.isEnableInviteButton(new MainActivity.IEnableInvideButtonCompletionAction() {
				@Override
				public void onCompletion(boolean result) {
					final boolean enabled = result;
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						public void run() {
								if (enabled == true) {
									_inviteBtn.setVisibility(View.VISIBLE);
								} else {
									_inviteBtn.setVisibility(View.GONE);
								}
						}
					});
				}
			});

		}

		int enableValue = View.VISIBLE;
		if (currentNode.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT ||
				currentNode.getType() == CabinetTreeItem.Type.CRBOX ||
				currentNode.getType() == CabinetTreeItem.Type.CRBOX_OLD ||
				currentNode.getType() == CabinetTreeItem.Type.CRBOX_YEAR) {
			enableValue = View.INVISIBLE;
		}

		if (_newDriveBtn != null) {
			_newDriveBtn.setVisibility(currentNode.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT ? View.VISIBLE : View.GONE);
		}

		if (_newNoteBtn != null) {
			if (enableValue == View.VISIBLE)
				_newNoteBtn.setVisibility(View.VISIBLE);
			else
				_newNoteBtn.setVisibility(View.GONE);

		}

		if (_shareBtn != null)
			_shareBtn.setVisibility(enableValue);

		if (_multiSelectBtn != null)
			_multiSelectBtn.setVisibility(enableValue);

		if (_noteCountLabel != null) {
			if (enableValue == View.VISIBLE)
				_noteCountLabel.setVisibility(View.VISIBLE);
			else
				_noteCountLabel.setVisibility(View.GONE);

			long noteCount = CabinetUtils.getDocumentCount(currentNode, null);
			Context context = CmUtils.getApplicationContext();
			String strTmp = context.getResources().getString(R.string.Cabinet_Note_Count);
			// The resource uses the "%@" placeholder, so it is turned into "%s" before being
			// passed to String.format.
			strTmp = strTmp.replace("%@","%s");
			_noteCountLabel.setText(String.format(strTmp, noteCount));
		}

        View searchBtn = _activity.findViewById(R.id.cabinet_search_button);
        if (searchBtn != null)
        	searchBtn.setVisibility(enableValue);

        View sortBtn = _activity.findViewById(R.id.cabinet_sort_button);
        if(sortBtn != null)
            sortBtn.setVisibility(enableValue);


	}

	/**
	 * Chooses the label in this order: tag search, then the "nothing" search, then a title or text
	 * search. While a search label is shown the trash delete button is disabled; otherwise, in the
	 * trash, it is enabled only when the trash has items.
	 */
	private void updateSearchLabel(final String driverId) {

		setSearchLabelVisibility(View.VISIBLE);
		int searchTagStringID = 0;
		int nSearchLabelVisibility = View.GONE;
		List<CharSequence> searchTags = MainActivity.getSearchTags();
		if (searchTags != null) {
			searchTagStringID = R.string.Cabinet_Search_Tag;
			nSearchLabelVisibility = View.VISIBLE;

		} else if (searchTags == null && MainActivity.getSearchTitleString() == null && MainActivity.getSearchTextString() == null) {

			if (MainActivity.getSearchNothings()) {
				searchTagStringID = R.string.Cabinet_Search_NothingTag;
				nSearchLabelVisibility = View.VISIBLE;

			}else{
				nSearchLabelVisibility = View.GONE;
			}
		} else {
			searchTagStringID = R.string.Cabinet_Search_Tilte_String_Label;
			nSearchLabelVisibility = View.VISIBLE;
		}
		if (searchTagStringID != 0 && _searchLabel != null) {
			_searchLabel.setText(_res.getString(searchTagStringID));
			_trashDeleteBtn.setEnabled(false);
		}
		else if (_isTrash == true) {
			if (FolderTreeViewFragment.isTrashEmpty(driverId)) {
				_trashDeleteBtn.setEnabled(false);
			} else {
				_trashDeleteBtn.setEnabled(true);
			}
		}
		 setSearchLabelVisibility(nSearchLabelVisibility);
	}

	/**
	 * Returns false only for a null item. Every non-null item needs an update; the same-folder
	 * branch only clears the static sync flag as a side effect.
	 */
	private boolean isNeedUpdate(CabinetTreeItem item) {
		if(item==null)
			return false;

		if (_currentDisplayedFolder == null) {
			return true;
		}

		if (_currentDisplayedFolder.equals(item)){

			item.getDriveId();
			if(static_startSyncFlg == true && MainActivity.getStartSyncFlg() != true){
				static_startSyncFlg = false;
				return true;
			}

			return true;
		}
		return true;
	}

	/**
	 * Builds the editor intent on the UI thread. When a template is given, its contents are
	 * fetched on a background thread first, and if that fetch fails the editor is not opened.
	 */
	private void createDocumentFromDocumentTemplate(CmContext command) {
		static_startSyncFlg = MainActivity.getStartSyncFlg();
		PromotionDialogManager.Instance().countupNewDocumentCount();

		final Intent intent = new Intent(_activity, EditorActivity.class);
		String driveId = _currentDisplayedFolder.getDriveId();
		String docId = (String)command.getExtData("entityId");
		final String noteTemplateDriveId = (String)command.getExtData("noteTemplateDriveId");
		final String noteTemplateDocId = (String)command.getExtData("noteTemplateDocId");
		final NtCommand orgCommand = (NtCommand)command.getExtData("command");
		intent.putExtra("command", "copyFromTemplate");
		intent.putExtra("driveid", driveId);
		intent.putExtra("docid", docId);
		intent.putExtra("noteTemplateDriveId", noteTemplateDriveId);
		intent.putExtra("noteTemplateDocId", noteTemplateDocId);
		intent.putExtra("contentsFile", (File)command.getExtData("storageFile"));
		if (orgCommand != null) {
			intent.putExtra("orgCommand", orgCommand);
		}
		intent.putCharSequenceArrayListExtra("tags", NoteListViewFragment.getTagNameStringList(_currentDisplayedFolder.getAbsPath()));

		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				// With no template docId the fetch is skipped and the editor opens right away.
				if ((noteTemplateDocId != null) && !DvmUtil.getDocumentContents(noteTemplateDriveId, noteTemplateDocId)) {
					return;
				}
				try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {
							_activity.startActivity(intent);
							_activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
						}
					});
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		}, null, null);
	}

	/**
	 * Ignored while the task manager is busy and for anything that is not a note. The editor opens
	 * only after the document contents have been fetched successfully in the background.
	 */
	private void copyAndEditNoteAsNew(Object object) {
		if(CmTaskManager.getInstance().isBusy()) {
			return;
		}
		if (object instanceof Item == false) {
			return;
		}
		final Item item = (Item)object;
		if (1 == item._type)  {
			final String driveId = item.getDriveId();
			final String entityId = item.getDocId();
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					if((DvmDriveManager.getInstance().getDvmDocumentManager(driveId).getDocumentContents(entityId, null)).succeeded()) {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								try {
									// A null driveId here marks a template entry. It is recorded
									// as the most recently used template, and any remembered sheet
									// choice is cleared.
									if (driveId == null) {
										NtUserDefaults ud = NtUserDefaults.getInstance();
										ud.setValue("MostRecentUsedNoteTemplateId", item.getDocId());
										ud.removeValue("MostRecentUsedSheetId");
									}

									static_startSyncFlg = MainActivity.getStartSyncFlg();
									// New notes copied inside the template folder do not inherit
									// tags.
									boolean giveTags = !_currentDisplayedFolder.equals(FolderTreeViewFragment.TEMPLATE_FOLDER_INFO);

									Intent intent = new Intent(_activity, EditorActivity.class);
									intent.putExtra("command", "copyFromTemplateAsNew");
									intent.putExtra("docid", item.getDocId());
									intent.putExtra("driveid", item.getDriveId());
									intent.putExtra("giveTags", giveTags);
									_activity.startActivity(intent);
									_activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
								} catch (Exception e) {

								}
							}
						});
					}
				}
			});
		}
	}

	private static ArrayList<CharSequence> getTagNameStringList(String absPath){
		ArrayList<CharSequence> result = new ArrayList<CharSequence>();
		ArrayList<Object> tmpTag = CabinetUtils.getTagNameList(absPath);
		if(tmpTag != null) {
			// Double cast because CabinetUtils returns a list of Object. Any element that is not a
			// CharSequence throws ClassCastException here.
			for (CharSequence tag : (ArrayList<CharSequence>)(Object)tmpTag) {
				result.add(tag);
			}
		}
		return result;
	}

	private void showLibraryViewDialog() {
		if(CmTaskManager.getInstance().isBusy()) {
			return;
		}

		FragmentManager manager = getFragmentManager();

		// The tag check prevents a second dialog when the button is tapped again while one is
		// already showing.
		if(manager.findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null) {
			return;
		}

		LibraryNoteViewDialog newFragment = new LibraryNoteViewDialog();
		newFragment.setCmContext(null);
		newFragment.show(manager, "NoteListViewFragment#showLibraryViewDialog");
	}

	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple,
	}
}
