/*
 * Sets a video unit's muted state from a recorded flag. inversion captures the unit's current
 * state, and performWithObserver writes the flag and notifies the observer only when the state
 * actually changes.
 */
package com.zenvitec.un.video.operation

import com.zenvitec.df.model.IModel
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.un.video.UnVideoUnit

class UnVideoMutingOperation : UnVideoOperation {
   companion object {
      const val TYPE = "muting"
   }

   constructor(target: UnVideoUnit, record: OperationRecord?, traits: OperationTraits, model: IModel?) : super(target, record, traits, model)
   constructor(target : UnVideoUnit, isMuting: Boolean) : this(target, OperationRecord(isMuting), OperationTraits.none, null)

   private fun isMuted(): Boolean {
      // A missing record counts as unmuted.
      return record?.flag ?: false
   }
   override val inversion: OperationRecord get() {
      // The inverse is the unit's current state, not the negated recorded state.
      return OperationRecord(target.isMuted)
   }
   override val type
      get() = TYPE
   override fun performWithObserver(observer: INsDirectionObserver?) {
      val curMute = target.isMuted
      val mute = isMuted()
      // When the state already matches, no notification is sent.
      if (mute != curMute) {
         target.isMuted = mute
         observer?.documentModified()
         observer?.pageContentsChanged(target.pageController)
      }
   }
}
