/*
 * Holds what travels with a handler message: the RACContext, the handler to reply to, an optional
 * payload and a time, plus a cancel flag exposed through MonitorTarget. The integer constants are
 * the message codes. Each *_RESULT code is its request code plus 200. ContextConfig carries a
 * language with a kanji recognition mode and a school year.
 */
package com.zenvitec.mazec.util;

import com.zenvitec.mazec.RACContext;

public class MessageParam implements MonitorTarget {
    /**
     * Codes only need to be distinct from one another. The MSG_CNV_ requests use 101..111 and the
     * MSG_HW_ requests use 53..71, apart from the low codes 2..4.
     */
    public static final int MSG_CLOSE = 1;
    public static final int MSG_HW_RECOGNIZED = 2;
    public static final int MSG_CNV_CONVERTED = 3;
    public static final int MSG_CNV_PREDICTED = 4;
    public static final int MSG_DIC_DOWNLOAD = 5;
    
    public static final int MSG_INIT_HANDLER = 11;
    public static final int MSG_DESTROY_HANDLER = 12;
    public static final int MSG_ACTIVATE_CONTEXT = 21;
    public static final int MSG_DEACTIVATE_CONTEXT = 22;

    public static final int MSG_CNV_INPUT_CHAR = 101;
    public static final int MSG_CNV_PREDICT = 102;
    public static final int MSG_CNV_ENTER = 103;
    public static final int MSG_CNV_CONVERT = 104;
    public static final int MSG_CNV_CLEAR = 105;
    public static final int MSG_CNV_COMMIT_WORD = 106;
    public static final int MSG_CNV_BREAK_SEQUENCE = 107;

    public static final int MSG_CNV_RESET_CONVERTER = 109;
    public static final int MSG_CNV_ENABLE_LEARNING = 110;
    public static final int MSG_CNV_ENABLE_CONVERSION = 111;
    
    public static final int MSG_HW_RECOGNIZE_STRING = 53;
    public static final int MSG_HW_CLEAR_STROKES = 55;
    public static final int MSG_HW_SET_LANG = 58;
    public static final int MSG_HW_CHANGE_FILTER = 59;
    public static final int MSG_HW_SET_CAND_LETTER_SELECTION = 60;
    public static final int MSG_HW_SET_CAND_BLOCK_SELECTION = 61;
    public static final int MSG_HW_CLEAR_CANDIDATE_SELECTIONS = 62;
    public static final int MSG_HW_SET_WORDSPACING_COEF = 63;
    public static final int MSG_HW_LEARN_SELECTED_RECOG_CAND = 64;
    public static final int MSG_HW_CLEAR_RECOGNITION_LEARNING = 65;
    public static final int MSG_HW_GET_RECOGNITION_LEARNING_COUNT = 66;
    public static final int MSG_HW_LEARN_CHAR_RECOGNITION = 67;
    public static final int MSG_HW_DELETE_LEARNED_ENTRY = 68;
    public static final int MSG_HW_GET_RECOGNITION_LEARNED_ENTRIES = 69;
    public static final int MSG_HW_GET_FILTER_CHARACTERS = 70;
    public static final int MSG_HW_GET_LEARNED_KANJI_CHARACTERS = 71;

    /**
     * The result codes are the request code plus 200. For example, 65 gives 265 and 71 gives 271.
     * That puts 265..271 above every other code, the highest being 111, so replies cannot be
     * mistaken for requests.
     */
    public static final int MSG_HW_CLEAR_RECOGNITION_LEARNING_RESULT = 200 + MSG_HW_CLEAR_RECOGNITION_LEARNING;
    public static final int MSG_HW_GET_RECOGNITION_LEARNING_COUNT_RESULT = 200 + MSG_HW_GET_RECOGNITION_LEARNING_COUNT;
    public static final int MSG_HW_LEARN_CHAR_RECOGNITION_RESULT = 200 + MSG_HW_LEARN_CHAR_RECOGNITION;
    public static final int MSG_HW_DELETE_LEARNED_ENTRY_RESULT = 200 + MSG_HW_DELETE_LEARNED_ENTRY;
    public static final int MSG_HW_GET_RECOGNITION_LEARNED_ENTRIES_RESULT = 200 + MSG_HW_GET_RECOGNITION_LEARNED_ENTRIES;
    public static final int MSG_HW_GET_FILTER_CHARACTERS_RESULT = 200 + MSG_HW_GET_FILTER_CHARACTERS;
    public static final int MSG_HW_GET_LEARNED_KANJI_CHARACTERS_RESULT = 200 + MSG_HW_GET_LEARNED_KANJI_CHARACTERS;
    
	/**
	 * Every constructor delegates to the four-argument one. A missing payload becomes null and a
	 * missing time becomes -1L.
	 */
	public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj) {
		this(racContext,replyTo,obj,-1L);
	}
	public MessageParam(RACContext racContext, MessageHandler replyTo) {
		this(racContext,replyTo,null,-1L);
	}
	public MessageParam(RACContext racContext, MessageHandler replyTo, long msgTime) {
		this(racContext,replyTo,null,msgTime);
	}
	public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj, long msgTime) {
		this.racContext = racContext;
		this.replyTo = replyTo;
		this.obj = obj;
		this.msgTime = msgTime; 
	}
	/**
	 * Public and mutable, so receivers read and may change these fields directly.
	 */
	public long msgTime;
	public RACContext racContext;
	public MessageHandler replyTo;
	public Object obj;

	@Override
	public void cancel() {
		// Once set, the flag is never cleared by the code shown here, so a cancelled param stays
		// cancelled.
		mIsCanceled = true;
	}
	@Override
	public synchronized boolean isCanceled() {
		return mIsCanceled;
	}

    /**
     * Immutable. The one-argument constructor sets kanjiRecognitionMode and schoolYear to 0.
     */
    public static class ContextConfig {
        public final String lang;
        public final int    kanjiRecognitionMode;
        public final int    schoolYear;
        public ContextConfig(String lang) {
            this.lang = lang;
            this.kanjiRecognitionMode = 0;
            this.schoolYear = 0;
        }
        public ContextConfig(String lang,int kanjiRecognitionMode,int schoolYear) {
            this.lang = lang;
            this.kanjiRecognitionMode = kanjiRecognitionMode;
            this.schoolYear = schoolYear;
        }

    }        	
	private boolean mIsCanceled = false;
}
