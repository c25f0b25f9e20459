/*
 * Fetches the personal and company usage figures from the server on a background coroutine and
 * publishes them to the parent model's LiveData. The two properties are aliases for consumptionA
 * and consumptionB, and mTask holds the job until the values are posted.
 */
package com.zenvitec.media.video.dialog

import androidx.lifecycle.MutableLiveData
import com.zenvitec.media.video.VfVideoFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// サーバから直接使用量を取得して表示するモデル
class MfServerConsumptionInfoViewModel: MfConsumptionInfoViewModel() {

    override val forDrive: Boolean = false

    internal val personalConsumed: MutableLiveData<Long>
        get() = consumptionA

    internal val companyConsumed: MutableLiveData<Long>
        get() = consumptionB

    override fun beginTask() {
        mTask = CoroutineScope(Dispatchers.Default).async {
            val info = VfVideoFileManager.getInstance().getServerCoInfo()
            // LiveData values are set on the main thread, so the results hop back there before
            // assignment.
            withContext(Dispatchers.Main) {
                personalConsumed.value = info.size_in_user
                companyConsumed.value = info.size_in_company
                mTask = null
            }
        }
    }
}
