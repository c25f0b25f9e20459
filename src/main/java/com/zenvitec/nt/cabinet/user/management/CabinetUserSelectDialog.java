/*
 * Shows a modal picker of users, one group at a time, and hands the chosen users to a
 * caller-supplied action when done. The first group entry is built locally with an empty path.
 * Real groups are appended after the first user list has loaded. A group's users are fetched once
 * through a user-cache refresh followed by a get-all-users request, then cached in the group's
 * map. Typing in the search field is debounced by 300 ms and filters rows by nickname or login
 * name, ignoring case. Selections live in m_selectedItemDicList. Users listed in
 * alreadyAddedUserIdList are shown greyed out and cannot be picked.
 */
package com.zenvitec.nt.cabinet.user.management;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetAllGroupsParam;
import com.zenvitec.cs.dc.params.CsGetAllUsersParam;
import com.zenvitec.cs.dc.response.CsGetAllGroupsResponse;
import com.zenvitec.cs.dc.response.CsGetAllUsersResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CabinetUserSelectDialog extends UiDialog {


    /**
     * Each entry is a map keyed by the DICKEY_GROUP_* constants. Index 0 is the entry created in
     * the constructor. DICKEY_GROUP_USERLIST stays absent until that group's users have been
     * fetched, and changeSelectGroup treats the missing key as "not loaded yet".
     */
    protected ArrayList<Map<String, Object>> groupDicList;

    public CabinetUserSelectDialog() {
        super();

        groupDicList = new ArrayList<Map<String, Object>>();
        // The group list starts with only this entry, so index 0 is the only valid choice until
        // getGroupList appends the fetched groups.
        Map<String, Object> dic = createGroupDic(CmUtils.loadString(R.string.DcUserSelectDlg_Group_AllUser), "");
        groupDicList.add(dic);
        m_currentGroupIndex = 0;

        m_searchedText = "";
        mV4Compatible = true;
    }

    UiEditText  m_searchTextField;
    String      m_saveSearchText = null;
    /**
     * onCreateDialog builds the base window through this method rather than calling super
     * directly, so a subclass overriding it changes what gets wired up below.
     */
    protected Dialog createDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //  回転したとき
        boolean isOnOrientationChangePre = mViewId == -1 && savedInstanceState != null;

        setModal(true);
        mViewId = R.layout.dialog_cabinet_user_select;
        mTitleId = R.string.DcUserSelectDlg_Title;

        Dialog dialog = createDialog(savedInstanceState);

        if (isOnOrientationChangePre) {
            return dialog;
        }

        // The keyboard is kept hidden when the dialog opens, so it only appears once the user taps
        // the search field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//ソフトウェアキーボードを非表示にする

        //  完了
        m_doneBtn = dialog.findViewById(R.id.dlg_right_button);

        //  組・クラス選択
        m_groupSelectBtn = (UiButton)dialog.findViewById(R.id.groupSelectBtn);
        m_groupSelectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleGroupSelectButtonTap();
            }
        });

        m_searchTextField = (UiEditText)dialog.findViewById(R.id.searchText);
        // The text saved in onSaveInstanceState is restored once and then cleared. Because it is
        // set before the TextWatcher is added at 106, restoring it does not start the search
        // timer.
        if (m_saveSearchText != null){
            m_searchTextField.setText(m_saveSearchText);
            m_saveSearchText = null;
        }
        m_searchTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit restarts the debounce timer instead of filtering at once, so fast
                // typing causes a single refresh.
                setSerchTimer();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //  リスト
        ListView listView = (ListView)dialog.findViewById(R.id.listView);
        // The adapter is created only once and reused when the dialog is rebuilt. Its current rows
        // and the selection state therefore carry over to the new ListView.
        if (m_listAdapter == null){
            m_listAdapter = new UserListAdapter(this.getActivity());
        }
        listView.setAdapter(m_listAdapter);

        //  インディケータ
        m_indicator = dialog.findViewById(R.id.indicator);

        //  すべて選択
        m_selectAllBtn = (UiButton)dialog.findViewById(R.id.selectAllBtn);
        m_selectAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleSelectAllButtonTap();
            }
        });

        //  選択解除
        m_selectAllClearBtn = (UiButton)dialog.findViewById(R.id.selectAllClearBtn);
        m_selectAllClearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleSelectAllClearButtonTap();
            }
        });

        // 端末の回転対応の為、再描画時は更新する
        changeSelectGroup(m_currentGroupIndex);
        updateDoneBtnVisible();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // This reads the field assigned in onCreateDialog, so it assumes the early return at 83
        // did not skip that assignment.
        m_saveSearchText = m_searchTextField.getText().toString();
        super.onSaveInstanceState(outState);
    }

    public static final String DICKEY_GROUP_NAME  = "group";
    public static final String DICKEY_GROUP_PATH  = "path";
    public static final String DICKEY_GROUP_USERLIST = "userList";

    public static final String DICKEY_USER_ISTEACHER = "isTeacher";
    public static final String DICKEY_USER_NICKNAME = "nickname";
    public static final String DICKEY_USER_CLASSNUMBER = "classNumber";
    public static final String DICKEY_USER_USERID = "userId";
    public static final String DICKEY_USER_LOGIN_NAME = "loginName";

    /**
     * Builds a group entry with a name and a path. The path is later sent as the group ID when
     * that group's users are requested.
     */
    Map<String, Object> createGroupDic(final String name, final String path){
        return new HashMap<String, Object>() {
            {
                put(DICKEY_GROUP_NAME, name);
                put(DICKEY_GROUP_PATH, path);
            }
        };
    }

    /**
     * Builds one user row map. isTeacher is always stored as a boxed Boolean, so the unboxing in
     * getView never sees null for maps made here. loginName may be null.
     */
    Map<String, Object> createUserDic(final String userId, final String nickName, boolean isTeacher, final String loginName){
        Map<String, Object> dic = new HashMap<String, Object>() {
            {
                put(DICKEY_USER_USERID, userId);
                put(DICKEY_USER_NICKNAME, nickName);
            }
        };
        dic.put(DICKEY_USER_ISTEACHER, isTeacher);
        dic.put(DICKEY_USER_LOGIN_NAME, loginName);
        return dic;
    }

    int m_currentGroupIndex;
    String m_searchedText;

    ArrayList<Map<String ,Object>> m_selectedItemDicList = new ArrayList<>();
    ArrayAdapter<Map<String, Object>> m_listAdapter;

    View m_doneBtn;         //  右上のOKボタン
    View m_indicator;           //  インディケータ
    UiButton m_groupSelectBtn;  //  組選択ボタン
    UiButton m_selectAllBtn;        //  全てセレクトボタン
    UiButton m_selectAllClearBtn;   //  選択クリアボタン

    int m_groupSelectBtnDisableCounter; //  組選択ボタンの一時ディセーブル・カウンタ
    Timer m_searchTextTimer;
    boolean m_groupDicListInitialized = false;       //  クラスリストの初期化が終了しているか？

    /**
     * Matching uses List.contains, so a map counts as selected if any selected map is equal to it
     * by content, not just the same instance.
     */
    boolean isSelectedUserDic(Map<String, Object> userDic) {
        return m_selectedItemDicList.contains(userDic);
    }

    /**
     * Collects the IDs of all selected rows into a set for fast lookup in the select-all logic.
     * Rows without an ID are skipped.
     */
    HashSet<String> getSelectedUserIds() {
        HashSet<String> userIds = new HashSet <String>();

        for (Map<String, Object> selectItem : m_selectedItemDicList) {
            String userId = (String)selectItem.get(DICKEY_USER_USERID);
            if (userId != null) {
                userIds.add(userId);
            }
        }

        return userIds;
    }

    boolean isSelectedUserDic(HashSet<String> userIds, Map<String, Object> userDic) {
        String userId = (String)userDic.get(DICKEY_USER_USERID);
        return isSelectedUserId(userIds, userId);
    }
    /**
     * A null ID is never counted as selected.
     */
    boolean isSelectedUserId(HashSet<String> userIds, String userId) {
        if (userId != null) {
            return userIds.contains(userId);
        }
        return false;
    }

    //  クラス選択ボタンの一時的なactivation/deactivation
    void changeSelectGroupButtonDisable(boolean disable) {
        if (disable) {
            m_groupSelectBtnDisableCounter++;
            m_groupSelectBtn.setEnabled(false);
        } else {
            m_groupSelectBtnDisableCounter--;
            if (0 >= m_groupSelectBtnDisableCounter) {
                m_groupSelectBtnDisableCounter = 0;
                m_groupSelectBtn.setEnabled(true);
            }
        }
    }

    /**
     * An index outside groupDicList is silently ignored.
     */
    public void changeSelectGroup(int idx) {
        if (0 <= idx && groupDicList.size() > idx) {
            if (m_currentGroupIndex != idx) {
                // If the group changes, the remembered search text is dropped. This keeps
                // updateDispUserDicList from skipping work or narrowing rows that belong to the
                // previous group.
                m_searchedText = "";    // クラスが変わったら、searchedTextバッファを無効にする
            }
            m_currentGroupIndex = idx;

            Map<String, Object> dic = groupDicList.get(idx);
            m_groupSelectBtn.setMainTitle((String)dic.get(DICKEY_GROUP_NAME));

            // A null list means the group has not been fetched yet. The visible rows are cleared
            // and the select buttons recomputed, which disables both because the list is now
            // empty. Then the fetch starts.
            List<Map<String, Object>> l = (List<Map<String, Object>>)dic.get(DICKEY_GROUP_USERLIST);
            if (l == null) {
                clearListData();                //  リストをクリア
                updateSelectButtonEnable();     //  "全て選択/全て選択解除"ボタンは一時ディセーブルする
                getUserList(dic);               //  リストを取得

            } else {
                updateList();
            }
        }
    }

    void updateList() {
        updateUserList(null);
    }

    /**
     * A pending debounced search is cancelled first, so it cannot run again after this explicit
     * refresh. A null argument means "read the search field".
     */
    void updateUserList(String strSearchText) {
        if (m_searchTextTimer != null) {
            m_searchTextTimer.cancel();
            m_searchTextTimer = null;
        }
        updateDispUserDicList(strSearchText);
    }

    /**
     * Chooses among four paths, none of which run until the current group's users are loaded.
     * Empty text shows all users. Text equal to the last search, ignoring case, leaves the rows as
     * they are. Text containing the last non-empty search narrows the rows already shown. Anything
     * else rebuilds from the full list. Example: last "ab", now "abc": "abc".indexOf("ab") is 0,
     * so rows are narrowed. Now "a": indexOf("ab") is -1, so the list is rebuilt.
     */
    void updateDispUserDicList(String strSearchText) {
        Map<String, Object> dic = groupDicList.get(m_currentGroupIndex);
        if (dic != null) {
            List<Map<String, Object>> l = (List<Map<String, Object>>)dic.get(DICKEY_GROUP_USERLIST);
            if (l != null) {
                if (strSearchText == null) {
                    strSearchText = m_searchTextField.getText().toString();
                }
                if (strSearchText == null || strSearchText.length() == 0) {
                    clearListData();
                    for (Map<String, Object> user : l) {
                        addListData(user);
                    }
                } else if(m_searchedText != null && strSearchText.equalsIgnoreCase(m_searchedText)) {
                    //  前回表示したデータと同一なので、表示を更新しなくてもよい
                } else if(m_searchedText != null && m_searchedText.length() > 0 && strSearchText.toLowerCase().indexOf(m_searchedText.toLowerCase()) >= 0) {
                    //  現在の表示から絞り込む

                    if(m_listAdapter.getCount() > 0) {
                        // The loop walks backwards so that removing row i does not shift rows that
                        // have not been visited yet.
                        for (int i = m_listAdapter.getCount() - 1; i >= 0; --i) {
                            Map<String, Object> item = m_listAdapter.getItem(i);
                            String nickName = (String)item.get(DICKEY_USER_NICKNAME);
                            String loginName = (String)item.get(DICKEY_USER_LOGIN_NAME);
                            // A row is kept if either its nickname or its login name contains the
                            // text. A null name counts as no match for that field.
                            if ((nickName == null || nickName.toLowerCase().indexOf(strSearchText.toLowerCase()) < 0) &&
                                    (loginName == null || loginName.toLowerCase().indexOf(strSearchText.toLowerCase()) < 0)) {
                                removeListData(i);
                            }
                        }
                    }
                } else {
                    //  検索後の配列を格納
                    clearListData();

                    for (Map<String, Object> user : l) {
                        String nickName = (String)user.get(DICKEY_USER_NICKNAME);
                        String loginName = (String)user.get(DICKEY_USER_LOGIN_NAME);
                        if ((nickName != null && nickName.toLowerCase().indexOf(strSearchText.toLowerCase()) >= 0) ||
                                (loginName != null && loginName.toLowerCase().indexOf(strSearchText.toLowerCase()) >= 0)) {
                            addListData(user);
                        }
                    }
                }
                // This is recorded even for empty text, so the next non-empty search never takes
                // the narrowing path at 304, because that path requires a non-empty previous text.
                m_searchedText = strSearchText;
            }
        }

        // Runs on every path, including when the user list is not loaded yet.
        updateSelectButtonEnable();
    }

    void clearListData() {
        m_listAdapter.clear();
    }
    void removeListData(int position) {
        // Removal goes by the item at that position. ArrayAdapter.remove drops the first element
        // equal to it.
        m_listAdapter.remove(m_listAdapter.getItem(position));
    }
    void addListData(Map<String, Object> item) {
        m_listAdapter.add(item);
    }

    /**
     * A new keystroke cancels the pending timer and schedules another one 300 ms ahead, so the
     * search runs 300 ms after the last change. Example: typing two letters 100 ms apart gives one
     * refresh about 300 ms after the second letter.
     */
    void setSerchTimer(){

        if( m_searchTextTimer != null){
            m_searchTextTimer.cancel();
            m_searchTextTimer = null;
        }
        m_searchTextTimer = new Timer();
        m_searchTextTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                // The task clears the timer reference itself, so a later call to updateUserList
                // finds nothing to cancel.
                if( m_searchTextTimer !=  null){
                    m_searchTextTimer.cancel();
                    m_searchTextTimer = null;
                }
                // TimerTask runs on the Timer's background thread. The adapter and views are
                // therefore touched only after switching to the UI thread.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
                    @Override
                    public void run() {
                        updateList();
                    }
                });

            }
        }, 300l);
    }

    /**
     * The Done button appears only when at least one user is selected. INVISIBLE keeps its space
     * in the layout.
     */
    void updateDoneBtnVisible() {
        m_doneBtn.setVisibility(View.INVISIBLE);
        if(m_selectedItemDicList.size() != 0){
            m_doneBtn.setVisibility(View.VISIBLE);
        }
    }

    void handleGroupSelectButtonTap() {
        CabinetGroupSelectDialog dlg = new CabinetGroupSelectDialog();
        // Gives the group picker a reference back to this dialog.
        dlg.userSelectDlg = this;

        dlg.show(this.getFragmentManager(), "CabinetGroupSlectDialog");
    }

    /**
     * Only the rows currently shown are scanned, which reflects any search filter. Already-added
     * users are skipped. Select-all turns on if any scanned row is unselected, and clear turns on
     * if any is selected. An empty list disables both buttons.
     */
    void updateSelectButtonEnable() {
        boolean enableSelectAll = false;
        boolean enableSelectClear = false;

        HashSet<String> selectedUserIds = getSelectedUserIds();
        for (int count = 0; count < m_listAdapter.getCount(); count++) {
            Map<String, Object> userDic = m_listAdapter.getItem(count);
            String userId = (String)userDic.get(DICKEY_USER_USERID);

            if (alreadyAddedUserIdList != null && alreadyAddedUserIdList.contains(userId)) {
                continue;
            } else {
                if (isSelectedUserId(selectedUserIds, userId)) {
                    // 選択済
                    enableSelectClear = true;
                } else {
                    // 未選択
                    enableSelectAll = true;
                }

                if (enableSelectAll && enableSelectClear) {
                    // Once both flags are set, no further row can change the result.
                    break;  //どっちもあるなら以後の検索は意味ない
                }
            }
        }
        m_selectAllBtn.setEnabled(enableSelectAll);
        m_selectAllClearBtn.setEnabled(enableSelectClear);
    }

    void handleSelectAllButtonTap() {
        selectAllButtonTapInner(true);
    }
    void handleSelectAllClearButtonTap() {
        selectAllButtonTapInner(false);
    }

    /**
     * Acts only on the rows currently shown, so a search filter limits what "all" means. The ID
     * set is updated along with the list, which stops two rows with the same ID from being added
     * twice in one pass. Adding a row whose ID is null marks the list as changed but does not add
     * anything to the set.
     */
    void selectAllButtonTapInner(boolean bSelect) {

        boolean didUpdate = false;

        HashSet<String> selectedUserIds = getSelectedUserIds();
        for (int count = 0; count < m_listAdapter.getCount(); count++) {
            Map<String, Object> userDic = m_listAdapter.getItem(count);
            String userId = (String)userDic.get(DICKEY_USER_USERID);

            if (alreadyAddedUserIdList != null && alreadyAddedUserIdList.contains(userId)) {
                continue;
            } else if (bSelect) {
                if (isSelectedUserId(selectedUserIds, userId)) {
                    // 選択済
                } else {
                    m_selectedItemDicList.add(userDic);
                    selectedUserIds.add(userId);
                    didUpdate = true;
                }
            } else {
                if (isSelectedUserId(selectedUserIds, userId)) {
                    // 選択済
                    m_selectedItemDicList.remove(userDic);
                    selectedUserIds.remove(userId);
                    didUpdate = true;
                } else {
                    // 未選択
                }
            }
        }

        // Redraws the rows so the checkboxes match the new selection. If nothing changed, the
        // redraw is skipped.
        if (didUpdate) {
            //  list更新
            m_listAdapter.notifyDataSetChanged();
        }

        updateDoneBtnVisible();
        updateSelectButtonEnable();
    }

    /**
     * Supplied by the caller. Matching users are shown but cannot be selected and are ignored by
     * select-all and clear. Null means no user is excluded.
     */
    public ArrayList<String> alreadyAddedUserIdList;

    //選択ダイアログを閉じる
    @Override
    public void onDone(View v) {

        // The dialog is dismissed before the result is delivered. The action receives the live
        // selection list itself. With no afterAction set, the selection is not reported.
        this.dismiss();

        if( afterAction != null){
            afterAction.action(m_selectedItemDicList);
        }

    }


    public ICabinetUserSelectDialogAfterAction afterAction;


    /**
     * Row views are built by getView from their own layout, which is why the resource ID passed to
     * super is 0.
     */
    class UserListAdapter extends ArrayAdapter<Map<String, Object>>{
        private LayoutInflater m_layoutInflater;

        public UserListAdapter(Context context) {
            super(context, 0);
            m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // UI組み立て用のViewを準備する
            if (convertView == null) {
                // A null parent is passed to inflate, so the row's root layout parameters are not
                // applied from the ListView.
                convertView = m_layoutInflater.inflate(R.layout.dialog_cabinet_user_select_listitem, null);
            }

            final Map<String, Object> itemData =  getItem(position);

            //  ラベルとイベント
            TextView textView = (TextView)convertView.findViewById(R.id.labelText);
            textView.setText((String)itemData.get(DICKEY_USER_NICKNAME));
            textView.setClickable(false);

            //  loginName
            TextView textViewLoginName = (TextView)convertView.findViewById(R.id.loginName);
            textViewLoginName.setText((String)itemData.get(DICKEY_USER_LOGIN_NAME));
            textViewLoginName.setClickable(false);


            //  チェックボックスとイベント
            final CheckBox checkBox =  (CheckBox)convertView.findViewById(R.id.checkBox);
            // The checkbox is not clickable, so a tap reaches the row's click listener, which
            // keeps the selection list and the checkbox in step.
            checkBox.setChecked(m_selectedItemDicList.contains(itemData));
            checkBox.setClickable(false);

            ImageView typeImageView = (ImageView)convertView.findViewById(R.id.schoolUserImage);
            typeImageView.setVisibility(View.VISIBLE);

            boolean isTeacher = (Boolean)itemData.get(DICKEY_USER_ISTEACHER);
            if (isTeacher) {
                typeImageView.setImageResource(R.drawable.school_user_teacher);
            } else {
                typeImageView.setImageResource(R.drawable.school_user_student);
            }

            //  選択済みラベル
            final TextView selectedLabel =  (TextView)convertView.findViewById(R.id.selectedLabel);

            String userId = (String)itemData.get(DICKEY_USER_USERID);
            // Every visibility, colour and click setting is written in both branches, because a
            // recycled convertView may still carry the state of the row it last showed.
            if (alreadyAddedUserIdList != null && alreadyAddedUserIdList.contains(userId)) {
                //  表示すべきアイテムだが選択済みなので選択できないモード
                checkBox.setVisibility(View.INVISIBLE);
                selectedLabel.setVisibility(View.VISIBLE);
                //rgba(153,156,160,1)
                textView.setTextColor(Color.rgb(153, 156, 160));
                //  イベントなし
                convertView.setClickable(false);
                convertView.setOnClickListener(null);

            } else {
                checkBox.setVisibility(View.VISIBLE);
                selectedLabel.setVisibility(View.GONE);

                textView.setTextColor(Color.rgb(0, 0, 0));

                //  ビューにイベント登録
                convertView.setClickable(true);
                // The listener captures this row's checkbox and map. Each time a view is reused, a
                // new listener replaces the old one.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectChange(checkBox, itemData);
                    }
                });
            }

            return convertView;
        }

        /**
         * Toggles the item's membership and updates its checkbox directly, without redrawing the
         * list, then refreshes the Done and select buttons.
         */
        void selectChange(final CheckBox checkBox, final Map<String, Object> item) {
            if (isSelectedUserDic(item)) {
                // 未選択にする
                m_selectedItemDicList.remove(item);
                checkBox.setChecked(false);
            } else {
                m_selectedItemDicList.add(item);
                checkBox.setChecked(true);
            }
            updateDoneBtnVisible();
            updateSelectButtonEnable();
        }
    }

    /**
     * Runs in two stages. First the user info cache is refreshed, which may involve the user when
     * registered. If that result is null or carries a nonzero error code, only the indicator and
     * the group button are reset. Otherwise the users of the group path are requested without user
     * interaction. The group button stays disabled until one of these outcomes occurs.
     */
    void getUserList(final Map<String, Object> dic) {
        final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();

        //  インディケータを開始
        m_indicator.setVisibility(View.VISIBLE);
        changeSelectGroupButtonDisable(true);

        // インディケータ停止する
        ICsCloudServiceExecutorCallBack callBack = new ICsCloudServiceExecutorCallBack() {
            @Override
            public void callBack(CsResponseBaseAbstract results) {
                // 結果を解析する
                if( results == null || results.errorCode != 0) {
                    //  after-action
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        public void run() {
                            m_indicator.setVisibility(View.GONE);
                            changeSelectGroupButtonDisable(false);
                        }
                    });
                    return;
                }
                // ユーザーの情報を取得する
                ICsCloudServiceExecutorCallBack callBack = new ICsCloudServiceExecutorCallBack() {
                    public void callBack(CsResponseBaseAbstract results) {
                        // The error code of this response is not checked. Any result, including
                        // null, produces a list (empty when nothing was parsed). That list is
                        // stored, and the group then counts as loaded.
                        final CsGetAllUsersResponse infoResults = (CsGetAllUsersResponse)results;
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            public void run() {
                                ArrayList<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
                                if (infoResults != null && infoResults.users != null) {
                                    for ( Map<String, Object> userData : infoResults.users) {
                                        String userId = (String)userData.get("uuid");
                                        String displayName = (String)userData.get("name");
                                        String loginName = (String)userData.get("loginName");
                                        Boolean isTeacherBoolean = (Boolean) NsCollaboUtils.GetValue(userData, "isTeacher");
                                        boolean isTeacher = isTeacherBoolean != null ? isTeacherBoolean.booleanValue() : false;
                                        // Users without a uuid or a name are left out. A missing
                                        // isTeacher value counts as false.
                                        if (userId != null && displayName != null) {
                                            userList.add(createUserDic(userId, displayName, isTeacher, loginName));
                                        }
                                    }
                                }

                                //  メンバー リスト作成 を取得する
                                dic.put(DICKEY_GROUP_USERLIST, userList);

                                //  after-action
                                //  インディケータを停止
                                m_indicator.setVisibility(View.GONE);
                                changeSelectGroupButtonDisable(false);
                                updateList();
                                // The group list is requested only after a user list has arrived,
                                // and only until it has been loaded once.
                                if (!m_groupDicListInitialized) {
                                    getGroupList();
                                }
                            }
                        });
                    }
                };
                String groupId = (String)dic.get(DICKEY_GROUP_PATH);
                CsGetAllUsersParam param = new CsGetAllUsersParam();
                param.groupId = groupId;
                //イベント
                CsCloudServiceExecutorAsyncTaskLoader loader = new  CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetAllUsersWithParams", param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING, callBack);

                loader.forceLoad();
            }
        };
        CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(callBack, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, activity);
    }

    /**
     * Fetched groups are appended after the entry at index 0. Groups without a name are skipped,
     * and a missing id leaves that group's path null. The flag is set even if the response is
     * null, so the group request is not repeated by getUserList.
     */
    void getGroupList(){

        final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        changeSelectGroupButtonDisable(true);

        ICsCloudServiceExecutorCallBack callBack = new ICsCloudServiceExecutorCallBack() {
            @Override
            public void callBack(CsResponseBaseAbstract results) {
                // 結果を解析する
                final CsGetAllGroupsResponse infoResults = (CsGetAllGroupsResponse)results;
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    public void run() {

                        if (infoResults != null && infoResults.groups != null) {
                            for (Map<String, Object> groupData : infoResults.groups) {
                                String groupName = (String)groupData.get("name");
                                String groupId = (String)NsCollaboUtils.GetValue(groupData, "id");
                                if (groupName != null) {
                                    groupDicList.add(createGroupDic(groupName, groupId));
                                }
                            }
                        }
                        m_groupDicListInitialized = true;
                        changeSelectGroupButtonDisable(false);
                    }
                });
            }
        };

        CsGetAllGroupsParam param = new CsGetAllGroupsParam();

        //イベント
        CsCloudServiceExecutorAsyncTaskLoader loader = new  CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetAllGroupsWithParams", param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING, callBack);

        loader.forceLoad();

    }
}
