/*
 * Shows the groups held by a parent user-select dialog and filters them, ignoring case, by the
 * text in the search field. onCreateDialog builds the view, hides the group button, its label and
 * the select-button layout, and fills the list. Each edit of the search text arms the search
 * timer. updateGroupList cancels any pending timer and then filters, pruning the current rows when
 * the new text only narrows the old one. Tapping a row dismisses the dialog and reports that
 * group's index in the parent's groupDicList through changeSelectGroup.
 */
package com.zenvitec.nt.cabinet.user.management;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;

import java.util.Map;

public class CabinetGroupSelectDialog extends CabinetUserSelectDialog {
    /**
     * Supplies groupDicList and receives the choice; it is used without a null check, so it must
     * be set before onCreateDialog fills the list.
     */
    protected CabinetUserSelectDialog userSelectDlg;        // 親ダイアログ

    /**
     * Only the back button is shown, since tapping a row already completes the choice.
     */
    public CabinetGroupSelectDialog() {
        // キャンセル、完了、戻るボタンの表示設定
        mBack = true;
        mCancel = false;
        mDone = false;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setModal(true);

        mViewId   = R.layout.dialog_cabinet_user_select;
        mTitleId = R.string.DcGroupSelectDlg_Title;

        Dialog dialog = createDialog(savedInstanceState);

        // When the dialog is re-created, it returns right after createDialog, so the field,
        // watcher, adapter and list setup below is skipped.
        if (savedInstanceState != null) {
            // 画面回転時
            return dialog;
        }

        // 最初にキーボードが出ないように設定
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        m_groupSelectBtn = (UiButton)dialog.findViewById(R.id.groupSelectBtn);
        m_groupSelectBtn.setVisibility(View.GONE);

        View labelView = dialog.findViewById(R.id.groupSelectLabel);
        labelView.setVisibility(View.GONE);

        m_searchTextField = (UiEditText)dialog.findViewById(R.id.searchText);
        // Saved text is restored once and then cleared so a later re-creation does not apply it
        // again.
        if (m_saveSearchText != null) {
            m_searchTextField.setText(m_saveSearchText);
            m_saveSearchText = null;
        }
        m_searchTextField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 検索用テキストに変化があったのでテキスト監視タイマーを設定
                setSerchTimer();
            }
        });

        ListView listView = dialog.findViewById(R.id.listView);
        // An existing adapter is kept, so its rows survive re-creation of the dialog.
        if (m_listAdapter == null) {
            m_listAdapter = new GroupListAdapter(getActivity());
        }
        listView.setAdapter(m_listAdapter);
        m_indicator = dialog.findViewById(R.id.indicator);

        View layout = dialog.findViewById(R.id.selectBtnLayout);
        layout.setVisibility(View.GONE);

        // 初期状態の表示
        updateList();

        return dialog;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // updateList
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    void updateList() {
        updateGroupList(null);
    }

    void updateGroupList(String searchText) {
        // Cancelling here stops a queued timer from running the same search again after this
        // immediate update.
        if (m_searchTextTimer != null) {
            m_searchTextTimer.cancel();
            m_searchTextTimer = null;
        }

        updateDispGroupDicList(searchText);
    }

    /**
     * A null argument means the current field text is used. For example, after "ab" the text "abc"
     * prunes the current rows, but after "ab" the text "b" does not contain "ab", so the list is
     * rebuilt from groupDicList.
     */
    void updateDispGroupDicList(String searchText){
        if (searchText == null) {
            searchText = m_searchTextField.getText().toString();
        }

        if (searchText != null && 0 != searchText.length())
        {
            boolean	clear = true;

            if  (m_searchedText != null &&
                    searchText.equalsIgnoreCase(m_searchedText)){
                // 前回と同じなので、何もしない
                clear = false;
            } else //ここから余計なループを回さないための処理
            if  (m_searchedText != null &&
                    m_searchedText.length() > 0 &&
                    searchText.toLowerCase().indexOf(m_searchedText.toLowerCase()) >= 0)
            {
                // 2回目以降の入力で、文字列が増加した時

                // 検索使用とするテキストが、来ないことからリストを削る方法に切り替える
                int     tail = m_listAdapter.getCount();

                if  (tail > 0)
                {
                    // Walking from the end means a removal never shifts the index of a row not yet
                    // checked.
                    for (int i = tail - 1; i >= 0; i--) {
                        Map<String, Object> mapInfo = m_listAdapter.getItem(i);
                        String name = (String) mapInfo.get("group");
                        // 名前がnullの場合は必ずリストから消す
                        if (name == null ||
                                name.toLowerCase().indexOf(searchText.toLowerCase()) < 0) {
                            // 検索に引っかからない
                            removeListData(i);
                        }
                    }
                }

                clear = false;
            }

            if  (clear)
            {
                int     index;

                clearListData();

                // The rebuild skips groups with a null name and adds those whose name contains the
                // text.
                for (index=0;index<userSelectDlg.groupDicList.size();index++) {
                    // 各グループ情報を取得
                    Map<String, Object> mapInfo = userSelectDlg.groupDicList.get(index);

                    String name = (String)mapInfo.get("group");
                    //nullの場合は表示しない
                    if(name!=null)
                    {
                        if(name.toLowerCase().indexOf(searchText.toLowerCase())>=0)//あるなら表示
                        {
                            addListData(mapInfo);
                        }
                    }
                }
            }
        } else
        {
            // Empty text shows every group, including those whose name is null.
            clearListData();

            for (int i = 0; i < userSelectDlg.groupDicList.size(); i++) {
                Map<String, Object> oneGroupDic = userSelectDlg.groupDicList.get(i);
                addListData(oneGroupDic);
            }
        }

        // The text is stored on every path. An empty stored value never allows pruning, because of
        // the length check above, so the next non-empty search rebuilds.
        m_searchedText = searchText;
    }

    void handleItemClick(Map<String, Object> itemData) {
        if(itemData == null) {
            return;
        }

        // Looked up with equals against the parent's list; if the item is not found, the dialog
        // stays open and nothing changes.
        int index = userSelectDlg.groupDicList.indexOf(itemData);
        if (index < 0) {
            return;
        }

        // ダイアログを閉じる
        dismiss();

        // 選択グループの変更
        userSelectDlg.changeSelectGroup(index);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // GroupListAdapter class
    //////////////////////////////////////////////////////////////////////////////////////////////
    class GroupListAdapter extends ArrayAdapter<Map<String, Object>> {
        private LayoutInflater  m_layoutInflater;

        public GroupListAdapter(Context context) {
            super(context, 0);
            m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused, so every view field below is reset for the new item.
            if (convertView != null) {
                view = convertView;
            } else {
                view = m_layoutInflater.inflate(R.layout.dialog_cabinet_user_select_listitem, null);
            }

            final Map<String, Object> itemData = this.getItem(position);

            // テキスト設定
            String text = (String)itemData.get("group");
            TextView textItemLabel = (TextView)view.findViewById(R.id.labelText);
            textItemLabel.setText(text);
            // The label is made non-clickable so that taps go to the row's click listener.
            textItemLabel.setClickable(false);

            // チェックボックス非表示
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.GONE);
            TextView textView = (TextView)view.findViewById(R.id.selectedLabel);
            textView.setVisibility(View.GONE);

            // The listener is set on every bind, so a recycled row reports the item it now shows,
            // not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick(itemData);
                }
            });

            return view;
        }

    }
}
