/*
 * Lets the user pick an existing tag name as the name for a folder being created or renamed, with
 * a search box that filters the list. onCreateDialog loads the tag names for the CreateFolder's
 * current folder into _alltags, copies them into _tags, and shows _tags through an ArrayAdapter
 * whose rows are built in code and colored from each tag's color. Each edit of the search box
 * calls searchTagProc, which refills the adapter from _alltags; a tap writes the chosen name into
 * the CreateFolder and calls onDone. _forRename picks both the title and which tag query is used.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;

import java.util.ArrayList;

/**
 * タグの選択
 */
public class SelectTag extends UiDialog {

	/**
	 * The filtered names; it is the same list object the adapter holds, so adapter positions index
	 * into it directly.
	 */
	ArrayList<Object> _tags;

    private EditText  _searchTagText;
    /**
     * Search text kept by onDestroyView and put back into the box when this instance builds its
     * dialog again.
     */
    private String    _searchString;

    /**
     * Every tag name loaded when the dialog is built; searchTagProc filters from this list and
     * never changes it.
     */
    ArrayList<Object> _alltags;

    ArrayAdapter<Object> _adapter;

    /**
     * Stays false under the no-arg constructor, giving the create-folder title and tag query.
     */
    private boolean _forRename = false;

    //----------------------------------------------------------------------------------------
    public SelectTag() {
    }

    /**
     * Only this constructor sets _createFolder; a dialog built through the no-arg constructor, as
     * after a process restore, closes in onCreateDialog.
     */
    public SelectTag(CreateFolder createFolder, boolean forRename) {

        _createFolder = createFolder;
        _forRename = forRename;
    }
    /**
     * Receives the chosen name through setFolderName and supplies the drive id and current folder
     * the tags are read from.
     */
    private CreateFolder _createFolder;

    //----------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

		mViewId = R.layout.dialog_select_tag;
		mTitleId = _forRename ? R.string.Folder_Name_Setting_Title : R.string.Cabinet_CreateFolder_Title;
		mDone = false;

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Rebuilt after a process restore, the CreateFolder it fills in is gone: it closes at once.
		if (this._createFolder == null) {
			dismiss();
			return dialog;
		}

        final Context context = this.getActivity();

        // 検索文字列の設定
        this._searchTagText = (EditText)(dialog.findViewById(R.id.Tag_SearchText));
        if (this._searchTagText != null) {
            if (_searchString != null) {
                this._searchTagText.setText(this._searchString);
            }
            this._searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);
            this._searchTagText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Refilters on every edit using the whole current text.
                    searchTagProc(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        final ListView listView = (ListView) dialog.findViewById(R.id.cabinet_select_tag_view);
        listView.setDividerHeight(0);
        // Captured by the row-building code below to look up each tag's color.
        final SdDriveDocumentManager  sdDocMan = DvmUtil.sdDocumentManager(this._createFolder.getDriveId());

        _alltags  = new ArrayList<Object>();
        String folderNameAbsPath = this._createFolder.getCurrentFolder().getAbsPath();
        // Rename mode reads getTagsForRenameAtFolder, otherwise getTagsInFolder, both for the
        // current folder's absolute path; only the names are kept.
        for (DvmTagBean dvmTagBean : _forRename ? sdDocMan.getTagsForRenameAtFolder(folderNameAbsPath) : sdDocMan.getTagsInFolder(folderNameAbsPath)) {
            _alltags.add(dvmTagBean.getName());
        }
        // A separate copy, because filtering removes entries from the adapter's list; sharing
        // _alltags would empty the full list on the first search.
        _tags = new ArrayList<Object>(_alltags);
        // Resource id 0 is never inflated, since getView below builds every row itself.
        _adapter = new ArrayAdapter<Object>(
                this.getActivity(), 0, _tags) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                ViewHolder holder;

                if (convertView == null) {
                    // xmlのリソースは使わずコードで実装。
                    LinearLayout layout = new LinearLayout(context);
                    convertView = layout;
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE,
                            CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);

                    // Width 0 with weight 1 lets the tag view take whatever width the wrap-content
                    // label leaves.
                    DetailNormalTagView tagIV = new DetailNormalTagView(context);
                    tagIV.setLayoutParams( new LinearLayout.LayoutParams(
                            0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f));
                    tagIV.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
                    layout.addView(tagIV);

                    TextView labelTV = new TextView(context);
                    labelTV.setLayoutParams( new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
                    labelTV.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(labelTV);

                    holder = new ViewHolder();
                    holder._tagImage = tagIV;
                    holder._tagTop = labelTV;
                    // Stored on the row so a recycled row reuses its two child views instead of
                    // building new ones.
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                String tagName = (String) SelectTag.this._tags.get(position);
                // The color id selects both background images set below.
                int colorID = sdDocMan.getTag(tagName).getColor();

                holder._tagImage.setText(tagName);
                holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(colorID));
                // Padding is applied again after the background because setting a background
                // resource can replace the view's padding with the drawable's.
                holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
                holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(colorID));

                return convertView;
            }
        };

        listView.setAdapter(this._adapter);

		// リストがクリックされた時の動作を規定
        listView.setOnItemClickListener(
            new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads from _tags, so after filtering the tapped position maps to the
                    // filtered name, not to the full list.
                    String tagName = (String) SelectTag.this._tags.get(position);
                    SelectTag.this._createFolder.setFolderName(tagName);
                    SelectTag.this.onDone(null);
                }
            });

        // リストアイテムを押しても選択表示されないようにする
        StateListDrawable drawable = new StateListDrawable();
        listView.setSelector(drawable);

        return dialog;
    }

    // [Tips] 状態復元させるためonSaveInstanceState()でフラグを記録する。
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (this._searchTagText != null) {
            // Keeps the typed text before the view goes away, for onCreateDialog to restore.
            this._searchString = this._searchTagText.getText().toString();
        }
    }

    private void searchTagProc(final String fstring) {

        ArrayList<Object> find;

        // Null or empty text restores every tag.
        if (fstring == null || fstring.length() == 0) {
            find = this._alltags;
        }
        else {
            find = new ArrayList<Object>();

            int len = this._alltags.size();
            for (int i = 0; i < len; i++) {
                String tag = (String) this._alltags.get(i);
                // Case-insensitive substring match: "ar" matches "Archive" because "ARCHIVE"
                // contains "AR".
                if (tag.toUpperCase().indexOf(fstring.toUpperCase()) != -1) {
                    find.add(tag);
                }
            }
        }

        // clear the adapter.  it may contain some other things
        for (int count = this._adapter.getCount();
             count > 0;
 count--) {
            // Removes from the end by value; with duplicate names an equal earlier entry may go
            // first, but each pass removes one item, so the adapter ends empty.
            this._adapter.remove(this._adapter.getItem(count - 1));
        }

        // add all in the array into the adapter
        int len = find.size();
        // Copies into the adapter's own list, so even when find is _alltags the full list is only
        // read.
        for (int i = 0; i < len; i++) {
            this._adapter.add(find.get(i));
        }

        // Tells the list to redraw from the refilled adapter contents.
        this._adapter.notifyDataSetChanged();
    }

    /**
     * Holds the two views created for a row so getView can reach them again on recycled rows.
     */
    private static class ViewHolder {
        public DetailNormalTagView _tagImage;
        public TextView _tagTop;
    }
}
