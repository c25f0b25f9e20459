/*
 * Builds note documents as model trees. A sheet root model holds page models, and every page holds
 * four layers in a fixed order: background, form, background data and edit. Each public entry
 * point creates an IModelManager of type "$freenote" for a target file and installs a sheet as the
 * root before adding pages: a default page, one page per usable PDF page, one page backed by an
 * image, or one empty page. The PDF and image imports register the source as an attachment on the
 * sheet, save the state data in cramped mode and then purge that attachment, while the page units
 * keep referring to its id. If an import fails, the manager is closed and the cause is rethrown
 * wrapped in a CmException.
 */
package com.zenvitec.nt;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.image.UnImageUnitContainerExtender;
import com.zenvitec.un.pdf.UnPDFUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and two constants, so it keeps no state between calls.
 */
public class NtDocumentTemplate
{
    /**
     * Dots per inch used by newPage when turning the A4 print size of 210 x 297 mm into pixel
     * values.
     */
    public static final float DEFAULT_DPI = 72.0f;
    public static final PointF DEVICE_DPI = DfUtility.DEVICE_DPI;

    /**
     * 指定されたドキュメントを作成する。
     * @param parentDirectory		親ディレクトリ。
     * @param documentName			ドキュメント名。
     * @return						IModelManager。失敗したらnull。
     */
    static public IModelManager newDocument(File parentDirectory, String documentName) {
        // The document file is created as a child of parentDirectory under the given name; the
        // null check below covers a factory failure.
        File newFile = new File(parentDirectory, documentName);
        IModelManager modelManager = ModelManagerFactory.newModelManager(newFile, "$freenote");
        if (modelManager == null)
            return null;
        // Fills the fresh manager with a sheet root and one default page.
        NtDocumentTemplate.newDocument(modelManager);
        return modelManager;
    }

    /**
     * default ドキュメントを作成する。
     */
    static public void newDocument(IModelManager modelManager) {
        // The sheet must become the root before newPage runs, because newPage registers any
        // background image attachment on modelManager.getRootModel().
        IModel sheetModel = newSheet(modelManager);
        modelManager.replaceRootModel(sheetModel);
        IModel pageModel = newPage(modelManager);
        sheetModel.add(pageModel);
    }

    // シートモデルを作成する。
    static private IModel newSheet(IModelManager modelManager) {
        // The sheet gets a new "docmeta" model stored under the "docMetaData" property, so every
        // document built here carries that property from the start.
        IModel sheetModel = NtNoteController.createNewNoteModel(modelManager);
        IModel docMetaModel = modelManager.newModel("docmeta");
        sheetModel.setProperty("docMetaData", docMetaModel);

        // The SettingsManager is a local, so only what init and the lookup below store on
        // sheetModel outlives this method; the returned settings object is not kept.
        SettingsManager settingsManager = new SettingsManager();
        settingsManager.init(sheetModel, NtFactoryMaps.createDocumentSettingsFactory());
        settingsManager.getSettings("MMJNtDocumentSettings");

        return sheetModel;
    }

    /**
     * PDFファイルからドキュメントを作成する。
     * @param dstFile 出力先ファイル
     * @param pdfFile PDFファイル
     * @param importOptions PDF変換時に変換形式の指定
     * @param progress 進捗表示。nullも可。
     * @return IModelManager。作成できなければnull。
     */
    static public IModelManager newDocumentFromPDF(File dstFile, File pdfFile, NtPDFImportOptions importOptions, INtProgressUI progress) {
        // Returns null only when the manager cannot be created; every later failure, including the
        // AP0019 and AP0017 errors thrown inside, reaches the catch below and leaves as an AP0018
        // CmException wrapping the cause.
        IModelManager resultModelManger = ModelManagerFactory.newModelManager(dstFile, "$freenote");
        if (resultModelManger == null)
            return null;

        // Declared outside the try so the catch block can destroy it when registration or page
        // building fails.
        AttachmentsManager attachmentsManager = null;

        try {
            IModel sheetModel;

            sheetModel = newSheet(resultModelManger);
            resultModelManger.replaceRootModel(sheetModel);
            // Bound to the sheet root, so the PDF attachment belongs to this document's root
            // model.
            attachmentsManager = new AttachmentsManager(sheetModel);

            // PDFファイルをattachmentとして登録する。
            String pdfAttachmentId = attachmentsManager.registerAttachment(new Blob(CmUtils.loadFileInBuffer(pdfFile), CmUtils.getMimeType(pdfFile)),
                    "application/pdf", pdfFile.getName());

            // The whole PDF is read into memory and registered, the state data is saved in cramped
            // mode, and then the attachment is purged; pdfAttachmentId is still passed to every
            // PDF unit created in the loop.
            ModelManagerSaveContext strategy = new ModelManagerSaveContext();
            strategy.setCramped(true);
            resultModelManger.ensureSavedToStateData(strategy);
            attachmentsManager.purgeAttachment(pdfAttachmentId);

            // A null document from the reader raises AP0019 with ERROR_CANT_READ_PDF, which the
            // outer catch then wraps.
            PDFReader reader = new PDFReader();
            PDFDocument document = reader.createDocument(pdfFile.getAbsolutePath(), "");
            if (document == null)
                throw new CmException("AP0019", "could not load pdf file.", NtErrorCode.ERROR_CANT_READ_PDF.intValue());

            CmLocalIdManager localIdMgr = CmLocalIdManager.getInstance();
            try
            {
                // Reserves ids up front at one page, five layers and two units per PDF page; a
                // 10-page PDF reserves 10, 50 and 20. Pages skipped later for zero size still
                // count toward these reservations.
                int numberOfPages = document.size();
                localIdMgr.setReserveSubId("page", numberOfPages);
                localIdMgr.setReserveSubId("layer", numberOfPages * 5);
                localIdMgr.setReserveSubId("unit", numberOfPages * 2);		// background-image Unit, editing Unit.

                // This finally ends all three reservations even when a page throws, so the
                // singleton id manager is not left reserving.
                try {
                    for (int i = 0; i < numberOfPages; i++) {
                        // Logged page numbers are 1-based, while the loop index i is 0-based.
                        CmLog.debug("import pdf at page %d / %d", i + 1, numberOfPages);
                        // getPage may yield null; a null page ends up with zero size and is
                        // skipped below.
                        PDFPage page = document.getPage(i);
                        try {
                            if (progress != null)
                            {
                                // Progress is reported before each page, so n pages report 0, 1/n
                                // up to (n-1)/n; the final 1.0 is sent after the loop. With 4
                                // pages the values are 0, 0.25, 0.5 and 0.75, then 1.0.
                                progress.progress((float) i / numberOfPages);
                            }

                            // 回転後のページの幅と高さ
                            float pageWidth;
                            float pageHeight;
                            // For 90 and 270 degree rotation the page's width and height swap; a
                            // 612 x 792 portrait page becomes a 792 x 612 paper.
                            if (page != null)
                            {
                                if (importOptions.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0 ||
                                        importOptions.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation180)
                                {
                                    pageWidth = page.getWidth();
                                    pageHeight = page.getHeight();
                                }
                                else
                                {
                                    pageWidth = page.getHeight();
                                    pageHeight = page.getWidth();
                                }
                            }
                            else
                            {
                                pageWidth = 0.0f;
                                pageHeight = 0.0f;
                            }

                            // PDFページのサイズが0の場合は、ページ挿入しない
                            if (pageHeight <= 0 || pageWidth <= 0)
                            {
                                // Skipping still runs the inner finally, so the page is closed; a
                                // PDF made only of such pages yields no children and triggers
                                // AP0017 after the loop.
                                continue;
                            }

                            // create new page model.
                            NtPageController.CreateModelParams newPageParam = new NtPageController.CreateModelParams();
                            newPageParam.AutoPaper = 0; // 縦開始
                            newPageParam.PaperWidth = pageWidth;
                            newPageParam.PaperHeight = pageHeight;
                            newPageParam.PrintWidth = pageWidth;
                            newPageParam.PrintHeight = pageHeight;
                            // set() replaces existing entries, so the default CreateModelParams
                            // must already hold at least two margin lines. With a 612-wide paper
                            // the lines become 45 and 597.
                            newPageParam.MarginLines.set(0, 45.0);
                            newPageParam.MarginLines.set(1, pageWidth - 15.0);
                            newPageParam.TextSetting = null;

                            // 現在のページのスクール用ページ種別を引き継ぐ
                            NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                            if (editorWindowController != null) {
                                NtNoteController mainSheet = editorWindowController.getMainSheet();
                                if (mainSheet != null) {
                                    NtPageController currentPage = mainSheet.getCurrentPage();
                                    if (currentPage != null) {
                                        newPageParam.SchoolPageType = currentPage.getSchoolPageType();
                                    }
                                }
                            }

                            // 縮小配置の場合は2/3に縮小する
                            float scaleOfPaperSize;
                            // Any location other than AsIs shrinks the PDF to two thirds; a 612 x
                            // 792 page becomes 408 x 528.
                            if (importOptions.getLocation() == NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs) {
                                scaleOfPaperSize = 1.0f;
                            } else {
                                scaleOfPaperSize = 2.0f / 3.0f;
                            }

                            float scaledPageWidth = pageWidth * scaleOfPaperSize;
                            float scaledPageWidthHalf = scaledPageWidth / 2.0f;
                            float scaledPageHeight = pageHeight * scaleOfPaperSize;
                            float scaledPageHeightHalf = scaledPageHeight / 2.0f;

                            // 回転の中心
                            SizeF scaledSize = new SizeF(scaledPageWidthHalf, scaledPageHeightHalf);
                            // Computes the centre of the scaled PDF rectangle on the rotated
                            // paper, anchored at the chosen corner. For TopRight on a 612 x 792
                            // paper at 2/3 the halves are 204 and 264, so the centre is (408,
                            // 264).
                            PointF srcOriginOfRotation = new PointF(0.0f, 0.0f);
                            switch (importOptions.getLocation()) {
                                case NtPDFImportOptionLocationAsIs:
                                case NtPDFImportOptionLocationShrinkTopLeft:
                                    srcOriginOfRotation.set(scaledSize.width, scaledSize.height);
                                    break;
                                case NtPDFImportOptionLocationShrinkTopRight:
                                    srcOriginOfRotation.set(pageWidth - scaledSize.width, scaledSize.height);
                                    break;
                                case NtPDFImportOptionLocationShrinkBottomRight:
                                    srcOriginOfRotation.set(pageWidth - scaledSize.width, pageHeight - scaledSize.height);
                                    break;
                                case NtPDFImportOptionLocationShrinkBottomLeft:
                                    srcOriginOfRotation.set(scaledSize.width, pageHeight - scaledSize.height);
                                    break;
                                default:
                                    srcOriginOfRotation.set(scaledSize.width, scaledSize.height);
                                    break;
                            }

                            float pdfX;
                            float pdfY;
                            float pdfRotation;
                            // Converts that centre into the top-left corner of the unrotated PDF
                            // rectangle. For 90 and 270 the halves are swapped because the
                            // unrotated width is the rotated height. Example: 90 degrees, AsIs,
                            // rotated paper 792 x 612, centre (396, 306) gives pdfX 396 - 306 = 90
                            // and pdfY 306 - 396 = -90. The unit model takes rotation in degrees.
                            switch (importOptions.getRotation()) {
                                case NtPDFImportOptionRotation0:
                                    pdfX = srcOriginOfRotation.x - scaledSize.width;
                                    pdfY = srcOriginOfRotation.y - scaledSize.height;
                                    pdfRotation = 0.0f;
                                    break;
                                case NtPDFImportOptionRotation90:
                                    pdfX = srcOriginOfRotation.x - scaledSize.height;
                                    pdfY = srcOriginOfRotation.y - scaledSize.width;
                                    pdfRotation = 90.0f;
                                    break;
                                case NtPDFImportOptionRotation180:
                                    pdfX = srcOriginOfRotation.x - scaledSize.width;
                                    pdfY = srcOriginOfRotation.y - scaledSize.height;
                                    pdfRotation = 180.0f;
                                    break;
                                case NtPDFImportOptionRotation270:
                                    pdfX = srcOriginOfRotation.x - scaledSize.height;
                                    pdfY = srcOriginOfRotation.y - scaledSize.width;
                                    pdfRotation = 270.0f;
                                    break;
                                default:
                                    pdfX = 0.0f;
                                    pdfY = 0.0f;
                                    pdfRotation = 0.0f;
                                    break;
                            }

                            IModel baseImageModel;
                            // Unrotated AsIs pages use the simple PDF model with only the 1-based
                            // page number; every other combination passes position, scale and
                            // rotation.
                            if (importOptions.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0 &&
                                    importOptions.getLocation() == NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs) {
                                baseImageModel = UnPDFUnit.createPdfModel(resultModelManger, pdfAttachmentId, i + 1);
                            } else {
                                baseImageModel = UnPDFUnit.createNewPdfModel(resultModelManger, pdfAttachmentId, i + 1, pdfX, pdfY, scaleOfPaperSize, pdfRotation);
                            }

                            // The PDF model goes into the background layer; form and
                            // background-data layers stay empty, and a fresh draw canvas fills the
                            // edit layer.
                            IModel model = constructNewPageWithModelManager(resultModelManger, newPageParam, baseImageModel, null, null, newDrawCanvas(resultModelManger));

                            // thumbnail
                            double scaleWidth = newPageParam.PaperWidth * 0.2;
                            double scaleHeight = newPageParam.PaperHeight * 0.2;

                            // The root sprite covers the full paper with a white fill, so
                            // transparent or shrunk PDF content shows on white.
                            Sprite sprite = new Sprite();
                            sprite.setX(0);
                            sprite.setY(0);
                            sprite.setWidth(pageWidth);
                            sprite.setHeight(pageHeight);

                            Graphics graphics = sprite.getGraphics();
                            graphics.setLinePaint(null);
                            graphics.setFillPaint(PaintSolid.WHITE);
                            graphics.drawRect(0, 0, pageWidth, pageHeight);

                            // Sprite rotation is given in radians here, unlike the degrees stored
                            // in the model. The offset moves the rotated content back onto the
                            // paper: 90 shifts x by scaledPageWidth, 180 shifts both axes by the
                            // scaled sizes, and 270 shifts y by scaledPageHeight.
                            Sprite pdfImageSprite = new Sprite();
                            PointF pdfImageSpriteOffsetOriginOfRotation = new PointF();
                            switch (importOptions.getRotation()) {
                                case NtPDFImportOptionRotation0:
                                    pdfImageSprite.setRotation(0);
                                    pdfImageSpriteOffsetOriginOfRotation.set(0, 0);
                                    break;
                                case NtPDFImportOptionRotation90:
                                    pdfImageSprite.setRotation((float) (Math.PI / 2.0));
                                    pdfImageSpriteOffsetOriginOfRotation.set(scaledPageWidth, 0);
                                    pdfImageSprite.setY(0.0f);
                                    break;
                                case NtPDFImportOptionRotation180:
                                    pdfImageSprite.setRotation((float) Math.PI);
                                    pdfImageSpriteOffsetOriginOfRotation.set(scaledPageWidth, scaledPageHeight);
                                    break;
                                case NtPDFImportOptionRotation270:
                                    pdfImageSprite.setRotation((float) (Math.PI * 1.5));
                                    pdfImageSpriteOffsetOriginOfRotation.set(0, scaledPageHeight);
                                    break;
                                default:
                                    break;
                            }

                            // Adds the unused margin for right- or bottom-anchored shrinking;
                            // TopRight on a 612-wide paper at 2/3 adds 612 - 408 = 204 to x.
                            switch (importOptions.getLocation()) {
                                case NtPDFImportOptionLocationShrinkTopRight:
                                    pdfImageSpriteOffsetOriginOfRotation.x += pageWidth - scaledPageWidth;
                                    break;
                                case NtPDFImportOptionLocationShrinkBottomRight:
                                    pdfImageSpriteOffsetOriginOfRotation.x += pageWidth - scaledPageWidth;
                                    pdfImageSpriteOffsetOriginOfRotation.y += pageHeight - scaledPageHeight;
                                    break;
                                case NtPDFImportOptionLocationShrinkBottomLeft:
                                    pdfImageSpriteOffsetOriginOfRotation.y += pageHeight - scaledPageHeight;
                                    break;
                                default:
                                    break;
                            }

                            // The same fast-path condition as the model choice above: the PDF page
                            // is drawn straight into the white sprite with no child sprite or
                            // scaling.
                            if (importOptions.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0 &&
                                    importOptions.getLocation() == NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs) {
                                graphics.addInstruction(new PDFPageInstruction(page));
                            } else {
                                // Otherwise a child sprite carries the PDF page, positioned at the
                                // computed offset, rotated as above and scaled uniformly by
                                // scaleOfPaperSize.
                                pdfImageSprite.setX(pdfImageSpriteOffsetOriginOfRotation.x);
                                pdfImageSprite.setY(pdfImageSpriteOffsetOriginOfRotation.y);
                                pdfImageSprite.setWidth(pageWidth);
                                pdfImageSprite.setHeight(pageWidth);
                                pdfImageSprite.setScaleX(scaleOfPaperSize);
                                pdfImageSprite.setScaleY(scaleOfPaperSize);
                                PDFPageInstruction pageInst = new PDFPageInstruction(page);
                                pdfImageSprite.getGraphics().addInstruction(pageInst);
                                sprite.addChild(pdfImageSprite);
                            }

                            // The raster size matches the 20% thumbnail size, and painting at
                            // scale 0.2 fits the full-size sprite into it.
                            Rasterizer rasterizer = new Rasterizer();
                            rasterizer.setWidth((int) scaleWidth);
                            rasterizer.setHeight((int) scaleHeight);
                            float thumbnailScale = (float) 0.2;
                            rasterizer.paint(sprite, 0, 0, thumbnailScale, thumbnailScale);
                            Bitmap bitmap = rasterizer.getImage();
                            // The bitmap is recycled once it is encoded to a JPEG blob.
                            // graphics.clear() drops the drawing instructions, including the fast
                            // path's PDFPageInstruction, before the finally closes the page.
                            Blob blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                            bitmap.recycle();
                            graphics.clear();

                            // サムネイルモデルを作成する。
                            IModel thumbnailModel = resultModelManger.newModel("pagethumbnail");
                            thumbnailModel.setProperty("v", blob);
                            model.setProperty("thumbModel", thumbnailModel);

                            // A page joins the sheet only after its thumbnail is complete; an
                            // exception on any page aborts the whole import through the outer
                            // catch.
                            sheetModel.add(model);
                        } finally {
                            // Each page is closed whether it was used, skipped or threw.
                            if (page != null)
                                page.close();
                        }
                    }
                }
                finally {
                    localIdMgr.endReserveSubId("page");
                    localIdMgr.endReserveSubId("layer");
                    localIdMgr.endReserveSubId("unit");
                }
            }
            finally {
                // The document and reader are released even when the page loop throws.
                if (document != null) {
                    document.close();
                }

                reader.release();
            }

            // Empty only when every page was null or had zero size. CmException must be unchecked,
            // since this method declares no throws, so the catch below rewraps it.
            if (sheetModel.getFirstChild() == null)
                throw new CmException("AP0017", "no page is found.", NtErrorCode.ERROR_NO_PAGE_IN_PDF.intValue());

            if (progress != null)
            {
                progress.progress(1.0f);
            }

            // On success only the attachments manager is released; the model manager is handed to
            // the caller.
            attachmentsManager.destroy();
            attachmentsManager = null;
        }
        catch (Exception ex) {
            // On failure both managers are released and the caller never receives a partly built
            // document.
            if (attachmentsManager != null) {
                attachmentsManager.destroy();
                attachmentsManager = null;
            }
            resultModelManger.close();
            resultModelManger = null;

            throw new CmException("AP0018", "unexpected exception while importing pdf file.", ex);
        }
        return resultModelManger;
    }


    // ページモデルを作成する。
    static public IModel newPage(IModelManager modelManager) {
        // Default page of 417 x 556 paper units. The print size is A4 converted at DEFAULT_DPI and
        // rounded. Margin lines are 45, 417 and -15. The double-brace initialiser creates an
        // anonymous subclass of CreateModelParams.
        NtPageController.CreateModelParams newPageParam = new NtPageController.CreateModelParams() {
            {
                PaperWidth = 417.0;
                PaperHeight = 556.0;
                PrintWidth = Math.round(DfUtility.mm2px(210.0f, DEFAULT_DPI));
                PrintHeight = Math.round(DfUtility.mm2px(297.0f, DEFAULT_DPI));
                MarginLines = new ArrayList<Double>(3) {
                    {
                        add(45.0);
                        add(417.0);
                        add(-15.0);
                    }
                };
                TextSetting = null;
            }
        };
        // The school page type comes from the user default "forSchoolDefaultSchoolPageType",
        // falling back to 1 when unset.
        newPageParam.SchoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);

        return newPage(modelManager, newPageParam);
    }

    // ページモデルを作成する。
    static public IModel newPage(IModelManager modelManager, NtPageController.CreateModelParams newPageParam) {
        // drawlayer
        IModel editModel = newDrawCanvas(modelManager);

        // bgimage
        IModel bgimageModel = null;
        AttachmentsManager attachmentsManager = null;
        // A background image is handled only when BgImageParams is set, and it needs
        // modelManager's root model to exist, since the attachment is registered there.
        if (newPageParam.BgImageParams != null) {
            IModel attachModel = modelManager.getRootModel();
            try {
                // 添付ファイルを登録。
                attachmentsManager = new AttachmentsManager(attachModel);
                // With BgImageParams set but no ImageBlob, the attachments manager is still
                // created and destroyed, and the page gets no background.
                if (newPageParam.BgImageParams.ImageBlob != null) {
                    // The blob is always registered as "image/png" with no file name.
                    String attachMentImageId = attachmentsManager.registerAttachment(newPageParam.BgImageParams.ImageBlob, "image/png", null);

                    bgimageModel = UnBGImageUnit.createBGImageModel(modelManager, attachMentImageId, newPageParam.BgImageParams.Style_2, newPageParam.BgImageParams.Color, newPageParam.BgImageParams.Opacity, newPageParam.BgImageParams.ColorOpacity);
                }
                // Destroyed on both the normal and the failing path; on failure the cause is
                // rethrown wrapped in an unchecked RuntimeException.
                attachmentsManager.destroy();
            }
            catch (Exception e) {
                if (attachmentsManager != null) {
                    attachmentsManager.destroy();
                }

                throw new RuntimeException(e);
            }
        }

        return constructNewPageWithModelManager(modelManager, newPageParam, bgimageModel, null, null, editModel);
    }

    /**
     * 指定されたページモデルと同じプロパティ・子モデルを持つページモデルを作成する。(ModelManager経由)
     *
     * @return 作成したページモデル。
     */
    static public IModel newPageFromModel(IModelManager modelManager, final IModel fm) {
        // Copies paper and print sizes from fm, with defaults when a property is absent. Margin
        // lines come from "dw_lines", and the text unit settings are cloned so that the new page
        // does not share fm's settings model.
        NtPageController.CreateModelParams newPageParam = new NtPageController.CreateModelParams() {
            {
                PaperWidth = fm.getPropertyAsDouble("paperWidth", 417.0);
                PaperHeight = fm.getPropertyAsDouble("paperHeight", 556.0);
                PrintWidth = fm.getPropertyAsDouble("printWidth", NtPageSettings.Defaults.printWidth);
                PrintHeight = fm.getPropertyAsDouble("printHeight", NtPageSettings.Defaults.printHeight);
                MarginLines = TypeUtils.toDoubleList(fm.getPropertyAsList("dw_lines"));
                IModel textUnitSettings = fm.getPropertyAsModel("textUnitSettings");

                TextSetting = textUnitSettings != null ? ModelUtils.cloneModel(textUnitSettings) : null;
            }
        };
        // fm's children are expected to be its layers, in the order given by
        // NtLayerController.LayerIndex.
        List<IModel> layerModels = fm.getChildModels();
        IModel bgimageModel = null, formModel = null, bgdataModel = null;

        // Background-image
        if (layerModels.size() > 0) {
            IModel layerModel = layerModels.get(NtLayerController.LayerIndex.BGIMAGE.intValue());
            if (layerModel != null) {
                IModel tempModel = layerModel.getFirstChild();
                if (tempModel != null && tempModel.getModelType().equals("$bgimage")) {
                    bgimageModel = modelManager.importModel(tempModel, true, new ModelManagerImportContext(modelManager, modelManager));
                }
            }
        }

        // Form
        if (layerModels.size() > 0) {
            // The form layer's first child is copied whatever its type; further children in the
            // layer are not copied.
            IModel layerModel = layerModels.get(NtLayerController.LayerIndex.FORM.intValue());
            if (layerModel != null) {
                IModel tempModel = layerModel.getFirstChild();
                if (tempModel != null) {
                    formModel = modelManager.importModel(tempModel, true, new ModelManagerImportContext(modelManager, modelManager));
                }
            }
        }

        // Background data
        if (layerModels.size() > 0) {
            // Like the form layer, only the first child of the background-data layer is imported.
            IModel layerModel = layerModels.get(NtLayerController.LayerIndex.BGDATA.intValue());
            IModel tempModel = layerModel.getFirstChild();
            if (tempModel != null) {
                bgdataModel = modelManager.importModel(tempModel, true, new ModelManagerImportContext(modelManager, modelManager));
            }
        }


        // The edit layer content of fm is never copied; the new page starts with an empty draw
        // canvas.
        IModel editModel = newDrawCanvas(modelManager);

        return constructNewPageWithModelManager(modelManager, newPageParam, bgimageModel, formModel, bgdataModel, editModel);
    }

    /**
     * 背景・フォーム・背景データ・編集の4レイヤーを持つページモデルを作成する。
     */
    static private IModel constructNewPageWithModelManager(IModelManager modelManager, NtPageController.CreateModelParams modelParams, IModel bgimageModel, IModel formModel, IModel bgdataModel, IModel editModel) {
        // Every page gets exactly four layers, added in LayerIndex order; a null content model
        // leaves its layer empty.
        IModel pageModel = NtPageController.createNewPageModel(modelManager, modelParams);

        IModel backModel = NtLayerController.createNewLayerModel(modelManager, "system:background");
        if (bgimageModel != null)
            backModel.add(bgimageModel);

        // formモデルのためのレイヤー
        IModel formModelLayer = NtLayerController.createNewLayerModel(modelManager, "system:form");
        if (formModel != null)
            formModelLayer.add(formModel);

        // bgdataモデルのためのレイヤー
        IModel bgdataModelLayer = NtLayerController.createNewLayerModel(modelManager, "system:bgdata");
        if (bgdataModel != null) {
            bgdataModelLayer.add(bgdataModel);
        }

        IModel editLayer = NtLayerController.createNewLayerModel(modelManager, "system:edit");
        if (editModel != null)
            editLayer.add(editModel);

        // The order of these adds must match NtLayerController.LayerIndex, which newPageFromModel
        // and the currentLayer index below rely on.
        pageModel.add(backModel);
        pageModel.add(formModelLayer);
        pageModel.add(bgdataModelLayer);
        pageModel.add(editLayer);

        // editレイヤーをカレントレイヤーとして登録する。
        pageModel.setProperty("currentLayer", NtLayerController.LayerIndex.EDIT.intValue());

        return pageModel;
    }

    /**
     * 空の描画キャンバスモデルを作成する。
     */
    static public IModel newDrawCanvas(IModelManager modelManager) {
        // Delegates entirely to DrUnUnitController, so edit canvases made here match those created
        // by the draw unit.
        return DrUnUnitController.createEmptyModel(modelManager);
    }

    // 画像ファイルを背景にしたドキュメントを作成する。
    static public IModelManager newDocumentFromImage(File dstFile, File imageFile) {
        // As with the PDF import, the file gets a "$freenote" manager, and null is returned only
        // when it cannot be created.
        IModelManager resultModelManger = ModelManagerFactory.newModelManager(dstFile, "$freenote");
        AttachmentsManager attachmentsManager = null;
        if (resultModelManger == null)
            return null;

        try {
            IModel sheetModel;

            sheetModel = newSheet(resultModelManger);
            resultModelManger.replaceRootModel(sheetModel);

            // The file is decoded with 1080 x 1440 as the requested size.
            int width = 1080;
            int height = 1440;
            Bitmap imgbitmap = ImageUtils.createBitmapFromFile(imageFile.getPath(), width, height, null);

            // When getBitmapScale returns more than 1 its reciprocal is below 1 and the bitmap is
            // shrunk; a scale of 2 gives 0.5.
            float paperScale = 1.0f / ImageUtils.getBitmapScale(imgbitmap.getWidth(), imgbitmap.getHeight(), width, height);
            // A non-zero angle read for the file, or a needed shrink, triggers a transformed copy.
            int angle = UnImageUnitContainerExtender.getRotateAngle(imageFile.getPath());
            if (angle != 0 || paperScale < 1.0f) {
                // 回転情報がある場合や縮小が必要な場合は、変換した画像を作る
                Matrix matrix = new Matrix();
                // postRotate before postScale applies the rotation first; filtering is on for the
                // copy, and the source bitmap is recycled right after.
                if (angle != 0) {
                    matrix.postRotate(angle);
                }
                if (paperScale < 1.0f) {
                    matrix.postScale(paperScale, paperScale);
                }
                Bitmap tempBitmap = Bitmap.createBitmap(imgbitmap, 0, 0, imgbitmap.getWidth(), imgbitmap.getHeight(), matrix, true);
                imgbitmap.recycle();
                if (tempBitmap == null) {
                    return null;
                }
                imgbitmap = tempBitmap;
            }

            // Created after the bitmap work and bound to the sheet root, so the JPEG of the
            // transformed bitmap becomes the document's attachment.
            attachmentsManager = new AttachmentsManager(sheetModel);

            // 添付ファイルを登録する。
            String imageAttachmentId = attachmentsManager.registerAttachment(ImageUtils.createBlobFromBitmap(imgbitmap, Bitmap.CompressFormat.JPEG), "image/jpeg", imageFile.getName());


            // The same save-then-purge order as the PDF import, with the attachment id used
            // afterwards by the background unit.
            ModelManagerSaveContext strategy = new ModelManagerSaveContext();
            strategy.setCramped(true);
            resultModelManger.ensureSavedToStateData(strategy);
            attachmentsManager.purgeAttachment(imageAttachmentId);

            CmLocalIdManager localIdMgr = CmLocalIdManager.getInstance();
            try
            {
                // Paper size equals the final bitmap's pixel size; a 1080-wide image gives margin
                // lines at 45 and 1065.
                float imageWidth = imgbitmap.getWidth();
                float imageHeight = imgbitmap.getHeight();

                // create new page model.
                NtPageController.CreateModelParams newPageParam = new NtPageController.CreateModelParams();
                newPageParam.AutoPaper = 0; // 縦開始
                newPageParam.PaperWidth = imageWidth;
                newPageParam.PaperHeight = imageHeight;

                newPageParam.PrintWidth = newPageParam.PaperWidth;
                newPageParam.PrintHeight = newPageParam.PaperHeight;

                newPageParam.MarginLines.set(0, 45.0);
                newPageParam.MarginLines.set(1, newPageParam.PaperWidth - 15.0);
                newPageParam.TextSetting = null;

                // The image fills the paper in FIT_TO_PAPER style with no colour and full opacity.
                IModel baseImageModel = UnBGImageUnit.createBGImageModel(resultModelManger, imageAttachmentId, UnBGImageUnit.Style.FIT_TO_PAPER, null, 1.0, 1.0);

                IModel model = constructNewPageWithModelManager(resultModelManger, newPageParam, baseImageModel, null, null, newDrawCanvas(resultModelManger));

                // thumbnail
                Sprite sprite = new Sprite();
                sprite.setX(0);
                sprite.setY(0);
                sprite.setWidth(imageWidth);
                sprite.setHeight(imageHeight);

                sprite.getGraphics().drawImage(0, 0, imgbitmap, 1.0f, 1.0f);

                Rasterizer rasterizer = new Rasterizer();
                rasterizer.setWidth((int) (newPageParam.PaperWidth * 0.2));
                rasterizer.setHeight((int) (newPageParam.PaperHeight * 0.2));

                float scaleAspectRatio = (float) 0.2;
                rasterizer.paint(sprite, 0, 0, scaleAspectRatio, scaleAspectRatio);
                Bitmap bitmap = rasterizer.getImage();
                Blob blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                bitmap.recycle();
                // Drawing instructions are cleared after encoding, once the thumbnail no longer
                // needs them.
                sprite.getGraphics().clear();

                // サムネイルモデルを作成する。
                IModel thumbnailModel = resultModelManger.newModel("pagethumbnail");
                thumbnailModel.setProperty("v", blob);
                model.setProperty("thumbModel", thumbnailModel);

                sheetModel.add(model);
            }
            finally {
                // Ends the same three id reservation kinds as the PDF import, on success or
                // failure.
                localIdMgr.endReserveSubId("page");
                localIdMgr.endReserveSubId("layer");
                localIdMgr.endReserveSubId("unit");
            }

            if (sheetModel.getFirstChild() == null)
                throw new CmException("AP0017", "no page is found.", NtErrorCode.ERROR_NO_PAGE_IN_PDF.intValue());

            attachmentsManager.destroy();
            attachmentsManager = null;
        }
        catch (Exception ex) {
            if (attachmentsManager != null) {
                attachmentsManager.destroy();
                attachmentsManager = null;
            }
            resultModelManger.close();
            resultModelManger = null;

            throw new CmException("AP0018", "unexpected exception while importing pdf file.", ex);
        }
        return resultModelManger;
    }

    // 空のページを1枚持つドキュメントを作成する。
    static public  IModelManager newEmptyDocument(File dstFile) {
        // Only a failed factory call returns null; everything after it either yields a one-page
        // document or throws.
        IModelManager resultModelManger = ModelManagerFactory.newModelManager(dstFile, "$freenote");
        if (resultModelManger == null)
            return null;

        try {
            IModel sheetModel;

            sheetModel = newSheet(resultModelManger);
            resultModelManger.replaceRootModel(sheetModel);

            sheetModel.add(constructNewPageWithModelManager(resultModelManger, new NtPageController.CreateModelParams(){{
                PaperWidth = 417.0;
                PaperHeight = 556.0;
                PrintWidth = NtPageSettings.Defaults.printWidth;
                PrintHeight = NtPageSettings.Defaults.printHeight;
                TextSetting = null;
                MarginLines = new ArrayList<Double>(3) {{
                    add(45.0);
                    add(417.0);
                    add(-15.0);
                }};
            }}, null, null, null, newDrawCanvas(resultModelManger)));

            if (sheetModel.getFirstChild() == null)
                throw new CmException("AP0017", "no page is found.", NtErrorCode.ERROR_NO_PAGE_IN_PDF.intValue());
        }
        catch (Throwable ex) {
            resultModelManger.close();
            resultModelManger = null;

            throw new CmException("AP0018", "unexpected exception while importing pdf file.", ex);
        }
        return resultModelManger;
    }
}
/* vim:set expandtab: */
