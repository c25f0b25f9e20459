/*
 * A dialog for managing a drive's tags: listing, searching, reordering, checking tags for
 * deletion, and opening an editor for a new or existing tag. The constructor loads the tag list
 * from the drive's document manager into _alltags and a separate display list _tags, with every
 * tag unchecked. Deletions are only queued in _deleteTags and hidden from the list. onDone then
 * sends the queued deletions and afterwards the order of _tags to the document manager. Any
 * failure reported by either call is shown through CabinetUtils.sdErrorAnalize.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.SimpleDragListener;
import com.zenvitec.ui.cabinet.TagListView;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TagList extends UiDialog{

	private Context                 _context;
	
    /**
     * Tags in display order, as shown by the adapter and rearranged by dragging; onDone saves this
     * order.
     */
    private ArrayList<DvmTagBean>   _tags;
    
    private String	_driveID;
    
	private TagListView	_tagListView;
	private ArrayAdapter<DvmTagBean>	_adapter;
	/**
	 * Check state per displayed tag; the delete button is enabled exactly when at least one value
	 * is true.
	 */
	private HashMap<DvmTagBean,Boolean>	_tagToCheck;

	/**
	 * Tags removed in the dialog but not yet deleted from the drive; they are sent to deleteTags
	 * only in onDone.
	 */
	private ArrayList<DvmTagBean>		_deleteTags;

	private NoteListViewFragment	_noteList;
	private FolderTreeChangeEventListener _folderChangeEventListener;
	private EditText	_searchTagText;
	
	/**
	 * Search source: every tag in the drive except those queued for deletion; searchTagProc
	 * filters this list, never _tags.
	 */
	private ArrayList<DvmTagBean>   _alltags;

	private UiButton               _deleteBtn;
	
	/**
	 * Search text saved by onDestroyView and put back into the search box when onCreateDialog
	 * builds the views.
	 */
	private String _searchString;
	
	public TagList()
	{
		
	}
	
	public TagList(String driveID,NoteListViewFragment noteList,FolderTreeChangeEventListener folderChangeEventListener) {
		
		_driveID = driveID;
		_noteList = noteList;
		_folderChangeEventListener = folderChangeEventListener;
		
		SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(driveID);
	    
	    // If getTagList throws, the dialog starts with an empty tag list.
	    try {
	    	ArrayList<DvmTagBean> allTags = documentManager.getTagList();
	    	
	    	_alltags = new ArrayList<DvmTagBean>();
	    	for( DvmTagBean bean : allTags ) {
	    		// Each entry is a fresh bean holding only name and color, so later edits to
	    		// _alltags do not touch the manager's list.
	    		_alltags.add( DvmTagBean.beanWithTagName( bean.getName(), bean.getColor() ) );
	    	}
	    	
	    	// _tags starts as a separate list holding the same bean objects, so removing from one
	    	// list does not remove from the other.
	    	_tags = new ArrayList<DvmTagBean>(_alltags);
		    
		    _tagToCheck = new HashMap<DvmTagBean, Boolean>();
			int _tagCount = _tags.size();
			for( int i = 0; i < _tagCount; i++ ) {
				_tagToCheck.put( _tags.get(i), false );
			}
			
			_deleteTags = new ArrayList<DvmTagBean>();
		} catch (CmException e) {
			CmLog.error(e,"[TagList] :: ERROR TagList:");
			_alltags = new ArrayList<DvmTagBean>();
			_tags = new ArrayList<DvmTagBean>();
			_tagToCheck = new HashMap<DvmTagBean, Boolean>();
			_deleteTags = new ArrayList<DvmTagBean>();
		}
	}
	
	/**
	 * Installs the list returned by the tag editor. A tag stays checked only when the old map has
	 * it as a key with true; all others start unchecked. It then reloads _alltags from the drive,
	 * leaving out any name queued in _deleteTags, so a search cannot bring back a tag the user
	 * already removed. If the reload throws, the old _alltags is kept.
	 */
	private void updateTags( ArrayList<DvmTagBean> newTags ) {

		_tags = newTags;
		
		HashMap<DvmTagBean,Boolean>	oldTagToCheck = _tagToCheck;
		_tagToCheck = new HashMap<DvmTagBean, Boolean>();
		
		int _tagCount = _tags.size();
		for( int i = 0; i < _tagCount; i++ ) {
			DvmTagBean tagInfo = _tags.get(i);
			Boolean c = oldTagToCheck.get( tagInfo );
			
			if (c != null && c == true) {
				_tagToCheck.put(tagInfo,true);
			}
			else {
				_tagToCheck.put(tagInfo,false);
			}
		}
		
		SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(_driveID);
	    try {
	    	ArrayList<DvmTagBean> allTags = documentManager.getTagList();
	    	
	    	_alltags = new ArrayList<DvmTagBean>();
	    	for( DvmTagBean bean : allTags ) {
	    		boolean queued = false;
	    		// Matched by name rather than by object, because _alltags is rebuilt from fresh
	    		// beans on every reload.
	    		for( DvmTagBean del : _deleteTags ) {
	    			if( del.getName().equals( bean.getName() ) ) {
	    				queued = true;
	    				break;
	    			}
	    		}
	    		if( !queued ) {
	    			_alltags.add( DvmTagBean.beanWithTagName( bean.getName(), bean.getColor() ) );
	    		}
	    	}
	    } catch (CmException e) {
	    }

		updateDeleteButton();
	}

	private void updateDeleteButton() {
		// update the enabled state of the delete button
		if( _tagToCheck.containsValue( true ) ) {
			_deleteBtn.setEnabled( true );
		}
		else {
			_deleteBtn.setEnabled( false );
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Layout and title ids are assigned before the base dialog is created.
		mViewId  = R.layout.dialog_tag_list;
		mTitleId = R.string.TagList_Title;
		
		// Keep this instance across configuration changes.
		setRetainInstance(true);
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// With a saved state the retained fields already hold the lists, so the views are not
		// wired again here.
		if(savedInstanceState != null){
			return dialog;
		}
		
	    _context = getActivity();
    
	    UiButton newTagBtn = (UiButton)dialog.findViewById(R.id.cabinet_newtag_btn);
	    newTagBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEntryTagDialog(null);
			}
	    });

    	// Starts disabled; updateDeleteButton and the checkbox listeners keep it in step with
    	// _tagToCheck.
    	_deleteBtn = (UiButton)dialog.findViewById(R.id.cabinet_delete_tag_btn);
	    _deleteBtn.setEnabled( false );
	    _deleteBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For each checked tag, the first _alltags entry with the same name is dropped so
				// searches no longer find it, and the tag is queued for deletion. Then every
				// queued tag, including ones from earlier clicks, is removed from the check map
				// and the adapter. Removing a tag that is already gone has no effect.
				boolean _update = false;
				for( DvmTagBean key : _tagToCheck.keySet() ){
					if (_tagToCheck.get(key) ) { 
						
						for( DvmTagBean aTag : _alltags ) {
							if (aTag.getName().equals(key.getName())) {
								_alltags.remove(aTag);
								break;
							}
						}
						
					    _deleteTags.add(key);
						_update = true;
					}
				}
				if( _update ) {
					Iterator<DvmTagBean> iterator = _deleteTags.iterator();
					while (iterator.hasNext()) {
						DvmTagBean tagInfo = (DvmTagBean)iterator.next();
						_tagToCheck.remove(tagInfo);
						_adapter.remove(tagInfo);
					}
				}
				_deleteBtn.setEnabled( _tagToCheck.containsValue( true ) );
			}
	    });
	    
	    _searchTagText = (EditText)dialog.findViewById(R.id.Tag_SearchText);
	    
	    if( _searchTagText != null ) {
	    	if (_searchString != null) {
	    		_searchTagText.setText(_searchString);
	    	}
	    	
		    _searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);
			_searchTagText.addTextChangedListener( new TextWatcher(){
	            @Override
	            public void afterTextChanged(Editable s) {
	            	searchTagProc(s.toString());
	            }
				@Override
				public void onTextChanged(CharSequence cs, int start, int before, int count) { }
	
				@Override
				public void beforeTextChanged(CharSequence cs, int start, int before, int after) { }
			});
	    }

		_tagListView = (TagListView)dialog.findViewById(R.id.cabinet_tag_list_view);
		// Rows lay out their own top padding, so the divider is suppressed.
		_tagListView.setDividerHeight( 0 );

		//onStartDrag()取得するためにListenerを明示的に設定
		_tagListView.setDragListener( new DragListener() );
		
		// The adapter is built over the _tags list itself, so its remove, clear and addAll calls
		// change _tags directly.
		_adapter = new ArrayAdapter<DvmTagBean>(getActivity(), 0, _tags) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// New rows are built in code: a checkbox, the tag label taking the spare width
				// (weight 1), a color strip and a drag handle. The parts are cached in a
				// ViewHolder on the row for reuse.
				ViewHolder holder;
				if (convertView == null) {
			    	LinearLayout layout = new LinearLayout(_context);
			    	convertView = layout;
			    	layout.setOrientation(LinearLayout.HORIZONTAL);
			    	
			    	layout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);

			    	CheckBox checkBox = new CheckBox(_context);
			    	checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
			    	checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
			    	checkBox.setGravity(Gravity.TOP);
			    	checkBox.setPadding(0,0,CabinetDef.TAG_LIST_LABEL_PADDING_SIZE,0);
			    	layout.addView(checkBox);

			    	DetailNormalTagView tagImage = new DetailNormalTagView(_context);
			    	tagImage.setLayoutParams(new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE,1));
			    	tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE,CabinetDef.TAG_LIST_LABEL_PADDING_SIZE,0,0);
			    	tagImage.setClickable(false);
			    	layout.addView(tagImage);
			    	
			    	TextView tagTop = new TextView(_context);
			    	tagTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
			    	tagTop.setGravity(Gravity.CENTER_VERTICAL);
			    	layout.addView(tagTop);
			    	
			    	ImageView moveHandle = new ImageView(_context);
			    	moveHandle.setAdjustViewBounds(true);
					moveHandle.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					moveHandle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					moveHandle.setImageResource(R.drawable.cabinet_table_move);
					layout.addView(moveHandle);
					
					// The drag handle is hidden whenever the search box has text, so only the full
					// list can be reordered by hand.
					if( _searchTagText.getText().toString().length() > 0 ) {
						moveHandle.setVisibility( View.INVISIBLE );
					}
					
					moveHandle.setOnTouchListener( new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Sorting is allowed only while the handle is pressed. Returning false
							// leaves the touch unconsumed, so the list still receives it and can
							// start the drag.
							if (event.getAction() == MotionEvent.ACTION_DOWN){
								_tagListView.setSortable(true);
							}
							else if (event.getAction() == MotionEvent.ACTION_UP){
								_tagListView.setSortable(false);
							}
							return false;
						}
					});
			    	
					holder = new ViewHolder();
					holder._checkBox = checkBox;
					holder._tagImage = tagImage;
					holder._tagTop = tagTop;
					holder._moveHandle = moveHandle;
			    	
			    	convertView.setTag(holder);
			    }
			    else {
			    	holder = (ViewHolder)convertView.getTag();

					// A recycled row must reset the handle both ways, because it may have been
					// hidden during an earlier search.
					if( _searchTagText.getText().toString().length() > 0 ) {
						holder._moveHandle.setVisibility( View.INVISIBLE );
					}
					else {
						holder._moveHandle.setVisibility( View.VISIBLE);
					}
				}
			    
				final DvmTagBean tagInfo = _tags.get(position);

			    Boolean c = _tagToCheck.get(tagInfo);
			    // A tag missing from the map is shown unchecked.
			    holder._checkBox.setChecked( (c != null && c) ? true : false );
			    // Listeners are set again on every bind because a recycled row may now show a
			    // different tag.
			    holder._checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean check = _tagToCheck.get(tagInfo);
						_tagToCheck.put(tagInfo, !check);
						_deleteBtn.setEnabled( _tagToCheck.containsValue( true ) );
					}
				});
			    
				holder._tagImage.setText(tagInfo.getName());
				holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID( tagInfo.getColor() ));
				holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
				holder._tagImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the label opens the editor for that tag; the new-tag button
						// passes null instead.
						showEntryTagDialog(tagInfo);
					}
				});
				
			    holder._tagTop.setBackgroundResource( CabinetUtils.getTagTopImageID( tagInfo.getColor() ) );
				
				return convertView;
			}
		};
		
		_tagListView.setAdapter(_adapter);
		
		updateDeleteButton();

		return dialog;
	}
	
	/**
	 * Caches a row's child views so recycled rows skip the view lookups.
	 */
	private static class ViewHolder {
		public CheckBox			_checkBox;
		public DetailNormalTagView _tagImage;
		public TextView			_tagTop;
		public ImageView		_moveHandle;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (_searchTagText != null) {
			// Keeps the typed search across view destruction; with setRetainInstance the field
			// itself survives.
			_searchString = _searchTagText.getText().toString();
		}
	}
	
	
	/**
	 * Opens the tag editor on the current tag list. If an editor fragment with the same tag is
	 * already showing, nothing happens. On a positive close it refreshes the note list and folder
	 * listeners for the current folder, then applies the editor's returned list through updateTags
	 * and redraws the rows.
	 */
	private void showEntryTagDialog(final DvmTagBean tagInfo){
		//ダイアログが表示中ならば何もしない
		if(getFragmentManager().findFragmentByTag(EntryTag.class.getSimpleName()) != null){
			return;
		}

		final EntryTag dlg = new EntryTag(_driveID,tagInfo,_tags);
		dlg.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle result, boolean positive) {
				if(positive){
					CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
					if(_noteList != null){
						_noteList.update(currentFolder, true);
					}
					if(_folderChangeEventListener != null){
						_folderChangeEventListener.onFolderChanged();
						_folderChangeEventListener.onFolderOpened(currentFolder);
					}
					
					updateTags(dlg.getTagList());
					_adapter.notifyDataSetChanged();
				}
			}
		});
	    dlg.show(getFragmentManager(), EntryTag.class.getSimpleName());
	}
	
	/**
	 * Applies the queued changes in two steps: delete the queued names, then save the order of
	 * _tags. If the deletion reports an error, the reorder is skipped. A CmException is logged,
	 * and the dialog closes through super.onDone in every case.
	 */
	@Override
	public void onDone(View v) {
		SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(_driveID);
		
		final SdValue<SdError> sdError = new SdValue<SdError>( null );
		
		try {
			boolean needReOrder = true;
			int _deleteCount = _deleteTags.size();
			if( _deleteCount > 0 ) {
				
				ArrayList<String> tagNames = new ArrayList<String>();
				for( int i = 0; i < _deleteCount; i++ ) {
					tagNames.add( _deleteTags.get(i).getName() );
				}
				
				final SdSuccessBlock successBlock = new SdSuccessBlock() {
					public Void call() throws Exception {
						return null;
					}
	        	};
	        	
	        	// The failure block stores the error in sdError, which is read right after the
	        	// call to decide what happens next.
	        	SdFailureBlock failureBlock = new SdFailureBlock() {
	        		public Void call() throws Exception {
	        			SdError argument = (SdError)getArgument();
	        			sdError.setValue(argument);
	        			return null;
	        		}
	        	};
	        	
				documentManager.deleteTags( tagNames, successBlock, failureBlock );
				
				if( sdError.getValue() != null ) {
					needReOrder = false;
				}
				else {
					// If the open folder is on this drive and its path uses a deleted tag, the
					// current folder moves to the path made of the tags before that one. For
					// example, path tags [A, B, C] with B deleted gives the folder for [A]; with A
					// deleted it gives an empty tag path.
					CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
					if( currentFolder != null && SdUtils.isSameDrive( _driveID, currentFolder.getDriveId() ) ) {
			        	List<String> tags = SdUtils.tagsFromPath( currentFolder.getAbsPath() );
			        	
			        	ArrayList<String> openPathTags = new ArrayList<String>();
			        	for( String aTag : tags ) {
			        		if( tagNames.contains( aTag ) ){
			        			FolderTreeViewFragment.setCurrentFolder( getActivity(), CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(openPathTags), _driveID ) );
			        			break;
			        		}
			        		openPathTags.add(aTag);
			        	}
			        }
				}
			}
			
			// save the tag order
			if( needReOrder ) {
				// The order is taken from _tags as displayed, so a filtered list saves only the
				// visible tags.
				ArrayList<String> tagNames = new ArrayList<String>();
				for( DvmTagBean aTag  : _tags ) {
					tagNames.add( aTag.getName() );
				}
				
				final SdSuccessBlock successBlock = new SdSuccessBlock() {
					public Void call() throws Exception {
						return null;
					}
	        	};
	        	
	        	SdFailureBlock failureBlock = new SdFailureBlock() {
	        		public Void call() throws Exception {
	        			SdError argument = (SdError)getArgument();
	        			sdError.setValue(argument);
	        			return null;
	        		}
	        	};
	        	
				documentManager.reOrderTag( tagNames, successBlock, failureBlock );
			}
			
			if( sdError.getValue() != null ){
				CabinetUtils.sdErrorAnalize( getActivity(), (SdError)sdError.getValue() );
			}
		} catch (CmException e) {
			CmLog.error(e,"[TagList] :: ERROR onDone:");
		}

		super.onDone(v);
	}

	
	@Override
	public void onCancel(View v) {
		super.onCancel( v );
	}
	
	/**
	 * Filters _alltags by case-insensitive substring match; empty or null text shows every tag.
	 * For example, "wo" matches both "Work" and "Network". The adapter is cleared and refilled,
	 * which replaces the contents of its backing list.
	 */
	private void searchTagProc(String searchText){
    	ArrayList<DvmTagBean> tags;
    	
		if (searchText == null || searchText.length() == 0) {
    		tags = _alltags;
    	}
    	else {
	    	tags = new ArrayList<DvmTagBean>();
	    	
			int _tagCount = _alltags.size();
			for( int i = 0; i < _tagCount; i++ ) {
				DvmTagBean tagInfo = _alltags.get(i);
				
				if( tagInfo.getName().toUpperCase().indexOf( searchText.toUpperCase() ) != -1 ) {
					tags.add( tagInfo );
				}
			}
    	}

		_adapter.clear();
		_adapter.addAll( tags );
		_adapter.notifyDataSetChanged();
	}

	
	class DragListener extends SimpleDragListener {
		@Override
		public int onStartDrag(int position) {
			// The dragged row is identified by its own position.
			return position; //動かしたい行のIDを返す
		}
		/**
		 * Clamps a drop position outside the list, then moves the item in _tags. A negative target
		 * goes to the top when y is above the list and to the bottom otherwise. A target past the
		 * end goes to the bottom: with 5 tags, to = -1 and y = -10 gives 0, to = -1 and y = 200
		 * gives 4, and to = 7 gives 4. Sorting is switched off again after each drop.
		 */
		@Override
		public boolean onStopDrag(int from, int to, int x, int y) {
			//positionが範囲外の時の補正
			if (to < 0) {
				if (y < 0) {
					to = 0;
				}
				else {
					to = _tags.size() - 1;
				}
			}

			if (to >= _tags.size()) {
				to = _tags.size() - 1;
			}

			//行の移動
			DvmTagBean item = _tags.get(from);
			_tags.remove(item);
			_tags.add(to, item);

			_tagListView.invalidateViews();
			_tagListView.setSortable(false);
			
			return super.onStopDrag(from, to, x, y);
			
		}
	}
}
