/*
 * Converts handwriting data between the mazecapi types (Strokes, Stroke, StrokeStyle, StrokeInk,
 * StrokePenInfo, StrokeFountainProperties) and this package's IHandwriteStrokes family, and packs
 * point lists into a char string and back. The list and per-Strokes converters walk each stroke
 * and pass its style, ink and pen info to smaller converters. These share three caller-supplied
 * maps, so equal source objects (by equals/hashCode) are converted once and the result instance is
 * reused across all strokes of one call. Integer codes for pen type, ink type and calligraphy
 * paint type map to enums, and unknown codes fall back to a default member.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazecapi.Stroke;
import com.zenvitec.mazecapi.StrokeFountainProperties;
import com.zenvitec.mazecapi.Strokes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrokeUtil {

	/**
	 * Chunk size in chars for encoding; it is even, so the two-chars-per-point counter hits it
	 * exactly and the flush check can use equality.
	 */
	private static final int MAX_STROKE_ENCODE_BUF = 2048;

	/**
	 * Packs each in-range point as two chars (x then y) offset by 32768; an empty list yields an
	 * empty string.
	 */
	public static String encodeToStringFromPoints(List<PointF> points) {

		StringBuilder builder = new StringBuilder(points.size() * 2);
		// Points are staged here and appended to the builder in chunks, so the array never holds
		// more than MAX_STROKE_ENCODE_BUF chars.
		char[] encodeBuf = new char[MAX_STROKE_ENCODE_BUF + 1];
		int encodeStat = 0;
		int size = points.size();
		for (int i = 0; i < size; ++i) {
			PointF point = points.get(i);
			// out-of-range coordinates are marked with '\uffff' and skipped
			char pointX = (point.x < -20480.0 || 20479.0F < point.x) ? '\uffff' : (char) ((int) point.x + 32768);
			char pointY = (point.y < -20480.0 || 20479.0F < point.y) ? '\uffff' : (char) ((int) point.y + 32768);
			if (pointX != '\uffff' && pointY != '\uffff') {
				encodeBuf[encodeStat + 0] = pointX;
				encodeBuf[encodeStat + 1] = pointY;
				encodeStat += 2;
			}

			// Flushes on a full chunk or on the last index, even when that last point was skipped,
			// so no staged pair is lost.
			if (encodeStat == MAX_STROKE_ENCODE_BUF || i == size - 1) {
				builder.append(encodeBuf, 0, encodeStat);
				encodeStat = 0;
			}
		}

		return builder.toString();
	}

	/**
	 * Reverses encodeToStringFromPoints: every char pair becomes one point with 32768 subtracted,
	 * so a stored 32778 becomes x=10.0; fractions dropped by the encoder are not restored.
	 */
	public static List<PointF> decodeToPointsFromString(String encStr) {

		List<PointF> points = new ArrayList<PointF>();
		// Runs length/2 times, so with an odd length the trailing char is ignored; each pass reads
		// the first two chars and then cuts them off the front.
		for (int i = encStr.length() / 2; i > 0; --i) {

			char pointX = encStr.charAt(0);
			char pointY = encStr.charAt(1);
			points.add(new PointF(pointX - 32768, pointY - 32768));

			encStr = encStr.substring(2);
		}

		return points;
	}

	/**
	 * Returns null for a null list, otherwise one converted entry per source in the same order.
	 */
	public static List<IHandwriteStrokes> convertStrokesListFromNA(List<Strokes> naStrokesList) {

		List<IHandwriteStrokes> handwriteStrokesList = null;
		if (naStrokesList != null) {
			handwriteStrokesList = new ArrayList<IHandwriteStrokes>();
			// One set of caches serves the whole list, so a style, ink or pen info equal across
			// several Strokes maps to one shared converted object.
			Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> styleConvMap = new HashMap<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle>();
			Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> inkConvMap = new HashMap<com.zenvitec.mazecapi.StrokeInk, IStrokeInk>();
			Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> penInfoConvMap = new HashMap<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo>();

			for (Strokes src : naStrokesList) {
				handwriteStrokesList.add(convertStrokesFromNA(src, styleConvMap, inkConvMap, penInfoConvMap));
			}
		}

		return handwriteStrokesList;
	}

	public static List<Strokes> convertStrokesListToNA(List<IHandwriteStrokes> handwriteStrokesList) {

		List<Strokes> naStrokesList = null;
		if (handwriteStrokesList != null) {
			naStrokesList = new ArrayList<Strokes>();
			Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> styleConvMap = new HashMap<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle>();
			Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkConvMap = new HashMap<IStrokeInk, com.zenvitec.mazecapi.StrokeInk>();
			Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> penInfoConvMap = new HashMap<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo>();

			for (IHandwriteStrokes src : handwriteStrokesList) {
				naStrokesList.add(convertStrokesToNA(src, styleConvMap, inkConvMap, penInfoConvMap));
			}
		}

		return naStrokesList;
	}

	/**
	 * Copies top and base line, converts each stroke in iteration order, then sets the outer
	 * bounds.
	 */
	protected static HandwriteStrokes convertStrokesFromNA(Strokes src,
			Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> styleConvMap,
			Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> inkConvMap,
			Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> penInfoConvMap) {

		HandwriteStrokes dst = new HandwriteStrokes(src.getTopLine(), src.getBaseLine());
		for (Stroke srcStrk : src) {
			dst.addStroke(convertStrokeFromNA(srcStrk, styleConvMap, inkConvMap, penInfoConvMap));
		}
		// Wraps the source bounds in a new RectF so the result owns its own rectangle.
		dst.setOuterBounds(new RectF(src.getOuterBounds()));
		return dst;
	}

	/**
	 * Uses fresh caches, so nothing is shared with other calls; use the list variant to share
	 * converted styles across several Strokes.
	 */
	public static Strokes convertStrokesToNA(IHandwriteStrokes src) {

		return convertStrokesToNA(src, new HashMap<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle>(),
				new HashMap<IStrokeInk, com.zenvitec.mazecapi.StrokeInk>(),
				new HashMap<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo>());
	}

	protected static Strokes convertStrokesToNA(IHandwriteStrokes src,
			Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> styleConvMap,
			Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkConvMap,
			Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> penInfoConvMap) {
		Strokes dst = new Strokes(src.getTopLine(), src.getBaseLine());
		for (IHandwriteStroke srcStrk : src) {
			dst.addStroke(convertStrokeToNA(srcStrk, styleConvMap, inkConvMap, penInfoConvMap));
		}
		// The destination's outer bounds are taken from getBounds of the source, not from a
		// separately stored outer rectangle.
		dst.setOuterBounds(src.getBounds());
		return dst;
	}

	protected static HandwriteStroke convertStrokeFromNA(Stroke src,
			Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> styleConvMap,
			Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> inkConvMap,
			Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> penInfoConvMap) {

		// Points, segment and pen attributes and delta are handed over as returned by the source;
		// only style and pen info go through the cached converters.
		return new HandwriteStroke(src.getPoints(), src.getSegmentAttr(), src.getPenAttr(),
				convertStrokeStyleFromNA(src.getStyle(), styleConvMap, inkConvMap),
				convertStrokePenInfoFromNA(src.getPenInfo(), penInfoConvMap),
				src.getDelta());
	}

	protected static Stroke convertStrokeToNA(IHandwriteStroke src,
			Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> styleConvMap,
			Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkConvMap,
			Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> penInfoConvMap) {

		Stroke stroke = new Stroke();
		// Delta is passed first here, matching the argument order setPoints takes, unlike the
		// HandwriteStroke constructor where it comes last.
		stroke.setPoints(src.getDelta(), src.getPoints(), src.getSegmentAttr(), src.getPenAttr());
		stroke.setStyle(convertStrokeStyleToNA(src.getStyle(), styleConvMap, inkConvMap));
		stroke.setPenInfo(convertStrokePenInfoToNA(src.getPenInfo(), penInfoConvMap));

		return stroke;
	}

	/**
	 * Looks the source style up in the cache first; on a miss builds the matching style type and
	 * stores it.
	 */
	protected static IStrokeStyle convertStrokeStyleFromNA(com.zenvitec.mazecapi.StrokeStyle src,
			Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> styleConvMap,
			Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> inkConvMap) {

		IStrokeStyle dst = styleConvMap.get(src);
		if (dst == null) {
			StrokePenType type = convertPenTypeFromNA(src.getPenType());
			IStrokeInk ink = convertInkFromNA(src.getInk(), inkConvMap);
			// convertPenTypeFromNA only returns STANDARD, CALLIGRAPHY or FOUNTAIN, so the NONE
			// label and the default branch are not reached from this path.
			switch (type) {
			case STANDARD:
			case NONE:
				dst = StrokeStyle.standartStyle(src.getLineColor(), src.getLineWidthRatio(), ink);
				break;
			case CALLIGRAPHY:
				dst = StrokeStyle.calligraphyStyle(convertCalligraphicPaintTypeFromNA(src.getCalliPaintType()), src.getCalliAngle(), src.getCalliRate(), src.getLineColor(), src.getLineWidthRatio(), ink);
				break;
			case FOUNTAIN:
				dst = StrokeStyle.fountainStyle(src.getLineColor(), src.getLineWidthRatio(), ink, convertFountainPropFromNA(src.getFountainProperties()));
				break;
			default:
				// どれにも該当しない
				break;
			}
			// Stored even if dst stayed null; a null entry reads back as a miss, so that style
			// would be converted again on the next lookup.
			styleConvMap.put(src, dst);
		}

		return dst;
	}

	protected static com.zenvitec.mazecapi.StrokeStyle convertStrokeStyleToNA(IStrokeStyle src,
			Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> styleConvMap,
			Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkConvMap) {

		com.zenvitec.mazecapi.StrokeStyle dst = styleConvMap.get(src);
		if (dst == null) {
			dst = new com.zenvitec.mazecapi.StrokeStyle();

			dst.setPenType(convertPenTypeToNA(src.getPenType()));
			dst.setInk(convertInkToNA(src.getInk(), inkConvMap));
			dst.setLineColor(src.getLineColor());
			dst.setLineWidthRatio(src.getLineWidthRatio());

			// Calligraphy fields are copied only for CALLIGRAPHY, and fountain properties only for
			// FOUNTAIN with a non-null value; other fields keep whatever a new StrokeStyle holds.
			if (src.getPenType() == StrokePenType.CALLIGRAPHY) {
				dst.setCalliAngle(src.getCalliAngle());
				dst.setCalliRate(src.getCalliRate());
				dst.setCalliPaintType(convertCalligraphicPaintTypeToNA(src.getCalliPaintType()));
			} else if (src.getPenType() == StrokePenType.FOUNTAIN) {
				IFountainProperties fountainProperties = src.getFountainProperties();
				if (fountainProperties != null) {
					dst.setFountainProperties(convertFountainPropToNA(fountainProperties));
				}
			}
			styleConvMap.put(src, dst);
		}

		return dst;
	}

	/**
	 * Maps 3 and 4 to their pen types and every other code, including ones from unknown sources,
	 * to STANDARD.
	 */
	protected static StrokePenType convertPenTypeFromNA(int type) {
		if (type == 3) {
			return StrokePenType.CALLIGRAPHY;
		}
		else if (type == 4) {
			return StrokePenType.FOUNTAIN;
		}
		return StrokePenType.STANDARD;
	}

	/**
	 * Inverse of convertPenTypeFromNA; STANDARD, NONE and anything else become 2, so a source code
	 * other than 2, 3 or 4 comes back as 2 after a round trip.
	 */
	protected static int convertPenTypeToNA(StrokePenType type) {
		if (type == StrokePenType.CALLIGRAPHY) {
			return 3;
		}
		else if (type == StrokePenType.FOUNTAIN) {
			return 4;
		}
		return 2;
	}

	/**
	 * Returns null for null ink; otherwise converts once per distinct ink and reuses the cached
	 * result.
	 */
	protected static IStrokeInk convertInkFromNA(com.zenvitec.mazecapi.StrokeInk src,
			Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> inkConvMap) {

		IStrokeInk dst = null;
		if (src != null) {
			dst = inkConvMap.get(src);
			if (dst == null) {
				StrokeInkType type = convertInkTypeFromNA(src.getType());
				int colors[] = src.getColors();
				// PLAIN reads only colors[0], the other two types read colors[0] and colors[1], so
				// the source array must be at least that long.
				switch (type) {
				case PLAIN:
					dst = StrokeInk.strokeInkPlain(colors[0]);
					break;
				case GRADIATION:
					dst = StrokeInk.strokeInkGradation(colors[0], colors[1]);
					break;
				case CUBIC2SURFACE:
					dst = StrokeInk.strokeInkCubic2Surface(colors[0], colors[1]);
					break;
				default:
					// どれにも該当しない
					break;
				}
				inkConvMap.put(src, dst);
			}
		}

		return dst;
	}

	protected static com.zenvitec.mazecapi.StrokeInk convertInkToNA(IStrokeInk src,
			Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkConvMap) {

		com.zenvitec.mazecapi.StrokeInk dst = null;
		if (src != null) {
			dst = inkConvMap.get(src);
			if (dst == null) {
				// Type is mapped and the colors array is passed as returned by getColors.
				dst = new com.zenvitec.mazecapi.StrokeInk(convertInkTypeToNA(src.getType()), src.getColors());
				inkConvMap.put(src, dst);
			}
		}

		return dst;
	}

	/**
	 * The default label sits above PLAIN, so any unrecognised code falls through to PLAIN.
	 */
	protected static StrokeInkType convertInkTypeFromNA(int type) {
		switch(type) {
		default:
		case com.zenvitec.mazecapi.StrokeInk.TYPE_PLAIN:
			return StrokeInkType.PLAIN;
		case com.zenvitec.mazecapi.StrokeInk.TYPE_GRADIATION:
			return StrokeInkType.GRADIATION;
		case com.zenvitec.mazecapi.StrokeInk.TYPE_CUBIC2SURFACE:
			return StrokeInkType.CUBIC2SURFACE;
		}
	}

	protected static int convertInkTypeToNA(StrokeInkType type) {
		switch(type) {
		// Falls through to PLAIN, so any other enum value is written as TYPE_PLAIN.
		default:
		case PLAIN:
			return com.zenvitec.mazecapi.StrokeInk.TYPE_PLAIN;
		case GRADIATION:
			return com.zenvitec.mazecapi.StrokeInk.TYPE_GRADIATION;
		case CUBIC2SURFACE:
			return com.zenvitec.mazecapi.StrokeInk.TYPE_CUBIC2SURFACE;
		}
	}

	/**
	 * Codes 0, 1 and 2 map in order; any other code becomes DEFAULT.
	 */
	protected static CalligraphyPaintType convertCalligraphicPaintTypeFromNA(int type) {
		switch(type) {
		default:
		case 0:
			return CalligraphyPaintType.DEFAULT;
		case 1:
			return CalligraphyPaintType.GRADATION;
		case 2:
			return CalligraphyPaintType.CUBIC;
		}
	}

	protected static int convertCalligraphicPaintTypeToNA(CalligraphyPaintType type) {
		switch(type) {
		default:
		case DEFAULT:
			return 0;
		case GRADATION:
			return 1;
		case CUBIC:
			return 2;
		}
	}

	/**
	 * Returns null for null pen info; otherwise copies pen ID and ink ID once per distinct source
	 * and caches the result.
	 */
	protected static IStrokePenInfo convertStrokePenInfoFromNA(com.zenvitec.mazecapi.StrokePenInfo penInfo,
			Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> penInfoConvMap) {

		IStrokePenInfo dst = null;
		if (penInfo != null) {
			dst = penInfoConvMap.get(penInfo);
			if (dst == null) {
				dst = new StrokePenInfo(penInfo.getPenID(), penInfo.getInkID());
				penInfoConvMap.put(penInfo, dst);
			}
		}

		return dst;
	}

	protected static com.zenvitec.mazecapi.StrokePenInfo convertStrokePenInfoToNA(IStrokePenInfo penInfo,
			Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> penInfoConvMap) {

		com.zenvitec.mazecapi.StrokePenInfo dst = null;
		if (penInfo != null) {
			dst = penInfoConvMap.get(penInfo);
			if (dst == null) {
				dst = new com.zenvitec.mazecapi.StrokePenInfo(penInfo.getPenID(), penInfo.getInkID());
				penInfoConvMap.put(penInfo, dst);
			}
		}

		return dst;
	}

	/**
	 * Copies all 19 values positionally (trans, then stay and run, each with rate and delta, for
	 * begin, end and tail), so the constructor parameter order must match this getter order.
	 */
	protected static IFountainProperties convertFountainPropFromNA(StrokeFountainProperties src) {
		return new FountainProperties(
				src.getTrans(),
				src.getBeginStay(),
				src.getBeginStayRate(),
				src.getBeginStayDelta(),
				src.getBeginRun(),
				src.getBeginRunRate(),
				src.getBeginRunDelta(),
				src.getEndStay(),
				src.getEndStayRate(),
				src.getEndStayDelta(),
				src.getEndRun(),
				src.getEndRunRate(),
				src.getEndRunDelta(),
				src.getTailStay(),
				src.getTailStayRate(),
				src.getTailStayDelta(),
				src.getTailRun(),
				src.getTailRunRate(),
				src.getTailRunDelta());
	}

	/**
	 * Same positional copy in the other direction; changing either constructor's parameter order
	 * silently swaps values.
	 */
	protected static StrokeFountainProperties convertFountainPropToNA(IFountainProperties src) {
		return new StrokeFountainProperties(
				src.getTrans(),
				src.getBeginStay(),
				src.getBeginStayRate(),
				src.getBeginStayDelta(),
				src.getBeginRun(),
				src.getBeginRunRate(),
				src.getBeginRunDelta(),
				src.getEndStay(),
				src.getEndStayRate(),
				src.getEndStayDelta(),
				src.getEndRun(),
				src.getEndRunRate(),
				src.getEndRunDelta(),
				src.getTailStay(),
				src.getTailStayRate(),
				src.getTailStayDelta(),
				src.getTailRun(),
				src.getTailRunRate(),
				src.getTailRunDelta());
	}

}
