/*
 * Maps fixed button and message labels to string resource ids and resolves their text through a
 * context held weakly in the companion.
 */
package com.zenvitec.lib.dialog

import android.content.Context
import java.lang.ref.WeakReference

enum class UtStandardString  constructor(val id: Int)
{
    OK(R.string.Message_OK),
    CANCEL(R.string.Message_CANCEL),
    CLOSE(R.string.Message_CLOSE),
    DONE(R.string.Button_Done_J),
    YES(R.string.Message_YES),
    NO(R.string.Message_NO),
    BACK(R.string.Button_Back_J);


    /**
     * Empty until setContext is called, or once the context has been collected.
     */
    val text : String
        get() = context?.get()?.getString(id).orEmpty()

    companion object {
        private var context: WeakReference<Context>? = null

        @JvmStatic
        fun setContext(context: Context) {
            this.context = WeakReference(context)
        }
    }
}
