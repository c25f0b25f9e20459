/*
 * Holds an arrow pen's settings (head type, head position and head size ratio) and keeps them in
 * step with a backing model. The model stores them under the keys "h", "p" and "r", with the pen
 * type under "P". init_ reads each property with a default and normalises it through the update
 * helpers. The public setters run update and then save, and each save deletes the property when
 * the value equals its default, so the model holds only non-default values. The remaining head
 * accessors derive fixed drawing values for the head from the inherited line colour and alpha.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

/*
 * スタイルの定義：
 *  ArrowPenStyleModel = {
 *    P:PenType
 *    h:ArrowHeadType
 *    p:ArrowHeadPosition
 *    r:ArrowHeadRatio
 *  }
 */
/**
 *  矢印ペンスタイルクラスです。
 */
public class DrStArrowPenStyle extends DrStSimplePenStyle {
	// ******************************************************************************
	// Public enumerated types
	// ==============================================================================
	/**
	 * 矢印が付く位置
	 *<p>
	 *NONEの場合のコメント：逐次圧がなく矢印もないので
	 *                     (先祖に従ったとしても逐次圧がなくなるので)、意味のなさそうなPenStyleとなります。
	 */
	public enum DrStArrowHeadPosition implements EnumUtil.UnordinalEnum {
		/// なし
		NONE (0),
		/// 始点
		START(1),
		/// 終点
		END  (2),
		/// 両方
		BOTH (3);
		
		/// 値
		final int _value;

		/**
		 * コンストラクタ。
		 * @param value	値
		 */
		DrStArrowHeadPosition(int value){
			_value = value;
		}

		/* (非 Javadoc)
		 * @see com.zenvitec.un.draw2.library.utility.EnumUtil.UnordinalEnum#intValue()
		 */
		@Override
		public int intValue() {
			// The numbers form a bit mask: START sets bit 1, END sets bit 2 and BOTH sets both, so
			// startHeadType and endHeadType test a position with a bitwise AND.
			return _value;
		}
	}
	
	/**
	 * 矢印の種類
	 *<p>
	 *NONEの場合のコメント：逐次圧がなく矢印もないので
	 *                     (先祖に従ったとしても逐次圧もないので)、意味のなさそうなPenStyleとなります。
	 */
	public enum DrStArrowHeadType {
		 /// なし
		NONE,
		///	ˇ
		HAT,
		/// 　＼
		PARASOL,
		///		＼(= 曲線)
		ROUND_PARASOL,
		/// 　▲
		TRIANGLE,
		///		◣
		RIGHT_TRIANGLE;
	}

	// ******************************************************************************
	// Public class methods
	// ==============================================================================
	/**
	 * 矢印ペンスタイルのモデルを作成します。
	 * @param family	ファミリー
	 * @return ペンスタイルのモデル
	 */
	public static IModel newEmptyArrowPenStyleModelWithFamily(IModel family) {
		// Builds the ancestor's empty pen style model and then overwrites "P" with ARROW. If the
		// ancestor returns null, an error is logged and null is returned.
		IModel model = DrStPenStyle.newEmptyPenStyleModelWithFamily(family);
		if (model != null) {
			DrAcModel.setIntPropertyForName("P", DrStPenType.ARROW, model);
		} else {
			DrUtLogger.error(0, null);
		}
		return model;
	}
	
	/**
	 * 矢印ペンスタイルのモデルかどうかを検査します。
	 * @param model	ペンスタイル
	 * @return 有効なスタイルの場合はtrue、そうでない場合はfalse
	 */
	public static boolean checkArrowPenStyleModel(IModel model) {
		// A model qualifies only when it passes the generic pen style check and its stored pen
		// type reads back as ARROW.
		return DrStPenStyle.checkPenStyleModel(model) &&
		       DrStPenStyle.getPenTypeFromModel(model) == DrStPenType.ARROW;
	}

	/**
	 * 矢印ペンスタイルを作成します。
	 * @param family ファミリー
	 * @return ペンスタイル
	 */
	public static DrStArrowPenStyle newArrowPenStyleWithFamily(IModel family)
	{
		// A null family gives a null model, so the style is initialised without a model. init_
		// then keeps the defaults, and the save helpers return early, so values live only in the
		// fields.
		IModel model;
		if( family != null)
			model = DrStArrowPenStyle.newEmptyArrowPenStyleModelWithFamily(family);
		else
			model = null;

		DrStArrowPenStyle penStyle  =
			(DrStArrowPenStyle)(new DrStArrowPenStyle()).initWithModel(model);
	
		return penStyle;
	}

	// ******************************************************************************
	// Public data members
	// ==============================================================================
	static final float DrStArrowHeadDefaultRatio = 4.0f;
	
	// ******************************************************************************
	// Private constants
	// ==============================================================================
    /// 矢印種類:プロパティ名
    private static final String MODEL_PROPERTY_HEAD_TYPE = "h";
	// 矢印位置;プロパティ名
	private static final String MODEL_PROPERTY_HEAD_POSITION = "p";
	// 矢印倍率;プロパティ名
	private static final String MODEL_PROPERTY_HEAD_RATIO = "r";

	// ******************************************************************************
	// Private attributes
	// ==============================================================================
    // Type of arrow head.
    private DrStArrowHeadType m_headType;
    
	// Position of arrow head.
	private DrStArrowHeadPosition m_headPosition;
	
	// Ratio of arrow head.
	private float m_headRatio;

	// ******************************************************************************
	// Constructors and Destructors
	// ==============================================================================
	/**
	 * コンストラクタ
	 */
	public DrStArrowPenStyle(){
	}

	// ******************************************************************************
	// Private methods
	// ==============================================================================
	
	// ******************************************************************************
	/**
	 * 初期化を行います。
	 */
	@Override
	protected  boolean init_(){
		// 先祖の初期化
		if ( !super.init_() ) {
			// If the ancestor fails, the head fields are left unset and initialisation reports
			// failure.
			DrUtLogger.error( 0, null);
			return false;
		}

		// These defaults must match the values the save helpers treat as default, so that a
		// property removed on save reads back as the same value.
		DrStArrowHeadType headType = DrStArrowHeadType.NONE;
		DrStArrowHeadPosition headPosition = DrStArrowHeadPosition.NONE;
		float headRatio = DrStArrowHeadDefaultRatio;
		
		// モデルから矢印のプロパティを取得する
		if ( model() != null ) {
	        headType = DrAcModel.intPropertyForName( MODEL_PROPERTY_HEAD_TYPE, headType, model() );
			headPosition = DrAcModel.intPropertyForName( MODEL_PROPERTY_HEAD_POSITION, headPosition, model() );
			headRatio = DrAcModel.floatPropertyForName( MODEL_PROPERTY_HEAD_RATIO, headRatio, model() );
		}

		// ローカル変数を更新する
		updateHeadType( headType );
		updateHeadPosition( headPosition );
		updateHeadRatio( headRatio );
		return true;
	}
	
	// ******************************************************************************
	/**
	 * ペン種類を取得します。
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle#penType_()
	 */
	@Override
	protected DrStPenType penType_() {
		// Fixes this class's pen type as ARROW, which is the type the factory writes under "P".
		return DrStPenType.ARROW;
	}

	// ******************************************************************************
	/**
	 * 自身と、別インスタンスが同じ内容であるかを検査します。
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle#isEqualToPenStyle_(com.zenvitec.un.draw2.library.style.pen.DrStPenStyle)
	 */
	@Override
	protected boolean isEqualToPenStyle_(DrStPenStyle otherStyle) {
		// The pen type is checked before the cast, so a style of another type returns false
		// instead of reaching the cast.
		if (otherStyle.penType() != DrStPenType.ARROW) {
			return false;
		}
		
		DrStArrowPenStyle other = (DrStArrowPenStyle)otherStyle;
		// The inherited simple-pen fields are compared first. The ratio is compared with exact
		// float equality, so 4.0f and 4.0000005f count as different.
		return  DrStSimplePenStyle.checkEquality(this, other) &&
				other.headType() == m_headType &&
				other.headPosition() == m_headPosition &&
				other.headRatio() == m_headRatio;
	}

	// ******************************************************************************
	/**
	 * 指定の倍率で複製を作成します。
	 * @return 自身の複製
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStPenStyle#cloneWithScale_()
	 */
	@Override
	protected DrStPenStyle cloneWithScale_( float scale, IModel family ) {
		// Creates an empty arrow style for the target family. copyToPenStyle then fills it from
		// this style, using the given scale.
		DrStArrowPenStyle otherStyle = newArrowPenStyleWithFamily( family );
		copyToPenStyle( otherStyle, scale );
		return otherStyle;
	}
	
	// ******************************************************************************
	/**
	 * 独自の内容を複製します。
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle#copyToPenStyle_(com.zenvitec.un.draw2.library.style.pen.DrStPenStyle)
	 */
	@Override
	protected boolean copyToPenStyle_(DrStPenStyle otherStyle, float scale) {
		// 先祖のメッソッドの実行
		if ( !super.copyToPenStyle_( otherStyle, scale ) ) {
			// If the ancestor copy fails, the head fields are not copied.
			return false;
        }
		
		// 独自の項目を複製する
		if ( otherStyle instanceof DrStArrowPenStyle ) {
            // The head values are copied unchanged; the scale is passed only to the ancestor copy.
            // A non-arrow target receives just the ancestor's fields.
            DrStArrowPenStyle target = (DrStArrowPenStyle)otherStyle;
            target.setHeadType( m_headType );
            target.setHeadPosition( m_headPosition );
            target.setHeadRatio( m_headRatio );
		}
		return true;
	}

	// ******************************************************************************
	/**
	 * 矢印種類を取得します。（プロパティ：h）
	 * @return	矢印種類
	 */
	public DrStArrowHeadType headType(){
		return m_headType;
	}

	// ******************************************************************************
	/**
	 * 矢印種類を設定します。
	 * @param headType 矢印種類
	 */
	public void setHeadType( DrStArrowHeadType headType ){
		// Equal values are skipped, so the model is not rewritten. Otherwise the value is
		// normalised first and the normalised field is what gets saved.
		if ( m_headType != headType ) {
			updateHeadType( headType );
			saveHeadType();
		}
	}

	// ******************************************************************************
	/**
	 * 矢印位置を取得します。（プロパティ：p）
	 * @return	矢印位置
	 */
	public DrStArrowHeadPosition headPosition(){
		return m_headPosition;
	}

	// ******************************************************************************
	/**
	 * 矢印位置を設定します。
	 * @param headPosition 矢印位置
	 */
	public void setHeadPosition( DrStArrowHeadPosition headPosition ){
		if ( m_headPosition != headPosition ) {
			updateHeadPosition( headPosition );
			saveHeadPosition();
		}
	}

	// ******************************************************************************
	/**
	 * 矢印倍率を取得します。（プロパティ：r）
	 * @return	矢印倍率
	 */
	public float headRatio(){
		return m_headRatio;
	}

	// ******************************************************************************
	/**
	 * 矢印倍率を設定します。
	 * @param headRatio 矢印倍率
	 */
	public void setHeadRatio( float headRatio ){
		// Compared exactly, so any change in the float writes or removes "r".
		if ( m_headRatio != headRatio ) {
			updateHeadRatio( headRatio );
			saveHeadRatio();
		}
	}

    // ******************************************************************************
    // DrStSimplePenStyleの矢印用アクセサー

	// ******************************************************************************
	/**
	 * 線の色を取得します。
	 * @return 線の色
	 */
    public Integer headLineColor() {
    	// The head uses the stroke's colour and alpha, so changing the line colour also recolours
    	// the head's outline and fill.
    	return lineColor();
    }

	// ******************************************************************************
	/**
	 * 線の透明度を取得します。
	 * @return 線の透明度
	 */
    public float headLineAlpha() {
		return lineAlpha();
	}

	// ******************************************************************************
	/**
	 * 線の両端形状を取得します。
	 * @return 丸形状
	 */
    public LineCap headLineCap() {
    	// Cap and join are fixed to ROUND for the head whatever the line's own settings are.
    	return LineCap.ROUND;
    }

	// ******************************************************************************
	/**
	 * 線のジョイント形状を取得します。
	 * @return 丸形状
	 */
    public LineJoin headLineJoin() {
    	return LineJoin.ROUND;
    }

	// ******************************************************************************
	/**
	 * 線の破線間隔を取得します。
	 * @return ニル
	 */
    public List<? extends Number> headLineDash() {
		// No dash pattern is supplied for the head: both dash accessors return null, and the head
		// width and miter limit both return 0.
		return null;
	}

	// ******************************************************************************
	/**
	 * 線の破線間隔を配列で取得します。
	 * @return ニル
	 */
    public float[] headLineDashAsArray(){
    	return null;
    }

	// ******************************************************************************
	/**
	 * 線の幅を取得します。
	 * @return 0
	 */
    public float headLineWidth() {
		return 0.f;
	}

	// ******************************************************************************
	/**
	 * 線のマイター限界を取得します。
	 * @return 0
	 */
	public float headMiterLimit() {
		return 0.f;
	}

	// ******************************************************************************
	/**
	 * 塗りの種類を取得します。
	 * @return 塗りの種類
	 */
	public FillType headFillType() {
		return FillType.STANDARD;
	}

	// ******************************************************************************
	/**
	 * 塗りの色を取得します。
	 * @return 塗りの色のリスト
	 */
	public List<Integer> headFillColors() {
		// The head fill is a single-colour STANDARD fill, a one-element list holding the current
		// line colour.
		return IOSUtil.listWithObjects(lineColor());
	}

	// ******************************************************************************
	/**
	 * 塗りの色を取得します。
	 * @return 塗りの色
	 */
	public Integer headFillColor() {
		return lineColor();
	}

	// ******************************************************************************
	/**
	 * 塗りの透明度を取得します。
	 * @return 塗りの透明度
	 */
    public float headFillAlpha(){
    	return lineAlpha();
    }

	// ******************************************************************************
	/**
	 * 始点に対応する矢印種類を取得します。
	 * @return	矢印種類
	 */
    public DrStArrowHeadType startHeadType(){
    	// For example, with BOTH (3) and TRIANGLE: 3 & 1 = 1, so the start gets TRIANGLE. With END
    	// (2): 2 & 1 = 0, so the start gets NONE.
    	return ( m_headPosition.intValue() & DrStArrowHeadPosition.START.intValue() ) != 0 ? m_headType : DrStArrowHeadType.NONE;
    }

	// ******************************************************************************
	/**
	 * 終点に対応する矢印種類を取得します。
	 * @return	矢印種類
	 */
    public DrStArrowHeadType endHeadType(){
    	return ( m_headPosition.intValue() & DrStArrowHeadPosition.END.intValue() ) != 0 ? m_headType : DrStArrowHeadType.NONE;
    }
    
	// ******************************************************************************
	/**
	 * ヘッドの種類の値を設定します。
	 * @param headType	ヘッドの種類
	 */
	private void updateHeadType( DrStArrowHeadType headType ){
		// Only the five drawable head types are kept; every other value, including NONE, leaves
		// the field as NONE.
		switch ( headType ){
		case HAT:
		case PARASOL:
		case ROUND_PARASOL:
		case TRIANGLE:
		case RIGHT_TRIANGLE:
			m_headType = headType;
			break;
		default:
			// 不正値の場合はＮＯＮＥとする
			m_headType = DrStArrowHeadType.NONE;
			break;
		}
	}

	// ******************************************************************************
	/**
	 * ヘッドの位置の値を設定します。
	 * @param headPosition	ヘッドの位置
	 */
	private void updateHeadPosition( DrStArrowHeadPosition headPosition ){
		// START, END and BOTH are kept, and any other value becomes NONE. This keeps the bit test
		// in startHeadType and endHeadType within bits 1 and 2.
		switch ( headPosition ){
		case START:
		case END:
		case BOTH:
			m_headPosition = headPosition;
			break;
		default:
			// 不正値の場合はＮＯＮＥとする
			m_headPosition = DrStArrowHeadPosition.NONE;
			break;
		}
	}

	// ******************************************************************************
	/**
	 * ヘッドの倍率の値を設定します。
	 * @param headRatio	ヘッドの倍率
	 */
	private void updateHeadRatio( float headRatio ){
		m_headRatio = headRatio;
	}

	// ******************************************************************************
	/**
	 * ヘッドの種類の保存をします。
	 */
	private void saveHeadType(){
		// デフォルト値の場合はプロパティを削除する
		if ( model() == null ) {
			return;
        }
		// NONE is the default that init_ uses when "h" is missing, so it is stored by removing the
		// key.
		if ( m_headType != DrStArrowHeadType.NONE ) {
			DrAcModel.setIntPropertyForName( MODEL_PROPERTY_HEAD_TYPE, m_headType, model() );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_HEAD_TYPE, model() );
		}
	}

	// ******************************************************************************
	/**
	 * ヘッドの位置の保存をします。
	 */
	private void saveHeadPosition(){
		// デフォルト値の場合はプロパティを削除する
		if ( model() == null ) {
			return;
        }
		// The same rule applies to "p": NONE is represented by the key being absent.
		if ( m_headPosition != DrStArrowHeadPosition.NONE ) {
			DrAcModel.setIntPropertyForName( MODEL_PROPERTY_HEAD_POSITION, m_headPosition, model() );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_HEAD_POSITION, model() );
		}
	}
	
	// ******************************************************************************
	/**
	 * ヘッドの倍率の保存をします。
	 */
	private void saveHeadRatio(){
		// デフォルト値の場合はプロパティを削除する
		if ( model() == null ) {
			return;
        }
		// The ratio is written only when it differs from 4.0f. Setting the ratio back to 4.0f
		// deletes "r".
		if ( m_headRatio != DrStArrowHeadDefaultRatio ) {
            DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_HEAD_RATIO, m_headRatio, model() );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_HEAD_RATIO, model() );
		}
	}
}
