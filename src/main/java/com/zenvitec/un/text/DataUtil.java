/*
 * Converts the rich-text model between objects and the string-keyed maps and strings used to store
 * it, using the key names in KEY and the value strings in VALUE. Handwriting strokes go both ways:
 * createMMJEdRichTextHandwriteStrokes builds a map per stroke group, with a nested map for each
 * stroke, each stroke style and each fountain property set. makeHandwriteStrokesArray rebuilds the
 * objects from a list of such maps by walking the same chain in reverse. Text stroke attributes,
 * numbered-list kinds, ruled-line styles and unit border styles each have a writer and a reader,
 * and paragraph styles are written into a map the caller supplies. Colors are written as
 * "rgba(...)" or "#rrggbb" strings and read back from either form, while segment and pen attribute
 * bytes travel as two-digit hex strings.
 */
package com.zenvitec.un.text;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.HandwriteStroke;
import com.zenvitec.mazecclient.stroke.HandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeUtil;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.util.NtAuthorInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static constants and static methods, so it keeps no state between calls and its
 * conversions can be called in any order.
 */
public class DataUtil {
    
    /**
     * Style のキー
     */
    public static class KEY {
        /**
         * Keys written by putStyleOfMMJEdRichTextParagraph; author-info holds a nested map rather
         * than a single value.
         */
        public final static String PARAGRAPH_TEXT_ALIGN                     = "text-align";
        public final static String PARAGRAPH_PADDING_LEFT                   = "padding-left";
        public final static String PARAGRAPH_TEXT_INDENT                    = "text-indent";
        public final static String PARAGRAPH_PADDING_RIGHT                  = "padding-right";
        public final static String PARAGRAPH_LIST_TYPE                      = "list-type";
        public final static String PARAGRAPH_LIST_MARK                      = "list-mark";
        public final static String PARAGRAPH_LIST_LEVEL                     = "list-level";
        public final static String PARAGRAPH_LIST_STYLE_TYPE                = "list-style-type";
        public final static String PARAGRAPH_AUTHORINFO                     = "author-info";
        public final static String PARAGRAPH_TAG_ID                         = "tag-id"; 
        
        /**
         * Keys of a text stroke-attribute map, read by
         * createStrokeAttributesWithMMJEdRichTextWithStrokesPartStrokeAttributes and written by
         * createMMJEdRichTextWithStrokesPartStrokeAttributesItem; underline and line-through are
         * stored as the number 1 when set and left out otherwise.
         */
        public final static String FONT_SIZE                                = "font-size";
        public final static String COLOR                                    = "color";
        public final static String FONT_WEIGHT                              = "font-weight";
        public final static String ITALIC                                   = "italic";
        public final static String UNDERLINE                                = "underline";
        public final static String LINE_THROUGH                             = "line-through";
        public final static String BACKGROUND_COLOR                         = "backgroundColor";
        
        /**
         * Keys of the handwriting maps. makeHandwriteStrokesArray looks up m_yBaseLine,
         * m_yTopLine, m_handwriteStroke and m_bounds by literal strings equal to these constants,
         * so changing a constant's text changes what is written but not what that method reads.
         */
        public final static String M_POSITIONS_STR                          = "m_positionsStr";
        public final static String M_SEGMENT_ATTR                           = "m_segmentAttr";
        public final static String M_STROKESTYLE                            = "m_strokeStyle";
        public final static String M_BOUNDS                                 = "m_bounds";
        /**
         * Granularity, written as 64 for every stroke group and every stroke, and not read back by
         * the methods in this class.
         */
        public final static String M_GRANULARITY_TYPE                       = "g";
        /**
         * Holds a stroke's delta; createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke picks
         * its constructor by whether this entry is present.
         */
        public final static String M_DELTA                                  = "d";
        public final static String M_PEN_ATTR                               = "pa";
        public final static String M_Y_BASE_LINE                            = "m_yBaseLine";
        public final static String M_Y_TOP_LINE                             = "m_yTopLine";
        public final static String M_HANDWRITE_STROKE                       = "m_handwriteStroke";
        public final static String M_HANDWRITE_STROKES                      = "m_handwriteStrokes";
        public final static String M_STROKE_ATTRIBUTES                      = "m_strokeAttributes";
        
        /**
         * Keys inside a stroke-style map. Line color and width are present only for the standard,
         * calligraphy and fountain pens, the calli entries only for calligraphy, the ink entries
         * only when the style has ink, and fp only for a fountain pen with fountain properties.
         */
        public final static String SS_PENTYPE                               = "m_ssPenType";
        public final static String SS_LINECOLOR                             = "m_ssLineColor";
        public final static String SS_LINEWIDTH                             = "m_ssLineWidth";
        public final static String SS_INK_INKTYPE                           = "m_ssInkInkType";
        public final static String SS_INK_COLOR1                            = "m_ssInkColor1";
        public final static String SS_INK_COLOR2                            = "m_ssInkColor2";
        public final static String SS_CALLI_ANGLE                           = "m_ssCalliAngle";
        public final static String SS_CALLI_RATE                            = "m_ssCalliRate";
        public final static String SS_CALLI_PAINTTYPE                       = "m_ssCalliPaintType";
        public final static String SS_FOUNTAIN_PROP                         = "fp";
        /**
         * Keys inside the nested fp map: trans, followed by stay and run triples of value, rate
         * and delta for begin, end and tail, 19 entries in all, each both written and read.
         */
        public final static String FP_TRANS                                 = "trans";
        public final static String FP_BeginStay                             = "bs";
        public final static String FP_BeginStayRate                         = "bsr";
        public final static String FP_BeginStayDelta                        = "bsd";
        public final static String FP_BeginRun                              = "br";
        public final static String FP_BeginRunRate                          = "brr";
        public final static String FP_BeginRunDelta                         = "brd";
        public final static String FP_EndStay                               = "es";
        public final static String FP_EndStayRate                           = "esr";
        public final static String FP_EndStayDelta                          = "esd";
        public final static String FP_EndRun                                = "er";
        public final static String FP_EndRunRate                            = "err";
        public final static String FP_EndRunDelta                           = "erd";
        public final static String FP_TailStay                              = "ts";
        public final static String FP_TailStayRate                          = "tsr";
        public final static String FP_TailStayDelta                         = "tsd";
        public final static String FP_TailRun                               = "tr";
        public final static String FP_TailRunRate                           = "trr";
        public final static String FP_TailRunDelta                          = "trd";
    }
    
    /**
     * Value strings stored under the paragraph keys.
     */
    public static class VALUE {
        public final static String TEXT_ALIGN_RIGHT                         = "right";
        public final static String TEXT_ALIGN_LEFT                          = "left";
        public final static String TEXT_ALIGN_CENTER                        = "center";
        /**
         * Written for any alignment other than Left, Centering and Right.
         */
        public final static String TEXT_ALIGN_DEFAULT                       = "default";
        
        /**
         * Values of list-type: numbered lists write ol, bulleted lists write ul.
         */
        public final static String PARAGRAPH_LIST_NUMBERED                  = "ol";
        public final static String PARAGRAPH_LIST_BULLETED                  = "ul";
        /**
         * Values of list-style-type for numbered lists; decimal-period is also the result for a
         * null or unknown string and for any kind without its own case.
         */
        public final static String PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PERIOD          = "decimal-period";
        public final static String PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PARENTHESIS    = "decimal-parenthesis";
        public final static String PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_RIGHT_PARENTHESIS = "decimal-right-parenthesis";
        public final static String PARAGRAPH_LIST_STYLE_TYPE_LOWER_LATIN          = "lower-latin";
        public final static String PARAGRAPH_LIST_STYLE_TYPE_UPPER_LATIN          = "upper-latin";
        
    }
    
    /**
     * Lowercase hex triple that drops alpha, so argb(128, 255, 128, 0) is written as "#ff8000";
     * its seven characters are what createUIColorWithCSSColorString tests for.
     */
    private static final String FORMAT_COLOR_VALUE    = "#%02x%02x%02x";
    /**
     * Each channel as a fraction of 255 with three decimals, alpha last.
     */
    private static final String FORMAT_RGBA_COLOR_VALUE    = "rgba(%4.3f, %4.3f, %4.3f, %4.3f)";
    
    /**
     * Goes through the "#rrggbb" form, so the component's alpha is not kept.
     */
    public static String createCSSColorStringFromMMJEdColorComponent( ColorComponent inColor )
    {
        return createCSSColorStringFromUIColor( inColor.getUIColor());
    }
    /**
     * CSS の色文字列 (#rrggbb または rgba(...)) から色を作る。
     * どちらの形式でもない場合は defValue を返す。
     */
    public static Integer createUIColorWithCSSColorString( String cssColorStr,Integer defValue )
    {
        // A null string returns defValue unchanged.
        if( null!=cssColorStr )
        {
            // A seven-character string is read as a lead character plus three hex pairs, with
            // alpha fixed at 255, so "#ff8000" gives argb(255, 255, 128, 0). A string of any other
            // length that does not start with rgba falls through to return defValue.
            if( 7==cssColorStr.length())
            {
                // #{2桁計6文字のR}{2桁計6文字のG}{2桁計6文字のB}
                defValue = Color.argb(0xff,
                            Integer.parseInt( cssColorStr.substring( 1, 3 ), 16 ),
                            Integer.parseInt( cssColorStr.substring( 3, 5 ), 16 ),
                            Integer.parseInt( cssColorStr.substring( 5, 7 ), 16 ));
            }
            else if( cssColorStr.startsWith( "rgba" ))
            {
                // rgba(0.000, 0.000, 0.000, 1.000)
                defValue = createUIColorFromCSSRgbaColorString( cssColorStr );
            }
        }
        
        return defValue;
    }
    
    /**
     * Returns null for a null or unrecognized string, so callers can tell a missing color from
     * black; the background-color branch of the stroke-attribute reader relies on this.
     */
    public static Integer createUIColorWithCSSColorString( String cssColorStr )
    {
        return createUIColorWithCSSColorString( cssColorStr,null );
    }
    
    /**
     * Parses "rgba(r, g, b, a)" with each component in 0..1 and scales it to 0..255, so
     * "rgba(1.000, 0.500, 0.000, 1.000)" gives argb(255, 255, 128, 0).
     */
    private static Integer createUIColorFromCSSRgbaColorString( String cssColorStr )
    {
        // Each component starts at 1.0 and the catch resets only r, g and b; a is assigned last,
        // so it is still 1.0 whenever parsing fails, and any failure yields opaque white,
        // argb(255, 255, 255, 255).
        float r = 1.0f;
        float g = 1.0f;
        float b = 1.0f;
        float a = 1.0f;
        
        try
        {
            // Walks the text between "(" and ")" by commas; Float.parseFloat ignores the space
            // after each comma, so the form written by createCSSRgbaColorStringFromUIColor parses.
            // A missing comma makes indexOf return -1 and substring throw, which the catch
            // handles.
            int cur = cssColorStr.indexOf( "(" )+1;
            int next = cssColorStr.indexOf( ",", cur );
            r = Float.parseFloat( cssColorStr.substring( cur, next ));
            cur = next+1;
            next = cssColorStr.indexOf( ",", cur );
            g = Float.parseFloat( cssColorStr.substring( cur, next ));
            cur = next+1;
            next = cssColorStr.indexOf( ",", cur );
            b = Float.parseFloat( cssColorStr.substring( cur, next ));
            cur = next+1;
            next = cssColorStr.indexOf( ")", cur );
            a = Float.parseFloat( cssColorStr.substring( cur, next ));
        }
        catch( Exception ex )
        {
            r = 1.0f;
            g = 1.0f;
            b = 1.0f;
        }
        
        // Values above 1.0 are capped at 255. Values are not clamped from below, and each value
        // is rounded to the nearest integer, so 0.5 becomes 128.
        return Color.argb( Math.round( Math.min( a*255.0f,255.0f)),
                    Math.round( Math.min( r*255.0f,255.0f)),
                    Math.round( Math.min( g*255.0f,255.0f)),
                    Math.round( Math.min( b*255.0f, 255.0f )));
    }
    
    public static String createCSSColorStringFromUIColor( int color )
    {
        // Alpha is dropped; reading the result back gives the same red, green and blue at full
        // opacity.
        return String.format( FORMAT_COLOR_VALUE, Color.red( color ),Color.green( color ), Color.blue( color ));
    }
    /**
     * Writes each channel divided by 255 with three decimals, for example opaque pure red becomes
     * "rgba(1.000, 0.000, 0.000, 1.000)". Reading it back rounds, so each channel comes back
     * as it was written.
     */
    public static String createCSSRgbaColorStringFromUIColor( int color )
    {
        // Locale.US keeps the decimal separator a period; with a comma separator the reader, which
        // splits fields on commas, would take the numbers apart wrongly.
        return String.format( Locale.US, FORMAT_RGBA_COLOR_VALUE, Color.red( color )/255.0f, Color.green( color )/255.0f, Color.blue( color )/255.0f, Color.alpha( color )/255.0f );
    }
    
    public static String createParagraphNumberedListKindString( ParagraphStyle.NumberedListKind inValue )
    {
        // Starts at decimal-period, so ArabicNumeralsAndPeriod and any kind without a case below
        // keep it. A null kind throws NullPointerException at the switch, as switching on a null
        // enum does.
        String styleStr = VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PERIOD;
        switch( inValue )
        {
        case ArabicNumeralsWithRightParenthesis:
            styleStr = VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_RIGHT_PARENTHESIS;
            break;
        case ArabicNumeralsWithParenthesis:
            styleStr = VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PARENTHESIS;
            break;
        case Alphabet:
            styleStr = VALUE.PARAGRAPH_LIST_STYLE_TYPE_LOWER_LATIN;
            break;
        case AlphabetCapital:
            styleStr = VALUE.PARAGRAPH_LIST_STYLE_TYPE_UPPER_LATIN;
            break;
        default:
            break;
        }
        
        return styleStr;
    }
    
    public static ParagraphStyle.NumberedListKind createParagraphNumberedListKindFromString( String inValue )
    {
        ParagraphStyle.NumberedListKind kind = ParagraphStyle.NumberedListKind.ArabicNumeralsAndPeriod;
        
        // Matching is exact and case-sensitive; null, decimal-period and any unknown string all
        // give ArabicNumeralsAndPeriod, so each of the five named kinds survives a trip through
        // both list-kind methods.
        if( null==inValue ) return kind;
        
        if( inValue.equals( VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_RIGHT_PARENTHESIS ))
        {
            kind = ParagraphStyle.NumberedListKind.ArabicNumeralsWithRightParenthesis;
        }
        else if( inValue.equals( VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PARENTHESIS ))
        {
            kind = ParagraphStyle.NumberedListKind.ArabicNumeralsWithParenthesis;
        }
        else if( inValue.equals( VALUE.PARAGRAPH_LIST_STYLE_TYPE_LOWER_LATIN ))
        {
            kind = ParagraphStyle.NumberedListKind.Alphabet;
        }
        else if( inValue.equals( VALUE.PARAGRAPH_LIST_STYLE_TYPE_UPPER_LATIN ))
        {
            kind = ParagraphStyle.NumberedListKind.AlphabetCapital;
        }
        
        return kind;
    }
    
    /**
     * Adds entries to the caller's map and never removes any, so keys left by an earlier call on
     * the same map stay when this style lacks them. text-align is always written; indents, list
     * data, tag id and author info only when set.
     */
    public static void putStyleOfMMJEdRichTextParagraph( ParagraphStyle inParagStyle, Map<String, Object> paragraphStyleDic )
    {
        String str_align = null;
        switch( inParagStyle.getAlign())
        {
        case Left:
            str_align = DataUtil.VALUE.TEXT_ALIGN_LEFT;
            break;
        case Centering:
            str_align = DataUtil.VALUE.TEXT_ALIGN_CENTER;
            break;
        case Right:
            str_align = DataUtil.VALUE.TEXT_ALIGN_RIGHT;
            break;
        // Any alignment other than Left, Centering and Right is written as default.
        default:
            str_align = DataUtil.VALUE.TEXT_ALIGN_DEFAULT;
            break;
        }
        if( null!=str_align ) paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_TEXT_ALIGN, str_align );
        // Either the left indent or the left indent for lines after the first must be non-zero.
        // padding-left holds the indent for later lines, and text-indent holds the first-line
        // offset relative to it, for example 3.0 and 1.0 give "1.0" and "2.0em".
        if( 0.0f!=inParagStyle.getLeftIndent() || 0.0f!=inParagStyle.getLeftIndentExcept1stLine())
        {
            paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_PADDING_LEFT, String.format( "%.1f",inParagStyle.getLeftIndentExcept1stLine()));
            paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_TEXT_INDENT, String.format( "%.1fem",inParagStyle.getLeftIndent()-inParagStyle.getLeftIndentExcept1stLine()));
        }
        // The right indent uses the same one-decimal form without em, for example 2.0 is written
        // as "2.0", and a zero right indent writes nothing.
        if( 0.0f!=inParagStyle.getRightIndent())
            paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_PADDING_RIGHT, String.format( "%.1f",inParagStyle.getRightIndent()));
        // A NoList paragraph writes no list type, style, mark or level, whatever values those
        // properties hold.
        if( ParagraphStyle.ListKind.NoList!=inParagStyle.getListKind())
        {
            switch( inParagStyle.getListKind())
            {
            case NumberedList:
                paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_LIST_TYPE, DataUtil.VALUE.PARAGRAPH_LIST_NUMBERED );
                // The numbered-list kind becomes list-style-type, for example AlphabetCapital
                // gives upper-latin.
                paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_LIST_STYLE_TYPE, createParagraphNumberedListKindString( inParagStyle.getNumberedListKind())); 
                break;
            case BulletedList:
                paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_LIST_TYPE, DataUtil.VALUE.PARAGRAPH_LIST_BULLETED );
                // A bulleted list writes list-mark only when it has a bullet string; a numbered
                // list never writes one.
                String bulletStr = inParagStyle.getBulletedChar();
                if( null!=bulletStr ) paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_LIST_MARK, bulletStr );
                break;
            default:
                break;
            }
            
            // Level 0 is left out, and other levels are written as decimal strings, so level 2
            // becomes "2".
            if( 0!=inParagStyle.getListLevel())
                paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_LIST_LEVEL, String.valueOf( inParagStyle.getListLevel()));
        }
        if( null!=inParagStyle.getTagId() )
            paragraphStyleDic.put( DataUtil.KEY.PARAGRAPH_TAG_ID, inParagStyle.getTagId());
        
        // Author info is encoded by NtAuthorInfoUtil into its own map and nested under author-info
        // only when that map has at least one entry.
        if( null!=inParagStyle.getAuthorInfo()) {
        	Map<String, Object> authorInfoDic = NtAuthorInfoUtil.encodeToJSONDictionary(inParagStyle.getAuthorInfo()); 
        	if( authorInfoDic.size()>0 ) {
        		paragraphStyleDic.put(KEY.PARAGRAPH_AUTHORINFO, authorInfoDic);
        	}
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    /**
     * MMJEdRichTextHandwriteStrokes の辞書の Array -> {@link IHandwriteStrokes} の Array
     * @param mmjEdRichTextHandwriteStrokesArray MMJEdRichTextHandwriteStrokes の辞書の Array
     * @return 変換された Array (引数が null なら null)
     */
    @SuppressWarnings("unchecked")
    public static List<IHandwriteStrokes> makeHandwriteStrokesArray( List<Object> mmjEdRichTextHandwriteStrokesArray )
    {
        // Null input gives null rather than an empty list, and an empty input gives an empty list.
        List<IHandwriteStrokes> strokesArray = null;
        if( null!=mmjEdRichTextHandwriteStrokesArray )
        {
            strokesArray = new ArrayList<IHandwriteStrokes>();
            
            // Each element must be a map holding numeric m_yBaseLine and m_yTopLine, a list of
            // stroke maps under m_handwriteStroke and a four-number m_bounds list, since none of
            // these lookups has a fallback and a missing entry throws.
            for( Map<String,Object> item : (List<Map<String,Object>>)(List<?>)mmjEdRichTextHandwriteStrokesArray )
            {
                float yBase = ((Number)item.get("m_yBaseLine")).floatValue();
                float yTop = ((Number)item.get("m_yTopLine")).floatValue();
                // The constructor takes the top line first and the base line second, the reverse
                // of the order in which they are read above.
                HandwriteStrokes strokes = new HandwriteStrokes( yTop, yBase );
                for( Map<String,Object> stroke : (List<Map<String,Object>>)item.get("m_handwriteStroke") )
                {
                    // Strokes are added in list order, the same order in which
                    // createMMJEdRichTextHandwriteStrokes writes them by index.
                    strokes.addStroke( createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke( stroke ));
                }
                // The writer stores left, top, width and height, so right and bottom are
                // computed by adding the width and height to left and top.
                List<?> bounds = (List<?>)item.get("m_bounds");
                float bLeft = ((Number)bounds.get(0)).floatValue();
                float bTop = ((Number)bounds.get(1)).floatValue();
                // For example, a stored list [10, 20, 30, 40] gives RectF(10, 20, 40, 60).
                strokes.setOuterBounds( new RectF( bLeft, bTop, bLeft+((Number)bounds.get(2)).floatValue(), bTop+((Number)bounds.get(3)).floatValue()));
                strokesArray.add( strokes );
            }
        }
        return strokesArray;
    }
    
    /**
     * Rebuilds one stroke: points from the encoded position string, style from the nested style
     * map, and segment and pen attribute bytes from their hex strings. The m_bounds and g entries
     * that the writer also stores for each stroke are not read here.
     */
    private static HandwriteStroke createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke( Map<String,Object> mmjEdRichTextHandwriteStroke )
    {
        List<PointF> points = StrokeUtil.decodeToPointsFromString((String) mmjEdRichTextHandwriteStroke.get(KEY.M_POSITIONS_STR));
        IStrokeStyle strokeStyle = createStrokeStyleFromDictionary((Map<String, Object>) mmjEdRichTextHandwriteStroke.get(KEY.M_STROKESTYLE));
        List<Byte> segmentAttr = null;
        Object segmentAttrObj = mmjEdRichTextHandwriteStroke.get( KEY.M_SEGMENT_ATTR );
        // Segment attributes are decoded only when there is at least one point and the entry
        // exists; otherwise null goes to the constructor.
        if( points.size()>0 && null!=segmentAttrObj ) segmentAttr = decodeFromHexidecimal((String) segmentAttrObj);
        
        Object deltaObj = mmjEdRichTextHandwriteStroke.get( KEY.M_DELTA );
        List<Byte> penAttr = null;
        Object pobj = mmjEdRichTextHandwriteStroke.get( KEY.M_PEN_ATTR );
        // Pen attributes follow the same rule as the segment attributes.
        if( points.size()>0 && null!=pobj ) penAttr = decodeFromHexidecimal((String) pobj);
        
        if( null!=deltaObj )
            return new HandwriteStroke( points, segmentAttr, penAttr, strokeStyle, null, com.zenvitec.cm.CmUtils.toDouble(deltaObj).doubleValue());
        
        return new HandwriteStroke( points, segmentAttr, null, strokeStyle, null );
    }
    
    /**
     * @param strokeStyleDic StrokeStyleのプロパティを持ったDictionary
     * @return StrokeStyle
     */
    private static IStrokeStyle createStrokeStyleFromDictionary( Map<String, Object> strokeStyleDic )
    {
        // The pen type is stored as its 16-bit value and must be present. Only standard,
        // calligraphy and fountain pens read a line color and width; other pen types keep black
        // and 0.
        StrokePenType penType             = StrokePenType.valueOf( ((Number)strokeStyleDic.get( KEY.SS_PENTYPE)).shortValue());
        
        float lineWidth                = 0;
        Integer deflineColor = Color.BLACK;
        int lineColor = Color.BLACK;
        if(  penType==StrokePenType.STANDARD ||
             penType==StrokePenType.CALLIGRAPHY ||
             penType==StrokePenType.FOUNTAIN )
        {
            // An absent or unrecognized color string gives black through the default, so intValue
            // never meets null here.
            lineColor = createUIColorWithCSSColorString((String) strokeStyleDic.get(KEY.SS_LINECOLOR),deflineColor).intValue();
        }
        if(  penType==StrokePenType.STANDARD ||
             penType==StrokePenType.CALLIGRAPHY ||
             penType==StrokePenType.FOUNTAIN )
        {
            // The width must be present for these pen types, as it is unboxed without a fallback.
            lineWidth = ((Number) strokeStyleDic.get( KEY.SS_LINEWIDTH)).floatValue();
        }
        
        float calliAngle        = 0;
        float calliRate            = 0;
        CalligraphyPaintType calliPaintType = CalligraphyPaintType.DEFAULT;
        // Angle, rate and paint type are read only for calligraphy and must all be present then;
        // other pens keep 0, 0 and DEFAULT, which only the calligraphy style constructor takes.
        if( penType==StrokePenType.CALLIGRAPHY )
        {
            calliAngle         = ((Number) strokeStyleDic.get( KEY.SS_CALLI_ANGLE)).floatValue();
            calliRate        = ((Number) strokeStyleDic.get( KEY.SS_CALLI_RATE)).floatValue();
            calliPaintType     = CalligraphyPaintType.valueOf( ((Number) strokeStyleDic.get( KEY.SS_CALLI_PAINTTYPE)).shortValue());
        }
        
        IStrokeInk strokeInk = null;
        Integer defStrokeColor = Color.BLACK;
        
        // Ink is optional, and with no ink type the style gets null ink. Both ink colors fall back
        // to black when absent or unreadable, and PLAIN reads only the first color.
        Object strokeInkType = strokeStyleDic.get( KEY.SS_INK_INKTYPE );
        if( null!=strokeInkType )
        {
            StrokeInkType inkType = StrokeInkType.valueOf( ((Number) strokeInkType).shortValue());
            int c1 = createUIColorWithCSSColorString((String) strokeStyleDic.get( KEY.SS_INK_COLOR1 ),defStrokeColor);
            switch( inkType )
            {
            case PLAIN:
                strokeInk = StrokeInk.strokeInkPlain( c1 );
                break;
            case GRADIATION:
                strokeInk = StrokeInk.strokeInkGradation(c1,createUIColorWithCSSColorString((String) strokeStyleDic.get( KEY.SS_INK_COLOR2 ),defStrokeColor));
                break;
            case CUBIC2SURFACE:
                strokeInk = StrokeInk.strokeInkCubic2Surface(c1,createUIColorWithCSSColorString((String) strokeStyleDic.get( KEY.SS_INK_COLOR2 ),defStrokeColor));
                break;
            // An ink type without a case here leaves the ink null.
            default:
                break;
            }
        }
        
        IFountainProperties fp = null;
        // Fountain properties are read only for a fountain pen and only when fp is present;
        // otherwise the fountain style gets null.
        if( penType==StrokePenType.FOUNTAIN )
        {
            Object fobj = strokeStyleDic.get( KEY.SS_FOUNTAIN_PROP );
            if( null!=fobj ) fp = createFontainPropFromDic((Map<String, Object>) fobj);
        }
        
        IStrokeStyle strokeStyle = null;
        // Any pen type other than the three named cases returns a null style.
        switch( penType ) {
        case STANDARD:
            strokeStyle =  StrokeStyle.standartStyle( lineColor, lineWidth, strokeInk );
            break;
        case CALLIGRAPHY:
            strokeStyle =  StrokeStyle.calligraphyStyle( calliPaintType, calliAngle, calliRate, lineColor, lineWidth, strokeInk );
            break;
        case FOUNTAIN:
            strokeStyle =  StrokeStyle.fountainStyle( lineColor, lineWidth, strokeInk, fp );
            break;
        default:
            break;
        }
        
        return strokeStyle;
    
    }
    //--------------------------------------------------------------------------------------------------------------
    private static IFountainProperties createFontainPropFromDic( Map<String, Object> dic )
    {
        // Arguments follow the key order that createFountainPropDic writes: trans, then value,
        // rate and delta triples for begin stay, begin run, end stay, end run, tail stay and tail
        // run. Swapping two arguments would silently exchange those properties.
        FountainProperties fp    = new FountainProperties( 
                                        CmUtils.toDouble(dic.get(KEY.FP_TRANS)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_BeginStay)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_BeginStayRate)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_BeginStayDelta)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_BeginRun)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_BeginRunRate)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_BeginRunDelta)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_EndStay)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_EndStayRate)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_EndStayDelta)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_EndRun)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_EndRunRate)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_EndRunDelta)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_TailStay)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_TailStayRate)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_TailStayDelta)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_TailRun)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_TailRunRate)).doubleValue(),
                                        CmUtils.toDouble(dic.get(KEY.FP_TailRunDelta)).doubleValue());
        
        return fp;
    }
    
    //========================================================================================================================================================
    public static StrokeAttributes createStrokeAttributesWithMMJEdRichTextWithStrokesPartStrokeAttributes( Map<String,Object> inStrokesAttr )
    {
        // Every key is optional and no setter is called for an absent one, so the result carries
        // only the attributes the map holds.
        MutableStrokeAttributes attr = new MutableStrokeAttributes();
        
        Object fsObj = inStrokesAttr.get( KEY.FONT_SIZE );
        if( null!=fsObj ) attr.setFontSize(((Number)fsObj).floatValue());
        
        Object cObj = inStrokesAttr.get( KEY.COLOR );
        if( null!=cObj )
        {
            // A present but unreadable color string still sets a color, falling back to black.
            int color = createUIColorWithCSSColorString((String) cObj,Color.BLACK);
            attr.setColor( new ColorComponent( color ));
        }
        Object bObj = inStrokesAttr.get( KEY.FONT_WEIGHT );
        if( null!=bObj )
        {
            attr.setFontWeight( ((Number)bObj).intValue() );
        }
        
        Object uObj = inStrokesAttr.get( KEY.UNDERLINE );
        // Only a non-zero number turns these flags on; 0 or an absent key leaves the setter
        // uncalled, so neither flag is set to false here.
        if( null!=uObj && 0!=(((Number)uObj).intValue()) ) attr.setUnderline( true );
        Object sObj = inStrokesAttr.get( KEY.LINE_THROUGH );
        if( null!=sObj && 0!=(((Number)sObj).intValue()) ) attr.setStrikeout(true);
        Object bgcObj = inStrokesAttr.get( KEY.BACKGROUND_COLOR );
        if( null!=bgcObj )
        {
            // The background uses the overload without a default, so an unreadable string sets no
            // background rather than black, unlike the text color above.
            Integer bgcolor = DataUtil.createUIColorWithCSSColorString((String) bgcObj );
            if( bgcolor!=null ) {
                ColorComponent cc = new ColorComponent(bgcolor); 
                attr.setBackgroundColor(cc);
            }
        }
        return attr;
    }
    //========================================================================================================================================================
    public static Map<String, Object> createMMJEdRichTextHandwriteStrokes( IHandwriteStrokes strokes )
    {
        // The result holds the outer bounds, the base and top lines, the granularity and a list of
        // per-stroke maps, the layout makeHandwriteStrokesArray reads back.
        Map<String, Object> handwriteStrokes = new HashMap<String, Object>();
        
        // bounds
        List<Float> bounds = new ArrayList<Float>(4);
        // Bounds become left, top, width and height, for example RectF(10, 20, 40, 60) is stored
        // as [10, 20, 30, 40].
        RectF bb = strokes.getBounds();
        bounds.add( Float.valueOf( bb.left)); bounds.add( Float.valueOf( bb.top) );
        bounds.add( Float.valueOf( bb.width())); bounds.add( Float.valueOf(bb.height()));
        
        handwriteStrokes.put( KEY.M_BOUNDS, bounds );
        
        // yBaseLine
        handwriteStrokes.put( KEY.M_Y_BASE_LINE, strokes.getBaseLine());
        // yTopLine
        handwriteStrokes.put( KEY.M_Y_TOP_LINE, strokes.getTopLine());
        
        // Granularity は常に 64
        handwriteStrokes.put( KEY.M_GRANULARITY_TYPE, 64 );
        
        // Strokes are written in index order so the reader restores the same order.
        List<Map<String,Object>> strokeList = new ArrayList<Map<String,Object>>(strokes.getCountOfStroke());
        for( int i=0,nCount=strokes.getCountOfStroke();i<nCount;i++ )
        {
            IHandwriteStroke src = strokes.getStrokeAt( i );
            strokeList.add( createMMJEdRichTextHandwriteStroke( src ));
        }
        handwriteStrokes.put( KEY.M_HANDWRITE_STROKE, strokeList );
        
        return handwriteStrokes;
    }
    
    private static Map<String,Object> createMMJEdRichTextHandwriteStroke( IHandwriteStroke stroke )
    {
        // Builds one stroke map: encoded points, the nested style map, the stroke's own bounds,
        // granularity 64, optional hex attribute strings and the delta.
        Map<String, Object> item = new HashMap<String, Object>();
        
        item.put( KEY.M_POSITIONS_STR, StrokeUtil.encodeToStringFromPoints( stroke.getPoints() ));
        item.put( KEY.M_STROKESTYLE, createStrokeStyleDictionary( stroke.getStyle()));
        
        List<Float> bounds = new ArrayList<Float>(4);
        RectF bb = stroke.getBounds();
        bounds.add( Float.valueOf( bb.left)); bounds.add( Float.valueOf( bb.top) );
        bounds.add( Float.valueOf( bb.width())); bounds.add( Float.valueOf(bb.height()));
        
        item.put( KEY.M_BOUNDS, bounds );
        
        // Granularity は常に 64
        item.put( KEY.M_GRANULARITY_TYPE, 64 );
        
        // Segment attributes are written only when there are points and at least one attribute
        // byte, matching the reader, which decodes them only when there are points;
        // encodeToHexidecimal returns null only for a null list, which the check on its result
        // covers.
        if( stroke.getPoints().size()>0 && stroke.getSegmentAttr().size()>0 )
        {
            String segmentAttrStr = encodeToHexidecimal( stroke.getSegmentAttr());
            if( null!=segmentAttrStr ) item.put( KEY.M_SEGMENT_ATTR,segmentAttrStr );
        }
        
        // The d entry is put for every stroke; the reader passes the pen attributes on only when
        // this entry is non-null.
        item.put( KEY.M_DELTA, stroke.getDelta());
        // Pen attributes are written whenever there is at least one point and the list is not
        // null.
        if( stroke.getPoints().size()>0 )
        {
            String pastr = encodeToHexidecimal( stroke.getPenAttr());
            if( null!=pastr ) item.put( KEY.M_PEN_ATTR,pastr );
        }
        return item;
    }
    

    /**
     * Writes the entries createStrokeStyleFromDictionary reads, under the same pen-type
     * conditions.
     */
    private static Map<String,Object> createStrokeStyleDictionary( IStrokeStyle strokeStyle )
    {
        Map<String,Object> strokeDic = new HashMap<String,Object>();
        
        StrokePenType penType = strokeStyle.getPenType();
        // Pen type, and below the calligraphy paint type, are stored as boxed Short values,
        // matching the shortValue reads on the other side.
        strokeDic.put( KEY.SS_PENTYPE, Short.valueOf( penType.getInt16Value()));
        
        if(  penType==StrokePenType.STANDARD ||
             penType==StrokePenType.CALLIGRAPHY ||
             penType==StrokePenType.FOUNTAIN )
        {
            // Colors use the rgba form so alpha survives, which the "#rrggbb" form would drop.
            strokeDic.put( KEY.SS_LINECOLOR,createCSSRgbaColorStringFromUIColor( strokeStyle.getLineColor()));
        }
        if(  penType==StrokePenType.STANDARD ||
             penType==StrokePenType.CALLIGRAPHY ||
             penType==StrokePenType.FOUNTAIN )
        {
            // The value stored is getLineWidthRatio, which the reader passes back as the line
            // width.
            strokeDic.put( KEY.SS_LINEWIDTH, Float.valueOf(strokeStyle.getLineWidthRatio()));
        }
        
        if( penType==StrokePenType.CALLIGRAPHY )
        {
            strokeDic.put( KEY.SS_CALLI_ANGLE, Float.valueOf(strokeStyle.getCalliAngle()));
            strokeDic.put( KEY.SS_CALLI_RATE, Float.valueOf(strokeStyle.getCalliRate()));
            strokeDic.put( KEY.SS_CALLI_PAINTTYPE, Short.valueOf( strokeStyle.getCalliPaintType().getInt16Value()));
        }
        
        // stroke ink
        if( null!=strokeStyle.getInk())
        {
            StrokeInkType inkType = strokeStyle.getInk().getType();
            strokeDic.put( KEY.SS_INK_INKTYPE, Short.valueOf( inkType.getInt16Value()));
            
            // GRADIATION stores its start and end colors and CUBIC2SURFACE its main and sub
            // colors, as color1 and color2.
            switch( inkType )
            {
            case PLAIN:
                strokeDic.put( KEY.SS_INK_COLOR1,createCSSRgbaColorStringFromUIColor( strokeStyle.getInk().getColor()));
                break;
            case GRADIATION:
                strokeDic.put( KEY.SS_INK_COLOR1,createCSSRgbaColorStringFromUIColor( strokeStyle.getInk().getGradationStartColor()));
                strokeDic.put( KEY.SS_INK_COLOR2,createCSSRgbaColorStringFromUIColor( strokeStyle.getInk().getGradationEndColor()));
                break;
            case CUBIC2SURFACE:
                strokeDic.put( KEY.SS_INK_COLOR1,createCSSRgbaColorStringFromUIColor( strokeStyle.getInk().getCubic2SurfaceMainColor()));
                strokeDic.put( KEY.SS_INK_COLOR2,createCSSRgbaColorStringFromUIColor( strokeStyle.getInk().getCubic2SurfaceSubColor()));
                break;
            default:
                break;
            }
        }
        //==============================================================================================================================
        
        
        // fountain
        if( penType==StrokePenType.FOUNTAIN && null!=strokeStyle.getFountainProperties() )
        {
            strokeDic.put( KEY.SS_FOUNTAIN_PROP, createFountainPropDic( strokeStyle.getFountainProperties()));
        }
         
        return strokeDic;
    }
    
    private static Map<String,Object> createFountainPropDic( IFountainProperties prop )
    {
        // Writes all 19 fountain values under the keys createFontainPropFromDic reads.
        Map<String, Object> dic = new HashMap<String, Object>();
        dic.put( KEY.FP_TRANS,prop.getTrans());
        dic.put( KEY.FP_BeginStay,prop.getBeginStay());
        dic.put( KEY.FP_BeginStayRate,prop.getBeginStayRate());
        dic.put( KEY.FP_BeginStayDelta,prop.getBeginStayDelta());
        dic.put( KEY.FP_BeginRun,prop.getBeginRun());
        dic.put( KEY.FP_BeginRunRate,prop.getBeginRunRate());
        dic.put( KEY.FP_BeginRunDelta,prop.getBeginRunDelta());
        dic.put( KEY.FP_EndStay, prop.getEndStay());
        dic.put( KEY.FP_EndStayRate,prop.getEndStayRate());
        dic.put( KEY.FP_EndStayDelta,prop.getEndStayDelta());
        dic.put( KEY.FP_EndRun,prop.getEndRun());
        dic.put( KEY.FP_EndRunRate,prop.getEndRunRate());
        dic.put( KEY.FP_EndRunDelta,prop.getEndRunDelta());
        
        dic.put( KEY.FP_TailStay, prop.getTailStay());
        dic.put( KEY.FP_TailStayRate,prop.getTailStayRate());
        dic.put( KEY.FP_TailStayDelta,prop.getTailStayDelta());
        dic.put( KEY.FP_TailRun,prop.getTailRun());
        dic.put( KEY.FP_TailRunRate,prop.getTailRunRate());
        dic.put( KEY.FP_TailRunDelta,prop.getTailRunDelta());
        
        return dic;
    }
    
    public static Map<String, Object> createMMJEdRichTextWithStrokesPartStrokeAttributesItem( StrokeAttributes inAttr )
    {
        // Writes only the attributes whose use flag or boolean is set, the inverse of the
        // stroke-attribute reader; colors use the rgba form so alpha is kept, and underline and
        // strikeout become the number 1.
        Map<String, Object> item = new HashMap<String, Object>();
        
        if( inAttr.isUseFontSize()) item.put( KEY.FONT_SIZE, Float.valueOf(inAttr.getFontSize()));
        if( inAttr.isUseColor()) item.put( KEY.COLOR, DataUtil.createCSSRgbaColorStringFromUIColor( inAttr.getColor().getUIColor()));
        if( inAttr.isUseFontWeight()) item.put( KEY.FONT_WEIGHT, Integer.valueOf( inAttr.getFontWeight()));
        if( inAttr.isUnderline())     item.put( KEY.UNDERLINE, Integer.valueOf( 1 ));
        if( inAttr.isStrikeout() )  item.put( KEY.LINE_THROUGH, Integer.valueOf( 1 ));
        if( inAttr.isUseBackgroundColor()) {
        	item.put( KEY.BACKGROUND_COLOR, DataUtil.createCSSRgbaColorStringFromUIColor( inAttr.getBackgroundColor().getUIColor()));
        }
        return item;
    }
    
/*-------------------------------------------------------------------------------------------------*/
    
    /**
     * 各バイトを2桁の16進数で表す文字列として返す。
     * @param data バイト列 (null なら null を返す)
     */
    private static String encodeToHexidecimal( List<Byte> data )
    {
        // Null input gives null, which is the only case in which the result is null.
        String rtn = null;
        if( null!=data )
        {
            int size = data.size();
            StringBuilder sb = new StringBuilder( size*2);
            
            for( Byte b : data )
            {
                // %02x on a Byte treats negative values as unsigned, so (byte)-1 is written as
                // "ff" and 10 as "0a"; every byte takes exactly two characters, which is why the
                // builder is sized at twice the count.
                sb.append( String.format("%02x", b));
            }
            rtn = sb.toString(); 
        }
        
        return rtn;
    }
    
    private static List<Byte>  decodeFromHexidecimal( String srcStr )
    {
        // Reads two characters at a time as a hex byte; srcStr must not be null, and both callers
        // check the entry before calling.
        List<Byte> data = new ArrayList<Byte>( srcStr.length()/2);
        
        int off = 0; 
        // The loop needs a full pair, so an odd trailing character is ignored: "abc" gives the
        // single byte 0xab.
        while( off+1<srcStr.length())
        {
            int b = 0;
            b = Integer.parseInt(srcStr.substring(off,off+2),16);
            // byteValue keeps the low eight bits, so "ff" (255) becomes -1, undoing the unsigned
            // form written by encodeToHexidecimal.
            data.add( Byte.valueOf( Integer.valueOf( b ).byteValue()));
            off +=2;
        }
        
        return data;
    }
    //********************************************************************************************************************
    private static final String VALUE_RULEDLINE_STYLE_NONE = "none";
    private static final String VALUE_RULEDLINE_STYLE_L10 = "line10";
    private static final String VALUE_RULEDLINE_STYLE_L11 = "line11";
    private static final String VALUE_RULEDLINE_STYLE_L12 = "line12";
    private static final String VALUE_RULEDLINE_STYLE_L13 = "line13";
    private static final String VALUE_RULEDLINE_STYLE_L14 = "line14";
    private static final String VALUE_RULEDLINE_STYLE_L15 = "line15";
    private static final String VALUE_RULEDLINE_STYLE_L16 = "line16";
    private static final String VALUE_RULEDLINE_STYLE_L17 = "line17";
    private static final String VALUE_RULEDLINE_STYLE_L20 = "line20";
    private static final String VALUE_RULEDLINE_STYLE_L22 = "line22";

    /**
     * Each listed ruled-line style maps to its fixed string, and the return after the switch gives
     * "none" to any constant not listed. A null style throws at the switch.
     */
    public static String createRuledLineStyleString(RuledLineStyle ruledLineStyle) {
        switch(ruledLineStyle){
        case None:
            return VALUE_RULEDLINE_STYLE_NONE;
        case L10:
            return VALUE_RULEDLINE_STYLE_L10;
        case L11:
            return VALUE_RULEDLINE_STYLE_L11;
        case L12:
            return VALUE_RULEDLINE_STYLE_L12;
        case L13:
            return VALUE_RULEDLINE_STYLE_L13;
        case L14:
            return VALUE_RULEDLINE_STYLE_L14;
        case L15:
            return VALUE_RULEDLINE_STYLE_L15;
        case L16:
            return VALUE_RULEDLINE_STYLE_L16;
        case L17:
            return VALUE_RULEDLINE_STYLE_L17;
        case L20:
            return VALUE_RULEDLINE_STYLE_L20;
        case L22:
            return VALUE_RULEDLINE_STYLE_L22;
        }
        return VALUE_RULEDLINE_STYLE_NONE;
    }

    public static RuledLineStyle createRuledLineStyleFromString(String stringKey) {
        RuledLineStyle ruledLineStyle = RuledLineStyle.None;

        // stringKey must not be null, since equals is called on it; "none" and any unknown string
        // give None.
        if(stringKey.equals(VALUE_RULEDLINE_STYLE_L10)){
            ruledLineStyle = RuledLineStyle.L10;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L11)){
            ruledLineStyle = RuledLineStyle.L11;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L12)){
            ruledLineStyle = RuledLineStyle.L12;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L13)){
            ruledLineStyle = RuledLineStyle.L13;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L14)){
            ruledLineStyle = RuledLineStyle.L14;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L15)){
            ruledLineStyle = RuledLineStyle.L15;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L16)){
            ruledLineStyle = RuledLineStyle.L16;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L17)){
            ruledLineStyle = RuledLineStyle.L17;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L20)){
            ruledLineStyle = RuledLineStyle.L20;
        } else if(stringKey.equals(VALUE_RULEDLINE_STYLE_L22)){
            ruledLineStyle = RuledLineStyle.L22;
        }

        return ruledLineStyle;
    }
    //********************************************************************************************************************
    private static final String VALUE_UNIT_BORDER_STYLE_NONE = "none";
    private static final String VALUE_UNIT_BORDER_STYLE_1 = "unitBorder1";
    private static final String VALUE_UNIT_BORDER_STYLE_2 = "unitBorder2";
    private static final String VALUE_UNIT_BORDER_STYLE_3 = "unitBorder3";
    private static final String VALUE_UNIT_BORDER_STYLE_4 = "unitBorder4";
    private static final String VALUE_UNIT_BORDER_STYLE_5 = "unitBorder5";
    private static final String VALUE_UNIT_BORDER_STYLE_6 = "unitBorder6";
    private static final String VALUE_UNIT_BORDER_STYLE_7 = "unitBorder7";

    /**
     * Each listed border style maps to its fixed string, and anything not listed reaches the
     * return after the switch and gives "none".
     */
    public static String createTextUnitBorderStyleString(UnitBorderStyle borderStyle) {
        switch(borderStyle){
        case None:
            return VALUE_UNIT_BORDER_STYLE_NONE;
        case Style1:
            return VALUE_UNIT_BORDER_STYLE_1;
        case Style2:
            return VALUE_UNIT_BORDER_STYLE_2;
        case Style3:
            return VALUE_UNIT_BORDER_STYLE_3;
        case Style4:
            return VALUE_UNIT_BORDER_STYLE_4;
        case Style5:
            return VALUE_UNIT_BORDER_STYLE_5;
        case Style6:
            return VALUE_UNIT_BORDER_STYLE_6;
        case Style7:
            return VALUE_UNIT_BORDER_STYLE_7;
        }
        
        return VALUE_UNIT_BORDER_STYLE_NONE;
    }

    public static UnitBorderStyle createBorderStyleFromString(String unitBorderStyleString) {

        UnitBorderStyle unitBorderStyle = UnitBorderStyle.None;
        // Unlike createRuledLineStyleFromString, a null string is accepted and gives None, as do
        // "none" and any unknown string.
        if(unitBorderStyleString != null)
        {
            if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_1)){
                unitBorderStyle = UnitBorderStyle.Style1;
            } else if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_2)){
                unitBorderStyle = UnitBorderStyle.Style2;
            } else if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_3)){
                unitBorderStyle = UnitBorderStyle.Style3;
            } else if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_4)){
                unitBorderStyle = UnitBorderStyle.Style4;
            } else if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_5)){
                unitBorderStyle = UnitBorderStyle.Style5;
            } else if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_6)){
                unitBorderStyle = UnitBorderStyle.Style6;
            } else if(unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_7)){
                unitBorderStyle = UnitBorderStyle.Style7;
            }                
        }

        return unitBorderStyle;
    }
}
