/*
 * Shows a popup image strip beside an anchor view and turns a touch position into one of several
 * drawable levels, so dragging across the strip selects a cell. The constructor inflates the
 * layout, sizes the image and fixes the popup size. popup() positions the window from the anchor
 * and records its on-screen rectangle. onTouch() maps a screen point inside that rectangle to a
 * cell index, then to a level from the levels array, and shows it on the image. popup() must run
 * before onTouch(), because until then the rectangle is empty and every touch yields the none
 * level.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenvitec.mazec.RHelper;

public class PopupMenu extends PopupWindow {

	/**
	 * Direction in which the cells run away from the anchor. The ABOVE_TARGET variants run
	 * horizontally but place the whole popup above the anchor rather than over it.
	 */
	public static final int EXPAND_TO_NORTH = 0;
	public static final int EXPAND_TO_SOUTH = 1;
	public static final int EXPAND_TO_WEST  = 2;
	public static final int EXPAND_TO_EAST  = 3;
	public static final int EXPAND_ABOVE_TARGET_TO_WEST = 4;
	public static final int EXPAND_ABOVE_TARGET_TO_EAST = 5;

	Context mContext;
	private int mWidth;
	private int mHeight;
	private int mExpandTo;
	private ImageView mImageView;
	private int mLevelNum;
	/**
	 * Maps a cell index to the drawable level shown, where index 0 is the cell nearest the anchor.
	 */
	private int[] mLevels;
	private int mLevelNone;
	private int mSelectedLevel;
	private int mLocationOffsetX = 0;
	private int mLocationOffsetY = 0;

	/**
	 * Pixels added on every side of the touch rectangle and subtracted from the touch distance, so
	 * a touch slightly outside still counts as the first or last cell.
	 */
	private static final int TOUCH_SENSITIVITY = 5;
	/**
	 * Popup bounds in screen coordinates, enlarged by TOUCH_SENSITIVITY; set by popup() and read
	 * by onTouch().
	 */
	private Rect mViewRectInScreen;

    public PopupMenu(Context context, String layout, String resId, int width, int height,
				int xOffset, int yOffset, int expand_to, int[] levels, int levelNum, int levelNone) {
		super(context);

		mContext = context;
		mWidth = width;
		mHeight = height;
		mLocationOffsetX = xOffset;
		mLocationOffsetY = yOffset;
		mExpandTo = expand_to;
		mLevels = levels;
		mLevelNum = levelNum;
		mLevelNone = levelNone;
		// The first level is shown until a touch selects another; an empty levels array throws
		// here.
		mSelectedLevel = levels[0];

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(RHelper.getResource(layout), null);

        mImageView = (ImageView)view.findViewById(RHelper.getResource("id.popup_menu_image"));
        if(resId != null) {
        	mImageView.setImageResource(RHelper.getResource(resId));
        	if(mWidth > 0 || mHeight > 0) {
        		ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            	if(mWidth > 0) {
            		lp.width = mWidth;
            	}
            	if(mHeight > 0) {
            		lp.height = mHeight;
            	}
            	mImageView.setLayoutParams(lp);
        	}
        }
        mImageView.setImageLevel(mSelectedLevel);

        // View is not laid out yet, so measure it to get the fallback size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Any side still non-positive takes the measured content size, so popup() has a concrete
        // size for positioning and for update().
        if(mWidth <= 0) {
        	mWidth = view.getMeasuredWidth();
        }
        if(mHeight <= 0) {
        	mHeight = view.getMeasuredHeight();
        }

		mViewRectInScreen = new Rect();

        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        setBackgroundDrawable(null);
        setTouchable(true);
        setOutsideTouchable(true);
    }

    public PopupMenu(Context context, String layout, int width, int height,
    		int xOffset, int yOffset, int expand_to, int[] levels, int levelNone) {
    	this(context, layout, width, height, xOffset, yOffset, expand_to, levels, levels.length, levelNone);
    }

    public PopupMenu(Context context, String layout, int width, int height,
			int xOffset, int yOffset, int expand_to, int[] levels, int levelNum, int levelNone) {
		this(context, layout, null, width, height, xOffset, yOffset, expand_to, levels, levels.length, levelNone);
	}

    public void popup(View parent, View anchor) {

        Rect anchorRect = new Rect();
        anchor.getGlobalVisibleRect(anchorRect);

        int x = 0;
        int y = 0;

        //calculate x offset
        switch(mExpandTo) {
        case EXPAND_TO_WEST:
        	// Centres the last cell, the one nearest the anchor, on the anchor, with the strip
        	// running left. Example: anchor 100..160, width 300 and 3 levels give (260 + 100) / 2
        	// - 300 = -120, so the nearest cell spans 80..180; the clamp below then moves x to 0.
        	x = (anchorRect.left + anchorRect.right + mWidth / mLevelNum) / 2 - mWidth;
        	break;
        case EXPAND_TO_EAST:
        	// Mirror of the west case, with the first cell centred on the anchor: (260 - 100) / 2
        	// = 80 gives cells 80..180, 180..280 and 280..380.
        	x = (anchorRect.left + anchorRect.right - mWidth / mLevelNum) / 2;
        	break;
    	case EXPAND_ABOVE_TARGET_TO_WEST:
        	x = (anchorRect.left + anchorRect.right + mWidth / mLevelNum) / 2 - mWidth;
        	break;
    	case EXPAND_ABOVE_TARGET_TO_EAST:
        	x = (anchorRect.left + anchorRect.right - mWidth / mLevelNum) / 2;
        	break;
        default:
        	x = anchorRect.left + (anchorRect.width() - mWidth) / 2;
        	break;
        }

        //calculate y offset
        switch(mExpandTo) {
        // South starts at the anchor's top and grows down. North and the side modes end at the
        // anchor's bottom, and the above-target modes end at the anchor's top.
        case EXPAND_TO_SOUTH:
        	y = anchorRect.top;
        	break;
        case EXPAND_TO_EAST:
        case EXPAND_TO_WEST:
        	y = anchorRect.top + anchorRect.height() - mHeight;
        	break;
        case EXPAND_ABOVE_TARGET_TO_WEST:
        case EXPAND_ABOVE_TARGET_TO_EAST:
        	y = anchorRect.top - mHeight;
        	break;
        case EXPAND_TO_NORTH:
        default:
        	y = anchorRect.bottom - mHeight;
        	break;
        }

        //apply offset
        x += mLocationOffsetX;
        y += mLocationOffsetY;

        //adjust offset according to screen
        int displayWidth = ((WindowManager)mContext.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// Only x is kept inside the display width; y is not clamped.
		if(x < 0) {
			x = 0;
		} else if(displayWidth < x + mWidth) {
			x = displayWidth - mWidth;
		}

		showAtLocation(parent, Gravity.NO_GRAVITY, x, y);

        //set width and height explicitly.
        update(mWidth, mHeight);

        int[] anchorPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);

        //update view rect for on touch event
        x = anchorPos[0] + (x - anchorRect.left);
        y = anchorPos[1] + (y - anchorRect.top);
        mViewRectInScreen.set(x - TOUCH_SENSITIVITY, y - TOUCH_SENSITIVITY,
        				x + mWidth + TOUCH_SENSITIVITY, y + mHeight + TOUCH_SENSITIVITY);
    }

    public void onTouch(int x, int y) {

    	if(mExpandTo == EXPAND_TO_EAST || mExpandTo == EXPAND_TO_WEST
    			|| mExpandTo == EXPAND_ABOVE_TARGET_TO_WEST || mExpandTo == EXPAND_ABOVE_TARGET_TO_EAST) {
    		//select level even if touch point on Y axis is out of the view.
    		y = (mViewRectInScreen.top + mViewRectInScreen.bottom) / 2;
    	}

    	// A touch outside the rectangle resets the selection to the none level.
    	mSelectedLevel = mLevelNone;

    	if(mViewRectInScreen.contains(x, y)) {
    		int size = 0;
    		int len = 0;
    		switch(mExpandTo) {
    		case EXPAND_TO_EAST:
    		case EXPAND_ABOVE_TARGET_TO_EAST:
    			size = mWidth;
    			len = x - mViewRectInScreen.left;
    			break;
    		case EXPAND_TO_WEST:
    		case EXPAND_ABOVE_TARGET_TO_WEST:
    			size = mWidth;
    			len = mViewRectInScreen.right - x;
    			break;
    		case EXPAND_TO_SOUTH:
    			size = mHeight;
    			len = y - mViewRectInScreen.top;
    			break;
    		case EXPAND_TO_NORTH:
    		default:
    			size = mHeight;
    			len = mViewRectInScreen.bottom - y;
    			break;
    		}

    		// Each cell gets an equal share, and len is measured from the edge nearest the anchor.
    		// Example: width 300 with 3 levels, and an east-mode touch 155 px from the rect's left
    		// edge, gives (155 - 5) / 100 = 1.
    		int levelLen = size / mLevelNum;
    		int level = (len - TOUCH_SENSITIVITY) / levelLen;

    		// The sensitivity margins can push the index below 0 or up to mLevelNum, so it is
    		// clamped to a valid cell.
    		if(level < 0) {
    			level = 0;
    		} else if(mLevelNum <= level) {
    			level = mLevelNum - 1;
    		}
    		mSelectedLevel = mLevels[level];
    	}
    	mImageView.setImageLevel(mSelectedLevel);
    }

    public int getSelectedLevel() {
    	return mSelectedLevel;
    }

    public int getNonSelectLevel() {
    	return mLevelNone;
    }
}
