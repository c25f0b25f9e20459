/*
 * Decides whether licensed Mazec language packs must be downloaded or updated, then fetches and
 * installs them. Both needToDownload and checkUpdateAsync take the licensed languages from
 * NtMazecLicenseManager, require a network connection, and compare installed versions with the
 * "mazec.dic" dictionary data from NtSysInfoManager through getUrlForLangIfNeed. download turns
 * that comparison into a language-to-URL map, and performDownloadTaskInBackground checks the
 * network again and may ask the user. downloadCore then fetches each URL into one temporary file
 * and installs it before moving to the next language. Progress, errors and the final status are
 * reported through the base class's fire methods.
 */
package com.zenvitec.nt.dl

import android.content.DialogInterface
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.mazec.LangResouceManager
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.notify.NtSysInfoManager
import com.zenvitec.ui.UiCurrentActivityManager
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NtMazecDownloader(
    options: NtDownloaderOptions,
    callback: ((NtResourceDownloaderBase.Status, NtResourceDownloaderBase) -> Unit)?): NtResourceDownloaderBase(options, callback)
{
    companion object {
        /**
         * One file name serves every language, so each download overwrites the previous file after
         * it has been installed; downloads therefore have to stay sequential.
         */
        private const val DOWNLOAD_TEMP_FILE = "download_dic"

        // 使用中の製品が利用可能なMazec言語リスト(NtMazecLicenseManager.getLicenses()の結果)に対して
        // インストール済みのMazec言語パックをVersionInfoと共に列挙する.
        // また、インストールされていない言語パックがあったかも合わせて返す.
        private fun getInstalledDicMap(langArray:List<String>): Pair<LinkedHashMap<String, Any>, Boolean> {
            CmLog.debug("NtMazecDownloader.getInstalledDicMap()")

            val resMan = LangResouceManager.getInstance(context)

            // Turns true as soon as any licensed language is absent from the available list;
            // installed languages are not compared here.
            var isNeedDownload = false
            val avaiLangArray = resMan.getAvailableLanguages(false, true)
            val ret = LinkedHashMap<String, Any>()
            for(s in langArray) {
                if (avaiLangArray.contains(s)) {
                    try {
                        val verInst = resMan.getVersion(s)
                        // A language that is available but whose getVersion returns null or throws
                        // is left out of the map without setting isNeedDownload, so
                        // getUrlForLangIfNeed later treats it as not installed.
                        if (verInst != null) {
                            ret[s] = verInst
                            CmLog.debug("NtMazecDownloader.getInstalledDicMap: [${s}] installed (ver=${verInst.mVerMajor}.${verInst.mVerMinor})")
                        }
                    } catch(e:Throwable) {
                        CmLog.error(e, "NtMazecDownloader.getInstalledDicMap")
                    }
                } else {
                    isNeedDownload = true
                    CmLog.debug("NtMazecDownloader.getInstalledDicMap: isNeedDownload=true")
                }
            }
            return Pair(ret, isNeedDownload)
        }

        // Sysinfo上のものと端末にインストール済みのものとが異なる場合、
        // つまり新たにダウンロード、またはアップデートすべきと判断すると非null stringを返す.
        private fun getUrlForLangIfNeed(lang:String,
                                        dicDic:Map<String, Any>,
                                        installedDicMap:LinkedHashMap<String, Any>): String? {
            CmLog.debug("NtMazecDownloader.getUrlForLangIfNeed()")

            val resMan = LangResouceManager.getInstance(context)

            val verSupported:LangResouceManager.SupportedVersionInfo
            try {
                verSupported = resMan.getSupportedVersion(lang)
            } catch (e:Exception) {
                CmLog.error(e, "NtMazecDownloader.getUrlForLangIfNeed")
                return null
            }

            // dicDic maps each language to a map keyed by major-version strings; a language
            // missing from it never yields a URL.
            val mapMajorVer = dicDic[lang] as Map<String, Any>? ?: return null
            var availSupportedMajorVer = verSupported.mVerMax
            var mapVer:Map<String, Any>? = null
            // Picks the highest major version between the supported max and min that the
            // dictionary lists; for example, with supported 1..3 and keys "2" and "1", it picks 2.
            for(ver in availSupportedMajorVer downTo verSupported.mVerMin) {
                mapVer = mapMajorVer[ver.toString()] as Map<String, Any>?
                if (mapVer != null) {
                    availSupportedMajorVer = ver
                    break
                }
            }
            if (mapVer == null) return null

            val verAvailableMajor = availSupportedMajorVer

            val verInst = installedDicMap[lang] as LangResouceManager.VersionInfo?
            val isNeedUpdate:Boolean
            if (verInst == null) {
                isNeedUpdate = true
                CmLog.debug("NtMazecDownloader.getUrlForLangIfNeed: [${lang}] no language-pack installed.")
            } else {
                val verInstMajor = verInst.mVerMajor
                val verInstMinor = verInst.mVerMinor
                // A newer available major always requires an update; an installed major above the
                // available one never does.
                if (verAvailableMajor > verInstMajor) {
                    isNeedUpdate = true
                    CmLog.debug("NtMazecDownloader.getUrlForLangIfNeed: [${lang}]  " +
                            "major-version(av)=${verAvailableMajor}, major-version(inst)=${verInstMajor}")
                } else if (verAvailableMajor == verInstMajor) {
                    // With equal majors, the "Vlang-mi" string is parsed as the available minor,
                    // treated as 0 if absent; for example, installed 2.3 against "5" gives 5 > 3,
                    // so the URL is returned. A parse failure means no update.
                    isNeedUpdate = try {
                        val verAvailableMinor = mapVer["Vlang-mi"] as String?
                        CmLog.debug("NtMazecDownloader.getUrlForLangIfNeed: [${lang}] major-version=${verInstMajor}, " +
                                "minor-version(av)=${verAvailableMinor}, minor-version(inst)=${verInstMinor}")
                        (verAvailableMinor?.toInt() ?: 0) > verInstMinor
                    } catch (e: Throwable) {
                        CmLog.error(e, "NtMazecDownloader.getUrlForLangIfNeed")
                        false
                    }
                } else {
                    isNeedUpdate = false
                }
            }

            return if (isNeedUpdate) {
                // The entry's "url" may itself be missing, which returns null just as "no update"
                // does.
                mapVer["url"] as String?
            } else {
                null
            }
        }

        /**
         * True only when every language in the map is already available, meaning the whole batch
         * is updates rather than first downloads; an empty map gives true.
         */
        private fun isUpdate(dicMap: LinkedHashMap<String, String>): Boolean {
            val resMan = LangResouceManager.getInstance(context)

            val avaiLangArray = resMan.getAvailableLanguages(false, true)
            for(entry in dicMap) {
                if (!avaiLangArray.contains(entry.key)) {
                    return false
                }
            }
            return true
        }

        // メッセージでダウンロード可否を確認
        private suspend fun confirmToDownload(isUpdate: Boolean): Boolean {
            // Suspends until a dialog button is pressed and resumes with true only for the
            // positive button; the dialog is built on the main dispatcher.
            return suspendCoroutine { cont ->
                CoroutineScope(Dispatchers.Main).launch {
                    val title = titleFor(isUpdate)
                    val msg = downloadStartMessageFor(isUpdate)
                    val yesButton = context.resources.getString(R.string.dic_download_msg)
                    val cancelButton = context.resources.getString(R.string.dic_download_later_msg)

                    CmUtils.selectDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
                        msg, title, yesButton, cancelButton,
                        DialogInterface.OnClickListener{dlg, which ->
                            cont.resume(which == DialogInterface.BUTTON_POSITIVE) }, true)
                }
            }
        }

        // 「MazecDic: 更新不要」のメッセージを表示
        private suspend fun showNoUpdateMsg() {
            // Shows the "no update needed" message through the base class's showMessage.
            val titleStr = context.resources.getString(R.string.dic_update_title)
            val str = context.resources.getString(R.string.dic_noupdate_msg)
            showMessage(titleStr, str)
        }

        private fun titleFor(isUpdate: Boolean): String {
            return context.resources.getString(if (isUpdate) R.string.dic_update_title else R.string.dic_download_title)
        }

        private fun downloadStartMessageFor(isUpdate: Boolean): String {
            return context.resources.getString(if (isUpdate) R.string.dic_update_start_msg else R.string.dic_download_start_msg)
        }

        /**
         * Uses the update or download title so the offline notice matches the action that was
         * refused.
         */
        private suspend fun showOfflineMsg(isUpdate: Boolean) {
            val titleStr = titleFor(isUpdate)
            val str = context.resources.getString(R.string.purchase_dialog_msg_offline)
            showMessage(titleStr, str)
        }

        @JvmStatic
        fun uninstall() {
            val resMan = LangResouceManager.getInstance(context)
            resMan.deleteInstalledLanguagePackages()
        }

    }

    // 利用可能なMazecを抽出・集計し、ネット接続状態、localのインストール済み情報とあわせて、
    // ダウンロードが必要な状態かを判定する.
    override fun needToDownload():Boolean {
        CmLog.debug("NtMazecDownloader.needToDownload()")

        val supportedLangArray = NtMazecLicenseManager.getLicenses().toList()
        // With no licensed languages there is nothing to compare, so the check stops before
        // touching the network.
        if (supportedLangArray.isEmpty()) {
            CmLog.info("NtMazecDownloader.needToDownload: no license or not logged-in yet.")
            return false
        }

        if (!NtDownloadUtil.isNetworkConnected()) {
            CmLog.info("NtMazecDownloader.needToDownload: offline.")
            return false
        }
        // A missing licensed language is enough to return true without consulting sysinfo.
        val (installedDicMap, isNeedDownload) = getInstalledDicMap(supportedLangArray)
        if (isNeedDownload) {
            CmLog.info("NtMazecDownloader.needToDownload: need to download.")
            return true
        }

        // updateSysInfoAsync() の結果に応じて判定
        val autoUpdateRet = updateSysInfoAsync()
        // A result of 0 returns true without any version comparison, while 2 and 3 return false;
        // any other value runs the per-language comparison below.
        if (autoUpdateRet == 0) {
            return true
        }
        if (autoUpdateRet != 2 && autoUpdateRet != 3) {

            // Returns at the first language that needs an update, so later languages are not
            // checked.
            val dicDic = NtSysInfoManager.GetDictionaryData("mazec.dic") ?: return false
            for (lang in supportedLangArray) {
                val url = getUrlForLangIfNeed(lang, dicDic, installedDicMap)
                if (url != null) {
                    CmLog.info("NtMazecDownloader.needToDownload: need to update.")
                    return true
                }
            }
            CmLog.info("NtMazecDownloader.needToDownload: no need to download.")
        }
        return false
    }

    // Mazec辞書のダウンロードをバックグランドで動作させる
    // これをもってNtResourceDownloaderの1つとする
    override suspend fun download(outDir: File?, canceller: INtDownloadCanceller?): NtResourceDownloaderBase {
        CmLog.debug("NtMazecDownloader.download()")

        // Clears the error state before the checks below can fire new errors.
        error.reset()

        // The same option decides whether checkUpdateAsync may show its offline message.
        val isForceLogActivity =  options.showCompletedMsg

        val downloadDic = checkUpdateAsync(isForceLogActivity)
        // Errors have already been fired for a null result; in both cases the run ends with NODATA
        // and fireBegin is never called.
        if (downloadDic == null || downloadDic.isEmpty()) {
            fireComplete(NtResourceDownloaderBase.Status.NODATA)
            return this
        }

        fireBegin()

        performDownloadTaskInBackground(downloadDic, outDir, canceller)

        completed()

        return this
    }

    private suspend fun checkUpdateAsync(isForceLogActivity:Boolean): LinkedHashMap<String, String>? {
        val supportedLangArray = NtMazecLicenseManager.getLicenses().toList()
        if (supportedLangArray.isEmpty()) {
            fireError("no lang")
            return null
        }

        if (!NtDownloadUtil.isNetworkConnected()) {
            fireError("offline")
            return null
        }
        val (installedDicMap, isNeedDownload) = getInstalledDicMap(supportedLangArray)

        // With needDownloadOnly set, a run where every licensed language is already present stops
        // here, so version updates are skipped.
        if (options.needDownloadOnly && !isNeedDownload) {
            fireError("no update target")
            return null
        }

        val autoUpdateRet = updateSysInfoSync()
        // Only the result 1 leads to building the download map; every other value ends the run
        // with an error.
        if (autoUpdateRet == 1) {
            val dicDic = NtSysInfoManager.GetDictionaryData("mazec.dic")
            if (dicDic == null) {
                fireError("sysInfo error: no mazec dic")
                return null
            }
            val downloadDic = LinkedHashMap<String, String>()
            for (lang in supportedLangArray) {
                // Languages that need no download are skipped, so the returned map may be empty.
                val url = getUrlForLangIfNeed(lang, dicDic, installedDicMap) ?: continue
                downloadDic[lang] = url
            }
            return downloadDic
        } else {
            if (autoUpdateRet == 3 && isForceLogActivity) {
                // isUpdate is passed as !isNeedDownload, so the title reads as an update when
                // every licensed language is already installed.
                showOfflineMsg(!isNeedDownload)
            }
            fireError("cannot update sysInfo.")
            return null
        }
    }

    private suspend fun performDownloadTaskInBackground(
        downloadDic: LinkedHashMap<String, String>,
        outDir: File?,
        canceller: INtDownloadCanceller?)
    {
        // 1. 実行準備
        CmLog.debug("NtMazecDownloader.performDownloadTaskInBackground()")

        // 1.1 lang毎にURL確認:
        if (downloadDic.isEmpty()) {
            // The message dialog is optional, but the error is always fired.
            if (options.showNoUpdateMsg) {
                showNoUpdateMsg()
            }
            val str = context.resources.getString(R.string.dic_noupdate_msg)
            fireError(str)
            return
        }

        // 1.2 isUpdate()
        val isUpdate = isUpdate(downloadDic)    // update or downoad

        // 1.3 network確認:
        if (!NtDownloadUtil.isNetworkConnected()) {
            // The connection is checked again just before the transfer, since time passes during
            // the sysinfo update.
            if (options.showCompletedMsg) {
                showOfflineMsg(isUpdate)
            }
            val str = context.resources.getString(R.string.purchase_dialog_msg_offline)
            fireError(str)
            return
        }

        // 1.4 allow download? with confirmToDownload()
        if (options.confirmBeforeDownload) {
            // Declining ends the run with a "cancelled" error and no completion status.
            val isAllow = confirmToDownload(isUpdate)
            if (!isAllow) {
                fireError("cancelled")
                return
            }
        }

        // 2. ダウンロード
        val downloadStatus = downloadCore(downloadDic, outDir, canceller)

        // 3. 完了
        fireComplete(if (downloadStatus) NtResourceDownloaderBase.Status.DOWNLOADED else NtResourceDownloaderBase.Status.CANCELLED)
    }

    /**
     * String resource this downloader exposes through the base class's messageResourceId.
     */
    override val messageResourceId: Int = R.string.MMJNT_LSTR_DOWNLOADING_MAZEC_DIC

    private suspend fun downloadCore(
        downloadDic: LinkedHashMap<String, String>,
        outDir: File?,
        canceller: INtDownloadCanceller?): Boolean {
        CmLog.debug("NtMazecDownloader.downloadCore()")

        // When outDir is null, the java.io.File constructor resolves the name as a relative path.
        val tmpFile = File(outDir, DOWNLOAD_TEMP_FILE)

        // Feeds the base class's progress reporting; currentIndex advances after each language,
        // whether it succeeded or failed.
        totalCount = downloadDic.size
        currentIndex = 0
        var isError = false

        for ((_, url) in downloadDic) {
            // Cancellation is checked before each language, and returning false makes the caller
            // report CANCELLED.
            if (cancelling || (canceller != null && canceller.isCancelled())) {
                CmLog.info("NtMazecDownloader.downloadCore: cancelled: ${url}")
                fireError("cancelled")
                return false
            }

            fireProgress(0)

            // A failed download marks the run as failed but does not stop the remaining languages.
            val isOk = downloadToFile(url, tmpFile, canceller)

            if (isOk) {
                val isOk2 = registerToMazec(tmpFile)
                if (isOk2) {
                    CmLog.info("NtMazecDownloader.downloadCore: installed - ${url}")
                } else {
                    CmLog.error("NtMazecDownloader.downloadCore: installation error - ${url}")
                    isError = true
                    fireError("registerToMazec: error.")
                }
            } else {
                CmLog.error("NtMazecDownloader.downloadCore: download error - ${url}")
                isError = true
            }

            ++currentIndex
        }
        // Any single failure makes the result false, which performDownloadTaskInBackground reports
        // as CANCELLED rather than DOWNLOADED.
        val isOk = !isError

        if (isOk) {
            // Runs the full check again after a clean run; if it still finds work, the discrepancy
            // is only logged and the result stays true.
            if (needToDownload()) {
                CmLog.info("NtFontDownloader.downloadCore: he says it's installed, but not!!")
            }
        }

        CmLog.debug("NtFontDownloader.downloadCore...Done (${isOk}).")
        return isOk
    }


    private fun registerToMazec(file: File): Boolean {
        var isSuccess = false
        try {
            // With SKIP_SAVE_MAZEC set, success is reported without installing anything.
            if (NtDLEnv.e.SKIP_SAVE_MAZEC) {
                CmLog.error("${this::class.simpleName}: installing mazec-dic is skipped.")
                isSuccess = true
            } else {
                val resourceManager = LangResouceManager.getInstance(context)
                // A positive result counts as installed; exceptions are caught below and leave the
                // result false.
                val result = resourceManager.installLanguagePackage(file)
                isSuccess =
                    result > 0 // LangResouceManager.install returns positive number if success
            }
        } catch (e: Throwable) {
            CmLog.error(e)
        }

        return isSuccess
    }

}
