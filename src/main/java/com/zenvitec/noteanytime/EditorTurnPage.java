/*
 * Feeds the page-turn animation of the editor with neighbouring page thumbnails and moves the
 * editor to the next or previous page when a turn completes. requestThumbnail always answers for
 * the current page, and answers for the page after or before it only when the editor's command
 * manager enables page forward or page back. Thumbnails are decoded from the page's stored blob
 * and are null in personal modes. turnOverEnd shifts the current page by one on a background task,
 * then runs the caller's completion job.
 */
package com.zenvitec.noteanytime;

import android.graphics.Bitmap;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.sprite.Glimpse;
import com.zenvitec.df.sprite.ThumbnailRequest;
import com.zenvitec.df.sprite.TurnOverMediator;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;

class EditorTurnPage implements TurnOverMediator {
	static {
		// Runs once when the class loads, giving every glimpse a one-dip margin in both
		// directions.
		Glimpse.setGlimpseMargin(CmUtils.dipToPx(1), CmUtils.dipToPx(1));
	}
	private EditorActivity editor;
	EditorTurnPage(EditorActivity editor) {
		this.editor = editor;
	}

	// NtCommandManagerを取得する
	private NtCommandManager getCommandManager() {
		// Returns null when there is no editor or no main sheet, so isCommandEnabled then treats
		// page forward and back as disabled.
		if (editor != null) {
			NtNoteController note = editor.getMainSheet();
			if (note != null) {
				return note.getCommandManager();
			}
		}
		return null;
	}

	@Override
	public boolean requestThumbnail(ThumbnailRequest req) {
		// A positive relative index means a later page, zero the current page and a negative one
		// an earlier page; for example, index 1 while page forward is disabled returns false and
		// puts no thumbnail.
		if(req.relativeIndex() > 0) {
			if(has_next_page()) {
				response_thumb(req);
				return true;
			}
		} else if(req.relativeIndex() >= 0) {
			response_thumb(req);
			return true;
		} else {
			if(has_prev_page()) {
				response_thumb(req);
				return true;
			}
		}
		return false;
	}

	private boolean isCommandEnabled(NtCommand ntCommand) {
		NtCommandManager command = getCommandManager();
		if (command != null) {
			return command.isCommandEnabled(ntCommand);
		}
		return false;
	}
	private boolean has_next_page() {
		return isCommandEnabled(NtCommand.CMD_PAGE_FORW);
	}

	private boolean has_prev_page() {
		return isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
	}

	private void response_thumb(ThumbnailRequest req) {
		req.putThumbnail(get_thumb(req));
	}

	private Bitmap get_thumb(ThumbnailRequest req) {

		NtNoteController sheet = editor.getMainSheet();

		// The absolute page is current index plus relative index; for example, current page 3 with
		// relative index -1 requests page 2, and a missing page yields no bitmap.
		NtPageController page = sheet.getPage(sheet.getCurrentPageIndex() + req.relativeIndex());
		if (page == null) return null;

		ScSchoolManager syoolMgr = ScSchoolManager.sharedInstance();
		// In either personal mode no thumbnail is provided, so the request gets null.
		if(syoolMgr.isFeaturedPersonalMode() || syoolMgr.isPersonalMode() ) {
			return null;
		}
		
		//	ページのサムネイルを取得
		Blob thumb = page.getThumbnail();
		Bitmap bmp;

		if(thumb != null) {
			bmp =  blobToBitmap(thumb);
		} else {
			bmp =  null;
		}
		
		return bmp;
	}

	private static Bitmap blobToBitmap(Blob blob) {
		Size outSize = new Size();
		return ImageUtils.createBitmapFromBlob(blob, 0, 0, outSize);
	}

	@Override
	public void turnOverEnd(final boolean next, final Runnable doneJob) {
		startTurnPage(next, doneJob);
	}

	@Override
	public void turnOverStart(boolean next) {
	}

	private void startTurnPage(final boolean next, final Runnable doneJob) {
		final NtNoteController note = editor.getMainSheet();
		// The target index is fixed now, from the page current when the turn ends, before the
		// background task runs.
		final int index = note.getCurrentPageIndex() + (next ? 1 : -1);
		CmTaskManager.getInstance().cancelAndEnsureRunOnBackground("RestoringPage", new Runnable() {
			@Override
			public void run() {
				try {
					// Page availability is checked again inside the task, so the page does not
					// change if no neighbour exists in that direction when the task runs.
					if(next ? has_next_page() : has_prev_page())
						note.setCurrentPageIndex(index, DfPageController.WaType.OFFSET_CENTER, null, null);
				} finally {
					// The finally block makes the completion job run even when the page does not
					// change or setCurrentPageIndex throws, so the turn animation is always told
					// it has finished.
					doneJob.run();
				}
			}
		}, null, null);
	}
}
