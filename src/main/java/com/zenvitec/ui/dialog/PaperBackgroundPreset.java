/*
 * Offers a no-background button, five built-in tiled background images and an album button that
 * opens PaperBackground for a custom image. The dialog keeps one UiPaperSettingsParam, which
 * callers fill through set_param, set_bgImageParams or set_background. Clicking a preset rewrites
 * that parameter and calls onDone at once, and onDone sends it to the editor window controller as
 * the paper-background-done command. The parameter is parceled on save and restored when the
 * dialog is recreated.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.un.bgimage.UnBGImageUnit;

public class PaperBackgroundPreset extends UiDialog implements View.OnClickListener {
	/**
	 * Drawables for preset buttons 1 to 5: button i uses imgid[i - 1], because button 0 means no
	 * background.
	 */
	public static int[] imgid = new int[] {
		R.drawable.sheet_background_1,
		R.drawable.sheet_background_2,
		R.drawable.sheet_background_3,
		R.drawable.sheet_background_4,
		R.drawable.sheet_background_5,
	};

	/**
	 * Button ids in order, with index 0 as the no-background choice; the loops read indices 0 to
	 * PAPER_COUNT - 1, so this array must keep that many entries.
	 */
	private static int[] btnid = new int[] {
		R.id.dlg_paper_pre_img_btn_0,
		R.id.dlg_paper_pre_img_btn_1,
		R.id.dlg_paper_pre_img_btn_2,
		R.id.dlg_paper_pre_img_btn_3,
		R.id.dlg_paper_pre_img_btn_4,
		R.id.dlg_paper_pre_img_btn_5,
	};
	
	protected static final int PAPER_COUNT = 6;
	
	/**
	 * Settings shared by all handlers; onDone hands this object to the editor.
	 */
	private UiPaperSettingsParam _param = new UiPaperSettingsParam();

	static String TAG = "PaperBackgroundPreset";
	
	private ImageButton _prebtn[] = new ImageButton[PAPER_COUNT];
	ImageView _preview;
	PaperBackground _dlgPaperBackground;

	UiButton btn_bk;
	
	public PaperBackgroundPreset() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if( savedInstanceState != null ) {
			_param = savedInstanceState.getParcelable(TAG);
		}
		
		mViewId = R.layout.dialog_paperbackground_preset;
		mTitleId = R.string.SheetSettings_SheetBackGround;
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Every preset button reports to this dialog's onClick, which tells the buttons apart by
		// view id.
		for( int i = 0; i < PAPER_COUNT; i++ ) {
			_prebtn[i] = (ImageButton)dialog.findViewById(btnid[i]);
            _prebtn[i].setOnClickListener(this);
		}

		btn_bk = (UiButton)dialog.findViewById(R.id.paperbackground_preset_btn_album);
		// The album button may be absent from the layout; when present, it opens PaperBackground
		// seeded with the current settings.
		if( btn_bk != null )
			btn_bk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					_dlgPaperBackground = new PaperBackground();
					_dlgPaperBackground.set_param(_param);
					_dlgPaperBackground.show(getFragmentManager(), "PaperBackground");
				}
				
			});

		// The preview shows the current thumbnail, or is cleared when there is none.
		_preview = (ImageView)dialog.findViewById(R.id.dlg_paper_bk_alb_btn_img);
		if (null != _preview) {
			if (null != _param.bgImage) {
				_preview.setImageBitmap(_param.bgImage);
			} else {
				_preview.setImageBitmap(null);
			}
		}

		restoreInstanceStateIfAvailable(dialog);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( outState != null ) {
			outState.putBoolean(Key_ReconstructDialogFlag, true);
			outState.putParcelable(TAG, _param);
		}
	}

	@Override
	public void onDone(View v) {
		super.onDone(v);
		
		NtEditorWindowController winController = NtEditorWindowController.getInstance();

		if( winController != null ) {
			CmContext cxt = new CmContext();
			cxt.setExtData("UiPaperSettingsParam", _param);
			winController.performCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, cxt);
		}
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	/**
	 * Unlike set_background, this keeps the existing bitmap when the source has none and does not
	 * refresh the preview.
	 */
	public void set_param(UiPaperSettingsParam param) {
		if( param.bgImage != null )
			_param.bgImage = Bitmap.createBitmap(param.bgImage);
		_param.bgImageLayout = param.bgImageLayout;
		_param.bgImageJpeg = param.bgImageJpeg;
		_param.bgImageUsed = param.bgImageUsed;
		_param.bgImageResHigh = param.bgImageResHigh;
		_param.bgImageUri = param.bgImageUri;
		_param.bgImagePresetNo = param.bgImagePresetNo;
	}
	
	/**
	 * Fills the settings from a page's existing background: layout style, PNG when the blob's MIME
	 * type says so (otherwise bgImageJpeg is left as it was), a thumbnail decoded with size 64 by
	 * 64, preset -1 and no URI, because the image lives in the blob. A null argument changes
	 * nothing.
	 */
	public void set_bgImageParams(NtPageController.BGImageParams bgImageParams) {
		if( bgImageParams != null ) {
			_param.bgImageLayout = bgImageParams.Style_2;
			if( "image/png".equals(bgImageParams.ImageBlob.getMimeType() ) )
				_param.bgImageJpeg = false;
			_param.bgImageUsed = true;
			_param.bgImage = ImageUtils.createBitmapFromBlob(bgImageParams.ImageBlob, 64, 64, ImageUtils.getBitmapSizeFromBlob(bgImageParams.ImageBlob));
			_param.bgImagePresetNo = -1;
			_param.bgImageUri = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		for (int i = 0; i < PAPER_COUNT; i++) {
			if (id == btnid[i]) {
				_param.bgImagePresetNo = i;
				if (i == 0) {
					_param.bgImageUsed = false;
					_param.bgImage = null;
				} else {
					// The drawable is decoded with the resources of the current activity's
					// application context.
					Context context = NtEditorWindowController.getCurrentActivity().getApplicationContext();
					_param.bgImage = BitmapFactory.decodeResource(context.getResources(), imgid[i - 1]);
					_param.bgImageUsed = true;
					_param.bgImageResHigh = true;
					_param.bgImageJpeg = false;
					_param.bgImageLayout = UnBGImageUnit.Style.TILED;
				}
				onDone(v);
			}
		}
	}

	public UiPaperSettingsParam get_param() {
		return _param;
	}
	
	/**
	 * Same copy rules as PaperBackground.set_param: the bitmap is kept only when the background is
	 * in use. The preview is then refreshed if its view exists.
	 */
	public void set_background(UiPaperSettingsParam param) {
		_param.bgImageUsed = param.bgImageUsed;
        _param.bgImageResHigh = param.bgImageResHigh;
        _param.bgImageJpeg = param.bgImageJpeg;
        _param.bgImageLayout = param.bgImageLayout;
        _param.bgImageUri = param.bgImageUri;
        _param.bgImagePresetNo = param.bgImagePresetNo;
        
        if( param.bgImageUsed && param.bgImage != null )
            _param.bgImage = Bitmap.createBitmap(param.bgImage);
        else
            _param.bgImage = null;
     
        if (null != _preview) {
        	if (null != _param.bgImage) {
        		_preview.setImageBitmap(_param.bgImage);
        	} else {
        		_preview.setImageBitmap(null);
        	}
        }
	}
}
