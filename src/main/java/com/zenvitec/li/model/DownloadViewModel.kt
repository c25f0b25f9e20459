/*
 * Holds the state of a resource download as LiveData for the login screen and starts the download
 * on the root model's coroutine scope. The download manager runs on a background dispatcher and
 * reports back through the listener methods, and each of these posts its update with launch on
 * viewModelScope. The root model is held weakly, so once it is gone, updates and the start request
 * are dropped.
 */
package com.zenvitec.li.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor
import com.zenvitec.li.LoginActivity
import com.zenvitec.lib.utils.UtLog
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.nt.dl.INtDownloadProgressListener
import com.zenvitec.nt.dl.NtResourceDownloadManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for download
 * @constructor
 * @param rootModel ルートViewModel（弱参照で保持）
 */
class DownloadViewModel (rootModel: LoginViewModel) : INtDownloadProgressListener {
  /**
   * The status moves from INIT to READY when the download starts, to BEGIN at each part and to END
   * when all parts finish.
   */
  enum class Status { INIT, READY, BEGIN, END }

  companion object {
    val logger: UtLog = LoginActivity.logger
  }

  // 弱参照
  private val rootModelRef: WeakReference<LoginViewModel> = WeakReference(rootModel)

  /**
   * rootModelのgetterプロパティ
   */
  private val rootModel: LoginViewModel?
    get() = rootModelRef.get()

  /**
   * プロパティ仕様 ***********************************************************/

  /**
   * 現在のステータス
   */
  val status = MutableLiveData(Status.INIT)

  /**
   * 進捗
   */
  val progress = MutableLiveData(0)

  /**
   * 進捗に伴うメッセージ文字列
   */
  val message = MutableLiveData("")

  /**
   * キャンセル可否
   */
  val cancellable = MutableLiveData(false)

  /**
   * キャンセルコマンド
   */
  val cancelCommand = Command()

  /**
   * ダウンロードマネージャー
   */
  var manager: NtResourceDownloadManager? = null

  /**
   * 公開メソッド仕様 ***********************************************************/

  /**
   * リソースのダウンロード実行メソッド
   */
  fun downloadResources() {
    // viewModelScope runs on the main thread, so LiveData can be set directly; if the root model
    // is gone, only an error is logged.
    rootModel?.viewModelScope?.launch {
      // Nothing here sets the status back to INIT, so later calls do nothing and the download
      // starts at most once per instance.
      if (status.value == Status.INIT) {
        status.value = Status.READY
        // endProcess is called only after download() returns.
        withContext(Dispatchers.Default) {
          // インスタンス生成
          NtResourceDownloadManager.createInstance(false)
            // リスナ登録
            .setListener(this@DownloadViewModel)
            // 実行
            .download()
          // ログイン情報ダイアログの処理を終了
          CsShowLoginDialogExecutor.getInstance().endProcess()
        }
      }
    } ?: run{ logger.error("rootModel is null!!") }
  }

  /**
   * キャンセルメソッド
   */
  fun cancel() {
    // A cancel request is passed on only after onDownloadCancelEnabled has set the flag and
    // connectManager has supplied a manager; otherwise it is ignored.
    if (cancellable.value == true) {
      manager?.cancel()
    }
  }

  /*
   * ダウンロード処理リスナーメソッド仕様 ********************************************/

  /**
   * 部分ダウンロード処理時に呼び出される
   * 部分ダウンロードが始まった際に毎回呼び出します。
   */
  override fun onDownloadBegin(messageId: Int, count: Int, total: Int) {
    // With no application context the callback returns early, leaving the status and message
    // unchanged.
    var msg = CmUtils.getApplicationContext()?.getString(messageId) ?: return
    // For message text "X" with count 2 and total 3, the result is "X (2/3)"; a single-part
    // download gets no counter.
    if (total > 1) {
      msg += " ($count/$total)"
    }
    rootModel?.viewModelScope?.launch {
      status.value = Status.BEGIN
      message.value = msg
    }
  }

  /**
   * 部分ダウンロード処理の進捗経過を通知する。
   */
  override fun onDownloadProgress(percent: Int) {
    rootModel?.viewModelScope?.launch {
      progress.value = percent
    }
  }

  /**
   * キャンセル処理実行が可能になったことを通知する。
   */
  override fun onDownloadCancelEnabled() {
    rootModel?.viewModelScope?.launch {
      cancellable.value = true
    }
  }

  /**
   * 全てのダウンロード処理が終了した際に呼び出される
   */
  override fun onDownloadEnd() {
    rootModel?.viewModelScope?.launch {
      status.value = Status.END
      // Setting completed on the root model tells it the whole download has finished.
      rootModel?.completed?.apply {
        value = true
      }
    }
  }

  /**
   * ダウンロードマネージャを接続する
   */
  override fun connectManager(manager: NtResourceDownloadManager) {
    this.manager = manager
  }
}
