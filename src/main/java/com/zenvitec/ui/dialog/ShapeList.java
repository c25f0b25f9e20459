/*
 * Dialog that lets the user pick a shape and inserts it into the open editor. Picking a shape
 * copies that shape's archive from the app assets into a new temporary directory, unpacks it,
 * reads the JSON index there and takes the first listed part file. That file and the pen style go
 * into m_context, and on the UI thread the editor is switched to pen mode and sent an insert-shape
 * command. A settings button opens ShapeSettings on mStyle and rebuilds the shape list with the
 * style it returns.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiShapeSelectionView;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExampleType;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShapeList extends UiDialog {
    protected CmContext m_context;
	Dialog mDialog = null;
	UiShapeSelectionView mShapeSelectionView;
	/**
	 * True only through the no-argument constructor; onCreateDialog then returns the bare dialog
	 * without wiring any views.
	 */
	boolean mReConstructed = false;
	NtSystemPenSettings mSettings;
	NtPenStyle mStyle;
	
	public ShapeList() {
		super();
		mSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
		mReConstructed = true;
	}
	
    /**
     * Works on its own NtPenStyle built from the given one, so selections change this dialog's
     * style object rather than the caller's.
     */
    public ShapeList(NtPenStyle penstyle) {
    	super();
    	this.mStyle = new NtPenStyle(penstyle);
    	mSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
    }

    /**
     * A null argument is replaced with a new CmContext; m_context must be set this way before a
     * shape is picked, since the insert step reads it.
     */
    public void setCmContext(CmContext context){
    	if(null == context){
    		m_context = new CmContext();
    	}else{
    		m_context = context;
    	}
    }

    public NtPenStyle getPenStyle() {
		return mStyle;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_shapelist;
		mTitleId = R.string.Shapes;
		mDone = false;
		if(CmUtils.isTabletSize(this.getActivity())) {
			mCancel = false;
		}else{
			mCancel = true;
		}
		mDialog = super.onCreateDialog(savedInstanceState);
		
		if(mReConstructed){
			return mDialog;
		}

		mShapeSelectionView = (UiShapeSelectionView) mDialog.findViewById(R.id.shapeList);
		initDlgValues();
		
		UiButton shapeSettingBtn = (UiButton) mDialog.findViewById(R.id.dlg_shapesettings);
		if(shapeSettingBtn != null){
			shapeSettingBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	FragmentManager fmgr = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
					if (fmgr == null) {
						return;
					}
					
					if (fmgr.findFragmentByTag("SapeSettings") != null) {
						// 既に表示済み
						return;					
					}
					
					Bundle arg = new Bundle();
					// ShapeSettings gets the current mStyle. On close, whatever style it returns
					// becomes mStyle and the list is rebuilt with it, however the dialog was
					// closed.
					final ShapeSettings dlg = new ShapeSettings(mStyle);
					dlg.setArguments(arg);
					dlg.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String pResultKey, Bundle pArguments, boolean pIsCancel) {
							mStyle = dlg.getPenStyle();
							initDlgValues();
						}
					});
					dlg.show(fmgr, "SapeSettings");
	            }
	        });
		}
		
		View ctrl = mDialog.findViewById(R.id.control_dialog);
		// Stops the control view's children from saving and restoring their state together with
		// the view hierarchy.
		ctrl.setSaveFromParentEnabled(false);
		return mDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// インスタンスを再構築していいなら指定するフラグ
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}
	private void initDlgValues(){
		// The list is rebuilt from mStyle and the listener set again, so each rebuild after a
		// settings change keeps the same selection handling.
		mShapeSelectionView.createContents(mStyle);
		// 形状選択時
		mShapeSelectionView.setSelectedListener(new UiShapeSelectionView.IShapeSelected() {
			@Override
			public void onShapeSelected(int pShapeId) {
				
				final String archiveFile;
				
				if(pShapeId < 11){
					archiveFile = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", pShapeId);
				}else if(pShapeId < 12){
					archiveFile = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", pShapeId);
				}else if(pShapeId < 16){
					archiveFile = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", pShapeId);
				}else if(pShapeId < 17){
					archiveFile = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", pShapeId);
				}else if(pShapeId < 18){
					archiveFile = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", pShapeId);
				}else{
					archiveFile = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", pShapeId);
				}
				
				// Null means copying, unpacking or reading the index failed; the pick is then
				// ignored and the dialog stays open.
				Map<String, Object> extension = parseSystemItem(archiveFile);
				if(null == extension){
					return;
				}
				Map jsonDic = (Map) extension.get("jsonDic");
				final File tempDir = (File)extension.get("tempDir");
				File file = null;
				

				try{
					// Only the first entry of p_parts is used, with its partFile name resolved
					// inside the temporary directory; when p_parts is empty, file stays null.
					List array = (List<?>) jsonDic.get("p_parts");
					Iterator iter = array.iterator();
					if(iter.hasNext()){
						Map partDic = (Map) iter.next();
						String filename = (String) partDic.get("partFile");
						file = new File(tempDir, filename);
					}
				}finally{
					// The finally block runs the style and insert steps whether or not the part
					// lookup above completed. Line-arrow shapes turn arrows on and fill off,
					// taking arrowType and arrowKinds from the arrow style at the shape id's
					// offset past LINE_ARROW; every other shape turns fill on and arrows off.
					if(UIUtils.isLineArrow(pShapeId)){
						mStyle.hasArrow = true;
						mStyle.hasFill = false;
						NtPenStyle arrow = UIUtils.getArrowStyle(pShapeId-DrUtShapeExampleType.LINE_ARROW.intValue());
						mStyle.arrowType = arrow.arrowType;
						mStyle.arrowKinds = arrow.arrowKinds;
					}else{
						mStyle.hasArrow = false;
						mStyle.hasFill = true;
					}

					// mStyle itself goes into m_context, so anything reading the context sees
					// later changes to mStyle.
					m_context.setExtData("storageFile", file);
					m_context.setExtData("style", mStyle);
					final NtEditorWindowController window = (NtEditorWindowController) NtEditorWindowController.getInstance();
					if(window != null){
						// The temporary directory is deleted only inside this runnable, after the
						// insert command has had the part file to read.
						CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								// モード変更
								CmContext context = new CmContext();
								context.setExtData("index", NtNoteController.NoteMode.PEN);
								window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
								window.getCommandManager().execCommand(NtCommand.CMD_INSERT_SHAPE, m_context);
								CmUtils.deleteDirOrFile(tempDir);
							}
						});
					}
				}
				// The dialog closes once the insertion has been handed to the UI thread.
				dismiss();			
			}
		});
	}
	
	/**
	 * Returns a map with the parsed index under jsonDic and the temporary directory under tempDir,
	 * or null if creating the directory, the asset copy, the unpacking, the index.dat check or the
	 * JSON parse fails.
	 */
	Map<String, Object> parseSystemItem(String archiveFile){
        File tempDir = createTempDirectory();
        if(null == tempDir){
            return null;
        }

        File tempZipFile = new File(tempDir, "shape.product");
        // The archive is copied out of the assets to shape.product so it can be unpacked as a
        // regular file.
        boolean copiedFile = CmUtils.copyFileFromAsset(archiveFile, tempZipFile);
        if(!copiedFile){
            CmLog.error("[ShapeList] archive copy error!");
            return null;
        }
        
        CvResult.Import result =  CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(tempZipFile, tempDir, null);

        if (CvResult.Import.Success != result) {
            return null;
        }

        if (new File(tempDir, "index.dat").exists() != true) {
            CmLog.warn("[ShapeList] index file not found in zip.");
            return null;
        }
        
        try {
            String jsonStr = CmUtils.readStringFromFile(new File(tempDir, "index.dat"));
            JSONObject obj = new JSONObject(jsonStr);
            Map<String, Object> index = CmJson.createMapFromJson(obj);
            HashMap<String, Object> extension = new HashMap<String, Object>();
            extension.put("jsonDic", index);
            extension.put("tempDir", tempDir);
            
            return extension;
        } catch (Exception e) {
            CmLog.error(e, "[ShapeList] product index file dos'nt read...");
        }

        return null;
    }

	private static synchronized File createTempDirectory() {
	    try {
	        // createTempFile reserves a unique name; that file is deleted and a directory is made
	        // at the same path. Being static synchronized keeps calls from this class from
	        // interleaving between the delete and the mkdir.
	        File tempDir = File.createTempFile("shape", "", CmUtils.getTemporaryDataDirectory());
	        try { CmUtils.deleteDirOrFile(tempDir); } catch (Exception ___e) {}
	        
	        if (!tempDir.mkdir()) {
	            CmLog.warn("cannot create temporary directory.");
	            return null;
	        }
	        return tempDir;    
	    } catch (Exception e) {
	        CmLog.warn("failed to create temporary directory. : " + e.toString());
	        return null;
	    }
	}
	
	@Override
	public void onDone(View v) {
		super.onDone(v);
	}
	
	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
