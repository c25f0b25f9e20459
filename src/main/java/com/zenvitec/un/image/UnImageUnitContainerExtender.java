/*
 * Handles image commands for a unit container. It offers an edit command for child units whose
 * model type is "$image" and dispatches add, album-read and edit commands. Adding an image reads
 * "imageSource" from the context's extra data (a Uri, File, IntentContent or Blob). It decodes the
 * source into a bitmap bounded by the "highResolution" choice, re-encodes it as a Blob, registers
 * that as an attachment and adds a model sized to at most a quarter of the paper. The internal add
 * path may first ask the user for a resolution on the UI thread, and it always sets
 * "highResolution" before adding.
 */
package com.zenvitec.un.image;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.Size;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UnImageUnitContainerExtender implements INtUnitContainerExtender {

	/**
	 * Returns null rather than an empty list for non-image children, so callers must handle null.
	 */
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit) {
		IModel childModel = childUnit.getModel();
		if ("$image".equals(childModel.getModelType())) {
			final NtUnitCommandInfo editImage = new NtUnitCommandInfo(NtCommand.CMD_EDIT_PHOTO, childUnit.loadResourceString(R.string.ContextMenu_EditImage), null, true);
			return new ArrayList<NtUnitCommandInfo>() {{
				add(editImage);
			}};
		}
		return null;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext context, NtUnitController uc) {
		boolean ret = true;

		switch (command) {
			case CMD_ADD_IMAGE_UNIT:
				handleAddImageUnit(context, uc);
				break;
			case CMD_READ_ALBUM:
				handleReadFromAlbum(context, uc);
				break;
			case CMD_EDIT_PHOTO:
				handleEditImage(context, uc);
				break;
			case CMD_INTERNAL_ADD_IMAGE_UNIT:
				handleInternalAddImageUnit(context, uc);
				break;
			default:
				ret = false;
				break;
		}
		return ret;
	}
	
	private void handleInternalAddImageUnit(final CmContext context, final NtUnitController uc) {
		// Runs on the UI thread because this path may show a dialog.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				final NtUserDefaults userDefaults = NtUserDefaults.getInstance();
				// The resolution prompt appears only when the "ImageQualityChoice" user default is
				// on; otherwise standard resolution is stored and the unit is added at once.
				if (userDefaults.getBoolValue("ImageQualityChoice", false)) {
					final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
					CmUtils.selectDialog(activity, 
							R.string.Image_Resolution_Message, 
							R.string.Image_Resolution_Title, 
							R.string.Image_Resolution_Standard, 
							R.string.Image_Resolution_High, 
							new DialogInterface.OnClickListener() {
						
								@Override
								public void onClick(DialogInterface dialog, int which) {
	                        		// Only the negative button sets high resolution; any other
	                        		// button id stores false. The add runs inside the click
	                        		// callback, so nothing is added until the user answers.
	                        		context.setExtData("highResolution", 	which == DialogInterface.BUTTON_NEGATIVE);
	                        		handleAddImageUnit(context, uc);
								}
					}, 
					false);
				}
				else {
            		context.setExtData("highResolution", 	false);
            		handleAddImageUnit(context, uc);
				}
			}
		});
		return;
	}
	
	/**
	 * Create UnImageUnit Model (Override Point).<br>
	 * @param modelManager
	 * @param ticket
	 * @param context
	 * @return model
	 */
	protected IModel createImageUnitModel(IModelManager modelManager, String ticket, CmContext context) {
		// Subclasses can override this to build a different model; this default ignores the
		// context.
		return UnImageUnit.createImageModel(modelManager, ticket);
	}

	/**
	 * Calc rotation angle of JPEG image
	 * @param path path of image file
	 * @return angle
	 */
	public static int getRotateAngle(String path) {
		// Maps the EXIF orientation tag to an angle, for example ROTATE_90 to 90. A missing tag
		// (default 0), a normal or mirrored orientation, or a read failure all yield 0.
		int angle = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				angle = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				angle = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				angle = 270;
		} catch (IOException e) {
			CmLog.error(e, "UnImageUnitContainerExtender.getRotateAngle");
		}
		return angle;
	}

	/**
	 * Create image blob from an un-saved file.
	 * 
	 * @param file File
	 * @return image blob
	 */
	Blob imageFromFile(File file, boolean highResolution, boolean del) {
		// config limit size
		int maxWidth = 540;
		// The standard bounds are 540x720; high resolution doubles each side to 1080x1440.
		int maxHeight = 720;
		if (highResolution) {
			maxWidth = 1080;
			maxHeight = 1440;
		}
		try {
			Bitmap bitmap = ImageUtils.createBitmapFromFile(file.getPath(), maxWidth, maxHeight, null);
			if (bitmap == null)
				return null;

			// The helper's factor is inverted so that a value under 1.0 means the decoded bitmap
			// still exceeds the bounds and must shrink. At 1.0 or above no scaling happens, so
			// images are never enlarged.
			float scaleTo = ImageUtils.getBitmapScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
			scaleTo = 1.0f / scaleTo;

			// get rotateAngle
			int rotateAngle = getRotateAngle(file.getPath());

			// check for rotation and scaling
			if (rotateAngle != 0 || scaleTo < 1.0f) {
				// Rotation is posted before scaling into one matrix, so a single createBitmap pass
				// applies both.
				Matrix matrix = new Matrix();
				if (rotateAngle != 0) {
					matrix.postRotate(rotateAngle);
				}
				if (scaleTo < 1.0f) {
					matrix.postScale(scaleTo, scaleTo);
				}

				// The filter flag smooths the scaled result. The source bitmap is recycled
				// immediately so two full bitmaps are not held while encoding.
				Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				if (bm == null)
					return null;

				bitmap = bm;
			}

			Blob blob;
			// The encoding depends on UnImageUnit.isImageUnitWithJPEG: JPEG at a fixed quality, or
			// else the helper's default format.
			if (UnImageUnit.isImageUnitWithJPEG()) {
				blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG, UnImageUnit.MMJUN_IMAGE_JPEG_QUALITY);
			}
			else {
				blob = ImageUtils.createBlobFromBitmap(bitmap);
			}
			bitmap.recycle();
			return blob;
		} catch (Throwable e) {
			CmLog.error(e);
			return null;
		} finally {
			// The finally block runs on every path, including early null returns, so with del set
			// the source file is removed whether or not conversion succeeded.
			if (del) {
				file.delete();
			}
		}
	}

	/**
	 * Create image blob from an URI.
	 * 
	 * @param uri URI of image (mediastore, primitive file scheme are accepted).
	 * @return image blob
	 */
	Blob imageFromUri(Uri uri, boolean highResolution) {
		// file: URIs are decoded in place and never deleted. Other schemes are copied to a
		// temporary file, because imageFromFile needs a path for decoding and EXIF.
		if (uri.toString().startsWith("file:")) {
			String path = uri.getPath();
			if (path != null) {
				return imageFromFile(new File(path), highResolution, false);
			}
			return null;
		}

		InputStream is = null;
		FileOutputStream os = null;
		File tmp = null;
		try {
			tmp = File.createTempFile("noteanytime", "tmp", CmUtils.getTemporaryDataDirectory());
			os = new FileOutputStream(tmp);
			is = CmUtils.getApplicationContext().getContentResolver().openInputStream(uri);
			// Both streams are closed and nulled before conversion, so the copy is flushed to disk
			// and the finally block does not close them again. A failed copy falls through to
			// return null.
			if (CmUtils.copyStream(os, is)) {
				os.close();
				os = null;
				is.close();
				is = null;
				// Passes false for deletion because the finally block below removes tmp.
				return imageFromFile(tmp, highResolution, false);
			}
		} catch (IOException e) {
			CmLog.error(e, "UnImageUnitContainerExtender.imageFromUri");
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					CmLog.error(e, "UnImageUnitContainerExtender.imageFromUri close out stream");
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					CmLog.error(e, "UnImageUnitContainerExtender.imageFromUri close in stream");
				}
			}
			// The temporary copy is deleted on every path, since the returned blob already holds
			// the encoded bytes.
			if (tmp != null) {
				tmp.delete();
			}
		}

		return null;
	}

	/**
	 * Create image blob from IntentContent class.
	 * @param ic IntentContent class object
	 * @return image blob
	 */
	Blob imageFromIntentContent(IntentContent ic, boolean highResolution) {
		// The content is disposed after conversion, even if conversion throws.
		try {
			File file = ic.getFile();
			return imageFromFile(file, highResolution, false);
		} finally {
			ic.dispose();
		}
	}

	/**
	 * Same bounds and encoding as imageFromFile but without EXIF rotation, since a blob has no
	 * file path to read tags from; it only downscales.
	 */
	public static Blob imageFromBlob(Blob blob, boolean highResolution) {
		// config limit size
		int maxWidth = 540;
		int maxHeight = 720;
		if (highResolution) {
			maxWidth = 1080;
			maxHeight = 1440;
		}
		try {
			Bitmap bitmap = ImageUtils.createBitmapFromBlob(blob, maxWidth, maxHeight, null);
			if (bitmap == null)
				return null;

			float scaleTo = ImageUtils.getBitmapScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
			scaleTo = 1.0f / scaleTo;

			// check for scaling
			if (scaleTo < 1.0f) {
				Matrix matrix = new Matrix();
				if (scaleTo < 1.0f) {
					matrix.postScale(scaleTo, scaleTo);
				}

				Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				if (bm == null)
					return null;

				bitmap = bm;
			}

			Blob saveBlob;
			if (UnImageUnit.isImageUnitWithJPEG()) {
				saveBlob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG, UnImageUnit.MMJUN_IMAGE_JPEG_QUALITY);
			}
			else {
				saveBlob = ImageUtils.createBlobFromBitmap(bitmap);
			}
			bitmap.recycle();
			return saveBlob;
		} catch (Throwable e) {
			CmLog.error(e);
			return null;
		}
	}

	/**
	 * Each failure below is logged and returns without adding anything.
	 */
	public void addImageUnit(CmContext context, NtUnitController uc) {
		if (context == null) {
			CmLog.error("addImageUnit: No context, No image.");
			return;
		}

		Object source = context.getExtData("imageSource");
		if (source == null) {
			CmLog.error("addImageUnit: No image data.");
			return;
		}

		boolean highResolution = context.getExtData("highResolution", false);

		Blob blob = null;
		if (source instanceof Uri) {
			blob = imageFromUri((Uri) source, highResolution);
		}
		else if (source instanceof File) {
			// Only File sources honor "deleteFile", which defaults to false. Uri temporary copies
			// are always removed, while file: URIs and IntentContent files are left in place.
			boolean del = context.getExtData("deleteFile", false);
			blob = imageFromFile((File) source, highResolution, del);
		}
		else if (source instanceof IntentContent) {
			blob = imageFromIntentContent((IntentContent) source, highResolution);
		}
		else if (source instanceof Blob) {
			blob = imageFromBlob((Blob) source, highResolution);
		}
		else {
			CmLog.error("addImageUnit: Unknown data source.");
			return;
		}

		if (blob == null) {
			CmLog.error("addImageUnit: Cannot retrieve data.");
			return;
		}
		String mimeType = blob.getMimeType();
		// The returned ticket ties the new model to the stored attachment.
		String ticket = uc.getDocument().getAttachmentManager().registerAttachment(blob, mimeType, null);

		IModel unitModel = createImageUnitModel(uc.getModelManager(), ticket, context);

        // Get NtPageController
        NtPageController	pageController = uc.getPageController();

        // Get the size of image
        Size                size = ImageUtils.getBitmapSizeFromBlob(blob);
        float               width = size.width;
        float               height = size.height;

        // Limit the size to 1/4 of the paper size.
        float               max_width = pageController.getPaperWidth()/4.0f;
        float               max_height = pageController.getPaperHeight()/4.0f;

        /* The content size is changed if width/height exceed the limits. */
        if (width > max_width) {
        	height *= (double) max_width/width;
        	width = max_width;
        }
        if (height > max_height) {
        	width *= (double) max_height/height;
        	height = max_height;
        }

		unitModel.setProperty("width", width);
		unitModel.setProperty("height", height);

		// Show unit at the center.
		context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
		
		context.setExtData("toFocus", false);
		context.setExtData("toSelect", true);
		
		uc.addUnit(unitModel, context);
	}

	private void handleAddImageUnit(CmContext context, NtUnitController uc) {
		addImageUnit(context, uc);
	}

	private void handleReadFromAlbum(CmContext context, NtUnitController uc) {
		List<NtUnitController> selectedList = uc.getSelectedUnitControllers();
		// Does nothing unless exactly one unit is selected. A selection that is not an UnImageUnit
		// is also ignored when the cast helper yields null.
		if(selectedList.size() != 1){
			return;
		}
		UnImageUnit imageUnit = CmUtils.<UnImageUnit>as(selectedList.get(0), UnImageUnit.class);
		if(imageUnit != null){
			imageUnit.replaceImage();
		}
		
	}

	protected void handleEditImage(CmContext context, NtUnitController uc) {
		List<NtUnitController> selectedList = uc.getSelectedUnitControllers();
		// Same single-selection rule as the album command, but opens the image editor instead of
		// replacing the image.
		if(selectedList.size() != 1){
			return;
		}
		UnImageUnit imageUnit = CmUtils.<UnImageUnit>as(selectedList.get(0), UnImageUnit.class);
		if(imageUnit != null){
			imageUnit.editImage();
		}
	}
}
