/*
 * Shows every tag as a checkable row, filters the rows by a typed search word, and on done
 * replaces the search condition with the checked tags. _alltags holds the full list, while _tags
 * is a separate copy that backs the adapter and is emptied and refilled by searchTagProc.
 * _tagToCheck keeps each tag's checked state keyed by the tag object, so checks survive filtering.
 * Initial checks come from the tag IDs in MainActivity's current search tags, and tags are read
 * only through getTagId, getTagName and getTagColor, which understand DvmTagBean.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchTagList extends UiDialog {

	// member variables.
	ArrayAdapter<Object> 	_adapter;										// Adapter of Tag list.
	private ArrayList<Object> 	_alltags;									// all tags
    private ArrayList<Object>   _tags;									    // tags to display.
    /**
     * Filled in the constructor for every tag in _alltags, so a lookup for any displayed tag finds
     * a Boolean; the no-argument constructor leaves it null.
     */
    private HashMap<Object, Boolean> _tagToCheck;                           // tag to checked status.
	private EditText        _searchTagText; // Tag search EditText
    /**
     * Holds the search text between onDestroyView and the next onCreateDialog on this instance.
     */
    private String          _searchString; // Tag search string.
	
	// constants.
	private static final String CHECKBOX_TAG = "SearchTagList.checkBox";
	private static final String TAG_IMAGE_TAG = "SearchTagList.tagImage";
	private static final String TAG_TOP_TAG = "SearchTagList.tagTop";

	
	// c'tor
	public SearchTagList(){
	}
	
	// c'tor
	public SearchTagList(ArrayList<Object> alltags){
		_alltags = alltags;
		// A copy, because the adapter's add and remove calls change this list, and _alltags must
		// stay complete for filtering.
		_tags = new ArrayList<Object>(_alltags);

        ArrayList<Object> searchtags = MainActivity.getSearchTags();
        _tagToCheck = new HashMap<Object, Boolean>();
        int sz = _tags.size();
        for (int i = 0; i < sz; i++) {
            Object tag = _tags.get(i);
            // A tag starts checked only when its ID, which is its name, is among the current
            // search tags. With null search tags every tag starts unchecked.
            _tagToCheck.put(tag, searchtags != null && searchtags.contains(getTagId(tag))? true : false);
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_search_tag_list;
		mTitleId = R.string.Cabinet_Search_Tag_Title;
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// When saved state exists the method returns before the search box, adapter and click
		// listener are set up.
		if (savedInstanceState != null){
			return dialog;
		}
		
		final Context context = getActivity();
		_searchTagText = (EditText)dialog.findViewById(R.id.Tag_SearchText);

		if (_searchTagText != null) {
			if (_searchString != null) _searchTagText.setText(_searchString); // restore.
			_searchTagText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			_searchTagText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					searchTagProc(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		}
		

        final ListView view = (ListView)dialog.findViewById(R.id.cabinet_search_tag_list_view);
        view.setDividerHeight(0);
        view.setClickable(true);

        // Resource 0 is never inflated because getView builds its own rows. The adapter works on
        // _tags itself, so positions in getView and in the click listener index the same list the
        // filter rewrites.
        _adapter = new ArrayAdapter<Object>(this.getActivity() , 0, _tags){
        	
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				Object tag = _tags.get(position);
				if (convertView == null){
		        	LinearLayout layout = new LinearLayout(context);
					
					layout.setOrientation(LinearLayout.HORIZONTAL);
					
					CheckBox cb = new CheckBox(context);
					cb.setTag(CHECKBOX_TAG);
					cb.setFocusable(false);
					cb.setClickable(false);
					cb.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					cb.setButtonDrawable(R.drawable.cabinet_check_box);
					cb.setGravity(Gravity.TOP);
					// A new CheckBox starts unchecked, so only the true case needs setting here.
					if (_tagToCheck.get(tag)) cb.setChecked(true);
					layout.addView(cb);
					
					DetailNormalTagView imgView = new DetailNormalTagView(context);
					imgView.setTag(TAG_IMAGE_TAG);
					imgView.setLayoutParams(new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1));
					imgView.setText(getTagId(tag));
					imgView.setBackgroundResource(CabinetUtils.getTagButtonImageID((int)getTagColor(tag)));
					imgView.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
					imgView.setClickable(false);
					layout.addView(imgView);

					
					TextView imgTopLine = new TextView(context);
					imgTopLine.setTag(TAG_TOP_TAG);
					imgTopLine.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					imgTopLine.setGravity(Gravity.CENTER_VERTICAL);
					imgTopLine.setBackgroundResource(CabinetUtils.getTagTopImageID((int)getTagColor(tag)));

					layout.addView(imgTopLine);
					layout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);
					convertView = layout;
				}
				else {
					// A recycled row still shows its previous tag, so check state, label and both
					// backgrounds are all reset for the new tag.
					CheckBox cb = (CheckBox)convertView.findViewWithTag(CHECKBOX_TAG);
					if (_tagToCheck.get(tag)) cb.setChecked(true);
					else cb.setChecked(false);
					
					DetailNormalTagView imgView = (DetailNormalTagView)convertView.findViewWithTag(TAG_IMAGE_TAG);
					imgView.setText(getTagName(tag));
					imgView.setBackgroundResource(CabinetUtils.getTagButtonImageID((int)getTagColor(tag)));
					imgView.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
					
					TextView imgTopLine = (TextView)convertView.findViewWithTag(TAG_TOP_TAG);
					imgTopLine.setBackgroundResource(CabinetUtils.getTagTopImageID((int)getTagColor(tag)));
				}
				return convertView;
			}
        };
    	    	
        view.setAdapter(_adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Object tag = _tags.get(position);
				// The stored state is toggled first and then copied onto the row's checkbox, which
				// itself ignores clicks.
				_tagToCheck.put(tag, _tagToCheck.get(tag) ? false : true);
				
				CheckBox cb = (CheckBox)v.findViewWithTag(CHECKBOX_TAG);
				if (_tagToCheck.get(tag)) cb.setChecked(true);
				else cb.setChecked(false);
			}
        });
        
		return dialog;
	}
    public void onDestroyView() {
    	super.onDestroyView();

    	// save.
    	if(_searchTagText != null) {
            // Kept so that a view rebuilt on this instance gets the same filter text back.
            _searchString = _searchTagText.getText().toString();
        }
    }
    @Override
    public void onDone(View v) {

        // With nothing checked, the existing search condition is left as it is. Otherwise the
        // checked tag IDs are collected in HashMap order, not list order, and replace it.
        if (_tagToCheck.containsValue(true)) {
            ArrayList<Object> tags = new ArrayList<Object>();
            for (Object tag : _tagToCheck.keySet()) {
                if (_tagToCheck.get(tag)) {
                    tags.add(getTagId(tag));
                }
            }
            MainActivity.setSearchCondition(tags, null, null, false);
        }
    	super.onDone(v);
    }

	private void searchTagProc(String searchword) {

		ArrayList<Object> tagList = null;
		// An empty or null word shows every tag. Otherwise matching is a case-insensitive
		// substring test: the word "ab" keeps a tag named "Tab" but not "Bat".
		if (searchword == null || searchword.length() == 0){
			tagList = _alltags;																		// 検索文字列が無い場合は、すべてのタグを表示する
		} else {
			tagList = new ArrayList<Object>();
			int sz = _alltags.size();
			for (int i = 0; i < sz; i++) {															// 各タグ情報の名前で検索
				Object tag = _alltags.get(i);
				if (getTagName(tag).toUpperCase().indexOf(searchword.toUpperCase()) != -1) {
					tagList.add(tag);																// 検索文字列を含むタグを追加
				}
			}
		}
		
		// Items are removed from the last one down so each index stays valid while the list
		// shrinks. This empties _tags, not _alltags.
		for (int i = _adapter.getCount(); i > 0; i--) {
			_adapter.remove(_adapter.getItem(i-1));													// 現在表示されているリストをクリア
		}
		for (int i = 0, sz = tagList.size(); i < sz; i++) {
			_adapter.add(tagList.get(i));															// 新しいリストを追加
		}
		_adapter.notifyDataSetChanged();															// 更新
	}


	// タグ情報判別用関数群
	static String getTagId(Object tagInfo) {
		// The ID is the bean's name, so getTagId and getTagName give the same text for a
		// DvmTagBean; any other type gives null.
		if (tagInfo instanceof DvmTagBean) {
			return ((DvmTagBean)tagInfo).getName();		// TAGIDがない 代わりに名前を返す
		} else {
			return null;
		}
	}
	static long getTagColor(Object tagInfo) {
		if (tagInfo instanceof DvmTagBean) {
			// The color is read as an int; any value that is not a DvmTagBean gives 0.
			return ((DvmTagBean)tagInfo).getColor().intValue();
		} else {
			return 0L;
		}
	}
	static String getTagName(Object tagInfo) {
		if (tagInfo instanceof DvmTagBean) {
			return ((DvmTagBean)tagInfo).getName();
		} else {
			return null;
		}
	}
}
