/*
 * Connects one note's voice recordings to the editor's command system, to collaboration directions
 * and to the shared VcRecorder and VcPlayer. performCommand sends each voice command to a handler.
 * The handler reads its arguments from a CmContext under the EXTINFO keys, updates the
 * VcRecordingsManager held by the note controller and flags the document to save. When a direction
 * manager is attached, the handler also sends a matching direction. Directions received from
 * others go through handleDirections, which applies them to the same manager and refreshes the
 * player bar on the UI thread. The current ticket decides which recording play, seek, index and
 * navigation act on. Recorder callbacks are turned back into STARTED and COMPLETED commands.
 */
package com.zenvitec.media.voice.controller;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForGetMediaFile;
import com.zenvitec.media.service.MediaBgTaskForGetStatus;
import com.zenvitec.media.ui.MediaUploadedListDialog;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcPlayer.IVcPlayerListener;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYER_ERROR_STATUS;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.audio.VcRecorder.IVcRecorderListener;
import com.zenvitec.media.voice.audio.VcRecorder.VC_RECORDING_STATUS;
import com.zenvitec.media.voice.direction.VcAddIndexDirectionData;
import com.zenvitec.media.voice.direction.VcAddRecordingsDirectionData;
import com.zenvitec.media.voice.direction.VcChangeIndexTimeDirectionData;
import com.zenvitec.media.voice.direction.VcRemoveIndexDirectionData;
import com.zenvitec.media.voice.direction.VcRemoveRecordingsDirectionData;
import com.zenvitec.media.voice.direction.VcRenameIndexTitleDirectionData;
import com.zenvitec.media.voice.direction.VcRenameRecordingTitleDirectionData;
import com.zenvitec.media.voice.direction.VcUploadedRecordingDirectionData;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPreferencesDialog;
import com.zenvitec.media.voice.ui.VcSelectRecordingsDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays three roles at once: command processor for the voice commands, direction handler
 * registered with an NsDirectionManager, and listener of the shared VcRecorder. Because the
 * recorder and player are process-wide singletons, every handler first reads their status and
 * chooses its path from that status rather than from fields of this class.
 */
public class VcRecordingsController implements ICommandProcessor, INsDirectionHandler, IVcRecorderListener
{
    /* === EXTINFO === */
    public static final String EXTINFO_TICKET               = "ticket"; // id of one recording  // String
    /**
     * Read only by handleRemoveRecording. handleRemoveRecordingsDirection also fills it for each
     * ticket named in a received removal, so local and remote removals share one code path.
     */
    public static final String EXTINFO_REMOVE_TICKET        = "removeTicket"; // remove target recording id // String
    public static final String EXTINFO_RECORDING_TITLE      = "recirdingTitle"; // title of the recording // String
    public static final String EXTINFO_INDEX_TITLE          = "indexTitle"; // title of an index // String
    public static final String EXTINFO_INDEX_ID             = "indexId"; // id of index // String
    public static final String EXTINFO_START_TIME           = "startTime"; // start time of the recording, or time in player // Date, double
    public static final String EXTINFO_DATE                 = "date"; // date time // Date
    /**
     * Read only by handleSePlayFromTimeToTime's range play; it is passed as the stop point to
     * VcPlayer.play(start, end) once the player has been prepared.
     */
    public static final String EXTINFO_END_TIME             = "endTime"; // end time of the recording // double
    /**
     * handlePlayFromAuthorInfo scans this list for the earliest action time and plays from it; an
     * empty list makes the command do nothing.
     */
    public static final String EXTINFO_AUTHOR_INFOS         = "authorInfos"; // list of author info in selection range // List<NtAuthorInfo>
    /**
     * handlePlay casts this value to IVcPlayerListener, but only in the STOPPED branch, where it
     * becomes the listener passed to prepareToPlayWithTicket. playBackward, playForward and remote
     * removals put the player bar here.
     */
    public static final String EXTINFO_DELEGATE             = "delegate"; // delegate // IVcPlayerListener
    public static final String EXTINFO_IMPORT_FILE          = "importFile"; // file of the recording to import // File
    public static final String EXTINFO_MODEL                = "model"; // model of the recording to import // IModel
    public static final String EXTINFO_CONTENT_TYPE         = "contentType"; // content-type of the data // String
    public static final String EXTINFO_INDEX                = "index"; // the model of index // Map<String, Object>
    public static final String EXTINFO_INDEXES              = "indexes"; // the model of indexes // Map<String, Map<String, Object>>
    public static final String EXTINFO_TAGGABLE_OBJECTS     = "taggableObjects"; // the array of taggableObjects // List<Map<String, Object>>
    public static final String EXTINFO_TAG_INSTANCE         = "tagInstance"; // tagInstance // CtTagInstance
    /**
     * Optional for the play-from-date command: when it resolves to a page index, a CMD_PAGE_JUMP
     * command follows the play request.
     */
    public static final String EXTINFO_PAGE_ID              = "pageId"; // the id of page // String
    public static final String EXTINFO_PAGE                 = "page"; // the model of page // NtPage
    public static final String EXTINFO_SHOW_MESSAGE         = "showMessage"; // show message when command executed  // Integer or String
    public static final String EXTINFO_DATA                 = "data"; // data of the recording to import // Blob
    public static final String EXTINFO_SELECT_COMMAND       = "selectCommand"; // command which select when command executed // NtCommand

    public static final String VC_PASTEBOARDTYPE_VOICE_STARTDATE = "com.zenvitec.noteanytime.voice.startdate"; // copied record's start date

    /* === data === */
    NtNoteController         _noteController;
    /**
     * Changed only through setCurrentTicket so that the add-index command state is refreshed on
     * each change. Null means no recording is selected; navigation checks, getTitle and the play
     * paths then return early or fall back to the first visible recording.
     */
    String                 _currentTicket;
    /**
     * Non-null exactly while this controller is directable; every send method returns immediately
     * when it is null, so local edits still apply without being broadcast.
     */
    NsDirectionManager _directionManager;
    String                  _directionHandlerID;
    /**
     * Turned on when a text unit gains focus and off when it loses focus; stopDelayDirection
     * flushes the stored directions before clearing it.
     */
    boolean                _delayDirection;
    /**
     * Keyed by a removed-file key, so a second direction under the same key replaces the first;
     * sendDelayedDirections sends every stored entry and empties the map.
     */
    Map<String, NsDirectionData>  _delayedDirections;
    /**
     * Set after each add-index command and cleared by a Timer thread
     * VC_RESOTRE_INHIBIT_ADD_INDEX_TIME later, so taps that arrive inside that window are ignored
     * rather than creating duplicate indexes.
     */
    boolean                _inhibitAddIndex = false;
    /**
     * Remembers that this controller itself stopped the recorder because of an interruption, so
     * that only such a stop is followed by a fresh recording when the interruption ends.
     */
    boolean                _isRecordingInterrupted = false;

    /**
     * Length of the add-index lockout: with 100 ms, a second tap 60 ms after the first is dropped
     * and a tap 150 ms after it is accepted.
     */
    static final int VC_RESOTRE_INHIBIT_ADD_INDEX_TIME = 100; // unit: mili second

    /**
     * Amount subtracted from an index time while recording or playing, clamped at zero: 12.4 s
     * becomes 11.4 s and 0.5 s becomes 0.
     */
    static final double VC_INDEX_CORRECTION_TIME = 1.0;   // unit: second

    /**
     * Wires the controller to its note: registers the tag-removed handler, which destroy must
     * unregister, picks a first visible ticket without touching the player bar, runs the manager's
     * migration of older data, and reattaches to a recording already in progress.
     */
    public VcRecordingsController(NtNoteController inNoteController) {
        _noteController = inNoteController;
        _currentTicket = null;
        _directionManager = null;
        _directionHandlerID = null;
        _delayDirection = false;
        _delayedDirections = new HashMap<String, NsDirectionData>();

        // The document must already exist, since its tag manager is needed to register the handler
        // below.
        NtDocument document = this.getDocument();

        /* regist tagRemoved eventHandler */
        document.getDocTagManager().addTagRemovedEventHandler(_onTagRemoved);
        // Passes false so that no player bar notification is sent while the controller is still
        // being built.
        this.setFirstRecordingTicket(false);

        /* migrate old version */
        getRecordingsManager().migrationFromOldVersion(_noteController.getDocument());

        /* set event handler to playing recorder */
        VcRecorder sharedRecorder = VcRecorder.getSharedInstance();
        // Reattaches only when a recording is running, so started and stopped events of that
        // recording reach this new controller; in any other state the listener is set later by
        // recorder().
        if (sharedRecorder.getRecordingStatus() == VC_RECORDING_STATUS.RECORDING) {
            sharedRecorder.setListener(this); // start and stop receiving event from shared recorder
        }
    }

    // -------------------------------------------------------------------------
    /* === logic === */

    // -------------------------------------------------------------------------
    /* destroy */

    public void  destroy()
    {
        // Undoes the constructor's registration so that tag removals are no longer routed to this
        // controller's removeIndex.
        NtDocument document = this.getDocument();

        /* unregist tagRemoved eventHandler */
        document.getDocTagManager().removeTagRemovedEventHandler(_onTagRemoved);

        // Also detaches from the direction manager, after which no further directions are
        // delivered to handleDirections and no sends take place.
        this.unmakeDirectable();
    }

    // -------------------------------------------------------------------------
    /* Utilities */

    VcRecordingsManager  getRecordingsManager()
    {
        // Looked up on each call instead of cached, so the controller always uses whatever manager
        // the note controller holds at that moment.
        return _noteController.getRecordingsManager();
    }
    NtDocument                 getDocument()
    {
        return _noteController.getDocument();
    }
    NtPageController               getCurrentPage()
    {
        return _noteController.getCurrentPage();
    }

    //-----------------------
    /* current ticket */

    public String  getCurrentTicket()
    {
        return _currentTicket;
    }

    /**
     * Stores the ticket first and then re-evaluates the add-index command in AUTO grayout mode on
     * the UI thread, because whether an index can be added depends on the selection. This is
     * skipped when the document has no command manager yet, for example during construction.
     */
    void  setCurrentTicket(String inTicket)
    {
        _currentTicket = inTicket;
        if (this.getDocument().getCommandManager() != null) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The document is looked up again inside the runnable, so the command manager
                    // used is the one current when the UI thread runs it.
                    VcRecordingsController.this.getDocument().getCommandManager().enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
                }
            });
        }
    }

    /**
     * Public form used after paste and after received additions; it always notifies the player
     * bar.
     */
    public void setFirstRecordingTicket()
    {
        this.setFirstRecordingTicket(true);
    }

    /**
     * Selects the first ticket in the manager's sorted order that is not hidden. With tickets [A
     * hidden, B, C] the result is B; with every ticket hidden, or none at all, the current ticket
     * ends up null. The player bar is told only when isNotifyPlayerBar is true.
     */
    public void setFirstRecordingTicket(boolean isNotifyPlayerBar)
    {
        int i;

        List<String> tickets = this.getRecordingsManager().getSortedAllTickets();
        if (tickets.isEmpty() == false) {
            // Cleared before the scan so the selection stays null when the loop finds no visible
            // ticket.
            this.setCurrentTicket(null);
            for (i = 0; i < tickets.size(); i++) {
                String aTicket = tickets.get(i);
                if (!getRecordingsManager().isHiddenRecording(aTicket)) {
                    this.setCurrentTicket(aTicket);
                    break;
                }
            }
        } else {
            this.setCurrentTicket(null);
        }

        if (isNotifyPlayerBar) {
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            controller.getPlayerBar().didChangeCurrentTrack(null);
        }

    }

    /**
     * True only when there is a current ticket and the manager reports a ticket after it; with no
     * selection it returns false without asking the manager.
     */
    public boolean  existNextTicket()
    {
        if (this.getCurrentTicket() == null) return false;

        if (getRecordingsManager().getNextTicket(this.getCurrentTicket()) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mirror of existNextTicket for the previous ticket, with the same false result when nothing
     * is selected.
     */
    public boolean  existPrevTicket()
    {
        if (this.getCurrentTicket() == null) return false;

        if (getRecordingsManager().getPrevTicket(this.getCurrentTicket()) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null argument means the current ticket; if that is also null the empty string is returned
     * instead of asking the manager.
     */
    public String getTitle(String inTicket)
    {
        if (inTicket == null) inTicket = this.getCurrentTicket();
        if (inTicket == null) return "";

        return this.getRecordingsManager().getTitle(inTicket);
    }

    // -------------------------------------------------------------------------
    /* == play action == */

    interface  IPlayAction
    {
        /**
         * Continuation run by playAfterStop once the shared player is no longer playing or paused,
         * either straight away or from the stopForce completion.
         */
        public void  action(VcPlayer inPlayer);
    }

    // -------------------------------------------------------------------------
    /* Implement ICommandProcessor */

    @Override
    public boolean  processEnableCommand(NtCommand inCommand, boolean inEnable)
    {
        return false; // for now, nothing ...
    }

    @Override
    public boolean  processSelectCommand(NtCommand inCommand, int inSelectState)
    {
        return false; // for now, nothing ...
    }

    @Override
    public boolean  processInhibitCommand(NtCommand inCommand)
    {
        return false; // for now, nothing ...
    }

    /**
     * Dispatches each voice command to its handler, passing the command's CmContext unchanged. The
     * method returns false on every path, both for handled commands and for commands it does not
     * know.
     */
    @Override
    public boolean  performCommand(NtCommand inCommand, CmContext ioExtInfo)
    {
        switch (inCommand) {
            case CMD_VC_PLAY_BACKWARD :
                this.handlePlayBackward(ioExtInfo);
                break;

            case CMD_VC_PLAY :
                this.handlePlay(ioExtInfo);
                break;

            case CMD_VC_PLAY_FROM_DATE :
                this.handlePlayFromDate(ioExtInfo);
                break;

            case CMD_VC_PLAY_FROM_TIME_TO_TIME :
                this.handlePlayFromTimeToTime(ioExtInfo);
                break;

            case CMD_VC_PLAY_FROM_AUTHOR_INFO :
                this.handlePlayFromAuthorInfo(ioExtInfo);
                break;

            case CMD_VC_PLAY_FROM_TIME_AFTER :
                this.handlePlayFromTimeAfter(ioExtInfo);
                break;

            case CMD_VC_SEEK_TO_TIME :
                this.handleSeekToTime(ioExtInfo);
                break;

            case CMD_VC_STOP_TO_PLAY :
                this.handleStopToPlay();
                break;

            case CMD_VC_PLAY_FORWARD :
                this.handlePlayForward();
                break;

            case CMD_VC_ADD_INDEX :
                this.handleAddIndex(inCommand, ioExtInfo);
                break;

            case CMD_VC_REMOVE_INDEX :
            // Both removal commands share one handler; inCommand is forwarded so removeIndex
            // deselects whichever command triggered it.
            case CMD_VC_REMOVE_INDEX_FROM_PLAYER_BAR:
                this.handleRemoveIndex(inCommand, ioExtInfo);
                break;

            case CMD_VC_PREFERENCES :
                this.handlePreferences(ioExtInfo);
                break;

            case CMD_VC_START_RECORDING :
                this.handleStartRecording();
                break;

            case CMD_VC_STOP_RECORDING :
                this.handleStopRecording();
                break;

            case CMD_VC_REMOVE_RECORDING:
                // Local removals pass true so they are broadcast; handleRemoveRecordingsDirection
                // passes false so a received removal is not sent back.
                this.handleRemoveRecording(ioExtInfo, true);
                break;

            case CMD_VC_REMOVE_ALL_RECORDINGS :
                this.handleRemoveAllRecording(ioExtInfo);
                break;

            case CMD_VC_RENAME_RECORDING_TITLE :
                this.handleRenameRecordingTitle(ioExtInfo);
                break;

            case CMD_VC_RENAME_INDEX_TITLE :
                this.handleRenameIndexTitle(ioExtInfo);
                break;

            case CMD_VC_STARTED_RECORDING :
                this.handleStartedRecording(ioExtInfo);
                break;

            case CMD_VC_COMPLETED_RECORDING :
                this.handleCompletedRecording(ioExtInfo);
                break;

            case CMD_VC_SEND_TO_APPLICATION :
                this.handleExportRecordingToApplication(ioExtInfo);
                break;

            case CMD_VC_SAVE_TO_FILE :
                this.handleExportRecordingToFile(ioExtInfo);
                break;

            case CMD_VC_DETACH_VOICE_TAG :
                this.handleDetachVoiceTag(ioExtInfo);
                break;

            default :
                return false;
        }

        return false;
    }

    // -------------------------------------------------------------------------
    /* play */

    void  handlePlayBackward(CmContext ioExtInfo)
    {
        // While playing or paused, moving back needs the player stopped first, so the status and
        // position are captured before stopForce changes them and playBackward runs in its
        // completion. While stopped or prepared, only the selection moves to the previous ticket
        // and nothing plays; at the first ticket nothing changes.
        VcPlayer player = VcPlayer.getSharedInstance();
        VC_PLAYING_STATUS status = player.getPlayingStatus();
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        // Status is read once before the stop, so the continuation sees PLAYING or PAUSED even
        // though the player is stopped by the time it runs.
        if ((status == VC_PLAYING_STATUS.PLAYING) || (status == VC_PLAYING_STATUS.PAUSED)) {
            double currentTime = player.getCurrentTime();
            player.stopForce(new Runnable() {
                @Override
                public void run() {
                    VcRecordingsController.this.playBackward(status, currentTime);
                }
            });
        } else if ((status == VC_PLAYING_STATUS.STOPPED) || (status == VC_PLAYING_STATUS.PREPARED_TO_PLAY)) {
            // Moving back needs a selection and a previous ticket; either missing leaves selection
            // and player bar untouched.
            if (this.getCurrentTicket() == null) return;
            String prevTicket = recordingsManager.getPrevTicket(this.getCurrentTicket());
            if (prevTicket == null) return;
            this.setCurrentTicket(prevTicket);

            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            controller.getPlayerBar().didChangeCurrentTrack(null);
        }
    }

    /**
     * Runs after the forced stop. It moves to the previous ticket when there is one, then restarts
     * play unless the player was paused. At the first ticket the selection stays, so a playing
     * recording restarts from its beginning.
     */
    void  playBackward(VcPlayer.VC_PLAYING_STATUS status, double currentTime)
    {
        String newTicket;

        if (this.getCurrentTicket() == null) return;
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        CmContext extraInfo = new CmContext();
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        // The player bar is put in as delegate so that handlePlay's STOPPED branch can use it as
        // the listener of the new playback.
        extraInfo.setExtData(EXTINFO_DELEGATE, controller.getPlayerBar()); // delegate for VcPlayerBar

        newTicket = recordingsManager.getPrevTicket(this.getCurrentTicket());
        if (newTicket != null) {
            this.setCurrentTicket(newTicket);
            controller.getPlayerBar().didChangeCurrentTrack(Double.NaN);
        }

        // A paused player only has its selection moved; it stays stopped on the new track.
        if (status != VC_PLAYING_STATUS.PAUSED) {
            this.handlePlay(extraInfo);
        }
    }

    /**
     * Mirror of handlePlayBackward, except that in the stopped case it wraps around: with no next
     * ticket, setFirstRecordingTicket selects the first visible one.
     */
    public void  handlePlayForward()
    {
        VcPlayer player = VcPlayer.getSharedInstance();
        VC_PLAYING_STATUS status = player.getPlayingStatus();
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        // Status and position are captured before stopForce so the continuation can tell whether
        // to restart play.
        if ((status == VC_PLAYING_STATUS.PLAYING) || (status == VC_PLAYING_STATUS.PAUSED)) {
            double currentTime = player.getCurrentTime();
            player.stopForce(new Runnable() {
                @Override
                public void run() {
                    VcRecordingsController.this.playForward(status, currentTime);
                }
            });
        } else if ((status == VC_PLAYING_STATUS.STOPPED) || (status == VC_PLAYING_STATUS.PREPARED_TO_PLAY)) {
            if (this.getCurrentTicket() == null) return;
            String nextTicket = recordingsManager.getNextTicket(this.getCurrentTicket());
            if (nextTicket != null) {
                this.setCurrentTicket(nextTicket);
                NtEditorWindowController controller = NtEditorWindowController.getInstance();
                controller.getPlayerBar().didChangeCurrentTrack(null);
            } else {
                this.setFirstRecordingTicket();
            }
        }
    }

    /**
     * Runs after the forced stop. If a next ticket exists it becomes current and play restarts
     * unless the player was paused; at the last ticket stop() is called and no wrap-around
     * happens.
     */
    void  playForward(VC_PLAYING_STATUS status, double currentTime)
    {
        String newTicket;

        if (this.getCurrentTicket() == null) return;
        VcPlayer player = VcPlayer.getSharedInstance();
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        CmContext extraInfo = new CmContext();
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        extraInfo.setExtData(EXTINFO_DELEGATE, controller.getPlayerBar()); // delegate for VcPlayerBar

        newTicket = recordingsManager.getNextTicket(this.getCurrentTicket());
        if (newTicket != null) {
            this.setCurrentTicket(newTicket);
            controller.getPlayerBar().didChangeCurrentTrack(null);

            if (status != VC_PLAYING_STATUS.PAUSED) {
                this.handlePlay(extraInfo);
            }
        } else {
            player.stop();
        }
    }

    /**
     * Form used by the direct play paths; onlySuspend is passed as false.
     */
    boolean prepareToPlayWithTicket(String inTicket, IVcPlayerListener inPlayerListener)
    {
        return this.prepareToPlayWithTicket(inTicket, inPlayerListener, false);
    }

    /**
     * Gets the shared player ready for one recording and reports whether it could. It refuses
     * unless the player is STOPPED or PREPARED_TO_PLAY. The ticket is taken from the argument,
     * else the current ticket, else the first visible one. The calling thread then blocks until
     * the manager hands over the cache file, which may involve a download. Finally the listener,
     * duration and file are handed to the player.
     */
    boolean  prepareToPlayWithTicket(String inTicket, IVcPlayerListener inPlayerListener, boolean onlySuspend)
    {
        VcPlayer player = VcPlayer.getSharedInstance();
        VC_PLAYING_STATUS status = player.getPlayingStatus();
        // Playing and paused states return false here, which is why the callers stop the player
        // before they prepare.
        if ((status != VC_PLAYING_STATUS.STOPPED) && (status != VC_PLAYING_STATUS.PREPARED_TO_PLAY)) return false;
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        // prepare
        if (inTicket != null) {
            this.setCurrentTicket(inTicket);
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            controller.getPlayerBar().didChangeCurrentTrack(null);
        } else if (this.getCurrentTicket() == null) {
            // Same first-visible-ticket rule as setFirstRecordingTicket, but it keeps null when
            // every ticket is hidden.
            String ticket = null;
            List<String> tickets = recordingsManager.getSortedAllTickets();
            if (tickets.isEmpty() == false) {
                for (int i = 0; i < tickets.size(); i++) {
                    if (recordingsManager.isHiddenRecording(tickets.get(i))) {
                        continue;
                    }
                    ticket = tickets.get(i);
                    break;
                }
            }
            this.setCurrentTicket(ticket);
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            controller.getPlayerBar().didChangeCurrentTrack(null);
        }
        // No playable recording: false is returned without notifying the listener.
        if (this.getCurrentTicket() == null) return false;

        // Reset before the request so waitOne below blocks until the completion handler calls set,
        // whether the callback comes back on this thread or another.
        ResetableEvent resetableEvent = new ResetableEvent(false, true);
        resetableEvent.reset(); // set in the completion handler of downloading cache file.

        // Used only as a holder so the completion callback can hand the cache file name back to
        // this thread.
        CmContext extraInfo = new CmContext();

        /* Cache file */
        recordingsManager.getCacheFilename(this.getCurrentTicket(), new VcRecordingsManager.IVcDownloadCompletionAction() {
            public void  onCompletion(File inFile, boolean isModifiedModel, boolean isInterrupted)
            {
                try {
                    // A model changed while fetching the file still needs saving, so the document
                    // is flagged before the result is used.
                    if (isModifiedModel) {
                        VcRecordingsController.this.getDocument().setSaveOnEnd(true);
                    }
                    if (inFile != null) {
                        extraInfo.setExtData("cacheFilename", inFile.getName());
                    }
                } finally {
                    // In finally so that an exception in the callback cannot leave the waiting
                    // thread blocked.
                    resetableEvent.set();
                }
            }
        });


        try {
            // An interrupted wait is only logged; if the callback has not yet stored a name, the
            // code below takes the not-uploaded branch.
            resetableEvent.waitOne();
        } catch (InterruptedException e) {
            CmLog.debug(e.toString());
        }

        Date startDate = recordingsManager.getStartDate(this.getCurrentTicket());
        double duration = recordingsManager.getDuration(this.getCurrentTicket());
        // Only the file name travels through the holder; the full path is rebuilt under
        // VcUtil.getCacheDir().
        String cacheFilename = (String)extraInfo.getExtData("cacheFilename");
        if (cacheFilename != null) {
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            controller.getPlayerBar().didDownloadCacheFileToPlay();
            File fileDir = VcUtil.getCacheDir();
            File file = new File(fileDir, cacheFilename);

            // The listener and duration are set before prepareToPlayWithFile so the player's
            // prepare events reach the listener.
            player.setListener(inPlayerListener);
            player.setDuration(duration);
            player.prepareToPlayWithFile(file, this.getCurrentTicket(), startDate);
        } else {
            // No cache file means the listener gets NOT_YET_UPLOADED and the caller sees false, so
            // no play call follows.
            inPlayerListener.playerDidFinishToPlay(VC_PLAYER_ERROR_STATUS.NOT_YET_UPLOADED);
            return false;
        }

        return true;
    }

    /**
     * Acts as a play and pause toggle on the shared player. PREPARED plays, PAUSED resumes and
     * PLAYING pauses. STOPPED prepares the ticket named in EXTINFO_TICKET, or the current or first
     * visible one when absent, and plays only if the prepare succeeded. Any other status is
     * ignored.
     */
    void  handlePlay(CmContext ioExtInfo)
    {
        VcPlayer player = VcPlayer.getSharedInstance();

        switch (player.getPlayingStatus()) {
            case PREPARED_TO_PLAY :
                player.play();
                break;

            case STOPPED :
                /* same with PREPARED, after call prepareToPlay */
                IVcPlayerListener playerListener = (IVcPlayerListener)ioExtInfo.getExtData(EXTINFO_DELEGATE);
                String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
                if (this.prepareToPlayWithTicket(ticket, playerListener)) {
                    player.play();
                }
                break;

            case PAUSED :
                player.play();
                break;

            case PLAYING :
                player.pause();
                break;

            default :
                break;
        }
    }

    /**
     * With a ticket, play starts at the date inside that recording. Without one,
     * playFromDate(Date) searches every recording covering the date. A page id that resolves to an
     * index then triggers CMD_PAGE_JUMP, whether or not the play request succeeded.
     */
    void handlePlayFromDate(CmContext ioExtInfo)
    {
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
        Date date = (Date)ioExtInfo.getExtData(EXTINFO_DATE);
        String pageId = (String)ioExtInfo.getExtData(EXTINFO_PAGE_ID);

        if (ticket != null)
            playFromDate(date, ticket);
        else
        {
            playFromDate(date);
        }

        if (pageId != null)
        {
            int page = _noteController.pageIndexFromPageId(pageId);
            // pageIndexFromPageId returns -1 for an unknown page id, in which case no jump is
            // made.
            if (page != -1)
            {
                CmContext context = new CmContext();
                context.setExtData("pageIndex", page);
                getDocument().getCommandManager().execCommand(NtCommand.CMD_PAGE_JUMP, context);
            }
        }
    }

    /**
     * Runs inPlayAction only once the player is neither playing nor paused. When it is, stopForce
     * is called and the action runs in its completion; in every other status the action runs at
     * once on the calling thread.
     */
    void  playAfterStop(final IPlayAction inPlayAction)
    {
        final VcPlayer player  = VcPlayer.getSharedInstance();

        switch (player.getPlayingStatus()) {
            case PLAYING :
            case PAUSED :
                player.stopForce(new Runnable() {
                    public void  run()
                    {
                        inPlayAction.action(player);
                    }
                });
                break;

            default :
                inPlayAction.action(player);
                break;
        }
    }

    /**
     * Plays the range [start, end] of a given ticket. When that ticket is already playing or
     * paused and the player can seek, it seeks in place and resumes if paused. Otherwise the
     * ticket is selected and a stop-then-play-range follows. A null ticket shows the
     * failed-to-play error.
     */
    void  handlePlayFromTimeToTime(CmContext ioExtInfo)
    {
        /* playFromTimeToTime */
        final String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
        final double startTime = CmUtils.toDouble(ioExtInfo.getExtData(EXTINFO_START_TIME)).doubleValue();
        final double endTime = CmUtils.toDouble(ioExtInfo.getExtData(EXTINFO_END_TIME)).doubleValue();

        if (ticket == null) {
            String message = CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay);
            VcUtil.VcResultCheck.showError(message);
            return;
        }

        VcPlayer player  = VcPlayer.getSharedInstance();
        final VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
        final boolean canSeek = player.canSeek();

        boolean isCurrentTicket = ticket.equals(this.getCurrentTicket());
        // All three conditions are needed for the in-place seek; a different ticket, an unseekable
        // player or a stopped player takes the full stop-and-prepare path.
        if (canSeek && isCurrentTicket && ((playingStatus == VC_PLAYING_STATUS.PLAYING) || (playingStatus == VC_PLAYING_STATUS.PAUSED))) {
            player.seek(startTime);

            if (playingStatus == VC_PLAYING_STATUS.PAUSED) {
                player.play();
            }
        } else {
            this.setCurrentTicket(ticket);
            this.playAfterStop(new IPlayAction()
                    {
                        public void  action(VcPlayer inPlayer)
                        {
                            // in main thread
                            VcRecordingsController.this.playFromTime(startTime, endTime);
                        }
                    });
        }
    }

    /**
     * Plays from the earliest action time among the given author infos. The player bar is shown
     * first. The playback start runs on a background thread, which keeps the cache-file wait
     * inside prepareToPlayWithTicket off the calling thread.
     */
    void  handlePlayFromAuthorInfo(CmContext ioExtInfo)
    {
        List<NtAuthorInfo> authorInfos = (List<NtAuthorInfo>)ioExtInfo.getExtData(EXTINFO_AUTHOR_INFOS);
        if (authorInfos.isEmpty()) return;

        /* to find minimum time */
        Date date = new Date(4611686018427387903L);
        for (NtAuthorInfo authorInfo : authorInfos) {
            Date actionTime = authorInfo.getActionTime();
            if (actionTime.before(date)) {
                date = actionTime;
            }
        }

        NtEditorWindowController.getInstance().showPlayerBar(false);
        final Date finalPlayDate = date;
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                VcRecordingsController.this.playFromDate(finalPlayDate);
            }
        }, null, null);
    }

    /**
     * Always uses the current ticket; with none selected, playFromTimeAfter shows the
     * failed-to-play error.
     */
    void handlePlayFromTimeAfter(CmContext ioExtInfo)
    {
        double startTime = CmUtils.toDouble(ioExtInfo.getExtData(EXTINFO_START_TIME)).doubleValue();

        this.playFromTimeAfter(startTime, this.getCurrentTicket());
    }

    void handleSeekToTime(CmContext ioExtInfo)
    {
        // An absent ticket falls back to the current one; if both are null, seekToTime shows the
        // error.
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
        double startTime = CmUtils.toDouble(ioExtInfo.getExtData(EXTINFO_START_TIME)).doubleValue();

        if (ticket == null) {
            ticket = this.getCurrentTicket();
        }

        this.seekToTime(startTime, ticket);
    }

    /**
      * Play
      * @param inDate    date time
      */
    void  playFromDate(Date inDate)
    {
        /* playFromDate */
        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        // Finds the recordings whose span covers inDate. Exactly one is played at the offset of
        // the date; several open a chooser dialog; none does nothing and shows no message.
        List<Map<String, Object>> ticketArray = recordingsManager.getTicketDataAt(inDate);

        //select//
        if (ticketArray.size() == 1) {
            Map<String, Object> hashValue = ticketArray.get(0);
            String selectTicket = (String)hashValue.get("$ticket");
            this.playFromDate(inDate, selectTicket);
        } else if (ticketArray.size() > 1) {
            final VcSelectRecordingsDialog dlg = new VcSelectRecordingsDialog();
            dlg.init(ticketArray);
            dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                @Override
                public void onDialogClosed(String s, Bundle bundle, boolean b) {
                    if (b) {
                        Map<String, Object> selectHashValue = dlg.getSelectItem();
                        String selectTicket = (String)selectHashValue.get("$ticket");
                        // The chooser plays from the selected recording's own $startDate, a value
                        // in seconds: 12.5 becomes a Date of 12500 ms, which playFromDate turns
                        // into offset 0 within that recording.
                        Number start = (Number)selectHashValue.get("$startDate");
                        if (selectTicket != null && start != null) {
                            Date startDate = new Date((long)(start.doubleValue() * 1000.0));
                            VcRecordingsController.this.playFromDate(startDate, selectTicket);
                        }
                    }
                }
            });
            // The dialog is shown on the current activity's fragment manager, so this path needs a
            // current FragmentActivity.
            FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            dlg.show(currentActivity.getSupportFragmentManager(), "VcSelectRecordings");
        }
    }

    /**
     * Converts an absolute date to an offset inside inTicket. With a recording start of 100.0 s
     * and a requested date of 130.5 s as unix times, play starts at 30.5 s.
     */
    void  playFromDate(Date inDate, String inTicket)
    {
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        // A null ticket shows the failed-to-play error before the start date is looked up.
        if (inTicket == null) {
            String message = CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay);
            VcUtil.VcResultCheck.showError(message);
            return;
        }

        /* playFromDate */
        Date startDate = recordingsManager.getStartDate(inTicket);
        final double startTime = TimeUtils.date2unixtime(inDate) - TimeUtils.date2unixtime(startDate);

        this.playFromTimeAfter(startTime, inTicket);
    }

    /**
     * Selects inTicket before stopping, so the continuation, which prepares the current ticket,
     * plays the right recording from inStartTime.
     */
    void  playFromTimeAfter(final double inStartTime, String inTicket)
    {
        if (inTicket == null) {
            String message = CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay);
            VcUtil.VcResultCheck.showError(message);
            return;
        }

        this.setCurrentTicket(inTicket);
        this.playAfterStop(new IPlayAction()
                {
                    public void  action(VcPlayer inPlayer)
                    {
                        // in main thread
                        VcRecordingsController.this.playFromTimeAfter(inStartTime);
                    }
                });
    }

    /**
     * Moves the play position of inTicket to inStartTime while keeping the player's play or pause
     * state where it can. If the ticket is already active and the player can seek, it just seeks.
     * Otherwise the ticket is selected. An active player is stopped first, then playing resumes
     * from the time and a paused player is left positioned. A stopped player is prepared and
     * positioned without playing.
     */
    void  seekToTime(final double inStartTime, String inTicket)
    {
        if (inTicket == null) {
            String message = CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay);
            VcUtil.VcResultCheck.showError(message);
            return;
        }

        VcPlayer player  = VcPlayer.getSharedInstance();
        // The status and seek ability are captured as final before any stop, because the
        // continuation must act on the state the user saw.
        final VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
        final boolean canSeek = player.canSeek();

        boolean isCurrentTicket = inTicket.equals(this.getCurrentTicket());
        if (canSeek && isCurrentTicket && ((playingStatus == VC_PLAYING_STATUS.PLAYING) || (playingStatus == VC_PLAYING_STATUS.PAUSED))) {
            player.seek(inStartTime);
        } else {
            this.setCurrentTicket(inTicket);
            if ((playingStatus == VC_PLAYING_STATUS.PLAYING) || (playingStatus == VC_PLAYING_STATUS.PAUSED)) {
                this.playAfterStop(new IPlayAction()
                        {
                            public void  action(VcPlayer inPlayer)
                            {
                                // in main thread
                                if (canSeek) {
                                    // A seekable player that was playing resumes from the new
                                    // time; one that was paused is prepared and positioned without
                                    // sounding.
                                    if (playingStatus == VC_PLAYING_STATUS.PLAYING) {
                                        VcRecordingsController.this.playFromTimeAfter(inStartTime);
                                    } else {
                                        VcRecordingsController.this.playAndPauseFromTimeAfter(inStartTime);
                                    }
                                } else {
                                    // When the player cannot seek, play from the time is started
                                    // and paused at once to reach the position.
                                    VcRecordingsController.this.playFromTimeAfter(inStartTime);
                                    inPlayer.pause();
                                }
                            }
                        });
            } else {
                // A stopped player is never left playing here; it is positioned, either by seek
                // after prepare or by play followed by pause.
                if (canSeek) {
                    this.playAndPauseFromTimeAfter(inStartTime);
                } else {
                    this.playFromTimeAfter(inStartTime);
                    player.pause();
                }
            }
        }
    }

    /**
     * Tells the player bar the new position before preparing, then prepares the current ticket
     * with the bar as listener and plays from inStartTime only if preparing succeeded.
     */
    void  playFromTimeAfter(double inStartTime)
    {
        /* playFromTimeAfter */
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        VcPlayerBar playerBar = controller.getPlayerBar();
        VcPlayer player = VcPlayer.getSharedInstance();

        playerBar.didChangeCurrentTrack(inStartTime);
        if (this.prepareToPlayWithTicket(null, playerBar)) {
            player.play(inStartTime);
        }
    }

    /**
     * Same sequence as playFromTimeAfter, but play is bounded at inEndTime.
     */
    void  playFromTime(double inStartTime, double inEndTime)
    {
        /* playFromTime */
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        VcPlayerBar playerBar = controller.getPlayerBar();
        VcPlayer player = VcPlayer.getSharedInstance();

        playerBar.didChangeCurrentTrack(inStartTime);
        if (this.prepareToPlayWithTicket(null, playerBar)) {
            player.play(inStartTime, inEndTime);
        }
    }

    /**
     * Prepares with onlySuspend true and seeks without play, leaving the player ready at
     * inStartTime.
     */
    void  playAndPauseFromTimeAfter(double inStartTime)
    {
        /* playAndPauseFromTimeAfter */
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        VcPlayerBar playerBar = controller.getPlayerBar();
        VcPlayer player = VcPlayer.getSharedInstance();

        playerBar.didChangeCurrentTrack(inStartTime);
        if (this.prepareToPlayWithTicket(null, playerBar, true)) {
            player.seek(inStartTime);
        }
    }

    void  handleStopToPlay()
    {
        VcPlayer.getSharedInstance().stop();
    }

    // -------------------------------------------------------------------------
    /* Recorder */

    /**
      * StartRecording
      */
    void handleStartRecording()
    {
        // The command path always checks the record-audio permission first.
        startRecording(true);
    }

    /**
     * Acts as a record toggle: a running recording is stopped, a stopped recorder starts a new
     * recording, and any other recorder status is left alone. With isCheckPermission true, a
     * missing RECORD_AUDIO permission is requested under code 4 and the method returns.
     * onRequestPermissionsResult then calls back in with the check skipped.
     */
    public void startRecording(boolean isCheckPermission)
    {
        if (isCheckPermission) {
            FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            if (!CmUtils.hasPermission(currentActivity, Manifest.permission.RECORD_AUDIO)) {
                currentActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4); // request code for audio permission
            }
            // Rechecked right after the request; the request answers asynchronously, so a missing
            // permission returns here and recording starts from onRequestPermissionsResult
            // instead.
            if (!CmUtils.hasPermission(currentActivity, Manifest.permission.RECORD_AUDIO))
                return;
        }

        VcRecorder recorder = VcRecorder.getSharedInstance();

        if (recorder.getRecordingStatus() == VC_RECORDING_STATUS.RECORDING) {
            recorder.stop();
        } else if (recorder.getRecordingStatus() == VC_RECORDING_STATUS.STOPPED) {
            recorder(recorder, VcRecordingsController.this);
        }
    }

    /**
     * Handles only request code 4. It returns true only when the first permission answered is
     * RECORD_AUDIO and it was granted, after starting the recording without another check.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean ret = false;
        if (requestCode != 4)
            return ret;

        if (permissions.length > 0 && grantResults.length > 0 && Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording(false);
                ret = true;
            }
        }

        return ret;
    }

    /**
      * StopRecording
      */
    void  handleStopRecording()
    {
        // Stops only a running recording; other recorder states are left as they are.
        VcRecorder recorder = VcRecorder.getSharedInstance();

        if (recorder.getRecordingStatus() == VC_RECORDING_STATUS.RECORDING) {
            recorder.stop();
        }
    }

    /**
     * Starts one new recording under a freshly made ticket, tied to the page shown when this is
     * called. A playing or prepared player is force-stopped first and the start runs in its
     * completion; a stopped player lets the start run at once on this thread. If prepareToRecord
     * fails, nothing is recorded and no error is shown.
     */
    void recorder(final VcRecorder recorder, final IVcRecorderListener listener)
    {
        // A fixed file name; startedRecording and completedRecording resolve it against the
        // recorder's temp dir.
        String filename = "recordAudio.m4a";
        final String ticket = MediaUtil.makeTicket();
        String pageId = this.getCurrentPage().getPageId();
        VcPlayer player = VcPlayer.getSharedInstance();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The listener is set before prepareToRecord so the started event from record()
                // reaches this controller.
                recorder.setListener(listener); // start and stop receiving event from shared recorder
                /* prepareToRecord */
                if (!recorder.prepareToRecord(filename, ticket, pageId)) {
                    return;
                }
                /* record */
                recorder.record();
            }
        };
        if (player.getPlayingStatus() != VC_PLAYING_STATUS.STOPPED) {
            player.stopForce(runnable);
        } else {
            runnable.run();
        }
    }

    // -------------------------------------------------------------------------
    /* IVcRecorderListener */

    @Override
    public void  recorderWasReadyToRecord(VcRecorder inRecorder)
    {
        /* nothing */
    }

    /**
     * Runs on the UI thread. It hides the player bar, deselects the record command, refreshes
     * add-index, then issues CMD_VC_STARTED_RECORDING. That command comes back through
     * performCommand to startedRecording, which registers the recording.
     */
    @Override
    public void  recorderStartedToRecord(VcRecorder inRecorder)
    {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                NtEditorWindowController controller = NtEditorWindowController.getInstance();
                controller.hidePlayerBar();

                NtCommandManager commandManager = controller.getCommandManager();
                commandManager.selectCommand(NtCommand.CMD_VC_START_RECORDING, false);
                commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
                commandManager.execCommand(NtCommand.CMD_VC_STARTED_RECORDING, null);
            }
        });
    }

    @Override
    public void  recorderStoppingToRecord(VcRecorder inRecorder)
    {
        /* nothing */
    }

    /**
     * On the UI thread it resets the record command and add-index state, then issues
     * CMD_VC_COMPLETED_RECORDING. That command comes back through performCommand to
     * completedRecording, which stores the result.
     */
    @Override
    public void  recorderStoppedToRecord(VcRecorder inRecorder)
    {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                NtEditorWindowController controller = NtEditorWindowController.getInstance();
                NtCommandManager commandManager = controller.getCommandManager();
                commandManager.selectCommand(NtCommand.CMD_VC_START_RECORDING, false);
                commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
                commandManager.execCommand(NtCommand.CMD_VC_COMPLETED_RECORDING, null);
            }
        });
    }

    /**
     * Marks the stop as interruption-driven before stopping, so recorderEndInterruptionToRecord
     * knows to begin again; the resumed audio goes into a new recording with a new ticket.
     */
    @Override
    public void  recorderBeginInterruptionToRecord(VcRecorder inRecorder)
    {
        _isRecordingInterrupted = true;
        inRecorder.stop();
    }

    @Override
    public void  recorderEndInterruptionToRecord(VcRecorder inRecorder)
    {
        // The flag is cleared before the restart, so a repeated end event does not start a second
        // recording, and an end event with no earlier interruption is ignored.
        if (_isRecordingInterrupted) {
            _isRecordingInterrupted = false;
            recorder(inRecorder, this);
        }
    }

    // -------------------------------------------------------------------------
    /* Recording manager */

    void handleCompletedRecording(CmContext ioExtInfo)
    {
        this.completedRecording();
    }

    /**
     * Shares a recording's audio as m4a. With no ticket or no network it returns silently.
     * Otherwise the manager supplies the cache file, downloading it if needed. A null file shows
     * an invalid-URL message, with the wording chosen by whether the signed-in user is on-premise.
     */
    void handleExportRecordingToApplication(CmContext ioExtInfo)
    {
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);

        if (ticket == null) {
            return;
        }
        if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
            return;
        }

        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        recordingsManager.getCacheFilename(ticket, new VcRecordingsManager.IVcDownloadCompletionAction()
            {
                public void onCompletion(File inFile, boolean isModifiedModel, boolean isInterrupted)
                {
                    if (isModifiedModel) {
                        VcRecordingsController.this.getDocument().setSaveOnEnd(true);
                    }
                    if (inFile == null) {
                        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();

                        if (settings.getUserInfo().isOnPremise) {
                            VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_InvalidUrl_OnPremise));
                        } else {
                            VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_InvalidUrl));
                        }
                        return;
                    }

                    /* share as m4a */
                    String title = getTitleOnExportForTicket(ticket);
                    // The share title combines recording and document titles via
                    // getTitleOnExportForTicket.
                    NtShare.shareAsM4a(inFile, title);
                }
            });
    }

    /**
     * Same retrieval and error handling as the share path, but the file is saved under the export
     * title plus the extension that CmUtils maps to audio/x-m4a.
     */
    void  handleExportRecordingToFile(CmContext ioExtInfo)
    {
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);

        if (ticket == null) {
            return;
        }
        if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
            return;
        }

        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        recordingsManager.getCacheFilename(ticket, new VcRecordingsManager.IVcDownloadCompletionAction()
            {
                public void onCompletion(File inFile, boolean isModifiedModel, boolean isInterrupted)
                {
                    if (isModifiedModel) {
                        VcRecordingsController.this.getDocument().setSaveOnEnd(true);
                    }
                    if (inFile == null) {
                        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();

                        if (settings.getUserInfo().isOnPremise) {
                            VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_InvalidUrl_OnPremise));
                        } else {
                            VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_InvalidUrl));
                        }
                        return;
                    }

                    /* save as full path */
                    String title = getTitleOnExportForTicket(ticket);

                    NtShare.saveAsM4a(inFile, String.format("%s%s", title, CmUtils.getExtensionByMimeType("audio/x-m4a")));
                }
            });
    }

    /**
     * A recording titled Meeting in a document titled Notes gives Meeting[Notes].
     */
    String getTitleOnExportForTicket(String inTicket)
    {
        String title = this.getDocument().getDocumentTitle();

        return String.format("%s[%s]", this.getRecordingsManager().getTitle(inTicket), title);
    }

    /**
     * Imports a recording from the media server into the current page. The player is stopped
     * without waiting. On success the caller's completion runs first, then the ticket is selected,
     * the player bar shown and told of the new track, the addition broadcast and the document
     * flagged. On failure the completion gets null and nothing else happens.
     */
    public void  importRecordingFromServer(
            String inUrl, String inTargetId, boolean isMediaId,
            String inTicket, String inTitle, Date inStartDate,
            final VcRecordingsManager.IVcImportFromServerCompletionAction inCompletionAction)
    {
        this.getRecordingsManager();
        String pageId = this.getCurrentPage().getPageId();
        VcPlayer player = VcPlayer.getSharedInstance();

        /* stop player if not STOPPED to regist record */
        if (player.getPlayingStatus() != VC_PLAYING_STATUS.STOPPED) {
            // The stop is not awaited: its completion only informs the player bar, and the import
            // below begins straight away.
            player.stopForce(new Runnable() {
                @Override
                public void run() {
                    NtEditorWindowController controller = NtEditorWindowController.getInstance();
                    controller.getPlayerBar().didStopPlayerForce();
                }
            });
        }

        this.importRecordingFromServer(inUrl, inTargetId, isMediaId, inTicket, inTitle, inStartDate, pageId, new VcRecordingsManager.IVcImportFromServerCompletionAction() {
            public void onCompletion(String inImportedTicket)
            {
                inCompletionAction.onCompletion(inImportedTicket);
                if (inImportedTicket != null) {
                    VcRecordingsController.this.setCurrentTicket(inImportedTicket);
                    NtEditorWindowController controller = NtEditorWindowController.getInstance();
                    controller.showPlayerBar(true);
                    controller.getPlayerBar().didAddTicket();

                    VcRecordingsController.this.sendAddRecordingsDirectionOfTickets(Arrays.asList(inImportedTicket));
                    VcRecordingsController.this.getDocument().setSaveOnEnd(true);
                }
            }
        });
    }

    /**
     * Fetches the media file in a MediaBgTaskForGetMediaFile with a wait view. A null file reports
     * null to the completion. Otherwise the duration is measured from the file itself and the
     * manager registers the recording with it.
     */
    void  importRecordingFromServer(
            final String inUrl, final String inTargetId, final boolean isMediaId,
            final String inTicket, final String inTitle, final Date inStartDate, final String inPageId,
            final VcRecordingsManager.IVcImportFromServerCompletionAction inCompletionAction)
    {
        MediaBgTaskForGetMediaFile task = new MediaBgTaskForGetMediaFile(MediaBgTask.IMediaAction.NOP, new MediaBgTaskForGetMediaFile.IMediaBgTaskForGetMediaFileCompleteAction() {
            @Override
            public void action(File mediaFile, boolean isCancel) {
                if (mediaFile == null) {
                    inCompletionAction.onCompletion(null);
                } else {
                    double duration = VcUtil.getDuration(mediaFile);
                    VcRecordingsController.this.getRecordingsManager().importRecordingFromServer(
                            inUrl, inTargetId, isMediaId,
                            inTicket, mediaFile, inTitle, inStartDate,
                            duration, inPageId, inCompletionAction);
                }
            }
        });
        task.setDisplayWaitView(true);
        // The target id and its kind (media id or file id) are set on the task before it runs.
        task.targetId = inTargetId;
        task.isMediaId = isMediaId;
        task.doInBackground();
    }

    /**
     * Adds a recording model under inTicket, as used by paste with a null blob. If the manager
     * already has the ticket, nothing else happens. A blob is first written to the model's cache
     * file. A model with a URL is unhidden and broadcast; a model without one but with a written
     * cache file is queued for upload, broadcast and unhidden. A model with neither is left
     * registered as it is.
     */
    public void addTicket(String inTicket, IModel inModel, Blob inBlob)
    {
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        /* exit if ticket is exist */
        if (!recordingsManager.registerRecording(inTicket, inModel)) return;

        /* save cache data */
        if (inBlob != null) {
            String cacheFilename = inModel.getPropertyAsString("$cacheFilename");

            if (cacheFilename != null) {
                File fileDir = VcUtil.getCacheDir();
                File file = new File(fileDir, cacheFilename);
                if (file.exists()) {
                    // An existing cache file is deleted first so saveBufferToFile writes a fresh
                    // file.
                    file.delete(); // force overwrite
                }
                CmUtils.saveBufferToFile(file, inBlob.getData());
            }
        }

        /* already has url, show it */
        if (inModel.getPropertyAsString("$url") != null) {
            recordingsManager.setHiddenRecording(inTicket, false); // remove hidden flag
            this.sendAddRecordingsDirectionOfTickets(Arrays.asList(inTicket));

        /* regist uploading task to upload manager */
        } else if (inBlob != null) {
            String cacheFilename = inModel.getPropertyAsString("$cacheFilename");
            File fileDir = VcUtil.getCacheDir();
            File file = new File(fileDir, cacheFilename);
            // Upload is queued only when the cache file really exists, so a missing $cacheFilename
            // entry leaves the recording registered but not uploaded.
            if (file.exists() == true) {
                String title = inModel.getPropertyAsString("$title");
                recordingsManager.registRecordingToUploadManager(inTicket, file.getAbsolutePath(), title, this.getDocument(), true);
                this.sendAddRecordingsDirectionOfTickets(Arrays.asList(inTicket));

                recordingsManager.setHiddenRecording(inTicket, false); // remove hidden flag
            }
        }

        this.getDocument().setSaveOnEnd(true);
    }

    public void  addIndex(Map<String, Object> inIndex, String inTicket)
    {
        // Stores, broadcasts and flags the document in that order; the direction carries the same
        // index map the manager received.
        this.getRecordingsManager().addIndex(inTicket, inIndex);
        this.sendAddIndexDirection(inTicket, inIndex);
        this.getDocument().setSaveOnEnd(true);
    }

    // -------------------------------------------------------------------------
    /* Copy & Paste */

    public void  makePasteboardExtras(Map<String, Object> ioExtras, IModelManager inToModelManager, IModelManager inFromModelManager, List<IModel> inCopyPageModels)
    {
        // Reads recordings from the source document through a separate manager built in Copy mode.
        // Each recording is cloned into the target model manager, and only clones that have a
        // cache file name and either a URL or an existing cache file are kept. The kept clones are
        // stored under voice_models and the copied page models under page_models, for
        // applyPasteboardExtras.
        IModel fromRootModel = inFromModelManager.getRootModel();

        /* copy from recording's information */
        VcRecordingsManager fromRecordingsManager = new VcRecordingsManager(fromRootModel, NtEditorWindowController.EditOperation.Copy);

        /* only copy ticket has URL or the file it reference to exist */
        List<String> tickets = fromRecordingsManager.getAllTickets();
        Map<String, IModel> copyRecordModels = new HashMap<String, IModel>();

        File cacheDir = VcUtil.getCacheDir();
        for (String ticket : tickets) {
            // The clone is made before the checks below, so tickets that are skipped have still
            // been cloned into the target model manager.
            IModel copyRecord = fromRecordingsManager.cloneModel(ticket, inToModelManager); // clone model for copy
            String url = copyRecord.getPropertyAsString("$url");
            String cacheFilename = fromRecordingsManager.getCacheFilename(ticket);
            if (cacheFilename == null) {
                continue;
            }
            File fileName = new File(cacheDir, cacheFilename);
            // A recording with no URL whose cache file is gone has nothing to play after pasting,
            // so it is left out.
            if (url == null && fileName.exists() == false) {
                continue;
            }
            copyRecordModels.put(ticket, copyRecord);
        }

        ioExtras.put("voice_models", copyRecordModels); // keep models of copy
        ioExtras.put("page_models",  inCopyPageModels); // hold copy pages as additional information ...
    }

    /**
     * Pastes recordings prepared by makePasteboardExtras, pasted after page inPageIndex. The work
     * runs on the UI thread. A recording new to this document has its page ids remapped and is
     * added as a whole; a ticket already present only receives the indexes it lacks. Recordings or
     * indexes whose pages cannot be mapped are skipped. The first visible ticket is selected if
     * none is, and the player bar is refreshed.
     */
    public void  applyPasteboardExtras(Map<String, Object> inExtras, final NtNoteController inNoteController, final int inPageIndex)
    {
        final Map<String, IModel> copiedRecordModels = (Map<String, IModel>)inExtras.get("voice_models");
        final List<IModel> copiedPageModels = (List<IModel>)inExtras.get("page_models");

        // Without voice models there is nothing to paste and the player bar is not refreshed.
        if (copiedRecordModels == null) return;

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                List<String> pageIds = inNoteController.pageIds();
                VcRecordingsManager recordingsManager = VcRecordingsController.this.getRecordingsManager();
                File fileDir = VcUtil.getCacheDir();
                /* paste recording */
                Iterator<String> iterator = copiedRecordModels.keySet().iterator();
                while (iterator.hasNext() == true) {
                    String ticket = iterator.next();
                    IModel copyModel = copiedRecordModels.get(ticket);

                    /* only paste ticket has URL or the file it reference to exist */
                    String url = copyModel.getPropertyAsString("$url");
                    String cacheFilename = copyModel.getPropertyAsString("$cacheFilename");
                    File fileName = new File(fileDir, cacheFilename);
                    // The same URL-or-cache-file filter as at copy time, rechecked because the
                    // cache file may have gone since the copy.
                    if (url == null && fileName.exists() == false) {
                        continue;
                    }

                    /* add to this record copy model, if it doesn't have same ticket */
                    boolean isHasTicket = recordingsManager.hasTicket(ticket);
                    if (isHasTicket == false) {
                        // If remapping fails, the ticket is not added, and the continue below
                        // means its indexes are not merged either.
                        if (VcRecordingsController.this.correctPastedPageId(copyModel, copiedPageModels, pageIds, inPageIndex)) {
                            VcRecordingsController.this.addTicket(ticket, copyModel, null);
                        }
                        continue;
                    }

                    /* check record index */
                    Map<String, Map<String, Object>> indexes = copyModel.getPropertyAsDictionary("$indexes");
                    if (indexes == null) {
                        continue;
                    }
                    Iterator<String> index_iterator = indexes.keySet().iterator();
                    while (index_iterator.hasNext() == true) {
                        String indexId = index_iterator.next();

                        /* add to this record's index, if it doesn't have same id */
                        Map<String, Object> index = recordingsManager.getIndex(ticket, indexId);
                        // An index whose id already exists on this ticket is kept as it is, so
                        // pasting the same content twice adds no duplicates.
                        if (index != null) {
                            continue;
                        }

                        Map<String, Object> copiedIndex = indexes.get(indexId);
                        // The index is copied before remapping so that correcting its page id does
                        // not change the model held in the pasteboard extras.
                        Map<String, Object> addIndex = new HashMap<String, Object>();
                        addIndex.putAll(copiedIndex);

                        if (VcRecordingsController.this.correctIndexPastedPageId(addIndex, copiedPageModels, pageIds, inPageIndex)) {
                            VcRecordingsController.this.addIndex(addIndex, ticket);
                        }
                    }
                }

                if (VcRecordingsController.this.getCurrentTicket() == null) {
                    VcRecordingsController.this.setFirstRecordingTicket();
                }

                NtEditorWindowController controller = NtEditorWindowController.getInstance();
                if (controller != null) {
                    controller.getPlayerBar().didUpdateModel(false);
                }
            }
        });
    }

    /**
     * Rewrites the page ids of a copied recording and of all its indexes to the ids of the pasted
     * pages. It returns false as soon as any page id is not among the copied pages. The
     * recording's own $pageId is set before the indexes are checked, so on failure the model may
     * already carry a new id.
     */
    boolean correctPastedPageId(IModel inCopyModel, List<IModel> inCopyPageModels, List<String> inPageIds, int inPageIndex)
    {
        String pastedPageId = this.pastedPageId(inCopyModel.getPropertyAsString("$pageId"), inCopyPageModels, inPageIds, inPageIndex);

        /* not found pageId of record */
        if (pastedPageId == null) {
            CmLog.debug("failed to correct pageID of record at paste pages.");
            return false;
        }

        inCopyModel.setProperty("$pageId", pastedPageId);

        /* correct pageId of chaptor */
        Map<String, Map<String, Object>> indexes = inCopyModel.getPropertyAsDictionary("$indexes");
        if (indexes != null) {
            for (String indexId : indexes.keySet()) {
                Map<String, Object> index = indexes.get(indexId);
                /* not found pageId of chaptor */
                if (this.correctIndexPastedPageId(index, inCopyPageModels, inPageIds, inPageIndex) == false) {
                    CmLog.debug("failed to correct pageID of chaptor at paste pages.");
                    return false;
                }
            }
        }

        return true;
    }

    boolean correctIndexPastedPageId(Map<String, Object> inIndex, List<IModel> inCopyPageModels, List<String> inPageIds, int inPageIndex)
    {
        // On failure the index map is left untouched and false is returned, so the caller does not
        // add the index.
        String pastedPageId = this.pastedPageId((String) inIndex.get("$pageId"), inCopyPageModels, inPageIds, inPageIndex);

        /* not found pageId of chaptor */
        if (pastedPageId == null) {
            return false;
        }

        inIndex.put("$pageId", pastedPageId);
        return true;
    }

    /* get new pageId for paste */
    String pastedPageId(String inPageId, List<IModel> inCopyPageModels, List<String> inPageIds, int inPageIndex)
    {
        // Maps a copied page id to its pasted counterpart by position. The i-th copied page lands
        // at inPageIds[inPageIndex + 1 + i]; with copied pages [P, Q] pasted after index 3, Q maps
        // to inPageIds.get(5). Null is returned when inPageId is not among the copied pages.
        int i = 0;
        for (IModel pageModel : inCopyPageModels) {
            String modelId = pageModel.getPropertyAsString("pageId");
            if (inPageId.equals(modelId)) {
                /* i is matched page index, put it back after the pageIndex */
                return inPageIds.get(i + inPageIndex + 1);
            }
            i++;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    /* Directionnable */

    /* send */

    void  sendUploadedRecordingDirection(String inTicket)
    {
        // Tells collaborators that inTicket has finished uploading; nothing is sent while not
        // directable.
        if (this.isDirectable() == false) return;

        VcUploadedRecordingDirectionData data = this.createUploadedRecordingDirectionData(inTicket);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, true, true, "RECORDING");
        }
    }

    VcUploadedRecordingDirectionData  createUploadedRecordingDirectionData(String inTicket)
    {
        VcUploadedRecordingDirectionData data = VcUploadedRecordingDirectionData.newDirectionData(_noteController.getModelManager());
        data.setTicket(inTicket);
        return data;
    }

    /* receive */

    boolean  handleUploadedRecordingDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        // For a ticket this document knows, it clears the hidden flag, reports a modification and
        // refreshes the player bar with force true. An unknown ticket is ignored, yet the method
        // returns true in both cases.
        VcUploadedRecordingDirectionData uploadedDirection = new VcUploadedRecordingDirectionData(inReceivedDirection.direction());
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        String ticket = uploadedDirection.getTicket();
        if (recordingsManager.hasTicket(ticket)) {
            recordingsManager.setHiddenRecording(ticket, false);
            inObserver.documentModified();

            final VcPlayerBar playerBar = NtEditorWindowController.getInstance().getPlayerBar();
            if (playerBar != null) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        playerBar.didUpdateModel(true);
                    }
                });
            }
        }

        return true;
    }

    // -------------------------------------------------------------------------
    /* Recording */

    void  handleStartedRecording(CmContext ioExtInfo)
    {
        this.startedRecording();
    }

    /**
     * Registers the recording as soon as recording starts, built from the recorder's state: file
     * path in its temp dir, start date, duration, indexes, ticket and page. It adds room and user
     * ids when a collaboration is active. The media server is then told the upload is starting,
     * which also broadcasts the addition.
     */
    void  startedRecording()
    {
        VcRecorder recorder = VcRecorder.getSharedInstance();
        String filename = recorder.getFilename();
        File fileDir = recorder.getTempDir();
        File file = new File(fileDir, filename);

        Date startDate = recorder.getStartDate();
        double duration = recorder.getDuration();
        HashMap<String, Object> indexes = recorder.getIndexes();
        String ticket = recorder.getTicket();
        String pageId = recorder.getPageId();

        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        String roomIdCollabo = null, userIdCollabo = null;
        // Without a collaboration manager, or outside a collaboration, both ids stay null.
        if (collaboManager != null && collaboManager.isCollabo()) {
            userIdCollabo = collaboManager.userId();
            roomIdCollabo = collaboManager.roomId();
        }

        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        recordingsManager.registerRecording(ticket, file, null, startDate, duration, roomIdCollabo, userIdCollabo, pageId, indexes, false);

        /* Notificate to MediaServer for start upload */
        String url = recordingsManager.getUrl(ticket);
        String mediaId = recordingsManager.getMediaId(ticket);
        // The media id is passed as the target, hence isMediaId true.
        notifyUploadingFile(ticket, mediaId, true, url); // target id is mediaId
    }

    /**
     * Finishes a recording after it stops. The final duration and indexes are stored, the ticket
     * selected and the player bar told, all on the calling thread. A background task then copies
     * the temp file into the cache and, on success, deletes the temp dir, queues the upload,
     * broadcasts the addition and unhides the recording. If the copy fails, the temp dir stays and
     * the hidden flag is not cleared.
     */
    void  completedRecording()
    {
        final VcRecorder recorder = VcRecorder.getSharedInstance();
        final String ticket = recorder.getTicket();
        final double duration = recorder.getDuration();
        HashMap<String, Object> indexes = recorder.getIndexes();
        final VcRecordingsManager recordingsManager = this.getRecordingsManager();

        // Duration and indexes are read from the recorder now, since the recorder only holds the
        // data of its latest recording.
        recordingsManager.setDuration(ticket, duration);
        recordingsManager.setIndexes(ticket, indexes);
        this.getDocument().setSaveOnEnd(true);
        this.setCurrentTicket(ticket);

        /* notificate to player bar */
        VcPlayerBar playerBar = NtEditorWindowController.getInstance().getPlayerBar();
        if (playerBar != null) {
            playerBar.didAddTicket();
        }

        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                String filename = recorder.getFilename();
                File fileDir = recorder.getTempDir();
                File file = new File(fileDir, filename);

                /* copy recorded data to cache */
                String cacheFilename = recordingsManager.getCacheFilename(ticket);
                File cacheDirDir = VcUtil.getCacheDir();
                File cacheFile = new File(cacheDirDir, cacheFilename);

                /* cache file should be not exist */
                cacheFile.delete(); // force overwrite
                // The temp dir is removed only after the copy is confirmed, so a failed copy keeps
                // the original audio.
                if (CmUtils.copyFile(file, cacheFile) && cacheFile.exists()) {
                    /* remove temp dir */
                    recorder.deleteTempDir();

                    /* regist uploading task to upload manager */
                    String title = recordingsManager.getTitle(ticket);
                    recordingsManager.registRecordingToUploadManager(ticket, cacheFile.getPath(), title, VcRecordingsController.this.getDocument(), true);
                    VcRecordingsController.this.sendAddRecordingsDirectionOfTickets(Arrays.asList(ticket));

                    /* remove hidden flag */
                    recordingsManager.setHiddenRecording(ticket, false);
                }
            }
        }, null, null);
    }

    // -------------------------------------------------------------------------
    /* Recording manager */

    boolean  handleRemoveRecording(CmContext ioExtInfo, boolean isSendDirection)
    {
        // The ticket comes from EXTINFO_REMOVE_TICKET, not EXTINFO_TICKET.
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_REMOVE_TICKET);

        return this.removeRecording(ticket, isSendDirection, true);
    }

    /**
     * Removes one recording. If it is the current one, the selection first moves to the backward
     * ticket, else the forward ticket, else null, and the player is force-stopped. Voice tags
     * pointing at the ticket are detached. The manager then removes the record, and the method
     * returns false if that fails, after the tags are already detached. Otherwise the removal is
     * broadcast when asked and the ticket was on the server, the document is flagged and the
     * player bar updated.
     */
    boolean  removeRecording(String inTicket, boolean isSendDirection, final boolean inIsDetachVoiceTag)
    {
        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        boolean isCurrentTicket = inTicket.equals(this.getCurrentTicket());

        if (isCurrentTicket) {
            VcPlayer player = VcPlayer.getSharedInstance();
            VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
            String ticket;

            // The backward ticket is preferred, so removing the middle of A, B, C selects A and
            // removing A selects B.
            ticket = recordingsManager.getBackwardTicket(inTicket);
            if (ticket == null) {
                ticket = recordingsManager.getForwardTicket(inTicket);
                if (ticket == null) {
                    this.setCurrentTicket(null);
                } else {
                    this.setCurrentTicket(ticket);
                }
            } else {
                this.setCurrentTicket(ticket);
            }

            if (playingStatus != VC_PLAYING_STATUS.STOPPED) {
                final VcPlayerBar playerBar = controller.getPlayerBar();
                player.stopForce(new Runnable() {
                    @Override
                    public void run() {
                        playerBar.didStopPlayerForce();
                    }
                });
            }
        }

        /* remove record of tag */
        List<CtTagInstance> allVoiceTagInstances = VcUtil.getVoiceTagInstances(controller.getDocTagManager());
        List<CtTagInstance> voiceTagInstances = VcUtil.getTagInstances(inTicket, allVoiceTagInstances);
        for (CtTagInstance tagInstance : voiceTagInstances) {
            this.detachVoiceTag(tagInstance, null);
        }

        /* only recording which registered on server */
        List<String> sendDirectionTickets = null;
        // The URL is read before the manager removes the record; a recording never registered on
        // the server is removed without a direction.
        if (isSendDirection && recordingsManager.getUrl(inTicket) != null) {
            sendDirectionTickets = new ArrayList<String>();
            sendDirectionTickets.add(inTicket);
        }

        if (!recordingsManager.removeRecording(inTicket)) {
            return false;
        }
        if (sendDirectionTickets != null) {
            this.sendRemoveRecordingsDirection(sendDirectionTickets);
        }

        this.getDocument().setSaveOnEnd(true);

        /* notificate to player bar */
        controller.getPlayerBar().didRemoveTicket(inTicket);
        controller.getPlayerBar().didUpdateModel(false);

        return true;
    }

    /**
     * Clears the selection, force-stops the player and removes every ticket. For each ticket that
     * the manager actually removes, its voice tags are detached and one direction is sent; failed
     * removals are skipped. The voice tag list is gathered once before the loop.
     */
    void  handleRemoveAllRecording(CmContext ioExtInfo)
    {
        VcRecordingsManager recordingsManager = this.getRecordingsManager();

        List<String> tickets = recordingsManager.getAllTickets();
        // A null ticket list returns before the player is stopped.
        if (tickets == null) {
            return;
        }

        final NtEditorWindowController controller = NtEditorWindowController.getInstance();
        final VcPlayerBar playerBar = controller.getPlayerBar();
        final VcPlayer player = VcPlayer.getSharedInstance();
        final VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();

        /* detach all record of tag */
        List<CtTagInstance> allVoiceTagInstances = VcUtil.getVoiceTagInstances(controller.getDocTagManager());

        this.setCurrentTicket(null);

        if (playingStatus != VC_PLAYING_STATUS.STOPPED) {
            player.stopForce(new Runnable() {
                @Override
                public void run() {
                    playerBar.didStopPlayerForce();
                }
            });
        }

        /* remove all recording */
        for (String ticket : tickets) {
            if (!recordingsManager.removeRecording(ticket)) {
                continue;
            }

            List<CtTagInstance> voiceTagInstances = VcUtil.getTagInstances(ticket, allVoiceTagInstances);
            for (CtTagInstance tagInstance : voiceTagInstances) {
                this.detachVoiceTag(tagInstance, null);
            }

            /* send direction for each ticket */
            this.sendRemoveRecordingsDirection(Arrays.asList(ticket));
        }

        this.getDocument().setSaveOnEnd(true);

        /* notificate to player bar */
        playerBar.didUpdateModel(false);
    }

    /**
     * The title is stored, broadcast and saved without a check, so a null ticket or title is
     * passed straight to the manager.
     */
    void  handleRenameRecordingTitle(CmContext ioExtInfo)
    {
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
        String title = (String)ioExtInfo.getExtData(EXTINFO_RECORDING_TITLE);
        this.getRecordingsManager().setTitle(ticket, title, this.getDocument());

        this.sendRenameRecordingTitleDirection(ticket, title);

        this.getDocument().setSaveOnEnd(true);
    }

    /**
     * Detaches each tag in inTagInstances whose indexId equals inIndexId, regardless of ticket;
     * inIndexId must not be null.
     */
    void detachVoiceTagFromIndexId(String inIndexId, List<CtTagInstance> inTagInstances)
    {
        for (CtTagInstance tagInstance : inTagInstances) {
            String index_id = tagInstance.getProperty("indexId").getStringValue();

            if (inIndexId.equals(index_id) == false) continue;
            this.detachVoiceTag(tagInstance, null);
        }
    }

    /**
     * Detaches one voice tag inside an edit context. A running recording is stopped first;
     * otherwise a playing or paused player is stopped; only one of the two is stopped. endEdit
     * runs in finally, so the edit is closed even if detaching throws.
     */
    void handleDetachVoiceTag(CmContext ioExtInfo)
    {
        CtTagInstance tagInstance = (CtTagInstance)ioExtInfo.getExtData(EXTINFO_TAG_INSTANCE);
        VcRecorder recorder = VcRecorder.getSharedInstance();
        VC_RECORDING_STATUS recordingStatus =  recorder.getRecordingStatus();
        VcPlayer player = VcPlayer.getSharedInstance();
        VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();

        if (recordingStatus == VC_RECORDING_STATUS.RECORDING) {
            recorder.stop();
        } else if (playingStatus == VC_PLAYING_STATUS.PLAYING || playingStatus == VC_PLAYING_STATUS.PAUSED) {
            player.stop();
        }

        EditContext ec = _noteController.beginEdit(null);

        try {
            this.detachVoiceTag(tagInstance, ec);
            this.getDocument().setSaveOnEnd(true);
        } finally {
            _noteController.endEdit(ec);
        }
    }

    void  detachVoiceTag(CtTagInstance inTagInstance, EditContext inEc)
    {
        // Callers outside an edit pass a null context to VcUtil.detachVoiceTag.
        VcUtil.detachVoiceTag(inTagInstance, _noteController, inEc);
    }

    // -------------------------------------------------------------------------
    /* index */

    void  handleAddIndex(NtCommand inCommand, CmContext ioExtInfo)
    {
        // Ignores taps during the lockout set at the end of the previous call.
        if (_inhibitAddIndex) {
            return;
        }

        VcRecorder recorder = VcRecorder.getSharedInstance();

        // While recording, the index goes to the recorder and reaches the manager only when
        // completedRecording stores the recorder's indexes. Otherwise it is taken from the
        // player's position and stored on the current ticket at once.
        if (recorder.getRecordingStatus() == VC_RECORDING_STATUS.RECORDING) {
            this.addIndexFromRecorder();
        } else {
            this.addIndexFromPlayer(inCommand, ioExtInfo);
        }

        // The command's selected state is cleared, so add-index behaves as a one-shot action and
        // not a toggle.
        this.getDocument().getCommandManager().selectCommand(NtCommand.CMD_VC_ADD_INDEX, 0);

        /* avoid consecutive calls */
        _inhibitAddIndex = true;
        // A new Timer is made on each accepted call; its task clears the lockout on the timer's
        // thread after the delay.
        Timer timer = new Timer();
        timer.schedule( new TimerTask(){
            public void run() {
                _inhibitAddIndex = false;
            }
        }, VC_RESOTRE_INHIBIT_ADD_INDEX_TIME);
    }

    /**
     * Adds an index at the player's position, corrected as in correctIndexTime and titled with the
     * formatted time. startIndex and endIndex at the same time give a single-point index map whose
     * $id is used below. It is stored on the current ticket, broadcast and saved. The added-label
     * message appears only if the manager can read the index back.
     */
    void  addIndexFromPlayer(NtCommand inCommand, CmContext ioExtInfo)
    {
        VcPlayer player = VcPlayer.getSharedInstance();
        double currentTime = this.correctIndexTime(player.getCurrentTime());
        String pageId = this.getCurrentPage().getPageId();

        /* add index */
        String newTitle = MediaUtil.formattedTimeStringFromTime(currentTime);
        player.startIndex(newTitle, currentTime, pageId);
        Map<String, Object> newIndex = player.endIndex(currentTime);
        String newIndexId = (String)newIndex.get("$id");

        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        recordingsManager.addIndex(this.getCurrentTicket(), newIndex);
        this.sendAddIndexDirection(this.getCurrentTicket(), newIndex);
        this.getDocument().setSaveOnEnd(true);

        /* flash */
        Map<String, Object> index = recordingsManager.getIndex(this.getCurrentTicket(), newIndexId);
        if (index != null) {
            String message = CmUtils.loadString(R.string.Voice_Msg_AddedLabel);
            MediaUtil.showMessage(message);
        }
    }

    /**
     * Adds a single-point index at the elapsed recording time. With a start at 1000.0 s and now
     * 1065.3 s as unix times, the elapsed 65.3 s becomes 64.3 s after correction.
     */
    void addIndexFromRecorder()
    {
        VcRecorder recorder = VcRecorder.getSharedInstance();
        if (recorder.getRecordingStatus() != VC_RECORDING_STATUS.RECORDING) {
            return;
        }

        double startTimestamp = TimeUtils.date2unixtime(recorder.getStartDate());
        double currentTime = this.correctIndexTime(TimeUtils.currentUnixTimestamp() - startTimestamp);
        String pageId = this.getCurrentPage().getPageId();

        /* add index */
        String newTitle = MediaUtil.formattedTimeStringFromTime(currentTime);
        recorder.startIndex(newTitle, currentTime, pageId);
        recorder.endIndex(currentTime);

        /* flash */
        String message = CmUtils.loadString(R.string.Voice_Msg_AddedLabel);
        MediaUtil.showMessage(message);
    }

    /**
     * Subtracts VC_INDEX_CORRECTION_TIME while recording or while the player is PLAYING, clamping
     * at zero. A paused or stopped player keeps the exact time, so an index added while paused
     * sits where the playhead is.
     */
    double correctIndexTime(double inCurrentTime)
    {
        VC_RECORDING_STATUS recordingStatus = VcRecorder.getSharedInstance().getRecordingStatus();
        VC_PLAYING_STATUS playingStatus = VcPlayer.getSharedInstance().getPlayingStatus();

        double ret = inCurrentTime;
        if (recordingStatus == VC_RECORDING_STATUS.RECORDING || playingStatus == VC_PLAYING_STATUS.PLAYING) {
            ret -= VC_INDEX_CORRECTION_TIME; // workaround (VC_INDEX_CORRECTION_TIME sec before)
            if (ret < 0) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Removes the index from the manager and then runs removeIndex, which also detaches the tags
     * that point at it, broadcasts and deselects the command.
     */
    void  handleRemoveIndex(NtCommand inCommand, CmContext ioExtInfo)
    {
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
        String indexId = (String)ioExtInfo.getExtData(EXTINFO_INDEX_ID);

        this.getRecordingsManager().removeIndex(ticket, indexId);
        this.removeIndex(ticket, indexId, inCommand);
    }

    /**
     * Shared by the remove-index commands and by the tag-removed handler. It detaches voice tags
     * whose ticket and indexId both match, removes the index from the manager, broadcasts the
     * removal, flags the document and deselects inCommand. Both ids must be non-null, since equals
     * is called on them.
     */
    void removeIndex(String inTicket, String inIndexId, NtCommand inCommand)
    {
        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        NtDocument document = this.getDocument();

        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        List<CtTagInstance> tagInstances = VcUtil.getVoiceTagInstances(controller.getDocTagManager());
        for(CtTagInstance tagInstance : tagInstances) {
            String indexId = tagInstance.getProperty("indexId").getStringValue();
            String ticket = tagInstance.getProperty("ticket").getStringValue();
            if (inIndexId.equals(indexId) && inTicket.equals(ticket)) {
                this.detachVoiceTag(tagInstance, null);
            }
        }

        recordingsManager.removeIndex(inTicket, inIndexId);
        this.sendRemoveIndexDirection(inTicket, inIndexId);
        document.setSaveOnEnd(true);

        document.getCommandManager().selectCommand(inCommand, false);
    }

    /**
     * Stores the new range, broadcasts it and flags the document; used for index time edits.
     */
    public void  setIndexTime(String inTicket, String inIndexId, double inStartTime, double inEndTime)
    {
        this.getRecordingsManager().setIndexTime(inTicket, inIndexId, inStartTime, inEndTime);
        this.sendChangeIndexTimeDirection(inTicket, inIndexId, inStartTime, inEndTime);
        this.getDocument().setSaveOnEnd(true);
    }

    void  handleRenameIndexTitle(CmContext ioExtInfo)
    {
        String ticket = (String)ioExtInfo.getExtData(EXTINFO_TICKET);
        String title = (String)ioExtInfo.getExtData(EXTINFO_INDEX_TITLE);
        String indexId = (String)ioExtInfo.getExtData(EXTINFO_INDEX_ID);

        // Stored, broadcast and saved in that order, like the other local index edits.
        this.getRecordingsManager().setIndexTitle(ticket, indexId, title);
        this.sendRenameIndexTitleDirection(ticket, indexId, title);
        this.getDocument().setSaveOnEnd(true);
    }

    // -------------------------------------------------------------------------
    /* Preferences */

    void  handlePreferences(CmContext ioExtInfo)
    {
        // The dialog is built and shown on the UI thread on the current activity's fragment
        // manager.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                VcPreferencesDialog dlg = new VcPreferencesDialog();
                dlg.show(currentActivity.getSupportFragmentManager(), "VcPreferences");
            }
        });
    }

    // -------------------------------------------------------------------------
    /* collabo event */

    public void  handlePagesStatusDidChange()
    {
        // Without a collaboration manager nothing happens; with one, a page chapter is added only
        // when bit 4 of the collabo user mode is set.
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager == null) return; // as individual
        if ((collaboManager.collaboUserMode() & 4) != 0) {
            this.registPageChapterOnRecording();
        }
    }

    public void  registPageChapterOnRecording()
    {
        // Uses the page currently shown in the editor.
        NtPageController page = this.getCurrentPage();
        this.registPageChapterOnRecording(page.getPageId(), page.getPageIndex());
    }

    /**
     * Adds a single-point chapter index for a page to the running recording, at the elapsed time
     * with no correction. The title is Voice_PageLabelTitle filled with the 1-based page number,
     * so page index 2 gives 3. When not recording, nothing is added.
     */
    public void  registPageChapterOnRecording(String inPageId, int indexInPages)
    {
        VcRecorder recorder = VcRecorder.getSharedInstance();
        if (recorder.getRecordingStatus() != VC_RECORDING_STATUS.RECORDING) {
            return; // only record chapters when recording
        }

        final String newTitle = String.format(CmUtils.loadString(R.string.Voice_PageLabelTitle), indexInPages + 1);
        double startTimestamp = TimeUtils.date2unixtime(recorder.getStartDate());
        double currentTime = TimeUtils.currentUnixTimestamp() - startTimestamp;

        recorder.startIndex(newTitle, currentTime, inPageId);
        recorder.endIndex(currentTime);
    }

    // -------------------------------------------------------------------------
    /* Utilities for Direction Handler */

    boolean  isDirectable()
    {
        return (_directionManager != null);
    }

    /**
     * An existing manager is unregistered first, so this controller is registered with at most one
     * manager at a time.
     */
    public void  makeDirectableWithDirectionManager(NsDirectionManager inManager, String inHandlerID)
    {
        if (_directionManager != null) this.unmakeDirectable();
        _directionManager = inManager;
        _directionHandlerID = inHandlerID;
        _directionManager.registerHandler(this);
    }

    /**
     * The fields are cleared even when no manager was set, so repeated calls leave the same state.
     */
    public void  unmakeDirectable()
    {
        if (_directionManager != null) {
            _directionManager.unregisterHandler(this);
        }
        _directionManager = null;
        _directionHandlerID = null;
    }

    // -------------------------------------------------------------------------
    /* AddRecordings Direction */

    public void  sendAddRecordingsDirectionOfTickets(List<String> inTickets)
    {
        // Sends one add direction for inTickets together with their total file size as a decimal
        // string; nothing is sent when not directable or when the manager returns no data.
        if (this.isDirectable() == false) return;

        VcRecordingsManager recordingsManager = this.getRecordingsManager();
        VcAddRecordingsDirectionData data = recordingsManager.createAddRecordingsDirectionData(inTickets);
        String fileSize = Long.toString(recordingsManager.getFileSizeOfTickets(inTickets));
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, fileSize, "RECORDING");
        }
    }

    boolean  handleAddRecordingsDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        // Applies a received add through the manager, selects the first visible ticket if none is
        // selected, and then starts a media-server status sync in the background to bring hidden
        // and deleted states up to date.
        IModel direction = (IModel)inReceivedDirection.direction();
        VcAddRecordingsDirectionData addDirection = new VcAddRecordingsDirectionData(direction);
        boolean doChange = this.getRecordingsManager().handleAddRecordingsDirection(addDirection, inObserver);

        if (this.getCurrentTicket() == null) {
            this.setFirstRecordingTicket();
        }

        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                VcRecordingsController.this.syncRecordingsFromMediaServer();
            }
        }, null, null);

        return doChange;
    }

    // -------------------------------------------------------------------------
    /* RemoveRecordings Direction */

    public void  sendRemoveRecordingsDirection(List<String> inTickets)
    {
        // Nothing is sent when not directable or when the manager builds no data for the tickets.
        if (this.isDirectable() == false) return;

        VcRemoveRecordingsDirectionData data = this.getRecordingsManager().createRemoveRecordingsDirectionData(inTickets);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, true, "RECORDING");
        }
    }

    /**
     * Removes each received ticket through the same path as a local removal, but with sending
     * turned off, so the removal is not broadcast back. It always reports a modification to the
     * observer, and returns true if at least one removal succeeded.
     */
    boolean  handleRemoveRecordingsDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        Map<String, Object> direction = (Map<String, Object>)inReceivedDirection.direction();
        VcRemoveRecordingsDirectionData removeDirection = new VcRemoveRecordingsDirectionData(direction);
        List<String> removeTickets = removeDirection.getRemoveTickets();

        boolean doChange = false;
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        for (String removeTicket : removeTickets) {
            CmContext extraInfo = new CmContext();
            extraInfo.setExtData(VcRecordingsController.EXTINFO_REMOVE_TICKET, removeTicket);
            extraInfo.setExtData(VcRecordingsController.EXTINFO_DELEGATE, controller.getPlayerBar());
            if (this.handleRemoveRecording(extraInfo, false)) {
                doChange = true;
            }
        }

        inObserver.documentModified();
        return doChange;
    }

    // -------------------------------------------------------------------------
    /* RenameRecordingTitle Direction */

    void  sendRenameRecordingTitleDirection(String inTicket, String inTitle)
    {
        // Same send guard as the other directions; the data object is created from the note's
        // model manager.
        if (this.isDirectable() == false) return;

        VcRenameRecordingTitleDirectionData data = this.createRenameRecordingTitleDirectionData(inTicket, inTitle);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
    }

    VcRenameRecordingTitleDirectionData  createRenameRecordingTitleDirectionData(String inTicket, String inTitle)
    {
        VcRenameRecordingTitleDirectionData data = VcRenameRecordingTitleDirectionData.newDirectionData(_noteController.getModelManager());
        data.setTitle(inTicket, inTitle);
        return data;
    }

    /**
     * Applies each received title through the manager. The upload manager's pending titles are
     * saved whether or not any title applied. A modification is reported only when forEachIndex
     * returns true.
     */
    boolean  handleRenameRecordingTitleDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        IModel direction = (IModel)inReceivedDirection.direction();
        VcRenameRecordingTitleDirectionData renameDirection = new VcRenameRecordingTitleDirectionData(direction);
        final VcRecordingsManager  recordingsManager = this.getRecordingsManager();
        final NtDocument document = this.getDocument();

        boolean result = renameDirection.forEachIndex(new VcRenameRecordingTitleDirectionData.IForEachBlock()
            {
                public boolean  block(String inTicket, String inTitle)
                {
                    recordingsManager.setTitle(inTicket, inTitle, document);
                    return true;
                }
            });

        /* Force reload for title changed */
        MediaUploadManager2.SharedInstance().saveNeedsUploadTitles();

        if (result) inObserver.documentModified();

        return result;
    }

    // -------------------------------------------------------------------------
    /* AddIndex Direction */

    void  sendAddIndexDirection(String inTicket, Map<String, Object> inIndex)
    {
        // Sends the full index map, so receivers store the same fields as the sender.
        if (this.isDirectable() == false) return;

        VcAddIndexDirectionData data = this.createAddIndexDirectionDataIndex(inTicket, inIndex);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
    }

    VcAddIndexDirectionData  createAddIndexDirectionDataIndex(String inTicket, Map<String, Object> inIndex)
    {
        VcAddIndexDirectionData data = VcAddIndexDirectionData.newDirectionData(_noteController.getModelManager());
        data.addIndex(inTicket, inIndex);
        return data;
    }

    /**
     * Stores each received index through the manager without sending anything back; the observer
     * is told only when forEachIndex returns true.
     */
    boolean  handleAddIndexDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        IModel direction = (IModel)inReceivedDirection.direction();
        VcAddIndexDirectionData addDirection = new VcAddIndexDirectionData(direction);
        final VcRecordingsManager recordingsManager = this.getRecordingsManager();

        boolean result = addDirection.forEachIndex(new VcAddIndexDirectionData.IForEachBlock()
                {
                    public boolean  block(String inTicket, Map<String, Object> inIndex)
                    {
                        recordingsManager.addIndex(inTicket, inIndex);
                        return true;
                    }
                });

        if (result) inObserver.documentModified();

        return result;
    }

    // -------------------------------------------------------------------------
    /* RemoveIndex Direction */

    void  sendRemoveIndexDirection(String inTicket, String inIndexId)
    {
        if (this.isDirectable() == false) return;

        VcRemoveIndexDirectionData data = this.createRemoveIndexDirectionDataIndexId(inTicket, inIndexId);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
    }

    VcRemoveIndexDirectionData  createRemoveIndexDirectionDataIndexId(String inTicket, String inIndexId)
    {
        VcRemoveIndexDirectionData data = VcRemoveIndexDirectionData.newDirectionData(_noteController.getModelManager());
        data.setRemoveIndex(inTicket, inIndexId);
        return data;
    }

    /**
     * Removes each received index and detaches local voice tags that match both its ticket and
     * index id. The tag list is gathered once, before the loop over indexes.
     */
    boolean  handleRemoveIndexDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        IModel direction = (IModel)inReceivedDirection.direction();
        VcRemoveIndexDirectionData removeDirection = new VcRemoveIndexDirectionData(direction);
        final VcRecordingsManager recordingsManager = this.getRecordingsManager();
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        final List<CtTagInstance> tagInstances = VcUtil.getVoiceTagInstances(controller.getDocTagManager());

        boolean result = removeDirection.forEachIndex(new VcRemoveIndexDirectionData.IForEachBlock()
                {
                    public boolean  block(String inTicket, String inIndexId)
                    {
                        recordingsManager.removeIndex(inTicket, inIndexId);
                        for(CtTagInstance tagInstance : tagInstances) {
                            String indexId = tagInstance.getProperty("indexId").getStringValue();
                            String ticket = tagInstance.getProperty("ticket").getStringValue();
                            if (inIndexId.equals(indexId) && inTicket.equals(ticket)) {
                                VcRecordingsController.this.detachVoiceTag(tagInstance, null);
                            }
                        }
                        return true;
                    }
                });

        if (result) inObserver.documentModified();

        return result;
    }

    // -------------------------------------------------------------------------
    /* RenameIndexTitle Direction */

    void  sendRenameIndexTitleDirection(String inTicket, String inIndexId, String inTitle)
    {
        // Nothing is sent while not directable.
        if (this.isDirectable() == false) return;

        VcRenameIndexTitleDirectionData data = this.createRenameIndexTitleDirectionDataTitle(inTicket, inIndexId, inTitle);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
    }

    VcRenameIndexTitleDirectionData  createRenameIndexTitleDirectionDataTitle(String inTicket, String inIndexId, String inTitle)
    {
        VcRenameIndexTitleDirectionData data = VcRenameIndexTitleDirectionData.newDirectionData(_noteController.getModelManager());
        data.setTitle(inTicket, inIndexId, inTitle);
        return data;
    }

    /**
     * Applies each received index title through the manager and reports a modification when
     * forEachIndex returns true.
     */
    boolean  handleRenameIndexTitleDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        IModel direction = (IModel)inReceivedDirection.direction();
        VcRenameIndexTitleDirectionData renameDirection = new VcRenameIndexTitleDirectionData(direction);
        final VcRecordingsManager recordingsManager = this.getRecordingsManager();

        boolean result = renameDirection.forEachIndex(new VcRenameIndexTitleDirectionData.IForEachBlock()
                {
                    public boolean  block(String inTicket, String inIndexId, String inTitle)
                    {
                        recordingsManager.setIndexTitle(inTicket, inIndexId, inTitle);
                        return true;
                    }
                });

        if (result) inObserver.documentModified();

        return result;
    }

    // -------------------------------------------------------------------------
    /* Change index time Direction */

    void  sendChangeIndexTimeDirection(String inTicket, String inIndexId, double inStartTime, double inEndTime)
    {
        // Carries both start and end times so receivers set the full range.
        if (this.isDirectable() == false) return;

        VcChangeIndexTimeDirectionData data = this.createChangeIndexTimeDirectionDataStartTime(inTicket, inIndexId, inStartTime, inEndTime);
        if (data != null) {
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
    }

    VcChangeIndexTimeDirectionData  createChangeIndexTimeDirectionDataStartTime(String inTicket, String inIndexId, double inStartTime, double inEndTime)
    {
        VcChangeIndexTimeDirectionData data = VcChangeIndexTimeDirectionData.newDirectionData(_noteController.getModelManager());
        data.setStartTime(inTicket, inIndexId, inStartTime, inEndTime);
        return data;
    }

    /**
     * Applies each received range through the manager; the observer is told only on a true result.
     */
    boolean  handleChangeIndexTimeDirection(NsReceivedDirection inReceivedDirection, INsDirectionObserver inObserver)
    {
        IModel direction = (IModel)inReceivedDirection.direction();
        VcChangeIndexTimeDirectionData changeDirection = new VcChangeIndexTimeDirectionData(direction);
        final VcRecordingsManager recordingsManager = this.getRecordingsManager();

        boolean result = changeDirection.forEachIndex(new VcChangeIndexTimeDirectionData.IForEachBlock()
                {
                    public boolean  block(String inTicket, String inIndexId, double startTime, double endTime)
                    {
                        recordingsManager.setIndexTime(inTicket, inIndexId, startTime, endTime);
                        return true;
                    }
                });

        if (result) inObserver.documentModified();

        return result;
    }

    // -------------------------------------------------------------------------
    /* Utilities for Directionable */

    void  startDelayDirection()
    {
        // Turns the delay flag on; stopDelayDirection flushes the stored directions before it
        // turns the flag off.
        _delayDirection = true;
    }

    void  stopDelayDirection()
    {
        // The flush comes before clearing the flag, so stored directions go out before normal
        // sending resumes.
        this.sendDelayedDirections();
        _delayDirection = false;
    }

    /**
     * Sends every stored direction through the direction manager and then empties the map. A
     * non-empty map therefore needs a non-null direction manager.
     */
    void  sendDelayedDirections()
    {
        for (String removedFileKey : _delayedDirections.keySet()) {
            NsDirectionData directionInfo = _delayedDirections.get(removedFileKey);
            _directionManager.sendDirection(directionInfo.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
        _delayedDirections.clear();
    }

    // -------------------------------------------------------------------------
    /* Event to delayRemoveDirection */

    void  notifyFocusChangedTextUnit(boolean inIsFocus, UnTextUnit inTextUnit)
    {
        // Gaining focus starts delaying; losing focus flushes what was stored and stops delaying.
        if (inIsFocus) {
            this.startDelayDirection();
        } else {
            this.stopDelayDirection();
        }
    }

    void  notifySendTextUnitDirection(UnTextUnit inTextUnit)
    {
        // Flushes the stored directions without changing the delay flag.
        this.sendDelayedDirections();
    }

    // -------------------------------------------------------------------------
    /* Implement NtDirectionHandler */

    @Override
    public String getDirectionHandlerID()
    {
        // Null while not directable, matching the id passed to every send.
        return _directionHandlerID;
    }

    /**
     * Applies received directions in order. Each one is sent to the handler that claims its type,
     * and unknown types are logged and skipped. Any change makes the player bar refresh on the UI
     * thread, forced when an uploaded direction was seen. Without a player bar, an add or remove
     * that changed the model deselects the navigation command instead.
     */
    @Override
    public void  handleDirections(List<NsReceivedDirection> inReceivedDirections, INsDirectionObserver inObserver, Runnable inCompleteBlock)
    {
        boolean doChange = false;
        boolean doForceFinal = false;
        boolean doResetToNavigation = false;

        for (NsReceivedDirection receivedDirection : inReceivedDirections) {

            Object direction = receivedDirection.direction();
            boolean doChangeOnce = false;

            /* add record to current model */
            if (VcAddRecordingsDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleAddRecordingsDirection(receivedDirection, inObserver);
                if (doChangeOnce) {
                    doResetToNavigation = true;
                }

            /* remove record to current model */
            } else if (VcRemoveRecordingsDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleRemoveRecordingsDirection(receivedDirection, inObserver);
                if (doChangeOnce) {
                    doResetToNavigation = true;
                }

            /* rename title record to current model */
            } else if (VcRenameRecordingTitleDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleRenameRecordingTitleDirection(receivedDirection, inObserver);

            } else if (VcAddIndexDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleAddIndexDirection(receivedDirection, inObserver);

            } else if (VcRemoveIndexDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleRemoveIndexDirection(receivedDirection, inObserver);

            } else if (VcRenameIndexTitleDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleRenameIndexTitleDirection(receivedDirection, inObserver);

            } else if (VcChangeIndexTimeDirectionData.isTargetDirection(direction)) {
                doChangeOnce = this.handleChangeIndexTimeDirection(receivedDirection, inObserver);

            } else if (VcUploadedRecordingDirectionData.isTargetDirection(direction)) {
                boolean doUpdate = this.handleUploadedRecordingDirection(receivedDirection, inObserver);
                if (doUpdate) {
                    doChange = true;
                    doForceFinal = true;
                }
                // Uploaded directions set their own flags and skip the shared doChange update
                // below.
                continue; // direction for update icon in trackTable, doChange, doForceFinal

            /* unknown direction */
            } else {
                CmLog.warn("recordings manager received unknown direction");
                continue;
            }

            if (doChangeOnce) {
                doChange = true;
            }
        }

        // The completion block runs on the calling thread before any UI refresh is queued.
        inCompleteBlock.run();

        /* didUpdatePlayerBar call after modified models */
        if (doChange) {
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            final VcPlayerBar playerBar = controller.getPlayerBar();
            if (playerBar != null) {
                // Copied into a final local so the UI runnable can read it.
                final boolean doForceFinal_ = doForceFinal;
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        playerBar.didUpdateModel(doForceFinal_);
                    }
                });
            } else {
                if (doResetToNavigation) {
                    controller.getCommandManager().selectCommand(NtCommand.CMD_VC_NAVIGATION, false);
                }
            }
        }
    }

    /**
     * Stops play and recording before the document closes. A playing player is force-stopped and
     * the play command deselected in the stop's completion. A running recording is force-stopped
     * and completedRecording is called right away, not from the recorder's stopped event. The
     * method always returns true.
     */
    public boolean  handleCloseDocument()
    {
        final NtEditorWindowController editorView = NtEditorWindowController.getInstance();

        /* stop play */
        final VcPlayer player  = VcPlayer.getSharedInstance();
        if (player.getPlayingStatus() != VC_PLAYING_STATUS.STOPPED) {
            player.stopForce(new Runnable() {
                @Override
                public void run() {
                    editorView.getCommandManager().selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, false);
                }
            });
        }
        /* stop recording */
        VcRecorder recorder = VcRecorder.getSharedInstance();
        if (recorder.getRecordingStatus() != VC_RECORDING_STATUS.STOPPED) {
            recorder.stopForce();
            // Completion is done directly so the recording is stored before the document goes
            // away.
            this.completedRecording();
            editorView.getCommandManager().selectCommand(NtCommand.CMD_VC_START_RECORDING, false);
        }

        return true;
    }

    public void  onIdle(NtDocument inDocument)
    {
        // nothing to do ...
    }

    // -------------------------------------------------------------------------
    /* Utilities */

    public boolean notifyUploadingFile(String ticket, String targetId, boolean isMediaId, String url)
    {
        // Only when the manager accepts the notification is the addition broadcast, the main sheet
        // flagged for saving and the upload manager told the notification is complete; otherwise
        // false is returned and nothing else happens.
        if (getRecordingsManager().notifyUploadingFile(ticket, targetId, isMediaId, url)) {
            NtDocument doc = this.getDocument();

            /* sendDirection of notification for start */
            this.sendAddRecordingsDirectionOfTickets(Arrays.asList(ticket));

            doc.getMainSheet().setSaveOnEnd();
            MediaUploadManager.SharedInstance().setRecordIdNotificationCompletedToUploadData(ticket);

            return true;
        }
        return false;
    }

    public boolean notifyUploadedFile(final String ticket)
    {
        // A ticket this document does not know returns false with no direction and no UI update.
        if (getRecordingsManager().hasTicket(ticket)) {
            this.sendUploadedRecordingDirection(ticket);

            /* update icon of accepted recording in trackTable */
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NtEditorWindowController controller = NtEditorWindowController.getInstance();
                    VcPlayerBar playerBar = controller.getPlayerBar();
                    if (playerBar != null) {
                        playerBar.reloadTrackTable(ticket);
                    }
                }
            });

            return true;
        }
        return false;
    }

    //-----------------------
    @SuppressWarnings("unchecked")
    public void syncRecordingsFromMediaServer()
    {
        // Skipped when the network is unavailable or MediaUtil reports a busy upload or download
        // queue.
        if(LbInAppPurchaseUtils.isNetworkAvailable() == false) {
            return;
        }

        if (MediaUtil.busyOperationQueue()) {
            return; // Do not sync while uploading or downloading
        }

        final VcRecordingsManager recordingsManager = getRecordingsManager();
        List<String> fileIds = new ArrayList<String>();
        List<String> mediaIds = new ArrayList<String>();
        // Ids are batched per kind: each list of lists starts with one empty list, and a new list
        // begins when the current one reaches 50. For 120 media ids this gives batches of 50, 50
        // and 20. Exactly 100 gives 50, 50 and an empty list, which the send loop skips.
        List<List<String>> fileIdOperations = new ArrayList<List<String>>();
        List<List<String>> mediaIdOperations = new ArrayList<List<String>>();
        fileIdOperations.add(fileIds);
        mediaIdOperations.add(mediaIds);

        /* collect ids in batches of 50 */
        boolean found = false;
        List<String> allTickets = recordingsManager.getAllTickets();
        for (String ticket : allTickets) {
            // Records made for the newer media server are looked up by media id; all others by
            // file id. A record lacking its id is left out of the query.
            boolean isMediaServerRecord = recordingsManager.isNewMediaServerRecord(ticket);
            if (isMediaServerRecord) {
                String mediaId = recordingsManager.getMediaId(ticket);
                if (mediaId != null) {
                    mediaIds.add(mediaId);
                    found = true;
                }
                if (mediaIds.size() == 50) {
                    mediaIds = new ArrayList<String>();
                    mediaIdOperations.add(mediaIds);
                }
            } else {
                String fileId = recordingsManager.getFileId(ticket);
                if (fileId != null) {
                    fileIds.add(fileId);
                    found = true;
                }
                if (fileIds.size() == 50) {
                    fileIds = new ArrayList<String>();
                    fileIdOperations.add(fileIds);
                }
            }
        }

        // No ids at all means no status task is started.
        if (found == false) {
            return;
        }

        /* getStatus and remove reference to file if file is deleted in mediaServer */
        MediaBgTaskForGetStatus.IMediaBgTaskForGetStatusCompleteAction action = new MediaBgTaskForGetStatus.IMediaBgTaskForGetStatusCompleteAction()
        {
            // One instance serves every batch, so it runs once per batch response; a failed
            // network call changes nothing.
            public void action(boolean isSuccessNetwork, final List<Map<String, String>> mediaList)
            {
                if (isSuccessNetwork == false) {
                    return;
                }

                /* get metaData, remove ticket model from VC if registID is current's userId */
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only media whose ticket this document knows are processed. Status normal
                        // unhides the recording and drops any leftover upload data. Deleted or
                        // clean hides it, and removes it entirely with a broadcast when it was
                        // registered by the signed-in user. Regist, uploading and uploadError
                        // change nothing.
                        boolean isNotify = false;
                        for (Map<String, String> media : mediaList) {
                            String ticket = MediaUploadedListDialog.ticketForMediaData(media);
                            String status = media.get("status");

                            boolean hasTicket = recordingsManager.hasTicket(ticket);
                            if (hasTicket == false) {
                                continue;
                            }

                            if (status.equals("normal")) {
                                if (recordingsManager.isHiddenRecording(ticket)) {
                                    recordingsManager.setHiddenRecording(ticket, false); // remove hidden flag
                                    isNotify = true;
                                }
                                MediaUploadManager2 uploadManager = MediaUploadManager2.SharedInstance();
                                if (uploadManager.uploadFileDataForTicket(ticket) != null) {
                                    /* clear uploaded file data if exist */
                                    uploadManager.removeUploadFileDataForTicket(ticket);
                                }
                            } else if (status.equals("deleted") || status.equals("clean")) {
                                CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                                if (userInfo != null) {
                                    recordingsManager.setHiddenRecording(ticket, true); // add hidden flag
                                    String registUserId = media.get("registUserId");
                                    // Another user's deleted recording is only hidden; a recording
                                    // of the signed-in user is removed, along with its tags.
                                    if (userInfo.userId.equals(registUserId)) {
                                        /* currentUser remove the record completely */
                                        VcRecordingsController.this.removeRecording(ticket, true, true); // remove completely
                                    }
                                    isNotify = true;
                                }
                            } else if (status.equals("regist") || status.equals("uploading")) {
                                /* uploading */
                            } else if (status.equals("uploadError")) {
                                /* uploadError */
                            }
                        }

                        /* update icon of rejected recording in trackTable */
                        if (isNotify) {
                            // The document may be gone by the time the UI runnable runs; in that
                            // case no save flag or bar refresh happens.
                            if (VcRecordingsController.this.getDocument() == null) return;

                            VcRecordingsController.this.getDocument().setSaveOnEnd(true);
                            NtEditorWindowController controller = NtEditorWindowController.getInstance();
                            if (controller != null) {
                                controller.getPlayerBar().didUpdateModel(false);
                            }
                        }
                    }
                });
            }
        };

        if (fileIdOperations.size() > 0) {
            for (List<String> fileIdOperation : fileIdOperations) {
                if (fileIdOperation.size() == 0) {
                    continue;
                }
                // Each non-empty batch becomes its own status task, flagged for file ids here and
                // media ids below.
                MediaBgTaskForGetStatus task = new MediaBgTaskForGetStatus(MediaBgTask.IMediaAction.NOP, action);
                task.setTargetIds(fileIdOperation);
                task.setIsMediaId(false); // false is fileId
                task.doInBackground();
            }
        }

        if (mediaIdOperations.size() > 0) {
            for (List<String> mediaIdOperation : mediaIdOperations) {
                if (mediaIdOperation.size() == 0) {
                    continue;
                }
                MediaBgTaskForGetStatus task = new MediaBgTaskForGetStatus(MediaBgTask.IMediaAction.NOP, action);
                task.setTargetIds(mediaIdOperation);
                task.setIsMediaId(true); // true is mediaId
                task.doInBackground();
            }
        }
    }
    // -------------------------------------------------------------------------
    /* == onTagRemoved eventHandler == */

    ICmEventHandler<Set<CtTagInstance>> _onTagRemoved = new ICmEventHandler<Set<CtTagInstance>>()
    {
        // Runs when document tags are removed. For each removed tag, the index named by its ticket
        // and indexId properties is removed through removeIndex, which also broadcasts the removal
        // and deselects CMD_VC_REMOVE_INDEX.
        public void  invoke(Set<CtTagInstance> inRemovedTags)
        {
            for (CtTagInstance tagInstance : inRemovedTags) {
                String ticket = tagInstance.getProperty("ticket").getStringValue();
                String indexId = tagInstance.getProperty("indexId").getStringValue();

                VcRecordingsController.this.removeIndex(ticket, indexId, NtCommand.CMD_VC_REMOVE_INDEX);
            }
        }
    };

}
