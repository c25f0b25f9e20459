/*
 * Converts handwriting strokes both ways between the HwStrokes/HwStroke model and two other
 * models: the MMJHandwrite stroke classes and the public com.zenvitec.mazecapi Strokes classes.
 * Every collection converter follows the same order: copy the top and base guidelines, convert
 * each stroke in source order, then copy the outer bounds. For the public API, the list entry
 * points create three caching maps (style, ink, pen info) and pass them down to every collection,
 * stroke and style converter. A source object already used as a map key therefore yields the same
 * converted instance each time it appears again within that one call.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazecapi.Stroke;
import com.zenvitec.mazecapi.Strokes;
import com.velrelor.common.stroke.MMJHandwriteStroke;
import com.velrelor.common.stroke.MMJHandwriteStrokes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *ストロークの変換を行うユーティリティクラスです。
 */
public class StrokeUtil {

	/**
	 *@param hss 7notesのストロークスコレクション
	 *@return 本APIのストロークスコレクション
	 */
	public static HwStrokes convertStrokesFrom7notes(MMJHandwriteStrokes hss) {
        // The result starts empty; the guidelines come from the source's top line and base line
        // before any stroke is added.
        HwStrokes hwStrokes = new HwStrokes();
        hwStrokes.setGuidelinesWithTop(hss.yTopLine(), hss.yBaseLine());

        int strokeCnt = hss.strokeCount();
        // Index order is kept, so stroke s of the source becomes stroke s of the result.
        for (int s = 0; s <strokeCnt; s++) {
            MMJHandwriteStroke hs = hss.strokeAtIndex(s);
            HwStroke stroke = convertStrokeFrom7notes(hs);
            hwStrokes.addStroke(stroke);
        }

        // Wrapping the bounds in a new RectF copies the four edges, so the result does not share
        // the source's rectangle object.
        hwStrokes.setOuterBounds(new RectF(hss.bounds()));

        return hwStrokes;
    }

	/**
	 *@param hs 7notesのストローク
	 *@return 本APIのストローク
	 */
	public static HwStroke convertStrokeFrom7notes(MMJHandwriteStroke hs) {
        // The colour and the numeric value of the line width type build the style; the granularity
        // value goes to the HwStroke constructor separately.
        StrokeStyle style = StrokeStyle.sevenNotes1ageStrokeStyle(hs.color(), hs.lineWidthType().getValue());
        HwStroke stroke = new HwStroke(style, hs.granularityType().getValue());
        List<PointF> points = hs.points();
        // Each point is duplicated into a new PointF, so moving a point in one stroke cannot move
        // it in the other; the list is sized to the source count up front.
        ArrayList<PointF> newPoints = new ArrayList<PointF>(points.size());
        for (PointF point : points) {
            newPoints.add(new PointF(point.x, point.y));
        }
        stroke.setPoints(newPoints);
        return stroke;
    }

	/**
	 *@param hss 本APIのストロークスコレクション
	 *@return 7notesのストロークスコレクション
	 */
	public static MMJHandwriteStrokes convertStrokesTo7note(HwStrokes hss) {
        MMJHandwriteStrokes hs7 = new MMJHandwriteStrokes(hss.topLine(), hss.baseLine());
        // The collection's granularity is always FDI_HIGH, whatever the source strokes used,
        // matching the per-stroke converter below.
        hs7.setGranularityType(MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);

        List<HwStroke> hwStrokes = hss.getStrokes();
        // Converted strokes are appended in source order to the list obtained from
        // hs7.getStrokes().
        List<MMJHandwriteStroke> sevenStrokes = hs7.getStrokes();
        int strokeCnt = hwStrokes.size();
        for (int s=0; s<strokeCnt; s++) {
            HwStroke hwStroke = hwStrokes.get(s);
            MMJHandwriteStroke sevenStroke = convertStrokeTo7Notes(hwStroke);
            sevenStrokes.add(sevenStroke);
        }

        // RectF.set copies the edge values into the collection's existing bounds rectangle rather
        // than replacing it.
        hs7.bounds().set(hss.outerBounds());

        return hs7;
    }

	/**
	 *@param hs 本APIのストローク
	 *@return 7notesのストローク
	 */
	public static MMJHandwriteStroke convertStrokeTo7Notes(HwStroke hs) {
        StrokeStyle style = hs.getStrokeStyle();
        // The line width integer is mapped back through LineWidthType.createByValue, and
        // granularity is fixed at FDI_HIGH.
        MMJHandwriteStroke hs7 = new MMJHandwriteStroke(style.getLineColor(), MMJHandwriteStroke.LineWidthType.createByValue(style.getLineWidthType()), MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);

        List<PointF> points = hs.points();
        List<PointF> points7 = hs7.points();
        // A stroke already marked reduced has its points added as they are (same PointF
        // references); otherwise StrokeFDI.fdiReduce first thins the point list and only the
        // reduced points are stored.
        if (hs.reduced()) {
            points7.addAll(points);
        } else {
            PointF[] simPoints = StrokeFDI.fdiReduce(points);
            points7.addAll(Arrays.asList(simPoints));
        }

        // The bounds are copied from the HwStroke itself, not recomputed from the possibly reduced
        // point list.
        hs7.bounds().set(hs.bounds());

        return hs7;
    }

    /**
     *@param list Strokesのリスト
     *@return Strokesのリスト
     */
    public static List<com.zenvitec.mazecapi.Strokes> convertStrokesListToNA(List<HwStrokes> list){
    	// A null list gives null back, while an empty list gives an empty list.
    	List<com.zenvitec.mazecapi.Strokes> sList = null;

    	if(list != null){
    		sList = new ArrayList<com.zenvitec.mazecapi.Strokes>();
        	// These three maps live for this one call and are shared by every collection in the
        	// list, so a style, ink or pen info reused across collections is converted only once.
        	Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokestyleconvertermap = new HashMap<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle>();
        	Map<StrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeinkconvertermap = new HashMap<StrokeInk, com.zenvitec.mazecapi.StrokeInk>();
        	Map<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> strokepeninfoconvertermap = new HashMap<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo>();

    		for(HwStrokes strokesHW : list){
    			com.zenvitec.mazecapi.Strokes strokes = StrokeUtil.convertStrokesToNA(strokesHW,strokestyleconvertermap,strokeinkconvertermap,strokepeninfoconvertermap);
    			sList.add(strokes);
    		}
    	}

    	return sList;
    }

    /**
     *@param list Strokesのリスト
     *@return Strokesのリスト
     */
    public static List<HwStrokes> convertStrokesListFromNA(List<com.zenvitec.mazecapi.Strokes> list){
    	List<HwStrokes> strokesHWList = null;

    	if(list != null){
    		strokesHWList = new ArrayList<HwStrokes>();
        	Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> strokestyleconvertermap = new HashMap<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle>();
        	Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> strokeinkconvertermap = new HashMap<com.zenvitec.mazecapi.StrokeInk, StrokeInk>();
        	Map<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> strokepeninfoconvertermap = new HashMap<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo>();
    		for(com.zenvitec.mazecapi.Strokes strokes : list){
    			HwStrokes strokesHW = StrokeUtil.convertStrokesFromNA(strokes,strokestyleconvertermap,strokeinkconvertermap,strokepeninfoconvertermap);
    			strokesHWList.add(strokesHW);
    		}
    	}

    	return strokesHWList;
    }

	/**
	 *@param hss 本APIのストロークスコレクション
	 *@return 公開APIのストロークスコレクション
	 */
    protected static Strokes convertStrokesToNA(HwStrokes hss, Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokestyleconvertermap, Map<StrokeInk,com.zenvitec.mazecapi.StrokeInk> strokeinkconvertermap, Map<StrokePenInfo,com.zenvitec.mazecapi.StrokePenInfo> strokepeninfoconvertermap) {
    	// The public collection takes its guidelines through the constructor instead of a setter.
    	Strokes strokes = new Strokes(hss.topLine(), hss.baseLine());
        List<HwStroke> hss_strokes = hss.getStrokes();
        for (HwStroke hs : hss_strokes) {
        	Stroke stroke = StrokeUtil.convertStrokeToNA(hs, strokestyleconvertermap, strokeinkconvertermap, strokepeninfoconvertermap);
            strokes.addStroke(stroke);
        }
        // The source's bounds rectangle is passed straight to setOuterBounds; no new RectF is made
        // here, unlike the reverse direction.
        strokes.setOuterBounds(hss.outerBounds());
        return strokes;
    }

	/**
	 *@param strokes 公開APIのストロークスコレクション
	 *@return 本APIのストロークスコレクション
	 */
	protected static HwStrokes convertStrokesFromNA(Strokes strokes,
			Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> strokestyleconvertermap,
			Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> strokeinkconvertermap,
			Map<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> strokepeninfoconvertermap) {
		HwStrokes hwStrokes = new HwStrokes();
		hwStrokes.setGuidelinesWithTop(strokes.getTopLine(), strokes.getBaseLine());

		// The public collection is walked with its iterator, so strokes are added in iteration
		// order.
		Iterator<Stroke> iterator = strokes.iterator();
		while (iterator.hasNext()) {
			Stroke stroke = iterator.next();
			HwStroke hwStroke = convertStrokeFromNA(stroke, strokestyleconvertermap, strokeinkconvertermap, strokepeninfoconvertermap);
			hwStrokes.addStroke(hwStroke);
		}

		// A new RectF copies the bounds so the HwStrokes does not hold the public object's
		// rectangle.
		hwStrokes.setOuterBounds(new RectF(strokes.getOuterBounds()));

		return hwStrokes;
	}

	/**
	 *@param hs 本APIのストローク
	 *@return 公開APIのストローク
	 */
	protected static Stroke convertStrokeToNA(HwStroke hs, Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokestyleconvertermap, Map<StrokeInk,com.zenvitec.mazecapi.StrokeInk> strokeinkconvertermap, Map<StrokePenInfo,com.zenvitec.mazecapi.StrokePenInfo> strokepeninfoconvertermap) {
		Stroke stroke = new Stroke();
		// The public stroke receives the reduction delta, the points, and the segment and pen
		// attributes together in one setPoints call.
		stroke.setPoints(hs.getLineReduceDelta(), hs.points(), hs.getLineReduceSegmentAttr(), hs.getLineReducePenAttr());
        stroke.setStyle(convertStrokeStyleToNA(hs.getStrokeStyle(), strokestyleconvertermap, strokeinkconvertermap));
        stroke.setPenInfo(convertStrokePenInfoToNA(hs.getPenInfo(), strokepeninfoconvertermap));

		return stroke;
	}


	/**
	 *@param s 公開APIのストローク
	 *@return 本APIのストローク
	 */
	protected static HwStroke convertStrokeFromNA(Stroke s, Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> strokestyleconvertermap, Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> strokeinkconvertermap, Map<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> strokepeninfoconvertermap) {
		// Going back, only the style, points, segment attributes and pen info are set on the
		// HwStroke; the delta and pen attributes passed out by convertStrokeToNA are not read
		// here.
		HwStroke stroke = new HwStroke(convertStrokeStyleFromNA(s.getStyle(), strokestyleconvertermap, strokeinkconvertermap));
		stroke.setPoints(s.getPoints());
		stroke.setLineReduceSegmentAttr(s.getSegmentAttr());
        stroke.setPenInfo(convertStrokePenInfoFromNA(s.getPenInfo(), strokepeninfoconvertermap));
		return stroke;
	}

	/**
	 *@param strokeStyle 本APIのストロークスタイル
	 *@return 公開APIのストロークスタイル
	 */
	protected static com.zenvitec.mazecapi.StrokeStyle convertStrokeStyleToNA(StrokeStyle strokeStyle,  Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokestyleconvertermap, Map<StrokeInk,com.zenvitec.mazecapi.StrokeInk> strokeinkconvertermap) {
    	// A cache hit returns the earlier converted style unchanged, skipping every step below.
    	com.zenvitec.mazecapi.StrokeStyle strokeStyleNA = strokestyleconvertermap.get(strokeStyle);
    	if(strokeStyleNA == null){
    		strokeStyleNA = new com.zenvitec.mazecapi.StrokeStyle();
    		strokeStyleNA.setPenType(StrokeUtil.convertPenTypeToNA(strokeStyle.getPenType()));
    		strokeStyleNA.setInk(StrokeUtil.convertInkToNA(strokeStyle.getInk(), strokeinkconvertermap));
    		strokeStyleNA.setLineColor(strokeStyle.getLineColor());
    		strokeStyleNA.setLineWidthRatio((float)strokeStyle.getLineWidthRatio());
    		strokeStyleNA.setLineDash(StrokeUtil.convertLineDashToNA(strokeStyle.getLineDash()));
        	// The switch tests the source pen type before conversion; only calligraphy copies the
        	// angle, rate and paint type, and only fountain copies the fountain properties, while
        	// other pen types keep just the common fields.
        	switch(strokeStyle.getPenType()){
        	case StrokeConstants.PENTYPE_CALLIGRAPHY: // カリグラフィー
        		strokeStyleNA.setCalliAngle((float)strokeStyle.getCalliAngle());
        		strokeStyleNA.setCalliRate((float)strokeStyle.getCalliRate());
        		strokeStyleNA.setCalliPaintType(StrokeUtil.convertCalligraphicPaintTypeToNA(strokeStyle.getCalliPaintType()));
        		break;
        	case StrokeConstants.PENTYPE_FOUNTAIN: // ファウンテン
        		strokeStyleNA.setFountainProperties(StrokeUtil.convertFountainPropertiesToNA(strokeStyle.getFountainProperties()));
        		break;
        	default:
        		//nop
        		break;
        	}
        	// The style is cached only after all of its fields are filled, so a later hit gets a
        	// complete object.
        	strokestyleconvertermap.put(strokeStyle,strokeStyleNA);
    	}
    	return strokeStyleNA;
    }

	/**
	 *@param strokeStyleNA 公開APIのストロークスタイル
	 *@return 本APIのストロークスタイル
	 */
	protected static StrokeStyle convertStrokeStyleFromNA(com.zenvitec.mazecapi.StrokeStyle strokeStyleNA, Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> strokestyleconvertermap, Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> strokeinkconvertermap){
		StrokeStyle strokeStyle = strokestyleconvertermap.get(strokeStyleNA);
		if( strokeStyle == null){
	        // Here the pen type is converted first and the switch tests the converted value;
	        // anything other than calligraphy or fountain falls back to the standard style.
	        int penType = StrokeUtil.convertPenTypeFromNA(strokeStyleNA.getPenType());
	        StrokeInk ink = StrokeUtil.convertInkFromNA(strokeStyleNA.getInk(), strokeinkconvertermap);
			switch(penType){
	        case StrokeConstants.PENTYPE_CALLIGRAPHY: // カリグラフィー
	        	strokeStyle = StrokeStyle.calligraphyStyle(StrokeUtil.convertCalligraphicPaintTypeFromNA(strokeStyleNA.getCalliPaintType()), strokeStyleNA.getCalliAngle(), strokeStyleNA.getCalliRate(), strokeStyleNA.getLineColor(), strokeStyleNA.getLineWidthRatio(), ink);
	        	break;
	        case StrokeConstants.PENTYPE_FOUNTAIN: // ファウンテン
	        	strokeStyle = StrokeStyle.fountainStyle(strokeStyleNA.getLineColor(), strokeStyleNA.getLineWidthRatio(), ink, StrokeUtil.convertFountainPropertiesFromNA(strokeStyleNA.getFountainProperties()));
	        	break;
	        default:
	        	strokeStyle = StrokeStyle.standartStyle(strokeStyleNA.getLineColor(), strokeStyleNA.getLineWidthRatio(), ink);
	        	break;
	        }
			// Caching by the public style object means strokes sharing one public style also share
			// one converted StrokeStyle.
			strokestyleconvertermap.put(strokeStyleNA,strokeStyle);
		}
		return strokeStyle;
	}

	/**
	 *@param ink 本APIのストロークインク
	 *@return 公開APIのストロークインク
	 */
	protected static com.zenvitec.mazecapi.StrokeInk convertInkToNA(StrokeInk ink, Map<StrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeinkconvertermap) {
		// A null ink stays null; a non-null one is built once per cache and reused afterwards.
		com.zenvitec.mazecapi.StrokeInk ink_NA = null;
    	if(ink != null){
    		ink_NA = strokeinkconvertermap.get(ink);
    		if(ink_NA == null){
        		ink_NA = new com.zenvitec.mazecapi.StrokeInk(StrokeUtil.convertInkTypeToNA(ink.getType()), ink.getColors());
        		strokeinkconvertermap.put(ink, ink_NA);
    		}
    	}
    	return ink_NA;
    }

	/**
	 *@param ink 公開APIのストロークインク
	 *@return 本APIのストロークインク
	 */
	protected static StrokeInk convertInkFromNA(com.zenvitec.mazecapi.StrokeInk ink, Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> strokeinkconvertermap) {
		StrokeInk ink_HW = null;
    	if(ink != null){
    		ink_HW = strokeinkconvertermap.get(ink);
    		if(ink_HW == null){
        		// Only gradation ink is rebuilt; for any other type ink_HW stays null, nothing is
        		// cached, and each later lookup repeats this check.
        		int type = StrokeUtil.convertInkTypeFromNA(ink.getType());
        		// グラデーションインクのみ変換する
        		if(type == StrokeConstants.INKTYPE_GRADIATION){
        			int[] colors = ink.getColors();
        			// The gradation uses the first two colours only, so the colours array must
        			// hold at least two entries or indexing throws ArrayIndexOutOfBoundsException.
        			ink_HW = StrokeInk.strokeInkGradation(colors[0], colors[1]);
        			strokeinkconvertermap.put(ink, ink_HW);
        		}
    		}
    	}
    	return ink_HW;
    }

	/**
	 *@param dash 本APIのラインダッシュ
	 *@return 公開APIのラインダッシュ
	 */
	protected static float[] convertLineDashToNA(double[] dash) {
		// Null stays null; each double is narrowed to float, so values beyond float precision are
		// rounded, e.g. 0.1 becomes the nearest float 0.1f.
		float[] dash_NA = null;
		if(dash != null){
			dash_NA = new float[dash.length];
			for(int i=0;i<dash.length;i++){
				dash_NA[i] = (float)dash[i];
			}
		}
		return dash_NA;
	}

	/**
	 *@param dash 公開APIのラインダッシュ
	 *@return 本APIのラインダッシュ
	 */
	protected static double[] convertLineDashFromNA(float[] dash) {
		// Widening float to double is exact, so no value changes on this direction.
		double[] dash_HW = null;
		if(dash != null){
			dash_HW = new double[dash.length];
			for(int i=0;i<dash.length;i++){
				dash_HW[i] = dash[i];
			}
		}
		return dash_HW;
	}

	/**
	 *@param fountainProperties 本APIのファウンテン属性
	 *@return 公開APIのファウンテン属性
	 */
	protected static com.zenvitec.mazecapi.StrokeFountainProperties convertFountainPropertiesToNA(StrokeFountainProperties fountainProperties) {
		// Every value is passed positionally in a fixed begin, end and tail order, with stay and
		// run groups of three; a null argument throws NullPointerException at the first getter.
		return new com.zenvitec.mazecapi.StrokeFountainProperties(
				fountainProperties.getTrans(),
				fountainProperties.getBeginStay(),
				fountainProperties.getBeginStayRate(),
				fountainProperties.getBeginStayDelta(),
				fountainProperties.getBeginRun(),
				fountainProperties.getBeginRunRate(),
				fountainProperties.getBeginRunDelta(),
				fountainProperties.getEndStay(),
				fountainProperties.getEndStayRate(),
				fountainProperties.getEndStayDelta(),
				fountainProperties.getEndRun(),
				fountainProperties.getEndRunRate(),
				fountainProperties.getEndRunDelta(),
				fountainProperties.getTailStay(),
				fountainProperties.getTailStayRate(),
				fountainProperties.getTailStayDelta(),
				fountainProperties.getTailRun(),
				fountainProperties.getTailRunRate(),
				fountainProperties.getTailRunDelta()
			);
	}

	/**
	 *@param fountainPropertiesNA 公開APIのファウンテン属性
	 *@return 本APIのファウンテン属性
	 */
	protected static StrokeFountainProperties convertFountainPropertiesFromNA(com.zenvitec.mazecapi.StrokeFountainProperties fountainPropertiesNA) {
		// Mirrors the call above with the same 19 positional values, so the two orders must stay
		// identical for a round trip to keep each field in place.
		return new StrokeFountainProperties(
				fountainPropertiesNA.getTrans(),
				fountainPropertiesNA.getBeginStay(),
				fountainPropertiesNA.getBeginStayRate(),
				fountainPropertiesNA.getBeginStayDelta(),
				fountainPropertiesNA.getBeginRun(),
				fountainPropertiesNA.getBeginRunRate(),
				fountainPropertiesNA.getBeginRunDelta(),
				fountainPropertiesNA.getEndStay(),
				fountainPropertiesNA.getEndStayRate(),
				fountainPropertiesNA.getEndStayDelta(),
				fountainPropertiesNA.getEndRun(),
				fountainPropertiesNA.getEndRunRate(),
				fountainPropertiesNA.getEndRunDelta(),
				fountainPropertiesNA.getTailStay(),
				fountainPropertiesNA.getTailStayRate(),
				fountainPropertiesNA.getTailStayDelta(),
				fountainPropertiesNA.getTailRun(),
				fountainPropertiesNA.getTailRunRate(),
				fountainPropertiesNA.getTailRunDelta()
			);
	}

	/**
	 *@param hwPenInfo 本APIの手書きストローク用ペン情報オブジェクト
	 *@return 公開APIの手書きストローク用ペン情報オブジェクト
	 */
	protected static com.zenvitec.mazecapi.StrokePenInfo convertStrokePenInfoToNA(StrokePenInfo hwPenInfo, Map<StrokePenInfo,com.zenvitec.mazecapi.StrokePenInfo> strokepeninfoconvertermap) {
		// A null pen info stays null; otherwise the pen ID and ink ID build one public object per
		// distinct cached key.
		com.zenvitec.mazecapi.StrokePenInfo penInfo_NA = null;
    	if(hwPenInfo != null){
    		penInfo_NA = strokepeninfoconvertermap.get(hwPenInfo);
    		if(penInfo_NA == null){
    			penInfo_NA = new com.zenvitec.mazecapi.StrokePenInfo(hwPenInfo.getPenID(), hwPenInfo.getInkID());
        		strokepeninfoconvertermap.put(hwPenInfo, penInfo_NA);
    		}
    	}
    	return penInfo_NA;
    }

	/**
	 *@param penInfo 公開APIの手書きストローク用ペン情報オブジェクト
	 *@return 本APIの手書きストローク用ペン情報オブジェクト
	 */
	protected static StrokePenInfo convertStrokePenInfoFromNA(com.zenvitec.mazecapi.StrokePenInfo penInfo, Map<com.zenvitec.mazecapi.StrokePenInfo,StrokePenInfo> strokepeninfoconvertermap) {
		// Uses the factory createStrokePenInfo with the same pen ID and ink ID, caching the result
		// by the public object.
		StrokePenInfo hwPenInfo = null;
    	if(penInfo != null){
    		hwPenInfo = strokepeninfoconvertermap.get(penInfo);
    		if(hwPenInfo == null){
    			hwPenInfo = StrokePenInfo.createStrokePenInfo(penInfo.getPenID(), penInfo.getInkID());
        		strokepeninfoconvertermap.put(penInfo, hwPenInfo);
    		}
    	}
    	return hwPenInfo;
    }

	/**
	 *@param calliPaintType 本APIのカリグラフィーペイント種別
	 *@return 公開APIのカリグラフィーペイント種別
	 */
	protected static int convertCalligraphicPaintTypeToNA(int calliPaintType) {
		return 0;
	}

	/**
	 *@param calliPaintType 公開APIのカリグラフィーペイント種別
	 *@return 本APIのカリグラフィーペイント種別
	 */
	protected static int convertCalligraphicPaintTypeFromNA(int calliPaintType){
		return 0;
	}

	/**
	 *@param penType 本APIのペン種別
	 *@return 公開APIのペン種別
	 */
	protected static int convertPenTypeToNA(int penType) {
		// Pen types 3 and 4 pass through unchanged, and any other value becomes 2, e.g. 1 or 7
		// both map to 2.
		switch(penType){
		case 3:
			return 3;
		case 4:
			return 4;
		default:
			return 2;
		}
	}

	/**
	 *@param penType 公開APIのペン種別
	 *@return 本APIのペン種別
	 */
	protected static int convertPenTypeFromNA(int penType){
		// Same mapping as the outgoing direction, so 3 and 4 round-trip unchanged and every other
		// type comes back as 2.
		switch(penType){
		case 3:
			return 3;
		case 4:
			return 4;
		default:
			return 2;
		}
	}

	/**
	 *@param inkType 本APIのインク種別
	 *@return 公開APIのインク種別
	 */
	protected static int convertInkTypeToNA(int inkType) {
		// Ink types 2 and 3 pass through unchanged, and every other value becomes 1, e.g. 0 maps
		// to 1.
		switch(inkType){
		case 2:
			return 2;
		case 3:
			return 3;
		default:
			return 1;
		}
	}

	/**
	 *@param inkType 公開APIのインク種別
	 *@return 本APIのインク種別
	 */
	protected static int convertInkTypeFromNA(int inkType){
		// Same table in reverse, so a round trip keeps 2 and 3 and turns every other type into 1.
		switch(inkType){
		case 2:
			return 2;
		case 3:
			return 3;
		default:
			return 1;
		}
	}
}
