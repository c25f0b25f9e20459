/*
 * Static handlers for the QR code commands. Display takes the single selected unit, uses its
 * request URL if it is a "$web" unit or its extracted text if it is a "$text" unit, and shows that
 * text as a QR code. Any other unit type, or a selection that is not exactly one unit, shows
 * nothing. The reader handler opens the reader dialog.
 */
package com.zenvitec.forSchool.qrcode;

import com.zenvitec.cm.CmContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.web.UnWebUnit;

import java.util.List;

public class ScQRCodeCommand {

    public static void handleDisplayQRCode(CmContext context, NtUnitController ntUnitController) {
        List<NtUnitController> unitControllers = ntUnitController.getSelectedUnitControllers();
        // Selections of zero units or of several units fall through silently.
        if (unitControllers.size() == 1) {
            String qrCodeText = null;
            NtUnitController unitController = unitControllers.get(0);
            if ("$web".equals(unitController.getModel().getModelType())) {
                // The cast assumes that a "$web" model always belongs to a UnWebUnit controller.
                qrCodeText = ((UnWebUnit)unitController).getRequestURL();
            } else if ("$text".equals(unitController.getModel().getModelType())) {
                qrCodeText = unitController.extractText();
            }
            // The value is still null for other unit types, or when the URL or extracted text is
            // itself null.
            if (qrCodeText != null) {
                ScQRCodeUtils.showQRCode(qrCodeText, context, ntUnitController);
            }
        }
    }

    public static void handleQRCodeReader(CmContext context, NtUnitController ntUnitController) {
        ScQRCodeReaderDialog dialog = new ScQRCodeReaderDialog();
        // The tag string names the dialog instance for safeShow.
        dialog.safeShow("ScQRCodeReaderDialog");
    }

}
