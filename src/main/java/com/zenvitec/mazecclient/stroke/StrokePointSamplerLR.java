package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;

import com.zenvitec.ci.LineReducer;

import java.util.ArrayList;
import java.util.List;

/**
 * LineReducer によるポイント間引き処理を提供するクラス。
 *
 * @see LineReducer
 */
public class StrokePointSamplerLR {

    /**
     * Sequential reducer state; output lists accumulate across addPoint calls until reset.
     */
    private LineReducer _lineReducer;

    /**
     * コンストラクタ
     * @param deltaOfInputTime サンプリング時刻の単位補正値
     * @param useTimeInfo 時刻情報を利用するか（現在は参照しない）
     * @param usePenAttr ペン属性を利用する
     */
    public StrokePointSamplerLR( double deltaOfInputTime, boolean useTimeInfo, boolean usePenAttr ) {
        // Output lists are created here; penAttr stays null unless usePenAttr, which getPenAttrs
        // passes on.
        LineReducer lineReducer = new LineReducer();
        lineReducer.reducedPoints = new ArrayList<PointF>();
        lineReducer.segmentAttr = new ArrayList<Byte>();
        if ( usePenAttr )
            lineReducer.penAttr = new ArrayList<Byte>();
        lineReducer.deltaOfInputTime = deltaOfInputTime;
        // Must run after the fields are set so the sequential state begins empty.
        lineReducer.initSequential();
        _lineReducer = lineReducer;
    }

    /**
     * サンプリング時刻の単位補正値
     */
    public double getDelta() {
        return _lineReducer.deltaOfInputTime;
    }

    /**
     * 処理状態をリセットする。
     */
    public void reset() {
        // Only reinitialises sequential state; lists returned earlier remain the reducer's own
        // objects.
        _lineReducer.initSequential();
    }
    /**
     * ポイントを追加する。
     * @param loc 追加するポイント座標
     * @param isPenDown ペンダウン状態か
     */
    public void addPoint( PointF loc, boolean isPenDown ) {
        _lineReducer.addPoint( loc, isPenDown );
    }

    /**
     * ポイントを追加する。
     * @param loc 追加するポイント座標
     * @param tm タイムスタンプ
     * @param isPenDown ペンダウン状態か
     */
    public void addPoint( PointF loc, long tm, boolean isPenDown ) {
        // The timestamp is ignored; the call is the same as the overload without time.
        _lineReducer.addPoint( loc, isPenDown );
    }

    /**
     * サンプリング後の座標配列を返す。
     * @return 座標配列
     */
    public List<PointF> getSamplingPoints() {
        // Returns the live internal list, which later calls may change.
        return _lineReducer.reducedPoints;
    }

    /**
     * サンプリング後のセグメント属性を返す。
     * @return セグメント属性配列
     */
    public List<Byte> getSegmentAttrs() {
        return _lineReducer.segmentAttr;
    }

    /**
     * サンプリング後のペン属性配列を返す。
     * ペン属性を処理していない場合は、ペン属性を保持しない。
     * @return ペン属性
     */
    public List<Byte> getPenAttrs() {
        return _lineReducer.penAttr;

    }

    /**
     * 座標配列をサンプリングする。
     * @param src サンプリング対象座標
     */
    public void reducePoints( List<PointF> src ) {
        // Batch reduction of src, separate from the sequential addPoint path.
        _lineReducer.reducePoints( src );
    }

}
