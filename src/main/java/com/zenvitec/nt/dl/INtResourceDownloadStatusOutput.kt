package com.zenvitec.nt.dl

import android.view.View

/**
 * Display side of a resource download. Progress arrives as a percent from 0 to 100.
 */
interface INtResourceDownloadStatusOutput
{
    /** リソースのダウンロード開始
     * @param message ダウンロード中である旨を表すメッセージ
     * @param cancelListener キャンセルされた場合に通知を受けるリスナー */
    fun beginResourceDownload(message: String?, cancelListener: View.OnClickListener?)

    /** ダウンロードの進捗状況を出力します.
     * @param percent ダウンロード率(0-100)
     */
    fun progressResourceDownload(percent: Int)

    /** キャンセルを受け付け可能な状態となったことを表します。 */
    fun setResourceDownloadCancellable()

    // Closes the display opened by beginResourceDownload.
    fun endResourceDownload()
}
