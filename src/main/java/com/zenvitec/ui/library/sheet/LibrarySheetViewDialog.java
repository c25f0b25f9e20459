/*
 * Library dialog for sheet templates. Loading, saving, bookmarking, renaming, deleting and
 * downloading all go through the LbLibrarySheetTemplateManager singleton. Choosing a template
 * either applies it directly when adding a page, or first asks how widely to apply it. The page
 * count read from the template file decides the choices offered. applySheetTemplate then stores
 * the file and SheetChangeType in m_context and runs CMD_APPLY_SHEETTEMPLATE. The page data array
 * has one more entry than the visible pages: entries 2 (System) and 3 (Download) share page index
 * 2 and are shown together in a LibrarySheetPageViewEx.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibrarySheetViewDialog extends LibraryNoteViewDialog
{
	/**
	 * Values are carried in m_context's ext data under "sheetChangeType": selectPart and
	 * useNoteTemplate read it, and applySheetTemplate writes the chosen value.
	 */
	public enum SheetChangeType {
		AllPages,
		CurrentPage,
		CurrentPageAndAfter,
		Sheets,
		AddPage,
		AddCover,
		ChangeCover
	}

	/* (Override) */
	@Override
	protected List<Map<String, Object>> loadPageData()
	{
		return LbLibrarySheetTemplateManager.getInstance().loadPageDataArray();
	}

	/* (Override) */
	@Override
	protected boolean useNoteTemplate()
	{
		// Sheet追加ではNoteテンプレートを使用
		SheetChangeType changeType = (SheetChangeType)m_context.getExtData("sheetChangeType");
		// True only when the stored change type is AddPage; null or any other type gives false.
		return (changeType != null && changeType == SheetChangeType.AddPage);
	}

	/* (Override) */
	@Override
	protected LibraryPageView createViewClass(Context context, boolean storePage, Map<String, Object> pageDic)
	{
		LibraryPageView view;
		if (storePage == true) {
			view = new LibrarySheetStorePageView(context);
		} else {
			view = new LibrarySheetPageView(context);
		}
		// The view is sized to m_scrollView's width and height at the time it is created.
		view.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());
		return view;
	}

	/* (Override) */
	@Override
	protected LibraryStoreViewDialog createLibraryStoreViewDialog()
	{
		return new LibrarySheetStoreViewDialog();
	}

	/* (Override) */
	@Override
	protected void updateTextLabel()
	{
		// Both the label and the icon view must exist; if either is null, nothing is updated.
		if (m_titleLabel == null || m_imgView == null) {
			return;
		}

		int stringId;
		int imageId;
		// Page types without a case, such as SYSTEM or DOWNLOAD, return without changing the label
		// or icon.
		switch (pageTypeOfIndex(getCurrentIndex()))
		{
			case LbPageType_HISTORY:
				imageId = R.drawable.library_icon_history;
				stringId = R.string.Library_Sheet_Title_History;
				break;
			case LbPageType_BOOKMARK:
				imageId = R.drawable.library_icon_bookmark;
				stringId = R.string.Library_Sheet_Title_Bookmark;
				break;
			case LbPageType_EXTENSION:
				imageId = R.drawable.library_icon_system;
				// The extension page takes its title from tabButtonStringId() but reuses the
				// system icon.
				stringId = tabButtonStringId();
				break;
			case LbPageType_STORE:
				imageId = R.drawable.library_icon_store;
				stringId = R.string.Library_Sheet_Title_Store;
				break;
			default:
				return;
		}

		Resources r = getResources();
		m_titleLabel.setText(r.getString(stringId));
		m_imgView.setImageResource(imageId);
	}

	/* (Override) */
	@Override
	protected void savePageDataArray()
	{
		LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray);
	}

	/* (Override) */
	@Override
	public void selectPart(final Map<String, Object> partDic)
	{
		// Templates whose format is not compatible with sheets are not applied, and no dialog is
		// shown.
		if (NtCompatibilityUtil.isCompatibilityForLibraryDLG(partDic, NtCompatibilityUtil.CompatibleType.Sheet) == false) {
			// フォーマットが非互換の場合は処理中断
			return;
		}

		String entityId = (String)partDic.get("entityId");
		// storageFile may be null; below, a null file counts as a single-page template.
		final File storageFile = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(entityId);

		SheetChangeType changeType = (SheetChangeType)m_context.getExtData("sheetChangeType");
		// When adding a page, the template is applied at once with no confirmation dialog.
		if (changeType != null && changeType == SheetChangeType.AddPage) {
			applySheetTemplate(partDic, storageFile, SheetChangeType.AddPage);
			return;
		} else {
			final FragmentManager fm = getFragmentManager();
			if (null != fm.findFragmentByTag("LibrarySheetViewDialog#selectPart")) {
				// ダブル呼び出し防止
				return;
			}

			// A template with more than one page offers only "Sheets" or Cancel. A one-page
			// template offers three scopes; for example, a 3-page file gives the Sheets button.
			int pageCount = (storageFile == null) ? 1 : NtEditorWindowController.getInstance().pageCountFromStatefile(storageFile);

			Resources resources = getResources();
			String msg = resources.getString(R.string.Library_Sheet_SelectAlert_Msg);
			AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
			builder.setTitle(msg);
			if (pageCount > 1) {
				builder.setPositiveButton(resources.getString(R.string.Library_Sheet_SelectAlert_Sheets), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applySheetTemplate(partDic, storageFile, SheetChangeType.Sheets);
					}
				});
				builder.setNegativeButton(resources.getString(R.string.Library_Sheet_SelectAlert_Cancel), null);
			} else {
				CharSequence[] items = {
						resources.getString(R.string.Library_Sheet_SelectAlert_AllPages),
						resources.getString(R.string.Library_Sheet_SelectAlert_CurrentPage),
						resources.getString(R.string.Library_Sheet_SelectAlert_CurrentPageAndAfter),
						resources.getString(R.string.Msg_CANCEL) };
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SheetChangeType changeType = SheetChangeType.AllPages;
						// Item 3 is Cancel and reaches default, which returns without applying
						// anything.
						switch (which) {
						case 0: // すべてのページ
							changeType = SheetChangeType.AllPages;
							break;
						case 1: // 現在のページのみ
							changeType = SheetChangeType.CurrentPage;
							break;
						case 2: // 現在のページ以降
							changeType = SheetChangeType.CurrentPageAndAfter;
							break;
						default:
							return;
						}

						applySheetTemplate(partDic, storageFile, changeType);
					}
				});
			}
			UiAlertDialog dlg = new UiAlertDialog(builder);
			dlg.show(fm, "LibrarySheetViewDialog#selectPart");
		}
	}

	/* (Override) */
	@Override
	public void processSelectedNoteTemplate(String docId, String driveId)
	{
		// 選択されたNoteテンプレートでページ追加（Sheet追加）
		NtEditorWindowController.getInstance().getMainSheet().addPageWithDoc(docId, driveId);
	}

	void applySheetTemplate(Map<String, Object> partDic, File storageFile, SheetChangeType changeType)
	{
		// selectPartInner returns the entity id, and that template's last-use date is then
		// updated.
		String entityId = selectPartInner(partDic, true);
		LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateUseDate(entityId);

		// The command receives m_context, so the file and change type must be stored before
		// execCommand runs.
		m_context.setExtData("storageFile", storageFile);
		m_context.setExtData("sheetChangeType", changeType);
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		// With no window controller, the use date has already been updated but the template is not
		// applied.
		if (windowController != null) {
			windowController.getCommandManager().execCommand(NtCommand.CMD_APPLY_SHEETTEMPLATE, m_context);
		}
	}

	/* (Override) */
	@Override
	protected void addBookmarkAfterExec(String entityId, boolean isAdd, boolean savePageDataArray)
	{
		// After the bookmark flag changes, only the bookmark page's data is saved, and only when
		// asked.
		LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateBookmarked(entityId, isAdd);

		if (savePageDataArray) {
			LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray, LbConstants.LbPageType.LbPageType_BOOKMARK);
		}
	}

	/* (Override) */
	@Override
	protected void deleteItem(String entityId)
	{
		LbLibrarySheetTemplateManager.getInstance().deleteSheetTemplate(entityId);
	}

	/* (Override) */
	@Override
	public void partInfo(Map<String, Object> partDic)
	{
		// The entity id and the title both come from the same part dictionary.
		partInfoInner((String)partDic.get("entityId"), partDic, (String)partDic.get("title"));
	}

	/* (Override) */
	@Override
	protected void updateItemName(String entityId, String name)
	{
		// A null name is stored as an empty string, and that empty string is also the title pushed
		// to the part views.
		if (name == null) {
			name = "";
		}

		LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateName(entityId, name);

		// 該当するpartViewのtitleLabelの文言を変更
		updateAllPagePartViewTitle(entityId, name);
	}

	/* (Override) */
	@Override
	protected Map<String, Object> downloadProductDic(String productId, String downloadURL)
	{
		// This dialog is passed to the manager's download call.
		return LbLibrarySheetTemplateManager.getInstance().downloadProduct(productId, downloadURL, this);
	}

	/* (Override) */
	@Override
	protected boolean isNeedUpdate(String entityId, Map<String, Object> partDic, boolean isTrial)
	{
		return LbLibrarySheetTemplateManager.getInstance().needUpdate(entityId, partDic, isTrial);
	}

	/* (Override) */
	@Override
	protected Map<String, Object> registerDounloadContent(File contentDir, Map<String, Object> partDic, Map<String, Object> productDic, String entityId, boolean isUpdate, LbConstants.DownloadMode downloadMode, String clientLocale)
	{
		// Stays null when registration fails, so callers receive null for a failed download.
		Map<String, Object> registedPartDic = null;
		LbLibrarySheetTemplateManager manager = LbLibrarySheetTemplateManager.getInstance();

		String contentFilePath = (String)partDic.get("partFile");
		// The part's "partFile" entry is a path resolved against the downloaded content directory.
		File contentFile = new File(contentDir, contentFilePath);
		// Only DownloadMode.Trial marks the metadata as a trial.
		DmLibrarySheetTemplateMetaData metaData = manager.createLibraryDownloadSheetTemplateMetaData(partDic, productDic, downloadMode == LbConstants.DownloadMode.Trial ? true : false, clientLocale);
		boolean result = manager.registerLibrarySheetTemplateFromFile(contentFile, metaData, entityId, isUpdate);
		// On success, sync data for this entity is queued first, then a part dictionary is built
		// from the same metadata.
		if (result == true) {
			// 登録成功
			DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);

			registedPartDic = manager.createPartDic(metaData);
		} else {
			// 登録失敗
			CmLog.debug("[NtLibraryNoteViewDialog] sheetTemplate regist FAILED! entityId=" + entityId);
		}

		return registedPartDic;
	}

	/* (Override) */
	@Override
	protected LibraryPageViewEx createViewExClass(Context context, List<Map<String, Object>> pageDicArray)
	{
		LibraryPageViewEx view = new LibrarySheetPageViewEx(context);
		view.createContents(context, this, pageDicArray, m_scrollView.getWidth(), m_scrollView.getHeight());
		return view;
	}

	/* (Override) */
	@Override
	protected List<Map<String, Object>> pageDataArrayArrayForPageViewEx()
	{
		// System
		// Download
		List<Map<String, Object>> pageDataArrayArray = new ArrayList<Map<String, Object>>();
		// Array entry 2 is System and 3 is Download, in the same order as the category lists of
		// LibrarySheetPageViewEx.
		if (hasDownload() == false) {
			pageDataArrayArray.add(m_libraryPageDataArray.get(2));
		} else {
			pageDataArrayArray.add(m_libraryPageDataArray.get(2));
			pageDataArrayArray.add(m_libraryPageDataArray.get(3));
		}
		return pageDataArrayArray;
	}

	/* (Override) */
	@Override
	protected int getPageCount()
	{
		// ページデータ配列の1要素はページとしてカウントしない
		return m_libraryPageDataArray.size() - 1;
	}

	/* (Override) */
	@Override
	protected boolean checkSelectedNoteTemplate(String templateName, String driveId)
	{
		// Every note template is accepted.
		return true;
	}

	/* (Override) */
	@Override
	protected int dialogTitleId(boolean isMain)
	{
		// isMain selects the main title; otherwise the part-info title is used.
		return isMain ? R.string.Library_Sheet_Title : R.string.Library_Sheet_ContextMenu_PartInfo;
	}

	/* (Override) */
	@Override
	protected int maxDisplayCount()
	{
		return Integer.MAX_VALUE; // バインダーにシートは個数制限無し
	}

	/* (Override) */
	@Override
	protected int pageDataArrayIndexFromPageIndex(int pageIndex)
	{
		// Systemページより後のインデックスを＋１する
		return pageIndex + (pageIndex > 2 ? 1 : 0);
	}

	/* (Override) */
	@Override
	protected int pageIndexFromPageDataArrayIndex(int arrayIndex)
	{
		int pageIndex = arrayIndex;

		// Array indexes 0 and 1 keep their value, 2 and 3 both become page 2, and later ones drop
		// by one: 4 gives 3 and 5 gives 4. pageDataArrayIndexFromPageIndex maps page 3 back to
		// array index 4.
		if (arrayIndex < 2) {
			// そのまま
		}
		else if (arrayIndex < 4) {
			// Systemページに変更
			pageIndex = 2;
		}
		else {
			// arrayIndex=4以降はpageIndexを-1する
			pageIndex = arrayIndex - 1;
		}

		return pageIndex;
	}

	/* (Override) */
	@Override
	protected String systemOptionKeyCurrentPage()
	{
		// Key under which the current page index is stored as a system option.
		return "LibrarySheetCurrentPage";
	}

	/* (Override) */
	@Override
	protected int systemOptionKeyCurrentPageDefault()
	{
		// System
		return 2;
	}

	/* (Override) */
	@Override
	protected String systemOptionKeyLastAccessId()
	{
		// Key under which the last accessed id is stored as a system option.
		return "LibrarySheetLastaccessId";
	}
}
