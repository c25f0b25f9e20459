package com.zenvitec.noteanytime;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.qrcode.ScQRCodeCommand;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.dialog.DocumentThumbnail;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.dialog.PoisonousMushroomCreatorDialog;
import com.zenvitec.un.sound.UnSoundUnit;

import java.io.File;

public final class EditorActivity extends AppCompatActivity implements MenuEventListener,ActionBarButton.IActionBarContainer,INtEditor,HistoryBarDriver.OnHistoryBarHeightChangeListener {

	public enum RequestCode {
		AddImageUnit(1), EditImage(2), AddByCamera(4), GetImage(5), InAppPurchase(6),
		AddWebPage(7), UpdateWebPage(8), DocThumbnailImage(9), ExtensionKit(10),ExtensionKitCallGooglePlay(11),
		AddFromAlbum(12), AddVideoUnit(13), AddVideoByCamera(14), Unknown(-1);

		private int _intValue;

		RequestCode(int value) {
			_intValue = value;
		}

		public int intValue() { return _intValue; }

		/**
		 * Linear search over all constants; an int with no matching code gives Unknown rather than
		 * throwing, unlike the built-in valueOf(String).
		 */
		public static RequestCode valueOf(int value) {
			for (RequestCode requestCode : RequestCode.values()) {
				if (requestCode.intValue() == value) return requestCode;
			}
			return RequestCode.Unknown;
		}
	}

	static boolean s_saveToGallery = false;
	static File s_photoFile = null;
	static File s_videoFile = null;

	FirstJob _firstJob = new FirstJob();
	NtEditorWindowController _editorWindow;

	//--------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Without an editor window there is nowhere to add the result, so every result, including
		// the default forwarding, is dropped.
		if (null == NtEditorWindowController.getInstance()) {
			return;
		}

		// A cancelled capture returns here before s_photoFile or s_videoFile is cleared, so the
		// empty file path stays until the next capture overwrites it.
		if (resultCode != Activity.RESULT_OK) { // dialog was canceled
			return;
		}

		NtCommand command = NtCommand.CMD_INVALID;
		CmContext context = null;

		// Codes outside the enum map to Unknown and go through the default branch to
		// _onActivityResult, which then skips super.onActivityResult.
		RequestCode requestCode2 = RequestCode.valueOf(requestCode);

		switch (requestCode2) {
		case AddWebPage: {
			String url = intent.getStringExtra("url");
			context = new CmContext();
			context.setExtData("url", url);
			context.setExtData("imageSource", WebPageActivity.capturedBlob);
			command = NtCommand.CMD_ADD_WEB_UNIT;
		} break;
		case UpdateWebPage: {
			NtEditorWindowController.getInstance().changeToSelectModeIfNoteSelectMode();
			String uid = intent.getStringExtra("unitId");
			String url = intent.getStringExtra("url");
			context = new CmContext();
			context.setExtData("unitId", uid);
			context.setExtData("url", url);
			context.setExtData("imageSource", WebPageActivity.capturedBlob);
			command = NtCommand.CMD_INTERNAL_UPDATE_WEB_PAGE;
		} break;
		case AddImageUnit: {
			context = new CmContext();
			context.setExtData("imageSource", intent.getData());
			command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
		} break;
		// The photo path comes from the static field set before the camera was opened; it is
		// static so it is still known if this activity was recreated while the camera app ran.
		case AddByCamera: {
			context = new CmContext();
			context.setExtData("imageSource", s_photoFile);
			// A photo kept in the gallery is registered there; otherwise the command is told to
			// delete the file after adding it, since it was written to a cache folder.
			if( s_saveToGallery ){
				CmUtils.registerImageToGallery(this, s_photoFile,null );
			}else{
				context.setExtData("deleteFile", true);
			}
			// Cleared so a later result cannot reuse this file.
			s_photoFile = null;
			command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
		} break;
		case GetImage: {
			// GetImage and DocThumbnailImage only hand the image to an open fragment; if it is
			// gone the result is dropped, and no command is run.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("PaperBackground");
			if (fragment != null) {
                ((PaperBackground)fragment).setSelectImage(intent.getData());
            }

		} break;
		case DocThumbnailImage: {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(DocumentThumbnail.TAG);
			if (fragment != null) {
                ((DocumentThumbnail)fragment).setSelectImage(intent.getData());
            }

		} break;
		case AddVideoUnit: {
			context = new CmContext();
			context.setExtData("videoRawSource", intent.getData());
			context.setExtData("videoAddSub", "trimming");
			command = NtCommand.CMD_ADD_VIDEO_UNIT;
		} break;
		case AddVideoByCamera: {
			context = new CmContext();
			context.setExtData("videoRawSource", s_videoFile);
			context.setExtData("videoAddSub", "trimming");
			// A video kept in the gallery is registered; otherwise the command is told to delete
			// it on close since it lives in a cache folder.
			if( s_saveToGallery ){
				CmUtils.registerVideoToGallery(this, s_videoFile,null );
			}else{
				context.setExtData("videoDelOnClose", true);
			}
			s_videoFile = null;
			command = NtCommand.CMD_ADD_VIDEO_UNIT;
		} break;
		default: {
			_onActivityResult(requestCode, resultCode, intent);
			return;
		}
		}

		// Branches that only update a fragment leave command as CMD_INVALID and queue nothing.
		if (NtCommand.CMD_INVALID != command) {
			_firstJob.addOrExecute(command, context);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	//--------------------------------------------------------------------------------
	private void setInsertImportedDocJob(Intent intent) {
		String docKey = intent.getStringExtra("importedDocId");
		if (null != docKey) {
			// The extra is removed before use so a repeated call with the same intent does not
			// insert the document twice.
			intent.removeExtra("importedDocId");
			// The document is popped, so a key can be used once; an unknown or already used key
			// gives null and nothing is inserted.
			NtDocumentEditor importedDoc = NtDocument.popTemporaryDocument(docKey);
			if (null != importedDoc) {
				CmContext context = new CmContext();
				context.setExtData("insDoc", importedDoc);
				_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_INSERT_DOCUMENT, context);
			}
		}
	}

    //--------------------------------------------------------------------------------
    @Override
    public void closeDetailWindowAndEnsurePenMode() {
        this.closeDetailWindow();

        NtNoteController noteController = this.getMainSheet();
        if (null != noteController) {
            NoteMode noteMode = noteController.getNoteMode();

            noteController.requestForEditMode();

            // Pen and select modes are kept as they are; any other mode is switched to pen after
            // edit mode is requested.
            boolean isSelectCmd = (  (  (noteMode == NoteMode.PEN) || (noteMode == NoteMode.SELECT)  ) ? true : false );
            if ( ! isSelectCmd ) {
                CmContext context = new CmContext();
                context.setExtData("index", NoteMode.PEN);
                NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
            }
        }
    }

	//--------------------------------------------------------------------------------
	@Override
	public void selectImageAndAddUnit() {
        this.closeDetailWindowAndEnsurePenMode();

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		String title = getResources().getString(R.string.Library_Select_PhotoLibrary);
		Intent chooser = Intent.createChooser(intent, title);

		openActivity(RequestCode.AddImageUnit, chooser);
	}
	//--------------------------------------------------------------------------------
	static public File createUniqueFile(String nPrefix, String nSuffix, File targetParent){
        String dateNow = CmUtils.getDateStringNow();
        String path = dateNow;
        int index = 0;
        File f = null;
        for(;;){
            String name = nPrefix + path + nSuffix;
            f = new File(targetParent.getPath() + "/" + name);
            if( !f.exists() ){
                break;
            }
            path = dateNow + Integer.toString( index );
            index++;
        }
		return f;
	}
	//--------------------------------------------------------------------------------
	// QRコードリーダー を起動するときにカメラパーミッションの確認をする
	@Override
	public void qrCodeReader(boolean checkPermission) {
		if(checkPermission) {
			// カメラのパーミッションを確認する
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				String permissions[] = {Manifest.permission.CAMERA};
				requestPermissions(permissions, 28);
			}
			// 許可されない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				return;
			}
		}
		NtNoteController noteController = getMainSheet();
		if (noteController != null) {
			NtUnitController parentUnitController = noteController.getCurrentPage().getCurrentRootUnitController();

			CmContext context = new CmContext();
			ScQRCodeCommand.handleQRCodeReader(context, parentUnitController);
		}
	}
    //--------------------------------------------------------------------------------
    // カメラ起動するときにパーミッションの確認をする
    @Override
    public void captureImageAndAddUnit(boolean checkPermission) {
		if(checkPermission) {
			// カメラのパーミッションを確認する
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				String permissions[] = {Manifest.permission.CAMERA};
				requestPermissions(permissions, 1);
			}
			// 許可されない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				return;
			}
		}
        this.closeDetailWindowAndEnsurePenMode();
		// ストレージへのアクセス権があるかを確かめる
		if(!CmUtils.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
			String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			requestPermissions(permissions,9);
		}
		// ストレージのアクセス権がない場合は抜ける
		if(!CmUtils.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
			return;
		}
		createCaptureFile();
        openCamera();
    }
	/**
	 * Folder choice, most preferred first: the picture folder when saving to the gallery, then the
	 * external cache, then the internal cache. Falling back to either cache turns gallery saving
	 * off, so the result handler deletes the file instead of registering it.
	 */
	void createCaptureFile(){
		// This feature forces gallery saving off whatever the user setting says; otherwise the
		// "SaveCameraRoll" setting is used, true when unset.
		if( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCaptureImage) ){
			s_saveToGallery = false;
		}else{
			s_saveToGallery = NtUserDefaults.getInstance().getBoolValue("SaveCameraRoll",true );
		}
		boolean isStorageMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File folder = null;
		if( isStorageMount ){
			if( s_saveToGallery ){
				folder = CmUtils.getPictureDir();
			}
			if( folder==null ){
				s_saveToGallery = false;
				folder = getExternalCacheDir();
			}
		}
		if( folder==null ){
			s_saveToGallery = false;
			folder = getCacheDir();
		}
		// The file is only named here; the camera app writes to it through the Uri set in
		// openCamera.
		s_photoFile = createUniqueFile("IMG_",".JPG",folder);
    }
	/**
	 * Must run after createCaptureFile, which sets s_photoFile.
	 */
	void openCamera(){
		Uri imageUri = CmUtils.getUriFromFile( s_photoFile, this );
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
		openActivity(RequestCode.AddByCamera, intent );
	}

	//--------------------------------------------------------------------------------
	@Override
	public void selectVideoAndAddUnit(boolean checkPermission) {
		if(checkPermission) {
			// ストレージへのアクセス権があるかを確かめる
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestPermissions(permissions, 26);
			}
			// ストレージのアクセス権がない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				return;
			}
		}
		closeDetailWindowAndEnsurePenMode();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		String title = getResources().getString(R.string.Library_Select_PhotoLibrary);
		Intent chooser = Intent.createChooser(intent, title);
		openActivity(RequestCode.AddVideoUnit, chooser);
	}

	//--------------------------------------------------------------------------------
	@Override
	public void captureVideoAndAddUnit(boolean cameraRP,boolean storageRP){
		if(cameraRP) {
			// カメラのパーミッションを確認する
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				String permissions[] = {Manifest.permission.CAMERA};
				requestPermissions(permissions, 24);
			}
			// 許可されない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				return;
			}
		}
		if(storageRP) {
			// ストレージへのアクセス権があるかを確かめる
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestPermissions(permissions, 25);
			}
			// ストレージのアクセス権がない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				return;
			}
		}
		closeDetailWindowAndEnsurePenMode();
		createVideoCaptureFile();
		openVideoCamera();
	}
	/**
	 * Same folder fallback as createCaptureFile, using the movie folder for gallery saves;
	 * choosing a cache turns gallery saving off so the file is deleted when closed.
	 */
	void createVideoCaptureFile(){
		if( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCaptureImage) ){
			s_saveToGallery = false;
		}else{
			s_saveToGallery = NtUserDefaults.getInstance().getBoolValue("SaveCameraRoll",true );
		}
		boolean isStorageMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File folder = null;
		if( isStorageMount ){
			if( s_saveToGallery ){
				folder = CmUtils.getMovieDir();
			}
			if( folder==null ){
				s_saveToGallery = false;
				folder = getExternalCacheDir();
			}
		}
		if( folder==null ){
			s_saveToGallery = false;
			folder = getCacheDir();
		}
		s_videoFile = createUniqueFile("MOV_",".MP4",folder);
	}
	/**
	 * Must run after createVideoCaptureFile, which sets s_videoFile.
	 */
	void openVideoCamera(){
		Uri videoUri = CmUtils.getUriFromFile( s_videoFile, this );
		Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, videoUri );
		openActivity(RequestCode.AddVideoByCamera, intent );
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
		// ここで扱わないリクエストは録音コントローラーに回す
		boolean sub_deals = true;

		// Request codes here mirror those passed to requestPermissions above: 1 image camera, 9
		// image storage, 24/25 video camera then storage, 26 video picker, 28 QR reader; any code
		// not listed falls through to the recordings controller.
		switch( requestCode ){
			case 1:{
				// カメラを使う
				if(Manifest.permission.CAMERA.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						captureImageAndAddUnit(false);
					}
				}
			} break;
			// The sound unit is taken and cleared before the grant is checked, so a later request
			// starts with no leftover unit whether this one was granted or denied.
			case 5: {
				// サウンドレコーダーを使う
				UnSoundUnit unit = UnSoundUnit.getPermissionCheckUnit();
				final UnSoundUnit soundUnit = unit;
				// 一度終わったら次回用にクリア
				UnSoundUnit.setPermissionCheckUnit(null);

				// The record call runs on a background task and the denial dialog on the UI
				// thread; a null sound unit makes the granted path do nothing.
				if( Manifest.permission.RECORD_AUDIO.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
						@Override
						public void run(){
							if(soundUnit != null) {
								soundUnit.record();
							}
						}
					}, null, null);
				}else {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
						public void run(){
							Resources r = getResources();
							AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
							builder.setMessage( r.getString(R.string.MMJNT_LSTR_VOICE_MIC_PRIVACY_OFF_ERR_MSG_AND));
							builder.setPositiveButton(r.getString(R.string.Msg_OK),null);

							AlertDialog alert = builder.create();
							alert.show();

							NtDocument doc = getDocument();
							if (doc != null) {
								NtNoteController noteController = doc.getMainSheet();
								if (noteController != null) {
									noteController.requestKillFocus();
								}
							}
						}
					});
				}
			} break;
			case 6: {
				// ドキュメント読み込み
				if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_IMPORT_DOCUMENT, context);
					}
				}
			} break;
			case 7: {
				// PDF読み込み
				if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_IMPORT_PDF, context);
					}
				}
			} break;
			case 9: {
				// カメラで撮影した画像の保存先
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						createCaptureFile();
						openCamera();
					}
				}
			} break;
			case 11: // ファイルで送信
			{
				//ストレージライトパーミッションの許可がおりたら、もう一度ダイアログを開く
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						showSendDialog(PopupCommand.SEND_TARGET_SERVICE_FILE,false);
					}
				}
			} break;
			case 12: // アルバムへ送信
			{
				//ストレージライトパーミッションの許可がおりたら、もう一度ダイアログを開く
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						showSendDialog(PopupCommand.SEND_TARGET_SERVICE_ALBUM,false);
					}
				}
			} break;
			case 13: //Collaboでのローカルファイル共有
			{
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						final EditorActivity activity = this;
						CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
							@Override
							public void run() {
								NsCollaboCommand.handleCollaboDistributeByFile(activity);
							}
						}, null, null);
					}
				}
			} break;
			case 14: // PoisonousMushroomCreatorDialog を開く
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						FragmentManager fm = getSupportFragmentManager();
						// The dialog is shown only if one with this tag is not already open, so
						// repeated grants do not stack dialogs.
						Fragment fragmentD = fm.findFragmentByTag("PoisonousMushroomCreatorDialog");
						if (fragmentD == null) {
							new PoisonousMushroomCreatorDialog().show(fm, "PoisonousMushroomCreatorDialog");
						}
					}
				}
			} break;
			case 15: // WRITE_EXTERNAL_STORAGE パーミッション許可後 選択範囲をアルバムに保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_SELECTION, context);
					}
				}
			} break;
			case 16: // WRITE_EXTERNAL_STORAGE パーミッション許可後 ページをアルバムに保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_THISPAGE, context);
					}
				}
			} break;
			case 17: // WRITE_EXTERNAL_STORAGE パーミッション許可後 全ページをアルバムに保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_ALLPAGE, context);
					}
				}
			} break;
			case 23: // WRITE_EXTERNAL_STORAGE パーミッション許可後 Share用の録音データをm4aで保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						File f = NtShare.getSaveToFile();
						String waveFileName = NtShare.getSaveFileName();
						// Saving runs only if the share target file and name are still set when
						// the grant arrives.
						if( f!=null && waveFileName!=null ){
							NtShare.saveAsM4a( f, waveFileName );
						}
					}
				}
			} break;
			case 24: // ビデオカメラを使う(ストレージへのアクセス権も必要)
			{
				if(Manifest.permission.CAMERA.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Camera was granted but storage may still be missing, so this re-enters
						// with only the storage check left; code 25 then resumes with no checks.
						captureVideoAndAddUnit(false,true);
					}
				}
			} break;
			case 25: // ビデオカメラを使う(ストレージへのアクセス権)
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						captureVideoAndAddUnit(false,false);
					}
				}
			} break;
			case 26: // アルバムからビデオを入れる(ストレージへのアクセス権も必要)
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						selectVideoAndAddUnit(false);
					}
				}
			} break;
			case 27:    // 音声読み込み
			{
				if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_IMPORT_AUDIO, context);
					}
				}
			} break;
			case 28:    // QRコードのリーダーを使う
			{
				if(Manifest.permission.CAMERA.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						qrCodeReader(false);
					}
				}
			} break;
			default:
				sub_deals = false;
				break;
		}

		// Only codes this switch does not know are forwarded; a handled code is never seen by the
		// recordings controller, so adding a case here takes that code away from it.
		if( sub_deals==false ){
			NtDocument doc = getDocument();
			if( doc!=null ){
				NtNoteController noteController = doc.getMainSheet();
				if( noteController!=null ){
					VcRecordingsController recordingsController = noteController.getRecordingsController();
					if( recordingsController!=null ){
						recordingsController.onRequestPermissionsResult(requestCode,permissions,grantResults);
					}
				}
			}
		}

		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	//--------------------------------------------------------------------------------
}
