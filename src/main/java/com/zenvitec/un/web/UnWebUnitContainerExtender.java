/*
 * Supplies context-menu commands for web units and carries out the web-related note commands,
 * reusing the image container for creating units. commandsForChildUnit offers commands only for
 * web models. performCommand sends each known command to a handler and reports whether it handled
 * it. Adding a unit and replacing a unit's page both run on the UI thread. When the
 * ImageQualityChoice setting is on, the user is first asked for standard or high resolution.
 */
package com.zenvitec.un.web;

import android.content.DialogInterface;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.forSchool.qrcode.ScQRCodeCommand;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.pm.PmNoBrowsingMushroom;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.image.UnImageUnitContainerExtender;

import java.util.ArrayList;
import java.util.List;

public class UnWebUnitContainerExtender extends UnImageUnitContainerExtender {

	@Override
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit)
	{
		// Other child model types get null from this extender.
		if ( UnWebUnit.MODELTYPE.equals(childUnit.getModel().getModelType()) )
		{
			ArrayList<NtUnitCommandInfo> commandInfos = new ArrayList<NtUnitCommandInfo>(2);

			// Open in Browser is offered only when the mushroom check is off and the
			// AppUnavailableWebUnit feature is not available; edit and QR code commands are always
			// added.
			if (!PmNoBrowsingMushroom.isMushroomEnabled() && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebUnit)) {
				// "Open in Browser"
				commandInfos.add(new NtUnitCommandInfo(NtCommand.CMD_CHANGE_WEBPAGE, childUnit.loadResourceString(R.string.MMJNT_LSTR_OPEN_IN_BROWSER), null, true));
			}

			// "Edit WebImage"
			commandInfos.add(new NtUnitCommandInfo(NtCommand.CMD_EDIT_WEBIMAGE, childUnit.loadResourceString(R.string.ContextMenu_EditWebPage), null, true));

			// QR Code
			commandInfos.add(new NtUnitCommandInfo(NtCommand.CMD_DISPLAY_QR_CODE, childUnit.loadResourceString(R.string.MMJNT_LSTR_DISPLAY_QR_CODE), null, true));

			return commandInfos;
		}
		return null;
	}

	@Override
	public boolean performCommand(final NtCommand command, final CmContext context, final NtUnitController unitController)
	{
		// Starts as handled; only the default branch clears it, so unknown commands return false.
		boolean didHandle = true;
		CmLog.verbose("command = %s", command.name());
		switch ( command )
		{
			case CMD_ADD_WEB_UNIT:
			{
				handleAddWebUnit(context, unitController);
				break;
			}
			case CMD_CHANGE_WEBPAGE:
			{
				handleChangeWebPage(context, unitController);
				break;
			}
			case CMD_EDIT_WEBIMAGE:
			{
				handleEditImage(context, unitController);
				break;
			}
			case CMD_INTERNAL_UPDATE_WEB_PAGE:
			{
				handleUpdateWebPageIntenal(context, unitController);
				break;
			}
			case CMD_DISPLAY_QR_CODE:
			{
				ScQRCodeCommand.handleDisplayQRCode(context, unitController);
				break;
			}
			default:
			{
				didHandle = false;
				break;
			}
		}
		return didHandle;
	}

	//---------------------------------------------
	// Private methods
	//---------------------------------------------
	private void handleUpdateWebPageIntenal(final CmContext context, final NtUnitController hittedUnitController) {
		if (context == null) {
			return;
		}
		final NtNoteController noteController = hittedUnitController.getNoteController();
		if (noteController == null) {
			return;
		}

		final String unitId = context.getExtData(UnWebUnit.ContextDef.UNITID, null);
		final UnWebUnit unit = CmUtils.as(noteController.findUnitById(unitId), UnWebUnit.class);
		if (unit == null) {
			return;
		}

		final NtUnitController unitController = (NtUnitController)unit.getParent();
		unitController.selectUnit(unit);

		// A missing url extra falls back to DEFAULT_URL.
		final String url = context.getExtData(UnWebUnit.ContextDef.URL, UnWebUnit.ModelDef.DEFAULT_URL);

		final Blob imageSource = context.getExtData("imageSource", null);

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				if(NtUserDefaults.getInstance().getBoolValue( "ImageQualityChoice", false )) {
					CmUtils.selectDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
							R.string.Image_Resolution_Message, R.string.Image_Resolution_Title, R.string.Image_Resolution_Standard,
							R.string.Image_Resolution_High, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A choice equal to BUTTON_NEGATIVE is taken as the
									// high-resolution option when sizing the image.
									final Blob resizedImage = imageFromBlob(imageSource, which == DialogInterface.BUTTON_NEGATIVE);
									unit.replaceURL(url, resizedImage);
								}
							}, false);
				}
				else {
					final Blob resizedImage = imageFromBlob(imageSource, false);
					unit.replaceURL(url, resizedImage);
				}
			}
		});
	}

	@Override
	protected IModel createImageUnitModel(final IModelManager modelManager, final String mmjUnImageTicketId, final CmContext context)
	{
		final IModel							model;

		model = UnWebUnit.createWebModel(modelManager, mmjUnImageTicketId);
		// The URL comes from the context's url extra, or DEFAULT_URL when absent.
		model.setProperty(UnWebUnit.ModelDef.REQUEST_URL, context.getExtData(UnWebUnit.ContextDef.URL, UnWebUnit.ModelDef.DEFAULT_URL));
		return model;
	}

	private void handleAddWebUnit(final CmContext context, final NtUnitController container) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				if(NtUserDefaults.getInstance().getBoolValue( "ImageQualityChoice", false )) {
					CmUtils.selectDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
							R.string.Image_Resolution_Message, R.string.Image_Resolution_Title, R.string.Image_Resolution_Standard,
							R.string.Image_Resolution_High, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The chosen resolution travels to addImageUnit through the
									// context's highResolution extra.
									context.setExtData("highResolution", which == DialogInterface.BUTTON_NEGATIVE);
									addImageUnit(context, container);
								}
							}, false);
				}
				else {
					addImageUnit(context, container);
				}
			}
		});
	}

	private void handleChangeWebPage(final CmContext context, final NtUnitController container)
	{
		final List<NtUnitController> selectedUnitControllers = container.getSelectedUnitControllers();

		// Acts only when exactly one unit is selected; zero or several selections, or a selection
		// that is not a web unit, do nothing.
		if (selectedUnitControllers.size() == 1)
		{
			final UnWebUnit webUnit = CmUtils.as(selectedUnitControllers.get(0), UnWebUnit.class);

			if (webUnit != null)
			{
				webUnit.updateWebPage();
			}
		}
	}
}
