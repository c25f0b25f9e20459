/*
 * An Android view that shows a bitmap inside a margin and lets the user pick a crop region, either
 * as a rectangle with eight resize handles or as a freehand lasso made of quadratic curves.
 * Touches are shifted into image coordinates and sent to DragRecognizer for one-finger moves,
 * resizes and lasso strokes, to a ScaleGestureDetector that zooms the view in lasso mode, and to
 * ScalingInfo for two-finger resizing of the rectangle. _maskRect, _maskQCurvePath and _maskPath
 * hold the selection. After each change, calcHandleRects and updateMask rebuild the handle
 * geometry and the even-odd _clip path that onDraw uses to shade everything outside the selection.
 * setBitmap must run before drawing or reading results, and the view's parent must be a
 * UiScrollView.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenvitec.cm.MinMaxF;
import com.zenvitec.cm.PointArray;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Geometry is kept in image coordinates, where (0,0) is the bitmap's top-left corner. Drawing,
 * invalidation and touch handling add or remove _imageMargin to map between image and view
 * coordinates.
 */
public class UiImageEditorView extends View implements UiScrollView.IOnZoomed {

   /**
    * Stays null until setBitmap; while it is null, onDraw draws nothing.
    */
   private Bitmap _bitmap = null;
   /**
    * Decoded once in initDrawResources and drawn stretched into each of the eight handle
    * rectangles.
    */
   private Bitmap _handle = null;
   /**
    * Rebuilt by updateMask as an outer rectangle plus the inner selection shape, so that the
    * even-odd fill covers only the area outside the selection.
    */
   private Path _clip = new Path();
   /**
    * Handle sizes in pixels, converted from dp in init; calcHandleRects divides them by the view
    * scale so handles keep a constant size on screen.
    */
   private int _handleDiameter;
   private int _midHandleDiameter;
   /**
    * The initial 40 is replaced in init by IMAGE_MARGIN_DP times the display density.
    */
   private int _imageMargin = 40; // [px] 四方の余白

   /**
    * Image paint alpha, 0 to 255; it affects only the bitmap, not the white backing drawn under
    * it.
    */
   private int _alpha = 255;

   //== _maskRect: 最終的に出力変換範囲と取得できる幅と高さの矩形(回転は聞かない)
   //=_bitmapRect: _bitmapの表示矩形（イメージ座標系）
   //_maskQCurvePath: 可変長ポリゴン(&QCurve)
   //_maskPath: view用、_maskQCurvePathからパスを作成
   RectF       _maskRect = new RectF();
   /**
    * Stored as [start, control, end, control, end, ...], which is how setMaskQCurvePath reads it;
    * null means no lasso has been drawn.
    */
   PointArray  _maskQCurvePath = null;

   /**
    * Closed view path built from _maskQCurvePath; null whenever that array is null.
    */
   Path        _maskPath = null;

   //== work
   final RectF _rcWork = new RectF();
   /**
    * Scratch rectangles shared by several methods, so a caller must finish with one before calling
    * a method that overwrites it; moveHandle, for example, keeps its two strips in these two
    * rectangles.
    */
   final RectF _rcWork2 = new RectF();
   /**
    * Where the current lasso stroke began; closeLasso routes the curve back through it when
    * closing a new loop.
    */
   final PointF _start = new PointF();
   /**
    * Last raw touch point; addLassoPoint uses it as the quadratic control point of the next
    * segment.
    */
   final PointF _prev  = new PointF();

   public static final int SELECTMODE_RECT  = 0;
   public static final int SELECTMODE_LASSO = 1;
   private int _selectMode = SELECTMODE_RECT;

   /**
    * Sizes in dp, converted to pixels in init.
    */
   private static final int IMAGE_MARGIN_DP      = 45;
   private static final int HANDLE_DIAMETER_DP   = 15;
   private static final int MID_HANDLE_DIAMETER_DP = 12;

   private static final String KEY_SELECT_MODE   = "selectMode";
   private static final String KEY_MASK_RECT     = "maskRect";
   private static final String KEY_MASK_QCURVE_PATH = "maskQCurvePath";
   private static final String KEY_ALPHA         = "alpha";

   /**
    * Smallest width and height, in image units, that a handle drag can shrink the mask rectangle
    * to.
    */
   private static final float MIN_H = 10f;
   private static final float MIN_V = 10f;
   /**
    * Stroke and dash sizes in screen pixels; they are divided by the view scale before use in
    * image coordinates.
    */
   private static final float STROKE_WIDTH = 3f;
   private static final float DASH_LENGTH  = 6f;

   // edges moved by a handle
   private static final int LBit = 0x01;
   private static final int RBit = 0x02;
   private static final int TBit = 0x04;
   private static final int BBit = 0x08;

   /**
    * Indexes into _handleRects.
    */
   private static final int LT = 0;
   private static final int RT = 1;
   private static final int LB = 2;
   private static final int RB = 3;
   private static final int LM = 4;
   private static final int TM = 5;
   private static final int RM = 6;
   private static final int BM = 7;

   // _handleRects = [
   //           LT,TM,RT
   //           LM,- ,RM
   //           LB,BM,RB
   // ];

   private static final int[] Lefts   = {LT, LB, LM, TM, BM};
   private static final int[] Rights  = {RT, RB, RM, TM, BM};
   private static final int[] Tops    = {LT, RT, TM, RM, LM};
   private static final int[] Bottoms = {LB, RB, BM, RM, LM};

   /**
    * Order used for the enlarged hit areas: corners come first, so a corner wins where its area
    * overlaps a mid-edge handle's area.
    */
   private static final int[] HitPriority = {RB, RT, LB, LT, RM, BM, LM, TM};

   /**
    * Maps a handle index to the mask edges it drags; RB, for example, gives RBit|BBit = 0x0A. Any
    * other index gives 0, which onDragStart never passes because it only calls this for hits of
    * zero or more.
    */
   private int indexToBits(int idx) {
      switch(idx) {
      case LT: return LBit | TBit;
      case RT: return RBit | TBit;
      case LB: return LBit | BBit;
      case RB: return RBit | BBit;
      case LM: return LBit;
      case TM: return TBit;
      case RM: return RBit;
      case BM: return BBit;
      }

      return 0;
   }

   /**
    * Image bounds (0,0,width,height), set in setBitmap; the mask is always kept inside it.
    */
   RectF  _bitmapRect = new RectF();

   /**
    * Filled with RectF objects in initDrawResources, so it must run before calcHandleRects or
    * handleHitTest.
    */
   private RectF[] _handleRects = new RectF[8];

   final Rect  _rcWork3 = new Rect();
   final Rect  _rcHandle = new Rect();

   final Paint _fill = new Paint();
   /**
    * Also used to draw the handle bitmaps, with alpha reset to 255 each time.
    */
   final Paint _imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

   final Paint _lasso = new Paint(Paint.ANTI_ALIAS_FLAG);
   /**
    * Replaced in onZoomed, which also installs it on _lasso, so the dash length tracks the zoom
    * level.
    */
   DashPathEffect  _dash = new DashPathEffect(new float[]{DASH_LENGTH, DASH_LENGTH}, 2f);

   /**
    * Path of the finger(pen) moving from ACTION_DOWN to ACTION_UP.
    */
   Path              _drawingPath = null;
   /**
    * Points of the finger(pen) moving from ACTION_DOWN to ACTION_UP.
    */
   List<PointF>      _drawingPoints;

   /**
    * Two-finger scaling state of the mask rect; reset when the pointer count is not 2.
    */
   private ScalingInfo _scalingInfo = null;

   //---- コンストラクタ
   public UiImageEditorView(Context context, AttributeSet attr, int defStyle) {
      // Both constructors end in init, which sets up sizes, paints and gesture detectors.
      super(context, attr, defStyle);

      init(context);
   }

   public UiImageEditorView(Context context, AttributeSet attr) {
      this(context, attr, 0);
   }

   public UiImageEditorView(Context context) {
      super(context);

      init(context);
   }

   //---- 再描画
   void invalidate(RectF rc) {
      invalidate( (int)Math.floor(rc.left) + _imageMargin
            , (int)Math.floor(rc.top) + _imageMargin
            , (int)Math.ceil(rc.right) + _imageMargin
            , (int)Math.ceil(rc.bottom) + _imageMargin );
   }

   /**
    * Repaints only the listed handles; callers pass Lefts, Rights, Tops or Bottoms for the edge
    * that moved.
    */
   void invalidateHandles(int[] handles) {
      for(int h : handles)
         invalidate(_handleRects[h]);
   }

   void invalidateHandles() {
      for(RectF rc : _handleRects)
         invalidate(rc);
   }

   /**
    * Repaints only the border strips that differ between the current _maskRect and newMaskRect, so
    * it must be called before _maskRect is replaced. Each changed top or bottom edge yields a
    * full-width strip between the two edge positions. Changed left or right edges yield strips
    * limited to the band between the inner top and bottom. For example, with an old top of 50 and
    * a new top of 30, the strip runs from 30 to 50. Every strip is widened by the stroke width
    * converted to image units.
    */
   void invalidateMask(RectF newMaskRect) {

      _rcWork2.set(_maskRect);
      float top = newMaskRect.top;
      float bottom = newMaskRect.bottom;
      _rcWork2.union(newMaskRect);
      RectF rc;
      float strokeWidth = STROKE_WIDTH / getScaleX();

      // From here on, top holds the lower of the two tops and bottom the higher of the two
      // bottoms, which bound the side strips below.
      if( newMaskRect.top != _maskRect.top) {
         rc = _rcWork;
         rc.set(_rcWork2);
         top = Math.max(newMaskRect.top, _maskRect.top);
         rc.bottom = top;
         rc.inset(-strokeWidth, -strokeWidth);
         invalidate(rc);
      }

      if( newMaskRect.bottom != _maskRect.bottom) {
         rc = _rcWork;
         rc.set(_rcWork2);
         bottom = Math.min(newMaskRect.bottom, _maskRect.bottom);
         rc.top = bottom;
         rc.inset(-strokeWidth, -strokeWidth);
         invalidate(rc);
      }

      if( newMaskRect.left != _maskRect.left) {
         rc = _rcWork;
         rc.set(_rcWork2.left, top, Math.max(newMaskRect.left, _maskRect.left), bottom);
         rc.inset(-strokeWidth, -strokeWidth);
         invalidate(rc);
      }

      if( newMaskRect.right != _maskRect.right) {
         rc = _rcWork;
         rc.set(Math.min(newMaskRect.right, _maskRect.right), top, _rcWork2.right, bottom);
         rc.inset(-strokeWidth, -strokeWidth);
         invalidate(rc);
      }

   }

   /**
    * Moves the edges named in dragItem by the drag delta. dx and dy are the previous minus the
    * current touch position, so they are subtracted to follow the finger. Right is checked before
    * left and bottom before top, though a handle sets only one of each pair. The handles are
    * repainted both before and after calcHandleRects so their old and new positions are cleared.
    */
   private void moveHandle(int dragItem, float dx, float dy) {

      MinMaxF v = new MinMaxF();
      RectF rcH = null;
      RectF rcV = null;

      if((dragItem & RBit)== RBit) {
         invalidateHandles(Rights);

         // The range runs from the image edge to the opposite edge plus MIN_H. With the right edge
         // at 200, the image right at 300 and dx = -15, the candidate is 215, which lies within
         // 110..300.
         v.set(_bitmapRect.right, _maskRect.left + MIN_H);
         float newValue = v.limit(_maskRect.right- dx);
         // After limiting, v spans the old and new edge positions, and that span becomes the strip
         // to repaint.
         v.set(_maskRect.right, newValue);

         rcH = _rcWork;
         rcH.set(v.getMin(), _maskRect.top, v.getMax(), _maskRect.bottom);
         _maskRect.right = newValue;

      } else if ((dragItem & LBit)== LBit) {
         invalidateHandles(Lefts);

         v.set(_bitmapRect.left, _maskRect.right - MIN_H);
         float newValue = v.limit(_maskRect.left - dx);
         v.set(_maskRect.left, newValue);
         rcH = _rcWork;
         rcH.set(v.getMin(), _maskRect.top, v.getMax(), _maskRect.bottom);
         _maskRect.left = newValue;

      }

      if((dragItem & BBit) == BBit) {
         invalidateHandles(Bottoms);

         v.set(_bitmapRect.bottom, _maskRect.top + MIN_V);
         float newValue = v.limit(_maskRect.bottom - dy);
         v.set(_maskRect.bottom, newValue);
         rcV = _rcWork2;
         rcV.set(_maskRect.left, v.getMin(), _maskRect.right, v.getMax());
         _maskRect.bottom = newValue;

      } else if ((dragItem & TBit) == TBit) {
         invalidateHandles(Tops);

         v.set(_bitmapRect.top, _maskRect.bottom - MIN_V);
         float newValue = v.limit(_maskRect.top - dy);
         v.set(_maskRect.top, newValue);
         rcV = _rcWork2;
         rcV.set(_maskRect.left, v.getMin(), _maskRect.right, v.getMax());

         _maskRect.top = newValue;

      }

      //== view invalidate()
      float strokeWidth = STROKE_WIDTH / getScaleX();

      // For a corner drag, rcV was built after the horizontal edge changed, so it covers only the
      // new width; stretching it to rcH's span also repaints the old corner.
      if(rcV != null && rcH != null) {
         if(rcH.left < rcV.left) {
            rcV.left = rcH.left;
         }

         if(rcH.right > rcV.right) {
            rcV.right = rcH.right;
         }

      }

      // An empty strip means that edge could not move, so it is dropped. If rcH is empty, rcV is
      // moved into rcH so that the non-empty strip is still repainted.
      if( rcV != null && !rcV.isEmpty())
         rcV.inset(-strokeWidth, -strokeWidth);
      else
      {
         rcV = null;
      }

      if( rcH != null && !rcH.isEmpty())
         rcH.inset(-strokeWidth, -strokeWidth);
      else
      {
         rcH = rcV;
         rcV = null;
      }

      if(rcV != null)
         invalidate(rcV);

      if(rcH != null)
         invalidate(rcH);

      // Every change to _maskRect must be followed by these two calls, or the handles and the
      // shaded area would show the old rectangle.
      calcHandleRects();
      updateMask();

      if((dragItem & RBit)== RBit) {
         invalidateHandles(Rights);

      } else if ((dragItem & LBit)== LBit) {
         invalidateHandles(Lefts);

      }

      if((dragItem & BBit) == BBit) {
         invalidateHandles(Bottoms);

      } else if ((dragItem & TBit) == TBit) {
         invalidateHandles(Tops);

      }
   }

   /**
    * Translates the mask by the negated drag delta, clamped so it never crosses the image bounds.
    * With the mask right at 180, the image right at 200 and the finger 30 to the right (dx = -30),
    * rx becomes 30 and is limited to 20. Old and new areas are both repainted.
    */
   private void moveMask(float dx, float dy) {
      // _bitmapRectを横切らないようにmoveさせる
      invalidateHandles();
      invalidate(_maskRect);

      float rx = -dx;
      float ry = -dy;

      if( rx > 0) {
         rx = limitMax(rx, _bitmapRect.right - _maskRect.right);
      } else {
         rx = limitMin(rx, _bitmapRect.left - _maskRect.left);
      }

      if( ry > 0) {
         ry = limitMax(ry, _bitmapRect.bottom - _maskRect.bottom );
      } else {
         ry = limitMin(ry, _bitmapRect.top - _maskRect.top);
      }

      _maskRect.offset(rx, ry);

      calcHandleRects();
      updateMask();

      invalidate(_maskRect);
      invalidateHandles();
   }

   /**
    * Must run before any drawing or touch handling, because it creates the detectors and the
    * handle rectangles that those paths use.
    */
   void init(Context context) {
      float density = context.getResources().getDisplayMetrics().density;

      _handleDiameter = Math.round(HANDLE_DIAMETER_DP * density);
      _midHandleDiameter = Math.round(MID_HANDLE_DIAMETER_DP * density);
      _imageMargin = Math.round(IMAGE_MARGIN_DP * density);

      ViewConfiguration vc = ViewConfiguration.get(context);
      _touchSlop = vc.getScaledTouchSlop();

      initDrawResources(context);

      _dragRecognizer = new DragRecognizer();

      // Used only in lasso mode (see onTouchEvent). It sets the view's own scale from the finger
      // span, and onScaleEnd hands the final scale to the parent, which must be a UiScrollView or
      // the cast throws ClassCastException.
      _scaleGesture = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {

               float _initialSpan;

         @Override
               public boolean onScaleBegin(ScaleGestureDetector d) {
                  _initialSpan = Math.abs(d.getCurrentSpan());
                  return true;
               }

         @Override
               public boolean onScale(ScaleGestureDetector d) {
                  float span  = Math.abs(d.getCurrentSpan());
                  float scale = (span/_initialSpan) * getScaleX();

                  setScaleX(scale);
                  setScaleY(scale);
                  return true;
               }

               @Override
               public void onScaleEnd(ScaleGestureDetector d) {
                  ((UiScrollView)UiImageEditorView.this.getParent()).setScale(UiImageEditorView.this.getScaleX(), true);
               }

            });
   }

   /**
    * Repaints the bounds of the lasso stroke in progress, padded by the stroke width, then drops
    * it; it does nothing when no stroke exists.
    */
   private void clearDrawing() {
      if(_drawingPath==null)
         return;

      RectF rc = _rcWork;
      _drawingPath.computeBounds(rc, true);

      float strokeWidth = STROKE_WIDTH / getScaleX();
      rc.inset(-strokeWidth, -strokeWidth);
      invalidate(rc);

      _drawingPath   = null;
      _drawingPoints = null;
   }

   /**
    * A stroke counts as empty, and is treated as a tap, while the bounding box of its points stays
    * within the touch slop on screen in both directions. Image units are multiplied by the view
    * scale to get pixels: at scale 2, a 5-unit spread is 10px, which is still empty with a 16px
    * slop. The loop returns false as soon as either extent exceeds the slop.
    */
   private boolean isLassoEmpty() {
      if(_drawingPoints==null)
         return true;

      float scaleX = getScaleX();
      PointF pt = _drawingPoints.get(0);

      float min_x = pt.x, min_y = pt.y, max_x = pt.x, max_y = pt.y;
      for(PointF p : _drawingPoints) {
         if(min_x > p.x)
            min_x = p.x;
         if(min_y > p.y)
            min_y = p.y;
         if(max_x < p.x)
            max_x = p.x;
         if(max_y < p.y)
            max_y = p.y;

         float x = (max_x - min_x) * scaleX;
         if(x > _touchSlop)
            return false;

         float y = (max_y - min_y) * scaleX;
         if(y > _touchSlop)
            return false;
      }
      return true;
   }

   private void addLassoPoint(PointF cur) {
      addLassoPoint(cur.x, cur.y);
   }

   /**
    * Smooths the stroke: each new segment is a quadratic curve with the previous raw point as its
    * control point, ending at the midpoint between the previous and current points. For example,
    * _prev (0,0) and cur (10,4) give the end point (5,2). The first call only starts the path at
    * that midpoint. Points are stored in the same start/control/end layout as _maskQCurvePath, and
    * only the new segment's bounds are repainted.
    */
   private void addLassoPoint(float cur_x, float cur_y) {
      PointF avg = new PointF( (_prev.x + cur_x) / 2
                             , (_prev.y + cur_y) / 2 );
      if(_drawingPoints == null) {
         _drawingPath = new Path();
         _drawingPath.moveTo(avg.x, avg.y);

         _drawingPoints = new ArrayList<PointF>();
         _drawingPoints.add(avg);

      } else {
         PointF s = _drawingPoints.get(_drawingPoints.size()-1);
         _drawingPath.quadTo(_prev.x, _prev.y, avg.x, avg.y);

         _drawingPoints.add(new PointF(_prev.x, _prev.y));
         _drawingPoints.add(avg);

         RectF rc = _rcWork;
         rc.set(s.x, s.y, s.x, s.y);
         rc.union(_prev.x, _prev.y);
         rc.union(avg.x, avg.y);

         float strokeWidth = STROKE_WIDTH / getScaleX();
         rc.inset(-strokeWidth, -strokeWidth);
         invalidate(rc);
      }
      _prev.set(cur_x, cur_y);
   }

   /**
    * Ends a lasso stroke. A stroke within the touch slop clears the lasso selection, after which
    * the results fall back to the whole image. Otherwise the final point is added and a first loop
    * is closed back through _start. A stroke that misses the image is discarded. The points are
    * then either simplified into a new mask or merged into the existing one.
    */
   private void closeLasso(float cur_x, float cur_y) {
      if(isLassoEmpty()) {
         _drawingPath = null;
         _drawingPoints = null;
         _maskQCurvePath = null;
         _maskPath = null;
         updateMask();
         invalidate();
         return;
      }

      addLassoPoint(cur_x, cur_y);

      if(_maskQCurvePath == null) {
         addLassoPoint(_start);
         // A non-empty stroke needs a spread greater than zero and so has at least three stored
         // points, which makes index 1 valid here.
         addLassoPoint(_drawingPoints.get(1));
         _drawingPath.close();
      }

      RectF bounds = _rcWork;
      _drawingPath.computeBounds(bounds, true);
      if(!RectF.intersects(bounds, _bitmapRect)) {
         clearDrawing();
         return;
      }

      PointArray pointList = new PointArray(_drawingPoints);
      if(_maskQCurvePath==null) {
         pointList = DrUtPathGenerator.simplifyBezierPointArray(pointList);
      } else {
         pointList = DrUtPathGenerator.mergeBezierPointArray(_maskQCurvePath, pointList, true);
      }

      setMaskQCurvePath(pointList);
      clearDrawing();
      updateMask();
      invalidate();

   }

   /**
    * First tests the exact handle rectangles in index order. It then tests each rectangle expanded
    * by twice its size on every side, in HitPriority order; a 15-unit handle, for example, gets a
    * 75-unit hit area. Returns -1 when nothing is hit. onDragStart calls this only when the touch
    * is outside the mask, so the mask interior takes precedence over the enlarged areas.
    */
   int handleHitTest(float x, float y) {
      // レクトとの判定
      for( int h = 0; h<_handleRects.length; h++ ) {
         if(_handleRects[h].contains(x, y))
            return h;
      }

      //拡大した面積での判定
      for( int h : HitPriority ) {
         _rcWork.set(_handleRects[h]);
         _rcWork.inset(-_rcWork.width() * 2, -_rcWork.height() * 2); //= さらに外側に広げる
         if(_rcWork.contains(x, y)) {
            return h;
         }
      }

      return -1;
   }

   //########## for _bitmap
   private int rawBitmapWidth() {
      return (_bitmap != null)? _bitmap.getWidth() : 0;
   }

   private int rawBitmapHeight() {
      return (_bitmap != null)? _bitmap.getHeight() : 0;
   }

   /**
    * Allocates a new Rect on every call, including from onDraw.
    */
   private Rect rawBitmapRect() {
      return (_bitmap != null)? new Rect(0, 0, _bitmap.getWidth(), _bitmap.getHeight()) : new Rect(0, 0, 0, 0);
   }

   /**
    * Content size is the bitmap plus the margin on both sides, so with no bitmap it is just twice
    * the margin.
    */
   private int rawScreenWidth() {
      return rawBitmapWidth() + (_imageMargin * 2);
   }

   private int rawScreenHeight() {
      return rawBitmapHeight() + (_imageMargin * 2);
   }

   //########
   public int getSelectMode() {
      return _selectMode;
   }

   // 選択モードの変更
   public void setSelectMode(int selectMode) {
      _selectMode = selectMode;

      calcHandleRects();
      updateMask();
      invalidate();
   }

   //########
   //= 点列がnullのときは_maskRectをマスクとして選択する
   public void setBitmap(Bitmap bmp, Rect maskRect, PointArray maskQCurvePath) {
      _bitmap = bmp;
      setMaskQCurvePath(maskQCurvePath);

      //= init
      if( maskRect != null)
         _maskRect.set(maskRect);
      else
         _maskRect.set(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

      _bitmapRect.set(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

      setSelectMode( (maskQCurvePath != null)? SELECTMODE_LASSO : SELECTMODE_RECT );

      requestLayout();
   }

   /**
    * Keeps a clone of the points and builds _maskPath as moveTo(p0) followed by quadTo(p[i-1],
    * p[i]) for each even i. Five points give two curves, (p1,p2) and (p3,p4); with an even count
    * the last point is not used. With three or fewer points, _maskPath is an empty, non-null path.
    */
   public void setMaskQCurvePath(PointArray points) {

      if(points == null) {
         _maskQCurvePath = null;
         _maskPath = null;
         return;
      }

      //= コピーを入れる
      _maskQCurvePath = points.clone();

      //= view用パスを生成
      _maskPath = new Path();
      int cnt = points.size();
      if(cnt > 3) {
         _maskPath.moveTo(points.get(0).x, points.get(0).y);

         for (int i=2; i<cnt; i += 2) {
            _maskPath.quadTo(points.get(i-1).x, points.get(i-1).y,
                             points.get(i).x, points.get(i).y);

         }

         _maskPath.close();
      }
   }

   /**
    * Repaints only the image area, since alpha affects nothing else.
    */
   public void setImageAlpha(int alpha) {
      _alpha = alpha;
      invalidate(_bitmapRect);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
      final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

      if( widthMode == View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.EXACTLY) {
         final int contentW = rawScreenWidth(); //= 余白を含むサイズ
         final int contentH = rawScreenHeight();

         int w = calcMeasuredSize(widthMeasureSpec, contentW);
         int h = calcMeasuredSize(heightMeasureSpec, contentH);

         setMeasuredDimension(w, h);
      }
      else
      {

         final int w = View.MeasureSpec.getSize(widthMeasureSpec);
         final int h = View.MeasureSpec.getSize(heightMeasureSpec);

         final int contentW = rawScreenWidth(); //= 余白を含むサイズ
         final int contentH = rawScreenHeight();

         float rate = 1.0f; //= 縦横比を保って縮小する倍率
         if(widthMode == View.MeasureSpec.AT_MOST) {
            rate = (float)Math.min(w, contentW) / contentW;
         }

         if(heightMode == View.MeasureSpec.AT_MOST)
            rate = Math.min(rate, (float)Math.min(h, contentH) / contentH);

         int mW = (int)Math.floor(contentW * rate);
         int mH = (int)Math.floor(contentH * rate);

         setMeasuredDimension(mW, mH);
      }
   }

   /**
    * AT_MOST gives the smaller of the limit and the content size, UNSPECIFIED gives the content
    * size, and any other mode gives the requested size.
    */
   private int calcMeasuredSize(int measureSpec, int mySize) {
      int mode = View.MeasureSpec.getMode(measureSpec);
      int size = View.MeasureSpec.getSize(measureSpec);

      int ret;
      switch(mode) {
      case View.MeasureSpec.AT_MOST:
         ret = Math.min(size, mySize); //= mySize以上にはさせない
         break;
      case View.MeasureSpec.UNSPECIFIED:
         ret =  mySize; //= 要適応サイズ
         break;
      default: // case View.MeasureSpec.EXACTLY:
         ret =  size; //= サイズが求められているので、その数値
      }

      return ret;
   }

   //########## public
   public Rect getMaskRect() {
      // Rounds each edge of the float mask to the nearest integer.
      Rect rc = new Rect();

      _maskRect.round(rc);
      return rc;
   }

   /**
    * In rect mode, returns the mask rectangle. In lasso mode without a path, returns the whole
    * image. Otherwise returns the lasso bounds cut to the image; RectF.intersect leaves the bounds
    * unchanged when they do not overlap the image.
    */
   public Rect getResultMaskRect() {
      Rect rc = new Rect();

      if(_selectMode == SELECTMODE_RECT) {
         _maskRect.round(rc);

      } else {
         if(_maskPath == null) {
            _bitmapRect.round(rc);

         } else {
            RectF bounds = new RectF();
            _maskPath.computeBounds(bounds, true);
            bounds.intersect(_bitmapRect);
            bounds.round(rc);

         }
      }

      return rc;
   }

   /**
    * Returns the stored array itself, so changes made by the caller reach the view without
    * rebuilding _maskPath.
    */
   public PointArray getMaskQCurvePath() {
      return _maskQCurvePath;
   }

   /**
    * Null tells the caller to use the rectangle from getResultMaskRect.
    */
   public PointArray getResultMaskQCurvePath() {
      if(_selectMode==SELECTMODE_RECT || _maskPath==null)
         return null;

      return _maskQCurvePath;
   }

   /**
    * Places the handles outside the mask. Corners are d-by-d squares that touch the mask corners
    * and extend outward. Mid-edge handles extend md outward and are md long, centred on the edge.
    * Pixel sizes are divided by the scale; for example, 30px at scale 2 becomes 15 image units. In
    * lasso mode the rectangles keep their last positions, but they are not drawn.
    */
   void calcHandleRects() {

      // _maskRect can become null after onRestoreInstanceState reads a Bundle that lacks the key.
      if(_maskRect==null)
         return;

      if(_selectMode != SELECTMODE_RECT)
         return;

      float d  = _handleDiameter / getScaleX();
      float md = _midHandleDiameter / getScaleX();

      _handleRects[RT].left = _handleRects[RB].left = _handleRects[RM].left = _maskRect.right ;

      _handleRects[RT].right = _handleRects[RB].right = _maskRect.right + d;
      _handleRects[RM].right = _maskRect.right + md;

      _handleRects[LT].right = _handleRects[LB].right = _handleRects[LM].right = _maskRect.left ;

      _handleRects[LT].left = _handleRects[LB].left = _maskRect.left - d;
      _handleRects[LM].left = _maskRect.left - md;

      _handleRects[LT].bottom = _handleRects[RT].bottom = _handleRects[TM].bottom = _maskRect.top ;

      _handleRects[LT].top = _handleRects[RT].top = _maskRect.top - d;
      _handleRects[TM].top = _maskRect.top - md;

      _handleRects[LB].top = _handleRects[RB].top = _handleRects[BM].top = _maskRect.bottom;

      _handleRects[LB].bottom = _handleRects[RB].bottom = _maskRect.bottom + d;
      _handleRects[BM].bottom = _maskRect.bottom + md;

      _handleRects[LM].top  = _handleRects[RM].top    = _maskRect.centerY() - md/2;
      _handleRects[LM].bottom = _handleRects[RM].bottom = _maskRect.centerY() + md/2;

      _handleRects[TM].left = _handleRects[BM].left    = _maskRect.centerX() - md/2;
      _handleRects[TM].right = _handleRects[BM].right  = _maskRect.centerX() + md/2;

   }

   /**
    * Adds an outer rectangle 10 units beyond the image clockwise and the selection
    * counter-clockwise, so the even-odd fill covers only the ring between them. In lasso mode
    * without a path, the outer rectangle is added twice, which cancels under even-odd, so nothing
    * is shaded.
    */
   private void updateMask() {

      _clip.reset();
      _clip.setFillType(Path.FillType.EVEN_ODD);

      //= 外枠 (画面上のImage部分の矩形よりも大きい矩形)--- clockwise
      RectF rcOuter = new RectF(_bitmapRect);
      rcOuter.inset(-10, -10);
      _clip.addRect(rcOuter, Path.Direction.CW);

      //= 内枠--- counter clockwise
      if(_selectMode == SELECTMODE_RECT) {
         _clip.addRect(_maskRect, Path.Direction.CCW);
      } else {
         if(_maskPath == null)
            _clip.addRect(rcOuter, Path.Direction.CCW);
         else
            _clip.addPath(_maskPath);
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
   }

   private void initDrawResources(Context context) {
      // for whole mask
      _fill.setStyle(Paint.Style.FILL);
      _fill.setColor(Color.WHITE);

      // lasso
      _lasso.setStyle(Paint.Style.STROKE);
      _lasso.setColor(context.getResources().getColor(R.color.lasso_line));

      _handle = BitmapFactory.decodeResource(context.getResources(), R.drawable.resize_corner);

      for(int i = _handleRects.length-1; i >= 0; i--) {
         _handleRects[i] = new RectF();
      }

   }

   //########
   @Override
   protected void onDraw(Canvas canvas) {

      if(_bitmap == null)
         return;

      if(!canvas.getClipBounds(_rcWork3)) {
         return;
      }

      //= _bitmapRect is rectangle to display image.
      //= _maskRect is rectangle represents area of retrieving.

      //=======
      canvas.translate(_imageMargin, _imageMargin);

      _fill.setAlpha(255);
      canvas.drawRect(_bitmapRect, _fill);

   //- 画像本体の表示
      _imagePaint.setAlpha(_alpha);
      canvas.drawBitmap(_bitmap, rawBitmapRect(), _bitmapRect, _imagePaint);

      canvas.save();
      canvas.clipRect(_bitmapRect);

      //- マスクの半透明表示と境界線
      _fill.setAlpha(128);
      canvas.drawPath(_clip, _fill);  // マスク外側を半透明で描画
      canvas.drawPath(_clip, _lasso); // 境界線が描画される

      canvas.restore();

      //- ユーザのアクティブ部分の表示
      if(_selectMode == SELECTMODE_RECT) {
         _imagePaint.setAlpha(255);
         _rcHandle.set(0, 0, _handle.getWidth(), _handle.getHeight());
         //ハンドルの描画
         for( int i = 0; i < _handleRects.length; i++ ) {
            canvas.drawBitmap(_handle, _rcHandle, _handleRects[i], _imagePaint);
         }
      } else {
         if(_drawingPath!=null)
            canvas.drawPath(_drawingPath, _lasso);
      }
   }

   //########
   private DragRecognizer _dragRecognizer;
   private ScaleGestureDetector _scaleGesture;
   private int _touchSlop;

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      //= _bitmapRectを(margin,margin)へ置く
      event.offsetLocation(-_imageMargin, -_imageMargin);

      if(_selectMode == SELECTMODE_LASSO)
         _scaleGesture.onTouchEvent(event);

      boolean handled  = _dragRecognizer.onTouchEvent(event);
      if(!handled && _selectMode == SELECTMODE_RECT) {
         if(event.getPointerCount() == 2)
         {
            if(_scalingInfo == null) {
               _scalingInfo = new ScalingInfo(event);
            } else {
               handled = _scalingInfo.update(event);
            }
         } else {
            _scalingInfo = null;
         }

      }

      return handled;
   }

   /**
    * UiScrollView
    */

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      UiScrollView sv = (UiScrollView)getParent();
      sv.setMinScale(0.8f);
      sv.addOnZoomedListener(this);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      UiScrollView sv = (UiScrollView)getParent();
      sv.removeOnZoomedListener(this);
   }

   @Override
   public void onZoomed(float oldScale, float newScale) {
      _lasso.setStrokeWidth(STROKE_WIDTH / getScaleX());

      float d = DASH_LENGTH / getScaleX();
      _dash = new DashPathEffect(new float[]{d, d}, 2f);
      _lasso.setPathEffect(_dash);

      calcHandleRects();
      invalidate();
   }


   //##########
   //########## RECT: Store / Restore
   //##########

   /*
    * Exports MaskQCurvePointArray
    */
   public static void storePointArray(Bundle bundle, String key, PointArray points) {
      if(points!=null) {
         List list = points.getBackingStoreList();

         Parcelable[] parcelables = new Parcelable[list.size()];
         list.toArray(parcelables);
         bundle.putParcelableArray(key, parcelables);
      }
   }

   /*
    * Used for restoring UiImageEditorView status
    */
   public static PointArray restorePointArray(Bundle bundle, String key) {
      Parcelable[] parcelables = bundle.getParcelableArray(key);
      if(parcelables==null)
         return null;

      List list = Arrays.asList(parcelables);
      return new PointArray(list);
   }

   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      super.onRestoreInstanceState(null);

      if(state instanceof Bundle) {
         Bundle b = (Bundle) state;
         _maskRect = (RectF) b.getParcelable(KEY_MASK_RECT);
         setMaskQCurvePath(restorePointArray(b, KEY_MASK_QCURVE_PATH));
         setSelectMode(b.getInt(KEY_SELECT_MODE));
         setImageAlpha(b.getInt(KEY_ALPHA));
      }
   }

   @Override
   protected Parcelable onSaveInstanceState() {
      super.onSaveInstanceState();
      Bundle b = new Bundle();
      b.putInt(KEY_SELECT_MODE, _selectMode);
      b.putParcelable(KEY_MASK_RECT, _maskRect);
      storePointArray(b, KEY_MASK_QCURVE_PATH, _maskQCurvePath);
      b.putInt(KEY_ALPHA, _alpha);

      return b;
   }


   //##########
   //#
   //#
   //#  # clip or _maskRect
   //#
   //##########

   //= min, maxの範囲内に入るようにクリッピング
   float limitMax(float value, float max) {
      if (value > max)
         value = max;
      return value;
   }

   float limitMin(float value, float min) {
      if (value < min)
         value = min;
      return value;
   }


   /**
    * two-finger scaling of the mask rect
    *
    */
   private class ScalingInfo {
      RectF _orgMask;
      int _pid1;
      int _pid2;
      float _orgDistance;
      float _prevZoom;

      /**
       * The first two pointers define the gesture; update ignores events whose first two pointer
       * ids are a different pair.
       */
      public ScalingInfo(MotionEvent event) {
         _pid1 = event.getPointerId(0);
         _pid2 = event.getPointerId(1);

         _orgMask = new RectF(_maskRect);
         _orgDistance = getDistance(event);
         _prevZoom    = 1f;
      }

      public boolean update(MotionEvent event) {
         if(!checkPid(event))
            return false;

         float dis = getDistance(event);
         float zoom = dis / _orgDistance;

         if(zoom != _prevZoom) {

            // The size change is split evenly between opposite edges. For a 100x60 mask at zoom
            // 1.2, dx = 20 and dy = 12, so each side moves out by 10 and each of top and bottom by
            // 6.
            float dx = (_orgMask.width() * (zoom - 1));
            float dy = (_orgMask.height() * (zoom - 1));
            float w = dx / 2;
            float h = dy / 2;

            RectF newRect = new RectF(
               limitMin(_orgMask.left - w, _bitmapRect.left)
               , limitMin(_orgMask.top  - h, _bitmapRect.top)
               , limitMax(_orgMask.right + w, _bitmapRect.right)
               , limitMax(_orgMask.bottom + h, _bitmapRect.bottom)
            );

            // _maskRect is still the old rectangle here, which invalidateMask needs to compute the
            // changed strips; it is replaced only afterwards.
            if (!newRect.equals(_maskRect)) {
               invalidateMask(newRect);
               invalidateHandles();
               _maskRect = newRect;

               calcHandleRects();
               updateMask();
               invalidateHandles();
            }
         }
         return true;
      }

      /**
       * Accepts the original pointer pair in either order.
       */
      private boolean checkPid(MotionEvent event) {
         int pid1 = event.getPointerId(0);
         int pid2 = event.getPointerId(1);
         if (pid1 == _pid1 && pid2 == _pid2 ||
            pid1 == _pid2 && pid2 == _pid1) {
            return true;
         }
         return false;
      }

      private float getDistance(MotionEvent event) {
         float dx = event.getX(0) - event.getX(1);
         float dy = event.getY(0) - event.getY(1);
         return (float)Math.hypot(dx, dy);
      }
   }
   /**
    * Tracks a single pointer from down through move to up. Any event with several pointers marks
    * the drag as disturbed and cancels the lasso stroke in progress. Moves are handled only if
    * onDragStart accepted the down.
    */
   private class DragRecognizer {

      int _pointerId = -1;
      boolean _dragging = false;
      boolean _disturbed = false;
      PointF _touchPos = new PointF();
      int _dragItem = 0;
      boolean _movingMask = false;

      public boolean onTouchEvent(MotionEvent ev) {
         if (ev.getPointerCount() != 1) {
            _disturbed = true;
            clearDrawing();
            return false;
         }

         // ACTION_MASK removes the pointer index bits, leaving only the action code.
         int action = ev.getAction() & MotionEvent.ACTION_MASK;
         float x = ev.getX();
         float y = ev.getY();

         int id = ev.getPointerId(0);
         boolean result = false;

         switch (action) {
         case MotionEvent.ACTION_DOWN:
            _disturbed = false;
            _pointerId = id;
            _dragging = false;

            _touchPos.set(x, y);
            result = onDragStart(_touchPos);
            _dragging = result;
            break;
         case MotionEvent.ACTION_MOVE:
         case MotionEvent.ACTION_UP:
            if(!_dragging)
               break;

            // After a pointer change or a multi-touch interruption, the next event only re-anchors
            // _touchPos, so the mask does not jump by the gap between fingers.
            if(id != _pointerId || _disturbed) {
               _disturbed = false;
               _pointerId = id;
               _touchPos.set(x, y);
               result = true;
               break;
            }

            // The delta is the previous position minus the current one, so a finger moving left
            // gives a positive dx.
            float dx = _touchPos.x - x;
            float dy = _touchPos.y - y;
            result = (action == MotionEvent.ACTION_MOVE ? onDrag(x, y, dx, dy)
                                                        : onDragEnd(x, y, dx, dy));
            _touchPos.set(x, y);
            break;
         }
         return result;
      }

      /**
       * In rect mode, a touch inside the mask starts a move, a handle hit starts a resize, and
       * anything else is declined, so the two-finger path in onTouchEvent can handle it. In lasso
       * mode, every touch starts a new stroke at pos.
       */
      public boolean onDragStart(PointF pos) {
         boolean result;
         _dragItem = 0;
         _movingMask = false;

         if(_selectMode == SELECTMODE_RECT) {
            result = false;
            if (_maskRect.contains(pos.x, pos.y)) {
               result = true;
               _movingMask = true;

            } else {
               int hit = handleHitTest(pos.x, pos.y);
               if (hit >= 0) {
                  _dragItem = indexToBits(hit);
                  result = true;
               }
            }
         } else {
            result = true;
            _start.set(pos);
            _prev.set(pos);
            clearDrawing();
         }

         return result;
      }

      /**
       * In lasso mode, each move adds a smoothed curve segment; in rect mode, the handle or mask
       * chosen at drag start is moved.
       */
      public boolean onDrag(float x, float y, float distanceX, float distanceY) {
         boolean result = true;

         if(_selectMode == SELECTMODE_RECT) {
            result = false;
            if (_dragItem != 0) {
               result = true;
               moveHandle(_dragItem, distanceX, distanceY);

            } else if (_movingMask) {
               result = true;
               moveMask(distanceX, distanceY);
            }
         } else {
            addLassoPoint(x, y);
         }
         return result;
      }

      /**
       * Closes the lasso stroke in lasso mode, but returns false either way.
       */
      public boolean onDragEnd(float x, float y, float distanceX, float distanceY) {
         boolean result = false;
         if(_selectMode == SELECTMODE_LASSO) {
            result = false;
            closeLasso(x, y);
         }
         return result;
      }
   }

}
