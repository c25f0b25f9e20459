/*
 * Supplies the localized video-not-found message, read from the application context each time it
 * is invoked.
 */
package com.zenvitec.un.video

import com.zenvitec.cm.CmUtils
import com.zenvitec.noteanytime.R

internal object UnVideoSourceDefaultErrorMessage  : Function0<String>  {
    override fun invoke() =
            CmUtils.getApplicationContext().getString(R.string.MMJNT_LSTR_VIDEO_IS_NOT_FOUND)
}
