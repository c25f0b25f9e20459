/*
 * Adds video-specific behaviour to a note editor's unit container: it lists context commands for a
 * selected video unit and carries out video commands sent to the container. performCommand hands
 * each command to a handler. The add handlers read their inputs from string-keyed ext data on a
 * CmContext, build a video model and add it through NtUnitController.addUnit with placement hints
 * in a second set of ext data. Unit creation runs on the UI thread inside a beginEdit/endEdit
 * session. Server imports first fetch data on a background thread, then re-enter the same add
 * path.
 */
package com.zenvitec.un.video

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import com.zenvitec.cm.Blob
import com.zenvitec.cm.CmContext
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.ImageUtils
import com.zenvitec.cm.SizeF
import com.zenvitec.df.model.IModel
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.VfCloud
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.INtUnitContainerExtender
import com.zenvitec.nt.NtCommand
import com.zenvitec.nt.NtDocument
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.nt.NtPageController
import com.zenvitec.nt.NtUnitCommandInfo
import com.zenvitec.nt.NtUnitController
import com.zenvitec.un.video.dialog.SelectFrameDialog
import com.zenvitec.un.video.operation.UnVideoMutingOperation
import com.zenvitec.un.video.operation.UnVideoThumbnailOperation
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.runBlocking

class UnVideoUnitContainerExtender : INtUnitContainerExtender {
    /**
     * Returns null unless the child is an UnVideoUnit whose model type is exactly "$video", so
     * other units get no video commands. The audio entry's label shows the action a tap would
     * take: a muted unit offers to use the video audio, and an unmuted one offers to stop using
     * it.
     */
    override fun commandsForChildUnit(childUnit: NtUnitController?): List<NtUnitCommandInfo>? {
        val videoUnit = childUnit as? UnVideoUnit
                ?: return null

        val type: String? = videoUnit.model.modelType
        if (type != "\$video") {
            return null
        }

        val result = mutableListOf<NtUnitCommandInfo>()
        result.add(NtUnitCommandInfo(NtCommand.CMD_VIDEO_CHANGE_THUMBNAIL, videoUnit.loadResourceString(R.string.MMJNT_LSTR_VIDEO_THUMBNAIL), null, true))
        result.add(NtUnitCommandInfo(NtCommand.CMD_VIDEO_USE_VIDEO_AUDIO, if (videoUnit.isMuted) videoUnit.loadResourceString(R.string.MMJNT_LSTR_VIDEO_USE_VIDEO_AUDIO) else videoUnit.loadResourceString(R.string.MMJNT_LSTR_VIDEO_DONT_USE_VIDEO_AUDIO), null, true))
        if (needsToUpload(videoUnit)) {
            result.add(NtUnitCommandInfo(NtCommand.CMD_VIDEO_UPLOAD_TO_MEDIASERVER, videoUnit.loadResourceString(R.string.MMJNT_LSTR_VIDEO_UPLOAD_TO_SERVER), null, true))
        }

        return result
    }

    /**
     * Returns true for every listed command, even when its handler stops early for lack of a video
     * unit or inputs; false only means the command is not a video command.
     */
    override fun performCommand(command: NtCommand?, context: CmContext?, container: NtUnitController?): Boolean {
        when (command) {
            NtCommand.CMD_VIDEO_INTERNAL_ADD_UNIT -> handleAddVideoUnit(context, container)
            NtCommand.CMD_VIDEO_INTERNAL_ADD_UNIT_FROM_SERVER -> handleAddVideoUnitFromServer(context, container)
            NtCommand.CMD_VIDEO_CHANGE_THUMBNAIL -> handleChangeThumbnail(context, container)
            NtCommand.CMD_VIDEO_USE_VIDEO_AUDIO -> handleUseVideoAudio(context, container)
            NtCommand.CMD_VIDEO_UPLOAD_TO_MEDIASERVER -> handleUploadMovie(context, container)
            NtCommand.CMD_VIDEO_STILL_IMAGE -> handleAddMultiVideoUnit(context, container)
            else -> return false
        }
        return true
    }

    private fun handleUploadMovie(context: CmContext?, destUnit: NtUnitController?) {
        // The target is resolved through getVideoUnit, so the command works on the unit itself or
        // on its single selected child.
        val videoUnit = getVideoUnit(destUnit) ?: return
        videoUnit.uploadVideoFile()
    }

    private fun handleUseVideoAudio(context: CmContext?, destUnit: NtUnitController?) {
        val videoUnit = getVideoUnit(destUnit) ?: return
        // Passes the inverse of the current mute state, so repeating the command toggles it back
        // and forth.
        UnVideoMutingOperation(videoUnit, !videoUnit.isMuted).perform()
    }

    private fun handleChangeThumbnail(context: CmContext?, destUnit: NtUnitController?) {
        val videoUnit = getVideoUnit(destUnit) ?: return
        val ticket = videoUnit.videoTicket ?: return
        val dialog = SelectFrameDialog.newInstance(ticket, videoUnit.thumbnailTime)
        // The chosen position is divided by 1000 before it reaches the operation, so a dialog
        // position of 2500 is stored as 2.5.
        dialog.onThumbnailCreatedListener.set { _, blob ->
            UnVideoThumbnailOperation(videoUnit, blob, dialog.thumbnailPosition.toDouble() / 1000.0).perform()
        }
        dialog.safeShow("videoSelectFrameDialog")
    }

    private fun handleAddVideoUnit(context: CmContext?, destUnit: NtUnitController?) {
        // All work is posted to the UI thread, which lets handleAddVideoUnitFromServer call this
        // from its background task.
        CmTaskManager.getInstance().safeRunOnUIThread {
            if (destUnit == null || context == null) return@safeRunOnUIThread
            val document = destUnit.document ?: return@safeRunOnUIThread
            document.modelManager ?: return@safeRunOnUIThread
            // Uses the unit's own page when it has one, otherwise the current page of the
            // document's main sheet.
            val targetPage = destUnit.getPageController() ?: document.mainSheet.currentPage
            targetPage ?: return@safeRunOnUIThread

            // The try/finally closes the edit session even when unit creation throws, so every
            // beginEdit is matched by an endEdit.
            val sessionId = destUnit.beginEdit(null)
            try {
                // The "videoStillMode" flag, false when absent, picks between a normal video unit
                // and a still-mode copy of an existing unit.
                if (!context.getExtData("videoStillMode", false)) {
                    createVideoUnitWithResource(context, destUnit, document, targetPage!!)
                } else {
                    createSingleStillModeVideoUnit(context, destUnit, targetPage!!)
                }
            } finally {
                destUnit.endEdit(sessionId)
            }
        }
    }

    private fun handleAddVideoUnitFromServer(context: CmContext?, destUnit: NtUnitController?) {
        if (context == null) return
        val serverId = context.getExtData("videoServerId") as? String ?: return
        // The suspend calls run inside runBlocking on a background thread, so they block only that
        // thread.
        CmTaskManager.getInstance().runOnBackground {
            val ticket = runBlocking {
                VfCloud.updateSession()
                val ticket = VfVideoFileManager.getInstance().createTicketForServerId(serverId) ?: return@runBlocking null
                val thumbnail = VfVideoFileManager.getInstance().getImageFromTicket(serverId)
                // The ext data is filled only when a thumbnail arrives; "videoSource" then holds
                // the String ticket, which createVideoUnitWithResource uses directly. Without a
                // thumbnail, the add path decides from whatever the context already holds.
                if (thumbnail != null) {
                    context.setExtData("videoSource", ticket)
                    context.setExtData("videoSize", SizeF(thumbnail.width.toFloat(), thumbnail.height.toFloat()))
                    context.setExtData("videoThumbnail", thumbnail)
                }
                ticket
            }
            if (ticket != null) {
                handleAddVideoUnit(context, destUnit)
            }
        }
    }

    /**
     * Fits the video into a box of ratioToPaper times the paper size while keeping its aspect
     * ratio, and never scales it up. Example with paper 800x1000 and ratio 0.5, giving a 400x500
     * box: a 1920x1080 video becomes 400x225. A 200x600 video keeps width 200, then its height 600
     * exceeds 500, so it is scaled by 500/600 to about 166.7x500.
     */
    private fun sizeOfVideoOnPaper(videoSize: SizeF, paperSize: SizeF, ratioToPaper: Double): SizeF {
        val suggestedSize = SizeF((paperSize.width * ratioToPaper).toFloat(), kotlin.math.floor(paperSize.height * ratioToPaper).toFloat())
        val size = SizeF(0f, 0f)
        size.width = kotlin.math.floor(min(suggestedSize.width.toDouble(), videoSize.width.toDouble())).toFloat()
        size.height = videoSize.height
        // A width cap shrinks the height by the same ratio. Otherwise the video already fits
        // horizontally and keeps its native size.
        if (size.width < videoSize.width) {
            val ratio = size.width / videoSize.width
            size.height = ratio * videoSize.height
        } else {
            size.width = videoSize.width
            size.height = videoSize.height
        }
        // A second pass caps the height, which can only reduce the width further.
        if (size.height > suggestedSize.height) {
            val ratio = suggestedSize.height / size.height
            size.width = size.width * ratio
            size.height = suggestedSize.height
        }
        return size
    }

    private fun createVideoUnitWithResource(context: CmContext, destUnit: NtUnitController, document: NtDocument, targetPage: NtPageController) {
        // The caller runs this on the UI thread, which this path expects.
        assert(CmTaskManager.getInstance().isUIThread())
        // Prebuilt tickets take priority: when "videoTicket", "videoThumbnailTicket" and
        // "videoSize" are all present, no attachment or media file is registered.
        val videoSize = context.getExtData("videoSize") as? SizeF
        val videoTicket = context.getExtData("videoTicket") as? String
        val videoThumbnailTicket = context.getExtData("videoThumbnailTicket") as? String
        if (videoTicket != null && videoThumbnailTicket != null && videoSize != null) {
            internalCreateVideoUnit(context, destUnit, document, targetPage, videoTicket, videoThumbnailTicket, videoSize)
            return
        }
        // The fallback path needs a Bitmap thumbnail and a source. The bitmap is encoded to a blob
        // and stored as a document attachment, and its returned ticket becomes the thumbnail
        // reference.
        val videoThumbnail = context.getExtData("videoThumbnail") as? Bitmap
        val videoSource = context.getExtData("videoSource")
        if (videoSize == null || videoThumbnail == null || videoSource == null) {
            CmLog.error("UnVideoUnit#createVideoUnitWithResource: invalid parameters.")
            return
        }
        val blob = ImageUtils.createBlobFromBitmap(videoThumbnail)

        if (blob == null) {
            CmLog.error("UnVideoUnit#createVideoUnitWithResource: invalid thumbnail.")
            return
        }
        val attachManager = document.attachmentManager

        if (attachManager == null) {
            CmLog.error("UnVideoUnit#createVideoUnitWithResource: no attachment manager.")
            return
        }
        val ticket = attachManager.registerAttachment(blob, blob.mimeType, "video_thumbnail.jpg")
        // A File source is registered with the video file manager to obtain a media ticket; a
        // String source is taken as a ticket already.
        val mediaTicket = if (videoSource is File) {
            VfVideoFileManager.getInstance().registerMediaFile(videoSource, true)
        } else if (videoSource is String) {
            videoSource
        } else {
            CmLog.error("UnVideoUnit#createVideoUnitWithResource: unknown media ticket.")
            return
        }

        internalCreateVideoUnit(context, destUnit, document, targetPage, mediaTicket, ticket, videoSize!!)
    }

    private fun internalCreateVideoUnit(context: CmContext, destUnit: NtUnitController, document: NtDocument, targetPage: NtPageController, videoTicket: String,
                                        videoThumbnailTicket: String, videoSize: SizeF) {
        val modelManager = document.modelManager
        val videoModel = UnVideoUnit.createVideoModel(modelManager, videoTicket, videoThumbnailTicket)
        // The video is sized to at most half the paper in each direction, then added centered,
        // selected but not focused.
        val resultingSize = sizeOfVideoOnPaper(videoSize, SizeF(targetPage.paperWidth, targetPage.paperHeight), 0.5)
        videoModel.setProperty("width", resultingSize.width)
        videoModel.setProperty("height", resultingSize.height)
        context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER)
        context.setExtData("toFocus", false)
        context.setExtData("toSelect", true)
        destUnit.addUnit(videoModel, context)
    }

    /**
     * Builds a still-mode copy of sourceUnit: it points at the same video, gets a newly registered
     * thumbnail attachment and takes the source's current size. layoutAndAddSingleStillModeUnit
     * may shrink that size later. Returns null when the unit, thumbnail, document, attachment
     * manager or video ticket is missing.
     */
    private fun createStillModeModel(sourceUnit: UnVideoUnit?, thumbnail: Blob?, videoStartFrom: Double, videoPlayTo: Double = 0.0): IModel? {
        if (sourceUnit == null || thumbnail == null) return null

        val document = sourceUnit.document ?: return null
        val attachManager = document.attachmentManager ?: return null
        val videoTicket = sourceUnit.videoTicket ?: return null
        val thumbnailId = attachManager.registerAttachment(thumbnail, thumbnail.mimeType, "video_thumbnail.jpg")

        val videoModel = UnVideoUnit.createVideoModel(document.modelManager, videoTicket, thumbnailId)
        videoModel.setProperty("width", sourceUnit.width)
        videoModel.setProperty("height", sourceUnit.height)
        videoModel.setProperty("stillMode", true)
        videoModel.setProperty("startFrom", videoStartFrom)
        // "playTo" is written only when it lies after "startFrom", so the default 0.0 leaves the
        // end unset.
        if (videoStartFrom < videoPlayTo) {
            videoModel.setProperty("playTo", videoPlayTo)
        }
        return videoModel
    }

    private fun createSingleStillModeVideoUnit(context: CmContext, destUnit: NtUnitController, targetPage: NtPageController): Boolean {
        val sourceUnit = context.getExtData("videoSourceUnit") as? UnVideoUnit
        val thumbnail = context.getExtData("videoThumbnail") as? Blob
        // Missing start and end times fall back to 0.0.
        val videoStartFrom = context.getExtData<Double>("videoStartFrom", 0.0) ?: 0.0
        val videoPlayTo = context.getExtData<Double>("videoPlayTo", 0.0) ?: 0.0

        if (sourceUnit != null && thumbnail != null) {
            val videoModel = createStillModeModel(sourceUnit, thumbnail, videoStartFrom, videoPlayTo) ?: return false
            return layoutAndAddSingleStillModeUnit(videoModel, sourceUnit, destUnit, targetPage)
        }
        return false
    }

    // Places the still unit into the largest free gap around the source unit;
    // if no gap is large enough, a quarter-size unit is centered on the source unit.
    private fun layoutAndAddSingleStillModeUnit(videoModel: IModel, sourceUnit: UnVideoUnit, destUnit: NtUnitController, targetPage: NtPageController): Boolean {
        // margin is a quarter of the source's shorter side, and distance (a tenth of margin) is
        // the spacing kept between the two units. Example: a 400x300 source at (100,100) on
        // 800x1000 paper gives margin 75 and distance 7.5. The gaps are top 100, bottom 600, left
        // 100 and right 300, so the bottom wins. The height limit of 592.5 exceeds 300, so the
        // size is kept, and the unit is anchored LEFTTOP at (100, 407.5).
        val sourceUnitRect = RectF(sourceUnit.x, sourceUnit.y, sourceUnit.x + sourceUnit.width, sourceUnit.y + sourceUnit.height)
        val paperSize = SizeF(targetPage.paperWidth, targetPage.paperHeight)
        val margin = min(sourceUnitRect.width(), sourceUnitRect.height()) * 0.25f
        val distance = margin * 0.1f
        val gapTop = sourceUnitRect.top
        val gapBottom = paperSize.height - sourceUnitRect.bottom
        val gapLeft = sourceUnitRect.left
        val gapRight = paperSize.width - sourceUnitRect.right
        val maxGap = max(max(gapTop, gapBottom), max(gapLeft, gapRight))
        val pointLocation: PointF
        var addingPosition = NtUnitController.AddUnitPosition.CENTERCENTER
        if (maxGap < margin) {
            videoModel.setProperty("width", sourceUnit.width * 0.25f)
            videoModel.setProperty("height", sourceUnit.height * 0.25f)
            pointLocation = PointF(sourceUnitRect.left + sourceUnitRect.width() / 2f, sourceUnitRect.top + sourceUnitRect.height() / 2f)
        } else if (maxGap == gapTop || maxGap == gapBottom) {
            val maxHeight = maxGap - distance
            // Shrinking keeps the source's aspect ratio so the copy fits in the gap minus the
            // spacing.
            if (sourceUnit.height > maxHeight) {
                videoModel.setProperty("width", sourceUnit.width * maxHeight / sourceUnit.height)
                videoModel.setProperty("height", maxHeight)
            }
            if (maxGap == gapTop) {
                // Above the source, the anchor is the new unit's bottom-left corner; below it, the
                // anchor is its top-left corner.
                pointLocation = PointF(sourceUnitRect.left, sourceUnitRect.top - distance)
                addingPosition = NtUnitController.AddUnitPosition.LEFTBOTTOM
            } else {
                pointLocation = PointF(sourceUnitRect.left, sourceUnitRect.bottom + distance)
                addingPosition = NtUnitController.AddUnitPosition.LEFTTOP
            }
        } else {
            val maxWidth = maxGap - distance
            if (sourceUnit.width > maxWidth) {
                videoModel.setProperty("width", maxWidth)
                videoModel.setProperty("height", sourceUnit.height * maxWidth / sourceUnit.width)
            }
            if (maxGap == gapLeft) {
                // To the left, the anchor is the new unit's top-right corner so it ends just
                // before the source; to the right, it is the top-left corner.
                pointLocation = PointF(sourceUnitRect.left - distance, sourceUnitRect.top)
                addingPosition = NtUnitController.AddUnitPosition.RIGHTTOP
            } else {
                pointLocation = PointF(sourceUnitRect.right + distance, sourceUnitRect.top)
                addingPosition = NtUnitController.AddUnitPosition.LEFTTOP
            }
        }

        // A new context is used here, so the caller's ext data does not leak into the add call.
        val context = CmContext()
        context.setExtData("location", pointLocation)
        context.setExtData("tapPos", addingPosition)
        context.setExtData("toFocus", false)
        context.setExtData("toSelect", true)
        destUnit.addUnit(videoModel, context)
        return true
    }

    private fun handleAddMultiVideoUnit(context: CmContext?, destUnit: NtUnitController?) {
        if (destUnit == null) return
        val document = destUnit.document ?: return
        document.modelManager ?: return
        val videoUnit = getVideoUnit(destUnit) ?: return
        // Returns without change when the video's marker count exceeds MAX_STILL_UNIT, that is, at
        // 21 or more; otherwise it only deselects destUnit.
        if (videoUnit.markerManager.count > MAX_STILL_UNIT) return
        destUnit.deselect()
    }

    /**
     * Offers upload only when the editor reports the upload command as enabled and the file
     * manager says this unit's video ticket still needs uploading.
     */
    private fun needsToUpload(videoUnit: UnVideoUnit): Boolean {
        val manager = NtEditorWindowController.getInstance().commandManager
        if (manager.isCommandSurelyEnabled(NtCommand.CMD_VIDEO_UPLOAD_TO_MEDIASERVER)) {
            val ticket = videoUnit.videoTicket
            return ticket != null && VfVideoFileManager.getInstance().needsToUpload(ticket)
        }
        return false
    }

    /**
     * Uses destUnit itself when it is a video unit; otherwise it uses the container's selection,
     * but only when exactly one unit is selected and that unit is a video unit.
     */
    private fun getVideoUnit(destUnit: NtUnitController?): UnVideoUnit? {
        if (destUnit == null) {
            return null
        }
        val videoUnit = destUnit as? UnVideoUnit
        if (videoUnit != null) return videoUnit

        val targetUnits = destUnit!!.selectedUnitControllers
        if (targetUnits.size != 1) return null

        return targetUnits[0] as? UnVideoUnit
    }

    companion object {
        /**
         * Compared with a strict greater-than, so a count of exactly 20 still passes the check.
         */
        private const val MAX_STILL_UNIT = 20
    }
}
