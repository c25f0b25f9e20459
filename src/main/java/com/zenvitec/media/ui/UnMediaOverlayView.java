/*
 * Shows a transparent, full-screen dialog that cannot be cancelled and that swallows every key and
 * touch, so the activity beneath cannot be used while it is up. Its inflated guard view is handed
 * to a weakly held listener, which adds its own subviews to it. show() attaches the fragment to
 * the current activity, and hide() dismisses it, has the listener remove its subviews, then
 * detaches the guard view. The visibility of the player and recorder bars is saved with the
 * instance state and reapplied once, after the first layout of a re-created dialog.
 */
package com.zenvitec.media.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.lang.ref.WeakReference;

public class UnMediaOverlayView extends DialogFragment
{
    /**
     * Callbacks to the host: addSubviews is called once while the dialog is built,
     * tappedOverlayView on each release of a touch, and onGlobalLayout only on the first layout
     * pass, because that layout listener removes itself.
     */
    public interface IUnMediaOverlayListener
    {
        void addSubviews(View view);
        void removeSubviews();
        void tappedOverlayView();
        void onGlobalLayout();
    }
    
    /**
     * コンストラクタ
     */
    public UnMediaOverlayView()
    {
        super();
        // Retention starts off here and is switched on only in onCreateDialog.
        setRetainInstance( false );
    }

    public void setListener( IUnMediaOverlayListener listener )
    {
        if( listener != null ) {
            // Held weakly, so this fragment does not keep the listener alive; getListener then
            // returns null once it is collected, which is why every caller checks for null.
            _listener = new WeakReference<IUnMediaOverlayListener>( listener );
        } else {
            _listener = null;
        }
    }
    WeakReference<IUnMediaOverlayListener> _listener = null;
    private IUnMediaOverlayListener getListener()
    {
        return (_listener != null) ? _listener.get() : null;
    }
    
    /**
     * インスタンスステートを保存
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Nothing is saved before the dialog has inflated the guard view; the two keys are read
        // back in onCreateDialog.
        if( _guardView != null ) {
            final View playerBar = _guardView.findViewById( R.id.player_bar );
            if( playerBar != null ) {
                outState.putInt( "playerBarVisibility", playerBar.getVisibility() );
            }
            final View recorderBar = _guardView.findViewById( R.id.recorder_bar );
            if( recorderBar != null ) {
                outState.putInt( "recorderBarVisibility", recorderBar.getVisibility() );
            }
        }
    }

    /**
     * onStart
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if( getDialog() == null ) {
        }
    }

    /**
     * onDestroyView
     */
    @Override
     public void onDestroyView()
     {
         // While the instance is retained, clearing the dismiss message means the dialog's
         // dismissal, when the view is torn down, sends no dismiss message.
         if( (getDialog() != null) && (getRetainInstance() == true) ) {
             getDialog().setDismissMessage( null );
         }
         super.onDestroyView();
     }
     
     /**
     * onResume
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // A resumed fragment with no dialog is dismissed, and the listener's subviews and the
        // guard view are removed, so nothing is left attached.
        if( getDialog() == null ) {
            dismissAllowingStateLoss();
            removeSubviews();
        }
    }

    /**
     * onPause
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * 表示
     * 
     * @return true=成功  false=失敗
     */
    public boolean show()
    {
        // Without a current activity nothing is shown and false is returned; the fixed tag names
        // the fragment in that activity's manager.
        final FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
        if( currentActivity != null ) {
            show( currentActivity.getSupportFragmentManager(), "UnMediaOverlayView" );
            return true;
        }
        return false;
    }

    /**
     * 非表示
     */
    public void hide()
    {
        // Dismisses only when attached to a fragment manager, but subview cleanup runs either way.
        if( getFragmentManager() != null ) {
            dismissAllowingStateLoss();
        }
        removeSubviews();
    }

    /**
     * サブビューを取り外す
     */
    private void removeSubviews()
    {
        // The listener removes its subviews before the guard view is detached, so they are still
        // in place when it does.
        if( getListener() != null ) {
            getListener().removeSubviews();
        }
        removeGuardView();
    }

    /**
     * ガードビューを取り外す
     */
    private void removeGuardView()
    {
        // Detaches the guard view from its parent and drops a layout listener still pending; the
        // field is then cleared, so isVisibleGuardView returns false from here on.
        if( _guardView != null ) {
            final ViewParent parent = _guardView.getParent();
            if( parent != null ) {
                ((ViewGroup)parent).removeView( _guardView );
            }
            if( _globalLayoutListener != null ) {
                _guardView.getViewTreeObserver().removeGlobalOnLayoutListener( _globalLayoutListener );
            }
        }
        _guardView = null;
    }
    View _guardView;
    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener; 
    
    public View getGuardView()
    {
        return _guardView;
    }

    public boolean isVisibleGuardView()
    {
        if( _guardView == null ) {
            return false;
        } else {
            // Returns false for a guard view that exists but is INVISIBLE or GONE.
            return ( (_guardView.getVisibility() == View.VISIBLE) ? true : false );
        }
    }
    
    /**
     * ダイアログ作成
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) 
    {
        // From here the instance is retained, which onDestroyView checks.
        setRetainInstance( true );
        
        // キー入力はすべて消費する
        final Dialog dialog = new Dialog( getActivity(), R.style.UiProgressRingTheme ) 
        {
            // Returning true from both key handlers consumes every key, the back key included,
            // together with setCancelable(false) below.
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) 
            {
                return true;
            }
            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) 
            {
                return true;
            }
        };	
        // With no saved state both stay GONE, so the layout listener restores nothing.
        int playerBarVisibility = View.GONE;
        int recorderBarVisibility = View.GONE;
        if( savedInstanceState != null ) {
            playerBarVisibility = savedInstanceState.getInt( "playerBarVisibility" );
            recorderBarVisibility = savedInstanceState.getInt( "recorderBarVisibility" );
        }

        // A fully transparent window background lets the activity show through around the guard
        // view.
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.argb( 0, 0, 0, 0 ) ) );
        dialog.setCancelable( false );

        _guardView = getActivity().getLayoutInflater().inflate( R.layout.media_overlay_view, null );
        dialog.addContentView( _guardView, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        // Returns true for every event so no touch reaches the views below; only the three release
        // actions notify the listener.
        _guardView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent event )
            {
                switch( event.getAction() )
                {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    if( getListener() != null ) {
                        getListener().tappedOverlayView();
                    }
                    break;
                }
                return true; // イベント消費
            }
        });
        // サブビューを追加する
        if( getListener() != null ) {
            // Subviews are added before dialog.show(), so they are part of the first layout.
            getListener().addSubviews( _guardView );
        }

        dialog.show();
        
        // Copied into finals so the anonymous listener can capture them.
        final int finalPlayerBarVisibility = playerBarVisibility;
        final int finalRecorderBarVisibility = recorderBarVisibility;
        
        // ガードビューのレイアウトが完了したタイミングでバーの表示状態を復元する（一度だけ）
        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // The host is notified before the guard-view check, so it still hears of the
                // layout after removeGuardView has cleared the field.
                if( getListener() != null ) {
                    getListener().onGlobalLayout();
                }
                if( _guardView == null ) {
                    return;
                }

                // プレーヤーバーの表示状態を復元します。
                if( finalPlayerBarVisibility != View.GONE ) {
                    final View playerBar = _guardView.findViewById( R.id.player_bar );
                    switch( finalPlayerBarVisibility ) {
                    case View.VISIBLE:
                        playerBar.setVisibility( View.VISIBLE );
                        break;
                        
                    case View.INVISIBLE:
                        playerBar.setVisibility( View.INVISIBLE );
                        break;

                    case View.GONE:
                        playerBar.setVisibility( View.GONE );
                        break;
                    }
                }

                // レコーダーバーの表示状態を復元します。
                if( finalRecorderBarVisibility != View.GONE ) {
                    final View recorderBar = _guardView.findViewById( R.id.recorder_bar );
                    switch( finalRecorderBarVisibility ) {
                    case View.VISIBLE:
                        recorderBar.setVisibility( View.VISIBLE );
                        break;
                        
                    case View.INVISIBLE:
                        recorderBar.setVisibility( View.INVISIBLE );
                        break;

                    case View.GONE:
                        recorderBar.setVisibility( View.GONE );
                        break;
                    }
                }
                // Unregistering after one pass makes the restore happen only once; clearing the
                // field means removeGuardView has no listener left to remove.
                _guardView.getViewTreeObserver().removeGlobalOnLayoutListener( _globalLayoutListener );
                _globalLayoutListener = null;
            }
        };
        // Registered after show(), so it fires on the layout pass that follows.
        _guardView.getViewTreeObserver().addOnGlobalLayoutListener( _globalLayoutListener );

        return dialog;
    }

    /**
     * onActivityCreated
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        // Adds nothing beyond the superclass behaviour.
        super.onActivityCreated( savedInstanceState );
    }
}
