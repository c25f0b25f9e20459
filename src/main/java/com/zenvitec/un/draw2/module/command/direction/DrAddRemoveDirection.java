/*
 * Batches element additions and removals on the drawing canvas into one reversible command, and
 * replays that batch for execution, redo, undo and collaboration. Records are queued by addElement
 * and removeElement before the first run. executeAndCreateReverseDirection_ then walks them
 * forwards, or backwards with the add and remove roles swapped, and sends each one through
 * addElementWithInternal or removeElementWithInternal against the element, group, selection and
 * interval managers. When a direction restored from a model is redone or undone, a record whose
 * stroke has since been split is replaced by one record per piece, and the stored child models are
 * rebuilt to match. saveToModel_ and restoreFromModel_ persist the records as child models.
 * beforeSendModel and afterSendModel strip and restore element data around a send, and record the
 * collaboration ids that checkWhetherExecuteInternal later compares.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The work is held as an ordered list of records. Both queueing methods refuse once wasExecuted()
 * is true, so every record must be queued before the first execution. The same object is handed
 * back as its own reverse.
 */
public class DrAddRemoveDirection extends DrDirection
{
    // ##### Enumeration #####
    private static enum DrRestoreType
    {
        /**
         * Only REVERSE is ever written under the restore-type key, by beforeSendModel. NORMAL is
         * the default read back when the key is absent.
         */
        NORMAL,
        REVERSE,
    }

    /**
     * Role of each record. saveExecutionTypeToModel writes only REMOVE, so a child without the
     * execution-type key reads back as ADD.
     */
    private static enum DrExecutionType
    {
        ADD,
        REMOVE,
    }

    // ##### Property #####
    private HashSet<DrUtId> m_addedElementIds;
    /**
     * Optional sink that stays null unless a caller sets it. When set, ids of elements added
     * through the direct-element and plain-restore paths are collected into it.
     */
    public HashSet<DrUtId> addedElementIds() { return m_addedElementIds; }
    public void setAddedElementIds(HashSet<DrUtId> value) { m_addedElementIds = value; }

    /**
     * Optional sink that stays null unless a caller sets it. When set, ids of removed elements and
     * removed stroke pieces are collected into it.
     */
    private HashSet<DrUtId> m_removedElementIds;
    public HashSet<DrUtId> removedElementIds() { return m_removedElementIds; }
    public void setRemovedElementIds(HashSet<DrUtId> value) { m_removedElementIds = value; }

    // ##### Field #####
    private ArrayList<DrAddRemoveInternal> m_internals;
    /**
     * Keyed by the element id of the original record. It is filled only when regenerateModel is
     * true, and holds the per-piece records that take that record's place in m_internals and in
     * m_model's children.
     */
    private HashMap<DrUtId, ArrayList<DrAddRemoveInternal>> m_replacementMap;
    /**
     * Selections touched during one execution, keyed by selection uid. A selection hit by several
     * records is stored once and refreshed once at the end of the run, then the map is cleared.
     */
    private HashMap<DrUtId, DrSelection> m_selectionMap;

    /**
     * Element data detached from outgoing children in beforeSendModel, keyed by element id, until
     * afterSendModel puts it back. It is created on the first send and emptied after every send.
     */
    private HashMap<DrUtId, IModel> m_elementModelMap;
    /**
     * Element orders detached alongside m_elementModelMap. Only non-negative orders are stored
     * here.
     */
    private HashMap<DrUtId, Integer> m_elementOrderMap;
    /**
     * Group ids, as strings, detached alongside m_elementModelMap. Only non-empty lists are stored
     * here.
     */
    private HashMap<DrUtId, List<String>> m_groupsMap;

    /**
     * Model this direction was restored from. It is non-null only after restoreFromModel_, and
     * that is the condition that turns on model regeneration for REDO and UNDO runs.
     */
    private IModel m_model;

    // ##### Constant #####
    private static final String MODEL_TYPE_INTERNAL = "i";

    /**
     * The restore-type key lives on the direction's own model. All the other keys below live on
     * each record's child model.
     */
    private static final String MODEL_PROPERTY_RESTORE_TYPE = "r";
    private static final String MODEL_PROPERTY_EXECUTION_TYPE = "t";
    private static final String MODEL_PROPERTY_ELEMENT_ID = "i";
    private static final String MODEL_PROPERTY_ELEMENT_MODEL = "m";
    private static final String MODEL_PROPERTY_ELEMENT_ORDER = "o";
    private static final String MODEL_PROPERTY_GROUPS = "g";
    private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s";
    private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e";
    private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";

    // ##### Method #####

    // ### Public method ###
    public void addElement(DrElement element, int elementOrder, List<DrUtId> groups)
    {
        // Once the direction has run, its record list is fixed: a late call is logged and ignored,
        // so undo and redo keep replaying the same batch.
        if(wasExecuted())
        {
            DrUtLogger.error(0, null);
            return;
        }

        if(element == null)
        {
            DrUtLogger.error(1, null);
            return;
        }

        // Every negative order is collapsed to -1, for example -5 becomes -1.
        // saveElementOrderToModel then omits it, and the unit and stroke paths treat it as the
        // last order.
        if(elementOrder < 0)
            elementOrder = -1;

        // The record keeps the live element, so the first run can insert it directly. elementId
        // stays null until addElementWithInternal reads the uid after insertion.
        DrAddRemoveInternal internal = new DrAddRemoveInternal();
        internal.executionType = DrExecutionType.ADD;

        internal.element = element;
        // The element's model is taken at queue time. Later model-based replays depend on it when
        // the live element is gone.
        internal.elementModel = element.model();

        internal.elementOrder = elementOrder;
        internal.groups = groups;

        // Stroke pieces also keep their index range and base stroke id. Later replays use these to
        // find an interval that covers this range, or the pieces it has since been split into.
        if(element.type() == DrElementType.STROKE)
        {
            DrStrokeElement strokeElement = (DrStrokeElement)element;

            internal.strokeStartIndex = strokeElement.startIndex();
            internal.strokeEndIndex = strokeElement.endIndex();
            internal.baseStrokeId = strokeElement.baseStrokeId();
        }

        // Records run in queue order forwards and in the opposite order when undone.
        m_internals.add(internal);
    }

    /**
     * Unlike addElement, no order or groups are taken here. removeElementWithInternal reads the
     * current order and groups from the managers at run time and stores them in the record.
     */
    public void removeElement(DrElement element)
    {
        if(wasExecuted())
        {
            DrUtLogger.error(0, null);
            return;
        }

        if(element == null)
        {
            DrUtLogger.error(1, null);
            return;
        }

        // Only an active element can be queued for removal. An inactive one is logged and not
        // queued.
        if(element.isActive() == false)
        {
            DrUtLogger.error(2, null);
            return;
        }

        DrAddRemoveInternal internal = new DrAddRemoveInternal();
        internal.executionType = DrExecutionType.REMOVE;

        internal.element = element;
        // The id is captured now because removal destroys the element. The id is what later adds
        // use to look the element up or rebuild it.
        internal.elementId = element.uid();

        internal.elementModel = element.model();

        if(element.type() == DrElementType.STROKE)
        {
            DrStrokeElement strokeElement = (DrStrokeElement)element;

            internal.strokeStartIndex = strokeElement.startIndex();
            internal.strokeEndIndex = strokeElement.endIndex();
            internal.baseStrokeId = strokeElement.baseStrokeId();
        }

        m_internals.add(internal);
    }

    @Override
    protected boolean init_()
    {
        // m_replacementMap and the three send maps are not built here. They are created when a run
        // regenerates the model or when the first send happens.
        m_internals = new ArrayList<DrAddRemoveInternal>();
        m_selectionMap = new HashMap<DrUtId, DrSelection>();

        return true;
    }

    @Override
    protected DrDirectionType type_()
    {
        return DrDirectionType.ADD_REMOVE;
    }

    @Override
    protected DrDirection executeAndCreateReverseDirection_(boolean reverse)
    {
        // With nothing queued, the run does nothing. Like every other exit, it returns this as the
        // reverse when one is requested.
        if(m_internals.size() == 0)
            return (reverse ? this : null);

        boolean regenerateModel = false;
        boolean normalExecution = true;

        // REGISTER and NORMAL run forwards without regeneration. REDO runs forwards and UNDO
        // backwards, and both regenerate only when m_model exists. REVERSE runs backwards without
        // regeneration.
        switch(executionType())
        {
            case REGISTER:
            case NORMAL:
                normalExecution = true;
                regenerateModel = false;
                break;

            case REDO:
                normalExecution = true;
                regenerateModel = (m_model != null);
                break;

            case UNDO:
                normalExecution = false;
                regenerateModel = (m_model != null);
                break;

            case REVERSE:
                normalExecution = false;
                regenerateModel = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return (reverse ? this : null);
        }

        // A fresh map for every regenerating run, so only this run's replacements are spliced in
        // below.
        if(regenerateModel)
            m_replacementMap = new HashMap<DrUtId, ArrayList<DrAddRemoveInternal>>();

        // Forward pass: each record does what it says, in queue order.
        if(normalExecution)
        {
            for(DrAddRemoveInternal internal : m_internals)
            {
                switch(internal.executionType)
                {
                    case ADD:
                        addElementWithInternal(internal, normalExecution, regenerateModel);
                        break;

                    case REMOVE:
                        removeElementWithInternal(internal, normalExecution, regenerateModel);
                        break;

                    default:
                        DrUtLogger.error(1, null);
                        break;
                }
            }
        }
        else
        {
            // Backward pass: the last record goes first, an ADD record removes its element and a
            // REMOVE record adds it back. For example, [add A, remove B] is undone as "add B",
            // then "remove A".
            for(DrAddRemoveInternal internal : IOSUtil.reversedList(m_internals))
            {
                switch(internal.executionType)
                {
                    case ADD:
                        removeElementWithInternal(internal, normalExecution, regenerateModel);
                        break;

                    case REMOVE:
                        addElementWithInternal(internal, normalExecution, regenerateModel);
                        break;

                    default:
                        DrUtLogger.error(2, null);
                        break;
                }
            }
        }

        // Splices replacements into the record list in the original record's position, keeping
        // untouched records as they are. For example, records [A, S], where S was found split into
        // S1 and S2, become [A, S1, S2], and m_model's children are rebuilt in that same order.
        if(regenerateModel && m_replacementMap.size() > 0)
        {
            ArrayList<DrAddRemoveInternal> newInternals = new ArrayList<DrAddRemoveInternal>();
            // All old children are dropped first. Each kept or replacement child model is then
            // re-added, so the child order matches newInternals exactly.
            DrAcModel.removeChildren(m_model);

            for(DrAddRemoveInternal internal : m_internals)
            {
                ArrayList<DrAddRemoveInternal> replacements = m_replacementMap.get(internal.elementId);
                if(replacements != null)
                {
                    for(DrAddRemoveInternal replacement : replacements)
                    {
                        newInternals.add(replacement);
                        DrAcModel.addChild(replacement.model, m_model);
                    }
                }
                else
                {
                    newInternals.add(internal);
                    DrAcModel.addChild(internal.model, m_model);
                }
            }

            m_internals = newInternals;
        }

        // Selections are refreshed only after every record has run, so each one reflects the final
        // state. A selection that is being edited is not updated here, but it is still cleared
        // from the map.
        if(m_selectionMap.size() > 0)
        {
            DrSelectionManager selectionManager = context().selectionManager();
            for(DrSelection selection : m_selectionMap.values())
            {
                if(selection.isEditing() == false)
                    selectionManager.updateSelection(selection);
            }

            m_selectionMap.clear();
        }

        // The return value does not depend on the work done above. Callers asking for a reverse
        // always get this same direction.
        return (reverse ? this : null);
    }

    @Override
    protected boolean restoreFromModel_(IModel model)
    {
        // Keeping the model is what lets later UNDO and REDO runs rewrite its children when
        // strokes have been split.
        m_model = model;

        boolean normalList = true;

        // A model sent during undo or reverse carries REVERSE. Its children are then read last to
        // first with roles swapped, so the list describes the action as the receiver must perform
        // it forwards. For example, children [add A, remove B] become records [add B, remove A].
        DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);
        switch(restoreType)
        {
            case NORMAL:
                normalList = true;
                break;

            case REVERSE:
                normalList = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return false;
        }

        // The direction of traversal is set by the restore type. The first child is read for
        // NORMAL, the last for REVERSE, and the sibling step below matches.
        IModel child = (normalList ? DrAcModel.firstChild(model) : DrAcModel.lastChild(model));
        while(child != null)
        {
            DrAddRemoveInternal internal = new DrAddRemoveInternal();
            internal.restoreFromModel(child);

            if(normalList == false)
            {
                switch(internal.executionType)
                {
                    case ADD:
                        internal.executionType = DrExecutionType.REMOVE;
                        break;
                    case REMOVE:
                        internal.executionType = DrExecutionType.ADD;
                        break;
                    default:
                        break;
                }
            }

            m_internals.add(internal);

            // Records are appended in traversal order, so in the REVERSE case m_internals ends up
            // in the opposite order to the children.
            child = (normalList ? DrAcModel.nextSibling(child) : DrAcModel.prevSibling(child));
        }

        return true;
    }

    @Override
    protected boolean saveToModel_(IModel model)
    {
        // Each record becomes a new child of the internal type, in list order, holding every one
        // of its properties. The record's own model field is not updated here.
        for(DrAddRemoveInternal internal : m_internals)
        {
            IModel childModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
            internal.saveToModel(childModel);

            DrAcModel.addChild(childModel, model);
        }

        return true;
    }

    @Override
    protected boolean canSave_()
    {
        return true;
    }

    @Override
    protected boolean hasReverse_()
    {
        // True because the run returns this same direction as its reverse.
        return true;
    }

    @Override
    protected void destroy_()
    {
        // Releases the records, including any live element references they hold. Each map may
        // never have been created, which is why each is null-checked before clearing.
        m_model = null;

        if(m_internals != null)
        {
            m_internals.clear();
            m_internals = null;
        }

        if(m_replacementMap != null)
        {
            m_replacementMap.clear();
            m_replacementMap = null;
        }

        if(m_selectionMap != null)
        {
            m_selectionMap.clear();
            m_selectionMap = null;
        }

        if(m_elementModelMap != null)
        {
            m_elementModelMap.clear();
            m_elementModelMap = null;
        }
        if(m_elementOrderMap != null)
        {
            m_elementOrderMap.clear();
            m_elementOrderMap = null;
        }
        if(m_groupsMap != null)
        {
            m_groupsMap.clear();
            m_groupsMap = null;
        }

        // The two id sets are only dropped, not cleared, so their contents stay with whoever set
        // them.
        m_addedElementIds = null;
        m_removedElementIds = null;
    }

    @Override
    public void beforeSendModel(IModel model)
    {
        // Prepares the outgoing model. It strips the element data from children the receiver will
        // only use to remove an element, and stashes that data by element id so afterSendModel can
        // put it back.
        super.beforeSendModel(model);

        boolean normalExecution = true;
        switch(executionType())
        {
            case NORMAL:
            case REGISTER:
            case REDO:
                normalExecution = true;
                break;

            case UNDO:
            case REVERSE:
                normalExecution = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return;
        }

        // Marks the send as backwards, so restoreFromModel_ on the other side reads the children
        // in reverse with roles swapped.
        if(normalExecution == false)
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);

        // The three maps are created together and only once. afterSendModel empties them rather
        // than discarding them.
        if(m_elementModelMap == null)
        {
            m_elementModelMap = new HashMap<DrUtId, IModel>();
            m_elementOrderMap = new HashMap<DrUtId, Integer>();
            m_groupsMap = new HashMap<DrUtId, List<String>>();
        }

        // Walks every child. Children are edited in place, and their order is not changed.
        IModel child = DrAcModel.firstChild(model);

        while(child != null)
        {
            DrExecutionType executionType = DrAddRemoveInternal.getExecutionTypeFromModel(child);

            // Children that will add an element on the receiving side keep their full data.
            // Forwards these are ADD records, backwards they are REMOVE records.
            if((normalExecution && executionType == DrExecutionType.ADD) ||
                    (normalExecution == false && executionType == DrExecutionType.REMOVE))
            {
                child = DrAcModel.nextSibling(child);
                continue;
            }

            DrUtId elementId = DrAddRemoveInternal.getElementIdFromModel(child);
            // A child without an id, or without element data, is logged and left exactly as it
            // was.
            if(elementId == null)
            {
                DrUtLogger.error(1, null);
                child = DrAcModel.nextSibling(child);
                continue;
            }

            // This element data is what gets stashed and removed from the outgoing child.
            IModel elementModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, child);
            if(elementModel == null)
            {
                // No element model found
                DrUtLogger.error(2, null);
                child = DrAcModel.nextSibling(child);
                continue;
            }

            // The property is removed from the child and kept in the map, so the data is not sent
            // but can be restored afterwards.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, child);
            m_elementModelMap.put(elementId, elementModel);

            // Get the element order if exists
            int elementOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, -1, child);
            // The default of -1 marks an absent order. Only real orders are detached, matching
            // saveElementOrderToModel, which never writes a negative order.
            if(elementOrder >= 0)
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, child);
                m_elementOrderMap.put(elementId, elementOrder);
            }

            // Get the groups if exists
            List<String> groups = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_GROUPS, child);
            // An empty or missing group list is left alone, since saveGroupsToModel never writes
            // an empty list.
            if(groups != null && groups.size() > 0)
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUPS, child);
                m_groupsMap.put(elementId, groups);
            }

            child = DrAcModel.nextSibling(child);
        }
    }

    @Override
    public void afterSendModel(IModel model)
    {
        // Undoes beforeSendModel's edits so the local model is whole again. It also records this
        // direction's collaboration id against each element, and for stroke records against the
        // erase target.
        super.afterSendModel(model);

        boolean normalExecution = true;
        switch(executionType())
        {
            case NORMAL:
            case REGISTER:
            case REDO:
                normalExecution = true;
                break;

            case UNDO:
            case REVERSE:
                normalExecution = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return;
        }

        // The REVERSE marker was only for the receiver. Removing it leaves the local model as it
        // was saved.
        if(normalExecution == false)
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);

        // Both values are read once and used for every child below.
        DrCommandManager commandManager = context().commandManager();
        DrUtId collaborationId = collaborationId();

        IModel child = DrAcModel.firstChild(model);

        while(child != null)
        {
            DrUtId elementId = DrAddRemoveInternal.getElementIdFromModel(child);
            if(elementId == null)
            {
                DrUtLogger.error(1, null);
                child = DrAcModel.nextSibling(child);
                continue;
            }

            DrExecutionType executionType = DrAddRemoveInternal.getExecutionTypeFromModel(child);

            // Picks exactly the children beforeSendModel stripped. Forwards these are REMOVE
            // records, backwards ADD records.
            if((normalExecution && executionType == DrExecutionType.REMOVE) ||
                    (normalExecution == false && executionType == DrExecutionType.ADD))
            {
                IModel elementModel = m_elementModelMap.get(elementId);
                // A child with nothing stashed is passed over entirely. The collaboration-id
                // updates below are skipped for it as well.
                if(elementModel == null)
                {
                    child = DrAcModel.nextSibling(child);
                    continue;
                }

                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, elementModel, child);

                Integer elementOrderValue = m_elementOrderMap.get(elementId);
                if(elementOrderValue != null)
                {
                    DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, elementOrderValue, child);
                }

                List<String> groups = m_groupsMap.get(elementId);
                if(groups != null)
                    DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_GROUPS, groups, child);
            }

            // The latest add/remove collaboration id is set for every child that has an id.
            // checkWhetherExecuteInternal later compares against this value.
            commandManager.setLatestCollaborationIdOfTarget(elementId, DrDirectionType.ADD_REMOVE, collaborationId);

            // Stroke records are those with a non-negative start index. Their erase target is the
            // base stroke when one is recorded, otherwise the element itself.
            double startIndex = DrAddRemoveInternal.getStrokeStartIndexFromModel(child);
            if(startIndex >= 0.0)
            {
                DrUtId targetId = elementId;

                DrUtId groupId = DrAddRemoveInternal.getBaseStrokeIdFromModel(child);
                if(groupId != null)
                    targetId = groupId;

                commandManager.setLatestCollaborationIdOfTarget(targetId, DrDirectionType.ERASE, collaborationId);
            }

            child = DrAcModel.nextSibling(child);
        }

        // Emptied after every send, so the next send starts with no leftover data.
        m_elementModelMap.clear();
        m_elementOrderMap.clear();
        m_groupsMap.clear();
    }

    // ### Inner method ###
    private void addElementWithInternal(final DrAddRemoveInternal internal, boolean normalExecution, boolean regenerateModel)
    {
        // Adds one record's element. A record still holding its live element inserts it directly.
        // Otherwise the element is rebuilt from its id and model, after the collaboration check.
        // An element that already exists is reconciled with the record. A missing stroke is
        // regathered from its split pieces. Anything else is restored fresh from the model.
        DrElementManager elementManager = context().elementManager();
        DrGrGroupManager groupManager = context().groupManager();
        DrSelectionManager selectionManager = context().selectionManager();

        // The live element is present only until removeElementWithInternal destroys it and clears
        // the reference. After that, replays fall through to the model-based branches.
        if(internal.element != null)
        {
            elementManager.addElement(internal.element, internal.elementOrder);
            internal.elementId = internal.element.uid();

            if(internal.groups != null)
            {
                for(DrUtId groupId : internal.groups)
                {
                    groupManager.addMember(internal.elementId, groupId);
                }
            }

            // The id is taken after insertion and stored in the record, so later runs can find the
            // element without the live object.
            if(m_addedElementIds != null)
                m_addedElementIds.add(internal.elementId);

            setModifiedModel(true);
            setModifiedCanvas(true);
        }
        else if(internal.elementId == null)
        {
            // Without an id there is nothing to look up or rebuild; the record is logged and has
            // no effect.
            DrUtLogger.error(0, null);
            return;
        }
        else if(internal.elementModel == null)
        {
            DrUtLogger.error(1, null);
            return;
        }
        else if(checkWhetherExecuteInternal(internal, true) == false)
        {
        }
        else
        {
            // Reached only with an id, a model and a passing collaboration check. When the check
            // fails, the record has no effect.
            DrElement element = elementManager.getElementById(internal.elementId);
            // The element already exists, so it is brought in line with the record instead of
            // being added a second time.
            if(element != null)
            {
                // すでにエレメントが存在する

                boolean elementChanged = false;

                // グループチェック
                if(internal.groups != null)
                {
                    // Adds only the memberships that are missing. Groups the element belongs to
                    // beyond the record's list are left as they are.
                    for(DrUtId groupId : internal.groups)
                    {
                        if(groupManager.checkMember(internal.elementId, groupId) == false)
                        {
                            groupManager.addMember(internal.elementId, groupId);
                            elementChanged = true;
                        }
                    }
                }

                // Unit elements are adjusted in place, by applying the difference between the
                // recorded geometry and the live geometry.
                if(element.type() == DrElementType.UNIT)
                {
                    // モデル変化チェック
                    DrRectBaseElement rectElement = (DrRectBaseElement)element;

                    float translateX = DrRectBaseElement.getTranslateXFromModel(internal.elementModel);
                    float translateY = DrRectBaseElement.getTranslateYFromModel(internal.elementModel);
                    float scaleWidth = DrRectBaseElement.getScaleWidthFromModel(internal.elementModel);
                    float scaleHeight = DrRectBaseElement.getScaleHeightFromModel(internal.elementModel);
                    boolean isReversingX = DrRectBaseElement.getIsReversingXFromModel(internal.elementModel);
                    boolean isReversingY = DrRectBaseElement.getIsReversingYFromModel(internal.elementModel);
                    float angleInDegrees = DrElement.checkAngleInDegreesFromModel(internal.elementModel, 0.0f);
                    float contentScale = DrElement.checkContentScaleFromModel(internal.elementModel, 1.0f);

                    // The deltas are: translation as a difference, scale as a ratio, flips as XOR,
                    // and angle as a normalised difference. For example, a recorded x of 30 over a
                    // live 10 gives 20; a recorded width scale of 2 over a live 0.5 gives 4; and a
                    // flip set on both sides XORs to false, which means no flip is applied.
                    translateX -= rectElement.translateX();
                    translateY -= rectElement.translateY();
                    scaleWidth /= rectElement.scaleWidth();
                    scaleHeight /= rectElement.scaleHeight();
                    isReversingX ^= rectElement.isReversingX();
                    isReversingY ^= rectElement.isReversingY();
                    angleInDegrees -= rectElement.angleInDegrees();
                    angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);
                    contentScale /= rectElement.contentScale();

                    // Near-identity deltas are snapped to exact identity, so float rounding alone
                    // never counts as a change.
                    if(DrUtMathUtility.checkEquality(translateX, 0.0f, 5))
                        translateX = 0.0f;

                    if(DrUtMathUtility.checkEquality(translateY, 0.0f, 5))
                        translateY = 0.0f;

                    if(DrUtMathUtility.checkEquality(scaleWidth, 1.0f, 5))
                        scaleWidth = 1.0f;

                    if(DrUtMathUtility.checkEquality(scaleHeight, 1.0f, 5))
                        scaleHeight = 1.0f;

                    if(DrUtMathUtility.checkEquality(angleInDegrees, 0.0f, 5))
                        angleInDegrees = 0.0f;

                    if(DrUtMathUtility.checkEquality(contentScale, 1.0f, 5))
                        contentScale = 1.0f;

                    // Any remaining non-identity component triggers one combined adjustment.
                    if(translateX != 0.0f || translateY != 0.0f || scaleWidth != 1.0f || scaleHeight != 1.0f || isReversingX || isReversingY || angleInDegrees != 0.0f || contentScale != 1.0f)
                    {
                        // The adjustment runs between setting and resetting the unit's
                        // undo-registration flag. The reset afterwards matters, because the flag
                        // would otherwise stay set for later unit edits.
                        context().setDisableUndoRegistrationForUnit(true);

                        rectElement.applyVariationWithTranslate(translateX, translateY,
                                scaleWidth, scaleHeight,
                                isReversingX, isReversingY,
                                angleInDegrees, contentScale);

                        context().setDisableUndoRegistrationForUnit(false);

                        elementChanged = true;
                    }

                    // オーダーチェック
                    int newElementOrder = internal.elementOrder;
                    // A negative order, or one past the end, maps to the last order. For example,
                    // with a last order of 7, a recorded -1 becomes 7, and the element is moved
                    // there only if some other element currently holds position 7.
                    if(newElementOrder < 0 || newElementOrder > elementManager.lastElementOrder())
                        newElementOrder = elementManager.lastElementOrder();

                    // Comparing by identity detects whether the element already sits at the target
                    // order.
                    DrElement compElement = elementManager.getElementByOrder(newElementOrder);
                    if(compElement != element)
                    {
                        elementChanged = true;

                        elementManager.changeOrderOfElement(element, newElementOrder);
                    }
                }
                else
                {
                    // エレメントの内部状態を比較する
                    if(DrAcModel.equalCompletely(internal.elementModel, element.model(), true) == false)
                    {
                        // エレメントが違う
                        elementChanged = true;

                        // Non-unit elements are not patched. When the stored model differs in any
                        // detail, the live element is swapped for one restored from the stored
                        // model, at the record's order.
                        elementManager.removeElement(element);

                        // 新しくエレメントを作成して変更されたことにする
                        DrElement optimumElement = DrElement.restoreElementFromModel(internal.elementModel, this.context(), null);
                        // The replacement takes the record's order, which may differ from the
                        // order of the element it replaces.
                        elementManager.addElement(optimumElement, internal.elementOrder);

                        // 選択サークル更新
                        DrSelection selection = selectionManager.getSelectionContainsElement(element);
                        // The replacement takes the old element's slot in its selection. If the
                        // old element's position there cannot be found, it is logged and the
                        // replacement is appended.
                        if(selection != null)
                        {
                            int order = selection.getOrderOfElement(element);
                            if(order >= 0)
                            {
                                selection.removeElementAtOrder(order);
                                selection.addElement(optimumElement, order);
                            }
                            else
                            {
                                // 不正系
                                DrUtLogger.error(2, null);
                                selection.addElement(optimumElement); // とりあえず
                            }
                        }

                        // The old element is destroyed only after it has been taken out of the
                        // manager and its selection.
                        element.destroy();
                    }
                }

                // Any change from group, geometry, order or model marks the direction modified,
                // and queues the element's selection for the end-of-run refresh.
                if(elementChanged)
                {
                    setModifiedModel(true);
                    setModifiedCanvas(true);

                    DrSelection selection = selectionManager.getSelectionContainsElement(element);
                    if(selection != null)
                        m_selectionMap.put(selection.uid(), selection);
                }
            }
            else
            {
                // No element with this id exists. A stroke may be regathered from its pieces;
                // otherwise the element is restored from its model.
                boolean strokeReverted = false;
                // エレメントがないので追加する

                // ストロークを復元する場合、ベースストロークを含めて復元する
                if(DrElement.getTypeFromModel(internal.elementModel) == DrElementType.STROKE)
                {
                    // Stays null when no piece lookup is needed.
                    List<DrUtId> subStrokeIds = null;

                    DrInIntervalManager intervalManager = context().intervalManager();

                    // A piece of a base stroke counts as already present when the base stroke
                    // exists, or when an interval covering this range exists. In that case nothing
                    // is restored.
                    if(internal.baseStrokeId != null)
                    {
                        if(elementManager.getElementById(internal.baseStrokeId) != null)
                        {
                            // すでにベースストロークエレメントが存在していた
                            strokeReverted = true;
                        }
                        else
                        {
                            // ベースストロークエレメントの存在チェック
                            if(intervalManager.getIntervalContainingInterval(internal.strokeStartIndex,
                                    internal.strokeEndIndex, internal.baseStrokeId) != null)
                            {
                                strokeReverted = true;
                            }
                        }

                        // Otherwise, the pieces lying inside this range of the base stroke are
                        // collected.
                        if(strokeReverted == false)
                            subStrokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex, internal.strokeEndIndex, internal.baseStrokeId);
                    }
                    else
                    {
                        // A record without a base stroke id is itself a whole stroke, and its
                        // pieces are the intervals grouped under its own id.
                        subStrokeIds = intervalManager.getIntervalsInGroup(internal.elementId);
                    }

                    if(strokeReverted == false)
                    {
                        // Regathering moves the pieces as a block to the record's order, brings
                        // each one's geometry and pen style to the record's values, and restores
                        // its groups. With no pieces, the plain restore below runs instead.
                        if(subStrokeIds != null && subStrokeIds.size() > 0)
                        {
                            // ストローク復元
                            List<DrElement> subElements = elementManager.getSortedElementsByAscending(true, new HashSet<DrUtId>(subStrokeIds));

                            // Replacement records are built only when the model is being
                            // regenerated; otherwise this stays null and is never touched.
                            ArrayList<DrAddRemoveInternal> replacements = null;
                            if(regenerateModel)
                                replacements = new ArrayList<DrAddRemoveInternal>(subElements.size());

                            // The same clamp as the unit path: a negative or out-of-range order
                            // becomes the last order.
                            int elementOrder = internal.elementOrder;
                            if(elementOrder < 0 || elementOrder > elementManager.lastElementOrder())
                                elementOrder = elementManager.lastElementOrder();

                            // Pieces are already sorted ascending, so they keep their relative
                            // stacking when moved together.
                            elementManager.changeOrderOfElements(subElements, elementOrder);

                            // These are the target values from the record. Each piece is compared
                            // against them below.
                            Matrix transform = DrPointsBaseElement.getTransformFromModel(internal.elementModel);
                            float angleInDegrees = DrElement.checkAngleInDegreesFromModel(internal.elementModel, 0.0f);
                            float contentScale = DrElement.checkContentScaleFromModel(internal.elementModel, 1.0f);

                            IModel pmm = DrStrokeElement.getPenStyleModelFromModel(internal.elementModel);

                            DrStPenStyle optimumPenStyle;

                            // Pen style choice: first, the managed style matching the stored pen
                            // model, cloned at scale 1. If there is none, a style rebuilt from the
                            // model with its uid cleared. If the model has no pen style, it is
                            // logged and no pen style is applied.
                            if(pmm != null)
                            {
                                optimumPenStyle = (DrStPenStyle)context().styleManager().getStyleByModel(pmm);
                                if(optimumPenStyle != null)
                                {
                                    optimumPenStyle = optimumPenStyle.cloneWithScale(1.0f, optimumPenStyle.model());
                                }
                                else if(optimumPenStyle == null)
                                {
                                    optimumPenStyle = (DrStPenStyle)DrStStyle.restoreStyleFromModel(pmm);
                                    if(optimumPenStyle != null)
                                    {
                                        optimumPenStyle.setUid(null);
                                    }
                                    else
                                    {
                                        DrUtLogger.error(3, null);
                                    }
                                }
                            }
                            else
                            {
                                optimumPenStyle = null;
                                DrUtLogger.error(4, DrUtIdGenerator.stringFromId(internal.elementId));
                            }

                            // With pieces P1, P2, P3 in ascending order, an ADD record collects
                            // replacements as [P1, P2, P3], while a REMOVE record collects them as
                            // [P3, P2, P1].
                            boolean appendInternals = true;
                            if(internal.executionType == DrExecutionType.REMOVE)
                                appendInternals = false;

                            // Each piece is adjusted, restyled, regrouped and, when regenerating,
                            // snapshotted into a replacement record.
                            for(DrElement subElement : subElements)
                            {
                                DrStrokeElement element2 = (DrStrokeElement)subElement;
                                if(element2 == null)
                                {
                                    DrUtLogger.error(5, null);
                                    continue;
                                }

                                // A piece is changed only when its transform, angle or content
                                // scale differs from the record's. The delta is its inverse
                                // transform followed by the target, the normalised angle
                                // difference, and the scale ratio; for example, a target scale of
                                // 2 on a piece at 4 gives 0.5.
                                if(DrUtMathUtility.checkEquality(transform, element2.transform(), 5) == false ||
                                        DrUtMathUtility.checkEquality(angleInDegrees, element2.angleInDegrees(), 5) == false ||
                                        DrUtMathUtility.checkEquality(contentScale, element2.contentScale(), 5) == false)
                                {
                                    Matrix tempTransform = IOSUtil.CGAffineTransformConcat(element2.inversion(), transform);
                                    float deltaAngleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees - element2.angleInDegrees());
                                    float deltaContentScale = contentScale / element2.contentScale();
                                    element2.applyVariationWithTransform(tempTransform, deltaAngleInDegrees, deltaContentScale);
                                }

                                if(optimumPenStyle != null)
                                {
                                    // A different returned element means the style change needed a
                                    // new element. The new one replaces the piece at the same
                                    // manager order and in the same selection slot, and the old
                                    // one is destroyed.
                                    DrStrokeElement optimumElement = DrStrokeElement.changePenStyleOfStrokeElement(element2, optimumPenStyle);
                                    if(optimumElement != element2)
                                    {
                                        int order = elementManager.getOrderOfElement(element2);
                                        elementManager.removeElement(element2);
                                        elementManager.addElement(optimumElement, order);

                                        // 選択サークル更新
                                        DrSelection selection = selectionManager.getSelectionContainsElement(element2);
                                        if(selection != null)
                                        {
                                            order = selection.getOrderOfElement(element2);
                                            if(order >= 0)
                                            {
                                                selection.removeElementAtOrder(order);
                                                selection.addElement(optimumElement, order);
                                            }
                                            else
                                            {
                                                // 不正系
                                                DrUtLogger.error(6, null);
                                                selection.addElement(optimumElement); // とりあえず
                                            }
                                        }

                                        element2.destroy();
                                        element2 = optimumElement;
                                    }
                                }

                                // The record's groups are applied to every piece, using the
                                // piece's own uid rather than the record's id.
                                if(internal.groups != null)
                                {
                                    for(DrUtId groupId : internal.groups)
                                    {
                                        groupManager.addMember(element2.uid(), groupId);
                                    }
                                }

                                // The replacement snapshots the piece as it now stands, after
                                // adjustment and restyling: its id, model, groups, range and base
                                // stroke.
                                if(regenerateModel)
                                {
                                    DrAddRemoveInternal replacement = new DrAddRemoveInternal();

                                    // A new child model of the internal type is created for the
                                    // replacement and filled by saveToModel just below.
                                    replacement.model = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, internal.model);
                                    replacement.executionType = internal.executionType;

                                    replacement.element = element2;
                                    replacement.elementId = element2.uid();
                                    replacement.elementModel = element2.model();

                                    Set<DrUtId> groups = groupManager.getGroupsContainingMember(element2.uid(), false, false);
                                    replacement.groups = new ArrayList<DrUtId>(groups);

                                    replacement.strokeStartIndex = element2.startIndex();
                                    replacement.strokeEndIndex = element2.endIndex();
                                    replacement.baseStrokeId = element2.baseStrokeId();

                                    replacement.saveToModel(replacement.model);

                                    // The REMOVE branch inserts at the front, which reverses the
                                    // piece order as traced above.
                                    if(appendInternals)
                                        replacements.add(replacement);
                                    else
                                        replacements.add(0, replacement);
                                }

                                DrSelection selection = selectionManager.getSelectionContainsElement(element2);
                                if(selection != null)
                                    m_selectionMap.put(selection.uid(), selection);
                            }

                            if(regenerateModel)
                            {
                                // Replacement orders run consecutively from the current order of
                                // the first piece. For example, a first order of 4 with three
                                // replacements gives 4, 5 and 6.
                                int startOrder = elementManager.getOrderOfElement(subElements.get(0));
                                int replacementCount = replacements.size();
                                for(int ii = 0; ii < replacementCount; ++ii)
                                {
                                    replacements.get(ii).elementOrder = startOrder + ii;
                                }

                                m_replacementMap.put(internal.elementId, replacements);
                            }

                            setModifiedModel(true);
                            setModifiedCanvas(true);

                            // Marking the stroke as handled skips the plain restore below.
                            strokeReverted = true;
                        }
                    }
                }

                // Plain restore: the element is rebuilt from the stored model at the record's
                // order, and its recorded groups are re-added under the record's id.
                if(strokeReverted == false)
                {
                    // 通常の復元
                    elementManager.addElement(DrElement.restoreElementFromModel(internal.elementModel, context(), null), internal.elementOrder);

                    if(internal.groups != null)
                    {
                        for(DrUtId groupId : internal.groups)
                        {
                            groupManager.addMember(internal.elementId, groupId);
                        }
                    }

                    if(m_addedElementIds != null)
                        m_addedElementIds.add(internal.elementId);

                    setModifiedModel(true);
                    setModifiedCanvas(true);
                }
            }
        }
    }

    private void removeElementWithInternal(final DrAddRemoveInternal internal, boolean normalExecution, boolean regenerateModel)
    {
        // Removes one record's element. It first refreshes the record with the element's current
        // model, order and groups, so that a later add restores what was actually removed.
        DrElementManager elementManager = context().elementManager();
        DrGrGroupManager groupManager = context().groupManager();
        DrSelectionManager selectionManager = context().selectionManager();

        // Without an id there is nothing to find. Records queued by addElement get their id only
        // when first added, so they can be removed only after that.
        if(internal.elementId == null)
        {
            DrUtLogger.error(0, null);
            return;
        }

        // When the collaboration check fails, the record has no effect.
        if(checkWhetherExecuteInternal(internal, false) == false)
        {
        }
        else
        {
            DrElement element = elementManager.getElementById(internal.elementId);
            if(element != null)
            {
                // エレメントが存在する

                boolean modelChanged = (DrAcModel.equals(element.model(), internal.elementModel) == false);
                // The record adopts the live model, so a later add rebuilds the element as it was
                // at removal time rather than as it was queued.
                if(modelChanged)
                    internal.elementModel = element.model();

                // The current order replaces the recorded one, so a later add puts the element
                // back where it was.
                boolean orderChanged = (elementManager.getOrderOfElement(element) != internal.elementOrder);
                if(orderChanged)
                    internal.elementOrder = elementManager.getOrderOfElement(element);

                boolean groupsChanged = false;

                // Groups count as unchanged only when the sizes match and every recorded group is
                // still present. For example, recorded {g1, g2} against current {g2, g1} is
                // unchanged, while recorded {g1} against current {g1, g2} is changed.
                Set<DrUtId> groups = groupManager.getGroupsContainingMember(element.uid(), false, false);
                if(groups != null)
                {
                    if(internal.groups != null && groups.size() == internal.groups.size())
                    {
                        for(DrUtId groupId : internal.groups)
                        {
                            if(groups.contains(groupId) == false)
                            {
                                groupsChanged = true;
                                break;
                            }
                        }
                    }
                    else
                        groupsChanged = true;
                }
                else if(internal.groups != null)
                    groupsChanged = true;

                if(groupsChanged)
                    internal.groups = (groups != null ? new ArrayList<DrUtId>(groups) : null);

                // The refreshed values are written into the record's child model only when
                // regenerating. Otherwise they live in memory until the next saveToModel_.
                if(regenerateModel)
                {
                    if(modelChanged)
                        internal.saveElementModelToModel(internal.model);

                    if(orderChanged)
                        internal.saveElementOrderToModel(internal.model);

                    if(groupsChanged)
                        internal.saveGroupsToModel(internal.model);
                }

                // Memberships are dropped before removal. The record keeps the group list so a
                // later add can restore it.
                if(internal.groups != null && internal.groups.size() > 0)
                    groupManager.removeMember(element.uid());

                // 選択サークル更新
                DrSelection selection = selectionManager.getSelectionContainsElement(element);
                if(selection != null)
                {
                    selection.removeElement(element);
                    m_selectionMap.put(selection.uid(), selection);
                }

                // Order matters here: the element leaves its selection first, then the manager,
                // and only then is it destroyed.
                elementManager.removeElement(element);

                if(m_removedElementIds != null)
                    m_removedElementIds.add(element.uid());

                element.destroy();
                // Clearing the live reference sends later adds of this record down the model-based
                // path.
                internal.element = null;

                setModifiedModel(true);
                setModifiedCanvas(true);
            }
            else
            {
                // エレメントが存在しない場合、ストロークの分割片があれば削除する
                boolean strokeRemoved = false;

                // The element is gone, but its stroke may have been split into pieces, which are
                // then removed instead.
                DrInIntervalManager intervalManager = context().intervalManager();

                List<DrUtId> subStrokeIds = null;

                // The same lookup as the add path. If the base stroke or a covering interval
                // exists, nothing is removed; otherwise the pieces inside the range are collected.
                if(internal.baseStrokeId != null)
                {
                    if(elementManager.getElementById(internal.baseStrokeId) != null)
                    {
                        // すでにベースストロークエレメントが存在していた
                        strokeRemoved = true;
                    }
                    else
                    {
                        // ベースストロークエレメントの存在チェック
                        if(intervalManager.getIntervalContainingInterval(internal.strokeStartIndex,
                                internal.strokeEndIndex, internal.baseStrokeId) != null)
                        {
                            strokeRemoved = true;
                        }
                    }

                    if(strokeRemoved == false)
                        subStrokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex, internal.strokeEndIndex, internal.baseStrokeId);
                }
                else
                {
                    // A record without a base stroke id is a whole stroke, and its pieces are the
                    // intervals grouped under its own id.
                    subStrokeIds = intervalManager.getIntervalsInGroup(internal.elementId);
                }

                // Each piece is snapshotted into a replacement record when regenerating, then
                // taken out of its groups, its selection and the manager, and destroyed.
                if(strokeRemoved == false && subStrokeIds != null && subStrokeIds.size() > 0)
                {
                    // ストローク削除
                    List<Integer> subElementOrders = elementManager.getSortedElementOrdersByAscending(false, new HashSet<DrUtId>(subStrokeIds));

                    ArrayList<DrAddRemoveInternal> replacements = null;
                    if(regenerateModel)
                        replacements = new ArrayList<DrAddRemoveInternal>(subElementOrders.size());

                    // Mirrors the add path: REMOVE records append, while ADD records, which are
                    // removing during a backward pass, insert at the front.
                    boolean appendInternals = true;
                    if(internal.executionType == DrExecutionType.ADD)
                        appendInternals = false;

                    // The piece is looked up by its order each time, in the order the manager
                    // returned the orders.
                    for(int elementOrder : subElementOrders)
                    {
                        DrStrokeElement strokeElement = (DrStrokeElement)elementManager.getElementByOrder(elementOrder);
                        if(strokeElement == null)
                        {
                            // 不正系
                            DrUtLogger.error(1, null);
                            continue;
                        }

                        if(regenerateModel)
                        {
                            DrAddRemoveInternal replacement = new DrAddRemoveInternal();

                            replacement.model = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, internal.model);
                            replacement.executionType = internal.executionType;

                            replacement.element = strokeElement;
                            replacement.elementId = strokeElement.uid();
                            replacement.elementModel = strokeElement.model();
                            replacement.elementOrder = elementOrder;

                            Set<DrUtId> groups = groupManager.getGroupsContainingMember(strokeElement.uid(), false, false);
                            replacement.groups = new ArrayList<DrUtId>(groups);

                            replacement.strokeStartIndex = strokeElement.startIndex();
                            replacement.strokeEndIndex = strokeElement.endIndex();
                            replacement.baseStrokeId = strokeElement.baseStrokeId();

                            replacement.saveToModel(replacement.model);

                            if(appendInternals)
                                replacements.add(replacement);
                            else
                                replacements.add(0, replacement);
                        }

                        // All group memberships of the piece are dropped, whether or not the
                        // record lists groups.
                        groupManager.removeMember(strokeElement.uid());

                        // 選択サークル更新
                        DrSelection selection = selectionManager.getSelectionContainsElement(strokeElement);
                        if(selection != null)
                        {
                            selection.removeElement(strokeElement);
                            m_selectionMap.put(selection.uid(), selection);
                        }

                        elementManager.removeElement(strokeElement);

                        if(m_removedElementIds != null)
                            m_removedElementIds.add(strokeElement.uid());

                        strokeElement.destroy();

                        setModifiedModel(true);
                        setModifiedCanvas(true);
                    }

                    // The original record is later replaced by these per-piece records in the
                    // rebuilt list and model.
                    if(regenerateModel)
                        m_replacementMap.put(internal.elementId, replacements);
                }
            }
        }
    }

    private boolean checkWhetherExecuteInternal(final DrAddRemoveInternal internal, boolean normalExecution)
    {
        // Decides whether a record is applied, based on collaboration ids. As a side effect it
        // clears the stored ids it has consumed.
        boolean executed = true;

        DrUtId collaborationId = collaborationId();
        // Without a collaboration id, every record is applied and no stored id is touched.
        if(collaborationId == null)
            return true;

        boolean removeElement = true;

        // Stroke records are those with a non-negative start index. Their erase target is the base
        // stroke when recorded, otherwise the element itself.
        boolean removeStroke = (internal.strokeStartIndex >= 0.0);

        DrUtId elementId = internal.elementId;
        DrUtId strokeId = (removeStroke ? (internal.baseStrokeId != null ? internal.baseStrokeId : elementId) : null);

        DrCommandManager commandManager = context().commandManager();
        // On this path removeElement stays true, so the element's stored add/remove id is cleared
        // below even though the record is applied.
        if(bySelf() == false || commandManager.checkCurrentCollaborationId(collaborationId) == false)
        {
            // 外部からの更新時、必ず実行する
        }
        else
        {
            // 自分の更新時、更新処理を共有した相手より遅ければ実行する

            DrUtId latestCollaborationId = commandManager.getLatestCollaborationIdOfTarget(elementId, DrDirectionType.ADD_REMOVE);

            // For the device's own action, the count is compared with the latest id a peer
            // recorded on the element. An equal count skips the record and clears the id. A lower
            // count skips it and keeps the id. A higher count logs and applies it. With no stored
            // id, the record is applied and nothing is cleared.
            removeElement = false;

            if(latestCollaborationId != null)
            {
                // For example, own count 3 against latest 3 skips and clears; own 2 against latest
                // 3 skips and keeps; own 4 against latest 3 applies.
                if(collaborationId.count() <= latestCollaborationId.count())
                {
                    // 相手より先だったのでエレメント削除状態
                    removeElement = (collaborationId.count() == latestCollaborationId.count() ? true : false);
                    executed = false;
                }
                else
                {
                    // 異常系（状態不明）
                    DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
                    executed = true;
                }
            }

            if(removeStroke)
            {
                DrUtId latestEraseCollaborationId = commandManager.getLatestCollaborationIdOfTarget(strokeId, DrDirectionType.ERASE);

                // The stroke's erase id is judged the same way and can override the element
                // result. An equal or higher erase count leaves executed false.
                removeStroke = false;

                if(latestEraseCollaborationId != null)
                {
                    if(collaborationId.count() <= latestEraseCollaborationId.count())
                    {
                        // 相手より先だったのでストローク削除状態
                        removeStroke = (collaborationId.count() == latestEraseCollaborationId.count() ? true : false);
                        executed = false;
                    }
                    else
                    {
                        // 異常系（状態不明）
                        DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
                        executed = true;
                    }
                }
                else
                {
                    // With no stored erase id, the record is applied even if the element check
                    // above had chosen to skip it.
                    executed = true;
                }
            }
        }

        // Clearing the consumed ids keeps a later comparison from matching the same peer action
        // again.
        if(removeElement)
        {
            commandManager.setLatestCollaborationIdOfTarget(elementId, DrDirectionType.ADD_REMOVE, null);
        }

        if(removeStroke)
        {
            commandManager.setLatestCollaborationIdOfTarget(strokeId, DrDirectionType.ERASE, null);
        }

        // True means the caller applies the record.
        return executed;
    }

    // #########################################################
    // DrAddRemoveInternal
    // #########################################################
    private static class DrAddRemoveInternal
    {
        /**
         * The child model this record was read from, or the one created for a replacement.
         * saveToModel_ does not set it, so records queued by addElement or removeElement keep it
         * null.
         */
        IModel model;

        /**
         * Defaults to ADD, matching the reading of a child without the execution-type key.
         */
        DrExecutionType executionType = DrExecutionType.ADD;

        DrUtId elementId;
        IModel elementModel;
        /**
         * -1 means no fixed order. It is never written to a model.
         */
        int elementOrder = -1;
        List<DrUtId> groups;

        /**
         * The live element while this direction holds it. It is cleared when removal destroys the
         * element.
         */
        DrElement element;

        /**
         * -1 in both indices marks a record that is not a stroke piece. Only a non-negative start
         * index turns on the stroke handling.
         */
        double strokeStartIndex = -1.0;
        double strokeEndIndex = -1.0;
        DrUtId baseStrokeId;

        /**
         * Missing properties keep their defaults. Group strings that do not parse to an id are
         * logged and dropped. The live element stays null, so adds rebuild the element from
         * elementModel.
         */
        void restoreFromModel(IModel model)
        {
            this.model = model;

            this.executionType = getExecutionTypeFromModel(model);

            this.elementId = getElementIdFromModel(model);
            this.elementModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
            // The current value, -1, serves as the default when the child has no order.
            this.elementOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, this.elementOrder, model);

            List<String> groupStrings = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_GROUPS, model);
            // An empty or absent group list leaves groups null.
            if(groupStrings != null && groupStrings.size() > 0)
            {
                ArrayList<DrUtId> groups = new ArrayList<DrUtId>(groupStrings.size());

                for(String groupString : groupStrings)
                {
                    DrUtId groupId = DrUtIdGenerator.idFromString(groupString);
                    if(groupId != null)
                        groups.add(groupId);
                    else
                        DrUtLogger.error(0, groupString);
                }

                this.groups = groups;
            }

            this.strokeStartIndex = getStrokeStartIndexFromModel(model);
            this.strokeEndIndex = getStrokeEndIndexFromModel(model);

            this.baseStrokeId = getBaseStrokeIdFromModel(model);
        }

        /**
         * Writes every property, and removes those still at their default. A reused child model
         * therefore carries no stale values.
         */
        void saveToModel(IModel model)
        {
            saveExecutionTypeToModel(model);

            saveElementIdToModel(model);
            saveElementModelToModel(model);
            saveElementOrderToModel(model);
            saveGroupsToModel(model);

            saveStrokeStartIndexToModel(model);
            saveStrokeEndIndexToModel(model);
            saveBaseStrokeIdToModel(model);
        }

        /**
         * ADD is represented by the absence of the key.
         */
        void saveExecutionTypeToModel(IModel model)
        {
            if(this.executionType == DrExecutionType.REMOVE)
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, model);
        }

        void saveElementIdToModel(IModel model)
        {
            if(this.elementId != null)
                DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, this.elementId, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
        }

        void saveElementModelToModel(IModel model)
        {
            if(this.elementModel != null)
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, this.elementModel, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
        }

        /**
         * Negative orders are removed rather than stored.
         */
        void saveElementOrderToModel(IModel model)
        {
            if(this.elementOrder >= 0)
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, this.elementOrder, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, model);
        }

        void saveGroupsToModel(IModel model)
        {
            // Ids that cannot be turned into strings are logged and skipped. An empty or null list
            // removes the key altogether.
            if(this.groups != null && this.groups.size() > 0)
            {
                ArrayList<String> groupStrings = new ArrayList<String>(this.groups.size());

                for(DrUtId groupId : this.groups)
                {
                    String groupString = DrUtIdGenerator.stringFromId(groupId);
                    // Only convertible ids reach the stored array, so it can be shorter than
                    // groups.
                    if(groupString != null)
                        groupStrings.add(groupString);
                    else
                    {
                        // Unexpected case
                        DrUtLogger.error(0, null);
                    }
                }

                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_GROUPS, groupStrings, model);
            }
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUPS, model);
        }

        /**
         * A start index of -1 removes the key, which is what makes a read-back record non-stroke.
         */
        void saveStrokeStartIndexToModel(IModel model)
        {
            if(this.strokeStartIndex >= 0.0)
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, this.strokeStartIndex, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
        }

        void saveStrokeEndIndexToModel(IModel model)
        {
            if(this.strokeEndIndex >= 0.0)
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, this.strokeEndIndex, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
        }

        void saveBaseStrokeIdToModel(IModel model)
        {
            if(this.baseStrokeId != null)
                DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, this.baseStrokeId, model);
            else
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
        }

        /**
         * These static getters read a single child property without building a record. The send
         * hooks use them to inspect children in place.
         */
        static DrExecutionType getExecutionTypeFromModel(IModel model)
        {
            // A child without the execution-type key reads as ADD.
            return DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, model);
        }

        static DrUtId getElementIdFromModel(IModel model)
        {
            return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
        }

        static double getStrokeStartIndexFromModel(IModel model)
        {
            return DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, -1.0, model);
        }

        static double getStrokeEndIndexFromModel(IModel model)
        {
            return DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, -1.0, model);
        }

        static DrUtId getBaseStrokeIdFromModel(IModel model)
        {
            return DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
        }
    }
}
