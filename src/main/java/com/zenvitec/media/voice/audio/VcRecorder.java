/*
 * Records microphone audio into a mono MPEG-4/AAC file in a temporary folder through an Android
 * MediaRecorder, and keeps a map of time indexes for that recording. A caller must call
 * prepareToRecord, then record, then stop or stopForce. prepareToRecord registers this object with
 * the shared VcAudioSession, opens the output file and prepares the recorder. stop releases the
 * recorder and closes the file, so every new recording starts again with prepareToRecord. Each
 * step reports to an optional IVcRecorderListener, and audio session interruptions are passed on
 * only while recording.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaRecorder;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class VcRecorder implements VcAudioSession.IVcAudioSessionInterruptionListener {
	public enum VC_RECORDING_STATUS {
		RECORDING,
		STOPPED
	}

	public static interface IVcRecorderListener {
		void recorderWasReadyToRecord(VcRecorder recorder);
		void recorderStartedToRecord(VcRecorder recorder);
		void recorderStoppingToRecord(VcRecorder recorder);
		void recorderStoppedToRecord(VcRecorder recorder);
		void recorderBeginInterruptionToRecord(VcRecorder recorder);
		void recorderEndInterruptionToRecord(VcRecorder recorder);
	}

	//--------------------------------------------------------------------------------------------
	// Members
	static VcRecorder _instance = null;
	
	/**
	 * Opened in prepareToRecord and handed to the recorder by its file descriptor; closed and set
	 * to null in disposeQueue.
	 */
	FileOutputStream _output = null;
	File _outputFile = null;
	MediaRecorder _mic;
	VC_RECORDING_STATUS _recordingStatus = VC_RECORDING_STATUS.STOPPED;
	/**
	 * Reset to 0 by prepareToRecord, set from the finished file in stop, and returned by
	 * getCurrentTime when not recording.
	 */
	double _duration = 0; // In seconds
	String _filename = null;
	
	File _tempDir = null;  // The temporary folder to write recordings.

	/**
	 * Read from user defaults in the constructor, with RECORD_SAMPLING_RATE_STANDARD (11025) as
	 * the fallback; a new value takes effect only at the next initMic, which prepareToRecord
	 * calls.
	 */
	double _samplingRate;
	/**
	 * Wall-clock milliseconds taken once the recorder has started; getCurrentTime measures elapsed
	 * time from it.
	 */
	long _startTick;
	Date _startDate;
	/**
	 * The index begun by startIndex and not yet ended; it moves into _indexes only when endIndex
	 * is called.
	 */
	HashMap<String, Object> _index;  // Temporary index.
	/**
	 * Replaced by a new empty map on each record call, so a caller still holding the map from
	 * getIndexes keeps the previous recording's indexes.
	 */
	HashMap<String, Object> _indexes = new HashMap<String, Object>();
	IVcRecorderListener _listener;
	String _ticket;
	String _pageId;
	
	//--------------------------------------------------------------------------------------------
	public File getTempDir() {
		return _tempDir;
	}
	public String getFilename() { return _filename; }
	public String getTicket() { return _ticket; }
	public String getPageId() { return _pageId; }
	public Date getStartDate() { return _startDate; }
	public double getDuration() { return _duration; }
	public VC_RECORDING_STATUS getRecordingStatus() { return _recordingStatus; }
	public HashMap<String, Object> getIndexes() { return _indexes; }  // Key: ID, Value: Index
	public IVcRecorderListener getListener() { return _listener; }
	public void setListener(IVcRecorderListener value) { _listener = value; }
	
	public VcRecorder() {
		_samplingRate = NtUserDefaults.getInstance().getFloatValue("VcRecordingSamplingRate", (float)VcRecordingsDef.RECORD_SAMPLING_RATE_STANDARD);
		setupAudioSettings(_samplingRate);
	}

	void setupAudioSettings(double samplingRate) {
	}
	
	void initMic() {
		// A MediaRecorder that already exists is reset to its initial state and then configured
		// again like a new one.
		if (_mic != null) {
			_mic.reset();
		} else {
			_mic = new MediaRecorder();
		}
        // MediaRecorder needs the source, then the output format, before the encoder and other
        // settings, so this order must stay; the rate is truncated to an int, e.g. 11025.0 becomes
        // 11025.
        _mic.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mic.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mic.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        _mic.setAudioChannels(1);
        _mic.setAudioSamplingRate((int)_samplingRate);
	}
	
	public static VcRecorder getSharedInstance() {
		return getSharedInstance(true);
	}
	/**
	 * Creates the instance on first use unless createIfNeeded is false, in which case the result
	 * may be null.
	 */
	public static VcRecorder getSharedInstance(boolean createIfNeeded) {
		if (_instance == null && createIfNeeded) {
			_instance = new VcRecorder();
		}
		return _instance;
	}

	/**
	 * Returns false without notifying the listener if the audio session is not initialized, the
	 * folder cannot be created, or opening or preparing fails; the filename, ticket and page ID
	 * are stored even then.
	 */
	public boolean prepareToRecord(String filename, String ticket, String pageId) {
		_ticket = ticket;
		_pageId = pageId;
		_filename = filename;
		_duration = 0;

		VcAudioSession audioSession = VcAudioSession.getSharedInstance();
		if (!audioSession.isInitialized()) return false;
		audioSession.setListener(this);
		
		try {
			// The folder is created again if it was removed since the last recording, for example
			// by deleteTempDir.
			if (_tempDir == null || !_tempDir.exists()) {
				_tempDir = new File(CmUtils.getTemporaryDataDirectory(), "recording");
				if (!_tempDir.exists()) {
					if (!_tempDir.mkdirs()) {
						_tempDir = null;  // The failure means the directory does not exist.
						return false;
					}
				}
			}
	
			File recordingFile = new File(_tempDir, _filename);
			if (recordingFile.exists()) recordingFile.delete();
			_output = new FileOutputStream(recordingFile);
			_outputFile = recordingFile;
		    
		    initMic();
	        // The output file is set after the format and before prepare, as MediaRecorder
	        // requires.
	        _mic.setOutputFile(_output.getFD());
	        _mic.prepare();
		}
		catch (Exception e) {
	        CmLog.error(e);
	        VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToRecord));
	        return false;  
	    }  
		
		// Copying the listener to a local keeps the null check and the call on the same object
		// even if setListener runs in between.
		IVcRecorderListener listener = _listener;
		if (listener != null) listener.recorderWasReadyToRecord(this);

		return true;
	}
	
	public boolean record() {
		// The start date is taken before start, so it is set even when start fails.
		_indexes = new HashMap<String, Object>();
		_startDate = new Date();

		try {
			_mic.start();
		}
		catch (Exception e) {
	        CmLog.error(e);
	        VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToRecord));
	        return false;  
	    }  
	    
		_recordingStatus = VC_RECORDING_STATUS.RECORDING;
		// The tick is taken only after start succeeds, so getCurrentTime counts from the real
		// start.
		_startTick = System.currentTimeMillis();
		IVcRecorderListener listener = _listener;
		if (listener != null) listener.recorderStartedToRecord(this);

		return true;  // Always true
	}
	
	/**
	 * While recording, returns elapsed seconds, e.g. 2500 ms since the start gives 2.5.
	 */
	public double getCurrentTime() {
		if (_recordingStatus == VC_RECORDING_STATUS.RECORDING) {
			long endTick = System.currentTimeMillis();
			return ((endTick - _startTick) * 0.001);  // In seconds
		}
		else {
			return _duration; // Only if stopped.
		}
	}

	public boolean stop() {
		return stop(true);
	}
	public boolean stopForce() {
		return stop(false);
	}
	/**
	 * stopForce passes false to skip both callbacks; the recorder is still released, indexes
	 * closed and the session listener cleared.
	 */
	boolean stop(boolean delegateIsEnabled) {
		if (delegateIsEnabled) {
			IVcRecorderListener listener = _listener;
			if (listener != null) listener.recorderStoppingToRecord(this);
		}

		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded; the
			// file is then deleted and the filename cleared so callers can tell no recording
			// exists.
			_mic.stop();
			_duration = VcUtil.getDuration(_outputFile);
		}
		catch(RuntimeException e) {
			// There may be no recording data.
			if (_outputFile != null && _outputFile.exists()) _outputFile.delete();
			_filename = null;
		}

		// Releases the recorder, so the next recording must go through prepareToRecord, which
		// creates a new MediaRecorder.
		disposeQueue();

		_recordingStatus = VC_RECORDING_STATUS.STOPPED;
		
		// Close indexes that are still open at the end of the recording.
		double recordingEndTime = _duration;
		// Any stored index whose end time is still -1 gets the recording duration, e.g. 12.4 for a
		// 12.4 second recording; the pending _index is not in this map.
		for (String indexId : _indexes.keySet()) {
			HashMap<String, Object> index = (HashMap<String, Object>)_indexes.get(indexId);
			Double endTime = CmUtils.toDouble(index.get(VcRecordingsDef.MODELPROP_RECORDING_INDEX_END_TIME));
			if (endTime.doubleValue() == -1) {
				index.put(VcRecordingsDef.MODELPROP_RECORDING_INDEX_END_TIME, recordingEndTime);
			}
		}

		VcAudioSession.getSharedInstance().setListener(null);

		if (delegateIsEnabled) {
			IVcRecorderListener listener = _listener;
			if (listener != null) listener.recorderStoppedToRecord(this);
		}

		// Success
		return true;
	}

	public void resetMic() {
		if (_mic != null) {
			_mic.release();
			_mic = null;
		}
	}
	
	public boolean isIndexStarted() {
		return (_index != null);
	}
	public void startIndex(String title, double startTime, String pageId) {
		// A new call replaces any index not yet ended, and that index is dropped.
		_index = VcUtil.createIndex(title, startTime, -1, pageId);
	}
	public void endIndex(double endTime) {
		// Calling without a started index is ignored.
		if (_index == null) return;
		
		_index.put(VcRecordingsDef.MODELPROP_RECORDING_INDEX_END_TIME, Double.valueOf(endTime));
		// The index is filed under its ID value, so one with a duplicate ID replaces the earlier
		// entry.
		String indexId = CmUtils.toString(_index.get(VcRecordingsDef.MODELPROP_RECORDING_INDEX_ID));
		_indexes.put(indexId, _index);
		_index = null;
	}

	public double getSamplingRate() {
		return _samplingRate;
	}
	/**
	 * Only stored here; the recorder picks it up at the next prepareToRecord.
	 */
	public void setSamplingRate(double value) {
		_samplingRate = value;
		setupAudioSettings(value);
	}
	
	@Override
	public void beginInterruption(VcAudioSession sender) {
		// Interruptions while stopped are ignored, so listeners hear only of those that affect a
		// recording.
		if (_recordingStatus == VC_RECORDING_STATUS.STOPPED) return;
		CmLog.debug("MyInterruptionListenerCallback:beginInterruption");
		IVcRecorderListener listener = _listener;
		if (listener != null) listener.recorderBeginInterruptionToRecord(this);
	}
	
	@Override
	public void endInterruption(VcAudioSession sender) {
		if (_recordingStatus == VC_RECORDING_STATUS.STOPPED) return;
		CmLog.debug("MyInterruptionListenerCallback:endInterruption");
		IVcRecorderListener listener = _listener;
		if (listener != null) listener.recorderEndInterruptionToRecord(this);
	}

	void disposeQueue() {

		// A released MediaRecorder cannot be used again, so the field is cleared and initMic will
		// create a new one.
		if (_mic != null) {
			_mic.release();
			_mic = null;
		}
		
		try {
			// _output is null if it was never opened, for example when prepareToRecord failed
			// before the stream was created.
			if (_output != null) _output.close();
		}
		catch (IOException e) {
			CmLog.error(e);
		}
		_output = null;
		_outputFile = null;
	}

	/**
	 * Deletes the folder and its recordings; the next prepareToRecord creates the folder again.
	 */
	public void deleteTempDir() {
		if (_tempDir != null) {
			CmUtils.deleteDirOrFile(_tempDir);
			_tempDir = null;
		}
	}
}
