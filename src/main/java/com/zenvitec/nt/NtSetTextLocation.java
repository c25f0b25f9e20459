/*
 * Shows a transient full-screen overlay in front of the note editor and reports its outcome to a
 * NtSetTextLocationListener. The caller sets the listener, then calls show() with the note and
 * focus manager. With isEnableSetLocationUI() returning false, onHiddenChanged arms a one-shot
 * timer that fades the view out and closes it as a cancel. When that switch returns true, a
 * gesture detector turns a single tap into a note position. A tap on a text unit focuses that
 * unit; a tap elsewhere creates a new text unit; a tap on the editor or CollaboModeBar cancels.
 * Every close path runs through close(), which restores the previous note mode on cancel and
 * notifies the listener once per show.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtNoteController.NoteMode;

import java.util.Timer;
import java.util.TimerTask;

public class NtSetTextLocation extends Fragment
{
    /**
     * Callbacks from the overlay: tapped() reports every close with its cancel flag, and the other
     * two replace the built-in focus and create handling when a listener is set.
     */
    public interface NtSetTextLocationListener {
        public void    tapped(boolean isCancel);
        public void    createTextUnit(PointF location);
        public void    tappedInTextUnit(NtUnitController unit, NtFocusOption option);
    }

    /**
     * The overlay stays fully visible for 2500 ms, then fades for 800 ms, so an auto close fires
     * about 3300 ms after the view is shown.
     */
    private static final long TEXTUNITLOCATIONVIEW_AUTOCLOSEINTERVAL = 2500L;
    private static final long TEXTUNITLOCATIONVIEW_AUTOCLOSE_FADEOUT_INTERVAL = 800L;

    private NtFocusManager    m_focusManager;
    private Timer             _timerAutoClose = null;
    private NtSetTextLocationListener m_listener = null;
    private GestureDetector    m_gesture = null;
    private NtNoteController    m_note = null;
    /**
     * The note mode captured by show(), which close() restores on cancel; NONE means there is
     * nothing to restore.
     */
    private NoteMode            m_noteMode      = NoteMode.NONE;
    private boolean             m_showLocation  = false;

    // 位置指定UIは現在無効
    public static boolean     isEnableSetLocationUI() { return false; }

    /**
     * Requires the view to exist, because getView() is used to bring it to the front; a null note
     * leaves the mode as NONE.
     */
    public void show(NtNoteController note, NtFocusManager focusManager)
    {
        m_note = note;
        m_focusManager = focusManager;

        m_showLocation  = true;
        if( note == null ){
            m_noteMode      = NoteMode.NONE;
        } else {
            m_noteMode      = m_note.getNoteMode();
        }

        this.getView().bringToFront();
    }

    public void setTextLocationListener( NtSetTextLocationListener listener )
    {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.nt_set_textunit_location, container, false);
    }

    /**
     * Hiding and showing the fragment switches its behaviour, which depends on
     * isEnableSetLocationUI().
     */
    @Override
    public void onHiddenChanged(boolean isHide)
    {
        // When the location UI is on, touches are sent to the gesture detector only while the
        // overlay is visible.
        if( isEnableSetLocationUI() != false ) {
            View    v = this.getView();
            if( isHide != false ) {
                v.setOnTouchListener(null);
            } else {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return m_gesture.onTouchEvent(event);
                    }
                });
            }
        } else {
            /* 自動クローズ */
            if( isHide != false ) {
                // On hide, any running fade and any pending timer are dropped, so a hidden overlay
                // cannot close itself later through autoClose().
                if( this.getView().getAnimation() != null ){
                    this.getView().clearAnimation();
                }
                stopAutoCloseTimer();
            } else {
                // Each show restarts the countdown from zero, because startAutoCloseTimer cancels
                // any earlier timer first.
                startAutoCloseTimer();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stopping the timer here keeps a pending task from reaching a view that no longer exists.
        stopAutoCloseTimer();

        m_focusManager = null;
        m_note      = null;
        m_gesture   = null;
    }

    /**
     * The gesture detector is built only when isEnableSetLocationUI() is true; otherwise m_gesture
     * stays null and onHiddenChanged never uses it.
     */
    public NtSetTextLocation()
    {
        if( isEnableSetLocationUI() != false ) {
            m_gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean  onSingleTapUp(MotionEvent e)
                {
                    // Only the ACTION_UP of the tap is handled; any other action is consumed
                    // without closing.
                    if( e.getAction() != MotionEvent.ACTION_UP ){
                        return  true;
                    }

                    //  TapPoint
                    PointF  tapPoint = new PointF( e.getX(), e.getY() );

                    NtPageController        page = m_note.getCurrentPage();
                    NtEditorWindowController    editorWin = NtEditorWindowController.getInstance();

                    //  エディタバー／CollaboModeBar上のタップはキャンセルとして閉じる
                    Viewport    viewPort = page.getViewport();
                    // Two conversions follow: stagePoint, in the coordinates of the stage layer
                    // view, is used only for the bar hit tests, and location, in sprite space plus
                    // the scroll offset divided by zoom, is the point in the note. For example, an
                    // offset.x of 200 at zoom 2 adds 100 to location.x.
                    Stage       stage    = viewPort.getStage();
                    PointF  stagePoint    = CmUtils.transformPoint(tapPoint, stage.getLayer().getView(), null);
                    if( editorWin.getEditorDelegate().containsInEditorBars(stagePoint) !=false ){
                        close(true);
                        return  true;
                    }
                    if( editorWin.getEditorDelegate().containsInCollaboModeBar( stagePoint ) != false ){
                        close(true);
                        return  true;
                    }

                    //  Convert to stage point
                    PointF  offset = viewPort.getContentOffset();

                    //  Local tap point
                    PointF  location = stage.stageToSprite(tapPoint);

                    //  Add scroll offset
                    location.x += offset.x / page.getZoom();
                    location.y += offset.y / page.getZoom();

                    //  Is hit textunit ?
                    NtUnitController textUnit = isHitTextUnit( location );
                    // Only units whose model type is "$text" count as hits; see isHitTextUnit.
                    if( textUnit != null ){
                        //  To Edit Text
                        PointF  tapPoint0 = textUnit.getBaseSprite().globalToLocal(location);
                        // The tap position is passed in the unit's local coordinates, so the
                        // editor can place the caret where the user tapped.
                        NtFocusOption   option = new NtFocusOption();
                        option.setTapPos(tapPoint0);
                        if( m_listener != null ) {
                            m_listener.tappedInTextUnit( textUnit, option );
                        } else {
                            m_focusManager.requestSetFocus( textUnit, option );
                        }
                    } else {
                        //  To New Text
                        if( m_note.getFocusUnit() != null && NtDocument.ToolMode.TEXT != m_note.getToolMode() ) {
                            //  Create new text unit with focus
                            CmContext   context = new CmContext();
                            // When a unit has focus and the tool is not TEXT, the note creates and
                            // focuses the unit itself; in all other cases creation is left to the
                            // listener and nothing happens when none is set.
                            context.setExtData("location",   location);
                            context.setExtData("toFocus",    true);
                            context.setExtData("toSelect",  false);
                            m_note.performCommand(NtCommand.CMD_ADD_TEXT_UNIT, context);
                        } else {
                            //  Let the listener create the text unit
                            if( m_listener != null ) {
                                m_listener.createTextUnit( location );
                            }
                        }
                    }

                    // Every non-cancel tap ends here as a normal close, whether a unit was focused
                    // or created.
                    close(false);
                    return true;
                }
            });
        }
    }

    /**
     * m_showLocation makes close idempotent: a tap, cancel() and the fade end can all reach here,
     * but only the first after show() does anything.
     */
    private void    close(boolean cancel)
    {
        if( m_showLocation != true ){
            return;

        }
        m_showLocation = false;

        //  キャンセル時は元のノートモードに戻す
        if( isEnableSetLocationUI() != false && cancel != false ) {
            // Mode restore runs only on cancel and only when the location UI is enabled. A TEXT
            // mode becomes PEN, and a mode whose command is not surely enabled falls back to VIEW.
            // For example, a note opened in TEXT mode with PEN disabled returns to VIEW.
            NoteMode noteMode = m_noteMode;
            if( NoteMode.NONE != noteMode ){
                if( NoteMode.TEXT == noteMode ){
                    noteMode = NoteMode.PEN;
                }
                NtEditorWindowController    editorWindow = NtEditorWindowController.getInstance();
                boolean canUse = false;
                switch( noteMode ){
                    case TEXT:   canUse = editorWindow.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_TEXT );   break;
                    case SELECT: canUse = editorWindow.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_SELECT );   break;
                    case PEN:    canUse = editorWindow.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_PEN );      break;
                    case ERASER: canUse = editorWindow.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_ERASER );   break;
                    case LASER:  canUse = editorWindow.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_LASER );    break;
                    case VIEW:   canUse = editorWindow.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_VIEW );     break;
                    default:     break;
                }
                if( canUse == false ){
                    //  モードが使用できなければ"閲覧モード"にもどす
                    noteMode = NoteMode.VIEW;
                }
                CmContext   noteModeContext = new CmContext();
                noteModeContext.setExtData("index", noteMode );
                editorWindow.getCommandManager().execCommand( NtCommand.CMD_SET_NOTEMODE, noteModeContext );
            }
        }

        //  リスナーに通知する
        if( m_listener != null ) {
            // The listener is told about every close after the mode switch, so it observes the
            // restored mode.
            m_listener.tapped(cancel);
        }
    }

    public void cancel() {
        close(true);
    }

    /**
     * Cancels any earlier timer so that only one auto close can be pending.
     */
    private void startAutoCloseTimer() {
        stopAutoCloseTimer();
        this.getView().setClickable(false);

        _timerAutoClose = new Timer();
        // java.util.Timer runs the task on its own background thread, not on the UI thread.
        _timerAutoClose.schedule(new TimerTask() {

            @Override
            public void run() {
                onTimerAutoClose();
            }
        }, TEXTUNITLOCATIONVIEW_AUTOCLOSEINTERVAL);
    }

    private void stopAutoCloseTimer() {
        if ( null != _timerAutoClose ) {
            _timerAutoClose.cancel();
            _timerAutoClose = null;
        }
    }

    /**
     * Runs on the timer thread: it releases the timer, then hands the fade to the UI thread, since
     * views may only be animated there.
     */
    private void onTimerAutoClose() {
        stopAutoCloseTimer();

        CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {

            @Override
            public void run() {
                autoClose();
            }
        });

    }

    /**
     * setFillAfter keeps the view at alpha 0 once the 800 ms fade ends, so it does not reappear
     * before close() is handled.
     */
    private void autoClose() {
        // run fade out animation.
        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
        alphaAnim.setDuration( TEXTUNITLOCATIONVIEW_AUTOCLOSE_FADEOUT_INTERVAL );
        alphaAnim.setFillEnabled( true );
        alphaAnim.setFillAfter(true);

        Animation.AnimationListener alphaAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the fade counts as a cancel, so the listener receives tapped(true).
                close(true);
            }
        };

        alphaAnim.setAnimationListener(alphaAnimListener);

        this.getView().startAnimation(alphaAnim);
    }

    /**
     * Hit-tests the current root unit at a note-space point; it returns null when there is no
     * root, no hit, or the hit unit is not a "$text" model.
     */
    private NtUnitController isHitTextUnit( PointF location )
    {
        NtUnitController    returnUnit = null;
        NtUnitController    rootController = m_note.getCurrentRootUnitController();
        if( rootController == null ){
            return  null;
        }
        NtUnitController    target = rootController.unitHitTest(location);
        // Only the topmost unit returned by unitHitTest is checked, so text under another unit is
        // not found.
        if( target != null ){
            //  テキストのみにしぼる
            if( target.getModel().getModelType().compareTo("$text") == 0 ){
                returnUnit = target;
            }
        }
        return returnUnit;
    }
}
