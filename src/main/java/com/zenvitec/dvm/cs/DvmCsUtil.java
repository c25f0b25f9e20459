/*
 * Shows an error dialog for a failed cloud-service result, built from a general error string
 * resource plus the server's message and numeric code.
 */
package com.zenvitec.dvm.cs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class DvmCsUtil {
    /**
     * ドリルサービス経由で共有処理を行った結果のエラーなど表示を行う。
     * @param owner ダイアログ表示する元になる Activity 。
     * @param resultBase 結果オブジェクト null可
     * @param handler OKボタンを押した後処理。不要の場合は null
     */
    public static void showDvmCsAlertDialog(final FragmentActivity owner, final DvmResultBase resultBase, final DialogInterface.OnClickListener handler) {
        // A null result or errorCode 0 shows no dialog, and the handler is then never called.
        if(resultBase == null || resultBase.errorCode == DvmCloudServiceErrorCode.SC_SUCCESS) {
            return;
        }

        final int code = resultBase.errorCode;
        String errorMessage = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_General_Error);

        if(resultBase.errorMessage != null) {
            // For example, message "Busy" with code 128 adds "\nBusy : error code (128)".
            errorMessage += String.format("\n%s : error code (%d)", resultBase.errorMessage, code);
        } else {
            errorMessage += String.format("\nerror code (%d)", code);
        }

        // The handler is handed to CmUtils.confirmDialog unchanged and may be null.
        CmUtils.confirmDialog(owner, errorMessage, null, handler);
    }
}
