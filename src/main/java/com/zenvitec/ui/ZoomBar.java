/*
 * Provides a vertical zoom slider fragment. A drag maps the touch height to a thumb position from
 * 0 to 1, which is mapped linearly onto a log-scale zoom range and sent to a ScrollButtonManager
 * as a zoom factor. setZoom does the reverse to place the thumb, with the top of the bar meaning
 * maximum zoom. The manager also supplies the space that sets the bar's height, and it is in
 * screen-shot mode while a drag is in progress. The manager must be set before the view is created
 * for the initial height adjustment to apply.
 */
package com.zenvitec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class ZoomBar extends Fragment
{
	static public final int LOCATION_LEFT	=	0;
	static public final int LOCATION_RIGHT	=	1;

	private static final float	POS_RANGE_EXCLUDE	=	73f;	// dip excluded from the bar height to get the thumb's travel range
	/**
	 * Pulls both log-scale ends slightly inward, so the extreme thumb positions map to zooms just
	 * inside the given range.
	 */
	private static final float	ZOOMSCALE_EPSILON	=	1.0e-4f;
	private static final float	NOHIT_MARGIN	=	20f;		// margin at both ends of the view in which a touch never starts dragging

	private View					_thumb		=	null;
	private float					_pos		=	0f;
	/**
	 * This default thumb travel is used until adjustHeight recomputes it from the manager's space.
	 */
	private float					_posRange =	CmUtils.dipToPx( 143f );
	private int						_location	=	LOCATION_RIGHT;

	private float					_minZoom	=	0f;				// in log scale
	/**
	 * With the default minimum of log 1 = 0, the default zoom range is 1 to 4.
	 */
	private float					_maxZoom	=	(float)Math.log( 4.0 );

	private ScrollButtonManager		_manager	=	null;
	private boolean					_dragging	=	false;

	@Override
	public View
	onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.editor_zoom_bar, container, false );

		adjustHeight( view );

		_thumb = view.findViewById( R.id.button_zoombar_thumb );

		moveThumb( _pos );

		view.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean		onTouch( View v, MotionEvent e ) { return ZoomBar.this.onTouch( e ); }
		} );

		// The layout places the bar on the right by default, so only the left location needs its
		// rules changed.
		if ( _location != LOCATION_RIGHT ) innerSetLocation( view );
		return view;
	}

	public void
	setScrollButtonManager( ScrollButtonManager manager )
	{
		_manager = manager;
	}

	/** stores min/max zoom in log scale */
	public void
	setZoomRange( float min, float max )
	{
		// For example, setZoomRange(1, 4) stores about 0.0001 and 1.3862.
		_minZoom = (float)Math.log( min ) + ZOOMSCALE_EPSILON;
		_maxZoom = (float)Math.log( max ) - ZOOMSCALE_EPSILON;
	}

	public void
	setZoom( float zoom )
	{
		// With range 1 to 4, zoom 2 gives log 0.693, which is a position of about 0.5, so the
		// thumb is centered. Out-of-range zooms are clamped by moveThumb, and zoom 0 gives
		// negative infinity, clamped to 0.
		float pos = ((float)Math.log( zoom ) - _minZoom) / (_maxZoom - _minZoom);
		moveThumb( pos );
	}

	private void
	moveThumb( float pos )
	{
		if ( pos < 0f ) pos = 0f;
		else if ( pos > 1f ) pos = 1f;

		_pos = pos;

		// Position 0 shifts the thumb down by half the travel, and 1 shifts it up by half. With a
		// 200 px travel, 0.75 gives -50 px. Before the view exists _thumb is null, so only _pos is
		// kept, and onCreateView applies it.
		if ( _thumb != null ) _thumb.setTranslationY( (0.5f - pos) * _posRange );
	}

	private boolean
	onTouch( MotionEvent e )
	{
		switch ( e.getAction() )
		{
		case MotionEvent.ACTION_DOWN:
		{
			// no drag if outer part is hit
			float y = e.getY();
			float marg = CmUtils.dipToPx( NOHIT_MARGIN );
			// A touch within 20 dip of either end is consumed but starts no drag, so the following
			// moves and the release are ignored.
			if( y < marg || y > getView().getHeight() - marg )
			{
				return true;
			}

			if ( _manager != null ) _manager.setScreenShotMode( true );

			trackPos( e.getY() );
			_dragging = true;
			return true;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			// A release without a drag falls through and returns false.
			if ( _dragging == false ) break;

			_dragging = false;
			if ( _manager != null ) _manager.setScreenShotMode( false );

			return true;
		}

		case MotionEvent.ACTION_MOVE:
		{
			if ( _dragging == false ) break;

			trackPos( e.getY() );
			return true;
		}
		}

		return false;
	}

	/** [in] y: position in local coord */
	private void
	trackPos( float y )
	{
		// Inverts moveThumb's mapping. With view height 300 and travel 200, y = 50 gives 0.5 - (50
		// - 150) / 200 = 1.0, the top end.
		float pos = 0.5f - ( y - getView().getHeight()/2.0f ) / _posRange;
		moveThumb( pos );

		if ( _manager != null )
		{
			// Uses the clamped _pos rather than the raw value, and exp turns the log value back
			// into a zoom factor.
			float zoom = _minZoom + _pos * ( _maxZoom - _minZoom );
			_manager.setZoom( (float)Math.exp( zoom ) );
		}
	}

	/** LOCATION_LEFT, LOCATION_RIGHT */
	public void
	setLocation( int location )
	{
		if ( location == _location ) return;

		_location = location;

		View view = getView();
		if ( view != null ) innerSetLocation( view );
	}

	private void
	innerSetLocation( View view )
	{
		// The view's parent must be a RelativeLayout, or this cast fails.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		if ( _location == LOCATION_RIGHT )
		{
			// Passing 0 removes the opposite rule, so the two alignments are never set together.
			params.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
			params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
		}
		else
		{
			params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
			params.addRule( RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE );
		}

		view.requestLayout();
	}

	/** recomputes the bar height from the space available for it */
	public void
	adjustHeight()
	{
		View view = getView();
		if ( view == null ) return;

		adjustHeight( view );
		view.requestLayout();
	}

	private void
	adjustHeight( View view )
	{
		// Without a manager, the height and thumb travel are left unchanged.
		if ( _manager == null ) return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		// For example, 500 px of space and a 20 px bottom margin give a height of 480, and at
		// density 1 a thumb travel of 407.
		params.height = _manager.getZoomBarSpace() - params.bottomMargin;

		_posRange = params.height - CmUtils.dipToPx( POS_RANGE_EXCLUDE );

		// Moves the thumb again so it matches the new travel range.
		moveThumb( _pos );
	}

	public void
	hide()
	{
	}
	public void
	show()
	{
	}
}
