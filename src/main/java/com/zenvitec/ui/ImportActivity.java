/*
 * Receives a file shared or opened from another app, or passed by an internal image-import action,
 * turns it into a stored note document, and then opens the editor on that document.
 * doImportAndPermissionCheck first ensures storage read permission, then asks any needed questions
 * through dialogs, and then hands the content to doImport, doImportImage or doImportAudio. Each of
 * those runs on a background thread and calls importFile, which picks a converter by MIME type.
 * The converters build a temporary state directory and register it as a document, giving back a
 * document id. The result is posted to the UI thread, which either starts EditorActivity or shows
 * a message through onFailure. A per-import options map carries the filename into the converters
 * and carries error details and extras back out, while _progressUI drives the progress bar and
 * text.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.PBE;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.cv.CvResult;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.video.VfVideoImport;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.EditorExternalCommand;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;
import com.zenvitec.rc.RcConvertRequestURLConnection;
import com.zenvitec.rc.RcGetConvertedFileURLConnection;
import com.zenvitec.rc.RcRemoteConverterServiceConstants;
import com.zenvitec.rc.RcTentativeRegistURLConnection;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.PDFImportOption;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final
class ImportActivity extends AppCompatActivity
{
	/**
	 * Starts with ".pdf", then adds the note-document extensions in the order
	 * MainActivity.getHayabusaDocExt returns them, then the image types and ".m4a". A new list is
	 * built on each call.
	 */
	public
	static ArrayList<String> availableFileExtensions() {
		ArrayList<String> dst = new ArrayList<>();
		dst.add(".pdf");
		for(String ext : MainActivity.getHayabusaDocExt()) dst.add(ext);
		dst.add(".png");
		dst.add(".jpeg");
		dst.add(".jpg");
		dst.add(".gif");
		dst.add(".m4a");
		return dst;
	}

	/**
	 * The constant values are the click positions in selectImportMode's item array, so the dialog
	 * index can be used as the code directly: 0 imports as a page, 1 as a new note, 2 cancels.
	 */
	private
	interface IImportModeResult
	{
		int N_AS_PAGE	= 0;
		int N_AS_NOTE	= 1;
		int N_CANCELED	= 2;

		void selected(int selection);
	}
	/**
	 * Returns false without showing anything when a fragment with the selector tag is already
	 * found, so a second chooser is never stacked on the first. Otherwise it shows the list and
	 * returns true, and the choice arrives later through callback.selected.
	 */
	private
	boolean selectImportMode(final IImportModeResult callback)
	{
		Fragment fragment = getFragmentManager().findFragmentByTag("DLG_CreationOrInsertionSelector");
		if(fragment != null) return false;
		Resources res = getResources();
		AlertDialog.Builder builder = CmUtils.createAlertDialog(this);
		builder.setTitle(res.getString(R.string.Title_Import));
		// The order of these items must match IImportModeResult, because onClick passes the raw
		// position `which` to the callback.
		String[] items = new String[]{
				res.getString(R.string.IMPORT_PDF_AS_PAGE),
				res.getString(R.string.IMPORT_PDF_AS_NOTE),
				res.getString(R.string.Msg_CANCEL),
		};
		builder.setItems(
				items, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlgInterface, int which) {
						callback.selected(which);
					}
				}
		);
		// Making the dialog non-cancelable means the callback always receives one of the three
		// choices. Without it, a back press could leave this activity open with nothing pending.
		builder.setCancelable(false);
		UiAlertDialog dlgFragment = new UiAlertDialog(builder);
		dlgFragment.show(getSupportFragmentManager(), "DLG_CreationOrInsertionSelector");
		return true;
	}

	@Override
	public
	void onCreate(Bundle savedInstanceState) {
		// Startup initialization runs before any dialog or import code touches application state.
		super.onCreate(savedInstanceState);
		NtStartup.initialize(this);
        // Dialogs are cleared only on a fresh start, so dialogs restored after a configuration
        // change survive.
        if(savedInstanceState == null) UiDialog.dismissAllDialogs();
		setContentView(R.layout.activity_import);
        UiCurrentActivityManager.getInstance().registerActivity(this);

        _bar = (ProgressBar) findViewById(R.id.progress_bar);
        // A maximum of 100 matches _progressUI.progress, which scales a fraction from 0 to 1 onto
        // 0 to 100.
        _bar.setMax(100);
		// The import starts only on first creation, so recreating the activity does not start a
		// second import of the same intent.
		if(savedInstanceState == null) {
			doImportAndPermissionCheck();
		}
	}
	/**
	 * If permission is missing, it requests it and returns, and onRequestPermissionsResult calls
	 * this method again once permission is granted. After that it reads the intent content and
	 * picks a route. For view, send and custom-edit actions, the checks run in this order: the
	 * send-back close prompt, the trial-mode prompt, the page-or-note chooser, the image route,
	 * the audio route, and finally the general import. The internal image action only gets the two
	 * prompts before doImportImage.
	 */
	void doImportAndPermissionCheck() {
		String permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
		if(!CmUtils.hasPermission(this, permission)) {
			String[] requestPermission = {
				permission
			};
			// This request code must equal the value tested in onRequestPermissionsResult.
			int PERMISSION_REQUEST_CODE = 10;
			requestPermissions(requestPermission, PERMISSION_REQUEST_CODE);
			return;
		}
		if(!CmUtils.hasPermission(this, permission)) {
			finish();
			return;
		}
		final Intent intent = getIntent();
		String action = intent.getAction();
		final IntentContent content = IntentContent.getContent(intent, getContentResolver(), ".atdoc");
		// Unreadable content shows an error confirmation, and the activity finishes when it is
		// dismissed.
		if(content == null) {
			CmUtils.confirmDialog(this, R.string.Send_Evernote_Error_04, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}
		boolean isCustomEditAction = isCustomEditAction(intent);
		if(action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SEND) || isCustomEditAction) {
			String name;
			// A non-null name means the open note came from another app that expects the result
			// sent back. The user must agree to close it, with "%@" replaced by that name, before
			// the import runs. Declining finishes the activity.
			if((name = confirmToCloseSendBackTargetDocument()) != null) {
				CmUtils.yesNoDialog(this, CmUtils.loadString(R.string.Import_Msg_CloseSendBackTargetDoc_Message).replace("%@", name), null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							doImport(intent, content);
						} else {
							finish();
						}
					}
				}, true);
			} else if(NtTrialManager.getInstance().isTrialMode()) {
				// In trial mode, a positive answer continues the same import and any other answer
				// finishes.
				CmUtils.yesNoDialog(this, R.string.Trial_Msg_Ask_Finish_Trial_Mode, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE)
							doImport(intent, content);
						else
							finish();
					}
				}, true);
			} else if(intent.getBooleanExtra(KEY_Insertable, false) && isCustomEditAction(intent) == false && NtEditorWindowController.getInstance() != null && NtEditorWindowController.getInstance().getMainSheet() != null) {
				// The chooser is offered only when the intent allows insertion, it is not a custom
				// edit, and the editor has a main sheet open. Choosing a page sets
				// KEY_InsertDocument, which makes doImport mark the new document temporary and
				// send it to the editor with the insertNote command. Choosing a note imports
				// normally, and cancel finishes.
				final boolean result = selectImportMode(new IImportModeResult() {
					@Override
					public void selected(int selection) {
						switch(selection) {
						case IImportModeResult.N_AS_PAGE:
							intent.putExtra(KEY_InsertDocument, true);
							break;
						case IImportModeResult.N_AS_NOTE:
							break;
						case IImportModeResult.N_CANCELED:
							finish();
							return;
						default:
							finish();
							return;
						}
						doImport(intent, content);
					}
				});
				// False means a selector dialog was already showing, so this activity ends without
				// importing.
				if(!result) {
					finish();
				}
			} else if(CmUtils.isImage(content.getMimeType())) {
				doImportImage(intent, content);
			} else if(CmUtils.isAudio(content.getMimeType()) && NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice) == false) {
				// With a document already open, doImport passes the audio to the editor as a view
				// intent. With no document open, doImportAudio creates a new note that holds the
				// recording.
				if(NtEditorWindowController.getInstance() != null && NtEditorWindowController.getInstance().getDocument() != null){
					doImport(intent, content);
				} else {
					doImportAudio(intent, content);
				}
			} else {
				doImport(intent, content);
			}
		} else if(action.equals("com.zenvitec.note.intent.action.ImageImportFromMainActivity")) {
			String name;
			if((name = confirmToCloseSendBackTargetDocument()) != null) {
				CmUtils.yesNoDialog(this, CmUtils.loadString(R.string.Import_Msg_CloseSendBackTargetDoc_Message).replace("%@", name), null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							doImportImage(intent, content);
						} else {
							finish();
						}
					}
				}, true);
			} else if(NtTrialManager.getInstance().isTrialMode()) {
				CmUtils.yesNoDialog(this, R.string.Trial_Msg_Ask_Finish_Trial_Mode, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE)
							doImportImage(intent, content);
						else
							finish();
					}
				}, true);
			} else {
				doImportImage(intent, content);
			}
		}
	}
	@Override
	public
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 10 is the one sent by doImportAndPermissionCheck. A grant re-enters that
		// method, which now gets past the permission check. A denial, or empty result arrays (an
		// interrupted request), finishes the activity.
		if (requestCode == 10) {
			if (permissions.length > 0 && grantResults.length > 0 && android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doImportAndPermissionCheck();
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	/**
	 * Returns the label for the app the open note must be sent back to, or null when there is no
	 * editor controller, no main sheet, or the sheet's srcInfo is not a send-back target. The
	 * "name" entry is preferred, and "package" is used when the name is null or empty.
	 */
	private
	String confirmToCloseSendBackTargetDocument()
	{
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if(controller == null) return null;
		NtNoteController inst = controller.getMainSheet();
		if(inst == null) return null;
		Map<String,Object> src_info = inst.getEditValueAsDictionary("srcInfo");
		if(!NtEditorWindowController.isSendToSrcAppTarget(src_info)) return null;
		String use = CmUtils.toString(src_info.get("name"));
		if(use == null || use.length() == 0) use = CmUtils.toString(src_info.get("package"));
		return use;
	}
	@Override
	protected
	void onNewIntent(Intent intent) {
		// Instead of handling a second import in place, this instance ends and a fresh one starts.
		// That way every import begins in onCreate and reads its own getIntent().
		super.onNewIntent(intent);
		finish();
		startActivity(intent);
	}
	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity registers itself as current again, because the activity that just returned
        // may have registered itself.
        UiCurrentActivityManager.getInstance().registerActivity(this);
        // For this one request code, a canceled result ends the import. Every other result goes to
        // the superclass unchanged.
        if (requestCode == EditorActivity.RequestCode.ExtensionKitCallGooglePlay.intValue()) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * Boolean intent extra. When it is true and the editor has a main sheet open, the user chooses
	 * between inserting a page and creating a new note.
	 */
	static
	public final String KEY_Insertable		= "insertable";

	/**
	 * Boolean intent extra that asks for the last edited document to be closed before the import.
	 * In doImport it applies only when not inserting and only when the controller has no document
	 * loaded.
	 */
	static
	public final String KEY_CloseDocument	= "closeDocument";

	/**
	 * Set on the intent by the page choice. It makes the imported document temporary and routes it
	 * to the editor with the insertNote command.
	 */
	static
	public final String KEY_InsertDocument	= "insertDocument";

	/**
	 * Extra that carries the new document id to EditorActivity together with the insertNote
	 * command.
	 */
	static
	public final String KEY_ImportedDocId	= "importedDocId";

	/**
	 * Options key for an EditorExternalCommand. doImportImage passes its bundle on to the editor
	 * as "editorExternalCommand".
	 */
	static
	public final String OPTKEY_EDITOR_EXTERNAL_COMMAND	= "import:editorExternalCommand";

	// options
	private	static final String OPTKEY_ERROR_MESSAGE	= "import:errorMessage";
	/**
	 * importFile stores the content's display filename under this key before converting.
	 * importPdfCore uses it for the title, and the remote converter uses it for the source suffix.
	 * The error-message key above is written by converters and read back by the doImport methods
	 * to pick the failure text.
	 */
	private	static final String OPTKEY_FILENAME			= "import:filename";

	/* task */
	private
	class ImportBgTask extends NsCollaboBgTaskBase
	{
		/**
		 * The base class receives null. Instances serve as the task handle passed to the
		 * remote-converter connections.
		 */
		public ImportBgTask() {
			super(null);
		}
		@Override
		protected
		void taskExec()
		{
		}
	}
	/**
	 * Signals that the user declined, for example in the PDF options dialog. The doImport methods
	 * catch it and finish with no message.
	 */
	private
	class CancelException extends Exception
	{
		public CancelException() {
			super();
		}
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Assigned in onCreate before any import starts, because the progress callbacks dereference
	 * it.
	 */
	private
	ProgressBar _bar;
	/**
	 * Converters call these methods from the background thread, so every method posts its work to
	 * the UI thread before touching views.
	 */
	private
	INtProgressUI _progressUI = new INtProgressUI()
	{
		/*
		 * (non-Javadoc)
		 * @see com.zenvitec.nt.INtProgressUI#setProgressText(java.lang.String)
		 */
		@Override
		public void setProgressText(final String text) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					TextView view = (TextView)findViewById(R.id.progress_text);
					view.setText(text);
				}
			});
		}

		/*
		 * (non-Javadoc)
		 * @see com.zenvitec.nt.INtProgressUI#progress(float)
		 */
		@Override
		public void progress(final float progress) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// For example, 0.6 becomes 60. Using floor means 0.999 shows as 99, so the bar
					// reaches 100 only at exactly 1.
					_bar.setProgress((int)Math.floor(progress * 100));
				}
			});
		}

		/*
		 * (non-Javadoc)
		 * @see com.zenvitec.nt.INtProgressUI#finish()
		 */
		@Override
		public void finish() {
			// Posts an empty task, which leaves the bar and text as they were.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	};

	/**
	 * Compares against the literal first, so an intent with a null action returns false instead of
	 * throwing.
	 */
	public static boolean isCustomEditAction(Intent intent){
		String action = intent.getAction();
		if ("com.zenvitec.note.CUSTOM_EDIT".equals(action)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the send-back description for custom-edit intents only, and returns null for any
	 * other action. The "name" and "package" keys are the ones
	 * confirmToCloseSendBackTargetDocument reads back from the open note. "discard" defaults to
	 * false when the extra is absent.
	 */
	private Map<String, Object> getSrcInfo(Intent intent)
	{
		if(!isCustomEditAction(intent))
			return null;

		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", intent.getStringExtra("srcname"));
		info.put("package", intent.getStringExtra("sendbackapp"));
		info.put("class", intent.getStringExtra("sendbackclass"));
		info.put("sendbackformat", intent.getStringExtra("sendbackformat"));
		info.put("discard", intent.getBooleanExtra("discard", false));

		return info;
	}

	/**
	 * Set when the PDF options dialog throws. It makes importPdf return null, which shows the
	 * generic failure, instead of throwing CancelException.
	 */
	private
	boolean _pdf_import_error = false;
	
	Object		m_lockThread; 
	/**
	 * Reset to false on each importPdf call and set to true only when the options dialog returns
	 * settings. If it stays false, importPdf throws CancelException.
	 */
	boolean	doImportPdf = false;

	Object		m_lockThreadForImage; 
	/**
	 * Set to true by importImage once the file decodes to a bitmap.
	 */
	boolean	doImportImage = false;

	/**
	 * The work runs on a background thread, and the shared wait screen is suppressed because this
	 * activity shows its own progress bar. The finally block turns the wait screen back on and
	 * disposes the content on every path, so the content must not be used after this task. Image,
	 * audio and video are passed straight to the editor as view intents, and anything else goes
	 * through importFile.
	 */
	private
	void doImport(final Intent intent, final IntentContent content)
	{
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().suppressWaitScreen(true);
				try {
					// The paused document is closed only when this is not an insert and the
					// controller has no document loaded.
					if(intent.getBooleanExtra(KEY_CloseDocument, false) && !intent.getBooleanExtra(KEY_InsertDocument, false)) {
						NtEditorWindowController controller = NtEditorWindowController.getInstance();
						if(controller == null || controller.getDocument() == null) {
							NtDocumentEditor editor = NtDocumentEditor.restoreCurrentEditing(NtEditorWindowController.getCurrentActivity());
						    if(editor != null) {
						    	CmLog.debug("Import: pausing document will be closed.");
						    	NtEditorWindowController.closeLastEditingDocument(editor);
						    }
						}
					}
					if(CmUtils.isImage(content.getMimeType())) {
						importImage(intent, content);
					} else if(CmUtils.isAudio(content.getMimeType())) {
						importAudio(intent, content);
					} else if(CmUtils.isVideo(content.getMimeType())) {
						importVideo(intent, content);
					} else {
						final String docID;
						HashMap<String, Object> options = new HashMap<String, Object>();
						// The document is marked temporary when a custom edit asks to discard it,
						// and also in insert mode, where it only feeds the open note.
						if(isCustomEditAction(intent) && intent.getBooleanExtra("discard", false)) {
							options.put("NtDocument:temporary", true);
						}
						if(intent.getBooleanExtra(KEY_InsertDocument, false)) {
							options.put("NtDocument:temporary", true);
						}
						// Besides returning the id, the converters may leave "doc_decrypter",
						// "converterErrorCode" and an error message in options, and these are read
						// just below.
						docID = importFile(content, options);
						// Insert mode starts the editor with CLEAR_TOP and SINGLE_TOP, so an
						// editor already on the stack receives insertNote with the new id.
						if(docID != null && intent.getBooleanExtra(KEY_InsertDocument, false)) {
							Intent it = new Intent(ImportActivity.this, EditorActivity.class);
				        	it.putExtra("command", "insertNote");
				        	it.putExtra(KEY_ImportedDocId, docID);
				        	it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        	startActivity(it);
						} else {
							// The values are read on the background thread so that the UI task
							// only captures finals.
							final PBE pbe = (PBE) options.get("doc_decrypter");
							final CvResult.Import errorInfo = (CvResult.Import) options.get("errorCode");
							final Integer errorCode = (Integer) options.get("converterErrorCode");
							final String errorMessage = (String) options.get(OPTKEY_ERROR_MESSAGE);
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									// On success, the editor gets the editImportedNote command,
									// the decrypter when one is present, and srcInfo for custom
									// edits, and then this activity finishes.
									if(docID != null) {
										Intent it = new Intent(ImportActivity.this, EditorActivity.class);
										it.putExtra("command", "editImportedNote");
										it.putExtra("docid", docID);
										if(pbe != null) it.putExtra("pbe", pbe);
										it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										Map<String,Object> srcInfo = getSrcInfo(intent);
										if(srcInfo != null) it.putExtra("srcInfo", (Serializable) srcInfo);
										startActivity(it);
										finish();
									} else {
										// The failure text is chosen in this order: an explicit
										// message, then the invalid-company-id converter code
										// mapped to its own string, then 0, which makes onFailure
										// use the generic import error.
										if(errorMessage != null) {
											onFailure(true, errorMessage, 0);
										} else {
											int resId = 0;
											if(errorCode != null && errorCode.equals(Integer.valueOf(NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue()))) {
												resId = R.string.Msg_Error_Load_Note_Invalid_CompanyId;
											}
											onFailure(true, null, resId);
										}
									}
								}
							});
						}
					}
				} catch(CancelException e) {
					// A user cancel finishes quietly, without a dialog.
					onFailure(false, null, 0);
				} catch(final Throwable e) {
					// Any other error is logged and the generic failure dialog is shown on the UI
					// thread.
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							reportError(e);
							onFailure(true, null, 0);
						}
					});
				} finally {
					if(content != null) content.dispose();
					CmTaskManager.getInstance().suppressWaitScreen(false);
				}
			}
		});
	}
	
	/**
	 * Works like doImport, with three differences: KEY_CloseDocument closes the last edited
	 * document unconditionally, there is no insert mode, and an EditorExternalCommand placed in
	 * options is forwarded to the editor. Content that is neither image nor video ends with the
	 * image-import message.
	 */
	private
	void doImportImage(final Intent intent, final IntentContent content)
	{
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().suppressWaitScreen(true);
				try {
					if(intent.getBooleanExtra(KEY_CloseDocument, false)) {
						NtDocumentEditor editor = NtDocumentEditor.restoreCurrentEditing(NtEditorWindowController.getCurrentActivity());
						if(editor != null) {
							NtEditorWindowController.closeLastEditingDocument(editor);
						}
					}
					
					// When the reported type is neither image nor video,
					// content.checkImageMimeType() is called. If it returns true, the type is
					// tested again, so content with a wrong or generic type can still pass.
					if( CmUtils.isImage(content.getMimeType()) || CmUtils.isVideo(content.getMimeType()) ||
						( content.checkImageMimeType() && (CmUtils.isImage(content.getMimeType()) || CmUtils.isVideo(content.getMimeType())) ) )
					{
						final String docID;
						HashMap<String, Object> options = new HashMap<String, Object>();
						if(isCustomEditAction(intent) && intent.getBooleanExtra("discard", false)) {
							options.put("NtDocument:temporary", true);
						}
						docID = importFile(content, options);
						final PBE pbe = (PBE) options.get("doc_decrypter");
						final CvResult.Import errorInfo = (CvResult.Import) options.get("errorCode");
						final Integer errorCode = (Integer) options.get("converterErrorCode");
						final String errorMessage = (String) options.get(OPTKEY_ERROR_MESSAGE);
						final EditorExternalCommand cmdOther = (EditorExternalCommand)options.get(OPTKEY_EDITOR_EXTERNAL_COMMAND);
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								if(docID != null) {
									Intent it = new Intent(ImportActivity.this, EditorActivity.class);
									it.putExtra("command", "editImportedNote");
									it.putExtra("docid", docID);
									if(pbe != null) it.putExtra("pbe", pbe);
									it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Map<String,Object> srcInfo = getSrcInfo(intent);
									if(srcInfo != null) it.putExtra("srcInfo", (Serializable) srcInfo);
									if(cmdOther != null) it.putExtra("editorExternalCommand", cmdOther.getBundle());
									startActivity(it);
									finish();
								} else {
									if(errorMessage != null) {
										onFailure(true, errorMessage, 0);
									} else {
										int resId = 0;
										if(errorCode != null && errorCode.equals(Integer.valueOf(NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue()))) {
											resId = R.string.Msg_Error_Load_Note_Invalid_CompanyId;
										}
										onFailure(true, null, resId);
									}
								}
							}
						});
					} else {
						// This non-image case shows R.string.ImportImageMessage, and the activity
						// finishes on dismissal.
						onFailure(true, null, R.string.ImportImageMessage);
					}
				} catch(CancelException e) {
					onFailure(false, null, 0);
				} catch(final Throwable e) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							reportError(e);
							onFailure(true, null, 0);
						}
					});
				} finally {
					if(content != null) content.dispose();
					CmTaskManager.getInstance().suppressWaitScreen(false);
				}
			}
		});
	}

	/**
	 * Mirrors doImportImage for audio content, but sends the editImportedNoteForAudio command so
	 * the editor can treat the new note as a recording.
	 */
	private
	void doImportAudio(final Intent intent, final IntentContent content)
	{
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().suppressWaitScreen(true);
				try {
					if(intent.getBooleanExtra(KEY_CloseDocument, false)) {
						NtDocumentEditor editor = NtDocumentEditor.restoreCurrentEditing(NtEditorWindowController.getCurrentActivity());
						if(editor != null) {
							NtEditorWindowController.closeLastEditingDocument(editor);
						}
					}
					
					if(CmUtils.isAudio(content.getMimeType())) {
						final String docID;
						HashMap<String, Object> options = new HashMap<String, Object>();
						if(isCustomEditAction(intent) && intent.getBooleanExtra("discard", false)) {
							options.put("NtDocument:temporary", true);
						}
						docID = importFile(content, options);
						final PBE pbe = (PBE) options.get("doc_decrypter");
						final CvResult.Import errorInfo = (CvResult.Import) options.get("errorCode");
						final Integer errorCode = (Integer) options.get("converterErrorCode");
						final String errorMessage = (String) options.get(OPTKEY_ERROR_MESSAGE);
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								if(docID != null) {
									Intent it = new Intent(ImportActivity.this, EditorActivity.class);
									it.putExtra("command", "editImportedNoteForAudio");
									it.putExtra("docid", docID);
									if(pbe != null) it.putExtra("pbe", pbe);
									it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Map<String,Object> srcInfo = getSrcInfo(intent);
									if(srcInfo != null) it.putExtra("srcInfo", (Serializable) srcInfo);
									startActivity(it);
									finish();
								} else {
									if(errorMessage != null) {
										onFailure(true, errorMessage, 0);
									} else {
										int resId = 0;
										if(errorCode != null && errorCode.equals(Integer.valueOf(NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue()))) {
											resId = R.string.Msg_Error_Load_Note_Invalid_CompanyId;
										}
										onFailure(true, null, resId);
									}
								}
							}
						});
					}
				} catch(CancelException e) {
					onFailure(false, null, 0);
				} catch(final Throwable e) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							reportError(e);
							onFailure(true, null, 0);
						}
					});
				} finally {
					if(content != null) content.dispose();
					CmTaskManager.getInstance().suppressWaitScreen(false);
				}
			}
		});
	}

	/**
	 * With withMessage false, the activity finishes at once. Otherwise a confirmation is shown and
	 * the activity finishes when it is dismissed. Explicit text takes priority over messageId, and
	 * messageId 0 falls back to R.string.Msg_ImportNoteError.
	 */
	private
	void onFailure(boolean withMessage, String message, int messageId)
	{
		if(withMessage) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImportActivity.this.finish();
				}
			};
			if(message != null) {
				CmUtils.confirmDialog(ImportActivity.this, message, null, listener);
			} else {
	    		if(messageId == 0) messageId = R.string.Msg_ImportNoteError;
	    		CmUtils.confirmDialog(ImportActivity.this, messageId, 0, listener);
			}
    	} else {
    		finish();
    	}
	}
	/**
	 * Returns the new document id, or null on failure. If the content has no file, it returns null
	 * before anything is written to options. The converter is chosen by MIME type: note bundles,
	 * PDF, image, audio, video. Any other type is probed as an image. CancelException from a
	 * converter propagates, but the finally block still runs.
	 */
	private
	String importFile(IntentContent content, Map<String, Object> options) throws CancelException
	{
		Resources resources = getResources();
		String ret = null;
		File file = null;

		file = content.getFile();
		if(file == null) return null;
		
		options.put(OPTKEY_FILENAME, content.getFilename());
		String mimeType = content.getMimeType();
		try {
			if( mimeType.equalsIgnoreCase("application/vnd.zenvitec.atdoc")
					|| mimeType.equalsIgnoreCase("application/atdoc")
					|| mimeType.equalsIgnoreCase("application/vnd.zenvitec.btshare")
					|| mimeType.equalsIgnoreCase("application/btshare") ) {
					_progressUI.setProgressText(resources.getString(R.string.Msg_Import_Note_Importing));
				ret = importHayabusaDoc(file, _progressUI, options);
			} else if (mimeType.equalsIgnoreCase("application/pdf")) {
					_progressUI.setProgressText(resources.getString(R.string.Msg_Import_PDF_Importing));
				ret = importPdf(file, _progressUI, options);
			}
			else if (CmUtils.isImage(content.getMimeType())) {
					ret = importImage(file, _progressUI, options);
			}
			else if (CmUtils.isAudio(content.getMimeType())) {
					ret = importAudio(file, _progressUI, options);
			}
			else if (CmUtils.isVideo(content.getMimeType())) {
					ret = importVideo(file, _progressUI, options);
			} else {
				try {
					BitmapFactory.Options biOptions = new BitmapFactory.Options();
					// Bounds-only decoding reads just the header and allocates no pixels.
					// outMimeType stays null when BitmapFactory does not recognize the format, and
					// in that case ret stays null.
					biOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getPath(), biOptions);
					if( biOptions.outMimeType != null ) {
						if(CmUtils.isImage(biOptions.outMimeType)) {
							ret = importImage(file, _progressUI, options);
						}
					}
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		} finally {
			_progressUI.finish();
			
			File dirImportTempFolder = CmUtils.getImportTempFolder(false);
			// Only copies placed under the import temp folder are deleted. A file elsewhere is
			// left untouched.
			if(file.getAbsolutePath().startsWith(dirImportTempFolder.getAbsolutePath())) {
				CmUtils.deleteDirOrFile(file);
			}
		}
		
		return ret;
	}
	/**
	 * Wraps NtDocument.importStateFile, logging any exception and returning null instead of
	 * throwing.
	 */
	private
	String importStateFile(File stateDirectory)
	{
		try {
			return NtDocument.importStateFile(stateDirectory, null);
		} catch (Exception e) {
			CmLog.error(e);
			reportError(e);
			return null;
		}
	}	
	/**
	 * Passes options through so the callee can record details such as a decrypter. Any exception
	 * is logged and becomes null, which leads to the generic failure message.
	 */
	private
	String importHayabusaDoc(File bundleDir, INtProgressUI progressUI, Map<String, Object> options)
	{
		String docId;
		try {
			docId = NtDocument.importHayabusaDoc(bundleDir, progressUI, null, options, true, true);
			return docId;
		} catch (Exception e) {
			CmLog.error(e);
			reportError(e);
			return null;
		}
	}
	/**
	 * Renders the first page onto a white background at its own size to make a preview bitmap,
	 * then shows the PDF options dialog with that preview. If no preview can be made, the
	 * invalid-PDF dialog is shown and CancelException follows, so the doImport methods finish
	 * without showing a second message. A dialog exception returns null, a declined dialog throws
	 * CancelException, and accepted settings go on to importPdfCore.
	 */
	private
	String importPdf(File pdfFile, INtProgressUI progress, Map<String, Object> options) throws CancelException {
		NtPDFImportOptions impOpts = new NtPDFImportOptions();
		impOpts.setRotation(NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0);
		impOpts.setLocation(NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs);
		
		PDFReader reader = new PDFReader();
		
		PDFDocument document = reader.createDocument(pdfFile.getAbsolutePath(), "");
		float width = 0f;
		float height = 0f;
		Bitmap bitmap = null;
		if(document != null) {
			if(document.size() >= 1) {
				PDFPage page = document.getPage(0);
				if(page != null) {
					width = page.getWidth();
					height = page.getHeight();
					// A page with zero or negative size produces no bitmap and so leads to the
					// invalid-PDF path.
					if(width > 0 && height > 0) {
						Sprite sprite = new Sprite();
						sprite.setX(0);
						sprite.setY(0);
						sprite.setWidth(width);
						sprite.setHeight(height);
						Graphics graphics = sprite.getGraphics();
						graphics.setLinePaint(null);
						graphics.setFillPaint(PaintSolid.WHITE);
						// The white rectangle is drawn under the page so that transparent areas of
						// the preview come out white.
						graphics.drawRect(0, 0, width, height);
						graphics.addInstruction(new PDFPageInstruction(page));
						
						Rasterizer rasterizer = new Rasterizer();
						rasterizer.setWidth((int)width);
						// The rasterizer size truncates the page size, so a 595.3 by 841.9 page
						// gives a 595 by 841 bitmap.
						rasterizer.setHeight((int)height);
						rasterizer.paint(sprite, 0, 0, 1, 1);
						
						bitmap = rasterizer.getImage();
					}
				}
				// The page, document and reader are released before the dialog opens, so only the
				// bitmap and the size stay in use.
				if(page != null) page.close();
			}
			if(document != null) document.close();
			reader.release();
		}
		doImportPdf = false;
		if(bitmap == null) {
			doImportPdf = false;
			CmUtils.modalConfirmDialog(this, R.string.Msg_Import_PDF_Invalid_PDF_Message, R.string.Msg_Import_PDF_Title);
		}
		else {
			_pdf_import_error = false;
			m_lockThread = this;
			// dialog
			try {
				Thread.sleep(1000);
				// A null result means the user did not confirm settings, and doImportPdf stays
				// false.
				impOpts = PDFImportOption.setPdfImportOption(impOpts, width, height, bitmap);
				if(impOpts != null) doImportPdf = true;
			}
			catch(Exception e){
				CmLog.error(e,"[ImportPDF] Error.");
				_pdf_import_error = true;
			}
		}
		if(_pdf_import_error) {
			return null;
		}
		else if(!doImportPdf) {
			throw new CancelException();
		}
		return importPdfCore(pdfFile, impOpts, progress, options);
	}
	/**
	 * A temp file name serves as the state directory, which newDocumentFromPDF fills using the
	 * chosen options. The title is the filename from options without its extension (for example
	 * "Minutes.pdf" becomes "Minutes"), passed through getValidDocumentTitle. The model is saved
	 * to state and then imported as a document binary. The finally block closes the model and
	 * deletes the state directory on every path, and any throwable gives null.
	 */
	private String importPdfCore(File pdfFile, NtPDFImportOptions impOpts, INtProgressUI progress, Map<String, Object> options){
		File stateDir = null;
		IModelManager mm = null;
		String docId = null;
		try {
			stateDir = File.createTempFile("_pdf_work", ".state", CmUtils.getTemporaryDataDirectory());
			mm = NtDocumentTemplate.newDocumentFromPDF(
					stateDir,
					pdfFile,
					impOpts,
					progress);
			if(mm != null) {
				String pdfName = (String)options.get(OPTKEY_FILENAME);
				if(pdfName == null) pdfName = pdfFile.getName();				
				NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(mm);
				DvmUtil.doInitMetaData(editor);
				String title = CmUtils.stripExtension(pdfName);
				title = NtDocument.getValidDocumentTitle(title);
				editor.setMetaData("title", title);
				mm.ensureSavedToStateData(new ModelManagerSaveContext());
				docId = NtDocument.importDocumentBinary(stateDir, null, options);
			} else {
				CmLog.error("failed to load pdf");
				return null;
			}
		} catch(Throwable e) {
			CmLog.error(e, "import pdf error.");
			return null;
		} finally {
			if(mm != null) mm.close();
			if(stateDir != null) CmUtils.deleteDirOrFile(stateDir);
		}
		
		return docId;
	}
	/**
	 * Creates an empty document in the temporary data directory, named after a fresh state temp
	 * file. The audio is registered as a recording using the file's modification date and its
	 * measured duration, the document is saved and imported, and an upload of the cached recording
	 * is scheduled. The finally block closes the model and deletes the state directory.
	 */
	private
	String importAudio(final File audioFile, INtProgressUI progress, Map<String, Object> options) throws CancelException {
		File stateDir = null;
		IModelManager mm = null;
		try {
			stateDir = File.createTempFile("_image_work", ".state", CmUtils.getTemporaryDataDirectory());
			mm = NtDocumentTemplate.newDocument(
					CmUtils.getTemporaryDataDirectory(), 
					stateDir.getName());
			if(mm != null) {
				// The source audio is copied to a fixed name in the temporary directory, so each
				// import overwrites the previous copy.
				File srcFile = new File(CmUtils.getTemporaryDataDirectory(), "tempaudio.m4a");
				CmUtils.copyFile(audioFile, srcFile);				
				final VcRecordingsManager recManager = new VcRecordingsManager(mm.getRootModel(), NtEditorWindowController.EditOperation.Edit);
				double duration = VcUtil.getDuration(audioFile);
				final String ticket = MediaUtil.makeTicket();
				Date date = new Date(audioFile.lastModified());
				final boolean isHiddenRecording = true;
				// The recording is first registered as hidden and made visible once registration
				// succeeds. A failed registration returns null, and the finally block still cleans
				// up.
				if (!recManager.registerRecording(ticket, srcFile, null, date, duration, null, null, null, null, isHiddenRecording) ) {
					return null;
				}
				recManager.setHiddenRecording(ticket, false);
				
				NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(mm);
				DvmUtil.doInitMetaData(editor);
				String title = CabinetUtils.getDefaultDocumentTitle();
				editor.setMetaData("title", title);
				mm.ensureSavedToStateData(new ModelManagerSaveContext());
				final String docId = NtDocument.importDocumentBinary(stateDir, null, options);
				
				final String cacheFilename = recManager.getCacheFilename(ticket);
				final String savedTitle = recManager.getTitle(ticket);
				final String savedDocTitle = title;
				// upload voice recordings by voice recording upload manager
				Runnable task = new Runnable() {
					@Override
					public void run() {
			    		File dirCache = VcUtil.getCacheDir();
			        	File src = new File(dirCache, cacheFilename);
						if( src.exists() ) { 
						    recManager.registRecordingToUploadManager(ticket, src.getPath(), savedTitle, savedDocTitle, docId, isHiddenRecording);
						}
						
					}
				};
				CmTaskManager.getInstance().ensureRunOnBackground(task, null, null);
				return docId;
			} else {
				CmLog.error("failed to load audio");
				return null;
			}
		} catch(Throwable e) {
			CmLog.error(e, "import image error.");
			return null;
		} finally {
			if(mm != null) mm.close();
			if(stateDir != null) CmUtils.deleteDirOrFile(stateDir);
		}
	}
	private
	String importVideo(File videoFile, INtProgressUI progress, Map<String, Object> options) throws CancelException {
		// The work is delegated to VfVideoImport, which receives this activity along with the
		// shared options and progress callback.
		VfVideoImport vfVideoImport = new VfVideoImport();
		return vfVideoImport.execute(videoFile, progress, options, this);
	}
	/**
	 * Returns the value only when it is a String. A missing key or any other type gives null.
	 */
	static
	String safeGetStringValue(Map<String, Object> map, String key)
	{
		Object value = map.get(key);
		return (value instanceof String) ? (String) value : null;
	}
	/**
	 * Decodes the file only to prove it is a readable image. On failure, it stores
	 * R.string.ImportImageMessage as the options error message, so the caller shows that text
	 * instead of the generic error.
	 */
	private
	String importImage(File imageFile, INtProgressUI progress, Map<String, Object> options) throws CancelException {
		Bitmap bitmap = ImageUtils.createBitmapFromFile(imageFile.getPath(), 0, 0, null);
		boolean isImportImage = false;
		doImportImage = false;
		if(bitmap == null) {
			doImportImage = false;
			
			Context context = getApplicationContext();
			Resources resources = context.getResources();
			options.put(OPTKEY_ERROR_MESSAGE, resources.getString(R.string.ImportImageMessage));
			return null;
		} else {
			m_lockThreadForImage = this;
			isImportImage = true;
			doImportImage = true;
		}
		if(!isImportImage) {
			throw new CancelException();
		}
		return importImageCore(imageFile, options);
	}
	/**
	 * Builds a document from the image in a temporary state directory, gives it the default
	 * cabinet title, and saves and imports it. Cleanup runs in finally, and any throwable gives
	 * null.
	 */
	private String importImageCore(File imageFile, Map<String, Object> options){
		File stateDir = null;
		IModelManager mm = null;
		try {
			stateDir = File.createTempFile("_image_work", ".state", CmUtils.getTemporaryDataDirectory());
			mm = NtDocumentTemplate.newDocumentFromImage(
					stateDir,
					imageFile);
			if(mm != null) {
				NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(mm);
				DvmUtil.doInitMetaData(editor);
				String title = CabinetUtils.getDefaultDocumentTitle();
				editor.setMetaData("title", title);
				mm.ensureSavedToStateData(new ModelManagerSaveContext());
				return NtDocument.importDocumentBinary(stateDir, null, options);
			} else {
				CmLog.error("failed to load image");
				return null;
			}
		} catch(Throwable e) {
			CmLog.error(e, "import image error.");
			return null;
		} finally {
			if(mm != null) mm.close();
			if(stateDir != null) CmUtils.deleteDirOrFile(stateDir);
		}
	}
	/**
	 * Converts a file to PDF through a remote service, then imports the result with importPdf.
	 * First it registers with the stored user credentials to get two job ids. Then it uploads the
	 * file with its source and target types. Then it polls every two seconds for the converted
	 * file. Progress reports 0, 0.2, 0.6 and 1 after these stages. Any failure becomes an options
	 * error message and a null return.
	 */
	private
	String importFileWithConvertingByRemoteConverter(File file, INtProgressUI progressUI, Map<String, Object> options, String mimeType)
	throws CancelException
	{
		File saved_file=null;

		String errorMessage = null;
		try {
			// ステップ1：仮登録
			ImportBgTask task = new ImportBgTask();
			progressUI.progress(0);
			RcTentativeRegistURLConnection con1 = new RcTentativeRegistURLConnection(task);
			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
			con1.setUserId(userInfo.userId);
			con1.setPassword(userInfo.password);
			Map<String,Object> responseJson = con1.responseJsonFromRequest();
			String errorCode = safeGetStringValue(responseJson, "errorCode");
			// A reply whose errorCode is missing or is not the success code is turned into an
			// exception that carries the HTTP status, the code and the server message.
			if(errorCode == null || !errorCode.equals(RcRemoteConverterServiceConstants.GENERAL_RESPONSE_ERROR_CODE_SUCCESS)) {
				CmLog.error("[Remote Converter] Failed in TentativeRegist: %s", responseJson.toString());
				errorMessage = safeGetStringValue(responseJson, "errorMessage");
				throw new NsCollaboServiceException(con1.m_statusCode, errorCode, errorMessage);
			}
			String jobId1 = safeGetStringValue(responseJson, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_RESPONSE_KEY_JOB_ID_1);
			String jobId2 = safeGetStringValue(responseJson, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_RESPONSE_KEY_JOB_ID_2);
			progressUI.progress(0.2f);
	
			// ステップ３:ファイル変換リクエスト
			String fileType = safeGetStringValue(options, "import:filename");
			// The source suffix comes from the original filename stored by importFile, and is
			// empty when no filename was recorded.
			String srcSuffix = fileType != null ? CmUtils.getExtension(fileType) : "";
			String destMimeType = "application/pdf";
			String destSuffix = ".pdf";
			RcConvertRequestURLConnection con2 = new RcConvertRequestURLConnection(task);
			con2.setJobId1(jobId1);
			con2.setJobId2(jobId2);
			con2.setFromMime(mimeType);
			con2.setFromSuffix(srcSuffix);
			con2.setToMime(destMimeType);
			con2.setToSuffix(destSuffix);
			con2.setFile(file);
			responseJson = con2.responseJsonFromRequest();
			errorCode = safeGetStringValue(responseJson, "errorCode");
			if(errorCode == null || !errorCode.equals(RcRemoteConverterServiceConstants.GENERAL_RESPONSE_ERROR_CODE_SUCCESS)) {
				CmLog.error("[Remote Converter] Failed in ConvertRequest: %s", responseJson.toString());
				errorMessage = safeGetStringValue(responseJson, "errorMessage");
				throw new NsCollaboServiceException(con2.m_statusCode, errorCode, errorMessage);
			}
			progressUI.progress(0.6f);
			// ステップ４：ファイル取得
			Object result = null;
			// The polling has no attempt limit. It ends only when a file arrives, when the server
			// reports any code other than converting, or when an exception occurs, such as an
			// interrupted sleep.
			for(;;) {
				Thread.sleep(2000);
				RcGetConvertedFileURLConnection con3 = new RcGetConvertedFileURLConnection(task);
				con3.setJobId1(jobId1);
				con3.setJobId2(jobId2);
				con3.setToMime(destMimeType);
				result = con3.downloadFileOrResponseJsonFromRequest();
				// A map reply carrying the converting code continues the loop, and every other map
				// reply throws.
				if(result instanceof Map) {
					Map resultMap = (Map)result;
					errorCode = safeGetStringValue(resultMap, "errorCode");
					boolean converting = false;
					if(errorCode == null || !errorCode.equals(RcRemoteConverterServiceConstants.GET_CONVERTED_FILE_RESPONSE_ERROR_CODE_CONVERTING)) {
						CmLog.error("[Remote Converter] Failed in GetConvertedFile: %s", result.toString());
						errorMessage = safeGetStringValue(resultMap, "errorMessage");
						throw new NsCollaboServiceException(con3.m_statusCode, errorCode, errorMessage);
					} else {
						converting = true;
					}
					if(!converting) {
						break;
					}
				} else {
					// A reply that is neither a map nor a file leaves saved_file null, which leads
					// to the exception just below.
					if(result instanceof File) saved_file = (File)result;
					break;
				}
			}
			progressUI.progress(1);
			if (saved_file == null)
				throw new CmException("AP0104", "why pdf file is not specified?");
		} catch (Exception e) {
			// Every exception from the three stages becomes user-facing text, with
			// R.string.Msg_Error_ConvertFailed as the fallback.
			errorMessage = NsCollaboServiceUtil.messageWithException(e, R.string.Msg_Error_ConvertFailed);
		}
		try {
			if (errorMessage != null) {
				options.put(OPTKEY_ERROR_MESSAGE, errorMessage);
				return null;
			} else {
				return importPdf(saved_file, progressUI, options);
			}
		} finally {
			// The downloaded PDF is deleted after importPdf returns, even when it throws
			// CancelException.
			if(saved_file != null) saved_file.delete();
		}
	}
	/**
	 * Used when the content goes straight to the editor: it starts EditorActivity with
	 * ACTION_VIEW, the content's MIME type and the original data URI, without reading the local
	 * file.
	 */
	private
	void importImage(Intent srcIntent, IntentContent content) {
		Intent intent = new Intent(this, EditorActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType(content.getMimeType());
		intent.setData(srcIntent.getData());
		startActivity(intent);
	}
	/**
	 * Same hand-off as the image version, with the audio MIME type passed along.
	 */
	private
	void importAudio(Intent srcIntent, IntentContent content) {
		Intent intent = new Intent(this, EditorActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType(content.getMimeType());
		intent.setData(srcIntent.getData());
		startActivity(intent);
	}
	private
	void importVideo(Intent srcIntent, IntentContent content) {
		// Video uses the same view-intent hand-off as images.
		importImage(srcIntent, content);
	}
	/**
	 * Only logs the error, and any user message comes from the caller.
	 */
	private void reportError(Throwable e) {
		CmLog.error(e);
	}
	@Override
	protected
	void onResume() {
		super.onResume();
		// Registering again on each resume pairs with the unregister in onPause, so this activity
		// counts as current only while it is in the foreground.
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}
	@Override
	protected
	void onPause() {
		super.onPause();
		// Dialogs are dismissed only when the activity is really finishing, so a configuration
		// change keeps them.
		if(isFinishing()) UiDialog.dismissAllDialogs();
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}
	@Override
	protected
	void onDestroy() {
		super.onDestroy();
	}
}
