/*
 * Shows a modal dialog listing the submission and scoring history of a shared item, newest first.
 * setData flattens the "report" and "score" sections of the shared-info map, each holding a
 * change-log list plus a current entry, into LogListItemMap rows keyed by time, action, score text
 * and user name. It then sorts the adapter by updateTime, descending. setData writes into
 * m_listDataAdapter, which onActivityCreated creates, so that lifecycle step must have run first.
 * onSaveInstanceState parcels each row as JSON and onActivityCreated re-adds the rows when the
 * fragment is recreated.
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
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScScoreLogListDialog extends UiDialog {
	
	LogListAdapter m_listDataAdapter;
	ListView m_listView;
	
	// 各欄設定など(☆:日付 ★:アクション ●:点数 ▲:ユーザ名
	View setItemData(View view, LogListItemMap itemData) {
		
		// ☆
		Date dt = (Date) itemData.get("updateTime");
		// Reads the four keys set by setData and writes each into its text view in the recycled
		// row, then returns the same view.
		TextView tv = (TextView) view.findViewById(R.id.updateDateText);
		tv.setText(NsCollaboUtils.dateTimeStringWithoutWeek(dt));
		// ★
		String actn = (String) itemData.get("action");
		tv = (TextView) view.findViewById(R.id.actionText);
		tv.setText(actn);
		// ●
		String scr = (String) itemData.get("score");
		tv = (TextView) view.findViewById(R.id.scoreText);
		tv.setText(scr);
		// The clear label is drawn at 9 sp instead of the normal 14 sp.
		float sz = "（クリア）".equals(scr) ? 9.0f : 14.0f;
		tv.setTextSize(sz);
		// ▲
		String nm = (String) itemData.get("userName");
		tv = (TextView) view.findViewById(R.id.userNameText);
		tv.setText(nm);
		
		return view;
	}

	/**
	 * Rows are appended to the adapter; nothing is cleared first, so calling this twice would list
	 * every entry twice.
	 */
	public void setData(Map<String, Object> sharedInfo) {
		
		// 提出と採点の更新履歴をまとめる
		
		Map<String, Object> report = (Map<String, Object>) sharedInfo.get("report");
		if (report != null) {
			List<Map<String, Object>> clogList = (List<Map<String, Object>>) report.get("changeLogList");
			if (clogList != null) {
				for (Map<String, Object> c : clogList) {
					Date updt = NsShareViewCommand.convertDate(c.get("updateTime"));
					String user = (String) c.get("updatorName");
					
					// actionStr maps opCode 1, 2 and 3 to submit, submit-cancel and send-back
					// labels. Any other code gives an empty action text.
					int opCode = CmUtils.toInt(c.get("opCode"));
					LogListItemMap logItem = new LogListItemMap();
					logItem.put("updateTime", updt);
					logItem.put("action", actionStr(opCode));
					logItem.put("score", "");
					logItem.put("userName", user != null ? user : "");
					m_listDataAdapter.add(logItem);
				}
			}
			// The current report entry is added only when its opCode is not -1; report rows always
			// carry an empty score.
			int opCode = CmUtils.toInt(report.get("opCode"));
			if (opCode != -1) {
				// 追加（最新）エントリー
				Date updt = NsShareViewCommand.convertDate(report.get("updateTime"));
				String user = (String) report.get("updatorName");
				LogListItemMap logItem = new LogListItemMap();
				logItem.put("updateTime", updt);
				logItem.put("action", actionStr(opCode));
				logItem.put("score", "");
				logItem.put("userName", user != null ? user : "");
				
				m_listDataAdapter.add(logItem);
				
			}
		}
		
		String clearScoreString = "（クリア）";
		Map<String, Object> score = (Map<String, Object>) sharedInfo.get("score");
		if (score != null) {
			List<Map<String, Object>> clogList = (List<Map<String, Object>>) score.get("changeLogList");
			if (clogList != null) {
				for (Map<String, Object> c : clogList) {
					Date updt = NsShareViewCommand.convertDate(c.get("updateTime"));
					String user = (String) c.get("updatorName");
					
					Integer int_val = CmUtils.toInt(Double.valueOf(CmUtils.toDouble(NsCollaboManager.GetValue(c, "score"), 0.0)));
					Object obj_val = c.get("scoreString");
					String str_val = obj_val == null ? "" :(String) obj_val;
					
					LogListItemMap logItem = new LogListItemMap();
					logItem.put("updateTime", updt);
					logItem.put("action", "採点");
					// A scoreString of "ClearScore" replaces the number with the clear label. The
					// current-entry code below makes the same choice with the test inverted.
					logItem.put("score", "ClearScore".equals(str_val) ? clearScoreString : int_val.toString());
					logItem.put("userName", user != null ? user : "");
					m_listDataAdapter.add(logItem);
					
				}
			}
			Date updt = NsShareViewCommand.convertDate(score.get("updateTime"));
			// The current score entry is added only when its updateTime converts to a non-null
			// Date, unlike the report, which is gated on opCode.
			if (updt != null) {
				// 追加（最新）エントリー
				String user = (String) score.get("updatorName");
				Integer int_val = CmUtils.toInt(Double.valueOf(CmUtils.toDouble(NsCollaboManager.GetValue(score, "score"), 0.0)));
				Object obj_val = score.get("scoreString");
				String str_val = obj_val == null ? "" :(String) obj_val;
				
				LogListItemMap logItem = new LogListItemMap();
				logItem.put("updateTime", updt);
				logItem.put("action", "採点");
				logItem.put("score", !"ClearScore".equals(str_val) ? int_val.toString() : clearScoreString);
				logItem.put("userName", user != null ? user : "");
				m_listDataAdapter.add(logItem);
			}
		}
		// Passing rhs first reverses the order, giving newest first. For example, with lhs at
		// 10:00 and rhs at 11:00, sortDate(11:00, 10:00) is positive, so the 10:00 row sorts after
		// the 11:00 row. A row without a Date sorts after every dated row.
		m_listDataAdapter.sort(new Comparator<LogListItemMap>() {
			@Override
			public int compare(LogListItemMap lhs, LogListItemMap rhs) {
				// 日付の比較（新しい順）
				return sortDate(rhs.get("updateTime"), lhs.get("updateTime"));
			}			 
			
		});
	}
	
	/**
	 * 日付のソート
	 */
	int sortDate(Object obj1,Object obj2){
		
		// Any Date ranks above a non-Date value, and two non-Date values compare as equal.
		if(obj1 instanceof Date){
			if(obj2 instanceof Date){
				Date d1 = (Date)obj1;
				Date d2 = (Date)obj2;

				return d1.compareTo(d2);
			}
			else{

				return 1;
			}
		}
		else if(obj2 instanceof Date){
			return -1;
		}
	
		return 0;
	}

	/**
	 * Parcels itself as an int flag followed, when the flag is 1, by the whole map serialised as
	 * one JSON string.
	 */
	static class LogListItemMap extends HashMap<String, Object> implements Parcelable {
		// CREATORフィールドは必須
	    public static final Creator<LogListItemMap> CREATOR = new Creator<LogListItemMap>() {
	            public LogListItemMap createFromParcel(Parcel source) {
	                return new LogListItemMap(source);
	            }

	            public LogListItemMap[] newArray(int size) {
	                return new LogListItemMap[size];
	            }
	        };


	    // コンストラクタ
	    public LogListItemMap() {
	    }
	
	    /**
	     * With a flag of 0 the map stays empty. If the JSON cannot be parsed, the error is only
	     * logged and the map also stays empty.
	     */
	    protected LogListItemMap(Parcel in) {
	    	int haz = in.readInt();
	    	if(haz > 0){
	    		// 書き込まれたJSON文字列をオブジェクトに戻す。
	    		try {
	    			String json = in.readString();
	    			JSONObject jSV = new JSONObject(json);
	    			// Restored values come from CmJson.jsonValueToObject, so their types follow
	    			// that conversion rather than the types setData originally stored.
	    			Map<String, Object> li = (Map<String, Object>) CmJson.jsonValueToObject(jSV);
	    			this.clear();
	    			this.putAll(li);
	    		} catch (Throwable e) {
	    			//ここはログのみ。
	    			CmLog.error(e);
	    		}
	    	}
		}

		// Parcelからデータを取り出す時
	    // 必ず書き込んだ順番で取り出すこと
	    public void writeToParcel(Parcel dest, int flags) {
	    	// 自身が保持しているMapデータをjSon形式に変換してから保存
	    	try {
	    		// mapをjSonValueに変換
	    		Object jSV = CmJson.createJsonValue(this);
	    		// If converting to JSON throws before any write, the catch writes flag 0 instead,
	    		// so the reader never tries to read a string that is not there.
	    		String json = jSV.toString();
	    		// 読み出し側に合わせて、データ有無のフラグを先に書き込む
	    		dest.writeInt(1);
	    		dest.writeString(json);
	    	} catch (Throwable e) {
	    		dest.writeInt(0);
	    		CmLog.error(e);
	    	}
	    }
	
		@Override
		public int describeContents() {
			return 0;
		}

   }

	/**
	 * (Dialog生成処理) : Androidフレームワークからコールされる.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Logs whether the dialog is being built fresh or restored from saved state.
		CmLog.debug("ScScoreLogListDialog.onCreateDialog: %s", ((savedInstanceState == null) ? "new" : "restore"));
		
		mViewId = R.layout.dialog_school_score_loglist;		// ダイアログ表示に使用するViewのR.layout.id
		mDone = false;			// OKボタン表示有無
		mCancel = false;		// CANCELボタン表示有無
		mClose = true;			// 閉じるボタン表示有無
		mModal = true;			// モーダル表示有無
		// The superclass builds the dialog from the fields set above, so they must be assigned
		// before this call.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		TextView tv = (TextView) dialog.findViewById(R.id.dlg_title);
		tv.setText("提出・採点の操作履歴");
		
		m_listView = (ListView) dialog.findViewById(R.id.listView);
		// On a fresh start the adapter is still null here and is attached later in
		// onActivityCreated. An adapter that survived on this instance is attached right away.
		if (m_listDataAdapter != null) {
			m_listView.setAdapter(m_listDataAdapter);
		}
		
		return dialog;
	}
	
	/*
	 * Called when the fragment defined by this class is being recreated by applying 'savedInstanceState' instead of being created from scratch.
	 * UI components of this class are restored including m_listDataAdapter. (see: onSaveInstanceState())
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		CmLog.debug("ScScoreLogListDialog.onActivityCreated: %s", ((savedInstanceState == null) ? "new" : "restore"));
		
		// This step relies on m_listView, which onCreateDialog has already looked up.
		if (m_listDataAdapter == null) {
			m_listDataAdapter = new LogListAdapter(this.getActivity());
			m_listView.setAdapter(m_listDataAdapter);
			if (savedInstanceState == null) {
				CmLog.debug("ScScoreLogListDialog.onActivityCreated: ListAdapter created.");
			} else {
				CmLog.debug("ScScoreLogListDialog.onActivityCreated: ListAdapter restored.");
				
				{
					// Rows saved under Key_ItemList are rebuilt through LogListItemMap.CREATOR and
					// appended in their saved order.
					ArrayList<LogListItemMap> itemList = savedInstanceState.getParcelableArrayList(Key_ItemList);
					if (itemList != null) {
						for (LogListItemMap item : itemList) {
							m_listDataAdapter.add(item);
						}
					}
				}
			}
		} else {
			// A surviving adapter keeps its rows and only takes a new inflater from the current
			// activity.
			m_listDataAdapter.updateContext(this.getActivity());
		}
	}
	
	/*
	 * Fragmentの状態を保存する.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		CmLog.debug("ScScoreLogListDialog.onSaveInstanceState");
		
		{
			// Copies every adapter row into a list so the rows survive recreation and are restored
			// in onActivityCreated.
			int count = m_listDataAdapter.getCount();
			ArrayList<LogListItemMap> itemList = new ArrayList<LogListItemMap>(count);
			for (int i_item = 0; i_item < count; ++i_item) {
				LogListItemMap item = m_listDataAdapter.getItem(i_item);
				itemList.add(item);
			}
			outState.putParcelableArrayList(Key_ItemList, itemList);		// 自身が保持しているMapデータをjSon形式に変換してから保存する
		}
		
		outState.putBoolean(Key_ReconstructDialogFlag, true);				// ダイアログ再構築が必要であることを記録する
	}

	static final String Key_ItemList                  = "itemList";

	
	/**
	 * Labels for the report opCodes; any unlisted code maps to an empty string.
	 */
	private String actionStr(int opc) {
		
		switch (opc) {
		case 1:  return "提出";
		case 2:  return "提出取り消し";
		case 3: return "提出差し戻し";
		}
		
		return "";
	}

	/**
	 * リスト表示用のアダプター
	 */
	class LogListAdapter extends ArrayAdapter<LogListItemMap> {

		/**
		 * Set from whatever context is passed in, and replaced by updateContext when the activity
		 * changes.
		 */
		private LayoutInflater m_layoutInflater;

		public LogListAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the superclass's default view.
			super(context, 0);
			this.updateContext(context);
		}
		
		public void updateContext(Context context) {
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogListItemMap item = getItem(position);
			// A recycled convertView is reused as is; otherwise the row layout is inflated with no
			// parent, and setItemData overwrites every field either way.
			if (convertView == null) {
				convertView = m_layoutInflater.inflate(R.layout.dialog_school_score_loglist_item, null);
			}
			return setItemData(convertView, item);
		}
	}
}
