/*
 * Shared front for playback that forwards each call to one of two players, the file player or the
 * streaming player, chosen by whichever prepareToPlay method ran last. Before any prepare there is
 * no active player, so commands do nothing and queries return defaults: time 0, status STOPPED,
 * canSeek false. Volume is cached here and pushed into the active player when it is chosen, and
 * the listener goes to both players. Separately, an index map is built by VcUtil at startIndex and
 * handed out and cleared by endIndex.
 */
package com.zenvitec.media.voice.audio;

import com.zenvitec.media.voice.VcUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 音声BLOBを再生するクラスです
 */
public class VcPlayer {
	/**
	 * Default volume for audio player on creation time
	 */
	public static final float DEFAULT_AUDIO_VOLUME = 0.5f;

	/**
	 * 再生状態.
	 */
	public enum VC_PLAYING_STATUS {
		PREPARED_TO_PLAY, // 再生準備が完了した状態
		PLAYING, // 再生中
		STOPPING, // 停止中
		STOPPED, // 再生が停止した状態
		PAUSED; // 再生が一時停止中
	}

	public enum VC_PLAYER_ERROR_STATUS {
		NONE, // 正常終了
		FORCE, // playerに対してstopForceがかけられた
		FAILED, // 再生に失敗した
		INVALID_URL, // URLがおかしい
		NOT_YET_UPLOADED; // アップロードが完了していない
	}

	public interface IVcPlayerListener {
		void playerWasReadyToPlay(); // 再生準備が完了した

		void playerStartedToPlay(); // 再生が開始された

		void playerWillFinishToPlay(); // 再生が終了する

		void playerDidFinishToPlay(VC_PLAYER_ERROR_STATUS playerStatus); // 再生が終了した

		void playerWasPaused(); // プレーヤーが一時停止された

		void playerWasSeeked(); // プレーヤーがseekされた
	}

	/**
	 * 再生開始時刻.
	 */
	Date _startDate;
	/**
	 * チケット.
	 */
	String _ticket;
	/**
	 * 再生時間.
	 */
	double _duration;
	/**
	 * インデックス.
	 */
	HashMap<String, Object> _index;

	public double getDuration() {
		return _duration;
	}

	public void setDuration(double duration) {
		_duration = duration;
	}

	public String getTicket() {
		return _ticket;
	}

	public void setTicket(String ticket) {
		_ticket = ticket;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public void setStartDate(Date startDate) {
		_startDate = startDate;
	}

	/**
	 * ローカルファイルプレイヤー.
	 */
	VcFilePlayer _filePlayer;
	/**
	 * ストリーミングプレイヤー.
	 */
	VcStreamingPlayer _streamingPlayer;
	/**
	 * 現在使用しているプレイヤー.
	 */
	VcAudioPlayer _activePlayer;

	/**
	 * ボリューム.
	 */
	float _volume = DEFAULT_AUDIO_VOLUME;

	/**
	 * インスタンス.
	 */
	static VcPlayer _instance;

	/**
	 * Both players exist from the start so setListener can reach them before any prepare; none is
	 * active until a prepare picks one.
	 */
	public VcPlayer() {
		_filePlayer = new VcFilePlayer();
		_streamingPlayer = new VcStreamingPlayer();
		_activePlayer = null;
	}

	/**
	 * インスタンス取得.
	 */
	public static VcPlayer getSharedInstance() {
		// Created on first call and reused after; the constructor is public, so other instances
		// keep their own players and state.
		if (_instance == null) {
			_instance = new VcPlayer();
		}
		return _instance;
	}

	/**
	 * ローカルファイルから再生準備をする. 再生準備完了でPREPARED_TO_PLAY,
	 * playerWasReadyToPlay を通知 このインスタンス(VoicePlayer)は以降はローカルファイルを再生するプレイヤーを使う。
	 */
	public void prepareToPlayWithFile(File filePath, String book_id, Date date) {
		_ticket = book_id;
		_startDate = date;
		_activePlayer = _filePlayer;
		// Set before preparing because prepareStream applies the stored volume to the new
		// MediaPlayer once it is prepared.
		_activePlayer.setVolume(_volume);
		// The boolean result is dropped; a failed prepare shows only as no playerWasReadyToPlay
		// call and an unchanged status.
		_filePlayer.prepareToPlay(filePath);
	}

	/**
	 * urlから再生準備をする. 再生準備完了でPREPARED_TO_PLAY,
	 * playerWasReadyToPlay を通知 このインスタンス(VoicePlayer)は以降はurlストリーミングを再生するプレイヤーを使う。
	 */
	public void prepareToPlayWithUrl(String urlString, String book_id,
			Date date) {
		_ticket = book_id;
		_startDate = date;
		_activePlayer = _streamingPlayer;
		_activePlayer.setVolume(_volume);
		_streamingPlayer.prepareToPlay(urlString);
	}

	/**
	 * play
	 */
	public void play() {
		if (_activePlayer != null) {
			_activePlayer.play();
		}
	}

	/**
	 * 音声ファイル（オーディオBLOB）を遅延実行で再生する。
	 */
	public void playAfterDelay(double interval) {
		if (_activePlayer != null) {
			_activePlayer.playAfterDelay(interval);
		}
	}

	/**
	 * 指定位置から音声ファイル（オーディオBLOB）を再生する。
	 */
	public void play(double time) {
		if (_activePlayer != null) {

			_activePlayer.play(time);
		}
	}

	/**
	 * 音声ファイル（オーディオBLOB）を再生する。
	 */
	public void play(double startTime, double endTime) {
		if (_activePlayer != null) {
			// With endTime above startTime the player stops itself after the span as a forced
			// stop, e.g. 3 to 5 seconds stops after 2000 ms.
			_activePlayer.play(startTime, endTime);
		}
	}

	/**
	 * 音声ファイル（オーディオBLOB）の再生を停止する。 プレーヤーを完全に停止させる。
	 */

	public void stop() {
		// Normal stop: true becomes playCompleted, so the listener gets NONE, while stopForce
		// passes false and the listener gets FORCE.
		stop(true, null);
	}

	/**
	 * set Force stop flag to true
	 */
	public void stopForce() {
		stop(false, null);
	}

	/**
	 * 音声ファイル（オーディオBLOB）の再生を強制停止し、完了後にactionを実行する。
	 */
	public void stopForce(Runnable action) {
		// The action runs only if the active player was PLAYING or PAUSED, after the listener's
		// finish call; otherwise, or with no active player, it never runs.
		stop(false, action);
	}

	void stop(boolean flag, Runnable action) {
		if (_activePlayer != null) {
			_activePlayer.stop(flag, action);
		}
	}

	/**
	 * プレーヤーを一時停止させる。
	 */
	public void pause() {
		if (_activePlayer != null) {
			_activePlayer.pause();
		}
	}

	/**
	 * プレーヤー上の指定位置（秒単位）にジャンプする。
	 */
	public void seek(double time) {
		if (_activePlayer != null) {
			_activePlayer.seek(time);
		}
	}

	public boolean canSeek() {
		if (_activePlayer == null)
			return false;

		return _activePlayer.canSeek();
	}

	/**
	 * プレーヤー上の現在位置（秒単位）。
	 */
	public double getCurrentTime() {
		if (_activePlayer != null) {
			return _activePlayer.getCurrentTime();
		} else {
			return 0;
		}
	}

	/**
	 * ボリューム.
	 */
	public double getVolume() {
		double volume = _volume;
		if (_activePlayer != null) {
			// The player's volume wins once one is active; setVolume keeps both values equal, so
			// the cached one matters only before a prepare.
			volume = _activePlayer.getVolume();
		}
		return volume;
	}

	public void setVolume(float volume) {
		// Stored even with no active player so the next prepare applies it.
		_volume = volume;
		if (_activePlayer != null) {
			_activePlayer.setVolume(volume);
		}
	}

	/**
	 * プレーヤーの再生状態を返す。
	 */
	public VC_PLAYING_STATUS getPlayingStatus() {
		if (_activePlayer != null) {
			return _activePlayer.getPlayingStatus();
		} else {
			return VC_PLAYING_STATUS.STOPPED;
		}
	}

	/**
	 * 再生リスナー
	 */
	public void setListener(IVcPlayerListener listener) {
		_filePlayer.setListener(listener);
		_streamingPlayer.setListener(listener);
	}

	/**
	 * 再生インデックスが開始されているかどうか.
	 */
	public boolean isIndexStarted() {
		return _index != null;
	}

	/**
	 * 再生インデックスの作成.
	 */
	public void startIndex(String title, double startTime, String pageId) {
		// startTime is passed in both time positions; calling this again replaces an index that
		// was not ended.
		_index = VcUtil.createIndex(title, startTime, startTime, pageId);
	}

	/**
	 * 再生インデックスの完了.
	 */
	public Map<String, Object> endIndex(double endTime) {
		if (_index == null) {
			return null;
		}
		// The end time is added under "$endTime" and the field cleared, so each index is returned
		// once, a second call gives null, and isIndexStarted is false again.
		_index.put("$endTime", endTime);
		HashMap<String, Object> index = _index;
		_index = null;
		return index;
	}
}
