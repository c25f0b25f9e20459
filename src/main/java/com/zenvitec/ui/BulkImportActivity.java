/*
 * Runs a bulk import of note files from a device directory into a cabinet folder, or a bulk export
 * of cabinet notes into a device directory. It shows per-item and overall progress and a running
 * text report. The static doImport and doExport launchers ask the user for a directory, then start
 * this activity with an ACTION_VIEW intent that carries the mode, source, destination, drive and
 * optional document IDs. onCreate reads those extras once, fills mSource and hands the import or
 * export loop to a background task. The loops check mCancel, which the back-key confirmation sets,
 * and finish through done(), which shows the return button.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.File;
import java.io.FileFilter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BulkImportActivity extends AppCompatActivity {
    /**
     * Intent extra keys shared by the static launchers and onCreate; when KEY_DOC_IDS is present
     * it takes precedence over KEY_SOURCE_ID.
     */
    public static final String KEY_IS_EXPORT = "isExport";
    public static final String KEY_DESTINATION_ID = "destination";
    public static final String KEY_SOURCE_ID = "source";
    public static final String KEY_DRIVE_ID = "drive";
    public static final String KEY_DOC_IDS = "docids";

    /**
     * mIsExport picks the export loop and the export wording; mDestId is a device directory path
     * when exporting and a cabinet absolute path when importing.
     */
    private boolean mIsExport;
    private String mDestId, mDriveId;
    /**
     * Holds File entries in import mode and String document IDs in export mode; each loop casts
     * elements to its own kind, so the two must never be mixed.
     */
    private ArrayList<Object> mSource;

    private ProgressBar mEachBar, mTotalBar;
    private TextView mEachMessage, mTotalMessage;
    private TextView mReports;
    private ScrollView mScroller;
    private UiButton mBack;
    /**
     * mDone turns true in done() and stops the back key from offering cancellation; mCancel is
     * read by the loops before each item, so the item already in progress still completes.
     */
    private boolean mDone = false, mCancel = false;

    /**
     * Number of items processed so far; compared with the mSource size to decide whether the
     * cancelling or cancelled text is shown.
     */
    private int mDealt = 0;
    /**
     * Suffixes offered to the directory selection dialogs; they match the two suffixes AtdocFilter
     * accepts.
     */
    private static final String[] _export_extensions = {".atdoc", ".btshare"};


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        NtStartup.initialize(this);
        UiCurrentActivityManager.getInstance().registerActivity(this);

    	setContentView(R.layout.activity_bulk_import);

    	mEachBar = (ProgressBar) findViewById(R.id.progress_bar_each);
        mTotalBar = (ProgressBar) findViewById(R.id.progress_bar_total);
        mEachMessage = (TextView) findViewById(R.id.each_text);
        mTotalMessage = (TextView) findViewById(R.id.total_text);
        mReports = (TextView) findViewById(R.id.report_view);
        mScroller = (ScrollView) findViewById(R.id.report_scroller);
        
        mBack = (UiButton) findViewById(R.id.button_return);
        mBack.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		BulkImportActivity.this.finish();
            }
        });

        // Extras are read only on a fresh creation; after a recreation with saved state, nothing
        // is started and mSource stays null.
        if (savedInstanceState == null){
	    	try{
		        Intent i = getIntent();
		        // Only ACTION_VIEW intents, as built by the launchers, start work; a null action
		        // throws here and ends in the outer catch, which shows the error message.
		        if (i.getAction().equals(Intent.ACTION_VIEW)){
		            Bundle b = i.getExtras();
		            
		            mIsExport = b.getBoolean(KEY_IS_EXPORT);
		            mDestId = b.getString(KEY_DESTINATION_ID);
		            String srcId = b.getString(KEY_SOURCE_ID);
		            mDriveId = b.getString(KEY_DRIVE_ID);
		            ArrayList<String> docids = b.getStringArrayList(KEY_DOC_IDS);
		            
		            // Explicit document IDs win; otherwise export walks the cabinet folder tree
		            // under srcId, and import walks the device directory srcId recursively.
		            mSource = new ArrayList<Object>();
		            if (docids != null){
		            	mSource.addAll(docids);
		            } else if (mIsExport){
		            	listNotesInFolder(mDriveId, srcId, mSource);
		            } else {
		            	listAtdocsInDirectory(new File(srcId), mSource);
		            }

		            // The loop runs off the UI thread with the wait screen suppressed; the import
		            // loop, the export task and this catch each turn the suppression off again,
		            // and the catch still calls done() so the return button appears.
		            CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
						@Override
						public void run() {
							CmTaskManager.getInstance().suppressWaitScreen(true);
							try{
								if (mIsExport){
						            exportFiles();
								} else {
							        importAtdocs();
								}
					        } catch(Exception e){
					        	CmLog.error(e, "bulk import/export error.");
					        	CmTaskManager.getInstance().suppressWaitScreen(false);
					        	done();
					        }
						}
		            });
		        }
	    	} catch (Exception e){
        		// Failures while reading extras or listing sources show a mode-specific error and
        		// end the session immediately through done().
        		mReports.setText(getResources().getText(mIsExport ? R.string.Msg_ExportError : R.string.Msg_ImportNoteError));
        		done();
	    	}
    	}
    }


    /**
     * Accepts directories so the listing can recurse into them, plus files ending in ".atdoc" or
     * ".btshare".
     */
    static private class AtdocFilter implements FileFilter{
		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory())
				return true;
			if (pathname.getName().endsWith(".atdoc"))
				return true;
			if (pathname.getName().endsWith(".btshare"))
				return true;
			return false;
		}
    }


    /**
     * Depth-first collection: each subdirectory's files are added where that directory appears in
     * listFiles order. If listFiles returns null (not a directory, or an I/O error), iterating
     * throws, and onCreate reports an import error.
     */
    private void listAtdocsInDirectory(File dir, ArrayList<Object> dest){
		File[] children = dir.listFiles(mAtdocFilter);
        for (File f : children){
            if (f.isDirectory()){
            	listAtdocsInDirectory(f, dest);
            } else {
            	dest.add(f);
            }
        }
	}



	/**
	 * A single stateless filter instance reused at every level of the recursion.
	 */
	final AtdocFilter mAtdocFilter = new AtdocFilter();
    /**
     * Imports each collected file in turn, appending a "succeeded" or "failed" line with its name
     * to a cumulative buffer. The whole buffer is redisplayed after every item.
     */
    private void importAtdocs() throws Exception {
        // Tag names derived from the destination folder are passed to every import call.
        ArrayList<Object> tags = CabinetUtils.getTagNameList(mDestId);
        StringBuffer reports = new StringBuffer(); 

        mTotalBar.setProgress(0);
        int size = mSource.size();
        
        for (int i = 0; i < size; i++){
        	if (mCancel)
        		break;

        	updateTotalText(i+1, size);
        	
        	// getSourceFileForImport may produce a temporary file; the finally block hands
        	// sourceFile to removeTempFileForImport on success, failure, and when sourceFile is
        	// still null.
        	File docfile = (File) mSource.get(i);
        	File sourceFile = null;
        	try {
                sourceFile = CmUtils.getSourceFileForImport(docfile);
                mEachBar.setProgress(0);
                updateEachText(sourceFile.getName());

                String newDocumentID = NtDocument.importHayabusaDoc(
                        sourceFile,
                        mProgressUI,
                        tags,
                        null,
                        false, false
                );
                // A null document ID counts as a failure and is reported exactly like a thrown
                // exception.
                if(newDocumentID == null) {
                    throw new CmException("no docid");
                }
                reports.append(getResources().getString(R.string.Msg_Succeeded));
                mEachBar.setProgress(100);
			} catch (Exception e) {
				reports.append(getResources().getString(R.string.Msg_Failed));
			} finally{
                CmUtils.removeTempFileForImport(sourceFile);
			}

            // Overall percentage after this item, e.g. the 3rd of 7 files gives round(300 / 7) =
            // round(42.86) = 43.
            mDealt = i+1;
            mTotalBar.setProgress(Math.round((100.0f * mDealt) / size));
            // If getSourceFileForImport threw, sourceFile is null, so the report line falls back
            // to the collected file's name.
            reports.append(" ").append(sourceFile != null ? sourceFile.getName() : docfile.getName()).append("\n");
            report(reports.toString());
        }

        CmTaskManager.getInstance().suppressWaitScreen(false);
        done();
    }



    /**
     * Recursively adds the document IDs of folder and then of each descendant folder, parents
     * before children; a null folder, as when no source extra was given, adds nothing.
     */
    private void listNotesInFolder(String driveId, String folder, ArrayList<Object> dest) throws Exception{
    	if (folder == null)
    		return;
    	CabinetTreeItem dir = CabinetTreeItem.createFromAbsPath(folder, driveId);
    	dest.addAll(CabinetUtils.getDocumentIDs(dir, null));

    	for (CabinetTreeItem child : dir.getChildren()){
    		listNotesInFolder(driveId, child.getAbsPath(), dest);
    	}
    }


    /**
     * Writes one opened document to a uniquely named file in outDir. The suffix is ".btshare" for
     * collaborative documents and ".atdoc" otherwise. The editor is always closed with Discard in
     * the finally block, on success, on failure, or when the password prompt is cancelled.
     */
    private void exportSingleFile(final NtDocumentEditor docEditor, String title, final File outDir) throws Exception{
        try {
            boolean isCollabo = docEditor.isCollabo();
            final File outFile = CmUtils.getUniqueFilename(
                    outDir,
                    NtDocument.getDocumentTitleForFileName(title),
                    (isCollabo ? ".btshare" : ".atdoc")
            );

            final PBE pbe;
            // Protected documents prompt for the password, and the resulting PBE is handed to the
            // export call; unprotected documents pass null.
            String encryptedPassword = docEditor.getHashedPassword();
            if (encryptedPassword != null) {
                // パスワードが存在するのにnullが返ると言うことは、キャンセルされたと言うこと
                pbe = UiPasswordDialog.checkPassword(encryptedPassword);
                if (pbe == null) {
                    throw new CmException(
                            "BX0001",
                            "authentication is canceled.",
                            NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()
                    );
                }
            } else {
                pbe = null;
            }

            // Documents with voice data must first download their downloadable recordings; if that
            // fails, the export stops with BX0002.
            if (DvmUtil.hasVoice(docEditor.getDriveID(), docEditor.getDocumentID())) {
                if (!VcRecordingsManager.downloadDownloadableRecordings(docEditor.getModelManager().getRootModel())) {
                    throw new CmException("BX0002", "export error");
                }
            }
            // extraOptions carries the attachment tickets and the recording-inclusion option into
            // exportAsHayabusadoc.
            Map<String, Object> extraOptions = new HashMap<>();

            // マルチメディア関連情報を取得
            Object mediaTickets = NtDocument.attachmentTicketsForExportingAsHayabusadoc(
                    docEditor.getModelManager().getRootModel(),
                    true,
                    null,
                    true,
                    null
            );
            extraOptions.put("attachmentTickets", mediaTickets);

            // ボイスのオプションの設定
            extraOptions.put("included-recordings", VcRecordingsDef.VcConvOption.INCLUDED);

            // エクスポート実行
            boolean detectedFormatVersion;
            detectedFormatVersion = NtDocument.exportAsHayabusadoc(
                    extraOptions,
                    docEditor.getModelManager(),
                    true,
                    outFile,
                    null,
                    null,
                    pbe,
                    mProgressUI,
                    isCollabo,
                    true
            );
            // A false return from the export call is turned into a BX0002 exception, so the caller
            // counts the item as failed.
            if (!detectedFormatVersion) {
                throw new CmException("BX0002", "export error");
            }
        } finally {
            DvmUtil.closeDocument(docEditor, DmDocumentManagerCloseMode.Discard);
        }
    }


    /**
     * For each document ID, requests the contents from the drive's document manager and exports
     * the document inside the success callback. Shared documents are skipped and flagged. A
     * failure callback stops requests for later documents. After the loop it shows the shared-note
     * alert if needed, writes an operation log and calls done().
     */
    private void exportFiles(){
    	final SdDriveDocumentManager sd = DvmUtil.sdDocumentManager(mDriveId);
        // sb accumulates report lines across all callbacks; outDir is the device directory chosen
        // in the launcher.
        final StringBuffer sb = new StringBuffer();
        final File outDir = new File(mDestId);

        mTotalBar.setProgress(0);

        CmTaskManager.getInstance().runOnBackground(
            new Runnable() {
                @Override
                public void run() {
                    // docTags gathers each processed document's tags for the log path; sbFileName
                    // joins titles with commas, e.g. "A,B,C".
                    final List<String> docTags = new ArrayList<String>();
                    final MutableBoolean isShareItem = new MutableBoolean(false);
                    final MutableBoolean isFailure = new MutableBoolean(false);
                    final StringBuilder sbFileName = new StringBuilder();
                    final int size = mSource.size();
                    for(int i = 0;i < size;i++) {
                        if(mCancel) {
                            break;
                        }
                        final String docId = (String)mSource.get(i);

                        //共有ノートはエクスポートさせない
                        if(DvmUtil.isShare(mDriveId, docId)) {
                            isShareItem.setValue(true);
                            continue;
                        }

                        final int count = i;
                        sd.getDocumentContents(
                                docId,
                                new SdRequestCanceller(),
                                new SdSuccessBlock() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Shows the item's 1-based position, so a skipped shared
                                        // note still advances the counter on the next item.
                                        updateTotalText(count + 1, size);
                                        boolean success = false;
                                        final String title = DvmUtil.getDocTitle(mDriveId, docId);
                                        try {
                                            mEachBar.setProgress(0);
                                            updateEachText(title);

                                            // The editor opened here is closed inside
                                            // exportSingleFile. Any exception, including a
                                            // cancelled password prompt, leaves success false and
                                            // reports the item as failed.
                                            NtDocumentEditor editor = (NtDocumentEditor) DvmUtil.editDocument(mDriveId, docId, true);
                                            exportSingleFile(editor, title, outDir);

                                            mEachBar.setProgress(100);
                                            success = true;
                                        } catch (Exception ignored) {
                                            // ここの例外は無視してよい
                                        }

                                        // Overall progress follows the item's position, not the
                                        // number exported, e.g. index 4 of 10 gives round(500 /
                                        // 10) = 50.
                                        mTotalBar.setProgress(Math.round((100.0f * (count + 1)) / size));
                                        mDealt++;
                                        sb.append(getResources().getString(success ? R.string.Msg_Succeeded : R.string.Msg_Failed));
                                        // A missing title is shown as "?" in the report.
                                        sb.append(" ").append(title != null ? title : "?").append("\n");
                                        report(sb.toString());

                                        if (sbFileName.length() > 0) {
                                            sbFileName.append(",");
                                        }
                                        sbFileName.append(title);

                                        docTags.addAll(sd.getTagNameListForDocument(docId));
                                        return null;
                                    }
                                },
                                new SdFailureBlock() {
                                    @Override
                                    public Void call() throws Exception {
                                        isFailure.setValue(true);
                                        return null;
                                    }
                                }
                        );

                        // isFailure is checked as soon as getDocumentContents returns; once it is
                        // set, no further documents are requested.
                        if(isFailure.getValue()) {
                            break;
                        }
                    }

                    //共有ノートがエクスポート操作された場合は、アラートを出す
                    if(isShareItem.getValue()){
                        CmTaskManager.getInstance().safeRunOnUIThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Context context = CmUtils.getApplicationContext();
                                    String messageString = context.getResources().getString(R.string.CabinetExportFolderNoteList_Share_Failed);
                                    CabinetUtils.showCabinetAlertDialog(BulkImportActivity.this, messageString);
                                }
                            }
                        );
                    }

                    // The log message has the form "[ drive name ] : [ path ] : titles". The path
                    // is built from the cabinet paths matching the collected tags. It is written
                    // even when the loop was cancelled or broke on failure.
                    String logpath = CabinetUtils.createAbsPath(new ArrayList<>(sd.getAbsPathMatchTags(docTags)));
                    String filenames = sbFileName.toString();
                    CabinetUserUtils.logOperation(
                        407,
                        String.format("[ %s ] : [ %s ] : %s", CabinetUtils.getDriveName(mDriveId), logpath, filenames)
                    );

                    CmTaskManager.getInstance().suppressWaitScreen(false);
                    done();
                }
            }
        );
    }

    
    /**
     * Progress sink passed to the import and export calls; it always posts its updates to the UI
     * thread. A ratio from 0 to 1 drives the per-item bar, e.g. 0.456 gives floor(45.6) = 45.
     * finish() does nothing.
     */
    private INtProgressUI mProgressUI = new INtProgressUI(){
        @Override
    	public void setProgressText(final String text) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)findViewById(R.id.progress_text)).setText(text);
                }
            });
		}

        @Override
        public void finish() {
        }

        @Override
        public void progress(final float ratio) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mEachBar.setProgress((int)Math.floor(ratio * 100));
                }
            });
        }
    };
    
    
    /**
     * Sets the per-item message directly when already on the UI thread, and otherwise posts the
     * change.
     */
    void updateEachTextSub(final String text){
    	CmTaskManager taskManager = CmTaskManager.getInstance();
    	
    	if (taskManager.isUIThread()){
    		mEachMessage.setText(text);
    	} else {
    		taskManager.safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
					mEachMessage.setText(text);
				}
    		});
    	}
    }


    /**
     * Builds "<importing or exporting label>  <name>" with two spaces, choosing the label by mode.
     */
    void updateEachText(String fn){
		String base = getResources().getString(mIsExport ? R.string.Msg_Exporting : R.string.Msg_Importing);
    	updateEachTextSub(base + "  " + fn);
    }


    
    /**
     * Shows the cancelling message only while items remain; if all items are already dealt,
     * cancelling changes nothing visible.
     */
    void updateEachTextCancelling(){
    	if (mSource != null && mDealt < mSource.size())
    		updateEachTextSub(getResources().getString(R.string.Msg_Cancelling));
    }

    /**
     * On completion, clears the per-item message, or shows the cancelled message when cancel was
     * requested with items still unprocessed.
     */
    void updateEachTextDone(){
    	updateEachTextSub(mCancel && mDealt < mSource.size() ?
    			getResources().getString(R.string.Msg_Cancelled) : "");
    }
    

    /**
     * Formats both numbers with the default locale's grouping, e.g. 3 of 1200 becomes "<note
     * label>  3/1,200" in a locale that groups with commas.
     */
    void updateTotalText(int dealing, int total){
    	NumberFormat nf = NumberFormat.getNumberInstance();
    	final String message = getResources().getString(R.string.Cabinet_Note)
    		+ "  " + nf.format(dealing) 
    		+ "/" + nf.format(total);
    	
    	CmTaskManager taskManager = CmTaskManager.getInstance();
    	if (taskManager.isUIThread()){
    		mTotalMessage.setText(message);
    	} else {
    		taskManager.safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
					mTotalMessage.setText(message);
				}
    		});
    	}
    }


    /**
     * Replaces the whole report, since callers pass cumulative text. Only the posted path scrolls
     * to the bottom. The scroll target is the report height minus the scroller height, or 0 when
     * the text fits, e.g. 900 - 400 = 500.
     */
    void report(final String text){
    	CmTaskManager taskManager = CmTaskManager.getInstance();
    	
    	if (taskManager.isUIThread()){
    		mReports.setText(text);
    	} else {
    		taskManager.safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
					mReports.setText(text);
		            int clientHeight = mReports.getHeight();
		            int h = mScroller.getHeight();
		            int scrollY = clientHeight < h ? 0 : clientHeight - h;
		            mScroller.setScrollY(scrollY);
				}
    		});
    	}
    }
    

    /**
     * Marks the session finished, which disables the cancel prompt, then shows the return button
     * and the final per-item message on the UI thread.
     */
    void done(){
    	CmTaskManager taskManager = CmTaskManager.getInstance();
    	mDone = true;
    	
    	if (taskManager.isUIThread()){
    		mBack.setVisibility(View.VISIBLE);
        	updateEachTextDone();
    	} else {
    		taskManager.safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
		    		mBack.setVisibility(View.VISIBLE);
		        	updateEachTextDone();
				}
    		});
    	}
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// 処理中の戻るキーはキャンセル確認に使う
        int keycode=event.getKeyCode();
        int action = event.getAction();
        // While work is running, a back press asks for confirmation once and is consumed even
        // after cancel was chosen, so the activity stays open. After done(), the back case falls
        // through to default and the key gets normal handling.
        if(action == KeyEvent.ACTION_DOWN){
            switch(keycode){
            	case KeyEvent.KEYCODE_BACK:
            		if (!mDone){
            			if (!mCancel){
            				boolean isExport = mIsExport;
	            			CmUtils.yesNoDialog(BulkImportActivity.this,
	            					isExport ? R.string.Query_CancelExport : R.string.Query_CancelImport,
	            					isExport ? R.string.Menu_ExportNote : R.string.Menu_ImportNote,
	            					new DialogInterface.OnClickListener(){
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only the positive answer requests cancellation; the
											// loops stop before their next item.
											if (which == DialogInterface.BUTTON_POSITIVE){
												mCancel = true;
												updateEachTextCancelling();
											}
										}
	            					}, false);
            			}
            			return true;
                  }
            	default:
                	break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    
    /**
     * Asks for an export destination directory, remembers its base folder for the next prompt, and
     * starts this activity to export every note under the folder tree src on its drive.
     */
    public static void doExport(FragmentActivity caller, CabinetTreeItem src){ 
    	try{
	        MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(".atdoc");
	        UiFileSelectDialog.selectDirectory(
	        		fsa.getInitialDir(),
	        		true,
	                _export_extensions,
	                true,
	                R.string.Title_Export_Notes_SelectFolder,
	                caller.getSupportFragmentManager(),
	                new UiFileSelectDialog.IFileSelectionResult(){
						@Override
						public void fileSelected(File file, File baseFolder) {
							if (file != null){
								fsa.saveInitialDir(baseFolder);
				                Intent intent = new Intent(caller, BulkImportActivity.class);
				                intent.setAction(Intent.ACTION_VIEW);
				                intent.putExtra(BulkImportActivity.KEY_IS_EXPORT, true);
				                intent.putExtra(BulkImportActivity.KEY_SOURCE_ID, src.getAbsPath());
				                intent.putExtra(BulkImportActivity.KEY_DESTINATION_ID, file.getPath());
				                intent.putExtra(BulkImportActivity.KEY_DRIVE_ID, src.getDriveId());
				                caller.startActivity(intent);
							}
						}
	        });
    	} catch (Exception e){
	        CmLog.error(e);
	        CmUtils.confirmDialog(caller, R.string.Msg_ExportError, R.string.Menu_ExportNote, null);
    	}
    }

  /**
   * Same flow as the folder export, but it passes the explicit document IDs, which onCreate uses
   * instead of walking a folder.
   */
  public static void doExport(final FragmentActivity caller, final ArrayList<String> docIDs, final String driveId){ 
      try {
          MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(_export_extensions);
          UiFileSelectDialog.selectDirectory(
                  fsa.getInitialDir(),
                  true,
                  _export_extensions,
                  true,
                  R.string.Title_Export_Notes_SelectFolder,
                  caller.getSupportFragmentManager(),
                  new UiFileSelectDialog.IFileSelectionResult(){
                      @Override
                      public void fileSelected(File file, File baseFolder) {
                          if (file != null){
                              fsa.saveInitialDir(baseFolder);
                              Intent intent = new Intent(caller, BulkImportActivity.class);
                              intent.setAction(Intent.ACTION_VIEW);
                              intent.putExtra(BulkImportActivity.KEY_IS_EXPORT, true);
                              intent.putStringArrayListExtra(BulkImportActivity.KEY_DOC_IDS, docIDs);
                              intent.putExtra(BulkImportActivity.KEY_DESTINATION_ID, file.getPath());
                              intent.putExtra(BulkImportActivity.KEY_DRIVE_ID, driveId);
                              caller.startActivity(intent);
                          }
                      }
                  });
      } catch (Exception e){
          CmLog.error(e);
          CmUtils.confirmDialog(caller, R.string.Msg_ExportError, R.string.Menu_ExportNote, null);
      }
    }

    /**
     * Asks for a source directory on the device and starts this activity to import its note files
     * into dest, using dest's absolute path and drive.
     */
    public static void doImport(final FragmentActivity caller, final CabinetTreeItem dest){ 
    	try{
	        MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(_export_extensions);
	        UiFileSelectDialog.selectDirectory(
	        		fsa.getInitialDir(),
	        		true,
	                _export_extensions,
	                false,
	                R.string.Title_Import_Notes_SelectFolder,
	                caller.getSupportFragmentManager(),
	                new UiFileSelectDialog.IFileSelectionResult(){
						@Override
						public void fileSelected(File file, File baseFolder) {
							if (file != null){
								fsa.saveInitialDir(baseFolder);
				                Intent intent = new Intent(caller, BulkImportActivity.class);
				                intent.setAction(Intent.ACTION_VIEW);
				                intent.putExtra(BulkImportActivity.KEY_IS_EXPORT, false);
				                intent.putExtra(BulkImportActivity.KEY_SOURCE_ID, file.getPath());
				                intent.putExtra(BulkImportActivity.KEY_DESTINATION_ID, dest.getAbsPath());
				                intent.putExtra(BulkImportActivity.KEY_DRIVE_ID, dest.getDriveId());
				                caller.startActivity(intent);
							}
						}
	        });
    	} catch (Exception e){
	        CmLog.error(e);
	        CmUtils.confirmDialog(caller, R.string.Msg_ImportNoteError, R.string.Menu_ImportNote, null);
    	}
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The activity is registered in onCreate and onResume and unregistered in onPause, so the
        // manager holds it only while it is in the foreground.
        UiCurrentActivityManager.getInstance().registerActivity(this);
    }


    @Override
    protected void onPause() {
    	super.onPause();

        // Open dialogs are dismissed only when the activity is really finishing, not on an
        // ordinary pause.
        if(isFinishing()) {
            // アクティビティ終了時にダイアログを閉じる
            UiDialog.dismissAllDialogs();
        }
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
   }
    
    @Override
	public void finish() {
		super.finish();
		// Every finish, whether from the return button or the default back handling, sends the
		// note list observer a request with null arguments.
		NoteListObserver.getInstance().notifyRequest(null, null);
	}
}
