/*
 * Runs an undoable change on a video unit and keeps undo history and collaborators in step with
 * it. performWithEditContext first sets up the undo side, then runs the subclass's
 * performWithObserver under a lock. The undo side either stores an inverse in a new undo model or
 * writes it back into the undo model being replayed. After that, a change that is neither passive
 * nor received as a direction is sent to the direction manager as a dictionary holding its type
 * and record. The companion rebuilds operations from undo models or incoming directions. It looks
 * up the type string in a class map and calls a four-argument constructor by reflection.
 * Subclasses supply type, inversion and performWithObserver.
 */
package com.zenvitec.un.video.operation

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.df.controller.DfController
import com.zenvitec.df.controller.EditContext
import com.zenvitec.df.model.IModel
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.un.video.UnVideoUndoPerformer
import com.zenvitec.un.video.UnVideoUnit

/*
	An operation that affects the specified doc unit.
*/
abstract class UnVideoOperation(
        val target: UnVideoUnit,
        record: OperationRecord?, traits: OperationTraits,
        model: IModel?) {

    /**
     * Subclasses may reassign this after construction, as the thumbnail operation's secondary
     * constructor does.
     */
    var record: OperationRecord? = record
        protected set
    var traits: OperationTraits = traits
        protected set

    /**	Model of undo operation. */
    var model: IModel? = model
        protected set

    /**
     * Guards undo registration and the change itself; the direction is sent after the lock is
     * released.
     */
    protected val mLock = Any()

    /**	Perform the operation: registers undo, performs it and sends a direction if needed. */
    open fun performWithEditContext(editContext: EditContext?, observer: INsDirectionObserver?) {
        synchronized(mLock) {
            // register undo
            if (traits.valueEquals(OperationTraits.undoModelOrigin)) {
                // When the operation was rebuilt from an undo model, the state before the change
                // overwrites that model's record, so reading the model back later yields the
                // reverse operation.
                model?.let { inversion.setProperty(it, ModelDef.Prop.VIDEO_OPERATION_RECORD) }
            } else if (editContext != null) {
                // Identity comparison: only edit contexts opened by perform() carry this marker.
                val isAutogenic = editContext.extraInfo === autogenicMarker
                if (!isAutogenic) {
                    // This runs before addUndo, so the undoModel getter already sees passive and
                    // stores the passive flag, and the direction step below is skipped.
                    traits = traits.asPassive()
                }
                // The undoModel getter is evaluated here, before performWithObserver, so its
                // inversion captures the model state prior to the change.
                editContext.addUndo(undoModel, isAutogenic)
            } else {
                // With no edit context, no undo is registered and the operation becomes passive,
                // so no direction is sent.
                traits = traits.asPassive()
            }
            performWithObserver(observer)
        }

        // Example: an operation started through perform() with traits none stays non-passive and
        // is sent, while one rebuilt from a received direction has value 2 and is never sent back.
        if (!traits.passive && !traits.valueEquals(OperationTraits.directionOrigin) && target.isDirectable) {
            target.appFrame.directionManager?.let {
                // Runs only when a direction manager exists, immediately before the direction
                // dictionary is built.
                prepareForDirection()
                it.sendDirection(createDirection(),
                        target.directionHandlerID, false, true,
                        target.pageController, target.layerController())
            }
        }
    }

    abstract fun performWithObserver(observer: INsDirectionObserver?)

    /** Performs the operation inside an edit context marked as autogenic. */
    open fun perform() {
        val context = target.beginEdit(autogenicMarker)
        try {
            performWithEditContext(context, null)
        } finally {
            // Runs in finally, so the edit context is closed even when the operation throws.
            target.endEdit(context)
        }
    }

    protected open fun prepareForDirection() {
        // by default, nothing to do
    }

    protected abstract val type: String

    protected abstract val inversion: OperationRecord

    protected open val undoModel: IModel
        get() {
            // The target must also be a DfController, otherwise this cast throws
            // ClassCastException.
            val retval = UnVideoUndoPerformer.makeNewUndoModelForController(target as DfController)
            retval.setProperty(ModelDef.Prop.VIDEO_OPERATION_TYPE, type)
            inversion.setProperty(retval, ModelDef.Prop.VIDEO_OPERATION_RECORD)
            if (traits.passive) {
                retval.setProperty(ModelDef.Prop.VIDEO_OPERATION_PASSIVE, true)
            }
            return retval
        }

    protected fun createDirection(): HashMap<String, Any?> {
        val retval: HashMap<String, Any?> = HashMap()

        retval[ModelDef.Prop.VIDEO_OPERATION_TYPE] = type
        // Holds the record's dictionary, or its boolean flag when it has none; null when the
        // operation has no record.
        retval[ModelDef.Prop.VIDEO_OPERATION_RECORD] = record?.record

        return retval
    }

    //
    // INNER CLASS & INTERFACE
    //
    data class OperationTraits(val value: Int, val passive: Boolean = false) {
        fun asPassive(): OperationTraits {
            // Returns the same instance when already passive, and a copy with the same value
            // otherwise.
            return if (!passive) OperationTraits(this.value, true) else this
        }

        fun asUnPassive(): OperationTraits {
            return if (passive) OperationTraits(this.value, false) else this
        }

        fun valueEquals(dst: OperationTraits): Boolean {
            // Ignores passive, so a passive operation rebuilt from an undo model still matches
            // undoModelOrigin.
            return dst.value == this.value
        }

        companion object {
            /**
             * Origin codes: 0 for operations created locally, 1 for ones rebuilt from an undo
             * model, 2 for ones rebuilt from a received direction.
             */
            val none = OperationTraits(0)
            val undoModelOrigin = OperationTraits(1)
            val directionOrigin = OperationTraits(2)
        }
    }

    /**
     * Payload that is either a dictionary or a boolean flag; when a dictionary is present, flag is
     * false.
     */
    class OperationRecord {

        val dic: HashMap<String, Any?>?
        val flag: Boolean

        val hasDictionary: Boolean
            get() = dic != null

        val record: Any?
            get() = dic ?: flag

        constructor(dic: HashMap<String, Any?>) {
            this.dic = dic
            flag = false
        }

        constructor(flag: Boolean) {
            dic = null
            this.flag = flag
        }

        /**
         * A HashMap property becomes the dictionary through an unchecked cast; any other value is
         * turned into the flag by CmUtils.toBool.
         */
        constructor(model: IModel, name: String) {
            val record = model.getPropertyAsObject(name)
            if (record is HashMap<*, *>) {
                dic = record as HashMap<String, Any?>
                flag = false
            } else {
                dic = null
                flag = CmUtils.toBool(record)
            }
        }

        /**
         * Same rule as the model constructor, applied to one entry of a dictionary.
         */
        constructor(dic: HashMap<String, Any?>, key: String) {
            val obj = dic[key]
            if (obj is HashMap<*, *>) {
                this.dic = obj as HashMap<String, Any?>
                flag = false
            } else {
                this.dic = null
                flag = CmUtils.toBool(obj)
            }
        }

        fun letProperty(model: IModel, name: String) {
            if (hasDictionary) {
                model.setProperty(name, dic!!)
            } else {
                model.setProperty(name, flag)
            }
        }

        fun setProperty(model: IModel, name: String) {
            letProperty(model, name)
        }

        companion object {
            /**
             * Each read builds a new record with its own empty dictionary.
             */
            val empty: OperationRecord
                get() = OperationRecord(HashMap<String, Any?>())
        }

    }

    companion object {
        // operation type -> operation class
        private val classMap: HashMap<String, Class<*>> = hashMapOf(
                Pair("geometric", UnVideoGeometricOperation::class.java),
                Pair("marker", UnVideoMarkerOperation::class.java),
                Pair("muting", UnVideoMutingOperation::class.java),
                Pair(UnVideoThumbnailOperation.TYPE, UnVideoThumbnailOperation::class.java)
        )

        /**
         * Example: a map whose "type" is "thumbnail" is accepted; a map with an unmapped type, no
         * "type" key, or a non-map direction is rejected.
         */
        fun isAcceptable(direction: Any?): Boolean {
            val dic = direction as? HashMap<String, Any?> ?: return false
            val type = dic["type"] ?: return false
            return classMap.containsKey(CmUtils.toString(type))
        }

        fun operationFromUndoModel(model: IModel, target: UnVideoUnit): UnVideoOperation? {
            val type = model.getPropertyAsString(ModelDef.Prop.VIDEO_OPERATION_TYPE)
            val record = OperationRecord(model, ModelDef.Prop.VIDEO_OPERATION_RECORD)
            // Restores the passive flag saved by the undoModel getter, so a replayed passive
            // operation also skips the direction step.
            val traits = model.getPropertyAsBool(ModelDef.Prop.VIDEO_OPERATION_PASSIVE, false).let {
                if (it) OperationTraits.undoModelOrigin.asPassive() else OperationTraits.undoModelOrigin
            }
            return operationWithTarget(target, type, record, traits, model)
        }

        fun operationFromDirection(direction: Any, target: UnVideoUnit): UnVideoOperation? {
            // isAcceptable has already checked the cast and type key; the checks are repeated only
            // to obtain typed values.
            return if (!isAcceptable(direction)) null else
                try {
                    val dic = direction as? HashMap<String, Any?> ?: return null
                    val type = dic["type"] ?: return null
                    operationWithTarget(target, CmUtils.toString(type),
                            OperationRecord(dic, ModelDef.Prop.VIDEO_OPERATION_RECORD),
                            OperationTraits.directionOrigin,
                            null)
                } catch (t: Throwable) {
                    // Any failure while building the operation is logged and turns into a null
                    // result.
                    CmLog.error(t, "UnVideoOperation.operationFromDirection: invalid record.")
                    null
                }
        }

        /**
         * @param target: Target unit to be performed undo.
         * @param record: (opt) record
         * @param traits: traits of the operation
         * @param model: (opt) Undo model for future use
         */
        fun operationWithTarget(target: UnVideoUnit,
                                type: String?, record: OperationRecord,
                                traits: UnVideoOperation.OperationTraits,
                                model: IModel?): UnVideoOperation? {
            var retval: UnVideoOperation? = null
            // A null or unmapped type leaves clazz null, so the method returns null without
            // logging.
            val clazz = type?.let { classMap[type] }
            if (null != clazz) {
                try {
                    // Reflection failures, including a missing constructor or one that throws, are
                    // caught below and return null.
                    retval = clazz.getConstructor(UnVideoUnit::class.java, OperationRecord::class.java, OperationTraits::class.java, IModel::class.java)
                            .newInstance(target, record, traits, model) as UnVideoOperation
                } catch (t: Throwable) {
                    CmLog.error(t, "UnVideoOperation.operationWithTarget: cannot create operation instance.")
                }

            }
            return retval
        }

        //
        // MARK: DEFINITION OF THE MODEL
        //
        object ModelDef {
            object Prop {
                const val VIDEO_OPERATION_TYPE = "type"
                const val VIDEO_OPERATION_RECORD = "record"
                const val VIDEO_OPERATION_PASSIVE = "passive"
            }
        }

        /**
         * Object used only as an identity token in EditContext.extraInfo to mark edits opened by
         * perform().
         */
        object autogenicMarker {}
    }
}
