/*
 * Represents a video object placed on a note page: it keeps the video and thumbnail attachment
 * tickets and the playback settings in its model, draws a poster with a play button and an
 * upload-status label, and opens a movie player over the poster when the video may be played. The
 * companion object builds video and marker models and answers attachment and video-file visitors.
 * Taps, focus changes, tool and layer broadcasts, and directions received from a shared session
 * all decide when the player is shown or hidden through showPlayer, hidePlayer and hidePlayerCore.
 * An upload observer feeds UploadProgress, and the label is redrawn only when the status or
 * percentage changes. Viewport scroll and zoom events move the open player so it stays over the
 * poster.
 */
package com.zenvitec.un.video

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF

import com.zenvitec.cm.Blob
import com.zenvitec.cm.CmContext
import com.zenvitec.cm.CmLocalIdManager
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cm.ImageUtils
import com.zenvitec.cm.Size
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings
import com.zenvitec.df.controller.AttachmentsManager
import com.zenvitec.df.controller.AttachmentsModelVisitContext
import com.zenvitec.df.controller.BroadcastContext
import com.zenvitec.df.controller.ControllerContext
import com.zenvitec.df.controller.EditContext
import com.zenvitec.df.controller.GeometricProps
import com.zenvitec.df.controller.ModelVisitContext
import com.zenvitec.df.controller.StageQueueingDisposer
import com.zenvitec.df.model.IModel
import com.zenvitec.df.model.IModelManager
import com.zenvitec.df.sprite.PaintSolid
import com.zenvitec.df.sprite.Sprite
import com.zenvitec.df.sprite.Viewport
import com.zenvitec.df.sprite.ViewportListener
import com.zenvitec.media.video.VfEditionDef
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.VfVideoFileManager.IUploadProgress
import com.zenvitec.media.video.compat.MfVideoModelVisitorContext
import com.zenvitec.media.video.uploader.VfUploadStatusDB
import com.zenvitec.media.video.uploader.VfUploadStatusDB.Status
import com.zenvitec.media.video.uploader.VfUploader
import com.zenvitec.ns.direction.INsDirectionHandler
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.ns.direction.NsReceivedDirection
import com.zenvitec.nt.NtCommand
import com.zenvitec.nt.NtCommandManager
import com.zenvitec.nt.NtCurrentLayerChanged
import com.zenvitec.nt.NtDocument
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.nt.NtFocusOption
import com.zenvitec.nt.NtLayerController
import com.zenvitec.nt.NtNoteController
import com.zenvitec.nt.NtToolModeChangedContext
import com.zenvitec.nt.NtUnitController
import com.zenvitec.un.video.operation.UnVideoGeometricOperation
import com.zenvitec.un.video.operation.UnVideoOperation

import kotlin.jvm.JvmStatic

/**
 * A unit controller that also acts as a direction handler, so directions sent to this unit's id
 * reach handleDirections.
 */
class UnVideoUnit(context: ControllerContext, model: IModel, type: String) : NtUnitController(context, model, type), INsDirectionHandler {
    companion object {
        /**
         * The model type name given to new video models by createVideoModel. The backslash escapes
         * the dollar sign, so the stored text begins with a literal dollar sign.
         */
        @JvmField val MODELTYPE: String = "\$video"
        const val STILL_MODE_ENABLED: Boolean = false

        /**
         * Padding around the upload-status text, in sprite units: 4 on the left and right and 2 on
         * the top and bottom, added in updateMessageSprite before the label is scaled.
         */
        const val MSG_SPRITE_MARGIN_HORZ: Float = 4.0f
        const val MSG_SPRITE_MARGIN_VERT: Float = 2.0f

        // Video Button
        private const val BTN_LINE_WIDTH: Float = 6.0f
        /**
         * Light-gray outline and dark-gray fill for the round play button drawn in
         * createButtonSprite.
         */
        private val COLOR_BTN_FG: Int = Color.argb(0xFF, 0xEE, 0xEE, 0xEE)
        private val COLOR_BTN_BG: Int = Color.argb(0xFF, 80, 80, 80)

        /**
         * Creates an empty markers model in the same model manager and stores it on the unit model
         * under VIDEO_MARKERS, so the markers are saved with the unit.
         */
        @JvmStatic
        fun createMarkerModel(unitModel: IModel): IModel {
            val model: IModel = unitModel.getModelManager().newModel(ModelDef.MODELTYPE_VIDEO_MARKERS)
            unitModel.setProperty(ModelDef.VIDEO_MARKERS, model)
            return model
        }

        /**
         * Builds a new video model at the latest version, with a freshly generated unit id of type
         * "unit" and both attachment tickets. The caller must insert the returned model into the
         * document.
         */
        @JvmStatic
        fun createVideoModel(modelManager: IModelManager, videoTicket: String, thumbnailTicket: String): IModel {
            val model: IModel = modelManager.newModel(MODELTYPE)
            model.setVersion(ModelDef.Value.VIDEO_VERSION_LATEST)

            model.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"))
            model.setProperty(ModelDef.Prop.VIDEO_DATA_TICKET, videoTicket)
            model.setProperty(ModelDef.Prop.VIDEO_THUMBNAIL_TICKET, thumbnailTicket)

            return model
        }

        /**
         * Installs the undo performer for video undo models on the given manager.
         * unregisterPerformer passes null for the same type in its place.
         */
        @JvmStatic
        fun registerPerformer(targetModelManager: IModelManager) {
            targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_VIDEO_UNDO, UnVideoUndoPerformer())
        }

        @JvmStatic
        fun unregisterPerformer(targetModelManager: IModelManager) {
            targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_VIDEO_UNDO, null)
        }

        /**
         * Handles only the thumbnail ticket. The video data ticket is reported by
         * visitModelForVideoFileManager instead, because the video file is managed apart from
         * ordinary attachments.
         */
        @JvmStatic
        fun visitModelForAttachments(model: IModel, attContext: AttachmentsModelVisitContext) {
            val command: AttachmentsModelVisitContext.VisitorCommand? = attContext.getCommand()
            when (command) {
                AttachmentsModelVisitContext.VisitorCommand.CollectTicket -> {
                    attContext.getTickets().add(model.getPropertyAsString(ModelDef.Prop.VIDEO_THUMBNAIL_TICKET))
                }
                // The ticket is swapped only when the replace table has an entry for the current
                // thumbnail ticket. A unit whose ticket is not in the table keeps its old value.
                AttachmentsModelVisitContext.VisitorCommand.ReplaceTicket -> {
                    val oldTicket = model.getPropertyAsString(ModelDef.Prop.VIDEO_THUMBNAIL_TICKET)
                    if (oldTicket != null) {
                        val newTicket: String? = attContext.getReplaceTable().get(oldTicket)
                        if (newTicket != null) {
                            model.setProperty(ModelDef.Prop.VIDEO_THUMBNAIL_TICKET, newTicket)
                        }
                    }
                }
                else -> Unit
            }
        }

        /**
         * Acts only on visitor contexts of the video-file type and only when the model holds a
         * data ticket. Other contexts and commands leave the model untouched.
         */
        @JvmStatic
        fun visitModelForVideoFileManager(model: IModel, context: ModelVisitContext) {
            val videoManagerContext = context as? MfVideoModelVisitorContext
            if (videoManagerContext != null) {
                val dataTicket = model.getPropertyAsString(ModelDef.Prop.VIDEO_DATA_TICKET)
                if (dataTicket != null) {
                    val command = videoManagerContext.command
                    when (command) {
                        MfVideoModelVisitorContext.VisitorCommand.CollectTicket -> {
                            videoManagerContext.tickets.add(dataTicket)
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Implemented by dialogs the unit may open, so they can be closed without user action.
     */
    interface IClosableDialog {
        fun forceClose()
    }

    /**
     * Property names stored on the video unit's model. Still mode, start time, play-to time and
     * mute are stored only when set, and readers fall back to defaults.
     */
    object ModelDef : NtUnitController.ModelDef() {
        object Value {
            @JvmField val VIDEO_VERSION_LATEST = 1
        }

        object Prop {
            @JvmField val VIDEO_DATA_TICKET = "dataTicket"
            @JvmField val VIDEO_THUMBNAIL_TICKET = "thumbnailTicket"
            @JvmField val VIDEO_THUMBNAIL_TIME = "thumbnailTime"
            @JvmField val VIDEO_STILL_MODE = "stillMode"
            @JvmField val VIDEO_START_FROM = "startFrom"
            @JvmField val VIDEO_PLAY_TO = "playTo"
            @JvmField val VIDEO_IS_MUTED = "isMuted"
        }

        @JvmField val VIDEO_MARKERS = "markers"
        @JvmField val MODELTYPE_VIDEO_MARKERS = "video.markers"
    }

    object UndoModelDef {
        @JvmField val MODELTYPE_VIDEO_UNDO = "video.undo"
        @JvmField val VIDEO_UNDO_VERSION_LATEST = 1
    }

    /**
     * Keys for the extended data passed with commands that create or edit video units. Each one
     * carries a single item, such as a source file, a ticket, a trimming range or a sub-command.
     */
    object ExtInfoKey {
        // video unit 用の拡張情報キー
        @JvmField val VIDEO_SOURCE = "videoSource"                  // 動画の元ファイル
        @JvmField val VIDEO_RAW_SOURCE = "videoRawSource"           // raw ファイル
        @JvmField val VIDEO_THUMBNAIL = "videoThumbnail"            // サムネイル
        @JvmField val VIDEO_TICKET = "videoTicket"                  // 動画の ticket
        @JvmField val VIDEO_THUMBNAIL_TICKET = "videoThumbnailTicket"   // サムネイルの ticket
        @JvmField val VIDEO_SIZE = "videoSize"                      // 動画のサイズ
        @JvmField val VIDEO_START_FROM = "videoStartFrom"           // 動画の再生開始位置
        @JvmField val VIDEO_PLAY_TO = "videoPlayTo"                 // 動画の再生終了位置
        @JvmField val VIDEO_STILL_MODE = "videoStillMode"           // 静止画モード
        @JvmField val VIDEO_SOURCE_UNIT = "videoSourceUnit"         // 元の unit
        @JvmField val VIDEO_SERVER_ID = "videoServerId"             // 動画のサーバID
        @JvmField val VIDEO_SUB_COMMAND = "videoAddSub"             // サブコマンド
        @JvmField val VIDEO_TARGET_DOC_ID = "videoDocId"            // 動画が属するドキュメント ID
        @JvmField val VIDEO_DELETE_ON_CLOSE = "videoDelOnClose"     // whether to delete the video file when the unit gets closed
    }

    /**
     * Values for the VIDEO_SUB_COMMAND key, naming which step of a video command to run.
     */
    object ExtInfoValue {
        // サブコマンドに指定する値
        @JvmField val SUB_CMD_TRIMMING = "trimming"
        @JvmField val SUB_CMD_INSERT = "insert"
        @JvmField val SUB_CMD_FINISH = "finish"
    }

    /**
     * Child sprites of the unit sprite. The poster is created in every init. The button and
     * message sprites stay null in still mode, so every use of them must handle null.
     */
    private var m_posterSprite: Sprite? = null
    private var m_buttonSprite: Sprite? = null
    private var m_messageSprite: Sprite? = null

    private var m_state: State = State()

    /**
     * The player currently shown for this unit, or null when none is shown. It is set only by
     * showPlayer and cleared by hidePlayerCore.
     */
    var mMoviePlayer: IUnMoviePlayer? = null

    /**
     * The last chairman direction received. showPlayer passes it to the player manager so a new
     * player starts in the state it requests. It is cleared when a direction neither reaches a
     * player nor opens one.
     */
    private var mReservedDirection: IWvvChairmansDirection? = null

    private class State {
        var isOnCurrentPage: Boolean = false
    }

    /**
     * Loads and exposes this unit's markers. showPlayer and onPlayerRestoredByAndroid copy them
     * into the player.
     */
    val markerManager: UnVideoMarkerManager = UnVideoMarkerManager(this)

    // Retrieve the Thumbnail information to Poster Sprite
    private var thumbnailTicket: String?
        get() = _model.getPropertyAsString(ModelDef.Prop.VIDEO_THUMBNAIL_TICKET)
        set(ticket) { _model.setProperty(ModelDef.Prop.VIDEO_THUMBNAIL_TICKET, ticket) }

    // Retrieve the video information
    var videoTicket: String?
        get() = _model.getPropertyAsString(ModelDef.Prop.VIDEO_DATA_TICKET)
        /**
         * Only code inside this class may change the data ticket. Other classes can read it, for
         * example to start an upload.
         */
        private set(ticket) { _model.setProperty(ModelDef.Prop.VIDEO_DATA_TICKET, ticket) }

    /**
     * Looks the thumbnail up in the document's attachment manager. It is null when there is no
     * ticket, no document or no matching attachment, and updateSprite then draws an outline in
     * place of the picture.
     */
    private val thumbnailBlob: Blob? get() {
        val t: String? = thumbnailTicket
        return if (t != null) attachmentManager?.getAttachment(t) else null
    }

    /**
     * Playback position, in the same units as the player, stored with the thumbnail. It defaults
     * to 0.0 when the property is absent.
     */
    internal val thumbnailTime: Double
        get() = _model.getPropertyAsDouble(ModelDef.Prop.VIDEO_THUMBNAIL_TIME, 0.0)

    private var onCurrentPage: Boolean
        get() = m_state.isOnCurrentPage
        set(flag) { m_state.isOnCurrentPage = flag }

    /**
     * Storing only true and deleting the property for false keeps an unmuted unit's model free of
     * the key. Any open player is updated at once.
     */
    var isMuted: Boolean
        get() = _model.getPropertyAsBool(ModelDef.Prop.VIDEO_IS_MUTED, false)
        set(flag) {
            if (flag) {
                _model.setProperty(ModelDef.Prop.VIDEO_IS_MUTED, flag)
            } else {
                _model.deleteProperty(ModelDef.Prop.VIDEO_IS_MUTED)
            }
            mMoviePlayer?.isMuted = flag
        }

    /**
     * Null whenever the unit has no document yet, so thumbnailBlob must handle null.
     */
    val attachmentManager: AttachmentsManager? get() = document?.attachmentManager

    private var stillMode: Boolean
        get() = _model.getPropertyAsBool(ModelDef.Prop.VIDEO_STILL_MODE, false)
        set(flag) {
            if (flag) _model.setProperty(ModelDef.Prop.VIDEO_STILL_MODE, flag) else _model.deleteProperty(ModelDef.Prop.VIDEO_STILL_MODE)
        }

    /**
     * Start and end positions used in still mode. The getters return 0.0 when the properties are
     * missing.
     */
    var startFromInStillMode: Double
        get() = _model.getPropertyAsDouble(ModelDef.Prop.VIDEO_START_FROM, 0.0)
        private set(v) { _model.setProperty(ModelDef.Prop.VIDEO_START_FROM, v) }

    var playToInStillMode: Double
        get() = _model.getPropertyAsDouble(ModelDef.Prop.VIDEO_PLAY_TO, 0.0)
        private set(v) { _model.setProperty(ModelDef.Prop.VIDEO_PLAY_TO, v) }

    private val unitManager: UnVideoUnitManager?
        get() = noteController?.videoUnitManager

    /**
     * True when this unit's layer is the current layer of the note's current page.
     */
    private val inCurrentLayer: Boolean
        get() = layerController() == noteController.currentPage.currentLayer

    /**
     * Returns false for a hidden layer and true for any visible layer.
     */
    private fun isPlayableLayer(layer: NtLayerController): Boolean {
        if (!layer.visible) return false
        if (layer == layer.pageController().currentLayer) {
        }
        return true
    }

    /**
     * In edit mode, the video is playable only with the select tool and only on the current layer.
     * In every other edit mode, any visible layer is playable. For example, with the pen tool in
     * edit mode this returns false even on the current layer.
     */
    private fun isPlayableMode(editMode: NtDocument.EditMode, toolMode: NtDocument.ToolMode): Boolean {
        return if (editMode == NtDocument.EditMode.EDITMODE) {
            if (toolMode == NtDocument.ToolMode.SELECT) {
                inCurrentLayer
            } else {
                false
            }
        } else isPlayableLayer(layerController())
    }

    private fun isPlayable(): Boolean {
        val editMode: NtDocument.EditMode = noteController.editMode
        val toolMode = noteController.toolMode
        return isPlayableMode(editMode, toolMode)
    }

    /**
     * The upload label is shown only in this state, because updateMessageSprite hides it
     * otherwise.
     */
    private fun isSelectionMode(): Boolean {
        return noteController.editMode == NtDocument.EditMode.EDITMODE &&
                noteController.toolMode == NtDocument.ToolMode.SELECT
    }

    /**
     * Keeps an open player over the poster while the page is moved. The player's rectangle is
     * recomputed on every changing, changed and end event of scrolling and zooming, and on size
     * changes. Start events need no work because the position has not moved yet.
     */
    inner class ManipulationListener : ViewportListener {
        private fun adjustPlayerPosition(): Unit {
            mMoviePlayer?.adjustPosition(getPlayerRectOnScroller())
        }

        override fun scrollStart(): Unit {
        }

        override fun scrollEnd(inertia: Boolean): Unit {
            adjustPlayerPosition()
        }

        override fun scrollInertiaStart(): Unit {
        }

        override fun scrollInertiaEnd(complete: Boolean): Unit {
            adjustPlayerPosition()
        }

        override fun scrollChanging(): Unit {
            adjustPlayerPosition()
        }

        override fun scrollChanged(): Unit {
            adjustPlayerPosition()
        }

        override fun zoomStart(): Unit {
        }

        override fun zoomEnd(rebound: Boolean): Unit {
            adjustPlayerPosition()
        }

        override fun zoomReboundStart(): Unit {
        }

        override fun zoomReboundEnd(complete: Boolean): Unit {
            adjustPlayerPosition()
        }

        override fun zoomChanging(): Unit {
            adjustPlayerPosition()
        }

        override fun zoomChanged(): Unit {
            adjustPlayerPosition()
        }

        override fun sizeChanged(width: Int, height: Int): Unit {
            adjustPlayerPosition()
        }
    }

    /**
     * Created lazily and then reused, so the same listener object can later be removed from the
     * viewport it was added to.
     */
    val manipulationListener: ViewportListener by lazy {
        ManipulationListener()
    }

    /**
     * Sprites are created on the UI thread, and the upload check runs on the calling thread. The
     * button and message sprites are added after the poster.
     */
    override fun init(context: ControllerContext): Unit {
        super.init(context)

        CmTaskManager.getInstance().safeRunOnUIThread {
            m_posterSprite = Sprite()
            _sprite.addChild(m_posterSprite)

            // In still mode only the poster is built. updatePlayAndForbiddenSprite and the other
            // sprite updates then skip the button and the label.
            if (stillMode) {
                m_buttonSprite = null
                m_messageSprite = null
            } else {
                m_buttonSprite = createButtonSprite()
                m_messageSprite =  createMessageSprite()
                updatePlayAndForbiddenSprite()

                _sprite.addChild(m_buttonSprite)
                _sprite.addChild(m_messageSprite)
            }

            updateSprite()
        }

        // upload 対象か調べる
        val ticket: String? = videoTicket
        // An upload is considered only when an uploader exists and the unit has a data ticket. The
        // current status is shown at once, and a listener keeps it current. The returned handle is
        // stored so preDestroyController can remove the listener.
        val uploader: VfUploader? = VfVideoFileManager.getInstance().uploader
        if (uploader != null && ticket != null) {
            if (VfVideoFileManager.getInstance().needsToUpload(ticket)) {
                setUploadStatus(uploader.statusDb.getStatusByTicket(ticket))
                // upload 状況をアップデートするリスナーを登録
                handleVideoUploadStateChanged = uploader.observer.addListener(ticket, this::onVideoUploadStateChanged)
                // Starts the upload automatically only if the settings allow it for this kind of
                // document, which depends on whether it is a collaboration document.
                if (VfVideoFileManager.getInstance().getSettingInfo().checkAutoUpload(document.isCollabo)) {
                    uploader.start(ticket)
                }
            }
        }

        registerCollaboHandler()

        // A unit that is newly created, rather than restored, counts as on the current page from
        // the start.
        if (!context.isRestored) onCurrentPage = true

        if (pageController.isCurrentPage) unitManager?.enlistVideoUnit(this)
    }

    /**
     * After any geometry change, the poster and overlays are redrawn on the UI thread. This is
     * skipped before init has created the poster.
     */
    override fun setSpriteGeometry(props: GeometricProps): Unit {
        super.setSpriteGeometry(props)

        if (m_posterSprite != null)
            CmTaskManager.getInstance().safeRunOnUIThread { updateSprite() }
    }

    /**
     * Calls setSpriteGeometry with default GeometricProps, mainly to force the redraw that it
     * triggers.
     */
    fun refreshSpriteGeometry() {
        setSpriteGeometry(GeometricProps())
    }

    fun refreshThumbnail() {
        CmTaskManager.getInstance().safeRunOnUIThread { updateSprite() }
    }

    fun uploadVideoFile() {
        val ticket: String? = videoTicket
        if (ticket != null) VfVideoFileManager.getInstance().movieUpload(ticket)
    }

    /**
     * Tear-down runs in this order: stop listening for upload events, close the player on the UI
     * thread, leave the unit manager, then call the base class.
     */
    override fun preDestroyController(context: ControllerContext): Unit {
        val ticket: String? = videoTicket
        if (ticket != null) VfVideoFileManager.getInstance().uploader?.observer?.removeListener(ticket, handleVideoUploadStateChanged)

        CmTaskManager.getInstance().safeRunOnUIThread {
            if (mMoviePlayer != null) hidePlayerCore()
            closeAllDialogs()

            if (m_state.isOnCurrentPage) onCurrentPage = false
        }

        unitManager?.delistVideoUnit(this)

        super.preDestroyController(context)
    }

    /**
     * Unregisters from the direction manager. This mirrors registerCollaboHandler in init and,
     * like it, does nothing for units that cannot be directed.
     */
    override fun destroyController(context: ControllerContext): Unit {
        unregisterCollaboHandler()

        super.destroyController(context)
    }

    private fun updatePlayAndForbiddenSprite() {
        if (!stillMode) {
            updateButtonSprite()
            updateMessageSprite()
        }
    }

    /**
     * Tool-mode and current-layer changes can make the video unplayable, or change whether the
     * player may edit. An open player is closed in the first case and switched in the second. The
     * method always returns false.
     */
    override fun listenBroadcast(eventContext: BroadcastContext): Boolean {
        super.listenBroadcast(eventContext)

        when (eventContext) {
            is NtToolModeChangedContext,
            is NtCurrentLayerChanged -> {
                updatePlayAndForbiddenSprite()

                mMoviePlayer?.let { player ->
                    val editMode = noteController.editMode
                    val toolMode = noteController.toolMode
                    if (!isPlayableMode(editMode, toolMode)) {
                        hidePlayer()
                        return false
                    }

                    // 編集可否について確認
                    val readOnly = isReadOnly
                    // The player's read-only flag is changed only when it differs. Once the player
                    // becomes editable, focus is requested for this unit if it is not already
                    // focused.
                    if (player.isReadOnly != readOnly) {
                        CmTaskManager.getInstance().safeRunOnUIThread { player.isReadOnly = readOnly }
                        if (!readOnly && !hasFocus()) {
                            appFrame.requestSetFocus(this)
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Sizes the poster to the unit sprite and draws the thumbnail stretched to fill it. Width and
     * height are scaled separately, so the aspect ratio is not kept.
     */
    private fun updateSprite() {
        val width: Float = _sprite.width
        val height: Float = _sprite.height
        m_posterSprite?.width = width
        m_posterSprite?.height = height

        // setup Sprite shape
        _sprite?.graphics?.clear()
        m_posterSprite?.graphics?.clear()

        m_posterSprite?.graphics?.let {
            val poster: Blob? = thumbnailBlob
            if (poster != null) {
                val bmp: Bitmap = ImageUtils.createBitmapFromBlob(poster, 0, 0, Size())!!
                it.drawImage(0.0f, 0.0f, bmp, getWidth()/bmp.width, getHeight()/bmp.height)
            } else {
                // Without a thumbnail, a light-gray frame 0.5 wide is drawn. It is inset by half
                // the line width so the stroke stays inside the sprite. For a width of 200, the
                // frame runs from x = 0.25 to 199.75.
                it.lineWidth = 0.5f
                it.linePaint = PaintSolid(Color.LTGRAY)
                it.fillPaint = null
                val sw: Float = 0.5f
                val hsw: Float = sw/2
                it.drawRect(hsw, hsw, width-sw, height-sw)
            }
        }

        // The button and label depend on the size just set, so they are repositioned afterwards.
        updatePlayAndForbiddenSprite()
    }

    /**
     * Draws the play button at a fixed 60 by 60 size, and updateButtonSprite scales it later. The
     * circle has radius 25 and a stroke 6 wide, so it reaches 25 + 3 = 28 from the center, inside
     * the 30 allowed by the clipping bounds.
     */
    private fun createButtonSprite(): Sprite {
        // the sprite will be resize later
        val sprite = Sprite()
        sprite.isClipping = true
        sprite.width = 60.0f
        sprite.height = 60.0f

        val center = 30.0f
        val radius = 25.0f
        // The square root of 3 (the tangent of 60 degrees) places the triangle's corners so each
        // lies 2 × halfLen = 15.4 from the center. The result is an equilateral triangle pointing
        // right, with sides of about 26.7.
        val r60dgt = Math.sqrt(3.0).toFloat()

        sprite.graphics?.let { g ->
            // draw button background with window border line
            g.lineWidth = BTN_LINE_WIDTH
            g.linePaint = PaintSolid(COLOR_BTN_FG)
            g.fillAlpha = 0.5f
            g.fillPaint = PaintSolid(COLOR_BTN_BG)
            g.drawCircle(center, center, radius)

            // draw trangle
            val triLen: Float = 15.4f
            val halfLen: Float = triLen/2
            val tri = arrayOf(
                PointF(2*halfLen+center, center),
                PointF(center-halfLen, center-r60dgt*halfLen),
                PointF(center-halfLen, center+halfLen*r60dgt))

            g.lineWidth = 0.0f
            g.fillAlpha = 1.0f
            g.fillPaint = PaintSolid(Color.argb(255, 238, 238, 238))
            g.drawPolyline(tri)
        }

        return sprite
    }

    /**
     * Hides the button whenever the video is not playable in the current mode. Otherwise it scales
     * the button to 30% of the unit's shorter side and centers it. For a 400 by 200 unit, the
     * scale is 200 × 0.3 / 60 = 1.0, and the button sits at x = 170, y = 70.
     */
    private fun updateButtonSprite() {
        m_buttonSprite?.let {
            if (!isPlayable()) {
                it.isVisible = false
                return
            }

            val minusize = Math.min(getWidth(), getHeight())
            val scale = minusize*0.3f/it.width
            it.scaleX = scale
            it.scaleY = scale
            val width = _sprite.width
            val height = _sprite.height
            it.x = (width - it.width*scale) / 2.0f
            it.y = (height - it.height*scale) / 2.0f
            it.isVisible = true
        }
    }

    private fun createMessageSprite(): Sprite {
        // the sprite will be resize later
        val sprite = Sprite()
        sprite.isClipping = true
        sprite.isVisible = false

        return sprite
    }

    /**
     * Shows a label only when there is an upload message, the select tool is active in edit mode,
     * and cloud features are available. The label is drawn at its natural size, then shrunk so it
     * takes no more than half the host's width and half its height. It is anchored to the
     * bottom-right corner.
     */
    private fun updateMessageSprite() {
        val sprite: Sprite = m_messageSprite ?: return

        val message = uploadProgress.message
        if (message == null || !isSelectionMode() || !VfEditionDef.isCloudAvailable()) {
            sprite.isVisible = false
            return
        }

        sprite.graphics.run {
            clear()

            fontSize = 8.0f
            textPaint = PaintSolid.BLACK
            fillAlpha = 0.5f
            fillPaint = PaintSolid.WHITE
            lineWidth = 0.0f

            val bounds = rectOfString(message)!!
            val spriteWidth = bounds.width() + MSG_SPRITE_MARGIN_HORZ * 2
            val spriteHeight = bounds.height() + MSG_SPRITE_MARGIN_VERT * 2

            drawRect(0.0f, 0.0f, spriteWidth, spriteHeight)
            drawString(MSG_SPRITE_MARGIN_HORZ, MSG_SPRITE_MARGIN_VERT, message)

            sprite.width = spriteWidth
            sprite.height = spriteHeight

            val hostWidth = _sprite.width
            val hostHeight = _sprite.height
            val hostHalfWidth = hostWidth / 2.0f
            val hostHalfHeight = hostHeight / 2.0f
            // For example, on a 200 by 100 host with a 120 by 20 label, scaleX = 100 / 120 ≈ 0.83
            // and scaleY = 1. The smaller value, 0.83, gives x = 100 and y ≈ 83.3.
            val scaleX = if (spriteWidth > hostHalfWidth) hostHalfWidth / spriteWidth else 1.0f
            val scaleY = if (spriteHeight > hostHalfHeight) hostHalfHeight / spriteHeight else 1.0f
            val scale = Math.min(scaleX, scaleY)

            sprite.scaleX = scale
            sprite.scaleY = scale
            sprite.x = hostWidth - spriteWidth * scale
            sprite.y = hostHeight - spriteHeight * scale
        }
        sprite.isVisible = true
    }

    /**
     * Geometry changes are carried out by a video geometry operation with the caller's edit
     * context, not by the base implementation.
     */
    override fun setGeometricProps(props: GeometricProps, editContext: EditContext?, option: NtUnitController.GeometricPropsOption) {
        UnVideoGeometricOperation(this, props).performWithEditContext(editContext, null)
    }

    /**
     * Rebuilds an operation from the stored undo model and runs it without an edit context. If the
     * model cannot be decoded, it logs an error and does nothing.
     */
    override fun performUndoOrRedo(isUndo: Boolean, model: IModel) {
        val operation: UnVideoOperation? = UnVideoOperation.operationFromUndoModel(model, this)
        if (operation != null) operation.performWithEditContext(null, null)
        else CmLog.error("failed to restore operation from undo model")
    }

    // Collabo 制御用 hook ポイント
    override fun ignoreFocusRestrictionsByOthers(): Boolean { return true }
    /**
     * A video unit keeps a fixed size and orientation, and ignores focus restrictions set by other
     * users.
     */
    override fun noResizingX(): Boolean { return true }
    override fun noResizingY(): Boolean { return true }
    override fun noRotating(): Boolean { return true }

    /**
     * Only directable units register, and they register under the id returned by
     * getDirectionHandlerID.
     */
    private fun registerCollaboHandler() {
        if (!isDirectable) return
        getDirectionManager()?.registerHandler(this)
    }

    private fun unregisterCollaboHandler() {
        if (!isDirectable) return
        getDirectionManager()?.unregisterHandler(this)
    }

    override fun getDirectionHandlerID(): String {
        return unitId
    }

    /**
     * The whole batch runs inside one StageQueueingDisposer. The finally block disposes it and
     * runs onCompleted even if a direction throws.
     */
    override fun handleDirections(receivedDirections: List<NsReceivedDirection>?, observer: INsDirectionObserver?, onCompleted: Runnable?) {
        val disposer = StageQueueingDisposer(stage)
        try {
            receivedDirections?.let { directions ->
                for (receivedDirection in directions) {
                    handleOneDirection(receivedDirection, observer)
                }
            }
        } finally {
            disposer.dispose()
            if (onCompleted != null) onCompleted.run()
        }
    }

    /**
     * Edit operations are tried first and apply whatever the layer's state. Playback (chairman)
     * directions apply only when the unit's layer is visible. Anything else is logged as unknown.
     */
    private fun handleOneDirection(receivedDirection: NsReceivedDirection, observer: INsDirectionObserver?) {
        val direction: Any = receivedDirection.direction()

        val operation: UnVideoOperation? = UnVideoOperation.operationFromDirection(direction, this)
        if (operation != null) {
            operation.performWithEditContext(null, observer)
            return
        }

        val layer: NtLayerController = layerController()
        if (!isPlayableLayer(layer)) return

        val chairman: IWvvChairmansDirection? = UnVideoChairmansDirection.handleDirection(receivedDirection, this)
        if (chairman != null) {
            handleChairmansDirection(chairman)
            return
        }

        CmLog.error("video unit received unknown direction")
    }

    /**
     * Must run on the UI thread, which handleChairmansDirection ensures. An open player is given
     * the direction and closed when its status is CLOSED. With no player, a new one is opened only
     * for a status other than CLOSED, or for PAUSED when the action is SEEK. Otherwise the stored
     * direction is cleared.
     */
    private fun handleChairmansDirectionInternal(chairman: IWvvChairmansDirection) {
        mReservedDirection = chairman

        // 再生中のプレイヤーへ渡す
        val player = mMoviePlayer
        if (player != null) {
            player.request(chairman)
            // 再生キャンセル
            if (chairman.status == WvvChairmansStatus.CLOSED) {
                hidePlayer()
            }
            return
        }

        if (chairman.status != WvvChairmansStatus.CLOSED &&
            (chairman.status != WvvChairmansStatus.PAUSED || chairman.action == WvvChairmansAction.SEEK)) {
            val editMode: NtDocument.EditMode = noteController.editMode
            val toolMode = noteController.toolMode
            // In view and laser modes the player opens directly. In edit mode with the select tool
            // on the current layer, the player opens through the focus request, because setFocus
            // calls showPlayer. Any other edit state first switches the note to laser mode.
            if (editMode != NtDocument.EditMode.VIEWMODE &&
                editMode != NtDocument.EditMode.LASERMODE) {
                if (editMode == NtDocument.EditMode.EDITMODE &&
                    toolMode == NtDocument.ToolMode.SELECT &&
                    inCurrentLayer) {
                    appFrame.requestSetFocus(this)
                } else {
                    // レーザーモードへ
                    val context = CmContext()
                    context.setExtData("index", NtNoteController.NoteMode.LASER)

                    val document = NtEditorWindowController.getInstance()
                    val commandManager: NtCommandManager? = document?.commandManager
                    if (commandManager != null) commandManager.execCommand(NtCommand.CMD_SET_NOTEMODE, context)

                    showPlayer()
                }
            } else {
                showPlayer()
            }
            return
        }

        mReservedDirection = null
    }

    private fun handleChairmansDirection(chairman: IWvvChairmansDirection) {
        CmTaskManager.getInstance().safeRunOnUIThread {
            handleChairmansDirectionInternal(chairman)
        }
    }

    /**
     * Upload state shown by the message sprite. handleVideoUploadStateChanged holds the listener
     * handle registered in init.
     */
    private val uploadProgress: UploadProgress = UploadProgress()

    private var handleVideoUploadStateChanged: String = ""
    private var foregroundUploadOnTap = false

    /**
     * A tap on a visible upload label starts an upload instead of opening the player, and then
     * focus is dropped. With foregroundUploadOnTap set, an uploadable status starts a direct
     * upload. Otherwise a status that still needs uploading prompts the background uploader. Any
     * other focus change opens the player.
     */
    override fun setFocus(options: NtFocusOption?) {
        super.setFocus(options)

        var processed = false
        val ticket: String? = videoTicket
        val messageSprite = m_messageSprite
        if (ticket != null && options != null && messageSprite != null && options.isTapPosAvailable) {
            if (messageSprite.isVisible && (
                (foregroundUploadOnTap && VfUploadStatusDB.isUplodableStatus(uploadProgress.status))
                    || (!foregroundUploadOnTap && VfUploadStatusDB.needsToUploadStatus(uploadProgress.status)))) {
                // The tap position is converted from the unit sprite's coordinates to global
                // coordinates, then into the label's own coordinates, before the hit test.
                val tapOnMessage = messageSprite.hitTestPoint(
                    messageSprite.globalToLocal(
                        _sprite.localToGlobal(options.getTapPos())))
                if (tapOnMessage) {
                    if (foregroundUploadOnTap) {
                        VfVideoFileManager.getInstance().movieUpload(ticket)
                    } else {
                        val uploader = VfVideoFileManager.getInstance().uploader;
                        uploader?.shakeIt(listOf<String>(ticket))
                    }

                    processed = true
                    appFrame?.requestKillFocus()
                }
            }
        }

        if (!processed) {
            showPlayer()
        }
    }

    /**
     * Uses hidePlayerCore rather than hidePlayer, because focus is already being lost and asking
     * to drop it again is not needed.
     */
    override fun killFocus(isFocusOutFromDescendents: Boolean) {
        super.killFocus(isFocusOutFromDescendents)
        hidePlayerCore()
    }

    override fun requestForEditMode(): Boolean {
        appFrame?.requestKillFocus()
        return true
    }

    /**
     * Returns null when the unit has no data ticket. showPlayer releases the source after asking
     * for a player.
     */
    private fun getVideoSource(): UnVideoSource? {
        return videoTicket?.let { return UnVideoSource(it, true) }
    }

    private fun closeAllDialogs(): Unit {
    }

    /**
     * When editing other users' writing is not allowed, the current user must be the author
     * recorded by the parent unit for this child. Otherwise the unit counts as not editable.
     */
    private val checkOwnerAndEditability: Boolean
        get() {
            if (!NtEditorWindowController.getInstance()!!.allowToEditOthersWritings()) {
                val owner = parent as? NtUnitController
                if (!CsDCUserInfoSettings.isAuthorMyself(owner?.getAuthorInfoOfChild(this)))
                    return false
            }
            return true
        }

    /**
     * The player is read-only when the document is read-only, when the note is not in edit mode,
     * or when the author check fails.
     */
    private val isReadOnly: Boolean
        get() = (document.isReadOnly
                || noteController.editMode != NtDocument.EditMode.EDITMODE
                || !checkOwnerAndEditability)

    /**
     * Converts the poster's bounds from local coordinates to global, then to stage, then to
     * viewport coordinates, where the player overlay is placed. Returns an empty rectangle when
     * there is no poster or viewport.
     */
    private fun getPlayerRectOnScroller(): RectF {
        val posterSprite = m_posterSprite
        val viewport: Viewport? = viewport
        if (posterSprite == null || viewport == null)
            return RectF()

        // Video Sprite を Viewport 座標に変換
        val rect = viewport.stageToViewport(stage.spriteToStage(
            posterSprite.localToGlobal(RectF(0.0f, 0.0f,
                posterSprite.width, posterSprite.height))))

        return rect
    }

    fun adjustPlayerPosition() {
        mMoviePlayer?.adjustPosition(getPlayerRectOnScroller())
    }

    /**
     * Applies again the same read-only, mute and marker settings that showPlayer gives a new
     * player.
     */
    fun onPlayerRestoredByAndroid() {
        mMoviePlayer?.let {
            it.isReadOnly = isReadOnly
            it.isMuted = isMuted
            it.setMarkers(markerManager.getMarkersForView())
        }
    }

    /**
     * Reuses an open player, or asks the player manager for one using the stored chairman
     * direction and configures it. If no player can be obtained, hidePlayer drops this unit's
     * focus so it does not stay focused without a player.
     */
    private fun showPlayer(): Unit {
        if (mMoviePlayer != null) {
            mMoviePlayer?.show()
            return
        }

        val source: UnVideoSource? = getVideoSource()
        if (source != null) {
            val player = noteController.videoUnitManager.playerManager.getPlayer(this, source, mReservedDirection)
            if (player != null) {
                player.adjustPosition(getPlayerRectOnScroller())
                player.isReadOnly = isReadOnly
                player.isMuted = isMuted
                player.setMarkers(markerManager.getMarkersForView())

                mMoviePlayer = player
            }

            source.release()
        }

        // プレイヤーを取得できなければ閉じる
        if (mMoviePlayer == null) {
            hidePlayer()
        }
    }

    fun hidePlayer(): Unit {
        if (hasFocus()) appFrame?.requestKillFocus()
        hidePlayerCore()
    }

    /**
     * The field is cleared before the player is released, so a second call during the release
     * finds nothing to do.
     */
    private fun hidePlayerCore() {
        mMoviePlayer?.let { player ->
            mMoviePlayer = null
            noteController.videoUnitManager?.playerManager?.releasePlayer(player)
        }
    }

    /**
     * While a player is open, a tap outside the unit's bounds closes it. Bounds include 0 and
     * exclude the width and height. With no player, a tap inside the bounds opens one, but only
     * outside edit mode, only when the video is playable, and only when no unit currently has an
     * active player.
     */
    fun handleTap(posGlobal: PointF) {
        val sprite = baseSprite ?: return
        val pos = sprite.globalToLocal(posGlobal)

        if (mMoviePlayer != null) {
            if( pos.x < 0 || pos.y < 0 ||
                pos.x >= width ||
                pos.y >= height) {
                hidePlayer()
            }
        }
        else {
            if (noteController.editMode == NtDocument.EditMode.EDITMODE) {
                // 編集モードでは何もしない
            }
            else if (isPlayable()) {
                if( pos.x >= 0 && pos.y >= 0 &&
                    pos.x < width &&
                    pos.y < height ) {

                    val manager = unitManager
                    if (manager != null && manager.playerManager.activeUnit == null) {
                        showPlayer()
                    }
                }
            }
        }
    }

    /**
     * An upload observer callback. When the upload finishes, the whole sprite is redrawn so the
     * label reflects the finished state.
     */
    private fun onVideoUploadStateChanged(ticket: String, status: Status, option: IUploadProgress?): Unit {
        setUploadStatus(status, option)
        if (status == Status.DONE) {
            updateSprite()
        }
    }

    /**
     * Turns uploader status and byte counts into the label text. Each message is loaded from
     * resources on first use.
     */
    inner class UploadProgress {
        private val msgInit by lazy { getResourceString(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_VIDEO_UPLOAD_STATE_INIT) }
        private val msgWaiting by lazy { getResourceString(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_VIDEO_UPLOAD_STATE_WAITING) }
        private val msgUploading by lazy { getResourceString(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_VIDEO_UPLOAD_STATE_UPLOADING) }
        private val msgError by lazy { getResourceString(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_VIDEO_UPLOAD_STATE_ERROR) }

        internal fun getResourceString(id: Int): String {
            return CmUtils.getApplicationContext()!!.getString(id)
        }

        var status: Status = Status.INVALID;
        var progress: Int = 0

        val message: String?
            get() {
                return when (status) {
                    Status.INIT -> msgInit
                    Status.WAITING -> msgWaiting
                    // While uploading, a progress of 0 shows the plain message, and any other
                    // value adds the percentage, for example "...: 25 %".
                    Status.UPLOADING -> if (progress==0) msgUploading else {
                        msgUploading+": "+progress+" %"
                    }
                    Status.ERROR -> msgError
                    else -> null
                }
            }

        /**
         * 入力パラメータ(status, option)から内部状態を更新する
         *
         * @return 表示更新が必要な状態か
         */
        fun update(status: Status, option: IUploadProgress?): Boolean {
            // Returns true when the status changed or the percentage changed. The percentage is
            // bytesSent × 100 / totalBytesToSend, truncated: 512 of 2048 bytes gives 25. It is
            // reset to 0 whenever the status is not UPLOADING or no byte counts are given.
            var needToUpdate = false

            if (this.status != status) {
                this.status = status
                needToUpdate = true
            }

            if (this.status == Status.UPLOADING && option != null) {
                val percent = (option.bytesSent.toFloat()*100.0/option.totalBytesToSend.toFloat()).toInt()
                if (percent != progress) {
                    this.progress = percent
                    needToUpdate = true
                }
            } else {
                this.progress = 0
            }

            return needToUpdate
        }
    }

    /**
     * Redraws the label only when update reports a visible change, which avoids repeated redraws
     * when the percentage has not moved.
     */
    private fun setUploadStatus(status: Status, option: IUploadProgress? = null): Unit {
        if (uploadProgress.update(status, option)) {
            updateMessageSprite()
        }
    }

}
