package com.zenvitec.nt;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.video.VfEditionDef;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.pm.PmNoBrowsingMushroom;
import com.zenvitec.tle.TextLineExtractType;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.dialog.TextUnitAddForLabel;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;

public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener {

	private boolean _navibarClosedByProgram = false;

	private NtDocument _document;
	private INtEditor _editorPage;

	private void handleAddTextUnitForLabel(final CmContext context) {
		NtCommandManager commandManager = getCommandManager();
		CmContext tempContext = new CmContext();
		// The note mode is switched to pen through the command manager before the dialog is
		// scheduled on the UI thread.
		tempContext.setExtData("index", NtNoteController.NoteMode.PEN);
		commandManager.execCommand(NtCommand.CMD_SET_NOTEMODE, tempContext);
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				INtEditor editorDelegate = getEditorDelegate();
				if (editorDelegate != null) {
					editorDelegate.closeDetailWindow();
				}
				final FragmentActivity activity = NtEditorWindowController.getCurrentActivity();
				final TextUnitAddForLabel dlg = new TextUnitAddForLabel(activity);
				dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String funcName, Bundle params, boolean isPositive) {
						// A text unit is added only on a positive close, using the colour chosen
						// in the dialog. Cancelling adds nothing.
						if (isPositive) {
							int resultColor = dlg.getResultColor();
							UnTextUnit.addTextUnitForLabel(context, resultColor);
						}
					}
				});

				dlg.show(activity.getSupportFragmentManager(), "TextUnitAddForLabel");
			}
		});
	}

	private boolean saveAsImage(boolean selection) {
		NtDocument doc = getDocument();
		if (doc == null) {
			return false;
		}
		// getUniqueFilename may return null, for example when no free name exists, and that counts
		// as a failed save.
		File file = CmUtils.getUniqueFilename(CmUtils.getPictureDir(), doc.getDocumentTitleForFileName(), ".JPG");
		if (file == null) {
			return false;
		}

		// The HD setting defaults to true when it is unset, so images are exported at scale 2
		// unless the user turned it off.
		float scale = 1;
		NtUserDefaults ud = NtUserDefaults.getInstance();
		if (ud.getBoolValue("GenerateHDImage", true)) {
			scale = 2;
		}
		boolean success;
		if (selection) {
			success = doc.exportCurrentSelectionAsImage(file, scale);
		}
		else {
			success = doc.exportCurrentPageAsImage(file, scale);
		}
		if (success) {
			CmUtils.registerImageToGallery(null, file, null);
		}
		return success;
	}

	private void handleSaveAlbumSelection(CmContext context) {

		CmTaskManager taskManager = CmTaskManager.getInstance();
		// The wait screen is shown before the background task is queued. If queuing fails, it is
		// revoked here and failure is reported at once.
		taskManager.invokeWaitScreenNow();
		if (!taskManager.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = saveAsImage(true);
				showSaveImageMessage(success);
			}
		})) {
			// タスクを実行できなかった
			taskManager.revokeWaitScreenNow();
			showSaveImageMessage(false);
		}

	}

	private void handleSaveAlbumThisPage(CmContext context) {
		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.invokeWaitScreenNow();
		if (!taskManager.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = saveAsImage(false);
				showSaveImageMessage(success);
			}
		})) {
			// タスクを実行できなかった
			taskManager.revokeWaitScreenNow();
			showSaveImageMessage(false);
		}
	}

	private boolean saveAllPagesAsImage() {
		NtDocument doc = getDocument();
		if (doc == null) {
			return false;
		}
		NtNoteController mainSheet = doc.getMainSheet();
		if (mainSheet == null) {
			return false;
		}
		float scale = 1;
		NtUserDefaults ud = NtUserDefaults.getInstance();
		if (ud.getBoolValue("GenerateHDImage", true)) {
			scale = 2;
		}
		int count = mainSheet.getNumberOfPages();
		for (int i = 0; i < count; i++) {
			// The page index goes between the title and the extension, giving names such as
			// "Title.0.JPG" and "Title.1.JPG".
			final File file = CmUtils.getUniqueFilename(CmUtils.getPictureDir(), doc.getDocumentTitleForFileName() + "." + Integer.toString(i), ".JPG");
			if (file == null) {
				return false;
			}
			// The loop stops at the first page that fails. Pages already exported stay registered
			// in the gallery, and the whole save is reported as failed.
			if (!doc.exportPageAsImage(mainSheet.getPage(i), file, scale)) {
				return false;
			}
			CmUtils.registerImageToGallery(null, file, null);
		}
		return true;
	}

	/**
	 * Runs on the UI thread so it can be called from the background save tasks. It shows the
	 * success or error dialog.
	 */
	private void showSaveImageMessage(final boolean success) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().invokeWaitScreenNow();
				int message = success ? R.string.Save_Album_Success: R.string.Save_Album_Error;
				CmUtils.confirmDialog(NtEditorWindowController.getCurrentActivity(), message, R.string.Save_Album_Title, null);
			}
		});
	}

	private void handleSaveAlbumAll(CmContext context) {

		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.invokeWaitScreenNow();
		if (!taskManager.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = saveAllPagesAsImage();
				showSaveImageMessage(success);
			}
		})) {
			// タスクを実行できなかった
			taskManager.revokeWaitScreenNow();
			showSaveImageMessage(false);
		}
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {

		INtEditor editorDelegate = _editorPage;
		if (editorDelegate != null) {
			editorDelegate.notifyEnableCommand(command, enabled);

			DetailWindow detailWindow = editorDelegate.getDetailWindow();
			if (detailWindow != null) {
				detailWindow.notifyEnableCommand(command, enabled);
			}

			NtSearchTextBar searchTextBar = editorDelegate.getSearchTextBar();
			if (searchTextBar != null) {
				searchTextBar.processEnableCommand(command, enabled);
			}
		}

		// The editor, detail window and search bar are notified even when there is no document,
		// but without a document the command is reported as not handled.
		return
			(getDocument() != null && getDocument().processEnableCommand(command, enabled))
			;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected) {
		boolean handled = false;

		INtEditor editorDelegate = _editorPage;
		if (editorDelegate == null)
			return false;

		// The document's answer is OR-ed in after the editor's, so either one can mark the command
		// as handled. Both are always asked once an editor is present.
		handled = editorDelegate.notifySelectCommand(command, selected);

		if (getDocument() != null &&
			getDocument().processSelectCommand(command, selected)) {
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {
		boolean result = false;

		// Returning true inhibits the command. This first switch returns at once, so none of the
		// later checks or the document's own inhibit logic run for these commands.
		switch (command) {
			// シンプルモードで不要なコマンドを抑制する
			case CMD_ADD_TEXT_UNIT:				// 文字入力
			case CMD_ADD_TEXTUNIT_FOR_LABEL:	// ラベル用文字入力
			case CMD_PUTIN_SHAPE:               // 図形挿入
			case CMD_PUTIN_PARTS:               // パーツ挿入
			case CMD_DOCUMENT_SETTING2:	        // メモの設定
				if (FxManager.isSimpleUiMode()) {
					return true;
				}
				break;
			case CMD_PAGE_LIST_MODE_PAGE:		// ページ一覧
			case CMD_PAGE_LIST_MODE_JUMP:		// ジャンプ一覧
				if (!NtUserDefaults.getInstance().getBoolValue("MMJJumpEnabled", false)) {
					return true;
				}
				break;
			default:
				break;
		}

		// The following checks match commands by their ordinal in NtCommand
		switch (command.ordinal()) {
			case 26:
			case 31:
			case 36:
				// getMainSheet and getCurrentPage are dereferenced without null checks, so these
				// cases assume an open document with a current page.
				result = !getMainSheet().getCurrentPage().canSetBackgroundImage();
				break;

			case 32:
				result = !NtFeatureManager.getInstance().isAvailable(NtFeature.SelectCoverInsertFront);
				break;

			case 182:
				result = !_document.getMainSheet().getCurrentPage().isBackgroundPDF();
				break;

			case 8:
				result = !NtFeatureManager.getInstance().isAvailable(NtFeature.Shape);
				break;

			case 15:
				if (getDocument().getDriveID() != null) {
					result = true;
				}
				break;

			case 14:
				if (getDocument().getDocumentTemplate() || getDocument().getDriveID() != null) {
					result = true;
				}
				break;

			case 309:
				if (!_document.canCreatePdf() ||
					!NtPrintPDF.canPrint()) {
					result = true;
				}
				break;

			case 185:
				if (PmNoBrowsingMushroom.isMushroomEnabled() ||
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebUnit)) {
					result = true;
				}
				break;

			case 221:
				if (!_document.getRecordingsManager().hasTicket() &&
					VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED) {
					result = true;
				}
				break;

			case 198:
				if (!TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToFont)) {
					result = true;
				}
				else {
					Boolean supported = NtMazecImsManager.getInstance().isSupported("support_reedit");
					// A null answer means support is unknown, and the command stays enabled. Only
					// an explicit false inhibits it.
					result = supported != null && !supported;
				}
				break;

			case 199:
				if (!TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToStroke)) {
					result = true;
				}
				else {
					Boolean supported = NtMazecImsManager.getInstance().isSupported("support_reedit");
					result = supported != null && !supported;
				}
				break;

			case 200:
				result = !UnTextUnit.canPerformTextUnitCombine();
				break;

			case 298:
				result = !NtAnytimeNotifyButton.menuEnabled("notify");
				break;

			case 299:
				// The teacher check overrides the menu flag, so non-teachers always get this
				// command inhibited whatever menuEnabled returns.
				result = !NtAnytimeNotifyButton.menuEnabled("manual");
				if (!ScSchoolManager.sharedInstance().isTeacher()) {
					result = true;
				}
				break;

			case 300:
			case 301:
				result = !NtAnytimeNotifyButton.menuEnabled("support");
				break;

			case 292:
				if (_document.getMainSheet().getNoteMode() == NtNoteController.NoteMode.JUMP_SETTING) {
					result = true;
				}
				break;

			default:
				break;
		}

        // Applies only when nothing above has inhibited the command yet. Non-teachers lose the
        // help, manual, share and distribution commands, and the document settings command when
        // the document's drive ID resolves to a group.
        if (!result && !ScSchoolManager.sharedInstance().isTeacher()) {
            switch (command) {
                case CMD_DOCUMENT_SETTING2:
                    String docDriveId = getDocument().getDocumentEditor().getDriveID();
                    if (docDriveId != null && DvmDriveManager.getInstance().getGroupIdFromDriveId(docDriveId) != null) {
                        result = true;
                    }
                    break;

                case CMD_HELP_MODE:
                case CMD_LOOK_MANUAL:
                case CMD_OPEN_SHARE_CORDINATOR:
                case CMD_COLLABO_DISTRIBUTE_BY_FILE:
                case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                case CMD_OPEN_FORBIZ_MANAGEMENT_TOOL:
                case CMD_SEND_TARGET_SERVICE_ITUNES:
                    result = true;
                    break;

                default:
                    break;
            }
        }

        // These feature and edition checks return directly and skip the document's
        // processInhibitCommand. They are reached only when every earlier check left the command
        // enabled.
        if (!result) {
            switch (command.ordinal()) {
                case 309:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByPrinter)) {
                        return true;
                    }
                    break;

                case 185:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebUnit)) {
                        return true;
                    }
                    break;

                case 338:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebDAV)) {
                        return true;
                    }
                    if (!VfEditionDef.isMovieFeatureAvailable()) {
                        return true;
                    }
                    break;

                case 395:
                case 396:
                    if (!VfEditionDef.isMovieFeatureAvailable()) {
                        return true;
                    }
                    break;

                case 397:
                    if (!VfEditionDef.isMovieFeatureAvailable() || !VfEditionDef.isCloudAvailable()) {
                        return true;
                    }
                    break;

                case 229:
                case 306:
                case 307:
                case 385:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile)) {
                        return true;
                    }
                    break;

                case 228:
                case 251:
                case 305:
                case 384:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByApp)) {
                        return true;
                    }
                    break;

                case 212:
                case 214:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
                        return true;
                    }

                    if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
                        return true;
                    }
                    break;

                case 233:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
                        return true;
                    }
                    break;

                case 94:
                {
                    UnTextUnit textUnit = UnTextUnit.getSingleSelectionTextUnit();
                    if (textUnit == null || !textUnit.canPerformTextUnitStyle()) {
                        return true;
                    }
                    break;
                }

                default:
                    break;
            }
        }

		// The document is consulted last and only when nothing here inhibited the command, so it
		// can add inhibitions but cannot lift one.
		if (!result && getDocument() != null) {
			result = getDocument().processInhibitCommand(command);
		}

		return result;
	}

	private void handleLogout() {
		if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
			CmUtils.confirmDialog(getCurrentActivity(), R.string.Cabinet_User_Msg_Network_Error, 0, null);
			return;
		}
		// The cast assumes the current activity is an EditorActivity. Logout runs only when the
		// user confirms.
		final EditorActivity activity = (EditorActivity) getCurrentActivity();
		CmUtils.yesNoDialog(activity, R.string.ForBiz_Msg_Logout, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.Logout();
			}
		}, false);
	}

	private void handleCloseDocument() {
		INtEditor editorDelegate = _editorPage;
		if (editorDelegate != null) {
			editorDelegate.closeDocument();
		}
	}

	public NtUnitController findUnitById(String unitId) {
		NtNoteController mainSheet = getMainSheet();

		if (mainSheet == null) {
			return null;
		}
		return mainSheet.findUnitById(unitId);
	}

	public boolean showSoftInput(View view) {
		return showSoftInput(view, null);
	}

	public boolean showSoftInput(View view, ResultReceiver resultReceiver) {
		boolean bResult = false;
		if (_editorPage == null) {
			return false;
		}

		if (_editorPage != null) {
			NtSearchTextBar searchTextBar = _editorPage.getSearchTextBar();
			if (searchTextBar != null) {
				if (searchTextBar.getVisibility() == View.VISIBLE) {
					searchTextBar.killFocusInput();
				}
			}
		}

		// Page navigation buttons are updated with false before the keyboard is requested. The
		// posted runnable sets them again with true on a later pass of the main handler.
		_editorPage.updatePageNavigationButtonsByShowSoftInput(false);

		// When Mazec is in use it handles the request and the call counts as success whatever it
		// did. Otherwise the result comes from InputMethodManager.
		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager mazecIms = NtMazecImsManager.getInstance();
			mazecIms.showSoftInput(0, resultReceiver);
			bResult = true;
		}
		else {
			Context context = CmUtils.getApplicationContext();
			if (context != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					bResult = imm.showSoftInput(view, 0, resultReceiver);
				}
			}
		}

		CmTaskManager.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_editorPage != null) {
					_editorPage.updatePageNavigationButtonsByShowSoftInput(true);
				}
			}
		});
		return bResult;
	}

	public boolean hideSoftInput(View view) {
		return hideSoftInput(view, null);
	}

	public boolean hideSoftInput(View view, ResultReceiver resultReceiver) {
		boolean bResult = false;

		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager mazecIms = NtMazecImsManager.getInstance();
			mazecIms.hideSoftInput(0, resultReceiver);
			bResult = true;
		}
		else {
			Context context = CmUtils.getApplicationContext();
			if (context != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// With a null view there is no window token, so nothing is hidden and false is
					// returned.
					if (view != null) {
						// 引数のViewに対してクローズを試みる
						bResult = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
					}
				}
			}
		}
		return bResult;
	}

	public boolean toggleSoftInput(View view) {
		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager mazecIms = NtMazecImsManager.getInstance();
			mazecIms.toggleSoftInput(0, 0);
		}
		else {
			Context context = CmUtils.getApplicationContext();
			if (context == null) {
				return false;
			}
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return false;
			}
			// view is dereferenced here, so a non-null view is required on this path.
			imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
		}
		return true;
	}

	@Override
	public void onShowSoftInput() {
		// Layout is left alone while text-line recognition is running inside text.
		if (TextLineExtractorManager.isRecognitionInText()) {
			return;
		}

		// On phone-sized screens with no dialog open, the hover and the navigation bars are
		// hidden. The flag records whether the bars were closed here, so onHideSoftInput reopens
		// only bars that this method closed.
		if (!UiDialog.Exists() && !CmUtils.isTabletSize(getCurrentActivity())) {

			if (hover_isShow()) {
				hover_hide();
			}

			_navibarClosedByProgram = false;
			if (navibar_isOpen()) {
				_navibarClosedByProgram = true;
				hideEditorBars();
			}
		}

		if (CmUtils.isTabletSize(getCurrentActivity()) || UiDialog.Exists() == false) {
			// _editorPage is dereferenced without a null check, so this callback assumes an editor
			// page is attached.
			_editorPage.hideBottomBar();
		}

		if (_editorPage.getPageListViewStatus() == View.VISIBLE) {
			_editorPage.setPageListViewStatus(View.INVISIBLE);
		}
		if (_editorPage.getJumpListViewStatus() == View.VISIBLE) {
			_editorPage.setJumpListViewStatus(View.INVISIBLE);
		}

		hover_refresh();

	}

	@Override
	public void onHideSoftInput() {
		
		if (_document != null) {
			NtNoteController mainSheet = _document.getMainSheet();
			if (mainSheet != null) {
				boolean detailWindowMode = mainSheet.isDetailWindowMode();
				// Hover and bars are restored only on phone-sized screens outside detail-window
				// mode, and the bars only when this class closed them.
				if (detailWindowMode == false && !CmUtils.isTabletSize(getCurrentActivity())) {
					if (hover_isShow() == false) {
						hover_show();
					}
					if (_navibarClosedByProgram == true) {
						if (navibar_isOpen() == false) {
							showEditorBars();
						}
					}
				}
			}
			// The bottom bar stays hidden while the text input style bar is visible, because the
			// two share that space.
			if (_editorPage.getTextUnitInputStyleBarVisible() == false) {
				_editorPage.showBottomBar();
			}
		}

		hover_refresh();
	}

	public void onTextUnitInputStyleBarVisibilityChanged(boolean visibility) {
		if (_editorPage != null) {
			// While the keyboard is up, the bottom bar is left alone; onHideSoftInput decides
			// whether to show it.
			if (!_editorPage.isSoftInputVisible()) {
				if (visibility) {
					_editorPage.hideBottomBar();
				}
				else {
					_editorPage.showBottomBar();
				}
			}
		}
		hover_refresh();
	}
}
