/*
 * Plays one sound unit's cached audio file and keeps an overlay and a seek bar in step with it.
 * prepare creates the overlay, downloads the file if it is not already in the cache folder, and
 * then hands it to a VcFilePlayer. The player's callbacks show the overlay once the file is ready
 * and start a repeating timer that pushes the current time to the bar. Bar callbacks (play, seek
 * drag, re-record) and overlay taps drive the player in return. The fields are shared between
 * these paths, and closePlayer clears the bar, the overlay and the sound unit, so most view work
 * is posted through safeRunOnUIThread.
 */
package com.zenvitec.media.ui;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.audio.VcFilePlayer;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.sound.UnSoundUnit;

import java.io.File;
import java.util.TimerTask;

/**
 * Acts as the listener for the player, the bar and the overlay at once, so every callback from the
 * three lands on this single object and its shared fields.
 */
public class UnMediaPlayer implements VcPlayer.IVcPlayerListener, UnMediaPlayerBar.IUnMediaPlayerBarListener, UnMediaOverlayView.IUnMediaOverlayListener {
	
	/**
	 * Null until prepareInner succeeds, and set back to null whenever preparation fails.
	 */
	VcFilePlayer audioPlayer_;
	
	UnMediaOverlayView overlayView_;
	UnMediaPlayerBar playerBar_;
	
	/**
	 * Must be set before prepare or makePlayerBar, because both read it; closePlayer clears it.
	 */
	UnSoundUnit soundUnit_;
	/**
	 * Kept so that playerDidPlayToEndTime can prepare the same file again after playback ends.
	 */
	File cacheFile_;
	
	/**
	 * Non-null only while position polling runs; the timer task also checks it, so a tick that
	 * fires after stopAudioTimer does nothing.
	 */
	UiTimer audioTimer_;
	
	/**
	 * Position that play() seeks to before starting; seekToTime sets it, and stop and closePlayer
	 * reset it to 0.
	 */
	double seekTime_ = 0;
	
	/**
	 * Records whether playback was running when a seek-bar drag began, so the end of the drag can
	 * resume it.
	 */
	boolean saveIsPlaying_ = false;
	
	public void setSoundUnit(UnSoundUnit soundUnit) {
		this.soundUnit_ = soundUnit;
	}
	
	public UnMediaPlayerBar getPlayerBar() {
		return playerBar_;
	}
	
	public void updatePlayer() {
		updatePlayerBar();
	}
	
	/**
	 * cacheFolderのフォルダの中にcacheFilenameのキャッシュファイルが無ければダウンロードし、
	 * プレイヤーの再生準備をする
	 * 
	 * オーバーレイを作成
	 */
	public void prepare(File cacheFolder, final String cacheFilename) {
		/* オーバーレイを作成 */
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				overlayView_ = makeOverlayView();
			}
		});
		
		/* 合成メディアファイルをダウンロード */
		final File cacheFile = new File(cacheFolder, cacheFilename);
		// The download call blocks the calling thread; only the follow-up work is posted to the UI
		// thread.
		if (!cacheFile.exists()) {
			String url = soundUnit_.getUrl();
			// The media id is used when present; otherwise the record id is used, and isMediaId
			// tells the download which kind of id it received.
			boolean isMediaId = true;
			String id = soundUnit_.getMediaId();
			if(id == null) {
				id = soundUnit_.getRecordId();
				isMediaId = false;
			}
			final boolean result = MediaUtil.downloadSoundFileSync(url, id, isMediaId, cacheFilename);
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					if(result) {
						try {
							// ダウンロードが成功していたらプレイヤーに渡す。でも中身が壊れてたらダメっぽ
							if (!prepareInner(cacheFile)) {
								showPrepareFailedMessage();
							}
						} catch (Exception e) {
							showPrepareFailedMessage();
						}
					}
					else {
						// ダウンロードに失敗したらメッセージ出す
						showPrepareFailedMessage();
					}
				}
			});
		} else {
			// 既にキャッシュファイルがある時は、すぐにプレイヤーに渡す
			// これも中身が壊れてたらダメっぽ
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (!prepareInner(cacheFile)) {
						showPrepareFailedMessage();
					}
				}
			});
		}
	}

	
	/**
	 * キャッシュファイルの準備ができない時の表示
	 * メッセージを出し、OKでプレイヤーを閉じる
	 */
	void showPrepareFailedMessage() {
		
		// Only the message differs between the two branches, chosen by isOnPremise; in both, OK
		// drops the app frame's focus and then asks the sound unit to close the player.
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
		if (userInfo.isOnPremise) { // オンプレミスの場合は専用のメッセージ
			CmUtils.confirmDialog(activity, R.string.SCHOOL_SOUND_NOT_YET_UPLOADED_ALERT_ON_PREMISE, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// UIスレッドでプレイヤーを閉じる
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						public void run() {
							soundUnit_.getAppFrame().requestKillFocus();
							soundUnit_.closePlayer();
						}
					});
				}
			});
		} else {
			CmUtils.confirmDialog(activity, R.string.SCHOOL_SOUND_NOT_YET_UPLOADED_ALERT, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// UIスレッドでプレイヤーを閉じる
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						public void run() {
							soundUnit_.getAppFrame().requestKillFocus();
							soundUnit_.closePlayer();
						}
					});
				}
			});
		}
	}
	
	/**
	 * キャッシュファイルの準備
	 * 
	 * @param cacheFile キャッシュファイル
	 * @return 準備出来たらtrue
	 */
	boolean prepareInner(File cacheFile) {
		
		// This is assigned before the existence check, so it still holds the path when the method
		// returns false for a missing file.
		cacheFile_ = cacheFile;
		
		if (!cacheFile.exists()) {	// キャッシュファイルが無ければ失敗
			return false;
		}
		
		/* メディアをプレイヤーに渡してプレイ準備 */
		try {
			// A new player is made on every call, and its listener is set before prepareToPlay so
			// that any callback fired from it reaches this object.
			audioPlayer_ = new VcFilePlayer();
			audioPlayer_.setListener(this);
			
			if (!audioPlayer_.prepareToPlay(cacheFile_)) {	// 準備が出来なかった場合
				// ファイルを削除
				cacheFile_.delete();
				cacheFile_ = null;
				audioPlayer_ = null;
				return false;
			}
		} catch (Exception e) {
			cacheFile_.delete();
			cacheFile_ = null;
			CmLog.error(e.toString());
			audioPlayer_ = null;
			return false;
		}
		
		return true;
	}
	
	/**
	 * オーバーレイのガードビューを返す
	 */
	public View getOverlayGuardView() {
		// overlayView_ is only assigned inside a runnable posted by prepare, so this depends on
		// that runnable having run.
		return overlayView_.getGuardView();
	}
	
	/**
	 * オーバーレイを作って返す
	 */
	UnMediaOverlayView makeOverlayView() {
		UnMediaOverlayView result = new UnMediaOverlayView();
		result.setListener(this);
		return result;
	}
	
	/**
	 * バーを作って返す
	 * 
	 * @param parentView プレイヤーバーを配置する親ビュー
	 * @return 作ったバー
	 */
	public UnMediaPlayerBar makePlayerBar(View parentView) {
		
		// The bar is looked up in the given layout rather than created. It stays hidden until
		// onGlobalLayout shows it, and the re-record button appears only for recordable units.
		UnMediaPlayerBar playerBar = (UnMediaPlayerBar)parentView.findViewById(R.id.player_bar);
		playerBar.setListener(this);
		playerBar.setVisibility(View.GONE);
		playerBar.setRerecordButtonVisible(soundUnit_.isRecordable());
		
		return playerBar;
	}
	
	/**
	 * Creates at most one timer, since the posted check returns early when one already exists; it
	 * is scheduled with a delay of 100 and a period of 10.
	 */
	void startAudioTimer() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (audioTimer_ != null) {
					return;
				}
				
				audioTimer_ = new UiTimer();
				audioTimer_.schedule(new TimerTask() {
					@Override
					public void run() {
						if (audioTimer_ != null) {
							playSequence();
						}
					}
				}, 100, 10);
			}
		});
	}
	
	/**
	 * Unlike start, this runs directly on the caller's thread and is not posted.
	 */
	void stopAudioTimer() {
		if (audioTimer_ != null) {
			audioTimer_.cancel();
			audioTimer_ = null;
		}
	}
	
	/**
	 * 再生位置をプレイヤーバーに同期させる処理
	 */
	void playSequence() {
		// Called from each timer tick and from onGlobalLayout; syncPlayerBar skips the update once
		// the bar has been removed.
		double currentTime = audioPlayer_.getCurrentTime();
		this.syncPlayerBar(currentTime);
	}
	
	void syncPlayerBar(double currentTime) {
		if (playerBar_ != null) {
			playerBar_.syncSeekBar(currentTime);
		}
	}
	
	/**
	 * cacheFileを再生する
	 * このメソッドはUIThreadで実行される
	 */
	public void play() {
		// Seeks to seekTime_ before playing, so a position stored by seekToTime is kept. The timer
		// is started from playerStartedToPlay, not here.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				if (playerBar_ != null) {
					playerBar_.syncPlayButton(true);
				}
				if (audioPlayer_ != null) {
					audioPlayer_.seek(seekTime_);
					audioPlayer_.play();
				}
			}
		});
	}
	/**
	 * ポーズ中ならtrue
	 */
	public boolean isPaused() {
		// Only PAUSED counts; a player in PREPARED_TO_PLAY returns false.
		return (audioPlayer_.getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PAUSED);
	}
	
	/**
	 * cacheFileのポーズと再開を切り替える
	 * このメソッドはUIThreadで実行される
	 */
	public void pause() {
		// Works as a toggle. A PAUSED or PREPARED_TO_PLAY status leads to play plus timer start,
		// and any other status leads to pause plus timer stop. After playback ends, the end
		// handler prepares the file again, so a tap that sees PREPARED_TO_PLAY takes the play
		// branch.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				if (audioPlayer_ == null) {
					return;
					
				}
				
				VcPlayer.VC_PLAYING_STATUS status = audioPlayer_.getPlayingStatus();
				if (status == VcPlayer.VC_PLAYING_STATUS.PAUSED || status == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) {	//ポーズされてる状態でPLAYボタンを押すと
					playerBar_.syncPlayButton(true);
					audioPlayer_.play();
					startAudioTimer();
				} else {
					playerBar_.syncPlayButton(false);
					audioPlayer_.pause();
					stopAudioTimer();
				}
			}
		});
	}
	
	/**
	 * cacheFileを停止する
	 * このメソッドはUIThreadで実行される
	 */
	public void stop() {
		// Resets seekTime_ to 0 so the next play() starts from the beginning; the player is paused
		// before stop is called.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				seekTime_ = 0;
				audioPlayer_.pause();
				audioPlayer_.stop(false, null);
				stopAudioTimer();
			}
		});
	}
	
	/**
	 * Stores the time for later play() calls and also seeks now; this is not posted to the UI
	 * thread.
	 */
	public void seekToTime(double times) {
		seekTime_ = times;
		audioPlayer_.seek(times);
	}
	
	
	/**
	 * 再生終了時の処理
	 */
	public void playerDidPlayToEndTime() {
		// Runs after a delay of 10. It notifies the unit, prepares the same cache file again so it
		// can be replayed, and resets the bar's button, seek bar and time label.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				if (soundUnit_ != null) {
					soundUnit_.playerDidPlayToEndTime();
				}
				
				audioPlayer_.prepareToPlay(cacheFile_);
				
				if (playerBar_ != null) {
					playerBar_.syncPlayButton(false);
					playerBar_.setSeekBarTime();
					playerBar_.setCurrentTimeLabel();
				}
			}
		}, 10);
	}
	
	/**
	 * playerBar_ is checked again inside the runnable because removeSubviews or closePlayer may
	 * clear it before the posted code runs.
	 */
	public void updatePlayerBar() {
		if (playerBar_ == null) {
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				// バー自体の表示位置を更新
				RectF rect = soundUnit_.getSoundUnitRect();
				if (playerBar_ != null) {
					playerBar_.updateFrame(rect);
				}
			}
		});
	}
	
	public SizeF getBarSize() {
		return playerBar_.getBarSize();
	}
	
	/**
	 * プレイヤーを閉じる
	 */
	public void closePlayer() {
		// overlayView_ is null once the player has been closed, so repeated calls do nothing.
		// Listeners are detached so later player, bar or overlay callbacks no longer reach this
		// object, and the unit is told last.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				// 既に閉じている場合は何もしない
				if (overlayView_ != null) {
					seekTime_ = 0;
					stopAudioTimer();
					if (audioPlayer_ != null) {
						if (audioPlayer_.getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING) {
							audioPlayer_.pause();
						}
						audioPlayer_.stop(true, null);
						audioPlayer_.setListener(null);
					}
					if (playerBar_ != null) {
						playerBar_.setListener(null);
						playerBar_ = null;
					}
					overlayView_.hide();
					overlayView_.setListener(null);
					overlayView_ = null;
					
					soundUnit_.playerBarClosed();
					soundUnit_ = null;
				}
				
			}
		});
	}
	
	/**
	 * 再生可能になった時にaudioPlayer_からコールされる。ここではオーバーレイを出す
	 */
	@Override
	public void playerWasReadyToPlay() {
		// The visibility check keeps a repeated ready callback from showing the overlay a second
		// time.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				if (!overlayView_.isVisibleGuardView()) {
					overlayView_.show();
				}
			}
		});
		
	}
	
	/**
	 * オーバーレイをタップした時に実行
	 * 再生していたら止めて、プレイヤーを閉じるよう要求する
	 */
	@Override
	public void tappedOverlayView() {
		// This only pauses playback and asks the unit to close the player; the actual teardown
		// happens wherever the unit handles that request.
		if (audioPlayer_.getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING) {
			audioPlayer_.pause();
			playerBar_.syncPlayButton(false);
		}
		
		soundUnit_.requestClosePlayer();
	}
	
	/**
	 * プレイヤーが終了して再生前に戻った時にaudioPlayer_からコールされる
	 */
	@Override
	public void playerDidFinishToPlay(final VcPlayer.VC_PLAYER_ERROR_STATUS errorStatus) {
		
		// NOT_YET_UPLOADED falls through to FAILED, so an on-premise user can see two dialogs in a
		// row, while other users see only the FAILED one. Within FAILED, the message depends on
		// network availability, and other statuses show no dialog. In every case the
		// end-of-playback handling runs afterwards.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				stopAudioTimer();
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				switch (errorStatus) {
				case NOT_YET_UPLOADED:
					if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().isOnPremise) {
						CmUtils.confirmDialog(activity, R.string.SCHOOL_SOUND_NOT_YET_UPLOADED_ALERT_ON_PREMISE, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}
					// FAILEDの処理も続けて行う
				case FAILED:
					if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
						CmUtils.confirmDialog(activity, R.string.Voice_Msg_Error_FailedToDownloadMediaFileForOffline, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					} else {
						CmUtils.confirmDialog(activity, R.string.Voice_Msg_Error_FailedToPlay, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}
					break;
				default:
					break;
				}
				
				playerDidPlayToEndTime();	// 再生終了時の処理を行う
			}
		});
		
	}
	
	/**
	 * 再生が終了する時にaudioPlayer_からコールされる
	 */
	@Override
	public void playerWillFinishToPlay() {
		// UnMediaPlayerでは特に処理しない
	}

	/**
	 * 再生がポーズされる時にaudioPlayer_からコールされる
	 */
	@Override
	public void playerWasPaused() {
		// UnMediaPlayerでは特に処理しない
	}

	/**
	 * 再生が開始された時にaudioPlayer_からコールされる
	 */
	@Override
	public void playerStartedToPlay() {
		// This is posted through the handler, and startAudioTimer then posts its own work to the
		// UI thread again.
		CmTaskManager.getInstance().getHandler().post(new Runnable(){
			public void run() {
				startAudioTimer();
			}
		});
	}
	
	/**
	 * 再生位置が移動した時にaudioPlayer_からコールされる
	 */
	@Override
	public void playerWasSeeked() {
		// UnMediaPlayerでは特に処理しない
	}
	
	@Override
	public void seekBarValueChangingStart() {
		// A drag runs in three steps: start, changing, end. For example, if playback is running
		// when the drag starts, it pauses and the flag becomes true; each move seeks; the end
		// resumes playback and clears the flag. If playback was paused, it stays paused.
		if (audioPlayer_.getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING) {
			audioPlayer_.pause();
			saveIsPlaying_ = true;
		} else {
			saveIsPlaying_ = false;
		}
	}
	
	@Override
	public void seekBarValueChanging(double time) {
		audioPlayer_.seek(time);
	}
	
	@Override
	public void seekBarValueChangingEnd() {
		if (saveIsPlaying_) {
			audioPlayer_.play();
			saveIsPlaying_ = false;
		}
	}
	
	/**
	 * 再生ボタンをタップした時にUnMediaPlayerBarからコールされる
	 */
	@Override
	public void tappedPlayButton() {
		pause();
	}
	
	/**
	 * ReRecordボタンをタップした時にUnMediaPlayerBarからコールされる
	 */
	@Override
	public void tappedReRecordButton() {
		// Playback is paused before the dialog opens. The listener given to yesNoDialog switches
		// the editor mode and starts re-recording, but only if the unit is still set.
		if (audioPlayer_ != null && audioPlayer_.getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING) {
			audioPlayer_.pause();
			playerBar_.syncPlayButton(false);
		}
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
	    		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
	    		CmUtils.yesNoDialog(activity, R.string.SOUND_UNIT_RERECORD_ALERT, 0, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				NtEditorWindowController.getInstance().changeToSelectModeIfNoteSelectMode();
	    				if (soundUnit_ != null) {
	    					soundUnit_.reRecord();
	    				}
	    			}
	    		}, false);
			}
		});
	}
	
	/**
	 * 該当する音スタンプの再生時間を返す
	 */
	@Override
	public double getDuration() {
		// Taken straight from the player, so it needs a prepared audioPlayer_.
		return audioPlayer_.getDuration();
	}

	@Override
	public String getUnitId() {
		return soundUnit_.getUnitId();
	}
	
	@Override
	public void removeSubviews() {
		// The bar is detached from whichever parent holds it. playerBar_ is cleared either way, so
		// later syncs and updates skip it.
		if(playerBar_ != null) {
			ViewParent parent = playerBar_.getParent();
			if(parent != null) {
				((ViewGroup)parent).removeView(playerBar_);
			}
		}
		playerBar_ = null;
	}
	
	@Override
	public void addSubviews(View parentView) {
		// Called with the layout that contains the player_bar view.
		playerBar_ = makePlayerBar(parentView);	
	}
	
	@Override
	public void onGlobalLayout() {
		// Refreshes the time displays and sets the play button from the player's status. It then
		// positions and shows the bar and pushes the current position at once, without waiting for
		// a timer tick.
		playerBar_.setSeekBarTime();
		playerBar_.setCurrentTimeLabel();
		if (audioPlayer_.getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING) {
			playerBar_.syncPlayButton(true);
		}
		else {
			playerBar_.syncPlayButton(false);
		}
		updatePlayer();
		playerBar_.setVisibility(View.VISIBLE);
		playSequence();
		
		// 10msのディレイ付きでもう一度バーを更新する
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				updatePlayer();
			}
		}, 10);
	}
}
