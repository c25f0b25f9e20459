/*
 * Connects a drawing unit's elements and groups to the tagging layer reached through the unit
 * controller: it answers whether elements are tagged, wraps elements, groups and the current
 * selection as taggable objects, and forwards geometry, removal, division and unification changes
 * to the controller's object listener. Tag-changed events arrive through invoke once
 * setHandlerEnablement(true) has registered this proxy, and invoke stores each element's tagged
 * state under an external property, recolors its highlight and refreshes the selections that hold
 * it. checkTaggedElement reads that stored property and, when it cannot rely on it, asks the
 * controller's tag object filter and writes the answer back. Outgoing notifications flow only
 * after setNotifierEnablement(true), and destroy closes the proxy so its query, setter and notify
 * methods return defaults.
 */
package com.zenvitec.un.draw2.unit.tag;

import android.graphics.Color;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives lists of tag-changed events as an ICmEventHandler. It starts with both the handler and
 * the notifier disabled, so callers must enable each side explicitly after construction.
 */
public class DrUnTagProxy implements ICmEventHandler<List<CtEventTagChanged> > {
    //private constants
    private static final String ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED = "EX!tagged";

    //context
    private DrUnUnitContext     m_context;

    /**
     * True only while this proxy is registered with the controller as a tag event handler.
     * checkTaggedElement trusts the cached tagged property only while this holds, because invoke,
     * which keeps that property current, runs only for a registered proxy.
     */
    private boolean             m_handlerEnablement;
    /**
     * Gates every notify method. It can become true only when m_objectListener was obtained, so
     * those methods call the listener directly after checking this flag.
     */
    private boolean             m_notifierEnablement;
    /**
     * Fetched once from the controller at construction. It stays null if the controller had none
     * or was missing, and the requireNotificationFor methods report only whether it exists.
     */
    private CtObjectListener    m_objectListener;

    /**
     * Set once by destroy and never cleared. After that the enablement getters read false and
     * queries return false, null or zero.
     */
    private boolean             m_closed;


    /**
     * Caches the controller's object listener up front and logs distinct error codes when the
     * listener or the controller itself is missing. Construction still succeeds in both cases; the
     * listener is left null, so notifications can never be enabled for this instance.
     */
    public DrUnTagProxy(DrUnUnitContext context)
    {
        //parameter
        m_context = context;

        if (m_context.controller() != null) {
            m_objectListener = m_context.controller().getObjectListener();

            if (m_objectListener == null)
                DrUtLogger.error(0, null);
        } else {
            DrUtLogger.error(1, null);
        }

        m_handlerEnablement     = false;
        m_notifierEnablement    = false;
        m_closed                = false;
    }

    public boolean handlerEnablement()
    {
        // A closed proxy reports disabled even though destroy does not reset the flag itself.
        if (m_closed)
            return false;

        return m_handlerEnablement;
    }

    /**
     * Enabling registers this proxy among the controller's tag event handlers and records success
     * only if a controller exists. Disabling unregisters when possible and clears the flag
     * regardless, so a missing controller cannot leave the flag set.
     */
    public void setHandlerEnablement(boolean handlerEnablement)
    {
        if (m_closed)
            return;

        if (handlerEnablement) {
            if (m_context.controller() != null) {
                m_context.controller().addTagEventHandler(this);
                m_handlerEnablement = true;
            } else {
                DrUtLogger.error(0, null);
                m_handlerEnablement = false;
            }
        } else {
            if (m_context.controller() != null) {
                m_context.controller().removeTagEventHandler(this);
            } else {
                DrUtLogger.error(1, null);
            }

            m_handlerEnablement = false;
        }
    }

    public boolean notifierEnablement()
    {
        if (m_closed)
            return false;

        return m_notifierEnablement;
    }

    /**
     * A request to enable is downgraded to false when no object listener was obtained. For
     * example, a controller that had no listener at construction keeps this flag false however
     * often true is passed.
     */
    public void setNotifierEnablement(boolean notifierEnablement)
    {
        if (m_closed)
            return;

        if (notifierEnablement)
            m_notifierEnablement = (m_objectListener != null);
        else
            m_notifierEnablement = false;
    }

    /**
     * Answers from the element's cached tagged property when one exists, the tag handler is
     * enabled and the element is not a unit. Otherwise it asks the controller's tag object filter,
     * keyed by object kind, owner unit id and an element object id, and stores the answer on the
     * element for later calls. Unit elements are always re-queried, using the child unit's id as
     * owner and no object id.
     */
    public boolean checkTaggedElement(DrElement element)
    {
        if (m_closed)
            return false;

        if (element == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        if (m_context.controller() == null) {
            DrUtLogger.error(1, null);
            return false;
        }

        // When no cached Boolean is found, tagged is null and the filter query below runs.
        Boolean tagged = CmUtils.as(
                element.getExternalPropertyForName(ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED),
                Boolean.class
        );

        if ((tagged != null) &&
            m_handlerEnablement &&
            (element.type() != DrElementType.UNIT))
            return tagged;

        // The filter is fetched on every call rather than cached. A missing filter is logged and
        // treated as untagged, and nothing is written to the element's cache.
        CtTaggedObjectFilter objectFilter = m_context.controller().getObjectFilterForTag();

        if (objectFilter == null) {
            DrUtLogger.error(2, null);
            return false;
        }

        // Strokes and shapes or arrows are asked as objects owned by this unit, identified by an
        // ELEMENT object id built from the element uid. A unit element is asked by its own unit
        // id. Any other type is logged and reported untagged without caching.
        switch (element.type()) {
            case STROKE:
                tagged = objectFilter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_STROKE,
                                             m_context.unitId(),
                                             DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, element.uid()));
            break;

            case SHAPE:
            case ARROW:
                tagged = objectFilter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_SHAPE,
                                             m_context.unitId(),
                                             DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, element.uid()));
            break;

            case UNIT:
                tagged = objectFilter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_UNIT,
                                             ((DrUnitElement)element).unitId(),
                                             null);
            break;

            default:
                DrUtLogger.error(3, null);
                return false;
        }

        // Caches the filter's answer, false included, so later calls can skip the filter while the
        // handler is enabled.
        element.setExternalPropertyForName(ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED, tagged);

        return tagged;
    }

    /**
     * Resolves the id through the element manager and delegates. An unknown id gives a null
     * element, which checkTaggedElement logs and reports as false.
     */
    public boolean checkTaggedElementWithId(DrUtId elementId)
    {
        if (m_closed)
            return false;

        if (m_context.elementManager() == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        DrElement element = m_context.elementManager().getElementById(elementId);

        return checkTaggedElement(element);
    }

    public boolean checkTaggedGroupWithId(DrUtId groupId)
    {
        if (m_closed)
            return false;

        return false;
    }

    /**
     * Strokes, shapes and arrows get a new ELEMENT taggable object carrying the element's current
     * bounds, the controller's base sprite and the controller. A unit element returns its embedded
     * unit instead. Other types are logged and give null.
     */
    public CtTaggableObject getTaggableObjectForElement(DrElement element)
    {
        if (m_closed)
            return null;

        if (element == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (m_context.controller() == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        switch (element.type()) {
            case STROKE:
            case SHAPE:
            case ARROW: {
                DrUnTaggableObject object = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                         element.uid(),
                                                                                         element.bounds(),
                                                                                         m_context.controller().getBaseSprite(),
                                                                                         m_context.controller());
                return object;
            }

            // The unit element's embedded unit is itself the taggable object, so no wrapper is
            // created.
            case UNIT: {
                return ((DrUnitElement)element).unit();
            }

            default:
                DrUtLogger.error(2, null);
            return null;
        }
    }

    /**
     * Builds a GROUP taggable object whose bounds are the union of the bounds of those group
     * members still found in the element manager, starting from IOSUtil.CGRectNull. With
     * withoutBounds, or for a group without members, the bounds stay CGRectNull. For example,
     * members at (0,0,10,10) and (20,5,10,10) give a frame spanning (0,0) to (30,15).
     */
    public DrUnTaggableObject getTaggableObjectForGroupWithId(DrUtId groupId, boolean withoutBounds)
    {
        if (m_closed)
            return null;

        if (groupId == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (m_context.controller() == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        RectEx groupBounds = IOSUtil.CGRectNull;

        if (! withoutBounds) {
            Set<DrUtId> memberIds = m_context.groupManager().getMembersOfGroup(groupId);

            if ((memberIds != null) && (memberIds.size() > 0)) {
                for (DrUtId memberId : memberIds) {
                    DrElement member = m_context.elementManager().getElementById(memberId);

                    // Ids whose element is no longer found are skipped, so stale group membership
                    // does not fail the call.
                    if (member != null)
                        groupBounds = IOSUtil.CGRectUnion(member.bounds(), groupBounds);
                }
            }
        }

        DrUnTaggableObject group = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.GROUP,
                                                                                groupId,
                                                                                groupBounds,
                                                                                m_context.controller().getBaseSprite(),
                                                                                m_context.controller());

        return group;
    }

    /**
     * Decodes an object id string back into its uid and type, then rebuilds the matching taggable
     * object only if that element or group still exists in this unit. An id that decodes to
     * neither type, or that names something no longer present, yields null.
     */
    public DrUnTaggableObject getTaggableObjectWithObjectId(String objectId, boolean withoutBounds)
    {
        if (m_closed)
            return null;

        if (objectId == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // The object id string encodes both the uid and a DrUnTaggableObject type. An undecodable
        // uid is logged and yields null before the type is read.
        DrUtId uid = DrUnTaggableObject.idFromObjectId(objectId);

        if (uid == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        DrUnTaggableObject result = null;
        DrUnTaggableObject.Type type = DrUnTaggableObject.typeFromObjectId(objectId);

        switch (type) {
            case ELEMENT: {
                DrElement element = m_context.elementManager().getElementById(uid);

                if (element != null) {
                    RectEx bounds = withoutBounds ? IOSUtil.CGRectNull : element.bounds();

                    result = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                          uid,
                                                                          bounds,
                                                                          m_context.controller().getBaseSprite(),
                                                                          m_context.controller());
                }
            }
            break;

            case GROUP: {
                // checkGroup rejects ids of groups that no longer exist. For existing groups, the
                // bounds are unioned from the members in the same way as in
                // getTaggableObjectForGroupWithId.
                if (m_context.groupManager().checkGroup(uid)) {
                    RectEx groupBounds = IOSUtil.CGRectNull;

                    if (! withoutBounds) {
                        Set<DrUtId> memberIds = m_context.groupManager().getMembersOfGroup(uid);

                        if ((memberIds != null) && (memberIds.size() > 0)) {
                            for (DrUtId memberId : memberIds) {
                                DrElement member = m_context.elementManager().getElementById(memberId);

                                if (member != null)
                                    groupBounds = IOSUtil.CGRectUnion(member.bounds(), groupBounds);
                            }
                        }
                    }

                    result = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.GROUP,
                                                                          uid,
                                                                          groupBounds,
                                                                          m_context.controller().getBaseSprite(),
                                                                          m_context.controller());
                }
            }
            break;

            default:
                DrUtLogger.error(2, null);
            break;
        }

        return result;
    }

    /**
     * Runs the selection walk in counting mode, where no objects are built and only the ids of
     * matching objects are gathered.
     */
    public int getSelectedTaggableObjectCountByFilter(CtTaggedObjectFilter filter)
    {
        if (m_closed)
            return 0;

        int selectedCount = checkSelectedTaggableObjects(null, filter);

        return selectedCount;
    }

    /**
     * Runs the same walk in collecting mode. When nothing passes the filter, the method returns
     * null rather than an empty list, so callers must test for null.
     */
    public ArrayList<CtTaggableObject> getSelectedTaggableObjectsByFilter(CtTaggedObjectFilter filter)
    {
        if (m_closed)
            return null;

        ArrayList<CtTaggableObject> selectedObjects = new ArrayList<CtTaggableObject>();
        int selectedCount = checkSelectedTaggableObjects(selectedObjects, filter);

        return (selectedCount > 0) ? selectedObjects : null;
    }

    /**
     * Each requireNotificationFor method reports only whether an object listener exists,
     * regardless of notifierEnablement. A true answer therefore does not mean the matching notify
     * call will reach the listener.
     */
    public boolean requireNotificationForUpdate()
    {
        if (m_closed)
            return false;

        return (m_objectListener != null);
    }

    public boolean requireNotificationForRemove()
    {
        if (m_closed)
            return false;

        return (m_objectListener != null);
    }

    public boolean requireNotificationForDivide()
    {
        if (m_closed)
            return false;

        return (m_objectListener != null);
    }

    public boolean requireNotificationForUnify()
    {
        if (m_closed)
            return false;

        return (m_objectListener != null);
    }

    /**
     * Sends one geometric-change notification for the whole batch. Each id still found becomes an
     * ELEMENT object with its current bounds, or its embedded unit for a unit element; unknown ids
     * and other element types are dropped.
     */
    public void notifyUpdatedElementIds(Set<DrUtId> elementIds)
    {
        if (m_closed)
            return;

        if (! m_notifierEnablement)
            return;

        // A null or empty batch sends nothing. A batch whose ids all fail to resolve still reaches
        // the listener, with an empty list.
        if ((elementIds == null) || (elementIds.size() == 0))
            return;

        DrElementManager    elementManager = m_context.elementManager();

        if (elementManager == null) {
            DrUtLogger.error(0, null);
            return;
        }

        DrUnUnitController  controller = m_context.controller();
        Sprite              baseSprite = controller.getBaseSprite();

        ArrayList<CtTaggableObject> notifiedObjects = new ArrayList<CtTaggableObject>(elementIds.size());

        for (DrUtId elementId: elementIds) {
            DrElement element = elementManager.getElementById(elementId);

            if (element == null)
                continue;

            CtTaggableObject    object = null;

            switch (element.type()) {
                case STROKE:
                case SHAPE:
                case ARROW:
                    object = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                          element.uid(),
                                                                          element.bounds(),
                                                                          baseSprite,
                                                                          controller);
                break;

                case UNIT:
                    object = ((DrUnitElement)element).unit();
                break;

                default:
                break;
            }

            if (object != null)
                notifiedObjects.add(object);
        }

        m_objectListener.notifyObjectsGeometricChanged(notifiedObjects);
    }

    /**
     * Removal objects are built from the ids alone, with CGRectNull bounds and without looking the
     * elements up. Ids of elements no longer held by the element manager are therefore still
     * reported.
     */
    public void notifyRemovedElementIds(Set<DrUtId> elementIds)
    {
        if (m_closed)
            return;

        if (! m_notifierEnablement)
            return;

        if ((elementIds == null) || (elementIds.size() == 0))
            return;

        if (m_context.elementManager() == null) {
            DrUtLogger.error(0, null);
            return;
        }

        DrUnUnitController  controller = m_context.controller();
        Sprite              baseSprite = controller.getBaseSprite();

        ArrayList<CtTaggableObject> removedObjects = new ArrayList<CtTaggableObject>(elementIds.size());

        for (DrUtId elementId: elementIds) {
            DrUnTaggableObject object = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                    elementId,
                                                                                    IOSUtil.CGRectNull,
                                                                                    baseSprite,
                                                                                    controller);

            removedObjects.add(object);
        }

        m_objectListener.notifyObjectsRemoving(removedObjects);
    }

    /**
     * Forwards a single removed unit, but only when DrAcUnit.checkUnit accepts it. A null or
     * rejected unit is ignored without logging.
     */
    public void notifyRemovedUnit(NtUnitController unit)
    {
        if (m_closed)
            return;

        if (! m_notifierEnablement)
            return;

        if ((unit == null) || ! DrAcUnit.checkUnit(unit))
            return;

        m_objectListener.notifyObjectRemoving(unit);
    }

    /**
     * Reports that elementId was split into divisionIds. Each division still found becomes an
     * ELEMENT object with its current bounds, and missing ones are skipped. The divided original
     * is described by id only, with CGRectNull bounds. If no division is found, the listener still
     * receives the original with an empty list.
     */
    public void notifyDividedElementId(DrUtId elementId, Set<DrUtId> divisionIds)
    {
        if (m_closed)
            return;

        if (! m_notifierEnablement)
            return;

        // Without an original id or at least one division id, nothing is reported.
        if ((elementId == null) || (divisionIds == null) || (divisionIds.size() == 0))
            return;

        DrElementManager elementManager = m_context.elementManager();

        if (elementManager == null) {
            DrUtLogger.error(0, null);
            return;
        }

        DrUnUnitController  controller = m_context.controller();
        Sprite              baseSprite = controller.getBaseSprite();

        ArrayList<CtTaggableObject> divisionObjects = new ArrayList<CtTaggableObject>(divisionIds.size());

        for (DrUtId divisionId: divisionIds) {
            DrElement elementDivision = elementManager.getElementById(divisionId);

            if (elementDivision != null) {
                DrUnTaggableObject divisionObject = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                                 elementDivision.uid(),
                                                                                                 elementDivision.bounds(),
                                                                                                 baseSprite,
                                                                                                 controller);
                divisionObjects.add(divisionObject);
            }
        }

        DrUnTaggableObject dividedObject = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                        elementId,
                                                                                        IOSUtil.CGRectNull,
                                                                                        baseSprite,
                                                                                        controller);

        m_objectListener.notifyObjectDivided(dividedObject, divisionObjects);
    }

    /**
     * Reports that componentIds were merged into elementId. The resulting element must exist, and
     * a unit element must carry a unit, or nothing is sent. The components are described by id
     * only, with CGRectNull bounds, while the result carries its current bounds or is the embedded
     * unit itself. Element types other than stroke, shape, arrow and unit end the call without
     * notifying.
     */
    public void notifyUnifiedElementId(DrUtId elementId, Set<DrUtId> componentIds)
    {
        if (m_closed)
            return;

        if (! m_notifierEnablement)
            return;

        if ((elementId == null) || (componentIds == null) || (componentIds.size() == 0))
            return;

        DrElementManager elementManager = m_context.elementManager();

        if (elementManager == null) {
            DrUtLogger.error(0, null);
            return;
        }

        DrElement element = elementManager.getElementById(elementId);

        if ((element == null) ||
            ((element.type() == DrElementType.UNIT) && (((DrUnitElement)element).unit() == null)))
            return;

        DrUnUnitController  controller = m_context.controller();
        Sprite              baseSprite = controller.getBaseSprite();

        ArrayList<CtTaggableObject> componentObjects = new ArrayList<CtTaggableObject>(componentIds.size());

        for (DrUtId componentId: componentIds) {
            DrUnTaggableObject componentObject = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                              componentId,
                                                                                              IOSUtil.CGRectNull,
                                                                                              baseSprite,
                                                                                              controller);

            componentObjects.add(componentObject);
        }

        CtTaggableObject unificatedObject = null;

        switch (element.type()) {
            case STROKE:
            case SHAPE:
            case ARROW:
                unificatedObject = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                element.uid(),
                                                                                element.bounds(),
                                                                                baseSprite,
                                                                                controller);
            break;

            case UNIT:
                unificatedObject = ((DrUnitElement)element).unit();
            break;

            default:
            return;
        }

        m_objectListener.notifyObjectUnificated(componentObjects, unificatedObject);
    }

    /**
     * Once the proxy is closed, setHandlerEnablement returns early, so unregistering from the
     * controller has to happen before destroy. destroy itself never calls removeTagEventHandler.
     */
    public void destroy()
    {
        if (m_closed)
            return;

        m_closed = true;
        m_context = null;
        m_objectListener = null;
    }

    /**
     * Applies a batch of tag changes. Each event is mapped to an element of this unit, that
     * element's cached tagged property and highlight base color are updated, and the selections
     * containing it are refreshed once at the end. Own element events are resolved through their
     * encoded object id. Element events owned by another unit id, and unit events, are mapped to
     * the unit element hosting the child unit controller with that id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void invoke(List<CtEventTagChanged> event)
    {
        if ((event == null) || !(event instanceof List)) {
            DrUtLogger.error(0, null);
            return;
        }

        // A set, so a selection touched by several events in the batch is updated only once.
        HashSet<DrUtId>             changedSelectionIds = new HashSet<DrUtId>();

        // The controller's unit id separates this unit's own elements from events whose owner is a
        // child unit.
        String                      unitId = m_context.controller().getUnitId();
        DrElementManager            elementManager = m_context.elementManager();
        DrSelectionManager          selectionManager = m_context.selectionManager();
        DrModuleSettings            settings = m_context.settings();

        for (CtEventTagChanged changeEvent: event) {
            DrElement   element = null;
            boolean     tagged = false;

            switch (changeEvent.getObjectType()) {
                case CT_OBJTYPE_ELEM: {
                    // An element event from another owner is resolved, by its owner id, to the
                    // hosting unit element, which is marked using containsTagInstance. The break
                    // leaves the switch before the own-element decoding below.
                    if (! unitId.equals(changeEvent.getOwnerId())) {
                        element = m_context.getUnitElementByChildUnitControllerId(changeEvent.getOwnerId());
                        tagged = (element != null) ? changeEvent.containsTagInstance() : false;
                        break;
                    }

                    // Own element events must carry an ELEMENT-type object id. Group ids and
                    // undecodable ids are logged and leave element null, so the event is skipped.
                    DrUnTaggableObject.Type objectType = DrUnTaggableObject.typeFromObjectId(changeEvent.getObjectId());

                    if (objectType != DrUnTaggableObject.Type.ELEMENT) {
                        DrUtLogger.error(1, null);
                        break;
                    }

                    DrUtId objectId = DrUnTaggableObject.idFromObjectId(changeEvent.getObjectId());

                    if (objectId == null) {
                        DrUtLogger.error(2, null);
                        break;
                    }

                    element = elementManager.getElementById(objectId);
                    tagged  = changeEvent.isExistTagInstance();
                }
                break;

                case CT_OBJTYPE_UNIT:
                    // Unit events carry the child unit controller id as their object id and map to
                    // the unit element hosting it.
                    element = m_context.getUnitElementByChildUnitControllerId(changeEvent.getObjectId());
                    tagged  = changeEvent.isExistTagInstance();
                break;

                default:
                break;
            }

            // Events for unknown owners, ids or object types end here without touching any
            // selection.
            if (element == null)
                continue;

            // All tagged elements share highlightBaseColor3. Untagged ones fall back by type:
            // erasable strokes to highlightBaseColor, other strokes and shapes or arrows to
            // highlightBaseColor2, and units to the unit frame fill color.
            if (tagged) {
                element.setExternalPropertyForName(ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED,
                                                   true);
                element.setHighlightBaseColor(settings.highlightBaseColor3);
            } else {
                element.setExternalPropertyForName(ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED,
                                                   false);

                switch (element.type()) {
                    case STROKE:
                        element.setHighlightBaseColor(
                                element.isErasable() ? settings.highlightBaseColor
                                                     : settings.highlightBaseColor2
                        );
                    break;

                    case SHAPE:
                    case ARROW:
                        element.setHighlightBaseColor(settings.highlightBaseColor2);
                    break;

                    case UNIT:
                        element.setHighlightBaseColor(
                                Color.rgb(UIUtils.unitFrameFillColorR(),
                                          UIUtils.unitFrameFillColorG(),
                                          UIUtils.unitFrameFillColorB())
                        );
                    break;

                    default:
                        DrUtLogger.error(3, null);
                        element.setHighlightBaseColor(settings.highlightBaseColor);
                    break;
                }
            }

            // Selections currently being edited are not collected, so they are not refreshed by
            // this batch.
            DrSelection selection = selectionManager.getSelectionContainsElementWithId(element.uid());

            if ((selection != null) && ! selection.isEditing())
                changedSelectionIds.add(selection.uid());
        }

        if (changedSelectionIds.size() > 0) {
            for (DrUtId changedSelectionId: changedSelectionIds) {
                DrSelection changedSelection = selectionManager.getSelectionById(changedSelectionId);

                if (changedSelection != null)
                    selectionManager.updateSelection(changedSelection);
            }
        }
    }

    /**
     * Walks every selection and counts the taggable objects that pass objectFilter, or, when
     * yieldObjects is non-null, also builds them; a null filter passes everything. Groups listed
     * on a selection are tested as CT_OBJECT_MAXIMUM_GROUP, their members as
     * CT_OBJECT_GROUP_MEMBER kinds, groups included in them as CT_OBJECT_GROUP, and directly
     * selected elements with the plain kinds. collectedGroupIds and collectedMemberIds are shared
     * across all selections, so each group and element is considered once.
     */
    private int checkSelectedTaggableObjects(ArrayList<CtTaggableObject> yieldObjects, CtTaggedObjectFilter objectFilter)
    {
        DrSelectionManager  selectionManager = m_context.selectionManager();

        // No selections means nothing to report in either mode.
        if (selectionManager.selectionCount() == 0)
            return 0;

        // Counting mode keeps id sets whose sizes form the result: element ids in
        // collectedElementMemberIds and matching group ids in collectedGroupMemberIds. Collecting
        // mode instead keeps member geometries for the nested-group bounds below.
        HashSet<DrUtId>     collectedElementMemberIds   = (yieldObjects != null) ? null : new HashSet<DrUtId>();
        HashSet<DrUtId>     collectedGroupMemberIds     = (yieldObjects != null) ? null : new HashSet<DrUtId>();
        HashMap<DrUtId,RectEx>  collectedMemberGeometries   = (yieldObjects != null) ? new HashMap<DrUtId,RectEx>() : null;

        HashSet<DrUtId>     collectedMemberIds          = new HashSet<DrUtId>();
        HashSet<DrUtId>     collectedGroupIds           = new HashSet<DrUtId>();

        DrGrGroupManager    groupManager    = m_context.groupManager();
        DrElementManager    elementManager  = m_context.elementManager();
        DrUnUnitController  unitController  = m_context.controller();
        String              unitId          = unitController.getUnitId();
        Sprite              baseSprite      = unitController.getBaseSprite();

        for (DrSelection selection: selectionManager.getAllSelections()) {
            // Groups are handled before the selection's loose elements, so their members are
            // already marked visited when the element loop runs.
            if ((selection.groupIds() != null) && (selection.groupIds().size() > 0)) {
                for (DrUtId groupId: selection.groupIds()) {
                    // A group reached through several selections, or also as a nested group, is
                    // handled once.
                    if (collectedGroupIds.contains(groupId))
                        continue;   // visited

                    collectedGroupIds.add(groupId);

                    Set<DrUtId>    groupMemberIds = groupManager.getMembersOfGroup(groupId);

                    // Memberless groups are skipped entirely, including any groups included in
                    // them.
                    if ((groupMemberIds == null) || (groupMemberIds.size() == 0))
                        continue;

                    // In collecting mode, a selection's own group takes its bounds from
                    // selection.groupFrameMap rather than from member geometry.
                    if ((objectFilter == null) ||
                        objectFilter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_MAXIMUM_GROUP,
                                            unitId,
                                            DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, groupId))) {
                        if (yieldObjects != null)
                            yieldObjects.add(DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.GROUP,
                                                                                          groupId,
                                                                                          selection.groupFrameMap().get(groupId),
                                                                                          baseSprite,
                                                                                          unitController));
                        else
                            collectedGroupMemberIds.add(groupId);
                    }

                    // Each member is classified and filtered on its own, whether or not the group
                    // itself passed the filter. Only elements still present in the element manager
                    // take part.
                    for (DrUtId memberId: groupMemberIds) {
                        if (collectedMemberIds.contains(memberId))
                            continue;   // visited

                        DrElement element = elementManager.getElementById(memberId);

                        if (element == null)
                            continue;

                        CtTaggedObjectFilter.CtObject highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_UNKNOWN;
                        String  highestOwnerId = null;
                        String  highestObjectId = null;

                        switch (element.type()) {
                            case STROKE:
                                highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_GROUP_MEMBER_STROKE;
                                highestOwnerId    = unitId;
                                highestObjectId   = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, memberId);
                            break;

                            case SHAPE:
                            case ARROW:
                                highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_GROUP_MEMBER_SHAPE;
                                highestOwnerId    = unitId;
                                highestObjectId   = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, memberId);
                            break;

                            // A unit member is identified by its own unit id with no object id.
                            // That null object id is what later picks the embedded unit instead of
                            // a new ELEMENT object.
                            case UNIT:
                                highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_GROUP_MEMBER_UNIT;
                                highestOwnerId    = ((DrUnitElement)element).unitId();
                            break;

                            default:
                                highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_GROUP_MEMBER_ELEM;
                                highestOwnerId    = unitId;
                                highestObjectId   = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, memberId);
                            break;
                        }

                        // Members are tested under the GROUP_MEMBER kinds, so the filter sees
                        // grouped elements under different kinds from loosely selected ones.
                        if ((objectFilter == null) ||
                            objectFilter.select(highestObjectType, highestOwnerId, highestObjectId)) {
                            if (yieldObjects != null) {
                                CtTaggableObject object = null;

                                if (highestObjectId != null) {
                                    object = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                          memberId,
                                                                                          element.bounds(),
                                                                                          baseSprite,
                                                                                          unitController);
                                } else {
                                    object = ((DrUnitElement)element).unit();
                                }

                                // A unit element with no embedded unit adds nothing to the list,
                                // though its geometry is still recorded.
                                if (object != null)
                                    yieldObjects.add(object);

                                // The member's bounds are remembered so nested groups below can
                                // reuse them when aggregating their frame.
                                collectedMemberGeometries.put(memberId, element.bounds());
                            } else {
                                collectedElementMemberIds.add(memberId);
                            }
                        }

                        // Marked visited even when the filter rejected it, so neither a later
                        // selection nor the direct element loop tests it again.
                        collectedMemberIds.add(memberId);
                    }   // end of loop for member ids

                    // Groups returned by getGroupsIncludedInGroup are handled here as
                    // CT_OBJECT_GROUP. This loop does not walk their own included groups, and does
                    // not test their members as objects.
                    Set<DrUtId> partialGroupIds = groupManager.getGroupsIncludedInGroup(groupId);

                    if ((partialGroupIds == null) || (partialGroupIds.size() == 0))
                        continue;

                    for (DrUtId partialGroupId: partialGroupIds) {
                        if (collectedGroupIds.contains(partialGroupId))
                            continue;   // visited

                        collectedGroupIds.add(partialGroupId);

                        groupMemberIds  = groupManager.getMembersOfGroup(partialGroupId);

                        if ((groupMemberIds == null) || (groupMemberIds.size() == 0))
                            continue;

                        // In collecting mode, nested groups get bounds aggregated from their
                        // members instead of a stored frame.
                        if ((objectFilter == null) ||
                            objectFilter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_GROUP,
                                                unitId,
                                                DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, partialGroupId))) {
                            if (yieldObjects != null) {
                                // The three-argument union accumulates into aggregatedBounds in
                                // place, and its return value is unused. A fresh rectangle is
                                // therefore taken from CGRectNull() rather than the shared
                                // CGRectNull field.
                                RectEx aggregatedBounds = IOSUtil.CGRectNull();

                                for (DrUtId memberId: groupMemberIds) {
                                    // Cached geometry is reused. Other members are looked up and
                                    // cached, so a member shared by several nested groups is
                                    // fetched once.
                                    RectEx geometry = collectedMemberGeometries.get(memberId);

                                    if (geometry != null) {
                                        IOSUtil.CGRectUnion(aggregatedBounds, geometry, aggregatedBounds);
                                    } else {
                                        DrElement element = elementManager.getElementById(memberId);

                                        if (element != null) {
                                            collectedMemberGeometries.put(memberId, element.bounds());
                                            IOSUtil.CGRectUnion(aggregatedBounds, element.bounds(), aggregatedBounds);
                                        }
                                    }
                                }

                                yieldObjects.add(DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.GROUP,
                                                                                              partialGroupId,
                                                                                              aggregatedBounds,
                                                                                              baseSprite,
                                                                                              unitController));
                            } else {
                                collectedGroupMemberIds.add(partialGroupId);
                            }
                        }
                    }   // end of loop for partial group ids
                }   // end of loop for group ids
            }   // end of group handling

            // Directly selected elements not already reached through a group are tested with the
            // plain object kinds.
            for (int indexElement = 0; indexElement < selection.elementCount(); indexElement++) {
                DrElement element = selection.getElementAtOrder(indexElement);

                if (collectedMemberIds.contains(element.uid()))
                    continue;   // visited

                CtTaggedObjectFilter.CtObject highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_UNKNOWN;
                String  highestOwnerId = null;
                String  highestObjectId = null;

                switch (element.type()) {
                    case STROKE:
                        highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_STROKE;
                        highestOwnerId    = unitId;
                        highestObjectId   = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, element.uid());
                    break;

                    case SHAPE:
                    case ARROW:
                        highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_SHAPE;
                        highestOwnerId    = unitId;
                        highestObjectId   = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, element.uid());
                    break;

                    case UNIT:
                        highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_UNIT;
                        highestOwnerId    = ((DrUnitElement)element).unitId();
                    break;

                    default:
                        highestObjectType = CtTaggedObjectFilter.CtObject.CT_OBJECT_ELEM;
                        highestOwnerId    = unitId;
                        highestObjectId   = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, element.uid());
                    break;
                }

                if ((objectFilter == null) ||
                    objectFilter.select(highestObjectType, highestOwnerId, highestObjectId)) {
                    if (yieldObjects != null) {
                        CtTaggableObject object = null;

                        if (highestObjectId != null) {
                            object = DrUnTaggableObject.newTaggableObjectWithType(DrUnTaggableObject.Type.ELEMENT,
                                                                                  element.uid(),
                                                                                  element.bounds(),
                                                                                  baseSprite,
                                                                                  unitController);
                        } else {
                            object = ((DrUnitElement)element).unit();
                        }

                        if (object != null)
                            yieldObjects.add(object);
                    } else {
                        // Counting mode only records the id; its set contributes to the returned
                        // count.
                        collectedElementMemberIds.add(element.uid());
                    }
                }

                collectedMemberIds.add(element.uid());
            }
        }

        // For example, in counting mode with a null filter, take one selection holding group G
        // with members A and B, where G includes nested group H with member A, and A is also
        // selected directly. This gives collectedGroupMemberIds {G, H} and
        // collectedElementMemberIds {A, B}. A's direct entry is skipped as visited, so the result
        // is 4.
        return (yieldObjects != null)   ? yieldObjects.size() :
               (collectedElementMemberIds.size() + collectedGroupMemberIds.size());
    }
}
