package com.zenvitec.ui.cabinet;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import java.util.ArrayList;
import java.util.List;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor
{
    enum MvDispNoteType {
        MvDispNoteType_Normal,          // 通常
        MvDispNoteType_All,
        MvDispNoteType_ShareOnly,
    }

    private FragmentActivity         _activity;
    private CabinetTreeItem          _currentDisplayedFolder;
    private FolderTreeChangeEventListener _folderChangeEventListener;
    private View                     _rootView;
    private Resources                _res;
    private ImageButton              _shareBtn;
    private boolean                  _squeezeShare  = false;
    private NtUserDefaults           _userDefaults;
    private UiButton                 _multiSelectBtn;
    private UiButton                 _multiSelectCancelBtn;
    private UiButton                 _multiSelectSelectBtn;
    private UiButton                 _multiSelectStarBtn;
    private UiButton                 _multiSelectEtcBtn;
    private Button                   _multiSelectDeleteBtn;
    private UiButton                 _multiSelectRevertBtn;
    private FrameLayout              _normalLayout;
    private FrameLayout              _multiselectLayout;
    private boolean                  _multiSelectMode = false;
    private ArrayList<Item>          _multiSelectItems;
    private TextView                 _searchLabel;
    private View                     _searchLabelLeft;
    private View                     _searchLabelRight;
    private View                     _searchLabelDmy;
    
    private boolean                  _isTrash = false;
    

    private void prepareShareButton() {
        _shareBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_share_button);
        if (_shareBtn == null) return;

        // 前回、共有のみ表示で終了していたか・デザインも
        _userDefaults = NtUserDefaults.getInstance();
        // Reset before reading so only a stored ShareOnly turns the filter on; Normal and All both
        // start with the filter off.
        _squeezeShare = false;
        // The stored value is an ordinal of MvDispNoteType, so reordering or inserting enum
        // constants changes what saved preferences mean; a stored value outside 0..2 throws
        // ArrayIndexOutOfBoundsException here.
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
                    // Leaving share-only mode always stores Normal, never All, so a saved All is
                    // replaced after the first toggle.
                    _userDefaults.setValue("MMJNtCabinetDispNoteType",MvDispNoteType.MvDispNoteType_Normal.ordinal());
                } else {
                    changeShareBtnImage(getActivity(), _shareBtn, true);
                    _userDefaults.setValue("MMJNtCabinetDispNoteType",MvDispNoteType.MvDispNoteType_ShareOnly.ordinal());
                }
                // The flag is flipped after the image and preference are written, so both branches
                // above test the old state and write the new one.
                _squeezeShare = !_squeezeShare;
                // Forces a redraw of the same folder so the list reflects the new filter at once.
                update(_currentDisplayedFolder, true);
            }
        });
        // _squeezeShareで、デフォルトの表示が内包されているため、そのデザインをセット
        changeShareBtnImage(getActivity() , _shareBtn, _squeezeShare);
    }

    private void prepareSearchButton() {
        // The search menu is opened through MainActivity, so the button is left without a listener
        // in any other host activity.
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
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Resources res = activity.getResources();
        // Tablets use a 37dp button with no margin; phones use 48dp with a 10dp left margin.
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
            // Action buttons start disabled until something is selected;
            // changeMultiselectButtonEnabled updates them when the mode is entered.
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
                    // Edit is offered for a selection of at most one note, or for any count when
                    // the history tab is shown on a tablet, and never when a template is selected.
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
                        // Export is hidden if any selected note is shared, or when sending by file
                        // is unavailable.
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
                            items.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, null,
                                    R.string.Cabinet_Folder_Move,
                                    R.drawable.mnu_icon_move_note,
                                    R.drawable.mnu_icon_move_note));
                        }

                        // 成績一覧
                        if (_currentDisplayedFolder.getDriveId() != null
                                && ScSchoolManager.sharedInstance().isTeacher()
                                && isSelectedShareNoteOnly()) {
                            items.add(new UiMenuItem(PopupCommand.CABINET_SCORE_LIST, null,
                                    R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORELIST,
                                    R.drawable.mnu_icon_school_scorelist,
                                    R.drawable.mnu_icon_school_scorelist));
                        }
                    }
                    // The menu is not shown when no option applies.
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
                    DvmDocumentManager dvmMgr = null;

                    // DocumentManager を取得
                    DvmDriveManager driveMgr = DvmDriveManager.getInstance();
                    // A null folder gives a null drive id, which is passed on to the drive manager
                    // as is.
                    String driveId = _currentDisplayedFolder == null ? null : _currentDisplayedFolder.getDriveId();
                    dvmMgr = driveMgr.getDvmDocumentManager(driveId);

                    // ゴミ箱からノートを取り戻す
                    try {
                        StringBuilder sb = new StringBuilder();
                        int size = _multiSelectItems.size();
                        // Each note is restored before its title is read and its tags are cleared;
                        // a CmException on any note stops the loop, skips the log and leaves the
                        // selection as it was.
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
                            // Tags are only rewritten when the note has any, to avoid an empty
                            // write; the result is checked only to decide whether to log the new
                            // tags.
                            if (tags.size() > 0
                                    && dvmMgr.setTagToDocument(docId, new ArrayList<>()).succeeded()) {
                                CmLog.debug("afterTags = %s", dvmMgr.getTagNameListForDocument(docId));
                            }
                        }

                        // Titles are joined with commas, e.g. notes "A" and "B" on drive "X" log
                        // as "[ X ] : A,B".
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
     * True only when the selection is non-empty and every entry is a non-null shared note; an
     * empty selection returns false.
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

    private void handleMultiDeleteButtonTap(){
        AlertDialog.Builder builder = CmUtils.createAlertDialog(_activity);
        builder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));

        String driveId = _currentDisplayedFolder.getDriveId();
        String msg;
        // In the trash, the message warns about permanent deletion instead of listing the selected
        // notes.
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
                                          MutableBoolean needsUpdate = new MutableBoolean(false);
                                          DvmDocumentManager dvmMgr = null;

                                          // DocumentManager を取得
                                          DvmDriveManager driveMgr = DvmDriveManager.getInstance();
                                          String driveId = _currentDisplayedFolder == null ? null : _currentDisplayedFolder.getDriveId();
                                          dvmMgr = driveMgr.getDvmDocumentManager(driveId);

                                          // ノート削除
                                          StringBuilder sb = new StringBuilder();
                                          // Deletion stops at the first failure; earlier items
                                          // stay deleted or trashed, and later ones are left
                                          // untouched but are still cleared from the selection
                                          // below.
                                          for (Item item : _multiSelectItems) {
                                              if (item == null) continue;
                                              // Only items whose _type is 1 are processed; any
                                              // other type is skipped without being deleted or
                                              // logged.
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
                                              // Titles are collected only when moving to trash,
                                              // because a permanently deleted document is gone and
                                              // its info cannot be read afterwards.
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
                                              // Tags are cleared only for notes moved to trash; a
                                              // tag failure also stops the loop, even though the
                                              // note itself was already moved.
                                              if (tags.size() > 0 && !_isTrash) {
                                                  DvmDocumentManagerResult tagResult = dvmMgr.setTagToDocument(docId, new ArrayList<>());
                                                  if (!tagResult.succeeded()) {
                                                      CabinetUtils.dvmErrorAnalize(_activity,tagResult);
                                                      break;
                                                  }
                                                  CmLog.debug("afterTags = %s", dvmMgr.getTagNameListForDocument(docId));
                                              }
                                              // Set only after the move or delete and the tag step
                                              // both succeed, so the list and folder tree are
                                              // refreshed only when something changed.
                                              needsUpdate.setValue(true);
                                          }
                                          // The selection is cleared even when the loop broke
                                          // early, so a retry starts with nothing selected.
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
                                              // Folder listeners are told after the list is
                                              // refreshed so the tree can update counts for the
                                              // same folder.
                                              _folderChangeEventListener.onFolderChanged();
                                              _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                          }
                                      }
                                  });
        builder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
        // Not cancelable, so the user must answer Yes or No explicitly.
        builder.setCancelable(false);
        final UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
    }

    private void changeMultiSelectMode(boolean onOff) {
        if (onOff) {
            _multiSelectMode = true;
            _normalLayout.setVisibility(View.GONE);
            _multiselectLayout.setVisibility(View.VISIBLE);
            _multiSelectCancelBtn.setVisibility(View.VISIBLE);
            // In the trash only select and restore apply, so star and the other-actions menu are
            // hidden.
            if (_isTrash) {
                _multiSelectSelectBtn.setVisibility(View.VISIBLE);
                _multiSelectStarBtn.setVisibility(View.GONE);
                _multiSelectEtcBtn.setVisibility(View.GONE);
                _multiSelectRevertBtn.setVisibility(View.VISIBLE);
            } else {
                boolean isCurrentTemplate = FolderTreeViewFragment.getCurrentFolder().getType() == CabinetTreeItem.Type.TEMPLATE;

                _multiSelectSelectBtn.setVisibility(View.VISIBLE);
                _multiSelectStarBtn.setVisibility(View.VISIBLE);
                // The other-actions button is hidden only in the template folder when sending by
                // file is unavailable.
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
            // The dummy spacer is shown exactly when the search label is gone, keeping the layout
            // width stable.
            _searchLabelDmy.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
        }
    }
}
