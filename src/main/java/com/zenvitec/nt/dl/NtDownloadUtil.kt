/*
 * Provides two helpers for resource downloads: one makes a fresh, empty temporary directory for
 * unpacking, and one checks whether the active network reports internet capability.
 * createTempDirectory catches exceptions and returns null. isNetworkConnected returns false as
 * soon as any lookup yields nothing.
 */
package com.zenvitec.nt.dl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zenvitec.cm.CmUtils
import com.zenvitec.cm.CmLog
import java.io.File

object NtDownloadUtil {
    /** 一時ディレクトリ名 */
    private const val DOWNLOAD_TEMP_DIR = "res-dl-temp"

    /**
     * ダウンロードしたzipファイルを展開する一時ディレクトリを作成します.
     *
     * @param dirName フォルダ名
     * @return 作成したディレクトリのFile（失敗した場合はnull）
     */
    fun createTempDirectory(dirName: String = DOWNLOAD_TEMP_DIR): File? =
        try {
            // Deleting first clears any earlier contents, so a successful mkdir leaves an empty
            // directory; mkdir also fails if the parent directory is missing.
            val dir = File(CmUtils.getTemporaryDataDirectory(), dirName)
            // 既にあった場合の後始末
            CmUtils.deleteDirOrFile(dir)
            if (!dir.mkdir()) {
                CmLog.warn("cannot create temporary directory.")
                // 失敗した場合は以後の処理を行わない
                null
            } else {
                dir
            }

        } catch (e: Exception) {
            CmLog.warn("failed to create temporary directory. : $e")
            null
        }

    /**
     * ネットワークの接続状態を取得します.
     * @return true: 正常接続されている / false: 接続されていない / 不明な状態
     */
    fun isNetworkConnected(): Boolean {
        // Any service that is not a ConnectivityManager, including null, returns false.
        val cm: ConnectivityManager =
            when (
                val service = CmUtils.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)
            ) {
                is ConnectivityManager -> service

                else -> return false
            }

        val network = cm.activeNetwork ?: return false
        val nc = cm.getNetworkCapabilities(network) ?: return false
        // NET_CAPABILITY_INTERNET means the network is set up to reach the internet, not that
        // reaching it was confirmed.
        return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
