/*
 * Records changes to a video unit's x, y, width, height, rotation and contentScale as a
 * key-to-value dictionary. The GeometricProps constructor stores only the values that differ from
 * the unit's current ones. A null value means the property is deleted, and the constructor writes
 * null for rotation 0 or contentScale 1. inversion snapshots the current values of the recorded
 * keys, and performWithObserver writes them to the model, refreshes the sprite and notifies the
 * observer.
 */
package com.zenvitec.un.video.operation

import com.zenvitec.cm.CmUtils
import com.zenvitec.df.controller.GeometricProps
import com.zenvitec.df.model.IModel
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.un.video.UnVideoUnit

class UnVideoGeometricOperation : UnVideoOperation {
   companion object {
      const val TYPE = "geometric"
      /**
       * Both inversion and perform walk this list, so any record key not in it is ignored.
       */
      val geometricModelProperties = arrayOf("x", "y", "width", "height", "rotation", "contentScale")
   }

   constructor(target: UnVideoUnit, record: OperationRecord?, traits: OperationTraits, model: IModel?) : super(target, record, traits, model)
   /**
    * For example, a target with rotation 30 and props.rotation 0 produces dic["rotation"] = null,
    * and performing that record deletes the property.
    */
   constructor(target: UnVideoUnit, props: GeometricProps) : this(target, null, OperationTraits.none, null) {
      val dic = hashMapOf<String, Any?>()
      props.origin?.let {
         if (target.x != it.x) {
            dic["x"] = it.x
         }
         if (target.y != it.y) {
            dic["y"] = it.y
         }
      }
      props.size?.let {
         if (target.width != it.width) {
            dic["width"] = it.width
         }
         if (target.height != it.height) {
            dic["height"] = it.height
         }
      }
      props.rotation?.let {
         // Rotation is compared as a Float against the model's value.
         if (target.rotation.toFloat() != it) {
            if (0.0f != it) {
               dic["rotation"] = it
            } else {
               dic["rotation"] = null
            }
         }
      }
      props.contentScale?.let {
         if (target.contentScale.toFloat() != it) {
            if (1.0f != it) {
               dic["contentScale"] = it
            } else {
               dic["contentScale"] = null
            }
         }
      }
      // When nothing differs the dictionary is empty, but performing it still refreshes the sprite
      // and notifies the observer.
      record = OperationRecord(dic)
   }

   /**
    * Captures the current model value of every key present in the record, including null-valued
    * keys, which mean resets to the default.
    */
   override val inversion: OperationRecord get() {
      val model = target.model
      val inversionDic = hashMapOf<String, Any?>()
      val dic = record?.dic
      if (null != dic) {
         geometricModelProperties.forEach {
            if (dic.containsKey(it)) {
               inversionDic[it] = model.getPropertyAsObject(it)
            }
         }
      }
      return OperationRecord(inversionDic)
   }
   override val type
      get() = TYPE
   override fun performWithObserver(observer: INsDirectionObserver?) {
      val dic = record?.dic ?: return
      val model = target.model
      geometricModelProperties.forEach {
         if (dic.containsKey(it)) {
            val v = dic[it]
            if (null != v) {
               model.setProperty(it, CmUtils.toDouble(v))
            } else {
               model.deleteProperty(it)
            }
         }
      }
      // The sprite is refreshed once, after every property has been written.
      target.refreshSpriteGeometry()
      observer?.documentModified()
      observer?.pageContentsChanged(target.pageController)
   }
}
