/*
 * Keeps a drawing element defined by an array of points together with an accumulated affine
 * transform, and mirrors both into the element's model under short property keys. Edits arrive as
 * matrices: applyTransform moves the points, saves them and, when the context's
 * editWithVariationAlways flag is set, folds the matrix into m_transform, which is written as six
 * components that are dropped when they match identity. A model can be edited before an element
 * exists through preEditWithContext, which accumulates a pre-edit transform, angle and scale in
 * the model. initWithEditContext_ later takes that transform once, applies it to the points and
 * passes the combined totals to the initWithTransform_ hook. Subclasses return true from
 * applyPoints_ or applyVariationWithTransform_ to have covers rebuilt and the element repainted.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public class DrPointsBaseElement extends DrElement {
	
	// ------------------------------------------------------------------------------------------------------------------------------
	// * public メソッド
	// ------------------------------------------------------------------------------------------------------------------------------
	public PointArray points()
	{
		// After destroy_ the element has no usable state, so each of these accessors logs and
		// returns null instead.
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		return m_points; 
	}
	public void setPoints(PointArray points)
	{
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		// updatePoints stores the array and mirrors it to the model; applyPoints_ is the subclass
		// hook, and only its true result triggers the cover and repaint work.
		updatePoints(points);
        if (applyPoints_()) {
        	//ヒット領域,保持
        	if (isActive()) {
        		// Only active elements rebuild their hit covers and repaint; inactive ones just
        		// keep the new points.
        		updateCovers();
        		repaint_();
        	}
        }
	}
	public Matrix transform()
	{
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		// Returns the live matrix, not a copy, so changes by the caller alter the element's
		// transform without going through updateTransform or the model.
		return m_transform; 
	}
	public Matrix inversion()
	{
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		// The inverse is computed anew on each call from the current m_transform.
		return DrUtMathUtility.inversionOfTransform(m_transform); 
	}
	// 変形を適用し、角度・拡大率・座標を更新する
	public void applyVariationWithTransform(Matrix transform, float angleInDegrees, float contentScale)
	{
		// 0以下のCONTENT_SCALEは許容しない
        if (contentScale <= 0) {
            // A zero factor would collapse the accumulated contentScale and a negative one would
            // flip its sign, so the whole call is rejected before any state changes.
            DrUtLogger.error(0, null);
            return;
        }
		// 変形情報更新
		if (angleInDegrees != 0) {
			// Angles accumulate by addition (30 then 15 gives 45) and scales by multiplication (2
			// then 1.5 gives 3); the neutral values 0 and 1 skip the update.
			updateAngleInDegrees(angleInDegrees() + angleInDegrees);
		}
		if (contentScale != 1) {
			updateContentScale(contentScale() * contentScale);
		}
		// An identity matrix would leave the points unchanged, so the point transform and its
		// model write are skipped.
		if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
			applyTransform(transform);
		}
		// 形を変える
		if (applyVariationWithTransform_(transform, angleInDegrees, contentScale)) {
	    	//ヒット領域,保持
	        if (isActive()) {
	    		updateCovers();
	    		repaint_();
	        }
		}
	}
	/**
	 * Passing null makes Matrix.set reset m_transform to identity when updateTransform proceeds,
	 * and saveTransform then removes the six transform keys; nothing happens when
	 * editWithVariationAlways is off.
	 */
	public void clearVariation()
	{
		// 変形情報のクリア
    	updateTransform(null);
    }
	// プロパティの更新(コンテキスト内操作)
	public void updatePoints(PointArray points)
	{
		// 座標配列
    	if (points == null || !DrAcPointArray.checkPointArray(points)) {
    		// Null or invalid arrays are logged and ignored, leaving m_points and the model
    		// untouched.
    		DrUtLogger.error(0, null);
    		return;
    	}
    	// バックアップ
		m_points = points;
        if (model() != null) {
        	savePointsToModel(model(), m_points);
		}
	}
	protected void updateTransform(Matrix transform)
	{
		// The accumulated transform is tracked only when the context asks for it; otherwise
		// m_transform stays as it was.
		if (!context().editWithVariationAlways()) {
    		return;
    	}
    	// Skipping equal matrices avoids rewriting the same six model keys.
    	if (IOSUtil.CGAffineTransformEqualToTransform(m_transform, transform)) {
    		return;
    	}
    	// バックアップ
		m_transform.set(transform);
        if (model() != null) {
        	saveTransform();
		}
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------
	// * protected メソッド
	// ------------------------------------------------------------------------------------------------------------------------------
	protected boolean initWithEditContext_(DrEditContext editContext)
	{
		// Reset first so m_transform is identity unless the model's stored transform is loaded
		// into it below.
		m_transform.reset();
		// Collects the pre-edit matrix and the edit context's matrix; it stays identity when
		// neither applies.
		Matrix transform = new Matrix();
		if (model() != null) {
			m_points = getPointsFromModel(model());
			if (context().editWithVariationAlways()) {
				checkTransformFromModel(model(), m_transform);
			}
			// 事前編集の変形を取り出し、モデルからは消す
			if (wasPreEdited()) {
				// Once taken, the pre-edit transform is removed from the model so it is applied to
				// the points only once.
				transform = getPreEditTransformFromModel(model());
				if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
					savePreEditTransformToModel(model(), null);
				}
			}
		}
		if (m_points != null) {
			// postConcat places the edit context's matrix after the pre-edit one: a pre-edit
			// translate of (10,0) followed by an edit scale of 2 moves a point at (0,0) to (20,0).
			if (editContext != null && !IOSUtil.CGAffineTransformIsIdentity(editContext.transform())) {
				transform.postConcat(editContext.transform());
			}
		} else {
			// With no stored points there is nothing to transform, so the element starts with an
			// empty array and the combined matrix is discarded.
			m_points = DrAcPointArray.newPointArray();
			transform.reset();
		}
		if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
			// The same matrix moves the points and is folded into m_transform, so the model
			// records both the moved points and the cumulative variation.
			DrAcPointArray.applyTransform(transform, m_points);
			if (model() != null) {
				savePointsToModel(model(), m_points);
			}
			if (context().editWithVariationAlways()) {
				updateTransform(IOSUtil.CGAffineTransformConcat(m_transform, transform));
			}
		}
		float preEditAngleInDegrees = preEditAngleInDegrees();
		// Totals combine the model's pre-edit values with the edit context's: an angle of 350 + 20
		// = 370 is passed through adjustDegree, while scales multiply, e.g. 2 × 0.5 = 1.
		float angleInDegrees = editContext != null
				? DrUtMathUtility.adjustDegree(preEditAngleInDegrees + editContext.angleInDegrees())
				: preEditAngleInDegrees;
		float preEditContentScale = preEditContentScale();
		float contentScale = editContext != null ? preEditContentScale * editContext.contentScale() : preEditContentScale;
		// A false result from the subclass hook fails the whole initialization; the point and
		// model changes made above stay in place.
		if (!initWithTransform_(transform, angleInDegrees, contentScale)) {
			DrUtLogger.error(0, null);
			return false;
		}
		return true;
	}
	// サブクラスでoverrideしてください
	protected DrElementType type_()
	{
		return super.type_();
	}
	protected DrElementBaseType baseType_()
	{
		// Fixed to POINTS, the base type that checkPointsBaseElementModel requires.
		return DrElementBaseType.POINTS;
	}
	protected RectEx bounds_()
	{                      
		// Bounds come from the stored points, to which applied transforms are written directly.
		return DrUtMathUtility.boundsOfPoints(m_points);
	}
	protected float minScale_()
	{
		// The stricter of the two axis minimums wins, e.g. 0.2 for X and 0.5 for Y gives 0.5.
		return Math.max(minScaleX_(), minScaleY_());
	}
	protected float minScaleX_()
	{
		return super.minScaleX_();
	}
	protected float minScaleY_()
	{
		return super.minScaleY_();
	}
	protected int coverCount_()
	{
		return super.coverCount_();
	}                                          
	protected RectEx coverAtIndex_(int i)
	{
		return super.coverAtIndex_(i);
	}
	protected boolean repaintHighlightAlways_()
	{
		return super.repaintHighlightAlways_();
	}
	protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
	{
		// The default accepts any initial transform; a subclass returning false makes
		// initWithEditContext_ fail.
		return true; // YESを返す
	}
	// 選択可能/不可能
	protected boolean isSelectable_()
	{
		return super.isSelectable_();
	}
	protected boolean isMovable_()
	{   
		return super.isMovable_();
	}
	protected boolean isResizable_()
	{
		return super.isResizable_();
	}
	protected boolean isReversible_()
	{
		return super.isReversible_();
	}
	protected boolean isRotatable_()
	{
		return super.isRotatable_();
	}
	protected boolean isErasable_()
	{
		return super.isErasable_();
	}
	// エディット処理層クラスで実装させる場合にoverrideしてください
	protected boolean editWithContext_(DrEditContext editContext)
	{
        // All four geometric edit types reduce to applying the context's matrix to the points;
        // EDIT_EXTRA_HANDLE changes nothing here, and any other type is logged. Every branch ends
        // by returning false.
        switch(editContext.editType())
        {
        	case TRANSLATE:
        	case RESIZE:
        	case SCALE:
        	case ROTATE:
        	{        		
                applyTransform(editContext.transform());
                break;
        	}
            case EDIT_EXTRA_HANDLE:
            {
            	// 何もしない
                break;
            }
        	default:
        	{
                DrUtLogger.error(0, null);
                return false;
        	}
        }
		return false;
	}
	protected int samplePointCount_()
	{
        // At most one sample point is reported: 1 for a non-empty array, 0 otherwise.
        return DrAcPointArray.count(m_points) > 0 ? 1 : 0;
	}
	protected PointF samplePointAtIndex_(int i)
	{
        // The index is ignored and the first point returned whenever points exist; with none, the
        // superclass answers.
        return DrAcPointArray.count(m_points) > 0 ? DrAcPointArray.pointAtIndex(0, m_points) : super.samplePointAtIndex_(i);
	}
	protected boolean applyPoints_()
	{
		// Returning false means setPoints neither rebuilds covers nor repaints; subclasses return
		// true to get that.
		return false; // NOを返す
	}
	protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
	{
		// Returning false means applyVariationWithTransform skips the cover rebuild and repaint.
		return false; // NOを返す
	}
	protected void destroy_()
	{
		// Points are released before the superclass teardown runs.
		m_points = null;
		super.destroy_();
	}
	// クラスメソッド
	protected static boolean checkPointsBaseElementModel(IModel model)
	{
		// Both the general element checks and the POINTS base type must pass.
		return checkElementModel(model) && getBaseTypeFromModel(model) == DrElementBaseType.POINTS;
	}
	static PointArray getPointsFromModel(IModel model)
	{
		// A null model yields null points, which initWithEditContext_ replaces with an empty
		// array.
		if (model == null) return null;
		return DrAcModel.pointArrayPropertyForName(MODEL_PROPERTY_POINTS, model);
	}
	public static Matrix getTransformFromModel(IModel model)
	{
		// nil許容
		if (model == null) {
			// A null model yields the identity constant itself rather than a new matrix, so the
			// result should not be modified.
			return IOSUtil.CGAffineTransformIdentity;
		}
		Matrix transform = new Matrix();
		// Missing keys default to identity components, so a model without transform keys gives
		// identity.
		checkTransformFromModel(model, transform); 
		return transform;
	}
	static Matrix getPreEditTransformFromModel(IModel model)
	{
		// nil許容
		if (model == null) {
			// Same null handling as getTransformFromModel, here over the pre-edit keys.
			return IOSUtil.CGAffineTransformIdentity;
		}
		Matrix transform = new Matrix();
		checkPreEditTransformFromModel(model, transform); 
		return transform;
	}
	protected static IModel newEmptyPointsBaseElementModelWithFamily(IModel family)
	{
		IModel model = newEmptyElementModelWithFamily(family);
        if (model != null) {
        	// Marks the new model's base type as POINTS under key B; a null model from the
        	// superclass factory is logged and returned as null.
        	DrAcModel.setIntPropertyForName("B", DrElementBaseType.POINTS, model);
        } else {
        	DrUtLogger.error(0, null);
        }
        return model;
	}
	public static void preEditWithContext(DrEditContext editContext, IModel model)
	{
		// The error codes 0, 1 and 2 separate a wrong model, a null context and an unsupported
		// edit type.
		if (!checkPointsBaseElementModel(model)) {
			DrUtLogger.error(0, null);
			return;
		}
		// 引数チェック
        if (editContext == null) {
            DrUtLogger.error(1, null);
            return;
        }
        // With an identity matrix nothing is recorded at all, including the angle and scale.
        if (IOSUtil.CGAffineTransformIsIdentity(editContext.transform())) {
            return;
        }
        // 編集中のプロパティ変更チェック
        switch(editContext.editType())
        {
        	case TRANSLATE:
        	{        		
        		// Each edit type is dropped without error when the model forbids it; a reversing
        		// resize or scale also needs the reversible flag.
        		if (!getIsMovableFromModel(model)) {
                    return;
                }
        		break;
        	}
        	case RESIZE:
        	case SCALE:
        	{        		
        		if (!getIsResizableFromModel(model)) {
                    return;
                }
                if (!getIsReversibleFromModel(model) && editContext.isReverse()) {
                    return;
                }
        		break;
        	}
        	case ROTATE:
        	{        		
        		if (!getIsRotatableFromModel(model)) {
                    return;
                }
        		break;
        	}
        	default:
        	{
                DrUtLogger.error(2, null);
        		return;
        	}
        }
        // プロパティ変更
        savePreEditTransformToModel(model, IOSUtil.CGAffineTransformConcat(getPreEditTransformFromModel(model), editContext.transform()));
        // Angle and scale are forwarded only when non-neutral, that is, not 0 and not 1.
        if (editContext.angleInDegrees() != 0) {
        	DrElement.applyPreEditAngleInDegreesToModel(model, editContext.angleInDegrees());
        }
        if (editContext.contentScale() != 1) {
        	DrElement.applyPreEditContentScaleToModel(model, editContext.contentScale());
        }
        // The flag tells initWithEditContext_ to read the pre-edit transform.
        applyWasPreEditedToModel(model, true);
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------
	// * パッケージ内メソッド
	// ------------------------------------------------------------------------------------------------------------------------------
	void applyTransform(Matrix transform)
	{
    	// 座標系変換
		DrAcPointArray.applyTransform(transform, m_points);
        // The points are transformed before being written, so the model receives the moved
        // coordinates.
        if (model() != null) {
        	savePointsToModel(model(), m_points);
		}
    	// 変形情報の結合
        if (context().editWithVariationAlways()) {
        	// Folding happens only under editWithVariationAlways; otherwise the points move but no
        	// cumulative variation is kept.
        	updateTransform(IOSUtil.CGAffineTransformConcat(m_transform, transform));
        }
	}
	/**
	 * Mirrors m_transform into the model; it has no identity shortcut like saveTransformToModel,
	 * but the per-component checks give the same result for identity.
	 */
	void saveTransform()
	{
		if (model() == null) return;
    	// Components follow the a, b, c, d, tx, ty layout, where identity is a = d = 1 and the
    	// rest 0.
    	IOSUtil.CGAffineTransform t = new IOSUtil.CGAffineTransform(m_transform);
    	// Only non-identity components are stored: a pure translation by (10, 5) writes just TX
    	// and TY and removes the other four keys.
    	if (t.a != 1) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_A, t.a, model());
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_A, model());
    	}
    	if (t.b != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_B, t.b, model());
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_B, model());
    	}
    	if (t.c != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_C, t.c, model());
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_C, model());
    	}
    	if (t.d != 1) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_D, t.d, model());
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_D, model());
    	}
    	if (t.tx != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TX, t.tx, model());
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TX, model());
    	}
    	if (t.ty != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TY, t.ty, model());
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TY, model());
    	}
	}
	static void checkTransformFromModel(IModel model, Matrix transform)
	{
		if (model == null) return;
    	// Overwrites the given matrix in place; a null model leaves it untouched, and each missing
    	// key falls back to its identity value.
    	transform.set(IOSUtil.CGAffineTransformMake(
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_A, 1, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_B, 0, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_C, 0, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_D, 1, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_TX, 0, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_TY, 0, model)));
	}
	static void checkPreEditTransformFromModel(IModel model, Matrix transform)
	{
		if (model == null) return;
    	// Same read as checkTransformFromModel but over the pre-edit keys, which are kept apart
    	// from the accumulated transform keys.
    	transform.set(IOSUtil.CGAffineTransformMake(
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, 1, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, 0, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, 0, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, 1, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, 0, model),
    			DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, 0, model)));
	}
	static void savePointsToModel(IModel model, PointArray points)
	{
		if (model == null) return;
        // A null or empty array removes the points key instead of storing an empty value.
        if (points != null && DrAcPointArray.count(points) > 0) {
        	DrAcModel.setPointArrayPropertyForName(MODEL_PROPERTY_POINTS, points, model);
        } else {
        	DrAcModel.removePropertyForName(MODEL_PROPERTY_POINTS, model);
        }
	}
	static void saveTransformToModel(IModel model, Matrix transform)
	{
		if (model == null) return;
		// 単位行列は削除
        if (IOSUtil.CGAffineTransformIsIdentity(transform)) {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_A, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_B, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_C, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_D, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TX, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TY, model);
            return;
        }
    	IOSUtil.CGAffineTransform t = new IOSUtil.CGAffineTransform(transform);
    	if (t.a != 1) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_A, t.a, model);
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_A, model);
    	}
    	if (t.b != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_B, t.b, model);
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_B, model);
    	}
    	if (t.c != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_C, t.c, model);
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_C, model);
    	}
    	if (t.d != 1) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_D, t.d, model);
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_D, model);
    	}
    	if (t.tx != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TX, t.tx, model);
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TX, model);
    	}
    	if (t.ty != 0) {
    		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TY, t.ty, model);
    	} else {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TY, model);
    	}
	}
	static void savePreEditTransformToModel(IModel model, Matrix transform)
	{
		if (model == null) return;
		// 単位行列は削除
        if (IOSUtil.CGAffineTransformIsIdentity(transform)) {
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, model);
    		DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, model);
            return;
        }
		IOSUtil.CGAffineTransform t = new IOSUtil.CGAffineTransform(transform);
		if (t.a != 1) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, t.a, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, model);
		}
		if (t.b != 0) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, t.b, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, model);
		}
		if (t.c != 0) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, t.c, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, model);
		}
		if (t.d != 1) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, t.d, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, model);
		}
		if (t.tx != 0) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, t.tx, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, model);
		}
		if (t.ty != 0) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, t.ty, model);
		} else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, model);
		}
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------
	// * private property
	// ------------------------------------------------------------------------------------------------------------------------------
	private PointArray m_points;
	/**
	 * Final and changed only in place through reset and set, so the matrix handed out by
	 * transform() stays the element's own.
	 */
	private final Matrix m_transform = new Matrix();
    /**
     * Model keys: P holds the points, the T-prefixed keys the accumulated transform, and PA to PY
     * the pending pre-edit transform.
     */
    static protected final String MODEL_PROPERTY_POINTS = "P";
    static protected final String MODEL_PROPERTY_TRANSFORM_A = "TA";
    static protected final String MODEL_PROPERTY_TRANSFORM_B = "TB";
    static protected final String MODEL_PROPERTY_TRANSFORM_C = "TC";
    static protected final String MODEL_PROPERTY_TRANSFORM_D = "TD";
    static protected final String MODEL_PROPERTY_TRANSFORM_TX = "TX";
    static protected final String MODEL_PROPERTY_TRANSFORM_TY = "TY";
    static protected final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A = "PA";
    static protected final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B = "PB";
    static protected final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C = "PC";
    static protected final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D = "PD";
    static protected final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX = "PX";
    static protected final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY = "PY";
}
