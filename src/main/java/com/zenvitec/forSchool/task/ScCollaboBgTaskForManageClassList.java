/*
 * Opens the class list dialog in manage mode for the signed-in cabinet user, once the server is
 * known not to be under maintenance. It needs no input fields and makes no request of its own. It
 * reads the email, user ID and nickname from the cabinet user info and passes them to
 * ScClassListDialog on the UI thread.
 */
package com.zenvitec.forSchool.task;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.forSchool.ui.ScClassListDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;

public class ScCollaboBgTaskForManageClassList extends NsCollaboBgTaskBase {

    public ScCollaboBgTaskForManageClassList(INsCollaboAction afterAction) {
        super(afterAction);
    }

    @Override
    protected void taskExec() {
        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.PreCreateRoom_Checking);
        waitView.cancelable(true);

        // A maintenance state cancels the task before any user info is read.
        if (isMaintenanceDCServer()) {
            cancel();
            return;
        }

        //キャビネットからユーザ情報の取得
        CsDCUserInfo dcUserInfo = getCabinetUserInfo();
        // Without cabinet user info there is no identity to pass to the dialog, so the task
        // cancels.
        if (dcUserInfo == null) {
            cancel();
            return;
        }
        final String email = dcUserInfo.email;
        final String userId = dcUserInfo.userId;
        final String nickName = dcUserInfo.nickname;

        //クラス選択ダイアログ表示
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                final ScClassListDialog dlg = new ScClassListDialog();
                // The dialog gets ManageMode, the three user values and null as its last argument.
                dlg.initDialog(ScClassListDialog.Mode.ManageMode, email, userId, nickName, null);
                dlg.safeShow("ScClassListDialog");
            }
        });
    }

}
