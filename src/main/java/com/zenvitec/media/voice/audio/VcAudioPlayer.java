/*
 * Abstract base for the audio players: it holds the volume, playing status, time, duration and
 * listener fields that subclasses read and write, and declares the play, stop, pause and seek
 * operations each subclass must supply. Status starts as STOPPED and volume as
 * VcPlayer.DEFAULT_AUDIO_VOLUME. The one operation built here is playAfterDelay, which defers a
 * plain play() onto the shared handler from CmTaskManager.
 */
package com.zenvitec.media.voice.audio;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.media.voice.audio.VcPlayer.IVcPlayerListener;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;

/**
 * 音声再生を行うプレイヤーの基底クラスです
 * In our model there are 2 players.
 */
public abstract class VcAudioPlayer {
	/**
	 * ボリューム.
	 */
	protected float _volume = VcPlayer.DEFAULT_AUDIO_VOLUME;

	/**
	 * 再生状態.
	 */
	protected VC_PLAYING_STATUS _playingStatus = VC_PLAYING_STATUS.STOPPED;
	/**
	 * 現在時点.
	 */
	protected double _currentTime;
	/**
	 * 再生時間.
	 */
	protected double _duration;
	/**
	 * リスナー.
	 */
	protected IVcPlayerListener _listener;

	public float getVolume() {
		return _volume;
	}

	public void setVolume(float volume) {
		_volume = volume;
	}

	public VC_PLAYING_STATUS getPlayingStatus() {
		return _playingStatus;
	}

	public void setPlayingStatus(VC_PLAYING_STATUS playingStatus) {
		_playingStatus = playingStatus;
	}

	/**
	 * Returns the stored field, which nothing here updates; VcAudioPlayerImpl overrides it to read
	 * the MediaPlayer position instead.
	 */
	public double getCurrentTime() {
		return _currentTime;
	}

	public double getDuration() {
		return _duration;
	}

	public void setDuration(double duration) {
		_duration = duration;
	}

	public IVcPlayerListener getListener() {
		return _listener;
	}

	public void setListener(IVcPlayerListener listener) {
		_listener = listener;
	}

	protected VcAudioPlayer() {
	}

	/**
	 * Play after delay
	 */
	public void playAfterDelay(double delay) {
		// The delay is in seconds and truncated to milliseconds, e.g. 1.5 gives 1500 ms; the task
		// is not kept, so play() runs then in whatever state the player has.
		CmTaskManager.getInstance().getHandler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						play();
					}

				}, (long) (delay * 1000));

	}

	/**
	 * 音声ファイル（オーディオBLOB）を再生する。
	 */
	public abstract void play();

	/**
	 * 音声ファイル（オーディオBLOB）を再生する。
	 */
	public abstract void play(double startTime, double endTime);

	/**
	 * 指定位置から音声ファイル（オーディオBLOB）を再生する。
	 */
	public abstract void play(double startTime);

	/**
	 * 音声ファイル（オーディオBLOB）の再生を停止する。
	 */
	public abstract boolean stop(boolean flag, Runnable action);

	/**
	 * 一時的に停止する
	 */
	public abstract void pause();

	/**
	 * プレーヤー上の指定位置（秒単位）にジャンプする。
	 */
	public abstract void seek(double time);

	/**
	 * プレーヤー上の指定位置（秒単位）にジャンプ可能かどうか判定する。
	 */
	public abstract boolean canSeek();

}
