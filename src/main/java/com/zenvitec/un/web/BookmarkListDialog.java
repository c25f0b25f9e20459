/*
 * A dialog that lists the children of a bookmark folder, starting from the root folder in
 * BookmarkSettings. In normal mode, tapping a bookmark title passes its URL to the listener, and
 * tapping a folder title shows that folder's children. The right header button toggles edit mode.
 * In edit mode rows show a check view, the list allows multiple choices, tapping a title opens
 * BookmarkEditDialog for that item, and Delete removes the checked rows. Add opens
 * BookmarkEditDialog prefilled with the added name and URL. Each change to the model is persisted
 * through NtSystemSettings.ensureSaved, and _isEditable is shared with the row holders.
 */
package com.zenvitec.un.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * ブックマークリストを編集する画面
 *
 */
public class BookmarkListDialog extends UiDialog
{
	/**
	 * Called with the URL of a bookmark tapped outside edit mode; folders never reach it.
	 */
	public static interface OnBookmarkSelected
	{
		public void onBookmarkSelected(String url);
	}
	private BookmarkSettings _bookmarkSettings;
	/**
	 * Folder whose children the adapter shows; addBookmark attaches new bookmarks here.
	 */
	private IModel _currentFolderModel;
	private OnBookmarkSelected _onBookmarkSelected = null;
	
	private ListView _list;
	
	private BookmarkItemAdapter _items          = null;
	private UiButton _addButton;
	private UiButton _deleteButton;
	private UiButtonHeader _backButton;
	private UiButtonHeader _editButton;
	
	//編集可能状態か？
	private boolean _isEditable;

	/**
	 * サイト選択イベントのリスナーを登録します
	 * 
	 * @param listener	リスナー
	 */
	public void setOnBookmarkSelectedListener(OnBookmarkSelected listener)
	{
		_onBookmarkSelected = listener;
	}
	
	/**
	 * Prefill for the Add dialog's title box; it is passed to BookmarkEditDialog unchecked.
	 */
	private String _addedBookmarkName;

	/**
	 * 追加される名前を取得します
	 * 
	 * @return	追加される名前
	 */
	public String getAddedBookmarkName() {
		return _addedBookmarkName;
	}

	/**
	 * 追加される名前を設定します
	 */
	public void setAddedBookmarkName(String name)
	{
		_addedBookmarkName = name;
	}
	
	private String _addedBookmarkUrl;

	/**
	 * 追加されるURLを取得します
	 * 
	 * @return　追加されるURL
	 */
	public String getAddedBookmarkUrl() {
		return _addedBookmarkUrl;
	}
	
	/**
	 * 追加されるURLを設定します
	 * 
	 * @param addedBookmarkUrl　追加されるURL
	 */
	public void setAddedBookmarkUrl(String addedBookmarkUrl) {
		this._addedBookmarkUrl = addedBookmarkUrl;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mViewId  = R.layout.dialog_bookmark_list;
		mTitleId = R.string.Bookmark_List_Title;
		
		// These base-dialog flags are assigned before super.onCreateDialog, together with the view
		// and title ids.
		mBack    = false;
		mCancel  = true;
		mDone    = false;
		mClose   = false;
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// "Add"ボタンイベント登録
		_addButton = (UiButton)dialog.findViewById(R.id.bookmarklist_add);
		// Add opens an editor; on done, addBookmark stores the result in the current folder, and
		// an empty name or URL is dropped there.
		_addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				final BookmarkEditDialog editDialog = new BookmarkEditDialog();
				editDialog.setTitle (_addedBookmarkName);
				editDialog.setAddress(_addedBookmarkUrl);
				
				editDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String dialogTag, Bundle params, boolean done)
					{
						if( done )
						{
							addBookmark(editDialog.getTitle(), editDialog.getAddress());
						}
					}
				});
				
				editDialog.show(getFragmentManager(), "BookmarkEdit");
			}
		});

		// "Delete"ボタンイベント登録
		_deleteButton = (UiButton)dialog.findViewById(R.id.bookmarklist_delete);
		_deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				deleteItems();
			}
		});

		// Cancelボタン（左上にある）
		_backButton = (UiButtonHeader)dialog.findViewById(R.id.dlg_left_button);
		// INVISIBLE rather than GONE keeps the header button's space on tablet-size screens.
		if ( CmUtils.isTabletSize(getActivity()) ) {
			_backButton.setVisibility(View.INVISIBLE);
		}
		
		// "Edit/Done"ボタンイベント登録
		_editButton = (UiButtonHeader)dialog.findViewById(R.id.dlg_right_button);
		// The header starts as the blue Edit button, matching what setEditable(false) would set,
		// since _isEditable starts false.
		_editButton.setTitle(R.string.Button_Edit);
		_editButton.setImageResource(R.drawable.control_button_header_blue);
		_editButton.setVisibility(View.VISIBLE);
		_editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// 編集可能状態を切り替える
				setEditable(!_isEditable);
			}
		});

		if( _items == null )
		{
			_items = new BookmarkItemAdapter(getActivity(), new ArrayList<Item>());
		}
		
		// The root folder is loaded each time the dialog is created, so the list always opens at
		// the top level.
		_bookmarkSettings   = (BookmarkSettings)NtSystemSettings.getInstance().getSettings(BookmarkSettings.MODELTYPE);
		
		IModel rootFolder   = _bookmarkSettings.getRootFolderModel();
		
		setCurrentFolder(rootFolder);
		
		_list = (ListView)dialog.findViewById(R.id.bookmarklist_list);
		_list.setAdapter(_items);
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int id, long arg3)
			{
				// チェック状態が変化した
				if( _isEditable )
				{
					// In edit mode Delete is enabled only while at least one row is checked; in
					// normal mode taps are handled by the title view's listener instead.
					int checkedItemCount  = _list.getCheckedItemCount();
					_deleteButton.setEnabled(checkedItemCount > 0);
				}
			}
		});
		
		restoreInstanceStateIfAvailable(dialog);
		
		return dialog;
	}
	
	/**
	 * Replaces the adapter contents with the folder's child models wrapped as Item; ArrayAdapter's
	 * clear and add refresh the list by default.
	 */
	private void setCurrentFolder(IModel folder)
	{
		_currentFolderModel = folder;

		_items.clear();
		
		for( IModel model : folder.getChildModels() )
		{
			_items.add(new Item(model));
		}
	}
	
	// 編集可能状態を設定する
	private void setEditable(boolean editable)
	{
		// ボタンの隠す・表示する場合を切り替える
		_addButton.setVisibility(editable ? View.GONE : View.VISIBLE);
		// Add shows only outside edit mode and Delete only inside it; the checks are then cleared
		// and Delete disabled, so every mode switch starts with nothing selected.
		_deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
		
		// Edit/Doneの文字を切り替える
		_editButton.setTitle(editable ? R.string.Button_Done_J : R.string.Button_Edit);
		
		// Edit/Doneの画像を切り替える
		_editButton.setImageResource(editable ? R.drawable.control_button_header_purple : R.drawable.control_button_header_blue);

		// 編集可能状態を記録
		_isEditable = editable;

		// チェックをクリアする
		_list.clearChoices();
		
		// 削除ボタンを無効にする
		_deleteButton.setEnabled(false);
		
		// アイテムをチェック可能状態にするか通常状態にするか
		_list.setChoiceMode(editable ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		
		// ListViewを再描画させる
		_items.notifyDataSetChanged();
	}
	
	// ブックマークを追加する
	private boolean addBookmark(String name, String address)
	{
		// Null or empty input returns false before any model is created, so nothing is added or
		// saved.
		if( name == null || name.length() == 0 || address == null || address.length() == 0 )
		{
			return false;
		}
		
		IModel model = _bookmarkSettings.newBookmarkModel();
		BookmarkSettings.setName(model, name);
		BookmarkSettings.setUrl (model, address);
		
		// The model is attached before ensureSaved so it is part of what gets saved, and the new
		// row is then appended at the end of the list.
		_currentFolderModel.add(model);
		
		// 保存
		NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
	
		_items.add(new Item(model));
		
		return true;
	}

	/**
	 * For a bookmark nothing happens when no listener is set; for a folder the list is replaced by
	 * that folder's children.
	 */
	private void itemSelected(Item item)
	{
		if( !item.isFolder() )
		{
			// ブックマークが選択された
			if( _onBookmarkSelected != null )
			{
				_onBookmarkSelected.onBookmarkSelected(item.getUrl());
			}
		}
		else
		{
			setCurrentFolder(item.getModel());
		}
	}
	//ブックマークを編集する
	private void editItem(final Item item, final ViewHolder holder)
	{
		// For a folder, getUrl returns null and the address box starts empty; leaving it empty
		// makes the close listener return, so the rename applies only if some address is typed,
		// which setUrl then ignores.
		final BookmarkEditDialog editDialog = new BookmarkEditDialog();
		editDialog.setTitle(item.getName());
		editDialog.setAddress(item.getUrl());
		
		editDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String dialogTag, Bundle params, boolean done)
			{
				if( done )
				{
					String name = editDialog.getTitle();
					String url = editDialog.getAddress();
			        if( name == null || name.length() == 0 || url == null || url.length() == 0 )
			        {
			        	// 空の入力は反映しない
			        	return;
			        }
					item.setName(editDialog.getTitle());	
					item.setUrl( editDialog.getAddress());
					
					// データを保存
					NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());

					// 画面を更新		
					holder.update(item);
				}
			}
		});
		
		editDialog.show(getFragmentManager(), "BookmarkEdit");
	}
	
	// レコードを削除する
	private void deleteItems()
	{
		// 選択されたレコードをリストとモデルから削除し、システム設定経由で保存する
		int count = _items.getCount();
		// With no rows there is nothing to check, so no save happens.
		if( count == 0 ) {
			return;
		}
		
		List<Item> removed = new ArrayList<Item>();

		// 消すブックマーク・フォルダをリストに格納
		SparseBooleanArray checked  = _list.getCheckedItemPositions();
		// Checked rows are collected first and removed afterwards, because removing while indexing
		// would shift later positions; absent positions read as false.
		for( int loop=0; loop<count; loop++ ) {
			if( checked.get(loop) ) {
				// 除去するレコードに加えてやる
				removed.add(_items.getItem(loop));
			}
		}
		
		// Each item leaves both the adapter and its parent model, so the saved tree matches the
		// list.
		for( Item item : removed ) {
			// リストから選択されたレコードを除去
			_items.remove(item);
			// モデルから削除
			item.remove();
		}		

		// チェックボックスをクリアする
		_list.clearChoices();
		
		// 削除した結果を保存する
		NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
	}
	
	/**
	 * A thin wrapper over a model; every get and set goes through BookmarkSettings, so edits
	 * change the model directly.
	 */
	private class Item
	{
		private IModel _model;
		
		public Item(IModel model)
		{
			_model = model;
		}
		
		public IModel getModel()
		{
			return _model;
		}
		
		public String getName()
		{
			return BookmarkSettings.getName(_model);
		}
		
		public void setName(String name)
		{
			BookmarkSettings.setName(_model, name);
		}
		
		public String getUrl()
		{
			return BookmarkSettings.getUrl(_model);
		}
		
		public void setUrl(String url)
		{
			BookmarkSettings.setUrl(_model, url);
		}
		
		public boolean isFolder()
		{
			return BookmarkSettings.isBookmarkFolder(_model);
		}

		public void remove()
		{
			// Detaches the model from its parent; the adapter row is removed separately by
			// deleteItems.
			_model.getParent().remove(_model);
		}
	}
	private class BookmarkItemAdapter extends ArrayAdapter<Item>
	{		
		public BookmarkItemAdapter(Context context, List<Item> list) {
            // The resource id is 0 because getView inflates bookmark_item itself.
            super(context, 0, list);
        }
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = getContext();

            ViewHolder holder;
            
            // A fresh row gets a ViewHolder stored in its tag, and a recycled row reuses that
            // holder.
            if( convertView == null )
            	{
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.bookmark_item, parent, false);
                
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
            	holder = (ViewHolder)convertView.getTag();
            }

            // Binding happens on every call because a recycled view may still hold an earlier
            // item.
            holder.bindView(getItem(position));
            
            return convertView;
        }
    }
	
	private class ViewHolder
	{
		Item     _item;
		TextView _titleView;
		View     _checkView;
		
		public ViewHolder(final View view)
		{
			_titleView = (TextView)view.findViewById(R.id.bookmark_title);
			_checkView = view.findViewById(R.id.bookmark_check);
			
			// The listener reads _item and _isEditable when clicked, so it follows later rebinding
			// and mode switches.
			_titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if( _isEditable )
					{
						editItem(_item, ViewHolder.this);
					}
					else
					{
						itemSelected(_item);
					}
				}
			});
		}
		
		public void bindView(Item item)
		{
			_item = item;
			
			_titleView.setText(item.getName());
			// Rows are rebound by notifyDataSetChanged in setEditable, which is how the check
			// views appear and disappear.
			_checkView.setVisibility(_isEditable ? View.VISIBLE : View.GONE);
		}
		
		public void update(Item item)
		{
			// Compares by identity, not by content.
			if( _item == item )
			{
				bindView(item);
			}
		}
	}	
}
