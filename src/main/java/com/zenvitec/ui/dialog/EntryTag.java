/*
 * Dialog that creates a tag or changes an existing tag's name and colour on one drive. The
 * constructor takes the drive id, the target tag (null means a new tag) and the caller's tag list,
 * and fills ten colour ids, 0 to 9, which also serve as list positions. onCreateDialog builds the
 * colour rows with a checkbox bound to _selected, and selectTag moves that check. onDone validates
 * the name and gets the drive's SD document manager. It then updates the colour, creates the tag
 * or renames it, and records any failure through SdFailureBlock. On success it edits the caller's
 * list in place and shows any recorded error at the end.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.dvm.impl.DvmZenvitecCloudDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * タグ作成・タグ変更ダイアログです.<br>
 *
 * 新規作成またはタグの色・名前の変更に利用をします.
 *
 */
public class EntryTag extends UiDialog {

	/** 選択されたタグの色種別ID. */
	private int _selected = 0;
	/**
	 * When false and a saved state exists, onCreateDialog returns the bare dialog without filling
	 * or wiring its views.
	 */
	private boolean _isReconstructDialogFlag = false;
	/**
	 * Filled by onDestroyView and put back into the edit box when the view is rebuilt, so the
	 * user's text survives.
	 */
	private String _tagNameString;
	private ListView _tagListView;
	private String _driveID;
	private DvmTagBean _targetTagInfo;
	private EditText _editText;
	/**
	 * The caller's list, changed in place by onDone: new tags go in at index 0, and a renamed tag
	 * stays at its old index.
	 */
	private ArrayList<DvmTagBean> _parentTagList;
	/**
	 * Holds 0..9, so a row's position equals its colour id; _selected therefore serves as both.
	 */
	private ArrayList<Integer>_tagColors;
	ArrayAdapter<Integer> _adapter;
	
	private static class ViewHolder {
		public CheckBox _checkBox;
		public TextView _tagImage;
		public TextView _tagTop;
	}

	/**
	 * Only _selected is set here; the drive id, target, colour list and tag list stay null.
	 */
	public EntryTag(){
		_selected = 0;
	}

	public EntryTag(String driveID, DvmTagBean target, ArrayList<DvmTagBean> taglist){
		_driveID = driveID;
		_targetTagInfo = target;
		if(_targetTagInfo != null){
			// Because colour ids equal positions, the target's colour is also the row that starts
			// checked.
			_selected = (_targetTagInfo.getColor()).intValue();
		}
		_tagColors = new ArrayList<Integer>();
		for (int i = 0; i < 10; i ++) {
			_tagColors.add(i);
		}
		_parentTagList = taglist;
	}
	
	public void setReconstructDialogFlag(boolean isReconstructDialogFlag){
		_isReconstructDialogFlag = isReconstructDialogFlag;
	}
	
	public ArrayList<DvmTagBean> getTagList(){
		return _parentTagList;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_entry_tag;
		if(_targetTagInfo != null){
			mTitleId = R.string.TagList_Title;
		}else{
			mTitleId = R.string.Cabinet_NewTag_Title;
		}
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		if(savedInstanceState != null && !_isReconstructDialogFlag){
			return dialog;
		}

		final Context context = this.getActivity();

		_editText = (EditText)dialog.findViewById(R.id.EntryTag_EditText);
		if(_targetTagInfo != null){
			_editText.setText(_targetTagInfo.getName());
			_editText.setSelection(_targetTagInfo.getName().length());
		}
		// The saved text overrides the target's name, so edits made before the view was destroyed
		// are kept.
		if(_tagNameString != null){
			_editText.setText(_tagNameString);
		}
		_tagListView = (ListView) dialog.findViewById(R.id.cabinet_entry_tag_view);

		_tagListView.setDividerHeight(0);
		_adapter = new ArrayAdapter<Integer>(getActivity(), 0, _tagColors ) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;

				// Rows are built once and reused; on reuse only the check state and images are
				// rebound.
				if (convertView == null) {

					// アイテム全体のView作成
					final LinearLayout tagItemView = new LinearLayout(context);
					convertView = tagItemView;
					tagItemView.setOrientation(LinearLayout.HORIZONTAL);
					tagItemView.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);


					// チェックボックスの追加
					final CheckBox checkbox = new CheckBox(context);
					checkbox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					checkbox.setButtonDrawable(R.drawable.cabinet_check_box);
					checkbox.setGravity(Gravity.TOP);
					// With clicks and focus disabled, taps fall through to the list's item click
					// listener.
					checkbox.setClickable(false);
					checkbox.setFocusable(false);	// タップ操作無効
					tagItemView.addView(checkbox);

					// タグのアイコン画像の追加
					TextView tagImage = new TextView(context);
					// Zero width with weight 1 lets the label take all the width the other views
					// leave.
					tagImage.setLayoutParams(new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1));
					tagImage.setGravity(Gravity.CENTER_VERTICAL);
					tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
					tagImage.setEllipsize(TextUtils.TruncateAt.END);
					tagImage.setLines(1);
					tagItemView.addView(tagImage);

					// タグの上辺画像の追加
					TextView tagTop = new TextView(context);
					tagTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					tagTop.setGravity(Gravity.CENTER_VERTICAL);
					tagItemView.addView(tagTop);

					holder = new ViewHolder();
					holder._checkBox = checkbox;
					holder._tagImage = tagImage;
					holder._tagTop = tagTop;

					convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The check is set from _selected on every bind, so a reused row never keeps an
				// old check.
				holder._checkBox.setChecked((_selected==position)?true:false);

				int tagIdx = _tagColors.get(position);

				// タグのアイコン画像を設定
				holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(tagIdx));
				holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
				
				// タグの上辺画像を設定
				holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(tagIdx));

				return convertView;
			}
		};
		_tagListView.setAdapter(_adapter);

		// タグリスト選択時の処理
		_tagListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectTag(parent, view, position);
			}
		});

		// An empty StateListDrawable replaces the list's default highlight.
		_tagListView.setSelector(new StateListDrawable());

		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(_editText != null){
			_tagNameString = _editText.getText().toString();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(Key_ReconstructDialogFlag, _isReconstructDialogFlag);
	}
	
	/**
	 * 指定位置のタグアイコンを選択状態にする.
	 * @param parent リストを保持している親Viewのインスタンス
	 * @param view	 選択されたアイテムのViewインスタンス
	 * @param pos	 選択された位置
	 */
	private void selectTag(AdapterView<?> parent, View view, int pos) {

		// 前回選択位置のリストアイテムのチェックをクリアする
		int listPos = _selected - parent.getFirstVisiblePosition();
		if (listPos >= 0 && listPos < parent.getChildCount()) {
			ViewHolder holder = (ViewHolder) parent.getChildAt(listPos).getTag();
			holder._checkBox.setChecked(false);
		}

		// 選択位置のリストアイテムのチェックをオンにする
		_selected = pos;
		ViewHolder holder = (ViewHolder) view.getTag();
		holder._checkBox.setChecked(true);

	}

	@Override
	public void onDone(View view) {
		// Returning before super.onDone keeps the dialog open on invalid input.
		if(isInputCheck() == false) {
			return;
		}
		
		DvmDocumentManager dvmdm = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID);
		SdDriveDocumentManager sddm = null;
		// Only a cloud document manager supplies an SD manager; for any other drive this returns
		// and the dialog stays open.
		if (dvmdm instanceof DvmZenvitecCloudDocumentManager){
			DvmZenvitecCloudDocumentManager dvm = (DvmZenvitecCloudDocumentManager)dvmdm;
			sddm = dvm.sdDocumentManager();
		}
		if(sddm == null){
			return;
		}

		// A final holder lets the anonymous failure blocks record an error; null means no failure
		// was recorded.
		final SdValue<SdError> sdError = new SdValue<SdError>(null);
		
		try{
			// タグ名文字列を取得する
			String locString = _editText.getText().toString();

			// Same name on an existing tag means a colour-only update; the target bean's colour is
			// changed in place, and that bean is the one in the caller's list.
			if(_targetTagInfo != null && locString.equals(_targetTagInfo.getName())) {
				_targetTagInfo.setColor(_selected);

				sddm.updateTag( DvmTagBean.beanWithTagName(_targetTagInfo.getName(), _targetTagInfo.getColor().intValue()),
								null,
				                new SdFailureBlock() {

									@Override
									public Void call() throws Exception {
										sdError.setValue((SdError)this.getArgument());
										return null;
									}
			});



				if(sdError.getValue() == null) {
				}
			}
			else{
				// 入力された情報からタグ情報作成
				DvmTagBean locDvmTag = DvmTagBean.beanWithTagName(locString, _selected);
				
				// A null target means create; on success the stored tag is fetched back and placed
				// at the head of the list.
				if (_targetTagInfo == null) {

					sddm.createTag(DvmTagBean.beanWithTagName(locDvmTag.getName(), locDvmTag.getColor().intValue()), null,
					                   new SdFailureBlock() {

										@Override
										public Void call() throws Exception {
											sdError.setValue((SdError)this.getArgument());
											return null;
										}
					});

					if(sdError.getValue() == null) {

						DvmTagBean tempDvm = sddm.getTag(locString);
						locDvmTag = DvmTagBean.beanWithTagName(tempDvm.getName(), tempDvm.getColor());
						_parentTagList.add(0, locDvmTag);
					}

				}
				else{

					// A rename also applies the selected colour.
					sddm.reNameTag(	_targetTagInfo.getName(),
					                   locString,
					                   _selected,
					                   null,
					                   new SdFailureBlock() {

										@Override
										public Void call() throws Exception {
											sdError.setValue((SdError)this.getArgument());
											return null;
										}
					});

					// 現在選択されたタグを変更した場合の処理
					if(sdError.getValue() == null) {

						// If the folder being shown is on this drive and its path includes the old
						// tag name, the path is rebuilt with the new name and set again as the
						// current folder.
						CabinetTreeItem currentItem = FolderTreeViewFragment.getCurrentFolder();
						if(currentItem != null && SdUtils.isSameDrive(_driveID, currentItem.getDriveId())) {

							List<String> reflectCurrentTags = SdUtils.tagsFromPath(currentItem.getAbsPath());
							if(reflectCurrentTags.contains(_targetTagInfo.getName())) {

								List<String> replaced = SdUtils.replaceTagFromTags(reflectCurrentTags, _targetTagInfo.getName(), locString);

								FolderTreeViewFragment.setCurrentFolder(getActivity(), CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(replaced), _driveID));
							}
						}
						// The target must be in _parentTagList, since its index is reused to put
						// the renamed bean back in the same place.
						int index = _parentTagList.indexOf(_targetTagInfo);
						_parentTagList.remove(_targetTagInfo);
						
						DvmTagBean tempDvm = sddm.getTag(locString);
						locDvmTag = DvmTagBean.beanWithTagName(tempDvm.getName(), tempDvm.getColor());
						_parentTagList.add(index, locDvmTag);
					}

				}
			}

			// A single error display serves all three branches.
			if(sdError.getValue() != null) {
				CabinetUtils.sdErrorAnalize(getActivity(), sdError.getValue());
			}
		}catch (CmException e){
			// A CmException is only logged; the dialog still closes through super.onDone.
			CmLog.error(e, "[EntryTag] :: ERROR onDone:");
		}
		super.onDone(view);
	}
	
	
	/**
	 * Object型のListをString型のListに変換します.
	 * @param objectList 入力元Object型List
	 * @return Stringに変換したList
	 */
	private List<String> objectsToStrings(List<Object> objectList) {
		List<String> nameList = new ArrayList<String>();
		if(objectList != null) {
			// Every element must be a String; a null list gives an empty result.
			for(String str : (List<String>)(List)objectList) {
				nameList.add(str);
			}
		}
		return nameList;
	}
	
	/**
	 * 入力チェック.
	 * タグ名入力としての条件に合致するかを確認します.
	 * エラーの場合にはエラーメッセージダイアログを表示します.
	 * @return 正常性チェック結果 true: 正常 / false: 異常
	 */
	private boolean isInputCheck() {
		String tagName = _editText.getText().toString();
		// An empty name shows a message and fails the check.
		if(tagName == null || tagName.length() == 0) {
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_Msg_Error_Input_Tag_Name));
			return false;
		} else {
			// Each character in this set is checked in turn, and the ones found are joined for the
			// message; for example, "a/b*" gives 「/」,「*」.
			String erroValField = "?\\/:*?\"<>|";
			boolean checkFlg = true;
			String erroValResult = "";
			for(int i = 0; i < erroValField.length(); i ++) {
				String current = erroValField.substring(i, i+1);
				if(tagName.contains(current)) {
					checkFlg = false;
					if(erroValResult != "") {
						erroValResult += ",";
					}
					erroValResult += "「" + current + "」";
				}
			}
			if(!checkFlg) {
				CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_Tag_Msg_Check_Failed_Char) + "\n" + erroValResult);
				return false;
			}
		}
		return true;
	}
}
