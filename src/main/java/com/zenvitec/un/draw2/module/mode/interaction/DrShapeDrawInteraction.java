/*
 * Turns one freehand stroke into a recognized shape element. handleTouch routes each touch phase
 * to a private handler. The begin handler checks drawability, clones the pen style, puts a new
 * stroke drawer on the stroke layer and seeds the smoother, path utility and shape recognizer.
 * Each move feeds smoothed points through the path utility into both the drawer and the
 * recognizer. On end, the handler recognizes the stroke and builds an element, then either adds it
 * at once with a registered command or parks it, keyed by drawer uid, until
 * receiveCompletionWithDrawer runs. Those maps are shared between the two paths under synchronized
 * blocks, and destroy is deferred while any element is still parked.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.shape.DrShRecognitionResult;
import com.zenvitec.un.draw2.library.shape.DrShRecognizerOption;
import com.zenvitec.un.draw2.library.shape.DrShShapeRecognizer;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.arrow.DrLineArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrDiskShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrRectangleElement;
import com.zenvitec.un.draw2.module.element.shape.DrSimpleShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrTriangleElement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the owner of each drawer it creates, and receiveCompletionWithDrawer is
 * where parked elements are finally added.
 */
public class DrShapeDrawInteraction
    implements DrInteraction, DrOvDrawerOwner
{
	/** Insert order of created element.
	 */
	private int 						m_insertOrder;
	
	/**
	 * Defaults to -1 from the constructor; any negative value means no fixed order, which leaves
	 * the marker lookup or -1 to reach addElement.
	 */
	public int insertOrder()
	{
		return m_insertOrder;
	}
	
	public void setInsertOrder(int value)
	{
		m_insertOrder = value;
	}
	
	/** If true, the created element is added when the drawer completion is received.
	 */
	private boolean						m_delayCompletion;
	
	/**
	 * Defaults to true, and it only takes effect when the touch ends inside the overlay; otherwise
	 * the element is added immediately.
	 */
	public boolean delayCompletion()
	{
		return m_delayCompletion;
	}
	
	public void setDelayCompletion(boolean value)
	{
		m_delayCompletion = value;
	}
	
	/** Set this property to true if you want to do not clear overlay when receiveCompletionWithDrawer is called.
	 */
	private boolean						m_doNotClearOverlay;
	
	public boolean doNotClearOverlay()
	{
		return m_doNotClearOverlay;
	}
	
	public void setDoNotClearOverlay(boolean value)
	{
		m_doNotClearOverlay = value;
	}
	
	/** If true and no insert order is set, the marking order at the touch start point is used.
	 */
	private boolean 					m_markerModeEnabled;
	
	public boolean markerModeEnabled()
	{
		return m_markerModeEnabled;
	}
	
	public void setMarkerModeEnabled(boolean value)
	{
		m_markerModeEnabled = value;
	}
	
	/**
	 * Reports whether recognized elements are still parked awaiting drawer completion, not whether
	 * a finger is down; it returns false once the map is gone.
	 */
	public boolean isDrawing()
	{
		if(m_elementMap == null)
		{
			return false;
		}
		
		synchronized(m_elementMap)
		{
			return(m_elementMap.size() > 0);
		}
	}
	
	/**
	 * Set to null at the end of destroy, after which receiveCompletionWithDrawer skips adding
	 * elements.
	 */
	DrModuleContext 					m_context;
	
	DrUtMiddlePointSmoother 			m_smoother;
	DrUtPathUtility 					m_pathUtility;
	DrShShapeRecognizer 				m_shapeRecognizer;
	
	DrOvSimpleStrokeDrawer 				m_drawer;
	
	DrStSimplePenStyle 					m_penStyle;
	
	/**
	 * Set by moveTouch; an ENDED touch with no MOVED before it is cancelled instead of recognized.
	 */
	boolean 							m_moved;
	/**
	 * Set when the start point is not drawable, so MOVED does nothing; it is reset by the ENDED or
	 * CANCELED touch of that stroke.
	 */
	boolean 							m_ignoreTouch;
	
	private boolean						m_isActive;
	
	/**
	 * Key is the drawer uid, value is the element waiting for that drawer to complete; its size
	 * drives isDrawing and deferred destruction.
	 */
	HashMap<Number, DrElement> 			m_elementMap;
	
	/** Created element insert order mapping dictionary for each drawer uid.
	 *  Key is the drawer uid, and a value is the element order.
	 */
	HashMap<Number, Number> 			m_orderMap;
	
	/** Created element insert marker-based order mapping dictionary for each drawer uid.
	 *  Key is the drawer uid, and a value is the touch start point. 
	 */
	HashMap<Number, PointF> 			m_markingPointMap;
	
	/**
	 * True while destroy is postponed and this object is stocked in the context;
	 * receiveCompletionWithDrawer clears it.
	 */
	boolean 							m_delayingDestruction;

	/**
	 * Post-incremented per stroke, so the first drawer gets uid 0, the next gets 1, and so on.
	 */
	int 								m_idCounter;

	
	public DrShapeDrawInteraction(DrModuleContext context)
	{
		// initialize variables
		m_context = context;
		
		m_smoother = new DrUtMiddlePointSmoother();
		// The smoother's tuning comes from module settings once, at construction.
		m_smoother.setSmoothness(m_context.settings().simpleStrokeSmoothness);
		m_smoother.setInferenceRatio1(m_context.settings().middlePointSmootherInferenceRatio1);
		m_smoother.setInferenceRatio2(m_context.settings().middlePointSmootherInferenceRatio2);
		m_pathUtility = new DrUtPathUtility();
		m_shapeRecognizer = new DrShShapeRecognizer();
		
		m_elementMap = new HashMap<Number, DrElement>();
		m_orderMap = new HashMap<Number, Number>();
		m_markingPointMap = new HashMap<Number, PointF>();
		m_ignoreTouch = false;
		m_delayingDestruction = false;
		
		// initialize property
		setInsertOrder(-1);
		setDelayCompletion(true);
		setDoNotClearOverlay(false);
		setMarkerModeEnabled(false);
	}

	/**
	 * Identifies this interaction as the shape-draw kind.
	 */
	public DrInteraction.Type type()
	{
		return DrInteraction.Type.SHAPE_DRAW;
	}
	
	/**
	 * A null touch is logged and ignored; touch types other than the four handled below do
	 * nothing.
	 */
	public void handleTouch(DrOvTouch touch)
	{
		// check argument
		if(touch == null)
		{
			DrUtLogger.error(0, null);
			return;
		}
		
		switch(touch.type())
		{
			case BEGAN:
				beginTouch(touch);
				break;
				
			case MOVED:
				moveTouch(touch);
				break;
				
			case ENDED:
				endTouch(touch);
				break;
				
			case CANCELED:
				cancelTouch(touch);
				break;
		}
	}
	
	/**
	 * While elements are parked, the object stocks itself in the context and returns. Once the
	 * last completion empties the map, receiveCompletionWithDrawer unstocks it and calls destroy
	 * again. Example: two parked elements mean the first completion leaves a count of 1 and
	 * nothing happens, while the second leaves 0 and teardown runs. A repeat call while deferring
	 * returns at once.
	 */
	public void destroy()
	{
		if(m_delayingDestruction)
		{
			return;
		}
		
		if(m_elementMap != null)
		{
			synchronized(m_elementMap)
			{
				if(m_elementMap.size() > 0)
				{
					m_delayingDestruction = true;
					m_context.stockObject(this);
					return;
				}
			}
		}
		
		// Runs before the helpers are nulled, so the current drawer and helper state are still
		// reachable and can be cleared.
		cancel();
		
		if(m_orderMap != null)
		{
			synchronized(m_orderMap)
			{
				m_orderMap.clear();
				m_orderMap = null;
			}
		}
		if(m_markingPointMap != null)
		{
			synchronized(m_markingPointMap)
			{
				m_markingPointMap.clear();
				m_markingPointMap = null;
			}
		}
		
		m_context = null;
		m_smoother = null;
		m_pathUtility = null;
		m_shapeRecognizer = null;
	}
	
	public boolean isActive()
	{
		return m_isActive;
	}
	
	public void setIsActive(boolean isActive)
	{
		m_isActive = isActive;
	}
	
	public void receiveCompletionWithDrawer(DrOvDrawer drawer)
	{
		// Keys were stored in endTouch as boxed Integer values too, so the lookup matches; a
		// Number key of another boxed type with the same value would not be equal in the HashMap.
		Integer uid = drawer.uid();
		DrElement element;
		int count;
		
		// element
		synchronized(m_elementMap)
		{
			element = m_elementMap.get(uid);
			// The entry is removed whether or not it existed. The remaining count is read inside
			// the same lock, which later decides deferred teardown.
			m_elementMap.remove(uid);
			count = m_elementMap.size();
		}
		
		// order
		int order = -1;
		if(m_orderMap != null)
		{
			synchronized(m_orderMap)
			{
				Number orderNum = m_orderMap.get(uid);
				if(orderNum != null)
				{
					order = orderNum.intValue();
				}
			}
		}
		// The marker fallback applies only when no explicit order was stored. It resolves the
		// marking order now, at completion, from the saved start point.
		if(order < 0 && m_markingPointMap != null)
		{
			synchronized(m_markingPointMap)
			{
				PointF point = m_markingPointMap.get(uid);
				if(point != null)
				{
					order = m_context.getMarkingOrderAtPoint(point);
				}
			}
		}
		
		// add element
		if(element != null && m_context != null)
		{
			// Skipped when nothing was parked for this uid, for example when endTouch added the
			// element immediately, or when destroy has already released the context.
			addElement(element, order);
		}
		
		// clear drawer 
		if(!doNotClearOverlay())
		{
			// Unless doNotClearOverlay is set, the finished preview drawer is taken off its layer.
			if(drawer.layer() != null)
			{
				drawer.layer().removeDrawer(drawer);
			}
		}
		
		// delay destruction
		if(m_delayingDestruction && count == 0)
		{
			// Only the completion that empties the map finishes a deferred destroy. The flag is
			// cleared first so destroy does not return early again, and unstock pairs with the
			// stockObject call in destroy.
			m_delayingDestruction = false;
			m_context.unstockObject(this);		
			destroy();
		}
	}
	
	// private method
	
	private void beginTouch(DrOvTouch touch)
	{
		// A start point where drawing is not allowed makes the whole stroke ignored until it ends
		// or is cancelled.
		boolean drawability = m_context.checkDrawabilityAtPoint(touch.point());
		if (!drawability)
		{
			m_ignoreTouch = true;
			return;
		}
		
		// The full style, including fill, is kept in m_penStyle for the element created at the
		// end.
		m_penStyle = (DrStSimplePenStyle)m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model());
		DrStSimplePenStyle targetPenStyle;
		
		// The preview drawer never fills. When the style has a fill, a clone with fill type NONE,
		// made with a null family, styles the drawer, while m_penStyle keeps the fill for the
		// element.
		if(m_penStyle.fillType() == DrStSimplePenStyle.FillType.NONE)
		{
			targetPenStyle = m_penStyle;
		}
		else
		{
			targetPenStyle = (DrStSimplePenStyle)m_penStyle.cloneWithFamily(null);
			targetPenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
		}
		
		m_drawer = new DrOvSimpleStrokeDrawer();
		m_drawer.setOwner(this);
		m_drawer.setUid(m_idCounter++);
		m_drawer.setStyle(targetPenStyle);
		
		// Assumes the layer with the context's stroke layer id is a DrOvDrawerLayer; the cast
		// fails otherwise.
		DrOvDrawerLayer drawerLayer = (DrOvDrawerLayer)touch.overlay().layerWithId(m_context.strokeLayerId());
		drawerLayer.addDrawer(m_drawer);
		
		m_smoother.beginAtPoint(touch.point());

		// The smoother's first result point becomes the shared origin for the path utility, the
		// recognizer and the drawer.
		PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
		
		m_pathUtility.setOptimizeForAcuteAngle(true);
		m_pathUtility.beginConstructionAtPoint(point);
		
		// Zoom is refreshed from the current display zoom at the start of every stroke.
		m_shapeRecognizer.setCoordinateZoom(m_context.displayZoom());
		m_shapeRecognizer.beginAtPoint(m_pathUtility.lastStartPoint());
		
		m_drawer.begin();
		m_drawer.moveToPoint(point);
		
		m_moved = false;
	}
	
	private void moveTouch(DrOvTouch touch)
	{
		// ignore touch
		if (m_ignoreTouch)
		{
			return;
		}
		
		// The result-point count before the move is the index of the first new point. Example:
		// with 1 point already, the new control and end points are read at indices 1 and 2.
		int index = DrAcPointArray.count(m_smoother.resultPoints());
		
		m_smoother.moveAtPoint(touch.point());
		
		PointF point0 = DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());
		index++;
		PointF point1 = DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());
		
		// The arguments are end point first, then control point, matching the order
		// addQuadCurveToPoint uses on the drawer.
		m_pathUtility.addQuadCurveToPoint(point1, point0);
		
		// When the path utility shifts the segment start, the drawer starts a new subpath there
		// before the segment is appended.
		if (m_pathUtility.startPointMoved())
		{
			m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
		}
		// The drawer and the recognizer receive the same segments for each path type, so the
		// recognized shape follows exactly what was previewed.
		switch(m_pathUtility.addedPathType())
		{
			case QUAD_CURVE:
				m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
				m_shapeRecognizer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
				break;
				
			case SINGLE_LINE_SEGMENT:
				m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
				m_shapeRecognizer.addLineToPoint(m_pathUtility.lastEndPoint());
				break;
				
			case DOUBLE_LINE_SEGMENTS:
				m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
				m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
				m_shapeRecognizer.addLineToPoint(m_pathUtility.lastControlPoint());
				m_shapeRecognizer.addLineToPoint(m_pathUtility.lastEndPoint());
				break;
		}
		
		// draw inferential points
		if(DrAcPointArray.count(m_smoother.inferentialPoints()) == 2)
		{
			m_drawer.addTemporaryQuadCurveToPoint(DrAcPointArray.pointAtIndex(1, m_smoother.inferentialPoints()),
					DrAcPointArray.pointAtIndex(0, m_smoother.inferentialPoints()));
		}
		
		m_moved = true;
	}
	
	private void endTouch(DrOvTouch touch)
	{
		// ignore touch
		if (m_ignoreTouch)
		{
			m_ignoreTouch = false;
			return;
		}
		
		// cancel if not moved
		if(!m_moved)
		{
			// A tap with no movement discards the drawer and all construction state; nothing is
			// recognized.
			cancel();
			return;
		}
		
		int index = DrAcPointArray.count(m_smoother.resultPoints());
		// endAtPoint returns how many result points it appended, and they are used in control/end
		// pairs. Example: a count of 4 gives two curves, from indices index and index+1, then
		// index+2 and index+3.
		int count = m_smoother.endAtPoint(touch.point());
		for(int i = 0; i < count; i += 2)
		{
			PointF point0 = DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());
			index++;
			PointF point1 = DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());
			index++;
			
			m_pathUtility.addQuadCurveToPoint(point1, point0);
			
			if (m_pathUtility.startPointMoved())
			{
				m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
			}
			switch(m_pathUtility.addedPathType())
			{
				case QUAD_CURVE:
					m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
					m_shapeRecognizer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
					break;
					
				case SINGLE_LINE_SEGMENT:
					m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
					m_shapeRecognizer.addLineToPoint(m_pathUtility.lastEndPoint());
					break;
					
				case DOUBLE_LINE_SEGMENTS:
					m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
					m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
					m_shapeRecognizer.addLineToPoint(m_pathUtility.lastControlPoint());
					m_shapeRecognizer.addLineToPoint(m_pathUtility.lastEndPoint());
					break;
			}
		}
		
		DrShRecognizerOption option = new DrShRecognizerOption();
		DrShRecognitionResult result = m_shapeRecognizer.recognizeWithOption(option);
		// A failed recognition clears every helper, cancels the drawer and takes it off its layer,
		// so nothing is added.
		if (result == null)
		{
			DrUtLogger.error(0, null);
			
			m_smoother.clear();
			m_pathUtility.clearConstruction();
			m_shapeRecognizer.clearPoints();
			m_drawer.cancel();
			if(m_drawer.layer() != null)
			{
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
			m_penStyle = null;
			
			return;
		}
		
		// A null element comes back for arcs, unknown types or failed extraction, and is handled
		// like a failed recognition.
		DrElement element = createElementFromRecognitionResult(result);
		if (element == null)
		{
			DrUtLogger.error(1, null);
			
			m_smoother.clear();
			m_pathUtility.clearConstruction();
			m_shapeRecognizer.clearPoints();
			m_drawer.cancel();
			if(m_drawer.layer() != null)
			{
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
			m_penStyle = null;

			return;
		}
		
		// add element
		boolean contained = touch.overlay().containsPoint(touch.point());
		if(contained && delayCompletion())
		{
			Integer uid = m_drawer.uid();
			synchronized(m_elementMap)
			{
				m_elementMap.put(uid, element);
			}
			// An explicit insert order wins. In marker mode the touch start point is saved
			// instead, and the marking order is looked up at completion.
			if(insertOrder() >= 0)
			{
				synchronized(m_orderMap)
				{
					m_orderMap.put(uid, insertOrder());
				}
			}
			else if(markerModeEnabled())
			{
				synchronized(m_markingPointMap)
				{
					m_markingPointMap.put(uid, IOSUtil.copy(touch.startPoint()));
				}
			}
		}
		else
		{
			// The immediate path resolves the marking order right away from the start point, or
			// passes -1 when no order applies.
			int order = insertOrder();
			if(order < 0 && markerModeEnabled())
			{
				order = m_context.getMarkingOrderAtPoint(touch.startPoint());
			}
			addElement(element, order);
		}
		
		//  end/cancel drawer
		if(contained)
		{
			// An inside stroke leaves its drawer on the layer, ended; an outside stroke's drawer
			// is cancelled and removed at once.
			m_drawer.end();
		}
		else
		{
			m_drawer.cancel();
			if(m_drawer.layer() != null)
			{
				m_drawer.layer().removeDrawer(m_drawer);
			}
		}

		// The helpers are reset for the next stroke. Only the reference to the drawer is dropped
		// here; an ended drawer stays on its layer.
		m_smoother.clear();
		m_pathUtility.clearConstruction();
		m_shapeRecognizer.clearPoints();
		m_drawer = null;
		m_penStyle = null;
	}
	
	/**
	 * Cancelling an ignored stroke just resets the ignore flag.
	 */
	private void cancelTouch(DrOvTouch touch)
	{
		// ignore touch
		if (m_ignoreTouch)
		{
			m_ignoreTouch = false;
			return;
		}
		
		cancel();
	}
	
	/**
	 * Every helper is null-checked, so this also runs safely on a call after destroy has released
	 * them.
	 */
	private void cancel()
	{
		if (m_drawer != null)
		{
			m_drawer.cancel();
			if(m_drawer.layer() != null)
			{
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
		}

		if (m_smoother != null)
		{
			m_smoother.clear();
		}
		if (m_pathUtility != null)
		{
			m_pathUtility.clearConstruction();
		}
		if (m_shapeRecognizer != null)
		{
			m_shapeRecognizer.clearPoints();
		}
		
		m_penStyle = null;
	}
	
	/**
	 * Stamps context-generated information on the element, wraps it in an add direction at the
	 * given order, and registers a command that collaborates permanently with everyone.
	 */
	private void addElement(DrElement element, int order)
	{
		// set information
		element.setInformation(m_context.generateInformation());

		// create direction
		DrAddRemoveDirection direction = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);
		direction.addElement(element, order, null);

		// execute command
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
	}
	
	/**
	 * Maps each recognized shape type to an element built with m_penStyle. Arcs, unknown types and
	 * failed geometry extraction give null, with failures logged.
	 */
	private DrElement createElementFromRecognitionResult(DrShRecognitionResult result)
	{
		DrElement element = null;

		switch(result.shapeType())
		{
			case LINE:
			{
				PointF startPoint = new PointF();
				PointF endPoint = new PointF();
				if(!result.checkLineStartPoint(startPoint, endPoint))
				{
					DrUtLogger.error(0, null);
					break;
				}
				
				// When checkEquality with argument 5 reports the two points equal, a single line
				// segment is built. Otherwise a line-arrow element is built, with an arrow pen
				// style copied from the pen style at factor 1.0.
				if(DrUtMathUtility.checkEquality(startPoint, endPoint, 5))
				{
					DrSgSegment segment = DrSgSegment.newSegmentWithFamily(m_context.model());
					segment.setLine(startPoint, endPoint);
					
					element = DrSimpleShapeElement.newSimpleShapeElementWithSegments(
						Arrays.asList(segment), m_penStyle, m_context.model(), m_context, null);
				}
				else
				{
					DrStArrowPenStyle arrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(m_penStyle.model());
					m_penStyle.copyToPenStyle(arrowPenStyle, 1.0f);
					
					element = DrLineArrowElement.newLineArrowElementWithStartPoint(
						startPoint, endPoint, true, true, arrowPenStyle, m_context.model(), m_context, null);
				}
				
				break;
			}
				
			case MULTI_LINE:
			{
				// The first two points form the first segment, and each later point adds a segment
				// given only that point. Example: 4 points give 3 segments, so at least two points
				// are read.
				PointArray points = result.getMultiLinePoints();
				if(points == null)
				{
					DrUtLogger.error(1, null);
					break;
				}
				
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(m_context.model());
				segment.setLine(DrAcPointArray.pointAtIndex(0, points),
					DrAcPointArray.pointAtIndex(1, points));
				List<DrSgSegment> segments = IOSUtil.listWithObjects(segment);
				
				for(int i = 2; i < DrAcPointArray.count(points); i++)
				{
					segment = DrSgSegment.newSegmentWithFamily(m_context.model());
					segment.setLine(DrAcPointArray.pointAtIndex(i, points));
					segments.add(segment);
				}
				
				element = DrSimpleShapeElement.newSimpleShapeElementWithSegments(
					segments, m_penStyle, m_context.model(), m_context, null);
				
				break;
			}
				
			case CURVE:
			{
				PointF startPoint = new PointF();
				PointF controlPoint1 = new PointF();
				PointF controlPoint2 = new PointF();
				if(!result.checkCurveStartPoint(startPoint, controlPoint1, controlPoint2))
				{
					DrUtLogger.error(2, null);
					break;
				}
				
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(m_context.model());
				segment.setCurve(startPoint, controlPoint1, controlPoint2);
				
				element = DrSimpleShapeElement.newSimpleShapeElementWithSegments(
					Arrays.asList(segment), m_penStyle, m_context.model(), m_context, null);
				
				break;
			}
			case MULTI_CURVE:
			{
				PointArray points = result.getMultiCurvePoints();
				if(points == null)
				{
					DrUtLogger.error(3, null);
					break;
				}
				
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(m_context.model());
				segment.setCurve(DrAcPointArray.pointAtIndex(0, points),
					DrAcPointArray.pointAtIndex(1, points),
					DrAcPointArray.pointAtIndex(2, points));
				List<DrSgSegment> segments = IOSUtil.listWithObjects(segment);
				
				// The first three points form one curve, then each later pair adds a curve; the
				// condition drops an unpaired trailing point. Example: 7 points give 3 segments,
				// while 6 points give 2 and index 5 is unused.
				for(int i = 3; i + 1 < DrAcPointArray.count(points); i += 2)
				{
					segment = DrSgSegment.newSegmentWithFamily(m_context.model());
					segment.setCurve(DrAcPointArray.pointAtIndex(i, points),
						DrAcPointArray.pointAtIndex(i + 1, points));
					segments.add(segment);
				}
				
				element = DrSimpleShapeElement.newSimpleShapeElementWithSegments(
					segments, m_penStyle, m_context.model(), m_context, null);
				
				break;
			}
				
			case CIRCLE:
			{
				PointF center = new PointF();
				// The radius comes back through a one-element array used as an output parameter.
				float[] radiusList = { 0.0f };
				if(!result.checkCircleCenter(center, radiusList))
				{
					DrUtLogger.error(4, null);
					break;
				}
				float radius = radiusList[0];
				
				// Builds the bounding square from the center and radius. Example: center (100,50)
				// with radius 20 gives a rectangle at (80,30) of size 40 by 40.
				float left = center.x - radius;
				float top = center.y - radius;
				float diameter = radius * 2.0f;
				
				element = DrDiskShapeElement.newDiskShapeElementWithBaseBounds(
					IOSUtil.CGRectMake(left, top, diameter, diameter), -90.0f, 270.0f, 1.0f, 1.0f, true, false, true, false, false,
					m_penStyle, m_context.model(), m_context, null);

				break;
			}
				
			// arcs are not supported
			case CIRCLE_ARC:
			case ELLIPSE_ARC:
				break;
				
			case ELLIPSE:
			{
				PointF center = new PointF();
				float[] results = { 0.0f, 0.0f, 0.0f };
				if(!result.checkEllipseCenter(center, results))
				{
					DrUtLogger.error(6, null);
					break;
				}
				float radiusX = results[0];
				float radiusY = results[1];
				// The recognizer's angle is in radians and is converted to degrees. A rotation
				// context about the center is created only when checkEquality with 5 says the
				// angle is not 0.
				float angle = DrUtMathUtility.degreeFromRadian(results[2]);
				
				DrEditContext editContext = null;
				if(!DrUtMathUtility.checkEquality(angle, 0.0f, 5))
				{
					editContext = new DrEditContext();
					editContext.setRotateContextWithAngleInDegrees(angle, center);
				}
				
				// The bounds are the unrotated ellipse box; any rotation is carried by
				// editContext, using the same fixed disk arguments as the circle case.
				element = DrDiskShapeElement.newDiskShapeElementWithBaseBounds(
					IOSUtil.CGRectMake(
						center.x - radiusX,
						center.y - radiusY,
						radiusX * 2.0f,
						radiusY * 2.0f),
					-90.0f, 270.0f, 1.0f, 1.0f, true, false, true, false, false,
					m_penStyle, m_context.model(), m_context, editContext);
				
				break;
			}
				
			case TRIANGLE:
			{
				PointF point0 = new PointF();
				PointF point1 = new PointF();
				PointF point2 = new PointF();
				if(!result.checkTrianglePoint1(point0, point1, point2))
				{
					DrUtLogger.error(8, null);
					break;
				}
				
				element = DrTriangleElement.newTriangleElementWithPoints(
					point0, point1, point2, m_penStyle, m_context.model(), m_context);
				
				break;
			}
				
			case RECTANGLE:
			{
				RectEx baseRect = new RectEx();
				float[] results = { 0.0f };
				// The rectangle's rotation angle comes back in a one-element array, in radians,
				// and its pivot is the midpoint of the base rect.
				if(!result.checkRectangleBaseRect(baseRect, results))
				{
					DrUtLogger.error(9, null);
					break;
				}
				float angle = DrUtMathUtility.degreeFromRadian(results[0]);
				
				DrEditContext editContext = null;
				if(!DrUtMathUtility.checkEquality(angle, 0.0f, 5))
				{
					PointF center = IOSUtil.CGPointMake(
						IOSUtil.CGRectGetMidX(baseRect),
						IOSUtil.CGRectGetMidY(baseRect)
					);
					
					editContext = new DrEditContext();
					editContext.setRotateContextWithAngleInDegrees(angle, center);
				}
				
				// All four corners are CONVEX_ROUND with a fixed value of 15; any rotation is
				// applied through editContext.
				element = DrRectangleElement.newRectangleElementWithBaseBounds(
					baseRect,
					DrRectangleElement.DrRectangleCornerType.CONVEX_ROUND,
					DrRectangleElement.DrRectangleCornerType.CONVEX_ROUND,
					DrRectangleElement.DrRectangleCornerType.CONVEX_ROUND,
					DrRectangleElement.DrRectangleCornerType.CONVEX_ROUND,
					15,
					IOSUtil.CGSizeZero,
					IOSUtil.CGSizeZero,
					true, true, true, true, false,
					m_penStyle,
					m_context.model(), m_context, editContext);
				
				break;
			}
				
			case POLYGON:
			{
				PointArray points = result.getPolygonPoints();
				if(points == null)
				{
					DrUtLogger.error(10, null);
					break;
				}
				
				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(m_context.model());
				segment.setLine(DrAcPointArray.pointAtIndex(0, points),
					DrAcPointArray.pointAtIndex(1, points));
				List<DrSgSegment> segments = IOSUtil.listWithObjects(segment);
				
				// Builds the polygon the same way as a multi-line: the first two points make one
				// segment, then one segment is added per later point.
				for(int i = 2; i < DrAcPointArray.count(points); i++)
				{
					segment = DrSgSegment.newSegmentWithFamily(m_context.model());
					segment.setLine(DrAcPointArray.pointAtIndex(i, points));
					segments.add(segment);
				}
				
				element = DrSimpleShapeElement.newSimpleShapeElementWithSegments(
					segments, m_penStyle, m_context.model(), m_context, null);
				
				break;
			}
				
			default:
			{
				// Any other shape type is logged and leaves the element null.
				DrUtLogger.error(11, null);
				break;
			}
		}
		
		return element;
	}
}
