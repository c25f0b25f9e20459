/*
 * Edits a deadline setting made of two view modes, one for before the start date and one for after
 * the deadline, plus an optional start date and an optional deadline, all held in public fields
 * that are read and written around the dialog's life. onCreateDialog seeds the use-switches from
 * whether each date is non-null, wires every control, and pushes the initial values through
 * setStartDate and setEndDate. Mode menus, switches and date pickers each update one field and
 * then refresh the labels and visibility built from it. setStartDate and setEndDate clamp each
 * date against the other and against fixed bounds, and a picked start date moves the deadline by
 * the same amount. onDone drops unused dates, rejects past dates, and in change mode sends the
 * values to the server before closing.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForUpdateDeadlineInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DateTimePickerDialog;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 「期限の設定／変更」設定ダイアログ
 */
public class ScDeadlineSettingDialog extends UiDialog {
    //--- ivars
    CustomMenuView m_customMenuView;
    UiButton m_prevStartModeSelectBtn;
    UiButton m_endModeSelectBtn;
    AppCompatTextView m_startDateGuidance;
    UiButton m_startDateBtn;
    AppCompatTextView m_endDateGuidance;
    UiButton m_endDateBtn;
    LinearLayout m_startDateParts;
    LinearLayout m_endDateParts;
    UiSwitch m_useStartDateSwitch;
    UiSwitch m_useEndDateSwitch;
    /**
     * The one open date/time picker, or null; non-null blocks a second picker, and its dismiss
     * listener sets it back to null.
     */
    DateTimePickerDialog m_dateTimePicker = null;
    
    /**
     * In change mode, FREE is left out of the mode menus, dates present when the dialog opened
     * skip the past-date check, and onDone sends the result to the server before closing.
     */
    public boolean m_changeMode = false;
    public ScSchoolManager.DeadlineMode m_prevStartMode = ScSchoolManager.DeadlineMode.FREE;
    public Date m_startDate;    // 単位分（秒０）前提
    public ScSchoolManager.DeadlineMode m_endMode = ScSchoolManager.DeadlineMode.FREE;
    public Date m_endDate;      // 単位分（秒０）前提
    
    /**
     * True when onDone must reject a date at or before the current time; set once at the end of
     * onCreateDialog.
     */
    boolean m_needValidateionStartDate;
    boolean m_needValidateionEndDate;
    /**
     * Fixed lower and upper limits used for clamping when the other date is not in use; set in
     * onCreateDialog.
     */
    Date m_minDate;
    Date m_maxDate;
    
    boolean m_useStartDate;     // UIの開始日付利用スイッチに対応
    /**
     * True while the current start date came from the caller or the picker, so toggling the switch
     * back on reuses it if it is not in the past; false once a default has replaced it.
     */
    boolean m_startDateChanged;
    boolean m_useEndDate;       // UIの期限利用スイッチに対応
    boolean m_endDateChanged;
    
    /**
     * Days added to the current time for the default start date (STARTDATE_INTERVAL) and default
     * deadline (ENDDATE_INTERVAL) when the use-switch is turned on.
     */
    final static int STARTDATE_INTERVAL = 1;
    final static int ENDDATE_INTERVAL = 7;
    
    @Override
    public Dialog onCreateDialog(Bundle args) {
        this.setModal(true);
        mViewId = R.layout.dialog_school_deadline_setting;
        mTitleId = R.string.MMJNT_LSTR_DEADLINESETTINGDLG_TITLE;
        
        Dialog dialog = super.onCreateDialog(args);
        // With a non-null Bundle the base dialog is returned as is, and none of the bounds, flags
        // or views below are set up.
        if (args != null) {
            return dialog;
        }

        Calendar calendar = Calendar.getInstance();
        // The same Calendar is reused for both bounds; set() replaces every field given, so the
        // second call does not depend on the first.
        calendar.set(2037, Calendar.DECEMBER, 31, 23, 50, 0);
        m_maxDate = calendar.getTime();
        calendar.set(1971, Calendar.JANUARY, 1, 0, 0, 0);
        m_minDate = calendar.getTime();
        
        // 初期化
        if (m_startDate != null) {
            // A date passed in by the caller counts as in use and as already chosen, so the switch
            // starts on and the date is kept when the switch is toggled.
            m_useStartDate = true;
            m_startDateChanged = true;
        } else {
            m_useStartDate = false;
            m_startDateChanged = false;
        }
        if (m_endDate != null) {
            m_useEndDate = true;
            m_endDateChanged = true;
        } else {
            m_useEndDate = false;
            m_endDateChanged = false;
        }
        
        AppCompatTextView textView1 = (AppCompatTextView) dialog.findViewById(R.id.guidance1);
        // Uniform autosizing from 1 to 13 dip in steps of 1 lets the guidance text shrink to fit
        // its view instead of being cut off.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView1, 1, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
        AppCompatTextView textView2 = (AppCompatTextView) dialog.findViewById(R.id.guidance2);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView2, 1, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
        
        // メニュー：ドロップダウンリストメニューとして使う
        m_customMenuView = (CustomMenuView)dialog.findViewById(R.id.CustomMenuView);

        // 日付設定前の閲覧モード選択ボタン
        m_prevStartModeSelectBtn = (UiButton)dialog.findViewById(R.id.prevStartModeSelectBtn);
        m_prevStartModeSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePrevStartModeSelectButtonTap();
            }
        });
        // 開始日周り
        m_startDateParts = (LinearLayout)dialog.findViewById(R.id.startDateParts);
        // この設定をするかのスイッチ
        m_useStartDateSwitch = (UiSwitch)dialog.findViewById(R.id.useStartDateSwitch);
        m_useStartDateSwitch.setChecked(m_useStartDate);
        m_useStartDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                handleUseStartDateSwitchChanged(isChecked);
            }
        });
        // この設定をしないときの説明
        m_startDateGuidance = (AppCompatTextView)dialog.findViewById(R.id.startDateGuidance);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_startDateGuidance, 1, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
        // この設定をするときの日付選択ボタン
        m_startDateBtn = (UiButton)dialog.findViewById(R.id.startDateBtn);
        m_startDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleStartDateButtonTap();
            }
        });
        // 期限設定後の閲覧モード選択ボタン
        m_endModeSelectBtn = (UiButton)dialog.findViewById(R.id.endModeSelectBtn);
        m_endModeSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleEndModeSelectButtonTap();
            }
        });
        // 期限周り
        m_endDateParts = (LinearLayout)dialog.findViewById(R.id.endDateParts);
        // この設定をするかのスイッチ
        m_useEndDateSwitch = (UiSwitch)dialog.findViewById(R.id.useEndDateSwitch);
        m_useEndDateSwitch.setChecked(m_useEndDate);
        m_useEndDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                handleUseEndDateSwitchChanged(isChecked);
            }
        });
        // この設定をしないときの説明
        m_endDateGuidance = (AppCompatTextView)dialog.findViewById(R.id.endDateGuidance);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_endDateGuidance, 1, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
        // この設定をするときの日付選択ボタン
        m_endDateBtn = (UiButton)dialog.findViewById(R.id.endDateBtn);
        m_endDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleEndDateButtonTap();
            }
        });
        
        // 初期化
        if (m_changeMode) {
            // In change mode a mode button is enabled only if its mode is not FREE, so a mode that
            // started as FREE stays FREE, and the menu for the others never offers FREE.
            m_prevStartModeSelectBtn.setEnabled(m_prevStartMode != ScSchoolManager.DeadlineMode.FREE);
            m_endModeSelectBtn.setEnabled(m_endMode != ScSchoolManager.DeadlineMode.FREE);
        }
        // Both use-flags are already set above, which setStartDate needs because it clamps the
        // start to m_endDate when m_useEndDate is true. The shift flag is false so the deadline
        // given by the caller is not moved.
        if (m_startDate != null) {
            setStartDate(m_startDate, false);
        }
        if (m_endDate != null) {
            setEndDate(m_endDate);
        }
        updatePrevStartModeSelectBtnLabel();
        updateStartDateCtrlEnabled();
        updateStartDateSubParts();
        updateEndModeSelectBtnLabel();
        updateEndDateCtrlEnabled();
        updateEndDateSubParts();

        // In change mode a date that already existed when the dialog opened is not checked against
        // the current time in onDone; a new setting, or a date that was null on open, is always
        // checked.
        m_needValidateionStartDate = (!m_changeMode || m_startDate == null);
        m_needValidateionEndDate = (!m_changeMode || m_endDate == null);

        return dialog;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (m_dateTimePicker != null) {
            // Closing the picker before saving state runs its dismiss listener, which clears
            // m_dateTimePicker so no picker is left referenced.
            m_dateTimePicker.dismiss();
        }
        super.onSaveInstanceState(outState);
    }
    
    //---------------------------------------------------------------------------------------
    // UI 共通
    //---------------------------------------------------------------------------------------
    void updateStartDateCtrlEnabled() {
        // FREE hides the whole start-date section and disables its switch and button;
        // m_useStartDate and m_startDate are left as they are.
        boolean enable = (m_prevStartMode != ScSchoolManager.DeadlineMode.FREE);
        m_startDateParts.setVisibility((enable ? View.VISIBLE : View.GONE));
        m_useStartDateSwitch.setEnabled(enable);
        m_startDateBtn.setEnabled(enable);
    }
    void updateEndDateCtrlEnabled() {
        boolean enable = (m_endMode != ScSchoolManager.DeadlineMode.FREE);
        m_endDateParts.setVisibility((enable ? View.VISIBLE : View.GONE));
        m_useEndDateSwitch.setEnabled(enable);
        m_endDateBtn.setEnabled(enable);
    }
    
    //---------------------------------------------------------------------------------------
    // 閲覧モード選択
    //---------------------------------------------------------------------------------------
    /**
     * 閲覧モード選択ボタンのサブタイトルを更新
     */
    void updatePrevStartModeSelectBtnLabel() {
        // modeBtnStr returns null for a mode outside FREE, READONLY and DONTSEE; the subtitle then
        // keeps its previous text.
        String str = modeBtnStr(true);
        if (str != null) {
            m_prevStartModeSelectBtn.setSubTitle(str);
        }
    }
    void updateEndModeSelectBtnLabel() {
        String str = modeBtnStr(false);
        if (str != null) {
            m_endModeSelectBtn.setSubTitle(str);
        }
    }
    /**
     * 閲覧モードに応じたサブタイトル文字列を得る
     * @param isPrev: 開始日前の制御／開始後の制御どちらの制御を得るか
     * @return 該当する文字列、なければnull
     */
    String modeBtnStr(boolean isPrev) {
        // labelIds and modeList are parallel lists: index i of one matches index i of the other.
        List<Integer> labelIds;
        List<ScSchoolManager.DeadlineMode> modeList;
        ScSchoolManager.DeadlineMode checkMode;
        if (isPrev) {
            labelIds = new ArrayList<Integer>() {{
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_PREVSTART_NONE);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_PREVSTART_READONLY);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_PREVSTART_DONTSEE);
            }};
            modeList = new ArrayList<ScSchoolManager.DeadlineMode>() {{
                add(ScSchoolManager.DeadlineMode.FREE);
                add(ScSchoolManager.DeadlineMode.READONLY);
                add(ScSchoolManager.DeadlineMode.DONTSEE);
            }};
            checkMode = m_prevStartMode;
        } else {
            labelIds = new ArrayList<Integer>() {{
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_END_NONE);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_END_READONLY);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_END_DONTSEE);
            }};
            modeList = new ArrayList<ScSchoolManager.DeadlineMode>() {{
                add(ScSchoolManager.DeadlineMode.FREE);
                add(ScSchoolManager.DeadlineMode.READONLY);
                add(ScSchoolManager.DeadlineMode.DONTSEE);
            }};
            checkMode = m_endMode;
        }
        
        // Zero marks "not found"; Android resource ids are non-zero, so any match overwrites it.
        // If no entry matches the current mode, null is returned.
        int labelIdFound = 0;
        for (int i=0; i<labelIds.size(); i++) {
            if (checkMode == modeList.get(i)) {
                labelIdFound = labelIds.get(i);
            }
        }
        if (labelIdFound == 0) {
            return null;
        }
        return CmUtils.loadString(labelIdFound);
    }
    
    /**
     * 日付設定前の閲覧モード選択ボタンタップ時のコントローラロジック
     */
    void handlePrevStartModeSelectButtonTap() {
        modeSelectButtonTap(true);
    }
    
    /**
     * 期限設定後の閲覧モード選択ボタンタップ時のコントローラロジック
     */
    void handleEndModeSelectButtonTap() {
        modeSelectButtonTap(false);
    }
    
    /**
     * 閲覧モード選択ボタンタップ時のコントローラロジック
     * @param isPrev: 開始日前の制御／開始後の制御どちらの制御のために利用されるか
     */
    void modeSelectButtonTap(final boolean isPrev) {
        // 利用可能なメニューアイテムと現在選択されているアイテムを調べる
        List<Integer> labelIds;
        List<ScSchoolManager.DeadlineMode> modeList;
        ScSchoolManager.DeadlineMode checkMode;
        final UiButton btnView;
        if (isPrev) {
            labelIds = new ArrayList<Integer>() {{
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_PREVSTART_NONE);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_PREVSTART_READONLY);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_PREVSTART_DONTSEE);
            }};
            modeList = new ArrayList<ScSchoolManager.DeadlineMode>() {{
                add(ScSchoolManager.DeadlineMode.FREE);
                add(ScSchoolManager.DeadlineMode.READONLY);
                add(ScSchoolManager.DeadlineMode.DONTSEE);
            }};
            checkMode = m_prevStartMode;
            btnView = m_prevStartModeSelectBtn;
        } else {
            labelIds = new ArrayList<Integer>() {{
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_END_NONE);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_END_READONLY);
                add(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_END_DONTSEE);
            }};
            modeList = new ArrayList<ScSchoolManager.DeadlineMode>()  {{
                add(ScSchoolManager.DeadlineMode.FREE);
                add(ScSchoolManager.DeadlineMode.READONLY);
                add(ScSchoolManager.DeadlineMode.DONTSEE);
            }};
            checkMode = m_endMode;
            btnView = m_endModeSelectBtn;
        }
        
        ArrayList<UiMenuItem> menuItemList = new ArrayList<UiMenuItem>();
        int menuItemIndex = 0;
        // Indices in menuItemList differ from those in modeList when items are skipped. For
        // example, in change mode with DONTSEE selected, READONLY becomes item 0 and DONTSEE item
        // 1, so menuItemIndex is 1.
        int startIndex = (m_changeMode ? 1 : 0);    // 「変更」の時は0番（制限なしモード）を表示しない
        for (int i=startIndex; i<labelIds.size(); i++) {
            boolean checked = (checkMode == modeList.get(i));
            // メニュー項目を作成
            UiMenuItem item = new UiMenuItem();
            item.set_caption(CmUtils.loadString(labelIds.get(i)));
            // The mode itself is stored as the item's command and returned as option1 in onSelect,
            // where it is cast back to DeadlineMode.
            item.set_command(modeList.get(i));
            if (checked) {
                item.set_NormalIcon_resid(R.drawable.design1_check_34);
            }
            menuItemList.add(item);
            
            if (checked) {
                // Left at 0 when the current mode is not in the menu, such as FREE in change mode,
                // so the first item is shown.
                menuItemIndex = menuItemList.size() - 1;    // 選択項目が見えるようにする
            }
        }
        showActionMenu(menuItemList, new MenuEventListener() {
            @Override
            public void onSelect(View view, Object option1, Object option2) {
                if (isPrev) {
                    handlePrevStartModeSelectMenuTap((ScSchoolManager.DeadlineMode)option1);
                } else {
                    handleEndModeSelectMenuTap((ScSchoolManager.DeadlineMode)option1);
                }
            }
        }, btnView, menuItemIndex);
    }
    private void showActionMenu(ArrayList<UiMenuItem> menuList, final MenuEventListener menuEventListener, final View refView, int selectedIndex) {
        // 親ビューの座標系で得る
        Rect refRect = new Rect(0, 0, refView.getWidth(), refView.getHeight());
        // The button's own bounds, starting at 0,0, are converted by CmUtils.transformRect into
        // the coordinates the menu view uses as its anchor.
        refRect = CmUtils.transformRect(refRect, refView, null);
        int guide = (int)CmUtils.dipToPx(-2f);
        // Rect.inset with a negative value grows the rectangle, here by 2 dip on every side.
        refRect.inset(guide, guide);
        // The visible item count equals the list size, so every mode item is shown at once below
        // the button.
        m_customMenuView.ShowActionMenu(menuList, menuEventListener, refRect, CustomMenuView.MenuDirection.MENU_DOWN, menuList.size(), selectedIndex);
    }
    
    /**
     * 閲覧モード選択メニューの選択項目に応じたコントローラロジック
     * @param mode: 変更後に選択された閲覧モード
     */
    void handlePrevStartModeSelectMenuTap(ScSchoolManager.DeadlineMode mode) {
        // The new mode is stored first because both refresh calls read m_prevStartMode.
        m_prevStartMode = mode;
        updatePrevStartModeSelectBtnLabel();
        updateStartDateCtrlEnabled();
    }
    void handleEndModeSelectMenuTap(ScSchoolManager.DeadlineMode mode) {
        m_endMode = mode;
        updateEndModeSelectBtnLabel();
        updateEndDateCtrlEnabled();
    }
    
    //---------------------------------------------------------------------------------------
    // 開始日設定
    //---------------------------------------------------------------------------------------
    /**
     * この設定をするかのスイッチの切り替え時のコントローラロジック
     * @param isOn: スイッチの状態（YESなら設定する）
     */
    void handleUseStartDateSwitchChanged(boolean isOn) {
        m_useStartDate = isOn;
        // Turning the switch off only swaps the visible parts; m_startDate is kept so it can be
        // reused when the switch is turned back on.
        updateStartDateSubParts();

        // 開始日設定：指定後、開始日を調整して内部データを書き換え
        if (m_useStartDate) {
            // 現在時刻
            Date nowDate = nowDate();
            
            // 変更ずみの開始日がまだ有効ならそれを使う
            Date newDate = null;
            // A null start reused here is replaced by the default below, because newDate stays
            // null.
            if (m_startDateChanged
                && ((m_startDate == null) || (m_startDate.compareTo(nowDate) >= 0))) {
                newDate = m_startDate;
            }
            // 上記で使えなければ現在時刻の1日後
            if (newDate == null) {
                // The default replaces any earlier choice, so it is no longer treated as a chosen
                // date. Example: at 10:00 today the default is 10:00 tomorrow.
                m_startDateChanged = false;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(nowDate);
                calendar.add(Calendar.DAY_OF_MONTH, STARTDATE_INTERVAL);
                newDate = calendar.getTime();
            }
            // No deadline shift here, but setStartDate still caps the new start at the deadline
            // when the deadline is in use, so a default later than the deadline becomes equal to
            // it.
            setStartDate(newDate, false);
        }
    }
    void updateStartDateSubParts() {
        // Exactly one of the guidance text and the date button is visible: the guidance when the
        // start date is not in use, the button when it is.
        m_startDateGuidance.setVisibility((!m_useStartDate ? View.VISIBLE : View.GONE));
        m_startDateBtn.setVisibility((!m_useStartDate ? View.GONE : View.VISIBLE));
    }
    
    /**
     * 開始日ボタンの選択時のコントローラロジック
     */
    void handleStartDateButtonTap() {
        // ポップアップは1つだけ
        if (m_dateTimePicker != null) {
            return;
        }
        
        // ピッカーで選択した日時を開始日にする
        DateTimePickerDialog.OnDateTimeSetListener listener = new DateTimePickerDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(DatePicker dateView, TimePicker timeView, int year, int month, int dayOfMonth, int hourOfDay, int minute) {
                Date selectedDate = NsShareViewCommand.createLocalDateTime(year, month, dayOfMonth, hourOfDay, minute);
                // The shift flag is true, so a start picked by the user moves the deadline by the
                // same amount. m_startDateChanged is set after the call so the pick is kept when
                // the switch is toggled.
                setStartDate(selectedDate, true);
                m_startDateChanged = true;
            }
        };
        // The picker's year range is fixed at 1971 to 2037 and it opens on the current start date,
        // which may be null.
        m_dateTimePicker = new DateTimePickerDialog(getActivity(), listener, 1971, 2037, m_startDate, true);
        m_dateTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_dateTimePicker = null;
                return;
            }
        });
        m_dateTimePicker.show();
    }
    
    /**
     * 開始日の設定
     * @param date: 設定する日付データ
     * @param shiftEndDate: 期限の日付を日付変化量だけシフトする／しないの制御
     */
    void setStartDate(Date date, boolean shiftEndDate) {
        date = NsShareViewCommand.clearSecondsDate(date);   // 秒を切り捨てる
        // 期限範囲超えの確認
        Date endDate = (m_useEndDate ? m_endDate : m_maxDate);
        if (date.compareTo(endDate) > 0) {
            date = endDate;
        }
        // 必要なら期限もシフト
        Date newEndDate = null;
        if (shiftEndDate && m_startDate != null && m_useEndDate) {
            // The offset is worked out from the old m_startDate and the already clamped new date,
            // so this must run before m_startDate is overwritten. Example: start moves from day 1
            // 09:00 to day 3 09:00, so a deadline of day 5 12:00 becomes day 7 12:00.
            newEndDate = newDate(m_startDate, date, m_endDate);
        }
        
        m_startDate = date;
        m_startDateBtn.setSubTitle(NsCollaboUtils.dateTimeString(date));
        
        // 期限もシフトのとき
        if (newEndDate != null) {
            // setEndDate runs after m_startDate is updated, so its lower clamp uses the new start.
            setEndDate(newEndDate);
        }
    }
    
    //---------------------------------------------------------------------------------------
    // 期限設定
    //---------------------------------------------------------------------------------------
    /**
     * この設定をするかのスイッチの切り替え時のコントローラロジック
     * @param isOn: スイッチの状態（YESなら設定する）
     */
    void handleUseEndDateSwitchChanged(boolean isOn) {
        m_useEndDate = isOn;
        // As with the start date, turning the switch off keeps m_endDate for later reuse.
        updateEndDateSubParts();
        
        // 期限設定：指定後、開始日を基準に期限を調整した期限に内部データを書き換え
        if (m_useEndDate) {
            // 現在時刻
            Date nowDate = nowDate();
            
            // 変更ずみの期限がまだ有効ならそれを使う（開始日後でなければならない）
            Date newDate = null;
            // A chosen deadline is reused only if it is not before the start date when the start
            // is in use, or not before the current time when it is not.
            if (m_endDateChanged 
                && ((m_endDate == null) || (m_endDate.compareTo(m_useStartDate ? m_startDate : nowDate) >= 0))) {
                newDate = m_endDate;
            }
            // 上記で使えず、開始日が有効なら開始日前にはならないように
            if (newDate == null) {
                m_endDateChanged = false;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(nowDate);
                // The default is a calendar add of 7 days to now. The start-based minimum below is
                // a fixed 6 × 24 hours in milliseconds (518,400,000, which fits in an int).
                calendar.add(Calendar.DAY_OF_MONTH, ENDDATE_INTERVAL);
                newDate = calendar.getTime();
                
                if (m_useStartDate) {
                    calendar.setTimeInMillis(m_startDate.getTime() + 6 * 24 * 3600 * 1000);
                    Date minEndDate = calendar.getTime();
                    // The later of the two wins. Example: now is day 1 10:00 and the start is day
                    // 5 10:00, so now + 7 days is day 8 10:00 and start + 6 days is day 11 10:00;
                    // day 11 10:00 is used.
                    if (newDate.compareTo(minEndDate) < 0) {
                        newDate = minEndDate;
                    }
                }
            }
            // setEndDate still clamps the chosen value between the start (or m_minDate) and
            // m_maxDate.
            setEndDate(newDate);
        }
    }
    void updateEndDateSubParts() {
        m_endDateGuidance.setVisibility((!m_useEndDate ? View.VISIBLE : View.GONE));
        m_endDateBtn.setVisibility((!m_useEndDate ? View.GONE : View.VISIBLE));
    }
    
    /**
     * 期限ボタンの選択時のコントローラロジック
     */
    void handleEndDateButtonTap() {
        // ポップアップは1つだけ
        if (m_dateTimePicker != null) {
            return;
        }
        
        // When the start date is in use, the picker's earliest year is the start's year; the exact
        // lower limit is enforced afterward by setEndDate.
        int minYear = 1971;
        if (m_useStartDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(m_startDate);
            minYear = calendar.get(Calendar.YEAR);
        }
        DateTimePickerDialog.OnDateTimeSetListener listener = new DateTimePickerDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(DatePicker dateView, TimePicker timeView, int year, int month, int dayOfMonth, int hourOfDay, int minute) {
                Date selectedDate = NsShareViewCommand.createLocalDateTime(year, month, dayOfMonth, hourOfDay, minute);
                // The picked value is clamped in setEndDate before m_endDateChanged marks it as
                // chosen.
                setEndDate(selectedDate);
                m_endDateChanged = true;
            }
        };
        m_dateTimePicker = new DateTimePickerDialog(getActivity(), listener, minYear, 2037, m_endDate, true);
        m_dateTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_dateTimePicker = null;
                return;
            }
        });
        m_dateTimePicker.show();
    }
    
    /**
     * 期限の設定
     * @param date: 設定する日付データ
     */
    void setEndDate(Date date) {
        date = NsShareViewCommand.clearSecondsDate(date);   // 秒を切り捨てる
        // 開始日／最小・最大日の範囲内におさめる
        Date startDate = (m_useStartDate ? m_startDate : m_minDate);
        if (date.compareTo(startDate) < 0) {
            date = startDate;
        }
        if (date.compareTo(m_maxDate) > 0) {
            date = m_maxDate;
        }
        
        m_endDate = date;
        m_endDateBtn.setSubTitle(NsCollaboUtils.dateTimeString(date));
    }

    //---------------------------------------------------------------------------------------
    // 期限設定ロジック
    //---------------------------------------------------------------------------------------
    Date nowDate() {
        Date nowDate = new Date();
        // The current time is passed through roundMinutesDate, so comparisons are made against
        // minute-based dates like the stored ones.
        return NsShareViewCommand.roundMinutesDate(nowDate); // 秒は丸めておく
    }
    /**
     * Returns preDate moved by the same amount that the base date moved, capped at m_maxDate only;
     * returns null if any argument is null, which callers treat as "no shift".
     */
    Date newDate(Date preBaseDate, Date newBaseDate, Date preDate) {
        if (preBaseDate == null || newBaseDate == null || preDate == null) {
            return null;
        }
        
        preDate = NsShareViewCommand.clearSecondsDate(preDate); // 秒を切り捨てる
        // basePlus is negative when the base date moves earlier, which moves the result earlier
        // too; no lower bound is applied here.
        long basePlus = newBaseDate.getTime() - preBaseDate.getTime();
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preDate.getTime() + basePlus);
        Date newDate = calendar.getTime();
        if (newDate.compareTo(m_maxDate) > 0) {
            newDate = m_maxDate;
        }
        return newDate;
    }
    
    //---------------------------------------------------------------------------------------
    // ボタンの動作
    //---------------------------------------------------------------------------------------
    @Override
    public void onDone(final View btnView) {
        // 戻値のクリーンナップ
        if (!m_useStartDate) {
            // Clearing unused dates here means the caller or the server task sees null for a
            // switched-off date, not the value kept for reuse.
            m_startDate = null;
        }
        if (!m_useEndDate) {
            m_endDate = null;
        }
        
        // 本当に開始日／期限を設定するときの正当性の検証
        if (m_needValidateionStartDate && m_startDate != null) {
            // The current time is used unrounded, so a date in the current minute already counts
            // as past. On failure an alert is shown and the dialog stays open.
            Date nowDate = new Date();
            if (m_startDate.compareTo(nowDate) <= 0) {
                String message = getString(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_MSG_PASTDATE_FORCANNOTSET);
                NsCollaboUtils.showAlertMessage(message);
                return;
            }
        }
        if (m_needValidateionEndDate && m_endDate != null) {
            Date nowDate = new Date();
            if (m_endDate.compareTo(nowDate) <= 0) {
                String message = getString(R.string.MMJNT_LSTR_DEADLINESETTINGDLG_MSG_PASTDATE_FORCANNOTSET);
                NsCollaboUtils.showAlertMessage(message);
                return;
            }
        }
        
        // 「変更」時、サーバーに指示・応答後＝終了する
        if (!m_changeMode) {
            // Outside change mode the dialog closes at once and the result stays in the public
            // fields.
            super.onDone(btnView);
            return;
        }
        ScCollaboBgTaskForUpdateDeadlineInfo task = new ScCollaboBgTaskForUpdateDeadlineInfo(new INsCollaboAction() {
            @Override
            public void action(boolean cancelled) {
                // If the server update is cancelled the dialog stays open; it closes only after a
                // completed update.
                if (cancelled) {
                    return;
                }
                ScDeadlineSettingDialog.super.onDone(btnView);
                return;
            }
        });
        // The task gets the current room id plus all four values; dates that are switched off are
        // null because of the cleanup above.
        task.RoomId = NsCollaboManager.getInstance().roomId();
        task.PrevStartMode = m_prevStartMode;
        task.EndMode = m_endMode;
        task.StartDate = m_startDate;
        task.EndDate = m_endDate;
        task.doInBackground();
        return;
    }
}
