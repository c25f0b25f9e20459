/*
 * Fragment holding a chat input field with Cancel and Done header buttons, which forward their
 * result to the editor's collaboration bar when it is an NsCollaboModeDialog. The instance is
 * retained across activity re-creation. m_isOrientationChange is false only for the first
 * onActivityCreated, so later calls defer initializeChatInputView with getView().post. Cancel
 * hides the keyboard and notifies the bar. Done ignores empty input, hides the keyboard and hands
 * over the field's detached text model.
 */
package com.zenvitec.ns.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.TextUnitEdit;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.un.text.model.TextModel;

public class NsCollaboChatInputFragment extends Fragment{

	/**
	 * Set to true at the end of every onActivityCreated, even when NsCollaboManager has no
	 * instance. Because the fragment is retained, the value survives re-creation.
	 */
	private boolean m_isOrientationChange = false;
	UiButtonHeader m_Cancel;
	UiButtonHeader m_Done;
	
	public NsCollaboChatInputFragment()
	{
		// Retaining the instance keeps m_isOrientationChange across activity re-creation.
		setRetainInstance(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collabo_chat_input_phone, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        
        m_Cancel = (UiButtonHeader) view.findViewById(R.id.chat_cancel_button);
		m_Cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideSoftInput(getView());
				hideSoftInput(getView());
				NsCollaboModeViewBase collaboBar = NtEditorWindowController.editorDelegate().getCollaboModeBar();
				// Any other bar type gets no callback, so Cancel then only hides the keyboard.
				if (collaboBar != null && collaboBar instanceof NsCollaboModeDialog)
				{
					((NsCollaboModeDialog)collaboBar).onCancelChatInput();
				}
			}
		});
		
		m_Done = (UiButtonHeader) view.findViewById(R.id.chat_done_button);
		m_Done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// 空のコメントではコメント送信を行わない
				TextUnitEdit edit = (TextUnitEdit) getView().findViewById(R.id.chatInputField);
				// A missing field or empty content returns before the keyboard is hidden, so
				// nothing is sent.
				if (edit == null || edit.isContentEmpty()) return;
				
				hideSoftInput(getView());
				
				NsCollaboModeViewBase collaboBar = NtEditorWindowController.editorDelegate().getCollaboModeBar();
				if (collaboBar != null && collaboBar instanceof NsCollaboModeDialog)
				{
					// The model is detached only when the bar is an NsCollaboModeDialog. Otherwise
					// the field keeps its text.
					TextModel model = edit.detatchTextModel();
					((NsCollaboModeDialog)collaboBar).onDoneChatInput(model);
				}
			}
		});

		// With no NsCollaboManager instance, the field is neither initialized nor focused.
		if (NsCollaboManager.getInstance() != null)
		{
	        if (m_isOrientationChange == false) {
	        	initializeChatInputView();
	        }else{
	        	// On re-creation, initialization runs later from the view's message queue instead
	        	// of inside onActivityCreated.
	        	getView().post(new Runnable(){
	    			public void run(){
	    	        	initializeChatInputView();
	    			}
	    		});
	        }
		}
		m_isOrientationChange = true;
    }
	
	public void initializeChatInputView()
	{
		TextUnitEdit edit = (TextUnitEdit) getView().findViewById(R.id.chatInputField);
		// Order matters: the text model is initialized first, then the field takes focus, so the
		// soft keyboard is requested for the focused field.
		edit.initTextModel();
		edit.requestFocus();
		edit.showSoftInput();
	}

	private void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) CmUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of the given view selects the window whose keyboard is hidden. Flags 0
		// adds no options.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
