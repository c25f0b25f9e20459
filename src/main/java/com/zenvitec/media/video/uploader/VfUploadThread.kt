package com.zenvitec.media.video.uploader

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.ResetableEvent
import com.zenvitec.media.video.network.NwUpload
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * アップロードに関連する処理を一括して行うスレッド。
 * action が false を返すとループを抜けて停止を通知する
 * @param executor 実際の処理を行うスレッド
 */
internal class VfUploadThread(val executor: ExecutorService) {
	var alive = false//監視中
		private set
	/**
	 * Auto-reset switcher; each set() releases one waitOne(), so kick() wakes the loop for a
	 * single pass of action.
	 */
	internal val uploadingThreadSwitcher = ResetableEvent(false, true)
	internal val stopWatcher = ResetableEvent(false, false)
	/**
	 * ネットワークタスクをキャンセルするためのトークン
	 */
	internal val threadCanceller = NwUpload.UploadCanceller()
	/**
	 * アップロードスレッドを起動する
	 */
	fun start(action: (VfUploadThread) -> Boolean){
		alive = true
		CmLog.debug("VfUploadThread:start")
		executor.submit {
			runBlocking {
				// alive is checked only after waking, so stopAsync must also set the switcher or
				// the loop stays blocked in waitOne().
				while(alive == true) {
					uploadingThreadSwitcher.waitOne()
					if(action(this@VfUploadThread) == false) {
						// stopWatcher is set when action returns false and also when the loop
						// exits because alive became false.
						stopWatcher.set()
						break
					}
				}
				stopWatcher.set()
			}
		}
	}
	/**
	 * アップロードスレッドを停止する
	 */
	suspend fun stopAsync(){
		suspendCoroutine<Unit> {
			alive = false
			uploadingThreadSwitcher.set()
			executor.submit {
				// Waits on a separate executor task so the suspended caller does not block;
				// resumes only after the upload loop has exited.
				stopWatcher.waitOne()
				it.resume(Unit)
			}
		}
	}
	/**
	 * アップロードスレッドを起こす
	 */
	fun kick(){
		uploadingThreadSwitcher.set()
	}
}
