/*
 * Keeps the registry of active selections for a drawing module and draws each one on its overlay
 * layers: per-element highlights, a rasterized snapshot image, group frames and a rubber band with
 * handles. The public mutators check the closed flag on the caller's thread and then hand a
 * Runnable to DrUtApplicationUtility.performActionOnMainThread. Most of those Runnables lock the
 * manager first and then the selection before calling the underscore helpers. Two maps carry the
 * shared state: active selections by selection uid, and owning selection by element uid. The
 * helpers and the package-private callbacks from DrSelection keep these two maps in step. A
 * selection gets its uid and rubber band in addSelection_, is refreshed by updateSelection_,
 * repaintSelection_ and editSelection_, and loses its uid and layer objects in removeSelection_.
 */
package com.zenvitec.un.draw2.module.selection;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEditType;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrHighlightProcess;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manage Selection for a DrModule
 */
public class DrSelectionManager {
	//
	// Private Member Variables
	//
	private DrModuleContext m_context;
	/**
	 * Active selections keyed by the uid that addSelection_ assigns; hasSelection and
	 * selectionCount read its size, and it becomes null after destroy, which is why every public
	 * method checks m_closed before touching it.
	 */
	private HashMap<DrUtId, DrSelection> m_selectionMap;
	/**
	 * Maps each element uid to the one selection that owns it. addSelection_ skips elements
	 * already present here, so an element is highlighted by at most one selection added through
	 * that path.
	 */
	private HashMap<DrUtId, DrSelection> m_elementSelectionMap;
	/**
	 * Source of selection uids; its prefix comes from the constructor or resetIdPrefix and only
	 * affects ids generated afterwards.
	 */
	private DrUtIdGenerator m_idGenerator;
	/**
	 * Optional caller-supplied list; when non-null, updateSelection_ appends the uid of each
	 * selection it finishes refreshing. It stays null unless setUpdatedSelectionIds is called, and
	 * in that case nothing is recorded.
	 */
	private List<DrUtId> m_updatedSelectionIds;
	/**
	 * Optional caller-supplied list; removeSelection_ appends the uid here before it nulls the
	 * selection's uid, so the recorded value is the last uid the selection had.
	 */
	private List<DrUtId> m_removedSelectionIds;
	/**
	 * Set only by destroy; once true, public calls log and return null, zero, false or nothing
	 * instead of touching the nulled maps.
	 */
	private boolean m_closed;
	
	//
	// Constructor / Destructor
	//
	public DrSelectionManager(DrModuleContext context) {
		// Starts the id generator with prefix 0.
		this(context, 0);
	}
	
	public DrSelectionManager(DrModuleContext context, long initialIdValue) {
		m_context = context;
		// The two maps are created here, but the updated/removed id lists stay null until their
		// setters provide them.
		m_idGenerator = new DrUtIdGenerator();
		m_idGenerator.setPrefix(initialIdValue);
		
		m_selectionMap = new HashMap<DrUtId, DrSelection>();
		m_elementSelectionMap = new HashMap<DrUtId, DrSelection>();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Lets an unclosed manager release its selections when it is collected; destroy itself
			// is a no-op once m_closed is set.
			if ( !m_closed ) {
				// destroy myself
				destroy();
			}
		} finally {
			super.finalize();
		}
	}
	
	//
	// Properties
	//
	/**
	 * check if there is at least one selection
	 */
	public boolean hasSelection() {
		// Checked first because destroy nulls m_selectionMap, so calling size() afterwards would
		// throw.
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		
		// Reads the map without taking the manager lock, unlike getSelectionById.
		return ( m_selectionMap.size() > 0 ) ? true : false;
	}
	
	public int selectionCount() {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return 0;
		}
		
		return m_selectionMap.size();
	}
	
	/**
	 * Returns the list itself, not a copy, so a caller can inspect or drain it after update
	 * passes.
	 */
	public List<DrUtId> updatedSelectionIds() { return m_updatedSelectionIds; }
	public void setUpdatedSelectionIds(List<DrUtId> sel) { m_updatedSelectionIds = sel; }
	
	/**
	 * Same sharing rule as updatedSelectionIds: the list is handed out by reference and filled by
	 * removeSelection_.
	 */
	public List<DrUtId> removedSelectionIds() { return m_removedSelectionIds; }
	public void setRemovedSelectionIds(List<DrUtId> sel) { m_removedSelectionIds = sel; }
	
	//
	// Public Methods
	//
	public void addSelection(final DrSelection selection) {
		// The argument checks run on the caller's thread; registration happens inside the
		// Runnable, so the selection is only in the map after that Runnable has run.
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if (selection == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					// isActive is set true by addSelection_ and false by removeSelection_, so this
					// rejects a selection that is already registered here or elsewhere.
					if (selection.isActive()) {
						// Stop! already added!
						DrUtLogger.error(2, null);
						return;
					}
					
					// an empty selection cannot be registered
					if ( selection.elementCount() == 0 ) {
						DrUtLogger.error( 3, null );
						return;
					}
					
					// Lock order is manager, then selection; the other Runnables in this class
					// follow the same order, which avoids lock inversion between them.
					synchronized (selection) {
						// add
						addSelection_(selection);
					}
					
					// store
					m_selectionMap.put(selection.uid(), selection);
				}
			}
		});
	}
	
	public void removeSelection(final DrSelection selection, final boolean destroy) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if (selection == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					// Only a selection currently marked active can be removed; a second removal
					// logs and returns.
					if (!selection.isActive()) {
						// Stop! is not active
						DrUtLogger.error(2, null);
						return;
					}
					
					// remove from selection map
					m_selectionMap.remove(selection.uid());
					
					synchronized (selection) {
						// remove
						removeSelection_(selection, destroy);
					}
				}
			}
		});
	}
		
	public void removeSelectionsForTouch(final DrOvTouch touch, final boolean destroy) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if (touch == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Matches are first collected into a separate list, because removing from
				// m_selectionMap while iterating its values would throw
				// ConcurrentModificationException.
				ArrayList<DrSelection> removeList = new ArrayList<DrSelection>();
				
				// make a list of selections to remove
				for (DrSelection curSel : m_selectionMap.values()) {
					// Compares touches by identity, not equals.
					if (curSel.touch() == touch) {
						// the selection should be removed!
						removeList.add(curSel);
					}
				}
				
				// remove each selection
				for (DrSelection curSel : removeList) {
					// remove from selection map
					m_selectionMap.remove(curSel.uid());
					
					synchronized (curSel) {
						// remove
						removeSelection_(curSel, destroy);
					}
				}
			}
		});
	}
	
	public void removeAllSelectionsWithDestroy(final boolean destroy) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					// Iterating values is allowed here because removeSelection_ never touches
					// m_selectionMap; the map is cleared in one step after the loop.
					for (DrSelection curSel : m_selectionMap.values()) {
						
						synchronized ( curSel ) {
							// remove
							removeSelection_(curSel, destroy);
						}
					}
					
					// finished flush map
					m_selectionMap.clear();
				}
			}
		});
	}
	
	/**
	 * Returns null when closed, when the id is null, or when no active selection has that uid.
	 */
	public DrSelection getSelectionById(DrUtId selUid) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// parameter check
		if (selUid == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return null;
		}
		
		// Locked so the read does not interleave with the main-thread Runnables that change the
		// map under the same monitor.
		synchronized (this) {
			return m_selectionMap.get(selUid);
		}
	}
	
	public List<DrSelection> getAllSelections() {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// Copies the values into a fresh list, so callers may modify the result without affecting
		// the registry; a closed manager returns null rather than an empty list.
		return ( m_selectionMap.size() > 0 ) ? new ArrayList<DrSelection>(m_selectionMap.values()) : new ArrayList<DrSelection>();
	}
	
	public HashSet<DrUtId> getAllSelectionIds() {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// Same copying rule as getAllSelections: the result is a new set of the current keys.
		return ( m_selectionMap.size() > 0 ) ? new HashSet<DrUtId>( m_selectionMap.keySet() ) : new HashSet<DrUtId>();
	}
	
	/**
	 * Looks the owner up through m_elementSelectionMap, so it finds only elements registered by
	 * addSelection_, updateSelection_ or notifyElementAddedToSelection.
	 */
	public DrSelection getSelectionContainsElement(DrElement element) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// parameter check
		if (element == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return null;
		}
		
		// check precondition
		if ( element.uid() == null ) {
			// an element must have an id before search
			DrUtLogger.error( 2, null );
			return null;
		}
		
		synchronized (this) {
			return m_elementSelectionMap.get( element.uid() );
		}
	}
	
	/**
	 * Same lookup as getSelectionContainsElement when only the element uid is at hand.
	 */
	public DrSelection getSelectionContainsElementWithId(DrUtId elementId) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// parameter check
		if (elementId == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return null;
		}
		
		synchronized (this) {
			return m_elementSelectionMap.get( elementId );
		}
	}

	/**
	 * Scans every active selection and returns the first whose groupIds contains the id; HashMap
	 * iteration order is unspecified, so if several selections list the group, which one is
	 * returned is not fixed.
	 */
	public DrSelection getSelectionContainsGroupWithId(DrUtId groupId) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}

		// parameter check
		if (groupId == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return null;
		}
		
		// Reads the map without the manager lock.
		for (DrSelection selection : m_selectionMap.values()) {
			if (selection.groupIds() != null && selection.groupIds().contains(groupId)) {
				return selection;
			}
		}
		
		return null;
	}
	
	public List<DrSelection> getSelectionsForTouch(DrOvTouch touch) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// parameter check
		if (touch == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return null;
		}
		
		ArrayList<DrSelection> array;
		
		// Builds a new list of the selections whose touch is the same object as the argument; an
		// unmatched touch gives an empty list, not null.
		synchronized (this) {
			array = new ArrayList<DrSelection>();
			
			for (DrSelection sel : m_selectionMap.values()) {
				if (sel.touch() == touch) {
					array.add(sel);
				}
			}
		}
		
		return array;
	}
	
	/**
	 * Refreshes one selection after its contents changed; a selection found empty at run time is
	 * unregistered and destroyed instead.
	 */
	public void updateSelection(final DrSelection selection) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if (selection == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					if (!selection.isActive()) {
						// Stop! is not active
						DrUtLogger.error(2, null);
						return;
					}
					
					synchronized (selection) {
						// With elements left, the display is rebuilt; with none, removal uses
						// destroy=true, so the caller's selection object is destroyed.
						if ( selection.elementCount() > 0 ) {
							updateSelection_(selection);
						} else {
							// remove from selection map
							m_selectionMap.remove(selection.uid());
							
							// remove
							removeSelection_(selection, true);
						}
					}
				}
			}
		});
	}
	
	public void updateAllSelections() {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					// Empty selections are only collected during the loop and removed afterwards,
					// so m_selectionMap is not modified while its values are being iterated.
					ArrayList<DrSelection> zeroElementedSelections = new ArrayList<DrSelection>();
					
					for (DrSelection selection : m_selectionMap.values()) {
						synchronized ( selection ) {
							if ( selection.elementCount() > 0 ) {
								updateSelection_(selection);
							} else {
								// should remove after this loop
								zeroElementedSelections.add(selection);
							}
						}
					}
					
					if ( zeroElementedSelections.size() > 0 ) {
						for (DrSelection selection : zeroElementedSelections) {
							// remove from selection map
							m_selectionMap.remove(selection.uid());
							
							// remove
							removeSelection_(selection, true);
						}
					}
				}
			}
		});
	}
	
	/**
	 * forced is passed to repaintSelection_ and makes it repaint even when the snapshot image did
	 * not change and no edit is in progress.
	 */
	public void repaintSelection(final DrSelection selection, final boolean forced) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if (selection == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					if (!selection.isActive() ) {
						// Stop! is not active
						DrUtLogger.error(2, null);
						return;
					}
					
					synchronized (selection) {
						if ( selection.elementCount() > 0 ) {
							repaintSelection_(selection, forced);
						} else {				
							// remove from selection map
							m_selectionMap.remove(selection.uid());
							
							// remove
							removeSelection_(selection, true);
						}
					}
				}
			}
		});
	}

	public void repaintAllSelections() {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					ArrayList<DrSelection> zeroElementedSelections = new ArrayList<DrSelection>();
					
					for (DrSelection selection : m_selectionMap.values()) {
						synchronized ( selection ) {
							if ( selection.elementCount() > 0 ) {
								// Bulk repaint never forces, so selections with nothing changed
								// return early inside repaintSelection_.
								repaintSelection_(selection, false);
							} else {
								// should remove after this loop
								zeroElementedSelections.add(selection);
							}
						}
					}
					
					if ( zeroElementedSelections.size() > 0 ) {
						for (DrSelection selection : zeroElementedSelections) {
							// remove from selection map
							m_selectionMap.remove(selection.uid());
							
							// remove
							removeSelection_(selection, true);
						}
					}
				}
			}
		});
	}

	/**
	 * Applies a live edit (translate, resize, scale or rotate) to the highlight and snapshot image
	 * without changing the selection's stored geometry.
	 */
	public void editSelection(final DrSelection selection, final DrEditContext editContext) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if (selection == null) {
			// invalid parameter
			DrUtLogger.error(1, null);
			return;
		}
		
		// check preconditions
		if ( editContext == null ) {
			// a selection cannot be edited without effective edit context
			DrUtLogger.error( 2, null );
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					if (!selection.isActive()) {
						// Stop! is not active
						DrUtLogger.error(3, null);
						return;
					}
					
					synchronized (selection) {
						// edit
						editSelection_(selection, editContext);
					}
				}
			}
		});
	}
	
	/**
	 * Removes one highlight-layer object from every selection whose overlay uid equals overlayId;
	 * for selections being edited, the removal is deferred.
	 */
	public void removeHighlightObjectWithId(final int objectId, final int overlayId) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		final DrSelectionManager self = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (self) {
					// With no selections there is no overlay to search.
					if (m_selectionMap.size() == 0) {
						// there is no object anyway
						return;
					}
					
					for (DrSelection selection : m_selectionMap.values()) {
						// Filters by overlay uid so an object id is only matched against layers of
						// the overlay it belongs to.
						if ( selection.overlay().uid() != overlayId) {
							continue;
						}
						
						synchronized ( selection ) {
							removeHighlightObjectFromSelection( selection, objectId );
						}
					}
				}
			}
		});
	}
	
	/**
	 * Only uids generated after this call use the new prefix; existing selections keep their ids.
	 */
	public void resetIdPrefix(long newPrefix) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		synchronized (this) {
			m_idGenerator.setPrefix(newPrefix);
		}
	}
	
	public void destroy() {
		// A second destroy returns silently, without the error log the other public methods write
		// when closed.
		if ( m_closed ) {
			return;
		}
		
		synchronized (this) {
			// mark closed
			m_closed = true;
			
			if (m_selectionMap != null) {
				for (DrSelection selection : m_selectionMap.values()) {
					synchronized ( selection ) {
						// Each selection is destroyed directly; removeSelection_ is not run, so no
						// highlight, snapshot or rubber-band objects are removed from layers here.
						selection.destroy();
					}
				}
				
				m_selectionMap.clear();
				m_selectionMap = null;
			}
			
			if (m_elementSelectionMap != null) {
				m_elementSelectionMap.clear();
				m_elementSelectionMap = null;
			}
			
			// The caller-supplied id lists are cleared as well as dropped, so a caller still
			// holding them sees them emptied.
			if (m_updatedSelectionIds != null) {
				m_updatedSelectionIds.clear();
				m_updatedSelectionIds = null;
			}
			
			if (m_removedSelectionIds != null) {
				m_removedSelectionIds.clear();
				m_removedSelectionIds = null;
			}
			
			m_context = null;
			m_idGenerator = null;
		}
	}

	//
	// for callback from DrSelection
	//
	void notifyElementAddedToSelection(DrSelection selection, DrElement element) {
		if ( selection == null ) {
			// not selection found
			DrUtLogger.error( 0, null );
			return;
		}
		
		// Inactive selections are not registered, so elements added before addSelection_ or after
		// removeSelection_ are ignored here.
		if ( !selection.isActive() ) {
			DrUtLogger.error( 1, null );
			return;
		}
		
		if ( element == null ) {
			// null element here?
			DrUtLogger.error( 2, null );
			return;
		}
		
		if ( element.uid() == null ) {
			// invalid element 
			DrUtLogger.error( 3, null );
			return;
		}
		
		synchronized( this ) {
			DrSelection existingSelection = m_elementSelectionMap.get( element.uid() );
			// Duplicate notifications for the same selection return quietly; only a conflicting
			// owner is logged.
			if ( existingSelection != null ) {
				// already exists
				if ( existingSelection != selection ) {
					// warn non-identical selections
					DrUtLogger.error( 4, null );
				}
				return;
			}
			
			// ok, put it!
			m_elementSelectionMap.put( element.uid(), selection );
		}
	}
	
	/**
	 * Callback from DrSelection when it drops an element; the mapping is removed only if it points
	 * at this same selection.
	 */
	void notifyElementRemovedFromSelection(DrSelection selection, DrElement element) {
		if ( selection == null ) {
			// no selection found
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( !selection.isActive() ) {
			// selection is invalid
			DrUtLogger.error( 1, null );
			return;
		}
		
		if ( element == null ) {
			// null element here
			DrUtLogger.error( 2, null );
			return;
		}
		
		if ( element.uid() == null ) {
			// invalid element 
			DrUtLogger.error( 3, null );
			return;
		}
		
		synchronized( this ) {
			DrSelection existingSelection = m_elementSelectionMap.get( element.uid() );
			if ( existingSelection != null ) {
				// already exists
				if ( existingSelection == selection ) {
					// remove it!
					m_elementSelectionMap.remove( element.uid() );
				} else {
					// selection of element is differnet then parameter
					DrUtLogger.error( 4, null );
				}
			} else {
				// no element selection found for the element
				DrUtLogger.error( 5, null );
			}
		}
	}

	/**
	 * Callback that unmaps every element the selection currently holds; it must run before the
	 * selection's element list is emptied, because it reads the elements through
	 * elementCount/getElementAtOrder.
	 */
	void notifyAllElementsRemovedFromSelection(DrSelection selection) {
		if ( selection == null ) {
			// not selection found
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( !selection.isActive() ) {
			DrUtLogger.error( 1, null );
			return;
		}
		
		synchronized( this ) {
			// iterate all elements in the selection
			for ( int i = 0; i < selection.elementCount(); i++ ) {
				DrElement element = selection.getElementAtOrder( i );
				
				if ( element == null ) {
					// null element here?
					DrUtLogger.error( 2, null );
					continue;
				}
				
				if ( element.uid() == null ) {
					// invalid element 
					DrUtLogger.error( 3, null );
					continue;
				}
	
				// Unlike notifyElementRemovedFromSelection, the mapping is removed whichever
				// selection owns it; only a missing mapping is logged.
				DrSelection existingSelection = m_elementSelectionMap.get( element.uid() );
				if ( existingSelection == null ) {
					// no element selection found for the element
					DrUtLogger.error( 4, null );
					continue;
				}
				
				// remove it!
				m_elementSelectionMap.remove( element.uid() );
			}
		}
	}

	//
	// Private Methods
	//
	private void addSelection_(DrSelection selection) {
		// Repeats the caller's empty check so the helper cannot run on an empty selection.
		if ( selection.elementCount() == 0 ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		// set property
		selection.setSelectionManager(this);
		
		selection.setIsActive(true);
		selection.setIsEditing(false);
		
		selection.setUid(m_idGenerator.generateId());
		
		// Layers are looked up on the selection's own overlay by the ids the module context
		// provides, so each overlay keeps separate highlight objects.
		DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());
		if ( highlightLayer == null ) {
			// layer does not exist
			// Cannot make a selection
			DrUtLogger.error(1, null);
			return;
		}
		
		// setup highlight context
		DrHighlightContext context = new DrHighlightContext();
		context.setProcess(DrHighlightProcess.ADD);
		context.setLayer(highlightLayer);
		context.setSnapShot(DrAcSprite.newSprite());
		
		// iterate all elements in the selection
		for ( int i = 0; i < selection.elementCount(); i++ ) {
			DrElement element = selection.getElementAtOrder( i );
			
			if ( element == null ) {
				// null element here?
				DrUtLogger.error( 2, null );
				continue;
			}
			
			if ( element.uid() == null ) {
				// invalid element 
				DrUtLogger.error( 3, null );
				continue;
			}
			
			// An element already owned by another selection is neither highlighted nor remapped,
			// so the first selection keeps it.
			DrSelection selectionOfElement = m_elementSelectionMap.get( element.uid() );
			if ( selectionOfElement != null ) {
				// already selected
				DrUtLogger.error( 4, null );
				continue;
			}
			
			// let each element draw its highlight
			element.highlightWithContext( context );
			
			// add to map
			m_elementSelectionMap.put( element.uid(), selection );
		}
		
		DrModuleSettings settings = m_context.settings();
		
		// A null rect means no element contributed to the snapshot, so no sprite, bounds or image
		// is stored.
		if ( !IOSUtil.CGRectIsNull( context.snapShotBounds() ) ) {
			// SnapShot is effective
			selection.setSnapShotSprite( context.snapShot() );
			selection.setSnapShotBounds( context.snapShotBounds() );
			
			// setSnapShotImageOfSelection returns true only when it produced or cleared an image;
			// the image is then drawn at angle 0 with the base alpha. The object id is kept for
			// later repaint or removal.
			if ( setSnapShotImageOfSelection( selection ) ) {
				// snapShot image is updated
				DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());
				if ( layer != null ) {
					if ( selection.snapShotImage() != null ) {
						int id = layer.drawImage( selection.snapShotImage(), selection.snapShotImageBounds(), 0.0f, settings.highlightBaseAlpha );
						selection.setSnapShotId( id );
					}
				} else {
					// layer does not exist
					// Cannot relayer DrOvGraphicsObjectGroup
					DrUtLogger.error( 5, null );
				}
			}
		}
		
		// Here the frames come from the selection's existing groupFrameMap; updateSelection_
		// instead recomputes the map from the group manager first. Empty result lists are stored
		// as null, so later code only needs to test for null or size.
		if (selection.groupIds() != null && selection.groupIds().size() > 0) {
			ArrayList<RectEx> frameRects = new ArrayList<RectEx>();			
			ArrayList<DrStSimplePenStyle> frameStyles = new ArrayList<DrStSimplePenStyle>();
			
			m_context.classifyGroupFramesAndStylesForGroupFrameMap(selection.groupFrameMap(), frameRects, frameStyles);
			selection.setGroupFrames( (frameRects.size() > 0) ? frameRects : null );
			selection.setGroupFrameStyles( (frameStyles.size() > 0) ? frameStyles : null );
		}
		else {
			selection.setGroupFrames( null );
			selection.setGroupFrameStyles( null );
		}
		
		if (selection.groupFrames() != null && selection.groupFrames().size() > 0) {
			float padding = m_context.settings().groupFramePadding;
			ArrayList<Integer> ids = new ArrayList<Integer>(selection.groupFrames().size());

			// Draws only as many frames as there are both rects and styles; for example, 3 frames
			// and 2 styles draw 2 rects and record 2 ids.
			for (int i = 0; 
					i < selection.groupFrames().size() && i < selection.groupFrameStyles().size();
					++i) {
				ids.add(highlightLayer.drawRect(selection.groupFrames().get(i), 0, 
						selection.groupFrameStyles().get(i),
						padding ));
			}
			
			selection.setGroupFrameIds( ids );
		}
		
		// A selectable selection uses its touch's pen style when one exists and otherwise the
		// default style; an unselectable one always uses the unselectable style.
		DrStSimplePenStyle rbFrameStyle = null;
		if (selection.isSelectable()) {
			// determine rubber band frame style
			if (selection.touch() != null) {
				// a touch is dedicated with, get touch specific pen style
				rbFrameStyle = m_context.getRubberBandFrameStyleForTouch(selection.touch());
			}
			
			if (rbFrameStyle == null) {
				// touch is not dedicated, get default pen style
				rbFrameStyle = m_context.defaultRubberBandFrameStyle();
			}
		} else {
			// selected content cannot be manipulated
			rbFrameStyle = m_context.unselectableRubberBandFrameStyle();
		}
		
		// Each selection gets a new rubber band configured from module settings; its frame style
		// is the result of cloneWithFamily(null), not the context's style object itself.
		DrOvRubberBand rubberBand = new DrOvRubberBand();
		rubberBand.setAngleInRadians( 0 );
		rubberBand.setFrameStyle( (DrStSimplePenStyle)rbFrameStyle.cloneWithFamily( null ) );
		rubberBand.setMinFrameSize( settings.minRubberBandSize );
		rubberBand.setMinExtraHandleableFrameSize( settings.minExtraHandleableSize );
		rubberBand.setFramePadding( settings.rubberBandFramePadding );
		rubberBand.setOptimizeFrameForZoom( true );
		rubberBand.setTouchMargin( m_context.settings().hitTestMargin );
		rubberBand.setFrameVisibility( true );
		rubberBand.setHandleVisibility( true );
		rubberBand.setExtraHandleVisibility( true );
		
		// Handle flags combine the capability flag with the matching "no" flag. For example,
		// resizable with noResizingX set gives horizontal off but vertical, move and resize on.
		boolean enableMoveHandle = (selection.isResizable() && !selection.noResizing());
		boolean enableHorizontalHandle = (selection.isResizable() && !selection.noResizingX());
		boolean enableVerticalHandle = (selection.isResizable() && !selection.noResizingY());
		boolean enableResizeHandles = selection.isResizable();
		boolean enableRotateHandle = (selection.isRotatable() && !selection.noRotating());
		
		// A lone arrow keeps only the resize and rotate flags computed above; its own handles are
		// added as extra handles below.
		if ( selection.elementCount() == 1 && selection.checkElementType( DrElementType.ARROW )) {
			// arrow selection
			enableMoveHandle = false;
			enableHorizontalHandle = false;
			enableVerticalHandle = false;
		}
		
		m_context.setRubberBandHandleSettingsForRubberBand(rubberBand, enableMoveHandle, enableHorizontalHandle, enableVerticalHandle, enableResizeHandles, enableRotateHandle);
		
		// Extra handles are copied only for a single-element selection, so the loop runs at most
		// once, and only if the element is a DrOvRubberBandHandleOwner with handlesEnablement on.
		if (selection.isExtraHandleable() && selection.elementCount() == 1) {
			// if this selection should only have one element
			// and the element has handles,
			// then copy handles to the rubber band
			for ( int i = 0; i < selection.elementCount(); i++ ) {
				DrElement element = selection.getElementAtOrder(i);
				if (element == null) {
					// invalid element found
					DrUtLogger.error(6, null);
					continue;
				}
				if (!element.isActive()) {
					// selected element is not active
					DrUtLogger.error(7, null);
					continue;
				}
				
				if (element instanceof DrOvRubberBandHandleOwner == false) {
					// selected element does not have any controls
					continue;
				}
				
				DrOvRubberBandHandleOwner handleHolder = (DrOvRubberBandHandleOwner)element;
				if ( !handleHolder.handlesEnablement() ) {
					// disabled for now
					continue;
				}
				
				// now traverse through all controls of the element
				int handleCount = handleHolder.getHandleCount();
				for (int j = 0; j < handleCount; j++) {
					DrOvRubberBandHandle handle = handleHolder.getHandleAtIndex(j);
					if (handle == null) {
						// invalid handle found !!
						DrUtLogger.error(8, null);
						continue;
					}
					
					// should set visibility though rubber band will hide it when the rubber band is invisible
					handle.setIsVisible(handle.isEnabled());
					
					rubberBand.addExtraHandle(handle);
				}

				// Arrows drop the minimum frame size for extra handles to zero; other elements use
				// the configured minimum.
				if ( element.type() == DrElementType.ARROW ) {
					rubberBand.setMinExtraHandleableFrameSize( IOSUtil.CGSizeZero );
				} else {
					rubberBand.setMinExtraHandleableFrameSize( settings.minExtraHandleableSize );				
				}
			}
		}
		
		// For one RECT-based element, the snapping angles are the negated element angle plus
		// quarter turns. For example, an element at 30 degrees gives -30, 60, 150 and 240. An
		// arrow uses the negated arrowAngle; any other element leaves the angle infinite, so no
		// snapping angles are set.
		if ( selection.elementCount() == 1 ) {
			// rect type element should have adsorption angles
			DrElement element = selection.getElementAtOrder( 0 );
			if ( element != null && element.isActive() ) {
				float baseAngleInDegrees = Float.POSITIVE_INFINITY;
				
				// The RECT check comes first, so an element whose base type is RECT takes this
				// branch even if its type is ARROW.
				if ( element.baseType() == DrElementBaseType.RECT ) {
					baseAngleInDegrees = -element.angleInDegrees();
				}
					else if ( element.type() == DrElementType.ARROW ) {
					DrArrowElement arrow = (DrArrowElement)element;
					float arrowAngleInDegrees = arrow.arrowAngle();
					baseAngleInDegrees = -arrowAngleInDegrees;
				}
				
				if ( IOSUtil.isfinite( baseAngleInDegrees ) ) {
					rubberBand.setAdsorptionAngles( new float[] { baseAngleInDegrees, baseAngleInDegrees + 90.0f, baseAngleInDegrees + 180.0f, baseAngleInDegrees + 270.0f } );
					rubberBand.setAdsorptionMargin( settings.rubberBandAdsorptionMargin );
				}
			} else {
				// invalid element
				DrUtLogger.error( 9, null );
			}
		}
		
		// The rubber band is attached to the selection only when the rubber-band layer exists;
		// otherwise selection.rubberBand() is not set here.
		DrOvRubberBandLayer rubberBandLayer = (DrOvRubberBandLayer)selection.overlay().layerWithId( m_context.rubberBandLayerId() );
		if ( rubberBandLayer != null ) {
			// update content bounds
			rubberBand.setContentBounds( selection.bounds() );
			
			rubberBandLayer.addRubberBand(rubberBand);
			selection.setRubberBand(rubberBand);
		} else {
			// cannot create rubber band
			DrUtLogger.error( 10, null );
		}

		// destory highlight context
		context.destroy();
	}
	
	/**
	 * Undoes addSelection_ for one selection: highlights, snapshot image, group frames and rubber
	 * band come off the layers, element mappings are dropped, and the selection is detached.
	 */
	private void removeSelection_(DrSelection selection, boolean destroyDirectly) {
		DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());
		// If the highlight layer is missing, nothing is undone: the selection keeps its uid and
		// active flag, although the public callers have already removed it from m_selectionMap.
		if ( highlightLayer == null ) {
			// layer does not exist
			// cannot remove shadow
			DrUtLogger.error( 0, null );
			return;
		}
		
		// setup highlight context
		DrHighlightContext context = new DrHighlightContext();
		// REMOVE asks each element to take its highlight off the layer; no snapshot sprite is set
		// because none is built on removal.
		context.setProcess(DrHighlightProcess.REMOVE);
		context.setLayer(highlightLayer);

		// iterate all elements in the selection
		for ( int i = 0; i < selection.elementCount(); i++ ) {
			DrElement element = selection.getElementAtOrder( i );
			
			if ( element == null ) {
				// null element here?
				DrUtLogger.error( 1, null );
				continue;
			}
			
			if ( element.uid() == null ) {
				// invalid element 
				DrUtLogger.error( 2, null );
				continue;
			}
			
			// Current elements are processed whenever any mapping exists for them, without
			// checking that the mapping points at this selection.
			DrSelection selectionOfElement = m_elementSelectionMap.get( element.uid() );
			if ( selectionOfElement == null ) {
				// selection is already destroyed for the element
				DrUtLogger.error( 3, null );
				continue;
			}
			
			// let each element draw its highlight
			element.highlightWithContext( context );
			
			// remove from map
			m_elementSelectionMap.remove( element.uid() );
		}
		
		// removedElements holds elements taken out of the selection whose highlight has not been
		// cleared yet; only those still mapped to this same selection are un-highlighted and
		// unmapped, and the list is then reset to null.
		if ( selection.removedElements() != null ) {
			// remove highlight for removed elements
			for ( DrElement removedElement : selection.removedElements() ) {
				if ( removedElement.uid() == null ) {
					// invalid element 
					DrUtLogger.error( 4, null );
					continue;
				}
				
				DrSelection selectionOfElement = m_elementSelectionMap.get( removedElement.uid() );
				if ( selectionOfElement == null ) {
					// selection is already destroyed for the element
					DrUtLogger.error( 5, null );
					continue;
				}
				
				if ( selectionOfElement != selection ) {
					// invalid selection for the element
					// just continue, should not raise an error here
					continue;
				}
				
				// let removed element draw its highlight
				removedElement.highlightWithContext( context );
				
				// remove from map
				m_elementSelectionMap.remove( removedElement.uid() );
			}
			
			selection.setRemovedElements( null );
		}

		DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());
		if ( layer != null ) {
			// The snapshot image object is removed only if the layer still has its id, so a
			// selection that never drew an image passes harmlessly.
			if ( layer.checkObjectWithId( selection.snapShotId() ) ) {
				layer.removeObjectWithId( selection.snapShotId() );
			}
		} else {
			// layer does not exist
			// Cannot remove from DrOvGraphicsObjectGroup
			DrUtLogger.error( 6, null );
		}

		// Group frame rects live on the highlight layer, and the ids stored when they were drawn
		// are used to remove them.
		if ( selection.groupFrameIds() != null && selection.groupFrameIds().size() > 0 ) {
			for ( Number objectId : selection.groupFrameIds() ) {
				highlightLayer.removeObjectWithId(objectId.intValue());
			}
			
			selection.setGroupFrameIds( null );
		}

		// The rubber band is detached from its layer, but the selection keeps its reference to it.
		if ( selection.rubberBand() != null ) {
			// remove rubber band from layer
			DrOvRubberBandLayer rubberBandLayer = (DrOvRubberBandLayer)selection.overlay().layerWithId(m_context.rubberBandLayerId());
			if ( rubberBandLayer != null ) {
				rubberBandLayer.removeRubberBand(selection.rubberBand());
			} else {
				DrUtLogger.error( 5, null );
			}
		}
		
		// Recorded before the uid is cleared below, so the list receives the real uid.
		if ( m_removedSelectionIds != null ) {
			// add to removed list
			m_removedSelectionIds.add(selection.uid());
		}
		
		// finalize selection itself
		// not destroy the selection at this point because the selection may be used later
		selection.setIsEditing( false );
		// Marking the selection inactive and detaching its manager makes later notify callbacks
		// from it log and return instead of editing the element map.
		selection.setIsActive(false);
		selection.setUid(null);
		
		// no selection manager has selection
		selection.setSelectionManager(null);
		
		// Without destroyDirectly, the detached selection can be added again later, and
		// addSelection_ will give it a new uid.
		if ( destroyDirectly ) {
			// only destroy without SelectionManager
			selection.destroy();
		}
		
		// destory highlight context
		context.destroy();
	}
	
	/**
	 * Rebuilds an already registered selection after selection.update(): old snapshot image, extra
	 * handles, group frames and deferred objects are cleared, then highlights, snapshot, frames,
	 * handle settings and snapping angles are rebuilt on the existing rubber band.
	 */
	private void updateSelection_(DrSelection selection) {
		// This image-layer reference is reused further down when the new snapshot image is drawn.
		DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());
		if ( layer != null ) {
			if ( layer.checkObjectWithId( selection.snapShotId() ) ) {
				layer.removeObjectWithId( selection.snapShotId() );
			}
		} else {
			// layer does not exist
			// Cannot remove from DrOvGraphicsObjectGroup
			DrUtLogger.error( 0, null );
		}
		
		// clear snapshot properties
		selection.clearSnapShotProperties();
		
		// remove prior extra handles
		selection.rubberBand().removeAllExtraHandles();
		
		DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());
		if ( highlightLayer == null ) {
			// layer does not exist
			// cannot remove shadow
			DrUtLogger.error( 1, null );
			return;
		}

		if ( selection.groupFrameIds() != null && selection.groupFrameIds().size() > 0 ) {
			for ( Number objectId : selection.groupFrameIds() ) {
				highlightLayer.removeObjectWithId(objectId.intValue());
			}
			
			selection.setGroupFrameIds( null );
		}
		
		// remove unused hightlight objects
		if ( selection.disusedHighlightObjectIds() != null && selection.disusedHighlightObjectIds().size() > 0 ) {
			for ( int id : selection.disusedHighlightObjectIds() ) {
				if ( highlightLayer.checkObjectWithId(id) ) {
					highlightLayer.removeObjectWithId(id);
				}
			}
			
			selection.setDisusedHighlightObjectIds( null );
		}
		
		// Captured before update() so the frame style is only replaced when selectability actually
		// changes.
		boolean wasSelectable = selection.isSelectable();
		
		// ask selection to update its group informations
		selection.update();
		
		// If update() left no elements, nothing is redrawn; the selection stays registered and no
		// uid is added to m_updatedSelectionIds.
		if ( selection.elementCount() == 0 ) {
			return;
		}
		
		// reset rubber band properties
		selection.rubberBand().setAngleInRadians(0);
		selection.rubberBand().setFrameVisibility( true );
		selection.rubberBand().setHandleVisibility( true );
		selection.rubberBand().setExtraHandleVisibility( true );
		
		// Highlights of elements that left the selection are cleared before the remaining ones are
		// redrawn, and only for elements still mapped to this selection.
		if ( selection.removedElements() != null ) {
			// remove highlight for removed elements
			
			// setup highlight context
			DrHighlightContext context = new DrHighlightContext();
			context.setProcess(DrHighlightProcess.REMOVE);
			context.setLayer(highlightLayer);

			for ( DrElement removedElement : selection.removedElements() ) {
				if ( removedElement.uid() == null ) {
					// invalid element 
					DrUtLogger.error( 2, null );
					continue;
				}
				
				DrSelection selectionOfElement = m_elementSelectionMap.get( removedElement.uid() );
				if ( selectionOfElement == null ) {
					// selection is already destroyed for the element
					DrUtLogger.error( 3, null );
					continue;
				}
				
				if ( selectionOfElement != selection ) {
					// invalid selection for the element
					// just continue, should not raise an error here
					continue;
				}
				
				// let removed element draw its highlight
				removedElement.highlightWithContext( context );
				
				// remove from map
				m_elementSelectionMap.remove( removedElement.uid() );
			}
			
			selection.setRemovedElements( null );
		}
		
		// ask selection to update its snapShot
		DrHighlightContext context = new DrHighlightContext();
		context.setProcess(DrHighlightProcess.ADD);
		context.setLayer(highlightLayer);
		context.setSnapShot(DrAcSprite.newSprite());

		// iterate all elements in the selection
		for ( int i = 0; i < selection.elementCount(); i++ ) {
			DrElement element = selection.getElementAtOrder( i );
			
			if ( element == null ) {
				// null element here?
				DrUtLogger.error( 4, null );
				continue;
			}
			
			if ( element.uid() == null ) {
				// invalid element 
				DrUtLogger.error( 5, null );
				continue;
			}
			
			// let each element draw its highlight
			element.highlightWithContext( context );
			
			// add to map
			m_elementSelectionMap.put( element.uid(), selection );
		}
		
		if ( !IOSUtil.CGRectIsNull( context.snapShotBounds() ) ) {
			// SnapShot is effective
			selection.setSnapShotSprite( context.snapShot() );
			selection.setSnapShotBounds( context.snapShotBounds() );
			
			// The image is drawn only when setSnapShotImageOfSelection reports a new or cleared
			// image, on the image layer fetched at the start of this method.
			if ( setSnapShotImageOfSelection( selection ) ) {
				// snapShot image is updated
				if ( layer != null ) {
					if ( selection.snapShotImage() != null ) {
						int id = layer.drawImage( selection.snapShotImage(), selection.snapShotImageBounds(), 0.0f, m_context.settings().highlightBaseAlpha );
						selection.setSnapShotId( id );
					}
				} else {
					// layer does not exist
					// Cannot relayer DrOvGraphicsObjectGroup
					DrUtLogger.error( 6, null );
				}
			}
		}
		
		// Recomputes group ids, frames and styles from the group manager, so the frames drawn next
		// reflect current group membership.
		updateGroupInformationsOfSelection(selection);
		
		if ( selection.groupFrames() != null && selection.groupFrames().size() > 0 ) {
			float padding = m_context.settings().groupFramePadding;
			ArrayList<Integer> ids = new ArrayList<Integer>(selection.groupFrames().size());

			// As in addSelection_, the loop stops at the shorter of the frames and styles lists.
			for (int i = 0; 
					i < selection.groupFrames().size() && i < selection.groupFrameStyles().size();
					++i) {
				ids.add(highlightLayer.drawRect(selection.groupFrames().get(i), 0, 
						selection.groupFrameStyles().get(i),
						padding ));
			}
			
			selection.setGroupFrameIds( ids );
		}
		
		if ( selection.isSelectable() != wasSelectable ) {
			DrStSimplePenStyle penStyle = null;
			if ( selection.isSelectable() ) {
				if ( selection.touch() != null ) {
					penStyle = m_context.getRubberBandFrameStyleForTouch( selection.touch() );
				}
				if ( penStyle == null ) {
					penStyle = m_context.defaultRubberBandFrameStyle();
				}
			} else {
				penStyle = m_context.unselectableRubberBandFrameStyle();
			}
			
			// Replaces the frame style only on a change of selectability; the touch-specific,
			// default and unselectable choice is the same as in addSelection_.
			selection.rubberBand().setFrameStyle( (DrStSimplePenStyle)penStyle.cloneWithFamily( null ) );
		}
		
		boolean enableMoveHandle = (selection.isResizable() && !selection.noResizing());
		boolean enableHorizontalHandle = (selection.isResizable() && !selection.noResizingX());
		boolean enableVerticalHandle = (selection.isResizable() && !selection.noResizingY());
		boolean enableResizeHandles = selection.isResizable();
		boolean enableRotateHandle = (selection.isRotatable() && !selection.noRotating());
		
		if ( selection.elementCount() == 1 && selection.checkElementType( DrElementType.ARROW )) {
			// arrow selection
			enableMoveHandle = false;
			enableHorizontalHandle = false;
			enableVerticalHandle = false;
		}
		
		// Uses the update variant of the context call because the handles already exist on this
		// rubber band.
		m_context.updateAllRubberBandHandlesPropertiesForRubberBand(selection.rubberBand(), enableMoveHandle, enableHorizontalHandle, enableVerticalHandle, enableResizeHandles, enableRotateHandle);
		
		if (selection.isExtraHandleable() && selection.elementCount() == 1) {
			// if this selection should only have one element
			// and the element has handles,
			// then copy handles to the rubber band
			for ( int i = 0; i < selection.elementCount(); i++ ) {
				DrElement element = selection.getElementAtOrder(i);
				if (element == null) {
					// invalid element found
					DrUtLogger.error(7, null);
					continue;
				}
				if (!element.isActive()) {
					// selected element is not active
					DrUtLogger.error(8, null);
					continue;
				}
				
				if (element instanceof DrOvRubberBandHandleOwner == false) {
					// selected element does not have any controls
					continue;
				}
				
				DrOvRubberBandHandleOwner handleHolder = (DrOvRubberBandHandleOwner)element;
				if ( !handleHolder.handlesEnablement() ) {
					// disabled for now
					continue;
				}
				
				// now traverse through all controls of the element
				int handleCount = handleHolder.getHandleCount();
				for (int j = 0; j < handleCount; j++) {
					DrOvRubberBandHandle handle = handleHolder.getHandleAtIndex(j);
					if (handle == null) {
						// invalid handle found !!
						DrUtLogger.error(9, null);
						continue;
					}
					
					// should set visibility though rubber band will hide it when the rubber band is invisible
					handle.setIsVisible(handle.isEnabled());
					
					selection.rubberBand().addExtraHandle(handle);
				}

				if ( element.type() == DrElementType.ARROW ) {
					selection.rubberBand().setMinExtraHandleableFrameSize( IOSUtil.CGSizeZero );
				} else {
					selection.rubberBand().setMinExtraHandleableFrameSize( m_context.settings().minExtraHandleableSize );				
				}
			}
		}
		
		// Same snapping-angle rule as in addSelection_; if the element is neither RECT-based nor
		// an arrow, the previously set angles stay on the reused rubber band.
		if ( selection.elementCount() == 1 ) {
			// rect type element should have adsorption angles
			DrElement element = selection.getElementAtOrder( 0 );
			if ( element != null && element.isActive() ) {
				float baseAngleInDegrees = Float.POSITIVE_INFINITY;
				
				if ( element.baseType() == DrElementBaseType.RECT ) {
					baseAngleInDegrees = -element.angleInDegrees();
				}
				else if ( element.type() == DrElementType.ARROW ) {
					DrArrowElement arrow = (DrArrowElement)element;
					float arrowAngleInDegrees = arrow.arrowAngle();
					baseAngleInDegrees = -arrowAngleInDegrees;
				}
				
				if ( IOSUtil.isfinite( baseAngleInDegrees ) ) {
					float angles[] = new float[] { baseAngleInDegrees, baseAngleInDegrees + 90.0f, baseAngleInDegrees + 180.0f, baseAngleInDegrees + 270.0f };
					selection.rubberBand().setAdsorptionAngles( angles );
					selection.rubberBand().setAdsorptionMargin( m_context.settings().rubberBandAdsorptionMargin );
				}
			} else {
				// invalid element
				DrUtLogger.error( 10, null );
			}
		}

		// update content bounds
		selection.rubberBand().setContentBounds( selection.bounds() );
		
		// An update ends any edit state, so the next repaint does not take the editing branch.
		selection.setIsEditing( false );
		
		// destroy highlight context
		context.destroy();
		
		// Appended last, after the rebuild has finished.
		if ( m_updatedSelectionIds != null ) {
			// add to updated list
			m_updatedSelectionIds.add( selection.uid() );
		}
	}
	
	/**
	 * Rebuilds the snapshot sprite, refreshes the snapshot image and repaints only what changed.
	 * It returns early when the call is not forced, the image is unchanged, no edit is in progress
	 * and repaintHighlightAlways is off.
	 */
	private void repaintSelection_(DrSelection selection, boolean forced) {
		// ask selection to update its snapShot
		DrHighlightContext context = new DrHighlightContext();
		// The REPAINT context has no layer here, so in this pass elements only contribute to the
		// snapshot sprite.
		context.setProcess(DrHighlightProcess.REPAINT);
		context.setSnapShot(DrAcSprite.newSprite());
		
		// iterate all elements in the selection
		for ( DrElement element : selection.getElements() ) {			
			if ( element.uid() == null ) {
				// invalid element 
				DrUtLogger.error( -1, null );
				continue;
			}
			
			// Elements whose mapping is gone are skipped; unlike update, repaint never re-adds
			// mappings.
			DrSelection selectionOfElement = m_elementSelectionMap.get( element.uid() );
			if ( selectionOfElement == null ) {
				// selection is already destroyed for the element
				DrUtLogger.error( -2, null );
				continue;
			}
			
			// let each element draw its highlight
			element.highlightWithContext( context );
		}

		// When no element contributes, the previous sprite and bounds are kept rather than
		// cleared.
		if ( !IOSUtil.CGRectIsNull( context.snapShotBounds() ) ) {
			// SnapShot is effective
			selection.setSnapShotSprite( context.snapShot() );
			selection.setSnapShotBounds( context.snapShotBounds() );
		}
		
		boolean snapShotImageUpdated = setSnapShotImageOfSelection( selection );
		
		// All four conditions must hold to skip: forced, a new image, an active edit or
		// repaintHighlightAlways each force the repaint below.
		if ( !forced && !snapShotImageUpdated && !selection.isEditing() && !selection.repaintHighlightAlways() ) {
			// reset editing flag
			selection.setIsEditing( false );
			return;
		}
		
		DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());
		if ( highlightLayer != null ) {
			// After an edit, every active element's highlight and every group frame are repainted
			// at their stored positions, undoing the live offsets drawn by editSelection_.
			if ( selection.isEditing() ) {
				DrHighlightContext rpContext = new DrHighlightContext();
				rpContext.setProcess(DrHighlightProcess.REPAINT);
				rpContext.setLayer(highlightLayer);
				
				for ( DrElement element : selection.getElements() ) {
					// repaint due to edit, draw only active elements
					if ( element.isActive() ) {
						// let each element draw highlight editing
						element.highlightWithContext( rpContext );
					}
				}
				
				if ( selection.groupFrameIds() != null && selection.groupFrameIds().size() > 0 ) {
					float padding = m_context.settings().groupFramePadding;
					// Bounded by the shortest of the frames, styles and ids lists, so repaintRect
					// always gets a matching id.
					for (int i = 0; 
							i < selection.groupFrames().size() && i < selection.groupFrameStyles().size() && i < selection.groupFrameIds().size();
							++i) {
						highlightLayer.repaintRect(selection.groupFrames().get(i), 0, 
								selection.groupFrameStyles().get(i), 
								padding, 
								selection.groupFrameIds().get(i) );
					}					
				}
			} else {
				// Outside edits, objects deferred by removeHighlightObjectFromSelection are
				// removed now and the set is cleared.
				if ( selection.disusedHighlightObjectIds() != null && selection.disusedHighlightObjectIds().size() > 0 ) {
					// remove unused hightlight objects
					for ( Number identifier : selection.disusedHighlightObjectIds() ) {
						int objectId = identifier.intValue();
						if ( highlightLayer.checkObjectWithId( objectId ) ) {
							highlightLayer.removeObjectWithId( objectId );
						}
					}
					
					selection.setDisusedHighlightObjectIds( null );
				}
				
				// Both the selection flag and each element's own flag must be set for that element
				// to be repainted.
				if ( selection.repaintHighlightAlways() ) {
					DrHighlightContext rpContext = new DrHighlightContext();
					rpContext.setProcess(DrHighlightProcess.REPAINT);
					rpContext.setLayer(highlightLayer);
					
					for ( int i = 0; i < selection.elementCount(); i++ ) {
						DrElement element = selection.getElementAtOrder(i);
						
						if ( element.isActive() && element.repaintHighlightAlways() ) {
							// let each element draw highlight when finish editing
							element.highlightWithContext( rpContext );
						}
					}
				}
			}
		} else {
			// layer does not exist
			// Cannot update DrOvGraphicsObjectGroup
			DrUtLogger.error( 0, null );
		}
		
		// The image object is repainted in place when it still exists, or removed when the image
		// was cleared; otherwise a new object is drawn and its id stored.
		if ( snapShotImageUpdated || selection.isEditing() ) {
			// snapShot image is updated
			DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());
			if ( layer != null ) {
				if ( layer.checkObjectWithId( selection.snapShotId() ) ) {
					if ( selection.snapShotImage() != null ) {
						layer.repaintImage( selection.snapShotImage(), selection.snapShotImageBounds(), 0.0f, m_context.settings().highlightBaseAlpha, selection.snapShotId() );	
					} else {
						layer.removeObjectWithId( selection.snapShotId() );
					}
				} else {					
					if ( selection.snapShotImage() != null ) {
						int id = layer.drawImage( selection.snapShotImage(), selection.snapShotImageBounds(), 0.0f, m_context.settings().highlightBaseAlpha );
						selection.setSnapShotId( id );	
					}					
				}
			} else {
				// layer does not exist
				// Cannot update DrOvGraphicsObjectGroup
				DrUtLogger.error( 1, null );
			}
		}
		
		// reset editing flag
		selection.setIsEditing( false );
	}
	
	/**
	 * Draws a live edit: highlights, group frames and the snapshot image are moved on the layers
	 * while the selection's stored bounds stay unchanged.
	 */
	private void editSelection_(DrSelection selection, DrEditContext editContext) {
		// Set first, so removeHighlightObjectFromSelection defers removals and the next
		// repaintSelection_ takes its editing branch. The flag stays set even if the layer check
		// below fails.
		selection.setIsEditing( true );
		
		DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());
		if ( highlightLayer == null ) {
			// layer does not exist
			// Cannot move to DrOvGraphicsImageLayer
			DrUtLogger.error( 0, null );
			return;
		}
		
		// setup highlight context
		DrHighlightContext context = new DrHighlightContext();
		context.setProcess( DrHighlightProcess.EDIT );
		context.setLayer( highlightLayer );
		context.setEditContext( editContext );
		
		// During a translate, when paintGroupFramesWhenTranslateEdit is set, frames are redrawn at
		// their offset positions. For any other edit, the frame objects are removed, but their ids
		// stay on the selection.
		if ( selection.groupFrameIds() != null && selection.groupFrameIds().size() > 0 ) {
			if ( selection.paintGroupFramesWhenTranslateEdit() && editContext.editType() == DrEditType.TRANSLATE ) {
				float padding = m_context.settings().groupFramePadding;
				for (int i = 0; 
						i < selection.groupFrames().size() && i < selection.groupFrameStyles().size() && i < selection.groupFrameIds().size();
						++i) {
					RectEx frame = selection.groupFrames().get(i);
					// The offset is applied to a copy, so the stored frame is untouched; for
					// example, frame (10,20,100,50) moved by (5,-3) is painted at (15,17,100,50).
					RectEx movedFrame = new RectEx( frame );
					movedFrame.x += editContext.translateX();
					movedFrame.y += editContext.translateY();
					highlightLayer.repaintRect(movedFrame, 0, 
							selection.groupFrameStyles().get(i), 
							padding, 
							selection.groupFrameIds().get(i) );
				}
			} else {			
				for ( Number objectId : selection.groupFrameIds() ) {
					highlightLayer.removeObjectWithId(objectId.intValue());
				}
			}
		}

		// The EDIT context passes editContext to each mapped element, which redraws its own
		// highlight for the edit.
		for ( DrElement element : selection.getElements() ) {
			if ( element.uid() == null ) {
				// invalid element 
				DrUtLogger.error( 1, null );
				continue;
			}
			
			DrSelection selectionOfElement = m_elementSelectionMap.get( element.uid() );
			if ( selectionOfElement == null ) {
				// selection is already destroyed for the element
				DrUtLogger.error( 2, null );
				continue;
			}
			
			// let each element draw its highlight editing
			element.highlightWithContext( context );
		}
		
		// Without a snapshot image there is nothing to move, so the highlight context is destroyed
		// here and the method ends.
		if ( selection.snapShotImage() == null ) {
			// no need to show snapShot image
			// destroy highlight context
			context.destroy();
			return;
		}
		
		// show snapShot image under the edit
		DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());
		if ( layer != null ) {			
			// New bounds start from a copy of the stored image bounds, so the edit never changes
			// snapshotImageBounds itself.
			RectEx newBounds = new RectEx( selection.snapShotImageBounds() );
			float newAngle = 0.0f;
			
			switch ( editContext.editType() ) {
				case TRANSLATE:
					newBounds.offset( editContext.translateX(), editContext.translateY() );				
					break;
				// Resize scales about fixedPoint with separate x and y factors; scale uses the
				// same factor for both.
				case RESIZE:
				{
					newBounds = DrUtMathUtility.applyScaleToRect( newBounds, editContext.resizeX(), editContext.resizeY(), editContext.fixedPoint() );
				}				
					break;
				case SCALE:
				{
					newBounds = DrUtMathUtility.applyScaleToRect( newBounds, editContext.scale(), editContext.scale(), editContext.fixedPoint() );
				}
					break;
				// Rotation offsets the bounds by the point returned for the rect center and
				// editContext's angle, and passes that angle to the image.
				case ROTATE:
				{
					PointF center = DrUtMathUtility.centerOfRect( newBounds );
					PointF newCenter = DrUtMathUtility.pointOffsetByRotationWithAngleInRadians( editContext.angleInRadians(), editContext.fixedPoint(), center );
					newBounds.offset( newCenter.x, newCenter.y );
					newAngle = editContext.angleInRadians();
				}
					break;
			}
			
			// During an edit the image uses highlightEditAlpha; the other draws in this class use
			// highlightBaseAlpha.
			if ( layer.checkObjectWithId( selection.snapShotId() ) ) {
				layer.repaintImage( selection.snapShotImage(), newBounds, newAngle, m_context.settings().highlightEditAlpha, selection.snapShotId() );	
			} else {
				int objId = layer.drawImage( selection.snapShotImage(), newBounds, newAngle, m_context.settings().highlightEditAlpha );
				selection.setSnapShotId( objId );				
			}
		} else {
			// layer does not exist
			// Cannot move to DrOvGraphicsImageLayer
			DrUtLogger.error( 3, null );
		}

		// destroy highlight context
		context.destroy();
	}
	
	/**
	 * Returns true only when the snapshot image was regenerated or cleared, and false when it was
	 * kept or no sprite or bounds exist; callers draw the image only on true.
	 */
	private boolean setSnapShotImageOfSelection(DrSelection selection) {
		// check precondition
		Sprite sp = selection.snapShotSprite();
		if ( sp == null || IOSUtil.CGRectIsNull( selection.snapShotBounds() ) ) {
			// no snapShot sprite found
			return false;
		}
		
		// The target is the visible display area grown by a margin on every side. For example, an
		// 800x600 display with surplus ratio 0.25 gives a margin of 150 and a rect 150 further
		// left and up, sized 1100x900.
		RectEx newTargetBounds = new RectEx( m_context.displayTotalBounds() );
		
		DrModuleSettings settings = m_context.settings();
		float blobWidth = Math.min( newTargetBounds.width, newTargetBounds.height ) * settings.highlightImageSurplusRatio;
		
		newTargetBounds.x -= blobWidth;
		newTargetBounds.y -= blobWidth;
		newTargetBounds.width += (blobWidth * 2.0f);
		newTargetBounds.height += (blobWidth * 2.0f);
		
		// draw only bounds if totaldisp bounds will cover additional size
		IOSUtil.CGRectIntersection( newTargetBounds, selection.snapShotBounds(), newTargetBounds );
		
		// With no overlap, an existing image is cleared and true is returned so callers remove its
		// layer object; without an image, false is returned.
		if ( IOSUtil.CGRectIsNull( newTargetBounds ) ) {
			if ( selection.snapShotImage() != null ) {
				selection.setSnapShotImage( null );
				selection.setSnapShotTargetBounds( IOSUtil.CGRectNull );
				selection.setSnapShotImageBounds( IOSUtil.CGRectNull );
				selection.setSnapShotImageScale( m_context.displayZoom() );
				return true;
			} else {
				return false;
			}
		}
		
		float newImageScale = m_context.displayZoom();
		
		// The old image is reused while its target covers the new one and the zoom moved at most
		// the threshold. With a threshold of 0.1, zoom 1.0 to 1.05 reuses the image and 1.0 to 1.2
		// re-rasterizes it.
		if ( IOSUtil.CGRectContainsRect( selection.snapShotTargetBounds(), newTargetBounds ) &&
			 Math.abs( selection.snapShotImageScale() - newImageScale ) <= settings.highlightImageUpdateThreshold ) {
			// no need to update snapShot image
			return false;
		}
		
		// makeup image bounds
		float snapExtraMargin = -m_context.settings().rubberBandFramePadding;
		snapExtraMargin /= newImageScale;
		
		RectEx newImageBounds = IOSUtil.CGRectInset( newTargetBounds, snapExtraMargin, snapExtraMargin );
		
		// draw snapShot sprite into image
		selection.setSnapShotImage( DrAcSprite.rasterizeWithBounds( newImageBounds, newImageScale, newImageScale, sp ) );
		selection.setSnapShotTargetBounds( newTargetBounds );
		selection.setSnapShotImageBounds( newImageBounds );
		selection.setSnapShotImageScale( newImageScale );
		
		return true;
	}

	/**
	 * Recomputes the selection's group data from the group manager, keeping only groups whose
	 * members are all in the selection, and stores the frames, connections and counts on the
	 * selection.
	 */
	private void updateGroupInformationsOfSelection(DrSelection selection) {
		// memberMap gathers, for each group, the selected elements that belong to it; frameMap
		// gathers the union of those elements' bounds.
		HashMap<DrUtId, Set<DrUtId>> memberMap = new HashMap<DrUtId, Set<DrUtId>>();
		HashMap<DrUtId, RectEx> frameMap = new HashMap<DrUtId, RectEx>();
		HashSet<DrUtId> elementIds = new HashSet<DrUtId>();
		
		RectEx selectionBounds = IOSUtil.CGRectNull();
		
		DrGrGroupManager groupManager = m_context.groupManager();
		// Becomes false as soon as one element belongs to no group, which keeps
		// maximumGroupMemberCount at 0 unless the multi-group check below resets it.
		boolean allElementsAreNonIsolated = true;
		
		for ( int i = 0; i < selection.elementCount(); i++ ) {
			DrElement element = selection.getElementAtOrder(i);
			elementIds.add(element.uid());
			
			RectEx elementBounds = element.bounds();
			IOSUtil.CGRectUnion( selectionBounds, elementBounds, selectionBounds );
			
			Set<DrUtId> groupIds = groupManager.getGroupsContainingMember( element.uid(), null, null, true, true );
			if ( groupIds == null || groupIds.size() == 0 ) {
				// element is isolated
				allElementsAreNonIsolated = false;
				continue;
			}
			
			for ( DrUtId groupId : groupIds ) {
				Set<DrUtId> elements = memberMap.get( groupId );
				if ( elements != null ) {
					// append one
					elements.add( element.uid() );
				} else {
					// new one
					elements = new HashSet<DrUtId>();
					elements.add( element.uid() );
					
					memberMap.put( groupId, elements );
				}
				
				RectEx rect = frameMap.get( groupId );
				if ( rect != null ) {
					IOSUtil.CGRectUnion( rect, elementBounds, rect );
				} else {
					frameMap.put( groupId, new RectEx( elementBounds ) );
				}
			}
		}
		
		// With two or more elements, groups made up of exactly these members are added with the
		// whole-selection bounds; the same elementIds set is shared by all such entries.
		if ( elementIds.size() > 1 ) {		
			// check whether multi group exists which includes all elements and no other members
			// primary checking was done when checking whether elements are belonging to any groups.
			
			HashSet<DrUtId> multiGroupIds = groupManager.getGroupsComposedOfMembers( elementIds, null );
			if ( multiGroupIds != null && multiGroupIds.size() > 0 ) {
				for ( DrUtId multiGroupId : multiGroupIds ) {
					if ( memberMap.get( multiGroupId ) == null ) {
						// store new group
						memberMap.put( multiGroupId, elementIds );
						frameMap.put( multiGroupId, selectionBounds );						
					}
				}
				
				// Finding such a group counts the selection as fully grouped even if some element
				// was isolated above.
				allElementsAreNonIsolated = true;
			}
		}
		
		if ( memberMap.size() == 0 ) {
			// no group found
			selection.setGroupIds( null );
			selection.setGroupFrameMap( null );
			selection.setGroupMemberOnly( false );
			selection.setConnectedGroupComponents( null );
			selection.setLockedGroupIds( null );
			selection.setDistinctGroupCount(0);
			selection.setGroupFrames( null );
			selection.setGroupFrameStyles( null );
			return;
		}
		
		HashSet<DrUtId> newGroupIds = new HashSet<DrUtId>();
		HashSet<DrUtId> lockedGroupIds = new HashSet<DrUtId>();
		HashSet<DrUtId> equivalentGroupIds = new HashSet<DrUtId>();
		
		Set<DrUtId> keySet = frameMap.keySet();
		// Keys are copied to an array because entries are removed from memberMap and frameMap
		// inside the loop.
		DrUtId keys[] = keySet.toArray(new DrUtId[keySet.size()]);
		
		int maximumGroupMemberCount = 0;
		int distinctGroupCount = 0;
		
		for ( DrUtId groupId : keys ) {
			// check whether all members of the group are contained in the selection or not
			
			Set<DrUtId> memberSet = memberMap.get( groupId );
			int counts = groupManager.getMemberCountOfGroup( groupId );
			
			// A group is kept only if all its members are selected; for example, a 3-member group
			// with 2 selected is dropped from both maps.
			if ( memberSet.size() == counts ) {
				newGroupIds.add( groupId );
				
				if ( allElementsAreNonIsolated ) {
					maximumGroupMemberCount += counts;
				}
				
				// Equivalent groups are counted once; which of them is counted depends on the
				// order of the keys. For example, if G1 is visited first and lists G2 as
				// equivalent, the pair adds 1.
				if ( !equivalentGroupIds.contains( groupId ) ) {
					distinctGroupCount++;
					
					HashSet<DrUtId> equivalentGroudIdsOfGroup = groupManager.getEquivalentGroupsToGroup( groupId );
					if ( equivalentGroudIdsOfGroup != null && equivalentGroudIdsOfGroup.size() > 0 ) {
						// register equivalent groups
						for ( DrUtId equivalentGroupId : equivalentGroudIdsOfGroup ) {
							equivalentGroupIds.add( equivalentGroupId );
						}
					}
				}
			} else {
				// remove non-member existed groups
				memberMap.remove( groupId );
				frameMap.remove( groupId );
			}
		}
		
		// No complete group remains, so all group properties are reset exactly as in the no-group
		// case.
		if ( newGroupIds.size() <= 0 ) {
			selection.setGroupIds( null );
			selection.setGroupFrameMap( null );
			selection.setGroupMemberOnly( false );
			selection.setConnectedGroupComponents( null );
			selection.setLockedGroupIds( null );
			selection.setDistinctGroupCount(0);
			selection.setGroupFrames( null );
			selection.setGroupFrameStyles( null );
			return;
		}
		
		// byGroupMap lists each member's kept groups; a member enters connectedGroupMap when its
		// second group is found, and that same set keeps growing if more groups follow.
		HashMap<DrUtId, HashSet<DrUtId>> connectedGroupMap = new HashMap<DrUtId, HashSet<DrUtId>>();
		HashMap<DrUtId, HashSet<DrUtId>> byGroupMap = new HashMap<DrUtId, HashSet<DrUtId>>();
		
		for ( DrUtId groupId : memberMap.keySet() ) {
			Set<DrUtId> memberSet = memberMap.get( groupId );
			
			for ( DrUtId memberId : memberSet ) {
				HashSet<DrUtId> groups = byGroupMap.get( memberId );
				if ( groups != null ) {
					// another group found
					groups.add( groupId );
					if ( groups.size() == 2 ) {
						// member element is touching two or more groups
						connectedGroupMap.put( memberId, groups );
					}
				} else {
					// this is first group
					groups = new HashSet<DrUtId>();
					groups.add( groupId );
					byGroupMap.put( memberId, groups );					
				}
			}
		}
		
		ArrayList<RectEx> groupFrames = new ArrayList<RectEx>();		
		ArrayList<DrStSimplePenStyle> groupFrameStyles = new ArrayList<DrStSimplePenStyle>();

		m_context.classifyGroupFramesAndStylesForGroupFrameMap(frameMap, groupFrames, groupFrameStyles);
		
		selection.setGroupIds( newGroupIds );
		selection.setGroupFrameMap( frameMap );
		// True when the member counts of the complete groups reach the element count; for example,
		// two complete 2-member groups over 4 elements give 4 >= 4.
		selection.setGroupMemberOnly( (maximumGroupMemberCount >= selection.elementCount()) ? true : false );
		selection.setConnectedGroupComponents( groupManager.createConnectedComponentsOfGroups( newGroupIds, connectedGroupMap ) );
		selection.setLockedGroupIds( (lockedGroupIds.size() > 0) ? lockedGroupIds : null );
		selection.setDistinctGroupCount(distinctGroupCount);
		selection.setGroupFrames( (groupFrames.size() > 0) ? groupFrames : null );
		selection.setGroupFrameStyles( (groupFrameStyles.size() > 0) ? groupFrameStyles : null );
	}

	/**
	 * Removes one highlight object from the selection's overlay now, or, while the selection is
	 * being edited, records the id so that updateSelection_ or repaintSelection_ removes it later.
	 */
	private void removeHighlightObjectFromSelection(DrSelection selection, int objectId) {
		if ( selection.isEditing() ) {
			// selection is editing now
			// object will be removed after edit is finished
			if ( selection.disusedHighlightObjectIds() == null ) {
				// The deferred set is created lazily and later reset to null by the code that
				// removes its ids.
				selection.setDisusedHighlightObjectIds( new HashSet<Integer>() );
			}
			
			selection.disusedHighlightObjectIds().add(objectId);
			return;
		}
		
		DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());
		if ( layer == null ) {
			// layer does not exist
			// Cannot remove from DrOvGraphicsObjectGroup
			DrUtLogger.error( 0, null );
			return;
		}
		
		// The existence check makes a repeated or stale id a no-op.
		if ( layer.checkObjectWithId( objectId ) ) {
			layer.removeObjectWithId( objectId );
		}
	}
}
