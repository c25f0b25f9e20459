/*
 * Shows every tag of the current document's drive as a checkable list, with a search box that
 * filters it and a button that opens EntryTag to register a new tag. _sysAllTags holds the full
 * fetched list. _sysTags is the list backing _adapter, so filtering and refreshing rewrite it
 * through the adapter. _tagToCheck maps each tag name to its checked state and is the one record
 * of selection across filtering, rotation and tag creation. The caller passes the document's tag
 * names in with setTagIds before showing, and reads the checked names back with getTagIds after
 * onDone.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * ドキュメントの情報：タグリスト-シートダイアログ
 *
 */
public class DocumentInfoTagList extends UiDialog {
	
	/**
	 * Backing list of _adapter: ArrayAdapter add, remove and clear change this same list, so
	 * getView and the click handler can index it by list position.
	 */
	private List<DvmTagBean> _sysTags;
	/**
	 * Unfiltered copy of the drive's tags, rebuilt by setSysAllTags; searchTagProc always filters
	 * from this list, never from _sysTags.
	 */
	private List<DvmTagBean> _sysAllTags;
	private ArrayAdapter<DvmTagBean> _adapter;
	private HashMap<String, Boolean> _tagToCheck;	// タグの名前をキーに持ち、チェックの状態を値に持つmap
	/**
	 * Tag names, not ids: onCreateDialog compares them with getName() and onDone fills the list
	 * with map keys; null means no document tags were supplied.
	 */
	private ArrayList<Object> _tagIds;	

	/**
	 * ダイアログ生成.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// システムからタグ一覧を再取得→再構築
		setSysAllTags();
		// Starts unfiltered; a copy, so later adapter edits leave _sysAllTags intact.
		_sysTags = new ArrayList<DvmTagBean>(_sysAllTags);

		// After recreation the saved map is used as is, so checks the user changed survive instead
		// of being reset from _tagIds.
		if(savedInstanceState != null){
			_tagToCheck = getTagToCheck(savedInstanceState);
		} else {
			try {			
				_tagToCheck = new HashMap<String, Boolean>();
				// Every fetched tag gets an entry, so getView and the click handler can unbox
				// _tagToCheck.get(name) for any listed tag; for example tags A, B with _tagIds =
				// [B] gives {A=false, B=true}.
				for(int i =0; i< _sysTags.size(); i++){
					DvmTagBean t = _sysTags.get(i);
					// チェック状態をセットする
					if(_tagIds != null) {	// ドキュメントに紐づく情報がある場合、それを溜めたものを用いてチェックをセット
						_tagToCheck.put(t.getName(), _tagIds.contains(t.getName()));
					} else {
						_tagToCheck.put(t.getName(), false);
					}
				}
			} catch (CmException e) {
				// The map keeps whatever entries were added before the failure.
				CmLog.error(e, "[DocumentInfo] :: ERROR onCreateDialog:");
		}
		}
		
		// The layout and title ids must be set before the base class builds the dialog.
		mViewId = R.layout.dialog_doc_info_tag_list;
		mTitleId = R.string.Editor_NoteInfo_TagInfo_Title;
		
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		Context context = NtEditorWindowController.getCurrentActivity().getApplicationContext();
		
		
		// テキスト/未入力時 入力サジェスト
		EditText et = (EditText) dlg.findViewById(R.id.Tag_SearchText);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				// Filters on every edit, including deleting back to empty, which restores the full
				// list.
				searchTagProc(text.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence txt, int start, int count, int after) {
				//何もしない
			}
			@Override
			public void onTextChanged(CharSequence txt, int start, int before, int count) {
				//何もしない
			}			
		});
		
		// 新規タグを登録ボタン
		UiButton newTagBtn = (UiButton) dlg.findViewById(R.id.dlg_docinfo_new_tag_btn);
		newTagBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Null means a new tag, not an edit of an existing one.
				showEntryTagDialog(null);
			}
		});

		// タグリスト生成
		ListView listView = (ListView) dlg.findViewById(R.id.dlg_docinfo_tag_list_view);
		listView.setDividerHeight(0);
		listView.setClickable(true);
		listView.setAdapter(_adapter = new ArrayAdapter<DvmTagBean>(getActivity(), 0, _sysTags) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Rows are built in code once and reused; the ViewHolder on the tag avoids looking
				// up child views again on recycle.
				if (convertView == null) {
					LinearLayout layout = new LinearLayout(context);
					convertView = layout;
					layout.setOrientation(LinearLayout.HORIZONTAL);
					// 余白
					layout.setPadding(
							CabinetDef.TAG_LIST_PADDING_SIZE,
							CabinetDef.TAG_LIST_PADDING_SIZE, 
							CabinetDef.TAG_LIST_PADDING_SIZE, 
							0);
					// チェックボックス
					CheckBox checkBox = new CheckBox(context);
					checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
					checkBox.setGravity(Gravity.TOP);
					// The checkbox takes no clicks or focus, so a tap anywhere on the row reaches
					// the list's item click listener, which owns the toggle.
					checkBox.setClickable(false);
					checkBox.setFocusable(false);
					layout.addView(checkBox);
					// タグ画像
					TextView tagImage = new TextView(context);
					// Width 0 with weight 1 lets the label fill the space left by the checkbox and
					// the top strip, ending in an ellipsis on one line.
					tagImage.setLayoutParams(
							new LinearLayout.LayoutParams(
									0,
									CabinetDef.TAG_LIST_ICON_SIZE, 
									1.0f));
					tagImage.setGravity(Gravity.CENTER_VERTICAL);
					tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
					tagImage.setEllipsize(TextUtils.TruncateAt.END);
					tagImage.setLines(1);
					layout.addView(tagImage);
					// タグ上辺
					TextView tagTop = new TextView(context);
					tagTop.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							CabinetDef.TAG_LIST_ICON_SIZE));
					tagTop.setGravity(Gravity.CENTER_VERTICAL);
					layout.addView(tagTop);
					// holderを生成
					holder = new ViewHolder();
					holder._checkBox = checkBox;
					holder._tagImage = tagImage;
					holder._tagTop = tagTop;
					// holderをconvertViewにセット
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder)convertView.getTag();
				}
				// tagList取得
				
				DvmTagBean t = _sysTags.get(position);
				
				// チェック状態を取得
				boolean	check = _tagToCheck.get(t.getName());
				// The state is set on every bind because a recycled row still shows the previous
				// tag's check.
				holder._checkBox.setChecked(check);
				
				// 名称設定
				holder._tagImage.setText(t.getName());
				// 名称色設定
				holder._tagImage.setTextColor(Color.rgb(0, 0, 0));
				{
					// タグ画像を設定
					holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(t.getColor()));
					// Padding is set again after the background, because a background resource can
					// carry its own padding and replace what was set before.
					holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
					// タグ上辺画像を設定
					holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(t.getColor()));
				}
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DvmTagBean t = _sysTags.get(position);
				boolean	check = _tagToCheck.get(t.getName());
				// Only the map is the source of truth; the visible row is updated directly,
				// avoiding a full list refresh.
				check = !check;
				_tagToCheck.put(t.getName(), check);	// チェックを反転
				// Child views exist only for visible rows, so the adapter position is turned into
				// a child index; for example position 12 with first visible 10 gives child 2, and
				// an off-screen row is left for getView to draw.
				int vpos = position - parent.getFirstVisiblePosition();
				if (vpos >= 0 && vpos < parent.getChildCount()) {
					ViewHolder holder = (ViewHolder)parent.getChildAt(vpos).getTag();
					holder._checkBox.setChecked(check);
				}
			}
		});
		// An empty selector draws nothing, so tapping a row shows no highlight and only the
		// checkbox shows the selection.
		listView.setSelector(new StateListDrawable());
		
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// HashMap is Serializable, which lets the whole selection be restored in onCreateDialog.
		outState.putSerializable("HashMap", _tagToCheck);
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	@Override
	public void onDone(View view) {
		// Replaced on every done, so tags the user unchecked drop out; if nothing is checked the
		// result is an empty list, not null.
		_tagIds = new ArrayList<Object>();
		
		if(_tagToCheck.containsValue(true)) {
			for(String key : _tagToCheck.keySet()) {
				if(_tagToCheck.get(key)){
					_tagIds.add(key);
				}
			}
		}
		super.onDone(view);
	}
	
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}
	
	public ArrayList<Object> getTagIds() {
		return _tagIds;
	}
	
	public void setTagIds(ArrayList<Object> tagIds) {
		_tagIds = tagIds;
	}
	
	/*
	 * 新規タグダイアログ生成
	 */
	private void showEntryTagDialog(DvmTagBean tag) {
		// Stops a second EntryTag dialog from opening on a quick double tap.
		if (getFragmentManager().findFragmentByTag("EntryTag") != null) {
			return;
		}
		ArrayList<DvmTagBean> sysTags = new ArrayList<DvmTagBean>(_sysTags);
		final EntryTag dlg = new EntryTag(null, tag, sysTags);
		dlg.setReconstructDialogFlag(true);
		dlg.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean done) {
				
				if (done == true) {
					// The adapter is refilled from the tag list returned by EntryTag, and
					// _sysAllTags is refetched so later searches include the new tag.
					ArrayList<DvmTagBean> sysTags = dlg.getTagList();
					
					// アダプタに登録されているタグをクリア
					_adapter.clear();
					
					// システムから再取得して画面を最新の状態にする
					_adapter.addAll(sysTags);
					setSysAllTags();
					
					// Must run after the adapter refill, because it walks _sysTags, which the
					// refill has just rewritten.
					updateTags();
					
					_adapter.notifyDataSetChanged();
				}
			}});
		dlg.show(getFragmentManager(), "EntryTag");
	}

	/*
	 * チェック状態を引き継ぐ
	 */
	private void updateTags() {
		HashMap <String,Boolean> newMap = new HashMap <String,Boolean>();
		
		for (int i = 0, l = _sysTags.size(); i < l; i++) {
			DvmTagBean t = _sysTags.get(i);
			Boolean	check = _tagToCheck.get(t.getName());	// チェックされているかを取得
			// Tags new to the list have no entry and start unchecked; tags that are gone lose
			// their entry.
			if(check != null && check) {
				// 入れなおし
				newMap.put(t.getName(), true);
			} else {
				newMap.put(t.getName(), false);
			}
		}
		_tagToCheck = newMap;
	}
	
	/*
	 * テキスト入力時のタグサジェスト
	 */
	private void searchTagProc(String searchName) {

		List<DvmTagBean> _searchData;
		// An empty query shows every tag; otherwise matching ignores case, so "ab" matches both
		// "Abc" and "xAB".
		if(searchName == null || searchName.length() == 0){
			_searchData = _sysAllTags;
		} else {
			_searchData = new ArrayList<DvmTagBean>();
			// 名前に検索文字列を含むタグを抽出（大文字小文字を区別しない）
			for (int i = 0, l = _sysAllTags.size(); i < l; i++) {
				DvmTagBean t = _sysAllTags.get(i);
				if(t.getName().toUpperCase().indexOf(searchName.toUpperCase()) != -1){
					_searchData.add(t);
				}
			}
		}
		// Items are removed one by one from the end until none remain, then the matches are added,
		// so the same _sysTags list object stays in the adapter.
		int c = _adapter.getCount();
		while (c > 0){
			DvmTagBean t = _adapter.getItem(c-1);	// 配列から削除
			_adapter.remove(t);			
			c = _adapter.getCount();
		}
		for (int i = 0, l = _searchData.size(); i < l; i++) {
			DvmTagBean t = _searchData.get(i);
			_adapter.add(t);
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		// チェックボックス
		public CheckBox _checkBox;
		// タグ画像
		public TextView _tagImage;
		// タグ上辺
		public TextView _tagTop;
	}

	/*
	 * 保存していたhashmapを取得
	 */
	private HashMap<String, Boolean> getTagToCheck(Bundle savedInstanceState) {
		// Returns null if nothing was saved under this key.
		return (HashMap<String, Boolean>) savedInstanceState.getSerializable("HashMap");
	}
	
	/*
	 * システムからdvmタグリストを取得設定
	 */
	private void setSysAllTags(){
		
		// システムからタグ一覧を再取得→再構築
		NtDocument document;
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		document = controller.getDocument();
		// With no open document the null drive id is passed on to DvmUtil.
		String driveID = (document != null) ? document.getDriveID() : null;
		List<DvmTagBean> sysTags = DvmUtil.sdDocumentManager(driveID).getTagList();
		
		_sysAllTags = new ArrayList<DvmTagBean>();
		for (DvmTagBean t: sysTags) {
			// Each tag is rebuilt from name and color only, so this dialog's list holds its own
			// bean objects.
			_sysAllTags.add(DvmTagBean.beanWithTagName(t.getName(),t.getColor()));
		}
		
	}
}
