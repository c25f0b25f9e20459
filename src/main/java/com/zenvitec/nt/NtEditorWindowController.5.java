package com.zenvitec.nt;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.dialog.DocumentSettings;
import com.zenvitec.ui.dialog.PaperBackgroundPreset;
import com.zenvitec.ui.dialog.PaperSelect;
import com.zenvitec.ui.dialog.ShareObjectInfoView;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;
import java.util.ArrayList;

/**
 * Coordinates the editor window's menus, bars and page, paper and document settings dialogs.
 * Static helpers reach the current editor through the shared instance.
 */
public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener {
	private static NtEditorWindowController _windowController;
	private NtDocument _document;
	
	private INtEditor _editorPage;

	public enum PageStyleTarget {
		All,
		Current,
		After
	}

	/**
	 * These static helpers each do nothing when there is no controller or editor page, so they may
	 * be called before an editor exists or after it is gone.
	 */
	public static void hideEditorBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.hideEditorBars();
		}
	}

	public static void showEditorBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.showEditorBars();
		}
	}

	public static void hideBottomBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.hideBottomBar();
		}
	}

	public static void showBottomBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.showBottomBar();
		}
	}

	public CustomMenuView getMenu() {
		return (_editorPage == null) ? null : _editorPage.getMenu();
	}

	public static void ShowContextMenu(ArrayList<UiMenuItem> menuItems,
			MenuEventListener listener, Rect selectRect) {
		ShowContextMenu(menuItems, listener, null, selectRect);
	}
	
	public static void ShowContextMenu(ArrayList<UiMenuItem> menuItems,
			MenuEventListener listener, MenuCloseEventListener closeListen,
			Rect selectRect) {
		// A null item list shows nothing. A missing editor or menu view is ignored in the same
		// way.
		if (menuItems == null) {
			return;
		}
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		if (popup != null) {
			popup.ShowContextMenu(menuItems, listener, closeListen, selectRect);
		}
	}

	public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menuItems,
			MenuEventListener listener, Rect selectRect) {
		ShowContextMenu(fxid, menuItems, listener, null, selectRect);
	}

	public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menuItems, 
			MenuEventListener listener, MenuCloseEventListener closeListen,
			Rect selectRect) {
		if (menuItems == null) {
			return;
		}
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		if (popup != null) {
			popup.ShowContextMenu(fxid, menuItems, listener, closeListen, selectRect);
		}
	}

	public static boolean isCurrentPopupVisible() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		// False when there is no editor or menu view.
		return (popup != null && popup.isCurrentPopupVisible());
	}

	public static void popupVisibleChanged() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		if (page != null) {
			page.updateButtonStatus();
		}
	}

	public static void cancelAllMenus() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		if (popup != null) {
			popup.cancelAllMenus();
		}
	}

	public static boolean closeMenu() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		// False when there is no menu to close.
		return (popup != null && popup.CloseMenu());
	}
	
	public static FragmentActivity getCurrentActivity() {
		final INtEditor editorDlgt = NtEditorWindowController.editorDelegate();
		return (editorDlgt != null) ? editorDlgt.getActivity() : null;
	}

	@Deprecated
	public FragmentActivity getEditorPage() {
		return _editorPage.getActivity();
	}
	
	public INtEditor getEditorDelegate() {
		return _editorPage;
	}

	/**
	 * Reads the static instance directly and returns null when there is none.
	 */
	public static INtEditor editorDelegate() {
		final NtEditorWindowController editorWindowController = _windowController;
		return (editorWindowController != null) ? editorWindowController.getEditorDelegate() : null;
	}

	/**
	 * 「情報を共有」処理
	 */
	// 「情報を共有」ダイアログの表示 
	void handleShareObjectInfoView() {
		NtNoteController sheet = getMainSheet();
		if (sheet == null) { return; }
		NtPageController page = sheet.getCurrentPage();
		if (page == null) { return; }
		
		// Nothing is shown without a main sheet and current page.
		ShareObjectInfoView.showSelectObjectInfo(_editorPage.getActivity(), page.getCurrentRootUnitController(), _document);
	}

	// ユーザー指定による用紙サイズ選択設定ダイアログオープン
	void paperSizeSettings() {
		// Detail windows are closed first so the dialog does not open over them.
		this.closeDetailWindowAndEnsurePenMode();
		
		PaperSelect paperSelectDlg = new PaperSelect();

		NtNoteController mainSheet = NtEditorWindowController.getInstance().
				getDocument().getMainSheet();
		NtPageController page = mainSheet.getCurrentPage();
		paperSelectDlg.set_paperSize(page.getPaperWidth(), page.getPaperHeight());
		paperSelectDlg.set_printSize(page.getPrintWidth(), page.getPrintHeight());

		// 処理完了まで待ってないけど。。。
		paperSelectDlg.show(_editorPage.getActivity().getSupportFragmentManager(), "PaperSelect");
	}

	// ユーザー指定による用紙背景画像選択設定ダイアログオープン
	void paperBackSettings() {
		closeDetailWindowAndEnsurePenMode();
		
		NtNoteController mainSheet = NtEditorWindowController.getInstance().
				getDocument().getMainSheet();
		NtPageController page = mainSheet.getCurrentPage();
		NtPageController.BGImageParams bgI = page.getBackgroundImageParams();
		
		CmContext cxt = new CmContext();

		LibraryBgImageViewDialog dlg = new LibraryBgImageViewDialog();
		dlg.setCmContext(cxt);
		// false here means the chosen image is inserted into the cover instead of set as the sheet
		// background.
		dlg.setIsSheet(true);	// 「シート背景画像」
		
		dlg.setBgImageParams(bgI);

		dlg.configurePage();

		// 処理完了まで待ってないけど。。。
		dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "LibraryBgImageViewDialog");
	}

	// 詳細設定ウィンドウと色・太さウィンドウを閉じてドローモードの適正化
	public void closeDetailWindowAndEnsurePenMode() {
		if (_editorPage != null) {
			_editorPage.closeDetailWindowAndEnsurePenMode();
		}
	}

	// ユーザー指定によるカバーページへの挿入ダイアログオープン
	void coverSelectAndInsert() {
		closeDetailWindowAndEnsurePenMode();
		
		NtNoteController mainSheet = NtEditorWindowController.getInstance().
				getDocument().getMainSheet();
		NtPageController page = mainSheet.getCurrentPage();
		NtPageController.BGImageParams bgI = page.getBackgroundImageParams();
		
		CmContext cxt = new CmContext();

		LibraryBgImageViewDialog dlg = new LibraryBgImageViewDialog();
		dlg.setCmContext(cxt);
		dlg.setIsSheet(false);	// 「カバーに挿入する」
		
		dlg.setBgImageParams(bgI);

		dlg.configurePage();

		// 処理完了まで待ってないけど。。。
		dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "LibraryBgImageViewDialog");
	}

	// 用紙背景画像選択完了
	void paperBackSettingsDone(final UiPaperSettingsParam usParam) {
		// イベント重複発生対策
		if (_editorPage.getActivity().getSupportFragmentManager().findFragmentByTag("PaperBackSettings_Confirm") != null) {
			return;
		}

		// 現在のページを保持
		final NtPageController cpage = NtEditorWindowController.getInstance().
				getDocument().getMainSheet().getCurrentPage();
		// 設定ダイアログを出す = その時点のカレントページ（シートの見開き右側をタップしたときのページ）.
		// 既になんらかの操作でカレントページが移動していたとしても、元のこのページを基準とする

		AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());

		Resources res = _editorPage.getActivity().getResources();
		builder.setTitle(res.getString(R.string.SheetSettings_Msg_Message));	// "設定適用ページ"
		final CharSequence[] items = {	res.getString(R.string.SheetSettings_Msg_AllPage),	// "すべてページ"
										res.getString(R.string.SheetSettings_Msg_CurrentPage),	// "現在ページ"
										res.getString(R.string.SheetSettings_Msg_CurrentAndAfterPage),	// "現在以降ページ"
										res.getString(R.string.Msg_CANCEL)	// "キャンセル"
		};

		// "設定適用ページ" ダイアログ 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				PageStyleTarget target = PageStyleTarget.All;
				// The choices are all pages, current page, current and later pages, then cancel.
				// Index 3 (cancel) and any other value skip the change, so the default target of
				// All is only used for indexes 0 to 2.
				if (item < 3) {
					switch (item) {
					case 0:	// 全ページ
						target = PageStyleTarget.All;
						break;

					case 1:	// 現在ページ
						target = PageStyleTarget.Current;
						break;

					case 2:	// 現在以降ページ
						target = PageStyleTarget.After;
						break;
					}

					NtPageController.BGImageParams bgI = cpage.getBackgroundImageParams();
					if (bgI == null) {
						// 念のため
						bgI = new NtPageController.BGImageParams() {
							{
							ImageBlob = null;
							Style_2 = UnBGImageUnit.Style.TILED;
							Color = null;
							Opacity = 1.0f;
							ColorOpacity = 1.0f;
							}
						};
					}

					if (usParam.bgImageUsed) {
						bgI.Style_2 = usParam.bgImageLayout;

						Bitmap.CompressFormat format;
						int quality;

						// The short side is used as width and the long side as height, so this
						// path fits the image to portrait bounds.
						int bgWidth = AttachmentsManager.getBitmapShortSideSize(usParam.bgImageResHigh);
						int bgHeight = AttachmentsManager.getBitmapLongSideSize(usParam.bgImageResHigh);

						// Presets keep full opacity. Only the Uri and direct bitmap paths take the
						// opacity the user set.
						float opacity = 1.0f;

						// Preset numbers start at 1 and index imgid from 0. Zero or a negative
						// value means no preset is used, and the Uri or direct bitmap is tried
						// instead.
						if (usParam.bgImagePresetNo > 0) {
							// プリセット背景画像
							Bitmap bmp = BitmapFactory.decodeResource(_editorPage.getActivity().getResources(), PaperBackgroundPreset.imgid[usParam.bgImagePresetNo - 1]);

							// JPEG quality is 50 at low resolution and 80 at high resolution. PNG
							// ignores quality because it is lossless, so 100 is passed.
							quality = (usParam.bgImageJpeg) ?
									((!usParam.bgImageResHigh) ?
											50	: 80	) :
									100;	// PNG圧縮は非可逆圧縮ではないので、100としておく
							format = (usParam.bgImageJpeg) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

							bgI.ImageBlob = ImageUtils.createBlobFromBitmap(bmp, format, quality);
						} else if (usParam.bgImageUri != null) {
							Uri uriObj = Uri.parse(usParam.bgImageUri);
					        // Uri(テンポラリ or Gallery)からbitmap生成
							Bitmap bmp = ImageUtils.createBitmapFromBlob(
									ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uriObj, null),
									bgWidth, bgHeight, null);

							quality = (usParam.bgImageJpeg) ?
									((!usParam.bgImageResHigh) ?
											50	: 80	) :
									100;
							format = (usParam.bgImageJpeg) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

							bgI.ImageBlob = ImageUtils.createBlobFromBitmap(bmp, format, quality);

							opacity = usParam.bgImageOpacity;
						} else if (usParam.bgImage != null) {
							// 直接指定された場合
							quality = (usParam.bgImageJpeg) ?
									((!usParam.bgImageResHigh) ?
											50	: 80	) :
									100;
							format = (usParam.bgImageJpeg) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

							bgI.ImageBlob = ImageUtils.createBlobFromBitmap(usParam.bgImage, format, quality);

							opacity = usParam.bgImageOpacity;
						}

						bgI.Color = null;
						bgI.ColorOpacity = 1.0f;

						bgI.Opacity = opacity;
					} else {
						bgI.ImageBlob = null;
						bgI.Color = null;
						bgI.ColorOpacity = 1.0f;

						bgI.Opacity = 1.0f;
					}

					NtEditorWindowController.this.setPageStyle(target, bgI);
				}
			}
		});
		// The dialog cannot be dismissed without a choice, so cancel is only possible through the
		// fourth item.
		builder.setCancelable(false);
		UiAlertDialog confirm = new UiAlertDialog(builder);
		confirm.show(_editorPage.getActivity().getSupportFragmentManager(), "PaperBackSettings_Confirm");
	}

	// カバーページへの背景画像挿入完了
	void coverSelectAndInsertDone(final UiPaperSettingsParam usParam, CmContext cxt) {
		// The chosen cover is applied as a sheet template from the dialog's context. usParam is
		// not read.
		handleApplySheetTemplate(cxt);
	}

	// 用紙サイズ選択設定完了
	void paperSizeSettingsDone(final PaperSelect _paperSelectDlg) {
		// イベント重複発生対策
		if (_editorPage.getActivity().getSupportFragmentManager().findFragmentByTag("PaperSelect_Confirm") != null) {
			return;
		}

		AlertDialog.Builder builder = CmUtils.createAlertDialog(getCurrentActivity());

		Resources res = _editorPage.getActivity().getResources();
		builder.setTitle(res.getString(R.string.SheetSettings_Msg_Message));	// "設定適用ページ"
		final CharSequence[] items = {	res.getString(R.string.SheetSettings_Msg_AllPage),	// "すべてページ"
										res.getString(R.string.SheetSettings_Msg_CurrentPage),	// "現在ページ"
										res.getString(R.string.SheetSettings_Msg_CurrentAndAfterPage),	// "現在以降ページ"
										res.getString(R.string.Msg_CANCEL)	// "キャンセル"
		};

		// "設定適用ページ" ダイアログ 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Sizes are read when an item is chosen, not when the confirmation is built.
				SizeF paperSize = _paperSelectDlg.get_paperSize();
				SizeF printSize = _paperSelectDlg.get_printSize();

				PageStyleTarget target = PageStyleTarget.All;
				// Same mapping as in paperBackSettingsDone: indexes 0 to 2 pick the target and
				// index 3 (cancel) applies nothing. Keep it in step with the order of the items
				// array.
				if (item < 3) {
					switch (item) {
					case 0:	// 全ページ
						target = PageStyleTarget.All;
						break;

					case 1:	// 現在ページ
						target = PageStyleTarget.Current;
						break;

					case 2:	// 現在以降ページ
						target = PageStyleTarget.After;
						break;
					}

					NtEditorWindowController.this.setPaperSize(target, paperSize, printSize);
				}
			}
		});
		builder.setCancelable(false);
		UiAlertDialog confirm = new UiAlertDialog(builder);
		confirm.show(_editorPage.getActivity().getSupportFragmentManager(), "PaperSelect_Confirm");
	}

	// ページスタイル設定
	// targetの指すpage範囲に背景画像のスタイルを設定する.
	public void setPageStyle(PageStyleTarget target, NtPageController.BGImageParams bgI) {

		NtEditorWindowController controller = NtEditorWindowController.getInstance();

		// Nothing happens without a document or main sheet, so callers may call this at any time.
		if (controller == null || controller.getDocument() == null) {
			return;
		}

		NtNoteController sheet = controller.getDocument().getMainSheet();
		if (sheet == null) {
			return;
		}
		
		// The page range is inclusive at both ends. With an empty sheet, All and After give an end
		// of -1 and the loop does not run.
		int pageNo = 0;
		int pageNoEnd = sheet.getNumberOfPages()-1;

		switch (target) {
		case All:
			pageNo = 0;
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		case Current:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = pageNo;
			break;

		case After:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		default:
			return;
		}

		// Every page in the range is changed within one edit context, so the whole change forms a
		// single undo step. endEdit must follow the loop on every path past this point.
		EditContext _context = sheet.beginEdit(null);	// CmContextは指定しない

		// 設定対象ページを独自undo一括化して背景等を適用
		for (int i=pageNo; i<=pageNoEnd; i++) {
			NtPageController page = sheet.getPage(i);
			// Indexes with no page are skipped, leaving the rest of the range to be applied.
			if (page == null) {
				continue;
			}

			page.setPageStyleSpecialWithSizeChanging(false, null, null, bgI, _context);
		}

		// 独自undo一括化終了
		sheet.endEdit(_context);
	}

	// ページ用紙サイズ設定
	// targetの指すpage範囲に用紙サイズを設定する
	public void setPaperSize(PageStyleTarget target, SizeF paperSize, SizeF printSize)
	{
		NtEditorWindowController controller = NtEditorWindowController.getInstance();

		if (controller == null || controller.getDocument() == null) {
			return;
		}

		NtNoteController sheet = controller.getDocument().getMainSheet();
		if (sheet == null) {
			return;
		}

		int pageNo = 0;
		int pageNoEnd = sheet.getNumberOfPages()-1;

		switch (target) {
		case All:
			pageNo = 0;
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		case Current:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = pageNo;
			break;

		case After:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		default:
			return;
		}

		// One edit context covers all pages in the range, so the size change is undone as a single
		// step. It is closed below.
		EditContext _context = sheet.beginEdit(null);

		// 設定対象ページを独自undo一括化して用紙サイズを適用
		for (int i=pageNo; i<=pageNoEnd; i++) {
			NtPageController page = sheet.getPage(i);
			if (page == null) {
				continue;
			}

			page.setPageStyleSizeChanging(paperSize, printSize, _context);
		}

		// 独自undo一括化終了
		sheet.endEdit(_context);
	}

	// ユーザー指定による文書設定ダイアログオープン
	void documentSettings() {
		DocumentSettings documentSettingsDlg = new DocumentSettings();

		NtDocumentSettings dsettings = NtEditorWindowController.getInstance().getDocument().getDocumentEditor().getDocumentSettings();

		documentSettingsDlg.set_HasFrontCover(dsettings.hasFrontCover());
		// The dialog works with "print cover", the inverse of the stored "no front cover on
		// printing" flag.
		documentSettingsDlg.set_PrintCover(!dsettings.getNoFrontCoverOnPrinting());
		documentSettingsDlg.set_ThumbnailType(dsettings.getThumbnailType());

		documentSettingsDlg.set_Thumbnail(dsettings.getThumbnail());
		documentSettingsDlg.set_Header(dsettings.getHeader());
		documentSettingsDlg.set_Footer(dsettings.getFooter());

		Integer color = DataUtil.createUIColorWithCSSColorString(dsettings.getTextUnitBackgroundColor());
		// An unparsable or missing CSS colour falls back to white for the background and black for
		// text.
		Integer uiColor = (color != null) ? color : Color.WHITE;
		// The stored alpha is a fraction from 0 to 1, scaled here to 0 to 255 and capped at 255.
		// For example, 0.5 gives 128 and 1.2 gives 255.
		int alpha = Math.round(Math.min(dsettings.getTextUnitBackgroundColorAlpha() * 255, 255));
		int bgColor = ColorUtils.colorWithAlpha(uiColor, alpha);
		
		// 文字列のUnitStylesを色などのオブジェクトに変換するためのインスタンス
		UnitStyles unitStyles = new UnitStyles();
		unitStyles.fontFamilyName = dsettings.getTextUnitFontFamily();
		unitStyles.fontSize = dsettings.getTextUnitFontSize();
		
		// char_color は(装飾定義値では、charColor)UIColor型の数値になる.
		Integer t_textNodeColor = DataUtil.createUIColorWithCSSColorString(dsettings.getTextUnitFontColor());
		unitStyles.charColor = t_textNodeColor != null ? t_textNodeColor : Color.BLACK;
		
		// 行間は (装飾定義値では、float型)が格納される.
		unitStyles.lineHeight = dsettings.getTextUnitLineHeight();

		// 罫線の種類設定は,(装飾定義値では、TextUnit.RuledLineStyle型)になる
		unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(dsettings.getTextUnitRuledLineStyle());

		// background-color型はインスタンスで格納される.
		unitStyles.bgColor = bgColor;
		
		// 罫線
		unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(dsettings.getTextUnitBorderStyle());

		documentSettingsDlg.set_unitStyles(unitStyles);
		
		// 処理完了まで待ってないけど。。。
		documentSettingsDlg.show(_editorPage.getActivity().getSupportFragmentManager(), "DocumentSettings");
	}

	// 文書設定完了
	void documentSettingsDone(DocumentSettings dlg) {
		NtDocument document = NtEditorWindowController.getInstance().getDocument();
		if (document == null) {
			return;
		}

		// The settings object is only updated when the stored settings for this type are
		// NtDocumentSettings. Otherwise the dialog's values are dropped.
		ISettings settings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
		if (settings == null || (!(settings instanceof NtDocumentSettings))) {
			return;
		}

		NtDocumentSettings dsettings = (NtDocumentSettings)settings;
		
		dsettings.setFrontCover(dlg.get_FrontCover());
		dsettings.setNoFrontCoverOnPrinting(dlg.get_NoFrontCoverOnPrinting());
		dsettings.setThumbnailType(dlg.get_ThumbnailType());

		// サムネイル画像はURIから生成してセットする
		if (dlg.get_ThumbnailUsed()){
			try {
				Uri uriObj = Uri.parse(dlg.get_ThumbnailUri());
				// Uri(テンポラリ or Gallery)から画像データ生成
				dsettings.setThumbnail(ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uriObj, null));
			} catch (Exception ex) {
			}
		} else {
			dsettings.setThumbnail(null);
		}
		dsettings.setHeader(dlg.get_Header());
		dsettings.setFooter(dlg.get_Footer());

		UnitStyles unitStyles = dlg.get_unitStyles();
		// Only fields the dialog filled in overwrite the stored ones. Null fields keep the
		// document's current values.
		if (unitStyles != null) {
			if (unitStyles.fontSize != null) {
				dsettings.setTextUnitFontSize(unitStyles.fontSize);
			}

			if (unitStyles.charColor != null) {
				dsettings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(unitStyles.charColor));
			}

			if (unitStyles.lineHeight != null) {
				dsettings.setTextUnitLineHeight(unitStyles.lineHeight);
			}

			if (unitStyles.ruledLineStyle != null) {
				dsettings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(unitStyles.ruledLineStyle));
			}

			if (unitStyles.bgColor != null) {
				int bgColor = (int)unitStyles.bgColor;

				dsettings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(bgColor));
				// The alpha is saved as a fraction in 0 to 1, the inverse of the scaling in
				// documentSettings. For example, alpha 128 is saved as about 0.502.
				dsettings.setTextUnitBackgroundColorAlpha(Color.alpha(bgColor) / 255.f);
			}

			if (unitStyles.unitBorderStyle != null) {
				dsettings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(unitStyles.unitBorderStyle));
			}
		}
	}
}
