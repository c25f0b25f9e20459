/*
 * Lets the user pick a header or footer format. Button index 0 means none, indexes 1 to 4 are
 * preset formats whose stored text is the matching format string, and index 5 is a custom text
 * typed into a HeaderFooterCustom dialog. _selectIndex and _text hold the choice: set_string seeds
 * them before the dialog is built, the radio group listener and set_customString update them, and
 * onSaveInstanceState carries them across recreation. onDone hands the dialog title id and _text
 * to the DocumentSettings fragment.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;

public class HeaderFooter extends UiDialog {
    public static final String TAG = "HeaderFooterDialog";
    /**
     * This title is shown on the dialog and is also passed, with the text, to DocumentSettings and
     * to the custom dialog; set_dlgtitleid changes it.
     */
    private int _dlgtitleid = R.string.DocumentSetting_Header;
    UiRadioGroup _group;
    UiRadioButton _custumBtn;
    private int _selectIndex = 0;
    private String _text;

    public void set_dlgtitleid(int _dlgtitleid) {
        this._dlgtitleid = _dlgtitleid;
    }

    /**
     * _nameid[k] and _styleid[k] belong to button index k + 1, so buttons 1 to 4 pair with entries
     * 0 to 3.
     */
    private int[] _nameid = {R.string.DocSetting_Style_Page1, R.string.DocSetting_Style_Page2,
            R.string.DocSetting_Style_Title, R.string.DocSetting_Style_TitleAndDate};
    private int[] _styleid = {R.string.DocSetting_Format_Page1, R.string.DocSetting_Format_Page2,
            R.string.DocSetting_Format_Title, R.string.DocSetting_Format_TitleAndDate};
    /**
     * Indexed by the same value as _selectIndex: 0 is none, 1 to 4 are the presets, and 5 is
     * custom.
     */
    private int[] _buttonid = {R.id.dlg_doc_hed_btn_0, R.id.dlg_doc_hed_btn_1, R.id.dlg_doc_hed_btn_2,
            R.id.dlg_doc_hed_btn_3, R.id.dlg_doc_hed_btn_4, R.id.dlg_doc_hed_btn_5};


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            _dlgtitleid = savedInstanceState.getInt("DialogTitleId");
            _text = savedInstanceState.getString("EditString");
            _selectIndex = savedInstanceState.getInt("SelectIndex");
        }
        mViewId = R.layout.dialog_header_footer;
        mTitleId = _dlgtitleid;

        //定型ボタンにタイトルを設定する
        Resources res  = CmUtils.getApplicationContext().getResources();
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        UiRadioButton radio;
        // Only the four preset buttons get a generated title; for example, index 2 shows the
        // second style name followed by its format string.
        for (int i = 1; i < 5; i++) {
            radio = (UiRadioButton) dialog.findViewById(_buttonid[i]);
            radio.setMainTitle(String.format("%s %s", res.getString(_nameid[i-1]), res.getString(_styleid[i-1])));
        }
        _group = (UiRadioGroup)dialog.findViewById(R.id.dlg_doc_hed_grp);
        // Checks the button for the index taken from set_string or the saved state; with neither,
        // it is button 0.
        _group.setCurrentButton(_buttonid[_selectIndex]);
        _custumBtn = (UiRadioButton) dialog.findViewById(R.id.dlg_doc_hed_btn_5);
        if ( _custumBtn != null) {
            _custumBtn.setOnClickListener(new UiRadioButton.OnClickedListener() {

                @Override
                public void onClick(int viewId) {
                    //すでに表示されている場合は処理しない
                    Fragment fragment = getFragmentManager().findFragmentByTag("HeaderFooter");
                    if (fragment != null)
                        return;
                    HeaderFooterCustom dlg= new HeaderFooterCustom();
                    //引数を設定
                    dlg.set_dlgtitleid(_dlgtitleid);
                    // Only an existing custom text is prefilled; a preset format string is not
                    // handed to the editor.
                    if (_selectIndex == 5)
                        dlg.set_text(_text);
				    dlg.show(getFragmentManager(), "HeaderFooter");
                }
            });
            if (_selectIndex == 5)
                _custumBtn.setSubTitle(_text);
        }
        _group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int idx) {
                // カスタムボタンの文字列消す（グループボタンが押されるため）
                for (int i = 0; i < _buttonid.length - 1; i++) {
                    // idx is the checked button's view id; the id of dlg_doc_hed_btn_2 sets
                    // _selectIndex to 2 and _text to the format string at _styleid[1]. The loop
                    // stops before index 5, so checking the custom button leaves both fields
                    // unchanged.
                    if (idx == _buttonid[i]) {
                        if (_selectIndex == 5 && i != 5)
                            if (_custumBtn != null)
                                _custumBtn.setSubTitle(null);
                        _selectIndex = i;
                        Resources res  = CmUtils.getApplicationContext().getResources();
                        // Index 0 clears _text, which onDone then passes on as null.
                        if (i > 0)
                            _text = res.getString(_styleid[i-1]);
                        else
                            _text = null;
                    }
                }
            }
        });
        restoreInstanceStateIfAvailable(dialog);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
            outState.putInt("DialogTitleId", _dlgtitleid);
            outState.putString("EditString", _text);
            outState.putInt("SelectIndex", _selectIndex);
            // Key_ReconstructDialogFlag marks this saved state as one the dialog is rebuilt from.
            outState.putBoolean(Key_ReconstructDialogFlag, true);
    }

    @Override
    public void onDone(View v) {
        super.onDone(v);
        // DocumentSetting画面で選ばれたものを保持する
        FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
        if (act != null) {
            DocumentSettings fr = (DocumentSettings) act.getSupportFragmentManager().findFragmentByTag(DocumentSettings.TAG);
            if (fr != null)
                fr.set_HeaderFooterString(_dlgtitleid, _text);
        }
    }

    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }

    public int get_selectIndex() {
        // 選択されているボタンを検出する
        int btnid = _group.getCurrentButton();
        // Scans all six buttons and leaves -1 when none matches; this also overwrites the stored
        // _selectIndex.
        _selectIndex = -1;
        for (int i = 0; i < _buttonid.length; i++) {
            if (btnid == _buttonid[i]) {
                _selectIndex = i;
                break;
            }
        }
        return _selectIndex;
    }

    public void set_string( String _text ) {
        // A null or empty string selects "none" and leaves _text as it was.
        if (_text == null || _text.length() == 0) {
            _selectIndex = 0;   //なしボタンを選択する
            return;
        }
        this._text = _text;
        Resources res  = CmUtils.getApplicationContext().getResources();
        // デフォルトの文字列から選択しているものを判断する
        _selectIndex = 5;   //一致しなければカスタムを選択する
        // Compares the text against the four preset format strings; a text equal to _styleid[2]
        // gives index 3, and any other text gives 5.
        for (int i = 1; i < 5; i++) {
            if(res.getString(_styleid[i-1]).equals(this._text)) {
                // 一致したものが見つかったので抜ける
                _selectIndex = i;
                break;
            }
        }
    }

    public String get_text() {
        return _text;
    }

    public void set_customString(String _text) {
        _selectIndex = 5;
        this._text = _text;
        // Needs the dialog to have been created, since _custumBtn is looked up in onCreateDialog.
        _custumBtn.setSubTitle(_text);
    }

    public void back_fromCustom() {
        // Called when the custom dialog is cancelled; it re-checks the button for _selectIndex,
        // which checking the custom button did not change.
        _group.setCurrentButton(_buttonid[_selectIndex]);
    }
}
