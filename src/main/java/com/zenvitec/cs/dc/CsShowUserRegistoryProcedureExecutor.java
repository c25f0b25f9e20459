/*
 * Shows a cancelable OK dialog on the UI thread and blocks the calling thread until it is
 * dismissed. The dismiss listener is the only code that clears the wait flag, and it stores a
 * CsLockUserResponse with errorCode 0. Each instance has its own state.
 */
package com.zenvitec.cs.dc;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;

public class CsShowUserRegistoryProcedureExecutor implements ICsUISyncExecutor {
  
  private volatile boolean waitForUICallback = false;
  
  private volatile CsResponseBaseAbstract response;
  
  @Override
  public void executeSync() throws Exception {
    // Set before posting, so the wait starts at once.
    waitForUICallback = true;
    final CsShowUserRegistoryProcedureExecutor executor = this;
    CmTaskManager.getInstance().runOnUIThread(new Runnable() {

      @Override
      public void run() {
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialog= CmUtils.createAlertDialog(activity);
        dialog.setTitle(activity.getString(R.string.MMJID_MAKE_LAST_STEP_TITLE));
        dialog.setMessage(activity.getString(R.string.MMJID_MAKE_LAST_STEP_MSG));
        // No click listener: the OK button's result comes from the dismiss listener.
        dialog.setPositiveButton(activity.getString(R.string.Msg_OK), null);
        dialog.setCancelable(true);
        UiAlertDialog alertDialog= new UiAlertDialog(dialog);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
           @Override
           public void onDismiss(DialogInterface arg0) {
             executor.response = new CsLockUserResponse();
             executor.response.errorCode = 0;
             executor.waitForUICallback = false;
           }
        });
        alertDialog.show(activity.getSupportFragmentManager(), "EntryUser_showMsgDialog");
      }
    });
    
    // Polls every 10 ms until the dismiss listener runs or the thread is interrupted.
    while(waitForUICallback){
      Thread.sleep(10);
    } 
  }

  @Override
  public CsResponseBaseAbstract getResponseState() {
    return response;
  }

  @Override
  public void clear() {
    // Resets only the response, not the wait flag.
    this.response = null;
  }

  @Override
  public void onSuccessSubExecutor(ICsExecutor sub) {
    this.response = sub.getResponseState();
    sub.clear();
  }

  @Override
  public void onFailedSubExecutor(ICsExecutor sub) {
    this.response = sub.getResponseState();
    sub.clear();
  }

  @Override
  public void onCancelSubExecutor(ICsExecutor sub) {
  }

  @Override
  public Object getCreatedView() {
    // No view is kept.
    return null;
  }
}
