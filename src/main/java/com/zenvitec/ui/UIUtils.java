/*
 * Static helpers for the editor UI. They supply the colors of the unit frame, group frame,
 * rubber-band frame, lasso and eraser, and draw an arrow line preview into a rectangle. They also
 * convert between pen-style arrow type strings and integer arrow indexes. Each color group exposes
 * a fractional alpha, its three channels, an opaque color and, for the frame colors, an ARGB color
 * that folds the alpha in. getArrowIndex and getArrowStyle are inverse mappings over the
 * ARROWINDEX constants and the strings "none", "start", "end" and "both".
 */
package com.zenvitec.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExampleType;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExamples;

public class UIUtils {

    /**
     * Fraction from 0 to 1. Only the ARGB variant below applies it; the opaque variant ignores it.
     */
    public static double unitFrameLineAlpha(){ return 0.8; }
    public static int unitFrameLineColorR() { return 61 ; }
    public static int unitFrameLineColorG() { return 178; }
    public static int unitFrameLineColorB() { return 203; }
    /**
     * Opaque form with alpha fixed at 255, for callers that apply the transparency themselves.
     */
    public static int unitFrameLineColor(){ return Color.argb(255, unitFrameLineColorR(), unitFrameLineColorG(), unitFrameLineColorB()); }
    /**
     * The alpha is scaled to 0–255 and rounded: 0.8 × 255 = 204.0 gives 204.
     */
    public static int unitFrameLineColorARGB(){ return Color.argb((int)Math.round(unitFrameLineAlpha()*255.0), unitFrameLineColorR(), unitFrameLineColorG(), unitFrameLineColorB()); }

    public static double unitFrameFillAlpha(){ return 0.08; }
    public static int unitFrameFillColorR() { return 255; }
    public static int unitFrameFillColorG() { return 0  ; }
    public static int unitFrameFillColorB() { return 0  ; }
    public static int unitFrameFillColor(){ return Color.argb(255, unitFrameFillColorR(), unitFrameFillColorG(), unitFrameFillColorB()); }
    /**
     * 0.08 × 255 = 20.4, which rounds to 20, so the fill is a faint red wash.
     */
    public static int unitFrameFillColorARGB(){ return Color.argb((int)Math.round(unitFrameFillAlpha()*255.0), unitFrameFillColorR(), unitFrameFillColorG(), unitFrameFillColorB()); }

    public static double groupFrameLineAlpha(){ return 0.8; }
    public static int groupFrameLineColorR(){ return 10; }
    public static int groupFrameLineColorG(){ return 164; }
    public static int groupFrameLineColorB(){ return 244; }
    public static int groupFrameLineColor(){ return Color.argb(255, groupFrameLineColorR(), groupFrameLineColorG(), groupFrameLineColorB()); }
    public static int groupFrameLineColorARGB(){ return Color.argb((int)Math.round(groupFrameLineAlpha()*255.0), groupFrameLineColorR(), groupFrameLineColorG(), groupFrameLineColorB()); }

    public static double rubberBandFrameLineAlpha(){ return 0.8; }   // マーキー選択（ラバーバンド）枠の線色（透過率）
    public static int rubberBandFrameLineColorR(){ return 122; }
    public static int rubberBandFrameLineColorG(){ return 207; }
    public static int rubberBandFrameLineColorB(){ return 235; }
    public static int rubberBandFrameLineColor(){ return Color.argb(255, rubberBandFrameLineColorR(), rubberBandFrameLineColorG(), rubberBandFrameLineColorB()); }   // マーキー選択（ラバーバンド）枠の線色（RGB）
    public static int rubberBandFrameLineColorARGB(){ return Color.argb((int)Math.round(rubberBandFrameLineAlpha()*255.0), rubberBandFrameLineColorR(), rubberBandFrameLineColorG(), rubberBandFrameLineColorB()); }  // マーキー選択（ラバーバンド）枠の線色（ARGB）

    // 投げ縄
    public static double lassoLineAlpha(){ return 0.8; } // 不透明度
    public static int lassoLineColorR(){ return 0x7A; }
    public static int lassoLineColorG(){ return 0xCF; }
    public static int lassoLineColorB(){ return 0xEB; }
    /**
     * The lasso has no ARGB variant, so a caller must apply lassoLineAlpha to this opaque color
     * separately.
     */
    public static int lassoLineColor(){ return Color.argb(255, lassoLineColorR(), lassoLineColorG(), lassoLineColorB()); }// RGB

    public static double lassoFillAlpha(){ return 0.5; } // 不透明度
    public static int lassoFillColorR(){ return 0xDD; }
    public static int lassoFillColorG(){ return 0xF7; }
    public static int lassoFillColorB(){ return 0xFF; }

    /**
     * As with the line, lassoFillAlpha (0.5) is not folded in here; 0.5 × 255 would round to 128
     * if applied the same way as the frame colors.
     */
    public static int lassoFillColor(){ return Color.argb(255, lassoFillColorR(), lassoFillColorG(), lassoFillColorB()); }// RGB

    public static double eraserLineAlpha(){ return 0.8; }
    public static int eraserLineColorR(){ return 187; }
    public static int eraserLineColorG(){ return 187; }
    public static int eraserLineColorB(){ return 196; }

    /**
     * The eraser also has only an opaque variant; eraserLineAlpha stays separate.
     */
    public static int eraserLineColor(){
        return Color.argb(255, eraserLineColorR(), eraserLineColorG(), eraserLineColorB());
    }


    /**
     * Draws a horizontal line through the vertical middle of screenRect, inset FRAME_MARGIN from
     * each side. Example: x=0, y=0, width=100, height=40 gives a line from (5,20) to (95,20). The
     * caller's paint is modified and left in FILL style with no path effect.
     */
    public static void drawArrow(Canvas canvas, Paint paint, RectF screenRect, NtPenStyle penStyle, float[] lineDash){
        final float FRAME_MARGIN = 5f;
        final float FRAME_PADDING = 4f;

        RectEx modelFrame = new RectEx(screenRect);

        Path linePath = new Path();
        Path startArrowPath = new Path();
        Path endArrowPath = new Path();

        PointF ptS = new PointF(modelFrame.x + FRAME_MARGIN, modelFrame.y + modelFrame.height / 2);
        PointF ptE = new PointF(modelFrame.x + modelFrame.width - FRAME_MARGIN, modelFrame.y + modelFrame.height / 2);

        float lineWidth = penStyle.lineWidth;

        // The three empty paths are filled in by constructLineArrowPath from the end points, arrow
        // type and kind, line width and FRAME_PADDING. Only the line path is stroked; the
        // arrowhead paths are filled below.
        DrUtShapeExamples.constructLineArrowPath(linePath, startArrowPath, endArrowPath, ptS, ptE, penStyle.arrowType, penStyle.arrowKinds, lineWidth, FRAME_PADDING);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(penStyle.getLineColor());
        // Color and alpha are set in this order because setColor also replaces the alpha. The
        // pen's fractional lineAlpha then overrides it.
        paint.setAlpha(CmUtils.toInt(penStyle.lineAlpha * 255));
        paint.setStrokeWidth(lineWidth);
        // With a null lineDash, no new dash effect is set, so whatever path effect the paint
        // already carries applies to the line.
        if(lineDash != null){
            paint.setPathEffect(new DashPathEffect(lineDash, 0));
        }
        canvas.drawPath(linePath, paint);
        // Arrowheads are filled shapes, so the stroke width and dash are cleared first; a dash
        // effect would otherwise break up their outlines.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setPathEffect(null);
        // arrowType is dereferenced directly here, so a null arrowType throws a
        // NullPointerException. "none" or any unrecognised string draws the line with no heads.
        if(penStyle.arrowType.equals("both")){
            canvas.drawPath(startArrowPath, paint);
            canvas.drawPath(endArrowPath, paint);
        }else if(penStyle.arrowType.equals("start")){
            canvas.drawPath(startArrowPath, paint);
        }else if(penStyle.arrowType.equals("end")) {
            canvas.drawPath(endArrowPath, paint);
        }
    }
    /**
     * ペンスタイルから矢印種類のインデックスを取得する
     */
    public static int getArrowIndex(NtPenStyle penStyle){
        // A null style, a style whose isArrowType() is false, or an arrowType outside the four
        // known strings all fall through to ARROWINDEX_TYPE_UNKNOWN.
        if(penStyle != null){
            if(penStyle.isArrowType()){
                if("none".equals(penStyle.arrowType)){
                    return ARROWINDEX_TYPE_NONE;
                }else if("start".equals(penStyle.arrowType)){
                    return ARROWINDEX_TYPE_START_SIDE;
                }else if("end".equals(penStyle.arrowType)){
                     return ARROWINDEX_TYPE_END_SIDE;
                }else if("both".equals(penStyle.arrowType)){
                    return ARROWINDEX_TYPE_BOTH_SIDES;
                }
            }
        }
        return ARROWINDEX_TYPE_UNKNOWN;
    }
    /**
     * Index values shared by getArrowIndex and getArrowStyle; -1 marks a style that maps to no
     * index.
     */
    public static final int ARROWINDEX_TYPE_UNKNOWN = -1; // 矢印種類不明
    public static final int ARROWINDEX_TYPE_NONE = 0; // 矢印なし
    public static final int ARROWINDEX_TYPE_START_SIDE = 1; // 始点側
    public static final int ARROWINDEX_TYPE_END_SIDE = 2; // 終点側
    public static final int ARROWINDEX_TYPE_BOTH_SIDES = 3; // 両端
    /**
     * 矢印インデックスから矢印種類の NtPenStyle を取得する
     */
    public static NtPenStyle getArrowStyle(int arrowIndex){
        // Starts from a fresh NtPenStyle, so any field not set below keeps NtPenStyle's default.
        // For NONE, arrowKinds is left at that default. An index outside 0–3, including UNKNOWN,
        // returns the style with arrowType also untouched.
        NtPenStyle ntPenStyle = new NtPenStyle();

        switch(arrowIndex){
            case ARROWINDEX_TYPE_NONE:
                ntPenStyle.arrowType = "none";
                break;
            case ARROWINDEX_TYPE_START_SIDE:
                ntPenStyle.arrowType = "start";
                ntPenStyle.arrowKinds = "default";
                break;
            case ARROWINDEX_TYPE_END_SIDE:
                ntPenStyle.arrowType = "end";
                ntPenStyle.arrowKinds = "default";
                break;
            case ARROWINDEX_TYPE_BOTH_SIDES:
                ntPenStyle.arrowType = "both";
                ntPenStyle.arrowKinds = "default";
                break;
        }
        return ntPenStyle;
    }
    /**
     * 線矢印の種類（LINE_ARROW から 99 個の範囲）の時に true を返す
     */
    public static boolean isLineArrow(int shapeListingType) {
        // The range is inclusive at both ends. It covers LINE_ARROW's value through that value
        // plus 99, which is 100 listing types in all.
        return (shapeListingType >= DrUtShapeExampleType.LINE_ARROW.intValue()) && (shapeListingType <= DrUtShapeExampleType.LINE_ARROW.intValue() + 99);
    }
}
