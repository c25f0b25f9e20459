/*
 * Shows the options for sending, saving, printing or album export of the open note and exposes the
 * user's choices to the caller. The constructor builds the recipient list from the main sheet's
 * groups when a teacher has a collaborative note open. onCreateDialog restores or loads defaults,
 * works out the page-number bounds, wires the listeners and hides options per command. Each
 * listener updates shared fields and calls updateView to refresh counts and labels. execBtnClicked
 * turns the displayed numbers into page indices, stores preferences, fills fromPageIndex,
 * toPageIndex, sendUserDicList and allInOnePDF, then calls onDone.
 */
package com.zenvitec.ex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ex.user.IScUserSelectDialogAfterAction;
import com.zenvitec.ex.user.ScUserSelectDialog;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.sound.UnSoundUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nearly every field below is filled in by the constructor or by onCreateDialog, so the listeners
 * and getters are only meaningful once the dialog has been created. The public fields and getters
 * are read by the caller after the exec button finishes.
 */
public class SendDialog extends UiDialog {

    /** 送信の対象ファイル形式定義 */
    public static enum Type {
        /**
         * The int values are what gets stored under "MMJNtSendType" in NtUserDefaults, so
         * renumbering a constant changes which format a stored preference brings back. Godc has no
         * matching radio button in setSelectedType.
         */
        Jpeg(0),
        Pdf(1),
        NoteAnytime(2),
        Godc(3),
        Text(4),
        TextFile(5)
        ;

        /**
         * Fixed at construction and returned by getIntValue; it is the value written to and read
         * from preferences.
         */
        private int value;
        private Type(int value) {
            this.value = value;
        }

        /** intの値を取得 */
        public int getIntValue() {
            return value;
        }

        /** 送信の対象ファイル形式定義を返す */
        public static Type valueOf(int value) {
            // This overload scans every constant for a matching int and returns null when none
            // matches; a stored value of 9, for example, yields null.
            for (Type type : Type.values()) {
                if(type.getIntValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /** 送信の対象ページ定義 */
    public static enum Page {
        /** 全ページ */
        All,
        /** 現在のページ */
        Current,
        /** 選択範囲 */
        Selected,
        /** 選択領域 */
        SelectedArea,
    }

    /** 送信の対象ユーザー定義 */
    public static enum User {
        /** 現在のユーザー(ユーザー指定を行わない) */
        Current ,
        /** 全員 */
        All,
        /** 選択 */
        Selected,
    }

    /** タイプ選択状態 */
    private Type _type = null;
    /** ページ数 */
    private int _pageCount;

    /**
     * The view references below are looked up in onCreateDialog and stay null until then.
     */
    private UiRadioGroup _typeRadioGroup;
    private View _pageGroup;
    private UiRadioGroup _pageRadioGroup;
    private UiRadioButton _pageAllBtn;
    private UiRadioButton _pageCurrentBtn;
    private UiRadioButton _pageNumRangeBtn;
    private View _pageNumRangeGroup;
    /**
     * Held as a plain View because only its visibility and enabled state are used.
     */
    private View _pageSelectedAreaBtn;

    /** メディアグループ */
    private View _mediaGroup;
    /** 録音チケットの有無 */
    private boolean _hasTicket = false;
    /** 音声データを含めて送信スイッチ */
    private UiSwitch _includeVoiceFilesSwitch;
    /** サウンドユニットの有無 */
    private boolean _hasSoundUnit = false;
    /** 音声データを含めて送信グループ */
    private View _includeVoiceFilesGroup;
    /** 共有スイッチ */
    private UiSwitch _shareVoiceFilesSwitch;
    /** 共有Text */
    private UiTextView _shareVoiceFilesText;
    /** 共有グループ */
    private View _shareVoiceFilesGroup;

    /**
     * Bounds offered by the page-range pickers. With a front cover they follow page indices (0 to
     * count-1, or from 1 when the cover is left out of printing); without one they run 1 to count;
     * both are 0 when the document cannot create a PDF.
     */
    private int _minPageNum;
    private int _maxPageNum;
    private boolean _hasFrontCover;                 // 表紙のあり・なし
    private boolean _noFrontCoverOnPrinting;        // 印刷のとき表紙を含めない
    /**
     * Uses the same numbering as the bounds: one is added when there is no front cover, so index 3
     * shows as page 4.
     */
    private int _currentPageNum;

    /** 送信/印刷のコマンド */
    private PopupCommand _command = null;

    /**
     * The chosen range in the dialog's numbering. It is saved in the instance state and starts at
     * the min/max bounds; the pickers keep from no greater than to.
     */
    private int _fromPageNum;
    private int _toPageNum;

    /** テキスト送信の可否 */
    public boolean textEnabled;

    private UiRadioButton _userCurrentBtn;

    /**ユーザーラジオボタン*/
    private UiRadioButton _userAllBtn;
    private UiRadioButton _userSelectedBtn;

    /**総ページ数・送信形式の表示*/
    private View _userToalPageCountView;
    private View _userSendTypeView;
    private UiTextView _userToalPageCountText;
    private UiTextView _userSendTypeText;

    /**
     * Output page indices in the document's own indexing, set only by execBtnClicked just before
     * onDone.
     */
    public int fromPageIndex;
    public int toPageIndex;
    /** ユーザーグループ */
    private View _userGroup;
    /** ユーザーラジオグループ */
    private UiRadioGroup _userRadioGroup;
    /** ユーザーラジオグループの選択ボタン */
    private int _userRadioGroupCurrentButton;

    /** ユーザーリスト */
    private ArrayList<Map<String, Object>> _userDicList = null;

    /** 選択したユーザーリスト */
    private ArrayList<Map<String, Object>> _selectedUserDicList = null;

    /** 送信対象のユーザーリスト */
    public List<Map<String, Object>> sendUserDicList;

    /** 総ページ数 */
    private int _totalPageCount = 0;

    /** 総ユーザー数 */
    private int _totalUserCount = 0;

    /** PDFを一つに統合して送信 */
    private View _mergePDFView;
    /**
     * Output set in execBtnClicked; true only when the merge row is visible and its switch is on.
     */
    public boolean allInOnePDF = false;
    private UiSwitch _mergePDFSwitch;
    /**
     * Mirrors the merge switch so its state survives in the instance state and can be put back on
     * the switch after recreation.
     */
    private boolean _mergePDFSwitchChecked;

    /**
     * Maps the checked type button to _type and runs that type's page-button rules, then sets the
     * visibility of the page, media and user groups for the new type. An id not listed, such as a
     * cleared group, leaves _type unchanged.
     */
    private RadioGroup.OnCheckedChangeListener _onTypeGroupCheckChanged = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
              case R.id.typePdfBtn :
                  _type = Type.Pdf;
                  onTypePdfBtnCheckChanged();
                  break;
              case R.id.typeNoteAnytimeBtn :
                  _type = Type.NoteAnytime;
                  onTypeNoteAnytimeBtnCheckChanged();
                  break;
              case R.id.typeJpegBtn :
                  _type = Type.Jpeg;
                  onTypeJpegBtnCheckChanged();
                  break;
              case R.id.typeTextBtn :
                  _type = Type.Text;
                  onTypeTextBtnCheckChanged();
                  break;
              case R.id.typeTextFileBtn :
                  _type = Type.TextFile;
                  onTypeTextFileBtnCheckChanged();
                  break;
            }
            // Text and text-file sends have no pages, so the whole page group is hidden for them.
            _pageGroup.setVisibility(R.id.typeTextBtn != checkedId && R.id.typeTextFileBtn != checkedId ? View.VISIBLE : View.GONE);
            // Voice options only apply to the note-file format, and only when the document has a
            // recording ticket or a sound unit; both flags are set in onCreateDialog.
            _mediaGroup.setVisibility(R.id.typeNoteAnytimeBtn == checkedId && (_hasTicket || _hasSoundUnit) ? View.VISIBLE : View.GONE);

            // _userDicList is only non-null for a teacher's collaborative note, so the user group
            // is left alone everywhere else.
            if(_userDicList != null){
                _userGroup.setVisibility(R.id.typeTextBtn == checkedId || R.id.typeTextFileBtn == checkedId ? View.GONE : View.VISIBLE);
            }

            updateView();
        }
    };

    /**
     * The from/to pickers are only visible while the range button is checked; any other choice
     * hides them. Either way updateView recomputes the page total.
     */
    private RadioGroup.OnCheckedChangeListener _onPageGroupCheckChanged = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(R.id.pageNumRangeBtn == checkedId) {
                _pageNumRangeGroup.setVisibility(View.VISIBLE);
            } else {
                _pageNumRangeGroup.setVisibility(View.GONE);
            }
            updateView();
        }
    };

    /**
     * Builds a descending menu from the current end page down to the lower bound, so the start can
     * never pass the end. Because the list is descending, the checked row index is _toPageNum - i:
     * with the end at 5, the bound at 1 and the start at 3, the rows are 5,4,3,2,1 and index 2 is
     * checked.
     */
    private View.OnClickListener _onPageNumRangeFromBtnClicked = new View.OnClickListener() {
        public void onClick(final View clickedView) {
            ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
            int selected = -1;
            for(int i = _toPageNum; i >= _minPageNum; i--) {
                UiMenuItem item = new UiMenuItem(null, i, String.valueOf(i));
                if(i == _fromPageNum) {
                    item.set_NormalIcon_resid(R.drawable.design1_check_34);
                    item.set_PushIcon_resid(R.drawable.design1_check_34);
                    selected = _toPageNum - i;
                }
                menus.add(item);
            }
            SendDialog.this.showActionMenu(menus, new MenuEventListener() {
                public void onSelect(View view, Object command, Object options) {
                    // The option delivered by the menu is cast to Integer and becomes the new
                    // start; the button label and totals are refreshed to match.
                    _fromPageNum = (Integer)options;
                    ((Button)clickedView).setText(String.valueOf(_fromPageNum));
                    updateView();
                }
            }, clickedView, selected);
        }
    };

    /**
     * Mirrors the start picker: the rows run from the upper bound down to the current start, so
     * the end can never fall below it, and the checked index is _maxPageNum - i.
     */
    private View.OnClickListener _onPageNumRangeToBtnClicked = new View.OnClickListener() {
        public void onClick(final View clickedView) {
            ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
            int selected = -1;
            for(int i = _maxPageNum; i >= _fromPageNum; i--) {
                UiMenuItem item = new UiMenuItem(null, i, String.valueOf(i));
                if(i == _toPageNum) {
                    item.set_NormalIcon_resid(R.drawable.design1_check_34);
                    item.set_PushIcon_resid(R.drawable.design1_check_34);
                    selected = _maxPageNum - i;
                }
                menus.add(item);
            }
            SendDialog.this.showActionMenu(menus, new MenuEventListener() {
                public void onSelect(View view, Object command, Object options) {
                    // The selected value becomes the new end page, and updateView recounts the
                    // total pages.
                    _toPageNum = (Integer)options;
                    ((Button)clickedView).setText(String.valueOf(_toPageNum));
                    updateView();
                }
            }, clickedView, selected);
        }
    };

    /**
     * Sharing only makes sense when voice data is included, so turning inclusion off disables the
     * share text and switch but keeps the switch's checked state.
     */
    private CompoundButton.OnCheckedChangeListener _onIncludeVoiceFilesSwitchChanged = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            _shareVoiceFilesText.setEnabled(isChecked);
              _shareVoiceFilesSwitch.setEnabled(isChecked);
        }
    };

    // ユーザーチェック変更を取得する。
    private RadioGroup.OnCheckedChangeListener _onUserGroupCheckChanged = new RadioGroup.OnCheckedChangeListener() {
        // Remembers the checked user button so onSaveInstanceState can store it and onCreateDialog
        // can put it back.
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            _userRadioGroupCurrentButton = _userRadioGroup.getCurrentButton();
            updateView();

        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * PDF allows all pages and ranges but not a selected area. The current page is allowed only
     * when it lies within the bounds: with a front cover left out of printing the bound is 1, so
     * standing on the cover (index 0) disables it. If the checked button becomes disabled, the
     * selection falls back to all pages.
     */
    private void onTypePdfBtnCheckChanged() {
        _pageAllBtn.setEnabled(true);
        _pageCurrentBtn.setEnabled(_currentPageNum >= _minPageNum ? true : false);
        _pageNumRangeBtn.setEnabled(true);
        _pageSelectedAreaBtn.setEnabled(false);
        adjustsPageCheckedState(R.id.pageAllBtn, getDialog());
    }

    /**
     * JPEG enables every page option and falls back to the current page. The selected-area button
     * may still be hidden, which adjustsPageCheckedState checks.
     */
    private void onTypeJpegBtnCheckChanged() {
        _pageAllBtn.setEnabled(true);
        _pageCurrentBtn.setEnabled(true);
        _pageNumRangeBtn.setEnabled(true);
        _pageSelectedAreaBtn.setEnabled(true);
        adjustsPageCheckedState(R.id.pageCurrentBtn, getDialog());
    }

    /**
     * Text has no page choice, so the page group is cleared. getSelectedPage then returns null and
     * getPageRange gives no range.
     */
    private void onTypeTextBtnCheckChanged() {
        _pageAllBtn.setEnabled(false);
        _pageCurrentBtn.setEnabled(false);
        _pageNumRangeBtn.setEnabled(false);
        _pageRadioGroup.clearCheck();
    }

    /**
     * Same rules as plain text: the page buttons are disabled and the page group is cleared.
     */
    private void onTypeTextFileBtnCheckChanged() {
        _pageAllBtn.setEnabled(false);
        _pageCurrentBtn.setEnabled(false);
        _pageNumRangeBtn.setEnabled(false);
        _pageRadioGroup.clearCheck();
    }

    /**
     * The note format always sends the whole document, so only the all-pages button stays enabled.
     */
    private void onTypeNoteAnytimeBtnCheckChanged() {
        _pageAllBtn.setEnabled(true);
        _pageCurrentBtn.setEnabled(false);
        _pageNumRangeBtn.setEnabled(false);
        _pageSelectedAreaBtn.setEnabled(false);
        adjustsPageCheckedState(R.id.pageAllBtn, getDialog());
    }

    /** 選択中のページボタンが無効なら、選択領域または指定ボタンを選択する */
    private void adjustsPageCheckedState(int enableBtnId, Dialog dialog) {
        UiRadioButton button = null;
        int viewId = _pageRadioGroup.getCurrentButton();
        if(viewId >= 0) {
            button = (UiRadioButton)dialog.findViewById(viewId);
        }
        if(button != null && button.isEnabled()) {
            _pageRadioGroup.setCurrentButton(viewId);
        } else if(_pageSelectedAreaBtn.getVisibility() == View.VISIBLE && _pageSelectedAreaBtn.isEnabled()) {
            _pageRadioGroup.setCurrentButton(R.id.pageSelectedAreaBtn);
        } else {
            _pageRadioGroup.setCurrentButton(enableBtnId);
        }
    }

    /**
     * Created only in the non-album branch of onCreateDialog; the range pickers, which are its
     * only users, are wired in that same branch.
     */
    private CustomMenuView _menu;
    /**
     * Converts the anchor's local bounds with CmUtils.transformRect, then grows the rectangle,
     * since inset with a negative value expands it by 2dp on every side. The menu opens downward
     * from there, with checkIndex marking the current value.
     */
    private void showActionMenu(ArrayList<UiMenuItem> menus, MenuEventListener action, View anchorView, int checkIndex) {
        Rect anchor = CmUtils.transformRect(new Rect(0, 0, anchorView.getWidth(), anchorView.getHeight()), anchorView, null);
        int shift = (int)CmUtils.dipToPx(-2.0f);
        anchor.inset(shift, shift);
        _menu.ShowActionMenu(menus, action, anchor, CustomMenuView.MenuDirection.MENU_DOWN, 3, checkIndex);
    }

    /**
     * Leaves _command and the lists unset; onCreateDialog reads them from the saved state when the
     * dialog is rebuilt.
     */
    public SendDialog() {
    }

    /* Parameter:
     *  popupCommand -- dialog type
     */
    public SendDialog(PopupCommand popupCommand){
        super();
        this._command = popupCommand;
        _userRadioGroupCurrentButton = R.id.userCurrentBtn;
        _mergePDFSwitchChecked = false;

        // ユーザー一覧作成
        NtEditorWindowController documentCtrl = NtEditorWindowController.getInstance();
        if(documentCtrl != null && documentCtrl.getDocument().isCollabo() && ScSchoolManager.sharedInstance().isTeacher()) {
            String pmNoGroupName = CmUtils.getApplicationContext().getResources().getString(R.string.School_ManageParticipantsDlg_Label_NoGroup);
            List<Map<String, Object>> groupList = documentCtrl.getMainSheet().getGroupList();
            // A null group list also leaves both lists null, with the same effect as a
            // non-collaborative note.
            if(groupList != null) {
                // ユーザを作成
                _userDicList = new ArrayList<Map<String, Object>>();
                _selectedUserDicList = new ArrayList<Map<String, Object>>();

                ArrayList<Map<String, Object>> userDicList_noGroup = new ArrayList<Map<String, Object>>();
                    // Teachers are skipped, so the list holds only the other groups' users.
                    for (Map<String, Object> map : groupList) {
                        String mGroupID = (String) NsCollaboUtils.GetValue(map, "group-id");
                        String mGroupName = (String) NsCollaboUtils.GetValue(map, "group-name");
                        // 先生グループの除外
                        if("TEACHER".equals(mGroupID)){
                            continue;
                        }
                        /* グループなしユーザ処理 */
                        boolean mNoGroup = "".equals(mGroupID) ? true : false;
                        String gName = mGroupName;
                        if(mNoGroup) {
                            gName = pmNoGroupName;
                        }
                        ArrayList<Map<String, Object>> userList = (ArrayList<Map<String, Object>>) NsCollaboUtils.GetValue(map, "user-list");
                        if (userList != null){
                            for (final Map<String, Object> userDic : userList){
                                final String mGroupName2 = gName;
                                // Each entry keeps userId, nickname, a false isTeacher flag and
                                // the display group; execBtnClicked later copies only userId and
                                // nickname.
                                HashMap<String, Object> dicStu = new HashMap<String, Object>(){{
                                    put("userId", NsCollaboUtils.GetValue(userDic, "user-id"));
                                    put("nickname", NsCollaboUtils.GetValue(userDic, "user-name"));
                                    put("isTeacher", false);
                                    put("group", mGroupName2);
                                }};
                                /* グループなしユーザは一覧の末尾に追加する */
                                if(mNoGroup) {
                                    userDicList_noGroup.add(dicStu);
                                } else {
                                    _userDicList.add(dicStu);
                                }
                            }
                        }
                    }
                    // Appends the ungrouped users last, so grouped users keep the order of the
                    // group list and ungrouped ones end the list.
                    _userDicList.addAll(userDicList_noGroup);
            }
        }
    }

    /**
     * Runs in a fixed order: restore or load defaults, compute the page bounds, build the dialog,
     * look up the views, wire the listeners, hide options per command, select the type and page,
     * restore the user choice, then refresh the labels.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Used only on a fresh start: voice inclusion defaults to on and sharing to off unless
        // preferences say otherwise.
        boolean sendVoiceDefault = true;        /* 音声データ送信有りがデフォルト */
        boolean notSendRecordingsDefault = true;      /* 共有無しがデフォルト */

        // Recover parameters
        if (savedInstanceState != null)
        {
            // On recreation every choice, including _command, comes from the bundle written by
            // onSaveInstanceState, because the no-argument constructor sets none of them.
            _type = (Type)savedInstanceState.getSerializable("Type");
            textEnabled = savedInstanceState.getBoolean("TextEnabled");
                        _command = (PopupCommand)savedInstanceState.getSerializable("Command");
            _userDicList = (ArrayList<Map<String, Object>>) savedInstanceState.getSerializable("UserDicList");
            _selectedUserDicList = (ArrayList<Map<String, Object>>) savedInstanceState.getSerializable("SelectedUserDicList");
            _userRadioGroupCurrentButton = savedInstanceState.getInt("UserRadioGroupCurrentButton");
            _mergePDFSwitchChecked = savedInstanceState.getBoolean("MergePDFSwitchChecked");;

        } else {
            /* 前回保存データの復旧 */
            NtUserDefaults uds = NtUserDefaults.getInstance();
            sendVoiceDefault      =  uds.getBoolValue("MMJNtSendVoice", sendVoiceDefault);
            // This and the inversion below cancel out, so the share switch starts at the stored
            // "MMJNtSendRecordings" value. With no stored value the lookup returns false, this
            // gives true, the inversion gives false, and the switch starts off.
            notSendRecordingsDefault = !uds.getBoolValue("MMJNtSendRecordings", !notSendRecordingsDefault);
            // The stored format is restored only for application, file and WebDAV sends and only
            // when no type is set yet. Printing always forces PDF, and the album leaves _type
            // alone because getSelectedType always reports JPEG for it.
            if( PopupCommand.SEND_TARGET_SERVICE_APPLICATION == this._command ||
                PopupCommand.SEND_TARGET_SERVICE_FILE == this._command ||
                PopupCommand.SEND_TARGET_SERVICE_WEBDAV == this._command ) {
                if(_type == null) {
                    _type = Type.valueOf(uds.getIntValue("MMJNtSendType", Type.Pdf.getIntValue()));
                }
            } else if(PopupCommand.SENDWINDOW_PRINT == this._command) {
                /* 印刷ではPDFのみ可能 */
                _type = Type.Pdf;
            }
        }

        // Flips the flag so it matches the share switch's checked state.
        if (notSendRecordingsDefault == true) /* defaultは「共有無」 */
            notSendRecordingsDefault = false;
        else    /* defaultは「共有有」 */
            notSendRecordingsDefault = true;

        NtEditorWindowController documentCtrl = NtEditorWindowController.getInstance();

        // Whether the document can create a PDF; it controls the page bounds, the PDF button and,
        // despite its name, nothing about selection rasterizing.
        boolean bnCanRasterizeSelection = documentCtrl.getDocument().canCreatePdf();

        // Page data is read for all five commands that this dialog handles with pages.
        if( (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == this._command) ||
            (PopupCommand.SEND_TARGET_SERVICE_FILE == this._command) ||
            (PopupCommand.SEND_TARGET_SERVICE_ALBUM == this._command) ||
            (PopupCommand.SENDWINDOW_PRINT == this._command) ||
            (PopupCommand.SEND_TARGET_SERVICE_WEBDAV == this._command) ) {
            NtNoteController controller = documentCtrl.getMainSheet();
            _pageCount = controller.getNumberOfPages();
            NtDocumentSettings settings = (NtDocumentSettings)documentCtrl.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
            _hasFrontCover = settings.hasFrontCover();
            _noFrontCoverOnPrinting = settings.getNoFrontCoverOnPrinting();
            _currentPageNum = controller.getCurrentPageIndex();

            // A document that cannot create a PDF gets the bounds 0..0, and the current page
            // number is left unshifted.
            if(!bnCanRasterizeSelection) {
                _minPageNum = 0;
                _maxPageNum = 0;
            }
            else if(_hasFrontCover) {
                // Note that the cover exclusion narrows the lower bound for every command here,
                // not only for printing.
                if(_noFrontCoverOnPrinting) {
                    _minPageNum = 1;
                } else {
                    _minPageNum = 0;
                }
                _maxPageNum = _pageCount - 1;
            }
            else {
                // Without a cover the numbering becomes one-based: ten pages with index 3 current
                // give the bounds 1..10 and the current page 4.
                _currentPageNum++;
                _minPageNum = 1;
                _maxPageNum = _pageCount;
            }

            // A restored range overrides the full-range default, so after a rotation the user's
            // from/to values stay as they were.
            if (savedInstanceState != null)
            {
                _fromPageNum = savedInstanceState.getInt("FromPageNum");
                _toPageNum = savedInstanceState.getInt("ToPageNum");
            }
            else {
                _fromPageNum = _minPageNum;
                _toPageNum = _maxPageNum;
            }
        }

        // Layout, title and done flag are set before super.onCreateDialog; the view lookups below
        // rely on the dialog it returns containing this layout.
        mViewId = R.layout.dialog_senddialog;
        mTitleId = getTitleId();
        mDone = false;

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        _typeRadioGroup = (UiRadioGroup)dialog.findViewById(R.id.radioGroupType);
        _pageGroup = dialog.findViewById(R.id.groupPage);
        _pageRadioGroup = (UiRadioGroup)dialog.findViewById(R.id.radioGroupPage);
        _pageSelectedAreaBtn = dialog.findViewById(R.id.pageSelectedAreaBtn);
        _pageAllBtn = (UiRadioButton)dialog.findViewById(R.id.pageAllBtn);
        _pageCurrentBtn = (UiRadioButton)dialog.findViewById(R.id.pageCurrentBtn);
        _pageNumRangeBtn = (UiRadioButton)dialog.findViewById(R.id.pageNumRangeBtn);
        _pageNumRangeGroup = dialog.findViewById(R.id.groupPageNumRange);

        /* メディア項目 */
        _mediaGroup                 = dialog.findViewById(R.id.groupMedia);
        _includeVoiceFilesGroup     = dialog.findViewById(R.id.groupIncludeVoiceFile);
        _includeVoiceFilesSwitch    = (UiSwitch)dialog.findViewById(R.id.switchIncludeVoiceFile);
        _shareVoiceFilesGroup       = dialog.findViewById(R.id.groupShareVoiceFile);
        _shareVoiceFilesText        = (UiTextView)dialog.findViewById(R.id.textShareVoiceFile);
        _shareVoiceFilesSwitch      = (UiSwitch)dialog.findViewById(R.id.switchShareVoiceFile);

        // Listeners are attached before the initial type, page and user selections made later in
        // this method.
        _typeRadioGroup.setOnCheckedChangeListener(_onTypeGroupCheckChanged);
        _pageRadioGroup.setOnCheckedChangeListener(_onPageGroupCheckChanged);

        _includeVoiceFilesSwitch.setOnCheckedChangeListener(_onIncludeVoiceFilesSwitchChanged);

        /* ユーザーグループ */
        _userGroup = dialog.findViewById(R.id.groupUser);

        _userRadioGroup = (UiRadioGroup)dialog.findViewById(R.id.radioGroupUser);

        _userCurrentBtn = (UiRadioButton)dialog.findViewById(R.id.userCurrentBtn);
        _userAllBtn = (UiRadioButton)dialog.findViewById(R.id.userAllBtn);
        _userSelectedBtn = (UiRadioButton)dialog.findViewById(R.id.userSelectedBtn);

        /* 総ページ数の表示 */
        _userToalPageCountView = dialog.findViewById(R.id.userToalPageCountView);
        /* 送信ファイル種類の表示 */
        _userSendTypeView = dialog.findViewById(R.id.userSendTypeView);

        _userToalPageCountText = (UiTextView)dialog.findViewById(R.id.userToalPageCountText);
        _userSendTypeText = (UiTextView)dialog.findViewById(R.id.userSendTypeText);

        /* PDFを一つに統合して送信 */
        _mergePDFView = dialog.findViewById(R.id.mergePDFView);
        _mergePDFSwitch = (UiSwitch)dialog.findViewById(R.id.switchMergePDF);

        _userRadioGroup.setOnCheckedChangeListener(_onUserGroupCheckChanged);
        // Opens the user picker with shallow copies of both lists, so the picker cannot change
        // these lists directly; only a non-null result replaces the selection and refreshes the
        // totals.
        _userSelectedBtn.setOnClickListener(new UiRadioButton.OnClickedListener() {// ...選択　クリック時の処理をセットする
            @Override
            public void onClick(int id) {

                // 「ユーザを選択」クリック時にユーザー選択ダイアログを表示
                ScUserSelectDialog dialog = new ScUserSelectDialog();
                dialog.userDicList = (ArrayList<Map<String, Object>>) _userDicList.clone();
                dialog.selectedUserDicList = (ArrayList<Map<String, Object>>) _selectedUserDicList.clone();

                dialog.afterAction = new IScUserSelectDialogAfterAction(){
                    @Override
                    public void action(ArrayList<Map<String, Object>> resultArray) {
                        if(resultArray != null) {
                            _selectedUserDicList = (ArrayList<Map<String, Object>>) resultArray.clone();
                            updateView();
                        }

                    }
                };
                dialog.show(getFragmentManager(), "CabinetUserSlectDialog");
            }
        });

        // Records the switch's state for saving and refreshes the format label, which depends on
        // whether merging is on.
        _mergePDFSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                _mergePDFSwitchChecked = _mergePDFSwitch.isChecked();
                updateView();
            }
        });

        // The album always saves JPEG, so the type group is hidden and no range can be picked. The
        // range buttons, the pickers and _menu are never set up on this path.
        if(PopupCommand.SEND_TARGET_SERVICE_ALBUM == this._command) {
            dialog.findViewById(R.id.groupType).setVisibility(View.GONE);
            _pageNumRangeBtn.setVisibility(View.GONE);
            _pageCurrentBtn.setRadioButtonType(15);
        } else {
            if(PopupCommand.SENDWINDOW_PRINT == this._command) {
                dialog.findViewById(R.id.groupType).setVisibility(View.GONE);
            }
            // PDF is removed when printing is unavailable, when the document cannot create a PDF,
            // or when the bounds are empty, such as a one-page note whose only page is a cover
            // left out of printing (bounds 1..0). setSelectedType then falls back to JPEG.
            if ((!NtPrintPDF.canPrint()) ||
                (!bnCanRasterizeSelection) ||
                (_maxPageNum < _minPageNum)) {
                dialog.findViewById(R.id.typePdfBtn).setVisibility(View.GONE);
                ((UiRadioButton)dialog.findViewById(R.id.typeJpegBtn)).setRadioButtonType(13);
            }
            // The pickers show the restored or default range before either one is opened.
            Button fromPageNumBtn = (Button)dialog.findViewById(R.id.fromPageNumBtn);
            Button toPageNumBtn = (Button)dialog.findViewById(R.id.toPageNumBtn);
            fromPageNumBtn.setText(String.valueOf(_fromPageNum));
            toPageNumBtn.setText(String.valueOf(_toPageNum));
            fromPageNumBtn.setOnClickListener(_onPageNumRangeFromBtnClicked);
            toPageNumBtn.setOnClickListener(_onPageNumRangeToBtnClicked);
            // The menu is added next to the dialog's main control view so it can be drawn over the
            // dialog content.
            _menu = new CustomMenuView(getActivity());
            View wrapper = dialog.findViewById(R.id.control_dialog);
            ((ViewGroup)wrapper.getParent()).addView(_menu);

            /* テキスト送信ボタンの表示制御 */
            if(this.textEnabled == false ) {
                dialog.findViewById(R.id.typeTextBtn).setVisibility(View.GONE);
                dialog.findViewById(R.id.typeTextFileBtn).setVisibility(View.GONE);
            } else {
                if(_command == PopupCommand.SEND_TARGET_SERVICE_WEBDAV || _command ==PopupCommand.SEND_TARGET_SERVICE_FILE) {
                     dialog.findViewById(R.id.typeTextFileBtn).setVisibility(View.GONE);
                }
            }

        }

        /* 選択領域を画像化できない場合は選択領域ボタンを隠す */
        boolean isEnabled = false;
        if(PopupCommand.SEND_TARGET_SERVICE_ALBUM == this._command || PopupCommand.SEND_TARGET_SERVICE_FILE == this._command) {
            NtNoteController controller = documentCtrl.getMainSheet();
            if(controller != null) {
                DrUnUnitController unitController = CmUtils.as(controller.getCurrentRootUnitController(), DrUnUnitController.class);
                if(unitController != null) {
                    isEnabled = unitController.canRasterizeSelection();
                }
            }
        }
        // Once the area button is hidden, the all-pages button gets a different radio style.
        if(!isEnabled) {
            _pageSelectedAreaBtn.setVisibility(View.GONE);
            _pageAllBtn.setRadioButtonType(13);
        }
        // These flags must be set before the type selection below, because the type listener reads
        // them to decide whether to show the media group.
        VcRecordingsManager manager = documentCtrl.getDocument().getRecordingsManager();
        this._hasTicket = (manager != null) ? manager.hasTicket() : false;
        this._hasSoundUnit = UnSoundUtil.hasSoundUnit(documentCtrl.getDocument().getModelManager().getRootModel());
        // Initial visibility taken from _type; the type listener recomputes it with the ticket and
        // sound-unit check when a type button is selected.
        if(_type != Type.NoteAnytime) {
            _mediaGroup.setVisibility(View.GONE);
        } else {
            _mediaGroup.setVisibility(View.VISIBLE);
        }

        // Defaults are applied only on a fresh start; after recreation the switches keep whatever
        // state they already hold.
        if(savedInstanceState == null) {
            _includeVoiceFilesSwitch.setChecked(sendVoiceDefault);              /* 埋め込み       フラグdefault */
            _shareVoiceFilesSwitch.setChecked(notSendRecordingsDefault);        /* 共有           フラグdefault */
        }
        // Keeps the share controls consistent with the include switch, as its listener does for
        // later changes.
        if (!_includeVoiceFilesSwitch.isChecked()) {        /* 埋め込みフラグ状態に連なる対応 */
            _shareVoiceFilesText.setEnabled(false);      /* 共有Text       非活性化 */
            _shareVoiceFilesSwitch.setEnabled(false);   /* 共有フラグ     非活性化 */
        }

        // Without sync the share option is removed entirely, and isIncludeVoiceFile can then never
        // return SHARED because the share switch is hidden.
        if (!CabinetUserUtils.isUseSync()) {
            hideShareVoiceFilesGroup();
        } else {
            if (MediaUtil.isOnPremise()) {
                _shareVoiceFilesText.setText(R.string.App_SenddialogSharedVoiceFiles_OnPremise);
            }
        }

        /* 先生の共同編集ノートではユーザー選択を表示 */
        if(documentCtrl != null && documentCtrl.getDocument().isCollabo() && ScSchoolManager.sharedInstance().isTeacher() && _command != PopupCommand.SEND_TARGET_SERVICE_ALBUM){
            _userGroup.setVisibility(View.VISIBLE);

            // Printing shows only the total-page row with a standalone background. The send-type
            // row is hidden, which also makes updateView skip the format label.
            if(_command == PopupCommand.SENDWINDOW_PRINT){
                _userToalPageCountView.setBackgroundResource(R.drawable.group_background_up);
                _userToalPageCountView.setPadding(getResources().getDimensionPixelSize(R.dimen.groupPaddingLeft),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingTop),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingRight),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingBottom));

                _userSendTypeView.setVisibility(View.GONE);
            }else{
                _userToalPageCountView.setBackgroundResource(R.drawable.group_up_top);
                _userToalPageCountView.setPadding(getResources().getDimensionPixelSize(R.dimen.groupPaddingLeft),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingTop),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingRight),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingBottom));

                _userSendTypeView.setVisibility(View.VISIBLE);
                _userSendTypeView.setBackgroundResource(R.drawable.group_up_btm);
                _userSendTypeView.setPadding(getResources().getDimensionPixelSize(R.dimen.groupPaddingLeft),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingTop),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingRight),
                        getResources().getDimensionPixelSize(R.dimen.groupPaddingBottom));
            }
        } else {
            _userGroup.setVisibility(View.GONE);
        }

        Resources resources = getResources();
        _execBtn = (UiButton)dialog.findViewById(R.id.execBtn);
        _execBtn.setMainTitle(resources.getString(getExecBtnTitleId()));
        _execBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                execBtnClicked();
            }
        });

        // Application, file, WebDAV and print select their type, and the type listener then picks
        // the page button. The album has no type buttons, so only the page choice is adjusted,
        // preferring the selected area when it is available.
        if(PopupCommand.SEND_TARGET_SERVICE_APPLICATION == this._command ||
                PopupCommand.SEND_TARGET_SERVICE_FILE == this._command ||
                PopupCommand.SEND_TARGET_SERVICE_WEBDAV == this._command) {
            setSelectedType(_type, dialog);
        } else {
            if(PopupCommand.SENDWINDOW_PRINT == this._command) {
                setSelectedType(_type, dialog);
            }
            adjustsPageCheckedState(R.id.pageAllBtn, dialog);   // ページ指定の初期値は全て
        }

        // ユーザー選択状態を復元する。
        if(documentCtrl != null && documentCtrl.getDocument().isCollabo() && ScSchoolManager.sharedInstance().isTeacher()){
            _userRadioGroup.setCurrentButton(_userRadioGroupCurrentButton);
            _mergePDFSwitch.setChecked(_mergePDFSwitchChecked);
        }
        // Runs once after setup so the counts and labels match the restored selections.
        updateView();

        /* Restore instance state */
        restoreInstanceStateIfAvailable(dialog);

        return dialog;
    }
// ユーザー個数、ページ数、ファイル種類を表示する。
    private void updateView(){
        // ユーザーリストがない場合は何もしない
        if((_userDicList == null) || (_selectedUserDicList == null)){
            // Skipped for any note without a built user list, so in those cases the labels and the
            // exec button are left as they are.
            return;
        }

        Resources resources = getResources();

        User userType = getSelectedUser();
        Type fileType = getSelectedType();
        // PDF統合スイッチを表示/非表示
        if((PopupCommand.SENDWINDOW_PRINT != this._command) &&
                (fileType == Type.Pdf) &&
                (((userType == User.All) && (_userDicList.size() > 1)) ||
                        ((userType == User.Selected) && (_selectedUserDicList.size() > 1)))){
            _mergePDFView.setVisibility(View.VISIBLE);
        } else {
            _mergePDFView.setVisibility(View.GONE);
        }

        // 選択したユーザーの個数を表示
        _totalPageCount = 1;

        String userAllText = String.format(resources.getString(R.string.SENDDIALOG_USER_ALL), _userDicList.size());
        _userAllBtn.setMainTitle(userAllText);

        String userSlectText = String.format(resources.getString(R.string.SENDDIALOG_USER_SELECT), _selectedUserDicList.size());
        _userSelectedBtn.setMainTitle(userSlectText);

        // The range is inclusive: pages 3 to 7 give 7 - 3 + 1 = 5.
        int[] iRange = getPageRange();
        if((iRange != null) && (iRange.length == 2)){
            _totalPageCount = iRange[1] - iRange[0] + 1;
        }

        /* 総ユーザー数を更新  */
        _totalUserCount = 0;
        // For several recipients, every page goes to each one: 5 pages to 4 users gives 20. The
        // current user leaves the page count unchanged and the user count at 0.
        if(userType == User.All) {
            _totalUserCount = _userDicList.size();
            _totalPageCount *= _totalUserCount;
        }else if(userType == User.Selected) {
            _totalUserCount = _selectedUserDicList.size();
            _totalPageCount *= _totalUserCount;
        }

        /*PDF、JPEG、DCSファイル種類の判断を更新 START*/
        String fileTyle_str = null;

        // The format label is computed only while its row is visible, which is the non-print
        // teacher case.
        if(_userSendTypeView.getVisibility() == View.VISIBLE) {
            if (userType != User.Current) {
                /* PDF、JPEG、DCSファイル種類の判断を更新 */
                if (fileType == Type.Pdf) {
                    // Several recipients' PDFs are shown as a zip unless the merge row is visible
                    // and its switch is on. JPEG goes to a zip as soon as more than one image
                    // results, and the note format once there is more than one recipient.
                    if (_totalUserCount > 1 && (_mergePDFView.getVisibility() != View.VISIBLE || !_mergePDFSwitch.isChecked())) {
                        fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_ZIP);
                    } else {
                        fileTyle_str = resources.getString(R.string.Share_Format_PDF);
                    }
                } else if (fileType == Type.Jpeg) {
                    if (_totalPageCount > 1) {
                        fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_ZIP);
                    } else {
                        fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_JPEG);
                    }
                } else if (fileType == Type.NoteAnytime) {
                    if (_totalUserCount > 1) {
                        fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_ZIP);
                    } else {
                        fileTyle_str = resources.getString(R.string.Share_Format_Doc);
                    }
                } else {
                    fileTyle_str = "";
                }
            } else {
                /* PDF、JPEG、DCSファイル種類の判断を更新(現在のユーザーに対応) */
                if (fileType == Type.Pdf) {
                    fileTyle_str = resources.getString(R.string.Share_Format_PDF);
                } else if (fileType == Type.Jpeg) {
                    // For the current user alone, JPEG turns into a zip only for application and
                    // WebDAV sends with more than one page; other commands always show JPEG.
                    if (_command == PopupCommand.SEND_TARGET_SERVICE_APPLICATION || _command == PopupCommand.SEND_TARGET_SERVICE_WEBDAV) {
                        if (_totalPageCount > 1) {
                            fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_ZIP);
                        } else {
                            fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_JPEG);
                        }
                    } else {
                        fileTyle_str = resources.getString(R.string.SENDDIALOG_TYPE_JPEG);
                    }
                } else if (fileType == Type.NoteAnytime) {
                    fileTyle_str = resources.getString(R.string.Share_Format_Doc);
                } else {
                    fileTyle_str = "";
                }
            }

            // The localized template uses "%@" as its placeholder, which is swapped for "%s" so
            // String.format can insert the format name.
            String losString = resources.getString(R.string.SENDDIALOG_LABEL_SENDTYPE);
            String tmpStr = losString.replace("%@", "%s");
            String writeText = String.format(tmpStr, fileTyle_str);

            _userSendTypeText.setText(writeText);
        }
        /*PDF、JPEG、DCSファイル種類の判断を更新 END*/

        /*総ページ数を更新 START*/
        String pageText = String.format(resources.getString(R.string.SENDDIALOG_TOTAL_PAGE_COUNT), _totalPageCount);
        _userToalPageCountText.setText(pageText);
        /*総ページ数を更新 END*/

        boolean bMarkEnabled = (fileType == Type.Text) || (fileType == Type.TextFile);

        // Text types are always sendable. Other types need a positive total, so choosing "selected
        // users" with nobody selected yields 0 and disables the button.
        _execBtn.setEnabled((_totalPageCount > 0) || bMarkEnabled);
    }

    /**
     * Hides the share row and restyles the include-voice row as a single standalone group.
     */
    private void hideShareVoiceFilesGroup() {
        // 共有グループ非表示
        _shareVoiceFilesGroup.setVisibility(View.GONE);
        _shareVoiceFilesSwitch.setVisibility(View.GONE);

        // 音声データを含めて送信グループの背景修正
        _includeVoiceFilesGroup.setBackgroundResource(R.drawable.group_background_up);
        Resources resources = getResources();
        int paddingLeft = resources.getDimensionPixelSize(R.dimen.groupPaddingLeft);
        int paddingRight = resources.getDimensionPixelSize(R.dimen.groupPaddingRight);
        int paddingTop = resources.getDimensionPixelSize(R.dimen.groupPaddingTop);
        int paddingBottom = resources.getDimensionPixelSize(R.dimen.groupPaddingBottom);
        _includeVoiceFilesGroup.setPadding( paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private UiButton _execBtn;

    /**
     * Any command not listed, including the application send, gets the application title.
     */
    private int getTitleId() {
        if(PopupCommand.SEND_TARGET_SERVICE_FILE == this._command) {
            return R.string.Share_SaveToFile;
        } else if(PopupCommand.SEND_TARGET_SERVICE_WEBDAV == this._command) {
            return R.string.Export_WebDAV;
        } else if(PopupCommand.SEND_TARGET_SERVICE_ALBUM == this._command) {
            return R.string.Save_To_Album;
        } else if(PopupCommand.SENDWINDOW_PRINT == this._command) {
            return R.string.SendWindow_Print;
        }
        return R.string.SendWindow_Application;

    }

    /**
     * File and album both save, printing prints, and every other command sends.
     */
    private int getExecBtnTitleId() {
        switch(this._command) {
        case SEND_TARGET_SERVICE_FILE:
        case SEND_TARGET_SERVICE_ALBUM:
            return R.string.SEND_BUTTON_SAVE;
        case SENDWINDOW_PRINT:
            return R.string.SEND_BUTTON_PRINT;
        default:
            return R.string.Menu_Send;
        }
    }

    /**
     * 選択しているタイプを返す
     *
     * @return タイプ
     */
    public Type getSelectedType() {
        // The album has no type buttons, so its format is fixed to JPEG. For the others, null
        // means no type button is checked.
        if (_command == PopupCommand.SEND_TARGET_SERVICE_ALBUM) {
            return Type.Jpeg;
        }
        switch(_typeRadioGroup.getCurrentButton()) {
          case R.id.typePdfBtn :
              return Type.Pdf;
          case R.id.typeNoteAnytimeBtn :
              return Type.NoteAnytime;
          case R.id.typeJpegBtn :
              return Type.Jpeg;
          case R.id.typeTextBtn:
              return Type.Text;
          case R.id.typeTextFileBtn:
              return Type.TextFile;
        }

        return null;
    }

    /**
     * 指定したタイプを選択する(但し、指定したタイプが非表示の場合、JPEGが選択される)
     *
     * @param type タイプ
     */
    private void setSelectedType(Type type, Dialog dialog) {
        // Godc, or any type without a button, returns without changing the selection. A type whose
        // button is hidden, such as PDF removed above, selects JPEG instead.
        int typeBtnId;
        switch(type) {
        case Pdf:
            typeBtnId = R.id.typePdfBtn;
            break;
        case Jpeg:
            typeBtnId = R.id.typeJpegBtn;
            break;
        case Text:
            typeBtnId = R.id.typeTextBtn;
            break;
        case TextFile:
            typeBtnId = R.id.typeTextFileBtn;
            break;
        case NoteAnytime:
            typeBtnId = R.id.typeNoteAnytimeBtn;
            break;
        default :
            return;
        }
        View typeView = dialog.findViewById(typeBtnId);
        if(typeView.getVisibility() != View.VISIBLE) {
            typeBtnId = R.id.typeJpegBtn;
        }
        _typeRadioGroup.setCurrentButton(typeBtnId);
    }

    /**
     * 指定したページを返す
     *
     * @return ページ
     */
    public Page getSelectedPage() {
        // Returns null when the page group is cleared, as it is for the text types.
        switch(_pageRadioGroup.getCurrentButton()) {
          case R.id.pageAllBtn :
              return Page.All;
          case R.id.pageCurrentBtn :
              return Page.Current;
          case R.id.pageNumRangeBtn :
              return Page.Selected;
          case R.id.pageSelectedAreaBtn :
              return Page.SelectedArea;
        }
        return null;
    }

    /**
     * 指定したユーザーを返す
     *
     * @return ユーザー
     */
    public User getSelectedUser() {
        // Returns null when no user button is checked.
        switch(_userRadioGroup.getCurrentButton()) {

          case R.id.userAllBtn :
              return User.All;
          case R.id.userCurrentBtn :
              return User.Current;
          case R.id.userSelectedBtn :
              return User.Selected;
        }
        return null;
    }

    /**
     * 指定したページ範囲の開始ページ番号、終了ページ番号を返す。
     * 選択領域の場合、ページ未選択の場合はnull。
     *
     * @return 指定したページ範囲の開始ページ番号、終了ページ番号
     */
    public int[] getPageRange() {

        // Returns values in the dialog's own numbering (one-based without a cover), as used for
        // the totals; execBtnClicked does its own conversion to indices.
        Page selectedPage = getSelectedPage();
        if(selectedPage == null) {
            return null;
        }
        switch(selectedPage) {
          case All:
            return new int[]{_minPageNum, _maxPageNum};
          case Current :
              int[] rc = new int[2];
              rc[0] = _currentPageNum;
              rc[1] = _currentPageNum;
              return rc;
          case Selected:
              return new int[]{_fromPageNum, _toPageNum};
        }
        
        return null;
    }

    /**
     * 音声データを含むかどうかの判定
     *
     * @return 送信データ
     */
    public VcRecordingsDef.VcConvOption isIncludeVoiceFile() {
        // Nothing is embedded when the media group is hidden or inclusion is off; sharing counts
        // only when its switch is both visible and on; otherwise the data is embedded.
        if( (_mediaGroup.getVisibility()!=View.VISIBLE) || (_includeVoiceFilesSwitch.isChecked() == false) ) return VcRecordingsDef.VcConvOption.REMOVED;
        if( (_shareVoiceFilesSwitch.getVisibility()==View.VISIBLE) && (_shareVoiceFilesSwitch.isChecked()  == true)) return VcRecordingsDef.VcConvOption.SHARED;
        return VcRecordingsDef.VcConvOption.INCLUDED;
    }

    //save the status of this dialog, when the configuration changes, such as rotating the screen
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys must match the ones read at the start of onCreateDialog. The range is stored in
        // the displayed numbering, so it is restored as it was shown.
        super.onSaveInstanceState(outState);

        outState.putSerializable("Type", _type);
        outState.putBoolean("TextEnabled", textEnabled);
        outState.putSerializable("Command", _command);
        outState.putInt("FromPageNum", _fromPageNum);
        outState.putInt("ToPageNum", _toPageNum);

        outState.putSerializable("UserDicList", _userDicList);
        outState.putSerializable("SelectedUserDicList", _selectedUserDicList);
        outState.putInt("UserRadioGroupCurrentButton", _userRadioGroupCurrentButton);
        outState.putBoolean("MergePDFSwitchChecked", _mergePDFSwitchChecked);

        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }
    private void execBtnClicked() {

        // Any page choice other than all or current, including a selected area or none, falls into
        // the final branch and uses the range values.
        Page pageType = getSelectedPage();

        if(pageType == Page.All) {
             // All pages ignores the bounds and always spans the whole document, starting at index
             // 1 only for a PDF of a covered note whose cover is left out of printing.
             if(getSelectedType() == Type.Pdf && _hasFrontCover && _noFrontCoverOnPrinting) {
                 this.fromPageIndex = 1;
             } else {
                 this.fromPageIndex = 0;
             }
             this.toPageIndex = _pageCount - 1;
        } else if(pageType == Page.Current) {
             // Without a front cover the stored number was shifted to 1-based, so it is shifted back.
             int currentIndex = (!_hasFrontCover && _minPageNum == 1) ? _currentPageNum - 1 : _currentPageNum;
             this.fromPageIndex = currentIndex;
             this.toPageIndex = currentIndex;
        } else {
             this.fromPageIndex = _fromPageNum;
             this.toPageIndex = _toPageNum;
             // Without a cover the displayed range 2..5 becomes indices 1..4.
             if(!_hasFrontCover){
                 this.fromPageIndex = this.fromPageIndex - 1;
                 this.toPageIndex = this.toPageIndex - 1;
             }
        }

        /* 最終値の保存 */
        NtUserDefaults uds = NtUserDefaults.getInstance();
        // The format is not stored for printing, which is forced to PDF and would otherwise
        // overwrite the user's send preference.
        if (PopupCommand.SENDWINDOW_PRINT != this._command) {
            uds.setValue("MMJNtSendType", getSelectedType().getIntValue());
        }
        // Voice preferences are stored only when the voice options were actually shown.
        if(_mediaGroup.getVisibility()==View.VISIBLE) {
            uds.setValue("MMJNtSendVoice", _includeVoiceFilesSwitch.isChecked());   /* 音声データの埋め込み有無 */
            uds.setValue("MMJNtSendRecordings", _shareVoiceFilesSwitch.isChecked());  /* 音声データをサーバーに保存し、共有する */
        }
        /* 統合対象のページ数が100を超える場合、統合できない。*/
        NtEditorWindowController documentCtrl = NtEditorWindowController.getInstance();
        if(documentCtrl != null && documentCtrl.getDocument().isCollabo() && ScSchoolManager.sharedInstance().isTeacher() && _userDicList != null){
            // Merging is refused above 100 pages in total: 30 pages for 4 users gives 120 and
            // shows the error. Returning here skips onDone, so the dialog stays open for another
            // choice.
            if((_mergePDFView.getVisibility() == View.VISIBLE) && (_mergePDFSwitch.isChecked()) &&
                    _totalPageCount > 100) {
                FragmentActivity context = getActivity();
                Resources resources = getResources();

                String errormsg = resources.getString(R.string.SENDDIALOG_MSG_ERROR_MERGE_INTO_ONE_PDF_OVER_100);
                CmUtils.confirmDialog(context, errormsg, null, null);
                return;
            }

            // Recipients get fresh maps holding only userId and nickname. Choosing the current
            // user sets the list to null, and other notes leave it untouched.
            User userType = getSelectedUser();
            if (userType == User.Selected) {
                sendUserDicList = new ArrayList<Map<String, Object>>();
                for (final Map<String, Object> userDic : _selectedUserDicList) {
                        HashMap<String, Object> dicStu = new HashMap<String, Object>() {
                            {
                                put("userId", NsCollaboUtils.GetValue(userDic, "userId"));
                                put("nickname", NsCollaboUtils.GetValue(userDic, "nickname"));
                            }
                        };
                        sendUserDicList.add(dicStu);
                }
            } else if(userType == User.All) {
                sendUserDicList = new ArrayList<Map<String, Object>>();
                for (final Map<String, Object> userDic : _userDicList) {
                    HashMap<String, Object> dicStu = new HashMap<String, Object>() {
                        {
                            put("userId", NsCollaboUtils.GetValue(userDic, "userId"));
                            put("nickname", NsCollaboUtils.GetValue(userDic, "nickname"));
                        }
                    };
                    sendUserDicList.add(dicStu);
                }
            } else if(userType == User.Current) {
                sendUserDicList = null;
            }
        }
        // Reset on every press so an earlier press whose merge was refused cannot leave a stale
        // true value.
        allInOnePDF = false;
        if(_mergePDFView.getVisibility() == View.VISIBLE && (_mergePDFSwitch.isChecked())){
                allInOnePDF = true;
        }

        // Called only after every output field above has been set, so the caller can read them.
        onDone(null);
    }
}
