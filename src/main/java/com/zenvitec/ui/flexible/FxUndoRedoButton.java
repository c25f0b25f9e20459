/*
 * A single button for undo and redo. It reads which of the two commands is enabled when built and
 * is kept current through notifyEnableCommand. A tap runs undo or opens the combined undo/redo UI
 * through FxManager, anchored at the top of the button. It is disabled whenever neither command is
 * available.
 */
package com.zenvitec.ui.flexible;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

public class FxUndoRedoButton extends FxButton implements View.OnClickListener, View.OnLongClickListener  
{	 
	FxManager     _fxmanager;
	GestureDetector gestureDetector; 
	
	/**
	 * Both start false, so when no window controller or command manager is available the button
	 * starts disabled.
	 */
	boolean m_undoEnable = false;
	boolean m_redoEnable = false;
	
	public FxUndoRedoButton(Context context, FxManager fxmanager) {
		
		super(context,  FxManagerDef.FxId.FXUIID_UNDO_REDO_COMB);

		_fxmanager = fxmanager;
        
		NtEditorWindowController windowCtrl = NtEditorWindowController.getInstance();
        
        if(windowCtrl != null){
        	
        	NtCommandManager   cmdMamager  = windowCtrl.getCommandManager();
        	if(cmdMamager != null){
        		if(cmdMamager.isCommandSurelyEnabled(NtCommand.CMD_UNDO)){
                	m_undoEnable = true;
                }else{
                	m_undoEnable = false;
                }
            	if(cmdMamager.isCommandSurelyEnabled(NtCommand.CMD_REDO)){
                	m_redoEnable = true;
                }else{
                	m_redoEnable = false;
                }
        	}
        }
        
        // The constructor only ever disables; otherwise the view keeps its default enabled state.
        if(m_redoEnable == false && m_undoEnable == false){
        	this.setEnabled(false);
        }
        
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
		
	}
	
	public void notifyEnableCommand(final NtCommand cmd, final boolean enable){
		
		if(cmd == NtCommand.CMD_UNDO){
			m_undoEnable = enable;
		}else if(cmd == NtCommand.CMD_REDO){
			m_redoEnable = enable;
		}else{
			// Other commands leave the flags and the enabled state untouched.
			return;
		}
		
		if(m_undoEnable == false && m_redoEnable == false){
        	this.setEnabled(false);
        }else{
        	this.setEnabled(true);
        }
		return;
	}
	
	@Override
	public void onClick(View v) {

		// Undo takes priority: with undo available a tap runs the undo id, and only when undo is
		// off but redo is on does it open the combined id.
		if(m_undoEnable)
			_fxmanager.execFxUi    ( FxManagerDef.FxId.FXUIID_UNDO, this ,null, FxManager.FxAnchorState.TOP  );
		else if(m_redoEnable){
			_fxmanager.execFxUi    ( FxManagerDef.FxId.FXUIID_UNDO_REDO_COMB, this  ,null, FxManager.FxAnchorState.TOP  );
		}
		
	}
	@Override
	public boolean onLongClick(View v) {

		// Runs regardless of the flags and returns true, so the long press is consumed and no
		// click follows.
		_fxmanager.execFxUi    ( FxManagerDef.FxId.FXUIID_UNDO_REDO_COMB, this  ,null, FxManager.FxAnchorState.TOP  );
		
		return true;
	}
}
