/*
 * Holds static helpers only: two return fixed identifier strings, and the dialog helpers take
 * their text and a DialogInterface click listener as parameters and return nothing.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.DialogInterface;

public class AddonStoreUtil {

    public static String getProductName() {
        return "Android-Share-G-ClassRoom";
    }
    public static String getBundleID() {
        return "com.zenvitec.noteanytime";
    }

    public static void selectDialog(final String message, final String title, final String positiveButtonCaption, final String negativeButtonCaption, final DialogInterface.OnClickListener callback, final boolean isInputEnable) {
    }

    public static void showAddonStoreDialog() {
    }

    public static void showConfirmMsg(final String msg, final String title, final DialogInterface.OnClickListener listener) {
    }

}
