/*
 * Shows a modal dialog that lists history entries, one row per entry, each with a date, an action
 * label and a user name. setData turns raw history maps into LogListItemMap rows and appends them
 * to a LogListAdapter, which fills each row through setItemData. onCreateDialog builds the dialog
 * and finds m_listView. onActivityCreated creates the adapter if there is none yet, refilling it
 * from saved state when some exists. onSaveInstanceState writes every row to the Bundle under
 * "itemList", and each row travels through a Parcel as a flag int plus one JSON string.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//============================================================================
/**
 * ログリスト  表示ダイアログ
 *
 */
public class ScDeadlineLogListDialog  extends UiDialog {

    //========================================================================
    //変数
    LogListAdapter m_listDataAdapter;
    /**
     * Set in onCreateDialog, and onActivityCreated calls setAdapter on it, so the dialog must be
     * created before onActivityCreated runs.
     */
    ListView m_listView;

    //========================================================================
    //メソッド
    public ScDeadlineLogListDialog() {
        super();
    }

    /**
     * Reads the three keys that setData writes and casts each to String, so the values must be
     * strings or null. Returns the same view it was given, now filled in.
     */
    View setItemData(final View param_Layout,
            final LogListItemMap param_Item) {

        TextView textView;
        View view = param_Layout;

        textView = view.findViewById(R.id.updateDateText);
        textView.setText(((String) param_Item.get("updateDate")));
        textView = view.findViewById(R.id.actionText);
        textView.setText(((String) param_Item.get("action")));
        textView = view.findViewById(R.id.userNameText);
        textView.setText(((String) param_Item.get("userName")));

        return view;
    }

    /**
     * Walks the input from the last index down to 0, so the rows appear in reverse input order:
     * input [a, b, c] gives rows c, b, a. Each element must be a Map with "executedTime",
     * "userName" and "operation" entries. Rows are appended without clearing, so calling this
     * twice shows each entry twice. The adapter must already exist, which onActivityCreated
     * ensures.
     */
    public void setData(final List<Object> executionHistoryList) {
        String dateTimeString;
        String userName;
        String action = "";
        int ope;
        LogListItemMap item;
        Map map;

        for (int i = executionHistoryList.size()-1; i >= 0; i--) {
            map = (Map) executionHistoryList.get(i);
            dateTimeString = NsCollaboUtils.dateTimeStringWithoutWeek(NsShareViewCommand.convertDate(map.get("executedTime")));
            userName = (String) map.get("userName");
            ope = CmUtils.toInt(map.get("operation"));
            // 操作種別: 1=開始, 2=終了, 3=自動開始, 4=自動終了, 5=開始取消, 6=再開
            switch (ope) {
                case 1:
                    action = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_START);
                    break;

                case 2:
                    action = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_END);
                    break;

                case 3:
                    action = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_START);
                    // Automatic operations 3 and 4 replace the recorded user name with the auto
                    // label, so the stored user is not shown for them.
                    userName = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_AUTO);
                    break;

                case 4:
                    action = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_END);
                    userName = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_AUTO);
                    break;

                case 5:
                    action = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_CANCEL_START);
                    break;

                case 6:
                    action = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_LOG_RE_START);
                    break;

                // An unknown operation code still adds a row, with an empty action text.
                default:
                    action = "";
                    break;
            }
            item = new LogListItemMap();
            // Null dates and user names are stored as "", so every row carries string values for
            // setItemData.
            if (dateTimeString == null) {
                dateTimeString = "";
            }
            item.put("updateDate", dateTimeString);
            item.put("action", action);
            if (userName == null) {
                userName = "";
            }
            item.put("userName", userName);
            // ArrayAdapter notifies the list of the change by default, so each added row shows
            // without a separate refresh call.
            m_listDataAdapter.add(item);
        }
    }

    //============================================================================
    //ライフサイクル

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        CmLog.debug("ScDeadlineLogListDialog.onCreateDialog: %s",
                savedInstanceState==null? "new": "restore");

        // ダイアログの設定
        mViewId = R.layout.dialog_school_deadline_loglist;
        // The layout, title and button flags are assigned before super.onCreateDialog runs, since
        // that call builds the dialog.
        mTitleId = R.string.MMJNT_LSTR_DEADLINELOGLISTDLG_TITLE;
        mDone = false;
        mCancel = false;
        mClose = true;
        mModal = true;

        // ダイアログを構築する
        dialog = super.onCreateDialog(savedInstanceState);

        // ListView/ListAdapterの設定
        m_listView = dialog.findViewById(R.id.listView);

        // ListAdapterを設定
        if (m_listDataAdapter != null) {
            // On first creation the adapter is still null here, and onActivityCreated attaches it
            // later. This branch only covers an instance that already has an adapter.
            m_listView.setAdapter(m_listDataAdapter);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CmLog.debug("ScDeadlineLogListDialog.onActivityCreated: %s",
                savedInstanceState==null? "new": "restore");

        // A null adapter means a fresh instance, either new or recreated from saved state. An
        // existing adapter keeps its rows and only needs the new activity for inflating.
        if (m_listDataAdapter == null) {
            // ListAdapterを新規生成
            m_listDataAdapter = new LogListAdapter(getActivity());

            // アダプターを設定
            m_listView.setAdapter(m_listDataAdapter);

            // リストデータを設定
            // 編集中のデータを復帰する.
            // 配列を復帰
            if (savedInstanceState == null) {
                CmLog.debug("ScDeadlineLogListDialog.onActivityCreated: ListAdapter created.");
            }
            else {
                CmLog.debug("ScDeadlineLogListDialog.onActivityCreated: ListAdapter restored.");
                // リストデータが有るとき　アダプターに戻す
                ArrayList<Parcelable> array = savedInstanceState.getParcelableArrayList("itemList");
                // Rows come back in saved order. A row whose serialization failed is restored as
                // an empty map, so its three texts are null.
                if (array != null) {
                    // 配列が有る場合、データリストを復元
                    for (Parcelable parcelable : array) {
                        m_listDataAdapter.add(((LogListItemMap) parcelable));
                    }
                }
            }
        }
        else {
            // アクティビティを更新
            m_listDataAdapter.updateContext(getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Runs setup before the save; m_listDataAdapter is assumed non-null here, having been
        // created in onActivityCreated.
        CmLog.debug("ScDeadlineLogListDialog.onSaveInstanceState");

        // 編集中のデータを保存する
        int count = m_listDataAdapter.getCount();
        // Copies every row, in adapter order, under the same "itemList" key that onActivityCreated
        // reads back.
        ArrayList<Parcelable> array = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            array.add(m_listDataAdapter.getItem(i));
        }
        outState.putParcelableArrayList("itemList", array);

        // ダイアログ再生成フラグを設定
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
    }

    //============================================================================
    //３．リスト用アダプタ

    //クラスArrayAdapter
    class LogListAdapter extends ArrayAdapter<LogListItemMap> {


        /**
         * Replaced by updateContext whenever the hosting activity changes, so that rows inflate
         * from the current activity.
         */
        private LayoutInflater m_layoutInflater;

        // コンストラクタ
        public LogListAdapter(final Context param_Context) {
            // Resource 0 is passed because getView inflates the row layout itself and never relies
            // on ArrayAdapter's default view creation.
            super(param_Context, 0);

            // アクティビティを更新.
            updateContext(param_Context);
        }

        public void updateContext(final Context param_Context) {
            // レイアウトfactoryの取得
            m_layoutInflater = (LayoutInflater) param_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            LogListItemMap item;

                // アダプターからデータを取得
            item = getItem(position);

            // Viewがnullの場合、レイアウトからViewを生成
            if (convertView == null) {
                // レイアウトの読み込み
                view = m_layoutInflater.inflate(R.layout.dialog_school_deadline_loglist_item, null);
            }
            else {
                // A recycled row view is reused as it is, and setItemData overwrites all three of
                // its texts.
                view = convertView;
            }

            // VIEWにデータをセットして返す
            return setItemData(view, item);
        }

    }

    //============================================================================
    //３．リスト用パーセル

    //クラスParcelable
    static class LogListItemMap extends HashMap<String, Object> implements Parcelable {

        //---
        // コンストラクタ
        public LogListItemMap() {
            super();
        }


        //---
        // コンストラクタ
        protected LogListItemMap(Parcel param_Source) {
            // Leaves the map empty unless the leading flag is positive. If JSON parsing fails, the
            // error is logged and the map also stays empty.
            super();
            if (param_Source.readInt() > 0) {
                try {
                    // jsonの文字列を取り出す
                    String jsonData = param_Source.readString();
                    // Values come back as whatever CmJson.jsonValueToObject builds from the JSON,
                    // which setItemData casts to String.
                    Map map = (Map) CmJson.jsonValueToObject(new JSONObject(jsonData));
                    this.clear();
                    this.putAll(map);
                } catch (Throwable throwable) {
                    CmLog.error(throwable);
                }
            }
        }

        //---
        // Parcelableの内容を正式に定義する.
        @Override public int describeContents() {
            // Returns 0 because the map is carried as plain text only.
            return 0;
        }

        //---
        // フィールドをパーセルに書き出す.
        @Override public void writeToParcel(Parcel param_Dest, int flags) {
            try {

                // The whole map is written as a single JSON string after a leading int. Values must
                // therefore be convertible by CmJson.createJsonValue.
                String jsonData = CmJson.createJsonValue(this).toString();
                // The flag is written before the string because the reading constructor reads a
                // string only when readInt() returns more than 0.
                param_Dest.writeInt(1);
                param_Dest.writeString(jsonData);

            } catch (Throwable a_Throwable) {
                // A serialization failure is logged, and only the 0 flag is written for this item.
                param_Dest.writeInt(0);
                CmLog.error(a_Throwable);
            }
        }

        //---
        // 生成者
        public static final Parcelable.Creator<LogListItemMap> CREATOR = new Parcelable.Creator<LogListItemMap>() {
            // データをパーセルから復元する.
            @Override public LogListItemMap createFromParcel(Parcel param_Source) {
                // Delegates to the Parcel constructor, whose read order (flag, then the JSON
                // string) mirrors writeToParcel.
                return new LogListItemMap(param_Source);
            }

            // 指定サイズの配列を生成する.
            @Override public LogListItemMap[] newArray(int param_Size) {
                // Allocates an array of the requested size with empty slots, as Parcelable.Creator
                // requires.
                return new LogListItemMap[param_Size];
            }
        };

    }

}
