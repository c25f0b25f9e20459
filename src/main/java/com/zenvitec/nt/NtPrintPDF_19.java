/*
 * Renders a note document's pages into PDF through the Android PdfDocument API, either to a file
 * or to the system print service. The export methods render into a temporary file, then copy it to
 * the target, or pass it through PdfSave when painting has collected link information in the
 * shared PDFOutputInfo list. AtdocPrintAdapter owns the PdfDocument and draws each page with
 * printPage, which temporarily changes layer visibility, colouring and media type and adds header
 * and footer sprites before undoing them. PdfPrintAdapter streams an already-built PDF file to the
 * printer. A document is closed and nulled after writing, so each AtdocPrintAdapter produces at
 * most one PDF: either one write(PageRange[], ...) call, or startWrite, then any number of
 * per-context writes, then finishWrite.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TempFileRef;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.StageFrozenDisposer;
import com.zenvitec.df.sprite.CanvasContext;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.pdf.PDFOutputInfo;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.pdfsave.PdfSave;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NtPrintPDF_19 {        // for Android OS 4.4 up
	/**
	 * Height of the header and footer bands in paper units; the header text is centred vertically
	 * in the top band and the footer text in the bottom band.
	 */
	private static final float HEADER_FOOTER_HEIGHT = 36.0f;

	//---------------------------------------------------------------------------------------------------
	// file output
	//---------------------------------------------------------------------------------------------------
	public static File export2(final NtDocument document, File toFolder, NtPDFExportRangeTargetPages pageIds, String fileName) {
		// 出力ファイル名
		if (fileName == null) {
			// With no name given, the file name is the document's file-name title plus ".pdf"; the
			// same rule applies in the other export2 overload.
			fileName = document.getDocumentTitleForFileName() + ".pdf";
		}
		// 出力先
		File toFile = new File(toFolder, fileName);
		// 出力
		try (TempFileRef temp = new TempFileRef("_pdf", ".pdf"); ) {
			// CanvasContext fills this list during painting; if it stays empty the temporary PDF
			// is copied unchanged, otherwise PdfSave writes it to the target with the collected
			// entries and the attachment manager.
			final List<PDFOutputInfo> pdfOutputInfo = new ArrayList<PDFOutputInfo>();
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp.getFile()))){
				final AtdocPrintAdapter adapter = new AtdocPrintAdapter(document, pdfOutputInfo);
				// startWrite locks the attachment bitmaps; finishWrite below closes the
				// PdfDocument and unlocks them, so the two calls bracket every per-context write.
				adapter.startWrite(null);
				// 出力ページループ
				pageIds.exportEachPageInDocument(document, new NtPDFExportRangeTargetPages.INtPDFExportPageProc() {
					@Override
					public void perform(NtPDFExportTargetContext context) {
						// Every callback adds pages to the same PdfDocument; each context's
						// doWrite flag decides whether that call also writes the document to the
						// stream.
						adapter.write(context, out);
					}
				});
				adapter.finishWrite(pageIds.getPages(), null);
				// The adapter records write failures instead of throwing, so they are rethrown
				// here to reach the IOException handler, which returns null.
				if (adapter._writeError != null) {
					throw adapter._writeError;
				}
			}
			// リンク付け
			if (pdfOutputInfo.isEmpty()) {
				// リンクなし
				CmUtils.copyFile(temp.getFile(), toFile);
			}
			else {
				// リンクあり
				try (PdfSave pdfSave = new PdfSave(temp.getFile(), null, toFile, pdfOutputInfo, document.getAttachmentManager())) {
					pdfSave.save(document.getDocumentTitle());
				}
			}
			return toFile;
		} catch (IOException e) {
			return null;
		}
	}
	/**
	 * Same output path as the overload above, but in one call: write locks the bitmaps, renders,
	 * writes, closes the document and unlocks.
	 */
	public static File export2(final NtDocument document, File toFolder, final int[] pageIds, String fileName) {
		long time = System.currentTimeMillis();
		// 出力ファイル名
		if (fileName == null) {
			fileName = document.getDocumentTitleForFileName() + ".pdf";
		}
		// 出力先
		File toFile = new File(toFolder, fileName);
		// 出力
		try (TempFileRef temp = new TempFileRef("_pdf", ".pdf"); ){
			final List<PDFOutputInfo> pdfOutputInfo = new ArrayList<PDFOutputInfo>();
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp.getFile()))){
				final AtdocPrintAdapter adapter = new AtdocPrintAdapter(document, pdfOutputInfo);
				// pageIds holds start/end pairs of user page numbers (-1 meaning the current
				// page), and null means every page; see convertPageRange.
				adapter.write(pageIds, false, out);
				if (adapter._writeError != null) {
					throw adapter._writeError;
				}
			}
			// リンク付け
			if (pdfOutputInfo.isEmpty()) {
				// リンクなし
				CmUtils.copyFile(temp.getFile(), toFile);
			}
			else {
				// リンクあり
				try (PdfSave pdfSave = new PdfSave(temp.getFile(), null, toFile, pdfOutputInfo, document.getAttachmentManager())) {
					pdfSave.save(document.getDocumentTitle());
				}
			}
		} catch (IOException e) {
			CmLog.error(e, "save pdf failed");
			return null;
		}
		// Elapsed time is logged only when export succeeds, because the failure path has already
		// returned.
		CmLog.debug("save PDF : %dmsec", System.currentTimeMillis() - time);
		return toFile;
	}

	//---------------------------------------------------------------------------------------------------
	// print
	//---------------------------------------------------------------------------------------------------
	public static void print(Context context, NtDocument doc) {
		AtdocPrintAdapter pdfDoc = new AtdocPrintAdapter(doc, context);
		final NtPageController page = doc.getMainSheet().getPage(0);					// 印刷の期待するページサイズで出す
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		// MediaSize takes thousandths of an inch while the print size is in points (1/72 inch),
		// hence *1000/72; a 595-point width gives 595000/72, about 8263 mils.
		builder.setMediaSize(new PrintAttributes.MediaSize("custom", "*カスタム", (int)(page.getPrintWidth()*1000/72), (int)(page.getPrintHeight()*1000/72)));
		PrintAttributes attributes = builder.build();
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		printManager.print(doc.getDocumentTitle(), pdfDoc, attributes);
	}
	public static void print(Context context, File pdfFile) {
		// The page size comes from the open editor's document, so this returns without printing
		// when the context is not an EditorActivity.
		if (!(context instanceof EditorActivity)) return;

		EditorActivity activity = (EditorActivity)context;
		PdfPrintAdapter pdfDoc = new PdfPrintAdapter(context, pdfFile);
		NtDocument document = activity.getDocument();
		final NtPageController page = document.getMainSheet().getPage(0);										// 印刷の期待するページサイズで出す
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		builder.setMediaSize(new PrintAttributes.MediaSize("custom", "*カスタム", (int)(page.getPrintWidth()*1000/72), (int)(page.getPrintHeight()*1000/72)));
		PrintAttributes attributes = builder.build();
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		printManager.print(document.getDocumentTitle(), pdfDoc, attributes);
	}

	//---------------------------------------------------------------------------------------------------
	// inner class
	//---------------------------------------------------------------------------------------------------

	private static class PdfPrintAdapter extends PrintDocumentAdapter {
		Context _context = null;
		File	_file = null;
		
		public PdfPrintAdapter(Context context, File file) {
			_context = context;
			_file = file;
		}

		/**
		 * Reports the file name as a document without a page count, and always reports the layout
		 * as changed.
		 */
		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
				LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}

			String fileName = _file.getName();
			PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(fileName);
			builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
			callback.onLayoutFinished(builder.build(), true);
		}

		/**
		 * Copies the whole file to the print destination and always reports ALL_PAGES, whatever
		 * ranges were requested.
		 */
		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
				WriteResultCallback callback) {
			InputStream input = null;
			OutputStream output = null;

			try {
				input = new FileInputStream(_file);
				output = new FileOutputStream(destination.getFileDescriptor());

				byte[] buf = new byte[1024];
				int bytesRead;
				// The copy ends when read returns -1 at end of file.
				while ((bytesRead = input.read(buf)) > 0) {
					output.write(buf, 0, bytesRead);
				}

				callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
			} catch (FileNotFoundException ee){
				callback.onWriteFailed(ee.toString());
				//catch exception	
			} catch (Exception e) {
				callback.onWriteFailed(e.toString());
				//catch exception
			} finally {
				// Both streams are closed here so the file and the destination descriptor are
				// released on success and on failure; a close error is only printed.
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Draws note pages into its own PdfDocument, mapping requested page numbers to sheet pages
	 * while allowing for a front cover that may be skipped or printed.
	 */
	private static class AtdocPrintAdapter extends PrintDocumentAdapter {
		Context _context = null;
		NtDocument _doc = null;
		NtNoteController _sheet = null;
		int		_pageCount = 0;
		/**
		 * Created by the export constructor or by onLayout, and set to null after closing; every
		 * write method returns immediately while it is null.
		 */
		PdfDocument _pdf = null;
		List<PDFOutputInfo>	 _pdfOutputInfo = null;
		/**
		 * Last write failure, read directly by the export2 methods because the export path passes
		 * no callback.
		 */
		IOException _writeError = null;
		
		/**
		 * Sheet index of the first printable page: 1 when a front cover exists and is not printed,
		 * otherwise 0.
		 */
		int		_baseIndex = 0;
		/**
		 * Page number shown on the first printed page: 0 only when a front cover exists and is
		 * printed, so the cover itself is numbered 0.
		 */
		int		_basePageNo = 1;

		//--------------------------------------------------------------------------------------
		// フォーマット情報
		//--------------------------------------------------------------------------------------
		String 				_headerFormat = null;
		String 				_footerFormat = null;
		NtPrintFormatter	_formatter = null;
		
		/**
		 * Print-path constructor: _pdf stays null until onLayout creates a PrintedPdfDocument, and
		 * the formatter is also initialised there.
		 */
		public AtdocPrintAdapter(NtDocument doc, Context context) {
			_context = context;
			_doc = doc;
			_sheet = doc.getMainSheet();
		}
		
		/**
		 * Export-path constructor: uses a plain PdfDocument whose page sizes come from each page's
		 * print size in startPage.
		 */
		public AtdocPrintAdapter(NtDocument doc, List<PDFOutputInfo> pdfOutputInfo) {
			_context = null;
			_doc = doc;
			_sheet = doc.getMainSheet();
			_pdf = new PdfDocument();
			_pdfOutputInfo = pdfOutputInfo;
			// ヘッダー／フッター作成準備
			initFormatInfo();
		}

		private void initFormatInfo() {
			// Guarded so repeated onLayout calls keep the first formatter and base values.
			if (_formatter != null) {
				return;
			}

			_formatter = new NtPrintFormatter();
			_formatter.setTitle(_doc.getDocumentTitle());
			_formatter.setUpdated(_doc.getDocumentUpdateTime());

			// 表紙関係
			final NtDocumentSettings settings = (NtDocumentSettings) _doc.getDocumentSettingsForType("MMJNtDocumentSettings");

			boolean hasFrontCover = settings.hasFrontCover();
			boolean frontNoPrint  = settings.getNoFrontCoverOnPrinting();
			// Worked values: cover skipped gives baseIndex 1 and basePageNo 1; cover printed gives
			// 0 and 0; no cover gives 0 and 1.
			_baseIndex      = (hasFrontCover && frontNoPrint) ? 1 : 0;
			_basePageNo     = (!hasFrontCover || frontNoPrint) ? 1 : 0;

	   		// フォーマッタには表紙を除いたページ数を設定
			int sheetPageCount = _sheet.getNumberOfPages();
			// With 10 sheet pages and a skipped cover, 9 pages are output and the formatter count
			// is 9; with the cover printed, 10 pages are output while the formatter count stays 9.
			_pageCount = sheetPageCount - _baseIndex;
			_formatter.setPageCount(hasFrontCover?sheetPageCount - 1:sheetPageCount);

			_headerFormat = settings.getHeader();
			_footerFormat = settings.getFooter();
		}

		/**
		 * Converts start/end pairs into zero-based PageRanges; count is length/2, so a trailing
		 * unpaired value is ignored and an empty array gives no ranges.
		 */
		private PageRange[] convertPageRange(int[] pageIds) {
			if (pageIds == null) {
				return new PageRange[] {
						PageRange.ALL_PAGES,
				};
			}
			int	count = pageIds.length / 2;
			PageRange[] result = new PageRange[count];
			for (int i = 0; i < count; i++) {
				int start = iu2ir(pageIds[i*2]);
				int end = iu2ir(pageIds[i*2+1]);
				result[i] = new PageRange(start, end);
			}
			return result;
		}
		/**
		 * -1 becomes the current sheet page index, which is offset by _baseIndex; any other value
		 * is a user page number, offset by _basePageNo. With the cover skipped, user page 3
		 * becomes 2, which printPage draws from sheet page 1+2=3.
		 */
		private int iu2ir(int ui) {
			int baseIndex;
			// -1 はカレントページ
			if (ui == -1) {
				ui = _doc.getMainSheet().getCurrentPageIndex();
				baseIndex = _baseIndex;
			}
			else {
				baseIndex = _basePageNo;
			}
			return ui - baseIndex;
		}
		
		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, 
				LayoutResultCallback callback, Bundle metadata) {
			// Create a new PdfDocument with the requested page attributes
			_pdf = new PrintedPdfDocument(_context, newAttributes);

			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			
			// フォーマット情報初期化
			initFormatInfo();
			
			String fileName = _doc.getDocumentTitleForFileName() + ".pdf";
			PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(fileName);
			builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
			// Reported count excludes a skipped cover, matching the ALL_PAGES range used in write.
			builder.setPageCount(_pageCount);
			
			callback.onLayoutFinished(builder.build(), true);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, 
				WriteResultCallback callback) {
			
			// The print path writes straight to the destination descriptor supplied by the print
			// system.
			write(pages, false, new FileOutputStream(destination.getFileDescriptor()), cancellationSignal, callback);
		}

		void write(int[] pageIds, boolean isDump, OutputStream out) {
			write(convertPageRange(pageIds), isDump, out, null, null);
		}
		
		/**
		 * One-shot write: it locks the bitmaps, renders every range, writes the document, and in
		 * finally closes the document and unlocks the bitmaps even on cancel or failure, so a
		 * second call does nothing.
		 */
		void write(PageRange[] pages, boolean isDump, OutputStream out, CancellationSignal cancellationSignal, WriteResultCallback callback) {
			if (_pdf == null) return;
			
			final AttachmentsManager atManager = _doc.getAttachmentManager();
			atManager.lockBitmaps();		// イメージデータロック

			// ヘッダ・フッタ用ユーザ名設定
			final ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
			// Sets the user name used in headers and footers: the personal-mode name in either
			// personal mode, otherwise the school account name.
			if (schoolManager.isPersonalMode() || schoolManager.isFeaturedPersonalMode()) {
				// 個人モード
				_formatter.setUserName(schoolManager.personalNameForPersonalModeInfoView());
			} else {
				_formatter.setUserName(ScSchoolUtils.getUserName());
			}
			
			Map<String,Object> outputTargetSchoolLayerInfo = null;
			// Teachers get layer rules filtered by their user id except in personal modes,
			// collaborative students get the default rules, and everyone else gets null, which
			// leaves school layers as printPage's defaults decide.
			if (schoolManager.isTeacher()) {		// 教師
				final String userId = ScSchoolUtils.getUserId();	
				outputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(
						schoolManager.isPersonalMode() || schoolManager.isFeaturedPersonalMode() ? null : userId);
			} else if (_doc.isCollabo()) {			// 生徒（共同編集）
				outputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo();
			}

			try {
				// write pages
				for (PageRange page : pages) {
					int from = page.getStart();
					int to = page.getEnd();
					// ALL_PAGES is expanded to 0 through _pageCount-1; for example, 9 printable
					// pages give indices 0 to 8.
					if (page.equals(PageRange.ALL_PAGES)) {// 全ページ指定時は 0 ～ 総ページ数-1
						from = 0;
						to = _pageCount - 1;
					}

					for (int i = from; i <= to; i++) {
						//The app may take a long time to render some of the
						//pages, hence we check at this point if the system
						//wants us to stop.
						if (cancellationSignal != null && cancellationSignal.isCanceled()) {
							if (callback != null) {
								callback.onWriteCancelled();
							}
							return;
						}

						printPage(i, isDump, outputTargetSchoolLayerInfo);
					}
				}
				//write		★
				_pdf.writeTo(out);
			} catch (IOException e) {
				// Stored for export callers, which have no callback.
				_writeError = e;
				if (callback != null) {
					callback.onWriteFailed(e.toString());
				}
				return;
			} finally {
				_pdf.close();
				_pdf = null;
				
				atManager.unlockBitmaps();		// イメージデータロック解除
			}
			// Reached only after a successful write, and reports the requested ranges as written.
			if (callback != null) {
				callback.onWriteFinished(pages);
			}
		}

		/**
		 * Only locks the attachment bitmaps; the callback is not used.
		 */
		void startWrite(WriteResultCallback callback) {
			final AttachmentsManager attachmentsManager = _doc.getAttachmentManager();
			attachmentsManager.lockBitmaps();		// イメージデータロック
		}
		/**
		 * A null user name keeps whatever name the formatter already has, possibly from an earlier
		 * context.
		 */
		void write(NtPDFExportTargetContext pted, OutputStream out) {
			if (pted.userName != null) {
				// ヘッダ・フッタ用ユーザ名設定
				_formatter.setUserName(pted.userName);
			}
			write(convertPageRange(pted.pages), pted.isPrivate, pted.doWrite, pted.outputTargetSchoolLayerInfo, out, null, null);
		}
		/**
		 * Unlike the other write, this neither locks bitmaps nor closes the document, so it must
		 * run between startWrite and finishWrite; with doWrite false it only adds pages.
		 */
		void write(PageRange[] pages, boolean isDump, boolean doWrite, Map<String,Object> outputTargetSchoolLayerInfo, OutputStream out, CancellationSignal cancellationSignal, WriteResultCallback callback) {
			if (_pdf == null) return;
			
			try {
				// write pages
				for (PageRange page : pages) {
					int from = page.getStart();
					int to = page.getEnd();
					if (page.equals(PageRange.ALL_PAGES)) {// 全ページ指定時は 0 ～ 総ページ数-1
						from = 0;
						to = _pageCount - 1;
					}

					for (int i = from; i <= to; i++) {
						//The app may take a long time to render some of the
						//pages, hence we check at this point if the system
						//wants us to stop.
						if (cancellationSignal != null && cancellationSignal.isCanceled()) {
							if (callback != null) {
								callback.onWriteCancelled();
							}
							return;
						}

						printPage(i, isDump, outputTargetSchoolLayerInfo);
					}
				}
				//write		★
				if (doWrite) {
					_pdf.writeTo(out);
				}
			} catch (IOException e) {
				_writeError = e;
				if (callback != null) {
					callback.onWriteFailed(e.toString());
				}
			}
		}
		/**
		 * Must follow startWrite and any per-context writes: it closes the document, making later
		 * writes no-ops, unlocks the bitmaps and reports the given ranges.
		 */
		void finishWrite(int[] pageIds, WriteResultCallback callback) {
			_pdf.close();
			_pdf = null;
			
			final AttachmentsManager attachmentsManager = _doc.getAttachmentManager();
			attachmentsManager.unlockBitmaps();		// イメージデータロック解除
			if (callback != null) {
				callback.onWriteFinished(convertPageRange(pageIds));
			}
		}
		/**
		 * Draws one output page: it switches the page into print mode, sets layer visibility for
		 * the output, paints the paper sprite scaled onto a new PDF page with header and footer,
		 * then restores the visibility, colouring, sprites, clipping and context.
		 */
		void printPage(int pageIndex, boolean isPrivate, Map<String,Object> outputTargetSchoolLayerInfo) {
			Sprite headerSprite = null;
			Sprite footerSprite = null;
			PdfDocument.Page page = null;
			boolean bpClipping = false;
			StageFrozenDisposer disposer = null;
			// 対象ノートページ
			NtPageController pc = _sheet.getPage(_baseIndex + pageIndex);
			// 出力モードにするために、コントローラコンテキストを準備
			ControllerContext ctx = pc.createControllerContext(pc);
			// The print media type is set on a temporary controller context, which turnInTemporary
			// hands back in the finally block.
			ctx.mediaType = ControllerContext.MediaType.MEDIATYPE_PRINT;
			pc.restoreTemporary(ctx); 
			try {
				CmLog.debug("PDF begin print page #" + (_baseIndex + pageIndex));
			
				// カレントページの場合は出力中ステージを凍結
				if (_sheet.getCurrentPage() == pc) {
					Stage stage = _sheet.getStage();
					// The stage is frozen only while the page being printed is the one on screen,
					// and is released in the finally block.
					disposer = new StageFrozenDisposer(stage);
				}
				
				NtLayerController privateLayer = null;
				// A negative index means the page has no private layer, so privateLayer stays
				// null.
				int privateLayerIndex = pc.layerIndexForType("system:private");
				if (privateLayerIndex >= 0) {
					privateLayer = pc.getLayer(privateLayerIndex);
				}
				
				// 共同授業用フラグ
				boolean visibleTeacherPersonalLayer = true;
				// Without school layer information, teacher personal layers are shown and the
				// common layer is hidden.
				boolean visibleCommonLayer = false;
				Map<String, Boolean> visibleTeacherPersonalLayerIdSuffixDic = null;
				Map<String, Boolean> visiblePersonalLayerIdSuffixDic = null;
				
				if(outputTargetSchoolLayerInfo != null) {
					if(outputTargetSchoolLayerInfo.containsKey("visibleTeacherPersonalLayer")) {
						visibleTeacherPersonalLayer = (Boolean)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visibleTeacherPersonalLayer");
					}
					
					if(outputTargetSchoolLayerInfo.containsKey("visibleCommonLayer")) {
						visibleCommonLayer = (Boolean)NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visibleCommonLayer");
					}
					
					// Either map may be null when the key is missing; the ScSchoolUtils checks
					// receive it as is.
					visiblePersonalLayerIdSuffixDic =(Map<String, Boolean>) NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visiblePersonalLayerIdSuffixDic");
					visibleTeacherPersonalLayerIdSuffixDic =(Map<String, Boolean>) NsCollaboUtils.GetValue(outputTargetSchoolLayerInfo, "visibleTeacherPersonalLayerIdSuffixDic");
				}
				
				// スクール専用のレイヤ表示ON/OFF
				List<NtLayerController> onLayers = new ArrayList<NtLayerController>();
				List<NtLayerController> offLayers = new ArrayList<NtLayerController>();
				NtLayerController commonLayer = null;
				int currentSchoolPageType = pc.getSchoolPageType();
				// Visibility is changed only when it differs from the target. offLayers holds
				// layers turned on for output, which are turned off again afterwards, and onLayers
				// holds the reverse.
				for (int i = 0, max = pc.getNumberOfLayers(); i < max; i++) {
					NtLayerController ltc = pc.getLayer(i);
					String lid = ltc.getLayerId();
					
					if ("system:common".equals(ltc.getLayerType())) {
						// 生徒用公通レイヤ
						if(visibleCommonLayer != ltc.getVisible()) {
							ltc.setVisible(visibleCommonLayer);
							// Recorded only when toggled, so the restore step sets it back to the
							// opposite of visibleCommonLayer.
							commonLayer = ltc;
						}
					} else if("system:teacher_personal".equals(ltc.getLayerType())){
						// 教師用個人レイヤ
						final boolean isOutputTarget = ScSchoolUtils.isOutputTargetTeacherPersonalLayerId(ltc.getLayerId(), visibleTeacherPersonalLayerIdSuffixDic);
						if((visibleTeacherPersonalLayer && isOutputTarget) != ltc.getVisible()) {
							ltc.setVisible(visibleTeacherPersonalLayer && isOutputTarget);
							if(visibleTeacherPersonalLayer && isOutputTarget) {
								offLayers.add(ltc);
							}else {
								onLayers.add(ltc);
							}
						}
					}else if("system:personal".equals(ltc.getLayerType())) {
						// 生徒用個人レイヤ
						final boolean isOutputTarget = ScSchoolUtils.isOutputTargetPersonalLayerId(lid, currentSchoolPageType, visiblePersonalLayerIdSuffixDic);
						if(isOutputTarget != ltc.getVisible()) {
							ltc.setVisible(isOutputTarget);
							if(isOutputTarget) {
								offLayers.add(ltc);
							}else {
								onLayers.add(ltc);
							}
						}
					}
				}
				
				// レイヤ　OFF/ON
				boolean offPrivate1 = false;
				if (privateLayer != null) {
					offPrivate1 = privateLayer.getVisible();
					// The private layer is shown only for private output; its prior visibility is
					// kept in offPrivate1 for the restore.
					privateLayer.setVisible(isPrivate);
				}
				
				// カレントレイヤとの整合性
				NtLayerController currentLayer = pc.getCurrentLayer();
				boolean bCurrentIsPrivate = currentLayer == null ? false : currentLayer.getLayerType().equals("system:private");
				if (bCurrentIsPrivate != isPrivate) {
					// Faint colouring is changed only when the current layer's private state
					// differs from the output mode, and is switched back after painting.
					pc.setLayersColorFaint(isPrivate);
				}
				
				pc.takeSnapshotBeforeProcessForPersonalTemplateLayer(outputTargetSchoolLayerInfo);
				changeMediaType(pc, ControllerContext.MediaType.MEDIATYPE_PRINT);		// 印刷用メディアタイプに切替

				Sprite pps = pc.getPaperSprite();
				// The paper sprite's clipping flag is saved, then forced on for output, and
				// restored in the finally block.
				bpClipping = pps.isClipping();

				pps.setClipping(true);

				page = startPage(pageIndex, pc);

				Canvas cv = page.getCanvas();
				float pw = pc.getPaperWidth();
				float ph = pc.getPaperHeight();
				float cvw = cv.getWidth();
				float cvh = cv.getHeight();

				// Fits the paper inside the canvas: an 800x600 paper on a 612x792 canvas gives
				// min(0.765, 1.32)=0.765.
				float scale = Math.min(cvw / pw, cvh / ph);

				CanvasContext cc = new CanvasContext();
				cc.setCanvas(cv);
				cc.setPDFOutputInfo(_pdfOutputInfo);
				cc.setSize(cv.getWidth(), cv.getHeight());
				cc.setDirtyRect(new RectF(0, 0, cvw, cvh));

				Matrix m = new Matrix();
				cc.getMatrix(m);
				// Because the translate is pre-concatenated before the scale, points are scaled
				// first and then shifted to centre; in the example the offsets are (612-612)/2=0
				// and (792-459)/2=166.5.
				m.preTranslate((cvw - pw * scale) / 2.0f, (cvh - ph * scale) / 2.0f);
				m.preScale(scale, scale);
				cc.setMatrix(m);

				// ヘッダ、フッタを生成して出力する
				if (_formatter != null) {
					// The sprites are children of the scaled paper sprite, so an inverse scale
					// draws text at canvas size while positions stay in paper units.
					float invScale = 1.0f / scale;

					// ヘッダ
					_formatter.setPageNo(_basePageNo + pageIndex);
					// The page number set just above is _basePageNo + pageIndex, so with a printed
					// cover index 0 shows 0; a null string means no header sprite.
					String headerStr = _formatter.formatHeaderFooter(_headerFormat);

					if (headerStr != null) {
						headerSprite = new Sprite();
						headerSprite.getGraphics().clear();
						RectF bounds = headerSprite.getGraphics().rectOfString(headerStr);
						headerSprite.setScaleX(invScale);
						headerSprite.setScaleY(invScale);
						headerSprite.setWidth(bounds.width() * invScale);
						headerSprite.setHeight(bounds.height() * invScale);
						// Centres the text inside the top band: half of (band height minus text
						// height), converted to paper units; X centres it across the paper width.
						headerSprite.setY((HEADER_FOOTER_HEIGHT - bounds.height()) * invScale / 2);
						headerSprite.setX((pw - bounds.width() * invScale) / 2);
						pps.addChild(headerSprite);
						headerSprite.getGraphics().drawString(0, 0, headerStr);
					}

					// フッタ
					String footerStr = _formatter.formatHeaderFooter(_footerFormat);

					if (footerStr != null) {
						footerSprite = new Sprite();
						footerSprite.getGraphics().clear();
						RectF bounds = footerSprite.getGraphics().rectOfString(footerStr);
						footerSprite.setScaleX(invScale);
						footerSprite.setScaleY(invScale);
						footerSprite.setWidth(bounds.width() * invScale);
						footerSprite.setHeight(bounds.height() * invScale);
						// Places the footer so the text is centred inside a band of
						// HEADER_FOOTER_HEIGHT at the bottom of the paper, in paper units.
						footerSprite.setY((ph - (bounds.height() + HEADER_FOOTER_HEIGHT) * invScale / 2));
						footerSprite.setX((pw - bounds.width() * invScale) / 2);
						pps.addChild(footerSprite);
						footerSprite.getGraphics().drawString(0, 0, footerStr);
					}
				}

				pps.paint(cc);

				// Switches the descendants back out of print mode before the layers are restored.
				changeMediaType(pc, ControllerContext.MediaType.MEDIATYPE_NONE);
				
				// レイヤ　OFF/ON復旧
				if (bCurrentIsPrivate != isPrivate) {
					pc.setLayersColorFaint(bCurrentIsPrivate);
				}
				if (privateLayer != null) {
					privateLayer.setVisible(offPrivate1);
				}
				if (commonLayer != null) {
					commonLayer.setVisible(!visibleCommonLayer);
				}
				
				if(onLayers.isEmpty() == false) {
					for (NtLayerController ltc : onLayers) {
						ltc.setVisible(true);
					}
				}
				if(offLayers.isEmpty() == false) {
					for (NtLayerController ltc : offLayers) {
						ltc.setVisible(false);
					}
				}
				// Paired with the snapshot taken before the media change, bracketing the
				// output-only state of personal template layers.
				pc.takeSnapshotAfterProcessForPersonalTemplateLayer();
				
				CmLog.debug("PDF end print page");
			} finally {
				if (page != null) {
					// The page is finished in finally so an exception during painting does not
					// leave it open in the PdfDocument.
					_pdf.finishPage(page);
				}
				if (pc != null) {
					// 追加した Sprite を除去
					Sprite pps = pc.getPaperSprite(); 
					if (headerSprite != null) {
						pps.removeChild(headerSprite);
					}
					if (footerSprite != null) {
						pps.removeChild(footerSprite);
					}
					pps.setClipping(bpClipping);
					// Removing the added sprites and handing back the temporary context leave the
					// page as it was before output.
					pc.turnInTemporary(ctx); 
				}
				if (disposer != null) {
					disposer.dispose();
				}
			}
		}
		
		/**
		 * A PrintedPdfDocument sizes pages from the print attributes; a plain PdfDocument uses the
		 * page's print size truncated to whole points, with pageIndex as the page number.
		 */
		PdfDocument.Page startPage(int pageIndex, NtPageController pc) {	// API19							
			if (_pdf instanceof PrintedPdfDocument) {
				PrintedPdfDocument prPDF = (PrintedPdfDocument)_pdf;
				return prPDF.startPage(pageIndex);
			}
			
			PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder((int)pc.getPrintWidth(), (int)pc.getPrintHeight(), pageIndex);
			PdfDocument.PageInfo pageinfo = builder.create();
			return _pdf.startPage(pageinfo);
		}
		
		static void changeMediaType(NtPageController pc, ControllerContext.MediaType mediaType) {
			// 子孫へメディアタイプ変更を通知
			MediaChangedBroadcastContext mctx = new MediaChangedBroadcastContext(mediaType);
			// Sends the media-type change to all descendants of the page controller so each one
			// can switch between print and normal rendering.
			pc.broadcastEventToDescendent(mctx, true);
		}
	}
}
