/*
 * Lets a developer choose the server URL for one of four server kinds, either from a fixed list of
 * three URLs or by typing a free URL, with a switch whose meaning depends on the kind. The
 * constructor loads the stored URL and the switch state from NtUserDefaults. onCreateDialog wires
 * the views, and onStart marks the matching list row or fills the edit field. onDone writes the
 * result back under the key from userDefaultsKey. m_selectIndex holds the chosen row, or -1 when
 * the typed URL is chosen. m_tempUrl and m_tempSwitch carry the typed text and the switch value
 * across a saved state so that onStart restores them instead of recomputing.
 */
package com.zenvitec.ui.library.develop;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;

public class StoreServerSelectDialog extends UiDialog implements OnItemClickListener {
    /**
     * The kind chooses the settings key, the dialog title and the switch label; FOR_STORE_SERVER
     * sets no title of its own and keeps the one from mTitleId.
     */
    public static enum ServerType {
        FOR_DC_SERVER, FOR_STORE_SERVER, FOR_LOBBY_SERVER, FOR_EDITIT_SERVER,	
    }

    /**
     * Parallel to m_serverURLArray: the same index gives the label shown under that URL in the
     * list.
     */
    private List<String> m_serverNamesArray;
    private List<String> m_serverURLArray;
    /**
     * A list position, or -1 when the typed URL is chosen; getView and both selection handlers
     * read it to decide which check mark is activated.
     */
    private int m_selectIndex;
    private ListView m_serverList;
    private EditText m_anyUrlEdit;
    private ImageView m_anyImageView;
    private View m_anyUrlView;
    private String m_url;
    private UiSwitch m_switch;
    /**
     * Stays null until onSaveInstanceState runs; once it is set, onStart keeps m_selectIndex
     * rather than looking m_url up again.
     */
    private String m_tempUrl;
    /**
     * A pending switch value that onStart applies once and then clears to null, so later starts
     * leave the user's toggle alone.
     */
    private Boolean m_tempSwitch = null;
    private ServerType m_serverType;

    public StoreServerSelectDialog() {		
    }

    public StoreServerSelectDialog(ServerType serverType) { 
        m_serverType = serverType;
        Boolean check;

        m_serverURLArray = new ArrayList<String>();
        m_serverNamesArray = new ArrayList<String>();

        m_serverURLArray.add("https://server-test.example/");
        m_serverNamesArray.add("（試験環境）");
        m_serverURLArray.add("https://server-beta.example/");
        m_serverNamesArray.add("（β環境）");
        m_serverURLArray.add("https://server.example/");
        m_serverNamesArray.add("（本番環境）");

        // デフォルトURL
        NtUserDefaults ud = NtUserDefaults.getInstance();
        m_url = ud.getStringValue(userDefaultsKey(), "");

        // For the DC kind the switch means "run the maintenance check" and has its own key,
        // defaulting to on; for the other kinds it is on exactly when no URL is stored, e.g. a
        // stored "" gives a switch that is on.
        if (m_serverType == ServerType.FOR_DC_SERVER) {
            check = ud.getBoolValue("DevDigitalCabinetServerCheckMaintInfo", true);
        } else {
            check = (m_url == null || m_url.length() == 0);
        }
        m_tempSwitch = new Boolean(check);		// 利用OFF/ON（メンテナンスチェックを行う/接続先DCサーバー選択の設定を使う）

        // 未設定の場合はビルド設定のURLを使う
        if( m_url == null || m_url.length() == 0 ) {
            m_url = ModelInfo.BuildOptions.DIGITAL_CABINET_URL_ROOT;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {		
        // The base class reads mViewId and mTitleId in its onCreateDialog, so both must be set
        // before the super call.
        mViewId =  R.layout.dialog_store_server_select;
        mTitleId = R.string.ServerSelect_Dialog_Title;
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        String title = null;
        if (m_serverType == ServerType.FOR_DC_SERVER) {
            title = "接続先ルートサーバー選択";
        } else if (m_serverType == ServerType.FOR_LOBBY_SERVER) {
            title = "接続先ロビーサーバー選択";
        } else if (m_serverType == ServerType.FOR_EDITIT_SERVER) {
            title = "接続先メディア/EditItサーバー選択";
        }

        // Dialog title
        if (title != null) {
            TextView titleTv = (TextView) dialog.findViewById(R.id.dlg_title);
            titleTv.setText(title);
        }

        // switch
        UiTextView switchLabel = (UiTextView) dialog.findViewById(R.id.switchLabel);
        switchLabel.setText(m_serverType == ServerType.FOR_DC_SERVER ? "メンテナンスチェックを行う" : "［接続先DCサーバー選択］の設定を使う");

        m_switch = (UiSwitch) dialog.findViewById(R.id.uiSwitch);
        // Each toggle greys out or restores the URL choices through updateListEnabled.
        m_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
                updateListEnabled();
            }
        });

        // ListView
        m_serverList = (ListView) dialog.findViewById(R.id.serverList);
        ListAdapter adapter = new ListAdapter(getActivity());
        m_serverList.setAdapter(adapter);
        m_serverList.setOnItemClickListener(this);

        m_anyUrlView = dialog.findViewById(R.id.serverText);

        // Edit View
        m_anyUrlEdit = (EditText) dialog.findViewById(R.id.url_edit);		
        // Focusing the edit field is enough to make the typed URL the selection.
        m_anyUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {	
                if (hasFocus) {
                    selectAnyUrl();
                }
            }
        });

        // check mark for EditView
        m_anyImageView = (ImageView) dialog.findViewById(R.id.check_area);
        m_anyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {	
                selectAnyUrl();
            }
        });
        return dialog;
    }

    /**
     * For the DC kind the switch only controls the maintenance check, so the choices stay enabled;
     * for the others, switch on means the DC setting is used, and the list and the edit area are
     * disabled at 0.5 alpha.
     */
    private void updateListEnabled() {
        if (m_serverType == ServerType.FOR_DC_SERVER) {
            return;
        }

        boolean f = !m_switch.isChecked();
        float a = f ? 1.0f : 0.5f;

        m_serverList.setEnabled(f);
        m_serverList.setAlpha(a);
        m_anyUrlView.setEnabled(f);
        m_anyUrlView.setAlpha(a);
        m_anyImageView.setEnabled(f);
        m_anyUrlEdit.setEnabled(f);
    }

    private void selectAnyUrl() {
        if (m_selectIndex >= 0) {
            // Turns the adapter position into a child index among the rows on screen, e.g.
            // selection 2 with first visible row 1 gives child 1; an off-screen row gives null and
            // is redrawn unchecked later by getView.
            int i = m_selectIndex - m_serverList.getFirstVisiblePosition();
            View vi = m_serverList.getChildAt(i);
            if (vi != null) {
                View check_area = vi.findViewById(R.id.check_area);
                check_area.setActivated(false);
            }
        }
        m_selectIndex = -1;
        m_anyImageView.setActivated(true);
    }

    @Override
    public void onStart() {
        final Dialog dialog = getDialog();
        ListView serverList = (ListView) dialog.findViewById(R.id.serverList);
        final ListAdapter adapter = (ListAdapter) serverList.getAdapter();
        if (m_tempUrl == null) {
            // Returns -1 when the stored URL is not one of the three list URLs, such as a custom
            // URL or the build default.
            m_selectIndex = adapter.getPosition(m_url);
        }
        serverList.setSelection(m_selectIndex);

        if (m_tempSwitch != null) {
            m_switch.setChecked(m_tempSwitch.booleanValue());
            m_tempSwitch = null;
        }
        // Restores text typed before the state was saved; on the first start it is filled with
        // m_url instead when no list row matches.
        m_anyUrlEdit.setText(m_tempUrl);
        if (m_selectIndex == -1) {
            m_anyImageView.setActivated(true);
            if (m_tempUrl == null) {
                m_anyUrlEdit.setText(m_url);
            }
        }
        super.onStart();		
    }


    //-------------------------------------------------------------------------
    //  UIListViewのサーバーURLの選択時
    //-------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list items are the URL strings themselves, so the clicked row's URL becomes the
        // pending result.
        m_url = (String) parent.getItemAtPosition(position);
        int i = m_selectIndex - parent.getFirstVisiblePosition();		

        // 過去に選択されていたindexの選択状態を解除
        if ( i >= 0 && i < parent.getChildCount()) {
            View view2 = parent.getChildAt(i);				
            View check_area = view2.findViewById(R.id.check_area);
            check_area.setActivated(false);
        }

        // 選択状態の更新
        View check_area = view.findViewById(R.id.check_area);

        check_area.setActivated(true);
        m_selectIndex = position;
        m_anyImageView.setActivated(false);

        m_serverList.requestFocus();  // 他の領域を選択したときにも選択状態を保持する
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The switch value and the typed text are kept in fields, not in the Bundle, and onStart
        // puts them back.
        m_tempSwitch = new Boolean(m_switch.isChecked());
        m_tempUrl = m_anyUrlEdit.getText().toString();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDone(View view) {
        if (m_selectIndex == -1) {
            m_url = m_anyUrlEdit.getText().toString();
            if (m_url.endsWith("/") == false) {
                m_url += "/";	 // 末尾に"/"を追加
            }
        }

        // Storing "" for the non-DC kinds is how the constructor later recognises that the switch
        // was on.
        if (m_serverType != ServerType.FOR_DC_SERVER && m_switch.isChecked()) {
            m_url = "";
        }

        NtUserDefaults ud = NtUserDefaults.getInstance();
        ud.setValue(userDefaultsKey(), m_url);

        if (m_serverType == ServerType.FOR_DC_SERVER) {
            ud.setValue("DevDigitalCabinetServerCheckMaintInfo", m_switch.isChecked());
        }
        super.onDone(view);
    }

    /**
     * Returns the settings key for the current kind, or null when the kind is null.
     */
    String userDefaultsKey() {
        String key = null;

        if (m_serverType == ServerType.FOR_DC_SERVER) {
            key = "DevDigitalCabinetRootServer";
        } else if (m_serverType == ServerType.FOR_LOBBY_SERVER) {
            key = "DevLobbyServer";
        } else if (m_serverType == ServerType.FOR_EDITIT_SERVER) {
            key = "DevEditItServer";
        } else if (m_serverType == ServerType.FOR_STORE_SERVER) {
            key = "DevStoreServer";
        }
        return key;
    }

    /**
     * Reads the outer dialog's lists and m_selectIndex directly, so rows always reflect the
     * current selection.
     */
    private class ListAdapter extends BaseAdapter {
        private Context context;

        public ListAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            return m_serverURLArray.size();
        }

        @Override
        public Object getItem(int position) {
            return m_serverURLArray.get(position);
        }

        /**
         * Matches exact strings only, so a URL without its trailing slash is not found and the
         * result is -1.
         */
        public int getPosition(String url) {
            for (int i = 0; i < m_serverURLArray.size(); ++i) {
                if (url.equals(m_serverURLArray.get(i))) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_store_server_select, parent, false);
            }

            String url = (String) getItem(position);
            TextView urlTextView = (TextView) view.findViewById(R.id.url);
            urlTextView.setText(url);

            String str_name = m_serverNamesArray.get(position);
            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            nameTextView.setText(str_name);

            View check_area = view.findViewById(R.id.check_area);		
            // Recycled views are reset here too, so a reused row never keeps a stale check mark.
            check_area.setActivated((position == m_selectIndex) ? true : false);

            return view;
        }
    }
}
