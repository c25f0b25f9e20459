/*
 * Lazily created shared session holding one interruption listener, which VcAudioPlayerImpl sets to
 * itself when preparing and clears when stopping; that player answers begin and end interruption
 * with pause and play.
 */
package com.zenvitec.media.voice.audio;

/**
 * 音声再生セッションです。
 */
public class VcAudioSession {
	/**
	 * 音声セッションのインスタンス
	 */
	private static VcAudioSession _instance;

	/**
	 * リスナー.
	 */
	public interface IVcAudioSessionInterruptionListener {
		void beginInterruption(VcAudioSession session);

		void endInterruption(VcAudioSession session);
	}

	/**
	 * A single slot, so a later setListener replaces the earlier player.
	 */
	IVcAudioSessionInterruptionListener _listener;

	public IVcAudioSessionInterruptionListener getListener() {
		return _listener;
	}

	public void setListener(IVcAudioSessionInterruptionListener listener) {
		_listener = listener;
	}

	private VcAudioSession() {

	}

	public static VcAudioSession getSharedInstance() {
		if (_instance == null) {
			_instance = new VcAudioSession();
		}
		return _instance;
	}

	/**
	 * 音声再生が初期化済みかどうか.
	 */
	public boolean isInitialized() {
		// Android では、このようなAPIはないため、常にtrueを返す
		return true;
	}

}
