/*
 * Shows a user-management list in which each row is bound to one item, and the row's controls
 * depend on the item's type. The constructor can copy every item from a previous adapter. getView
 * inflates a new row view or reuses an old one, then hands the item to that row's ViewHolder. Each
 * holder creates its click listeners once and reattaches them on every bind. The listeners read
 * the holder's current item and the adapter's filtering flag, and they report check, uncheck,
 * group open, add-all and delete-history actions through the callback.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class UserManagementListAdapter extends ArrayAdapter<UserManagementItem> {
	private LayoutInflater _layoutInflater;
	private IUserManagementItemCallBack _callback;
	private boolean _isFiltering;
	
	/**
	 * Items from listAdapter are re-added in index order, so the new adapter starts with the same
	 * item objects and their checked and already-added flags. A null listAdapter leaves the list
	 * empty.
	 */
	public UserManagementListAdapter(Context context, IUserManagementItemCallBack callback,UserManagementListAdapter listAdapter) {
		super(context, 0);
		_callback = callback;
		_isFiltering = false;
		_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		// if previous list adapter was there, renew all items
		if(listAdapter!=null)
		{
			for(int cnt = 0 , size  = listAdapter.getCount();cnt < size;cnt++)
			{
				add(listAdapter.getItem(cnt));
			}
		}
	}
	/**
	 * bindView reads the flag only when it rebinds a row, so visible rows keep their old checkbox
	 * layout until getView runs again. Address taps, in contrast, read the new value at once.
	 */
	public void setFilteing(boolean isFiltering)
	{
		_isFiltering = isFiltering;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		UserManagementItem item = getItem(position);
		ViewHolder viewHolder = null;
		// A reused convertView must be a row that this adapter built earlier, because its tag is
		// cast to ViewHolder.
		if (view == null) {
			view = _layoutInflater.inflate(R.layout.dialog_usermanagement_listitem, null);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		} 
		viewHolder.bindView(item);
		return view;
	}
	/**
	 * One holder lives with each row view for as long as that view exists. Only _item changes on
	 * rebinding, and the listeners look it up when clicked, so they always act on the item
	 * currently shown in the row.
	 */
	private class ViewHolder {
		
		private UserManagementItem _item;
		private TextView _text;
		private CheckBox _checkBox;
		private UiButton _btn;
		private ImageView _image;
		
		private View.OnClickListener _openGroupListener;
		private View.OnClickListener _addressClickListener;
		private View.OnClickListener _deleteHistory;
		private View.OnClickListener _insertAllUsers;
		
		public ViewHolder(View view) {
			_text = (TextView) view.findViewById(R.id.nameText);
			
			_checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			_checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The item's flag follows the box before the callback runs. The callback
					// receives the displayed name text.
					_item._isChecked = _checkBox.isChecked();
					if(_checkBox.isChecked())
					{
						_callback.OnManagementItemAddItemNotFiltering(_text.getText().toString());
					}
					else
					{
						_callback.OnManagementItemRemoveItemNotFiltering(_text.getText().toString());
					}
				}
			});
			_btn = (UiButton) view.findViewById(R.id.button);
			_image = (ImageView) view.findViewById(com.zenvitec.video.R.id.image);
			
			_openGroupListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_callback.OnManagementItemOpenGroup(_item._groupIndex);
				}
			};
			// Outside filtering, a tap toggles the row. For example, if the box is unchecked,
			// AddItemNotFiltering is sent, then the box becomes checked and _isChecked becomes
			// true.
			_addressClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_isFiltering)
					{
						_callback.OnManagementItemAddItem(_text.getText().toString());
					}
					else
					{
						if(_checkBox.isChecked())
						{
							_callback.OnManagementItemRemoveItemNotFiltering(_text.getText().toString());
						}
						else
						{
							_callback.OnManagementItemAddItemNotFiltering(_text.getText().toString());
						}
						// The flip comes after the callback branch because that branch must read
						// the state from before the tap.
						_checkBox.setChecked(_checkBox.isChecked() == false);
						_item._isChecked = _checkBox.isChecked();
					}
				}
			};
			_deleteHistory = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_callback.OnManagementItemRemoveAll();
							
						}
					};
					// RemoveAll runs only from the dialog's positive button, so declining leaves
					// the history untouched.
					CmUtils.yesNoDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),R.string.UserManagement_Msg_Delete_History,R.string.UserManagement_Delete_History_Title,positive,false);
								
				}
			};
			_insertAllUsers = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_callback.OnManagementItemAddAll();
				}
			};
			final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(com.zenvitec.video.R.id.scrollView);
			
			// This listener runs on every layout pass of the row. It only ever widens the text,
			// never narrows it. For example, with a 300px scroll view and 200px text, the text is
			// set to 300px, so the whole width responds to taps.
			view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						int width = scrollView.getWidth();
						if(_text.getWidth() < width)
						{
							_text.setWidth(width);
						}
					}
			});
			
		}

		/**
		 * Each section below sets both visibility and listeners in every branch, so a recycled row
		 * carries nothing over from the item it showed before.
		 */
		public void bindView(UserManagementItem item) {

			_item = item;
			
			_text.setTypeface(
				((item._type == UserManagementItem.Type.TITLE) ?
					Typeface.DEFAULT_BOLD : Typeface.DEFAULT));
			
			// 'Checkbox'부분 설정.

			if(item._type == UserManagementItem.Type.ADDRESS &&
				_isFiltering == false) {
				// An item that is already added is unchecked and made INVISIBLE rather than GONE,
				// so it still takes up its space in the layout.
				if(item._isAlreadyAdded) {
					_checkBox.setChecked(false);
					_checkBox.setVisibility(View.INVISIBLE); // use INVISIBLE for layout of "Checkbox" as "Text" and "Buttin"
				} else {
					_checkBox.setVisibility(View.VISIBLE);
					_checkBox.setChecked(item._isChecked);
				}
			} else {
				_checkBox.setVisibility(View.GONE);
			}
			
			// 'Text' 부분 설정.
			if(_item._isAlreadyAdded) {
				// An already-added row is disabled and shows the loaded title string in front of
				// the name.
				_text.setEnabled(false);
			    
				String alreadyTitle = CmUtils.loadString(R.string.UserManagement_Already_Title);
				
				_text.setText(alreadyTitle+item._name);
			} else {
				_text.setEnabled(true);
				_text.setText(item._name);
					
				// Tapping the text opens a group, toggles an address, or does nothing for any
				// other type.
				switch(item._type) {
				case GROUP:
					_text.setOnClickListener(_openGroupListener);
					break;
				case ADDRESS:
					_text.setOnClickListener(_addressClickListener);
					break;
				default:
					_text.setOnClickListener(null);
					break;
				}
			}
			
			// "Title/Button" 부분 설정.
			if(item._type == UserManagementItem.Type.TITLE) {
				_btn.setVisibility(View.VISIBLE);
			
				// MANAGER title rows get the delete-history button. Every other title type gets
				// insert-all.
				if(item._titleType == UserManagementItem.TitleType.MANAGER) {
					String text = CmUtils.loadString(R.string.UserManagement_Delete_History_Title);
					
					_btn.setMainTitle(text);
					_btn.setOnClickListener(_deleteHistory);
				} else {
					String text = CmUtils.loadString(R.string.UserManagement_Insert_AllUser_Title);
					
					_btn.setMainTitle(text);
					_btn.setOnClickListener(_insertAllUsers);
				}
			} else {
				_btn.setMainTitle("");
				_btn.setVisibility(View.GONE);
			}
			
			// The group image opens the same group as tapping the text.
			if(item._type == UserManagementItem.Type.GROUP) {
				_image.setVisibility(View.VISIBLE);
				_image.setOnClickListener(_openGroupListener);
			} else {
				_image.setVisibility(View.GONE);
				_image.setOnClickListener(null);
			}
		}
	}
}
