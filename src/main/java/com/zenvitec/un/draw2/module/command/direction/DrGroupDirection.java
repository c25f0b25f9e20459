/*
 * Records a batch of group-creation and group-removal steps and applies them to the group manager
 * either forward or backward, so the same object serves as its own undo. addGroupWithElements and
 * removeGroup queue DrGroupInternal entries before execution. executeAndCreateReverseDirection_
 * runs them in stored order for REGISTER, REDO and NORMAL, and in reverse order with ADD and
 * REMOVE swapped for UNDO and REVERSE, then refreshes the selections gathered in m_selectionMap.
 * Each entry keeps a member snapshot (element id plus stroke range) used to rebuild a removed
 * group; it is mirrored into a child model when bound to one. saveToModel_ and restoreFromModel_
 * write and read one child model per entry, and beforeSendModel must run before afterSendModel,
 * which reattaches the member models beforeSendModel detached.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * グループ管理コマンド.
 * <p>グループの管理コマンドは、2種類のexecutionTypeを持つ.
 * <ul>
 * <li>ADD - グループ追加.</li>
 * <li>REMOVE - グループ削除.</li>
 * </ul></p>
 */
public class DrGroupDirection extends DrDirection
{
    // Private Consts.
    // Modelに対するプロパティ.
    private static final String MODEL_TYPE_INTERNAL = "i";   // DrGroupInternalのモデルタイプ.
    /**
     * The execution type is written only for REMOVE; for ADD the key is deleted, and readers
     * default a missing key to ADD, so absence means ADD.
     */
    private static final String MODEL_PROPERTY_EXECUTION_TYPE = "t";   // DrGroupInternalのexecutionType.
    private static final String MODEL_PROPERTY_GROUP_ID = "g";   // DrGroupInternalのgroupId.
    private static final String MODEL_PROPERTY_MEMBERS = "m";   // DrGroupInternalのメンバー.
    /**
     * Written into the top model only by beforeSendModel when running backward, and deleted again
     * by afterSendModel; restoreFromModel_ treats a missing key as NORMAL.
     */
    private static final String MODEL_PROPERTY_RESTORE_TYPE = "r";   // 直接、このコマンドを復元するときのコマンド順序.

    /** Private Enum to restore. */
    private enum DrRestoreType
    {
        /**
         * NORMAL reads child entries first to last as stored; REVERSE reads them last to first and
         * swaps each entry's ADD and REMOVE.
         */
        NORMAL,   // 保存された順番.
        REVERSE   // 保存された逆順.
    };

    /** Private Enum to execution type. */
    private enum DrExecutionType
    {
        ADD,      // グループ追加.
        REMOVE    // グループ削除.
    };

    /** Private Group Member. */
    private static class DrGroupMember
    {
        public DrUtId uid;                  // メンバーUID.
        /**
         * A negative start or end means the member is not a stroke part; getProperties then
         * serializes it as an empty list.
         */
        public double strokeStartIndex = -1.0;     // 始点ストローク内での部分の開始点.
        public double strokeEndIndex = -1.0;       // 始点ストローク内での部分の終了点.
        /**
         * Stays null for a whole stroke or a non-stroke element; only the three-value form of the
         * properties list carries it.
         */
        public DrUtId baseStrokeId;                // 始点ストローク内での部分の場合には始点ストロークID.

        // Helper
        void setProperties(List<?> properties)
        {
            // Decodes the array stored per member: empty or null clears the stroke range, two
            // values give start and end, three add the base stroke id as a string, and any other
            // length is logged and treated as no range.
            if (properties == null || properties.size() == 0) {
                this.strokeStartIndex = -1.0;
                this.strokeEndIndex = -1.0;
                this.baseStrokeId = null;
                return;
            }

            switch (properties.size()) {
                // The two-value form leaves baseStrokeId as it was, which is null on a freshly
                // created member.
                case 2:
                    this.strokeStartIndex = CmUtils.toDouble(properties.get(0), -1.0);
                    this.strokeEndIndex = CmUtils.toDouble(properties.get(1), -1.0);
                    break;
                case 3:
                    this.strokeStartIndex = CmUtils.toDouble(properties.get(0), -1.0);
                    this.strokeEndIndex = CmUtils.toDouble(properties.get(1), -1.0);
                    String s = CmUtils.toString(properties.get(2));
                    this.baseStrokeId = DrUtIdGenerator.idFromString(s);
                    break;
                default:
                    DrUtLogger.error(0, null);
                    this.strokeStartIndex = -1.0;
                    this.strokeEndIndex = -1.0;
                    this.baseStrokeId = null;
                    return;
            }
        }

        /**
         * Inverse of setProperties: an empty list when the range is unset, otherwise [start, end]
         * or [start, end, base id string], e.g. start 0.0 and end 12.5 with no base id give a
         * two-element list.
         */
        List<Object> getProperties()
        {
            if (this.strokeStartIndex < 0.0 || this.strokeEndIndex < 0.0) {
                return new ArrayList<>();
            }
            if (this.baseStrokeId != null) {
                return IOSUtil.listWithObjects(new Object[]{this.strokeStartIndex, this.strokeEndIndex, DrUtIdGenerator.stringFromId(this.baseStrokeId)});
            }
            else {
                return IOSUtil.listWithObjects(new Object[]{this.strokeStartIndex, this.strokeEndIndex});
            }
        }
    };

    /** Private Group Internal. */
    private static class DrGroupInternal
    {
        /**
         * For ADD this id is created by the group manager when the step is queued; for REMOVE it
         * names a group that existed at queue time.
         */
        public DrUtId groupId = null;
        /**
         * Set only for entries queued through addGroupWithElements; entries restored from a model
         * leave it null, which sends addGroupWithInternal down the member-snapshot path instead.
         */
        public List<DrElement> elements = null;     // 新規グループの対象エレメント.

        // -----------------------------------------------------------------------------
        // Private
        // Member
        HashMap<DrUtId, DrGroupMember> m_memberMap = new HashMap<>();
        // Model
        public IModel model = null;
        // Execution Type
        public DrExecutionType executionType = DrExecutionType.ADD;

        // Helper
        int memberCount() { return m_memberMap.size(); }
        /**
         * Keyed by element uid, so adding a member with an existing uid replaces the earlier
         * snapshot; the change is also written into the bound model, if any.
         */
        void addMember(DrGroupMember member)
        {
            m_memberMap.put(member.uid, member);
            if(model != null) {
                saveMemberToModel(model, member);
            }
        }
        void removeMemberWithId(DrUtId _id)
        {
            // Unknown ids are ignored, so the bound model is touched only for members actually
            // held.
            if(m_memberMap.get(_id) == null)
                return;
            if(model != null) {
                removeMemberFromModel(model, _id);
            }
            m_memberMap.remove(_id);
        }
        /**
         * Drops the whole members child model from the bound model, not just its entries.
         */
        void removeAllMembers()
        {
            if(model != null) {
                removeAllMembersFromModel(model);
            }
            m_memberMap.clear();
        }
        DrGroupMember getMemberWithId(DrUtId _id) { return m_memberMap.get(_id); }
        Collection<DrGroupMember> getAllMembers() { return m_memberMap.values(); }
        boolean checkMemberWithId(DrUtId _id) { return m_memberMap.get(_id) != null; }
        /**
         * Binds this entry to the given model so later member edits write through to it; member
         * entries whose value is not an array or whose key is not a parsable id are skipped.
         */
        void restoreFromModel(IModel model)
        {
            this.model = model;
            // ExecutionType
            this.executionType = DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, model);
            // GroupId
            this.groupId = DrAcModel.idForName(MODEL_PROPERTY_GROUP_ID, model);
            // Members
            IModel m = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
            if(m == null)
                return;
            // Property names of the members model are element id strings and each value is the
            // array decoded by setProperties.
            for(String _id : DrAcModel.allPropertyNames(m)) {
                List arr = DrAcModel.arrayPropertyForName(_id, m);
                if(arr == null)
                    continue;
                DrUtId elementId = DrUtIdGenerator.idFromString(_id);
                if(elementId == null)
                    continue;
                DrGroupMember gm = new DrGroupMember();
                gm.uid = elementId;
                gm.setProperties(arr);
                m_memberMap.put(elementId, gm);
            }
        }
        /**
         * Writes all three parts into the given model without binding the entry to it.
         */
        void saveToModel(IModel model)
        {
            // ExecutionType
            saveExecutionTypeToModel(model);
            // GroupId
            saveGroupIdToModel(model);
            // Members
            saveAllMembersToModel(model);
        }
        void saveExecutionTypeToModel(IModel model)
        {
            // ADD is stored by removing the key, matching the ADD default used when reading.
            if(this.executionType == DrExecutionType.REMOVE) {
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, model);
            }
        }
        void saveGroupIdToModel(IModel model)
        {
            if(this.groupId != null) {
                DrAcModel.setIdForName(MODEL_PROPERTY_GROUP_ID, this.groupId, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUP_ID, model);
            }
        }
        /**
         * Creates the members child model on first use, then writes each member under its id
         * string, replacing any existing entry with the same key.
         */
        void saveAllMembersToModel(IModel model)
        {
            IModel m = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
            if(m == null) {
                m = DrAcModel.newModelWithType(MODEL_PROPERTY_MEMBERS, model);
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MEMBERS, m, model);
            }
            for(DrGroupMember gm : m_memberMap.values()) {
                String _id = DrUtIdGenerator.stringFromId(gm.uid);
                DrAcModel.setArrayPropertyForName(_id, gm.getProperties(), m);
            }
        }
        /**
         * Same lazy creation of the members child model as saveAllMembersToModel, but writes one
         * member only.
         */
        void saveMemberToModel(IModel model, DrGroupMember member)
        {
            IModel m = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
            if(m == null) {
                m = DrAcModel.newModelWithType(MODEL_PROPERTY_MEMBERS, model);
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MEMBERS, m, model);
            }
            String _id = DrUtIdGenerator.stringFromId(member.uid);
            DrAcModel.setArrayPropertyForName(_id, member.getProperties(), m);
        }
        void removeMemberFromModel(IModel model, DrUtId _id)
        {
            IModel m = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
            if(m == null)
                return;
            String elementIdString = DrUtIdGenerator.stringFromId(_id);
            DrAcModel.removePropertyForName(elementIdString, m);
        }
        /**
         * Detaches the members property before destroying the child model, so the parent no longer
         * refers to it.
         */
        void removeAllMembersFromModel(IModel model)
        {
            IModel m = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
            if(m == null)
                return;
            DrAcModel.removePropertyForName(MODEL_PROPERTY_MEMBERS, model);
            DrAcModel.destroy(m);
        }
    };  // DrGroupInternal.

    // -----------------------------------------------------------------------------
    // Private
    private ArrayList<DrGroupInternal> m_internals;               // 内部情報.
    /**
     * Keyed by group id string; beforeSendModel fills it with member models it detaches and
     * afterSendModel puts them back and clears it. It is created in beforeSendModel, which
     * afterSendModel relies on.
     */
    private HashMap<String, IModel> m_membersModelMap;              // モデルを送信する時に、メンバーのModelを一時的に差し替えられるように一時的に保存するMap.
    /**
     * Keyed by selection uid; filled while entries run and drained at the end of each execution.
     */
    private HashMap<DrUtId, DrSelection> m_selectionMap;            // 含まれていたグループSelection.
    /**
     * Set by restoreFromModel_ and cleared by destroy_.
     */
    private IModel m_model;

    // -----------------------------------------------------------------------------
    // Command
    /**
     * グループを作成する.
     */
    public void addGroupWithElements(List<DrElement> elements)
    {
        // Steps can only be queued before the command has run; later calls are logged and ignored.
        if (wasExecuted()) {
            DrUtLogger.error(0, null);
            return;
        }

        // A null or empty element list queues nothing.
        if (elements == null || elements.size() == 0) {
            DrUtLogger.error(1, null);
            return;
        }

        DrGroupInternal internal = new DrGroupInternal();
        internal.executionType = DrExecutionType.ADD;
        // The group is created here, when the step is queued, so the id exists before execution
        // and is reused by every later redo and undo of this entry.
        internal.groupId = context().groupManager().createGroup();
        internal.elements = elements;

        m_internals.add(internal);
    }

    /**
     * グループを削除する.
     */
    public void removeGroup(DrUtId groupId)
    {
        if (wasExecuted()) {
            DrUtLogger.error(0, null);
            return;
        }

        if (groupId == null) {
            DrUtLogger.error(1, null);
            return;
        }

        // The group must exist when the step is queued; otherwise nothing is added.
        if (!context().groupManager().checkGroup(groupId)) {
            DrUtLogger.error(2, null);
            return;
        }

        DrGroupInternal internal = new DrGroupInternal();
        internal.executionType = DrExecutionType.REMOVE;
        internal.groupId = groupId;

        m_internals.add(internal);
    }

    // -----------------------------------------------------------------------------
    // Override Methods
    protected boolean init_()
    {
        // m_membersModelMap is not created here; beforeSendModel creates it on demand.
        m_internals = new ArrayList<>();
        m_selectionMap = new HashMap<>();

        return true;
    }

    @Override
    protected DrDirectionType type_()
    {
        // Identifies this command as a group command.
        return DrDirectionType.GROUP;
    }

    @Override
    protected boolean canSave_()
    {
        // Group commands can always be saved.
        return true;
    }

    @Override
    protected boolean hasReverse_()
    {
        // This command always supplies a reverse direction.
        return true;
    }

    // execute and create reverse direction.
    // Normal : 1->2->3, Reverse : 3->2->1, Redo : 1->2->3, Undo : 3->2->1
    @Override
    protected DrDirection executeAndCreateReverseDirection_(boolean hasReverse)
    {
        // With no queued steps nothing is changed; the result follows the same rule as below: this
        // object when a reverse is wanted, otherwise null.
        if (m_internals.size() == 0) {
            return (hasReverse ? this : null);
        }

        // 第一フェーズ.
        // 今回の実行順序と処理方法.
        boolean isNormal;
        // isToUpdateMembers makes the run refresh each entry's member snapshot from the current
        // document state before or while acting on it.
        boolean isToUpdateMembers;
        // (実行順序, メンバー更新)
        // 1. REDO REGISTER : (true, true)
        // 2. NORMAL : (true, false)
        // 3. UNDO : (false, true)
        // 4. REVERSE : (false, false)
        switch (executionType()) {
            // REDO and REGISTER run forward and refresh snapshots.
            case REDO:
            case REGISTER:
                // 正順実行 + メンバーの更新.
                isNormal = true;
                isToUpdateMembers = true;
                break;

            // NORMAL runs forward and keeps snapshots as they are.
            case NORMAL:
                // 正順実行.
                isNormal = true;
                isToUpdateMembers = false;
                break;

            // REVERSE runs backward without refreshing snapshots.
            case REVERSE:
                // 逆順実行.
                // 1. ADD : メンバーを除外 / REMOVE : メンバーを取得、登録.
                isNormal = false;
                isToUpdateMembers = false;
                break;

            // UNDO runs backward and refreshes snapshots, so removing an added group first records
            // who its members are.
            case UNDO:
                // 逆順実行.
                // 1. ADD : メンバーを除外 / REMOVE : メンバーを取得、登録 + 差分処理でメンバーの更新.
                isNormal = false;
                isToUpdateMembers = true;
                break;

            // Unknown execution types change nothing.
            default:
                DrUtLogger.error(0, null);
                return (hasReverse ? this : null);
        }

        // 第二フェーズ.
        // 内部情報に応じて処理を行う.
        if (isNormal) {
            // 正順実行.
            for (DrGroupInternal internal : m_internals)
            {
                // Forward order runs each step as queued: ADD creates members, REMOVE removes the
                // group.
                switch (internal.executionType)
                {
                    case ADD:
                        addGroupWithInternal(internal, isNormal, isToUpdateMembers);
                        break;
                    case REMOVE:
                        removeGroupWithInternal(internal, isNormal, isToUpdateMembers);
                        break;
                    default:
                        DrUtLogger.error(1, null);
                        break;
                }
            }
        } else {
            // 逆順実行.
            List<DrGroupInternal> reversedList = IOSUtil.reversedList(m_internals);
            // Backward order undoes the last step first; for queued [ADD g1, REMOVE g2] it
            // restores g2 and then removes g1.
            for (DrGroupInternal internal : reversedList)
            {
                switch (internal.executionType)
                {
                    case ADD:
                        // 逆実行した場合には ADD=Remove
                        removeGroupWithInternal(internal, isNormal, isToUpdateMembers);
                        break;
                    case REMOVE:
                        // 逆実行した場合には REMOVE=Add
                        addGroupWithInternal(internal, isNormal, isToUpdateMembers);
                        break;
                    default:
                        DrUtLogger.error(2, null);
                        break;
                }
            }
        }

        // 第三フェーズ.
        // 関係するセレクションのうち、編集中でないものを更新.
        if (m_selectionMap.size() > 0) {
            // Selections that are being edited are not refreshed here.
            DrSelectionManager selectionManager = context().selectionManager();
            for(DrUtId id : m_selectionMap.keySet()) {
                DrSelection memberSelection = m_selectionMap.get(id);
                if (memberSelection.isEditing())
                    continue;
                selectionManager.updateSelection(memberSelection);
            }
            // Cleared so the next execution collects only the selections it touches.
            m_selectionMap.clear();
        }

        // The reverse direction is this same object, because the direction of each run is chosen
        // from executionType().
        return (hasReverse ? this : null);
    }

    @Override
    protected boolean restoreFromModel_(IModel model)
    {
        // Kept so the command holds on to the model it was restored from.
        m_model = model;
        boolean isNormal = false;

        // A missing restore type means the entries are read in stored order.
        DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);
        switch (restoreType) {
            case NORMAL:
                isNormal = true;
                break;

            case REVERSE:
                isNormal = false;
                break;

            // Unknown restore types make the restore fail.
            default:
                DrUtLogger.error(0, null);
                return false;
        }

        // 復元.
        IModel m = isNormal ? DrAcModel.firstChild(model) : DrAcModel.lastChild(model);
        // For REVERSE, stored [ADD g1, REMOVE g2] is read from the last child and swapped, giving
        // internals [ADD g2, REMOVE g1].
        while (m != null)
        {
            DrGroupInternal internal = new DrGroupInternal();
            // Each entry is bound to its own child model, so member changes made while running are
            // written back into it.
            internal.restoreFromModel(m);

            if (!isNormal) {
                // 逆実行.
                switch (internal.executionType)
                {
                    // Reversing swaps the two types so that a forward run of the restored list
                    // undoes the stored steps.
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

            // saveToModel()は行わない.
            m_internals.add(internal);

            // 次.
            m = isNormal ? DrAcModel.nextSibling(m) : DrAcModel.prevSibling(m);
        }

        return true;
    }

    @Override
    protected boolean saveToModel_(IModel model)
    {
        // 保存.
        for (DrGroupInternal internal : m_internals)
        {
            // One child of type "i" per entry, in entry order; the entry is not bound to this
            // child, so later snapshot changes on it are kept only in memory.
            IModel m = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
            internal.saveToModel(m);
            DrAcModel.addChild(m, model);
        }

        return true;
    }

    @Override
    protected void destroy_()
    {
        // Drops all state; the internals and maps are set to null, so the command is not usable
        // afterward.
        m_model = null;
        if(m_internals != null) {
            m_internals.clear();
            m_internals = null;
        }

        if(m_selectionMap != null) {
            m_selectionMap.clear();
            m_selectionMap = null;
        }
        if(m_membersModelMap != null) {
            m_membersModelMap.clear();
            m_membersModelMap = null;
        }
    }

    // used for sending model.
    @Override
    public void beforeSendModel(IModel model)
    {
        // Maps the execution type to a direction the same way as afterSendModel, so both treat the
        // same entries.
        super.beforeSendModel(model);

        boolean isNormal = false;
        switch (executionType())
        {
            case REGISTER:
            case REDO:
            case NORMAL:
                isNormal = true;
                break;

            case UNDO:
            case REVERSE:
                isNormal = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return;
        }

        // 復元順序を覚えておく.
        if (!isNormal)
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);

        // 一時的な保管先
        if(m_membersModelMap == null) {
            // Created on first send and reused after that.
            m_membersModelMap = new HashMap<>();
        }

        // MembersのModelのみは送信しない!

        // 保存.
        IModel m = DrAcModel.firstChild(model);
        // Members are sent only for entries that create a group in this run's direction; for
        // entries that remove a group, the members model is detached and stashed under the group
        // id.
        while (m != null)
        {
            // 実行種別を確認.
            DrExecutionType et = DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, m);
            // Forward, ADD entries keep their members; backward, REMOVE entries (which act as
            // adds) keep theirs.
            if (isNormal && et == DrExecutionType.ADD || !isNormal && et == DrExecutionType.REMOVE) {
                m = DrAcModel.nextSibling(m);
                continue;
            }

            // グループIDを取得.
            String groupIdString = DrAcModel.stringPropertyForName(MODEL_PROPERTY_GROUP_ID, m);
            // Entries without a group id cannot be matched again later, so their members stay
            // attached.
            if (groupIdString == null) {
                DrUtLogger.error(1, null);
                m = DrAcModel.nextSibling(m);
                continue;
            }

            // メンバーの保持を解除.
            IModel mm = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, m);
            // Entries with no members model have nothing to stash.
            if(mm == null) {
                m = DrAcModel.nextSibling(m);
                continue;
            }
            // Detaching before sending is what keeps the members out of the sent model;
            // afterSendModel reattaches them.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_MEMBERS, m);

            // メンバーのModelを一時的に保存.
            m_membersModelMap.put(groupIdString, mm);

            // 次へ.
            m = DrAcModel.nextSibling(m);
        }
    }

    @Override
    public void afterSendModel(IModel model)
    {
        // Must follow beforeSendModel for the same model, since it reads the map that
        // beforeSendModel created and filled.
        super.afterSendModel(model);

        boolean isNormal = false;
        switch (executionType()) {
            case REGISTER:
            case REDO:
            case NORMAL:
                isNormal = true;
                break;

            case UNDO:
            case REVERSE:
                isNormal = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return;
        }

        // 復元順序を消す.
        if (!isNormal)
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);

        // Nothing was detached, so no child needs to be visited.
        if(m_membersModelMap.size() == 0) {
            return;
        }

        // Membersのモデルをもとに戻す
        IModel m = DrAcModel.firstChild(model);
        // Each stashed members model goes back onto the child with the matching group id string;
        // children with no stashed model are left unchanged.
        while (m != null)
        {
            String groupIdString = DrAcModel.stringPropertyForName(MODEL_PROPERTY_GROUP_ID, m);
            if(groupIdString == null) {
                DrUtLogger.error(1, null);
                m = DrAcModel.nextSibling(m);
                continue;
            }

            IModel mm = m_membersModelMap.get(groupIdString);
            if(mm != null) {
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MEMBERS, mm, m);
            }

            m = DrAcModel.nextSibling(m);
        }
        // Emptied so the next send starts with no stashed models.
        m_membersModelMap.clear();
    }

    // -----------------------------------------------------------------------------
    // Private Methods
    private void addGroupWithInternal(DrGroupInternal internal, boolean isNormal, boolean isToUpdateMembers)
    {
        // ADDの正順実行、またはREMOVEの逆順実行.

        // 登録されているエレメントをチェック.
        DrElementManager em = context().elementManager();
        // Used to find intervals of a parent stroke when an inactive stroke part is grouped.
        DrInIntervalManager im = context().intervalManager();

        // Holds the single selection shared by every added member; it becomes null as soon as a
        // member has no selection or a different one, e.g. members in selections s1, s1, s2 end
        // with null, members in s1, s1 end with {s1}.
        HashSet<DrUtId> selectionIds = new HashSet<>();

        // 新規のグループ＝選択ストロークから選択されている場合.
        if (internal.elements != null)
        {
            // Path for a newly queued group: members come from the element list given to
            // addGroupWithElements.
            for (DrElement e : internal.elements)
            {
                // Active elements are recorded in the snapshot and registered in the group manager
                // directly.
                if (e.isActive()) {
                    addMemberWithElement(e, internal, internal.groupId);

                    if (selectionIds != null
                            && !checkSelectionWithElement(e, selectionIds))
                    {
                        selectionIds = null;
                    }
                } else {
                    // Only inactive strokes are mapped to other elements; other inactive elements
                    // are dropped.
                    if (e.type() != DrElementType.STROKE) {
                        // ストローク以外の非アクティブなエレメントは対象外.
                        continue;
                    }
                    // Assumes that an element whose type is STROKE is a DrStrokeElement.
                    DrStrokeElement stroke = CmUtils.as(e, DrStrokeElement.class);

                    // インターバルの親ストロークをグループ対象にする.
                    List<DrUtId> intervalIds;
                    // A stroke part with a base stroke is replaced by that base stroke when it
                    // still exists; otherwise by the interval containing its range or, failing
                    // that, by the intervals inside its range. A stroke without a base is replaced
                    // by the intervals grouped under its own uid.
                    if (stroke.baseStrokeId() != null) {
                        DrStrokeElement baseStroke = CmUtils.as(em.getElementById(stroke.baseStrokeId()), DrStrokeElement.class);
                        if (baseStroke != null)
                        {
                            addMemberWithElement(baseStroke, internal, internal.groupId);

                            if (selectionIds != null
                                    && !checkSelectionWithElement(baseStroke, selectionIds))
                            {
                                selectionIds = null;
                            }
                            continue;
                        } else {
                            // 親のストロークがインターバルされている場合の選択.
                            // ストロークを含むインターバルを取得.
                            DrUtId i_id = im.getIntervalContainingInterval(stroke.startIndex(), stroke.endIndex(), stroke.baseStrokeId());
                            // An interval that contains the range wins, and the sub-interval
                            // lookup is skipped.
                            if (i_id != null)
                            {
                                DrElement el2 = em.getElementById(i_id);
                                if (el2 != null)
                                {
                                    addMemberWithElement(el2, internal, internal.groupId);

                                    if (selectionIds != null
                                            && !checkSelectionWithElement(el2, selectionIds))
                                    {
                                        selectionIds = null;
                                    }
                                    continue;
                                } else {
                                    // The interval id is logged and the stroke adds no member.
                                    DrUtLogger.error(0, DrUtIdGenerator.stringFromId(i_id));
                                    continue;
                                }
                            }
                            // もしくはインターバルの中にあるインターバルを取得.
                            intervalIds = im.getSubIntervalsOfInterval(stroke.startIndex(), stroke.endIndex(), stroke.baseStrokeId());
                        }
                    } else {
                        // 親ストロークに所属しているインターバルを取得.
                        intervalIds = im.getIntervalsInGroup(stroke.uid());
                    }

                    // 内部のインターバルを追加.
                    if (intervalIds == null || intervalIds.size() == 0)
                        continue;

                    // Each interval found is added as a member; ids with no element are logged and
                    // skipped.
                    for (DrUtId id : intervalIds)
                    {
                        DrElement el2 = em.getElementById(id);
                        if (el2 != null)
                        {
                            addMemberWithElement(el2, internal, internal.groupId);

                            if (selectionIds != null
                                    && !checkSelectionWithElement(el2, selectionIds))
                            {
                                selectionIds = null;
                            }
                        } else {
                            DrUtLogger.error(1, DrUtIdGenerator.stringFromId(id));
                        }
                    }
                }
            }
        }
        // 保持しているメンバー情報から登録する場合.
        else
        {
            // Path for restored or re-applied entries: members are rebuilt from the snapshot; an
            // empty snapshot adds nothing.
            Collection<DrGroupMember> gms = internal.getAllMembers();
            if ((gms == null) || (gms.size() == 0))
                return;

            // Collects snapshot ids whose elements no longer exist, so they can be removed after
            // the loop.
            List<DrUtId> ls = null;
            if (isToUpdateMembers) {
                // メンバーの更新をする場合、消えているエレメントを記録.
                ls = new ArrayList<>();
            }
            // ループ内でメンバーが追加されることがあるため、コピーを走査する.
            for (DrGroupMember gm : new ArrayList<>(gms))
            {
                // Present elements are re-registered in the group only; missing ones are resolved
                // through their stored stroke range as in the element-list path.
                DrElement e = em.getElementById(gm.uid);
                // The member is gone, so the snapshot entry becomes stale and a substitute is
                // sought from its stroke range.
                if (e == null) {
                    if (isToUpdateMembers)
                        ls.add(gm.uid);

                    // A missing member with no stroke range has no substitute and is only dropped.
                    if (gm.strokeStartIndex < 0.0 || gm.strokeEndIndex < 0.0)
                        continue;

                    // インターバルの親ストロークをグループ対象にする.
                    List<DrUtId> intervalIds;
                    if (gm.baseStrokeId != null) {
                        DrStrokeElement baseStroke = CmUtils.as(em.getElementById(gm.baseStrokeId), DrStrokeElement.class);
                        if (baseStroke != null)
                        {
                            // When refreshing, the substitute also enters the snapshot; otherwise
                            // only the group manager learns of it.
                            if (isToUpdateMembers)
                                addMemberWithElement(baseStroke, internal, internal.groupId);
                            else
                                addMemberWithElement(baseStroke, null, internal.groupId);

                            if (selectionIds != null
                                    && !checkSelectionWithElement(baseStroke, selectionIds))
                            {
                                selectionIds = null;
                            }
                            continue;
                        } else {
                            // 親のストロークがインターバルされている場合の選択.
                            // ストロークを含むインターバルを取得.
                            DrUtId i_id = im.getIntervalContainingInterval(gm.strokeStartIndex, gm.strokeEndIndex, gm.baseStrokeId);
                            if (i_id != null)
                            {
                                DrElement el2 = em.getElementById(i_id);
                                if (el2 != null)
                                {
                                    if (isToUpdateMembers)
                                        addMemberWithElement(el2, internal, internal.groupId);
                                    else
                                        addMemberWithElement(el2, null, internal.groupId);

                                    if (selectionIds != null
                                            && !checkSelectionWithElement(el2, selectionIds))
                                    {
                                        selectionIds = null;
                                    }
                                    continue;
                                } else {
                                    DrUtLogger.error(2, DrUtIdGenerator.stringFromId(i_id));
                                    continue;
                                }
                            }
                            // もしくはインターバルの中にあるインターバルを取得.
                            intervalIds = im.getSubIntervalsOfInterval(gm.strokeStartIndex, gm.strokeEndIndex, gm.baseStrokeId);
                        }
                    } else {
                        // 親ストロークに所属しているインターバルを取得.
                        intervalIds = im.getIntervalsInGroup(gm.uid);
                    }

                    // 内部のインターバルを追加.
                    if (intervalIds == null || intervalIds.size() == 0)
                        continue;

                    for (DrUtId id : intervalIds)
                    {
                        DrElement el2 = em.getElementById(id);
                        if (el2 != null)
                        {
                            if (isToUpdateMembers)
                                addMemberWithElement(el2, internal, internal.groupId);
                            else
                                addMemberWithElement(el2, null, internal.groupId);

                            if (selectionIds != null
                                    && !checkSelectionWithElement(el2, selectionIds))
                            {
                                selectionIds = null;
                            }
                        } else {
                            DrUtLogger.error(3, DrUtIdGenerator.stringFromId(id));
                        }
                    }
                } else {
                    // メンバー追加.
                    addMemberWithElement(e, null, internal.groupId);

                    // The selection check covers existing members the same way as substitutes.
                    if (selectionIds != null
                            && !checkSelectionWithElement(e, selectionIds))
                    {
                        selectionIds = null;
                    }
                }
            }

            // メンバー更新がある場合、削除要素を削除.
            if (isToUpdateMembers && ls.size() > 0)
            {
                // Done after the loop so the snapshot is not changed while iterating; e.g. a
                // missing part with range 2.0 to 5.0 whose base stroke b exists leaves b in the
                // snapshot and removes the part's id.
                for (DrUtId id : ls)
                    internal.removeMemberWithId(id);
            }
        }

        // すべてのメンバーが一つのセレクションに含まれている場合、そのセレクションを記録.
        if (selectionIds != null && selectionIds.size() == 1)
        {
            // Recorded only when every member found a selection and all of them shared exactly
            // one.
            DrSelectionManager sm = context().selectionManager();
            for (DrUtId id : selectionIds)
            {
                // The selection is refreshed at the end of execution.
                DrSelection selection = sm.getSelectionById(id);
                m_selectionMap.put(id, selection);
            }
        }
    }

    /**
     * Removing a group that no longer exists does nothing and records no selections.
     */
    private void removeGroupWithInternal(DrGroupInternal internal, boolean isNormal, boolean isToUpdateMembers)
    {
        // REMOVEの正順実行、またはADDの逆順実行.

        // 登録されているグループをチェック.
        DrGrGroupManager gm = context().groupManager();
        if (!gm.checkGroup(internal.groupId))
            return;

        // メンバー更新がある場合.
        if (isToUpdateMembers)
        {
            // 登録されているグループを取得.
            DrElementManager em = context().elementManager();
            // The group's current members, compared against the snapshot so that the snapshot can
            // later rebuild the group.
            Set<DrUtId> members = gm.getMembersOfGroup(internal.groupId);

            // 内部データにメンバーがなければ現在のメンバーをすべて登録、あれば差分を反映.
            if (internal.memberCount() == 0)
            {
                // With an empty snapshot, every current member is recorded; groupId is null, so
                // the group manager is not touched.
                for(DrUtId id : members) {
                    DrElement e = em.getElementById(id);
                    if (e == null) {
                        DrUtLogger.error(0, DrUtIdGenerator.stringFromId(id));
                        continue;
                    }

                    addMemberWithElement(e, internal, null);
                }
            }
            else
            {
                // Example: snapshot {a, b} and current {b, c} give appendMembers {c} and
                // removeMembers {a}, leaving the snapshot {b, c}.
                Collection<DrGroupMember> groupMembers = internal.getAllMembers();

                // １．エレメントが増えている時は groupMembers に存在しないので、
                // membersにあり、内部データに存在しない項目について増えたエレメントに追加.
                // ２．エレメントが減っている時は members に存在しないので、
                // 内部データに存在する項目について、存在しないもののIDは内部データから削除する.
                HashSet<DrUtId> appendMembers = new HashSet<>(members);
                List<DrUtId> removeMembers = new ArrayList<>();

                // Each snapshot id is checked once: found ids are taken out of the append set,
                // missing ids are marked for removal.
                for (DrGroupMember gm2 : groupMembers)
                {
                    if (members.contains(gm2.uid))
                        appendMembers.remove(gm2.uid);
                    else
                        removeMembers.add(gm2.uid);
                }

                // エレメントの増加を反映.
                if (appendMembers.size() > 0)
                {
                    // New members are recorded in the snapshot only, not re-added to the group.
                    for(DrUtId id : appendMembers) {
                        DrElement e = em.getElementById(id);
                        if (e == null) {
                            DrUtLogger.error(1, DrUtIdGenerator.stringFromId(id));
                            continue;
                        }

                        addMemberWithElement(e, internal, null);
                    }
                }

                // エレメントの減少を反映.
                if (removeMembers.size() > 0) {
                    // Removal happens after the scan so the collection being read is not changed
                    // during the loop.
                    for (DrUtId id : removeMembers)
                        internal.removeMemberWithId(id);
                }
            }
        }

        // グループを削除.
        gm.removeGroup(internal.groupId);
        // Marks the model as modified after the group is removed.
        setModifiedModel(true);

        // グループを含むセレクションを記録.
        for (DrSelection s : context().selectionManager().getAllSelections())
        {
            // Selections that referred to the removed group are refreshed after execution; a
            // selection with no group ids is skipped.
            if (s.groupIds() != null && s.groupIds().contains(internal.groupId))
            {
                m_selectionMap.put(s.uid(), s);
            }
        }
    }

    /**
     * Two independent effects: with an entry, the element enters its snapshot unless already
     * present; with a group id, it is registered in that group and the model is marked modified.
     */
    private void addMemberWithElement(DrElement element, DrGroupInternal internal, DrUtId groupId)
    {
        if(internal != null) {
            // Internalの登録.
            if (!internal.checkMemberWithId(element.uid()))
            {
                DrGroupMember gm = new DrGroupMember();
                gm.uid = element.uid();
                // Strokes store their range and base stroke, so that a missing stroke can later be
                // mapped to a substitute.
                if (element.type() == DrElementType.STROKE)
                {
                    DrStrokeElement stroke = CmUtils.as(element, DrStrokeElement.class);
                    gm.strokeStartIndex = stroke.startIndex();
                    gm.strokeEndIndex = stroke.endIndex();
                    gm.baseStrokeId = stroke.baseStrokeId();
                }
                internal.addMember(gm);
            }
        }

        if(groupId != null) {
            // グループマネージャーに登録.
            context().groupManager().addMember(element.uid(), groupId);
            setModifiedModel(true);
        }
    }

    /**
     * The first element with a selection seeds the empty set; later elements succeed only if they
     * lie in that same selection. An element in no selection fails, which makes the caller stop
     * tracking.
     */
    private boolean checkSelectionWithElement(DrElement element, HashSet<DrUtId> selectionIds)
    {
        DrSelectionManager sm = context().selectionManager();

        // エレメントが含まれるセレクションを取得.
        DrSelection selection = sm.getSelectionContainsElement(element);
        if (selection == null)
            return false;

        // セレクションが条件に一致するか調べる.
        if (selectionIds.size() == 0) {
            // The set holds at most one id, because any later selection that differs fails instead
            // of being added.
            selectionIds.add(selection.uid());
        }
        else {
            if (!selectionIds.contains(selection.uid()))
                return false;
        }

        return true;
    }
}
