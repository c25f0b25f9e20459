/*
 * Lets the user draw strokes, type one character and register the pair as explicit learning in the
 * recognition user dictionary. During setup it registers a result receiver and asks the dictionary
 * for its learning counts. If the explicit count has reached its limit, it shows a message that
 * closes the screen once dismissed. Strokes passed in the intent are preloaded. Each registration
 * turns on the wait overlay. The learnChar callback turns it off and then either finishes the
 * activity or shows an error chosen from the returned error code.
 */
package com.zenvitec.mazec;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.ui.HwStrokeAdapter;
import com.zenvitec.mazec.ui.StrokeView;
import com.zenvitec.mazecapi.StrokesAndStyles;

import java.util.List;

public class RecognizeUserDictionaryAddCharFormActivity extends RecognizeUserDictionaryBaseActivity {
  public static final String KEY_STROKES = "strokes";

  private StrokeView mStrokeView;
  private TextView mGuideText;
  private EditText mCharForStrokes;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(RHelper.getResource("layout.recog_user_dict_add_char_form"));

    // Must follow setContentView: initCommon looks up the progress overlay and then runs
    // setupLanguage, which calls startWaiting on that overlay before mStrokeView and the other
    // fields below are assigned.
    initCommon();

    mStrokeView = (StrokeView)findViewById(RHelper.getResource("id.stroke_view"));
    mGuideText = (TextView)findViewById(RHelper.getResource("id.guide_text"));
    mCharForStrokes = (EditText)findViewById(RHelper.getResource("id.char_for_strokes"));

    // The guide text shows only while the stroke model is empty, and this listener keeps it in
    // step after each add or remove.
    mStrokeView.getStrokesModel().addListener(new HwStrokeAdapter() {
      @Override
      public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed) {
        strokesChanged();
      }
    });

    mCharForStrokes.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // A soft keyboard action arrives with a null event. A hardware Enter sends both a down
          // and an up event, so registering only on ACTION_UP makes one key press register once.
          // Both events are still consumed by returning true.
          if (event == null) {
            // keyboard action button
            registerStrokes();
          } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // hardware enter
            if (event.getAction() == KeyEvent.ACTION_UP) {
              registerStrokes();
            }
          }
          return true;
        }

        return false;
      }
    });

    Button clearButton = (Button)findViewById(RHelper.getResource("id.button_clear"));
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearStrokes();
      }
    });

    Button registButton = (Button)findViewById(RHelper.getResource("id.button_register"));
    registButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        registerStrokes();
      }
    });

    StrokesAndStyles strokesAndStyle = getIntent().getParcelableExtra((KEY_STROKES));
    if (strokesAndStyle != null) {
      // Only the first stroke set of the converted list is used. It takes the view's own stroke
      // style so it draws like freshly written strokes, and focus moves to the character field so
      // the user can type the matching character right away.
      HwStrokes strokes = StrokeUtil.convertStrokesListFromNA(strokesAndStyle.getStrokesList()).get(0);
      strokes.setStrokeStyle(mStrokeView.getStrokeStyle());
      mStrokeView.setStrokes(strokes);
      mStrokeView.setHorizentalCenterring(true);
      mCharForStrokes.requestFocus();
    }
  }

  /**
   * Runs from onCreate and again on each resume after onPause has disposed the dictionary, so
   * every new dictionary instance gets its own receiver and a fresh count query. If the base
   * method finished the activity, the dictionary is null and nothing is registered.
   */
  @Override
  protected void setupLanguage() {
    super.setupLanguage();

    RecognitionUserDictionary userDic = getUserDictionary();
    if (userDic != null) {
      userDic.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
        @Override
        public void getLearnCharNumberResult(RecognitionUserDictionary sender, int impCount, int impLimit, int expCount, int expLimit) {
          learnCharNumberHasGotten(impCount, impLimit, expCount, expLimit);
        }

        @Override
        public void learnCharResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo param) {
          learnCharHasDone(param);
        }
      });

      startWaiting();
      userDic.getLearnCharNumber();
    }
  }

  protected void learnCharNumberHasGotten(int impCount, int impLimit, int expCount, int expLimit) {
    stopWaiting();

    // For example, with expCount 50 and expLimit 50, the message is formatted with 50 and the
    // activity finishes when it is dismissed.
    if (expCount >= expLimit) {
      String format = getString(RHelper.getResource("string.char_form_err_msg_exceed_limit"));
      String msg = String.format(format, expLimit);
      showMessage(msg, true);
    }
  }

  protected void strokesChanged() {
    boolean hasStrokes = mStrokeView.getStrokesModel().hasStrokes();
    mGuideText.setVisibility(hasStrokes ? View.GONE : View.VISIBLE);
  }

  protected void clearStrokes() {
    mStrokeView.clearStrokes();
  }

  protected void registerStrokes() {
    RecognitionUserDictionary userDic = getUserDictionary();
    if (userDic == null) {
      return;
    }

    // Blocks a second request while the count query or an earlier learnChar is still pending.
    if (isWaiting()) {
      return;
    }

    HwStrokes strokes = mStrokeView.getStrokes();
    if (strokes.strokeCount() == 0) {
      showMessage(getString(RHelper.getResource("string.char_form_err_msg_no_strokes")));
      return;
    }

    // After trimming, exactly one UTF-16 unit is required. A character stored as a surrogate pair
    // has length 2 and takes the length-error branch.
    String str = mCharForStrokes.getText().toString().trim();
    int length = str.length();
    if (length == 0) {
      showMessage(getString(RHelper.getResource("string.char_form_err_msg_no_char")));
      return;
    } else if (length > 1) {
      showMessage(getString(RHelper.getResource("string.char_form_err_msg_char_length")));
      return;
    }

    startWaiting();
    // 2: explicit learning
    userDic.learnChar(2, str, strokes, MazecConfig.getRecogLearningDeviceTag(this));
  }

  /**
   * Error 0 means success. A null param, where no recognizer could be created, and any code other
   * than 8 or 9 show the generic failure message. The activity stays open so the user can retry.
   */
  protected void learnCharHasDone(HwRecognitionLearningInfo param) {
    stopWaiting();

    if (param != null && param.getError() == 0) {
      finish();
      return;

    }

    String msgRes = "string.char_form_err_msg_faild";
    if (param != null) {
      switch (param.getError()) {
        case 8:
          msgRes = "string.char_form_err_msg_invalid_char";
          break;

        case 9:
          msgRes = "string.char_form_err_msg_same_strokes";
          break;
      }
    }

    String msg = getString(RHelper.getResource(msgRes));
    showMessage(msg);
  }
}
