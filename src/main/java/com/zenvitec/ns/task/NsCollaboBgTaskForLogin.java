/*
 * Runs the background login to a collaboration room. It checks the room id, the network and the
 * maintenance state, gathers the cabinet user's credentials, and posts them through a login-room
 * connection. On success it opens the room socket with the server address, port and session id
 * from the reply. A reply with error code 151 marks the room as secure and calls taskExec again;
 * that call blocks on a password dialog shown on the UI thread. m_robyServerLogined carries the
 * outcome into onCompleted, which closes a secure document and restores the edit area when login
 * did not finish.
 */
package com.zenvitec.ns.task;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/////////////////////////////////////////////////////////////////////////////

public class NsCollaboBgTaskForLogin extends NsCollaboBgTaskBase {

	/**
	 * Email, password and qwd come from the cabinet user info only when the system user's type is
	 * 4; otherwise the task cancels at the email check.
	 */
	String m_email;
	String m_qwd;
	String m_password;
	public String roomId;
	public String roomPassword;
	/**
	 * Set true once the login reply is accepted and cleared again on a version mismatch;
	 * onCompleted reads it to decide whether to tear down the document.
	 */
	boolean m_robyServerLogined = false;
	/**
	 * Switched on by error code 151 so the next taskExec pass asks for a password; onCompleted may
	 * also load it from the document's secure-room setting.
	 */
	boolean m_secureRoom = false;
	/**
	 * Counts 151 replies. The first rejection gives count 1, so the dialog shows no error line (1
	 * > 1 is false); the second gives 2 and shows the wrong-password text.
	 */
	int m_secureRoomPasswordRetryCount = 0;

	public NsCollaboBgTaskForLogin(INsCollaboAction afterAction) {
		super(afterAction);
		m_uiGuard = false;
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		// Whatever path taskExec takes, onCompleted resets this suppression to false.
		CmTaskManager.getInstance().suppressWaitScreen(true);
		m_robyServerLogined = false;
		// A final list lets the UI-thread callback hand the typed password back to this background
		// thread.
		final List<String> secureRoomPasswordStock = new ArrayList<String>();
		// The do/while(false) block lets each failed check leave with break.
		do {
			if (roomId == null || roomId.length() == 0) {
				this.cancel();
				NsCollaboUtils.showAlertMessage(R.string.Import_AtCollabo_Failed_Message);
				break;
			}	
			if(!LbInAppPurchaseUtils.isNetworkAvailable()) {
				this.cancel();
				NsCollaboUtils.showAlertMessage(R.string.LoginRoom_Msg_Offline);
				break;
			}	
			final NsCollaboWaitView waitView = getWaitView();
			waitView.setMessage(R.string.LoginRoom_Requesting);
			String inputPassword = null;

			if (m_secureRoom) {
				final CmTaskManager tm = CmTaskManager.getInstance();
				tm.suppressWaitScreen(true);
				// The latch is counted down only in the dialog's result callback, so this thread
				// waits until the user answers.
				final CountDownLatch are = new CountDownLatch(1);	
				//パスワード入力ダイアログ
				tm.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						UiPasswordDialog passwordDlg = new UiPasswordDialog();
						passwordDlg.setParams(
							R.string.Collabo_Secure_Room_Password_Input,
							m_secureRoomPasswordRetryCount > 1 ? R.string.Password_Error_Wrong : 0,
							new UiPasswordDialog.IOnResult() {
								@Override
								public void onResult(String key) {
									// A null key is not stored, which leaves inputPassword null
									// and cancels the task below.
									if (key != null) secureRoomPasswordStock.add(key);
									are.countDown();
									tm.suppressWaitScreen(false);
								}
							}
						);

						UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
						FragmentActivity a = am.getCurrentActivity();
						passwordDlg.setCancelable(false);
						passwordDlg.show(a.getSupportFragmentManager(), "acheckPassword");
					}
				});
				try {
					// An interrupt ends the wait with nothing stored, which also leads to cancel.
					are.await();
				} catch (InterruptedException e) {
					//no process
				}
				if (secureRoomPasswordStock.size() > 0) {
					inputPassword = secureRoomPasswordStock.get(0);
				}
				if (inputPassword == null) {
					this.cancel();
					break;
				}
			}	

			// Lets the user cancel while the request runs; turned off again once a reply is
			// accepted.
			waitView.cancelable(true);

			if (isMaintenanceDCServer()) {
				this.cancel();
				break;
			}

			CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
			String companyId = null;  
			String nickName = null;
			// When getCabinetUserInfo returns null without a cancel, the task goes on and fails
			// the email/companyId check next.
			if (ui != null && ui.userType == 4) {
				CsDCUserInfo info = getCabinetUserInfo();
				if (info != null) {
					m_email = info.email;
					m_password = info.loginedPassword;
					m_qwd = info.loginedQwd;
					nickName = info.nickname;
					companyId = info.companyId;
				} else if (this.isCancelled()) {
					this.cancel();
					break;
				}
			}	

			// companyId is set only in the type 4 branch, so any other user type cancels here with
			// no message.
			if(m_email == null || m_email.length() == 0 || companyId == null) {
				this.cancel();
				break;
			}	

			NsCollaboManager nsCollaboManager = NsCollaboManager.getInstance();

			NsCollaboURLConnectionForLoginRoom connectionForLoginRoom = new NsCollaboURLConnectionForLoginRoom(this);

			connectionForLoginRoom.roomId = roomId;
			connectionForLoginRoom.roomPassword = roomPassword;
			connectionForLoginRoom.email = m_email;
			connectionForLoginRoom.password = m_password;
			connectionForLoginRoom.qwd = m_qwd;
			connectionForLoginRoom.companyId = companyId;
			// A password typed in this pass wins over the manager's stored one, and the stored one
			// is cleared either way, so it is used at most once.
			connectionForLoginRoom.secureRoomPassword = inputPassword != null ? inputPassword : nsCollaboManager.getSecureRoomPassword();
			nsCollaboManager.setSecureRoomPassword(null);
			cancellableConnection = connectionForLoginRoom;
			// The document and editor are fetched before the request so both the 151 handler and
			// the success path can update the secure-room setting.
			NtEditorWindowController windowCont = NtEditorWindowController.getInstance();
			NtDocument doc = null;
			EditorActivity ea = null;
			if (windowCont != null) {
				doc = windowCont.getDocument();
				ea = (EditorActivity)windowCont.getEditorDelegate();
			}

			Map<String, Object> response = null;
			try {
				response = connectionForLoginRoom.responseJsonFromRequest();
			} catch (Exception e) {
				String errorId = NsCollaboServiceException.errorCodeFromException(e);
				int errorCode = NsCollaboServiceException.errorCode(errorId);
				// On 151 the task marks the room secure, saves that flag into the document
				// settings if it was off, hides the edit area, and reruns taskExec, which now
				// prompts. The break below then ends this outer pass after the nested call
				// returns.
				if (errorCode == 151) {
					//パスワード入力ダイアログ表示、リトライ
					m_secureRoom = true;
					m_secureRoomPasswordRetryCount++;
					if (windowCont != null && doc != null) {
						NsCollaboSettings settings = (NsCollaboSettings) doc.getDocumentSettingsForType("MMJNsShareSettings");
						if (settings != null && !settings.getSecureRoom()) {
							settings.setSecureRoom(true);
							doc.setSaveOnEnd(true);

							if (ea != null) {
								ea.setEditAreaVisibility(false);
							}
						}
					}
					this.taskExec();
				} else {
					// Any other error logs and shows either the login-room message or a generic
					// one built from the exception. It then waits until the alert's action runs,
					// so the task does not end while the message is up.
					this.cancel();
					CmLog.error(e, "NsCollaboBgTaskForLogin.taskExec");
					////////////////////////////////////////////
					final CountDownLatch are = new CountDownLatch(1);	
					INsCollaboAction completeAction = new INsCollaboAction() {
						@Override
						public void action(boolean cancelled) {
							are.countDown();
						}
					};
					if (!NsCollaboUtils.showLoginRoomErrorMessage(e, completeAction)) {
						NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.LoginRoom_Msg_Failed), completeAction);
					}
					try {
						are.await();
					} catch (InterruptedException e1) {
						//no process
					}
					////////////////////////////////////////////
				}
				break;
			}

			if (response == null) {
				this.cancel();
				break;
			}

			// A cancel made during the request is honoured even though a reply arrived.
			if(this.isCancelled()) {
				break;
			}

			// From here the login can no longer be cancelled from the wait view.
			waitView.cancelable(false);

			String serverAddress = null;
			int serverPort = 0;
			String sessionID = null;
			String serverProtocolVersion = null;
			String clientDirectionVersion = null;
			String sslServerAddress = null;
			int sslServerPort = -1;

			/////////////////////////////////////////////////////////////////////

			m_robyServerLogined = true;

			if (windowCont != null) {
				if (ea != null && ScSchoolManager.sharedInstance().canShowEditAreaView()) {
					ea.setEditAreaVisibility(true);
				}

				if (doc != null) {
					// Only "1" counts as secure; any other value, including a missing one, means
					// not secure. The document is marked to save only when its stored flag
					// differs.
					boolean secureRoom = "1".equals((String) NsCollaboUtils.GetValue(response, "secureRoom"));
					NsCollaboSettings settings = (NsCollaboSettings) doc.getDocumentSettingsForType("MMJNsShareSettings");
					if (settings != null && settings.getSecureRoom() != secureRoom) {
						settings.setSecureRoom(secureRoom);
						doc.setSaveOnEnd(true);
					}
				}
			}

			/////////////////////////////////////////////////////////////////////

			serverAddress = (String) NsCollaboManager.GetValue(response, "serverAddress");
			serverPort = CmUtils.toInt(NsCollaboManager.GetValue(response, "serverPort"));
			sessionID = (String) NsCollaboManager.GetValue(response, "sessionID");
			serverProtocolVersion = (String) NsCollaboManager.GetValue(response, "serverProtocolVersion");
			clientDirectionVersion = (String) NsCollaboManager.GetValue(response, "clientDirectionVersion");
			// If reading the SSL fields throws, the address is cleared so the plain server is
			// used.
			try{
				sslServerAddress = (String) NsCollaboManager.GetValue(response, "sslServerAddress");
				sslServerPort = CmUtils.toInt(NsCollaboManager.GetValue(response, "sslServerPort"),-1);
			} catch(Exception e) {
				// fall back to the non-SSL server
				sslServerAddress = null;
			}
			// Integer.parseInt throws if the version is missing or not numeric. A version mismatch
			// skips the socket login, clears m_robyServerLogined and cancels the task.
			if (!nsCollaboManager.checkProtocolVersion(Integer.parseInt(serverProtocolVersion))) {
				NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Protocol);
				m_robyServerLogined = false;
				this.cancel();
				break;
			}
			if (!nsCollaboManager.checkDirectionVersion(Integer.parseInt(clientDirectionVersion))) {
				NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Direction);
				m_robyServerLogined = false;
				this.cancel();
				break;
			}
			// SSL needs a non-empty address and a port of zero or more; with the -1 default for a
			// missing port, the plain address and port are used instead.
			if(sslServerAddress!=null && !sslServerAddress.isEmpty() && sslServerPort >= 0){
				NsCollaboManager.getInstance().loginRoomSocket(roomId, sslServerAddress, sslServerPort, sessionID, nickName, true);
			}else{
				NsCollaboManager.getInstance().loginRoomSocket(roomId, serverAddress, serverPort, sessionID, nickName, false);
			}
		} while(false);
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCompleted(boolean completed, Throwable error) {
		CmTaskManager.getInstance().suppressWaitScreen(false);

		NtEditorWindowController windowCont = NtEditorWindowController.getInstance();
		// Cleanup runs only when login was not accepted and an editor window exists.
		if (!m_robyServerLogined && windowCont != null) {
			// When no 151 reply was seen, the document's stored secure-room flag decides whether
			// the document must be closed.
			if (m_secureRoom == false) {
				NtDocument document =  windowCont.getDocument();
				if (document != null) {
					NsCollaboSettings settings = (NsCollaboSettings) document.getDocumentSettingsForType("MMJNsShareSettings");
					if (settings != null && !m_secureRoom) {
						m_secureRoom = settings.getSecureRoom();
					}
				}
			}
			if (m_secureRoom) {
				final NtEditorWindowController windowContTmp = windowCont;
				final INtEditor editor = windowContTmp.getEditorDelegate();
				if (editor != null) {
					// Holds onCompleted until the background close task reports completion.
					final CountDownLatch are = new CountDownLatch(1);	
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
						@Override
						public void run() {
							windowContTmp.closeDocument(NtEditorWindowController.DiscardOption.Auto);
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									editor.errorInLoadingNote(null, 5);
								}
							});
						}
					}, null, new CmTaskManager.IOnCompleted() {

						@Override
						public void onCompleted(Throwable error) {
							are.countDown();
						}
					});
					try {
						are.await();
					} catch (InterruptedException e) {
						//no process
					}
				}
			}

			// Restores the edit area, which a 151 reply may have hidden, when the school manager
			// allows it.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					EditorActivity ea = (EditorActivity)windowCont.getEditorDelegate();
					if (ea != null) {
						if (ScSchoolManager.sharedInstance().canShowEditAreaView()) {
							ea.setEditAreaVisibility(true);
						}
					}
				}
			});
		}
		// The base completion runs last, after any document close has finished.
		super.onCompleted(completed, error);
	}

}
