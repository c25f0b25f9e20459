/*
 * Shows a list of note locations, each entry a map with drive id, document id and a resolved path,
 * and jumps to the chosen note in the main screen. Callers may add entries before the dialog is
 * built; those wait in a buffer and move into the adapter when onCreateDialog runs. After the list
 * is attached, a background task resolves each entry's path through CabinetUtils. It then updates
 * or prunes the adapter on the UI thread. A row tap dismisses the dialog and hands the ids to the
 * current activity when it is a ShareViewActivity.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.ShareViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DocumentPathListDialog extends UiDialog
{
	public static final String DICKEY_DRIVE_ID	= "driveId";
	public static final String DICKEY_DOC_ID	= "docId";
	public static final String DICKEY_PATH		= "path";
	
	
	/**
	 * Adapter over the entry maps; each row shows the entry's path and routes taps to
	 * handleItemClick.
	 */
	class ListAdapter extends ArrayAdapter<Map<String, Object>>
	{
		private LayoutInflater m_layoutInflater;
		
		public ListAdapter(Context context)
		{
			super(context, 0);
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused as they are; only new rows are inflated.
			if(convertView == null){
				convertView = m_layoutInflater.inflate(R.layout.dialog_doc_path_list_listitem, null);
			}
			
			final Map<String, Object> itemData = getItem(position);
			
			TextView labelText = (TextView)convertView.findViewById(R.id.labelText);
			// Entries whose path has not been resolved yet show as blank rows instead of failing.
			String path = (String)itemData.get(DICKEY_PATH);
			if( path == null ){
				path = "";
			}
			
			labelText.setText(path);
			// The label does not take clicks, so a tap anywhere on the row reaches the row
			// listener.
			labelText.setClickable(false);
			// The listener is set again on each bind, so a recycled row always opens the entry it
			// now shows.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					handleItemClick(itemData);
				}
			});
			
			return convertView;
		}
	};
	
	
	public void setDlgTitleResourceId(int dlgTitleId)
	{
		mTitleId = dlgTitleId;
	}
	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The layout holds the list, and only the close button is shown; there are no done, cancel
        // or back buttons.
        mViewId			= R.layout.dialog_doc_path_list;
        mDone			= false;
        mClose			= true;
        mCancel			= false;
        mBack			= false;
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // On recreation the dialog is returned as the base class built it, without adapter setup
        // or path resolution.
        if( savedInstanceState != null ){
        	return dialog;
        }
        
		ListView listView = (ListView)dialog.findViewById(R.id.listView);
        
		// The adapter is built once per instance; buffered entries move into it in insertion order
		// and the buffer is dropped, so later adds go straight to the adapter.
		if(m_listAdapter == null){
		   	m_listAdapter = new ListAdapter(getActivity());
    		if(m_cashListData != null ){
    			for(HashMap<String, Object> data : m_cashListData ){
    				m_listAdapter.add(data);
    			}
    			m_cashListData.clear();
    			m_cashListData = null;
    		}
		}
		listView.setAdapter(m_listAdapter);
    	
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because each path lookup goes through CabinetUtils;
				// resolved paths are written into the shared entry maps in place.
				boolean hasAvailablePath = false;
				final ArrayList<Map<String, Object>> delDicArray =  new ArrayList<Map<String, Object>>();
				
				for(int idx=0; idx<m_listAdapter.getCount(); idx++){
					final Map<String, Object> data = m_listAdapter.getItem(idx);
					String path = CabinetUtils.getNotePath((String) data.get(DICKEY_DRIVE_ID), (String) data.get(DICKEY_DOC_ID));

					// Entries with no resolvable path are collected here and removed later on the
					// UI thread, not during this loop.
					if( path == null ){
						delDicArray.add(data);
					}else{
						data.put(DICKEY_PATH, path);
						hasAvailablePath = true;
					}
				}
				
				// ArrayAdapter.remove already notifies the list by default, which also shows the
				// paths written above, so the explicit notify is only needed when nothing was
				// removed.
				if( delDicArray.size() > 0 ){
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run()
						{
							for(Map<String, Object> data : delDicArray ){
								m_listAdapter.remove(data);
							}
						}
					});
				}
				
				else if( hasAvailablePath ){
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							m_listAdapter.notifyDataSetChanged();
						}
					});
				}
			}
        }, null, null);
        
        return dialog;
    }
    
    /**
     * Entries without a document id are ignored, while a null drive id is kept. Before the adapter
     * exists, entries go to the buffer that onCreateDialog drains.
     */
    public void addPathInfoWithDriveId(String _driveId, String _docId)
    {
    	if( _docId == null ){
    		return;
    	}
    	final String driveId 	= _driveId;
    	final String docId	 	= _docId;
    	
    	HashMap<String, Object> pathInfo = new HashMap<String, Object>(){{
			put(DICKEY_DRIVE_ID, driveId);
			put(DICKEY_DOC_ID, docId);
		}};
		if(m_listAdapter == null){
    		if(m_cashListData == null ){
    			m_cashListData = new ArrayList<HashMap<String, Object>>();
    		}
    		m_cashListData.add(pathInfo);
		}else{
			m_listAdapter.add(pathInfo);
		}
    }
    
    void handleItemClick(Map<String, Object> itemData)
    {
    	if(itemData == null){
    		return;
    	}
    	
    	// The dialog is dismissed before navigation, so it closes even when the current activity
    	// is not a ShareViewActivity.
    	dismiss();
    
    	// These literal keys are the same strings as DICKEY_DRIVE_ID and DICKEY_DOC_ID.
    	String driveId 		= (String)itemData.get("driveId");
    	String documentId 	= (String)itemData.get("docId");

    	FragmentActivity activiry = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if(activiry instanceof ShareViewActivity ){
        	((ShareViewActivity)activiry).returnToMainActivity(driveId, documentId);
        }
    }
    
    /**
     * Created in onCreateDialog; while null, added entries go to m_cashListData instead.
     */
    ArrayAdapter<Map<String, Object>> m_listAdapter;
    ArrayList<HashMap<String, Object>> m_cashListData;

}
