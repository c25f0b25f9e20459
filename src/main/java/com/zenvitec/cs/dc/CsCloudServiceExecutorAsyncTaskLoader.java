/*
 * Runs one or more cloud-service executors on a loader background thread through a shared state
 * machine. The AutoLoginBehavior mode decides how warnings are handled. Constructors push the
 * first executor, and pushNextExecute adds more on top, so the executor pushed last runs first.
 * executeAsync is called by the base class's loadInBackground. It derives two flags from the mode
 * and the stored user type, then lets the state machine run its stack until it is empty.
 */
package com.zenvitec.cs.dc;

import android.content.Context;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

public class CsCloudServiceExecutorAsyncTaskLoader extends CsCloudServiceExecutorAsyncTaskLoaderBase {
	//!< 処理するべきExecutorを格納する
	CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();

	public enum AutoLoginBehavior {
		MODE_UNKNOWN,
		MODE_DO_NOT_USER_INTERACTION_IF_WARING,  //警告の場合もユーザへのインタラクションは行わない
		MODE_DO_USER_INTERACTION_IF_WARING,  //警告の場合／ユーザへのインタラクションを行う
		MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,  //警告の場合、登録されている場合だけ／ユーザへのインタラクションを行う
		MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE,  //警告の場合、登録されている場合だけ／ユーザへのインタラクションを行う
	};
	private AutoLoginBehavior userInteractionMode = AutoLoginBehavior.MODE_UNKNOWN;
	
	/**
	 * Takes a ready-made executor and passes null method and param to the base, so getMethod and
	 * getParam return null for loaders built this way.
	 */
	CsCloudServiceExecutorAsyncTaskLoader(Context context, ICsExecutor executor, final AutoLoginBehavior userInteractionMode, ICsCloudServiceExecutorCallBack callbackTask){
		super(context, null, null, callbackTask);

		this.userInteractionMode = userInteractionMode;
		
		stateMachine.pushExecutor(executor);
	}

	
	public CsCloudServiceExecutorAsyncTaskLoader(Context context, String aMethod,
			CsParamBaseAbstract aCsParam, final AutoLoginBehavior userInteractionMode, ICsCloudServiceExecutorCallBack callbackTask) {
		super(context, aMethod, aCsParam, callbackTask);

		CsCloudServiceExecutor cloudServiceExecutor = new CsCloudServiceExecutor(getMethod(), getParam());

		this.userInteractionMode = userInteractionMode;
		
		stateMachine.pushExecutor(cloudServiceExecutor);
	}

	/**
	 * The new executor goes on top of the stack, so it runs before any executor already queued.
	 * When it finishes, the executor beneath it is told through onSuccessSubExecutor,
	 * onFailedSubExecutor or onCancelSubExecutor.
	 */
	void pushNextExecute(String aMethod, CsParamBaseAbstract aCsParam) {
		CsCloudServiceExecutor nextCloudServiceExecutor = new CsCloudServiceExecutor(aMethod, aCsParam);

		stateMachine.pushExecutor(nextCloudServiceExecutor);

	}

	/**
	 * 状態を管理しながら、必要に応じてUIスレッドのSubExecutor(ダイアログ処理など)を呼ぶ
	 */
	@Override
	protected CsResponseBaseAbstract executeAsync() {
		synchronized(stateMachine){
			
			// The result is false when the mode is MODE_DO_NOT_USER_INTERACTION_IF_WARING, or when
			// the stored user type is 1 and the mode is one of the two WHEN_REGISTERD modes. It is
			// true otherwise, including MODE_UNKNOWN; for example, user type 4 with
			// MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD gives true.
			boolean doUserInteractionWithWarnings = !((CsDCUserInfoSettings
					.getInstanceFromSystemSettings().getUserInfo().userType == 1) &&
					(userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD || 
							userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE) ||
					userInteractionMode == AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING);

			// Only the ROTATE_CLOSE mode sets this; the state machine hands it to every login
			// dialog executor it pushes.
			boolean notRecovery = userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE;
			
			// Repeats the flag logic of the state machine's executeWithState(int,
			// AutoLoginBehavior) overload, reading the user type from settings here instead.
			return stateMachine.executeWithState(doUserInteractionWithWarnings, notRecovery);
		
		}
		
	}


	

}
