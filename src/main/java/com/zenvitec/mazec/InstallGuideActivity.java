/*
 * Shows the input method's setup guide screen. Its buttons open the system input-method settings,
 * the app's own preference screen and two support web pages, and an import row offers to copy data
 * from other installed packages. Each import button is shown only when its source package is
 * installed (the first two also need a premium build), and it starts disabled.
 * initialLanguagesInstalled enables all three once any purchased, installed language supports user
 * words. A click runs importDataFrom, which builds one DataImporter at a time, disables the
 * buttons while it runs and re-enables them when the importer reports its final event.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.purchase.util.CmTaskManager;

import java.util.List;

/**
 * Implements the language manager's listener so the check run at the end of onCreate can also be
 * triggered by the manager after its initial language setup.
 */
public class InstallGuideActivity extends Activity implements LangResouceManager.Listener {
	
	TextView mBtnImportFromBeta;
	TextView mBtnImportFromTrial;
	TextView mBtnImportFrom7notes;

	private static final String WEBSITE_URI = "https://www.vendor.example/support/";
	private static final String TWITTER_URI  = "http://www.twitter.com/example_account/";
	private static final String GLOBAL_SUPPORT_URI = "https://getsatisfaction.com/example_product";
	
	/**
	 * Non-null only while an import runs; it acts as the busy flag that importDataFrom checks and
	 * the final status event clears.
	 */
	DataImporter mDataImporter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens, even though the layout holds an
		// input field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(RHelper.getResource("layout.install_guide_main"));

		EditText editText = (EditText) findViewById(RHelper.getResource("id.input_form"));

		// Requesting focus on touch lets the field take focus despite the hidden-keyboard mode;
		// returning false leaves the touch unconsumed, so the EditText still handles it normally.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus();
				
				return false;
			}
		});

		View configurationButton = findViewById(RHelper.getResource("id.to_lang_setting_button"));
		configurationButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the system screen where input methods are enabled and chosen.
				Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(intent);
			}
		});	

		View settingsButton = findViewById(RHelper.getResource("id.to_mazec_setting_button"));
		// The null checks here and for the support buttons let layouts without these views still
		// load.
		if (settingsButton != null) {
			settingsButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					showSettings();
				}
			});
		}
		
		boolean importBetaApps = false;
		boolean importTrialApps = false;
		boolean import7notes = false;

		// "インポート"行
		mBtnImportFromBeta = (TextView) findViewById(RHelper.getResource("id.button_import_from_beta"));
		// Beta and trial imports are offered only in the premium build; otherwise the button is
		// hidden.
		if (BuildConfig.PRODUCT_TYPE==BuildOption.ProductType.PREMIUM && isInstalledPackage("com.zenvitec.mazecbeta")) {
			// Passing false attaches the click handler but leaves the button disabled until a
			// language with user words is found.
			setupImportButtton(mBtnImportFromBeta, "com.zenvitec.mazecbeta", false);
			importBetaApps = true;
		}
		else{
			mBtnImportFromBeta.setVisibility(View.GONE);
		}
		mBtnImportFromTrial = (TextView) findViewById(RHelper.getResource("id.button_import_from_trial"));
		if (BuildConfig.PRODUCT_TYPE==BuildOption.ProductType.PREMIUM && isInstalledPackage("com.zenvitec.mazectrial")) {
			setupImportButtton(mBtnImportFromTrial, "com.zenvitec.mazectrial", false);
			importTrialApps = true;
		}
		else{
			mBtnImportFromTrial.setVisibility(View.GONE);
		}
		mBtnImportFrom7notes = (TextView) findViewById(RHelper.getResource("id.button_import_from_7notes"));
		if (isInstalledPackage("com.velrelor.sevennotesproduct")) {
			setupImportButtton(mBtnImportFrom7notes, "com.velrelor.sevennotesproduct", false);
			import7notes = true;
		}
		else{
			mBtnImportFrom7notes.setVisibility(View.GONE);
		}
		
		// When none of the three sources is offered, the whole import row is hidden.
		if(!importBetaApps && !importTrialApps && !import7notes)
		{
			hideView("id.import_line");
		}
		// Languages already installed enable the import buttons now.
		initialLanguagesInstalled();

		// "サポート"行
		View websiteButton = findViewById(RHelper.getResource("id.website_button"));
		if (websiteButton != null) {
			websiteButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URI));
					startActivity(intent);
				}
			});
		}
		View twitterButton = findViewById(RHelper.getResource("id.twitter_button"));
		if (twitterButton != null) {
			twitterButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URI));
					startActivity(intent);
				}
			});
		}
		// The global support row is always hidden on this screen.
		hideView("id.global_support_line");
		hideView("id.global_support_message");
		hideView("id.global_support_button");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Resolves the id name through RHelper and silently skips ids that have no view in the current
	 * layout.
	 */
	private void hideView(String id) {
		View view = findViewById(RHelper.getResource(id));
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * A NameNotFoundException from the package manager means not installed; an empty name returns
	 * false without a query.
	 */
	private boolean isInstalledPackage(String appPackageName) {
		if (appPackageName.length() > 0) {
			try {
				getPackageManager().getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			return true;
		}
		return false;
	}

	private void setupImportButtton(TextView button, final String packageName, boolean enabled) {
		button.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				importDataFrom(packageName);
			}
		});
		button.setEnabled(enabled);
	}

	protected void importDataFrom(String packageName) {
		// The lock together with the null check makes a click during a running import do nothing.
		synchronized(this){
			if(mDataImporter == null) {
				CmTaskManager.initialize();

				// If the source package's context cannot be created, no button is disabled and
				// mDataImporter stays null, so the user can click again.
				Context context = this.getPackageContext(packageName);
				if(context != null) {
					// All three buttons are disabled, not just the clicked one, so only one import
					// can start.
					mBtnImportFromBeta.setEnabled(false);
					mBtnImportFromTrial.setEnabled(false);
					mBtnImportFrom7notes.setEnabled(false);

					mDataImporter = new DataImporter(context, this, new DataImporter.StatusListener() {

						@Override
						public void statusChanged(int event, int status) {
							// Zero means no toast, so event codes not listed below are ignored.
							int msgRes = 0;
							switch(event){
							case 0:		// import started
								msgRes = RHelper.getResource("string.import_start");
								break;
								
							case 10:	// preference import started
								msgRes = RHelper.getResource("string.import_preference_start");
								break;
							case 11:	// preference import finished
								// For finished events, status 0 means success and any other value
								// selects the failure text.
								msgRes = RHelper.getResource(status==0 ? "string.import_preference_finished" : "string.import_preference_failed");
								break;

							case 20:	// user dictionary import started
								msgRes = RHelper.getResource("string.import_user_dict_start");
								break;
							case 21:	// user dictionary import finished
								msgRes = RHelper.getResource(status==0 ? "string.import_user_dict_finished" : "string.import_user_dict_failed");
								break;

							case 200:	// user words import started
								msgRes = RHelper.getResource("string.import_user_words_start");
								break;
							case 201:	// user words import finished
								// Status -202 is shown as a partial success; any other non-zero
								// status, for example 5, shows the failure text.
								if (status==0) {
									msgRes = RHelper.getResource("string.import_user_words_finished");
								}
								else if (status==-202) {
									msgRes = RHelper.getResource("string.import_user_words_partially");
								}
								else {
									msgRes = RHelper.getResource("string.import_user_words_failed");
								}
								break;
							case 1000:	// whole import finished
								msgRes = RHelper.getResource("string.import_finished");
								// Restores the buttons and clears mDataImporter so a later click
								// can start a new import; the null check skips this if the field
								// is already cleared.
								if(mDataImporter != null) {
									mBtnImportFromBeta.setEnabled(true);
									mBtnImportFromTrial.setEnabled(true);
									mBtnImportFrom7notes.setEnabled(true);

									mDataImporter = null;
								}
								break;
							case 210:	// learned words import started
								msgRes = RHelper.getResource("string.import_lean_words_start");
								break;
							case 211:	// learned words import finished
								msgRes = RHelper.getResource(status==0 ? "string.import_lean_words_finished" : "string.import_learn_words_failed");
								break;
							}
							if(msgRes != 0){
								Toast.makeText(InstallGuideActivity.this, InstallGuideActivity.this.getString(msgRes), Toast.LENGTH_LONG).show();
							}
						}						
					});
					// mDataImporter is assigned before start so the final event's null check finds
					// it and resets the buttons.
					mDataImporter.start();
				}
			}
		}
	}

	private Context getPackageContext(String packageName) {
		Context context = null;

		try{
			// CONTEXT_IGNORE_SECURITY allows a context for another package; a missing package
			// returns null, which importDataFrom treats as nothing to import.
			context = this.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		}catch(PackageManager.NameNotFoundException ex){
			context = null;
		}
		return context;
	}
	
	public boolean isActivated()
	{
		// Every product type except the trial counts as activated.
		return BuildConfig.PRODUCT_TYPE != BuildOption.ProductType.TRIAL;
	}
	

	private void showSettings() {
		Intent intent = new Intent();

		intent.setClass(this, MazecPreferenceActivity.class);
		// Combined with SINGLE_TOP, CLEAR_TOP reuses an existing preference activity at the top of
		// its task instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
	}	
	
	@Override
	public void initialLanguagesInstalled() {
		LangResouceManager mgr = LangResouceManager.getInstance(this);
		// Only languages that are both purchased and installed are checked; the first one with
		// user words available enables all three buttons, including any that are hidden.
		List<String> langlList = mgr.getAvailableLanguages(true, true);
		for(String lang: langlList) {
			if(MazecConfig.isUserWordAvailable(lang)) {
				mBtnImportFromBeta.setEnabled(true);
				mBtnImportFromTrial.setEnabled(true);
				mBtnImportFrom7notes.setEnabled(true);
				break;
			}
		}
		// Called as a listener, it removes itself, so it runs at most once per registration.
		mgr.removeListener(this);
	}
}
