/*
 * Drives a stack of ICsExecutor objects. Each loop runs the top executor, then afterProcess reads
 * that executor's response code. It either pops the executor and reports success, failure or
 * cancel to the executor now on top, or it pushes a follow-up that runs next, such as auto login,
 * a login, register or EULA dialog, re-login, register or password reset. User info from system
 * settings decides between automatic login and dialogs. pushExecutor and clear synchronize on the
 * instance, but executeWithState does not, so callers lock on the machine themselves, as the
 * loader does.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import java.util.Stack;

/**
 * 状態管理機械。
 * 実行するべき処理をスタックに積み、直近の結果を見て次回実行するべき処理をスタックに追加しながら実行を続ける。
 */
public class CsCloudServiceStateMachine {
	//!< 処理するべきExecutorを格納する
	private Stack<ICsExecutor> executeMethodStack = new Stack<ICsExecutor>();
	
	/**
	 * The stack is last-in first-out, so the executor pushed most recently runs next.
	 */
	public synchronized void pushExecutor(ICsExecutor executor){
		executeMethodStack.push(executor);
	}

	
	
	
	/**
	 * スタックに積まれたExecutorをすべて削除します。
	 * 
	 */
	public synchronized void clear(){

		executeMethodStack.clear();

	}
	
	/**
	 * データセンタアクセスを実行する
	 * 
	 * @return 返値を返却します。
	 */
	public CsResponseBaseAbstract executeWithState(final int userType, final AutoLoginBehavior userInteractionMode) {
		
		
		// The result is false when the mode forbids interaction, or when the user type is 1 with a
		// WHEN_REGISTERD mode; it is true otherwise.
		boolean doUserInteractionWithWarnings = !((userType == 1) &&
        		(userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD || 
        				userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE) ||
        				userInteractionMode == AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING);
		
        
		boolean notRecovery = userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE;
        
		return executeWithState(doUserInteractionWithWarnings, notRecovery);
	}
	/**
	 * データセンタアクセスを実行する
	 * 
	 * @return 返値を返却します。最後に実行されたExecutorの実行結果。
	 */
	public CsResponseBaseAbstract executeWithState(final boolean doUserInteractionWithAlart, boolean notRecovery){
		// Stays null when the stack is already empty at the start.
		CsResponseBaseAbstract result = null;
		
		//stack内のexecutorがすべて無くなるか、エラーが置きて処理が中断されるまで繰り返す
		while(!executeMethodStack.empty()){
			// The top executor is peeked, not popped, so it stays until afterProcess decides what
			// to do. Example: a request returns NOT_LOGIN_EXCEPTION for a type 4 user, and auto
			// login is pushed and run. On NO_ERROR the auto login is popped and the request gets
			// onSuccessSubExecutor, then runs again on the next pass.
			ICsExecutor executor = executeMethodStack.peek();

			
			try {
				executor.executeSync();
				// Overwritten on every pass, so the method returns the response of whichever
				// executor ran last.
				result = executor.getResponseState();
				
				//直近の操作の結果を見て、状態を決定、次回実行時に行う命令をexetuteMethodStackに格納
				afterProcess(executor, doUserInteractionWithAlart, notRecovery);
				
				
				
			} catch (Exception e) {
				// On an exception the executor's response is not read, all pending executors are
				// dropped, and the result from the last completed pass, or null, is returned.
				CmLog.error(e);
				//executeMethodStackに問題がある可能性があるので削除
				executeMethodStack.removeAllElements();
				break;

			}
		}
		
		return result;
	}
	
	
	
	/**
	 * 直近の処理結果を見て次の処理をスタックに追積
	 * @param endExecutor
	 * @param doUserInteractionWithAlart trueの場合エラー時にユーザへ対話的な処理を行う、falseの場合エラーを無視して処理を続行する。
	 */
	private void afterProcess(ICsExecutor endExecutor, final boolean doUserInteractionWithAlart, boolean notRecovery){
		
		// Reads the response of the executor that has just run, which is still on top of the
		// stack.
		CsResponseBaseAbstract response = endExecutor.getResponseState();
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		int errorCode;
		if(response != null){
			errorCode = response.errorCode;
			// A locked response is handled as success and takes the NO_ERROR path.
			if(errorCode == CsCloudServiceErrorCode.ALREADY_LOCKED_EXCEPTION){
				errorCode = CsCloudServiceErrorCode.NO_ERROR;
			}
		}else{
			// A missing response counts as DMS_EXCEPTION, which has no own case and ends in the
			// failure path.
			errorCode = CsCloudServiceErrorCode.DMS_EXCEPTION;
		}
		
		switch (errorCode) {
		case CsCloudServiceErrorCode.NO_ERROR:{
			// The finished executor is popped; the one beneath stays on the stack, is notified,
			// and is run again on the next pass.
			ICsExecutor executor = executeMethodStack.pop();
			if(executeMethodStack.size()>0){
				ICsExecutor executor2 = executeMethodStack.peek();
				if(executor2!=null)
					executor2.onSuccessSubExecutor(executor);
			}
			break;
		}
				
			
		case CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION:{
			//アカウント作成済みの場合
			if((userInfo.alreadyLogined || userInfo.autologin) && userInfo.userType == 4){
				CsAutoLoginExecutor csAutoLoginExecutor = new CsAutoLoginExecutor();
				csAutoLoginExecutor.coLoginId = userInfo.coLoginId;
				csAutoLoginExecutor.loginName = userInfo.loginName;
				csAutoLoginExecutor.email = userInfo.email;
				// The password that last logged in successfully is preferred over the stored one;
				// the same applies to qwd.
				csAutoLoginExecutor.password = userInfo.loginedPassword != null?
						userInfo.loginedPassword : userInfo.password;
                                                
                csAutoLoginExecutor.qwd = userInfo.loginedQwd != null?
                userInfo.loginedQwd : userInfo.qwd;
						
				csAutoLoginExecutor.userId = userInfo.userId;
				csAutoLoginExecutor.doAutoLogin = userInfo.autologin;
				
				executeMethodStack.push(csAutoLoginExecutor);
			}
			
			//その他の場合
			else{
				//ユーザへの対話を行わない場合は失敗として通知する
				if(!doUserInteractionWithAlart){
					// Without user interaction the request is popped and reported as failed to the
					// executor beneath it.
					ICsExecutor executor = executeMethodStack.pop();
					if(executeMethodStack.size()>0){
						ICsExecutor executor2 = executeMethodStack.peek();
						if(executor2!=null)
							executor2.onFailedSubExecutor(executor);
					}
					break;
				}
				
				if(userInfo.userType == 1){
					CsShowLoginDialogExecutor loginDialog = CsShowLoginDialogExecutor.getInstance();
					// The dialog is a shared instance, so notRecovery is set again each time it is
					// pushed.
					loginDialog.setNotRecovery(notRecovery);
					executeMethodStack.push(loginDialog);
				}
				else{
					CsShowLoginDialogExecutor loginDialog = CsShowLoginDialogExecutor.getInstance();
					loginDialog.setNotRecovery(notRecovery);
					executeMethodStack.push(loginDialog);
				}
			}
			
			
			
			
			
			
			break;
		}
		
		case CsCloudServiceErrorCode.FAILED_TO_LOGIN_AUTO:{
			//ユーザへの対話を行わない場合は失敗として通知する
			if(!doUserInteractionWithAlart){
				ICsExecutor executor = executeMethodStack.pop();
				if(executeMethodStack.size()>0){
					ICsExecutor executor2 = executeMethodStack.peek();
					if(executor2!=null)
						executor2.onFailedSubExecutor(executor);
				}
				break;
			}
			
			// The failed auto-login executor is popped and replaced by the login dialog, so the
			// original request beneath it waits for the dialog.
			executeMethodStack.pop();
			
			CsShowLoginDialogExecutor loginDialog = CsShowLoginDialogExecutor.getInstance();
			loginDialog.setNotRecovery(notRecovery);
			executeMethodStack.push(loginDialog);
			break;
		}
		
		case CsCloudServiceErrorCode.TODO_SHOW_LOGINDIALOG:{
			// The current executor stays on the stack with the login dialog above it.
			CsShowLoginDialogExecutor loginDialog = CsShowLoginDialogExecutor.getInstance();
			loginDialog.setNotRecovery(notRecovery);
			executeMethodStack.push(loginDialog);
			break;
		}
		
		case CsCloudServiceErrorCode.TODO_RESET_PASSWORD:{
			CsShowLoginDialogExecutor loginDialogExecutor = (CsShowLoginDialogExecutor) endExecutor;
			CsResetPasswordExecutor resetPasswordExecutor = new CsResetPasswordExecutor();
			resetPasswordExecutor.email = loginDialogExecutor.email;
			executeMethodStack.push(resetPasswordExecutor);
			break;
		}
		case CsCloudServiceErrorCode.TODO_AGREE_EULA:{
			CsAgreeEULAExecutor agreeEULAExecutor = new CsAgreeEULAExecutor();
			// The EULA version to agree to is taken from the response of the executor that asked
			// for it.
			agreeEULAExecutor.eulaAgreeVersion = response.requiredEULAVersion;
			executeMethodStack.push(agreeEULAExecutor);
			
			break;
		}
		case CsCloudServiceErrorCode.REQUIRED_EULA:{
			//ユーザへの対話を行わない場合は失敗として通知する
			if(!doUserInteractionWithAlart){
				ICsExecutor executor = executeMethodStack.pop();
				if(executeMethodStack.size()>0){
					ICsExecutor executor2 = executeMethodStack.peek();
					if(executor2!=null)
						executor2.onFailedSubExecutor(executor);
				}
				break;
			}
			
			// Shared dialog instance; the required version is set on it before each push.
			CsShowRequiredEulaDialogExecutor eulaDialogExecutor = CsShowRequiredEulaDialogExecutor.getInstance();
			
			eulaDialogExecutor.requiredEulaVersion = response.requiredEULAVersion;
			
			executeMethodStack.push(eulaDialogExecutor);
			break;
		}
		case CsCloudServiceErrorCode.ALREADY_LOCKED_EXCEPTION:{
			//ユーザへの対話を行わない場合はキャンセルとして通知する
			if(!doUserInteractionWithAlart){
				ICsExecutor executor = executeMethodStack.pop();
				executor.getResponseState().errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
				if(executeMethodStack.size()>0){
					ICsExecutor executor2 = executeMethodStack.peek();
					if(executor2!=null)
						executor2.onCancelSubExecutor(executor);
				}
				break;
			}

			
			CsShowSyncConflictAlertDialogExecutor conflictAlartDialogExecutor = new CsShowSyncConflictAlertDialogExecutor();
			
			executeMethodStack.push(conflictAlartDialogExecutor);
			break;
		}
		
		case CsCloudServiceErrorCode.CANCEL_FROM_USER: {
			// The cancelled executor is popped and its cancellation is passed to the executor
			// beneath.
			ICsExecutor executor = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor executor2 = executeMethodStack.peek();
				if (executor2 != null)
					executor2.onCancelSubExecutor(executor);
			}
			break;
		}
		case CsCloudServiceErrorCode.CANCEL_ENTRY_USER:{
			//成功と同様に扱う
			ICsExecutor executor = executeMethodStack.pop();
			if(executeMethodStack.size()>0){
				ICsExecutor executor2 = executeMethodStack.peek();
				if(executor2!=null)
					executor2.onSuccessSubExecutor(executor);
			}
			break;
		}
	
		case CsCloudServiceErrorCode.TODO_SHOW_REGISTERDIALOG:{
			CsShowRegisterDialogExecutor registerDialogExecutor = CsShowRegisterDialogExecutor.getInstance();		
			
			executeMethodStack.push(registerDialogExecutor);
			
			break;
		}
		case CsCloudServiceErrorCode.TODO_DO_OLGIN:{
			
			CsReLoginExecutor csReLoginExecutor = new CsReLoginExecutor();
			
			// Assumes the code came from the login dialog executor. The re-login uses the
			// credentials the user entered there and always enables auto login.
			CsShowLoginDialogExecutor loginDialogExecutor = (CsShowLoginDialogExecutor) endExecutor;
			csReLoginExecutor.coLoginId = loginDialogExecutor.coLoginId;
			csReLoginExecutor.loginName = loginDialogExecutor.loginName;
			csReLoginExecutor.password = loginDialogExecutor.password;
			csReLoginExecutor.doAutoLogin = true;

			executeMethodStack.push(csReLoginExecutor);
			break;
		}
		case CsCloudServiceErrorCode.TODO_LOCK_FORCE:{

			// A forced lock counts as success for the executor beneath.
			ICsExecutor executor = executeMethodStack.pop();
			if(executeMethodStack.size()>0){
				ICsExecutor executor2 = executeMethodStack.peek();
				if(executor2!=null)
					executor2.onSuccessSubExecutor(executor);
			}

			break;
		}
			
		case CsCloudServiceErrorCode.TODO_REGISTER:{
			CsRegisterExecutor registerExecutor = new CsRegisterExecutor();
			CsShowRegisterDialogExecutor registerDialogExecutor = (CsShowRegisterDialogExecutor) endExecutor;
			registerExecutor.email = registerDialogExecutor.email;
			registerExecutor.nickname = registerDialogExecutor.nickName;
			registerExecutor.password = registerDialogExecutor.password;
			
			executeMethodStack.push(registerExecutor);
			
			break;
		}
		
		case CsCloudServiceErrorCode.SUCCESS_ENTRY_USER:{
			// Pops two levels. Example: the stack is request, register dialog, register. The
			// register executor is popped first, then the dialog is popped and told of success.
			// The request is told the dialog succeeded, and the registration procedure executor is
			// pushed above the request.
			ICsExecutor showRegisterDialog = executeMethodStack.pop();//該当requestを削除
			
			if(executeMethodStack.size()>0){
				ICsExecutor executor2 = executeMethodStack.pop();
				if(executor2!=null)
					executor2.onSuccessSubExecutor(showRegisterDialog);
				//登録ダイアログがPOPされたらユーザ登録画面を出す
				if(executor2 instanceof CsShowRegisterDialogExecutor){
					ICsExecutor executor3 = executeMethodStack.peek();
					if(executor3!=null)
						executor3.onSuccessSubExecutor(executor2);
					
					CsShowUserRegistoryProcedureExecutor csShowUserRegistoryProcedureExecutor = new CsShowUserRegistoryProcedureExecutor();
					executeMethodStack.push(csShowUserRegistoryProcedureExecutor);
				}
			
			}

			
			break;
		}
		
		
			
		// FAILED_TO_LOGIN, a missing response and any unhandled code all pop the executor and
		// report failure to the one beneath.
		case CsCloudServiceErrorCode.FAILED_TO_LOGIN:
		default:
			//想定外のエラーの場合
			ICsExecutor executor = executeMethodStack.pop();//該当requestを削除
			
			if(executeMethodStack.size()>0){
				ICsExecutor executor2 = executeMethodStack.peek();
				if(executor2!=null)
					executor2.onFailedSubExecutor(executor);
			}

			
			break;
		}

	}
	
}
