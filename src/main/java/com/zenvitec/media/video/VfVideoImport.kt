/*
 * Imports a video as a new document: the source is transcoded to an mp4 in the album storage
 * folder, a thumbnail and the video size are read from the result, and a document is built whose
 * import options carry an add-video-unit command that references the stored video and thumbnail
 * tickets. execute blocks its non-UI calling thread on an event while a coroutine runs the three
 * suspend steps in order, each step only after the previous one succeeded. The steps pass results
 * through the instance fields. While it waits, execute checks progress every 3 seconds and cancels
 * the transcode when progress has stalled below 1.
 */
package com.zenvitec.media.video

import android.content.Context
import android.graphics.Bitmap
import com.zenvitec.cm.SizeF

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cm.ImageUtils
import com.zenvitec.cm.ResetableEvent
import com.zenvitec.df.controller.AttachmentsManager
import com.zenvitec.df.model.IModelManager
import com.zenvitec.df.model.ModelManagerSaveContext
import com.zenvitec.dvm.DvmUtil
import com.zenvitec.lib.utils.utAssert
import com.zenvitec.noteanytime.EditorExternalCommand
import com.zenvitec.nt.INtProgressUI
import com.zenvitec.nt.NtCommand
import com.zenvitec.nt.NtDocument
import com.zenvitec.nt.NtDocumentTemplate
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData
import com.zenvitec.ui.cabinet.CabinetUtils
import com.zenvitec.video.AmvFrameExtractor
import com.zenvitec.video.AmvMediaInfo
import com.zenvitec.video.AmvTranscoder2
import com.zenvitec.video.FitMode

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Video Unit 追加処理
 */
internal class VfVideoImport {
    /**
     * Transcoded result file, set only on successful completion; execute deletes it when no
     * document was produced.
     */
    private var videoFile: File? = null
    private var thumbnail: Bitmap? = null
    private var size: SizeF? = null
    private var documentId: String? = null
    /**
     * Written from transcoder callbacks on the main dispatcher and read by the waiting thread in
     * execute; values below 1 mean a transcode is in progress.
     */
    private var progress = 0f
    private var transcoder: AmvTranscoder2? = null
    /**
     * Present only while a transcode runs; it clears itself before cancelling, deletes the output
     * file and resumes convertVideo with false.
     */
    private var cancelTranscode: (()->Unit)? = null

    /**
     * Returns true only when the completion listener reports success, after storing the result
     * file in videoFile.
     */
    private suspend fun convertVideo(
        sourceFile: File,
        ui: INtProgressUI,
        context: Context,
    ): Boolean {
        transcoder = AmvTranscoder2(sourceFile, context)
        return try {
            suspendCoroutine { cont ->
                transcoder?.apply {
                    // Progress values are posted to the main dispatcher, which updates both the
                    // field polled by execute and the UI.
                    progressListener.set { _, v ->
                        CoroutineScope(Dispatchers.Main).launch {
                            this@VfVideoImport.progress = v
                            ui.progress(v)
                        }
                    }
                    completionListener.set { t, ok ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // On failure the partial result file is removed so nothing
                            // half-written is left behind.
                            if (!ok) {
                                t.resultFile?.delete()
                                cont.resume(false)
                            } else {
                                videoFile = t.resultFile
                                cont.resume(true)
                            }
                        }
                    }
                    val out = File(
                        VfVideoFileManager.getInstance().getAlbumStorageFolder(),
                        "import_video.mp4"
                    )
                    // Any earlier output under the same fixed name is removed before a new empty
                    // file is created.
                    if (out.exists()) {
                        out.delete()
                    }
                    cancelTranscode = {
                        cancelTranscode = null
                        transcoder?.let {
                            it.cancel()
                            CoroutineScope(Dispatchers.Main).launch {
                                if (out.exists()) {
                                    out.delete()
                                }
                                cont.resume(false)
                            }
                        }
                    }
                    out.createNewFile()
                    // Resetting from 1 to 0 arms the stall check in execute for this transcode.
                    progress = 0f
                    transcode(out)
                }
            }
        } catch (err: Throwable) {
            CmLog.error(err)
            false
        } finally {
            // Runs on success, failure or cancel, so the transcoder is always disposed and cancel
            // can no longer be invoked.
            cancelTranscode = null
            transcoder?.dispose()
            transcoder = null
        }
    }

    /**
     * Fails at once when convertVideo produced no file.
     */
    private suspend fun extractThumbnail(): Boolean {
        videoFile ?: return false
        val extractor = AmvFrameExtractor()
        return try {
            suspendCoroutine { cont ->
                extractor.apply {
                    // Asks for a thumbnail fitted inside the HD720 size computed from the video's
                    // own dimensions.
                    chanceForSettingThumbnailSize.add(null) { f, videoSize ->
                        val sz = AmvMediaInfo.calcHD720Size(videoSize.width, videoSize.height)
                        f.setSizingHint(FitMode.Fit, sz.width, sz.height)
                    }
                    onVideoInfoRetrievedListener.add(null) { f ->
                        size = f.videoSize.asSizeF
                    }
                    onThumbnailRetrievedListener.add(null) { _,_,b ->
                        thumbnail = b
                    }
                    // Finishing resumes with true only if a thumbnail bitmap was delivered before
                    // this point.
                    onFinishedListener.add(null) { _, _ ->
                        cont.resume(thumbnail != null)
                    }

                    getThumbnail(videoFile!!)
                }
            }
        } catch (err: Throwable) {
            CmLog.error(err)
            false
        } finally {
            extractor.dispose()
        }
    }

    /**
     * Returns the imported document id, or null on any failure; the temporary state file is
     * removed in every case.
     */
    private fun createDocument(cmdOptions: MutableMap<String, Any>) : String? {
        videoFile ?: return null
        thumbnail ?: return null
        val tmpPath = try {
            File.createTempFile("_video_work", ".state", CmUtils.getTemporaryDataDirectory())
        } catch (err: Throwable) {
            CmLog.error(err, "import image error.")
            return null
        }
        var modelManager: IModelManager? = null
        try {
            modelManager = NtDocumentTemplate.newEmptyDocument(tmpPath)
            if (modelManager == null) {
                CmLog.error("failed to load image")
                return null
            }
            val root = modelManager.rootModel
            val am = AttachmentsManager(root)
            // The thumbnail is stored as a JPEG attachment and saved into the state, then purged
            // from the attachment list while its ticket is kept for the command.
            val hdImg = ImageUtils.createBlobFromBitmap(thumbnail!!, Bitmap.CompressFormat.JPEG)
            val hdTicket = am.registerAttachment(hdImg, "image/jpeg", "video_thumbnail.jpg")
            val saveContext = ModelManagerSaveContext().apply { cramped = true }
            modelManager.ensureSavedToStateData(saveContext)
            am.purgeAttachment(hdTicket)

            // 動画本体を TicketStore に登録し、ドキュメントのコマンドオプションに与えるのです
            val videoTicket = VfVideoFileManager.getInstance().registerMediaFile(videoFile!!, true)

            // The size passed here is the thumbnail's pixel size, not the size field read from the
            // video info.
            cmdOptions["import:editorExternalCommand"] = EditorExternalCommand(NtCommand.CMD_ADD_VIDEO_UNIT)
                .put("videoAddSub", "insert")
                .put("videoTicket", videoTicket)
                .put("videoThumbnailTicket", hdTicket)
                .put("videoSize", SizeF(thumbnail!!.width.toFloat(), thumbnail!!.height.toFloat()))

            // メタデータ設定
            val doc = NtDocumentEditorForMetaData(modelManager)
            DvmUtil.doInitMetaData(doc)
            doc.setMetaData("title", CabinetUtils.getDefaultDocumentTitle())
            modelManager.ensureSavedToStateData(ModelManagerSaveContext())

            // ドキュメントをインポート
            return NtDocument.importDocumentBinary(tmpPath, null, cmdOptions)
        } catch (err: Throwable) {
            CmLog.error(err, "import image error.")
            return null
        } finally {
            // Runs even after an early return inside the try, so the model is closed and the temp
            // file deleted.
            modelManager?.close()
            CmUtils.deleteDirOrFile(tmpPath)
        }
    }

    /**
     * @return documentId. failed null.
     */
    fun execute(sourceFile: File, progress: INtProgressUI, options: MutableMap<String, Any>, context: Context): String? {
        // The method blocks until the work finishes, so running it on the UI thread is refused and
        // null is returned.
        if (CmTaskManager.getInstance().isUIThread) {
            utAssert(false) { "VfVideoImport.import() must be called in sub-thread." }
            return null
        }
        // Auto-reset event, set exactly once at the end of the coroutine.
        val resetEvt = ResetableEvent(manualReset = false, initSet = false)
        var lastProg = 0f
        // Starting at 1 keeps the stall check idle until convertVideo sets progress to 0.
        this.progress = 1f // initialize with 1f.
        CoroutineScope(Dispatchers.Default).launch {
            // [1] 動画を変換
            if (convertVideo(sourceFile, progress, context)) {
                // [2] サムネイルを抽出
                if (extractThumbnail()) {
                    // [3] ドキュメントを生成
                    documentId = createDocument(options)
                }
            }
            // valid thumbnail already converted into JPEG. release it.
            thumbnail?.recycle()
            // A transcoded file that did not become a document is deleted.
            if (documentId == null) {
                videoFile?.delete()
            }
            resetEvt.set()
        }
        // cancel the transcode when progress has not advanced for a whole wait period
        while (!resetEvt.waitOne(3000)) {
            // Example: progress 0.4 at two checks 3 seconds apart counts as a stall and cancels
            // the transcode; reaching 1 stops these checks.
            if (this.progress < 1.0 && lastProg == this.progress) {
                CmLog.error("VfVideoImport: timeout")
                cancelTranscode?.invoke()
            }
            lastProg = this.progress
        }
        return documentId
    }
}
