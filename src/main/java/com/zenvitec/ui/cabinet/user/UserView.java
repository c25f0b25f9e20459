/*
 * Fragment showing the cabinet user screen with new-entry, login, back and help buttons. Actions
 * go to a UserViewTaskCallBack taken from the arguments. Entry, login and back remove the
 * fragment, report their own action, then call OnDestroy. A back-stack listener on the current
 * activity's fragment manager detects when a fragment with this tag disappears by other means and
 * reports cancel. finish unregisters that listener before removing the fragment, so a
 * button-driven close is not also reported as a cancel.
 */
package com.zenvitec.ui.cabinet.user;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.UserViewTaskCallBack;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;

public class UserView extends Fragment {
	/**
	 * Set only in onCreate. While it is null, the entry, login and back buttons do nothing.
	 */
	UserViewTaskCallBack m_callback = null;
	public static String Key_UserViewTaskCallBack = "userviewtaskcallback";
	public static final String TAG_USERVIEW = "UserView";
	FragmentManager.OnBackStackChangedListener m_listener = null;

	// 画面構築
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_cabinet_user, null);
		
		// 新規処理
		UiButton btn = (UiButton) rootView.findViewById(R.id.button_user_entry);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_callback != null)
				{
					// finish runs first, so the back-stack listener is gone before removal and
					// only the entry callbacks fire.
					finish(true);
					m_callback.OnClickEntryUserButton_UserViewTaskCallBack();
					m_callback.OnDestroy_UserViewTaskCallBack();
				}
			}
		});
		
		// ログイン
		btn = (UiButton)rootView.findViewById(R.id.button_user_login);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_callback != null)
				{
					finish(true);
					m_callback.OnClickLoginUserButton_UserViewTaskCallBack();
					m_callback.OnDestroy_UserViewTaskCallBack();
				}
			}
		});

		btn = (UiButton)rootView.findViewById(R.id.button_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_callback != null) {
                	// Back removes the fragment, then reports cancel and destroy.
                	handleOnCancelClose(true);
                }
            }
        });

        ImageButton iBtn = (ImageButton) rootView.findViewById(R.id.button_question);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpURL("about_cabinet", R.string.Cabinet_User_Main_Whats);
            }
        });

		// Consumes every touch, so taps do not reach the views beneath this screen.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return true;
            }      
        });

		// A listener left by an earlier onCreateView is dropped, so only one stays registered.
		if(m_listener != null)
		{
			UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().removeOnBackStackChangedListener(m_listener);
			m_listener = null;
		}
		m_listener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Runs on any back-stack change but reports cancel only once no fragment with this
                // tag exists. It passes false because the fragment is already gone.
                if (UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().findFragmentByTag(getTag()) == null) {
                	handleOnCancelClose(false);
                }
            }
		};
		UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().addOnBackStackChangedListener(m_listener);
		
		return rootView;
	}

	// 構築準備
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getArguments();
		// Requires arguments holding the callback under Key_UserViewTaskCallBack, because
		// getArguments is used without a null check.
		m_callback = (UserViewTaskCallBack)bundle.getSerializable(Key_UserViewTaskCallBack);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle onSaveInstanceState)
	{
		super.onSaveInstanceState(onSaveInstanceState);
	}
	
	private void handleOnCancelClose(boolean bIsFinish) {
		finish(bIsFinish);
		if (m_callback != null) {
			m_callback.OnClickCancelButton_UserViewTaskCallBack();
			m_callback.OnDestroy_UserViewTaskCallBack();
		}
	}
	
	private void finish(boolean bIsFinish)
	{
		// Unregistering first keeps the back-stack listener from reacting to this fragment's own
		// removal.
		if(m_listener != null)
		{
			UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().removeOnBackStackChangedListener(m_listener);
			m_listener = null;
		}
		if (bIsFinish) {
			UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

 	private void jumpURL(String key, int titleId) {

		// Only one help dialog under this tag is shown at a time.
		String tag = "DigitalCabinet_Question";
		Fragment prev = getFragmentManager().findFragmentByTag(tag);
		// 既に表示中なら何もしない
		if (prev != null) {
			return;
		}

		// 状態 3 の場合はオフライン表示
		if (NtSysInfoManager.GetState() == 3) {
			
			// The alert is built with the application context from CmUtils.
			AlertDialog.Builder builder = CmUtils.createAlertDialog(CmUtils.getApplicationContext());
			Resources rsrcAnytimeNotify = getResources();
			builder.setTitle(rsrcAnytimeNotify.getString(titleId));
			builder.setMessage(rsrcAnytimeNotify.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
			builder.setPositiveButton(rsrcAnytimeNotify.getString(R.string.Msg_OK), null);
			builder.setCancelable(true);

			UiAlertDialog dlg = new UiAlertDialog(builder);
			dlg.show(getFragmentManager(), tag);
			
			return;
		}
		
		// The page is looked up by key, and a missing or empty value shows nothing.
		String pageName = NtSysInfoManager.GetStringData(key);
		
		if (pageName == null || pageName.length() <= 0) {
			return;
		}
		
		final PreviewView jumpView = new PreviewView();
		jumpView.setHeaderButton(false);
		jumpView.setTitle(titleId);
		jumpView.setUrl(pageName);
		jumpView.show(getFragmentManager(), tag);
	}
 	
}
