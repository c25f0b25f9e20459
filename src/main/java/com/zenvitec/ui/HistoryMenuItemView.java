/*
 * A row in a recent-document menu, built by inflating a layout into itself, with a label, a
 * document icon and a close icon. setDrawables and setText style the row, and setMenuItemInfo
 * supplies the list item and an event handler, both held weakly. The row tracks its own pressed
 * state from touch events. A release while still pressed reports a delete when both the press and
 * the release land at or right of the close icon's left edge, and reports a select otherwise.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtMRUDocList;

import java.lang.ref.WeakReference;

public class HistoryMenuItemView extends FrameLayout 
{	
	/**
	 * Receives the list item for a completed tap; the delete callback is chosen when the close
	 * icon was hit.
	 */
	public interface HistoryMenuEventHandler {
		void onMenuItemSelect( NtMRUDocList.Item item );
		void onMenuItemDelete( NtMRUDocList.Item item );
	}

	private static final int LAYOUT_ID = R.layout.control_history_menu;
    private static final int STYLE_ID[] = null;
    
    private ImageView	mCloseButton;
    /**
     * Set on ACTION_DOWN when the press began on the close icon; ACTION_UP reports a delete only
     * if this is set and the release is also on the icon.
     */
    private boolean		mClosing;
    /**
     * Scratch rectangle reused for both the row's visible bounds and the close icon's visible
     * bounds.
     */
    private Rect		mRect;
    
    /**
     * Weak references: the caller must keep the handler and item alive elsewhere, or get() returns
     * null when the row is tapped.
     */
    private WeakReference<HistoryMenuEventHandler>	mHistoryMenuEventHandler;
    private WeakReference<NtMRUDocList.Item>		mMruItem;
    
    //----------------------------------------------------------------------------------------------------
	public HistoryMenuItemView(Context context) {
		super(context);
		
		init( context, null );
    }

    //----------------------------------------------------------------------------------------------------
    public HistoryMenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //----------------------------------------------------------------------------------------------------
    public HistoryMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init( context, attrs );
    }

    //----------------------------------------------------------------------------------------------------
    private void init( Context context, AttributeSet attrs ){
        
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the parent, so the layout's views become children and
        // findViewById below can reach them.
        inflater.inflate(LAYOUT_ID, this);
        if( attrs != null && STYLE_ID != null ){
            TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ID);
            a.recycle();
        }
        mCloseButton = (ImageView)findViewById(R.id.closeIcon);
        mRect = new Rect();
    }

    //----------------------------------------------------------------------------------------------------
    public void setDrawables( ColorStateList labelTextColor, StateListDrawable bgDrawable, StateListDrawable docIcon ){
    	View itemView = findViewById(R.id.itemView);
    	itemView.setBackgroundDrawable(bgDrawable);
    	
    	TextView label = (TextView)findViewById(R.id.label);
    	label.setTextColor(labelTextColor);
    	
    	ImageView icon = (ImageView)findViewById(R.id.docIcon);
    	icon.setImageDrawable(docIcon);
    }

    //----------------------------------------------------------------------------------------------------
    public void setText( String text ){
    	TextView label = (TextView)findViewById(R.id.label);
    	label.setText(text);
    }
    
    //----------------------------------------------------------------------------------------------------
    public void setMenuItemInfo( NtMRUDocList.Item item, HistoryMenuEventHandler handler ){
    	// Replaces any earlier pair; it must be called before a release is handled, because
    	// ACTION_UP reads the handler reference directly.
    	mHistoryMenuEventHandler = new WeakReference<HistoryMenuEventHandler>(handler);
    	mMruItem = new WeakReference<NtMRUDocList.Item>(item);
    }
    
    //----------------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize( widthMeasureSpec );
        // Passes the parent's width as an upper limit instead of as given, so the content may
        // measure narrower than the space offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), heightMeasureSpec );
    }

    //----------------------------------------------------------------------------------------------------
    private boolean isEventOnItem( int x, int y ){
    	// Returns false when no part of the row is visible, so no hit is reported.
    	if( !getGlobalVisibleRect(mRect) ){
    		return false;
    	}
    	return mRect.contains(x, y);
    }

    //----------------------------------------------------------------------------------------------------
    private boolean isEventOnCloseButton( MotionEvent event ){
    	
    	// Raw event coordinates are used because they are compared against getGlobalVisibleRect
    	// bounds rather than view-local ones.
    	int x = Math.round( event.getRawX() );
    	int y = Math.round( event.getRawY() );
    	
    	// Rectangle of control view  
    	if( !isEventOnItem(x, y) ){
        	return false;	
        }
    	
    	// Rectangle of close button
    	if( !mCloseButton.getGlobalVisibleRect(mRect) ){
    		return false;
    	}

    	// 縦方向はテストしない
		if( mRect.left <= x ){
			return true;
		}
    	return false;
    }
    
    //----------------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
        int action = event.getAction();
        boolean handled = false;

        switch (action) {
        case MotionEvent.ACTION_HOVER_ENTER:
            setHovered(true);
            handled = true;
            break;
        case MotionEvent.ACTION_HOVER_EXIT:
            setHovered(false);
            handled = true;
            break;
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            // The close decision is made once, at press time; a release on the icon alone is not
            // enough.
            mClosing = isEventOnCloseButton(event);
            handled = true;
            break;
        case MotionEvent.ACTION_MOVE:        	
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Uses local coordinates; leaving the row's bounds clears the pressed state, and
            // moving back inside sets it again.
            boolean isInside = (x >= 0 && y >= 0 && getWidth() >= x && getHeight() >= y);
            setPressed(isInside);
            handled = true;
            break;
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            handled = true;
            break;
        case MotionEvent.ACTION_UP:
        	// Only a release while still pressed fires a callback, so a press dragged off the row
        	// and released outside does nothing.
        	if( isPressed() ){
        		HistoryMenuEventHandler handler = mHistoryMenuEventHandler.get(); 
        		if( handler != null ){
        			if( mClosing && isEventOnCloseButton(event) ){
        				// The item passed may be null if its weak reference was cleared.
        				handler.onMenuItemDelete(mMruItem.get());
        			} else {
        				handler.onMenuItemSelect(mMruItem.get());
        			}
                }
        	}
            setPressed(false);
            handled = true;
            break;
        }
        
        // The listed actions are consumed here; any other action goes to the default FrameLayout
        // handling.
        return handled || super.onTouchEvent(event);
	}
}
