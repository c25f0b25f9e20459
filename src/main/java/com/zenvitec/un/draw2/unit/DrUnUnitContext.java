/*
 * Supplies the drawing module with what it needs from its host unit: the visible area, angle and
 * zoom in the canvas's local coordinates, drawability checks, default and current pen and frame
 * styles, unit creation and geometry updates, hit-testing of unit elements, author information,
 * focus requests and undo state. Most queries first check that a controller and a canvas are set,
 * and otherwise log and return a fallback value: a null rectangle, a point at Float.MAX_VALUE, 0,
 * 1 or false. Coordinates go from canvas-local to global through the sprite parent chain, then to
 * the stage through the stage's matrices. Default styles are built on first use and cached until
 * destroy() drops them along with the controller, context, undo and tag references. Pen queries
 * read the current pen from the system pen settings and map its type string to one of the DrSt pen
 * style classes.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtEraserStyle;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Context that the drawing module consults for screen geometry, styles, unit management and focus.
 * It must be given a controller through setController() before geometry queries return real
 * values. destroy() releases every held reference. The constructor is package-private, so
 * instances are created only from within this package.
 */
public class DrUnUnitContext extends DrModuleContext implements DrUnUnitDefinitions {

    /**
     * The unit controller this context serves. While it is null, nearly every query logs and
     * returns its fallback value instead of computing one.
     */
    private DrUnUnitController m_controller;
    /**
     * Read only by cancelInitialization(). When this is null, initialization is treated as not
     * cancelled.
     */
    private ControllerContext m_controllerContext;
    /**
     * While true, destroyUnit() neither notifies the tag proxy nor detaches the child controller,
     * so units survive teardown of the owning controller.
     */
    private boolean m_controllerIsClosing;

    //! タグ
    private DrUnTagProxy m_tagProxy;

    //! Undo関連
    private EditContext m_undoEditContext;
    /**
     * Undo references and flags, held through plain getters and setters further down. notifyUnit()
     * passes the undo edit context to a unit's geometry change when undo registration for units is
     * enabled.
     */
    private IModel m_undoModel;
    private boolean m_undoRegistering;
    private boolean m_undoBySelf;
    private boolean m_isUndoing;
    private boolean m_isRedoing;

    //! 画面の状態
    private float m_externalDisplayZoom;

    //! 仮IDの発行
    private int m_externalFingerCount = 100000;//!< 外部向けのフィンガー番号カウンター
    /**
     * Overlay IDs start at -1 and fall by one per call (-1, -2, -3, ...), so they are always
     * negative in normal use. The finger counter above starts at 100000 and rises instead.
     */
    private int m_externalOverlayCount = -1;   //!< 外部からオーバーレイ要素に発行するユニークIDカウンター

    //! ペン・スタイルなどの既定値。(遅延ロード)
    private DrStSimplePenStyle m_defaultSimplePenStyle;
    /**
     * Each default pen style is built on its first request and then returned as the same instance.
     * destroy() sets them back to null, so the next request builds them again.
     */
    private DrStCalligraphicPenStyle m_defaultCalligraphicPenStyle;
    private DrStFountainPenStyle m_defaultFountainPenStyle;
    private DrStArrowPenStyle m_defaultArrowPenStyle;
    /**
     * Frame styles for tagged and locked groups. On first use,
     * classifyGroupFramesAndStylesForGroupFrameMap clones each from defaultGroupFrameStyle() and
     * recolors it, then keeps it for later calls.
     */
    private DrStSimplePenStyle m_taggedGroupFrameStyle;
    private DrStSimplePenStyle m_lockedGroupFrameStyle;

    /**
     * Starts with an external zoom of 0. canvasZoom() uses the external zoom only when it is above
     * zero, so by default the zoom is always computed from the stage and sprites.
     */
    DrUnUnitContext() {
        setExternalDisplayZoom(0);
    }

    // super methods
    @Override
    public void updateContentBounds(RectEx contentBounds, float contentAngleInDegrees, float contentScale) {
        // The base class stores the new bounds, angle and scale first, and only then is the
        // controller asked to apply the content properties. Without a controller, the update is
        // logged and nothing is applied.
        super.updateContentBounds(contentBounds, contentAngleInDegrees, contentScale);

        if (controller() != null) {
            controller().applyContentProperties();
        } else {
            DrUtLogger.error(0, null);
        }
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       画面に表示されている領域をキャンバスのローカル座標系で返す。
     *  @return         画面に表示されている領域。ページの回転の影響は取り除かれる。
     */
    @Override
    public RectEx displayBounds() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull;
        }

        if (canvas() == null) {
            return IOSUtil.CGRectNull;
        }

        // 2. 画面に表示されている領域を求める

        DfPageController page = controller().getPageController();
        // The visible area is the page viewport. Its offset is the top-left corner and offset plus
        // viewport size is the bottom-right, both in the paper sprite's local space. Each corner
        // is mapped to global coordinates and then into the canvas's local coordinates.
        if (page != null) {
            // 左上と右下
            PointF v1 = page.getViewportOffset();
            PointF v2 = new PointF(v1.x + page.getViewportWidth(), v1.y + page.getViewportHeight());
            PointF g1 = DrAcSprite.globalPointFromLocalPoint(v1, page.getPaperSprite());
            PointF g2 = DrAcSprite.globalPointFromLocalPoint(v2, page.getPaperSprite());
            PointF l1 = DrAcSprite.localPointFromGlobalPoint(g1, canvas());
            PointF l2 = DrAcSprite.localPointFromGlobalPoint(g2, canvas());
            // ページの回転の影響を取り除く
            float angle = -displayAngleInRadians();
            // Both corners are rotated about their midpoint by the summed rotation of the sprite
            // chain, which undoes the page rotation while keeping the area's center in place. For
            // example, with a total sprite rotation of π/2, displayAngleInRadians() gives -π/2, so
            // the matrix rotates by +90 degrees.
            if (angle != 0) {
                PointF origin = new PointF((l1.x + l2.x) / 2, (l1.y + l2.y) / 2);
                Matrix mat = new Matrix();
                mat.setRotate((float)Math.toDegrees(angle), origin.x, origin.y);
                l1 = IOSUtil.CGPointApplyAffineTransform(l1, mat);
                l2 = IOSUtil.CGPointApplyAffineTransform(l2, mat);
            }

            // Width and height are plain corner differences. Corners (10,20) and (110,80) give a
            // 100×60 rectangle whose origin is (10,20).
            float x = l1.x;
            float y = l1.y;
            float width = l2.x - l1.x;
            float height = l2.y - l1.y;
            return IOSUtil.CGRectMake(x, y, width, height);
        } else {
            // A missing page controller is logged with code 1 and falls through to the null
            // rectangle.
            DrUtLogger.error(1, null);
        }

        return IOSUtil.CGRectNull;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       表示の角度を度単位で返す。
     *  @return         表示の角度(度単位)。ページの回転とは逆の値が返却される。
     */
    @Override
    public float displayAngleInDegrees() {
        // Converts the radian result to degrees, so a summed sprite rotation of π/2 gives -90.
        return DrUtMathUtility.degreeFromRadian(displayAngleInRadians());
    }

    @Override
    public float displayAngleInRadians() {

        // 1. チェック

        DrUnUnitController controller = controller();
        if (controller == null) {
            DrUtLogger.error(0, null);
            return 0;
        }

        if (canvas() == null) {
            return 0;
        }

        // 2. 回転角の累積値を求める

        float angle = 0;
        // Adds up the rotation of the canvas and of every ancestor sprite up to the root. For
        // example, a canvas at 0.1 rad inside a parent at 0.2 rad gives 0.3.
        Sprite sprite = canvas();
        while (sprite != null) {
            angle += DrAcSprite.angleInRadians(sprite);
            sprite = DrAcSprite.parent(sprite);
        }

        // 3. ページの表示の変化と逆の表現に変更
        angle = -angle;

        // Returned negated, so the 0.3 rad example becomes -0.3. The value therefore describes the
        // display relative to the page rather than the page's own rotation.
        return angle;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   画面に表示されている領域の左上の座標をキャンバスのローカル座標系で返す。
     */
    //--------------------------------------------------------------------------------
    @Override
    public PointF displayLeftTop() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            // Float.MAX_VALUE on both axes is the failure value shared by the four corner methods,
            // distinct from any real position near the origin.
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (canvas() == null) {
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        DfPageController page = controller().pageController();
        if(page!=null){
            // The top-left corner is the viewport offset itself, mapped paper-local to global to
            // canvas-local. Page rotation is not removed here, unlike in displayBounds(), so under
            // rotation the four corners form a tilted quadrilateral in canvas space.
            PointF v = page.getViewportOffset();
            PointF g = DrAcSprite.globalPointFromLocalPoint(v, page.getPaperSprite());
            return DrAcSprite.localPointFromGlobalPoint(g, canvas());
        }
        DrUtLogger.error(1, null);
        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   画面に表示されている領域の右上の座標をキャンバスのローカル座標系で返す。
     */
    //--------------------------------------------------------------------------------
    @Override
    public PointF displayRightTop() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (canvas() == null) {
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        DfPageController page = controller().pageController();
        if(page!=null){
            PointF offset = page.getViewportOffset();
            // Right-top corner: the viewport width is added to x only, and y stays at the offset.
            PointF v = IOSUtil.CGPointMake(offset.x + page.getViewportWidth(), offset.y);
            PointF g = DrAcSprite.globalPointFromLocalPoint(v, page.getPaperSprite());
            return DrAcSprite.localPointFromGlobalPoint(g, canvas());
        }
        DrUtLogger.error(1, null);
        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   画面に表示されている領域の左下の座標をキャンバスのローカル座標系で返す。
     */
    //--------------------------------------------------------------------------------
    @Override
    public PointF displayLeftBottom() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (canvas() == null) {
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        DfPageController page = controller().pageController();
        if(page!=null){
            PointF offset = page.getViewportOffset();
            // Left-bottom corner: the viewport height is added to y only, and x stays at the
            // offset.
            PointF v = IOSUtil.CGPointMake(offset.x, offset.y + page.getViewportHeight());
            PointF g = DrAcSprite.globalPointFromLocalPoint(v, page.getPaperSprite());
            return DrAcSprite.localPointFromGlobalPoint(g, canvas());
        }
        DrUtLogger.error(1, null);
        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   画面に表示されている領域の右下の座標をキャンバスのローカル座標系で返す。
     */
    //--------------------------------------------------------------------------------
    @Override
    public PointF displayRightBottom() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (canvas() == null) {
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        DfPageController page = controller().pageController();
        if(page!=null){
            PointF offset = page.getViewportOffset();
            // Right-bottom corner: both the width and the height are added, giving the same corner
            // as v2 in displayBounds().
            PointF v = IOSUtil.CGPointMake(offset.x + page.getViewportWidth(), offset.y + page.getViewportHeight());
            PointF g = DrAcSprite.globalPointFromLocalPoint(v, page.getPaperSprite());
            return DrAcSprite.localPointFromGlobalPoint(g, canvas());
        }
        DrUtLogger.error(1, null);
        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @brief      画面に表示されている領域全体を囲む矩形をキャンバスのローカル座標系で返す。
     *  @return     回転している場合は4頂点を囲む矩形。
     */
    @Override
    public RectEx displayTotalBounds() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull();
        }

        if (canvas() == null) {
            return IOSUtil.CGRectNull();
        }

        // 2. 領域を求める

        DfPageController page = controller().pageController();
        if (page != null) {
            // 左上と右下
            PointF v1 = page.getViewportOffset();
            PointF v2 = IOSUtil.CGPointMake(v1.x + page.getViewportWidth(), v1.y + page.getViewportHeight());
            PointF g1 = DrAcSprite.globalPointFromLocalPoint(v1, page.getPaperSprite());
            PointF g2 = DrAcSprite.globalPointFromLocalPoint(v2, page.getPaperSprite());
            // ページの回転の影響を含めた領域を取得
            RectEx bound;
            // Only whether the angle is zero matters here. Its sign does not affect which branch
            // is taken.
            float angle = -displayAngleInRadians();
            if (angle != 0) {
                // 右上と左下も求めて4頂点を囲む
                float minX = g1.x;
                float maxX = g2.x;
                float minY = g1.y;
                float maxY = g2.y;
                // Named after g1 and g2, g3 is the global right-top (g2.x, g1.y) and g4 is the
                // left-bottom (g1.x, g2.y). All four corners are then mapped into canvas space,
                // where rotation tilts them.
                PointF g3 = IOSUtil.CGPointMake(maxX, minY);
                PointF g4 = IOSUtil.CGPointMake(minX, maxY);
                PointF l1 = DrAcSprite.localPointFromGlobalPoint(g1, canvas());
                PointF l2 = DrAcSprite.localPointFromGlobalPoint(g2, canvas());
                PointF l3 = DrAcSprite.localPointFromGlobalPoint(g3, canvas());
                PointF l4 = DrAcSprite.localPointFromGlobalPoint(g4, canvas());
                // boundsOfPoints returns the axis-aligned rectangle enclosing all four mapped
                // corners. Under rotation it is therefore larger than the viewport itself.
                bound = DrUtMathUtility.boundsOfPoints(l1, l3, l4, l2);
            } else {
                // With no rotation the two mapped corners are enough, and the rectangle is built
                // from their difference exactly as in displayBounds().
                PointF l1 = DrAcSprite.localPointFromGlobalPoint(g1, canvas());
                PointF l2 = DrAcSprite.localPointFromGlobalPoint(g2, canvas());
                float x = l1.x;
                float y = l1.y;
                float width = l2.x - l1.x;
                float height = l2.y - l1.y;
                bound = IOSUtil.CGRectMake(x, y, width, height);
            }
            return bound;
        } else {
            DrUtLogger.error(1, null);
        }

        return IOSUtil.CGRectNull();
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   ステージのズームに、キャンバスから親を辿った各スプライトのスケールを掛けた拡大率を返す。
     *              フォーカスが無く外部の拡大率が設定されている場合はその値を返す。
     *  @return     キャンバスの拡大率
     */
    public float canvasZoom(){

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return 1;
        }

        if (controller().getStage() == null) {
            return 1;
        }

        if (canvas() == null) {
            return 1;
        }

        // Without focus, a positive external zoom replaces the computed value. For example, with
        // an external zoom of 1.5 and no focus, the method returns 1.5 whatever the stage zoom is.
        if (!controller().hasFocus() && (externalDisplayZoom() > 0)) {
            return externalDisplayZoom();
        }

        // 2. 親スプライトを辿ってスケールを掛ける
        //    X,Yのスケールが異なる場合は相乗平均を用いる

        float zoom = controller().getStage().getZoom();
        Sprite sprite = canvas();
        while(sprite!=null){
            float sx = DrAcSprite.scaleX(sprite);
            float sy = DrAcSprite.scaleY(sprite);
            // Unequal X and Y scales add their geometric mean, so sx=2 and sy=8 multiply by 4.
            // Equal scales multiply directly, and a scale of exactly 1 is skipped because it would
            // not change the product. With a stage zoom of 2, a canvas at 1.5 and a parent at (2,
            // 8), the result is 2×1.5×4 = 12.
            if(sx!=sy){
                zoom *= Math.sqrt(sx*sy);
            }else if(sx!=1){
                zoom *= sx;
            }
            sprite = DrAcSprite.parent(sprite);
        }
        return zoom;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   画面の密度を考慮した表示の拡大率を返す。
     *  @return     キャンバスの拡大率を密度で割った値。
     */
    //--------------------------------------------------------------------------------
    @Override
    public float displayZoom() {
        // Divides by the screen density, so a canvasZoom of 3.0 on a density 2.0 screen gives 1.5.
        // This reads the controller's viewport directly, so a controller must be set before
        // calling.
        float densitiy = controller().getViewport().getResources().getDisplayMetrics().density;

        return canvasZoom() / densitiy;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   ページの描画領域をキャンバスのローカル座標系で求める。
     *              幅と高さが異なる場合は、長い方の辺を一辺とする正方形に広げる。
     *  @return     ローカル座標系の領域
     */
    //--------------------------------------------------------------------------------
    @Override
    public RectEx areaBounds() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull();
        }

        if (canvas() == null) {
            return IOSUtil.CGRectNull();
        }

        // 2. 領域を求める

        DfPageController page = controller().pageController();
        if (page != null) {
            // グローバル座標系の領域を求める
            Sprite paper = page.getPaperSprite();
            // The paper's draw bounds are mapped into global space in place. Android's mapRect
            // stores the axis-aligned bounds of the transformed rectangle, so a rotated paper
            // gives a larger box.
            RectF area = page.getDrawBounds();
            DrAcSprite.matrixFromLocalToGlobal(paper).mapRect(area);

            float w = area.width();
            float h = area.height();
            // A non-square area grows into a square around the same center, using the longer side.
            // A global area of 200×100 centered at (150,50) becomes the square from (50,-50) to
            // (250,150).
            if (w != h) {
                // 中心はそのままに正方形にする
                float centerX = area.centerX();
                float centerY = area.centerY();
                float sizeW = Math.max(w, h);
                area.set(centerX - sizeW / 2, centerY - sizeW / 2, centerX + sizeW / 2, centerY + sizeW / 2);
            }

            // ローカル座標系に変換する
            DrAcSprite.matrixFromGlobalToLocal(canvas()).mapRect(area);
            return new RectEx(area);

        } else {
            DrUtLogger.error(1, null);
        }

        return IOSUtil.CGRectNull();
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   指定した位置に描画可能か？
     *  @param      localPt   確認したい座標(コンテント要素のローカル座標系の値で指定する。)
     *  @return     YES:描画可能 NO:描画不可
     */
    //--------------------------------------------------------------------------------
    @Override
    public boolean checkDrawabilityAtPoint(PointF localPt){

        // 1. チェック

        DrUnUnitController controller = controller();
        if (controller == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        if (canvas() == null) {
            return false;
        }

        // 2. 描画可能範囲か確認する

        DfPageController page = controller().pageController();
        // restrictDrawAreaToPage() returns false in this class, so the page branch runs only when
        // a subclass overrides it to return true.
        if(page!=null&&restrictDrawAreaToPage()){
            // contentBounds外なら描画不可
            if(!IOSUtil.CGRectIsEmpty(contentBounds())&&
                    ((localPt.x < 0 || localPt.x > contentBounds().width) || (localPt.y < 0 || localPt.y > contentBounds().height))){
                return false;
            }

            // 用紙の領域に含まれるかをグローバル座標系で判定する
            RectF localRect = new RectF(0, 0, page.getPaperWidth(), page.getPaperHeight());
            Sprite paper = page.getPaperSprite();
            Matrix mtx = DrAcSprite.matrixFromLocalToGlobal(paper);
            mtx.mapRect(localRect);
            PointF globalPt = DrAcSprite.globalPointFromLocalPoint(localPt, canvas());
            return IOSUtil.CGRectContainsPoint(localRect, globalPt);
        }else{
            // Edges count as inside. With contentBounds 100×50, the point (100,50) is drawable but
            // (100.1,0) is not. An empty contentBounds places no limit and every point is
            // drawable.
            if(!IOSUtil.CGRectIsEmpty(contentBounds())) {
                if (localPt.x >= 0 && localPt.x <= contentBounds().width &&
                        localPt.y >= 0 && localPt.y <= contentBounds().height) {
                    return true;
                }
            }else{
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract  カンバスキューイング状態を得る
     *  @return    カンバスキューイング状態
     */
    @Override
    public boolean canvasQueueing() {

        // 1. チェック

        if (canvas() == null) {
            return false;
        }

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        // The queueing state belongs to the stage, so a missing stage is reported as not queueing,
        // without a log entry.
        if (controller().getStage() == null) {
            return false;
        }

        // 2. カンバスキューイング状態を返す

        return controller().getStage().isQueueing();
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract  カンバスキューイング状態を設定する
     *  @param      canvasQueueing カンバスキューイング状態
     */
    @Override
    public void setCanvasQueueing(final boolean canvasQueueing) {

        // 1. チェック

        if (canvas() == null) {
            return;
        }

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (controller().getStage() == null) {
            return;
        }

        // 2. カンバスキューイング状態を設定する

        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {

            @Override
            public void run() {
                controller().getStage().setQueueing(canvasQueueing);
            }

        });
    }

    /**
     * True only when a controller context exists and reports itself cancelled.
     */
    @Override
    public boolean cancelInitialization() {
        // 初期化がキャンセルされていないか
        return (controllerContext() != null && controllerContext().isCancelled()) ? true : false;
    }

    //----------------------------------------------------------------------
    // ペンの既定値
    //----------------------------------------------------------------------

    @Override
    public DrStSimplePenStyle defaultSimplePenStyle() {

        // 1. チェック

        if (m_defaultSimplePenStyle != null) {
            // Every call returns the same cached object. A change a caller makes to it is
            // therefore seen by all later callers until destroy() clears the cache.
            return m_defaultSimplePenStyle;
        }

        // Created with a null family: a line of width 2, opaque black, with the cap, join and dash
        // from the interface constants. The fill alpha is 0, so whatever fill type and colors are
        // set stay transparent.
        m_defaultSimplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // line
        m_defaultSimplePenStyle.setLineWidth(2.0f);
        m_defaultSimplePenStyle.setLineColorRGB(0, 0, 0);
        m_defaultSimplePenStyle.setLineAlpha(1.0f);
        m_defaultSimplePenStyle.setLineCap(SIMPLE_STROKE_LINE_CAP);
        m_defaultSimplePenStyle.setLineJoin(SIMPLE_STROKE_LINE_JOIN);
        m_defaultSimplePenStyle.setLineDash(SIMPLE_STROKE_LINE_DASH);
        // fill
        m_defaultSimplePenStyle.setFillType(SIMPLE_STROKE_FILL_TYPE);
        m_defaultSimplePenStyle.setFillColors(SIMPLE_STROKE_FILL_COLORS);
        m_defaultSimplePenStyle.setFillAlpha(0.0f);
        // ink
        m_defaultSimplePenStyle.setInkId(null);

        return m_defaultSimplePenStyle;
    }

    @Override
    public DrStCalligraphicPenStyle defaultCalligraphicPenStyle() {

        // 1. チェック

        if (m_defaultCalligraphicPenStyle != null) {
            return m_defaultCalligraphicPenStyle;
        }

        m_defaultCalligraphicPenStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(null);
        // line
        m_defaultCalligraphicPenStyle.setLineWidth(2.0f);
        m_defaultCalligraphicPenStyle.setLineColorRGB(0, 0, 0);
        m_defaultCalligraphicPenStyle.setLineAlpha(1.0f);
        // ink
        m_defaultCalligraphicPenStyle.setInkType(CALLIGRAPHIC_STROKE_INK_TYPE);
        // The ink color list holds just the line color, read back after setLineColorRGB, so the
        // calligraphic ink matches the black line. The pen angle of 225 and rate of 0.03 complete
        // the default.
        m_defaultCalligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(m_defaultCalligraphicPenStyle.lineColor()));
        m_defaultCalligraphicPenStyle.setPenAngle(225.0f);
        m_defaultCalligraphicPenStyle.setPenRate(0.03f);
        m_defaultCalligraphicPenStyle.setInkId(null);

        return m_defaultCalligraphicPenStyle;
    }

    @Override
    public DrStFountainPenStyle defaultFountainPenStyle() {

        // 1. チェック

        if (m_defaultFountainPenStyle != null) {
            return m_defaultFountainPenStyle;
        }

        m_defaultFountainPenStyle = DrStFountainPenStyle.newFountainPenStyleWithFamily(null);
        // line
        m_defaultFountainPenStyle.setLineWidth(2.0f);
        m_defaultFountainPenStyle.setLineColorRGB(0, 0, 0);
        m_defaultFountainPenStyle.setLineAlpha(1.0f);
        // ink
        m_defaultFountainPenStyle.setInkType(FOUNTAIN_STROKE_INK_TYPE);
        // As with the calligraphic default, the ink colors are a one-element list of the line
        // color already set, so ink and line agree.
        m_defaultFountainPenStyle.setInkColors(IOSUtil.listWithObjects(m_defaultFountainPenStyle.lineColor()));
        m_defaultFountainPenStyle.setInkId(null);
        // 各種特徴
        m_defaultFountainPenStyle.setTrans(0.33f);
        m_defaultFountainPenStyle.setBeginStay(1.5f);
        m_defaultFountainPenStyle.setBeginStayRate(0.2f);
        m_defaultFountainPenStyle.setBeginStayDelta(35.0f);
        m_defaultFountainPenStyle.setBeginRun(0.9f);
        m_defaultFountainPenStyle.setBeginRunRate(0.2f);
        m_defaultFountainPenStyle.setBeginRunDelta(35.0f);
        m_defaultFountainPenStyle.setEndStay(1.2f);
        m_defaultFountainPenStyle.setEndStayRate(0.2f);
        m_defaultFountainPenStyle.setEndStayDelta(35.0f);
        m_defaultFountainPenStyle.setEndRun(1.2f);
        m_defaultFountainPenStyle.setEndRunRate(0.2f);
        m_defaultFountainPenStyle.setEndRunDelta(35.0f);
        m_defaultFountainPenStyle.setTailStay(0.9f);
        m_defaultFountainPenStyle.setTailStayRate(0.2f);
        m_defaultFountainPenStyle.setTailStayDelta(35.0f);
        m_defaultFountainPenStyle.setTailRun(0.9f);
        m_defaultFountainPenStyle.setTailRunRate(0.2f);
        m_defaultFountainPenStyle.setTailRunDelta(35.0f);

        return m_defaultFountainPenStyle;
    }

    @Override
    public DrStArrowPenStyle defaultArrowPenStyle() {

        // 1. チェック

        if (m_defaultArrowPenStyle != null) {
            return m_defaultArrowPenStyle;
        }

        // The default arrow pen has a black line of width 2 with a transparent fill. Its head type
        // and position come from the interface constants.
        m_defaultArrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(null);
        // line
        m_defaultArrowPenStyle.setLineWidth(2.0f);
        m_defaultArrowPenStyle.setLineColorRGB(0, 0, 0);
        m_defaultArrowPenStyle.setLineAlpha(1.0f);
        m_defaultArrowPenStyle.setLineCap(ARROW_STROKE_LINE_CAP);
        m_defaultArrowPenStyle.setLineJoin(ARROW_STROKE_LINE_JOIN);
        m_defaultArrowPenStyle.setLineDash(ARROW_STROKE_LINE_DASH);
        // fill
        m_defaultArrowPenStyle.setFillType(ARROW_STROKE_FILL_TYPE);
        m_defaultArrowPenStyle.setFillColors(ARROW_STROKE_FILL_COLORS);
        m_defaultArrowPenStyle.setFillAlpha(0.0f);
        // arrow
        m_defaultArrowPenStyle.setHeadType(ARROW_STROKE_HEAD_TYPE);
        m_defaultArrowPenStyle.setHeadPosition(ARROW_STROKE_HEAD_POSITION);
        // ink
        m_defaultArrowPenStyle.setInkId(null);

        return m_defaultArrowPenStyle;
    }

    //----------------------------------------------------------------------
    // 選択・編集など
    //----------------------------------------------------------------------

    @Override
    public DrStSimplePenStyle unselectableRubberBandFrameStyle() {

        // PENスタイルの生成
        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Unlike the cached defaults, a new style is built on every call. It is a red line of
        // width 3, using the shared rubber-band line alpha, cap and join.
        penStyle.setLineWidth(3.0f);
        penStyle.setLineColorWithColor(Color.rgb(255, 0, 0));
        penStyle.setLineAlpha((float) UIUtils.rubberBandFrameLineAlpha());
        penStyle.setLineCap(RUBBER_BAND_FRAME_LINE_CAP);
        penStyle.setLineJoin(RUBBER_BAND_FRAME_LINE_JOIN);

        return penStyle;
    }

    @Override
    public boolean rubberBandStepRotationEnabled() {
        // Step rotation with the rubber band is allowed only when the matching in-app purchase
        // product is owned.
        return LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_45DEGREE_ROTATION);
    }

    //----------------------------------------------------------------------
    // ユニットの生成や破棄通知など
    //----------------------------------------------------------------------

    @Override
    public NtUnitController createUnitByModel(IModel unitModel) {

        // チェック

        if (!DrAcModel.checkModel(unitModel)) {
            DrUtLogger.error(0, null);
            return null;
        }

        // ユニットを生成する(既にあればそれを使う)

        DfController controller = controller().getControllerOf(unitModel);

        if (controller == null) {
            controller = DfUtility.attachChildControllerFromModel(unitModel, controller(), -1);
        }

        // Any result that is not a unit controller makes this method log and return null, even
        // when a controller was found or attached.
        if (controller == null || !(controller instanceof NtUnitController)) {
            DrUtLogger.error(1, null);
            return null;
        }

        return CmUtils.as(controller, NtUnitController.class);
    }

    @Override
    public void destroyUnit(NtUnitController unit) {

        // 1. チェック

        if (!DrAcUnit.checkUnit(unit)) {
            DrUtLogger.error(0, null);
            return;
        }

        // controller close中を除外
        if (!controllerIsClosing()) {
            tagProxy().notifyRemovedUnit(unit);
            DfUtility.detachChildController(unit);
        }
    }

    @Override
    public void registerUnit(NtUnitController unit) {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (!DrAcUnit.checkUnit(unit)) {
            DrUtLogger.error(1, null);
            return;
        }

        // 2. ユニットのモデルを管理用のモデルの子に設定

        IModel parent = controller().getModel();
        // Makes the unit's model a child of this controller's model. unregisterUnit reverses this,
        // but only while that parent relation still holds.
        DrAcModel.addChild(DrAcUnit.model(unit), parent);
    }

    @Override
    public void unregisterUnit(NtUnitController unit) {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (!DrAcUnit.checkUnit(unit)) {
            DrUtLogger.error(1, null);
            return;
        }

        // 2. ユニットのモデルを管理用のモデルから外す

        if (DrAcModel.parent(DrAcUnit.model(unit)) == controller().getModel()) {
            DrAcModel.removeChild(DrAcUnit.model(unit));
        }
    }

    @Override
    public void notifyUnit(final NtUnitController unit, RectEx paperRect, float angleInRadians, float contentScale) {

        if (unit == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // Works on a new RectEx so the snapping below never changes the caller's paperRect.
        final RectEx rect = new RectEx(paperRect);

        // Check if unnecessary update.
        if (DrUtMathUtility.checkEquality(rect.x, unit.getX(), 5)) {
            rect.x = unit.getX();
        }

        if (DrUtMathUtility.checkEquality(rect.y, unit.getY(), 5)) {
            rect.y = unit.getY();
        }

        if (DrUtMathUtility.checkEquality(rect.width, unit.getWidth(), 5)) {
            rect.width = unit.getWidth();
        }

        if (DrUtMathUtility.checkEquality(rect.height, unit.getHeight(), 5)) {
            rect.height = unit.getHeight();
        }

        // Rotation and content scale snap in the same way, comparing against the unit's values
        // narrowed to float.
        final float rotation = DrUtMathUtility.checkEquality(angleInRadians, (float) unit.getRotation(), 5)
                ? (float) unit.getRotation() : angleInRadians;

        final float scale = DrUtMathUtility.checkEquality(contentScale, (float) unit.getContentScale(), 5)
                ? (float) unit.getContentScale() : contentScale;

        // Break if the same.
        if (rect.x == unit.getX() &&
                rect.y == unit.getY() &&
                rect.width == unit.getWidth() &&
                rect.height == unit.getHeight() &&
                rotation == (float) unit.getRotation() &&
                scale == (float) unit.getContentScale()) {
            // Once everything has snapped to the current values, nothing is applied and no undo
            // entry is made.
            return;
        }

        // 通知しない場合はUIスレッドで非同期に反映する(Undo登録なし)
        if(!notifyUnit()){
            // When the inherited notifyUnit() flag is false, the change is applied later on the UI
            // thread with a null edit context, so no undo is recorded. rect, rotation and scale
            // are final locals captured by the runnable.
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    // The unit can become invalid between posting and running, so validity is
                    // checked inside the runnable, just before the change is applied.
                    if (unit.isValid()){
                        // x,y
                        GeometricProps geometricProps_ = new GeometricProps();
                        geometricProps_.origin = new PointF(rect.x, rect.y);
                        // width,height
                        geometricProps_.size = new SizeF(rect.width, rect.height);
                        // rotation
                        geometricProps_.rotation = rotation;
                        // contentScale
                        geometricProps_.contentScale = scale;
                        unit.setGeometricProps(geometricProps_, null, NtUnitController.GeometricPropsOption.None);
                    }
                }
            });
            return;
        }

        {
            // The synchronous path builds the same geometry as the deferred one and applies it at
            // once on the calling thread.
            GeometricProps geometricProps = new GeometricProps();
            geometricProps.origin = new PointF(rect.x, rect.y);
            geometricProps.size = new SizeF(rect.width, rect.height);
            // rotation
            geometricProps.rotation = rotation;
            // contentScale
            geometricProps.contentScale = scale;

            // Undo登録が無効ならEditContextを渡さない
            if (disableUndoRegistrationForUnit()) {
                unit.setGeometricProps(geometricProps, null, NtUnitController.GeometricPropsOption.None);
            } else {
                unit.setGeometricProps(geometricProps, undoEditContext(), NtUnitController.GeometricPropsOption.None);
            }
        }
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       指定した場所にあるユニット要素のうち、もっとも手前のもののマーキング順を返す
     *  @param          point     指定場所
     *  @return         マーキング順(要素の順番+1)。見つからない場合は0
     */
    @Override
    public int  getMarkingOrderAtPoint(PointF point){

        // HitTest

        float margin = settings().hitTestMargin / displayZoom();
        // The hit margin is divided by displayZoom() so it stays the same on screen. A setting of
        // 10 at zoom 2 becomes 5 canvas units, and the same margin is used for the distance test
        // below.
        DrMsSearchContext context = new DrMsSearchContext();

        context.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
        context.point1 = point;
        context.hitTestMargin = margin;

        // The mesh search maps each hit element's id to the mesh keys near the point. A null or
        // empty result means nothing was hit, and the method returns 0.
        Map<DrUtId, int[]> results = meshManager().directSearchWithContext(context);
        if (results == null || results.size() == 0) {
            return 0;
        }

        // 最前面から順に取得する

        List<Integer> elementKeys = elementManager().getSortedElementOrdersByAscending(false, results.keySet());
        // Passing false asks for orders in descending rather than ascending sequence, so the loop
        // reaches the frontmost element first. An empty list despite hits is logged.
        if (elementKeys.size() == 0) {
            DrUtLogger.error(0, null);
            return 0;
        }

        for (int odk : elementKeys) {

            // 要素の取得

            DrElement element = elementManager().getElementByOrder(odk);
            // Only unit elements count. Strokes, shapes and other element types are skipped even
            // when they lie in front.
            if(element.type() != DrElementType.UNIT){
                continue;
            }

            // 要素のmeshKeysを取得

            int[] meshKeys = results.get(element.uid());
            if (meshKeys == null || meshKeys.length == 0) {
                DrUtLogger.error(1, DrUtIdGenerator.stringFromId(element.uid()));
                continue;
            }

            // meshKeysからヒットしているかを確認する

            for (int meshKey : meshKeys) {
                // Keys outside 0..coverCount-1 are logged with the element id and skipped, so
                // distanceToPoint is only ever called with a valid key.
                if (meshKey < 0 || meshKey >= element.coverCount()) {
                    DrUtLogger.error(2, DrUtIdGenerator.stringFromId(element.uid()));
                    continue;
                }

                float distance = element.distanceToPoint(point, meshKey);
                if (distance <= margin) {
                    // One is added so that order 0 can be reported as 1, leaving 0 to mean no hit.
                    // A unit at order 4 within the margin yields 5.
                    return odk +1;
                }
            }
        }

        return 0;
    }

    //--------------------------------------------------------------------------------
    /*! @brief  現在の作成者情報から情報を生成する */
    @Override
    public DrUtInformation generateInformation() {

        // Takes a snapshot of the current author. If none is available, no information is produced
        // and the method returns null.
        NtAuthorInfo userInfo = NtAuthorInfo.newAuthorInfoOfNow();
        if (userInfo == null) {
            return null;
        }

        // The fields map one to one: user id to creator, DC user id to creatorId, DC user name to
        // creatorName, company id to creatorGroup, action time to creationTime, and room id to
        // collaborationRoom. createAuthorInfoFromInformation performs the reverse mapping.
        DrUtInformation information = new DrUtInformation();
        information.setCreator(userInfo.getUserId());
        information.setCreatorId(userInfo.getDcUserId());
        information.setCreatorName(userInfo.getDcUserName());
        information.setCreatorGroup(userInfo.getCompanyId());
        information.setCreationTime(userInfo.getActionTimeInUnixTimestamp());

        information.setCollaborationRoom(userInfo.getRoomId());

        return information;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           ハイライトを掛けるための色を取得する
     *  @param      element 対象要素
     *  @return             指定した要素に対してハイライトを掛けるための色
     */
    @Override
    public Integer getHighlightBaseColorForElement(DrElement element) {

        // Tagging takes precedence over element type, so a tagged stroke, shape or unit always
        // gets highlightBaseColor3.
        if (tagProxy().checkTaggedElement(element)) {
            return settings().highlightBaseColor3;
        }

        switch (element.type()) {
            case STROKE:
                // Erasable strokes get the base color. Non-erasable strokes share color 2 with
                // shapes and arrows.
                if (element.isErasable()) {
                    return settings().highlightBaseColor;
                } else {
                    return settings().highlightBaseColor2;
                }

            case SHAPE:
            case ARROW:
                return settings().highlightBaseColor2;

            case UNIT:
                // Units are highlighted with the unit frame fill RGB. Color.rgb makes it fully
                // opaque.
                return Color.rgb(UIUtils.unitFrameFillColorR(), UIUtils.unitFrameFillColorG(), UIUtils.unitFrameFillColorB());

            default:
                // Any other element type is logged and falls back to the base highlight color.
                DrUtLogger.error(0, null);
                return settings().highlightBaseColor;
        }
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           グループフレームがタグ付けされているかロックされているかを調べ、仕分けを行う。
     *  @param      groupFrameMap   グループフレーム一覧
     *  @param      groupFrames     グループフレームを格納するリスト
     *  @param      groupFrameStyles    グループフレームのスタイルを格納するリスト
     */
    @Override
    public void classifyGroupFramesAndStylesForGroupFrameMap(Map<DrUtId, RectEx> groupFrameMap, List<RectEx> groupFrames, List<DrStSimplePenStyle> groupFrameStyles) {

        if (groupFrameMap == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (groupFrames == null) {
            DrUtLogger.error(1, null);
            return;
        }

        if (groupFrameStyles == null) {
            DrUtLogger.error(2, null);
            return;
        }

        // Both output lists are emptied first, because the results must be parallel:
        // groupFrames.get(i) is drawn with groupFrameStyles.get(i).
        if (groupFrames.size() > 0) {
            groupFrames.clear();
        }

        if (groupFrameStyles.size() > 0) {
            groupFrameStyles.clear();
        }

        if (groupFrameMap.size() == 0) {
            return;
        }

        // Frames are collected in HashSets, so frames equal under RectEx's equals and hashCode
        // appear only once, and the output order follows set iteration rather than map order.
        HashSet<RectEx> normalGroupFrames = new HashSet<>();
        HashSet<RectEx> lockedGroupFrames = new HashSet<>();
        HashSet<RectEx> taggedGroupFrames = new HashSet<>();
        for (Map.Entry<DrUtId, RectEx> entry : groupFrameMap.entrySet()) {
            DrUtId groupId = entry.getKey();
            RectEx groupFrame = entry.getValue();
            // Each group goes to exactly one set, decided only by whether the tag proxy reports
            // its id as tagged.
            if (tagProxy().checkTaggedGroupWithId(groupId)) {
                taggedGroupFrames.add(groupFrame);
            } else {
                normalGroupFrames.add(groupFrame);
            }
        }

        // タグ付き、ロック、通常の順に優先して枠を追加する

        if (taggedGroupFrames.size() > 0) {
            // The tagged style is cloned from the group frame default and recolored with
            // highlightBaseColor3 only once. The instance is then reused by every later call until
            // destroy().
            if (m_taggedGroupFrameStyle == null) {
                m_taggedGroupFrameStyle = (DrStSimplePenStyle) defaultGroupFrameStyle().cloneWithFamily(null);
                m_taggedGroupFrameStyle.setLineColorWithColor(settings().highlightBaseColor3);
            }

            for (RectEx taggedGroupFrame : taggedGroupFrames) {
                groupFrames.add(taggedGroupFrame);
                groupFrameStyles.add(m_taggedGroupFrameStyle);
                // Removing a frame from the other sets ensures it is output only once, with the
                // tagged style.
                normalGroupFrames.remove(taggedGroupFrame);
                lockedGroupFrames.remove(taggedGroupFrame);
            }
        }

        if (lockedGroupFrames.size() > 0) {
            if (m_lockedGroupFrameStyle == null) {
                // Built the same way as the tagged style but recolored with highlightBaseColor2,
                // and cached in its own field.
                m_lockedGroupFrameStyle = (DrStSimplePenStyle) defaultGroupFrameStyle().cloneWithFamily(null);
                m_lockedGroupFrameStyle.setLineColorWithColor(settings().highlightBaseColor2);
            }

            for (RectEx lockedGroupFrame : lockedGroupFrames) {
                groupFrames.add(lockedGroupFrame);
                groupFrameStyles.add(m_lockedGroupFrameStyle);
                normalGroupFrames.remove(lockedGroupFrame);
            }
        }
        if (normalGroupFrames.size() > 0) {
            // 通常枠
            for (RectEx normalGroupFrame : normalGroupFrames) {
                groupFrames.add(normalGroupFrame);
                // Normal frames are added last, each paired with defaultGroupFrameStyle().
                groupFrameStyles.add(defaultGroupFrameStyle());
            }
        }
    }


    //----------------------------------------------------------------------
    // 他人の記入の扱い
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           選択や編集、フォーカスにおいて、他人の記入を無視するかどうかを返します。
     *  @return             YES：他人の記入を無視します。
     */
    @Override
    public boolean ignoreOthersElementsInSelectionsAndEditsAndFocuses() {

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        NtEditorWindowController editorWindowController = editorWindowController();
        if (editorWindowController == null) {
            DrUtLogger.error(1, null);
            return false;
        }

        // True when the editor window does not allow editing others' writings. A missing
        // controller or window yields false, meaning others' elements are not ignored.
        return !editorWindowController.allowToEditOthersWritings();
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           指定した要素が自分自身が作成したものであるか確認します。
     *  @param      element 対象要素
     *  @return             YES：指定した要素が自分自身が作成したもの
     */
    @Override
    public boolean checkOwnElement(DrElement element) {

        // 1. チェック

        if (element == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        if (element.information() == null) {
            return false;
        }

        // 2. Informationから作成者情報を生成して確認

        NtAuthorInfo author = createAuthorInfoFromInformation(element.information());
        // The element's information is turned back into author info and compared against the
        // current user by CsDCUserInfoSettings. Elements without information are never treated as
        // one's own.
        if (author != null) {
            return CsDCUserInfoSettings.isAuthorMyself(author);
        }

        return false;
    }

    //----------------------------------------------------------------------
    // Destroy
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           解放します。
     */
    @Override
    public void destroy() {

        // 初期化

        setController(null);
        // References are dropped before super.destroy(). After this, geometry queries take their
        // missing-controller path and return fallback values.
        setControllerContext(null);
        setUndoEditContext(null);
        setUndoModel(null);
        setTagProxy(null);

        // 遅延ロード関連

        m_defaultSimplePenStyle = null;
        // Clearing the caches means a later request builds fresh default and frame styles rather
        // than reusing the old ones.
        m_defaultCalligraphicPenStyle = null;
        m_defaultFountainPenStyle = null;
        m_defaultArrowPenStyle = null;
        m_taggedGroupFrameStyle = null;
        m_lockedGroupFrameStyle = null;

        // super
        super.destroy();
    }

    //----------------------------------------------------------------------
    // プロパティ
    //----------------------------------------------------------------------

    public DrUnUnitController controller() {
        return m_controller;
    }

    public void setController(DrUnUnitController value) {
        m_controller = value;
    }

    public ControllerContext controllerContext() {
        return m_controllerContext;
    }

    public void setControllerContext(ControllerContext value) {
        m_controllerContext = value;
    }

    public boolean controllerIsClosing() {
        return m_controllerIsClosing;
    }

    public void setControllerIsClosing(boolean value) {
        m_controllerIsClosing = value;
    }

    /*! ----------------------------------------------------------------------------
        ユニットIDを返します。
        
         @return ユニットIDを返します。
     */
    public String unitId() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // 2. ユニットIDを返す

        return controller().getUnitId();
    }

    //----------------------------------------------------------------------
    // 共同編集関係
    //----------------------------------------------------------------------

    public DrUnUnitController collaboratingAnotherController() {

        // 1. チェック

        DrUnUnitController controller = controller();
        if (controller == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        NtPageController page = controller().getPageController();
        if (page == null) {
            DrUtLogger.error(1, null);
            return null;
        }
        // Finds the layer whose type string is "system:edit" on the current page. A missing layer
        // is logged with code 2 and yields null.
        NtLayerController systemEditLayer = page.getLayer(page.layerIndexForType("system:edit"));
        if (systemEditLayer == null) {
            DrUtLogger.error(2, null);
            return null;
        }

        // 2. 編集レイヤーの先頭の子が自分以外なら返す

        DfController anotherController = systemEditLayer.getChild(0);
        // Only the layer's first child is examined. It must be a drawing unit controller, and it
        // is returned only when it is not this context's own controller; otherwise the result is
        // null.
        if(anotherController == null || !(anotherController instanceof DrUnUnitController)){
            DrUtLogger.error(3, null);
            return null;
        }

        if(anotherController != controller()){
            return (DrUnUnitController) anotherController;
        }

        return null;
    }

    public boolean applicationIsCollaborating() {

        // 1. チェック

        DrUnUnitController controller = controller();
        if (controller == null) {
            return false;
        }

        // Collaboration is judged by the app frame having a direction manager. Without a
        // controller this returns false, and unlike most checks here it logs nothing.
        return (controller().getAppFrame().getDirectionManager() != null) ? true : false;
    }

    public String currentCollaborationBoothId() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // ページの取得
        NtPageController pageController = controller().getPageController();
        if (pageController == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // レイヤーの取得
        NtLayerController layerController = controller().layerController();
        if (layerController == null) {
            DrUtLogger.error(2, null);
            return null;
        }

        // The booth id is derived from the page id together with the layer's type and id. A
        // missing page or layer is logged and yields null.
        return NsCollaboUtils.boothIdWithPageId(pageController.getPageId(), layerController.getLayerType(), layerController.getLayerId());
    }

    public NtEditorWindowController editorWindowController() {
        // Returns the shared editor window instance, which is not tied to this controller.
        return NtEditorWindowController.getInstance();
    }

    public NtDocument.EditMode currentEditType() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return NtDocument.EditMode.VIEWMODE;
        }

        // A missing controller or note controller falls back to VIEWMODE. Otherwise the mode is
        // read from the note.
        NtNoteController noteController = controller().getNoteController();
        if(noteController==null){
            DrUtLogger.error(1, null);
            return NtDocument.EditMode.VIEWMODE;
        }

        // 2. 現在の編集タイプを返す(ノートのプロパティから出力)

        return noteController.getEditMode();
    }

    public NtDocument.ToolMode currentToolMode() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return NtDocument.ToolMode.NONE;
        }

        // Falls back to ToolMode.NONE in the same two cases, otherwise reading the tool mode from
        // the note.
        NtNoteController noteController = controller().getNoteController();
        if(noteController==null){
            DrUtLogger.error(1, null);
            return NtDocument.ToolMode.NONE;
        }

        // 2. 現在のツールモードを返す(ノートのプロパティから出力)

        return noteController.getToolMode();
    }

    //----------------------------------------------------------------------
    // ペンの状態
    //----------------------------------------------------------------------

    public DrStPenType currentPenType() {
        // Takes the pen at the current index from the pen settings registered under this key.
        // Missing settings or a missing pen yield NONE after logging.
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        if(penSettings==null){
            DrUtLogger.error(0, null);
            return DrStPenType.NONE;
        }
        NtPenStyle penStyle = penSettings.getPenAt(penSettings.getCurrentIndex());
        if(penStyle==null){
            DrUtLogger.error(1, null);
            return DrStPenType.NONE;
        }

        String penTag = penStyle.getType();
        // Type strings map as follows: standard and markerpen to SIMPLE, calligraphy to
        // CALLIGRAPHIC, fountainpen to FOUNTAIN, and the two shape pens to ARROW when they carry
        // an arrow, otherwise SIMPLE. Any other string gives NONE.
        if ("standard".equals(penTag)){
            return DrStPenType.SIMPLE;
        }else if ("markerpen".equals(penTag)){
            return DrStPenType.SIMPLE;
        }else if ("calligraphy".equals(penTag)){
            return DrStPenType.CALLIGRAPHIC;
        }else if ("fountainpen".equals(penTag)){
            return DrStPenType.FOUNTAIN;
        }else if ("shapepen".equals(penTag) || "shapemarkerpen".equals(penTag)){
            return  (penStyle.getHasArrow())? DrStPenType.ARROW : DrStPenType.SIMPLE;
        }else{
            return DrStPenType.NONE;
        }
    }

    public boolean shapeModeEnabled() {

        // 「shapepen」または「shapemarkerpen」で矢印なしの場合。

        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        if(penSettings==null){
            DrUtLogger.error(0, null);
            return false;
        }
        NtPenStyle penStyle = penSettings.getPenAt(penSettings.getCurrentIndex());
        if(penStyle==null){
            DrUtLogger.error(1, null);
            return false;
        } else {
            // True only for a shape pen without an arrow. A shape pen with an arrow is drawn as an
            // arrow, not as a shape.
            if ("shapepen".equals(penStyle.getType()) ||
                    "shapemarkerpen".equals(penStyle.getType())) {

                if (!penStyle.getHasArrow()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean markerModeEnabled() {

        // 「markerpen」または「shapemarkerpen」の場合。

        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        if(penSettings==null){
            DrUtLogger.error(0, null);
            return false;
        }
        NtPenStyle penStyle = penSettings.getPenAt(penSettings.getCurrentIndex());
        if(penStyle==null){
            DrUtLogger.error(1, null);
            return false;
        } else {
            // Both the plain marker and the shape marker count as marker mode, whatever their
            // arrow flag.
            if ("markerpen".equals(penStyle.getType()) ||
                    "shapemarkerpen".equals(penStyle.getType())) {
                return true;
            }
        }

        return false;
    }

    public DrStPenStyle currentPenStyle() {

        // Unlike currentPenType(), missing settings do not return early. The method falls through
        // to the default simple style after logging.
        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        NtPenStyle penStyle = null;

        if(penSettings!=null){
            penStyle = penSettings.getPenAt(penSettings.getCurrentIndex());
        } else {
            DrUtLogger.error(0, null);
        }


        if (penStyle != null) {

            String penTag = penStyle.getType();
            // Each call converts the pen into a new style with a null family, following the same
            // type mapping as currentPenType(). An unknown type is logged and falls back to the
            // default simple style.
            if ("standard".equals(penTag) || "markerpen".equals(penTag)) {
                // 通常のシンプルペンスタイル
                return simplePenStyleFromNtPenStyle(penStyle, null);

            } else if ("calligraphy".equals(penTag)) {
                // カリグラフィックペンスタイル
                return calligraphicPenStyleFromNtPenStyle(penStyle, null);

            } else if ("fountainpen".equals(penTag)) {
                // 万年筆ペンスタイル
                return fountainPenStyleFromNtPenStyle(penStyle, null);

            } else if ("shapepen".equals(penTag) || "shapemarkerpen".equals(penTag)) {

                if (penStyle.getHasArrow()) {
                    return arrowPenStyleFromNtPenStyle(penStyle, null);
                } else {
                    return simplePenStyleFromNtPenStyle(penStyle, null);
                }
            } else {
                DrUtLogger.error(1, null);
            }

        } else {
            DrUtLogger.error(2, null);
        }

        // 取得できない場合は既定のスタイル
        return defaultSimplePenStyle();
    }

    public DrStSimplePenStyle currentLassoStyle() {

        // penStyleの生成
        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Built fresh on each call: a line of width 3 in the UI lasso colors and alpha, dashed
        // [3,3], with a standard fill in the lasso fill color and alpha.
        penStyle.setLineWidth(3.0f);
        penStyle.setLineColorRGB(UIUtils.lassoLineColorR(),
                UIUtils.lassoLineColorG(),
                UIUtils.lassoLineColorB());
        penStyle.setLineAlpha((float) UIUtils.lassoLineAlpha());
        penStyle.setLineCap(LASSO_LINE_CAP);
        penStyle.setLineJoin(LASSO_LINE_JOIN);
        penStyle.setLineDash(Arrays.<Number>asList(3.0f,3.0f));
        penStyle.setFillType(DrStSimplePenStyle.FillType.STANDARD);
        penStyle.setFillColors(IOSUtil.listWithObjects(UIUtils.lassoFillColor()));
        penStyle.setFillAlpha((float) UIUtils.lassoFillAlpha());

        return penStyle;
    }

    public DrStSimplePenStyle currentRubberBandFrameStyle() {

        // PENスタイルの生成

        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Built fresh on each call: a line of width 3 in the rubber-band frame colors and alpha,
        // dashed [6,4], with no fill settings applied.
        penStyle.setLineWidth(3.0f);
        penStyle.setLineColorRGB(UIUtils.rubberBandFrameLineColorR(),
                UIUtils.rubberBandFrameLineColorG(),
                UIUtils.rubberBandFrameLineColorB());
        penStyle.setLineAlpha((float) UIUtils.rubberBandFrameLineAlpha());
        penStyle.setLineCap(RUBBER_BAND_FRAME_LINE_CAP);
        penStyle.setLineJoin(RUBBER_BAND_FRAME_LINE_JOIN);
        penStyle.setLineDash(Arrays.<Number>asList(6.0f,4.0f));

        return penStyle;
    }

    public DrStSimplePenStyle currentGroupFrameStyle() {

        // PENスタイルの生成

        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Built fresh on each call: a line of width 2 in the group frame colors and alpha, dashed
        // [3,2].
        penStyle.setLineWidth(2.0f);
        penStyle.setLineColorRGB(UIUtils.groupFrameLineColorR(),
                UIUtils.groupFrameLineColorG(),
                UIUtils.groupFrameLineColorB());
        penStyle.setLineAlpha((float) UIUtils.groupFrameLineAlpha());
        penStyle.setLineCap(GROUP_FRAME_LINE_CAP);
        penStyle.setLineJoin(GROUP_FRAME_LINE_JOIN);
        penStyle.setLineDash(Arrays.<Number>asList(3.0f,2.0f));

        return penStyle;
    }

    public DrStSimplePenStyle currentUnitFrameStyle() {

        // PENスタイルの生成
        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Built fresh on each call: a line of width 2 in the unit frame colors, dashed [3,1], with
        // fill colors and alpha taken from the UIUtils unit frame values.
        penStyle.setLineWidth(2.0f);
        penStyle.setLineColorRGB(UIUtils.unitFrameLineColorR(),
                UIUtils.unitFrameLineColorG(),
                UIUtils.unitFrameLineColorB());
        penStyle.setLineAlpha((float) UIUtils.unitFrameLineAlpha());
        penStyle.setLineCap(UNIT_FRAME_LINE_CAP);
        penStyle.setLineJoin(UNIT_FRAME_LINE_JOIN);
        penStyle.setLineDash(Arrays.<Number>asList(3.0f,1.0f));
        penStyle.setFillColors(IOSUtil.listWithObjects(UIUtils.unitFrameFillColor()));
        penStyle.setFillAlpha((float) UIUtils.unitFrameFillAlpha());

        return penStyle;
    }

    public DrStSimplePenStyle currentShapeFrameStyle() {
        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // A thin line of width 1 in RGB (255,150,0) at half alpha, with no dash or fill set.
        penStyle.setLineWidth(1.0f);
        penStyle.setLineColorRGB(255, 150, 0);
        penStyle.setLineAlpha(0.5f);
        penStyle.setLineCap(SHAPE_FRAME_LINE_CAP);
        penStyle.setLineJoin(SHAPE_FRAME_LINE_JOIN);
        return penStyle;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           消しゴムで使うペンスタイルを取得します。
     *  @return             ペンスタイル
     */
    public DrStSimplePenStyle currentEraserStyle() {

        NtEraserSettings eraserSettings = (NtEraserSettings) NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
        NtEraserStyle eraserStyle = null;

        if (eraserSettings != null) {
            eraserStyle = eraserSettings.getEraserAt(eraserSettings.getCurrentIndex());
        } else {
            DrUtLogger.error(0, null);
        }

        float eraserSize;
        // The line width follows the current eraser's width. If the settings or the eraser are
        // missing, it falls back to 25 after logging.
        if (eraserStyle != null) {
            eraserSize = eraserStyle.getLineWidth();
        } else {
            DrUtLogger.error(1, null);
            eraserSize = 25.0f;
        }

        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        penStyle.setLineWidth(eraserSize);
        penStyle.setLineColorRGB(UIUtils.eraserLineColorR(),
                UIUtils.eraserLineColorG(),
                UIUtils.eraserLineColorB());
        penStyle.setLineAlpha((float) UIUtils.eraserLineAlpha());
        penStyle.setLineCap(ERASER_LINE_CAP);
        penStyle.setLineJoin(ERASER_LINE_JOIN);
        penStyle.setLineDash(ERASER_LINE_DASH);

        return penStyle;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           長押しエフェクトで使うペンスタイルを取得します。
     *  @return             ペンスタイル
     */
    public DrStSimplePenStyle currentLongPressEffectStyle() {

        // PENスタイルの生成

        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Shares the lasso colors, alpha, fill color and [3,3] dash with currentLassoStyle(), but
        // uses the long-press cap and join constants.
        penStyle.setLineWidth(3.0f);
        penStyle.setLineColorRGB(UIUtils.lassoLineColorR(), UIUtils.lassoLineColorG(), UIUtils.lassoLineColorB());
        penStyle.setLineAlpha((float) UIUtils.lassoLineAlpha());
        penStyle.setLineCap(LONG_PRESS_EFFECT_LINE_CAP);
        penStyle.setLineJoin(LONG_PRESS_EFFECT_LINE_JOIN);
        penStyle.setLineDash(Arrays.<Number>asList(3.0f, 3.0f));
        penStyle.setFillColors(IOSUtil.listWithObjects(UIUtils.lassoFillColor()));
        penStyle.setFillAlpha((float) UIUtils.lassoFillAlpha());

        return penStyle;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract           マスク表示時に使うペンスタイルを取得します。
     *  @return             ペンスタイル
     */
    public DrStSimplePenStyle currentMaskStyle() {

        // PENスタイルの生成

        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        // Uses RGB (51,51,51) for both line and fill. The line has width 1 and alpha 0.4, and the
        // standard fill has alpha 0.2.
        penStyle.setLineWidth(1.0f);
        penStyle.setLineColorRGB(51, 51, 51);
        penStyle.setLineAlpha(0.4f);
        penStyle.setLineCap(MASK_LINE_CAP);
        penStyle.setLineJoin(MASK_LINE_JOIN);
        penStyle.setLineDash(MASK_LINE_DASH);
        penStyle.setFillType(DrStSimplePenStyle.FillType.STANDARD);
        penStyle.setFillColors(IOSUtil.listWithObjects((Integer) Color.rgb(51,51,51)));
        penStyle.setFillAlpha(0.2f);

        return penStyle;
    }

    public boolean longPressEnabled() {
        // true is passed as the default, so long-press detection is on when the user has stored
        // nothing.
        return NtUserDefaults.getInstance().getBoolValue("DrawLongPressJudge", true);
    }

    public float longPressDuration() {
        // The stored time is rounded to one decimal place: 0.46 becomes round(4.6)=5, then
        // 5×0.1f=0.5. The result is a float product, so it may not equal the decimal exactly.
        float value = NtUserDefaults.getInstance().getFloatValue("DrawLongPressTime", 0.5f);
        // 小数点以下1桁に丸める
        return Math.round(value * 10) * 0.1f;
    }

    public boolean inclusiveLassoEnabled() {
        // Inclusive lasso applies only when the stored index is exactly 1. The default index 0,
        // and any other value, means not inclusive.
        return (NtUserDefaults.getInstance().getIntValue("RubberBandKindIndex", 0) == 1);
    }

    public float toolBarHeight() {
        // Read from the editor delegate each time, so it reflects the current top app bar height.
        return NtEditorWindowController.editorDelegate().getTopAppBarHeight();
    }

    //----------------------------------------------------------------------
    // UndoModel・UndoEditContext周り
    //----------------------------------------------------------------------

    public EditContext undoEditContext() {
        return m_undoEditContext;
    }

    public void setUndoEditContext(EditContext value) {
        m_undoEditContext = value;
    }

    public IModel undoModel() {
        return m_undoModel;
    }

    public void setUndoModel(IModel value) {
        m_undoModel = value;
    }

    public boolean undoRegistering() {
        return m_undoRegistering;
    }

    public void setUndoRegistering(boolean value) {
        m_undoRegistering = value;
    }

    public boolean undoBySelf() {
        return m_undoBySelf;
    }

    public void setUndoBySelf(boolean value) {
        m_undoBySelf = value;
    }

    public boolean isUndoing() {
        return m_isUndoing;
    }

    public void setIsUndoing(boolean value) {
        m_isUndoing = value;
    }

    public boolean isRedoing() {
        return m_isRedoing;
    }

    public void setIsRedoing(boolean value) {
        m_isRedoing = value;
    }

    //----------------------------------------------------------------------
    // プロパティ
    //----------------------------------------------------------------------

    // フォーカスが無いときにcanvasZoom()が用いる外部の拡大率(0以下なら無効)
    public float externalDisplayZoom() {
        return m_externalDisplayZoom;
    }

    public void setExternalDisplayZoom(float value) {
        m_externalDisplayZoom = value;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       ステージがフリーズしているか否か。
     *  @return         YESのとき、ステージはフリーズしている。
     */
    boolean stageFreezing() {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        // A missing stage is reported as not frozen. The setter below ignores a missing stage
        // silently but logs a missing controller.
        if (controller().getStage() == null) {
            return false;
        }

        // 2. ステージのフリーズ状態を返す

        return controller().getStage().isFrozen();
    }

    void setStageFreezing(boolean stageFreezing) {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (controller().getStage() == null) {
            return;
        }

        // 2. ステージのフリーズ状態を設定する

        controller().getStage().setFrozen(stageFreezing);
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   ポップアップメニューが表示されているか
     */
    public boolean contextMenuIsVisible(){
        return NtEditorWindowController.isCurrentPopupVisible();
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   表示されているポップアップメニューを閉じる
     */
    public void dismissContextMenuWithAnimation(boolean animated){

        // Closing is posted to the main thread, and visibility is checked again there, since the
        // popup may have closed before the runnable runs.
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {

            @Override
            public void run() {
                if(NtEditorWindowController.isCurrentPopupVisible()){
                    NtEditorWindowController.closeMenu();
                }
            }

        });
    }

    //----------------------------------------------------------------------
    // 座標変換
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       キャンバスのローカル座標を、ステージ座標に変換する。
     *  @param          point    変換したい座標。(キャンバスのローカル座標)
     *  @return         ステージ座標。
     */
    public PointF stagePointFromCanvasPoint(PointF point){

        // 1. チェック

        if (canvas() == null) {
            // Unlike most methods here, a missing canvas is logged, with code 0.
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (controller() == null) {
            DrUtLogger.error(1, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (controller().getStage() == null) {
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        // 2. 座標を変換する

        PointF globalPt = DrAcSprite.globalPointFromLocalPoint(point, canvas());
        // Two steps: canvas-local to global through the sprite chain, then global to stage through
        // the stage. canvasPointFromStagePoint applies the inverse steps in the reverse order.
        PointF stagePt = controller().getStage().spriteToStage(globalPt);

        return stagePt;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       ステージ座標を、キャンバスのローカル座標に変換する。
     *  @param          point    変換したい座標。(ステージ座標)
     *  @return         キャンバスのローカル座標。
     */
    public PointF canvasPointFromStagePoint(PointF point) {

        // 1. チェック

        if (canvas() == null) {
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (controller() == null) {
            DrUtLogger.error(1, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        if (controller().getStage() == null) {
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        // 2. 座標を変換する

        PointF globalPt = controller().getStage().stageToSprite(point);
        // The stage point becomes a global sprite point first, then a point in the canvas's own
        // coordinates.
        PointF localPt = DrAcSprite.localPointFromGlobalPoint(globalPt, canvas());

        return localPt;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       キャンバスのローカル座標系の矩形を、ステージ座標系に変換する。
     *  @param          localRect    変換元の矩形。
     *  @return         ステージ座標系に変換した矩形。
     */
    public RectEx stageRectFromCanvasRect(RectEx localRect){

        // 1. チェック

        if (canvas() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull();
        }

        if (controller() == null) {
            DrUtLogger.error(1, null);
            return IOSUtil.CGRectNull();
        }

        if (controller().getStage() == null) {
            return IOSUtil.CGRectNull();
        }

        // 2. ステージ座標系の矩形を求める

        RectF stageRect = localRect.getRectF();

        // ローカル座標系からグローバル座標系に変換
        Matrix globalMat = DrAcSprite.matrixFromLocalToGlobal(canvas());
        // mapRect stores the axis-aligned bounds of the mapped rectangle, so with rotation the
        // result can be larger than the source. This happens once per matrix.
        globalMat.mapRect(stageRect);

        // グローバル座標系からステージ座標系に変換
        Matrix stageMat = controller().getStage().getStageMatrix();
        stageMat.mapRect(stageRect);

        return new RectEx(stageRect);
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       ステージ座標系の矩形を、キャンバスのローカル座標系に変換する。
     *  @param          stageRect    変換元の矩形。
     *  @return         キャンバスのローカル座標系に変換した矩形。
     */
    public RectEx canvasRectFromStageRect(RectEx stageRect){

        // 1. チェック

        if (canvas() == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull();
        }

        if (controller() == null) {
            DrUtLogger.error(1, null);
            return IOSUtil.CGRectNull();
        }

        if (controller().getStage() == null) {
            return IOSUtil.CGRectNull();
        }

        // 2. キャンバスのローカル座標系の矩形を求める

        RectF localRect = stageRect.getRectF();

        // ステージ座標系からグローバル座標系に変換
        Matrix stageInverseMat = controller().getStage().getStageInverseMatrix();
        // The stage's inverse matrix undoes the stage transform, and the canvas's global-to-local
        // matrix then brings the rectangle into canvas coordinates, reversing
        // stageRectFromCanvasRect().
        stageInverseMat.mapRect(localRect);

        // グローバル座標系からローカル座標系に変換
        Matrix inverseMat = DrAcSprite.matrixFromGlobalToLocal(canvas());
        inverseMat.mapRect(localRect);

        return new RectEx(localRect);
    }

    //--------------------------------------------------------------------------------
    /*! @brief  外部向けのフィンガー番号を発行する */
    public int generateExternalFingerNumber(){
        // Post-increment, so the first call returns 100000 and the next 100001.
        return m_externalFingerCount++;
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract       外部からのオーバーレイ要素向けの仮IDを発行する
     *  @return         負の値のID
     */
    public int generateExternalOverlayId(){
        // Post-decrement, so the first call returns -1 and the next -2.
        return m_externalOverlayCount--;
    }

    //----------------------------------------------------------------------
    // 作成者情報
    //----------------------------------------------------------------------

    public NtAuthorInfo createAuthorInfoFromInformation(DrUtInformation information){

        if(information==null){
            return null;
        }else {
            // ユーザ情報を記録
            NtAuthorInfo authorInfo = new NtAuthorInfo();

            // ユーザID
            authorInfo.setUserId(information.creator());
            // DCユーザID
            authorInfo.setDcUserId(information.creatorId());
            // DCユーザ名
            authorInfo.setDcUserName(information.creatorName());
            // DC会社ID
            authorInfo.setCompanyId(information.creatorGroup());
            // アクションタイム
            if(information.creationTime()!=null){
                // Only a non-null creation time is copied, converted to a double action time. The
                // other fields are copied even when they are null.
                authorInfo.setActionTime(information.creationTime().doubleValue());
            }

            authorInfo.setRoomId(information.collaborationRoom());

            return authorInfo;
        }
    }

    //----------------------------------------------------------------------
    // ヘルパー機能
    //----------------------------------------------------------------------

    public Bitmap getImageWithResourceName(String resourceName, boolean convertName, Integer baseColor) {
        if(resourceName==null){
            DrUtLogger.error(0, null);
            return null;
        }

        // drawableのリソースIDを名前から取得する
        Bitmap image = null;
        try {
            // The drawable id is found by reflecting on the generated R.drawable class, so
            // resourceName must match a field name exactly. getInt(null) reads the static field.
            // An unknown name is logged and the method returns null.
            Field field = R.drawable.class.getField(resourceName);
            int drawableId = field.getInt(null);
            image = ImageUtils.loadAssetBitmap(drawableId);

        } catch (NoSuchFieldException e) {
            DrUtLogger.error(2, null, e);
        } catch (IllegalAccessException e) {
            DrUtLogger.error(3, null, e);
        }

        return image;
    }

    //----------------------------------------------------------------------
    // フォーカス
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   ユニットにフォーカスを移動させる
     *  @param unit フォーカス対象のユニット
     */
    void focusToUnit(final NtUnitController unit, boolean needPerformOnBackgroundThread) {

        // 1. チェック

        if (!DrAcUnit.checkUnit(unit)) {
            DrUtLogger.error(0, null);
            return;
        }

        // 2. フォーカス移動する。

        if (!DrAcUnit.focusable(unit) || DrAcUnit.noFocusing(unit)) {
            // Units that are not focusable, or that are flagged as not focusing, are left alone
            // without a log entry.
            return;
        }

        // The flag decides between posting to a background thread and calling on the current
        // thread. In the posted case, controller() is read when the runnable runs.
        if (needPerformOnBackgroundThread) {
            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    controller().getAppFrame().requestSetFocus(unit);
                }
            });
        } else {
            controller().getAppFrame().requestSetFocus(unit);
        }
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   指定位置をタップ位置としてユニットにフォーカスを移動させる
     *  @param unit フォーカス対象のユニット
     *  @param documentPoint タップ位置(キャンバスのローカル座標)
     */
    void focusToUnit(final NtUnitController unit, PointF documentPoint,
                     boolean needPerformOnBackgroundThread) {

        // 1. チェック

        if (!DrAcUnit.checkUnit(unit)) {
            DrUtLogger.error(0, null);
            return;
        }

        // 2. フォーカス移動する。

        if (!DrAcUnit.focusable(unit) || DrAcUnit.noFocusing(unit)) {
            return;
        }

        // The tap point is mapped canvas-local to global to the unit's base-sprite local, so the
        // unit receives the tap in its own coordinates.
        final PointF unitPoint = DrAcSprite.localPointFromGlobalPoint(
                DrAcSprite.globalPointFromLocalPoint(documentPoint, canvas()), unit.getBaseSprite());
        final NtFocusOption options = new NtFocusOption();
        options.setTapPos(unitPoint);

        if (needPerformOnBackgroundThread) {
            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    controller().getAppFrame().requestSetFocus(unit, options);
                }
            });
        } else {
            controller().getAppFrame().requestSetFocus(unit, options);
        }
    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   フォーカスを外す
     */
    void blurOnBackgroundThread(boolean needPerformOnBackgroundThread) {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // Only a controller that currently holds focus requests a kill. The flag picks between a
        // background thread and the calling thread.
        if (!controller().hasFocus()) {
            return;
        }

        // 2. フォーカスを外す

        if (needPerformOnBackgroundThread) {
            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    controller().getAppFrame().requestKillFocus();
                }
            });
        } else {
            controller().getAppFrame().requestKillFocus();
        }


    }

    //--------------------------------------------------------------------------------
    /*!
     *  @abstract   指定位置をタップ位置としてフォーカスを外す
     */
    void blurAtPoint(PointF dlPoint, boolean needPerformOnBackgroundThread) {

        // 1. チェック

        if (controller() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (!controller().hasFocus()) {
            return;
        }

        // 2. フォーカスを外す

        final NtFocusOption options = new NtFocusOption();
        // The given point is used as the tap position as it is, with no coordinate conversion,
        // unlike the point in focusToUnit().
        options.setTapPos(dlPoint);

        if (needPerformOnBackgroundThread) {
            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    controller().getAppFrame().requestKillFocus(options);
                }
            });
        } else {
            controller().getAppFrame().requestKillFocus(options);
        }
    }

    /** 指定した子ユニットのコントローラーを持つユニット要素を返す。無ければnull */
    public DrUnitElement getUnitElementByChildUnitController(DfController unit) {
        DrElementManager elementManager = elementManager();
        // A linear scan over every element order, matching units by reference to this exact
        // controller. Returns the first match in order, or null when there is none.
        for( int i = 0; i < elementManager.elementCount(); i++ ) {
            DrElement unitElement = elementManager.getElementByOrder( i ) ;
            if( unitElement.type() != DrElementType.UNIT ) {
                continue ;
            }
            DrUnitElement unitUnitElement = (DrUnitElement) unitElement ;

            if( unitUnitElement.unit() == unit ) {
                return unitUnitElement;
            }
        }
        return null;
    }

    public DrUnitElement getUnitElementByChildUnitControllerId(String unitId) {
        DrElementManager elementManager = elementManager();
        for( int i = 0; i < elementManager.elementCount(); i++ ) {
            DrElement unitElement = elementManager.getElementByOrder( i ) ;
            if( unitElement.type() != DrElementType.UNIT ) {
                continue ;
            }
            DrUnitElement unitUnitElement = (DrUnitElement) unitElement ;

            // Matches by unit id with equals, called on the element's unitId().
            if( unitUnitElement.unitId().equals(unitId)) {
                return unitUnitElement;
            }
        }
        return null;
    }

    //----------------------------------------------------------------------
    // タグ
    //----------------------------------------------------------------------

    public DrUnTagProxy tagProxy() {
        return m_tagProxy;
    }

    public void setTagProxy(DrUnTagProxy value) {
        m_tagProxy = value;
    }

    //----------------------------------------------------------------------
    // スタイルに変換
    //----------------------------------------------------------------------

    //---------------------------------------------------------------------------------
    /*!
     *  @abstract       ペンスタイルから、シンプルスタイルを生成します。
     *  @param          ntPenStyle      ペンスタイル
     *  @param          family          生成するスタイルが属するファミリー
     *  @return         シンプルスタイル
     */
    public static DrStSimplePenStyle simplePenStyleFromNtPenStyle(NtPenStyle ntPenStyle, IModel family){

        // Creates a new style in the given family and copies the line width, color, alpha and dash
        // from the pen.
        DrStSimplePenStyle simpleStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(family);
        simpleStyle.setLineWidth(ntPenStyle.getLineWidth());
        simpleStyle.setLineColorWithColor(ntPenStyle.getLineColor());
        simpleStyle.setLineAlpha(ntPenStyle.getLineAlpha());
        simpleStyle.setLineDash(ntPenStyle.getLineDash());

        // A fill is applied only when hasFill is set. "standard" gives a solid fill that defaults
        // to the line color. "gradation" gives a left-top to right-bottom gradient that defaults
        // to two copies of the line color. Any other fill type gives no fill.
        if (ntPenStyle.getHasFill()) {
            // 塗りあり

            if ("standard".equals(ntPenStyle.getFillType())) {
                simpleStyle.setFillType(DrStSimplePenStyle.FillType.STANDARD);
                if (ntPenStyle.getFillColors() == null) {
                    simpleStyle.setFillColors(IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
                } else {
                    simpleStyle.setFillColors(ntPenStyle.getFillColors());
                }
                simpleStyle.setFillAlpha(ntPenStyle.getFillAlpha());
            } else if ("gradation".equals(ntPenStyle.getFillType())) {
                simpleStyle.setFillType(DrStSimplePenStyle.FillType.GRADATION_LEFTTOP_RIGHTBOTTOM);

                if (ntPenStyle.getFillColors() == null) {
                    simpleStyle.setFillColors(IOSUtil.listWithObjects(ntPenStyle.getLineColor(), ntPenStyle.getLineColor()));
                } else {
                    simpleStyle.setFillColors(ntPenStyle.getFillColors());
                }

                simpleStyle.setFillAlpha(ntPenStyle.getFillAlpha());
            } else {
                simpleStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
            }

        } else {
            // 塗りなし
            simpleStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
        }

        // The ink id is copied whatever the fill outcome.
        simpleStyle.setInkId(ntPenStyle.getInkId());

        return simpleStyle;
    }

    //---------------------------------------------------------------------------------
    /*!
     *  @abstract       ペンスタイルから、カリグラフィックスタイルを生成します。
     *  @param          ntPenStyle      ペンスタイル
     *  @param          family          生成するスタイルが属するファミリー
     *  @return         カリグラフィックスタイル
     */
    public static DrStCalligraphicPenStyle calligraphicPenStyleFromNtPenStyle(NtPenStyle ntPenStyle, IModel family) {

        DrStCalligraphicPenStyle calligraphicStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(family);

        // ライン設定
        calligraphicStyle.setLineWidth(ntPenStyle.getLineWidth());
        calligraphicStyle.setLineColorWithColor(ntPenStyle.getLineColor());
        calligraphicStyle.setLineAlpha(ntPenStyle.getLineAlpha());
        // インク設定
        if ("gradation".equals(ntPenStyle.getInkType())) {
            // Ink type strings map as gradation to GRADATION and 2colors to TWO_COLORS. Any other
            // value, including null, falls back to STANDARD.
            calligraphicStyle.setInkType(DrStCalligraphicInkType.GRADATION);
        } else if ("2colors".equals(ntPenStyle.getInkType())) {
            calligraphicStyle.setInkType(DrStCalligraphicInkType.TWO_COLORS);
        } else {
            calligraphicStyle.setInkType(DrStCalligraphicInkType.STANDARD);
        }

        // With no ink colors, a one-element list of the line color is used, as in the default
        // calligraphic style.
        if (ntPenStyle.getInkColors() == null) {
            calligraphicStyle.setInkColors(IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
        } else {
            calligraphicStyle.setInkColors(ntPenStyle.getInkColors());
        }
        calligraphicStyle.setPenAngle(ntPenStyle.getPenAngle());
        calligraphicStyle.setPenRate(ntPenStyle.getPenRate());
        calligraphicStyle.setInkId(ntPenStyle.getInkId());

        return calligraphicStyle;
    }

    //---------------------------------------------------------------------------------
    /*!
     *  @abstract       ペンスタイルから、万年筆スタイルを生成します。
     *  @param          ntPenStyle      ペンスタイル
     *  @param          family          生成するスタイルが属するファミリー
     *  @return         万年筆スタイル
     */
    public static DrStFountainPenStyle fountainPenStyleFromNtPenStyle(NtPenStyle ntPenStyle, IModel family){

        DrStFountainPenStyle fountainStyle = DrStFountainPenStyle.newFountainPenStyleWithFamily(family);

        // ライン設定
        fountainStyle.setLineWidth(ntPenStyle.getLineWidth());
        fountainStyle.setLineColorWithColor(ntPenStyle.getLineColor());
        fountainStyle.setLineAlpha(ntPenStyle.getLineAlpha());
        // インク設定
        if ("gradation".equals(ntPenStyle.getInkType())) {
            fountainStyle.setInkType(DrStFountainInkType.GRADATION);
        } else if ("2colors".equals(ntPenStyle.getInkType())) {
            fountainStyle.setInkType(DrStFountainInkType.TWO_COLORS);
        } else {
            fountainStyle.setInkType(DrStFountainInkType.STANDARD);
        }

        if (ntPenStyle.getInkColors() == null) {
            fountainStyle.setInkColors(IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
        } else {
            fountainStyle.setInkColors(ntPenStyle.getInkColors());
        }
        fountainStyle.setInkId(ntPenStyle.getInkId());
        // 各種特徴
        fountainStyle.setTrans(ntPenStyle.trans);
        // The stroke characteristic values are copied straight from NtPenStyle's public fields, in
        // the same order as in defaultFountainPenStyle().
        fountainStyle.setBeginStay(ntPenStyle.beginStay);
        fountainStyle.setBeginStayRate(ntPenStyle.beginStayRate);
        fountainStyle.setBeginStayDelta(ntPenStyle.beginStayDelta);
        fountainStyle.setBeginRun(ntPenStyle.beginRun);
        fountainStyle.setBeginRunRate(ntPenStyle.beginRunRate);
        fountainStyle.setBeginRunDelta(ntPenStyle.beginRunDelta);
        fountainStyle.setEndStay(ntPenStyle.endStay);
        fountainStyle.setEndStayRate(ntPenStyle.endStayRate);
        fountainStyle.setEndStayDelta(ntPenStyle.endStayDelta);
        fountainStyle.setEndRun(ntPenStyle.endRun);
        fountainStyle.setEndRunRate(ntPenStyle.endRunRate);
        fountainStyle.setEndRunDelta(ntPenStyle.endRunDelta);
        fountainStyle.setTailStay(ntPenStyle.tailStay);
        fountainStyle.setTailStayRate(ntPenStyle.tailStayRate);
        fountainStyle.setTailStayDelta(ntPenStyle.tailStayDelta);
        fountainStyle.setTailRun(ntPenStyle.tailRun);
        fountainStyle.setTailRunRate(ntPenStyle.tailRunRate);
        fountainStyle.setTailRunDelta(ntPenStyle.tailRunDelta);

        return fountainStyle;
    }

    //---------------------------------------------------------------------------------
    /*!
     *  @abstract       ペンスタイルから、矢印ペンスタイルを生成します。
     *  @param          ntPenStyle      ペンスタイル
     *  @param          family          生成するスタイルが属するファミリー
     *  @return         矢印ペンスタイル
     */
    public static DrStArrowPenStyle arrowPenStyleFromNtPenStyle(NtPenStyle ntPenStyle, IModel family){

        DrStArrowPenStyle arrowStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(family);

        // line
        arrowStyle.setLineWidth(ntPenStyle.lineWidth);
        // Reads a mix of public fields and getters of NtPenStyle. The fill handling below matches
        // simplePenStyleFromNtPenStyle.
        arrowStyle.setLineColorWithColor(ntPenStyle.getLineColor());
        arrowStyle.setLineAlpha(ntPenStyle.lineAlpha);
        arrowStyle.setLineDash(ntPenStyle.lineDash);

        // fill
        if (ntPenStyle.hasFill) {
            // 塗りあり

            if ("standard".equals(ntPenStyle.fillType)) {
                arrowStyle.setFillType(DrStSimplePenStyle.FillType.STANDARD);
                if (ntPenStyle.fillColors == null) {
                    arrowStyle.setFillColors(IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
                } else {
                    arrowStyle.setFillColors(ntPenStyle.fillColors);
                }
                arrowStyle.setFillAlpha(ntPenStyle.fillAlpha);
            } else if ("gradation".equals(ntPenStyle.fillType)) {
                arrowStyle.setFillType(DrStSimplePenStyle.FillType.GRADATION_LEFTTOP_RIGHTBOTTOM);

                if (ntPenStyle.fillColors == null) {
                    arrowStyle.setFillColors(IOSUtil.listWithObjects(ntPenStyle.getLineColor(), ntPenStyle.getLineColor()));
                } else {
                    arrowStyle.setFillColors(ntPenStyle.fillColors);
                }

                arrowStyle.setFillAlpha(ntPenStyle.fillAlpha);
            } else {
                arrowStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
            }

        } else {
            // 塗りなし
            arrowStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
        }

        arrowStyle.setInkId(ntPenStyle.inkId);

        // arrow

        if(ntPenStyle.hasArrow){
            // 矢尻のタイプ
            if ("default".equals(ntPenStyle.arrowKinds)) {
                // Only arrowKinds "default" gives a HAT head. Any other kind, including null,
                // gives no head.
                arrowStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.HAT);
            }else{
                arrowStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
            }

            // 矢尻の位置
            if ("start".equals(ntPenStyle.arrowType)) {
                // Head position maps as start to START, end to END and both to BOTH. Any other
                // value gives NONE.
                arrowStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.START);
            } else if ("end".equals(ntPenStyle.arrowType)) {
                arrowStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.END);
            } else if ("both".equals(ntPenStyle.arrowType)) {
                arrowStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.BOTH);
            } else {
                arrowStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
            }
        } else {
            // A pen without an arrow gets no head and no position, even though it is converted to
            // an arrow style.
            arrowStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
            arrowStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
        }

        return arrowStyle;
    }

    @Override
    public boolean rasterizeHighDrawingCostStrokesEnabled() {
        // Fixed capability answers for this host: rasterizing high-cost strokes is on, while group
        // edit, wrist guard, non-limited selection and page-restricted drawing below are all off.
        return true;
    }

    @Override
    public boolean groupEditEnabled() {
        return false;
    }

    public boolean autoWristGuardEnabled() {
        return false;
    }

    public boolean autoWristGuardForLefty() {
        return false;
    }

    @Override
    public boolean nonLimitationSelectEnabled() {
        return false;
    }

    public boolean restrictDrawAreaToPage() {
        // Returning false sends checkDrawabilityAtPoint() down its branch that checks
        // contentBounds only.
        return false;
    }
}
