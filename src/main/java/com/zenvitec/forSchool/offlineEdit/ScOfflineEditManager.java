/*
 * Controls offline editing of a school note by a non-teacher: it checks eligibility, switches the
 * main sheet into offline-edit mode and keeps the editor's info label in step. At the end it
 * either reflects the offline changes or removes them. No editing state is kept here; the current
 * NtEditorWindowController is looked up when needed. endOfflineEditMode leads to
 * reflectOfflineEdit, which runs ScCollaboBgTaskForReflectOfflineEdit; reflectOfflineEditFinished
 * checks its result and passes it to a callback that restores the UI on the main thread and the
 * layer state in the background. Static helpers detect offline personal layers in a model tree and
 * decide whether the status view is enabled.
 */
package com.zenvitec.forSchool.offlineEdit;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForReflectOfflineEdit;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.ns.ui.NsCollaboProgressView;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtIdentifiersModelVisitContext;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScOfflineEditManager {

	
	/**
	 * Created on first use by sharedInstance and then reused; the instance has no fields of its
	 * own.
	 */
	private static ScOfflineEditManager _sharedInstance = null;

	/*
	 * Constructors and Initializers
	 */	
	// singleton 
	
	public static ScOfflineEditManager sharedInstance() {
	    if (_sharedInstance == null) {
	        _sharedInstance = new ScOfflineEditManager();
	    }
	    return _sharedInstance;
	}
	
	private ScOfflineEditManager() {

	}

	/*
	 * Methods
	 */

	public boolean isOfflineEditEnabledNote(final NtNoteController noteCtrl) {
		// 生徒以外は不可
		if (ScSchoolManager.sharedInstance().isTeacher()) return false;
		// ユーザーの教室ページがなければ不可
		if (noteCtrl.isExistSchoolPageTypeUser() == false) return false;
		return true;
	}

	/**
	 * Unlike isOfflineEditEnabledNote, this judges one page by its school page type alone, without
	 * looking at the note.
	 */
	public boolean isOfflineEditEnabledPage(final NtPageController pageCtrl) {
		
		// 生徒以外は不可
		if (ScSchoolManager.sharedInstance().isTeacher()) return false;
		// 個人ページ以外は不可
		return pageCtrl.getSchoolPageType() == 1;

	}
	
	/**
	 * Returns false when there is no editor window or main sheet.
	 */
	public boolean isOfflineEditMode() {
		NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
		if (editorWindowCtrl == null) return false;
		NtNoteController mainSheetCtrl = editorWindowCtrl.getMainSheet();
		if (mainSheetCtrl == null) return false;
		else return mainSheetCtrl.isOfflineEditMode();
	}

	/**
	 * Does nothing when the note is not eligible; it sets the mode flag only and leaves the info
	 * label to updateOfflineEditModeInfo.
	 */
	public void startOfflineEditMode() {
		NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
		if (editorWindowCtrl == null) return;
		NtNoteController mainSheetCtrl = editorWindowCtrl.getMainSheet();
		if (mainSheetCtrl == null) return;
		if (isOfflineEditEnabledNote(mainSheetCtrl))	mainSheetCtrl.setIsOfflineEditMode(true);
	}

	/**
	 * isFirst true also lets a student in a collaborative document see the start-offline-edit
	 * guidance; otherwise only the editing label or nothing is shown. Example: a student not yet
	 * offline, with the start command enabled, sees the guidance when isFirst is true, while the
	 * same call with false hides the label.
	 */
	public void updateOfflineEditModeInfo(final boolean isFirst) {
		NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
		if (editorWindowCtrl == null) return;
		NtDocument doc = editorWindowCtrl.getDocument();
		if (doc == null) return;

		if (isFirst && ScSchoolManager.sharedInstance().isTeacher() == false && doc.isCollabo()) {
			if (isOfflineEditMode()) {
				// オフライン編集状態なのでオフライン編集中
				updateOfflineEditModeInfoLabel(CmUtils.loadString(R.string.MMJNT_LSTR_OFFLINE_EDITTING));

			} else if (editorWindowCtrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_START_OFFLINE_EDIT)) {
				// オフライン編集開始コマンドが有効な状況なのでオフライン編集案内
				updateOfflineEditModeInfoLabel(CmUtils.loadString(R.string.MMJNT_LSTR_START_OFFLINE_EDIT));

			} else {
				// 何もなし
				hideOfflineEditModeInfo();
			}

		} else {

			if (isOfflineEditMode()) {
				updateOfflineEditModeInfoLabel(CmUtils.loadString(R.string.MMJNT_LSTR_OFFLINE_EDITTING));
			} else {
				hideOfflineEditModeInfo();
			}
		}
	}
	public void hideOfflineEditModeInfo() {
		updateOfflineEditModeInfoLabel(null);
	}
	/**
	 * A null title hides the label; either way the collaboration bar's school button is refreshed,
	 * and nothing happens when there is no editor delegate.
	 */
	void updateOfflineEditModeInfoLabel(final String title) {
		NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
		INtEditor editor = editorWindowCtrl.getEditorDelegate();
		if (editor != null) {
			if (title != null) editor.showOfflineEditModeInfo(title);
			else editor.hideOfflineEditModeInfo();
			NsCollaboModeViewBase collaboBarView = editorWindowCtrl.getCollaboModeBar();
			if (collaboBarView != null) collaboBarView.updateSchoolBtn();
		}
	}
	
	public void endOfflineEditMode() {
		final NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
		if (editorWindowCtrl == null) return;
		final NtNoteController noteController = editorWindowCtrl.getMainSheet();
		if (noteController == null) return;
		// Returns unless the main sheet is actually in offline-edit mode.
		if (noteController.isOfflineEditMode() == false) return;

		// When ending is allowed the edits are reflected at once, but this step is skipped if a
		// reflect task is already recorded on the document's direction manager.
		if (editorWindowCtrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_END_OFFLINE_EDIT)) {
			// 反映タスクが実行中でなければ反映する
			final NtDocument doc = editorWindowCtrl.getDocument();
			if (doc.getDirectionManager().bgTaskForReflectOfflineEdit() == null) {
				reflectOfflineEdit(noteController, false);
			}

		} else {
			// 反映できない旨を表示し、破棄するかを選ばせる

			NsCollaboSettings settings = (NsCollaboSettings)editorWindowCtrl.getDocument().getDocumentSettingsForType("MMJNsShareSettings");
			String nickName = settings.getOwnerNickName();

			String message = CmUtils.loadString(R.string.MMJNT_LSTR_CAN_NOT_REFLECT_OFFLINE_EDIT);
			if (nickName != null) {
				// The owner's nickname is appended through a second format string whose %@
				// placeholders are turned into %s for String.format.
				String format1 = CmUtils.loadString(R.string.MMJNT_LSTR_CAN_NOT_REFLECT_OFFLINE_EDIT2).replace("%@", "%s");
				String addMessage = String.format(format1, nickName);
				message = String.format("%s%s", message, addMessage);
			}

			final String _message = message;
			// The choice dialog needs the UI thread and an EditorActivity, so it is posted and run
			// through the current-activity manager.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					UiCurrentActivityManager.getInstance().runWithActivity(EditorActivity.class, new UiCurrentActivityManager.ICallWithActivity() {

						public void run(FragmentActivity activity) {

							CmUtils.selectDialog(activity, _message,
									null,
									CmUtils.loadString(R.string.dialog_button_ok),
									CmUtils.loadString(R.string.MMJNT_LSTR_REMOVE_OFFLINE_EDIT),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// The positive button keeps offline editing and
											// re-shows the info label; any other button reflects
											// with remove mode set, matching the remove button's
											// label.
											if (which == DialogInterface.BUTTON_POSITIVE) {
												updateOfflineEditModeInfo(true);

											} else {
												reflectOfflineEdit(noteController, true);
											}
										}
									}, false);


						}});

				}
			});


		}

	}
	/**
	 * Collects the note's pages of school page type 1 in page order and hands them to the reflect
	 * task; boRemoveMode goes to the task and also suppresses the completion toast.
	 */
	public void reflectOfflineEdit(final NtNoteController noteController, final boolean boRemoveMode) {

		// 対象教室ページを抽出
		int numOfPage = noteController.getNumberOfPages();
		final List<NtPageController> targetPageCtrls = new ArrayList<NtPageController>();
		for (int i=0; i<numOfPage; i++) {
			NtPageController pageCtrl = noteController.getPage(i);

			// 教室ページ個人レイヤだけを対象とする
			if (pageCtrl.getSchoolPageType() == 1) {
				targetPageCtrls.add(pageCtrl);
			}
		}

		// Runs after the task through reflectOfflineEditFinished; isCancel is true for a cancel or
		// any nonzero task result.
		final INsCollaboAction afterAction = new INsCollaboAction() {
			/*
			 *[[INsCollaboAction protocol]]
			 *
			 */
			@Override
			public void action(final boolean isCancel) {
				// On success the UI work runs on the main thread first, and only then is the edit
				// layer made editable in the background.
				if (isCancel == false) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						public void run(){

							// 反映完了メッセージ
							if (boRemoveMode == false) {
								NsCollaboProgressView.toast(R.string.MMJNT_LSTR_REFLECTED_OFFLINE_EDIT);
							}

							// 個人に切り替え
							noteController.changeTargetLayer(NtNoteController.TargetLayerType.PERSONAL);

							// 表示状態を更新
							updateOfflineEditModeInfo(false);

							CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
								@Override
								public void run() {
									// 編集可レイヤ更新
									noteController.setEditLayerEditable(true);
								}}, null, null);

						}
					});
				} else {
					// On cancel or failure the offline-edit flag is set back to true in the
					// background, and only afterwards is the label refreshed on the UI thread with
					// isFirst true.
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
						@Override
						public void run() {
							// オフライン編集モードに戻す
							noteController.setIsOfflineEditMode(true);

							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
								@Override
								public void run() {
									updateOfflineEditModeInfo(true);
								}});
						}}, null, null);
				}
			}
		};

		// タスク生成
		reflectOfflineEditFinished _reflectOfflineEditFinished = new reflectOfflineEditFinished();
		// The finisher is built first because the task takes it in its constructor; setBgTask then
		// links it back so it can read the task result.
		ScCollaboBgTaskForReflectOfflineEdit task = new ScCollaboBgTaskForReflectOfflineEdit(_reflectOfflineEditFinished);
		_reflectOfflineEditFinished.setBgTask(task);
		_reflectOfflineEditFinished.setAfterAction(afterAction);

		// 引数セット
		task.setTargetPageControllers(targetPageCtrls);
		// Targets and mode are set before the task is started below.
		task.setRemoveMode(boRemoveMode);
		// 実行
		task.doInBackground();

	}

	//////////////////////
	// PRIVATE SERVICES
	//////////////////////
	private static class reflectOfflineEditFinished implements INsCollaboAction {

		/**
		 * Must be set before action runs, since action reads its result without a null check.
		 */
		private ScCollaboBgTaskForReflectOfflineEdit mBgTask = null;
		private INsCollaboAction mAfterAction = null;
		public reflectOfflineEditFinished() {
		}
		public void setBgTask(final ScCollaboBgTaskForReflectOfflineEdit bgTask) {
			mBgTask = bgTask;
		}
		public void setAfterAction(final INsCollaboAction afterAction) {
			mAfterAction = afterAction;
		}

		/*
		 *[[INsCollaboAction protocol]]
		 *
		 */
		@Override
		public void action(final boolean isCancel) {

			// オフライン編集操作失敗の場合
			String message = null;
			// Result 2 gets a network-error alert; other nonzero results end as a cancel with no
			// message.
			if (mBgTask.getResult() == 2) {
				message = CmUtils.loadString(R.string.Cabinet_User_Msg_Network_Error);
			}
			if (message != null) {
				NsCollaboUtils.showAlertMessage(message);
			}

			// Example: result 0 with isCancel false reports success, while result 2 or any
			// isCancel true reports a cancel after any alert.
			if (mAfterAction != null) {
				// 成功時のみ正常終了
				if (isCancel == true || mBgTask.getResult() != 0) {
					mAfterAction.action(true);
				}
				else {
					mAfterAction.action(false);
				}
			}
		}
	}

	//////////////////////////////
	// サービス
	//////////////////////////////
	public static boolean hasOfflineEditLayerForRootModel(final IModel rootModel) {

		// Walks the whole model tree, collecting layers whose layerType is the offline personal
		// type, keyed by layerId; true only when at least one exists and the collaboration room is
		// not closed.
		ModelTraverser dm = NtFactoryMaps.createIdentifierModelTraverser();
		IModelVisitor dvis = new IModelVisitor(){

			@Override
			public void visit(final IModel model, final ModelVisitContext context) {
				if (model.getModelType().equals("$layer") == true) {
					visitModelForLayerId(model, context);
				}
			}};

			Map<String, Object> idList = offlineLayerIdentifiers(rootModel, dm, dvis);
			boolean isRoomClosed = NsCollaboManager.getInstance().isRoomClosed();
			return idList.size() != 0 &&  !isRoomClosed;

	}
	/**
	 * Returns the table filled during traversal; layers sharing a layerId end up as one entry, the
	 * last one visited.
	 */
	static Map<String, Object> offlineLayerIdentifiers(final IModel rootModel, final ModelTraverser modelTraverser, final IModelVisitor modelVisitor) {

		HashMap<String, Object> idTable = new HashMap<String, Object>();
		modelTraverser.traverse(rootModel,
				new NtIdentifiersModelVisitContext(modelVisitor,
						idTable, NtIdentifiersModelVisitContext.Command.CollectModel));

		return idTable;

	}
	static void visitModelForLayerId(final IModel currentModel, final ModelVisitContext context) {
		// The cast expects the NtIdentifiersModelVisitContext that offlineLayerIdentifiers hands
		// to the traversal.
		NtIdentifiersModelVisitContext tempContext = (NtIdentifiersModelVisitContext)context;

		String layerType = currentModel.getPropertyAsString("layerType");
		if ("system:offline_personal".equals(layerType)) {

			String layerId = currentModel.getPropertyAsString("layerId");
			tempContext.getIdTable().put(layerId, currentModel);

		}
	}

	/**
	 * False for a missing, read-only or non-collaborative document, in offline-edit mode while the
	 * set-note-mode command is enabled, and in online collaboration; otherwise true unless
	 * roomMode is readonly. Example: COLLABO mode while not ONLINE with a null roomMode gives
	 * true.
	 */
	public static boolean isEnabledStatusView() {
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();

		NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
		NtDocument doc = editorWindowCtrl.getDocument();
		if (doc == null || doc.isReadOnly()) return false;
		if (doc.isCollabo() == false) return false;

		if (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT
				&& editorWindowCtrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SET_NOTEMODE)) return false;
		else if (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO
				&& collaboManager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE) return false;
		else {
			String roomMode = collaboManager.roomMode();
			return roomMode == null || roomMode.equals("readonly") == false;
		}
	}
}
