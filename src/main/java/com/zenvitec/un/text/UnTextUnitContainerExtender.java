/*
 * Adds text unit commands to a unit container. commandsForChildUnit builds context menu entries
 * for a child whose model type is "$text": the style entry appears only when the child's command
 * manager reports the style command as surely enabled. The QR code entry also needs the QR reader
 * feature and non-blank text. performCommand handles three commands: it adds a new text unit sized
 * from the current page, opens the style command on a single selected text unit, or hands QR
 * display to ScQRCodeCommand.
 */
package com.zenvitec.un.text;

import android.content.res.Resources;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.qrcode.ScQRCodeCommand;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.List;

public class UnTextUnitContainerExtender implements INtUnitContainerExtender {
	
	@Override
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit) {
		
		// The method returns null, not an empty list, whenever no command applies.
		List<NtUnitCommandInfo>ret = null;
		
		if (!"$text".equals(childUnit.getModel().getModelType())) {
			return ret;
		}
		
		if (!childUnit.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_TEXTUNIT_STYLE)) {
			return ret;
		}
		
        Resources res = CmUtils.getApplicationContext().getResources();
		NtUnitCommandInfo info = new NtUnitCommandInfo(NtCommand.CMD_TEXTUNIT_STYLE,
                								  res.getString(R.string.ContextMenu_TextUnitStyle),
                                                  null,
                                                  true);
		// ret is always null at this point, so the list is always created here.
		if (ret == null) {
			ret = new ArrayList<NtUnitCommandInfo>();
		}
		ret.add(info);
		
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUseQRCodeReader)) {
			String text = childUnit.extractText();
			// Text that is only whitespace trims to length 0 and gets no QR entry.
			if (text != null && text.trim().length() > 0) {
		        info = new NtUnitCommandInfo(NtCommand.CMD_DISPLAY_QR_CODE,
		        							 res.getString(R.string.MMJNT_LSTR_DISPLAY_QR_CODE),
		        							 null,
		        							 true);
				ret.add(info);
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean performCommand(NtCommand command, CmContext context, NtUnitController container) {
		
		boolean ret = false;

		switch (command) {
		case CMD_ADD_TEXT_UNIT:
			{
				IModel m = UnTextUnit.createNewTextModel(container.getModelManager(),
														 container.getNoteController().getTextUnitSettings());
				// 既定サイズは用紙サイズの縦横1/4から8を引いたサイズにする
				int width = (int)container.getNoteController().getCurrentPage().getPaperWidth()  / 4 - 8;
				int height = (int)container.getNoteController().getCurrentPage().getPaperHeight()  / 4 - 8;
				// Only fills a size that the new model does not already carry.
				if (!m.hasProperty("width")) {
					m.setProperty("width", width);
				}
				if (!m.hasProperty("height")) {
					m.setProperty("height", height);
				}
				
				// A caller's context is reused, and its tapPos, toFocus and toSelect values are
				// overwritten below.
				if (context == null) {
					context = new CmContext();
				}
				context.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
				context.setExtData("toFocus", true);
				context.setExtData("toSelect", false);
				container.addUnit(m, context);
				ret = true;
			}
			break;
		case CMD_TEXTUNIT_STYLE:
			{
				List<NtUnitController> units = container.getSelectedUnitControllers();
				if (1 == units.size()) {
					NtUnitController uc = units.get(0);
					if (uc instanceof UnTextUnit) {
						UnTextUnit unTextUnit = (UnTextUnit) uc;
						unTextUnit.commandTextUnitStyle();
					}
				}
			}
			// Returns true even when the selection is not exactly one text unit, so the command
			// counts as handled without any effect.
			return true;
			
		case CMD_DISPLAY_QR_CODE:
			ScQRCodeCommand.handleDisplayQRCode(context, container);
			ret = true;
			break;

		// Any other command leaves ret false, reporting it as not handled here.
		default:
			break;
		}

		return ret;
	}
}
