/*
 * Exercises drive and class box management against the stub server. The first test calls cloud
 * service methods by name through executeWithAutoLoginFor. It switches the signed-in user between
 * owner and pupil with StubCloud.signIn, so each call runs as the intended account, and checks
 * membership by listing drive members. The second test opens DriveMemberAdminDialog on a bare
 * activity and drives its user and group pickers by clicking views. It polls the lists until the
 * server's answers arrive, then checks that only the picked class member was invited.
 */
package com.zenvitec.cs.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.params.CsCreateClassBoxParam;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetClassCodeParam;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsJoinClassBoxParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsUpdateClassBoxParam;
import com.zenvitec.cs.dc.response.CsCreateClassBoxResponse;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsGetClassCodeResponse;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsJoinClassBoxResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.management.DriveMemberAdminDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Create and rename a drive, invite and exclude a member, and join a class box by its participation code,
 * through the calls the drive screens make (CsCloudService.executeWithAutoLoginFor), against the stand-in; and a
 * member picked in the drive's member dialog (its user picker) is invited.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveManagementTest {
	@Rule public StubCloud cloud = new StubCloud();

	/**
	 * Calls the named service method with auto-login and fails the test on any non-zero error
	 * code; callers cast the result to that method's response type.
	 */
	static CsResponseBaseAbstract call(String method, Object param) {
		CsResponseBaseAbstract r = CsCloudService.executeWithAutoLoginFor(method, param);
		assertEquals(method + " failed", 0, r.errorCode);
		return r;
	}

	static List<String> memberIds(String driveId) {
		CsGetDriveMemberListParam p = new CsGetDriveMemberListParam();
		p.driveId = driveId;
		List<String> ids = new ArrayList<>();
		// Ids are turned into strings with String.valueOf, so they compare with the string userIds
		// returned by sign-in.
		for (Map<String, Object> m : ((CsGetDriveMemberListResponse) call("executeGetDriveMemberListWithParam", p)).list) ids.add(String.valueOf(m.get("userId")));
		return ids;
	}

	/**
	 * Looks the drive up by id among all drive entries and returns its name, or null when the id
	 * is not listed.
	 */
	static String driveName(String driveId) {
		for (Map<String, Object> e : ((CsGetDriveEntryResponse) call("executeGetDriveEntryWithParam", new CsGetDriveEntryParam())).list)
			if (driveId.equals(e.get("id"))) return (String) e.get("name");
		return null;
	}

	@Test
	public void driveAndClassBoxMembership() {
		// Both accounts are registered first; the pupil signs in once only to learn its userId,
		// and the owner signs in last, so the owner creates the drive.
		String owner = cloud.register("owner-pw1"), pupil = cloud.register("pupil-pw1");
		String pupilId = cloud.signIn(pupil, "pupil-pw1", true).userId;
		cloud.signIn(owner, "owner-pw1", true);

		CsCreateDriveParam create = new CsCreateDriveParam();
		create.driveName = "Team";
		String driveId = ((CsCreateDriveResponse) call("executeCreateDriveWithParam", create)).driveId;
		CsRenameDriveParam rename = new CsRenameDriveParam();
		rename.driveId = driveId;
		rename.driveName = "Team 2";
		call("executeRenameDriveWithParam", rename);
		assertEquals("Team 2", driveName(driveId));

		CsInviteToDriveParam invite = new CsInviteToDriveParam();
		invite.driveId = driveId;
		invite.message = "join us";
		Map<String, Object> who = new HashMap<>();
		who.put("userId", pupilId);
		who.put("type", 0);
		// List.of gives an immutable list, so it is copied into an ArrayList for the param's
		// field.
		invite.userIdList = new ArrayList<>(List.of(who));
		call("executeInviteToDriveWithParam", invite);
		// A pupil who was invited is listed as a member right away.
		assertTrue(memberIds(driveId).contains(pupilId));
		CsExcludeMemberFromDriveParam exclude = new CsExcludeMemberFromDriveParam();
		exclude.driveId = driveId;
		// The same user map that served for the invitation names the member to exclude.
		exclude.userList = new ArrayList<>(List.of(who));
		call("executeExcludeMemberFromDriveWithParam", exclude);
		assertFalse(memberIds(driveId).contains(pupilId));

		CsCreateClassBoxParam box = new CsCreateClassBoxParam();
		box.groupName = "Class 1A";
		// The class box's id comes back in the response's driveId field and is used as a drive id
		// from here on.
		String boxId = ((CsCreateClassBoxResponse) call("executeCreateClassBoxWithParams", box)).driveId;
		CsGetClassCodeParam codeParam = new CsGetClassCodeParam();
		codeParam.driveId = boxId;
		// The owner reads the join code, then closes the box to joining before the pupil tries the
		// code.
		String code = ((CsGetClassCodeResponse) call("executeGetClassCodeWithParams", codeParam)).joinCode;
		CsUpdateClassBoxParam closed = new CsUpdateClassBoxParam();
		closed.driveId = boxId;
		closed.joinEnabled = CsUpdateClassBoxParam.ClassBoxJoinStatus.DISABLED;
		call("executeUpdateClassBoxInfoWithParams", closed);

		cloud.signIn(pupil, "pupil-pw1", true);
		CsJoinClassBoxParam join = new CsJoinClassBoxParam();
		join.joinCode = code;
		// This call bypasses the call helper because a non-zero error code is the expected result
		// here: a closed box must refuse the join.
		assertNotEquals("joined a closed class box", 0, CsCloudService.executeWithAutoLoginFor("executeJoinClassBoxWithParams", join).errorCode);
		// The owner signs back in to reopen the box, reusing the same update param with ENABLED,
		// and then the pupil signs in again.
		cloud.signIn(owner, "owner-pw1", true);
		closed.joinEnabled = CsUpdateClassBoxParam.ClassBoxJoinStatus.ENABLED;
		call("executeUpdateClassBoxInfoWithParams", closed);
		cloud.signIn(pupil, "pupil-pw1", true);
		// A successful join returns the box's id, and the box then shows among the pupil's drive
		// entries under its group name.
		assertEquals(boxId, ((CsJoinClassBoxResponse) call("executeJoinClassBoxWithParams", join)).driveId);
		assertEquals("Class 1A", driveName(boxId));
	}

	/** Row of the picker's list whose item has that value under that key, or -1. */
	@SuppressWarnings("unchecked")
	static int rowOf(ListView list, String key, String value) {
		// Reads each adapter item as a map and returns the first row whose value under key equals
		// value; value must not be null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (value.equals(((Map<String, Object>) list.getAdapter().getItem(i)).get(key))) return i;
		return -1;
	}

	/**
	 * The drive's member dialog: "add member" opens the user picker, which lists every user; its group button lists a
	 * class box, which lists only that class's members; the one picked there is invited.
	 */
	@Test
	public void classMemberPickedInTheUserPickerIsInvited() throws Exception {
		// Three accounts: the owner, a pupil who joins the class box, and an outsider in no class,
		// which tells the full user list apart from the class's list.
		String owner = cloud.register("owner-pw1"), pupil = cloud.register("pupil-pw1"), outsider = cloud.register("other-pw1");
		String outsiderId = cloud.signIn(outsider, "other-pw1", true).userId;
		cloud.signIn(owner, "owner-pw1", true);
		CsCreateClassBoxParam box = new CsCreateClassBoxParam();
		box.groupName = "Class 1A";
		CsGetClassCodeParam codeParam = new CsGetClassCodeParam();
		codeParam.driveId = ((CsCreateClassBoxResponse) call("executeCreateClassBoxWithParams", box)).driveId;
		CsJoinClassBoxParam join = new CsJoinClassBoxParam();
		join.joinCode = ((CsGetClassCodeResponse) call("executeGetClassCodeWithParams", codeParam)).joinCode;
		// The pupil joins with the code while signed in, and then the owner signs back in to
		// create the drive and run the dialog.
		String pupilId = cloud.signIn(pupil, "pupil-pw1", true).userId;
		call("executeJoinClassBoxWithParams", join);
		cloud.signIn(owner, "owner-pw1", true);
		CsCreateDriveParam create = new CsCreateDriveParam();
		create.driveName = "Team";
		String driveId = ((CsCreateDriveResponse) call("executeCreateDriveWithParam", create)).driveId;
		// A bare AppCompatActivity hosts the dialogs and is registered with
		// UiCurrentActivityManager before the dialog is shown.
		FragmentActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		UiCurrentActivityManager.getInstance().registerActivity(screen);
		DriveMemberAdminDialog members = new DriveMemberAdminDialog(driveId, null);
		members.show(screen.getSupportFragmentManager(), "DriveMember");
		ShadowLooper.idleMainLooper();
		((ViewGroup) members.getDialog().findViewById(R.id.addMemberBtn)).getChildAt(0).performClick(); // UiButton takes its clicks on its face
		ShadowLooper.idleMainLooper();
		DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CabinetUserSlectDialog");
		ListView list = picker.getDialog().findViewById(R.id.listView);
		ViewGroup groupButton = picker.getDialog().findViewById(R.id.groupSelectBtn);
		long end = System.currentTimeMillis() + 20000; // the picker asks the server for all users, then for the groups
		// Polls for up to 20 seconds until the outsider is listed and the group button is enabled,
		// which shows that both answers have arrived.
		while ((rowOf(list, "userId", outsiderId) < 0 || !groupButton.isEnabled()) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		// At first the picker lists every user, including both the outsider and the pupil.
		assertTrue("all users are not listed", rowOf(list, "userId", outsiderId) >= 0 && rowOf(list, "userId", pupilId) >= 0);
		assertTrue("the group list never came", groupButton.isEnabled());
		groupButton.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		ListView groups = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CabinetGroupSlectDialog")).getDialog().findViewById(R.id.listView);
		int classRow = rowOf(groups, "group", "Class 1A");
		assertTrue("the group button does not list the class box", classRow >= 0);
		// getView builds the class box's row, and clicking it selects that group; the user list
		// then reloads with only the class's members.
		groups.getAdapter().getView(classRow, null, groups).performClick();
		end = System.currentTimeMillis() + 20000;
		// The filtered list arrives asynchronously, so it is polled until the pupil appears.
		while (rowOf(list, "userId", pupilId) < 0 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertTrue("the class's member is not listed", rowOf(list, "userId", pupilId) >= 0);
		// rowOf returns -1 here because the outsider is absent from the class's list.
		assertEquals("a user outside the class is listed", -1, rowOf(list, "userId", outsiderId));
		// Clicking the pupil's row selects that user for the invitation.
		list.getAdapter().getView(rowOf(list, "userId", pupilId), null, list).performClick();
		picker.getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // "done"
		end = System.currentTimeMillis() + 20000;
		// The invitation follows Done asynchronously, so the drive members are fetched from the
		// server on each pass, for up to 20 seconds.
		while (!memberIds(driveId).contains(pupilId) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertTrue(memberIds(driveId).contains(pupilId));
		// Only the picked pupil joins, and the outsider, never picked, stays out.
		assertFalse(memberIds(driveId).contains(outsiderId));
	}
}
