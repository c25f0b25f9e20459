/*
 * Lets the user pick one recording from a list built from ticket data maps. init stores a copy of
 * the list in the fragment arguments, and onCreateDialog reads it back, wraps it in an adapter,
 * and marks the first row checked. Tapping any row ends the dialog at once through onDone, and the
 * caller then reads the chosen map with getSelectItem. Each row shows the map's title, its start
 * date with the author nickname when there is one, and a duration built from the whole map.
 */
package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VcSelectRecordingsDialog extends UiDialog
        implements AdapterView.OnItemClickListener
{
    private static final String KEY_RECORDINGS_LIST = "recordingsList";

    private ListView _list;
    List<Map<String, Object>> _items;
    ArrayAdapter<Map<String, Object>> _adapter;
    
    public VcSelectRecordingsDialog() {
    	super();
    }
    
    /**
     * The list is copied into an ArrayList because putSerializable needs a Serializable; the copy
     * also means later changes to the caller's list do not affect the dialog.
     */
    public void init(List<Map<String, Object>> ticketData) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_RECORDINGS_LIST, new ArrayList<>(ticketData));
        setArguments(arguments);
    }
    
    /**
     * Returns the map of the currently checked row. Row 0 is checked when the dialog is built, so
     * with no tap this is the first recording.
     */
    public Map<String, Object> getSelectItem() {
    	int pos = _list.getCheckedItemPosition();
    	return _adapter.getItem(pos);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	mViewId = R.layout.dialog_voice_select_recordings;
    	mTitleId = R.string.Voice_SelectPlayFile;
    	mClose = mDone = false;
    	
    	_items = (List<Map<String, Object>>) getArguments().getSerializable(KEY_RECORDINGS_LIST);
    	// The adapter is created only once per dialog instance. If the dialog is built again, the
    	// existing adapter and the items it was given are reused, even though _items is re-read
    	// from the arguments.
    	if (_adapter == null) {
    		_adapter = new RecordingsListAdapter(getActivity(), _items);
    	}
    	Dialog dialog = super.onCreateDialog(savedInstanceState);

    	_list = (ListView) dialog.findViewById(R.id.voice_select_recordigns_list);
    	_list.setAdapter(_adapter);
        // Preselects the first row so that a selection exists before the user taps.
        _list.setItemChecked(0, true);
        _list.setOnItemClickListener(this);
        
        restoreInstanceStateIfAvailable(dialog);
        return dialog;
    }
    
	/**
	 * A row tap completes the dialog immediately; the tapped row's position is read back later
	 * through getSelectItem.
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		onDone(view);
	}

	class RecordingsListAdapter extends ArrayAdapter<Map<String,Object>>
	{

		public RecordingsListAdapter(Context context, List<Map<String, Object>> items)
		{
			// The framework two-line layout is passed to the superclass, but getView below always
			// inflates vc_playlist_item_record for its rows.
			super(context, android.R.layout.simple_list_item_2, items);
		}

		@Override
		public View getView( int position, View convertViewSrc, ViewGroup parent )
		{
			Context context = getContext();
			View  convertView = convertViewSrc;
			Map<String, Object> item	= getItem( position );

	        // Recycled rows are reused as they are; only new rows are inflated.
	        if( convertView == null )
	        {
	        	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	            convertView = layoutInflater.inflate( R.layout.vc_playlist_item_record, parent, false );
	        }
	        
	        TextView title = (TextView) convertView.findViewById( R.id.vc_playlist_item_title );
	        title.setText( (String) item.get( "$title" ) );

	        TextView dateAndAuthor	= (TextView) convertView.findViewById( R.id.vc_playlist_item_date_and_author );
	        String	authorName	= (String) item.get( "$nickname" );
	        // $startDate may be any Number and is read as a double, in the seconds-based Unix time
	        // that unixtime2datetime takes.
	        String	dateText	= TimeUtils.getDateTimeText(TimeUtils.unixtime2datetime(((Number) item.get("$startDate")).doubleValue()));

	        // An empty nickname shows the date alone; otherwise the row shows "date - nickname".
	        if( authorName.isEmpty() )
	        {
	        	dateAndAuthor.setText( dateText );
	        }
	        else
	        {
	        	dateAndAuthor.setText( dateText + " - " + authorName );
	        }
	        
	        TextView durationText	= (TextView) convertView.findViewById( R.id.vc_playlist_item_duration );
	        durationText.setText( VcUtil.getDurationString( item ) );
	        
	        return convertView;
		}
    }
}
