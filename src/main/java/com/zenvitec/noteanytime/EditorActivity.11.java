package com.zenvitec.noteanytime;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.ns.ui.NsCollaboModeBar;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CommandFloater;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ZoomBar;
import com.zenvitec.ui.flexible.FxManager;
import java.util.HashMap;

public final class EditorActivity extends AppCompatActivity
	implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor,
			   HistoryBarDriver.OnHistoryBarHeightChangeListener {

	boolean _actionBarShown = true;

	NtEditorWindowController _editorWindow;
	NtSearchTextBar _searchTextBar;

	ScDeadlineInfoView _deadlineInfoView;

	CustomHoverSelectorView _hover = null;

	DetailWindow _detailWindow;

	FxManager _fxmanager;


    @Override
	public View getShowDetailWindowButton() {
		return findViewById(R.id.editor_bottombar_dwindow);
	}

	void openDetailWindow() {
		// ロック中は何もしない
		if (CmTaskManager.getInstance().isBusy()) return;

		// On first open the fragment is added and then shown through showFragment, so the add is
		// committed before the show.
		if (getDetailWindow() == null) {
			FragmentManager fm = getSupportFragmentManager();
			_detailWindow = new DetailWindow();
			fm.beginTransaction().add(R.id.gadget_layer, _detailWindow, "DetailWindow").commit();
		}

		// hide the page list and jump list while the detail window is shown
		if (getPageListViewStatus() == 0) {
			setPageListViewStatus(4);
		}
		if (getJumpListViewStatus() == 0) {
			setJumpListViewStatus(4);
		}

		NtNoteController ncon = getMainSheet();
		if (ncon != null) ncon.setDetailWindowMode(true);

		showFragment(_detailWindow);
		// Condition 16 belongs to the detail window; condition 2, set in hideEditorBars and
		// showEditorBars, belongs to the editor bars.
		setScrollButtonsCondition(16, true);
	}

	@Override
	public void closeDetailWindow() {
		// Returns early when the fragment is not attached to an activity.
		if (getDetailWindow() == null || _detailWindow.getActivity() == null) return;
		
		NtNoteController ncon = getMainSheet();
		if (ncon != null) ncon.setDetailWindowMode(false);
		
		hideFragment(_detailWindow);
		setScrollButtonsCondition(16, false);
	}

	public boolean isDetailWindowOpen() {
		if (getDetailWindow() == null) return false;
		if (_detailWindow.isHidden() == true) return false;
		return true;
	}

	@Override
	public void refreshDetailWindow() {
		if (getDetailWindow() != null) {
			_detailWindow.refresh();
		}
	}

	/**
	 * Discards the detail window unless the main sheet is in detail-window mode; with no main
	 * sheet the window is discarded too.
	 */
	private void reflectDetailWindowMode() {
		NtNoteController ncon = getMainSheet();
		if (ncon != null && ncon.isDetailWindowMode() == true) {
			return;
		}

		if (getDetailWindow() != null) {
			goneFragment(_detailWindow);
			// Clearing the field makes the next openDetailWindow create a fresh fragment.
			_detailWindow = null;
		}
	}

	public boolean isUserViewOpen() {
	    return (getSupportFragmentManager().findFragmentByTag("UserView") != null);
	}
	
	// collabo mode
	private NsCollaboModeViewBase mCollaboModeBar = null;
	private NsCollaboModeViewBase.ICollaboModeBarWidthChanged mCollaboModeBarWidthChanged = null;
	
	@Override
	public NsCollaboModeViewBase getCollaboModeBar() {
		// Caches the fragment found by tag; the cast depends on tablet size, so a fragment of the
		// other type under this tag throws ClassCastException. checkCollaboModeBar removes such a
		// leftover.
		if (mCollaboModeBar == null) {
			if (CmUtils.isTabletSize(this)) {
				mCollaboModeBar = (NsCollaboModeBar)getSupportFragmentManager().findFragmentByTag("CollaboModeBar");
			} else {
				mCollaboModeBar = (NsCollaboModeDialog)getSupportFragmentManager().findFragmentByTag("CollaboModeBar");
			}
		}
	    return mCollaboModeBar;
	}

	@Override
	public void openCollaboModeBar() {
		if (getCollaboModeBar() == null) {
			// Open CollaboModeBar
			if (CmUtils.isTabletSize(this)) {
				mCollaboModeBar = new NsCollaboModeBar();
				getSupportFragmentManager().beginTransaction().add(R.id.collabobar_layer, mCollaboModeBar, "CollaboModeBar").commit();
				setCollaboModeBarListeners(); 
			} else {
				mCollaboModeBar = new NsCollaboModeDialog();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// The fragment is added through a second, separate transaction; the hide below is
				// committed in another transaction after it. Changing this order changes whether
				// the dialog starts hidden.
				getSupportFragmentManager().beginTransaction().add(R.id.collabo_mode_dialog_layer, mCollaboModeBar, "CollaboModeBar").commit();
				transaction.hide(mCollaboModeBar);
				transaction.commit();
			}
		}
		
		// Only the tablet bar is shown here; the phone dialog stays hidden after opening.
		if (CmUtils.isTabletSize(this)) {
			showFragment(mCollaboModeBar);
			mCollaboModeBar.show();
		}
	}

	/**
	 * Removes a collabo bar left from the other form factor (a dialog on a tablet, a bar on a
	 * phone), with executePendingTransactions so the removal is done before returning. Returns
	 * false when it removed one, true otherwise.
	 */
	public boolean checkCollaboModeBar() {
	    FragmentManager fm = getSupportFragmentManager();
	    NsCollaboModeViewBase collaboModeBar = (NsCollaboModeViewBase)fm.findFragmentByTag("CollaboModeBar");
	    if(collaboModeBar != null){
	    	FragmentTransaction ft = fm.beginTransaction();
	    	boolean isTablet = CmUtils.isTabletSize(this);
	    	boolean removeFlg = false;

	    	// タブレットの時
	    	if(isTablet){
	    		// dialogだった時はremove
	    		if(collaboModeBar instanceof NsCollaboModeDialog){
	    			removeFlg = true;
	    		}
	    		// スマホの時
	    	}else{
	    		// collabomodeBarだった時はremove
	    		if(collaboModeBar instanceof NsCollaboModeBar){
	    			removeFlg = true;
	    		}
	    	}
	    	if(removeFlg){
	    		ft.remove(collaboModeBar).commit();
	    		fm.executePendingTransactions();
	    		return false;
	    	}
	    }
	    return true;
	}
	
	/**
	 * Example: a bar width of 100 px makes the detail button's right margin dipToPx(20) + 100, and
	 * shifts the main view and right hit area left by 100.
	 */
	private void onCollaboModeBarWidthChanged(int width) {
		// Set detail window button margin
		View detailbtn = findViewById(R.id.editor_bottombar_dwindow);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)detailbtn.getLayoutParams();
		int rightMargin = (int)CmUtils.dipToPx(20) + width;
		// Skips the relayout when the margin has not changed.
		if (rightMargin != lp.rightMargin) {
			lp.rightMargin = rightMargin;
			detailbtn.setLayoutParams(lp);
			detailbtn.requestLayout();	
		}
		// set hover
		if (_hover != null) {
			_hover.collaboModeBarWidthChanged(width);
		}
		// set main view
		View main = findViewById(R.id.main);
		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)main.getLayoutParams();
		// main is dereferenced before its null check, so a missing view fails here.
		if (frameLayoutParams != null) frameLayoutParams.rightMargin = width;
		if (main != null) main.requestLayout();
		// set right_hitarea
		ImageView hitArea = (ImageView) findViewById(R.id.right_hitarea);
		if (hitArea != null) {
			FrameLayout.LayoutParams hitareaFrameLayoutParams = (FrameLayout.LayoutParams)hitArea.getLayoutParams();
			if (hitareaFrameLayoutParams != null) {
				hitareaFrameLayoutParams.rightMargin = width;
				hitArea.requestLayout();
			}
		}

		// set collabo mode margin
		if (_hover != null) {
			_hover.updatePaddingRight(width);	
		}
	}
	
	/**
	 * Registers the width listener once, and only on tablets; the null check on the listener stops
	 * a second registration.
	 */
	private void setCollaboModeBarListeners() {
		if (CmUtils.isTabletSize(this)) {
			if (getCollaboModeBar() != null && mCollaboModeBarWidthChanged == null) {
				mCollaboModeBarWidthChanged = new NsCollaboModeViewBase.ICollaboModeBarWidthChanged() {
					@Override
					public void onWidthChanged(int width) {
						onCollaboModeBarWidthChanged(width);
					}
				};
				mCollaboModeBar.addStateChangedListener(mCollaboModeBarWidthChanged);
			}
		}
	}

	/**
	 * Assumes mCollaboModeBar is still set whenever a listener is registered.
	 */
	private void removeCollaboModeBarListeners() {
		if (CmUtils.isTabletSize(this)) {
			if (mCollaboModeBarWidthChanged != null) {
				mCollaboModeBar.removeStateChangedListener(mCollaboModeBarWidthChanged);
				mCollaboModeBarWidthChanged = null;
			}
		}
	}
	
	@Override
	public void closeCollaboModeBar() {
		if (getCollaboModeBar() == null || mCollaboModeBar.getActivity() == null) return;
		
		if (CmUtils.isTabletSize(this)) {
			mCollaboModeBar.hide();
			hideFragment(mCollaboModeBar);
		} 
	}
	
	/**
	 * The button is shown only when the bars are shown, the detail window is closed, the command
	 * is enabled (or no command manager exists), and the user default is true; it defaults to
	 * false. Otherwise it is INVISIBLE, so it keeps its layout space.
	 */
	private void updateDetailAndViewModeButton(boolean isShowBars) {
		NtCommandManager commandManager = null;
		if (_editorWindow != null) commandManager = _editorWindow.getCommandManager();
		
		boolean visible =   isShowBars
						  && !isDetailWindowOpen()
						  && (commandManager == null || commandManager.isCommandEnabled(NtCommand.CMD_DETAIL_WINDOW))
						  && NtUserDefaults.getInstance().getBoolValue("MMJDetailWindowButtonVisible", false);
		
		View button = findViewById(R.id.editor_bottombar_dwindow);
		if (button != null) button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void updateDetailAndViewModeButton() {
		updateDetailAndViewModeButton(isShowEditorBars());
	}
	
	@Override
	public boolean containsInEditorBars(PointF point) {
		FragmentManager fm = getSupportFragmentManager();
		// The hit test uses the action bar's own bounds, after the point is mapped into its
		// coordinates.
		ActionBar actionBar = fm != null ? (ActionBar)fm.findFragmentById(R.id.actionbar) : null;
		if (actionBar != null && actionBar.isVisible()) {
			RectF rect = new RectF(0, 0, actionBar.getView().getWidth(), actionBar.getView().getHeight());
			point = CmUtils.transformPoint(point, null, actionBar.getView());
			if (rect.contains(point.x, point.y)) return true;
		}
		
		return false;
	}
	
	@Override
	public boolean containsInCollaboModeBar(PointF point) {
		NsCollaboModeViewBase collaboModeBar = getCollaboModeBar();
		if (collaboModeBar != null && collaboModeBar.isVisible()) {
			RectF rect = new RectF(0, 0, collaboModeBar.getView().getWidth(), collaboModeBar.getView().getHeight());
			point = CmUtils.transformPoint(point, null, collaboModeBar.getView());
			if (rect.contains(point.x, point.y)) return true;
		}
		
		return false;
	}

	@Override
	public boolean isShowEditorBars() {
		return _actionBarShown;
	}

	/**
	 * The editing area is pulled up 5 px under the top bar; for example, height 60 gives topMargin
	 * 55, and 0 gives -5.
	 */
	private void adjustEditingArea(int topAppBarHeight) {
		ViewGroup editingAreaRoot = (ViewGroup)findViewById(R.id.editing_area_root);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)editingAreaRoot.getLayoutParams();
		lp.topMargin = topAppBarHeight - 5;
		editingAreaRoot.requestLayout();
		DetailWindow detailWindow = getDetailWindow();
		if (detailWindow != null && !detailWindow.isHidden()) detailWindow.updateMarginHandlePosition();
	}

	@Override
	public void hideEditorBars() {
		View v = findViewById(R.id.editing_area_root);
		// Returns early when the editing area is GONE, so the bars are left as they are.
		if (v != null && v.getVisibility() == View.GONE) return;
		
		adjustEditingArea(0);

		setScrollButtonsCondition(2, false);
		NtNoteController noteController = getMainSheet();
		boolean isTextMode = (noteController != null && noteController.getNoteMode() == NtNoteController.NoteMode.TEXT);
		// Text mode keeps the status bar visible.
		if (!isTextMode) {  // text mode does not hide the status bar
			hideStatusBar();
		}
		_hover.showShowBarBtn();
		hideFragment((ActionBar)getSupportFragmentManager().findFragmentById(R.id.actionbar));
		_actionBarShown = false;

		setVisiblePageListTab(false);
		updateDetailAndViewModeButton(false);
		
		_searchTextBar.updatePosition(false, 0);
		
		NsCollaboModeViewBase collaboModeBar = mCollaboModeBar;
		if(collaboModeBar != null){
			collaboModeBar.hide();
		}
		updatePersonalModeInfoPosition();
		updateEditLayerInfoPosition();
		updateScoreInfoViewPosition();
		updateOfflineEditModeInfoPosition();
		
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}

	@Override
	public void showEditorBars() {
		setScrollButtonsCondition(2, true);
		showStatusBar();
		_hover.hideShowBarBtn();
		showFragment((ActionBar)getSupportFragmentManager().findFragmentById(R.id.actionbar));
		_actionBarShown = true;

		// The height is read after the action bar is shown, but the editing area is adjusted at
		// the end, once the other bars have been updated.
		int actionBarHeight = getTopAppBarHeight();

		setVisiblePageListTab(true);
		updateDetailAndViewModeButton(true);
		
		_searchTextBar.updatePosition(true, 0);
		
		NsCollaboModeViewBase collaboModeBar = mCollaboModeBar;
		if(collaboModeBar != null){
			collaboModeBar.show();
		}

		adjustEditingArea(actionBarHeight);
		
		updatePersonalModeInfoPosition();
		updateEditLayerInfoPosition();
		updateScoreInfoViewPosition();
		updateOfflineEditModeInfoPosition();
		
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}

	private void onTopAppBarHeightChanged(ActionBar.StatusChangedEventArg e) {
		updateSearchTextBarPosition();

		int actionBarHeight = e.getHeight();

		getPlaylist();
		editLayerInfoResetMargin();
		personalModeInfoResetMargin();
		updateScoreInfoViewPosition();
		offlineEditModeInfoResetMargin();
		
		_fxmanager.updateHintHelp();
		adjustEditingArea(actionBarHeight);
	}	
	
	private Runnable _historyBarHeightChangedRunnable;
	@Override
	public void onHistoryBarHeightChanged() {
		// The runnable is created once and reused, so repeated height changes post the same work
		// to the UI thread.
		if (_historyBarHeightChangedRunnable == null) {
			_historyBarHeightChangedRunnable = new Runnable() {
				@Override
				public void run() {
					// Margins are adjusted only while the action bar is shown; the search bar
					// position is updated in both cases.
					if (_actionBarShown) {
						ActionBar actionBar = (ActionBar)getSupportFragmentManager().findFragmentById(R.id.actionbar);
						View actionBarView = actionBar != null ? actionBar.getView() : null;
						if (actionBarView != null) {
							int topAppBarHeight = actionBarView.getHeight();
							adjustEditingArea(topAppBarHeight);
							editLayerInfoResetMargin();
							personalModeInfoResetMargin();
							updateScoreInfoViewPosition();
							offlineEditModeInfoResetMargin();
						}
						_fxmanager.updateHintHelp();
					}
					updateSearchTextBarPosition();
                }
			};
		}

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(_historyBarHeightChangedRunnable, 0);
	}

	@Override
	public void hideBottomBar() {
		hideFragment(getSupportFragmentManager().findFragmentById(R.id.bottombar));
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}
	@Override
	public void showBottomBar() {
		showFragment(getSupportFragmentManager().findFragmentById(R.id.bottombar));
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}

	public void hideZoomBar() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("ZoomBar");
		if(f != null) {
			hideFragment(f);
		}
		return;
	}
	
	public ZoomBar createZoomBar() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("ZoomBar");
		ZoomBar zoomBar = (ZoomBar)f;
		// The zoom bar is created hidden, so it appears only through a later show. Removal is by
		// tag, and the same applies to the command floater.
		if(f == null) {
			zoomBar = new ZoomBar();
			fm
			.beginTransaction()
			.add(R.id.main,zoomBar,"ZoomBar")
			.hide(zoomBar)
			.commit();
		}
		return zoomBar;
	}
	public void destroyZoomBar() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment zoomBar = fm.findFragmentByTag("ZoomBar");
		if(zoomBar != null) fm.beginTransaction().remove(zoomBar).commit();
	}

	
	public void showCommandFloater(boolean show) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("CommandFloater");
		if(f != null) {
			// The open transition is used only when show is true; otherwise the fragment is shown
			// without animation.
			showFragment(f, show ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE );
		}
		return;
		
	}
	public void hideCommandFloater() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("CommandFloater");
		if(f != null) {
			hideFragment(f);
		}
		return;
	}
	public CommandFloater createCommandFloater() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("CommandFloater");
		CommandFloater commandFloater = (CommandFloater)f;
		if(f == null) {
			commandFloater = new CommandFloater();
			fm
			.beginTransaction()
			.add(R.id.main,commandFloater,"CommandFloater")
			.hide(commandFloater)
			.commit();
		}
		return commandFloater;
	}
	public void destroyCommandFloater() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment commandFloater = fm.findFragmentByTag("CommandFloater");
		if(commandFloater != null) fm.beginTransaction().remove(commandFloater).commit();
	}
	
	// ************************************************************
	//  Fragment Management In ActivityState
	// ************************************************************
	public void showFragment(Fragment frag) {
		showFragment(frag, FragmentTransaction.TRANSIT_NONE);
	}
	/**
	 * Requests state 0 (View.VISIBLE) while fragment state is saved; otherwise commits a show with
	 * the given transition.
	 */
	void showFragment(Fragment frag, int transit) {
		if (_fragmentSaved == true) {
			requestFragmentState(frag, 0);
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.show(frag);
			transaction.setTransition(transit);
			transaction.commit();
		}
	}
	
	/**
	 * Maps a View visibility constant to the matching fragment call; any other value is ignored.
	 */
	void setFragmentState(Fragment frag, int state) {
		switch (state) {
		case View.VISIBLE:
			showFragment(frag);
			break;
		case View.INVISIBLE:
			hideFragment(frag);
			break;
		case View.GONE:
			goneFragment(frag);
			break;
		}
	}

    /**
     * Records 4 (View.INVISIBLE) when deferred; otherwise commits a hide with no transition.
     */
    public void hideFragment(Fragment frag) {
        if (_fragmentSaved == true) {
            requestFragmentState(frag, 4);
        } else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(frag);
			transaction.setTransition(0);
			transaction.commit();
		}
    }
	/**
	 * Records 8 (View.GONE) when deferred, but when committed directly it only hides the fragment
	 * like hideFragment; the fragment is not removed.
	 */
	void goneFragment(Fragment frag) {
		if (_fragmentSaved == true) {
            requestFragmentState(frag, 8);
        } else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(frag);
			transaction.setTransition(0);
			transaction.commit();
		}		
	}
	
	/**
	 * While fragment state is saved, a show/hide/gone request is recorded instead of committed;
	 * the tag is the key when it is non-empty, otherwise the container id. A later request for the
	 * same fragment overwrites the earlier one, so only the last state survives.
	 */
	private void requestFragmentState(Fragment frag, int state) {
		String tag = frag.getTag();
		if (tag != null && tag.length() > 0) {
			_fragmentStateRequestByTag.put(tag, state);
		} else {
			_fragmentStateRequestById.put(frag.getId(), state);
		}
	}
	/**
	 * True while fragment transactions must not be committed; showFragment, hideFragment and
	 * goneFragment then only record the wanted state in the two maps below.
	 */
	boolean _fragmentSaved = false;
	/**
	 * Pending states use the View visibility values: 0 for shown, 4 for hidden, 8 for gone.
	 */
	HashMap<String, Integer> _fragmentStateRequestByTag = new HashMap<String, Integer>();
	HashMap<Integer, Integer> _fragmentStateRequestById = new HashMap<Integer, Integer>();
}
