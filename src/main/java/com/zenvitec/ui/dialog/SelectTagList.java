/*
 * Shows the drive's tags as a checkable list for one document, lets the user filter them by a
 * search word or add tags through an EntryTag dialog, and on done sends the ticked tag names to
 * the document. The constructor loads the tag list and the document's current tag names from the
 * drive's document manager and fills _tagToCheck, which maps each tag bean to its tick state. Row
 * binding, the click toggle, updateTags and onDone all read or write that one map. Filtering
 * rebuilds the adapter's contents from _alltags, while getView and the click listener look rows up
 * by position in _tags.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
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

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectTagList extends UiDialog  {

	/**
	 * _tags holds the rows on screen and _alltags is the unfiltered list that search picks from;
	 * both start with the same bean objects, so a bean from either finds its entry in _tagToCheck.
	 */
	private ArrayList<DvmTagBean> _tags;
	private ArrayList<DvmTagBean> _alltags;
	/**
	 * Every bean in _tags gets an entry here, both at construction and in updateTags.
	 */
	private HashMap<DvmTagBean, Boolean> _tagToCheck;
	private String _docID;
	private String _driveID;
	ArrayAdapter<DvmTagBean> _adapter;
	private EditText _searchTagText;
	/**
	 * Keeps the search field's text across onDestroyView so it can be written back when this
	 * instance builds its dialog views again.
	 */
	private String _searchString;
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor; the fields then
	 * stay null, and onCreateDialog returns before touching them because saved state is present.
	 */
	public SelectTagList() {
	}
	public SelectTagList(final String pDocID, final String pDriveID) {
		super();
		_docID = pDocID;
		_driveID = pDriveID;
		SdDriveDocumentManager manager = DvmUtil.sdDocumentManager(pDriveID);
		List<DvmTagBean> allTags = manager.getTagList();

		_alltags = new ArrayList<DvmTagBean>();
		for (DvmTagBean t : allTags) {
			// Each tag is rebuilt as a new bean from its name and color, so the dialog works on
			// its own objects rather than the manager's.
			_alltags.add(DvmTagBean.beanWithTagName(t.getName(), t.getColor()));
		}
		// _tags is a second list over the same beans, so filtering it never removes anything from
		// _alltags.
		_tags = new ArrayList<DvmTagBean>(_alltags);
		
		try {
			List<String> ll = manager.getTagNameListForDocument(_docID);
			ArrayList<String> doctags = new ArrayList<String>();
			for (String t : ll) {
				doctags.add(t);
			}
			_tagToCheck = new HashMap<DvmTagBean, Boolean>();
			// A tag is ticked when its name is among the document's tag names; with tags Work and
			// Home and document names [Work], Work maps to true and Home to false.
			for (int i=0; i<_tags.size(); i++) {
				DvmTagBean tagBean = _tags.get(i);
				_tagToCheck.put(tagBean, doctags.contains(tagBean.getName()));
			}
		}catch (CmException e) {
			// If the name lookup fails, every tag starts unticked.
			CmLog.error(e, "[SelectTagList] :: ERROR SelectTagList:");
			_tagToCheck = new HashMap<DvmTagBean, Boolean>();
			for (DvmTagBean tagBean : _tags) {
				_tagToCheck.put(tagBean, false);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_select_tag_list;
		mTitleId = R.string.Editor_NoteInfo_TagInfo_Title;
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Nothing to do if dialog is re-created
			return dialog;
		}
		
		final Context context = getActivity();
		
		UiButton but = (UiButton) dialog.findViewById(R.id.cabinet_newtag_btn);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEntryTagDialog(null);
			}
		});

		_searchTagText = (EditText) dialog.findViewById(R.id.Tag_SearchText);
		if (_searchTagText != null) {
			if(_searchString != null){
				// The saved text is set before the TextWatcher is added, so restoring it does not
				// run a filter.
				_searchTagText.setText(_searchString);
			}
			_searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);
			// Every edit reruns the filter with the whole current text.
			_searchTagText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					searchTagProc(s.toString());
				}
			});
		}

		final ListView lv = (ListView) dialog.findViewById(R.id.cabinet_select_tag_list_view);
		lv.setDividerHeight(0);
		
		// Resource id 0 is passed because getView builds every row in code and never inflates a
		// layout.
		_adapter = new ArrayAdapter<DvmTagBean>(getActivity(), 0, _tags) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					LinearLayout view = new LinearLayout(context);
					convertView = view;
					view.setOrientation(LinearLayout.HORIZONTAL);
					view.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);
					
					CheckBox childview = new CheckBox(context);
					childview.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					childview.setButtonDrawable(R.drawable.cabinet_check_box);
					childview.setGravity(Gravity.TOP);
					// The check box takes neither clicks nor focus, so a tap on the row reaches
					// the list's item click listener, which does the toggling.
					childview.setClickable(false);
					childview.setFocusable(false);
					view.addView(childview);
					
					DetailNormalTagView tagbtn = new DetailNormalTagView(context);
					// Width 0 with weight 1 lets the tag label take all the width left after the
					// check box and the trailing view.
					tagbtn.setLayoutParams(new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f));
					tagbtn.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
					view.addView(tagbtn);
					
					TextView toptag = new TextView(context);
					toptag.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					toptag.setGravity(Gravity.CENTER_VERTICAL);
					view.addView(toptag);
					
					holder = new ViewHolder();
					holder._checkBox = childview;
					holder._tagImage = tagbtn;
					holder._tagTop = toptag;
					
					// The holder in the row's tag lets a recycled row be rebound without building
					// its three views again.
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				DvmTagBean tagbean = _tags.get(position);
				holder._checkBox.setChecked(_tagToCheck.get(tagbean));
				holder._tagImage.setText(tagbean.getName());
				holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(tagbean.getColor()));
				// Padding is applied again after the background because setting a background
				// resource can replace a view's padding with the drawable's own.
				holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
				holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(tagbean.getColor()));
				
				return convertView;
			}
		};
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DvmTagBean tagbean = _tags.get(position);
                // The stored tick is flipped first; the map, not the check box, is the state that
                // onDone reads.
                final boolean check = !_tagToCheck.get(tagbean);
                _tagToCheck.put(tagbean, check);
                
                // Only a visible row is updated directly: with first visible position 5, a tap on
                // position 7 maps to child 2. Rows off screen pick up the new state from the map
                // when getView binds them.
                int listviewPosition = position - parent.getFirstVisiblePosition();
                if (listviewPosition >= 0 && listviewPosition < parent.getChildCount()) {
                	ViewHolder holder = (ViewHolder)parent.getChildAt(listviewPosition).getTag();
                	holder._checkBox.setChecked(check);
                }
			}
		});
		// An empty StateListDrawable gives the rows no pressed or selected highlight.
		lv.setSelector(new StateListDrawable());
		
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// Saves the current search text so the next onCreateDialog on this instance writes it back
		// into the field.
		if (_searchTagText != null){
			_searchString = _searchTagText.getText().toString();
		}
	}
	
	private static class ViewHolder {
		public CheckBox _checkBox;
		public DetailNormalTagView _tagImage;
		public TextView _tagTop;
	}

	private void showEntryTagDialog(final DvmTagBean pTagBean) {
		// Uses the same fragment tag that show passes below, so a second tap while EntryTag is
		// open opens nothing.
		if (getFragmentManager().findFragmentByTag("EntryTag") != null) {
			// 既に表示済み
			return;					
		}

		// EntryTag receives the current _tags; on done, the list it hands back replaces them.
		final EntryTag dlg = new EntryTag(_driveID, pTagBean, _tags);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String pResultKey, Bundle pArguments, boolean pIsDone) {
				if (pIsDone) {
					updateTags(dlg.getTagList());
					_adapter.notifyDataSetChanged();
				}
			}
		});
		dlg.show(getFragmentManager(), "EntryTag");
	}

	/**
	 * Takes pTags as the new _tags and builds a fresh tick map keyed by its beans: a bean stays
	 * ticked only if the old map held true for it, so newly added tags start unticked. _alltags is
	 * then reloaded from the manager so search also sees new tags; a CmException during that
	 * reload leaves the previous _alltags in place.
	 */
	private void updateTags(ArrayList<DvmTagBean> pTags) {
		_tags = pTags;
		
		HashMap<DvmTagBean, Boolean> newMap = new HashMap<DvmTagBean, Boolean>();
		for (int i=0,n=_tags.size(); i<n; i++) {
			DvmTagBean tag = _tags.get(i);
			Boolean checked = _tagToCheck.get(tag);
			if (checked != null && checked.booleanValue()) {
				newMap.put(tag, true);
			} else {
				newMap.put(tag, false);
			}
		}
		_tagToCheck = newMap;
		SdDriveDocumentManager manager = DvmUtil.sdDocumentManager(_driveID);
		try {
			List<DvmTagBean> allTags = manager.getTagList();
			_alltags = new ArrayList<DvmTagBean>();
			for (DvmTagBean t : allTags) {
				_alltags.add(DvmTagBean.beanWithTagName(t.getName(), t.getColor()));
			}
		}catch (CmException e){
			
		}
	}
	
	@Override
	public void onDone(View v) {
		// Iteration follows the HashMap, so the names come out in no particular order, not in list
		// order.
		ArrayList<String> tags = new ArrayList<String>();
		
		for (DvmTagBean t : _tagToCheck.keySet()) {
			if (_tagToCheck.get(t) == true) {
				tags.add(t.getName());
			}
		}
		ArrayList<String> newTags = new ArrayList<String>();
		for (String s : tags) {
			newTags.add(s);
		}
		
		SdDriveDocumentManager manager = DvmUtil.sdDocumentManager(_driveID);
		// The whole ticked set is sent, including tags already on the document. The success block
		// does nothing, and the failure block reports the error through CabinetUtils.
		manager.setTagToDocument(_docID, newTags,new SdSuccessBlock() {
			@Override
			public Void call() {
				return null;
			}
		} , new SdFailureBlock() {

			@Override
			public Void call() {
				CabinetUtils.sdErrorAnalize(getActivity(), getArgument());
				return null;
			}
		});
		super.onDone(v);
	}
	
	/**
	 * Case-insensitive substring match against _alltags; a null or empty word shows every tag. For
	 * example, the word "wo" keeps Work and Network but not Home.
	 */
	private void searchTagProc(String pWord)
	{
		//  キーワード検索
		ArrayList<DvmTagBean> tags = null;
		if (pWord == null || pWord.length() == 0) {
			tags = _alltags;
		}
		else {
			tags = new ArrayList<DvmTagBean>();
			int tagscount = _alltags.size();
			for (int i = 0; i < tagscount; i++) {
				DvmTagBean tag = _alltags.get(i);
				if (tag.getName().toUpperCase().indexOf(pWord.toUpperCase()) != -1) {
					tags.add(tag);
				}
			}
		}
		// The adapter holds the list it was created with, so these removals and adds change that
		// list in place. Items are removed from the last index down so each getItem index still
		// points at an item that has not shifted, and the matches are then added in _alltags
		// order.
		int count = _adapter.getCount();
		for (int i = count; i > 0; i--) {
			_adapter.remove(_adapter.getItem(i - 1));
		}
		int tagscount = tags.size();
		for (int i = 0; i< tagscount; i++) {
			_adapter.add(tags.get(i));
		}
		_adapter.notifyDataSetChanged();
	}
}
