/*
 * Drives the record-then-review popup of a sound unit. It builds an overlay, prepares a shared
 * recorder, and swaps between a recorder bar and a player bar that it finds in a host view. A tap
 * on the record button starts the recorder, and the recorder's start callback launches a timer
 * whose ticks update the time label. Stopping the recorder, by a tap or at the time limit, opens
 * the file from the recorder's temp directory in a file player and switches to the player bar.
 * Player-bar taps and seek drags toggle, pause and reposition that player, with seekTime_ and
 * saveIsPlaying_ carrying position and play state between calls. setSoundUnit and addSubviews must
 * come before use, and closeRecorder tears everything down and reports back to the sound unit.
 */
package com.zenvitec.un.sound;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.ui.UnMediaOverlayView;
import com.zenvitec.media.ui.UnMediaOverlayView.IUnMediaOverlayListener;
import com.zenvitec.media.ui.UnMediaPlayerBar;
import com.zenvitec.media.ui.UnMediaPlayerBar.IUnMediaPlayerBarListener;
import com.zenvitec.media.voice.audio.VcFilePlayer;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcPlayer.IVcPlayerListener;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYER_ERROR_STATUS;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.audio.VcRecorder.IVcRecorderListener;
import com.zenvitec.media.voice.audio.VcRecorder.VC_RECORDING_STATUS;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.sound.UnSoundUnitRecorderBar.IUnSoundUnitRecorderBarListener;

import java.io.File;
import java.util.TimerTask;

/**
 * Implements the listener interfaces of the recorder, the player, the overlay and both bars, so
 * every callback lands in this one object and all shared state lives in its fields.
 */
public class UnSoundUnitRecorder implements IVcRecorderListener, IVcPlayerListener,
        IUnMediaOverlayListener, IUnSoundUnitRecorderBarListener,
        IUnMediaPlayerBarListener {

    /**
     * Static, so one recorder is shared by all instances and handleCloseDocument can reach it
     * without an instance. prepareToRecord reuses it, and changeToRecorderBar replaces it with a
     * fresh one.
     */
    static VcRecorder recorder_ = null;
    UnMediaPlayerBar playerBar_;
    UnSoundUnitRecorderBar recorderBar_;
    UnMediaOverlayView overlayView_;
    VcFilePlayer audioPlayer_;
    UnSoundUnit soundUnit_;
    File soundFile_;
    UiTimer audioTimer_;
    /**
     * Position that play() seeks to before starting. seekToTime sets it, and stop and
     * closeRecorder reset it to 0.
     */
    double seekTime_ = 0;

    /**
     * Evaluates to 28800; recordSequence compares it against recorder_.getCurrentTime() on every
     * tick.
     */
    public static final double SOUND_UNIT_MAXIMUM_TIME = (60 * 60 * 8);    // 最大録音時間8時間;

    public void setSoundUnit(UnSoundUnit soundUnit) {
        soundUnit_ = soundUnit;
    }

    public UnMediaPlayerBar getPlayerBar() {
        return playerBar_;
    }

    public UnSoundUnitRecorderBar getRecorderBar() {
        return recorderBar_;
    }

    /**
     * Reports whichever bar is VISIBLE, checking the player bar first. If neither is visible (GONE
     * or INVISIBLE), an empty SizeF is returned. Both bars must exist, since neither is
     * null-checked.
     */
    public SizeF getBarSize() {
        if (playerBar_.getVisibility() == View.VISIBLE)    return playerBar_.getBarSize();
        if (recorderBar_.getVisibility() == View.VISIBLE)    return recorderBar_.getBarSize();
        return new SizeF();
    }

    public View getOverlayGuardView() {
        return overlayView_.getGuardView();
    }

    UnMediaOverlayView makeOverlayView() {
        UnMediaOverlayView overlayView = new UnMediaOverlayView();
        overlayView.setListener(this);
        return overlayView;
    }

    /**
     * Looks the bar up by id in the given view instead of creating it, registers this object as
     * its listener and starts it GONE, so nothing shows until onGlobalLayout or changeToPlayerBar
     * sets visibility.
     */
    public UnSoundUnitRecorderBar makeRecorderBar(View superView) {
        UnSoundUnitRecorderBar recorderBar = (UnSoundUnitRecorderBar)superView.findViewById(R.id.recorder_bar);
        recorderBar.setListener(this);
        recorderBar.setVisibility(View.GONE);
        return recorderBar;
    }

    public UnMediaPlayerBar makePlayerBar(View superView) {
        UnMediaPlayerBar playerBar = (UnMediaPlayerBar)superView.findViewById(R.id.player_bar);
        playerBar.setListener(this);
        playerBar.setVisibility(View.GONE);

        return playerBar;
    }

    /**
     * Holds, between seekBarValueChangingStart and seekBarValueChangingEnd, whether playback was
     * running when the drag began.
     */
    boolean saveIsPlaying_ = false;

    /**
     * The first call, with no overlay yet, builds the overlay, creates the shared recorder if
     * needed and prepares it; later calls only show the existing overlay. On either failure, focus
     * release and the unit's closeRecorder are posted to the UI thread. Returns false only when
     * recorder preparation fails; a failed overlay show still returns true.
     */
    public boolean prepareToRecord() {
        if (overlayView_ == null) {
            NtEditorWindowController.getInstance();

            overlayView_ = makeOverlayView();

            if (recorder_ == null) {
                recorder_ = new VcRecorder();
            }
            // The listener is set on every first-time preparation because closeRecorder and
            // changeToRecorderBar detach the shared recorder from this object.
            recorder_.setListener(this);
            if (!recorder_.prepareToRecord("soundButton.m4a", null, null)) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        soundUnit_.getAppFrame().requestKillFocus();
                        soundUnit_.closeRecorder();
                    }
                });
                return false;
            }
        } else {
            if (!overlayView_.show()) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        soundUnit_.getAppFrame().requestKillFocus();
                        soundUnit_.closeRecorder();
                    }
                });
            }
        }

        return true;
    }

    public void updateRecorder() {
        updateRecorderBar();
        updatePlayerBar();
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the bar keeps its layout space; only
     * makeRecorderBar and makePlayerBar start a bar as GONE.
     */
    void setRecorderBarVisible(boolean showFlag) {
        if ( null == recorderBar_ ) return;

        if (showFlag) {
            recorderBar_.setVisibility(View.VISIBLE);
        } else {
            recorderBar_.setVisibility(View.INVISIBLE);
        }
    }

    void setPlayerBarVisible(boolean showFlag) {
        if ( null == playerBar_ ) return;

        if (showFlag) {
            playerBar_.setVisibility(View.VISIBLE);
        } else {
            playerBar_.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted to the UI thread. The bar is moved to the sound unit's current rectangle, and the
     * move is skipped if removeSubviews or closeRecorder cleared the bar before the post ran.
     */
    void updateRecorderBar() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                RectF rect = soundUnit_.getSoundUnitRect();
                if (recorderBar_ != null) {
                    recorderBar_.updateFrame(rect);
                }
            }
        });
    }

    void updatePlayerBar() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                RectF rect = soundUnit_.getSoundUnitRect();
                if (playerBar_ != null) {
                    playerBar_.updateFrame(rect);
                }
            }
        });
    }

    /**
     * Runs on the UI thread and acts once per overlay: overlayView_ is nulled at the end, so a
     * repeated call finds it null and does nothing.
     */
    public void closeRecorder() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (overlayView_ != null) {
                    seekTime_ = 0;
                    stopAudioTimer();
                    if (recorderBar_ != null) {
                    // A recording still in progress is force-stopped, and its file is handed to
                    // the unit with false as the second argument, whereas recordingCompleteIfNeed
                    // passes true.
                    VC_RECORDING_STATUS result = recorder_.getRecordingStatus();
                    switch (result) {
                        case RECORDING:
                            recorder_.stopForce();
                            soundFile_ = new File(recorder_.getTempDir(), recorder_.getFilename());
                            soundUnit_.recordingCompleted(soundFile_, false);
                            break;
                        default:
                            break;
                    }
                        // The static recorder is kept for reuse but detached from this instance,
                        // so its callbacks stop arriving here.
                        recorder_.resetMic();
                        recorder_.setListener(null);
                        recorderBar_.setListener(null);
                        recorderBar_ = null;
                    }

                    if (playerBar_ != null) {
                        if (audioPlayer_ != null) {
                            audioPlayer_.stop(true, null);
                            audioPlayer_.setListener(null);
                            audioPlayer_ = null;
                        }
                        playerBar_.setListener(null);
                        playerBar_ = null;
                    }

                    // soundUnit_ is cleared last, after recordBarClosed, because the steps above
                    // still call into it.
                    overlayView_.hide();
                    overlayView_.setListener(null);
                    overlayView_ = null;
                    soundUnit_.recordBarClosed();
                    soundUnit_ = null;
                }
            }
        });
    }

    /**
     * If nothing is recording and the player bar is not visible, no take exists, so the recorder
     * closes through the unit. Otherwise a running recording is stopped first, and the temp file
     * is reported as completed with true. For example, STOPPED with the player bar VISIBLE skips
     * the stop and goes straight to recordingCompleted.
     */
    public void recordingCompleteIfNeed() {
        VC_RECORDING_STATUS result = recorder_.getRecordingStatus();
        if (result != VC_RECORDING_STATUS.RECORDING && playerBar_.getVisibility() != View.VISIBLE) {
            soundUnit_.closeRecorder();
        } else {
            if (result == VC_RECORDING_STATUS.RECORDING) {
                recorder_.stop();
                stopAudioTimer();
            }
            soundFile_ = new File(recorder_.getTempDir(), recorder_.getFilename());
            soundUnit_.recordingCompleted(soundFile_, true);
        }
    }

    /**
     * The flag chooses the tick: true drives playback progress and false drives the recording
     * time. A start while a timer already exists is ignored, so the timer must be stopped before
     * it can be restarted in the other mode.
     */
    void startAudioTimer(final boolean isPlayer) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (audioTimer_ != null) return;

                audioTimer_ = new UiTimer();
                audioTimer_.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Rechecked on every tick because stopAudioTimer may null the field while
                        // the task is still scheduled.
                        if (audioTimer_ != null) {
                            if (isPlayer) {
                                playSequence();
                            } else {
                                recordSequence();
                            }
                        }
                    }

                }, 100, 10);
            }
        });
    }

    /**
     * Both cancels and clears the timer; clearing the field is what lets startAudioTimer create a
     * new one.
     */
    void stopAudioTimer() {
        if (audioTimer_ != null) {
            audioTimer_.cancel();
            audioTimer_ = null;
        }
    }

    void playSequence() {
        syncPlayerBar(audioPlayer_.getCurrentTime());
    }

    void syncPlayerBar(double time) {
        if (playerBar_ != null) playerBar_.syncSeekBar(time);
    }

    /**
     * At a time of 28800 or more, the tick calls tappedRecordButton; with status RECORDING, that
     * stops the recorder, prepares playback and shows the player bar. Below the limit, only the
     * time label is updated.
     */
    void recordSequence() {
        double time = recorder_.getCurrentTime();
        if (SOUND_UNIT_MAXIMUM_TIME <= time) {
            tappedRecordButton();
        } else {
            syncRecorderBar(time);
        }
    }

    void syncRecorderBar(double time) {
        if (recorderBar_ != null) recorderBar_.syncTimeLabel(time);
    }

    // recorder
    @Override
    public void recorderWasReadyToRecord(VcRecorder recorder) {
        // Shows the overlay only if its guard view is not already visible, so a shown overlay is
        // not shown again.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!overlayView_.isVisibleGuardView()){
                    overlayView_.show();
                }
            }
        });
    }

    @Override
    public void recorderBeginInterruptionToRecord(VcRecorder recorder) {
    }

    @Override
    public void recorderEndInterruptionToRecord(VcRecorder recorder) {
    }

    /**
     * Starts the timer in recording mode, so recordSequence drives the time label.
     */
    @Override
    public void recorderStartedToRecord(VcRecorder recorder) {
        startAudioTimer(false);
    }

    @Override
    public void recorderStoppingToRecord(VcRecorder recorder) {
    }

    /**
     * After the recorder stops, the timer is halted and the file in the recorder's temp directory
     * is opened for playback through prepareToPlay.
     */
    @Override
    public void recorderStoppedToRecord(final VcRecorder recorder) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                stopAudioTimer();
                soundFile_ = new File(recorder.getTempDir(), recorder.getFilename());
                if (soundFile_ != null) {
                    prepareToPlay();
                } else {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            soundUnit_.getAppFrame().requestKillFocus();
                            soundUnit_.closeRecorder();
                        }
                    });
                 }
            }
        });
    }

    /**
     * Creates a new file player for soundFile_ on every call. On success, the player bar's seek
     * range and time label are set up and the play button shows the not-playing state. On failure,
     * closure is posted and false is returned.
     */
    boolean prepareToPlay() {
        audioPlayer_ = new VcFilePlayer();
        audioPlayer_.setListener(this);
        if (!audioPlayer_.prepareToPlay(soundFile_)) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    soundUnit_.getAppFrame().requestKillFocus();
                    soundUnit_.closeRecorder();
                }
            });
            return false;
        }

        playerBar_.setSeekBarTime();

        playerBar_.setCurrentTimeLabel();
        playerBar_.syncPlayButton(false);

        return true;
    }

    // player
    public void play() {
        // Starts from seekTime_, so after stop() playback begins at 0 and after seekToTime it
        // begins at the chosen position. The progress timer is started by playerStartedToPlay, not
        // here.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                playerBar_.syncPlayButton(true);
                audioPlayer_.seek(seekTime_);
                audioPlayer_.play();
            }
        });
    }

    /**
     * Needs audioPlayer_ to be set, so it is only usable after prepareToPlay and before
     * closeRecorder or a re-record.
     */
    public boolean isPaused() {
        return audioPlayer_.getPlayingStatus() == VC_PLAYING_STATUS.PAUSED;
    }

    public void pause() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Acts as a toggle. PAUSED or PREPARED_TO_PLAY starts playback and the progress
                // timer; any other status, including PLAYING, pauses playback and stops the timer.
                VC_PLAYING_STATUS result = audioPlayer_.getPlayingStatus();

                if (result == VC_PLAYING_STATUS.PAUSED || result == VC_PLAYING_STATUS.PREPARED_TO_PLAY) {
                    playerBar_.syncPlayButton(true);
                    audioPlayer_.play();
                    startAudioTimer(true);
                } else {
                    playerBar_.syncPlayButton(false);
                    audioPlayer_.pause();
                    stopAudioTimer();
                }
            }
        });
    }

    public void stop() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Resetting seekTime_ makes the next play() start from the beginning.
                seekTime_ = 0;
                audioPlayer_.pause();
                audioPlayer_.stop(false, null);
                stopAudioTimer();
            }
        });
    }

    /**
     * Stores the position for play() and also seeks now, so a later play() resumes here instead of
     * at 0.
     */
    public void seekToTime(double time) {
        seekTime_ = time;
        audioPlayer_.seek(time);
    }

    @Override
    public void playerWasReadyToPlay() {
        // The player becoming ready is the point where the UI swaps from the recorder bar to the
        // player bar.
        changeToPlayerBar();
    }

    @Override
    public void playerWillFinishToPlay() {
    }

    @Override
    public void playerStartedToPlay() {
        startAudioTimer(true);
    }

    @Override
    public void playerWasPaused() {
    }

    @Override
    public void playerWasSeeked() {
    }

    /**
     * NOT_YET_UPLOADED shows its alert only for on-premise users and, having no break, then also
     * runs the FAILED branch. FAILED shows an offline message when no network is available and a
     * playback-failure message otherwise. Every status then reaches playerDidPlayToEndTime, which
     * resets the player.
     */
    @Override
    public void playerDidFinishToPlay(final VC_PLAYER_ERROR_STATUS error_status) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                stopAudioTimer();
                FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                switch (error_status) {
                    case NOT_YET_UPLOADED:
                        if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().isOnPremise) {
                            CmUtils.confirmDialog(activity,
                                    R.string.SCHOOL_SOUND_NOT_YET_UPLOADED_ALERT_ON_PREMISE,
                                    0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        }
                    case FAILED:
                        if( !LbInAppPurchaseUtils.isNetworkAvailable() ) {
                            CmUtils.confirmDialog(activity,
                                    R.string.Voice_Msg_Error_FailedToDownloadMediaFileForOffline,
                                    0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        } else {
                            CmUtils.confirmDialog(activity,
                                    R.string.Voice_Msg_Error_FailedToPlay,
                                    0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        }
                        break;
                    default:
                        break;
                }
                playerDidPlayToEndTime();
            }
        });
    }

    /**
     * Resets after playback ends. It informs the unit, re-prepares the same file so it can be
     * played again, and returns the bar to its start state; if re-preparation fails, closure is
     * posted.
     */
    public void playerDidPlayToEndTime() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // soundUnit_ is null-checked here because closeRecorder clears it.
                if (soundUnit_ != null) {
                    soundUnit_.playerDidPlayToEndTime();
                }

                if (!audioPlayer_.prepareToPlay(soundFile_)) {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            soundUnit_.getAppFrame().requestKillFocus();
                            soundUnit_.closeRecorder();
                        }
                    });
                    return;
                }

                if (playerBar_ != null) {
                    playerBar_.syncPlayButton(false);
                    playerBar_.setSeekBarTime();
                    playerBar_.setCurrentTimeLabel();
                }
            }
        });
    }

    /**
     * Hides the recorder bar, shows the player bar, then repositions it over the sound unit.
     */
    void changeToPlayerBar() {
        setRecorderBarVisible(false);
        setPlayerBarVisible(true);

        updatePlayerBar();
    }

    /**
     * Starts a re-recording. The previous file is deleted, the shared recorder is replaced by a
     * new one that reports to this object, and preparation is posted to the UI thread. The
     * recorder bar is repositioned afterwards even if preparation failed.
     */
    void changeToRecorderBar() {
        setRecorderBarVisible(true);
        setPlayerBarVisible(false);

        syncRecorderBar(0.0);

        if (soundFile_ != null) {
            // The earlier take is removed from disk here, so choosing to re-record discards it.
            soundFile_.delete();
            soundFile_ = null;
        }
        if (recorder_ != null) {
            recorder_.setListener(null);
            recorder_ = null;
        }
        recorder_ = new VcRecorder();
        recorder_.setListener(this);
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!recorder_.prepareToRecord("soundButton.m4a", null, null)) {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            soundUnit_.getAppFrame().requestKillFocus();
                            soundUnit_.closeRecorder();
                        }
                    });
                }
                updateRecorderBar();
            }
        });
    }

    @Override
    public void removeSubviews() {
        // Each bar is detached from its parent if it has one, and both fields are nulled either
        // way.
        if (recorderBar_ != null) {
            ViewParent parent = recorderBar_.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(recorderBar_);
            }
        }
        recorderBar_ = null;

        if (playerBar_ != null) {
            ViewParent parent = playerBar_.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(playerBar_);
            }
        }
        playerBar_ = null;
   }

    @Override
    public void addSubviews(View superView) {
        // Both bars must be present in superView by id, since the make methods call setListener on
        // what they find.
        recorderBar_ = makeRecorderBar(superView);
        playerBar_ = makePlayerBar(superView);
    }

    @Override
    public void onGlobalLayout() {
        // Re-syncs the bars after layout with the live player and recorder state. The bar shown is
        // the player bar when a player exists, otherwise the recorder bar.
        if (audioPlayer_ != null) {
            playerBar_.setSeekBarTime();
            playerBar_.setCurrentTimeLabel();
            if (audioPlayer_.getPlayingStatus() == VC_PLAYING_STATUS.PLAYING) {
                playerBar_.syncPlayButton(true);
            } else {
                playerBar_.syncPlayButton(false);
            }
        }

        // The recording label is reset to 0 even while recording; the next recordSequence tick
        // restores the real time.
        syncRecorderBar(0.0);

        if (recorder_.getRecordingStatus() == VC_RECORDING_STATUS.RECORDING) {
            recorderBar_.syncRecordingButton(true);
        } else {
            recorderBar_.syncRecordingButton(false);
        }

        updateRecorder();

        if (audioPlayer_ != null) {
            setPlayerBarVisible(true);
            setRecorderBarVisible(false);
        } else {
            setPlayerBarVisible(false);
            setRecorderBarVisible(true);
        }

        // 少し遅らせてもう一度呼ぶ
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                updateRecorder();
            }
        }, 10);
    }

    @Override
    public void tappedOverlayView() {
        // Ignored unless the recorder is STOPPED, so a tap outside during recording does nothing.
        // With no visible player bar, nothing was recorded and the recorder closes. Otherwise
        // playback is halted and the file is reported as completed with true.
        if (recorder_.getRecordingStatus() != VC_RECORDING_STATUS.STOPPED) return;

        if (playerBar_.getVisibility() != View.VISIBLE) {
            soundUnit_.closeRecorder();
        } else {
            if (audioPlayer_.getPlayingStatus() == VC_PLAYING_STATUS.PLAYING) {
                audioPlayer_.pause();
                playerBar_.syncPlayButton(false);
            }
            audioPlayer_.stop(true, null);
            if (soundUnit_ != null) {
                soundUnit_.recordingCompleted(soundFile_, true);
            }
        }
    }

    // sound unit recorder bar
    // 録音中といては録音停止処理
    @Override
    public void tappedRecordButton() {
        // Toggles on recorder status. STOPPED starts recording, first switching the main sheet to
        // SELECT note mode if it is in VIEWMODE or LASERMODE. RECORDING stops, prepares playback
        // and swaps the bars. Other statuses are ignored. recordSequence also calls this on
        // reaching the time limit.
        VC_RECORDING_STATUS result = recorder_.getRecordingStatus();
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        switch (result) {
            case STOPPED:
                NtNoteController noteCtrl = controller.getMainSheet();
                NtDocument.EditMode mode = noteCtrl.getEditMode();
                if (mode == NtDocument.EditMode.VIEWMODE || mode == NtDocument.EditMode.LASERMODE) {
                    noteCtrl.changeToNoteMode(NtNoteController.NoteMode.SELECT);
                }
                // The button shows the recording state before record() is tried, and is reverted
                // if record() fails.
                recorderBar_.syncRecordingButton(true);
                if (!recorder_.record()) {
                    recorderBar_.syncRecordingButton(false);
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            soundUnit_.getAppFrame().requestKillFocus();
                            soundUnit_.closeRecorder();
                        }
                    });
                }
                break;
            case RECORDING:
                recorder_.stop();
                stopAudioTimer();
                recorderBar_.syncRecordingButton(false);
                // On failure the recorder bar stays as it is; prepareToPlay has already posted the
                // closure.
                if (!prepareToPlay()) return;
                changeToPlayerBar();
                break;
            default:
                break;
        }
    }

    // player bar delegate
    // seekBar Value Change Start,Changing,End
    @Override
    public void seekBarValueChangingStart() {
        // Only a player that is PLAYING here is paused, and only that case is resumed in
        // seekBarValueChangingEnd.
        if (audioPlayer_.getPlayingStatus() == VC_PLAYING_STATUS.PLAYING) {
            audioPlayer_.pause();
            saveIsPlaying_ = true;
        } else {
            saveIsPlaying_ = false;
        }
    }

    @Override
    public void seekBarValueChanging(double time) {
        // Unlike seekToTime, this leaves seekTime_ unchanged. That value only matters to play(),
        // while the play button goes through pause(), which resumes without seeking.
        audioPlayer_.seek(time);
    }

    @Override
    public void seekBarValueChangingEnd() {
        if (saveIsPlaying_) {
            audioPlayer_.play();
            saveIsPlaying_ = false;
        }
    }

    @Override
    public void tappedPlayButton() {
        // The play button routes to the toggle in pause().
        pause();
    }

    @Override
    public void tappedReRecordButton() {
        // Nothing changes until the user confirms the dialog. On confirmation, the editor
        // controller's changeToSelectModeIfNoteSelectMode runs, the player is stopped and dropped,
        // and changeToRecorderBar deletes the old take and prepares a new recorder.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                CmUtils.yesNoDialog(activity,
                        R.string.SOUND_UNIT_RERECORD_ALERT,
                        0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NtEditorWindowController controller = NtEditorWindowController.getInstance();
                                controller.changeToSelectModeIfNoteSelectMode();
                                if (audioPlayer_ != null) {
                                    audioPlayer_.stop(true, null);
                                    audioPlayer_.setListener(null);
                                    audioPlayer_ = null;
                                }
                                changeToRecorderBar();
                            }
                        }, false);
            }
        });
    }

    @Override
    public double getDuration() {
        // Returns 0.0 until a player exists, for example while still recording.
        if (audioPlayer_ != null) {
            return audioPlayer_.getDuration();
        } else {
            return 0.0;
        }
    }

    @Override
    public String getUnitId() {
        return soundUnit_.getUnitId();
    }

    /**
     * Static, so closing a document can halt the shared recorder without any instance. Any status
     * other than STOPPED is force-stopped, and nothing happens if no recorder was ever created.
     */
    public static void handleCloseDocument() {
        if (recorder_ == null) return;

        VC_RECORDING_STATUS result = recorder_.getRecordingStatus();
        if (result != VC_RECORDING_STATUS.STOPPED) {
            recorder_.stopForce();
        }
    }
}
