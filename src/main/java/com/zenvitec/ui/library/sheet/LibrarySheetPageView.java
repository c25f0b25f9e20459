/*
 * Customises a library page for sheet templates: it picks the guidance text from the page's type,
 * builds every item as a LibrarySheetPartView, and confirms before deleting an item. Deletion runs
 * in a fixed order. A confirmation dialog is shown under a fixed fragment tag. Its positive button
 * removes the item view, then asks m_handler to delete the entity for this page type. Arrangement
 * mode is then stopped on every page once this page has no items left. The fragment tag also stops
 * a second dialog from opening while one is showing.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.note.LibraryNotePageView;

import java.util.Map;

public class LibrarySheetPageView extends LibraryNotePageView
{
	public LibrarySheetPageView(Context context) {
		super(context);
	}

	/* (Override) */
	@Override
	protected int guidanceStringId()
	{
		// Any page type without a case below, such as store or extension, returns 0 instead of a
		// string id.
		int stringId = 0;

		switch ((LbConstants.LbPageType)m_pageDic.get("type")) {
		case LbPageType_HISTORY:
			stringId = R.string.Library_Sheet_Comment_History;
			break;
		case LbPageType_BOOKMARK:
			stringId = R.string.Library_Sheet_Comment_Bookmark;
			break;
		case LbPageType_SYSTEM:
			stringId = R.string.Library_Sheet_Comment_System;
			break;
		case LbPageType_DOWNLOAD:
			stringId = R.string.Library_Sheet_Comment_Download;
			break;
		default:
			break;
		}
		return stringId;
	}

	@Override
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic)
	{
		LibraryPartView partView = new LibrarySheetPartView(context);

		// The new part view receives this page and the item's dictionary.
		partView.createContents(this, partDic);

		return partView;
	}

	@Override
	public void deletePart(final LibraryPartView partView)
	{
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		// The tag passed to show() below is the key looked up here, so both strings must stay
		// identical.
		if (null != fm.findFragmentByTag("LibrarySheetPageView#deletePart")) {
			// dialog is already showing (prevents double invocation)
			return;
		}

		final String entityId = (String)partView.m_partDic.get("entityId");
		String title = (String)partView.m_partDic.get("title");
		// On the bookmark page, the title, both message variants and the delete button all switch
		// to their bookmark strings.
		boolean isBookmarkPage = (pageType() == LbConstants.LbPageType.LbPageType_BOOKMARK);

		Resources resources = getResources();
		String msg1 = resources.getString(isBookmarkPage ? R.string.Library_Sheet_DeleteAlert_Msg_Bookmark : R.string.Library_Sheet_DeleteAlert_Msg);
		String msg2 = resources.getString(isBookmarkPage ? R.string.Library_Sheet_DeleteAlert_Msg_With_Name_Bookmark : R.string.Library_DeleteAlert_Msg_With_Name);
		// The format placeholder "%@" is turned into Java's "%s" so String.format can insert the
		// title; for example "Delete %@?" becomes "Delete %s?", then "Delete Report?" for the
		// title "Report".
		msg2 = msg2.replace("%@", "%s");
		int titleStringId = isBookmarkPage ? R.string.Library_DeleteAlert_Title_Bookmark : R.string.Library_Sheet_DeleteAlert_Title;
		// A null or empty title falls back to the message that does not name the item.
		String msg = (title == null || title.length() == 0) ? msg1 : String.format(msg2, title);
		int deleteStringId = isBookmarkPage ? R.string.Library_DeleteAlert_Delete_Bookmark : R.string.Library_DeleteAlert_Delete;

		AlertDialog.Builder builder = CmUtils.createAlertDialog(m_handler.getDlgActivity());
		builder.setTitle(resources.getString(titleStringId));
		builder.setMessage(msg);
		builder.setPositiveButton(resources.getString(deleteStringId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// entityId was read before the dialog opened, so the handler still gets the id
				// even though the view has already been removed.
				removePartView(partView);
				m_handler.deletePart(pageType(), entityId);

				// The count is taken after removal, so deleting the last item gives 0 and ends
				// arrangement mode on all pages.
				if (m_partViewArray.size() == 0)
				{
					stopArrangementModeAllPages();
				}
			}
		});
		// With a null listener, cancelling only dismisses the dialog and deletes nothing.
		builder.setNegativeButton(resources.getString(R.string.Msg_CANCEL), null);
		UiAlertDialog dlg = new UiAlertDialog(builder);
		dlg.show(fm, "LibrarySheetPageView#deletePart");
	}
}
