/*
 * Shows sheet templates grouped into categories: System always, plus Download when hasDownload()
 * is true. These category numbers are shared by createPartViewArrayArray, the two string-id
 * methods and categoryNoFromPageType, so their orders must match: 0 is System and 1 is Download.
 * Deletion reads each item's own page type, maps it to a category, confirms through a tagged
 * dialog, removes the view from that category's list, and tells m_handler to delete the entity.
 * Arrangement mode stops on all pages once every category is empty.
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
import com.zenvitec.ui.library.note.LibraryNotePageViewEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibrarySheetPageViewEx extends LibraryNotePageViewEx
{
	public LibrarySheetPageViewEx(Context context) {
		super(context);
	}

	@Override
	protected List<List<LibraryPartView>> createPartViewArrayArray() {
		// System
		// Download
		List<List<LibraryPartView>> partViewArrayArray = new ArrayList<List<LibraryPartView>>();
		// Without Download there is one list (index 0, System); with Download there are two (0
		// System, 1 Download).
		if (hasDownload() == false) {
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
		} else {
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
		}
		return partViewArrayArray;
	}

	@Override
	protected int categoryTitleStringId(int categoryNo)
	{
		if (hasDownload() == false) {
			// With only the System category, -1 is returned in place of a title string id.
			return -1;
		}

		int[] stringIdArray = {R.string.Library_Sheet_Title_System, R.string.Library_Sheet_Title_Download};
		// Any category number other than 0 gets the Download title, so 1 (or a larger value) maps
		// to Download.
		if (categoryNo == 0) {
			return stringIdArray[0];
		} else {
			return stringIdArray[1];
		}
	}

	@Override
	protected int categoryCommentStringId(int categoryNo)
	{
		if (hasDownload() == false) {
			// Without Download, every category number gets the System comment.
			return R.string.Library_Sheet_Comment_System;
		}

		int[] stringIdArray = {R.string.Library_Sheet_Comment_System, R.string.Library_Sheet_Comment_Download};
		if (categoryNo == 0) {
			return stringIdArray[0];
		} else {
			return stringIdArray[1];
		}
	}

	@Override
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic)
	{
		// The context argument is not used; the view is built with the application context.
		LibraryPartView partView = new LibrarySheetPartView(CmUtils.getApplicationContext());

		partView.createContents(this, partDic);

		return partView;
	}

	@Override
	protected int categoryNoFromPageType(LbConstants.LbPageType pageType) {
		// Types with no category keep -1; for example, DOWNLOAD gives -1 when hasDownload() is
		// false, and HISTORY always does.
		int categoryNo = -1;

		if (hasDownload() == false) {
			switch (pageType) {
			case LbPageType_SYSTEM:
				categoryNo = 0;
				break;
			default:
				break;
			}
		} else {
			switch (pageType) {
			case LbPageType_SYSTEM:
				categoryNo = 0;
				break;
			case LbPageType_DOWNLOAD:
				categoryNo = 1;
				break;
			default:
				break;
			}
		}
		return categoryNo;
	}

	@Override
	public void deletePart(final LibraryPartView partView)
	{
		// The type comes from the item's own dictionary rather than from a page, because this view
		// holds items of several page types.
		final LbConstants.LbPageType type = (LbConstants.LbPageType)partView.m_partDic.get("type");
		final int categoryNo = categoryNoFromPageType(type);
		// Items whose type maps to no category are ignored, and no dialog is shown.
		if (categoryNo < 0) {
			return;
		}

		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		if (null != fm.findFragmentByTag("LibrarySheetPageViewEx#deletePart")) {
			// dialog is already showing (prevents double invocation)
			return;
		}

		final String entityId = (String)partView.m_partDic.get("entityId");
		String title = (String)partView.m_partDic.get("title");

		Resources resources = getResources();
		String msg1 = resources.getString(R.string.Library_Sheet_DeleteAlert_Msg);
		String msg2 = resources.getString(R.string.Library_DeleteAlert_Msg_With_Name);
		msg2 = msg2.replace("%@", "%s");
		// A null or empty title uses the message without a name; otherwise "%@" was turned into
		// "%s" so the title can be inserted.
		String msg = (title == null || title.length() == 0) ? msg1 : String.format(msg2, title);

		AlertDialog.Builder builder = CmUtils.createAlertDialog(m_handler.getDlgActivity());
		builder.setTitle(resources.getString(R.string.Library_Sheet_DeleteAlert_Title));
		builder.setMessage(msg);
		builder.setPositiveButton(resources.getString(R.string.Library_DeleteAlert_Delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The category number captured before the dialog tells removePartView which list
				// to remove the view from.
				removePartView(partView, categoryNo);
				m_handler.deletePart(type, entityId);

				// Items are totalled across all categories, so an empty System list with one
				// Download item gives 1 and arrangement mode continues.
				int partViewCount = 0;
				for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
					partViewCount += partViewArray.size();
				}
				if (partViewCount == 0)
				{
					stopArrangementModeAllPages();
				}
			}
		});
		builder.setNegativeButton(resources.getString(R.string.Msg_CANCEL), null);
		UiAlertDialog dlg = new UiAlertDialog(builder);
		dlg.show(fm, "LibrarySheetPageViewEx#deletePart");
	}
}
