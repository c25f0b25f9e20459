/*
 * Builds the input method's settings screen from an XML resource and shows or hides its
 * language-dependent entries to fit the installed language resources and the chosen input
 * language. onCreate looks up the conditional preferences, records each one's order and detaches
 * it. updateLangSettings runs from onStart and from the language callbacks. It re-attaches the
 * entries the installed languages support, at their saved order, and enables them by the current
 * language. onStop detaches them again and releases the recognition user dictionary, so each start
 * rebuilds the screen from the same state.
 */
package com.zenvitec.mazec;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.ui.ClearLearnDictionaryDialogPreference;
import com.zenvitec.mazec.ui.ClearRecognitionUserDictionaryDialogPreference;
import com.zenvitec.mazec.ui.UpdateLangDialogPreference;
import com.zenvitec.mazec.ui.UserDictionaryAddWordDialogPreference;
import com.zenvitec.mazec.ui.WordspacingCoefSeekBarDialogPreference;

import java.util.List;

public class MazecPreferenceActivity extends PreferenceActivity implements LangResouceManager.Listener, UpdateLangDialogPreference.Listener {

    private static final String ONLINE_HELP_URI = "https://support.example/help/";

    /**
     * Kept in fields because several of these are detached from the hierarchy for long stretches;
     * the same objects are re-added later rather than looked up again.
     */
    private CheckBoxPreference mLearnWordPreference;
    private ClearLearnDictionaryDialogPreference mClearLearnDictionaryPreference;
    private CheckBoxPreference mLearnRecognitionPreference;
    private ClearRecognitionUserDictionaryDialogPreference mClearRecognitionUserDictionaryPreference;
    private UserDictionaryAddWordDialogPreference mUserDictAddWordPreference;
    private PreferenceScreen mUserWordListPreference;
    private PreferenceScreen mAddUserCharFormPreference;
    private PreferenceScreen mListUserCharFormPreference;
    private WordspacingCoefSeekBarDialogPreference mWordspacingPreference;

    /**
     * Positions the detached preferences had in the XML; setOrder restores them on re-add so they
     * reappear in their original place.
     */
    private int mWordspacingPreferenceOrder;
    private int mLearnRecognitionPreferenceOrder;
    private int mClearRecognitionUserDictionaryPreferenceOrder;
    private int mAddUserCharFormPreferenceOrder;
    private int mListUserCharFormPreferenceOrder;

    /**
     * Opened by checkRecognitionUserDictionary for the current locale; null until then and again
     * after onStop disposes it.
     */
    private RecognitionUserDictionary mRecogUserDict = null;

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(RHelper.getResource("xml.mazec_preference"));

        PreferenceScreen mainPrefrence = (PreferenceScreen)findPreference("mazec_preference_main");
        mWordspacingPreference = (WordspacingCoefSeekBarDialogPreference)mainPrefrence.findPreference("wordspacing_coef");
        // The order must be read before removal. Word spacing stays hidden until
        // updateLangSettings finds a Latin language available.
        if(mWordspacingPreference != null) {
        	mWordspacingPreferenceOrder = mWordspacingPreference.getOrder();
            mainPrefrence.removePreference(mWordspacingPreference);
        }

        PreferenceCategory learningCategory = (PreferenceCategory)findPreference("category_learning");
        mLearnWordPreference = (CheckBoxPreference)learningCategory.findPreference("learn_conversion_enabled");
        mClearLearnDictionaryPreference = (ClearLearnDictionaryDialogPreference)learningCategory.findPreference("pref_key_clear_learn_dictionary");
        mLearnRecognitionPreference = (CheckBoxPreference)learningCategory.findPreference("learn_recognition_enabled");
        if(mLearnRecognitionPreference != null) {
        	mLearnRecognitionPreferenceOrder = mLearnRecognitionPreference.getOrder();
        	learningCategory.removePreference(mLearnRecognitionPreference);
        }
        mClearRecognitionUserDictionaryPreference = (ClearRecognitionUserDictionaryDialogPreference)learningCategory.findPreference("pref_key_clear_learn_recognition");
        if(mClearRecognitionUserDictionaryPreference != null) {
        	// Listener registration happens once here, since this object is kept and re-added
        	// instead of being recreated.
        	mClearRecognitionUserDictionaryPreference.addListener(this);
        	mClearRecognitionUserDictionaryPreferenceOrder = mClearRecognitionUserDictionaryPreference.getOrder();
        	learningCategory.removePreference(mClearRecognitionUserDictionaryPreference);
        }

        PreferenceCategory userDictionaryCategory = (PreferenceCategory)findPreference("category_dictionary");
        mUserDictAddWordPreference = (UserDictionaryAddWordDialogPreference)userDictionaryCategory.findPreference("pref_key_add_user_word");
        // Unlike the entries around it, this one is used without a null check, so the XML must
        // define it.
        mUserDictAddWordPreference.addListener(this);
        mUserWordListPreference = (PreferenceScreen)userDictionaryCategory.findPreference("pref_key_user_word_list");
        
        mAddUserCharFormPreference = (PreferenceScreen)userDictionaryCategory.findPreference("pref_key_add_user_char_form");
        if(mAddUserCharFormPreference != null) {
        	mAddUserCharFormPreferenceOrder = mAddUserCharFormPreference.getOrder();
        	userDictionaryCategory.removePreference(mAddUserCharFormPreference);
        }
        
        mListUserCharFormPreference = (PreferenceScreen)userDictionaryCategory.findPreference("pref_key_user_char_form_list");
        if(mListUserCharFormPreference != null) {
        	mListUserCharFormPreferenceOrder = mListUserCharFormPreference.getOrder();
        	userDictionaryCategory.removePreference(mListUserCharFormPreference);
        }
        
        // The update-dictionaries entry is removed here and never added back.
        Preference updateLangPreferenceCategory = userDictionaryCategory.findPreference("pref_key_update_dictionaries");
        userDictionaryCategory.removePreference(updateLangPreferenceCategory);

        // ヘルプカテゴリの削除
        PreferenceCategory preferenceHelpCategory = (PreferenceCategory)this.findPreference("category_help");
        this.getPreferenceScreen().removePreference(preferenceHelpCategory);
        
        // テスト項目の削除
        Preference preferenceTestCategory = this.findPreference("pref_key_test_cate");
        this.getPreferenceScreen().removePreference(preferenceTestCategory);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onStart() {
    	super.onStart();

	    // Runs on every start so the screen reflects languages installed or chosen since it was
	    // last shown; onStop detached the conditional entries so they can be added back here.
	    updateLangSettings();      
	    
	    PreferenceScreen mainPrefrence = (PreferenceScreen)findPreference("mazec_preference_main");
	    
        // The fullscreen option is removed on each start whenever it is present.
        Preference fullCheckBox = mainPrefrence.findPreference("fullscreen_enabled");  
        
        if(fullCheckBox != null) {
        	mainPrefrence.removePreference(fullCheckBox);
        }
    }

    /**
     * Uses two levels of checks. isRecogLearnAvailable (some installed language supports
     * recognition learning) decides whether recognition entries are shown at all;
     * recogLearnAvailable (the selected input_language is available and supports it) decides
     * whether they are enabled. For example, with a supporting language installed but an
     * unsupported one selected, the entries appear greyed out.
     */
    public void updateLangSettings() {
        LangResouceManager lrm = LangResouceManager.getInstance(this);

        PreferenceScreen mainPrefrence = (PreferenceScreen)findPreference("mazec_preference_main");
        boolean supportWordspacingPreference = lrm.isLatinAvailable(true,false);
        if(supportWordspacingPreference && mWordspacingPreference != null) {
        	mainPrefrence.addPreference(mWordspacingPreference);
        	mWordspacingPreference.setOrder(mWordspacingPreferenceOrder);
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to MazecConfig.DEFAULT_LANG when no input language has been saved.
        String locale = prefs.getString("input_language", MazecConfig.DEFAULT_LANG);
        boolean userWordAvailable = false;
        boolean recogLearnAvailable = false;

        boolean isRecogLearnAvailable = MazecConfig.isRecognitionLearningAvailable(lrm.getAvailableLanguages(true, false));

        List<String> installedLanguages = lrm.getAvailableLanguages(true,false);
        boolean isRecogUserDictEnabled = MazecConfig.isRecognitionLearningAvailable(installedLanguages);
        boolean isUserWordEnabled = MazecConfig.isLearningWordAvailable(installedLanguages);
        
        // If the selected locale is not available, both learning flags stay false and the learning
        // entries are disabled.
        boolean availabledLang = lrm.isAvailable(locale,true,true);
        // 認識学習が使用できるか判定
        if(isRecogUserDictEnabled && availabledLang) {
        	recogLearnAvailable = MazecConfig.isRecognitionLearningAvailable(locale);
        }
        if(isUserWordEnabled && availabledLang) {
        	userWordAvailable = MazecConfig.isUserWordAvailable(locale);
        }
        
        PreferenceCategory learningPreferenceCategory  = (PreferenceCategory)this.findPreference("category_learning");
        
        // The conversion-learning entries are never detached, only enabled or disabled.
        mLearnWordPreference.setEnabled(userWordAvailable);
        mClearLearnDictionaryPreference.setEnabled(userWordAvailable);

        if(mLearnRecognitionPreference != null) {
        	if(isRecogLearnAvailable) {
        		// Added first, then given back its saved order.
        		learningPreferenceCategory.addPreference(mLearnRecognitionPreference);
        		mLearnRecognitionPreference.setOrder(mLearnRecognitionPreferenceOrder);
        		mLearnRecognitionPreference.setEnabled(recogLearnAvailable);
        	}
        }
        
        if(mClearRecognitionUserDictionaryPreference != null) {
        	if(isRecogLearnAvailable) {
        		learningPreferenceCategory.addPreference(mClearRecognitionUserDictionaryPreference);
        		mClearRecognitionUserDictionaryPreference.setOrder(mClearRecognitionUserDictionaryPreferenceOrder);
        		mClearRecognitionUserDictionaryPreference.setEnabled(recogLearnAvailable);
        	}
        }
        
        boolean isEnableUserWordDictionary = false;
        boolean isEnableUserWordList = false;
        
        PreferenceCategory userDictionaryPreferenceCategory  = (PreferenceCategory)this.findPreference("category_dictionary");

        // 登録できる単語の上限をユーザ辞書合計で2000に設定
        {
            if(userWordAvailable) {
                // A converter is created only to count user words and is destroyed right away. If
                // creation returns null, both flags stay false and both entries are disabled. With
                // 0 words, adding is enabled and the list is disabled; with 1999 words both are
                // enabled; with 2000, adding is disabled and the list is enabled.
                ConvertEngine userDictEngine = ConvertEngine.createConverter(this,locale);
                if(userDictEngine != null) {
                    final int userDictionarySize = userDictEngine.userWords().length;
                    isEnableUserWordDictionary = userDictionarySize < 2000;
                    if(userDictionarySize > 0) {
                    	isEnableUserWordList = true;
                    }
                    userDictEngine.destroy();
                }
            }
            
            if(mUserDictAddWordPreference != null) {
            	mUserDictAddWordPreference.setEnabled(isEnableUserWordDictionary);
            }
            if(mUserWordListPreference != null) {
            	mUserWordListPreference.setEnabled(isEnableUserWordList);
            	// Points the entry's intent at UserDictionaryActivity in this package.
            	mUserWordListPreference.getIntent().setClass(this, UserDictionaryActivity.class);
            }
        }

        if(mAddUserCharFormPreference != null) {
        	if(isRecogLearnAvailable) {
        		userDictionaryPreferenceCategory.addPreference(mAddUserCharFormPreference);
        		mAddUserCharFormPreference.setOrder(mAddUserCharFormPreferenceOrder);
        		mAddUserCharFormPreference.setEnabled(recogLearnAvailable);
        		mAddUserCharFormPreference.getIntent().setClass(this, RecognizeUserDictionaryAddCharFormActivity.class);
        	}
        }
        
        if(mListUserCharFormPreference != null) {
        	if(isRecogLearnAvailable) {
        		userDictionaryPreferenceCategory.addPreference(mListUserCharFormPreference);
	        	mListUserCharFormPreference.setOrder(mListUserCharFormPreferenceOrder);
	        	// Starts disabled; it is enabled later, and only if the dictionary reports learned
	        	// characters.
	        	mListUserCharFormPreference.setEnabled(false);
	        	mListUserCharFormPreference.getIntent().setClass(this, RecognizeUserDictionaryListActivity.class);
	        	if(recogLearnAvailable) {
	        		// The count result arrives through the receiver set up in
	        		// checkRecognitionUserDictionary.
	        		checkRecognitionUserDictionary(locale);
	        	}
        	}
        }
    }
    
    @Override
    protected void onStop() {
    	
    	// Detaches each conditional preference so that the next onStart can add them back from the
    	// same state.
    	PreferenceScreen mainPrefrence = (PreferenceScreen)findPreference("mazec_preference_main");
    	
        if(mWordspacingPreference != null) {
        	mainPrefrence.removePreference(mWordspacingPreference);
        }
        
    	PreferenceCategory learningPreferenceCategory  = (PreferenceCategory)this.findPreference("category_learning");

        if(mLearnRecognitionPreference != null) {
        	learningPreferenceCategory.removePreference(mLearnRecognitionPreference);
        }
        if(mClearRecognitionUserDictionaryPreference != null) {
        	learningPreferenceCategory.removePreference(mClearRecognitionUserDictionaryPreference);
        }

        PreferenceCategory dictPreferenceCategory  = (PreferenceCategory)this.findPreference("category_dictionary");
        if(mAddUserCharFormPreference != null) {
        	dictPreferenceCategory.removePreference(mAddUserCharFormPreference);
        }
        
        if(mListUserCharFormPreference != null) {
	        dictPreferenceCategory.removePreference(mListUserCharFormPreference);
        }

        // Disposed here; the next start opens a fresh dictionary when one is needed.
        if(mRecogUserDict != null) {
        	mRecogUserDict.dispose();
        	mRecogUserDict = null;
        }
    	
        super.onStop();
    }
    

	@Override
	public void initialLanguagesInstalled() {
    	// Stops listening to the language manager once the initial languages are in, then
    	// refreshes the screen.
    	LangResouceManager.getInstance(this).removeListener(this);
		updateLangSettings();
	}
    
	@Override
	public void languagesUpdated() {
		// Refreshes shown and enabled entries after the language set changes.
		updateLangSettings();
	}
	
	/**
	 * 認識学習のユーザ辞書のチェック
	 */
	private void checkRecognitionUserDictionary(String locale) {
		// An open dictionary is reused only for the same locale; a locale change disposes the old
		// one first.
		if(mRecogUserDict != null && !mRecogUserDict.getLanguage().equals(locale)) {
			mRecogUserDict.dispose();
			mRecogUserDict = null;
		}
		
		if(mRecogUserDict == null) {
			mRecogUserDict = RecognitionUserDictionary.create(locale, this);
			// The receiver is attached only when the dictionary is created, so reusing it does not
			// stack duplicate receivers.
			mRecogUserDict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
				@Override
				public void getLearnCharNumberResult(
						RecognitionUserDictionary sender, int impCount,
						int impLimit, int expCount, int expLimit) {
					
					// Enabled when either count is nonzero; for example impCount 0 and expCount 3
					// enable it, and both zero disable it. The limits are not used here.
					mListUserCharFormPreference.setEnabled(impCount > 0 || expCount > 0);
				}
			});
		}
		
		if(mRecogUserDict != null) {
			// Asks for the counts on every call; the answer is delivered to the receiver above.
			mRecogUserDict.getLearnCharNumber();
		}
	}
}
