/*
 * Manages dialog fragments that share one static stack of fragment tags, so that a newly shown
 * dialog can hide the one below it and, when destroyed, reveal it again. show pushes the tag and
 * hides the parent. onCreateDialog picks where the close result goes, builds a Dialog from the
 * layout id in the arguments, and wires up the header buttons, outside-touch handling and IME
 * handlers. onCancel and onDone report the result to an OnClosedListener or else a Callback, then
 * notify each global show/dismiss listener. Static helpers resolve tags in the current activity's
 * fragment manager to find, hide, show or dismiss stacked dialogs, and on handset-sized screens a
 * full-screen background view sits under the content root while dialogs are open.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButtonHeader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base dialog fragment with header buttons and a stack of nested dialogs.
 */
public class UiDialog extends DialogFragment implements TextView.OnEditorActionListener
{
	/**
	 * Shared by all instances. callOnGlobalShow runs in show before the fragment is added, and
	 * callOnGlobalDismiss runs at the end of onCancel and onDone, so a dialog closed only through
	 * onDismiss produces no dismiss call.
	 */
	private static List<OnGlobalShowDismissListener> mOnGlobalShowDismissListeners = new ArrayList<OnGlobalShowDismissListener>();

	public static void addOnGlobalShowDismissListener(final OnGlobalShowDismissListener listener){
		// Duplicates are not filtered: a listener added twice is notified twice, and remove drops
		// only its first occurrence.
		mOnGlobalShowDismissListeners.add(listener);
	}
	public static void removeOnGlobalShowDismissListener(final OnGlobalShowDismissListener listener){
		mOnGlobalShowDismissListeners.remove(listener);
	}
	/**
	 * Listeners must not add or remove listeners from inside the callback, because the for-each
	 * walks the shared ArrayList and would throw ConcurrentModificationException.
	 */
	private void callOnGlobalShow(){
		for (OnGlobalShowDismissListener listener : mOnGlobalShowDismissListeners){
			listener.onGlobalDialogShow();
		}
	}
	private void callOnGlobalDismiss(){
		for (OnGlobalShowDismissListener listener : mOnGlobalShowDismissListeners){
			listener.onGlobalDialogDismiss();
		}
	}


    /**
     * callback listener
     */
    public interface OnClosedListener
    {
    	/**
    	 * onDialogClosed
    	 * @param tag	Opened tag
    	 * @param params	if exists, applied params
    	 * @param done If true, done button pushed. otherwise, cancel button or back key pushed
    	 */
    	public void onDialogClosed(final String tag, final Bundle params, final boolean done);
    }

    public interface OnDisMissListener {
    	public void onDisMiss();
    }

    /**
     * Global hooks fired for each UiDialog shown through show(FragmentManager, String) and each
     * close that goes through onCancel or onDone.
     */
    public interface OnGlobalShowDismissListener {
    	public void onGlobalDialogShow();
    	public void onGlobalDialogDismiss();
    }

    /**
     * Fallback receiver of the close result, resolved in onCreateDialog only when no
     * OnClosedListener is set; unlike OnClosedListener it also receives the layout id from the
     * view_id argument.
     */
    public interface Callback {
    	/**
    	 * onDialogClosed
    	 * @param viewId	resource id of view to be applied
    	 * @param tag	Opened tag
    	 * @param params	if exists, applied params
    	 * @param done If true, done button pushed. otherwise, cancel button or back key pushed
    	 */
    	public void onDialogClosed(final int viewId, final String tag, final Bundle params, final boolean done);
    }

	/**
	 * Consulted only by onDone; cancelling, the back key and outside taps that cancel never ask
	 * it.
	 */
	public interface IPreCloseConfirm
	{
		/**
		 * IPreCloseConfirm. call this method before closing the dialog.
		 *                   The dialog will close, if true is returned. Otherwise does nothing.
		 * @param dialog
		 * @return	true if dialog can be closed
		 */
		public boolean confermBeforeClose( final UiDialog dialog );
	}

	// ===============================================================================
	//

	private static ArrayList<String> mStackDialog = null;

	/**
	 * The first two keys are read from the saved state in onCreateDialog with false as the
	 * default; a false reconstruct flag makes a recreated dialog close itself at once.
	 */
	public static String Key_CancelDialogFlag = "canceldialogflag";
	public static String Key_ReconstructDialogFlag = "reconstructdialogflag";
	public static String Key_DialogVisibility = "dialogvisibility" ;
	public static String Key_OonoTag = "oonotag";
	/**
	 * Full-size layout for the handset background view added by addDialogBackground.
	 */
	private static final ViewGroup.LayoutParams BACKGROUND_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);


	/**
	 * Chosen in onCreateDialog from the controller, target fragment or activity, whichever
	 * implements Callback first, else a no-op.
	 */
	private Callback mCallback;
	/**
	 * Layout and title resources from the arguments; -1 means none, and setContentView builds no
	 * view while mViewId is negative.
	 */
	protected int mViewId = -1;
	protected int mTitleId = -1;
	/**
	 * Header button switches, overwritten from the arguments in onCreateDialog; done and cancel
	 * default to on.
	 */
	protected boolean mDone = true;
	protected boolean mCancel = true;
	/**
	 * mDealt marks that onCancel or onDone has run, so dismissAllowingStateLoss dismisses directly
	 * instead of cancelling again; mAbort makes that cancel use dismissAllowingStateLoss instead
	 * of dismiss. Both are reset in onCreateDialog.
	 */
	protected boolean mDealt = false;
	protected boolean mAbort = false;
	protected boolean mBack = false;
	protected boolean mClose = false;
	protected boolean mCloseLeft = false;
	/**
	 * Modal dialogs ignore touches outside the panel; a child copies its parent's value in
	 * hideParentDialog.
	 */
	protected boolean mModal = false;
	/**
	 * When true, a touch outside the panel counts as done instead of cancel.
	 */
	protected boolean mDoneOnTouchOutsize = false;
	protected boolean mBackgroundBlack = false;
	protected boolean mCentering = false;
	/**
	 * Together with mV4Checker, decides in onCreateDialog whether the saved-state close flags are
	 * applied; while it is false they are applied on every recreation.
	 */
	protected boolean mV4Compatible = false;
	protected UiDialog mParentDialog = null;
	/**
	 * False while hidden; saved across recreation and reapplied in onShow and onResume, and
	 * getCurrentDialog skips dialogs holding false.
	 */
	private boolean mVisibility = true;
	/**
	 * Whether showing this dialog hides the one below it in the stack.
	 */
	private boolean mParentHide = true;
	/**
	 * Scratch rectangles reused by the outside-touch check on each event.
	 */
	private Rect mViewRect = new Rect();
	private Rect mDialogRect  = new Rect();
	/**
	 * The Dialog built in onCreateDialog, kept so hide, show and the stack helpers can reach it
	 * even when getDialog returns null.
	 */
	private Dialog mOonoDialog = null;
	/**
	 * Tag this dialog was pushed under; it is saved with the state so a recreated fragment can
	 * re-enter the stack.
	 */
	private String mOonoTag = null;
	/**
	 * Set when a recreated dialog closes itself in onCreateDialog; dismissChildDialog then also
	 * calls onDismiss on it directly.
	 */
	private boolean mDestructDialog = false;
	private boolean mV4Checker = false;
	private Object mController = null;
	private OnClosedListener mListener = null;
	private OnDisMissListener mDisMissListener = null;
	/**
	 * State captured in onSaveInstanceState and handed once to a Dialog by
	 * restoreInstanceStateIfAvailable.
	 */
	Bundle mSavedData = null;
	/**
	 * Inflated layout; it is also the touch target for outside-tap detection.
	 */
	View mDlgView = null;
	/**
	 * Id of the view focused at onPause, refocused in onResume; -1 when nothing was focused.
	 */
	private int _resumeFocusViewId = -1;
	private IPreCloseConfirm mPreCloseConfirm = null;

	/**
	 * When true, every EditText under the layout is registered for IME actions during setup.
	 */
	private boolean mAutoDetectTextView = false;
	/**
	 * EditTexts whose GO or DONE action closes the dialog as done; the set is created on the first
	 * add and cleared in onDone.
	 */
	private HashSet<EditText> mTextViewsAwareIme = null;

	/**
	 * Get current dialog
	 * @return
	 */
	public static UiDialog getCurrentDialog() {
		if (mStackDialog == null || mStackDialog.size() == 0){
			return null;
		}
		// Tags are resolved only in the current activity's fragment manager, so a current activity
		// must exist.
		final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Walks from the top of the stack down and returns the first dialog still marked visible;
		// tags whose fragment is gone or is not a UiDialog are passed over. Example: stack [a, b]
		// with b hidden returns a.
		for (int i = mStackDialog.size() - 1; i >= 0; i--) {
			String tag = mStackDialog.get(i);
			Fragment target = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (target instanceof UiDialog) {
				UiDialog dialog = (UiDialog) target;
				if (dialog.getDialogVisibility()){
					return dialog;
				}
			}
		}
		return null;
	}

	/**
	 * Get the dialog stacked just below the given one
	 * @return
	 */
	public static UiDialog getParentDialog(final String thisTag) {
		if (mStackDialog == null || mStackDialog.size() <= 1) {
			return null;
		}
		final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Scans downward for thisTag and returns the fragment at the index below it. i stops at 1,
		// so the bottom dialog and an unknown tag yield null. Example: stack [a, b, c] with
		// thisTag c looks up b.
		for (int i = mStackDialog.size() - 1; i > 0; i--) {
			if (mStackDialog.get(i).equals(thisTag)) {
				Fragment target = activity.getSupportFragmentManager().findFragmentByTag(mStackDialog.get(i - 1));
				if (target instanceof UiDialog) {
					return (UiDialog) target;
				}
			}
		}
		return null;
	}

	public static boolean hasChildDialog(final String thisTag) {
		if (mStackDialog == null || mStackDialog.size() <= 1) {
			return false;
		}
		final int max = mStackDialog.size();
		// True only when the first occurrence of thisTag has any tag above it; for example [a, b]
		// gives true for a and false for b.
		for (int i=0; i<max; i++) {
			if (mStackDialog.get(i).equals(thisTag)) {
				if (i+1 < max ) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/*
	 *  Get dialog by tag
	 *
	 * @return
	 */
	public static UiDialog getDialog(final String thisTag) {
		// Unlike the other helpers this ignores the stack, so any tagged UiDialog in the current
		// activity is found.
		final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		Fragment target = activity.getSupportFragmentManager().findFragmentByTag(thisTag);
		if (target instanceof UiDialog) {
			return (UiDialog) target;
		}

		return null;
	}

	/**
	 * dismiss child dialog
	 * @param thisTag
	 */
	public static void dismissChildDialog(final String thisTag) {
		if (mStackDialog == null || mStackDialog.size() == 0){
			return;
		}
		// A tag not in the stack returns here, which also keeps the loop below from dismissing
		// every dialog.
		if ( mStackDialog.indexOf(thisTag) < 0 ) {
			return;
		}
		final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Pops and dismisses from the top down until thisTag is reached, leaving thisTag and
		// everything under it. Tags whose fragment is not a UiDialog stay in the list.
		for (int i = mStackDialog.size() - 1; i >= 0; i--) {
			String tag = mStackDialog.get(i);
			if (tag.equals(thisTag)){
				return;
			}
			Fragment target = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (target instanceof UiDialog) {
				UiDialog dialog = (UiDialog) target;
				mStackDialog.remove(tag);
				dialog.dismiss();

				// A dialog that closed itself during recreation gets its onDismiss run explicitly
				// with the Dialog it built.
				if (dialog.getDestructDialog()) {
					dialog.onDismiss(dialog.mOonoDialog);
				}
			}
		}
		return;
	}
	protected static void __dismissAllDialogs() {
		if (mStackDialog == null || mStackDialog.size() == 0) {
			return;
		}
		// Uses the lookup that tolerates a missing activity; with no current activity nothing is
		// dismissed and the stack is left as it is.
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(); 
		if ( activity != null ) {
			for (int i = mStackDialog.size() - 1; i >= 0; i--) {
				String tag = mStackDialog.get(i);
				Fragment target = activity.getSupportFragmentManager().findFragmentByTag(tag);
				if ( target instanceof UiDialog ) {
					UiDialog dialog = (UiDialog) target;
					mStackDialog.remove(tag);
					// This goes through the override below: a dialog not yet closed is cancelled,
					// so its listener or Callback receives done=false.
					dialog.dismissAllowingStateLoss();
				}
			}
			removeDialogBackground( activity );
		}
	}
	/**
	 * Dismisses the dialogs of the three named classes through their own static methods before
	 * clearing the shared stack.
	 */
	public static void dismissAllDialogs() {
		PDFImportOption.dismissAllDialogs();
		UiPasswordDialog.dismissAllDialogs();
		UiAlertDialog.dismissAllDialogs();
		__dismissAllDialogs();
	}

	/*
	 *  Hide all stacked dialogs
	 */
	public static void hideAllDialogs() {
		if (mStackDialog == null || mStackDialog.size() == 0){
			return;
		}
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// hide() marks each dialog invisible, so getCurrentDialog returns null afterwards until
		// one is shown again.
		for (int i = mStackDialog.size() - 1; i >= 0; i--) {
			String tag = mStackDialog.get(i);
			Fragment target = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (target != null && target instanceof UiDialog){
				UiDialog dialog = (UiDialog) target;
				dialog.hide();
			}
		}
		return;
	}

	/*
	 *  Hide all stacked dialogs except the top one, and show the top one
	 */
	public static void showTopDialog() {
		if (mStackDialog == null || mStackDialog.size() == 0){
			return;
		}
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Starts at size-2 to skip the top; with a single dialog the loop does nothing and only
		// the top is shown.
		for (int i = mStackDialog.size() - 2; i >= 0; i--) {
			String tag = mStackDialog.get(i);
			Fragment target = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (target != null && target instanceof UiDialog){
				UiDialog dialog = (UiDialog) target;
				dialog.hide();
			}
		}
		final String tag = mStackDialog.get(mStackDialog.size() - 1);
		final Fragment target = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (target != null && target instanceof UiDialog){
			final UiDialog dialog = (UiDialog) target;
			dialog.show();
		}
		return;
	}

	/**
	 * Does dialog exist?
	 * @return
	 */
	public static boolean Exists(){
		// Null when the stack is empty or every stacked dialog is hidden; with more than one tag
		// the result is true without further checks, and a single dialog counts only if its Dialog
		// is showing.
		UiDialog obj = getCurrentDialog();
		if ( obj == null ) {
			return false;
		}
		
		if ( 1 < mStackDialog.size() ) {
			// スタックダイアログがあるときは、とにかく存在
			return true;
		}
		
		Dialog dialog = obj.mOonoDialog;
		if (dialog == null){
			return false;
		}
		return dialog.isShowing();
	}

	/**
	 * setController
	 * @param controller	sub fragment
	 */
	public void setController(final Object controller)
	{
		// Read only in onCreateDialog, where it is checked first as a Callback, and only when no
		// OnClosedListener is set.
		mController = controller;
	}


	/**
	 * setOnClosedListener
	 * @param listener
	 */
	public void setOnClosedListener( OnClosedListener listener )
	{
		// When set, takes precedence over any Callback for both cancel and done; onCreateDialog
		// then leaves mCallback unresolved.
		mListener = listener;
	}

	/**
	 * getOnClosedListener.
	 * @return
	 */
	public OnClosedListener getOnClosedListener()
	{
		return mListener;
	}

	/**
	 * setOnDisMissListener
	 * @param listener
	 */
	public void setOnDisMissListener( OnDisMissListener listener )
	{
		// Called from onDismiss each time it runs, including the direct calls from onDone and
		// dismissChildDialog.
		mDisMissListener = listener;
	}

	/**
	 * setPreCloseConfirmListener. set a listener to confirm whether the dialog can be closed or not.
	 * @param listener
	 */
	public void setPreCloseConfirmListener( final IPreCloseConfirm listener )
	{
		mPreCloseConfirm = listener;
	}


	/** Show dialog. */
	@Override
	public void show( FragmentManager manager, String tag ) {
		// A tag already held by a UiDialog in this manager is ignored, so showing the same tag
		// twice adds nothing to the stack.
		final Fragment prev = manager.findFragmentByTag(tag);
		if ( prev != null && prev instanceof UiDialog ){
			return;
		}
		mOonoTag = tag;
		// Global show listeners run before the fragment transaction is committed.
		callOnGlobalShow();
		super.show( manager, tag );
		if ( mStackDialog == null ){
			mStackDialog = new ArrayList<String>();
		}
		// Pushed after super.show; hideParentDialog then finds the previous top as this tag's
		// parent.
		mStackDialog.add(tag);
		hideParentDialog();
		// Runs the pending add at once instead of leaving it for later.
		manager.executePendingTransactions();
	}


	public void safeShow( final String tag ) {
		safeShow( null, tag );
	}

	/**
	 * safe show.
	 * @param specificActivity	if null, use current activity
	 * @param tag
	 */
	public void safeShow( final Class specificActivity, final String tag ) {
		
		// Must be called on the UI thread; otherwise CmException is thrown before any activity is
		// looked up.
		if (CmTaskManager.getInstance().isUIThread() == false) {
			throw new CmException("UiDialog.safeShow must be called in UI Thread.");
		}
		
		UiCurrentActivityManager.getInstance().runWithActivity(specificActivity, new UiCurrentActivityManager.ICallWithActivity() {
			@Override
			public void run(FragmentActivity activity) {
				show(activity.getSupportFragmentManager(), tag);
			}
		});
	}



	/**
	 * onCreateDialog
	 */
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		// Retaining the instance keeps fields such as mListener and mController across
		// configuration changes.
		setRetainInstance(true);
		int flag = 0;
		// Reset on each creation so a recreated dialog can be closed again.
		mDealt = false;
		mAbort = false;
		// flag is 1 only on this instance's first onCreateDialog call; a retained instance created
		// again later sees 0.
		if ( mV4Checker == false ){
			 mV4Checker = true;
			flag = 1;
		}
		// On recreation the visibility and tag come back, and the tag is pushed again if the
		// static stack does not already hold it.
		if(savedInstanceState!=null){
			mVisibility = savedInstanceState.getBoolean(Key_DialogVisibility);
			mOonoTag = savedInstanceState.getString(Key_OonoTag);
			if ( mOonoTag != null ){
				if ( mStackDialog == null ){
					mStackDialog = new ArrayList<String>();
				}
				if ( mStackDialog.indexOf(mOonoTag) < 0 ) {
					mStackDialog.add(mOonoTag);
				}
			}
		}

		// True exactly when mListener is null. The Callback is looked up in order: controller,
		// target fragment, activity, then a no-op, so mCallback is non-null after this point
		// whenever no listener is set.
		if ( !( mListener instanceof OnClosedListener ) ) {
			if ( mController instanceof Callback ){
				mCallback = (Callback) mController;
			}
			else if ( getTargetFragment() != null && getTargetFragment() instanceof Callback ){
				mCallback = (Callback) getTargetFragment();
			}
			else if ( getActivity() instanceof Callback ) {
				mCallback = (Callback) getActivity();
			}
			else {
				mCallback = new Callback(){
					@Override
					public void onDialogClosed(int viewId, String tag, Bundle params, boolean done) {
						// empty
					}
				};
			}
		}

		// Built fresh on each creation with the UiDialogTheme style.
		mOonoDialog = new Dialog(getActivity(), R.style.UiDialogTheme);

		//アーギュメントを保存する
		Bundle argments = getArguments();
		// Missing keys keep the field defaults: no layout, no title, done and cancel on, back and
		// close buttons off.
		if ( argments != null ) {
			if ( argments.containsKey("view_id") == true) {
				mViewId = argments.getInt("view_id");
			}
			if ( argments.containsKey("title_id") == true) {
				mTitleId = argments.getInt("title_id");
			}
			if ( argments.containsKey("done_button") == true) {
				mDone = argments.getBoolean("done_button");
			}
			if ( argments.containsKey("cancel_button") == true) {
				mCancel = argments.getBoolean("cancel_button");
			}
			if ( argments.containsKey("back_button") == true) {
				mBack = argments.getBoolean("back_button");
			}
			if ( argments.containsKey("close_button") == true) {
				mClose = argments.getBoolean("close_button");
			}
			if ( argments.containsKey("close_left_button") == true) {
				mCloseLeft = argments.getBoolean("close_left_button");
			}
		}

		// Inflates and shows the layout now; it must follow argument parsing because it reads
		// mViewId and the button flags.
		setContentView(mOonoDialog);
		// Recreated dialogs close themselves unless the saved reconstruct flag is true; with
		// mV4Compatible set this happens only on this instance's first creation. The cancel flag
		// chooses between onCancel, which also reports done=false, and a plain dismiss, and
		// onDismiss then runs in both cases.
		if((savedInstanceState!=null) && ((mV4Compatible==false) || (flag != 0))){
			boolean _flag;
			_flag = savedInstanceState.getBoolean(Key_CancelDialogFlag, false);
			boolean reconstuctFlag = savedInstanceState.getBoolean(Key_ReconstructDialogFlag, false);
			if(false==reconstuctFlag){
				mDestructDialog = true;
				if(_flag==true){
					onCancel(mOonoDialog);
				}
				else{
					dismiss();
				}
				onDismiss(mOonoDialog);
				// On handsets the shared background view is removed as well.
				if(false == CmUtils.isTabletSize(getActivity())){
					removeDialogBackground();
				}
			}
		}
		return mOonoDialog;
	}


	/**
	 * onSaveInstanceState
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the bundle the superclass stored under this key so restoreInstanceStateIfAvailable
		// can apply it later.
		mSavedData = outState.getBundle("android:savedDialogState");
		outState.putBoolean(Key_DialogVisibility, mVisibility);
		outState.putString(Key_OonoTag, mOonoTag);
	}

	/**
	 * Applies the saved state once and clears it, returning true; later calls return false until
	 * the next save.
	 */
	protected boolean restoreInstanceStateIfAvailable(Dialog dlg) {
		if ( mSavedData != null ) {
			dlg.onRestoreInstanceState( mSavedData );
			mSavedData = null;
			return true;
		}
		return false;
	}

	/**
	 * onCancel. cancel button event handler
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The back key and other cancels of the Dialog are routed into onCancel(View), so they
		// report done=false like the Cancel button.
		onCancel(getView());
	}

	/**
	 * Inflates mViewId, sets up the header buttons, background and outside-touch handling,
	 * registers IME listeners, then shows dlg and sets the view as its content; it does nothing
	 * when no layout id was given.
	 */
	private void setContentView(final Dialog dlg)
	{
		if ( mViewId < 0 ){
			return;
		}

		ViewGroup parent = null;
		View view = getActivity().getLayoutInflater().inflate(mViewId, parent);

		if (mTitleId != -1) {
			TextView title = (TextView) view.findViewById(R.id.dlg_title);
			if (title != null) {
				title.setText(mTitleId);
			}
		}

		UiButtonHeader left_button = (UiButtonHeader) view.findViewById(R.id.dlg_left_button);
		if (left_button != null) {
			// Left button: hidden when cancel, back and close-left are all off; otherwise the
			// first enabled option among cancel, back and close-left sets its label, and every
			// variant cancels.
			if (mCancel == false && mBack == false && mCloseLeft == false) {
				left_button.setVisibility(View.INVISIBLE);
			}
			else {
				if (mCancel == true) {
					left_button.setTitle(R.string.Button_Cancel_J);
					left_button.setImageResource(R.drawable.control_button_header_blue);
				}
				else if (mBack == true) {
					left_button.setTitle(R.string.Button_Back_J);
					left_button.setImageResource(R.drawable.control_button_header_blue);
				}
				else if (mCloseLeft == true) {
					left_button.setTitle(R.string.Button_Close_J);
					left_button.setImageResource(R.drawable.control_button_header_blue);
				}
				left_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UiDialog.this.onCancel(view);
					}
				});
			}
		}

		UiButtonHeader right_button = (UiButtonHeader) view.findViewById(R.id.dlg_right_button);
		if (right_button != null) {
			// Right button: done takes priority over close; done calls onDone, while close
			// cancels.
			if (mDone == false && mClose == false) {
				right_button.setVisibility(View.INVISIBLE);
			}
			else {
				if (mDone == true) {
					right_button.setTitle(R.string.Button_Done_J);
					right_button.setImageResource(R.drawable.control_button_header_purple);
					right_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UiDialog.this.onDone(view);
						}
					});
				}
				else {
					right_button.setTitle(R.string.Button_Close_J);
					right_button.setImageResource(R.drawable.control_button_header_blue);
					right_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UiDialog.this.onCancel(view);
						}
					});
				}
			}
		}

		// Tablets tint the dialog window either half-transparent black (alpha 127 of 255) or fully
		// clear, and may center the panel; handsets instead add the full-screen background view to
		// the activity.
		if(CmUtils.isTabletSize(getActivity())) {
			ColorDrawable background = null;
			if(getBackgroundBlack()){
				background = new ColorDrawable( Color.argb(127, 0, 0, 0) );
			}
			else{
				background = new ColorDrawable( Color.argb(0, 0, 0, 0) );
			}
			dlg.getWindow().setBackgroundDrawable(background);
			if(getCentering()){
				LinearLayout dialog_layout = (LinearLayout) view.findViewById(R.id.control_dialog);
				if(dialog_layout != null){
					// The panel with id control_dialog gets wrap-content RelativeLayout params
					// centered in its parent.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
					params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
					dialog_layout.setLayoutParams(params);
				}
			}
		}
		else{
			addDialogBackground();
		}
		// A dialog restored as hidden is hidden again as soon as it shows.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if(mVisibility == false){
					if(mOonoDialog == null){
						mOonoDialog = getDialog();
					}
					if(mOonoDialog != null){
						mOonoDialog.hide();
					}
				}
			}
		});

		mDlgView = view;
		// Outside-tap detection: the touch point is local to mDlgView, so adding its global rect
		// offset converts it to screen coordinates before testing against the panel's rect.
		// Example: a touch at (10, 20) in a view whose global rect starts at (0, 50) tests (10,
		// 70).
		mDlgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getModal()==false){
					int x = (int) event.getX();
					int y = (int) event.getY();
					View dlg_panel = mDlgView.findViewById(R.id.control_dialog);
					if(dlg_panel != null)
					{
						dlg_panel.getGlobalVisibleRect(mDialogRect);
						mDlgView.getGlobalVisibleRect(mViewRect);
						int _left = x + mViewRect.left;
						int _top = y + mViewRect.top;
						// Any event action counts, so a touch-down outside the panel already
						// closes the dialog, as done or cancel depending on mDoneOnTouchOutsize.
						if(mDialogRect.contains(_left, _top) == false){
							boolean _done = getDoneOnTouchOutsize();
							if(_done == true){
								onDone(getView());
							}
							else{
								onCancel(getView());
							}
						}
					}
				}
				// not consume this event
				return false;
			}
		});

		// Must run after mDlgView is set, because auto-detection walks it.
		detectTextViewAndSetActionListener();

		// The Dialog is shown before its content view is set.
		dlg.show();
		dlg.setContentView(view);
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		super.onPause();

		// inputViewのフォーカスが残っているので記憶する.
		_resumeFocusViewId = -1;
		Dialog dlg = getDialog();
		if (dlg != null) {
			View currentFocus = dlg.getCurrentFocus();
			if ( currentFocus != null ) {
				_resumeFocusViewId = currentFocus.getId();
			}
		}
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		// DialogFragment shows its Dialog in onStart, so a dialog marked hidden is hidden again
		// here; a visible one gets back the focus saved in onPause.
		if(mVisibility == false){
			if(mOonoDialog == null){
				mOonoDialog = getDialog();
			}
			if(mOonoDialog != null){
				mOonoDialog.hide();
			}
		}
		else {
			// pauseしたときの状態に戻す.
			if ( -1 != _resumeFocusViewId ) {
				Dialog dlg = getDialog();
				if ( dlg != null ) {
					View editText = dlg.findViewById( _resumeFocusViewId );
					if ( editText != null ) {
						editText.requestFocus();
					}
				}
			}
		}
	}

	/**
	 * onCancel
	 * @param view
	 */
	public void onCancel(View view)
	{
		// Marks the close as handled first, so the dismissAllowingStateLoss override goes straight
		// to the superclass instead of re-entering onCancel.
		mDealt = true;
		if(mAbort)
		{
			dismissAllowingStateLoss();
		}
		else
		{
			dismiss();
		}
		// params is the nested Bundle under the params argument key, or null.
		Bundle params = null;
		Bundle argments = getArguments();
		if ( argments != null ) {
			params = argments.getBundle("params");
		}
		// Falls back to the fragment tag when no tag was recorded by show or restored from saved
		// state. Only one receiver is notified: the listener if set, otherwise the Callback.
		if(mOonoTag==null){
			mOonoTag = getTag();
		}
		//
		if ( mListener != null ) {
			mListener.onDialogClosed(mOonoTag, params, false);
		}
		else if ( mCallback != null ) {
			mCallback.onDialogClosed(mViewId, mOonoTag, params, false);
		}
		// Global dismiss listeners run after the result has been delivered.
		callOnGlobalDismiss();
	}

	/** 終了 */
	public void onDone(View view)
	{
		// A confirm listener that returns false leaves the dialog open with no state changed.
		if ( mPreCloseConfirm != null && !mPreCloseConfirm.confermBeforeClose(this) ) {
			// don't close dialog
			return;
		}

		// disable editorAction event.
		clearImeActionListener();

		// onDone does not call dismiss; it calls onDismiss on the Dialog directly, which also runs
		// the superclass onDismiss and sets mVisibility false. The IME listeners are removed just
		// before this so a further GO or DONE cannot call onDone again.
		mDealt = true;
		Dialog dlg = getDialog();
		if(dlg!=null){
			onDismiss(dlg);
		}
		Bundle params = null;
		Bundle argments = getArguments();
		if ( argments != null ) {
			params = argments.getBundle("params");
		}
		if(mOonoTag==null){
			mOonoTag = getTag();
		}
		// Like onCancel, this notifies mListener, or else the Callback resolved in onCreateDialog.
		if ( mListener != null ) {
			mListener.onDialogClosed(mOonoTag, params, true);
		}
		else if ( mCallback != null ) {
			mCallback.onDialogClosed(mViewId, mOonoTag, params, true);
		}
		callOnGlobalDismiss();
	}


	/**
	 * onDismiss. call when the dialog is dismissed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Any dismissal marks the dialog invisible, so getCurrentDialog skips it.
		mVisibility = false;
		if(mDisMissListener!=null){
			mDisMissListener.onDisMiss();
		}
	}

	/**
	 * If the dialog hasn't been closed yet, cancels it instead of dismissing directly.
	 */
	@Override
	public void dismissAllowingStateLoss() {
		// Example: __dismissAllDialogs on an open dialog sets mAbort, onCancel reports done=false
		// and calls this method again, and because mDealt is now true the superclass dismissal
		// runs.
		if (!mDealt)
		{
			mAbort = true;
			onCancel(getView());
		}
		else
		{
			super.dismissAllowingStateLoss();
		}
	}


	/**
	 * Clears the dismiss message of a retained dialog before its view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		// getRetainInstance is true for any instance that went through onCreateDialog.
		if ( getDialog() != null && getRetainInstance() ) {
			getDialog().setDismissMessage( null );
		}
		super.onDestroyView();
	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if ( mStackDialog != null ) {
			// The order matters: the parent is shown and any children dismissed while this tag is
			// still in the stack, because both look it up there, and only then is the tag removed.
			// With no parent, showParentDialog removes the handset background instead.
			if ( mStackDialog.indexOf(mOonoTag) >= 0 ) {
				showParentDialog();
				dismissChildDialog(mOonoTag);
				mStackDialog.remove(mOonoTag);
			}
		}
	}

	/**
	 * setModal. whether or not this dialog is modal.
	 *            if modal, this dialog can't be closed by tapping outer of this dialog.
	 * @param modal
	 */
	public void setModal( boolean modal ) {
		mModal = modal;
	}
	/**
	 * getModal.
	 * @return
	 */
	private boolean getModal() {
		return mModal;
	}

	/**
	 * setDoneOnTouchOutsize.
	 * @param done
	 */
	public void setDoneOnTouchOutsize( boolean done ) {
		mDoneOnTouchOutsize = done;
	}
	/**
	 * getDoneOnTouchOutsize.
	 * @return
	 */
	private boolean getDoneOnTouchOutsize() {
		return mDoneOnTouchOutsize;
	}

	/**
	 * setBackgroundBlack.
	 */
	public void setBackgroundBlack( boolean black ){
		mBackgroundBlack = black;
	}
	/**
	 * getBackgroundBlack
	 * @return
	 */
	private boolean getBackgroundBlack(){
		return mBackgroundBlack;
	}

	/**
	 * centering dialog
	 */
	public void setCentering( boolean centering ){
		mCentering = centering;
	}
	private boolean getCentering(){
		return mCentering;
	}

	/**
	 * 親ダイアログを隠すか否か.
	 * @param hide
	 */
	public void setHideParentDialog( boolean hide ){
		mParentHide = hide;
	}
	/**
	 * setDialogVisibility
	 */
	protected void setDialogVisibility ( boolean visible ){
		mVisibility = visible;
	}
	/**
	 * getDialogVisibility
	 */
	protected boolean getDialogVisibility (){
		return mVisibility;
	}
	private boolean getDestructDialog(){
		return mDestructDialog;
	}
	/**
	 * getDialogSafety
	 * @return Dialog
	 */
	public Dialog getDialogSafety(){
		Dialog dlg = getDialog();
		if(dlg==null){
			return mOonoDialog;
		}
		return dlg;
	}
	public void hide(){
		if(mOonoDialog==null){
			mOonoDialog = getDialog();
		}
		if(mOonoDialog != null){
			setDialogVisibility(false);
			mOonoDialog.hide();
		}
	}
	public void show(){
		if(mOonoDialog==null){
			mOonoDialog = getDialog();
		}
		if(mOonoDialog != null){
			setDialogVisibility(true);
			mOonoDialog.show();
		}
	}

	/**
	 * hideParentDialog
	 */
	private void hideParentDialog(){
		if(mOonoTag==null){
			mOonoTag = getTag();
		}
		// Called from show right after the push, so the parent is the previous top. The child
		// takes the parent's modal setting even when mParentHide is false.
		mParentDialog = this.getParentDialog(mOonoTag);
		if(mParentDialog!=null){
			if(mParentHide){
				mParentDialog.setDialogVisibility(false);
				Dialog parent_dialog = mParentDialog.mOonoDialog;
				if(parent_dialog!=null){
					parent_dialog.hide();
				}
			}
			this.setModal(mParentDialog.getModal());
		}
	}

	/**
	 * showParentDialog
	 */
	private void showParentDialog(){
		if(mOonoTag==null){
			mOonoTag = getTag();
		}
		mParentDialog = this.getParentDialog(mOonoTag);
		if(mParentDialog!=null){
			// The parent is marked visible even when mParentHide is false, in which case it was
			// never hidden.
			mParentDialog.setDialogVisibility(true);
			if(mParentHide){
				Dialog parent_dialog = mParentDialog.mOonoDialog;
				if(parent_dialog!=null){
					parent_dialog.show();
				}
			}
		}else{
			removeDialogBackground();
		}
	}

	private void addDialogBackground(){
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		final ViewGroup root = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
		if (root != null ) {
			FrameLayout background = (FrameLayout) root.findViewById(R.id.dialog_background_for_handset);
			// Only one background view exists per content root, so a second dialog reuses it;
			// because it is clickable, it takes touches meant for the activity underneath.
			if ( background == null ) {
				background = new FrameLayout(activity);
				background.setId(R.id.dialog_background_for_handset);
				background.setBackgroundColor(getResources().getColor(R.color.dialog_background));
				background.setClickable( true );
				root.addView( background, BACKGROUND_PARAMS );
			}
		}
	}

	private void removeDialogBackground(){
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		removeDialogBackground( activity );
	}

	private static void removeDialogBackground( FragmentActivity activity ){
		final ViewGroup root = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
		if (root != null ) {
			FrameLayout background = (FrameLayout) root.findViewById(R.id.dialog_background_for_handset);
			if ( background != null ) {
				root.removeView(background);
			}
		}
	}


	/**
	 * disableAutoDetectTextViewMode
	 */
	protected void disableAutoDetectTextViewMode(){
		mAutoDetectTextView = false;
	}

	/**
	 * enableAutoDetectTextViewMode
	 */
	protected void enableAutoDetectTextViewMode(){
		mAutoDetectTextView = true;
	}

	/**
	 * set TextView(ChildClass of TextView) aware ime action.
	 * @param text
	 */
	protected void addTextViewAwareIme( EditText text ) {
		// The HashSet keeps each EditText once, so a field that is both auto-detected and added by
		// hand is registered a single time.
		if ( mTextViewsAwareIme == null ) {
			mTextViewsAwareIme = new HashSet<EditText>();
		}
		mTextViewsAwareIme.add(text);
	}

	/**
	 * detectTextView and set
	 */
	private void detectTextViewAndSetActionListener() {
		// Detected fields are added to mTextViewsAwareIme, so auto-detected and manually added
		// fields share one set.
		if ( mAutoDetectTextView ) {
			detectTextView(mDlgView);
		}
		if ( mTextViewsAwareIme != null ) {
			Iterator<EditText> iter = mTextViewsAwareIme.iterator();
			while( iter.hasNext() ) {
				EditText text = iter.next();
				text.setOnEditorActionListener(this);
			}
		}
	}

	private void clearImeActionListener() {
		if ( mTextViewsAwareIme != null ) {
			Iterator<EditText> iter = mTextViewsAwareIme.iterator();
			while( iter.hasNext() ) {
				EditText text = iter.next();
				text.setOnEditorActionListener(null);
			}

			// After clearing, a later setContentView registers only the fields found by
			// auto-detection; manually added ones must be added again.
			mTextViewsAwareIme.clear();
		}
	}



	private void detectTextView( View view ) {
		// Recursive walk that visits a ViewGroup's children and registers each EditText; since
		// EditText is not a ViewGroup, the order of the two branches does not matter.
		if ( view instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup) view;
			int childCount = group.getChildCount();
			for( int i=0; i < childCount; ++i ) {
				detectTextView(group.getChildAt(i));
			}
		}
		else if ( view instanceof EditText ) {
			addTextViewAwareIme((EditText)view);
		}

	}

	/**
	 * {@see TextView.OnEditorActionListener}
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true, consuming the action, only when it closes the dialog; any other action is
        // left to the default handling.
        if ( isImeActionAcceptable(actionId) ) {
        	onDone(v);
        	return true;
        }
        return false;
	}

	/**
	 * Override this method if you want to change IME action event to be accepted.
	 * {@link EditorInfo#IME_ACTION_UNSPECIFIED} is not accepted by default.
	 * @param actionId
	 * @return
	 */
	protected boolean isImeActionAcceptable(int actionId) {
        // Example: IME_ACTION_NEXT returns false, so it is left to the default handling instead of
        // closing the dialog.
        return actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE;
	}


	/**
	 * addRightButton.
	 * @param button
	 */
	public void addRightButton(View button){
		// Requires the Dialog from onCreateDialog and a layout that contains dlg_right_button_base
		// as a FrameLayout.
		FrameLayout parent = (FrameLayout) mOonoDialog.findViewById(R.id.dlg_right_button_base);
		parent.addView(button);
	}
}
