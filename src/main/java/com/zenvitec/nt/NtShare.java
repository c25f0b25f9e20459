/*
 * Exports a note document, or loose text, audio or CSV data, into files in a private temporary
 * folder and hands each result to a pluggable ISendAction. The action may send it through a share
 * intent, upload it to WebDAV, save it to a user-chosen location, print it or open it. Most public
 * entry points are thin overloads that pick one of the action singletons and delegate to a core
 * method. The core method shows the wait screen, renders or writes on a background task, and then
 * calls sendFile or sendFiles. Exports that produce several files pass an INtShareCreateFile
 * callback to createZippedFile, which calls it once per index. WebdavAction and SaveAction keep
 * the file in static fields between their asynchronous dialog steps.
 */
package com.zenvitec.nt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.PurgeManager;
import com.zenvitec.ex.webdav.WebDAVInfo;
import com.zenvitec.ex.webdav.WebDAVManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.AddWebDav;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.WebDavSelectDoc;
import com.zenvitec.ui.dialog.WebDavSelectServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NtShare {
	/**
	 * Name of the scratch folder created under the app's private external directory; every export
	 * writes its output below it.
	 */
	static final String TEMP_FOLDER_NAME = ".sharedData";
	/**
	 * Cached scratch folder, shared by all exports; it stays null until getTempFolder first
	 * succeeds, and a failed attempt leaves it null so the next call tries again.
	 */
	static File _tempFolder;
	/**
	 * Builds the scratch folder on the first call and returns the cached File on every later call
	 * without checking that it still exists. Throws CmException when the directory cannot be
	 * created, which is why several callers wrap it in try/catch before showing the wait screen.
	 */
	public static File getTempFolder() {
		if( _tempFolder == null ){
			File tempFolder = new File(CmUtils.getPrivateExtDirectory(), TEMP_FOLDER_NAME);
			// Deletes any folder of the same name, with its contents, before recreating it, so
			// files left by an earlier run of the process are cleared once.
			CmUtils.deleteDirOrFile(tempFolder);
			tempFolder.mkdir();
			if( tempFolder.isDirectory() == false ){
				tempFolder = null;
				throw new CmException("create tempdir failed");
			}
			_tempFolder = tempFolder;
		}
		return _tempFolder;
	}

	
	
/// オブジェクトを送信
	
	/**
	 * カレントページの画像をメールとして送信する
	 * @param document
	 * @param subject
	 */
	static public void shareCurrentPageAsImage(final NtDocument document, final String subject) {
		// The three overloads differ only in the action singleton they pass: SendAction shares
		// through an intent, WebdavAction uploads and SaveAction writes to a chosen file.
		shareCurrentPageAsImage(document, subject, SendAction.instance);
	}
	static public void ExportWebDavCurrentPageAsImage(final NtDocument document, final String subject) {
		shareCurrentPageAsImage(document, subject, WebdavAction.instance);
	}
	static public void saveCurrentPageAsImage(final NtDocument document, final String subject) {
		shareCurrentPageAsImage(document, subject, SaveAction.instance);
	}
	/**
	 * Renders the current page to a JPEG off the UI thread and passes it to the action, with the
	 * document title as the subject. The wait screen is raised before scheduling; this method
	 * revokes it only when the background task could not be started.
	 */
	static public void shareCurrentPageAsImage(final NtDocument document, final String subject, final ISendAction action) {
		if (document == null) {
			return;
		}
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		// safeRunOnBackground returns false when the runnable was not scheduled, and in that case
		// the wait screen raised above must be taken down here.
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File dstfile = getCurrentPageAsImage(document, subject);
				// A null file means the snapshot or the write failed; the action is skipped and no
				// message is shown.
				if (dstfile == null) {
					return;
				}
				final String mimeType = "image/jpeg";
				String title = document.getDocumentTitle();
				action.sendFile(dstfile, mimeType, title, null, null);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}

	/**
	 * 複数ページの画像を一つのファイル(1ページならJPEG、複数ならZIP)として出力する
	 * @param document
	 * @param fromPageIndex
	 * @param toPageIndex
	 * @param baseName
	 */
	static public void ExportWebDavPageImagesAsOneFile(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String baseName) {
		sharePageImagesAsOneFile(document, fromPageIndex, toPageIndex, baseName, WebdavAction.instance);
	}
	static public void sharePageImagesAsOneFile(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String baseName) {
		sharePageImagesAsOneFile(document, fromPageIndex, toPageIndex, baseName, SendAction.instance);
	}
	static public void savePageImagesAsOneFile(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String baseName) {
		sharePageImagesAsOneFile(document, fromPageIndex, toPageIndex, baseName, SaveAction.instance);
	}
	/**
	 * Exports the inclusive page range fromPageIndex..toPageIndex as a single JPEG when the range
	 * holds one page, or otherwise as a zip of JPEGs. For example, from 2 to 4 gives pageNum 3,
	 * and the callback indices 0, 1 and 2 map to page indices 2, 3 and 4.
	 */
	static public void sharePageImagesAsOneFile(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String baseName, final ISendAction action) {
		if (document == null) {
			return;
		}
		try {
			// Creating the scratch folder on the calling thread lets a failure abort quietly,
			// before the wait screen appears.
			getTempFolder();
		} catch (Exception e) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				final boolean hasFrontCover = ((NtDocumentSettings)document.getDocumentSettingsForType("MMJNtDocumentSettings")).hasFrontCover();
				// Printed page numbers start at 1 when the document has no front cover and at 0
				// when it has one. With no cover, page index 2 becomes pageNo 3.
				final int pageNoOffset = !hasFrontCover ? 1 : 0;
				final NtNoteController controller = document.getMainSheet();
				final int pageNum = toPageIndex - fromPageIndex + 1;
				// Collaborative documents call into NsCollaboManager before any page is rendered.
				if (document.isCollabo()) {
					NsCollaboManager.getInstance().collaboMode();
				}
				
				final String mimeType;
				File toFile;
				
				// The callback ignores tmpdir: getImageAtPage always writes into the scratch
				// folder root, named from baseName and pageNo.
				INtShareCreateFile callback = new INtShareCreateFile() {
					@Override
					public File perform(File tmpdir, int index) {
						int page = index+fromPageIndex;
						int pageNo = page + pageNoOffset;
						NtPageController pageController = controller.getPage(page);
						File dstfile = getImageAtPage(pageController, pageNo, baseName);
						if (dstfile == null) {
							return null;
						}
						return dstfile;
					}
				};
				// For a single page no zip is built, and the JPEG is sent directly with its own
				// MIME type.
				if (pageNum == 1) {
					mimeType = "image/jpeg";
					File newtempFolder = new File(getTempFolder(), "mmjntsendshared");
					newtempFolder.mkdirs();
					toFile = callback.perform(newtempFolder, 0);
				} else {
					mimeType = "application/zip";
					// baseName doubles as the zip file name; when it is null, createZippedFile
					// falls back to the document title.
					toFile = createZippedFile(document, pageNum, callback, baseName);
				}
				// toFile is null when rendering or zipping failed; nothing is sent in that case.
				if (toFile != null) {
					action.sendFile(toFile, mimeType, document.getDocumentTitle(), null, null);
				}
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	/**
	 * Purge veto used during multi-user exports. It reports every page controller as purgeable
	 * except the one currently pinned, so PurgeManager keeps that page's data while several
	 * snapshots of it are taken.
	 */
	static private class MultiUserPagePurgeableChecker implements PurgeManager.IPurgeableChecker {
		private DfPageController _unpurgeablePageController = null;
		public void setUnpurgeablePageController(DfPageController v) {
			_unpurgeablePageController = v;
		}
		
		@Override
		public boolean isPurgeable(DfPageController controller) {
			// Compares by reference; with nothing pinned (null), every controller is purgeable.
			return _unpurgeablePageController != controller;
		}
	}
		static public void ExportWebDavMultiUserPageImagesAsOneFile(final NtDocument document,
				final List<Map<String,Object>> userInfos, final int fromPageIndex, final int toPageIndex) {

			shareMultiUserPageImagesAsOneFile(document, userInfos, fromPageIndex, toPageIndex, WebdavAction.instance);
		}
		static public void shareMultiUserPageImagesAsOneFile(final NtDocument document,
				final List<Map<String,Object>>userInfos, final int fromPageIndex, final int toPageIndex) {
		shareMultiUserPageImagesAsOneFile(document, userInfos, fromPageIndex, toPageIndex, SendAction.instance);
	}
	static public void saveMultiUserPageImagesAsOneFile(final NtDocument document,
			final List<Map<String,Object>>userInfos, final int fromPageIndex, final int toPageIndex) {
		shareMultiUserPageImagesAsOneFile(document, userInfos, fromPageIndex, toPageIndex, SaveAction.instance);
	}
	/**
	 * Exports one JPEG per (page, user) pair, page-major, as a single JPEG or as a zip. Each
	 * user's rendering is limited to that user's school layers. The purge checker is installed for
	 * the whole run so a page is not purged between its per-user snapshots.
	 */
	static public void shareMultiUserPageImagesAsOneFile(final NtDocument document,
			final List<Map<String,Object>> userInfos, final int fromPageIndex, final int toPageIndex, final ISendAction action) {
		if (document == null) {
			return;
		}
		
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// Density 6 is used when the GenerateHDImage setting is on (its default is true) or when
		// user defaults are unavailable; otherwise the density is 1.
		final float density = (ud != null ? (ud.getBoolValue("GenerateHDImage", true) ? 6 : 1) : 6);
		// 処理中のページのbitmapがpurgeされないようにする
		final MultiUserPagePurgeableChecker purgeableChecker = new MultiUserPagePurgeableChecker(); 
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				final boolean hasFrontCover = ((NtDocumentSettings)document.getDocumentSettingsForType("MMJNtDocumentSettings")).hasFrontCover();
				final int pageNoOffset = !hasFrontCover ? 1 : 0;
				final NtNoteController controller = document.getMainSheet();

				final int userNum = userInfos.size();
				final int pageNum = toPageIndex - fromPageIndex + 1;
				
				INtShareCreateFile callback = new INtShareCreateFile() {
					@Override
					public File perform(File tmpdir, int fileIndex) {
						// Maps a flat file index to a user and a page. With 2 users and pages
						// 5..6, indices 0, 1, 2 and 3 give (page 5, user 0), (5, 1), (6, 0) and
						// (6, 1).
						int userIndex = fileIndex % userNum;
						int pageIndex = fromPageIndex + (fileIndex / userNum);
						Map<String, Object> info = userInfos.get(userIndex);
						String userId = (String)info.get("userId");
						String userName = (String)info.get("nickname");
						File dstfile = null;
						// A user entry without userId yields no file; createZippedFile logs it and
						// moves on to the next index.
						if (userId == null) {
							return null;
						}
						Map<String, Object> outputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId);
						String documentTitleForFileName = NtDocument.getDocumentTitleForFileName(userName);
						// Falls back to "unknown" when the nickname gives no usable file name, so
						// the JPEG still gets a non-empty stem.
						if (documentTitleForFileName == null || documentTitleForFileName.length() == 0) {
							documentTitleForFileName = "unknown"; 
						}
						int pageNo = pageIndex + pageNoOffset;
						NtPageController pageController = controller.getPage(pageIndex);
						// The first user of each page pins that page's controller. This relies on
						// createZippedFile calling indices in ascending order, so all users of one
						// page are rendered back to back.
						if (userIndex == 0) {
							purgeableChecker.setUnpurgeablePageController(pageController);
						}
						final Bitmap bitmap = pageController.takeSnapshotForSchool(density, pageController.getDocument().isPrivate(), outputTargetSchoolLayerInfo);
						// After the last user of the page is rendered, the pin is cleared so the
						// page may be purged again, and turnInTemporary is called with a fresh
						// controller context.
						if (userIndex == (userNum - 1)) {
							purgeableChecker.setUnpurgeablePageController(null);
							pageController.turnInTemporary(pageController.createControllerContext(pageController));
						}
						if (bitmap == null) {
							return null;
						}
						Blob buffer = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
						// The bitmap is recycled as soon as it is compressed, to free its pixel
						// memory before the next snapshot.
						bitmap.recycle();
						// Builds a name such as "nickname-3.jpg"; Locale.US keeps the digits
						// ASCII. Two users with the same nickname give the same name for a page.
						// The second file overwrites the first on disk, and ZipOutputStream
						// rejects the duplicate entry name, so that file is logged and skipped.
						String filename = String.format(Locale.US, "%s-%d.jpg", documentTitleForFileName, pageNo);
						File srcfile = new File(getTempFolder(), filename);
						if (!CmUtils.saveBufferToFile(srcfile, buffer.getData())) {
							return null;
						}
						dstfile = srcfile;
						return dstfile;
					}
				};
				// The checker is installed before any snapshot and removed in finally, so it is
				// detached even if rendering throws.
				PurgeManager purgeManager = document.getMainSheet().getPurgeManager();
				purgeManager.installPurgeableChecker(purgeableChecker);
				try {
					final String mimeType;
					File toFile;
					// One JPEG is sent as-is; with more than one file, everything is zipped under
					// the document title.
					int fileNum = userNum * pageNum;
					if (fileNum == 1) {
						mimeType = "image/jpeg";
						File newtempFolder = new File(getTempFolder(), "mmjntsendshared");
						newtempFolder.mkdirs();
						toFile = callback.perform(newtempFolder, 0);
					} else {
						mimeType = "application/zip";
						toFile = createZippedFile(document, fileNum, callback, null);
					}
					if (toFile != null) {
						action.sendFile(toFile, mimeType, document.getDocumentTitle(), null, null);
					}
				} finally {
					purgeManager.uninstallPurgeableChecker(purgeableChecker);
				}
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	/**
	 * すべてのページ画像をそれぞれ出力する
	 * @param document
	 * @param subject
	 */
	static public void saveAllPagesAsImage(final NtDocument document, final String subject) {
		shareAllPagesAsImage(document, subject, SaveAction.instance);
	}
	/**
	 * Renders every page to its own JPEG and hands the whole list to action.sendFiles. Among the
	 * actions here only SaveAction has a non-empty sendFiles.
	 */
	static public void shareAllPagesAsImage(final NtDocument document, final String subject, final ISendAction action) {
		if (document == null) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				List<File> dstfiles = getAllPagesAsImage(document, subject);
				// getAllPagesAsImage builds a new list, so an empty list reaches sendFiles when
				// every page fails.
				if (dstfiles == null) {
					return;
				}
				final String mimeType = "image/jpeg";
				action.sendFiles(dstfiles, mimeType);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	

	/**
	 * 選択ページ画像をそれぞれ出力する
	 * @param document
	 * @param subject
	 */
	static public void saveSelectedPagesAsImage(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String subject) {
		shareSelectedPagesAsImage(document, fromPageIndex, toPageIndex, subject, SaveAction.instance);
	}
	/**
	 * Same as the all-pages export, but only for the inclusive range fromPageIndex..toPageIndex,
	 * with page numbers shifted by the front-cover offset.
	 */
	static public void shareSelectedPagesAsImage(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String subject, final ISendAction action) {
		if (document == null) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				List<File> dstfiles = getSelectedPagesAsImage(document, fromPageIndex, toPageIndex, subject);
				if (dstfiles == null) {
					return;
				}
				final String mimeType = "image/jpeg";
				action.sendFiles(dstfiles, mimeType);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	/**
	 * 選択範囲を画像として出力する
	 * @param document
	 * @param subject
	 */
	static public void saveSelectedAreaAsImage(final NtDocument document, final String subject) {
		shareSelectedAreaAsImage(document, subject, SaveAction.instance);
	}
	/**
	 * Exports the current selection as one JPEG, using the document title as the subject.
	 */
	static public void shareSelectedAreaAsImage(final NtDocument document, final String subject, final ISendAction action) {
		if (document == null) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File dstfile = getSelectedAreaAsImage(document, subject);
				if (dstfile == null) {
					return;
				}
				final String mimeType = "image/jpeg";
				String title = document.getDocumentTitle();
				action.sendFile(dstfile, mimeType, title, null, null);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	/**
	 * 指定ページのPDFをメール送信する
	 * @param document
	 * @param targetPages
	 * @param subject
	 */
	static public void shareAsPdf(final NtDocument document, final int[] targetPages, final String subject) {
		shareAsPdf(document, targetPages, subject, SendAction.instance);
	}
	static public void ExportWebDavAsPdf(final NtDocument document, final int[] targetPages, final String subject) {
		shareAsPdf(document, targetPages, subject, WebdavAction.instance);
		
	}
	static public void saveAsPdf(final NtDocument document, final int[] targetPages, final String subject) {
		shareAsPdf(document, targetPages, subject, SaveAction.instance);
	}
	static public void printAsPdf(final NtDocument document, final int[] targetPages, final String subject) {
		shareAsPdf(document, targetPages, subject, PrintAction.instance);
	}
	/**
	 * Writes the chosen pages to a PDF in the scratch folder and passes it to the action. When
	 * NtPrintPDF.canPrint() is false, it returns before the document is checked or anything is
	 * shown.
	 */
	static public void shareAsPdf(final NtDocument document, final int[] targetPages, final String subject, final ISendAction action) {
        if(!NtPrintPDF.canPrint()){
            return; 
        }
		if (document == null) {
			return;
		}
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				// export2 names the PDF from subject; a null result means the export failed, and
				// nothing is sent.
				File dstfile = NtPrintPDF.export2(document, getTempFolder(), targetPages, subject);
				if (dstfile == null) {
					return;
				}
				String mimeType = "application/pdf";
				String title = document.getDocumentTitle();
				action.sendFile(dstfile, mimeType, title, null, null);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	
	/**
	 * メンバーのPDFを印刷する
	 * @param document
	 * @param userInfos
	 * @param targetPages
	 */
	static public void printAsMultiUserPdf(final NtDocument document, final List<Map<String, Object>> userInfos, final int[] targetPages) {
		// Printing always merges every user into one PDF (allInOnePDF = true) and hands it to
		// PrintAction.
		shareAsMultiUserPdf(document, userInfos, true, targetPages, PrintAction.instance);
	}
	
	
	
	
	/**
	 * 複数ユーザーのPDFをメール送信する
	 * @param document
	 * @param userInfos
	 * @param allInOnePDF true:すべてのユーザーのPDFを一つに結合する false:ユーザーごとにPDFファイルを作成しZIPファイルに纏める
	 * @param targetPages
	 */
	static public void shareAsMultiUserPdf(final NtDocument document, final List<Map<String, Object>> userInfos, final boolean allInOnePDF, final int[] targetPages) {
		shareAsMultiUserPdf(document, userInfos, allInOnePDF, targetPages, SendAction.instance);
	}
	static public void ExportWebDavAsMultiUserPdf(final NtDocument document, final List<Map<String, Object>> userInfos, final boolean allInOnePDF, final int[] targetPages) {
		shareAsMultiUserPdf(document, userInfos, allInOnePDF, targetPages, WebdavAction.instance);
	}
	static public void saveAsMultiUserPdf(final NtDocument document, final List<Map<String, Object>> userInfos, final boolean allInOnePDF, final int[] targetPages) {
		shareAsMultiUserPdf(document, userInfos, allInOnePDF, targetPages, SaveAction.instance);
	}
	/**
	 * Exports PDFs for several users: with allInOnePDF, one merged PDF; otherwise one PDF per
	 * user, sent alone when there is a single user and zipped otherwise. The per-user callbacks
	 * all share one context object and overwrite its user fields in turn. This works because
	 * createZippedFile calls them one after another on this background thread.
	 */
	static public void shareAsMultiUserPdf(final NtDocument document, final List<Map<String, Object>> userInfos, final boolean allInOnePDF, final int[] targetPages, final ISendAction action) {
        if(!NtPrintPDF.canPrint()){
            return;
        }
		if (document == null) {
			return;
		}
		try {
			getTempFolder();
		} catch (Exception e) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File toFile = null;
				final String mimeType;
				// PDF出力のターゲット情報
				final NtPDFExportTargetContext context = new NtPDFExportTargetContext();
				// Every user's pages are exported with isPrivate false.
				context.isPrivate = false;
				
				
				if (allInOnePDF) {
					mimeType = "application/pdf";
					NtPDFExportMultiUserTargetPages newPages = new NtPDFExportMultiUserTargetPages(userInfos, targetPages, context);
					// The merged export passes a null subject to export2 for the file name.
					toFile = NtPrintPDF.export2(document, getTempFolder(), newPages, null);
				} else {
					// ユーザー毎にPDFを作成する
					INtShareCreateFile callback = new INtShareCreateFile() {
						@Override
						public File perform(File tmpdir, int fileIndex) {
							Map<String, Object> info = userInfos.get(fileIndex);
							String userId = (String)info.get("userId");
							String userName = (String)info.get("nickname");
							File dstfile = null;
							if (userId == null) {
								return null;
							}
							// The shared context is mutated in place, so each export2 call must
							// finish before the next index sets another user.
							context.userId = userId;
							context.userName = userName;
							context.outputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId);
							
							
							String documentTitleForFileName = NtDocument.getDocumentTitleForFileName(userName);
							if (documentTitleForFileName == null || documentTitleForFileName.length() == 0) {
								documentTitleForFileName = "unknown"; 
							}
							// The PDF is named "nickname.pdf", or "unknown.pdf" when the nickname
							// gives no usable name.
							String subject = documentTitleForFileName+".pdf";
							NtPDFExportRangeTargetPages newPages = new NtPDFExportRangeTargetPages(targetPages, context);
							dstfile = NtPrintPDF.export2(document, getTempFolder(), newPages, subject);
							return dstfile;
						}
					};
					
					// The file count is the number of users: one user sends the PDF directly, more
					// users produce a zip named after the document title.
					int fileNum = userInfos.size();
					if (fileNum == 1) {
						mimeType = "application/pdf";
						File newtempFolder = new File(getTempFolder(), "mmjntsendshared");
						newtempFolder.mkdirs();
						toFile = callback.perform(newtempFolder, 0);
					} else {
						mimeType = "application/zip";
						toFile = createZippedFile(document, fileNum, callback, null);
					}

				}
				// A failed merged export, single-user export or zip leaves toFile null, and
				// nothing is sent.
				if (toFile == null) {
					return;
				}
				action.sendFile(toFile, mimeType, document.getDocumentTitle(), null, null);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	/**
	 * ノートをプリントする
	 * @param document
	 * @param activity
	 */
	static public void printDocument(final NtDocument document, final FragmentActivity activity) {
        if(!NtPrintPDF.canPrint()){
            return;
        }
		if (document == null) {
			return;
		}
		NsCollaboCommand.execActionAterReceiveAllData(new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				// If the user cancels while collaboration data is being received, nothing is
				// printed.
				if (isCancelled) {
					// コラボデータの受信がキャンセルされたらNop
					return;
				}
				CmTaskManager taskMgr = CmTaskManager.getInstance();
				taskMgr.invokeWaitScreenNow();
				if (!taskMgr.safeRunOnBackground(new Runnable() {
					@Override public void run() {
						NtPrintPDF.print(activity, document);
					}
				})) {
					taskMgr.revokeWaitScreenNow();
				}
			}
		}, activity);
	}
	
	
	/**
	 * .atdocに変換してEMailへ送信
	 * @param document
	 * @param convOption
	 * @param subject
	 */
	static public void shareAsAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final String subject) {
		shareAsAtdoc(document, convOption, subject, SendAction.instance);
	}
	static public void ExportWebDavAsAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final String subject) {
		shareAsAtdoc(document, convOption, subject, WebdavAction.instance);
	}
	static public void saveAsAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final String subject) {
		shareAsAtdoc(document, convOption, subject, SaveAction.instance);
	}
	/**
	 * Exports the document as an .atdoc file with the given conversion option and passes it to the
	 * action. Any failure, whether a false result or a thrown exception, is reported in a dialog
	 * on the UI thread instead of being sent.
	 */
	static public void shareAsAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final String subject, final ISendAction action) {
		if (document == null) {
			return;
		}
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File dstFile = null;
				String errorMsg = null;
				final String mimeType = "application/vnd.zenvitec.atdoc";
				String filename = getSavingFilename(document, subject, ".atdoc");
				StringBuffer errorFileName = new StringBuffer();
				try {
					dstFile = new File(getTempFolder(), filename);
					// Collaborative documents pass school-layer info from the no-argument
					// outputTargetSchoolLayerInfo(); other documents pass null.
					Boolean ret = document.exportAsHayabusadoc(dstFile, null, errorFileName, null, true, true, convOption, document.isCollabo() ? ScSchoolUtils.outputTargetSchoolLayerInfo() : null);
					if (!ret) {
						// The export fills errorFileName when it has a specific message; an empty
						// buffer falls back to the generic export-error string.
						if (errorFileName.length() > 0) {
							errorMsg = errorFileName.toString();
						} else {
							errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
						}
					}
				} catch (Throwable tr) {
					CmLog.error(tr, "NtShare#shareAsAtdoc: caught an unexpected exception.");
					errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
				}
				if (errorMsg != null) {
					final String msg = errorMsg;
					// The dialog needs the UI thread, and msg is copied into a final local so the
					// inner runnable can capture it.
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override public void run() {
							CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), 
																		msg, CmUtils.loadString(com.zenvitec.video.R.string.app_name), null);
						}
					});
				} else {
					// 上段でエラーがない場合dstFileは確実にnull以外です。
					action.sendFile(dstFile, mimeType, document.getDocumentTitle(), null, null);
				}
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	static public void ExportWebDavAsMultiUserAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final List<Map<String, Object>> userInfos) {
		shareAsMultiUserAtdoc(document, convOption, userInfos, WebdavAction.instance);
	}
	static public void shareAsMultiUserAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final List<Map<String, Object>> userInfos) {
		shareAsMultiUserAtdoc(document, convOption, userInfos, SendAction.instance);
	}
	static public void saveAsMultiUserAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final List<Map<String, Object>> userInfos) {
		shareAsMultiUserAtdoc(document, convOption, userInfos, SaveAction.instance);
	}
	/**
	 * Exports one .atdoc per user, named by nickname, and sends it directly when there is a single
	 * user or zipped when there are several. If the scratch folder cannot be created, a generic
	 * error dialog is shown before any work starts.
	 */
	static public void shareAsMultiUserAtdoc(final NtDocument document, final VcRecordingsDef.VcConvOption convOption, final List<Map<String, Object>> userInfos, final ISendAction action) {
		if (document == null) {
			return;
		}
		try {
			getTempFolder();
		} catch (Exception e) {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override public void run() {
                    CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), 
                    		CmUtils.loadString(R.string.Msg_ExportError),
                    		CmUtils.loadString(com.zenvitec.video.R.string.app_name), null);
				}
			});
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File toFile = null;
				final String mimeType;
				
				INtShareCreateFile callback = new INtShareCreateFile() {
					@Override
					public File perform(File tmpdir, int fileIndex) {
						Map<String, Object> info = userInfos.get(fileIndex);
						String userName = (String)info.get("nickname");
						File dstfile = null;
						String errorMsg = null;
						// ユーザー毎にatdocファイルを作成する
						String documentTitleForFileName = NtDocument.getDocumentTitleForFileName(userName);
						if (documentTitleForFileName == null || documentTitleForFileName.length() == 0) {
							documentTitleForFileName = "unknown"; 
						}
						String filename = String.format("%s.atdoc", documentTitleForFileName);
						StringBuffer errorFileName = new StringBuffer();
						Map<String, Object> outputTargetSchoolLayerInfo = null;
						// A userId is required only for collaborative documents, where it selects
						// the school layers; other documents export with null layer info.
						if (document.isCollabo()) {
							String userId = (String)info.get("userId");
							if (userId == null) {
								return null;
							}
							outputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId);
						}
						try {
							dstfile = new File(getTempFolder(), filename);
							Boolean ret = document.exportAsHayabusadoc(dstfile, null, errorFileName, null, true, true, convOption, outputTargetSchoolLayerInfo);
							if (!ret) {
								if (errorFileName.length() > 0) {
									errorMsg = errorFileName.toString();
								} else {
									errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
								}
							}
						}catch(Throwable tr) {
							CmLog.error(tr, "NtShare#shareAsAtdoc: caught an unexpected exception.");
							errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
						}
						// Each failing user gets a dialog and a null result, so in a zip the other
						// users' files are still included.
						if (errorMsg != null) {
							final String msg = errorMsg;
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override public void run() {
									CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), 
											msg, CmUtils.loadString(com.zenvitec.video.R.string.app_name), null);
								}
							});

							return null;
						}
						
						return dstfile;
					}
				};
				
				int fileNum = userInfos.size();
				// A single user gets the .atdoc MIME type; several users get a zip named after the
				// document title.
				if (fileNum == 1) {
					mimeType = "application/vnd.zenvitec.atdoc";
					File newtempFolder = new File(getTempFolder(), "mmjntsendshared");
					newtempFolder.mkdirs();
					toFile = callback.perform(newtempFolder, 0);
				} else {
					mimeType = "application/zip";
					toFile = createZippedFile(document, fileNum, callback, null);
				}
				if (toFile == null) {
					return;
				}
				action.sendFile(toFile, mimeType, document.getDocumentTitle(), null, null);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}

	
	/**
	 * "btshare」で共有
	 * @param document
	 * @param recipients
	 */
	static public void shareAsAtshare(final NtDocument document, final String[] recipients, final String subject) {
		shareAsAtshare(document, recipients, subject, SendAction.instance);
	}
	/**
	 * Exports a collaborative document as a .btshare file and passes the recipients to the action
	 * as emailTo. Documents that are not collaborative are ignored without any message.
	 */
	static public void shareAsAtshare(final NtDocument document, final String[] recipients, final String subject, final ISendAction action) {
		if (document == null || !document.isCollabo()) {
			return;
		}
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File dstFile = null;
				String errorMsg = null;
				final String mimeType = "application/vnd.zenvitec.btshare";
				String filename = getSavingFilename(document, subject, ".btshare");
				StringBuffer errorFileName = new StringBuffer();
				try {
					dstFile = new File(getTempFolder(), filename);
					// Uses the SHARED conversion option and no school-layer filter, unlike the
					// .atdoc export.
					Boolean ret = document.exportAsHayabusadoc(dstFile, null, errorFileName, null, true, false, VcRecordingsDef.VcConvOption.SHARED, null);
					if (!ret) {
						if (errorFileName.length() > 0) {
							errorMsg = errorFileName.toString();
						} else {
							errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
						}
					}
				} catch (Throwable tr) {
					CmLog.error(tr, "NtShare#shareAsShare: caught an unexpected exception.");
					errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
				}
				if (errorMsg != null) {
					final String msg = errorMsg;
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override public void run() {
							CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), 
																		msg, CmUtils.loadString(com.zenvitec.video.R.string.app_name), null);
						}
					});

				} else {
					// 上段でエラーがない場合dstFileは確実にnull以外です。
					action.sendFile(dstFile, mimeType, document.getDocumentTitle(), null, recipients);
				}
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	
	/**
	 * 説明テキストをファイルに保存してメールへ添付する
	 * @param text
	 * @param document
	 * @param subject
	 */
	static public void shareAsTextFile(final String text, final NtDocument document, final String subject) {
		shareAsTextFile(text, document, subject, SendAction.instance);
	}
	static public void ExportWebDavAsTextFile(final String text, final NtDocument document, final String subject) {
		shareAsTextFile(text, document, subject, WebdavAction.instance);
	}
	static public void saveAsTextFile(final String text, final NtDocument document, final String subject) {
		shareAsTextFile(text, document, subject, SaveAction.instance);
	}
	/**
	 * Writes the given text to "<subject>.txt" in the scratch folder and passes it to the action.
	 * Null or empty text returns at once, and the document supplies the file name only when
	 * subject is null.
	 */
	static public void shareAsTextFile(final String text, final NtDocument document, final String subject, final ISendAction action) {
		if (text == null || text.length() <= 0) {
			return;
		}

		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				final String mimeType = "text/plain";
				String filename = getSavingFilename(document, subject, ".txt");
				File dstfile = new File(getTempFolder(), filename);
				// On a failed write, the error is only logged; the user sees no message.
				if (CmUtils.writeStringToFile(dstfile, text, false)) {
					String title = document.getDocumentTitle();
					action.sendFile(dstfile, mimeType, title, null, null);
				} else {
					CmLog.error("NtShare#shareAsTextFile: writeStringToFile() failed.");
				}
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	
	/**
	 * テキストをメール送信する
	 * @param text
	 * @param addressArray
	 */
	static public void shareAsText(final String text, final String[] addressArray) {
		if (text == null || text.isEmpty()) {
			return;
		}
		
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override public void run() {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_TEXT, text);
				if (addressArray != null && addressArray.length > 0) {
					emailIntent.putExtra(Intent.EXTRA_EMAIL, addressArray);
				}
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				PackageManager pm = activity.getPackageManager();
				// アプリとして登録されているか
				List<ResolveInfo> infos = pm.queryIntentActivities(emailIntent, 0);
				// queryIntentActivities finds no handler when no app accepts the intent, and a
				// toast replaces the crash that startActivity would cause.
				if (infos.size() == 0) { // なければエラー表示で終了
					NtShare.showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					return;
				} else {
					try { // アプリを起動
						activity.startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						NtShare.showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					}
				}
			}
		});
	}

	
	/**
	* m4aファイルをメール送信する
	* @param srcfile
	* @param subject
	*/
	static public void shareAsM4a(final File srcfile, final String subject) {
		shareAsM4a(srcfile, subject, SendAction.instance);
	}
	/**
	 * Before saving audio, checks write permission. If it is missing, the file and name are parked
	 * in static fields, the permission is requested with request code 23 and the method returns.
	 * requestPermissions is asynchronous, so the second check normally still fails right after a
	 * request.
	 */
	static public void saveAsM4a(final File srcfile, final String subject) {
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if(!CmUtils.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			s_saveToFile = srcfile;
			s_saveFilename = subject;
			activity.requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 23);
		}
		if(!CmUtils.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			return;
		}
		// Once permission is held, the parked values are cleared before the save starts.
		s_saveToFile = null;
		s_saveFilename = null;
		
		shareAsM4a(srcfile, subject, SaveAction.instance);
	}
	/**
	 * Copies the audio file into the scratch folder under subject as its name and hands it to
	 * shareFile. A failed copy is only logged, and the path is still passed on. If getTempFolder
	 * throws, dstfile stays null and shareFile does nothing.
	 */
	static public void shareAsM4a(final File srcfile, final String subject, final ISendAction action) {
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				File dstfile = null;
				try {
					dstfile = new File(getTempFolder(), subject);
					if (!CmUtils.copyFile(srcfile, dstfile)) {
						CmLog.error("NtShare#shareAsM4a: copyFile() failed.");
					}
				} catch (Throwable tr) {
					CmLog.error(tr, "NtShare#shareAsM4a: caught an unexpected exception.");
				}
			
				final String mimeType = "audio/x-m4a";
				NtShare.shareFile(dstfile, mimeType, subject, action);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	/**
	 * Audio file waiting for write permission, set by saveAsM4a; it is readable through
	 * getSaveToFile.
	 */
	static File s_saveToFile = null;
	/**
	 * File name that goes with s_saveToFile, readable through getSaveFileName.
	 */
	static String s_saveFilename = null;

	static public File getSaveToFile() {
		return s_saveToFile;
	}
	static public String getSaveFileName() {
		return s_saveFilename;
	}
	
	/**
	 * Sends one existing file with defaults filled in: no subject gives the untitled label, and no
	 * MIME type gives application/octet-stream. A null file is ignored.
	 */
	static public void shareFile(final File file, final String mimeType, final String subject, final NtShare.ISendAction action) {
		if (file == null) {
			return;
		}
		File dstfile = file;
		String attach_filename = subject;
		if (attach_filename == null) {
			attach_filename = CmUtils.loadString(R.string.Cabinet_NoTitle);
		}
		String mimeType_ = mimeType;
		if (mimeType_ == null) {
			mimeType_ = "application/octet-stream";
		}
		action.sendFile(dstfile, mimeType_, attach_filename, null, null);
	}
	
	
	
	
	/**
	 * Resolves the string resource through the application context and shows it as a long toast;
	 * Toast needs a thread with a Looper, normally the UI thread.
	 */
	static void showErrorMessage(Context context, int resid) {
		showErrorMessage(context, getString(resid));
	}

	static void showErrorMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	static String getString(int resid) {
		Context appcontext = CmUtils.getApplicationContext();
		return appcontext.getResources().getString(resid);
	}
	
	/**
	 * Characters that isValidFileName rejects; the list order decides the order in which they
	 * appear in the error dialog.
	 */
	static final List<String> _fileNameCheckArray = new ArrayList<String>() {{
		add(new String("¥"));	// 0xa5
		add(new String("\\"));
		add(new String("/"));
		add(new String("*"));
		add(new String("?"));
		add(new String(":"));
		add(new String("<"));
		add(new String(">"));
		add(new String("\""));
		add(new String("|"));
	}};
	
	/**
     * ファイル名に使えない文字を含んでいないかチェックする
     * @param string 入力文字列
     * @return true-問題ない false-長すぎるか使えない文字を含む
     */
	static public boolean isValidFileName(String string){
		if(null == string){
			return false;
		}
		if(string.length() > 64){
			CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.SEND_FILENAME_NOT_MAXLENGTH, 0, null);
			return false;
		}
		String msg = "";
		for(String chData:_fileNameCheckArray){
			if(string.contains(chData)){
				if(msg.length() > 0){
					msg += " ";
				}
				msg += chData;
			}
		}
		if(msg.length() > 0){
			// 使えない文字が含まれている
			msg = String.format("%s\n%s", getString(R.string.SEND_INVALID_FILENAME_MSG), msg);
			CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), msg, null, null);
			return false;
		}
		
		return true;
	}

	
	
	/**
	 * Joins the stem and number with no separator: subject "Note", index 3 and ".jpg" give
	 * "Note3.jpg". A null subject falls back to the document's file-name title.
	 */
	static String getSavingFilename(NtDocument document, String subject, int index, String ext) {
		String subject_ = subject;
		if (subject_ == null) {
			subject_ = document.getDocumentTitleForFileName();
		}
		return String.format(Locale.US, "%s%d%s", subject_, index, ext);
	}
	/**
	 * Adds a dash before the number: "Note-3.jpg" for index 3, and "Note.jpg" for any negative
	 * index.
	 */
	static String getExportFilename(NtDocument document, String subject, int index, String ext) {
		String subject_ = subject;
		if (subject_ == null) {
			subject_ = document.getDocumentTitleForFileName();
		}
		String filename;
		if (index >= 0) {
			filename = String.format(Locale.US, "%s-%d%s", subject_, index, ext);
		} else {
			filename = String.format("%s%s", subject_, ext);
		}

		return filename;
	}
	/**
	 * Stem plus extension only, for example "Note.atdoc"; a null subject uses the document's
	 * file-name title.
	 */
	static String getSavingFilename(NtDocument document, String subject, String ext) {
		String subject_ = subject;
		if (subject_ == null) {
			subject_ = document.getDocumentTitleForFileName();
		}
		return String.format("%s%s", subject_, ext);
	}
	
	
	/**
	 * Renders one page to a JPEG in the scratch folder root and returns the file, or null if the
	 * controller is null, the snapshot fails or the write fails. A later call with the same
	 * subject and pageNo overwrites the same file.
	 */
	static File getImageAtPage(final NtPageController pageController, int pageNo, final String subject_) {
		if (pageController == null) {
			return null;
		}
		NtUserDefaults ud = NtUserDefaults.getInstance();
		float density = (ud != null ? (ud.getBoolValue("GenerateHDImage", true) ? 6 : 1) : 6);
		final Bitmap bitmap = takeSnapshot(pageController, density, pageController.getDocument().isPrivate());
		if (bitmap == null) {
			return null;
		}
		Blob buffer = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
		bitmap.recycle();
		String filename = getSavingFilename(pageController.getDocument(), subject_, pageNo, ".jpg");
		File srcfile = new File(getTempFolder(), filename);
		if (!CmUtils.saveBufferToFile(srcfile, buffer.getData())) {
			return null;
		}
		return srcfile;
	}
	
	/**
	 * pageControllerのBitmapを生成
	 * @param pageController
	 * @param density Bitmapの解像度
	 * @return Bitmap
	 */
	static Bitmap takeSnapshot(final NtPageController pageController, float density, boolean isPrivate) {
		// Teachers render through takeMySnapshotForSchool and everyone else through
		// takeSnapshotForSchool, both with the same density and privacy flag.
		Bitmap bitmap = null;
		if (ScSchoolManager.sharedInstance().isTeacher()) {
			bitmap = pageController.takeMySnapshotForSchool(density, isPrivate);
		} else {
			bitmap = pageController.takeSnapshotForSchool(density, isPrivate);
		}
		return bitmap;
	}

	/**
	 * カレントページを画像ファイルに出力
	 * @param document
	 * @param subject
	 * @return
	 */
	static File getCurrentPageAsImage(final NtDocument document, final String subject) {
		// The current page is numbered index + 1 whatever the front-cover setting, unlike the
		// selected-page exports, which apply the cover offset.
		return getImageAtPage(document.getMainSheet().getCurrentPage(), document.getMainSheet().getCurrentPageIndex()+1, subject);
	}

	/**
	 * すべてのページを画像ファイルに出力
	 * @param document
	 * @param subject 
	 * @return
	 */
	static List<File> getAllPagesAsImage(NtDocument document, final String subject) {
		// Pages are numbered from 1 here as well; pages that fail to render are skipped, so the
		// list can be shorter than the page count or empty.
		List<File> dstfiles = new ArrayList<File>();
		for (int pageIndex = 0; pageIndex < document.getMainSheet().getNumberOfPages(); ++pageIndex ) {
			NtPageController pageController = document.getMainSheet().getPage(pageIndex);
			int pageNo = pageIndex + 1;
			File dstfile = getImageAtPage(pageController, pageNo, subject);
			if (dstfile != null) {
				dstfiles.add(dstfile);
			}
		}
		return dstfiles;
	}

	/**
	 * 選択されたページを画像ファイルに出力
	 * @param document
	 * @param fromPageIndex
	 * @param toPageIndex
	 * @param subject
	 * @return
	 */
	static List<File> getSelectedPagesAsImage(final NtDocument document, final int fromPageIndex, final int toPageIndex, final String subject) {
		final boolean hasFrontCover = ((NtDocumentSettings)document.getDocumentSettingsForType("MMJNtDocumentSettings")).hasFrontCover();
		int pageNoOffset = !hasFrontCover ? 1 : 0;
		final NtNoteController controller = document.getMainSheet();
		final int pageNum = toPageIndex - fromPageIndex + 1;
		final List<File> dstfiles = new ArrayList<File>();

		for (int pageIndex = 0; pageIndex < pageNum; ++pageIndex ) {
			
			int page = fromPageIndex + pageIndex;
			
			NtPageController pageController = controller.getPage(page);
			// pageNo is the absolute page index plus the cover offset: with no cover and
			// fromPageIndex 4, the first file is numbered 5.
			int pageNo = pageIndex + fromPageIndex + pageNoOffset;
			File dstfile = getImageAtPage(pageController, pageNo, subject);
			if (dstfile != null) {
				dstfiles.add(dstfile);
			}
		}
		
		return dstfiles;
	}
	
	/**
     * 選択範囲を画像ファイルに出力
     * @param document
     * @param subject
     * @return
	 */
	static File getSelectedAreaAsImage(final NtDocument document, final String subject) {
		if (document == null) {
			return null;
		}
		// Runs on the background task, so a CmException from the scratch folder propagates out of
		// this method.
		File tmpdir = getTempFolder();
		final String filename = getSavingFilename(document, subject, ".jpg");
		if (filename == null) {
			return null;
		}
		File dstfile = new File(tmpdir, filename);
		final float density = NtUserDefaults.getInstance().getBoolValue("GenerateHDImage", true) ? 6 : 1;
		// The document writes the selection straight to dstfile at the chosen density; false means
		// no image was produced.
		if (!document.exportCurrentSelectionAsImage(dstfile, density)) {
			return null;
		}
		return dstfile;
	}
	
	
	/**
	 * Callback used to build the files of a multi-file export. It is called once for each index
	 * from 0 to fileNum - 1 and returns the file to add, or null to skip that index.
	 */
	public interface INtShareCreateFile {
		File perform(File tmpdir, int fileIndex);
	}
	
	


	/**
	 * Names the archive "<subject>.zip" in the scratch folder, falling back to the document title,
	 * and creates a "contents" subfolder that is passed to each callback as tmpdir. Returns null
	 * if building the archive fails.
	 */
	public static File createZippedFile(NtDocument document, int fileNum, INtShareCreateFile callback, String subject) {
		String subject_ = subject;
		if (subject_ == null) {
			subject_ = document.getDocumentTitleForFileName();
		}
		
		File tmpdir = getTempFolder();
		final String zipfilename = String.format(Locale.US, "%s%s", subject_, ".zip");
		File zipFile = new File(tmpdir, zipfilename);
		File contentsTmpDir = new File(tmpdir, "contents");
		contentsTmpDir.mkdirs();

		if (!createZippedFile(zipFile, contentsTmpDir, fileNum, callback)) {
			return null;
		}
		return zipFile;
	}
	
	/**
	 * Zip ファイルを作成
	 * @param zipFile	Zipファイル
	 * @param contentsTmpDir 作業用ディレクトリ
	 * @param callback		ファイルを作成するcallback
	 * @return	成功したらtrue
	 */
	public static boolean createZippedFile(File zipFile, File contentsTmpDir, int fileNum, INtShareCreateFile callback) {
		// Copies use a shared buffer from CmByteBuffer; its length sets the chunk size of each
		// read.
		final byte[] buf = CmByteBuffer.getBuffer();
		
		try {
			FileOutputStream fileOutStream = new FileOutputStream(zipFile);
			try {
				ZipOutputStream zipOutStream = new ZipOutputStream(fileOutStream);
				try {
					
					for (int i = 0; i < fileNum; ++i) {
						File dstfile = callback.perform(contentsTmpDir, i);
						if (dstfile == null) {
							CmLog.error("Can't create one file in zipping. %d", i);
							continue;
						}
						try {
							BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(dstfile));
							zipOutStream.putNextEntry(new ZipEntry(dstfile.getName()));
							
							while(true) {
								int len = inStream.read(buf, 0, buf.length);
								// read returns -1 at end of file, which ends the copy loop for
								// this entry.
								if (len < 0) {
									break;
								}
								zipOutStream.write(buf, 0, len);
							}
							zipOutStream.closeEntry();
							inStream.close();
						} catch (Exception e) {
							CmLog.error(e, "Can't write file in zipping. %s", dstfile.getName());
							continue;
						}
					}
				} finally {
					// Closing the zip stream writes the archive's central directory; the nested
					// finally blocks close both streams even when a callback throws.
					zipOutStream.close();
				}
				
			} finally {
				fileOutStream.close();
			}
		} catch (Exception e) {
			CmLog.error(e, "Can't create zip file.");
			return false;
		}
		
		return true;
	}

	/**
	 * CSVファイルを保存する
	 * @param text
	 * @param subject ファイル名
	 */
	static public void saveAsCSVFile(final String text, final String subject, final String encoding, final boolean outputBOM) {
		shareAsCSVFile(text, subject, encoding, outputBOM, SaveAction.instance);
	}
	/**
	 * Writes CSV text to a file named exactly subject, with the given encoding and an optional
	 * BOM, and passes it to the action with subject as the title. Empty or null text or subject,
	 * or a scratch folder that cannot be created, ends the call quietly.
	 */
	static public void shareAsCSVFile(final String text, final String subject, final String encoding, final boolean outputBOM, final ISendAction action) {
		if (text == null || text.length() == 0 || subject == null || subject.length() == 0) {
			return;
		}
		try {
			getTempFolder();
		} catch (Exception e) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				final String mimeType = "text/csv";
				final String filename = subject;

				File dstfile = new File(getTempFolder(), filename);
				if (CmUtils.writeCSVToFile(dstfile, text, encoding, outputBOM)) {
					String title = subject;
					action.sendFile(dstfile, mimeType, title, null, null);
				} else {
					CmLog.error("NtShare#shareAsCSVFile: writeStringToFile() failed.");
				}
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	
	
/**
 * Delivery step shared by all exports. sendFile takes one file plus optional email subject, body
 * and recipients, which only SendAction uses. sendFiles takes a list of files of one MIME type.
 */
public interface ISendAction {
	public void sendFile(File file,String mimeType, String emailSubject, String emailText, String[] emailTo);
	public void sendFiles(List<File> file,String mimeType);
}

/**
 * Opens the file in an app that can view the given MIME type, through an ACTION_VIEW intent on the
 * UI thread; the email arguments are ignored.
 */
public static class ViewAction implements ISendAction {
	public static ISendAction instance = new ViewAction();
	@Override
	public void sendFile(final File file,final String mimeType, String emailSubject, String emailText, String[] emailTo) {
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override public void run() {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				// The File is turned into a Uri by CmUtils using the current activity, and that
				// Uri is what the viewing app receives.
				Uri fileUri = CmUtils.getUriFromFile(file, activity);
				Intent intentView = new Intent(Intent.ACTION_VIEW);
				intentView.setDataAndType(fileUri, mimeType);
				PackageManager pm = activity.getPackageManager();
				// アプリとして登録されているか
				List<ResolveInfo> infos = pm.queryIntentActivities(intentView, 0);
				if (infos.size() == 0) { // なければエラー表示で終了
					NtShare.showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					return;
				} else {
					try { // アプリを起動
						activity.startActivity(intentView);
					} catch (ActivityNotFoundException e) {
						NtShare.showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					}
				}
			}
		});
	}
	@Override
	public void sendFiles(List<File> file, String mimeType) {
	}

}
/**
 * Shares the file through ACTION_SEND with EXTRA_STREAM. The subject, body and recipients are
 * attached only when they are non-empty, and a toast is shown when no app can take the intent.
 */
public static class SendAction implements ISendAction {
	public static ISendAction instance = new SendAction();
	@Override
	public void sendFile(final File file, final String mimeType, final String emailSubject, final String emailText, final String[] emailTo) {
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override public void run() {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				Uri fileUri = CmUtils.getUriFromFile(file, activity);
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType(mimeType);
				emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				if (emailSubject != null && !emailSubject.isEmpty()) {
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				}
				if (emailText != null && !emailText.isEmpty()) {
					emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
				}
				if (emailTo != null && emailTo.length > 0) {
					emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
				}
				PackageManager pm = activity.getPackageManager();
				// アプリとして登録されているか
				List<ResolveInfo> infos = pm.queryIntentActivities(emailIntent, 0);
				if (infos.size() == 0) { // なければエラー表示で終了
					NtShare.showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					return;
				} else {
					try { // アプリを起動
						activity.startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						NtShare.showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					}
				}
			}
		});
	}
	@Override
	public void sendFiles(List<File> file, String mimeType) {
	}
}
/**
 * Uploads the file to a WebDAV folder through a chain of dialogs: registering a server if none
 * exists, choosing a server and choosing a folder. The file waits in the static mFile until the
 * last dialog closes, so a newer sendFile call replaces it.
 */
public static class WebdavAction implements ISendAction {
	public static ISendAction instance = new WebdavAction();

	static File mFile;

	@Override
	public void sendFile(final File file, final String mimeType, String emailSubject, String emailText, String[] emailTo) {
		mFile = file;
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				FragmentActivity fragment = UiCurrentActivityManager.getInstance().getCurrentActivity();
				// With no WebDAV info stored, the registration dialog is shown first. Only an OK
				// close while the current activity is an EditorActivity continues to the folder
				// dialog.
				if (WebDAVManager.getWebDAVInfo() == null) 
				{
					//WebDAVの登録ダイアログを表示
					AddWebDav dialog = new AddWebDav();
					dialog.setOnClosedListener(new UiDialog.OnClosedListener() { 
						//setOnClosedListenerはダイアログを閉じるときのコールバックを指定する。
	
						@Override
						public void onDialogClosed(String dialogTag,Bundle result, boolean doOk) {
							//OKで閉じたときにだけ書き出しを行う。
							if (doOk) {
								FragmentActivity theActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
								if (theActivity instanceof EditorActivity) {
									doExport(theActivity, WebDAVManager.getWebDAVInfo());

								}
							}
						}

					});
					dialog.show(fragment.getSupportFragmentManager(), "AddWevDav");
				} 
				else 
				{
					selectWebDavServer(fragment);
				}

			}
		});
    }
	/**
	 * Shows the server list. When the dialog closes with a selected server, the export continues
	 * whatever doOk is, but only if the current activity is an EditorActivity; with no selection,
	 * nothing happens.
	 */
	static void selectWebDavServer(final FragmentActivity fa)
	{
		//場所を選択するためのダイアログをだす。
    	final WebDavSelectServer dlg = new WebDavSelectServer();

    	dlg.setOnClosedListener(new UiDialog.OnClosedListener()  //ダイアログを閉じるときのコールバックを指定する。
		{
			@Override
			public void onDialogClosed(String dialogTag,Bundle result, boolean doOk) {
				WebDAVInfo si = dlg.getSelectServer();  //WebDAVのサーバ情報を取得。
				if ( si != null ) {
					FragmentActivity theActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
	    			if (theActivity instanceof EditorActivity) {
	    				doExport(theActivity, si);
	    			}
				}
			}
		});
		dlg.show(fa.getSupportFragmentManager(), "WevDabServerSelect");
		return;
	}
	/**
	 * Shows the folder chooser for the server and, after OK, uploads mFile into the chosen path
	 * under its own file name on a background task. A null info does nothing.
	 */
	static void doExport(FragmentActivity fa, final WebDAVInfo info)
	{		
		if(info != null){
    		//場所を選択するためのダイアログをだす。
			final WebDavSelectDoc dlg = new WebDavSelectDoc(info, 2, null, R.string.Export_WebDAV);

			dlg.setOnClosedListener(new UiDialog.OnClosedListener()
			{	
				@Override
				public void onDialogClosed(String dialogTag,Bundle result, boolean doOk) {
					if (doOk)
					{//選択されたフォルダへアップロードする。
						final String path = dlg.getPath();
						final String filename = mFile.getName();
						final MutableBoolean fc = new MutableBoolean();
						CmTaskManager.getInstance().invokeWaitScreenNow();
						CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
							@Override public void run() {
								fc.setValue(WebDAVManager.upload(info, path, filename, mFile));
								// The wait screen is dropped inside the background runnable after
								// the upload returns; the completion callback then reads the
								// stored result and shows success or failure on the UI thread.
								CmTaskManager.getInstance().revokeWaitScreenNow();
							}
						}, null, new CmTaskManager.IOnCompleted() {
							@Override public void onCompleted(Throwable opt) {
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override public void run() {
										int resid = fc.getValue() ? R.string.WebDAV_Msg_Export_To_WebDAV : R.string.WebDAV_Msg_Export_To_WebDAV_Failed;
										CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), resid, 0, null);
									}
								});
							}
						});
					}
				}
			}
			);
			dlg.show(fa.getSupportFragmentManager(),"WebDabFolderSelect");
		} 
		
	}
	@Override
	public void sendFiles(List<File> file, String mimeType) {
	}
}
/**
 * Saves one file to a location the user picks, keeping the file in the static mFile until the
 * dialog answers. The starting folder and allowed extensions come from a FileSelectionAssistant
 * chosen by MIME type, and the chosen folder is remembered for next time.
 */
public static class SaveAction implements ISendAction {
	public static ISendAction instance = new SaveAction();
	static File mFile;
	static List<File> mFiles;
	@Override
	public void sendFile(final File file, final String mimeType, String emailSubject, String emailText, String[] emailTo) {
		mFile = file;
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override public void run() {
				final MainActivity.FileSelectionAssistant fsa = MainActivity.FileSelectionAssistant.fromMimeType(mimeType);
				UiFileSelectDialog.selectFileForWrite(fsa.getInitialDir(), mFile.getName(), fsa.getExtensions(), null, R.string.Share_SaveToFile, null, new UiFileSelectDialog.IFileSelectionResult() {
					@Override public void fileSelected(final File toFile, File baseDir) {
						fsa.saveInitialDir(baseDir);
						if (toFile != null) {
							CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
								@Override public void run() {
									boolean success = false;
									try {
										// renameTo moves the file when it can. It can fail, for
										// example across file systems, so a copy is tried next;
										// after a move the scratch copy no longer exists.
										if (mFile.renameTo(toFile)) {
											success = true;
										} else {
											if (!toFile.exists()) {
												toFile.createNewFile();
											}
											if (CmUtils.copyFile(mFile, toFile)) {
												success = true;
											}
										}
										// Success and failure both end with a dialog on the UI
										// thread, and an exception is logged and reported as a
										// failure.
										if (success) {
											CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
												@Override public void run() {
													CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_FileSave_Succeeded, 0, null);
												}
											});
										} else {
											CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
												@Override public void run() {
													CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_FileSave_Failed, 0, null);
												}
											});
										}
									} catch (Exception e) {
										CmLog.error(e);
										CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
											@Override public void run() {
												CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_FileSave_Failed, 0, null);
											}
										});
									}
								}
							}, null, null);
						}

					}
				});
			}
		});
		
	}
	/**
	 * Saves a list of files into a directory the user picks. Only image/jpeg gets a remembered
	 * starting folder and an extension filter; other MIME types open the chooser with no initial
	 * folder.
	 */
	@Override
	public void sendFiles(List<File> files, final String mimeType) {
		mFiles = files;
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override public void run() {

				MainActivity.FileSelectionAssistant fsa_ = null;
				String initialDir = null;
				String[] extensions = null;
				if (mimeType.equals("image/jpeg")) {
					fsa_ = new MainActivity.FileSelectionAssistant(".jpeg");
					initialDir = fsa_.getInitialDir();
					extensions = fsa_.getExtensions();
				}
				final MainActivity.FileSelectionAssistant fsa = fsa_;
				UiFileSelectDialog.selectDirectory(initialDir, true, extensions, true, R.string.Share_SaveToFile, null, new UiFileSelectDialog.IFileSelectionResult() {
					@Override public void fileSelected(final File file, final File baseDir) {
						if (baseDir != null) {
							if (fsa != null) {
								fsa.saveInitialDir(baseDir);
							}
							CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
								@Override public void run() {
									try {
										List<String> filenames = new ArrayList<String>();
										for(File file:mFiles) {
											// Each target name is asked from CmUtils, built from
											// the original stem and extension inside the chosen
											// directory.
											File toFile = CmUtils.getUniqueFilename(baseDir, CmUtils.stripExtension(file.getName()), CmUtils.getExtension(file.getName()));
											if (file.renameTo(toFile)) {
												filenames.add(toFile.getPath());
											} else {
												if (!toFile.exists()) {
													toFile.createNewFile();
												}
												if (CmUtils.copyFile(file, toFile)) {
													filenames.add(toFile.getPath());
												}
											}
										}
										// The save is reported as successful when at least one
										// file was moved or copied; files that failed are not
										// listed.
										if (filenames.size() > 0) {
											CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
												@Override public void run() {
													CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_FileSave_Succeeded, 0, null);
												}
											});
										} else {
											CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
												@Override public void run() {
													CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_FileSave_Failed, 0, null);
												}
											});
										}
									} catch (Exception e) {
										CmLog.error(e);
										CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
											@Override public void run() {
												CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_FileSave_Failed, 0, null);
											}
										});
									}
								}
							}, null, null);
						}
					}
				});
				
			}
		});

	}
}

/**
 * Prints a PDF file through NtPrintPDF on a background task behind the wait screen. The MIME type
 * and email arguments are ignored, and nothing happens when printing is unavailable or the file is
 * null.
 */
public static class PrintAction implements ISendAction {
	public static ISendAction instance = new PrintAction();
	@Override
	public void sendFile(final File file, final String mimeType, final String emailSubject, final String emailText, final String[] emailTo) {
		if(!NtPrintPDF.canPrint()){
			return;
		}
		if (file == null) {
			return;
		}
		
		CmTaskManager taskMgr = CmTaskManager.getInstance();
		taskMgr.invokeWaitScreenNow();
		if (!taskMgr.safeRunOnBackground(new Runnable() {
			@Override public void run() {
				NtPrintPDF.print(UiCurrentActivityManager.getInstance().getCurrentActivity(), file);
			}
		})) {
			taskMgr.revokeWaitScreenNow();
		}
	}
	@Override
	public void sendFiles(List<File> file, String mimeType) {
	}
}

}
