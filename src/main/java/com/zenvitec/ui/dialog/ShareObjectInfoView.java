/*
 * Shows who acted on the currently selected objects of a note and when, as a list of name and time
 * rows. showSelectObjectInfo gathers author infos from the root unit and resolves DC user
 * nicknames on a background thread. Back on the UI thread, it falls back to the document's
 * collaboration nickname map and asks the server for any collaboration names still missing. The
 * resulting Parts are sorted, consecutive duplicates are merged, and each row is added to a fresh
 * instance through addInfo before it is shown. BookAdapter reads the two parallel lists that
 * addInfo fills.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.INsGetNickNamesMapFromServerAfterAction;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtUnitController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShareObjectInfoView extends UiDialog {

	/**
	 * names and times are parallel lists; index i of both forms row i, and addInfo keeps their
	 * lengths equal.
	 */
	List<String >names;
	List<String >times;
	ListView listView;
	/**
	 * Static, so each onCreateDialog replaces the adapter shared by all instances.
	 */
	static BookAdapter adapter;
	Dialog _dlg;//	ダイアログ
	
	/**
	 * Minute precision, so two actions in the same minute format to equal strings, which the
	 * duplicate merge relies on.
	 */
	static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";

	public ShareObjectInfoView() {
		names = new ArrayList<String>();
		times = new ArrayList<String>();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mViewId  = R.layout.dialog_shareobjectinfoview;
		mTitleId = R.string.CONTEXT_SHARE_OBJECT_INFO_VIEW;
		
		mDone = false;
		mClose = true;
		mCancel = false;

		_dlg = super.onCreateDialog(savedInstanceState);
		
		adapter = new BookAdapter();
		
		listView = (ListView)_dlg.findViewById(R.id.dlg_shareobjectinfo_list_view);
		if ( listView != null ) {
			listView.setAdapter(adapter);
		}
		restoreInstanceStateIfAvailable(_dlg);
		
		return _dlg;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// add name and time
    protected void addInfo(String name, String time)
    {
		// The adapter is never notified, so rows are added before show() in showSelectObjectInfo.
		names.add(name);
		times.add(time);
    }

	// BookAdapter
    //   ListView に渡すアダプター
    private class BookAdapter extends BaseAdapter
    {
        public int getCount()
        {
        	// 項目数を返す
            return names.size();
        }
 
        public Object getItem( int position )
        {
            return names.get(position);
        }
 
        public long getItemId( int position )
        {
            return position;
        }
 
        public View getView( int position, View convertView, ViewGroup parent )
        {            
        	//Layout のためのlayoutInflater
            if ( convertView == null ) {
                // Row layout is inflated with no parent and reused afterwards through convertView.
                convertView    = _dlg.getLayoutInflater().inflate( R.layout.listviewitem_shareobjectitem, null );
            }

            //行ごとにtextViewを取得
            TextView name   = (TextView)convertView.findViewById( R.id.lvitem_textView1 );
            TextView time = (TextView)convertView.findViewById( R.id.lvitem_textView2 );
 
            name.setText( names.get( position ) );
            time.setText( times.get( position ) );
            
 		   	return convertView;
        }
    }

    /**
     * Orders nulls after every non-null string and clamps the result to -1, 0 or 1. For example,
     * ("a", null) gives -1 and (null, null) gives 0.
     */
    static int CompareString(String x, String y) {
    	if (x==null) {
    		return (y==null) ? 0 : 1;
    	}
    	if (y==null) {
    		return -1;
    	}
    	int compared = x.compareTo(y);
    	if (compared>0) {
    		return 1;
    	}
    	else if (compared<0) {
    		return -1;
    	}
    	return 0;
    }
    /**
     * If either value is NaN, both tests fail and the result is 1.
     */
    static int CompareDouble(double x, double y) {
    	if (x==y) {
    		return 0;
    	}
    	else if (x<y) {
    		return -1;
    	}
    	return 1;
    }
    /**
     * One author action. _key is either a collaboration nickname key or a DC user key, and
     * _isCollaboKey says which. _name stays mutable so the server lookup can fill it in later.
     */
    private static class Parts {
    	String _key;
    	boolean _isCollaboKey;
    	String _name;
    	String _dateTime;
    	double _timeStamp;
    	public Parts(String key,boolean isCollaboKey,String name,String dateTime,double timeStamp) {
    		_key = key;
    		_isCollaboKey = isCollaboKey;
    		_name = name;
    		_dateTime = dateTime;
    		_timeStamp = timeStamp;
    	}
    }
    /**
     * Earliest timestamp first, then by name with unknown (null) names last, then by key.
     */
    private static class PartsComparator implements Comparator<Parts> {
    	public int compare(Parts x,Parts y) {
    		int ret;
    		ret=CompareDouble(x._timeStamp,y._timeStamp);
    		if (ret!=0) return ret;
    		ret=CompareString(x._name,y._name);
    		if (ret!=0) return ret;
    		ret=CompareString(x._key,y._key);
    		return ret;
    	}
    }
	private static String convertDate2String(Date date)
	{
		// A new formatter per call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat( DATE_PATTERN );
		return sdf.format( date );
	}


	public static void showSelectObjectInfo(
	final FragmentActivity editor, 
	NtUnitController currentRootunit, 
	final NtDocument document) {
    	// Company of the signed-in user, or null when no user info is available.
    	final String companyId;
    	{
    		CsDCUserInfo dcUserInfo=CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
    		companyId=(dcUserInfo!=null) ? dcUserInfo.companyId : null;
    	}

		final List<Parts> partsList = new ArrayList<Parts>();
		final List<NtAuthorInfo> authorInfos = new ArrayList<NtAuthorInfo>();
		
		currentRootunit.collectSelectedAuthorInfos(authorInfos);

		final Map<String,String> collaboNickNamesMap;
		final List<String> requestCollaboKeys;// 取得するリスト
		// The collaboration nickname map and the list of keys to fetch exist only for
		// collaboration documents; otherwise both stay null.
		if (document.isCollabo()) {
			collaboNickNamesMap = ((NsCollaboSettings)(document.getDocumentSettingsForType("MMJNsShareSettings"))).getNickNamesMap();
			requestCollaboKeys = new ArrayList<String>();
		}
		else {
			collaboNickNamesMap = null;
			requestCollaboKeys = null;
		}

		final INsGetNickNamesMapFromServerAfterAction action = new INsGetNickNamesMapFromServerAfterAction() {

    		@Override
    		public void action(Map<String, String> dcUserNickNamesMap) {
				for (NtAuthorInfo authorInfo : authorInfos) {
					// 別会社に所属しているユーザ情報の場合は、編集中の会社以外の名前は表示しない.
					String t=authorInfo.getCompanyId();
					// An author with a null company is kept. When the signed-in company is null,
					// every author with a company id is skipped.
					if (t!=null && !t.equals(companyId)) {
						continue;
					}
					String nickName = null;
					String key = null;
					boolean isCollaboKey = false;
					String userKey=DvmUtil.makeUserKeyString(authorInfo.getDcUserId(),authorInfo.getCompanyId());
					if (userKey != null && dcUserNickNamesMap != null && dcUserNickNamesMap.containsKey(userKey) ) {
						nickName = dcUserNickNamesMap.get(userKey);
					}
					// ニックネームがない場合は、コラボカテゴリーから検索する.
					if ((nickName==null || nickName.length()==0)
							&& (key = NsCollaboSettings.makeNickNamesMapKeyForUserID(authorInfo.getUserId(), authorInfo.getRoomId()))!=null) {
						// For a non-collaboration document the part is still marked as a
						// collaboration key, but its name stays null here.
						if (collaboNickNamesMap!=null) {
							nickName = (String) NsCollaboUtils.GetValue(collaboNickNamesMap,key);
							if (nickName==null) {
								// コラボのキーで一度も検索されてない場合は、取得リストに加える..
								if (!requestCollaboKeys.contains(key)) {
									requestCollaboKeys.add(key);
								}
							}
						}
						isCollaboKey = true;
					}
					else {
						// Reached when a DC nickname was found or no collaboration key could be
						// made; the key then falls back to the DC user key, which may itself be
						// null.
						key = userKey;
						isCollaboKey = false;
					}
					// Authors with neither kind of key are dropped from the list.
					if (key!=null) {
			        	Date dd = authorInfo.getActionTime();
			            partsList.add(new Parts(key,isCollaboKey,nickName,
			            						convertDate2String(dd),
			            						authorInfo.getActionTimeInUnixTimestamp()));
			        }
				}
				// Second lookup round: only parts that have a collaboration key and still no name
				// take names from the server reply.
				NsCollaboCommand.getNickNamesMapFromServer(requestCollaboKeys, new INsGetNickNamesMapFromServerAfterAction() {
					@Override
					public void action(Map<String, String> collaboNickNamesMapFromServer) {
						if (collaboNickNamesMapFromServer!=null && collaboNickNamesMapFromServer.size()>0) {
							for (int i=0;i<partsList.size();++i) {
								Parts parts = partsList.get(i);
								if (parts._name==null && parts._isCollaboKey && parts._key!=null) {
									if (collaboNickNamesMapFromServer.containsKey(parts._key)) {
										parts._name = collaboNickNamesMapFromServer.get(parts._key);
									}
								}
							}
						}
						
						// リストをソートをしておく..
						Collections.sort(partsList,new PartsComparator());
						
						// A new dialog instance is filled through addInfo and then shown; nothing
						// is read from an existing one.
						ShareObjectInfoView view =  new ShareObjectInfoView();
					
						boolean hiddenStudentName = document.getMainSheet().hiddenStudentName();
						String key = null;
						String name = null;
						String time = null;
						
						// A part is skipped when it has the same minute string as the last row
						// added and also the same name or the same key. For example, two parts for
						// key K in one minute give one row, while two different users in that
						// minute give two rows. Only neighbours are compared, so this depends on
						// the sort above.
						for (Parts parts : partsList) {
							if (time == null || (!time.equals(parts._dateTime) ||
												 !((name!=null && name.equals(parts._name)) ||
												   (key!=null && key.equals(parts._key))))) {
								key = parts._key;
								name = parts._name;
								time = parts._dateTime;
								if ( name == null ) {
									// The placeholder is also kept in name, so the next part is
									// compared against it. A later null-named part in the same
									// minute only merges when its key matches.
									name = CmUtils.getApplicationContext().getResources().getString(R.string.NickName_UnKnown);
								}
								// 非表示設定の場合は、"***"で表示.
								String  displayName = name;
							    if(hiddenStudentName){
							    	displayName = "***";
							    }
							    view.addInfo(displayName, time);
							}
						}
						view.show(editor.getSupportFragmentManager(),"ShareObjectInfoView");
					}
				});
			}
		};

    	// Distinct DC user keys for the batch name lookup.
    	final List<String> requestUserKeys = new ArrayList<String>();// for DC
		for (NtAuthorInfo authorInfo : authorInfos) {
	    	String key = DvmUtil.makeUserKeyString(authorInfo.getDcUserId(),authorInfo.getCompanyId());
	    	if (key != null && !requestUserKeys.contains(key)) {// for DC
	    		requestUserKeys.add(key);
	    	}
		}
		
		//ニックネーム解決..
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			
			@Override
			public void run() {
				// Null when there are no keys to resolve; the nickname callback then finds no DC
				// nicknames.
				final Map<String, String> nickNamesMap;
				if(requestUserKeys.size() > 0){
					nickNamesMap = DvmUtil.resolveUserName(requestUserKeys);
				}else{
					nickNamesMap = null;
				}
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						// Runs on the UI thread, so the rest of the lookup chain and the dialog
						// display start from there.
						action.action(nickNamesMap);
					}
				});
			}
		}, null, null);
	}
	
}
