/*
 * Holds one change of position and size for drawn content, either as an affine Matrix or as a
 * rectangle change made of translation, scale and mirroring, chosen by m_hasTransform. Angle and
 * content scale belong to both forms. A setter of one form switches the flag to that form without
 * resetting the other form's fields. array() and setArray() convert to and from a list of numbers
 * whose length tells the form, and clone() and getInverse() build a new object from only the
 * active form's fields.
 */
package com.zenvitec.un.draw2.library.utility.variation;

import android.graphics.Matrix;

import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.List;

public class DrUtVariation {

    /**
     * Rectangle-form fields, read only when m_hasTransform is false.
     */
    private float m_translateX;
    private float m_translateY;
    private float m_scaleWidth;
    private float m_scaleHeight;
    /**
     * Shared by both forms and written out by array() in either.
     */
    private float m_angleInDegrees;
    private float m_contentScale;
    private boolean m_isReversingX;
    private boolean m_isReversingY;
    /**
     * True when m_transform is the active form, false when the rectangle fields are.
     */
    private boolean m_hasTransform;
    /**
     * Final and changed only in place, so transform() always hands out this same Matrix instance.
     */
    private final Matrix m_transform  = new Matrix();

    public DrUtVariation() {
        // A new object starts in affine form with an identity matrix, zero translation, unit
        // scales and no mirroring.
        initAffineTransformVariation();
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public DrUtVariation initAffineTransformVariation () {
        m_hasTransform = true;
        reset();
        return this;
    }

    /**
     * Same reset as initAffineTransformVariation but selects the rectangle form.
     */
    public DrUtVariation initRectTransformVariation () {
        m_hasTransform = false;
        reset();
        return this;
    }

    // m_hasTransform:<YES>
    /** アフィン変換による変換行列の変化量を取得します。*/
    public Matrix transform() {
    	// Returns this object's own Matrix, so a caller's changes to it change this variation.
    	return m_transform;
    }

    // m_hasTransform:<YES>
    public void setTransform(Matrix transform) {
    	// Matrix.set copies the values, so later changes to the argument do not reach this object.
    	m_transform.set(transform);
        m_hasTransform = true;
    }

    // m_hasTransform:<NO>
    /** 領域変換におけるX方向の移動量を取得します。*/
    public float translateX() {
        return m_translateX;
    }

    // m_hasTransform:<NO>
    public void setTranslateX(float translateX) {
    	m_translateX = translateX;
        // Switches to rectangle form but leaves m_transform as it was; every rectangle setter does
        // the same.
        m_hasTransform = false;
    }

    // m_hasTransform:<NO>
    /** 領域変換におけるY方向の移動量を取得します。*/
    public float translateY() {
        return m_translateY;
    }

    // m_hasTransform:<NO>
    public void setTranslateY(float translateY) {
    	m_translateY = translateY;
        m_hasTransform = false;
    }

    // m_hasTransform:<NO>
    /** 領域変換におけるX方向の拡大率を取得します。*/
    public float scaleWidth() {
        return m_scaleWidth;
    }

    // m_hasTransform:<NO>
    public void setScaleWidth(float scaleWidth) {
    	m_scaleWidth = scaleWidth;
        m_hasTransform = false;
    }

    // m_hasTransform:<NO>
    /** 領域変換におけるY方向の拡大率を取得します。*/
    public float scaleHeight() {
        return m_scaleHeight;
    }

    // m_hasTransform:<NO>
    public void setScaleHeight(float scaleHeight) {
    	m_scaleHeight = scaleHeight;
        m_hasTransform = false;
    }

    // m_hasTransform:<NO>
    /** 領域変換における左右反転の有無を取得します。*/
    public boolean isReversingX() {
        return m_isReversingX;
    }

    // m_hasTransform:<NO>
    public void setIsReversingX(boolean isReversingX) {
        m_isReversingX = isReversingX;
        m_hasTransform = false;
    }

    // m_hasTransform:<NO>
    /** 領域変換における上下反転の有無を取得します。*/
    public boolean isReversingY() {
        return m_isReversingY;
    }

    // m_hasTransform:<NO>
    public void setIsReversingY(boolean isReversingY) {
        m_isReversingY = isReversingY;
        m_hasTransform = false;
    }

    /** 回転量を取得します。*/
    public float angleInDegrees() {
        return m_angleInDegrees;
    }

    public void setAngleInDegrees(float angleInDegrees) {
        // Angle and content scale are shared by both forms, so these setters leave m_hasTransform
        // unchanged.
        m_angleInDegrees = angleInDegrees;
    }

    /** コンテンツの拡大・縮小率を取得します。*/
    public float contentScale() {
        return m_contentScale;
    }

    public void setContentScale(float contentScale) {
    	m_contentScale = contentScale;
    }

    /** 内容を含む配列オブジェクトを生成して返します。*/
    public List<Number> array() {
        // Affine form gives 8 numbers: the coefficients a, b, c, d, tx, ty, then angle and content
        // scale.
        if (m_hasTransform) {
        	final IOSUtil.CGAffineTransform transform = new IOSUtil.CGAffineTransform(m_transform);
			return IOSUtil.listWithObjects(new Number[]{transform.a, transform.b,
					transform.c, transform.d, transform.tx, transform.ty,
                    m_angleInDegrees, m_contentScale});
        } else {
            // Mirroring is packed into one code: 0 none, 1 Y only, 2 X only, 3 both; setArray
            // decodes it the same way.
            int flip = 0;
            if (m_isReversingX) {
            	if (m_isReversingY) {
            		flip = 3;
            	} else {
            		flip = 2;
            	}
            } else if (m_isReversingY) {
            	flip = 1;
            }
            // Rectangle form gives 7 numbers with the flip code last as a float, so the list
            // length tells setArray which form it holds.
            return IOSUtil.listWithObjects(new Number[]{m_translateX, m_translateY, m_scaleWidth, m_scaleHeight,
                                m_angleInDegrees, m_contentScale, (float)flip});
        }
    }

    /** 内容を配列オブジェクトから設定します。*/
    public void setArray(List<Number> arrayObj) {
        // Null, or a length other than 6, 7 or 8, is logged and leaves every field unchanged.
        if (arrayObj == null) {
            DrUtLogger.error(0, null);
        } else {
            switch (arrayObj.size()) {
            // Six numbers are the rectangle form without a flip code, so mirroring is cleared.
            case 6: {
                m_translateX = arrayObj.get(0).floatValue();
                m_translateY = arrayObj.get(1).floatValue();
                m_scaleWidth = arrayObj.get(2).floatValue();
                m_scaleHeight = arrayObj.get(3).floatValue();
                m_angleInDegrees = arrayObj.get(4).floatValue();
                m_contentScale = arrayObj.get(5).floatValue();
                m_isReversingX = false;
                m_isReversingY = false;
                m_hasTransform = false;
                break;
            }
            case 7: {
                m_translateX = arrayObj.get(0).floatValue();
                m_translateY = arrayObj.get(1).floatValue();
                m_scaleWidth = arrayObj.get(2).floatValue();
                m_scaleHeight = arrayObj.get(3).floatValue();
                m_angleInDegrees = arrayObj.get(4).floatValue();
                m_contentScale = arrayObj.get(5).floatValue();
                // intValue truncates, so the 2.0f written by array() reads back as 2.
                final int flip = arrayObj.get(6).intValue();
                switch (flip) {
                case 0:
                    m_isReversingX = false;
                    m_isReversingY = false;
                    break;
                case 1:
                    m_isReversingX = false;
                    m_isReversingY = true;
                    break;
                case 2:
                	m_isReversingX = true;
                    m_isReversingY = false;
                    break;
                case 3:
                    m_isReversingX = true;
                    m_isReversingY = true;
                    break;
                // An unknown code is logged and the mirroring flags keep their earlier values,
                // while the other six fields are already set.
                default:
                    DrUtLogger.error(1, null);
                    break;
                }
                m_hasTransform = false;
                break;
            }
            // Eight numbers are the affine form; the rectangle fields are left as they were.
            case 8: {
                final IOSUtil.CGAffineTransform transform = new IOSUtil.CGAffineTransform();
                transform.a = arrayObj.get(0).floatValue();
                transform.b = arrayObj.get(1).floatValue();
                transform.c = arrayObj.get(2).floatValue();
                transform.d = arrayObj.get(3).floatValue();
                transform.tx= arrayObj.get(4).floatValue();
                transform.ty= arrayObj.get(5).floatValue();
                // setTo is given m_transform, the matrix that transform() and array() read in
                // affine form.
                transform.setTo(m_transform);
                m_angleInDegrees = arrayObj.get(6).floatValue();
                m_contentScale = arrayObj.get(7).floatValue();
                m_hasTransform = true;
                break;
            }
            default:
                DrUtLogger.error(2, null);
                break;
            }
        }
    }

    /** 自身のコピーを生成して返します。*/
    @Override
    public DrUtVariation clone() {
        // The new object starts in affine form with defaults, and only the active form's fields
        // are copied, so the clone's other-form fields are defaults even where this object holds
        // older values.
        DrUtVariation clone = new DrUtVariation();
        /* コンテンツの変化量 */
        if (m_hasTransform) {
            clone.setTransform(m_transform);
        } else {
            clone.setTranslateX(m_translateX);
            clone.setTranslateY(m_translateY);
            clone.setScaleWidth(m_scaleWidth);
            clone.setScaleHeight(m_scaleHeight);
            clone.setIsReversingX(m_isReversingX);
            clone.setIsReversingY(m_isReversingY);
        }
        clone.setAngleInDegrees(m_angleInDegrees);
        clone.setContentScale(m_contentScale);
        return clone;
    }

    /** 自身の変化量を逆転した変化量を生成して返します。*/
    public DrUtVariation getInverse() {
        DrUtVariation inverse = new DrUtVariation();
        /* コンテンツの変化量 */
        if (m_hasTransform) {
            // The affine case is inverted by DrUtMathUtility and set as the new matrix.
            inverse.setTransform(DrUtMathUtility.inversionOfTransform(m_transform));
        } else {
            // Translations are negated and scales replaced by reciprocals. Example: translate (10,
            // -4) with scale 2 x 0.5 gives translate (-10, 4) with scale 0.5 x 2.
            inverse.setTranslateX(-m_translateX);
            inverse.setTranslateY(-m_translateY);

            // A zero scale is logged and the inverse keeps its default of 1 on that axis.
            if (m_scaleWidth != 0) {
                inverse.setScaleWidth(1/m_scaleWidth);

            } else {    // error
                DrUtLogger.error(0, null);
            }
            if (m_scaleHeight != 0) {
                inverse.setScaleHeight(1/m_scaleHeight);

            } else {    // error
                DrUtLogger.error(1, null);
            }

            // Mirroring is copied unchanged because flipping an axis twice restores it.
            inverse.setIsReversingX(m_isReversingX);
            inverse.setIsReversingY(m_isReversingY);
        }

        // Example: an angle of 30 is handed to adjustDegree as -30.
        inverse.setAngleInDegrees(DrUtMathUtility.adjustDegree(-m_angleInDegrees));

        // Example: content scale 4 gives 0.25; a zero content scale is logged and the inverse
        // keeps 1.
        if (m_contentScale != 0) {
            inverse.setContentScale(1/m_contentScale);

        } else {    // error
            DrUtLogger.error(2, null);
        }
        return inverse;
    }

    /** 全ての変化量をゼロ、拡大率を 1 にリセットします。*/
    private void reset() {
        // m_hasTransform is not touched here, so each init method sets it itself.
        m_transform.reset();
        m_translateX          = m_translateY       = 0;
        m_scaleWidth          = m_scaleHeight      = 1;
        m_isReversingX        = m_isReversingY     = false;
        m_angleInDegrees      = 0;
        m_contentScale        = 1;
    }
}
