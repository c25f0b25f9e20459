package com.zenvitec.media.voice.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.media.voice.audio.VcAudioSession.IVcAudioSessionInterruptionListener;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYER_ERROR_STATUS;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;

/**
 * MediaPlayer を用いた音声プレイヤーの実装です
 * In our model there are 2 players.
 */
public abstract class VcAudioPlayerImpl extends VcAudioPlayer implements
		IVcAudioSessionInterruptionListener, OnCompletionListener,
		OnSeekCompleteListener, OnPreparedListener, OnVideoSizeChangedListener,
		OnErrorListener, OnBufferingUpdateListener {
	/**
	 * Null until prepareStream runs and again after disposeQueue, so play from a time, pause, seek
	 * and stop must not be called in those states; play() then reports FAILED.
	 */
	MediaPlayer _audio = null;
	boolean _addedPropertyListener = false;
	boolean _prepared = false;

	/**
	 * 音声セッションを準備する。 Player に音声設定を行う (音源をMediaPlayerに設定)
	 */
	protected boolean prepareStream(Object source) {
		VcAudioSession session = VcAudioSession.getSharedInstance();
		if (!session.isInitialized()) {
			return false;
		}
		session.setListener(this);
		// A new MediaPlayer is created on every prepare; one left from an earlier prepare without a
		// stop is disposed first, so the flag below is clear and the new one gets the listeners.
		if (_audio != null) {
			disposeQueue();
		}
		_audio = new MediaPlayer();
		_audio.setAudioStreamType(AudioManager.STREAM_MUSIC);

		if (!_addedPropertyListener) {
			_audio.setOnCompletionListener(this);
			_audio.setOnSeekCompleteListener(this);
			_audio.setOnPreparedListener(this);
			_audio.setOnVideoSizeChangedListener(this);
			_audio.setOnErrorListener(this);
			_audio.setOnBufferingUpdateListener(this);
			_addedPropertyListener = true;
		}
		// Returning here leaves _audio set but unprepared and the status unchanged.
		if (!setSource(_audio, source)) {
			return false;
		}

		try {
			_prepared = false;
			// prepare() blocks until ready, so onPrepared sets _prepared only afterwards;
			// _prepared is cleared first so it reflects this MediaPlayer only.
			_audio.prepare();
		} catch (Exception ex) {
			CmLog.error(ex);
			return false;
		}

		// Volume is applied after prepare so the value set on the wrapper before a source existed
		// takes effect.
		_audio.setVolume(_volume, _volume);
		_playingStatus = VC_PLAYING_STATUS.PREPARED_TO_PLAY;
		if (_listener != null) {
			_listener.playerWasReadyToPlay();
		}
		return true;

	}

	/**
	 * 音声ファイル（オーディオBLOB）を再生する。 プレーヤーがPREPARED_TO_PLAYまたはPAUSED状態でなければFAILEDを通知
	 */
	@Override
	public void play() {
		// The status is captured before start() so the check below sees the state the call started
		// from.
		VC_PLAYING_STATUS playingStatus = _playingStatus;
		if (_playingStatus == VC_PLAYING_STATUS.PLAYING) {
			return;
		}
		// start() runs even from STOPPED unless disposeQueue has released the player; the listener
		// is then told FAILED and the status stays as it was.
		if (_audio != null) {
			_audio.start();
		}

		if (playingStatus == VC_PLAYING_STATUS.PREPARED_TO_PLAY
				|| playingStatus == VC_PLAYING_STATUS.PAUSED) {
			_playingStatus = VC_PLAYING_STATUS.PLAYING;
			if (_listener != null) {
				_listener.playerStartedToPlay();
			}
		} else {
			if (_listener != null) {
				_listener.playerDidFinishToPlay(VC_PLAYER_ERROR_STATUS.FAILED);
			}
		}
	}

	/**
	 * 指定位置から音声ファイル（オーディオBLOB）を再生する。
	 */
	@Override
	public void play(double startTime) {
		// Seconds are converted to whole milliseconds, e.g. 2.75 s becomes 2750 ms.
		_audio.seekTo((int) (startTime * 1000));
		play();
	}

	/**
	 * 指定位置(開始位置)から音声ファイル（オーディオBLOB）を再生する。endは終了タイミング。
	 */
	@Override
	public void play(double startTime, double endTime) {
		_audio.seekTo((int) (startTime * 1000));
		play();

		// 開始から endTime　（何秒後か）指定された後になったら stop する。
		if (endTime > startTime) {
			// The delay is the span length, e.g. start 3 s and end 5 s stops after 2000 ms; the stop
			// runs on the shared handler as a forced stop, unless this player was stopped meanwhile.
			final MediaPlayer audio = _audio;
			CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_audio == audio && _playingStatus == VC_PLAYING_STATUS.PLAYING) {
						stop(false, null);
					}
				}

			}, (long) ((endTime - startTime) * 1000));
		}

	}

	/**
	 * 音声ファイル（オーディオBLOB）の再生を停止する。
	 */
	@Override
	public boolean stop(boolean flag, Runnable action) {
		if (_playingStatus == VC_PLAYING_STATUS.PLAYING
				|| _playingStatus == VC_PLAYING_STATUS.PAUSED) {
			// Only PLAYING or PAUSED is torn down; other states return true without calling the
			// callback or action.
			_audio.stop();
			playerStoppingForCallBack(flag, action);
		}
		return true;
	}

	/**
	 * 一時的に停止する
	 */
	@Override
	public void pause() {
		_audio.pause();
		_playingStatus = VC_PLAYING_STATUS.PAUSED;
		if (_listener != null) {
			_listener.playerWasPaused();
		}
	}

	/**
	 * プレーヤー上の指定位置（秒単位）にジャンプする。
	 */
	@Override
	public void seek(double time) {

		VC_PLAYING_STATUS playingStatus = getPlayingStatus();

		// After seeking, a player that was playing is restarted; any other state becomes PAUSED.
		_audio.seekTo((int) (time * 1000));

		if (_listener != null) {
			_listener.playerWasSeeked();
		}
		if (playingStatus == VC_PLAYING_STATUS.PLAYING) {
			_audio.start();
		} else {
			_playingStatus = VC_PLAYING_STATUS.PAUSED;
		}
	}

	/**
	 * プレーヤーを解放する.
	 */
	void disposeQueue() {
		_prepared = false;
		// Listeners are detached before release so no callbacks reach this object afterwards.
		if (_addedPropertyListener) {
			_audio.setOnCompletionListener(null);
			_audio.setOnSeekCompleteListener(null);
			_audio.setOnPreparedListener(null);
			_audio.setOnVideoSizeChangedListener(null);
			_audio.setOnErrorListener(null);
			_audio.setOnBufferingUpdateListener(null);
			_addedPropertyListener = false;
		}

		_audio.release();
		_audio = null;
	}

	/**
	 * 再生時間.
	 */
	@Override
	public double getDuration() {
		if (_audio != null) {
			// MediaPlayer reports milliseconds; e.g. 90500 becomes 90.5 seconds.
			return _audio.getDuration() / 1000.0;
		}
		return 0.0f;

	}

	/**
	 * 現在位置.
	 */
	@Override
	public double getCurrentTime() {
		if (_audio == null) {
			CmLog.debug("VcAudioPlayerImpl#getCurrentTime : _audio == null");
			return 0.0f;
		}

		// In STOPPED the MediaPlayer may already be released, so position is not queried.
		if (_playingStatus == VC_PLAYING_STATUS.STOPPED) {
			CmLog.debug("VcAudioPlayerImpl#getCurrentTime : _playingStatus == STOPPED");
			return 0.0f;
		}

		double position = 0.0f;
		try {
			position = _audio.getCurrentPosition() / 1000.0;
		} catch (Exception ex) {
			CmLog.error("VcAudioPlayerImpl#getCurrentPosition : error : %s",
					ex.getLocalizedMessage());
		}
		return position;

	}

	/**
	 * ボリューム.
	 */
	@Override
	public void setVolume(float volume) {
		super.setVolume(volume);
		if (_audio != null) {
			_audio.setVolume(volume, volume);
		}
	}

	@Override
	public void beginInterruption(VcAudioSession session) {
		// An interruption pauses playback and its end resumes it through play(), which fires the
		// normal listener callbacks.
		pause();

	}

	@Override
	public void endInterruption(VcAudioSession session) {
		play();
	}

	/**
	 * 再生停止処理.
	 */
	void playerStoppingForCallBack(Boolean playCompleted, Runnable action) {
		if (_listener != null) {
			_listener.playerWillFinishToPlay();
		}

		// The session listener is cleared before disposal so a later interruption does not call
		// into a released player.
		VcAudioSession.getSharedInstance().setListener(null);
		CmLog.debug("playerStoppingForCallBack:call disposeQueue");

		// プレーヤーを完全に停止させる
		this.disposeQueue();

		// The status is set after disposal so listeners notified below see STOPPED and a null
		// _audio.
		_playingStatus = VC_PLAYING_STATUS.STOPPED;

		if (_listener != null) {
			// true reports a normal end (NONE); false reports a forced stop (FORCE).
			VC_PLAYER_ERROR_STATUS errorStatus = (playCompleted) ? VC_PLAYER_ERROR_STATUS.NONE
					: VC_PLAYER_ERROR_STATUS.FORCE;
			_listener.playerDidFinishToPlay(errorStatus);
		}

		if (action != null) {
			action.run();
		}
	}

	// <MediaPlayer listener />
	// 正常にMediaPlayerが終了した場合の処理
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion is ignored when already stopped, so a finished track is not torn down twice.
		if (_playingStatus != VC_PLAYING_STATUS.PREPARED_TO_PLAY
				&& _playingStatus != VC_PLAYING_STATUS.STOPPED) {
			playerStoppingForCallBack(true, null);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_prepared = true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		CmLog.error("VcPlayer: error %d, %d", what, extra);
		// Returning false lets MediaPlayer go on to call onCompletion after an error.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public boolean canSeek() {

		// Javaでは、ファイルか、ストリーミングかは区別はしていない。
		return true;

	}

	protected abstract boolean setSource(MediaPlayer audio, Object source);
}
