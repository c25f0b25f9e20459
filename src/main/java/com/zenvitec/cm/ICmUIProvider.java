/*
 * Declares the UI services the library takes from the app: localized OK and Cancel strings, plus
 * building and showing alert dialogs in a FragmentActivity under a tag, with an optional dismiss
 * listener.
 */
package com.zenvitec.cm;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

public interface ICmUIProvider {
	public enum ResourceId {
		OK,
		CANCEL
	}

	String getResourceString(ResourceId id);
	AlertDialog.Builder createAlertDialogBuilder(FragmentActivity activity);
	void showAlertDialog(FragmentActivity activity, AlertDialog.Builder builder, String tag);
	void showAlertDialog(FragmentActivity activity, AlertDialog.Builder builder, DialogInterface.OnDismissListener listener, String tag);
}
