/*
 * Declares what a cabinet fragment can ask of its hosting activity: context menus, an object kept
 * for a permission request, the deleted-note count, sync status for one note or a list of notes,
 * and a reload of every view.
 */
package com.zenvitec.ui.cabinet;

import android.graphics.Rect;
import android.os.Parcelable;

import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;

public interface CabinetActivityInterface {
	public void ShowContextMenu(ArrayList<UiMenuItem> pListMenu, MenuEventListener pListener,Rect pRectOverlap);
	public void setObjectForPermissionRequest(Parcelable pObject);
	public void setDeletedNoteCount(int count);
	public void showSyncStatusView(String pMsg);
	public void hideSyncStatusView();
	public void showNoteListSyncInfo(String pNoteId, boolean pIsInit);
	public void hideNoteListSyncInfo(String pNoteId);
	public void showNoteListSyncInfo(ArrayList<String> pListNoteId,boolean pIsInit);
	public void hideNoteListSyncInfo(ArrayList<String> pListNoteId);
	public void reloadAllView();

}
