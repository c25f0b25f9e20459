package com.zenvitec.inputmethodservice;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;

/**
 * Hosts an input method inside the editor activity rather than as a system service, so the window
 * is the activity's soft keyboard frame, and showing or hiding it only toggles that view's
 * visibility.
 */
public class InputMethodService extends ContextWrapper {

    /**
     * Standard information about where this input method's window needs
     * to be placed.
     */
    public static final class Insets{
    	public int contentTopInsets;
    	
    	public int visibleTopInsets;
    }
    
    private boolean _windowCreated; // is window created
    
    private boolean _showInputRequested;
    
    private boolean _inShowWindow;
    
    private boolean _inputStarted;
    
    private View _inputView;
    
    private boolean _isInputViewShown;
    
    private int _showInputFlags;
    
    private InputConnection _startedInputConnection;
    
    private EditorInfo _inputEditorInfo;
    
    LayoutInflater _inflater;
    
    private boolean _inputViewStarted;
    
    private boolean _windowVisible;
    
    private boolean _windowAdded;
    
    private View _softKeyboardView;
    
    private FrameLayout _inputFrame;
    
    private boolean _initialized; // is initialized
    
    public InputMethodService() {
        // No base context is attached here, so getSystemService and getResources depend on a base
        // context being supplied before onCreate runs.
        super(null);
    }
    
    public void onCreate() {
		_inflater = (LayoutInflater) getSystemService(
				LAYOUT_INFLATER_SERVICE);
		initViews();
	}
    
    void initialize() {
    	if (!_initialized) {
            _initialized = true;
            onInitializeInterface();
        }
    }
    
    /**
     * Looks up the input area and the soft keyboard frame in the current editor activity
     * and resets the view state.
     */
    void initViews() {
        // Cleared so the next initialize call runs onInitializeInterface again against the views
        // found below.
        _initialized = false;
        _windowCreated = false;
        _showInputRequested = false;
        
        INtEditor instance = NtEditorWindowController.editorDelegate();
        if(null != instance) {
        	_inputFrame = (FrameLayout) instance.getActivity().findViewById(R.id.inputArea);
        }
        // The old input view belongs to the previous frame, so it is dropped, and
        // updateInputViewShown creates a new one on the next show.
        _inputView = null;
        _isInputViewShown = false;
        if(null != _inputFrame) {
        	_inputFrame.setVisibility(View.GONE);
        }
        
        if(null != instance) {
	        _softKeyboardView = instance.getActivity().findViewById(R.id.softkeyboard_frame);
	        // The frame follows _windowVisible so a newly created activity shows the keyboard
	        // exactly when the window was visible before.
	        _softKeyboardView.setVisibility(_windowVisible ? View.VISIBLE : View.GONE);
        }
    }
    
    public void onCreateEditorActivity(EditorActivity activity) {
        onConfigurationChanged(null);
    }
    
    public void onDestroyEditorActivity(EditorActivity activity) {
    	
    	if (null != _softKeyboardView) {
    		View view = activity.findViewById(R.id.softkeyboard_frame);
    		// Another activity has already attached its own frame, so this older activity must not
    		// clear the current views.
    		if (_softKeyboardView != view) {
    			return;
    		}
    	}
    	
    	if(null != _inputFrame) {
    		_inputFrame.removeAllViews();
    	}
    	
    	_softKeyboardView = null;
    	_inputFrame = null;
    }
    
    public void onDestroy() {
        finishViews();
        // _softKeyboardView can be null here if the activity was destroyed after the window was
        // added.
        if (_windowAdded && null != _softKeyboardView) {
            _softKeyboardView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Is called when the service's configuration changes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // The window state is captured first because initViews clears the show request and the
        // view flags, and the captured values are needed to restore the window afterwards.
        boolean showWindow = _windowVisible;
        int showInputFlags = _showInputFlags;
        boolean showingInput = _showInputRequested;

        initViews();
        // Cleared so the restart below starts the input view again against the freshly looked-up
        // frame, rather than assuming the old view is still running.
        _inputViewStarted = false;
        if (_inputStarted) {
            // Passes restarting as true so doStartInput does not finish the current input and drop
            // the connection it is about to reuse.
            doStartInput(getCurrentInputConnection(),
                    getCurrentInputEditorInfo(), true);
        }

        if (showWindow) {
            // The window is shown again only if input had been requested and the configuration
            // still allows the soft view, for example when a hardware keyboard is now exposed; in
            // every other case the window is hidden.
            if (showingInput) {
                if (onShowInputRequested(showInputFlags, true)) {
                    showWindow(true);
                } else {
                    hideWindow();
                }
            } else {
                hideWindow();
            }
            onEvaluateInputViewShown();
        }
    }
    
    public InputMethodImpl onCreateInputMethodInterface() {
        return new InputMethodImpl();
    }

    public InputMethodSessionImpl onCreateInputMethodSessionInterface() {
        return new InputMethodSessionImpl();
    }
    
    /**
     * Is called after the service is first created, to have the contents of
     * the inflatable views it uses initialized.
     */
    public void onInitializeInterface() {
        // no default implementation
    }
    
    /**
     * Return the LayoutInflater for the IME's window.
     */
    public LayoutInflater getLayoutInflater() {
        return _inflater;
    }

    /**
     * Return the currently active InputConnection through which you
     * are delivering information to the text field.
     */
    public  InputConnection getCurrentInputConnection() {
        // Null until doStartInput runs, and null again after doFinishInput.
        final InputConnection ic = _startedInputConnection;
        if (ic != null) {
            return ic;
        }
        return null;
    }

    /**
     * Return true if input has been started and not yet finished.
     */
    public boolean getCurrentInputStarted() {
        return _inputStarted;
    }

    /**
     * Return the input binding currently in use. Always null here.
     */
    public InputBinding getCurrentInputBinding() {
        return null;
    }

    /**
     * Return the EditorInfo for the client application that we are currently talking with.
     * @see #onStartInput(EditorInfo, boolean)
     */
    public EditorInfo getCurrentInputEditorInfo() {
        return _inputEditorInfo;
    }

    /**
     * Re-evaluate whether the input view should be shown. You can call this when
     * you know that the return value of {@link #onEvaluateInputViewShown()} may have
     * changed and you would like this re-evaluated to determine whether to show
     * or hide the input view.
     */
    public void updateInputViewShown() {
        final boolean showin = _showInputRequested
                && onEvaluateInputViewShown();
        // The frame is toggled only when the state changes and the window is visible, so calls
        // made while the window is hidden leave _isInputViewShown unchanged.
        if (_isInputViewShown != showin && _windowVisible) {
            _isInputViewShown = showin;
            _inputFrame.setVisibility(showin ? View.VISIBLE : View.GONE);
            if (_inputView == null) {
                // The input view is created lazily on first show, after onInitializeInterface has
                // run once.
                initialize();
                View v = onCreateInputView();
                if (v != null) {
                    setInputView(v);
                }
            }
        }
    }

    /**
     * Returns true if showing the input has been requested.
     */
    public boolean isShowInputRequested() {
        return _showInputRequested;
    }

    /**
     * Returns true if we are showing our input view -- that is, the input method
     * is active and currently displaying its view to the user.
     */
    public boolean isInputViewShown() {
        // Both flags are needed, because hideWindow clears _windowVisible but leaves
        // _isInputViewShown set.
        return _isInputViewShown && _windowVisible;
    }
    
    /**
     * Decides whether the soft input view should be shown. Returns true if there is
     * no hardware keyboard or the hardware keyboard is hidden.
     */
    public boolean onEvaluateInputViewShown() {
        Configuration config = getResources().getConfiguration();
        // The soft view is wanted when the device has no keys at all, or when its keyboard is
        // present but hidden.
        return config.keyboard == Configuration.KEYBOARD_NOKEYS
                || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
    }
    
    public void setInputView(View view) {
        if (_inputFrame != null) {
            // The frame holds at most one child, so any previous input view is removed before the
            // new one is added.
            _inputFrame.removeAllViews();
            _inputFrame.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Recorded even without a frame, so updateInputViewShown will not create a second view.
        _inputView = view;
    }
    public View onCreateInputView() {
        return null;
    }
    
    /**
     * Called immediately before the input view is hidden.
     */
    public void onFinishInputView(boolean finishingInput) {
        // When the whole input is finishing, onFinishInput finishes the composing text itself, so
        // this call skips it to avoid doing it twice.
        if (!finishingInput) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }
    
    /**
     * Request that any soft input part of the input method go away, despite
     * there being a focus field that would like to have it.
     */
    public void requestHideSelf(int flags) {
        NtMazecImsManager.getInstance().hideSoftInput(flags, null);
    }

    /**
     * Request that any soft input part of the input method be shown to the user.
     */
    private void requestShowSelf(int flags) {
        NtMazecImsManager.getInstance().showSoftInput(flags, null);
    }


    /**
     * Handle the back key: hide the soft input area or the window if shown.
     */
    private boolean handleBack(boolean doIt) {
        // The back key is checked in this order: a pending input request is cleared through the
        // manager first; only a visible window with no request is hidden directly.
        if (_showInputRequested) {
            // If the soft input area is shown, back closes it and we
            // consume the back key.
            if (doIt) requestHideSelf(0);
            return true;
        } else if (_windowVisible) {
            // If we have a window visible, then we want to fully dismiss
            // ourselves and consume the back key.
            if (doIt) hideWindow();
            return true;
        }

        // If we have no UI to be showing, then the back key will be handled
        // by the rest of the window.
        return false;
    }
    
    /**
     * Override this to intercept key down events before they are processed by the
     * application.  If you return true, the application will not itself
     * process the event.  If you return false, the normal application processing
     * will occur as if the IME had not seen the event at all.
     *
     * <p>The default implementation intercepts KEYCODE_BACK if the input
     * method window is showing.  When it is hidden, the
     * back key is passed to the application.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && handleBack(false)) {
            // Tracking is started on key down so that onKeyUp, which acts only on tracked events,
            // will close the UI on release.
            event.startTracking();
            return true;
        }
        return false;
    }
    
    /**
     * Override this to intercept key up events before they are processed by the
     * application.  If you return true, the application will not itself
     * process the event.  If you return false, the normal application processing
     * will occur as if the IME had not seen the event at all.
     *
     * <p>The default implementation intercepts KEYCODE_BACK itself, to dismiss
     * the soft input area or the window when it had previously been shown.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean doIt = event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        // Only a tracked, not canceled back key dismisses the UI.
        if (doIt && event.isTracking() && !event.isCanceled()) {
            return handleBack(true);
        }

        return false;
    }
    
    private void onToggleSoftInput(int showFlags, int hideFlags) {
        if (isInputViewShown()) {
            requestHideSelf(hideFlags);
        } else {
            requestShowSelf(showFlags);
        }
    }

    /**
     * Called with a private command from the application.
     */
    public void onAppPrivateCommand(String action, Bundle data) {
    }

    void doFinishInput() {
        if (_inputViewStarted) {
            onFinishInputView(true);
        }
        // Both flags are cleared even when already false, so calling this twice is harmless.
        _inputViewStarted = false;
        if (_inputStarted) {
            onFinishInput();
        }
        _inputStarted = false;
        _startedInputConnection = null;
    }

    void doStartInput(InputConnection ic, EditorInfo attribute, boolean restarting) {
        // A restart keeps the current connection's view started; a fresh start first finishes the
        // previous input.
        if (!restarting) {
            doFinishInput();
        }
        _inputStarted = true;
        _startedInputConnection = ic;
        _inputEditorInfo = attribute;
        // Runs before onStartInput so the interface is set up before any subclass callback.
        initialize();
        onStartInput(attribute, restarting);
        // onStartInputView is deferred until showWindowInner when the window is hidden or no input
        // was requested.
        if (_windowVisible) {
            if (_showInputRequested) {
                _inputViewStarted = true;
                onStartInputView(_inputEditorInfo, restarting);
            }
        }
    }
    
    /**
     * Called to inform the input method that text input has finished in
     * the last editor.  This method is
     * <em>not</em> called when input restarts in the same editor.
     * 
     * <p>The default
     * implementation uses the InputConnection to clear any active
     * composing state in the source editor.
     */
    public void onFinishInput() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.finishComposingText();
        }
    }

    /**
     * Sets the candidates view. The default implementation does nothing.
     */
    public void setCandidatesView(View view) {
    }

    /**
     * Re-evaluates the fullscreen mode. The default implementation does nothing.
     */
    public void updateFullscreenMode() {
    }
    
    /**
     * Return whether the fullscreen UI is currently being displayed.
     */
    public boolean isFullscreenMode() {
        return false;
    }
    
    public void switchInputMethod(String id) {
    }
    
    /**
     * Show the window.
     *  
     * @param showInput Whether to show the
     *    input view.
     */
    public void showWindow(boolean showInput) {
    	// Guards against a callback reached from showWindowInner calling showWindow again; the
    	// nested call is logged and ignored.
    	if (_inShowWindow) {
    		CmLog.info("Re-entrance in to showWindow");
    		return;
    	}
    	try {
    		_inShowWindow = true;
    		showWindowInner(showInput);
    	} finally {
    		_inShowWindow = false;
    	}
    }
    
    void showWindowInner(boolean showInput) {
        boolean wasVisible = _windowVisible;
        _windowVisible = true;
        // A show request is recorded only while input is started, so showing with no editor
        // displays the window without the input view.
        if (!_showInputRequested && _inputStarted && showInput) {
            _showInputRequested = true;
        }
        
        initialize();
        // Depends on _windowVisible already being true, since updateInputViewShown does nothing
        // for a hidden window.
        updateInputViewShown();

        if (!_windowAdded || !_windowCreated) {
            _windowAdded = true;
            _windowCreated = true;
            initialize();
        }
        if (_showInputRequested && !_inputViewStarted) {
            _inputViewStarted = true;
            onStartInputView(_inputEditorInfo, false);
        }
        // onWindowShown and the frame change happen only on the hidden-to-visible transition.
        if (!wasVisible) {
            onWindowShown();
            _softKeyboardView.setVisibility(View.VISIBLE);
        }
    }
    
    private void finishViews() {
		if (_inputViewStarted) {
			onFinishInputView(false);
		}
		_inputViewStarted = false;
    }
    
    /**
     * Called when the input view is being shown and input has started on
     * a new editor.  This will always be called after {@link #onStartInput(EditorInfo, boolean)},
     * allowing you to do your general setup there and just view-specific setup
     * here.
     */
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // no default implementation
    }
    
    /**
     * Called when this input method's window is no longer being
     * shown.
     */
    public void onWindowHidden() {
        // no default implementation
    }
    
    /**
     * Hide the window.
     */
    public void hideWindow() {
        // The input view is finished even if the window is already hidden, so a started view never
        // outlives a hide.
        finishViews();
        if (_windowVisible) {
            _softKeyboardView.setVisibility(View.GONE);
            _windowVisible = false;
            onWindowHidden();
        }
    }
    
    public void onWindowShown() {
    	// do nothing
    }
    
    /**
     * Called when input has started in a new editor.  You can use this to decide how you
     * want to appear and behave for this particular editor.  If the input method
     * view is currently being displayed, you will receive a call to
     * {@link #onStartInputView(EditorInfo, boolean)} after this; if it is not
     * being displayed, you will receive that call the next time the view is
     * displayed.
     */
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // no default implementation
    }

    /**
     * Called to inform the input method of the current cursor position in
     * the text view it is connected to.
     *  
     * @param oldSelStart The previous start offset of the selection, which
     * is the cursor location when there is not selection.
     * @param oldSelEnd The previous end offset of the selection, which
     * is same as the start offset when there is no selection. 
     * @param newSelStart The new start offset of the selection, which
     * is the cursor location when there is not selection.
     * @param newSelEnd The new end offset of the selection, which
     * is same as the start offset when there is no selection. 
     * @param candidatesStart The start offset of the current candidates text, or
     * -1 is there is none.
     * @param candidatesEnd The end offset of the current candidates text, or
     * -1 is there is none.
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
    }
    
    /**
     * Called when the application is asking for the insets related to the
     * input method's display.  Override to provide the appropriate insets
     * for your UI.
     * @param outInsets Fill in with the requested insets.
     */
    public void onComputeInsets(Insets outInsets) {
    }
    
    
    /**
     * Called when the IME has been bound by the client.
     * @see #onUnbindInput()
     */
    public void onBindInput() {
    }
    
    /**
     * Called when the IME has been unbound by the client.
     * @see #onBindInput()
     */
    public void onUnbindInput() {
    }
    
    public class InputMethodImpl {

        public void attachToken(IBinder token) {
        }

        public void bindInput(InputBinding binding) {
            initialize();
            onBindInput();
        }

        public void unbindInput() {
            onUnbindInput();
            // Only the flag is cleared; the connection is kept until doFinishInput.
            _inputStarted = false;
        }

        public void startInput(InputConnection ic, EditorInfo attribute) {
            doStartInput(ic, attribute, false);
        }

        public void restartInput(InputConnection ic, EditorInfo attribute) {
            doStartInput(ic, attribute, true);
        }
        
        public void hideSoftInput(int flags, ResultReceiver resultReceiver) {
            boolean wasVis = isInputViewShown();
            // For example, if the view was shown and is now hidden, wasVis is true and the new
            // state is false, so RESULT_HIDDEN is sent.
            _showInputFlags = 0;
            _showInputRequested = false;
            hideWindow();
            if (resultReceiver != null) {
                resultReceiver.send(wasVis != isInputViewShown()
                        ? InputMethodManager.RESULT_HIDDEN
                        : wasVis ? InputMethodManager.RESULT_UNCHANGED_SHOWN : InputMethodManager.RESULT_UNCHANGED_HIDDEN,
                        null);
            }
        }

        public void showSoftInput(int flags, ResultReceiver resultReceiver) {
            boolean wasVis = isInputViewShown();
            _showInputFlags = 0;
            if (onShowInputRequested(flags, false)) {
                showWindow(true);
            }
            // The return value is ignored here; only the window state decides the result.
            onEvaluateInputViewShown();
            if (resultReceiver != null) {
                resultReceiver.send(wasVis != isInputViewShown()
                        ? InputMethodManager.RESULT_SHOWN
                        : wasVis ? InputMethodManager.RESULT_UNCHANGED_SHOWN : InputMethodManager.RESULT_UNCHANGED_HIDDEN,
                        null);
            }
        }
    }
    
    /**
     * Called when showing the input has been requested. Returns whether the
     * input view should be shown, as decided by {@link #onEvaluateInputViewShown()}.
     */
    public boolean onShowInputRequested(int flags, boolean configChange) {
        // Flags and configChange are not consulted; the decision rests only on the keyboard
        // configuration.
        if (!onEvaluateInputViewShown()) {
            return false;
        }

        return true;
    }
    
    public class InputMethodSessionImpl {

        public void finishInput() {
            doFinishInput();
        }

        public void appPrivateCommand(String action, Bundle data) {
        	onAppPrivateCommand(action, data);
        }
        
        public void toggleSoftInput(int showFlags, int hideFlags) {
        	onToggleSoftInput(showFlags, hideFlags);
        }
    }
    

    /**
     * Send a key down and up event for the given key code.
     * @param keyEventCode The key code defined in {@link android.view.KeyEvent}
     */
    public void sendDownUpKeyEvents(int keyEventCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // Both events share the same down time so they pair as one press; the up event carries its
        // own event time.
        long eventTime = SystemClock.uptimeMillis();
        ic.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                KeyEvent.ACTION_DOWN, keyEventCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime,
                KeyEvent.ACTION_UP, keyEventCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }
    
    /**
     * Execute the default action for a keyboard's enter key, as defined
     * by its EditorInfo's imeOptions.  This will either dismiss the input
     * method, execute a search, etc. depending on what the application requested.
     * Note that this will <em>not</em> invoke the default key handling if
     * the editor requested no action -- nothing is performed in that case,
     * the application will deal with the enter key itself as appropriate.
     * @return Returns a boolean indicating if it handled the default action
     * so you shouldn't do anything else with the key.
     */
    public boolean sendDefaultEditorAction(boolean fromEnterKey) {
        EditorInfo ei = getCurrentInputEditorInfo();
        // The action is sent when an editor is present, its action is not IME_ACTION_NONE, and,
        // for the enter key only, IME_FLAG_NO_ENTER_ACTION is not set.
        if (ei != null && (!fromEnterKey || (ei.imeOptions &
                EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) &&
                (ei.imeOptions & EditorInfo.IME_MASK_ACTION) !=
                    EditorInfo.IME_ACTION_NONE) {
            // If the enter key was pressed, and the editor has a default
            // action associated with pressing enter, then send it that
            // explicit action instead of the key event.
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.performEditorAction(ei.imeOptions & EditorInfo.IME_MASK_ACTION);
            }
            // Returns true even without a connection, so the caller sends no fallback enter key.
            return true;
        }
        return false;
    }
    

    /**
     * Shows or hides the candidates view. The default implementation does nothing.
     */
    public void setCandidatesViewShown(boolean shown) {
    }
    
    /**
     * Returns true if we should always be in fullscreen mode.
     * The default implementation returns false.
     */
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    /**
     * Send the given UTF-16 character to the current input connection.  Most
     * characters will be delivered simply by calling
     * {@link InputConnection#commitText InputConnection.commitText()} with
     * the character; digits are sent as key events.  The enter character \n
     * will either be delivered as an action code
     * if it will perform an action in the input connection (instead of
     * the normal case of entering a new line), or be sent as an enter key event.
     * 
     * @param charCode The character to send
     */
    public void sendKeyChar(char charCode) {
        switch (charCode) {
            case '\n':
                if (!sendDefaultEditorAction(true)) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
                }
                break;
            default:
                if (charCode >= '0' && charCode <= '9') {
                    // Digits map onto consecutive key codes, for example '7' gives KEYCODE_0 + 7,
                    // which is KEYCODE_7.
                    sendDownUpKeyEvents(charCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                	InputConnection ic = getCurrentInputConnection();
                    if (ic != null) {
                        // The cursor position 1 places the cursor just after the committed
                        // character.
                        ic.commitText(String.valueOf(charCode), 1);
                    }
                }
                break;
        }
    }
    
}
