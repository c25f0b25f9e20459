/*
 * Sets forDrive to true for the local variant of the consumption view model. beginTask stores the
 * cache's total size in consumptionB, which is exposed as cacheConsumption.
 */
package com.zenvitec.media.video.dialog

import androidx.lifecycle.MutableLiveData
import com.zenvitec.video.AmvCacheManager

class MfLocalConsumptionInfoViewModel : MfConsumptionInfoViewModel() {
    override val forDrive: Boolean
        get() = true

    override fun beginTask() {
        cacheConsumption.value = AmvCacheManager.cacheStatistics.totalSize
    }

    val offlineConsumption: MutableLiveData<Long>
        get() = consumptionA

    private val cacheConsumption: MutableLiveData<Long>
        get() = consumptionB
}
