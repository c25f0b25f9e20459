/*
 * Holds the keys, codes and constants shared by the voice recording code. These cover the model
 * types and property names for a recordings collection, for each recording and for each recording
 * index. They also include the int codes for server and ticket types, the recording sampling
 * rates, and the VcConvOption enum with its int mapping.
 */
package com.zenvitec.media.voice.controller;

public final class VcRecordingsDef {
	//------------------------------------------------------------------------------------------------
	// Model type
	public static final String MODELTYPE_RECORDINGS = "recordings";
	public static final String MODELTYPE_RECORDING = "recording";

	//------------------------------------------------------------------------------------------------
	// The model for recordings
	public static final String MODELPROP_RECORDINGS_OWNER_RECORDINGS = "recordings";
	
	//------------------------------------------------------------------------------------------------
	// The model for recording
	public static final String MODELPROP_RECORDING_MIME_TYPE = "$mimeType";
	/**
	 * Recording keys begin with $; the index keys below reuse $title and $pageId, which works
	 * because each index is kept in its own map.
	 */
	public static final String MODELPROP_RECORDING_TITLE = "$title";
	public static final String MODELPROP_RECORDING_INDEXES = "$indexes";
	public static final String MODELPROP_RECORDING_DURATION = "$duration";
	public static final String MODELPROP_RECORDING_URL = "$url";
	public static final String MODELPROP_RECORDING_NICKNAME = "$nickname";
	public static final String MODELPROP_RECORDING_FILE_ID = "$fileId";
	public static final String MODELPROP_RECORDING_MEDIA_ID = "$mediaId";
	public static final String MODELPROP_RECORDING_CACHE_FILENAME = "$cacheFilename";
	public static final String MODELPROP_RECORDING_START_DATE = "$startDate";
	public static final String MODELPROP_RECORDING_TICKET = "$ticket";
	public static final String MODELPROP_RECORDING_ROOM_ID = "$roomId";
	public static final String MODELPROP_RECORDING_ADDED_TO_UPLOAD_MANAGER = "$addedToUploadManager";
	public static final String MODELPROP_RECORDING_NEED_UPLOAD_TITLE = "$needUploadTitle";
	public static final String MODELPROP_RECORDING_HIDDEN = "$hidden";
	/**
	 * $serverType and $ticketType each hold one of the int codes defined below.
	 */
	public static final String MODELPROP_RECORDING_SERVER_TYPE = "$serverType";
	public static final String MODELPROP_RECORDING_TICKET_TYPE = "$ticketType";
	public static final String MODELPROP_RECORDING_USER_ID = "$userId";
	public static final String MODELPROP_RECORDING_PAGE_ID = "$pageId";
	public static final String MODELPROP_RECORDING_UNKNOWN_PROPERTIES = "$unknownProperties";
	
	// Server types
	public static final int MODELPROPVALUE_RECORDING_SERVER_TYPE_MEDIA_SERVER = 0;
	public static final int MODELPROPVALUE_RECORDING_SERVER_TYPE_DROPBOX = 1;
	public static final int MODELPROPVALUE_RECORDING_SERVER_TYPE_GOOGLE_DRIVE = 2;
	// Ticket types
	public static final int MODELPROPVALUE_RECORDING_TICKET_TYPE_VALUE = 0;
	public static final int MODELPROPVALUE_RECORDING_TICKET_TYPE_REF = 1;

	public static final int MODELPROPVALUE_RECORDING_VERSION_LATEST = 1;
	
	//------------------------------------------------------------------------------------------------
	// The model for recording index
	public static final String MODELPROP_RECORDING_INDEX_ID = "$id";
	public static final String MODELPROP_RECORDING_INDEX_TITLE = "$title";
	public static final String MODELPROP_RECORDING_INDEX_START_TIME = "$startTime";
	/**
	 * VcRecorder creates indexes with -1 here to mark them as open, and on stop it replaces that
	 * -1 with the recording duration.
	 */
	public static final String MODELPROP_RECORDING_INDEX_END_TIME = "$endTime";
	public static final String MODELPROP_RECORDING_INDEX_PAGE_ID = "$pageId";
	
	//------------------------------------------------------------------------------------------------
	// Constants
	public static final double RECORD_SAMPLING_RATE_STANDARD = 11025;
	/**
	 * Rates are samples per second; VcRecorder uses 11025 unless user defaults hold another value,
	 * and casts the chosen rate to int.
	 */
	public static final double RECORD_SAMPLING_RATE_BEST = 44100;
	public static final double RECORD_SAMPLING_RATE_HIGH = 22050;
	public static final double VC_PLAYER_BACKWARD_MARGIN_TIME = 1.0;  // seconds
	public static final double RECORD_DB_LEVEL_THRESHHOLD = -32.0;
	
	public enum VcConvOption {
		REMOVED	(-1),
		SHARED	(0),
		INCLUDED(1);
		
		private int _intValue;
		VcConvOption(int value) {
			_intValue = value;
		}
		public int intValue() {
			return _intValue;
		}
		/**
		 * Maps a stored int back to its constant, the reverse of intValue; any other value throws
		 * IncompatibleClassChangeError, an Error that passes through blocks catching only
		 * Exception.
		 */
		public static VcConvOption valueOf(int value) {
			switch(value) {
				case -1: return REMOVED;
				case 0: return SHARED;
				case 1: return INCLUDED;
				default: throw new IncompatibleClassChangeError("cannot cast int to VcConvOption");
			}
		}
	}
	
	public static final int MODELPROPVALUE_RECORDINGS_VERSION_LATEST = 1;
}
