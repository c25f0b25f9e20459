/*
 * Base for the user dictionary screens. It reads the input language from preferences and owns the
 * RecognitionUserDictionary for it: the dictionary is created in setupLanguage, disposed in
 * onPause and rebuilt on onResume through initLanguage. A counter-driven progress overlay covers
 * the screen while asynchronous requests are pending, and each startWaiting needs a matching
 * stopWaiting. Subclasses must call initCommon after setting their layout.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

public class RecognizeUserDictionaryBaseActivity extends Activity implements LangResouceManager.Listener {
  private String mLang;
  private RecognitionUserDictionary mUserDic;
  private View mProgressOverlay;
  private int mWaitCounter = 0;

  protected void initCommon() {
    mProgressOverlay = findViewById(RHelper.getResource("id.progress_overlay"));
    mProgressOverlay.setVisibility(View.GONE);
    // Returning true consumes every touch, so the views underneath get no input while waiting.
    mProgressOverlay.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    initLanguage();
  }

  protected void initLanguage() {
    // After onPause, mUserDic is null, so this check lets onResume rebuild the dictionary but
    // skips a second setup in the same lifecycle.
    if (mLang != null && mUserDic != null) {
      return;
    }

    setupLanguage();
  }

  /*
   * Activity
   */

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    if (mUserDic != null) {
      mUserDic.dispose();
      mUserDic = null;
    }

    // Forcing the counter to 1 before one stopWaiting hides the overlay and leaves the counter at
    // 0, however many requests were pending. A later stopWaiting at 0 does nothing.
    if (mWaitCounter > 0) {
      mWaitCounter = 1;
      stopWaiting();
    }

    super.onPause();
  }

  @Override
  protected void onResume() {
    initLanguage();
    super.onResume();
  }

  public String getLanguage() {
    return mLang;
  }

  public RecognitionUserDictionary getUserDictionary() {
    return mUserDic;
  }

  protected void setupLanguage() {
    if (mUserDic != null) {
      mUserDic.dispose();
      mUserDic = null;
    }

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    // If the language is unavailable the activity finishes and mUserDic stays null, so callers of
    // getUserDictionary must check for null.
    mLang = pref.getString("input_language", MazecConfig.DEFAULT_LANG);
    if (RecognitionUserDictionary.isAvailable(mLang, this)) {
      mUserDic = RecognitionUserDictionary.create(mLang, this);
    } else {
      finish();
    }
  }

  /*
   * LangResouceManager.Listener
   */

  @Override
  public void initialLanguagesInstalled() {
    // Removing itself first makes this a one-shot callback. It then clears one wait and retries
    // the setup.
    LangResouceManager.getInstance(this).removeListener(this);
    stopWaiting();
    setupLanguage();
  }

  protected void startWaiting() {
    // For example, two startWaiting calls bring the counter to 2. The first stopWaiting leaves the
    // overlay up at 1, and the second hides it at 0.
    if (mWaitCounter <= 0) {
      mWaitCounter = 0;
      mProgressOverlay.setVisibility(View.VISIBLE);
    }

    mWaitCounter++;
  }

  protected void stopWaiting() {
    if (mWaitCounter > 0) {
      mWaitCounter--;
      if (mWaitCounter <= 0) {
        mProgressOverlay.setVisibility(View.GONE);
      }
    }
  }

  protected boolean isWaiting() {
    return mWaitCounter > 0;
  }

  protected void showMessage(String msg) {
    showMessage(msg, false);
  }
  protected void showMessage(String msg, boolean finish) {
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(msg)
        .setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
        .create();

    // With finish set, any dismissal, not only the OK button, closes the activity.
    if (finish) {
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          RecognizeUserDictionaryBaseActivity.this.finish();
        }
      });
    }

    dialog.show();
  }
}
