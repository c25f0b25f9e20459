/*
 * Treats a PointArray as an array of rectangles by storing each RectEx as two consecutive points:
 * the origin (x, y) at an even index, followed by (width, height) at the next odd index. Rectangle
 * index i therefore maps to point indices 2i and 2i+1, and count halves the point count. Arrays
 * are passed around as Object. Methods that take an existing array convert it back through the
 * private pointArray helper, which returns null unless the object is a PointArray of even size. In
 * that case they log code 0 and return null, 0, CGRectNull() or nothing.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

public class DrAcRectArray {

    /*
     * PointArray(NSMutableArray)でRectArrayを全て実現しようとしているため、
     * 呼び出し側から正しく扱い分ける必要がある。誤用はcrash要因になる。
     * （例→PointArrayの偶数添字しか触らないなどを厳守しなければならない）
     */

    /**
     * 空のRectArray生成
     *@param          無し
     *@retval static void 生成された空RectArray
     */
    public static Object newRectArray() {
        return new PointArray();
    }



	/**
	 * キャパシティ設定RectArray生成
	 *@param     capacity    RectArray内のRectEx配列の初期キャパシティ
	 *@retval    RectArray* 生成された指定キャパシティのRectArray
	 */
    public static Object newRectArrayWithCapacity(final int capacity) {
        // The capacity is given in rectangles and doubled because each rectangle takes two points;
        // for example, 5 rectangles reserve 10 points.
        return new PointArray(capacity * 2);
    }


    /**
     * 指定ArrayListを元にしたRectArray生成
     *@param     array  基にするArrayList<RectEx>
     *@retval    void*  array内容を持つ生成されたRectArray
     */
    public static Object newRectArrayWithList(final List<RectEx> array) {
        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // The array is pre-sized to twice the list length, and the rectangles keep their list
        // order. A null element throws NullPointerException at rect.x.
        int length = array.size();
        PointArray pa = new PointArray(length * 2);
        for(RectEx rect : array) {
            pa.add(new PointF(rect.x, rect.y));
            pa.add(new PointF(rect.width, rect.height));
        }
        return (pa);
    }

    /** 指定PointArrayを元にしたRectArray生成
     *@param     array  基にするPointArray (RectArray)
     *@retval    void*  array内容を持つ生成されたRectArray
     */
    public static Object newRectArrayWithArray(final Object pointArray) {
        // pointArray returns null both for an object that is not a PointArray and for one of odd
        // size, so both cases are rejected here with code 0.
        final PointArray array = pointArray(pointArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        return (array.clone());//<< 複製
    }

    /**
     * RectArrayのチェック
     */
    public static boolean checkRectArray(Object instance) {
        // The do/while(false) lets break jump straight to the return. The checks are the same ones
        // pointArray applies: 6 points gives true, 5 gives false, and null fails the instanceof
        // test and gives false.
        boolean result = false;
        do {
            if (!(instance instanceof PointArray)) { //<<クラスはPointArrayで実現
                break;
            }

            PointArray pa = (PointArray)instance;
            if (pa.size() % 2 == 0) {//<<要素数はCGPointペアなのでpaddingされない前提
                result = true;
            }
        } while(false);

        return (result);
    }

    /**
     * 指定RectArrayが持つ数の取得
     *@param     RectArray
     *@retval static int      座標数
     */
    public static int count(final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return 0;
        }
        // For example, 6 points give 3 rectangles.
        return (array.size()/2);
    }

    /**
     * 指定矩形を指定RectArrayに追加
     *@param  rect       RectArrayに追加するCGRect
     *@param  RectArray  対象のRectArray
     *@retval            無し
     */
    public static void addRect(final RectEx rect, final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // Adding the origin first and then the size keeps the point count even and keeps every
        // pair on an even/odd index.
        array.add(new PointF(rect.x, rect.y));
        array.add(new PointF(rect.width, rect.height));
    }

    /**
     * 指定RectArrayの指定位置に、指定矩形を上書き
     *@param  index       上書きするインデックス
     *@param  rect        RectArrayに追加するCGRect
     *@param  rectArray   対象のRectArray
     *@retval             無し
     */
    public static void replaceRectAtIndex(final int index, final RectEx rect, final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (index * 2 >= array.size()-1) {
            DrUtLogger.error(1, null);
        }

        // Each slot gets a fresh PointF, so the array holds no reference to the caller's rect.
        array.set(index * 2, new PointF(rect.x, rect.y));
        array.set(index * 2 + 1, new PointF(rect.width, rect.height));
    }

    /**
     * 指定RectArrayから指定矩形を削除
     *@param  index      削除するインデックス
     *@param  rectArray     対象のRectArray
     *@retval            無し
     */
    public static void removeRectAtIndex(final int index, final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (index * 2 >= array.size()-1) {
            DrUtLogger.error(1, null);
        }

        // With 6 points, removing rectangle 1 deletes index 2 twice, which drops the original
        // points 2 and 3 and leaves 4 points.
        array.remove(index * 2);
        array.remove(index * 2);//<< 最後が来るのでもう一度removeする
    }


    /**
     * 指定RectArrayから最後の矩形を削除
     *@param  RectArray 対象のRectArray
     *@retval           無し
     */
    public static void removeLastRect(final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // pointArray has already guaranteed an even size, so any non-zero size is at least 2 and
        // both removals find an element.
        if (array.size() > 0) {
            array.removeLastPoint();
            array.removeLastPoint();//<<PointArrayの最終要素は必ずペアなはず
        }
    }


    /**
     * 全座標の削除
     *@param  rectArray        対象のRectArray
     *@retval                  無し
     */
    public static void removeAllRects(final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }
        array.clear();
    }

    /**
     * 指定RectArrayから指定インデックスのRectExを取得
     *@param  index            取得するインデックス
     *@param  rectArray        対象のRectArray
     *@retval RectEx           取得されたRectEx
     */
    public static RectEx rectAtIndex(final int index, final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            // An invalid array gives CGRectNull() rather than null.
            return IOSUtil.CGRectNull();
        }

        // With 6 points (three rectangles), index 2 gives 4 >= 5, which is false, so it is read;
        // index 3 gives 6 >= 5 and returns CGRectNull().
        if (index * 2 >= array.size()-1) {
            DrUtLogger.error(1, null);
            return (IOSUtil.CGRectNull());
        }

        PointF p1 = array.get(index * 2);
        PointF p2 = array.get(index * 2 + 1);
        // The stored pair is read back in the order (x, y, width, height).
        return new RectEx(p1.x, p1.y, p2.x, p2.y);

    }

    /**
     * 指定RectArrayの最後の矩形を取得
     *@param  rectArray        対象のRectArray
     *@retval RectEx           取得されたRectEx, 複製
     */
    public static RectEx lastRect(final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull();
        }

        RectEx retRect;

        int length = array.size();
        // Because the size is even, a non-zero length is at least 2 and length - 2 is the last
        // origin. An empty array returns null, unlike the CGRectNull() returned for an invalid
        // array.
        if (length > 0) {
            PointF p1 = array.get(length - 2);
            PointF p2 = array.get(length - 1);

            retRect = new RectEx (p1.x, p1.y, p2.x, p2.y);
        } else {
            retRect = null;
        }


        return retRect;
    }


    /**
     * 指定RectArrayの各矩形位置にアフィン変換を適用
     *@param  transform        アフィン変換
     *@param  rectArray        対象のRectArray
     *@retval                  無し
     */
    public static void applyTransform(final Matrix transform, final Object rectArray){
        final PointArray array = pointArray(rectArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }

        int length = array.size();
        // A single RectF is reused for every pair.
        RectF r = new RectF();

        // Each pair becomes a RectF (x, y, x + width, y + height). Matrix.mapRect replaces it with
        // the bounding box of its transformed corners. For example, (10, 20, 30, 40) under a scale
        // of 2 becomes origin (20, 40) and size (60, 80); a rotation can make the size grow.
        for (int i = 0; i < length; i+=2) { //<<2つ分でRectExに相当するので注意
            PointF p1 = array.get(i);
            PointF p2 = array.get(i+1);

            r.set(p1.x, p1.y, p1.x + p2.x, p1.y + p2.y);
            transform.mapRect(r);

            // The results are written through the PointF objects returned by get; the array's set
            // method is not called.
            p1.set(r.left, r.top);
            p2.set(r.width(), r.height());
        }

    }


    /**
     * 指定PointArrayの複製に、アフィン変換を適用して返す
     *@param  transform        アフィン変換
     *@param  rectArray        対象のRectArray
     *@retval PointArray        取得されたRectArray
     */
    public static Object cloneWithTransform(final Matrix transform, final Object rectArray){
        // Invalid input is logged twice: once inside newRectArrayWithArray and once more below.
        final PointArray array_org = (PointArray) newRectArrayWithArray(rectArray);

        if (array_org == null) {
            DrUtLogger.error(0, null);
            return null;
        } else {
            applyTransform(transform, array_org);
        }

        return (array_org);
    }



    /**
     * 指定RectArrayの内容をログに出力するためのStringを生成して返す
     *@param  rectArray        対象のRectArray
     *@retval  String           内容のログを記録したString
     */
    public static String toString(final Object RectArray){
        final PointArray array = pointArray(RectArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        StringBuilder sb = new StringBuilder();
        int length = array.size();

        // The count shown is the number of point pairs, and each line prints x, y, width and
        // height.
        sb.append("### ----- Log RectArray (Count = ").append(length/2).append(") ----- ###\n");

        for (int i = 0; i < length; i += 2) {
            PointF p1 = array.get(i);
            PointF p2 = array.get(i+1);

            sb.append("  (").append(p1.x).append(", ").append(p1.y).append(", ").append(p2.x).append(", ").append(p2.y).append(")\n");

        }
        sb.append("### ----- Log End ----- ###");

        return (sb.toString());
    }


    /*
     * 以下private系メソッド群
     */
    static private PointArray pointArray(final Object instance){
        // Null is rejected here as well, because instanceof is false for null.
        if (instance instanceof PointArray == false) {//<< 型チェック
            return null;
        }

        PointArray pa = (PointArray)instance;
        // An odd size, for example 5 points, cannot be split into pairs and is treated as invalid.
        if (pa.size() % 2 != 0) {//<<paddingチェック
            pa = null;
        }

        return (pa);
    }
}
