/*
 * Holds the stroke and fill settings of a simple pen: line cap, line join, miter limit, dash
 * pattern, fill type, fill colors and fill alpha. Each setting lives in a field and is mirrored
 * into the style's model under short keys through DrAcModel. init_ reads the model and fills the
 * fields through the private update methods. Public setters skip unchanged values, then call an
 * update method to normalize the field and a save method to write it back, deleting the key when
 * the value is the default. applyTo pushes the settings onto a Path or Graphics. Fill type and
 * fill colors are kept in step, so an empty color list forces FillType.NONE and NONE empties the
 * list.
 */
package com.zenvitec.un.draw2.library.style.pen;

import android.graphics.Color;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.List;

public class DrStSimplePenStyle extends DrStPenStyle {
    
    /**
     * Integer codes stored under key "c"; updateLineCap maps them to LineCap, and saveLineCap maps
     * back, leaving ROUND out of the model.
     */
    protected static final int LINE_CAP_ROUND    = 0;
    protected static final int LINE_CAP_SQUARE    = 1;
    protected static final int LINE_CAP_BUTT    = 2;
   
    /**
     * Integer codes stored under key "j"; updateLineJoin and saveLineJoin convert in the same way,
     * with ROUND left out of the model.
     */
    protected static final int LINE_JOIN_ROUND  = 0;
    protected static final int LINE_JOIN_MITER  = 1;
    protected static final int LINE_JOIN_BEVEL = 2;    
    
    /*!
     * @brief 塗り念定タイプ
     */
    public enum FillType implements EnumUtil.UnordinalEnum{
        /*! @brief 塗り無し. */
        NONE(0),
        /*! @brief ベタ塗り. */
        STANDARD(1),
        /*! @brief グラデーション・上下. m_fillColorsの1つ目の要素が上、2つ目の要素が下のグラデーション色になる. */
        GRADATION_TOP_BOTTOM(2),
        /*! @brief グラデーション・左右. m_fillColorsの1つ目の要素が左、2つ目の要素が右のグラデーション色になる. */
        GRADATION_LEFT_RIGHT(3),
        /*! @brief グラデーション・左上→右下. m_fillColorsの1つ目の要素が左上、2つ目の要素が右下のグラデーション色になる. */
        GRADATION_LEFTTOP_RIGHTBOTTOM(4),
        /*! @brief グラデーション・右上→左下. m_fillColorsの1つ目の要素が右上、2つ目の要素が左下のグラデーション色になる. */
        GRADATION_RIGHTTOP_LEFTBOTTOM(5);
        
        /**
         * The number persisted under "ft" and returned by intValue, so it stays fixed even if the
         * constants are reordered.
         */
        private final int _value;
        private FillType(int aValue) { _value = aValue; }         
		@Override
        public int intValue(){ return _value; }
    }

    /*! @brief モデルキー "c"
     @discussion DrAcModelでの線の先端のプロパティキー名。<br>
     キー名"c"の値は LINE_CAP_ROUND / LINE_CAP_SQUARE / LINE_CAP_BUTT のいずれか。
     */
    protected static final String MODEL_PROPERTY_LINE_CAP = "c";


    /*! @brief モデルキー "j"
     @discussion DrAcModelでの線の結合のプロパティキー名。<br>
     キー名"j"の値は LINE_JOIN_ROUND / LINE_JOIN_MITER / LINE_JOIN_BEVEL のいずれか。
     */
    protected static final String MODEL_PROPERTY_LINE_JOIN = "j";

    /*! @brief モデルキー "m"
     @discussion DrAcModelでの線の結合の角度設定のプロパティキー名。<br>
     線の結合方法の線分のなす角度を指定する。
     */
    protected static final String MODEL_PROPERTY_MITER_LIMIT = "m";

    /*! @brief モデルキー "d"
     @discussion DrAcModelでの破線及び破線間隔のプロパティキー名。<br>
     キー名"d"の値は数値の配列。
     */
    protected static final String MODEL_PROPERTY_LINE_DASH = "d";


    /*! @brief モデルキー "ft"
     @discussion DrAcModelでの塗り潰し方式のプロパティキー名。<br>
     キー名"ft"の値は FillType のいずれか。
     */
    protected static final String MODEL_PROPERTY_FILL_TYPE = "ft";

    /*! @brief モデルキー "fc"
     @discussion DrAcModelでの塗り潰し色の配列のプロパティキー名。<br>
     キー名"fc"の値は、HEX色文字列の配列。
     */
    protected static final String MODEL_PROPERTY_FILL_COLORS = "fc";

    /*! @brief モデルキー "fa"
     @discussion DrAcModelでの塗り潰しのアルファのプロパティキー名。<br>
     ex. fa = 0.9;
     */
    protected static final String MODEL_PROPERTY_FILL_ALPHA = "fa";


    
    private LineCap m_lineCap;
    private LineJoin m_lineJoin;
    private float m_miterLimit;
    /**
     * Own copy of the dash pattern, or null for a solid line; m_lineDashArray is a float[] cache
     * of it that lineDashUpdated rebuilds, and it is null when the list is null or empty.
     */
    private List<? extends Number> m_lineDash;
    private float[] m_lineDashArray = null;
    private FillType m_fillType;
    /**
     * After init_ this is never null, because updateFillColors swaps null for an empty list; most
     * methods below index or size it without a null check.
     */
    private List<Integer> m_fillColors;
    /**
     * Kept within 0..1 by updateFillAlpha.
     */
    private float m_fillAlpha;

    // For Override
   
    @Override
    protected boolean init_() {
        // The base style must initialize first; on failure nothing below runs and the fields stay
        // unset.
        if ( !super.init_() ){
            DrUtLogger.error(0, null );
            return (false);
        }
        
        // Defaults used when there is no model: round cap, round join, zero miter limit, no dash,
        // no fill.
        int lineCap = 0;
        int lineJoin = 0;
        float miterLimit = 0.0f;
        List<? extends Number> lineDash = null;
        FillType fillType = FillType.NONE;
        List<Integer> fillColors = null;
        float fillAlpha = 0.0f;
        if(model() != null){
	        lineCap = DrAcModel.intPropertyForName( MODEL_PROPERTY_LINE_CAP, 0, this.model() );
	        lineJoin = DrAcModel.intPropertyForName(    MODEL_PROPERTY_LINE_JOIN, 0, this.model() );
	        // A missing "m" reads as 10.0, the same value saveMiterLimit treats as default and
	        // removes.
	        miterLimit = DrAcModel.floatPropertyForName( MODEL_PROPERTY_MITER_LIMIT, 10.0f, this.model() );
	        lineDash = DrAcModel.numberArrayPropertyForName( MODEL_PROPERTY_LINE_DASH, this.model() );
	        fillType = DrAcModel.intPropertyForName( MODEL_PROPERTY_FILL_TYPE, fillType, this.model() );
	        List<String> hexStrings = DrAcModel.stringArrayPropertyForName( MODEL_PROPERTY_FILL_COLORS, this.model() );
	        // The current form of "fc" is an array of hex color strings.
	        if ( null != hexStrings ){
	            fillColors = DrUtColorUtility.colorsFromHexColorStrings( hexStrings );
	            // A failed conversion is only logged; the null or empty result later becomes an
	            // empty list, which forces the fill type to NONE.
	            if ( null == fillColors || fillColors.size() == 0 ){
	                DrUtLogger.error(1, null );
	            }
	        } else {
	            // Older models hold one color under "fc" instead of an array; that color, read
	            // into fillType_old, is wrapped in a one-element list and written back as a
	            // hex-string array so the model is migrated to the array form.
	            Integer fillType_old = DrAcModel.colorForName( MODEL_PROPERTY_FILL_COLORS, this.model() );
	            if ( fillType_old != null ){
	                fillColors = IOSUtil.listWithObjects( fillType_old );
	                hexStrings = DrUtColorUtility.hexColorStringsFromColors( fillColors );
	                DrAcModel.setArrayPropertyForName( MODEL_PROPERTY_FILL_COLORS, hexStrings, this.model() );
	            }
	        }
	        
	        fillAlpha = DrAcModel.floatPropertyForName( MODEL_PROPERTY_FILL_ALPHA, 0.0f, this.model() );
        }
        
        // Only the update methods run here, so loading mostly writes nothing back.
        // updateFillColors must precede updateFillType because the NONE branch reads m_fillColors.
        // updateFillType also runs after updateFillAlpha, so a NONE type overrides the loaded
        // alpha with 1.0 and saves it.
        this.updateLineCap(lineCap);
        this.updateLineJoin(lineJoin);
        this.updateMiterLimit(miterLimit);
        this.updateLineDash(lineDash);
        this.updateFillColors(fillColors);
        this.updateFillAlpha(fillAlpha);
        this.updateFillType(fillType);
        return (true);
    }
    
    @Override
    protected DrStPenType penType_() {
        return (DrStPenType.SIMPLE);
    }
    
    @Override
    public int lineColorRed() {
        // With no line color of its own, the style reports the red of its first fill color; with
        // no fill colors either it defers to the base class.
        if ( super.lineColor() == null ){
            if ( m_fillColors.size() > 0 ){
                return (Color.red( m_fillColors.get(0) ));
            }
        }
        return (super.lineColorRed());
    }
    @Override
    public int lineColorGreen() {
        if ( super.lineColor() == null ){
            if ( m_fillColors.size() > 0 ){
                return ( Color.green( m_fillColors.get(0) ) );
            }
        }
        return (super.lineColorGreen());
    }
    @Override
    public int lineColorBlue() {
        if ( super.lineColor() == null ){
            if ( m_fillColors.size() > 0 ){
                return ( Color.blue( m_fillColors.get(0) ) );
            }
        }
        return (super.lineColorBlue());
    }
    
    @Override 
    public Integer lineColor() {
        // Same fallback as the channel getters: a null base color is replaced by the first fill
        // color, and stays null only when there are no fill colors.
        Integer color = super.lineColor();
        if ( null == color ){
            if ( m_fillColors.size() > 0 ){
                color = m_fillColors.get(0);
            }
        }
        return ( color );
    }
    
    @Override
    protected boolean isEqualToPenStyle_( DrStPenStyle penStyle ) {
        // The type check comes first so that the cast below can only be applied to a simple pen
        // style.
        if (penStyle.penType() != DrStPenType.SIMPLE ){
            return ( false );
        }
        DrStSimplePenStyle simplePenStyle = ( DrStSimplePenStyle) penStyle;
        return ( DrStSimplePenStyle.checkEquality( this, simplePenStyle ) );
    }
    
    @Override 
    protected DrStPenStyle cloneWithScale_( float scale , IModel family ) {
        // With a null family the clone gets no model, so its setters only change fields.
        DrStSimplePenStyle penStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily( family );
        penStyle.setLineCap( this.lineCap() );
        penStyle.setLineJoin( this.lineJoin() );
        // Passing false only multiplies each dash entry by scale and adds no line width, for
        // example [4, 2] at scale 1.5 gives [6.0, 3.0].
        ArrayList<Number> lineDash = this.cloneLineDashWithScale( scale, false ); // falseにしている点に注意
        penStyle.setLineDash( lineDash );
        penStyle.setFillType( this.fillType() );
        // The list is copied because setFillColors keeps the reference it receives, so sharing it
        // would let either style change the other's colors.
        penStyle.setFillColors( new ArrayList<Integer>( this.fillColors() ) );
        penStyle.setFillAlpha( this.fillAlpha() );
        return ( penStyle );        
    }
    
    @Override
    protected boolean copyToPenStyle_( DrStPenStyle penStyle , float scale ){
        // A target of another pen type is left untouched and still reported as success.
        if ( !(penStyle instanceof DrStSimplePenStyle) ){
            return ( true );
        }
        DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)penStyle;
        simplePenStyle.setLineCap( this.lineCap() );
        simplePenStyle.setLineJoin( this.lineJoin() );
        ArrayList<Number> lineDash = this.cloneLineDashWithScale( scale, false ); // falseにしている点に注意
        simplePenStyle.setLineDash( lineDash );
        simplePenStyle.setFillType( this.fillType() );
        simplePenStyle.setFillColors( new ArrayList<Integer>( this.fillColors() ) );
        simplePenStyle.setFillAlpha( this.fillAlpha() );
        return (true);
    }
            
    // For Public Property Method
    public LineCap lineCap(){
        return (  m_lineCap );
    }
    /**
     * Enum identity comparison; the model is written only on an actual change.
     */
    public void setLineCap( LineCap lineCap ){
        if ( m_lineCap == lineCap ){
            return;
        }
        m_lineCap = lineCap;
        this.saveLineCap();
    }
    public LineJoin lineJoin(){
        return ( m_lineJoin );
    }
    public void setLineJoin( LineJoin lineJoin ){
        if ( m_lineJoin == lineJoin ){
            return;
        }
        m_lineJoin = lineJoin;
        this.saveLineJoin();
    }
  
    public float miterLimit(){
        return ( m_miterLimit );
    }
    /**
     * No equality check here, so the value is clamped and written on every call.
     */
    public void setMiterLimit( float miterLimit ){
        // every time, set-method does save 
        this.updateMiterLimit(miterLimit);
        this.saveMiterLimit();
    }
    
    public List<? extends Number> lineDash(){
        return ( m_lineDash );
    }
    public void setLineDash( List<? extends Number> lineDash ){
        // Uses the tolerant element-wise comparison, so a pattern that matches the current one
        // within tolerance causes no write.
        if ( this.checkLineDashIsEqualToLineDash( lineDash ) ){
            return;
        }
        this.updateLineDash(lineDash);
        this.saveLineDash();
    }
        
    /** lineDashをFloatのリストにコンバートして返す. */ 
    public List<Float> lineDashAsFloatList(){
    	if (m_lineDash == null) return null;
    	List<Float> list = new ArrayList<>( m_lineDash.size() );
    	for( Number number : m_lineDash ){
    		list.add( number.floatValue() );
    	}
        return ( list );
    }
    
    /**
     * Returns the cached array itself, the same object applyTo hands to Path and Graphics, so
     * writing into it changes what is drawn.
     */
    public float[] lineDashAsArray(){
        return ( m_lineDashArray );
    }
    
    public FillType fillType(){
        return ( m_fillType );
    }
    /**
     * Goes through updateFillType, so switching to NONE also empties the colors and sets alpha to
     * 1.0, with both saved.
     */
    public void setFillType( FillType fillType ){
        if ( m_fillType == fillType ){
            return;
        }
        this.updateFillType(fillType);
        this.saveFillType();
    }
    
    public List<Integer> fillColors(){
        return ( m_fillColors );
    }
    /**
     * Goes through updateFillColors, so an empty or null list also resets the fill type to NONE.
     */
    public void setFillColors( List<Integer> fillColors ){
        if ( this.checkEqualityOfFillColors( fillColors ) ){
            return;
        }
        this.updateFillColors(fillColors);
        this.saveFillColors();
    }
    
    public float fillAlpha(){
        return ( m_fillAlpha );
    }
    public void setFillAlpha( float fillAlpha ){
        if ( m_fillAlpha == fillAlpha ){
            return;
        }
        this.updateFillAlpha(fillAlpha);
        this.saveFillAlpha();
    }
    
    /**
     * The solid fill color is the first entry; null when there are no colors.
     */
    public Integer fillColor(){
        return ( m_fillColors.size() > 0 ? m_fillColors.get(0) : null );
    }
 
    /**
     * One or two colors give the first as the start; none or more than two give null.
     */
    public Integer gradientFillStartColor(){
        Integer color = null;
        switch ( m_fillColors.size() ) {
            case 1:
            case 2:
                color = m_fillColors.get(0);
                break;
            default:
                color = null;
                break;
        }
        return (color);
    }
    /**
     * With one color the end equals the start, with two it is the second entry, and any other
     * count gives null.
     */
    public Integer gradientFillEndColor(){
        Integer color = null;
        switch ( m_fillColors.size() ) {
            case 1:
                color = m_fillColors.get(0);
                break;
            case 2:
                color = m_fillColors.get(1);
                break;
            default:
                color = null;
                break;
        }
        return (color);
    }
    
    /**
     * Alpha becomes a byte and replaces the color's alpha bits; for example a fill alpha of 0.5
     * gives (int)127.5 = 127 = 0x7F, and a first color of 0xFF112233 masked to 0x112233 yields
     * 0x7F112233. With no colors the RGB part is 0.
     */
    public int getFillColorARGB(){
        int a = (int)( m_fillAlpha * 255.0f );
        if ( a < 0 ){
            a = 0;
        } else if ( a > 255 ){
            a = 255;
        }
        int rgb = m_fillColors.size() > 0 ? m_fillColors.get(0) : 0;
        rgb &= 0x00ff_ffff;
        int aRgb = (a << 24) | rgb;
        return ( aRgb );
    }
    
    /** lineDashの間隔をlineWidthのスケールで拡大・縮小 */ 
    public void updateLineDashWithScale( float scale, boolean isFullLineDash ){
        // Null dash or a scale of exactly 1 leaves the pattern and the model untouched. Otherwise,
        // with isFullLineDash the current line width is added after scaling, so [4] at scale 2
        // with width 1 becomes [9.0].
        if ( null != m_lineDash && scale != 1.0f ){
            m_lineDash = this.cloneLineDashWithScale( scale, isFullLineDash );
            lineDashUpdated();
            this.saveLineDash();
        }
    }
    
    /** lineDash のスケール取得.
     * 		ここでは内部の状態を変えない
     */
    public float getLineDashScaleWithBaseDashInterval( float baseDashLineWidth, boolean isFullLineDash ){
        // A missing dash or a zero base returns 1, which also avoids dividing by zero.
        if ( m_lineDash == null || m_lineDash.isEmpty() || baseDashLineWidth == 0f ){
            return ( 1.0f );
        }
        
        // Only the first dash entry is used; for example [10, 5] with base 4 and isFullLineDash at
        // line width 2 gives (10 - 2) / 4 = 2.0.
        float dashLineWidth = m_lineDash.get(0).floatValue();
        float base = baseDashLineWidth;
        if ( isFullLineDash ){
            dashLineWidth -= this.lineWidth();
        }
        float scale = dashLineWidth / base;
        return ( scale );
    }
    
    // lineDashの各要素に、指定線幅と現在の線幅との差分を加算
    public void updateLineDashWithLineWidth( float lineWidth ){
        // Each entry is shifted by the difference between the new and current widths; an equal
        // width or no dash leaves everything unchanged.
        if ( m_lineDash != null && ( lineWidth != this.lineWidth() ) ){
            m_lineDash = this.cloneLineDashWithLineWidth( lineWidth );
            this.lineDashUpdated();
            this.saveLineDash();
        }
    }
    
    
    // For Model
    
    public static IModel newEmptySimplePenStyleModelWithFamily( IModel family ){
        // Builds the base pen style model, then records the simple pen type in it under key "P".
        IModel model = DrStPenStyle.newEmptyPenStyleModelWithFamily( family );
        if ( model != null ){
            DrAcModel.setIntPropertyForName( "P", DrStPenType.SIMPLE, model );
        } else {
            DrUtLogger.error( 0, null );
        }
        return model;
    }
    
    public static boolean checkSimplePenStyleModel( IModel model ){
        // True only for a valid pen style model whose stored pen type is SIMPLE.
        return (DrStPenStyle.checkPenStyleModel(model) && ( DrStPenStyle.getPenTypeFromModel(model) == DrStPenType.SIMPLE ));
    }
    
    // Family Method
    
    public static DrStSimplePenStyle newSimplePenStyleWithFamily( IModel aFamily ){
        IModel model = null;
        if ( aFamily != null ){
            model = DrStSimplePenStyle.newEmptySimplePenStyleModelWithFamily( aFamily );
        }
        // A null family leaves the style without a model, and every save method then returns
        // early.
        DrStSimplePenStyle self = (DrStSimplePenStyle)new DrStSimplePenStyle().initWithModel(model);
        return ( self );
    }
    
    // For Class
    public static boolean checkEquality( DrStSimplePenStyle penStyle1 , DrStSimplePenStyle penStyle2 ){
        // Null on either side is unequal, even when both are null.
        if ( penStyle1 == null || penStyle2 == null ){
            return ( false );
        }
        if ( penStyle1 == penStyle2 ){
            return ( true );
        }
        
        boolean equal = false;
        // The miter limit and the base-class settings take no part in this comparison.
        if ( penStyle1.lineCap() == penStyle2.lineCap() &&
                penStyle1.lineJoin() == penStyle2.lineJoin() &&
                penStyle1.checkLineDashIsEqualToLineDash( penStyle2.lineDash() ) &&
                penStyle1.fillType() == penStyle2.fillType() &&
                penStyle1.checkEqualityOfFillColors( penStyle2.fillColors() ) &&
                penStyle1.fillAlpha() == penStyle2.fillAlpha() ){
            equal = true;
        }
        return ( equal );
    }
    
    // Property Setter Method

    private void updateLineCap( int lineCap ){
        // Unknown codes fall back to ROUND, so a stored 7 reads as a round cap.
        switch ( lineCap ) {
        case LINE_CAP_ROUND:
            m_lineCap = LineCap.ROUND;
            break;
        case LINE_CAP_SQUARE:
            m_lineCap = LineCap.SQUARE;
            break;
        case LINE_CAP_BUTT:
            m_lineCap = LineCap.BUTT;
            break;
        default:
            m_lineCap = LineCap.ROUND;
            break;
        }
    }
    private void saveLineCap(){
        if( this.model() == null ){
            return;
        }
        switch ( m_lineCap ) {
        // ROUND is the default, so its key is removed rather than stored.
        case ROUND:
            // if default value, delete and clip per-property's name
            DrAcModel.removePropertyForName( MODEL_PROPERTY_LINE_CAP, this.model() );
            break;
        case SQUARE:
            DrAcModel.setIntPropertyForName( MODEL_PROPERTY_LINE_CAP, LINE_CAP_SQUARE, this.model() );
            break;
        case BUTT:
            DrAcModel.setIntPropertyForName( MODEL_PROPERTY_LINE_CAP, LINE_CAP_BUTT, this.model() );
            break;
        default:
            // if default value, delete and clip per-property's name
            DrAcModel.removePropertyForName( MODEL_PROPERTY_LINE_CAP, this.model() );
            break;
        }
    }

    private void updateLineJoin( int lineJoin ){
        // Unknown codes fall back to ROUND in the same way as updateLineCap.
        switch ( lineJoin ) {
        case LINE_JOIN_ROUND:
            m_lineJoin = LineJoin.ROUND;
            break;
        case LINE_JOIN_MITER:
            m_lineJoin = LineJoin.MITER;
            break;
        case LINE_JOIN_BEVEL:
            m_lineJoin = LineJoin.BEVEL;
            break;
        default:
            m_lineJoin = LineJoin.ROUND;
            break;
        }
    }
    private void saveLineJoin(){
        if ( this.model() == null ){
            return;
        }
        switch ( m_lineJoin ) {
        case ROUND:
            // if default value, delete and clip per-property's name
            DrAcModel.removePropertyForName( MODEL_PROPERTY_LINE_JOIN, this.model() );
            break;
        case MITER:
            DrAcModel.setIntPropertyForName( MODEL_PROPERTY_LINE_JOIN, LINE_JOIN_MITER, this.model() );
            break;
        case BEVEL:
            DrAcModel.setIntPropertyForName( MODEL_PROPERTY_LINE_JOIN, LINE_JOIN_BEVEL, this.model() );
            break;
        default:
            // if default value, delete and clip per-property's name
            DrAcModel.removePropertyForName( MODEL_PROPERTY_LINE_JOIN, this.model() );
            break;
        }
    }
    
    
    private void updateMiterLimit( float miterLimit ){
        // Negative limits are clamped to 0; there is no upper bound.
        m_miterLimit = ( miterLimit < 0 ? 0 : miterLimit ); 
    }
    private void saveMiterLimit(){
        if ( this.model() == null ){
            return;
        }
        // if default value, delete and clip per-property's name
        if ( m_miterLimit != 10.0f ) {
            DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_MITER_LIMIT, m_miterLimit, this.model() );
        } else {
            DrAcModel.removePropertyForName( DrStSimplePenStyle.MODEL_PROPERTY_MITER_LIMIT, this.model() );
        }
    }
    
    private void updateLineDash( List<? extends Number> lineDash ){
        // The input is copied, so later changes to the caller's list do not reach this style; the
        // float cache is then rebuilt to match.
        m_lineDash = lineDash != null ? new ArrayList<Number>( lineDash ) : null;
        this.lineDashUpdated();
    }
    private void saveLineDash(){
        if ( this.model() == null ) {
            return;
        }
        if ( m_lineDash != null ){
            DrAcModel.setArrayPropertyForName( MODEL_PROPERTY_LINE_DASH, m_lineDash, this.model() );
        } else {
            DrAcModel.removePropertyForName( MODEL_PROPERTY_LINE_DASH, this.model() );
        }
    }
   
    private void updateFillType( FillType fillType ){
        switch ( fillType ) {
            // Choosing NONE empties the color list and saves that, then forces alpha to 1.0 and
            // saves it, so the model loses "fc" and gets "fa" = 1.0.
            case NONE: {
                m_fillType = FillType.NONE;
                if ( m_fillColors.size() > 0 ){
                    m_fillColors.clear();
                    this.saveFillColors();
                }
                m_fillAlpha = 1.0f;
                this.saveFillAlpha();
                break;
            }
            case STANDARD : {
                m_fillType = FillType.STANDARD;
                break;
            }
            case GRADATION_TOP_BOTTOM : {
                m_fillType = FillType.GRADATION_TOP_BOTTOM;
                break;
            }
            case GRADATION_LEFT_RIGHT : {
                m_fillType = FillType.GRADATION_LEFT_RIGHT;
                break;
            }
            case GRADATION_LEFTTOP_RIGHTBOTTOM : {
                m_fillType = FillType.GRADATION_LEFTTOP_RIGHTBOTTOM;
                break;
            }
            case GRADATION_RIGHTTOP_LEFTBOTTOM : {
                m_fillType = FillType.GRADATION_RIGHTTOP_LEFTBOTTOM;
                break;
            }
        default:
            break;
        }
        
    }
    private void saveFillType(){
        if ( this.model() == null ) {
            return;
        }
        // NONE is the default and is stored by removing "ft".
        if ( m_fillType != FillType.NONE ){
            DrAcModel.setIntPropertyForName( MODEL_PROPERTY_FILL_TYPE, m_fillType, this.model() );
        } else {
            DrAcModel.removePropertyForName( MODEL_PROPERTY_FILL_TYPE, this.model() );
        }
    }
    
    private void updateFillColors( List<Integer> fillColors ){
        if ( fillColors == null ){
            fillColors = new ArrayList<Integer>();
        }
        // The list is kept by reference, not copied.
        m_fillColors = fillColors;
        // m_fillType の整合性を取る
        if ( m_fillColors.size() == 0 && m_fillType != FillType.NONE ){
            m_fillType = FillType.NONE;
            this.saveFillType();
        }
    }
    private void saveFillColors(){
        if ( this.model() == null ){
            return;
        }
        // Colors are stored as hex strings; an empty list removes the key instead of writing an
        // empty array.
        if ( m_fillColors.size() > 0 ){
            List<String> hexStrings = DrUtColorUtility.hexColorStringsFromColors( m_fillColors );
            DrAcModel.setArrayPropertyForName( MODEL_PROPERTY_FILL_COLORS, hexStrings, this.model() );
        } else {
            DrAcModel.removePropertyForName( MODEL_PROPERTY_FILL_COLORS, this.model() );
        }
    }
   
    private void updateFillAlpha( float fillAlpha ){
        float alpha = fillAlpha;
        if ( alpha < 0.0f ){
            alpha = 0.0f;
        } else if ( alpha > 1.0f ) {
            alpha = 1.0f;
        }
        m_fillAlpha = alpha;
    }
    private void saveFillAlpha(){
        if ( this.model() == null ){
            return;
        }
        // 0 is the default, the same value init_ reads for a missing "fa", so it is removed
        // instead of stored.
        if ( m_fillAlpha != 0.0f ){
            DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_FILL_ALPHA, m_fillAlpha, this.model() );
        } else {
            DrAcModel.removePropertyForName( MODEL_PROPERTY_FILL_ALPHA, this.model() );
        }
    }
      
    // Utility Method
    private boolean checkLineDashIsEqualToLineDash( List<? extends Number> rhLineDash ){
        // Both null counts as equal; one null, or different lengths, counts as unequal; otherwise
        // entries are compared as floats through DrUtMathUtility.checkEquality, and the first
        // mismatch decides.
        boolean equal = true;
        if ( rhLineDash != null ){
            if ( m_lineDash != null && rhLineDash.size() == m_lineDash.size() ){
                for ( int i = 0; i < rhLineDash.size(); i++ ){
                    if ( false == DrUtMathUtility.checkEquality( rhLineDash.get(i).floatValue(), m_lineDash.get(i).floatValue(), 5 ) ){
                        equal = false;
                        break;
                    }
                }
            } else {
                equal = false;
            }
        } else {
            if ( m_lineDash != null ){
                equal = false;
            } 
        }
        return ( equal );
    }
    
    private boolean checkEqualityOfFillColors( List<Integer> rhFillColors ){
        boolean equal = false;
        // A null argument is never equal, even when this style has no colors; otherwise colors are
        // compared pairwise in order.
        if ( rhFillColors != null && rhFillColors.size() == m_fillColors.size() ){
            equal = true;
            for ( int i = 0; i < rhFillColors.size(); i++ ){
                if ( false == DrUtColorUtility.checkEquality( rhFillColors.get(i), m_fillColors.get(i) ) ){
                    equal = false;
                    break;
                }
            }
        } 
        return ( equal );
    }
    
        /** lineDashの各要素をscale倍した複製を返す. isFullLineDashならlineWidthを加算する */ 
    private ArrayList<Number> cloneLineDashWithScale( float scale, boolean isFullLineDash ){
        // With isFullLineDash each entry becomes value * scale + lineWidth, otherwise value *
        // scale; for example [4, 2] at scale 2 and width 1 gives [9.0, 5.0] or [8.0, 4.0].
        if ( m_lineDash == null ){
            return ( null );
        }
        ArrayList<Number> lineDash = new ArrayList<Number>( m_lineDash.size() );
        for ( int i = 0; i < m_lineDash.size(); i++ ){
            if ( isFullLineDash ){
                Float value = m_lineDash.get(i).floatValue() * scale + this.lineWidth();
                lineDash.add( value );
            } else {
                Float value = m_lineDash.get(i).floatValue() * scale;
                lineDash.add( value );
            }
        }
        return ( lineDash );
    }
    
    private ArrayList<Number> cloneLineDashWithLineWidth( float lineWidth ){
        if ( m_lineDash == null ){
            return ( null );
        }
        // The offset is new width minus current width; current width 2 and new width 5 turn [4, 2]
        // into [7.0, 5.0].
        float lineWidthOffset = lineWidth - this.lineWidth();
        ArrayList<Number> lineDash = new ArrayList<Number>( m_lineDash.size() );
        for ( int i = 0; i < m_lineDash.size(); i++ ){
            Float value = m_lineDash.get(i).floatValue() + lineWidthOffset;
            lineDash.add( value );
        }
        return ( lineDash );
    }
 
    /** このスタイルの内容を Path に適用 */ 
    @Override
    public void applyTo(Path path) {
    	super.applyTo(path);
    	
    	// 線の語群
        if ( super.lineWidth() > 0.0f && super.lineAlpha() > 0.0f ){
        	path.setLineCap(m_lineCap);
        	path.setLineJoin(m_lineJoin);
        	path.setLineDash( m_lineDashArray );
        }
        // 塗りの語群        
        if ( m_fillColors.size() > 0 && m_fillAlpha > 0.0f ){                
        	path.setFillPaint( new PaintSolid(m_fillColors.get(0)));
        	path.setFillAlpha(m_fillAlpha);
        }
    }

    /** このスタイルの内容を Graphics Context に適用 */ 
    @Override
    public void applyTo(Graphics context) {
    	super.applyTo(context);
    	
    	// 線の語群
        if ( super.lineWidth() > 0.0f && super.lineAlpha() > 0.0f ){
        	context.setLineCap(m_lineCap);
        	context.setLineJoin(m_lineJoin);
        	context.setLineDash( m_lineDashArray );
        }
        // 塗りの語群        
        if ( m_fillColors.size() > 0 && m_fillAlpha > 0.0f ){                
        	context.setFillPaint( new PaintSolid(m_fillColors.get(0)));
        	context.setFillAlpha(m_fillAlpha);
        }
    }
    
    private void lineDashUpdated(){
        // update float-array for setting context
        if ( m_lineDash != null && m_lineDash.size() > 0 ){
            m_lineDashArray = new float[m_lineDash.size()];
            int i = 0;
            for ( Number d : m_lineDash ){
                m_lineDashArray[i++] = d.floatValue();
            }
        } else {
            m_lineDashArray = null;
        }
    }
    
}
