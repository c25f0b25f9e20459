package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.common.UiButton;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener
                                  ,  AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor
{

    // Child Views
    private NoteListGridView _normalView;
    private DetailGridView _detailView;
    private SimpleGridView _simpleView;
    // members
    private NoteListModeType _NoteListMode;
    private CabinetTreeItem _currentDisplayedFolder;
    private FragmentActivity _activity;
    private Resources _res;

    // Multiselect
    private boolean _multiSelectMode = false;
    private ArrayList<Item> _multiSelectItems;
    private ArrayList<Item>     _itemList;
    private Button _multiSelectDeleteBtn;
    private UiButton _multiSelectStarBtn;
    private UiButton _multiSelectEtcBtn;
    private UiButton _multiSelectRevertBtn;
    private UiButton _multiSelectSelectBtn;

    // ViewHolder
    abstract static class NormalViewHolder extends ViewHolder
    {
        public ImageView _thumbnail;
        public TextView  _mainText;
    }

    private static class NormalDocumentViewHolder extends NormalViewHolder
    {
        public TextView _subText;
        public TextView _userText;
        public ImageView _starIcon;
        public ImageView _localCache;
        public ImageView _shareIcon;

        public ImageView _templateIcon;
        public ImageView _tagOverflow;
        public ImageView[] _tagViews;
        public ImageView _multiselectCheck;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync_Waiting;
        public ImageView _cabinetSync_Syncing;

        @Override
        public int getType()
        {
            return 1;
        }
    }

    abstract static class DetailViewHolder extends ViewHolder
    {
        int _position;
    }

    private static class DetailDocumentViewHolder extends DetailViewHolder
    {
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

    abstract static class SimpleViewHolder extends ViewHolder
    {
        int _position;
    }

    private static class SimpleDocumentViewHolder extends SimpleViewHolder
    {
        public ImageView _thumbnail;
        public TextView  _title;
        public TextView _createDate;
        public TextView _updateDate;
        public TextView _userText;
        public ImageView _noteIcon;
        public ImageView _starIcon;
        public ImageView _localCache;
        public ImageView _shareIcon;
        public ImageView _templateIcon;
        public ImageView _multiselectCheck;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync_Waiting;
        public ImageView _cabinetSync_Syncing;
        public ImageView _tempShareIcon;
        @Override
        public int getType()
        {
            return 1;
        }
    }

    enum NoteListModeType
    {
        NoteListModeType_Normal,    ///< 通常
        NoteListModeType_Detail,    ///< 詳細
        NoteListModeType_Simple     ///< 簡易
    }

    private void changeMultiselectCheckVisibility(ImageView multiselectCheck, Item currentItem)
    {
        if (!_multiSelectMode)
        {
            return;
        }
        boolean isExist = false;
        // The loop index is kept outside the loop so that a match can be removed by position;
        // matching is by document id, not by object identity, so a different Item for the same
        // document still toggles it off.
        int length = _multiSelectItems.size();
        int i;
        for (i = 0; i < length; i++) {
            if (_multiSelectItems.get(i).getDocId().equals(currentItem.getDocId())) {
                isExist = true;
                break;
            }
        }
        // Toggle: an item already selected is removed and shown with level 1 (unchecked),
        // otherwise it is added and shown with level 2 (checked).
        if (isExist) {
            _multiSelectItems.remove(i);
            multiselectCheck.setImageLevel(1);
        } else {
            _multiSelectItems.add(currentItem);
            multiselectCheck.setImageLevel(2);
        }
        changeMultiselectButtonEnabled();
    }

    // target選択、全選択
    private void changeMultiselectCheckVisibility(boolean selected)
    {
        if (!_multiSelectMode)
        {
            return;
        }
        // Selects or clears every document row at once. Rows whose type is not 1 are skipped, and
        // rows already in the wanted state are skipped so an item is never added to the selection
        // twice.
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

            // Rows not currently shown may have no view; in that case only the selection list
            // changes and the check image is left alone.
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
                            // Only type 1 holders are document rows and carry a check image, so
                            // the cast is guarded by the type.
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
                default:
                    // An unknown mode skips the item entirely, leaving the selection list
                    // unchanged for it.
                    continue;
            }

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
     * Removes only the first entry with the same document id.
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

    private void changeMultiselectButtonEnabled()
    {
        boolean status;
        // The action buttons need at least one selected item, while select-all needs at least one
        // document in the list.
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

    private void changeTemplateIconVisibility(ImageView templateIcon, boolean isTemplate)
    {
        setTemplateIconVisibility(templateIcon, isTemplate);
}

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only the note grid is handled; other views are left to their own handling.
        if (!(v instanceof NoteListGridView))
        {
            return false;
        }
        NoteListGridView listView = (NoteListGridView)v;
        CustomMenuView customMenuView_top;
        customMenuView_top = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
        // While a popup menu is shown, a move that has not yet started a drag is swallowed and its
        // drag state cleared; once a drag has started the menu is closed and the event passes on.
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

    static private String getTitleString(Item item)
    {
        String title;
        // Type 2 is a folder item, type 1 a document whose title comes from whichever metadata
        // class it holds, and any other type holds the title string itself as its content.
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
                // Metadata of an unknown class gives an empty title rather than failing.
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
     * Date and time use the device's locale formats, joined by one space. Unknown metadata gives
     * an empty string.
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

    private String getDateString(Object metadata)
    {
        // Only the sort key "create" shows the creation date; every other key shows the update
        // date.
        String sortKey = MainActivity.getNoteListSortKey();
        if (sortKey.equals("create"))
        {
            return getCreatedDateString(metadata);
        }
        return getUpdatedDateString(metadata);
    }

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
     * Only the drive metadata class carries this flag; local metadata always reports false.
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
            // Unknown metadata gives an empty MIME type, so the share-note check returns false for
            // it.
            mineType = "";
        }
        return mineType;
    }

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
        // Only the drive metadata class carries the priority flag; any other object returns false.
        boolean displayPriorityFlag = false;
        if (metaData instanceof DvmDocumentMetaDataBean)
        {
            displayPriorityFlag = ((DvmDocumentMetaDataBean)metaData).isDisplayPriority();
        }
        return displayPriorityFlag;
    }

    private String getNoteCountString(int count)
    {
        // The count is placed directly before the localized unit text, with no separator.
        String countString = count + _res.getString(R.string.Cabinet_Note);
        return countString;
    }

    private void setNormalViewVisibility()
    {
        // Each view may be absent; when present, only the view matching the current mode is
        // visible. Others become INVISIBLE, not GONE, so they keep their layout.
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

    private List<?> getDisplayTagInfos(Item item)
    {
        List<String> normalTags = null;
        String ignorePath = null;
        SdDriveDocumentManager documentMgr = DvmUtil.sdDocumentManager(item.getDriveId());
        CabinetTreeItem.Type currentFolderType = _currentDisplayedFolder.getType();
        // Recycle bin and the all-notes and all-templates lists show every tag of the document.
        // Folder-like types hide the tags that come from the current folder's path, because every
        // note there already has them. Any other type shows no tags.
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

        // Starts as an empty list so callers can always call size() even when no tags apply.
        List<?> tags = new ArrayList<Object>();
        if (null != normalTags)
        {
            if (null != ignorePath)
            {
                // The tag name list is changed in place before being turned into tag objects, so
                // the folder's own tags are dropped from the display.
                normalTags.removeAll(CabinetUtils.getTagNameList(ignorePath));
            }
            tags = documentMgr.getTags(normalTags);
        }
        return tags;
    }

    private void prepareTagView(NormalDocumentViewHolder holder, Item item)
    {
        List<?> _tags;
        _tags = getDisplayTagInfos(item);
        // With N tag slots, N or more tags means only N-1 are drawn and the last slot is left for
        // the overflow marker; e.g. 4 slots and 4 tags show 3 tags plus overflow, 4 slots and 3
        // tags show all 3.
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
        for (; i < holder._tagViews.length; i++)
        {
            holder._tagViews[i].setVisibility(View.GONE);
        }
        // With no tags the first slot is made INVISIBLE rather than GONE, so it keeps its space
        // and the row height stays the same as rows that have tags.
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

    private void prepareDetailTagView(DetailDocumentViewHolder holder, Item item)
    {
        if (null == _detailView)
        {
            return;
        }
        final List<?> _tags = getDisplayTagInfos(item);
        // Layout 0 uses the small colour-only slots; any other value uses the named slots. The
        // other set is hidden first so a recycled row never shows both.
        if (_detailView._tagLayout == 0)
        {
            for (int i = 0; i < holder._normalTagViews.length; i++)
            {
                holder._normalTagViews[i].setVisibility(View.GONE);
            }

            // Unlike the normal view, overflow here is only when tags strictly exceed the slots,
            // so all slots may be filled; e.g. 4 slots and 4 tags show 4 with no overflow marker.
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
}
