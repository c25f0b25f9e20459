/*
 * Holds the handwritten stroke collection and four guideline positions, and routes every edit of
 * the collection through methods that notify the registered listeners. Most editing methods first
 * take a clone of the collection as a snapshot and then make their change. Afterwards they compare
 * the snapshot with the live collection by stroke order to report the added and removed strokes.
 * Shift-style edits also report where the shift starts and its width, before the update. A counter
 * is advanced after most edits. The model can also split the strokes into blocks, reduce each
 * block's points with a LineReducer, and move each block into its own coordinate origin.
 */
package com.zenvitec.mazec.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.LineReducer;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeTouch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

///
/// ストロークデータに対するモデル
///
/// HwStrokesの更新はこのクラスを通して行い、更新内容をリスナに通知する。
///
public class HwStrokesModel {
	/// 線分削減時の入力時間の差分
	private static final double INPUT_LINEREDUCER_DELTA = 0.75;
	/// ストロークの最大幅を高さに対する係数で表したもの
	public static final int MAX_VIEW_WIDTH_COEF = 10;
	/// Strokesに対するリスナ
	private ArrayList<HwStrokeListener> mListeners;		
	/// Strokesデータ
	private HwStrokes mStrokes = null;
	
	/**
	 * Starts at the wall-clock time in milliseconds, but after that it is only ever incremented by
	 * one, so callers can compare it as a change counter.
	 */
	private long mLastStrokeRelatedActionTime = System.currentTimeMillis();
	/**
	 * 中段の天の位置
	 */
	private float mTopLine = 0f;
	/**
	 * 中段の地の位置
	 */
	private float mBaseLine = 100f;
	
	/**
	 * These outer guidelines enclose the middle band formed by mTopLine and mBaseLine; getHeight
	 * and setStrokes use the distance between them.
	 */
	private float mGuidelineTop = 0f;				// guideline1
	private float mGuidelineBottom = 100f;		// guideline4

	/**
	 * Constructor
	 */
	public HwStrokesModel() {
		mListeners	 	= new ArrayList<HwStrokeListener>();
		
		mStrokes = new HwStrokes();
		// 枠線も含めたガイドラインを更新して、それに従って座標も内部変換させる
		mStrokes.setGuidelinesWithTop(mTopLine,mBaseLine);
	}
	
	/**
	 * リスナを追加する
	 * @param listener 適用するリスナ
	 */
	public void addListener(HwStrokeListener listener) {
		mListeners.add(listener);
	}

	/**
	 * リスナを解除する
	 * @param listener 適用されているリスナ
	 */
	public void removeListener(HwStrokeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * すべてのリスナを解除する
	 */
	public void clearListeners() {
		mListeners.clear();
	}
	
	/**
	 * ストローク関連のアクションの時刻を進める
	 * @return 更新後の時刻
	 */
	public long updateLastStrokeRelatedActionTime() {
		// Pre-increment, so the value returned is already the updated one.
		return ++mLastStrokeRelatedActionTime;
	}
	
	/**
	 * 最後のストローク関連のアクションが発生した時刻を返す
	 * @return 最後のストローク関連のアクションが発生した時刻
	 */
	public long getLastStrokeRelatedActionTime() {
		return mLastStrokeRelatedActionTime;
	}
	
	/**
	 * ストロークがあるか否かの判定
	 * @return ストロークがあるか否か 
	 */
	public boolean hasStrokes() {
		return mStrokes.strokeCount() > 0;
	}
	
	/**
	 * ストロークデータを取得する
	 * @return ストロークデータ
	 */
	public HwStrokes getHwStrokes() {
		return mStrokes;
	}
	
	/**
	 * mStrokesを変換したコピーを返す
	 * @param matrix 変換を表す行列
	 * @return 変換されたmStrokesのコピー
	 */
	public HwStrokes getHwStrokes(Matrix matrix) {
		// The clone is transformed, never the model's own strokes; a null matrix returns an
		// untransformed copy.
		HwStrokes strokes = mStrokes.clone();
		if (matrix == null) {
			return strokes;
		}
		strokes.transform(matrix);
		return strokes;
	}
	
	/**
	 * ストロークを追加する。
	 * @param stroke ストローク
	 * @param adjustTop ストロークの変換前の天の位置
	 * @param adjustBaseLine ストロークの変換前の地の位置
	 */
	public void addStroke(HwStroke stroke, float adjustTop, float adjustBaseLine) {
		// Maps the stroke from the caller's band into the model's band: move the caller's top to
		// 0, scale both axes by the ratio of the band heights, then move to the model's top. For
		// example, a caller band of 20..60 and a model band of 0..100 give a ratio of 2.5, so y=40
		// becomes 20, then 50, then 50. Bands that compare exactly equal skip the mapping.
		if (mTopLine != adjustTop || mBaseLine != adjustBaseLine) {
			Matrix matrix= new Matrix();
			float height = adjustBaseLine - adjustTop;
			float w = mBaseLine - mTopLine;
			float ratio = w / height;
			matrix.setTranslate(0,-adjustTop);
			matrix.postScale(ratio, ratio);
			matrix.postTranslate(0,mTopLine);
			stroke = stroke.transform(matrix);
		}
		mStrokes.addStroke(stroke);
		updateLastStrokeRelatedActionTime();
		// Listeners receive only the stored, possibly mapped, stroke, and null for the removed
		// strokes.
		List<HwStroke> addedStrokes = new ArrayList<HwStroke>();
		addedStrokes.add(stroke);
		for (HwStrokeListener listener : mListeners) {
			listener.notifyStrokeUpdated(addedStrokes, null);
		}
	}
	
	/**
	 * Unlike the other overload, this one neither maps the stroke between bands nor advances the
	 * action counter.
	 */
	public void addStroke(HwStroke stroke) {
		mStrokes.addStroke(stroke);
		List<HwStroke> addedStrokes = new ArrayList<HwStroke>();
		addedStrokes.add(stroke);
		for (HwStrokeListener listener : mListeners) {
			listener.notifyStrokeUpdated(addedStrokes, null);
		}
	}
	
	/**
	 * 文字ストロークブロック情報のリストを取得する
	 * @param spaceCoeff スペース係数（スペースとして挿入幅の係数として指定する)
	 * @return 文字ストロークブロック情報リスト
	 */
	public List<StrokeBlock> getStrokeBlocks(float spaceCoeff) {
		// A positive coefficient groups strokes into words, using it for the space width; zero or
		// a negative value splits per character instead.
		if (spaceCoeff > 0) {
			return mStrokes.divideToWordStrokes(spaceCoeff);
		}
		else {
			return mStrokes.divideToCharStrokes();
		}

	}

	/**
	 * 文字ストロークにストロークを分割した文字ストロークリストを取得する
	 * @param spaceCoeff スペース係数（スペースとして挿入幅の係数として指定する)
	 * @return 文字ストロークリスト
	 */
	public List<HwStrokes> diviedeStrokesListForKakinagashi(float spaceCoeff) {
		List<StrokeBlock> pg = getStrokeBlocks(spaceCoeff);
		return diviededStrokesListByStrokeBlocks(pg);
	}

	
	/**
	 * 文字ストロークブロックに分割された文字ストロークリストを取得する
	 * @param pg 文字ストロークブロック群
	 * @return 文字ストロークリスト
	 */
	public List<HwStrokes> diviededStrokesListByStrokeBlocks(
			List<StrokeBlock> pg) {
		return diviededStrokesListByStrokeBlocks(mStrokes,pg);
	}

	/**
	 * 文字ストロークブロックに分割された文字ストロークリストを取得する
	 * @param strokes ストローク
	 * @param strokeBlocks 文字ストロークブロック群
	 * @return 文字ストロークリスト
	 */
	
	public List<HwStrokes> diviededStrokesListByStrokeBlocks(HwStrokes strokes, List<StrokeBlock> strokeBlocks) {

		// For each block this builds a new HwStrokes in the model's band and looks up the block's
		// stroke orders in strokes, skipping any that are not found. A stroke that still has its
		// pre-reduction points is replaced by a point-reduced clone, and the block is then moved
		// into its own origin.
		int count = strokeBlocks.size();
		List<HwStrokes> strokesList = new ArrayList<HwStrokes>(count);
		float translateX = 0;
		// Subtracting mBaseLine makes every block's y coordinates relative to the base line, so
		// the base line sits at y=0.
		float translateY = -mBaseLine;
		Matrix matrix = new Matrix();
		LineReducer lr = null;
		
		for (StrokeBlock sb : strokeBlocks) {
			HwStrokes hs = new HwStrokes();
			hs.setGuidelinesWithTop(mTopLine,mBaseLine);

			long[] strokeOrders = sb.strokeOrders;
			for(long strokeOrder : strokeOrders) {
				HwStroke dstStroke = strokes.getStrokeByStrokeOrder(strokeOrder);
				if (dstStroke == null) {
					continue;
				}
				
				int penType = dstStroke.getStrokeStyle().getPenType();
				List<StrokeTouch> strokeTouchs = dstStroke.getLineReduceOriginalPoints();
				if (strokeTouchs != null) {
					// One reducer is created lazily and reused for every later stroke; its penAttr
					// list exists only if the first stroke that needs reduction uses the fountain
					// pen type.
					if (lr == null) {
						// 最初の場合のみ基本的な設定値を設定する
						lr = new LineReducer();
						lr.reducedPoints 		= new ArrayList<>();
						lr.segmentAttr			= new ArrayList<>();
						if (penType == StrokeConstants.PENTYPE_FOUNTAIN) {
							lr.penAttr			= new ArrayList<>();
						}
						lr.deltaOfInputTime 	= INPUT_LINEREDUCER_DELTA;
					}
					lr.initSequential();
					
					// Fountain-pen strokes are reduced using touch times as well as points; other
					// pen types are reduced using points alone.
					if (penType == StrokeConstants.PENTYPE_FOUNTAIN) {
						lr.reducePoints(StrokeTouch.convertToPoints(strokeTouchs), StrokeTouch.convertToTimes(strokeTouchs));
					}
					else {
						lr.reducePoints(StrokeTouch.convertToPoints(strokeTouchs));
					}
					
					// Working on a clone keeps the stroke stored in strokes unchanged; only the
					// copy placed in the block carries the reduced points and attributes.
					HwStroke tmpStroke = dstStroke.clone();
					tmpStroke.setLineReduceDelta((float) lr.deltaOfInputTime);
					tmpStroke.setPoints(lr.reducedPoints);
					tmpStroke.setLineReduceSegmentAttr(lr.segmentAttr);
					tmpStroke.setLineReducePenAttr(lr.penAttr);
					tmpStroke.setLineReduceOriginalPoints(null); // オリジナルの座標はNULLとする。
					dstStroke = tmpStroke;
				}			
				
				hs.addStroke(dstStroke);
			}
			// The block gets its own copy of the rectangle, and translateX below is read from the
			// block's untransformed bounds.
			RectF bounds = sb.outerBounds;
			hs.setOuterBounds(new RectF(bounds));
			// 直前のブロックの右端を原点として移動する
			matrix.reset();
			matrix.setTranslate(-translateX,translateY);
			hs.transform(matrix);
			strokesList.add(hs);
			// The horizontal offsets accumulate by block: for blocks whose right edges are 120 and
			// 250, the first block moves by 0, the second by -120 and the third by -250.
			translateX = bounds.right;
		}
		return strokesList;
	}
	
	/**
	 * ガイドライン配列を取得する
	 * @return ガイドライン配列
	 */
	public float[] getGuidelines() {
		// The order is outer top, band top, band base, outer bottom, the same order as t1..t4 in
		// setGuidelines.
		return new float[] {
			mGuidelineTop,
			mTopLine,
			mBaseLine,
			mGuidelineBottom,
		};
	}
	
	
	/**
	 * getGuideline1 to getGuideline4 return the four entries of getGuidelines one by one;
	 * getTopLine and getBaseLine return the same values as 2 and 3.
	 */
	public float getGuideline1() {
		return mGuidelineTop;
	}
	public float getGuideline2() {
		return mTopLine;
	}
	public float getTopLine() {
		return mTopLine;
	}
	
	public float getGuideline3() {
		return mBaseLine;
	}
	
	public float getBaseLine() {
		return mBaseLine;
	}
	
	public float getGuideline4() {
		return mGuidelineBottom;
	}

	/**
	 * Measures the outer guidelines, not the middle band.
	 */
	public float getHeight() {
		return mGuidelineBottom - mGuidelineTop;
	}
	
	/**
	 * ガイドラインを設定する
	 * @param t1 ガイドライン上部最上位置
	 * @param t2 ガイドライン中段上部位置
	 * @param t3 ガイドライン中段下部位置
	 * @param t4 ガイドライン下部位置
	 */
	public void setGuidelines(float t1,float t2,float t3,float t4) {
		// When all four values are exactly unchanged, the method returns without touching the
		// strokes, the counter or the listeners.
		if (mTopLine == t2 && mBaseLine == t3 && mGuidelineTop == t1 && mGuidelineBottom == t4) {
			return;
		}
		mTopLine = t2;
		mBaseLine = t3;
		mGuidelineTop = t1;
		mGuidelineBottom = t4;
		
		// Only the middle band is passed on to the strokes, and listeners get a guideline
		// notification rather than a stroke diff.
		mStrokes.updateGuidelinesWithTop(t2, t3);
		updateLastStrokeRelatedActionTime();
		for (HwStrokeListener listener : mListeners) {
			listener.notifyGuidelineUpdated();
		}
	}
	
	///
	/// 手書き用ストロークの
	/// 引数のselOriginIndexで指定された部分1文字以降全てかかっている（文字全体＋スペースに相当）ストロークをxだけシフトする。
	/// 
	/// @param x x軸方向（画面ベース）の移動量
	/// @param selOriginIndex シフトする範囲(左側の文字)を選択決定するためのインデックス
	/// @param hwrResult シフトさせる対象範囲の文字別の手書きストローク群を持つ認識結果
	///
	public void shiftStrokes(float x, int selOriginIndex, HwRecognitionResult hwrResult) {
		// A zero shift or a null result does nothing, and so does an index outside 0..count-1.
		if (x == 0) {
			return;
		}
		if (hwrResult == null) {
			return;
		}

		int count = hwrResult.getCount();
		if (selOriginIndex >= 0 && selOriginIndex < count) {
			// The snapshot must be taken before anything changes, so that the later diff compares
			// the state before the edit with the state after it.
			Object strokeUpdateContext = getStrokeUpdateContext();

			ArrayList<HwStroke> shiftStrokes = new ArrayList<HwStroke>(count);

			// Collects the strokes of every character from selOriginIndex to the last one, so
			// everything to the right of the chosen character moves together.
			for (int i = selOriginIndex; i < count; i++) {
				HwStrokes ss = hwrResult.getCandidates(i).getTargetStrokes(mStrokes);
				shiftStrokes.addAll(ss.getStrokes());
			}
			mStrokes.shiftStrokes(x, shiftStrokes);
			updateLastStrokeRelatedActionTime();
			float shiftStartX;
			if (shiftStrokes.size() > 0) {
				// The shift start is read from the first collected stroke after
				// mStrokes.shiftStrokes has run; NaN tells listeners that nothing matched.
				shiftStartX = shiftStrokes.get(0).bounds().left;
			}
			else {
				shiftStartX = Float.NaN;
			}
			fireStrokeShiftedAndUpdated(shiftStartX, x, strokeUpdateContext);
		}
	}

	///
	/// 手書き用のストロークを指定した幅だけスペースを挿入する
	/// 
	/// baseXよりx座標が右にある全てのストロークをxだけシフトする。
	/// ただし、baseXに重なっているパスは分割される
	/// 
	/// @param baseX 挿入の起点となるx座標（スペースはこのx座標の右方向に挿入される
	/// @param x x軸方向（画面ベース）の移動量
	/// @param splitStrokeMap 分割するストロークと分割後のストロークの対応
	/// 
	public void insertSpace(float baseX, float x, Map<HwStroke,HwStroke[]> splitStrokeMap) {
		if (x == 0) {
			return;
		}

		// The order matters: snapshot, split the crossing strokes, insert, advance the counter,
		// notify; listeners receive x unchanged as the width.
		Object strokeUpdateContext = getStrokeUpdateContext();

		// 交差しているストロークを分割する
		splitStroke(splitStrokeMap);
		
		mStrokes.insertSpace(baseX, x);
		updateLastStrokeRelatedActionTime();
		
		fireStrokeShiftedAndUpdated(baseX, x, strokeUpdateContext);
	}
	
	///
	/// 手書き用のストロークを指定した幅だけスペースを削除する。
	/// baseXよりx座標が右にある全てのストロークをxだけシフトする。
	/// ただし、baseXに重なっているパスは分割される
	/// 
	/// @param baseX 削除の起点となるx座標（スペースはこのx座標の右方向を削除する
	/// @param x x軸方向（画面ベース）の移動量
	/// @param splitStrokeMap 分割するストロークと分割後のストロークの対応
	/// 
	public void deleteSpace(float baseX, float x, Map<HwStroke,HwStroke[]> splitStrokeMap) {
		if (x == 0) {
			return;
		}

		Object strokeUpdateContext = getStrokeUpdateContext();

		// 交差しているストロークを分割する
		splitStroke(splitStrokeMap);
		
		mStrokes.deleteSpace(baseX, x);
		updateLastStrokeRelatedActionTime();
		// Listeners receive -x as the width, the opposite sign that insertSpace reports for the
		// same x.
		fireStrokeShiftedAndUpdated(baseX, -x, strokeUpdateContext);
	}

	private void splitStroke(Map<HwStroke,HwStroke[]> splitStrokeMap) {
		// 交差しているストロークを分割する
		if (splitStrokeMap != null && splitStrokeMap.size() != 0) {
			// Starting at Long.MAX_VALUE guarantees that the first entry lowers the minimum; a
			// null or empty map leaves the strokes untouched.
			long minSplitStrokeOrder = Long.MAX_VALUE;
			for (Map.Entry<HwStroke,HwStroke[]> entry : splitStrokeMap.entrySet()) {
				mStrokes.replaceStroke(entry.getKey(),entry.getValue());
				long strokeOrder = entry.getKey().strokeOrder();
				if (strokeOrder < minSplitStrokeOrder) {
					minSplitStrokeOrder = strokeOrder;
				}
			}
			
			// 分割起点以降はストローク番号を変更しておく（筆記体を扱うので、途中に文字の挿入ができるようストローク番号は分割以降、逐次増加していかねばならない）
			int count = mStrokes.strokeCount();
			for(int i = 0; i < count; i++) {
				HwStroke stroke = mStrokes.getStroke(i);
				if (stroke.strokeOrder() >= minSplitStrokeOrder) {
					// The renumbered strokes get new stroke orders, so the diff in
					// getStrokeDiffOnUpdate reports each of them as both removed and added.
					HwStroke modifiedStroke = stroke.cloneWithNewStrokeOrder();
					mStrokes.replaceStroke(stroke, modifiedStroke);
				}
			}
		}
	}
	
	/**
	 * 最後のストロークを削除する
	 * @param sticktoPartlyLastStroke 削除したストロークの一部を残すかどうか
	 * @param trim 削除後にストロークをトリムするかどうか
	 * @return ストロークを削除したかどうか
	 */
	public boolean deleteLastStroke(boolean sticktoPartlyLastStroke, boolean trim) {
		Object strokeUpdateContext = getStrokeUpdateContext();
		HwStroke lastStroke = mStrokes.removeLastStroke();
		// When there are no strokes, it returns false without advancing the counter or notifying.
		if (lastStroke == null) {
			return false;
		}
		

		// Applies only to strokes wider than the band height. Walking back from the last point, it
		// widens the x range until the range reaches half the band height. For example, a band of
		// 0..100 gives a limit of 50, and a stroke ending at x=300 stops at the first earlier
		// point that pushes the range to 50 or more.
		if (sticktoPartlyLastStroke) {
			// 文字の高さ方向の長さの半分程度をトレースし、直進したら部分的に線を残しておく（削除中…表現のため）
			float charHeight = mBaseLine - mTopLine;
			float limitToWidth = charHeight/2;
			if (lastStroke.bounds().width() > charHeight) {
				List<PointF> lastPoints = lastStroke.points();
				int i = lastPoints.size() - 1;
				float minX = lastPoints.get(i).x;
				float maxX = minX;
				for (i--; i >= 0; i--) {
					PointF p = lastPoints.get(i);
					if (p.x < minX) {
						minX = p.x;
					}
					else if(maxX < p.x){
						maxX = p.x;
					}
					if (maxX - minX >= limitToWidth) {
						break;
					}
				}
				
				// With i greater than 3, the kept prefix, points 0..i-1, has at least four points;
				// if the walk never breaks, i ends at -1 and nothing is kept.
				if (i > 3) {
					StrokeStyle lastStrokeStyle = lastStroke.getStrokeStyle();
					HwStroke partLastStroke = new HwStroke(lastStrokeStyle,lastStroke.granularityType());
					// The original touch times are not used; synthetic times are generated from
					// the step 10L.
					List<StrokeTouch> st = StrokeTouch.makeStrokeTouchsWithFakeTime(lastPoints.subList(0, i), 10L);
					partLastStroke.setPointsBeforeReduced(st);
					mStrokes.addStroke(partLastStroke);
				}
			}
		}
		updateLastStrokeRelatedActionTime();
		
		if (trim) {
			trim();
		}
		fireStrokeUpdate(strokeUpdateContext);

		return true;
	}
	
	/**
	 * 最後に描かれた文字のストロークを削除する
	 * @param strokeBlocks 文字ストロークブロック群
	 * @param trim 削除後にストロークをトリムするかどうか
	 * @return ストロークを削除できたかどうか
	 */
	public boolean deleteLastStrokeBlock(List<StrokeBlock> strokeBlocks, boolean trim) {
		// The blocks must cover exactly as many strokes as the model holds; otherwise they are
		// treated as mismatched and false is returned without any change.
		int strokeBlocksSize = strokeBlocks.size();
		if (strokeBlocksSize == 0) {
			return false;
		}
		int strokeBlocksTotalNum = 0;
		int i = 0;
		for(StrokeBlock sb : strokeBlocks) {
			strokeBlocksTotalNum += sb.strokeOrders.length;
		}
		if (strokeBlocksTotalNum != mStrokes.strokeCount()) {
			return false;
		}
		
		Object strokeUpdateContext = getStrokeUpdateContext();

		boolean removed = false;
		// Walks back from the last block, skips empty blocks, removes every stroke of the first
		// non-empty one, and stops.
		for(i = strokeBlocksSize-1; i >= 0; i--){
			StrokeBlock sb = strokeBlocks.get(i);
			int m = sb.strokeOrders.length;
			if (m == 0) {
				continue;
			}
			for (int k = 0; k < m; k++) {
				long strokeOrder = sb.strokeOrders[k];
				mStrokes.removeStroke(strokeOrder);
				removed = true;
			}
			break;
		}
		// When every block is empty, nothing is removed and false is returned without notifying.
		if (removed) {
			updateLastStrokeRelatedActionTime();
			if (trim) {
				trim();
			}
			fireStrokeUpdate(strokeUpdateContext);
			return true;
		}
		return false;
	}
	
	/**
	 * 指定したストロークを削除する
	 */
	public void deleteStrokes(HwStrokes dstStrokes, boolean trim) {
		
		// Strokes are removed by object; the counter advances and listeners are notified even if
		// none of them matched.
		Object strokeUpdateContext = getStrokeUpdateContext();

		int count = dstStrokes.strokeCount();
		for(int i = 0; i < count; i++) {
			mStrokes.removeStroke(dstStrokes.getStroke(i));
		}
		updateLastStrokeRelatedActionTime();
		if (trim) {
			trim();
		}
		
		fireStrokeUpdate(strokeUpdateContext);
	}

	/**
	 * Moves all strokes so that a left margin over 50 becomes exactly 50: inner.left=80 shifts by
	 * -30. Listeners learn of this only through the caller's stroke diff, which does not list
	 * moved strokes whose orders stay the same.
	 */
	private void trim() {
		RectF inner = mStrokes.innerBounds();
		// 左余白が既定値より大きい場合は左へ詰める
		float ml = 50f;
		if (inner.left > ml) {
				mStrokes.shift(ml-inner.left);
				updateLastStrokeRelatedActionTime();
		}
	}
	
	/**
	 * ストロークの内容を設定する
	 * @param ssList ストロークの内容
	 * @return mergeStrokesArrayの結果
	 */
	public int setStrokes(List<HwStrokes> ssList) {
		Object strokeUpdateContext = getStrokeUpdateContext();

		mStrokes.removeAllStrokes();
		int r = 0;
		if (ssList != null) {
			// The merge limit is ten times the outer guideline height: guidelines at 0 and 100
			// give 1000. A null list leaves the model empty and returns 0.
			float heightCoeff = (mGuidelineBottom - mGuidelineTop) * MAX_VIEW_WIDTH_COEF;
			r = mStrokes.mergeStrokesArray(ssList,heightCoeff);
		}
		updateLastStrokeRelatedActionTime();
		fireStrokeUpdate(strokeUpdateContext);
		return r;
	}
	
	/**
	 * ストロークの内容を全て消去する
	 */
	public void clear() {
		Object strokeUpdateContext = getStrokeUpdateContext();
		mStrokes.removeAllStrokes();
		updateLastStrokeRelatedActionTime();
		fireStrokeUpdate(strokeUpdateContext);
	}
	
	private Object getStrokeUpdateContext() {
		// The clone travels as Object and is cast back to HwStrokes in the fire methods.
		return (Object) mStrokes.clone();
	}
	
	private void fireStrokeUpdate(Object strokeUpdateContext) {
		List<HwStroke> removedStrokes,addedStrokes;
		removedStrokes = new ArrayList<HwStroke>();
		addedStrokes = new ArrayList<HwStroke>();

		getStrokeDiffOnUpdate((HwStrokes)strokeUpdateContext,addedStrokes,removedStrokes);
		for (HwStrokeListener listener : mListeners) {
			listener.notifyStrokeUpdated(addedStrokes, removedStrokes);
		}
	}
	
	private void fireStrokeShiftedAndUpdated(float shiftStartX,float width,Object strokeUpdateContext) {
		List<HwStroke> removedStrokes,addedStrokes;
		removedStrokes = new ArrayList<HwStroke>();
		addedStrokes = new ArrayList<HwStroke>();

		getStrokeDiffOnUpdate((HwStrokes)strokeUpdateContext,addedStrokes,removedStrokes);
		for (HwStrokeListener listener : mListeners) {
			// Each listener is told about the shift, together with the pre-change snapshot, before
			// it receives the diff.
			listener.notifyStrokeShifted(shiftStartX, width, (HwStrokes)strokeUpdateContext);
			listener.notifyStrokeUpdated(addedStrokes, removedStrokes);
		}
	}
	
	/**
	 * Compares only stroke orders, in quadratic time, so a stroke whose content changed but whose
	 * order did not is reported neither as added nor as removed.
	 */
	private void getStrokeDiffOnUpdate(HwStrokes oldStrokes,List<HwStroke> addedStrokes,List<HwStroke> removedStrokes) {
		// old stroke に存在しないものが、追加されたものとなる
    	int srcCount = mStrokes.strokeCount();
    	for(int i = 0; i < srcCount; i++) {
    		HwStroke newStroke = mStrokes.getStroke(i);
        	boolean exists = false;
        	int oldCount = oldStrokes.strokeCount();
        	for(int j=0; j < oldCount; j++) {
        		HwStroke oldStroke = oldStrokes.getStroke(j);
        		if (oldStroke.strokeOrder() == newStroke.strokeOrder()) {
        			exists = true;
        			break;
        		}
        	}
        	if (exists == false) {
        		addedStrokes.add(newStroke);
        	}
    	}
    	
    		
    	// new stroke に存在しないものが、削除されたものとなる
    	int oldCount = oldStrokes.strokeCount();
		for(int k = 0; k < oldCount; k++) {
			HwStroke oldStroke = oldStrokes.getStroke(k);
			int newCount = mStrokes.strokeCount();
			boolean exists = false;
			for(int l = 0; l < newCount; l++) {
				HwStroke newStroke = mStrokes.getStroke(l);
				if (oldStroke.strokeOrder() == newStroke.strokeOrder()) {
					exists = true;
					break;
				}
			}
			if (exists == false) {
				removedStrokes.add(oldStroke);
			}
		}
	}
	

}
