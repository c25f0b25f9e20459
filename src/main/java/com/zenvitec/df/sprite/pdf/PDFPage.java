package com.zenvitec.df.sprite.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;

import kotlin.Pair;

public class PDFPage
{
	private static final String		TAG = PDFPage.class.getSimpleName();
	private PDFDocument				owner;	// 所有者
	private PdfRenderer.Page		pageRenderer;
	private PDFDocument				doc;
	private String					ticket;
	private int						index;
	private float					width;
	private float					height;
	private Matrix					correction = new Matrix();
	private Matrix					workCtm = new Matrix();

	
	/**
	 * フレームワークによって作成されます。
	 * このメソッドを直接使用して、PDFPage のインスタンスを得ること
	 * はできません。
	 *
	 * @param	document	このインスタンスの所有者
	 * @param	index		このインスタンスが指す 1 ページになります。
	 * @param	pdfPage	PdfRenderer のページインスタンスです。
	 */
	PDFPage(PDFDocument document, int index, PdfRenderer.Page pdfPage) {
		// owner receives close and reopen requests; doc is a separate document this page may also
		// own and close.
		this.owner = document;
		this.ticket = document.getTicket();
		this.index = index;
		pageRenderer = pdfPage;
		width = pdfPage.getWidth();
		height = pdfPage.getHeight();
	}
	
	PDFPage(PDFDocument document, int index, PdfRenderer.Page pdfPage, PDFDocument doc) {
		this(document, index, pdfPage);
		this.doc = doc;
	}
	
	/**
	 * Frees native page resources if close was never reached; owner is cleared afterwards.
	 */
	@Override
	protected  void finalize() throws Throwable {
		internalClose();
		owner = null;
		super.finalize();
	}

	/**
	 * Closes the page before doc, since the page belongs to that document; fields are nulled so a
	 * repeat call does nothing.
	 */
	void internalClose() {
		if (pageRenderer != null) {
			pageRenderer.close();
			pageRenderer = null;
		}
		if (doc != null) {
			doc.close();
			doc = null;
		}
	}
	/**
	 * 所有している 1 ページを解放します。
	 */
	public void close() {
		// Closing goes through the owner, which is expected to call internalClose; the page can be
		// reopened later by renderToBitmap.
		owner.closeFromPage(this);
	}
	
	/**
	 * このインスタンスが持っているページ番号を取得します。
	 * @return	ページ番号
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * このインスタンスが持っているページチケットを取得します。
	 * @return	ページチケット
	 */
	public String getTicket() {
		return this.ticket;
	}

	/**
	 * ページの横幅を取得します。
	 * @return	横幅(PDFの単位)
	 */
	public float getWidth() {
		return this.width;
	}
	
	/**
	 * ページの縦幅を取得します。
	 * @return	縦幅(PDFの単位)
	 */
	public float getHeight() {
		return this.height;
	}
	
	/**
	 * ページのサイズを取得します。
	 * @return	X に横幅、Y に縦幅が格納されます。
	 */
	public PointF getSize() {
		return new PointF(this.width, this.height);
	}

	/**
	 * ページを指定された bitmap に出力します。CTM によってファイルの
	 * 座標系から bitmap 座標系に変換します。ページが閉じている場合は
	 * 所有者から開き直します。
	 * @param bitmap		描画先 bitmap
	 * @param lowResolution	未使用
	 * @param ctm			座標系変換マトリックス
	 */
	public void renderToBitmap(Bitmap bitmap, int lowResolution, Matrix ctm) {
		if (this.pageRenderer == null) {			
			// The reopened page and its document replace the closed ones; the page may still be
			// null, in which case nothing is drawn.
			Pair<PdfRenderer.Page, PDFDocument> pair = this.owner.reopenFromPage(this, this.index);
			this.pageRenderer = pair.getFirst();
			this.doc = pair.getSecond();
		}
		
		if (this.pageRenderer != null) {
			// Copies ctm so the caller's matrix is not changed; correction is applied first, so it
			// acts in page coordinates before ctm.
			workCtm.set(ctm);
			workCtm.preConcat(correction);
			this.pageRenderer.render(bitmap, null, workCtm, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		}
	}
	
	/**
	 * PDF Page が開いているか閉じているかどうかのメソッドです。
	 *
	 * @return	ページは開いている場合はTRUE、それ以外の場合はFALSE。
	 */
	public boolean isOpened() {
		return (this.pageRenderer != null);
	}

	/**
	 * 訂正マトリックスを設定します。
	 * @param m	修正のためにレンダリングする前に乗算されるマトリックス
	 */
	public void correctRenderPos(Matrix m) {
		this.correction.set(m);
	}
	
	@Override
	public String toString() {
		return "{PDFPage isOpened="+isOpened()+" index="+index+" width="+width+" height="+height+"}";
	}
}
