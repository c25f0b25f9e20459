/*
 * Supplies Core Graphics style geometry helpers built on Android PointF, RectF, Matrix and Path,
 * plus the RectEx and SizeF types. A RectEx has an origin and a width or height that may be
 * negative, and each rect helper turns these into min and max edges before comparing. A rect whose
 * x or y is infinite counts as the null rect. Affine transforms are Android Matrix objects, and
 * point mapping, CGAffineTransformIsIdentity and CGAffineTransformConcat accept null as identity.
 * Overloads ending in a destination parameter write into it and return it, while the shorter
 * overloads pass a new object.
 */
package com.zenvitec.un.draw2.library.utility;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.PathUtil;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

public class IOSUtil{

    public static final float HUGE_VALF = Float.POSITIVE_INFINITY;
    
    public static final float INFINITY = Float.POSITIVE_INFINITY;
    
    public static final float MAXFLOAT = Float.MAX_VALUE;
    
    public static final float NAN = Float.NaN;
    
    /**
     * PointF and RectEx fields are public and mutable, so writing to these shared constants would
     * change them for every reader; the same-named methods return fresh instances instead.
     */
    public static final PointF CGPointZero = new PointF(0,0);
    
    public static final SizeF CGSizeZero = new SizeF(0,0);
    
    /**
     * The origin at +infinity with zero size is what CGRectIsNull(RectEx) detects through the
     * infinite x or y.
     */
    public static final RectEx CGRectNull = CGRectNull();
    
    /**
     * Null stands for identity here: CGAffineTransformIsIdentity returns true for it, point
     * mapping skips it, and CGAffineTransformConcat treats it as no transform.
     */
    public static final Matrix CGAffineTransformIdentity = null; 
    
    public static boolean isnan(float x){
        return Float.isNaN(x);
    }
    public static boolean isnan(double x){
        return Double.isNaN(x);
    }

    public static boolean isfinite(float x){
        // True only for ordinary numbers; both infinities and NaN give false.
        return !Float.isInfinite(x) && !Float.isNaN(x);
    }
    public static boolean isfinite(double x){
        return !Double.isInfinite(x) && !Double.isNaN(x);
    }

    public static PointF copy(final PointF point) {
        return new PointF(point.x, point.y);
    }

    public static SizeF copy(final SizeF size) {
        return new SizeF(size);
    }

    public static RectEx copy(final RectEx rect) {
        return new RectEx(rect);
    }
    
    //PointF
    public static PointF CGPointZero(){
        return new PointF(0,0);
    }

    public static PointF CGPointMake(float x,float y){
        return new PointF(x,y);
    }

    public static boolean CGPointEqualToPoint(final PointF point1, final PointF point2) {
        if (point1 == null || point2 == null) {
            return false;
        }
        return (point1.x == point2.x && point1.y == point2.y);
    }
    
    public static PointF CGPointApplyAffineTransform(final PointF point,Matrix transform){
        return CGPointApplyAffineTransform(point,transform,new PointF(0,0));
    }
    public static PointF CGPointApplyAffineTransform(final PointF point,Matrix transform,final PointF outPoint){
        // The point is mapped in the first two slots of this array, and a null transform leaves it
        // unchanged. Example: a translate(5, 7) matrix sends (2, 3) to (7, 10).
        float[] array = DrUtMathUtility.tempFloatArray();
        array[0] = point.x;
        array[1] = point.y;
        if (transform != null) {
            transform.mapPoints(array, 0, array, 0, 1);
        }
        // outPoint may be the same object as point, because the input was already read into the
        // array.
        outPoint.set(array[0], array[1]);
        return outPoint;
    }
    
    //SizeF
    public static SizeF CGSizeZero(){
        return new SizeF(0,0);
    }

    public static SizeF CGSizeMake(float width,float heigth){
        return new SizeF(width,heigth);
    }

    public static boolean CGSizeEqualToSize(final SizeF size1,final SizeF size2){
        if (size1 == null || size2 == null) {
            return false;
        }
        return (size1.width == size2.width && size1.height == size2.height);
    }

    //RectEx

    /**
     * @return RectExの原点
     */
    public static PointF originOf(final RectEx rect) {
        return new PointF(rect.x, rect.y);
    }

    /**
     * @return RectExのサイズ
     */
    public static SizeF sizeOf(final RectEx rect) {
        return new SizeF(rect.width, rect.height);
    }

    public static RectEx CGRectNull() {
        // An infinite origin marks the null rect, and a union with it yields the other rect
        // unchanged.
        return new RectEx(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 0.0f, 0.0f);
    }
    
    public static RectEx setNull(final RectEx rect) {
        rect.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 0.0f, 0.0f);
        return rect;
    }

    public static RectEx CGRectMake(float x,float y, float width, float heigth){
        return new RectEx(x, y, width,heigth);
    }
    
    public static boolean CGRectIsNull(RectF rect) {
        // Only inverted edges count; a zero-size RectF with left equal to right is not null here.
        if (rect == null || rect.left > rect.right || rect.top > rect.bottom) {
            // 無効な矩形.
            return true;
        } else {
            return false;
        }
    }

    public static boolean CGRectIsNull(final RectEx rect) {
        if (rect == null || Float.isInfinite(rect.x) || Float.isInfinite(rect.y)) {
            // 無効な矩形.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Either side at exactly zero is enough, while a negative width or height still counts as
     * non-empty.
     */
    public static boolean CGRectIsEmpty(final RectEx rect) {
        // 無効な矩形、あるいはサイズが (0, 0) の矩形.
        return (CGRectIsNull(rect) || (rect.width == 0.0f) || (rect.height == 0.0f));
    }

    public static boolean CGRectEqualToRect(final RectEx rect1, final RectEx rect2) {
        if (rect1 == null || rect2 == null) {
            return false;
        } else {
            return rect1.equals(rect2);
        }
    }

    public static RectF CGRectInset(RectF rectF, float dx, float dy) {
        RectF result = new RectF(rectF);
        result.inset(dx, dy);
        return result;
    }

    public static RectEx CGRectInset(final RectEx rect, final float dx, final float dy) {
        return CGRectInset(rect, dx, dy, new RectEx());
    }

    public static RectEx CGRectInset(final RectEx rect, final float dx, final float dy,
                                     final RectEx dstRect) {
        // Both signs are read from rect before any field of dstRect changes, so dstRect may be the
        // same object as rect.
        dstRect.set(rect);
        // The sign of dx follows the sign of width, so a positive dx always shrinks toward the
        // centre. Example: x=10 and width=-10 (spanning 0..10) with dx=2 give sdx=-2, x=8 and
        // width=-6, which spans 2..8.
        final float sdx = (rect.width < 0.0f ? -dx : dx);
        final float sdy = (rect.height < 0.0f ? -dy : dy);
        dstRect.x += sdx;
        dstRect.y += sdy;
        dstRect.width -= sdx * 2.0f;
        dstRect.height -= sdy * 2.0f;
        return dstRect;
    }

    public static RectEx CGRectUnion(final RectEx rect1, final RectEx rect2) {
        return CGRectUnion(rect1, rect2, new RectEx());
    }

    public static RectEx CGRectUnion(final RectEx rect1, final RectEx rect2,  @Nonnull final RectEx dstRect) {
        // A null input is skipped so the union equals the other rect; the result is null only when
        // both inputs are null.
        final boolean rect1IsNull = CGRectIsNull(rect1);
        final boolean rect2IsNull = CGRectIsNull(rect2);

        if (rect1IsNull && rect2IsNull) {
            return setNull(dstRect);
        } else {
        	if (rect1IsNull) {
        		dstRect.set(rect2);
        	} else if (rect2IsNull) {
        		dstRect.set(rect1);
        	} else {
        		
                // マイナスのwidthやheightに対応する.
        		float r1left, r1right, r2left, r2right;
        		// A width of 0 takes the else branch, which yields the same left and right as the
        		// if branch would.
        		if (rect1.width > 0) {
        			r1left = rect1.x;
        			r1right = rect1.x + rect1.width;
        		} else {
        			r1right = rect1.x;
        			r1left = rect1.x + rect1.width;
        		}
        		if (rect2.width > 0) {
        			r2left = rect2.x;
        			r2right = rect2.x + rect2.width;
        		} else {
        			r2right = rect2.x;
        			r2left = rect2.x + rect2.width;
        		}
        		// The result always has non-negative width and height. Example: rect1 with x=0,
        		// width=10 and rect2 with x=15, width=-5 (spanning 10..15) give x=0 and width=15.
        		dstRect.x = Math.min(r1left, r2left);
        		dstRect.width = Math.max(r1right, r2right) - dstRect.x;
        		
        		// マイナスのwidthやheightに対応する.
        		float r1top, r1bottom, r2top, r2bottom;
        		if (rect1.height > 0) {
        			r1top = rect1.y;
        			r1bottom = rect1.y + rect1.height;
        		} else {
        			r1bottom = rect1.y;
        			r1top = rect1.y + rect1.height;
        		}
        		if (rect2.height > 0) {
        			r2top = rect2.y;
        			r2bottom = rect2.y + rect2.height;
        		} else {
        			r2bottom = rect2.y;
        			r2top = rect2.y + rect2.height;
        		}
        		dstRect.y = Math.min(r1top, r2top);
                dstRect.height = Math.max(r1bottom, r2bottom) - dstRect.y;
        		
        	}
            return dstRect;
        }
    }

    public static RectEx CGRectIntersection(final RectEx rect1, final RectEx rect2) {
        return CGRectIntersection(rect1, rect2, new RectEx());
    }

    public static RectEx CGRectIntersection(final RectEx rect1, final RectEx rect2,@Nonnull final RectEx dstRect) {
        // ※自分自身を変更してはいけない.

        if (CGRectIsNull(rect1) || CGRectIsNull(rect2)) {
            return setNull(dstRect);
        } else {
            // マイナスのwidthやheightに対応する.
            float r1left, r1right, r2left, r2right;
            if (rect1.width > 0) {
                    r1left = rect1.x;
                    r1right = rect1.x + rect1.width;
            } else {
                    r1right = rect1.x;
                    r1left = rect1.x + rect1.width;
            }
            if (rect2.width > 0) {
                    r2left = rect2.x;
                    r2right = rect2.x + rect2.width;
            } else {
                    r2right = rect2.x;
                    r2left = rect2.x + rect2.width;
            }

            // Strict comparisons let rects that only touch count as overlapping. Spans 0..10 and
            // 10..20 give x=10 with width 0, not the null rect, while 0..10 and 12..20 give the
            // null rect.
            if (r1right < r2left || r1left > r2right) {
                // rect1 と rect2 が x 方向で重ならない.
                return setNull(dstRect);
            } else {
                dstRect.x = Math.max(r1left, r2left);
                dstRect.width = Math.min(r1right, r2right) - dstRect.x;

                // マイナスのwidthやheightに対応する.
                float r1top, r1bottom, r2top, r2bottom;
                if (rect1.height > 0) {
                        r1top = rect1.y;
                        r1bottom = rect1.y + rect1.height;
                } else {
                        r1bottom = rect1.y;
                        r1top = rect1.y + rect1.height;
                }
                if (rect2.height > 0) {
                        r2top = rect2.y;
                        r2bottom = rect2.y + rect2.height;
                } else {
                        r2bottom = rect2.y;
                        r2top = rect2.y + rect2.height;
                }

                // The same touching rule applies on y, so the result can have zero height.
                if (r1bottom < r2top || r1top > r2bottom) {
                    // rect1 と rect2 が y 方向で重ならない.
                    return setNull(dstRect);
                } else {
                    dstRect.y = Math.max(r1top, r2top);
                    dstRect.height = Math.min(r1bottom, r2bottom) - dstRect.y;
                    return dstRect;
                }
            }
        }
    }

    public static boolean CGRectContainsRect(final RectEx rect1, final RectEx rect2) {
        // ※引数を変更してはいけない.

        if (CGRectIsNull(rect2)) {
            // rect2が空の場合、rect2全体がrect1内に存在するとみなす.
            return true;
        } else if (CGRectIsNull(rect1)) {
            // rect2が空でrect1が空ではない場合、rect1はrect2全体を含まない.
            return false;
        } else {

            // マイナスのwidthやheightに対応する.
            float r1left, r1right, r2left, r2right;
            if (rect1.width > 0) {
                    r1left = rect1.x;
                    r1right = rect1.x + rect1.width;
            } else {
                    r1right = rect1.x;
                    r1left = rect1.x + rect1.width;
            }
            if (rect2.width > 0) {
                    r2left = rect2.x;
                    r2right = rect2.x + rect2.width;
            } else {
                    r2right = rect2.x;
                    r2left = rect2.x + rect2.width;
            }

            // Containment includes both edges, so a rect contains itself; y is tested only when x
            // already passes.
            if (r1left <= r2left && r2right <= r1right) {

                // These names only refer to the inputs; nothing is adjusted or copied.
                final RectEx rect1YAdjusted = rect1;
                final RectEx rect2YAdjusted = rect2;

                // マイナスのwidthやheightに対応する.
                float r1top, r1bottom, r2top, r2bottom;
                if (rect1YAdjusted.height > 0) {
                        r1top = rect1YAdjusted.y;
                        r1bottom = rect1YAdjusted.y + rect1YAdjusted.height;
                } else {
                        r1bottom = rect1YAdjusted.y;
                        r1top = rect1YAdjusted.y + rect1YAdjusted.height;
                }
                if (rect2YAdjusted.height > 0) {
                        r2top = rect2YAdjusted.y;
                        r2bottom = rect2YAdjusted.y + rect2YAdjusted.height;
                } else {
                        r2bottom = rect2YAdjusted.y;
                        r2top = rect2YAdjusted.y + rect2YAdjusted.height;
                }

                return (r1top <= r2top && r2bottom <= r1bottom);
            } else {
                return false;
            }
        }
    }

    public static RectEx CGRectApplyAffineTransform(final RectEx rect, Matrix m) {
        // ※自分自身を変更してはいけない.

        final RectF rectF = rect.getRectF();
        // m must be non-null. mapRect replaces rectF with the axis-aligned bounds of the mapped
        // corners, so rotating a 10 by 10 square by 45 degrees yields a box about 14.1 wide.
        m.mapRect(rectF);
        return new RectEx(rectF);
    }

    public static float CGRectGetMinX(final RectEx rect) {
        // Works for either sign of width: x=10 with width=-4 gives a min of 6 and a max of 10.
        return (rect.width > 0.0f ? rect.x : rect.x + rect.width);
    }

    public static float CGRectGetMaxX(final RectEx rect) {
        return (rect.width > 0.0f ? rect.x + rect.width : rect.x);
    }

    public static float CGRectGetMinY(final RectEx rect) {
        return (rect.height > 0.0f ? rect.y : rect.y + rect.height);
    }

    public static float CGRectGetMaxY(final RectEx rect) {
        return (rect.height > 0.0f ? rect.y + rect.height : rect.y);
    }

    public static float CGRectGetMidX(final RectEx rect) {
        // The midpoint needs no normalising: x=10 with width=-4 gives 8, the centre of 6..10.
        return rect.x + rect.width / 2.0f;
    }

    public static float CGRectGetMidY(final RectEx rect) {
        return rect.y + rect.height / 2.0f;
    }

    public static float CGRectGetWidth(final RectEx rect) {
        return Math.abs(rect.width);
    }

    public static float CGRectGetHeight(final RectEx rect) {
        return Math.abs(rect.height);
    }

    public static boolean CGRectContainsPoint(final RectF rect, final PointF point) {
        // RectF.contains includes the left and top edges but not the right and bottom ones, and it
        // is false for an empty rect. The RectEx overload below includes all four edges.
        return rect != null && rect.contains(point.x, point.y);
    }

    public static boolean CGRectContainsPoint(final RectEx rect, final PointF point) {
        if (CGRectIsNull(rect)) {
            // 空のRectは無限小の領域を表現する.
            return false;
        }

        // マイナスのwidthやheightに対応する.
        float rLeft, rRight, rTop, rBottom;
        if (rect.width > 0) {
            rLeft = rect.x;
            rRight = rect.x + rect.width;
        } else {
            rRight = rect.x;
            rLeft = rect.x + rect.width;
        }
        if (rect.height > 0) {
            rTop = rect.y;
            rBottom = rect.y + rect.height;
        } else {
            rBottom = rect.y;
            rTop = rect.y + rect.height;
        }

        // All four edges are inclusive, so a zero-width rect still contains points on its line.
        return (rLeft <= point.x && point.x <= rRight)
                && (rTop <= point.y && point.y <= rBottom);
    }

    //Affine
    public static class CGAffineTransform {

        /**
         * The fields map a point as x' = a*x + c*y + tx and y' = b*x + d*y + ty; the defaults a =
         * d = 1 with the rest at 0 form the identity.
         */
        public float a = 1.0f;
        public float b;
        public float c;
        public float d = 1.0f;
        public float tx;
        public float ty;

        public CGAffineTransform() {
            // do nothing.
        }

        public CGAffineTransform(float a, float b, float c, float d, float tx, float ty) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.tx = tx;
            this.ty = ty;
        }

        /**
         * Copies the six affine values from m and drops its perspective row.
         */
        public CGAffineTransform(Matrix m) {
            set(m);
        }

        public Matrix matrix() {
            return CGAffineTransformMake(a, b, c, d, tx, ty);
        }

        public void set(CGAffineTransform af) {
            a = af.a;
            b = af.b;
            c = af.c;
            d = af.d;
            tx = af.tx;
            ty = af.ty;
        }

        public void set(Matrix m) {
            float[] array = DrUtMathUtility.tempFloatArray();
            m.getValues(array);
            // Android stores the values row by row as scaleX, skewX, transX, skewY, scaleY, transY
            // and then the perspective row, so b comes from index 3 and c from index 1.
            a = array[0];
            b = array[3];
            c = array[1];
            d = array[4];
            tx = array[2];
            ty = array[5];
        }

        public void setTo(Matrix m) {
            float[] array = DrUtMathUtility.tempFloatArray();
            array[0] = a;
            array[3] = b;
            array[1] = c;
            array[4] = d;
            array[2] = tx;
            array[5] = ty;
            // The last row is forced to 0, 0, 1, so m becomes a pure affine matrix whatever it
            // held before.
            array[6] = 0.0f;
            array[7] = 0.0f;
            array[8] = 1.0f;
            m.setValues(array);
        }
    }

    public static Matrix CGAffineTransformMake(float a, float b, float c, float d, float tx, float ty) {
        float[] array = DrUtMathUtility.tempFloatArray();
        // The named constants place b in the skew-Y slot and c in the skew-X slot, the same layout
        // that CGAffineTransform.set(Matrix) reads back.
        array[Matrix.MSCALE_X] = a;
        array[Matrix.MSKEW_Y] = b;
        array[Matrix.MSKEW_X] = c;
        array[Matrix.MSCALE_Y] = d;
        array[Matrix.MTRANS_X] = tx;
        array[Matrix.MTRANS_Y] = ty;
        array[Matrix.MPERSP_0] = 0.0f;
        array[Matrix.MPERSP_1] = 0.0f;
        array[Matrix.MPERSP_2] = 1.0f;

        final Matrix result = new Matrix();
        result.setValues(array);
        return result;
    }

    public static Matrix CGAffineTransformMakeTranslation(float tx, float ty) {
        final Matrix result = new Matrix();
        result.setTranslate(tx, ty);
        return result;
    }

    public static Matrix CGAffineTransformMakeScale(float sx, float sy) {
        final Matrix result = new Matrix();
        result.setScale(sx, sy);
        return result;
    }

    public static Matrix CGAffineTransformMakeRotation(float angle) {
        final Matrix result = new Matrix();
        // angle is in radians while Matrix.setRotate takes degrees, so pi/2 becomes 90, with the
        // rotation about the origin.
        result.setRotate((float) Math.toDegrees(angle));
        return result;
    }

    public static boolean CGAffineTransformIsIdentity(Matrix m) {
        // Both null and an identity Matrix count as identity.
        return m == null || m.isIdentity();
    }

    public static boolean CGAffineTransformEqualToTransform(Matrix m1, Matrix m2) {
        // ※引数を変更してはいけない.

    	if (m1 == null) {
    		// A null m1 equals only a null m2. A non-null identity Matrix does not equal null
    		// here, even though CGAffineTransformIsIdentity treats both as identity.
    		if (m2 == null) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return m1.equals(m2);
    	}
    }

    public static Matrix CGAffineTransformConcat(Matrix m1, Matrix m2) {
        // ※引数を変更してはいけない.

        if (m1 == null) {
            // The result is always a new Matrix or null, so neither input is modified.
            return (m2 != null ? new Matrix(m2) : null);
        } else {
            final Matrix result = new Matrix(m1);
            if (m2 != null) {
                // postConcat applies m2 after m1, so a point goes through m1 first. Example: m1 =
                // scale 2 and m2 = translate (5, 0) send (1, 0) to (7, 0).
                result.postConcat(m2);
            }
            return result;
        }
    }

    public static Matrix CGAffineTransformInvert(Matrix m) {
        // ※引数を変更してはいけない.

        final Matrix result = new Matrix();
        m.invert(result);
        return result;
    }

    //Path
    public static RectF CGPathGetPathBoundingBox(Path p) {

        final RectF result = new RectF();
        // computeBounds covers the path's points including curve control points, so a curve's box
        // can be larger than the drawn curve.
        p.computeBounds(result, false);
        return result;
    }


    public static RectEx CGPathGetPathBoundingBox(Path p, RectEx result) {

        final RectF rectF = new RectF();
        p.computeBounds(rectF, false);
        // The bounds go into a temporary RectF first and are then written into the caller's
        // result, which is also returned.
        result.set(rectF);
        return result;
    }

    public static Path CGPathCreateCopyByTransformingPath(Path path, Matrix transform) {

        final Path result = new Path();
        // The source path is left as it is, and the transformed copy goes into result.
        path.transform(transform, result);
        return result;
    }

    public static boolean CGPathContainsPoint(Path path, Matrix m, final PointF point, boolean eoFill) {
        // ※引数を変更してはいけない.

        final PointF point2 = (m != null ? CGPointApplyAffineTransform(point, m) : point);

        // The point is mapped by m before the test, and the requested fill rule replaces the
        // path's own fill type only while the test runs.
        final Path.FillType setFillType = (eoFill ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        final Path.FillType originalFillType = path.getFillType();
        if (originalFillType == setFillType) {
            // The fill type already matches, so the path is tested without being changed.
            return PathUtil.fillContainsPoint(path, point2);
        } else {
            path.setFillType(setFillType);
            boolean result = PathUtil.fillContainsPoint(path, point2);
            // Restores the caller's fill type so that later drawing and hit tests on the path are
            // unaffected.
            path.setFillType(originalFillType);
            return result;
        }
    }

    // クラスコピー用関数
    public static Path copy(final Path path) {
        final Path result = new Path();
        // addPath appends all of path's contours to the empty new Path.
        result.addPath(path);
        return result;
    }

    public static <T> List<T> copy(final List<? extends T> map) {

        if (map != null) {
            // The copy is shallow: the list is new but its elements are shared. A null input gives
            // null.
            return new ArrayList<>(map);
        } else {
            return null;
        }
    }

    // List作成便利関数
    public static <T> List<T> listWithObjects(final T ... list) {

        // The list is sized to the argument count, so adding needs no regrowth.
        final List<T> result = new ArrayList<>(list.length);

        for (final T t : list) {
            result.add(t);
        }

        return result;
    }

    // HashSet作成便利関数
    public static <T> HashSet<T> setWithObjects(final T ... array) {

        final HashSet<T> result = new HashSet<>();
        // Duplicates collapse, so setWithObjects(a, a, b) holds two elements.
        Collections.addAll(result, array);
        return result;
    }

    public static <T> List<T> reversedList(final List<T> list) {
        return new ReversedListGenerator<T>(list);
    }

    /**
     * The constructor is private, so no instance can be created from outside the class.
     */
    private IOSUtil() {
        // hide the constructor
    }
    
}
