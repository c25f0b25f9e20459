/*
 * Keeps an ordered group of drawing elements that are selected together, plus state derived from
 * them: the union of their bounds and display bounds, and the set of their element types. It also
 * keeps capability flags (movable, resizable and so on) that any one member can switch off, and
 * restriction flags (no resizing, no rotating) that any one member can switch on. addElement
 * merges a single element into that state. Each removal method and update() clear it and rescan
 * the remaining members. Once editing starts, a snapshot of the list and the types is what readers
 * get, not the live list. Activation decides whether the selection manager is notified of changes
 * and whether a touch can be set; deactivation clears the bounds, the rubber band and the snapshot
 * rendering properties.
 */
package com.zenvitec.un.draw2.module.selection;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mutating methods mostly lock on this instance, but getElements, getElementTypes, bounds and
 * displayBounds return the internal objects themselves, so callers see, and can alter, later
 * changes without holding the lock.
 */
public class DrSelection
{
    private DrUtId m_uid;
    /**
     * Aggregate capability flags. Each starts true and is cleared when any member lacks the
     * capability; m_isSelectable is cleared only in non-limitation mode, because otherwise
     * non-selectable elements never get in.
     */
    private boolean m_isSelectable;
    private boolean m_isMovable;
    private boolean m_isResizable;
    private boolean m_isReversible;
    private boolean m_isRotatable;
    private boolean m_isExtraHandleable;
    /**
     * Caller-set overrides that the is* getters apply on top of the aggregate flags. No method
     * that adds or removes elements touches them.
     */
    private boolean m_disableSelectability;
    private boolean m_disableMovability;
    private boolean m_disableResizability;
    private boolean m_disableReversibility;
    private boolean m_disableRotatability;
    private boolean m_disableExtraHandleability;
    /**
     * Restriction flags, the reverse of the capability flags: false on an empty selection and set
     * true when any member reports the restriction.
     */
    private boolean m_noResizing;
    private boolean m_noResizingX;
    private boolean m_noResizingY;
    private boolean m_noRotating;
    /**
     * Guards manager notifications in the add and remove paths and blocks setTouch while true.
     */
    private boolean m_isActive;
    private boolean m_isEditing;
    /**
     * When true, addElement and update also accept elements that report themselves non-selectable,
     * and each such element marks the whole selection non-selectable.
     */
    private boolean m_isNonLimitation;
    /**
     * Union of member bounds, reset to IOSUtil.CGRectNull before every full rescan. It is final,
     * so callers holding the reference returned by bounds() see every later change.
     */
    private final RectEx m_bounds = new RectEx();
    private final RectEx m_displayBounds = new RectEx();
    /**
     * Live member list; an index in it is the "order" used by the *AtOrder methods. update()
     * replaces it with a new list and destroy() sets it to null.
     */
    private ArrayList<DrElement> m_elements;
    /**
     * Float.MAX_VALUE in both coordinates is used as the "no touch yet" value, set by the
     * constructor and by update().
     */
    private final PointF m_touchPosition = new PointF();
    private HashSet<DrElementType> m_elementTypes;
    private DrOvTouch m_touch;
    private DrOvOverlay m_overlay;
    private DrOvRubberBand m_rubberBand;
    /**
     * Snapshot rendering properties set by package code; clearSnapShotProperties resets all of
     * them when the selection is deactivated.
     */
    private Sprite m_snapShotSprite;
    private Bitmap m_snapShotImage;
    private final RectEx m_snapShotBounds = new RectEx();
    private final RectEx m_snapShotTargetBounds = new RectEx();
    private final RectEx m_snapShotImageBounds = new RectEx();
    private int m_snapShotId;
    private float m_snapShotImageScale;
    /**
     * Copy of the member list taken when editing starts. While editing, getElements and
     * getElementIds read from it instead of m_elements.
     */
    private ArrayList<DrElement> m_snapShot;
    private HashSet<DrElementType> m_snapShotTypes;
    private DrSelectionManager m_selectionManager;
    private List<Integer> m_groupFrameIds;
    private ArrayList<RectEx> m_groupFrames;
    private ArrayList<DrStSimplePenStyle> m_groupFrameStyles;
    private HashSet<Integer> m_disusedHighlightObjectIds;
    private DrModuleContext m_context;
    private boolean m_repaintHighlightAlways;
    /**
     * Elements that update() dropped because they were no longer selectable. It is created on
     * first use and keeps growing across calls until replaced or destroyed.
     */
    private ArrayList<DrElement> m_removedElements;
    private boolean m_paintGroupFramesWhenTranslateEdit;
    private boolean m_groupMemberOnly;
    private int m_distinctGroupCount;
    private Set<DrUtId> m_groupIds;
    private HashMap<DrUtId, RectEx> m_groupFrameMap;
    private Set<Set<DrUtId>> m_connectedGroupComponents;
    /**
     * Package-visible field without accessor protection; it is also reachable through
     * lockedGroupIds().
     */
    Set<DrUtId> m_lockedGroupIds;

    /**
     * Null context or overlay is only logged; construction carries on with the null stored. The
     * disable overrides keep their Java default of false.
     */
    public DrSelection(DrModuleContext context, DrOvOverlay overlay)
    {
        if(context == null) {
            DrUtLogger.error(0, null);
        }
        if(overlay == null) {
            DrUtLogger.error(1, null);
        }

        m_context = context;
        m_overlay = overlay;
        m_elements = new ArrayList<DrElement>();
        m_elementTypes = new HashSet<DrElementType>();
        m_isSelectable = true;
        m_isMovable = true;
        m_isResizable = true;
        m_isReversible = true;
        m_isRotatable = true;
        m_isExtraHandleable = true;
        m_noResizing = false;
        m_noResizingX = false;
        m_noResizingY = false;
        m_noRotating = false;
        // Starts with the no-touch marker so that no real coordinate matches before the first
        // touch.
        setTouchPosition(new PointF(Float.MAX_VALUE, Float.MAX_VALUE));
        // Going through the deactivation path clears the bounds to the null rect and sets the
        // snapshot id and scale to their MAX_VALUE markers, instead of leaving those fields at
        // Java defaults.
        setIsActive(false);
        m_isEditing = false;
        m_isNonLimitation = false;
        m_snapShot = new ArrayList<DrElement>();
        m_snapShotTypes = new HashSet<DrElementType>();
        m_repaintHighlightAlways = false;
        setPaintGroupFramesWhenTranslateEdit(false);
    }

    public DrUtId uid()
    {
        return m_uid;
    }
    public void setUid(DrUtId uid)
    {
        m_uid = uid;
    }
    /**
     * Override wins: with m_isSelectable true but the disable flag set, the result is false. A
     * false aggregate cannot be forced back to true this way. The other five is* getters follow
     * the same rule.
     */
    public boolean isSelectable()
    {
        return (disableSelectability() ? false : m_isSelectable);
    }
    public boolean isMovable()
    {
        return (disableMovability() ? false : m_isMovable);
    }
    public boolean isResizable()
    {
        return (disableResizability() ? false : m_isResizable);
    }
    public boolean isReversible()
    {
        return (disableReversibility() ? false : m_isReversible);
    }
    public boolean isRotatable()
    {
        return (disableRotatability() ? false : m_isRotatable);
    }
    public boolean isExtraHandleable()
    {
        return (disableExtraHandleability() ? false : m_isExtraHandleable);
    }
    public boolean disableSelectability()
    {
        return m_disableSelectability;
    }
    public void setDisableSelectability(boolean disableSelectability)
    {
        m_disableSelectability = disableSelectability;
    }
    public boolean disableMovability()
    {
        return m_disableMovability;
    }
    public void setDisableMovability(boolean disableMovability)
    {
        m_disableMovability = disableMovability;
    }
    public boolean disableResizability()
    {
        return m_disableResizability;
    }
    public void setDisableResizability(boolean disableResizability)
    {
        m_disableResizability = disableResizability;
    }
    public boolean disableReversibility()
    {
        return m_disableReversibility;
    }
    public void setDisableReversibility(boolean disableReversibility)
    {
        m_disableReversibility = disableReversibility;
    }
    public boolean disableRotatability()
    {
        return m_disableRotatability;
    }
    public void setDisableRotatability(boolean disableRotatability)
    {
        m_disableRotatability = disableRotatability;
    }
    public boolean disableExtraHandleability()
    {
        return m_disableExtraHandleability;
    }
    public void setDisableExtraHandleability(boolean disableExtraHandleability)
    {
        m_disableExtraHandleability = disableExtraHandleability;
    }
    public boolean noResizing()
    {
        return m_noResizing;
    }
    public boolean noResizingX()
    {
        return m_noResizingX;
    }
    public boolean noResizingY()
    {
        return m_noResizingY;
    }
    public boolean noRotating()
    {
        return m_noRotating;
    }
    public boolean isActive()
    {
        return m_isActive;
    }
    /**
     * Activating stamps an existing rubber band with the current uid. Deactivating drops the
     * rubber band, empties both bounds and clears the snapshot properties, so they must be set
     * again after the next activation.
     */
    public void setIsActive(boolean isActive)
    {
        synchronized (this) { // スレッドセーフ対応
            m_isActive = isActive;
            if( m_isActive ) {
                if( m_rubberBand != null ) {
                    m_rubberBand.setUid(uid());
                }
            }
            else {
                m_bounds.set(IOSUtil.CGRectNull);
                m_displayBounds.set(IOSUtil.CGRectNull);
                m_rubberBand = null;
                clearSnapShotProperties();
            }
        }
    }

    public boolean isEditing()
    {
        return m_isEditing;
    }
    /**
     * The early return matters: calling setIsEditing(true) twice would otherwise run addAll a
     * second time and list every member twice in the snapshot.
     */
    public void setIsEditing(boolean isEditing) {
        if(m_isEditing == isEditing)
            return;

        synchronized (this) { // スレッドセーフ対応
            m_isEditing = isEditing;
            if( isEditing ) {
                // The snapshot holds the same element objects, not copies; the types are copied
                // into a fresh set so that later rescans of m_elementTypes leave them unchanged.
                m_snapShot.addAll(m_elements);
                m_snapShotTypes = new HashSet<DrElementType>(m_elementTypes);
            }
            else {
                m_snapShot.clear();
                m_snapShotTypes.clear();
            }
        }
    }
    public boolean isNonLimitation()
    {
        return m_isNonLimitation;
    }
    public void setIsNonLimitation(boolean isNonLimitation)
    {
        m_isNonLimitation = isNonLimitation;
    }
    public Set<DrUtId> groupIds()
    {
        return m_groupIds;
    }
    public void setGroupIds(Set<DrUtId> groupIds)
    {
        m_groupIds = groupIds;
    }
    public HashMap<DrUtId, RectEx> groupFrameMap()
    {
        return m_groupFrameMap;
    }
    public void setGroupFrameMap(HashMap<DrUtId, RectEx> groupFrameMap)
    {
        m_groupFrameMap = groupFrameMap;
    }
    public boolean groupMemberOnly()
    {
        return m_groupMemberOnly;
    }
    public void setGroupMemberOnly(boolean groupMemberOnly)
    {
        m_groupMemberOnly = groupMemberOnly;
    }
    public Set<Set<DrUtId>> connectedGroupComponents()
    {
        return m_connectedGroupComponents;
    }
    public void setConnectedGroupComponents(Set<Set<DrUtId>> connectedGroupComponents)
    {
        m_connectedGroupComponents = connectedGroupComponents;
    }
    public Set<DrUtId> lockedGroupIds()
    {
        return m_lockedGroupIds;
    }
    public void setLockedGroupIds(Set<DrUtId> lockedGroupIds)
    {
        m_lockedGroupIds = lockedGroupIds;
    }
    public int distinctGroupCount()
    {
        return m_distinctGroupCount;
    }
    public void setDistinctGroupCount(int distinctGroupCount)
    {
        m_distinctGroupCount = distinctGroupCount;
    }
    public DrOvTouch touch()
    {
        return m_touch;
    }
    /**
     * Refused while active: the error is logged and the previous touch stays, so a touch has to be
     * set before setIsActive(true).
     */
    public void setTouch(DrOvTouch touch)
    {
        if( m_isActive ) {
            DrUtLogger.error(0, null);
            return;
        }
        m_touch = touch;
    }
    public PointF touchPosition()
    {
        return m_touchPosition;
    }
    /**
     * Copies the coordinates into the final field; the caller's PointF is not kept.
     */
    public void setTouchPosition(PointF touchPosition)
    {
        m_touchPosition.set(touchPosition);
    }
    public DrOvOverlay overlay()
    {
        return m_overlay;
    }
    public DrOvRubberBand rubberBand()
    {
        return m_rubberBand;
    }
    /**
     * The rubber band takes the uid current at this moment; a later setUid is not passed on until
     * setIsActive(true) or another setRubberBand.
     */
    public void setRubberBand(DrOvRubberBand rubberBand)
    {
        m_rubberBand = rubberBand;
        if( m_rubberBand != null ) {
            m_rubberBand.setUid(uid());
        }
    }
    public Sprite snapShotSprite()
    {
        return m_snapShotSprite;
    }
    public void setSnapShotSprite(Sprite snapShotSprite)
    {
        m_snapShotSprite = snapShotSprite;
    }
    public Bitmap snapShotImage()
    {
        return m_snapShotImage;
    }
    public void setSnapShotImage(Bitmap snapShotImage)
    {
        m_snapShotImage = snapShotImage;
    }
    public RectEx bounds()
    {
        return m_bounds;
    }
    public RectEx displayBounds()
    {
        return m_displayBounds;
    }
    /**
     * Returns 0 after destroy(), when the list has been set to null.
     */
    public int elementCount()
    {
        return ( m_elements != null ? m_elements.size() : 0 );
    }
    public boolean repaintHighlightAlways()
    {
        return m_repaintHighlightAlways;
    }
    public boolean paintGroupFramesWhenTranslateEdit()
    {
        return m_paintGroupFramesWhenTranslateEdit;
    }
    public void setPaintGroupFramesWhenTranslateEdit(boolean paintGroupFramesWhenTranslateEdit)
    {
        m_paintGroupFramesWhenTranslateEdit = paintGroupFramesWhenTranslateEdit;
    }

    /**
     * Appends, because addElement(element, order) treats an order at or past the size as the end.
     */
    public boolean addElement(DrElement element)
    {
        return addElement(element, m_elements.size());
    }
    /**
     * Rejects null elements and elements without a uid, and, outside non-limitation mode,
     * non-selectable elements. A negative order is passed to ArrayList.add and throws. There is no
     * duplicate check, so adding the same element twice lists it twice.
     */
    public boolean addElement(DrElement element, int order)
    {
        if(element == null) {
            DrUtLogger.error(0, null);
            return false;
        }
        if(element.uid() == null) {
            DrUtLogger.error(1, null);
            return false;
        }

        if( !m_isNonLimitation && !element.isSelectable() )
        {
            return false;
        }

        synchronized (this) { // スレッドセーフ対応
            if( order >= m_elements.size() ) {
                m_elements.add(element);
            }
            else {
                m_elements.add(order, element);
            }
            // Merges only the new element into the running unions; this is the one path that
            // updates the aggregates without a full rescan.
            IOSUtil.CGRectUnion(m_bounds, element.bounds(), m_bounds);
            IOSUtil.CGRectUnion(m_displayBounds, element.displayBounds(), m_displayBounds);
            if(m_isNonLimitation && !element.isSelectable()) {
                m_isSelectable = false;
            }
            // On add, a capability flag can only go from true to false. Getting it back takes a
            // removal or update(), which rescan from scratch.
            if( !element.isMovable() ) {
                m_isMovable = false;
            }
            if( !element.isResizable() ) {
                m_isResizable = false;
            }
            if( !element.isReversible() ) {
                m_isReversible = false;
            }
            if( !element.isRotatable() ) {
                m_isRotatable = false;
            }
            if( element.noResizing() ) {
                m_noResizing = true;
            }
            if( element.noResizingX() ) {
                m_noResizingX = true;
            }
            if( element.noResizingY() ) {
                m_noResizingY = true;
            }
            if( element.noRotating() ) {
                m_noRotating = true;
            }
            if( element.repaintHighlightAlways() ) {
                m_repaintHighlightAlways = true;
            }
            m_elementTypes.add(element.type());

            // An active selection needs a selection manager, or this call throws. While editing,
            // the new element is not added to the snapshot, so getElements does not show it.
            if( m_isActive ) {
                selectionManager().notifyElementAddedToSelection(this, element);
            }

            return true;
        }
    }
    /**
     * Finds the target by reference identity and rebuilds every aggregate from the other members
     * in the same pass. If the element is absent, the aggregates are still rebuilt but nothing is
     * removed and no one is notified.
     */
    public void removeElement(DrElement element)
    {
        synchronized (this) { // スレッドセーフ対応
            int targetOrder = -1;
            m_bounds.set(IOSUtil.CGRectNull);
            m_displayBounds.set(IOSUtil.CGRectNull);
            m_isSelectable = true;
            m_isMovable = true;
            m_isResizable = true;
            m_isReversible = true;
            m_isRotatable = true;
            // Member scans reset this flag to true without consulting any element.
            m_isExtraHandleable = true;
            m_noResizing = false;
            m_noResizingX = false;
            m_noResizingY = false;
            m_noRotating = false;
            m_repaintHighlightAlways = false;
            m_elementTypes.clear();
            for(int i=0; i<m_elements.size(); i++) {
                DrElement elem = m_elements.get(i);
                if(element == elem) {
                    targetOrder = i;
                }
                else {
                    IOSUtil.CGRectUnion(m_bounds, elem.bounds(), m_bounds);
                    IOSUtil.CGRectUnion(m_displayBounds, elem.displayBounds(), m_displayBounds);
                    if(m_isNonLimitation && !elem.isSelectable()) {
                        m_isSelectable = false;
                    }
                    if( !elem.isMovable() ) {
                        m_isMovable = false;
                    }
                    if( !elem.isResizable() ) {
                        m_isResizable = false;
                    }
                    if( !elem.isReversible() ) {
                        m_isReversible = false;
                    }
                    if( !elem.isRotatable() ) {
                        m_isRotatable = false;
                    }
                    if( elem.noResizing() ) {
                        m_noResizing = true;
                    }
                    if( elem.noResizingX() ) {
                        m_noResizingX = true;
                    }
                    if( elem.noResizingY() ) {
                        m_noResizingY = true;
                    }
                    if( elem.noRotating() ) {
                        m_noRotating = true;
                    }
                    if( elem.repaintHighlightAlways() ) {
                        m_repaintHighlightAlways = true;
                    }
                    m_elementTypes.add(elem.type());
                }
            }
            if(targetOrder >= 0) {
                m_elements.remove(targetOrder);

                // The snapshot drops the element with List.remove(Object), and the type snapshot
                // is replaced by the freshly rebuilt types, so it can lose types the snapshot
                // still holds.
                if( m_isEditing ) {
                    m_snapShot.remove(element);
                    m_snapShotTypes = new HashSet<DrElementType>(m_elementTypes);
                }

                if( m_isActive ) {
                    selectionManager().notifyElementRemovedFromSelection(this, element);
                }
            }
        }
    }
    /**
     * An order at or past the size is logged and returns false before any state changes. A
     * negative order reaches m_elements.get and throws, after the aggregates have already been
     * reset.
     */
    public boolean removeElementAtOrder(int order)
    {
        synchronized (this) { // スレッドセーフ対応
            if(order >= m_elements.size()) {
                DrUtLogger.error(0, null);
                return false;
            }

            m_bounds.set(IOSUtil.CGRectNull);
            m_displayBounds.set(IOSUtil.CGRectNull);
            m_isSelectable = true;
            m_isMovable = true;
            m_isResizable = true;
            m_isReversible = true;
            m_isRotatable = true;
            m_isExtraHandleable = true;
            m_noResizing = false;
            m_noResizingX = false;
            m_noResizingY = false;
            m_noRotating = false;
            m_repaintHighlightAlways = false;
            m_elementTypes.clear();
            for(int i=0; i<m_elements.size(); i++) {
                DrElement elem = m_elements.get(i);
                if(i != order) {
                    IOSUtil.CGRectUnion(m_bounds, elem.bounds(), m_bounds);
                    IOSUtil.CGRectUnion(m_displayBounds, elem.displayBounds(), m_displayBounds);
                    if(m_isNonLimitation && !elem.isSelectable()) {
                        m_isSelectable = false;
                    }
                    if( !elem.isMovable() ) {
                        m_isMovable = false;
                    }
                    if( !elem.isResizable() ) {
                        m_isResizable = false;
                    }
                    if( !elem.isReversible() ) {
                        m_isReversible = false;
                    }
                    if( !elem.isRotatable() ) {
                        m_isRotatable = false;
                    }
                    if( elem.noResizing() ) {
                        m_noResizing = true;
                    }
                    if( elem.noResizingX() ) {
                        m_noResizingX = true;
                    }
                    if( elem.noResizingY() ) {
                        m_noResizingY = true;
                    }
                    if( elem.noRotating() ) {
                        m_noRotating = true;
                    }
                    if( elem.repaintHighlightAlways() ) {
                        m_repaintHighlightAlways = true;
                    }
                    m_elementTypes.add(elem.type());
                }
            }

            // The element is read before removal so that both the snapshot update and the
            // notification refer to the removed object.
            DrElement removedElement = m_elements.get(order);
            m_elements.remove(order);

            if( m_isEditing ) {
                m_snapShot.remove(removedElement);
                m_snapShotTypes = new HashSet<DrElementType>(m_elementTypes);
            }

            if( m_isActive ) {
                selectionManager().notifyElementRemovedFromSelection(this, removedElement);
            }

            return true;
        }
    }
    /**
     * An empty selection returns at once: no notification is sent and the bounds and flags are
     * left as they are.
     */
    public void removeAllElements()
    {
        synchronized (this) { // スレッドセーフ対応
            if(m_elements.size() == 0)
                return;
            m_elements.clear();
            m_elementTypes.clear();

            if( m_isEditing ) {
                m_snapShot.clear();
                m_snapShotTypes.clear();
            }

            m_bounds.set(IOSUtil.CGRectNull);
            m_displayBounds.set(IOSUtil.CGRectNull);
            m_isSelectable = true;
            m_isMovable = true;
            m_isResizable = true;
            m_isReversible = true;
            m_isRotatable = true;
            m_isExtraHandleable = true;
            m_noResizing = false;
            m_noResizingX = false;
            m_noResizingY = false;
            m_noRotating = false;
            m_repaintHighlightAlways = false;

            if( m_isActive ) {
                selectionManager().notifyAllElementsRemovedFromSelection(this);
            }
        }
    }
    /**
     * Only an order at or past the size is caught; a negative order throws from ArrayList.get.
     */
    public DrElement getElementAtOrder(int order)
    {
        synchronized (this) { // スレッドセーフ対応
            if( order >= m_elements.size() ) {
                DrUtLogger.error(0, null);
                return null;
            }
            return m_elements.get(order);
        }
    }
    public DrElement getLastElement()
    {
        synchronized (this) { // スレッドセーフ対応
            int size = m_elements.size();
            if( size == 0 ) {
                return null;
            }

            return m_elements.get(size - 1);
        }
    }
    /**
     * While editing, returns the frozen snapshot, so members added since editing began are not in
     * it. Otherwise returns the live list, which update() may replace, leaving earlier references
     * stale.
     */
    public List<DrElement> getElements()
    {
        if( m_isEditing ) {
            return m_snapShot;
        }
        else {
            return m_elements;
        }
    }
    /**
     * Builds a new list each call, choosing its source by the same editing rule as getElements.
     */
    public List<DrUtId> getElementIds()
    {
        synchronized (this) { // スレッドセーフ対応
            List<DrUtId> elementIds = new ArrayList<DrUtId>();
            if( m_isEditing ) {
                for( DrElement element : m_snapShot ) {
                    elementIds.add(element.uid());
                }
            }
            else {
                for( DrElement element : m_elements ) {
                    elementIds.add(element.uid());
                }
            }
            return elementIds;
        }
    }
    /**
     * Same editing rule as getElements; the set returned is the internal one.
     */
    public Set<DrElementType> getElementTypes()
    {
        if( m_isEditing ) {
            return m_snapShotTypes;
        }
        else {
            return m_elementTypes;
        }
    }
    /**
     * Always checks the live list, even while editing. contains uses equals, unlike
     * removeElement's identity match.
     */
    public boolean checkElement(DrElement element)
    {
        if(element == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        synchronized (this) { // スレッドセーフ対応
            return m_elements.contains(element);
        }
    }
    /**
     * NONE is never reported as present, even if an element of that type is a member.
     */
    public boolean checkElementType(DrElementType type)
    {
        if(type == DrElementType.NONE) {
            return false;
        }

        synchronized (this) { // スレッドセーフ対応
            if(m_elementTypes == null || m_elementTypes.size() == 0) {
                return false;
            }
            return m_elementTypes.contains(type);
        }
    }
    public int getOrderOfElement(DrElement element)
    {
        if(element == null) {
            DrUtLogger.error(0, null);
            return -1;
        }

        synchronized (this) { // スレッドセーフ対応
            return m_elements.indexOf(element);
        }
    }
    /**
     * Compares uids with isEqualToId and returns the first match, or -1 when none matches.
     */
    public int getOrderOfElementWithId(DrUtId uid)
    {
        if(uid == null) {
            DrUtLogger.error(0, null);
            return -1;
        }

        synchronized (this) { // スレッドセーフ対応
            for(int order=0; order<m_elements.size(); order++) {
                DrElement elem = m_elements.get(order);
                if( uid.isEqualToId(elem.uid()) ) {
                    return order;
                }
            }
        }
        return -1;
    }
    /**
     * Moves an element to a new index. Example: with [A,B,C], moving A to 2 finds C there, removes
     * A to get [B,C], and since 2 is not below the size 2 it appends, giving [B,C,A]. Moving C to
     * 0 gives [A,B], then inserts at 0 to get [C,A,B]. Bounds and flags do not depend on order, so
     * nothing is rescanned.
     */
    public boolean changeOrderOfElement(DrElement element, int order)
    {
        if(element == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        synchronized (this) { // スレッドセーフ対応
            if(order >= m_elements.size()) {
                DrUtLogger.error(1, null);
                return false;
            }

            DrElement elem = m_elements.get(order);
            if(elem == element) {
                return true;
            }
            m_elements.remove(element);
            // After removal the target order may equal the size; then append to the end
            if( order < m_elements.size() ) {
                m_elements.add(order, element);
            }
            else {
                m_elements.add(element);
            }

        }
        return true;
    }
    /**
     * Requires a rubber band; a hit on the rubber band itself wins first. After that only SHAPE
     * members are tested by path distance, with a negative tolerance raised to 0. Example: with a
     * tolerance of 5, a shape whose path lies 3 away counts as hit.
     */
    public boolean hitTestPoint(PointF point, float distance)
    {
        if( m_rubberBand == null ) {
            return false;
        }

        if( m_rubberBand.hitTestPoint(point) ) {
            return true;
        }

        synchronized (this) { // スレッドセーフ対応
            if(m_elementTypes == null || m_elementTypes.size() == 0) {
                return false;
            }
            if(distance < 0) {
                distance = 0;
            }
            if(m_elementTypes.contains(DrElementType.SHAPE) ) {
                for(DrElement elem : m_elements) {
                    switch ( elem.type() ) {
                    case SHAPE:
                        float pathDistance = elem.distanceToPoint(point);
                        if(pathDistance <= distance) {
                            return true;
                        }
                        break;
                    default:
                        break;
                    }
                }

            }
            return false;
        }
    }
    /**
     * Rebuilds every aggregate and filters the members. Outside non-limitation mode, elements that
     * are no longer selectable move to m_removedElements. It takes no lock, sends no notification
     * and leaves the editing snapshot unchanged.
     */
    public void update()
    {
        m_bounds.set(IOSUtil.CGRectNull);
        m_displayBounds.set(IOSUtil.CGRectNull);
        m_isSelectable = true;
        m_isMovable = true;
        m_isResizable = true;
        m_isReversible = true;
        m_isRotatable = true;
        m_isExtraHandleable = true;
        m_noResizing = false;
        m_noResizingX = false;
        m_noResizingY = false;
        m_noRotating = false;
        m_repaintHighlightAlways = false;
        m_elementTypes.clear();

        ArrayList<DrElement> alignedElements = new ArrayList<DrElement>();
        for(DrElement elem : m_elements) {
            if(m_isNonLimitation || elem.isSelectable()) {
                alignedElements.add(elem);
                IOSUtil.CGRectUnion(m_bounds, elem.bounds(), m_bounds);
                IOSUtil.CGRectUnion(m_displayBounds, elem.displayBounds(), m_displayBounds);
                if(m_isNonLimitation && !elem.isSelectable()) {
                    m_isSelectable = false;
                }
                if( !elem.isMovable() ) {
                    m_isMovable = false;
                }
                if( !elem.isResizable() ) {
                    m_isResizable = false;
                }
                if( !elem.isReversible() ) {
                    m_isReversible = false;
                }
                if( !elem.isRotatable() ) {
                    m_isRotatable = false;
                }
                if( elem.noResizing() ) {
                    m_noResizing = true;
                }
                if( elem.noResizingX() ) {
                    m_noResizingX = true;
                }
                if( elem.noResizingY() ) {
                    m_noResizingY = true;
                }
                if( elem.noRotating() ) {
                    m_noRotating = true;
                }
                if( elem.repaintHighlightAlways() ) {
                    m_repaintHighlightAlways = true;
                }
                m_elementTypes.add(elem.type());
            }
            else {
                if(m_removedElements == null) {
                    m_removedElements = new ArrayList<DrElement>();
                }
                m_removedElements.add(elem);
            }
        }
        // The list is replaced, not edited in place, so a list obtained earlier from getElements
        // still holds the dropped elements.
        m_elements = alignedElements;

        // Resets the touch to the no-touch marker after every rebuild.
        setTouchPosition(new PointF(Float.MAX_VALUE, Float.MAX_VALUE));
    }
    /**
     * Clears and drops every collection and reference. Afterwards, methods that read m_elements or
     * m_elementTypes throw, except elementCount, so the object should not be used again.
     */
    public void destroy()
    {
        synchronized (this) { // スレッドセーフ対応
            if(m_elements != null){
                m_elements.clear();
                m_elements = null;
            }
            if(m_elementTypes != null){
                m_elementTypes.clear();
                m_elementTypes = null;
            }
            setUid(null);
            setGroupIds(null);
            setGroupFrameMap(null);
            setConnectedGroupComponents(null);
            setLockedGroupIds(null);
            m_touch = null;
            m_overlay = null;
            if(m_rubberBand != null){
                m_rubberBand.setUid(null);
                m_rubberBand = null;
            }
            setSelectionManager(null);
            setSnapShotSprite(null);
            setSnapShotImage(null);
            setGroupFrameIds(null);
            setGroupFrames(null);
            setGroupFrameStyles(null);
            setDisusedHighlightObjectIds(null);
            if(m_snapShot != null) {
                m_snapShot.clear();
                m_snapShot = null;
            }
            if(m_snapShotTypes != null) {
                m_snapShotTypes.clear();
                m_snapShotTypes = null;
            }
            if(m_removedElements != null) {
                m_removedElements.clear();
                m_removedElements = null;
            }
            m_context = null;
        }
    }
    /**
     * Package-visible link to the manager that receives add and remove notifications while the
     * selection is active.
     */
    DrSelectionManager selectionManager()
    {
        return m_selectionManager;
    }
    void setSelectionManager(DrSelectionManager selectionManager)
    {
        m_selectionManager = selectionManager;
    }
    RectEx snapShotBounds()
    {
        return m_snapShotBounds;
    }
    /**
     * Copies the values into the final rect; the caller's object is not kept.
     */
    void setSnapShotBounds(RectEx snapShotBounds)
    {
        m_snapShotBounds.set(snapShotBounds);
    }
    RectEx snapShotTargetBounds()
    {
        return m_snapShotTargetBounds;
    }
    void setSnapShotTargetBounds(RectEx snapShotTargetBounds)
    {
        m_snapShotTargetBounds.set(snapShotTargetBounds);
    }
    RectEx snapShotImageBounds()
    {
        return m_snapShotImageBounds;
    }
    void setSnapShotImageBounds(RectEx snapShotImageBounds)
    {
        m_snapShotImageBounds.set(snapShotImageBounds);
    }
    float snapShotImageScale()
    {
        return m_snapShotImageScale;
    }
    void setSnapShotImageScale(float snapShotImageScale)
    {
        m_snapShotImageScale = snapShotImageScale;
    }
    int snapShotId()
    {
        return m_snapShotId;
    }
    void setSnapShotId(int snapShotId)
    {
        m_snapShotId = snapShotId;
    }
    /**
     * Integer.MAX_VALUE and Float.MAX_VALUE mark the id and the scale as unset, and the three
     * rects go to IOSUtil.CGRectNull.
     */
    void clearSnapShotProperties()
    {
        setSnapShotSprite(null);
        setSnapShotImage(null);
        setSnapShotBounds(IOSUtil.CGRectNull);
        setSnapShotTargetBounds(IOSUtil.CGRectNull);
        setSnapShotImageBounds(IOSUtil.CGRectNull);
        setSnapShotId(Integer.MAX_VALUE);
        setSnapShotImageScale(Float.MAX_VALUE);
    }
    List<Integer> groupFrameIds()
    {
        return m_groupFrameIds;
    }
    void setGroupFrameIds(List<Integer> groupFrameIds)
    {
        m_groupFrameIds = groupFrameIds;
    }
    ArrayList<RectEx> groupFrames()
    {
        return m_groupFrames;
    }
    void setGroupFrames(ArrayList<RectEx> groupFrames)
    {
        m_groupFrames = groupFrames;
    }
    ArrayList<DrStSimplePenStyle> groupFrameStyles()
    {
        return m_groupFrameStyles;
    }
    void setGroupFrameStyles(ArrayList<DrStSimplePenStyle> groupFrameStyles)
    {
        m_groupFrameStyles = groupFrameStyles;
    }
    HashSet<Integer> disusedHighlightObjectIds()
    {
        return m_disusedHighlightObjectIds;
    }
    void setDisusedHighlightObjectIds(HashSet<Integer> disusedHighlightObjectIds)
    {
        m_disusedHighlightObjectIds = disusedHighlightObjectIds;
    }
    /**
     * Exposes the list that update() fills; nothing in this class empties it apart from destroy.
     */
    ArrayList<DrElement> removedElements()
    {
        return m_removedElements;
    }
    void setRemovedElements(ArrayList<DrElement> removedElements)
    {
        m_removedElements = removedElements;
    }
}
