/*
 * Previews one media clip in a dialog, with its duration, size and dates and an embedded video
 * player with a seek slider. The clip is either local, named by a ticket, or remote, named by a
 * server ID. newInstance packs the clip's fields into the fragment arguments. onCreateDialog
 * builds Controls over the dialog's views, gets an activity-scoped view model and observes its
 * error and file-prepared events; the prepared file goes to the player, whose state changes feed
 * Models, which drives the play button and the slider updates. Delete, upload or select results go
 * out through MfDialogResultViewModel, and the play state and position are saved so they can be
 * reapplied once after recreation.
 */
package com.zenvitec.media.video.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenvitec.cm.CmUtils
import com.zenvitec.media.video.VfEditionDef
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.dialog.UiDialog
import com.zenvitec.video.AmvExoVideoPlayer
import com.zenvitec.video.AmvFileSource
import com.zenvitec.video.AmvSlider
import com.zenvitec.video.FitMode
import com.zenvitec.video.IAmvVideoPlayer
import com.zenvitec.video.getLayoutHeight
import com.zenvitec.video.getLayoutWidth
import java.io.File

/**
 * Every clip property below is read from the fragment arguments on each access, so the values
 * survive recreation without extra state. A missing key gives false or an empty string.
 */
class MfFileItemDialog : UiDialog() {

    val maintenanceMode: Boolean
        get() = arguments?.getBoolean(KEY_MAINTENANCE_MODE) ?: false

    val serverId: String
        get() = arguments?.getString(KEY_SERVER_ID) ?: ""

    val ticket: String
        get() = arguments?.getString(KEY_TICKET) ?: ""

    /**
     * A non-empty ticket marks a local clip. newInstance stores a ticket only for LocalFileItem,
     * so remote clips leave it empty.
     */
    private val forLocal: Boolean
        get() = this.ticket.isNotEmpty()

    val duration: String
        get() = arguments?.getString(KEY_DURATION) ?: ""

    val size: String
        get() = arguments?.getString(KEY_SIZE) ?: ""

    val creationDate: String
        get() = arguments?.getString(KEY_CREATION_DATE) ?: ""

    val registrationDate: String
        get() = arguments?.getString(KEY_REGISTRATION_DATE) ?: ""

    private lateinit var viewModel: MfDLFileItemViewModel

    /**
     * The result sent to MfDialogResultViewModel. newInstance stores only one of serverId and
     * ticket per item type, so normally one of forLocal and forRemote is true. If the arguments
     * held neither, both would be false.
     */
    data class ItemAction(val serverId: String, val ticket: String, val action: Action) {
        enum class Action {
            DELETE,
            UPLOAD,
            SELECTED
        }

        val forLocal: Boolean
            get() = ticket.isNotEmpty()

        val forRemote: Boolean
            get() = serverId.isNotEmpty()
    }

    private val onErrorObserver = Observer<Boolean> { onError(it) }
    /**
     * Only a true value acts. It refreshes the message text from the view model's error info and
     * marks the player unprepared, so the next updatePlayButton shows the play button disabled.
     */
    private fun onError(hasError: Boolean?) {
        if (hasError == true) {
            controls.updateViewByState()
            models.isPlayerPrepared = false
        }
    }

    private val onFilePreparedObserver = Observer<File> { onFilePrepared(it) }
    // Callback when media file is prepared for play.
    private fun onFilePrepared(file: File?) {
        // Handing the file to the player starts preparation; onVideoPrepared later enables
        // playback. The message view is hidden here because a file is now available.
        if (file != null) {
            controls.player.setSource(AmvFileSource(file))
            controls.messageTextView.visibility = View.GONE
        }
    }

    private lateinit var controls: Controls

    /**
     * Looks up every view once from the inflated dialog and wires its listeners in init. It must
     * be built after super.onCreateDialog has inflated the layout, and before anything calls
     * updatePlayButton or updateViewByState.
     */
    inner class Controls(val dlg: Dialog, forLocal: Boolean) {

        // Controls
        val player = dlg.findViewById<AmvExoVideoPlayer>(R.id.playerView)

        private val durationTextView: TextView = dlg.findViewById(R.id.durationText)
        private val sizeTextView: TextView = dlg.findViewById(R.id.sizeText)
        private val creationDateTextView: TextView = dlg.findViewById(R.id.creationDateText)
        private val registrationDateView: TextView = dlg.findViewById(R.id.registrationDateText)

        /**
         * Joins the label resource and the value with a colon and no space; a label "Size" with
         * value "12 MB" gives "Size:12 MB". With no context attached, only the bare value is
         * returned.
         */
        private fun formatString(prefixResId: Int, value: String): String {
            val resources = this@MfFileItemDialog.context?.resources ?: return value
            return "${resources.getString(prefixResId)}:$value"
        }

        // Play
        private val playButton = dlg.findViewById<ImageButton>(R.id.playButton)
        /**
         * The play and pause icons are loaded lazily on the first updatePlayButton call. They stay
         * null if no context is attached at that moment.
         */
        private val drPlay: Drawable? by lazy {
            val c = this@MfFileItemDialog.context ?: return@lazy null
            ContextCompat.getDrawable(c, R.drawable.ic_play)
        }
        private val drPause: Drawable? by lazy {
            val c = this@MfFileItemDialog.context ?: return@lazy null
            ContextCompat.getDrawable(c, R.drawable.ic_pause)
        }

        // Delete
        private val deleteRemoteButton = dlg.findViewById<Button>(R.id.deleteRemoteButton)
        private val deleteLocalButton = dlg.findViewById<Button>(R.id.deleteLocalButton)
        private val uploadButton = dlg.findViewById<Button>(R.id.uploadButton)

        // Seek
        val slider = dlg.findViewById<AmvSlider>(R.id.seekingSlider)

        // Message Text
        val messageTextView = dlg.findViewById<TextView>(R.id.messageText)

        init {
            // Setup controls
            this.durationTextView.text = formatString(
                    R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ORDER_DURATION,
                    this@MfFileItemDialog.duration
            )
            this.sizeTextView.text = formatString(
                    R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ORDER_SIZE,
                    this@MfFileItemDialog.size
            )
            this.creationDateTextView.text = formatString(
                    R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ORDER_CREATE,
                    this@MfFileItemDialog.creationDate
            )
            this.registrationDateView.text = formatString(
                    R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ORDER_REGIST,
                    this@MfFileItemDialog.registrationDate
            )

            // Setup player
            this.playButton.setOnClickListener { player.togglePlay() }

            // control buttons
            if (this@MfFileItemDialog.maintenanceMode) {
                // In maintenance mode a local clip offers delete-local and upload, and a remote
                // clip offers only delete-remote. Outside maintenance mode all three buttons are
                // hidden, so onDeleteItem and onUploadItem can't be triggered from the UI.
                if (forLocal) {
                    this.deleteRemoteButton.visibility = View.GONE
                    this.deleteLocalButton.visibility = View.VISIBLE
                    this.uploadButton.visibility = View.VISIBLE
                    this.deleteLocalButton.setOnClickListener {
                        onDeleteItem()
                    }
                    this.uploadButton.setOnClickListener {
                        onUploadItem()
                    }
                } else {
                    this.deleteRemoteButton.visibility = View.VISIBLE
                    this.deleteLocalButton.visibility = View.GONE
                    this.uploadButton.visibility = View.GONE
                    this.deleteRemoteButton.setOnClickListener {
                        onDeleteItem()
                    }
                }
            } else {
                this.deleteRemoteButton.visibility = View.GONE
                this.deleteLocalButton.visibility = View.GONE
                this.uploadButton.visibility = View.GONE
            }

            // Setup slider
            this.slider.setSaveFromParentEnabled(false)

            // Fit the video inside the player view
            player.setLayoutHint(FitMode.Inside, player.getLayoutWidth(), player.getLayoutHeight())

            // for play state change.
            player.playerStateChangedListener.add(null) { _, state -> models.setPlayerState(state) }

            // for player prepared
            player.videoPreparedListener.add(null, this::onVideoPrepared)
        }

        /**
         * Disabled buttons are dimmed to 40% opacity and stop taking clicks instead of being
         * hidden, so the layout doesn't shift when the player becomes ready.
         */
        fun ImageButton.enable(enabled: Boolean) {
            if (enabled) {
                alpha = 1.0f
                isClickable = true
            } else {
                alpha = 0.4f
                isClickable = false
            }
        }

        /**
         * A drag remembers whether playback was running, pauses and uses fast seeking while
         * moving. On release it does a final exact seek and resumes only if it had been playing.
         * While pausingOnTracking is set, setPlayerState ignores the resulting state changes, so
         * the button keeps its icon during the drag.
         */
        private fun onSliderChanged(slider: AmvSlider, position: Long, dragState: AmvSlider.SliderDragState) {
            when (dragState) {
                AmvSlider.SliderDragState.BEGIN -> {
                    models.pausingOnTracking = models.isPlaying
                    player.pause()
                    player.setFastSeekMode(true)
                }
                AmvSlider.SliderDragState.MOVING -> {
                    player.seekTo(position)
                }
                AmvSlider.SliderDragState.END -> {
                    player.setFastSeekMode(false)
                    player.seekTo(position)
                    if (models.pausingOnTracking) {
                        player.play()
                        models.pausingOnTracking = false
                    }
                }
            }
        }

        /**
         * Runs when the player knows the clip length. It sizes the slider to the duration and
         * rewinds it to 0. The slider callback is hooked only here, so drags before preparation
         * never reach the player.
         */
        private fun onVideoPrepared(p: IAmvVideoPlayer, duration: Long) {
            slider.resetWithValueRange(duration, true)
            slider.setCurrentPosition(0)
            slider.currentPositionChanged.set(this::onSliderChanged)

            // Enable buttons
            models.isPlayerPrepared = true
            // Setting isPlayerPrepared doesn't refresh the button by itself, so it is enabled
            // explicitly here.
            playButton.enable(true)
        }

        /**
         * Enabled state follows isPlayerPrepared and the icon follows isPlaying. The
         * Models.isPlaying setter calls this on every change.
         */
        fun updatePlayButton() {
            playButton.enable(models.isPlayerPrepared)
            playButton.setImageDrawable(if (models.isPlaying) drPause else drPlay)
        }

        fun updateViewByState() {
            val viewModel = this@MfFileItemDialog.viewModel
            // Picks the message by precedence. No error gives nothing; otherwise an explicit
            // messageString wins over a non-zero messageId resource. An error with neither yields
            // no text.
            val strError: String? = if (viewModel.errorInfo.error == false) {
                null
            } else if (viewModel.errorInfo.messageString != null) {
                viewModel.errorInfo.messageString
            } else if (viewModel.errorInfo.messageId != 0) {
                this@MfFileItemDialog.context?.resources?.getString(viewModel.errorInfo.messageId)
            } else
                null

            // A message is shown whenever one resolves. Without one, the view is hidden only once
            // a file has been prepared, so an existing message stays visible until then.
            if (strError != null) {
                controls.messageTextView.text = strError
                controls.messageTextView.visibility = View.VISIBLE
            } else if (viewModel.onFilePrepared.value != null) {
                controls.messageTextView.visibility = View.GONE
            }
        }

    }   // End of class Controls(

    /**
     * Models
     */
    inner class Models() {
        /**
         * Playback state shared by Controls, the player listeners and state saving. Every access
         * happens on the main thread, since the handler posts to the main looper.
         */
        var isPlayerPrepared: Boolean = false
        var pausingOnTracking: Boolean = false
        val handler = Handler(Looper.getMainLooper())

        var playerState: IAmvVideoPlayer.PlayerState = IAmvVideoPlayer.PlayerState.None
            private set
        /**
         * The setter refreshes the play button only on an actual change. It relies on controls
         * already existing, which holds because it is set only from player callbacks registered in
         * Controls.init.
         */
        var isPlaying: Boolean = false
            set(v) {
                if (v != field) {
                    field = v
                    controls.updatePlayButton()
                }
            }


        fun setPlayerState(state: IAmvVideoPlayer.PlayerState) {
            // Repeated states are ignored, and so is every change while a slider drag that began
            // during playback is in progress. In that case playerState stays Playing and the seek
            // loop keeps running without moving the slider.
            if (playerState != state && !pausingOnTracking) {
                playerState = state
                when (state) {

                    // Starts the slider update loop. It reposts itself until playerState leaves
                    // Playing.
                    IAmvVideoPlayer.PlayerState.Playing ->
                        handler.post(mSeekLoop)

                    IAmvVideoPlayer.PlayerState.Error -> {
                        // A player error drops any pending restore so it isn't replayed later, and
                        // records the error in the view model with message id 0.
                        this@MfFileItemDialog.restoringData = null  // Discard
                        viewModel.errorInfo.setError(0)
                    }

                    IAmvVideoPlayer.PlayerState.None ->
                        isPlayerPrepared = false

                    IAmvVideoPlayer.PlayerState.Paused ->
                        // Apply the restored seek position and play state once.
                        if (this@MfFileItemDialog.restoringData != null) {
                            val seekPos = this@MfFileItemDialog.restoringData?.seekPosition ?: 0L
                            val playing = this@MfFileItemDialog.restoringData?.isPlaying ?: false
                            if (seekPos > 0) {
                                controls.player.seekTo(seekPos)
                                controls.slider.setCurrentPosition(seekPos)
                            }
                            if (playing) {
                                controls.player.play()
                            }
                            this@MfFileItemDialog.restoringData = null
                        }
                }
                // Recomputed after every accepted state change, so isPlaying is true only while
                // the state is Playing.
                isPlaying = (playerState == IAmvVideoPlayer.PlayerState.Playing)
            }
        }

        // ------------------------------------------------
        // Update seek position while playing
        private val mSeekLoop = object : Runnable {
            override fun run() {
                if (!pausingOnTracking) {
                    val slider = controls.slider
                    slider.setCurrentPosition(controls.player.seekPosition)
                }

                if (playerState == IAmvVideoPlayer.PlayerState.Playing) {
                    handler.postDelayed(this, 100)
                }
            }
        }
    }
    /**
     * Created with the fragment object rather than in onCreateDialog, so its handler and flags
     * already exist when Controls.init registers the player callbacks.
     */
    val models = Models()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Prepare
        mViewId = R.layout.dialog_media_files_item_viewer
        mCancel = false
        mBack = true
        // The done flag is the negation of maintenanceMode, matching onDone, which reports a
        // SELECTED result only outside maintenance mode.
        mDone = !maintenanceMode
        val dlg = super.onCreateDialog(savedInstanceState)
        // create controls
        controls = Controls(dlg, forLocal)
        // The player and slider opt out of the parent's state saving. The position and play state
        // are saved through SIS_PLAYING and SIS_POSITION and reapplied via restoringData instead.
        controls.player.setSaveFromParentEnabled(false)
        // restore data
        if (savedInstanceState != null) {
            // RestoringData.create gives null when nothing needs reapplying, so a paused clip at
            // position 0 restores nothing.
            this.restoringData = RestoringData.create(savedInstanceState)
        }

        //-- creates a view-model instance
        val parentActivity = activity as FragmentActivity
        // The view model is scoped to the activity, so ViewModelProvider returns the same instance
        // for that activity. It is fetched and initialized with this clip's IDs only when this
        // fragment object doesn't already hold one.
        if (!this::viewModel.isInitialized) {
            val model = ViewModelProvider(
                    parentActivity,
                    ViewModelProvider.NewInstanceFactory()
            ).get(MfDLFileItemViewModel::class.java)
            model.initialize(serverId, ticket)

            viewModel = model
        }

        // The observers use the activity as lifecycle owner, so they would outlive the dialog.
        // That is why onDestroyView and onDismiss remove them explicitly.
        viewModel.onError.observe(parentActivity, onErrorObserver)
        viewModel.onFilePrepared.observe(parentActivity, onFilePreparedObserver)

        // First update
        controls.updatePlayButton()
        // Initial sync: the button starts disabled, and any error already held by the view model
        // is shown.
        controls.updateViewByState()

        return dlg
    }

    override fun onDone(view: View?) {
        super.onDone(view)
        if (!maintenanceMode) {
            // The selection is reported through the activity-scoped result view model, so the
            // opener receives it after this dialog closes.
            val vm = MfDialogResultViewModel.getInstance(activity as FragmentActivity)
            vm.dialogCompleted(
                    MfDialogResultViewModel.DialogResult(
                            DIALOG_ID,
                            true,
                            ItemAction(
                                    serverId = serverId,
                                    ticket = ticket,
                                    action = ItemAction.Action.SELECTED
                            )
                    )
            )
        }
    }

    fun onDeleteItem() {
        // The confirmation's message depends on forLocal. Only when its positive button runs the
        // callback does the dialog close and report DELETE with both IDs.
        showConfirmMessageToRemoveFile(activity as FragmentActivity, forLocal) {
            // Close dialog
            dismissAllowingStateLoss()
            // Notify result
            val vm = MfDialogResultViewModel.getInstance(activity as FragmentActivity)
            vm.dialogCompleted(
                    MfDialogResultViewModel.DialogResult(
                            DIALOG_ID,
                            true,
                            ItemAction(
                                    serverId = serverId,
                                    ticket = ticket,
                                    action = ItemAction.Action.DELETE
                            )
                    )
            )
        }
    }

    fun onUploadItem() {
        // The guard repeats the rule that upload applies only to local clips, matching the button
        // visibility set in Controls.init.
        if (forLocal) {
            // Close dialog
            dismissAllowingStateLoss()
            // Notify result
            val vm = MfDialogResultViewModel.getInstance(activity as FragmentActivity)
            vm.dialogCompleted(
                    MfDialogResultViewModel.DialogResult(
                            DIALOG_ID,
                            true,
                            ItemAction(
                                    serverId = serverId,
                                    ticket = ticket,
                                    action = ItemAction.Action.UPLOAD
                            )
                    )
            )
        }
    }

    override fun onDestroyView() {
        viewModel.onError.removeObserver(onErrorObserver)
        viewModel.onFilePrepared.removeObserver(onFilePreparedObserver)
        super.onDestroyView()
    }

    /**
     * Dismissal removes the observers again and terminates the shared view model, ending its work
     * for this clip. Plain view destruction, as on rotation, only removes the observers.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        viewModel.onError.removeObserver(onErrorObserver)
        viewModel.onFilePrepared.removeObserver(onFilePreparedObserver)

        viewModel.terminate()
    }

    // --------------------------------
    // for save instance state
    override fun onSaveInstanceState(outState: Bundle) {
        // The flag under Key_ReconstructDialogFlag is set, and the play state and slider position
        // are stored for RestoringData.create to read back.
        super.onSaveInstanceState(outState)
        outState.putBoolean(Key_ReconstructDialogFlag, true)

        outState.putBoolean(SIS_PLAYING, models.isPlaying)
        outState.putLong(SIS_POSITION, controls.slider.currentPosition)
    }

    private data class RestoringData(
            val isPlaying: Boolean,
            val seekPosition: Long
    ) {
        companion object {
            fun create(sis: Bundle): RestoringData? {
                val playing = sis.getBoolean(SIS_PLAYING, false)
                val seekPos = sis.getLong(SIS_POSITION, 0)
                // A clip that was neither playing nor moved from 0 needs no restore, so null is
                // returned. Paused at 5000 gives RestoringData(false, 5000), which seeks without
                // playing.
                if (!playing && seekPos == 0L) {
                    return null
                }
                return RestoringData(
                        isPlaying = playing,
                        seekPosition = seekPos
                )
            }
        }
    }

    /**
     * Set in onCreateDialog from the saved state and consumed by the first Paused state or
     * discarded on an error.
     */
    private var restoringData: RestoringData? = null

    // ================================================
    // companion
    companion object {
        const val DIALOG_ID = "MfFileItemDialog"

        private const val SIS_PLAYING = "sis-playing"
        private const val SIS_POSITION = "sis-seek-position"

        private const val KEY_MAINTENANCE_MODE = "maintenance-mode"
        private const val KEY_SERVER_ID = "clip-server-id"
        private const val KEY_TICKET = "clip-ticket"
        private const val KEY_DURATION = "clip-duration"
        private const val KEY_SIZE = "clip-size"
        private const val KEY_CREATION_DATE = "clip-creation-date"
        private const val KEY_REGISTRATION_DATE = "clip-registration-date"

        @JvmStatic
        fun newInstance(maintenanceMode: Boolean, item: IFileItem): MfFileItemDialog {
            val dlg = MfFileItemDialog()
            val args = Bundle().also {
                it.putBoolean(KEY_MAINTENANCE_MODE, maintenanceMode)

                // Remote items store a server ID and their clip's texts. Local items store a
                // ticket and use lastModifiedText for both the creation and registration dates. An
                // item of any other type stores only the maintenance flag.
                when (item) {
                    is RemoteFileItem -> {
                        it.putString(KEY_SERVER_ID, item.clip.serverID)
                        it.putString(KEY_DURATION, item.clip.getDurationText())
                        it.putString(KEY_SIZE, MfFileListDialog.formatConsumedString(item.clip.clipsize))
                        it.putString(KEY_CREATION_DATE, item.clip.getCreationDateText())
                        it.putString(KEY_REGISTRATION_DATE, item.clip.getRegistrationDateText())
                    }
                    is LocalFileItem -> {
                        it.putString(KEY_TICKET, item.fileInfo.ticket)
                        it.putString(KEY_DURATION, item.fileInfo.durationText)
                        it.putString(KEY_SIZE, MfFileListDialog.formatConsumedString(item.fileInfo.size))
                        it.putString(KEY_CREATION_DATE, item.fileInfo.lastModifiedText)
                        it.putString(KEY_REGISTRATION_DATE, item.fileInfo.lastModifiedText)
                    }
                }
            }
            dlg.arguments = args
            return dlg
        }

        fun showConfirmMessageToRemoveFile(activity: FragmentActivity, forLocal: Boolean, action: () -> Unit) {
            val msgResId: Int
            val titleResId: Int
            if (forLocal) {
                titleResId = R.string.MMJNT_LSTR_MF_OFFLINE_STORAGE
                // Local deletion uses a different confirmation text depending on whether
                // VfEditionDef reports the cloud as available.
                msgResId = if (VfEditionDef.isCloudAvailable())
                    R.string.MMJNT_LSTR_MF_LOCAL_DELETE_CONFIRM
                else
                    R.string.MMJNT_LSTR_MF_OFFLINE_DELETE_CONFIRM
            } else {
                msgResId = R.string.MMJNT_LSTR_MEDIAFILES_PREVIEW_DELETE_CONFIRM
                titleResId = R.string.MMJNT_LSTR_MEDIAFILES_TITLE
            }
            // The action runs from the listener passed to yesNoDialog, and the confirmation is
            // built on the given activity, not on this dialog.
            CmUtils.yesNoDialog(
                    activity,
                    msgResId,
                    titleResId,
                    { _, _ ->
                        action()
                    },
                    false
            )
        }
    }
}
