/*
 * Holds a calligraphic pen's settings (ink type, a list of ink colours, a pen angle and a width
 * rate) in fields that mirror the model keys "t", "c", "a" and "r". init_ builds defaults from the
 * inherited line colour, overrides them with whatever the model holds, and normalises the angle
 * and rate. The public setters store a changed value and call a save helper. Each save helper
 * removes its key when the value equals the default that init_ uses, so a reload gives the same
 * values back. Equality compares the four fields, with colour lists compared element by element
 * and in order.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.List;

/*
 * スタイルの定義：CalligraphicPenStyle
 *  CalligraphicPenStyleModel = {
 *    P:PenType
 *    t:InkType
 *    c:[CCC]	// Color Array
 *    a:Angle	// 角度
 *    r:Rate	// 幅率
 *  }
 */
/**
 * カリグラフペンスタイルクラスです。
 */
public class DrStCalligraphicPenStyle extends DrStPenStyle {
	// ******************************************************************************
	// Public class methods
	// ==============================================================================
	/**
	 * カリグラフペンスタイルのモデルを作成します。
	 * @param family	ファミリー
	 * @return カリグラフペンスタイルのモデル
	 */
	public static IModel newEmptyCalligraphicPenStyleModelWithFamily(IModel family) {
		// Builds the ancestor's empty pen style model and sets "P" to CALLIGRAPHIC. A null result
		// is logged and passed back as null.
		IModel model = DrStPenStyle.newEmptyPenStyleModelWithFamily(family);
		if (model != null) {
			DrAcModel.setIntPropertyForName("P", DrStPenType.CALLIGRAPHIC, model);
		} else {
			DrUtLogger.error(0, null);
		}

    	return model;
	}
	
	/**
	 * カリグラフペンスタイルのモデルかどうかを検査します。
	 * @param model	ペンスタイル
	 * @return 有効なスタイルの場合はtrue、そうでない場合はfalse
	 */
	public static boolean checkCalligraphicPenStyleModel(IModel model) {
		// True only for a model that passes the generic pen style check and records CALLIGRAPHIC
		// as its pen type.
		return DrStPenStyle.checkPenStyleModel(model) &&
			   DrStPenStyle.getPenTypeFromModel(model) == DrStPenType.CALLIGRAPHIC;
	}

	/**
	 * カリグラフペンスタイルを作成します。
	 * @param family ファミリー
	 * @return ペンスタイル
	 */
	public static DrStCalligraphicPenStyle newCalligraphicPenStyleWithFamily(IModel family)
	{
		// With a null family, the style runs without a model, and every save helper returns before
		// touching a model.
		IModel model;
		if( family != null)
			model = DrStCalligraphicPenStyle.newEmptyCalligraphicPenStyleModelWithFamily(family);
		else
			model = null;

		DrStCalligraphicPenStyle penStyle  =
			(DrStCalligraphicPenStyle)(new DrStCalligraphicPenStyle()).initWithModel(model);
	
		return penStyle;
	}

	// ******************************************************************************
	// Private constants
	// ==============================================================================
	// Ink type.
	protected static final String MODEL_PROPERTY_INK_TYPE	= "t";
	// Colors of cairigraphic pen.
	protected static final String MODEL_PROPERTY_INK_COLORS	= "c";
	// Angle of cairigraphic pen. (Degree)
	protected static final String MODEL_PROPERTY_PEN_ANGLE	= "a";
	// Rate of cairigraphic pen.
	protected static final String MODEL_PROPERTY_PEN_RATE	= "r";

	// ******************************************************************************
	// Private attributes
	// ==============================================================================
	/**
	 * Type of ink.
	 */
	private DrStCalligraphicInkType m_inkType;
	
	// Colors of cairigraphic pen.
	private List<Integer> m_inkColors;
	
	// Angle of cairigraphic pen. (Degree)
	private float m_penAngle;
	
	// Rate of cairigraphic pen.
	private float m_penRate;

	// ******************************************************************************
	// Constructors and Destructors
	// ==============================================================================
	/**
	 * コンストラクタ
	 */
	public DrStCalligraphicPenStyle(){
	}

	// ******************************************************************************
	// Private methods
	// ==============================================================================
	
	// ******************************************************************************
	/**
	 * 初期化を行います。
	 * 派生クラスごとの変数の初期化も行う
	 */
	@Override
	protected  boolean init_() {
		// 先祖の初期化
		if ( !super.init_() ) {
			// The default colour list calls lineColor(), so it is built only after the ancestor
			// initialisation has succeeded.
			DrUtLogger.error( 0, null);
			return false;
		}
		
		// プロパティのデフォルト値
		// property:InkType(t)
		DrStCalligraphicInkType inkType = DrStCalligraphicInkType.STANDARD;
		// Property:InkColor(c)
		List<Integer> inkColors = IOSUtil.listWithObjects(lineColor());
		// Property:PenAngle(a)
		float penAngle = 0;
		// Property:PenRate(r)
		float penRate = 1;
		
		// モデルからプロパティを取得する
		if ( model() != null ) {
			// A missing "t", "a" or "r" leaves the matching default in place.
			inkType = DrAcModel.intPropertyForName( MODEL_PROPERTY_INK_TYPE, inkType, model() );
			List<String> inkColorStrings = DrAcModel.stringArrayPropertyForName( MODEL_PROPERTY_INK_COLORS, model() );
			// When "c" is absent, the one-element default list holding the line colour is kept.
			if ( inkColorStrings != null ) {
				inkColors = DrUtColorUtility.colorsFromHexColorStrings( inkColorStrings );
				// A colour array that converts to nothing is logged and replaced by the line
				// colour, so m_inkColors is never left empty by init_.
				if ( inkColors == null  ||  inkColors.size() == 0 ) {
					DrUtLogger.error( 1, null);
					inkColors = IOSUtil.listWithObjects(lineColor());
				}
			}
			penAngle = DrAcModel.floatPropertyForName( MODEL_PROPERTY_PEN_ANGLE, penAngle, model() );
			penRate = DrAcModel.floatPropertyForName( MODEL_PROPERTY_PEN_RATE, penRate, model() );
		}

		// ローカル変数を更新する
		updateInkType( inkType );
		// The angle passes through adjustDegree and the rate is clamped to 0–1. The ink type and
		// colour list are stored as read.
		updateInkColors( inkColors );
		updatePenAngle( penAngle );
		updatePenRate( penRate );
		return true;
	}

	// ******************************************************************************
	/**
	 * ペン種類を取得します。
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStPenStyle#penType_()
	 */
	@Override
	protected DrStPenType penType_() {
		// Gives CALLIGRAPHIC as the pen type, the same value the factory stores under "P".
		return DrStPenType.CALLIGRAPHIC;
	}

	// ******************************************************************************
	/**
	 * 自身と、別インスタンスが同じ内容であるかを検査します。
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStPenStyle#isEqualToPenStyle_(com.zenvitec.un.draw2.library.style.pen.DrStPenStyle)
	 */
	@Override
	protected boolean isEqualToPenStyle_( DrStPenStyle otherStyle ) {
		// ペン種類が違う場合はfalseを返す
		if (otherStyle.penType() != DrStPenType.CALLIGRAPHIC) {
			return false;
		}

		// カリグラフ独自の項目を検査する
		DrStCalligraphicPenStyle other = (DrStCalligraphicPenStyle)otherStyle;
		// Only the calligraphic fields take part in this comparison. Angle and rate use exact
		// float equality, and the colours are compared position by position.
		return  other.inkType() == m_inkType &&
				checkEqualityOfInkColors( other.inkColors() ) &&
				other.penAngle() == m_penAngle &&
				other.penRate() == m_penRate;
	}

	// ******************************************************************************
	/**
	 * 自身と同じ内容のカリグラフペンスタイルの複製を作成します。
	 * @return 自身の複製
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStPenStyle#cloneWithScale_()
	 */
	@Override
	protected DrStPenStyle cloneWithScale_( float scale, IModel family ) {
		// The new style starts from defaults. Each setter then writes only the values that differ,
		// into the new style's model.
		DrStCalligraphicPenStyle penStyle = newCalligraphicPenStyleWithFamily( family );
		penStyle.setInkType( m_inkType );
		penStyle.setInkColors( m_inkColors );
		penStyle.setPenAngle( m_penAngle );
		penStyle.setPenRate( m_penRate );
		return penStyle;
	}

	// ******************************************************************************
	/**
	 * 独自の内容を複製します。
	 * @see com.zenvitec.un.draw2.library.style.pen.DrStPenStyle#copyToPenStyle_(com.zenvitec.un.draw2.library.style.pen.DrStPenStyle)
	 */
	@Override
	protected boolean copyToPenStyle_(DrStPenStyle otherStyle, float scale) {
		// 独自の項目を複製する
		if ( otherStyle instanceof DrStCalligraphicPenStyle ) {
			// Values reach the target through its setters, so each change is also saved to the
			// target's model. A target of another class is left unchanged.
			DrStCalligraphicPenStyle target = (DrStCalligraphicPenStyle)otherStyle;
			target.setInkType( m_inkType );
			target.setInkColors( m_inkColors );
			target.setPenAngle( m_penAngle );
			target.setPenRate( m_penRate );
		}
		return false;
	}

	// ******************************************************************************
	/**
	 * インクの種類を取得します。（プロパティ：t）
	 * @return インクの種類
	 */
	public DrStCalligraphicInkType inkType(){
		return m_inkType;
	}
	
	/**
	 * インクの種類を設定します。
	 * @param inkType	インクの種類
	 */
	public void setInkType( DrStCalligraphicInkType inkType ){
		// Unlike init_, the setters store the value as given, with no normalisation step.
		if ( m_inkType != inkType ) {
			m_inkType = inkType;
			saveInkType();
		}
	}

	// ******************************************************************************
	/**
	 * インクの色のリストを取得します。（プロパティ：c）
	 * @return インクの色のリスト
	 */
	public List<Integer> inkColors(){
		return m_inkColors;
	}
	
	/**
	 * インクの色のリストを設定します。
	 * @param inkColors	インクの色
	 */
	public void setInkColors( List<Integer> inkColors ){
		// A null list is ignored, and an equal list in the same order leaves the field and model
		// untouched.
		if ( inkColors == null ) {
			return;
        }
		if ( !checkEqualityOfInkColors( inkColors ) ) {
			// The list is copied, so later changes to the caller's list do not reach this style or
			// its saved "c" value.
			m_inkColors = new ArrayList<Integer>( inkColors );
			saveInkColors();
		}
	}

	// ******************************************************************************
	/**
	 * ペンの角度を取得します。（プロパティ：a）
	 * @return ペンの角度
	 */
	public float penAngle(){
		return m_penAngle;
	}
	
	/**
	 * ペンの角度を設定します。
	 * @param penAngle	ペンの角度
	 */
	public void setPenAngle( float penAngle ){
		// The angle is stored without adjustDegree, and a rate passed to setPenRate is stored
		// without the 0–1 clamp.
		if ( m_penAngle != penAngle ) {
			m_penAngle = penAngle;
			savePenAngle();
		}
	}

	// ******************************************************************************
	/**
	 * ペンの比率を取得します。（プロパティ：r）
	 * @return ペンの比率
	 */
	public float penRate(){
		return m_penRate;
	}
	
	/**
	 * ペンの比率を設定します。
	 * @param penRate	ペンの比率
	 */
	public void setPenRate( float penRate ){
		if ( m_penRate != penRate ) {
			m_penRate = penRate;
			savePenRate();
		}
	}



	// ******************************************************************************
	/**
	 * 値の妥当性を調整し、ローカル変数を更新します。
	 * @param inkType	インクの種類
	 */
	private void updateInkType( DrStCalligraphicInkType inkType ){
		m_inkType = inkType;
	}
	
	/**
	 * インクの色のリストを設定します。
	 * @param inkColors	インクの色のリスト
	 */
	private void updateInkColors( List<Integer> inkColors ){
		// Stores the given list itself without copying it; init_ is its only caller here.
		m_inkColors = inkColors;
	}
	
	/**
	 * 値の妥当性を調整し、ローカル変数を更新します。
	 * @param penAngle	ペンの角度
	 */
	private void updatePenAngle( float penAngle ){
		m_penAngle = DrUtMathUtility.adjustDegree( penAngle );
	}
	
	/**
	 * 値の妥当性を調整し、ローカル変数を更新します。
	 * @param penRate	ペンの比率
	 */
	private void updatePenRate( float penRate ){
		// For example, -0.2 becomes 0, 1.5 becomes 1 and 0.5 is kept, so the rate always ends up
		// between 0 and 1 inclusive.
		if ( penRate <= 0.0f ) {
			penRate = 0.0f;
		} else {
			if ( penRate > 1.0f ) {
				penRate = 1.0f;
			}
		}
		m_penRate = penRate;
	}

	/**
	 * インクの種類をモデルを保存します。
	 */
	private void saveInkType(){
		// プロパティを保存する
		if ( model() == null ) {
			return;
        }
		// STANDARD matches init_'s default for a missing "t", so it is saved by removing the key.
		if ( m_inkType != DrStCalligraphicInkType.STANDARD ) {
			DrAcModel.setIntPropertyForName( MODEL_PROPERTY_INK_TYPE, m_inkType, model() );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_INK_TYPE, model() );
		}
	}
	
	/**
	 * インクの色のリストをモデルに保存します。
	 */
	private void saveInkColors(){
		// プロパティを保存する
		if ( model() == null ) {
			return;
        }
		// A single colour equal to the line colour is the read default, so "c" is removed in that
		// case. An empty list also reads back as the default, so "c" is removed for it too.
		if ( m_inkColors.isEmpty() || ( m_inkColors.size() == 1 && DrUtColorUtility.checkEquality( lineColor(), m_inkColors.get( 0 ) ) ) ) {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_INK_COLORS, model() );
		} else{
			DrAcModel.setArrayPropertyForName( MODEL_PROPERTY_INK_COLORS, DrUtColorUtility.hexColorStringsFromColors( m_inkColors ), model() );
		}
	}
	
	/**
	 * ペンの角度をモデルに保存します。
	 */
	private void savePenAngle(){
		// 角度のプロパティを保存する
		if ( model() == null ) {
			return;
		}
		// An angle of 0 is saved by removing "a"; any other angle is written as a float.
		if ( m_penAngle != 0 ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_PEN_ANGLE, m_penAngle, model() );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_PEN_ANGLE, model() );
		}
	}
	
	/**
	 * ペンの比率をモデルに保存します。
	 */
	private void savePenRate(){
		// 比率のプロパティを保存する
		if ( model() == null ) {
			return;
		}
		// A rate of 1 matches the default and removes "r"; any other rate is written.
		if ( m_penRate != 1 ) {
			DrAcModel.setFloatPropertyForName( MODEL_PROPERTY_PEN_RATE, m_penRate, model() );
		} else {
			DrAcModel.removePropertyForName( MODEL_PROPERTY_PEN_RATE, model() );
		}
	}



	/**
	 * インクカラーが既存のものと同一か判断する。
	 * @param otherInkColors	比較対象のインクカラー配列
	 * @return 同一の場合はtrue
	 */
	private boolean checkEqualityOfInkColors( List<Integer> otherInkColors ) {
		// 数が違ったらfalseを返す
		if ( otherInkColors == null || otherInkColors.size() != m_inkColors.size() ) {
			// m_inkColors must already be set by init_. Lists of different sizes, or a null list,
			// return false before any element is compared.
			return false;
		}

		for ( int i = 0; i < otherInkColors.size(); i++ ) {
			// Order matters: [red, blue] compared with [blue, red] fails at index 0.
			if ( !DrUtColorUtility.checkEquality( otherInkColors.get( i ), m_inkColors.get( i ) ) ) {
				return false;
			}
		}
		return true;
	}
}
