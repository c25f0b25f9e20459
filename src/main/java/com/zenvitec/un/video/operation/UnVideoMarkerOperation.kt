/*
 * Adds, moves or removes one marker on a video unit through its markerManager. The record holds
 * the subtype's int value, the marker ID and a time. inversion maps Add to Remove and Remove to
 * Add, and a Move to another Move back to the marker's current time. An unknown subtype yields an
 * empty inversion and skips performing.
 */
package com.zenvitec.un.video.operation

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.df.model.IModel
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.un.video.UnVideoUnit

class UnVideoMarkerOperation : UnVideoOperation {
   companion object {
      const val TYPE = "marker"
      const val KEY_SUBTYPE = "subtype"
      const val KEY_ID = "ID"
      const val KEY_TIME = "time"
   }

   enum class Subtype(val value: Int) {
      Add(0),
      Move(1),
      Remove(2),
      /**
       * Error stands for a missing or unknown subtype value, and both inversion and perform give
       * up on it.
       */
      Error(-1);
      companion object {
         /**
          * Scans the values in order, so fromValue(5) returns null and callers map that to Error.
          */
         fun fromValue(v: Int) : Subtype? {
            values().forEach {
               if (v == it.value) {
                  return it
               }
            }
            return null
         }
      }
   }

   constructor(target: UnVideoUnit, record: OperationRecord?, traits: OperationTraits, model: IModel?) : super(target, record, traits, model)
   constructor(target: UnVideoUnit, subtype: Subtype, id: String, time: Double) : this(target, null, OperationTraits.none, null) {
      record = OperationRecord(hashMapOf<String, Any?>(
         KEY_SUBTYPE to subtype.value,
         KEY_ID to id,
         KEY_TIME to time
      ))
   }

   override val inversion: OperationRecord get() {
      val dic = record?.dic
      if (null == dic) {
         CmLog.error("UnVideoMarkerOperation.Inversion: invalid record")
         return OperationRecord.empty
      }
      // A missing subtype converts to -1, which matches Error.
      val subtype = Subtype.fromValue(CmUtils.toInt(dic[KEY_SUBTYPE], -1)) ?: Subtype.Error
      val id = CmUtils.toString(dic[KEY_ID])
      var time : Any? = dic[KEY_TIME]
      val inversionSubtype: Subtype
      when (subtype) {
         Subtype.Add -> {
            inversionSubtype = Subtype.Remove
         }
         Subtype.Move -> {
            inversionSubtype = Subtype.Move
            // The inverse takes the marker's current time, so inversion must be read before
            // performing. For example, a marker at 2.0 moved to 5.0 inverts to a Move back to 2.0,
            // and if no marker has this ID the recorded time is kept.
            val marker = target.markerManager.get(id)
            if (null != marker) {
               time = marker.time
            }
         }
         Subtype.Remove -> {
            // The inverse Add reuses the recorded time, and performing an Add skips the manager
            // call when the time is null.
            inversionSubtype = Subtype.Add
         }
         else -> return OperationRecord.empty
      }
      return OperationRecord(hashMapOf<String, Any?>(
         KEY_SUBTYPE to inversionSubtype.value,
         KEY_ID to id,
         KEY_TIME to time
      ))
   }
   override val type
      get() = TYPE
   override fun performWithObserver(observer: INsDirectionObserver?) {
      val dic = record?.dic
      if (null == dic) {
         CmLog.error("UnVideoMarkerOperation.performWithObserver: invalid record")
         return
      }
      val subtype = Subtype.fromValue(CmUtils.toInt(dic[KEY_SUBTYPE], -1)) ?: Subtype.Error
      val id = CmUtils.toString(dic[KEY_ID])
      val time = dic[KEY_TIME]
      val manager = target.markerManager
      when (subtype) {
         Subtype.Add -> {
            // When the time is null nothing is added, yet the observer calls below still run.
            if (null != time) {
               manager.performAddMarker(id, CmUtils.toDouble(time))
            }
         }
         Subtype.Move -> {
            if (null != time) {
               manager.performMoveMarker(id, CmUtils.toDouble(time))
            }

         }
         Subtype.Remove -> {
            manager.performRemoveMarker(id)
         }
         else -> return
      }
      observer?.documentModified()
      observer?.pageContentsChanged(target.pageController)
   }
}
