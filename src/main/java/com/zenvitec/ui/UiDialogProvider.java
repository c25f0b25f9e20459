/*
 * Supplies UI services to code that only knows the ICmUIProvider interface, through one lazily
 * created instance. It maps the OK and Cancel resource ids to strings from the application
 * context, builds alert dialog builders through CmUtils, and shows a built dialog wrapped in a
 * UiAlertDialog fragment on an activity's support fragment manager.
 */
package com.zenvitec.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiAlertDialog;

public class UiDialogProvider implements ICmUIProvider{
    //! シングルトンインスタンス
    private static UiDialogProvider sInstance;

    private UiDialogProvider(){
    }

    public static UiDialogProvider getInstance(){
        // The instance is created on the first call and returned on every later one.
        if(sInstance == null){
            sInstance = new UiDialogProvider();
        }
        return sInstance;
    }

    @Override
    public String getResourceString(ResourceId id) {
        // Only OK and CANCEL are mapped; any other id returns null.
        switch (id){
            case OK:
                return getResourceString(R.string.Msg_OK);
            case CANCEL:
                return getResourceString(R.string.Msg_CANCEL);
        }
        return null;
    }

    private String getResourceString(int id){
        return CmUtils.getApplicationContext().getString(id);
    }

    @Override
    public AlertDialog.Builder createAlertDialogBuilder(FragmentActivity activity) {
        return CmUtils.createAlertDialog(activity);
    }

    @Override
    public void showAlertDialog(FragmentActivity activity,  AlertDialog.Builder builder, String tag) {
        // Shows the dialog with no dismiss listener.
        showAlertDialog(activity, builder, null, tag);
    }

    @Override
    public void showAlertDialog(FragmentActivity activity,  AlertDialog.Builder builder,
                                DialogInterface.OnDismissListener listener, String tag) {
        // With no activity given, this falls back to the current or previous activity. It can
        // still be null, and then no dialog is shown.
        if(activity == null)
            activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if(activity == null)
            return;

        UiAlertDialog dialog = new UiAlertDialog(builder);

        if(listener != null)
            dialog.setOnDismissListener(listener);

        // A null tag falls back to "AlertDialog", so dialogs shown without a tag share that
        // fragment tag.
        dialog.show(activity.getSupportFragmentManager(), tag == null ? "AlertDialog" : tag);
    }
}
