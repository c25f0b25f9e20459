/*
 * Plays local files: prepareToPlay passes the File to prepareStream, which calls setSource here to
 * open the file and give its descriptor to the new MediaPlayer before preparing it.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaPlayer;

import com.zenvitec.cm.CmLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ローカルファイルの再生を行うプレイヤーです
 * In our model there are 2 players.
 */

public class VcFilePlayer extends VcAudioPlayerImpl {
	/**
	 * Prepare audio queue for playing with file
	 */

	public boolean prepareToPlay(File filePath) {
		return prepareStream(filePath);
	}

	@Override
	protected boolean setSource(MediaPlayer audio, Object source) {
		FileInputStream fis = null;
		try {
			// A source that is not a File throws here and is caught, so setSource returns false,
			// as for null.
			File filePath = (File) source;
			if (filePath == null) {
				return false;
			}
			fis = new FileInputStream(filePath);
			audio.setDataSource(fis.getFD());
		} catch (Exception ex) {
			CmLog.error(ex);
			return false;
		} finally {
			// Closed whether setDataSource succeeded or not; a failed close is only logged and
			// still returns true.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					CmLog.error(ex);
				}
			}
		}
		return true;
	}

}
