/*
 * Controls an image unit on a page. It loads an attached image by its ticket and shows the part
 * selected by a rectangular mask and an optional quadratic-curve clip path, at a set opacity,
 * keeping all of these as model properties. getBitmap and getImageSize load the bitmap lazily into
 * the shared _image reference, either whole or cropped to the mask when the mask is much smaller
 * than the image, and updateSprite draws it into a child picture sprite. Replacing the image
 * (setImage) and editing it in the dialog (editImage, then completeEditing) each record an undo
 * model of one of three types, which performUndoOrRedo replays by reading either the old or the
 * new keys. When the unit is directable, mask edits are sent as masking directions, and incoming
 * shadow and masking directions are applied to the model. Any change to the mask rectangle must
 * force a reload with updateSprite(true), because a cropped bitmap holds only the old mask area.
 */
package com.zenvitec.un.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SharedReference;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.ImageEditDialog;
import com.zenvitec.un.image.direction.UnImageMaskingDirectionData;
import com.zenvitec.un.image.direction.UnImageShadowDirectionData;
import com.zenvitec.un.util.UnGeoPropUndoSupport;
import com.zenvitec.un.util.UnRubberBandSupport;
import com.zenvitec.un.web.UnWebUnit;

import java.util.List;

/**
 * The unit is also its own direction handler. init registers it and preDestroyController
 * unregisters it, each only when isDirectable() holds, and getDirectionHandlerID returns the unit
 * id as the handler key.
 */
public class UnImageUnit extends NtUnitController implements INsDirectionHandler {
    /**
     * Model types, versions and property keys for the three undo models this unit records.
     * ImageUnitUndoPerformer accepts only these exact versions. The page width and height keys
     * "ow", "oh", "nw" and "nh" are written as literals in setImage and read as literals in the
     * undo replays; they are not declared here.
     */
    class UndoModelDef {
        public static final String MODELTYPE_GEOPROP = "imagegeopropundo";
        public static final int VERSION_LATEST_GEOPROP = 1;
        public static final String MODELTYPE_MASKING = "imagemaskingundo";
        public static final int VERSION_LATEST_MASKING = 1;
        public static final String OLD_MASK_WIDTH = "omw";
        public static final String OLD_MASK_HEIGHT = "omh";
        public static final String OLD_MASK_X = "omx";
        public static final String OLD_MASK_Y = "omy";
        public static final String NEW_MASK_WIDTH = "nmw";
        public static final String NEW_MASK_HEIGHT = "nmh";
        public static final String NEW_MASK_X = "nmx";
        public static final String NEW_MASK_Y = "nmy";
        public static final String OLD_OPACITY = "oop";
        public static final String NEW_OPACITY = "nop";
        public static final String MODELTYPE_REPLACE = "imagereplaceundo";
        public static final int VERSION_LATEST_REPLACE = 1;
        public static final String OLD_TICKET = "ot";
        public static final String NEW_TICKET = "nt";
        public static final String OLD_MASK_QCURVE_PATH = "omqp";
        public static final String NEW_MASK_QCURVE_PATH = "nmqp";

    }

    /**
     * imageUnit用の invoke definition.
     */
    public static class ContextDef extends NtUnitController.ContextDef {
        /**
         * 画像ソース
         */
        public static final String IMAGE_SOURCE = "imageSource";
        /**
         * 画像を処理した後、imageSource がファイルだった場合にファイルを
         * 削除する指示を、imageUnitに対して行います。
         * @see Boolean
         */
        public static final String DELETE_ON_CLOSE = "deleteFile";
        /**
         * 高解像画像を使用するかどうかを設定します。
         * @see Boolean
         */
        public static final String HIGH_RESOLUTION = "highResolution";
    }

    /**
     * Mask offset and size are in the pixel size of the image when it was created, which is also
     * the space the curve path points use. A mask width or height of 0 or less counts as unset,
     * and initImage replaces it with the image's own size.
     */
    public static class ModelDef extends NtUnitController.ModelDef {
        /** v1
         * 画像(添付Item) 番号
         * @see String
         */
        public static final String IMAGE_TICKET = "imageTicket";
        /** v2
         * Q曲線データ
         */
        public static final String MASK_QCURVE_PATH = "maskQCurvePath";
        /** 1,2
         * マスクオフセットX,Y (画像が作成された時点でのピクセルサイズです。)
         * デフォルトは"0"です。
         * @see Float
         */
        public static final String MASK_OFFSET_X = "maskOffsetX";
        public static final String MASK_OFFSET_Y = "maskOffsetY";
        /**
         * マスク幅、高さ (画像が作成された時点でのピクセルサイズです。)
         * デフォルトは"0"です。
         * @see Float
         */
        public static final String MASK_WIDTH = "maskWidth";
        public static final String MASK_HEIGHT = "maskHeight";
        /**
         * 透過率
         * デフォルトは"1.0"です。
         * @see Float
         */
        public static final String OPACITY = "opacity";
        /**
         * 陰影の有無設定
         * デフォルトは"true"です。
         * @see Boolean
         */
        public static final String HAS_SHADOW = "hasShadow";

        /**
         * updateModelVersion sets VERSION_2 whenever MASK_QCURVE_PATH is present and VERSION_1
         * otherwise, so the version follows the curve path rather than being set by hand.
         */
        public static final int VERSION_1 = 1;
        public static final int VERSION_2 = 2;
    }

    /**
     * JPEG画像変換時の圧縮クオリティ
     * 標準は 90 です。
     */
    public static int MMJUN_IMAGE_JPEG_QUALITY = 90;


    /**
     * modelType
     */
    public static final String MODELTYPE = "$image";

    /**
     * getOrientation returns LANDSCAPE only when width is strictly greater than height, so a
     * square counts as PORTRAIT.
     */
    private enum Orientation {
        LANDSCAPE,
        PORTRAIT,
    }

    /**
     * editImage casts the ImageEditDialog it creates to this interface, so that dialog class must
     * implement it or the cast throws ClassCastException.
     */
    public interface ICloseImageEditDialog{
        /**
         * アクティブなImageEditDialogを閉じるために使用します。
         */
        public void closeImageEditDialog();
    }

    /**
     * Non-null only while an edit dialog opened by editImage is showing. The dialog's close
     * runnable resets it to null, and pageDeactivating and preDestroyController use it to close
     * the dialog.
     */
    ICloseImageEditDialog mCloseImageEditDialog = null;

    /**
     * Pixel size of the attached image, read from the blob by initImage. It stays cached across
     * releaseImage and is reset to null only when the ticket may have changed (setImage, replace
     * undo).
     */
    Size _imageSize;
    /**
     * Reference this unit holds on the loaded bitmap, either a cropped one it created or one taken
     * from the attachment manager. releaseImage closes it, and any code that drops it must close
     * it first.
     */
    protected SharedReference<BitmapEx> _image;
    /**
     * Child of the base sprite that the image is drawn into. It is null until init creates it.
     */
    private Sprite _pictureSprite;
    /**
     * Every rubber-band callback here is a no-op. Taps are ignored, out-of-bounds taps return
     * false, and hitTest and onRubberBandChanged return null.
     */
    UnRubberBandSupport _rubberBand = new UnRubberBandSupport(this,new UnRubberBandSupport.IRubberBandSupportCallback() {
        @Override
        public void notifyInBoundsTapped(PointF srcUnitPoint, boolean true_double_false_hold_tap_null) {
            // 今のところなにもしません
        }

        @Override
        public boolean notifyOutOfBoundsTapped(PointF srcPageRootPoint, boolean true_double_false_hold_tap_null) {
            return false;	// 今のところなにもしません
        }

        @Override
        public RbConstants.Activity hitTest(RbRubberBandAction action, PointF srcUnitPoint) {
            return null;
        }

        @Override
        public Boolean onRubberBandChanged(GeometricProps prop) {
            return null;
        }
    });

    /**
     * Image units never take focus, so setFocus and killFocus below only forward to the base
     * class.
     */
    @Override
    public boolean canFocus() {
        return false;
    }

    public UnImageUnit(ControllerContext context7, IModel model, String classNameForException) {
        super(context7, model, classNameForException);
    }

    /**
     * Builds a new image model with a fresh "unit" sub id and the given ticket, at VERSION_1.
     * HAS_SHADOW is written as false here, although hasShadow() reads a missing value as true.
     */
    public static IModel createImageModel(IModelManager modelManager, String ticket) {
        IModel model = modelManager.newModel(MODELTYPE);
        model.setVersion(ModelDef.VERSION_1);
        model.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
        model.setProperty(ModelDef.IMAGE_TICKET, ticket);
        model.setProperty(ModelDef.HAS_SHADOW, false);
        return model;
    }

    /**
     * The picture sprite is created and sized to the base sprite before updateSprite draws into
     * it. Registration for directions happens only after the first draw.
     */
    @Override
    protected void init(ControllerContext context7) {
        super.init(context7);

        // ピクチャスプライト
        _pictureSprite = new Sprite();
        _pictureSprite.setName("imageUnit");
        _pictureSprite.setWidth(_sprite.getWidth());
        _pictureSprite.setHeight(_sprite.getHeight());
        _sprite.addChild(_pictureSprite);

        // This first draw triggers the lazy bitmap load through getBitmap, which may also write
        // default mask width and height into the model.
        updateSprite();

        // ディレクションを受けるようにします
        if (isDirectable()) {
            NsDirectionManager mgr = getAppFrame().getDirectionManager();
            if (mgr != null)
                mgr.registerHandler((INsDirectionHandler)this);
        }
    }

    /**
     * Closes an open edit dialog before the page goes inactive, so the dialog's result can no
     * longer arrive while the page is inactive.
     */
    @Override
    public void pageDeactivating(DfPageController pageController) {
        // mCloseImageEditDialogがnullではないなら、imageEditDialogは開かれています
        if (mCloseImageEditDialog != null){
            // 開かれている場合は閉じます
            mCloseImageEditDialog.closeImageEditDialog();
        }

        super.pageDeactivating(pageController);
    }

    /**
     * Tear-down mirrors init. It closes any open dialog and unregisters the direction handler
     * under the same isDirectable() condition used to register it.
     */
    @Override
    public void preDestroyController(ControllerContext context7) {

        // mCloseImageEditDialogがnullではないなら、imageEditDialogは開かれています
        if (mCloseImageEditDialog != null){
            // 開かれている場合は閉じます
            mCloseImageEditDialog.closeImageEditDialog();
        }

        // ディレクションを受けない状態に戻す
        if (isDirectable()) {
            NsDirectionManager mgr = getAppFrame().getDirectionManager();
            if (mgr != null)
                mgr.unregisterHandler((INsDirectionHandler)this);
        }

        super.preDestroyController(context7);
    }

    /**
     * The bitmap reference is released only after the base class has torn the controller down.
     */
    @Override
    public void destroyController(ControllerContext context7) {
        super.destroyController(context7);

        releaseImage();
    }

    /**
     * 画像チケットを取得します。
     * @return 画像チケット
     */
    private String getTicket() {
        return _model.getPropertyAsString(ModelDef.IMAGE_TICKET);
    }

    /**
     * Loads the bitmap at most once per release. On a missing ticket or attachment it returns
     * early and leaves _image (and possibly _imageSize) null, which getBitmap and updateSprite
     * treat as nothing to draw. As a side effect it writes default mask width and height into the
     * model.
     */
    private void initImage() {
        if (_image != null)
            return;

        AttachmentsManager mgr = getDocument().getAttachmentManager();
        String ticket = getTicket();

        // 画像サイズを得ます
        Blob viewfileAttachment = null;
        // The blob is fetched here only to measure the image. When _imageSize is already cached,
        // viewfileAttachment stays null and is fetched again below if a cropped load is needed.
        if (_imageSize == null) {
            if (ticket == null)
                return;

            viewfileAttachment = mgr.getAttachment(ticket);
            if (viewfileAttachment == null)
                return;

            _imageSize = ImageUtils.getBitmapSizeFromBlob(viewfileAttachment);
        }

        // maskWidth/Heightが設定無ければ_imageSizeと同じにします
        float mwidth = getMaskWidth();
        float mheight = getMaskHeight();
        // Fills unset mask dimensions from the image size. For a 1200x800 image with no mask set,
        // the model gets maskWidth 1200 and maskHeight 800, so the whole image is shown.
        if (mwidth <= 0) {
            mwidth = _imageSize.width;
            setMaskWidth(mwidth);
        }
        if (mheight <= 0) {
            mheight = _imageSize.height;
            setMaskHeight(mheight);
        }

        // 縮小サイズかどうかを判定します
        long maskPixelCount = (long)mwidth * (long)mheight;
        long realPixelCount = (long)_imageSize.width * _imageSize.height;
        if (realPixelCount - maskPixelCount > 200 * 200) {
            // イメージ本体を読み込むのではなく、ImageUtilsのヘルパーを使用しマスク部分のみ読み込みます
            boolean highResolution = AttachmentsManager.isHighResolution();
            Rect maskRect = RectEx.newRect(getMaskOffsetX(), getMaskOffsetY(), mwidth, mheight);
            // Needed when the size came from the cache and the blob was not fetched above.
            if (viewfileAttachment == null) {
                viewfileAttachment = mgr.getAttachment(ticket);
                if (viewfileAttachment == null)
                    return;
            }


            Bitmap b = ImageUtils.createCroppedBitmapFromBlob(viewfileAttachment, maskRect,
                    AttachmentsManager.getBitmapShortSideSize(highResolution),
                    AttachmentsManager.getBitmapLongSideSize(highResolution));

            // A cropped bitmap is owned by this unit alone, so the new SharedReference is the only
            // one until editImage or a forced redraw takes another.
            _image = new SharedReference<BitmapEx>(new BitmapEx(b, _imageSize, maskRect));
        }
        else {
            // For small or no masking, the full bitmap comes from the attachment manager as a
            // shared reference, which releaseImage later closes.
            _image = mgr.getBitmapAttachment(ticket);
        }
    }

    /**
     * Closes this unit's reference and nulls the field, so the next getBitmap loads again.
     * _imageSize is kept.
     */
    protected void releaseImage() {
        if (_image != null) {
            _image.close();
            _image = null;
        }
    }

    /**
     * Returns null when initImage could not load anything.
     */
    private BitmapEx getBitmap() {
        if(_image == null) {
            initImage();
        }
        return (_image != null) ? _image.get() : null;
    }

    /**
     * May return null when the ticket or attachment is missing.
     */
    private Size getImageSize() {
        if (_imageSize == null) {
            initImage();
        }
        return _imageSize;
    }

    /**
     * Mask offset and size default to 0 when absent, which initImage treats as unset for the width
     * and height.
     */
    float getMaskOffsetX() {
        return (float)_model.getPropertyAsDouble(ModelDef.MASK_OFFSET_X, 0);
    }

    void setMaskOffsetX(float val) {
        _model.setProperty(ModelDef.MASK_OFFSET_X, val);
    }

    float getMaskOffsetY() {
        return (float)_model.getPropertyAsDouble(ModelDef.MASK_OFFSET_Y, 0);
    }

    void setMaskOffsetY(float val) {
        _model.setProperty(ModelDef.MASK_OFFSET_Y, val);
    }

    float getMaskWidth() {
        return (float)_model.getPropertyAsDouble(ModelDef.MASK_WIDTH, 0);
    }

    void setMaskWidth(float val) {
        _model.setProperty(ModelDef.MASK_WIDTH, val);
    }

    float getMaskHeight() {
        return (float)_model.getPropertyAsDouble(ModelDef.MASK_HEIGHT, 0);
    }

    void setMaskHeight(float val) {
        _model.setProperty(ModelDef.MASK_HEIGHT, val);
    }

    PointArray getMaskQCurvePathPoints() {
        return _model.getPropertyAsPointArray(ModelDef.MASK_QCURVE_PATH);
    }

    /**
     * A null path deletes the property instead of storing null, and the model version is updated
     * to match, for example VERSION_2 to VERSION_1 when the path is removed.
     */
    void setMaskQCurvePathPoints(PointArray points) {
        if (points != null)
            _model.setProperty(ModelDef.MASK_QCURVE_PATH, points);
        else
            _model.deleteProperty(ModelDef.MASK_QCURVE_PATH);

        updateModelVersion();
    }

    /**
     * Missing opacity means fully opaque (1.0).
     */
    float getOpacity() {
        return (float)_model.getPropertyAsDouble(ModelDef.OPACITY, 1.0);
    }

    void setOpacity(float val) {
        _model.setProperty(ModelDef.OPACITY, val);
    }

    protected void updateModelVersion() {
        updateModelVersion(_model);
    }

    /**
     * Static so that code holding only a model can keep the version in step with the curve path.
     */
    public static void updateModelVersion(IModel model) {
        if (model.hasProperty(ModelDef.MASK_QCURVE_PATH))
            model.setVersion(ModelDef.VERSION_2);
        else
            model.setVersion(ModelDef.VERSION_1);
    }

    /**
     * The unit cannot be resized below 10x10.
     */
    @Override
    public SizeF getMinSize() {
        return new SizeF(10,10);
    }

    @Override
    public void setFocus(NtFocusOption srcdata) {
        super.setFocus(srcdata);
    }

    @Override
    public void killFocus(boolean isFocusOutFromDescendents) {
        super.killFocus(isFocusOutFromDescendents);
    }

    /**
     * モデルからSizeFを作成します。
     * 属性WIDTH/HEIGHTが存在しない場合は画像の大きさを使用します
     */
    private SizeF calcSpriteSize() {
        // A value of -1.0 marks missing "width" or "height" properties, and each missing one falls
        // back to the image pixel size on its own. A model with width 300 but no height uses 300
        // and the image height.
        float w = (float)_model.getPropertyAsDouble("width", -1.0);
        float h = (float)_model.getPropertyAsDouble("height", -1.0);

        if (w < 0 || h < 0) {
            Size defsize = getImageSize();

            if (w < 0)
                w = defsize.width;

            if (h < 0)
                h = defsize.height;
        }

        return new SizeF(w, h);
    }


    /**
     * Redraws the picture sprite from the model in a fixed order: size, opacity, clip path, then
     * the image. Any Throwable while drawing is logged and treated as no image, and the sprite is
     * then cleared.
     */
    protected void updateSprite() {
        BitmapEx boxedbitmap = getBitmap();
        // getBitmap may load the image here on first use.
        if (boxedbitmap != null && boxedbitmap.getBitmap() != null) {
            try {
                // (1) 大きさと配置
                SizeF spriteSize = calcSpriteSize();
                RectF vertexRect = RectEx.newRectF(0, 0, spriteSize.width, spriteSize.height);

                // (2) 不透明度
                float opacity = getOpacity();

                _pictureSprite.setWidth(spriteSize.width);
                _pictureSprite.setHeight(spriteSize.height);
                _pictureSprite.setAlpha(opacity);
                _pictureSprite.getGraphics().clear();

                // (3) masking
                Path clippingPath = null;
                PointArray qcurvepoints = getMaskQCurvePathPoints();
                // At least four points are needed: a start point and then pairs of control and end
                // points. With exactly four points, only one curve segment is drawn and the last
                // point is ignored.
                if (qcurvepoints != null && qcurvepoints.size() > 3) {
                    // Path points are in image pixels, so each point is shifted by the mask offset
                    // and scaled from mask to sprite size. With offset (100,50), mask 400x200 and
                    // sprite 200x100, the scale is 0.5 and point (300,150) maps to (100,50).
                    float phraseX = spriteSize.width / getMaskWidth();
                    float phraseY = spriteSize.height / getMaskHeight();

                    // オフセットの補正が必要 zero-originの点列にするため
                    float ofX = getMaskOffsetX();
                    float ofY = getMaskOffsetY();

                    PointF startPoint = qcurvepoints.get(0);
                    float sx = (startPoint.x - ofX) * phraseX;
                    float sy = (startPoint.y - ofY) * phraseY;

                    clippingPath = new Path();
                    clippingPath.setFillType(Path.FillType.EVEN_ODD);
                    clippingPath.moveTo(sx, sy);

                    // Walks the points in pairs (i, i+1) from index 1 as control point and end
                    // point of each quadratic segment. Five points give segments (1,2) and (3,4).
                    // Even-odd fill means self-overlapping regions alternate in and out of the
                    // clip.
                    for (int i = 1; i + 1 < qcurvepoints.size(); i+=2) {
                        PointF controlPoint = qcurvepoints.get(i);
                        PointF endpoint = qcurvepoints.get(i + 1);

                        float tx = (controlPoint.x - ofX) * phraseX;
                        float ty = (controlPoint.y - ofY) * phraseY;
                        float ex = (endpoint.x - ofX)*phraseX;
                        float ey = (endpoint.y - ofY)*phraseY;

                        clippingPath.quadTo(tx, ty, ex, ey);
                    }
                    clippingPath.close();
                }

                // A null clip path is also set, which removes any clip left from an earlier draw
                // when the curve was deleted.
                _pictureSprite.setClippingPath(clippingPath);

                // (4) 描画
                if (boxedbitmap.isCropped()) {
                    // A cropped bitmap already holds only the mask area, so the whole bitmap is
                    // stretched onto the sprite rectangle.
                    Bitmap bitmap = boxedbitmap.getBitmap();

                    // 画像はマスク済みです
                    Rect bsrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    _pictureSprite.getGraphics().drawImage(bitmap, bsrc, vertexRect);
                }
                else {
                    // For a full bitmap, the mask rectangle, kept in original image pixels, is
                    // scaled by the BitmapEx ratios to select the same area in the loaded bitmap.
                    // With ratio 0.5, mask (200,100,800,600) selects (100,50,400,300).
                    float ratioX = boxedbitmap.getRatioX();
                    float ratioY = boxedbitmap.getRatioY();
                    Rect bsrc = RectEx.newRect(getMaskOffsetX()*ratioX,getMaskOffsetY()*ratioY,getMaskWidth()*ratioX,getMaskHeight()*ratioY);
                    _pictureSprite.getGraphics().drawImage(boxedbitmap.getBitmap(), bsrc, vertexRect);
                }
                // A successful draw returns here, so only the failure path below clears the
                // graphics and redraws the tag sprite.
                return;
            } catch (Throwable e) {
                // 例外はログに出して描画失敗として扱います
                CmLog.error(e, "UnImageUnit.updateSprite");
            }
        }

        // Reached when there is no bitmap or when drawing threw.
        CmLog.warn("cannot draw image.");

        _pictureSprite.getGraphics().clear();

        updateTagSprite(_mediaType);
    }

    /**
     * 画像を再読み込みさせ、Spriteの再描画を行います。
     * @param force trueの場合はキャッシュから画像を破棄して再読み込みさせます。
     */
    private void updateSprite(boolean force) {
        // Without force, the cached bitmap is reused and only the sprite is redrawn.
        if (!force) {
            updateSprite();
            return;
        }

        // The disposer wraps the whole reload. swap holds an extra reference to the old bitmap
        // while releaseImage drops _image and updateSprite loads the new one, and it is closed
        // only afterwards, so the old bitmap stays referenced until the redraw has finished.
        StageQueueingDisposer dispater = new StageQueueingDisposer(_pictureSprite);
        try {
            SharedReference<BitmapEx> swap = (_image==null)?null:_image.newRef();
            try {
                releaseImage();
                updateSprite();
            }
            finally {
                if (swap != null)
                    swap.close();
            }
        }
        finally {
            dispater.dispose();
        }
    }

    /**
     * Without a curve path the base class places the tags. With one, the tags are placed next to
     * the leftmost path point instead, so they follow the clipped shape. Drawing runs on the UI
     * thread, and any failure there is silently ignored.
     */
    @Override
    public void updateTagSprite(final ControllerContext.MediaType mediatype) {
        final PointArray qcurvepoints = getMaskQCurvePathPoints();
        // The choice is made only on whether the path exists; a path with too few points to clip
        // still takes the curve-based branch.
        if (qcurvepoints == null) {
            super.updateTagSprite(mediatype);
        }
        else {
            if (_tagSprite != null) {
                // Tags are drawn only when _displayTag is set and the media type is
                // MEDIATYPE_NONE; otherwise the tag sprite is just cleared.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        _tagSprite.getGraphics().clear();
                        if (_displayTag && mediatype == ControllerContext.MediaType.MEDIATYPE_NONE) {
                            try{
                                List<CtTagInstance> tags = getDocTagManager().getTagInstances(UnImageUnit.this);
                                if (tags != null && tags.size() > 0) {
                                    // 左端を検出します
                                    PointF left = null;
                                    // Picks the point with the smallest x, keeping the first one
                                    // on ties. An empty path falls back to the origin.
                                    int psize = qcurvepoints.size();
                                    if (psize > 0)
                                        left = qcurvepoints.get(0);
                                    else
                                        left = new PointF(0f,0f);
                                    for (int i = 1; i < psize; i++) {
                                        PointF p = qcurvepoints.get(i);
                                        if (p.x < left.x)
                                            left = p;
                                    }

                                    // 左端の座標を、マスクとロテート角度にあわせて修正します
                                    left.x = Math.max(left.x,0);
                                    left.y = Math.max(left.y,0);

                                    Matrix matrix = new Matrix();
                                    // getRotation() is in radians and Matrix.setRotate takes
                                    // degrees, so a rotation of π/2 becomes 90 degrees.
                                    matrix.setRotate((float)(getRotation() * (180.0 / Math.PI)));
                                    float[] pts = new float[2];
                                    // Maps the leftmost point from image pixels to sprite
                                    // coordinates the same way updateSprite maps the clip path,
                                    // then rotates it about the sprite origin.
                                    pts[0] = (left.x-getMaskOffsetX())*(_pictureSprite.getWidth()/getMaskWidth());
                                    pts[1] = (left.y-getMaskOffsetY())*(_pictureSprite.getHeight()/getMaskHeight());
                                    matrix.mapPoints(pts);

                                    // Each tag icon is 16x16 and centred on the mapped point by
                                    // the -8 shift. Every further tag is placed 17 units higher,
                                    // for example at y-8, y-25 and y-42 for three tags.
                                    double x = pts[0]-8.0;
                                    double y = pts[1]-8.0;

                                    for(CtTagInstance ti: tags) {
                                        RectEx r = new RectEx((float)x,(float)y,(float)16.0,(float)16.0);
                                        ti.drawForSprite(_tagSprite, r);
                                        y -= 17;
                                    }
                                }
                            }
                            catch (Throwable t) {
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * The base class handles the command first, and only commands it does not take reach the
     * image-specific cases. Both image cases report the command as handled.
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext params) {
        boolean b = super.performCommand(command, params);
        if (b)
            return b;

        switch(command) {
        case CMD_EDIT_PHOTO:
            editImage();
            break;

        case CMD_READ_ALBUM:
            replaceImage();
            break;

        default:
            return false;
        }
        return true;
    }

    /**
     * Replaces the displayed image with a blob. When parentContext is null it opens and closes its
     * own edit. It records one REPLACE undo model with old and new ticket, unit size, mask,
     * opacity and curve path, and through setGeometricPropsSelf also adds a GEOPROP undo model to
     * the same edit. Afterwards the mask covers the whole new image at offset 0, opacity is 1 and
     * the curve path is removed.
     */
    public void setImage(Blob blob, EditContext parentContext) {
        boolean outerEdit = parentContext == null;
        EditContext edit = outerEdit ? beginEdit(null) : parentContext;

        try {
            StageQueueingDisposer dispater = new StageQueueingDisposer(_pictureSprite);
            try {
                // The undo model is created before anything changes, so the old values below are
                // read from the unchanged model.
                IModel undomodel = ImageUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_REPLACE, UndoModelDef.VERSION_LATEST_REPLACE);

                // 古いデータを求めます
                undomodel.setProperty(UndoModelDef.OLD_TICKET, getModel().getPropertyAsString(ModelDef.IMAGE_TICKET));

                // blobを画像として登録します
                undomodel.setProperty(UndoModelDef.NEW_TICKET, storeImageItem(blob));

                // "ow"/"oh" and "nw"/"nh" are the keys performReplaceUndoOrRedo reads for the unit
                // size.
                undomodel.setProperty("ow", getWidth());
                undomodel.setProperty("oh", getHeight());

                undomodel.setProperty(UndoModelDef.OLD_MASK_WIDTH, getMaskWidth());
                undomodel.setProperty(UndoModelDef.OLD_MASK_HEIGHT, getMaskHeight());
                undomodel.setProperty(UndoModelDef.OLD_MASK_X, getMaskOffsetX());
                undomodel.setProperty(UndoModelDef.OLD_MASK_Y, getMaskOffsetY());
                undomodel.setProperty(UndoModelDef.OLD_OPACITY, getOpacity());
                undomodel.setProperty(UndoModelDef.OLD_MASK_QCURVE_PATH, getMaskQCurvePathPoints());

                {
                    // Keeps the old bitmap referenced while _image is released and the new image
                    // is loaded, and lets it go only in the finally block after the redraw.
                    SharedReference<BitmapEx> swap = (_image==null)?null:_image.newRef();
                    try {
                        // 再読み込みさせます
                        releaseImage();
                        // Clearing the cached size and zeroing the mask makes getImageSize run
                        // initImage for the new ticket: the image is measured again and the mask
                        // is reset to the full new image size.
                        _imageSize = null;
                        _model.setProperty(ModelDef.MASK_WIDTH, 0.0);
                        _model.setProperty(ModelDef.MASK_HEIGHT, 0.0);

                        // 新しい画像を取得します
                        Size newsize = getImageSize();

                        // 画像のサイズに合わせて大きさを決定します
                        SizeF size = autoUnitSize(new SizeF(this.getWidth(), this.getHeight()), new SizeF(newsize));
                        // The new unit size keeps the current unit's scale or area while taking
                        // the new image's aspect ratio; see autoUnitSize.
                        undomodel.setProperty("nw", size.width);
                        undomodel.setProperty("nh", size.height);
                        undomodel.setProperty(UndoModelDef.NEW_MASK_WIDTH, newsize.width);
                        undomodel.setProperty(UndoModelDef.NEW_MASK_HEIGHT, newsize.height);
                        undomodel.setProperty(UndoModelDef.NEW_MASK_X, 0);
                        undomodel.setProperty(UndoModelDef.NEW_MASK_Y, 0);
                        undomodel.setProperty(UndoModelDef.NEW_OPACITY,1.0);
                        undomodel.deleteProperty(UndoModelDef.NEW_MASK_QCURVE_PATH);

                        // GeoPropUndoを使用しています
                        // mask情報も含まなければいけないので、変則的に記録します。
                        GeometricProps prop = new GeometricProps(null, size, null, null);
                        // setGeometricPropsSelf passes the edit on, so the resize is also recorded
                        // as a separate GEOPROP undo model and reported to the parent.
                        setGeometricPropsSelf(prop, edit);
                        setMaskWidth(newsize.width);
                        setMaskHeight(newsize.height);
                        setMaskOffsetX(0);
                        setMaskOffsetY(0);
                        setOpacity(1.0f);
                        // Removing the curve path also sets the model version back to VERSION_1.
                        setMaskQCurvePathPoints(null);

                        updateSprite();
                    }
                    finally {
                        if (swap != null)
                            swap.close();
                    }
                }

                // The REPLACE undo model is added only after the model and sprite reflect the new
                // image.
                edit.addUndo(undomodel, true);
            } finally {
                dispater.dispose();
            }
        } finally {
            if (outerEdit) {
                endEdit(edit);
            }
        }
    }

    /**
     * Registers the blob with the attachment manager under its own MIME type and points the model
     * at the returned ticket. The old attachment is not touched here.
     */
    String storeImageItem(Blob blob) {
        AttachmentsManager mgr = getDocument().getAttachmentManager();
        String imageticket = mgr.registerAttachment(blob, blob.getMimeType(), null);

        _model.setProperty(ModelDef.IMAGE_TICKET, imageticket);

        return imageticket;
    }

    public void replaceImage() {

    }

    /**
     * Opens the mask and opacity editor on the full image, even when the unit shows a cropped
     * bitmap. The dialog works in loaded-bitmap pixels, so the mask and curve path are scaled by
     * the bitmap ratios on the way in and divided by them on the way out. The bitmap reference
     * taken here is closed by the dialog's close runnable.
     */
    public void editImage() {

        // すでにダイアログが表示されている状態である場合、ダイアログの重複表示を阻止する
        FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
        // The fragment tag "ImageEdit" matches the one passed to show below, so a second request
        // while a dialog is showing does nothing.
        if (fm != null && fm.findFragmentByTag("ImageEdit") != null) {
            return ;
        }

        BitmapEx boxedbitmap = getBitmap();
        if (boxedbitmap == null)
            return;
        final SharedReference<BitmapEx> holdImage; // ImageEditDialogの破棄時にこのSharedReferenceを開放します
        // A cropped bitmap holds only the old mask area, so the full image is loaded again to let
        // the user pick any area. If that load fails, nothing is shown.
        if (boxedbitmap.isCropped()) {
            // クロップの場合はもう一度イメージ全体をロードします
            holdImage = getDocument().getAttachmentManager().getBitmapAttachment(getTicket());
            if (holdImage == null) {
                return;
            }

            // 上記でロードしたものをもとに以下作業します
            boxedbitmap = holdImage.get();
        }
        else
            holdImage = _image.newRef();

        // Ratios come from whichever bitmap the dialog will show. Raw mask (200,100,800,600) with
        // ratio 0.5 becomes orgMask (100,50,400,300).
        float ratioX = boxedbitmap.getRatioX();
        float ratioY = boxedbitmap.getRatioY();
        final RectEx orgRawMask = new RectEx(getMaskOffsetX(), getMaskOffsetY(), getMaskWidth(), getMaskHeight());	// 元のマスク座標・幅・高さ
        // 元画像はもともとCropされている可能性があります
        // 以下、実ピクセルに修正します
        final Rect orgMask = RectEx.newRect(orgRawMask.x*ratioX, orgRawMask.y*ratioY, orgRawMask.width*ratioX, orgRawMask.height*ratioY);	// マスク座標・幅・高さ
        final float orgAlpha = getOpacity();
        final PointArray orgMaskQCurvePath = getMaskQCurvePathPoints();
        // Null when the unit has no curve path.
        PointArray izMaskQCurvePath = zoomPointArray(orgMaskQCurvePath, ratioX, ratioY);

        // The boolean argument is true only when this unit is a UnWebUnit.
        ImageEditDialog dialog = ImageEditDialog.newInstance(getUnitId(),
                boxedbitmap.getBitmap(),orgMask, orgAlpha,
                (this instanceof UnWebUnit) ? true : false,
                ratioX, ratioY,orgRawMask.getRectF(),
                izMaskQCurvePath,
                new ImageEditDialog.IOnResult(){

                    @Override
                    public void onResult(String unitID, Rect maskBounds1, Rect maskBounds2, float alpha1, float alpha2,
                            float ratioX, float ratioY, RectF rawMaskBounds, PointArray qcurvepath) {
                        // The result mask is converted back to original image pixels by dividing
                        // by the ratios. With ratio 0.5, (100,50,400,300) becomes
                        // (200,100,800,600), and the curve path is scaled by the same inverse
                        // ratios.
                        RectEx newRawMask = new RectEx(maskBounds2.left/ratioX,maskBounds2.top/ratioY,maskBounds2.width()/ratioX,maskBounds2.height()/ratioY);
                        completeEditing(orgRawMask, newRawMask, maskBounds1, maskBounds2, alpha1, alpha2,orgMaskQCurvePath,
                                zoomPointArray(qcurvepath, 1.f/ratioX, 1.f/ratioY));
                    }
            },
            new Runnable(){
                @Override
                public void run() {
                    // Clears the open-dialog marker and releases the bitmap reference held for the
                    // dialog's lifetime.
                    UnImageUnit.this.mCloseImageEditDialog = null;
                    holdImage.close();
                }

            });

        // ImageEditDialogを閉じるためのインターフェイスをdialogに移譲します。
        mCloseImageEditDialog = (ICloseImageEditDialog) dialog;

        // Shown after mCloseImageEditDialog is set, so the dialog can be closed as soon as it is
        // showing.
        dialog.show(fm, "ImageEdit");
    }

    /**
     * 点列をX,Y方向に拡大縮小したコピーを返します。
     * @param qcurvepoints 元の点列
     * @param ratioX X方向の倍率
     * @param ratioY Y方向の倍率
     * @return 拡大縮小した点列。元の点列がnullの場合はnull
     */
    PointArray zoomPointArray(PointArray qcurvepoints, float ratioX, float ratioY) {
        // Scaling is applied to the clone's backing list in place, and the result is returned. The
        // argument is only read here.
        if (qcurvepoints == null)
            return null;

        PointArray zoomedPoints = qcurvepoints.clone();
        for (PointF p: zoomedPoints.getBackingStoreList()) {
            p.x *= ratioX;
            p.y *= ratioY;
        }
        return zoomedPoints;
    }

    /**
     * 画像編集完了後の処理を行います。
     * (1) プロパティの更新
     * (2) undoModelの追加
     * @param orgRawMask 変更前のマスク
     * @param newRawMask 変更後のマスク
     * @param orgMask 変更前のマスク (実ピクセル)
     * @param newMask 変更後のマスク (実ピクセル)
     * @param orgAlpha 変更前の透過率
     * @param newAlpha 変更後の透過率
     * @param orgMaskQCurvePath 変更前のQCurve point列
     * @param qCurvePath 変更後のQCurve point列
     */
    private void completeEditing(
            RectEx orgRawMask,
            RectEx newRawMask,
            Rect orgMask,
            Rect newMask,
            float orgAlpha,
            float newAlpha,
            PointArray orgMaskQCurvePath,
            PointArray qCurvePath) {

        // QCurvePathに変更があったかどうかを判定
        boolean bQCurvePathChanged = false;
        // Both paths null means unchanged. Otherwise equality is checked from the non-null side,
        // so a path that was added or removed counts as a change.
        if (orgMaskQCurvePath != null || qCurvePath != null) {
            boolean eq = (orgMaskQCurvePath != null )
                    ? orgMaskQCurvePath.equals(qCurvePath)
                    : qCurvePath.equals(orgMaskQCurvePath);
            bQCurvePathChanged = !eq;
        }

        // Compares the integer pixel rectangles rather than the raw float masks. Nothing is
        // recorded or sent when mask, opacity and path are all unchanged.
        if (orgMask.equals(newMask) && newAlpha == orgAlpha && !bQCurvePathChanged)
            return;

        // ディレクション用データ
        UnImageMaskingDirectionData directionData = null;
        // The direction data starts from the current page geometry and the new mask, opacity and
        // path. The page geometry is overwritten below when the mask change moves or resizes the
        // unit.
        if (isDirectable()) {
            directionData = UnImageMaskingDirectionData.newDirectionDataWithModelManager(getModelManager());
            // 初期値の入力をはじめに行い、変更のあった情報だけを更新していきます
            directionData.setOffsetX(getX());
            directionData.setOffsetY(getY());
            directionData.setWidth(getWidth());
            directionData.setHeight(getHeight());
            directionData.setMaskWidth(newRawMask.width);
            directionData.setMaskHeight(newRawMask.height);
            directionData.setMaskOffsetX(newRawMask.x);
            directionData.setMaskOffsetY(newRawMask.y);
            directionData.setImageOpacity(newAlpha);
            directionData.setMaskQCurvePathPoints(qCurvePath);
        }

        EditContext edit = beginEdit(null);
        try {
            // One MASKING undo model holds the mask, opacity, curve path and, when the mask
            // changed, the geometry change as well.
            IModel undoModel = ImageUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_MASKING, UndoModelDef.VERSION_LATEST_MASKING);
            boolean maskChanged = false;

            // rect の変更が行われた時には、マスクを変更しページ上での配置関係を変えないように、ページ上での大きさを再計算します
            if (!orgMask.equals(newMask)) {
                // Mask keys are written only when the rectangle changed, so replaying the undo
                // keeps the current mask when they are absent.
                undoModel.setProperty(UndoModelDef.NEW_MASK_WIDTH, newRawMask.width);
                undoModel.setProperty(UndoModelDef.NEW_MASK_HEIGHT, newRawMask.height);
                undoModel.setProperty(UndoModelDef.NEW_MASK_X, newRawMask.x);
                undoModel.setProperty(UndoModelDef.NEW_MASK_Y, newRawMask.y);

                undoModel.setProperty(UndoModelDef.OLD_MASK_WIDTH, orgRawMask.width);
                undoModel.setProperty(UndoModelDef.OLD_MASK_HEIGHT, orgRawMask.height);
                undoModel.setProperty(UndoModelDef.OLD_MASK_X, orgRawMask.x);
                undoModel.setProperty(UndoModelDef.OLD_MASK_Y, orgRawMask.y);

                // ページ上での大きさと位置をあわせるために、新しい位置および大きさを再計算します
                float unitWidth = getWidth();
                float unitHeight = getHeight();
                // 元のマスクに対する表示倍率です
                PointF orgRenderScale = new PointF(unitWidth / orgRawMask.width, unitHeight / orgRawMask.height);
                // Keeps the visible content in place on the page. Unit 200x100 showing mask
                // 400x200 at (0,0) gives scale 0.5. A new mask 200x200 at (100,0) then gives unit
                // size 100x100 and moves the unit 50 to the right.
                SizeF unitSize = new SizeF(orgRenderScale.x * newRawMask.width, orgRenderScale.y * newRawMask.height);
                PointF diff = new PointF(orgRenderScale.x * (newRawMask.x - orgRawMask.x), orgRenderScale.y * (newRawMask.y - orgRawMask.y));

                PointF unitOffset = new PointF(getX() + diff.x, getY() + diff.y);

                {
                    // ページ上での大きさを調整します
                    NtPageController pageController = getPageController();
                    float paperWidth  = pageController.getPaperWidth();
                    float paperHeight = pageController.getPaperHeight();

                    // Falls back when the recomputed rectangle would lie entirely off the paper or
                    // extend beyond 1.5 times the paper size on either side. With paper width 600,
                    // an x of 700, or a right edge past 900, triggers it.
                    if (unitOffset.x > paperWidth || unitOffset.y > paperHeight
                            || unitOffset.x + unitSize.width < 0 || unitOffset.y + unitSize.height < 0
                            || (unitOffset.x < -paperWidth * 1.5f || unitOffset.y < -paperHeight * 1.5f) // ページの1.5倍以上外にある場合の対処
                            || (unitOffset.x + unitSize.width > paperWidth * 1.5f || unitOffset.y + unitSize.height > paperHeight * 1.5f)) // ページの1.5倍以上外にある場合の対処
                    {
                        // The fallback keeps the unit's current position (null origin) and fits
                        // the new mask's aspect ratio by autoUnitSize.
                        unitSize = autoUnitSize(new SizeF(unitWidth, unitHeight), new SizeF(newRawMask.width, newRawMask.height));
                        unitOffset = null;
                    }

                    GeometricProps prop = new GeometricProps(
                            unitOffset,
                            unitSize,
                            null,
                            null);

                    // GeoPropUndoを直接使用しています
                    if (directionData != null) {
                        if (prop.origin != null) {
                            directionData.setOffsetX(prop.origin.x);
                            directionData.setOffsetY(prop.origin.y);
                        }
                        if (prop.size != null) {
                            directionData.setWidth(prop.size.width);
                            directionData.setHeight(prop.size.height);
                        }
                    }
                    // The geometry is stored in the masking undo model, which
                    // performMaskingUndoOrRedo later replays with UnGeoPropUndoSupport.performUndo
                    // on the same model.
                    UnGeoPropUndoSupport.pushUndoInfo(this, undoModel, prop);

                    // ページ上での大きさ移動が決定したタイミングで
                    // グラフィックコンテントも更新します。合わせてマスク情報も
                    // 変更します。updateSprite()は呼ばないようにします
                    setGeometricPropsNoUpdate(prop, null);
                    // Passing null to setGeometricPropsNoUpdate above avoids a separate GEOPROP
                    // undo model, while the parent is still told of the change inside this edit.
                    notifyGeometricPropsChangedToParent(prop, edit);

                    // The mask is written after the geometry, so the forced reload below crops and
                    // scales with both new values.
                    setMaskOffsetX(newRawMask.x);
                    setMaskOffsetY(newRawMask.y);
                    setMaskWidth(newRawMask.width);
                    setMaskHeight(newRawMask.height);

                    maskChanged = true;
                }
            }

            if (newAlpha != orgAlpha) {
                undoModel.setProperty(UndoModelDef.NEW_OPACITY,newAlpha);
                undoModel.setProperty(UndoModelDef.OLD_OPACITY,orgAlpha);

                setOpacity(newAlpha);
            }

            // Both path keys are recorded even when the path did not change, so replaying this
            // undo always sets the path, and a null value deletes it.
            undoModel.setProperty(UndoModelDef.NEW_MASK_QCURVE_PATH, qCurvePath);
            undoModel.setProperty(UndoModelDef.OLD_MASK_QCURVE_PATH, orgMaskQCurvePath);

            // Only a real path change rewrites the property, which also keeps the model version in
            // step.
            if (bQCurvePathChanged) {
                setMaskQCurvePathPoints(qCurvePath);
            }


            // マスクが変わった場合は画像を再読み込みします
            updateSprite(maskChanged);

            // The undo model is added after the model and sprite are updated, within the same edit
            // as any parent notification.
            edit.addUndo(undoModel, true);

            // Sent only when the data reports itself available, and after the local change has
            // been applied.
            if (directionData != null && directionData.isAvailable())
                sendMaskingDirection(directionData);

        } finally {
            endEdit(edit);
        }
    }

    /**
     * サイズから縦横を判断します
     * @param size
     * @return 横幅が長い場合は LANDSCAPE
     */
    Orientation getOrientation(SizeF size){
        // Equal sides count as PORTRAIT.
        return size.width > size.height
            ? Orientation.LANDSCAPE
            : Orientation.PORTRAIT;
    }

    /**
     * 画像の大きさに応じて、UNITの大きさを調整します
     * @param unitSize Unitの大きさ
     * @param imageSize 画像の大きさ
     * @return 調整後の大きさ
     */
    SizeF autoUnitSize(SizeF unitSize, SizeF imageSize) {
        // Scales the image to the unit by the unit's long side. Unit 300x200 and image 1000x500
        // are both landscape, so the ratio is 300/1000 = 0.3 and the result is 300x150.
        Orientation unitOrientation = getOrientation(unitSize);
            Orientation imageOrientation = getOrientation(imageSize);

        float ratio;
        if (unitOrientation == Orientation.LANDSCAPE)
            ratio = unitSize.width / imageSize.width;
        else
            ratio = unitSize.height / imageSize.height;

        // When the orientations differ, the result is rescaled to the unit's area. Unit 300x200
        // with image 500x1000: ratio 0.3 gives 150x300 (area 45,000), r = sqrt(60,000/45,000) ≈
        // 1.155, and the result is about 173x346 (area 60,000).
        SizeF newSize = new SizeF(imageSize.width * ratio, imageSize.height * ratio);
        // 縦横が異なる場合は、アスペクト比を維持してUnitと同じ面積にします
        if (unitOrientation != imageOrientation) {
            float r = unitSize.width * unitSize.height;
            r /= newSize.width * newSize.height;
            r = (float) Math.sqrt(r);

            newSize.width *= r;
            newSize.height *= r;
        }
        return newSize;
    }


    /**
     * Lets attachment handling work on image models without a controller. CollectTicket adds the
     * model's ticket to the set. ReplaceTicket rewrites it only when the replace table has an
     * entry for it, and otherwise leaves it unchanged.
     */
    public static void visitModelForAttachments(IModel im, AttachmentsModelVisitContext base) {
        switch (base.getCommand()) {
        case CollectTicket: {
                String ticket = im.getPropertyAsString(ModelDef.IMAGE_TICKET);
                base.getTickets().add(ticket);
            }
            break;

        case ReplaceTicket: {
                String ticket = im.getPropertyAsString(ModelDef.IMAGE_TICKET);
                String newticket = base.getReplaceTable().get(ticket);
                if (newticket != null) {
                    im.setProperty(ModelDef.IMAGE_TICKET, newticket);
                }
            }
            break;

        default:
            CmLog.error("UnImageUnit.visitModelForAttachments: unknown command.");
            break;
        }
    }

    /**
     * 拡大縮小、回転、移動を行います。
     * 既存の向きや大きさを適用しません。
     * @param prop
     * @param edit
     * @return 大きさが変更された場合は true
     */
    private boolean setGeometricPropsNoUpdate(GeometricProps prop, EditContext edit) {

        // A GEOPROP undo model is recorded only when an edit is given; callers that record
        // geometry in their own undo model pass null.
        if (edit != null) {
            IModel undomodel = ImageUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_GEOPROP, UndoModelDef.VERSION_LATEST_GEOPROP);
            UnGeoPropUndoSupport.pushUndoInfo(this, undomodel, prop);
            edit.addUndo(undomodel, true);
        }

        boolean updateSprite = false;

        // Only a size change asks for a redraw, because the image is stretched to the sprite size.
        // Moves, rotation and content scale need no redraw.
        if (prop.size != null) {
            setHeight(prop.size.height);
            setWidth(prop.size.width);
            updateSprite = true;
        }

        if (prop.origin != null) {
            setX(prop.origin.x);
            setY(prop.origin.y);
        }

        if (prop.rotation != null)
            setRotation(prop.rotation.floatValue());

        if (prop.contentScale != null)
            setContentScale(prop.contentScale.floatValue());

        // Pushes the new geometry to the sprites; the override below also resizes the picture
        // sprite.
        setSpriteGeometry(prop);
        return updateSprite;
    }

    /**
     * Same as setGeometricPropsNoUpdate, then also reports the change to the parent within the
     * same edit, and returns the result of that report.
     */
    private boolean setGeometricPropsSelf(GeometricProps prop, EditContext edit) {

        setGeometricPropsNoUpdate(prop, edit);
        boolean b = notifyGeometricPropsChangedToParent(prop, edit);

        return b;
    }

    /**
     * Applies geometry from outside and redraws only when the size changed. descOptions is not
     * used, and unlike setGeometricPropsSelf the parent is not notified here.
     */
    @Override
    public void setGeometricProps(GeometricProps prop, EditContext edit, GeometricPropsOption descOptions) {
        boolean doUpdateSprite = setGeometricPropsNoUpdate(prop, edit);

        if(doUpdateSprite) {
            updateSprite();
        }
    }

    /**
     * _pictureSprite is null until init creates it, so an earlier call updates only the base
     * sprite.
     */
    @Override
    protected void setSpriteGeometry(GeometricProps prop) {
        super.setSpriteGeometry(prop);

        // ベースのスプライトサイズにあわせます
        if (_pictureSprite != null) {
            Sprite base = getBaseSprite();
            _pictureSprite.setWidth(base.getWidth());
            _pictureSprite.setHeight(base.getHeight());
        }
    }

    /**
     * A missing value reads as true, while createImageModel writes false for new models.
     */
    protected boolean hasShadow() {
        return getModel().getPropertyAsBool(ModelDef.HAS_SHADOW, true);
    }
    
    /**
     * Writes only when the value differs and returns whether it did, so callers can skip change
     * notifications.
     */
    protected boolean setHasShadow(boolean shadow) {
    	boolean updated = true;
    	final boolean originalShadow = getModel().getPropertyAsBool(ModelDef.HAS_SHADOW, true);
    	if (originalShadow != shadow) {
    		getModel().setProperty(ModelDef.HAS_SHADOW, shadow);
    	}
    	else {
    		updated = false;
    	}
    	
    	return updated;
    }

    /**
     * Sends each undo model to its replay by model type. An unknown type is only logged.
     */
    @Override
    public void performUndoOrRedo(boolean undo, IModel src) {
        String modeltype = src.getModelType();
        if (modeltype.equals(UndoModelDef.MODELTYPE_GEOPROP))
            performGeopropUndoOrRedo(undo, src);
        else if (modeltype.equals(UndoModelDef.MODELTYPE_MASKING))
            performMaskingUndoOrRedo(undo, src);
        else if (modeltype.equals(UndoModelDef.MODELTYPE_REPLACE))
            performReplaceUndoOrRedo(undo, src);
        else
            CmLog.debug("unkown undo model type (%s)",modeltype);
    }

    /**
     * Geometry is restored by UnGeoPropUndoSupport. The sprites are then synced, and the image is
     * redrawn from the cached bitmap without a reload.
     */
    private void performGeopropUndoOrRedo(boolean undo, IModel src) {
        UnGeoPropUndoSupport.performUndo(this, src, undo);

        // スプライトジオメトリを決めます
        setSpriteGeometry(new GeometricProps());

        // 描画を更新させます
        updateSprite();

    }

    /**
     * Replays a MASKING undo model in either direction by choosing the OLD_ or NEW_ keys. Each
     * absent mask or opacity key leaves the model as it is, and the direction data then takes the
     * current value instead. The geometry recorded by completeEditing is replayed from the same
     * model.
     */
    private void performMaskingUndoOrRedo(boolean undo, IModel src) {

        // ディレクション用データ
        UnImageMaskingDirectionData directionData = null;
        if (isDirectable())
            directionData = UnImageMaskingDirectionData.newDirectionDataWithModelManager(this.getModelManager());


        // 逆参照できるようにします

        // key値を逆適用にします
        String oy = undo ? UndoModelDef.OLD_MASK_Y : UndoModelDef.NEW_MASK_Y;
        String ow = undo ? UndoModelDef.OLD_MASK_WIDTH : UndoModelDef.NEW_MASK_WIDTH;
        String oh = undo ? UndoModelDef.OLD_MASK_HEIGHT : UndoModelDef.NEW_MASK_HEIGHT;
        String oo = undo ? UndoModelDef.OLD_OPACITY : UndoModelDef.NEW_OPACITY;
        String qcurve = undo ? UndoModelDef.OLD_MASK_QCURVE_PATH : UndoModelDef.NEW_MASK_QCURVE_PATH;


        // The X key is chosen inline here, while the other keys were chosen above. A stored value
        // that cannot be converted becomes 0.
        Object o = src.getPropertyAsObject(undo ? UndoModelDef.OLD_MASK_X : UndoModelDef.NEW_MASK_X);
        if (o != null) {
            float offsetx = CmUtils.toFloat(o, 0);
            _model.setProperty(ModelDef.MASK_OFFSET_X, offsetx);
            if (directionData != null)
                directionData.setMaskOffsetX(offsetx);
        }
        else if (directionData != null)
            directionData.setMaskOffsetX(getMaskOffsetX());

        o = src.getPropertyAsObject(oy);
        if (o != null) {
            float offsety = CmUtils.toFloat(o, 0);
            _model.setProperty(ModelDef.MASK_OFFSET_Y, offsety);
            if (directionData != null)
                directionData.setMaskOffsetY(offsety);
        }
        else if (directionData != null)
            directionData.setMaskOffsetY(getMaskOffsetY());

        o = src.getPropertyAsObject(ow);
        if (o != null) {
            float w = CmUtils.toFloat(o, 0);
            _model.setProperty(ModelDef.MASK_WIDTH, w);
            if (directionData != null)
                directionData.setMaskWidth(w);
        }
        else if (directionData != null)
            directionData.setMaskWidth(getMaskWidth());

        o = src.getPropertyAsObject(oh);
        if (o != null) {
            float h = CmUtils.toFloat(o, 0);
            _model.setProperty(ModelDef.MASK_HEIGHT, h);
            if (directionData != null)
                directionData.setMaskHeight(h);
        }
        else if (directionData != null)
            directionData.setMaskHeight(getMaskHeight());


        // The path is always applied, so undoing a masking that added a path deletes it again and
        // restores the VERSION_1 model.
        PointArray pointArray = src.getPropertyAsPointArray(qcurve);
        setMaskQCurvePathPoints(pointArray);
        if (directionData != null)
            directionData.setMaskQCurvePathPoints(pointArray);


        // Opacity is restored last among the model values, before the geometry.
        o = src.getPropertyAsObject(oo);
        if (o != null) {
            float alpha = CmUtils.toFloat(o, 0);
            _model.setProperty(ModelDef.OPACITY, alpha);
            if (directionData != null)
                directionData.setImageOpacity(alpha);
        }
        else if (directionData != null)
            directionData.setImageOpacity(getOpacity());

        // The masking edit may also have moved or resized the unit
        UnGeoPropUndoSupport.performUndo(this, src, undo);
        // The forced reload below is needed because the mask rectangle may differ from the one a
        // cropped bitmap was made for.
        setSpriteGeometry(new GeometricProps());

        // 画像を再読み込みして描画を更新させます
        updateSprite(true);

        if (directionData != null) {
            // ページ位置が変わった可能性があるので、さらに調査します
            String y = undo ? "oy" : "ny";
            String w = undo ? "ow" : "nw";
            String h = undo ? "oh" : "nh";

            // The page position and size sent with the direction use the recorded "ox"/"nx",
            // "oy"/"ny", "ow"/"nw" and "oh"/"nh" values when present, and the unit's current
            // values otherwise.
            o = src.getPropertyAsObject(undo ? "ox" : "nx");
            if (o != null)
                directionData.setOffsetX(CmUtils.toFloat(o));
            else
                directionData.setOffsetX(getX());

            o = src.getPropertyAsObject(y);
            if (o != null)
                directionData.setOffsetY(CmUtils.toFloat(o));
            else
                directionData.setOffsetY(getY());

            o = src.getPropertyAsObject(w);
            if (o != null)
                directionData.setWidth(CmUtils.toFloat(o));
            else
                directionData.setWidth(getWidth());

            o = src.getPropertyAsObject(h);
            if (o != null)
                directionData.setHeight(CmUtils.toFloat(o));
            else
                directionData.setHeight(getHeight());


            sendMaskingDirection(directionData);
        }
    }

    /**
     * Replays a REPLACE undo model by writing the recorded ticket, unit size, mask, opacity and
     * curve path straight into the model. Absent keys leave the value as it is, except the curve
     * path, whose absence deletes it.
     */
    private void performReplaceUndoOrRedo(boolean undo, IModel src) {

        //  逆参照できるようにします

        // key値を逆適用にします
        String ow = undo ? "ow" : "nw";
        String oh = undo ? "oh" : "nh";
        String ox = undo ? UndoModelDef.OLD_MASK_X : UndoModelDef.NEW_MASK_X;
        String oy = undo ? UndoModelDef.OLD_MASK_Y : UndoModelDef.NEW_MASK_Y;
        String omw = undo ? UndoModelDef.OLD_MASK_WIDTH : UndoModelDef.NEW_MASK_WIDTH;
        String omh = undo ? UndoModelDef.OLD_MASK_HEIGHT : UndoModelDef.NEW_MASK_HEIGHT;
        String opt = undo ? UndoModelDef.OLD_MASK_QCURVE_PATH : UndoModelDef.NEW_MASK_QCURVE_PATH;
        String op = undo ? UndoModelDef.OLD_OPACITY : UndoModelDef.NEW_OPACITY;


        // The ticket is applied as its string form.
        Object value = src.getPropertyAsObject(undo ? UndoModelDef.OLD_TICKET : UndoModelDef.NEW_TICKET);
        if (value != null) {
            _model.setProperty(ModelDef.IMAGE_TICKET, value.toString());
        }

        // Sprite geometryも変更します
        value = src.getPropertyAsObject(ow);
        // Size is written to the model's "width" and "height" properties, and setSpriteGeometry
        // below applies them to the sprites.
        if (value != null)
            _model.setProperty("width", CmUtils.toFloat(value, 0));

        value = src.getPropertyAsObject(oh);
        if (value != null)
            _model.setProperty("height", CmUtils.toFloat(value, 0));

        value = src.getPropertyAsObject(ox);
        if (value != null)
            _model.setProperty(ModelDef.MASK_OFFSET_X, CmUtils.toFloat(value, 0));

        value = src.getPropertyAsObject(oy);
        if (value != null)
            _model.setProperty(ModelDef.MASK_OFFSET_Y, CmUtils.toFloat(value, 0));

        value = src.getPropertyAsObject(omw);
        if (value != null)
            _model.setProperty(ModelDef.MASK_WIDTH, CmUtils.toFloat(value, 0));

        value = src.getPropertyAsObject(omh);
        if (value != null)
            _model.setProperty(ModelDef.MASK_HEIGHT, CmUtils.toFloat(value, 0));

        value = src.getPropertyAsObject(op);
        if (value != null)
            _model.setProperty(ModelDef.OPACITY, CmUtils.toFloat(value, 0));

        // A missing path key gives null, which deletes the path and sets VERSION_1.
        setMaskQCurvePathPoints(src.getPropertyAsPointArray(opt));

        // スプライトジオメトリを再決定します
        setSpriteGeometry(new GeometricProps());

        // 画像が差し替わっている可能性があるので、
        // 再生成を促します
        _imageSize = null;

        // 再生成と描画の更新
        updateSprite(true);
    }

    /**
     * Accepts an undo model only when its version equals the latest one for its type, so a MASKING
     * model at any other version is rejected.
     */
    private static class ImageUnitUndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel mdl) {
            String modelType = mdl.getModelType();
            int version = mdl.getVersion();

            if(modelType.equals(UndoModelDef.MODELTYPE_GEOPROP))
                return (UndoModelDef.VERSION_LATEST_GEOPROP == version) ? true : false;
            else if (modelType.equals(UndoModelDef.MODELTYPE_MASKING))
                return (UndoModelDef.VERSION_LATEST_MASKING == version) ? true : false;
            else if (modelType.equals(UndoModelDef.MODELTYPE_REPLACE))
                return (UndoModelDef.VERSION_LATEST_REPLACE == version) ? true : false;
            else {
                CmLog.info("unknown undo model type (%s)", modelType);
                return false;
            }
        }
    }

    /**
     * One performer instance serves all three undo model types.
     */
    public static void registerPerformer(IModelManager mdlMgr) {
        ImageUnitUndoPerformer imagePerformer = new ImageUnitUndoPerformer();
        mdlMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_GEOPROP, imagePerformer);
        mdlMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_MASKING, imagePerformer);
        mdlMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_REPLACE, imagePerformer);
    }

    /**
     * Removes the performers by registering null for each of the three types.
     */
    public static void unregisterPerformer(IModelManager mdlMgr) {
        mdlMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_GEOPROP, null);
        mdlMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_MASKING, null);
        mdlMgr.registerUndoPerformer(UndoModelDef.MODELTYPE_REPLACE, null);
    }


    // INsDirectionHandler implementation

    @Override
    public String getDirectionHandlerID() {

        return getUnitId();
    }

    /**
     * Applies received directions in order and stops at the first one the observer marks as
     * unknown. The disposer is disposed and handleCompleted runs in finally, so the caller is told
     * of completion even if a handler throws.
     */
    @Override
    public void handleDirections(List<NsReceivedDirection> directions, INsDirectionObserver observer,
            Runnable handleCompleted) {
        StageQueueingDisposer dispater = new StageQueueingDisposer(getStage());
        try {
            for (NsReceivedDirection direction: directions) {
                handleOneDirection(direction, observer);

                // handleOneDirection reports unknown data to the observer, which makes this check
                // stop the loop.
                if (observer.isUnknownDataFound())
                    break;
            }
        }
        finally {
            dispater.dispose();
            handleCompleted.run();
        }
    }

    /**
     * 1つのディレクションのハンドル
     * @param direction
     * @param observer
     */
    protected void handleOneDirection(NsReceivedDirection direction, INsDirectionObserver observer) {
        // Shadow data is tested before masking data. Anything else is logged and reported as
        // unknown.
        Object directionData = direction.direction();
        if (UnImageShadowDirectionData.isTargetDirection(directionData))
            handleShadowDirection(direction, observer);
        else if ( UnImageMaskingDirectionData.isTargetDirection(directionData))
        	handleMaskingDirection(direction, observer);
        else {
            CmLog.warn("image unit received unknown direction.");
            observer.unknownDataFound(direction);
        }
    }

	/**
	 * Applies a received shadow flag and reports the document as modified only when the flag
	 * actually changed.
	 */
	private void handleShadowDirection(NsReceivedDirection direction, INsDirectionObserver observer) {

    	UnImageShadowDirectionData imageShadowDirection = new UnImageShadowDirectionData(direction.direction());
    	
    	boolean updateProp = setHasShadow(imageShadowDirection.hasShadow());
    	
    	if (updateProp) {
    		// ドキュメント変更通知をします
    		observer.documentModified();

    	}
	}
    
    /**
     * Sends the collected masking data under this unit's handler id, with the page and layer
     * controllers, when a direction manager exists.
     */
    private void sendMaskingDirection(UnImageMaskingDirectionData imageMaskingDirection) {
        if (!isDirectable())
            return;

        // 送信します
        NsDirectionManager dirmgr = getAppFrame().getDirectionManager();
        if (dirmgr != null) {

            dirmgr.sendDirection(imageMaskingDirection.getDirection(),
                    ((INsDirectionHandler)this).getDirectionHandlerID(),
                    false,
                    true,
                    getPageController(),
                    layerController());
        }

        // The direction data is destroyed after sending, so it must not be used again.
        imageMaskingDirection.destroy();
    }

    /**
     * Received masking data is applied without forcing a redraw, so nothing happens when every
     * value already matches.
     */
    private void handleMaskingDirection(NsReceivedDirection direction, INsDirectionObserver observer) {

        UnImageMaskingDirectionData imageMaskingDirection = new UnImageMaskingDirectionData(direction.direction());
        
        handleMaskingDirectionData(imageMaskingDirection,observer, false);
    }

    /**
     * ダイレクションデータによるImageMasking処理のメイン処理を行います
     * @param imageMaskingDirection
     * @param observer
     * @param isForceUpdate trueである場合は、差分がなくても画像の更新を行います。
     */
    protected void handleMaskingDirectionData(UnImageMaskingDirectionData imageMaskingDirection,
                                        INsDirectionObserver observer,
                                        boolean isForceUpdate) {
        // すべて値を取得していきます。値を比べて変更された場合のみ更新していきます
        boolean updateRequired = isForceUpdate;
        // Each field is compared exactly and written only when it differs, and one redraw follows
        // at the end. Geometry set here is reported to the parent with a null edit, so received
        // directions add no undo entries.
        GeometricProps prop = null;
        float offsetX = imageMaskingDirection.getOffsetX();
        float offsetY = imageMaskingDirection.getOffsetY();
        // Position and size go straight to setX/setY and setWidth/setHeight; prop only collects
        // them for the parent notification.
        if (getY() != offsetY || getX() != offsetX) {
            prop = new GeometricProps();
            prop.origin = new PointF(offsetX, offsetY);

            setX(offsetX);
            setY(offsetY);
            updateRequired = true;
        }

        float width = imageMaskingDirection.getWidth();
        float height = imageMaskingDirection.getHeight();
        if (getWidth() != width || getHeight() != height) {
            if (prop == null)
                prop = new GeometricProps();

            prop.size = new SizeF(width, height);

            setWidth(width);
            setHeight(height);

            updateRequired = true;
        }
        // The mask and opacity values are applied the same way, one field at a time.
        float data;
        data = imageMaskingDirection.getMaskOffsetX();
        if (getMaskOffsetX() != data) {
            setMaskOffsetX(data);
            updateRequired = true;
        }
        data = imageMaskingDirection.getMaskOffsetY();
        if (getMaskOffsetY() != data) {
            setMaskOffsetY(data);
            updateRequired = true;
        }
        data = imageMaskingDirection.getMaskWidth();
        if (getMaskWidth() != data) {
            setMaskWidth(data);
            updateRequired = true;
        }
        data = imageMaskingDirection.getMaskHeight();
        if (getMaskHeight() != data) {
            setMaskHeight(data);
            updateRequired = true;
        }
        data = imageMaskingDirection.getImageOpacity();
        if (getOpacity() != data) {
            setOpacity(data);
            updateRequired = true;
        }

        PointArray qCurvePath = imageMaskingDirection.getMaskQCurvePathPoints();
        PointArray orgQCurvePath = getMaskQCurvePathPoints();
        // Path equality is checked from the non-null side, as in completeEditing, so adding or
        // removing a path counts as a change.
        if (qCurvePath != null || orgQCurvePath != null) {
            boolean update = (qCurvePath != null)
                    ? !qCurvePath.equals(orgQCurvePath)
                    : !orgQCurvePath.equals(qCurvePath);
            if (update) {
                setMaskQCurvePathPoints(qCurvePath);
                updateRequired = true;
            }
        }

        // 更新
        if (updateRequired) {
            // The parent is notified only when position or size changed. The reload is forced
            // because the mask may now differ from a cropped bitmap, and the observer is told that
            // both the document and the page contents changed.
            if (prop != null)
                notifyGeometricPropsChangedToParent(prop, null);
            setSpriteGeometry(new GeometricProps());

            // 描画を更新させます
            updateSprite(true);

            observer.documentModified();
            observer.pageContentsChanged(getPageController());
        }
    }


	/**
	 * JPEG画像使用のImageUnitかどうかを返します。
	 * @return 常に true
	 */
	public static boolean isImageUnitWithJPEG() {
		return true;
	}
}
