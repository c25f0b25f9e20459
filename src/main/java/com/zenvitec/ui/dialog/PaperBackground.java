/*
 * Shows a dialog for choosing an album image as a paper background, together with its layout, file
 * type, resolution and opacity. onCreateDialog restores or seeds the shared _param and then wires
 * the radio groups, the opacity slider and the import button. The import button asks the editor to
 * select an image, and setSelectImage takes the chosen URI, stores it with a small thumbnail and
 * only then reveals Done. onDone reads the controls into _param through setSelectValus and then
 * branches on _isSheet: it either sends the settings to the editor as a command or encodes the
 * image itself and adds it as a cover. onSaveInstanceState parcels _param and the sheet flag so
 * that onCreateDialog can restore them.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;

public class PaperBackground extends UiDialog {
	private static String TAG = "PaperBackground";
	private UiRadioGroup _groupKind;	//	Layout
	private UiRadioGroup _groupResolution;	//	Layout
	private UiRadioGroup _groupLayout;	//	Layout
	private UiPlainSlider _imageOpacitySlider;
	private UiButton _importImgBtn;
	private UiButtonHeader _btnDone;
	/**
	 * Settings shared by every handler here: set_param fills it from the caller, the saved parcel
	 * replaces it on recreation, and setSelectValus overwrites it from the controls.
	 */
	private UiPaperSettingsParam _param = new UiPaperSettingsParam();
	private ImageView _bgImageView;
	/**
	 * When true, onDone hands the settings to the editor as a paper-background command; when
	 * false, it builds the image blob itself and adds it as a cover.
	 */
	private boolean _isSheet = false;

	public PaperBackground() {
	}

	public void setIsSheet(boolean isSheet) {
		_isSheet = isSheet;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On recreation the saved parcel replaces _param, so the image URI chosen before the
		// restart is kept.
		if (null != savedInstanceState) {
			_param = savedInstanceState.getParcelable(TAG);

			_isSheet = savedInstanceState.getBoolean("IsSheet");
		}

        // These defaults are applied after the restore as well, so layout, type, resolution and
        // opacity always start as centre, JPEG, normal resolution and fully opaque, while the URI,
        // thumbnail and preset number keep their values.
        _param.bgImageUsed = true;
        _param.bgImageLayout = UnBGImageUnit.Style.CENTER;
        _param.bgImageJpeg = true;
        _param.bgImageResHigh = false;
        _param.bgImageOpacity = 1.0f;

		// The view and title ids must be set before super.onCreateDialog builds the dialog,
		// because every findViewById below looks in that layout.
		mViewId = R.layout.dialog_paperbackground;
		mTitleId = R.string.SheetBackGround_Image_Album;
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		_btnDone = (UiButtonHeader) dialog.findViewById(R.id.dlg_right_button);
		// Done stays hidden until setSelectImage receives an image, so this button cannot reach
		// onDone before a URI has been stored.
		_btnDone.setVisibility(View.INVISIBLE);

		_groupLayout = (UiRadioGroup) dialog.findViewById(R.id.dlg_paper_bk_gr2);
		_groupKind = (UiRadioGroup) dialog.findViewById(R.id.dlg_paper_bk_gr_imgtype);
		_groupResolution = (UiRadioGroup) dialog.findViewById(R.id.dlg_paper_bk_gr_resolution);

		_importImgBtn = (UiButton) dialog.findViewById(R.id.dlg_paper_bk_btn_inport);

		_bgImageView = (ImageView) dialog.findViewById(R.id.dlg_paper_bk_img_preview);

		_imageOpacitySlider = (UiPlainSlider) dialog.findViewById(R.id.image_opacity);
        int color = Color.argb(255, 0, 0, 0);
        _imageOpacitySlider.setSliderColor( ColorUtils.colorWithAlpha(color, 25), color );
		// Positions run from 0 to 1000 and are turned into opacity by dividing by 1000, so the
		// initial 1000 means fully opaque and 250 gives 0.25; the tick marks fall every 250
		// positions.
		_imageOpacitySlider.setCurrentPos(1000);
		_imageOpacitySlider.setTickList( new UiPlainSlider.TickInfo[] {
				new UiPlainSlider.TickInfo(0, 1),
				new UiPlainSlider.TickInfo(250, 25),
				new UiPlainSlider.TickInfo(500, 50),
				new UiPlainSlider.TickInfo(750, 75),
				new UiPlainSlider.TickInfo(1000, 100)
			} );
		// Every change, whether mid-drag or finished, only refreshes the preview alpha; the value
		// reaches _param only through setSelectValus or onDone.
		_imageOpacitySlider.setValueChangedListener( new UiPlainSlider.IOnValueChanged() {

			@Override
			public void onValueChanged(int pos, int tickIndex, boolean finish) {
				updateThumbnail();
			}
			
		});

		// Selects the default radio buttons: the third layout button, JPEG and normal resolution.
		changeEnable();
		
		_importImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wakeupGallery();
			}
		});

		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the controls into _param before it is parceled, so the bundle holds the current
		// slider and radio values.
		setSelectValus();

		if (null != outState) {
			outState.putBoolean(Key_ReconstructDialogFlag, true);
			outState.putParcelable(TAG, _param);

			//	Attached Values
			outState.putBoolean("IsSheet", _isSheet);
		}
	}

	@Override
	public void onDone(View v) {
		// The controls are read into _param before the base onDone runs, so both branches below
		// see the final choices.
		setSelectValus();
		super.onDone(v);

		NtEditorWindowController winController = NtEditorWindowController.getInstance();

		if( winController != null ) {
			CmContext cxt = new CmContext();
			if (_isSheet == true) {
				cxt.setExtData("UiPaperSettingsParam", _param);
				winController.performCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, cxt);
			} else {
                // Reads the slider directly, using the same mapping of 0 to 1000 onto 0 to 1 as
                // setSelectValus.
                float opacity = _imageOpacitySlider.getCurrentPos() / 1000.0f;
                NtPageController.BGImageParams bgImageParams = new NtPageController.BGImageParams();
                // The full image is reloaded from the stored URI rather than from the thumbnail,
                // then scaled to the side lengths AttachmentsManager gives for the chosen
                // resolution.
                Uri uri = Uri.parse(_param.bgImageUri);
                Blob blob = ImageUtils.createImageBlobFromUri(NtEditorWindowController.editorDelegate().getActivity(),
                        uri, null);
                Bitmap bmp = ImageUtils.createBitmapFromBlob(blob, AttachmentsManager.getBitmapShortSideSize(_param.bgImageResHigh),
                        AttachmentsManager.getBitmapLongSideSize(_param.bgImageResHigh), null);
                // JPEG at high resolution uses quality 80, JPEG at normal resolution uses 50, and
                // PNG uses 100; Android ignores the quality value for lossless PNG.
                int imageCompressQuality = _param.bgImageJpeg ? (_param.bgImageResHigh ? 80 : 50) : 100;
                bgImageParams.ImageBlob = ImageUtils.createBlobFromBitmap(bmp,
                        _param.bgImageJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, imageCompressQuality);
                bgImageParams.Opacity = opacity;
                bgImageParams.Style_2 = _param.bgImageLayout;
                bgImageParams.Color = null;
                bgImageParams.ColorOpacity = 1f;

                LibraryBgImageViewDialog.addCoverFromLibrary(cxt, bgImageParams);
			}
		}

		//閉じる
		FragmentManager fm = NtEditorWindowController.editorDelegate().getActivity().getSupportFragmentManager();
    	// After its own done handling, this closes the library image dialog registered under
    	// LibraryBgImageViewDialog.TAG, if there is one, by calling its onCancel.
    	Fragment fragment = fm.findFragmentByTag(LibraryBgImageViewDialog.TAG);
		if (fragment != null && fragment instanceof UiDialog) {
			((UiDialog) fragment).onCancel(v);
		}
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	/**
	 * Layout indices 0, 1 and 2 map to centre, fit to paper and fit to whole paper, and any other
	 * index maps to tiled. Kind index 0 means JPEG, and resolution index 0 means normal while any
	 * other index means high. The slider position divided by 1000 becomes the opacity, so 500
	 * gives 0.5.
	 */
	private void setSelectValus() {
		int selectId = _groupLayout.getCurrentButtonIndex();
		switch (selectId) {
		case 0: _param.bgImageLayout = UnBGImageUnit.Style.CENTER; break;
		case 1: _param.bgImageLayout = UnBGImageUnit.Style.FIT_TO_PAPER; break;
		case 2: _param.bgImageLayout = UnBGImageUnit.Style.FIT_TO_WHOLE_PAPER; break;
		default: _param.bgImageLayout = UnBGImageUnit.Style.TILED; break;
		}

		selectId = _groupKind.getCurrentButtonIndex();
		_param.bgImageJpeg = ( selectId == 0 );

		selectId = _groupResolution.getCurrentButtonIndex();
		_param.bgImageResHigh = ( selectId != 0 );

		_param.bgImageOpacity = _imageOpacitySlider.getCurrentPos() / 1000.0f;
	}

	private void changeEnable() {
		_groupLayout.setCurrentButton(R.id.dlg_paper_bk_btn_3);
		_groupKind.setCurrentButton(R.id.dlg_paper_bk_btn_jpg);
		_groupResolution.setCurrentButton(R.id.dlg_paper_bk_btn_normal);
	}

	/**
	 * Copies the caller's settings field by field; the bitmap goes through Bitmap.createBitmap
	 * only when the background is in use and has an image, and is cleared otherwise.
	 */
	public void set_param(UiPaperSettingsParam param) {
		_param.bgImageUsed = param.bgImageUsed;
        _param.bgImageResHigh = param.bgImageResHigh;
        _param.bgImageJpeg = param.bgImageJpeg;
        _param.bgImageLayout = param.bgImageLayout;
        _param.bgImageUri = param.bgImageUri;
        _param.bgImageOpacity = param.bgImageOpacity;
        _param.bgImagePresetNo = param.bgImagePresetNo;
        
        if( param.bgImageUsed && param.bgImage != null )
            _param.bgImage = Bitmap.createBitmap(param.bgImage);
        else
            _param.bgImage = null;
	}

	/**
	 * Asks the editor to select a background image, and does nothing when no editor is registered.
	 */
	protected void wakeupGallery() {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if( editor != null )
			editor.selectImageForPaperBackground();
	}

	/**
	 * Sets the preset number to -1 to mark a custom image and keeps the URI for onDone. It decodes
	 * a thumbnail with size arguments of 64 by 64 for the preview, applies the current slider
	 * alpha and reveals Done.
	 */
	public void setSelectImage(Uri uri) {
		_param.bgImagePresetNo = -1;
		_param.bgImageUri = uri.toString();
		Blob blob = ImageUtils.createImageBlobFromUri(NtEditorWindowController.editorDelegate().getActivity(), uri, null);
		_param.bgImage = ImageUtils.createBitmapFromBlob(blob, 64, 64, ImageUtils.getBitmapSizeFromBlob(blob));
		_bgImageView.setImageBitmap(_param.bgImage);
		updateThumbnail();
		_btnDone.setVisibility(View.VISIBLE);
	}

	/**
	 * Animates the preview to the slider position divided by 1000, so 750 fades it to 0.75; the
	 * opacity is only shown here and not stored.
	 */
	private void updateThumbnail() {
		float opacity = _imageOpacitySlider.getCurrentPos() / 1000.0f;
		_bgImageView.animate().alpha(opacity);
	}
}
