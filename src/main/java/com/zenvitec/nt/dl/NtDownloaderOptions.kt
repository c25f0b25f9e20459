/*
 * Bundles five Boolean settings into one immutable value with generated equality and copy.
 */
package com.zenvitec.nt.dl

data class NtDownloaderOptions(
        val isStartupStyle: Boolean,
        val confirmBeforeDownload: Boolean,
        val showNoUpdateMsg: Boolean,
        val showCompletedMsg: Boolean,
        val needDownloadOnly: Boolean
)
