/*
 * Hosts the share view fragment on the cabinet screen. onCreate configures the action bar buttons,
 * registers help anchors with FxManager, reads the document and origin extras from the launching
 * intent, and restores which hint helps are visible. When the intent marks a return from the
 * editor, onCreate and onNewIntent post work to the fragment's view: it may show the promotion
 * dialog, clears the cabinet clipboard and clears the share view. The Back key and the normal-view
 * button lead to _returnToMainActivity, which restarts MainActivity with CLEAR_TOP and finishes
 * this activity. Sync status and note sync info calls are forwarded to MainActivity's static
 * helpers with this activity as the target.
 */
package com.zenvitec.ui.cabinet;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBarButton;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.util.ArrayList;

/**
 * Serves ActionBarButton.IActionBarContainer through setActionBarButtonPressed and
 * getActionBarButtonsLayer, and MenuEventListener through onSelect, which ignores selections.
 */
public final class ShareViewActivity extends AppCompatActivity implements CabinetActivityInterface, MenuEventListener, ActionBarButton.IActionBarContainer  {
    private ImageButton _updateBtn;
    private ImageButton _normalViewBtn;
    private View _cabinetMenuButton;
    /**
     * Set to this in onCreate so that anonymous listeners can pass the activity to MainActivity
     * helpers and to Intent constructors.
     */
    private FragmentActivity _activity;
    private ShareViewFragment _shareViewFragment;
    /**
     * Filled from the "driveId" and "docId" extras in onCreate and again in onNewIntent, where a
     * missing extra resets the field to null. The parameterless return and the completion
     * notification use these fields.
     */
    private String _driveId, _docId;
    /**
     * Each field is non-null only when the launching intent carried that extra. A non-null
     * _fromEditor triggers the after-editing work, and _fromMain is tested when the return intent
     * is built.
     */
    private String _fromEditor, _fromMain, _fromNoteList;

    NtCommandManager _commandManager;
    CabinetCommandManager _cabinetCommandManager;
    private FxManager _fxmanager;

    /**
     * Bundle key shared by onSaveInstanceState and onCreate. Changing the string value means a
     * state saved under the old key is no longer restored.
     */
    static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";

    //--------------------------------------
    // @override
    //--------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NtStartup.initialize(this);

        setContentView(R.layout.activity_share_view);

        _activity = this;

        // The activity registers here and again in onResume, and onPause unregisters it, so the
        // manager holds it for each period in the foreground.
        UiCurrentActivityManager.getInstance().registerActivity(this);

        _cabinetCommandManager = new CabinetCommandManager(this);
        // The NtCommandManager wraps the cabinet command manager and is handed out through
        // getCommandManager.
        _commandManager = new NtCommandManager(_cabinetCommandManager);

        // ################################################################ HelpMenu

        _fxmanager = new FxManager(this);

        // ######################################################################## Fragment ShareView

        _shareViewFragment = (ShareViewFragment) getSupportFragmentManager().findFragmentById(R.id.share_view_fragment );

        // ######################################################################## _normalViewBtn

        _normalViewBtn = (ImageButton) findViewById(R.id.cabinet_normalview_button);
        // Every button lookup in this method is null-checked, so a layout without a given id
        // simply skips that block.
        if (_normalViewBtn != null) {
            _normalViewBtn.setVisibility(View.VISIBLE);
            _normalViewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToMainActivity();
                }
            });

            // Anchors the view-change help item at the top of this button, passing an empty Rect
            // as the view rectangle.
            _fxmanager.setHelpItem( FxManagerDef.FxId.FXUIID_CABINET_VIEW_CHANGE, _normalViewBtn, new Rect(), FxManager.FxAnchorState.TOP );
        }

        // ######################################################################## list button

        Button listViewBtn = (Button) findViewById(R.id.cabinet_list_button);
        if (listViewBtn != null) {
            // The list, system, sync-cancel and add-menu buttons are hidden on this screen. The
            // refresh, anytime, about and help buttons stay available.
            listViewBtn.setVisibility(View.GONE);
        }

        // ActionBar standard

        View cabinetSystemButton = findViewById(R.id.cabinet_system_button);
        if (cabinetSystemButton != null) {
            cabinetSystemButton.setVisibility(View.GONE);
        }
        View cabinetSyncCancalButton = findViewById(R.id.cabinet_synccancel_button);
        if (cabinetSyncCancalButton != null) {
            cabinetSyncCancalButton.setVisibility(View.GONE);
        }

        // Refresh delegates to MainActivity.clickSyncBtn and passes this activity, not the
        // listener.
        ActionBarButton refresh = (ActionBarButton) findViewById(R.id.cabinet_refresh_button);
        if( refresh != null ) {
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.clickSyncBtn(_activity);
                }
            });
        }

        // ######################################################################## Update Button

        _updateBtn = (ImageButton) findViewById(R.id.shareview_update_button);
        if (_updateBtn != null) {

            _updateBtn.setVisibility(View.VISIBLE);

            _updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( _shareViewFragment != null ) {
                        // A tap asks the fragment to update with true. It does nothing if the
                        // fragment was not found.
                        _shareViewFragment.update( true);
                    }
                }
            });

            // Returning false lets the click listener above still receive the tap after this alpha
            // feedback.
            _updateBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dim the button while pressed; keep it dimmed while the share view is waiting
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        _updateBtn.setAlpha(0.5f);
                    }
                    else {
                        // Every action other than DOWN, including MOVE and UP, restores full
                        // opacity unless the fragment reports that it is waiting. In that case
                        // notifyShareViewWaiting restores it later.
                        if (_shareViewFragment == null || _shareViewFragment.isShareViewWaiting() == false){
                            _updateBtn.setAlpha(1.0f);
                        }
                    }
                    return false;
                }
            });

        }

        // ######################################################################## anytime button

        View cabinetAnytimeButton = findViewById(R.id.cabinet_anytime_button);
        if( cabinetAnytimeButton != null ) {
            cabinetAnytimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show the anytime menu
                    _fxmanager.execFxUi( FxManagerDef.FxId.FXUIID_CABINET_COMMAND_MENU, view, null, FxManager.FxAnchorState.TOP );
                }
            });
        }

        // ######################################################################## About button

        final View aboutButton = findViewById(R.id.cabinet_commandbar_btn_about);
        if (aboutButton != null) {

            aboutButton.setVisibility(View.VISIBLE);

            {
                // 40 dp is converted to pixels and used for both the width and the height of the
                // about icon.
                int size = (int) CmUtils.dipToPx(40);
                EditorActivityModeBarController.setEtc(aboutButton, R.drawable.mnu_icon_about, size, size, false, true);
            }


            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show the about menu
                    _fxmanager.execFxUi( FxManagerDef.FxId.FXUIID_ABOUT_MENU, aboutButton, null, FxManager.FxAnchorState.TOP );

                }
            });

        }

        // ######################################################################## AddMeu button

        final View addmenuButton = findViewById(R.id.cabinet_commandbar_btn_addmenu);
        if (addmenuButton != null) {
            addmenuButton.setVisibility(View.GONE);
        }

        // ######################################################################## Help button

        View helpButton = findViewById(R.id.cabinet_commandbar_btn_help);
        if( helpButton != null ) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
                }
            });
        }

        MainActivity.updateUserName(this);

        // HelpMenu for the share view body
        PullToRefreshScrollView scrollview = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        // Anchors the help item for the share view body at the centre of the pull-to-refresh
        // scroll view.
        _fxmanager.setHelpItem( FxManagerDef.FxId.FXUIID_CABINET_SHAREVIEW_BODY, scrollview, new Rect(), FxManager.FxAnchorState.CENTER );

        // ######################################################################## Intent

        final Intent intent = getIntent();
        // Each missing extra yields null, and everything downstream treats null as "not given".
        _docId = intent.getStringExtra("docId");
        _driveId = intent.getStringExtra("driveId");

        _fromEditor = intent.getStringExtra("fromEditorActivity");
        _fromMain = intent.getStringExtra("fromMainActivity");
        _fromNoteList = intent.getStringExtra("fromNoteListViewActivity");

        // The work is posted to the fragment view's message queue, so it runs after onCreate
        // returns, and only if the fragment and its view exist.
        if (_fromEditor != null && _shareViewFragment != null) {
            View anchor = _shareViewFragment.getView();
            if( anchor != null ) {
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFinishEditing(_fromEditor);
                        NtCabinetClipboard.clearData();
                        _shareViewFragment.clearShareView();
                    }
                });
            }
        }

        // ###########################################################################

        String fromEditor = _fromEditor;

        // ###########################################################################

        if (savedInstanceState != null) {
            // The array is the one written by onSaveInstanceState. When the array is absent,
            // FxManager keeps its defaults.
            final int[] visible = savedInstanceState.getIntArray(KEY_HintHelpVisibleList);
            if (visible != null) {
                _fxmanager.restoreHintHelpVisibleList(visible);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        {
            // Saves FxManager's visible hint-help list so that onCreate can restore it after the
            // activity is recreated.
            final int[] visible = _fxmanager.getHintHelpVisibleList();
            outState.putIntArray(KEY_HintHelpVisibleList, visible);
        }
    }

    /**
     * Repeats the intent parsing from onCreate for an already running instance and overwrites
     * every stored id and origin. A return from the editor additionally launches three help
     * groups. super.onNewIntent runs last.
     */
    @Override
    protected void onNewIntent(final Intent intent) {

        // Intent ---------------------------------------------------------

        _docId = intent.getStringExtra("docId");
        _driveId = intent.getStringExtra("driveId");

        _fromEditor = intent.getStringExtra("fromEditorActivity");
        _fromMain = intent.getStringExtra("fromMainActivity");
        _fromNoteList = intent.getStringExtra("fromNoteListViewActivity");



        if ( _fromEditor != null && _shareViewFragment != null ) {
            View anchor = _shareViewFragment.getView();
            if( anchor != null ) {
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFinishEditing(_fromEditor);
                        NtCabinetClipboard.clearData();
                        _shareViewFragment.clearShareView();
                    }
                });
            }
        }

        if ( _fromEditor != null ) {

            // Order of launch: cabinet base, then cabinet back, then the share view guide.
            _fxmanager.launchHelp( FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE );
            _fxmanager.launchHelp( FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK );
            _fxmanager.launchHelp( FxManager.FxHelpId.MMJFX_HELP_GROUP_SHAREVIEW_GUIDE );
        }

        // ----------------------------------------------------------------

        super.onNewIntent(intent);
    }

    /**
     * Public entry that takes explicit ids. The private overload below uses the ids taken from the
     * intent.
     */
    public void returnToMainActivity(final String driveId, final String docId) {
        _returnToMainActivity(driveId, docId);
    }

    private void returnToMainActivity() {
        _returnToMainActivity(_driveId, _docId);
    }

    /**
     * Turns off MainActivity's cabinet view mode before building the intent. The intent carries
     * docId both as "fromShareViewActivity" and as "docId". CLEAR_TOP brings an existing
     * MainActivity forward and removes the activities above it.
     */
    private void _returnToMainActivity(final String driveId, final String docId) {
        MainActivity.changeCabinetViewMode(false);

        Intent intent;
        if (_fromMain != null) {
            intent = new Intent(_activity,MainActivity.class);
        } else {
            intent = new Intent(this,MainActivity.class);
        }

        intent.putExtra( "fromShareViewActivity", docId );
        intent.putExtra( "docId", docId );
        intent.putExtra( "driveId", driveId );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent startIntent = intent;

        // The start-and-finish runnable is handed to CmTaskManager. When it completes,
        // NoteListObserver is asked to refresh for the stored _driveId and _docId.
        CmTaskManager.getInstance()
                .ensureRunOnBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                startActivity( startIntent );
                                finish();
                            }
                        },
                        null,
                        new CmTaskManager.IOnCompleted() {
                            @Override
                            public void onCompleted( final Throwable throwable ) {
                                NoteListObserver.getInstance().notifyRequest(_driveId,_docId);
                            }
                        });

    }

    /**
     * Asks PromotionDialogManager whether to show its dialog, passing 0.0 and this activity. The
     * docID argument is not used.
     */
    private void notifyFinishEditing(String docID) {
        // May show the promotion dialog after editing
        PromotionDialogManager.Instance().mayShowPromotionDialog(0.0, this);
    }

    /**
     * Uses the same 0.5 alpha as the touch feedback, so the update button looks pressed while the
     * fragment is busy and returns to 1.0 when it finishes.
     */
    public void notifyShareViewWaiting( boolean progressing ) {
        if (_updateBtn != null) {
            _updateBtn.setAlpha( progressing ? 0.5f : 1.0f );
        }
    }

    //=============================================================================
    // Menu
    //=============================================================================

    public void setMainMenu(ArrayList<UiMenuItem> list) {
    }

    /**
     * The anchor is the item's own bounds converted by CmUtils.transformRect with a null target
     * view, then grown by the item's margins. For example, a 48×48 item with 8 px margins gives a
     * 64×64 anchor. The item's layout params must be MarginLayoutParams.
     */
    public void showActionMenu(ArrayList<UiMenuItem> menu, View item) {

        CustomMenuView objMenu = (CustomMenuView) findViewById(R.id.CustomMenuView);

        Rect bounds = new Rect( 0, 0, item.getWidth(), item.getHeight() );

        Rect anchor = CmUtils.transformRect( bounds, item, null );

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) item.getLayoutParams();

        // Expand the anchor by the item's margins
        anchor.left   -= lp.leftMargin;
        anchor.top    -= lp.topMargin;
        anchor.right  += lp.rightMargin;
        anchor.bottom += lp.bottomMargin;

        objMenu.ShowActionMenu( menu, this, anchor );

    }

    /**
     * Builds the list through setMainMenu and then shows it anchored to the given view.
     */
    private void openSystemOptionMenu(View anchorView) {
        ArrayList<UiMenuItem> menuItem = new ArrayList<UiMenuItem>();
        setMainMenu( menuItem );
        showActionMenu( menuItem, anchorView );
    }

    @Override
    public void onSelect(View menu, Object mainId, Object subId) {
    }

    /**
     * Does nothing before the fragment has been found.
     */
    public void reloadAllView() {
        if( _shareViewFragment != null) {
            _shareViewFragment.reloadAllView();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public void showSyncStatusView(String sutatus) {
        MainActivity.showSyncStatusView(this, sutatus);
    }

    public void hideSyncStatusView() {
        MainActivity.hideSyncStatusView(this);
    }

    public void setDeletedNoteCount(int notecount) {
        MainActivity.setDeletedNoteCount( this, notecount );
    }

    public void showNoteListSyncInfo( ArrayList<String> docIDs, boolean isRotation ) {
        MainActivity.showNoteListSyncInfo(this, docIDs, isRotation);
    }
    public void showNoteListSyncInfo( String docID, boolean isRotation ) {
        MainActivity.showNoteListSyncInfo(this, docID, isRotation);
    }
    public void hideNoteListSyncInfo( ArrayList<String> docIDs) {
        MainActivity.hideNoteListSyncInfo(this, docIDs);
    }
    public void hideNoteListSyncInfo( String docID) {
        MainActivity.hideNoteListSyncInfo(this, docID);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event){

        // An open custom menu consumes any key, so the first press only closes the menu.
        if ( closeMenu() == true) {
            return true;
        }
        switch( keyCode ) {
            // MENU is always consumed, even when there is no anchor button to open a menu from.
            case KeyEvent.KEYCODE_MENU:
                if (_cabinetMenuButton != null ) {
                    openSystemOptionMenu(_cabinetMenuButton);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Return to the main screen unless the user view is shown
                if (getFragmentManager().findFragmentByTag("UserView") == null)
                {
                    returnToMainActivity();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports whether CustomMenuView closed a menu. The view must exist in the layout.
     */
    boolean closeMenu() {
        boolean bClosed = false;

        bClosed |= ((CustomMenuView) findViewById(R.id.CustomMenuView)).CloseMenu();

        if (bClosed)
            return true;
        return false;
    }

    //=============================================================================
    // ShowContextMenuSupport
    //=============================================================================

    public void ShowContextMenu( ArrayList<UiMenuItem> list, MenuEventListener listener, Rect bound ){

        // Shows the context menu in the shared CustomMenuView and reports selections to the given
        // listener, not to this activity.
        CustomMenuView objMenu = (CustomMenuView) findViewById(R.id.CustomMenuView);
        objMenu.ShowContextMenu( list, listener, bound );

    }

    @Override
    public void setActionBarButtonPressed( View button, PointF point, boolean highlighted ) {

        // The touch point is not used. Only the highlight flag chooses between the pressed
        // background and no background.
        if( highlighted ) {
            button.setBackgroundResource(R.drawable.bar_btn_base_push);
        } else {
            button.setBackgroundDrawable(null);
        }
    }

    @Override
    public ViewGroup getActionBarButtonsLayer() {
        return (ViewGroup) findViewById(R.id.actionbar_button_layer);
    }

    /**
     * Finds the fragment again if onCreate could not, and registers the activity again. It then
     * refreshes the anytime button's notification state only when the button is an
     * NtAnytimeNotifyButton, hides the sync status when there is no sync info text, and lets
     * MainActivity rebuild what it needs to.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if( _shareViewFragment == null ) {
            _shareViewFragment = (ShareViewFragment) getSupportFragmentManager().findFragmentById(R.id.share_view_fragment);
        }

        UiCurrentActivityManager.getInstance().registerActivity(this);

        View button;
        button = findViewById(R.id.cabinet_anytime_button);
        if( button != null && button instanceof NtAnytimeNotifyButton ) {
            NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)button);
        }

        String syncInfoString = MainActivity.getSyncInfoString();
        if( syncInfoString == null || syncInfoString.isEmpty() ) {
            hideSyncStatusView();
        }

        MainActivity.remakeIfNeeded(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
		// Dialogs are dismissed only when the activity is finishing, so they survive a plain pause
		// or a move to the background.
		if( isFinishing() == true ) {
			UiDialog.dismissAllDialogs();
		}
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
    }

    public void setObjectForPermissionRequest(Parcelable object) {
    }

    public void setHelpItem(FxManagerDef.FxId fxid, View view, Rect viewRect, FxManager.FxAnchorState anchorState) {
        // Lets the fragment register help anchors with this activity's FxManager.
        _fxmanager.setHelpItem( fxid, view, viewRect, anchorState);
    }

    public FxManager getFxManager() {
        return _fxmanager;
    }

    public NtCommandManager getCommandManager() {
        return _commandManager;
    }

}
