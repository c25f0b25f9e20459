/*
 * Lets the user turn a document thumbnail on or off and pick its image, with all choices held in
 * one ThumbnailSettingsParam that is saved to and restored from the instance-state bundle.
 * onCreateDialog sets the radio group and preview from that param and wires the listeners, and
 * changeEnable keeps the import button and preview in step with bgImageUsed. The import button
 * asks the editor to start image selection, and setSelectImage stores the chosen image's bitmap
 * and URI. onDone hands the param to the DocumentSettings fragment found by its tag.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;

import java.io.ByteArrayOutputStream;

public class DocumentThumbnail extends UiDialog {

	public static String TAG = "DocumentThumbnail";
	
	private UiRadioGroup _groupBackgroundEnable;
	private UiButton _importImgBtn;
	private ImageView _bgImageView;

	ThumbnailSettingsParam _param = new ThumbnailSettingsParam();

	public boolean is_thumbUsed() {
		return _param.bgImageUsed;
	}
	
	// super methods
	
	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			// Restoring here, before any widget is read, makes the radio button and the preview
			// show the state written by onSaveInstanceState under TAG.
			_param = (ThumbnailSettingsParam)savedInstanceState.getParcelable(TAG);
		}
		// These are set ahead of super.onCreateDialog, the call that builds the dialog returned
		// here.
		mViewId = R.layout.dialog_doc_thumb;
		mTitleId = R.string.Documentsetting_Thumbnail;		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		_groupBackgroundEnable = (UiRadioGroup)dialog.findViewById(R.id.dlg_doc_thumb_grp_used);
		_importImgBtn = (UiButton) dialog.findViewById(R.id.dlg_doc_thumb_btn_import);
		
		// The first check is set before the listener is attached, so it does not go through
		// onCheckedChanged.
		if(_param.bgImageUsed){
			_groupBackgroundEnable.setCurrentButton(R.id.dlg_doc_thumb_btn_use);
		}else{
			_groupBackgroundEnable.setCurrentButton(R.id.dlg_doc_thumb_btn_none);
		}
		_groupBackgroundEnable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the "use" button counts as off.
				if(checkedId == R.id.dlg_doc_thumb_btn_use){
					_param.bgImageUsed = true;
				}else{
					_param.bgImageUsed = false;
				}
				changeEnable();
			}
		});
		_bgImageView = (ImageView) dialog.findViewById(R.id.dlg_doc_thumb_preview);
		if(_param.bgImage != null) {
			_bgImageView.setImageBitmap(_param.bgImage);
		}
		_importImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				wakeupGallery();
			}
		});
		
		// This must come after both _importImgBtn and _bgImageView have been looked up, because
		// changeEnable uses both.
		changeEnable();
		
		restoreInstanceStateIfAvailable(dialog);
		
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(outState != null){
			outState.putBoolean(Key_ReconstructDialogFlag, true);
			// The param parcels its bitmap as PNG bytes, so a large image makes the saved bundle
			// large.
			outState.putParcelable(TAG, _param);
		}
	}
	
	/**
	 * A null thumbImg leaves any earlier bgImage in place; only the used flag is always
	 * overwritten.
	 */
	public void set_param(DocumentSettings.DocSetParam docPm) {
		
		_param.bgImageUsed = docPm.thumbUsed;
		
		if(docPm.thumbImg != null) {
			_param.bgImage = Bitmap.createBitmap(docPm.thumbImg);
		}
	}
	
	public void set_bgImageUsed(boolean bgImageUsed) {
		_param.bgImageUsed = bgImageUsed;
	}

	/**
	 * Passing null keeps the current image.
	 */
	public void set_bgImage(Bitmap thumbImg) {
		if(thumbImg != null) {
			_param.bgImage = Bitmap.createBitmap(thumbImg);
		}
	}

	public ThumbnailSettingsParam get_param() {
		return _param;
	}
	
	@Override
	public void onDone(View view) {
		
		super.onDone(view);
		
		// The param object itself is handed over, not a copy; with no editor or no
		// DocumentSettings fragment nothing is passed on, but super.onDone has already run.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if(editor != null) {
			DocumentSettings dialog = (DocumentSettings)editor.getActivity().getSupportFragmentManager().findFragmentByTag(DocumentSettings.TAG);
			if(dialog != null) {
				dialog.set_background(_param);
			}
		}
	}
	
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	/**
	 * CheckGroup状態による画面の表示変更.
	 * _groupBackgroundEnableの状態を判定する.
	 * trueの場合有効化：falseの場合無効化.
	 */
	private void changeEnable() {
		_importImgBtn.setEnabled(_param.bgImageUsed);
		if(_param.bgImageUsed) {
			_bgImageView.setVisibility(View.VISIBLE);
		} else {
			_bgImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 該当のActivityに対してwakeupを要求する.
	 */
	protected void wakeupGallery() {
		// Does nothing when no editor delegate exists.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if(editor != null) {
			editor.selectDocThumbnailImage();
		}
	}
	
	public void setSelectImage(Uri imageUri) {
		
		// Without an editor the selection is dropped and the param is left unchanged; the preview
		// view must already exist, so this needs onCreateDialog to have run first.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if(editor == null) {
			return;
		}
		Blob blob = ImageUtils.createImageBlobFromUri(editor.getActivity(), imageUri, null);
		// The bitmap is built from the blob with 64, 64 and the blob's own size as arguments.
		_param.bgImage = ImageUtils.createBitmapFromBlob(blob, 64, 64, ImageUtils.getBitmapSizeFromBlob(blob));
		_param.bgImageUri = imageUri.toString();
		
		_bgImageView.setImageBitmap(_param.bgImage);

	}

	/**
	 * Parcel layout, in order: an int byte count, a byte array, a one-element boolean array and
	 * the URI string; the Parcel constructor reads these in the same order.
	 */
	public static class ThumbnailSettingsParam implements Parcelable {
		public String bgImageUri;
		public Bitmap bgImage;
		public boolean bgImageUsed = false;
		
		public ThumbnailSettingsParam() {
			
		}
		
		public static final Parcelable.Creator<ThumbnailSettingsParam> CREATOR = new Parcelable.Creator<ThumbnailSettingsParam>() {
			public ThumbnailSettingsParam createFromParcel(Parcel in) {
				return new ThumbnailSettingsParam(in);
			}

			public ThumbnailSettingsParam[] newArray(int size) {
				return new ThumbnailSettingsParam[size];
			}
		};
		
		public ThumbnailSettingsParam(Parcel in) {
			int length = in.readInt();
			// A count of 0 marks "no bitmap". The one-byte placeholder is still read, because
			// Parcel.readByteArray requires the array length to match what was written.
			if(length > 0){
				byte[] srcName = new byte[length];
				in.readByteArray(srcName);
				bgImage = BitmapFactory.decodeByteArray(srcName, 0, length);
			}else{
				byte[] srcName = new byte[1];
				in.readByteArray(srcName);
			}
			
			boolean[] use = new boolean[1];
			in.readBooleanArray(use);
			bgImageUsed = use[0];
			bgImageUri = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			if(bgImage != null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument does not affect the result.
				bgImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] src = baos.toByteArray();
				dest.writeInt(src.length);
				dest.writeByteArray(src);
			}else{
				// The one-byte placeholder array keeps the layout the same as when a bitmap is
				// present.
				byte[] src = new byte[1];
				dest.writeInt(0);
				dest.writeByteArray(src);
			}

			dest.writeBooleanArray(new boolean[]{bgImageUsed});
			dest.writeString(bgImageUri);
		}
	}
}
