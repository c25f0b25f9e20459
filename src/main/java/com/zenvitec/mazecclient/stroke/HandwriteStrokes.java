/*
 * Holds an ordered list of handwriting strokes between a top line and a base line, and caches
 * their bounding rectangle and point centroid until they are needed. It can also split the strokes
 * into groups, one per character. Splitting starts with one group per stroke and merges groups by
 * horizontal overlap, writing order, small marks near the top, narrow width and small gaps. It
 * then gives each group an outer rectangle and inserts empty groups for wide spaces. serialize
 * writes or reads a size-prefixed block through DataArchiver, and Parcel transport carries those
 * bytes.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.RectUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 一連の筆跡をまとめて扱うためのクラス
 *
 */
public class HandwriteStrokes implements IHandwriteStrokes, Parcelable {

	// メンバ ===================================

	/// 筆跡のリスト
	List<HandwriteStroke> _strokes = new ArrayList<HandwriteStroke>();

	/// 生の筆跡が作る矩形
	RectF _innerBounds = RectUtils.Empty;

	/// 外接矩形として設定された矩形
	RectF _outerBounds = RectUtils.Empty;

	/// 基準線上端のy座標
	float _topLine;

	/// 基準線下端のy座標
	float _baseLine;

	/// 重心の計算が有効か否か
	boolean _centerOfGravityEnable = false;

	/// 重心
	PointF _centerOfGravity = new PointF();

	/// 座標の点数
	int _countOfPoints = 0;

	/**
	 *
	 * <PRE>
	 *  コンストラクタ（新しく領域を作る場合）
	 * </PRE>
	 *
	 * @param topLine 基準の上側高さ
	 * @param baseLine 基準の下側高さ
	 */
	public HandwriteStrokes(float topLine, float baseLine) {
		// The caller supplies both lines; getBaseHeight later derives every size threshold from
		// their difference.
		_topLine = topLine;
		_baseLine = baseLine;
	}

	/**
	 * 
	 * <PRE>
	 *  コンストラクタ
	 * </PRE>
	 * 
	 */
	public HandwriteStrokes() {
		// Defaults give a base height of 0 - (-256) = 256, so the top line lies above the base
		// line in y-down coordinates.
		this(-256.0f, 0.0f);
	}

	/**
	 * Field initializers have already run, so the strokes that serialize loads are appended to an
	 * empty list.
	 */
	private HandwriteStrokes(Parcel in) {
		// The explicit length written by writeToParcel lets the array be sized before
		// readByteArray, which expects an array of matching length.
		int arySize = in.readInt();
		byte[] ary = new byte[arySize];
		in.readByteArray(ary);
		DataArchiver ar = new DataArchiver(ary, 0, arySize);
		// Reuses the same load path as any other DataArchiver source, including the size prefix
		// and version word.
		serialize(ar);
	}

	/** Parcelから筆跡群を復元する */
	public static final Parcelable.Creator<HandwriteStrokes> CREATOR = new Parcelable.Creator<HandwriteStrokes>() {
		public HandwriteStrokes createFromParcel(Parcel in) {
			// Each parcel carries one self-contained serialized block, so no shared state is
			// needed between calls.
			return new HandwriteStrokes(in);
		}

		public HandwriteStrokes[] newArray (int size) {
			return new HandwriteStrokes[size];
		}
	};

	/* (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, only an int and a byte array.
		return 0;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// データアーカイバでシリアライズし、バイト列にする
		DataArchiver ar = new DataArchiver();
		// Produces the same size-prefixed block used for archiving, so Parcel and archive formats
		// stay identical.
		this.serialize(ar);
		byte[] ary = ar.getWrittenData().toByteArray();

		// 本体を書き出す
		out.writeInt(ary.length);
		out.writeByteArray(ary);
	}

	//MARK:- IHandwriteStrokes Methods =========================================================

     //
     // 矩形、重心などは筆跡の追加時には再計算せず、必要になった時点で計算する
     //

	/**
	 *
	 * getBounds() メソッド
	 *
     * 	この筆跡群の外郭矩形を返す。
	 *
	 */
	@Override
	public RectF getBounds() {
		// Whole-group bounds mean the assigned outer rectangle when one is set, otherwise the
		// stroke extent.
		return this.getOuterBounds();
	}

	/**
	 *
	 * getOuterBounds() メソッド。外接矩形が設定されていればそれを、なければ生の筆跡が作る矩形を返す
	 *
	 * @return
	 */
	public RectF getOuterBounds() {
		// RectUtils.Empty is compared by reference, acting as the "not set" marker, so a rectangle
		// with equal coordinates still counts as set.
		if (_outerBounds == RectUtils.Empty) {
			return this.getInnerBounds();
		} else {
			// Returns the stored object itself; callers such as setStrokesBounds copy it with new
			// RectF before changing it.
			return _outerBounds;
		}
	}

	/**
	 *
	 * setOuterBounds() メソッド。外接矩形をセットする
	 *
	 * @param bounds
	 *
	 */
	public void setOuterBounds(RectF bounds) {
		// Once set, addStroke grows this rectangle with each new stroke's bounds.
		_outerBounds = bounds;
	}

	/**
	 *
	 * 生の筆跡が作る矩形を返す
	 *
	 * @return
	 */
	public RectF getInnerBounds() {
		// Reset to RectUtils.Empty by applyStyle when a pen type changes; recomputation happens
		// here on the next read.
		if (RectUtils.Empty == _innerBounds) {
			this.recalcInnerBounds();
		}

		return _innerBounds;
	}

	/**
	 * 
	 * 生の筆跡が作る矩形を再計算する
	 * 
	 */
	private void recalcInnerBounds() {
		// Every stroke is measured against the same base height, so stroke bounds depend on the
		// line spacing.
		float base = this.getBaseHeight();
		RectF result = RectUtils.Empty;
		for(HandwriteStroke stroke : _strokes) {
			RectF sb = stroke.getBoundsForBaseHeight(base);
			// The first non-empty stroke rectangle seeds the result; later ones are unioned in,
			// and empty ones are skipped.
			if (RectUtils.Empty == result ) {
				result = sb;
			}
			else {
				if (RectUtils.Empty != sb) {
					// 既に計算済みの矩形ができているため、足し込むだけでOK
					result.union(sb);
				}
			}
		}
		// With no strokes the cache stays RectUtils.Empty, so the next call recomputes again.
		_innerBounds = result;
	}

	/**
	 *
	 * getCenterOfGravity() メソッド。この筆跡群の重心を返す。
	 * 重心は必要になった時点で計算する
	 *
	 * @return
	 */
	private PointF getCenterOfGravity() {
		if (!_centerOfGravityEnable) {
			// The flag is cleared by addStroke, so the centroid reflects every stroke added since
			// the last computation.
			this.recalcCenterOfGravity();
		}
		return _centerOfGravity;
	}

	/**
	 * 
	 *  筆跡集合の重心を計算する
	 * 
	 */
	private void recalcCenterOfGravity() {
		int n = 0;
		double sumX = 0;
		double sumY = 0;
		for (HandwriteStroke stroke : _strokes) {
			// Every point counts once, so strokes with more points pull the centroid harder than
			// short ones.
			for (PointF point : stroke.getPoints()) {
				sumX += point.x;
				sumY += point.y;
				++n;
			}
		}

		// With no points n is 0 and both coordinates become NaN from the 0/0 division.
		_centerOfGravity.x = (float) (sumX / n);
		_centerOfGravity.y = (float) (sumY / n);
		_centerOfGravityEnable = true;
		// The count is cached together with the centroid so that getCountOfPoints stays consistent
		// with it.
		_countOfPoints = n;
	}

	/**
	 * 
	 * 内包する座標の点数を取得する
	 * 
	 * @return
	 */
	private int getCountOfPoints() {
		// Computing the centroid also computes the point count.
		if (!_centerOfGravityEnable) {
			this.recalcCenterOfGravity();
		}
		return _countOfPoints;
	}

	/**
	 *  2つの筆跡集合が合わさった際の重心を計算する
	 *  
	 * @param ha
	 * @param hb
	 * @return
	 */
	PointF calcCommonCenterOfGravity(HandwriteStrokes ha, HandwriteStrokes hb) {
		// Uses each group's own cached centroid and count rather than rescanning both groups
		// together.
		PointF pa = ha.getCenterOfGravity();
		PointF pb = hb.getCenterOfGravity();
		int na = ha.getCountOfPoints();
		int nb = hb.getCountOfPoints();
		float fa = na;
		float fb = nb;
		float n = na + nb;
		// Point-weighted mean, e.g. (0,0) with 10 points and (30,0) with 20 points gives x = 600 /
		// 30 = 20.
		return new PointF((pa.x * fa + pb.x * fb) / n, (pa.y * fa + pb.y * fb) / n);
	}

	/**
	 * 
	 * 基準線高さ最上部y座標を取得する
	 * 
	 * @return
	 */
	public float getTopLine() {
		return _topLine;
	}

	/**
	 * 
	 * 基準線高さ最下部のy座標を取得する
	 * 
	 * @return
	 */
	public float getBaseLine() {
		return _baseLine;
	}

	/**
	 * 
	 * 基準線の高さを取得する
	 *
	 * @return
	 */
	public float getBaseHeight() {
		// Defaults give 0 - (-256) = 256; the split thresholds below scale with this value.
		return _baseLine - _topLine;
	}

	/**
	 * 
	 * この筆跡群に含まれる筆跡の個数を取得する
	 * 
	 * @return
	 */
	public int getCountOfStroke() {
		return _strokes.size();
	}

	/**
	 * 
	 * インデックス番目の筆跡を取得する
	 * 
	 */
	@Override
	public IHandwriteStroke getStrokeAt(int index) {
		// An index outside 0..size-1 throws IndexOutOfBoundsException from List.get.
		return _strokes.get(index);
	}

	// MARK:- HandWriteStroke methods ==========================

	/**
	 * 
	 * 筆跡群の列挙用のインターフェースを返す（forを使えるようにするため必須）
	 * 
	 */
	@Override
	public Iterator<HandwriteStroke> iterator() {
		// addStrokes iterates other groups through this iterator.
		return _strokes.iterator();
	}

	/**
	 *
	 * この筆跡群に手書き線を足す
	 *
	 * @param stroke 手書き線
	 *
	 */
	public void addStroke(HandwriteStroke stroke) {
		// The stroke object is shared rather than copied, so groups made while splitting refer to
		// this group's strokes.
		_strokes.add(stroke);

		// Bounds are measured at this group's base height, matching recalcInnerBounds.
		RectF sb = stroke.getBoundsForBaseHeight(getBaseHeight());

		// The first stroke replaces whatever was cached; later strokes are unioned only while a
		// cached rectangle exists, else recalcInnerBounds rebuilds it.
		if (1 == _strokes.size()) {
			_innerBounds = sb;
		} else if (RectUtils.Empty != _innerBounds) {
			_innerBounds.union(sb);
		}

		if (RectUtils.Empty != _outerBounds) {
			_outerBounds.union(sb);
		}

		// The centroid is not updated incrementally; the next read recomputes it together with the
		// point count.
		_centerOfGravityEnable = false;
	}

	/**
	 * 
	 * この筆跡群に別の筆跡群を足す
	 * 
	 * @param hs
	 */
	public void addStrokes(HandwriteStrokes hs) {
		// Each stroke goes through addStroke, so bounds and the centroid flag are maintained for
		// every merged stroke.
		for (HandwriteStroke s : hs) {
			addStroke(s);
		}
	}

	/**
	 *
	 * この筆跡群の線のスタイルを一括で上書きする
	 *
	 * @param newStrokeStyle 新しい線のスタイル
	 * @param overwriteMask 上書きする部分
	 *
	 */
	@Override
	public void applyStyle(IStrokeStyle newStrokeStyle, EnumSet<StrokeStyleOverwriteFlag> overwriteMask) {

		// With an empty mask nothing changes, not even pen types.
		if (overwriteMask.isEmpty()) {
			// 上書きする部分が指定されていない場合、線のスタイルを変化させずに終了する
			return;
		}

		// 新しいペンの種類
		StrokePenType newPenType = newStrokeStyle.getPenType();

		// 筆跡群上の全てのストロークのスタイルを編集する
		int n = _strokes.size();
		for (int i = 0; i < n; i++) {
			HandwriteStroke stroke = _strokes.get(i);
			// Works on a copy of the stroke's style so that properties can be merged before being
			// stored back.
			IMutableStrokeStyle thisStyle = new MutableStrokeStyle(stroke.getStyle());
			StrokePenType thisType = thisStyle.getPenType();

			// A pen type change rebuilds the stroke from its points; any other change only edits
			// the style in place.
			if (overwriteMask.contains(StrokeStyleOverwriteFlag.PEN_TYPE) && (newPenType != thisType)) {
				// ペンの種類が変わる場合には、筆跡を再生成する

				// 新しい線のスタイルをもとに、上書き対象外の部分を現在の線のスタイルで上書きする
				IMutableStrokeStyle style = new MutableStrokeStyle(newStrokeStyle);

				// Properties outside the mask are taken from the old style, e.g. a mask of only
				// PEN_TYPE keeps every other old property.
				EnumSet<StrokeStyleOverwriteFlag> flags = EnumSet.allOf(StrokeStyleOverwriteFlag.class);
				flags.removeAll(overwriteMask);
				style.applyProperties(thisStyle, flags);
				// 新しく筆跡を作成する
				HandwriteStroke stroke2 = HandwriteStroke.createStroke(stroke.getPoints(), style);
				// Replaces the list entry at the same index, keeping the writing order.
				_strokes.set(i, stroke2);
				// 外接矩形の再計算
				_innerBounds = RectUtils.Empty;
				// The outer rectangle is also discarded, so a rectangle assigned earlier is lost
				// after a pen type change.
				_outerBounds = RectUtils.Empty;
			}
			else {
				// 現在の線のスタイルを新しい線のスタイルで上書きする
				thisStyle.applyProperties(newStrokeStyle, overwriteMask);
				// Stores the edited copy, since thisStyle was built from, not bound to, the
				// stroke's style.
				stroke.setStyle(thisStyle);
			}
		}
	}

	/**
	 * 
	 *    この筆跡群を文字単位に分解して返す。
	 *    座標変換による補完処理は現在サポートしていない
	 *     
	 * @param needFix
	 * @return
	 */
	public List<HandwriteStrokes> divide2CharacterStrokes(boolean needFix) {
		// Merging is always enabled on this path.
		List<HandwriteStrokes> list = this.divide2CharacterStrokesWithoutCoordinateTransform(true);
		if (needFix) {
			// When needFix is true the division is computed first, and the call then always ends
			// in CmException.
			throw new CmException();
		}
		return list;
	}

	/**
	 * 
	 *  この筆跡群を座標変換なしで文字単位に分解する
	 *  各筆跡をX軸への投影で結合し、必要に応じて濁点・幅・間隔による結合を行った後、
	 *  各文字の外郭矩形を設定し、筆跡を番号順にソートする
	 *  
	 * @return
	 */
	private List<HandwriteStrokes> divide2CharacterStrokesWithoutCoordinateTransform(boolean doMerge) {

		// 分離とX軸投影による結合
		List<HandwriteStrokes> bounds = mergeNeighborBackStroke(mergeStrokesByXProjection(divide2EachStroke()));
		// Runs in this order: small marks first, then narrow groups, then close groups; each step
		// sees the previous step's result.
		if (doMerge) {
			bounds = mergeCharStrokesVoicedConsonantMarks(bounds);
			bounds = mergeCharStrokesByBlockWidth(bounds);
			// Every merge step reads getInnerBounds, so these steps never use outer rectangles.
			bounds = mergeCharStrokesByBlockInterval(bounds);
		}

		// 外接矩形の決定
		setCharStrokesBounds(bounds);

		// Sorting happens after the bounds are set, so stroke order does not affect the
		// rectangles.
		for (HandwriteStrokes hs : bounds) {
			reorder(hs);
		}
		return bounds;
	}

	/**
	 * 
	 *  一番小さいレベルの筆跡群、つまり各線毎に筆跡群を作ってListに入れて返す
	 * 
	 * @return
	 */
	private List<HandwriteStrokes> divide2EachStroke() {
		// Groups are fresh objects, so merging into them never changes this group's own stroke
		// list.
		List<HandwriteStrokes> strokesArray = new ArrayList<HandwriteStrokes>();
		for (HandwriteStroke stroke : _strokes) {
			// Each group keeps the parent's lines so its base height, and therefore its bounds,
			// match.
			HandwriteStrokes hs = new HandwriteStrokes(_topLine, _baseLine);
			hs.addStroke(stroke);
			strokesArray.add(hs);
		}
		return strokesArray;
	}

	/**
	 * 
	 * この筆跡群をX軸上に投影して、被っている筆跡群をマージしてまとめる
	 * 
	 * @param sortedArray
	 * @return
	 */
	private List<HandwriteStrokes> mergeStrokesByXProjection(List<HandwriteStrokes> sortedArray) {
		if (sortedArray.size() > 1) {
			// Sorts the caller's list in place; after sorting, each group is compared only with
			// the group being built.
			Collections.sort(sortedArray, new StrokesCompareByXProjection());

			List<HandwriteStrokes> mergedArray = new ArrayList<HandwriteStrokes>();
			HandwriteStrokes last = null;
			for (HandwriteStrokes strokes : sortedArray) {
				if (last != null) {
					// A merged group grows with each absorbed group, so later groups are tested
					// against the combined extent.
					if (canMergeByXProjection(last, strokes)) {
						last.addStrokes(strokes);
						continue;
					}

					// The finished group is kept only when the next group fails to overlap it.
					mergedArray.add(last);
				}
				last = strokes;
			}

			if (last != null) {
				// Flushes the group still being built when the loop ends.
				mergedArray.add(last);
			}

			sortedArray = mergedArray;
		}

		return sortedArray;
	}

	/**
	 * 
	 *  2つの筆跡群のX軸上への投影が十分に重なっているかどうかを判定する
	 * 
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	private boolean canMergeByXProjection(HandwriteStrokes lhs, HandwriteStrokes rhs) {
		RectF lhsBounds = lhs.getInnerBounds();
		RectF rhsBounds = rhs.getInnerBounds();

		// Disjoint ranges never merge; e.g. lhs [0,10] and rhs [11,20].
		if (lhsBounds.right < rhsBounds.left) {
			return false;
		} else if (rhsBounds.right < lhsBounds.right) {
			// An rhs ending before lhs ends is taken as lying inside lhs, e.g. lhs [0,10] and rhs
			// [2,8].
			return true;
		} else {
			// Overlap divided by mean width, e.g. lhs [0,10] and rhs [9,20] gives 1*2/21 ≈ 0.095,
			// above 0.05, so they merge.
			double a = (lhsBounds.right - rhsBounds.left) * 2.0 / (lhsBounds.width() + rhsBounds.width());
			return a > MERGE_OVERLAP_RATIO;
		}
	}

	/**
	 * 
	 *  1本の筆跡からなる筆跡群で、その直前に書かれた筆跡が次の筆跡群に含まれている場合に、次の筆跡群と結合する
	 * 
	 * @param sortedArray
	 * @return
	 */
	private List<HandwriteStrokes> mergeNeighborBackStroke(List<HandwriteStrokes> sortedArray) {
		// This group's own list holds strokes in writing order, which is what the "previous
		// stroke" test relies on.
		List<HandwriteStroke> is = _strokes;
		int n = sortedArray.size();
		int i = 0;
		while (i < n - 1) {
			HandwriteStrokes strokes = sortedArray.get(i);
			// Only single-stroke groups are checked, and only against the group that directly
			// follows them.
			if (strokes.getCountOfStroke() == 1) {
				HandwriteStrokes estrokes = sortedArray.get(i + 1);
				HandwriteStroke bs = strokes._strokes.get(0);

				int index = is.indexOf(bs);

				// 直前に書かれた筆跡が次の筆跡群に含まれているかどうか判定する。
				boolean doMerge = false;
				// The first written stroke has no predecessor, so it is never merged this way.
				if (index > 0) {
					HandwriteStroke cs = is.get(index - 1);
					doMerge = ( estrokes._strokes.indexOf(cs) >= 0 );
				}

				if (doMerge) {
					RectF bounds = estrokes.getBounds();
					RectF boxRect = strokes.getBounds();
					// Merges unless the next group starts more than its own height to the right of
					// this stroke's left edge.
					float xLimit = boxRect.left + bounds.height();
					if (!(xLimit < bounds.left)) {
						strokes.addStrokes(estrokes);
						sortedArray.remove(i + 1);
						// i is not rewound, so the enlarged group is not checked again.
						n--;
					}
				}
			}
			++i;
		}

		return sortedArray;
	}

	/**
	 * 
	 *    濁点や半濁点などを独立した筆跡群として分割した場合に、直前の筆跡群に統合する処理を行う
	 * 
	 * @param sortedArray
	 * @return
	 */
	private List<HandwriteStrokes> mergeCharStrokesVoicedConsonantMarks(List<HandwriteStrokes> sortedArray) {
		double baseHeight = getBaseHeight();
		// Defaults give yLimit = -256 + 128 = -128 and partsSize = 51.2, i.e. a fifth of the base
		// height.
		double yLimit = _topLine + baseHeight * PARTS_BLOCK_BOTTOM_RATIO;
		double partsSize = baseHeight * PARTS_BLOCK_SIZE_RATIO;
		int n = sortedArray.size();
		// Starts at 1 because a mark is merged into the group before it.
		int i = 1;
		while (i < n) {
			HandwriteStrokes strokes = sortedArray.get(i);
			RectF bounds = strokes.getInnerBounds();
			if (bounds.bottom < yLimit) {
				// 下端が基準線の上側に収まっている筆跡群を濁点候補として扱う
				if (bounds.width() < partsSize && bounds.height() < partsSize) {
					// 十分に小さい筆跡群のみを考慮し、直前の筆跡群との間隔を調べる
					HandwriteStrokes lhs = sortedArray.get(i - 1);
					double interval = calcBlockInterval(lhs, strokes);

					// A negative interval, where the groups overlap, also passes this test.
					if (interval < partsSize) {
						lhs.addStrokes(strokes);
						sortedArray.remove(i);
						n--;
						// Paired with ++i, this re-examines the same index, which now holds the
						// group that followed.
						i--;
					}
				}
			}

			++i;
		}
		return sortedArray;
	}

	/**
	 * 
	 *  2つの筆跡群の間隔を計算して返す。
	 * 
	 * @param lhs
	 * @param rhs
	 * @return	左の筆跡群の右端から右の筆跡群の左端までの間隔
	 */
	private double calcBlockInterval(HandwriteStrokes lhs, HandwriteStrokes rhs) {
		RectF lhsBounds = lhs.getInnerBounds();
		RectF rhsBounds = rhs.getInnerBounds();
		// Negative when the groups overlap horizontally.
		return rhsBounds.left - lhsBounds.right;
	}

	/**
	 * 
	 *   幅の小さい筆跡群から順に、隣接する筆跡群と突き合わせて連結させる処理
	 * 
	 * @param sortedArray
	 * @return
	 */
	private List<HandwriteStrokes> mergeCharStrokesByBlockWidth(List<HandwriteStrokes> sortedArray) {

		// Each pass handles the smallest width above lastSize, so lastSize rises strictly and the
		// loop ends.
		double lastSize = 0;
		while (sortedArray.size() > 1) {
			// マージ対象となる要素サイズを決める
			int n = sortedArray.size();
			double totalSize = 0;
			double size = 0;
			for (HandwriteStrokes strokes : sortedArray) {
				RectF bounds = strokes.getInnerBounds();
				totalSize += bounds.width();
				// Finds the smallest width greater than lastSize, e.g. widths 10, 40, 50 with
				// lastSize 0 give size 10.
				if (lastSize < bounds.width() && (size <= 0.0 || bounds.width() < size)) {
					size = bounds.width();
				}
			}
			// Stops when no wider group remains or the candidate is not narrow, e.g. average 33.3
			// * 0.6 = 20 is not below 10, so merging goes on.
			if (size <= 0.0 || totalSize / n * MERGE_BLOCK_WIDTH_RATIO < size) {
				break;
			}

			for (int i = 0; i < n; ++i) {
				HandwriteStrokes strokes = sortedArray.get(i);
				RectF bounds = strokes.getInnerBounds();
				// Targets only groups at the current width level; groups enlarged earlier in this
				// pass are tested by their new width.
				if (lastSize < bounds.width() && bounds.width() <= size) {
					// 対象サイズ以下の筆跡群に限定する
					HandwriteStrokes lhs = null;
					if (i != 0) {
						lhs = sortedArray.get(i - 1);
						if (!canMergeByBlockWidth(lhs, strokes)) {
							lhs = null;
						}
					}

					HandwriteStrokes rhs = null;
					if (i != n - 1) {
						rhs = sortedArray.get(i + 1);
						if (!canMergeByBlockWidth(strokes, rhs)) {
							rhs = null;
						}
					}

					// When both sides are allowed, picks the side whose combined centroid lies
					// closer to this group's centroid.
					if (lhs != null && rhs != null) {
						PointF pm = strokes.getCenterOfGravity();
						PointF ph = calcCommonCenterOfGravity(lhs, strokes);
						PointF pe = calcCommonCenterOfGravity(rhs, strokes);
						double dhm = calcD2(pm, ph);
						double dem = calcD2(pm, pe);
						if (dhm < dem) {
							rhs = null;
						} else {
							lhs = null;
						}
					}

					if (lhs != null) {
						lhs.addStrokes(strokes);
						sortedArray.remove(i);
						// Paired with ++i, the same index is examined next, now holding the
						// following group.
						i--;
					} else if (rhs != null) {
						strokes.addStrokes(rhs);
						// i stays put, so the next iteration skips to the group after the absorbed
						// one.
						sortedArray.remove(i + 1);
					} else {
						// Skips the n-- below, since nothing was removed.
						continue;
					}

					// マージしたので要素数を減らす
					n--;
				}
			}

			// The next pass considers only groups wider than this level.
			lastSize = size;
		}

		return sortedArray;
	}

	/**
	 * 
	 * 2点間の二乗距離を計算する
	 * 
	 * @param p0
	 * @param p1
	 * @return
	 */
	private double calcD2(PointF p0, PointF p1) {
		double dx = p0.x - p1.x;
		double dy = p0.y - p1.y;
		// Squared distance is enough for comparison and avoids a square root.
		return dx * dx + dy * dy;
	}

	/**
	 * 
	 * 間隔に基づいて筆跡群を連結させる
	 * 
	 * @param sortedArray
	 * @return
	 */
	private List<HandwriteStrokes> mergeCharStrokesByBlockInterval(List<HandwriteStrokes> sortedArray) {
		// Defaults give a gap of 0.25 * 256 = 64.
		double gap = MERGE_CHAR_BLOCK_HEIGHT_INTERVAL_RATIO * getBaseHeight();
		if (sortedArray.size() > 1) {
			int n = sortedArray.size();
			int i = 1;
			while (i < n) {
				HandwriteStrokes strokes = sortedArray.get(i);
				HandwriteStrokes lhs = sortedArray.get(i - 1);
				double interval = calcBlockInterval(lhs, strokes);

				if (interval < gap) {
					// 結合後の縦横比が上限以下の場合のみ結合する
					if (canMergeByBlockWidth(lhs, strokes)) {
						lhs.addStrokes(strokes);
						sortedArray.remove(i);
						n--;
						// Paired with i++, the enlarged group is compared with the next one.
						i--;
					}
				}
				i++;
			}
		}

		return sortedArray;
	}

	/**
	 * 
	 * 2つの筆跡群が合わさった際の縦横比率から合わせて良いかどうかの判定を行う
	 * 
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	private boolean canMergeByBlockWidth(HandwriteStrokes lhs, HandwriteStrokes rhs) {
		RectF bounds = new RectF(lhs.getInnerBounds());
		bounds.union(rhs.getInnerBounds());
		// Width over height of the union, e.g. 60 wide by 50 high gives 1.2, which is allowed.
		return bounds.width() / bounds.height() <= MERGE_BLOCK_WIDTH_HEIGHT_MAX_RATIO;
	}

	/**
	 * 
	 * 筆跡群配列に対して、各文字の外郭矩形を算出して設定する
	 * 
	 * @param bounds
	 */
	private void setCharStrokesBounds(List<HandwriteStrokes> bounds) {
		int n = bounds.size();

		// 筆跡群が無い場合は何もしない
		if (n == 0){
			return;
		}

		// Defaults give yLimit = 128, half the base height.
		double yLimit = getBaseHeight() * HEIGHT_INTERVAL_LIIT_RATIO;
		double interval = 0;

		if (n == 1) {
			// 文字が1文字の場合は、基準線に対する上下の余白の平均を間隔とする
			RectF sb = bounds.get(0).getInnerBounds();
			// Margins below the lines are clamped to zero, e.g. top -200 and bottom -20 with lines
			// -256 and 0 give (56 + 20) / 2 = 38.
			double a = sb.top - _topLine;
			double b = _baseLine - sb.bottom;

			if (a < 0) {
				a = 0;
			}

			if (b < 0) {
				b = 0;
			}

			interval = (a + b) / 2;
		}
		else {
			// 文字が2文字以上の場合は、各文字間の平均間隔を求める
			HandwriteStrokes lhs = null;
			double totalInterval = 0;
			for (HandwriteStrokes rhs : bounds) {
				if (lhs != null) {
					double s = this.calcBlockInterval(lhs, rhs);
					// Gaps beyond yLimit are shortened by it, e.g. 200 becomes 72 while 100 stays
					// 100, so wide spaces weigh less in the mean.
					if (0 < s && yLimit < s) {
						s -= yLimit;
					}
					totalInterval += s;
				}
				lhs = rhs;
			}
			// Mean over the n-1 gaps; half of it becomes the horizontal margin below.
			interval = totalInterval / (n - 1);
		}
		// Each group gets half the typical gap as its margin.
		setStrokesBounds(bounds, yLimit, interval / 2);
	}

	/**
	 * 
	 *  各筆跡群の外接矩形を、間隔とマージンに基づいて設定する。
	 *  間隔が大きい箇所には空の筆跡群を挿入する
	 * 
	 * @param bounds
	 * @param yLimit
	 * @param xMargin
	 */
	void setStrokesBounds(List<HandwriteStrokes> bounds, double yLimit, double xMargin) {
		int n = bounds.size();

		// 筆跡群が無い場合は何もしない
		if (n == 0) {
			return;
		}

		// Gaps at the left edge are measured from this whole group's bounds.
		RectF cb = this.getOuterBounds();
		if (yLimit < 0.0) {
			yLimit = 0.0;
		}
		if (xMargin < 0.0) {
			xMargin = 0.0;
		}

		// 右端筆跡群の右端を決定する。
		HandwriteStrokes last = bounds.get(n - 1);
		// Strips trailing empty groups, leaving at least one group with strokes or returning if
		// none remain.
		for (; last.getCountOfStroke() == 0;) {
			bounds.remove(n - 1);
			if (--n == 0) {
				return;
			}
			last = bounds.get(n - 1);
		}
		// Works on a copy so the cached inner rectangle is not widened.
		RectF last_bounds = new RectF(last.getInnerBounds());
		last_bounds.right += xMargin;
		last.setOuterBounds(last_bounds);

		// 最初の要素に対して外接矩形の左側を確定させる
		HandwriteStrokes first = bounds.get(0);
		// Terminates because the trailing strip above left a group with strokes.
		for (; first.getCountOfStroke() == 0;) {
			bounds.remove(0);
			--n;
			first = bounds.get(0);
		}

		RectF fb = new RectF(first.getInnerBounds());
		int i = 1;
		{
			double space = fb.left - cb.left;
			if (space <= 0) {
				// 左側に隙間が無い場合は何もしない
			} else if (space < yLimit * 2 + xMargin) {
				// 隙間が小さい場合は、領域の左端まで広げる
				double w = fb.width();
				fb.left = cb.left;
				// Keeps the original right edge: new right = cb.left + width + (left - cb.left).
				fb.right = fb.left + (float) (w + space);
			} else {
				// 隙間が大きい場合は、マージン分広げたうえで
				// 隙間を表す空の筆跡群を先頭に挿入する
				fb.left = (float) (fb.left - xMargin);

				HandwriteStrokes entry = new HandwriteStrokes(_topLine, _baseLine);
				// The leading empty group spans from the area's left edge to the widened left edge
				// of the first group.
				entry.setOuterBounds(new RectF(cb.left, _baseLine, fb.left, 0));
				bounds.add(0, entry);
				n++;
				// Moves past both the inserted entry and the first group.
				i++;
			}
			first.setOuterBounds(fb);
		}
		while (i < n) {
			HandwriteStrokes next = bounds.get(i);

			// Copies are edited so that each group's rectangle changes only through
			// setOuterBounds.
			RectF lb = new RectF(first.getOuterBounds());
			RectF nb = new RectF(next.getOuterBounds());

			// 空の筆跡群の場合は、前後の筆跡群の間を埋める
			if (next.getCountOfStroke() == 0) {
				++i;
				// An empty group is treated as a gap between its neighbours, so the group after it
				// is fetched.
				HandwriteStrokes after = bounds.get(i);

				if (after.getCountOfStroke() == 0) {
					// Two empty groups in a row are reduced to one.
					bounds.remove(i);
					n--;
					after = bounds.get(i);
				}

				RectF ab = new RectF(after.getOuterBounds());

				// 間隔が十分にある場合は、前後の筆跡群にマージンを付ける
				if (calcBlockInterval(first, after) > xMargin * 2) {
					lb.right = (float) (lb.right + xMargin);
					ab.left = (float) (ab.left - xMargin);
				}

				// 挟まっている筆跡群の座標を更新する
				nb.left = lb.left + lb.width();
				nb.top = _baseLine;
				nb.right = ab.left;
				nb.bottom = nb.top;
				// If the widened neighbours overlap, the empty group collapses to a point at the
				// next left edge.
				if (nb.width() < 0) {
					nb.left = ab.left;
					nb.right = nb.left;
				}
				first.setOuterBounds(lb);
				next.setOuterBounds(nb);
				after.setOuterBounds(ab);
				// The index now points at after, and the ++i below moves past it.
				first = after;
			} else {
				HandwriteStrokes entry;
				// Measured on inner bounds, ignoring any margins assigned earlier.
				double s = calcBlockInterval(first, next);
				if (s <= 0) {
					// 筆跡群が重なっている場合は位置を調整しない
				} else if (s <= yLimit) {
					// 間隔の中央で前後の筆跡群を接する
					double space = s / 2;

					// Both edges meet at the midpoint, e.g. edges 100 and 140 both become 120.
					space = lb.right + space;
					lb.right = (float) space;
					first.setOuterBounds(lb);

					nb.left = lb.right;
					next.setOuterBounds(nb);
				} else {
					// 前後の筆跡群をそれぞれ広げ、残りの隙間に空の筆跡群を挿入する
					double space = (s - yLimit) / 4;
					lb.right = (float) (lb.right + space);
					first.setOuterBounds(lb);

					nb.left = (float) (nb.left - space);
					next.setOuterBounds(nb);
					entry = new HandwriteStrokes(_topLine, _baseLine);
					entry.setOuterBounds(new RectF(lb.right, _baseLine, nb.left, _baseLine));
					bounds.add(i, entry);
					n++;
					// Moves onto next, now shifted one place right by the inserted entry.
					i++;
				}
				first = next;
			}

			++i;
		}
	}

	/**
	 * 
	 *  筆跡群内の筆跡を番号順にソート
	 * 
	 * @param hs
	 */
	private void reorder(HandwriteStrokes hs) {
		// Sorts the group's list in place after all merging.
		Collections.sort(hs._strokes, new StrokeCompareBySerialNumber());
	}

	/**
	 *
	 * 筆跡群をシリアライズし、あるいは復元する
	 *
	 * @param ar アーカイバ
	 *
	 * @return シリアライズした場合、書き込んだサイズを返す
	 *
	 */
	@Override
	public int serialize(DataArchiver ar) {

		int result = 0;

		if (ar.isStoring()) {

			// Fields go to a temporary buffer first so their byte count is known before the size
			// prefix is written.
			ar.switchDataToTemporary();

			// 数値データを積む
			result += ar.writeInt32(MAKE_VER(kCodingMajorVer, kCodingMinorVer)); // version

			// 筆跡群を載せる
			result += ListUtils.serialize(_strokes, ar, HandwriteStroke.class);

			// 外接矩形を書き込む
			if (_outerBounds == RectUtils.Empty) {
				// All zeros mark an unset outer rectangle; loading maps them back to
				// RectUtils.Empty.
				result += ar.writeFloat32(0.0f);
				result += ar.writeFloat32(0.0f);
				result += ar.writeFloat32(0.0f);
				result += ar.writeFloat32(0.0f);
			}
			else {
				result += ar.writeFloat32(_outerBounds.left);
				result += ar.writeFloat32(_outerBounds.top);
				// Stored as width and height, not right and bottom; loading adds them back.
				result += ar.writeFloat32(_outerBounds.width());
				result += ar.writeFloat32(_outerBounds.height());
			}
			result += ar.writeFloat32(_topLine);
			result += ar.writeFloat32(_baseLine);

			// 予約値を書き込む
			result += ar.writeInt32(64);

			// 保存が終わったので、このデータの直前にサイズを積む
			ByteArrayOutputStream os = ar.switchDataBackToMain();
			// The prefix holds the body size only; the returned total also includes the prefix's
			// own bytes.
			result += ar.writeInt32(result);
			// The body is placed after the prefix, so a reader sees the size first.
			ar.appendData(os);

		}
		else {

			// サイズを読み出す
			int size = ar.readInt32();
			// The start is taken after the size is read, so start + size is the end of the block.
			int start = ar.getReadPointer();

			// バージョンを読み出す
			MAJOR_VER(ar.readInt32());

			// データを読み出す.
			List<HandwriteStroke> dest = new ArrayList<HandwriteStroke>(1);

			// 線のデータは既に持っているデータの末尾に積む
			ListUtils.serialize(dest, ar, HandwriteStroke.class);
			// Loaded strokes are appended, so loading into a non-empty group keeps its existing
			// strokes.
			if (dest.size() > 0) {
				_strokes.addAll(dest);
			}

			// 外接矩形を読み出す
			float left = ar.readFloat32();
			float top = ar.readFloat32();
			float width = ar.readFloat32();
			float height = ar.readFloat32();
			// 全てゼロの場合は、"_outerBounds" に初期化時の値であるRectUtils.Emptyをセットする
			if (left == 0 && top == 0 && width == 0 && height == 0) {
				// A stored rectangle of all zeros therefore loads as unset.
				_outerBounds = RectUtils.Empty;
			} else {
				this.setOuterBounds(new RectF(left, top, left + width, top + height));
			}
			_topLine = ar.readFloat32();
			// Lines are read after the strokes, so they do not affect stroke parsing.
			_baseLine = ar.readFloat32();

			// 予約値を読み飛ばす
			ar.readInt32();

			// データブロック末尾にセットする
			ar.setReadPointer(start + size);
		}

		// Loading returns 0; only storing reports a size.
		return result;
	}

	/**
	 * バージョンからメジャーバージョンを取り出す
	 *
	 */
	private int MAJOR_VER(int ver) { return (ver >> 16); }

	/**
	 * メジャーとマイナーからバージョンを作る
	 *
	 */
	private int MAKE_VER(int major, int minor) { return ((major << 16) | minor); }

	// 定数 =================================
	/// File Coding Major
	private static final int kCodingMajorVer = 2;

	/// File Coding Minor
	private static final int kCodingMinorVer = 1;

	/**
	 * Ratios are multiplied by the base height or by widths; see the merge methods for worked
	 * values.
	 */
	static final double TOP_SPACE_THRESHOLD_RATIO = 2.0;
	/**
	 * Used by canMergeByBlockWidth as the widest width-to-height ratio a merged pair may have.
	 */
	static final double MERGE_BLOCK_WIDTH_HEIGHT_MAX_RATIO = 1.5;
	/**
	 * Used by mergeCharStrokesByBlockWidth: only widths below this fraction of the average width
	 * are merged.
	 */
	static final double MERGE_BLOCK_WIDTH_RATIO = 0.6;
	// 濁点を切り分けるための比率
	static final double PARTS_BLOCK_SIZE_RATIO = 0.2;
	static final double PARTS_BLOCK_INTERVAL_RATIO = 0.2;
	/**
	 * Used by mergeCharStrokesByBlockInterval to set the gap below which neighbours merge.
	 */
	static final double MERGE_CHAR_BLOCK_HEIGHT_INTERVAL_RATIO = 0.25;
	/**
	 * Used by canMergeByXProjection as the overlap-to-mean-width ratio that must be exceeded.
	 */
	static final double MERGE_OVERLAP_RATIO = 0.05;
	/**
	 * Used by setCharStrokesBounds as yLimit, the gap size above which spaces get empty groups.
	 */
	static final double HEIGHT_INTERVAL_LIIT_RATIO = 0.5;
	/**
	 * Used by mergeCharStrokesVoicedConsonantMarks: a mark's bottom must lie above this fraction
	 * of the height below the top line.
	 */
	static final double PARTS_BLOCK_BOTTOM_RATIO = 0.5;
}
