/*
 * Implements every RecognizerUserDictionaryResultReceiver callback with an empty body, so a
 * listener can extend it and override only the results it handles, as the list activity does for
 * learned-entry lookups and deletions.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;

import java.util.List;

public class RecognizerUserDictionaryResultReceiverAdapter implements RecognizerUserDictionaryResultReceiver {
	@Override
	public void getLearnedEntriesResult(RecognitionUserDictionary sender, List<HwRecognitionLearningInfo> learnedEntries) { }
	@Override
	public void learnCharResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo LearningInfo) { }
	@Override
	public void deleteLearnedEntryResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo deletedEntry) { }
	@Override
    public void clearImplicitLearnCharsResult(RecognitionUserDictionary sender, int resultCode) { }
	@Override
    public void getLearnCharNumberResult(RecognitionUserDictionary sender, int impLearnRegCount, int impLearnRegMaxCount,
            int expLearnRegCount, int expLearnRegMaxCount) { }
}
