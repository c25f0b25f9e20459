/*
 * Treats a PointArray as an array of sizes. Each SizeF is stored as one PointF whose x is the
 * width and whose y is the height, so size indices and point indices are the same. Arrays are
 * passed around as Object, and the private pointArray helper only checks the type and casts, with
 * no even-size test like the one in DrAcRectArray. An invalid object is logged with code 0 and
 * yields null, 0 or nothing, while indices at or past size() are logged with code 1.
 * applyTransform maps each size as a rectangle anchored at the origin and keeps the width and
 * height of the result; cloneWithTransform does the same on a clone.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

public class DrAcSizeArray {

    /*
	 * PointArray(NSMutableArray)でSizeArrayを全て実現しようとしているため、
	 * 呼び出し側から正しく扱い分ける必要がある。誤用はcrash要因になる。
	 * （例→SizeArrayとしてそのまま扱うが、int型の要素数はどうするかなど）
	 *   →基本newSizeArray[WithArray|WithCapacity|WithList]の生成時の要素数パラメータを信じることにする
	 */


    /**
     * 空のSizeArray生成
     *@param          無し
     *@retval void*   生成された空未定SizeArray
     */
    public static Object newSizeArray() {
        return (new PointArray());
    }

    /**
     * キャパシティ設定SizeArray生成
     *@param     capacity  SizeArray内のCGSize配列の初期キャパシティ
     *@retval    void      生成された指定キャパシティのSizeArray
     */
    public static Object newSizeArrayWithCapacity(final int capacity) {
        // The capacity counts sizes at one point each, not doubled as it is for rectangles.
        return (new PointArray(capacity));
    }

    /**
     * 指定PointArrayを元にしたSizeArray生成
     *@param     array  基にするPointArray(未定SizeArray)
     *@retval    void  array内容を持つ生成されたSizeArray
     */
    public static Object newSizeArrayWithArray(final Object pointArray) {
        // Any PointArray is accepted; only its type is checked.
        final PointArray array = pointArray(pointArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        return (array.clone());//<< 複製
    }


    /**
     * 指定ArrayListを元にしたSizeArray生成
     *@param     array  基にするArrayList<SizeF>
     *@retval    void*   array内容を持つ生成されたSizeArray
     */
    public static Object newSizeArrayWithList(final List<SizeF> array) {
        if (array == null) {
            DrUtLogger.error(0, null);
            return null;//<< 内容の無いPointArrayを作ってもしょうがないのでNULLを返す
        }

        int length = array.size();
        // The array is pre-sized to the list length. A null element throws NullPointerException at
        // size.width.
        PointArray pa = new PointArray(length);
        for(SizeF size : array) {
            pa.add(new PointF(size.width, size.height));
        }
        return (pa);
    }

    /**
     * SizeArrayのチェック
     * 未定型しか入らないインスタンスのため、
     * 型チェックとキャストの矛盾はpointArray()に担保させることにする
     */
    public static boolean checkSizeArray(Object instance) {
        // Uses the same test as pointArray, so null gives false.
        return (instance instanceof PointArray);
    }

    /**
     * 指定SizeArrayが持つ数の取得
     *@param     sizeArray  PointArrayのインスタンス(未定SizeArray)
     *@retval static int     座標数
     *
     */
    public static int count(final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return 0;
        }
        // One point holds one size, so size() is already the count.
        return (array.size());
    }

    /**
     * 指定サイズを指定SizeArrayに追加
     *@param  size       SizeArrayに追加するCGSize
     *@param  sizeArray  対象のSizeArray
     *@retval            無し
     */
    public static void addSize(final SizeF size, final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }
        array.add(new PointF(size.width, size.height));
    }

    /**
     * 指定SizeArrayの指定位置に、指定サイズを上書き
     *@param  index       上書きするインデックス
     *@param  size        SizeArrayに追加するCGSize
     *@param  sizeArray   対象のSizeArray
     *@retval             無し
     */
    public static void replaceSizeAtIndex(final int index, final SizeF size, final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }
        // An index at or above size() is logged with code 1 and nothing changes; for example, size
        // 3 accepts indices 0 to 2.
        if (index >= array.size()) {
            DrUtLogger.error(1, null);
            return;
        }
        // The slot is given a new PointF rather than having the existing one changed.
        array.set(index, new PointF(size.width, size.height));
    }

    /**
     * 指定SizeArrayから指定サイズを削除
     *@param  index      削除するインデックス
     *@param  sizeArray  対象のSizeArray
     *@retval            無し
     */
    public static void removeSizeAtIndex(final int index, final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト

        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }
        if (index >= array.size()) {
            DrUtLogger.error(1, null);
            return;
        }
        array.remove(index);
    }


    /**
     * 指定SizeArrayから最後のサイズを削除
     *@param  sizeArray 対象のSizeArray
     *@retval           無し
     */
    public static void removeLastSize(final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // An empty array is a silent no-op; nothing is logged.
        if (array.size() > 0) {
            array.removeLastPoint();
        }
    }


    /**
     * 全サイズの削除
     *@param  sizeArray        対象のSizeArray
     *@retval                  無し
     */
    public static void removeAllSizes(final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }
        array.clear();
    }


    /**
     * 指定SizeArrayから指定インデックスのサイズを取得
     *@param  index            取得するインデックス
     *@param  sizeArray        対象のSizeArray
     *@retval static CGSize*   取得されたCGSize格納先
     */
    public static SizeF sizeAtIndex(final int index, final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        if (index >= array.size()) {
            DrUtLogger.error(1, null);
            return null;
        }
        PointF p = array.get(index);
        // Returns a new SizeF, so changing it does not affect the array.
        return (new SizeF(p.x, p.y));
    }

    /**
     * 指定SizeArrayの最後のサイズを取得
     *@param  sizeArray        対象のSizeArray
     *@retval static CGSize*   取得されたCGSizeのポインタ, 複製
     */
    public static SizeF lastSize(final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        SizeF retSize;

        int length = array.size();
        // An empty array returns null without logging, whereas an invalid one logs code 0 before
        // returning null.
        if (length > 0) {
            PointF p = array.get(length - 1);
            retSize = new SizeF( p.x, p.y );
        } else {
            retSize = null;
        }

        return retSize;
    }


    /**
     * 指定SizeArrayの各サイズ位置にアフィン変換を適用
     *@param  transform        アフィン変換
     *@param  sizeArray        対象のSizeArray
     *@retval                  無し
     */
    public static void applyTransform(final Matrix transform, final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return;
        }
        java.util.List<PointF> list = array.getBackingStoreList();
        RectF r = new RectF();
        // Each size becomes the RectF (0, 0, width, height), is mapped through the matrix, and is
        // replaced by the width and height of the bounding box. A translation therefore has no
        // effect, and a 90-degree rotation turns (30, 10) into (10, 30).
        for (PointF p : list) {
            r.set(0, 0, p.x, p.y);
            transform.mapRect(r);
            // The new values are written through each PointF taken from the backing list.
            p.set(r.width(), r.height());
        }
    }


    /**
     * 指定SizeArrayの複製に、アフィン変換を適用して返す
     *@param  transform        アフィン変換
     *@param  sizeArray        対象のSizeArray
     *@retval                  無し
     */
    public static Object cloneWithTransform(final Matrix transform, final Object sizeArray){
        // Invalid input is logged twice: once inside newSizeArrayWithArray and once more below.
        final PointArray array_org = (PointArray) newSizeArrayWithArray(sizeArray);

        if (array_org == null) {
            DrUtLogger.error(0, null);
            return null;
        } else {
            applyTransform(transform, array_org);
        }

        return (array_org);
    }


    /**
     * 指定SizeArrayの内容をログに出力するためのStringを生成して返す
     *@param  sizeArray        対象のSizeArray
     *@retval                  String
     */
    public static String toString(final Object sizeArray){
        final PointArray array = pointArray(sizeArray); //<<型のチェック, キャスト
        if (array == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        java.util.List<PointF> list = array.getBackingStoreList();

        StringBuilder sb = new StringBuilder();

        // The count equals the point count, with one "(width, height)" line per entry.
        sb.append("### ----- Log SizeArray (Count = ").append(array.size()).append(") ----- ###\n");
        for(PointF p : list) {
            sb.append("  (").append(p.x).append(", ").append(p.y).append(")\n");
        }
        sb.append("### ----- Log End ----- ###");
        return (sb.toString());
    }

    static private PointArray pointArray(final Object instance){
        // Null is rejected here as well, because instanceof is false for null.
        if ((instance instanceof PointArray) == false) {//<< 型チェック
            return null;
        }
        return ((PointArray)instance);
    }
}
