/*
 * Static handlers for the school features of the note editor, each called from a menu, toolbar
 * button or command dispatch. Most handlers first ask the editor's command manager whether their
 * command is enabled. They then act on the main sheet's note controller, or pass the work to the
 * ScSchoolManager and NsCollaboManager singletons or to a background-task object. The class keeps
 * no state of its own; all state sits in those singletons and in the NtEditorWindowController
 * instance. Mode changes usually go through a confirmation dialog, and the real work runs in the
 * positive-button callback. Presenter-dependent work first requests presenter status, then polls
 * until it is held.
 */
package com.zenvitec.forSchool;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForGetScoreList;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForGetScoreLogList;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForGetTestingLogList;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForManageClassList;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForSetReport;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForSetScore;
import com.zenvitec.forSchool.ui.ScDeadlineSettingDialog;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.forSchool.ui.ScNumInputBoxDialog;
import com.zenvitec.forSchool.ui.ScScoreListDialog;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.forSchool.ui.ScUserListSectionData;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPasteDataUtil;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 ***********************************************************************************************************************
 * 【クラス説明】校務コマンドクラス
 *			校務コマンドの処理を実装します。
 ***********************************************************************************************************************
 */
@SuppressWarnings({ "unchecked", "unused" })
public class ScSchoolCommand {
	
	// ------------------------------------------------------------------------------------------
	/**
	 * @brief ページ種別の「通常ページ」を選択した際に呼び出されます。
	 */
	public static void handleSchoolPageTypeNormal() {
		// The controller is held in a final local so that the dialog callback below acts on this
		// same instance.
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	// This guard runs before anything is shown, so a disabled command produces neither a
    	// dialog nor a change.
    	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_NORMAL)) { return; }
        
        // A collaborative document asks for a yes/no confirmation before changing the page type. A
        // non-collaborative document changes at once in the else branch.
        if (editorWindowController.getDocument().isCollabo()) {
        	CmUtils.yesNoDialog(NtEditorWindowController.getCurrentActivity(),
        			R.string.School_Msg_Change_PageType_Normal,
        			R.string.SchoolMenu_PageType,
        			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	// The check is repeated inside the callback because the collaboration state
		        	// can change while the dialog is open. Confirming a command that has since
		        	// been disabled then does nothing.
		        	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_NORMAL)) { return; }

		        	NtNoteController mainSheet = editorWindowController.getMainSheet();
		            // This handler passes 0 to setSchoolPageType. A null main sheet is skipped
		            // silently, both here and in the non-collaborative branch.
		            if (mainSheet != null) { mainSheet.setSchoolPageType(0); }
				}
        	}, false);
        }
        else {
        	NtNoteController mainSheet = editorWindowController.getMainSheet();
            if (mainSheet != null) { mainSheet.setSchoolPageType(0); }
        }
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * @brief ページ種別の「個人ページ」を選択した際に呼び出されます。
	 */
	public static void handleSchoolPageTypePersonalUser() {
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	// This is the same guard, confirmation and re-check pattern as handleSchoolPageTypeNormal,
    	// with its own command constant and message.
    	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_USER)) { return; }
        
        if (editorWindowController.getDocument().isCollabo()) {
        	CmUtils.yesNoDialog(NtEditorWindowController.getCurrentActivity(),
        			R.string.School_Msg_Change_PageType_Personal_User,
        			R.string.SchoolMenu_PageType,
        			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_USER)) { return; }

		        	NtNoteController mainSheet = editorWindowController.getMainSheet();
		            // This handler passes 1. Apart from that value, the command constant and the
		            // message, it is identical to the normal-page handler.
		            if (mainSheet != null) { mainSheet.setSchoolPageType(1); }
				}
        	}, false);
        }
        else {
        	NtNoteController mainSheet = editorWindowController.getMainSheet();
            if (mainSheet != null) { mainSheet.setSchoolPageType(1); }
        }
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * @brief ページ種別の「グループページ」を選択した際に呼び出されます。
	 */
	public static void handleSchoolPageTypePersonalGroup() {
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	// This follows the same pattern as the handlers above. Only the command constant, the
    	// message and the page-type value differ.
    	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP)) { return; }
        
        if (editorWindowController.getDocument().isCollabo()) {
        	CmUtils.yesNoDialog(NtEditorWindowController.getCurrentActivity(),
        			R.string.School_Msg_Change_PageType_Personal_Group,
        			R.string.SchoolMenu_PageType,
        			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP)) { return; }

		        	NtNoteController mainSheet = editorWindowController.getMainSheet();
		            // This handler passes 2. The same value is treated specially elsewhere in this
		            // class, where the selected user's group is looked up instead of the user.
		            if (mainSheet != null) { mainSheet.setSchoolPageType(2); }
				}
        	}, false);
        }
        else {
        	NtNoteController mainSheet = editorWindowController.getMainSheet();
            if (mainSheet != null) { mainSheet.setSchoolPageType(2); }
        }
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * @brief ページ種別の「クラスページ」を選択した際に呼び出されます。
	 */
	public static void handleSchoolPageTypePersonalClass() {
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	// This is the last of the four near-identical page-type handlers. A change to the pattern
    	// needs to be made in all four.
    	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS)) { return; }
        
        if (editorWindowController.getDocument().isCollabo()) {
        	CmUtils.yesNoDialog(NtEditorWindowController.getCurrentActivity(),
        			R.string.School_Msg_Change_PageType_Personal_Class,
        			R.string.SchoolMenu_PageType,
        			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS)) { return; }

		        	NtNoteController mainSheet = editorWindowController.getMainSheet();
		            // This handler passes 3.
		            if (mainSheet != null) { mainSheet.setSchoolPageType(3); }
				}
        	}, false);
        }
        else {
        	NtNoteController mainSheet = editorWindowController.getMainSheet();
            if (mainSheet != null) { mainSheet.setSchoolPageType(3); }
        }
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * @brief ページ種別を選択した際に呼び出されます。
	 */
	public static void changeSchoolPageType(int pageType, List<Integer> pageIndexArray) {
		// Unlike the four handlers above, this sets the type for an explicit list of page indexes.
		// It does no command-enablement check and shows no confirmation. It does nothing when no
		// editor or main sheet is available.
		NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }

    	noteController.setSchoolPageType(pageType, pageIndexArray);
	}

    public static void handleSchoolEditLayerCommon() {
		NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }

    	// This switches the note's target layer to COMMON. The null argument and the trailing true
    	// flag go straight to changeTargetLayer, and a missing note controller makes the call a
    	// no-op.
    	noteController.changeTargetLayer(NtNoteController.TargetLayerType.COMMON, null, true);
    }
    public static void handleSchoolEditLayerEdit() {
		NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }

    	// This targets the EDIT layer with the same null argument and true flag as the
    	// common-layer handler.
    	noteController.changeTargetLayer(NtNoteController.TargetLayerType.EDIT, null, true);
    }
    public static void handleSchoolEditLayerPersonal() {
		NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }

    	// This uses the same COMMON target as handleSchoolEditLayerCommon but passes false as the
    	// last flag. That flag is the only difference between the two handlers.
    	noteController.changeTargetLayer(NtNoteController.TargetLayerType.COMMON, null, false);
    }
    public static void handleSchoolEditLayerPersonalTemplate() {
		NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }

    	// This targets PERSONAL_TEMPLATE with the flag true.
    	noteController.changeTargetLayer(NtNoteController.TargetLayerType.PERSONAL_TEMPLATE, null, true);
    }
    public static void handleSchoolEditLayerTeacherPersonal() {
		NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }

    	// This targets TEACHER_PERSONAL with the flag true.
    	noteController.changeTargetLayer(NtNoteController.TargetLayerType.TEACHER_PERSONAL, null, true);
    }

    // ------------------------------------------------------------------------------------------
    public static void handleSchoolTeacherModeFree() {
    	// When this device may resign presenter, it resigns. If the screen was locked, the lock is
    	// released after resigning. The order is presenter first, lock second.
    	if (NtEditorWindowController.getInstance().getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_RESIGN_PRESENTER_CHECK)) {
    		if (ScSchoolManager.sharedInstance().screenLocked()) {
	    		NsCollaboManager.getInstance().changePresenter(false);
	    		ScSchoolManager.sharedInstance().lockScreen(false);
    		}
    		else {
    			NsCollaboManager.getInstance().changePresenter(false);
    		}
    	}
    	else {
    		// When resigning is not enabled here, the current presenter's user id is passed to
    		// changePresenter. If no presenter is known, nothing happens.
    		NsCollaboUserInfo info = NsCollaboManager.getInstance().presenterUserInfo();
    		if (info != null) {
    			NsCollaboManager.getInstance().changePresenter(false, info.userId);
    		}
    	}
    }
    
    // ------------------------------------------------------------------------------------------
    public static void handleSchoolTeacherModePresenter() {
    	// This collects the current page's type and whether the current layer is a
    	// teacher-personal layer. Both keep their defaults of 0 and false when there is no note
    	// controller, no page, a purged page, or no layer.
    	NtNoteController noteController = getNoteController();
		int schoolPageType = 0;
		boolean isCurrentLayerTeacherPersonal = false;
		if (noteController != null) { // may be null.
			NtPageController pageController = noteController.getCurrentPage();
			if (pageController != null && !pageController.isPurged()) {
				schoolPageType = pageController.getSchoolPageType();
				NtLayerController layerController = pageController.getCurrentLayer();
				if (layerController != null) {
					isCurrentLayerTeacherPersonal = ScSchoolUtils.isTeacherPersonalLayerId(layerController.getLayerId());
				}
			}
		}
		// On a teacher-personal layer, the user chooses among three outcomes. Neutral only becomes
		// presenter. OK becomes presenter and then starts featured personal mode for the signed-in
		// user. Cancel calls changePresenter(false).
		if (isCurrentLayerTeacherPersonal) {
 			final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
 			Resources resource = CmUtils.getApplicationContext().getResources();
 			AlertDialog.Builder builder = new AlertDialog.Builder(UiCurrentActivityManager.getInstance().getCurrentActivity());
 			builder.setMessage(resource.getString(R.string.MMJNT_LSTR_TEACHER_PERSONAL_LAYER_MSG));
 			builder.setNeutralButton(resource.getString(R.string.MMJNT_LSTR_DISPLAY_SHARED_LAYER), new DialogInterface.OnClickListener() {
 				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Each button first clears the dialog reference held by the collaboration mode
					// bar, so that the bar never keeps a dialog that has already been closed.
					editorWindow.getCollaboModeBar().setAlertDialog(null);
					ScSchoolCommand.schoolTeacherModePresenter();
				}
 			});
			// These are copied into final locals because the anonymous listener below captures
			// them.
			final int schoolPageTypeFinal = schoolPageType;
			final boolean isCurrentLayerTeacherPersonalFinal = isCurrentLayerTeacherPersonal;
 			builder.setPositiveButton(resource.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
 				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					editorWindow.getCollaboModeBar().setAlertDialog(null);
					ScSchoolCommand.schoolTeacherModePresenter();
			    	// The follow-up runs only for page types 0, 1 and 2. For any other page type,
			    	// OK just becomes presenter like the neutral button.
			    	if (schoolPageTypeFinal == 1 || schoolPageTypeFinal == 2 || schoolPageTypeFinal == 0) {
						// The signed-in user's nickname and id identify whose personal mode to
						// start. Without user info, the follow-up is skipped and only the
						// presenter request stands.
						final CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
						if (userInfo != null) {
							// A plain thread waits, checking every 500 ms until this device holds
							// presenter status, so the UI thread is not blocked while the request
							// completes. An interrupt ends the wait early, and the command is
							// still posted.
							new Thread(new Runnable() {
							@Override
							public void run() {
							try {
								while (!NsCollaboManager.getInstance().isPresenter()) {
									Thread.sleep(500);
								}
							}
							catch (InterruptedException e) {}
							// Once presenter is held, the code waits another 500 ms on the task
							// manager's handler. It then switches to the UI thread and executes
							// the command there.
							CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
								@Override
									public void run() {
									CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
										@Override
										public void run() {
											// The context carries userName, dcUserId and
											// isTeacherPersonalLayer. These are the same three
											// keys that
											// handleSchoolUserListStartFeaturedPersonalModeByUserWithContext
											// reads back.
											CmContext context = new CmContext();
											context.setExtData("userName", userInfo.nickname);
											context.setExtData("dcUserId", userInfo.userId);
											// This branch only runs when the current layer is a
											// teacher-personal layer, so the flag stored here is
											// always true.
											context.setExtData("isTeacherPersonalLayer", isCurrentLayerTeacherPersonalFinal);
											editorWindow.getCommandManager().execCommand(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER_INNR, context);
										}
									});
								}
							}, 500);
							}
							}).start();
						}
		    		}
				}
 			});
 			builder.setNegativeButton(resource.getString(R.string.Msg_CANCEL), new DialogInterface.OnClickListener() {
 				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					editorWindow.getCollaboModeBar().setAlertDialog(null);
					// Cancel does not leave presenter state as it was; it calls
					// changePresenter(false).
					NsCollaboManager.getInstance().changePresenter(false);
				}
 			});
 			// The dialog is not cancelable, so one of the three buttons always runs. Each button
 			// clears the mode bar's dialog reference.
 			builder.setCancelable(false);
 			AlertDialog dialog = builder.create();
 			// The dialog is registered with the mode bar before it is shown, and each button
 			// handler sets that reference back to null.
 			editorWindow.getCollaboModeBar().setAlertDialog(dialog);
 			dialog.show();
		} else {
			schoolTeacherModePresenter();
		}
    }
    
	// ------------------------------------------------------------------------------------------
	public static void schoolTeacherModePresenter() {
		// The order matters. The screen lock and any personal mode are ended first, and presenter
		// is requested only afterwards. If the become-presenter command is not enabled, the lock
		// and personal mode are still ended.
		if (ScSchoolManager.sharedInstance().screenLocked()) {
			ScSchoolManager.sharedInstance().lockScreen(false);
    	}

    	if (ScSchoolManager.sharedInstance().isPersonalMode()) {
			ScSchoolManager.sharedInstance().endPersonalMode();
		}
    	
    	if (NtEditorWindowController.getInstance().getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_BECOME_PRESENTER_CHECK)) {
    		NsCollaboCommand.handleCollaboBecomePresenter();
    	}
	}
    
    // ------------------------------------------------------------------------------------------
    public static void handleSchoolTeacherModeLock() {
 		// The action is written as an INsCollaboAction callback but is called directly with false
 		// further down, so its cancellation branch never runs from this method.
 		final INsCollaboAction action = new INsCollaboAction() {
 			public void action(boolean isCancelled) {
 				if (isCancelled) { return; }

 		    	NtEditorWindowController instance = NtEditorWindowController.getInstance();
 		    	// Nothing happens unless the lock command is enabled. When becoming presenter is
 		    	// also allowed, presenter is requested with the true flag. The screen is locked
 		    	// whether or not presenter was requested.
 		    	if (!instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK)) { return; }

 		    	if (instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_BECOME_PRESENTER_CHECK)) {
 		    		NsCollaboCommand.handleCollaboBecomePresenter(true);
 		    	}
 				ScSchoolManager.sharedInstance().lockScreen(true);
 			}
 		};
 		
 		ScSchoolManager manager = ScSchoolManager.sharedInstance();
 		// Any running featured personal mode is ended before the lock is applied, so the two modes
 		// are never active together from this path.
 		if (manager.isFeaturedPersonalMode()) {
 			manager.endFeaturedPersonalMode(true);
 		}
 		action.action(false);
    }
    
    // ------------------------------------------------------------------------------------------
    public static void handleSchoolTeacherModeMonitoring() {
    	
    	final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	// The confirmation appears only when this device can resign presenter and isScreenLock()
    	// is false. Yes resigns presenter and then opens monitoring. No does nothing.
    	if (editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_RESIGN_PRESENTER_CHECK)
    			&& !ScSchoolManager.sharedInstance().isScreenLock()) {
    		try {
    			// The message is chosen with screenLocked(). This is a separate query from the
    			// isScreenLock() call in the condition above.
    			int dialogMessageId = (ScSchoolManager.sharedInstance().screenLocked() ? R.string.SCHOOL_MSG_EXIT_ATTENTION_MODE_BEFORE_MONITORING : R.string.SCHOOL_MSG_EXIT_LECTURE_MODE_BEFORE_MONITORING);
				CmUtils.yesNoDialog(NtEditorWindowController.getCurrentActivity(), dialogMessageId/*resign presenter?*/, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NsCollaboManager.getInstance().changePresenter(false);
								schoolTeacherModeMonitoring(editorWindowController);
							}
						}, false);
			}
			catch (Exception e) { CmLog.error(e); }
    		// On this branch, monitoring opens only from the dialog callback and never directly.
    		// Any exception raised while building the dialog is logged and swallowed.
    		return;
    	}
    	
		schoolTeacherModeMonitoring(editorWindowController);
		
    }
    // This is package-private and reached both directly and from the confirmation callback. A
    // missing note, page or layer, or a purged page, ends it before the monitor list is shown.
    static void schoolTeacherModeMonitoring(final NtEditorWindowController editorWindowController) {
    	NtNoteController noteController = getNoteController();
    	if (noteController == null) { return; }
    	
		NtPageController pageController = noteController.getCurrentPage();
		if (pageController == null || pageController.isPurged()) { return; }
		
		NtLayerController layerController = pageController.getCurrentLayer();
		if (layerController == null) { return; }
		
		String layerType = layerController.getLayerType();
		// A current layer of type system:edit or system:personal is switched to the common layer
		// before the monitor list opens. Other layer types are left as they are.
		if (layerType.equals("system:edit") || layerType.equals("system:personal")) {
			noteController.changeTargetLayer(NtNoteController.TargetLayerType.COMMON);
		}
		
		FragmentActivity activity = NtEditorWindowController.getCurrentActivity();
		ScMonitorList dialog = new ScMonitorList();
		// The monitor list is shown as a fragment dialog on the current activity, tagged
		// ScMonitorList.
		dialog.show(activity.getSupportFragmentManager(), "ScMonitorList");
    }

    // ------------------------------------------------------------------------------------------
    public static void handleSchoolNewPageFromPersonalLayer() {
    	// Every guard in this chain returns without showing a message.
    	if (NtEditorWindowController.getInstance() == null) { return; }

    	NtNoteController note = getNoteController();
    	if (note == null) { return; }

    	NtPageController pageController = note.getCurrentPage();
    	if (pageController == null) { return; }

    	String targetPersonalLayerId;
    	String targetPersonalLayerName;

    	// The note may already name a target personal layer through a map with layerId and
    	// layerName. Otherwise the current layer must be the teacher's own personal layer. In that
    	// case the id is built from the page id and the signed-in user's id, and the name is the
    	// user's nickname.
    	Map<String, Object> info = note.getTargetPersonalLayerInfo();
		if (info == null) {
	    	NtLayerController currentLayer = pageController.getCurrentLayer();
	    	if (currentLayer == null) { return; }

	    	// Any other current layer type ends the command here when the note names no target
	    	// layer.
	    	if (!currentLayer.getLayerType().equals("system:teacher_personal")) { return; }

	    	CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
	    	if (userInfo == null) { return; }

			targetPersonalLayerId = NtPageController.getTeacherPersonalLayerId(pageController.getPageId(), userInfo.userId);
			targetPersonalLayerName = userInfo.nickname;
    	}
		else {
			targetPersonalLayerId = (String)NsCollaboUtils.GetValue(info, "layerId");
			targetPersonalLayerName = (String)NsCollaboUtils.GetValue(info, "layerName");
		}
		// Both id and name must be non-null. A target map that lacks either key ends the command
		// here.
		if (targetPersonalLayerId == null || targetPersonalLayerName == null) { return; }

		String fmt = CmUtils.loadString(R.string.School_Msg_New_Page_From_Personal_Layer);
		// The resource uses %@ placeholders, which String.format does not accept, so they become
		// %s first. For example, a message "Copy %@?" with the name Ann formats to "Copy Ann?".
		fmt = fmt.replace("%@", "%s");

		String msg = String.format(fmt, targetPersonalLayerName);

		// This final copy is for the callback. The note and page controllers are captured as
		// effectively final locals.
		final String finalLayerId = targetPersonalLayerId;
		try {
			CmUtils.yesNoDialog(NtEditorWindowController.getCurrentActivity(), msg, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page is built only after the user confirms. A dialog failure is
						// logged and nothing is added.
						addPageFromPersonalLayer(note, pageController, finalLayerId);
					}
			}, false);
		}
		catch (Exception e) { CmLog.error(e); }
    }
	
	// ------------------------------------------------------------------------------------------
	// note - add a page made from the personal layer at the current page index
	//
	private static void addPageFromPersonalLayer(NtNoteController note, NtPageController pageController, String targetPersonalLayerId) {
		
		// The page is duplicated by a round trip through the paste-data path. The page model is
		// exported to a file and imported back as new models. The imported copy is then rewritten
		// so that the chosen personal layer becomes its common layer.
		File tempFile = DmUtils.createTempFileWithPrefix("paste", "state");
		try {
			// Exactly one page model goes into the export, so exactly one model is expected back
			// from the import.
			List<IModel> modelList = new ArrayList<IModel>();
			modelList.add(pageController.getModel());

			Map<String, Object> extras	= note.makePasteboardExtras(note.getModel(), modelList, note.getModelManager());
			// The exporter wraps the models in a root of model type pbpage that carries a !version
			// property of 1.
			NtPasteDataUtil.IRootModelCreator creator = new NtPasteDataUtil.IRootModelCreator() {
				public IModel create(IModelManager mm) {
					IModel root = null;
					root = mm.newModel("pbpage");
					root.setProperty("!version", 1);
					return root;
				}
			};

			// The variable is reassigned to the file the exporter returns, and the finally block
			// deletes whichever file it refers to at that point.
			tempFile = NtPasteDataUtil.exportModelsAsFile(modelList, note.getDocument(), creator, extras);

			List<IModel> modelsImported;
			try {
				// This pre-check accepts every imported page unchanged.
				NtPasteDataUtil.IPreChecker preChecker = new NtPasteDataUtil.IPreChecker() {
		    		public void preCheck(IModel modelPage) {
		    			return;
		    		}
		    	};
				modelsImported = NtPasteDataUtil.importModelsFromFile(tempFile, note.getDocument(), preChecker, null);
			} catch (Exception e) {
				CmLog.error("failed to retrieve page data in pasteboard, %s", e.toString());
				return;
			}

			// A null result or any count other than one imported model is ignored silently.
			if (modelsImported == null || modelsImported.size() != 1) {
				return;
			}
			// The conversion returns null when the copy is not a $page, when the layer id contains
			// none of the known marks, or when the page's stored type is 0. No page is added in
			// those cases.
			IModel model = convertPageModelFromPersonalToNormal(modelsImported.get(0), targetPersonalLayerId);
			
			List<IModel> pageList = null;
			if (model != null) {
				pageList = new ArrayList<IModel>();
				pageList.add(model);
			}
			if (pageList != null) {
				note.addPagesCore(pageList, note.getCurrentPageIndex(), null, true, true, null);
			}
		} finally{
			// This runs on every exit from the try, including the early returns above.
			tempFile.delete();
		}
	}

	// ------------------------------------------------------------------------------------------
	// note - convert page model from personal layer to normal
	//
	private static IModel convertPageModelFromPersonalToNormal(IModel modelPage, String targetPersonalLayerId) {
		// Only a model of type $page is converted; anything else yields null.
		if (!"$page".equals(modelPage.getModelType())) { return null; }

		// These marks separate a page id from the rest of a personal-layer id. They are tried in
		// the order user, group, class, teacher-personal, and the first one found wins.
		final String LayerId_Mark = "_[layer-forUser]_";
	
		final String LayerId_Mark_Group = "_[layer-forGroup]_";
		// Unlike the other marks, this one has no trailing underscore, so it matches even when
		// other characters follow the closing bracket directly.
		final String LayerId_Mark_Class = "_[layer-forClass]";
		final String LayerId_Mark_TeacherPersonal = "_[layer-forTeacherPersonal]_";
		
		int index = targetPersonalLayerId.indexOf(LayerId_Mark);
		if (index < 0) {
			index = targetPersonalLayerId.indexOf(LayerId_Mark_Group);
		}
		if (index < 0) {
			index = targetPersonalLayerId.indexOf(LayerId_Mark_Class);
		}
		if (index < 0) {
			index = targetPersonalLayerId.indexOf(LayerId_Mark_TeacherPersonal);
		}
		// The mark plus everything after it is the part shared by the same person's layer on every
		// page. For the id P1_[layer-forUser]_u7, the suffix is _[layer-forUser]_u7. A personal
		// layer in the copy matches when its own id ends with that suffix.
		String targetLayerIdMarkAndSuffix = null;
		if (index >= 0) {
			targetLayerIdMarkAndSuffix = targetPersonalLayerId.substring(index);
		}
		if (targetLayerIdMarkAndSuffix == null || targetLayerIdMarkAndSuffix.length() == 0) { return null; }

		// The type to assign is read from user defaults, with 1 as the default. The same value is
		// the fallback when the page has no stored type, so a page without one is still converted.
		int normalPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
		int schoolPageType = modelPage.getPropertyAsInt("forSchoolPageType", normalPageType);
		// A page whose stored type is 0 is returned as null and is not converted.
		if (schoolPageType == 0) { return null; }

		// The copy is given the default page type whatever personal type it had before.
		modelPage.setProperty("forSchoolPageType", normalPageType);
		
		String pageId = modelPage.getPropertyAsString("pageId");
		// The promoted layer takes the page's common-layer id; for example, page id P1 gives
		// P1_[layer-common].
		String commonLayerId = String.format("%s%s", pageId, "_[layer-common]");
		
		List<IModel> modelListToRemove = new ArrayList<IModel>();

		// This walks the page's direct children. Layers to drop are only collected here and are
		// removed after the walk, so the sibling links being followed are not changed while the
		// walk is in progress.
		IModel modelLayer = modelPage.getFirstChild();
		while (modelLayer != null) {
			if (modelLayer.getModelType().equals("$layer")) {
				String modelLayerType = modelLayer.getPropertyAsString("layerType");
				if (modelLayerType != null) {
					String modelLayerId = modelLayer.getPropertyAsString("layerId");
					// Every existing common layer is dropped, so the promoted personal layer takes
					// its place.
					if (modelLayerType.equals("system:common")) {
						modelListToRemove.add(modelLayer);
					}
					else if (modelLayerType.equals("system:personal")) {
						// A personal layer whose id ends with the target suffix is promoted in
						// place: its type becomes system:common and its id becomes the
						// common-layer id.
						if (modelLayerId.endsWith(targetLayerIdMarkAndSuffix)) {
							String layerId = commonLayerId;
							
							modelLayer.setProperty("layerType", "system:common");
							modelLayer.setProperty("layerId", layerId);

							// Only the first $draw child gets a new unit id derived from the new
							// layer id, such as P1_[layer-common]_[unit]_draw. Later $draw
							// children keep their ids.
							IModel modelDraw = modelLayer.getFirstChild();
							while (modelDraw != null) {
								if (modelDraw.getModelType().equals("$draw")) {
									String modelDrawUnitId = String.format("%s%s", layerId, "_[unit]_draw");
									modelDraw.setProperty("unitId", modelDrawUnitId);
									break;
								}
								modelDraw = modelDraw.getNextSibling();
							}
						}
						else {
							// Every other personal layer is dropped, so only the selected person's
							// content remains in the new page.
							modelListToRemove.add(modelLayer);
						}
					}
				}
			}
			// Layers of any other type, and children that are not layers at all, are left
			// untouched.
			modelLayer = modelLayer.getNextSibling();
		}

		// Each collected layer is detached from the page and then destroyed.
		for (IModel model : modelListToRemove) {
			modelPage.remove(model);
			model.destroy();
		}

		return modelPage;
	}

    // ------------------------------------------------------------------------------------------
	public static void handleSchoolManageClassList() {
		ScCollaboBgTaskForManageClassList task = new ScCollaboBgTaskForManageClassList(null);
		// doInBackground is called directly on the calling thread. The constructor receives null.
		task.doInBackground();
	}

	// ------------------------------------------------------------------------------------------
	/** @brief ユーザメニュー　個人モード開始 */
	public static void handleSchoolUserListStartPersonalModeByUser() {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		// The command must be enabled, and the mode bar must have a selected user with both a name
		// and an id. Otherwise the handler returns quietly.
		if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER)) { return; }

		String userName = null;
		String dcUserId = null;
		ScUserListItemData dic = editorWindowController.getCollaboModeBar().getSelectedUserDic(); // ContextMenu操作後なのでnullであることは通常ないが
		if (dic != null) {
			userName = dic.userName;
			dcUserId = dic.dcUserId;
		}
		if (dic == null || userName == null || dcUserId == null) { return; }

		NtNoteController mainSheet = editorWindowController.getMainSheet();
		NtPageController currentPage = mainSheet.getCurrentPage();
		int schoolPageType = currentPage.getSchoolPageType();
		// On page type 2, the selected user's group is used instead. Its id and name come from the
		// main sheet's group lookup for that user, and personal mode starts with the group flag
		// true.
		if (schoolPageType == 2) {
			Map<String, Object> groupDic = mainSheet.getBelongGroupDic(dcUserId);
			String groupId = (String)NsCollaboUtils.GetValue(groupDic, "group-id");
			String groupName = (String)NsCollaboUtils.GetValue(groupDic, "group-name");
			ScSchoolManager.sharedInstance().startPersonalMode(true, groupId, groupName);
		}
		else {
			// On any other page type, personal mode starts for the individual user, with the group
			// flag false.
			ScSchoolManager.sharedInstance().startPersonalMode(false, dcUserId, userName);
		}
		
		// On screens that are not tablet-sized, the collaboration mode panel is closed after the
		// mode starts. The cast requires the mode bar to be an NsCollaboModeDialog in that case.
		if (!CmUtils.isTabletSize(NtEditorWindowController.getCurrentActivity())){
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			if( ewc != null ){
				( (NsCollaboModeDialog)ewc.getCollaboModeBar() ).closeView();
			}
		}
		
	}	
	public static void handleSchoolUserListStartPersonalModeByGroup() {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		// This is the group counterpart of the handler above. It needs a selected group with both
		// a name and an id and always starts personal mode with the group flag true.
		if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP)) { return; }
		
		String groupName = null;
		String groupId = null;
		ScUserListSectionData dic = editorWindowController.getCollaboModeBar().getSelectedGroupDic(); // ContextMenu操作後なのでnullであることは通常ないが
		if (dic != null && dic.groupName != null && dic.groupId != null) {
			groupName = dic.groupName;
			groupId = dic.groupId;
		} else {
			return;
		}

		ScSchoolManager.sharedInstance().startPersonalMode(true, groupId, groupName);
		
		if (!CmUtils.isTabletSize(NtEditorWindowController.getCurrentActivity())){
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			if( ewc != null ){
				( (NsCollaboModeDialog)ewc.getCollaboModeBar() ).closeView();
			}
		}
	}

	public static void handleSchoolUserListStartFeaturedPersonalModeByUserWithContext(CmContext context){
		// This reads the three keys stored by handleSchoolTeacherModePresenter. The
		// isTeacherPersonalLayer value is unboxed into a boolean, so that key must be present.
		String userName = (String)context.getExtData("userName");
		String dcUserId = (String)context.getExtData("dcUserId");
		boolean isTeacherPersonalLayer = (Boolean)context.getExtData("isTeacherPersonalLayer");
		// The mode start is moved onto the UI thread. The group flag is always false here, because
		// this path starts mode for a single user.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				ScSchoolManager.sharedInstance().startFeaturedPersonalMode(false, dcUserId, userName, isTeacherPersonalLayer);
			}
		});
	}
	
	/**ユーザメニュー　個人モード開始(自動巡回)*/
	public static void handleSchoolUserListStartFeaturedPersonalModeByUser() {
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER)) { return; }

		String userName = null;
		String dcUserId = null;
		final ScUserListItemData dic = editorWindowController.getCollaboModeBar().getSelectedUserDic(); // ContextMenu操作後なのでnullであることは通常ないが
		if (dic != null) {
			userName = dic.userName;
			dcUserId = dic.dcUserId;
		}
		if (dic == null || userName == null || dcUserId == null) { return; }
		
		NsCollaboUserInfo presenterUserInfo = NsCollaboManager.getInstance().presenterUserInfo();
		// If this device is not the presenter, it requests presenter status first. The mode start
		// is then deferred through waitTillPresenter until presenter status is held and no
		// received directions are pending.
		if (presenterUserInfo == null || !presenterUserInfo.isMyself) {
			schoolTeacherModePresenter();
		}
		
    	final String finalDcUserId = dcUserId;
    	final String finalUserName = userName;
		waitTillPresenter(new Runnable() {
			public void run() {
				NtNoteController mainSheet = editorWindowController.getMainSheet();
				NtPageController currentPage = mainSheet.getCurrentPage();
				// The featured mode uses the teacher's personal layer only when a teacher selected
				// their own user id.
				boolean isTeacherPersonalLayer = ScSchoolManager.sharedInstance().isTeacher() && ScSchoolUtils.getUserId().equals(finalDcUserId);
				// The page type is read when the deferred runnable runs, not when the menu was
				// tapped. On type 2, the user's group is featured instead of the user.
				if (currentPage.getSchoolPageType() == 2) {
					Map<String, Object> groupDic = mainSheet.getBelongGroupDic(finalDcUserId);
					String groupId = (String)NsCollaboUtils.GetValue(groupDic, "group-id");
					String groupName = (String)NsCollaboUtils.GetValue(groupDic, "group-name");
					ScSchoolManager.sharedInstance().startFeaturedPersonalMode(true, groupId, groupName, isTeacherPersonalLayer);
				}
				else {
					ScSchoolManager.sharedInstance().startFeaturedPersonalMode(false, finalDcUserId, finalUserName, isTeacherPersonalLayer);
				}
			}
		});
		
		// The phone-size panel closes immediately, before the deferred mode start has run.
		if (!CmUtils.isTabletSize(NtEditorWindowController.getCurrentActivity())){
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			if( ewc != null ){
				( (NsCollaboModeDialog)ewc.getCollaboModeBar() ).closeView();
			}
		}
	}

	
	/**グループメニュー　個人モード開始(自動巡回)*/
	public static void handleSchoolUserListStartFeaturedPersonalModeByGroup() {
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if (!editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP)) { return; }
		
		String groupName = null;
		String groupId = null;
		final ScUserListSectionData sectionDataDic = editorWindowController.getCollaboModeBar().getSelectedGroupDic(); // ContextMenu操作後なのでnullであることは通常ないが
		final ScUserListItemData userDic;
		String userName = null;
		String dcUserId = null;
		boolean isTeacherPersonalLayer = false;
		
		// A selected group takes priority. Without one, the selected user is used, but only when a
		// teacher picked their own id; any other user makes the handler return without action.
		if (sectionDataDic != null && sectionDataDic.groupName != null && sectionDataDic.groupId != null) {
			groupName = sectionDataDic.groupName;
			groupId = sectionDataDic.groupId;
		} else {
			// グループが選択されていない場合は、選択中のユーザについて処理する
			userDic = editorWindowController.getCollaboModeBar().getSelectedUserDic();
			if (userDic != null && userDic.userName != null && userDic.dcUserId != null) {
				userName = userDic.userName;
				dcUserId = userDic.dcUserId;
			} else {
				return;
			}
			// 自分が自身のuserIdを選択しているか
			if (ScSchoolManager.sharedInstance().isTeacher() && ScSchoolUtils.getUserId().equals(dcUserId)) {
				isTeacherPersonalLayer = true;
			}
			if (!isTeacherPersonalLayer) {
				return;
			}
		}
		// As in the per-user handler, presenter status is requested when this device does not hold
		// it, and the start waits for it.
		NsCollaboUserInfo presenterUserInfo = NsCollaboManager.getInstance().presenterUserInfo();
		if (presenterUserInfo == null || !presenterUserInfo.isMyself) {
			schoolTeacherModePresenter();
		}
		
    	final String finalDcUserId = dcUserId;
    	final String finalUserName = userName;
    	final String finalGroupId = groupId;
    	final String finalGroupName = groupName;
    	final boolean isTeacherPersonalLayerFinal =isTeacherPersonalLayer;
		waitTillPresenter(new Runnable() {
			public void run() {
				// Exactly one of the two branches above filled in values. The own-layer case uses
				// the user id and name; the group case uses the group id and name.
				if (isTeacherPersonalLayerFinal) {
					ScSchoolManager.sharedInstance().startFeaturedPersonalMode(false, finalDcUserId, finalUserName, isTeacherPersonalLayerFinal);
				} else {
					ScSchoolManager.sharedInstance().startFeaturedPersonalMode(true, finalGroupId, finalGroupName, isTeacherPersonalLayerFinal);
				}
			}
		});
		
		if (!CmUtils.isTabletSize(NtEditorWindowController.getCurrentActivity())){
			NtEditorWindowController ewc = editorWindowController;
			if( ewc != null ){
				( (NsCollaboModeDialog)ewc.getCollaboModeBar() ).closeView();
			}
		}
	}

	/**自分がプレゼンターになり、受信待ちがなくなってから実行する*/
	public static void waitTillPresenter(final Runnable runnable){
    	// Without a direction manager there is nothing to wait for, so the runnable runs at once
    	// on the calling thread.
    	final NsDirectionManager directionManager = NtEditorWindowController.getInstance().getDocument().getDirectionManager();
    	if (directionManager == null) {
    		runnable.run();
    		return;
    	}

    	// Each check runs in the background after 100 ms. If this device is not the presenter, or
    	// the receive invoker still has queued items, another check is scheduled. Otherwise the
    	// runnable is posted to the UI thread after a further 100 ms. The checks continue until
    	// both conditions are met.
    	CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
			@Override
			public void run() {
				NsCollaboUserInfo info = NsCollaboManager.getInstance().presenterUserInfo();
				boolean isMyPresenter = info != null && info.isMyself;
				if (!isMyPresenter || directionManager.receiveInvoker().hasNext()) {
	    	    	waitTillPresenter(runnable);
				}
				else {
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(runnable, 100);
				}
			}
    	}, 100, null);
	}

	// ------------------------------------------------------------------------------------------
	/** @brief グルーピングメニュー生徒転入 */
	public static void handleGroupingStudentGroupMenuTapped(CmContext context) {
		// This moves one user between groups. The user's entry is removed from the old group, a
		// new entry is appended to the target group, and the list is written back with
		// setGroupList.
		Map<String ,Object> map = (Map<String ,Object>)context.getExtData("GroupingData");
		
		String groupId = (String)NsCollaboUtils.GetValue(map, "groupId");
		ScUserListItemData userDic = (ScUserListItemData)NsCollaboUtils.GetValue(map, "userDic");
		String oldGroupId = (String)NsCollaboUtils.GetValue(map, "oldGroupId");

		// ユーザが選択されていることの確認
		if (userDic == null || userDic.userName == null || userDic.dcUserId == null) { return; }

		String userName = userDic.userName;
		String dcUserId = userDic.dcUserId;
		// classNumber may be null and is copied into the new entry as it is.
		String classNumber = userDic.classNumber;
		
		// 最新のグループリストを取得する
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		List<Map<String, Object>> groupList = null;
		NtNoteController noteCont = ewc.getMainSheet();
		// Only the outer list is copied. The group maps and their user lists are the same objects,
		// so the removal and addition below change them directly, even before setGroupList is
		// called.
		if (noteCont.getGroupList() != null) {
			groupList = new ArrayList<Map<String, Object>>();
			groupList.addAll(noteCont.getGroupList());
		}
		
		// 元のグループからユーザ削除
		boolean isDel = false;
		for (Map<String, Object> g : groupList) {
			String gid = (String) NsCollaboUtils.GetValue(g, "group-id");
			// The TEACHER group is skipped in both loops, so it is never the source or the target
			// of a move.
			if ("TEACHER".equals(gid)) {
				continue;
			}
			
			// The comparison handles null on both sides: a null old group id matches a group whose
			// group-id is absent.
			if ((gid == null) ? (oldGroupId == null) : gid.equals(oldGroupId)) {
				List ul = (List) NsCollaboUtils.GetValue(g, "user-list");
				Map userInfo = null;
				for (Object obj : ul) {
					Map m = (Map) obj;
					if (m != null) {
						String modelid = (String) NsCollaboUtils.GetValue(m, "user-id");
						if (modelid != null) {
							if (modelid.equals(dcUserId)) {
								userInfo = m;
								break;
							}
						}
					}
				}
				
				// The name stored in the old group's entry replaces the name from the list item,
				// so the new entry carries the stored name.
				if (userInfo != null) {
					userName = (String) NsCollaboUtils.GetValue(userInfo, "user-name");
					ul.remove(userInfo);
					isDel = true;
				}
			}

			// The search stops after the first group that actually contained the user. A group
			// with a matching id that lacks the user lets the search continue.
			if (isDel) {
				break;
			}
		}
		
		// 対象グループにユーザ追加
		boolean isAdd = false;
		for (Map<String, Object> g : groupList) {
			String gid = (String) NsCollaboUtils.GetValue(g, "group-id");
			if ("TEACHER".equals(gid)) {
				continue;
			}
			
			// The user is added to the first non-TEACHER group with a matching id. If no group
			// matches, the user is removed from the old group but not added anywhere.
			if ((gid == null) ? (groupId == null) : gid.equals(groupId)) {
				List ul = (List) NsCollaboUtils.GetValue(g, "user-list");
				// The new entry uses the same user-id, user-name and class-number keys that
				// getBelongGroupId and getScoreTargetUserList read.
				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("user-id", dcUserId);
				userInfo.put("user-name", userName);
				userInfo.put("class-number", classNumber);
				ul.add(userInfo);
				isAdd = true;
			}
			if (isAdd) {
				break;
			}
		}
		
		// リスト更新
		noteCont.setGroupList(groupList);
	}
	
	/**
	 * 指定ユーザを所属させているグループを取得する。
	 */
	public static String getBelongGroupId(String userId, List<Map<String, Object>> groupList) {

		// This returns the group-id of the first group whose user list contains the id. Null
		// groups and null user lists are skipped, and the TEACHER group is not excluded. An empty
		// string means not found, including when the group list is null. A matching group without
		// a group-id yields null.
		if (groupList != null) {
			for (Map<String, Object> g : groupList) {
				if (g == null) {
					continue;
				}
				List userList = (List) NsCollaboUtils.GetValue(g, "user-list");
				if (userList == null) {
					continue;
				}
				
				for (Object obj : userList) {
					Map m = (Map) obj;
					String mid = (String) NsCollaboUtils.GetValue(m, "user-id");
					if (mid != null && mid.equals(userId)) {
						return (String) NsCollaboUtils.GetValue(g, "group-id");
					}
				}
			}
		}
		
		return "";
	}
	
	// ------------------------------------------------------------------------------------------
	/** @brief 個人ステータスクリア */
	public static void handleSchoolResetPersonalStatus() {
		// The property is set to notyet through changeMembersProperty with a null first argument.
		// notyet is also the value the status buttons send when they clear a status.
		NsCollaboManager.getInstance().changeMembersProperty(null, "schoolPersonalStatus", "notyet"); // clear schoolPersonalStatus properties
	}

	// ------------------------------------------------------------------------------------------
    public static void onCollaboDocumentOpening(NtDocumentEditor documentEditor)
    {
    	// Opening a collaborative document initializes the manager right away. The mode2 info is
    	// loaded later, once the document has opened.
    	ScSchoolManager.sharedInstance().initializeOnOpenningCollaboDocument();
    }
    // ------------------------------------------------------------------------------------------
    public static void onCollaboDocumentOpened()
    {
    	// The mode2 info is loaded on the UI thread from the current editor's document and is
    	// skipped when no editor exists yet.
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
				if (editorViewController != null) {
					ScSchoolManager.sharedInstance().initMode2Info(editorViewController.getDocument());
				}
			}
    	});
    }
	// ------------------------------------------------------------------------------------------
    public static void onCollaboDocumentClosed()
    {
    	// Closing ends the manager's collaboration state first and then resets the mode2 info by
    	// passing null.
    	ScSchoolManager.sharedInstance().terminateOnCloseCollaboDocument();
    	ScSchoolManager.sharedInstance().initMode2Info(null);
    }
	// ------------------------------------------------------------------------------------------
    public static void onNormalDocumentOpening(NtDocumentEditor documentEditor)
    {
    	// For a non-collaborative document, the mode2 info is loaded on the UI thread from the
    	// current editor's document. With no editor instance, nothing is scheduled.
    	final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();

		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					ScSchoolManager.sharedInstance().initMode2Info(editorViewController.getDocument());
				}
			});
		}
    }
    
	// ------------------------------------------------------------------------------------------
    //●Private
	private static NtNoteController getNoteController() {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if (editorWindowController == null) { return null; }
		
		// This returns null when there is no editor instance. Callers throughout this class treat
		// null as "do nothing".
		return editorWindowController.getMainSheet();
	}

	// ------------------------------------------------------------------------------------------
    //●校務表示ボタン操作
	public static void handleSchoolPageTypeButtonTap(View btn) {
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (instance != null && instance.getEditorDelegate() != null) {
	        // ページ種別ボタンタップ
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			// Online, the page-type menu is shown. Offline with a collaborative document, the
			// collaboration mode is toggled instead. Offline without one, the menu is shown. Any
			// other connect status does nothing.
			NsCollaboManager.ConnectStatus connectStatus = collaboManager.connectStatus();
			if (connectStatus == NsCollaboManager.ConnectStatus.ONLINE) { // オンラインの時にはメニュー表示
				instance.getEditorDelegate().getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE, btn, new Rect(), FxManager.FxAnchorState.TOP);
	        }
			else if (connectStatus == NsCollaboManager.ConnectStatus.OFFLINE) { // オフラインの時には
				if (collaboManager.isCollabo()) { // 共同作業のドキュメントだった場合には共同作業モードを切り替える
					NsCollaboCommand.changeCollaboMode();
				}
				else { // 非共同作業のドキュメントだった場合には、メニュー表示
					instance.getEditorDelegate().getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE, btn, new Rect(), FxManager.FxAnchorState.TOP);
				}
			}

		}
	}

	// ------------------------------------------------------------------------------------------
    //●編集レイヤボタン操作
	public static void handleSchoolEditLayerButtonTap(View btn) {
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (instance != null && instance.getEditorDelegate() != null) {
	        // 表示レイヤボタンタップ
			instance.getEditorDelegate().getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_SCHOOL_BTNMENU_EDITLAYER, btn, new Rect(), FxManager.FxAnchorState.TOP);
		}
	}

	// ------------------------------------------------------------------------------------------
    //●教師モードボタン操作処理呼び出し
	public static void handleSchoolTeacherModeButtonTap(NtCommand command, View btn) {
		NtCommand tmp_command;
		// The lock button toggles: it maps to LOCK when isScreenLock() is false and to FREE when
		// it is true.
		if (command == NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK) {
			if (ScSchoolManager.sharedInstance().isScreenLock()) {
				tmp_command = NtCommand.CMD_SCHOOL_TEACHERMODE_FREE;
			}
			else {
				tmp_command = NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK;
			}
		}
		else if (command == NtCommand.CMD_SCHOOL_TEACHERMODE_PRESENTER) {
			ScSchoolManager manager = ScSchoolManager.sharedInstance();
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			// The presenter button maps to PRESENTER when the screen is locked or no presenter
			// exists, and to FREE otherwise. Every other command maps to FREE. The mapped command
			// runs only if it is enabled.
			if (manager.isScreenLock() || !collaboManager.existPresenter()) {
				tmp_command = NtCommand.CMD_SCHOOL_TEACHERMODE_PRESENTER;
			}
			else {
				tmp_command = NtCommand.CMD_SCHOOL_TEACHERMODE_FREE;
			}
		}
		else {
			tmp_command = NtCommand.CMD_SCHOOL_TEACHERMODE_FREE;
		}
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (instance.getCommandManager().isCommandSurelyEnabled(tmp_command)) {
    		instance.getCommandManager().execCommand(tmp_command, null );
    	}
	}

	// ------------------------------------------------------------------------------------------
    //●モニタリングボタン操作処理呼び出し
	public static void handleSchoolTeacherMonitoringButtonTap(View btn) {
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
    	if (instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_TEACHERMODE_MONITORING)) {
    		instance.getCommandManager().execCommand(NtCommand.CMD_SCHOOL_TEACHERMODE_MONITORING, null);
    	}
	}
	
	// ------------------------------------------------------------------------------------------
    //●doit ステータスボタン
	public static void handleSchoolStatusDoItBtnTap(View btn) {
		// A selected button means this status is currently set, so a tap clears it to notyet. An
		// unselected button sets doit.
		ScSchoolManager.sharedInstance().changeUserPropertyForSchoolPersonalStatus(btn.isSelected() ? "notyet" : "doit");
	}
	// ------------------------------------------------------------------------------------------
    //●help ステータスボタン
	public static void handleSchoolStatusHelpBtnTap(View btn) {
		// This works the same way as the doit button but sets help.
		ScSchoolManager.sharedInstance().changeUserPropertyForSchoolPersonalStatus(btn.isSelected() ? "notyet" : "help");
	}
	
	// ------------------------------------------------------------------------------------------
    //●「クラス管理」操作
    public static void handleSchoolManageClassListButtonTap() {
    	NtEditorWindowController instance = NtEditorWindowController.getInstance();
    	if (instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_MANAGE_CLASS_LIST)) {
    		instance.getCommandManager().execCommand(NtCommand.CMD_SCHOOL_MANAGE_CLASS_LIST, null);
    	}
    }

	// ------------------------------------------------------------------------------------------
    //●校務版 個人ステータスをクリア
    public static void showSchoolResetPersonalStatusMenu(View view) {
        ArrayList<UiMenuItem> uiMenuItems = new ArrayList<UiMenuItem>();

        UiMenuItem titleMenu = new UiMenuItem();
        titleMenu.set_captionid(R.string.SchoolMenu_Reset_Personal_Status);

        titleMenu.set_kind(UiMenuItem.MenuKind.NORMAL);
        // The Japanese locale gets its own icon for the menu item. Every other locale uses the
        // default icon.
        if (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) {
            titleMenu.set_NormalIcon_resid(R.drawable.mnu_icon_school_reset_personal_status_jp);
        } else {
            titleMenu.set_NormalIcon_resid(R.drawable.mnu_icon_school_reset_personal_status);
        }
        
        uiMenuItems.add(titleMenu);
        
        ((EditorActivity) NtEditorWindowController.getCurrentActivity()).showActionMenu(
        		uiMenuItems, view, CustomMenuView.MenuDirection.MENU_DOWN, true, new EditorActivity.Completion() {
			@Override
			public void action(Object value) {
                // The completion ignores its value, so any tap on the single menu item runs the
                // reset. The reset still checks whether the command is enabled.
                ScSchoolCommand.handleResetPersonalStatusMenuTapped();		
			}
		});
    }

	// ------------------------------------------------------------------------------------------
    //●校務版 個人ステータスをクリア
    public static void handleResetPersonalStatusMenuTapped() {
    	NtEditorWindowController instance = NtEditorWindowController.getInstance();
    	if (instance != null) {
    		if (instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_RESET_PERSONAL_STATUS)) {
    			instance.getCommandManager().execCommand(NtCommand.CMD_SCHOOL_RESET_PERSONAL_STATUS, null);
    		}
    	}
    }
    
    // ------------------------------------------------------------------------------------------
    //●校務  個人/個別モード切り替え
    public static void handleSchoolPersonalMode(int value) {
    	NtNoteController noteController = getNoteController();
        if(noteController != null) {
        	ScSchoolManager manager = ScSchoolManager.sharedInstance();
        	// The value 1 is refused with an alert while scores are enabled. Any other value is
        	// passed to setPersonalModeType unchanged.
        	if (value == 1 && manager.scoreEnabled()) {
        		// スコアが設定されているときはエラー
        		NsCollaboUtils.showAlertMessage(R.string.MMJNT_LSTR_MSG_ERR_STUDENT_TO_EACH_OTHER_VIEW);
        		return;
        	}
        	
        	noteController.setPersonalModeType(value);
        }
    }

	// ------------------------------------------------------------------------------------------
	//●校務表示ボタン操作
	public static void handleSchoolPersonalModeTypeButtonTap(View btn) {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		editorWindowController.getEditorDelegate().getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_SCHOOL_PERSONAL_MODE, btn, new Rect(), FxManager.FxAnchorState.TOP);
	}
	
	// ------------------------------------------------------------------------------------------
	public static void handleHideStudentName() {
		NtNoteController noteController = getNoteController();
		if(noteController != null) {
			noteController.setHiddenStudentName(true);
			// The monitoring state is reset after each change of the name-visibility setting. The
			// show handler below does the same.
			ScMonitorList.resetMonitoringState();
		}
	}

	public static void handleShowStudentName() {
		NtNoteController noteController = getNoteController();
		if(noteController != null) {
			noteController.setHiddenStudentName(false);
			ScMonitorList.resetMonitoringState();
		}
	}

	// ------------------------------------------------------------------------------------------
	// スタート
	public static void handleStart() {
		// The start, end, restart and early-start handlers share one pattern: a non-cancelable
		// yes/cancel dialog wrapped in UiAlertDialog, shown with the method's name as its tag, in
		// which only yes runs the action.
		Runnable action = () -> {
			// Start and restart both call changeMode2Start(false). The early-start handler differs
			// only in passing true.
			NsCollaboManager.getInstance().changeMode2Start(false);
		};
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(R.string.MMJNT_LSTR_DEADLINE_MSG_START);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleStart");
	}

	// ------------------------------------------------------------------------------------------
	// 終了
	public static void handleEnd() {
		Runnable action = () -> {
			NsCollaboManager.getInstance().changeMode2End();
		};
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(R.string.MMJNT_LSTR_DEADLINE_MSG_END);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleEnd");
	}

	// ------------------------------------------------------------------------------------------
	// 再開
	public static void handleReStart() {
		Runnable action = () -> {
			NsCollaboManager.getInstance().changeMode2Start(false);
		};
		
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(R.string.MMJNT_LSTR_DEADLINE_MSG_RESTART);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// モード開始
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleReStart");
	}

	// ------------------------------------------------------------------------------------------
	// 事前スタート
	public static void handlePrevStart() {
		Runnable action = () -> {
			NsCollaboManager.getInstance().changeMode2Start(true);
		};
		
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(R.string.MMJNT_LSTR_DEADLINE_MSG_PREVSTART);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handlePrevStart");
	}

	// ------------------------------------------------------------------------------------------
	// 状態設定
	public static void handleDeadlineSetting() {
    	ScSchoolManager manager = ScSchoolManager.sharedInstance();
    	
    	ScDeadlineSettingDialog dialog = new ScDeadlineSettingDialog();
    	// The dialog is opened in change mode and preset from the manager's current early-start
    	// mode, end mode, start time and end time.
    	dialog.m_changeMode = true;
    	dialog.m_prevStartMode = manager.deadlinePrevStartMode();
    	dialog.m_endMode = manager.deadlineEndMode();
    	dialog.m_startDate = manager.deadlineStartTime();
    	dialog.m_endDate = manager.deadlineEndTime();
    	dialog.setCentering(true);
    	FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
    	dialog.show(fm, "ScDeadlineSetting");
	}
	
	// ------------------------------------------------------------------------------------------
	// 回収ボックス
	public static void handleDeadlineLogList() {
		ScCollaboBgTaskForGetTestingLogList task = new ScCollaboBgTaskForGetTestingLogList(null);
		// The log-list task is given the current room id and run directly through doInBackground.
		task.RoomId = NsCollaboManager.getInstance().roomId();
		task.doInBackground();
	}
	
	// ------------------------------------------------------------------------------------------
	// スコアメニュー 評価する
	public static void handleReportByStudent() {
		Runnable action = () -> {
			ScCollaboBgTaskForSetReport task = new ScCollaboBgTaskForSetReport(null);
			task.RoomId = NsCollaboManager.getInstance().roomId();
			task.UserId = ScSchoolUtils.getUserId();
			// The report value differs by handler: 1 here and in the teacher version, 2 for the
			// student cancel, 3 for the teacher cancel. The task receives it unchanged.
			task.Report = 1;
			task.doInBackground();
		};
		
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(R.string.MMJNT_LSTR_SCORE_MSG_REPORT);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleReportByStudent");
	}
	
	// ------------------------------------------------------------------------------------------
	// スコアメニュー 評価をキャンセルする
	public static void handleUnReportByStudent() {
		Runnable action = () -> {
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			NtCommandManager cm = null;
			if (ewc != null) {
				cm = ewc.getCommandManager();
			}
			
			// The enablement check is repeated when yes is tapped. If the command has been
			// disabled since the dialog opened, a could-not-complete alert is shown instead of
			// sending.
			if (cm != null && cm.isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT)) {
				ScCollaboBgTaskForSetReport task = new ScCollaboBgTaskForSetReport(null);
				task.RoomId = NsCollaboManager.getInstance().roomId();
				task.UserId = ScSchoolUtils.getUserId();
				task.Report = 2;
				task.doInBackground();
			}
			else {
				NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted);
			}
		};
		
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(R.string.MMJNT_LSTR_SCORE_MSG_CANCELREPORT);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleUnReportByStudent");
	}
	
	// ------------------------------------------------------------------------------------------
	// スコアメニュー 評価する
	public static void handleReport() {
    	ScSchoolManager manager = ScSchoolManager.sharedInstance();
    	
    	// The target is the person shown in the personal-mode info view. Without one, no dialog
    	// appears. A null name becomes an empty string so the message still formats.
    	final String personalId = manager.personalIdForPersonalModeInfoView();
    	if (personalId == null) { return; }
    	
    	String name = manager.personalNameForPersonalModeInfoView();
    	if (name == null) { name = ""; }
		
		Runnable action = () -> {
			ScCollaboBgTaskForSetReport task = new ScCollaboBgTaskForSetReport(null);
			task.RoomId = NsCollaboManager.getInstance().roomId();
			task.UserId = personalId;
			task.Report = 1;
			task.doInBackground();
		};
		
		// 確認ダイアログを表示し、確認するとReportを送信する。
		String fmt = CmUtils.loadString(R.string.MMJNT_LSTR_SCORE_MSG_REPORT_BY_TEACHER);
		// The %@ placeholder is rewritten to %s for String.format, as in
		// handleSchoolNewPageFromPersonalLayer.
		fmt = fmt.replace("%@", "%s");

		String msg = String.format(fmt, name);
		
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(msg);

		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleReport");
	}
	// ------------------------------------------------------------------------------------------
	// スコアメニュー 評価をキャンセルする
	public static void handleUnReport() {
    	ScSchoolManager manager = ScSchoolManager.sharedInstance();
    	
    	final String personalId = manager.personalIdForPersonalModeInfoView();
    	if (personalId == null) { return; }
    	
    	String name = manager.personalNameForPersonalModeInfoView();
    	if (name == null) { name = ""; }
		
		// 確認ダイアログを表示し、確認すると評価の取り消しを送信する。
		Runnable action = () -> {
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			NtCommandManager cm = null;
			if (ewc != null) {
				cm = ewc.getCommandManager();
			}
			
			// The enablement check is repeated when yes is tapped, and a could-not-complete alert
			// replaces the send when the command has been disabled.
			if (cm != null && cm.isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_SCOREMENU_UNREPORT)) {
				ScCollaboBgTaskForSetReport task = new ScCollaboBgTaskForSetReport(null);
				task.RoomId = NsCollaboManager.getInstance().roomId();
				task.UserId = personalId;
				task.Report = 3;
				task.doInBackground();
			}
			else {
				NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted);
			}
		};
		
		String fmt = CmUtils.loadString(R.string.MMJNT_LSTR_SCORE_MSG_CANCELREPORT_BY_TEACHER);
		fmt = fmt.replace("%@", "%s");
		
		String msg = String.format(fmt, name);
		
		AlertDialog.Builder ab = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
		ab.setMessage(msg);
		ab.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		ab.setNegativeButton(R.string.Msg_CANCEL, null);
		ab.setCancelable(false);

		UiAlertDialog dlg = new UiAlertDialog(ab);
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dlg.show(fm, "handleUnReport");
	}
	
	// ------------------------------------------------------------------------------------------
	// スコアメニュー スコア付け
	public static void handleScore() {
    	ScSchoolManager manager = ScSchoolManager.sharedInstance();
    	
    	final String personalId = manager.personalIdForPersonalModeInfoView();
    	if (personalId == null) { return; }
    	
    	final String roomId = NsCollaboManager.getInstance().roomId();
    	if (roomId == null) { return; }

		// The previous score comes from the manager's score status and may be null. It becomes the
		// input dialog's initial value.
		Integer prevScore = (Integer)NsCollaboManager.GetValue(manager.scoreStatusInfoDic(), "score");
		
		executeSetScore(prevScore, roomId, personalId , true, null, true);
	}
	public static interface IScSetScoreCompletionAction {
		public void onComplete(boolean result, Map<String, Object> userInfo);
	}
	public static void executeSetScore(final Integer frstSvdScor, final String roomId, final String userId , final boolean isLocalCommand, final IScSetScoreCompletionAction completionAction, final boolean hideParentDialog) {
		// When the network is unavailable, an offline message is shown and the completion is
		// reported as false without opening the input dialog.
		if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
        	// オフラインの場合には、エラーメッセージ表示して終了
        	CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.MMJNT_LSTR_SCORESETTINGDLG_TITLE, null);
			if (completionAction != null) {
				completionAction.onComplete(false, null);
			}
			return;
        }
		
		final ScNumInputBoxDialog dlg = new ScNumInputBoxDialog();
		dlg.setDialogTitleId(R.string.MMJNT_LSTR_SCORESETTINGDLG_TITLE);
		dlg.setInitialValue(frstSvdScor);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean result) {
				// A false result means the dialog was closed without confirming, which reports
				// failure to the completion.
				if (result) {
					if (isLocalCommand) {
						// ローカル操作の時だけの処理
						if (NtDocument.processInhibitCommandForShareMenuScore(userId)) {
							// スコアを付ける事が出来るかのチェック
				    		NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted, new INsCollaboAction() {
								@Override
								public void action(boolean isCancelled) {
									// コマンド実行できなかったので動作しない
									if (completionAction != null) {
										completionAction.onComplete(false, null);
									}
								}
							});
							return;
		        		}
					}
					final Integer score = dlg.getInputValue();
					ScCollaboBgTaskForSetScore task = new ScCollaboBgTaskForSetScore(null);
					task.setAfterAction(new INsCollaboAction() {
						@Override
						public void action(final boolean isCancelled) {
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override
								public void run() {
									// A cancelled task reopens the input dialog with the score
									// just entered as the starting value. Retries therefore
									// continue until the send succeeds or the user closes the
									// dialog, and the completion fires once with the final
									// outcome.
									if (isCancelled) {
										// 失敗時(リトライ)
										executeSetScore(score, roomId, userId , isLocalCommand, completionAction, hideParentDialog);
									}
									else {
										// 成功時
										if (completionAction != null) {
											// On success, the completion receives the user info
											// returned by the task.
											completionAction.onComplete(true, task.getUpdatedUserInfoDic());
										}
									}
								}
							});
						}
					});
					task.RoomId = roomId;
					task.UserId = userId;
					// A null input means clear: the score is sent as 0 with ClearScore true.
					// Entering 85 sends Score 85 with ClearScore false.
					task.Score = (score != null) ? score.intValue() : 0;
					task.ClearScore = (score != null) ? false : true;
					task.doInBackground();
				}
				else {
					if (completionAction != null) {
						completionAction.onComplete(false, null);
					}
				}
			}
		});
		dlg.setCentering(true);
		// The flag passed in decides whether the dialog that opened this one is hidden while the
		// input dialog shows.
		dlg.setHideParentDialog(hideParentDialog);
		dlg.safeShow("ScNumInputBoxDialog");
	}

	// ------------------------------------------------------------------------------------------
	// スコアメニュー スコアログ
	public static void handleScoreLogList() {
    	ScSchoolManager manager = ScSchoolManager.sharedInstance();
    	
    	String personalId = manager.personalIdForPersonalModeInfoView();
    	if (personalId == null) { return; }
    	
    	final String roomId = NsCollaboManager.getInstance().roomId();
    	if (roomId == null) { return; }
    	
		ScCollaboBgTaskForGetScoreLogList task = new ScCollaboBgTaskForGetScoreLogList(null);
		task.RoomId = roomId;
		task.TargetUserId = personalId;
		task.doInBackground();
	}
	
	// ------------------------------------------------------------------------------------------
	// スコアメニュー スコアリスト
	public static void handleScoreList() {
		// ローカルからの取得の場合にはスコア対象者リストも取得
		List<Object> jsonList = getScoreTargetUserList();

		// The local score list is paired with the target users taken from the group list. If
		// parsing fails, no dialog is shown.
		List<Object> scdat = ScSchoolManager.sharedInstance().scoreList();
		ScScoreListDialog dialog = new ScScoreListDialog();
		dialog.EditorMode = true;
		if (dialog.parseScoreList(scdat, jsonList) == false) { return; }
		
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
		dialog.show(fm, "ScScoreListDialog");
	}
	public static List<Object> getScoreTargetUserList() {
		// ローカルからの取得の場合にはスコア対象者リストも取得
		List<Object> jsonList = new ArrayList<Object>();
		List<Map<String, Object>> groupList = NtEditorWindowController.getInstance().getMainSheet().getGroupList();
		if (groupList != null) {
			for (final Map<String, Object> g : groupList) {
				// The TEACHER group is skipped, so teachers never appear as score targets.
				if ("TEACHER".equals((String)NsCollaboUtils.GetValue(g, "group-id"))) { continue; }
				
				List ul = (List)NsCollaboUtils.GetValue(g, "user-list");
				if (ul == null) { continue; }
				
				// The loop holds the list's monitor. This only excludes other code that
				// synchronizes on the same list object.
				synchronized (ul) {
					for (Object obj : ul) {
						Map usinf = (Map)obj;
						final String userId = (String)NsCollaboUtils.GetValue(usinf, "user-id");
						final String userName = (String)NsCollaboUtils.GetValue(usinf, "user-name");
						final String classNumber = (String)NsCollaboUtils.GetValue(usinf, "class-number");
						
						// Each user becomes a map with userId, userName and classNo keys. A null
						// class number becomes an empty string.
						Map<String, Object> dic = new HashMap<String, Object>() {{
							put("userId", userId);
							put("userName", userName);
							put("classNo", ((classNumber != null) ? classNumber : ""));}};
						jsonList.add(dic);
					}
				}
			}
		}
		return jsonList;
	}
	
	// ------------------------------------------------------------------------------------------
	public static void handleScoreList(final String driveId, final List<String> docIdArray) {
		// Both a drive id and a non-empty document id list are needed; otherwise nothing happens.
		if (driveId == null || docIdArray == null || docIdArray.size() == 0) { return; }

		if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
	        // オフラインの場合には、エラーメッセージ表示して終了
	        CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORELIST, null);
	        return;
		}
		
		final INsCollaboAction action = new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				if (!isCancelled) {
					ScCollaboBgTaskForGetScoreList task = new ScCollaboBgTaskForGetScoreList(null);
					task.DriveId = driveId;
					task.DocIdList = docIdArray;
					task.doInBackground();
				}
			}
		};
		// The remote score list is fetched only after the collaboration info check calls back
		// without cancelling.
		NsCollaboCommand.checkCollaboInfoWithAfterAction(action);
	}
	
}
