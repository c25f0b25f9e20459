/*
 * Screen that offers a cabinet user an entry button and a login button, and hands the choice back
 * to a callback object that arrives in the launching intent as a serializable extra. Each choice
 * finishes the activity first. It then calls the matching callback method with this activity, and
 * then the callback's destroy method. The on-screen back button and the hardware back key both go
 * through the cancel path. A question button opens a help page when the system state allows it, or
 * an offline notice otherwise. The activity registers with the current-activity manager on create
 * and resume, and unregisters on pause.
 */
package com.zenvitec.ui.cabinet.user;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.cabinet.user.UserViewActivityTaskCallBack;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

public class UserViewActivity extends AppCompatActivity
{
	public static String Key_SerializableObject = "serializablebject";

	UserViewActivityTaskCallBack m_callback;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        NtStartup.initialize(this);
        this.activity = this;
		// Null when the intent has no such extra; the entry, login and back buttons then do
		// nothing.
		m_callback = (UserViewActivityTaskCallBack) getIntent().getSerializableExtra(Key_SerializableObject);

		self = this;

		this.setContentView(R.layout.activity_cabinet_user);
		UiButton btnEntry = (UiButton) findViewById(R.id.button_user_entry);
		btnEntry.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_callback != null)
				{
					// The activity is finished before the callback runs, so the callback receives
					// an activity that is already finishing.
					self.finish();
		            m_callback.OnClickEntryUserButton_UserViewActivityTaskCallBack(activity);
					m_callback.OnDestroy_UserViewActivityTaskCallBack();
				}
			}
		});

		UiButton btnLogin = (UiButton) findViewById(R.id.button_user_login);
		btnLogin.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_callback != null)
				{
					self.finish();
		            m_callback.OnClickLoginUserButton_UserViewActivityTaskCallBack(activity);
					m_callback.OnDestroy_UserViewActivityTaskCallBack();
				}
			}
		});

		{
			UiButton btnClose = (UiButton) findViewById(R.id.button_back);
			btnClose.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Unlike the hardware back key, this button does nothing at all when there is
					// no callback.
					if (m_callback != null)
					{
						self.handleOnCancelClose();
					}
				}
			});
		}
		// ? ボタン
		{
			ImageButton btnQuest = (ImageButton)findViewById(R.id.button_question);
			btnQuest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Passes the key of the help link and the title to show for either the page or
					// the offline notice.
					jumpURL("about_cabinet", R.string.Cabinet_User_Main_Whats);
				}
			});
		}

		//現在のアクティビティを登録
        UiCurrentActivityManager.getInstance().registerActivity(this);
	}

    protected void onResume()
    {
        super.onResume();

        //現在のアクティビティを登録
        UiCurrentActivityManager.getInstance().registerActivity(this);
    }

	protected void onPause()
	{
		super.onPause();

		// Dialogs are dismissed only when the activity is really closing, so they survive an
		// ordinary pause.
		if( isFinishing() )
		{
			UiDialog.dismissAllDialogs();
		}

		//現在のアクティビティの登録を解除
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    // Handle Key down event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
		{
            case KeyEvent.KEYCODE_BACK:
            {
            	// Always consumes the back key and finishes, even when there is no callback to
            	// notify.
            	self.handleOnCancelClose();
            	return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // Closes UserViewActivity.
    private void handleOnCancelClose()
	{
    	// Finishing happens before the callback is notified, matching the entry and login paths.
    	self.finish();

    	if (m_callback != null)
		{
            m_callback.OnClickCancelButton_UserViewActivityTaskCallBack(activity);
			m_callback.OnDestroy_UserViewActivityTaskCallBack();
		}
    }

    private void jumpURL(String key, int titleID) {
		// Display link to support page.
		if( getFragmentManager().findFragmentByTag("DigitalCabinet_Question") != null){
			return;
		}
		// Any state other than 3 takes the online branch; state 3 shows the offline message
		// instead.
		if (NtSysInfoManager.GetState() != 3) {// Online
			String notifyUrl =  NtSysInfoManager.GetStringData(key);
			// A null or empty link shows nothing at all.
			if( notifyUrl != null && notifyUrl.length() > 0 ) {
				PreviewView preview = new PreviewView();
				preview.setHeaderButton(false);
				preview.setTitle(titleID);
				preview.setUrl(notifyUrl);
				preview.show(getSupportFragmentManager(),"DigitalCabinet_Question");
			}
		}else{
			//----------------------------
			// Display the offline message.
			//----------------------------
			AlertDialog.Builder builder = CmUtils.createAlertDialog( activity);
			Resources res = getResources();
			builder.setTitle(res.getString(titleID));
			builder.setMessage(res.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
			builder.setPositiveButton(res.getString(R.string.Msg_OK), null);
			UiAlertDialog alert = new UiAlertDialog(builder);
			alert.show(getSupportFragmentManager(),"DigitalCabinet_Question");
		}
    }

    /**
     * Same object as this; assigned in onCreate so the anonymous listeners can reach the
     * activity's own methods.
     */
    private UserViewActivity 		self;

	/**
	 * Set to this in onCreate and passed to every callback method and to the offline dialog
	 * builder.
	 */
	private FragmentActivity activity;
}
