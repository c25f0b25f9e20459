/*
 * Implements a straight-line arrow element whose two tips can each be dragged as an edit handle,
 * depending on per-end movability flags. The flags are read from the model at initialization and
 * written back at construction (stored only when false), and handleTypeFromHandleIndex uses them
 * to map handle indices 0 and 1 to the start or end tip. Handle editing turns a dragged tip into
 * the line's two neck points with DrUtArrowUtility, then rewrites the single line path at index 0.
 * Undoable states are variation maps holding both line ends, normalized by the inverse of the
 * element transform.
 */
package com.zenvitec.un.draw2.module.element.arrow;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.arrow.DrUtArrowUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.HashMap;
import java.util.Map;

/**
実線矢印要素クラス。
arrowType_ で DrArrowType.LINE を返す。

<h4>スーパークラス</h4>
このクラスは、以下のクラスを継承しています。
<ul>
<li>DrArrowElement クラス
</ul>

<h4>実装の概要</h4>
このクラスは、直線・矢印の内の実線タイプ矢印に対応するクラスです。

 */
public class DrLineArrowElement extends DrArrowElement
{

    //
    // Accessors
    //

    /*
     始点矢頭の移動可否。
     @return 始点矢頭部分の移動が可能ならtrue。
     */
	public boolean startHeadMovability( )
	{
		// 要素 destroy 済みなら不許可扱い
		if ( isDestroyed( ) ) {
			{
				// A destroyed element reports its start head as fixed, whatever the stored flag
				// says.
				DrUtLogger.error( 0, null);
				return false;
			}
		}
		
		// True by default; set from the model in initWithTransform_ or from the arguments in
		// constructWithStartPoint.
		return m_startHeadMovability;
	}

    /*
     終点矢頭の移動可否。
     @return 終点矢頭部分の移動が可能ならtrue。
     */
	public boolean endHeadMovability( )
	{
		// 要素 destroy 済みなら不許可扱い
		if ( isDestroyed( ) ) {
			{
				// Same destroyed-element rule as startHeadMovability, applied to the end head.
				DrUtLogger.error( 0, null);
				return false;
			}
		}
		
		return m_endHeadMovability;
	}

    //
    // Private Member Variables
    //

    // 始点矢頭移動可能か判定フラグ（フィールドとして確保）。
    private boolean m_startHeadMovability;
    // 終点矢頭移動可能か判定フラグ（フィールドとして確保）。
    private boolean m_endHeadMovability;

    //
    // Private Class Constants
    //

    // プロパティキー（各先端矢頭要素移動可能か）。
    private	static final String MODEL_PROPERTY_START_HEAD_MOVABILITY = "m";
    /**
     * These keys are only ever written with false; a missing key reads back as the default true,
     * as saveStartHeadMovabilityToModel and initWithTransform_ show.
     */
    private static final String MODEL_PROPERTY_END_HEAD_MOVABILITY = "v";

    // ハンドル操作で使うバリエーションキー。
    // 始点ｘ座標、始点ｙ座標、終点ｘ座標、終点ｙ座標（Matrix に対して正規化された値）。
    private static final String VARIATION_KEY_NORMALIZED_START_POINT_X = "sx";
    /**
     * All four keys are optional in a variation map: a component equal to zero is left out and
     * read back as zero.
     */
    private static final String VARIATION_KEY_NORMALIZED_START_POINT_Y = "sy";
    private static final String VARIATION_KEY_NORMALIZED_END_POINT_X = "ex";
    private static final String VARIATION_KEY_NORMALIZED_END_POINT_Y = "ey";
    
    // 追加ハンドルのタイプ。
    private enum DrLineArrowHandleType
    {
    	/**
    	 * NONE covers any index that matches no movable tip; every caller logs it and returns a
    	 * neutral value.
    	 */
    	NONE, // なし。
    	START_HEAD, // 始点矢頭。
    	END_HEAD // 終点矢頭。
    };

    // ハンドルをアンカー点に近づけない半径（表示ズーム率で割って使う）。
    private static final float EXCLUSION_RADIUS = 15.0f;
    
    // 軸方向・現在の線分方向へ吸着させる許容マージン（表示ズーム率で割って使う）。
    private static final float ADSORPTION_MARGIN = 15.0f;

    // 初期化処理。モデルから各先端矢頭の移動可否を読み込む。
    @Override
    protected boolean initWithTransform_(Matrix transform, float contentScale)
    {
    	// Defaults are set before the early return, so an element without paths still reports both
    	// tips movable.
    	m_startHeadMovability = true; // デフォルトは移動可。
    	m_endHeadMovability = true; // デフォルトは移動可。
    
    	if ( pathCount() == 0 ) { // パスを保持しない場合、ここで初期化は打ち切り。
    		return false;
    	}
    	
    	// モデル保持時
    	if ( model() != null ) {
    		
    		// 各先端矢頭要素移動可否のモデルプロパティ取得。
    		m_startHeadMovability = DrAcModel.boolPropertyForName( MODEL_PROPERTY_START_HEAD_MOVABILITY, m_startHeadMovability, model() );
    		// A property absent from the model keeps the default passed in, so only ends
    		// explicitly stored as fixed turn false.
    		m_endHeadMovability = DrAcModel.boolPropertyForName( MODEL_PROPERTY_END_HEAD_MOVABILITY, m_endHeadMovability, model() );
    	}
    	
    	return false;
    }

    //
    // Protected Instance Methods
    //

    // 矢印タイプの取得。
    @Override
    protected DrArrowType arrowType_( )
    {
    	// Identifies this subclass to the shared arrow code; the same value is stored under
    	// property "a" by newEmptyLineArrowElementModelWithFamily.
    	return DrArrowType.LINE;
    }

    // 矢印の角度(°)取得。
    @Override
    protected float arrowAngle_( )
    {
    	// Adds nothing to the inherited angle.
    	return super.arrowAngle_( );
    }

    // アフィン変換適用。
    @Override
    protected boolean applyTransform_( Matrix transform, float contentScale )
    {
    	// The result does not depend on what the superclass call changed: it is true whenever at
    	// least one tip is movable, and false when both are fixed or no path exists.
    	if ( pathCount( ) == 0 ) { // パスを保持しない場合、ここで変換適用は打ち切り。
    		return false;
    	}
    	
    	// 矢印共通処理。
    	super.applyTransform_( transform, contentScale );
    	
    	// 移動可能な矢頭があれば変更ありとして報告する。
    	return ( m_startHeadMovability || m_endHeadMovability );
    }

    // パス状態へ戻す。
    @Override
    protected boolean applyPaths_( )
    {
    	// Same reporting rule as applyTransform_: true only when at least one tip is movable.
    	if ( pathCount( ) == 0 ) {
    		return false; // パスを保持しない場合、ここで適用は抜ける。
    	}
    	
    	super.applyPaths_( );
    	
    	// 移動可能な矢頭があれば変更ありとして報告する。
    	return ( m_startHeadMovability || m_endHeadMovability );
    }

    // 直線要素ハンドル数取得。
    // 始点・終点の移動可否を反映する。
    @Override
    protected int extraHandleCount_( )
    {
    	if ( pathCount( ) == 0 ) {
    		return 0; // ハンドルを保持しない。
    	}
    	
    	// Yields 0, 1 or 2, and handleTypeFromHandleIndex must map indices 0..count-1 consistently
    	// with this count.
    	int count = 0; // 両方の先端矢頭が固定の場合、ハンドルはなし。
    	if ( m_startHeadMovability ) {
    		++count; // 始点移動可能時、ハンドルが作られる。
    	}
    	if ( m_endHeadMovability ) {
    		++count; // 終点移動可能時、ハンドルが作られる。
    	}
    	
    	return count;
    }

    // ハンドルインデックスに対応するハンドル座標を取得。
    // 始点・終点の移動可否でハンドルインデックスとハンドルタイプの対応は変わる。
    @Override
    protected PointF extraHandlePointAtIndex_( int handleIndex )
    {
    	if ( pathCount( ) == 0 ) {
    		// Float.MAX_VALUE in both coordinates is the no-handle sentinel used by every failing
    		// branch in these point getters.
    		return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ); // ハンドルを保持しない場合、ここでインデックスからの座標取得は打ち切り。
    	}
    	
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
    	case START_HEAD: // 始点。
    		// Handles sit on the arrow tips, not on the line ends stored in the path.
    		return startHeadTip( );
    	case END_HEAD: // 終点。
    		return endHeadTip( );
    	default:
    		DrUtLogger.error( 0, null);
    		return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
    	}
    }

    // バリエーションからハンドル座標を取得。
    @Override
    protected PointF extraHandlePointAtIndex_( int handleIndex, Map<String,Number> variation )
    {
    	// penStyle is needed for the head ratio when a tip is rebuilt from line ends.
    	if ( pathCount( ) == 0 || penStyle( ) == null ) {
    		return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE ); // ハンドルを保持しない場合、ここでインデックスからの座標取得は打ち切り。
    	}
    	
    	PointF p1 = new PointF( );
    	PointF p2 = new PointF( );
    	
    	// Index 0 is the only path; p1 and p2 receive its start and end line points.
    	if ( ! checkLinePathAtIndex( 0, p1, p2 ) ) { // 直線を保持しなければ、打ち切り。
    		DrUtLogger.error( 0, null);
    		return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
    	}
    	
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
    	case START_HEAD: // 始点。
    		// Only the varied end comes from the variation; the opposite end p2 is the current
    		// line end. The tip is computed from the segment between them using the adjusted line
    		// width and head ratio.
    		return DrUtArrowUtility.headTipFromStartPoint( p2, startPointFromVariation( variation, transform( ) ), startHeadType( ), adjustedLineWidth( ), penStyle( ).headRatio( ) );
    	case END_HEAD: // 終点。
    		// Mirror of the start case, with the current start line end p1 held fixed.
    		return DrUtArrowUtility.headTipFromStartPoint( p1, endPointFromVariation( variation, transform( ) ), endHeadType( ), adjustedLineWidth( ), penStyle( ).headRatio( ) );
    	default:
    		DrUtLogger.error( 1, null);
    		return IOSUtil.CGPointMake( Float.MAX_VALUE, Float.MAX_VALUE );
    	}
    }

    // ハンドルが有効か。
    @Override
    protected boolean extraHandleEnablementAtIndex_( int handleIndex )
    {
    	if ( pathCount( ) == 0 ) { // 未保持時は無効のまま。
    		return false;
    	}
    	
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
    	case START_HEAD: // 始点。
    		// Reaching here already implies the flag is true, because handleTypeFromHandleIndex
    		// returns START_HEAD only for a movable start.
    		return m_startHeadMovability;
    	case END_HEAD: // 終点。
    		return m_endHeadMovability;
    	default:
    		DrUtLogger.error( 0, null);
    		return false;
    	}
    }

    // 現在の直線の始点・終点からバリエーションを作る。
    @Override
    protected Map<String,Number> extraHandleVariationAtIndex_( int handleIndex )
    {
    	if ( pathCount( ) == 0 ) { // 保持しない場合、ここで打ち切り。
    		return null;
    	}
    	
    	// handleIndex is not used: the variation always records both line ends, so either handle
    	// yields the same map.
    	PointF p1 = new PointF();
    	PointF p2 = new PointF();
    	
    	if ( ! checkLinePathAtIndex( 0, p1, p2 ) ) { // 直線を保持しなければ、打ち切り。
    		DrUtLogger.error( 0, null);
    		return null;
    	}
    	
    	// transform の逆変換で正規化した座標でバリエーションを作る。
    	return variationFromStartPoint( p1, p2, transform( ) );
    }

    // ハンドル座標からバリエーションを作る。
    @Override
    protected Map<String,Number> extraHandleVariationAtIndex_( int handleIndex, PointF handlePoint )
    {
    	if ( pathCount( ) == 0 || penStyle( ) == null ) { // 保持しない場合、ここで打ち切り。
    		return null;
    	}

    	PointF p1, p2;
    	
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
    	case START_HEAD: // 始点。
    		// The dragged point replaces one tip; the other tip comes from the current geometry,
    		// so both heads are included in the conversion.
    		p1 = handlePoint; // 始点は直接。
    		p2 = endHeadTip( );
    		break;
    	case END_HEAD: // 終点。
    		p1 = startHeadTip( );
    		p2 = handlePoint; // 終点も直接。
    		break;
    	default:
    		DrUtLogger.error( 0, null);
    		return null;
    	}
    	
    	// 矢頭先端から直線の始点・終点を求める。
    	PointF neckPoint1 = new PointF();
    	PointF neckPoint2 = new PointF();
    	// Converts the two tip positions into the neck points where the line meets each head,
    	// given both head types, the pen line width and the head ratio; the results land in
    	// neckPoint1 and neckPoint2.
    	DrUtArrowUtility.checkPointsForStartHeadTip( p1, startHeadType( ), p2, endHeadType( ), penStyle( ).lineWidth(), penStyle( ).headRatio( ), neckPoint1, neckPoint2 );
    	
    	// バリエーションを作る。
    	return variationFromStartPoint( neckPoint1, neckPoint2, transform( ) );
    }

    // バリエーションを直線パスに適用する。
    @Override
    protected boolean setExtraHandleVariation_( Map<String,Number> variation, int handleIndex )
    {
    	if ( pathCount( ) == 0 ) { // 保持しない場合、ここで打ち切り。
    		return false;
    	}
    	
    	// 既存のワーキングポイントを退避しておく。
    	PointF p1old = new PointF();
    	PointF p2old = new PointF();
    	
    	// The current line ends are read so that an unchanged variation can be detected before
    	// touching the path.
    	if ( ! checkLinePathAtIndex( 0, p1old, p2old ) ) {
    		DrUtLogger.error( 0, null);
    		return false;
    	}
    	
    	// transform を適用した座標をバリエーションから求める。
    	PointF p1 = startPointFromVariation( variation, transform( ) );
    	// The variation holds normalized points; applying the current transform brings them back
    	// to path coordinates.
    	PointF p2 = endPointFromVariation( variation, transform( ) );
    	
    	// Returning false here reports no change, and the path is not reset.
    	if ( DrUtMathUtility.checkEquality( p1, p1old, 5 ) && DrUtMathUtility.checkEquality( p2, p2old, 5 ) ) { // ５桁の精度で一致するか。
    		return false; // 一致の場合、ここで設定処理は打ち切り。
    	}
    	
    	// パスが変更可能なときは残っているpathは一つしかないはず
    	resetLinePathAtIndex( 0, p1, p2 );
    	
    	// 変更されたことを報告。
    	return true;
    }

    // ２つのバリエーションが同じ状態を表すか比較する。
    // 変換行列は単位行列。
    @Override
    protected boolean checkEqualityOfExtraHandleVariations( Map<String,Number> variation1, Map<String,Number> variation2, int handleIndex )
    {
    	// ハンドルのワーキングポイントで状態を比較する。
    	PointF p11 = startPointFromVariation( variation1, IOSUtil.CGAffineTransformIdentity );
    	// The identity transform is enough because both maps hold points in the same normalized
    	// space; handleIndex is not used.
    	PointF p12 = startPointFromVariation( variation2, IOSUtil.CGAffineTransformIdentity );
    	PointF p21 = endPointFromVariation( variation1, IOSUtil.CGAffineTransformIdentity );
    	PointF p22 = endPointFromVariation( variation2, IOSUtil.CGAffineTransformIdentity );
    	
    	return ( DrUtMathUtility.checkEquality( p11, p12, 5 ) && DrUtMathUtility.checkEquality( p21, p22, 5 ) ); // ５桁の精度で一致するか。
    }

    // ハンドルが移動したかをチェック。
    @Override
    protected boolean checkMovementOfExtraHandleAtIndex_( int handleIndex, PointF currentHandlePt, PointF originHandlePt )
    {
    	if ( pathCount( ) == 0 ) { // 保持しない場合、ここで打ち切り。
    		return false;
    	}
    	
    	// Movement is judged on the raw handle points alone, independent of which tip the index
    	// names.
    	return ! DrUtMathUtility.checkEquality( currentHandlePt, originHandlePt, 5 ); // ５桁の精度で一致するか。
    }

    /**
     このメソッドは、ハンドル操作中に呼び出され、始点又は終点の吸着判定を行います。
     反対側の先端(アンカー)に対して水平・垂直方向、または現在の線分方向に近ければそこへ吸着させます。
     また、アンカーに近づきすぎた場合は、アンカーから一定距離の位置へ押し戻します。

     @param currentHandlePt プロポーザルポイント
     @param handleIndex ハンドルインデックス
     @return 結果ポイント
     */
    @Override
    protected PointF evaluateExtraHandlePoint_( PointF currentHandlePt, int handleIndex )
    {
    	if ( pathCount( ) == 0 ) { // 保持しない場合、ここで打ち切り。
    		return currentHandlePt;
    	}
    	
    	
    	PointF handlePt, anchorPt;
   
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
    	case START_HEAD: // 始点。
    		// handlePt is the tip's position before the drag and anchorPt is the fixed opposite
    		// tip; the proposal currentHandlePt is compared against both.
    		handlePt = startHeadTip( );
    		anchorPt = endHeadTip( );
    		break;
    	case END_HEAD: // 終点。
    		handlePt = endHeadTip( );
    		anchorPt = startHeadTip( );
    		break;
    	default:
    		DrUtLogger.error( 0, null );
    		return currentHandlePt;
    	}
    	
    	// 吸着判定。
    	float angleEpsilon = ADSORPTION_MARGIN / context( ).displayZoom( ); // 吸着マージン。
    	float radius = EXCLUSION_RADIUS / context( ).displayZoom( ); // アンカー周りの除外半径。

    	PointF resultPt = IOSUtil.copy( currentHandlePt ); // 同じオブジェクトにはしない。
    	float diffX, diffY;
    	
    	// 直交アドソープション時
    	// これは、端点とのX軸・Y軸成分から近しい座標に吸着させるものです。
    	diffX = Math.abs( resultPt.x - anchorPt.x );
    	diffY = Math.abs( resultPt.y - anchorPt.y );
    	// Example at zoom 1 (margin 15) with the anchor at (100,100): the proposal (104,150) gives
    	// dx 4 and dy 50, so x snaps to 100 and the result is (100,150). When both dx and dy are
    	// under the margin, the smaller one is snapped.
    	if ( diffX < angleEpsilon ) {
    		if ( diffX < diffY ) {
    			resultPt.x = anchorPt.x;
        	} else {
        		resultPt.y = anchorPt.y;
        	}
    	} else if ( diffY < angleEpsilon ) {
    		if ( diffY < diffX ) {
    			resultPt.y = anchorPt.y;
    		} else {
    			resultPt.x = anchorPt.x;
    		}
    	} else { 
    	// 線分アドソープション時（フットポイント対応の実装）
    		// anchorPtとhandlePtの作る線分からresultPtへ降ろしたフットポイントを計算する。
    		PointF acc = DrUtPathUtility.getFootOfPerpendicularLine( anchorPt, handlePt , resultPt );
    		diffX = DrUtPathUtility.getDistanceBetweenPoints( acc, resultPt );
    		// Snapping to the foot uses the same margin as axis snapping; diffX is reused here to
    		// hold a distance.
    		if ( diffX < angleEpsilon ) {
    			resultPt = acc;	
			}
    		 
    	}
    	
    	// 許容領域を除外（端点と重ならないように、角度を拾う）。
    	// アンカーポイントからの距離を出す。
    	diffX = DrUtPathUtility.getDistanceBetweenPoints( resultPt, anchorPt );
    	// Example at zoom 1: the radius is 15, so a result 6 units from the anchor is moved out to
    	// exactly 15 units in the same direction. This runs after snapping, so a snapped point can
    	// still be pushed out.
    	if ( diffX < radius ) {
    		// アンカーポイントからの方向を保ったまま、アンカーポイントから一定距離離れたポイントにする。
    		float angle = DrUtMathUtility.angleInDegreesMadeByPoints( IOSUtil.CGPointMake( anchorPt.x + 10.0f, anchorPt.y ), anchorPt, resultPt );
    		resultPt = DrUtMathUtility.pointOnCircleWithCenterInDegrees( anchorPt, radius, angle );
    	}
    	
    	
    	// Past the early returns, which hand back the caller's own object, the result is always a
    	// new point.
    	return resultPt;
    }

    // ハンドル操作の中止。
    @Override
    protected void cancelEvaluationOfExtraHandleAtIndex_( int handleIndex )
    {
    	super.cancelEvaluationOfExtraHandleAtIndex_( handleIndex );
    }

    /**
     このメソッドは、ハンドル操作終了時に呼び出され、
     指定された位置(currentHandlePt)を直線パスに適用します。
     移動するのが始点または終点か、インデックス(handleIndex)から判定します。
     
     @param currentHandlePt 結果ポイント
     @param handleIndex ハンドルインデックス
     @return 適用過程での要素変更の有無
     */
    @Override
    protected boolean applyExtraHandlePoint_( PointF currentHandlePt, int handleIndex )
    {
    	if ( pathCount( ) == 0 || penStyle( ) == null ) { // 保持しない場合、ここで打ち切り。
    		return false;
    	}
    	
    	// The current line ends are kept so they can be compared with the recomputed neck points.
    	PointF p1msg = new PointF();
    	PointF p2msg = new PointF();
    	
    	// 既存のワーキングポイントを退避しておく。
    	if ( ! checkLinePathAtIndex( 0, p1msg, p2msg ) ) {
    		DrUtLogger.error( 0, null );
    		return false;
    	}
    	
    	PointF p1, p2;
    	
    	DrLineArrowHandleType handleType = handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability );
    	
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleType )
    	{
    	case START_HEAD: // 始点。
    		p1 = currentHandlePt; // 始点は直接。
    		p2 = endHeadTip( );
    		break;
    	case END_HEAD: // 終点。
    		p1 = startHeadTip( );
    		p2 = currentHandlePt; // 終点は直接。
    		break;
    	default:
    		DrUtLogger.error( 1, null );
    		return false;
    	}
    	
    	// The path stores line ends, not tips, so the dragged tip is turned back into neck points
    	// before the path is rewritten.
    	PointF neckPoint1 = new PointF();
    	PointF neckPoint2 = new PointF();
    	// 矢頭先端から直線の始点・終点を求める。
    	DrUtArrowUtility.checkPointsForStartHeadTip( p1, startHeadType( ), p2, endHeadType( ), penStyle( ).lineWidth( ), penStyle( ).headRatio( ), neckPoint1, neckPoint2 );
    	
    	// 保持状態反映。
    	// 無駄な処理を避けるために同じか否か比較してから実施する。
    	if ( DrUtMathUtility.checkEquality( neckPoint1, p1msg, 5 ) && DrUtMathUtility.checkEquality( neckPoint2, p2msg, 5 ) ) {
    		return false; // 変わらず。
    	}
    	
    	// Only the single line path at index 0 is replaced; returning true reports the change.
    	resetLinePathAtIndex( 0, neckPoint1, neckPoint2 );
    	
   
    	
    	return true;
    }

    /**
     このメソッドは、ハンドル操作中のハイライト表示用パスを作成します。
     ハンドル座標から直線の始点・終点を求め、各矢頭の基準点を呼び出し元へ返します。
     
     @param currentHandlePt 作業中のハンドル座標
     @param handleIndex カレントのハンドルインデックス
     @param startHeadPoint1 始点矢頭の基準点１（出力）
     @param startHeadPoint2 始点矢頭の基準点２（出力）
     @param endHeadPoint1 終点矢頭の基準点１（出力）
     @param endHeadPoint2 終点矢頭の基準点２（出力）
     @return 始点から終点への直線パス
     */
    @Override
    protected Path highlightPathWithExtraHandlePoint_( PointF currentHandlePt, int handleIndex, PointF startHeadPoint1, PointF startHeadPoint2, PointF endHeadPoint1, PointF endHeadPoint2 )
    {
    	// パスを保持しないときは何もしない。
    	if ( pathCount( ) == 0 || penStyle( ) == null ) {
    		return null;
    	}
    	
    	PointF p1, p2;
    	
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
	    case START_HEAD: // 始点。
	    	p1 = currentHandlePt; // 始点は直接。
	    	p2 = endHeadTip( );
			break;
		case END_HEAD: // 終点。
			p1 = startHeadTip( );
			p2 = currentHandlePt; // 終点は直接。
			break;
		default:
    		DrUtLogger.error( 0, null );
    		return null;
    	}
    	
    	// 作業用の座標を求め、まず呼び出し元へ提供。
    	PointF tempPoint1 = new PointF();
    	PointF tempPoint2 = new PointF();

    	// Same tip-to-neck conversion as applyExtraHandlePoint_, but the element's path is left
    	// untouched; only a temporary preview is built.
    	DrUtArrowUtility.checkPointsForStartHeadTip( p1, startHeadType( ), p2, endHeadType( ), penStyle( ).lineWidth( ), penStyle( ).headRatio( ), tempPoint1, tempPoint2 );

    	// Output order: the start head gets (end neck, start neck) and the end head gets (start
    	// neck, end neck), so each pair runs from the far end toward that head's own end.
    	startHeadPoint1.set( tempPoint2 );
    	startHeadPoint2.set( tempPoint1 );
    	endHeadPoint1.set( tempPoint1 );
    	endHeadPoint2.set( tempPoint2 );
        
        // 作業用座標でライン表現。
        Path acc = new Path( );
        // The returned Path spans the two neck points, not the tips, and is newly built on each
        // call.
        acc.moveTo( tempPoint1.x, tempPoint1.y );
        acc.lineTo( tempPoint2.x, tempPoint2.y );
        
        return acc;
    }

    /**
     変換行列を適用した直線の長さに応じて線幅を調整します。

     @param transform 変換行列
     @param contentScale コンテンツ倍率
     @param accStroke 元線幅
     @return 調整線幅
     */
    @Override
    protected float adjustLineWidthWithTransform_( Matrix transform, float contentScale, float accStroke )
    {
    	// Works in transformed space: both line ends go through transform, and the stroke is
    	// scaled by contentScale before DrUtArrowUtility adjusts it for the resulting segment.
    	if ( pathCount( ) == 0 ) {
    		return accStroke;
    	}
    	
    	// ワーキングポイントを得る。
    	PointF p1 = new PointF();
    	PointF p2 = new PointF();
    	
    	if ( ! checkLinePathAtIndex( 0, p1, p2 ) ) { // 直線を保持しなければ、打ち切り。
    		DrUtLogger.error( 0, null );
    		return accStroke;
    	}
    	
    	// 変換後の始点・終点で線幅を調整する。
    	return DrUtArrowUtility.adjustLineWidthForStartHeadPoint( IOSUtil.CGPointApplyAffineTransform( p1, transform ), IOSUtil.CGPointApplyAffineTransform( p2, transform ), accStroke * contentScale );
    }

    /**
     ハンドル座標から求めた矢頭先端に応じて線幅を調整します。
     
     @param currentHandlePt 作業ハンドル座標
     @param handleIndex ハンドルインデックス
     @param accStroke 元線幅
     @return 線幅
     */
    @Override
    protected float adjustLineWidthWithExtraHandlePoint_( PointF currentHandlePt, int handleIndex, float accStroke )
    {
    	if ( pathCount( ) == 0 || penStyle( ) == null ) {
    		return accStroke;
    	}
    	
    	PointF p1, p2;
    	
       
    	// ハンドルインデックスからハンドルタイプ判定。
    	switch ( handleTypeFromHandleIndex( handleIndex, m_startHeadMovability, m_endHeadMovability ) )
    	{
    	case START_HEAD: // 始点。
    		p1 = currentHandlePt; // 始点は直接。
    		p2 = endHeadTip( );
    		break;
    	case END_HEAD: // 終点。
    		p1 = startHeadTip( );
    		p2 = currentHandlePt; // 終点は直接。
    		break;
    	default:
    		DrUtLogger.error( 0, null );
    		return accStroke;
    	}
    	
    	// Unlike adjustLineWidthWithTransform_, this works from tips rather than line ends and
    	// does not scale accStroke by contentScale.
    	return DrUtArrowUtility.adjustLineWidthForStartHeadTip( p1, startHeadType( ), p2, endHeadType( ), accStroke, penStyle( ).headRatio( ) );
    }



    // 破棄処理。
    @Override
    protected void destroy_( )
    {
    	super.destroy_( );
    }

    //
    // Public Class Methods
    //

    /*
     空の直線矢印モデルファクトリ
     @param family 親ファミリー
     @return 空の直線矢印モデル
     */
	public static IModel newEmptyLineArrowElementModelWithFamily( IModel family )
	{
		// 空の矢印モデルを得る。
		IModel theModel = newEmptyArrowElementModelWithFamily( family );
		// The line type is written under property "a" only when the base model was built; on
		// failure the null result is logged and still returned.
		if ( theModel != null ) {
			// タイプを追加する。
			DrAcModel.setIntPropertyForName( "a", DrArrowType.LINE, theModel );
			
		} else { 
			// モデルの構築失敗時、エラーとする。
	    	DrUtLogger.error( 0, null);
		}
		
		return theModel;
	}

    /*
     始点・終点の座標から直線矢印要素を生成する。
     @param startHeadPt 始点矢頭先端座標。
     @param endHeadPt 終点矢頭先端座標。
     @param startHeadMovability 始点矢頭移動可否。true:移動可。
     @param endHeadMovability 終点矢頭移動可否。true:移動可。
     @param penStyle ペンスタイル。
     @param family ファミリーモデル。
     @param context モジュールコンテキスト。
     @param editContext 編集コンテキスト。null でなければ編集状態にする。
     @return 生成した要素。座標が有限でなければ null。
     */
	public static DrLineArrowElement newLineArrowElementWithStartPoint( PointF startHeadPt, PointF endHeadPt
			, boolean startHeadMovability, boolean endHeadMovability, DrStArrowPenStyle penStyle, IModel family, DrModuleContext context
			, DrEditContext editContext )
	{
		// 始点・終点が有限の座標でなければ処理中止。
		if ( ! DrUtMathUtility.checkFinitePoint( startHeadPt ) || ! DrUtMathUtility.checkFinitePoint( endHeadPt )) {
			// Rejecting non-finite points here keeps NaN or infinite coordinates out of the path
			// and the model.
			DrUtLogger.error( 0, null);
			return null;
		}
		
		// ファミリーモデルがあれば、空のモデルを作る。
		IModel theModel = null;
		// Without a family no model is made here, and null is passed to initWithModel.
		if ( family != null ) { 
			theModel = newEmptyLineArrowElementModelWithFamily( family );
		}
		
		// 生成。
		DrLineArrowElement theElement = (DrLineArrowElement) new DrLineArrowElement( ).initWithModel( theModel, context, editContext );
		
		// ペンスタイルを設定。
		theElement.setPenStyle( penStyle );
		
		// Construction runs after the pen style is set and before editing starts, so the element
		// enters editing with its path and handles already built.
		theElement.constructWithStartPoint( startHeadPt, endHeadPt, startHeadMovability, endHeadMovability );
		
		// 編集状態に移行。
		if ( editContext != null ) {
			theElement.editWithContext( editContext );
		}
		
		return theElement;
	}

    /*
     移動可否を設定し、直線パスを追加してパスとハンドルを更新する。
     @param startHeadPt 始点矢頭先端座標。
     @param endHeadPt 終点矢頭先端座標。
     @param startHeadMovability 始点矢頭移動可否。true:移動可。
     @param endHeadMovability 終点矢頭移動可否。true:移動可。
     */
	private void constructWithStartPoint( PointF startHeadPt, PointF endHeadPt, boolean startHeadMovability, boolean endHeadMovability )
	{
    	// 各先端矢頭要素移動可能状態はメモリ変数から保存先へ。
		m_startHeadMovability = startHeadMovability;
		// The flags are set before the path and handles are built, since extraHandleCount_ and
		// handleTypeFromHandleIndex read them.
		m_endHeadMovability = endHeadMovability;
		
		// 各先端矢頭要素移動可能状態はモデル保持時、整合性維持。
		if ( model( ) != null ) {
			// Writes false for a fixed end and removes the key for a movable one, matching the
			// defaults that initWithTransform_ reads back.
			saveStartHeadMovabilityToModel( model( ), m_startHeadMovability );
			saveEndHeadMovabilityToModel( model( ), m_endHeadMovability );
		}
		
		// 直線パスを追加。
		addLinePathWithStartPoint( startHeadPt, endHeadPt );
		
		// パスを更新。
		updatePaths( );
		
		// ハンドル設定。
		updateExtraHandles( );
	}

    /**
     矢印ハンドルの種類・タイプ判定メソッド。
     要素の両端の移動可否を考慮して、返すハンドルタイプを決める。
     @param handleIndex ハンドルインデックス
     @param m1Movable 始点の移動可否
     @param m2Movable 終点移動可否
     @return 判定ハンドルタイプ
     */
    private static DrLineArrowHandleType handleTypeFromHandleIndex( int handleIndex, boolean m1Movable, boolean m2Movable )
    {
    	// With both tips movable, index 0 is the start and 1 is the end. With only one movable, 0
    	// is that tip and 1 is NONE. With neither movable, both indices are NONE. Any other index
    	// is NONE.
    	DrLineArrowHandleType handleType = DrLineArrowHandleType.NONE;
    	if ( 0 == handleIndex ) {
    		if ( m1Movable ) {
    			handleType = DrLineArrowHandleType.START_HEAD; // 始点。
    		} else if ( m2Movable ) {
    			handleType = DrLineArrowHandleType.END_HEAD; // 終点。
    		} // else 無し / 初期化済み。
    	} else if ( 1 == handleIndex ) {
    		if ( m1Movable && m2Movable ) {
    			handleType = DrLineArrowHandleType.END_HEAD; // 終点。
    		} // else 無し / 初期化済み。
    	}
    	
    	return handleType;
    }

    //
    // Private Class Methods
    //

    /**
     このメソッドは、始点・終点からバリエーションを作成します。
     変換行列が単位行列でなければ、逆変換で正規化した座標を設定します。
     @param p1 始点
     @param p2 終点
     @param transform 現在のアフィン変換行列
     @return バリエーションオブジェクト
     */
	private static HashMap<String,Number> variationFromStartPoint( PointF p1, PointF p2, Matrix transform )
    {
    	// The inverse transform makes the stored points independent of the current transform;
    	// startPointFromVariation and endPointFromVariation reapply it to recover path
    	// coordinates.
    	if ( ! IOSUtil.CGAffineTransformIsIdentity( transform ) ) {
    		Matrix inverseTransform = DrUtMathUtility.inversionOfTransform( transform ); // 逆行列。
    		
    		p1 = IOSUtil.CGPointApplyAffineTransform( p1, inverseTransform );
    		p2 = IOSUtil.CGPointApplyAffineTransform( p2, inverseTransform );
    	}
    	
    	// 0 の成分は格納しない。
    	HashMap<String,Number> variation = new HashMap<String,Number>( );
    	// Zero components are dropped, and the readers start from (0,0), so the map still
    	// round-trips. Example: p1 (0,5) and p2 (3,0) store only sy=5 and ex=3.
    	if ( p1.x != 0 ) {
    		variation.put( VARIATION_KEY_NORMALIZED_START_POINT_X, p1.x );
    	}
    	if ( p1.y != 0 ) {
    		variation.put( VARIATION_KEY_NORMALIZED_START_POINT_Y, p1.y );
    	}
    	if ( p2.x != 0 ) {
    		variation.put( VARIATION_KEY_NORMALIZED_END_POINT_X, p2.x );
    	}
    	if ( p2.y != 0 ) {
    		variation.put( VARIATION_KEY_NORMALIZED_END_POINT_Y, p2.y );
    	}
    	
    	return variation;
    }

    /**
     このメソッドは、この要素の始点座標を変分オブジェクトから抜き出します。
     
     @param variation 要素を特定する変分オブジェクト
     @param transform 要素に適用する変換行列
     @return 始点座標
     */
    private static PointF startPointFromVariation( Map<String,Number> variation, Matrix transform )
    {
    	// Missing keys leave the zero default, matching how variationFromStartPoint omits zero
    	// components.
    	PointF p = IOSUtil.CGPointZero( );
    	Number n;
    	if ( ( n = variation.get( VARIATION_KEY_NORMALIZED_START_POINT_X ) ) != null ) {
    		p.x = n.floatValue( );
    	}
    	if ( ( n = variation.get( VARIATION_KEY_NORMALIZED_START_POINT_Y ) ) != null ) {
    		p.y = n.floatValue( );
    	}
    	
    	if ( ! IOSUtil.CGAffineTransformIsIdentity( transform ) ) {
    		p = IOSUtil.CGPointApplyAffineTransform( p, transform );
    	}
    	
    	return p;
    }

    /**
     このメソッドは、この要素の終点座標を変分オブジェクトから抜き出します。
     
     @param variation 要素を特定する変分オブジェクト
     @param transform 要素に適用する変換行列
     @return 終点座標
     */
    private static PointF endPointFromVariation( Map<String,Number> variation, Matrix transform )
    {
    	// Mirror of startPointFromVariation, reading the end keys instead.
    	PointF p = IOSUtil.CGPointZero( );
    	Number n;
    	if ( ( n = variation.get( VARIATION_KEY_NORMALIZED_END_POINT_X ) ) != null ) {
    		p.x = n.floatValue( );
    	}
    	if ( ( n = variation.get( VARIATION_KEY_NORMALIZED_END_POINT_Y ) ) != null ) {
    		p.y = n.floatValue( );
    	}
    	
    	if ( ! IOSUtil.CGAffineTransformIsIdentity( transform ) ) {
    		p = IOSUtil.CGPointApplyAffineTransform( p, transform );
    	}
    	
    	return p;
    }

    /**
     始点矢頭の移動可否フラグをモデルに保存します。
     
     @param model モデル
     @param startHeadMovability 始点矢頭移動可否。
     */
    private static void saveStartHeadMovabilityToModel( IModel model, boolean startHeadMovability)
	{
		// A null model is ignored, so callers need not check for one first.
		if ( model == null ) {
			return; // 対象モデル不在。
		}
		
		if ( ! startHeadMovability ) { // デフォルトは true なので、反対の場合のみ保存。
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_START_HEAD_MOVABILITY, false, model );
		} else { // デフォルト値の場合はプロパティを削除。
			DrAcModel.removePropertyForName( MODEL_PROPERTY_START_HEAD_MOVABILITY, model );
		}
	}

    /**
     終点矢頭の移動可否フラグをモデルに保存します。
     
     @param model モデル
     @param endHeadMovability 終点矢頭移動可否。
     */
    private static void saveEndHeadMovabilityToModel( IModel model, boolean endHeadMovability )
	{
		// Same null-model rule as saveStartHeadMovabilityToModel.
		if ( model == null ) {
			return; // 対象モデル不在。
		}
		
		if ( !endHeadMovability ) { // デフォルトは true なので、反対の場合のみ保存。
			DrAcModel.setBoolPropertyForName( MODEL_PROPERTY_END_HEAD_MOVABILITY, false, model );
		} else { // デフォルト値の場合はプロパティを削除。
			DrAcModel.removePropertyForName( MODEL_PROPERTY_END_HEAD_MOVABILITY, model );
		}
	}

	@Override
	protected boolean editExtraHandleWithVariationAlways_() {
		return false;
	}
}
