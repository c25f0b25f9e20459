/*
 * Controls one page of a PDF attachment in the document. The model names the attachment by ticket
 * and holds the 1-based page number, the offset, the scale and the rotation in degrees. init adds
 * a child sprite for the page, opens the document through update and draws the page through
 * updateBaseSprite. Both PDF references are released on reopen and on destroy.
 * setPDFLocationWithOffsetX records old and new placement in an undo model that
 * performPDFLocationUndoOrRedo replays later. Media-type and tool-mode broadcasts decide whether a
 * thin frame is drawn around the page.
 */
package com.zenvitec.un.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.SharedReference;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.pdf.text.PDFPageRef;
import com.zenvitec.un.pdf.text.UnPDFAttachmentsManagerKt;

/**
 * PDFユニット。
 *
 */
public class UnPDFUnit extends NtUnitController {

    public static final String MODELTYPE = "$pdf";

    public static final int MODEL_VERSION_LATEST				= 1;

    /**
     * Written as "!version" on new PDF models by both factory methods below.
     */
    public static final int MODELPROPVALUE_PDF_VERSION_LATEST	= 1;

    public static final String MODELPROP_PDF_TICKET = "ticket";

    public static final String MODELPROP_PDF_PAGE = "page";

    public static final String MODELPROP_PDF_OFFSET_X = "offsetX";

    public static final String MODELPROP_PDF_OFFSET_Y = "offsetY";

    public static final String MODELPROP_PDF_SCALE = "scale";

    public static final String MODELPROP_PDF_ORIENTATION = "orientation";

    /**
     * This is the type of the undo records made by location changes. The keys starting with o hold
     * the values before the change, and those starting with n hold the values after it.
     */
    public static final String MODELTYPE_PDFLOCATIONUNDO = "pdflocationundo";

    public static final int MODELPROPVALUE_PDFLOCATIONUNDO_VERSION_LATEST	= 1;

    public static final String MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_X = "ox";

    public static final String MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_Y = "oy";

    public static final String MODELPROP_PDFLOCATIONUNDO_OLD_SCALE = "os";

    public static final String MODELPROP_PDFLOCATIONUNDO_OLD_ORIENTATION = "oo";

    public static final String MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_X = "nx";

    public static final String MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_Y = "ny";

    public static final String MODELPROP_PDFLOCATIONUNDO_NEW_SCALE = "ns";

    public static final String MODELPROP_PDFLOCATIONUNDO_NEW_ORIENTATION = "no";

    /**
     * PDFUndoPerformer
     */
    static class UnPDFUndoPerformer extends NtControllerUndoPerformer {
        /**
         * Accepts an undo model only when it is a location record of version 1; any other type or
         * version is rejected.
         */
        public boolean	checkUndoModelVersion(IModel model) {
            String type = model.getModelType();
            int version = model.getVersion();

            return (MODELTYPE_PDFLOCATIONUNDO.equals(type) && MODELPROPVALUE_PDFLOCATIONUNDO_VERSION_LATEST == version);
        }
    }

    // PDFドキュメントのパスワード
    // 空文字は暗号化されていない場合
    private String      _password       = "";
    // PDFドキュメント(中身はref)
    private SharedReference<PdfDocumentRef> _pdfdoc         = null;
    // PDFページ(中身はref)
    private SharedReference<PDFPageRef>     _pdfpage        = null;

    private Sprite m_pdfSprite;
    private ControllerContext.MediaType  m_currentMediaType;
    private NtDocument.EditMode m_currentEditMode;

    //
    // レジストレーション
    //

    public static void registerPerformer(IModelManager targetModelManager) {
        // Registers a fresh performer for the location undo type; unregisterPerformer puts null in
        // its place for the same type.
        targetModelManager.registerUndoPerformer(MODELTYPE_PDFLOCATIONUNDO, new UnPDFUndoPerformer());
    }
    public static void unregisterPerformer(IModelManager targetModelManager) {
        targetModelManager.registerUndoPerformer(MODELTYPE_PDFLOCATIONUNDO, null);
    }

    //
    // モデル生成
    //

    public static IModel createNewPdfModel(IModelManager modelManager, String fileName, int page, float offsetX, float offsetY, float scale, float orientation) {
        // Builds a fully placed model. Besides the version, a new unit id from the local id
        // manager, the ticket and the page, it stores the offsets, the scale and the orientation
        // in degrees.
        IModel pdfModel = modelManager.newModel(MODELTYPE);
        pdfModel.setProperty("!version", MODELPROPVALUE_PDF_VERSION_LATEST);
        pdfModel.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
        pdfModel.setProperty(MODELPROP_PDF_TICKET, fileName);
        pdfModel.setProperty(MODELPROP_PDF_PAGE, page);
        pdfModel.setProperty(MODELPROP_PDF_OFFSET_X, offsetX);
        pdfModel.setProperty(MODELPROP_PDF_OFFSET_Y, offsetY);
        pdfModel.setProperty(MODELPROP_PDF_SCALE, scale);
        pdfModel.setProperty(MODELPROP_PDF_ORIENTATION, orientation);
        return pdfModel;
    }

    /**
     * Leaves out the placement properties, so every reader here falls back to offset 0, scale 1
     * and orientation 0 for such a model.
     */
    public static IModel createPdfModel(IModelManager modelManager, String fileName, int page) {

        IModel pdfModel = modelManager.newModel(MODELTYPE);
        pdfModel.setProperty("!version", MODELPROPVALUE_PDF_VERSION_LATEST);
        pdfModel.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
        pdfModel.setProperty(MODELPROP_PDF_TICKET, fileName);
        pdfModel.setProperty(MODELPROP_PDF_PAGE, page);

        return pdfModel;
    }

    //
    // アタッチメント
    //

    public static void visitModelForAttachments(IModel model, AttachmentsModelVisitContext attContext) {
        // CollectTicket appends this model's ticket to the shared list. ReplaceTicket swaps it
        // only when the table has an entry for it, so unmapped tickets stay as they are. Any other
        // command is only logged.
        switch (attContext.getCommand()) {
            case CollectTicket: {
                String ticket = model.getPropertyAsString(MODELPROP_PDF_TICKET);
                attContext.getTickets().add(ticket);
                break;
            }
            case ReplaceTicket: {
                String ticket = model.getPropertyAsString(MODELPROP_PDF_TICKET);
                String replaceTicket = attContext.getReplaceTable().get(ticket);
                if (replaceTicket != null) {
                    model.setProperty(MODELPROP_PDF_TICKET, replaceTicket);
                }
                break;
            }
            default:
                CmLog.error("UnPDFUnit.visitModelForAttachments: unknown command.");
                break;
        }
    }

    //
    // 構築
    //

    public UnPDFUnit(ControllerContext context, IModel model, String viewCreatorKey) {
        super(context, model, viewCreatorKey);
    }
    /**
     * The page sprite is created and attached before drawing, because updateBaseSprite writes into
     * it. update must run first, since updateBaseSprite does nothing until a document is open.
     */
    protected void init(ControllerContext context) {
        super.init(context);

        // 初期化
        m_currentMediaType	= context.mediaType;
        // Starting in view mode keeps the frame line hidden until a tool-mode broadcast switches
        // to edit mode.
        m_currentEditMode	= NtDocument.EditMode.VIEWMODE;
        m_pdfSprite = new Sprite();
        m_pdfSprite.setPdfView(true);

        getSprite().addChild(m_pdfSprite);

        // 更新
        update();
        updateBaseSprite();
    }

    /**
     * Both references are closed and the fields cleared before the superclass tears the controller
     * down.
     */
    public void destroyController(ControllerContext context) {
        if (_pdfdoc != null) {
            _pdfdoc.close();
            _pdfdoc = null;
        }
        if (_pdfpage != null) {
            _pdfpage.close();
            _pdfpage = null;
        }
        super.destroyController(context);
    }

    private Blob getBlob(String fileName) {
        return getDocument().getAttachmentManager().getAttachment(fileName);
    }

    //
    // 更新
    //

    private void update() {

        // 古い PDF ドキュメントを捨てる
        if (_pdfdoc != null) {
            // Earlier references are closed before reopening, so a repeated update replaces them
            // rather than holding two documents at once.
            _pdfdoc.close();
            _pdfdoc = null;
        }
        if (_pdfpage != null) {
            _pdfpage.close();
            _pdfpage = null;
        }

        // ファイルを開く
        String fileName = _model.getPropertyAsString(MODELPROP_PDF_TICKET);
        // With no ticket, the unit's own graphics are cleared and the document field stays null,
        // so updateBaseSprite returns early.
        if (fileName == null || fileName.isEmpty()) {
            _sprite.getGraphics().clear();
            return;
        }
        // Opens the document by ticket through the attachment manager, using the stored password.
        _pdfdoc = UnPDFAttachmentsManagerKt.getPdfDocument(_document.getAttachmentManager(), fileName, _password);
    }

    //
    // コマンド
    //

    public boolean performCommand(NtCommand command, CmContext context) {
        // After the superclass gets the first chance, CMD_EDIT_URL is reported as handled without
        // further action, and every other command returns false.
        CmLog.info("performCommand( " + command + ")");
        if (super.performCommand(command, context))
            return true;

        switch (command) {
            case CMD_EDIT_URL:
                break;
            default:
                return false;
        }
        return true;
    }

    //
    // ベーススプライト
    //

    // ベーススプライトを更新する
    private void updateBaseSprite() {

        // Nothing is drawn until update has opened a document.
        if (_pdfdoc == null) {
            return;
        }

        // ページ番号を取り出す
        int pageno = pageNo();

        // The model's page number is 1-based while getPage takes a 0-based index, so page 3 maps
        // to index 2.
        try {
            // 実ページを取り出す
            PDFPage page = _pdfdoc.get().getDocument().getPage(pageno - 1);

            // ページ描画命令をスプライトに設定する
            PointF pageSize = page.getSize();

            // Missing properties default to offset 0, scale 1 and orientation 0, the same defaults
            // the public accessors use.
            float offsetX = (float)_model.getPropertyAsDouble(MODELPROP_PDF_OFFSET_X, 0.0);
            float offsetY = (float)_model.getPropertyAsDouble(MODELPROP_PDF_OFFSET_Y, 0.0);
            float scale = (float)_model.getPropertyAsDouble(MODELPROP_PDF_SCALE, 1.0);
            float orientation = (float)_model.getPropertyAsDouble(MODELPROP_PDF_ORIENTATION, 0.0);

            // コントローラを正しく配置
            GeometricProps g = new GeometricProps();
            g.origin = new PointF(offsetX, offsetY);
            // The controller's frame is the page size times the scale; for example, a 600 by 800
            // page at scale 0.5 gives a 300 by 400 frame.
            g.size = new SizeF(pageSize.x * scale, pageSize.y * scale);
            // Orientation is stored in degrees and converted to radians here, so 90 becomes about
            // 1.5708.
            g.rotation = (float)(orientation * Math.PI / 180.0);
            this.setSpriteGeometry(g);

            // The unit sprite carries the scale, while the child page sprite keeps the page's own
            // size at the origin. The page is drawn at its native size and zoomed by its parent.
            getSprite().setScaleX(scale);
            getSprite().setScaleY(scale);

            m_pdfSprite.setX(0);
            m_pdfSprite.setY(0);
            m_pdfSprite.setWidth(pageSize.x);
            m_pdfSprite.setHeight(pageSize.y);
            Graphics g_ms = m_pdfSprite.getGraphics();
            // Clearing first replaces any earlier page instruction instead of stacking a second
            // page on top.
            g_ms.clear();
            g_ms.addInstruction(new PDFPageInstruction(page));

            m_pdfSprite.invalidate();
        } catch (Throwable e) {
            CmLog.error(e, "UnPDFUnit:updateBaseSprite");
        }
    }

    //
    // RELAY
    //

    // 変更通知を待つ
    public boolean listenBroadcast(BroadcastContext context) {
        super.listenBroadcast(context);

        // Visibility is sampled before the mode fields change, so the frame is redrawn only when
        // the computed flag actually flips.
        boolean oldShowPDFFrameLine = this.isShowPDFFrameLine();
        // 変更系
        if(context instanceof MediaChangedBroadcastContext) {
            m_currentMediaType = ((MediaChangedBroadcastContext)context).getMediaType();
        } else if (context instanceof NtToolModeChangedContext) {
            m_currentEditMode = ((NtToolModeChangedContext)context).getEditMode();
        }

        // 表示/非表示
        if (oldShowPDFFrameLine != this.isShowPDFFrameLine()){
            updatePDFFrameLine();
        }

        return super.listenBroadcast(context);
    }

    // 枠線を更新
    public void updatePDFFrameLine() {
        // Clearing unconditionally means that when the flag is false the graphics stay empty,
        // which is how the frame gets hidden.
        Graphics g = getSprite().getGraphics();
        g.clear();

        if (this.isShowPDFFrameLine()) {
            // 拡大率によらず1ピクセルとなるようにするために拡大率の逆数を線の太さとする
            float scaleFactor = getSprite().getScaleX();

            g.setFillPaint(null);
            g.setLinePaint(new PaintSolid(0xDDDDEE));
            g.setLineAlpha(.5f);
            // At scale 2 the line is 0.5 units wide, and the parent's scale turns that into one
            // pixel.
            g.setLineWidth((float)(1.0 / scaleFactor));

            // The rectangle uses the page sprite's unscaled size because it is drawn in the unit
            // sprite, which applies the scale itself.
            g.drawRect(0, 0, m_pdfSprite.getWidth(), m_pdfSprite.getHeight());
        }
    }

    //
    // Undo
    //

    public void setPDFLocationWithOffsetX(
            float offsetX,
            float offsetY,
            float scale,
            float orientation,
            EditContext context
    ) {
        // 古い値のUndo情報を作成しつつ、新しいパラメータを設定
        IModel undoModel = UnPDFUndoPerformer.makeNewUndoModelForController(this, MODELTYPE_PDFLOCATIONUNDO, MODELPROPVALUE_PDFLOCATIONUNDO_VERSION_LATEST);

        // 上書きされる前の値を記憶
        Object p = _model.getPropertyAsObject(MODELPROP_PDF_OFFSET_X);
        // Each old value is copied only when present. A property that was absent is then missing
        // from the record too, and undo deletes it again.
        if (p != null)
            undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_X, p);

        p = _model.getPropertyAsObject(MODELPROP_PDF_OFFSET_Y);
        if (p != null)
            undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_Y, p);

        p = _model.getPropertyAsObject(MODELPROP_PDF_SCALE);
        if (p != null)
            undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_SCALE, p);

        p = _model.getPropertyAsObject(MODELPROP_PDF_ORIENTATION);
        if (p != null)
            undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_ORIENTATION, p);

        // パラメータを設定
        undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_X, (double)offsetX);
        undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_Y, (double)offsetY);
        undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_SCALE, (double)scale);
        undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_ORIENTATION, (double)orientation);

        // Undo情報を編集コンテキストに登録
        context.addUndo(undoModel, true);

        // 更新
        _model.setProperty(MODELPROP_PDF_OFFSET_X, (double)offsetX);
        // The undo record was built and registered before these writes so that it captured the
        // values being replaced.
        _model.setProperty(MODELPROP_PDF_OFFSET_Y, (double)offsetY);
        _model.setProperty(MODELPROP_PDF_SCALE, (double)scale);
        _model.setProperty(MODELPROP_PDF_ORIENTATION, (double)orientation);

        // ベーススプライトを更新
        updateBaseSprite();
    }

    /**
     * Only location records are handled here; any other undo type is ignored.
     */
    public void performUndoOrRedo(boolean undo, IModel undoModel) {
        if (MODELTYPE_PDFLOCATIONUNDO.equals(undoModel.getModelType())) {
            performPDFLocationUndoOrRedo(undo, undoModel);
        }
    }

    /**
     * Undo reads the old-value keys and redo the new-value keys. A missing value deletes the
     * property so the model returns to its default, and the sprites are rebuilt at the end.
     */
    public void performPDFLocationUndoOrRedo(boolean undo, IModel undoModel) {

        // 値を更新
        Object p = undoModel.getPropertyAsObject(undo ? MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_X : MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_X);
        if (p != null)
            _model.setPropertyWithObject(MODELPROP_PDF_OFFSET_X, p);
        else
            _model.deleteProperty(MODELPROP_PDF_OFFSET_X);

        p = undoModel.getPropertyAsObject(undo ? MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_Y : MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_Y);
        if (p != null)
            _model.setPropertyWithObject(MODELPROP_PDF_OFFSET_Y, p);
        else
            _model.deleteProperty(MODELPROP_PDF_OFFSET_Y);

        p = undoModel.getPropertyAsObject(undo ? MODELPROP_PDFLOCATIONUNDO_OLD_SCALE : MODELPROP_PDFLOCATIONUNDO_NEW_SCALE);
        if (p != null)
            _model.setPropertyWithObject(MODELPROP_PDF_SCALE, p);
        else
            _model.deleteProperty(MODELPROP_PDF_SCALE);

        p = undoModel.getPropertyAsObject(undo ? MODELPROP_PDFLOCATIONUNDO_OLD_ORIENTATION : MODELPROP_PDFLOCATIONUNDO_NEW_ORIENTATION);
        if (p != null)
            _model.setPropertyWithObject(MODELPROP_PDF_ORIENTATION, p);
        else
            _model.deleteProperty(MODELPROP_PDF_ORIENTATION);

        // ベーススプライトを更新
        updateBaseSprite();
    }
    //
    // 構造
    //

    public boolean canFocus() { return false; }

    //
    // 画像
    //

    // 任意のスケールでの画像を作成
    public Bitmap pdfImageWithScale(float scale) {
        // Only the page sprite is rasterised, so the frame line drawn on the parent sprite does
        // not appear in the image.
        Rasterizer imager = new Rasterizer();
        // The bitmap size is the page size times the scale, truncated to whole pixels; for
        // example, a width of 595 at scale 1.5 gives 892.
        imager.setWidth((int)(m_pdfSprite.getWidth() * scale));
        imager.setHeight((int)(m_pdfSprite.getHeight() * scale));
        imager.paint(m_pdfSprite, 0, 0, scale, scale);

        return imager.getImage();
    }

    //
    // プロパティアクセサ
    //

    public SizeF pdfSize() { return new SizeF(m_pdfSprite.getWidth(), m_pdfSprite.getHeight()); }
    /**
     * These readers share the defaults used by updateBaseSprite: offset 0, scale 1, orientation 0
     * and page 1.
     */
    public float offsetX() { return (float)_model.getPropertyAsDouble(MODELPROP_PDF_OFFSET_X, 0.0); }
    public float offsetY() { return (float)_model.getPropertyAsDouble(MODELPROP_PDF_OFFSET_Y, 0.0); }
    public float scale() { return (float)_model.getPropertyAsDouble(MODELPROP_PDF_SCALE, 1.0); }
    public int pageNo() { return _model.getPropertyAsInt(MODELPROP_PDF_PAGE, 1); }
    public float orientation() { return (float)_model.getPropertyAsDouble(MODELPROP_PDF_ORIENTATION, 0.0); }

    // 表示真偽
    public boolean isShowPDFFrameLine() {
        // 編集モードのときのみ、かつ、メディアタイプがないとき
        return (NtDocument.EditMode.EDITMODE == m_currentEditMode && ControllerContext.MediaType.MEDIATYPE_NONE == m_currentMediaType);
    }
}
