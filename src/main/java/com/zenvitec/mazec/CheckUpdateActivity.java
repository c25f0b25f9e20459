/*
 * Shows a title-less activity that runs a dictionary update check and closes itself when the check
 * reports completion or when the screen is touched. The two static starters launch it in a new
 * task with a boolean extra, and onCreate reads that extra to choose between the user-initiated
 * check and the startup check. The activity is registered with the task manager singleton while
 * the check runs and unregistered before it finishes.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

public class CheckUpdateActivity extends FragmentActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		CmTaskManager.initialize();
		CmTaskManager.getInstance().setActivity( this );
		
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		// A missing extra defaults to true, so a launch without it is treated as a user operation.
		boolean isUserOperation =  getIntent().getBooleanExtra( "com.zenvitec.mazecshowmsg", true );

		NtDownloadManagerForMazecDic.OnFinishedListener listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
			@Override
			public void onFinish( boolean isUpdated ) {
				// Re-initializing the task manager and clearing its activity drops its reference
				// to this instance before finish is called.
				CmTaskManager.initialize();
				CmTaskManager.getInstance().setActivity( null );
				finish();
			}
		};

		if ( isUserOperation ) {
			new NtDownloadManagerForMazecDic( this ).dictionaryUpdateCheckOnUserOperation( listener );
		} else {
			new NtDownloadManagerForMazecDic( this ).dictionaryUpdateCheckOnStartup( listener );
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// Any touch closes the activity, even while the check is still running, and the event is
		// reported as not consumed.
		finish();
		return false;
	}

	public static void startActivityForUserOperation( Context context ) {
		Intent intent = new Intent( context, CheckUpdateActivity.class );
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as a
		// service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra( "com.zenvitec.mazecshowmsg", true );
		context.startActivity( intent );
	}

	public static void startActivityForStartUp( Context context ) {
		Intent intent = new Intent( context, CheckUpdateActivity.class );
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra( "com.zenvitec.mazecshowmsg", false );
		context.startActivity(intent);
	}
	
}
