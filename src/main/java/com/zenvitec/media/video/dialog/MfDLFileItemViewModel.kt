/*
 * Resolves a clip to a local file for a dialog, reporting the file through onFilePrepared and
 * failures through onError and errorInfo. A non-empty ticket looks up an already-stored file in
 * the uploader's status database. Otherwise a serverId starts a background fetch of the clip info
 * and then a temporary download, whose callback posts the file or the error on the main thread.
 * terminate cancels the fetch and disposes the temporary file, and it also runs when the view
 * model is cleared.
 */
package com.zenvitec.media.video.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenvitec.cm.CmLog
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.VfCloud
import com.zenvitec.noteanytime.R
import com.zenvitec.video.AmvDLTempFile
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MfDLFileItemViewModel : ViewModel() {
	private var ticket: String? = null
	private var serverId: String? = null

	private var asyncTask: Deferred<Unit>? = null
	private var tempFile: AmvDLTempFile? = null

	val onError = MutableLiveData<Boolean>()
	val onFilePrepared = MutableLiveData<File>()

	val errorInfo = ErrorInfo()

	/**
	 * Each setter clears the other message field, so a messageId of 0 means messageString holds
	 * the text to show.
	 */
	inner class ErrorInfo {
		var error: Boolean = false
			private set
		var messageId: Int = 0
			private set
		var messageString: String? = null
			private set

		fun setError(messageId: Int) {
			error = true
			messageString = null
			this.messageId = messageId
			onError.value = true
		}

		fun setError(message: String) {
			error = true
			messageString = message
			messageId = 0
			onError.value = true
		}
	}

	override fun onCleared() {
		super.onCleared()
		terminate()
	}

	/**
	 * A ticket takes priority over serverId. Passing the same ticket or serverId again is ignored,
	 * so the current work is not restarted. If both are empty, nothing changes.
	 */
	fun initialize(serverId: String, ticket: String) {
		if (ticket.isNotEmpty()) {
			if (ticket == this.ticket) return
			terminate()

			this.ticket = ticket
			this.onError.value = false
			// This is null when there is no uploader, status database or entry, and observers then
			// receive null.
			this.onFilePrepared.value = VfVideoFileManager.instance.uploader?.statusDb?.getByTicket(ticket)?.file
		} else {
			if (serverId.isNotEmpty()) {
				if (serverId == this.serverId) return
				terminate()

				this.serverId = serverId
				this.onError.value = false
				this.onFilePrepared.value = null
				beginDownload()
			}
		}
	}

	fun terminate() {
		this.ticket = null
		this.serverId = null

		this.asyncTask?.cancel()
		this.asyncTask = null

		this.tempFile?.dispose()
		this.tempFile = null
	}

	private fun beginDownload() {
		val serverId = this.serverId ?: return

		// Runs in its own scope on the Default dispatcher rather than viewModelScope, so terminate
		// is what cancels it.
		this.asyncTask = CoroutineScope(Dispatchers.Default).async {
			try {
				val clipInfo = VfCloud.getClipInfo(serverId)
				val playbackUrl = clipInfo?.playback_url
				if (playbackUrl != null && playbackUrl.isNotEmpty()) {
					// Keeping the reference lets terminate dispose the temporary file, and
					// completion arrives through onDownloaded.
					this@MfDLFileItemViewModel.tempFile = AmvDLTempFile(playbackUrl, ::onDownloaded)
				} else {
					// No playback url.
					withContext(Dispatchers.Main) {
						this@MfDLFileItemViewModel.errorInfo.setError(R.string.Sso_Msg_Server_Error)
					}
				}
			} catch (e: Throwable) {
				CmLog.error(e)
				// Cancellation caused by terminate is only logged and is not reported as a server
				// error.
				if (e !is CancellationException) {
					withContext(Dispatchers.Main) {
						this@MfDLFileItemViewModel.errorInfo.setError(R.string.Sso_Msg_Server_Error)
					}
				}
			} finally {
				this@MfDLFileItemViewModel.asyncTask = null
			}
		}
	}

	private fun onDownloaded(dl: AmvDLTempFile, file: File?) {
		// Moves to Main because LiveData.value may only be set on the main thread.
		CoroutineScope(Dispatchers.Main).launch {
			if (file == null) {
				// Download error.
				CmLog.error(dl.error.message)
				this@MfDLFileItemViewModel.errorInfo.setError(dl.error.message)
			} else {
				// Download completed.
				this@MfDLFileItemViewModel.onFilePrepared.value = file
			}
		}
	}
}
