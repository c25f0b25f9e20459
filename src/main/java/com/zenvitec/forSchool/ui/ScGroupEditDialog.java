/*
 * A dialog that asks for a group name, used both to add a group and to rename one. The caller sets
 * the public fields before showing it. onCreateDialog picks the title and prefills the text from
 * m_prevGroupName. onDone rejects an empty name and any name in m_alreadyGroupNameList, then hands
 * the name to m_afterAction and closes.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.List;

public class ScGroupEditDialog extends UiDialog {

    public IScGroupEditDialogAfterAction m_afterAction = null;
    public List<String> m_alreadyGroupNameList = null;

    public String m_prevGroupName = null;

    EditText m_editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mViewId = R.layout.dialog_school_group_edit;
        // A null previous name means add mode; any other value means edit mode.
        mTitleId = (m_prevGroupName == null) ?
                R.string.School_GroupEditDlg_Add_Group : R.string.School_GroupEditDlg_Edit_Group;
        mV4Compatible = true;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        m_editText = (EditText)dialog.findViewById(R.id.editText);
        if(m_prevGroupName != null) {
            m_editText.setText(m_prevGroupName);
        }

        restoreInstanceStateIfAvailable(dialog);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDone(View v) {

        String newName = m_editText.getText().toString();
        // Only zero length is rejected; whitespace is not trimmed, so "  " passes.
        if(newName == null || newName.length() == 0) {
            NsCollaboUtils.showAlertMessage(R.string.School_GroupEditDlg_Msg_Error_No_Name);
            return;
        }

        if(m_alreadyGroupNameList != null) {
            for (String name : m_alreadyGroupNameList) {
                // The match is exact and case-sensitive, so "Math" and "math" both count as
                // distinct names.
                if(name.equals(newName)) {
                    NsCollaboUtils.showAlertMessage(R.string.School_GroupEditDlg_Msg_Error_Exist_Name);
                    return;
                }
            }
        }
        if(m_afterAction != null) {
            m_afterAction.action(newName);
        }

        // This is reached only for a valid name, so an error alert leaves the dialog open for
        // correction.
        super.onDone(v);
    }

    public interface IScGroupEditDialogAfterAction {
        void action(String newName);
    }
}
