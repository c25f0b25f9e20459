/*
 * Invisible relay activity that forwards a string to another app's activity registered for
 * MUSH_ACTION and MUSH_CATEGORY, then hands the returned string to the running MazecIms and
 * finishes.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

/**
 * MUSH呼び出し用
 */
public class MushProxyActivity extends Activity {

	public static final String MUSH_ACTION =
		"com.adamrocker.android.simeji.ACTION_INTERCEPT";
	public static final String MUSH_CATEGORY =
		"com.adamrocker.android.simeji.REPLACE";
	public static final int RESULT_CODE = 0;
	public static final String REPLACE_KEY = "replace_key";

	/**
	 * Returns true when at least one activity matches the action and category. MATCH_DEFAULT_ONLY
	 * limits the query to activities that accept the default category.
	 */
	public static boolean hasMushIntents(Context context) {
		Intent i = new Intent();
		i.setAction(MUSH_ACTION);
		i.addCategory(MUSH_CATEGORY);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> ri = pm.queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
		return ri.size() > 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The activity is hidden, so the user only sees the target app.
	    setVisible(false);
		String mazecString =
			this.getIntent().getStringExtra(REPLACE_KEY);
		Intent startMushIntent = new Intent();
		startMushIntent.setAction(MUSH_ACTION);
		startMushIntent.addCategory(MUSH_CATEGORY);
		startMushIntent.putExtra(REPLACE_KEY, mazecString);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> ri = pm.queryIntentActivities(startMushIntent,PackageManager.MATCH_DEFAULT_ONLY);
		// Starts the target only when something resolves. RESULT_CODE is used as the request code
		// so onActivityResult can recognise the reply.
		if( ri.size() > 0) {
			startActivityForResult(startMushIntent, RESULT_CODE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Stays the empty string when the request code differs or the result is not RESULT_OK, so
		// the input method then receives "".
		String str = "";
		if((requestCode == RESULT_CODE)
		&&
		(resultCode == RESULT_OK)
		){
			str = data.getStringExtra(REPLACE_KEY);
		}
		MazecIms ims = MazecIms.getInstance();
		// MazecIms.getInstance() may return null, and the result is then dropped. finish() still
		// runs either way.
		if( ims != null ) {
			ims.setMushResult(str);
		}
		finish();
	}
	
}
