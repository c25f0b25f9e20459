/*
 * Shows a sheet item whose title label is centred at the top when the title is non-empty and
 * cleared otherwise. The context menu does nothing for any page type.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;
import android.view.Gravity;

import com.zenvitec.lb.LbConstants;
import com.zenvitec.ui.library.note.LibraryNotePartView;

public class LibrarySheetPartView extends LibraryNotePartView
{
	public LibrarySheetPartView(Context context) {
		super(context);
	}

	/* (Override) */
	@Override
	public void updateTitle()
	{
		String title = (String)m_partDic.get("title");
		if (title != null && title.length() > 0) {
			m_titleLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			m_titleLabel.setText(title);
		} else {
			m_titleLabel.setText("");
		}
	}

	/* (Override) */
	@Override
	protected void showContextMenu(LbConstants.LbPageType type)
	{
		return;
	}
}
