package com.zenvitec.li.dialog

import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.ResetableEvent
import java.io.Closeable

/**
 * Creating a WaitScreenInvoker keeps a background task waiting until [close] is called, so that the wait screen can be shown meanwhile.
 * Therefore, it is necessary to call [close] in all cases when the background task completes.
 */
internal class WaitScreenInvoker(invokeAtOnce:Boolean = true) : Closeable {
    /**
     * Both flags false: the event starts unset, so the background task blocks at waitOne until
     * close sets it.
     */
    val event = ResetableEvent(false, false)
    init {
        CmTaskManager.getInstance().safeRunOnBackground {
            if (invokeAtOnce) {
                CmTaskManager.getInstance().invokeWaitScreenNow()
            }
            event.waitOne()
        }
    }
    /**
     * Until this runs, the background slot stays occupied; calling it more than once only sets the
     * event again.
     */
    override fun close() {
        event.set()
    }
}
