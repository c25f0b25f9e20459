/*
 * Wraps a unit controller, built from a unit model kept inside the element model, as a movable,
 * resizable and rotatable drawing element. initWithTranslate_ asks the context to create the
 * controller. It merges the controller's scale, angle and rect with the given transform, then
 * builds m_framePath, the closed corner path that distanceToPoint_ and distanceToSegment_ use for
 * hit tests. Edits and transforms rebuild that path and, while the element is active, push rect,
 * angle and content scale back through context().notifyUnit. activate_ registers the controller
 * with the context, deactivate_ unregisters it, and destroy_ detaches child sprites and releases
 * it; static helpers build and check element models that carry the unit model.
 */
package com.zenvitec.un.draw2.module.element.unit;

import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.PathUtil;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;

/**
 * 部品エレメント
 */
public class DrUnitElement extends DrRectBaseElement
{
	// === static member =======================================================================

	/**
	 * エレメントモデルのプロパティ名：部品モデル
	 */
	public static final String  MODEL_PROPERTY_UNIT_MODEL                                       = "u";

	// === instance member =====================================================================

	/**
	 * 外観矩形のパス（当たり判定用）
	 */
	private Path                m_framePath;

	/**
	 * 部品Controller
	 */
	private NtUnitController    m_unit;

	// === override methods for class instance =================================================

	/* (Override) Element level common API
	 */
	@Override
	protected boolean repaintHighlightAlways_()
	{
		return false;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean isMovable_()
	{
		return true;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean isResizable_()
	{
		return true;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean isReversible_()
	{
		return true;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean isRotatable_()
	{
		return true;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean isErasable_()
	{
		// Erasing is refused for unit elements, while moving, resizing, reversing, rotating and
		// selecting are all allowed.
		return false;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean isSelectable_()
	{
		return true;
	}

	/* (Override) Unit Element
	 */
	@Override
	protected int coverCount_()
	{
		// Only one cover is reported, which is why coverAtIndex_ ignores its index and returns
		// bounds() every time.
		return 1;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected DrElementType type_()
	{
		return DrElementType.UNIT;
	}

	/* (Override) Unit Elementのためのカバー矩形は bounds をそのまま使用する。
	 */
	@Override
	protected RectEx coverAtIndex_(int coverIndex)
	{
		return bounds();
	}

	/* (Override) Unit Element
	 */
	@Override
	protected boolean noResizing_()
	{
		// With no controller these restriction flags read false, so an element without a unit
		// imposes no limits; with one, the controller's own flags decide. noResizingX_,
		// noResizingY_, noRotating_ and noFocusing_ follow the same pattern.
		return ( null != m_unit
				   ? DrAcUnit.noResizing(m_unit)
				   : false );
	}

	/* (Override) Unit Element
	 */
	@Override
	protected boolean noResizingX_()
	{
		return ( null != m_unit
				   ? DrAcUnit.noResizingX(m_unit)
				   : false );
	}

	/* (Override) Unit Element
	 */
	@Override
	protected boolean noResizingY_()
	{
		return ( null != m_unit
				   ? DrAcUnit.noResizingY(m_unit)
				   : false );
	}

	/* (Override) Unit Element
	 */
	@Override
	protected boolean noRotating_()
	{
		return ( null != m_unit
				   ? DrAcUnit.noRotating(m_unit)
				   : false );
	}

	/* (Override) Unit Element
	 */
	@Override
	protected boolean noFocusing_()
	{
		return ( null != m_unit
				   ? DrAcUnit.noFocusing(m_unit)
				   : false );
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean editWithContext_(DrEditContext editContext)
	{
		// 親クラスの結果に関わらず、フレームパスの更新と通知を行う
		super.editWithContext_(editContext);

		// The path is rebuilt from the current corners whatever the base class returned, so later
		// hit tests see the edited geometry; this override then always reports true.
		updateFramePath();

		if ( isActive() ) {
			// Only an active element pushes its rect, angle in radians and content scale to the
			// controller; an inactive one is brought back in line by activate_ when the rects
			// differ.
			context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
		}

		return true;
	}

	/* (Override) UnitElement level apis
	 */
	@Override
	protected void highlightWithContext_ (DrHighlightContext highlightContext)
	{
		super.highlightWithContext_(highlightContext);
	}

	/* (Override) Element level common api
	 */
	@Override
	protected float distanceToPoint_(PointF point, int coverIndex)
	{
		// 1. 内包
		if ( PathUtil.fillContainsPoint(m_framePath, point) ) {
			// A point inside the closed frame path counts as distance zero, even if it lies far
			// from every edge, such as the centre of a large frame.
			return 0.0f;
		}

		// 2. 外周の4辺との最短距離
		return Math.min(Math.min(DrUtPathUtility.getDistanceBetweenSegmentAndPoint(leftTop(), rightTop(), point),
								 DrUtPathUtility.getDistanceBetweenSegmentAndPoint(rightTop(), rightBottom(), point)),
						Math.min(DrUtPathUtility.getDistanceBetweenSegmentAndPoint(rightBottom(), leftBottom(), point),
								 DrUtPathUtility.getDistanceBetweenSegmentAndPoint(leftBottom(), leftTop(), point)));
	}

	/* (Override) Element level common api
	 */
	@Override
	protected float distanceToSegment_(PointF segmentFrom, PointF segmentTo, int coverIndex)
	{
		// 1. 内包（線分の端点のいずれか）
		if ( PathUtil.fillContainsPoint(m_framePath, segmentFrom) || PathUtil.fillContainsPoint(m_framePath, segmentTo) ) {
			// A segment counts as touching when either endpoint lies inside the frame; one that
			// crosses the frame with both endpoints outside falls through to the edge-to-segment
			// distances below.
			return 0.0f;
		}

		// 2. 外周の4線分と{segmentFrom,segmentTo}の最短距離
		return Math.min(Math.min(DrUtPathUtility.getDistanceBetweenSegments(leftTop(), rightTop(), segmentFrom, segmentTo),
								 DrUtPathUtility.getDistanceBetweenSegments(rightTop(), rightBottom(), segmentFrom, segmentTo)),
						Math.min(DrUtPathUtility.getDistanceBetweenSegments(rightBottom(), leftBottom(), segmentFrom, segmentTo),
								 DrUtPathUtility.getDistanceBetweenSegments(leftBottom(), leftTop(), segmentFrom, segmentTo)));
	}

	/* (Override) Element level common API
	 */
	@Override
	protected void destroy_()
	{
		// 子スプライトを外す
		if ( null != DrAcSprite.parent(sprite()) ) {
			// Child sprites are removed only while this element's sprite still has a parent.
			DrAcSprite.removeChildren(sprite());
		}

		// 部品Controllerが存在すれば破棄する。
		if ( null != m_unit ) {
			// dealloc中でなければコンテキストに破棄を依頼する
			if ( false == isDeallocating() ) {
				// While deallocating, the context is not asked to destroy the controller, but the
				// reference is dropped in both cases.
				context().destroyUnit(m_unit);
			}
			m_unit = null;
		}

		// After this, updateFramePath must not run, since it dereferences the path without a null
		// check.
		m_framePath = null;

		// The base teardown runs last, after the unit and the path have been released.
		super.destroy_();
	}

	/* (Override) Element level common API
	 */
	@Override
	protected boolean applyVariationWithTranslate_ (
		float translateX, float translateY,
		float scaleX, float scaleY,
		boolean isReversedX, boolean isReversedY,
		float angleInDegrees,
		float zoomScale)
	{
		// === 1.フレームパスの更新 =======================================================+
		updateFramePath();

		// === 2.状態通知 ================================================================+
		if ( isActive() ) {
			// The transform arguments are not read here; the path and the notification both use
			// the element's current corners, rect, angle and content scale.
			context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
		}

		return true;
	}

	/* (Override) UnitElement level apis
	 */
	@Override
	protected RectEx highlightRectWithContext_ (
		DrHighlightContext highlightContext,
		RectEx startRect,
		float startAngleRadians)
	{
		return super.highlightRectWithContext_(highlightContext, startRect, startAngleRadians);
	}

	@Override
	protected DrStSimplePenStyle highlightFrameStyle_()
	{
		// Built from the context's default unit frame style via cloneWithFamily(null), then given
		// a single fill colour, the highlight base colour.
		DrStSimplePenStyle style = (DrStSimplePenStyle)context().defaultUnitFrameStyle().cloneWithFamily(null);
		style.setFillColors(IOSUtil.listWithObjects(highlightBaseColor()));

		return style;
	}

	@Override
	protected float highlightFramePadding_()
	{
		// The padding around the highlight frame comes from the shared module settings, not from
		// the unit.
		return context().settings().unitFramePadding;
	}

	/**
	 * 部品エレメントの構築
	 * 
	 * モデルから部品Controllerを生成し、指定された変形量を適用する。
	 * 
	 * @return 常にtrue（部品の無いエレメントも正常として構築する）
	 * 
	 */
	@Override
	protected boolean initWithTranslate_ (
		float translateX, float translateY,
		float scaleX, float scaleY,
		boolean isReversedX, boolean isReversedY,
		float angleInDegrees,
		float zoomScale
		)
	{
		// The path is created before any unit lookup so it exists even for an element without a
		// unit, because editWithContext_ and applyVariationWithTranslate_ call updateFramePath
		// unconditionally.
		m_framePath = new Path();

		if ( null != model() ) {

			IModel unitModel = getUnitModelFromModel(model());

			// 部品モデルが無い場合は何もしない
			if ( null != unitModel ) {

				m_unit = context().createUnitByModel(unitModel);

				if ( null != m_unit ) {
					// Zoom multiplies the unit's own scale: zoomScale 2 and a unit content scale
					// of 1.5 give 3, and updateContentScale runs only when that differs from the
					// current value.
					float expectedUnitContentScale  = zoomScale * DrAcUnit.contentScale(m_unit);
					if ( expectedUnitContentScale != contentScale() ) {
						updateContentScale(expectedUnitContentScale);
					}

					// The given angle and the unit's angle are summed and passed through
					// adjustDegree before comparing; for example, 30 plus 20 gives 50.
					float expectedAngleInDegrees    = DrUtMathUtility.adjustDegree(angleInDegrees + DrAcUnit.angleInDegrees(m_unit));
					if ( expectedAngleInDegrees != angleInDegrees() ) {
						updateAngleInDegrees(expectedAngleInDegrees);
					}

					// The translation moves the origin, while the scale applies only to width and
					// height. For example, a unit rect (10, 20, 100, 50) with translate (5, 5) and
					// scale (2, 1) becomes (15, 25, 200, 50).
					RectEx expectedRect = DrAcUnit.rect(m_unit);
					{
						// 平行移動
						expectedRect.x += translateX;
						expectedRect.y += translateY;

						// 拡大縮小
						expectedRect.width  *= scaleX;
						expectedRect.height *= scaleY;
					}

					// 外観矩形更新
					if ( false == IOSUtil.CGRectEqualToRect(expectedRect, rect()) ) {
						// The comparison goes through CGRectEqualToRect rather than reference
						// equality, so an equal rect causes no update.
						updateRect(expectedRect);
					}

					// 変形が指定されている場合は部品Controllerに通知する
					if ( ( 0.0f != translateX  )
						|| ( 0.0f != translateY  )
						|| ( 1.0f != scaleX      )
						|| ( 1.0f != scaleY      )
						|| ( 0.0f != angleInDegrees      )
						|| ( 1.0f != zoomScale   ) ) {
						// The controller is notified only for a non-identity transform, judged by
						// exact float comparison; the angle tested here is the argument, not the
						// merged angle.
						context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
					}
				}
				else {
					// 部品Controllerの生成に失敗
					DrUtLogger.error(0, null);
				}
			}
		}

		// 部品が存在している場合だけフレームパスを用意
		if ( null != m_unit ) {
			// Without a unit the path stays empty, so hit tests then rely on the edge distances
			// alone.
			updateFramePath();
		}

		// 部品の無いエレメントも存在、正常値として構築可能とする。
		return true;
	}

	/* (Override) Element level common API
	 */
	@Override
	protected void repaint_()
	{
		if ( null != m_unit ) {
			// A unit without a sprite leaves nothing to attach, so repaint stops here.
			Sprite sprite = DrAcUnit.sprite(m_unit);
			if ( null == sprite ) {
				return;
			}

			// 部品のスプライトを自身のスプライトの子にする
			if ( DrAcSprite.parent(sprite) != sprite() ) {
				// The unit sprite is attached only when it is not already a child of this
				// element's sprite, so repeated repaints do not add it twice.
				DrAcSprite.addChild(sprite, sprite());
			}
		}
	}

	/* (Override) Element level common api
	 */
	@Override
	protected void activate_()
	{
		// Base activation runs first, then the unit is synced and registered.
		super.activate_();
		if ( null != m_unit ) {
			if ( false == IOSUtil.CGRectEqualToRect(rect(), DrAcUnit.rect(m_unit)) ) {
				// The notification is sent only when the rects differ; a difference in angle or
				// scale alone does not trigger it here.
				context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
			}

			// Registration follows the sync, so the context receives the controller after it holds
			// the element's current rect.
			context().registerUnit(m_unit);
		}
	}

	/* (Override) Element level common api
	 */
	@Override
	protected void deactivate_()
	{
		if ( null != m_unit ) {
			// Unregistering comes before base deactivation, mirroring the order used in activate_.
			context().unregisterUnit(m_unit);
		}

		super.deactivate_();
	}

	// === private methods for this class instance =============================================
	
	private void updateFramePath()
	{
		// Resetting first keeps old corners out; the path then runs leftTop, rightTop,
		// rightBottom, leftBottom and is closed back to leftTop.
		m_framePath.reset();

		m_framePath.moveTo(leftTop().x, leftTop().y);
		m_framePath.lineTo(rightTop().x, rightTop().y);
		m_framePath.lineTo(rightBottom().x, rightBottom().y);
		m_framePath.lineTo(leftBottom().x, leftBottom().y);
		m_framePath.close();
	}

	private static void saveUnitToModel(IModel element, NtUnitController unit)
	{
		// With no element model there is nowhere to store the unit, so the call does nothing.
		if ( null == element ) {
			// nothing to do.
			return;
		}

		// The controller's model is stored when one exists; otherwise the property is removed, so
		// the element model never keeps an unrelated unit model.
		if ( null != unit && null != DrAcUnit.model(unit) ) {
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_UNIT_MODEL, DrAcUnit.model(unit), element);
		}
		else {
			// 部品を持たない場合はプロパティを削除する。
			DrAcModel.removePropertyForName(MODEL_PROPERTY_UNIT_MODEL, element);
		}
	}

	// === public methods for this class instance ==============================================
	
	/**
	 * 部品Controllerを取得する
	 * 
	 * @return 部品Controller（破棄後はnull）          out parameter
	 *
	 */
	public NtUnitController unit()
	{
		// After destruction this logs and returns null, even though destroy_ has already cleared
		// m_unit.
		if ( isDestroyed() ) {
			// 破棄後はnull
			DrUtLogger.error(0, null);
			return null;
		}

		return m_unit;
	}

	/**
	 * 部品Controllerを更新する
	 * 
	 * @param unitController 置換部品Controller          in parameter
	 *
	 */
	public void setUnit(NtUnitController unitController)
	{
		// The guards run in order: destroyed, active, null and a failed checkUnit. Each one logs
		// and returns without changing anything.
		if ( isDestroyed() ) {
			DrUtLogger.error(0, null);
			return;
		}

		// アクティブ時にsetは出来ない。
		if ( isActive() ) {
			// Swapping while active would leave the old controller registered, since deactivate_
			// unregisters only the current m_unit.
			DrUtLogger.error(1, null);
			return;
		}

		// nullの設定は許可しない。
		if ( null == unitController ) {
			DrUtLogger.error(2, null);
			return;
		}

		if ( !DrAcUnit.checkUnit(unitController) ) {
			DrUtLogger.error(3, null);
			return;
		}

		// 同一の場合は何もしない。
		if ( unitController == m_unit ) {
			// Sameness is checked by reference, so an equal but distinct controller is still
			// assigned.
			return;
		}

		// === 代入 =================================================================+
		m_unit                			= unitController;

		// Unlike initWithTranslate_, scale and angle are taken from the controller directly, with
		// no zoom or transform applied.
		float expectedUnitScale         = DrAcUnit.contentScale(unitController);
		if ( expectedUnitScale != contentScale() ) {
			updateContentScale(expectedUnitScale);
		}

		float expectedAngleInDegrees    = DrAcUnit.angleInDegrees(m_unit);
		if ( expectedAngleInDegrees != angleInDegrees() ) {
			updateAngleInDegrees(expectedAngleInDegrees);
		}

		RectEx expectedRect = DrAcUnit.rect(m_unit);
		// 外観矩形更新
		if ( !IOSUtil.CGRectEqualToRect(expectedRect, rect()) ) {
			// The frame path is rebuilt only when the rect changes; a change of angle alone leaves
			// it as it was.
			updateRect(expectedRect);
			updateFramePath();
		}

		// === 保存 =================================================================================================+
		if ( null != model() ) {
			// The new unit is written back only when the element has a model.
			saveUnitToModel(model(), m_unit);
		}
	}

	public String unitId()
	{
		// Returns null when no unit is attached.
		return ( null != m_unit
				   ? DrAcUnit.unitId(m_unit)
				   : null );
	}

	public boolean isFocusable()
	{
		return ( null != m_unit
				   ? DrAcUnit.focusable(m_unit)
				   : false );
	}

	/**
	 * 外観矩形を設定する（部品エレメントではサポートしない）
	 * 
	 * @param rect 新たな外観矩形。                                                               in parameter
	 *
	 */
	@Override
	public void setRect(RectEx rect)
	{
		// 部品エレメントの矩形は部品Controllerから決まるため、直接の設定はエラーとする
		DrUtLogger.error(0, null);
	}

	// === method for model load, create ======================================================

	/**
	 * 部品エレメントモデルのフォーマットチェック
	 * 
	 * @param model チェック対象のモデル
	 * @return trueでモデルは部品エレメントであることを意味する
	 *
	 */
	public static boolean checkUnitElementModel(IModel model)
	{
		// The base rect-element format is checked first, then the stored element type must be
		// UNIT.
		if ( false == DrRectBaseElement.checkRectBaseElementModel(model) )                         { return false; };
		if ( getTypeFromModel(model) != DrElementType.UNIT )                                      { return false; };

		return true;
	}

	/**
	 * 部品エレメントモデルから部品モデル取得
	 * 
	 * @param elementModel チェック対象のモデル
	 * @return 非nilで部品モデル
	 *
	 */
	public static IModel getUnitModelFromModel(IModel elementModel)
	{
		if ( null == elementModel ) {
			return null;
		}

		// The stored property is returned as it is; initWithTranslate_ treats a null result as an
		// element without a unit.
		IModel unitModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_UNIT_MODEL, elementModel);

		return unitModel;
	}

	/**
	 * 部品エレメントモデルの空作成
	 * 
	 * @param family ファミリ                  in parameter
	 * @return 非nilで作成済みのモデル        out parameter
	 *
	 */
	public static IModel newEmptyUnitElementModelWithFamily(IModel family)
	{
		IModel model = DrRectBaseElement.newEmptyRectBaseElementModelWithFamily(family);

		// The element type is written under the property "T"; if the base creation fails, it is
		// only logged and null is returned.
		if ( null != model ) { DrAcModel.setIntPropertyForName("T", DrElementType.UNIT,     model); }
		else                 { DrUtLogger.error(0, null); }

		return model;
	}

	/**
	 * 部品エレメントモデルの作成
	 * 
	 * @param unitModel 部品モデル                                     in parameter
	 * @return 非nilで作成済み部品エレメントモデル                                                              out parameter
	 *
	 */
	public static IModel newUnitElementModelWithUnitModel(IModel unitModel)
	{
		// A null or invalid unit model is rejected with a log entry and a null result.
		if ( null == unitModel || false == DrAcModel.checkModel(unitModel) ) {
			DrUtLogger.error(0, null); return null;
		}

		IModel model = null;

		// The single-pass loop lets the break skip storing the unit model when element model
		// creation fails.
		do {
			// The unit model itself serves as the family of the new element model.
			model = newEmptyUnitElementModelWithFamily(unitModel);
			if ( null == model ) { DrUtLogger.error(1, null);     break; }

			// 部品モデルをエレメントモデルに格納する
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_UNIT_MODEL, unitModel, model);

		} while(false);

		return model;
	}

	/**
	 * 部品Element生成
	 * 
	 * @param family ファミリ                                                                       in parameter
	 * @param moduleContext モジュールのコンテキスト                                               in parameter
	 * @param paramContext 編集コンテキスト                                                        in parameter
	 * @return 構築されたElementを返す。                                                          out parameter
	 * 
	 */
	public static DrUnitElement newUnitElementWithFamily(IModel family, DrModuleContext moduleContext, DrEditContext paramContext)
	{
		DrUnitElement ret = null;
		IModel        model = null;

		if ( null != family ){
			// With a null family the model stays null and is still passed on to initWithModel.
			model = newEmptyUnitElementModelWithFamily(family);
		}

		// The result of initWithModel is cast back to this class before being returned.
		ret = (DrUnitElement)new DrUnitElement().initWithModel(model, moduleContext, paramContext);
		return ret;
	}
}
