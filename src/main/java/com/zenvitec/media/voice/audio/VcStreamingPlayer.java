/*
 * Plays audio streamed from a URL by supplying VcAudioPlayerImpl with a source hook that sets the
 * URL string as the MediaPlayer data source, returning false and logging on any failure.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaPlayer;

import com.zenvitec.cm.CmLog;

class VcStreamingPlayer extends VcAudioPlayerImpl {
	
	public VcStreamingPlayer() {
		super();
	}
	
	public boolean prepareToPlay(String url) {
		return prepareStream(url);
	}

	@Override
	protected boolean setSource(MediaPlayer audio, Object source) {
		String url = (String)source;
		
        try {  
        	audio.setDataSource(url);
        	return true;
        } catch (Exception e) {
        	CmLog.error(e);  
           return false;
        } 
	}
}
