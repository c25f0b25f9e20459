/*
 * Callbacks through which a RecognitionUserDictionary returns the results of its asynchronous
 * calls, each passing the dictionary as sender. The count result reports implicit and explicit
 * learned entries, each with its current count and its maximum.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;

import java.util.List;

/**
 * Receives the results of the asynchronous calls of {@link RecognitionUserDictionary}.
 */
public interface RecognizerUserDictionaryResultReceiver {
	void getLearnedEntriesResult(RecognitionUserDictionary sender, List<HwRecognitionLearningInfo> learnedEntries);
	void learnCharResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo LearningInfo);
	void deleteLearnedEntryResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo deletedEntry);
	void clearImplicitLearnCharsResult(RecognitionUserDictionary sender, int resultCode);
	void getLearnCharNumberResult(RecognitionUserDictionary sender, int impLearnRegCount, int impLearnRegMaxCount,
			int expLearnRegCount, int expLearnRegMaxCount);
}
