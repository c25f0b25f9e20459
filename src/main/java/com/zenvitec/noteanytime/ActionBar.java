/*
 * Hosts the editor's action bar and tells subscribers of onStatusChangedListener when the bar is
 * shown, hidden or resized. Height changes reported by the inflated ActionBarRootLayout are posted
 * to the view's queue and then fired with the fragment's current hidden flag, while
 * onHiddenChanged fires directly. Building each StatusChangedEventArg also shows or hides the
 * editor hover's tiny pallet and refreshes the share pallet, so every fired event updates the
 * editor as well. In simple UI mode four mode-bar buttons are removed from the layout.
 */
package com.zenvitec.noteanytime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.flexible.FxManager;

public class ActionBar extends Fragment
{
	public class StatusChangedEventArg {
		private boolean _hidden;
		private int _height;
		
		/**
		 * If the fragment has no view yet, this returns early: the arg keeps _hidden false and
		 * _height 0, the editor is not touched, and the event is still fired with those defaults.
		 */
		private StatusChangedEventArg(boolean hidden) {
			View view = ActionBar.this.getView();
			if (view == null)
				return;
			
			_hidden = hidden;
			// A hidden bar reports height 0, so listeners can treat it as taking no space; a
			// visible bar measured at 96 px reports 96.
			_height = hidden ? 0 : view.getHeight();
			
			INtEditor editor = NtEditorWindowController.editorDelegate();
			if(editor != null){
				if(_hidden){
					editor.getHover().tinyPalletHide();
				}else{
					editor.getHover().tinyPalletShow();
				}
				editor.updateSharePallet(true);
			}
		}
		
		public boolean isHidden() {
			return _hidden;
		}
		
		public int getHeight() {
			return _height;
		}
	};
	
	/**
	 * Public listener list; each fire passes a freshly built StatusChangedEventArg.
	 */
	public CmEventListener<ActionBar.StatusChangedEventArg> onStatusChangedListener = new CmEventListener<ActionBar.StatusChangedEventArg>();
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final ActionBarRootLayout root = (ActionBarRootLayout)inflater.inflate(R.layout.editor_actionbar, container, false /* attachToRoot */);
		
		root.onHeightChangedListener.add(new ICmEventHandler<ActionBarRootLayout.HeightChangedEventArg>() {
			@Override
			public void invoke(ActionBarRootLayout.HeightChangedEventArg arg) {
				// Posting runs the event later on the UI thread, after the layout pass that
				// reported the size change, so getView().getHeight() in the arg gives the new
				// height.
				root.post(new Runnable() {
					@Override
					public void run() {
						// isHidden() is the fragment's own flag, so a resize keeps the current
						// shown or hidden state.
						fireStatusChanged(isHidden());
					}
				});
			}
		});

		if (FxManager.isSimpleUiMode()) {
			// シンプルUIでのみ非表示にしているボタンを隠す
			root.findViewById(R.id.editor_modebar_btn_view).setVisibility(View.GONE);
			root.findViewById(R.id.editor_modebar_btn_laser).setVisibility(View.GONE);
			root.findViewById(R.id.editor_modebar_btn_text).setVisibility(View.GONE);
			root.findViewById(R.id.editor_modebar_btn_arrange).setVisibility(View.GONE);
		}
		
		return root;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Called on each hide or show transaction, passing the new state straight through.
		fireStatusChanged(hidden);
	}

	// privates
	//////////////////////////////////////////////////////////////////////////////////////////
	private void fireStatusChanged(boolean hidden) {
		try
		{
	    	// Exceptions from building the arg or from any handler are logged here instead of
	    	// reaching the lifecycle callback or the posted runnable.
	    	onStatusChangedListener.fire(new StatusChangedEventArg(hidden));
		}
		catch (Exception e)
		{
			CmLog.error(e);
		}
	}
};
