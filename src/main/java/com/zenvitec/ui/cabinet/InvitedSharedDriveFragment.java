/*
 * Shows an invitation to a shared drive, with a folder path bar, a message naming the drive and
 * its owner, and buttons to view members, join or decline. update decides visibility from the
 * current folder's type and label, fills the message, and shows either the waiting-for-sync note
 * or the join and decline buttons. The button handlers read the current folder from
 * FolderTreeViewFragment at click time, ask for confirmation, and call MainActivity to join or
 * decline. onResume calls update with that same current folder, and the root view is built once
 * and reused until onDestroyView.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

public class InvitedSharedDriveFragment extends CabinetNodeViewFragment {
	//
	// refer root view
	//
	private ViewGroup _rootView;
	/**
	 * Created in onCreateView; update uses it, so update must not run before the view exists.
	 */
	private FolderPathManager _folderPathMgr;

	@Override
	public void update(CabinetTreeItem currentFolder, boolean isChangeNode) {
		super.update(currentFolder, isChangeNode);

		boolean valid = currentFolder.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED;
		final String driveName = currentFolder.getLabelName();
		// The view stays shown only for an invited shared drive with a non-null label; anything
		// else hides it.
		valid = valid && (driveName != null);
		if (valid) { // show
			_rootView.setVisibility(View.VISIBLE);

			String ownerNickname = currentFolder.getOwnerName();
			if (ownerNickname == null || ownerNickname.isEmpty()) {
				// An empty or missing owner nickname falls back to a fixed placeholder string.
				ownerNickname = CmUtils.loadString(R.string.Cabinet_SdMemberNoNickname);
			}

			_folderPathMgr.updateView(currentFolder);
			// update invitation message
			TextView tv = (TextView) _rootView.findViewById(R.id.cabinet_drive_invitation_guidance);
			String msg = CmUtils.loadString(R.string.Cabinet_SdParticipate_InviteMessage);
			// The template holds %ownerNickname% and %driveName% markers that are replaced
			// literally, not through format specifiers.
			msg = msg.replace("%ownerNickname%", ownerNickname);
			msg = msg.replace("%driveName%", driveName);
			tv.setText(msg);

			// update invite sync guide & participate and reject buttons
			final String INVITED_DRIVE_ID = currentFolder.getDriveId();
			boolean isWaitSync = MainActivity.isSyncWaitingInvitedDrive(INVITED_DRIVE_ID);
			// A drive waiting for sync hides the join and decline buttons and shows the guidance;
			// otherwise the buttons show and the guidance is removed.
			showWaitSyncGuidance(isWaitSync);

		} else { // hide
			// INVISIBLE keeps the view's space in the parent layout, unlike GONE.
			_rootView.setVisibility(View.INVISIBLE);
		}
		_rootView.requestLayout();
	}

	//
	// life cycle of fragment
	//
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

	}

	/**
	 * onCreateView()
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view kept from an earlier call, so the listeners and path manager below are
		// set up only once per view lifetime.
		if (_rootView != null) {
			return _rootView;
		}

		// inflate layout and initialize fragment.
		_rootView = (ViewGroup) inflater.inflate(R.layout.fragment_invited_shared_drive, container, false);

		FragmentActivity activity = getActivity();
		final Resources res = getResources();

		// gen fold path
		HorizontalScrollView folderPathVw = (HorizontalScrollView) _rootView.findViewById(R.id.cabinet_folder_path_view);
		// The host activity is cast to both listener types, so any activity hosting this fragment
		// must implement them.
		_folderPathMgr = new FolderPathManager(folderPathVw, activity, (FolderTreeViewFragment.OnFolderClickListener) activity,
				(FolderTreeChangeEventListener) activity);


		// >> the drive button
		UiButton memberBtn = (UiButton) _rootView.findViewById(R.id.cabinet_drive_member_button);
		memberBtn.setMainTitle(res.getString(R.string.Cabinet_ParticipantsBtnCaption));
		memberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drive is taken from the folder current at click time, not from the one last
				// passed to update.
				CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
				String driveId = folder.getDriveId();
				if (driveId != null) {
					String groupId = FolderTreeViewFragment.getCurrentFolder().getGroupId();
					MainActivity.showDriveMember(getActivity(), driveId, groupId);
				}
			}
		});
		// << the drive button


		// >> the participate button
		UiButton pcpBtn = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_participate_button);
		pcpBtn.setMainTitle(res.getString(R.string.Cabinet_SdParticipate_AcceptBtnCaption));
		pcpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joining is refused with an alert while a sync is running; declining has no such
				// check.
				if(DmDCSyncManager.getInstance().isProcessing()){
					CabinetUtils.showCabinetAlertDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop));
					return;
				}

				// show confirmation
				String msg = res.getString(R.string.Cabinet_SdParticipate_AcceptConfirm_Msg);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
							String driveId = folder.getDriveId();
							// On success, setParticipateRejectButtonEnabled(true) hides the
							// buttons for the waiting state. The argument works in reverse, as
							// noted at that method.
							if (driveId != null && !driveId.isEmpty() && MainActivity.participateSharedDrive(getActivity(), driveId)) {
								setParticipateRejectButtonEnabled(true);
							}
						} catch (CmException e) {
							CmLog.error(e, "[NoteListViewFragment] :: ERROR InvitedSharedDrivePaticipate.onClick:");
						}
					}
				};
				CmUtils.yesNoDialog(getActivity(), msg, null, listener, false);
			}
		});
		// << the participate button


		// >> the reject button
		UiButton rejBtn = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_reject_button);
		rejBtn.setMainTitle(res.getString(R.string.Cabinet_SdParticipate_RejectBtnCaption));
		rejBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show confirmation
				String msg = res.getString(R.string.Cabinet_SdParticipate_RejectConfirm_Msg);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
							String driveId = folder.getDriveId();
							if (driveId != null) {
								boolean rejected = MainActivity.rejectSharedDrive(getActivity(), driveId);

								if(rejected){
									// A successful decline passes false, which makes both buttons
									// visible again.
									setParticipateRejectButtonEnabled(false);
								}
							}
						} catch (CmException e) {
							CmLog.error(e, "[NoteListViewFragment] :: ERROR InvitedSharedDrivePaticipate.onClick:");
						}
					}
				};
				CmUtils.yesNoDialog(getActivity(), msg, null, listener, false);
			}
		});
		// << the reject button


		return _rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes on every resume, so returning to the screen picks up a changed current folder
		// or sync state.
		update(FolderTreeViewFragment.getCurrentFolder(),true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void reloadAllView() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the cache makes the next onCreateView inflate and wire a fresh layout instead
		// of returning the old one.
		_rootView = null;
	}

	private void showWaitSyncGuidance(boolean isWait) {
		setParticipateRejectButtonEnabled(isWait);

		TextView waitView = (TextView) _rootView.findViewById(R.id.cabinet_drive_wait_sync_message);
		if (isWait) {
			String msg = CmUtils.loadString(R.string.Cabinet_SdParticipate_WaitSyncGuide);
			waitView.setText(msg);
			waitView.setVisibility(View.VISIBLE);
		} else {
			waitView.setVisibility(View.GONE);
		}
	}

	/**
	 * true hides both buttons and false shows both; only visibility changes, not the enabled
	 * state.
	 */
	private void setParticipateRejectButtonEnabled(boolean enabled) {
		UiButton pcpBtn = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_participate_button);
		UiButton rjcBtn = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_reject_button);
		if (enabled) {
			pcpBtn.setVisibility(View.GONE);
			rjcBtn.setVisibility(View.GONE);
		} else {
			pcpBtn.setVisibility(View.VISIBLE);
			rjcBtn.setVisibility(View.VISIBLE);
		}
	}
}
