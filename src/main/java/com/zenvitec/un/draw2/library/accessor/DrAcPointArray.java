/*
 * Static helpers that create, query, edit, transform and print PointArray instances. Instead of
 * throwing, the accessors report problems to DrUtLogger with a small integer code and return null,
 * 0 or nothing, so callers must check what they get back. cloneWithTransform combines two of these
 * helpers: it clones the input with newPointArrayWithArray and then runs applyTransform on the
 * clone.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

public class DrAcPointArray {

    // エラーコード
    static private final int kError_APICalledWithNullInstance   = 0;
    /**
     * Integer codes passed to DrUtLogger.error by the methods below.
     */
    static private final int kError_NullConfirm                 = 1;
    static private final int kError_OutOfRange                  = 2;

    /**
     * 空のPointArray生成
     *@param          無し
     *@retval static PointArray* 生成された空PointArray
     */
    public static PointArray newPointArray() {
        return new PointArray();
    }

    /**
     * キャパシティ設定PointArray生成
     *@param     capacity      PointArray内のPointF配列の初期キャパシティ
     *@retval    PointArray* 生成された指定キャパシティのPointArray
     */
    public static PointArray newPointArrayWithCapacity(int capacity) {
        return new PointArray(capacity);
    }


    /**
     * 指定PointArrayを元にしたPointArray生成
     *@param           array  基にするPointArray
     *@retval static PointArray* array内容を持つ生成されたPointArray
     */
    public static PointArray newPointArrayWithArray(PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return null;//<< 内容の無いPointArrayを作ってもしょうがないのでNULLを返す
        }
        return (array.clone());
    }

    /**
     * 指定ArrayListを元にしたPointArray生成
     *@param     array  基にするArrayList<PointF>
     *@retval static PointArray* array内容を持つ生成されたPointArray
     */
    public static PointArray newPointArrayWithList(List<PointF> array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return null;//<< 内容の無いPointArrayを作ってもしょうがないのでNULLを返す
        }
        return (new PointArray(array).clone());
    }


    /**
     * 指定PointArrayが持つ座標数の取得
     *@param     pointArray PointArrayのインスタンス
     *@retval static int      座標数
     */
    public static int count(final PointArray array) {
        // A null array returns 0, the same result as an empty array, so only checkPointArray can
        // tell the two cases apart.
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return 0;
        }
        return (array.size());
    }

    /**
     * 指定座標を指定PointArrayに追加
     *@param  point       PointArrayに追加するCGPoint
     *@param  pointArray  対象のPointArray
     *@retval             無し
     */
    public static void addPoint(final PointF point,  final PointArray array) {
        // A null point throws NullPointerException here, before any of the checks in the overload
        // run.
        addPoint(point.x, point.y, array);
    }

    /**
     * Ｘ、Ｙの別を指定しての座標追加
     */
    public static void addPoint(final float x, final float y, final PointArray array) {
        if (Float.isNaN(x) || Float.isNaN(y)) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
        }
        // A null array is logged with code 1 and nothing is added.
        if (array == null) {
            DrUtLogger.error(kError_NullConfirm, null);
            return;
        }
        // A new PointF is stored, so later changes to the caller's point do not reach the array.
        array.add(new PointF(x,y));
    }

    /**
     * 指定PointArrayの指定位置に、指定座標を上書き
     *@param  index       上書きするインデックス
     *@param  point       PointArrayに追加するCGPoint
     *@param  pointArray  対象のPointArray
     *@retval             無し
     */
    public static void replacePointAtIndex(final int index, final PointF point,  final PointArray array) {
        // A null point throws NullPointerException here, before the overload's checks.
        replacePointAtIndex(index, point.x, point.y, array);
    }

    /**
     * Ｘ、Ｙの別を指定しての上書き
     */
    public static void replacePointAtIndex(final int index, final float x, final float y,  final PointArray array) {
        if (Float.isNaN(x) || Float.isNaN(y)) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
        }
        if (array == null) {
            DrUtLogger.error(kError_NullConfirm, null);
            return;
        }
        // An index at or above size() is logged with code 2 and nothing changes; for example, size
        // 3 accepts indices 0 to 2.
        if (index >= array.size()) {
            DrUtLogger.error(kError_OutOfRange, null);
            return;
        }
        // Changes the PointF that get returns in place instead of storing a new object in the
        // slot.
        array.get(index).set(x,y);
    }

    /**
     * 指定PointArrayから指定座標を削除
     *@param  index      削除するインデックス
     *@param  pointArray 対象のPointArray
     *@retval            無し
     */
    public static void removePointAtIndex(final int index,  final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return;
        }
        // An index at or past the end is logged and the array is left unchanged.
        if (index >= array.size()) {
            DrUtLogger.error(1, null);
            return;
        }

        array.remove(index);
    }


    /**
     * 指定PointArrayから最後の座標を削除
     *@param  pointArray 対象のPointArray
     *@retval            無し
     */
    public static void removeLastPoint(final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return;
        }
        // An empty array is a silent no-op; nothing is logged.
        if (array.size() > 0) {
            array.removeLastPoint();
        }
    }


    /**
     * 全座標の削除
     *@param  pointArray       対象のPointArray
     *@retval                  無し
     */
    public static void removeAllPoints(final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return;
        }
        array.clear();
    }

    /**
     * 指定PointArrayから指定インデックスの座標を取得
     *@param  index            取得するインデックス
     *@param  pointArray       対象のPointArray
     *@param  outPoint         Point数値の格納先
     *@retval static CGPoint*  取得されたCGPointの格納先, 複製
     */
    public static PointF pointAtIndex(final int index, final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return null;
        }
        if (index >= array.size()) {
            DrUtLogger.error(1, null);
        }
        // The value comes straight from array.get; no copy is made here.
        return array.get(index);
    }

    /**
     * Copies the coordinates into the caller's outPoint, which must not be null. If the array is
     * null, the inner call returns null and PointF.set receives null.
     */
    static public PointF pointAtIndex(final int index, final PointArray array, PointF outPoint) {
        outPoint.set(pointAtIndex(index, array));
        return outPoint;
    }

    /**
     * 指定PointArrayの最後の座標を取得
     *@param  pointArray       対象のPointArray
     *@retval static CGPoint*  取得されたCGPointのポインタ, 複製
     */
    public static PointF lastPoint(final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return null;
        }

        PointF point;
        int length = array.size();
        // An empty array gives null; otherwise the last slot is returned, for example index 3 when
        // size is 4.
        if (length > 0) {
            point = array.get(length - 1);
        } else {
            point = null;
        }
        return point;
    }


    /**
     * 指定PointArrayの各座標位置にアフィン変換を適用
     *@param  transform        アフィン変換
     *@param  pointArray       対象のPointArray
     *@retval                  無し
     */
    public static void applyTransform(final Matrix transform, final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return;
        }
        // Each slot of the backing list is replaced with the point that
        // IOSUtil.CGPointApplyAffineTransform returns, so the array passed in is itself modified.
        List<PointF> array_list = array.getBackingStoreList();
        int length = array_list.size();
        for (int i = 0; i < length; i++) {
            array_list.set(i, IOSUtil.CGPointApplyAffineTransform(array_list.get(i), transform));
        }
    }


    /**
     * 指定PointArrayの複製に、アフィン変換を適用して返す
     *@param  transform        アフィン変換
     *@param  pointArray       対象のPointArray
     *@retval static DrPointArrayRef
     */
    public static Object cloneWithTransform(final Matrix transform, final PointArray array) {
        // A null input is logged twice: once inside newPointArrayWithArray and once more below.
        PointArray array_org = newPointArrayWithArray(array);
        if (array_org == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return null;
        }
        else {
            // Only the clone is passed to applyTransform.
            applyTransform(transform, array_org);
            return (array_org);
        }

    }


    /**
     * 指定PointArrayの内容をログに出力するためのStringを生成して返す
     *@param  pointArray       対象のPointArray
     *@retval static NSString* 内容のログを記録したNSString
     */
    public static String toString(final PointArray array) {
        if (array == null) {
            DrUtLogger.error(kError_APICalledWithNullInstance, null);
            return null;
        }

        StringBuilder sb = new StringBuilder();
        java.util.List<PointF> array_list = array.getBackingStoreList();
        // For the points (1, 2) and (3, 4), the output is a header showing Count = 2, then one "
        // (x, y)" line per point, then a closing line with no trailing newline.
        sb.append("### ----- Log PointArray (Count = ").append(array.size()).append(") ----- ###\n");
        for(PointF pt : array_list) {
            sb.append("  (").append(pt.x).append(", ").append(pt.y).append(")\n");
        }
        sb.append("### ----- Log End ----- ###");
        return(sb.toString());
    }


    /**
     * PointArrayのチェック
     */
    public static boolean checkPointArray(PointArray instance) {
        // Tests for null only; any PointArray counts as valid, whatever it holds.
        return instance != null;
    }
}
