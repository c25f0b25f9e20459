/*
 * Decides whether fonts must be fetched and, if so, downloads and installs them, reporting through
 * the base class's begin, progress, error and complete events. download first refreshes system
 * info. It then builds a list that pairs each license key whose font is not installed with the URL
 * stored under that key. Each entry is downloaded into one temp file under outDir and handed to
 * the font manager for installation. A failure marks the run unsuccessful but later fonts are
 * still tried, while cancellation stops the loop. After a full success, needToDownload is run
 * again as a check.
 */
package com.zenvitec.nt.dl

import com.zenvitec.cm.CmLog
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.notify.NtSysInfoManager
import java.io.File

class NtFontDownloader(
    options: NtDownloaderOptions,
    _callback: ((status: NtResourceDownloaderBase.Status, sender: NtResourceDownloaderBase) -> Unit)?
) : NtResourceDownloaderBase(options, _callback) {
    /**
     * Returns false before the network check when there are no licenses, and true at the first
     * license whose font is not installed; e.g. keys A and B with only A installed gives true at
     * B.
     */
    override fun needToDownload(): Boolean {
        CmLog.debug("NtFontDownloader.needToDownload()")
        val licen = NtFontLicenseManager.getLicenses().toMutableList()
        if (licen.isEmpty()) {
            CmLog.info("NtFontDownloader.needToDownload: no license or not logged-in yet.")
            return false
        }
        if (!NtDownloadUtil.isNetworkConnected()) {
            CmLog.info("NtFontDownloader.needToDownload: offline.")
            return false
        }
        for (lic in licen) {
            if (!NtFontLicenseManager.fontManager!!.isFontInstalled(lic)) {
                CmLog.info("NtFontDownloader.needToDownload: need to download.")
                return true
            }
        }
        return false
    }
    override suspend fun download(outDir: File?, canceller: INtDownloadCanceller?): NtResourceDownloaderBase {
        CmLog.debug("NtFontDownloader.download()")
        this.error.reset()
        val showCompletedMsg = options.showCompletedMsg
        // 0. collect fonts to be downloaded
        val downloadList = checkUpdateAsync(showCompletedMsg)
        // Null means a precondition failed and an error was already fired; an empty list means
        // nothing is missing or no URL was found; both end with NODATA and skip fireBegin.
        if (downloadList.isNullOrEmpty()) {
            // EARLY EXIT
            fireComplete(Status.NODATA)
            return this
        }
        // 1. fire begin
        fireBegin()
        // 2. do download in background.
        performDownloadTaskInBackground(downloadList, outDir, canceller)
        // 3. done
        this.completed()
        return this
    }

    private suspend fun checkUpdateAsync(offlineMsg: Boolean): List<FontInfo>? {
        val licen = NtFontLicenseManager.getLicenses().toList()
        if (licen.isEmpty()) {
            fireError("no lang")
            return null
        }

        if (!NtDownloadUtil.isNetworkConnected()) {
            fireError("offline")
            return null
        }

        val updated = updateSysInfoSync()
        // Only a result of 1 counts as a successful refresh; any other value yields an error and
        // null.
        if (updated == 1) {
            val li = ArrayList<FontInfo>()
            for( lic in licen) {
                if (NtFontLicenseManager.fontManager!!.isFontInstalled(lic)) {
                    CmLog.info("${this::class.simpleName}: already installed: $lic")
                    continue
                }
                val url = NtSysInfoManager.GetStringData(lic)
                // Licenses without a URL are logged and left out rather than failing the whole
                // list.
                if (url == null) {
                    CmLog.error("${this::class.simpleName}: sysInfo error ... no url: $lic")
                    continue
                }
                li.add(FontInfo(lic, url))
            }
            return li
        } else {
            fireError("cannot update sysInfo.")
            return null
        }
    }

    private suspend fun performDownloadTaskInBackground(downloadList: List<FontInfo> ,
                                                        outDir: File?,
                                                        canceller: INtDownloadCanceller?) {
        CmLog.debug("NtFontDownloader.performDownloadTaskInBackground()")
        if (downloadList.isEmpty()) {
            fireError("no need to update.")
            return
        }
        if (!NtDownloadUtil.isNetworkConnected()) {
            fireError("offline")
            return
        }
        val ret = downloadCore(downloadList, outDir, canceller)
        // A false result fires an error, yet fireComplete still follows.
        if (!ret) {
            fireError("download error")
        }
        fireComplete()
    }

    private data class FontInfo(val lic: String,
                                val url: String)

    private fun registerToFontManager(lic: String, file: File) : Boolean {
        try {
            // When skipping is enabled the font is reported as installed without saving, so
            // downloadCore treats it as a success.
            return if (NtDLEnv.e.SKIP_SAVE_FONT) {
                CmLog.error("${this::class.simpleName}: saving font is skipped.")
                true
            } else {
                NtFontLicenseManager.fontManager.installFont(lic, file)
            }
        } catch( t: Throwable) {
            CmLog.error(t)
            return false
        }
    }

    private suspend fun downloadCore(downloadList: List<FontInfo>,
                                     outDir: File?,
                                     canceller: INtDownloadCanceller?): Boolean {
        CmLog.debug("NtFontDownloader.downloadCore()")
        // Every font reuses this one file, so each download overwrites the previous one after it
        // has been installed.
        val tempFile = File(outDir, DOWNLOAD_TEMP_FILE)
        // 1. download
        var success = true
        this.totalCount = downloadList.size
        this.currentIndex = 0
        for (fi in downloadList) {
            // Checked before each font, so cancelling leaves the remaining entries unprocessed,
            // fires an error and makes the result false.
            if (this.cancelling == true ||
                (canceller != null && canceller.isCancelled())) {
                CmLog.info("NtMazecDownloader.downloadCore: cancelled: ${fi.url}")
                fireError("cancelled")
                success = false
                break
            }
            fireProgress(0)
            if (downloadToFile(fi.url, tempFile, canceller)) {
                // font install
                if (registerToFontManager(fi.lic, tempFile)) {
                    CmLog.info("NtFontDownloader.downloadCore: Installed - ${fi.url}")
                } else {
                    CmLog.error("NtFontDownloader.downloadCore: installation error - ${fi.url}")
                    // No break here: later fonts are still attempted, and only the final result is
                    // false.
                    success = false
                }
            } else {
                CmLog.error("NtFontDownloader.downloadCore: download error - ${fi.url}")
                success = false
            }
        }
        // VALIDATION
        if (success) {
            // The re-check only logs; it does not change success.
            if (needToDownload()) {     // TODO: duplex check; nessasary?
                CmLog.info("NtFontDownloader.downloadCore: he says it's installed, but not!!")
            }
        }
        CmLog.debug("NtFontDownloader.downloadCore...Done ($success).")
        return success
    }

    override val messageResourceId: Int = R.string.MMJNT_LSTR_DOWNLOADING_FONTS

    companion object {
        private const val DOWNLOAD_TEMP_FILE = "dl_fonts"
        @JvmStatic
        fun uninstall() {
            NtFontLicenseManager.fontManager!!.uninstallFont(null)
        }
    }

}
