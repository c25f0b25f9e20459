/*
 * Draws and edits an arrow built from line and quadratic-curve sub-paths stored in the inherited
 * point array, with optional start and end heads. A flat path-information list of (type, first
 * point index) pairs splits the points into sub-paths. updatePathAndRects turns points and that
 * list into the stroke path, one cover rect per sub-path, the adjusted line width and the head
 * paths, and updateBounds then unions these into the element bounds. Edits, transforms and handle
 * drags change the points, then rebuild path, bounds, covers and extra handles in that order, and
 * persist path information, pen style and handle enablement to the model.
 */
package com.zenvitec.un.draw2.module.element.arrow;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.arrow.DrUtArrowUtility;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base arrow element. The protected hooks near the end (arrowType_, extraHandle*, applyTransform_,
 * applyPaths_ and the others) return neutral defaults here, so this class alone has no extra
 * handles and no transform behaviour. It also serves as owner of its rubber-band handles. During
 * collaboration, points, path information and model replacements are kept as command extra data
 * under per-element names, so an element of unknown arrow type can take over a change it cannot
 * compute.
 */
public class DrArrowElement extends DrPointsBaseElement implements DrOvRubberBandHandleOwner {
	//////////[Subclass-Definitions]//////////

	public static enum DrArrowPathType implements EnumUtil.UnordinalEnum {
		/**
		 * The int values are what the path-information list stores; EnumUtil.enumOf maps any
		 * unrecognised stored int back to NONE, which every switch below treats as an error case.
		 */
		NONE(-1),
		LINE(0),			// start-point, end-point
		QUAD_CURVE(1),		// start-point, control-point, end-point

		;
		public int intValue() { return _value; }
		private DrArrowPathType(int value) { _value = value; }
		private final int _value;
	};


	//////////[Constants]//////////

	private final static String EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN = "EU!";
	/**
	 * Marker written under the edited-by-unknown name. applyVariationWithTransform_ only switches
	 * a known-type element to applyPaths_ when the stored value is a String equal to this marker.
	 */
	private final static String EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN = "U";

	/**
	 * Each prefix is joined with the element id string to give a per-element extra-data name. The
	 * names are built in setUid, or on first use by the extraDataNameFor accessors.
	 */
	private final static String EXTRA_DATA_NAME_PREFIX_POINTS = "EP!";
	private final static String EXTRA_DATA_NAME_PREFIX_PATH_INFORMATION = "EI!";
	private final static String EXTRA_DATA_NAME_PREFIX_REPLACEMENTS = "ER!";

	/**
	 * Model keys for arrow properties. The arrow-type key is protected so subclasses can write it;
	 * getArrowTypeFromModel reads it with UNKNOWN as the default.
	 */
	protected final static String MODEL_PROPERTY_ARROW_TYPE = "a";

	private final static String MODEL_PROPERTY_PATH_INFORMATION = "i";
	private final static String MODEL_PROPERTY_PEN_STYLE = "p";
	private final static String MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT = "e";

	/**
	 * Model type given to both replacement models created in beginRegistrationOfReplacements.
	 */
	private final static String EXTRA_DATA_MODEL_TYPE_REPLACEMENTS = "R";


	//////////[Variables]//////////

	private boolean m_isUnknown;
	/**
	 * Set once in initWithTransform_ from DrElement.checkNecessityOfForwardCompatibilityOfElement.
	 * Together with a known arrow type and a non-null model, it gates storing points and path
	 * information as extra data.
	 */
	private boolean m_necessityOfForwardCompatibility;
	/**
	 * True only between beginRegistrationOfReplacements and endRegistrationOfReplacements, and
	 * only when that gate also allows extra data; registerReplacementOfModelPropertyForName
	 * refuses every call outside that window.
	 */
	private boolean m_canRegisterReplacementsOfModel;
	/**
	 * Cached per-element extra-data names. They are nulled when the uid becomes null or the
	 * element is destroyed, and rebuilt on demand.
	 */
	private String m_extraDataNameForEditedByUnknown;
	private String m_extraDataNameForPoints;
	private String m_extraDataNameForPathInformation;
	private String m_extraDataNameForReplacements;

	/**
	 * Flat list of pairs: entry 2i is the DrArrowPathType int of sub-path i, and entry 2i+1 is the
	 * index of its first point in points(). A sub-path owns the points up to the next pair's start
	 * index, or to the end of the point array for the last pair. For example, [0,0, 1,2] with 5
	 * points is a line on points 0–1 and a quad curve on points 2–4.
	 */
	private List<Number> m_pathInformation;
	/**
	 * One bounding rect per drawn sub-path, in sub-path order. These are the first covers, and the
	 * head covers follow them.
	 */
	private Object m_pathRects;		// DrAcRectArray
	/**
	 * All sub-paths stroked as a single path. An empty path means nothing was built; drawing,
	 * highlighting and the head-bounds work are then skipped.
	 */
	private Path m_bezierPath;

	private DrStArrowPenStyle m_penStyle;
	/**
	 * Defaults to true when no model value exists; only false is written to the model.
	 */
	private boolean m_extraHandlesEnablement;

	/**
	 * Id of the complex object on the highlight layer, or -1 when there is none.
	 * m_highlightOverlayId records the overlay that owns it, so deactivate_ can remove the object
	 * there.
	 */
	private int m_highlightId;
	private int m_highlightOverlayId;
	/**
	 * Snapshot taken on a highlight ADD: pen width, pen alpha, display zoom, a cloned pen style
	 * and both head types. Later REPAINT and EDIT passes reuse this snapshot rather than the live
	 * pen style.
	 */
	private float m_highlightLineWidth;
	private float m_highlightLineAlpha;
	private float m_highlightDisplayZoom;
	private DrStArrowPenStyle m_highlightPenStyle;
	private DrStArrowPenStyle.DrStArrowHeadType m_highlightStartHeadType;
	private DrStArrowPenStyle.DrStArrowHeadType m_highlightEndHeadType;

	/**
	 * Line width returned by adjustLineWidthWithTransform_ for an identity transform and scale 1.
	 * It is used for stroking, head sizing, the bounds and cover inset, and the distance tests.
	 */
	private float m_adjustedLineWidth;

	/**
	 * Head outlines built from the head points. An empty head path is read everywhere as no head:
	 * it adds no cover and no bounds, and it is not drawn or highlighted.
	 */
	private Path m_startHeadPath;
	private Path m_endHeadPath;
	private PointArray m_startHeadPoints;
	private PointArray m_endHeadPoints;
	/**
	 * Tip and the two direction points of each head. They are reset to positive infinity before
	 * every rebuild; the tips feed arrowAngle_, and the direction points feed highlight previews.
	 */
	private final PointF m_startHeadTip = new PointF();
	private final PointF m_startHeadPoint1 = new PointF();
	private final PointF m_startHeadPoint2 = new PointF();
	private final PointF m_endHeadTip = new PointF();
	private final PointF m_endHeadPoint1 = new PointF();
	private final PointF m_endHeadPoint2 = new PointF();

	/**
	 * Element bounds, plus the bounds of each head; the head bounds double as the head covers in
	 * coverAtIndex_.
	 */
	private final RectEx m_bounds = new RectEx();
	private final RectEx m_startHeadBounds = new RectEx();
	private final RectEx m_endHeadBounds = new RectEx();

	/**
	 * Models that collect forward and reverse replacement properties during one registration
	 * window; they are null outside it.
	 */
	private IModel m_replacements;
	private IModel m_reverseReplacements;

	/**
	 * Handles built by updateExtraHandles. Each handle's uid equals its index in this list, which
	 * every handle callback below relies on.
	 */
	private ArrayList<DrOvRubberBandHandle> m_extraHandles;


	//////////[Accessors]//////////

	public DrArrowType arrowType() {
		// Every public accessor first rejects a destroyed element, logs, and returns a neutral
		// value instead of touching released fields.
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return DrArrowType.NONE;
		}

		return this.arrowType_();
	}

	public DrStArrowPenStyle penStyle() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}

		return m_penStyle;
	}

	public void setPenStyle(DrStArrowPenStyle penStyle) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}

		// updatePenStyle returns false when the effective style did not change, so no rebuild
		// happens.
		if(! updatePenStyle(penStyle)) {
			return;
		}

		// Head size depends on the pen width and head ratio, so the path and heads are rebuilt
		// before the bounds. Covers and repaint follow only when the element is active.
		this.updatePathAndRects();
		this.updateBounds();

		if(this.extraHandleCount_() > 0) {
			this.updateExtraHandles();
		}

		if(this.isActive()) {
			this.updateCovers();
			this.repaint_();
		}
	}

	public float arrowAngle() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return 0.0f;
		}

		return this.arrowAngle_();
	}

	@Override
	public void setUid(DrUtId uid) {
		// After the base id is set, the four extra-data names are rebuilt from the new id. For a
		// null id they are cleared, and the lazy accessors rebuild them later.
		super.setUid(uid);

		if(this.uid() != null) {
			m_extraDataNameForEditedByUnknown = EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN.concat(DrUtIdGenerator.stringFromId(this.uid()));
			m_extraDataNameForPoints = EXTRA_DATA_NAME_PREFIX_POINTS.concat(DrUtIdGenerator.stringFromId(this.uid()));
			m_extraDataNameForPathInformation = EXTRA_DATA_NAME_PREFIX_PATH_INFORMATION.concat(DrUtIdGenerator.stringFromId(this.uid()));
			m_extraDataNameForReplacements = EXTRA_DATA_NAME_PREFIX_REPLACEMENTS.concat(DrUtIdGenerator.stringFromId(this.uid()));
		}
		else {
			m_extraDataNameForEditedByUnknown = null;
			m_extraDataNameForPoints = null;
			m_extraDataNameForPathInformation = null;
			m_extraDataNameForReplacements = null;
		}
	}


	//////////[Overrides]//////////

	@Override
	public int getHandleCount() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return 0;
		}

		int handleCount = 0;

		// Handles count only while enabled, so a disabled element reports zero handles even when
		// m_extraHandles holds some.
		if(m_extraHandlesEnablement && m_extraHandles != null) {
			handleCount = m_extraHandles.size();
		}

		return handleCount;
	}

	@Override
	public DrOvRubberBandHandle getHandleAtIndex(int handleIndex) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}

		if(m_extraHandles == null) {
			return null;
		}
		else if(handleIndex >= m_extraHandles.size()) {
			return null;
		}

		return m_extraHandles.get(handleIndex);
	}

	@Override
	public int getIndexOfHandle(DrOvRubberBandHandle handle) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return -1;
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return -1;
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(2, null);
			return -1;
		}

		// The handle uid is its list index, set in updateExtraHandles. The identity check rejects
		// a handle left over from an earlier rebuild that happens to carry the same index.
		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(3, null);
			return -1;
		}
		else if(m_extraHandles.get(handleIndex) != handle) {
			return -1;
		}

		return handleIndex;
	}

	@Override
	public Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return null;
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(2, null);
			return null;
		}

		// The uid is validated as an index, then the subclass hook supplies the variation; the
		// base hook returns null.
		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(3, null);
			return null;
		}

		return this.extraHandleVariationAtIndex_(handleIndex);
	}

	@Override
	public Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle, PointF centerPoint) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return null;
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(2, null);
			return null;
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(3, null);
			return null;
		}

		return this.extraHandleVariationAtIndex_(handleIndex, centerPoint);
	}

	@Override
	public void setVariationOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return;
		}
		else if(variation == null) {
			DrUtLogger.error(2, null);
			return;
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(3, null);
			return;
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(4, null);
			return;
		}

		DrCommandManager commandManager = this.context().commandManager();
		// Before-and-after snapshots of the points and path information are kept only for a
		// known-type element that needs forward compatibility, has a model, and belongs to a
		// command manager that will send collaboration data directly or indirectly.
		boolean canStoreExtraDataOfPointsAndPathInformation = (! m_isUnknown && m_necessityOfForwardCompatibility && (commandManager.willSendCollaborationData() || commandManager.willSendCollaborationDataIndirectly()) && this.model() != null );

		if(canStoreExtraDataOfPointsAndPathInformation) {
			// The state before the change is stored with the flag true, as fresh copies of the
			// points and path information.
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(this.points()), true, true);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), true, true);
		}

		// Opens the replacement window, so model replacements that the subclass registers while
		// applying the variation are captured and stored as extra data in
		// endRegistrationOfReplacements.
		this.beginRegistrationOfReplacements();

		// A rebuild follows only when the subclass reports that the variation changed the shape.
		// Points are pushed to the model after the path rebuild, and handles are rebuilt because
		// their positions move.
		if(setExtraHandleVariation_(variation, handleIndex)) {
			this.updatePathAndRects();
			this.updateBounds();

			if(this.model() != null) {
				this.updatePoints(this.points());
			}

			this.updateExtraHandles();

			if(this.isActive()) {
				this.updateCovers();
				this.repaint_();
			}
		}

		this.endRegistrationOfReplacements();

		if(canStoreExtraDataOfPointsAndPathInformation) {
			// The state after the change is stored with the flag false, once the replacements have
			// been stored.
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(this.points()), false, true);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), false, true);
		}
	}

	@Override
	public boolean applyUnknownVariation(Map<String, Number> variation) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return false;
		}

		// Only unknown-type elements go on. Instead of computing the variation, they read back the
		// points, path information and replacements stored as extra data under this element's
		// names.
		if(variation == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(m_isUnknown == false) {
			return false;
		}
		else if(m_isUnknown == false) {
			return false;
		}

		DrCommandManager commandManager = this.context().commandManager();

		PointArray points = CmUtils.as(commandManager.getExtraDataPropertyForName(this.extraDataNameForPoints(), false), PointArray.class);
		// Both stored values must be present and valid. Otherwise nothing changes and false is
		// returned, even though the variation itself is not used.
		if(points == null || DrAcPointArray.checkPointArray(points) == false) {
			DrUtLogger.error(0, null);
			return false;
		}

		Object objPathInformation = commandManager.getExtraDataPropertyForName(this.extraDataNameForPathInformation(), false);
		if(objPathInformation == null || objPathInformation instanceof List == false) {
			DrUtLogger.error(1, null);
			return false;
		}

		this.updatePoints(points);

		// Entries are converted one by one through TypeUtils.toNumber into a new list. The element
		// therefore keeps its own list, which is then persisted to the model.
		m_pathInformation = this.copyAsNumberList((List<?>)objPathInformation);
		if(this.model() != null) {
			this.savePathInformationToModel(this.model(), m_pathInformation);
		}

		this.updatePathAndRects();
		this.updateBounds();

		if(this.isActive()) {
			this.updateCovers();
			this.repaint_();
		}

		// note: Replacement

		Object objReplacements = commandManager.getExtraDataPropertyForName(this.extraDataNameForReplacements(), false);
		// A missing value, or one that is not a model, gives null, and applyReplacements then does
		// nothing.
		IModel replacements = CmUtils.as(objReplacements, IModel.class);

		this.applyReplacements(replacements);

		return true;
	}

	@Override
	public boolean checkVariationsEqualityOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation1, Map<String, Number> variation2) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return false;
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(variation1 == null) {
			DrUtLogger.error(2, null);
			return false;
		}
		else if(variation2 == null) {
			DrUtLogger.error(3, null);
			return false;
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(3, null);
			return false;
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(4, null);
			return false;
		}

		return checkEqualityOfExtraHandleVariations(variation1, variation2, handleIndex);
	}

	@Override
	public boolean checkMovementOfHandle(DrOvRubberBandHandle handle, PointF newCenterPoint, PointF oldCenterPoint) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return false;
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(2, null);
			return false;
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(3, null);
			return false;
		}

		return this.checkMovementOfExtraHandleAtIndex_(handleIndex, newCenterPoint, oldCenterPoint);
	}

	@Override
	public PointF getCenterPointOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			// A point at Float.MAX_VALUE is the failure value here, the same value the default
			// extraHandlePointAtIndex_ hooks return.
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		if(handle == null) {
			DrUtLogger.error(1, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		else if(variation == null) {
			DrUtLogger.error(2, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		else if(m_extraHandles == null) {
			DrUtLogger.error(3, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(4, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		return this.extraHandlePointAtIndex_(handleIndex, variation);
	}

	@Override
	public PointF evaluateCenterPointOfHandle(DrOvRubberBandHandle handle, PointF centerPoint) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return centerPoint;
		}

		// An empty handle list counts as a failure here, so the proposed centre point comes back
		// unchanged.
		if(m_extraHandles == null || m_extraHandles.size() == 0) {
			DrUtLogger.error(1, null);
			return centerPoint;
		}
		else if(handle == null) {
			DrUtLogger.error(2, null);
			return centerPoint;
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(3, null);
			return centerPoint;
		}

		return this.evaluateExtraHandlePoint_(centerPoint, handleIndex);
	}

	@Override
	public void cancelEvaluationOfHandle(DrOvRubberBandHandle handle) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}

		if(m_extraHandles == null || m_extraHandles.size() == 0) {
			DrUtLogger.error(1, null);
			return;
		}
		else if(handle == null) {
			DrUtLogger.error(2, null);
			return;
		}

		int handleIndex = handle.uid();
		if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(3, null);
			return;
		}

		this.cancelEvaluationOfExtraHandleAtIndex_(handleIndex);
	}

	@Override
	public float getDisplayAngleForHandle(DrOvRubberBandHandle handle, PointF pivotPoint) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return -1.0f;
		}

		if(m_extraHandles == null || m_extraHandles.size() == 0) {
			DrUtLogger.error(1, null);
			return -1.0f;
		}
		else if(handle == null) {
			DrUtLogger.error(2, null);
		}

		// Every path returns -1.0, so extra handles get no display angle from this element.
		return -1.0f;
	}

	@Override
	public boolean editWithHandleVariationAlways() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return false;
		}

		return this.editExtraHandleWithVariationAlways_();
	}

	@Override
	public boolean handlesEnablement() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return false;
		}

		return m_extraHandlesEnablement;
	}

	@Override
	public void setHandlesEnablement(boolean handlesEnablement) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}

		// Only a real change is stored. The model keeps the key only for false, because
		// saveExtraHandlesEnablementToModel removes it for true.
		if(m_extraHandlesEnablement == handlesEnablement) {
			return;
		}

		m_extraHandlesEnablement = handlesEnablement;

		if(this.model() != null) {
			saveExtraHandlesEnablementToModel(this.model(), m_extraHandlesEnablement);
		}
	}


	//////////[Internal Overrides]//////////

	@Override
	public void updateBounds() {
		// All three rects are reset first, so a head that has disappeared leaves no stale bounds
		// behind.
		m_bounds.set(IOSUtil.CGRectNull);
		m_startHeadBounds.set(IOSUtil.CGRectNull);
		m_endHeadBounds.set(IOSUtil.CGRectNull);

		if(! m_bezierPath.isEmpty()) {
			Path bezierPath = m_bezierPath;

			// A negative inset grows the rect: with an adjusted width of 4, the path box grows by
			// 2 on each side, so the whole stroke is inside.
			float inset = -(m_adjustedLineWidth / 2.0f);

			IOSUtil.CGRectInset(IOSUtil.CGPathGetPathBoundingBox(bezierPath, m_bounds), inset, inset, m_bounds);

			// Head bounds are taken without inset and are unioned in. They are also returned
			// directly as the head covers.
			if(! m_startHeadPath.isEmpty()) {
				IOSUtil.CGPathGetPathBoundingBox(m_startHeadPath, m_startHeadBounds);
				IOSUtil.CGRectUnion(m_bounds, m_startHeadBounds, m_bounds);
			}
			if(! m_endHeadPath.isEmpty()) {
				IOSUtil.CGPathGetPathBoundingBox(m_endHeadPath, m_endHeadBounds);
				IOSUtil.CGRectUnion(m_bounds, m_endHeadBounds, m_bounds);
			}

			super.updateBounds();
		}
		else {
			super.updateBounds();
		}
	}


	//////////[Initialization&Cleaning]//////////

	protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
		// note: Variables Declare

		m_pathInformation = null;
		// Every geometry holder is recreated, and the head points are set to infinity, before any
		// restore or rebuild reads them.
		m_pathRects = DrAcRectArray.newRectArray();
		m_bezierPath = new Path();

		m_startHeadPoints = DrAcPointArray.newPointArray();
		m_endHeadPoints = DrAcPointArray.newPointArray();
		m_startHeadPath = new Path();
		m_endHeadPath = new Path();
		m_startHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		m_startHeadPoint1.set(m_startHeadTip);
		m_startHeadPoint2.set(m_startHeadTip);
		m_endHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		m_endHeadPoint1.set(m_endHeadTip);
		m_endHeadPoint2.set(m_endHeadTip);

		m_bounds.set(IOSUtil.CGRectNull);
		m_startHeadBounds.set(IOSUtil.CGRectNull);
		m_endHeadBounds.set(IOSUtil.CGRectNull);

		m_adjustedLineWidth = 0.0f;
		m_extraHandlesEnablement = true;

		// The unknown arrow type and the need for forward compatibility are decided here and not
		// changed anywhere else in this class.
		m_isUnknown = this.arrowType_() == DrArrowType.UNKNOWN;
		m_necessityOfForwardCompatibility = DrElement.checkNecessityOfForwardCompatibilityOfElement(this);
		m_canRegisterReplacementsOfModel = false;

		m_highlightId = -1;
		m_highlightOverlayId = 0;

		// note: Restore From Model

		if(this.model() != null) {
			// Path Information
			m_pathInformation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PATH_INFORMATION, this.model());

			// Pen-Style
			IModel penStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, this.model());
			// A model pen style is resolved first through the style manager. If it is not
			// registered, it is rebuilt from the model with its uid cleared. A style that is not
			// an arrow pen style is removed from the model and leaves m_penStyle null, which
			// activate_ later replaces with the default.
			if(penStyleModel != null) {
				DrStStyle style = this.context().styleManager().getStyleByModel(penStyleModel);
				if(style != null) {
					if(style instanceof DrStArrowPenStyle) {
						m_penStyle = (DrStArrowPenStyle)style;
					}
					else {
						DrUtLogger.error(0, null);

						this.savePenStyleToModel(this.model(), null);
					}
				}
				else {
					style = DrStStyle.restoreStyleFromModel(penStyleModel);

					if(style != null && style instanceof DrStArrowPenStyle) {
						m_penStyle = (DrStArrowPenStyle)style;
						m_penStyle.setUid(null);
					}
					else {
						DrUtLogger.error(1, null);

						this.savePenStyleToModel(this.model(), null);
					}
				}
			}

			// Extra-Handles Enablement
			m_extraHandlesEnablement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, m_extraHandlesEnablement, this.model());
		}

		// Guarantees a non-null list, because later methods call size() on it without checking for
		// null.
		if(m_pathInformation == null) {
			m_pathInformation = new ArrayList<Number>();
		}

		// note: Update

		this.updatePenStyleWithTransform(transform, angleInDegrees, contentScale);
		// The pen style is scaled first, because the path build reads its width and head ratio.
		this.updatePathAndRects();
		this.updateBounds();

		// The subclass hook may adjust the points for the transform. A true result means they
		// changed, so path and bounds are rebuilt and the points persisted; the base hook returns
		// false.
		if(this.initWithTransform_(transform, contentScale)) {
			this.updatePathAndRects();
			this.updateBounds();

			if(this.model() != null) {
				this.updatePoints(this.points());
			}
		}

		// Handles are created last, once the geometry is final, because their centres come from
		// it.
		if(this.extraHandleCount_() > 0) {
			this.updateExtraHandles();
		}

		return true;
	}


	//////////[Abstract Internal Overrides]//////////

	protected boolean initWithTransform_(Matrix transform, float contentScale) {
		return false;
	}


	//////////[Drawing]//////////

	@Override
	protected void repaint_() {
		// The sprite is cleared on every call. An element without a style or path, or with bounds
		// beyond the displayable canvas limit, is therefore left blank.
		DrAcSprite.clear(this.sprite());

		if(m_penStyle == null || m_bezierPath.isEmpty()) {
			return;
		}
		else if(DrUtMathUtility.checkBoundaryOfRect(m_bounds, this.context().settings().displayableCanvasBoundaryLimit) == false) {
			return;
		}

		// Main Arrow-Line
		{
			// The main line is stroked with the adjusted width, not the raw pen width, so it
			// matches the covers and bounds.
			DrAcSprite.setLineWidth(m_adjustedLineWidth, this.sprite());
			DrAcSprite.setLineColor(m_penStyle.lineColor(), this.sprite());
			DrAcSprite.setLineAlpha(m_penStyle.lineAlpha(), this.sprite());
			DrAcSprite.setLineCap(m_penStyle.lineCap(), this.sprite());
			DrAcSprite.setLineJoin(m_penStyle.lineJoin(), this.sprite());
			// The miter limit only applies to miter joins, so it is set only then; the head block
			// below does the same.
			if(m_penStyle.lineJoin() == LineJoin.MITER) {
				DrAcSprite.setMiterLimit(m_penStyle.miterLimit(), this.sprite());
			}
			DrAcSprite.setLineDash(m_penStyle.lineDashAsArray(), this.sprite());

	        DrAcSprite.drawPath(m_bezierPath, this.sprite());
		}

		// Arrow Head
		{
			boolean drawStartHead = ! m_startHeadPath.isEmpty();
			boolean drawEndHead = ! m_endHeadPath.isEmpty();

			// Head stroke and fill settings are set once and shared by both heads.
			if(drawStartHead == true || drawEndHead == true) {
				DrAcSprite.setLineWidth(m_penStyle.headLineWidth(), this.sprite());
				DrAcSprite.setLineColor(m_penStyle.headLineColor(), this.sprite());
				DrAcSprite.setLineAlpha(m_penStyle.headLineAlpha(), this.sprite());
				DrAcSprite.setLineCap(m_penStyle.headLineCap(), this.sprite());
				DrAcSprite.setLineJoin(m_penStyle.headLineJoin(), this.sprite());
				if(m_penStyle.headLineJoin() == LineJoin.MITER) {
					DrAcSprite.setMiterLimit(m_penStyle.headMiterLimit(), this.sprite());
				}
				DrAcSprite.setLineDash(m_penStyle.headLineDashAsArray(), this.sprite());
				DrAcSprite.setFillColor(m_penStyle.headFillColor(), this.sprite());
				DrAcSprite.setFillAlpha(m_penStyle.headFillAlpha(), this.sprite());

				if(drawStartHead == true) {
					DrAcSprite.drawPath(m_startHeadPath, this.sprite());
				}

				if(drawEndHead == true) {
					DrAcSprite.drawPath(m_endHeadPath, this.sprite());
				}
			}
		}
	}

	protected boolean repaintHighlightAlways_() {
		return true;
	}

	@Override
	protected void highlightWithContext_(DrHighlightContext highlightContext) {
		// Without an overlay layer the base highlight is used. Otherwise the highlight is one
		// complex object on the overlay layer, rebuilt from the paths and styles chosen below.
		if(highlightContext.layer() == null || highlightContext.layer().overlay() == null) {
			super.highlightWithContext_(highlightContext);
			return;
		}
		else if(m_penStyle == null || m_bezierPath.isEmpty()) {
			return;
		}

		DrEditContext ec = highlightContext.editContext();
		DrModuleSettings settings = this.context().settings();

		// note: Get Line/Head Path & Pen-Style

		Path bezierPath = null;
		Path startHeadPath = null;
		Path endHeadPath = null;
		DrStSimplePenStyle highlightMainPenStyle = null;
		DrStSimplePenStyle highlightHeadPenStyle = null;
		// This stays true unless a REPAINT finds nothing changed. If bezierPath is still null
		// after the switch, the final block removes the highlight object instead of drawing one.
		boolean needUpdateHighlight = true;

		switch(highlightContext.process()) {
			case ADD:
				{
					// ADD takes the snapshot. The cloned style's width is the adjusted width times
					// the display zoom, for example 3 × 2.0 = 6, and its alpha is the pen alpha
					// scaled by highlightBaseAlpha.
					m_highlightLineWidth = m_penStyle.lineWidth();
					m_highlightLineAlpha = m_penStyle.lineAlpha();
					m_highlightDisplayZoom = this.context().displayZoom();

					m_highlightPenStyle = (DrStArrowPenStyle)m_penStyle.cloneWithFamily(null);
					m_highlightPenStyle.setLineWidth(m_adjustedLineWidth * m_highlightDisplayZoom);
					m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);

					if(m_highlightPenStyle.lineDash() != null) {
						m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
					}

					m_highlightStartHeadType = this.startHeadType();
					m_highlightEndHeadType = this.endHeadType();

					bezierPath = IOSUtil.copy(m_bezierPath);
					if(! m_startHeadPath.isEmpty()) {
						startHeadPath = IOSUtil.copy(m_startHeadPath);
					}
					if(! m_endHeadPath.isEmpty()) {
						endHeadPath = IOSUtil.copy(m_endHeadPath);
					}

					// EDIT on an extra handle sets the sprite alpha to highlightEditAlpha; ADD,
					// REMOVE and REPAINT set it back to 1.
					if(DrAcSprite.alpha(this.sprite()) < 1.0f) {
						DrAcSprite.setAlpha(1.0f, this.sprite());
					}
				}
				break;

			case REMOVE:
				{
					// The path stays null, so the final block removes the highlight object and
					// resets its ids.
					m_highlightPenStyle = null;

					if(DrAcSprite.alpha(this.sprite()) < 1.0f) {
						DrAcSprite.setAlpha(1.0f, this.sprite());
					}
				}
				break;

			case REPAINT:
				{
					float displayZoom = this.context().displayZoom();
					boolean needUpdateDash = false;

					// A zoom change updates the stored zoom. The dash needs rescaling only when
					// the snapshot style has a dash.
					if(displayZoom != m_highlightDisplayZoom) {
						m_highlightDisplayZoom = displayZoom;

						needUpdateDash = (m_highlightPenStyle.lineDash() != null);
					}

					float newLineWidth = m_adjustedLineWidth * m_highlightDisplayZoom;
					// The highlight is redrawn only when the zoomed width or the dash must change.
					// Otherwise needUpdateHighlight is false and the existing highlight object is
					// kept as is.
					if(newLineWidth != m_highlightPenStyle.lineWidth() || needUpdateDash == true) {
						m_highlightPenStyle.setLineWidth(newLineWidth);
						m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);

						if(needUpdateDash == true) {
							// The dash is reset from the live pen style before being scaled to the
							// new zoom.
							m_highlightPenStyle.setLineDash(m_penStyle.lineDash());
							m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
						}

						bezierPath = IOSUtil.copy(m_bezierPath);
						if(! m_startHeadPath.isEmpty()) {
							startHeadPath = IOSUtil.copy(m_startHeadPath);
						}
						if(! m_endHeadPath.isEmpty()) {
							endHeadPath = IOSUtil.copy(m_endHeadPath);
						}
					}
					else {
						needUpdateHighlight = false;
					}

					if(DrAcSprite.alpha(this.sprite()) < 1.0f) {
						DrAcSprite.setAlpha(1.0f, this.sprite());
					}
				}
				break;

			case EDIT:
				{
					if(ec == null) {
						DrUtLogger.error(0, null);
						return;
					}

					switch(ec.editType()) {
						case EDIT_EXTRA_HANDLE:
							{
								// A handle drag is previewed through the subclass hook. The hook
								// returns the preview path and may write moved head direction
								// points into the four copies passed in; the element itself is not
								// changed.
								if(this.extraHandleCount_() == 0) {
									return;
								}

								int handleIndex = this.getIndexOfHandle(ec.extraHandle());
								if(handleIndex < 0) {
									return;
								}

								PointF newStartHeadPoint1 = IOSUtil.copy(m_startHeadPoint1);
								PointF newStartHeadPoint2 = IOSUtil.copy(m_startHeadPoint2);
								PointF newEndHeadPoint1 = IOSUtil.copy(m_endHeadPoint1);
								PointF newEndHeadPoint2 = IOSUtil.copy(m_endHeadPoint2);

								bezierPath = this.highlightPathWithExtraHandlePoint_(ec.extraHandleCenterPoint(), handleIndex, newStartHeadPoint1, newStartHeadPoint2, newEndHeadPoint1, newEndHeadPoint2);

								// The preview width is the snapshot width adjusted for the dragged
								// point, then multiplied by the zoom stored at ADD or at the last
								// REPAINT.
								float adjustedLineWidth = this.adjustLineWidthWithExtraHandlePoint_(ec.extraHandleCenterPoint(), handleIndex, m_highlightLineWidth);
								float newLineWidth = m_highlightDisplayZoom * adjustedLineWidth;

								if(ec.contentScale() != 1.0f && m_highlightPenStyle.lineDash() != null) {
									m_highlightPenStyle.updateLineDashWithLineWidth(newLineWidth);
								}

								m_highlightPenStyle.setLineWidth(newLineWidth);
								m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha);

								if(! m_startHeadPath.isEmpty()) {
									PointArray startHeadPoints = DrAcPointArray.newPointArray();

									// A head is rebuilt only if the element currently has one,
									// using the head types captured at ADD and the preview width.
									DrUtArrowUtility.addHeadPointsToArray(startHeadPoints, newStartHeadPoint1, newStartHeadPoint2, m_highlightStartHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
									startHeadPath = new Path();
									constructHeadPath(startHeadPath, startHeadPoints);
								}

								if(! m_endHeadPath.isEmpty()) {
									PointArray endHeadPoints = DrAcPointArray.newPointArray();

									DrUtArrowUtility.addHeadPointsToArray(endHeadPoints, newEndHeadPoint1, newEndHeadPoint2, m_highlightEndHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
									endHeadPath = new Path();
									constructHeadPath(endHeadPath, endHeadPoints);
								}

								DrAcSprite.setAlpha(settings.highlightEditAlpha, this.sprite());
							}
							break;

						case TRANSLATE:
						case RESIZE:
						case SCALE:
						case ROTATE:
							{
								// For transforms, the copied path and head direction points are
								// mapped through the edit transform, giving a preview without
								// changing the element.
								bezierPath = IOSUtil.copy(m_bezierPath);

								bezierPath.transform(ec.transform());

								float adjustedLineWidth = this.adjustLineWidthWithTransform_(ec.transform(), ec.contentScale(), m_highlightLineWidth);
								float newLineWidth = m_highlightDisplayZoom * adjustedLineWidth;

								if(ec.contentScale() != 1.0f && m_highlightPenStyle.lineDash() != null) {
									m_highlightPenStyle.updateLineDashWithLineWidth(newLineWidth);
								}

								m_highlightPenStyle.setLineWidth(newLineWidth);
								// Unlike a handle drag, the transform preview also multiplies its
								// alpha by highlightEditAlpha.
								m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightEditAlpha);

								if(! m_startHeadPath.isEmpty()) {
									PointArray startHeadPoints = DrAcPointArray.newPointArray();

									DrUtArrowUtility.addHeadPointsToArray(startHeadPoints, IOSUtil.CGPointApplyAffineTransform(m_startHeadPoint1, ec.transform()), IOSUtil.CGPointApplyAffineTransform(m_startHeadPoint2, ec.transform()), m_highlightStartHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
									startHeadPath = new Path();
									constructHeadPath(startHeadPath, startHeadPoints);
								}

								if(! m_endHeadPath.isEmpty()) {
									PointArray endHeadPoints = DrAcPointArray.newPointArray();

									DrUtArrowUtility.addHeadPointsToArray(endHeadPoints, IOSUtil.CGPointApplyAffineTransform(m_endHeadPoint1, ec.transform()), IOSUtil.CGPointApplyAffineTransform(m_endHeadPoint2, ec.transform()), m_highlightEndHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
									endHeadPath = new Path();
									constructHeadPath(endHeadPath, endHeadPoints);
								}
							}
							break;

						default:
							DrUtLogger.error(1, null);
							return;
					}
				}
				break;

			default:
				DrUtLogger.error(2, null);
				return;
		}

		// note: Build Highlight Model & Update Highlight

		if(needUpdateHighlight == true) {
			if(bezierPath != null) {
				// Main Path

				float minLineWidth = settings.highlightMinLineWidth;
				// Raises the highlight width to at least highlightMinLineWidth before it is copied
				// into the main style.
				if(m_highlightPenStyle.lineWidth() < minLineWidth) {
					m_highlightPenStyle.setLineWidth(minLineWidth);
				}

				// Each simple style gets alpha 1; the snapshot alpha is applied to the whole layer
				// object instead.
				highlightMainPenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
				highlightMainPenStyle.setLineWidth(m_highlightPenStyle.lineWidth());
				highlightMainPenStyle.setLineColorWithColor(m_highlightPenStyle.lineColor());
				highlightMainPenStyle.setLineAlpha(1.0f);
				highlightMainPenStyle.setLineCap(m_highlightPenStyle.lineCap());
				highlightMainPenStyle.setLineJoin(m_highlightPenStyle.lineJoin());
				highlightMainPenStyle.setMiterLimit(m_highlightPenStyle.miterLimit());
				highlightMainPenStyle.setLineDash(m_highlightPenStyle.lineDash());

				// Head Path

				if(startHeadPath != null || endHeadPath != null) {
					highlightHeadPenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
					highlightHeadPenStyle.setLineWidth(m_highlightPenStyle.headLineWidth());
					highlightHeadPenStyle.setLineColorWithColor(m_highlightPenStyle.headLineColor());
					highlightHeadPenStyle.setLineAlpha(1.0f);
					highlightHeadPenStyle.setLineCap(m_highlightPenStyle.headLineCap());
					highlightHeadPenStyle.setLineJoin(m_highlightPenStyle.headLineJoin());
					highlightHeadPenStyle.setMiterLimit(m_highlightPenStyle.headMiterLimit());
					highlightHeadPenStyle.setLineDash(m_highlightPenStyle.headLineDash());
					highlightHeadPenStyle.setFillType(m_highlightPenStyle.headFillType());
					highlightHeadPenStyle.setFillColors(m_highlightPenStyle.headFillColors());
					highlightHeadPenStyle.setFillAlpha(1.0f);
				}

				// An existing object is cleared and reused under the same id; otherwise a new id
				// is allocated.
				if(highlightContext.layer().checkObjectWithId(m_highlightId) == true) {
					highlightContext.layer().clearComplexObjectWithId(m_highlightId);
				}
				else {
					m_highlightId = highlightContext.layer().createComplexObjectId();
				}

				highlightContext.layer().setAlpha(m_highlightPenStyle.lineAlpha(), m_highlightId);

				highlightContext.layer().addPath(bezierPath, highlightMainPenStyle, m_highlightId);
				if(startHeadPath != null) {
					highlightContext.layer().addPath(startHeadPath, highlightHeadPenStyle, m_highlightId);
				}
				if(endHeadPath != null) {
					highlightContext.layer().addPath(endHeadPath, highlightHeadPenStyle, m_highlightId);
				}

				highlightContext.layer().setDropShadowWithColor(this.highlightBaseColor(), 1.0f, settings.highlightDropShadowOffset, settings.highlightDropShadowBlur, m_highlightId);

				// Recorded so deactivate_ can remove this object from the overlay that holds it.
				m_highlightOverlayId = highlightContext.layer().overlay().uid();
			}
			else if(highlightContext.layer().checkObjectWithId(m_highlightId)) {
				highlightContext.layer().removeObjectWithId(m_highlightId);
				m_highlightId = -1;
				m_highlightOverlayId = 0;
			}
		}
	}


	//////////[Abstract Internal Overrides]//////////

	protected boolean editWithContext_(DrEditContext editContext) {
        super.editWithContext_(editContext);

		boolean updatePoints = false;
		boolean updatePath = false;
		boolean updateCovers = false;

		// With no sub-paths there is no geometry to edit, so the edit is reported as not applied.
		if(m_pathInformation.size() == 0) {
			return false;
		}

		// The pen width is scaled first when contentScale differs from 1, before the geometry
		// changes.
		this.updatePenStyleWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.contentScale());

		switch(editContext.editType()) {
			case TRANSLATE:
			case RESIZE:
			case SCALE:
			case ROTATE:
				{
					// Path and bounds are rebuilt in both cases. Only a change reported by
					// applyTransform_ also rebuilds the extra handles below.
					if(this.applyTransform_(editContext.transform(), editContext.contentScale()) == true) {
						updatePath = true;
						updateCovers = true;
					}
					else {
						updatePath = true;
					}
				}
				break;

			case EDIT_EXTRA_HANDLE:
				{
					int handleIndex = editContext.extraHandle().uid();
					if(handleIndex < 0 || handleIndex >= m_extraHandles.size()) {
						DrUtLogger.error(0, null);
						break;
					}

					// A rejected handle point returns false before anything is rebuilt or
					// persisted.
					if(this.applyExtraHandlePoint_(editContext.extraHandleCenterPoint(), handleIndex) == true) {
						updatePoints = true;
						updatePath = true;
						updateCovers = true;
					}
					else {
						return false;
					}
				}
				break;

			default:
				DrUtLogger.error(1, null);
				return false;
		}

		// Rebuild order matters: points go to the model first, then path and bounds, then the
		// handles that read them.
		if(updatePoints == true && this.model() != null) {
			this.updatePoints(this.points());
		}
		if(updatePath == true) {
			this.updatePathAndRects();
			this.updateBounds();
		}
		if(updateCovers == true && this.extraHandleCount_() > 0) {
			this.updateExtraHandles();
		}

		return true;
	}

	protected boolean applyPoints_() {
		DrUtLogger.error(0, null);
		return false;
	}

	@Override
	protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
		DrCommandManager commandManager = this.context().commandManager();

		// note: Check Extra-Data

		Object objEditedByUnknown = commandManager.getExtraDataPropertyForName(this.extraDataNameForEditedByUnknown(), false);
		PointArray points = null;
		List<Number> pathInformation = null;
		int applyMode = 0;	// 0: transform, 1: apply paths, 2: restore points and path-information

		// With an edited-by-unknown mark, a known-type element switches to applyPaths_. Without
		// the mark, an unknown-type element with valid stored points and path information restores
		// them instead of transforming.
		if(objEditedByUnknown != null) {
			if(! m_isUnknown && objEditedByUnknown instanceof String && ((String)objEditedByUnknown).equals(EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN)) {
				applyMode = 1;
			}
		}
		else {
			Object objPoints = commandManager.getExtraDataPropertyForName(this.extraDataNameForPoints(), false);
			if(objPoints != null && DrAcPointArray.checkPointArray(CmUtils.as(objPoints, PointArray.class))) {
				points = (PointArray)objPoints;
			}

			Object objPathInformation = commandManager.getExtraDataPropertyForName(this.extraDataNameForPathInformation(), false);
			if(objPathInformation != null && objPathInformation instanceof List) {
				pathInformation = this.copyAsNumberList((List<?>)objPathInformation);
			}

			if(m_isUnknown && points != null && pathInformation != null) {
				applyMode = 2;
			}
		}

		// Unknown-type elements also copy any stored model replacements into their model first.
		if(m_isUnknown) {
			this.applyReplacements(CmUtils.as(commandManager.getExtraDataPropertyForName(this.extraDataNameForReplacements(), false), IModel.class));
		}

		// note: Store Extra-Data

		boolean markEditedByUnknown = false;
		boolean canStoreExtraDataOfPointsAndPathInformation = false;

		// This applies only while collaboration data will be sent. An unknown element marks the
		// change as edited by unknown; a known one that needs forward compatibility and has a
		// model stores its before-state.
		if(commandManager.willSendCollaborationData() || commandManager.willSendCollaborationDataIndirectly()) {
			if(m_isUnknown) {
				markEditedByUnknown = true;
			}
			else if(m_necessityOfForwardCompatibility && this.model() != null) {
				canStoreExtraDataOfPointsAndPathInformation = true;
			}
		}

		if(markEditedByUnknown) {
			// The marker is written under both flag values.
			commandManager.setExtraDataPropertyForName(this.extraDataNameForEditedByUnknown(), EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, false, true);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForEditedByUnknown(), EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, true, true);
		}

		if(canStoreExtraDataOfPointsAndPathInformation) {
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(this.points()), true, true);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), true, true);
		}

		// note: Other Extra-Data Names For Reverse

		HashSet<Object> reverseNames = new HashSet<Object>(commandManager.allExtraDataPropertyNamesForReverse(false));
		// This element's own names are removed. Any other reverse extra data still left forces the
		// apply below, even for an identity transform.
		if(reverseNames.size() > 0) {
			reverseNames.remove(this.extraDataNameForEditedByUnknown());
			reverseNames.remove(this.extraDataNameForReplacements());
			reverseNames.remove(this.extraDataNameForPoints());
			reverseNames.remove(this.extraDataNameForPathInformation());
		}

		// With mode 0, an identity transform, zero angle, scale 1 and no other reverse data there
		// is nothing to apply. The after-state is still stored, so both flag values carry a
		// snapshot.
		if(applyMode == 0 && IOSUtil.CGAffineTransformIsIdentity(transform) && angleInDegrees == 0.0f && contentScale == 1.0f && reverseNames.size() == 0) {
			if(canStoreExtraDataOfPointsAndPathInformation) {
				commandManager.setExtraDataPropertyForName(this.extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(this.points()), false, true);
				commandManager.setExtraDataPropertyForName(this.extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), false, true);
			}

			return true;
		}

		// note: Apply

		this.updatePenStyleWithTransform(transform, angleInDegrees, contentScale);

		boolean updateExtraHandles;

		// Mode 2 replaces points and path information outright and skips the handle rebuild. Mode
		// 0 transforms inside a replacement window, so subclass replacements are recorded.
		if(applyMode == 1) {
			updateExtraHandles = this.applyPaths_();
		}
		else if(applyMode == 2) {
			this.updatePoints(points);

			m_pathInformation = pathInformation;
			if(this.model() != null) {
				this.savePathInformationToModel(this.model(), m_pathInformation);
			}

			updateExtraHandles = false;
		}
		else {
			this.beginRegistrationOfReplacements();
			updateExtraHandles = this.applyTransform_(transform, contentScale) && this.extraHandleCount_() > 0;
			this.endRegistrationOfReplacements();
		}

		// The path, bounds and heads are always rebuilt after whichever mode ran.
		this.updatePathAndRects();
		this.updateBounds();

		if(updateExtraHandles) {
			this.updateExtraHandles();
		}

		if(canStoreExtraDataOfPointsAndPathInformation) {
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(this.points()), false, true);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), false, true);
		}

		return true;
	}


	//////////[Abstract Internal Accessors]//////////

	protected boolean isSelectable_() {
		return true;
	}

	protected boolean isErasable_() {
		return false;
	}

	protected boolean isMovable_() {
		return true;
	}

	protected boolean isResizable_() {
		return true;
	}

	protected boolean isRotatable_() {
		return true;
	}

	protected boolean isReversible_() {
		return true;
	}

	protected float minScale_() {
		return 0.0f;
	}

	protected float minScaleX_() {
		return 0.0f;
	}

	protected float minScaleY_() {
		return 0.0f;
	}

	@Override
	protected DrElementType type_() {
		return DrElementType.ARROW;
	}

	protected RectEx bounds_() {
		return m_bounds;
	}

	protected int coverCount_() {
		// One cover per path rect plus one per existing head. There are no covers at all without
		// path rects, even if head paths exist.
		int pathRectCount = DrAcRectArray.count(m_pathRects);
		if(pathRectCount == 0) {
			return 0;
		}

		int coverCount = pathRectCount;

		if(! m_startHeadPath.isEmpty()) {
			coverCount += 1;
		}
		if(! m_endHeadPath.isEmpty()) {
			coverCount += 1;
		}

		return coverCount;
	}

	protected RectEx coverAtIndex_(int coverIndex) {
		// Head covers follow the path rects. With 2 path rects and both heads, lastCoverIndex is
		// 3: index 2 is the start head and index 3 the end head, while index 1 fails the test (2 >
		// 2) and falls through to the path branch. With only a start head, lastCoverIndex is 2,
		// and only index 2 is the head.
		int lastCoverIndex = this.lastCoverIndex();
		if(lastCoverIndex < 0) {
			DrUtLogger.error(0, null);
			return IOSUtil.CGRectNull;
		}

		if(coverIndex + 1 > lastCoverIndex - 1) {
			if(! m_startHeadPath.isEmpty()) {
				if(! m_endHeadPath.isEmpty()) {
					if(coverIndex == lastCoverIndex) {
						return m_endHeadBounds;
					}
					else {
						return m_startHeadBounds;
					}
				}
				else if(coverIndex == lastCoverIndex) {
					return m_startHeadBounds;
				}
			}
			else if(! m_endHeadPath.isEmpty() && coverIndex == lastCoverIndex) {
				return m_endHeadBounds;
			}
		}

		// note: Path

		float inset = -(m_adjustedLineWidth / 2.0f);

		// Path covers grow by half the adjusted width, matching the bounds.
		return IOSUtil.CGRectInset(DrAcRectArray.rectAtIndex(coverIndex, m_pathRects), inset, inset);
	}

	@Override
	protected float distanceToPoint_(PointF point, int coverIndex) {
		int lastCoverIndex = this.lastCoverIndex();
		if(lastCoverIndex < 0) {
			DrUtLogger.error(0, null);
			return Float.MAX_VALUE;
		}

		// Head covers are measured against the head outline; path covers are measured against
		// their sub-path geometry.
		if(coverIndex + 1 > lastCoverIndex - 1) {
			if(! m_startHeadPath.isEmpty()) {
				if(! m_endHeadPath.isEmpty()) {
					if(coverIndex == lastCoverIndex) {
						return distanceToHeadPath(m_endHeadPath, m_endHeadPoints, point);
					}
					else {
						return distanceToHeadPath(m_startHeadPath, m_startHeadPoints, point);
					}
				}
				else if(coverIndex == lastCoverIndex) {
					return distanceToHeadPath(m_startHeadPath, m_startHeadPoints, point);
				}
			}
			else if(! m_endHeadPath.isEmpty() && coverIndex == lastCoverIndex) {
				return distanceToHeadPath(m_endHeadPath, m_endHeadPoints, point);
			}
		}

		// Here the cover index equals the sub-path index. Entry 2i+3 is the next sub-path's start,
		// so the point count is that start minus this one, or the total point count for the last
		// sub-path.
		if(coverIndex * 2 >= m_pathInformation.size()) {
			DrUtLogger.error(1, null);
			return Float.MAX_VALUE;
		}

		DrArrowPathType pathType = EnumUtil.enumOf(m_pathInformation.get(coverIndex * 2).intValue(), DrArrowPathType.NONE);
		int pathStartPointIndex = m_pathInformation.get(coverIndex * 2 + 1).intValue();
		PointArray pathPoints = this.points();

		int pathPointCount = ((coverIndex * 2 + 2) < m_pathInformation.size()) ? m_pathInformation.get(coverIndex * 2 + 3).intValue() : DrAcPointArray.count(pathPoints);
		pathPointCount -= pathStartPointIndex;

		if(pathPointCount <= 0) {
			DrUtLogger.error(2, null);
			return Float.MAX_VALUE;
		}

		float distance = Float.MAX_VALUE;

		switch(pathType) {
			case LINE:
				{
					PointF point1 ;
					PointF point2;

					// A one-point line continues from the previous point (index start − 1), two
					// points make a full segment, and more points are logged but the first two are
					// still used.
					switch(pathPointCount) {
						case 1:
							point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							if(pathStartPointIndex >= 1) {
								point2 = point1;
								point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex - 1, pathPoints);
							}
							else {
								point2 = point1;
								DrUtLogger.error(3, null);
							}
							break;

						case 2:
							point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							break;

						default:
							point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							DrUtLogger.error(4, null);
							break;
					}

					distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point1, point2, point);
				}
				break;

			case QUAD_CURVE:
				{
					PointF point1;
					PointF point2;
					PointF point3;

					// A two-point quad curve takes the previous point as its start and its own
					// points as control and end; three points make a full curve.
					switch(pathPointCount) {
						case 1:
							point1 = point2 = point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							DrUtLogger.error(6, null);
							break;

						case 2:
							point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							if(pathStartPointIndex >= 1) {
								point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex - 1, pathPoints);
							}
							else {
								point1 = point2;
								DrUtLogger.error(5, null);
							}
							break;

						case 3:
							point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, pathPoints);
							break;

						default:
							point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, pathPoints);
							DrUtLogger.error(7, null);
							break;
					}

					distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(point1, point2, point3, point);
				}
				break;

			default:
				DrUtLogger.error(8, null);
				break;
		}

		// Distance is measured from the stroke edge: a centre distance of 5 with width 4 gives 3,
		// and any point inside the stroke gives 0.
		distance -= m_adjustedLineWidth / 2.0f;
		return (distance > 0.0f) ? distance : 0.0f;
	}

	@Override
	protected float distanceToSegment_(PointF point1, PointF point2, int coverIndex) {
		int lastCoverIndex = this.lastCoverIndex();
		if(lastCoverIndex < 0) {
			DrUtLogger.error(0, null);
			return Float.MAX_VALUE;
		}

		// Same cover mapping and point selection as distanceToPoint_, measured against the segment
		// point1–point2 instead of a point.
		if(coverIndex + 1 > lastCoverIndex - 1) {
			if(! m_startHeadPath.isEmpty()) {
				if(! m_endHeadPath.isEmpty()) {
					if(coverIndex == lastCoverIndex) {
						return distanceToHeadPath(m_endHeadPath, m_endHeadPoints, point1, point2);
					}
					else {
						return distanceToHeadPath(m_startHeadPath, m_startHeadPoints, point1, point2);
					}
				}
				else if(coverIndex == lastCoverIndex) {
					return distanceToHeadPath(m_startHeadPath, m_startHeadPoints, point1, point2);
				}
			}
			else if(! m_endHeadPath.isEmpty() && coverIndex == lastCoverIndex) {
				return distanceToHeadPath(m_endHeadPath, m_endHeadPoints, point1, point2);
			}
		}

		if(coverIndex * 2 >= m_pathInformation.size()) {
			DrUtLogger.error(1, null);
			return Float.MAX_VALUE;
		}

		DrArrowPathType pathType = EnumUtil.enumOf(m_pathInformation.get(coverIndex * 2).intValue(), DrArrowPathType.NONE);
		int pathStartPointIndex = m_pathInformation.get(coverIndex * 2 + 1).intValue();
		PointArray pathPoints = this.points();

		int pathPointCount = ((coverIndex * 2 + 2) < m_pathInformation.size()) ? m_pathInformation.get(coverIndex * 2 + 3).intValue() : DrAcPointArray.count(pathPoints);
		pathPointCount -= pathStartPointIndex;

		if(pathPointCount <= 0) {
			DrUtLogger.error(2, null);
			return Float.MAX_VALUE;
		}

		float distance = Float.MAX_VALUE;

		switch(pathType) {
			case LINE:
				{
					PointF p1;
					PointF p2;

					switch(pathPointCount) {
						case 1:
							p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							if(pathStartPointIndex >= 1) {
								p2 = p1;
								p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex - 1, pathPoints);
							}
							else {
								p2 = p1;
								DrUtLogger.error(3, null);
							}
							break;

						case 2:
							p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							p2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							break;

						default:
							p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							p2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							DrUtLogger.error(4, null);
							break;
					}

					distance = DrUtPathUtility.getDistanceBetweenSegments(point1, point2, p1, p2);
				}
				break;

			case QUAD_CURVE:
				{
					PointF p1;
					PointF p2;
					PointF p3;

					switch(pathPointCount) {
						case 1:
							p1 = p2 = p3 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							DrUtLogger.error(6, null);
							break;

						case 2:
							p3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							p2 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							if(pathStartPointIndex >= 1) {
								p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex - 1, pathPoints);
							}
							else {
								p1 = p2;
								DrUtLogger.error(5, null);
							}
							break;

						case 3:
							p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							p2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							p3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, pathPoints);
							break;

						default:
							p1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, pathPoints);
							p2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, pathPoints);
							p3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, pathPoints);
							DrUtLogger.error(7, null);
							break;
					}

					distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(p1, p2, p3, point1, point2);
				}
				break;

			default:
				DrUtLogger.error(8, null);
				break;
		}

		distance -= m_adjustedLineWidth / 2.0f;
		return (distance > 0.0f) ? distance : 0.0f;
	}

	@Override
	protected void destroy_() {
		// Handles are detached from this owner before the list is dropped. The base destroy runs
		// last, after the local fields are released.
		m_pathInformation = null;

		m_pathRects = null;
		m_bezierPath = null;

		m_startHeadPoints = null;
		m_endHeadPoints = null;
		m_startHeadPath = null;
		m_endHeadPath = null;

		m_penStyle = null;

		if(m_extraHandles != null) {
			for(int i = 0; i < m_extraHandles.size(); ++i) {
				m_extraHandles.get(i).setOwner(null);
			}
			m_extraHandles.clear();
			m_extraHandles = null;
		}

		m_highlightPenStyle = null;

		m_extraDataNameForEditedByUnknown = null;
		m_extraDataNameForPoints = null;
		m_extraDataNameForPathInformation = null;
		m_extraDataNameForReplacements = null;

		m_replacements = null;
		m_reverseReplacements = null;

		super.destroy_();
	}

	@Override
	protected void activate_() {
		super.activate_();

		// When an equal style is already registered, it replaces the element's own copy and the
		// model is pointed at it. The chosen style is then marked in use, which deactivate_
		// balances.
		if(m_penStyle != null) {
			// note: Try to Reduce Style

			DrStStyle style = this.context().styleManager().getStyleEqualsToStyle(m_penStyle);
			if(style != null && style instanceof DrStArrowPenStyle) {
				m_penStyle = (DrStArrowPenStyle)style;

				if(this.model() != null) {
					this.savePenStyleToModel(this.model(), m_penStyle);
				}
			}
			
			this.context().styleManager().useStyle(m_penStyle);
		}
		else {
			DrUtLogger.error(0, null);

			// A missing pen style falls back to a clone of the context's default arrow pen style,
			// set through setPenStyle, which also rebuilds the geometry.
			this.setPenStyle((DrStArrowPenStyle)this.context().defaultArrowPenStyle().cloneWithFamily(this.model()));
		}
	}

	@Override
	protected void deactivate_() {
		if(m_penStyle != null) {
			// Releases the style taken in activate_ or updatePenStyle, then removes any highlight
			// object still on its overlay.
			this.context().styleManager().disuseStyle(m_penStyle);
		}

		if(m_highlightId >= 0 && m_highlightOverlayId != 0 && this.context().selectionManager() != null) {
			this.context().selectionManager().removeHighlightObjectWithId(m_highlightId, m_highlightOverlayId);
		}

		super.deactivate_();
	}


	//////////[Custom Accessors]//////////

	public DrStArrowPenStyle.DrStArrowHeadType startHeadType() {
		// Head types come from the pen style, and are NONE while no style is set.
		return (m_penStyle != null) ? m_penStyle.startHeadType() : DrStArrowPenStyle.DrStArrowHeadType.NONE;
	}

	public DrStArrowPenStyle.DrStArrowHeadType endHeadType() {
		return (m_penStyle != null) ? m_penStyle.endHeadType() : DrStArrowPenStyle.DrStArrowHeadType.NONE;
	}

	public PointF startHeadTip() {
		return m_startHeadTip;
	}

	public PointF endHeadTip() {
		return m_endHeadTip;
	}

	public float adjustedLineWidth() {
		return m_adjustedLineWidth;
	}

	/**
	 * Two list entries per sub-path.
	 */
	public int pathCount() {
		return m_pathInformation.size() / 2;
	}

	public DrArrowPathType pathTypeAtIndex(int index) {
		if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(0, null);
			return DrArrowPathType.NONE;
		}

		return EnumUtil.enumOf(m_pathInformation.get(index * 2).intValue(), DrArrowPathType.NONE);
	}

	public DrArrowPathType lastPathType() {
		int size = m_pathInformation.size();

		if(size < 2) {
			DrUtLogger.error(0, null);
			return DrArrowPathType.NONE;
		}

		// Entry size − 2 is the type of the last sub-path.
		return EnumUtil.enumOf(m_pathInformation.get(size - 2).intValue(), DrArrowPathType.NONE);
	}

	public void addLinePathWithStartPoint(PointF startPoint, PointF endPoint) {
		// Only allowed before activation, and only with finite points. The new pair records the
		// point count before the additions, which becomes the sub-path's first index. Nothing is
		// rebuilt here; updatePaths does that.
		if(this.isActive()) {
			DrUtLogger.error(0, null);
			return;
		}
		else if(! DrUtMathUtility.checkFinitePoint(startPoint) || ! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(1, null);
			return;
		}

		m_pathInformation.add(DrArrowPathType.LINE.intValue());
		m_pathInformation.add(DrAcPointArray.count(this.points()));

		DrAcPointArray.addPoint(startPoint, this.points());
		DrAcPointArray.addPoint(endPoint, this.points());
	}

	public void addLinePathWithEndPoint(PointF endPoint) {
		if(this.isActive()) {
			DrUtLogger.error(0, null);
			return;
		}
		else if(! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(1, null);
			return;
		}

		// Adds a one-point line that starts at the previous sub-path's last point. For example,
		// after a line on points 0–1, this appends the pair (0, 2) and point 2, drawn from point 1
		// to point 2.
		m_pathInformation.add(DrArrowPathType.LINE.intValue());
		m_pathInformation.add(DrAcPointArray.count(this.points()));

		if(m_pathInformation.size() == 0) {
			DrUtLogger.error(2, null);
			DrAcPointArray.addPoint(endPoint, this.points());	// Copy to make previous line empty
		}

		DrAcPointArray.addPoint(endPoint, this.points());
	}

	public void addQuadCurvePathWithStartPoint(PointF startPoint, PointF controlPoint, PointF endPoint) {
		if(this.isActive()) {
			DrUtLogger.error(0, null);
			return;
		}
		else if(! DrUtMathUtility.checkFinitePoint(startPoint) || ! DrUtMathUtility.checkFinitePoint(controlPoint) || ! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(1, null);
			return;
		}

		// A full quad curve records three points in order: start, control, end.
		m_pathInformation.add(DrArrowPathType.QUAD_CURVE.intValue());
		m_pathInformation.add(DrAcPointArray.count(this.points()));

		DrAcPointArray.addPoint(startPoint, this.points());
		DrAcPointArray.addPoint(controlPoint, this.points());
		DrAcPointArray.addPoint(endPoint, this.points());
	}

	public void addQuadCurvePathWithControlPoint(PointF controlPoint, PointF endPoint) {
		if(this.isActive()) {
			DrUtLogger.error(0, null);
			return;
		}
		else if(! DrUtMathUtility.checkFinitePoint(controlPoint) || ! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(1, null);
			return;
		}

		// Adds two points, control and end; the curve starts at the previous sub-path's last
		// point.
		m_pathInformation.add(DrArrowPathType.QUAD_CURVE.intValue());
		m_pathInformation.add(DrAcPointArray.count(this.points()));

		if(m_pathInformation.size() == 0) {
			DrUtLogger.error(2, null);
			DrAcPointArray.addPoint(controlPoint, this.points());	// Copy to make previous line empty
		}

		DrAcPointArray.addPoint(controlPoint, this.points());
		DrAcPointArray.addPoint(endPoint, this.points());
	}

	public boolean checkLinePathAtIndex(int index, PointF startPoint, PointF endPoint) {
		if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.LINE.intValue()) {
			DrUtLogger.error(1, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();

		// Fails when the sub-path holds fewer than two points, that is when start+1 reaches the
		// next start or the point count; otherwise the out-points receive copies of the two
		// points.
		if((index * 2 + 2) < m_pathInformation.size()) {
			if((pathStartPointIndex + 1) >= m_pathInformation.get(index * 2 + 3).intValue()) {
				DrUtLogger.error(2, null);
				return false;
			}
		}
		else if((pathStartPointIndex + 1) >= DrAcPointArray.count(this.points())) {
			DrUtLogger.error(3, null);
			return false;
		}

		startPoint.set(DrAcPointArray.pointAtIndex(pathStartPointIndex, this.points()));
		endPoint.set(DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, this.points()));

		return true;
	}

	public boolean checkLinePathAtIndex(int index, PointF endPoint) {
		if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.LINE.intValue()) {
			DrUtLogger.error(1, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();
		int endPointIndex = pathStartPointIndex;

		// For a line that continues from the previous sub-path, the end is its only point; for a
		// two-point line it is the second. For example, start 2 with next start 3 gives end index
		// 2, and start 2 with next start 4 gives index 3.
		if(((index * 2 + 2) < m_pathInformation.size()) ? ((pathStartPointIndex + 1) < m_pathInformation.get(index * 2 + 3).intValue()) : ((pathStartPointIndex + 1) < DrAcPointArray.count(this.points()))) {
			++endPointIndex;
		}

		endPoint.set(DrAcPointArray.pointAtIndex(endPointIndex, this.points()));

		return true;
	}

	public boolean checkQuadCurvePathAtIndex(int index, PointF startPoint, PointF controlPoint, PointF endPoint) {
		if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
			DrUtLogger.error(1, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();

		// Needs three own points; the out-points receive start, control and end.
		if((index * 2 + 2) < m_pathInformation.size()) {
			if((pathStartPointIndex + 2) >= m_pathInformation.get(index * 2 + 3).intValue()) {
				DrUtLogger.error(2, null);
				return false;
			}
		}
		else if((pathStartPointIndex + 2) >= DrAcPointArray.count(this.points())) {
			DrUtLogger.error(3, null);
			return false;
		}

		startPoint.set(DrAcPointArray.pointAtIndex(pathStartPointIndex, this.points()));
		controlPoint.set(DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, this.points()));
		endPoint.set(DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, this.points()));

		return true;
	}

	public boolean checkQuadCurvePathAtIndex(int index, PointF controlPoint, PointF endPoint) {
		if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
			DrUtLogger.error(1, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();
		int controlPointIndex = pathStartPointIndex;

		// A three-point curve has its control at start+1, and a continuing two-point curve has it
		// at start; the end is always control + 1.
		if(((index * 2 + 2) < m_pathInformation.size()) ? ((pathStartPointIndex + 2) < m_pathInformation.get(index * 2 + 3).intValue()) : ((pathStartPointIndex + 2) < DrAcPointArray.count(this.points()))) {
			++controlPointIndex;
		}

		controlPoint.set(DrAcPointArray.pointAtIndex(controlPointIndex, this.points()));
		endPoint.set(DrAcPointArray.pointAtIndex(controlPointIndex + 1, this.points()));

		return true;
	}

	public boolean resetLinePathAtIndex(int index, PointF startPoint, PointF endPoint) {
		if(! DrUtMathUtility.checkFinitePoint(startPoint) || ! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.LINE.intValue()) {
			DrUtLogger.error(2, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();

		if((index * 2 + 2) < m_pathInformation.size()) {
			if((pathStartPointIndex + 1) >= m_pathInformation.get(index * 2 + 3).intValue()) {
				DrUtLogger.error(3, null);
				return false;
			}
		}
		else if((pathStartPointIndex + 1) >= DrAcPointArray.count(this.points())) {
			DrUtLogger.error(4, null);
			return false;
		}

		// Points are overwritten in place. Path, bounds and model are not touched until
		// updatePaths runs.
		DrAcPointArray.replacePointAtIndex(pathStartPointIndex, startPoint, this.points());
		DrAcPointArray.replacePointAtIndex(pathStartPointIndex + 1, endPoint, this.points());

		return true;
	}

	public boolean resetLinePathAtIndex(int index, PointF endPoint) {
		if(! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.LINE.intValue()) {
			DrUtLogger.error(2, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();
		int endPointIndex = pathStartPointIndex;

		// Same end-index rule as the matching checkLinePathAtIndex.
		if(((index * 2 + 2) < m_pathInformation.size()) ? ((pathStartPointIndex + 1) < m_pathInformation.get(index * 2 + 3).intValue()) : ((pathStartPointIndex + 1) < DrAcPointArray.count(this.points()))) {
			++endPointIndex;
		}

		DrAcPointArray.replacePointAtIndex(endPointIndex, endPoint, this.points());

		return true;
	}

	public boolean resetQuadCurvePathAtIndex(int index, PointF startPoint, PointF controlPoint, PointF endPoint) {
		if(! DrUtMathUtility.checkFinitePoint(startPoint) || ! DrUtMathUtility.checkFinitePoint(controlPoint) || ! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
			DrUtLogger.error(2, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();

		if((index * 2 + 2) < m_pathInformation.size()) {
			if((pathStartPointIndex + 2) >= m_pathInformation.get(index * 2 + 3).intValue()) {
				DrUtLogger.error(3, null);
				return false;
			}
		}
		else if((pathStartPointIndex + 2) >= DrAcPointArray.count(this.points())) {
			DrUtLogger.error(4, null);
			return false;
		}

		DrAcPointArray.replacePointAtIndex(pathStartPointIndex, startPoint, this.points());
		DrAcPointArray.replacePointAtIndex(pathStartPointIndex + 1, controlPoint, this.points());
		DrAcPointArray.replacePointAtIndex(pathStartPointIndex + 2, endPoint, this.points());

		return true;
	}

	public boolean resetQuadCurvePathAtIndex(int index, PointF controlPoint, PointF endPoint) {
		if(! DrUtMathUtility.checkFinitePoint(controlPoint) || ! DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if((index * 2) >= m_pathInformation.size()) {
			DrUtLogger.error(1, null);
			return false;
		}
		else if(m_pathInformation.get(index * 2).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
			DrUtLogger.error(2, null);
			return false;
		}

		int pathStartPointIndex = m_pathInformation.get(index * 2 + 1).intValue();
		int controlPointIndex = pathStartPointIndex;

		// Same control-index rule as the matching checkQuadCurvePathAtIndex.
		if(((index * 2 + 2) < m_pathInformation.size()) ? ((pathStartPointIndex + 2) < m_pathInformation.get(index * 2 + 3).intValue()) : ((pathStartPointIndex + 2) < DrAcPointArray.count(this.points()))) {
			++controlPointIndex;
		}

		DrAcPointArray.replacePointAtIndex(controlPointIndex, controlPoint, this.points());
		DrAcPointArray.replacePointAtIndex(controlPointIndex + 1, endPoint, this.points());

		return true;
	}

	public void updatePaths() {
		// Rebuilds the geometry from the current points and path information, persists both to the
		// model, and repaints when active. An empty list does nothing.
		if(m_pathInformation.size() == 0) {
			return;
		}

		this.updatePathAndRects();
		this.updateBounds();

		if(this.model() != null) {
			this.updatePoints(this.points());
			this.savePathInformationToModel(this.model(), m_pathInformation);
		}

		if(this.isActive()) {
			this.updateCovers();
			this.repaint_();
		}
	}

	public boolean updatePenStyle(DrStArrowPenStyle penStyle) {
		// Returns true when the style reference changed. Geometry is not rebuilt here, which
		// callers such as setPenStyle do themselves.
		if(m_penStyle == penStyle) {
			return false;
		}

		// While active, an equal registered style is preferred, and that may turn out to be the
		// current one. Otherwise the old style is released and the new one taken.
		if(this.isActive()) {
			// note: Try To Reduce Style

			DrStStyle style = this.context().styleManager().getStyleEqualsToStyle(penStyle);
			if(style != null && style instanceof DrStArrowPenStyle) {
				penStyle = (DrStArrowPenStyle)style;
			}

			if(penStyle == m_penStyle) {
				return false;
			}

			if(m_penStyle != null) {
				this.context().styleManager().disuseStyle(m_penStyle);
			}

			if(penStyle != null) {
				this.context().styleManager().useStyle(penStyle);
			}
		}

		m_penStyle = penStyle;

		// The chosen style is also saved to the model; a null style removes the key.
		if(this.model() != null) {
			this.savePenStyleToModel(this.model(), m_penStyle);
		}

		return true;
	}

	public void updateExtraHandleAtIndex(final int handleIndex) {
		if(m_extraHandles == null || handleIndex >= m_extraHandles.size()) {
			DrUtLogger.error(0, null);
			return;
		}

		final DrOvRubberBandHandle extraHandle = m_extraHandles.get(handleIndex);

		// The handle's centre and enablement are refreshed from the hooks, posted to the main
		// thread.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				extraHandle.setCenterPoint(DrArrowElement.this.extraHandlePointAtIndex_(handleIndex));
				extraHandle.setIsEnabled(DrArrowElement.this.extraHandleEnablementAtIndex_(handleIndex));
			}
		});
	}

	public void updateExtraHandles() {
		// note: Initialize Rubber-Band Reference

		DrSelection selection = null;
		DrOvRubberBand rubberBand = null;

		// Handles are pushed to a rubber band only when the element is in a selection that is not
		// being edited; otherwise only the list is rebuilt.
		if(this.uid() != null && this.context().selectionManager() != null) {
			selection = this.context().selectionManager().getSelectionContainsElementWithId(this.uid());
			if(selection != null && selection.isEditing() == false) {
				rubberBand = selection.rubberBand();
			}
		}

		if(m_extraHandles != null && m_extraHandles.size() > 0) {
			if(rubberBand != null) {
				final DrOvRubberBand rubberBand_ = rubberBand;
				final ArrayList<DrOvRubberBandHandle> oldExtraHandles = new ArrayList<DrOvRubberBandHandle>(m_extraHandles);

				DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Removal runs later on the main thread while this method clears and
						// refills the list. It iterates a copy taken before the list was cleared.
						for(DrOvRubberBandHandle extraHandle : oldExtraHandles) {
							rubberBand_.removeExtraHandle(extraHandle);
						}
					}
				});
			}

			m_extraHandles.clear();
		}

		int extraHandleCount = this.extraHandleCount_();
		// When the hook reports no handles, the list is dropped, and getHandleCount and the
		// callbacks see null.
		if(extraHandleCount == 0) {
			m_extraHandles = null;
			return;
		}
		else if(m_extraHandles == null) {
			m_extraHandles = new ArrayList<DrOvRubberBandHandle>(extraHandleCount);
		}

		Bitmap extraHandleImage = this.context().settings().rubberBandExtraHandleImage;
		for(int handleIndex = 0; handleIndex < extraHandleCount; ++handleIndex) {
			final DrOvRubberBandHandle extraHandle = new DrOvRubberBandHandle(extraHandleImage);

			extraHandle.setCenterPoint(this.extraHandlePointAtIndex_(handleIndex));
			extraHandle.setIsEnabled(this.extraHandleEnablementAtIndex_(handleIndex));
			// The uid is set to the index, the key that getIndexOfHandle and the other handle
			// callbacks use.
			extraHandle.setUid(handleIndex);
			extraHandle.setOwner(this);

			m_extraHandles.add(extraHandle);

			if(rubberBand != null) {
				final DrOvRubberBand rubberBand_ = rubberBand;

				DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
					@Override
					public void run() {
						rubberBand_.addExtraHandle(extraHandle);
					}
				});
			}
		}
	}


	//////////[Replacements]//////////

	public void registerReplacementOfModelPropertyForName(String propertyName, Object replacement, boolean forRedo) {
		if(this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		else if(propertyName == null) {
			DrUtLogger.error(1, null);
			return;
		}
		else if(m_canRegisterReplacementsOfModel == false) {
			DrUtLogger.error(2, null);
			return;
		}

		// forRedo selects the reverse model. A null replacement removes the property instead of
		// storing it.
		if(forRedo == true) {
			if(replacement != null) {
				DrAcModel.setPropertyForName(propertyName, replacement, m_reverseReplacements);
			}
			else {
				DrAcModel.removePropertyForName(propertyName, m_reverseReplacements);
			}
		}
		else {
			if(replacement != null) {
				DrAcModel.setPropertyForName(propertyName, replacement, m_replacements);
			}
			else {
				DrAcModel.removePropertyForName(propertyName, m_replacements);
			}
		}
	}

	public boolean canRegisterReplacementsOfModel() {
		return m_canRegisterReplacementsOfModel;
	}

	private void beginRegistrationOfReplacements() {
		// Uses the same conditions as the snapshot gate, but checks the command manager's
		// extra-data acceptability instead of the collaboration flags. Two empty replacement
		// models are created only when it passes.
		m_canRegisterReplacementsOfModel = this.context().commandManager().extraDataAcceptability() && ! m_isUnknown && m_necessityOfForwardCompatibility && this.model() != null;

		if(m_canRegisterReplacementsOfModel) {
			m_replacements = DrAcModel.newModelWithType(EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, this.model());
			m_reverseReplacements = DrAcModel.newModelWithType(EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, this.model());
		}
	}

	private void endRegistrationOfReplacements() {
		if(m_canRegisterReplacementsOfModel == false) {
			return;
		}

		// Models that hold properties go to the command manager, the forward one with flag false
		// and the reverse one with true. Empty models are cleared and destroyed. Either way the
		// fields are dropped and the window closes.
		if(DrAcModel.checkPropertiesOfModel(m_replacements, true)) {
			this.context().commandManager().setExtraDataPropertyForName(this.extraDataNameForReplacements(), m_replacements, false, false);
		}
		else {
			DrAcModel.removeAllProperties(m_replacements);
			DrAcModel.destroy(m_replacements);
		}

		if(DrAcModel.checkPropertiesOfModel(m_reverseReplacements, true)) {
			this.context().commandManager().setExtraDataPropertyForName(this.extraDataNameForReplacements(), m_reverseReplacements, true, false);
		}
		else {
			DrAcModel.removeAllProperties(m_reverseReplacements);
			DrAcModel.destroy(m_reverseReplacements);
		}

		m_replacements = null;
		m_reverseReplacements = null;

		m_canRegisterReplacementsOfModel = false;
	}

	private void applyReplacements(IModel replacements) {
		if(replacements == null || this.model() == null) {
			return;
		}

		// Copies every property into the element model; a null value is logged and skipped.
		for(String propertyName : DrAcModel.allPropertyNames(replacements, true)) {
			Object replacement = DrAcModel.propertyForName(propertyName, replacements);

			if(replacement != null) {
				DrAcModel.setPropertyForName(propertyName, replacement, this.model());
			}
			else {
				DrUtLogger.error(0, null);
			}
		}
	}


	//////////[Custom Abstract Internal Accessor]//////////

	protected DrArrowType arrowType_() {
		return DrArrowType.NONE;
	}

	protected float arrowAngle_() {
		// Angle at the start tip between a point 10 units to its right and the end tip, measured
		// against the positive x direction. For example, tips (0,0) and (0,10) form a right angle
		// with (10,0).
		return DrUtMathUtility.angleInDegreesMadeByPoints(IOSUtil.CGPointMake(m_startHeadTip.x + 10.0f, m_startHeadTip.y), m_startHeadTip, m_endHeadTip);
	}

	// note: ExtraHandle

	protected int extraHandleCount_() {
		// The defaults below give the base element no extra handles and no transform or handle
		// behaviour; subclasses override them.
		return 0;
	}

	protected PointF extraHandlePointAtIndex_(int handleIndex) {
		return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	}

	protected PointF extraHandlePointAtIndex_(int handleIndex, Map<String, Number> variation) {
		return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	}

	protected boolean extraHandleEnablementAtIndex_(int handleIndex) {
		return false;
	}

	protected Map<String, Number> extraHandleVariationAtIndex_(int handleIndex) {
		return null;
	}

	protected Map<String, Number> extraHandleVariationAtIndex_(int handleIndex, PointF handlePoint) {
		return null;
	}

	protected boolean setExtraHandleVariation_(Map<String, Number> variation, int handleIndex) {
		return false;
	}

	protected boolean applyExtraHandlePoint_(PointF evaluatedCenterPoint, int handleIndex) {
		return false;
	}

	protected boolean editExtraHandleWithVariationAlways_() {
		return false;
	}

	protected PointF evaluateExtraHandlePoint_(PointF centerPoint, int handleIndex) {
		return centerPoint;
	}

	protected boolean checkEqualityOfExtraHandleVariations(Map<String, Number> v1, Map<String, Number> v2, int handleIndex) {
		return false;
	}

	protected boolean checkMovementOfExtraHandleAtIndex_(int handleIndex, PointF newCenterPoint, PointF oldCenterPoint) {
		return false;
	}

	protected void cancelEvaluationOfExtraHandleAtIndex_(int handleIndex) {
	}

	protected Path highlightPathWithExtraHandlePoint_(PointF extraHandlePoint, int handleIndex, PointF headPoint1, PointF headPoint2, PointF evaluatedEndHeadPoint1, PointF evaluatedEndHeadPoint2) {
		// The base preview is the current path unchanged, and the head direction points are left
		// as passed.
		return IOSUtil.copy(m_bezierPath);
	}

	protected float adjustLineWidthWithTransform_(Matrix transform, float transformScale, float lineWidth) {
		return lineWidth;
	}

	protected float adjustLineWidthWithExtraHandlePoint_(PointF extraHandlePoint, int handleIndex, float lineWidth) {
		return lineWidth;
	}

	protected boolean applyTransform_(Matrix transform, float transformScale) {
		// Returns whether the geometry changed; the base returns false, so no handle rebuild
		// follows.
		return false;
	}

	protected boolean applyPaths_() {
		return false;
	}


	//////////[Static Methods]//////////

	public static boolean checkArrowElementModel(IModel model) {
		return (DrPointsBaseElement.checkPointsBaseElementModel(model) && DrElement.getTypeFromModel(model) == DrElementType.ARROW);
	}

	public static DrArrowType getArrowTypeFromModel(IModel model) {
		if(model == null) {
			return DrArrowType.UNKNOWN;
		}

		// Gives UNKNOWN for a null model or a missing key.
		return DrAcModel.intPropertyForName(MODEL_PROPERTY_ARROW_TYPE, DrArrowType.UNKNOWN, model);
	}

	public static IModel getPenStyleModelFromModel(IModel model) {
		if(model == null) {
			return null;
		}

		return DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
	}

	public static void setPenStyleModelToModel(IModel model, IModel penStyleModel) {
		if(model == null) {
			return;
		}
		else if(DrStPenStyle.checkPenStyleModel(penStyleModel) == false) {
			DrUtLogger.error(0, null);
		}
		else {
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE, penStyleModel, model);
		}
	}

	public static IModel newEmptyArrowElementModelWithFamily(IModel family) {
		IModel model = DrPointsBaseElement.newEmptyPointsBaseElementModelWithFamily(family);

		if(model != null) {
			// Tags the new model with the ARROW element type.
			DrAcModel.setIntPropertyForName("T", DrElementType.ARROW, model);
		}
		else {
			DrUtLogger.error(0, null);
		}

		return model;
	}

	public static DrArrowElement changePenStyleOfArrowElement(DrArrowElement arrowElement, DrStPenStyle penStyle) {
		if(arrowElement == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		else if(penStyle == null) {
			DrUtLogger.error(1, null);
			return arrowElement;
		}

		DrStArrowPenStyle newPenStyle = null;

		// A simple pen is copied into a new arrow pen that keeps the current head type and
		// position. A calligraphic or fountain pen gives width, colour, alpha and ink, while cap,
		// join, miter, dash, fill and heads come from the current arrow pen. An arrow pen is used
		// as is.
		switch(penStyle.penType()) {
			case SIMPLE:
				{
					newPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(penStyle.model());

					((DrStSimplePenStyle)penStyle).copyToStyle(newPenStyle);

					newPenStyle.setInkId(penStyle.inkId());
					newPenStyle.setHeadType(arrowElement.penStyle().headType());
					newPenStyle.setHeadPosition(arrowElement.penStyle().headPosition());
				}
				break;

			case CALLIGRAPHIC:
			case FOUNTAIN:
				{
					newPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(penStyle.model());

					newPenStyle.setLineWidth(penStyle.lineWidth());
					newPenStyle.setLineColorRGB(penStyle.lineColorRed(), penStyle.lineColorGreen(), penStyle.lineColorBlue());
					newPenStyle.setLineAlpha(penStyle.lineAlpha());
					newPenStyle.setInkId(penStyle.inkId());

					DrStArrowPenStyle oldPenStyle = arrowElement.penStyle();

					newPenStyle.setLineCap(oldPenStyle.lineCap());
					newPenStyle.setLineJoin(oldPenStyle.lineJoin());
					newPenStyle.setMiterLimit(oldPenStyle.miterLimit());

					if(oldPenStyle.lineDash() != null) {
						// The old dash's scale is measured against the first base interval. The
						// dash is then rebuilt from the two base intervals at that scale.
						float lineDashScale = oldPenStyle.getLineDashScaleWithBaseDashInterval(arrowElement.context().settings().lineDashBaseInterval1, true);

						newPenStyle.setLineDash(Arrays.asList(new Number[] { arrowElement.context().settings().lineDashBaseInterval1, arrowElement.context().settings().lineDashBaseInterval2 }));
						newPenStyle.updateLineDashWithScale(lineDashScale, true);
					}

					newPenStyle.setFillType(oldPenStyle.fillType());
					newPenStyle.setFillColors((oldPenStyle.fillColors() != null) ? IOSUtil.copy(oldPenStyle.fillColors()) : null);
					newPenStyle.setFillAlpha(oldPenStyle.fillAlpha());

					newPenStyle.setHeadType(oldPenStyle.headType());
					newPenStyle.setHeadPosition(oldPenStyle.headPosition());
				}
				break;

			case ARROW:
				newPenStyle = (DrStArrowPenStyle)penStyle;
				break;

			default:
				DrUtLogger.error(2, null);
				newPenStyle = arrowElement.penStyle();
				break;
		}

		arrowElement.setPenStyle(newPenStyle);

		return arrowElement;
	}


	//////////[Helpers]//////////

	private int lastCoverIndex() {
		// Gives the index of the last cover, or -1 without path rects. For example, 3 path rects
		// and one head give 2 + 1 = 3.
		int coverCount = DrAcRectArray.count(m_pathRects) - 1;
		if(coverCount < 0) {
			return -1;
		}

		if(! m_startHeadPath.isEmpty()) {
			coverCount += 1;
		}
		if(! m_endHeadPath.isEmpty()) {
			coverCount += 1;
		}

		return coverCount;
	}

	private void updatePenStyleWithTransform(Matrix transform, float angleInDegrees, float contentScale) {
		// Scale 1 leaves the style untouched. Otherwise a clone gets width × scale, for example 2
		// × 1.5 = 3, has its dashes adjusted to the new width, and is installed through
		// updatePenStyle.
		if(m_penStyle != null && contentScale != 1.0f) {
			float newLineWidth = m_penStyle.lineWidth() * contentScale;
			DrStArrowPenStyle newPenStyle = (DrStArrowPenStyle)m_penStyle.cloneWithFamily(m_penStyle.model());

			newPenStyle.updateLineDashWithLineWidth(newLineWidth);
			newPenStyle.setLineWidth(newLineWidth);

			this.updatePenStyle(newPenStyle);
		}
	}

	private void updatePathAndRects() {
		float inset = 0.0f;

		// Rebuilds the stroke path and one rect per valid sub-path, then the adjusted width and
		// both heads. lastPoint tracks the previous end, so continuing sub-paths draw from it.
		m_bezierPath.reset();
		DrAcRectArray.removeAllRects(m_pathRects);

		int infoSize = m_pathInformation.size();
		if(infoSize == 0) {
			return;
		}

		PointArray points = this.points();
		PointF lastPoint = IOSUtil.CGPointMake(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		int infoIndex = 0;

		while(infoIndex < infoSize) {
			DrArrowPathType pathType = EnumUtil.enumOf(m_pathInformation.get(infoIndex++).intValue(), DrArrowPathType.NONE);
			int pathStartPointIndex = m_pathInformation.get(infoIndex++).intValue();

			// infoIndex already points past this pair, so infoIndex + 1 is the next pair's start
			// index.
			int pathPointCount = (infoIndex < infoSize) ? m_pathInformation.get(infoIndex + 1).intValue() : DrAcPointArray.count(points);
			pathPointCount -= pathStartPointIndex;

			// A sub-path with no points is skipped and adds neither a rect nor a segment.
			if(pathPointCount <= 0) {
				DrUtLogger.error(0, null);
				continue;
			}

			boolean moveToFirst = false;

			switch(pathType) {
				case LINE:
					{
						PointF point1 ;
						PointF point2;

						switch(pathPointCount) {
							case 1:
								point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								if(DrUtMathUtility.checkFinitePoint(lastPoint)) {
									point1 = lastPoint;
								}
								else {
									point1 = point2;
									DrUtLogger.error(1, null);
								}
								break;

							case 2:
								point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, points);
								// moveTo is issued only when this start differs from the previous
								// end under checkEquality. The first sub-path always moves,
								// because lastPoint starts at infinity, and joined sub-paths stay
								// one contour.
								moveToFirst = (DrUtMathUtility.checkEquality(point1, lastPoint, 5) == false);
								break;

							default:
								point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, points);
								moveToFirst = (DrUtMathUtility.checkEquality(point1, lastPoint, 5) == false);
								DrUtLogger.error(2, null);
								break;
						}

						if(moveToFirst) {
							m_bezierPath.moveTo(point1.x, point1.y);
						}

						m_bezierPath.lineTo(point2.x, point2.y);
						DrAcRectArray.addRect(DrUtMathUtility.boundsOfPoints(point1, point2), m_pathRects);

						lastPoint = point2;
					}
					break;

				case QUAD_CURVE:
					{
						PointF point1;
						PointF point2;
						PointF point3;

						switch(pathPointCount) {
							case 1:
								point1 = point2 = point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								DrUtLogger.error(4, null);
								break;

							case 2:
								point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, points);
								if(DrUtMathUtility.checkFinitePoint(lastPoint)) {
									point1 = lastPoint;
								}
								else {
									point1 = point2;
									DrUtLogger.error(3, null);
								}
								break;

							case 3:
								point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, points);
								point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, points);
								moveToFirst = (DrUtMathUtility.checkEquality(point1, lastPoint, 5) == false);
								break;

							default:
								point1 = DrAcPointArray.pointAtIndex(pathStartPointIndex, points);
								point2 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 1, points);
								point3 = DrAcPointArray.pointAtIndex(pathStartPointIndex + 2, points);
								moveToFirst = (DrUtMathUtility.checkEquality(point1, lastPoint, 5) == false);
								DrUtLogger.error(5, null);
								break;
						}

						if(moveToFirst) {
							m_bezierPath.moveTo(point1.x, point1.y);
						}

						m_bezierPath.quadTo(point2.x, point2.y, point3.x, point3.y);
						// inset is 0 here; the cover growth by the line width is applied later in
						// coverAtIndex_.
						DrAcRectArray.addRect(DrUtPathUtility.getQuadCurveBounds(point1, point2, point3, inset), m_pathRects);

						lastPoint = point3;
					}
					break;

				default:
					DrUtLogger.error(6, null);
					break;
			}
		}

		// note: Adjusted-LineWidth

		if(m_penStyle == null) {
			return;
		}

		m_adjustedLineWidth = this.adjustLineWidthWithTransform_(IOSUtil.CGAffineTransformIdentity, 1.0f, m_penStyle.lineWidth());

		// note: Update StartHead/EndHead

		DrAcPointArray.removeAllPoints(m_startHeadPoints);
		DrAcPointArray.removeAllPoints(m_endHeadPoints);
		m_startHeadPath.reset();
		m_endHeadPath.reset();
		m_startHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		m_startHeadPoint1.set(m_startHeadTip);
		m_startHeadPoint2.set(m_startHeadTip);
		m_endHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		m_endHeadPoint1.set(m_endHeadTip);
		m_endHeadPoint2.set(m_endHeadTip);

		// Start Head

		switch(EnumUtil.enumOf(m_pathInformation.get(0).intValue(), DrArrowPathType.NONE)) {
			// The start head's direction runs from point 1 to point 0, so it sits at the first
			// point for either sub-path type; for a curve, point 1 is the control point.
			case LINE:
				m_startHeadPoint1.set(DrAcPointArray.pointAtIndex(1, points));
				m_startHeadPoint2.set(DrAcPointArray.pointAtIndex(0, points));
				break;

			case QUAD_CURVE:
				m_startHeadPoint1.set(DrAcPointArray.pointAtIndex(1, points));
				m_startHeadPoint2.set(DrAcPointArray.pointAtIndex(0, points));
				break;

			default:
				DrUtLogger.error(7, null);
				break;
		}

		DrUtArrowUtility.addHeadPointsToArray(m_startHeadPoints, m_startHeadPoint1, m_startHeadPoint2, this.startHeadType(), m_adjustedLineWidth, m_penStyle.headRatio(), m_startHeadTip);
		constructHeadPath(m_startHeadPath, m_startHeadPoints);

		// End Head

		int pointCount = DrAcPointArray.count(points);

		// The end head uses the last two points: for a full line, its segment; for a full curve,
		// control and end.
		switch(EnumUtil.enumOf(m_pathInformation.get(infoSize - 2).intValue(), DrArrowPathType.NONE)) {
			case LINE:
				m_endHeadPoint1.set(DrAcPointArray.pointAtIndex(pointCount - 2, points));
				m_endHeadPoint2.set(DrAcPointArray.pointAtIndex(pointCount - 1, points));
				break;

			case QUAD_CURVE:
				m_endHeadPoint1.set(DrAcPointArray.pointAtIndex(pointCount - 2, points));
				m_endHeadPoint2.set(DrAcPointArray.pointAtIndex(pointCount - 1, points));
				break;

			default:
				DrUtLogger.error(8, null);
				break;
		}

        DrUtArrowUtility.addHeadPointsToArray(m_endHeadPoints, m_endHeadPoint1, m_endHeadPoint2, this.endHeadType(), m_adjustedLineWidth, m_penStyle.headRatio(), m_endHeadTip);
        constructHeadPath(m_endHeadPath, m_endHeadPoints);
	}

	private static void constructHeadPath(Path headPath, PointArray headPoints) {
		// Head points are a start point followed by (control, point) pairs. An equal pair draws a
		// straight edge; any other pair draws a quadratic curve.
		int headPointCount = DrAcPointArray.count(headPoints);
		PointF point = DrAcPointArray.pointAtIndex(0, headPoints);

		headPath.moveTo(point.x, point.y);

		for(int headPointIndex = 1; headPointIndex < headPointCount;) {
			PointF controlPoint = DrAcPointArray.pointAtIndex(headPointIndex++, headPoints);
			point = DrAcPointArray.pointAtIndex(headPointIndex++, headPoints);

			if(IOSUtil.CGPointEqualToPoint(controlPoint, point)) {
				headPath.lineTo(point.x, point.y);
			}
			else {
				headPath.quadTo(controlPoint.x, controlPoint.y, point.x, point.y);
			}
		}
	}

	private static float distanceToHeadPath(Path headPath, PointArray headPoints, PointF point) {
		// A point inside the filled head counts as distance 0. Otherwise the result is the minimum
		// over the head's edges, stopping at the first zero.
		if(IOSUtil.CGPathContainsPoint(headPath, null, point, false)) {
			return 0.0f;
		}

		float distance = Float.MAX_VALUE;
		float calculatedDistance;
		int headPointCount = DrAcPointArray.count(headPoints);
		PointF lastPoint = DrAcPointArray.pointAtIndex(0, headPoints);

		for(int headPointIndex = 1; headPointIndex < headPointCount;) {
			PointF controlPoint = DrAcPointArray.pointAtIndex(headPointIndex++, headPoints);
			PointF point2 = DrAcPointArray.pointAtIndex(headPointIndex++, headPoints);

			if(IOSUtil.CGPointEqualToPoint(controlPoint, point2)) {
				calculatedDistance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(lastPoint, point2, point);
			}
			else {
				calculatedDistance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(lastPoint, controlPoint, point2, point);
			}

			if(calculatedDistance < distance) {
				if(calculatedDistance == 0.0f) {
					return 0.0f;
				}

				distance = calculatedDistance;
			}

			lastPoint = point2;
		}

		return distance;
	}

	private static float distanceToHeadPath(Path headPath, PointArray headPoints, PointF point1, PointF point2) {
		// Gives zero if either end of the segment lies inside the head. Otherwise it is the
		// minimum edge-to-segment distance, again stopping at zero.
		if(IOSUtil.CGPathContainsPoint(headPath, null, point1, false) || IOSUtil.CGPathContainsPoint(headPath, null, point2, false)) {
			return 0.0f;
		}

		float distance = Float.MAX_VALUE;
		float calculatedDistance;
		int headPointCount = DrAcPointArray.count(headPoints);
		PointF lastPoint = DrAcPointArray.pointAtIndex(0, headPoints);

		for(int headPointIndex = 1; headPointIndex < headPointCount;) {
			PointF controlPoint = DrAcPointArray.pointAtIndex(headPointIndex++, headPoints);
			PointF point4 = DrAcPointArray.pointAtIndex(headPointIndex++, headPoints);

			if(IOSUtil.CGPointEqualToPoint(controlPoint, point4)) {
				calculatedDistance = DrUtPathUtility.getDistanceBetweenSegments(lastPoint, point4, point1, point2);
			}
			else {
				calculatedDistance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(lastPoint, controlPoint, point4, point1, point2);
			}

			if(calculatedDistance < distance) {
				if(calculatedDistance == 0.0f) {
					return 0.0f;
				}

				distance = calculatedDistance;
			}

			lastPoint = point4;
		}

		return distance;
	}

	private String extraDataNameForEditedByUnknown() {
		// Built on first use from the current uid when setUid has not already set it.
		if(m_extraDataNameForEditedByUnknown == null) {
			m_extraDataNameForEditedByUnknown = EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN.concat(DrUtIdGenerator.stringFromId(this.uid()));
		}

		return m_extraDataNameForEditedByUnknown;
	}

	private String extraDataNameForPoints() {
		if(m_extraDataNameForPoints == null) {
			m_extraDataNameForPoints = EXTRA_DATA_NAME_PREFIX_POINTS.concat(DrUtIdGenerator.stringFromId(this.uid()));
		}

		return m_extraDataNameForPoints;
	}

	private String extraDataNameForPathInformation() {
		if(m_extraDataNameForPathInformation == null) {
			m_extraDataNameForPathInformation = EXTRA_DATA_NAME_PREFIX_PATH_INFORMATION.concat(DrUtIdGenerator.stringFromId(this.uid()));
		}

		return m_extraDataNameForPathInformation;
	}

	private String extraDataNameForReplacements() {
		if(m_extraDataNameForReplacements == null) {
			m_extraDataNameForReplacements = EXTRA_DATA_NAME_PREFIX_REPLACEMENTS.concat(DrUtIdGenerator.stringFromId(this.uid()));
		}

		return m_extraDataNameForReplacements;
	}

	private static void savePathInformationToModel(IModel model, List<Number> pathInformation) {
		if(model == null) {
			return;
		}

		// A null or empty list removes the key instead of storing an empty array.
		if(pathInformation != null && pathInformation.size() > 0) {
			DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PATH_INFORMATION, pathInformation, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PATH_INFORMATION, model);
		}
	}

	private static void savePenStyleToModel(IModel model, DrStArrowPenStyle penStyle) {
		if(model == null) {
			return;
		}

		// A null style, or one without a model, removes the key.
		if(penStyle != null && penStyle.model() != null) {
			DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE, penStyle.model(), model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
		}
	}

	private static void saveExtraHandlesEnablementToModel(IModel model, boolean extraHandlesEnablement) {
		if(model == null) {
			return;
		}

		// Only false is stored; true is represented by the key's absence, matching the default of
		// true used at init.
		if(extraHandlesEnablement == false) {
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, false, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, model);
		}
	}

	private List<Number> copyAsNumberList(List<?> objectList) {
		// The new list is sized to the input and converts each entry through TypeUtils.toNumber.
		ArrayList<Number> numberList = new ArrayList<Number>(objectList.size());

		for(Object obj : objectList) {
			numberList.add(TypeUtils.toNumber(obj));
		}

		return numberList;
	}


}
