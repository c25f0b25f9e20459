/*
 * Shows a Yes/No alert on the UI thread and blocks the calling thread until a button handler
 * stores a CsLockUserResponse and clears the wait flag. Yes stores errorCode -1104 and No stores
 * -200. Each instance has its own state, unlike the singleton executors.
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
import com.zenvitec.ui.cabinet.CabinetUtils;

public class CsShowSyncConflictAlertDialogExecutor implements ICsUISyncExecutor {
  
  private volatile boolean waitForUICallback = false;
  
  private volatile CsResponseBaseAbstract response;
  
  @Override
  public void executeSync() throws Exception {
    // Set before posting, so the loop waits even if the posted runnable has not run yet.
    waitForUICallback = true;
    // Alias the listeners use to write this instance's fields.
    final CsShowSyncConflictAlertDialogExecutor executor = this;
    CmTaskManager.getInstance().runOnUIThread(new Runnable() {

      @Override
      public void run() {
        // Uses getCurrentActivity, and the same activity supplies the resource strings.
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
        builder.setMessage(activity.getResources().getString(R.string.Cabinet_Msg_Confrict_SyncProcess));
        
        // YESボタンが押された時の処理です。
        builder.setPositiveButton(
            activity.getResources().getString(R.string.Msg_YES),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                  int id) {
                executor.response = new CsLockUserResponse();
                executor.response.errorCode = -1104;
                executor.waitForUICallback = false;
              }
            });
        
        // NOボタンが押された時の処理です。
        builder.setNegativeButton(
            activity.getResources().getString(R.string.Msg_NO),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                  int id) {
                executor.response = new CsLockUserResponse();
                executor.response.errorCode = -200;
                executor.waitForUICallback = false;
              }
            });

        CabinetUtils.showCabinetAlertDialog(activity, builder);
      }
    });
    
    // Polls every 10 ms; only a button handler or an interrupt ends it.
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
    // Resets only the response; the wait flag is left as is.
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
    // No view is kept, so this returns null.
    return null;
  }
}
