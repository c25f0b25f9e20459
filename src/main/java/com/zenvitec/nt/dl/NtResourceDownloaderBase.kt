/*
 * Base for downloaders that fetch resources over HTTP into files and report each status change to
 * a callback on the main thread. A subclass says through needToDownload whether work is needed,
 * and preCheck caches that answer. It implements download using downloadToFile and the fire*
 * helpers, which move status from INIT through BEGIN and PROGRESS to a final state. During a
 * transfer, SlowDownloadMonitor polls on a background coroutine and raises CANCEL_ENABLED when the
 * transfer stalls or is slow; cancelDownload aborts the open HTTP call. The cancel flag and
 * current call are guarded by cancellingLock, while preCheck and completed lock the instance
 * itself.
 */
package com.zenvitec.nt.dl

import android.content.Context
import android.content.DialogInterface
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.network.NwHttpClient
import com.zenvitec.network.executeAsync
import com.zenvitec.nt.notify.NtSysInfoManager
import com.zenvitec.ui.UiCurrentActivityManager
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import kotlin.jvm.JvmStatic

/**
 * リソースダウンローダーの基底クラス
 *
 */
abstract class NtResourceDownloaderBase (
		val options: NtDownloaderOptions,
		var callback :((NtResourceDownloaderBase.Status,NtResourceDownloaderBase)->Unit)?
): INtCancellableDownloader
{
	// Set by the monitor when a slowness criterion holds. Once it is true, the monitor stops
	// checking the criteria, and nothing here sets it back to false.
	var cancellableState = false
		private set

	// INITIAL means needToDownload has not been asked yet. After completed(), preCheck returns
	// false.
	enum class PreCheckResult {
		INITIAL,
		NO_UPDATE,
		NEED_UPDATE,
		COMPLETED,
	}

	/**
	 *　ダウンロード済みデータの有効性判定（継承側で実装）
	*/
	abstract protected fun needToDownload(): Boolean


	/**
	 * ユーザ向けメッセージをリソースから引くためのＩＤを返す
	 * 　継承側の対応する画面メッセージのリソースＩＤを返すこと
	 */
	abstract val messageResourceId: Int

	// Guards mCancelling and currentCall, because cancelDownload may run on another thread than
	// the download.
	private val cancellingLock = Object()
	private var mCancelling = false
	private var mPreCheckResult = PreCheckResult.INITIAL
	// Only one call may be open at a time; openCall refuses a second one while this is non-null.
	private var currentCall:Call? = null

	var status : NtResourceDownloaderBase.Status = Status.INIT
		protected set
	// Only the first message and the first exception are kept; later errors are ignored.
	val error = Error()
	var percent = 0
		protected set
	/**
	 * 作業対象の全データ個数を通知する
	 */
	var totalCount = 1
		protected set

	/**
	 * 作業対象の個別データのインデックスを通知する
	 */
	var currentIndex = 0
		protected set
	val hasError  get() = error.hasError
	protected val cancelling get() = synchronized(cancellingLock) {mCancelling}

	companion object {
		val context: Context get() = CmUtils.getApplicationContext()

		/**
		 * Suspends the caller until the user taps the dialog button. If the dialog cannot be
		 * shown, the exception is swallowed and the caller resumes anyway, so a failure never
		 * leaves it waiting.
		 */
		@JvmStatic
		protected suspend fun showMessage(title:String,message:String) =
				suspendCoroutine<Unit> { cont->
				CoroutineScope(Dispatchers.Main).launch {
					try {
						CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
								message, title, DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
							cont.resume(Unit)
						})
					}
					catch(e:Throwable)
					{
						cont.resume(Unit)
					}
				}
			}
	}

	class Error {
		private var mException: Throwable? = null
		private var mMessage: String? = null
		val hasError: Boolean
			get() = mMessage != null || mException != null

		val message: String
			get() {
				// The text message wins over the exception: with both set, the text is returned;
				// with neither, the result is an empty string.
				return mMessage ?: mException?.message ?: ""
			}

		fun reset() {
			mException = null
			mMessage = null
		}

		fun setError(e: Throwable) {
			if( mException == null ) {
				mException = e
			}
		}

		fun setError(message: String) {
			if( mMessage == null ) {
				mMessage = message
			}
		}

		/**
		 * Unlike message, this prefers the exception's own description over the text message.
		 */
		override fun toString(): String {
			val e = mException
			if( e != null ) {
				return e.toString()
			}
			return if( mMessage != null ) {
				this.message
			}
			else "No error."
		}
	}

	enum class Status {
		INIT,	//	初期状態
		BEGIN,	//	ダウンロード開始
		PROGRESS,	//	ダウンロード進捗
		DOWNLOADED,	//	ダウンロード完了(今回)
		NODATA,	//	ダウンロードデータなし
		ERROR,	//	エラー
		CANCELLED,	// キャンセル完了
		CANCEL_ENABLED, // 条件によってキャンセル可能
	}

	// needToDownload runs at most once per instance; later calls reuse the cached result.
	fun preCheck(): Boolean {
		synchronized (this) {
			if (mPreCheckResult == PreCheckResult.INITIAL) {
				mPreCheckResult = if( this.needToDownload() )
					PreCheckResult.NEED_UPDATE
				else
					PreCheckResult.NO_UPDATE
			}

			return mPreCheckResult == PreCheckResult.NEED_UPDATE
		}
	}

	/**
	 * 内部に完了とマークする
	 */
	protected fun completed() {
		synchronized (this) {
			mPreCheckResult = PreCheckResult.COMPLETED
			CmLog.info("Download task completed. (${this.status})")
		}
	}

	abstract suspend fun download(outDir: File?, canceller: INtDownloadCanceller?): NtResourceDownloaderBase?

	protected suspend fun fire(status: Status = this.status) {
		// The callback is read once, so a change to callback during the hop to the main thread
		// does not affect this notification.
		val cback = callback
		if (cback != null) {
			// The callback always runs on the main thread, and the caller suspends until it
			// returns.
			withContext(Dispatchers.Main) {
				cback(status, this@NtResourceDownloaderBase)
			}
		}
	}

	protected suspend fun fireBegin() {
		// Only the first call made while still in INIT fires BEGIN; later calls do nothing.
		if( this.status == Status.INIT ) {
		    this.status = Status.BEGIN
			fire()
		}
	}

	protected suspend fun fireError(err: String) {
		CmLog.error(this::class.simpleName + ": " + err)
		// An earlier error is kept, but status still becomes ERROR and the callback fires again.
		if( !error.hasError ) {
			error.setError(err)
		}
		this.status = Status.ERROR
		fire()
	}

	protected suspend fun fireError(err: Throwable) {
		CmLog.error(this::class.simpleName + ": " + err.localizedMessage)
		if( !error.hasError ) {
			error.setError(err)
		}
		this.status = Status.ERROR
		fire()
	}

	protected suspend fun fireComplete(s: NtResourceDownloaderBase.Status = Status.DOWNLOADED) {
		CmLog.info(this::class.simpleName + ": completed " + s)
		this.status = s
		fire()
	}

	protected suspend fun fireProgress(percent: Int) {
		this.percent = percent
		this.status = Status.PROGRESS
		fire()
	}

	override fun cancelDownload() {
		synchronized (cancellingLock) {
			// Cancelling the call makes the blocked request or read fail, so downloadToFile ends
			// in its catch block, reports the error and deletes the partial file.
			currentCall?.cancel() // terminates the current connection
			mCancelling = true
		}
	}

	private fun openCall(request: Request):Call? {
		synchronized(cancellingLock) {
			// Returns null while another call is open; downloadToFile then returns false without
			// touching outFile.
			if (currentCall != null)
				return null

			var res:Call? = null
			try {
				currentCall = NwHttpClient.client.newCall(request)
				res = currentCall
			}
			catch (e: Throwable) {
				CmLog.error(e)
			}
			return res
		}
	}
	// Must run after every transfer, or openCall would refuse all later requests.
	private fun closeCall() = synchronized(cancellingLock) {currentCall = null}

	protected suspend fun downloadToFile(url: String, outFile: File, canceller: INtDownloadCanceller?): Boolean {

		val call = openCall(Request.Builder()
				.url(correctUrl(url))
				.get()
				.build()) ?: return false

		// The old file is removed before the response is checked, so a rejected response leaves no
		// file behind.
		CmUtils.deleteDirOrFile(outFile)
		val monitor = SlowDownloadMonitor(canceller)

		try {
			call.executeAsync().use { response ->
				val body = response.body ?: return false

				val contentType = body.contentType() ?: return false
				// A JSON body counts as failure even with a success code, and a body without a
				// content type fails too.
				if (contentType.type == "application" && contentType.subtype == "json") {
					CmLog.error("${this::class.simpleName}.downloadToFile error: json type response ")
					return false
				} else if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
					CmLog.error("${this::class.simpleName}.downloadToFile error response (${response.code})")
					return false
				}

				// Also resets the monitor's no-response timer, so the wait for the response
				// headers is not counted.
				monitor.setContentLength(body.contentLength())

				val total = body.contentLength()
				val istrm = response.body?.byteStream()  ?: return false

				istrm.use { istrm1->
					FileOutputStream(outFile).use { ostrm ->
						val bs = ByteArray(2048)
						var recvd = 0L
						var lastPercent = 0
						while (true) {
							// The canceller is checked before each 2048-byte read. The exception
							// thrown here goes to the catch below.
							if (canceller?.isCancelled() == true)
								throw CancellationException("cancelled by canceller")
							val len = istrm1.read(bs, 0, bs.size)
							if (len <= 0) break;
							recvd += len.toLong()
							monitor.touch(recvd)
							ostrm.write(bs, 0, len)
							// Example: 512 of 2048 bytes gives 25. Progress fires only when the
							// whole percent changes, not on every chunk.
							val p = (recvd * 100 / total).toInt()
							if (p != lastPercent) {
								fireProgress(p)
								lastPercent = p
							}
						}
						ostrm.flush()
					}
				}
				return true
			}
		}
		catch(e:Throwable) {
			CmLog.error(e)
			fireError(e)
			CmUtils.deleteDirOrFile(outFile)
			return false
		}
		finally {
			// Clearing the call allows the next downloadToFile, and closing the monitor stops its
			// polling coroutine.
			closeCall()
			monitor.close()
		}
	}

	/*
		Polls until the system info state is no longer running (0);
		returns that state, or 2 when the download has been cancelled.
	*/
	protected suspend fun updateSysInfoSync(): Int {
		// Asks for a refresh, then polls the state every 500 ms.
		NtSysInfoManager.updateStateAsync()
		val INTERVAL = 500L
		var i=0
		var quick=false
		if( NtSysInfoManager.GetState() != 0){
			return NtSysInfoManager.GetState()
		}
		if( mCancelling) {
			return 2
		}
		delay(INTERVAL)
		while (true) {
			i++
			CmLog.debug("${this::class.simpleName}.updateSysInfoSync(): waiting for sysInfo ($i) ...")
			// Once the wait passes MAX_SYSINFO_WAIT ms, BEGIN and CANCEL_ENABLED fire a single
			// time so the user can cancel. If the limit were 3000, this would happen at i = 7,
			// because 3500 > 3000.
			if (!quick && i * INTERVAL > NtDLEnv.e.MAX_SYSINFO_WAIT) {
				fireBegin()
				fire(Status.CANCEL_ENABLED)
				quick = true
			}
			if( NtSysInfoManager.GetState() != 0 ){
				return NtSysInfoManager.GetState()
			}
			if( mCancelling) {
				return 2
			}
			delay(INTERVAL)
		}
	}

	// Does not wait for the refresh, so the returned state may be the one from before the update.
	protected fun updateSysInfoAsync(): Int {
		NtSysInfoManager.updateStateAsync()
		return NtSysInfoManager.GetState();
	}

	private fun correctUrl(url: String): String {
		return url
	}

	// The polling job starts as soon as the monitor is created and checks once per second until
	// close() or cancellation.
	inner class SlowDownloadMonitor(val canceller: INtDownloadCanceller?): Closeable {
		val initialTime = System.currentTimeMillis()
		var latestTouch = initialTime
		var receivedBytes = 0L
		var totalBytes = 0L
		var job: Job? = null

		fun criteria_1_duration_remaining(cur: Long):Boolean {
			if (totalBytes == 0L) return false
			// (MUST) cancel if the remaining rate exceeds REMAINING_THRESHOLD after the expected duration
			val limit = 8000 * totalBytes / NtDLEnv.e.SLOW_BIT_RATE
			return (cur - initialTime > limit
				&&	(1.0 - receivedBytes.toDouble() / totalBytes) > NtDLEnv.e.REMAINING_THRESHOLD)
		}
		fun criteria_2_no_response(cur: Long):Boolean {
			// (MUST) cancel if no response for longer than NO_RESPONSE_LIMIT
			return cur - latestTouch > NtDLEnv.e.NO_RESPONSE_LIMIT
		}
		/**
		 * Example: 10,000 bytes received over 20,000 ms gives 10,000*8*1000/20,000 = 4000 bps.
		 */
		fun criteria_3_ave_bit_rate(cur: Long):Boolean {
			// (MUST) check average bit-rate after MIN_AVE_DURATION
			// cancel if receivedBytes * 8 * 1000 / (now - initial) < SLOWEST_AVE_BIT_RATE
			return ((cur - initialTime) > NtDLEnv.e.MIN_AVE_DURATION
					&&	receivedBytes * 8 * 1000 / (cur - initialTime) < NtDLEnv.e.SLOWEST_AVE_BIT_RATE)
		}
		fun criteria_4_absolute_duration(cur: Long):Boolean {
			// (MAY) cancel if duration exceeds LONGEST_DURATION (disabled when not positive)
			return (NtDLEnv.e.LONGEST_DURATION > 0
					&& (cur - initialTime) > NtDLEnv.e.LONGEST_DURATION)
		}

		init {
			job = CoroutineScope(Dispatchers.Default).launch {
				while(isActive) {

					// Cancellation from the canceller aborts the HTTP call through cancelDownload
					// and ends the loop.
					if (canceller?.isCancelled() == true) {
						CmLog.info("${this@NtResourceDownloaderBase::class.simpleName}.SlowDownloadMonitor.job ... cancelling with canceller.")
						cancelDownload()
						break
					}

					if (!cancellableState) {
						var judgeRequired = false
						var msg = ""
						val now = System.currentTimeMillis()

						// The criteria are tried in order, and only the first one that matches
						// supplies the logged message.
						if (criteria_1_duration_remaining(now)) {
							msg = "(criteria-1).\n  duration=${(now-initialTime)/1000} sec\n  remaining=${totalBytes-receivedBytes} bytes"
							judgeRequired = true
						}
						else if (criteria_2_no_response(now)) {
							msg = "(criteria-2).\n  no response=${(now-latestTouch)/1000} sec"
							judgeRequired = true
						}
						else if (criteria_3_ave_bit_rate(now)) {
							msg = "(criteria-3).\n  duration=${(now-initialTime)/1000} sec\n  bit-rate=${receivedBytes*8*1000/(now-initialTime)} bps"
							judgeRequired = true
						}
						else if (criteria_4_absolute_duration(now)) {
							msg = "(criteria-4).\n  duration=${(now-initialTime)/1000} sec\n  (only debug)"
							judgeRequired = true
						}

						if( judgeRequired ) {
							CmLog.error("${this@NtResourceDownloaderBase::class.simpleName}.SlowDownloadMonitor.job ... cancel enabled $msg")
						}

						cancellableState = judgeRequired

						if( cancellableState ) {
							// Passes CANCEL_ENABLED to the callback without changing status, so
							// status keeps its previous value.
							fire(Status.CANCEL_ENABLED)
						}
					}
					delay(1000)
				}
				synchronized(this) {
					job = null
				}
			}
		}
		fun touch(recvSize: Long) {
			latestTouch = System.currentTimeMillis()
			receivedBytes = recvSize
		}
		/**
		 * touch(0) resets both the received count and the time of the last activity.
		 */
		fun setContentLength(inBytes: Long) {
			totalBytes = inBytes
			touch(0)
		}

		override fun close() {
			synchronized(this) {
				job?.cancel()
				job = null
			}
		}

	}
}
