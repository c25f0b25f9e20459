/*
 * Lets one touch both pick a selection and drag it. A began touch first looks for an existing
 * selection under the point, either by a group frame padded with a zoom-scaled margin, a shape's
 * rotated interior, or an element's distance. If none is hit, the existing selections are dropped
 * and the first eligible element is selected through a command. The selection's origin is then
 * stored and the touch is handed to a fresh DrEditInteraction, which receives every later move,
 * end and cancel touch. m_editInteraction and m_selection stay set only from a successful began
 * touch until its end or cancel.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Edits are delegated to a DrEditInteraction created per gesture; this class only chooses the
 * selection and decides whether to drop it afterwards.
 */
public class DrDirectMoveInteraction implements DrInteraction {

	private DrModuleContext m_context					= null;
	private boolean			m_isActive					= false;
	
	private DrEditInteraction	m_editInteraction		= null;
	private DrSelection			m_selection				= null;
	/**
	 * Top-left of the selection's bounds before editing; endTouch compares it with the bounds
	 * after the drag.
	 */
	private PointF				m_selectionOrigin		= null;
	
	/**
	 * When true, selectForTouch skips STROKE elements that belong to no group.
	 */
	private boolean			m_ignoreSingletonStroke	= false;
	
	public DrDirectMoveInteraction(DrModuleContext context) {
		this.m_context = context;
		this.setIgnoreSingletonStroke(false);
	}
	
	public boolean ignoreSingletonStroke() {
		return this.m_ignoreSingletonStroke;
	}
	public void setIgnoreSingletonStroke(boolean ignore) {
		this.m_ignoreSingletonStroke = ignore;
	}
	
	
	
	
	
	// ---------------------------------------------------------------------------------------------
	//
	// DrInteraction
	//
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public DrInteraction.Type type() {
		return DrInteraction.Type.DIRECT_MOVE;
	}
	
	@Override
	public void handleTouch(DrOvTouch touch) {
		// A null touch is logged and dropped.
		if (touch == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// While interactions are disabled, every touch type is ignored, including ENDED and
		// CANCELED.
		if (this.m_context.disableInteractions()) {
			return;
		}
		
		DrOvTouch.Type touchType = touch.type();
		// No default branch, so any other touch type does nothing.
		switch (touchType) {
		case BEGAN:
			this.beginTouch(touch);
			break;
			
		case MOVED:
			this.moveTouch(touch);
			break;
			
		case ENDED:
			this.endTouch(touch);
			break;
			
		case LONG_PRESSED:
			this.longPressTouch(touch);
			break;
			
		case CANCELED:
			this.cancelTouch(touch);
			break;
		}
	}

	@Override
	public void destroy() {
		// Any live edit interaction is destroyed before the references are cleared.
		this.m_context = null;
		if (this.m_editInteraction != null) {
			this.m_editInteraction.destroy();
			this.m_editInteraction = null;
		}
		this.m_selection = null;
	}

	@Override
	public boolean isActive() {
		return this.m_isActive;
	}
	@Override
	public void setIsActive(boolean isActive) {
		this.m_isActive = isActive;
	}
	
	
	
	
	
	// ---------------------------------------------------------------------------------------------
	//
	// Private Method
	//
	// ---------------------------------------------------------------------------------------------
	
	private void beginTouch(DrOvTouch touch) {
		// An edit interaction left from an earlier gesture is logged and destroyed so two never
		// run at once.
		if (this.m_editInteraction != null) {
			DrUtLogger.error(0, null);
			this.m_editInteraction.destroy();
			this.m_editInteraction = null;
		}
		
		this.m_selection = null;
		{
			boolean	found	= false;
			
			List<DrSelection> selectionList = this.m_context.selectionManager().getSelectionsForTouch(touch);
			boolean hasAnySelection = (selectionList != null && selectionList.size() > 0);
			{
				// check group frames and elements of the existing selections.
				if (hasAnySelection) {
					// The margin is divided by zoom, for example hitTestMargin 20 at displayZoom 2
					// gives 10, so the hit area stays the same size on screen.
					float margin = this.m_context.settings().hitTestMargin / this.m_context.displayZoom();
					for (DrSelection selection : selectionList) {
						// Only selections whose display bounds contain the point are tested, and
						// the first one hit in list order wins.
						if (IOSUtil.CGRectContainsPoint(selection.displayBounds(), touch.point())) {
							if (selection.groupFrameMap()!=null) {
								if (selection.groupFrameMap().size() > 0) {
									for (RectEx groupBounds : selection.groupFrameMap().values()) {
										// A negative inset enlarges the group rect by the margin
										// on every side.
										if (IOSUtil.CGRectContainsPoint(IOSUtil.CGRectInset(groupBounds, -margin, -margin), touch.point())) {
											found = true;
											break;
										}
									}
								}
							}
							if (found) {
								this.m_selection = selection;
								break;
							}
							for (int index = 0; index < selection.elementCount(); ++index) {
								DrElement element = selection.getElementAtOrder(index);
								// A shape is hit when the point lies inside its rotated rect; a
								// point outside it can still hit through the distance test below.
								if (element.type()==DrElementType.SHAPE) {
									if (DrUtMathUtility.checkInnerPointWithAngleInRadians(touch.point(), ((DrRectBaseElement)element).rect(), element.angleInRadians())) {
										found = true;
										break;
									}
								}
								if (element.distanceToPoint(touch.point()) <= margin) {
									found = true;
									break;
								}
							}
							if (found) {
								this.m_selection = selection;
								break;
							}
						}
					}
				}
			}
			
			// Selections under the touch are removed before a new element is selected. If nothing
			// can be selected, beginTouch returns with no edit interaction, so later touches of
			// this gesture are ignored.
			if (!found) {
				// deselect and select the element under the touch.
				if (hasAnySelection) {
					this.deselectForTouch(touch);
				}
				{
					this.m_selection = this.selectForTouch(touch);
					if (this.m_selection == null) {
						return;
					}
				}
			}
		}
		
		// store.
		this.m_selectionOrigin = new PointF(this.m_selection.bounds().x, this.m_selection.bounds().y);
		
		// begin edit.
		{
			// The new edit interaction receives the same BEGAN touch to start its gesture, and
			// group frames are painted while it translates.
			this.m_editInteraction = new DrEditInteraction(this.m_context);
			this.m_editInteraction.handleTouch(touch);
			this.m_selection.setPaintGroupFramesWhenTranslateEdit(true);
		}
	}
	
	private void moveTouch(DrOvTouch touch) {
		if (this.m_editInteraction == null) {
			return;
		}
		this.m_editInteraction.handleTouch(touch);
	}
	
	private void endTouch(DrOvTouch touch) {
		if (this.m_editInteraction == null) {
			return;
		}
		this.m_editInteraction.handleTouch(touch);
		this.m_editInteraction.destroy();
		this.m_editInteraction = null;
		// A long-pressed touch keeps its selection. Otherwise, if the origin moved, for example
		// from (10,10) to (40,10), checkEquality with 5 fails and the selection is removed. A tap
		// that leaves the origin unchanged keeps it selected.
		if (!touch.longPressed()) {
			if (!DrUtMathUtility.checkEquality(new PointF(this.m_selection.bounds().x, this.m_selection.bounds().y), this.m_selectionOrigin, 5)) {
				this.deselectForTouch(touch);
			}
		}
		// Both paths reset the paint flag and release the selection.
		this.m_selection.setPaintGroupFramesWhenTranslateEdit(false);
		this.m_selection = null;
	}

	private void longPressTouch(DrOvTouch touch) {
		if (this.m_editInteraction == null) {
			return;
		}
		// A long press only plays a shrinking circle at the touch point, mapped into overlay
		// coordinates. Editing continues, and nothing is drawn when the effect layer is missing.
		DrOvEffectLayer effectLayer = (DrOvEffectLayer) touch.overlay().layerWithId(this.m_context.effectLayerId());
		if (effectLayer != null) {
			effectLayer.shrinkCircle(effectLayer.overlay().overlayPointFromCanvasPoint(touch.point()), this.m_context.settings().longPressEffectCircleRadius, this.m_context.defaultLongPressEffectStyle(), this.m_context.settings().longPressEffectDuration);
		}
	}
	
	private void cancelTouch(DrOvTouch touch) {
		if (this.m_editInteraction == null) {
			return;
		}
		// Same cleanup as endTouch, but a cancel never deselects.
		this.m_editInteraction.handleTouch(touch);
		this.m_editInteraction.destroy();
		this.m_editInteraction = null;
		this.m_selection.setPaintGroupFramesWhenTranslateEdit(false);
		this.m_selection = null;
	}
	
	private DrSelection selectForTouch(DrOvTouch touch) {
		// Ids of the elements hit at the point. An empty or null result means nothing to select.
		Set<DrUtId> elementIdentifiers = this.m_context.hitTestAtPoint(touch.point(), null, false, this.m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses());
		
		if (elementIdentifiers == null || elementIdentifiers.size() == 0) {
			return null;
		}
		
		DrElement element = null;
		// The first element in this sorted order that passes the stroke filter and is not already
		// in a selection is chosen.
		List<DrElement> elementList = this.m_context.elementManager().getSortedElementsByAscending(false, elementIdentifiers);
		for (DrElement e : elementList) {
			if (this.ignoreSingletonStroke()) {
				if (e.type() == DrElementType.STROKE) {
					HashSet<DrUtId> groupIdentifiers = this.m_context.groupManager().getGroupsContainingMember(e.uid(), false, true);
					if (groupIdentifiers==null || groupIdentifiers.size()==0) {
						continue;
					}
				}
			}
			DrSelection selection = this.m_context.selectionManager().getSelectionContainsElement(e);
			if (selection==null) {
				element = e;
				break;
			}
		}
		if (element == null) {
			return null;
		}
		
		{
			// The selection is made through a command run by the command manager and restricted to
			// translation.
			DrSelectDirection direction = (DrSelectDirection) new DrSelectDirection().initWithContext(this.m_context);
			direction.setOverlay(touch.overlay());
			direction.setTouch(touch);
			direction.setTouchPosition(touch.point());
			direction.setRestrictSelectionToTranslation(true);
			direction.selectElement(element);
			
			DrCommand command = new DrCommand(this.m_context);
			command.setDirection(direction);
			
			this.m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
		}
		
		{
			// The last selection for the touch is taken as the one just created. A missing list or
			// rubber band logs a distinct code and returns null, which stops beginTouch.
			List<DrSelection> selectionList = this.m_context.selectionManager().getSelectionsForTouch(touch);
			if (selectionList == null || selectionList.size() == 0) {
				DrUtLogger.error(0, null);
				return null;
			}
			
			DrSelection selection = selectionList.get(selectionList.size() - 1);
			if (selection.rubberBand() == null) {
				DrUtLogger.error(1, null);
				return null;
			}
			
			return selection;
		}
	}
	
	private void deselectForTouch(DrOvTouch touch) {
		// Removes the selections tied to the touch as an executed command, then clears the touch's
		// target selection id.
		DrDeselectDirection direction = (DrDeselectDirection) new DrDeselectDirection().initWithContext(this.m_context);
		direction.removeSelectionsForTouch(touch);
		
		DrCommand command = new DrCommand(this.m_context);
		command.setDirection(direction);
		
		this.m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
		
		touch.setTargetSelectionId(null);
	}
	
}
