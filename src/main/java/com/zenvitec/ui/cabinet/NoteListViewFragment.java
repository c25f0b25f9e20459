/*
 * Lists the documents and subfolders of the displayed cabinet folder in one of three grids
 * (normal, detail, simple) and turns taps, long presses, drags and menu choices into folder
 * navigation, editor launches and document operations. update() records the folder and refreshes
 * the path bar and toolbar. updateNoteListView() then rebuilds the active grid's adapter over
 * _itemList and, 300 ms later, refills _itemList through getItemList() and rebuilds again. Each
 * getView binds an Item to a holder whose getType() must equal Item._type. Thumbnail and nickname
 * loads are Futures keyed by row view, so a recycled row cancels its old loads, and menu choices
 * come back through onSelect().
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.forSchool.ui.ScSelectNote;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdNicknameLoader;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdThumbnailLoader;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.SelectTagList;
import com.zenvitec.ui.dialog.TitleEdit;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.dialog.UiProgressRing;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * The fragment is its own item-click, long-click, touch, menu and command listener, so every grid
 * and popup menu built below reports back to methods of this one instance. Deprecation warnings
 * are silenced for older framework calls used throughout, such as setBackgroundDrawable,
 * Resources.getDrawable and removeGlobalOnLayoutListener.
 */
@SuppressWarnings("deprecation")
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

	/**
	 * Clears the thumbnail cache when the app reports low memory. It holds the very WeakHashMap
	 * stored in _imageCache, so clearing it here empties the fragment's cache. setThumbnailImage
	 * and getThumbnailImage decode bitmaps again on the next bind. onCreateView registers one
	 * instance, and onDestroyView unregisters it before calling dispose().
	 */
	static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener
	{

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
	 * All three ICommandProcessor hooks here return false for every command. Only performCommand
	 * and getCommandManager carry behaviour for this fragment.
	 */
	@Override
	public boolean processSelectCommand(NtCommand command, int index) {

		return false;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {

		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean flag) {

		return false;
	}

	// ノートの表示種別
	enum MvDispNoteType {
		/**
		 * The ordinals of these constants are what gets stored under the user default
		 * MMJNtCabinetDispNoteType. prepareShareButton and onResume turn the stored int back into
		 * a constant through values()[n], so inserting or reordering constants changes the meaning
		 * of saved settings. Only ShareOnly is tested for; every other value counts as unfiltered.
		 */
		MvDispNoteType_Normal,
		MvDispNoteType_All,
		MvDispNoteType_ShareOnly
	}
	/**
	 * Common base for the normal-grid holders. The adapter stores the row's Item as the tag of
	 * _thumbnail, and the thumbnail touch, long-click and context-click listeners read it from
	 * there instead of looking up a position.
	 */
	abstract static class NormalViewHolder extends ViewHolder {
		public ImageView _thumbnail;
		public TextView  _mainText;
	}

	// リスト・ノーマル用(ドキュメント)のViewHolderクラス
	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public TextView  _subText;
		public TextView  _userText;
		public ImageView _localCache;
		/**
		 * Assigned only when the Star feature is available, in prepareNormalView; otherwise it
		 * stays null.
		 */
		public ImageView _starIcon;
		/**
		 * Five small tag images filled by prepareTagView. When the tag count reaches the slot
		 * count, the last slot gives way to _tagOverflow.
		 */
		public ImageView[] _tagViews;
		public ImageView _tagOverflow;
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSyncWait;
		public ImageView _multiselectCheck;
		public ImageView _templateIcon;
		public ImageView _shareIcon;

		/**
		 * Returns 1, the value of Item.DOCUMENT_TYPE. getView compares this with Item._type to
		 * decide whether a recycled row can be rebound or must be inflated again.
		 */
		public int getType() {
			return 1;
		}
	}

	/** DetailMode,EditMode,NewMode,FolderMode 共通ViewHolder */
	abstract static class DetailViewHolder extends ViewHolder
	{
		/**
		 * Adapter position this holder was last bound to; the detail adapter writes it on every
		 * bind.
		 */
		int _position;
	}

	// リスト・詳細用(ドキュメント)のViewHolderクラス
	private static class DetailDocumentViewHolder extends DetailViewHolder {
        public ImageView _thumbnail;
        public TextView _title;
        public ImageView _templateIcon;
        public TextView _updateDate;
        public TextView _createDate;
        public TextView _updateUserLabel;
        public TextView _updateUser;
        public TextView _createUserLebel;
        public TextView _createUser;
        public ImageView _normalTagOverflow;
        public ImageView _smallTagOverflow;
        public ImageView _multiselectCheck;
        public ImageView _shareIcon;
        /**
         * Detail rows carry two tag groups: five labelled chips and twelve small colour icons.
         * prepareDetailTagView shows one group and hides the other, depending on
         * _detailView._tagLayout.
         */
        public DetailNormalTagView[] _normalTagViews;
        public ImageView[] _smallTagViews;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync_Waiting;
        public ImageView _cabinetSync_Syncing;
        @Override
        public int getType()
        {
            return 1;
        }
	}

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

    /**
     * Base for the simple-grid holders; the simple adapter refreshes _position on each bind.
     */
    abstract static class SimpleViewHolder extends ViewHolder
    {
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

	private static class NormalFolderViewHolder extends NormalViewHolder
	{
		public TextView  _subText;

		@Override
		public int getType() {return 2;}
	}

	/**
	 * The new-drive and new-note holders add no views of their own. Their thumbnail image and
	 * listeners are set once when prepareNormalView inflates the row, so a rebind only rewrites
	 * the caption.
	 */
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

	// リスト・iPad用(ドキュメント)のViewHolderクラス
	private static class SimpleDocumentViewHolder extends SimpleViewHolder {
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

        public int getType(){ return 1; }
	}

	/**
	 * Holder for a column-label row (type 3, Item.HEADER_TYPE). The simple adapter sizes its title
	 * and picks its date label from the sort key.
	 */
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

    /**
     * The ordinals of these modes are stored under the user default CabinetViewMode2 and read back
     * with values()[n] in onCreateView and onResume, so the order of the constants is part of the
     * stored format.
     */
    enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
    }

    /**
     * Toggles one document's selection. Matching is by docId rather than by object identity, so an
     * Item recreated by a list refresh still matches its earlier selection entry. Image level 2
     * means checked and 1 unchecked, the same convention setMultiselectCheckVisibility uses on
     * rebind. Example: the selection holds docs A and B and the user taps B. B is found at index
     * 1, removed, and its check drops to level 1. Nothing happens outside multi-select mode.
     */
    private void changeMultiselectCheckVisibility(ImageView multiselectCheck, Item currentItem)
    {
        if (!_multiSelectMode)
        {
            return;
        }
        boolean isExist = false;
        int length = _multiSelectItems.size();
        int i;
        // The loop breaks on a match and leaves i at that entry's index for the removal below.
        // Without the break, i would equal length and remove(i) would throw.
        for (i = 0; i < length; i++) {
            if (_multiSelectItems.get(i).getDocId().equals(currentItem.getDocId())) {
                isExist = true;
                break;
            }
        }
        if (isExist) {
            _multiSelectItems.remove(i);
            multiselectCheck.setImageLevel(1);
        } else {
            _multiSelectItems.add(currentItem);
            multiselectCheck.setImageLevel(2);
        }
        // Button states depend on the selection count, so they are recomputed after every toggle.
        changeMultiselectButtonEnabled();
    }

    // target選択、全選択
    private void changeMultiselectCheckVisibility(boolean selected)
    {
        // Select-all and select-none. Walks every document item (type 1) and skips items already
        // in the wanted state, so select-all twice adds no duplicates. It updates the check image
        // only for rows that currently have a view in the active grid. Rows off screen change in
        // _multiSelectItems alone, and setMultiselectCheckVisibility shows the right level when
        // they are bound later.
        if (!_multiSelectMode)
        {
            return;
        }
        int length = _itemList.size();
        for (int i = 0; i < length; i++)
        {
            Item item = getItem(i);
            if (1 != item._type)
            {
                continue;
            }

            boolean isTarget = isMultiSelectItem(item);
            if (isTarget == selected)
            {
                continue;
            }

            // The item came from getItem(i), so this identity lookup returns i. A negative value
            // skips the item.
            int position = getItemIndexForItem(item);
            if (position < 0)
            {
                continue;
            }

            ImageView multiselectCheck = null;
            switch (_NoteListMode)
            {
                case NoteListModeType_Normal:
                {
                    if (null != _normalView)
                    {
                        View rowView = _normalView.getItemView(position);
                        if (null != rowView)
                        {
                            NormalViewHolder holder = (NormalViewHolder) rowView.getTag();
                            if ((null != holder) && (1 == holder.getType()))
                            {
                                NormalDocumentViewHolder documentHolder = (NormalDocumentViewHolder)holder;
                                multiselectCheck = documentHolder._multiselectCheck;
                            }
                        }
                    }
                    break;
                }
                case NoteListModeType_Detail:
                {
                    if (null != _detailView)
                    {
                        View rowView = _detailView.getItemView(position);
                        if (null != rowView)
                        {
                            DetailViewHolder holder = (DetailViewHolder) rowView.getTag();
                            if ((null != holder) && (1 == holder.getType())) {
                                DetailDocumentViewHolder documentHolder = (DetailDocumentViewHolder) holder;
                                multiselectCheck = documentHolder._multiselectCheck;
                            }
                        }
                    }
                    break;
                }
                case NoteListModeType_Simple:
                {
                    if (null != _simpleView)
                    {
                        View rowView = _simpleView.getItemView(position);
                        if (null != rowView){
                            SimpleViewHolder holder = (SimpleViewHolder) rowView.getTag();
                            if ((null != holder) && (1 == holder.getType())) {
                                SimpleDocumentViewHolder documentHolder = (SimpleDocumentViewHolder) holder;
                                multiselectCheck = documentHolder._multiselectCheck;
                            }
                        }
                    }
                    break;
                }
                // An unknown mode skips the item entirely, so both its selection and its image
                // stay unchanged.
                default:
                    continue;
            }

            // The selection data changes even when multiselectCheck stayed null because the row is
            // off screen.
            if (selected)
            {
                _multiSelectItems.add(item);
                if (null != multiselectCheck)
                {
                    multiselectCheck.setImageLevel(2);
                }
            }
            else{
                RemoveMultiselectItem(item);
                if (null != multiselectCheck) {
                    multiselectCheck.setImageLevel(1);
                }
            }
        }
        changeMultiselectButtonEnabled();
    }

    /**
     * Removes the first selection entry whose docId equals the item's. The break stops the loop
     * before it can read past the shortened list.
     */
    private void RemoveMultiselectItem(Item currentItem)
    {
        int length = _multiSelectItems.size();
        for (int i = 0; i < length; i++) {
            if (_multiSelectItems.get(i).getDocId().equals(currentItem.getDocId())) {
                _multiSelectItems.remove(i);
                break;
            }
        }
    }

    /**
     * Delete, star, "etc" and revert are enabled exactly when at least one item is selected. The
     * select button is enabled whenever the displayed list holds at least one document, even if
     * none is selected. Afterwards, delete is disabled again for a non-teacher viewing a folder
     * that has a drive id. _currentDisplayedFolder must be set before this runs, which update()
     * does.
     */
    private void changeMultiselectButtonEnabled()
    {
        boolean status;
        boolean selected = _multiSelectItems.size() > 0;
        _multiSelectDeleteBtn.setEnabled(selected);
        _multiSelectStarBtn.setEnabled(selected);
        _multiSelectEtcBtn.setEnabled(selected);
        _multiSelectRevertBtn.setEnabled(selected);

        status = false;
        // 文書がある場合 全選択 ボタンはenabled
        for(Item item : _itemList)
        {
            if(1 == item._type)
            {
                status = true;
                break;
            }
        }
        _multiSelectSelectBtn.setEnabled(status);

        // SchoolCloudのフォルダ場合、削除ボタン非活性
        if(_multiSelectDeleteBtn.isEnabled())
        {
            if (!ScSchoolManager.sharedInstance().isTeacher() && (null != _currentDisplayedFolder.getDriveId()))
            {
                _multiSelectDeleteBtn.setEnabled(false);
            }
        }
    }

    /**
     * Thin wrapper over setTemplateIconVisibility.
     */
    private void changeTemplateIconVisibility(ImageView templateIcon, boolean isTemplate)
    {
        setTemplateIconVisibility(templateIcon, isTemplate);
}

    /**
     * Shared touch hook: the normal grid uses it directly, and the detail and simple listeners end
     * by calling it. While a CustomMenuView popup is open, a move that has not started a drag
     * clears the grid's drag state and is consumed, so the grid does not react under the menu.
     * Once a drag is under way, the menu is closed and the move passes on. All other events return
     * false and reach the grid's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (!(v instanceof NoteListGridView))
        {
            return false;
        }
        NoteListGridView listView = (NoteListGridView)v;
        CustomMenuView customMenuView_top;
        // The activity layout must contain R.id.CustomMenuView; the result is used without a null
        // check.
        customMenuView_top = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
        if ((event.getAction() == MotionEvent.ACTION_MOVE) && (customMenuView_top.isCurrentPopupVisible()))
        {
            if (!listView.isDragStarted())
            {
                // メニュー表示中でドラッグ未開始の場合、ドラッグ状態をクリアしてイベントを消費する
                listView.clearDragState();
                return true;
            }
            else
            {
                customMenuView_top.CloseMenu();
            }
        }

        return false;
    }

    /**
     * Caption for any item type. Folders give their label, and documents give the title from
     * whichever metadata class they carry ("" for any other metadata). Buttons give the String
     * that getItemList placed in _content, such as the Cabinet_CreateNote text.
     */
    static private String getTitleString(Item item)
    {
        String title;
        if (2 == item._type)
        {
            title = ((CabinetTreeItem)item._content).getLabelName();
        }
        else if (1 == item._type)
        {
            if(item._metadata instanceof  DmDocumentMetaData)
            {
                DmDocumentMetaData metadata = (DmDocumentMetaData)item._metadata;
                title = metadata.getTitle();
            }
            else if(item._metadata instanceof DvmDocumentMetaDataBean)
            {
                DvmDocumentMetaDataBean metadata = (DvmDocumentMetaDataBean)item._metadata;
                title = metadata.getTitle();
            }
            else
            {
                title = "";
            }
        }
        else
        {
            title = (String) item._content;
        }

        return title;
    }

    /**
     * Formats the creation time with the device's locale date and time formats, taken from the
     * application context, joined by one space. DmDocumentMetaData supplies getCreate();
     * DvmDocumentMetaDataBean supplies getContentsCreate(). Any other object, including null,
     * gives "".
     */
    private String getCreatedDateString(Object metadata)
    {
        Context context = CmUtils.getApplicationContext();
        java.text.DateFormat itemDateFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat itemTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

        Date createDate;
        if (metadata instanceof DmDocumentMetaData)
        {
            createDate = ((DmDocumentMetaData)metadata).getCreate();
            return itemDateFormat.format(createDate) + ' ' + itemTimeFormat.format(createDate);
        }
        else if (metadata instanceof DvmDocumentMetaDataBean)
        {
            createDate = ((DvmDocumentMetaDataBean)metadata).getContentsCreate();
            return itemDateFormat.format(createDate) + ' ' + itemTimeFormat.format(createDate);
        }
        else
        {
            return "";
        }
    }

    /**
     * Same as getCreatedDateString but reads the update time (getUpdate or getContentsUpdate).
     */
    private String getUpdatedDateString(Object metadata)
    {
        Context context = CmUtils.getApplicationContext();
        java.text.DateFormat itemDateFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat itemTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

        Date updateDate;
        if (metadata instanceof DmDocumentMetaData)
        {
            updateDate = ((DmDocumentMetaData)metadata).getUpdate();
            return itemDateFormat.format(updateDate) + ' ' + itemTimeFormat.format(updateDate);
        }
        else if (metadata instanceof DvmDocumentMetaDataBean)
        {
            updateDate = ((DvmDocumentMetaDataBean)metadata).getContentsUpdate();
            return itemDateFormat.format(updateDate) + ' ' + itemTimeFormat.format(updateDate);
        }
        else
        {
            return "";
        }
    }

    /**
     * Picks the date that matches the current sort. "create" shows the creation time; any other
     * key, including the stored default "update", shows the update time. Normal and simple rows
     * use this, while detail rows show both dates.
     */
    private String getDateString(Object metadata)
    {
        String sortKey = MainActivity.getNoteListSortKey();
        if (sortKey.equals("create"))
        {
            return getCreatedDateString(metadata);
        }
        return getUpdatedDateString(metadata);
    }

    /**
     * Template flag from either metadata class; false for null or any other object.
     */
    private boolean isTemplate(Object metaData)
    {
        boolean isTemplate = false;
        if (metaData instanceof DmDocumentMetaData)
        {
            isTemplate = ((DmDocumentMetaData)metaData).getTemplateFlg();
        }
        else if (metaData instanceof DvmDocumentMetaDataBean)
        {
            isTemplate = ((DvmDocumentMetaDataBean)metaData).isTemplate();
        }
        return isTemplate;
    }

    /**
     * Only DvmDocumentMetaDataBean carries the share-template flag; all other metadata gives
     * false.
     */
    private boolean isShareTemplate(Object metaData)
    {
        boolean isShareTemplate = false;
        if (metaData instanceof DvmDocumentMetaDataBean)
        {
            isShareTemplate = ((DvmDocumentMetaDataBean)metaData).isShareTemplate();
        }
        return isShareTemplate;
    }

    /**
     * Returns "" rather than null for unsupported metadata, so isShareNote can call equals on the
     * result for such items.
     */
    private static String getMimeType(Object metaData)
    {
        String mineType;
        if (metaData instanceof DmDocumentMetaData)
        {
            mineType = ((DmDocumentMetaData)metaData).getMimeType();
        }
        else if (metaData instanceof DvmDocumentMetaDataBean)
        {
            mineType = ((DvmDocumentMetaDataBean)metaData).getContentsMimeType();
        }
        else
        {
            mineType = "";
        }
        return mineType;
    }

    /**
     * A share note is identified purely by this exact MIME string. getItemList uses the same
     * literal as its filter when only share notes are shown.
     */
    private static boolean isShareNote(Object metaData)
    {
        return getMimeType(metaData).equals("application/vnd.zenvitec.model.atshare");
    }

    /** 表示優先度をチェック.
     *
     * @note 取得不能な場合は false を返す
     */
    private boolean isDisplayPriority(Object metaData)
    {
        // Only DvmDocumentMetaDataBean carries the display-priority (star) flag. Items with
        // DmDocumentMetaData therefore never show a star or a remove-star menu entry.
        boolean displayPriorityFlag = false;
        if (metaData instanceof DvmDocumentMetaDataBean)
        {
            displayPriorityFlag = ((DvmDocumentMetaDataBean)metaData).isDisplayPriority();
        }
        return displayPriorityFlag;
    }

    /**
     * Appends the localized Cabinet_Note suffix to the number; 3 becomes "3" followed by that
     * text.
     */
    private String getNoteCountString(int count)
    {
        return count + _res.getString(R.string.Cabinet_Note);
    }

    /**
     * The inactive grids are made INVISIBLE rather than GONE, and an INVISIBLE view stays in the
     * layout at its size. The other two visibility setters follow the same rule.
     */
    private void setNormalViewVisibility()
    {
        if (null == _normalView)
        {
            return;
        }
        if (_NoteListMode == NoteListModeType.NoteListModeType_Normal)
        {
            _normalView.setVisibility(View.VISIBLE);
        }
        else
        {
            _normalView.setVisibility(View.INVISIBLE);
        }
    }

    private void setDetailViewVisibility()
    {
        if (null == _detailView)
        {
            return;
        }
        if (_NoteListMode == NoteListModeType.NoteListModeType_Detail)
        {
            _detailView.setVisibility(View.VISIBLE);
        }
        else
        {
            _detailView.setVisibility(View.INVISIBLE);
        }

    }

    private void setSimpleViewVisibility()
    {
        if (null == _simpleView)
        {
            return;
        }
        if (_NoteListMode == NoteListModeType.NoteListModeType_Simple)
        {
            _simpleView.setVisibility(View.VISIBLE);
        }
        else
        {
            _simpleView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Chooses the tags drawn on a document row. In the recycle-bin, all-notes and template views
     * every tag is shown. In real folders, the tags that form the folder's own path are dropped,
     * since CabinetUtils.getTagNameList turns that path into tag names. A document tagged A, B and
     * X inside a folder whose path yields A and B therefore shows only X. Other folder types give
     * an empty list. The result holds DvmTagBean objects, which both tag painters cast to.
     */
    private List<?> getDisplayTagInfos(Item item)
    {
        List<String> normalTags = null;
        String ignorePath = null;
        SdDriveDocumentManager documentMgr = DvmUtil.sdDocumentManager(item.getDriveId());
        CabinetTreeItem.Type currentFolderType = _currentDisplayedFolder.getType();
        switch (currentFolderType)
        {
            case RECYCLE_BIN:
            case ALL_NOTE: // IGNORE : 全てのノート
            case TEMPLATE: // IGNORE : 全てのテンプレート

                // 全てのノート or 全てのテンプレートの場合、ドキュメントの持つタグをそのまま表示
                normalTags = documentMgr.getTagNameListForDocument(item.getDocId());
                break;

            case LOCAL_FOLDER: // NORMAL : ローカルフォルダ
            case SHARED_DRIVE_FOLDER: // NORMAL : グループフォルダ
            case SHARED_DRIVE: // NORMAL : 共有ドライブ
            case SHARED_DRIVE_OWN: // NORMAL : 自分の共有ドライブ
            case CRBOX_CLASS: // NORMAL : ClassRoomBox
            case LOCAL_ROOT: // NORMAL : ノートボックス
            case COPIED_SHARE: // NORMAL : 開いたノート
                // フォルダの持つタグ以外を表示
                normalTags = documentMgr.getTagNameListForDocument(item.getDocId());
                ignorePath = _currentDisplayedFolder.getAbsPath();
                break;
            default:
                break;
        }

        List<?> tags = new ArrayList<Object>();
        if (null != normalTags)
        {
            if (null != ignorePath)
            {
                normalTags.removeAll(CabinetUtils.getTagNameList(ignorePath));
            }
            // Names are resolved to tag beans only when a name list was obtained; otherwise the
            // empty list above is returned.
            tags = documentMgr.getTags(normalTags);
        }
        return tags;
    }

    /**
     * Fills the five small tag slots of a normal row. When the tags reach the slot count, the last
     * slot is given up for the overflow marker. Example: five tags make outOfRange true and
     * displayTagCount 4, so slots 0-3 show colours, slot 4 is GONE and the overflow is VISIBLE.
     * Three tags fill slots 0-2, hide slots 3-4 and hide the overflow.
     */
    private void prepareTagView(NormalDocumentViewHolder holder, Item item)
    {
        List<?> _tags;
        _tags = getDisplayTagInfos(item);
        boolean outOfRange = (_tags.size() >= holder._tagViews.length);
        int displayTagCount = Math.min(holder._tagViews.length, _tags.size());
        if (outOfRange)
        {
            displayTagCount -= 1;
        }

        int i = 0;
        for (; i < displayTagCount; i++)
        {
            ImageView tagView = holder._tagViews[i];
            int imageId = CabinetUtils.getSmallTagImageID(((DvmTagBean) _tags.get(i)).getColor());

            tagView.setImageResource(imageId);
            tagView.setVisibility(View.VISIBLE);
        }
        // Hides slots left over from whatever item this recycled row showed before.
        for (; i < holder._tagViews.length; i++)
        {
            holder._tagViews[i].setVisibility(View.GONE);
        }
        // With no tags, every slot is GONE after the loop. Slot 0 is then switched to INVISIBLE so
        // it keeps its space in the row.
        if (_tags.size() == 0)
        {
            holder._tagViews[0].setVisibility(View.INVISIBLE);
        }
        if (outOfRange)
        {
            holder._tagOverflow.setVisibility(View.VISIBLE);
        }
        else
        {
            holder._tagOverflow.setVisibility(View.GONE);
        }

    }

    /**
     * Detail-row version. Layout 0 shows up to twelve small icons; any other value shows up to
     * five chips with the tag name on a colour background. Unlike prepareTagView, the overflow
     * appears only when the tags strictly exceed the slots: twelve tags in the small layout show
     * all twelve, while thirteen show twelve plus the marker. The unused group is hidden first, so
     * a recycled row never shows both.
     */
    private void prepareDetailTagView(DetailDocumentViewHolder holder, Item item)
    {
        if (null == _detailView)
        {
            return;
        }
        final List<?> _tags = getDisplayTagInfos(item);
        if (_detailView._tagLayout == 0)
        {
            for (int i = 0; i < holder._normalTagViews.length; i++)
            {
                holder._normalTagViews[i].setVisibility(View.GONE);
            }

            boolean outOfRange = (_tags.size() > holder._smallTagViews.length);
            int displayTagCount = Math.min(holder._smallTagViews.length, _tags.size());
            int i = 0;
            for (; i < displayTagCount; i++)
            {
                ImageView tagView = holder._smallTagViews[i];
                int imageId = CabinetUtils.getSmallTagImageID(((DvmTagBean) _tags.get(i)).getColor());

                tagView.setImageResource(imageId);
                tagView.setVisibility(View.VISIBLE);
            }
            for (; i < holder._smallTagViews.length; i++)
            {
                holder._smallTagViews[i].setVisibility(View.GONE);
            }
            if (outOfRange)
            {
                holder._smallTagOverflow.setVisibility(View.VISIBLE);
            }
            else
            {
                holder._smallTagOverflow.setVisibility(View.GONE);
            }
        }
        else
        {
            for (int i = 0; i < holder._smallTagViews.length; i++)
            {
                holder._smallTagViews[i].setVisibility(View.GONE);
            }

           boolean outOfRange = (_tags.size() > holder._normalTagViews.length);
            int displayTagCount = Math.min(holder._normalTagViews.length, _tags.size());
            int i = 0;
            for (; i < displayTagCount; i++)
            {
                DetailNormalTagView tagView = holder._normalTagViews[i];
                int color = ((DvmTagBean) _tags.get(i)).getColor();
                String name = ((DvmTagBean) _tags.get(i)).getName();
                int imageId = CabinetUtils.getTagImageID(color);

                tagView.setBackgroundResource(imageId);
                tagView.setText(name);
                tagView.setVisibility(View.VISIBLE);
            }
            for (; i < holder._normalTagViews.length; i++)
            {
                holder._normalTagViews[i].setVisibility(View.GONE);
            }
            if (outOfRange)
            {
                holder._normalTagOverflow.setVisibility(View.VISIBLE);
            }
            else
            {
                holder._normalTagOverflow.setVisibility(View.GONE);
            }
        }
    }

//フィールド（変数）---------------------------------------------------------------------------
	
	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";

	//リソースのインスタンスを保持
	private Resources _res;

	/** Detail のアイテム初期化 */
	private void prepareDetailView()
	{
		// The adapter is an anonymous class, so the task maps are captured as final locals.
		// ArrayAdapter keeps a reference to the list it is given, which is why
		// updateNoteListViewSub builds a new adapter whenever _itemList is replaced by a new list
		// object.
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
		final ConcurrentHashMap<View, Future<?>> nicknameTaskMap = _nicknameTaskMap;

		// The resource id is 0 because getView inflates every row itself and never uses
		// ArrayAdapter's default view.
		this._detailViewAdapter = new ArrayAdapter<Item>(_activity, 0, this._itemList) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				// 再利用するViewの読み込みタスクをキャンセル
				if (convertView != null) {
					// A recycled row may still have thumbnail or nickname loads running for its
					// previous item. Cancelling them keeps a late result from overwriting this
					// binding. cancel(false) does not interrupt a load that is already running.
					Future<?> tf = thumbTaskMap.get(convertView);
					if (tf != null) {
						tf.cancel(false);
					}
					Future<?> nf = nicknameTaskMap.get(convertView);
					if (nf != null) {
						nf.cancel(false);
					}
				}

				// The adapter can still be asked for views after the mode changed or the list
				// shrank. In those cases a blank View is returned instead of a bound row.
				if (position < 0 || NoteListViewFragment.this._itemList.size() <= position || _NoteListMode != NoteListModeType.NoteListModeType_Detail) {
					return new View(_activity);
				}

				final Item currentItem = getItem(position);

				ViewGroup vg;
				DetailViewHolder holder = null;

				if (convertView != null) {
					holder = (DetailViewHolder) convertView.getTag();
				}

				View view = convertView;

				// A recycled row is reused only when its holder type equals the item's type;
				// otherwise a fresh base layout is inflated and the type-specific child is added.
				// A recycled row whose tag is null keeps holder null, and it is returned without
				// the binding below.
				if (convertView == null || ((holder != null) && (holder.getType() != currentItem._type))) {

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
								// The id arrays must stay the same length as the holder arrays (12
								// and 5). Both groups are made visible here, and
								// prepareDetailTagView hides one of them on every bind.
								int[] smallTagViewIds = { R.id.smallTag1, R.id.smallTag2, R.id.smallTag3, R.id.smallTag4, R.id.smallTag5, R.id.smallTag6, R.id.smallTag7, R.id.smallTag8, R.id.smallTag9, R.id.smallTag10, R.id.smallTag11, R.id.smallTag12, };
								docVh._smallTagViews = new ImageView[12];
								for (int i = 0; i < docVh._smallTagViews.length; i++) {
									docVh._smallTagViews[i] = (ImageView) detailView.findViewById(smallTagViewIds[i]);
								}
								docVh._smallTagOverflow = (ImageView) detailView.findViewById(R.id.detailSmallTagOverflow);
								// タグ全部
								detailView.findViewById(R.id.normalTagViews).setVisibility(View.VISIBLE);
								int[] normalTagViewIds = { R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5, };
								docVh._normalTagViews = new DetailNormalTagView[5];
								for (int i = 0; i < docVh._normalTagViews.length; i++) {
									docVh._normalTagViews[i] = (DetailNormalTagView) detailView.findViewById(normalTagViewIds[i]);
								}
								docVh._normalTagOverflow = (ImageView) detailView.findViewById(R.id.detailNormalTagOverflow);
							}
							// _itemLinearLayout is a fragment field that ends up pointing at the
							// last inflated document row. The background removal applies only to
							// the row inflated now, and only if multi-select is on at inflation
							// time.
							_itemLinearLayout = (LinearLayout) detailView.findViewById(R.id.cabinetItemLinearLayout);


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
								// The folder thumbnail and header label are set only at inflation,
								// and only for drive-like types. Other folder types keep the
								// layout's own image and header text.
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
					// The typed child goes first in the base layout. The holder is tagged on the
					// outer view, which is what convertView will be when the row is reused.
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

							// The outer row view is the key for the thumbnail task, the same key
							// that is cancelled at the top of getView.
							setThumbnailImage(currentItem, docVh._thumbnail, view);
							docVh._thumbnail.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View view, MotionEvent event)
								{
									// Touching the thumbnail starts a drag only on tablet-sized
									// screens, outside the trash, and, in multi-select, only for a
									// selected item. Kind 1 carries the thumbnail path, and the
									// last argument is true when more than one item is selected.
									// Returning false lets click and long-click handling still
									// run.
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

							// The names are cleared first, so a recycled row never shows the
							// previous document's users while an asynchronous lookup is pending.
							docVh._createUser.setText("");
							docVh._updateUser.setText("");

							// Only documents in a drive have creator and updater names. Local
							// documents (null drive id) hide both the labels and the values.
							String driveId = currentItem.getDriveId();
							if (driveId != null) {
								docVh._createUserLebel.setVisibility(View.VISIBLE);
								docVh._createUser.setVisibility(View.VISIBLE);
								docVh._updateUserLabel.setVisibility(View.VISIBLE);
								docVh._updateUser.setVisibility(View.VISIBLE);
								DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

								if (manager != null) {
									// Each id is looked up in the member-name cache, then in the
									// non-member cache. If either name is missing, one
									// SdNicknameLoader task is queued to fill both TextViews,
									// keyed by the row view so that a later reuse cancels it.
									// Otherwise both names are written at once.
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

					// The activated highlight follows _detailView._selectedPosition, which the
					// touch listener below and getItemList maintain.
					view.setActivated(position == _detailView._selectedPosition);
				}

				return view;
			}
		};
		// This fragment receives the detail grid's item clicks and long clicks, through
		// onItemClick and onItemLongClick.
		_detailView.setAdapter(_detailViewAdapter);
		_detailView.setOnItemClickListener(this);
		_detailView.setOnItemLongClickListener(this);

		// ACTION_DOWN moves the activated highlight to the row under the finger and clears
		// _selectedDocId, so a later refresh does not jump back to an older selection. For the
		// new-note and new-drive buttons, lifting or cancelling removes the highlight so the
		// button does not stay lit. The event then goes through the shared onTouch.
		_detailView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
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
					// For an invalid position (-1 from pointToPosition), getItem returns null and
					// the highlight is left alone.
					Item item = getItem(_detailView._selectedPosition);
					if (item != null && (item._type == 0 || 4 == item._type)) {
						if (1 == action || 3 == action) {// MotionEvent.ACTION_UP / ACTION_CANCEL
							// 選択中解除
							listView.setItemViewActivated(_detailView._selectedPosition, false);
							_detailView._selectedPosition = -1;
						}
					}
				}

				return NoteListViewFragment.this.onTouch(v, event);
			}
		});

		// 画面更新
		_detailView.updateScrollPosition();
		// Visibility is set before notifyDataSetChanged, so only the grid for the current mode
		// shows the rebuilt rows.
		setDetailViewVisibility();
		this._detailViewAdapter.notifyDataSetChanged();
	}
	/**
	 * Payload attached to the note drag-and-drop menu: the dragged doc ids, the folder they came
	 * from and the folder they were dropped on. It comes back as param in onSelect, which copies
	 * or moves the ids and pastes them into _to.
	 */
	private class DragContextMenuParam2 {

		public DragContextMenuParam2(final ArrayList<String>fromDocIds, CabinetTreeItem from, CabinetTreeItem to) {
			_fromDocIds = fromDocIds;
			_from = from;
			_to = to;
		}
		private ArrayList<String> _fromDocIds;
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
	}
	/**
	 * One instance is shared by all three grids. It hands drags that leave the grid to the folder
	 * tree fragment and turns drops on folder cells into copy or move menus.
	 */
	private class NoteListViewDragListener extends SimpleDragListener
	{
		/**
		 * While dragging, a pointer that is over no grid cell (-1) and left of the grid's left
		 * edge is handed to the folder tree. If the tree is not yet dragging, startDragByNoteList
		 * is called; once it is, duringDragByNoteList gets the position, with isOverPart true for
		 * a dragged folder. Example: grid left edge at 300, x at 250, no cell, so the tree takes
		 * over. Moving back over the grid clears the tree's highlight. Without a tree fragment the
		 * default handling is used.
		 */
		public int onDuringDrag(int positionFrom, int positionTo, int x, int y)
		{
		    // FolderTreeViewFragmentを取得
		    FolderTreeViewFragment folderTreeFragment = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		    if(folderTreeFragment == null){
				return super.onDuringDrag(positionFrom, positionTo, x, y);
		    }

			Rect rect = new Rect();
			if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
				_normalView.getGlobalVisibleRect(rect);
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
				_detailView.getGlobalVisibleRect(rect);
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple){
				_simpleView.getGlobalVisibleRect(rect);
			}

			// 対象がグリッドviewの外にあればツリーViewのItemをドロップ対象とする
			if( (-1==positionTo) && ((x-rect.left) < 0) ){
				Item item = getItem(positionFrom);
				if(item == null){return super.onDuringDrag(positionFrom, positionTo, x, y);}

				if(folderTreeFragment._treeView._draggingByNoteList){
					boolean isOverPart = false;
					if(2 == item._type){
						isOverPart = true;
					}
					folderTreeFragment._treeView.duringDragByNoteList(x, y, isOverPart, item);
				}
				else{
					folderTreeFragment._treeView.startDragByNoteList();
				}
			}
			else{
				if(folderTreeFragment._treeView._draggingByNoteList){
					folderTreeFragment._treeView.clearOnDraggingBackground();
				}
			}
			return super.onDuringDrag(positionFrom, positionTo, x, y);
		}

		/**
		 * On drop, the source index is checked first. A drop outside the grid goes to the tree,
		 * either as a CabinetTreeItem for a folder or as doc ids for documents. A drop on a
		 * different folder cell opens a menu: folder-on-folder offers move, and document-on-folder
		 * offers copy or move. Drops on non-folders, on the source cell itself, or on a target
		 * whose view is not found fall through. The default handling is called in every path.
		 */
		public boolean onStopDrag(int positionFrom, int positionTo, int x, int y)
		{
			// 配列オーバーチェック
			if(positionFrom < 0 || _itemList.size() <= positionFrom){
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			Item item = getItem(positionFrom);
			if(item == null){return super.onStopDrag(positionFrom, positionTo, x, y);}

		    // FolderTreeViewFragmentを取得
		    FolderTreeViewFragment folderTreeFragment = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);

			// 対象がグリッドviewの外にあればツリーViewの対応するアイテムの上に放り込む
			if(folderTreeFragment != null && -1==positionTo){
				if(2 == item._type){
					// フォルダ
					folderTreeFragment._treeView.stopDragByNoteList((CabinetTreeItem)item._content, x, y);
				}
				else if(1 == item._type){
					// ドキュメント
					ArrayList<String> docIds = new ArrayList<String>();
					// In multi-select the whole selection is dropped on the tree, whichever
					// selected item was grabbed.
					if(_multiSelectMode){
						int size = _multiSelectItems.size();
						for(int i=0;i<size;i++){
							Item selectedItem = _multiSelectItems.get(i);
							docIds.add(selectedItem.getDocId());
						}
					}
					else{
						docIds.add(item.getDocId());
					}
					folderTreeFragment._treeView.stopDragByNoteList(item.getDriveId(), docIds, x, y);
				}
			}

			// テーブル位置オーバーチェック
			if(positionTo < 0 || _itemList.size() <= positionTo){
				// Drops outside the grid (-1) also end here, after the tree handling above.
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			// 同じものを掴んでもう一度おいているかもしれないのでそのパターンは計算しない
			if(positionFrom == positionTo)
			{
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			// ドロップ先のアイテムを取得
			Item itemTo = getItem(positionTo);
			if(itemTo == null){return super.onStopDrag(positionFrom, positionTo, x, y);}

			// ドロップ先がフォルダアイテムではない
			if(2 != itemTo._type){
				// Only folder cells accept drops inside the grid.
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			// ドロップ先はフォルダアイテム
			if(2 == item._type){

				// 掴んでいるのもフォルダアイテム
				View v;
				if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
					v = _normalView.getItemView(positionTo);
				}
				else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
					v = _detailView.getItemView(positionTo);
				}
				else{
					v = _simpleView.getItemView(positionTo);
				}
				if(v == null){
					return super.onStopDrag(positionFrom, positionTo, x, y);
				}

				showDragContextMenu(v, new DragContextMenuParam((CabinetTreeItem)item._content, (CabinetTreeItem)itemTo._content));

			}
			// 掴んでいるのはドキュメントアイテム
			else if(1 == item._type){

				View v;
				if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
					v = _normalView.getItemView(positionTo);
				}
				else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
					v = _detailView.getItemView(positionTo);
				}
				else{
					v = _simpleView.getItemView(positionTo);
				}
				if(v == null){
					return super.onStopDrag(positionFrom, positionTo, x, y);
				}

				// Only the grabbed document goes into the menu payload here, even in multi-select,
				// whereas the tree branch above uses the whole selection.
				ArrayList<String> fromDocIds = new ArrayList<String>();
				fromDocIds.add(item.getDocId());

				showDragContextMenuForNote(v, new DragContextMenuParam2(fromDocIds, _currentDisplayedFolder, (CabinetTreeItem)itemTo._content));
			}

			return super.onStopDrag(positionFrom, positionTo, x, y);
		}
	}

	/**
	 * Stops every pending thumbnail load without interrupting running ones, then forgets their
	 * keys. It is called before a new adapter is built, since the old row views used as keys no
	 * longer apply, and in onDestroyView.
	 */
	private void cancelThumbTaskAll(){

		for(Future<?> f :_thumbTaskMap.values()){
			f.cancel(false);
		}
		_thumbTaskMap.clear();
	}

	/**
	 * Nickname counterpart of cancelThumbTaskAll, with the same call sites.
	 */
	private void cancelNickNameTaskAll(){

		for(Future<?> f :_nicknameTaskMap.values()){
			f.cancel(false);
		}
		_nicknameTaskMap.clear();
	}

	// 共有ノートの再取得確認ダイアログを表示する
	private void handleReacquisitionShareNote(final Item item)
	{
		// Asks before re-fetching a share note. On yes, the note is opened again with
		// reacquisition true, which makes editShareNoteInDrive delete the room's local documents
		// and copy the share note afresh; the editor opens with command "editNote". "No" does
		// nothing. The dialog is shown through CmTaskManager on the UI thread, so the caller's
		// thread does not matter.
		AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(_activity);
		alertDialogBuilder.setTitle(R.string.REACQUISITION_SHARE_NOTE);
		alertDialogBuilder.setMessage(R.string.MMJNT_LSTR_REACQUISITION_SHARE_NOTE_MESSAGE2);
		alertDialogBuilder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				final String docId		= item.getDocId();
				final String driveId	= item.getDriveId();
				// An empty drive id is treated as local: "" becomes null, while null and non-empty
				// ids pass through unchanged.
				final String _driveId	= (null != driveId && 0 == driveId.length()) ? null : driveId;

				editNoteInDrive(_activity, _driveId, docId, false, new IDriveDocumentEditorOpener(){
					@Override
					public void openDriveDocumentEditor(String copiedDocID,
							String docID, String driveID, boolean isReadOnly) {
						startEditorActivity(copiedDocID, docID, driveID, null, isReadOnly, "editNote");
					}
					@Override
					public void onCancel() {
					}
				}, true);

			}

		});
		alertDialogBuilder.setNegativeButton(R.string.Msg_NO, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});
		CmTaskManager.getInstance().safeRunOnUIThread(
			new Callable<Void>(){
				@Override
				public Void call() throws Exception{
					CabinetUtils.showCabinetAlertDialog(_activity, alertDialogBuilder);
					return null;
				}
			});
	}

	private void handleScoreListForContextMenu(Item item)
	{
		if(item == null) { return; }

		String driveId = item.getDriveId();
		// The list is built as an anonymous ArrayList subclass holding this single id, so the
		// single-note score list goes through the same entry point as the multi-select one.
		final String docId = item.getDocId();

		// 単一のdocIdでListにする
		ArrayList<String> docIds = new ArrayList<String>(){{
			add(docId);
		}};

		ScSchoolCommand.handleScoreList(driveId, docIds);
	}

	private void handleScoreListForMultiSelect()
	{
		// The drive id comes from the first non-null selected item, and every id is sent under
		// that one drive.
		List<String> docIds = new ArrayList<String>();
		String driveId = null;
		for(Item item : _multiSelectItems) {
			if(item != null) {
				if(driveId == null) {
					driveId = item.getDriveId();
				}
				docIds.add(item.getDocId());
			}
		}

		ScSchoolCommand.handleScoreList(driveId, docIds);
	}

	/**
	 * ドライブ作成
	 */
	private void showNewDriveDialog()
    {
        // Delegates drive creation to MainActivity. The new-drive toolbar button, the new-drive
        // rows and onItemClickCore type 4 all use it.
        MainActivity.createDrive(_activity);
    }

	private class DragContextMenuParam {

		/**
		 * Payload for the folder drag-and-drop menu; onSelect moves _from and pastes it into _to.
		 */
		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
	}

    /** 親Activity */
    private FragmentActivity _activity;

    // アプリ設定 (NtUserDefaults)
    private NtUserDefaults _userDefaults = null;

	// コマンドマネージャ
	private NtCommandManager _commandManager;
    private View _rootView = null;  // Fragment.onCreateView の戻り値を保存して、onDestroyView で解放する.

	// ノード移動先のフォルダマネージャ
	private FolderPathManager _folderPathMgr;
	private CabinetTreeItem _currentDisplayedFolder;	// 現在表示中になっているフォルダノード(TreeItem)を表す

    // ////////////////////////////////////////////////////////////////////////
    // Constants

	class Item {
		/**
		 * These codes are also written as bare literals throughout the class (1 == item._type and
		 * so on) and must equal the ViewHolder.getType() values, so changing one means changing
		 * all of them.
		 */
		public static final int NEW_DOCUMENT_TYPE = 0;
		public static final int DOCUMENT_TYPE     = 1;
		public static final int FOLDER_TYPE       = 2;
		public static final int HEADER_TYPE       = 3;
        public static final int NEW_DRIVE_TYPE    = 4;

		// Member variables.
		private int _type;
		/**
		 * What _content holds depends on _type: a Pair of (docId, driveId) for documents, a
		 * CabinetTreeItem for folders, and a caption String for the button and header types.
		 */
		private Object _content;
        /**
         * Either DmDocumentMetaData or DvmDocumentMetaDataBean for documents, null otherwise; the
         * helper methods above accept both.
         */
        private Object _metadata;
        /**
         * Path of the document's icon image file as returned by getDocumentIconImageFile; it may
         * be null.
         */
        private String _thumbnailPath;
        /**
         * For folders, the descendant note count shown under the name.
         */
        private int _noteCount;
        /**
         * Copied from the metadata at construction. changeStarInfoSetting sets it to true after a
         * star change.
         */
        private boolean _isWaitingSync;

        /**
         * Display names resolved on first use; null means not yet resolved. _userName is the
         * single name that getSimpleUserString returns.
         */
        private String _userName;
        private String _updateUser;
        private String _updateUserId;
        private String _createUser;
        private String _createUserId;

        /**
         * The metadata goes through SetMetaData so the creator and updater id caches are filled at
         * construction.
         */
        public Item(int type, Object content, Object metadata, String thumbnailPath, int noteCount, boolean isWaitingSync) {
			_type = type;

			_content = content;

            SetMetaData(metadata);
			_thumbnailPath = thumbnailPath;

            _noteCount = noteCount;
            _isWaitingSync = isWaitingSync;
		}
		public Item(int type, Object content, Object metadata, String thumbnailPath, boolean isWaitingSync) {
			this(type, content, metadata, thumbnailPath, 0, isWaitingSync);
		}

		public Item(int type, Object content) {
			this(type, content, null, null, 0, false);
		}

		/**
		 * Returns null for non-documents. Selection code calls equals on this value, which works
		 * because only documents enter the selection.
		 */
		public String getDocId() {
			if (_type == DOCUMENT_TYPE) {
				@SuppressWarnings("unchecked")
                Pair<String, String> docKey = (Pair<String, String>) _content;
				return docKey.first;
			} else {
				return null;
			}
		}

		/**
		 * For documents this is the Pair's second value, which is null for local ones. For folders
		 * it is the folder's drive. It is null for new-drive buttons and all other types.
		 */
		public String getDriveId() {
			if (_type == NEW_DRIVE_TYPE) {
				return null;
			} else if (_type == DOCUMENT_TYPE) {
				@SuppressWarnings("unchecked")
				Pair<String, String> docKey = (Pair<String, String>) _content;
				return docKey.second;
			} else if (_type == FOLDER_TYPE) {
				CabinetTreeItem folder = (CabinetTreeItem)_content;
				return folder.getDriveId();
			}
            return null;
		}

		public String getGroupId() {
            if (_type == FOLDER_TYPE) {
                CabinetTreeItem folder = (CabinetTreeItem)_content;
                return folder.getGroupId();
            }
            return null;
        }

		public int getType() {
			return _type;
		}

        /**
         * Built on getDriveId(), so it is false for local documents and for items without a drive;
         * "" also counts as no drive.
         */
        public boolean isSharedDrive() {
            String driveId = getDriveId();
            if(driveId == null || driveId.isEmpty()){
                return false;
            }
            return true;
        }

        /**
         * Replacing the metadata refreshes the normalized creator and updater ids and resets both
         * resolved names to null, so they are looked up again. DmDocumentMetaData leaves the ids
         * and names as they were, and _userName is not reset here.
         */
        public void SetMetaData(Object metadata) {
            _metadata = metadata;

            //update cache
            if(_metadata instanceof DvmDocumentMetaDataBean){
                _createUserId = ((DvmDocumentMetaDataBean)_metadata).normalizedContentsCreateUserId();
                _updateUserId = ((DvmDocumentMetaDataBean)_metadata).normalizedContentsUpdateUserId();

                _createUser = null;
                _updateUser = null;
            }
        }

        /**
         * Returns "" for items without a drive. A name already stored in _userName is returned as
         * is. Otherwise the creator's or updater's name is resolved, depending on the sort key,
         * and cached.
         */
        public String getSimpleUserString() {

            String driveId = getDriveId();
            if (driveId == null){
                return "";
            }

            if (_userName != null){
                return _userName;
            }

            String sortKey = MainActivity.getNoteListSortKey();
            if(sortKey == "create"){
                resolveCreateUserString(true);
            }else{
                resolveUpdateUserString(true);
            }

            return (_userName != null) ? _userName : "";
        }

        public void setSimpleUserString(String userString) {
            _userName = userString;
        }

        public String getUpdateUserString() {
            String driveId = getDriveId();
            if(driveId == null){
                return "";
            }
            // UserName returns "" rather than null when a name cannot be found. After the first
            // attempt _updateUser therefore holds "", and later calls return it without looking
            // again. getCreateUserString behaves the same way.
            if (_updateUser == null){
                resolveUpdateUserString();

                if (_updateUser != null){
                    return _updateUser;
                }else{
                    return "";
                }
            }
            return _updateUser;
        }

        public void setUpdateUserString(String userString) {
            _updateUser = userString;
        }

        private void resolveUpdateUserString () {
            resolveUpdateUserString(false);
        }
        /**
         * Names are looked up in the drive of the folder currently displayed, not through this
         * item's own drive id. With no displayed folder, the id passed is null.
         */
        private void resolveUpdateUserString (boolean isSimpleString) {
            String driveId = (_currentDisplayedFolder != null )? _currentDisplayedFolder.getDriveId() : null;

            String str = UserName(driveId, _updateUserId);

            if (isSimpleString) {
                setSimpleUserString(str);
            } else {
                setUpdateUserString(str);
            }
        }

        public String getCreateUserString() {
            String driveId = getDriveId();
            if(driveId == null){
                return "";
            }
            if (_createUser == null){
                resolveCreateUserString();

                if (_createUser != null){
                    return _createUser;
                }else{
                    return "";
                }
            }
            return _createUser;
        }

        public void setCreateUserString(String userString) {
            _createUser = userString;
        }

        private void resolveCreateUserString() {
            resolveCreateUserString(false);
        }

        private void resolveCreateUserString(boolean isSimpleString) {
            String driveId = (_currentDisplayedFolder != null )? _currentDisplayedFolder.getDriveId() : null;

            String str = UserName(driveId, _createUserId);

            if (isSimpleString) {
                setSimpleUserString(str);
            } else {
                setCreateUserString(str);
            }
        }

        /**
         * Resolution order: member cache, then non-member cache, then a request to refresh the
         * non-member cache for this one id followed by a second lookup. The refresh runs on the
         * calling thread. Returns "" for a null id, a missing manager or an id that still cannot
         * be resolved.
         */
        private String UserName(String driveId, String UserId) {
            String userName = "";
            if(UserId == null){ return userName; }

            DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
            if (dm != null) {
                Map<String, Object> memberCache = dm.normalizedMemberNameMapCache();
                Map<String, Object> nonMemberCache = dm.nonMemberNameMapCache();
                if (CabinetUtils.canResolveNickNameFrom(memberCache, UserId)) {
                    userName = CabinetUtils.nickNameFrom(memberCache, UserId);

                } else if (CabinetUtils.canResolveNickNameFrom(nonMemberCache, UserId)) {
                    userName = CabinetUtils.nickNameFrom(nonMemberCache, UserId);

                } else{
                    ArrayList<String> tmp = new ArrayList<String>();
                    tmp.add(UserId);
                    Map<String, Object> tmpCache = dm.updateNonMemberNameMapCache(tmp);

                    if (CabinetUtils.canResolveNickNameFrom(tmpCache, UserId)) {
                        userName = CabinetUtils.nickNameFrom(tmpCache, UserId);
                    }
                }
            }
            return userName;
        }
	}

	//ノート作成ボタン
	private ImageButton _newNoteBtn;

 	// フォルダとノートの項目リスト
 	private ArrayList<Item> _itemList;

	/**
	 * Points at the most recently inflated document row's layout; it is used only at inflation, to
	 * drop that row's background in multi-select.
	 */
	private LinearLayout _itemLinearLayout;
	/**
	 * Snapshot of MainActivity.getStartSyncFlg() taken when the editor is launched. Being static,
	 * it outlives this fragment instance. isNeedUpdate clears it once the flag in MainActivity has
	 * dropped.
	 */
	private static boolean static_startSyncFlg = false;

    // ノートを元にノートテンプレートを作成
    private void newNoteTemplateBasedOnNote(final Item item) {
        // Runs on a background thread. It opens the note for a quick view, copies its template
        // settings, its title and whether it contains recordings, then discards the editor. A
        // password-protected note must pass UiPasswordDialog.checkPassword; an exception or a null
        // result ends the method with no message. Only after that is the settings dialog posted to
        // the main handler, because dialogs must be shown on the UI thread.
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                final String driveId = item.getDriveId();
                final String docId = item.getDocId();


                IDvmDocumentEditor editor = DvmUtil.quickViewDocument(driveId, docId);
                if ( editor == null ) {
                    return;
                }
                NtNoteTemplateSettings  orgSettings = new NtNoteTemplateSettings();
                orgSettings.applyFromModelMgr(editor.getModelManager());
                orgSettings.titleRule = DvmUtil.getDocTitle(driveId, docId);
                // 文書の中に音声が入っているかどうかだけ
                orgSettings.hasRecordings = VcRecordingsManager.hasRecordings(editor.getModelManager().getRootModel());

                // The settings have already been copied, so the editor is closed without saving.
                editor.closeInMode(DmDocumentManagerCloseMode.Discard);

                if (orgSettings.passwordHash != null) {
                    PBE currentPbe = null;
                    try {
                        currentPbe = UiPasswordDialog.checkPassword(orgSettings.passwordHash);
                    } catch (Exception e) {
                        CmLog.error(e);
                        return;
                    }
                    if (currentPbe == null) {
                        return;
                    }
                }

                CmTaskManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        newNoteTemplateBasedOnNote2(driveId, docId, orgSettings);
                    }
                });
            }
        });
    }

    /**
     * Pre-fills the template dialog with the source note's settings. On OK, the edited values are
     * collected and the template is created.
     */
    final private void newNoteTemplateBasedOnNote2(final String driveId, final String docId, final NtNoteTemplateSettings orgSettings) {
        DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateCreate);

        dlg.setTitleRule(orgSettings.titleRule);
        dlg.setHeader(orgSettings.header);
        dlg.setFooter(orgSettings.footer);
        dlg.setFrontCover(orgSettings.hasFrontCover);
        dlg.setPrintCover(!orgSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(orgSettings.useNoteTextSettings);
        dlg.setUnitStyles(orgSettings.textUnitStyles);
        dlg.setPasswordHash(orgSettings.passwordHash);
        dlg.setIsVoiceGroupVisible(orgSettings.hasRecordings);

        dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean positive) {
                if (positive) {
                    // The last argument to newNoteTemplateBasedOnNote is true only when password
                    // presence changed. A protected note whose template has no password gives true
                    // != false, that is true. Both protected, or both unprotected, gives false.
                    NtNoteTemplateSettings  settings = new NtNoteTemplateSettings();
                    settings.titleRule = dlg.getTitleRule();
                    settings.header = dlg.getHeader();
                    settings.footer = dlg.getFooter();
                    settings.hasFrontCover = dlg.getFrontCover();
                    settings.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();

                    settings.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                    settings.textUnitStyles = dlg.getUnitStyles();
                    settings.passwordHash = dlg.getPasswordHash();

                    settings.hasRecordings = dlg.isIncludeVoiceFile();

                    settings.shareTemplateDic = dlg.getShareTemplateDic();
                    // パスワードの有無が変わる場合はサムネイルも変える
                    newNoteTemplateBasedOnNote(driveId, docId, settings, (orgSettings.passwordHash != null ?  true : false)  != (settings.passwordHash != null ?  true : false));
                }
            }
        });
        dlg.show(getFragmentManager(), "DocumentSettings2");
    }

    /**
     * Does nothing while CmTaskManager is busy. On success, the new template's id becomes
     * _selectedDocId so the refreshed list highlights it; on failure, the result is shown as an
     * error.
     */
    private void newNoteTemplateBasedOnNote(String driveId, String noteDocId, NtNoteTemplateSettings settings, boolean updateThumbnail) {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        // ノートを元にテンプレートを作成
        DvmDocumentManager dvmDocmgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        DvmDMResultWithDocId result = dvmDocmgr.newNoteTemplateBasedOnNoteWithDocId(noteDocId, settings);
        if (result.succeeded()) {
            _selectedDocId = result.getDocumentId();
            update(_currentDisplayedFolder, true);
        }
        else {
            CabinetUtils.dvmErrorAnalize(_activity, result);
        }

    }

    /**
     * Only document items are deleted. In the trash the document is removed permanently; elsewhere
     * it is moved to the trash. Either way, a successful call refreshes the list and tells the
     * folder listener that folders changed and the current folder was opened, so the tree counts
     * follow. The dialog cannot be dismissed without choosing a button.
     */
    private void deleteNote(final Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        final String driveId = item.getDriveId();
        final String docId = item.getDocId();

        AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(_activity);
        alertDialogBuilder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));
        if (_isTrash) {
            alertDialogBuilder.setMessage(_res.getString(R.string.Cabinet_Msg_Delete_Permanent));
            alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DvmDocumentManagerResult result = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).deleteDocument(docId);
                    if (result.succeeded()) {
                        update(_currentDisplayedFolder, true);
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    }
                    else {

                        CabinetUtils.dvmErrorAnalize(_activity, result);
                    }
                }
            });
        }
        else {
            alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(false, driveId, null, item.getDocId()));
            alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
                    DvmDocumentManagerResult result = docMgr.moveDocumentToTrash(docId);
                    // After the move to the trash, the document's tag list is emptied. A failure
                    // there is reported, but the refresh below still runs.
                    if (result.succeeded()) {

                        // ドキュメントタグを外す
                        DvmDocumentManagerResult setTagToDocumentResult = docMgr.setTagToDocument(docId, new ArrayList<>());
                        if (setTagToDocumentResult.succeeded()) {
                            List<Object> afterTags = docMgr.getTagNameListForDocument(docId);
                            CmLog.debug("afterTags = %s", afterTags);
                        } else {
                            CabinetUtils.dvmErrorAnalize(_activity, setTagToDocumentResult);
                        }
                        // Logs operation 413 with the drive name, folder path and title. The log
                        // is skipped when the document info cannot be read.
                        DvmDocumentMetaDataBean meta = docMgr.getDocumentInfo(docId);
                        if (meta != null) {
                            // ユーザ操作ログ
                            String fromPath = _currentDisplayedFolder.getAbsPath();
                            String title = meta.getTitle();
                            CabinetUserUtils.logOperation(413, String.format("[ %s ] : [ %s ] : %s", CabinetUtils.getDriveName(driveId), fromPath, title));
                        }

                        update(_currentDisplayedFolder, true);
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    } else {
                        CabinetUtils.dvmErrorAnalize(_activity, result);
                    }
                }
            });
        }

        alertDialogBuilder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
        alertDialogBuilder.setCancelable(false);
        UiAlertDialog dlg = new UiAlertDialog(alertDialogBuilder);
        dlg.show(getFragmentManager(), "NoteList_deleteNote");

    }

    /**
     * Restores without asking. After a successful restore, any tags left on the document are
     * emptied, operation 414 is logged with the drive name and title, and the list is refreshed.
     */
    private void restoreNote(final Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        String driveId = item.getDriveId();
        String docId = item.getDocId();
        final DvmDocumentManager dvmDocMgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

        DvmDocumentManagerResult result = dvmDocMgr.restoreDocumentFromTrash(docId);
        if (result.succeeded()) {
            List<Object>  beforeTags = dvmDocMgr.getTagNameListForDocument(docId);
            CmLog.debug("beforeTags = %s", beforeTags);
            if ( beforeTags.size() > 0 ) {
                if ( dvmDocMgr.setTagToDocument(docId, new ArrayList<>()).succeeded() ) {
                    List<Object>  afterTags = dvmDocMgr.getTagNameListForDocument(docId);
                    CmLog.debug("afterTags = %s", afterTags);
                }
            }
            String title = dvmDocMgr.getDocumentInfo(docId).getTitle();
            CabinetUserUtils.logOperation(414, String.format("[ %s ] : %s", CabinetUtils.getDriveName(driveId), title));
            update(_currentDisplayedFolder, true);
        }
        else {
            CabinetUtils.dvmErrorAnalize(_activity, result);
        }
    }

    /**
     * Skips non-documents and busy states. It shows the wait screen and fetches the note contents
     * in the background. On success it launches the editor on the UI thread with command
     * "copyNote"; failures are analysed and shown on the UI thread. The wait screen is revoked
     * once getDocumentContents returns.
     */
    private void copyAndEditNote(Object eventContext) {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        final String driveId = item.getDriveId();
        final String docId = item.getDocId();
        final SdDriveDocumentManager ddmgr = DvmUtil.sdDocumentManager(driveId);
        final CmTaskManager tm = CmTaskManager.getInstance();


        tm.invokeWaitScreenNow();
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                ddmgr.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock(){
                    public Void call() throws Exception {
                            tm.safeRunOnUIThread(new Callable<Void>(){
                                    public java.lang.Void call() throws Exception {
                                    // Records the sync flag at editor launch for isNeedUpdate; the
                                    // other launch paths do the same.
                                    static_startSyncFlg = MainActivity.getStartSyncFlg();

                                    Intent intent = new Intent(_activity, EditorActivity.class);
                                    intent.putExtra("command", "copyNote");
                                    intent.putExtra("docid", docId);
                                    intent.putExtra("driveid", driveId);
                                    _activity.startActivity(intent);
                                    _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                                    return null;
                                }
                            });
                        return null;
                    }
                }, new SdFailureBlock(){
                    public Void call() throws Exception {
                        final SdError error = getArgument();
                        tm.safeRunOnUIThread(new Callable<Void>(){
                                public java.lang.Void call() throws Exception {
                                    CabinetUtils.sdErrorAnalize(_activity, error);
                                    return null;
                                }
                        });
                        return null;
                    }
                });
                tm.revokeWaitScreenNow();
            }
        });
    }

    private void editNoteTitle(Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        TitleEdit dlg = new TitleEdit(item.getDocId(), item.getDriveId());
        dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean positive) {
                if (positive) {
                    // After a rename, the same doc is reselected when the list reloads.
                    _selectedDocId = item.getDocId();
                    update(_currentDisplayedFolder, true);
                }
            }
        });
        dlg.show(getFragmentManager(), "TitleEdit");
    }

    private void editNoteTag(Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        SelectTagList dlg = new SelectTagList(item.getDocId(), item.getDriveId());
        dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean positive) {
                if (positive) {
                    update(_currentDisplayedFolder, true);
                }
            }
        });
        dlg.show(getFragmentManager(), "SelectTagList");
    }

    /* 指定されたnoteのお気に入り管理情報を変更します。
     *
     */
    private void handleStarInfoSettingForCurrentItem(Item item, boolean isOn) {
        // Sets or clears the star on one note, re-reads its metadata, and updates the row's icons
        // in place instead of rebuilding the list. MainActivity is then asked to check the
        // displayed drive for updates. A CmException from the manager is only logged.
        DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(item.getDriveId());
        try{
            ArrayList<String> docIds = new ArrayList<String>();
            docIds.add(item.getDocId());
                docMgr.setDisplayPriorityToDocuments(docIds, isOn);
            // ドキュメントの属性をとってくる
            Object newMeta = docMgr.getDocumentInfo(item.getDocId());
                changeStarInfoSetting(item, newMeta, isOn);

            String oldDriveId = null;
            if (_currentDisplayedFolder != null) {
                oldDriveId = _currentDisplayedFolder.getDriveId();
            }
            MainActivity.checkCurrentDriveUpdate(oldDriveId);
        }catch(CmException e){
                    CmLog.error(e, "[NoteListViewFragment] :: ERROR handleStarInfoSettingForCurrentItem:");
        }
    }

    /* 複数選択されたnoteのお気に入り管理情報を変更します。
     *
     */
    private void handleStarInfoSettingForMultiSelectItem(boolean isOn) {
        // Applies the star to every selected note with one call on the displayed folder's drive,
        // then refreshes each selected row in place. getSelectDocIds returns null when nothing is
        // selected, and the guard covers that case.
        try{
            ArrayList<String> selectedIds = getSelectDocIds();
            if(selectedIds != null  && selectedIds.size() > 0 ){
                String docDriveId = null;
                if (_currentDisplayedFolder != null) {
                    docDriveId = _currentDisplayedFolder.getDriveId();
                }
                DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(docDriveId);
                    docMgr.setDisplayPriorityToDocuments(selectedIds, isOn);
                for (Iterator<Item> selectedItemIt = _multiSelectItems.iterator(); selectedItemIt.hasNext();) {
                    Item item = selectedItemIt.next();
                    if (item == null) {
                        continue;
                    }
                    Object newMeta = docMgr.getDocumentInfo(item.getDocId());
                        changeStarInfoSetting(item, newMeta, isOn);
                    }
            }
        }catch(CmException e){
                    CmLog.error(e, "[NoteListViewFragment] :: ERROR handleStarInfoSettingForMultiSelectItem:");
        }
    }

    /**
     * In-place refresh after a star change. Only normal and simple modes update the row; detail
     * rows wait for the next rebuild. Nothing happens when the item is no longer in _itemList or
     * its row has no view. The item is marked as waiting for sync, which shows the sync-wait icon
     * when sync is in use.
     */
    private void changeStarInfoSetting(Item item, Object newMeta, boolean isOn) {
        int index = getItemIndexForItem(item);
        if (index < 0) {
            return;
        }
        if (_NoteListMode == NoteListModeType.NoteListModeType_Normal ) {
            View view = _normalView.getItemView(index);
            if (view == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }

            if (1 != ((NormalViewHolder) tag).getType()) {
                return;
            }
            NormalViewHolder holder = (NormalViewHolder) ((NormalDocumentViewHolder) tag);

            // 星アイコン表示/非表示
            item.SetMetaData(newMeta);
            updateIconVisibilityForNormal(((NormalDocumentViewHolder) holder), item, this.getActivity());

            item._isWaitingSync = true;
            // 同期待ち アイコン表示/非表示
            setSyncWaitVisibility(((NormalDocumentViewHolder) holder)._cabinetSyncWait, item);
        }
        else if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
            View view = _simpleView.getItemView(index);

            if (view == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }

            if( 1 != ((SimpleViewHolder)tag).getType() ){
                return;
            }
            SimpleViewHolder holder = (SimpleViewHolder)tag;

            // 星アイコン表示/非表示
            item.SetMetaData(newMeta);
            updateIconVisibilityForSimple( ((SimpleDocumentViewHolder)holder), item);

            item._isWaitingSync = true;
            // 同期待ち アイコン表示/非表示
            setSyncWaitVisibility(((SimpleDocumentViewHolder)holder)._cabinetSyncWait, item);
        }
    }
    /**
     * Selection membership by docId, the same rule the toggle and remove helpers use.
     */
    private boolean isMultiSelectItem (Item item) {
        int size = _multiSelectItems.size();
        for (int i=0; i<size; i++) {
            if (_multiSelectItems.get(i).getDocId().equals(item.getDocId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the delivery target drive and tags on ScSchoolManager, then opens the source note for
     * editing through editNoteInDrive. The editor receives command "deliverCollaborize", so the
     * stored target must be set before the editor starts.
     */
    public static void deliverNoteForContextmenu(FragmentActivity activity, final NoteListViewFragment noteListViewFragment, String fromDriveId, String docId, String toDriveId, List<String> toTags)
    {
        ScSchoolManager scMgr = ScSchoolManager.sharedInstance();
        scMgr.deliverDriveId = toDriveId;
        scMgr.deliverTags = toTags;

        editNoteInDrive(activity, fromDriveId, docId,    // 配信元の情報は固定
                false,                                      // readOnly
                new IDriveDocumentEditorOpener() {
                    @Override
                    public void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean readOnly) {
                        noteListViewFragment.startEditorActivity(copiedDocID, docID, driveID, null, readOnly, "deliverCollaborize");
                    }

                    @Override
                    public void onCancel() {
                    }},
                false                                       // reacquisition
        );
    }

    /**
     * These four helpers only fill NtCabinetClipboard; MainActivity.pasteForContextmenu performs
     * the copy or move later. The copy variants pass 1 as the second argument and the move
     * variants pass 2.
     */
    public static void copyNoteForContextmenu(String docId, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 1, docId, absPath, driveId);
    }

    public static void copyNoteForContextmenu(List<String> docIds, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 1, docIds, absPath, driveId);
    }

    public static void moveNoteForContextmenu(String docId, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 2, docId, absPath, driveId);
    }

    public static void moveNoteForContextmenu(List<String> docIds, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 2, docIds, absPath, driveId);
    }
    // エディタを起動する.
    public void startEditorActivity(final String copiedDocId, final String docId, final String driveId, final String pageId, final boolean isReadOnly, final String command) {

        // Runs on the UI thread. It ends the waiting screen and sets _isEditing, so editNote
        // ignores further requests until onResume clears the flag after the editor returns. All
        // arguments are passed as intent extras; pageId may be null.
        CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                _waitingScreen.end();

                _isEditing = true;
                static_startSyncFlg = MainActivity.getStartSyncFlg();

                Intent intent = new Intent(_activity, EditorActivity.class);
                intent.putExtra("command", command);
                intent.putExtra("docid", docId);
                intent.putExtra("driveid", driveId);
                intent.putExtra("pageid", pageId);
                intent.putExtra("IsReadOnly", isReadOnly);
                intent.putExtra("copiedDocId", copiedDocId);
                _activity.startActivity(intent);
                _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                return null;
            }
        });
    }

    // デバッグ用のノートデータファイル書き出し I/F こちらではノート本体の有無の確認のみ
    public void dumpNoteForDebug(final String driveId, final String docId, final String docTitle) {
        // Checks that the note's contents file exists locally before asking where to write it. A
        // null or empty drive id uses the manager for drive id null; otherwise the drive's own
        // manager is used. A missing file ends with a message asking the user to download the note
        // first.
        if (driveId == null || driveId.isEmpty()) {
            // ドキュメント
            DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(null);
            File file = new File(dm.contentsPathWithDocId(docId));
            if (!file.exists()) {
                CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), "ノートのデバック書き出しに失敗しました。(ノートの本体がありません。本体のダウンロード後に再度実行してください)","ノートのデバック書き出し",null);
                return;
            }
        } else {
            // ドライブ
            SdDriveDocumentManager dm = DvmDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
            File file = new File(dm.contentsPathWithDocId(docId));
            if (!file.exists()) {
                CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), "ノートのデバック書き出しに失敗しました。(ノートの本体がありません。本体のダウンロード後に再度実行してください)","ノートのデバック書き出し",null);
                return;
            }
        }
        doDumpNoteForDebug(driveId, docId, docTitle);
    }

    /**
     * The title is turned into a file name and offered with the .hybsinternal extension. The
     * export runs in the background. The message starts as the failure text and is replaced by the
     * success text only when the export returns true, then it is shown on the UI thread.
     */
    private void doDumpNoteForDebug(final String driveId, final String docId, String docTitle){
        try {
            // ダイアログ表示.
            // ファイルの拡張子を filename に付けずにダイアログ表示
            docTitle = NtDocument.getDocumentTitleForFileName(docTitle);
            final MainActivity.FileSelectionAssistant fileSelectionAssistant = new MainActivity.FileSelectionAssistant(".atdoc");
            UiFileSelectDialog.selectFileForWrite(fileSelectionAssistant.getInitialDir(), docTitle,
                    new String[] { ".hybsinternal" }, ".hybsinternal",
                    0, getFragmentManager(),
                    new UiFileSelectDialog.IFileSelectionResult() {

                        @Override
                        public void fileSelected(File outFile, File selectedDir) {
                            fileSelectionAssistant.saveInitialDir(selectedDir);

                            try {
                                CmTaskManager.getInstance().runOnBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorMessage = "ノートのデバック書き出しに失敗しました。";
                                        try {
                                            boolean res = false;
                                            if( driveId == null || driveId.isEmpty()){
                                                DvmDocumentManager  dm= DvmDriveManager.getInstance().getDvmDocumentManager(null);
                                                res = dm.exportDocumentBinaryFromStorage(docId, outFile.getPath());
                                            }
                                            else{
                                                SdDriveDocumentManager  dm= DvmDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                                                res = dm.exportDocumentBinaryFromStorage(docId, outFile.getPath());
                                            }
                                            if(res == true){
                                                errorMessage = "ノートのデバック書き出しに成功しました。";
                                            }
                                        }
                                        catch (Throwable e) {
                                            CmLog.error(e,"NoteListViewFragment#doDumpNoteForDebug: caught an unexpected exception.");
                                        }
                                        if (errorMessage == null)
                                            return;

                                        final String errorMsg = errorMessage;

                                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), errorMsg,CmUtils.loadString(com.zenvitec.video.R.string.app_name),null);
                                            }
                                        });
                                    }
                                });
                            } catch (Throwable e) {
                                CmLog.error(e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    /**
     * Fetches the contents, then on the UI thread opens a quick-edit editor on the contents file.
     * It logs operation 407 with the folder path rebuilt from the note's tags, then passes the
     * editor to exportNote(editor, title), which takes ownership and disposes it. Exceptions
     * thrown in that UI block are caught without a message.
     */
    public void exportNote(final String driveId, final String docId, final String docTitle) {
        final SdDriveDocumentManager sd = DvmUtil.sdDocumentManager(driveId);
        if( sd == null ) {
            return;
        }

        CmTaskManager.getInstance().runOnBackground(new Runnable() {

            @Override
            public void run() {

                sd.getDocumentContents(
                        docId, new SdRequestCanceller(), new SdSuccessBlock() {

                            @Override
                            public Void call() throws Exception {


                                CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {

                                    @Override
                                    public void run() {
                                        try {

                                            // UIを用いなければ出来ない処理.
                                            File file = new File(sd.contentsPathWithDocId(docId));

                                            NtDocumentEditorForQuickEdit edt = new NtDocumentEditorForQuickEdit();
                                            edt.openStateFile(docId, driveId, file, false);

                                            List<String> tagNameList = sd.getTagNameListForDocument(docId);
                                            // The folder path comes from the document's own tags
                                            // through getAbsPathMatchTags, not from the displayed
                                            // folder.
                                            String absPath = CabinetUtils.createAbsPath(new ArrayList<>(sd.getAbsPathMatchTags(tagNameList)));
                                            CabinetUserUtils.logOperation(407/*ノートエクスポート*/, String.format("[ %s ] : [ %s ] : %s", CabinetUtils.getDriveName(driveId), absPath, docTitle));

                                            exportNote(edt, docTitle);

                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                return null;
                            }
                        }, new SdFailureBlock() {
                            @Override
                            public Void call() throws Exception {
                                CabinetUtils.sdErrorAnalize(_activity, getArgument());
                                return null;
                            }
                        });
            }
        });
    }

	//削除ボタン
	private UiButton _trashDeleteBtn;
    /**
     * Hidden until updateButtons shows it in the recycle bin. Confirming deletes permanently every
     * document item now in _itemList through the displayed drive's manager, without checking each
     * result. It then refreshes the list and notifies the folder listener.
     */
    private void prepareTrashAllDeleteButton(){
        _trashDeleteBtn = (UiButton)_rootView.findViewById(R.id.cabinet_trash_all_delete_button);
        _trashDeleteBtn.setVisibility(View.GONE);
        _trashDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = CmUtils.createAlertDialog(_activity);
                ab.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));
                ab.setMessage(_res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete));
                ab.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String driveId = null;
                            if(_currentDisplayedFolder != null) {
                                driveId = _currentDisplayedFolder.getDriveId();
                            }
                            DvmDocumentManager docPicker = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
                            for(int i = 0; i < _itemList.size(); i++) {
                                Item item = getItem(i);
                                if(item == null) continue;
                                // 書類アイテムのみ削除する
                                if (1 == item._type) {
                                    if(docPicker != null) {
                                        docPicker.deleteDocument(item.getDocId());
                                    }
                                }
                            }
                        }catch(CmException e) {
                            CmLog.error(e, "[NoteListViewFragment] :: ERROR prepareTrashAllDeleteButton.onClick:");
                        }
                        update(_currentDisplayedFolder, true);
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    }
                });
                ab.setNegativeButton(_res.getString(R.string.Msg_NO), null);
                ab.setCancelable(false);
                UiAlertDialog dlg = new UiAlertDialog(ab);
                dlg.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
            }
        });
    }
	// 招待ボタン
	private UiButton _inviteBtn;
    /**
     * The invite button is optional in the layout. A tap asks MainActivity asynchronously whether
     * participation is allowed, then shows a menu on the UI thread. The menu always offers the
     * participation code and adds the stop-participation entry only when participation is allowed.
     * The choices return to onSelect with a null param.
     */
    private void prepareInviteButton() {
        _inviteBtn = (UiButton) _rootView.findViewById(R.id.cabinet_invite_box_button);
        if (_inviteBtn != null) {
            _inviteBtn.setVisibility(View.GONE);
            _inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String driveId =  FolderTreeViewFragment.getCurrentFolder().getDriveId();
                    MainActivity.isAllowedToParticipateBox(driveId, new MainActivity.IAllowedToParticipateBoxCompletionAction() {
                        @Override
                        public void onCompletion(final boolean enable) {
                            // UI スレッドでメニューを表示する
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<UiMenuItem> itemList = new ArrayList<>();
                                    itemList.add(new UiMenuItem(
                                         PopupCommand.DISPLAY_PARTICIPATION_CODE,
                                         null,
                                         R.string.MMJNT_LSTR_CLASSROOM_DISPLAY_PARTICIPATION_CODE,
                                         R.drawable.mnu_icon_school_sd_add_member,
                                         R.drawable.mnu_icon_school_sd_add_member));

                                    if (enable) {
                                        itemList.add(new UiMenuItem(
                                                PopupCommand.DENY_TO_PARTICIPATE_BOX,
                                                null,
                                                R.string.MMJNT_LSTR_CLASSROOM_DENY_TO_PARTICIPATE_BOX,
                                                R.drawable.menuicon_share_write_disable_n,
                                                R.drawable.menuicon_share_write_disable_n));
                                    }

                                    MainActivity.showActionMenu(_activity, itemList, NoteListViewFragment.this, v);
                                }
                            });
                        }
                    });
                }
            });

        }
    }
	// ドライブメンバーボタン
	private UiButton _driveMemberBtn;
    /**
     * Uses the folder tree's current folder, not _currentDisplayedFolder. Nothing happens for a
     * folder without a drive.
     */
    private void prepareDriveMemberButton() {
        _driveMemberBtn = (UiButton) _rootView.findViewById(R.id.cabinet_drive_member_button);
        _driveMemberBtn.setVisibility(View.GONE);
        _driveMemberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
                String groupId = FolderTreeViewFragment.getCurrentFolder().getGroupId();
                if (driveId != null) {
                    MainActivity.showDriveMember(getActivity(), driveId, groupId);
                }
            }
        });
    }
    /**
     * The sorting dialog belongs to MainActivity, so the button is wired only when the fragment is
     * hosted there.
     */
    private void prepareSortButton() {
        if ( !(_activity instanceof MainActivity) ) {
            return;
        }
        final MainActivity mainActivity = (MainActivity) _activity;
        View view = _rootView.findViewById(R.id.cabinet_sort_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainActivity.showSortListDialog(getFragmentManager(), mainActivity, mainActivity);
                }
            });
        }
	}

	//表示モード切替ボタン
	private ImageButton _normalModeBtn;
	private ImageButton _detailModeBtn;
	private ImageButton _simpleModeBtn;
    /** NoteList 通常モードView */
    private NoteListGridView _normalView;
	private ArrayAdapter<Item> _normalViewAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;

	/** DetailMode UIコンポーネント */
	private DetailGridView _detailView;
	private ArrayAdapter<Item> _detailViewAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener _detailViewOnGlobalLayoutListener;
    /** NoteList シンプルモードView */
    private SimpleGridView _simpleView;

	/**
	 * Updates the sync icons of one document's row in the active grid. An upload shows the syncing
	 * icon and anything else the waiting icon, and the general sync-wait icon is shown in both
	 * cases. If the matching row has no view or an unexpected holder, the method returns. The
	 * icons are then set at the next bind, where setSyncImageVisibility reads
	 * MainActivity._docIdToSyncWay.
	 */
	public void showNoteListSyncInfo(String DocID, boolean boolSyncwayUpload) {
		for (int position = 0, size = _itemList.size(); position < size; position++) {
			Item item = getItem(position);
			if (1 == item._type) {
				if (null != DocID && DocID.equals(item.getDocId())) {
						if (NoteListModeType.NoteListModeType_Normal == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _normalView.getItemView(position);
							if (v == null) {
								return;
							}
							NormalViewHolder holder = (NormalViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							NormalDocumentViewHolder docHolder = (NormalDocumentViewHolder) holder;
							if (boolSyncwayUpload) {
								docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
								docHolder._cabinetSync_Syncing.setVisibility(View.VISIBLE);
							} else {
								docHolder._cabinetSync_Waiting.setVisibility(View.VISIBLE);
								docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							}
							docHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						} else if (NoteListModeType.NoteListModeType_Detail == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _detailView.getItemView(position);
							if (v == null) {
								return;
							}
							DetailViewHolder holder = (DetailViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							DetailDocumentViewHolder docHolder = (DetailDocumentViewHolder) holder;
							if (boolSyncwayUpload) {
								docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
								docHolder._cabinetSync_Syncing.setVisibility(View.VISIBLE);
							} else {
								docHolder._cabinetSync_Waiting.setVisibility(View.VISIBLE);
								docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							}
							docHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						} else if (NoteListModeType.NoteListModeType_Simple == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _simpleView.getItemView(position);
							if (v == null) {
								return;
							}
							SimpleViewHolder holder = (SimpleViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							SimpleDocumentViewHolder docHolder = (SimpleDocumentViewHolder) holder;
							if (boolSyncwayUpload) {
								docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
								docHolder._cabinetSync_Syncing.setVisibility(View.VISIBLE);
							} else {
								docHolder._cabinetSync_Waiting.setVisibility(View.VISIBLE);
								docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							}
							docHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						}
				}
			}
		}
	}

	/**
	 * Hides the sync icons on one document's row. The simple grid uses INVISIBLE where the other
	 * grids use GONE, so simple rows keep their icon space.
	 */
	public void hideNoteListSyncInfo(String DocID) {
		for (int position = 0, size = _itemList.size(); position < size; position++) {
			Item item = getItem(position);
			if (1 == item._type) {
				if (null != DocID && DocID.equals(item.getDocId())) {
						if (NoteListModeType.NoteListModeType_Normal == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _normalView.getItemView(position);
							if (v == null) {
								return;
							}
							NormalViewHolder holder = (NormalViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							NormalDocumentViewHolder docHolder = (NormalDocumentViewHolder) holder;
							docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
							docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							docHolder._cabinetSyncWait.setVisibility(View.GONE);
						} else if (NoteListModeType.NoteListModeType_Detail == _NoteListMode){
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _detailView.getItemView(position);
							if (v == null) {
								return;
							}
							DetailViewHolder holder = (DetailViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							DetailDocumentViewHolder docHolder = (DetailDocumentViewHolder) holder;
							docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
							docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							docHolder._cabinetSyncWait.setVisibility(View.GONE);
						} else if (NoteListModeType.NoteListModeType_Simple == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _simpleView.getItemView(position);
							if (v == null) {
								return;
							}
							SimpleViewHolder holder = (SimpleViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							SimpleDocumentViewHolder docHolder = (SimpleDocumentViewHolder) holder;
							docHolder._cabinetSync_Waiting.setVisibility(View.INVISIBLE);
							docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							docHolder._cabinetSyncWait.setVisibility(View.INVISIBLE);
						}
				}
			}
		}
	}

	/*
	 * 1つのメニュー項目を選択したとき
	 * @see com.zenvitec.ui.MenuEventListener#onSelect(android.view.View, java.lang.Object, java.lang.Object)
	 */
	public void onSelect(View view, Object _menuKey, final Object param) {

		// param の種別により処理
		if (param instanceof Item) { // ノート一覧 のアイテム押下時

			// Menu results arrive here, and the param type picks the family. An Item means a row
			// context menu, DragContextMenuParam a folder drop, DragContextMenuParam2 a note drop,
			// and anything else (null) a toolbar or multi-select menu. _menuKey is always cast to
			// PopupCommand.
			Item currentItem = (Item)param;
			switch((PopupCommand)_menuKey) {
				case CABINET_EDIT_NOTE:
					if (1 == currentItem._type) {
						// "Edit" does not edit a template: a copy is made and opened as a new
						// note. CABINET_NOTETEMPLATE_EDIT below edits the template itself.
						if(isTemplate(currentItem._metadata)){
							// メタデータからテンプレートノートを判定し、テンプレートノートの場合は、コピーしてから編集状態に移る
							copyAndEditNoteAsNew(currentItem);
						}
						else{
							editNote(currentItem, false);
						}
					}
					break;
				case CABINET_VIEW_NOTE:      // コンテキストメニュー "閲覧で開く"
					editNote(currentItem, true);
					break;
				case EXPORT_ATDOC:
					if (1 == currentItem._type) {
						String driveID = currentItem.getDriveId();
						String docID = currentItem.getDocId();
						String title = getTitleString(currentItem);
						NoteItemInfo itemInfo = new NoteItemInfo(driveID, docID, title);
						MainActivity.exportAtDoc(_activity, itemInfo);
					}
					break;
				case CABINET_COPY_OPEN_NOTE:  // コンテキストメニュー "コピーして編集"
					copyAndEditNote(param);
					break;
				case CABINET_DELETE_NOTE:  // コンテキストメニュー "ノート削除"
					deleteNote(param);
					break;
				case CABINET_RESTORE_NOTE:  // コンテキストメニュー "復元"
					restoreNote(param);
					break;
				case CABINET_EDIT_TITLE:  // コンテキストメニュー "タイトル変更"
					editNoteTitle(param);
					break;
				case CABINET_EDIT_TAG:    //　コンテキストメニュー　"タグの設定"
					editNoteTag(param);
					break;
				case CABINET_COPY_NOTE:  // コンテキストメニュー "コピー"
					if (1 == currentItem._type) {
						// The copy and move pickers start from the displayed folder's tags.
						copyNotes(currentItem.getDriveId(), currentItem.getDocId(), _currentDisplayedFolder.getTags());
					}
					break;
				case CABINET_MOVE_NOTE:  // コンテキストメニュー "移動"
					if (1 == currentItem._type) {
						moveNotes(currentItem.getDriveId(), currentItem.getDocId(), _currentDisplayedFolder.getTags());
					}
					break;
				case CABINET_DUMP_NOTE_FOR_DEBUG:  // コンテキストメニュー "デバッグ出力"
					if (1 == currentItem._type) {
						String driveID = currentItem.getDriveId();
						String docID = currentItem.getDocId();
						String title = getTitleString(currentItem);
						NoteItemInfo itemInfo = new NoteItemInfo(driveID, docID, title);
						MainActivity.dumpNoteForDebug(_activity, itemInfo);
					}
					break;
				case CABINET_CREATE_FOLDER:  // コンテキストメニュー "フォルダを作成"
					if (2 == currentItem._type) {
						MainActivity.createNewFolder(_activity,
								(CabinetTreeItem) currentItem
										._content,
								_folderChangeEventListener);
					}
					break;
				case CABINET_FOLDER_NAME_SETTING: // コンテキストメニュー "フォルダ名を設定"
					if (2 == currentItem._type) {
						MainActivity.renameFolder(_activity,
								(CabinetTreeItem) currentItem
										._content,
								_folderChangeEventListener);
					}
					break;
				case CABINET_DELETE_FOLDER: // コンテキストメニュー "フォルダ削除"
					if (2 == currentItem._type) {
						MainActivity.deleteFolder(_activity,
								(CabinetTreeItem) currentItem
										._content,
								_folderChangeEventListener);
					}
					break;
				case CABINET_MOVE_FOLDER: // コンテキストメニュー "移動"
					if (2 == currentItem._type) {
						MainActivity.moveFolderForContextmenu(
								(CabinetTreeItem) currentItem
										._content);
					}
					break;
				case CABINET_IMPORT_NOTES:// コンテキストメニュー "インポート"
					if (2 == currentItem._type) {
						MainActivity.importNotes(_activity, (CabinetTreeItem) currentItem._content);
					}
					break;
				case CABINET_EXPORT_NOTES: // コンテキストメニュー "エクスポート"
					if (2 == currentItem._type) {
						MainActivity.exportNotes(_activity, (CabinetTreeItem) currentItem._content);
					}
					break;
				case CREATE_HOME_SHORTCUT: // コンテキストメニュー "ホームショートカット作成"
					createShortcutOnHome(currentItem);
					break;
				case WIDGET_ADD:  //コンテキストメニュー　"ウイジェットへの追加"
					createShortcutInWidget(currentItem);
					break;
				case WIDGET_REMOVE:  //コンテキストメニュー　"ウイジェットから削除"
					removeShortcutFromWidget(currentItem);
					break;
				case CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE:  //　コンテキストメニュー　"新しいテンプレートを作成"　(ノート)
					newNoteTemplateBasedOnNote(currentItem);
					break;
				case CABINET_NOTETEMPLATE_EDIT:  //　コンテキストメニュー　"編集"  (テンプレートノート)
					if(1 == currentItem._type){
						editNote(currentItem, false);
					}
					break;
				case CABINET_DRIVE_MEMBER:
					MainActivity.showDriveMember(_activity, currentItem.getDriveId(), currentItem.getGroupId());
					break;
				case CABINET_LEAVE_DRVIE:
					MainActivity.leaveDrive(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					break;
				case CABINET_CHECK_DRIVE_USAGE:  // コンテキストメニュー　"利用状況確認"
					MainActivity.checkDriveUsage(_activity, currentItem.getDriveId());
					break;
				case CABINET_RENAME_DRIVE:  // コンテキストメニュー　"ドライブ名変更"
					// A non-null group id selects renameClassBox instead of renameDrive.
					if(null != currentItem.getGroupId()){
						// 見本共有の場合は、クラスボックス名変更ダイアログを開く
						MainActivity.renameClassBox(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					}else{
						// 通常のドライブの場合
						MainActivity.renameDrive(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					}
					break;
				case CABINET_DELETE_DRIVE:  // コンテキストメニュー　"ドライブ削除"
					MainActivity.deleteDrive(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					break;
				case SHAREVIEW_ROOMINFO: // コンテキストメニュー "ルーム編集"
					NsShareViewCommand.handleCollaboRoomEdit(DvmDriveManager.getInstance().getDvmDocumentManager(
							currentItem.getDriveId()).getRoomId(currentItem.getDocId()));
					break;
				case CABINET_STAR_ADD: // コンテキストメニュー　スター登録
					handleStarInfoSettingForCurrentItem(currentItem, true);
					break;
				case CABINET_STAR_REMOVE: // コンテキストメニュー　スター削除
					handleStarInfoSettingForCurrentItem(currentItem, false);
					break;
				case CABINET_SCORE_LIST: // コンテキストメニュー 環状グラフ一覧
					handleScoreListForContextMenu(currentItem);
					break;
				case CABINET_SHARE_DRIVE_DISPLAY_SETTINGS: // コンテキストメニュー　表示・操作設定
					MainActivity.driveDisplaySettings(_activity, currentItem.getGroupId());
					break;
				case CABINET_REACQUISITION_SHARE_NOTE: // コンテキストメニュー　ノート再取得
					handleReacquisitionShareNote(currentItem);
					break;
				default:
					break;
			}
		} else if (param instanceof DragContextMenuParam) {
			switch((PopupCommand)_menuKey) {
				case DRAG_DROP_MOVE_FOLDER:
					{
						// A dropped folder is moved through the clipboard: it is put there as a
						// move, then pasted into the drop target.
						DragContextMenuParam dragContextMenuParam = (DragContextMenuParam)param;
						MainActivity.moveFolderForContextmenu(dragContextMenuParam._from);
						MainActivity.pasteForContextmenu(_activity, dragContextMenuParam._to, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
					}
					break;
			}
		} else if (param instanceof DragContextMenuParam2) {
			switch((PopupCommand)_menuKey) {
				case CABINET_COPY_NOTE:
					// Note drops use the same clipboard-then-paste route, with the source folder's
					// path and drive.
					DragContextMenuParam2 dragContextMenuParam2 = (DragContextMenuParam2)param;
					copyNoteForContextmenu(dragContextMenuParam2._fromDocIds, dragContextMenuParam2._from.getAbsPath(), dragContextMenuParam2._from.getDriveId());
					MainActivity.pasteForContextmenu(_activity, dragContextMenuParam2._to, dragContextMenuParam2._from, _folderChangeEventListener);
					break;
				case CABINET_MOVE_NOTE:
					DragContextMenuParam2 dragContextMenuParam3 = (DragContextMenuParam2)param;
					moveNoteForContextmenu(dragContextMenuParam3._fromDocIds, dragContextMenuParam3._from.getAbsPath(), dragContextMenuParam3._from.getDriveId());
					MainActivity.pasteForContextmenu(_activity, dragContextMenuParam3._to, dragContextMenuParam3._from, _folderChangeEventListener);
					break;
			}
		} else { // それ以外のとき(nullとか)
			switch((PopupCommand)_menuKey) {
				// These commands come from the multi-select toolbar menus, which pass null as
				// param.
				case CABINET_MULTISELECT_SELECT_ALL:
					changeMultiselectCheckVisibility(true);
					break;
				case CABINET_MULTISELECT_SELECT_NONE:
					changeMultiselectCheckVisibility(false);
					break;
				case CABINET_MULTISELECT_STAR_ADD: // コンテキストメニュー 複数項目を選択後のスター登録
					handleStarInfoSettingForMultiSelectItem(true);
					break;
				case CABINET_MULTISELECT_STAR_REMOVE: // コンテキストメニュー 複数項目を選択後のスター削除
					handleStarInfoSettingForMultiSelectItem(false);
					break;
				case CABINET_SCORE_LIST://  複数選択時の環状グラフ一覧
					handleScoreListForMultiSelect();
					break;
				case CABINET_COPY_NOTE: // コンテキストメニュー 複数項目を複数選択後のノートコピー
					copyNotes(
							_currentDisplayedFolder.getDriveId(),
							getSelectDocIds(),
							_currentDisplayedFolder.getTags());
				    break;
				case CABINET_EDIT_NOTE: // コンテキストメニュー 複数項目を選択後のノートオープン
					// Opens only the first selected note. The others are added to the
					// recently-used list first, each inserted at index 0, so selecting A, B and C
					// records C then B and opens A. Multi-select mode is then left.
					final ArrayList<NtMRUDocList.ItemBase> historyDocEntryList = new ArrayList<NtMRUDocList.ItemBase>();
					boolean isTop = true;
					// 最近使ったノートの履歴にも書き込み
					for (Item itemEntry : _multiSelectItems) {
						if (isTop) {
							isTop = false;
						} else {
							historyDocEntryList.add(0, new NtMRUDocList.MinItem(itemEntry.getDriveId(), itemEntry.getDocId(), false));
						}
					}
					if (!historyDocEntryList.isEmpty()) {
						NtMRUDocList.getInstance().addUsedDocs(historyDocEntryList);
					}

					// 最初の1つだけにする
					Item multiEditItem = _multiSelectItems.get(0);
					editNote(multiEditItem, false);
					changeMultiSelectMode(false);
					break;
				case CABINET_MOVE_NOTE: // コンテキストメニュー 複数項目を選択後のノート移動
					moveNotes(
							_currentDisplayedFolder.getDriveId(),
							getSelectDocIds(),
							_currentDisplayedFolder.getTags());
					break;
				case CABINET_ROOT_FOLDER: // コンテキストメニュー "ルートフォルダ移動"
					// Navigation entries: the click listener selects the special folder, and the
					// change listener reports it as opened.
					_folderClickListener.onFolderItemClick(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					break;
				case CABINET_ALL_FOLDER: // コンテキストメニュー "すべてのノート表示"
					_folderClickListener.onFolderItemClick(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO);
					_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO);
					break;
				case CABINET_EXPORT_NOTES: // コンテキストメニュー"エクスポート(選択したノート)"
					{
						String driveID = _currentDisplayedFolder.getDriveId();
						ArrayList<String> docIds = getSelectDocIds();
						NoteItemsInfo itemsInfo = new  NoteItemsInfo(driveID, docIds);
						MainActivity.exportNotes(_activity, itemsInfo);
					}
					break;
				case DISPLAY_PARTICIPATION_CODE:  // コンテキストメニュー　"見本参加コードの確認"
					CabinetTreeItem currentDriveitem = FolderTreeViewFragment.getCurrentFolder();
					String currentDriveID = currentDriveitem.getDriveId();
					MainActivity.displayParticipationCode(getActivity(), currentDriveID);
					break;
				case DENY_TO_PARTICIPATE_BOX: // コンテキストメニュー　"見本共有の停止"
					final CabinetTreeItem currentDriveitemForStopShare = FolderTreeViewFragment.getCurrentFolder();
					final String currentDriveIDForStopShare = currentDriveitemForStopShare.getDriveId();
					final FragmentActivity activity = getActivity();
					MainActivity.setAllowToParticipateBox(activity, currentDriveIDForStopShare, false);
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * 選択されたノートのdocIdのリストを取り出す
	 *
	 */
	private ArrayList<String> getSelectDocIds (){
		// Returns null, not an empty list, when nothing is selected. Callers either check for null
		// or run only with a selection.
		ArrayList<String> selectDocIds = null;
		if (null != _multiSelectItems) {
			if (0 != _multiSelectItems.size()) {
				selectDocIds = new ArrayList<String>();
				for (int i = 0, size = _multiSelectItems.size(); i < size; i++) {
		            String docID = _multiSelectItems.get(i).getDocId();
					selectDocIds.add(docID);
				}
			}
		}

		return selectDocIds;
	}

	/**
	 * Single-note entry point; wraps the id in a list.
	 */
	private void copyNotes(final String fromDriveId, String fromDocId, final List<String> fromTags) {

		ArrayList<String> fromDocIds = new ArrayList<String> ();
		fromDocIds.add(fromDocId);

		copyNotes(fromDriveId, fromDocIds, fromTags);
	}

	private void copyNotes(final String fromDriveId, final ArrayList<String> fromDocIds, final List<String> fromTags){

		// Asks for a destination. Copying into the same drive with the same tags shows an alert
		// and copies nothing. Otherwise the notes go on the clipboard with the source path and
		// drive and are pasted into a folder rebuilt from the chosen tags. The selection is then
		// cleared, but multi-select mode stays on.
		final ScSelectNote dlg = new ScSelectNote(R.string.Cabinet_Folder_Copy, null);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean completion) {
				if (completion) {
					String toDriveId = dlg.DriveID;
					List<String> toTags = dlg.Tags;

					// 同一ドライブ同一パスの場合はエラーにする
					if(SdUtils.isSameDrive(fromDriveId, toDriveId) && SdUtils.isSameTags(fromTags, toTags)){
						final String title =_res.getString(R.string.Cabinet_Msg_Could_Not_Copy_Same_Folder);
						CabinetUtils.showCabinetAlertDialog(_activity, title);
					}
					else{
						CabinetTreeItem targetFolder = CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);

						copyNoteForContextmenu(fromDocIds, SdUtils.pathFromTags(fromTags), fromDriveId);


						MainActivity.pasteForContextmenu(_activity, targetFolder, NoteListViewFragment.this._currentDisplayedFolder, _folderChangeEventListener);
						_multiSelectItems.clear();
					}

				}
			}
		});

		dlg.selectMode = ScSelectNote.Mode.CopyNote;
		dlg.setInitDriveId(fromDriveId ,fromTags);
		dlg.show(getFragmentManager(), "SelectNote");
	}

	private void moveNotes(String fromDriveId, String fromDocId, List<String> fromTags) {

		ArrayList<String> fromDocIds = new ArrayList<String>();
		fromDocIds.add(fromDocId);

		moveNotes(fromDriveId, fromDocIds, fromTags);

	}

	/**
	 * Same flow as copyNotes, but it marks the clipboard as a move and has no same-folder check.
	 */
	private void moveNotes(final String fromDriveId, final ArrayList<String> fromDocIds, final List<String> fromTags) {
		final ScSelectNote dlg = new ScSelectNote(R.string.Cabinet_Folder_Move, null);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean completion) {
				if (completion) {
					String toDriveId = dlg.DriveID;
					List<String> toTags = dlg.Tags;
					CabinetTreeItem targetFolder = CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);

					moveNoteForContextmenu(fromDocIds, SdUtils.pathFromTags(fromTags), fromDriveId);

					MainActivity.pasteForContextmenu(_activity, targetFolder, NoteListViewFragment.this._currentDisplayedFolder, _folderChangeEventListener);
					_multiSelectItems.clear();
				}
			}
		});

		dlg.selectMode = ScSelectNote.Mode.MoveNote;
		dlg.setInitDriveId(fromDriveId, fromTags);
		dlg.show(getFragmentManager(), "SelectNote");

	}
	private ArrayAdapter<Item> _simpleViewAdapter;
	private ViewTreeObserver.OnGlobalLayoutListener _simpleViewOnGlobalLayoutListener;

	// ノート発行ボタン用レイアウト
	private FrameLayout _normalLayout;
    // members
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

    /**
     * Selected document items, compared by docId. Created in onCreateView. It is cleared on
     * entering multi-select, after copy, move, delete and restore, and when the displayed folder
     * changes during multi-select.
     */
    private  ArrayList<Item> _multiSelectItems;

    @Override
    public boolean performCommand(NtCommand command, CmContext context)  {
        // Handles three commands. CMD_NEW_DOCUMENT is accepted without doing anything, so it
        // reports itself as handled; unknown commands return false. The tag-edit case casts the
        // activity to FolderTreeChangeEventListener.
        boolean result = true;
        switch (command){
            case CMD_CABINET_TAG_EDIT:
                MainActivity.showTagListDialog(getFragmentManager(), _activity, (FolderTreeChangeEventListener) _activity);
                break;
            case CMD_NEW_DOCUMENT:
                break;
            case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
                createDocumentFromDocumentTemplate(context);
                break;
            default:
                result =  false;
                break;
        }
        return result;
    }

    @Override
    public NtCommandManager getCommandManager() {
        return _commandManager;
    }

	// サイドメニューShareのアイコン
	private ImageButton _shareBtn;

	//アイテムサイズのベース
	private int thisViewWidth;

	private boolean _squeezeShare = false;// サイドメニュＯＮ・ＯＦＦの情報

	private ImageButton _newDriveBtn;

    // Multiselect
    private boolean _multiSelectMode = false;

    /**
     * Set by updateButtons from the displayed folder's type and read throughout to switch to trash
     * behaviour.
     */
    private boolean _isTrash = false;

	private void exportNote(final NtDocumentEditorForQuickEdit docEditor, String docName) {
		// Asks for an .atdoc target, then exports in the background. A password-protected note
		// must pass checkPassword first; cancelling ends with no message. A note with recordings
		// must download them all, otherwise an export error is shown. The result message is shown
		// asynchronously on the UI thread: success, the exporter's error text, or a generic error.
		// Whenever the background task runs, the editor is disposed in finally.
		try
		{
			docName = NtDocument.getDocumentTitleForFileName(docName);

			final MainActivity.FileSelectionAssistant fileSelection = new MainActivity.FileSelectionAssistant(".atdoc");
			final String preselect = fileSelection.getInitialDir();
			UiFileSelectDialog.selectFileForWrite(preselect,
					docName,
					fileSelection.getExtensions(),
					".atdoc",
					0,
					this.getFragmentManager(),
					new UiFileSelectDialog.IFileSelectionResult()
					{

						@Override
						public void fileSelected(final File _filePath, final File baseDir)
						{
							fileSelection.saveInitialDir(baseDir);

							try
							{
								CmTaskManager.getInstance().runOnBackground(new Runnable() {
									@Override
									public void run() {

										String uiMessage = null;
										try
										{
											final StringBuffer errorMessage = new StringBuffer();
											PBE pbe = null;

											{
												final String hashedPassword = docEditor.getHashedPassword();
												if ( hashedPassword != null ) {
													try { pbe = UiPasswordDialog.checkPassword(hashedPassword); } catch(final Exception e) {
														CmLog.error(e);
														throw new CmException("fatal error during checking pwd.", e);
													}
													if ( pbe == null ) {
														// Thrown with the cancel code, which the catch below
														// recognizes in order to leave without any message.
														throw new CmException("AP0029", "authentication is canceled.",
																		NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
													}
												}
											}

											boolean toSend = true;

											if( DvmUtil.hasVoice(docEditor.getDriveID(), docEditor.getDocumentID()) ) {
												if( !VcRecordingsManager.downloadDownloadableRecordings(docEditor.getModelManager().getRootModel()) ) {
													toSend = false;
												}
											}


											boolean isSynced = false;
											if( !toSend ) {
												// ダウンロード判別結果、エラーメッセージ
												uiMessage = CmUtils.loadString(R.string.Msg_ExportError);
											}
											else {
												isSynced = docEditor.isCollabo();

												// The attachment tickets and the included-recordings
												// option make the exported file carry the note's
												// recordings.
												final Map<String, Object> voiceMessageConvOptions = new HashMap<String, Object>();
												voiceMessageConvOptions.put("attachmentTickets", NtDocument.attachmentTicketsForExportingAsHayabusadoc(docEditor.getModelManager().getRootModel(), true, null, true, null));
												voiceMessageConvOptions.put("included-recordings", VcRecordingsDef.VcConvOption.INCLUDED);

												final boolean exported = NtDocument.exportAsHayabusadoc(voiceMessageConvOptions,
														docEditor.getModelManager(),
														true,
														_filePath,
														null,
														errorMessage,
														pbe,
														null,
														isSynced,
														true);
												if ( exported ) {
													uiMessage = CmUtils.loadString(R.string.Msg_ExportSuccess);
												} else {

													// The exporter's own message is preferred when it
													// wrote one.
													if( errorMessage.length() > 0 ) {
														uiMessage = errorMessage.toString();
													}
													else {
														uiMessage = CmUtils.loadString(R.string.Msg_ExportError);
													}
												}
											}
										}
										catch( Throwable t )
										{
											if( t instanceof CmException ) {
												CmException ce = (CmException)t;
												int errorCode = ce.getCode();
												if( errorCode == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue() ) {
													return;
												}
											}

											CmLog.error(t, "NoteListViewFragment#exportNote: caught an unexpected exception." );
											uiMessage = CmUtils.loadString(R.string.Msg_ExportError);
										}
										finally
										{
											if ( docEditor != null ) docEditor.dispose();
										}

										if( uiMessage != null ) {
											final String errorMsg = uiMessage;
											CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

												@Override
												public void run() {
													CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), errorMsg, CmUtils.loadString( com.zenvitec.video.R.string.app_name ), null);
												}
											});
										}

									}
								});

							}
							catch(final Throwable t )
							{
								CmLog.error(t);
							}



						}

					});
		}
		catch( final Exception e )
		{
			CmLog.error(e);
		}
	}

	private void createShortcutOnHome(Item item)
	{
		// Creates a home shortcut: folders by label, notes by title plus the row thumbnail bitmap
		// from getThumbnailImage. Other item types are ignored.
		switch(item._type)
		{
			case 2:	// folder
			{
				CabinetTreeItem folder = (CabinetTreeItem)item._content;
				ShortcutManager.createFolderShortcutOnHome(folder, folder.getLabelName());
				break;
			}

			case 1:	// note
			{
				final String title = getTitleString(item);
				final Bitmap bitmap = getThumbnailImage(item);

				ShortcutManager.createOpenShortcutOnHome(item.getDocId(), title, bitmap);
			}
			break;
		}
	}

	private void createShortcutInWidget(Item item)
	{
		// Widget shortcuts: folders are registered by unique path and label, notes by doc id and
		// title. The removal method below identifies folders by absolute path.
		switch(item._type)
		{
			case 2:	// folder
			{
				CabinetTreeItem folder = (CabinetTreeItem)item._content;
				ShortcutManager.createFolderShortcutInWidget(folder.getUniquePath(), folder.getLabelName());
				break;
			}

			case 1:	// note
			{
				final String title = getTitleString(item);
				ShortcutManager.createOpenShortcutInWidget(item.getDocId(), title);
			}
			break;
		}
	}

	private void removeShortcutFromWidget(Item item)
	{
		switch(item._type)
		{
			case 2:	// folder
			{
				ShortcutManager.removeShortcutFromWidget("Folder", ( ( CabinetTreeItem )item._content ).getAbsPath());
				break;
			}
			case 1:	// note
			{
				ShortcutManager.removeShortcutFromWidget("Open", item.getDocId());
			}
			break;
		}
	}

	//********************************************************************
	//! AdapterView.OnItemLongClickListener interface
	
	/**
		@see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	*/
	@Override
	public boolean onItemLongClick( final AdapterView<?> adapterview, final View view, final int position, final long id)
	{
		// During a detail-grid drag, long clicks are consumed and ignored. Only documents and
		// folders get a context menu; all other items return false.
		if( _detailView != null && _detailView._dragging ) {
			return true;
		}

		final Item item = getItem(position);
		if ( item == null )
			return false;

		switch( item._type ) {
			case 1:	// note
				showItemContextMenu(view, item);
				return true;
			case 2:	// folder
				showItemContextMenu(view, item);
				return true;
		}
		
		return false;
	}

	//********************************************************************
	//! ContextMenu
	
	private void showItemContextMenu(final View view, final Item currentItem)
	{
		// Builds the context menu from the item type, the trash state, the teacher role, feature
		// flags and the displayed folder, then asks a CabinetActivityInterface host to show it at
		// the view's on-screen rectangle. Choices come back to onSelect with the item as param.
		// The permission expressions below give teachers every entry; for other users they depend
		// on the drive and on feature switches.
		Rect	rect = new Rect( 0, 0, 0, 0 );
		final							ArrayList<UiMenuItem>	menuitems	= new							ArrayList<UiMenuItem>();

		if( 1 == currentItem._type )
		{// クリックされたのがノート

			// In the trash, only restore and permanent delete are offered.
			if(_isTrash)
			{
				menuitems.add(new UiMenuItem(PopupCommand.CABINET_RESTORE_NOTE,				currentItem, R.string.Cabinet_Restore));
				menuitems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE,				currentItem, R.string.Cabinet_ContextMenu_Delete));
			}
			else {
				final boolean shareNote = isShareNote( currentItem._metadata );

				if( isTemplate(currentItem._metadata) == true ) {
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_NOTETEMPLATE_EDIT,		currentItem,
							R.string.CABINET_EDIT_NOTESTYLE2));
				}
				else if( shareNote == false ) {

					menuitems.add(new UiMenuItem(PopupCommand.CABINET_VIEW_NOTE,				currentItem, R.string.CabinetSdContextMenu_OpenAsReadOnly));

					// "Copy and edit" and "new template" need a teacher, the student classbox-edit
					// feature, or a local folder (no drive id).
					final boolean isAvailable =
							ScSchoolManager.sharedInstance().isTeacher() ||
									NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
									_currentDisplayedFolder.getDriveId() == null;

					if( isAvailable ) {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_COPY_OPEN_NOTE,			currentItem, R.string.Cabinet_ContextMenu_CopyNote));
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE,		currentItem, R.string.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE));
					}
				}

				String driveGroupId = CabinetUtils.getDriveGroupId(_currentDisplayedFolder.getDriveId());
				// Teachers always get delete. For other users both parts must hold: the drive has
				// no group id and the folder is local.
				boolean isAvailable = (ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) &&
						(ScSchoolManager.sharedInstance().isTeacher() || _currentDisplayedFolder.getDriveId() == null);

				if(isAvailable)
				{
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE,				currentItem, R.string.Cabinet_ContextMenu_Delete));
				}

				// Folder-type rules use the tree's current folder, while the drive rules use
				// _currentDisplayedFolder.
				CabinetTreeItem.Type nodeType = FolderTreeViewFragment.getCurrentFolder().getType();

				if( nodeType != CabinetTreeItem.Type.TEMPLATE ) {
					isAvailable =
							ScSchoolManager.sharedInstance().isTeacher() ||
									NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote);

					if(isAvailable && ( shareNote == false ) ) {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE,				currentItem, R.string.ContextMenu_Copy));
					}

					// Move is offered only inside real folders of a drive that supports folders,
					// not in the all-notes or template views.
					if(nodeType != CabinetTreeItem.Type.ALL_NOTE &&
							nodeType != CabinetTreeItem.Type.TEMPLATE &&
							CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId()) )
					{
						isAvailable =
								(ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) &&
										(ScSchoolManager.sharedInstance().isTeacher() ||
												NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
												_currentDisplayedFolder.getDriveId() == null);

						if(isAvailable) {
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE,			currentItem, R.string.Cabinet_Folder_Move));
						}
					}
				}

				isAvailable = (ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null);
				if(isAvailable) {
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_EDIT_TITLE,				currentItem, R.string.Cabinet_ContextMenu_Edit_Title));
				}

				// Export needs a non-share note, the CabinetExport feature, and the send-by-file
				// restriction switched off.
				if( (shareNote == false)
					&& NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)
					&& !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile) )
				{// export機能
					menuitems.add(new UiMenuItem(PopupCommand.EXPORT_ATDOC,				currentItem, R.string.Menu_ExportNote));
				}

				if(NtFeatureManager.getInstance().isAvailable(NtFeature.Star) )
				{// コンテキストメニュー：スター付け
					if ( this.isDisplayPriority(currentItem._metadata) ) {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_STAR_REMOVE,	currentItem, R.string.Cabinet_Multiselect_Star_Remove));
					} else {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_STAR_ADD,		currentItem, R.string.Cabinet_Multiselect_Star_Add));
					}
				}

				// Teachers get a score list for share notes in a drive, and any user gets
				// reacquisition for share notes in a drive.
				if((currentItem.getDriveId() != null) && ScSchoolManager.sharedInstance().isTeacher() && shareNote )
				{
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_SCORE_LIST,    currentItem, R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORELIST));
				}

				if((currentItem.getDriveId() != null) && shareNote)
				{
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_REACQUISITION_SHARE_NOTE,	currentItem,
							R.string.REACQUISITION_SHARE_NOTE));
				}

				final	ArrayList<UiMenuItem>	subMenuItems	= new	ArrayList<UiMenuItem>();
				// The widget entry appears only when a widget exists and the note is a plain atdoc
				// or a share note. It is grouped under an "others" submenu, which is added only
				// when it is not empty.
				if( ShortcutManager.isWidgetExist() ==true
					&& ("application/vnd.zenvitec.model.atdoc".equals(getMimeType(currentItem._metadata))
						|| shareNote) )
				{
						if(ShortcutManager.isInWidget("Open", currentItem.getDocId()))
						{
							subMenuItems.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE,				currentItem, R.string.ContextMenu_RemoveFromWidget));
						} else {
							subMenuItems.add(new UiMenuItem(PopupCommand.WIDGET_ADD,				currentItem, R.string.ContextMenu_AddToWidget));
						}


				}

				if(subMenuItems.size() > 0)
				{
					menuitems.add(new UiMenuItem(subMenuItems, R.string.ContextMenu_TextUnitOthers, 0, 0));
				}
			}
		}
		else if( 2 == currentItem._type )
		{// クリックされたのがフォルダ

			{// フォルダ機能
				
				// Folder menus depend on the drive's group id and on the folder's type.
				String driveGroupId = CabinetUtils.getDriveGroupId(currentItem.getDriveId());
				CabinetTreeItem driveItem = (CabinetTreeItem)currentItem._content;
				CabinetTreeItem.Type type = driveItem.getType();

				// the cases are ordinals of CabinetTreeItem.Type
				switch(type.ordinal())
				{
					case 13:

						if(ScSchoolManager.sharedInstance().isTeacher())
						{
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_SHARE_DRIVE_DISPLAY_SETTINGS,	currentItem,
									R.string.CABINET_VISIBLE_SELECT_CONTEXTMENU));
						}

						break;

					case 4:
					case 8:

						if((ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) )
						{
							if(CabinetCommandManager.isEnableMakeFolder((CabinetTreeItem)currentItem._content)) {
								menuitems.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER,			currentItem,
										R.string.Cabinet_ContextMenu_CreateFolder));
								menuitems.add(new UiMenuItem(PopupCommand.CABINET_FOLDER_NAME_SETTING,	currentItem,
										R.string.Folder_Name_Setting_Menu));
							}
						}

						// Deleting a folder needs a teacher or a local folder.
						if( ( ScSchoolManager.sharedInstance().isTeacher() || currentItem.getDriveId() == null ) ) {
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_FOLDER,		currentItem, R.string.Cabinet_ContextMenu_Delete));
						}

						break;

					case 11:
					case 6:
					case 7:

						if((ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) )
						{
							if(CabinetCommandManager.isEnableMakeFolder((CabinetTreeItem)currentItem._content)) {
								menuitems.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER,			currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
							}
						}

						// Drive-like entries always get the member list; rename and delete go into
						// a submenu.
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_DRIVE_MEMBER,		currentItem, R.string.CabinetSdContextMenu_MemberList));

						final ArrayList<UiMenuItem> subMenuItems = new ArrayList<UiMenuItem>();



						// Rename and delete need a teacher who administers the drive, and are not
						// offered for CRBOX_CLASS. For CRBOX_CLASS, an administrator account
						// according to the stored user info gets rename only.
						if ( DvmDriveManager.getInstance().getDriveById(currentItem.getDriveId()).isAdmin()
								&& type != CabinetTreeItem.Type.CRBOX_CLASS
								&& ScSchoolManager.sharedInstance().isTeacher() )
						{
							subMenuItems.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE,		currentItem, R.string.CabinetSdContextMenu_EditDriveName));
							subMenuItems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_DRIVE,		currentItem, R.string.CabinetSdContextMenu_DeleteDrive));

						}

						if(type == CabinetTreeItem.Type.CRBOX_CLASS) {
							final CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
							final boolean isAdmin = ( userInfo != null ? userInfo.isAdmin : false);
							if( isAdmin ) {

								subMenuItems.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE,		currentItem,
										R.string.CabinetSdContextMenu_EditDriveName));
							}
						}

						if(subMenuItems.isEmpty() == false )
						{
							menuitems.add(new UiMenuItem(subMenuItems, R.string.CabinetSdContextMenu_DriveOperations, 0, 0));
						}

						break;

					default:
						break;
				}
				
				// Export is offered for local and shared-drive folders that contain at least one
				// atdoc note, and import only for local folders. Both depend on CabinetExport.
				switch(type) {
					case SHARED_DRIVE_FOLDER:
					case LOCAL_FOLDER: {

						if(NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport) && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile))
						{// コンテキストメニュー：フォルダエクスポート(Feature.CabinetExportに準ずる)

							if( ((CabinetTreeItem)currentItem._content).existNote("application/vnd.zenvitec.model.atdoc")) {

								menuitems.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES,				currentItem,
										R.string.Menu_ExportNote));
							}
						}
					}
				}

				switch(type) {

					case LOCAL_FOLDER: {
						if(NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_IMPORT_NOTES,				currentItem,
									R.string.Menu_ImportNote));
						}
					}
				}

				if(ShortcutManager.isWidgetExist() ==true )
				{
					if(ShortcutManager.isInWidget("Folder", ((CabinetTreeItem)currentItem._content).getAbsPath()))
					{
						menuitems.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE,				currentItem, R.string.ContextMenu_RemoveFromWidget));
					} else {
						menuitems.add(new UiMenuItem(PopupCommand.WIDGET_ADD,				currentItem, R.string.ContextMenu_AddToWidget));
					}
				}
			}
		}

		view.getGlobalVisibleRect(rect);
		if(_activity instanceof CabinetActivityInterface)
		{
			((CabinetActivityInterface)_activity).ShowContextMenu(menuitems, this, rect);
		}
	}

	private void showDragContextMenu(final View view, DragContextMenuParam param)
	{
		// Folder drops offer only "move". It is available to teachers, when the target has no
		// drive, or with the student classbox-edit feature. The menu appears only when the host is
		// MainActivity.
		Rect	rect = new Rect( 0, 0, 0, 0 );
		final							ArrayList<UiMenuItem>	menuitems	= new							ArrayList<UiMenuItem>();

		boolean isAvailable =
				ScSchoolManager.sharedInstance().isTeacher() ||
						param._to.getDriveId() == null ||
						NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
						param._to.getDriveId() == null;



		if(isAvailable)
		{
			menuitems.add(new UiMenuItem(PopupCommand.DRAG_DROP_MOVE_FOLDER,								param, R.string.Cabinet_Folder_Move));
		}

		view.getGlobalVisibleRect(rect);

		if(_activity instanceof MainActivity)
		{
			((MainActivity)_activity).ShowContextMenu(menuitems, this, rect);
		}
	}

	private void showDragContextMenuForNote(final View view, DragContextMenuParam2 param)
	{
		Rect	rect = new Rect( 0, 0, 0, 0 );
		final							ArrayList<UiMenuItem>	menuitems	= new							ArrayList<UiMenuItem>();

		// Copy needs a teacher, the student edit feature, or both folders being local, and it is
		// withheld for share notes; only the first dragged doc's metadata is checked. Move depends
		// on whether the target allows folder creation.
		boolean isAvailable =
				( ScSchoolManager.sharedInstance().isTeacher() ||
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
					( param._to.getDriveId() == null && param._from.getDriveId() == null ) );


		if(isAvailable)
		{
			final boolean	shareNote = isShareNote( DvmDriveManager.getInstance().getDvmDocumentManager( param._from.getDriveId() ).getDocumentInfo( param._fromDocIds.get(0) ) );
			if( shareNote == false )
			{
				menuitems.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE,			param, R.string.ContextMenu_Copy));
			}
		}

		isAvailable = CabinetCommandManager.isEnableMakeFolder( param._to );
		if(isAvailable)
		{
			menuitems.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE,			param, R.string.Cabinet_Folder_Move));
		}

		view.getGlobalVisibleRect(rect);

		if(_activity instanceof MainActivity)
		{
			((MainActivity)_activity).ShowContextMenu(menuitems, this, rect);
		}
	}

    private void prepareShareButton() {
        // The share filter starts from the stored MMJNtCabinetDispNoteType. A tap flips
        // _squeezeShare, stores the new ordinal, swaps the button image and reloads the list.
        // While _squeezeShare is true, getItemList passes the share MIME type as a filter. If the
        // layout lacks the button, nothing is wired.
        _shareBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_share_button);
        if (_shareBtn == null) return;

        // 前回、共有のみ表示で終了していたか・デザインも
        _userDefaults = NtUserDefaults.getInstance();
        _squeezeShare = false;
        MvDispNoteType type = MvDispNoteType.values()[_userDefaults.getIntValue("MMJNtCabinetDispNoteType",
                MvDispNoteType.MvDispNoteType_Normal.ordinal())];
        if (type == MvDispNoteType.MvDispNoteType_ShareOnly) {
            _squeezeShare = true;
        }

        _shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _userDefaults = NtUserDefaults.getInstance();
                if (_squeezeShare) {
                    changeShareBtnImage(getActivity(), _shareBtn, false);
                    _userDefaults.setValue("MMJNtCabinetDispNoteType",MvDispNoteType.MvDispNoteType_Normal.ordinal());
                } else {
                    changeShareBtnImage(getActivity(), _shareBtn, true);
                    _userDefaults.setValue("MMJNtCabinetDispNoteType",MvDispNoteType.MvDispNoteType_ShareOnly.ordinal());
                }
                _squeezeShare = !_squeezeShare;
                update(_currentDisplayedFolder, true);
            }
        });
        // _squeezeShareで、デフォルトの表示が内包されているため、そのデザインをセット
        changeShareBtnImage(getActivity() , _shareBtn, _squeezeShare);
    }

    private void prepareSearchButton() {
        // Search is a MainActivity menu, so other hosts get no handler.
        if (!(_activity instanceof MainActivity)) return;
        final MainActivity mainActivity = (MainActivity)_activity;

        View searchBtn = _rootView.findViewById(R.id.cabinet_search_button);
        if (searchBtn != null) {
            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    mainActivity.openSearchMenu(view);
                }
            });
        }
    }

    public void changeShareBtnImage(final FragmentActivity activity, ImageButton shareBtn, boolean bON) {
        // Tablet buttons are 37 dp wide; other devices use 48 dp plus a 10 dp left margin. The
        // image is chosen by device class and by on/off state.
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Resources res = activity.getResources();
        params.width = (int)CmUtils.dipToPx(37);
        if (CmUtils.isTabletSize(getActivity()) == false) {
            params.width = (int)CmUtils.dipToPx(48);
            params.leftMargin = (int)CmUtils.dipToPx(10);
        }
        shareBtn.setLayoutParams(params);
        if (CmUtils.isTabletSize(getActivity()) == true) {
            if (bON) {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_on));
            } else {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_off));
            }
        } else {
            if (bON) {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_phone_on));
            } else {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_phone_off));
            }
        }
    }

    private void prepareMultiSelectButton() {
        // Finds the multi-select toolbar controls and wires them. Entering multi-select clears the
        // previous selection and reloads; while multi-select is on, getItemList omits folders and
        // the new-note row. Cancel leaves the mode and reloads. The select, star and "etc" buttons
        // open action menus whose commands reach onSelect with a null param.
        _multiSelectBtn   = (UiButton)_rootView.findViewById(R.id.cabinet_multiselect_button);
        _multiSelectCancelBtn   = (UiButton)_rootView.findViewById(R.id.cabinet_multiselect_cancel_button);
        _multiSelectDeleteBtn   = (Button)_rootView.findViewById(R.id.cabinet_multiselect_delete_button);
        _multiSelectSelectBtn   = (UiButton)_rootView.findViewById(R.id.cabinet_multiselect_select_button);
        _multiSelectStarBtn   = (UiButton)_rootView.findViewById(R.id.cabinet_multiselect_star_button);
        _multiSelectEtcBtn   = (UiButton)_rootView.findViewById(R.id.cabinet_multiselect_etc_button);
        _multiSelectRevertBtn   = (UiButton)_rootView.findViewById(R.id.cabinet_multiselect_revert_button);
        
        _normalLayout       = (FrameLayout)_rootView.findViewById(R.id.cabinet_normal_layout);
        _multiselectLayout  = (FrameLayout)_rootView.findViewById(R.id.cabinet_multiselect_layout);

        _multiSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeMultiSelectMode(true);

                // マルチ選択ボタンが押されたときは前のアイテムリストをクリアする
                _multiSelectItems.clear();
                update(_currentDisplayedFolder, true);

            }
        });
        _multiSelectCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeMultiSelectMode(false);
                update(_currentDisplayedFolder,true);
            }
        });
        if (_multiSelectDeleteBtn != null) {
            _multiSelectDeleteBtn.setEnabled(false);
            _multiSelectDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleMultiDeleteButtonTap();
                }
            });
        }
        if (_multiSelectSelectBtn != null) {
            _multiSelectSelectBtn.setEnabled(false);
            _multiSelectSelectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
                    items.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_SELECT_ALL, null,
                                             R.string.Cabinet_Multiselect_Select_All,
                                             R.drawable.mnu_icon_select_note,
                                             R.drawable.mnu_icon_select_note));
                    items.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_SELECT_NONE, null,
                                             R.string.Cabinet_Multiselect_Select_None,
                                             R.drawable.mnu_icon_unselect,
                                             R.drawable.mnu_icon_unselect));
                    MainActivity.showActionMenu(_activity, items, NoteListViewFragment.this, view);
                }
            });
        }
        if (_multiSelectStarBtn != null) {
            _multiSelectStarBtn.setEnabled(false);
            _multiSelectStarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();

                    items.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_STAR_ADD, null,
                                             R.string.Cabinet_Multiselect_Star_Add,
                                             R.drawable.mnu_icon_add_star,
                                             R.drawable.mnu_icon_add_star));
                    items.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_STAR_REMOVE, null,
                    		R.string.Cabinet_Multiselect_Star_Remove,
                    		R.drawable.mnu_icon_remove_star,
                    		R.drawable.mnu_icon_remove_star));
                    MainActivity.showActionMenu(_activity, items, NoteListViewFragment.this, view);
                }
            }); 
        }
        if (_multiSelectEtcBtn != null) {
            _multiSelectEtcBtn.setEnabled(false);
            _multiSelectEtcBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
                    boolean	isShareNote = false;
                    boolean	isTemplate = false;

                    // 選択したItem中の特殊Note種別を調べる
                    for (Item item : _multiSelectItems) {
                        // The scan stops as soon as both a share note and a template have been
                        // found.
                        if (item == null) continue;

                        if (isShareNote == false && isShareNote(item._metadata)) {
                            isShareNote = true;
                            if (isTemplate) break;
                        }
                        if (isTemplate == false && isTemplate(item._metadata)) {
                            isTemplate = true;
                            if (isShareNote) break;
                        }
                    }

                    // 選択したItem中のNote種別に従って有効ボタンを決定する
                    boolean shouldShowHistoryTab = false;
                    if (!NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableHistoryTab)) {
                        shouldShowHistoryTab = _userDefaults.getBoolValue("MMJNtHistoryBarShow",false);
                    }
                    // Edit is offered only when no template is selected and either the history tab
                    // is on, on a tablet, or at most one note is selected. With three notes
                    // selected on a phone there is no edit entry.
                    if (isTemplate == false
                            && ((shouldShowHistoryTab && CmUtils.isTabletSize(getActivity())) || // histroyタブが有効か？
                                _multiSelectItems.size() <= 1)) // 複数選択時は編集できない （histroyタブ無効時）
                    {
                        items.add(new UiMenuItem(PopupCommand.CABINET_EDIT_NOTE, null,
                                                R.string.Cabinet_ContextMenu_Edit,
                                                R.drawable.mnu_icon_open_note,
                                                R.drawable.mnu_icon_open_note));
                    }
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
                        if (!isShareNote && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile)) {
                            items.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES, null,
                                    R.string.Cabinet_Multiselect_Export_Button_Label,
                                    R.drawable.mnu_icon_send_anytime,
                                    R.drawable.mnu_icon_send_anytime));
                        }
                    }
                    if (FolderTreeViewFragment.getCurrentFolder().getType() != CabinetTreeItem.Type.TEMPLATE) {
                        // テンプレートフォルダ以外の場合

                        // コピー
                        boolean isEnableCopy = ScSchoolManager.sharedInstance().isTeacher()
                                || NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote);
                        if (isEnableCopy && !isShareNote) {
                            items.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE, null,
                                    R.string.Cabinet_Folder_Copy,
                                    R.drawable.mnu_icon_copy_note,
                                    R.drawable.mnu_icon_copy_note));
                        }

                        // 移動
                        if ((ScSchoolManager.sharedInstance().isTeacher() // 教員であるか
                                || FolderTreeViewFragment.getCurrentFolder().getGroupId() == null) // 自分のフォルダ
                                && FolderTreeViewFragment.getCurrentFolder().getType() != CabinetTreeItem.Type.ALL_NOTE
                                && CabinetCommandManager.isEnableMakeFolder(FolderTreeViewFragment.getCurrentFolder())
                                && CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId())) {
                            // Move needs a teacher or a folder without a group id, a folder other
                            // than all-notes in which folders can be created, and a drive that
                            // supports folders.
                            items.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, null,
                                    R.string.Cabinet_Folder_Move,
                                    R.drawable.mnu_icon_move_note,
                                    R.drawable.mnu_icon_move_note));
                        }

                        // 成績一覧
                        if (_currentDisplayedFolder.getDriveId() != null
                                && ScSchoolManager.sharedInstance().isTeacher()
                                && isSelectedShareNoteOnly()) {
                            // The score list is for teachers in a drive, when every selected note
                            // is a share note.
                            items.add(new UiMenuItem(PopupCommand.CABINET_SCORE_LIST, null,
                                    R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORELIST,
                                    R.drawable.mnu_icon_school_scorelist,
                                    R.drawable.mnu_icon_school_scorelist));
                        }
                    }
                    if (items.size() > 0) {
                        MainActivity.showActionMenu(_activity, items, NoteListViewFragment.this, view);
                    }
                }
            });
        }
        if (_multiSelectRevertBtn != null) {
            _multiSelectRevertBtn.setEnabled(false);
            _multiSelectRevertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores every selected note through the displayed drive's manager and
                    // collects the titles, comma-separated, into one log entry (operation 414).
                    // Each restored note's tags are emptied, then the selection is cleared and the
                    // list reloads. The individual restore results are not checked. A CmException
                    // stops the loop and is logged.
                    DvmDocumentManager dvmMgr = null;

                    // DocumentManager を取得
                    DvmDriveManager driveMgr = DvmDriveManager.getInstance();
                    String driveId = _currentDisplayedFolder == null ? null : _currentDisplayedFolder.getDriveId();
                    dvmMgr = driveMgr.getDvmDocumentManager(driveId);

                    // ゴミ箱からノートを取り戻す
                    try {
                        StringBuilder sb = new StringBuilder();
                        int size = _multiSelectItems.size();
                        for (int i=0; i<size; i++) {
                            String docId = _multiSelectItems.get(i).getDocId();
                            dvmMgr.restoreDocumentFromTrash(docId);
                            String title = dvmMgr.getDocumentInfo(docId).getTitle();
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(title);

                            // 復元したノートのタグを外す
                            List<Object> tags = dvmMgr.getTagNameListForDocument(docId);
                            CmLog.debug("beforeTags = %s", tags);
                            if (tags.size() > 0
                                    && dvmMgr.setTagToDocument(docId, new ArrayList<>()).succeeded()) {
                                CmLog.debug("afterTags = %s", dvmMgr.getTagNameListForDocument(docId));
                            }
                        }

                        CabinetUserUtils.logOperation(414,
                                                      String.format("[ %s ] : %s",
                                                              CabinetUtils.getDriveName(driveId),
                                                              sb.toString()));

                        // 選択リストをクリアし、再表示
                        _multiSelectItems.clear();
                        update(_currentDisplayedFolder,true);
                    } catch (CmException e) {
                        CmLog.error(e, "[NoteListViewFragment] :: ERROR restoreNote:");
                    }
                }
            });
        }
    }

    /**
     * Returns false for an empty selection; otherwise true only if every entry is non-null and a
     * share note.
     */
    boolean isSelectedShareNoteOnly() {
        if (_multiSelectItems.size() == 0) {
            return false;
        }
        for (Item item : _multiSelectItems) {
            if (item == null || !isShareNote(item._metadata)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Confirms deletion of the selection. In the trash each note is deleted permanently; elsewhere
     * it is moved to the trash, its title is logged and its tags are stripped. The loop stops at
     * the first failure, and the notes handled before it still count. The selection is cleared
     * either way, and the list reloads only if at least one note succeeded. Example: three
     * selected and the second fails. The first is processed, needsUpdate is true, the third is
     * untouched and the list reloads.
     */
    private void handleMultiDeleteButtonTap(){
        AlertDialog.Builder builder = CmUtils.createAlertDialog(_activity);
        builder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));

        String driveId = _currentDisplayedFolder.getDriveId();
        String msg;
        if(_isTrash){
            msg = _res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete);
        } else {
            ArrayList<String> items = new ArrayList<String>();
            for (Item item : _multiSelectItems) {
                items.add(item.getDocId());
            }
            msg = CabinetUtils.prepareDeleteNoteMessage(true, driveId, items, null);
        }
        builder.setMessage(msg);

        builder.setPositiveButton(_res.getString(R.string.Msg_YES),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface d, int w){
                                          // Flag set inside the loop and read after it.
                                          MutableBoolean needsUpdate = new MutableBoolean(false);
                                          DvmDocumentManager dvmMgr = null;

                                          // DocumentManager を取得
                                          DvmDriveManager driveMgr = DvmDriveManager.getInstance();
                                          String driveId = _currentDisplayedFolder == null ? null : _currentDisplayedFolder.getDriveId();
                                          dvmMgr = driveMgr.getDvmDocumentManager(driveId);

                                          // ノート削除
                                          StringBuilder sb = new StringBuilder();
                                          for (Item item : _multiSelectItems) {
                                              if (item == null) continue;
                                              if (1 != item._type) continue;

                                              DvmDocumentManagerResult dvmResult;
                                              if (_isTrash) {
                                                  dvmResult = dvmMgr.deleteDocument(item.getDocId());
                                              } else {
                                                  dvmResult = dvmMgr.moveDocumentToTrash(item.getDocId());
                                              }
                                              if (!dvmResult.succeeded()) {
                                                  CabinetUtils.dvmErrorAnalize(_activity,dvmResult);
                                                  break;
                                              }
                                              if (!_isTrash) {
                                                  String title = dvmMgr.getDocumentInfo(item.getDocId()).getTitle();
                                                  if (sb.length() != 0) {
                                                      sb.append(",");
                                                  }
                                                  sb.append(title);
                                              }

                                              // ゴミ箱へ移動したノートのタグを外す
                                              String docId = item.getDocId();
                                              List<Object> tags = dvmMgr.getTagNameListForDocument(docId);
                                              CmLog.debug("beforeTags = %s", tags);
                                              if (tags.size() > 0 && !_isTrash) {
                                                  DvmDocumentManagerResult tagResult = dvmMgr.setTagToDocument(docId, new ArrayList<>());
                                                  if (!tagResult.succeeded()) {
                                                      CabinetUtils.dvmErrorAnalize(_activity,tagResult);
                                                      break;
                                                  }
                                                  CmLog.debug("afterTags = %s", dvmMgr.getTagNameListForDocument(docId));
                                              }
                                              needsUpdate.setValue(true);
                                          }
                                          // Cleared even when the loop stopped early, so notes
                                          // after a failure are no longer selected.
                                          _multiSelectItems.clear();

                                          // ゴミ箱以外はログ記録
                                          if(!_isTrash){
                                              String path = _currentDisplayedFolder.getAbsPath();
                                              CabinetUserUtils.logOperation(413, String.format("[ %s ] : [ %s ] : %s",
                                                                                                                             CabinetUtils.getDriveName(driveId), path, sb.toString()));
                                          }

                                          // 再表示
                                          if (needsUpdate.getValue()) {
                                              update(_currentDisplayedFolder,true);
                                              _folderChangeEventListener.onFolderChanged();
                                              _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                          }
                                      }
                                  });
        builder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
        builder.setCancelable(false);
        final UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
    }

    /**
     * Swaps the normal toolbar for the multi-select one. In the trash it shows select and revert;
     * elsewhere select, star and "etc", with "etc" hidden in the template folder when sending by
     * file is unavailable. It neither clears the selection nor reloads; callers do that. update()
     * calls it again after updateButtons so the buttons follow the new trash state.
     */
    private void changeMultiSelectMode(boolean onOff) {
        if (onOff) {
            _multiSelectMode = true;
            _normalLayout.setVisibility(View.GONE);
            _multiselectLayout.setVisibility(View.VISIBLE);
            _multiSelectCancelBtn.setVisibility(View.VISIBLE);
            if (_isTrash) {
                _multiSelectSelectBtn.setVisibility(View.VISIBLE);
                _multiSelectStarBtn.setVisibility(View.GONE);
                _multiSelectEtcBtn.setVisibility(View.GONE);
                _multiSelectRevertBtn.setVisibility(View.VISIBLE);
            } else {
                boolean isCurrentTemplate = FolderTreeViewFragment.getCurrentFolder().getType() == CabinetTreeItem.Type.TEMPLATE;

                _multiSelectSelectBtn.setVisibility(View.VISIBLE);
                _multiSelectStarBtn.setVisibility(View.VISIBLE);
                _multiSelectEtcBtn.setVisibility(isCurrentTemplate && NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile) ? View.GONE : View.VISIBLE);
                _multiSelectRevertBtn.setVisibility(View.GONE);
            }

            changeMultiselectButtonEnabled();
        } else {
            _multiSelectMode = false;
            _multiselectLayout.setVisibility(View.GONE);
            _multiSelectCancelBtn.setVisibility(View.GONE);
            _normalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dummy spacer takes the opposite state: it is shown exactly when the labels are GONE.
     */
    private void setSearchLabelVisibility(int visibility) {
        if (_searchLabelLeft != null) {
            _searchLabelLeft.setVisibility(visibility);
        }
        if (_searchLabelRight != null) {
            _searchLabelRight.setVisibility(visibility);
        }
        if (_searchLabel != null) {
            _searchLabel.setVisibility(visibility);
        }
        if (_searchLabelDmy != null) {
            _searchLabelDmy.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

	//ショートプレスタイマー
	private UiTimer _shortPressTimer = null;
	/**
	 * Gesture timers used only by the simple grid's touch listener.
	 */
	private UiTimer _longPressTimer = null;

    // ドラッグ＆ドロップ管理フラグ
    private boolean _shortPressFlg = false;
	/**
	 * _shortPressFlg becomes true 200 ms after touch down and allows a drag to start.
	 * _longPressFlg becomes true after 600 ms, once the context menu has been shown. Either flag
	 * suppresses the click on release.
	 */
	private boolean _longPressFlg = false;

	//選択中のビュー
	private View _currentView = null;
	/**
	 * View and item under the finger at touch down in the simple grid.
	 */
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
	 * Pending loads keyed by the row view they write into, so getView can cancel them when the row
	 * is recycled.
	 */
	private ConcurrentHashMap<View,Future<?>> _nicknameTaskMap 	= new ConcurrentHashMap<View,Future<?>>();

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 独自メソッド部
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void prepareSearchLabel() {
		// The labels stay hidden until a search is active; updateSearchLabel shows them.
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
		// Normal-grid counterpart of prepareDetailView, with the same cancellation and guards.
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
		final ConcurrentHashMap<View, Future<?>> nicknameTaskMap = _nicknameTaskMap;

		_normalViewAdapter = new ArrayAdapter<Item>(_activity, 0, _itemList)
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				if(convertView != null) {
					final Future<?> thumbTask = thumbTaskMap.get(convertView);
					if(thumbTask != null)
						thumbTask.cancel(false);

					final Future<?> nicknameTask = nicknameTaskMap.get(convertView);
					if(nicknameTask != null)
						nicknameTask.cancel(false);
				}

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
					// New-note and new-drive rows reuse the document layout with a fixed image.
					// Their click and touch listeners are set once here, and a rebind only
					// rewrites the caption.
					switch (item._type)
					{
					case 0: // 新規ボタン
					{
						convertView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
						holder = new NormalNewButtonViewHolder();
						holder._thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
						holder._mainText = (TextView)convertView.findViewById(R.id.mainText);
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
						// Same Star-feature guard as in the other modes.
						if (NtFeatureManager.getInstance().isAvailable(NtFeature.Star)) {
							documentHolder._starIcon = (ImageView)convertView.findViewById(R.id.cabinetstaricon);
						}
						documentHolder._localCache = (ImageView)convertView.findViewById(R.id.cabinetLocalCache);
						documentHolder._userText = (TextView)convertView.findViewById(R.id.userText);
						
						int tagIds[] = {
							R.id.smallTag1,
							R.id.smallTag2,
							R.id.smallTag3,
							R.id.smallTag4,
							R.id.smallTag5,
						};
						// Five ids, matching the holder array that prepareTagView fills.
						documentHolder._tagViews = new ImageView[5];
						for(int i = 0; i < tagIds.length; i++) {
							documentHolder._tagViews[i] = (ImageView)convertView.findViewById(tagIds[i]);
						}
						documentHolder._tagOverflow = (ImageView)convertView.findViewById(R.id.detailSmallTagOverflow);
						
						{
							// No item-click listener is set on the normal grid, so document and
							// folder clicks there come from this thumbnail touch listener.
							documentHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
							documentHolder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);

							// On API 23 and above, a context click such as a mouse right-click
							// opens the context menu, except in multi-select.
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

						CabinetTreeItem treeItem = (CabinetTreeItem)item._content;

						CabinetTreeItem.Type type = treeItem.getType();
						// Folder icons by type. CRBOX_CLASS keeps the layout's image here and gets
						// its icon during binding.
						switch (type) {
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
										// Folder context clicks open the menu only on tablet-sized
										// screens and not during a drag.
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
				
				// A recycled row without a holder is returned as it is.
				if(holder == null)
					return convertView;
				
				// The thumbnail listeners read the item from this tag on every touch, so it must
				// be set on every bind, including reuse.
				holder._thumbnail.setTag(item);
				
				convertView.setActivated(position == _normalView._selectedPosition);

				String title = getTitleString(item);
				holder._mainText.setText(title);

				switch (holder.getType()) {
				case 1:{
					NormalDocumentViewHolder documentHolder = (NormalDocumentViewHolder) holder;

					setThumbnailImage(item, holder._thumbnail, convertView);

					documentHolder._subText.setText(getDateString(item._metadata));
					// Cleared before the name lookup, so a recycled row never shows an earlier
					// user.
					documentHolder._userText.setText("");
					updateIconVisibilityForNormal(documentHolder, item, getActivity());

					// ユーザー名の設定(解決できない場合はSdNicknameLoaderで非同期に取得する)
					String driveId = item.getDriveId();
					String localDocId = item.getDocId();
					// Rows whose contents are not cached locally get a fixed text colour for the
					// user and date texts.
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
							// The creator and updater are looked up in the member map, then in the
							// non-member map, and any miss queues one SdNicknameLoader task. Only
							// the user matching the sort is displayed: with the create sort the
							// loader writes the creator into _userText, otherwise the updater.
							boolean bNeedSDloader = false;
							String createMemberName = "";
							String updateMemberName = "";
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
								
								task = loader.addTask(driveId, createUserId, updateUserId
										, (iSortKeyFlag != 0) ? documentHolder._userText : null
										, (iSortKeyFlag == 0) ? documentHolder._userText : null);
								nicknameTaskMap.put(convertView, task);
							} else {
								documentHolder._userText.setText((iSortKeyFlag != 0) ? createMemberName : updateMemberName);
								if (false == bHasCache) {
									documentHolder._userText.setTextColor(Color.argb(0xFF, 0x50, 0x50, 0x50));
								}
							}
						}
					}
					// Tags, sync and status icons are rebound on every bind, because the row may
					// have shown another document before.
					prepareTagView(documentHolder, item);
					setSyncImageVisibility(documentHolder._cabinetSync_Waiting, documentHolder._cabinetSync_Syncing
							, item.getDocId());
					setSyncWaitVisibility(documentHolder._cabinetSyncWait, item);
					setMultiselectCheckVisibility(documentHolder._multiselectCheck, item);
					setTemplateIconVisibility(documentHolder._templateIcon, isTemplate(item._metadata));
					setShareIconVisibility(documentHolder._shareIcon, (isShareNote(item._metadata)||isShareTemplate(item._metadata)));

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
						// A CRBOX_CLASS folder shows the own-drive icon when member editing is
						// available and the user administers the drive. The change is posted to
						// the UI thread through CmTaskManager.
						final int resId = bOwnDrive ?  R.drawable.design1_thumb_mydrive : R.drawable.design1_thumb_drive;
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
						// All other folder types show the descendant note count.
						folderHolder._subText.setText(getNoteCountString(item._noteCount));
						break;
					}
				}
					break;

				case 0: case 4:
				{
				}
				break;
				}

				return convertView;
			}
		};
		
		_normalView.setAdapter(_normalViewAdapter);
		// The normal grid uses this fragment's onTouch directly; its item clicks come from the
		// thumbnail listeners.
		_normalView.setOnTouchListener(this);
		_normalView.updateScrollPosition();

		setNormalViewVisibility();

		_normalViewAdapter.notifyDataSetChanged();
	}

	/**
	 * MainActivity._docIdToSyncWay maps a doc id to true while the document is uploading and to
	 * false while it is waiting. Documents without an entry show neither icon.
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
	 * The sync-wait icon needs both the item's flag and sync being in use.
	 */
	private void setSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
		if (currentItem._isWaitingSync && CabinetUserUtils.isUseSync()) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Simple-grid version; INVISIBLE keeps the icon's space in the row.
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
	 * Outside multi-select, the check is hidden and reset to level 1, so a recycled row cannot
	 * carry a check mark into a later selection session.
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
	 * Makes room for the local-cache and star icons through left padding. When the note is cached,
	 * the left padding copies the right padding; otherwise it becomes the cache icon width.
	 * Example: right padding 4 px and cached gives a left padding of 4 px; uncached gives
	 * cabinetLocalCacheIconWidth. The date text gets the same treatment with the star width.
	 */
	public void updateIconVisibilityForNormal(NormalDocumentViewHolder documentHolder, Item currentItem, FragmentActivity activity) {
		TextView mainText = documentHolder._mainText;
		boolean hasCache = DvmUtil.hasCache(currentItem.getDriveId(), currentItem.getDocId());
		int localCacheWidth = activity.getResources().getDimensionPixelSize(R.dimen.cabinetLocalCacheIconWidth);
		mainText.setPadding(hasCache ? mainText.getPaddingRight(): localCacheWidth, mainText.getPaddingTop(), mainText.getPaddingRight(), mainText.getPaddingBottom());
		documentHolder._localCache.setVisibility(hasCache ? View.GONE : View.VISIBLE);
		
		
		boolean isDisplayPriority = isDisplayPriority(currentItem._metadata);
		TextView subText = documentHolder._subText;
		int starWidth = activity.getResources().getDimensionPixelSize(R.dimen.cabinetNormalStarWidth);
		subText.setPadding(!isDisplayPriority ? subText.getPaddingRight(): starWidth, subText.getPaddingTop(), subText.getPaddingRight(), subText.getPaddingBottom());
		documentHolder._starIcon.setVisibility(isDisplayPriority ? View.VISIBLE : View.GONE);
	}

	/**
	 * Simple rows reserve the icon slots with INVISIBLE instead of changing padding.
	 */
	public void updateIconVisibilityForSimple(SimpleDocumentViewHolder documentHolder, Item currentItem) {
		boolean isDisplayPriority = isDisplayPriority(currentItem._metadata);
		boolean hasCache = DvmUtil.hasCache(currentItem.getDriveId(), currentItem.getDocId());
		
		documentHolder._starIcon.setVisibility(isDisplayPriority ? View.VISIBLE : View.INVISIBLE);
		documentHolder._localCache.setVisibility(hasCache ? View.INVISIBLE : View.VISIBLE);
	}

	// 待機スクリーン
	private CmTaskManager.IWaitingScreen _waitingScreen = new UiProgressRing.UiWaitingScreen();

	// ダイアログ／待機スクリーンを多重表示しないようにカウントするダイアログ表示カウンタ
	private int _waitingCount = 0;

	/**
	 * Nested waits share one dim state through _waitingCount. Only the first begin fades the list
	 * to 0.6 alpha, and only the end that brings the count back to zero restores it. Example:
	 * begin, begin, end leaves the list faded, and a second end restores it. Calls must be paired.
	 */
	public void beginWaiting()
	{
		_waitingCount++;
		if(_waitingCount > 1)
		{
			return;
		}

		// View全体を薄くする
		View noteListRoot = getView();
		if(noteListRoot != null)
		{
			View viewRoot = noteListRoot.findViewById(R.id.note_list_root);
			if(viewRoot != null)
			{
				viewRoot.setAlpha(0.6f);
			}
		}
	}
	public void endWaiting()
	{
		_waitingCount--;
		if(_waitingCount > 0)
		{
			return;
		}

		// View全体を元の透明度に戻す
		View noteListRoot = getView();
		if(noteListRoot != null)
		{
			View viewRoot = noteListRoot.findViewById(R.id.note_list_root);
			if(viewRoot != null)
			{
				viewRoot.setAlpha(1.0f);
			}
		}
	}

	// 新規ボタンのView取得
	public View getNewNoteView() {

		// Looks for the new-note row in the active grid and returns its thumbnail only if that
		// thumbnail overlaps the grid's visible area on screen. The first new-note row found ends
		// the search, so a clipped button gives null.
		int size = _itemList.size();
		for(int i=0;i<size;i++){

			if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
				View v = _normalView.getItemView(i);
				if(v !=null){
					NormalViewHolder holder = (NormalViewHolder)v.getTag();
					if(holder!=null){
						if(holder.getType() == 0){
							Rect area = new Rect();
							_normalView.getGlobalVisibleRect(area);
							Rect btnArea = new Rect();
							holder._thumbnail.getGlobalVisibleRect(btnArea);
							if(area.intersect(btnArea)){
								return holder._thumbnail;
							}
							return null;
						}
					}
				}
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
				View v = _detailView.getItemView(i);
				if(v !=null){
					if(v.getTag() instanceof DetailNewButtonViewHolder){
						DetailNewButtonViewHolder holder = (DetailNewButtonViewHolder)v.getTag();
						if(holder!=null){
							// それぞれのXML上での有効範囲で判定する
							Rect area = new Rect();
							_detailView.getGlobalVisibleRect(area);
							Rect btnArea = new Rect();
							holder._thumbnail.getGlobalVisibleRect(btnArea);
							if(area.intersect(btnArea)){
								return holder._thumbnail;
							}
							return null;
						}
					}
				}
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple){
				View v = _simpleView.getItemView(i);
				if(v !=null){
					if(v.getTag() instanceof SimpleNewButtonViewHolder){
						SimpleNewButtonViewHolder holder = (SimpleNewButtonViewHolder)v.getTag();
						if(holder!=null){
							// それぞれのXML上での有効範囲で判定する
							Rect area = new Rect();
							_simpleView.getGlobalVisibleRect(area);
							Rect btnArea = new Rect();
							holder._thumbnail.getGlobalVisibleRect(btnArea);
							if(area.intersect(btnArea)){
								return holder._thumbnail;
							}
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	//ユーザの同期が完了しているか
	private boolean _syncUser = false;

	// getLocationOnScreen の結果格納用
	private int[] _forLocOnSc = new int[2];

	// 編集モード（トラッシュでのみ使用する。）
	private boolean _isEditing;

//メソッド----------------------------------------------------------------------------------------
	
	
	@Override
	public void onAttach(Context context) {
		// The host activity must implement both listener interfaces; otherwise these casts throw
		// ClassCastException.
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
			// The fragment is retained, so a root view built earlier is handed back unchanged.
			// onDestroyView clears _rootView, so the next call inflates a new one.
			return _rootView;
		}
		
		super.onCreate(savedInstanceState);
		
		_res = getResources();
		
		// マルチ選択アイテムを生成
		if ( savedInstanceState == null || _multiSelectItems == null ) {
			// The selection list is kept when the retained instance still has one and state is
			// being restored.
			_multiSelectItems = new ArrayList<Item>();
		}
		
		// フラグメントの内容を維持する設定
		this.setRetainInstance(true);

		_userDefaults = NtUserDefaults.getInstance();
		// The stored mode ordinal, the sort key (default "update") and the ascending flag (default
		// false) are restored before any grid is prepared.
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
	    			// Help items are registered only when MainActivity provides an FxManager.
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
		// The path bar reports clicks and changes through the same listeners as the tree.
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
		// Column counts follow the grid width and are recomputed after every layout pass. The
		// listener objects are kept so onPause can remove them.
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
		            	// The detail and simple grids take their column count from their own
		            	// _columns value.
		            	thisViewWidth = _detailView.getWidth();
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
		            	thisViewWidth = _simpleView.getWidth();
						_simpleView.setNumColumns(_simpleView._columns);
		            }
				}
			);
		
		// ノート＆フォルダ変更リスナ登録
		NoteListObserver.getInstance().onCreate(this);

		// Registered once per created view and shares _imageCache with the listener; onDestroyView
		// removes it.
		if( _lowMemoryListener == null ) {
			_lowMemoryListener = new LowMemoryListener(_imageCache);
			CmUtils.getAppLowMemoryManager().addLowMemoryEventListener( _lowMemoryListener );
		}

		// ルートビューを返却
		return _rootView;
	}

	/**
	 * Integer division: if the selector width were 240 px, a 1000 px wide grid would get 4 columns
	 * and the remaining 40 px would go unused.
	 */
	private void setNormalViewNumColumns() {
		thisViewWidth = _normalView.getWidth();
		int columns = thisViewWidth / CabinetDef.NORMAL_SELECTOR_WIDTH;
		_normalView.setNumColumns(columns);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		NoteListObserver.getInstance().onResume();

		MainActivity.refreshSyncButton(_activity);

		// When MainActivity flags a rebuild, the user defaults are read again on the UI thread.
		// The share filter and its button image come first, then the view mode; the list is
		// rebuilt and the mode buttons and grid visibility are set; the sort settings are restored
		// last. finishRemake clears the flag.
		if( MainActivity.isNeedRemake(this) == true ) {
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
						if( MvDispNoteType.values()[dispNoteType] == MvDispNoteType.MvDispNoteType_ShareOnly )
						{ 		
							_squeezeShare = true;
						}

						changeShareBtnImage(getActivity(), _shareBtn, _squeezeShare);
					}

					//ユーザデフォルトViewモードをロードする
					NoteListModeType mode = NoteListModeType.values()[_userDefaults.getIntValue("CabinetViewMode2", NoteListModeType.NoteListModeType_Normal.ordinal())];
					_NoteListMode = mode;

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
		// Coming back from the editor clears the editing guard set by startEditorActivity, so
		// editNote works again.
		_isEditing = false;
	}

	// WeakHashMapを利用したイメージキャッシュ（参照がなくなると自動で開放される）
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();

	// converts pixels to dp using the display density (160 dpi baseline)
	private int pxToDp(final float px) {
		// Divides by the density scale relative to 160 dpi; at 320 dpi, 100 px becomes 50 dp.
		return (int)(px / (getResources().getDisplayMetrics().densityDpi / 160.0f));
	}

	/**
	 * Resets the simple grid's gesture state and cancels both timers. It runs at touch down,
	 * release and cancel.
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
	 * After 200 ms the press counts as a short press. Only then can a move start a drag, and a
	 * release after that point is not treated as a click, so a tap must be lifted within 200 ms.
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
	 * After 600 ms, a document or folder under the finger gets its context menu, and the
	 * long-press flag suppresses the click on release. Movement beyond the drag threshold before
	 * then cancels this timer.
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
	 * Folders get a fixed icon by type and no shadow. A document with a thumbnail path uses the
	 * bitmap cached under its doc id, or decodes the file at the current mode's size and caches
	 * it; a failed decode shows the placeholder. Without a path, a DvmDocumentMetaDataBean note
	 * shows a lock if protected. Otherwise it shows its icon file or the placeholder, followed by
	 * an asynchronous load into the ImageView. Documents get the drop-shadow background.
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
			if (bitmap == null) {
				bitmap = ImageUtils.createBitmapFromFile2(currentItem._thumbnailPath, thumbnailSize.width, thumbnailSize.height);
				if (docId != null && bitmap != null) {
					_imageCache.put(docId, bitmap);
				}
			}
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				thumbnail.setImageDrawable(drawable);
				drawable.setCallback(null);
			} else {
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}
		} else if (currentItem._metadata instanceof DvmDocumentMetaDataBean) {
			String driveId = currentItem.getDriveId();
			String docId = currentItem.getDocId();
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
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
				// The task is stored under the row view, so a later reuse of that row cancels it.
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
	 * Detail and simple modes share the detail thumbnail size; normal mode uses the normal size.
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
	 * Bitmap used for home shortcuts. Folders, and documents without a thumbnail path, get bundled
	 * images. Otherwise it returns the cached bitmap or one freshly decoded at the current mode's
	 * size, which is then cached.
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
			if (docId != null) {
				_imageCache.put(docId, bitmap);
			}
		}
		return bitmap;
	}

	public void updateNoteListView(final CabinetTreeItem item) {
		// A reload still waiting from an earlier call is dropped, so rapid calls end in one reload
		// for the last folder. Example: with calls 100 ms apart, the first delayed reload never
		// runs. The list is emptied and the grid rebuilt at once, so stale rows disappear; 300 ms
		// later getItemList fills a new list and the grid is rebuilt again.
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
				// A new list object is assigned, and the adapter rebuilt in updateNoteListViewSub
				// is the one that sees it.
				_itemList = getItemList(item);
				updateNoteListViewSub(item);
				m_receiver = null;
			}
		};
		m_handler.postDelayed(m_receiver, 300);
	}

	/**
	 * Created at field initialisation, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	Handler m_handler = new Handler();

	Runnable m_receiver;

	public void updateNoteListViewSub(final CabinetTreeItem item) {
		// The old row views are about to be discarded, so every task keyed by them is cancelled
		// before the new adapter is built. Only the active mode's adapter is rebuilt.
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

	private void updateButtons(CabinetTreeItem item) {

		CabinetTreeItem currentNode = item;
		// _isTrash is set here and read by menus, clicks and getItemList, so updateButtons must
		// run before updateNoteListView, as it does in update().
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
			// Invite visibility is decided asynchronously and applied on the UI thread.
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

		// SHARED_DRIVE_PARENT, CRBOX, CRBOX_OLD and CRBOX_YEAR nodes hide the note-level controls:
		// new note, share filter, multi-select, note count, search and sort.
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
			// The resource uses "%@" as its placeholder, which is changed to "%s" for
			// String.format; a text containing %@ gets 12 in its place when the folder holds 12
			// documents.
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

	private void updateSearchLabel(final String driverId) {

		// The labels are shown first and the final visibility is applied at the end. A tag search
		// shows the tag label. With no title or text search, the "nothing" label is shown if
		// MainActivity reports it, otherwise the label is hidden. Any other search shows the title
		// label. While a label text is set, trash delete is disabled; otherwise, in the trash, it
		// is enabled only when the trash is not empty.
		setSearchLabelVisibility(View.VISIBLE);
		int searchTagStringID = 0;
		int nSearchLabelVisibility = View.GONE;
		List<?> searchTags = MainActivity.getSearchTags();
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

	private boolean isNeedUpdate(CabinetTreeItem item) {
		// Returns false only for a null folder and true for every other one. As a side effect, the
		// sync flag captured at editor launch is cleared when it is set and MainActivity's flag is
		// now off.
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

	private void createDocumentFromDocumentTemplate(CmContext command) {
		// Builds an editor intent from the command context. The target drive is the displayed
		// folder's, and the new note gets that folder's tags so it appears there. In the
		// background, the template contents are fetched first when a template doc id was given; if
		// that fetch fails, nothing is launched.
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

	private void copyAndEditNoteAsNew(Object object) {
		// Skips while busy and for non-documents. The template's contents are fetched in the
		// background. On success, on the UI thread, a local template is recorded as the most
		// recently used one and the editor opens with "copyFromTemplateAsNew". giveTags is false
		// when the template folder is displayed, so the copy does not inherit tags from there.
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
									if (driveId == null) {
										NtUserDefaults ud = NtUserDefaults.getInstance();
										ud.setValue("MostRecentUsedNoteTemplateId", item.getDocId());
										ud.removeValue("MostRecentUsedSheetId");
									}

									static_startSyncFlg = MainActivity.getStartSyncFlg();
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
		// Converts the folder path's tag names to CharSequence for the intent extra; a null list
		// gives an empty result.
		ArrayList<CharSequence> result = new ArrayList<CharSequence>();
		ArrayList<Object> tmpTag = CabinetUtils.getTagNameList(absPath);
		if(tmpTag != null) {
			for (CharSequence tag : (ArrayList<CharSequence>)(Object)tmpTag) {
				result.add(tag);
			}
		}
		return result;
	}

	private void showLibraryViewDialog() {
		// Not opened while busy or while a dialog with the same tag exists. editNote also refuses
		// to open a note while this dialog is showing.
		if(CmTaskManager.getInstance().isBusy()) {
			return;
		}

		FragmentManager manager = getFragmentManager();

		if(manager.findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null) {
			return;
		}

		LibraryNoteViewDialog newFragment = new LibraryNoteViewDialog();
		newFragment.setCmContext(null);
		newFragment.show(manager, "NoteListViewFragment#showLibraryViewDialog");
	}

	LowMemoryListener _lowMemoryListener = null;

    /** 更新後に選択されるべきアイテムのdocId */
    private String  _selectedDocId = null;

	// カスタムの View Holder
	abstract static class ViewHolder {
		/**
		 * Returns the Item type code the holder was built for; every adapter compares it with
		 * Item._type before reusing a row.
		 */
		abstract int getType();
	};
    /**
     * Callbacks from editNoteInDrive. openDriveDocumentEditor is called when a note may be opened,
     * with copiedDocId set only when a share note is opened through a local copy. onCancel is
     * called when the user or an error cancels.
     */
    public interface IDriveDocumentEditorOpener {
		void openDriveDocumentEditor(final String copiedDocId,final String docId, final String driveId, final boolean isReadOnly);
		void onCancel();
    }

    // ドライブ上のノートを編集する。
    public static void editNoteInDrive(final FragmentActivity activity, final String driveId, final String docId,
                                       final boolean isReadOnly, final IDriveDocumentEditorOpener opener, final boolean reacquisition) {

        // Shows the wait screen and fetches the note contents in the background, then decides how
        // to open the note. Read-only opens directly, and share notes go to editShareNoteInDrive.
        // Offline contents ask whether to edit offline. A note without a revision opens at once,
        // and a note with updated contents forces the edit flag. Otherwise the edit lock is
        // requested, and if another user holds it the user is offered read-only. Failures cancel,
        // log in and retry, or show an error.
        CmTaskManager.getInstance().invokeWaitScreenNow();

        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {

            @Override
            public void run() {

                // 持ってくる.
                SdDriveDocumentManager sdDocMan = DvmUtil.sdDocumentManager(driveId);
                sdDocMan.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {

                    @Override
                    public Void call() throws Exception {

                        if( isReadOnly ) {

                            opener.openDriveDocumentEditor(null, docId, driveId, true);
                            return null;
                        }

                        DvmDocumentMetaDataBean documentInfo = sdDocMan.getDocumentInfo(docId);
                        String mimeType = documentInfo.getContentsMimeType();
                        // Share notes are not opened directly; they are routed through a local
                        // copy.
                        if ( "application/vnd.zenvitec.model.atshare".equals(mimeType) ) {

                            NoteListViewFragment.editShareNoteInDrive(activity,
                                    docId, driveId, opener, reacquisition);
                            return null;
                        } else {
                            // The success block's argument map may carry "isOffline"; a missing
                            // entry means online.
                            Map<String, Object> argument = getArgument();
                            boolean isOffline = false;
                            if( argument.get("isOffline") != null ) {
                                isOffline = ((Boolean)argument.get("isOffline")).booleanValue();
                            }
                            if( isOffline ) {

                                AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(activity);

                                //メッセージセット
                                alertDialogBuilder.setMessage(R.string.Cabinet_Msg_OfflineEditConfirm);
                                //編集ボタンセット
                                alertDialogBuilder.setPositiveButton(R.string.Cabinet_Msg_OfflineEdit, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        opener.openDriveDocumentEditor(null, docId, driveId, false);
                                    }
                                });
                                //キャンセルボタンセット
                                alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        opener.onCancel();
                                    }
                                });

                                //編集レイヤーのプログレス表示を非表示に
                                CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

                                    @Override
                                    public Void call() throws Exception {
                                        // The editor's progress display and the offline-edit
                                        // notice are hidden before the dialog appears.
                                        NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                                        if (editorWindowController.getEditorDelegate() != null) {
                                            editorWindowController.getEditorDelegate().hideEditLayerInfo();
                                        }
                                        ScOfflineEditManager.sharedInstance().hideOfflineEditModeInfo();

                                        CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
                                        return null;
                                    }
                                });
                                return null;

                            } else if(documentInfo.getContentsRevision() == null) {
                                // まだ未完成のドキュメント.
                                opener.openDriveDocumentEditor(null, docId, driveId, false);
                            } else if (documentInfo.getContentsUpdateFlag()) {
                                // コンテンツが更新されているかもしれない.
                                sdDocMan.turnOnEditFlag(docId, true);
                                // The edit flag is forced on when the contents were updated.
                                opener.openDriveDocumentEditor(null, docId, driveId, false);
                            } else {
                                // 編集フラグ書き込み.
                                String userName;
                                // A returned id of "-1" counts as getting the lock. Any other
                                // value, null included, is treated as someone else holding it.
                                String userId = sdDocMan.turnOnEditFlag(docId, false);

                                // 編集フラグのみ書き込みを試みるも自分のIDが返ってきた場合、編集可能.
                                if (userId != null && userId.equals("-1")) {
                                    opener.openDriveDocumentEditor(null, docId, driveId, false);
                                    return null;
                                }  else {
                                    // ロックしている人がいるのでユーザー名を取得.
                                    Map memberInfo = null;
                                    // The holder's name comes from the drive's member map under
                                    // the key "name". Without a drive id, a user id or a map
                                    // entry, the message without a name is used.
                                    if( driveId != null && userId != null ) {
                                        memberInfo = (Map)sdDocMan.memberMap().get(userId);
                                        if (memberInfo != null) {
                                            userName = (String) memberInfo.get("name");
                                        } else {
                                            userName = null;
                                        }
                                    } else {
                                        userName = null;
                                    }
                                    // 編集可能かどうかたずねる.
                                    String message;
                                    // The resource uses "%@", which is changed to "%s" so
                                    // String.format can insert the name.
                                    if(userName != null && userName.length() > 0) {
                                        String format = activity.getResources().getString(R.string.MMJNT_LSTR_OPEN_AS_READONLY_MESSAGE_WITH_NAME);
                                        // Java版String.formatを利用.
                                        format = format.replace("%@", "%s");
                                        message = String.format(format, userName);
                                    } else {
                                        message = activity.getResources().getString(R.string.MMJNT_LSTR_OPEN_AS_READONLY_MESSAGE);
                                    }
                                    AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(activity);
                                    alertDialogBuilder.setMessage(message);

                                    // 参照専用で開くボタンセット
                                    alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            opener.openDriveDocumentEditor(null, docId, driveId, true);
                                        }
                                    });
                                    // キャンセルボタンセット
                                    alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            opener.onCancel();
                                        }
                                    });

                                    // The OK button opens the note read-only; cancel calls
                                    // onCancel.
                                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

                                        @Override
                                        public void run() {
                                            CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
                                        }
                                    });

                                    return null;
                                }
                            }
                            return null;
                        }
                    }
                }, new SdFailureBlock() {

                    @Override
                    public Void call() throws Exception {

                        // Failure handling: a discarded drive cancels without a message. Not being
                        // logged in starts a login and, on success, calls this method again with
                        // the same arguments. Request cancellation is ignored. Any other error
                        // hides the editor's progress and shows either a drive-cleanup message or
                        // the analysed error.
                        final SdError sdError = getArgument();
                        if (sdError.getErrCode() == DvmErrCode.DriveIsDiscardError) {
                            opener.onCancel();
                        }
                        else if (sdError.getErrCode() == DvmErrCode.NotLoginError) {
                            NoteListViewFragment.tryUserLogin(activity, new Runnable() {

                                @Override
                                public void run() {
                                    CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

                                        @Override
                                        public Void call() throws Exception {

                                            NoteListViewFragment.editNoteInDrive(activity, driveId, docId, isReadOnly, opener, reacquisition);
                                            return null;
                                        }
                                    });
                                }
                            });
                        }
                        else if (sdError.getErrCode() != DvmErrCode.RequestCancelError) {

                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

                                @Override
                                public Void call() throws Exception {

                                    //編集レイヤーのプログレス表示を非表示に
                                    NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                                    if (editorWindowController.getEditorDelegate() != null) {
                                        editorWindowController.getEditorDelegate().hideEditLayerInfo();
                                    }
                                    ScOfflineEditManager.sharedInstance().hideOfflineEditModeInfo();

                                    // 削除済みのドライブだった場合にはダイアログ可視
                                    if (sdError.getErrCode() == DvmErrCode.DriveAlreadyDeletedError) {
                                        // The last argument tells showMessageAndClearDrive a
                                        // deleted drive (1) from denied access (0).
                                        CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
                                    } else if (sdError.getErrCode() == DvmErrCode.DriveAccessDeniedError) {
                                        CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
                                    } else {
                                        CabinetUtils.sdErrorAnalize(activity, sdError);
                                    }
                                    return null;
                                }
                            });
                        }

                        return null;
                    }

                });

                // The wait screen is revoked once getDocumentContents has returned, whichever
                // block ran.
                CmTaskManager.getInstance().revokeWaitScreenNow();
            }

        }, null, null);
    }

    protected static void tryUserLogin(final FragmentActivity activity, final Runnable callback) throws Exception {

        // The wait screen is removed first, then user info is refreshed with an auto-login mode
        // that may involve the user. The callback runs only for a non-null response with errorCode
        // 0; any other outcome leaves the caller without a retry.
        CmTaskManager.getInstance().revokeWaitScreenNow();

        CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {

            @Override
            public void callBack(CsResponseBaseAbstract responseBase) {

                if( responseBase != null && responseBase.errorCode == 0 ) {
                    callback.run();
                }
            }
        }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD ,activity);
    }

	@Override
	public void update(final CabinetTreeItem folderInfo, boolean forceUpdate) {
		// The base class is updated before the early return, so it sees every call.
		super.update(folderInfo, forceUpdate);
		if(!forceUpdate && !isNeedUpdate(folderInfo)){
			return;
		}

		// An open popup refers to the old list, so it is closed.
		CustomMenuView customMenuView = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
		if(customMenuView!=null && customMenuView.isCurrentPopupVisible()){
			customMenuView.CloseMenu();
		}


        // _currentDisplayedFolderが別フォルダに変更された
        if(_multiSelectMode){
            // Switching folders during multi-select discards the old selection.
            if(folderInfo!=null && _currentDisplayedFolder!=null){
                if(!_currentDisplayedFolder.equals(folderInfo)){
                    _multiSelectItems.clear();
                    changeMultiselectButtonEnabled();
                }
            }
        }

		_currentDisplayedFolder = folderInfo;

		// The requested folder may no longer exist, so this can replace _currentDisplayedFolder
		// with a parent before anything is drawn.
		checkCurrentDisplayedFolderExistence();

		// Without a path manager (the view has not been created) the folder is still recorded, but
		// nothing is drawn.
		if(_folderPathMgr == null){
			CmLog.debug("NoteListViewFragment update : _folderPathMgr is null");
			return;
		}

		_folderPathMgr.updateView(_currentDisplayedFolder);
		updateButtons(_currentDisplayedFolder);
		updateSearchLabel(folderInfo.getDriveId());
		updateNoteListView(_currentDisplayedFolder);

		// Multi-select is applied again so its buttons follow the _isTrash value that
		// updateButtons just set.
		if (_multiSelectMode) {
			changeMultiSelectMode(true);
		}

		// 自動同期
		MainActivity.simpleChangedDriveAutoSyncWithDelay();
	}

	private void resolveUserName(String driveId)
	{
		// Fills a drive's member-name cache only when it is still null.
		if(driveId != null){
			DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
			if(dvmDocumentManager != null
			&& dvmDocumentManager.normalizedMemberNameMapCache() == null) {
				dvmDocumentManager.updateNormalizedMemberNameMapCache();
			}
		}
	}

	public void update(String driveId, String docId)
	{
		// Called when a document changes. A null doc id drops every cached thumbnail, otherwise
		// only that document's, so the new image is decoded. The doc id becomes the one to
		// reselect. If the template folder is shown and the document is not a template, the tree
		// switches to the root folder. The list is then updated for the tree's current folder
		// without forcing.
		if(docId==null){
			_imageCache.clear();
		}else{
			if(!_imageCache.isEmpty()){
				_imageCache.remove(docId);
			}
		}

		_selectedDocId = docId;

		if(docId!=null){
			// テンプレートフォルダ選択中に対象がテンプレートでない場合はTOPフォルダを選択する
			CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
			if(currentFolder == FolderTreeViewFragment.TEMPLATE_FOLDER_INFO) {
				try {
					if(!DvmUtil.isTemplate(driveId, docId)){
						FolderTreeViewFragment ftv = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
						if(ftv!=null){
							ftv.setSelectedFolder(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
						}else{
							FolderTreeViewFragment.setCurrentFolder(
									this._activity,
									FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
						}
					}
				} catch (CmException e) {
				}
			}
		}

		update(FolderTreeViewFragment.getCurrentFolder(), false);
	}

	private void checkCurrentDisplayedFolderExistence() {
		
		// Walks up until an existing folder is found. For a folder whose drive manager is missing
		// or discarded, the shared-drive parent is shown. A folder path that no longer exists
		// moves to its parent and checks again, so a deleted subfolder of an existing folder shows
		// that folder. For drives with a missing or discarded manager, the parent is shown. Other
		// types end the recursion.
		switch(_currentDisplayedFolder.getType()){
			case LOCAL_FOLDER:
			case SHARED_DRIVE_FOLDER:
			{
				SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(_currentDisplayedFolder.getDriveId());
				if ((sdDocumentManager == null) || (sdDocumentManager.getManagedObjectContextManager().isDiscarded())) {
					_currentDisplayedFolder = FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO;
				} else {
					if(!sdDocumentManager.existsFolder(_currentDisplayedFolder.getAbsPath())){
						_currentDisplayedFolder = _currentDisplayedFolder.getParent();
						checkCurrentDisplayedFolderExistence();
					}
				}
				break;
			}
			case CRBOX_CLASS:
			case SHARED_DRIVE:
			case SHARED_DRIVE_OWN:
			{
				// ドライブがないか(finalized)のドキュメントマネージャーの場合
				SdDriveDocumentManager sdDocumentManager = DvmDriveManager.getInstance().getDocumentManagerByDriveId(_currentDisplayedFolder.getDriveId());
				if ((sdDocumentManager == null) || (sdDocumentManager.getManagedObjectContextManager().isDiscarded())){
					_currentDisplayedFolder = _currentDisplayedFolder.getParent();
				}
				break;
			}
			default:{}
		}

	}

	@Override
	public void reloadAllView(){
		// A forced reload plus the listener notifications, so the tree follows as well.
		update(_currentDisplayedFolder, true);
		_folderChangeEventListener.onFolderChanged();
		_folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Item currentItem = getItem(position);

		if( _multiSelectMode ){

			if(currentItem!=null){
				onItemClickCore(currentItem);
			}
			
		}else{
			// Outside multi-select, items in the trash react to nothing; in multi-select they can
			// still be selected.
			if(_isTrash) {
				// ゴミ箱内の項目には何もアクションを行わない
				return;
			}

			if (currentItem != null) {
				onItemClickCore(currentItem);
			}
		}
	}

    private void onItemClickCore(Item currentItem){
        int index =-1;
        // Type 0 opens the library dialog. Type 1 toggles the selection in multi-select, otherwise
        // opens the note. Type 2 navigates into the folder, and type 4 starts drive creation.
        switch(currentItem._type){
            case 0:
                showLibraryViewDialog();
                break;

            case 1:
                if(_multiSelectMode){
                    // The check image is found through the row view in the active grid; rows
                    // without a view are not toggled here.
                    index = getItemIndexForItem(currentItem);
                    if(index>=0){
                        switch(_NoteListMode){
                            case NoteListModeType_Normal:
                                if(_normalView!=null){
                                	View itemView = _normalView.getItemView(index);
                                	if (itemView == null) {
                                		break;
                                	}
                                    NormalViewHolder holder = (NormalViewHolder) itemView.getTag();
                                    if(holder!=null){
                                        if(1 == holder.getType()){
                                            ImageView checkImage = ((NormalDocumentViewHolder)holder)._multiselectCheck;

                                            changeMultiselectCheckVisibility(checkImage, currentItem);
                                        }
                                    }
                                }
                                break;

                            case NoteListModeType_Detail:
                                if( _detailView != null ){
                                    View itemView = _detailView.getItemView(index);
                                	if (itemView == null) {
                                		break;
                                	}

                                    DetailViewHolder holder = (DetailViewHolder) itemView.getTag();

                                    if(holder!=null){
                                        if( 1 == holder.getType()){
                                            ImageView checkImage = ((DetailDocumentViewHolder)holder)._multiselectCheck;
                                            changeMultiselectCheckVisibility(checkImage, currentItem);
                                        }
                                    }
                                }
                                break;
                            case NoteListModeType_Simple:
                                if(_simpleView!=null){
                                    View itemView = _simpleView.getItemView(index);
                                    if (itemView == null) {
                                        break;
                                    }

                                    SimpleViewHolder holder = (SimpleViewHolder) itemView.getTag();

                                    if( holder!=null ){
                                        if( 1 == holder.getType() ){
                                            ImageView checkImage = ((SimpleDocumentViewHolder)holder)._multiselectCheck;

                                            changeMultiselectCheckVisibility(checkImage, currentItem);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }else{
                    // Templates open as a copy. A share template needs the network, so offline the
                    // user is told so instead.
                    if(isTemplate(currentItem._metadata)){
                        // オフラインの場合、Anytimeの提供テンプレートを使用しようとした際にダイアログ表示
                        if(isShareTemplate(currentItem._metadata) && !LbInAppPurchaseUtils.isNetworkAvailable()){
                            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                @Override
                                public void run() {
                                    String message = CmUtils.getApplicationContext().getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline);
                                    CabinetUtils.showCabinetAlertDialog(_activity, message);
                                }
                            });
                        }else {
                            copyAndEditNoteAsNew(currentItem);
                        }
                    }else{
                        editNote(currentItem, false);
                    }
                }
                break;

            case 2:
                // Navigating clears the selection highlight in all grids, along with the pending
                // reselect id.
                if( _detailView != null )
                    _detailView._selectedPosition = -1;
                if( _normalView != null )
                    _normalView._selectedPosition = -1;
                if( _simpleView != null )
                    _simpleView._selectedPosition = -1;
                _selectedDocId = null;

                _folderClickListener.onFolderItemClick((CabinetTreeItem)currentItem._content);
                _folderChangeEventListener.onFolderOpened((CabinetTreeItem)currentItem._content);

                break;

            // 新しいドライブ
            case 4:
                showNewDriveDialog();
                break;

            default:
                break;

        }
    }

    private int getItemIndexForItem(Item currentItem) {
        // Compares by identity, so an Item from an earlier list gives -1.
        int index = -1;

        for(int i=0,size = _itemList.size();i<size;i++){
            Item item = getItem(i);
            if(item == currentItem){
                index = i;
                break;
            }
        }

        return index;
    }

    private void editNote(Item currentItem, boolean isReadOnly){
     	// Ignored while busy, while the library dialog is shown, and while an editor launch is
     	// pending (_isEditing).
     	if(CmTaskManager.getInstance().isBusy()){
        	return;
        }

		if (getFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null) {
			return;
		}

		if(!_isEditing){
			final String driveId = currentItem.getDriveId();
            final String docId = currentItem.getDocId();
			editNoteInDrive(_activity, driveId, docId, isReadOnly, new IDriveDocumentEditorOpener(){
				@Override
				public void openDriveDocumentEditor(final String copiedDocId, final String docId, final String driveId, final boolean isReadOnly){
					startEditorActivity(copiedDocId, docId, driveId, null, isReadOnly, "editNote");
				}
				@Override
				public void onCancel(){
				}
            }, false);

		}
	}

	private static void editShareNoteInDrive(final FragmentActivity activity, final String docId, final String driveId,
			final IDriveDocumentEditorOpener opener, boolean reacquisition){

        // A share note without a drive id is opened directly.
        if(driveId==null){
            opener.openDriveDocumentEditor(null, docId, driveId, false);
            return;
        }

		DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		// The share note is opened briefly only to read its collabo company and room ids, then
		// closed without saving.
		DvmDMResultWithEditor result = dvmDocumentManager.openEditorForQuickEdit(docId);

		if (result.succeeded())
		{
            IDvmDocumentEditor documentEditor = result.getDocumentEditor();
            Object collaboCompanyIdObject = documentEditor.metaDataForKey("collaboCompanyId");
            String collaboCompanyId = (collaboCompanyIdObject != null) ? (String)collaboCompanyIdObject : null;
            Object collaboRoomIdObject = documentEditor.metaDataForKey("collaboRoomId");
            String collaboRoomId = (collaboRoomIdObject != null) ? (String)collaboRoomIdObject : null;
            if (!dvmDocumentManager.closeDocument(documentEditor, DmDocumentManagerCloseMode.Discard).succeeded())
            {
                CmLog.info("ignore error on close");
            }

            // The room's local copies are kept in the manager for drive id null.
            DvmDocumentManager shrDriveDvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
            List<String> docIdList = shrDriveDvmDocumentManager.getDocumentIDsFromRoom(collaboRoomId, collaboCompanyId);

            String linkDocId = null;
            if (docIdList != null) {
                // For a normal open, the first non-trashed copy is the fallback. A copy with local
                // contents (offline) or with its update flag set (online) is taken at once.
                // Example offline: copy X has no contents file and copy Y has one, so X is
                // remembered, then Y is chosen and the loop ends. Reacquisition instead deletes
                // every copy, so a fresh one is made below.
                if (!reacquisition) {
                    boolean networkUnavailable = !LbInAppPurchaseUtils.isNetworkAvailable();
                    // 共有ドライブ内の同じルームのドキュメントからリンク先を探す
                    for (String linkDocIdWk : docIdList) {
                        DvmDocumentMetaDataBean documentMetaDataBean = shrDriveDvmDocumentManager.getDocumentInfo(linkDocIdWk);
                        if (documentMetaDataBean != null && !documentMetaDataBean.isTrashed()) {
                            if (linkDocId == null) {
                                linkDocId = linkDocIdWk;
                            }
                            boolean localDataExits = networkUnavailable
                                                          ? new File(shrDriveDvmDocumentManager.contentsPathWithDocId(linkDocIdWk)).exists()
                                                          : documentMetaDataBean.getContentsUpdateFlag();
                            if (localDataExits) {
                                // オフライン時はローカルに内容があるもの、オンライン時は内容更新フラグがあるものを優先して確定
                                linkDocId = linkDocIdWk;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // 再取得の場合はルームのドキュメントを削除する
                    for (String linkDocIdWk : docIdList) {
                        shrDriveDvmDocumentManager.deleteDocument(linkDocIdWk);
                    }
                }
            }

            // An existing copy is opened through editDocument. Otherwise the share note is copied
            // into the null-drive manager and the copy is opened, with errors shown on the UI
            // thread.
            if (linkDocId != null) {

                editDocument(activity, linkDocId, driveId, docId, opener);
			} else {
                DvmDMResultWithDocId result_copy = dvmDocumentManager.copyDocument(docId, shrDriveDvmDocumentManager, new ArrayList<Object>(), true);
                if (!result_copy.succeeded()) {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            CabinetUtils.dvmErrorAnalize(activity, result_copy);
                        }
                    });
                } else {
                    opener.openDriveDocumentEditor(result_copy.getDocumentId(), docId, driveId, false);
                }
            }
		}
		else
		{
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
				@Override
				public void run(){
					CabinetUtils.sdErrorAnalize(activity, result.GetErrorInfo());
				}
			});
		}

	}

    /**
     * Fetches the local copy's contents and opens it. If the user is not logged in, a login runs
     * and then this method is called again. Request cancellation is ignored, and other errors show
     * a drive-cleanup message or the analysed error.
     */
    private static void editDocument(final FragmentActivity activity, final String copiedDocId,
    		final String driveId, final String docId, final IDriveDocumentEditorOpener opener) {
        DvmDocumentManager shrDriveDvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
        final DvmDMResultWithOfflineFlag docResult = shrDriveDvmDocumentManager.getDocumentContents(copiedDocId, new SdRequestCanceller());
        if (docResult.succeeded()) {
            opener.openDriveDocumentEditor(copiedDocId, docId, driveId, false);
        } else {
            final SdError error = docResult.GetErrorInfo();
            if (error.getErrCode() == DvmErrCode.NotLoginError) {
                try {
                    tryUserLogin(activity, new Runnable() {
                        @Override
                        public void run() {
                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    editDocument(activity, copiedDocId, driveId, docId, opener);
                                    return null;
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    CmLog.error("[NoteListViewFragment] :: ERROR tryUserLogin: %s", e.getMessage());
                }
            } else if(error.getErrCode() != DvmErrCode.RequestCancelError) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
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
        }
    }

    /**
     * ノートリストを簡易表示リスト用意
     */
    private void prepareSimpleView() {
        // タスクを参照させるため、アダプタ生成時に参照用として持っておく
        final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
        // Simple-grid adapter. Document and folder rows are placed inside a base layout; new-note
        // and new-drive rows use a header base instead. Cancellation and guards match the other
        // grids.
        final ConcurrentHashMap<View, Future<?>> nicknameTaskMap = _nicknameTaskMap;

        _simpleViewAdapter = new ArrayAdapter<Item>(_activity, 0, _itemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = convertView;

                // キャンセルするタスクがあれば張り付け先のViewも指定してキャンセル
                if (convertView != null) {

                    Future<?> thumbTask = thumbTaskMap.get(convertView);
                    if (thumbTask != null) {
                        thumbTask.cancel(false);
                    }

                    Future<?> nicknameTask = nicknameTaskMap.get(convertView);
                    if (nicknameTask != null) {
                        nicknameTask.cancel(false);
                    }
                }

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

                // A row is reused only when the holder type matches. A recycled view with no tag
                // is reused as well and returned without binding.
                if (convertView == null || convertView.getTag() != null && ((SimpleViewHolder)convertView.getTag()).getType() != item._type) {
                    // 指定のレイアウトでView生成
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_base, parent, false);
                    // 各タイプ用Holderを保持するためのHolder
                    holder = null;
                    ViewGroup baseView = (ViewGroup)view;
                    // Viewを初期化 (0:新規ボタン 1:ドキュメント 2:フォルダ 3:ヘッダ 4:ドライブ新規ボタン)
                    switch (item._type) {
                        // For the two button types, the header base replaces the generic base, and
                        // the typed view is added into it below.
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
                        // Folder icons by type. CRBOX_CLASS shows the own-drive icon to
                        // administrators when member editing is available.
                        case 2:
                            view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_folder, parent, false);
                            holder = new SimpleFolderViewHolder();
                            ((SimpleFolderViewHolder)holder)._folderName = (TextView)view.findViewById(R.id.folderName);
                            ImageView thumb = (ImageView)view.findViewById(R.id.cabinet_thumb_folder);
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
                            _itemLinearLayout = (LinearLayout)view.findViewById(R.id.cabinetItemLinearLayout);
                            if(_itemLinearLayout != null && _multiSelectMode)
                                _itemLinearLayout.setBackgroundDrawable(null);
                            break;
                    }
                    // The typed view is added into the base, which becomes the row and carries the
                    // holder tag.
                    baseView.addView(view, 0);
                    view = baseView;
                    // Viewにタグ付け
                    view.setTag(holder);
                }
                // タグからHolder取得
                if(holder != null) {
                    holder = (SimpleViewHolder) view.getTag();
                }
                // Holder設定
                if(holder != null) {
                    // Records the position this row now shows.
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
                            isNotCached = !DvmUtil.hasCache(driveId, docId);
                            // Holder設定済みViewを得る
                            SimpleDocumentViewHolder documentHolder = (SimpleDocumentViewHolder) holder;
                            setMultiselectCheckVisibility(documentHolder._multiselectCheck, item);
                            setSimpleSyncWaitVisibility(documentHolder._cabinetSyncWait, item);
                            // スター
                            ImageView starView = documentHolder._starIcon;
                            updateIconVisibilityForSimple(documentHolder, item);

                            // Share notes show either the template-share icon or the share icon
                            // and hide the note and template icons. Other notes show the template
                            // icon or the plain note icon.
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
                            // Rows whose contents are not cached get a fixed text colour for the
                            // user and date.
                            if (isNotCached) {
                                documentHolder._userText.setTextColor(Color.argb(255, 80, 80, 80));
                                documentHolder._updateDate.setTextColor(Color.argb(255, 80, 80, 80));
                            }

                            // With the folder tree fragment present, the title fills the parent
                            // width minus CmUtils.dipToPx(252). If that call returned 504, a 1200
                            // px parent would leave 696 px. Without the tree a fixed width is
                            // used.
                            FolderTreeViewFragment folderTreeView = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
                            if (folderTreeView != null) {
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
                                    // Only the user for the sort column is displayed, so only that
                                    // TextView is handed to the loader and the other target is
                                    // null.
                                    boolean sortByCreateNote = "create".equals(MainActivity.getNoteListSortKey());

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
                                    // One loader task covers both ids if either name is missing;
                                    // otherwise the resolved name is written at once.
                                    if (createNicknameTask || updateNicknameTask) {
                                        // nickNameを読み込むタスクを作成して実行
                                        TextView userNameView = null;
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

                            // The title width depends on whether the folder tree is open and on
                            // the orientation, with a fixed width when there is no tree.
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

                            // The date column label follows the sort key.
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

                // Simple rows get no item-click listener. This listener detects taps, long presses
                // and drags itself, using the two timers and a movement threshold, and then passes
                // every event to the shared onTouch.
                NoteListGridView gv = (NoteListGridView)v;

                switch (event.getAction()) {
                    // Touch down selects the row under the finger, clears the pending reselect,
                    // resets the gesture state and starts both timers.
                    case MotionEvent.ACTION_DOWN:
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
                    // A move counts as a drag once it leaves a square of
                    // CabinetDef.JUDGE_DRAG_MOVE_POINT dp around the start point. With a threshold
                    // of 10, a start at x 100 dp and a pointer at 111 dp is a drag. A drag cancels
                    // both timers.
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
                        // On tablets a drag starts only after the short-press time. Drive folders
                        // and the new-note and new-drive rows cannot be dragged. In multi-select
                        // only selected items can be dragged, and an unselected one makes the
                        // listener return false.
                        if (CmUtils.isTabletSize(getActivity())) {
                            if (_dragFlg) {
                                // ドラッグ＆ドロップ
                                if (_shortPressFlg && !_startDragFlg) {
                                    if (_currentItem != null) {
                                        boolean startDrag = true;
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
                                                if (!isMultiSelectItem(_currentItem)) return false;
                                            }
                                            _startDragFlg = true;
                                            clearLongPressTimer();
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
                            // On tablets, moves before either timer has fired are returned
                            // unconsumed.
                            if (!_shortPressFlg && !_longPressFlg) return false;
                        }
                        break;
                    // Release removes the highlight from button rows. It runs a click only if no
                    // timer fired and no drag happened, and only outside the trash or, inside it,
                    // in multi-select. It also ends a drag that was started.
                    case MotionEvent.ACTION_UP:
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
                return NoteListViewFragment.this.onTouch(v, event);
            }
        });

        _simpleView.updateScrollPosition();

        //表示切り替え
        setSimpleViewVisibility();
        //描画更新
        _simpleViewAdapter.notifyDataSetChanged();
    }

    //==============================================================================================================
    //# ライフサイクル

    @Override
    public void onPause()
    {
        // Stops the list observer and removes the three layout listeners added in onCreateView.
        // The tree observer is fetched again for each view.
        super.onPause();

        // NoteListObserver を停止する.
        NoteListObserver.getInstance().onPause();

        // ViewTreeObserver 削除
        if (_normalView != null) {
            // ViewTreeObserver はアクセスする毎に取得しないとダメ
            ViewTreeObserver vto = _normalView.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(_normalViewOnGlobalLayoutListener);
        }
        if (_detailView != null) {
            ViewTreeObserver vto = _detailView.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(_detailViewOnGlobalLayoutListener);
        }
        if (_simpleView != null) {
            ViewTreeObserver vto = _simpleView.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(_simpleViewOnGlobalLayoutListener);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Pending loads are cancelled and the low-memory listener is unregistered and released
        // before the cache is emptied and the root view dropped. The next onCreateView then
        // inflates a new root.
        cancelThumbTaskAll();
        cancelNickNameTaskAll();

        if (_lowMemoryListener != null) {
            CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(_lowMemoryListener);
            _lowMemoryListener.dispose();
            _lowMemoryListener = null;
        }

        _imageCache.clear();

        // onCreateView 内で生成された View は onDestroyView 内で解放する.
        _rootView = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change rebuilds the list so the layouts and widths follow the new
        // configuration.
        super.onConfigurationChanged(newConfig);

        // 表示再更新
        update(_currentDisplayedFolder, true);
    }

    private void refreshSyncStatus(){
        // _syncUser is true only for a stored user of type 4 who has pending sync work, and every
        // path refreshes the sync button. An exception leaves _syncUser as it was.
        try {
            CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
            if (userInfo == null){
                _syncUser = false;
                MainActivity.refreshSyncButton(_activity);
                return;
            }

            // ユーザー種別 4 以外は同期対象外
            if (userInfo.userType != 4) {
                _syncUser = false;
                MainActivity.refreshSyncButton(_activity);
                return;
            }

            // ToDoSyncチェック
            if (DmDCSyncManager.getInstance().toDoSync(false)){
                _syncUser = true;
            }else{
                _syncUser = false;
            }
            MainActivity.refreshSyncButton(_activity);
        }catch(Exception e) {
        }
    }

    //==============================================================================================================
    //# アクセサ

    // アイテムの取得
    private Item getItem(int position) {
        // 有効な範囲の場合のみデータを返す.
        if (position >= 0 && position < _itemList.size()) {
            // Out-of-range positions, such as -1 from pointToPosition, give null.
            return _itemList.get(position);
        }
        return null;
    }

    //==============================================================================================================
    //# データ構築

	/**
     * 必要なデータのリストを構築。
     */
    private ArrayList<Item> getItemList(CabinetTreeItem info)
    {
        // 選択ノートを未選択にする.
        if (_normalView != null) {
            // The selection highlights are reset here and set again below for the document that
            // matches _selectedDocId.
            _normalView._selectedPosition = -1;
        }
        if (_detailView != null) {
            _detailView._selectedPosition = -1;
        }
        if (_simpleView != null) {
            _simpleView._selectedPosition = -1;
        }

        try {
            // sync状態を更新
            refreshSyncStatus();

            ArrayList<Item> list = new ArrayList<Item>();
            
            // ローカルフォルダの場合のみ新規作成アイテムを追加する.
			CabinetTreeItem.Type type = info.getType();
			// Only the local root and local folders get a new-note row, placed first. It is left
			// out in the trash and in multi-select.
			if (type == CabinetTreeItem.Type.LOCAL_ROOT || type == CabinetTreeItem.Type.LOCAL_FOLDER) {
                if (!_isTrash &&
                    !_multiSelectMode &&
                    type != CabinetTreeItem.Type.TEMPLATE &&
                    type != CabinetTreeItem.Type.COPIED_SHARE &&
                    (type  != CabinetTreeItem.Type.SHARED_DRIVE_PARENT)
                        ) {
                    list.add(new Item(0, _res.getString(R.string.Cabinet_CreateNote)));
                }
                if (!_multiSelectMode &&
                    (type  == CabinetTreeItem.Type.SHARED_DRIVE_PARENT)
                        ) {
                    list.add(new Item(4, _res.getString(R.string.Cabinet_CreateSharedDrive_BtnCaption)));
                }

                NoteListModeType mode = NoteListModeType.NoteListModeType_Simple;
			}

            // 複数選択モードの場合はフォルダーを列挙しない
            if(!_multiSelectMode){

                // フォルダー列挙。
                for (CabinetTreeItem child : info.getChildren()) {
                    CabinetTreeItem.Type t = child.getType();

                    // 全ノート・ゴミ箱・テンプレート・切り取りフォルダは表示させない
                    if (t != CabinetTreeItem.Type.ALL_NOTE &&
                        t != CabinetTreeItem.Type.RECYCLE_BIN &&
                        t != CabinetTreeItem.Type.TEMPLATE &&
                        t != CabinetTreeItem.Type.COPIED_SHARE)
                    {
                        int hasDoc = child.getDescendantNoteCount();
                        list.add(new Item(2, child, null, null, hasDoc, false));
                    }
                }
            }

            // _squeezeShare 時に使うフィルター mimeType
            String filterMimeType = "application/vnd.zenvitec.model.atshare";

            // ドキュメントリスト.
            switch (type) {
            case ALL_NOTE:
			case RECYCLE_BIN:
			case TEMPLATE:
			case COPIED_SHARE:
			case LOCAL_ROOT:
			case LOCAL_FOLDER:
                {
                    // ローカルの場合はメタ情報を1件ずつ取得する
                    List<String> docIdList =  CabinetUtils.getDocumentIDs(info, (!_squeezeShare ? null : filterMimeType));
                    String driveId = info.getDriveId();
                    DvmDocumentManager docPicker = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

                    // docId => MetaInfoのマップ
                    Map<String, DvmDocumentMetaDataBean> metaInfoMap = new HashMap<>();
                    for (String docId : docIdList) {
                        DvmDocumentMetaDataBean di = docPicker.getDocumentInfo(docId);
                        metaInfoMap.put(di.getDocId(), di);
                    }

                    // リストアイテム生成
                    for (String docId : docIdList) {
                        DvmDocumentMetaDataBean metaInfo = metaInfoMap.get(docId);
                        String thumbPath = docPicker.getDocumentIconImageFile(docId);
                        list.add(new Item(1, new Pair<String, String>(docId, driveId), metaInfo, thumbPath, metaInfo.isWaitingSync()));
                        // The selected position is the index in the whole list, including button
                        // and folder rows: a new-note row and two folders put the first document
                        // at index 3.
                        if (docId.equals(_selectedDocId)) {
                            int position = list.size() - 1;
                            if (_normalView != null) {
                                _normalView._selectedPosition = position;
                            }
                            if (_detailView != null) {
                                _detailView._selectedPosition = position;
                            }
                            if (_simpleView != null) {
                                _simpleView._selectedPosition = position;
                            }
                        }
                    }
                    break;
                }

                case CRBOX_CLASS:
                case SHARED_DRIVE:
                case SHARED_DRIVE_OWN:
                case SHARED_DRIVE_FOLDER:

                    {
                        // 共有ドライブの場合はメタ情報をまとめて取得する
                        List<String> docIdList =  CabinetUtils.getDocumentIDs(info, (!_squeezeShare ? null : filterMimeType));
                        String driveId = info.getDriveId();
                        DvmDocumentManager docPicker = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

                        // docId:metaInfo の マップ生成
                        List<DvmDocumentMetaDataBean> metaInfoList = docPicker.getDocumentsInfo(docIdList);
                        Map<String, DvmDocumentMetaDataBean> metaInfoMap = new HashMap<String, DvmDocumentMetaDataBean>();
                        for (DvmDocumentMetaDataBean di : metaInfoList) {
                            metaInfoMap.put(di.getDocId(), di);
                        }

                        // Itemの生成
                        for (String docId : docIdList) {
                            DvmDocumentMetaDataBean metaInfo = metaInfoMap.get(docId);
                            String thumbPath = docPicker.getDocumentIconImageFile(docId);
                            list.add(new Item(1, new Pair<String, String>(docId, driveId), metaInfo, thumbPath, metaInfo.isWaitingSync()));
                            if (docId.equals(_selectedDocId)) {
                                int position = list.size() - 1;
                                if (_normalView != null) {
                                    _normalView._selectedPosition = position;
                                }
                                if (_detailView != null) {
                                    _detailView._selectedPosition = position;
                                }
                                if (_simpleView != null) {
                                    _simpleView._selectedPosition = position;
                                }
                            }
                        }
                    }

                    break;
            }

            return list;
        } catch (CmException e) {
            // A CmException produces an empty list, so the grid shows nothing rather than stale
            // items.
            CmLog.error(e, "[NoteListViewFragment] :: ERROR getItemList:");
            return new ArrayList<Item>();
        }
    }
    private void prepareNewButton(){
        // Only teachers get the new-drive button, and it reacts on release.
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            _newDriveBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_new_drive_icon_button);
            _newDriveBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        showNewDriveDialog();
                        return true;
                    }

                    return false;
                }
            });
        }

    }

    private void prepareModeChangeButton(){
	
		_normalModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_normal_mode_button);
		_detailModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_detail_mode_button);
		_simpleModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_simple_mode_button);

		// The detail mode button is hidden, so only normal and simple can be chosen here, although
		// a stored detail mode is still honoured.
		_normalModeBtn.setVisibility(View.VISIBLE);
		_detailModeBtn.setVisibility(View.GONE);
		_simpleModeBtn.setVisibility(View.VISIBLE);

		if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
			_normalModeBtn.setSelected(true);
		}
		else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
			_detailModeBtn.setSelected(true);
		}
		else {
			_simpleModeBtn.setSelected(true);
		}

        _normalModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On release the mode is set and stored, the list is rebuilt and the grids'
                // visibility is switched. On press the other buttons are deselected, so only the
                // pressed one appears selected. All three buttons follow the same pattern.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Normal;
                    // 現在の表示モードを UserDefaults に保存
                    _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());

                    // 書類一覧表示更新.
                    updateNoteListView(_currentDisplayedFolder);

                    _normalModeBtn.setSelected(true);

                    if (_normalView != null) {
                        _normalView.setVisibility(View.VISIBLE);
                    }
                    if (_detailView != null) {
                        _detailView.setVisibility(View.INVISIBLE);
                    }
                    if (_simpleView != null) {
                        _simpleView.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _detailModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }

                return false;
            }
        });

        _detailModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Detail;
                    // 現在の表示モードを UserDefaults に保存
                    _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());

                    // 書類一覧表示更新.
                    updateNoteListView(_currentDisplayedFolder);

                    _detailModeBtn.setSelected(true);

                    if (_detailView != null) {
                        _detailView.setVisibility(View.VISIBLE);
                    }
                    if (_normalView != null) {
                        _normalView.setVisibility(View.INVISIBLE);
                    }
                    if (_simpleView != null) {
                        _simpleView.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }

                return false;
            }
        });

        _simpleModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Simple;
                    // 現在の表示モードを UserDefaults に保存
                    _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());

                    // 書類一覧表示更新.
                    updateNoteListView(_currentDisplayedFolder);

                    _simpleModeBtn.setSelected(true);

                    if (_simpleView != null) {
                        _simpleView.setVisibility(View.VISIBLE);
                    }
                    if (_detailView != null) {
                        _detailView.setVisibility(View.INVISIBLE);
                    }
                    if (_normalView != null) {
                        _normalView.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _detailModeBtn.setSelected(false);
                }

                return false;
            }
        });

	}

	// 新規ボタン押下でライブラリダイアログを表示
	private View.OnClickListener _normalNewButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLibraryViewDialog();
		}
	};
	private View.OnClickListener _normalNewDriveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNewDriveDialog();
		}
	};

	/**
	 * Keeps the new-note and new-drive buttons highlighted while they are pressed. Returning false
	 * lets the click listener fire.
	 */
	private View.OnTouchListener _normalNewButtonOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Raw screen coordinates are converted into grid coordinates: a grid at screen (0,
			// 200) and a touch at (50, 260) give (50, 60) for pointToPosition.
			_normalView.getLocationOnScreen(_forLocOnSc);
			// タッチされているアイテムの位置を取得
			int index = _normalView.pointToPosition(
					(int)(event.getRawX() - _forLocOnSc[0]),
					(int)(event.getRawY() - _forLocOnSc[1])
					);
			
			//リリースの場合にはもとのラインに戻す。
			if( (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) ) {
				// Release or cancel removes the highlight and invalidates the selected position.
				_normalView.setItemViewActivated(_normalView._selectedPosition, false);
				_normalView._selectedPosition = -1; //選択ポジションの無効化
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
	/**
	 * Press tracking for the normal grid's thumbnail listeners: whether a finger is down, whether
	 * a long click may still count, and where the touch started.
	 */
	private boolean _normalPressing = false;
	private float _normalThumbOnTouch_x;
	private float _normalThumbOnTouch_y;
	/**
	 * Touch handling for normal-grid thumbnails. Down highlights the row. On tablets, outside the
	 * trash and template views, it also starts a drag for documents (only selected ones in
	 * multi-select) or for movable folders. Moving beyond ON_TOUCH_MARGIN cancels the pending long
	 * click. Up ends any drag and, unless a popup is visible, performs the click.
	 */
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
				_selectedDocId = null;
				
				_normalPressing = true;
				Item item = (Item)view.getTag();

				// The drag records the pressed item's drive id.
				_normalView._nowDriveId = item.getDriveId();

				// Tabletのサイズならドラッグ取れるようにします。
				if(CmUtils.isTabletSize(getActivity()) && !_isTrash && _currentDisplayedFolder.getType() != CabinetTreeItem.Type.TEMPLATE) {
					_longClickStarted = false;
					// ドキュメント
					if(1 == item._type) {
						if (!_multiSelectMode || isMultiSelectItem(item)) {
							_normalView.startDrag(1, item._thumbnailPath, event, (_multiSelectItems.size() > 1));
						}
					}
					// ノード
					else if(2 == item._type) {
						CabinetTreeItem.Type type = ((CabinetTreeItem) item._content).getType();
						if(type != CabinetTreeItem.Type.SHARED_DRIVE
								&& type != CabinetTreeItem.Type.SHARED_DRIVE_OWN
								&& type != CabinetTreeItem.Type.CRBOX_CLASS
								&& CabinetCommandManager.isEnableMoveFolder(type, item.getDriveId())) {
							_normalView.startDrag(0, null, event, (_multiSelectItems.size() > 1));
						}
					}
				}
				// Set after the drag logic, so a long click is still possible even when a drag
				// began.
				_longClickStarted = true;
				_normalThumbOnTouch_x = event.getX();
				_normalThumbOnTouch_y = event.getY();
				// Returning false on down lets the view's own long-click detection run.
				return false;
				
			case MotionEvent.ACTION_MOVE:
				float x = event.getX();
				float y = event.getY();
				if(x < _normalThumbOnTouch_x - CabinetDef.ON_TOUCH_MARGIN || _normalThumbOnTouch_x + CabinetDef.ON_TOUCH_MARGIN < x || 
						y < _normalThumbOnTouch_y - CabinetDef.ON_TOUCH_MARGIN || _normalThumbOnTouch_y + CabinetDef.ON_TOUCH_MARGIN < y){
					_longClickStarted = false;
				}
				return false;
				
			case MotionEvent.ACTION_CANCEL:
				_longClickStarted = false;
				return false;
				
			// Folders are clicked in every state. Documents are clicked outside the trash, and in
			// the trash only in multi-select. After a document click outside multi-select the
			// release is consumed (true); the other click paths return false.
			case MotionEvent.ACTION_UP:
				_normalPressing = false;

				_normalView.stopDrag(event,false);

				// ポップアップ表示中はクリック処理を行わない
				CustomMenuView customMenuView = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
				// While a popup menu is showing, the release performs no click.
				if( customMenuView.isCurrentPopupVisible() ) {
					break;
				}


				item = (Item)view.getTag();
				if(2 == item._type) {
					onItemClickCore(item);
					return false;
				} else {
					if (!_isTrash) {
						onItemClickCore(item);
						if (_multiSelectMode) {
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

			return true;
		}
	};

	/**
	 * サムネイル長押し処理
	 */
	private View.OnLongClickListener _normalThumbOnLongClickListener = new View.OnLongClickListener() {
		
		// Long press on a normal thumbnail, ignored in multi-select. Tablets show the menu when no
		// drag is in progress; phones only while the finger has stayed within the margin.
		// Documents also need the finger still to be down.
		@Override
		public boolean onLongClick(View v) {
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
