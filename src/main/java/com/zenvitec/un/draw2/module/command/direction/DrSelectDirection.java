package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Direction for selection operation (mutable).
 */
public class DrSelectDirection extends DrDirection {

	// member variables
	private DrOvOverlay m_overlay;
	private DrOvTouch m_touch;
	private final PointF m_touchPosition = new PointF();
	private boolean m_ignoreGroup = false; // if true, groups are not taken into account
	private boolean m_inclusionOnly = false; // if true, groups are selected only when all their members are requested
	private boolean m_isNonLimitation;
	private HashMap<DrUtId, DrSelectInternal> m_internalMap;
	private boolean m_restrictSelectionToTranslation = false;
	private boolean m_didSelect; // True if execution made an actual selection change.

	/**
	 * Return overlay. (if null, executing this direction fails)
	 */
	public DrOvOverlay overlay() {
		return m_overlay;
	}
	
	/**
	 * Set overlay. (if null, executing this direction fails)
	 */
	public void setOverlay(DrOvOverlay overlay) {
		m_overlay = overlay;
	}

	/**
	 *	Return associated touch.
	 */
	public DrOvTouch touch() {
		return m_touch;
	}

	/**
	 *	Set associated touch.
	 * @param touch DrOvTouch instance
	 */
	public void setTouch( final DrOvTouch touch ) {
		m_touch = touch;
	}

	/**
	 @return Position in screen coordinate.
	*/
	public PointF touchPosition() {
		return m_touchPosition;
	}

	/**
	 @param touchPosition Position in screen coordinate.
	*/
	public void setTouchPosition( final PointF touchPosition ) {
		m_touchPosition.set( touchPosition );
	}
	
	/**
	 @return @a Yes if ignore group is set, so it does not check group. @a No if check group.
	*/
	public boolean ignoreGroup() {
		return m_ignoreGroup;
	}

	/**
	 @param ignoreGroup @a Yes if ignore group is set, so it does not check group. @a No if check group.
	*/
	public void setIgnoreGroup( final boolean ignoreGroup ) {
		m_ignoreGroup = ignoreGroup;
	}

	/**
	 @return @a Yes if a group is selected only when all of its members are requested. @a No otherwise.
	*/
	public boolean inclusionOnly() {
		return m_inclusionOnly;
	}

	/**
	 @param inclusionOnly Set @a Yes if a group is selected only when all of its members are requested. @a No otherwise.
	*/
	public void setInclusionOnly( final boolean inclusionOnly ) {
		m_inclusionOnly = inclusionOnly;
	}

	/**
	 @return @a Yes if isNonLimitation flag is set., @a NO if isNonLimitation is not set.
	*/
	public boolean isNonLimitation() {
		return m_isNonLimitation;
	}

	/**
	 @param value Set isNonLimitation
	*/
	public void setIsNonLimitation( final boolean value ) {
		m_isNonLimitation = value;
	}

	/**
	 Restrict the set of attributes that selections represented by this direction may possess.
	*/
	public boolean restrictSelectionToTranslation() {
		return m_restrictSelectionToTranslation;
	}

	/**
	 @param value Set restrictSelectionToTranslation
	*/
	public void setRestrictSelectionToTranslation( final boolean value ) {
		m_restrictSelectionToTranslation = value;
	}

	/**
	 Whether execution made an actual selection change.
	*/
	public boolean didSelect() {
		return m_didSelect;
	}
	
	/**
	 @param element Element to select.
	*/
	public void selectElement( final DrElement element ) {
		// argument assertion
		if ( wasExecuted() ) {
			DrUtLogger.error(0, null);
			return;
		}
		if ( element == null ) {
			DrUtLogger.error(1, null);
			return;
		}
		if (!element.isActive()) {
			DrUtLogger.error(2, null);
			return;
		}
		// An element that is already in some selection cannot be requested again.
		if ( context().selectionManager().getSelectionContainsElement(element) != null ) {
			DrUtLogger.error(3, null);
			return;
		}
		// isNonLimitation allows elements that are not selectable to be requested.
		if (!m_isNonLimitation && !element.isSelectable()){
			DrUtLogger.error(4, null);
			return;
		}
		
		// A second request for the same uid is quietly ignored, so each element is recorded at
		// most once.
		if ( m_internalMap.get(element.uid()) != null )
			return; // already registered

		// create and store internal information
		DrSelectInternal internalInfo = new DrSelectInternal();
		internalInfo.elementId = element.uid();
		// For a stroke, its index range and base stroke are kept as well, so it can still be found
		// at execution if its id no longer resolves.
		if ( element.type() == DrElementType.STROKE ) {
			DrStrokeElement strokeElement = (DrStrokeElement)element;
			internalInfo.strokeStartIndex = strokeElement.startIndex();
			internalInfo.strokeEndIndex = strokeElement.endIndex();
			internalInfo.baseStrokeId = strokeElement.baseStrokeId();
		}
		m_internalMap.put(element.uid(), internalInfo);
	}

	/**
	 *	Internal initializer
	 */
	@Override
	boolean init_() {
		// initialize member variables.
		m_internalMap = new HashMap<DrUtId, DrSelectInternal>();
		// The touch position starts at the largest float on both axes and stays there until a real
		// position is set.
		setTouchPosition(IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE));
		setIgnoreGroup(false);
		setInclusionOnly(false);
		m_isNonLimitation = false;
		setRestrictSelectionToTranslation(false);
		m_didSelect = false;
		return true;
	}

	
	/**
	 *	Internal method to return this direction type
	 */
	@Override
	DrDirectionType type_() {
		return DrDirectionType.SELECT;
	}

	
	/**
	 *	Internal method to restore this direction from model content.
	 * This is just an override point: implementation is provided when necessary.
	 * @param content direction content
	 */
	@Override
	boolean restoreFromModel_( final IModel content ) {
		return false; // does nothing.
	}
	
	
	/**
	 *	Internal method to save this direction to model content.
	 * This is just an override point: implementation is provided when necessary.
	 * @param content direction content
	 */
	@Override
	boolean saveToModel_( final IModel content ) {
		return false; // does nothing.
	}
	

	/**
	 *	Internal method whether this direction is savable
	 */
	@Override
	boolean canSave_() {
		return false; // cannot be saved.
	}

	

	/**
	 * Internal method to return whether this direction has reverse direction.
	 */
	@Override
	boolean hasReverse_() {
		return false; // no reverse direction.
	}

	

	/**
	 *	Internal method of executeAndCreateReverseDirection. 
	 *
	 * @param createReverseDirection not used; no reverse direction is created
	 * @return always null.
	*/
	@SuppressWarnings("unchecked")
	@Override
	DrDirection executeAndCreateReverseDirection_( final boolean createReverseDirection ) {
		// check overlay
		if ( overlay() == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		// empty check
		if ( m_internalMap.size() == 0 )
			return null;

		final HashSet<DrUtId> elementIds = new HashSet<DrUtId>();
		HashSet<DrUtId> groupIds = null;
		HashSet<DrUtId> lockedGroupIds = null;
		HashMap<DrUtId, Set<DrUtId>> intersectionMap = null;
		HashMap<DrUtId, RectEx> groupFrameMap = null;
		// When groups are ignored, all group structures stay null. The helper methods check
		// groupIds for null to decide whether to use groups.
		if ( !ignoreGroup() ) {
			// when groups are taken into account
			groupIds = new HashSet<DrUtId>();
			lockedGroupIds = new HashSet<DrUtId>();
			intersectionMap = new HashMap<DrUtId, Set<DrUtId>>();
			groupFrameMap = new HashMap<DrUtId, RectEx>();
		} 
		
		int totalGroupedMemberCount = 0, distinctGroupCount = 0;
		DrElementManager elementManager = context().elementManager();
		DrInIntervalManager intervalManager = context().intervalManager();
		
		// create list of elements to select from information
		/*-- step 1: add necessary elements --*/
		DrElement element;
		if ( inclusionOnly() ) {
			// groups are added only when all of their members are requested
			HashSet<DrElement> elementsToAdd = new HashSet<DrElement>();
			
			for ( DrSelectInternal internalInfo : m_internalMap.values() ) {
				// try getting element by elementId
				if ( (element = elementManager.getElementById(internalInfo.elementId)) != null ) {
					elementsToAdd.add(element);
				} else if ( internalInfo.strokeStartIndex < 0 || internalInfo.strokeEndIndex < 0 ) {
					// do nothing
				} else {
					List<DrUtId> intervalsToSelect = null;
					
					// try getting interval by interval indicies
					if ( internalInfo.baseStrokeId != null ) {
						// When the base stroke still exists as a whole, it is selected in place of
						// the sub-range.
						if ((element = elementManager.getElementById(internalInfo.baseStrokeId)) != null) {
							// special case: we can get element by a base stroke alone.
							elementsToAdd.add(element);
							continue;
						} else {
							// check whether an interval containing the specified indicies exists
							DrUtId intervalId = intervalManager.getIntervalContainingInterval(internalInfo.strokeStartIndex, internalInfo.strokeEndIndex, internalInfo.baseStrokeId);
							if (intervalId != null) {
								if ((element = elementManager.getElementById(intervalId)) != null) {
									elementsToAdd.add(element);
									continue;
								} else {
									// The interval id resolves but has no element, so the entry is
									// logged and skipped.
									DrUtLogger.error(1, DrUtIdGenerator.stringFromId(intervalId));
									continue;
								}
							}
							
							// get specified interval
							intervalsToSelect = intervalManager.getSubIntervalsOfInterval(internalInfo.strokeStartIndex, internalInfo.strokeEndIndex, internalInfo.baseStrokeId);
						}
					} else {
						// With no base stroke, the stored element id is treated as a group of
						// intervals.
						intervalsToSelect = intervalManager.getIntervalsInGroup(internalInfo.elementId);
					}

					// verify interval list
					if ( intervalsToSelect == null || intervalsToSelect.size() == 0 ) {
					} else {
						// register intervals to select
						DrUtId uid;
						for ( int cnt = 0, len = intervalsToSelect.size(); cnt < len; ++cnt ) {
							if ( (element = elementManager.getElementById(uid=intervalsToSelect.get(cnt))) != null ) {
								elementsToAdd.add(element);
							} else {
								DrUtLogger.error(2, DrUtIdGenerator.stringFromId(uid));
							}
						}
					}
				}
			}
			// Both counters start at zero here, because this path collects all elements first and
			// runs group resolution once.
			int[] resultArray = addInformationOfElements(	elementsToAdd,
															elementIds,
															groupIds,
															lockedGroupIds,
															0,
															0,
															intersectionMap,
															groupFrameMap,
															null/*untargetElementIds*/);
			totalGroupedMemberCount = resultArray[0];
			distinctGroupCount = resultArray[1];
			
		} else {
			// groups containing a requested element are added as a whole
			HashSet<DrUtId> equivalentGroupIds = null;
			HashSet<DrUtId> untargetGroupIds = null;
			if ( !ignoreGroup() ) {
				equivalentGroupIds = new HashSet<DrUtId>();
				untargetGroupIds = new HashSet<DrUtId>();
			}
			DrUtId uid;
			int tmpArray[];
			// Unlike the inclusion-only path, each element is resolved against groups as soon as
			// it is found, and the counters are carried from one call to the next.
			for ( DrSelectInternal internalInfo : m_internalMap.values() ) {
				// try getting element by elementId
				if ((element = elementManager.getElementById(internalInfo.elementId)) != null) {
					tmpArray = addInformationOfElement(	element,
														elementIds,
														groupIds,
														lockedGroupIds,
														totalGroupedMemberCount,
														distinctGroupCount,
														intersectionMap,
														groupFrameMap,
														equivalentGroupIds,
														untargetGroupIds,
														null/*untargetElementIds*/);
					totalGroupedMemberCount = tmpArray[0];
					distinctGroupCount = tmpArray[1];
				} else if ( internalInfo.strokeStartIndex < 0 || internalInfo.strokeEndIndex < 0 ) {
					// do nothing
				} else {
					List<DrUtId> intervalsToSelect = null;
					// try getting interval by interval indicies
					if (internalInfo.baseStrokeId != null) {
						if ((element = elementManager.getElementById(internalInfo.baseStrokeId)) != null) {
							// special case: we can get element by a base stroke alone.
							tmpArray = addInformationOfElement(	element,
																elementIds,
																groupIds,
																lockedGroupIds,
																totalGroupedMemberCount,
																distinctGroupCount,
																intersectionMap,
																groupFrameMap,
																equivalentGroupIds,
																untargetGroupIds, 
																null/*untargetElementIds*/);
							totalGroupedMemberCount = tmpArray[0];
							distinctGroupCount = tmpArray[1];
							continue;
						} else {
							// check whether an interval containing the specified indicies exists
							DrUtId intervalId = intervalManager.getIntervalContainingInterval(internalInfo.strokeStartIndex, internalInfo.strokeEndIndex, internalInfo.baseStrokeId);
							if (intervalId != null) {
								if ((element = elementManager.getElementById(intervalId)) != null) {
									tmpArray = addInformationOfElement(	element,
																		elementIds,
																		groupIds,
																		lockedGroupIds,
																		totalGroupedMemberCount,
																		distinctGroupCount,
																		intersectionMap,
																		groupFrameMap,
																		equivalentGroupIds,
																		untargetGroupIds, 
																		null/*untargetElementIds*/);
									totalGroupedMemberCount = tmpArray[0];
									distinctGroupCount = tmpArray[1];
									continue;
								} else {
									DrUtLogger.error(3, DrUtIdGenerator.stringFromId(intervalId));
									continue;
								}
							}
							
							// get specified interval
							intervalsToSelect = intervalManager.getSubIntervalsOfInterval(internalInfo.strokeStartIndex, internalInfo.strokeEndIndex, internalInfo.baseStrokeId);
						}
					} else {
						intervalsToSelect = intervalManager.getIntervalsInGroup(internalInfo.elementId);
					}

					// verify interval list
					if ( intervalsToSelect == null || intervalsToSelect.size() == 0 ) {
					} else {
						// register intervals to select
						for ( int cnt = 0, len = intervalsToSelect.size(); cnt < len; ++cnt ) {
							//get element
							if ((element = elementManager.getElementById(uid=intervalsToSelect.get(cnt))) != null) {
								tmpArray = addInformationOfElement(	element,
																	elementIds,
																	groupIds,
																	lockedGroupIds,
																	totalGroupedMemberCount,
																	distinctGroupCount,
																	intersectionMap,
																	groupFrameMap,
																	equivalentGroupIds,
																	untargetGroupIds, 
																	null/*untargetElementIds*/);
								totalGroupedMemberCount = tmpArray[0];
								distinctGroupCount = tmpArray[1];
							} else {
								DrUtLogger.error(4, DrUtIdGenerator.stringFromId(uid));
							}
						}
					}
				}
			}
		}
		// If every requested element is gone or already selected, no selection is created and
		// didSelect stays false.
		if ( elementIds.size() == 0 ) {
			// We are done since there is no elements which can be selected.
			return null;
		}
		

		/*-- step 2: add elements to selection --*/
		List<DrElement> sortedElementList = elementManager.getSortedElementsByAscending(true, elementIds);
		if ( intersectionMap != null ) {
			// keep only elements that belong to more than one group
			for ( DrUtId elementId : intersectionMap.keySet().toArray(new DrUtId[intersectionMap.size()]) ) {
				// Entries with a single group do not link groups together, so only shared members
				// are passed on for building connected components.
				if ( intersectionMap.get(elementId).size() <= 1 )
					intersectionMap.remove(elementId);
			}
		}
		DrSelection selection = new DrSelection(context(), overlay());
		selection.setTouch(touch());
		selection.setTouchPosition(touchPosition());
		selection.setIsNonLimitation(m_isNonLimitation);
		for ( int cnt = 0, elementCount = sortedElementList.size(); cnt < elementCount; ++cnt ) {
			selection.addElement(sortedElementList.get(cnt));
		}
		// Group data is set only when at least one group was taken, and never when groups are
		// ignored.
		if  ( groupIds != null && groupIds.size() > 0 ) {
			selection.setGroupIds(groupIds);
			selection.setGroupFrameMap(groupFrameMap);
			// Group-member-only is true only when every selected element came in through a group,
			// e.g. 4 grouped members plus 1 loose element gives 4 != 5, so false.
			selection.setGroupMemberOnly(totalGroupedMemberCount == selection.elementCount());
			selection.setConnectedGroupComponents(context().groupManager().createConnectedComponentsOfGroups(groupIds, intersectionMap));
			selection.setLockedGroupIds( (lockedGroupIds.size() > 0) ? lockedGroupIds : null );
			selection.setDistinctGroupCount(distinctGroupCount);
		}
		// With translation-only, the selection can still be moved, but resize, reverse, rotate and
		// extra handles are turned off.
		if ( restrictSelectionToTranslation() ) {
			selection.setDisableResizability(true);
			selection.setDisableReversibility(true);
			selection.setDisableRotatability(true);
			selection.setDisableExtraHandleability(true);
		}
		// The selection must be registered before its rubber band is used, because the visibility
		// settings below are applied only if a rubber band exists.
		context().selectionManager().addSelection(selection);
		// The frame and handles are hidden, and the fix flags keep them hidden.
		if ( restrictSelectionToTranslation() && selection.rubberBand() != null ) {
			selection.rubberBand().setFrameVisibility(false);
			selection.rubberBand().setHandleVisibility(false);
			selection.rubberBand().setExtraHandleVisibility(false);
			selection.rubberBand().setFixFrameVisibility(true);
			selection.rubberBand().setFixHandleVisibility(true);
			selection.rubberBand().setFixExtraHandleVisibility(true);
		}
		// The touch is told which selection it now drives, so later moves of the same touch act on
		// this selection.
		if ( touch() != null )
			touch().setTargetSelectionId(selection.uid());
		
		// set flag indicating a selection was actually made.
		m_didSelect = true;
		
		// no reverse direction is created.
		return null;
	}

	

	/**
	 *	Internal method to destroy this direction.
	 */
	@Override
	void destroy_() {
		// Clearing and nulling the map means selectElement cannot be called after destroy.
		if ( m_internalMap != null ) {
			m_internalMap.clear();
			m_internalMap = null;
		}
		
		setOverlay(null);
		setTouch(null);
	}

	/**
	 @param element element to add
	 @param elementIds elemendIds to store
	 @param groupIds groupIds to store
	 @param lockedGroupIds not used here
	 @param totalGroupedMemberCount current count of group members added to elementIds
	 @param distinctGroupCount current count of distinct groups
	 @param intersectionMap If some group has the same type element, make map for judging intersection
	 @param groupFrameMap Store group frame that corresponds to groupIds
	 @param equivalentGroupIds Group Ids which object inside has the same object to group Which has member element.
	 @param untargetGroupIds group which memberElements are selected with other object, so the group is not targeted.
	 @param untargetElements elements which are not targeted since they are selected with other object.
	 @return store addingResult of element to elementIds returning totalGroupedMemberCount and DistinctGroupCount.
	*/
	private int[] addInformationOfElement(	final DrElement element,
											final HashSet<DrUtId> elementIds,
											HashSet<DrUtId> groupIds,
											HashSet<DrUtId> lockedGroupIds,
											int totalGroupedMemberCount,
											int distinctGroupCount,
											HashMap<DrUtId, Set<DrUtId>> intersectionMap,
											HashMap<DrUtId, RectEx> groupFrameMap,
											HashSet<DrUtId> equivalentGroupIds,
											HashSet<DrUtId> untargetGroupIds,
											HashSet<DrUtId> untargetElements) {
		// check whether this element is already selected. 
		// And we have to check other selected element info as well!
		DrSelectionManager selectionManager = context().selectionManager();

		// An element that is already in another selection is skipped entirely, and the counters
		// are returned unchanged.
		if ( selectionManager.getSelectionContainsElement(element) != null )
			return new int[] {totalGroupedMemberCount, distinctGroupCount};
		// groupIds, intersectionMap, groupFrameMap, equivalentGroupIds and untargetGroupIds are
		// all created together when groups are used, so once groupIds is non-null the others may
		// be used without null checks.
		if ( groupIds == null ) {
			// cannot use group
			elementIds.add(element.uid());
			return new int[] {totalGroupedMemberCount, distinctGroupCount};
		} else {
			DrGrGroupManager groupManager = context().groupManager();
			// The same lookup arguments are used in both helpers, so both paths see the same set
			// of containing groups for an element.
			Set<DrUtId> containingGroupIds = groupManager.getGroupsContainingMember(element.uid(), untargetElements, null, true, true);
			DrElementManager elementManager = context().elementManager();
			if ( containingGroupIds == null || containingGroupIds.size() == 0 ) {
				// need not to think about group
				elementIds.add(element.uid());
				return new int[] {totalGroupedMemberCount, distinctGroupCount};
			}
			// mark as yet to be added to selection.
			boolean willBeAdded = false;
			for ( DrUtId groupId : containingGroupIds ) {
				// A group already registered by an earlier call still counts, so the element is
				// covered and must not be added on its own as well.
				if ( groupIds.contains(groupId) ) {
					// already registered.
					willBeAdded = true;
					continue;
				} else if ( untargetGroupIds.contains(groupId) )
					continue;
				// check if group contains members that are unselectable or already in another selection.
				boolean canAddElement = true;
				HashSet<DrUtId> groupMembers = groupManager.getMembersOfGroup(groupId);
				for ( DrUtId groupMemberId : groupMembers ) {
					// A group is taken only as a whole, so one member that cannot be selected, or
					// that is already in another selection, rules out the whole group. A member id
					// with no element does not block it.
					if ( ( !m_isNonLimitation && checkImpossibilityOfSelectionForElement(elementManager.getElementById(groupMemberId)) ) || 
							selectionManager.getSelectionContainsElementWithId(groupMemberId) != null ) {
						// impossible to select this group.
						untargetGroupIds.add(groupId);
						canAddElement = false;
						break;
					}
				}
				if ( canAddElement == false )
					continue;
				
				// got to register the group.
				RectEx frame = IOSUtil.CGRectNull();
				for ( DrUtId groupMemberId : groupMembers ) {
					// add member to selection
					if ( !elementIds.contains(groupMemberId) ) {
						elementIds.add(groupMemberId);
						++totalGroupedMemberCount;
					}
					// check overlapping
					Set<DrUtId> intersection = intersectionMap.get(groupMemberId);
					if ( intersection != null )
						intersection.add(groupId);
					else
						intersectionMap.put(groupMemberId, IOSUtil.setWithObjects(groupId));
					
					// add to frame
					DrElement tmpElement = elementManager.getElementById(groupMemberId);
					if ( tmpElement != null )
						IOSUtil.CGRectUnion(frame, tmpElement.bounds(), frame);
					else
						DrUtLogger.error(0, null);
				}
				// add group to selection
				groupIds.add(groupId);
				groupFrameMap.put(groupId, frame);
				
				// add information of equivalent group to get correct distinctGroupCount
				if ( !equivalentGroupIds.contains(groupId) ) {
					++distinctGroupCount;
					HashSet<DrUtId> equivalentGroups = groupManager.getEquivalentGroupsToGroup(groupId);
					if ( equivalentGroups != null && equivalentGroups.size() > 0 ) {
						for ( DrUtId equivalentGroupId : equivalentGroups ) {
							equivalentGroupIds.add(equivalentGroupId);
						}
					}
				}
				
				willBeAdded = true;
			}
			// The element is added on its own only if none of its groups could be taken, so an
			// element inside a selectable group is always selected through that group.
			if ( willBeAdded == false ) {
				// no group is in selection. so register element and return.
				elementIds.add(element.uid());
			}
		}

		return new int[] {totalGroupedMemberCount, distinctGroupCount};
	}
	
	


	/**
	 @param element
	 @return YES when the given element exists and is not selectable.
	*/
	static private boolean checkImpossibilityOfSelectionForElement( final DrElement element ) {
		// A missing element returns false, so a member that no longer exists never blocks its
		// group.
		if ( element == null )
			return false;
		if ( !element.isSelectable() )
			return true;
		return false;
	}


	/**
	 @param elementsToAdd suggested elements to be added to elementIds
	 @param elementIds elemendIds to store
	 @param groupIds groupIds to store.
	 @param lockedGroupIds not used here
	 @param totalGroupedMemberCount current count of group members added to elementIds
	 @param distinctGroupCount current count of distinct groups
	 @param intersectionMap If some group has same type element, make map for judging intersection.
	 @param groupFrameMap Store group frame that corresponds to groupIds.
	 @param untargetElements elements which are not targeted since they are selected with other object.
	 @return store addingResult of element to elementIds returning totalGroupedMemberCount and DistinctGroupCount.
	*/
	private int[] addInformationOfElements(final HashSet<DrElement> elementsToAdd,
											final HashSet<DrUtId> elementIds,
			//@nullable 
			HashSet<DrUtId> groupIds,
			//@nullable 
			HashSet<DrUtId> lockedGroupIds,
			int totalGroupedMemberCount,
			int distinctGroupCount,
			//@nullable 
			HashMap<DrUtId, Set<DrUtId>> intersectionMap,
			//@nullable 
			HashMap<DrUtId, RectEx> groupFrameMap,
			HashSet<DrUtId> untargetElements) {
		// An empty input returns the counters as they were.
		if ( elementsToAdd.size() == 0 ) {
			// do nothing. Return as it is.
			return new int[] {totalGroupedMemberCount, distinctGroupCount};
		}

		// Without groups, every requested element is selected directly.
		if ( groupIds == null ) {
			// cannot use group
			for ( DrElement element : elementsToAdd ) {
				elementIds.add(element.uid());
			}
			return new int[] {totalGroupedMemberCount, distinctGroupCount};
		}

		// The concept here is: 
		// 1. find out groups that contain the requested elements
		// 2. for each group, find out whether the whole members are in "newly added elements array".
		// 3. when they are, register the whole members and the group into selection

		// collect Element Ids
		HashSet<DrUtId> newElementIds = new HashSet<DrUtId>();
		for ( DrElement element : elementsToAdd ) {
			newElementIds.add(element.uid());
		}
		// already processed group.
		HashSet<DrUtId> processedGroupIds = new HashSet<DrUtId>();
		// equivalent group, to get correct distinctGroup count
		HashSet<DrUtId> equivalentGroupIds = new HashSet<DrUtId>();

		DrElementManager elementManager = context().elementManager();
		DrGrGroupManager groupManager = context().groupManager();
		for ( DrElement element : elementsToAdd ) {
			Set<DrUtId> containingGroupIds = groupManager.getGroupsContainingMember(element.uid(), untargetElements, null, true, true);
			if ( containingGroupIds == null || containingGroupIds.size() == 0 ) {
				// register directly because it is out of group
				elementIds.add(element.uid());
				continue;
			}
			// we have to check the entire group.
			for ( DrUtId groupId : containingGroupIds ) {
				// Several requested elements can share a group, and a group that was processed
				// once gives the same answer again.
				if ( processedGroupIds.contains(groupId) )
					continue;
				// get members
				HashSet<DrUtId> groupMemberIds = groupManager.getMembersOfGroup(groupId);
				// check each member
				boolean isFullMemberIdsExisted = true;
				for ( DrUtId memberId : groupMemberIds ) {
					// One requested element missing from the group is enough to reject it, so the
					// scan stops at the first miss.
					if ( !newElementIds.contains(memberId) ) {
						isFullMemberIdsExisted = false;
						break;
					}
				}
				// With inclusion-only, an element that belongs to groups is added only through a
				// group whose members are all among the requested elements. It is never added on
				// its own.
				if ( isFullMemberIdsExisted ) {
					// it is registerable
					RectEx frame = IOSUtil.CGRectNull();
					for ( DrUtId memberId : groupMemberIds ) {
						// add member id
						if ( !elementIds.contains(memberId) ) {
							elementIds.add(memberId);
							++totalGroupedMemberCount;
						}
						// check overlap
						Set<DrUtId> intersection = intersectionMap.get(memberId);
						if ( intersection != null )
							intersection.add(groupId);
						else
							intersectionMap.put(memberId, IOSUtil.setWithObjects(groupId));
						// add to frame
						DrElement tmpElement = elementManager.getElementById(memberId);
						if ( tmpElement != null )
							IOSUtil.CGRectUnion(frame, tmpElement.bounds(), frame);
						else
							DrUtLogger.error(0, null);
					}
					// add group to selection
					groupIds.add(groupId);
					groupFrameMap.put(groupId, frame);
					
					// add information of equivalent group to get correct distinctGroupCount
					if ( !equivalentGroupIds.contains(groupId) ) {
						++distinctGroupCount;
						HashSet<DrUtId> equivalentGroups = groupManager.getEquivalentGroupsToGroup(groupId);
						if ( equivalentGroups != null && equivalentGroups.size() > 0 ) {
							for ( DrUtId equivalentGroupId : equivalentGroups ) {
								equivalentGroupIds.add(equivalentGroupId);
							}
						}
					}
				}
				// A group is checked once, whether it was taken or not, since the set of requested
				// elements does not change during the loop.
				processedGroupIds.add(groupId);
			}
		}

		return new int[] {totalGroupedMemberCount, distinctGroupCount};
	}
}
