package com.zenvitec.mazec;

import android.content.Context;
import android.os.Handler;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The user dictionary of recognition.
 * <p>
 * <p>The object instance of this class is created each language unit.
 * <p>
 * <p>Outline of implicit learning method of users is as follows.
 * <ol>
 *
 * <li>To get the info of implicit learning, call {@link #getLearnCharNumber}.
 * <li>If the empty space does not exist,
 *     clear implicit learning data by calling {@link #clearImplicitLearnChars}.
 * </ol>
 *
 * <p>{@link #getLearnCharNumber} and {@link #clearImplicitLearnChars}'s results
 * are notified through
 * {@link RecognizerUserDictionaryResultReceiver#getLearnCharNumberResult}
 * and {@link RecognizerUserDictionaryResultReceiver#clearImplicitLearnCharsResult}
 * that are implemented by user.
 * <p>
 * <p>Outline of explicit learning method of users is as follows.
 *
 * <ol>
 *
 * <li>To get the info of explicit learning, call {@link #getLearnCharNumber}.
 *
 * <li>If the empty space exists,
 *      call {@link #learnChar} that explicitly learn the string that gets strokes.
 *
 * </ol>
 * <p>
 * <p>{@link #getLearnCharNumber} and {@link #learnChar}'s results
 * are notified through
 * {@link RecognizerUserDictionaryResultReceiver#getLearnCharNumberResult}
 * and {@link RecognizerUserDictionaryResultReceiver#learnCharResult}
 * that are implemented by user.
 * <p>
 * <p>Outline of learned string list is as follows.
 * <ol>
 *
 * <li>To get list of the string that explicitly and implicitly learned,
 *     call {@link #getLearnedEntries}.
 *
 * <li>To delete specified string, call {@link #deleteLearnedEntry}.
 *
 * </ol>
 *
 * <p>{@link #getLearnedEntries} and {@link #deleteLearnedEntry}'s results
 * are notified through
 * {@link RecognizerUserDictionaryResultReceiver#getLearnedEntriesResult}
 * and {@link RecognizerUserDictionaryResultReceiver#deleteLearnedEntryResult}
 * that are implemented by user.
 *
 */

public class RecognitionUserDictionary implements MessageHandler {
  private String mLang;
  private Context mCtx;
  private List<RecognizerUserDictionaryResultReceiver> mResultReceivers = new ArrayList<>();
  private Handler mHandler = new Handler();
  private HwRecognizer mRecognizer = null;

  /**
   * Checked again here because only create() is meant to call this, so a failing check means the
   * language became unavailable between the two calls.
   */
  private RecognitionUserDictionary(String lang, Context ctx) {
    if (!isAvailable(lang, ctx)) {
      throw new IllegalStateException(String.format("Recognition user dictionary is not available for language %s.", lang));
    }

    this.mLang = lang;
    this.mCtx = ctx;
  }

  /**
   * Creates the language object.
   * <p>
   * <p>The object of {@link RecognitionUserDictionary} cannot be created directly
   * by the API of 'new'. Please call this method to create the object instance.
   *
   * @param lang a target language for user dictionary, e.g. "ja_JP".
   * @param ctx application's context
   * @return The instance of {@link RecognitionUserDictionary}, or null if it is not available.
   */
  public static RecognitionUserDictionary create(String lang, Context ctx) {
    // Returns null instead of throwing, so callers must check for null. Only "ja_JP" with its
    // resources installed passes isAvailable.
    if (!isAvailable(lang, ctx)) {
      return null;
    }

    return new RecognitionUserDictionary(lang, ctx);
  }

  /**
   * Disposes the object.
   * <p>
   * <p>Please call in order to free used resource.<br>
   * After calling the method, never use the object.
   *
   */
  public void dispose() {
    // Safe to call more than once: the recognizer is released and cleared, and a later request
    // creates a new one lazily through getRecognizer.
    if (mRecognizer != null) {
      mRecognizer.destroy();
      mRecognizer = null;
    }
  }

  /**
   * Gets the language set in the object instance.
   *
   * @return a language for user dictionary, e.g. "ja_JP".
   */
  public String getLanguage() {
    return mLang;
  }

  /**
   * Adds the listener object to receive the user dictionary results.
   *
   * @param resultReceiver a listener object for user dictionary results
   */
  public void addResultReceiver(RecognizerUserDictionaryResultReceiver resultReceiver) {
    this.mResultReceivers.add(resultReceiver);
  }

  /**
   * Check whether user dictionary is available for a given language
   *
   * @param lang
   *          language tag (eg. "ja_JP")
   * @param context application's context
   * @return true, if it is available for a given language
   */
  public static boolean isAvailable(String lang, Context context) {
    if (lang == null) {
      return false;
    }

    // The null check above keeps equals from being called on null. Any language other than "ja_JP"
    // is rejected before the resource manager is asked.
    return lang.equals("ja_JP") && LangResouceManager.getInstance(context).isAvailable(lang, true, true);
  }

  /**
   * Check whether user dictionary is available for any language in given langauges.
   *
   * @param langs list of language
   * @return true if it is available
   */
  public static boolean isAvailable(List<String> langs, Context context) {
    // An empty list yields false.
    for (String lang : langs) {
      if (isAvailable(lang, context)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Clears implicit learning items.<br>
   * A result is returned by calling
   * {@link RecognizerUserDictionaryResultReceiver#clearImplicitLearnCharsResult}.
   *
   */
  public void clearImplicitLearnChars() {
    MazecIms ims = MazecIms.getInstance();
    if (ims != null) {
      // When the IME service is running, the request goes to it and the answer comes back through
      // handleMessage with id 265. Otherwise the recognizer is used directly and -1 is reported if
      // it could not be created.
      ims.sendMessage(65, 1, this);
    } else {
      HwRecognizer recognizer = getRecognizer(mLang);
      notifyClearImplicitLearnCharsResult(recognizer != null ? recognizer.resetLearning(1) : -1);
    }
  }

  private void notifyClearImplicitLearnCharsResult(final int res) {
    // Results are always posted through mHandler, even when computed synchronously, so receivers
    // are never called from inside the request method.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RecognizerUserDictionaryResultReceiver receiver : mResultReceivers) {
          receiver.clearImplicitLearnCharsResult(RecognitionUserDictionary.this, res);
        }
      }
    });
  }

  /**
   * Gets implicit and explicit learning information.<br>
   * A result is returned by calling
   * {@link RecognizerUserDictionaryResultReceiver#getLearnCharNumberResult}.
   *
   */
  public void getLearnCharNumber() {
    MazecIms ims = MazecIms.getInstance();
    if (ims != null) {
      // The reply arrives as id 266, carrying a list of two counts: implicit first, then explicit.
      ims.sendMessage(66, null, this);
    } else {
      int impCount = 0;
      int expCount = 0;

      HwRecognizer recognizer = getRecognizer(mLang);
      // If no recognizer can be created, both counts are reported as 0 and the limits are still
      // read from the config.
      if (recognizer != null) {
        impCount = recognizer.getLearingCount(1);
        expCount = recognizer.getLearingCount(2);
      }

      notifyGetLearnCharNumberResult(impCount, expCount);
    }
  }

  private void notifyGetLearnCharNumberResult(final int impCount, final int expCount) {
    // The limits are read at notify time, so both the service path and the local path report the
    // same limits.
    final int impLimit = MazecConfig.getRecognitionImplicitLearningLimit(mLang);
    final int expLimit = MazecConfig.getRecognitionExplicitLearningLimit(mLang);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RecognizerUserDictionaryResultReceiver receiver : mResultReceivers) {
          receiver.getLearnCharNumberResult(RecognitionUserDictionary.this, impCount, impLimit, expCount, expLimit);
        }
      }
    });
  }

  /**
   * Registers an input string and strokes to the user dictionary.<br>
   * A result is returned by calling
   * {@link RecognizerUserDictionaryResultReceiver#learnCharResult}.
   *
   * @param learningType learning type.(1: implicit learning, 2: explicit learning)
   * @param chars        registration character string
   * @param strokes      strokes of the registration character string
   * @param deviceTag    tag of the device the strokes were written on
   */
  public void learnChar(int learningType, String chars, HwStrokes strokes, String deviceTag) {
    HwRecognizer.LearnCharacterParam param = new HwRecognizer.LearnCharacterParam(chars, strokes, learningType, deviceTag);
    MazecIms ims = MazecIms.getInstance();
    if (ims != null) {
      // The reply arrives as id 267. On the local path, a missing recognizer is reported as a null
      // info object, which receivers must treat as failure.
      ims.sendMessage(67, param, this);
    } else {
      HwRecognizer recognizer = getRecognizer(mLang);
      notifyLearnCharResult(recognizer != null ? recognizer.learnCharacter(param) : null);
    }
  }

  private void notifyLearnCharResult(final HwRecognitionLearningInfo info) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RecognizerUserDictionaryResultReceiver receiver : mResultReceivers) {
          receiver.learnCharResult(RecognitionUserDictionary.this, info);
        }
      }
    });
  }

  /**
   * Deletes the input string and strokes from the user dictionary.<br>
   * A result is returned by calling
   * {@link RecognizerUserDictionaryResultReceiver#deleteLearnedEntryResult}.
   *
   * @param param deletion information of the strokes of character string
   */
  public void deleteLearnedEntry(HwRecognitionLearningInfo param) {
    MazecIms ims = MazecIms.getInstance();
    if (ims != null) {
      // The reply arrives as id 268.
      ims.sendMessage(68, param, this);
    } else {
      HwRecognizer recognizer = getRecognizer(mLang);
      if (recognizer != null) {
        // Any nonzero return code is reported as error -1 on the caller's own param object. A
        // missing recognizer is reported as null instead.
        if (recognizer.deleteLearnedEntry(param) != 0) {
          param.setError(-1);
        }
      } else {
        param = null;
      }
      notifyDeleteLearnedEntryResult(param);
    }
  }

  private void notifyDeleteLearnedEntryResult(final HwRecognitionLearningInfo param) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RecognizerUserDictionaryResultReceiver receiver : mResultReceivers) {
          receiver.deleteLearnedEntryResult(RecognitionUserDictionary.this, param);
        }
      }
    });
  }

  /**
   * Gets the list of the registered input strings from the user dictionary.<br>
   * A result is returned by calling
   * {@link RecognizerUserDictionaryResultReceiver#getLearnedEntriesResult}.
   *
   * @param learningType learning type.(1: implicit learning, 2: explicit learning)
   */
  public void getLearnedEntries(int learningType) {
    MazecIms ims = MazecIms.getInstance();
    if (ims != null) {
      // The reply arrives as id 269.
      ims.sendMessage(69, learningType, this);
    } else {
      List<HwRecognitionLearningInfo> entrys = null;
      HwRecognizer recognizer = getRecognizer(mLang);
      if (recognizer != null) {
        // Entries are fetched one by one by index from 0 to count-1. A missing recognizer yields a
        // null list, while a recognizer with no entries yields an empty list.
        int cnt = recognizer.getLearingCount(learningType);
        entrys = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; i++) {
          entrys.add(recognizer.getLearnedEntry(learningType, i));
        }
      }
      notifyGetLearnedEntriesResult(entrys);
    }
  }

  private void notifyGetLearnedEntriesResult(final List<HwRecognitionLearningInfo> entrys) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RecognizerUserDictionaryResultReceiver receiver : mResultReceivers) {
          receiver.getLearnedEntriesResult(RecognitionUserDictionary.this, entrys);
        }
      }
    });
  }

  private HwRecognizer getRecognizer(String lang) {
    if (mRecognizer == null) {
      // Created on first use and reused until dispose() clears it.
      mRecognizer = HwRecognizer.createRecognizer(mCtx, 1, lang);
    }
    return mRecognizer;
  }

  @Override
  public void handleMessage(int id, long timeStamp, Object param) {
    // Reply ids are the request ids plus 200 (65→265 … 69→269). A null param means the service
    // produced no result, and is mapped to the same fallback the local path uses.
    switch (id) {
      case 265:
        notifyClearImplicitLearnCharsResult(param != null ? ((Integer)param).intValue() : -1);
        break;

      case 266:
        int impCount = 0;
        int expCount = 0;
        if (param != null) {
          @SuppressWarnings("unchecked")
          List<Integer> counts = (List<Integer>)param;
          // The list is assumed to hold at least two elements, implicit count first.
          impCount = counts.get(0);
          expCount = counts.get(1);
        }

        notifyGetLearnCharNumberResult(impCount, expCount);
        break;

      case 267:
        notifyLearnCharResult(param != null ? (HwRecognitionLearningInfo)param : null);
        break;

      case 268:
        notifyDeleteLearnedEntryResult(param != null ? (HwRecognitionLearningInfo)param : null);
        break;

      case 269:
        @SuppressWarnings("unchecked")
        List<HwRecognitionLearningInfo> list = param != null ? (List<HwRecognitionLearningInfo>)param : null;
        notifyGetLearnedEntriesResult(list);
        break;
    }
  }

}
