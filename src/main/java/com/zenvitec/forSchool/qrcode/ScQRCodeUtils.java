/*
 * Builds QR code bitmaps from text and pastes them into the open note as image units. showQRCode
 * rejects text that is too long, opens a dialog with the text, and when the dialog closes with OK
 * it takes the dialog's bitmap and passes it to pasteQRCodeImage for the current root unit
 * controller. pasteQRCodeImage shrinks the bitmap, encodes it into a blob and registers it as an
 * attachment. It then builds an image model whose size is capped at a quarter of the paper, and
 * adds that model as a selected unit at the centre.
 */
package com.zenvitec.forSchool.qrcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.pm.PmNoBrowsingMushroom;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.image.UnImageUnit;

import java.util.HashMap;
import java.util.Map;

public class ScQRCodeUtils
{
    /**
     * showQRCode rejects text whose length is this value or more, so the longest accepted text is
     * 999 characters.
     */
    public static final int QR_CODE_TEXT_MAX = 1000;
	
	/**
	 * The text is trimmed before encoding, so text must not be null. The margin hint gives a
	 * one-module quiet zone, and the UTF-8 hint lets non-ASCII text be encoded. On a
	 * WriterException the error is logged and null is returned instead of a bitmap.
	 */
	public static Bitmap getQrCodeImage(String text, Size size)
    {
		try
		{
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            return barcodeEncoder.encodeBitmap(text.trim(), BarcodeFormat.QR_CODE, size.width, size.height, hints);
		}
        catch (WriterException e) {
            CmLog.error(e, "createBitmapFailed");
            return null;
        }
    }
	
	/**
	 * True only when both checks fail: the no-browsing mushroom is not enabled and the
	 * AppUnavailableWebUnit feature is not available.
	 */
	public static boolean isWebUnitEnabled()
	{
		return PmNoBrowsingMushroom.isMushroomEnabled() == false && NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebUnit) == false;
	}

    public static void pasteQRCodeImage(Bitmap image, CmContext context, NtUnitController unitController) {

        // リサイズ
        boolean isHighResolution = context.getExtData("highResolution", Boolean.valueOf(false));
        // The highResolution flag is read from the context's ext data and defaults to false. When
        // set, both pixel limits double, from 540 and 720 to 1080 and 1440.
        final int MAX_LONGER_SIDE_SIZE = isHighResolution ? 1080 : 540;
        final int MAX_SHORTER_SIDE_SIZE = isHighResolution ? 1440 : 720;
        // The reciprocal of the helper's factor is used as the resize scale. The resize runs only
        // when the scale is below 1, so images are shrunk and never enlarged.
        final float scale = 1.0f / ImageUtils.getBitmapScale(image.getWidth(), image.getHeight(), MAX_LONGER_SIDE_SIZE, MAX_SHORTER_SIDE_SIZE);
        Bitmap bitmap = image;
        if (scale < 1.0f) {
            Matrix matrix = new Matrix();
            if (scale < 1.0f) {
                matrix.postScale(scale, scale);
            }
            // Filtering is on, so the downscaled pixels are smoothed. The source bitmap is
            // recycled once the copy exists, and a null copy abandons the paste before anything is
            // added to the note.
            Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            image.recycle();
            if (resizedBitmap == null) {
                return;
            }
            bitmap = resizedBitmap;
        }

        // Blob生成
        Blob blob;
        // JPEG with a fixed quality is used when image units are set to JPEG. Otherwise the
        // helper's default encoding is used.
        if (UnImageUnit.isImageUnitWithJPEG()) {
            blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG, UnImageUnit.MMJUN_IMAGE_JPEG_QUALITY);
        } else {
            blob = ImageUtils.createBlobFromBitmap(bitmap);
        }
        image.recycle();

        // Without a blob there is nothing to register, so the paste stops after logging and no
        // unit is added.
        if (blob == null) {
            CmLog.error("addImageUnit: Cannot retrieve data.");

            // エラーにする
            return;
        }

        // 新しい画像(blob)をアタッチメントマネージャに登録
        String attachmentId = unitController.getDocument().getAttachmentManager().registerAttachment(blob, blob.getMimeType(), null);

        // モデル作成
        IModel model = UnImageUnit.createImageModel(unitController.getModelManager(), attachmentId);

        // 画像の幅と高さを取得する。
        NtPageController pageController = unitController.getPageController();
        // The size is read back from the encoded blob, so it reflects any resize done above.
        Size size = ImageUtils.getBitmapSizeFromBlob(blob);
        float width = size.width;
        float height = size.height;

        // 用紙の1/4より大きい場合は縮小する。
        float maxWidth = pageController.getPaperWidth() / 4.0f;
        float maxHeight = pageController.getPaperHeight() / 4.0f;
        // Each cap keeps the aspect ratio by scaling the other side by the same factor. For
        // example, on 800x1200 paper the caps are 200x300, so a 540x540 image becomes 200x200 and
        // the height check then leaves it as is.
        if (width > maxWidth) {
            height = (float) (height * ((double) maxWidth / width));
            width = maxWidth;
        }
        if (height > maxHeight) {
            width = (float) (width * ((double) maxHeight / height));
            height = maxHeight;
        }
        model.setProperty("width", width);
        model.setProperty("height", height);
        // These ext data entries are read by addUnit, so they must be set before the call below.
        // They place the unit at the centre and select it without giving it focus.
        context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
        context.setExtData("toFocus", false);
        context.setExtData("toSelect", true);

        // ユニットを開く
        unitController.addUnit(model, context);
    }

    /**
     * The length check runs on the untrimmed text. Text that is too long shows an alert, and no
     * dialog opens.
     */
    public static void showQRCode(String text, CmContext context, NtUnitController unitController) {
        if(text.length() >= QR_CODE_TEXT_MAX)
        {
            NsCollaboUtils.showAlertMessage(R.string.MMJNT_LSTR_MSG_ERROR_QR_CODE_TEXT_MAX);
            return;
        }

        // 開く
        final ScQRCodeDialog dlg = new ScQRCodeDialog();
        dlg.setQrCodeText(text);
        // The paste happens only when the dialog closes with OK; cancelling does nothing.
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle result, boolean ok) {
                if (ok)
                {
                    NtEditorWindowController editorController = NtEditorWindowController.getInstance();
                    // The editor's mode change runs before the bitmap is pasted into the main
                    // sheet's current root unit.
                    editorController.changeToSelectModeIfNoteSelectMode();
                    Bitmap map = dlg.getQrCodeImage();
                    NtUnitController noteViewController = editorController.getMainSheet().getCurrentRootUnitController();
                    // A new context carries no highResolution entry, so the default of false
                    // applies and the 540/720 limits are used.
                    pasteQRCodeImage(map, new CmContext(), noteViewController);
                }
            }
        });
        // The dialog is shown under this tag, and the paste is driven by the close listener set
        // above.
        dlg.safeShow("ScQRCodeDialog");
    }

}
