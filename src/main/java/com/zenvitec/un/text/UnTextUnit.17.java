package com.zenvitec.un.text;

import android.animation.Animator;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;

public class UnTextUnit extends NtUnitController
    implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler,
               LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
               INsDirectionHandler, IStringWithStrokesArrayDelegate
{
	// current stroke reedit/reconvert mode
	ReeditMode _reeditMode;

	//
	// LOCAL DEFS 
	static class UndoModelDef
	{
		public static final String MODELTYPE_TEXTEDIT =		"textUnitUndo";
		public static final int VERSION_LATEST_TEXTEDIT =	2;
	}

	// copy,cut ,delete, select ... etc
	public enum CommandId
	{
		Copy,				Cut,				Paste,				Delete,
		Select,				SelectAll,
		Reedit,				Reconvert,

		CharDeco,			AlignLeft,			AlignCenter,		AlignRight,
		StrokePen,			Font,				TextSize,			TextColor,
		TextParticalBackgroundColor,
		TextBold,			TextUnderLine,		TextStrikeTrough,	TextItalic,
		
		InsertDateTime,		InsertLineSeparator,	TextUnitStyle,		SeparateUnit,

		BulletedList,		BulletedListNumberd,
		BulletedListLevelDemote,			
		BulletedListLevelPromote,			
		BulletedListRemove,

		// operations for TextUnitStyle
		TextUnitStyleToSystem,

		ViewAuthorInfo,
		VoicePlayFromAuthorInfo,
		VoicePlayFromVoiceTag,
        VoiceDetachVoiceTag,

		DisplayQRCode,		None
	}

    // stroke style and pen style
    private static class PenStyleSet
    {
        public NtPenStyle penStyle;
        public IStrokeStyle strokeStyle;
    }

	// edges of the paper
	private enum PaperEdge
	{
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		NONE
	}

	// switch for rendering strokes
	private enum SetRenderStrokesSwitch
	{
		TOGGLE,
		OFF,
		ON
	}

	// what a cancel operation dismisses
	enum CancelModeType
	{
		Menu,
		MenuAndStrokeReedit
	}

	public enum UnTextUnitOption
	{
		UnTextUnitOption_None					( 0 ),
		UnTextUnitOption_NoSetLocationUI		( 1 ),
		UnTextUnitOption_NoOutsideTapLocationUI	( 2 ),
		UnTextUnitOption_HideDropShadow			( 4 ),
        UnTextUnitOption_AllowMultipleShareEdit ( 8 );

		private int _value;
		
		private UnTextUnitOption ( int value ) 
		{
			_value = value;
		}
		
		public int toIntValue() { return _value; }
		
		/**
		 * Returns null for a value that matches no constant. Values are compared exactly, so a
		 * combination such as 3 is not decoded as a flag set.
		 */
		public static UnTextUnitOption fromIntValue( int value )
		{
			UnTextUnitOption[] items = UnTextUnitOption.values ();
			for ( UnTextUnitOption item : items ) { if ( item.toIntValue () == value ) { return item; } }
			return null;
		}	
	};

	enum TextUnitSizeCheckDoInitType
	{
		TextUnitSizeCheckDoInitType_None		( 0 ),
		TextUnitSizeCheckDoInitType_PlainText	( 1 ),
		TextUnitSizeCheckDoInitType_StringWs	( 2 ),
		TextUnitSizeCheckDoInitType_7notes		( 3 ),
		TextUnitSizeCheckDoInitType_PlainTextPaste	( 4 );
		
		private int _value;
		
		private TextUnitSizeCheckDoInitType ( int value ) 
		{
			_value = value;
		}
		
		public int toIntValue() { return _value; }
		
		public static TextUnitSizeCheckDoInitType fromIntValue( int value )
		{
			TextUnitSizeCheckDoInitType[] items = TextUnitSizeCheckDoInitType.values ();
			for ( TextUnitSizeCheckDoInitType item : items ) { if ( item.toIntValue () == value ) { return item; } }
			return null;
		}	
	};

	// The mode of stroke reedit/reconvert.
	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		/**
		 * Negative values mark a mode waiting to be entered when the drag finishes, and their sign
		 * pairs each with the positive mode of the same size.
		 */
		RePendingReedit( -1 ),
		RePendingReconvert( -2 );

		private int _value;

		ReeditMode( int value )
		{
			_value = value;
		}

		public int toIntValue() { return _value; }

		public static ReeditMode fromIntValue( int value )
		{
			ReeditMode[] items = ReeditMode.values ();
			for ( ReeditMode item : items ) { if ( item.toIntValue () == value ) { return item; } }
			return null;
		}
	};
	
	
	
	//
	// UNDO MANAGER

	private static class UndoPerformer extends NtControllerUndoPerformer
	{
		// For checking Undo model version
		@Override
		public boolean checkUndoModelVersion( IModel model )
		{
			String modelType = model.getModelType ();
			int    version   = model.getVersion ();
			boolean result = true;

			// Only the text-edit model type at exactly the latest version is accepted. Older
			// versions and unknown types are rejected.
			if ( modelType.equals ( UndoModelDef.MODELTYPE_TEXTEDIT ) )
			{
				switch ( version )
				{
				case UndoModelDef.VERSION_LATEST_TEXTEDIT:
					break;
				default:
					result = false;
					break;
				}
			}
			else
			{
				// Unknown model type
				result = false;
				CmLog.info ( "unknown undo model type ({0})", new Object[]{ modelType });
			}
			
			return result;
		}	
	}

	//
	// SELECTION MODIFIER CURSOR
	//
	// HANDLE VIEWS

    private abstract class CursorController
    {
    	abstract boolean forSelection();
    	
    	// update cursor position and redraw cursor
        abstract void updatePosition( HandleView cursor, PointF movedPos );
        
		// Update rotation
		abstract void updateRotate();

		// convert a point in text sprite coordinates to a text position, with hysteresis against the old position
		TextPosition getHysteresisPosition( PointF pos, TextPosition otherPos )
		{
			TextModel tm = getTextModel();
			boolean vrt  = tm.getVerticalWriting();
			LineTable lt = tm.getLineTable();
			
			// In vertical writing, lines run along x, so x picks the line and y picks the spot
			// within it. Horizontal writing swaps the two.
			int li  = lt.getLineIndexForVertical( vrt ? pos.x : pos.y );
			int oli = lt.getLineIndex( otherPos );
			
			if ( vrt )
			{
				int   numLines = lt.getLineCount();

				if ( li == oli - 1 )
				{
					LineInfo li1 = lt.getLineInfoAtIndex( li );
					// Hysteresis toward the old line: when the drag lands on the line just before
					// the old one (lower index), it stays on the old line until it crosses the
					// middle of the new line's width. This keeps the handle from flickering
					// between two adjacent columns.
					li = ( pos.x < (li1.origin.x  + ( li1.size.width / 2.0f )) ? oli : li );
				}
				else
				{
					if ( oli + 1 < numLines )
					{
						LineInfo li1 = lt.getLineInfoAtIndex( oli );
						// When the drag is elsewhere, it jumps to the line after the old one once
						// it is within the first quarter of the old line's width. The bound check
						// keeps oli + 1 a valid index, so an old position on the last line never
						// looks past the end.
						li = ( pos.x < (li1.origin.x  + ( li1.size.width / 4.0f )) ? oli + 1 : li );
					}
				}
				return lt.getPositionForHorizontal( li, pos.y, tm );
			}
			else
			{
				if ( li == oli + 1 )
				{
					LineInfo li1 = lt.getLineInfoAtIndex( li );
					// Horizontal case: moving down one line takes effect only once the point is
					// below the middle of that line's height, so a small wobble over the boundary
					// leaves the handle on the old line.
					li = ( pos.y < (li1.origin.y  + ( li1.size.height / 2.0f )) ? oli : li );
				}
				else
				{
					if ( oli > 0 )
					{
						LineInfo li1 = lt.getLineInfoAtIndex( oli );
						// Moving up from the old line happens once the point is within the top
						// quarter of the old line. oli > 0 guards this, so the first line never
						// asks for index -1.
						li = ( pos.y < (li1.origin.y  + ( li1.size.height / 4.0f )) ? oli - 1 : li );
					}
				}
				return lt.getPositionForHorizontal( li, pos.x, tm );
			}
		}
    }

    // selection modifier cursor
    private class SelectionModifierCursorController extends CursorController
    {
        private HandleView leftHandle;		// left cursor
        private HandleView rightHandle;		// right cursor
        
        public SelectionModifierCursorController()
        {
            leftHandle  = new HandleView( this, HandleView.LEFT );
            rightHandle = new HandleView( this, HandleView.RIGHT );
        }

        // axtivate cursor
        public void setFocus()
        {
            leftHandle.setFocus();
            rightHandle.setFocus();
            
            updateRotate();
        }

        // deactivate cursor
        public void killFocus()
        {
            leftHandle.killFocus();
            rightHandle.killFocus();
        }
        @Override
        public void updateRotate()
        {
			float rotate = 0.0f;
			Matrix m = _sprite.getGlobalMatrix ();
			if ( m != null )
			{
				float[] v = new float[ 9 ]; m.getValues( v );
				// Rotation in degrees is taken from the sprite's global matrix as atan2(skewY,
				// scaleY). For an unrotated matrix, skewY = 0 and scaleY > 0, which gives 0°. A
				// 90° rotation gives skewY = 1 and scaleY = 0, which gives 90°. Scale does not
				// affect the angle.
				rotate = (float)((( Math.atan2( v[Matrix.MSKEW_Y], v[Matrix.MSCALE_Y] )) * 180.0 ) / Math.PI );
			}

			if ( getTextModel().getVerticalWriting() )
			{
				// Vertical writing turns the handle a further -90° so that it lies along the
				// vertical column.
				rotate -= 90.0f;
			}
			leftHandle.setRotation( rotate );
			rightHandle.setRotation( rotate );
        }

        public void verticalWritingChanged()
        {
			leftHandle.verticalWritingChanged();
			rightHandle.verticalWritingChanged();
        }

        @Override
        public boolean forSelection()
        {
        	return true;
        }

        // display cursor
        public void show()
        {
            updatePosition();
            
            hideInsertionPointCursorController();
            
            leftHandle.show();
            rightHandle.show();
        }

        // clear cursor immediately
        public void hideImmediately()
        {
            leftHandle.hideImmediately();
            rightHandle.hideImmediately();
        }

        public boolean isShowing()
        {
            return leftHandle.isShowing() || rightHandle.isShowing();
        }

        // update cursor position corresponding to caret positions
        public void  updatePosition()
        {
        	TextRange tr = getSelectedTextRange();
        	TextPosition ss = tr.getStart();
        	TextPosition se = tr.getEnd();
        	
            leftHandle.positionAtCursor( ss );
            rightHandle.positionAtCursor( se );
        }

        // update the cursor
        @Override
        public void updatePosition( HandleView cursor, PointF movedPos )
        {
        	TextRange tr = getSelectedTextRange();

        	TextPosition start = tr.getStart ();
        	TextPosition end   = tr.getEnd ();
        	TextPosition o = ( cursor == leftHandle ? start : end );
        	
        	TextPosition n = getHysteresisPosition( viewportToTextSprite( movedPos ), o );
        	
        	if ( cursor == leftHandle )
        	{
        		if ( n.compareTo ( start ) == 0 )
        		{
        			// A drag that resolves to the current start does nothing, which avoids
        			// redundant range-change notifications.
        			return;
        		}
        		// If position of a cursor to move and position of other cursor are same,
        		// then move a cursor back from other cursor, by one position.
        		TextPosition ppp = getTextModel ().positionFromPosition ( end, -1 );
        		if ( 1 == n.compareTo( ppp ) )
        		{
        			n = ppp;
        		}
        		setSelectedTextRange( new TextRange( n, end ) );
        		notifySelectedRangeChanged ();
        	}
        	else
        	{
        		if ( n.compareTo ( end ) == 0 )
        		{
        			return;
        		}
        		// If position of a cursor to move and position of other cursor are same,
        		// then move a cursor forward from other cursor, by one position.
        		TextPosition ppp = getTextModel ().positionFromPosition ( start, 1 );
        		if ( -1 == n.compareTo( ppp ) )
        		{
        			n = ppp;
        		}
        		setSelectedTextRange( new TextRange( start, n ) );
        		notifySelectedRangeChanged ();
        	}
        }
    }

    private class InsertionPointCursorController extends CursorController
    {
    	private final HandleView handle;
    	
    	public InsertionPointCursorController()
    	{
    		handle = new HandleView( this, HandleView.CENTER );
    	}

        // activate
        public void setFocus()
        {
            handle.setFocus();
            
            updateRotate();
        }
        // deactivate
        public void killFocus()
        {
            handle.killFocus();
        }
        @Override
        public void updateRotate()
        {
			float rotate = 0.0f;
			Matrix m = _sprite.getGlobalMatrix ();
			if ( m != null )
			{
				float[] v = new float[ 9 ]; m.getValues( v );
				rotate = (float)((( Math.atan2( v[Matrix.MSKEW_Y], v[Matrix.MSCALE_Y] )) * 180.0 ) / Math.PI );
			}

			if ( getTextModel().getVerticalWriting() )
			{
				rotate -= 90.0f;
			}
			handle.setRotation( rotate );
        }

        @Override
        public boolean forSelection()
        {
        	return false;
        }

        public void show()
        {
        	updatePosition();
        	
        	handle.show();
        	
            hideDelayed();
        }
                
        private void hideDelayed()
        {
        	handle.hideDelayed();
        }

        public void hideImmediately()
        {
        	handle.hideImmediately();
        }

        public boolean isShowing()
        {
        	return handle.isShowing();
        }

        public void updatePosition()
        {
			TextRange tr = getSelectedTextRange ();

			TextPosition ip = tr.getEnd ();

			handle.positionAtCursor( ip );
        }

        @Override
        public void updatePosition( HandleView cursor, PointF movedPos )
        {
        	movedPos = viewportToTextSprite( movedPos );
        	TextPosition o = getSelectedTextRange().getEnd();
        	TextPosition n = getHysteresisPosition( movedPos, o );
        	// The caret is moved, and a notification sent, only when the resolved position differs
        	// from the current one.
        	if ( n.compareTo( o ) != 0 )
        	{
        		setSelectedTextRange ( new TextRange( n ) );
        		notifySelectedRangeChanged ( true );
        	}
        }

    }
    
    private class HandleView implements View.OnTouchListener, Animator.AnimatorListener
    {
    	public static final int LEFT = 0;
    	public static final int CENTER = 1;
    	public static final int RIGHT = 2;
    	
    	/**
    	 * The handle stays fully visible for 3000 ms, then fades out over 350 ms. onAnimationEnd
    	 * then makes it invisible.
    	 */
    	private static final int FADE_OUT_START_DELAY = 1000 * 3;
    	private static final int FADE_OUT_DURATION = 350;
    	
		private Point position;
    	private PointF pressedOffset;
    	
    	private CursorController	controller;
    	private View 				cursorView;
    	private boolean				isShowing;
    	private int					handleKind;
    	
    	public HandleView( CursorController controller, int pos )
    	{
    		this.controller = controller;
    		
    		NtRetainData retainData = NtEditorWindowController.retainData();
    		// With no retain data or cursor views, cursorView stays null and handleKind keeps its
    		// default. Later calls to setFocus, show and setRotation would then dereference null.
    		if ( retainData == null ) return;
    		TextCursors cursors = (TextCursors)retainData.get( "textCursors" );
    		if ( cursors == null ) return;
    		handleKind = pos;
            TextModel tm = getTextModel();
        	boolean vrt  = tm.getVerticalWriting();
    		switch ( pos )
    		{
    		// In vertical writing, the left and right handle views swap, so each handle keeps the
    		// image that matches its side after the -90° rotation.
    		case LEFT:		cursorView = vrt ? cursors._selR : cursors._selL; break;
    		case CENTER:    cursorView = cursors._ins; break;
    		case RIGHT:		cursorView = vrt ? cursors._selL : cursors._selR; break;
    		}
    	}

		public void setRotation( float rotate )
		{
			cursorView.setRotation( rotate );
		}
		
		public void verticalWritingChanged()
		{
			// The insertion handle uses the same view in both writing directions, so it has
			// nothing to rebind.
			if ( handleKind == CENTER )
			{
				return;
			}
			NtRetainData retainData = NtEditorWindowController.retainData();
			if ( retainData == null ) return;
			TextCursors cursors = (TextCursors)retainData.get( "textCursors" );
			if ( cursors == null ) return;
			
			TextModel tm = getTextModel();
	    	boolean vrt  = tm.getVerticalWriting();
			switch ( handleKind )
			{
			case LEFT:		cursorView = vrt ? cursors._selR : cursors._selL; break;
			case CENTER:	break;
			case RIGHT:		cursorView = vrt ? cursors._selL : cursors._selR; break;
			}
		}
    	
    	public void setFocus()
    	{ 
    		cursorView.setOnTouchListener( this );
    		// The listener is set on the view's shared animator, so any fade that ends, including
    		// one from hideDelayed, hides the view through onAnimationEnd.
    		cursorView.animate().setListener ( this );
    	}

    	public void killFocus()
    	{
    		cursorView.setOnTouchListener( null );
    		// The running animation is cancelled before the listener is removed, so a pending fade
    		// cannot reach a handle that has lost focus.
    		cursorView.animate().cancel ();
    		cursorView.animate().setListener ( null );
    		cursorView.setVisibility ( View.INVISIBLE );
    		isShowing = false;
    		
    	}

    	// when animation of cursor completed
    	@Override
	    public void  onAnimationEnd( Animator animation)
    	{
    		cursorView.setVisibility ( View.INVISIBLE );
    		isShowing = false;
    	}
    	
    	@Override
    	public void onAnimationCancel(Animator animation) {}
    	@Override
    	public void onAnimationRepeat(Animator animation) {}
    	@Override
    	public void onAnimationStart(Animator animation) {}
    	
    	// event on cursor contact
		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			switch ( event.getActionMasked () )
			{
			case MotionEvent.ACTION_DOWN: onActionDown( event ); break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: onActionUp( event ); break;
			case MotionEvent.ACTION_MOVE: onActionMove( event ); break;
			}
			// All touches are consumed so that the drag stays on the handle and is not passed on
			// to views beneath it.
			return true;
		}

		public void transformMatrixToGlobal ( View v, Matrix matrix )
		{
			ViewParent parent = v.getParent();
			if ( parent instanceof View )
			{
				View vp = (View)parent;
				// Recursion builds the matrix from the root down. Each ancestor's scroll is
				// undone, then the view's offset and its own transform (rotation, scale,
				// translation) are prepended. The result maps view-local points to root
				// coordinates.
				transformMatrixToGlobal( vp, matrix );

				matrix.preTranslate ( -vp.getScrollX(), -vp.getScrollY() );
			}

			matrix.preTranslate ( v.getLeft(), v.getTop() );
			matrix.preConcat ( v.getMatrix() );
		}

		public void transformMatrixToLocal ( View v, Matrix matrix )
		{
			ViewParent parent = v.getParent();
			if ( parent instanceof View )
			{
				View vp = (View)parent;
				transformMatrixToLocal( vp, matrix );

				// This is the inverse of transformMatrixToGlobal. It applies the steps in reverse
				// order with post-operations and the inverted view matrix, so the result maps root
				// coordinates into v's local space.
				matrix.postTranslate ( vp.getScrollX(), vp.getScrollY() );
			}

			matrix.postTranslate ( -v.getLeft(), -v.getTop() );
			Matrix matrix2 = new Matrix();
			v.getMatrix().invert( matrix2 );
			matrix.postConcat( matrix2 );
		}

		/**
		 * Maps a point in srcView coordinates through the common root into dstView coordinates.
		 * Both views must share the same root for the result to mean anything.
		 */
		private PointF convertPoint( PointF pt, View srcView, View dstView )
		{
			Matrix m1 = new Matrix ();
			transformMatrixToGlobal ( srcView, m1 );

			Matrix m2 = new Matrix ();
			transformMatrixToLocal ( dstView, m2 );

			float[] fpt = new float[] { pt.x, pt.y };
			m1.mapPoints(fpt);
			m2.mapPoints( fpt );
			PointF ret = new PointF( fpt[0], fpt[1] );
			return ret;
		}

    	// event on cursor contact
        private void onActionDown( MotionEvent event )
        {
        	Viewport _viewport = getViewport ();
        	
        	// convert to position as relative position from the upper left corner window

			PointF pos = new PointF ( event.getX(), event.getY () );
			pos = convertPoint( pos, cursorView, _viewport );

			// The view's origin without its translation is mapped into the viewport. The
			// difference from the touch point is the grab offset. Subtracting it on each move
			// keeps the handle's anchor, not the finger, on the text.
			PointF offsetPos = new PointF( -cursorView.getTranslationX(), -cursorView.getTranslationY() );
			offsetPos = convertPoint( offsetPos, cursorView, _viewport );

			// offset draft position due to cursor contact
			pressedOffset = new PointF ( pos.x - offsetPos.x, pos.y  - offsetPos.y );

        	// cursor display
            show();

            // release re-edit mode
            if( ReeditMode.ReNone != _reeditMode )
            	_reeditMode = switchReeditPendingMode( _reeditMode );

            // context menu cancel
            clearContextMenu();
        }

        // update position due to after movement of cursor
        private void onActionMove( MotionEvent event )
        {
        	// A move that arrives without a prior down, for example after refocus, is ignored
        	// because no grab offset exists yet.
        	if ( pressedOffset == null )	// pressedOffset is initialized in onActionDown().
        	{
        		return;
        	}
        	PointF srcPos = new PointF ( event.getX (), event.getY () );
        	srcPos = convertPoint( srcPos, cursorView, getViewport () );

        	PointF pos = new PointF ( srcPos.x - pressedOffset.x, srcPos.y - pressedOffset.y );
        	controller.updatePosition ( this, pos );
        }

        // post-update of cursor position
        private void onActionUp( MotionEvent event )
        {
        	//
        	// select context menu if cursor indicate select area
        	//
        	if ( controller.forSelection () )
        	{
        		// When the selection drag ends in a pending mode, that re-edit mode is entered
        		// instead of showing the context menu.
        		if( reeditModeIsPending ( _reeditMode ) )
        			enterStrokeReeditMode( switchReeditPendingMode( _reeditMode ) );
        		else
                    appearContextMenu();
        	}
        	else
        	{
                // The insertion handle starts its delayed fade again once the finger lifts.
                hideDelayed();
        	}
        }
       
        //---------------------------------------------------
        // cursor display
        public void show()
        {
        	// Any fade still running is cancelled so that the alpha reset below is not overridden.
        	// position must already be set by positionAtCursor, or this fails.
        	cursorView.animate().cancel();
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams )cursorView.getLayoutParams();
        	params.setMargins( position.x, position.y, 0, 0 );
        	cursorView.setLayoutParams( params );
            cursorView.setAlpha( 1.0f );
            cursorView.setVisibility( View.VISIBLE );
            isShowing = true;
        }
        // fade out cursor after a delay
        public void hideDelayed()
        {
            ViewPropertyAnimator anim = cursorView.animate();
            anim.setStartDelay( FADE_OUT_START_DELAY );
            anim.setDuration( FADE_OUT_DURATION );
            anim.alpha( 0.0f );
        }
        // clear cursor immediately
        public void hideImmediately()
        {
        	cursorView.animate().cancel();
            cursorView.setVisibility( View.INVISIBLE );
            isShowing = false;
        }
        public boolean isShowing()
        {
            return isShowing;
        }

        // The controller passes pos for
        //  [selection cursor] TP of a boundary of selection
        //  			  or an end of selection
        //		[insertion cursor] TP to show
        public void positionAtCursor( TextPosition pos )
        {
        	TextModel model = getTextModel();
        	boolean verticalWriting = model.getVerticalWriting();
        	
        	PointF localPos;

			if ( !controller.forSelection () )
			{
				//
      	        // for insertion cursor handle
      	        
      	        // Get a global coordinate from pos (i.e. textSprite coordinate)

				RectF caretRect = model.caretRectInWholeViewForPosition ( pos );

				if ( verticalWriting )
				{
					// Vertical writing

					// The right center of caret rect is adopted for local position.
					localPos = new PointF ( caretRect.right, caretRect.top );
					// The vertical caret is anchored at its right edge, centred on its height,
					// which is where the rotated handle attaches.
					localPos.y += ( caretRect.height () / 2f );
				}
				else
				{
					// Horizontal writing

					// The bottom center of caret rect is adopted for local position.
					localPos = new PointF ( caretRect.left, caretRect.bottom );
					// The horizontal caret is anchored at its bottom edge, centred on its width.
					localPos.x += ( caretRect.width () / 2f );
				}
			}
			else
			{
				//
				// for selection cursor handle
				//

				LineTable lineTable = model.getLineTable ();

				RectF charRect = lineTable.getRectOfTextPosition ( pos, model );

				LineInfo lineInfo = lineTable.getLineInfoAtPosition ( pos );

				if ( verticalWriting )
				{
					// Vertical writing

					// The right top position of charRect is adopted for local position.

					// We must adjust x position of lineInfo. Don't confuse x and y.
					localPos = new PointF ( lineInfo.origin.x + lineInfo.size.width, charRect.top );
				}
				else
				{
					// Horizontal writing

					// The left bottom position of charRect is adopted for local position.

					// We must adjust y position of lineInfo. Don't confuse x and y.
					localPos = new PointF ( charRect.left, lineInfo.origin.y + lineInfo.size.height );
				}
			}

			moveTo ( textSpriteToViewport ( localPos ) );
        }

        private void moveTo( PointF pos )
        {
        	// Viewport coordinates are truncated to whole pixels for the layout margins. For
        	// example, 12.7 becomes 12.
        	position =new Point ( (int)pos.x, (int)pos.y );
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams )cursorView.getLayoutParams();
        	params.setMargins( position.x, position.y, 0, 0 );
        	cursorView.setLayoutParams( params );
        }
    	
    }
}
