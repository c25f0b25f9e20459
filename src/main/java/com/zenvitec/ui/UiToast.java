/*
 * Shows a bottom-centered popup message, one at a time. The static show helpers inflate a layout,
 * set its text and replace any popup already on screen. The static sInstance holds the visible
 * popup. show dismisses the previous popup before creating the next, and dismiss clears sInstance
 * when it is the popup being closed. When a positive duration is set, showAtLocation posts a
 * delayed dismiss on a Handler, and dismiss removes it. The first show call registers a listener
 * so that popups close once no activity remains.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.noteanytime.R;

public class UiToast extends PopupWindow
{
	// whether the activity change listener has been registered
	static private boolean sActivityListenerRegistered = false;

	// instance maintained while any toast is visible
	static private UiToast sInstance	=	null;

	// called on dismiss to reset sInstance
	static private Runnable sOnDismissedListener =	new Runnable()
	{
		// Resets sInstance only when the popup it holds is no longer on screen, so a popup that is
		// still showing keeps its reference.
		public void run() { if ( sInstance != null && !sInstance.isShowing() ) sInstance = null; }
	};
	
	public UiToast( View content )							{ super( content,	ViewGroup.LayoutParams.WRAP_CONTENT,	ViewGroup.LayoutParams.WRAP_CONTENT	);	}
	public UiToast( View content, int width, int height )	{ super( content,	width,														height														);	}
	public UiToast()										{ super( null, 0, 0															);	}

	/**
	 * -1 means no animation style has been stored for reapplying on show.
	 */
	protected int					mAnimationStyleId	=	-1;
	/**
	 * Milliseconds until auto-dismiss; only values above zero schedule one, so -1 or 0 leaves the
	 * popup up until dismissed.
	 */
	protected int					mDuration			=	-1;

	/**
	 * The id is kept so every later showAtLocation call applies it again before showing.
	 */
	public void setAnimationStyle( int id )		{ mAnimationStyleId = id;		super.setAnimationStyle( id );	}
	public void setOnDismissedListener( Runnable onDismissed ) { mOnDismissed = onDismissed; }
	protected Handler				mHandler			=	null;
	protected Runnable 				mDismissCallback	= 	null; 
	protected Runnable				mOnDismissed = null;
	
	public void showAtLocation( View parent, int gravity, int x, int y )
	{
		CmLog.debug( "UiToast.showAtLocation()" );

		if ( mAnimationStyleId != -1 ) {
			super.setAnimationStyle( mAnimationStyleId );
		}

		if ( mDuration > 0 )
		{
			// The no-argument Handler binds to the calling thread's Looper, so showing a popup
			// with a duration needs a thread that has one, normally the UI thread.
			mHandler = new Handler();
			mDismissCallback = new Runnable()
			{
				@Override
				public void run()
				{
					// Errors from the delayed dismiss are logged here instead of escaping into the
					// Handler's looper.
					try		{	dismiss();	}
					catch( Throwable th )	{	CmLog.error( th, "UIToast/dismiss error." );	}
				}
			};
			// For example, a duration of 2000 closes the popup about two seconds after it is
			// shown.
			mHandler.postDelayed( mDismissCallback, mDuration );
		}
		super.showAtLocation( parent, gravity, x, y );
	}
	
	public void dismiss()
	{
		try
		{
			// Clears the static reference only for the tracked popup, so dismissing an older popup
			// does not drop the newer one.
			if ( sInstance == this )
			{
				sInstance = null;
			}
			// The listener runs before the window is actually removed.
			if ( mOnDismissed != null ) mOnDismissed.run();

			CmLog.debug( "UiToast.dismiss()" );

			// Cancels a pending auto-dismiss after a manual dismiss. Nulling both fields makes a
			// repeated dismiss skip this block.
			if ( mDismissCallback != null && mHandler != null )
			{
				mHandler.removeCallbacks( mDismissCallback );
				mHandler = null;
				mDismissCallback = null;
			}

			super.dismiss();
		}
		catch( Exception e )
		{
			CmLog.error( e, "UIToast.dismiss error." );
		}
	}
	
	public void hide()
	{
		dismiss();
	}


	public void setDuration( int duration )
	{
		mDuration = duration;
	}

	/*== static methods == */

	public static UiToast
	show( View parentView, View contentView, int duration )
	{
		// The flag is never reset, so the listener is registered once per process.
		if ( sActivityListenerRegistered == false )
		{
			sActivityListenerRegistered = true;

			UiCurrentActivityManager.getInstance().addActivityChangeListener( "UiToast", new ICmEventHandler<UiCurrentActivityManager.ActivityInfo>()
			{
				@Override
				public void invoke( UiCurrentActivityManager.ActivityInfo args )
				{
					// dismiss the current toast when no activity remains
					if ( args.getNewActivity() == null )
					{
						UiToast.dismissAll();
					}
				}
			} );
		}

		// The previous popup is closed first, which keeps at most one tracked popup.
		if ( sInstance != null ) sInstance.dismiss();
		sInstance = new UiToast( contentView );
		sInstance.setDuration( duration );
		sInstance.setOnDismissedListener( sOnDismissedListener );
		// Bottom center, raised 50 pixels from the bottom edge.
		sInstance.showAtLocation( parentView, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 50 );
		sInstance.setAnimationStyle( R.style.ui_toast_animation );
		return sInstance;
	}

	private static UiToast
	_showView( View parentView, int layoutId, int duration, String message )
	{
		LayoutInflater inflater = (LayoutInflater)CmUtils.getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The layout must contain a TextView with id text; if none is found, tv is null and
		// setText throws.
		View view = inflater.inflate( layoutId, null );
		TextView tv = (TextView)view.findViewById( R.id.text );
		tv.setText( message );
		return show( parentView, view, duration );
	}

	public static UiToast
	showText( View parentView, int duration, String message )
	{
		return _showView( parentView, R.layout.toast_text_view, duration, message );
	}
	

	public static UiToast
	showProgress( View parentView, int duration, String message )
	{ 
		return _showView( parentView, R.layout.toast_progress_view, duration, message );
	}

	
	public static void
	dismissAll()
	{
		// Does nothing when no popup is tracked.
		if ( sInstance != null )
		{
			sInstance.dismiss();
		}
	}
}
