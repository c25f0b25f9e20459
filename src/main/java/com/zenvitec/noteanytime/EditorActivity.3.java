package com.zenvitec.noteanytime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.TextCursors;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class EditorActivity extends AppCompatActivity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener {

    /** 現在開いている(編集している)ドキュメントエディタ */
    NtDocumentEditor                _documentEditor;
    /** 編集ウィンドウコントローラ */
    NtEditorWindowController        _editorWindow;

    /** メインのビューポート */
    MainViewport                    _rootView;

    UiDungeonMapView                _dungeonMap;
    NtSearchTextBar                 _searchTextBar;

    String                          _documentID = null;
    String                          _driveID      = null;
    int                             _showError = 0;
    FirstJob                        _firstJob  = new FirstJob();

    ScDeadlineInfoView              _deadlineInfoView;
    ScScoreInfoView                 _scoreInfoView;
    ScEditLayerInfoView             _editLayerInfoView;
    ScPersonalModeInfoView          _personalModeInfoView;
    ScOfflineEditModeInfoView       _offlineEditModeInfoView;
    private PaintResponseChangedEventListener _paintResponseChangedListener = new PaintResponseChangedEventListener();

    private TextCursors             _textCursors;

    /**
     * Tags are returned as an ArrayList<Object> holding the CharSequence items. A missing "tags"
     * extra gives an empty list, never null.
     */
    private ArrayList<Object>
            getTags( Bundle bundle )
    {
        ArrayList<CharSequence> sequence
                = bundle.getCharSequenceArrayList( "tags" );
        ArrayList<Object> ret = new ArrayList<>();
        if ( sequence != null )
        {
            int count = sequence.size();
            for ( int i = 0; i < count; i++ ) {
                ret.add( sequence.get( i )) ;
            }
        }
        return ret;
    }

    public void setSrcInfo(NtDocumentEditor documentEditor, Map<String, Object> srcInfo) {
        // With no source info, or no "?editstatus" model under the root, nothing is stored.
        if( srcInfo == null ) return;

        IModel editStatus = documentEditor.getModelManager().getRootModel().getPropertyAsModel( "?editstatus" );
        if( editStatus == null ) return;

        editStatus.setProperty("srcInfo", srcInfo);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CmLog.debug("EditorActivity.onNewIntent");


        try {
            String action = intent.getAction();
            if (action == null) // open note
            {
                //
                // Intent レスポンスを開く (open note)
                //
                Bundle extras   = intent.getExtras();
                // getExtras returns null for an intent without extras; that case ends in the catch
                // below.
                String command  = extras.getString("command");
                if( "editNote".equals( command )
                        || "editImportedNote".equals( command ) // インポートノート編集(新規ノート)
                        || "editImportedNoteForAudio".equals( command )	// 音声を録音
                        )
                {
                    String docID	= extras.getString("docid");
                    if( docID == null )
                    {
                        return;
                    }
                    // 同じドキュメントが既に開かれている場合は開き直さない(トライアルモード時を除く)
                    if( docID.equals( _documentID ) && !NtTrialManager.getInstance().isTrialMode() )
                    {
                        return;
                    }
                    CmContext context	= new CmContext();
                    context.setExtData( "entityId", docID );
                    context.setExtData( "driveId", extras.getString("driveid" ));
                    PBE encryptor = (PBE)extras.getParcelable( "pbe" );
                    if( encryptor != null ) {
                        context.setExtData( "encryptor", encryptor );
                    }
                    if( "editImportedNote".equals( command )) // インポートノート編集(新規ノート)
                    {
                        context.setExtData( "editOperation", NtEditorWindowController.EditOperation.Import );
                    }
                    else if( "editImportedNoteForAudio".equals( command ))	// 音声を録音
                    {
                        context.setExtData( "editOperation", NtEditorWindowController.EditOperation.ImportAudioNew );
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> srcInfo = (Map<String, Object>)extras.getSerializable("srcInfo");
                    if( srcInfo != null ) {
                        context.setExtData("srcInfo", srcInfo);
                    }
                    // The command runs at once if the first document has loaded; otherwise
                    // _firstJob may hold it until noteLoaded is called.
                    _firstJob.addOrExecute(NtCommand.CMD_OPEN_DOCID, context);
                }
                else if( "copyFromTemplate".equals( command ) )
                {
                    String entityId	= extras.getString( "docid" );
                    if( entityId == null ) {
                        return;
                    }

                    CmContext context       = new CmContext();
                    context.setExtData( "entityId", entityId );
                    context.setExtData( "storageFile", (File)extras.getSerializable( "contentsFile" ) );
                    context.setExtData( "tags", getTags(extras) );
                    _firstJob.addOrExecute( NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, context );
                }
                else if ( "discardActivity".equals( command ) )
                {
                    // The context is null here because closing needs no extra data.
                    _firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
                }
                else if( "insertNote".equals( command )) // インポートノート編集(既存ノート)
                {
                    setInsertImportedDocJob(intent);
                }
            }
            else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) // paste objects
            {
                //
                // Intent レスポンスからペーストボード(pasteboard)へスクラップオブジェクトを追加する (paste objects)
                //
                setPasteObjectJob( intent );
            }
        }
        catch (Exception ex)
        {
            CmLog.error(ex);
        }
    }

    @Override
    public void editDocument(
            String                                                  driveID,
            String                                                  entityID,
            PBE                                                     pbe,
            NtEditorWindowController.EditOperation                   operation,
            Map<String, Object>                                     srcInfo) {
        _driveID      = driveID;
        _documentID = entityID;
        // The current document is closed before the new one is prepared, with the discard choice
        // left to the controller.
        _editorWindow.closeDocument( NtEditorWindowController.DiscardOption.Auto );

        UiDialog.dismissAllDialogs();

        //
        // ドキュメント編集の準備
        //
        DvmUtil.sdDocumentManager(_driveID).editDocument( _documentID
                , false /* isEditingNewDocument */
                , new SdSuccessBlock() {
                    @Override
                    public Void call() throws Exception {
                        @SuppressWarnings("unchecked")
                        Map<String,Object> firstArg =
                                (Map<String,Object>) getArgument();
                        _documentEditor = (NtDocumentEditor) firstArg.get( "editor" );

                        return null;
                    }
                },
                null // error (no handling)
        );
        RetainData.setDocumentEditor( _documentEditor );
        if ( pbe != null )
        {
            // The encryptor is set only when one is given, so an editor keeps any encryptor it
            // already has.
            _documentEditor.setEncryptor( pbe );
        }
        setSrcInfo(_documentEditor, srcInfo);
        _rootView.documentEditorPrepared( operation );
    }

    private void showErrorAndBackToCabinet(final String msg, final String title) {
        CmTaskManager tm = CmTaskManager.getInstance();

        // The dialog is shown modally from the background thread and then returns to the cabinet,
        // so a call on the UI thread moves itself to the background first. Blocking the UI thread
        // on a modal dialog would freeze it.
        if( tm.isUIThread() ) {
            tm.ensureRunOnBackground( new Runnable(){
                @Override
                public void run() {
                    showErrorAndBackToCabinet( msg, title );
                }
            }, null, null);

            return;
        }

        CmUtils.modalConfirmDialog(this, msg, title);
        returnToCabinet();
    }

    private String ntGetErrorMessage( Throwable e ) {
        if( e instanceof CmException ) {
            CmException ce = (CmException) e;
            if( ce.getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue() ) {
                return CmUtils.loadString(R.string.Msg_Error_UnsupportedVersion);
            }
            if( ce.getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue() ) {
                return CmUtils.loadString(R.string.Msg_Error_Load_Note_Invalid_CompanyId);
            }
        }
        return CmUtils.loadString(R.string.Msg_Error_Import_Note);
    }

    private void onNoteLoadError( Throwable e ) {
        if (e != null) {
            CmLog.error(e, "EditorActivity.onNoteLoadError" );
        }
        transitionToErrorView( 1 );
        showErrorAndBackToCabinet( ntGetErrorMessage( e ), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title) );
    }

    private void onDriveDocumentManagerError(SdError e) {
        // prompt error dialog and return to cabinet
        transitionToErrorView( 2 );
        showErrorAndBackToCabinet(
                CabinetUtils.sdGetErrorMessage( e ),
                CmUtils.loadString(R.string.Msg_Error_Load_Note_Title) );
    }

    public void setEditAreaVisibility(final boolean visible) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int visibility = visible ? View.VISIBLE : View.GONE;
                FragmentManager manager = getSupportFragmentManager();

                // only visible the content's view
                findViewById( R.id.editing_area_root ).setVisibility( visibility );
                Fragment bottomBar = manager.findFragmentById(R.id.bottombar);
                setFragmentState(bottomBar, visibility);
                findViewById(R.id.inputViewForTLE).setVisibility(visibility);
                NsCollaboModeViewBase collabo = getCollaboModeBar();
                if( collabo != null ) {
                    if( visible ) collabo.show();
                    else          collabo.hide();
                }

                // 非表示時は文字範囲設定のfragmentも閉じる
                if (!visible) {
                    // The text range fragment is only closed when hiding; showing the editing area
                    // does not reopen it.
                    Fragment atL = manager.findFragmentById(R.id.setTextUnitLocation);
                    setFragmentState(atL, View.GONE);
                }
            }
        });
    }

    // 0... no error.
    // 1... note load error
    // 2... drive*() error.
    // 3... Not Found
    // 4... Password Protected Document
    // 5... Password Protected Room
    private void transitionToErrorView( final int mode ) {
        CmTaskManager tm = CmTaskManager.getInstance();

        // The view changes have to run on the UI thread. If posting the runnable fails, no error
        // view can be shown, so the screen goes straight back to the cabinet.
        if( tm.isUIThread() == false ) {
            if (!tm.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    transitionToErrorView(mode);
                }
            })) {
                returnToCabinet();
            }
            return;
        }

        // _showError records which error screen is showing. 0 means the normal view, set by
        // transitionToNormalView. The other codes match the list above.
        _showError = mode;
        FragmentManager manager = getSupportFragmentManager();

        // only visible the content's view
        findViewById( R.id.editing_area_root ).setVisibility( View.GONE );
        Fragment atL       = manager.findFragmentById(R.id.setTextUnitLocation);
        setFragmentState(atL, View.GONE);

        Fragment bottomBar = manager.findFragmentById(R.id.bottombar);
        setFragmentState(bottomBar, View.GONE);
        findViewById( R.id.inputViewForTLE ).setVisibility( View.GONE );
        findViewById( R.id.actionbar_left_sep ).setVisibility(View.GONE);
        findViewById( R.id.editor_modebar ).setVisibility(View.GONE);
        findViewById( R.id.editor_offline_edit_status_view ).setVisibility(View.GONE);
        findViewById( R.id.mode2infoview ).setVisibility(View.GONE);
        findViewById( R.id.editor_commandbar_btn_newdoc ).setVisibility(View.GONE);

        View title = findViewById( R.id.editor_title_text );
        if( title!=null) {
            title.setVisibility( View.GONE );
        }

        NsCollaboModeViewBase collabo = getCollaboModeBar();
        if( collabo != null ) collabo.hide();

        // Codes 1 and 2 only hide the editing UI; their message comes from the modal dialog in
        // showErrorAndBackToCabinet. Codes 3 to 5 show the in-place error panel with a button.
        if( mode == 3 || mode == 4 || mode == 5 ) {
            int messageResourceId;
            int buttonTextResourceId;
            switch(mode) {
                case 4:
                    // ドキュメント 要パスワード
                    messageResourceId = R.string.App_Document_Password_Protected;
                    buttonTextResourceId = R.string.SomethingWrong_Open;
                    break;

                case 5:
                    // ルーム 要パスワード
                    messageResourceId = R.string.App_Secure_Room_Password_Protected;
                    buttonTextResourceId = R.string.SomethingWrong_Open;
                    break;

                // Any code not handled above falls through here and gets the not-found text with a
                // retry button.
                case 3:
                default:
                    // document not found
                    messageResourceId = R.string.App_DocumentNotAvailable;
                    buttonTextResourceId = R.string.App_Retry;
                    break;
            }
            View error_info = findViewById( R.id.error_info );
            error_info.setVisibility( View.VISIBLE );

            TextView texts = (TextView)findViewById( R.id.open_error_title );
            texts.setText( messageResourceId );

            UiButton button = (UiButton)error_info.findViewById( R.id.button_retry );
            // The listener is replaced each time the panel is shown, so the button only ever
            // carries the handler from the latest error.
            button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // リトライボタンが押されたら、直前まで編集していたドキュメントを再びオープンする。
                    NtMRUDocList.Item selected = NtMRUDocList.getInstance().getCurrentSelection();
                    if( selected == null ) return;

                    NtEditorWindowController.openDocumentFromTab( selected,
                            true,
                            true
                    );
                }
            } );
            button.setMainTitle(CmUtils.loadString( buttonTextResourceId ));
        }
    }

    private void transitionToNormalView() {
        CmTaskManager tm = CmTaskManager.getInstance();

        if( tm.isUIThread() == false ) {
            tm.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    transitionToNormalView();
                }
            });
            return;
        }

        _showError = 0;
        FragmentManager manager = getSupportFragmentManager();

        // only visible the content's view
        findViewById( R.id.editing_area_root ).setVisibility( View.VISIBLE );
        Fragment bottomBar = manager.findFragmentById(R.id.bottombar);
        setFragmentState(bottomBar, View.VISIBLE);
        findViewById( R.id.inputViewForTLE ).setVisibility( View.VISIBLE );
        findViewById( R.id.actionbar_left_sep ).setVisibility(View.VISIBLE);
        findViewById( R.id.editor_modebar ).setVisibility(View.VISIBLE);
        // The offline-edit status view and the mode info view stay hidden even in the normal view;
        // only the error view's other hidden parts come back.
        findViewById(R.id.editor_offline_edit_status_view).setVisibility(View.GONE);
        findViewById(R.id.mode2infoview).setVisibility(View.GONE);
        findViewById(R.id.editor_commandbar_btn_newdoc).setVisibility(View.VISIBLE);

        View title = findViewById( R.id.editor_title_text );
        if( title!=null ) {
            title.setVisibility( View.VISIBLE );
        }

        NsCollaboModeViewBase collabo = getCollaboModeBar();
        if( collabo != null ) collabo.show();

        // error_info is looked up without a null check, so the layout must contain it.
        View error_info = findViewById( R.id.error_info );
        error_info.setVisibility( View.GONE );
    }

    @Override
    public void errorInLoadingNote( Throwable e ) {
        // With no mode given, a load failure is shown as document not found (code 3), unless it
        // was a password cancellation.
        errorInLoadingNote( e, 3 );
    }

    @Override
    public void errorInLoadingNote( Throwable e, int mode ) {
        if (e != null ) {
            CmLog.error( e, "EditorActivity.errorInLoadingNote" );
            // パスワード認証がキャンセルされた場合はパスワード保護ドキュメントとしてエラー画面を出す
            if( e instanceof CmException ) {
                CmException ce = (CmException) e;
                // A cancelled password prompt overrides the mode the caller passed, so the user
                // sees the password-protected document screen (code 4).
                if( ce.getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()){
                    mode = 4;
                }
            }
        }
        transitionToErrorView( mode );
    }

    @Override
    public void resetNoteLoadingError() {
        transitionToNormalView();
    }

	private void createViewport( NtEditorWindowController.EditOperation mode ) {
        // Loading is marked as started before the viewport exists, so commands that arrive
        // meanwhile go through _firstJob.
        _firstJob.startLoading();
        
        _rootView = new MainViewport( getApplicationContext(), mode );
        initViewport();
    }
	
	private void createEmptyViewport() {
		_firstJob.startLoading();
		
		_rootView = new MainViewport( getApplicationContext() );
		initViewport();
		
	}
	
    private ImageView createTextCursorImageView( int resource, int width, int height, float left, float top )
    {
        ImageView v = new ImageView( getApplicationContext() );
        v.setImageResource( resource );
        v.setLayoutParams( new FrameLayout.LayoutParams( Math.round(CmUtils.dipToPx(width)), Math.round(CmUtils.dipToPx(height))) );
        v.setTranslationX( CmUtils.dipToPx( left ));
        v.setTranslationY( CmUtils.dipToPx( top  ));
        // The pivot is the negated translation, so scaling and rotation turn around the point the
        // cursor points to, not the image corner. For the insert cursor (left -21) the image
        // shifts 21dp left and pivots 21dp right of its own origin, which is that point.
        v.setPivotX      (-CmUtils.dipToPx( left ));
        v.setPivotY      (-CmUtils.dipToPx( top  ));
        v.setVisibility( View.INVISIBLE );

        return v;
    }

    private void createTextCursorView() {
        _textCursors = new TextCursors();
        // Sizes and offsets are in dp. The insert cursor is 42x42 and shifted left by half its
        // width so that it is centred on the caret.
        _textCursors._ins  = createTextCursorImageView( R.drawable.text_ins_cur  , 42, 42 , -21, 0 );
        _textCursors._selL = createTextCursorImageView( R.drawable.text_sel_cur_l, 28, 35, -24, -1 );
        _textCursors._selR = createTextCursorImageView( R.drawable.text_sel_cur_r, 28, 35,  -5, -1 );

        initTextCursorView();
    }

    private void initViewForSoftInput() {
        // Does nothing until a soft-input view has been attached.
        if( _viewForSoftInput == null ) return;
        attachViewForSoftInput();
    }

    private View _viewForSoftInput;

    @Override
    public void attachViewForSoftInput( View view ) {
        // Detaching only takes effect for the view currently held, so this removes the old view
        // before the new one is stored.
        detachViewForSoftInput( _viewForSoftInput );
        _viewForSoftInput = view;
        attachViewForSoftInput();
    }

    private void attachViewForSoftInput() {
        if( _viewForSoftInput == null ) return;
        View main          = findViewById( R.id.main );
        ViewGroup parent = (ViewGroup)main.getParent();
        int index          = parent.indexOfChild( main );
        // The soft-input view goes at index-1, just before R.id.main, so it draws beneath the main
        // view; children added later draw on top. With main at index 0 this becomes -1, which
        // ViewGroup.addView treats as appending at the end, which puts the view on top instead.
        parent.addView( _viewForSoftInput, index-1 ); // Note: z-order top -> down.
        _viewForSoftInput.requestFocus();
    }

    @Override
    public void detachViewForSoftInput( View view ) {
        // A detach request for any view other than the current one is ignored, so a stale caller
        // cannot remove a newer view.
        if( _viewForSoftInput != view ) return;
        detachViewForSoftInput();
    }

    private void detachViewForSoftInput() {
        if( _viewForSoftInput == null ) return;
        ViewGroup parent = (ViewGroup)_viewForSoftInput.getParent();
        // A view that was never added to a parent is just forgotten.
        if( parent != null ) parent.removeView( _viewForSoftInput );
        _viewForSoftInput   = null;
    }

    void doAtFirst() {
        // ドキュメントがオープンされた段階で利用可とする。
        _firstJob.noteLoaded();

    }

    @Override
    public void setMinPaintInterval( NtUserDefaults arg, Viewport viewport ) {
        if( viewport != null ) {
            // PaintResponse 1 gives a 30 and 2 gives a 60 minimum paint interval. 0 and any
            // unknown value give 0. A null viewport does nothing.
            switch( arg.getIntValue( "PaintResponse", 0 )) {
                case 1:  { viewport.setMinPaintInterval( 30 ); break; }
                case 2:  { viewport.setMinPaintInterval( 60 ); break; }
                case 0:
                default: { viewport.setMinPaintInterval( 0  ); break; }
            }
        }
    }

    void initViewport() {
        RelativeLayout parent = (RelativeLayout)findViewById(R.id.main);
        parent.addView(_rootView);
        int densityDpi = CmUtils.getDisplayMetrics().densityDpi;

        // ドラッグ/パン判定の閾値は画面密度(dpi)に比例させる
        _rootView.setDragThreshold( 0.11737089F * densityDpi );
        _rootView.setPanThreshold ( 0.46948355F * densityDpi );

        SizeF  displaySize = getDisplaySize();
        float  halfWidth  = (displaySize.width / 2.0f);
        float  halfHeight = (displaySize.height / 2.0f);

        // A margin of half the display on each side. For example, 1080x1920 gives 540 horizontally
        // and 960 vertically, so the content can scroll until its edge reaches the screen centre.
        _rootView.setScrollableMargin( halfWidth, halfHeight, halfWidth, halfHeight );

        _rootView.setTurnOverMediator( new EditorTurnPage(this) );

        // using about performanceMode
        NtUserDefaults uds = NtUserDefaults.getInstance();
        // The listener is run once right away so the current PaintResponse setting applies before
        // any change is reported.
        _paintResponseChangedListener.invoke( uds );
        uds.addOnChangeListener( "PaintResponse", _paintResponseChangedListener );

        // The info views, map and search bar are added after _rootView, so they draw above it.
        // Each one is only added if it exists.
        if( _deadlineInfoView  != null ) { parent.addView( _deadlineInfoView ); }
        if( _scoreInfoView     != null ) { parent.addView( _scoreInfoView    ); }
        if( _editLayerInfoView != null ) { parent.addView( _editLayerInfoView ); }
        if( _personalModeInfoView != null ) { parent.addView( _personalModeInfoView ); }
        if( _offlineEditModeInfoView != null ) { parent.addView( _offlineEditModeInfoView ); }

        if (_dungeonMap    != null) {
            parent.addView( _dungeonMap );
        }
        if (_searchTextBar != null) {
            parent.addView( _searchTextBar );
        }
    }

    private void initTextCursorView() {
        View main          = findViewById( R.id.main );
        ViewGroup parent = (ViewGroup)main.getParent();
        int index          = parent.indexOfChild( main );
        // The three cursor views go right after R.id.main, at index+1 to index+3, so they draw
        // above the main view in insertion order and the right handle ends up topmost.
        parent.addView( _textCursors._ins , index+1 );
        parent.addView( _textCursors._selL, index+2 );
        parent.addView( _textCursors._selR, index+3 );
    }
}
