/*
 * Runs recognition and conversion work on one background HandlerThread, kept as a process-wide
 * singleton that startHandler creates. Callers send messages whose obj is a MessageParam naming an
 * RACContext. handleMessage drops null or canceled params. It routes lifecycle codes (11, 12, 21)
 * when the context is absent or inactive, and per-context codes once it is active. Handlers that
 * produce data write it back into the same MessageParam's obj and post it to the main Handler
 * under a reply code. The list of contexts and the recognize flag are changed only from this
 * thread's message handlers.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwCharacterCategorizer;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazec.util.MessageParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Handler that manages background tasks associated with recognition contexts and converter contexts.
 *
 */
public class BackgroundTaskHandler extends Handler {
	/**
	 * Single shared instance; null until startHandler runs, and null again after the destroy
	 * message has been handled.
	 */
	private static BackgroundTaskHandler mInstance = null;
	private Context					mCtx = null;
	
	/**
	 * Contexts activated by message 21 and not yet deactivated; the destroy message deletes each
	 * one still held here.
	 */
	private ArrayList<RACContext> mRACContexts = new ArrayList<RACContext>();
	private HandlerThread			mThread = null;
	/**
	 * Receives every reply this class posts (codes 2, 3, 4 and 265 to 271), each carrying the
	 * request's own MessageParam.
	 */
	private Handler					mMainHandler = null;						// Primary message handling Handler
	/**
	 * True only while handleMessageHwRecognizeString runs on the background thread; other threads
	 * read it through isHandlingRecognizeString.
	 */
	private boolean					mHandlingRecognizeString;
	
	private BackgroundTaskHandler(Context ctx, HandlerThread thread, Handler mainHandler) {
		// Binds this Handler to the worker thread's Looper, so every message sent to it runs on
		// that thread in send order; startHandler starts the thread before constructing this.
		super(thread.getLooper());
		mCtx = ctx;
		
		mThread = thread;
		mMainHandler = mainHandler;
	}

	/**
	 * Synchronized and idempotent: the first call creates and starts the thread, and later calls
	 * are ignored even if they pass a different context, name or main Handler.
	 */
	public synchronized static void startHandler(Context ctx, String bkRACTaskHandlerStr, Handler mainHandler) {
		if (mInstance == null) {
			HandlerThread thread = new HandlerThread(bkRACTaskHandlerStr);
			thread.start();
			mInstance = new BackgroundTaskHandler(ctx, thread, mainHandler);
		}
	}

	/**
	 * Runs on the background thread from the destroy message; quitting the Looper stops further
	 * handling, and clearing the instance lets a later startHandler create a fresh one.
	 */
	private synchronized static void quitHandler() {
		if (mInstance != null) {
			mInstance.quit();
			mInstance = null;
		}
	}

	/**
	 * Returns null before startHandler and after destroy, so callers must check.
	 */
	public static BackgroundTaskHandler getHandler() {
		return mInstance;
	}
	private void quit () {
		if ( mThread != null) {
			mThread.quit();
		}
	}
	/**
	 * Returns the context at once, before it is activated; because this Handler runs messages in
	 * order, requests sent later for the same context queue behind activation message 21.
	 */
	public RACContext createContext(MessageHandler place, MessageParam.ContextConfig config) {
		RACContext ctx = new RACContext(mCtx);
		MessageParam param = new MessageParam(ctx, place, config);
		Message message = obtainMessage(21, param);
		sendMessage(message);
			
		return ctx;
	}
	
	/**
	 * Blocks the caller until the worker thread ends, which happens only after the destroy message
	 * makes its Looper quit; on interruption it logs and returns early.
	 */
	public void join() {
		if (mThread != null)
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Log.d("Mazec", "error: " + e);
			}		
	}
	
	// Called when app did terminate
	private void handleMessageDestroyHandler(MessageParam param) {
		// The list is not cleared here, since quitHandler drops the whole instance right after.
		Iterator<RACContext> iter = mRACContexts.iterator();
		while (iter.hasNext()) {
			RACContext ctx = iter.next();
			ctx.delete();
		}
		
		quitHandler();
	}
		
	// init
	private void handleMessageInitHandler(MessageParam param) {
	}
	
	// Called when a new recognition/conversion context is being initialized
	private void handleMessageActivateContext(RACContext ctx, MessageParam param) {
		// Only a config with a language activates and records the context; with a null lang the
		// context stays inactive, so its later per-context messages fall to the lifecycle branch
		// of handleMessage and are ignored.
		MessageParam.ContextConfig config = (MessageParam.ContextConfig) param.obj;
		if (config.lang != null) {
			RACConfig rACConfig = new RACConfig();
			rACConfig.setLanguage(config.lang);
			rACConfig.setRecognitionConfig(config.kanjiRecognitionMode, config.schoolYear );
			
			ctx.activate(rACConfig);
			mRACContexts.add(ctx);
		}
	}

	// Called to delete a recognition/conversion context
	private void		handleMessageDeactivateContext(RACContext ctx, MessageParam param)
	{
		// Removing it from the list keeps the destroy message from deleting it a second time.
		ctx.delete();
		mRACContexts.remove(ctx);
	}
	
	// Called when the client wishes to switch language
	private void		handleMessageHwSetLang(RACContext ctx, MessageParam param)
	{
		String lang = (String) param.obj;
		
		ctx.setLang(lang);
	}
	
	/** Called when the client wishes to update the candidate filter.
	 */
	private void		handleMessageHwChangeFilter(RACContext ctx, MessageParam param)
	{
		// A null value throws on unboxing here, and handleMessage catches and logs it.
		int filterVal = (Integer) param.obj;
	
		ctx.changeFilter(filterVal);
	}
	
	/** Called when the client wishes to 
	 * 		input a recognized character against user's touches on a HW candidate block
	 * 	or to
	 * 		select and reject a character on a HW candidate block
	 */
	private void		handleMessageHwSetCandidateLetterSelection(RACContext ctx, MessageParam param)
	{
		// Expects a two-element array holding the candidate block and the chosen string; a null
		// array does nothing.
		Object[] args = (Object[]) param.obj;
		if (args != null)
		{
			HwCandidates hwCands = (HwCandidates) args[0];
			String choiceString = (String) args[1];
		
	    	HwRecognitionContext hwrContext = ctx.getHwrContext();
            if (hwrContext != null)
            	hwrContext.setHwCandidateSelection(hwCands, choiceString);
            }
	}
	
	/** Called when the client wishes to set the candidate block selections on a HW context.
	 */
	private void		handleMessageHwSetCandidateBlockSelection(RACContext ctx, MessageParam param)
	{
		@SuppressWarnings("unchecked")
		List<HwCandidates> hwCands = (List<HwCandidates>) param.obj;
		if (hwCands != null)
		{
	    	HwRecognitionContext hwrContext = ctx.getHwrContext();
            if (hwrContext != null)
            	hwrContext.setHwBlockSelection(hwCands);
            }
	}

	/** Called when the client wishes to clear candidate selections on a HW context.	 */
	private void		handleMessageHwClearCandidateSelections(RACContext ctx, MessageParam param)
	{
    	HwRecognitionContext hwrContext = ctx.getHwrContext();
        if (hwrContext != null)
        	hwrContext.clearHwSelection();
    }
	
	// predict
	private void		handleMessageCnvPredict(RACContext ctx, MessageParam param)
	{
		Object[] props = (Object[]) param.obj;
		if (props != null) {
			String hwCandidates = (String) props[0];
			HwRecognitionResult recognitionResult = (HwRecognitionResult) props[1];
			RACExecContext execContext = (RACExecContext) props[2];
			
			if (hwCandidates != null) {
		    	ConvertEngine converter = ctx.getConverter();
		    	RACConfig rACConfig = ctx.getConfig();
	
		        if (converter != null) {
		        	ConvertResult result = converter.predict(rACConfig, hwCandidates, recognitionResult, execContext);
		        	if (result != null) {
		        		// Example: input "? Version ?" is lowercased with the English locale and
		        		// stripped of spaces to "?version?", which matches the first option.
		        		if (hwCandidates != null && hwCandidates.startsWith("?")) {
		        			// hwCandidateが”?version?”(大文字小文字およびスペースの有無に関わらず)の場合、バージョン情報を追加
		        			String option = hwCandidates.toLowerCase(Locale.ENGLISH).replaceAll("[ ]", "");
		        			if (option.equals("?version?") ||
		        					option.equals("?ver?")	||
		        					option.equals("?версия?") ) {
		        				try {
			        				Locale defaultLocale = Locale.US;
		    						LangResouceManager.VersionInfo versionInfo = LangResouceManager.getInstance( mCtx ).getVersion( ctx.getLang() );
		        					// With major 3 and minor 5 this gives "3.05"; when the
		        					// recognition context reports an engine version, the string
		        					// becomes "3.05(" plus that version plus ")".
		        					String verString = String.format(defaultLocale, "%d.%02d", versionInfo.mVerMajor, versionInfo.mVerMinor);
		        					HwRecognitionContext hwrContext = ctx.getHwrContext();
		        		            if (hwrContext != null) {
		        		            	String engineVersion = hwrContext.getVersion();
		        		            	if (engineVersion != null) {
					        				StringBuilder sb = new StringBuilder(verString);
					    			        sb.append("(");
					    			        sb.append(engineVersion);
					    			        sb.append(")");							
					    					verString = sb.toString();
		        		            	}
		        		            }

		        		            // The version is added as an extra candidate whose reading is
		        		            // the raw input text; any failure in the lookup is only
		        		            // logged, and the prediction is still posted below.
		        		            result.addAditionalCandidate(new MmjiWord(verString, hwCandidates));
		        		            
				        		} catch (Exception e) {
				    				Log.w("Mazec", "get version error", e);
				    			}	
		        			}
		        		}
		        		
		        		// The same MessageParam goes back to the main thread as code 4, with the
		        		// result replacing the input array.
		        		param.obj = result;
		        		Message message = mMainHandler.obtainMessage(4, param);
		     			mMainHandler.sendMessage(message);
		        	}
		        }
			}
	    }
	}
	
	// convert
	private void		handleMessageCnvConvert(RACContext ctx, MessageParam param)
	{
		Object[] props = (Object[]) param.obj;
		if (props != null) {
		   	ConvertEngine converter = ctx.getConverter();
		   	RACConfig rACConfig = ctx.getConfig();
			String hwCandidates = (String) props[0];
			// The input uses the same array layout as prediction: text at index 0, execution
			// context at index 2.
			RACExecContext execContext = (RACExecContext) props[2];

	    	if (converter != null) {

		       	ConvertResult result = converter.convert(rACConfig, hwCandidates, execContext);	        		
	        	
		        if (result != null) {
		        	// Posted as code 3; when the converter is missing or returns null, no reply is
		        	// sent at all.
		        	param.obj = result;
		        	Message message = mMainHandler.obtainMessage(3, param);
			     	mMainHandler.sendMessage(message);
		        }
	    	}

		}

	}
	
	// Called when the client wishes to commit a word in the active conversion context
	private void		handleMessageCnvCommitWord(RACContext ctx, MessageParam param)
	{
		// A null args array throws here and is only logged by handleMessage; a null word does
		// nothing.
		Object[] args = (Object[]) param.obj;
		MmjiWord		word = (MmjiWord) args[0];
		Boolean useLearning = (Boolean) args[1];
		  // boolean: 単語学習を使う場合 true、使わない場合 false

		if (word != null) {
	    	ConvertEngine converter = ctx.getConverter();
	        if (converter != null) {
	        	converter.commit(ctx.getConfig(), word, useLearning);
	        }
		}
	}
	
	private void		handleMessageCnvBreakSequence(RACContext ctx, MessageParam param)
	{
		ConvertEngine converter = ctx.getConverter();
	    if (converter != null) {
			converter.breakSequence();
	    }
	}
	
	private void		handleMessageCnvEnableLearning(RACContext ctx, MessageParam param) {
		Boolean isEnabled = (Boolean) param.obj;
		if (isEnabled != null) {
		   	RACConfig rACConfig = ctx.getConfig();

		   	if (rACConfig != null) {
		   		// Only the context's config changes; that config object is what later predict,
		   		// convert and commit calls receive.
		   		rACConfig.setConversionLearningEnabled(isEnabled);
		   	}
		}
	}

	
	private void		handleMessageCnvEnableConversion(RACContext ctx, MessageParam param) {
		Boolean isEnabled = (Boolean) param.obj;
		if (isEnabled != null) {
		   	RACConfig rACConfig = ctx.getConfig();

		   	if (rACConfig != null) {
		   		rACConfig.setConversionEnabled(isEnabled);
		   	}
		}
	}

	/// Handwriting recognition
	
	// Called when the strokes must be recognized; the result is posted even when it is null
	private void		handleMessageHwRecognizeString(RACContext ctx, MessageParam param)
	{
		// Set before the try and cleared in finally, so the flag drops even if recognition throws.
		mHandlingRecognizeString = true;
		try {
			HwRecognitionContext.RecognitionParam recognitionParam = (HwRecognitionContext.RecognitionParam)param.obj;
			if (recognitionParam != null) {
				HwRecognitionContext hwrContext = ctx.getHwrContext();
				if (hwrContext != null) {
					HwRecognitionResult result = hwrContext.recognize(recognitionParam);
					// A cancel that arrives while recognize runs suppresses the reply entirely;
					// handleMessage checks cancellation only before dispatch.
					if(!param.isCanceled()){
						if (result != null) {
							// Called on this thread before the result is handed to the main
							// thread; its return value is discarded.
							result.getCandidatesList();
						}
						param.obj = result;
						Message message = mMainHandler.obtainMessage(2, param);
						mMainHandler.sendMessage(message);
					}
				}
			}
		} finally {
			mHandlingRecognizeString = false;
		}
	}
	
	// Called when the client wishes to clear strokes on a HW context
	private void		handleMessageHwClearStrokes(RACContext ctx, MessageParam param)
	{
		HwRecognitionContext hwrContext = ctx.getHwrContext();
		if (hwrContext != null) {
			hwrContext.clearStrokes();
		}
	}
	
	/** Called when the client wishes to 
	 * 		negotiate between HWR wordspacing and PSD-based wordspacing
	 */
	private void		handleMessageHwSetWordspacingCoef(RACContext ctx, MessageParam param)
	{
		Float coef = (Float) param.obj;
		// A null coefficient is ignored; otherwise the unboxed float is applied.
		if (coef != null) {
			HwRecognitionContext hwrContext = ctx.getHwrContext();
			if (hwrContext != null) {
				hwrContext.setWordspacingCoef(coef);
			}
		}
	}

	
	// Called when the client wishes to reset the converter
	private void		handleMessageCnvResetConverter(RACContext ctx, MessageParam param)
	{
		ConvertEngine converter = ctx.getConverter();
		if (converter != null) {
			converter.reset();
		}
	}
		
	
	private void		handleMessageHwLearnSelectedRecogCand(RACContext ctx, MessageParam param)
	{
		HwRecognitionContext hwrContext = ctx.getHwrContext();
    	HwRecognizer recognizer = ctx.getRecognizer();
        // The candidate string is passed through as given, even when null.
        String selectedCand = (String)param.obj;
        
		if (recognizer != null && hwrContext != null) {
			recognizer.learnSelectedRecogCand(hwrContext, selectedCand);
		}
		
	}
	
	private void		handleMessageHwClearRecogntionLearning(RACContext ctx, MessageParam param)
	{		
    	HwRecognizer recognizer = ctx.getRecognizer();
        // Unboxed before the recognizer check, so a null mode throws even when there is no
        // recognizer.
        int recognitionMode = (Integer)(param.obj);
        
		if (recognizer != null) {
			param.obj = recognizer.resetLearning(recognitionMode);
		}

		// Reply 265 is posted whether or not a recognizer exists; without one, obj still holds the
		// Integer mode that was sent.
		Message message = mMainHandler.obtainMessage(265, param);
		mMainHandler.sendMessage(message);
	}
	
	private void		handleMessageHwGetRecognitionLearningCount(RACContext ctx, MessageParam param)
	{		
    	HwRecognizer recognizer = ctx.getRecognizer();
        
		if (recognizer != null) {
			// Types 1 and 2 are queried in that order, so the reply list is [kana count, kanji
			// count], posted as code 266.
			int kanaCount = recognizer.getLearingCount(1);
			int kanjiCount = recognizer.getLearingCount(2);
			
			List<Integer> result = new ArrayList<Integer>();
			result.add(kanaCount);
			result.add(kanjiCount);
			
			param.obj = result;
		}

		Message message = mMainHandler.obtainMessage(266, param);
		mMainHandler.sendMessage(message);
	}
	
	private void		handleMessageHwLearnCharRecognition(RACContext ctx, MessageParam param)
	{		
    	HwRecognizer recognizer = ctx.getRecognizer();
        
		if (recognizer != null) {
			param.obj = recognizer.learnCharacter((HwRecognizer.LearnCharacterParam)(param.obj));
		}

		Message message = mMainHandler.obtainMessage(267, param);
		mMainHandler.sendMessage(message);
	}

	private void		handleMessageHwDeleteLearnedEntry(RACContext ctx, MessageParam param)
	{		
    	HwRecognizer recognizer = ctx.getRecognizer();
        
		if (recognizer != null) {
			HwRecognitionLearningInfo learningInfo = (HwRecognitionLearningInfo) param.obj;
			int ret = recognizer.deleteLearnedEntry(learningInfo);
			// Any nonzero return marks the info object with error -1; the same object is sent back
			// as code 268.
			if(ret != 0){
				learningInfo.setError(-1);
			}
			param.obj = learningInfo;
		}

		Message message = mMainHandler.obtainMessage(268, param);
		mMainHandler.sendMessage(message);
	}	
	
	private void		handleMessageHwGetRecognitionLearnedEntries(RACContext ctx, MessageParam param)
	{
		HwRecognizer recognizer = ctx.getRecognizer();
        
		if (recognizer != null) {
			int type = (Integer) param.obj;
			int learnedEntriesCount = recognizer.getLearingCount(type);
			// Fetches entries by index, from 0 to count minus one, for the requested type; a count
			// of zero yields an empty list.
			List<HwRecognitionLearningInfo> learnedEntries = new ArrayList<HwRecognitionLearningInfo>(learnedEntriesCount);
			for(int i=0; i<learnedEntriesCount; i++){
				HwRecognitionLearningInfo learningInfo = recognizer.getLearnedEntry(type, i);
				learnedEntries.add(learningInfo);
			}
			
			param.obj = learnedEntries;
		}

		Message message = mMainHandler.obtainMessage(269, param);
		mMainHandler.sendMessage(message);
	}	
	
	private void		handleMessageHwGetFilterCharacters(RACContext ctx, MessageParam param)
	{
		int type = (Integer) param.obj;
		
		// Uses the context's current language and config; the character list replaces the Integer
		// type and goes back as code 270.
		param.obj = HwCharacterCategorizer.getFilterCharacters(ctx.getLang(), ctx.getConfig(), type);
		Message message = mMainHandler.obtainMessage(270, param);
		mMainHandler.sendMessage(message);
	}

	private void		handleMessageHwGetLearnedKanjCharacters(RACContext ctx, MessageParam param)
	{		
		// Builds a fresh config restricted to learned kanji from the given school year, so the
		// context's own config is neither used nor changed.
		RACConfig rACConfig = new RACConfig();
		int schoolYear;
		MessageParam.ContextConfig config = (MessageParam.ContextConfig) param.obj;
		schoolYear = config.schoolYear;
		rACConfig.setRecognitionConfig( RACConfig.KANJI_RECOGNITION_MODE_ONLY_LEARNED, schoolYear );
		
		// 8: kanji filter
		param.obj = HwCharacterCategorizer.getFilterCharacters(ctx.getLang(), rACConfig, 8);
		Message message = mMainHandler.obtainMessage(271, param);
		mMainHandler.sendMessage(message);
	}
	
	public boolean isHandlingRecognizeString() {
		return mHandlingRecognizeString;
	}

	@Override
	public void handleMessage(Message msg) {
		MessageParam param = (MessageParam) msg.obj;

		// Null or already canceled params are dropped before any work, and no reply is posted.
		if (param != null && param.isCanceled() == false) {
			try {
				RACContext ctx = param.racContext;

				// Active contexts get the per-context operations, including deactivation (22); a
				// null or inactive context reaches only init (11), destroy (12) and activation
				// (21), and other codes are ignored.
				if (ctx != null && ctx.isActive()) {
					switch (msg.what) {
					case 22:
						handleMessageDeactivateContext(ctx, param);
						break;

					case 58:
						handleMessageHwSetLang(ctx, param);
						break;

					case 59:
						handleMessageHwChangeFilter(ctx, param);
						break;

					case 60:
						handleMessageHwSetCandidateLetterSelection(ctx, param);
						break;

					case 61:
						handleMessageHwSetCandidateBlockSelection(ctx, param);
						break;

					case 62:
						handleMessageHwClearCandidateSelections(ctx, param);
						break;

					case 102:
						handleMessageCnvPredict(ctx, param);
						break;

					case 104:
						handleMessageCnvConvert(ctx, param);
						break;

					case 106:
						handleMessageCnvCommitWord(ctx, param);
						break;

					case 109:
						handleMessageCnvResetConverter(ctx, param);
						break;

					case 107:
						handleMessageCnvBreakSequence(ctx, param);
						break;

					case 110:
						handleMessageCnvEnableLearning(ctx, param);
						break;

					case 111:
						handleMessageCnvEnableConversion(ctx, param);
						break;

					case 53:
						handleMessageHwRecognizeString(ctx, param);
						break;

					case 55:
						handleMessageHwClearStrokes(ctx, param);
						break;

					case 63:
						handleMessageHwSetWordspacingCoef(ctx, param);
						break;

					case 64:
						handleMessageHwLearnSelectedRecogCand(ctx, param);
						break;

					case 65:
						handleMessageHwClearRecogntionLearning(ctx, param);
						break;

					case 66:
						handleMessageHwGetRecognitionLearningCount(ctx, param);
						break;

					case 67:
						handleMessageHwLearnCharRecognition(ctx, param);
						break;

					case 68:
						handleMessageHwDeleteLearnedEntry(ctx, param);
						break;

					case 69:
						handleMessageHwGetRecognitionLearnedEntries(ctx, param);
						break;

					case 70:
						handleMessageHwGetFilterCharacters(ctx, param);
						break;

					case 71:
						handleMessageHwGetLearnedKanjCharacters(ctx, param);
						break;

					default:
						break;
					}

				}
				else {
					switch (msg.what) {
					case 11:
						handleMessageInitHandler(param);
						break;

					case 12:
						handleMessageDestroyHandler(param);
						break;

					case 21:
						handleMessageActivateContext(ctx, param);
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
				// Any exception from a handler is logged here rather than thrown, so the worker
				// Looper keeps processing later messages.
				Log.d("Mazec", "error: " + e);
				e.printStackTrace();
			}
		}
	}

}
