/*
 * Dialog listing the saved WebDAV servers, from which the user can pick one, add a new one or
 * delete the checked ones. The list is loaded from WebDAVManager into a ServerListAdapter when the
 * dialog is built, after a server is added and after deletion. Each row's checkbox adds its server
 * to or removes it from m_deleteItemArray, which controls whether the delete button is enabled.
 * Tapping a row stores that server in mSelectServer and closes the dialog through onDone, after
 * which getSelectServer returns it.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.ex.webdav.WebDAVInfo;
import com.zenvitec.ex.webdav.WebDAVManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.List;

public class WebDavSelectServer extends UiDialog {
    UiButton m_deleteBtn;
    ServerListAdapter m_serverListDataAdapter;
    /**
     * Servers checked for deletion; it is created in the constructor, so it survives rebuilds in
     * onCreateDialog and list refreshes.
     */
    ArrayList<WebDAVInfo> m_deleteItemArray ;
    /**
     * Null until a row is tapped.
     */
    WebDAVInfo mSelectServer;

    public interface IOnServerSelected {
        boolean onServerSelected(WebDAVInfo server);
    }
    public WebDAVInfo getSelectServer() {
        return mSelectServer;
    }
    //  コンストラクタ  -------------------------------------------------------------------------------
    public WebDavSelectServer() {
        mTitleId= R.string.WebDAV_Server_List;
        m_deleteItemArray = new ArrayList<>();
    }

//  ダイアログ生成  -------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //各ボタンの表示制御
        mDone = false;
        mClose = false;
        mCancel = true;
        mBack = false;

        //レイアウト設定
        mViewId = R.layout.dialog_webdav_select_server;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        UiButton addServerButton = (UiButton)dialog.findViewById(R.id.webdav_addServerBtn);
        addServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddServerButtonTap();
            }
        });

        m_deleteBtn = (UiButton)dialog.findViewById(R.id.webdav_deleteServerBtn);
        m_deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDeleteButtonTap();
            }
        });

        ListView listView = (ListView)dialog.findViewById(R.id.webdav_serverList);
        // An existing adapter is reused when the same instance builds its dialog again, which
        // keeps its contents and listener target.
        if (m_serverListDataAdapter == null) {
            m_serverListDataAdapter = new ServerListAdapter(getActivity());
        }
        m_serverListDataAdapter.setServerSelectedListener(new IOnServerSelected() {
            @Override
            public boolean onServerSelected(WebDAVInfo server) {
                mSelectServer = server;
                WebDavSelectServer.this.onDone(null);
                // ServerListAdapter ignores this return value.
                return false;
            }
        });
        listView.setAdapter(m_serverListDataAdapter);

        // The list is filled only after the adapter is attached, so the ListView sees the data.
        refreshMemberList();

        return dialog;
    }

    void refreshMemberList () {
        // Replaces the adapter's contents with the current server list and then redraws the rows.
        List<WebDAVInfo> servers = WebDAVManager.getWebDAVInfos();
        m_serverListDataAdapter.clear();
        m_serverListDataAdapter.addAll(servers);
        m_serverListDataAdapter.notifyDataSetChanged();
    }

    private void handleMemberListViewSelectionChanged() {
        // The delete button is enabled only while at least one server is checked.
        m_deleteBtn.setEnabled(m_deleteItemArray.size() > 0);
    }

    private void handleDeleteButtonTap() {
        for (WebDAVInfo item : m_deleteItemArray) {
            // Each checked server is removed by its root URL, and the list is then reloaded from
            // WebDAVManager.
            WebDAVManager.removeWebDAVInfo(item.getRoot());
        }
        refreshMemberList();
    }

    private void handleAddServerButtonTap() {
        final AddWebDav addWevDavDialog = new AddWebDav();
        // AddWebDav calls this action, which reloads the list so the new server appears.
        addWevDavDialog.afterAction = new AddWebDav.IAddWebDavDialogAfterAction() {
            @Override
            public void action() {
                refreshMemberList();
            }
        };
        addWevDavDialog.show(getFragmentManager(), "AddWevDav");
    }

//  State保存  ------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
    }

//  リスト  ---------------------------------------------------------------------------------------
    class ServerListAdapter extends ArrayAdapter<WebDAVInfo> {
        private LayoutInflater m_layoutInflater;
        private IOnServerSelected mSelectListener = null;

        public ServerListAdapter(Context context) {
            // Resource 0 is passed because getView inflates listitem_webdav_server itself.
            super(context, 0);
            m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            // 行オブジェクトを取得
            if (convertView == null) {
                view = m_layoutInflater.inflate(R.layout.listitem_webdav_server, null);
            } else {
                view = convertView;
            }
            final WebDAVInfo itemData = getItem(position);

            String item = itemData.getRoot();

            // チェックボックス
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
            // The previous listener is removed before setChecked and the new one attached after it,
            // so restoring the state of a recycled row never fires the previous row's listener and
            // never changes the delete set.
            checkBox.setOnCheckedChangeListener(null);
            // A row is checked exactly when its server is in the delete set, so recycled rows show
            // the right state.
            checkBox.setChecked(m_deleteItemArray.contains(itemData));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        m_deleteItemArray.add(itemData);
                    } else {
                        m_deleteItemArray.remove(itemData);
                    }

                    handleMemberListViewSelectionChanged();
                }
            });

            // クリック
            view.setClickable(true);
            // A tap anywhere on the row, apart from the checkbox, passes that row's server to the
            // listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mSelectListener != null) {
                        mSelectListener.onServerSelected(itemData);
                    }
                }
            });

            // テキスト
            TextView text = (TextView) view.findViewById(R.id.name);
            // Each row shows the server's root URL.
            text.setText(item);

            return view;
        }
        public void setServerSelectedListener(IOnServerSelected listener) {
                this.mSelectListener = listener;
            }
    }
}
